/*
 * Stand-in for Anthropic Messages providers (api.anthropic.com, or a baseUrl on the stand-in
 * itself): POST /v1/messages, whole or as its event stream, with usage. The answer comes from
 * OpenAiUpstream.answer (models "echo" and "reverse"); streamed text is sent eight characters an
 * event. A user text "status:<code>" is answered with that error in Anthropic's form.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AnthropicUpstream {
    private AnthropicUpstream() {}

    static void handle(StandIn.Request r, OutputStream out) throws IOException {
        try {
            // Only x-api-key is checked; the Anthropic API also requires an anthropic-version
            // header and refuses requests without it.
            String key = r.header("x-api-key");
            if (key == null || key.isEmpty()) {
                StandIn.reply(out, 401, "application/json", error("authentication_error", "x-api-key header is required"));
                return;
            }
            if (!r.path.endsWith("/messages") || !"POST".equals(r.method)) {
                StandIn.reply(out, 404, "application/json", error("not_found_error", "no route " + r.path));
                return;
            }
            messages(new JSONObject(r.text()), out);
        } catch (JSONException e) {
            StandIn.reply(out, 400, "application/json", error("invalid_request_error", "invalid json"));
        }
    }

    static void messages(JSONObject body, OutputStream out) throws IOException, JSONException {
        JSONArray messages = body.optJSONArray("messages");
        // max_tokens only has to be positive here; the real API stops output at that limit with
        // stop_reason max_tokens, while this stub always ends with end_turn.
        if (messages == null || messages.length() == 0 || body.optInt("max_tokens", 0) <= 0) {
            StandIn.reply(out, 400, "application/json", error("invalid_request_error", "messages and max_tokens are required"));
            return;
        }
        String prompt = "";
        // Usage figures come from OpenAiUpstream.words, not from Anthropic's tokenizer.
        int promptTokens = OpenAiUpstream.words(system(body.opt("system")));
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            String text = text(m.opt("content"));
            promptTokens += OpenAiUpstream.words(text);
            if ("user".equals(m.optString("role"))) prompt = text;
        }
        if (prompt.matches("status:[1-5][0-9][0-9]")) {
            int status = Integer.parseInt(prompt.substring(7));
            StandIn.reply(out, status, "application/json", error(status == 429 ? "rate_limit_error" : "api_error", "stand-in answered " + status));
            return;
        }
        String model = body.optString("model", ""), answer = OpenAiUpstream.answer(model, prompt);
        if (answer == null) {
            StandIn.reply(out, 404, "application/json", error("not_found_error", "model: " + model));
            return;
        }
        // The id comes from the prompt's hash, so repeated prompts get the same id, unlike the
        // API's unique message ids.
        String id = "msg_" + Integer.toHexString(prompt.hashCode());
        int outputTokens = OpenAiUpstream.words(answer);
        if (!body.optBoolean("stream", false)) {
            JSONObject message = new JSONObject().put("id", id).put("type", "message").put("role", "assistant").put("model", model)
                .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", answer)))
                .put("stop_reason", "end_turn").put("stop_sequence", JSONObject.NULL)
                .put("usage", new JSONObject().put("input_tokens", promptTokens).put("output_tokens", outputTokens));
            StandIn.reply(out, 200, "application/json", message.toString());
            return;
        }
        StandIn.beginEvents(out);
        JSONObject start = new JSONObject().put("id", id).put("type", "message").put("role", "assistant").put("model", model)
            .put("content", new JSONArray()).put("stop_reason", JSONObject.NULL).put("stop_sequence", JSONObject.NULL)
            .put("usage", new JSONObject().put("input_tokens", promptTokens).put("output_tokens", 1));
        event(out, "message_start", new JSONObject().put("message", start));
        event(out, "content_block_start", new JSONObject().put("index", 0).put("content_block", new JSONObject().put("type", "text").put("text", "")));
        for (int i = 0; i < answer.length(); i += 8) {
            JSONObject delta = new JSONObject().put("type", "text_delta").put("text", answer.substring(i, Math.min(answer.length(), i + 8)));
            event(out, "content_block_delta", new JSONObject().put("index", 0).put("delta", delta));
        }
        event(out, "content_block_stop", new JSONObject().put("index", 0));
        event(out, "message_delta", new JSONObject().put("delta", new JSONObject().put("stop_reason", "end_turn").put("stop_sequence", JSONObject.NULL))
            .put("usage", new JSONObject().put("output_tokens", outputTokens)));
        event(out, "message_stop", new JSONObject());
    }

    private static void event(OutputStream out, String type, JSONObject data) throws IOException, JSONException {
        data.put("type", type);
        out.write(("event: " + type + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String system(Object system) {
        return system instanceof String ? (String) system : text(system);
    }

    /** A content's text: a string, or its text blocks joined. */
    static String text(Object content) {
        if (content instanceof String) return (String) content;
        StringBuilder sb = new StringBuilder();
        if (content instanceof JSONArray) {
            JSONArray blocks = (JSONArray) content;
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.optJSONObject(i);
                if (block != null && "text".equals(block.optString("type"))) sb.append(block.optString("text"));
            }
        }
        return sb.toString();
    }

    private static String error(String type, String message) {
        return "{\"type\":\"error\",\"error\":{\"type\":\"" + type + "\",\"message\":" + JSONObject.quote(message) + "}}";
    }
}
