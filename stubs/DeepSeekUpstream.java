/*
 * Stand-in for the DeepSeek web app's API (chat.deepseek.com/api/v0): chat sessions, and a
 * completion per turn that must continue its session's last message. The answer streams as
 * {"v": text} events: a <tool_call> block for the first offered tool when the prompt carries the
 * tool preamble and ends with a user text, "done: <result>" after a tool result, else
 * "echo: <last user text> (prompt <n> chars, turn <k>)"; the reasoner thinks first.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DeepSeekUpstream {
    /** Session id to {last message id, turns}. */
    private static final Map<String, long[]> SESSIONS = new ConcurrentHashMap<>();

    private DeepSeekUpstream() {}

    static void handle(StandIn.Request r, OutputStream out) throws IOException {
        try {
            String auth = r.header("authorization");
            if (auth == null || auth.replaceFirst("^Bearer ", "").trim().isEmpty()) {
                StandIn.reply(out, 401, "application/json", "{\"code\":40003,\"msg\":\"Authorization Failed\"}");
            } else if ("POST".equals(r.method) && r.path.equals("/api/v0/chat_session/create")) {
                String id = UUID.randomUUID().toString();
                SESSIONS.put(id, new long[] {-1, 0});
                StandIn.reply(out, 200, "application/json", new JSONObject().put("code", 0)
                    .put("data", new JSONObject().put("biz_data", new JSONObject().put("id", id))).toString());
            } else if ("POST".equals(r.method) && r.path.equals("/api/v0/chat/completion")) {
                completion(new JSONObject(r.text()), out);
            } else {
                PlatformUpstream.handle(r, out);
            }
        } catch (JSONException e) {
            StandIn.reply(out, 400, "application/json", "{\"code\":400,\"msg\":\"bad request\"}");
        }
    }

    private static void completion(JSONObject body, OutputStream out) throws IOException, JSONException {
        long[] session = SESSIONS.get(body.optString("chat_session_id"));
        long parent = body.isNull("parent_message_id") ? -1 : body.optLong("parent_message_id", -2);
        if (session == null || parent != session[0]) {
            StandIn.reply(out, 400, "application/json", "{\"code\":400,\"msg\":\"invalid session or parent message\"}");
            return;
        }
        String prompt = body.getString("prompt");
        String[] parts = prompt.split("\n\n");
        String last = parts[parts.length - 1].replaceFirst("^User: ", "");
        session[0] = parent + 2;
        session[1]++;
        String answer;
        if (prompt.startsWith("[Tool calling]") && !last.startsWith("Tool result")) answer = toolCall(parts[0], last);
        else if (last.startsWith("Tool result")) answer = "done: " + last.substring(last.indexOf(": ") + 2);
        else answer = "echo: " + last + " (prompt " + prompt.length() + " chars, turn " + session[1] + ")";
        StandIn.beginEvents(out);
        StandIn.event(out, new JSONObject().put("response_message_id", session[0]).toString());
        if (body.optBoolean("thinking_enabled", false))
            StandIn.event(out, new JSONObject().put("p", "thinking").put("v", "thinking about " + last).toString());
        for (int i = 0; i < answer.length(); i += 10)
            StandIn.event(out, new JSONObject().put("v", answer.substring(i, Math.min(answer.length(), i + 10))).toString());
        StandIn.event(out, "[DONE]");
    }

    /** A call of the first tool the preamble lists, its required arguments from the user text. */
    private static String toolCall(String preamble, String text) throws JSONException {
        String[] lines = preamble.split("\n");
        JSONObject tool = new JSONObject(lines[lines.length - 1].startsWith("{") ? firstTool(lines) : "{}");
        JSONObject schema = tool.optJSONObject("parameters"), arguments = new JSONObject();
        JSONArray required = schema == null ? null : schema.optJSONArray("required");
        for (int i = 0; required != null && i < required.length(); i++) arguments.put(required.getString(i), text);
        return "<tool_call>" + new JSONObject().put("name", tool.optString("name")).put("arguments", arguments) + "</tool_call>";
    }

    private static String firstTool(String[] lines) {
        for (int i = 0; i < lines.length; i++) if (lines[i].equals("The tools:") && i + 1 < lines.length) return lines[i + 1];
        return lines[lines.length - 1];
    }
}
