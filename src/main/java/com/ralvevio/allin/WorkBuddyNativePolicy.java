/*
 * Decides which requests take the native Messages path and builds their request bodies. prepare
 * works on a copy of a Messages body. It may apply the harness rewrite, but refuses any change to
 * protected history. It then drops unsigned thinking blocks, fills max_tokens from catalog
 * metadata and forces streaming. fromOpenAIChat turns a chat request into a Messages body through
 * two other policies, maps thinking and effort settings, and ends in prepare. modelMetadata and
 * catalogEntry look up model entries in catalogs.
 */
package com.ralvevio.allin;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native WorkBuddy Messages admission and conservative DSH policy. */
public final class WorkBuddyNativePolicy {
    public static final String URL = "https://copilot.tencent.com/v1/messages";
    private WorkBuddyNativePolicy() {}

    /** Native path only for WorkBuddy Claude models with a non-empty suffix. */
    public static boolean useNative(String provider, String model) {
        // The prefix check ignores case, and the length check rejects a bare "claude-".
        return "workbuddy".equals(provider) && model != null
                && model.toLowerCase(Locale.ROOT).startsWith("claude-") && model.length() > "claude-".length();
    }

    public static JSONObject prepare(JSONObject body, boolean harness, WorkBuddyHarnessPolicy.Report report) throws Exception {
        return prepare(body, harness, report, null);
    }

    public static JSONObject prepare(JSONObject body, boolean harness, WorkBuddyHarnessPolicy.Report report, JSONObject metadata) throws Exception {
        if (body == null || body.optJSONArray("messages") == null) throw new IllegalArgumentException("missing messages");
        JSONObject prepared = new JSONObject(body.toString());
        if (harness) {
            WorkBuddyHarnessPolicy.Report applied = WorkBuddyHarnessPolicy.apply(prepared);
            JSONArray before = body.optJSONArray("messages"), after = prepared.optJSONArray("messages");
            for (int i = 0; i < before.length(); i++) {
                JSONObject original = before.optJSONObject(i);
                // Messages are compared by position as JSON text. Any message holding a signature
                // or redacted thinking must come out unchanged, or the whole request fails.
                if (protectedMessage(original) && !original.toString().equals(after.optJSONObject(i).toString())) throw new IllegalArgumentException("DSH rewrite would modify protected history");
            }
            if (report != null) { report.messages = applied.messages; report.descriptions = applied.descriptions; }
        }
        // Messages with any signature key are skipped inside removeThinking, so every thinking
        // block it reaches is unsigned and is removed.
        removeThinking(prepared, true);
        // max_tokens that is missing, non-numeric or not positive is replaced by the catalog
        // limit; a limit of 0 leaves the field unchanged.
        if (!(prepared.opt("max_tokens") instanceof Number) || prepared.optInt("max_tokens", 0) <= 0) {
            int limit = catalogOutputLimit(metadata);
            if (limit > 0) prepared.put("max_tokens", limit);
        }
        prepared.put("stream", true);
        return prepared;
    }

    /** Finds the model entry with the given id in a WorkBuddy model catalog. */
    public static JSONObject modelMetadata(JSONObject catalog, String modelId) {
        if (catalog == null || modelId == null || modelId.isEmpty()) return null;
        JSONObject data = catalog.optJSONObject("data");
        // A data object without models yields null; the top-level models array is read only when
        // there is no data object.
        JSONArray models = data == null ? catalog.optJSONArray("models") : data.optJSONArray("models");
        if (models == null) return null;
        for (int i = 0; i < models.length(); i++) {
            JSONObject item = models.optJSONObject(i);
            if (item != null && modelId.equals(item.optString("id", ""))) return item;
        }
        return null;
    }

    private static int catalogOutputLimit(JSONObject metadata) {
        if (metadata == null) return 0;
        // The first field with a positive value that fits in an int wins: maxOutput 0 and output
        // 8192 give 8192.
        for (String field : new String[]{"maxOutput", "output", "maxOutputTokens"}) {
            long value = metadata.optLong(field, 0L);
            if (value > 0L && value <= Integer.MAX_VALUE) return (int) value;
        }
        return 0;
    }

