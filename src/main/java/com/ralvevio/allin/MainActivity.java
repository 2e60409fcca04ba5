package com.ralvevio.allin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Single activity owning the WebView; its state is read both on the UI thread and on the threads
 * that run JavascriptInterface methods.
 */
public class MainActivity extends Activity {

    /**
     * Preference file holding the gateway on/off choice; isGatewayEnabledPref treats a missing key
     * as on.
     */
    private static final String PREFS_NAME = "magpie_prefs";
    private static final String PREF_GATEWAY_ENABLED = "gateway_enabled";

    private WebView webView;
    /**
     * Request code for the notification permission request, matched in onRequestPermissionsResult.
     */
    private static final int REQ_NOTIFICATION = 1001;
    /**
     * Package and launcher activity of the companion app; the activity name is used as an
     * explicit-component fallback when the package offers no launch intent.
     */
    private static final String ETA_PKG = "io.github.mangi.eta";
    private static final String ETA_ACTIVITY = "io.github.mangi.eta.ui.MainActivity";

    /**
     * Updated by onPageStarted and onPageFinished and read by bridgeAllowed from bridge threads,
     * hence volatile; the empty string parses with no scheme, so it never passes bridgeAllowed.
     */
    private volatile String currentPageUrl = "";
    /**
     * Only the socket probe in loadPanelWithRetry reads this constant; doRequest, the diagnostic
     * URL and several injected scripts repeat the literal 3425, so a port change must touch all of
     * them.
     */
    private static final int GATEWAY_PORT = 3425;
    /**
     * True while the page's back handler is being evaluated; onBackPressed ignores further presses
     * until the callback or the catch block clears it.
     */
    private boolean panelBackPending;
    /**
     * Created lazily by openEncryptedBackup, so it stays null until the page first asks for a
     * backup action; onActivityResult and onDestroy both check for null.
     */
    private BackupActivityController backupController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which happens only at the end
        // of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        applySystemBarsInternal(isSystemDark());

        // The gateway defaults to on, so a fresh install starts the service here; a failure while
        // scheduling keep-alive is swallowed so the activity still comes up.
        if (isGatewayEnabledPref()) {
            startGatewayService();
            try { KeepAliveScheduler.schedule(this); } catch (Throwable ignored) {}
        }
        // Runs on every launch whatever the preference says; doRequest later reads the key through
        // GatewayAuthKeyHolder.get() to add a Bearer header.
        try { GatewayAuthKeyHolder.init(getFilesDir()); } catch (Throwable ignored) {}

