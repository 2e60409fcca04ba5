/*
 * Builds Trae CN's streamed chat request from an OpenAI chat body and the model's metadata, and
 * turns Trae's server-sent events back into OpenAI chat.completion.chunk objects. A Decoder is
 * made once per answer with the request's tools and the public model name; each event is fed to
 * accept(), which returns zero or one chunk and updates usage and terminal for TraeStream to read.
 * "output" events carry text, reasoning and tool calls; "done" or "[DONE]" end the answer; "error"
 * throws UpstreamError.
 */
package com.ralvevio.allin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trae CN's chat: the request for a model of the parameter catalogue, and its event stream
 * (output, token_usage, done, error) decoded into OpenAI chunks for TraeStream.
 */
final class TraeProtocol {
    static final String CHAT_PATH = "/api/ide/v1/chat";

    private TraeProtocol() {}

    /** An error that Trae reported inside its stream. */
    static final class UpstreamError extends IOException {
        UpstreamError(String message) {
            super(message);
        }
    }

    /** The Trae request of a chat: the model's function and upstream name from its modelMeta, always streamed. */
    static JSONObject request(JSONObject chat, JSONObject meta) throws JSONException {
        // function defaults to chat_v3, and model_name is empty when modelMeta has none.
        JSONObject body = new JSONObject().put("function", meta.optString("function", "chat_v3"))
            .put("model_name", meta.optString("modelName")).put("messages", chat.getJSONArray("messages")).put("stream", true);
        // tools are passed on only when the chat carries a tools array.
        if (chat.optJSONArray("tools") != null) body.put("tools", chat.getJSONArray("tools"));
        // The chat's max_tokens wins, then the meta's maxOutput; with no max_tokens and maxOutput
        // 8192 the request gets 8192, but a chat max_tokens of 0 omits the field altogether.
        int max = chat.optInt("max_tokens", meta.optInt("maxOutput", 0));
        if (max > 0) body.put("max_tokens", max);
        return body;
    }

    /** One answer's events into chunks; usage and terminal tell TraeStream what it has seen. */
    static final class Decoder {
        /**
         * Names of the functions the request offered; output that calls any other name is refused.
         */
        private final List<String> toolNames = new ArrayList<>();
        /**
         * One id and one created time per Decoder, so every chunk of an answer shares them.
         */
        private final String model, id = "chatcmpl-" + UUID.randomUUID().toString().replace("-", "");
        private final long created = System.currentTimeMillis() / 1000;
        private boolean started;
        private int calls;
        /**
         * Set by token_usage and by done or [DONE], and read by TraeStream once the stream ends.
         */
        JSONObject usage;
        boolean terminal;

        Decoder(JSONArray tools, String publicModel) {
            for (int i = 0; tools != null && i < tools.length(); i++) {
                // Entries that are not objects, or that have no function object, are skipped.
                JSONObject function = tools.optJSONObject(i) == null ? null : tools.optJSONObject(i).optJSONObject("function");
                if (function != null) toolNames.add(function.optString("name"));
            }
            model = publicModel;
        }

        String chunkId() { return id; }

        long createdAt() { return created; }

        String modelName() { return model; }

        List<JSONObject> accept(String event, String data) throws Exception {
            List<JSONObject> out = new ArrayList<>();
            // [DONE] is not JSON, so it is checked before parsing; it adds a stop chunk only when
            // no done event came first.
            if ("[DONE]".equals(data)) {
                if (!terminal) out.add(chunk(new JSONObject(), "stop"));
                terminal = true;
                return out;
            }
            JSONObject body = new JSONObject(data);
            switch (event) {
                case "error":
                    throw new UpstreamError(body.optString("message", "Trae 上游报错"));
                case "token_usage":
                    // Without total_tokens the sum is used: prompt 10 and completion 5 give 15.
                    usage = new JSONObject().put("prompt_tokens", body.optInt("prompt_tokens")).put("completion_tokens", body.optInt("completion_tokens"))
                        .put("total_tokens", body.optInt("total_tokens", body.optInt("prompt_tokens") + body.optInt("completion_tokens")));
                    return out;
                case "done":
                    terminal = true;
                    // Trae's finish_reason wins; otherwise it is tool_calls if any call was seen
                    // in this answer, else stop.
                    out.add(chunk(new JSONObject(), body.optString("finish_reason", calls > 0 ? "tool_calls" : "stop")));
                    return out;
                case "output":
                    JSONObject delta = new JSONObject();
                    // Empty reasoning or response strings add nothing to the delta.
                    if (!body.optString("reasoning_content").isEmpty()) delta.put("reasoning_content", body.getString("reasoning_content"));
                    if (!body.optString("response").isEmpty()) delta.put("content", body.getString("response"));
                    JSONArray toolCalls = body.optJSONArray("tool_calls");
                    for (int i = 0; toolCalls != null && i < toolCalls.length(); i++) {
                        JSONObject call = toolCalls.getJSONObject(i);
                        String name = call.getJSONObject("function").getString("name");
                        // Trae may only call the tools the request offered.
                        if (!toolNames.contains(name)) throw new IOException("Trae called an unknown tool: " + name);
                        if (!delta.has("tool_calls")) delta.put("tool_calls", new JSONArray());
                        // Each call is copied with a running index over the whole answer: two
                        // calls in one event and one in a later event get 0, 1 and 2.
                        delta.getJSONArray("tool_calls").put(new JSONObject(call.toString()).put("index", calls++).put("type", "function"));
                    }
                    // An output event with nothing usable yields no chunk.
                    if (delta.length() > 0) out.add(chunk(delta, null));
                    return out;
                // Other events are ignored, but their data was already parsed, so data that is not
                // JSON still throws.
                default:
                    return out;
            }
        }

        private JSONObject chunk(JSONObject delta, String finish) throws JSONException {
            // Only the first chunk carries the assistant role.
            if (!started) delta.put("role", "assistant");
            started = true;
            // A missing finish reason is written as JSON null, as OpenAI chunks expect mid-stream.
            return new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("created", created).put("model", model)
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finish == null ? JSONObject.NULL : finish)));
        }
    }
}