    /** Converts an OpenAI chat request into a native Messages body. */
    public static JSONObject fromOpenAIChat(JSONObject chat, String requestModel, JSONObject metadata,
                                            boolean harness, WorkBuddyHarnessPolicy.Report report) throws Exception {
        if (chat == null || requestModel == null || !requestModel.toLowerCase(Locale.ROOT).startsWith("claude-")) throw new IllegalArgumentException("not a WorkBuddy Claude chat request");
        JSONObject normalized = new JSONObject(chat.toString());
        normalized.put("model", requestModel);
        JSONObject prepared = WorkBuddyRequestPolicy.transform(normalized, false, null);
        // The model is written again after each step, so no transform can replace it.
        prepared.put("model", requestModel);
        JSONObject nativeBody = ZCodeAnthropic.toAnthropicStructural(prepared, catalogOutputLimit(metadata));
        nativeBody.put("model", requestModel);
        // A string reasoning_effort takes priority over reasoning.effort.
        Object reasoningEffort = chat.opt("reasoning_effort");
        if (!(reasoningEffort instanceof String)) {
            JSONObject reasoning = chat.optJSONObject("reasoning");
            if (reasoning != null) reasoningEffort = reasoning.opt("effort");
        }
        JSONObject sourceConfig = chat.optJSONObject("output_config");
        JSONObject sourceThinking = chat.optJSONObject("thinking");
        if (sourceConfig != null) nativeBody.put("output_config", new JSONObject(sourceConfig.toString()));
        // Thinking precedence: an explicit thinking object is copied; otherwise an effort in
        // output_config gives adaptive; otherwise "none" disables thinking, and a listed effort
        // gives adaptive and fills output_config.effort unless it is already set. Any other effort
        // string adds nothing.
        if (sourceThinking != null) nativeBody.put("thinking", new JSONObject(sourceThinking.toString()));
        else if (sourceConfig != null && sourceConfig.has("effort")) nativeBody.put("thinking", new JSONObject().put("type", "adaptive"));
        else if (reasoningEffort instanceof String) { String effort = (String) reasoningEffort;
            if ("none".equals(effort)) nativeBody.put("thinking", new JSONObject().put("type", "disabled"));
            else if (validEffort(effort)) { nativeBody.put("thinking", new JSONObject().put("type", "adaptive"));
                JSONObject output = nativeBody.optJSONObject("output_config") == null ? new JSONObject() : nativeBody.optJSONObject("output_config");
                if (!output.has("effort")) output.put("effort", effort);
                nativeBody.put("output_config", output); }
        }
        return prepare(nativeBody, false, null, metadata);
    }

    public static JSONObject catalogEntry(JSONObject catalog, String id) {
        if (catalog == null || id == null) return null;
        // An exact key wins; otherwise the first key that matches ignoring case, in key iteration
        // order.
        JSONObject exact = catalog.optJSONObject(id);
        if (exact != null) return exact;
        Iterator<String> keys = catalog.keys();
        while (keys.hasNext()) { String key = keys.next(); if (key.equalsIgnoreCase(id)) return catalog.optJSONObject(key); }
        return null;
    }

    private static boolean validEffort(String value) {
        return "low".equals(value) || "medium".equals(value) || "high".equals(value) || "xhigh".equals(value) || "max".equals(value);
    }

    public static JSONObject signatureRetry(JSONObject sent, int status, String error, boolean alreadyRetried) throws Exception {
        return null;
    }

    private static boolean protectedMessage(JSONObject message) {
        if (message == null) return false;
        if (message.has("signature")) return true;
        JSONArray content = message.optJSONArray("content");
        for (int i = 0; content != null && i < content.length(); i++) {
            JSONObject item = content.optJSONObject(i);
            if (item != null && (item.has("signature") || "redacted_thinking".equals(item.optString("type")))) return true;
        }
        return false;
    }

    private static boolean removeThinking(JSONObject body, boolean partial) throws JSONException {
        JSONArray messages = body.optJSONArray("messages");
        boolean removedAny = false;
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null || !"assistant".equals(message.optString("role")) || protectedMessage(message)) continue;
            JSONArray content = message.optJSONArray("content");
            if (content == null) continue;
            JSONArray filtered = new JSONArray();
            boolean removed = false;
            for (int j = 0; j < content.length(); j++) {
                Object item = content.opt(j);
                JSONObject block = item instanceof JSONObject ? (JSONObject) item : null;
                boolean thinking = block != null && "thinking".equals(block.optString("type"));
                Object signature = block == null ? null : block.opt("signature");
                if (thinking && (!partial || !(signature instanceof String) || ((String) signature).isEmpty())) removed = true;
                else filtered.put(item);
            }
            if (removed) {
                // A message whose only blocks were thinking keeps an empty text block, so its
                // content is never empty.
                if (filtered.length() == 0) filtered.put(new JSONObject().put("type", "text").put("text", ""));
                message.put("content", filtered);
                removedAny = true;
            }
        }
        return removedAny;
    }
}
