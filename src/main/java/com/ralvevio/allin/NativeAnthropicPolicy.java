/*
 * Decides whether an Anthropic-style request must be sent in its native form, masks
 * privacy-sensitive text in such requests, and restores placeholders in responses. requiresNative
 * and hasProtected look for blocks the masker cannot rewrite. maskRequest rejects unmaskable
 * content that matches privacy or word rules, then masks a copy by walking it with context labels
 * ("root", "messages", "block", "data" and so on). It then requires the system prompt, the tools
 * and every message up to the last protected one to come out unchanged. Only then are the new
 * placeholder mappings copied into the caller's session, which unmaskResponse later uses to
 * reverse them.
 */
package com.ralvevio.allin;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, and the private constructor blocks instances; every rejection is an
 * IllegalArgumentException carrying PROTECTED.
 */
final class NativeAnthropicPolicy {
    private static final String PROTECTED = "Native request contains protected content that cannot be safely processed";
    private NativeAnthropicPolicy() {}

    /**
     * True as soon as one message has a protected block, or is an assistant message with an image
     * at any depth inside tool_result content. A null object, a missing messages array and
     * non-object messages all count as not needing native.
     */
    static boolean requiresNative(JSONObject o) {
        JSONArray messages = o == null ? null : o.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null && (hasProtected(message.opt("content"))
                    || "assistant".equals(message.optString("role")) && hasImage(message.opt("content"))))
                return true;
        }
        return false;
    }
    /**
     * Content that is not an array, such as a plain string, is never protected. Example:
     * [{"type":"text"}, "x"] returns true because the second element is not an object.
     */
    private static boolean hasProtected(Object content) {
        if (!(content instanceof JSONArray)) return false;
        JSONArray blocks = (JSONArray) content;
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);
            if (block == null) return true;
            // A missing type becomes "", which known rejects, so an untyped block is protected.
            String type = block.optString("type", "");
            if (!known(type))
                return true;
            if ("image".equals(type) && ImageContent.needsNative(block))
                return true;
            // A tool_result that carries images must pass ImageContent.keys with only the four
            // listed keys, and each of its text parts with only type and text; any rejection marks
            // the block protected.
            if ("tool_result".equals(type) && hasImage(block.opt("content"))) {
                try { ImageContent.keys(block, "type", "tool_use_id", "content", "is_error"); }
                catch (IllegalArgumentException e) { return true; }
                JSONArray parts = block.optJSONArray("content");
                for (int j = 0; parts != null && j < parts.length(); j++) {
                    JSONObject part = parts.optJSONObject(j);
                    if (part != null && "text".equals(part.optString("type")))
                        try { ImageContent.keys(part, "type", "text"); } catch (IllegalArgumentException e) { return true; }
                }
            }
            // Recursing into tool_result content lets unknown or native-only blocks nested at any
            // depth count as well.
            if ("tool_result".equals(type) && hasProtected(block.opt("content"))) return true;
        }
        return false;
    }
    /**
     * Finds image blocks directly, or recursively inside tool_result content; other block types
     * are not searched.
     */
    private static boolean hasImage(Object content) {
        if (!(content instanceof JSONArray)) return false;
        JSONArray blocks = (JSONArray) content;
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);
            if (block != null && ("image".equals(block.optString("type"))
                    || "tool_result".equals(block.optString("type")) && hasImage(block.opt("content")))) return true;
        }
        return false;
    }
    /**
     * These four are the only block types the masker walks; any other type, thinking included,
     * counts as unknown.
     */
    private static boolean known(String type) {
        return "text".equals(type) || "tool_use".equals(type) || "tool_result".equals(type) || "image".equals(type);
    }

    static String maskRequest(String body, PrivacyMasker.Session session, PrivacyMasker.Config cfg, JSONObject mw) throws Exception {
        // Parsing the body twice gives a copy to mutate and an untouched copy to compare against;
        // a malformed body throws here.
        JSONObject request = new JSONObject(body), before = new JSONObject(body);
        JSONArray messages = request.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            // Every block check runs before any masking, so an unmaskable block fails the request
            // before the session is touched.
            if (message != null) checkBlocks(message.opt("content"), cfg, mw);
        }
        // Masking goes into a fork, or a fresh session when none is given, so a rejected request
        // leaves the caller's mappings unchanged.
        PrivacyMasker.Session target = session == null ? new PrivacyMasker.Session() : session.fork();
        maskObject(request, target, cfg, "root");
        // Records the index of the last protected message in the unmasked copy, using the same
        // test as requiresNative. Example: protected messages at 1 and 3 give 3, so messages 0 to
        // 3 must match after masking while message 4 may change.
        int protectedIndex = -1;
        JSONArray originalMessages = before.optJSONArray("messages");
        for (int i = 0; originalMessages != null && i < originalMessages.length(); i++) {
            JSONObject message = originalMessages.optJSONObject(i);
            if (message != null && (hasProtected(message.opt("content"))
                    || "assistant".equals(message.optString("role")) && hasImage(message.opt("content")))) protectedIndex = i;
        }
        // System, tools and every message up to the last protected one must stay unchanged by masking
        if (protectedIndex >= 0) {
            for (String key : new String[]{"system", "tools"})
                if (!GatewayServer.jsonEquivalent(before.opt(key), request.opt(key)))
                    throw new IllegalArgumentException(PROTECTED);
            JSONArray masked = request.optJSONArray("messages");
            for (int i = 0; i <= protectedIndex; i++) if (!GatewayServer.jsonEquivalent(originalMessages.opt(i), masked.opt(i)))
                throw new IllegalArgumentException(PROTECTED);
        }
        // Commits the fork only after all checks pass; with no session, the mappings made during
        // masking are discarded.
        if (session != null) session.replaceFrom(target);
        return request.toString();
    }
    /**
     * Unknown block types cannot be masked, so their raw JSON is checked against the privacy
     * rules. Thinking text is then run through the word guard, and any other unknown type is
     * rejected whenever word rules exist, because its text cannot be checked. Null blocks are
     * rejected, and tool_result content is checked recursively.
     */
    private static void checkBlocks(Object content, PrivacyMasker.Config cfg, JSONObject mw) {
        if (!(content instanceof JSONArray)) return;
        JSONArray blocks = (JSONArray) content;
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);
            if (block == null)
                throw new IllegalArgumentException(PROTECTED);
            String type = block.optString("type", "");
            if (!known(type)) {
                String raw = block.toString();
                if (PrivacyMasker.checkMatch(raw, cfg))
                    throw new IllegalArgumentException(PROTECTED);
                if ("thinking".equals(type)) { if (Middleware.hitWord(block.optString("thinking", ""), mw) != null) throw new IllegalArgumentException(PROTECTED); }
                else if (hasWordRules(mw)) throw new IllegalArgumentException(PROTECTED);
            } else if ("tool_result".equals(type)) checkBlocks(block.opt("content"), cfg, mw);
        }
    }
    /**
     * True only when the word guard is enabled and at least one word or pattern is non-blank,
     * whether given as a plain string or as an object with a pattern field. Example: words ["  "]
     * and patterns [{"pattern":""}] give false.
     */
    private static boolean hasWordRules(JSONObject mw) {
        if (!Middleware.wordGuardEnabled(mw)) return false;
        JSONObject rules = mw.optJSONObject("wordGuard");
        for (String key : new String[]{"words", "patterns"}) {
            JSONArray items = rules.optJSONArray(key);
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                String p = item == null ? items.optString(j, "") : item.optString("pattern", "");
                if (!p.trim().isEmpty()) return true;
            }
        }
        return false;
    }
    /**
     * The ctx label says where in the request tree o sits and picks each child's label. String
     * values are masked in place through maskText, while keys are kept.
     */
    private static void maskObject(JSONObject o, PrivacyMasker.Session t, PrivacyMasker.Config cfg, String ctx) throws Exception {
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next(); Object v = o.opt(k);
            // Keys under data are never masked, so a key that matches a privacy rule rejects the
            // whole request.
            if ("data".equals(ctx)) rejectPrivacyMatch(k, cfg);
            // Tool names, tool_use names and block types cannot be rewritten without breaking the
            // request, so they are only checked against the rules.
            if ("tool".equals(ctx) && "name".equals(k) || "block".equals(ctx) && "tool_use".equals(o.optString("type")) && "name".equals(k)
                    || "block".equals(ctx) && "type".equals(k)) { rejectPrivacyMatch(String.valueOf(v), cfg); continue; }
            // Model, ids, roles, signatures and image sources are skipped untouched.
            if (("root".equals(ctx) && ("model".equals(k) || "id".equals(k))) || ("message".equals(ctx) && "role".equals(k))
                    || ("block".equals(ctx) && ("type".equals(k) || "id".equals(k) || "tool_use_id".equals(k) || "signature".equals(k)
                    || "image".equals(o.optString("type")) && "source".equals(k)))) continue;
            // The chain maps a key to its child context. Example: root.messages becomes
            // "messages", each element becomes "message", an array message.content becomes
            // "blocks", and each of its elements becomes "block".
            String child = "data";
            if ("root".equals(ctx) && "system".equals(k) && v instanceof JSONArray) child = "blocks";
            else if ("root".equals(ctx) && "messages".equals(k)) child = "messages";
            else if ("root".equals(ctx) && "tools".equals(k)) child = "tools";
            else if ("tool".equals(ctx) && "input_schema".equals(k)) { maskSchema(v, t, cfg); continue; }
            else if ("schema".equals(ctx) && "properties".equals(k)) child = "properties";
            else if ("properties".equals(ctx)) child = "schema";
            else if ("schema".equals(ctx) && ("items".equals(k) || "additionalProperties".equals(k))) child = "schema";
            else if ("message".equals(ctx) && "content".equals(k) && v instanceof JSONArray) child = "blocks";
            else if ("block".equals(ctx) && "tool_result".equals(o.optString("type")) && "content".equals(k)) {
                if (v instanceof JSONArray) child = "blocks";
                else if (v instanceof String) { o.put(k, maskToolResultString((String) v, t, cfg)); continue; }
            }
            if ("schema".equals(ctx) && "type".equals(k) && v instanceof String) continue;
            if (v instanceof String) o.put(k, PrivacyMasker.maskText((String) v, t, cfg));
            else if ("data".equals(ctx) && v instanceof Number) rejectPrivacyMatch(String.valueOf(v), cfg);
            else maskValue(v, t, cfg, child);
        }
    }
    private static void rejectPrivacyMatch(String s, PrivacyMasker.Config cfg) {
        if (PrivacyMasker.checkMatch(s, cfg)) throw new IllegalArgumentException(PROTECTED);
    }
    /**
     * Every key is checked. Description, default, example and examples are masked; the listed
     * containers of nested schemas are recursed into; all other values, such as type or enum, go
     * through checkImmutable. Example: {"type":"string","description":"…"} checks type and masks
     * description.
     */
    private static void maskSchema(Object v, PrivacyMasker.Session t, PrivacyMasker.Config cfg) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next(); Object c = o.opt(k);
                rejectPrivacyMatch(k, cfg);
                if ("description".equals(k) || "default".equals(k) || "example".equals(k) || "examples".equals(k)) {
                    if (c instanceof String) o.put(k, PrivacyMasker.maskText((String) c, t, cfg));
                    else maskValue(c, t, cfg, "data");
                } else if ("properties".equals(k) || "$defs".equals(k) || "definitions".equals(k) || "patternProperties".equals(k)) {
                    if (c instanceof JSONObject) {
                        JSONObject props = (JSONObject) c;
                        for (Iterator<String> pit = props.keys(); pit.hasNext(); ) {
                            String name = pit.next();
                            rejectPrivacyMatch(name, cfg);
                            maskSchema(props.opt(name), t, cfg);
                        }
                    } else checkImmutable(c, cfg);
                } else if ("items".equals(k) || "additionalProperties".equals(k) || "allOf".equals(k)
                        || "anyOf".equals(k) || "oneOf".equals(k) || "not".equals(k) || "prefixItems".equals(k)) {
                    maskSchema(c, t, cfg);
                } else checkImmutable(c, cfg);
            }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) maskSchema(a.opt(i), t, cfg);
        } else checkImmutable(v, cfg);
    }
    /**
     * Walks a value without changing it. Keys, strings and numbers are checked; null,
     * JSONObject.NULL and booleans are ignored.
     */
    private static void checkImmutable(Object v, PrivacyMasker.Config cfg) {
        if (v == null || v == JSONObject.NULL) return;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                rejectPrivacyMatch(k, cfg); checkImmutable(o.opt(k), cfg);
            }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) checkImmutable(a.opt(i), cfg);
        } else if (v instanceof String || v instanceof Number) rejectPrivacyMatch(String.valueOf(v), cfg);
    }
    /**
     * For arrays the element context comes from ctx: messages gives message, tools gives tool,
     * blocks gives block, and anything else gives data.
     */
    private static void maskValue(Object v, PrivacyMasker.Session t, PrivacyMasker.Config cfg, String ctx) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            // Unknown blocks are left as they are, so their raw JSON is rejected if it matches a
            // privacy rule.
            if ("block".equals(ctx) && !known(o.optString("type", ""))) { rejectPrivacyMatch(o.toString(), cfg); return; }
            maskObject(o, t, cfg, ctx);
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            String child = "messages".equals(ctx) ? "message" : (!"blocks".equals(ctx)
                    ? ("tools".equals(ctx) ? "tool" : "data") : "block");
            for (int i = 0; i < a.length(); i++) {
                Object x = a.opt(i);
                // String elements are masked directly, whatever the context.
                if (x instanceof String) a.put(i, PrivacyMasker.maskText((String) x, t, cfg));
                else if ("data".equals(child) && x instanceof Number) rejectPrivacyMatch(String.valueOf(x), cfg);
                else maskValue(x, t, cfg, child);
            }
        }
    }
    /**
     * Trimmed text starting with { or [ that parses as JSON is masked as a data structure and
     * reserialized, so its formatting may change. Anything else, including text that fails to
     * parse, is masked whole as plain text.
     */
    private static String maskToolResultString(String text, PrivacyMasker.Session t, PrivacyMasker.Config cfg) throws Exception {
        String s = text.trim(); Object parsed = null;
        try { if (s.startsWith("{")) parsed = new JSONObject(text); else if (s.startsWith("[")) parsed = new JSONArray(text); } catch (Exception ignored) {}
        if (parsed == null) return PrivacyMasker.maskText(text, t, cfg);
        maskValue(parsed, t, cfg, "data"); return parsed.toString();
    }

    /**
     * Does nothing unless the original request needs native handling; otherwise it requires direct
     * mode and both baseline and masked to be present.
     */
    static void checkNativeRequired(JSONObject original, JSONObject baseline, JSONObject masked, boolean direct) throws Exception {
        if (!requiresNative(original)) return;
        if (!direct || baseline == null || masked == null)
            throw new IllegalArgumentException(PROTECTED);
        // Each limit present in the baseline must stay non-null. A positive numeric limit must
        // stay within 1 to its old value, so 1000 may become 500 but not 0 or 1500. A baseline of
        // 0 or less accepts any number, and non-numeric values must match as strings.
        for (String key : new String[]{"max_tokens", "max_completion_tokens"}) if (baseline.has(key)) {
            if (!masked.has(key) || masked.isNull(key)) throw new IllegalArgumentException(PROTECTED);
            Object before = baseline.opt(key), after = masked.opt(key);
            if (before instanceof Number && after instanceof Number) {
                double oldValue = ((Number) before).doubleValue(), newValue = ((Number) after).doubleValue();
                if (oldValue > 0 && (newValue <= 0 || newValue > oldValue))
                    throw new IllegalArgumentException(PROTECTED);
            } else if (!String.valueOf(before).equals(String.valueOf(after)))
                throw new IllegalArgumentException(PROTECTED);
        }
        // A null result from nativeAnthropicRequest, built with the masked model and stream flag,
        // means no native request can be formed, so the call is rejected.
        if (GatewayServer.nativeAnthropicRequest(original, baseline, masked,
                masked.optString("model", ""), masked.optBoolean("stream", false)) == null)
            throw new IllegalArgumentException(PROTECTED);
    }

    static String unmaskResponse(String body, PrivacyMasker.Session session) throws Exception {
        // With no mappings the body is returned without being parsed. Otherwise only top-level
        // text blocks and tool_use input are unmasked, and all other fields pass through as they
        // are.
        if (session == null || session.placeholderToReal.isEmpty()) return body;
        JSONObject root = new JSONObject(body);
        JSONArray content = root.optJSONArray("content");
        for (int i = 0; content != null && i < content.length(); i++) {
            JSONObject block = content.optJSONObject(i);
            if (block == null) continue;
            String type = block.optString("type", "");
            if ("text".equals(type) && block.opt("text") instanceof String)
                block.put("text", PrivacyMasker.unmaskText(block.optString("text"), session));
            if ("tool_use".equals(type)) transformInput(block.opt("input"), session);
        }
        return root.toString();
    }
    /**
     * Replaces placeholders in every string value at any depth, leaving keys and non-string values
     * unchanged.
     */
    private static void transformInput(Object v, PrivacyMasker.Session s) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next(); Object child = o.opt(k);
                if (child instanceof String) o.put(k, PrivacyMasker.unmaskText((String) child, s));
                else transformInput(child, s);
            }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                Object child = a.opt(i);
                if (child instanceof String) a.put(i, PrivacyMasker.unmaskText((String) child, s));
                else transformInput(child, s);
            }
        }
    }
}
