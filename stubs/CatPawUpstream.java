/*
 * Stand-in for CatPaw's agent API (ai.catpaw.meituan.com/api/agent): the model catalog, the
 * account's credit (derived from its token) and the conversation turn. A turn answers the last
 * user text with OpenAiUpstream's models; when the conversation carries CatPaw's tool instruction
 * and the last user text is not a tool result, it answers with a JSON call of the tool that the
 * instruction forces, else the first it lists, its required arguments filled from that text.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatPawUpstream {
    private static final String INSTRUCTION = "You can call tools using a strict JSON text response.";

    private CatPawUpstream() {}

    static void handle(StandIn.Request r, OutputStream out) throws IOException {
        try {
            String auth = r.header("authorization");
            String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "").trim();
            if (token.isEmpty()) {
                StandIn.reply(out, 401, "application/json", "{\"code\":401,\"message\":\"login required\"}");
            } else if ("GET".equals(r.method) && r.path.equals("/api/agent/models")) {
                JSONArray models = new JSONArray();
                for (String id : OpenAiUpstream.MODELS) models.put(new JSONObject().put("id", id).put("type", 1));
                StandIn.reply(out, 200, "application/json", new JSONObject().put("models", models).toString());
            } else if ("GET".equals(r.method) && r.path.equals("/api/agent/credit")) {
                StandIn.reply(out, 200, "application/json", new JSONObject().put("credit", 1000 - Math.floorMod(token.hashCode(), 1000)).toString());
            } else if ("POST".equals(r.method) && r.path.equals("/api/agent/conversation/turn")) {
                turn(new JSONObject(r.text()), out);
            } else {
                PlatformUpstream.handle(r, out);
            }
        } catch (JSONException e) {
            StandIn.reply(out, 400, "application/json", "{\"code\":400,\"message\":\"bad request\"}");
        }
    }

    private static void turn(JSONObject body, OutputStream out) throws IOException, JSONException {
        JSONArray messages = body.getJSONArray("messages");
        String prompt = "", instruction = null;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if ("user".equals(m.optString("role"))) prompt = m.getString("content");
            if ("system".equals(m.optString("role")) && m.getString("content").startsWith(INSTRUCTION)) instruction = m.getString("content");
        }
        String text;
        if (instruction != null && !prompt.startsWith("Tool result for")) text = toolCall(instruction, prompt);
        else text = OpenAiUpstream.answer(body.optString("model"), prompt);
        if (text == null) {
            StandIn.reply(out, 404, "application/json", "{\"code\":404,\"message\":\"unknown model\"}");
            return;
        }
        StandIn.reply(out, 200, "application/json", new JSONObject().put("text", text).put("reasoning", "")
            .put("turnComplete", true).toString());
    }

    /** {"tool_calls":[...]} for the forced tool, else the first the instruction lists, its required arguments from the prompt. */
    private static String toolCall(String instruction, String prompt) throws JSONException {
        String[] lines = instruction.substring(instruction.indexOf("Available tools:\n") + 17).split("\n");
        java.util.regex.Matcher forced = java.util.regex.Pattern.compile("tool_choice forces tool \"([^\"]+)\"").matcher(instruction);
        String line = lines[0];
        if (forced.find()) for (String named : lines) if (named.startsWith("- " + forced.group(1) + ": ")) line = named;
        String name = line.substring(2, line.indexOf(": "));
        JSONObject schema = new JSONObject(line.substring(line.indexOf("; parameters ") + 13));
        JSONObject arguments = new JSONObject(), properties = schema.optJSONObject("properties");
        JSONArray required = schema.optJSONArray("required");
        for (int i = 0; required != null && i < required.length(); i++) {
            String key = required.getString(i);
            String type = properties == null || properties.optJSONObject(key) == null ? "string" : properties.getJSONObject(key).optString("type", "string");
            arguments.put(key, "integer".equals(type) || "number".equals(type) ? prompt.length() : "boolean".equals(type) ? (Object) true : prompt);
        }
        JSONObject call = new JSONObject().put("name", name).put("arguments", arguments);
        return new JSONObject().put("tool_calls", new JSONArray().put(call)).toString();
    }
}