        // Diagnostic probe: cleartext policy and loopback reachability, written to diag.txt and the log
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("sdk=").append(android.os.Build.VERSION.SDK_INT).append('\n');
            // NetworkSecurityPolicy is reached by reflection, so on a platform without the class
            // or its methods the exception falls to the outer catch and only a log line is
            // written.
            Class<?> nspCls = Class.forName("android.security.NetworkSecurityPolicy");
            Object nsp = nspCls.getMethod("getInstance").invoke(null);
            sb.append("cleartext global=")
              .append(nspCls.getMethod("isCleartextTrafficPermitted").invoke(nsp));
            sb.append(" 127.0.0.1=")
              .append(nspCls.getMethod("isCleartextTrafficPermitted", String.class)
                      .invoke(nsp, "127.0.0.1")).append('\n');
            try {
                // Proxy.NO_PROXY keeps the probe on loopback even when a system proxy is set; the
                // 1500 ms timeouts bound how long onCreate waits, and any failure is recorded as
                // an err line instead of a code.
                HttpURLConnection hc = (HttpURLConnection)
                    new URL("http://127.0.0.1:3425/api/status").openConnection(Proxy.NO_PROXY);
                hc.setRequestProperty("X-All-In-Management", GatewayManagementCredential.get());
                hc.setConnectTimeout(1500);
                hc.setReadTimeout(1500);
                sb.append("http loopback code=").append(hc.getResponseCode()).append('\n');
                hc.disconnect();
            } catch (Throwable t) { sb.append("http loopback err=").append(t).append('\n'); }
            // diag.txt in the app's files directory is overwritten on each launch with the UTF-8
            // text of the probe.
            FileOutputStream fo = new FileOutputStream(new File(getFilesDir(), "diag.txt"));
            fo.write(sb.toString().getBytes("UTF-8"));
            fo.close();
            // Newlines become spaces so the whole probe appears as one log entry.
            Log.e("Magpie", sb.toString().replace('\n', ' '));
        } catch (Throwable t) { Log.e("Magpie", "cleartext probe failed: " + t); }

        webView = new WebView(this);
        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT
        );
        webView.setLayoutParams(params);
        // Making the WebView focusable in touch mode and requesting focus lets soft-keyboard input
        // reach fields in the page.
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus(View.FOCUS_DOWN);
        // On touch down or up the view takes focus back if it lost it; returning false leaves the
        // event to the WebView so scrolling and clicks still work.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        try {
            // Remote WebView debugging follows the app's debuggable flag; the method is looked up
            // by reflection so its absence is ignored.
            boolean debuggable = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            java.lang.reflect.Method dbgM = android.webkit.WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class);
            dbgM.invoke(null, debuggable);
        } catch (Throwable ignored) {}
        try {
            // Mixed-content mode is set by reflection with the value 0; if the method does not
            // exist the exception is ignored and the default stays.
            java.lang.reflect.Method m = WebSettings.class.getMethod("setMixedContentMode", int.class);
            m.invoke(settings, 0);
        } catch (Exception ignored) {}

        // Page console output goes to the log at error level with source and line; returning true
        // stops the WebView's own console logging.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
                Log.e("MagpieWeb", "[" + consoleMessage.messageLevel() + "] " +
                    consoleMessage.message() + " (" +
                    consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
                // Replaces the default alert dialog; the dialog cannot be dismissed except by its
                // button, which completes the JsResult so the page's alert() call returns.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("All In 提示")
                        .setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result) {
                // The positive button makes the page's confirm() return true and the negative
                // button false; neither dismissal path exists besides the buttons.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("All In 确认")
                        .setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, android.webkit.JsPromptResult result) {
                // The prompt field is prefilled with the page's default, when one is given, and
                // shows up to four lines; confirm returns the typed text to prompt(), and cancel
                // makes prompt() return null.
                final EditText input = new EditText(MainActivity.this);
                if (defaultValue != null) {
                    input.setText(defaultValue);
                }
                input.setSingleLine(false);
                input.setMaxLines(4);

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("All In 录入")
                        .setMessage(message)
                        .setView(input)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm(input.getText().toString());
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
        });

        try {
            // Registered before the first loadUrl, so the AllInNative object is visible to the
            // dashboard on its first load; if registration throws, the page runs without it and
            // the failure is logged.
            webView.addJavascriptInterface(new NativeBridge(), "AllInNative");
        } catch (Throwable t) {
            Log.e("Magpie", "addJavascriptInterface failed: " + t);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Updating at page start means bridgeAllowed reflects a navigation as soon as it
                // begins, before the new page finishes loading; a null URL is stored as "".
                currentPageUrl = (url == null) ? "" : url;
            }

            // Only the bundled panel assets may load; everything else gets an empty response
            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning null lets the WebView fetch the resource normally; any other request
                // gets an empty text/plain body. For example, the asset path
                // /android_asset/provider-icons/a_b.svg loads, while the same path with a query
                // string or an uppercase letter is answered empty.
                if (isTrustedPanelResource(url)) return null;
                return new android.webkit.WebResourceResponse(
                        "text/plain", "UTF-8", new java.io.ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                currentPageUrl = (url == null) ? "" : url;
                // State is pushed once at once and again after 400 ms, when the page scripts have
                // had time to define their functions; the delayed script also calls
                // applyGatewayUI(true,3425), loadStats and loadConfig, each only if the page
                // defines it.
                pushGatewayStateToWeb();
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pushGatewayStateToWeb();
                        view.loadUrl("javascript:(function(){if(typeof applyGatewayUI==='function')applyGatewayUI(true,3425);if(typeof loadStats==='function')loadStats();if(typeof loadConfig==='function')loadConfig();})();");
                    }
                }, 400);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Opens the companion app's launch intent directly; unlike launchEta, there is no
                // explicit-component fallback here. Returning true keeps the WebView from trying
                // to load the custom scheme.
                if (url != null && url.startsWith("magpie://eta")) {
                    try {
                        Intent i = getPackageManager().getLaunchIntentForPackage(ETA_PKG);
                        if (i != null) {
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } else {
                            Toast.makeText(MainActivity.this, "没有找到 ETA（io.github.mangi.eta）", Toast.LENGTH_LONG).show();
                        }
                    } catch (Throwable t) {
                        Toast.makeText(MainActivity.this, "打开 ETA 失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                if (url != null && url.startsWith("magpie://gateway")) {
                    boolean enable = url.contains("on=1");
                    if (enable) {
                        setGatewayEnabledPref(true);
                        startGatewayService();
                    } else {
                        setGatewayEnabledPref(false);
                        stopGatewayService();
                    }
                    return true;
                }
                if (url != null && url.startsWith("magpie://settings")) {
                    String target = "app";
                    int idx = url.indexOf("target=");
                    if (idx >= 0) {
                        target = url.substring(idx + 7);
                        int amp = target.indexOf('&');
                        if (amp >= 0) target = target.substring(0, amp);
                    } else {
                        int slash = url.indexOf('/', "magpie://settings".length());
                        if (slash >= 0) target = url.substring(slash + 1);
                    }
                    target = target.trim();
                    // If a runtime permission dialog was launched, nothing else happens; when no
                    // request was made (older platform, already granted, or a failure) the
                    // notification settings page is opened instead.
                    if ("notifications".equals(target) && requestNotificationPermission()) {
                        return true;
                    }
                    // openSettings reports whether a settings screen was opened, and the toast
                    // tells the user either to come back and refresh or to grant the permission by
                    // hand.
                    final boolean opened = PermissionCenter.openSettings(MainActivity.this, target);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(MainActivity.this,
                                    opened ? "已打开系统设置，回来后点「刷新」查看状态"
                                           : "无法打开该设置页，请手动到系统设置中授权",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    return true;
                }
                if (url != null && url.startsWith("magpie://login")) {
                    // The provider and site query values, when present, are passed to
                    // LoginActivity as extras; a parse error is ignored and the login screen still
                    // opens without them.
                    Intent li = new Intent(MainActivity.this, LoginActivity.class);
                    try {
                        Uri lu = Uri.parse(url);
                        String lp = lu.getQueryParameter("provider");
                        if (lp != null) li.putExtra("provider", lp);
                        String ls = lu.getQueryParameter("site");
                        if (ls != null) li.putExtra("site", ls);
                    } catch (Exception ignored) {}
                    startActivity(li);
                    return true;
                }
                // Panel assets stay inside the WebView; http and https links go to an external
                // viewer through ACTION_VIEW; every other URL is consumed and nothing loads.
                if (isTrustedPanelResource(url)) return false;
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "无法打开外部页面", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        // The bundled dashboard is loaded after the clients and the bridge are set, and the
        // WebView becomes the content view last.
        String fileUrl = "file:///android_asset/dashboard.html";
        webView.loadUrl(fileUrl);
        setContentView(webView);

    }

    /**
     * Reads the night-mode bits of the current configuration; any error is treated as light mode.
     */
    private boolean isSystemDark() {
        try {
            return (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable ignored) { return false; }
    }
    /**
     * Dark mode paints bars and window background black; light mode uses a light gray status bar
     * and background with a white navigation bar. The bar colors are set by reflection and each
     * step has its own try, so one failing call does not skip the others; setSystemUiVisibility
     * gets 0 in dark mode, which clears all visibility flags.
     */
    private void applySystemBarsInternal(final boolean dark) {
        try {
            Window w = getWindow();
            final int bg = dark ? 0xFF000000 : 0xFFF4F4F7;
            final int navBg = dark ? 0xFF000000 : 0xFFFFFFFF;
            try {
                java.lang.reflect.Method m = Window.class.getMethod("setStatusBarColor", int.class);
                m.invoke(w, bg);
            } catch (Throwable ignored) {}
            try {
                java.lang.reflect.Method m = Window.class.getMethod("setNavigationBarColor", int.class);
                m.invoke(w, navBg);
            } catch (Throwable ignored) {}
            try { w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(bg)); } catch (Throwable ignored) {}
            try { w.getDecorView().setBackgroundColor(bg); } catch (Throwable ignored) {}
            View dv = w.getDecorView();
            java.lang.reflect.Method m = View.class.getMethod("setSystemUiVisibility", int.class);
            m.invoke(dv, dark ? 0 : 8208);
        } catch (Throwable ignored) {}
    }

    /**
     * Prefers the package's own launch intent and otherwise builds an explicit launcher intent for
     * ETA_ACTIVITY. The fallback intent is built even when the app is absent, so a missing app
     * shows up as an exception from startActivity, which is logged and returns false.
     */
    private boolean launchEta() {
        Intent i = null;
        try { i = getPackageManager().getLaunchIntentForPackage(ETA_PKG); } catch (Throwable ignored) {}
        if (i == null) {
            try {
                i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setComponent(new ComponentName(ETA_PKG, ETA_ACTIVITY));
            } catch (Throwable ignored) {}
        }
        if (i == null) return false;
        try {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        } catch (Throwable t) {
            Log.w("Magpie", "launchEta failed: " + t);
            return false;
        }
    }

    /**
     * Reports installed if the package has a launch intent or the explicit launcher component
     * resolves to an activity; false when both checks fail or throw.
     */
    private boolean etaInstalled() {
        try {
            if (getPackageManager().getLaunchIntentForPackage(ETA_PKG) != null) return true;
        } catch (Throwable ignored) {}
        try {
            Intent probe = new Intent(Intent.ACTION_MAIN);
            probe.addCategory(Intent.CATEGORY_LAUNCHER);
            probe.setComponent(new ComponentName(ETA_PKG, ETA_ACTIVITY));
            if (getPackageManager().resolveActivity(probe, 0) != null) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Allowlist for WebView loads: the URL must use the file scheme with no authority, no user
     * info and no query, and the path must be dashboard.html, icon.png, or a provider-icons file
     * whose name is only lowercase letters, digits, underscore or hyphen and ends in .svg or .png.
     * The fragment is not examined, so dashboard.html#tab still passes.
     */
    private static boolean isTrustedPanelResource(String url) {
        if (url == null) return false;
        try {
            Uri u = Uri.parse(url);
            if (u.getUserInfo() != null || u.getQuery() != null) return false;
            if ("file".equals(u.getScheme())) {
                String path = u.getPath();
                return (u.getAuthority() == null || u.getAuthority().isEmpty()) && path != null
                        && ("/android_asset/dashboard.html".equals(path)
                            || "/android_asset/icon.png".equals(path)
                            || path.matches("/android_asset/provider-icons/[a-z0-9_-]+\\.(svg|png)"));
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // The JS bridge is only served to the bundled dashboard page
    private boolean bridgeAllowed() {
        try {
            Uri u = Uri.parse(currentPageUrl);
            if (u.getUserInfo() != null || u.getQuery() != null) return false;
            if ("file".equals(u.getScheme())) {
                return (u.getAuthority() == null || u.getAuthority().isEmpty())
                        && "/android_asset/dashboard.html".equals(u.getPath());
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads the local file page on the first attempt, then probes the gateway port from a new
     * thread with a 400 ms connect timeout. While the port is closed it sleeps 300 ms and calls
     * itself again from that thread; only attempt 0 touches the WebView, so retries never load off
     * the UI thread. Attempts 0 to 39 retry and attempt 40 gives up, so the wait tops out near 40
     * × 700 ms = 28 s plus a final probe.
     */
    private void loadPanelWithRetry(final String httpUrl, final String fileUrl, final int attempt) {
        if (webView == null) return;
        if (attempt == 0) webView.loadUrl(fileUrl);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean up = false;
                try {
                    java.net.Socket s = new java.net.Socket();
                    s.connect(new java.net.InetSocketAddress("127.0.0.1", GATEWAY_PORT), 400);
                    s.close();
                    up = true;
                } catch (Throwable ignored) {}
                final boolean ready = up;

                if (!ready && attempt < 40) {
                    try { Thread.sleep(300); } catch (InterruptedException ignored) {}
                    loadPanelWithRetry(httpUrl, fileUrl, attempt + 1);
                    return;
                }
                // The switch to the HTTP URL, or the decision to keep the file page, runs on the
                // UI thread, and it is skipped if the WebView is gone by then.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (webView == null) return;
                        if (ready) {
                            Log.i("Magpie", "loading dashboard from " + httpUrl);
                            webView.loadUrl(httpUrl);
                        } else {
                            Log.w("Magpie", "gateway not ready, keep local dashboard");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns server.authKey from config.json in the files directory, trimmed; a missing file, a
     * missing server object or any read or parse error gives "".
     */
    private String readGatewayAuthKey() {
        FileInputStream in = null;
        try {
            File f = new File(getFilesDir(), "config.json");
            if (!f.exists()) return "";
            in = new FileInputStream(f);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) bo.write(buf, 0, n);
            JSONObject cfg = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
            JSONObject server = cfg.optJSONObject("server");
            if (server != null) return server.optString("authKey", "").trim();
        } catch (Exception ignored) {
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
        return "";
    }

    /**
     * Returns true only when a runtime request was actually launched: API 33 or later, permission
     * not yet granted, and the reflective requestPermissions call succeeded. False tells callers
     * to fall back to opening the settings page.
     */
    private boolean requestNotificationPermission() {
        try {
            if (android.os.Build.VERSION.SDK_INT < 33) return false;
            String perm = "android.permission.POST_NOTIFICATIONS";
            if (checkCallingOrSelfPermission(perm)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
            java.lang.reflect.Method m = android.app.Activity.class.getMethod(
                    "requestPermissions", String[].class, int.class);
            m.invoke(this, new String[]{perm}, REQ_NOTIFICATION);
            return true;
        } catch (Throwable t) {
            Log.w("Magpie", "requestNotificationPermission failed: " + t.getMessage());
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_NOTIFICATION) {
            // An empty result array, as when the request is interrupted, counts as denied; the
            // page's loadPermissions is then rerun so its permission status refreshes.
            final boolean granted = grantResults != null && grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
            Toast.makeText(this,
                    granted ? "通知权限已授予，网关可常驻" : "通知权限被拒绝，请在系统设置中手动开启",
                    Toast.LENGTH_SHORT).show();
            if (webView != null) {
                webView.loadUrl("javascript:if(typeof loadPermissions==='function'){loadPermissions();}");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With the gateway enabled, the service is asked for a health check tagged "resume" and
        // its keep-alive is refreshed; after 400 ms the page gets the running state and, if the
        // service runs, reloads its config.
        if (isGatewayEnabledPref()) {
            GatewayService.requestHealthCheck(this, "resume");
            GatewayService.refreshKeepAlive(this);
        }
        if (webView != null) {
            webView.postDelayed(new Runnable() {
                @Override public void run() {
                    pushGatewayStateToWeb();
                    if (GatewayService.isRunning()) {
                        webView.loadUrl("javascript:if(typeof loadConfig==='function'){loadConfig();}");
                    }
                }
            }, 400L);
        }
    }

    private boolean isGatewayEnabledPref() {
        // Both a missing key and a read error count as enabled, so the gateway runs unless it was
        // explicitly turned off.
        try { return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(PREF_GATEWAY_ENABLED, true); }
        catch (Throwable ignored) { return true; }
    }
    private void setGatewayEnabledPref(boolean on) {
        // apply() writes in the background; a failure leaves the previous value in place.
        try { getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(PREF_GATEWAY_ENABLED, on).apply(); }
        catch (Throwable ignored) {}
    }

    /**
     * On API 26 and later startForegroundService is called by reflection, falling back to
     * startService if that call throws. True only means the start request was sent, not that the
     * service is running.
     */
    public boolean startGatewayService() {
        try {
            Intent serviceIntent = new Intent(this, GatewayService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                try {
                    java.lang.reflect.Method m = android.content.Context.class.getMethod(
                            "startForegroundService", android.content.Intent.class);
                    m.invoke(this, serviceIntent);
                } catch (Exception e) {
                    startService(serviceIntent);
                }
            } else {
                startService(serviceIntent);
            }
            Log.i("Magpie", "Gateway service start requested");
            return true;
        } catch (Exception e) {
            Log.e("Magpie", "Start service error: " + e.getMessage());
            return false;
        }
    }

    /**
     * True means stopService did not throw; whether a running service actually stopped is not
     * checked.
     */
    public boolean stopGatewayService() {
        try {
            Intent serviceIntent = new Intent(this, GatewayService.class);
            stopService(serviceIntent);
            Log.i("Magpie", "Gateway service stop requested");
            return true;
        } catch (Exception e) {
            Log.e("Magpie", "Stop service error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Takes a snapshot of isRunning at call time and posts a javascript: URL to the WebView's
     * thread, so it can be called from any thread. With the service running the page receives
     * __setGatewayState(true,3425), but only if it defines that function.
     */
    private void pushGatewayStateToWeb() {
        if (webView == null) return;
        final boolean running = GatewayService.isRunning();
        final String js = "javascript:(function(){if(typeof window.__setGatewayState==='function'){window.__setGatewayState("
                + running + ",3425);}})();";
        webView.post(new Runnable() {
            @Override public void run() {
                try { webView.loadUrl(js); } catch (Throwable ignored) {}
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (panelBackPending) return;
        final WebView panel = webView;
        if (panel != null && bridgeAllowed()) {
            final String page = currentPageUrl;
            panelBackPending = true;
            try {
                panel.evaluateJavascript(
                        "(function(){try{return typeof window.allInHandleBack==='function' && window.allInHandleBack()===true;}catch(e){return false;}})()",
                        new ValueCallback<String>() {
                            @Override public void onReceiveValue(String handled) {
                                panelBackPending = false;
                                if (isFinishing() || isDestroyed() || panel != webView
                                        || !page.equals(currentPageUrl) || !bridgeAllowed()) return;
                                if (!"true".equals(handled)) finishBackNavigation();
                            }
                        });
            } catch (RuntimeException ignored) {
                panelBackPending = false;
                finishBackNavigation();
            }
            return;
        }
        finishBackNavigation();
    }

    /**
     * WebView history is walked first; only with no history left does the default back action run,
     * which finishes the activity.
     */
    private void finishBackNavigation() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The backup controller gets the first chance at each result and the superclass sees only
        // the results it does not consume.
        if (backupController != null && backupController.onActivityResult(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The backup controller is torn down before the WebView is destroyed.
        if (backupController != null) backupController.destroy();
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so UI work here goes through
     * runOnUiThread or view.post. Lambdas check bridgeAllowed again when they run, because the
     * page may have changed since the call was accepted.
     */
    private class NativeBridge {
        @JavascriptInterface
        public boolean configureBackgroundKeepAlive(String option, boolean enabled) {
            if (!bridgeAllowed()) return false;
            if (!("overlay".equals(option) || "audio".equals(option))) return false;
            if (!BackgroundKeepAlive.setOption(MainActivity.this, option, enabled)) return false;
            GatewayService.refreshKeepAlive(MainActivity.this);
            return true;
        }

        @JavascriptInterface
        public boolean openPermissionSettings(final String target) {
            if (!bridgeAllowed()) return false;
            if (!("overlay".equals(target) || "autostart".equals(target)
                    || "powersave".equals(target) || "battery".equals(target)
                    || "notifications".equals(target) || "app".equals(target))) {
                return false;
            }
            runOnUiThread(() -> {
                if (!bridgeAllowed() || isFinishing()) return;
                if ("notifications".equals(target) && requestNotificationPermission()) return;
                boolean opened = PermissionCenter.openSettings(MainActivity.this, target);
                if (!opened) {
                    Toast.makeText(MainActivity.this, "无法打开设置，请手动前往系统设置", Toast.LENGTH_SHORT).show();
                }
            });
            return true;
        }

        @JavascriptInterface
        public boolean openEncryptedBackup(final String action) {
            if (!bridgeAllowed()) return false;
            if (!("export".equals(action) || "import".equals(action)
                    || "rollback".equals(action))) return false;
            runOnUiThread(() -> {
                if (!bridgeAllowed() || isFinishing()) return;
                if (backupController == null) {
                    backupController = new BackupActivityController(
                            MainActivity.this,
                            GatewayService.backupBackend(MainActivity.this));
                }
                backupController.open(action);
            });
            return true;
        }

        @JavascriptInterface
        public String request(String method, String pathAndQuery, String body) {
            if (!bridgeAllowed()) return "{\"status\":403,\"body\":\"bridge blocked: 非面板页面\"}";
            return doRequest(method, pathAndQuery, body);
        }

        @JavascriptInterface
        public boolean openEta() {
            if (!bridgeAllowed()) return false;
            return launchEta();
        }

        @JavascriptInterface
        public boolean hasEta() {
            return etaInstalled();
        }

        @JavascriptInterface
        public boolean copyManagementPanelLink() {
            if (!bridgeAllowed()) return false;
            String key = GatewayManagementCredential.get();
            String ip = GatewayServer.getLocalIpAddress();
            if (key.isEmpty() || ip == null || ip.isEmpty() || "127.0.0.1".equals(ip)) return false;
            return copyText("http://" + ip + ":3425/#manage=" + key);
        }

        @JavascriptInterface
        public boolean copyText(String text) {
            if (!bridgeAllowed() || text == null) return false;
            try {
                android.content.ClipboardManager cm =
                        (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm == null) return false;
                cm.setPrimaryClip(android.content.ClipData.newPlainText("All In", text));
                return true;
            } catch (Throwable t) {
                Log.w("Magpie", "copyText failed: " + t.getMessage());
                return false;
            }
        }

        @JavascriptInterface
        public boolean isSystemDark() {
            if (!bridgeAllowed()) return false;
            return MainActivity.this.isSystemDark();
        }

        @JavascriptInterface
        public void applySystemBars(final boolean dark) {
            // Bar changes touch the window, so they are posted to the UI thread.
            if (!bridgeAllowed()) return;
            runOnUiThread(new Runnable() {
                @Override public void run() { MainActivity.this.applySystemBarsInternal(dark); }
            });
        }

        @JavascriptInterface
        public String exportUsageCsv(String days) {
            if (!bridgeAllowed()) return "{\"ok\":false,\"error\":\"bridge blocked: 非面板页面\"}";
            int d = 7;
            try { d = Integer.parseInt(days); } catch (Throwable ignored) {}
            java.io.FileOutputStream fos = null;
            try {
                String csv = LocalBridge.get("/api/usage/csv?days=" + d);
                if (csv == null) return "{\"ok\":false,\"error\":\"网关没有返回数据\"}";
                File dir = getExternalFilesDir(null);
                if (dir == null) dir = getFilesDir();
                File out = new File(dir, "usage-" + d + "d.csv");
                fos = new java.io.FileOutputStream(out, false);
                fos.write(csv.getBytes("UTF-8"));
                fos.flush();
                return "{\"ok\":true,\"path\":" + JSONObject.quote(out.getAbsolutePath())
                        + ",\"size\":" + out.length() + "}";
            } catch (Throwable t) {
                return "{\"ok\":false,\"error\":"
                        + JSONObject.quote(t.getClass().getSimpleName() + ": " + t.getMessage()) + "}";
            } finally {
                if (fos != null) try { fos.close(); } catch (Throwable ignored) {}
            }
        }

        @JavascriptInterface
        public void startStream(final String reqId, final String method,
                                final String pathAndQuery, final String body) {
            if (reqId == null || !bridgeAllowed()) return;
            final BridgeRequestValidator.Request request;
            try {
                request = BridgeRequestValidator.validate(method, pathAndQuery);
            } catch (IllegalArgumentException rejected) {
                evalJs(webView, "window.__allInStreamEnd && window.__allInStreamEnd("
                        + JSONObject.quote(reqId) + ",400," + JSONObject.quote(
                                "bridge request rejected: " + rejected.getMessage()) + ")");
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final WebView view = webView;
                    LocalBridge.stream(request.method, request.pathAndQuery, body, 180000, new LocalBridge.StreamCallback() {
                        @Override
                        public boolean onLine(String line) {
                            evalJs(view, "window.__allInStreamChunk && window.__allInStreamChunk("
                                    + JSONObject.quote(reqId) + "," + JSONObject.quote(line) + ")");
                            return true;
                        }

                        @Override
                        public void onDone(int status, String error) {
                            evalJs(view, "window.__allInStreamEnd && window.__allInStreamEnd("
                                    + JSONObject.quote(reqId) + "," + status + ","
                                    + JSONObject.quote(error == null ? "" : error) + ")");
                        }
                    });
                }
            }, "AllIn-Stream").start();
        }

        /**
         * Posts the script to the view's thread and checks bridgeAllowed again at run time, so
         * stream output is dropped once the page has navigated away. JSONObject.quote turns reqId
         * and the data into string literals in the script; reflection and script errors are
         * ignored.
         */
        private void evalJs(final WebView view, final String script) {
            if (view == null) return;
            view.post(new Runnable() {
                @Override public void run() {
                    try {
                        java.lang.reflect.Method m = WebView.class.getMethod(
                                "evaluateJavascript", String.class, Class.forName("android.webkit.ValueCallback"));
                        if (bridgeAllowed()) m.invoke(view, script, null);
                    } catch (Throwable ignored) {}
                }
            });
        }

        @JavascriptInterface
        public void requestAsync(final String reqId, final String method, final String pathAndQuery,
                                 final String body) {
            // Same as request but runs off the JS thread. The result JSON is passed as a quoted
            // string to the global __allInBridgeDone, so the page must parse it; a validation
            // rejection also arrives this way, as a status-400 result.
            if (reqId == null) return;
            if (!bridgeAllowed()) return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String result = doRequest(method, pathAndQuery, body);
                    final String script = "__allInBridgeDone("
                            + JSONObject.quote(reqId) + "," + JSONObject.quote(result) + ")";
                    final WebView view = webView;
                    if (view != null) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    java.lang.reflect.Method m = WebView.class.getMethod(
                                        "evaluateJavascript", String.class,
                                        Class.forName("android.webkit.ValueCallback"));
                                    if (bridgeAllowed()) m.invoke(view, script, null);
                                } catch (Throwable ignored) {}
                            }
                        });
                    }
                }
            }).start();
        }

        /**
         * Builds the status-400 rejection object; if JSONObject throws, a fixed literal without
         * the reason is returned.
         */
        private String bridgeRejected(String reason) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", 400);
                ret.put("body", "");
                ret.put("error", "bridge request rejected: " + reason);
                return ret.toString();
            } catch (Exception ex) {
                return "{\"status\":400,\"body\":\"\",\"error\":\"bridge request rejected\"}";
            }
        }

        // Plain HTTP/1.1 request to the local gateway over a raw socket
        private String doRequest(String method, String pathAndQuery, String body) {
            // A rejected method or path never opens a socket; doRequest returns the bridgeRejected
            // JSON instead.
            BridgeRequestValidator.Request request;
            try {
                request = BridgeRequestValidator.validate(method, pathAndQuery);
            } catch (IllegalArgumentException rejected) {
                return bridgeRejected(rejected.getMessage());
            }

            Socket socket = null;
            try {
                byte[] payload = body == null ? new byte[0] : body.getBytes("UTF-8");
                socket = new Socket();
                // Connect waits at most 3000 ms and each read at most 90000 ms; a timeout ends in
                // the catch, which returns status 0 with the error text.
                socket.connect(new InetSocketAddress("127.0.0.1", 3425), 3000);
                socket.setSoTimeout(90000);

                StringBuilder head = new StringBuilder();
                head.append(request.method).append(' ').append(request.pathAndQuery).append(" HTTP/1.1\r\n");
                head.append("Host: 127.0.0.1:3425\r\n");
                head.append("Origin: null\r\n");
                // Connection: close makes the gateway end the stream after one response, which is
                // what lets the read loop below stop at end of stream. Content-Length is always
                // sent, 0 for no body, while Content-Type is added only when there is a payload.
                head.append("Connection: close\r\n");
                head.append("X-All-In-Bridge: 1\r\n");
                String managementCredential = GatewayManagementCredential.get();
                // Each credential header is added only when its value is non-empty, so the gateway
                // sees no management or Bearer header when none is set.
                if (!managementCredential.isEmpty()) {
                    head.append("X-All-In-Management: ").append(managementCredential).append("\r\n");
                }
                String gwKey = GatewayAuthKeyHolder.get();
                if (gwKey != null && !gwKey.isEmpty()) {
                    head.append("Authorization: Bearer ").append(gwKey).append("\r\n");
                }
                if (payload.length > 0) {
                    head.append("Content-Type: application/json; charset=utf-8\r\n");
                }
                head.append("Content-Length: ").append(payload.length).append("\r\n\r\n");

                OutputStream os = socket.getOutputStream();
                os.write(head.toString().getBytes("UTF-8"));
                if (payload.length > 0) os.write(payload);
                os.flush();

                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                InputStream is = socket.getInputStream();
                byte[] tmp = new byte[8192];
                int n;
                while ((n = is.read(tmp)) > 0) buf.write(tmp, 0, n);
                byte[] all = buf.toByteArray();

                // ISO-8859-1 maps each byte to exactly one char, so the index of the blank line in
                // raw is also the byte offset in all, which is why split + 4 can cut the body from
                // the byte array.
                String raw = new String(all, "ISO-8859-1");
                int split = raw.indexOf("\r\n\r\n");
                if (split < 0) throw new IOException("bad response");
                String headerPart = raw.substring(0, split);
                int status = 200;
                try {
                    // Takes the three characters after the first space of the status line:
                    // "HTTP/1.1 404 Not Found" gives 404. If parsing fails, status stays 200.
                    int sp = headerPart.indexOf(' ');
                    if (sp > 0) status = Integer.parseInt(headerPart.substring(sp + 1, sp + 4).trim());
                } catch (Exception ignore) { }
                // Matches only the lowercase text with a single space after the colon; any other
                // spacing is read as a plain body.
                boolean chunked = headerPart.toLowerCase().contains("transfer-encoding: chunked");
                byte[] bodyBytes = Arrays.copyOfRange(all, split + 4, all.length);
                String text;
                if (chunked) {
                    // Decode chunked transfer encoding; stops at the last chunk or malformed data
                    ByteArrayOutputStream decoded = new ByteArrayOutputStream();
                    // Trace for the body "5\r\nhello\r\n0\r\n\r\n": the CRLF is found at 1, size
                    // 5, data runs from 3 to 8, "hello" is written and pos moves to 10; the next
                    // size is 0, so the loop stops. Chunk extensions after ';' are dropped, a
                    // chunk longer than the remaining bytes is cut at the end, and trailers are
                    // ignored.
                    int pos = 0;
                    while (pos < bodyBytes.length) {
                        int nl = indexOfCrLf(bodyBytes, pos);
                        if (nl < 0) break;
                        String sizeStr = new String(bodyBytes, pos, nl - pos, "ISO-8859-1").trim();
                        int semi = sizeStr.indexOf(';');
                        if (semi > 0) sizeStr = sizeStr.substring(0, semi);
                        int size;
                        try { size = Integer.parseInt(sizeStr, 16); } catch (Exception e) { break; }
                        if (size <= 0) break;
                        pos = nl + 2;
                        int end = Math.min(pos + size, bodyBytes.length);
                        decoded.write(bodyBytes, pos, end - pos);
                        pos = end + 2;
                    }
                    // Decoding to UTF-8 only after all chunks are joined keeps a multi-byte
                    // character that spans two chunks intact.
                    text = new String(decoded.toByteArray(), "UTF-8");
                } else {
                    text = new String(bodyBytes, "UTF-8");
                }
                // Success returns {status, body}; any exception instead returns status 0, an empty
                // body and the exception's text.
                JSONObject ret = new JSONObject();
                ret.put("status", status);
                ret.put("body", text);
                return ret.toString();
            } catch (Throwable t) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("status", 0);
                    ret.put("body", "");
                    ret.put("error", String.valueOf(t));
                    return ret.toString();
                } catch (Exception ignore) {
                    return "{\"status\":0,\"body\":\"\"}";
                }
            } finally {
                // The socket is closed on every path, including validation-free failures during
                // connect or read.
                if (socket != null) {
                    try { socket.close(); } catch (Exception ignore) {}
                }
            }
        }

        /**
         * Returns the index of the first CR LF pair at or after from, or -1; the i + 1 bound keeps
         * the lookahead inside the array.
         */
        private int indexOfCrLf(byte[] data, int from) {
            for (int i = from; i + 1 < data.length; i++) {
                if (data[i] == '\r' && data[i + 1] == '\n') return i;
            }
            return -1;
        }
    }
}
