package com.ralvevio.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QoderTest extends GatewayTestSupport {
    /**
     * A snapshot taken right after sign-in; later changes the gateway makes are seen only through
     * stored().
     */
    private JSONObject account;

    /** Signs in as a person would: the device page approved in a browser while the gateway polls. */
    @Before
    public void signIn() throws Exception {
        configure("", ",\"network\":{\"mode\":\"http_proxy\",\"host\":\"127.0.0.1\",\"port\":3426}");
        JSONObject flow = new JSONObject(manage("POST", "/api/auth/qoder_cn/init", null)[1]);
        // Fetching the page through the proxy stands in for the user's approval. The poll that
        // follows is made only once, so it must already answer ready on that first call.
        HttpURLConnection page = (HttpURLConnection) new URL(flow.getString("url")).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3426)));
        assertEquals(200, page.getResponseCode());
        JSONObject poll = new JSONObject(manage("GET", "/api/auth/qoder_cn/poll?flowId=" + flow.getString("flowId"), null)[1]);
        assertEquals(poll.toString(), "ready", poll.getString("status"));
        account = stored();
    }

    private static JSONObject stored() throws Exception {
        JSONObject config = new JSONObject(manage("GET", "/api/config", null)[1]);
        return config.getJSONArray("providers").getJSONObject(1).getJSONArray("accounts").getJSONObject(0);
    }

    private static void replaceAccount(JSONObject changed) throws Exception {
        JSONObject config = new JSONObject(manage("GET", "/api/config", null)[1]);
        // Replaces account 0 in place and writes the whole configuration back, which must be
        // accepted with 200.
        config.getJSONArray("providers").getJSONObject(1).getJSONArray("accounts").put(0, changed);
        assertEquals("200", manage("PUT", "/api/config", config.toString())[0]);
    }

    @Test
    public void signInStoresTheAccount() throws Exception {
        // The token must begin with qt~ followed immediately by the account's machineId.
        assertTrue(account.getString("token").startsWith("qt~" + account.getString("machineId")));
        assertTrue(account.getLong("expiresAt") > System.currentTimeMillis());
    }

    @Test
    public void syncFillsModelsAndRemembersTheSwitchedOff() throws Exception {
        // All three fields are cleared first, so anything present afterwards came from the sync.
        account.remove("models");
        account.remove("modelMeta");
        account.remove("disabledModels");
        replaceAccount(account);
        assertEquals("200", manage("POST", "/api/qoder_cn/sync-models", new JSONObject().put("accountId", account.getString("id")).toString())[0]);
        JSONObject synced = stored();
        assertTrue(synced.getJSONArray("models").toString().contains("\"reverse\""));
        assertEquals("echo", synced.getJSONObject("modelMeta").getJSONObject("echo").getString("key"));
        // A model named retired has to be kept in disabledModels, while models gains reverse and
        // modelMeta gains an entry for echo.
        assertEquals("retired", synced.getJSONArray("disabledModels").getJSONObject(0).getString("key"));
    }

    @Test
    public void chatAndAnthropicRequestsAreAnsweredWithToolCallsParsedFromText() throws Exception {
        assertEquals("echo: hi qoder", answer(call("POST", "/v1/chat/completions", chatBody("qoder_cn/echo", "hi qoder", false))));
        // The prompt call:rain is expected to produce a tool call in the reply text. The gateway
        // must turn it into a tool_use block, found as the second content item, with the argument
        // rain under input.
        String body = "{\"model\":\"qoder_cn/echo\",\"max_tokens\":64,\"tools\":[{\"name\":\"lookup\",\"input_schema\":{\"type\":\"object\"}}],"
            + "\"messages\":[{\"role\":\"user\",\"content\":\"call:rain\"}]}";
        JSONObject reply = new JSONObject(call("POST", "/v1/messages", body)[1]);
        assertEquals(reply.toString(), "tool_use", reply.getString("stop_reason"));
        JSONObject use = reply.getJSONArray("content").getJSONObject(1);
        assertEquals("lookup", use.getString("name"));
        assertEquals("rain", use.getJSONObject("input").getString("input"));
    }

    @Test
    public void maxTokensRefusalIsReclampedAndRetried() throws Exception {
        // Clears caps learned by earlier tests, so the request for 8000 tokens meets the refusal
        // instead of an already-lowered cap.
        QoderFailurePolicy.clearLearnedCaps();
        JSONObject request = new JSONObject(chatBody("qoder_cn/reverse", "abc", false)).put("max_tokens", 8000);
        assertEquals("cba", answer(call("POST", "/v1/chat/completions", request.toString())));
        // After the refusal the learned cap for reverse is 4096, and the retried request still
        // returned cba for abc.
        assertEquals(4096, QoderFailurePolicy.outputCap("reverse", null));
    }

    @Test
    public void lapsedSignInIsRenewed() throws Exception {
        String token = account.getString("token");
        // Appending 0 spoils the token but keeps its expiry, so renewal can only follow a rejected
        // call.
        replaceAccount(new JSONObject(account.toString()).put("token", token + "0"));
        assertEquals("echo: again", answer(call("POST", "/v1/chat/completions", chatBody("qoder_cn/echo", "again", false))));
        assertNotEquals(token, stored().getString("token"));
        // A sign-in whose time ran out is renewed before the chat chooses it.
        replaceAccount(new JSONObject(stored().toString()).put("expiresAt", 1).put("reloginAt", 0));
        assertEquals("echo: late", answer(call("POST", "/v1/chat/completions", chatBody("qoder_cn/echo", "late", false))));
        // The renewed sign-in must carry an expiry in the future.
        assertTrue(stored().getLong("expiresAt") > System.currentTimeMillis());
    }
}
