/*
 * Stand-in for Loomy (iFlytek): the signed account service (account.xfinfr.com) that sends and
 * checks SMS codes, and the gateway (loomyad.xunfei.cn) with the model catalogue, the points
 * wallets, the daily claim and the chat endpoint. The SMS code is derived from the phone number and
 * told back inside the message id; a signature is checked for its form, not against a secret. Chat
 * answers like OpenAiUpstream's "echo" model and says how many tagged images it received.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes each request by host to the account or gateway handler and turns any exception into a 400
 * with code 999999; first-login sets a session's DAILY points, which the points records then
 * report.
 */
final class LoomyUpstream {
    /** Session to its daily points (claimed once a day). */
    private static final Map<String, Integer> DAILY = new ConcurrentHashMap<>();

    private LoomyUpstream() {}

    static void handle(StandIn.Request r, OutputStream out) throws IOException {
        try {
            if ("account.xfinfr.com".equals(r.host)) account(r, out);
            else gateway(r, out);
        } catch (Exception e) {
            StandIn.reply(out, 400, "application/json", "{\"code\":\"999999\",\"desc\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    static String code(String phone) {
        return String.format("%06d", Math.floorMod(phone.hashCode(), 1_000_000));
    }

    private static void account(StandIn.Request r, OutputStream out) throws Exception {
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(r.body));
        String auth = r.header("authorization");
        if (auth == null || !auth.matches("account [^:]+:[A-Za-z0-9+/]{27}=") || r.header("date") == null || r.header("nonce") == null
                || !md5.equals(r.header("content-md5"))) {
            StandIn.reply(out, 200, "application/json", "{\"code\":\"010001\",\"desc\":\"signature invalid\"}");
            return;
        }
        JSONObject param = new JSONObject(r.text()).getJSONObject("param");
        String phone = param.getString("phone");
        if (r.path.equals("/login/phone/sendMsgCode")) {
            reply(out, new JSONObject().put("msgid", "code-" + code(phone) + "-" + UUID.randomUUID()));
        } else if (r.path.equals("/login/phone/checkCode")) {
            if (!param.getString("msgid").startsWith("code-" + code(phone) + "-") || !param.getString("mcode").equals(code(phone))) {
                StandIn.reply(out, 200, "application/json", "{\"code\":\"100001\",\"desc\":\"wrong code\"}");
                return;
            }
            reply(out, new JSONObject().put("session", "loomy-" + UUID.nameUUIDFromBytes(phone.getBytes(StandardCharsets.UTF_8)) + "-" + System.nanoTime()));
        } else StandIn.reply(out, 404, "application/json", "{\"code\":\"404\"}");
    }

    private static void gateway(StandIn.Request r, OutputStream out) throws Exception {
        String session = r.header("token");
        // Any token starting "loomy-" that the authorization header repeats is accepted, without
        // checking that checkCode issued it, unlike a real session service.
        if (session == null || !session.startsWith("loomy-") || !("Bearer " + session).equals(r.header("authorization"))) {
            StandIn.reply(out, 401, "application/json", "{\"code\":\"020002\",\"desc\":\"session expired\"}");
            return;
        }
        if (r.path.equals("/api/v1/models")) {
            JSONArray models = new JSONArray()
                .put(new JSONObject().put("id", "deepseek-v3").put("name", "DeepSeek（V3）"))
                .put(new JSONObject().put("id", "qwen-plus").put("name", "Qwen Plus"));
            StandIn.reply(out, 200, "application/json", new JSONObject().put("data", models).toString());
        } else if (r.path.equals("/api/v2/points/records")) {
            int daily = DAILY.getOrDefault(session, 0);
            reply(out, new JSONObject().put("balance", 500).put("dailyBalance", daily).put("dailyLimitPoints", 100).put("dailyRemainingPoints", daily));
        } else if (r.path.equals("/api/v1/points/first-login")) {
            DAILY.put(session, 100);
            reply(out, new JSONObject().put("dailyBalance", 100));
        } else if (r.path.equals("/api/v1/chat/completions")) {
            JSONObject body = new JSONObject(r.text());
            JSONArray messages = body.getJSONArray("messages");
            JSONObject last = messages.getJSONObject(messages.length() - 1);
            String text = OpenAiUpstream.text(last);
            int images = text.split("<image_base64>", -1).length - 1;
            last.put("content", text.replaceAll("(?s)<image_base64>.*?</image_base64>", "").trim() + " [" + images + " tagged images]");
            // The requested model is replaced by "echo", so the reply never depends on the model
            // asked for, whereas the real gateway runs the chosen model.
            OpenAiUpstream.chat(body.put("model", "echo"), out);
        } else StandIn.reply(out, 404, "application/json", "{\"code\":\"404\"}");
    }

    private static void reply(OutputStream out, JSONObject data) throws IOException, JSONException {
        StandIn.reply(out, 200, "application/json", new JSONObject().put("code", "000000").put("data", data).toString());
    }
}
