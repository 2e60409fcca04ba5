package com.ralvevio.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
public class TraeTest extends GatewayTestSupport {
    private JSONObject account;

    /** Signs in as a person would: the sign-in page opened in a browser while the gateway polls. */
    @Before
    public void signIn() throws Exception {
        // The network block sends the gateway through the same proxy address that the sign-in page
        // is opened through below.
        configure("", ",\"network\":{\"mode\":\"http_proxy\",\"host\":\"127.0.0.1\",\"port\":3426}");
        JSONObject flow = new JSONObject(manage("POST", "/api/auth/trae-cn/init", null)[1]);
        // Only the response code of the page is read; whether sign-in succeeded is learned from
        // the polling that follows.
        HttpURLConnection page = (HttpURLConnection) new URL(flow.getString("url")).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3426)));
        assertEquals(200, page.getResponseCode());
        // A one-element array lets the lambda store the last poll reply, which the assertion below
        // uses as its failure message.
        JSONObject[] poll = new JSONObject[1];
        waitFor(() -> {
            try {
                poll[0] = new JSONObject(manage("GET", "/api/auth/trae-cn/poll?flowId=" + flow.getString("flowId"), null)[1]);
                // Any status other than pending ends the wait, failures included, so the assertion
                // below can report the whole reply.
                return !"pending".equals(poll[0].getString("status"));
            } catch (Exception e) {
                // A failed request or an unparsable reply counts as not finished, and polling goes
                // on.
                return false;
            }
        });
        assertEquals(poll[0].toString(), "ready", poll[0].getString("status"));
        // The snapshot is taken right after sign-in, so tests that change fields start from what
        // sign-in stored.
        account = stored();
    }

    private static JSONObject config() throws Exception {
        return new JSONObject(manage("GET", "/api/config", null)[1]);
    }

    private static JSONObject stored() throws Exception {
        // Reads the first account of the second provider, which is the position where these tests
        // expect the signed-in account.
        return config().getJSONArray("providers").getJSONObject(1).getJSONArray("accounts").getJSONObject(0);
    }

    private static void replaceAccount(JSONObject changed) throws Exception {
        JSONObject config = config();
        // JSONArray.put with an index replaces the element at position 0 instead of appending.
        config.getJSONArray("providers").getJSONObject(1).getJSONArray("accounts").put(0, changed);
        // Asserting 200 makes a rejected config fail here rather than in a later, less clear
        // check.
        assertEquals("200", manage("PUT", "/api/config", config.toString())[0]);
    }

    @Test
    public void signInStoresTheAccountWithItsDeviceBlock() throws Exception {
        assertTrue(account.getBoolean("bound"));
        assertFalse(account.getString("deviceId").isEmpty());
        assertFalse(account.getString("devicePrivateKey").isEmpty());
        assertTrue(account.getLong("expires") > System.currentTimeMillis());
    }

    @Test
    public void syncFillsModelsAndMetadata() throws Exception {
        // Models and metadata are removed first, so the count and metadata checked below can only
        // have come from the sync.
        account.remove("models");
        account.remove("modelMeta");
        replaceAccount(account);
        JSONObject synced = new JSONObject(manage("POST", "/api/auth/trae-cn/sync-models", new JSONObject().put("accountId", account.getString("id")).toString())[1]);
        assertEquals(2, synced.getInt("count"));
        JSONObject meta = stored().getJSONObject("modelMeta").getJSONObject("echo");
        assertEquals("echo__dev", meta.getString("modelName"));
        assertEquals(4096, meta.getInt("maxOutput"));
        // The model list is matched in its raw JSON text, where the slash appears escaped as \/.
        assertTrue(manage("GET", "/api/models", null)[1].contains("trae-cn\\/reverse"));
    }

    @Test
    public void checkinStatusThenClaim() throws Exception {
        String id = account.getString("id");
        JSONObject status = new JSONObject(manage("GET", "/api/trae/checkin-status?accountId=" + id, null)[1]);
        assertFalse(status.getJSONObject("status").getBoolean("checked_in"));
        JSONObject claimed = new JSONObject(manage("POST", "/api/trae/checkin", new JSONObject().put("accountId", id).toString())[1]);
        assertEquals("done", claimed.getString("outcome"));
        assertTrue(claimed.getJSONObject("status").getBoolean("checked_in"));
    }

    @Test
    public void removalDropsTheAccountAndItsModels() throws Exception {
        assertEquals("200", manage("DELETE", "/api/trae-cn/account?id=" + account.getString("id"), null)[0]);
        // Removal must leave the provider with no accounts at all, not just a changed account.
        assertEquals(0, config().getJSONArray("providers").getJSONObject(1).getJSONArray("accounts").length());
        assertFalse(manage("GET", "/api/models", null)[1].contains("trae-cn"));
    }

    @Test
    public void chatIsAnsweredWithTheTokenRefreshedOnLease() throws Exception {
        // An expiry one minute ahead makes the token near-expiring; the checks after the chat
        // expect a new token and an expiry more than ten minutes out.
        account.put("expires", System.currentTimeMillis() + 60_000L);
        replaceAccount(account);
        assertEquals("echo: hi trae", answer(call("POST", "/v1/chat/completions", chatBody("trae-cn/echo", "hi trae", false))));
        JSONObject refreshed = stored();
        assertNotEquals(account.getString("token"), refreshed.getString("token"));
        assertTrue(refreshed.getLong("expires") > System.currentTimeMillis() + 600_000L);
        // A streamed request to the reverse model with "abc" must carry "cba" and end with the SSE
        // terminator "data: [DONE]" followed by a blank line.
        String streamed = call("POST", "/v1/chat/completions", chatBody("trae-cn/reverse", "abc", true))[1];
        assertTrue(streamed, streamed.contains("\"cba\"") && streamed.endsWith("data: [DONE]\n\n"));
    }
}
