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
public class DeepSeekWebTest extends GatewayTestSupport {
    @Before
    public void deepSeekAccount() throws Exception {
        configure(",{\"id\":\"ds\",\"protocol\":\"deepseek-web\",\"models\":[\"deepseek-chat\",\"deepseek-reasoner\"],\"accounts\":[{\"id\":\"d1\",\"token\":\"tok-d1\"}]}",
                ",\"network\":{\"mode\":\"http_proxy\",\"host\":\"127.0.0.1\",\"port\":3426}");
    }

    /**
     * Joins the delta contents of a whole SSE body. Only data lines that open a JSON object are
     * parsed, so [DONE] and blank lines are skipped.
     */
    private static String streamedText(String events) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String line : events.split("\n")) {
            if (!line.startsWith("data: {")) continue;
            JSONObject delta = new JSONObject(line.substring(6)).getJSONArray("choices").getJSONObject(0).getJSONObject("delta");
            text.append(delta.optString("content", ""));
        }
        return text.toString();
    }

    @Test
    public void plainAnswerStreamedAndWhole() throws Exception {
        // "hi" is 2 characters and this is the first turn, which gives the suffix.
        assertEquals("echo: hi (prompt 2 chars, turn 1)", answer(call("POST", "/v1/chat/completions", chatBody("ds/deepseek-chat", "hi", false))));
        String events = call("POST", "/v1/chat/completions", chatBody("ds/deepseek-chat", "yo", true))[1];
        assertEquals("echo: yo (prompt 2 chars, turn 1)", streamedText(events));
        // The stream must close with data: [DONE] after the content events.
        assertTrue(events.trim().endsWith("data: [DONE]"));
    }

    @Test
    public void toolCallIsParsedIntoToolCalls() throws Exception {
        // Declares an OpenAI function tool read_file with a required string path. For the prompt
        // notes.txt the reply must carry a tool call with JSON arguments and finish_reason
        // tool_calls.
        JSONObject schema = new JSONObject().put("type", "object").put("required", new JSONArray().put("path"))
                .put("properties", new JSONObject().put("path", new JSONObject().put("type", "string")));
        JSONObject tool = new JSONObject().put("type", "function").put("function", new JSONObject().put("name", "read_file").put("parameters", schema));
        JSONObject body = new JSONObject(chatBody("ds/deepseek-chat", "notes.txt", false)).put("tools", new JSONArray().put(tool));
        String[] r = call("POST", "/v1/chat/completions", body.toString());
        // Uses the body as the failure message, so an error reply is shown.
        assertEquals(r[1], "200", r[0]);
        JSONObject choice = new JSONObject(r[1]).getJSONArray("choices").getJSONObject(0);
        assertEquals("tool_calls", choice.getString("finish_reason"));
        JSONObject function = choice.getJSONObject("message").getJSONArray("tool_calls").getJSONObject(0).getJSONObject("function");
        assertEquals("read_file", function.getString("name"));
        assertEquals("notes.txt", new JSONObject(function.getString("arguments")).getString("path"));
    }

    @Test
    public void continuedConversationSendsOnlyItsNewMessages() throws Exception {
        String first = answer(call("POST", "/v1/chat/completions", chatBody("ds/deepseek-chat", "first", false)));
        assertEquals("echo: first (prompt 5 chars, turn 1)", first);
        // Resends the first exchange plus a new user turn. The upstream sees only "second" (6
        // characters) as turn 2, so the gateway continued the earlier session instead of replaying
        // the history.
        JSONObject body = new JSONObject(chatBody("ds/deepseek-chat", "first", false));
        body.getJSONArray("messages").put(new JSONObject().put("role", "assistant").put("content", first))
                .put(new JSONObject().put("role", "user").put("content", "second"));
        assertEquals("echo: second (prompt 6 chars, turn 2)", answer(call("POST", "/v1/chat/completions", body.toString())));
    }
}
