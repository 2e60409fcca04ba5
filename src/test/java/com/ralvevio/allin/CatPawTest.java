/*
 * Robolectric tests that configure the gateway with a single catpaw provider whose account c1 is
 * reached through an HTTP proxy, then drive the OpenAI endpoint and the management API through
 * GatewayTestSupport's helpers. The upstream is expected to answer "echo: " followed by the last
 * user message. They cover plain and streamed answers, tool calls turned into OpenAI tool_calls,
 * the refusal of an orphan tool message, assistant messages with JSON-null tool fields, and the
 * account allowance.
 */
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
public class CatPawTest extends GatewayTestSupport {

    @Before
    public void catPawAccount() throws Exception {
        configure(",{\"id\":\"catpaw\",\"protocol\":\"catpaw\",\"models\":[\"echo\"],\"accounts\":[{\"id\":\"c1\",\"token\":\"tok-c1\"}]}",
                ",\"network\":{\"mode\":\"http_proxy\",\"host\":\"127.0.0.1\",\"port\":3426}");
    }

    private static JSONObject withTool(String prompt, boolean stream) throws Exception {
        // The schema requires a string query, so the test can read query back out of the parsed
        // arguments.
        JSONObject schema = new JSONObject().put("type", "object").put("required", new JSONArray().put("query"))
                .put("properties", new JSONObject().put("query", new JSONObject().put("type", "string")));
        JSONObject tool = new JSONObject().put("type", "function").put("function", new JSONObject().put("name", "search").put("parameters", schema));
        return new JSONObject(chatBody("catpaw/echo", prompt, stream)).put("tools", new JSONArray().put(tool));
    }

    @Test
    public void plainAnswerWholeAndStreamed() throws Exception {
        // call returns the status then the body; answer pulls the message text from a whole
        // response.
        assertEquals("echo: hi", answer(call("POST", "/v1/chat/completions", chatBody("catpaw/echo", "hi", false))));
        String events = call("POST", "/v1/chat/completions", chatBody("catpaw/echo", "hi", true))[1];
        assertTrue(events, events.contains("\"content\":\"echo: hi\"") && events.contains("data: [DONE]"));
    }

    @Test
    public void toolCallIsParsedIntoToolCallsWholeAndStreamed() throws Exception {
        String[] r = call("POST", "/v1/chat/completions", withTool("find cats", false).toString());
        // The body is the failure message, so a refusal shows why.
        assertEquals(r[1], "200", r[0]);
        JSONObject choice = new JSONObject(r[1]).getJSONArray("choices").getJSONObject(0);
        assertEquals("tool_calls", choice.getString("finish_reason"));
        JSONObject function = choice.getJSONObject("message").getJSONArray("tool_calls").getJSONObject(0).getJSONObject("function");
        assertEquals("search", function.getString("name"));
        // arguments arrives as a JSON string and is parsed a second time.
        assertEquals("find cats", new JSONObject(function.getString("arguments")).getString("query"));
        String events = call("POST", "/v1/chat/completions", withTool("find cats", true).toString())[1];
        assertTrue(events, events.contains("\"tool_calls\"") && events.contains("\"finish_reason\":\"tool_calls\""));
    }

    @Test
    public void unsupportedHistoryIsRefused() throws Exception {
        JSONObject body = withTool("x", false);
        // This tool message answers a call id that no earlier assistant message made, and the
        // gateway answers 400.
        body.getJSONArray("messages").put(new JSONObject().put("role", "tool").put("tool_call_id", "call_orphan").put("content", "42"));
        assertEquals("400", call("POST", "/v1/chat/completions", body.toString())[0]);
    }

    @Test
    public void echoedAssistantWithNullToolFieldsIsAnOrdinaryMessage() throws Exception {
        JSONObject body = new JSONObject(chatBody("catpaw/echo", "hi", false));
        // JSON-null tool_calls and function_call count as absent, so the history is ordinary and
        // the echo follows the last user message, "again".
        body.getJSONArray("messages").put(new JSONObject().put("role", "assistant").put("content", "hello")
                .put("tool_calls", JSONObject.NULL).put("function_call", JSONObject.NULL))
                .put(new JSONObject().put("role", "user").put("content", "again"));
        assertEquals("echo: again", answer(call("POST", "/v1/chat/completions", body.toString())));
    }

    @Test
    public void allowanceOfACatPawAccount() throws Exception {
        // The allowance for account c1 is expected in credits with a positive remainder.
        JSONObject allowance = new JSONObject(manage("GET", "/api/allowance?provider=catpaw&accountId=c1", null)[1]);
        assertEquals("credits", allowance.getString("unit"));
        assertTrue(allowance.getDouble("remaining") > 0);
    }
}
