/*
 * Turns a client's Responses request into the body sent upstream, applying model mapping,
 * parameter overrides, the configured system prompt, output-token caps, privacy masking and word
 * guarding. Where a step cannot be applied without altering protocol fields, such as think-tag
 * rewriting, non-string instructions or a context guard result that would change the request, an
 * IllegalArgumentException is thrown instead of sending a partial rewrite. prepare runs the steps
 * in order and calls transform over the whole tree near the end, so masking also covers the
 * injected instructions.
 */
package com.ralvevio.allin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeResponsesPolicy {
    /**
     * Result of prepare: the body to send and the context guard's verdict on it.
     */
    static final class Prepared {
        final JSONObject body; final ContextGuard.Result guard;
        Prepared(JSONObject body, ContextGuard.Result guard) { this.body = body; this.guard = guard; }
    }
    static Prepared prepare(String rawClient, PrivacyMasker.Session session, PrivacyMasker.Config config,
            JSONObject mw, ContextGuard.Config cg) throws Exception {
        JSONObject body = new JSONObject(rawClient);
        if (!(body.opt("model") instanceof String)) throw new IllegalArgumentException("Responses model must be a string");
        String clientModel = body.getString("model");
        // Provider is the text before the first slash, so "acme/model-1" gives "acme"; a model
        // without a slash gives an empty provider.
        String provider = clientModel.contains("/") ? clientModel.substring(0, clientModel.indexOf('/')) : "";
        body.put("model", Middleware.mapModel(clientModel, provider, mw));
        Middleware.applyParamOverride(body, provider, mw);
        String sys = mw == null ? "" : mw.optString("systemPrompt", "");
        JSONArray skip = mw == null ? null : mw.optJSONArray("systemPromptSkipProviders");
        boolean skipped = false;
        // The system prompt is skipped when the provider appears in systemPromptSkipProviders.
        for (int i = 0; skip != null && i < skip.length(); i++) if (provider.equals(skip.optString(i))) skipped = true;
        if (!sys.trim().isEmpty() && !skipped) {
            Object existing = body.opt("instructions");
            // Missing or null instructions count as empty; any other non-string form is refused.
            if (existing != null && existing != JSONObject.NULL && !(existing instanceof String)) throw new IllegalArgumentException("Native instructions cannot be safely transformed");
            String old = existing instanceof String ? (String) existing : "";
            // Configured mode applies to the top-level `instructions` (prepend by default).
            String sysMode = mw.optString("systemPromptMode", "prepend");
            // mw is non-null here because sys is empty otherwise. With instructions "Be brief" and
            // prompt "S", prepend gives S then Be brief, append gives the reverse, each joined by
            // a blank line, and replace or empty instructions give just S.
            String newInstr;
            if ("replace".equals(sysMode) || old.isEmpty()) newInstr = sys;
            else newInstr = "append".equals(sysMode) ? old + "\n\n" + sys : sys + "\n\n" + old;
            body.put("instructions", newInstr);
        }
        // Think-tag rewriting is refused outright on this native path.
        if (Middleware.thinkTagsEnabled(mw)) throw new IllegalArgumentException("Native Responses cannot safely apply configured think-tag rewriting");
        // Translate max_tokens/max_completion_tokens into max_output_tokens,
        // keeping the smaller positive cap.
        String clientCap = body.has("max_completion_tokens") ? "max_completion_tokens" : "max_tokens";
        // max_completion_tokens wins when both are present, and both client keys are dropped even
        // when the value is not positive; max_tokens 500 with max_output_tokens 800 leaves 500,
        // while 900 leaves 800.
        if (body.has(clientCap)) {
            int value = body.optInt(clientCap, 0), old = body.optInt("max_output_tokens", 0);
            if (value > 0 && (old <= 0 || value < old)) body.put("max_output_tokens", value);
            body.remove("max_tokens"); body.remove("max_completion_tokens");
        }
        // A missing, non-positive or larger value is clamped to the guard's output cap.
        if (cg.enabled && cg.maxOutputTokens > 0) {
            int value = body.optInt("max_output_tokens", 0);
            if (value <= 0 || value > cg.maxOutputTokens) body.put("max_output_tokens", cg.maxOutputTokens);
        }
        transform(body, session, config, mw, false);
        // The guard checks a copy carrying the output cap under max_tokens, so the sent body keeps
        // only max_output_tokens.
        JSONObject probe = new JSONObject(body.toString());
        if (body.optInt("max_output_tokens", 0) > 0) probe.put("max_tokens", body.getInt("max_output_tokens"));
        ContextGuard.Result fit = ContextGuard.fit(probe, cg);
        // Any proposed mutation is treated as unsafe.
        if (fit.error != null || fit.budgetExceeded || fit.changed) throw new IllegalArgumentException("Native Responses exceeds configured context/body budget; request was not sent");
        return new Prepared(body, fit);
    }
    // Masks and word-guards every string leaf; values under protocol keys must
    // pass through unchanged.
    private static Object transform(Object value, PrivacyMasker.Session session, PrivacyMasker.Config config,
            JSONObject mw, boolean protocol) throws Exception {
        // A blocking word guard rejects the request, and for protocol values any masking change or
        // word hit is refused rather than rewritten.
        if (value instanceof String) {
            String s = (String) value; String masked = PrivacyMasker.maskText(s, session, config);
            String matched = Middleware.hitWord(s, mw);
            if (matched != null && Middleware.wordGuardBlocks(mw)) throw new IllegalArgumentException("Native Responses rejected by word guard");
            if (protocol && (!s.equals(masked) || matched != null)) throw new IllegalArgumentException("Native Responses protocol field cannot be safely transformed");
            return matched != null ? Middleware.maskWords(masked, mw) : masked;
        }
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value; List<String> keys = new ArrayList<>();
            // Keys are collected first so values can be replaced while walking the list.
            for (Iterator<String> it = obj.keys(); it.hasNext(); keys.add(it.next())) ;
            for (String key : keys) {
                // Protocol status is inherited, so everything under a key such as id or image_url
                // stays protected at any depth.
                boolean childProtocol = protocol || Arrays.asList("model", "type", "role", "id", "call_id", "tool_call_id", "name", "previous_response_id", "conversation", "encrypted_content", "image_url", "file_id", "url").contains(key);
                // Keys are never rewritten, so a key the masker would match rejects the request.
                if (PrivacyMasker.checkMatch(key, config)) throw new IllegalArgumentException("Native Responses key cannot be safely transformed");
                obj.put(key, transform(obj.opt(key), session, config, mw, childProtocol));
            }
        } else if (value instanceof JSONArray) { JSONArray arr = (JSONArray) value; for (int i = 0; i < arr.length(); i++) arr.put(i, transform(arr.opt(i), session, config, mw, protocol)); }
        return value;
    }
}
