package com.ralvevio.allin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CatPaw's agent API: one conversation turn for an account token, with the model's catalog entry
 * resolved on the way. The account's credit balance is at BASE + "/credit".
 */
final class CatPawAuth {
    /** The agent API (the host and turn endpoint ProviderEndpointProbe lists for catpaw). */
    static final String BASE = "https://ai.catpaw.meituan.com/api/agent";
    private static final int MAX_REPLY = 8 * 1024 * 1024;

    private CatPawAuth() {}

    /** How a turn reaches CatPaw; the default opens connections through NetworkPolicy. */
    interface ChatTransport {
        HttpURLConnection open(String url) throws IOException;
    }

    /** A turn that failed: the status the client gets, and whether CatPaw was reached. */
    static final class Failure extends Exception {
        final int status;
        final String detail;
        final boolean upstream;

        Failure(int status, String detail, boolean upstream) {
            super(detail == null ? "CatPaw failure " + status : detail);
            this.status = status;
            this.detail = detail;
            this.upstream = upstream;
        }
    }

    /**
     * Why flattened messages ([{role, content}]) can't be sent, or null: each needs a known role
     * and string content, and the turn needs a user message.
     */
    static String unsupportedReason(JSONArray messages, Object attachments) {
        if (messages == null || messages.length() == 0) return "empty conversation";
        if (attachments != null) return "attachments are not supported";
        boolean user = false;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null || !(m.opt("content") instanceof String)) return "message " + i + " has no text";
            String role = m.optString("role");
            if (!role.equals("system") && !role.equals("user") && !role.equals("assistant")) return "unsupported role " + role;
            user |= role.equals("user");
        }
        return user ? null : "no user message";
    }

    static JSONObject chatWithCatalogMetadata(String token, String model, JSONArray messages, Integer requestedType) throws Exception {
        return chatWithCatalogMetadata(token, model, messages, requestedType, NetworkPolicy::openHttp);
    }

    /**
     * One turn: the model's catalog entry gives its type unless the caller asks for one; returns
     * {text, reasoning, turnComplete}.
     */
    static JSONObject chatWithCatalogMetadata(String token, String model, JSONArray messages, Integer requestedType,
            ChatTransport transport) throws Exception {
        String reason = unsupportedReason(messages, null);
        if (reason != null) throw new Failure(400, reason, false);
        JSONObject entry = null;
        JSONArray models = call(transport, "GET", BASE + "/models", token, null).optJSONArray("models");
        for (int i = 0; models != null && i < models.length(); i++)
            if (model.equals(models.optJSONObject(i) == null ? null : models.optJSONObject(i).optString("id"))) entry = models.optJSONObject(i);
        if (entry == null) throw new Failure(404, "model " + model + " is not in the CatPaw catalog", true);
        JSONObject body = new JSONObject().put("model", model).put("type", requestedType != null ? requestedType : entry.optInt("type", 0))
            .put("messages", messages);
        JSONObject reply = call(transport, "POST", BASE + "/conversation/turn", token, body);
        JSONObject out = new JSONObject().put("text", reply.optString("text", "")).put("reasoning", reply.optString("reasoning", ""));
        if (reply.has("turnComplete")) out.put("turnComplete", reply.opt("turnComplete"));
        return out;
    }

    private static JSONObject call(ChatTransport transport, String method, String url, String token, JSONObject body) throws Exception {
        HttpURLConnection c = transport.open(url);
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(120_000);
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = c.getResponseCode();
            String text;
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                text = in == null ? "" : new String(BackupFiles.read(in, MAX_REPLY), StandardCharsets.UTF_8);
            }
            if (status >= 400) throw new Failure(status, text, true);
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                throw new Failure(502, "CatPaw reply is not JSON", true);
            }
        } catch (IOException e) {
            throw new Failure(502, e.getClass().getSimpleName(), false);
        } finally {
            c.disconnect();
        }
    }
}
