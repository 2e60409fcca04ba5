package com.ralvevio.allin;

import android.content.Context;
import android.util.Log;

import fi.iki.elonen.AllInRawHeaderInputStream;
import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway's HTTP server on port 3425: access checks, the management API and the public
 * dashboard assets. It owns config.json while it runs; every save goes through
 * AtomicConfigFile, and a restore retires it before it is stopped.
 */
public class GatewayServer extends NanoHTTPD {
    /** Longer than NanoHTTPD's 5 s, so idle keep-alive clients outlive the 10 s header deadline. */
    private static final int SOCKET_TIMEOUT_MS = 60_000;
    private static final int CONFIG_LIMIT = 4 * 1024 * 1024;
    private static final String DEFAULT_CONFIG = "{\"server\":{},\"providers\":[]}";

    /** Where the listener binds, and why. action is "none" unless something needs the user. */
    static final class ListenPlan {
        final String host;
        final int port;
        final String action;
        final String note;
        final boolean loopbackOnlyRequested;

        ListenPlan(String host, int port, String action, String note, boolean loopbackOnlyRequested) {
            this.host = host;
            this.port = port;
            this.action = action;
            this.note = note;
            this.loopbackOnlyRequested = loopbackOnlyRequested;
        }

        boolean loopback() { return "127.0.0.1".equals(host); }

        boolean actionRequired() { return !"none".equals(action); }
    }

    private final Context context;
    private final File filesDir;
    private final File configFile;
    private final ListenPlan plan;
    private final ForwardRequestGate gate = new ForwardRequestGate();
    private final String instanceId = UUID.randomUUID().toString();
    private final Object configLock = new Object();
    private JSONObject config;
    private volatile boolean retired;

    /**
     * Every address answers 127.0.0.1 (HealthProbe's fixed URL). server.loopbackOnly keeps the LAN
     * out; a config that can't be read keeps it out too, until it is repaired.
     */
    static ListenPlan planListen(File config, int port) {
        if (config == null || !config.exists()) return new ListenPlan("0.0.0.0", port, "none", "", false);
        try {
            JSONObject root = new JSONObject(new String(BackupFiles.readFile(config, CONFIG_LIMIT), StandardCharsets.UTF_8));
            JSONObject server = root.optJSONObject("server");
            boolean loopbackOnly = server != null && server.optBoolean("loopbackOnly", false);
            return loopbackOnly ? new ListenPlan("127.0.0.1", port, "none", "", true)
                : new ListenPlan("0.0.0.0", port, "none", "", false);
        } catch (Exception e) {
            return new ListenPlan("127.0.0.1", port, "repairConfig", "config.json 无法读取，暂时只监听 127.0.0.1", false);
        }
    }

    public GatewayServer(Context context, ListenPlan plan) {
        super(plan.host, plan.port);
        this.context = context;
        this.plan = plan;
        this.filesDir = context.getFilesDir();
        this.configFile = new File(filesDir, "config.json");
        GatewayAuthKeyHolder.init(filesDir);
        synchronized (configLock) {
            config = loadConfig();
            applyConfig(config);
        }
    }

    private JSONObject loadConfig() {
        try {
            if (!configFile.exists()) {
                AtomicConfigFile.write(configFile, DEFAULT_CONFIG);
                return new JSONObject(DEFAULT_CONFIG);
            }
            return new JSONObject(new String(BackupFiles.readFile(configFile, CONFIG_LIMIT), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w("Magpie", "config.json unreadable: " + e.getClass().getSimpleName());
            try {
                return new JSONObject(DEFAULT_CONFIG);
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    /** The settings that live outside the config object, applied at load and after every save. */
    private void applyConfig(JSONObject cfg) {
        try {
            NetworkPolicy.configure(cfg.optJSONObject("network"));
        } catch (IllegalArgumentException e) {
            NetworkPolicy.block();
        }
    }

    @Override
    public void start() throws IOException {
        start(SOCKET_TIMEOUT_MS, true);
    }

    @Override
    protected ClientHandler createClientHandler(Socket socket, InputStream input) {
        OutputStream output;
        try {
            output = socket.getOutputStream();
        } catch (IOException e) {
            output = new ByteArrayOutputStream();
        }
        return super.createClientHandler(socket, new AllInRawHeaderInputStream(input, output));
    }

    /** Gzip would buffer event streams; the gateway is reached over loopback or the LAN anyway. */
    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    ListenPlan listenPlan() { return plan; }

    int activeForwardRequests() { return gate.active(); }

    boolean beginIdleRecovery() { return gate.beginRecovery(); }

    String healthInstanceId() { return instanceId; }

    /** The bytes durably in config.json: every save is written through before it is answered. */
    byte[] backupDurableConfig() throws Exception {
        synchronized (configLock) {
            return BackupFiles.readFile(configFile, CONFIG_LIMIT);
        }
    }

    /** From now on nothing is persisted and config changes are refused. */
    void retireForRestore() {
        retired = true;
    }

    /** The LAN IPv4 address, or 127.0.0.1 when there is none. */
    static String getLocalIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return "127.0.0.1";
    }

    /** Deep equality of org.json values (Android's org.json has no similar()); null equals JSON null. */
    static boolean jsonEquivalent(Object a, Object b) {
        if (a == null || a == JSONObject.NULL) return b == null || b == JSONObject.NULL;
        if (b == null || b == JSONObject.NULL) return false;
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject) a, y = (JSONObject) b;
            if (x.length() != y.length()) return false;
            for (Iterator<String> keys = x.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!y.has(key) || !jsonEquivalent(x.opt(key), y.opt(key))) return false;
            }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a, y = (JSONArray) b;
            if (x.length() != y.length()) return false;
            for (int i = 0; i < x.length(); i++) if (!jsonEquivalent(x.opt(i), y.opt(i))) return false;
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return a.toString().equals(b.toString());
            }
        }
        return a.equals(b);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        if (!GatewayAccessPolicy.originAllowed(headers)) return closing(error(403, "来源或 Host 不被允许"));
        String path = GatewayAccessPolicy.canonical(session.getUri());
        if (!GatewayAccessPolicy.known(path)) return closing(error(404, "未知路径"));
        if (GatewayAccessPolicy.management(path) && !GatewayAccessPolicy.managementCredential(headers)) {
            String reason = GatewayManagementCredential.error();
            return closing(error(401, reason.isEmpty() ? "缺少或错误的管理凭据" : reason));
        }
        if (GatewayAccessPolicy.model(path) && !clientKeyAccepted(headers)) return closing(error(401, "API Key 无效"));
        IngressBody.Result body = IngressBody.read(session.getInputStream(), headers, session.getMethod().name(), IngressBody.DEFAULT_LIMIT);
        if (!body.ok()) return closing(error(body.status, body.message));
        try {
            return route(session, path, body.text);
        } catch (Exception e) {
            Log.w("Magpie", "Request failed: " + path + " " + e.getClass().getSimpleName());
            return error(500, "内部错误：" + e.getClass().getSimpleName());
        }
    }

