package com.ralvevio.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResilienceTest extends GatewayTestSupport {
    /**
     * Builds one provider entry for the local upstream. keys and models are pasted in raw, so
     * callers must pass already-quoted JSON strings.
     */
    private static String provider(String id, String keys, String models) {
        return ",{\"id\":\"" + id + "\",\"baseUrl\":\"http://127.0.0.1:3426/v1\",\"keys\":[" + keys + "],\"models\":[" + models + "]}";
    }

    /**
     * Reads up to 50 rows and walks them backwards, so rows arrive oldest first. Terminal rows,
     * which close a request, are dropped so that only attempt rows remain.
     */
    private static List<JSONObject> attempts() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = UsageLedger.recentRequests(50);
        for (int i = rows.length() - 1; i >= 0; i--)
            if (!rows.getJSONObject(i).getBoolean("terminal")) out.add(rows.getJSONObject(i));
        return out;
    }

    @Test
    public void revokedKeyIsPassedOverForTheNext() throws Exception {
        configure(provider("two", "\"sk-401-revoked\",\"sk-good\"", "\"echo\""), "");
        assertEquals("echo: hi", answer(call("POST", "/v1/chat/completions", chatBody("two/echo", "hi", false))));
        List<JSONObject> rows = attempts();
        // Exactly two attempts are expected: the revoked key's 401, then the good key's 200.
        assertEquals(2, rows.size());
        assertEquals(401, rows.get(0).getInt("statusCode"));
        assertEquals(200, rows.get(1).getInt("statusCode"));
    }

    @Test
    public void rateLimitIsWaitedOutWithPatience() throws Exception {
        configureDemo(",\"resilience\":{\"patienceMillis\":10000}");
        long started = System.currentTimeMillis();
        // The upstream stays busy until one second after the start. With 10,000 ms of patience the
        // gateway waits and retries, so the call takes at least 1000 ms and its first attempt
        // shows 429.
        String prompt = "busy-until:" + (started + 1000);
        assertEquals("echo: " + prompt, answer(call("POST", "/v1/chat/completions", chatBody("demo/echo", prompt, false))));
        assertTrue(System.currentTimeMillis() - started >= 1000);
        assertEquals(429, attempts().get(0).getInt("statusCode"));
        // Without the patience setting and with fallback off, a five-second busy window ends as
        // 429 for the client.
        configureDemo(",\"failover\":{\"modelFallback\":false}");
        assertEquals("429", call("POST", "/v1/chat/completions", chatBody("demo/echo", "busy-until:" + (System.currentTimeMillis() + 5000), false))[0]);
    }

    @Test
    public void fallbackReachesTheConfiguredNextModel() throws Exception {
        // The only key can get nothing but 401, so the answer must come through the fallback to
        // demo/reverse, which returns cba for abc.
        configure(provider("bad", "\"sk-401-only\"", "\"echo\""), ",\"failover\":{\"modelFallbacks\":[{\"from\":\"bad/echo\",\"to\":[\"demo/reverse\"]}]}");
        assertEquals("cba", answer(call("POST", "/v1/chat/completions", chatBody("bad/echo", "abc", false))));
        // The same provider with fallback off passes the 401 through, with a non-empty error
        // message.
        configure(provider("bad", "\"sk-401-only\"", "\"echo\""), ",\"failover\":{\"modelFallback\":false}");
        String[] refused = call("POST", "/v1/chat/completions", chatBody("bad/echo", "abc", false));
        assertEquals("401", refused[0]);
        assertTrue(refused[1], !new JSONObject(refused[1]).getJSONObject("error").getString("message").isEmpty());
    }

    @Test
    public void groupRoutesToItsLiveTarget() throws Exception {
        // Group g lists ghost/echo first, a provider that is not configured; cba shows the request
        // reached demo/reverse, the first live target. Group m is manual and uses demo/echo even
        // though demo/reverse is listed first.
        String groups = ",\"routing\":{\"groupsEnabled\":true},\"groups\":[{\"id\":\"g\",\"targets\":[\"ghost/echo\",\"demo/reverse\",\"demo/echo\"]},"
                + "{\"id\":\"m\",\"strategy\":\"manual\",\"pick\":\"demo/echo\",\"targets\":[\"demo/reverse\",\"demo/echo\"]}]";
        configureDemo(groups);
        assertEquals("cba", answer(call("POST", "/v1/chat/completions", chatBody("group/g", "abc", false))));
        assertEquals("echo: abc", answer(call("POST", "/v1/chat/completions", chatBody("group/m", "abc", false))));
        configureDemo(groups.replace("\"groupsEnabled\":true", "\"groupsEnabled\":false"));
        // With groups disabled, group/g is an unknown model and gets 404.
        assertEquals("404", call("POST", "/v1/chat/completions", chatBody("group/g", "abc", false))[0]);
    }

    @Test
    public void affinityKeepsASessionOnItsFirstTarget() throws Exception {
        String groups = ",\"affinity\":{\"enabled\":true},\"routing\":{\"groupsEnabled\":true},\"groups\":[{\"id\":\"g\",\"targets\":[\"demo/echo\",\"demo/reverse\"]}]";
        configureDemo(groups);
        assertEquals("echo: abc", answer(call("POST", "/v1/chat/completions", chatBody("group/g", "abc", false), "session-id", "s1")));
        // Reversing the targets would send a new session to demo/reverse. s1 still gets echo
        // because affinity kept its first target, while the new session s2 gets cba.
        configureDemo(groups.replace("[\"demo/echo\",\"demo/reverse\"]", "[\"demo/reverse\",\"demo/echo\"]"));
        assertEquals("echo: abc", answer(call("POST", "/v1/chat/completions", chatBody("group/g", "abc", false), "session-id", "s1")));
        assertEquals("cba", answer(call("POST", "/v1/chat/completions", chatBody("group/g", "abc", false), "session-id", "s2")));
    }

    @Test
    public void heartbeatsArriveBeforeASlowAnswer() throws Exception {
        configureDemo(",\"resilience\":{\"heartbeat\":true}");
        String body = chatBody("demo/echo", "wait:3000 slow", true);
        // A raw socket shows the bytes exactly as sent, including comment lines. Connection: close
        // lets readAllBytes end when the gateway closes the stream.
        try (Socket socket = new Socket("127.0.0.1", 3425)) {
            OutputStream out = socket.getOutputStream();
            out.write(("POST /v1/chat/completions HTTP/1.1\r\nHost: 127.0.0.1:3425\r\nContent-Type: application/json\r\nConnection: close\r\nContent-Length: "
                    + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            String all = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The heartbeat comment must appear before the delayed echoed word slow, and the
            // stream must still end with [DONE].
            int heartbeat = all.indexOf(": heartbeat"), answer = all.indexOf("slow");
            assertTrue(all, heartbeat > 0 && answer > heartbeat);
            assertTrue(all.contains("data: [DONE]"));
        }
    }

    @Test
    public void limiterRefusesPastMaxQueue() throws Exception {
        configureDemo(",\"outbound\":{\"127.0.0.1\":{\"shared\":{\"maxInFlight\":1,\"maxQueue\":1}}}");
        ExecutorService pool = Executors.newFixedThreadPool(3);
        List<Future<String>> calls = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            calls.add(pool.submit(() -> call("POST", "/v1/chat/completions", chatBody("demo/echo", "wait:1500 x", false))[0]));
            // The 200 ms gaps fix the arrival order. The third request arrives while the first two
            // are still held by their 1500 ms waits.
            Thread.sleep(200);
        }
        List<String> statuses = new ArrayList<>();
        for (Future<String> f : calls) statuses.add(f.get());
        pool.shutdown();
        // Two requests succeed, one running and one queued, and the one left over is refused with
        // 429.
        assertEquals(2, statuses.stream().filter("200"::equals).count());
        assertTrue(statuses.toString(), statuses.contains("429"));
        // The gateway's own refusal rests no key; a deadline passed in the queue ends as one.
        assertEquals("echo: x", answer(call("POST", "/v1/chat/completions", chatBody("demo/echo", "x", false))));
        // A 60,000 ms minimum gap between requests to the host exceeds the 15-second request
        // timeout, so this request waits past its deadline and returns 504.
        configureDemo(",\"contextGuard\":{\"requestTimeoutSeconds\":15},\"outbound\":{\"127.0.0.1\":{\"shared\":{\"minIntervalMillis\":60000}}}");
        assertEquals("504", call("POST", "/v1/chat/completions", chatBody("demo/echo", "late", false))[0]);
    }
}
