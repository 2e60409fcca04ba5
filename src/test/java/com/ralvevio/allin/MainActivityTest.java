/*
 * Checks MainActivity with the gateway running: it starts GatewayService and loads the dashboard
 * asset into its WebView. The AllInNative bridge answers requests, switches the gateway off and
 * on, streams responses line by line and exports an encrypted backup. The permissions API must
 * also keep acknowledgements. The test holds the bridge only as an Object, so its methods are
 * called by reflection.
 */
package com.ralvevio.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends GatewayTestSupport {
    /**
     * The asset URL the activity loads, which bridge() reports as finished.
     */
    private static final String PANEL = "file:///android_asset/dashboard.html";
    private MainActivity activity;
    private WebView webView;

    @Before
    public void openPanel() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is the first child of the content view.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The WebView runs no page here, so the page's load is reported as Android would. */
    private Object bridge() {
        // Robolectric runs no page, so onPageFinished is called by hand before the bridge is read
        // from the shadow.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PANEL);
        return shadowOf(webView).getJavascriptInterface("AllInNative");
    }

    private static Object invoke(Object bridge, String name, Object... args) throws Exception {
        // Matches on name and parameter count only, so among overloads with the same count the
        // first one found is called; setAccessible lets non-public methods be called.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void activityStartsTheServiceAndLoadsTheDashboardAsset() throws Exception {
        // The application's first started service must be GatewayService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GatewayService.class.getName(), started.getComponent().getClassName());
        assertEquals(PANEL, shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("dashboard.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            // Names of functions the page and the native side call each other by; each must appear
            // in the page text.
            for (String fn : new String[] {"__setGatewayState", "applyGatewayUI", "loadStats", "loadConfig",
                    "loadPermissions", "allInHandleBack", "__allInBridgeDone", "__allInStreamChunk", "__allInStreamEnd"})
                assertTrue(fn, html.contains(fn));
        }
        // The gateway also serves the dashboard at /.
        assertEquals("200", call("GET", "/", null)[0]);
    }

    @Test
    public void bridgeRequestReturnsTheGatewayStatus() throws Exception {
        Object bridge = bridge();
        // request returns a JSON string holding the gateway reply's status and body.
        JSONObject answer = new JSONObject((String) invoke(bridge, "request", "GET", "/api/status", ""));
        assertEquals(200, answer.getInt("status"));
        assertTrue(new JSONObject(answer.getString("body")).getBoolean("listenerAlive"));
        // The dashboard's off and on buttons, carried out as the start's host carries them out.
        service = AppHost.serve(service);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "magpie://gateway?on=0"));
        service = AppHost.serve(service);
        waitFor(() -> HealthProbe.probe("").code == 0);
        assertEquals(0, new JSONObject((String) invoke(bridge, "request", "GET", "/api/status", "")).getInt("status"));
        // on=1 turns it back on, and once it runs the status shows both enabled and a live
        // listener.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "magpie://gateway?on=1");
        service = AppHost.serve(service);
        waitFor(GatewayService::isRunning);
        answer = new JSONObject((String) invoke(bridge, "request", "GET", "/api/status", ""));
        assertTrue(new JSONObject(answer.getString("body")).getBoolean("enabled") && new JSONObject(answer.getString("body")).getBoolean("listenerAlive"));
    }

    @Test
    public void startStreamDeliversTheAnswerLineByLine() throws Exception {
        // Streams the dashboard page from the gateway as stream s1.
        invoke(bridge(), "startStream", "s1", "GET", "/dashboard.html", "");
        List<String> scripts = new ArrayList<>();
        String last = null;
        // Runs main-looper tasks one at a time, or sleeps while idle, and records each newly
        // evaluated script. The reference comparison spots each new string, and the loop stops at
        // the end call or after 20000 rounds.
        for (int i = 0; i < 20000 && (last == null || !last.startsWith("window.__allInStreamEnd")); i++) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            else Thread.sleep(10);
            String now = shadowOf(webView).getLastEvaluatedJavascript();
            if (now != null && now != last) scripts.add(last = now);
        }
        String page;
        try (InputStream in = activity.getAssets().open("dashboard.html")) { page = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        List<String> lines = Arrays.asList(page.split("\n"));
        // Expects one chunk call per page line, each with the line JSON-quoted, followed by one
        // end call with status 200 and an empty error.
        assertEquals(lines.size() + 1, scripts.size());
        for (int i = 0; i < lines.size(); i++)
            assertEquals("window.__allInStreamChunk && window.__allInStreamChunk(\"s1\"," + JSONObject.quote(lines.get(i)) + ")", scripts.get(i));
        assertEquals("window.__allInStreamEnd && window.__allInStreamEnd(\"s1\",200,\"\")", last);
    }

    @Test
    public void exportedBackupImportsAgain() throws Exception {
        // export opens a create-document picker, whose result is fed back with a URI whose output
        // stream collects the written bytes.
        invoke(bridge(), "openEncryptedBackup", "export");
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri target = Uri.parse("content://documents/all-in-backup.aibk");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, file);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        // The dialog's first two fields both get the same password before confirming.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("secret");
        ((EditText) fields.getChildAt(1)).setText("secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast appears only after the export has finished, which the wait above relies on.
        assertEquals("加密备份已导出。", ShadowToast.getTextOfLatestToast());
        byte[] envelope = file.toByteArray();
        BackupCoordinator.Backend backend = GatewayService.backupBackend(activity);
        // The exported envelope decrypts with the same password, and its summary shows no
        // providers and unchanged server settings.
        try (BackupCoordinator.Preview preview = BackupCoordinator.preview(backend, envelope, "secret".toCharArray())) {
            assertFalse(preview.summary.getBoolean("serverChanged"));
            assertEquals(0, preview.summary.getInt("providers"));
        }
    }

    @Test
    public void permissionStatusAndAcknowledgementRoundTrip() throws Exception {
        // Acknowledging autostart with done true sets only its acked flag while powersave stays
        // unacked, and an ack without done is refused with 400.
        JSONObject status = new JSONObject(manage("GET", "/api/permissions", null)[1]);
        assertFalse(status.getJSONObject("autostart").getBoolean("acked"));
        assertEquals("200", manage("POST", "/api/permissions/ack", "{\"target\":\"autostart\",\"done\":true}")[0]);
        status = new JSONObject(manage("GET", "/api/permissions", null)[1]);
        assertTrue(status.getJSONObject("autostart").getBoolean("acked"));
        assertFalse(status.getJSONObject("powersave").getBoolean("acked"));
        assertEquals("400", manage("POST", "/api/permissions/ack", "{\"target\":\"autostart\"}")[0]);
    }
}
