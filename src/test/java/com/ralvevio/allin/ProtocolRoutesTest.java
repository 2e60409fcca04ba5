package com.ralvevio.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolRoutesTest extends GatewayTestSupport {
    /**
     * The email address gives the gateway something to mask, and ECHO is the exact text every
     * route must return.
     */
    private static final String PROMPT = "hi bob@example.com";
    private static final String ECHO = "echo: " + PROMPT;

    @Before
    public void fourProtocols() throws Exception {
        configure(",{\"id\":\"anth\",\"protocol\":\"anthropic\",\"baseUrl\":\"http://127.0.0.1:3426/v1\",\"keys\":[\"sk-a\"],\"models\":[\"echo\"]}"
                + ",{\"id\":\"resp\",\"protocol\":\"responses\",\"baseUrl\":\"http://127.0.0.1:3426/v1\",\"keys\":[\"sk-r\"],\"models\":[\"echo\"]}"
                + ",{\"id\":\"cx\",\"protocol\":\"codex\",\"baseUrl\":\"http://127.0.0.1:3426/backend-api/codex\",\"keys\":[\"sk-c\"],\"models\":[\"echo\"]}", "");
    }

    private static String post(String path, JSONObject body) throws Exception {
        String[] r = call("POST", path, body.toString());
        // The response body is used as the failure message, so a non-200 status shows the
        // gateway's own error.
        assertEquals(r[1], "200", r[0]);
        return r[1];
    }

    /** The concatenated values of one string field over the data lines of an event stream. */
    private static String streamed(String events, String type, String field) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : events.split("\n")) {
            // Event lines, blank lines and the [DONE] terminator, which is not JSON, are skipped;
            // substring(5) then removes the data: prefix.
            if (!line.startsWith("data:") || line.contains("[DONE]")) continue;
            JSONObject data = new JSONObject(line.substring(5).trim());
            // A null type selects chat-completion chunks, whose text sits in
            // choices[0].delta.content. Chunks with an empty choices array, or deltas without
            // string content, add nothing.
            if (type == null) {
                JSONObject delta = data.getJSONArray("choices").length() == 0 ? null : data.getJSONArray("choices").getJSONObject(0).optJSONObject("delta");
                if (delta != null && delta.opt("content") instanceof String) out.append(delta.getString("content"));
            } else if (type.equals(data.optString("type"))) {
                // For Anthropic content_block_delta events the field sits inside the delta object;
                // for other types, such as response.output_text.delta, it is a top-level field.
                Object value = type.equals("content_block_delta") ? data.getJSONObject("delta").opt(field) : data.opt(field);
                if (value instanceof String) out.append(value);
            }
        }
        return out.toString();
    }

    private static JSONObject messages(String model, boolean stream) throws Exception {
        return new JSONObject().put("model", model).put("max_tokens", 100).put("stream", stream)
                .put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", PROMPT)));
    }

    private static JSONObject responses(String model, boolean stream) throws Exception {
        // Responses input is a list of message items whose content holds input_text parts, rather
        // than plain strings as in the messages body.
        return new JSONObject().put("model", model).put("stream", stream).put("input", new JSONArray().put(new JSONObject()
                .put("type", "message").put("role", "user").put("content", new JSONArray().put(new JSONObject().put("type", "input_text").put("text", PROMPT)))));
    }

    private static String outputText(JSONObject response) throws Exception {
        // Reads the first content part of the first output item, so a reply with any other item
        // ahead of the message would fail here.
        return response.getJSONArray("output").getJSONObject(0).getJSONArray("content").getJSONObject(0).getString("text");
    }

    @Test
    public void anthropicMessagesReachNativeAndChatProviders() throws Exception {
        // The list includes anth, which already speaks the messages format, and demo, resp and cx,
        // which need conversion. Every one of them must end with end_turn and a message_stop
        // event.
        for (String model : new String[] {"anth/echo", "demo/echo", "resp/echo", "cx/echo"}) {
            JSONObject whole = new JSONObject(post("/v1/messages", messages(model, false)));
            assertEquals(model, ECHO, whole.getJSONArray("content").getJSONObject(0).getString("text"));
            assertEquals(model, "end_turn", whole.getString("stop_reason"));
            String events = post("/v1/messages", messages(model, true));
            assertEquals(model, ECHO, streamed(events, "content_block_delta", "text"));
            assertTrue(model, events.contains("event: message_stop"));
        }
    }

    @Test
    public void maskedValueIsRestoredInANativeAnthropicStreamSplitAcrossEvents() throws Exception {
        String events = post("/v1/messages", messages("anth/echo", true));
        // split returns one more piece than there are matches, so deltas is the count of
        // text_delta occurrences. More than three means the echo arrived in several pieces; an
        // empty text delta must be present too, and the joined text must still equal ECHO.
        int deltas = events.split("text_delta").length - 1;
        assertTrue(deltas > 3);
        assertTrue(events.contains("\"text\":\"\""));
        assertEquals(ECHO, streamed(events, "content_block_delta", "text"));
        // The stream's usage is recorded once the gateway has seen its last byte delivered.
        waitFor(() -> {
            try {
                // Only the two newest rows are read: the attempt row and the request's closing
                // row.
                JSONArray rows = UsageLedger.recentRequests(2);
                boolean counted = false, delivered = false;
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    // Both flags are set inside the same pass, so they must hold together in a
                    // single read for the wait to end.
                    if (!row.getBoolean("terminal")) counted = row.getLong("totalTokens") > 0;
                    // The request's closing row carries what its attempts settled as.
                    else delivered = "delivered".equals(row.getJSONObject("diagnostics").optString("executionState"));
                }
                return counted && delivered;
            } catch (Exception e) {
                // A read error counts as the condition not yet being met, rather than failing the
                // test.
                return false;
            }
        });
    }

    @Test
    public void chatReachesAnthropicResponsesAndCodexProviders() throws Exception {
        // The chat route must answer from each of the three non-chat protocols, both whole and
        // streamed.
        for (String model : new String[] {"anth/echo", "resp/echo", "cx/echo"}) {
            JSONObject chat = new JSONObject(chatBody(model, PROMPT, false));
            // The posted body is paired with status 200 to match the shape call returns, so answer
            // can extract the message text.
            assertEquals(model, ECHO, answer(new String[] {"200", post("/v1/chat/completions", chat)}));
            // put changes the same object in place, so the streamed request reuses the earlier
            // body with stream set to true.
            String events = post("/v1/chat/completions", chat.put("stream", true));
            assertEquals(model, ECHO, streamed(events, null, null));
            assertTrue(model, events.trim().endsWith("data: [DONE]"));
        }
    }

    @Test
    public void responsesRoutesReachNativeAndChatProviders() throws Exception {
        for (String model : new String[] {"resp/echo", "cx/echo", "demo/echo", "anth/echo"}) {
            // Whole replies use /v1/responses while streams use /backend-api/codex/responses, so
            // both entry points are covered by the same four models.
            assertEquals(model, ECHO, outputText(new JSONObject(post("/v1/responses", responses(model, false)))));
            String events = post("/backend-api/codex/responses", responses(model, true));
            assertEquals(model, ECHO, streamed(events, "response.output_text.delta", "delta"));
            assertTrue(model, events.contains("response.completed"));
        }
        // The bare /responses path, without /v1, is accepted as well.
        assertEquals(ECHO, outputText(new JSONObject(post("/responses", responses("demo/echo", false)))));
    }

    @Test
    public void responsesRequestChatCannotCarryIsRefusedWithTheConvertersMessage() throws Exception {
        // demo is reached through chat, which cannot carry store=true. The request must be refused
        // with 400, and the converter's message must come back exactly as written.
        String[] r = call("POST", "/v1/responses", responses("demo/echo", false).put("store", true).toString());
        assertEquals("400", r[0]);
        assertEquals("store=true requires a native Responses route", new JSONObject(r[1]).getJSONObject("error").getString("message"));
    }

    @Test
    public void codexCompactAndModelsAndImages() throws Exception {
        // The compact reply's text starts with a count of the input items, here 1, followed by the
        // prompt.
        JSONObject compacted = new JSONObject(post("/backend-api/codex/responses/compact", responses("cx/echo", false).put("stream", false)));
        assertEquals("summary of 1 items: " + PROMPT, outputText(compacted));
        // The same compact request addressed to demo/echo is refused with 400.
        assertEquals("400", call("POST", "/backend-api/codex/responses/compact", responses("demo/echo", false).toString())[0]);
        JSONArray models = new JSONObject(call("GET", "/backend-api/codex/models", null)[1]).getJSONArray("models");
        // Five slugs are expected: demo/echo, demo/reverse and the echo model of each of the three
        // added providers, with demo/echo first. Adding or removing a model in setup changes this
        // count.
        assertEquals(5, models.length());
        assertEquals("demo/echo", models.getJSONObject(0).getString("slug"));
        JSONObject image = new JSONObject(post("/v1/images/generations", new JSONObject().put("model", "demo/echo").put("prompt", "a cat")));
        byte[] png = java.util.Base64.getDecoder().decode(image.getJSONArray("data").getJSONObject(0).getString("b64_json"));
        // A PNG file begins with the byte 0x89 followed by P, N and G, so byte 1 being P checks
        // that b64_json decodes to a PNG.
        assertEquals('P', png[1]);
    }
}
