/*
 * Stand-in for Trae CN: the sign-in page (www.trae.cn/authorization, which completes its login
 * when fetched), the token exchange that then binds the device key, the refresh (each refresh
 * token good once, its signature checked with the bound key), the day's check-in, the model
 * parameter service (trae-api-cn.mchost.guru: models "echo" and "reverse" under chat_v3) and the
 * chat in Trae's event form (output, token_usage, done), answered like OpenAiUpstream; with tools
 * and a last user text "call:<text>", a call of the first tool with {"input": text}. Only the
 * newest access token of a device is live.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all sign-in state in static concurrent collections that every request shares for the life
 * of the process. The sign-in page records a login id, and ExchangeToken consumes that id once,
 * stores the device's EC public key and issues token number 0. A refresh must carry an ECDSA
 * signature, made with the bound key, over the refresh token, a newline and the timestamp. Its
 * number must also equal the device's entry in ISSUED. A successful refresh issues the next
 * number, so the previous access token then fails the bearer check in handle. Tokens are plain
 * "prefix~device~number" strings, and nothing ever removes a check-in.
 */
final class TraeUpstream {
    private static final Set<String> AUTHORIZED = ConcurrentHashMap.newKeySet();
    /** Device id → its public key, newest token number, and the day's check-in. */
    private static final Map<String, PublicKey> DEVICES = new ConcurrentHashMap<>();
    private static final Map<String, Integer> ISSUED = new ConcurrentHashMap<>();
    private static final Set<String> CHECKED_IN = ConcurrentHashMap.newKeySet();

    private TraeUpstream() {}

