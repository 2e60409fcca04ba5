package com.ralvevio.allin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/** Qoder CN's chat wire form. */
final class QoderProtocol {
    private QoderProtocol() {}

    /**
     * The id of a tool call that came without one: derived from its place in the history and the
     * call itself, so the same history always gets the same ids.
     */
    static String callID(int messageIndex, int callIndex, JSONObject call) throws Exception {
        JSONObject function = call == null ? null : call.optJSONObject("function");
        String seed = messageIndex + ":" + callIndex + ":" + (function == null ? "" : function.optString("name", "") + ":" + function.optString("arguments", ""));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder("call_");
        for (int i = 0; i < 12; i++) id.append(String.format("%02x", digest[i] & 0xff));
        return id.toString();
    }

    /** The Qoder request of a chat: its messages and tools, the model by key and source, max_tokens as sized. */
    static JSONObject request(JSONObject chat, String key, String source, int maxTokens) throws JSONException {
        JSONObject body = new JSONObject().put("model_config", new JSONObject().put("key", key).put("source", source))
            .put("parameters", new JSONObject().put("max_tokens", maxTokens)).put("messages", chat.getJSONArray("messages")).put("stream", true);
        if (chat.optJSONArray("tools") != null) body.put("tools", chat.getJSONArray("tools"));
        return body;
    }
}
