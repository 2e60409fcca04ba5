/*
 * Detects error replies that reject thinking signatures and builds a retry body.
 * isSignatureRefusal matches error bodies against known refusal texts. withoutThinkingBlocks
 * removes every thinking block from assistant messages in a copy, signed or not, and keeps other
 * block types.
 */
package com.ralvevio.allin;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classifier for WorkBuddy thinking-signature refusals, with a helper that
 * strips assistant thinking blocks from a request body for a retry.
 */
public final class WorkBuddyNativeSignatureRecovery {
    /**
     * Case-insensitive and matched anywhere in the body. Backticks around the words are optional,
     * and the internal_code key may be in single or double quotes, with its value quoted or bare.
     * The lookahead stops a longer number with the same leading digits from matching.
     */
    private static final Pattern BAD_SIGNATURE = Pattern.compile(
            "thinking_signature_invalid|"
                    + "invalid\\s+`?signature`?\\s+in\\s+`?thinking|"
                    + "block is bound to a different conversation|"
                    + "[\\\"']internal_code[\\\"']\\s*:\\s*[\\\"']?"
                    + "11159(?![0-9])",
            Pattern.CASE_INSENSITIVE);

    private WorkBuddyNativeSignatureRecovery() {}

    public static boolean isSignatureRefusal(int status, String body) {
        // Only 4xx and 5xx replies count, and bodies over 1 Mi chars are not scanned.
        return status >= 400 && status <= 599
                && body != null && !body.isEmpty() && body.length() <= 1024 * 1024
                && BAD_SIGNATURE.matcher(body).find();
    }

    /** Returns a fresh, structurally valid copy; null means no thinking block was removed. */
    public static JSONObject withoutThinkingBlocks(JSONObject body) throws JSONException {
        if (body == null) return null;
        JSONObject copy;
        try { copy = new JSONObject(body.toString()); }
        catch (Exception e) { return null; }
        JSONArray messages = copy.optJSONArray("messages");
        int removed = 0;
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null || !"assistant".equals(message.optString("role", ""))) continue;
            JSONArray content = message.optJSONArray("content");
            if (content == null) continue;
            JSONArray filtered = new JSONArray();
            boolean changed = false;
            for (int j = 0; j < content.length(); j++) {
                Object part = content.opt(j);
                JSONObject block = part instanceof JSONObject ? (JSONObject) part : null;
                // Items that are not objects, and objects of any other type, are kept in place.
                if (block != null && "thinking".equals(block.optString("type", ""))) {
                    changed = true; removed++;
                } else filtered.put(part);
            }
            if (changed) {
                if (filtered.length() == 0) {
                    filtered.put(new JSONObject().put("type", "text").put("text", ""));
                }
                message.put("content", filtered);
            }
        }
        // Null tells the caller that retrying would send the same history again.
        return removed == 0 ? null : copy;
    }
}
