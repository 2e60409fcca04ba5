/*
 * Stand-in for the upstream services that are not model APIs: the app's rule update server
 * (quirks.ralvevio.com, an envelope signed with quirks-signing-key.pk8.b64 whose public half the
 * app ships in assets/quirks_trust.json), the Codex and GitHub Copilot usage endpoints (figures
 * derived from the account's token), and the front pages that the endpoint probe knocks on
 * (OPTIONS and GET answered by any other host).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

final class PlatformUpstream {
    private static final byte[] DOMAIN = {'A', 'l', 'l', 'I', 'n', '-', 'Q', '2', 0, 1};

    private PlatformUpstream() {}

    static void handle(StandIn.Request r, OutputStream out) throws IOException {
        try {
            if ("quirks.ralvevio.com".equals(r.host)) rules(r, out);
            else if ("chatgpt.com".equals(r.host) && r.path.endsWith("/wham/usage")) codexUsage(r, out);
            else if ("api.github.com".equals(r.host) && r.path.equals("/copilot_internal/user")) copilotUsage(r, out);
            else if ("OPTIONS".equals(r.method)) {
                out.write("HTTP/1.1 204 No Content\r\nAllow: GET, POST, OPTIONS\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else if ("GET".equals(r.method) || "HEAD".equals(r.method)) {
                StandIn.reply(out, 200, "text/html", "<html><body>" + r.host + r.path + "</body></html>");
            } else {
                StandIn.reply(out, 404, "application/json", "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            StandIn.reply(out, 500, "application/json", "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    /** Rules one minor version newer than the ones the app says it has, signed. */
    private static void rules(StandIn.Request r, OutputStream out) throws Exception {
        String current = "1.0.0";
        for (String pair : r.query.split("&")) if (pair.startsWith("current=")) current = pair.substring(8);
        String[] parts = current.split("\\.");
        String next = parts[0] + "." + (Integer.parseInt(parts[1]) + 1) + ".0";
        byte[] payload = new JSONObject().put("ruleVersion", next).put("providers", new JSONObject()).toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(signingKey());
        signer.update(DOMAIN);
        signer.update(payload);
        byte[] signature = signer.sign();
        ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(envelope);
        data.writeInt(0x51524B31);
        data.writeInt(payload.length);
        data.write(payload);
        data.writeShort(signature.length);
        data.write(signature);
        byte[] bytes = envelope.toByteArray();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
    }

    private static PrivateKey signingKey() throws Exception {
        String b64 = new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.dir", "stubs"), "quirks-signing-key.pk8.b64")), StandardCharsets.US_ASCII).trim();
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
    }

    /** A percentage from 0 to 99 that each token keeps. */
    private static int used(String token, int salt) {
        // Each token gets the same figure on every call, and nothing the app sends or spends
        // changes it, unlike the live usage endpoints, whose figures rise as the account is used.
        return Math.floorMod((token + salt).hashCode(), 100);
    }

    private static String token(StandIn.Request r) {
        String auth = r.header("authorization");
        return auth == null ? "" : auth.replaceFirst("^(Bearer|token) ", "");
    }

    private static void codexUsage(StandIn.Request r, OutputStream out) throws IOException, JSONException {
        String token = token(r);
        if (token.isEmpty()) {
            StandIn.reply(out, 401, "application/json", "{\"error\":\"unauthorized\"}");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        JSONObject rate = new JSONObject()
            .put("primary_window", new JSONObject().put("used_percent", used(token, 1)).put("reset_at", now + 5 * 3600))
            .put("secondary_window", new JSONObject().put("used_percent", used(token, 2)).put("reset_at", now + 7 * 86400));
        StandIn.reply(out, 200, "application/json", new JSONObject().put("plan_type", "plus").put("rate_limit", rate).toString());
    }

    private static void copilotUsage(StandIn.Request r, OutputStream out) throws IOException, JSONException {
        String token = token(r);
        if (token.isEmpty()) {
            StandIn.reply(out, 401, "application/json", "{\"message\":\"Requires authentication\"}");
            return;
        }
        int remaining = 300 - 3 * used(token, 3);
        JSONObject premium = new JSONObject().put("entitlement", 300).put("remaining", remaining).put("quota_remaining", remaining)
            .put("percent_remaining", remaining * 100.0 / 300).put("unlimited", false);
        JSONObject chat = new JSONObject().put("entitlement", 0).put("remaining", 0).put("percent_remaining", 100).put("unlimited", true);
        StandIn.reply(out, 200, "application/json", new JSONObject().put("quota_reset_date", "2027-01-01")
            .put("quota_snapshots", new JSONObject().put("premium_interactions", premium).put("chat", chat)).toString());
    }
}
