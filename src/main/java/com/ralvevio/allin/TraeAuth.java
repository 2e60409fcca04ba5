package com.ralvevio.allin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trae CN's account calls: the browser sign-in (the page opened by the user, the token exchange
 * polled until Trae binds this device), the token refresh signed with the device key, the model
 * parameter service and the check-in.
 */
final class TraeAuth {
    static final String WEB = "https://www.trae.cn";
    static final String API = "https://api.trae.cn";
    static final String MODEL_API = "https://trae-api-cn.mchost.guru";
    private static final long LOGIN_MS = 10 * 60 * 1000L;

    private TraeAuth() {}

    /** A failed Trae call; code says how (http_<status>, network_error, requires_relogin, invalid_response, ...). */
    static final class Failure extends IOException {
        final String code;

        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    /** One browser sign-in: the page to open, and the outcome of the exchange polled behind it. */
    static final class Flow {
        final String url, flowId;
        final long deadline;
        volatile String status = "pending", error = "";
        private volatile JSONObject result;

        Flow(String url, String flowId, long deadline) {
            this.url = url;
            this.flowId = flowId;
            this.deadline = deadline;
        }

        /** The signed-in account, once. */
        synchronized JSONObject takeResult() {
            JSONObject taken = result;
            result = null;
            return taken;
        }

        void close() {
            if ("pending".equals(status)) status = "closed";
        }
    }

    /** Starts a sign-in for a new device key; the exchange is polled every second until bound, closed or late. */
    static Flow startLogin(NetworkPolicy.Snapshot network) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair device = generator.generateKeyPair();
        String flowId = UUID.randomUUID().toString(), deviceId = UUID.randomUUID().toString();
        Flow flow = new Flow(WEB + "/authorization?login_id=" + flowId + "&device_id=" + deviceId, flowId, System.currentTimeMillis() + LOGIN_MS);
        JSONObject exchange = new JSONObject().put("login_id", flowId).put("device_id", deviceId)
            .put("public_key", Base64.getEncoder().encodeToString(device.getPublic().getEncoded()));
        Thread poller = new Thread(() -> {
            try {
                while ("pending".equals(flow.status)) {
                    if (System.currentTimeMillis() > flow.deadline) throw new Failure("登录超时，请重新登录");
                    JSONObject answer = post(API + "/trae/api/v3/oauth/ExchangeToken", exchange, null, network, null);
                    if (!answer.optString("token").isEmpty()) {
                        flow.result = new JSONObject().put("uid", answer.optString("uid")).put("name", answer.optString("name"))
                            .put("token", answer.getString("token")).put("refresh", answer.optString("refresh_token"))
                            .put("expires", System.currentTimeMillis() + answer.optLong("expires_in", 3600) * 1000L)
                            .put("deviceId", deviceId).put("devicePrivateKey", Base64.getEncoder().encodeToString(device.getPrivate().getEncoded()))
                            .put("bound", answer.optBoolean("bound", false));
                        flow.status = "success";
                        return;
                    }
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                flow.error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                flow.status = "failed";
            }
        }, "trae-login");
        poller.setDaemon(true);
        poller.start();
        return flow;
    }

    /** A new token pair for the account, asked for with its refresh token signed by its device key. */
    static JSONObject refresh(JSONObject account, NetworkPolicy.Snapshot network, RequestContext request) throws Exception {
        String refresh = account.optString("refresh"), timestamp = String.valueOf(System.currentTimeMillis());
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(account.optString("devicePrivateKey")))));
        signer.update((refresh + "\n" + timestamp).getBytes(StandardCharsets.UTF_8));
        JSONObject body = new JSONObject().put("refresh_token", refresh).put("device_id", account.optString("deviceId"))
            .put("timestamp", timestamp).put("signature", Base64.getEncoder().encodeToString(signer.sign()));
        JSONObject answer;
        try {
            answer = post(API + "/trae/api/v3/oauth/RefreshToken", body, null, network, request);
        } catch (Failure f) {
            throw "http_401".equals(f.code) ? new Failure("requires_relogin") : f;
        }
        if (answer.optString("token").isEmpty()) throw new Failure("invalid_response");
        return new JSONObject(account.toString()).put("token", answer.getString("token")).put("refresh", answer.optString("refresh_token", refresh))
            .put("expires", System.currentTimeMillis() + answer.optLong("expires_in", 3600) * 1000L);
    }

    /** A call of the model parameter service with the account's token and device. */
    static JSONObject modelRequest(JSONObject account, String path, JSONObject body, NetworkPolicy.Snapshot network, RequestContext request) throws Exception {
        return post(MODEL_API + path, body, account, network, request);
    }

    /** The day's check-in state, or the claim of it: {outcome, status: {checked_in, credits, extra_credits}}. */
    static JSONObject checkin(JSONObject account, NetworkPolicy.Snapshot network, RequestContext request, boolean claim) throws Exception {
        return post(API + "/trae/api/v1/checkin/" + (claim ? "claim" : "status"), new JSONObject(), account, network, request);
    }

    /** An authorized connection to Trae for the account, attached to the request so it can be cancelled. */
    static HttpURLConnection open(String url, JSONObject account, NetworkPolicy.Snapshot network, RequestContext request) throws IOException {
        HttpURLConnection c = (network == null ? NetworkPolicy.capture() : network).openHttp(url);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(60_000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (account != null) {
            c.setRequestProperty("Authorization", "Bearer " + account.optString("token"));
            c.setRequestProperty("X-Device-Id", account.optString("deviceId"));
        }
        if (request != null) request.attach(c);
        return c;
    }

    /** POSTs JSON; an unreachable host is network_error (nothing sent), an error status http_<status>. */
    private static JSONObject post(String url, JSONObject body, JSONObject account, NetworkPolicy.Snapshot network, RequestContext request) throws IOException {
        HttpURLConnection c = null;
        try {
            c = open(url, account, network, request);
            c.connect();
        } catch (IOException e) {
            if (c != null) {
                if (request != null) request.detach(c);
                c.disconnect();
            }
            throw new Failure("network_error");
        }
        try {
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            String text = GatewayServer.readAll(status < 400 ? c.getInputStream() : c.getErrorStream());
            if (status >= 400) throw new Failure("http_" + status);
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new Failure("invalid_response");
        } finally {
            if (request != null) request.detach(c);
            c.disconnect();
        }
    }
}