    static void handle(StandIn.Request r, OutputStream out) throws IOException {
        try {
            if ("www.trae.cn".equals(r.host) && r.path.equals("/authorization")) {
                AUTHORIZED.add(r.query.replaceAll(".*login_id=([^&]*).*", "$1"));
                StandIn.reply(out, 200, "text/html", "<p>Signed in to Trae CN. You may close this page.</p>");
            } else if (r.path.equals("/trae/api/v3/oauth/ExchangeToken")) {
                JSONObject body = new JSONObject(r.text());
                String login = body.optString("login_id"), device = body.optString("device_id");
                if (!AUTHORIZED.remove(login)) {
                    StandIn.reply(out, 200, "application/json", "{\"status\":\"pending\"}");
                    return;
                }
                DEVICES.put(device, KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body.getString("public_key")))));
                StandIn.reply(out, 200, "application/json", tokens(device, 0).put("uid", "uid-" + login.substring(0, 8)).put("name", "trae-" + login.substring(0, 4)).put("bound", true).toString());
            } else if (r.path.equals("/trae/api/v3/oauth/RefreshToken")) {
                refresh(new JSONObject(r.text()), out);
            } else {
                String auth = r.header("authorization") == null ? "" : r.header("authorization").replaceFirst("^Bearer ", "");
                String[] parts = auth.split("~");
                if (parts.length != 3 || !parts[0].equals("trae-access") || !ISSUED.getOrDefault(parts[1], -1).equals(Integer.valueOf(parts[2]))) {
                    StandIn.reply(out, 401, "application/json", "{\"error\":{\"code\":\"401\",\"message\":\"token expired\"}}");
                } else if (r.path.startsWith("/trae/api/v1/checkin/")) {
                    boolean claim = r.path.endsWith("/claim") && CHECKED_IN.add(parts[1]) || r.path.endsWith("/claim");
                    boolean checked = CHECKED_IN.contains(parts[1]);
                    StandIn.reply(out, 200, "application/json", new JSONObject().put("outcome", claim ? "done" : "status")
                        .put("status", new JSONObject().put("checked_in", checked).put("credits", checked ? 150 : 100)).toString());
                } else if (r.path.equals("/api/ide/v1/batch_get_detail_param")) {
                    JSONArray list = new JSONArray();
                    for (String model : OpenAiUpstream.MODELS)
                        list.put(new JSONObject().put("config_name", model).put("display_config", new JSONObject().put("display_name", model.toUpperCase()))
                            .put("model_detail_list", new JSONArray().put(new JSONObject().put("model_name", model + "__dev").put("max_tokens", 4096)))
                            .put("context_window_tokens", new JSONObject().put("dev", 64000)));
                    StandIn.reply(out, 200, "application/json", new JSONObject().put("function_configs", new JSONArray()
                        .put(new JSONObject().put("function", "chat_v3").put("config_info_list", list))).toString());
                } else if (r.path.equals("/api/ide/v1/chat")) {
                    chat(new JSONObject(r.text()), out);
                } else {
                    StandIn.reply(out, 404, "application/json", "{\"error\":{\"code\":\"404\",\"message\":\"no route\"}}");
                }
            }
        } catch (JSONException | java.security.GeneralSecurityException | IllegalArgumentException e) {
            StandIn.reply(out, 400, "application/json", "{\"error\":{\"code\":\"400\",\"message\":\"bad request\"}}");
        }
    }

    private static JSONObject tokens(String device, int n) throws JSONException {
        ISSUED.put(device, n);
        return new JSONObject().put("token", "trae-access~" + device + "~" + n).put("refresh_token", "trae-refresh~" + device + "~" + n).put("expires_in", 3600);
    }

    private static void refresh(JSONObject body, OutputStream out) throws IOException, JSONException, java.security.GeneralSecurityException {
        String refresh = body.optString("refresh_token"), device = body.optString("device_id");
        String[] parts = refresh.split("~");
        PublicKey key = DEVICES.get(device);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        boolean signed = false;
        if (key != null) {
            verifier.initVerify(key);
            verifier.update((refresh + "\n" + body.optString("timestamp")).getBytes(StandardCharsets.UTF_8));
            signed = verifier.verify(Base64.getDecoder().decode(body.optString("signature")));
        }
        if (!signed || parts.length != 3 || !parts[1].equals(device) || !ISSUED.getOrDefault(device, -1).equals(Integer.valueOf(parts[2]))) {
            StandIn.reply(out, 401, "application/json", "{\"error\":{\"code\":\"401\",\"message\":\"refresh refused\"}}");
            return;
        }
        StandIn.reply(out, 200, "application/json", tokens(device, Integer.parseInt(parts[2]) + 1).toString());
    }

    private static void chat(JSONObject body, OutputStream out) throws IOException, JSONException {
        JSONArray messages = body.getJSONArray("messages");
        String prompt = AnthropicUpstream.text(messages.getJSONObject(messages.length() - 1).opt("content"));
        String model = body.optString("model_name").replaceFirst("__dev$", ""), answer = OpenAiUpstream.answer(model, prompt);
        if (answer == null) {
            StandIn.reply(out, 404, "application/json", "{\"error\":{\"code\":\"404\",\"message\":\"unknown model\"}}");
            return;
        }
        StandIn.beginEvents(out);
        JSONArray tools = body.optJSONArray("tools");
        JSONObject output = new JSONObject();
        if (tools != null && prompt.startsWith("call:")) {
            JSONObject function = new JSONObject().put("name", tools.getJSONObject(0).getJSONObject("function").getString("name"))
                .put("arguments", new JSONObject().put("input", prompt.substring(5)).toString());
            output.put("tool_calls", new JSONArray().put(new JSONObject().put("id", "call_" + Integer.toHexString(prompt.hashCode())).put("function", function)));
        } else output.put("response", answer);
        event(out, "output", output);
        event(out, "token_usage", new JSONObject().put("prompt_tokens", OpenAiUpstream.words(prompt)).put("completion_tokens", OpenAiUpstream.words(answer)));
        event(out, "done", new JSONObject().put("finish_reason", output.has("tool_calls") ? "tool_calls" : "stop"));
    }

    private static void event(OutputStream out, String name, JSONObject data) throws IOException {
        out.write(("event: " + name + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
