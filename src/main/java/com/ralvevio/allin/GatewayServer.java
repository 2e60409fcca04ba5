/*
 * Runs the gateway's HTTP server on NanoHTTPD. serve() checks the origin, the path and the
 * management credential, then sends model routes to model(), which reads the body under a
 * RequestContext deadline, holds the ForwardRequestGate and runs forward(); other routes get their
 * body read here and are dispatched by route(). forward() chooses targets and credentials and
 * calls tryTarget() for each attempt, and sendOnce() with its per-protocol helpers converts the
 * request to the provider's wire form and the answer back, through Chat (hub) or in the provider's
 * own form. The live config object is guarded by configLock: every change writes a new copy
 * through AtomicConfigFile and then replaces it, and after retireForRestore() writes are refused.
 * Each attempt becomes a UsageLedger row through Attempt.
 */
package com.ralvevio.allin;

import android.content.Context;
import android.util.Log;

import fi.iki.elonen.AllInRawHeaderInputStream;
import fi.iki.elonen.AllInTrackedResponse;
import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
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
    /**
     * Cap on reading config.json, 4 MiB; a larger file fails to load.
     */
    private static final int CONFIG_LIMIT = 4 * 1024 * 1024;
    /**
     * Written when config.json is absent and used in memory when it can't be read.
     */
    private static final String DEFAULT_CONFIG = "{\"server\":{},\"providers\":[]}";
    /**
     * A held streamed answer gets its first heartbeat after 2 s of waiting, then one every 10 s.
     */
    private static final long HEARTBEAT_FIRST_MS = 2_000, HEARTBEAT_INTERVAL_MS = 10_000;
    /** Cline's OpenAI-compatible API (the host ProviderEndpointProbe lists for cline). */
    private static final String CLINE_API = "https://api.cline.bot/api/v1";
    /** Loomy's chat gateway (the endpoint ProviderEndpointProbe lists for loomy). */
    private static final String LOOMY_API = "https://loomyad.xunfei.cn/api/v1";

    /** Where the listener binds, and why. action is "none" unless something needs the user. */
    static final class ListenPlan {
        final String host;
        final int port;
        /**
         * "none", or "repairConfig" when config.json could not be read.
         */
        final String action;
        final String note;
        /**
         * True only when the config asked for loopback, which tells a deliberate loopback listener
         * apart from the repair fallback.
         */
        final boolean loopbackOnlyRequested;

        ListenPlan(String host, int port, String action, String note, boolean loopbackOnlyRequested) {
            this.host = host;
            this.port = port;
            this.action = action;
            this.note = note;
            this.loopbackOnlyRequested = loopbackOnlyRequested;
        }

        /**
         * True both for a requested loopback listener and for the unreadable-config fallback.
         */
        boolean loopback() { return "127.0.0.1".equals(host); }

        boolean actionRequired() { return !"none".equals(action); }
    }

    private final Context context;
    private final File filesDir;
    private final File configFile;
    private final ListenPlan plan;
    /**
     * Counts forwards in flight and can stop admitting new ones while a recovery runs.
     */
    private final ForwardRequestGate gate = new ForwardRequestGate();
    /**
     * Random per server object; /api/health reports it, so a client can tell that a new server
     * replaced the old one.
     */
    private final String instanceId = UUID.randomUUID().toString();
    private final Object configLock = new Object();
    /**
     * Replaced as a whole and never edited in place; it is only read or replaced under configLock,
     * and callers that need to change or keep it take configSnapshot().
     */
    private JSONObject config;
    /**
     * Volatile because TraeControl's host reads it without taking configLock.
     */
    private volatile boolean retired;
    private final ProviderQuirks.Snapshot quirks;
    private final GatewayQuirksBridge rules;
    private final MiniMaxAuth miniMax;
    private final AccountTokenCoordinator tokens = new AccountTokenCoordinator();
    /**
     * Raccoon token refreshes go out through raccoonRefreshPost and are committed through
     * accountStore, passed in at each call.
     */
    private final RaccoonRefreshService raccoonRefresh = new RaccoonRefreshService(tokens, this::raccoonRefreshPost);
    /**
     * Raccoon browser sign-ins in progress, by flow id; polls read them and /auth/callback
     * searches them for the flow whose state matches.
     */
    private final Map<String, RaccoonLogin> raccoonLogins = new java.util.concurrent.ConcurrentHashMap<>();
    /** One refusal memory for every ZCode send: a 3012 or an edge block holds the account or network. */
    private final ZCodeRefusalPolicy zcodeRefusals = new ZCodeRefusalPolicy();
    /** Trae CN's sign-in, models, check-in and leases over the live config; config generations counted for its writes. */
    private final TraeControl traeControl;
    /**
     * Bumped by applyConfig on the initial load and after every save; volatile so TraeControl can
     * read it without the lock.
     */
    private volatile long configEpoch;
    /** Qoder device sign-ins waiting for the user's approval, by flow id. */
    private final Map<String, JSONObject> qoderLogins = new java.util.concurrent.ConcurrentHashMap<>();
    private static final String ZCODE_GIFT_MESSAGES = ZCodeAuth.GIFT_BASE + "/anthropic/v1/messages";
    private static final String RACCOON = "https://" + RaccoonLoginUrl.HOST;
    private final OutboundLimiter limiter = new OutboundLimiter(512, 256);
    private final SessionAffinity affinity = new SessionAffinity();
    private final RecentUsageScheduler scheduler = new RecentUsageScheduler();
    /** Resting model keys (AccountRotation.restKey) until a wall-clock time. */
    private final Map<String, Long> rests = new java.util.concurrent.ConcurrentHashMap<>();
    /** Per upstream host: the adaptive extra interval and the successes since the last rate limit. */
    private final Map<String, long[]> pacing = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Runs forwards whose answers are held with heartbeats; the threads are daemons, so they don't
     * keep the process alive.
     */
    private final java.util.concurrent.ExecutorService held = java.util.concurrent.Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "gateway-held");
        t.setDaemon(true);
        return t;
    });

    /**
     * Every address answers 127.0.0.1 (HealthProbe's fixed URL). server.loopbackOnly keeps the LAN
     * out; a config that can't be read keeps it out too, until it is repaired.
     */
    static ListenPlan planListen(File config, int port) {
        // A first run has no config and nothing asked for loopback, so the listener takes every
        // interface.
        if (config == null || !config.exists()) return new ListenPlan("0.0.0.0", port, "none", "", false);
        try {
            // Parse errors fall to the catch below, which keeps the listener on loopback until the
            // file is repaired.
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
        // Binds the address the plan chose.
        super(plan.host, plan.port);
        this.context = context;
        this.plan = plan;
        this.filesDir = context.getFilesDir();
        this.configFile = new File(filesDir, "config.json");
        // The auth key holder, privacy masker and usage ledger are initialized before the config
        // is loaded.
        GatewayAuthKeyHolder.init(filesDir);
        PrivacyMasker.initialize(filesDir);
        UsageLedger.init(filesDir);
        try {
            // The built-in rules must parse; failing to do so stops the server from being
            // constructed.
            quirks = ProviderQuirks.parse(ProviderQuirks.BUILTIN);
        } catch (Exception e) {
            throw new IllegalStateException("built-in rules", e);
        }
        GatewayQuirksBridge bridge = null;
        try {
            // Rule updates are optional: with rules null, model() uses the built-in snapshot and
            // /api/quirks reports updates as disabled.
            bridge = GatewayQuirksBridge.create(context, ProviderQuirks.BUILTIN);
        } catch (Exception e) {
            Log.w("Magpie", "Rule updates unavailable: " + e.getClass().getSimpleName());
        }
        rules = bridge;
        // MiniMaxAuth reads accounts from a snapshot and replaces tokens only through the
        // compare-and-set below.
        miniMax = new MiniMaxAuth(filesDir, new MiniMaxAuth.Accounts() {
            @Override public JSONObject read(String id) throws Exception {
                return account(configSnapshot(), "minimax-code", id);
            }

            @Override public boolean replace(String id, MiniMaxLifecycle.Credentials expected, MiniMaxLifecycle.Credentials next) throws Exception {
                // editConfig() answers true even when the account didn't match, so the flag set
                // inside the edit is what reports a replacement.
                boolean[] replaced = new boolean[1];
                return editConfig(cfg -> {
                    JSONObject a = account(cfg, "minimax-code", id);
                    // Compare-and-set: the new tokens go in only while access (or the older token
                    // field), refresh and expires still equal what the refresh started from; if
                    // another refresh already wrote, nothing changes.
                    if (a == null || !a.optString("access", a.optString("token", "")).equals(expected.access)
                            || !a.optString("refresh").equals(expected.refresh) || a.optLong("expires", 0) != expected.expires) return;
                    // The new access token goes into whichever field the account already uses.
                    a.put(a.has("access") ? "access" : "token", next.access).put("refresh", next.refresh).put("expires", next.expires);
                    replaced[0] = true;
                }) && replaced[0];
            }
        });
        // Loading and applying under the lock gives the first config generation before TraeControl
        // or any request can read it.
        synchronized (configLock) {
            config = loadConfig();
            applyConfig(config);
        }
        // TraeControl reads the live config object, not a copy, and saves whole new objects
        // through the same write-then-replace order as editConfig.
        traeControl = new TraeControl(new TraeControl.Host() {
            @Override public JSONObject config() { return config; }
            @Override public boolean save(JSONObject next) {
                synchronized (configLock) {
                    // retired is checked under the same lock as retireForRestore's readers use, so
                    // a save either lands before a restore begins or is refused.
                    if (retired) return false;
                    try {
                        // The file is written before memory changes; a failed write answers false
                        // and leaves the live config as it was.
                        AtomicConfigFile.write(configFile, next.toString());
                    } catch (Exception e) {
                        return false;
                    }
                    config = next;
                    applyConfig(next);
                    return true;
                }
            }
            @Override public boolean retired() { return retired; }
            @Override public long epoch() { return configEpoch; }
            @Override public Object lock() { return configLock; }
        });
    }

    private JSONObject loadConfig() {
        try {
            // On first run the default is written to disk, then returned.
            if (!configFile.exists()) {
                AtomicConfigFile.write(configFile, DEFAULT_CONFIG);
                return new JSONObject(DEFAULT_CONFIG);
            }
            // Any read or parse failure goes to the catch below.
            return new JSONObject(new String(BackupFiles.readFile(configFile, CONFIG_LIMIT), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // The file is not rewritten here; planListen keeps the listener on loopback while it
            // stays unreadable, and the next successful save replaces it.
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
        // Each load or save is one generation; TraeControl compares generations around its own
        // writes.
        configEpoch++;
        try {
            // A network section that NetworkPolicy.configure rejects with IllegalArgumentException
            // leads to NetworkPolicy.block() instead.
            NetworkPolicy.configure(cfg.optJSONObject("network"));
        } catch (IllegalArgumentException e) {
            NetworkPolicy.block();
        }
    }

    @Override
    public void start() throws IOException {
        // The second argument makes the listener threads daemons.
        start(SOCKET_TIMEOUT_MS, true);
    }

    @Override
    protected ClientHandler createClientHandler(Socket socket, InputStream input) {
        // The socket's output stream is handed to AllInRawHeaderInputStream with the input; if it
        // can't be had, a throwaway buffer lets the handler still be built.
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

    /**
     * The number of model forwards holding the gate right now.
     */
    int activeForwardRequests() { return gate.active(); }

    /**
     * Asks the gate to stop admitting forwards; its answer says whether recovery may start.
     */
    boolean beginIdleRecovery() { return gate.beginRecovery(); }

    String healthInstanceId() { return instanceId; }

    /** The bytes durably in config.json: every save is written through before it is answered. */
    byte[] backupDurableConfig() throws Exception {
        // Read under configLock, so a backup never interleaves with a save.
        synchronized (configLock) {
            return BackupFiles.readFile(configFile, CONFIG_LIMIT);
        }
    }

    /** From now on nothing is persisted and config changes are refused. */
    void retireForRestore() {
        // Set first, so any save that takes the lock afterwards is refused; the server keeps
        // answering until stop() is called.
        retired = true;
        if (rules != null) rules.close();
        traeControl.close();
    }

    @Override
    public void stop() {
        if (rules != null) rules.close();
        traeControl.close();
        super.stop();
    }

    /** The LAN IPv4 address, or 127.0.0.1 when there is none. */
    static String getLocalIpAddress() {
        try {
            // The first IPv4 address of the first interface that is up and not loopback, in the
            // order the platform lists them.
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
        // null and JSON null are treated as equal to each other and to nothing else.
        if (a == null || a == JSONObject.NULL) return b == null || b == JSONObject.NULL;
        if (b == null || b == JSONObject.NULL) return false;
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject) a, y = (JSONObject) b;
            // Equal sizes plus every key of x being present and equivalent in y means both objects
            // have the same keys.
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
                // Numbers compare by value through BigDecimal: Integer 5 equals Long 5, and 1
                // equals 1.0.
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                // Values whose text BigDecimal can't parse, such as NaN or Infinity, fall back to
                // comparing their text.
                return a.toString().equals(b.toString());
            }
        }
        // Strings and booleans compare with equals.
        return a.equals(b);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        // Checks run in this order: origin and Host, known path, management credential, then the
        // client key on model routes. Answers given before the body is read close the connection.
        if (!GatewayAccessPolicy.originAllowed(headers)) return closing(error(403, "来源或 Host 不被允许"));
        String path = GatewayAccessPolicy.canonical(session.getUri());
        if (!GatewayAccessPolicy.known(path)) return closing(error(404, "未知路径"));
        // A management path needs its credential; GatewayManagementCredential.error() supplies a
        // more specific reason when it has one.
        if (GatewayAccessPolicy.management(path) && !GatewayAccessPolicy.managementCredential(headers)) {
            String reason = GatewayManagementCredential.error();
            return closing(error(401, reason.isEmpty() ? "缺少或错误的管理凭据" : reason));
        }
        // Model routes read their own body later, under the request's deadline, so it is not read
        // here.
        if (GatewayAccessPolicy.model(path)) {
            if (!clientKeyAccepted(headers)) return closing(clientError(clientProtocol(path), 401, "API Key 无效", "invalid_api_key", FailureLayers.Kind.LOCAL_REJECTION));
            return model(session, path, headers);
        }
        // Other routes have their body read here under the default limit, before routing.
        IngressBody.Result body = IngressBody.read(session.getInputStream(), headers, session.getMethod().name(), IngressBody.DEFAULT_LIMIT);
        if (!body.ok()) return closing(error(body.status, body.message));
        try {
            return route(session, path, body.text);
        } catch (Exception e) {
            Log.w("Magpie", "Request failed: " + path + " " + e.getClass().getSimpleName());
            // Unexpected failures answer 500 with the exception's class name only; the connection
            // stays reusable because the body was read.
            return error(500, "内部错误：" + e.getClass().getSimpleName());
        }
    }

    private boolean clientKeyAccepted(Map<String, String> headers) {
        String key;
        synchronized (configLock) {
            // The client key is read under the lock, so a concurrent save can't be seen
            // half-applied.
            JSONObject server = config.optJSONObject("server");
            key = server == null ? "" : server.optString("authKey", "").trim();
        }
        // With no authKey configured every client is accepted.
        if (key.isEmpty()) return true;
        String auth = headers.get("authorization");
        // The Bearer prefix matches case-insensitively ("bearer abc" gives "abc"); without it the
        // x-api-key header is used.
        String presented = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : headers.get("x-api-key");
        // MessageDigest.isEqual compares the UTF-8 bytes of both trimmed values in time that does
        // not depend on where they first differ.
        return presented != null && java.security.MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8), presented.trim().getBytes(StandardCharsets.UTF_8));
    }

    private Response route(IHTTPSession session, String path, String body) throws Exception {
        Method method = session.getMethod();
        // Health answers any method with the instance id, so probes can tell restarts apart.
        if ("/api/health".equals(path)) {
            return json(200, new JSONObject().put("ok", true).put("service", "com.ralvevio.allin").put("instance", instanceId));
        }
        if ("/api/status".equals(path) && method == Method.GET) {
            JSONObject status = GatewayService.healthStatus(context);
            status.put("keepAlive", KeepAliveScheduler.status(context));
            status.put("network", NetworkPolicy.current().toJson());
            JSONObject paced = new JSONObject();
            // Each host's adaptive pacing state: the extra interval and the success count since
            // its last rate limit.
            for (Map.Entry<String, long[]> e : pacing.entrySet()) paced.put(e.getKey(), AdaptivePacing.describe(e.getValue()[0], (int) e.getValue()[1]));
            status.put("pacing", paced);
            status.put("resilience", PatiencePolicy.parse(configSnapshot().optJSONObject("resilience")).json());
            return json(200, status);
        }
        if ("/api/config".equals(path) && method == Method.GET) {
            synchronized (configLock) {
                // The live object is serialized while the lock is held, so a concurrent save can't
                // be seen mid-change.
                return json(200, config);
            }
        }
        // PUT replaces the whole config through saveConfig's validation.
        if ("/api/config".equals(path) && method == Method.PUT) return saveConfig(body);
        if (path.startsWith("/api/usage/") || "/api/stats".equals(path)) return usage(session, path);
        if ("/api/models".equals(path) && method == Method.GET) return json(200, catalog());
        if (method == Method.POST && (path.startsWith("/api/auth/loomy/") || "/api/account-ops/loomy/checkin".equals(path))) return loomy(path, body);
        // init must be a POST and poll a GET; other methods fall through to the later routes.
        if (("/api/auth/raccoon/init".equals(path) && method == Method.POST) || ("/api/auth/raccoon/poll".equals(path) && method == Method.GET))
            return raccoonLogin(path, session);
        if (path.startsWith("/api/auth/trae-cn/") || path.startsWith("/api/trae/") || "/api/trae-cn/account".equals(path)) return trae(session, path, body);
        if (path.startsWith("/api/auth/qoder_cn/") || "/api/qoder_cn/sync-models".equals(path)) return qoder(session, path, body);
        if (path.startsWith("/api/auth/zcode/") || path.startsWith("/api/zcode/gift")) return zcode(session, path, body);
        if ("/api/account-ops/raccoon/checkin".equals(path) && method == Method.POST) {
            // An unparsable body gives an empty accountId, which ensureFresh won't find.
            JSONObject request = object(body);
            String accountId = request == null ? "" : request.optString("accountId");
            // A 60 s request context and its network scope cover the refresh and the check-in.
            try (RequestContext ctx = new RequestContext("raccoon-checkin", NetworkPolicy.capture(), 60_000L);
                 NetworkPolicy.Scope scope = NetworkPolicy.use(ctx.network)) {
                // ensureFresh refreshes the token first when it is close to expiry and answers
                // null for an unknown account.
                JSONObject account = raccoonRefresh.ensureFresh(accountId, accountStore);
                if (account == null) return error(404, "没有这个账号");
                return json(200, new RaccoonAccountService(raccoonTransport(account.optString("access", account.optString("token")))).checkIn(System.currentTimeMillis()).put("ok", true));
            } catch (RaccoonAccountService.Failure f) {
                // An expired sign-in is flagged signInRequired, which makes credentials() skip the
                // account when forwarding.
                if (f.expired) markSignInRequired(accountId);
                return error(f.expired ? 401 : 502, f.expired ? "Raccoon 账号需要重新登录" : f.getMessage());
            }
        }
        if ("/auth/callback".equals(path)) {
            // A callback that reached the gateway's port goes to the open flow whose state it carries.
            String state = session.getParms().get("state");
            // A callback is accepted by the open flow whose state it carries and which accepts the
            // same query rebuilt on its own loopback port.
            for (RaccoonLogin login : raccoonLogins.values())
                if (state != null && state.equals(login.flow.stateForTest())
                        && login.flow.acceptCallbackNavigation("http://127.0.0.1:" + login.flow.portForTest() + "/auth/callback?" + session.getQueryParameterString()))
                    return newFixedLengthResponse(status(200), "text/plain; charset=utf-8", "Authorization received. Return to All In.");
            return error(400, "没有等待这个回调的登录");
        }
        if ("/api/quirks".equals(path) && method == Method.GET)
            return json(200, rules == null ? new JSONObject().put("enabled", false).put("ruleVersion", quirks.ruleVersion) : rules.status());
        if ("/api/quirks/check".equals(path) && method == Method.POST)
            return rules == null ? error(503, "规则更新不可用") : json(200, rules.check());
        if ("/api/probe".equals(path) && method == Method.GET) {
            String provider = session.getParms().get("provider");
            // Only providers ProviderEndpointProbe supports can be probed; the probe runs on the
            // current network snapshot.
            if (!ProviderEndpointProbe.supports(provider)) return error(400, "不支持探测该供应商");
            return json(200, ProviderEndpointProbe.probe(provider, NetworkPolicy.capture()));
        }
        if ("/api/checkin-center".equals(path) && method == Method.GET) {
            // The check-in centre lists every catalog entry with whether its action needs an
            // account.
            JSONArray entries = new JSONArray();
            for (CheckinCenterCatalog.Entry e : CheckinCenterCatalog.entries())
                entries.put(new JSONObject().put("providerId", e.providerId).put("name", e.name).put("action", e.action).put("accountScoped", e.accountScoped));
            return json(200, new JSONObject().put("entries", entries));
        }
        if ("/api/minimax/checkin".equals(path) && method == Method.POST) {
            // Not account-scoped: every usable MiniMax Code account checks in.
            JSONArray results = new JSONArray();
            // Accounts are read from a snapshot, so check-ins don't hold the config lock.
            JSONObject provider = provider(configSnapshot(), "minimax-code");
            JSONArray accounts = provider == null ? null : provider.optJSONArray("accounts");
            try (RequestContext ctx = new RequestContext("minimax-checkin", NetworkPolicy.capture(), 60_000L);
                 NetworkPolicy.Scope scope = NetworkPolicy.use(ctx.network)) {
                // Each account's failure is recorded in its own result and the loop goes on; the
                // overall answer is 200 either way.
                for (int i = 0; accounts != null && i < accounts.length(); i++) {
                    JSONObject a = accounts.optJSONObject(i);
                    if (a == null || !AccountRotation.usable(a)) continue;
                    String id = AccountRotation.accountKey(a);
                    try {
                        JSONObject reply = miniMax.call(id, "POST", "/checkin");
                        results.put(new JSONObject().put("id", id).put("ok", true).put("outcome", reply.optString("outcome", "unknown"))
                            .put("credit", reply.opt("credit") == null ? JSONObject.NULL : reply.opt("credit")));
                    } catch (Exception e) {
                        results.put(new JSONObject().put("id", id).put("ok", false).put("error", e.getClass().getSimpleName() + ": " + e.getMessage()));
                    }
                }
            }
            return json(200, new JSONObject().put("ok", true).put("accounts", results));
        }
        if ("/api/allowance".equals(path) && method == Method.GET) return allowance(session.getParms().get("provider"), session.getParms().get("accountId"));
        if ("/api/models/sync".equals(path) && method == Method.POST) return syncModels(session.getParms().get("provider"));
        if ("/api/permissions".equals(path) && method == Method.GET) return json(200, PermissionCenter.status(context));
        if ("/api/permissions/ack".equals(path) && method == Method.POST) {
            JSONObject ack = object(body);
            // target must be a JSON string and done a JSON boolean; any other type is refused with
            // 400.
            Object target = ack == null ? null : ack.opt("target"), done = ack == null ? null : ack.opt("done");
            if (!(target instanceof String) || !(done instanceof Boolean)) return error(400, "需要 target 和 done");
            if (!PermissionCenter.setAck(context, (String) target, (Boolean) done)) return error(500, "保存失败");
            return json(200, new JSONObject().put("ok", true));
        }
        if ("/api/keepalive/tick".equals(path) && method == Method.POST) {
            KeepAliveScheduler.tickNow(context);
            return json(200, new JSONObject().put("ok", true));
        }
        // Paths known to the access policy but not handled above are served from the app's assets
        // when public.
        if (GatewayAccessPolicy.publicRoute(path)) return asset(path);
        return error(404, "未知路径");
    }

    /** The usage reports of UsageLedger; days and limit are whole numbers from 1. */
    private Response usage(IHTTPSession session, String path) throws JSONException {
        // Every usage report is read-only.
        if (session.getMethod() != Method.GET) return error(405, "只支持 GET");
        if ("/api/usage/heatmap".equals(path)) return json(200, UsageLedger.heatmap());
        boolean recent = "/api/usage/recent".equals(path);
        // positive() gives -1 for a missing or non-numeric value, and n < 1 also refuses zero and
        // negatives.
        int n = positive(session.getParms().get(recent ? "limit" : "days"));
        if (n < 1) return error(400, recent ? "limit 必须是正整数" : "days 必须是正整数");
        switch (path) {
            case "/api/usage/recent": return json(200, UsageLedger.recentRequests(n));
            case "/api/usage/providers": return json(200, UsageLedger.providerStats(n));
            case "/api/usage/hourly": return json(200, UsageLedger.hourlyStats(n));
            case "/api/usage/csv": return newFixedLengthResponse(status(200), "text/csv; charset=utf-8", UsageLedger.csv(n));
            case "/api/stats": {
                String group = session.getParms().get("group");
                // Grouping defaults to provider.
                JSONObject summary = UsageLedger.summary(n, group == null ? "provider" : group);
                // window holds three totals in order: requests, tokens and failed requests.
                long[] window = UsageLedger.windowTotals(n);
                summary.put("window", new JSONObject().put("requests", window[0]).put("tokens", window[1]).put("failed", window[2]));
                return json(200, summary);
            }
            default: return error(404, "未知路径");
        }
    }

    /** Where each provider serves an account's usage, and how the reply becomes an allowance. */
    private static final Map<String, String> USAGE_URLS = new java.util.HashMap<>();
    static {
        // codex, github-copilot and cline report usage at a fixed endpoint; catpaw's is chosen in
        // allowance() from CatPawAuth.BASE.
        USAGE_URLS.put("codex", "https://chatgpt.com/backend-api/wham/usage");
        USAGE_URLS.put("github-copilot", "https://api.github.com/copilot_internal/user");
        USAGE_URLS.put("cline", CLINE_API + "/users/me/balance");
    }

    /** An account's remaining allowance, fetched from its provider. */
    private Response allowance(String providerId, String accountId) throws Exception {
        // Raccoon, Qoder CN, MiniMax Code and Loomy have their own allowance services; the rest go
        // through the shared HTTP path below.
        if ("raccoon".equals(providerId)) {
            try (RequestContext ctx = new RequestContext("allowance", NetworkPolicy.capture(), 30_000L);
                 NetworkPolicy.Scope scope = NetworkPolicy.use(ctx.network)) {
                // The account's token is refreshed first when it is close to expiry.
                JSONObject account = raccoonRefresh.ensureFresh(accountId, accountStore);
                if (account == null) return error(404, "没有这个账号");
                // The balance is reported as remaining credits with no time windows.
                long points = new RaccoonAccountService(raccoonTransport(account.optString("access", account.optString("token")))).balance();
                return json(200, new JSONObject().put("kind", "allowance").put("scope", "account").put("unit", "credits")
                    .put("windows", new JSONArray()).put("remaining", points).put("observedAt", System.currentTimeMillis()));
            } catch (RaccoonAccountService.Failure f) {
                return error(f.expired ? 401 : 502, f.getMessage());
            }
        }
        if ("qoder_cn".equals(providerId)) {
            JSONObject account = account(configSnapshot(), providerId, accountId);
            if (account == null) return error(404, "没有这个账号");
            try (RequestContext ctx = new RequestContext("allowance", NetworkPolicy.capture(), 30_000L);
                 NetworkPolicy.Scope scope = NetworkPolicy.use(ctx.network)) {
                JSONObject envelope = QoderAuth.credits(account);
                // Qoder's credits envelope is reported whole under usage, beside whether it is
                // exhausted and what was spent.
                return json(200, new JSONObject().put("kind", "credits").put("exhausted", QoderCredits.exhausted(envelope))
                    .put("spent", QoderCredits.spent(envelope)).put("usage", envelope.opt("qoderUsage")));
            } catch (QoderAuth.Failure f) {
                return error(f.status == 401 ? 401 : 502, f.getMessage());
            }
        }
        if ("minimax-code".equals(providerId)) {
            if (account(configSnapshot(), providerId, accountId) == null) return error(404, "没有这个账号");
            try (RequestContext ctx = new RequestContext("allowance", NetworkPolicy.capture(), 30_000L);
                 NetworkPolicy.Scope scope = NetworkPolicy.use(ctx.network)) {
                // MiniMax's usage reply is parsed by ProviderAllowance; a reply it can't read
                // answers 502.
                JSONObject allowance = ProviderAllowance.fromMiniMax(miniMax.call(accountId, "GET", "/usage"));
                return allowance == null ? error(502, "额度服务的回包无法识别") : json(200, allowance);
            } catch (Exception e) {
                return error(502, "无法读取 MiniMax 额度：" + e.getClass().getSimpleName());
            }
        }
        if ("loomy".equals(providerId)) {
            JSONObject account = account(configSnapshot(), "loomy", accountId);
            if (account == null) return error(404, "没有这个账号");
            try (RequestContext ctx = new RequestContext("loomy", NetworkPolicy.capture(), 30_000L);
                 NetworkPolicy.Scope scope = NetworkPolicy.use(ctx.network)) {
                // Any wallet figure Loomy leaves out is reported as JSON null.
                LoomyAuth.Wallets w = new LoomyAuth().usage(account.optString("token"));
                return json(200, new JSONObject().put("kind", "wallet").put("unit", "points")
                    .put("permanent", w.permanent == null ? JSONObject.NULL : w.permanent).put("daily", w.daily == null ? JSONObject.NULL : w.daily)
                    .put("dailyLimit", w.dailyLimit == null ? JSONObject.NULL : w.dailyLimit)
                    .put("dailyRemaining", w.dailyRemaining == null ? JSONObject.NULL : w.dailyRemaining));
            } catch (LoomyAuth.Failure f) {
                return error(f.expired ? 401 : 502, f.getMessage());
            }
        }
        // catpaw and the three USAGE_URLS providers are the only ones with an endpoint here; any
        // other id answers 400.
        String url = "catpaw".equals(providerId) ? CatPawAuth.BASE + "/credit" : providerId == null ? null : USAGE_URLS.get(providerId);
        if (url == null) return error(400, "该供应商没有额度查询");
        JSONObject provider = provider(configSnapshot(), providerId), account = null;
        JSONArray accounts = provider == null ? null : provider.optJSONArray("accounts");
        // The loop does not stop at the first match, so with repeated ids the last matching
        // account is used.
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject a = accounts.optJSONObject(i);
            if (a != null && a.optString("id").equals(accountId)) account = a;
        }
        if (account == null) return error(404, "没有这个账号");
        // The access field is preferred over token when both exist.
        String token = account.optString("access", account.optString("token", ""));
        if (token.isEmpty()) return error(400, "账号没有可用的令牌");
        int status;
        String body;
        try (RequestContext ctx = new RequestContext("allowance", NetworkPolicy.capture(), 30_000L);
             NetworkPolicy.Scope scope = NetworkPolicy.use(ctx.network)) {
            HttpURLConnection c = NetworkPolicy.openHttp(url);
            // The connection is registered with the request context for this call.
            ctx.attach(c);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(20_000);
            c.setRequestProperty("Accept", "application/json");
            // github-copilot takes its token with the "token" scheme; the others take Bearer, plus
            // chatgpt-account-id when the account records an accountId.
            if (!"github-copilot".equals(providerId)) {
                c.setRequestProperty("Authorization", "Bearer " + token);
                String chatgptAccount = account.optString("accountId", "");
                if (!chatgptAccount.isEmpty()) c.setRequestProperty("chatgpt-account-id", chatgptAccount);
            } else c.setRequestProperty("Authorization", "token " + token);
            status = c.getResponseCode();
            // readAll closes whichever stream it reads.
            body = readAll(status < 400 ? c.getInputStream() : c.getErrorStream());
        } catch (IOException e) {
            return error(502, "无法连接额度服务：" + e.getClass().getSimpleName());
        }
        // 401 and 403 pass through so the client can tell a sign-in problem apart; every other
        // HTTP error becomes 502.
        if (status >= 400) return error(status == 401 || status == 403 ? status : 502, "额度服务返回 HTTP " + status);
        JSONObject usage = object(body);
        // Only codex, catpaw, cline and github-copilot reach this point, so the last branch parses
        // the github-copilot reply.
        JSONObject allowance = usage == null ? null : "codex".equals(providerId) ? ProviderAllowance.fromCodex(usage)
            : "catpaw".equals(providerId) ? ProviderAllowance.fromCatPaw(usage)
            : "cline".equals(providerId) ? ProviderAllowance.fromCline(usage) : ProviderAllowance.fromCopilot(usage);
        if (allowance == null) return error(502, "额度服务的回包无法识别");
        return json(200, allowance);
    }

    private static int positive(String value) {
        try {
            // The trimmed text is parsed as an int; a value outside the int range throws and gives
            // -1 like any other bad value.
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private JSONObject configSnapshot() throws JSONException {
        synchronized (configLock) {
            // A deep copy made by serializing and parsing again, so callers may change or keep it
            // without the lock and without touching the live config.
            return new JSONObject(config.toString());
        }
    }

    private JSONObject catalog() throws JSONException {
        // The catalog is built from a fresh snapshot on each call; served() and the model lists
        // pay that cost every time.
        return GatewayAccessCatalog.build(configSnapshot(), System.currentTimeMillis(), ZCodeGiftControl::summary);
    }

    private static JSONObject provider(JSONObject cfg, String id) {
        // The first provider whose id matches, or null.
        JSONArray providers = cfg.optJSONArray("providers");
        for (int i = 0; providers != null && i < providers.length(); i++) {
            JSONObject p = providers.optJSONObject(i);
            if (p != null && id.equals(p.optString("id"))) return p;
        }
        return null;
    }

    interface ConfigEdit {
        void apply(JSONObject next) throws Exception;
    }

    /** Changes a copy of the config and saves it whole; false once retired for a restore. */
    private boolean editConfig(ConfigEdit edit) throws Exception {
        // The whole edit runs under configLock, so edits run one at a time and each sees the
        // latest config. If apply throws, nothing is written; the file is written before the live
        // object is replaced, so a failed write leaves memory unchanged.
        synchronized (configLock) {
            if (retired) return false;
            JSONObject next = new JSONObject(config.toString());
            edit.apply(next);
            AtomicConfigFile.write(configFile, next.toString());
            config = next;
            applyConfig(next);
            return true;
        }
    }

    /** Qoder CN: the device sign-in (init, then poll until approved; the account stored and its models synced) and model sync. */
    private Response qoder(IHTTPSession session, String path, String body) throws Exception {
        try {
            if ("/api/auth/qoder_cn/init".equals(path) && session.getMethod() == Method.POST) {
                // Starts Qoder's device sign-in; the flow gives the approval URL, poll interval,
                // deadline, device code and machine id.
                JSONObject flow = QoderAuth.startDevice();
                String flowId = UUID.randomUUID().toString();
                // Flows live only in memory under a random id; after a restart a poll finds
                // nothing and answers failed.
                qoderLogins.put(flowId, flow);
                return json(200, new JSONObject().put("ok", true).put("flowId", flowId).put("url", flow.getString("url"))
                    .put("intervalMs", flow.getLong("intervalMs")).put("deadline", flow.getLong("deadline")));
            }
            if ("/api/auth/qoder_cn/poll".equals(path)) {
                // String.valueOf turns a missing flowId into "null", which matches no flow.
                String flowId = String.valueOf(session.getParms().get("flowId"));
                JSONObject flow = qoderLogins.get(flowId);
                // An unknown or expired flow is removed and answered as failed, asking for a new
                // sign-in.
                if (flow == null || System.currentTimeMillis() > flow.getLong("deadline")) {
                    qoderLogins.remove(flowId);
                    return json(200, new JSONObject().put("ok", false).put("status", "failed").put("error", "授权流程已失效，请重新发起授权"));
                }
                // null means the user hasn't approved yet.
                JSONObject signedIn = QoderAuth.pollDevice(flow.getString("deviceCode"), flow.getString("machineId"));
                if (signedIn == null) return json(200, new JSONObject().put("ok", true).put("status", "pending"));
                qoderLogins.remove(flowId);
                // The account id is "qoder-" plus the uid; keyed is false, so the provider's keys
                // are not touched.
                JSONObject account = storeAccount(new JSONObject().put("id", "qoder_cn").put("name", "Qoder CN").put("protocol", "qoder"),
                    signedIn.put("id", "qoder-" + signedIn.optString("uid")), signedIn.getString("token"), false, null);
                // Models are synced at once, since credentials() only serves Qoder models that
                // appear in the account's modelMeta.
                syncQoder(account.getString("id"));
                return json(200, new JSONObject().put("ok", true).put("status", "ready")
                    .put("account", new JSONObject().put("id", account.getString("id")).put("name", account.optString("name"))));
            }
            // The remaining path is sync-models: an empty accountId syncs every usable account,
            // otherwise only the one named.
            JSONObject request = object(body);
            String accountId = request == null ? "" : request.optString("accountId");
            JSONObject provider = provider(configSnapshot(), "qoder_cn");
            JSONArray accounts = provider == null ? null : provider.optJSONArray("accounts"), synced = new JSONArray();
            for (int i = 0; accounts != null && i < accounts.length(); i++) {
                String id = accounts.getJSONObject(i).optString("id");
                if (accountId.isEmpty() ? AccountRotation.usable(accounts.getJSONObject(i)) : accountId.equals(id)) synced.put(syncQoder(id));
            }
            // Nothing synced means no matching account.
            return synced.length() == 0 ? error(404, "没有这个账号") : json(200, new JSONObject().put("ok", true).put("accounts", synced));
        } catch (QoderAuth.Failure f) {
            // An expired Qoder sign-in answers 401 and asks for a new sign-in; any other Qoder
            // failure is 502.
            return error(f.status == 401 ? 401 : 502, f.status == 401 ? "Qoder 登录已失效，请重新登录" : f.getMessage());
        }
    }

    /** An account's Qoder listing into its models and modelMeta; the models Qoder switched off are remembered. */
    private JSONObject syncQoder(String accountId) throws Exception {
        // The listing is fetched with the account as it stands in a snapshot.
        JSONObject listing = QoderAuth.models(account(configSnapshot(), "qoder_cn", accountId));
        List<String> live = new ArrayList<>(QoderCatalog.keys(listing));
        // The served models are the listing's keys minus those Qoder reports as off.
        live.removeAll(QoderCatalog.off(listing));
        JSONArray models = new JSONArray(live);
        JSONObject meta = new JSONObject();
        // modelMeta keeps an entry for every listed key, off ones included.
        for (JSONObject entry : QoderCatalog.entries(listing))
            if (QoderCatalog.keys(listing).contains(entry.optString("key"))) meta.put(entry.getString("key"), entry);
        // If the account was removed meanwhile, the edit changes nothing; a retired config throws.
        if (!editConfig(cfg -> {
            JSONObject a = account(cfg, "qoder_cn", accountId);
            if (a == null) return;
            a.put("models", models).put("modelMeta", meta);
            // An empty off list clears what was remembered; otherwise the listing's off models are
            // remembered on the account.
            if (QoderCatalog.off(listing).isEmpty()) QoderCatalog.clearOff(a);
            else QoderCatalog.rememberOff(a, listing);
        })) throw new IllegalStateException("config retired");
        return new JSONObject().put("id", accountId).put("models", models).put("disabled", new JSONArray(QoderCatalog.disabled(listing)));
    }

    /** Qoder sign-ins whose time ran out, renewed (renewQoder's gap applies) before the catalogue and credentials are read. */
    private void renewExpiredQoder() throws JSONException {
        JSONObject provider = provider(configSnapshot(), "qoder_cn");
        JSONArray accounts = provider == null ? null : provider.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject a = accounts.optJSONObject(i);
            // Skips accounts that aren't usable, have no expiresAt, or haven't expired yet.
            if (!AccountRotation.usable(a) || a.optLong("expiresAt", 0) <= 0 || a.optLong("expiresAt", 0) > System.currentTimeMillis()) continue;
            try {
                // A failed renewal is only logged; the request goes on with the account as it is.
                renewQoder(a.optString("id"), a);
            } catch (Exception e) {
                Log.w("Magpie", "Qoder renewal failed: " + e.getClass().getSimpleName());
            }
        }
    }

    /**
     * A lapsed Qoder sign-in renewed with its refresh token, at most once per RELOGIN_GAP_MS per
     * account; null when it may not be tried yet or failed (the account is then marked lapsed).
     */
    private JSONObject renewQoder(String accountId, JSONObject account) throws Exception {
        long now = System.currentTimeMillis();
        // reloginAt, stored on the account, spaces renewal tries at least RELOGIN_GAP_MS apart
        // whether they succeeded or not.
        if (now - account.optLong("reloginAt", 0) < QoderFailurePolicy.RELOGIN_GAP_MS) return null;
        JSONObject renewed;
        try {
            // The renewed account carries the time of this try, so the gap also applies after a
            // success.
            renewed = QoderAuth.renew(account).put("reloginAt", now);
        } catch (IOException | JSONException e) {
            renewed = null;
        }
        // A failed renewal stores a copy of the old account marked lapsed, with this try's time.
        JSONObject stored = renewed != null ? renewed : new JSONObject(account.toString()).put("reloginAt", now).put("lapsed", true);
        // The whole account object is replaced; a retired config makes the edit a no-op here.
        editConfig(cfg -> {
            JSONArray accounts = provider(cfg, "qoder_cn") == null ? null : provider(cfg, "qoder_cn").optJSONArray("accounts");
            for (int i = 0; accounts != null && i < accounts.length(); i++)
                if (accountId.equals(accounts.getJSONObject(i).optString("id"))) accounts.put(i, stored);
        });
        return renewed;
    }

    /** Trae CN's management through TraeControl: sign-in (its provider made first when missing), model sync, check-in, removal. */
    private Response trae(IHTTPSession session, String path, String body) throws Exception {
        try {
            // The account route only deletes; other methods answer 405.
            if ("/api/trae-cn/account".equals(path))
                return session.getMethod() == Method.DELETE ? json(200, traeControl.remove(session.getParms().get("id"))) : error(405, "用 DELETE 删除账号");
            JSONObject request = object(body);
            // The account id comes from the JSON body first, then from the query.
            String accountId = request != null && !request.optString("accountId").trim().isEmpty() ? request.optString("accountId").trim()
                : String.valueOf(session.getParms().getOrDefault("accountId", "")).trim();
            // Account-scoped operations on an unknown account answer 404 before TraeControl is
            // called.
            if (path.matches(".*/(sync-models|checkin-status|checkin)") && !accountId.isEmpty() && account(configSnapshot(), "trae-cn", accountId) == null)
                return error(404, "没有这个账号");
            // Signing in creates the trae-cn provider first when missing; a retired config answers
            // 503.
            if ("/api/auth/trae-cn/init".equals(path) && provider(configSnapshot(), "trae-cn") == null
                    && !editConfig(cfg -> cfg.getJSONArray("providers").put(new JSONObject().put("id", "trae-cn").put("name", "Trae CN").put("protocol", "trae"))))
                return error(503, "正在恢复配置，请稍后重试");
            return json(200, traeControl.api(path, session.getParms(), object(body)));
        } catch (IllegalArgumentException e) {
            // TraeControl's argument errors become 400 and its I/O or state errors 502.
            return error(400, String.valueOf(e.getMessage()));
        } catch (IOException | IllegalStateException e) {
            return error(502, "Trae：" + e.getMessage());
        }
    }

    /** ZCode: the browser sign-in (init, poll) and the gift summary and claims of an account's ZCode session. */
    private Response zcode(IHTTPSession session, String path, String body) throws Exception {
        Map<String, String> parms = session.getParms();
        // One 60 s context and network scope cover every ZCode route.
        try (RequestContext ctx = new RequestContext("zcode", NetworkPolicy.capture(), 60_000L);
             NetworkPolicy.Scope scope = NetworkPolicy.use(ctx.network)) {
            if ("/api/auth/zcode/init".equals(path) && session.getMethod() == Method.POST) {
                ZCodeAuth.Flow f = ZCodeAuth.start(parms.get("site"));
                return json(200, new JSONObject().put("ok", true).put("flowId", f.flowId).put("url", f.authorizeUrl)
                    .put("intervalMs", f.intervalMs).put("deadline", f.deadline));
            }
            if ("/api/auth/zcode/poll".equals(path)) {
                ZCodeAuth.PollResult r;
                try {
                    // poll() refuses only a flow it doesn't hold, so any exception here is
                    // answered as an unknown flow.
                    r = ZCodeAuth.poll(parms.get("flowId"));
                } catch (Exception unknown) {
                    // Poll refuses only a flow it doesn't hold.
                    return error(404, String.valueOf(unknown.getMessage()));
                }
                JSONObject out = new JSONObject().put("ok", true).put("status", r.status);
                if (r.error != null) out.put("error", r.error);
                // A ready sign-in is stored before the poll is answered, so the answer carries the
                // stored account.
                if ("ready".equals(r.status)) out.put("account", storeZCode(r));
                return json(200, out);
            }
            // POST takes accountId from the body, GET from the query.
            JSONObject request = session.getMethod() == Method.POST ? object(body) : new JSONObject().put("accountId", parms.get("accountId"));
            JSONObject account = request == null ? null : account(configSnapshot(), "zcode", request.optString("accountId"));
            if (account == null) return error(404, "没有这个账号");
            String jwt = account.optString("jwt"), device = account.optString("device");
            // refresh=true is passed on to the gift summary; any other value passes false.
            if ("/api/zcode/gift".equals(path)) return json(200, ZCodeGiftControl.summary(jwt, device, "true".equals(parms.get("refresh"))));
            if ("/api/zcode/gift/claim".equals(path)) return json(200, ZCodeGiftControl.claim(jwt, device, request.optString("planId")));
            if ("/api/zcode/gift/claim-all".equals(path)) return json(200, ZCodeGiftControl.claimAll(jwt, device));
            return error(404, "未知路径");
        } catch (Exception e) {
            // Every failure on these routes, JSON errors included, answers 502 with its message or
            // class name.
            return error(502, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    /**
     * A ready ZCode sign-in as an account of the zcode provider: its project key, session and
     * plan, the plan's models and the per-model options of ZCode's provider config.
     */
    private JSONObject storeZCode(ZCodeAuth.PollResult r) throws Exception {
        ZCodeAuth.SignIn s = r.signIn;
        // A missing plan is stored as an empty string.
        String plan = s.plan == null ? "" : s.plan;
        JSONArray models = new JSONArray();
        JSONObject meta = new JSONObject();
        try {
            // ZCodeProviderConfig picks the config URL from the account's gift client configs;
            // empty means there is none.
            String url = ZCodeProviderConfig.configUrl(ZCodeAuth.giftClientConfigs(s.jwt, s.device));
            if (!url.isEmpty()) {
                JSONObject config = new JSONObject(readAll(NetworkPolicy.openHttp(url).getInputStream()));
                // The plan's models are listed only when the sign-in named a plan.
                if (!plan.isEmpty()) for (ZCodeProviderConfig.Model m : ZCodeProviderConfig.models(config, ZCodeProviderConfig.planId(s.base))) models.put(m.id);
                // Options are gathered for the gift endpoint first, then the plan's base; a key
                // present in both takes the plan's value.
                meta = ZCodeProviderConfig.metadata(config, ZCODE_GIFT_MESSAGES);
                JSONObject planMeta = ZCodeProviderConfig.metadata(config, s.base);
                for (Iterator<String> keys = planMeta.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    meta.put(key, planMeta.get(key));
                }
            }
        } catch (IOException | JSONException e) {
            Log.w("Magpie", "ZCode provider config unread: " + e.getClass().getSimpleName());
        }
        // The account id comes from the device id's first 8 characters; the project key is the
        // token the catalogue serves.
        JSONObject stored = new JSONObject().put("id", "zcode-" + s.device.substring(0, 8)).put("name", r.account).put("token", s.key)
            .put("jwt", s.jwt).put("device", s.device).put("base", s.base).put("plan", plan).put("models", models).put("enabled", true);
        JSONObject modelMeta = meta;
        // keyed is true, so the access credential is listed among the provider's keys.
        JSONObject account = storeAccount(new JSONObject().put("id", "zcode").put("name", "ZCode"), stored, r.access, true,
            provider -> {
                // The gathered options are merged into the provider's modelMeta inside the same
                // edit, replacing entries with the same key.
                JSONObject known = provider.optJSONObject("modelMeta");
                if (known == null) provider.put("modelMeta", known = new JSONObject());
                for (Iterator<String> keys = modelMeta.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    known.put(key, modelMeta.get(key));
                }
            });
        // The cached gift summary for this session is dropped so the next read fetches it again.
        ZCodeGiftControl.invalidate(s.jwt, s.device);
        return new JSONObject().put("id", account.optString("id")).put("name", r.account).put("plan", plan).put("models", models);
    }

    /**
     * A signed-in account stored in its provider (made from the template when missing): over the
     * account that AccountIdentity matches, whose id stays, else added. A keyed provider lists the
     * account's credential among its keys, as the catalogue serves those. Answers the stored account.
     */
    private JSONObject storeAccount(JSONObject template, JSONObject stored, String access, boolean keyed, ConfigEdit also) throws Exception {
        // The edit runs inside a lambda, so the stored account is passed out through this array.
        JSONObject[] result = new JSONObject[1];
        if (!editConfig(cfg -> {
            JSONObject provider = provider(cfg, template.getString("id"));
            // A missing provider is created from a copy of the template.
            if (provider == null) cfg.getJSONArray("providers").put(provider = new JSONObject(template.toString()));
            JSONArray accounts = provider.optJSONArray("accounts");
            if (accounts == null) provider.put("accounts", accounts = new JSONArray());
            JSONObject account = null;
            // The first account matching by name with this access credential, or by name alone, is
            // updated; the loop stops at the first match.
            for (int i = 0; i < accounts.length() && account == null; i++)
                if (AccountIdentity.matches(accounts.optJSONObject(i), stored.optString("name"), access)
                        || AccountIdentity.matches(accounts.optJSONObject(i), stored.optString("name"), null)) account = accounts.getJSONObject(i);
            if (account == null) accounts.put(account = new JSONObject());
            for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // An existing account keeps its id, so anything keyed by it stays valid; a new
                // account takes the stored id.
                if (!"id".equals(key) || !account.has("id")) account.put(key, stored.get(key));
            }
            JSONArray keys = provider.optJSONArray("keys");
            if (keyed && keys == null) provider.put("keys", keys = new JSONArray());
            // An unkeyed provider counts as listed; a keyed one appends the access credential only
            // when no key equals it yet.
            boolean listed = !keyed;
            for (int i = 0; !listed && i < keys.length(); i++) listed = access.equals(keys.optString(i));
            if (!listed) keys.put(access);
            // The extra edit sees the provider inside the same save.
            if (also != null) also.apply(provider);
            result[0] = account;
        })) throw new IllegalStateException("config retired");
        return result[0];
    }

    /** Loomy: SMS sign-in that stores the session as an account, and the daily points claim. */
    private Response loomy(String path, String body) throws Exception {
        JSONObject request = object(body);
        // Every Loomy route needs a JSON object body.
        if (request == null) return error(400, "请求体不是 JSON 对象");
        LoomyAuth auth = new LoomyAuth();
        try (RequestContext ctx = new RequestContext("loomy", NetworkPolicy.capture(), 60_000L);
             NetworkPolicy.Scope scope = NetworkPolicy.use(ctx.network)) {
            if ("/api/auth/loomy/send-code".equals(path))
                return json(200, new JSONObject().put("ok", true).put("msgid", auth.sendCode(request.optString("phone"))));
            if ("/api/auth/loomy/check-code".equals(path)) {
                // The phone is normalized before checking the code and forming the account id.
                String phone = LoomyAuth.normalizePhone(request.optString("phone"));
                String session = auth.checkCode(phone, request.optString("code"), request.optString("msgid"));
                JSONObject meta = new JSONObject();
                // models() also fills meta with the session's model entries.
                List<String> models = auth.models(session, meta);
                // The display name keeps the phone's first three characters, masks the next four,
                // and keeps everything from the eighth on.
                String name = phone.substring(0, 3) + "****" + phone.substring(7);
                JSONObject stored = new JSONObject().put("id", "loomy-" + phone).put("name", name).put("token", session)
                    .put("models", new JSONArray(models)).put("modelMeta", meta).put("expiresAt", System.currentTimeMillis() + 1_209_600_000L);
                if (!editConfig(next -> {
                    JSONObject provider = provider(next, "loomy");
                    if (provider == null) next.getJSONArray("providers").put(provider = new JSONObject().put("id", "loomy").put("name", "Loomy"));
                    JSONArray accounts = provider.optJSONArray("accounts");
                    if (accounts == null) provider.put("accounts", accounts = new JSONArray());
                    for (int i = 0; i < accounts.length(); i++) {
                        JSONObject a = accounts.optJSONObject(i);
                        // An account with the same id gets every stored field written over it,
                        // keeping fields the new sign-in didn't set; otherwise the account is
                        // appended.
                        if (a != null && stored.getString("id").equals(a.optString("id"))) {
                            for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
                                String key = keys.next();
                                a.put(key, stored.get(key));
                            }
                            return;
                        }
                    }
                    accounts.put(stored);
                })) return error(503, "正在恢复配置，请稍后重试");
                return json(200, new JSONObject().put("ok", true).put("status", "ready")
                    .put("account", new JSONObject().put("id", stored.getString("id")).put("name", name).put("models", new JSONArray(models))));
            }
            if ("/api/account-ops/loomy/checkin".equals(path)) {
                JSONObject account = account(configSnapshot(), "loomy", request.optString("accountId"));
                if (account == null) return error(404, "没有这个账号");
                // Claims the daily points with the account's session token.
                LoomyAuth.Refresh r = auth.refreshDaily(account.optString("token"));
                return json(200, new JSONObject().put("ok", true).put("outcome", r.outcome)
                    .put("before", r.before == null ? JSONObject.NULL : r.before).put("after", r.after == null ? JSONObject.NULL : r.after));
            }
            return error(404, "未知路径");
        } catch (LoomyAuth.Failure f) {
            // An expired session answers 401 with a request to sign in again; other Loomy failures
            // answer 400.
            return error(f.expired ? 401 : 400, f.getMessage() + (f.expired ? "，请重新登录" : ""));
        }
    }

    /**
     * The first account with this id in the named provider, or null.
     */
    private static JSONObject account(JSONObject cfg, String providerId, String accountId) {
        JSONObject provider = provider(cfg, providerId);
        JSONArray accounts = provider == null ? null : provider.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject a = accounts.optJSONObject(i);
            if (a != null && a.optString("id").equals(accountId)) return a;
        }
        return null;
    }

    /** Fills a key-served provider's empty model list from its upstream /v1/models. */
    private Response syncModels(String providerId) throws Exception {
        JSONObject p = providerId == null ? null : provider(configSnapshot(), providerId);
        if (p == null) return error(404, "没有这个供应商");
        // Only the provider's first usable key is used to fetch the list.
        List<CommercialKeyPool.Credential> keys = CommercialKeyPool.list(p.optJSONArray("keys"));
        if (keys.isEmpty()) return error(400, "该供应商没有可用的密钥");
        List<String> models;
        try (RequestContext ctx = new RequestContext("model-sync", NetworkPolicy.capture(), 30_000L);
             NetworkPolicy.Scope scope = NetworkPolicy.use(ctx.network)) {
            // The fetch runs in a 30 s context under the current network snapshot.
            models = StandardModelCatalog.fetch(providerId, p.optString("baseUrl", ""), keys.get(0).secret(), new JSONObject(), NetworkPolicy::openHttp);
        }
        if (models.isEmpty()) return error(502, "无法从上游读取模型列表");
        // The fetched list is written as the provider's models; a retired config answers 503.
        if (!editConfig(next -> {
            JSONObject target = provider(next, providerId);
            if (target != null) target.put("models", new JSONArray(models));
        })) return error(503, "正在恢复配置，请稍后重试");
        return json(200, new JSONObject().put("ok", true).put("models", new JSONArray(models)));
    }

    // ---- Model routes: one forwarded request (DESIGN.md, "One forwarded request") ----

    /**
     * The body is read under the request's own deadline; a forward holds the gate until its
     * answer has been written, so a recovery waits for it.
     */
    private Response model(IHTTPSession session, String path, Map<String, String> headers) {
        JSONObject cfg;
        try {
            // Lapsed Qoder sign-ins are renewed before the snapshot is taken, so this request sees
            // the renewed tokens.
            renewExpiredQoder();
            cfg = configSnapshot();
        } catch (JSONException e) {
            return closing(apiError(500, "配置不可读", "internal_error", FailureLayers.Kind.OTHER));
        }
        // The context guard supplies the timeouts, the body limit and the context-fitting rules.
        ContextGuard.Config guard = ContextGuard.Config.fromJson(cfg.optJSONObject("contextGuard"));
        String sessionId = headers.get("session-id");
        // The protocol label is responses for Responses and Codex paths, anthropic for
        // /v1/messages and chat otherwise; the deadline is the guard's requestTimeoutSeconds in
        // milliseconds.
        RequestContext ctx = new RequestContext(GatewayAccessPolicy.responses(path) || path.startsWith("/backend-api/codex/") ? "responses"
            : "/v1/messages".equals(path) ? "anthropic" : "chat", NetworkPolicy.capture(), guard.requestTimeoutSeconds * 1000L,
            rules == null ? quirks : rules.snapshot(), sessionId == null ? "" : sessionId, "gateway", 0L);
        // DeadlineInputStream bounds the body read by the same deadline as the forward.
        IngressBody.Result body = IngressBody.read(new DeadlineInputStream(session.getInputStream(), ctx.deadlineNanos), headers,
            session.getMethod().name(), IngressBody.effectiveLimit(guard.maxBodyBytes), ctx);
        if (!body.ok()) {
            // Every early return closes the context itself, since no tracked response will close
            // it.
            ctx.close();
            return closing(apiError(body.status, body.message, "invalid_request_error", FailureLayers.Kind.LOCAL_REJECTION));
        }
        // Model lists are answered without entering the gate.
        if ("/v1/models".equals(path) || "/backend-api/codex/models".equals(path)) {
            ctx.close();
            try {
                return json(200, "/v1/models".equals(path) ? openAiModels() : codexModels());
            } catch (JSONException e) {
                return apiError(500, "模型列表不可用", "internal_error", FailureLayers.Kind.OTHER);
            }
        }
        // A recovery in progress refuses new forwards with 503.
        if (!gate.enter()) {
            ctx.close();
            return apiError(503, "网关正在重启，请稍后重试", "service_unavailable", FailureLayers.Kind.LOCAL_REJECTION);
        }
        // The work runs inline or on the held pool; the network scope binds the captured network
        // to whichever thread runs it.
        java.util.concurrent.Callable<Response> work = () -> {
            try (NetworkPolicy.Scope scope = NetworkPolicy.use(ctx.network)) {
                // Only POST forwards; any other method answers 405.
                return session.getMethod() == Method.POST ? forward(ctx, cfg, guard, path, headers, body.text)
                    : apiError(405, "只支持 POST", "method_not_allowed", FailureLayers.Kind.METHOD_NOT_ALLOWED);
            } catch (Exception e) {
                Log.w("Magpie", "Forward failed: " + e.getClass().getSimpleName());
                return apiError(500, "内部错误：" + e.getClass().getSimpleName(), "internal_error", FailureLayers.Kind.OTHER);
            }
        };
        JSONObject request = object(body.text);
        JSONObject resilience = cfg.optJSONObject("resilience");
        Response answer;
        // resilience.heartbeat: a streamed answer is held, with SSE heartbeats while the upstream waits.
        if (resilience != null && resilience.optBoolean("heartbeat", false) && request != null && request.optBoolean("stream", false)
                && !"images".equals(clientProtocol(path)) && !"compact".equals(clientProtocol(path))) {
            // AllInHeldResponse runs the work on the held pool and sends heartbeats at the
            // configured times while waiting; a client that leaves cancels the context.
            answer = new fi.iki.elonen.AllInHeldResponse(work, held, HEARTBEAT_FIRST_MS, HEARTBEAT_INTERVAL_MS,
                () -> ctx.cancel("client"), ctx::isCancelled, ctx.protocol, ctx::businessWritten);
        } else {
            try {
                answer = work.call();
            } catch (Exception e) {
                answer = apiError(500, "内部错误：" + e.getClass().getSimpleName(), "internal_error", FailureLayers.Kind.OTHER);
            }
        }
        // The gate is left and the context closed only when the tracked response has finished,
        // after the answer was written or failed.
        return new AllInTrackedResponse(answer, () -> {
            gate.leave();
            ctx.close();
        }, new AllInTrackedResponse.DeliveryObserver() {
            // Delivery progress is reported to the context: headers written, first body bytes
            // written, or a failed write that cancels it.
            @Override public void headers() { ctx.headersWritten(); }
            @Override public void body() { ctx.businessWritten(); }
            @Override public void failed() { ctx.cancel("downstream write failed"); }
        });
    }

    /** The OpenAI list form of the models the config serves. */
    private JSONObject openAiModels() throws JSONException {
        JSONArray data = new JSONArray(), models = catalog().optJSONArray("models");
        for (int i = 0; models != null && i < models.length(); i++) {
            JSONObject m = models.getJSONObject(i);
            // created is always 0 and owned_by is the provider id.
            data.put(new JSONObject().put("id", m.getString("id")).put("object", "model").put("created", 0)
                .put("owned_by", m.optString("provider")));
        }
        return new JSONObject().put("object", "list").put("data", data);
    }

    /** The same catalog in the list form Codex reads. */
    private JSONObject codexModels() throws JSONException {
        JSONArray list = new JSONArray(), models = catalog().optJSONArray("models");
        for (int i = 0; models != null && i < models.length(); i++) {
            JSONObject m = models.getJSONObject(i);
            // priority is the catalog position, starting at 0.
            list.put(new JSONObject().put("slug", m.getString("id")).put("display_name", m.getString("id"))
                .put("description", m.optString("providerName")).put("visibility", "list").put("supported_in_api", true).put("priority", i));
        }
        return new JSONObject().put("models", list);
    }

    /** Whether the config serves this provider/model id (GatewayAccessCatalog's rules, exposed included). */
    private boolean served(String id) throws JSONException {
        // A linear search over a freshly built catalog.
        JSONArray models = catalog().optJSONArray("models");
        for (int i = 0; models != null && i < models.length(); i++)
            if (id.equals(models.getJSONObject(i).optString("id"))) return true;
        return false;
    }

    /** The upstream a request resolved to. */
    static final class Target {
        /**
         * model is the part of the ref after the provider, upstreamModel the name after middleware
         * mapping, and credentialId "provider@account" or "provider#keyIndex".
         */
        final String providerId, model, protocol, base, upstreamModel, credentialId, secret;

        Target(String providerId, String model, String protocol, String base, String upstreamModel, String credentialId, String secret) {
            this.providerId = providerId;
            this.model = model;
            this.protocol = protocol;
            this.base = base;
            this.upstreamModel = upstreamModel;
            this.credentialId = credentialId;
            this.secret = secret;
        }

        boolean responses() { return "responses".equals(protocol) || "codex".equals(protocol); }

        /** Anthropic Messages on the wire: anthropic providers, MiniMax Code and ZCode. */
        boolean anthropicWire() { return "anthropic".equals(protocol) || "minimax".equals(protocol) || "zcode".equals(protocol); }
    }

    /**
     * Any path other than these three is a Responses path, or compact when it ends with /compact.
     */
    private static String clientProtocol(String path) {
        if ("/v1/chat/completions".equals(path)) return "chat";
        if ("/v1/messages".equals(path)) return "anthropic";
        if ("/v1/images/generations".equals(path)) return "images";
        return path.endsWith("/compact") ? "compact" : "responses";
    }

    /** What the attempts of one forwarded request share; the loop reads the last failure from it. */
    static final class Trial {
        /**
         * Numbers the attempts of one request; attempt() increments it before each new attempt.
         */
        int attempts;
        /**
         * The latest attempt, or null when the answer needs no retry decision.
         */
        Attempt attempt;
        /**
         * Retry-After and body of the latest upstream refusal, read by the patience and resting
         * rules.
         */
        String retryAfter;
        String error = "";
    }

    /**
     * One forwarded request: the targets it may go to (a routing group's, the session's bound one
     * first, then model fallbacks), each with every usable key; a rejection that names the key or
     * the model moves on, a rate limit within patience is waited out, anything else is the answer.
     * A rejection carries no answer bytes, so it may be retried after heartbeats began.
     */
    private Response forward(RequestContext ctx, JSONObject cfg, ContextGuard.Config guard, String path,
            Map<String, String> headers, String text) throws Exception {
        String client = clientProtocol(path);
        JSONObject body = object(text);
        if (body == null) return clientError(client, 400, "请求体不是 JSON 对象", "invalid_request_error", FailureLayers.Kind.LOCAL_REJECTION);
        // The model field names "provider/model" or "group/<id>".
        String requested = body.optString("model", "").trim();
        JSONObject failover = cfg.optJSONObject("failover");
        List<String> refs = new ArrayList<>();
        // A bare model name matches nothing, since a ref needs a slash after at least one
        // character and must be served.
        if (requested.startsWith("group/")) refs.addAll(groupTargets(cfg, requested.substring(6)));
        else if (requested.indexOf('/') > 0 && served(requested)) refs.add(requested);
        if (refs.isEmpty()) return clientError(client, 404, "模型不存在或不可用：" + requested, "model_not_found", FailureLayers.Kind.NOT_FOUND);
        JSONObject affinityCfg = cfg.optJSONObject("affinity");
        // The affinity key combines whether affinity is on, the explicit session, the auth scope,
        // the protocol and the requested model.
        SessionAffinity.Key key = affinity.key(affinityCfg != null && affinityCfg.optBoolean("enabled", false),
            ctx.explicitSession, ctx.authScope, ctx.protocol, requested);
        SessionAffinity.Lease lease = affinity.acquire(key);
        // Waits at most 50 rounds of up to 1 s each (or the remaining deadline) for another
        // request holding the same key.
        for (int i = 0; i < 50 && lease.state == SessionAffinity.State.WAIT; i++) {
            lease.await(Math.min(1000, ctx.remainingMillis()));
            lease = affinity.acquire(key);
        }
        try {
            // A bound session's target moves to the front of the refs.
            SessionAffinity.Target bound = lease.state == SessionAffinity.State.BOUND ? lease.preferred : null;
            if (bound != null && refs.remove(bound.origin)) refs.add(0, bound.origin);
            PatiencePolicy patience = PatiencePolicy.parse(cfg.optJSONObject("resilience"));
            PatiencePolicy.Window window = new PatiencePolicy.Window(patience.patienceMillis);
            Trial trial = new Trial();
            Response answer = null;
            // refs can grow inside the loop when fallbacks are appended, so its size is read each
            // round.
            for (int r = 0; r < refs.size(); r++) {
                String ref = refs.get(r);
                JSONObject provider = provider(cfg, ref.substring(0, ref.indexOf('/')));
                String providerId = ref.substring(0, ref.indexOf('/')), model = ref.substring(ref.indexOf('/') + 1);
                List<String> order = new ArrayList<>();
                // The target's credentials in configured order.
                Map<String, String> byId = credentials(provider, model);
                for (String id : byId.keySet()) {
                    // A credential resting for this provider and model is skipped until its
                    // wall-clock time has passed.
                    Long rest = rests.get(AccountRotation.restKey(providerId, model, id));
                    if (rest == null || rest <= System.currentTimeMillis()) order.add(id);
                }
                order = scheduler.order(order);
                // The bound session's credential moves to the front when this is its target.
                if (bound != null && ref.equals(bound.origin) && order.remove(bound.credentialId)) order.add(0, bound.credentialId);
                for (int k = 0; k < order.size(); k++) {
                    // round counts patience waits on the same credential.
                    for (int round = 0; ; round++) {
                        // Cleared before each try: a try that leaves it null produced an answer
                        // without an upstream attempt to judge, and that answer is final.
                        trial.attempt = null;
                        answer = tryTarget(ctx, cfg, guard, path, headers, text, client, requested, ref, order.get(k), byId.get(order.get(k)), trial);
                        Attempt attempt = trial.attempt;
                        if (attempt == null) return answer;
                        if (!attempt.failed) {
                            // A success binds the session to this target and credential when this
                            // request owns the affinity lease.
                            if (lease.state == SessionAffinity.State.OWNER)
                                lease.bind(new SessionAffinity.Target(providerId, ref, attempt.row.model, order.get(k)));
                            return answer;
                        }
                        // Any failure drops the session's binding to its old target.
                        if (bound != null) affinity.invalidate(key, bound);
                        int status = attempt.row.status;
                        // Waiting on the same key needs patience configured, no answer bytes
                        // written yet, and a status and body that PatiencePolicy counts as a
                        // rejection.
                        if (patience.patienceMillis > 0 && ctx.mayContinueAfterRejection() && PatiencePolicy.rejection(providerId, status, trial.error)) {
                            long now = System.currentTimeMillis();
                            // The delay grows with round and follows the gap to the Retry-After
                            // deadline, plus 0–249 ms of random jitter.
                            long delay = PatiencePolicy.delayMillis(round, PatiencePolicy.retryDeadline(trial.retryAfter, now) - now, (long) (Math.random() * 250));
                            // Waits only when the patience window still covers the whole delay;
                            // otherwise the failure goes on to rotation.
                            if (window.remainingMillis(System.nanoTime(), ctx.deadlineNanos) >= delay) {
                                // The failed row is recorded as a non-terminal attempt before the
                                // same key is tried again.
                                attempt.record(false);
                                ctx.diagnosticScope.patienceCovered();
                                long waitStarted = System.nanoTime();
                                ctx.awaitMillis(delay);
                                ctx.diagnosticScope.waited(waitStarted);
                                continue;
                            }
                        }
                        // A refusal aimed at the account comes from the attempt's own flag or from
                        // AccountRotation's reading of status and body.
                        boolean accountScoped = attempt.accountRefused || AccountRotation.accountScoped(status, trial.error);
                        // A model-scoped refusal rests this key for this model until the
                        // Retry-After deadline, but at least 60 s: Retry-After 120 rests it 120 s,
                        // no header rests it 60 s.
                        if (AccountRotation.modelScoped(status, trial.error))
                            rests.put(AccountRotation.restKey(providerId, model, order.get(k)),
                                Math.max(PatiencePolicy.retryDeadline(trial.retryAfter, System.currentTimeMillis()), System.currentTimeMillis() + 60_000L));
                        // Another try exists only for an account-scoped refusal while the request
                        // may continue, and then only if another key with switching on, another
                        // target, or model fallback is available.
                        boolean next = accountScoped && ctx.mayContinueAfterRejection() && (k + 1 < order.size() && AccountRotation.switchEnabled(failover)
                            || r + 1 < refs.size() || ModelFallback.enabled(failover));
                        // The row is terminal when nothing else will be tried.
                        attempt.record(!next);
                        if (!next) return answer;
                        break;
                    }
                    // With account switching off, only the first key of each target is tried.
                    if (!AccountRotation.switchEnabled(failover)) break;
                }
                // Every key of this target failed: the next target of the group, then the fallbacks.
                if (r + 1 == refs.size() && ModelFallback.enabled(failover) && provider != null && !requested.startsWith("group/"))
                    for (String fallback : ModelFallback.refsFor(failover, provider, providerId, model))
                        if (!refs.contains(fallback) && served(fallback)) refs.add(fallback);
            }
            if (answer != null) {
                // The last refusal is the answer; its attempt is marked terminal if it isn't yet.
                if (trial.attempt != null) trial.attempt.record(true);
                return answer;
            }
            // No target had any credential to try.
            return clientError(client, 503, "没有可用的密钥：" + requested, "no_candidate", FailureLayers.Kind.NO_CANDIDATE);
        } finally {
            // The affinity lease is released on every exit.
            lease.close();
        }
    }

    /**
     * The limiter domains of one send: the host's own (outbound.<host>.shared, slowed down by
     * AdaptivePacing after rate limits) and the credential's (outbound.<host>.credential).
     */
    private List<String> admissionDomains(JSONObject cfg, String host, String credentialId) {
        List<String> domains = new ArrayList<>();
        Map<String, OutboundLimiter.Policy> policies = new java.util.HashMap<>();
        JSONObject outbound = cfg.optJSONObject("outbound"), entry = outbound == null ? null : outbound.optJSONObject(host);
        long[] pace = pacing.get(host);
        // The host's adaptive extra interval, 0 when it has never been rate limited.
        long extra = pace == null ? 0 : pace[0];
        OutboundLimiter.Policy shared = entry != null && entry.optJSONObject("shared") != null ? OutboundLimiter.Policy.fromJson(entry.optJSONObject("shared")) : null;
        if (shared != null || extra > 0) {
            // Pacing alone gives an all-zero policy that only carries the extra interval.
            OutboundLimiter.Policy base = shared != null ? shared : new OutboundLimiter.Policy(0, 0, 0, 0, 0);
            // The effective minimum interval is capped at 300,000 ms, five minutes.
            policies.put(host, new OutboundLimiter.Policy(Math.min(300_000, AdaptivePacing.effectiveMinInterval(base.minIntervalMillis, extra)),
                base.rpm, base.maxInFlight, base.maxQueue, base.maxWaitMillis));
            domains.add(host);
        }
        if (entry != null && entry.optJSONObject("credential") != null) {
            // The credential domain is keyed "host|credentialId".
            policies.put(host + "|" + credentialId, OutboundLimiter.Policy.fromJson(entry.optJSONObject("credential")));
            domains.add(host + "|" + credentialId);
        }
        // If the limiter won't take the policies, the send is not limited at all.
        if (!policies.isEmpty() && !limiter.configure(policies)) domains.clear();
        return domains;
    }

    /** AdaptivePacing: a rate limit widens the host's spacing, successes narrow it again. */
    private void pace(String host, int status, String retryAfter, String body) {
        // Created on first use per host; updates take the array's monitor, so concurrent answers
        // from one host don't lose an update.
        long[] pace = pacing.computeIfAbsent(host, h -> new long[2]);
        synchronized (pace) {
            if (AdaptivePacing.shouldSlowDown(status, body)) {
                // A rate limit widens the interval from the Retry-After and restarts the success
                // count.
                pace[0] = AdaptivePacing.onRateLimited(pace[0], AdaptivePacing.retryAfterMillis(retryAfter));
                pace[1] = 0;
            } else if (status < 400 && pace[0] > 0) {
                // A success while slowed increments the count and lets AdaptivePacing narrow the
                // interval.
                pace[0] = AdaptivePacing.onSuccess(pace[0], (int) ++pace[1]);
            }
        }
    }

    /**
     * A provider's credentials by id, in their configured order: the usable accounts' tokens for
     * the account-served protocols (Cline also takes keys), the usable keys for the others.
     */
    private static Map<String, String> credentials(JSONObject provider, String model) {
        // Insertion order keeps the configured order of accounts and keys.
        Map<String, String> out = new java.util.LinkedHashMap<>();
        if (provider == null) return out;
        String id = provider.optString("id"), protocol = protocol(provider);
        JSONArray accounts = provider.optJSONArray("accounts");
        // Raccoon accounts need a usable state, no sign-in flag, an id and an access token; their
        // ids are "raccoon@<id>".
        if ("raccoon".equals(id)) {
            for (int i = 0; accounts != null && i < accounts.length(); i++) {
                JSONObject a = accounts.optJSONObject(i);
                if (a != null && AccountRotation.usable(a) && !a.optBoolean("signInRequired", false) && !a.optString("id").isEmpty() && !a.optString("access", a.optString("token", "")).isEmpty())
                    out.put(id + "@" + a.optString("id"), a.optString("access", a.optString("token", "")));
            }
            return out;
        }
        if ("loomy".equals(id)) {
            // Loomy sessions serve the models of their own catalogue until they expire.
            boolean scoped = provider.optBoolean("accessAccountCatalogScoped", false) || GatewayAccessCatalog.hasAccountCatalog(accounts);
            for (int i = 0; accounts != null && i < accounts.length(); i++) {
                JSONObject a = accounts.optJSONObject(i);
                // An account without a key is identified by its index.
                if (GatewayAccessCatalog.loomyAccountUsable(a, model, scoped, System.currentTimeMillis()))
                    out.put(id + "@" + (AccountRotation.accountKey(a).isEmpty() ? String.valueOf(i) : AccountRotation.accountKey(a)), a.optString("token").trim());
            }
            return out;
        }
        if (Arrays.asList("cline", "catpaw", "deepseek-web", "qoder", "copilot", "minimax", "antigravity", "zcode", "trae").contains(protocol))
            for (int i = 0; accounts != null && i < accounts.length(); i++) {
                JSONObject a = accounts.optJSONObject(i);
                // Here token is preferred over access when both exist.
                String token = a == null ? "" : a.optString("token", a.optString("access", "")).trim();
                if (a == null || !AccountRotation.usable(a) || token.isEmpty()) continue;
                // Trae and Qoder accounts serve the models of their own catalogue (GatewayAccessCatalog's
                // rules); a model Qoder switched off for the account is skipped while that is fresh news.
                JSONObject own = a.optJSONObject("modelMeta");
                // Trae and Qoder accounts serve only models listed in their own modelMeta.
                if (("trae".equals(protocol) || "qoder".equals(protocol)) && (own == null || own.optJSONObject(model) == null)) continue;
                // A Qoder account whose sign-in expired is skipped, and so is one whose stored off
                // flag for this model was observed less than OFF_MAX_AGE_MS ago.
                if ("qoder".equals(protocol) && (a.optLong("expiresAt", 0) > 0 && a.optLong("expiresAt", 0) <= System.currentTimeMillis()
                    || QoderCatalog.storedOff(a, model) && System.currentTimeMillis() - QoderCatalog.observedAt(a) < QoderCatalog.OFF_MAX_AGE_MS)) continue;
                String key = AccountRotation.accountKey(a);
                out.put(id + "@" + (key.isEmpty() ? String.valueOf(i) : key), token);
            }
        // Keys serve when no account did, and always for cline; each is "provider#index", index
        // being its place in keys[] counting skipped entries.
        if (out.isEmpty() || "cline".equals(protocol))
            for (CommercialKeyPool.Credential c : CommercialKeyPool.list(provider.optJSONArray("keys"))) out.put(id + "#" + c.index(), c.secret());
        return out;
    }

    /** A provider's wire protocol: the zcode provider speaks ZCode's (its config names none, as the schema holds no such value). */
    private static String protocol(JSONObject provider) {
        return "zcode".equals(provider.optString("id")) ? "zcode" : provider.optString("protocol", "openai");
    }

    /** A routing group's targets that the catalog judges live, in the group's order (or its pick). */
    private List<String> groupTargets(JSONObject cfg, String id) throws JSONException {
        List<String> out = new ArrayList<>();
        JSONObject routing = cfg.optJSONObject("routing");
        JSONArray groups = cfg.optJSONArray("groups");
        // Nothing when groups are switched off or the group itself is not served.
        if (routing == null || !routing.optBoolean("groupsEnabled", false) || !served("group/" + id)) return out;
        // The catalog is built without the exposed filter, so targets hidden from the model list
        // still count as live.
        JSONObject unfiltered = new JSONObject(cfg.toString());
        unfiltered.remove("exposed");
        JSONArray models = GatewayAccessCatalog.build(unfiltered, System.currentTimeMillis(), ZCodeGiftControl::summary).optJSONArray("models");
        java.util.Set<String> live = new java.util.HashSet<>();
        for (int i = 0; models != null && i < models.length(); i++) live.add(models.getJSONObject(i).optString("id"));
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group == null || !id.equals(group.optString("id"))) continue;
            JSONArray targets = group.optJSONArray("targets");
            // The manual strategy serves only its pick; the others serve the listed targets in
            // order, each once.
            if ("manual".equals(group.optString("strategy", "order"))) {
                if (live.contains(group.optString("pick", ""))) out.add(group.optString("pick"));
            } else for (int j = 0; targets != null && j < targets.length(); j++) {
                String target = targets.optString(j, "");
                if (live.contains(target) && !out.contains(target)) out.add(target);
            }
        }
        return out;
    }

    /**
     * One target and credential. A MiniMax account sends with a lease on fresh tokens; a 401 gets
     * one forced refresh and one more send.
     */
    private Response tryTarget(RequestContext ctx, JSONObject cfg, ContextGuard.Config guard, String path,
            Map<String, String> headers, String text, String client, String requested, String ref,
            String credentialId, String secret, Trial trial) throws Exception {
        JSONObject provider = provider(cfg, ref.substring(0, ref.indexOf('/')));
        // Raccoon accounts take their own path with token refresh.
        if ("raccoon".equals(provider.optString("id"))) return raccoon(ctx, cfg, guard, path, headers, text, client, requested, ref, credentialId, trial);
        if (!"minimax".equals(provider.optString("protocol")))
            return sendOnce(ctx, cfg, guard, path, headers, text, client, requested, ref, credentialId, secret, trial);
        // The MiniMax account id follows the '@' of the credential id.
        String accountId = credentialId.substring(credentialId.indexOf('@') + 1);
        Response answer = null;
        // At most two sends: the second only after a first 401 and a forced refresh.
        for (int send = 0; send < 2; send++) {
            MiniMaxLifecycle.Lease lease;
            try {
                // The second acquire forces a token refresh.
                lease = miniMax.acquire(accountId, send > 0);
            } catch (Exception e) {
                // When the forced refresh fails, the first send's answer is returned.
                if (answer != null) return answer;
                // The account can't serve: a refused attempt on it, so the next account is tried.
                String providerId = ref.substring(0, ref.indexOf('/')), model = ref.substring(ref.indexOf('/') + 1);
                // The account's failure is recorded as a 401 attempt, so forward() sees a failed
                // attempt and may rotate to the next account.
                attempt(ctx, trial, new Target(providerId, model, "minimax", "", model, credentialId, null), requested, path, false)
                    .fail(401, String.valueOf(e.getMessage()), UpstreamFailure.classify(providerId, 401, "", false, false), true);
                return clientError(client, 401, "MiniMax 账号需要重新登录：" + e.getMessage(), "authentication_error", FailureLayers.Kind.AUTH);
            }
            // The first send's row is recorded as non-terminal before the second send.
            if (answer != null) trial.attempt.record(false);
            trial.attempt = null;
            answer = sendOnce(ctx, cfg, guard, path, headers, text, client, requested, ref, credentialId, lease.credentials.access, trial);
            Attempt attempt = trial.attempt;
            // A first 401 is not held against the account: its tokens are refreshed at once.
            if (send == 0 && attempt != null && attempt.failed && attempt.row.status == 401 && ctx.mayContinueAfterRejection()) continue;
            // Only a refusal of the account cools it down; a refused request leaves it usable.
            miniMax.finish(lease, attempt == null ? MiniMaxLifecycle.Outcome.CANCELLED_BEFORE_SEND
                : attempt.row.status <= 0 && attempt.failed ? MiniMaxLifecycle.Outcome.UNKNOWN
                : attempt.failed && AccountRotation.accountScoped(attempt.row.status, trial.error) ? MiniMaxLifecycle.Outcome.REJECTED
                : MiniMaxLifecycle.Outcome.SUCCESS);
            return answer;
        }
        return answer;
    }

    /**
     * Raccoon: the account's token refreshed when near expiry, a 401 refreshed once and sent again;
     * the answer tells the sign-in state in X-Magpie-Sign-In.
     */
    private Response raccoon(RequestContext ctx, JSONObject cfg, ContextGuard.Config guard, String path, Map<String, String> headers,
            String text, String client, String requested, String ref, String credentialId, Trial trial) throws Exception {
        String accountId = credentialId.substring(credentialId.indexOf('@') + 1);
        JSONObject account;
        try {
            // ensureFresh refreshes the token first when it is close to expiry.
            account = raccoonRefresh.ensureFresh(accountId, accountStore);
        } catch (RaccoonAccountService.Failure f) {
            if (f.expired) markSignInRequired(accountId);
            Response refused = clientError(client, 401, "Raccoon 账号需要重新登录", "authentication_error", FailureLayers.Kind.AUTH);
            refused.addHeader(RaccoonResponsePolicy.SIGN_IN_HEADER, "expired");
            return refused;
        }
        if (account == null) return clientError(client, 503, "Raccoon 账号不可用", "no_candidate", FailureLayers.Kind.NO_CANDIDATE);
        // The stored access token shows whether ensureFresh just replaced it.
        String stored = accountStore.read("raccoon", accountId).optString("access");
        String access = account.optString("access", account.optString("token"));
        // renewed when the token changed here or was refreshed within the last 60 s.
        boolean renewed = !access.equals(stored) || account.optLong("lastRefresh", 0) > System.currentTimeMillis() - 60_000L;
        Response answer = sendOnce(ctx, cfg, guard, path, headers, text, client, requested, ref, credentialId, access, trial);
        Attempt attempt = trial.attempt;
        // Treated as 200 when there was no attempt or it succeeded.
        int status = attempt == null ? 200 : attempt.failed ? attempt.row.status : 200;
        // The account's tokens and whether it came from the desktop sign-in, for the refresh
        // policy.
        RaccoonRefreshPolicy.Credentials credentials = new RaccoonRefreshPolicy.Credentials(access, account.optString("refresh"),
            account.optLong("expires", 0), "desktop".equals(account.optString("source")) || account.optBoolean("desktop", false));
        // At most one refresh-and-resend after a 401, and only when the policy allows it and no
        // answer bytes were written.
        if (attempt != null && attempt.failed && RaccoonRefreshPolicy.mayRetry401(credentials, status, 0) && ctx.mayContinueAfterRejection()) {
            try {
                JSONObject refreshed = raccoonRefresh.refreshAfter401(accountId, access, 0, accountStore);
                // A refresh that gives no new token leaves the first answer standing.
                String next = refreshed == null ? access : refreshed.optString("access", refreshed.optString("token"));
                if (!next.equals(access)) {
                    // The first send's row is recorded as non-terminal before resending.
                    attempt.record(false);
                    renewed = true;
                    answer = sendOnce(ctx, cfg, guard, path, headers, text, client, requested, ref, credentialId, next, trial);
                    status = trial.attempt != null && trial.attempt.failed ? trial.attempt.row.status : 200;
                }
            } catch (RaccoonAccountService.Failure f) {
                if (f.expired) markSignInRequired(accountId);
            }
        }
        // Every Raccoon answer tells the sign-in state from the final status and whether the token
        // was renewed.
        answer.addHeader(RaccoonResponsePolicy.SIGN_IN_HEADER, RaccoonResponsePolicy.signInState(status, renewed, status < 400));
        return answer;
    }

    /** config.json's accounts as AccountTokenCoordinator sees them; a commit replaces only the expected account. */
    private final AccountTokenCoordinator.Store accountStore = new AccountTokenCoordinator.Store() {
        // Reads come from a snapshot copy, never the live object.
        @Override public JSONObject read(String provider, String accountId) throws Exception {
            return account(configSnapshot(), provider, accountId);
        }

        @Override public JSONObject commit(String provider, String accountId, JSONObject expected, JSONObject refreshed) throws Exception {
            JSONObject[] result = new JSONObject[1];
            // Compare-and-set on the whole account: refreshed replaces it only while it still
            // equals expected; otherwise the current account is answered, so the caller sees what
            // won.
            if (!editConfig(cfg -> {
                JSONArray accounts = provider(cfg, provider) == null ? null : provider(cfg, provider).optJSONArray("accounts");
                for (int i = 0; accounts != null && i < accounts.length(); i++) {
                    JSONObject a = accounts.optJSONObject(i);
                    if (a == null || !accountId.equals(a.optString("id"))) continue;
                    if (jsonEquivalent(a, expected)) accounts.put(i, result[0] = new JSONObject(refreshed.toString()));
                    else result[0] = a;
                }
            })) throw new IllegalStateException("config retired");
            // The account disappeared from the config.
            if (result[0] == null) throw new IllegalStateException("account gone");
            return result[0];
        }
    };

    private void markSignInRequired(String accountId) throws Exception {
        // A retired config makes this a no-op.
        editConfig(cfg -> {
            JSONObject a = account(cfg, "raccoon", accountId);
            if (a != null) a.put("signInRequired", true);
        });
    }

    /**
     * POSTs JSON to Raccoon (the refresh, and the sign-in's code exchange) with the evidence
     * RaccoonRefreshSend needs: what may have reached Raccoon.
     */
    private RaccoonRefreshService.Response raccoonRefreshPost(String endpoint, JSONObject payload) throws IOException {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c;
        try {
            c = NetworkPolicy.openHttp(RACCOON + endpoint);
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setFixedLengthStreamingMode(bytes.length);
            // connect() runs separately, so a failure here is known to have sent nothing.
            c.connect();
        } catch (IOException e) {
            throw RaccoonRefreshSend.notSent(RaccoonRefreshSend.Stage.NOT_CONNECTED, bytes.length, "Raccoon refresh not connected", e);
        }
        try {
            try (OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            } catch (IOException e) {
                // A failed write may or may not have reached Raccoon, so it is reported as unknown
                // with what was attempted.
                throw RaccoonRefreshSend.unknown(RaccoonRefreshSend.Stage.WRITING, 0, bytes.length, "Raccoon refresh write failed", e);
            }
            int status;
            try {
                status = c.getResponseCode();
            } catch (IOException e) {
                // The whole body was written, so an unread status is unknown too.
                throw RaccoonRefreshSend.unknown(RaccoonRefreshSend.Stage.READING_STATUS, bytes.length, bytes.length, "Raccoon refresh status unread", e);
            }
            try {
                // A body that isn't a JSON object gives null.
                return new RaccoonRefreshService.Response(status, object(readAll(status < 400 ? c.getInputStream() : c.getErrorStream())));
            } catch (IOException e) {
                throw RaccoonRefreshSend.unknown(RaccoonRefreshSend.Stage.READING_BODY, bytes.length, bytes.length, "Raccoon refresh body unread", e);
            }
        } finally {
            c.disconnect();
        }
    }

    /** Raccoon's account calls with an access token (RaccoonAccountService's transport). */
    private static RaccoonAccountService.Transport raccoonTransport(String access) {
        // The transport answers the reply body as a JSON object, null when it isn't one; a POST
        // carries the two-byte body "{}".
        return (method, path, auth) -> {
            HttpURLConnection c = NetworkPolicy.openHttp(RACCOON + path);
            try {
                c.setConnectTimeout(15_000);
                c.setReadTimeout(30_000);
                c.setRequestMethod(method);
                if (access != null) c.setRequestProperty("Authorization", "Bearer " + access);
                if ("POST".equals(method)) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setFixedLengthStreamingMode(2);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write("{}".getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = c.getResponseCode();
                // A 401 is reported as an expired sign-in.
                if (status == 401) throw new RaccoonAccountService.Failure("Raccoon sign-in expired", true);
                return object(readAll(status < 400 ? c.getInputStream() : c.getErrorStream()));
            } finally {
                c.disconnect();
            }
        };
    }

    /** One Raccoon browser sign-in in progress. */
    static final class RaccoonLogin {
        volatile RaccoonAuthorizationFlow flow;
        volatile String status = "pending", error = "";
        volatile JSONObject account;
        /**
         * A sign-in flow times out ten minutes after it began.
         */
        final long deadline = System.currentTimeMillis() + 600_000L;
    }

    private Response raccoonLogin(String path, IHTTPSession session) throws Exception {
        if ("/api/auth/raccoon/init".equals(path)) {
            RaccoonLogin login = new RaccoonLogin();
            String flowId = UUID.randomUUID().toString();
            // The network is captured now, since the callback runs later on another thread.
            NetworkPolicy.Snapshot network = NetworkPolicy.capture();
            login.flow = RaccoonAuthorizationFlow.start(cb -> completeRaccoonLogin(login, cb, network));
            raccoonLogins.put(flowId, login);
            return json(200, new JSONObject().put("ok", true).put("flowId", flowId).put("url", login.flow.authorizeUrl())
                .put("intervalMs", 1000).put("deadline", login.deadline));
        }
        RaccoonLogin login = raccoonLogins.get(String.valueOf(session.getParms().get("flowId")));
        // An unknown flow answers failed and asks for a new sign-in.
        if (login == null) return json(200, new JSONObject().put("ok", false).put("status", "failed").put("error", "授权流程已失效，请重新发起授权"));
        JSONObject out = new JSONObject().put("ok", true).put("status", login.status);
        if (!login.error.isEmpty()) out.put("error", login.error);
        if (login.account != null) out.put("account", login.account);
        return json(200, out);
    }

    /** The code exchange, the account stored (or updated) and the onboarding grant claimed. */
    private void completeRaccoonLogin(RaccoonLogin login, RaccoonAuthorizationFlow.Callback callback, NetworkPolicy.Snapshot network) {
        try (NetworkPolicy.Scope scope = NetworkPolicy.use(network)) {
            // A timed-out or denied callback ends the flow without an exchange.
            if (callback.timedOut || callback.denied) {
                login.error = callback.timedOut ? "登录超时" : "已拒绝授权";
                login.status = "failed";
                return;
            }
            RaccoonRefreshService.Response exchanged = raccoonRefreshPost(RaccoonLoginProtocol.LOGIN_PATH, RaccoonLoginProtocol.exchangeBody(callback.code));
            // A missing reply body parses as an empty object.
            RaccoonLoginProtocol.Credentials creds = RaccoonLoginProtocol.parseExchange(exchanged.status, exchanged.body == null ? new JSONObject() : exchanged.body);
            JSONObject stored = new JSONObject().put("id", creds.accountId).put("access", creds.access).put("refresh", creds.refresh)
                .put("expires", creds.expires).put("source", creds.source).put("uid", creds.uid).put("name", creds.name).put("enabled", true);
            if (!editConfig(cfg -> {
                JSONObject provider = provider(cfg, "raccoon");
                if (provider == null) cfg.getJSONArray("providers").put(provider = new JSONObject().put("id", "raccoon").put("name", "Raccoon"));
                JSONArray accounts = provider.optJSONArray("accounts");
                if (accounts == null) provider.put("accounts", accounts = new JSONArray());
                for (int i = 0; i < accounts.length(); i++) {
                    // A matching account is replaced as a whole, not merged, unlike storeAccount.
                    if (AccountIdentity.matches(accounts.optJSONObject(i), creds.name, creds.access) || AccountIdentity.matches(accounts.optJSONObject(i), creds.name, null)) {
                        accounts.put(i, stored);
                        return;
                    }
                }
                accounts.put(stored);
            })) throw new IllegalStateException("config retired");
            JSONObject result = new JSONObject().put("id", creds.accountId).put("name", creds.name);
            // The onboarding claim is optional; its failure doesn't fail the sign-in.
            try {
                result.put("onboarding", new RaccoonAccountService(raccoonTransport(creds.access)).claimDesktopOnboarding());
            } catch (Exception ignored) {
            }
            // The account is set before the status; both fields are volatile, so a poll that reads
            // ready also reads the account.
            login.account = result;
            login.status = "ready";
        } catch (Exception e) {
            login.error = "登录失败：" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            login.status = "failed";
        }
    }

    /** One send: the request in the provider's form, sent, and the answer in the client's. */
    private Response sendOnce(RequestContext ctx, JSONObject cfg, ContextGuard.Config guard, String path,
            Map<String, String> headers, String text, String client, String requested, String ref,
            String credentialId, String secret, Trial trial) throws Exception {
        // Each send starts again from the client's text, so changes made by an earlier send don't
        // carry over.
        JSONObject body = object(text);
        int slash = ref.indexOf('/');
        JSONObject provider = provider(cfg, ref.substring(0, slash));
        String providerId = ref.substring(0, slash), model = ref.substring(slash + 1);
        String protocol = protocol(provider);
        // The provider's baseUrl wins; otherwise a default is picked by protocol or provider id,
        // and trailing slashes are removed.
        String base = provider.optString("baseUrl", "cline".equals(protocol) ? CLINE_API : "catpaw".equals(protocol) ? CatPawAuth.BASE
            : "deepseek-web".equals(protocol) ? DeepSeekWeb.BASE : "loomy".equals(providerId) ? LOOMY_API
            : "minimax".equals(protocol) ? MiniMaxAuth.AGENT + "/llm" : "zcode".equals(protocol) ? ZCodeAuth.ZAI_BASE : "qoder".equals(protocol) ? QoderAuth.GATEWAY
            : WorkBuddyChatGatewayAdapter.supports(providerId) ? workBuddyChatUrl(providerId)
            : "raccoon".equals(providerId) ? RACCOON + "/api/web/llm/v2" : "").trim().replaceAll("/+$", "");
        if (!Arrays.asList("openai", "anthropic", "responses", "codex", "cline", "catpaw", "deepseek-web", "minimax").contains(protocol) && !Arrays.asList("zcode", "trae", "qoder").contains(protocol))
            return clientError(client, 400, "该供应商的协议暂不支持：" + protocol, "invalid_request_error", FailureLayers.Kind.LOCAL_REJECTION);
        // A missing credential or base URL answers 503.
        if (secret == null || base.isEmpty())
            return clientError(client, 503, "该供应商没有可用的密钥或地址", "no_candidate", FailureLayers.Kind.NO_CANDIDATE);
        JSONObject middleware = cfg.optJSONObject("middleware");
        // The model is set to the full ref first; text is rebuilt from this body, so the Responses
        // path below also sees the ref.
        body.put("model", ref);
        // The mapped name is "provider/model"; the upstream model is the part after its first
        // slash.
        String mapped = Middleware.mapModel(ref, providerId, middleware);
        Target target = new Target(providerId, model, protocol, base, mapped.substring(mapped.indexOf('/') + 1), credentialId, secret);
        // A fresh placeholder session per send; answers are unmasked with the same session.
        PrivacyMasker.Session privacy = new PrivacyMasker.Session();
        PrivacyMasker.Config privacyConfig = PrivacyMasker.Config.fromJson(cfg.optJSONObject("privacy"));
        text = body.toString();
        try {
            if ("images".equals(client)) {
                if (!"openai".equals(protocol)) return clientError(client, 400, "图片生成只支持 openai 协议的供应商", "invalid_request_error", FailureLayers.Kind.LOCAL_REJECTION);
                body.put("model", target.upstreamModel);
                if (body.opt("prompt") instanceof String) body.put("prompt", PrivacyMasker.maskText(body.getString("prompt"), privacy, privacyConfig));
                // Image generation goes straight to /images/generations in the provider's own
                // form.
                return send(ctx, cfg, trial, client, target, guard, "/images/generations", body, headers, privacy, requested, false, path, null, false);
            }
            if ("compact".equals(client) && !"codex".equals(protocol))
                return clientError(client, 400, "压缩只支持 codex 协议的供应商", "invalid_request_error", FailureLayers.Kind.LOCAL_REJECTION);
            // WorkBuddy's native Messages path takes Anthropic clients' bodies as they are.
            if ("anthropic".equals(client) && WorkBuddyNativePolicy.useNative(providerId, target.upstreamModel))
                return workBuddy(ctx, trial, client, target, provider, null, body.put("model", target.upstreamModel), privacy, requested, path, middleware);
            if ("anthropic".equals(client) && target.anthropicWire()) {
                // baseline is the client's body with the upstream model and the parameter
                // overrides applied.
                JSONObject baseline = new JSONObject(body.toString()).put("model", target.upstreamModel);
                Middleware.applyParamOverride(baseline, providerId, middleware);
                // The word guard reads the system text as a system message beside the messages themselves.
                JSONArray guarded = new JSONArray().put(new JSONObject().put("role", "system").put("content", baseline.opt("system")));
                // The system text sits first in guarded, followed by the client's messages.
                for (int i = 0; baseline.optJSONArray("messages") != null && i < baseline.optJSONArray("messages").length(); i++)
                    guarded.put(baseline.optJSONArray("messages").get(i));
                String hit = Middleware.hitWord(Middleware.requestText(new JSONObject().put("messages", guarded)), middleware);
                if (hit != null && Middleware.wordGuardBlocks(middleware))
                    return clientError(client, 400, "请求包含被屏蔽的内容：" + hit, "content_blocked", FailureLayers.Kind.LOCAL_REJECTION);
                if (hit != null) {
                    Middleware.maskRequestInPlace(new JSONObject().put("messages", guarded), middleware);
                    // When masking happened, the masked system text goes back into baseline.
                    if (baseline.has("system")) baseline.put("system", guarded.getJSONObject(0).get("content"));
                }
                ContextGuard.Result fitted = ContextGuard.fit(baseline, guard);
                if (fitted.error != null) return clientError(client, 400, "请求超出上下文限制：" + fitted.error, "context_length_exceeded", FailureLayers.Kind.LOCAL_REJECTION);
                baseline = fitted.payload;
                // The masked native request keeps the client's Anthropic form.
                JSONObject masked = new JSONObject(NativeAnthropicPolicy.maskRequest(baseline.toString(), privacy, privacyConfig, middleware));
                NativeAnthropicPolicy.checkNativeRequired(body, baseline, masked, true);
                JSONObject out = nativeAnthropicRequest(body, baseline, masked, target.upstreamModel, body.optBoolean("stream", false));
                // ZCode has its own sender for Anthropic bodies.
                if ("zcode".equals(protocol)) return zcode(ctx, cfg, trial, client, target, provider, null, out, guard, privacy, requested, path, middleware);
                return send(ctx, cfg, trial, client, target, guard, "minimax".equals(protocol) ? "/v1/messages" : "/messages", out, headers, privacy,
                    requested, out.optBoolean("stream", false), path, null, false);
            }
            if (("responses".equals(client) || "compact".equals(client)) && target.responses()) {
                NativeResponsesPolicy.Prepared prepared = NativeResponsesPolicy.prepare(text, privacy, privacyConfig, middleware, guard);
                JSONObject out = prepared.body;
                // The provider prefix is cut from the model name.
                out.put("model", out.optString("model").substring(out.optString("model").indexOf('/') + 1));
                boolean stream = out.optBoolean("stream", false);
                if ("codex".equals(protocol) && "responses".equals(client))
                    out = CodexRequestPolicy.prepareFinalOutbound(out, CodexRequestPolicy.OutputConstraints.fromGateway(0, prepared.guard)).body;
                return send(ctx, cfg, trial, client, target, guard, "compact".equals(client) ? "/responses/compact" : "/responses", out, headers,
                    privacy, requested, stream, path, null, false);
            }
            // Chat Completions in the middle.
            JSONObject chat;
            if ("chat".equals(client)) chat = body;
            else if ("anthropic".equals(client)) {
                // Qoder keeps Anthropic's native payloads in its own projection.
                if ("qoder".equals(protocol)) chat = AnthropicBridge.projectNativeRequest(body);
                else {
                    if (NativeAnthropicPolicy.requiresNative(body)) NativeAnthropicPolicy.checkNativeRequired(body, null, null, false);
                    chat = AnthropicBridge.requestToOpenAI(body);
                }
            } else chat = ResponsesBridge.toChat(body);
            chat.put("model", target.upstreamModel);
            // A step starting with word-guard-block: refuses the request with the word it names.
            for (String step : Middleware.runRequest(chat, providerId, middleware))
                if (step.startsWith("word-guard-block:"))
                    return clientError(client, 400, "请求包含被屏蔽的内容：" + step.substring("word-guard-block:".length()), "content_blocked", FailureLayers.Kind.LOCAL_REJECTION);
            ContextGuard.Result fit = ContextGuard.fit(chat, guard);
            if (fit.error != null) return clientError(client, 400, "请求超出上下文限制：" + fit.error, "context_length_exceeded", FailureLayers.Kind.LOCAL_REJECTION);
            chat = fit.payload;
            // Messages are masked after context fitting, so the sent text carries placeholders.
            maskMessages(chat.optJSONArray("messages"), privacy, privacyConfig);
            if ("loomy".equals(providerId)) chat = LoomyImagePolicy.prepare(chat, target.upstreamModel);
            boolean stream = chat.optBoolean("stream", false);
            // Streaming requests ask for a usage chunk, so streamed answers can be counted.
            if (stream && !chat.has("stream_options")) chat.put("stream_options", new JSONObject().put("include_usage", true));
            if ("catpaw".equals(protocol)) return catPaw(ctx, trial, client, target, chat, privacy, requested, path, middleware);
            if (WorkBuddyChatGatewayAdapter.supports(providerId)) return workBuddy(ctx, trial, client, target, provider, chat, null, privacy, requested, path, middleware);
            if ("deepseek-web".equals(protocol)) return deepSeek(ctx, trial, client, target, chat, privacy, requested, path, middleware);
            if ("zcode".equals(protocol)) return zcode(ctx, cfg, trial, client, target, provider, chat, null, guard, privacy, requested, path, middleware);
            if ("trae".equals(protocol)) return trae(ctx, cfg, trial, client, target, chat, privacy, requested, path, middleware);
            if ("qoder".equals(protocol)) {
                if (!AnthropicBridge.qoderHistoryRepairable(chat))
                    return clientError(client, 400, "对话中的工具调用无法配对", "invalid_request_error", FailureLayers.Kind.LOCAL_REJECTION);
                chat.put("messages", AnthropicBridge.repairQoderHistory(chat.getJSONArray("messages")));
                return qoder(ctx, cfg, trial, client, target, chat, privacy, requested, path, middleware);
            }
            JSONObject out;
            String endpoint;
            if ("anthropic".equals(protocol)) {
                // Anthropic providers get the Chat request converted to Messages.
                out = ZCodeAnthropic.toAnthropicStructural(chat);
                endpoint = "/messages";
            } else if ("minimax".equals(protocol)) {
                // MiniMax's reasoning and output limits come from the provider's modelMeta for
                // this model.
                JSONObject meta = provider.optJSONObject("modelMeta") == null ? null : provider.optJSONObject("modelMeta").optJSONObject(model);
                out = ZCodeAnthropic.toAnthropic(chat, false, AnthropicReasoningPolicy.Provider.MINIMAX,
                    AnthropicReasoningPolicy.ModelCapabilities.miniMaxFromCatalog(target.upstreamModel, meta == null ? null : meta.optJSONObject("reasoning")),
                    meta == null ? 0 : meta.optInt("maxOutput", 0), guard.enabled ? guard.maxOutputTokens : 0);
                endpoint = "/v1/messages";
            } else if (target.responses()) {
                out = ResponsesBridge.chatToResponses(chat, target.upstreamModel);
                if ("codex".equals(protocol))
                    out = CodexRequestPolicy.prepareFinalOutbound(out, CodexRequestPolicy.OutputConstraints.fromGateway(0, fit)).body;
                endpoint = "/responses";
            } else {
                out = chat;
                endpoint = "/chat/completions";
                // Cline requests get ClineRoutingPolicy's changes for the model and endpoint.
                if ("cline".equals(protocol)) ClineRoutingPolicy.apply(out, target.upstreamModel, base + endpoint);
            }
            return send(ctx, cfg, trial, client, target, guard, endpoint, out, headers, privacy, requested, stream, path, middleware, true);
        } catch (IllegalArgumentException e) {
            return clientError(client, 400, e.getMessage() == null ? "请求无法处理" : e.getMessage(), "invalid_request_error", FailureLayers.Kind.LOCAL_REJECTION);
        } catch (IllegalStateException e) {
            return clientError(client, 503, "隐私脱敏不可用，请求未发送", "privacy_unavailable", FailureLayers.Kind.LOCAL_REJECTION);
        }
    }

    /**
     * Sends one attempt in the provider's wire form and answers in the client's: through Chat
     * (hub) when the request was converted, else in the provider's own form.
     */
    private Response send(RequestContext ctx, JSONObject cfg, Trial trial, String client, Target target, ContextGuard.Config guard, String endpoint,
            JSONObject payload, Map<String, String> headers, PrivacyMasker.Session privacy, String requested,
            boolean stream, String path, JSONObject middleware, boolean hub) throws Exception {
        if (middleware == null) middleware = new JSONObject();
        // Codex streams upstream for every client but compact; other protocols stream only when
        // asked.
        boolean upstreamStreams = "codex".equals(target.protocol) && !"compact".equals(client) || payload.optBoolean("stream", false);
        // The attempt is created unsent; handedOff marks it sent just before writing.
        Attempt attempt = attempt(ctx, trial, target, requested, path, false);
        String host = new java.net.URL(target.base).getHost();
        // admit() refuses when the limiter won't let this send out.
        Response refused = admit(ctx, cfg, trial, client, attempt, host);
        if (refused != null) return refused;
        HttpURLConnection c;
        int status;
        try {
            c = NetworkPolicy.openHttp(target.base + endpoint);
            c.setConnectTimeout(guard.connectTimeoutSeconds * 1000);
            c.setReadTimeout(guard.requestTimeoutSeconds * 1000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", upstreamStreams ? "text/event-stream" : "application/json");
            if ("anthropic".equals(target.protocol)) {
                // Anthropic providers take their key in x-api-key; everything else gets a Bearer
                // token.
                c.setRequestProperty("x-api-key", target.secret);
                // The client's anthropic-version is passed on, 2023-06-01 by default.
                c.setRequestProperty("anthropic-version", headers.getOrDefault("anthropic-version", "2023-06-01"));
            } else c.setRequestProperty("Authorization", "Bearer " + target.secret);
            if ("minimax".equals(target.protocol)) c.setRequestProperty("anthropic-version", headers.getOrDefault("anthropic-version", "2023-06-01"));
            // Loomy also takes the token in its own header.
            if ("loomy".equals(target.providerId)) c.setRequestProperty("token", target.secret);
            if ("codex".equals(target.protocol))
                for (Map.Entry<String, String> h : CodexRequestPolicy.sessionHeaders(payload, headers).entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            byte[] out = payload.toString().getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(out.length);
            ctx.attach(c);
            // The attempt counts as sent from here, so a failure after this point may have reached
            // the upstream.
            handedOff(attempt);
            try (OutputStream os = c.getOutputStream()) {
                os.write(out);
            }
            status = c.getResponseCode();
        } catch (IOException e) {
            // A connection or write failure answers 502 through unreachable().
            return unreachable(client, attempt, e);
        }
        String type = c.getContentType() == null ? "application/json" : c.getContentType();
        String err = status >= 400 ? readAll(c.getErrorStream()) : "";
        // Pacing sees every status, successes narrowing the host's spacing and rate limits
        // widening it.
        pace(host, status, c.getHeaderField("Retry-After"), err);
        if (status >= 400) {
            ctx.detach(c);
            trial.retryAfter = c.getHeaderField("Retry-After");
            UpstreamFailure failure = refused(trial, attempt, status, err);
            if ("minimax".equals(target.protocol) && status == 400) MiniMaxAuth.learnOutputLimit(target.upstreamModel, err);
            // When client and upstream share a wire form, the upstream's error body can be passed
            // on unchanged apart from unmasking.
            boolean sameForm = "anthropic".equals(client) == target.anthropicWire()
                && ("responses".equals(client) || "compact".equals(client)) == target.responses();
            if ("cline".equals(target.protocol)) {
                // Cline's errors reach the client as ClineFailurePolicy's fixed public texts.
                JSONObject cline = ClineFailurePolicy.classify(status, err);
                JSONObject error = cline.getJSONObject("error");
                return "chat".equals(client) ? json(cline.getInt("status"), new JSONObject().put("error", error))
                    : clientError(client, cline.getInt("status"), error.optString("message"), "cline_error", FailureLayers.fromResponse(status, err));
            }
            if (sameForm && !err.isEmpty()) return newFixedLengthResponse(status(status), type, PrivacyMasker.unmaskText(err, privacy));
            return clientError(client, status, upstreamMessage(err, status), failure.code.isEmpty() ? "upstream_error" : failure.code, FailureLayers.fromResponse(status, err));
        }
        try {
            // Native answers go back in the provider's form, without the Chat hub.
            if (!hub) return nativeAnswer(client, target, c, c.getInputStream(), attempt, privacy, stream, upstreamStreams);
            if (stream) {
                InputStream in = c.getInputStream();
                // Raccoon's stream lines are rewritten for the requested model before the hub
                // reads them.
                if ("raccoon".equals(target.providerId)) in = new LineStream(in) {
                    @Override String convert(String line) throws IOException {
                        try {
                            return line == null ? "" : RaccoonResponsePolicy.rewriteSseLine(line, requested) + "\n";
                        } catch (JSONException e) {
                            throw new IOException(e);
                        }
                    }
                };
                // Anthropic and Responses upstreams are first converted into Chat chunks.
                return hubStream(client, target.anthropicWire() ? new AnthropicToChat(in, requested)
                    : target.responses() ? ResponsesBridge.responsesStreamToChat(in, requested) : in, attempt, middleware, privacy, requested, c);
            }
            JSONObject reply;
            // Codex answers as a stream even here, so the completed response is taken from its
            // terminal event.
            if ("codex".equals(target.protocol)) reply = ResponsesBridge.responsesResponseToChat(completedResponse(c.getInputStream()), requested);
            else {
                String upstream = readAll(c.getInputStream());
                JSONObject raw = new JSONObject("raccoon".equals(target.providerId) ? RaccoonResponsePolicy.rewriteJson(upstream, requested) : upstream);
                reply = target.anthropicWire() ? ZCodeAnthropic.toOpenAI(raw, requested)
                    : target.responses() ? ResponsesBridge.responsesResponseToChat(raw, requested) : raw;
            }
            ctx.detach(c);
            return hubReply(client, reply, attempt, middleware, privacy, requested);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            ctx.detach(c);
            RequestDiagnostics.protocolFailure(attempt.row);
            // An unparsable answer fails the attempt as not definite and answers 502.
            attempt.fail(status, "invalid upstream reply", UpstreamFailure.classify(target.providerId, status, "", true, true), false);
            return clientError(client, 502, "上游返回的内容无法解析", "bad_upstream_reply", FailureLayers.Kind.SCHEMA);
        }
    }

    /**
     * Reserves the attempt's credential (RecentUsageScheduler) and waits for the outbound limiter.
     * A refusal is the gateway's own: the attempt is recorded as the last and its answer ends the
     * request, resting no key; null once admitted.
     */
    private Response admit(RequestContext ctx, JSONObject cfg, Trial trial, String client, Attempt attempt, String host) throws InterruptedException {
        // The credential is reserved with the scheduler before the limiter is consulted.
        attempt.row.recentUsageLease = scheduler.reserve(attempt.row.credentialId);
        List<String> domains = admissionDomains(cfg, host, attempt.row.credentialId);
        if (domains.isEmpty()) return null;
        long waitStarted = System.nanoTime();
        OutboundLimiter.Result admitted = limiter.await(domains, ctx.deadlineNanos, ctx);
        // A deadline that passed in the queue reads as cancelled to the limiter; it is a deadline end.
        OutboundLimiter.Status why = admitted.status == OutboundLimiter.Status.CANCELLED && ctx.remainingMillis() == 0 ? OutboundLimiter.Status.DEADLINE : admitted.status;
        if (why == OutboundLimiter.Status.ACQUIRED) {
            RequestDiagnostics.admissionElapsed(attempt.row, waitStarted);
            attempt.ticket = admitted.ticket;
            return null;
        }
        RequestDiagnostics.admissionRejected(attempt.row);
        // Deadline answers 504, a full queue 429, anything else 503.
        attempt.fail(why == OutboundLimiter.Status.DEADLINE ? 504 : why == OutboundLimiter.Status.QUEUE_FULL ? 429 : 503,
            "admission " + why.name().toLowerCase(java.util.Locale.ROOT), UpstreamFailure.classify(attempt.row.prov, 0, "", false, false), false);
        Response refused = clientError(client, attempt.row.status, "本地出站限流：" + why.name().toLowerCase(java.util.Locale.ROOT),
            "rate_limit_exceeded", FailureLayers.Kind.COOLDOWN);
        // Retry-After is in whole seconds, rounded up: 1500 ms becomes 2.
        if (admitted.retryAfterMillis > 0) refused.addHeader("Retry-After", String.valueOf((admitted.retryAfterMillis + 999) / 1000));
        attempt.record(true);
        // The attempt is recorded terminal and cleared, so forward() returns this answer without
        // trying another key.
        trial.attempt = null;
        return refused;
    }

    /** The attempt refused by the upstream with this status and body; what the refusal was classified as. */
    private static UpstreamFailure refused(Trial trial, Attempt attempt, int status, String err) {
        trial.error = err;
        UpstreamFailure failure = UpstreamFailure.classify(attempt.row.prov, status, err, true, false);
        // The failure is definite unless UpstreamFailure classified it as OTHER.
        attempt.fail(status, shortText(err), failure, failure.kind != UpstreamFailure.Kind.OTHER);
        return failure;
    }

    /** The attempt failed for want of a connection to the upstream. */
    private Response unreachable(String client, Attempt attempt, IOException e) {
        // Status 0 marks that no answer came back.
        attempt.fail(0, e.getClass().getSimpleName(), UpstreamFailure.classify(attempt.row.prov, 0, String.valueOf(e), true, false), false);
        return clientError(client, 502, "上游连接失败：" + e.getClass().getSimpleName(), "upstream_unreachable", FailureLayers.transport(e));
    }

    /** A new numbered attempt of the request on the target's credential; sent when it leaves at once. */
    private static Attempt attempt(RequestContext ctx, Trial trial, Target target, String requested, String path, boolean sent) {
        // The number is the request's count so far, plus one.
        Attempt attempt = new Attempt(ctx, target.providerId, target.upstreamModel, requested, path, ++trial.attempts);
        trial.attempt = attempt;
        attempt.row.credentialId = target.credentialId;
        if (sent) handedOff(attempt);
        return attempt;
    }

    /** The attempt leaves now: covered by the transport, handed off, and counted by the limiter as sent. */
    private static void handedOff(Attempt attempt) {
        RequestDiagnostics.coverTransport(attempt.row);
        RequestDiagnostics.handoff(attempt.row);
        if (attempt.ticket != null) attempt.ticket.markSent();
    }

    /** A Chat event stream from the provider, in the client's form: shaped, unmasked, converted. */
    private Response hubStream(String client, InputStream chatStream, Attempt attempt, JSONObject middleware,
            PrivacyMasker.Session privacy, String requested, HttpURLConnection c) {
        // The stream passes ThinkingTruncationStream, then ChatRelay, then the conversion to the
        // client's form.
        ChatRelay relay = new ChatRelay(new ThinkingTruncationStream(chatStream), attempt, middleware, privacy, c);
        return events("anthropic".equals(client) ? new ChatToAnthropic(relay, requested)
            : "responses".equals(client) ? ResponsesBridge.chatStreamToResponses(relay, requested) : relay);
    }

    /** A whole Chat reply from the provider, in the client's form. */
    private Response hubReply(String client, JSONObject reply, Attempt attempt, JSONObject middleware,
            PrivacyMasker.Session privacy, String requested) throws Exception {
        // Think tags, the word mask and privacy placeholders are applied before usage is read and
        // the reply converted.
        shapeReply(reply, middleware, privacy);
        attempt.usage(reply.optJSONObject("usage"));
        JSONObject answer = reply;
        if ("anthropic".equals(client)) {
            answer = AnthropicBridge.responseToAnthropic(reply, requested);
            // A Chat reply that can't become a Messages reply answers 502.
            if ("error".equals(answer.optString("type"))) {
                attempt.fail(200, "unconvertible upstream reply", UpstreamFailure.classify(attempt.row.prov, 200, "", true, true), false);
                return json(502, answer);
            }
        } else if ("responses".equals(client)) answer = ResponsesBridge.chatResponseToResponses(reply, requested);
        attempt.succeed(200);
        return newFixedLengthResponse(status(200), "application/json; charset=utf-8", answer.toString());
    }

    /**
     * CatPaw: tool calls emulated by prompting (CatPawToolBridge), answered as one buffered Chat
     * reply or stream.
     */
    private Response catPaw(RequestContext ctx, Trial trial, String client, Target target, JSONObject chat,
            PrivacyMasker.Session privacy, String requested, String path, JSONObject middleware) throws Exception {
        // CatPaw's request leaves at once, so the attempt is marked sent.
        Attempt attempt = attempt(ctx, trial, target, requested, path, true);
        JSONObject result;
        try {
            result = CatPawToolBridge.complete(target.secret, target.upstreamModel, chat.optJSONArray("messages"),
                chat.optJSONArray("tools"), chat.opt("tool_choice"), null, null);
        } catch (CatPawAuth.Failure f) {
            String detail = f.detail == null ? "" : f.detail;
            trial.error = detail;
            // The failure is definite below 500; when CatPaw wasn't reached, status 0 goes to
            // classification.
            attempt.fail(f.status, detail.isEmpty() ? "CatPaw " + f.status : shortText(detail), UpstreamFailure.classify(target.providerId, f.upstream ? f.status : 0, detail, f.upstream, false), f.status < 500);
            // A 400 from CatPaw gets a fixed message; other statuses carry CatPaw's own.
            return clientError(client, f.status, f.status == 400 ? "CatPaw 无法处理这段对话" : upstreamMessage(detail, f.status), "catpaw_error", FailureLayers.fromResponse(f.status, detail));
        }
        String id = "chatcmpl-" + UUID.randomUUID().toString().replace("-", "");
        long created = System.currentTimeMillis() / 1000;
        // A streamed answer is rebuilt from the buffered result as one Chat event stream.
        if (chat.optBoolean("stream", false))
            return hubStream(client, new java.io.ByteArrayInputStream(CatPawToolBridge.bufferedStream(result, requested, id, created)
                .getBytes(StandardCharsets.UTF_8)), attempt, middleware, privacy, requested, null);
        JSONArray calls = result.optJSONArray("tool_calls");
        JSONObject message = new JSONObject().put("role", "assistant");
        // A reply with tool calls carries null content.
        if (calls != null && calls.length() > 0) message.put("content", JSONObject.NULL).put("tool_calls", calls);
        else message.put("content", result.optString("text", ""));
        if (!result.optString("reasoning", "").isEmpty()) message.put("reasoning_content", result.optString("reasoning"));
        JSONObject choice = new JSONObject().put("index", 0).put("message", message)
            .put("finish_reason", calls != null && calls.length() > 0 ? "tool_calls" : "stop");
        return hubReply(client, new JSONObject().put("id", id).put("object", "chat.completion").put("created", created)
            .put("model", requested).put("choices", new JSONArray().put(choice)), attempt, middleware, privacy, requested);
    }

    /** The chat endpoint of each WorkBuddy provider (the ones ProviderEndpointProbe lists). */
    private static String workBuddyChatUrl(String providerId) {
        // workbuddy-ai has its own endpoint; every other WorkBuddy provider id gets the other one.
        return "workbuddy-ai".equals(providerId) ? "https://www.workbuddy.ai/v2/chat/completions" : "https://copilot.tencent.com/v2/chat/completions";
    }

    /**
     * WorkBuddy: Claude models of "workbuddy" over the native Messages endpoint (always streamed,
     * one retry without thinking blocks after a signature refusal), everything else over its chat
     * endpoint with tool names fitted and restored and one signature retry per turn.
     */
    private Response workBuddy(RequestContext ctx, Trial trial, String client, Target target, JSONObject provider, JSONObject chat,
            JSONObject anthropic, PrivacyMasker.Session privacy, String requested, String path, JSONObject middleware) throws Exception {
        boolean harness = provider.optBoolean("harness", false);
        JSONObject account = null;
        JSONArray accounts = provider.optJSONArray("accounts");
        // The account is found by its token; with several matches the last wins.
        for (int i = 0; accounts != null && i < accounts.length(); i++)
            if (accounts.optJSONObject(i) != null && target.secret.equals(accounts.optJSONObject(i).optString("token"))) account = accounts.optJSONObject(i);
        WorkBuddyHarnessPolicy.Report report = new WorkBuddyHarnessPolicy.Report();
        boolean stream = (chat != null ? chat : anthropic).optBoolean("stream", false);
        boolean nativePath = WorkBuddyNativePolicy.useNative(target.providerId, target.upstreamModel);
        JSONObject body;
        WorkBuddyChatPolicy.Prepared plan = null;
        JSONObject modelMeta = provider.optJSONObject("modelMeta");
        try {
            if (nativePath) {
                JSONObject meta = WorkBuddyNativePolicy.modelMetadata(provider.optJSONObject("catalog"), target.upstreamModel);
                body = anthropic != null ? WorkBuddyNativePolicy.prepare(anthropic, harness, report, meta)
                    : WorkBuddyNativePolicy.fromOpenAIChat(chat, target.upstreamModel, meta, harness, report);
            } else {
                // The harness report is only collected when harness is on.
                plan = WorkBuddyChatGatewayAdapter.prepare(target.providerId, WorkBuddyRequestPolicy.transform(chat, harness, harness ? report : null),
                    modelMeta, target.upstreamModel);
                body = plan.body();
            }
        } catch (IOException e) {
            return clientError(client, 400, "WorkBuddy 无法处理这个请求：" + e.getMessage(), "invalid_request_error", FailureLayers.Kind.LOCAL_REJECTION);
        }
        WorkBuddySignatureRetryPolicy.Session retry = WorkBuddyChatGatewayAdapter.newSignatureRetrySession(account, provider.optBoolean("signatureRetry", true));
        // sends counts the sends of this turn; a retry is only allowed after the first.
        for (int sends = 1; ; sends++) {
            Attempt attempt = attempt(ctx, trial, target, requested, path, true);
            if (harness) RequestDiagnostics.workbuddyHarness(attempt.row, report.messages, report.descriptions);
            if (!nativePath) RequestDiagnostics.workbuddyCompatibility(attempt.row, sends, "original");
            HttpURLConnection c;
            int status;
            try {
                c = WorkBuddyNativeGatewayTransport.connection(WorkBuddyNativeGatewayTransport.execute(new WorkBuddyNativeTransport.Request(
                    nativePath ? WorkBuddyNativePolicy.URL : workBuddyChatUrl(target.providerId), target.secret, body), NetworkPolicy::openHttp));
                ctx.attach(c);
                status = c.getResponseCode();
            } catch (IOException e) {
                return unreachable(client, attempt, e);
            }
            if (status >= 400) {
                String err = readAll(c.getErrorStream());
                ctx.detach(c);
                UpstreamFailure failure = refused(trial, attempt, status, err);
                WorkBuddySignatureRetryPolicy.Decision decision = nativePath ? null : retry.decide(body, status, err, false);
                // The native path retries once without thinking blocks after a signature refusal;
                // the chat path follows the signature-retry session's decision.
                JSONObject again = nativePath ? (sends == 1 && WorkBuddyNativeSignatureRecovery.isSignatureRefusal(status, err)
                        ? WorkBuddyNativeSignatureRecovery.withoutThinkingBlocks(body) : null)
                    : decision.retry ? decision.body : null;
                // The first send's row is recorded non-terminal, then the changed body is sent.
                if (again != null && sends == 1 && ctx.mayContinueAfterRejection()) {
                    attempt.record(false);
                    body = again;
                    continue;
                }
                return clientError(client, status, upstreamMessage(err, status), failure.code.isEmpty() ? "upstream_error" : failure.code, FailureLayers.fromResponse(status, err));
            }
            InputStream in = c.getInputStream();
            if (nativePath) {
                // A streamed Anthropic client gets the native stream as it is.
                if ("anthropic".equals(client) && stream) return nativeAnswer(client, target, c, in, attempt, null, true, true);
                if (stream) return hubStream(client, new AnthropicToChat(in, requested), attempt, middleware, privacy, requested, c);
                // A non-streamed native answer is assembled from the stream.
                JSONObject message = WorkBuddyNativeAggregator.aggregate(in);
                ctx.detach(c);
                if ("anthropic".equals(client)) {
                    attempt.usage(message.optJSONObject("usage"));
                    attempt.succeed(200);
                    return json(200, message);
                }
                return hubReply(client, ZCodeAnthropic.toOpenAI(message, requested), attempt, middleware, privacy, requested);
            }
            if (stream) return hubStream(client, new WorkBuddyFilterRefusalStream(WorkBuddyChatResponsePolicy.restoreStream(plan, in)),
                attempt, middleware, privacy, requested, c);
            // Tool names fitted for WorkBuddy are restored in the whole reply.
            String reply = WorkBuddyChatGatewayAdapter.restoreResponse(plan, c.getContentType(), readAll(in));
            ctx.detach(c);
            return hubReply(client, new JSONObject(reply), attempt, middleware, privacy, requested);
        }
    }

    /**
     * ZCode over Anthropic Messages: the account's gift models to ZCode's gift endpoint with its
     * session, the others to its plan's coding base with its key. A refusal held by
     * ZCodeRefusalPolicy is answered here; Zhipu's 2xx error envelopes become errors.
     */
    private Response zcode(RequestContext ctx, JSONObject cfg, Trial trial, String client, Target target, JSONObject provider, JSONObject chat,
            JSONObject anthropic, ContextGuard.Config guard, PrivacyMasker.Session privacy, String requested, String path, JSONObject middleware) throws Exception {
        // The ZCode account is the part of the credential id after '@'.
        JSONObject account = account(cfg, "zcode", target.credentialId.substring(target.credentialId.indexOf('@') + 1));
        if (account == null) return clientError(client, 503, "ZCode 账号不可用", "no_candidate", FailureLayers.Kind.NO_CANDIDATE);
        String jwt = account.optString("jwt"), device = account.optString("device");
        // A model among the account's gift models goes to the gift endpoint.
        boolean gift = ZCodeGift.allowedModels(ZCodeGiftControl.summary(jwt, device)).contains(target.upstreamModel);
        String url = gift ? ZCODE_GIFT_MESSAGES : account.optString("base", target.base).replaceAll("/+$", "") + "/messages";
        JSONObject meta = provider.optJSONObject("modelMeta") == null ? null : provider.optJSONObject("modelMeta").optJSONObject(target.model);
        // The tool-search transform applies only to native Anthropic bodies.
        ZCodeToolSearchPolicy.Result tools = anthropic == null ? null : ZCodeToolSearchPolicy.transform(anthropic);
        JSONObject body;
        if (tools != null) body = tools.body();
        else {
            JSONArray efforts = meta == null ? null : meta.optJSONArray("efforts");
            java.util.Set<String> levels = new java.util.HashSet<>();
            for (int i = 0; efforts != null && i < efforts.length(); i++) levels.add(efforts.getString(i));
            body = ZCodeAnthropic.toAnthropic(ZCodeRequestPolicy.chat(chat), false, AnthropicReasoningPolicy.Provider.ZCODE,
                efforts == null ? null : AnthropicReasoningPolicy.ModelCapabilities.zcodeDynamic(levels),
                meta == null ? 0 : meta.optInt("maxOutput", 0), guard.enabled ? guard.maxOutputTokens : 0);
        }
        // Requests to the official messages endpoint are marked with the device and explicit
        // session.
        if (ZCodeRequestPolicy.isOfficialMessages(url)) body = ZCodeRequestPolicy.marked(body, device, ctx.explicitSession);
        boolean stream = body.optBoolean("stream", false);
        // The network's description is part of the refusal memory's key, with the URL and
        // credential.
        String network = ctx.network.toJson().toString();
        ZCodeRefusalPolicy.Hold hold = zcodeRefusals.before(url, target.credentialId, network);
        Attempt attempt = attempt(ctx, trial, target, requested, path, false);
        // A held account answers 429 with the remaining hold as Retry-After, recorded as a refused
        // attempt so the next account is tried.
        if (hold != null) {
            // A held account is a refused attempt on it, so the next account is tried.
            trial.retryAfter = String.valueOf((hold.retryAfterMillis + 999) / 1000);
            refused(trial, attempt, 429, hold.message);
            Response held = clientError(client, 429, hold.message, "rate_limit_exceeded", FailureLayers.Kind.COOLDOWN);
            held.addHeader("Retry-After", trial.retryAfter);
            return held;
        }
        String host = new java.net.URL(url).getHost();
        Response refused = admit(ctx, cfg, trial, client, attempt, host);
        if (refused != null) return refused;
        // The attempt counts as sent before the connection opens.
        handedOff(attempt);
        HttpURLConnection c;
        ZhipuEnvelope.Result reply;
        try {
            c = NetworkPolicy.openHttp(url);
            c.setConnectTimeout(guard.connectTimeoutSeconds * 1000);
            c.setReadTimeout(guard.requestTimeoutSeconds * 1000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("User-Agent", ZCodeAuth.UA);
            c.setRequestProperty("anthropic-version", "2023-06-01");
            // Gift sends authenticate with the session and device; plan sends with the project
            // key.
            c.setRequestProperty("Authorization", "Bearer " + (gift ? jwt : target.secret));
            if (gift) c.setRequestProperty("X-Device-Mid", device);
            byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(out.length);
            ctx.attach(c);
            try (OutputStream os = c.getOutputStream()) {
                os.write(out);
            }
            int sent = c.getResponseCode();
            // ZhipuEnvelope.inspect also turns 2xx error envelopes into error statuses.
            reply = ZhipuEnvelope.inspect(c, sent < 400 ? c.getInputStream() : c.getErrorStream(), url);
        } catch (IOException e) {
            return unreachable(client, attempt, e);
        }
        String err = reply.status >= 400 ? (reply.errorBody != null ? reply.errorBody : readAll(reply.body)) : "";
        pace(host, reply.status, c.getHeaderField("Retry-After"), err);
        // The refusal memory records this answer; an account-level refusal marks the attempt as
        // refused for the account.
        boolean account3012 = zcodeRefusals.observe(url, target.credentialId, network, reply.status, err) == ZCodeRefusalPolicy.Kind.ACCOUNT;
        if (reply.status >= 400) {
            ctx.detach(c);
            trial.retryAfter = c.getHeaderField("Retry-After");
            UpstreamFailure failure = refused(trial, attempt, reply.status, err);
            attempt.accountRefused = account3012;
            java.util.regex.Matcher busy = java.util.regex.Pattern.compile("\\b30(08|09|10)\\b").matcher(err);
            // For a gift send, a body naming one of the codes 3008 to 3010 goes to diagnostics
            // with the attempt count capped at 3 and the wait until Retry-After capped at 300,000
            // ms.
            if (gift && busy.find())
                RequestDiagnostics.zcodeGift(attempt.row, Math.min(3, trial.attempts), busy.group(), Math.min(300_000L,
                    Math.max(0L, PatiencePolicy.retryDeadline(trial.retryAfter, System.currentTimeMillis()) - System.currentTimeMillis())), "upstream");
            return clientError(client, reply.status, upstreamMessage(err, reply.status), failure.code.isEmpty() ? "upstream_error" : failure.code,
                account3012 ? FailureLayers.Kind.COOLDOWN : FailureLayers.fromResponse(reply.status, err));
        }
        // Tool names changed by the tool-search transform are restored, in the stream or in the
        // whole reply.
        InputStream in = tools == null ? reply.body : tools.restoreStream(reply.body, stream);
        if (tools != null && !stream) {
            JSONObject message = tools.restoreJson(new JSONObject(readAll(in)));
            in = new java.io.ByteArrayInputStream(message.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A transformed Anthropic request answers in native form.
        if ("anthropic".equals(client) && tools != null) return nativeAnswer(client, target, c, in, attempt, privacy, stream, stream);
        if (stream) return hubStream(client, new AnthropicToChat(in, requested), attempt, middleware, privacy, requested, c);
        JSONObject message = new JSONObject(readAll(in));
        ctx.detach(c);
        return hubReply(client, ZCodeAnthropic.toOpenAI(message, requested), attempt, middleware, privacy, requested);
    }

    /**
     * Trae CN: the account leased from TraeControl (its token refreshed on the way), the request
     * from the model's catalogue entry, Trae's stream decoded by TraeStream. An account that must
     * sign in again is refused as such, so the next account is tried.
     */
    private Response trae(RequestContext ctx, JSONObject cfg, Trial trial, String client, Target target, JSONObject chat,
            PrivacyMasker.Session privacy, String requested, String path, JSONObject middleware) throws Exception {
        // The attempt starts unsent and is marked sent after admission.
        Attempt attempt = attempt(ctx, trial, target, requested, path, false);
        String host = new java.net.URL(TraeAuth.MODEL_API).getHost();
        Response refused = admit(ctx, cfg, trial, client, attempt, host);
        if (refused != null) return refused;
        handedOff(attempt);
        JSONObject account;
        try {
            // Leasing may refresh the account's token on the way.
            account = traeControl.lease(target.credentialId.substring(target.credentialId.indexOf('@') + 1), ctx);
        } catch (IllegalStateException | TraeAuth.Failure e) {
            // A lease failure counts as a definite 401 on the account, so the next account is
            // tried.
            attempt.fail(401, String.valueOf(e.getMessage()), UpstreamFailure.classify(target.providerId, 401, "", false, false), true);
            return clientError(client, 401, "Trae 账号需要重新登录（" + e.getMessage() + "）", "authentication_error", FailureLayers.Kind.AUTH);
        }
        JSONObject meta = account.optJSONObject("modelMeta") == null ? null : account.optJSONObject("modelMeta").optJSONObject(target.upstreamModel);
        // The account's catalogue must list the model; otherwise 404 asks for a model sync.
        if (meta == null) return clientError(client, 404, "该 Trae 账号没有这个模型，请同步模型", "model_not_found", FailureLayers.Kind.NOT_FOUND);
        HttpURLConnection c;
        int status;
        try {
            c = TraeAuth.open(TraeAuth.MODEL_API + TraeProtocol.CHAT_PATH, account, ctx.network, ctx);
            c.setRequestProperty("Accept", "text/event-stream");
            try (OutputStream os = c.getOutputStream()) {
                os.write(TraeProtocol.request(chat, meta).toString().getBytes(StandardCharsets.UTF_8));
            }
            status = c.getResponseCode();
        } catch (IOException e) {
            return unreachable(client, attempt, e);
        }
        String err = status >= 400 ? readAll(c.getErrorStream()) : "";
        pace(host, status, c.getHeaderField("Retry-After"), err);
        if (status >= 400) {
            ctx.detach(c);
            UpstreamFailure failure = refused(trial, attempt, status, err);
            return clientError(client, status, upstreamMessage(err, status), "upstream_error", FailureLayers.fromResponse(status, err));
        }
        TraeStream stream = new TraeStream(c.getInputStream(), chat.optJSONArray("tools"), requested, ctx, attempt::usage);
        try {
            // prime() runs inside the try, so an IOException it raises is answered as 502 before
            // any answer is built.
            stream.prime();
            if (chat.optBoolean("stream", false)) return hubStream(client, stream, attempt, middleware, privacy, requested, c);
            JSONObject reply = stream.aggregate();
            ctx.detach(c);
            return hubReply(client, reply, attempt, middleware, privacy, requested);
        } catch (IOException e) {
            ctx.detach(c);
            stream.close();
            attempt.fail(502, String.valueOf(e.getMessage()), UpstreamFailure.classify(target.providerId, 502, String.valueOf(e.getMessage()), true, true), false);
            return clientError(client, 502, "Trae：" + e.getMessage(), "upstream_error", FailureLayers.Kind.SCHEMA);
        }
    }

    /**
     * Qoder CN: max_tokens sized by the model's limits, QoderStream with usage to the ledger. A
     * max_tokens range refusal is re-clamped and sent once more, a lapsed sign-in renewed and sent
     * once more; a queue refusal answers 503 with its Retry-After.
     */
    private Response qoder(RequestContext ctx, JSONObject cfg, Trial trial, String client, Target target, JSONObject chat,
            PrivacyMasker.Session privacy, String requested, String path, JSONObject middleware) throws Exception {
        String accountId = target.credentialId.substring(target.credentialId.indexOf('@') + 1), key = target.upstreamModel;
        JSONObject account = account(cfg, "qoder_cn", accountId);
        // modelMeta is read without null checks; credentials() only offers Qoder accounts whose
        // modelMeta lists this model.
        JSONObject meta = account.getJSONObject("modelMeta").getJSONObject(key);
        // max_tokens is sized from the payload's limit and the model's metadata.
        JSONObject body = QoderProtocol.request(chat, key, meta.optString("source"),
            QoderFailurePolicy.modelLimit(QoderFailurePolicy.payloadLimit(chat), key, meta));
        String host = new java.net.URL(QoderAuth.GATEWAY).getHost();
        for (int sends = 1; ; sends++) {
            Attempt attempt = attempt(ctx, trial, target, requested, path, false);
            Response admission = admit(ctx, cfg, trial, client, attempt, host);
            if (admission != null) return admission;
            QoderStream.Stream stream;
            try {
                // The observer marks the attempt sent and passes usage to it.
                stream = QoderStream.open(new QoderAuth.SignIn(account), body, chat, requested, null, ctx, new QoderStream.Observer() {
                    @Override public void sent() { handedOff(attempt); }
                    @Override public void usage(JSONObject usage) { attempt.usage(usage); }
                });
            } catch (QoderStream.Failure f) {
                trial.error = f.getMessage();
                // A positive retryAfter is kept as the Retry-After text; otherwise none.
                trial.retryAfter = f.retryAfter > 0 ? String.valueOf(f.retryAfter) : null;
                if (f.status > 0) pace(host, f.status, trial.retryAfter, trial.error);
                UpstreamFailure failure = UpstreamFailure.classify(target.providerId, f.status, f.getMessage(), f.sentOrUnknown, false);
                // The failure is definite only for 401 and 429.
                attempt.fail(f.status, f.getMessage(), failure, f.status == 401 || f.status == 429);
                // Only the first send of a lapsed sign-in tries a renewal.
                JSONObject renewed = sends == 1 && QoderFailurePolicy.lapsedFailure(f.status, f.code) ? renewQoder(accountId, account) : null;
                // One more send after max_tokens was re-clamped to the cap Qoder named or the
                // sign-in was renewed.
                if (sends == 1 && (QoderFailurePolicy.reclampTo(body, key, f.maxTokensCap) || renewed != null) && ctx.mayContinueAfterRejection()) {
                    if (renewed != null) account = renewed;
                    attempt.record(false);
                    continue;
                }
                Response refused = clientError(client, f.status, f.status == 401 ? "Qoder 登录已失效，请重新登录" : f.getMessage(),
                    f.status == 429 || f.status == 503 ? "rate_limit_exceeded" : "upstream_error", FailureLayers.fromResponse(f.status, f.getMessage()));
                // A 503 queue refusal passes its Retry-After on.
                if (f.status == 503 && f.retryAfter > 0) refused.addHeader("Retry-After", String.valueOf(f.retryAfter));
                return refused;
            }
            // A successful open counts as a success for the host's pacing.
            pace(host, 200, null, "");
            if (chat.optBoolean("stream", false)) return hubStream(client, stream, attempt, middleware, privacy, requested, stream.connection);
            try {
                return hubReply(client, stream.aggregate(), attempt, middleware, privacy, requested);
            } finally {
                stream.close();
            }
        }
    }

    /** DeepSeek web: one prompt a turn, tool calls parsed from the streamed text (DeepSeekWeb). */
    private Response deepSeek(RequestContext ctx, Trial trial, String client, Target target, JSONObject chat,
            PrivacyMasker.Session privacy, String requested, String path, JSONObject middleware) throws Exception {
        // Analysis runs here first; it also runs inside DeepSeekWeb.chat.
        DeepSeekToolBridge.analyze(chat);
        Attempt attempt = attempt(ctx, trial, target, requested, path, true);
        InputStream turn;
        try {
            // DeepSeekWeb.chat sends at once, so the attempt was created as sent.
            turn = DeepSeekWeb.chat(target.secret, target.upstreamModel, chat, requested);
        } catch (DeepSeekWeb.Refused r) {
            UpstreamFailure failure = refused(trial, attempt, r.status, r.body);
            return clientError(client, r.status, upstreamMessage(r.body, r.status), "upstream_error", FailureLayers.fromResponse(r.status, r.body));
        } catch (IOException e) {
            return unreachable(client, attempt, e);
        }
        if (chat.optBoolean("stream", false)) return hubStream(client, turn, attempt, middleware, privacy, requested, null);
        return hubReply(client, aggregateChat(turn, requested), attempt, middleware, privacy, requested);
    }

    /** A Chat event stream collected into one chat.completion. */
    static JSONObject aggregateChat(InputStream events, String model) throws IOException, JSONException {
        StringBuilder content = new StringBuilder(), reasoning = new StringBuilder();
        JSONArray calls = new JSONArray();
        String finish = "stop", id = "";
        JSONObject usage = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(events, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Only data lines carrying a JSON object count.
                JSONObject chunk = line.startsWith("data:") ? object(line.substring(5).trim()) : null;
                if (chunk == null) continue;
                id = chunk.optString("id", id);
                if (chunk.optJSONObject("usage") != null) usage = chunk.optJSONObject("usage");
                JSONObject choice = chunk.optJSONArray("choices") == null ? null : chunk.optJSONArray("choices").optJSONObject(0);
                if (choice == null) continue;
                // The last string finish_reason seen wins; stop by default.
                if (choice.opt("finish_reason") instanceof String) finish = choice.getString("finish_reason");
                JSONObject delta = choice.optJSONObject("delta");
                if (delta == null) continue;
                if (delta.opt("content") instanceof String) content.append(delta.getString("content"));
                if (delta.opt("reasoning_content") instanceof String) reasoning.append(delta.getString("reasoning_content"));
                JSONArray parts = delta.optJSONArray("tool_calls");
                for (int i = 0; parts != null && i < parts.length(); i++) {
                    JSONObject part = parts.getJSONObject(i), function = part.optJSONObject("function");
                    // A fragment without an index goes to a new slot at the end.
                    int index = part.optInt("index", calls.length());
                    // A new slot starts with an empty name and arguments, filled from this and
                    // later fragments.
                    if (index >= calls.length()) calls.put(index, new JSONObject().put("id", part.optString("id")).put("type", "function")
                        .put("function", new JSONObject().put("name", "").put("arguments", "")));
                    JSONObject target = calls.getJSONObject(index).getJSONObject("function");
                    if (function != null) {
                        // Name and argument fragments of the same index are concatenated in
                        // arrival order.
                        target.put("name", target.getString("name") + function.optString("name", ""));
                        target.put("arguments", target.getString("arguments") + function.optString("arguments", ""));
                    }
                }
            }
        }
        // Content is null when the answer was only tool calls.
        JSONObject message = new JSONObject().put("role", "assistant").put("content", calls.length() > 0 && content.length() == 0 ? JSONObject.NULL : content.toString());
        if (reasoning.length() > 0) message.put("reasoning_content", reasoning.toString());
        if (calls.length() > 0) message.put("tool_calls", calls);
        JSONObject reply = new JSONObject().put("id", id).put("object", "chat.completion").put("created", System.currentTimeMillis() / 1000)
            .put("model", model).put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message).put("finish_reason", finish)));
        if (usage != null) reply.put("usage", usage);
        return reply;
    }

    /** An answer in the provider's own form: Anthropic to Anthropic, Responses to Responses, images. */
    private Response nativeAnswer(String client, Target target, HttpURLConnection c, InputStream in, Attempt attempt,
            PrivacyMasker.Session privacy, boolean stream, boolean upstreamStreams) throws Exception {
        RequestContext ctx = attempt.ctx;
        if ("anthropic".equals(client)) {
            if (stream) {
                NativeAnthropicStream s = new NativeAnthropicStream(in, privacy, new NativeAnthropicStream.Listener() {
                    @Override public void onEvent(JSONObject data) {
                        JSONObject message = data.optJSONObject("message");
                        // Message events carry usage inside message; delta events carry it at the
                        // top level.
                        attempt.usage(message != null ? message.optJSONObject("usage") : data.optJSONObject("usage"));
                        if ("message_delta".equals(data.optString("type"))) attempt.firstToken();
                    }
                    // The stream's end decides the outcome: complete succeeds, incomplete fails as
                    // final.
                    @Override public void onComplete(boolean success) {
                        RequestDiagnostics.nativeCompletion(attempt.row, success);
                        if (success) attempt.succeed(200);
                        else attempt.failFinal(200, "incomplete upstream stream", UpstreamFailure.classify(target.providerId, 0, "", true, false));
                    }
                }, () -> {
                    ctx.detach(c);
                    c.disconnect();
                });
                // The stream waits for confirmation that the client received it.
                s.requireDeliveryConfirmation();
                return events(s);
            }
            // A whole Anthropic reply is unmasked as text.
            String reply = NativeAnthropicPolicy.unmaskResponse(readAll(in), privacy);
            ctx.detach(c);
            attempt.usage(new JSONObject(reply).optJSONObject("usage"));
            attempt.succeed(200);
            return newFixedLengthResponse(status(200), "application/json; charset=utf-8", reply);
        }
        // A streamed Responses upstream relays to the client event by event.
        if (stream && upstreamStreams && target.responses()) return events(new ResponsesRelay(in, attempt, privacy, c));
        // A streamed upstream answering a non-streaming client is reduced to its completed
        // response.
        JSONObject reply = upstreamStreams && target.responses() ? completedResponse(in) : new JSONObject(readAll(in));
        ctx.detach(c);
        attempt.usage(reply.optJSONObject("usage"));
        attempt.succeed(200);
        // Every string in the reply has its placeholders restored.
        return newFixedLengthResponse(status(200), "application/json; charset=utf-8", unmaskLeaves(reply, privacy).toString());
    }

    private Response events(InputStream body) {
        Response r = newChunkedResponse(status(200), "text/event-stream; charset=utf-8", body);
        // no-transform tells intermediaries not to alter or buffer the stream.
        r.addHeader("Cache-Control", "no-cache, no-transform");
        return r;
    }

    /** Builds the native Anthropic request: the masked body with the upstream model; null when there is none. */
    static JSONObject nativeAnthropicRequest(JSONObject original, JSONObject baseline, JSONObject masked, String model, boolean stream) throws JSONException {
        // Any missing input gives null.
        if (original == null || baseline == null || masked == null || model == null || model.isEmpty()) return null;
        JSONObject out = new JSONObject(masked.toString());
        out.put("model", model);
        // The stream flag is set only when streaming and removed otherwise.
        if (stream) out.put("stream", true);
        else out.remove("stream");
        return out;
    }

    /** Think tags, the word mask and privacy placeholders in a whole Chat reply. */
    private static void shapeReply(JSONObject reply, JSONObject middleware, PrivacyMasker.Session privacy) throws JSONException {
        JSONArray choices = reply.optJSONArray("choices");
        for (int i = 0; choices != null && i < choices.length(); i++) {
            JSONObject message = choices.optJSONObject(i) == null ? null : choices.optJSONObject(i).optJSONObject("message");
            if (message == null) continue;
            String content = message.opt("content") instanceof String ? message.getString("content") : "";
            String reasoning = message.opt("reasoning_content") instanceof String ? message.getString("reasoning_content") : "";
            String[] shaped = Middleware.applyThinkTags(content, reasoning, middleware);
            // Content is written only when it was a string or the think-tag split produced text.
            if (message.opt("content") instanceof String || !shaped[0].isEmpty())
                message.put("content", PrivacyMasker.unmaskText(Middleware.maskWords(shaped[0], middleware), privacy));
            // Reasoning is written when it existed or the think tags moved text into it.
            if (message.has("reasoning_content") || !shaped[1].isEmpty()) message.put("reasoning_content", PrivacyMasker.unmaskText(shaped[1], privacy));
            JSONArray calls = message.optJSONArray("tool_calls");
            for (int j = 0; calls != null && j < calls.length(); j++) {
                JSONObject function = calls.optJSONObject(j) == null ? null : calls.optJSONObject(j).optJSONObject("function");
                // Tool-call arguments are unmasked as text.
                if (function != null && function.opt("arguments") instanceof String)
                    function.put("arguments", PrivacyMasker.unmaskText(function.getString("arguments"), privacy));
            }
        }
    }

    /** Every string in a JSON value with its placeholders restored. */
    static Object unmaskLeaves(Object value, PrivacyMasker.Session privacy) throws JSONException {
        // Without placeholders the value is returned unchanged.
        if (privacy == null || privacy.placeholderToReal.isEmpty()) return value;
        if (value instanceof String) return PrivacyMasker.unmaskText((String) value, privacy);
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                o.put(key, unmaskLeaves(o.get(key), privacy));
            }
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            // Objects and arrays are changed in place, and the same value is returned.
            for (int i = 0; i < a.length(); i++) a.put(i, unmaskLeaves(a.get(i), privacy));
        }
        return value;
    }

    private static JSONObject unmaskLeaves(JSONObject value, PrivacyMasker.Session privacy) throws JSONException {
        return (JSONObject) unmaskLeaves((Object) value, privacy);
    }

    /** The response object of a Responses stream's terminal event (Codex always streams). */
    private static JSONObject completedResponse(InputStream in) throws IOException, JSONException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.startsWith("data:")) continue;
                JSONObject event = object(line.substring(5).trim());
                String type = event == null ? "" : event.optString("type");
                // A completed or incomplete event with a response object ends the search.
                if (("response.completed".equals(type) || "response.incomplete".equals(type)) && event.optJSONObject("response") != null)
                    return event.getJSONObject("response");
                // A failed or error event stops reading without a response.
                if ("response.failed".equals(type) || "error".equals(type)) break;
            }
        }
        // A stream that ends without one is treated as an unparsable answer.
        throw new IOException("Responses stream ended without a response");
    }

    private static String upstreamMessage(String body, int status) {
        JSONObject j = object(body);
        JSONObject error = j == null ? null : j.optJSONObject("error");
        // The message comes from error.message, then message, then the start of the body.
        String message = error != null ? error.optString("message", "") : j != null ? j.optString("message", "") : shortText(body);
        return message.isEmpty() ? "上游返回 HTTP " + status : message;
    }

    /** An error in the client's own form. */
    Response clientError(String client, int code, String message, String type, FailureLayers.Kind kind) {
        // Only Anthropic clients get the Messages error shape; everyone else gets the OpenAI
        // shape.
        if (!"anthropic".equals(client)) return apiError(code, message, type, kind);
        JSONObject error = AnthropicBridge.errorBody(code, message);
        FailureLayers.describe(error.optJSONObject("error"), kind);
        return json(code, error);
    }

    /** Anthropic Messages events of an upstream turned into Chat chunks (ZCodeAnthropic.StreamState). */
    static final class AnthropicToChat extends LineStream {
        private final ZCodeAnthropic.StreamState state;
        /**
         * The name of the last event line; Messages streams send it before its data line.
         */
        private String event = "";

        AnthropicToChat(InputStream upstream, String model) {
            super(upstream);
            state = new ZCodeAnthropic.StreamState(model);
        }

        @Override String convert(String line) {
            // An upstream that ends without message_stop still closes the Chat stream.
            if (line == null) return "data: [DONE]\n\n";
            if (line.startsWith("event:")) event = line.substring(6).trim();
            if (!line.startsWith("data:")) return "";
            JSONObject data = object(line.substring(5).trim());
            StringBuilder out = new StringBuilder();
            // An upstream error event becomes a Chat error chunk.
            if (data != null && "error".equals(data.optString("type")))
                return "data: {\"error\":" + data.optJSONObject("error") + "}\n\n";
            for (String chunk : state.onEvent(event, data)) out.append("data: ").append(chunk).append("\n\n");
            // message_stop ends the stream; no further lines are read.
            if (data != null && "message_stop".equals(data.optString("type"))) {
                out.append("data: [DONE]\n\n");
                finished();
            }
            return out.toString();
        }
    }

    /** Chat chunks turned into Anthropic Messages events (AnthropicBridge.StreamState). */
    static final class ChatToAnthropic extends LineStream {
        private final AnthropicBridge.StreamState state;

        ChatToAnthropic(InputStream chat, String model) {
            super(chat);
            state = new AnthropicBridge.StreamState(model);
        }

        @Override String convert(String line) {
            List<String> frames;
            // The end of the Chat stream closes the Messages stream unless it already closed.
            if (line == null || line.trim().equals("data: [DONE]")) frames = state.isClosed() ? new ArrayList<>() : state.onEnd();
            else if (!line.startsWith("data:")) return "";
            else {
                JSONObject chunk = object(line.substring(5).trim());
                // An unparsable chunk becomes a Messages error event.
                frames = chunk == null ? state.onError("Invalid upstream stream") : state.onChunk(chunk);
            }
            // Once the state has closed, no further lines are read.
            if (state.isClosed()) finished();
            return String.join("", frames);
        }
    }

    /**
     * A native Responses stream with privacy placeholders restored: deltas through StreamUnmask
     * per item, whole texts in the other events.
     */
    static final class ResponsesRelay extends LineStream {
        private final Attempt attempt;
        private final PrivacyMasker.Session privacy;
        private final Map<String, StreamUnmask> open = new java.util.HashMap<>();
        private final HttpURLConnection connection;

        ResponsesRelay(InputStream upstream, Attempt attempt, PrivacyMasker.Session privacy, HttpURLConnection connection) {
            super(upstream);
            this.attempt = attempt;
            this.privacy = privacy;
            this.connection = connection;
        }

        @Override String convert(String line) throws IOException {
            if (line == null) {
                // The upstream ended without a terminal event; nothing more is sent.
                attempt.failFinal(200, "stream ended without response.completed", UpstreamFailure.classify(attempt.row.prov, 0, "", true, false));
                return "";
            }
            // Lines other than data lines pass through with their newline.
            if (!line.startsWith("data:")) return line + "\n";
            JSONObject event = object(line.substring(5).trim());
            if (event == null) return line + "\n";
            try {
                // Each text part is keyed by item id and content index, or summary index for
                // summaries.
                String type = event.optString("type"), key = event.optString("item_id") + ":" + event.optInt("content_index", event.optInt("summary_index", 0));
                String before = "";
                if (type.endsWith(".delta") && event.opt("delta") instanceof String) {
                    attempt.firstToken();
                    // Delta text is held back by the part's StreamUnmask while it may end inside a
                    // placeholder.
                    StreamUnmask unmask = open.computeIfAbsent(key, k -> new StreamUnmask(privacy));
                    event.put("delta", unmask.feed(event.getString("delta")));
                } else {
                    // A part's done event first releases what its StreamUnmask still holds, as one
                    // more delta event sent before it.
                    StreamUnmask unmask = type.endsWith(".done") ? open.remove(key) : null;
                    if (unmask != null && unmask.hasPending()) {
                        JSONObject rest = new JSONObject().put("type", type.substring(0, type.length() - 5) + ".delta")
                            .put("item_id", event.optString("item_id")).put("output_index", event.optInt("output_index"))
                            .put("content_index", event.optInt("content_index")).put("delta", unmask.flush());
                        before = "data: " + rest + "\n\n";
                    }
                    // Non-delta events have every string unmasked.
                    unmaskLeaves(event, privacy);
                }
                if ("response.completed".equals(type) || "response.incomplete".equals(type)) {
                    JSONObject response = event.optJSONObject("response");
                    attempt.usage(response == null ? null : response.optJSONObject("usage"));
                    attempt.succeed(200);
                } else if ("response.failed".equals(type)) {
                    attempt.failFinal(200, "response.failed", UpstreamFailure.classify(attempt.row.prov, 0, "", true, false));
                }
                // One newline here; the blank line that follows each event in the upstream passes
                // through separately.
                return before + "data: " + event + "\n";
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        @Override public void close() throws IOException {
            super.close();
            // Recorded as a client-closed failure unless the attempt was already recorded.
            attempt.failFinal(499, "client closed the stream", UpstreamFailure.classify(attempt.row.prov, 0, "", true, false));
            attempt.ctx.detach(connection);
            connection.disconnect();
        }
    }

    /** A response body made line by line from an upstream's lines; convert(null) is the end. */
    abstract static class LineStream extends InputStream {
        private final BufferedReader in;
        /**
         * The converted bytes of the current line and how far they have been read.
         */
        private byte[] buffer = new byte[0];
        private int offset;
        private boolean ended;

        LineStream(InputStream upstream) {
            in = new BufferedReader(new InputStreamReader(upstream, StandardCharsets.UTF_8));
        }

        abstract String convert(String line) throws IOException;

        /** No more lines are read after this. */
        void finished() {
            ended = true;
        }

        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            // Lines are read and converted until one yields bytes; lines that convert to nothing
            // are skipped.
            while (offset >= buffer.length) {
                if (ended) return -1;
                String line = in.readLine();
                // The end of input is passed to convert as null once, then reading stops.
                if (line == null) ended = true;
                buffer = convert(line).getBytes(StandardCharsets.UTF_8);
                offset = 0;
            }
            int n = Math.min(len, buffer.length - offset);
            System.arraycopy(buffer, offset, b, off, n);
            offset += n;
            return n;
        }

        @Override public void close() throws IOException {
            ended = true;
            in.close();
        }
    }

    /** Masks the text of the client's messages: string contents and text parts. */
    private static void maskMessages(JSONArray messages, PrivacyMasker.Session session, PrivacyMasker.Config config) throws JSONException {
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) continue;
            Object content = message.opt("content");
            if (content instanceof String) message.put("content", PrivacyMasker.maskText((String) content, session, config));
            else if (content instanceof JSONArray) {
                JSONArray parts = (JSONArray) content;
                for (int j = 0; j < parts.length(); j++) {
                    JSONObject part = parts.optJSONObject(j);
                    if (part != null && part.opt("text") instanceof String)
                        part.put("text", PrivacyMasker.maskText(part.getString("text"), session, config));
                }
            }
        }
    }

    /**
     * One upstream attempt and its ledger rows: the attempt row, then the terminal marker of the
     * logical request, each recorded once.
     */
    static final class Attempt {
        final RequestContext ctx;
        final UsageLedger.Row row = new UsageLedger.Row();
        final long started = System.currentTimeMillis();
        private boolean recorded;

        boolean failed, marked, accountRefused;
        OutboundLimiter.Ticket ticket;

        Attempt(RequestContext ctx, String provider, String model, String requested, String path, int number) {
            this.ctx = ctx;
            row.requestId = ctx.requestId;
            row.attempt = number;
            row.terminal = false;
            row.prov = provider;
            row.model = model;
            row.req = requested;
            row.ep = path;
            row.session = ctx.explicitSession;
            RequestDiagnostics.begin(row, ctx.diagnosticScope, ctx);
        }

        void firstToken() {
            if (row.ttft < 0) row.ttft = System.currentTimeMillis() - started;
        }

        void usage(JSONObject usage) {
            if (usage == null || recorded) return;
            // Anthropic streams report input and output in separate events; each field is kept.
            row.in = usage.optInt("prompt_tokens", usage.optInt("input_tokens", row.in));
            row.out = usage.optInt("completion_tokens", usage.optInt("output_tokens", row.out));
            row.usageSource = "known";
            row.inputKnown = row.outputKnown = true;
            JSONObject details = usage.optJSONObject("completion_tokens_details");
            if (details != null && details.has("reasoning_tokens")) {
                row.reasoning = details.optInt("reasoning_tokens", 0);
                row.reasoningSource = "known";
            }
            JSONObject prompt = usage.optJSONObject("prompt_tokens_details");
            if (prompt != null && prompt.has("cached_tokens")) {
                row.cacheRead = prompt.optInt("cached_tokens", 0);
                row.cacheSource = "known";
            }
        }

        synchronized void succeed(int status) {
            // Once recorded, a row is never overwritten.
            if (recorded) return;
            row.status = status;
            RequestDiagnostics.outcome(row, true, false, null, false);
            record(true);
            // The scheduler is told the delivery finished.
            if (row.recentUsageLease != null) row.recentUsageLease.deliveryComplete(true);
        }

        /** A failure while the answer was already going out: nothing is retried after it. */
        synchronized void failFinal(int status, String error, UpstreamFailure failure) {
            fail(status, error, failure, false);
            record(true);
        }

        synchronized void fail(int status, String error, UpstreamFailure failure, boolean definite) {
            // A recorded row isn't changed by a later failure.
            if (recorded) return;
            row.status = status;
            row.err = error.isEmpty() ? "HTTP " + status : error;
            row.failureKind = failure.kind.name().toLowerCase(java.util.Locale.ROOT);
            row.upstreamErrorCode = failure.code;
            failed = true;
            RequestDiagnostics.outcome(row, false, false, row.failureKind, definite);
        }

        /** Records the attempt's row, and for the request's last attempt the terminal marker. */
        synchronized void record(boolean terminal) {
            if (!recorded) {
                recorded = true;
                // The limiter's ticket is released with the first recording.
                if (ticket != null) ticket.close();
                row.ms = System.currentTimeMillis() - started;
                // Decode time and output are kept only when a first token was seen and output is
                // known.
                if (row.ttft >= 0 && row.outputKnown) {
                    row.decMs = row.ms - row.ttft;
                    row.decOut = row.out;
                }
                UsageLedger.record(row);
            }
            // The terminal marker is written once, only for the request's last attempt.
            if (!terminal || marked) return;
            marked = true;
            UsageLedger.Row marker = new UsageLedger.Row();
            marker.requestId = row.requestId;
            marker.attempt = 0;
            marker.terminal = true;
            marker.prov = row.prov;
            marker.model = row.model;
            marker.req = row.req;
            marker.ep = row.ep;
            marker.session = row.session;
            marker.status = row.status;
            marker.err = row.err;
            marker.ms = row.ms;
            marker.ttft = row.ttft;
            marker.decMs = row.decMs;
            marker.decOut = row.decOut;
            marker.failureKind = row.failureKind;
            // tries is the number of the attempt that ended the request.
            marker.tries = row.attempt;
            RequestDiagnostics.marker(marker, ctx.diagnosticScope, ctx, row.attempt);
            UsageLedger.record(marker);
        }
    }

    /**
     * Relays an OpenAI chat event stream: content deltas through the think-tag filter, the word
     * mask and the privacy restorer; usage into the attempt's row. Whatever the filters still hold
     * goes out as one more chunk before [DONE].
     */
    static final class ChatRelay extends LineStream {
        private final Attempt attempt;
        private final JSONObject middleware;
        private final Middleware.ThinkStream think;
        private final StreamUnmask content, reasoning;
        private final HttpURLConnection connection;
        private boolean ended;
        private String id = "", model = "";

        ChatRelay(InputStream upstream, Attempt attempt, JSONObject middleware, PrivacyMasker.Session privacy, HttpURLConnection connection) {
            super(upstream);
            this.attempt = attempt;
            this.middleware = middleware;
            this.think = new Middleware.ThinkStream(middleware);
            this.content = new StreamUnmask(privacy);
            this.reasoning = new StreamUnmask(privacy);
            this.connection = connection;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            try {
                return super.read(b, off, len);
            } catch (IOException e) {
                // A broken upstream fails the attempt as final before the error reaches the
                // reader.
                ended = true;
                attempt.failFinal(200, "stream broken: " + e.getClass().getSimpleName(), UpstreamFailure.classify(attempt.row.prov, 0, "", true, false));
                throw e;
            }
        }

        /** The client's text for the next upstream line. */
        @Override String convert(String line) {
            // Either form of the end marker, or the end of input, ends the stream.
            if (line == null || line.trim().equals("data: [DONE]") || line.trim().equals("data:[DONE]")) {
                ended = true;
                finished();
                String rest = rest();
                // The stream counts as a success once it ends normally.
                attempt.succeed(200);
                return rest + "data: [DONE]\n\n";
            }
            // Non-data lines pass through with their newline.
            if (!line.startsWith("data:")) return line + "\n";
            try {
                JSONObject chunk = new JSONObject(line.substring(5).trim());
                id = chunk.optString("id", id);
                model = chunk.optString("model", model);
                if (chunk.optJSONObject("usage") != null) attempt.usage(chunk.optJSONObject("usage"));
                JSONArray choices = chunk.optJSONArray("choices");
                JSONObject delta = choices == null || choices.optJSONObject(0) == null ? null : choices.optJSONObject(0).optJSONObject("delta");
                if (delta != null && delta.opt("content") instanceof String) {
                    attempt.firstToken();
                    // Content passes the think-tag filter, then the word mask, then privacy
                    // unmasking.
                    delta.put("content", content.feed(Middleware.maskWords(think.feed(delta.getString("content")), middleware)));
                }
                if (delta != null && delta.opt("reasoning_content") instanceof String) {
                    attempt.firstToken();
                    delta.put("reasoning_content", reasoning.feed(delta.getString("reasoning_content")));
                }
                return "data: " + chunk + "\n";
            } catch (JSONException e) {
                // A data line that isn't JSON passes through unchanged.
                return line + "\n";
            }
        }

        /** One more chunk with what the filters held back, or nothing. */
        private String rest() {
            try {
                // The think filter's remainder goes through the mask and unmasker, then the
                // unmasker's own remainder follows.
                String text = content.feed(Middleware.maskWords(think.flush(), middleware)) + content.flush(), thought = reasoning.flush();
                if (text.isEmpty() && thought.isEmpty()) return "";
                JSONObject delta = new JSONObject();
                if (!text.isEmpty()) delta.put("content", text);
                if (!thought.isEmpty()) delta.put("reasoning_content", thought);
                JSONObject choice = new JSONObject().put("index", 0).put("delta", delta).put("finish_reason", JSONObject.NULL);
                return "data: " + new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("model", model)
                    .put("choices", new JSONArray().put(choice)) + "\n\n";
            } catch (JSONException e) {
                return "";
            }
        }

        @Override public void close() throws IOException {
            super.close();
            // A stream closed before its end is recorded as closed by the client.
            if (!ended) {
                ended = true;
                attempt.failFinal(499, "client closed the stream", UpstreamFailure.classify(attempt.row.prov, 0, "", true, false));
            }
            if (connection != null) {
                attempt.ctx.detach(connection);
                connection.disconnect();
            }
        }
    }

    /**
     * Restores privacy placeholders in a stream of text pieces. A piece that ends in what may be
     * the start of a placeholder is held back until the placeholder is whole or can't be one.
     */
    static final class StreamUnmask {
        /**
         * Matches a text ending that could still grow into a placeholder: "{", "{{", "{{M" and so
         * on up to "{{MASK_" followed by word characters and possibly one closing brace.
         */
        private static final java.util.regex.Pattern PARTIAL = java.util.regex.Pattern.compile("\\{(\\{(M(A(S(K(_[A-Za-z0-9_]*(\\})?)?)?)?)?)?)?$");
        private final PrivacyMasker.Session session;
        private final StringBuilder pending = new StringBuilder();

        StreamUnmask(PrivacyMasker.Session session) {
            this.session = session;
        }

        String feed(String piece) {
            if (piece == null || piece.isEmpty()) return "";
            if (session == null) return piece;
            pending.append(piece);
            int hold = pending.length();
            // The last '{', stepped back one when it is the second of a pair, is where a
            // placeholder could start.
            int brace = pending.lastIndexOf("{", pending.length() - 1);
            if (brace > 0 && pending.charAt(brace - 1) == '{') brace--;
            // If the text from there could still be a placeholder, it stays pending and the rest
            // is released.
            if (brace >= 0 && PARTIAL.matcher(pending.substring(brace)).matches()) hold = brace;
            String ready = pending.substring(0, hold);
            pending.delete(0, hold);
            return PrivacyMasker.unmaskText(ready, session);
        }

        String flush() {
            // Whatever is pending goes out, unmasked as far as it can be.
            String rest = pending.toString();
            pending.setLength(0);
            return PrivacyMasker.unmaskText(rest, session);
        }

        boolean hasPending() {
            return pending.length() > 0;
        }
    }

    static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            // Reads at most 16 MiB and closes the stream.
            return new String(BackupFiles.read(stream, 16 * 1024 * 1024), StandardCharsets.UTF_8);
        }
    }

    private static String shortText(String s) {
        // Newlines become spaces, and at most 300 characters are kept.
        String t = s == null ? "" : s.replace('\n', ' ').trim();
        return t.length() > 300 ? t.substring(0, 300) : t;
    }

    /** An OpenAI-shaped error for the model routes, with its failure kind and layer. */
    Response apiError(int code, String message, String type, FailureLayers.Kind kind) {
        try {
            // code repeats type.
            JSONObject error = new JSONObject().put("message", message).put("type", type).put("code", type);
            FailureLayers.describe(error, kind);
            return json(code, new JSONObject().put("error", error));
        } catch (JSONException e) {
            return error(code, message);
        }
    }

    /**
     * Replaces the whole config. It must pass the backup schema, so every saved config can be
     * exported and restored.
     */
    private Response saveConfig(String body) throws Exception {
        JSONObject next;
        try {
            // The body must pass the backup checks, so every saved config can be exported and
            // restored.
            next = EncryptedConfigBackup.validateConfig(body.getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // An interrupt passes on to serve() rather than becoming a 400.
            throw e;
        } catch (Exception e) {
            return error(400, "配置无效：" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
        synchronized (configLock) {
            // A restore in progress refuses the save.
            if (retired) return error(503, "正在恢复配置，请稍后重试");
            JSONObject oldServer = config.optJSONObject("server"), newServer = next.optJSONObject("server");
            // The file is written before the live config changes, as in editConfig.
            AtomicConfigFile.write(configFile, next.toString());
            config = next;
            applyConfig(next);
            // A changed authKey invalidates the cached key.
            if (!jsonEquivalent(oldServer == null ? null : oldServer.opt("authKey"), newServer.opt("authKey")))
                GatewayAuthKeyHolder.invalidate();
            return json(200, new JSONObject().put("ok", true));
        }
    }

    private Response asset(String path) {
        // / and /index.html serve the dashboard, favicon paths the icon, anything else the asset
        // of that name.
        String name = "/".equals(path) || "/index.html".equals(path) ? "dashboard.html"
            : path.startsWith("/favicon.") ? "icon.png" : path.substring(1);
        try (InputStream in = context.getAssets().open(name)) {
            byte[] bytes = BackupFiles.read(in, 16 * 1024 * 1024);
            // Only HTML, SVG and PNG types are served; anything else is sent as PNG.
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
        // Statuses NanoHTTPD doesn't know get their own status object, so upstream codes pass
        // through.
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
            // A message that can't be put into JSON gives an empty error.
            return json(code, "{\"error\":\"\"}");
        }
    }

    /** For answers given before the body was read: the connection can't be reused. */
    private static Response closing(Response r) {
        // Answers given before the body was read close the connection, since unread bytes would
        // spoil the next request.
        r.closeConnection(true);
        return r;
    }
}
