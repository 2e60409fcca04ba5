/*
 * Stand-in for Qoder CN: the device sign-in (openapi.qoder.com.cn: a code approved when its page
 * at qoder.cn/device/selectAccounts is fetched, then polled), the refresh of a lapsed sign-in
 * (each refresh token good once; only a machine's newest token is live), the credit envelope
 * (five credits, one spent per answered chat), and gateway.qoder.com.cn: the model listing
 * ("echo" and "reverse" on, "retired" switched off) and the chat, whose Encode=1 body is decoded
 * and whose signature is checked. A chat answers in Qoder's enveloped SSE from the prompt like
 * OpenAiUpstream; with tools and a last user text "call:<text>", a <tool_call> of the first tool
 * with {"input": text} written in the text, split across two deltas. max_tokens over 4096 is
 * refused with Qoder's range message, a last user text "busy" with the queue code 10605 and its
 * queue's wait.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class QoderUpstream {
    private static final AtomicInteger CODES = new AtomicInteger();
    /** Device code → its user code and whether approved; machine → newest token number; machine → credits spent. */
    private static final Map<String, String[]> DEVICES = new ConcurrentHashMap<>();
    private static final Map<String, Integer> ISSUED = new ConcurrentHashMap<>();
    private static final Map<String, Integer> SPENT = new ConcurrentHashMap<>();

    private QoderUpstream() {}

    static void handle(StandIn.Request r, OutputStream out) throws IOException {
        try {
            if ("qoder.cn".equals(r.host)) {
                String user = r.query.replaceAll(".*user_code=([^&]*).*", "$1");
                for (String[] device : DEVICES.values()) if (device[0].equals(user)) device[1] = "approved";
                StandIn.reply(out, 200, "text/html", "<p>This device may now use Qoder CN.</p>");
            } else if (r.path.equals("/api/v1/deviceToken/init")) {
                int n = CODES.incrementAndGet();
                DEVICES.put("dc-" + n, new String[] {"UC" + n, "pending"});
                json(out, 200, new JSONObject().put("device_code", "dc-" + n).put("user_code", "UC" + n)
                    .put("verification_uri", "https://qoder.cn/device/selectAccounts?user_code=UC" + n).put("interval", 1).put("expires_in", 600));
            } else if (r.path.equals("/api/v1/deviceToken/poll")) {
                JSONObject body = new JSONObject(r.text());
                String[] device = DEVICES.get(body.optString("device_code"));
                if (device == null || !"approved".equals(device[1])) json(out, 200, new JSONObject().put("status", "pending"));
                else {
                    DEVICES.remove(body.getString("device_code"));
                    json(out, 200, tokens(body.getString("machine_id"), 0).put("uid", device[0].toLowerCase()).put("name", "qoder-" + device[0]));
                }
            } else if (r.path.equals("/api/v1/deviceToken/refresh")) {
                JSONObject body = new JSONObject(r.text());
                String[] parts = body.optString("refresh_token").split("~");
                String machine = body.optString("machine_id");
                if (parts.length != 3 || !parts[1].equals(machine) || !ISSUED.getOrDefault(machine, -1).equals(Integer.valueOf(parts[2])))
                    json(out, 401, new JSONObject().put("code", 401).put("message", "refresh refused"));
                else json(out, 200, tokens(machine, Integer.parseInt(parts[2]) + 1));
            } else {
                String token = r.header("authorization") == null ? "" : r.header("authorization").replaceFirst("^Bearer ", "");
                String[] parts = token.split("~");
                if (parts.length != 3 || !ISSUED.getOrDefault(parts[1], -1).equals(Integer.valueOf(parts[2]))) {
                    json(out, 401, new JSONObject().put("code", 401).put("message", "sign-in expired"));
                } else if (r.path.equals("/api/v1/user/usage")) {
                    JSONObject pool = new JSONObject().put("total", 5).put("used", Math.min(5, SPENT.getOrDefault(parts[1], 0)));
                    json(out, 200, new JSONObject().put("quota", 5).put("displayMode", "qoder").put("qoderUsage", new JSONObject().put("userQuota", pool)));
                } else if (r.path.equals("/algo/api/v2/model/list")) {
                    JSONArray app = new JSONArray(), chat = new JSONArray();
                    for (String model : OpenAiUpstream.MODELS) app.put(new JSONObject().put("key", model).put("display_name", model).put("source", "system").put("enable", true));
                    chat.put(new JSONObject().put("key", "retired").put("display_name", "Retired").put("source", "system").put("enable", false));
                    json(out, 200, new JSONObject().put("app", app).put("chat", chat));
                } else if (r.path.equals("/algo/api/v2/service/pro/sse/agent_chat_generation")) {
                    chat(r, token, parts[1], out);
                } else {
                    json(out, 404, new JSONObject().put("code", 404).put("message", "no route"));
                }
            }
        } catch (JSONException | IllegalArgumentException | java.security.GeneralSecurityException e) {
            StandIn.reply(out, 400, "application/json", "{\"code\":400,\"message\":\"bad request\"}");
        }
    }

    private static JSONObject tokens(String machine, int n) throws JSONException {
        ISSUED.put(machine, n);
        return new JSONObject().put("token", "qt~" + machine + "~" + n).put("refresh_token", "qr~" + machine + "~" + n).put("expires_in", 86400);
    }

    private static void chat(StandIn.Request r, String token, String machine, OutputStream out) throws IOException, JSONException, java.security.GeneralSecurityException {
        String url = "https://" + r.host + r.path + "?" + r.query;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal((r.header("x-timestamp") + "\n" + url + "\n" + r.text()).getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(r.header("x-signature"))) {
            json(out, 401, new JSONObject().put("code", 401).put("message", "bad signature"));
            return;
        }
        JSONObject body = new JSONObject(new String(Base64.getUrlDecoder().decode(new JSONObject(r.text()).getString("payload")), StandardCharsets.UTF_8));
        JSONArray messages = body.getJSONArray("messages");
        String prompt = AnthropicUpstream.text(messages.getJSONObject(messages.length() - 1).opt("content"));
        String answer = OpenAiUpstream.answer(body.getJSONObject("model_config").optString("key"), prompt);
        int max = body.getJSONObject("parameters").optInt("max_tokens");
        if (max > 4096) {
            json(out, 400, new JSONObject().put("code", 100400).put("message", "Range of max_tokens should be [1, 4096]"));
        } else if ("busy".equals(prompt)) {
            json(out, 429, new JSONObject().put("code", 10605).put("message", "queued").put("queue", new JSONObject().put("retryAfterSeconds", 7)));
        } else if (answer == null) {
            json(out, 400, new JSONObject().put("code", 406).put("message", "unknown model"));
        } else {
            SPENT.merge(machine, 1, Integer::sum);
            StandIn.beginEvents(out);
            JSONArray tools = body.optJSONArray("tools");
            if (tools != null && prompt.startsWith("call:")) {
                String call = "<tool_call>" + new JSONObject().put("name", tools.getJSONObject(0).getJSONObject("function").getString("name"))
                    .put("arguments", new JSONObject().put("input", prompt.substring(5))) + "</tool_call>";
                answer = "Calling. " + call;
            }
            int half = answer.length() / 2;
            delta(out, new JSONObject().put("content", answer.substring(0, half)), null, null);
            delta(out, new JSONObject().put("content", answer.substring(half)), "stop",
                new JSONObject().put("prompt_tokens", OpenAiUpstream.words(prompt)).put("completion_tokens", OpenAiUpstream.words(answer)));
            StandIn.event(out, "[DONE]");
        }
    }

    private static void delta(OutputStream out, JSONObject delta, String finish, JSONObject usage) throws IOException, JSONException {
        JSONObject chunk = new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("delta", delta)
            .put("finish_reason", finish == null ? JSONObject.NULL : finish)));
        if (usage != null) chunk.put("usage", usage);
        StandIn.event(out, new JSONObject().put("statusCodeValue", 200).put("body", chunk.toString()).toString());
    }

    private static void json(OutputStream out, int status, JSONObject body) throws IOException {
        StandIn.reply(out, status, "application/json", body.toString());
    }
}