    private boolean clientKeyAccepted(Map<String, String> headers) {
        String key;
        synchronized (configLock) {
            JSONObject server = config.optJSONObject("server");
            key = server == null ? "" : server.optString("authKey", "").trim();
        }
        if (key.isEmpty()) return true;
        String auth = headers.get("authorization");
        String presented = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : headers.get("x-api-key");
        return presented != null && java.security.MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8), presented.trim().getBytes(StandardCharsets.UTF_8));
    }

    private Response route(IHTTPSession session, String path, String body) throws Exception {
        Method method = session.getMethod();
        if ("/api/health".equals(path)) {
            return json(200, new JSONObject().put("ok", true).put("service", "com.ralvevio.allin").put("instance", instanceId));
        }
        if ("/api/status".equals(path) && method == Method.GET) {
            JSONObject status = GatewayService.healthStatus(context);
            status.put("keepAlive", KeepAliveScheduler.status(context));
            status.put("network", NetworkPolicy.current().toJson());
            return json(200, status);
        }
        if ("/api/config".equals(path) && method == Method.GET) {
            synchronized (configLock) {
                return json(200, config);
            }
        }
        if ("/api/config".equals(path) && method == Method.PUT) return saveConfig(body);
        if ("/api/permissions".equals(path) && method == Method.GET) return json(200, PermissionCenter.status(context));
        if ("/api/permissions/ack".equals(path) && method == Method.POST) {
            JSONObject ack = object(body);
            Object target = ack == null ? null : ack.opt("target"), done = ack == null ? null : ack.opt("done");
            if (!(target instanceof String) || !(done instanceof Boolean)) return error(400, "需要 target 和 done");
            if (!PermissionCenter.setAck(context, (String) target, (Boolean) done)) return error(500, "保存失败");
            return json(200, new JSONObject().put("ok", true));
        }
        if ("/api/keepalive/tick".equals(path) && method == Method.POST) {
            KeepAliveScheduler.tickNow(context);
            return json(200, new JSONObject().put("ok", true));
        }
        if (GatewayAccessPolicy.publicRoute(path)) return asset(path);
        return error(404, "未知路径");
    }

    /**
     * Replaces the whole config. It must pass the backup schema, so every saved config can be
     * exported and restored.
     */
    private Response saveConfig(String body) throws Exception {
        JSONObject next;
        try {
            next = EncryptedConfigBackup.validateConfig(body.getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            return error(400, "配置无效：" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
        synchronized (configLock) {
            if (retired) return error(503, "正在恢复配置，请稍后重试");
            JSONObject oldServer = config.optJSONObject("server"), newServer = next.optJSONObject("server");
            AtomicConfigFile.write(configFile, next.toString());
            config = next;
            applyConfig(next);
            if (!jsonEquivalent(oldServer == null ? null : oldServer.opt("authKey"), newServer.opt("authKey")))
                GatewayAuthKeyHolder.invalidate();
            return json(200, new JSONObject().put("ok", true));
        }
    }

    private Response asset(String path) {
        String name = "/".equals(path) || "/index.html".equals(path) ? "dashboard.html"
            : path.startsWith("/favicon.") ? "icon.png" : path.substring(1);
        try (InputStream in = context.getAssets().open(name)) {
            byte[] bytes = BackupFiles.read(in, 16 * 1024 * 1024);
            String mime = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".svg") ? "image/svg+xml" : "image/png";
            return newFixedLengthResponse(status(200), mime, new java.io.ByteArrayInputStream(bytes), bytes.length);
        } catch (IOException e) {
            return error(404, "未找到");
        }
    }

    /** The request body as a JSON object, or null when it is not one. */
    static JSONObject object(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    Response.IStatus status(int code) {
        Response.IStatus known = Response.Status.lookup(code);
        return known != null ? known : new UpstreamErrorStatus(this, code);
    }

    Response json(int code, Object body) {
        return newFixedLengthResponse(status(code), "application/json; charset=utf-8", body.toString());
    }

    Response error(int code, String message) {
        try {
            return json(code, new JSONObject().put("error", message));
        } catch (JSONException e) {
            return json(code, "{\"error\":\"\"}");
        }
    }

    /** For answers given before the body was read: the connection can't be reused. */
    private static Response closing(Response r) {
        r.closeConnection(true);
        return r;
    }
}
