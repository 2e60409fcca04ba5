package com.ralvevio.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManagementJobsTest extends GatewayTestSupport {
    @Before
    public void throughTheStandInProxy() throws Exception {
        // The account id a1 is the one the allowance test queries by name; any other id under
        // codex is expected to answer 404.
        configure(",{\"id\":\"codex\",\"protocol\":\"codex\",\"accounts\":[{\"id\":\"a1\",\"access\":\"tok-a1\",\"accountId\":\"acc-1\"}]}",
                ",\"network\":{\"mode\":\"http_proxy\",\"host\":\"127.0.0.1\",\"port\":3426}");
    }

    @Test
    public void checkInstallsNewerRulesThatTheNextRequestCarries() throws Exception {
        // Rules start at 1.0.0. The check must report updated with 1.1.0, and the ledger row of
        // the very next chat must record 1.1.0 in diagnostics.rulesVersion, so newly installed
        // rules take effect on the following request.
        assertEquals("1.0.0", new JSONObject(manage("GET", "/api/quirks", null)[1]).getString("ruleVersion"));
        JSONObject check = new JSONObject(manage("POST", "/api/quirks/check", null)[1]);
        assertTrue(check.toString(), check.getBoolean("updated"));
        assertEquals("1.1.0", check.getString("ruleVersion"));
        answer(call("POST", "/v1/chat/completions", chatBody("demo/echo", "hi", false)));
        JSONObject row = UsageLedger.recentRequests(1).getJSONObject(0);
        assertEquals("1.1.0", row.getJSONObject("diagnostics").getString("rulesVersion"));

        // The same update, checked by an app that trusts another key, is refused.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA key pair unrelated to the update's signer; only its encoded public key,
        // in Base64, goes into the descriptor.
        generator.initialize(2048);
        String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        byte[] descriptor = ("{\"updateUrl\":\"https://quirks.ralvevio.com/allin/rules\",\"publicKey\":\"" + otherKey + "\"}").getBytes(StandardCharsets.UTF_8);
        // The second controller keeps its state in its own file, other-lkg.bin, so it cannot
        // inherit the 1.1.0 rules the gateway already installed, and it starts from
        // ProviderQuirks.BUILTIN.
        QuirksUpdateController other = new QuirksUpdateController(QuirksUpdateController.TrustConfig.fromApkAsset(descriptor),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "other-lkg.bin"), ProviderQuirks.BUILTIN, 35);
        JSONObject refused = other.check().toJson();
        assertFalse(refused.getBoolean("ok"));
        assertTrue(refused.getString("error"), refused.getString("error").contains("invalid signature"));
        // A refused check leaves this controller's snapshot at the built-in 1.0.0.
        assertEquals("1.0.0", other.snapshot().ruleVersion);
    }

    @Test
    public void probeReportsAProvidersEndpointsReachableThroughTheStandIn() throws Exception {
        JSONObject probe = new JSONObject(manage("GET", "/api/probe?provider=openai", null)[1]);
        assertEquals("http_proxy", probe.getString("networkMode"));
        assertEquals("reachable", probe.getString("verdict"));
        JSONArray results = probe.getJSONArray("results");
        // Each probed endpoint must have returned a real HTTP status of at least 100, meaning a
        // response actually came back through the proxy.
        for (int i = 0; i < results.length(); i++) assertTrue(results.getJSONObject(i).getInt("httpStatus") >= 100);
        // An unknown provider name is a bad request rather than an empty result.
        assertEquals("400", manage("GET", "/api/probe?provider=nobody", null)[0]);
    }

    @Test
    public void allowanceComesBackForACodexAccount() throws Exception {
        JSONObject allowance = new JSONObject(manage("GET", "/api/allowance?provider=codex&accountId=a1", null)[1]);
        assertEquals("allowance", allowance.getString("kind"));
        JSONArray windows = allowance.getJSONArray("windows");
        assertEquals("primary_window", windows.getJSONObject(0).getString("name"));
        double remaining = windows.getJSONObject(0).getDouble("remainingPercent");
        // remainingPercent must fall in the range (0, 100]; a fully used window reporting 0 would
        // fail this check.
        assertTrue(remaining > 0 && remaining <= 100);
        assertEquals("404", manage("GET", "/api/allowance?provider=codex&accountId=nobody", null)[0]);
        // The demo provider is refused with 400 even for an id that exists under codex, while an
        // unknown id under codex gives 404.
        assertEquals("400", manage("GET", "/api/allowance?provider=demo&accountId=a1", null)[0]);
    }
}
