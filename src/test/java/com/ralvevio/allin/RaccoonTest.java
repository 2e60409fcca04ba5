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
public class RaccoonTest extends GatewayTestSupport {
    private JSONObject account;

    /** Signs in as a person would: the authorize page in a browser, which lands on the flow's callback. */
    @Before
    public void signIn() throws Exception {
        configure("", ",\"network\":{\"mode\":\"http_proxy\",\"host\":\"127.0.0.1\",\"port\":3426},\"failover\":{\"modelFallback\":false}");
        JSONObject flow = new JSONObject(manage("POST", "/api/auth/raccoon/init", null)[1]);
        HttpURLConnection page = (HttpURLConnection) new URL(flow.getString("url")).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3426)));
        // With redirects turned off, the test can open the Location itself and choose NO_PROXY for
        // the callback.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        HttpURLConnection callback = (HttpURLConnection) new URL(page.getHeaderField("Location")).openConnection(Proxy.NO_PROXY);
        assertEquals(200, callback.getResponseCode());
        // A one-element array lets the lambda pass out the last poll result, because locals
        // captured by a lambda must be effectively final.
        JSONObject[] poll = new JSONObject[1];
        waitFor(() -> {
            try {
                poll[0] = new JSONObject(manage("GET", "/api/auth/raccoon/poll?flowId=" + flow.getString("flowId"), null)[1]);
                // Any status other than pending ends the wait. The next line then requires ready,
                // so an error status fails with the poll body as its message.
                return !"pending".equals(poll[0].getString("status"));
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(poll[0].toString(), "ready", poll[0].getString("status"));
        account = stored();
        JSONObject config = new JSONObject(manage("GET", "/api/config", null)[1]);
        // The provider's model list becomes just echo, which is the model raccoon/echo in chat()
        // names.
        config.getJSONArray("providers").getJSONObject(1).put("models", new org.json.JSONArray().put("echo"));
        assertEquals("200", manage("PUT", "/api/config", config.toString())[0]);
    }

    private static JSONObject stored() throws Exception {
        JSONObject config = new JSONObject(manage("GET", "/api/config", null)[1]);
        return config.getJSONArray("providers").getJSONObject(1).getJSONArray("accounts").getJSONObject(0);
    }

    private static void replaceAccount(JSONObject changed) throws Exception {
        JSONObject config = new JSONObject(manage("GET", "/api/config", null)[1]);
        config.getJSONArray("providers").getJSONObject(1).getJSONArray("accounts").put(0, changed);
        assertEquals("200", manage("PUT", "/api/config", config.toString())[0]);
    }

    private static HttpURLConnection chat(String prompt) throws Exception {
        // Connects straight to port 3425 with NO_PROXY. The body is written here, and the response
        // is read when the caller first asks for the response code or the input stream.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:3425/v1/chat/completions").openConnection(Proxy.NO_PROXY);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(chatBody("raccoon/echo", prompt, false).getBytes("UTF-8"));
        return c;
    }

    @Test
    public void signInStoresTheAccountWithItsExpiry() throws Exception {
        // The access token must consist of three dot-separated parts, the layout of a JWT.
        assertTrue(account.getString("access").split("\\.").length == 3);
        assertTrue(account.getLong("expires") > System.currentTimeMillis());
        assertEquals("browser", account.getString("source"));
        assertTrue(account.getString("id").startsWith("Raccoon-"));
    }

    @Test
    public void chatIsAnsweredWithTheModelRewritten() throws Exception {
        HttpURLConnection c = chat("hi");
        assertEquals(200, c.getResponseCode());
        JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
        // The reply must name the model as raccoon/echo, the name the client used.
        assertEquals("raccoon/echo", reply.getString("model"));
        assertEquals("echo: hi", reply.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content"));
        assertEquals("kept", c.getHeaderField("X-Magpie-Sign-In"));
    }

    @Test
    public void expiredTokenIsRefreshedBeforeSendingAndA401IsRefreshedOnce() throws Exception {
        // expires=1 puts the expiry in the past, so the token is refreshed before the request is
        // sent.
        replaceAccount(new JSONObject(account.toString()).put("expires", 1));
        HttpURLConnection c = chat("soon");
        assertEquals(200, c.getResponseCode());
        assertEquals("renewed", c.getHeaderField("X-Magpie-Sign-In"));
        JSONObject refreshed = stored();
        assertTrue(!refreshed.getString("access").equals(account.getString("access")));

        // With a future expiry but the access token set to revoked, the first send fails and is
        // followed by a single refresh. The header still reports renewed, and the stored token
        // changes.
        replaceAccount(new JSONObject(refreshed.toString()).put("access", "revoked"));
        c = chat("again");
        assertEquals(200, c.getResponseCode());
        assertEquals("renewed", c.getHeaderField("X-Magpie-Sign-In"));
        assertTrue(!"revoked".equals(stored().getString("access")));
    }

    @Test
    public void checkInReportsTheClaimedCreditAndTheBalanceShowsIt() throws Exception {
        String id = account.getString("id");
        // The balance is read before and after the check-in, so the 50 credits it reports must
        // appear in remaining exactly once.
        long before = new JSONObject(manage("GET", "/api/allowance?provider=raccoon&accountId=" + id, null)[1]).getLong("remaining");
        JSONObject checkin = new JSONObject(manage("POST", "/api/account-ops/raccoon/checkin", new JSONObject().put("accountId", id).toString())[1]);
        assertEquals(checkin.toString(), "claimed", checkin.getString("outcome"));
        assertEquals(50, checkin.getInt("credit"));
        assertEquals(before + 50, new JSONObject(manage("GET", "/api/allowance?provider=raccoon&accountId=" + id, null)[1]).getLong("remaining"));
    }
}
