package com.ralvevio.allin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Qoder CN's account side: the device sign-in (a code the user approves at qoder.cn, polled
 * here), the renewal of a lapsed sign-in, the model listing and the credit envelope; and the
 * chat call's wire body (Encode=1) and signed headers for QoderStream.
 */
final class QoderAuth {
    static final String OPENAPI = "https://openapi.qoder.com.cn";
    static final String GATEWAY = "https://gateway.qoder.com.cn";

    private QoderAuth() {}

    /** A signed-in account as the chat call needs it: its token and the machine it signed in on. */
    static final class SignIn {
        final String token, machineId;

        SignIn(JSONObject account) {
            token = account.optString("token");
            machineId = account.optString("machineId");
        }
    }

    /** Opens the connection of a Qoder call; production passes none and uses the network setting. */
    interface ConnectionFactory {
        HttpURLConnection open(String url) throws IOException;
    }

    /** A Qoder refusal: the HTTP status, and whether the sign-in itself lapsed (401). */
    static final class Failure extends IOException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The Encode=1 wire form of a JSON body: {"payload": base64url of its UTF-8}. */
    static String encodeBody(String json) throws JSONException {
        return new JSONObject().put("payload", Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8))).toString();
    }

    /** The chat call's headers: the token, machine and model, and an HMAC of time, URL and body keyed by the token. */
    static Map<String, String> chatHeaders(String url, SignIn si, String wire, String modelKey, String modelSource) throws Exception {
        String timestamp = String.valueOf(System.currentTimeMillis());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(si.token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] signature = mac.doFinal((timestamp + "\n" + url + "\n" + wire).getBytes(StandardCharsets.UTF_8));
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + si.token);
        headers.put("X-Machine-Id", si.machineId);
        headers.put("X-Model-Key", modelKey);
        headers.put("X-Model-Source", modelSource);
        headers.put("X-Timestamp", timestamp);
        headers.put("X-Signature", Base64.getEncoder().encodeToString(signature));
        return headers;
    }

    /** Starts a device sign-in: {deviceCode, url (where the user approves it), intervalMs, machineId, deadline}. */
    static JSONObject startDevice() throws Exception {
        String machineId = UUID.randomUUID().toString();
        JSONObject d = call("POST", OPENAPI + "/api/v1/deviceToken/init", null, new JSONObject().put("machine_id", machineId));
        return new JSONObject().put("deviceCode", d.getString("device_code")).put("url", d.getString("verification_uri"))
            .put("intervalMs", Math.max(1, d.optInt("interval", 2)) * 1000L).put("machineId", machineId)
            .put("deadline", System.currentTimeMillis() + d.optLong("expires_in", 600) * 1000L);
    }

    /** One poll of a device sign-in: null while the user has not approved it, else the account to store. */
    static JSONObject pollDevice(String deviceCode, String machineId) throws Exception {
        JSONObject d = call("POST", OPENAPI + "/api/v1/deviceToken/poll", null, new JSONObject().put("device_code", deviceCode).put("machine_id", machineId));
        if (d.optString("token").isEmpty()) return null;
        return signedIn(d, new JSONObject().put("uid", d.optString("uid")).put("name", d.optString("name")).put("machineId", machineId).put("enabled", true));
    }

    /** A lapsed account signed in again with its refresh token, on the machine it signed in on. */
    static JSONObject renew(JSONObject account) throws Exception {
        JSONObject d = call("POST", OPENAPI + "/api/v1/deviceToken/refresh", null,
            new JSONObject().put("refresh_token", account.optString("refresh")).put("machine_id", account.optString("machineId")));
        return signedIn(d, new JSONObject(account.toString()));
    }

    private static JSONObject signedIn(JSONObject d, JSONObject account) throws JSONException {
        String refresh = d.optString("refresh_token");
        if (refresh.isEmpty()) refresh = account.optString("refresh");
        return account.put("token", d.getString("token")).put("refresh", refresh)
            .put("expiresAt", System.currentTimeMillis() + d.optLong("expires_in", 86400) * 1000L).put("lapsed", false);
    }

    /** The account's model listing, {app: [...], chat: [...]}, for QoderCatalog. */
    static JSONObject models(JSONObject account) throws Exception {
        return call("GET", GATEWAY + "/algo/api/v2/model/list?Encode=1", account, null);
    }

    /** The account's credit envelope, as QoderCredits reads it. */
    static JSONObject credits(JSONObject account) throws Exception {
        return call("GET", OPENAPI + "/api/v1/user/usage", account, null);
    }

    private static JSONObject call(String method, String url, JSONObject account, JSONObject body) throws Exception {
        HttpURLConnection c = NetworkPolicy.openHttp(url);
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            if (account != null) {
                c.setRequestProperty("Authorization", "Bearer " + account.optString("token"));
                c.setRequestProperty("X-Machine-Id", account.optString("machineId"));
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            String text = GatewayServer.readAll(status < 400 ? c.getInputStream() : c.getErrorStream());
            if (status >= 400) throw new Failure(status, "Qoder " + status + ": " + text);
            return new JSONObject(text);
        } finally {
            c.disconnect();
        }
    }
}
