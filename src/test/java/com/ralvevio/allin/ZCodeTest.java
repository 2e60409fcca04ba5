package com.ralvevio.allin;

import static org.junit.Assert.assertEquals;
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
public class ZCodeTest extends GatewayTestSupport {
    private JSONObject account;

    /** Signs in as a person would: the authorize page opened in a browser while the gateway polls. */
    @Before
    public void signIn() throws Exception {
        configure("", ",\"network\":{\"mode\":\"http_proxy\",\"host\":\"127.0.0.1\",\"port\":3426}");
        // The site query parameter picks the zai variant of the sign-in.
        JSONObject flow = new JSONObject(manage("POST", "/api/auth/zcode/init?site=zai", null)[1]);
        HttpURLConnection page = (HttpURLConnection) new URL(flow.getString("url")).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3426)));
        assertEquals(200, page.getResponseCode());
        JSONObject[] poll = new JSONObject[1];
        waitFor(() -> {
            try {
                // A finished flow is gone: it is polled until it answers something other than pending.
                if (poll[0] == null || "pending".equals(poll[0].optString("status")))
                    poll[0] = new JSONObject(manage("GET", "/api/auth/zcode/poll?flowId=" + flow.getString("flowId"), null)[1]);
                // optString gives "" when status is missing, so such a reply also ends the wait
                // and is then reported by the assertion below.
                return !"pending".equals(poll[0].optString("status"));
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(poll[0].toString(), "ready", poll[0].getString("status"));
        JSONObject config = new JSONObject(manage("GET", "/api/config", null)[1]);
        // Unlike TraeTest, the account is read once here and is never written back.
        account = config.getJSONArray("providers").getJSONObject(1).getJSONArray("accounts").getJSONObject(0);
    }

    /**
     * Only the body is parsed; the HTTP status of these gift calls is not checked.
     */
    private JSONObject gift(String method, String path, String body) throws Exception {
        return new JSONObject(manage(method, path, body)[1]);
    }

    @Test
    public void signInStoresTheAccountWithKeySessionAndPlan() throws Exception {
        // The token must look like "key-" then some text, a literal dot, "secret-" and more text.
        assertTrue(account.getString("token").matches("key-.+\\.secret-.+"));
        assertTrue(account.getString("jwt").startsWith("zjwt-"));
        assertEquals("GLM Coding Lite", account.getString("plan"));
        assertEquals("echo", account.getJSONArray("models").getString(0));
        assertTrue(manage("GET", "/api/models", null)[1].contains("zcode\\/echo"));
        // Feeding the GET config straight back to PUT must be accepted, so the stored account
        // round-trips through validation.
        assertEquals("200", manage("PUT", "/api/config", manage("GET", "/api/config", null)[1])[0]);
    }

    @Test
    public void claimMovesThePlanIntoTheLiveBucketsAndItsModelIsServed() throws Exception {
        String id = account.getString("id");
        JSONObject before = gift("GET", "/api/zcode/gift?accountId=" + id, null);
        // Before the claim there are no live buckets; the plan to claim is the first one listed as
        // claimable.
        assertEquals(0, before.getJSONArray("buckets").length());
        String plan = before.getJSONArray("claimable").getJSONObject(0).getString("planId");
        assertEquals("claimed", gift("POST", "/api/zcode/gift/claim", new JSONObject().put("accountId", id).put("planId", plan).toString()).getString("outcome"));
        // refresh=true asks for fresh gift data after the claim.
        JSONObject after = gift("GET", "/api/zcode/gift?accountId=" + id + "&refresh=true", null);
        assertEquals(plan, after.getJSONArray("buckets").getJSONObject(0).getString("planId"));
        assertEquals("reverse", after.getJSONArray("models").getString(0));
        // The reverse model reverses the prompt: "hi gift" becomes "tfig ih".
        assertEquals("tfig ih", answer(call("POST", "/v1/chat/completions", chatBody("zcode/reverse", "hi gift", false))));
    }

    @Test
    public void nativeMessagesAreAnsweredWithToolSearchRestored() throws Exception {
        String body = "{\"model\":\"zcode/echo\",\"max_tokens\":64,\"tools\":[{\"name\":\"ToolSearch\",\"input_schema\":{\"type\":\"object\"}}],"
            + "\"messages\":[{\"role\":\"user\",\"content\":\"native\"}]}";
        String[] reply = call("POST", "/v1/messages", body);
        // The reply body is the failure message, so a non-200 shows what the gateway returned.
        assertEquals(reply[1], "200", reply[0]);
        assertEquals("echo: native", new JSONObject(reply[1]).getJSONArray("content").getJSONObject(0).getString("text"));
    }

    @Test
    public void refusal3012HoldsTheAccountLocally() throws Exception {
        // The prompt "code:3012" must give 405 to the client.
        String[] refused = call("POST", "/v1/chat/completions", chatBody("zcode/echo", "code:3012", false));
        assertEquals(refused[1], "405", refused[0]);
        // A following ordinary prompt must be answered 429 with 3012 in the body, which shows that
        // the account stays held after the refusal.
        String[] held = call("POST", "/v1/chat/completions", chatBody("zcode/echo", "hello", false));
        assertEquals("429", held[0]);
        assertTrue(held[1], held[1].contains("3012"));
    }
}
