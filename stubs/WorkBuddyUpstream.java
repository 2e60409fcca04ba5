/*
 * Stand-in for WorkBuddy (copilot.tencent.com) and WorkBuddy AI (www.workbuddy.ai): the chat
 * endpoint /v2/chat/completions (a call of the first offered tool, under the name it was sent
 * with, when tools are offered; the content-filter refusal when the user text says
 * "workbuddy:filter"; else OpenAiUpstream's "echo") and the native Messages endpoint /v1/messages
 * (always streamed). Both refuse a history whose thinking block carries no signature issued here
 * as a bad signature: the stand-in issues none, so the native endpoint refuses a signed block and
 * the chat endpoint, which gets thinking blocks only as a client sent them, any thinking block.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WorkBuddyUpstream {
    private WorkBuddyUpstream() {}

    static void handle(StandIn.Request r, OutputStream out) throws IOException {
        try {
            String auth = r.header("authorization");
            if (auth == null || auth.replaceFirst("^Bearer ", "").trim().isEmpty()) {
                StandIn.reply(out, 401, "application/json", "{\"error\":{\"message\":\"unauthorized\"}}");
            } else if ("POST".equals(r.method) && r.path.equals("/v1/messages") && r.host.equals("copilot.tencent.com")) {
                messages(new JSONObject(r.text()), out);
            } else if ("POST".equals(r.method) && r.path.equals("/v2/chat/completions")) {
                chat(new JSONObject(r.text()), out);
            } else {
                PlatformUpstream.handle(r, out);
            }
        } catch (JSONException e) {
            StandIn.reply(out, 400, "application/json", "{\"error\":{\"message\":\"invalid json\"}}");
        }
    }

    private static void messages(JSONObject body, OutputStream out) throws IOException, JSONException {
        String bad = badSignature(body.getJSONArray("messages"), true);
        if (bad != null) {
            StandIn.reply(out, 400, "application/json", "{\"type\":\"error\",\"error\":{\"type\":\"invalid_request_error\","
                + "\"message\":\"" + bad + ": Invalid `signature` in `thinking` block\"}}");
            return;
        }
        AnthropicUpstream.messages(body.put("model", "echo").put("stream", true), out);
    }

    /** Where the history's first thinking block with a bad signature is (any, or only a signed one), or null. */
    private static String badSignature(JSONArray messages, boolean signedOnly) throws JSONException {
        for (int i = 0; i < messages.length(); i++) {
            JSONArray content = messages.getJSONObject(i).optJSONArray("content");
            for (int j = 0; content != null && j < content.length(); j++) {
                JSONObject block = content.optJSONObject(j);
                if (block != null && "thinking".equals(block.optString("type")) && !(signedOnly && block.optString("signature").isEmpty()))
                    return "messages." + i + ".content." + j;
            }
        }
        return null;
    }

    private static void chat(JSONObject body, OutputStream out) throws IOException, JSONException {
        JSONArray messages = body.getJSONArray("messages"), tools = body.optJSONArray("tools");
        String bad = badSignature(messages, false);
        if (bad != null) {
            StandIn.reply(out, 400, "application/json", new JSONObject().put("error", new JSONObject().put("code", "thinking_signature_invalid")
                .put("message", bad + ": Invalid `signature` in `thinking` block")).toString());
            return;
        }
        JSONObject last = messages.getJSONObject(messages.length() - 1);
        String text = OpenAiUpstream.text(last);
        boolean stream = body.optBoolean("stream", false);
        if (text.contains("workbuddy:filter")) {
            reply(out, stream, new JSONObject().put("role", "assistant").put("content", "Sorry, I can't respond to this question."), "content_filter");
        } else if (tools != null && tools.length() > 0 && "user".equals(last.optString("role"))) {
            JSONObject function = tools.getJSONObject(0).getJSONObject("function");
            JSONObject arguments = new JSONObject();
            JSONArray required = function.optJSONObject("parameters") == null ? null : function.getJSONObject("parameters").optJSONArray("required");
            for (int i = 0; required != null && i < required.length(); i++) arguments.put(required.getString(i), text);
            JSONObject call = new JSONObject().put("index", 0).put("id", "call_" + Integer.toHexString(text.hashCode())).put("type", "function")
                .put("function", new JSONObject().put("name", function.getString("name")).put("arguments", arguments.toString()));
            reply(out, stream, new JSONObject().put("role", "assistant").put("content", JSONObject.NULL).put("tool_calls", new JSONArray().put(call)), "tool_calls");
        } else {
            OpenAiUpstream.chat(body.put("model", "echo"), out);
        }
    }

    /** One assistant message whole, or as a stream of one delta and the finish. */
    private static void reply(OutputStream out, boolean stream, JSONObject message, String finish) throws IOException, JSONException {
        String id = "chatcmpl-wb" + Integer.toHexString(message.toString().hashCode());
        if (!stream) {
            JSONObject choice = new JSONObject().put("index", 0).put("message", message).put("finish_reason", finish);
            StandIn.reply(out, 200, "application/json", new JSONObject().put("id", id).put("object", "chat.completion")
                .put("choices", new JSONArray().put(choice)).toString());
            return;
        }
        StandIn.beginEvents(out);
        JSONObject delta = new JSONObject(message.toString());
        if (delta.isNull("content")) delta.remove("content");
        StandIn.event(out, new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("choices", new JSONArray()
            .put(new JSONObject().put("index", 0).put("delta", delta).put("finish_reason", JSONObject.NULL))).toString());
        StandIn.event(out, new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("choices", new JSONArray()
            .put(new JSONObject().put("index", 0).put("delta", new JSONObject()).put("finish_reason", finish))).toString());
        StandIn.event(out, "[DONE]");
    }
}
