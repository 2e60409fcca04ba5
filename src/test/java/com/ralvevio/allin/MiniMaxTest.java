/*
 * Tests the minimax protocol path: chat and Anthropic-style requests, refresh of an expired or
 * rejected access token, refusal of a refresh token that has already been spent, check-in with
 * allowance, and an output cap learned from a refusal. account() rewrites the whole configuration
 * on each call with one account, m1, under minimax-code, so a later call in the same test replaces
 * the earlier state. stored() reads that account back from /api/config to show what the gateway
 * saved after a refresh.
 */
package com.ralvevio.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiniMaxTest extends GatewayTestSupport {
    /**
     * expires is in epoch milliseconds: 1 makes the token already expired, while now plus
     * 3,600,000 gives it one hour of life. Model fallback is off, so a failed request returns its
     * own status instead of being rerouted to another model.
     */
    private static void account(String access, String refresh, long expires) throws Exception {
        configure(",{\"id\":\"minimax-code\",\"protocol\":\"minimax\",\"models\":[\"echo\"],\"accounts\":[{\"id\":\"m1\",\"access\":\"" + access
                + "\",\"refresh\":\"" + refresh + "\",\"expires\":" + expires + "}]}",
                ",\"network\":{\"mode\":\"http_proxy\",\"host\":\"127.0.0.1\",\"port\":3426},\"failover\":{\"modelFallback\":false}");
    }

    private static JSONObject stored() throws Exception {
        JSONObject config = new JSONObject(manage("GET", "/api/config", null)[1]);
        // Provider index 1 is read, so the minimax-code entry must come second in the returned
        // provider list.
        return config.getJSONArray("providers").getJSONObject(1).getJSONArray("accounts").getJSONObject(0);
    }

    private static String chat(String prompt, int maxTokens) throws Exception {
        JSONObject body = new JSONObject(chatBody("minimax-code/echo", prompt, false));
        // A value of 0 leaves max_tokens out of the body entirely; the cap test relies on this so
        // that the gateway applies the limit it learned.
        if (maxTokens > 0) body.put("max_tokens", maxTokens);
        return answer(call("POST", "/v1/chat/completions", body.toString()));
    }

    @Test
    public void chatAndNativeRequestsAreAnswered() throws Exception {
        account("mm-access-a-0", "mm-refresh-a-0", System.currentTimeMillis() + 3_600_000L);
        assertEquals("echo: hi", chat("hi", 1000));
        JSONObject native_ = new JSONObject(call("POST", "/v1/messages", "{\"model\":\"minimax-code/echo\",\"max_tokens\":100,"
                + "\"messages\":[{\"role\":\"user\",\"content\":\"yo\"}]}")[1]);
        assertEquals("echo: yo", native_.getJSONArray("content").getJSONObject(0).getString("text"));
    }

    @Test
    public void expiredAndRevokedTokensAreRefreshedOnceAndAReusedRefreshTokenIsBlocked() throws Exception {
        // With expires=1 the token is refreshed before use: the stored pair moves from the -0
        // suffix to -1 and receives a future expiry.
        account("mm-access-b-0", "mm-refresh-b-0", 1);
        assertEquals("echo: hi", chat("hi", 1000));
        assertEquals("mm-access-b-1", stored().getString("access"));
        assertEquals("mm-refresh-b-1", stored().getString("refresh"));
        assertTrue(stored().getLong("expires") > System.currentTimeMillis());

        // This time the expiry is fresh but the access token is rejected, so a refresh follows the
        // failed call, spending refresh -1 and storing access -2.
        account("mm-access-revoked", "mm-refresh-b-1", System.currentTimeMillis() + 3_600_000L);
        assertEquals("echo: again", chat("again", 1000));
        assertEquals("mm-access-b-2", stored().getString("access"));

        // The same spent refresh token again: the journal refuses to send it.
        account("mm-access-b-0", "mm-refresh-b-0", 1);
        // Reinstalling refresh -0, which was already spent above, ends in 401 instead of the token
        // being sent again.
        assertEquals("401", call("POST", "/v1/chat/completions", chatBody("minimax-code/echo", "x", false))[0]);
        // A blocked first account hands the request to the second.
        configure(",{\"id\":\"minimax-code\",\"protocol\":\"minimax\",\"models\":[\"echo\"],\"accounts\":[{\"id\":\"m0\",\"access\":\"mm-access-b-0\",\"refresh\":\"mm-refresh-b-0\",\"expires\":1},"
                + "{\"id\":\"m2\",\"access\":\"mm-access-e-0\",\"refresh\":\"mm-refresh-e-0\",\"expires\":" + (System.currentTimeMillis() + 3_600_000L) + "}]}",
                ",\"network\":{\"mode\":\"http_proxy\",\"host\":\"127.0.0.1\",\"port\":3426},\"failover\":{\"modelFallback\":false}");
        // Account m0 carries the same spent refresh -0 and expires=1, while m2 has a valid hour,
        // so the echo here can only come from m2.
        assertEquals("echo: x", chat("x", 1000));
    }

    @Test
    public void checkInAndAllowanceOfAnAccount() throws Exception {
        account("mm-access-c-0", "mm-refresh-c-0", System.currentTimeMillis() + 3_600_000L);
        // The check-in reply lists one outcome per account, and the only account here is m1, the
        // one the allowance query names.
        JSONObject first = new JSONObject(manage("POST", "/api/minimax/checkin", "{}")[1]).getJSONArray("accounts").getJSONObject(0);
        assertEquals("claimed", first.getString("outcome"));
        JSONObject allowance = new JSONObject(manage("GET", "/api/allowance?provider=minimax-code&accountId=m1", null)[1]);
        assertEquals("allowance", allowance.getString("kind"));
        assertTrue(allowance.toString(), allowance.toString().contains("remainingPercent"));
    }

    @Test
    public void outputCapLearnedFromARefusalAppliesToTheNextRequest() throws Exception {
        account("mm-access-d-0", "mm-refresh-d-0", System.currentTimeMillis() + 3_600_000L);
        // A request with the prompt long and no max_tokens is first refused with 400. The refusal
        // records a limit of 8192 for echo, and the same request then succeeds.
        assertEquals("400", call("POST", "/v1/chat/completions", chatBody("minimax-code/echo", "long", false))[0]);
        assertEquals(8192, MiniMaxAuth.verifiedModelOutputLimit("echo"));
        assertEquals("echo: long", chat("long", 0));
    }
}
