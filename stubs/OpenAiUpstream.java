/*
 * Stand-in for OpenAI-compatible providers (api.openai.com, DeepSeek's API, OpenRouter, SiliconFlow,
 * Hunyuan, or a baseUrl on the stand-in itself): /v1/models and /v1/chat/completions, whole or
 * streamed. Model "echo" answers "echo: <last user text>", model "reverse" the text reversed; a
 * user text "status:<code>" is answered with that upstream error. Tokens are counted as words.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

final class OpenAiUpstream {
    private OpenAiUpstream() {}

    static void handle(StandIn.Request r, OutputStream out) throws IOException {
        try {
            String auth = r.header("authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                StandIn.reply(out, 401, "application/json", error("missing api key", "invalid_api_key"));
                return;
            }
            if (r.path.endsWith("/models") && "GET".equals(r.method)) {
                JSONArray data = new JSONArray();
                for (String id : new String[] {"echo", "reverse"}) data.put(new JSONObject().put("id", id).put("object", "model"));
                StandIn.reply(out, 200, "application/json", new JSONObject().put("object", "list").put("data", data).toString());
            } else if (r.path.endsWith("/chat/completions") && "POST".equals(r.method)) {
                chat(new JSONObject(r.text()), out);
            } else {
                StandIn.reply(out, 404, "application/json", error("no route " + r.path, "not_found"));
            }
        } catch (org.json.JSONException e) {
            StandIn.reply(out, 400, "application/json", "{\"error\":{\"message\":\"invalid json\"}}");
        }
    }

    private static void chat(JSONObject body, OutputStream out) throws IOException, org.json.JSONException {
        String model = body.optString("model", "");
        JSONArray messages = body.optJSONArray("messages");
        if (messages == null || messages.length() == 0) {
            StandIn.reply(out, 400, "application/json", error("messages required", "invalid_request"));
            return;
        }
        String prompt = lastUserText(messages);
        if (prompt.matches("status:[1-5][0-9][0-9]")) {
            int status = Integer.parseInt(prompt.substring(7));
            String code = status == 429 ? "rate_limit_exceeded" : status == 401 ? "invalid_api_key" : "upstream_error";
            StandIn.reply(out, status, "application/json", error("stand-in answered " + status, code));
            return;
        }
        String answer;
        if ("echo".equals(model)) answer = "echo: " + prompt;
        else if ("reverse".equals(model)) answer = new StringBuilder(prompt).reverse().toString();
        else {
            StandIn.reply(out, 404, "application/json", error("model " + model + " does not exist", "model_not_found"));
            return;
        }
        int promptTokens = 0;
        for (int i = 0; i < messages.length(); i++) promptTokens += words(text(messages.optJSONObject(i)));
        JSONObject usage = new JSONObject().put("prompt_tokens", promptTokens).put("completion_tokens", words(answer))
            .put("total_tokens", promptTokens + words(answer));
        String id = "chatcmpl-" + Integer.toHexString(prompt.hashCode());
        if (!body.optBoolean("stream", false)) {
            JSONObject message = new JSONObject().put("role", "assistant").put("content", answer);
            JSONObject choice = new JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop");
            StandIn.reply(out, 200, "application/json", new JSONObject().put("id", id).put("object", "chat.completion")
                .put("model", model).put("choices", new JSONArray().put(choice)).put("usage", usage).toString());
            return;
        }
        StandIn.beginEvents(out);
        String[] pieces = answer.split("(?<= )");
        for (String piece : pieces) {
            JSONObject delta = new JSONObject().put("content", piece);
            StandIn.event(out, chunk(id, model, delta, null).toString());
        }
        JSONObject last = chunk(id, model, new JSONObject(), "stop");
        JSONObject options = body.optJSONObject("stream_options");
        if (options != null && options.optBoolean("include_usage", false)) last.put("usage", usage);
        StandIn.event(out, last.toString());
        StandIn.event(out, "[DONE]");
    }

    private static JSONObject chunk(String id, String model, JSONObject delta, String finish) throws org.json.JSONException {
        JSONObject choice = new JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finish == null ? JSONObject.NULL : finish);
        return new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("model", model).put("choices", new JSONArray().put(choice));
    }

    private static String lastUserText(JSONArray messages) {
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject m = messages.optJSONObject(i);
            if (m != null && "user".equals(m.optString("role"))) return text(m);
        }
        return "";
    }

    /** A message's text: a string content, or its text parts joined. */
    static String text(JSONObject message) {
        if (message == null) return "";
        Object content = message.opt("content");
        if (content instanceof String) return (String) content;
        StringBuilder sb = new StringBuilder();
        if (content instanceof JSONArray) {
            JSONArray parts = (JSONArray) content;
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.optJSONObject(i);
                if (part != null && "text".equals(part.optString("type"))) sb.append(part.optString("text"));
            }
        }
        return sb.toString();
    }

    static int words(String text) {
        String t = text.trim();
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }

    static String error(String message, String code) {
        return "{\"error\":{\"message\":" + JSONObject.quote(message) + ",\"type\":\"invalid_request_error\",\"code\":" + JSONObject.quote(code) + "}}";
    }
}
