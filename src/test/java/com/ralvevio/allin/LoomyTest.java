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
public class LoomyTest extends GatewayTestSupport {
    private static final String PHONE = "13800001234";
    /**
     * Id of the account that signIn returns before each test.
     */
    private String accountId;

    @Before
    public void signIn() throws Exception {
        configure("", ",\"network\":{\"mode\":\"http_proxy\",\"host\":\"127.0.0.1\",\"port\":3426}");
        accountId = signIn(PHONE);
    }

    private static String signIn(String phone) throws Exception {
        // send-code returns a msgid whose second dash-separated part is the code that check-code
        // accepts.
        String msgid = new JSONObject(manage("POST", "/api/auth/loomy/send-code", "{\"phone\":\"" + phone + "\"}")[1]).getString("msgid");
        String code = msgid.split("-")[1];
        String[] r = manage("POST", "/api/auth/loomy/check-code", new JSONObject().put("phone", phone).put("code", code).put("msgid", msgid).toString());
        assertEquals(r[1], "200", r[0]);
        // A successful check stores or updates the account and returns it, and its id is used for
        // later calls.
        return new JSONObject(r[1]).getJSONObject("account").getString("id");
    }

    @Test
    public void signInStoresTheAccountWithItsModels() throws Exception {
        JSONObject config = new JSONObject(manage("GET", "/api/config", null)[1]);
        // configure writes only the demo provider, so the loomy provider added by sign-in is
        // second.
        JSONObject loomy = config.getJSONArray("providers").getJSONObject(1);
        assertEquals("loomy", loomy.getString("id"));
        JSONObject account = loomy.getJSONArray("accounts").getJSONObject(0);
        assertEquals(accountId, account.getString("id"));
        // Sign-in stores the account's model list with per-model metadata and an expiry in the
        // future.
        assertEquals("[\"deepseek-v3\",\"qwen-plus\"]", account.getJSONArray("models").toString());
        assertEquals("DeepSeek(V3)", account.getJSONObject("modelMeta").getJSONObject("deepseek-v3").getString("name"));
        assertTrue(account.getLong("expiresAt") > System.currentTimeMillis());
        // A wrong code with an unknown msgid is refused with 400.
        assertEquals("400", manage("POST", "/api/auth/loomy/check-code", new JSONObject().put("phone", PHONE).put("code", "000000").put("msgid", "code-x").toString())[0]);
        // Another phone with the same masked name and last four digits is an account of its own.
        assertTrue(!accountId.equals(signIn("13811111234")));
        // Signing in again with the first phone reuses its account, so exactly two accounts
        // remain.
        assertEquals(accountId, signIn(PHONE));
        assertEquals(2, new JSONObject(manage("GET", "/api/config", null)[1]).getJSONArray("providers").getJSONObject(1).getJSONArray("accounts").length());
    }

    @Test
    public void chatWithAnImageIsAnswered() throws Exception {
        // An OpenAI content array with a text part and a data-URL image part. The echo shows that
        // the text passed through and that one image was passed on tagged.
        JSONArray parts = new JSONArray().put(new JSONObject().put("type", "text").put("text", "what is this"))
                .put(new JSONObject().put("type", "image_url").put("image_url", new JSONObject().put("url", "data:image/png;base64,iVBORw0KGgo=")));
        JSONObject body = new JSONObject().put("model", "loomy/deepseek-v3")
                .put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", parts)));
        assertEquals("echo: what is this [1 tagged images]", answer(call("POST", "/v1/chat/completions", body.toString())));
    }

    @Test
    public void checkInClaimsTheDailyPointsThatTheWalletShows() throws Exception {
        // The daily balance is 0 before check-in. Claiming gives 100 daily points next to 500
        // permanent ones, and a second check-in reports done instead of claiming again.
        assertEquals(0, new JSONObject(manage("GET", "/api/allowance?provider=loomy&accountId=" + accountId, null)[1]).getInt("daily"));
        JSONObject checkin = new JSONObject(manage("POST", "/api/account-ops/loomy/checkin", "{\"accountId\":\"" + accountId + "\"}")[1]);
        assertEquals("claimed", checkin.getString("outcome"));
        JSONObject wallet = new JSONObject(manage("GET", "/api/allowance?provider=loomy&accountId=" + accountId, null)[1]);
        assertEquals(100, wallet.getInt("daily"));
        assertEquals(500, wallet.getInt("permanent"));
        assertEquals("done", new JSONObject(manage("POST", "/api/account-ops/loomy/checkin", "{\"accountId\":\"" + accountId + "\"}")[1]).getString("outcome"));
    }
}
