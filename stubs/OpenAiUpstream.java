/*
 * Stand-in for OpenAI-compatible providers (api.openai.com, DeepSeek's API, OpenRouter, SiliconFlow,
 * Hunyuan, or a baseUrl on the stand-in itself) and for the Codex backend (chatgpt.com):
 * /v1/models, /v1/chat/completions, /v1/responses, /v1/images/generations and
 * /backend-api/codex/{responses,responses/compact,models}, whole or streamed. Model "echo" answers
 * "echo: <last user text>", model "reverse" the text reversed; a user text "status:<code>" is
 * answered with that upstream error, "busy-until:<epoch ms>" with 429 and Retry-After until then,
 * "wait:<ms> ..." after that long; a key starting "sk-401" is refused. Tokens are counted as words.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes each authorized request by path suffix to chat, compact, responses or image, which build
 * their replies from the last user text through answer(); replies are written through StandIn
 * either as whole JSON bodies or as server-sent events.
 */
final class OpenAiUpstream {
    static final String[] MODELS = {"echo", "reverse"};

    private OpenAiUpstream() {}

    static void handle(StandIn.Request r, OutputStream out) throws IOException {
        try {
            String auth = r.header("authorization");
            // A key that starts with "sk-401" is one the upstream has revoked.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty() || auth.substring(7).startsWith("sk-401")) {
                StandIn.reply(out, 401, "application/json", error("missing api key", "invalid_api_key"));
                return;
            }
            if (r.path.endsWith("/codex/models") && "GET".equals(r.method)) {
                JSONArray models = new JSONArray();
                for (String id : MODELS) models.put(new JSONObject().put("slug", id).put("display_name", id));
                StandIn.reply(out, 200, "application/json", new JSONObject().put("models", models).toString());
            } else if (r.path.endsWith("/models") && "GET".equals(r.method)) {
                JSONArray data = new JSONArray();
                for (String id : MODELS) data.put(new JSONObject().put("id", id).put("object", "model"));
                StandIn.reply(out, 200, "application/json", new JSONObject().put("object", "list").put("data", data).toString());
            } else if (r.path.endsWith("/chat/completions") && "POST".equals(r.method)) {
                chat(new JSONObject(r.text()), out);
            } else if (r.path.endsWith("/responses/compact") && "POST".equals(r.method)) {
                compact(new JSONObject(r.text()), out);
            } else if (r.path.endsWith("/responses") && "POST".equals(r.method)) {
                responses(new JSONObject(r.text()), r.path.contains("/codex/"), out);
            } else if (r.path.endsWith("/images/generations") && "POST".equals(r.method)) {
                image(new JSONObject(r.text()), out);
            } else {
                StandIn.reply(out, 404, "application/json", error("no route " + r.path, "not_found"));
            }
        } catch (org.json.JSONException e) {
            StandIn.reply(out, 400, "application/json", "{\"error\":{\"message\":\"invalid json\"}}");
        }
    }

    static void chat(JSONObject body, OutputStream out) throws IOException, org.json.JSONException {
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
        // "busy-until:<epoch ms>" is rate limited, with Retry-After, until that time.
        java.util.regex.Matcher busy = java.util.regex.Pattern.compile("busy-until:(\\d+)").matcher(prompt);
        long left = busy.find() ? Long.parseLong(busy.group(1)) - System.currentTimeMillis() : 0;
        if (left > 0) {
            byte[] err = error("rate limited, retry later", "rate_limit_exceeded").replace("invalid_request_error", "rate_limit_error").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 429 Too Many Requests\r\nContent-Type: application/json\r\nRetry-After: " + (left + 999) / 1000
                + "\r\nContent-Length: " + err.length + "\r\nConnection: close\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            out.write(err);
            return;
        }
        // "wait:<ms> ..." answers after that long.
        java.util.regex.Matcher wait = java.util.regex.Pattern.compile("^wait:(\\d{1,5}) ").matcher(prompt);
        if (wait.find()) {
            try {
                Thread.sleep(Long.parseLong(wait.group(1)));
            } catch (InterruptedException e) {
                return;
            }
        }
        String answer = answer(model, prompt);
        if (answer == null) {
            StandIn.reply(out, 404, "application/json", error("model " + model + " does not exist", "model_not_found"));
            return;
        }
        int promptTokens = 0;
        for (int i = 0; i < messages.length(); i++) promptTokens += words(text(messages.optJSONObject(i)));
        JSONObject usage = new JSONObject().put("prompt_tokens", promptTokens).put("completion_tokens", words(answer))
            .put("total_tokens", promptTokens + words(answer));
        // The id is a hash of the prompt, so equal prompts get equal ids, whereas OpenAI gives
        // each completion its own id.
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
        // OpenAI sends usage in an extra chunk with an empty choices array just before [DONE];
        // here it rides on the finishing chunk instead.
        if (options != null && options.optBoolean("include_usage", false)) last.put("usage", usage);
        StandIn.event(out, last.toString());
        StandIn.event(out, "[DONE]");
    }

    /** The answer of a model to a prompt, or null for a model the stand-in has not. */
    static String answer(String model, String prompt) {
        if ("echo".equals(model)) return "echo: " + prompt;
        if ("reverse".equals(model)) return new StringBuilder(prompt).reverse().toString();
        return null;
    }

    /** The Responses API: input items (or a string) in, one message item out. */
    private static void responses(JSONObject body, boolean codex, OutputStream out) throws IOException, org.json.JSONException {
        String model = body.optString("model", "");
        Object input = body.opt("input");
        String prompt = "";
        int promptTokens = words(body.optString("instructions", ""));
        if (input instanceof String) prompt = (String) input;
        else if (input instanceof JSONArray) {
            JSONArray items = (JSONArray) input;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || !"message".equals(item.optString("type", "message"))) continue;
                String text = inputText(item);
                promptTokens += words(text);
                if ("user".equals(item.optString("role"))) prompt = text;
            }
        }
        if (input instanceof String) promptTokens += words(prompt);
        if (prompt.matches("status:[1-5][0-9][0-9]")) {
            int status = Integer.parseInt(prompt.substring(7));
            StandIn.reply(out, status, "application/json", error("stand-in answered " + status, status == 429 ? "rate_limit_exceeded" : "upstream_error"));
            return;
        }
        if (codex && !body.optBoolean("stream", false)) {
            StandIn.reply(out, 400, "application/json", error("Stream must be set to true", "invalid_request"));
            return;
        }
        String answer = answer(model, prompt);
        if (answer == null) {
            StandIn.reply(out, 404, "application/json", error("model " + model + " does not exist", "model_not_found"));
            return;
        }
        // Both ids come from hashes of prompt and answer, so a repeated request reuses them,
        // unlike OpenAI's per-response ids.
        String id = "resp_" + Integer.toHexString(prompt.hashCode()), item = "msg_" + Integer.toHexString(answer.hashCode());
        JSONObject usage = new JSONObject().put("input_tokens", promptTokens).put("output_tokens", words(answer))
            .put("total_tokens", promptTokens + words(answer));
        JSONObject part = new JSONObject().put("type", "output_text").put("text", answer).put("annotations", new JSONArray());
        JSONObject message = new JSONObject().put("type", "message").put("id", item).put("role", "assistant").put("status", "completed")
            .put("content", new JSONArray().put(part));
        JSONObject done = new JSONObject().put("id", id).put("object", "response").put("status", "completed").put("model", model)
            .put("output", new JSONArray().put(message)).put("usage", usage);
        if (!body.optBoolean("stream", false)) {
            StandIn.reply(out, 200, "application/json", done.toString());
            return;
        }
        StandIn.beginEvents(out);
        JSONObject started = new JSONObject(done.toString()).put("status", "in_progress").put("output", new JSONArray()).put("usage", JSONObject.NULL);
        event(out, "response.created", new JSONObject().put("response", started));
        event(out, "response.in_progress", new JSONObject().put("response", started));
        JSONObject opened = new JSONObject(message.toString()).put("status", "in_progress").put("content", new JSONArray());
        event(out, "response.output_item.added", new JSONObject().put("output_index", 0).put("item", opened));
        event(out, "response.content_part.added", new JSONObject().put("item_id", item).put("output_index", 0).put("content_index", 0)
            .put("part", new JSONObject().put("type", "output_text").put("text", "").put("annotations", new JSONArray())));
        for (String piece : answer.split("(?<= )"))
            event(out, "response.output_text.delta", new JSONObject().put("item_id", item).put("output_index", 0).put("content_index", 0).put("delta", piece));
        event(out, "response.output_text.done", new JSONObject().put("item_id", item).put("output_index", 0).put("content_index", 0).put("text", answer));
        event(out, "response.content_part.done", new JSONObject().put("item_id", item).put("output_index", 0).put("content_index", 0).put("part", part));
        event(out, "response.output_item.done", new JSONObject().put("output_index", 0).put("item", message));
        event(out, "response.completed", new JSONObject().put("response", done));
    }

    /**
     * One counter serves every stream and is never reset, so numbers keep rising across responses,
     * whereas OpenAI numbers each stream's events on their own.
     */
    private static int sequence;

    private static void event(OutputStream out, String type, JSONObject data) throws IOException, org.json.JSONException {
        data.put("type", type).put("sequence_number", ++sequence);
        out.write(("event: " + type + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StandIn.event(out, data.toString());
    }

    /** Codex compaction: the history becomes one summary item that keeps the last user text. */
    private static void compact(JSONObject body, OutputStream out) throws IOException, org.json.JSONException {
        JSONArray items = body.optJSONArray("input");
        String last = "";
        int count = items == null ? 0 : items.length();
        for (int i = 0; i < count; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && "user".equals(item.optString("role"))) last = inputText(item);
        }
        JSONObject summary = new JSONObject().put("type", "message").put("role", "user")
            .put("content", new JSONArray().put(new JSONObject().put("type", "input_text").put("text", "summary of " + count + " items: " + last)));
        StandIn.reply(out, 200, "application/json", new JSONObject().put("output", new JSONArray().put(summary)).toString());
    }

    /** One PNG pixel whose colour comes from the prompt, per image asked for. */
    private static void image(JSONObject body, OutputStream out) throws IOException, org.json.JSONException {
        String prompt = body.optString("prompt", "");
        if (prompt.isEmpty()) {
            StandIn.reply(out, 400, "application/json", error("prompt required", "invalid_request"));
            return;
        }
        JSONArray data = new JSONArray();
        // Only prompt and n are read; size and response format are ignored, so each image is a 1×1
        // pixel sent as b64_json, whereas OpenAI returns images of the requested size and can
        // answer with URLs.
        for (int i = 0; i < Math.max(1, body.optInt("n", 1)); i++) {
            int rgb = (prompt + i).hashCode();
            byte[] raw = {0, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            pngChunk(png, "IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0});
            java.io.ByteArrayOutputStream z = new java.io.ByteArrayOutputStream();
            try (java.util.zip.DeflaterOutputStream d = new java.util.zip.DeflaterOutputStream(z)) { d.write(raw); }
            pngChunk(png, "IDAT", z.toByteArray());
            pngChunk(png, "IEND", new byte[0]);
            data.put(new JSONObject().put("b64_json", java.util.Base64.getEncoder().encodeToString(png.toByteArray())).put("revised_prompt", prompt));
        }
        StandIn.reply(out, 200, "application/json", new JSONObject().put("created", System.currentTimeMillis() / 1000).put("data", data).toString());
    }

    private static void pngChunk(java.io.ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        java.nio.ByteBuffer length = java.nio.ByteBuffer.allocate(4).putInt(data.length);
        png.write(length.array());
        byte[] typed = new byte[4 + data.length];
        System.arraycopy(type.getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, typed, 0, 4);
        System.arraycopy(data, 0, typed, 4, data.length);
        png.write(typed);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(typed);
        png.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** The text of a Responses message item: a string content, or its text parts joined. */
    private static String inputText(JSONObject item) {
        Object content = item.opt("content");
        if (content instanceof String) return (String) content;
        StringBuilder sb = new StringBuilder();
        JSONArray parts = content instanceof JSONArray ? (JSONArray) content : new JSONArray();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.optJSONObject(i);
            if (part != null) sb.append(part.optString("text", ""));
        }
        return sb.toString();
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

    /**
     * OpenAI counts tokens with its tokenizer; this counts whitespace-separated words, so "hello,
     * world" gives 2 here.
     */
    static int words(String text) {
        String t = text.trim();
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }

    static String error(String message, String code) {
        return "{\"error\":{\"message\":" + JSONObject.quote(message) + ",\"type\":\"invalid_request_error\",\"code\":" + JSONObject.quote(code) + "}}";
    }
}
