package com.ralvevio.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkBuddyTest extends GatewayTestSupport {
    @Before
    public void workBuddyAccounts() throws Exception {
        // The leading commas show that both strings are spliced into a larger config: the first
        // adds the two providers (workbuddy serves gpt-5 and claude-sonnet-4, workbuddy-ai only
        // gpt-5), the second adds the network and failover blocks.
        configure(",{\"id\":\"workbuddy\",\"keys\":[\"wb-token\"],\"accounts\":[{\"id\":\"w1\",\"token\":\"wb-token\"}],\"models\":[\"gpt-5\",\"claude-sonnet-4\"]}"
                + ",{\"id\":\"workbuddy-ai\",\"keys\":[\"wba-token\"],\"accounts\":[{\"id\":\"a1\",\"token\":\"wba-token\"}],\"models\":[\"gpt-5\"]}",
                ",\"network\":{\"mode\":\"http_proxy\",\"host\":\"127.0.0.1\",\"port\":3426},\"failover\":{\"modelFallback\":false}");
    }

    @Test
    public void chatToEachIdIsAnsweredWithToolNamesRestored() throws Exception {
        // The tool's name contains a dot, and the test expects exactly "read.file" back in the
        // reply's tool_calls.
        JSONObject tool = new JSONObject().put("type", "function").put("function", new JSONObject().put("name", "read.file")
                .put("parameters", new JSONObject().put("type", "object").put("required", new JSONArray().put("path"))
                        .put("properties", new JSONObject().put("path", new JSONObject().put("type", "string")))));
        for (String model : new String[] {"workbuddy/gpt-5", "workbuddy-ai/gpt-5"}) {
            // The prompt "notes.txt" is the text that the tool's one required string argument,
            // path, can be filled from.
            JSONObject body = new JSONObject(chatBody(model, "notes.txt", false)).put("tools", new JSONArray().put(tool));
            String[] r = call("POST", "/v1/chat/completions", body.toString());
            // The reply body is the failure message, so a non-200 shows what came back.
            assertEquals(r[1], "200", r[0]);
            JSONObject function = new JSONObject(r[1]).getJSONArray("choices").getJSONObject(0).getJSONObject("message")
                    .getJSONArray("tool_calls").getJSONObject(0).getJSONObject("function");
            assertEquals(model, "read.file", function.getString("name"));
            // A plain chat without tools to the same model must still be answered as text.
            assertEquals("echo: hi", answer(call("POST", "/v1/chat/completions", chatBody(model, "hi", false))));
        }
    }

    @Test
    public void claudeGoesThroughTheNativePathWholeAndStreamed() throws Exception {
        assertEquals("echo: hi", answer(call("POST", "/v1/chat/completions", chatBody("workbuddy/claude-sonnet-4", "hi", false))));
        // Streaming over the chat route must end its events with the [DONE] marker.
        String events = call("POST", "/v1/chat/completions", chatBody("workbuddy/claude-sonnet-4", "hi", true))[1];
        assertTrue(events, events.contains("data: [DONE]"));
        JSONObject message = new JSONObject(call("POST", "/v1/messages", "{\"model\":\"workbuddy/claude-sonnet-4\",\"max_tokens\":100,"
                + "\"messages\":[{\"role\":\"user\",\"content\":\"yo\"}]}")[1]);
        assertEquals("echo: yo", message.getJSONArray("content").getJSONObject(0).getString("text"));
    }

    @Test
    public void signatureRefusalIsRetriedOnceWithoutThinking() throws Exception {
        // The assistant turn carries a thinking block signed with "sig-from-elsewhere", ahead of
        // its text, between two user turns.
        JSONArray history = new JSONArray()
                .put(new JSONObject().put("role", "user").put("content", "first"))
                .put(new JSONObject().put("role", "assistant").put("content", new JSONArray()
                        .put(new JSONObject().put("type", "thinking").put("thinking", "hmm").put("signature", "sig-from-elsewhere"))
                        .put(new JSONObject().put("type", "text").put("text", "prev"))))
                .put(new JSONObject().put("role", "user").put("content", "again"));
        String[] r = call("POST", "/v1/messages", new JSONObject().put("model", "workbuddy/claude-sonnet-4").put("max_tokens", 100)
                .put("messages", history).toString());
        assertEquals(r[1], "200", r[0]);
        assertEquals("echo: again", new JSONObject(r[1]).getJSONArray("content").getJSONObject(0).getString("text"));
        // One 400 attempt followed by the 200 reply means the first try was refused and exactly
        // one retry succeeded.
        assertEquals(1, attempts(400));
        // The chat path: an upstream 500 is sent once, a signature refusal retried once without the thinking block.
        assertEquals("500", call("POST", "/v1/chat/completions", chatBody("workbuddy/gpt-5", "status:500", false))[0]);
        // The 500 is recorded as a single attempt, so it was not retried.
        assertEquals(1, attempts(500));
        // The thinking block is replaced by an empty, unsigned one, and the same history is sent
        // through the chat route.
        history.getJSONObject(1).getJSONArray("content").put(0, new JSONObject().put("type", "thinking").put("thinking", ""));
        assertEquals("echo: again", answer(call("POST", "/v1/chat/completions", new JSONObject().put("model", "workbuddy/gpt-5").put("messages", history).toString())));
        // The 400 count rising from 1 to 2 shows that this chat also had one refused attempt
        // before its retry was answered.
        assertEquals(2, attempts(400));
    }

    /** The attempts (not the request markers) that ended with this status. */
    private static int attempts(int status) throws Exception {
        // The 20 most recent rows cover every call this test makes.
        JSONArray rows = UsageLedger.recentRequests(20);
        int count = 0;
        for (int i = 0; i < rows.length(); i++)
            if (!rows.getJSONObject(i).getBoolean("terminal") && rows.getJSONObject(i).getInt("statusCode") == status) count++;
        return count;
    }

    @Test
    public void filterRefusalIsHiddenInAStream() throws Exception {
        String events = call("POST", "/v1/chat/completions", chatBody("workbuddy/gpt-5", "workbuddy:filter", true))[1];
        // The refusal sentence must not reach the client; the stream must carry content_filter
        // instead.
        assertFalse(events, events.contains("Sorry, I can't respond"));
        assertTrue(events, events.contains("content_filter"));
    }
}
