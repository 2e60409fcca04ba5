/*
 * Checks the provider extra, shows a WebView, and runs the sign-in on a worker thread. The worker
 * asks the gateway through LocalBridge to start a flow, loads the returned url, and polls until
 * the status is ready or another non-pending value. The finished flag is shared by the main thread
 * and the worker. done sets it on the main thread, so only the first outcome shows a toast and
 * closes the screen, and onDestroy sets it to stop the poll loop after its current sleep.
 */
package com.ralvevio.allin;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * A provider's browser sign-in, opened by magpie://login?provider=&site=. The gateway starts the
 * flow (POST /api/auth/<provider>/init), this screen shows its page and polls
 * /api/auth/<provider>/poll until the flow is ready or failed.
 */
public class LoginActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This is volatile because the worker reads it in its loop while the main thread writes it.
     */
    private volatile boolean finished;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String provider = getIntent().getStringExtra("provider");
        final String site = getIntent().getStringExtra("site");
        // The provider is inserted into the gateway path, so it is limited to 1–32 lowercase
        // letters, digits, underscores or hyphens.
        if (provider == null || !provider.matches("[a-z0-9_-]{1,32}")) {
            done("未知的登录供应商");
            return;
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The gateway calls block for up to 30 seconds each, so they run off the main thread.
        new Thread(new Runnable() {
            public void run() {
                signIn(provider, site);
            }
        }, "AllIn-Login").start();
    }

    private void signIn(String provider, String site) {
        String base = "/api/auth/" + provider;
        JSONObject flow = call("POST", base + "/init" + (site == null ? "" : "?site=" + Uri.encode(site)));
        final String url = flow == null ? "" : flow.optString("url", "");
        final String flowId = flow == null ? "" : flow.optString("flowId", "");
        // Both url and flowId are required; the message uses the gateway's error field, or a fixed
        // text when there was no answer at all.
        if (url.isEmpty() || flowId.isEmpty()) {
            done("无法发起登录：" + (flow == null ? "网关没有响应" : flow.optString("error", "该供应商不支持浏览器登录")));
            return;
        }
        main.post(new Runnable() {
            public void run() {
                // loadUrl must run on the main thread, and it is skipped if the screen already
                // finished.
                if (!finished) webView.loadUrl(url);
            }
        });
        // The interval defaults to 2000 ms and never drops below 500 ms.
        long interval = Math.max(500, flow.optLong("intervalMs", 2000));
        while (!finished) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
            JSONObject poll = call("GET", base + "/poll?flowId=" + Uri.encode(flowId));
            String status = poll == null ? "" : poll.optString("status", "");
            if ("ready".equals(status)) {
                done("登录成功");
                return;
            }
            // A null poll, meaning no answer or one that is not JSON, is retried on the next tick,
            // and pending keeps polling; any other parsed status, for example "expired", ends the
            // flow as a failure.
            if (poll != null && !"pending".equals(status)) {
                done("登录失败：" + poll.optString("error", status));
                return;
            }
        }
    }

    /** The gateway's JSON answer, or null when there is none. */
    private static JSONObject call(String method, String pathAndQuery) {
        final StringBuilder body = new StringBuilder();
        // The status and error are ignored, so the result depends only on whether the collected
        // lines parse as a JSON object, error bodies included.
        LocalBridge.stream(method, pathAndQuery, null, 30000, new LocalBridge.StreamCallback() {
            @Override
            public boolean onLine(String line) {
                body.append(line).append('\n');
                return true;
            }

            @Override
            public void onDone(int status, String error) {
            }
        });
        try {
            return new JSONObject(body.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The message is posted to the main thread, where finished makes the first call win and later
     * calls do nothing.
     */
    private void done(final String message) {
        main.post(new Runnable() {
            public void run() {
                if (finished) return;
                finished = true;
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // finished is set before the WebView is destroyed, so the worker's loop and any pending
        // loadUrl post stop touching it.
        finished = true;
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
