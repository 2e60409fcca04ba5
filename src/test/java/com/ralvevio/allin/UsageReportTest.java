/*
 * Checks usage accounting after two chats to demo/echo, one answered 200 and one answered 429
 * through the "status:429" prompt, with modelFallback switched off in the failover block. The
 * stats, recent and CSV endpoints must count both chats and reject bad query parameters. The same
 * CSV must also come out of the dashboard's native bridge, written to a file whose contents match
 * the endpoint.
 */
package com.ralvevio.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsageReportTest extends GatewayTestSupport {
    @Before
    public void twoChats() throws Exception {
        configureDemo(",\"failover\":{\"modelFallback\":false}");
        assertEquals("200", call("POST", "/v1/chat/completions", chatBody("demo/echo", "one two three", false))[0]);
        assertEquals("429", call("POST", "/v1/chat/completions", chatBody("demo/echo", "status:429", false))[0]);
    }

    @Test
    public void statsRecentAndCsvHoldBothChats() throws Exception {
        JSONObject stats = new JSONObject(manage("GET", "/api/stats?days=1", null)[1]);
        // Totals and the one-day window each count both chats, and exactly one of them as failed.
        assertEquals(2, stats.getJSONObject("totals").getInt("requests"));
        assertEquals(1, stats.getJSONObject("totals").getInt("failed"));
        assertEquals(2, stats.getJSONObject("window").getInt("requests"));
        JSONArray recent = new JSONArray(manage("GET", "/api/usage/recent?limit=10", null)[1]);
        String failureKind = null;
        int attempts = 0;
        for (int i = 0; i < recent.length(); i++) {
            JSONObject row = recent.getJSONObject(i);
            // Rows marked terminal are request markers; only attempt rows are counted, so two
            // attempts means one attempt per chat.
            if (row.getBoolean("terminal")) continue;
            attempts++;
            if (row.getInt("statusCode") == 429) failureKind = row.getJSONObject("diagnostics").getString("failureKind");
        }
        assertEquals(2, attempts);
        // The 429 attempt's diagnostics must classify the failure as "rate".
        assertEquals("rate", failureKind);
        String[] csv = manage("GET", "/api/usage/csv?days=1", null);
        assertEquals("200", csv[0]);
        // The expected line count for the two chats, counted after trim removes the final line
        // break.
        assertEquals(5, csv[1].trim().split("\n").length);
        assertTrue(csv[1].contains(",429,"));
        // A non-numeric day count, a zero day count and a missing limit must each be refused with
        // 400.
        assertEquals("400", manage("GET", "/api/usage/csv?days=x", null)[0]);
        assertEquals("400", manage("GET", "/api/stats?days=0", null)[0]);
        assertEquals("400", manage("GET", "/api/usage/recent", null)[0]);
    }

    @Test
    public void exportUsageCsvThroughTheBridgeWritesTheRows() throws Exception {
        // setup() drives the activity through its full start, so its WebView exists and is the
        // first child of the content view.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric's WebView loads no page, so the page-finished callback is called by hand
        // before the bridge is used.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/dashboard.html");
        Object bridge = shadowOf(webView).getJavascriptInterface("AllInNative");
        // getDeclaredMethod together with setAccessible lets the test call the method whatever its
        // access modifier is.
        Method export = bridge.getClass().getDeclaredMethod("exportUsageCsv", String.class);
        export.setAccessible(true);
        JSONObject result = new JSONObject((String) export.invoke(bridge, "7"));
        assertTrue(result.toString(), result.getBoolean("ok"));
        File file = new File(result.getString("path"));
        // The day count goes into the file name: "7" gives usage-7d.csv.
        assertEquals("usage-7d.csv", file.getName());
        String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file must match, byte for byte as text, the endpoint's CSV for the same seven days.
        assertEquals(csv, manage("GET", "/api/usage/csv?days=7", null)[1]);
        assertTrue(csv.contains("demo,echo,demo/echo"));
    }
}
