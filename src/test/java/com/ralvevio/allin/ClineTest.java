package com.ralvevio.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClineTest extends GatewayTestSupport {
    @Before
    public void clineAccount() throws Exception {
        configure(",{\"id\":\"cline\",\"protocol\":\"cline\",\"models\":[\"echo\"],\"accounts\":[{\"id\":\"u1\",\"token\":\"tok-u1\"}]}",
                ",\"network\":{\"mode\":\"http_proxy\",\"host\":\"127.0.0.1\",\"port\":3426},\"failover\":{\"modelFallback\":false}");
    }

    @Test
    public void chatIsAnsweredByCline() throws Exception {
        assertEquals("echo: hi", answer(call("POST", "/v1/chat/completions", chatBody("cline/echo", "hi", false))));
    }

    @Test
    public void outOfCreditReachesTheClientWithClinesStatusAndMessage() throws Exception {
        // A prompt beginning with cline: makes the upstream fail in the named way; signed-out
        // reaches the client as 401.
        assertEquals("401", call("POST", "/v1/chat/completions", chatBody("cline/echo", "cline:signed-out", false))[0]);
        String[] r = call("POST", "/v1/chat/completions", chatBody("cline/echo", "cline:no-credits", false));
        // The expected reply is derived by classifying the 402 insufficient_credits body; the next
        // assertion pins that result to 429, and the message must match too.
        JSONObject expected = ClineFailurePolicy.classify(402, "{\"error\":{\"code\":\"insufficient_credits\"}}");
        assertEquals(String.valueOf(expected.getInt("status")), r[0]);
        assertEquals("429", r[0]);
        JSONObject error = new JSONObject(r[1]).getJSONObject("error");
        assertEquals("cline_error", error.getString("type"));
        assertEquals(expected.getJSONObject("error").getString("message"), error.getString("message"));
    }

    @Test
    public void allowanceOfAClineAccount() throws Exception {
        // Allowance is read per provider and account id; this one is counted in USD, has credit
        // left, and lists a daily window first.
        JSONObject allowance = new JSONObject(manage("GET", "/api/allowance?provider=cline&accountId=u1", null)[1]);
        assertEquals("USD", allowance.getString("unit"));
        assertTrue(allowance.getDouble("remaining") > 0);
        assertEquals("daily", allowance.getJSONArray("windows").getJSONObject(0).getString("name"));
    }
}
