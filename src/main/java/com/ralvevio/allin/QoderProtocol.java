package com.ralvevio.allin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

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
}
