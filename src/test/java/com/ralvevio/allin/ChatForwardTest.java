package com.ralvevio.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatForwardTest extends GatewayTestSupport {
    @Before
    public void configure() throws Exception {
        // An empty extra leaves only the demo provider with no further sections, so there is no
        // authKey and chat calls need no Authorization header.
        configureDemo("");
    }

    @Test
    public void wholeAndStreamedAnswersComeFromTheUpstreamAndLeaveLedgerRows() throws Exception {
        // demo/echo answers with its prompt prefixed by "echo: ", which shows that the request
        // reached the upstream and that the non-streamed reply came back whole.
        assertEquals("echo: hello world", answer(call("POST", "/v1/chat/completions", chatBody("demo/echo", "hello world", false))));

        // The streamed request is made by hand rather than through call, because the body must be
        // read line by line as server-sent events; Proxy.NO_PROXY keeps the loopback request off
        // any system proxy.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:3425/v1/chat/completions").openConnection(Proxy.NO_PROXY);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(chatBody("demo/reverse", "abc def", true).getBytes(StandardCharsets.UTF_8)); }
        assertTrue(c.getContentType().startsWith("text/event-stream"));
        StringBuilder text = new StringBuilder();
        boolean done = false;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            // Each data line carries one chunk, and its choices[0].delta.content is appended. The
            // closing data: [DONE] line holds no JSON, so it is matched before the substring(6)
            // parse, or the parser would throw on it.
            for (String line; (line = in.readLine()) != null; ) {
                if (line.equals("data: [DONE]")) done = true;
                else if (line.startsWith("data: ")) {
                    JSONObject delta = new JSONObject(line.substring(6)).getJSONArray("choices").getJSONObject(0).getJSONObject("delta");
                    text.append(delta.optString("content", ""));
                }
            }
        }
        assertTrue(done);
        // demo/reverse reverses the prompt, so "abc def" becomes "fed cba" once the deltas are
        // joined.
        assertEquals("fed cba", text.toString());

        // Each of the two requests above leaves one attempt row and one terminal marker row. The
        // loop tells them apart by the terminal flag, and only attempt rows are checked for
        // provider, usage source and a positive token total.
        JSONArray rows = UsageLedger.recentRequests(10);
        int attempts = 0, markers = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getBoolean("terminal")) markers++;
            else {
                attempts++;
                assertEquals("demo", row.getString("provider"));
                assertEquals("known", row.getString("usageSource"));
                assertTrue(row.getLong("totalTokens") > 0);
            }
        }
        assertEquals(2, attempts);
        assertEquals(2, markers);
    }

    @Test
    public void unknownModelsAndUnauthorisedClientsAreRefused() throws Exception {
        // Both an unknown model under a known provider and an unknown provider prefix are answered
        // with 404.
        assertEquals("404", call("POST", "/v1/chat/completions", chatBody("demo/missing", "hi", false))[0]);
        assertEquals("404", call("POST", "/v1/chat/completions", chatBody("nobody/echo", "hi", false))[0]);
        // Setting server.authKey turns on client authentication; the body keeps the demo provider
        // so that the later echo call can still succeed.
        assertEquals("200", manage("PUT", "/api/config", "{\"server\":{\"authKey\":\"client-key\"},\"providers\":[" + PROVIDER + "]}")[0]);
        assertEquals("401", call("POST", "/v1/chat/completions", chatBody("demo/echo", "hi", false))[0]);
        // The key is accepted either as an Authorization Bearer value or as an x-api-key header,
        // and a wrong Bearer value is refused just like a missing one.
        assertEquals("401", call("GET", "/v1/models", null, "Authorization", "Bearer wrong")[0]);
        assertEquals("echo: hi", answer(call("POST", "/v1/chat/completions", chatBody("demo/echo", "hi", false), "Authorization", "Bearer client-key")));
        assertEquals("200", call("GET", "/v1/models", null, "x-api-key", "client-key")[0]);
    }

    @Test
    public void upstreamErrorsKeepTheirStatus() throws Exception {
        // The echo upstream is told through its prompt to fail with 503; the gateway keeps that
        // status and wraps the body as an error with code upstream_error.
        String[] r = call("POST", "/v1/chat/completions", chatBody("demo/echo", "status:503", false));
        assertEquals("503", r[0]);
        assertEquals("upstream_error", new JSONObject(r[1]).getJSONObject("error").getString("code"));
        // 599 lies outside the standard status classes yet still passes through unchanged, and the
        // second of the two newest ledger rows records it as statusCode.
        assertEquals("599", call("POST", "/v1/chat/completions", chatBody("demo/echo", "status:599", false))[0]);
        JSONObject row = UsageLedger.recentRequests(2).getJSONObject(1);
        assertEquals(599, row.getInt("statusCode"));
    }

    @Test
    public void wordGuardBlocksTheRequest() throws Exception {
        // Adds an anthropic provider with the same models as the demo one. It also adds
        // middleware: a word guard in block mode and a model map from anth/reverse to anth/echo. A
        // top-level context guard caps history at 400 tokens and keeps the 2 most recent messages.
        configure(",{\"id\":\"anth\",\"protocol\":\"anthropic\",\"baseUrl\":\"http://127.0.0.1:3426/v1\",\"keys\":[\"sk-a\"],\"models\":[\"echo\",\"reverse\"]}",
            ",\"middleware\":{\"wordGuard\":{\"enabled\":true,\"mode\":\"block\",\"words\":[\"forbidden\"]},\"modelMap\":{\"anth/reverse\":\"anth/echo\"}}"
            + ",\"contextGuard\":{\"maxContextTokens\":400,\"keepRecent\":2}");
        String[] r = call("POST", "/v1/chat/completions", chatBody("demo/echo", "say the forbidden word", false));
        // A prompt containing a listed word is refused with 400 and errorKind local_rejection,
        // while a prompt without it still gets through.
        assertEquals("400", r[0]);
        assertEquals("local_rejection", new JSONObject(r[1]).getJSONObject("error").getString("errorKind"));
        assertEquals("echo: a fine word", answer(call("POST", "/v1/chat/completions", chatBody("demo/echo", "a fine word", false))));
        // The native Anthropic route: the guard reads the system text, the history is fitted, the full id is mapped.
        JSONObject native_ = new JSONObject(chatBody("anth/echo", "hello", false)).put("max_tokens", 100).put("system", "a forbidden rule");
        // On /v1/messages the banned word sits only in the system field, and the refusal comes
        // back in the Anthropic error shape, with a top-level type of error.
        r = call("POST", "/v1/messages", native_.toString());
        assertEquals("400", r[0]);
        assertEquals("error", new JSONObject(r[1]).getString("type"));
        JSONArray history = new JSONArray();
        // Builds 31 alternating turns, each repeating a numbered phrase ten times, which is far
        // beyond 400 tokens, so the context guard must drop older turns; index 30 is even, so the
        // last turn is a user turn.
        for (int i = 0; i < 31; i++)
            history.put(new JSONObject().put("role", i % 2 == 0 ? "user" : "assistant").put("content", (i + " old words to fit ").repeat(10).trim()));
        // Reuses native_ with a harmless system text and model anth/reverse. The model map must
        // send it to anth/echo, so the reply echoes the last user message instead of reversing it.
        JSONObject reply = new JSONObject(call("POST", "/v1/messages", native_.put("system", "be brief").put("messages", history).put("model", "anth/reverse").toString())[1]);
        assertEquals("echo: " + history.getJSONObject(30).getString("content"), reply.getJSONArray("content").getJSONObject(0).getString("text"));
        // Fewer than 31 * 50 = 1550 input tokens shows that a trimmed history, not all 31 turns,
        // reached the upstream.
        assertTrue(reply.toString(), reply.getJSONObject("usage").getInt("input_tokens") < 31 * 50);
        JSONArray rows = UsageLedger.recentRequests(2);
        // Picks whichever of the two newest rows is not the terminal marker, and checks that the
        // attempt logged the mapped model echo.
        assertEquals("echo", rows.getJSONObject(rows.getJSONObject(0).getBoolean("terminal") ? 1 : 0).getString("model"));
    }

    @Test
    public void emailReachesTheUpstreamMaskedAndComesBackRestored() throws Exception {
        // The echo upstream returns the prompt as given, so an unchanged address in the answer
        // shows that the gateway restored what it masked on the way out.
        String prompt = "write to bob@example.com";
        assertEquals("echo: " + prompt, answer(call("POST", "/v1/chat/completions", chatBody("demo/echo", prompt, false))));
        // The reverse upstream scrambles the placeholder, so it can no longer be restored. The
        // reply lacks the reversed address, which shows the upstream never saw it, and holds the
        // reversed mask token instead.
        String reversed = answer(call("POST", "/v1/chat/completions", chatBody("demo/reverse", prompt, false)));
        assertFalse(reversed.contains("moc.elpmaxe@bob"));
        assertTrue(reversed, reversed.contains("_LIAME_KSAM{{"));
    }

    @Test
    public void emptyModelListIsFilledFromTheUpstream() throws Exception {
        // A provider with neither models nor protocol; chat to bare/echo stays 404 until the model
        // list is synced.
        assertEquals("200", manage("PUT", "/api/config", "{\"server\":{},\"providers\":[{\"id\":\"bare\",\"baseUrl\":\"http://127.0.0.1:3426/v1\",\"keys\":[\"sk-b\"]}]}")[0]);
        assertEquals("404", call("POST", "/v1/chat/completions", chatBody("bare/echo", "hi", false))[0]);
        // Sync asks the upstream for its models and stores them, here echo then reverse, after
        // which bare/echo answers.
        JSONObject synced = new JSONObject(manage("POST", "/api/models/sync?provider=bare", null)[1]);
        assertEquals("[\"echo\",\"reverse\"]", synced.getJSONArray("models").toString());
        assertEquals("echo: hi", answer(call("POST", "/v1/chat/completions", chatBody("bare/echo", "hi", false))));
    }

    @Test
    public void modelListHonoursExposed() throws Exception {
        // With exposed enabled, only the listed ids appear in /v1/models, and any other configured
        // model is refused with 404 as if it were unknown.
        configureDemo(",\"exposed\":{\"enabled\":true,\"items\":[\"demo/echo\"]}");
        JSONArray data = new JSONObject(call("GET", "/v1/models", null)[1]).getJSONArray("data");
        assertEquals(1, data.length());
        assertEquals("demo/echo", data.getJSONObject(0).getString("id"));
        assertEquals("404", call("POST", "/v1/chat/completions", chatBody("demo/reverse", "x", false))[0]);
    }
}
