/*
 * Hosts the gateway listener inside an Android foreground service and keeps it healthy through a
 * single-thread scheduled worker. onCreate promotes the service to the foreground, takes wake and
 * Wi-Fi locks, then runs check on a fixed delay. check either starts the engine, probes the live
 * server, or, after failures that RecoveryPolicy allows it to act on, stops the server and starts
 * a new one. Static fields and `current` expose state to other components through healthStatus and
 * requestHealthCheck. The backup backend runs reads and restores under ENGINE_SERIAL, stopping and
 * restarting the owner's server around a restore transaction; whenever ENGINE_SERIAL and lifecycle
 * are both held, ENGINE_SERIAL is taken first.
 */
package com.ralvevio.allin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GatewayService extends Service {
    private static final int NOTIFICATION_ID = 3425;
    private static final String CHANNEL_ID = "magpie_pocket_channel";
    static final int GATEWAY_PORT = 3425;
    /**
     * Set true in only one place, after a probe of the published server succeeds; every start,
     * restore, failure and destroy path sets it false, so it means "probed healthy" rather than
     * "listening".
     */
    private static volatile boolean RUNNING = false;
    /**
     * Static so status readers see the last promotion result even when no instance exists;
     * startForegroundWithType sets these, and both the promotion failure path and onDestroy reset
     * them.
     */
    private static volatile boolean TYPED_FOREGROUND_OK = false;
    private static volatile int FOREGROUND_TYPE_MASK = 0;
    /**
     * Simple class name of the root cause of the last failed start request from
     * requestHealthCheck; it is cleared after a successful request and reported as errorType when
     * no instance exists.
     */
    private static volatile String startError = "";
    /**
     * Empty after a successful promotion; while it is non-empty and the instance is not
     * foreground, requestHealthCheck records the failure instead of queueing a check.
     */
    private static volatile String foregroundStartError = "";
    /**
     * Assigned in onCreate and cleared in onDestroy only when it still points at that instance, so
     * a newer instance's reference is never erased by an older one.
     */
    private static volatile GatewayService current;
    /**
     * Static so engine starts, stops and backup operations are serialized across instances,
     * including the stopper thread left behind by a destroyed instance.
     */
    private static final Object ENGINE_SERIAL = new Object();
    /**
     * Number of servers handed to stopper threads by onDestroy that have not finished stopping;
     * while it is above zero, startEngine waits and every backup operation refuses.
     */
    private static final AtomicInteger PENDING_STOPS = new AtomicInteger();

    /**
     * Guards swaps of server and the phase changes tied to them; when ENGINE_SERIAL is also needed
     * it is taken first.
     */
    private final Object lifecycle = new Object();
    private ScheduledExecutorService worker;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    /**
     * Normally assigned only after start and isAlive succeed; restore's restart is the exception,
     * making the candidate visible before it starts.
     */
    private volatile GatewayServer server;
    private BackgroundKeepAlive backgroundKeepAlive;
    private final RecoveryPolicy recoveryPolicy = new RecoveryPolicy();
    /**
     * backupStopUncertain is set when stopping a server during a restore threw; while it is set,
     * startEngine refuses to start, and check retries the stop before starting again.
     */
    private volatile boolean disposed, foreground, backupStopUncertain;
    private volatile long createdAt;
    private volatile long lastProbeAt;
    private volatile int lastCode;
    private volatile long lastProbeMs;
    /**
     * Mirrors recoveryPolicy.failures() after a failed probe and is reset to 0 after a successful
     * one.
     */
    private volatile int failures;
    private volatile int restartCount;
    /**
     * Reported as both phase and healthState; the values set here are created,
     * foregroundStartFailed, disabled, probing, healthy, unhealthy, waitingForRequests,
     * restarting, restoreStopFailed, waitingForStop, startBackoff, starting, awaitingProbe,
     * startFailed, checkError, restoring and restoreFailed.
     */
    private volatile String phase = "created";
    private volatile String lastReason = "";
    private volatile String errorType = "";
    /**
     * Ensures at most one queued check waits at a time; the periodic fixed-delay task calls check
     * directly and does not pass through this flag.
     */
    private final AtomicBoolean checkQueued = new AtomicBoolean();

    /**
     * Posts to the main looper and reads `current` only when the post runs, so an instance
     * destroyed or demoted in between is skipped.
     */
    public static void refreshKeepAlive(Context c) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                GatewayService s = current;
                if (s != null && !s.disposed && s.foreground)
                    s.refreshBackgroundExperiment();
            }
        });
    }

    /**
     * Computes the foreground type expected for this SDK and audio setting and re-promotes when
     * the service is foreground with a different mask. For example, turning audio on changes the
     * expected mask, which triggers another startForeground call before the keep-alive is
     * refreshed.
     */
    private void refreshBackgroundExperiment() {
        if (backgroundKeepAlive == null) backgroundKeepAlive = new BackgroundKeepAlive(this);
        boolean audio = BackgroundKeepAlive.audioEnabled(this);
        int expected = ForegroundServicePolicy.typeForSdk(Build.VERSION.SDK_INT, audio);
        if (foreground && FOREGROUND_TYPE_MASK != expected) {
            int old = FOREGROUND_TYPE_MASK;
            // On failure, startForegroundNotification has cleared foreground, the typed flag and
            // the mask; these lines put back the values held before the attempt and switch the
            // keep-alive off.
            if (!startForegroundNotification()) {
                foreground = true;
                TYPED_FOREGROUND_OK = Build.VERSION.SDK_INT >= 29;
                FOREGROUND_TYPE_MASK = old;
                backgroundKeepAlive.refresh(false);
                return;
            }
        }
        // bit 2 of the foreground type mask is the media playback type
        backgroundKeepAlive.refresh(foreground && (Build.VERSION.SDK_INT < 29 || (FOREGROUND_TYPE_MASK & 2) != 0));
    }

    public static boolean isTypedForeground() {
        return TYPED_FOREGROUND_OK;
    }

    public static int foregroundTypeMask() {
        return FOREGROUND_TYPE_MASK;
    }

    /**
     * Returns "unknown" when no instance exists or it is not foreground, even if the static mask
     * has not been reset yet.
     */
    public static String foregroundTypeName() {
        GatewayService s = current;
        return s != null && s.foreground ? ForegroundServicePolicy.name(FOREGROUND_TYPE_MASK) : "unknown";
    }

    public static boolean isForegroundStarted() {
        GatewayService s = current;
        return s != null && s.foreground;
    }

    public static boolean isRunning() {
        return RUNNING;
    }

    /**
     * A missing key counts as enabled; any exception while reading preferences counts as disabled,
     * which makes callers skip work or stop the service.
     */
    public static boolean isGatewayEnabled(Context c) {
        try {
            return c.getSharedPreferences("magpie_prefs", Context.MODE_PRIVATE).getBoolean("gateway_enabled", true);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * With a live instance, this queues a check unless foreground promotion failed, in which case
     * it only records that outcome. With no instance, it asks the system to create the service,
     * and that instance's onCreate and onStartCommand then drive the checks.
     */
    public static void requestHealthCheck(Context c, String reason) {
        if (c == null || !isGatewayEnabled(c)) return;
        GatewayService s = current;
        if (s != null && !s.disposed) {
            if (!s.foreground && !foregroundStartError.isEmpty())
                KeepAliveScheduler.recordOutcome(c, "foregroundStartFailed", foregroundStartError);
            else
                s.enqueue(reason);
            return;
        }
        try {
            Intent i = new Intent(c, GatewayService.class);
            KeepAliveScheduler.recordOutcome(c, "restartRequested", "");
            if (Build.VERSION.SDK_INT >= 26)
                Context.class.getMethod("startForegroundService", Intent.class).invoke(c, i);
            else
                c.startService(i);
            startError = "";
        } catch (Throwable t) {
            Throwable root = t.getCause() != null ? t.getCause() : t;
            startError = root.getClass().getSimpleName();
            KeepAliveScheduler.recordOutcome(c, "startRestricted", startError);
            Log.w("Magpie", "Foreground service start failed: " + startError);
        }
    }

    /**
     * Reads `current` and its server once, so every instance field comes from the same instance
     * even if another is created meanwhile. Any exception stops filling the object and returns it
     * partly filled instead of failing.
     */
    public static JSONObject healthStatus(Context c) {
        JSONObject o = new JSONObject();
        GatewayService s = current;
        try {
            o.put("enabled", c != null && isGatewayEnabled(c));
            o.put("serviceCreatedAt", s == null ? 0 : s.createdAt);
            o.put("pid", android.os.Process.myPid());
            GatewayServer srv = s == null ? null : s.server;
            o.put("listenerAlive", srv != null && srv.isAlive());
            GatewayServer.ListenPlan lp = srv == null ? null : srv.listenPlan();
            o.put("listenAddress", lp == null ? "" : lp.host);
            o.put("listenAction", lp == null ? "" : lp.action);
            o.put("listenNote", lp == null ? "" : lp.note);
            o.put("foreground", s != null && s.foreground);
            o.put("typedForeground", TYPED_FOREGROUND_OK);
            o.put("foregroundTypeMask", FOREGROUND_TYPE_MASK);
            o.put("foregroundTypeName", foregroundTypeName());
            // Comparing this with foregroundTypeMask shows whether a re-promotion for a changed
            // audio setting is still pending.
            o.put("expectedForegroundTypeMask", ForegroundServicePolicy.typeForSdk(Build.VERSION.SDK_INT, BackgroundKeepAlive.audioEnabled(c)));
            o.put("expectedForegroundTypeName", ForegroundServicePolicy.name(ForegroundServicePolicy.typeForSdk(Build.VERSION.SDK_INT, BackgroundKeepAlive.audioEnabled(c))));
            o.put("foregroundStartError", foregroundStartError);
            o.put("wakeLockHeld", s != null && s.wakeLock != null && s.wakeLock.isHeld());
            o.put("wifiLockHeld", s != null && s.wifiLock != null && s.wifiLock.isHeld());
            o.put("backgroundKeepAlive", BackgroundKeepAlive.status(c));
            o.put("phase", s == null ? "stopped" : s.phase);
            o.put("healthState", s != null ? s.phase : "stopped");
            o.put("activeRequests", srv == null ? 0 : srv.activeForwardRequests());
            // A value of -1 means no probe has run yet; Math.max clamps a wall clock moved
            // backwards to 0. For example, a probe 30,500 ms ago gives 30.
            o.put("lastProbeAgeSeconds", s == null || s.lastProbeAt == 0 ? -1 : Math.max(0, (System.currentTimeMillis() - s.lastProbeAt) / 1000L));
            o.put("lastProbeAt", s == null ? 0 : s.lastProbeAt);
            o.put("lastProbeCode", s == null ? 0 : s.lastCode);
            o.put("lastProbeMs", s == null ? 0 : s.lastProbeMs);
            o.put("consecutiveFailures", s == null ? 0 : s.failures);
            o.put("restartCount", s == null ? 0 : s.restartCount);
            o.put("lastReason", s == null ? "" : s.lastReason);
            // With no instance, this falls back to the last start-request error.
            o.put("errorType", s == null ? startError : s.errorType);
        } catch (Throwable ignored) {
        }
        return o;
    }

    @Override
    public void onCreate() {
        // Registers `current` before promotion, so requestHealthCheck sees this instance and, if
        // promotion fails, records foregroundStartFailed instead of requesting another start.
        super.onCreate();
        createdAt = System.currentTimeMillis();
        synchronized (ENGINE_SERIAL) {
            current = this;
        }
        createNotificationChannel();
        // Promotion comes before any other work, since a service started with
        // startForegroundService must call startForeground soon after. If promotion fails, the
        // service stops without locks or a worker, and onStartCommand also stops it because
        // foreground stays false.
        if (!startForegroundNotification()) {
            phase = "foregroundStartFailed";
            RUNNING = false;
            KeepAliveScheduler.cancel(this);
            KeepAliveScheduler.recordOutcome(this, "foregroundStartFailed", foregroundStartError);
            stopSelf();
            return;
        }
        if (!isGatewayEnabled(this)) {
            phase = "disabled";
            KeepAliveScheduler.cancel(this);
            stopSelf();
            return;
        }
        // Locks, keep-alive and worker are created only after both early exits, so those exit
        // paths leave only null fields for onDestroy to skip.
        acquireLocks();
        backgroundKeepAlive = new BackgroundKeepAlive(this);
        refreshBackgroundExperiment();
        worker = Executors.newSingleThreadScheduledExecutor();
        // The first check runs after 2 s, then 12 s after each run finishes. Throwables are caught
        // because a fixed-delay task that throws is never run again.
        worker.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    check("periodic");
                } catch (Throwable t) {
                    RUNNING = false;
                    errorType = t.getClass().getSimpleName();
                    phase = "checkError";
                }
            }
        }, 2, 12, TimeUnit.SECONDS);
    }

    /**
     * The compareAndSet drops requests while one check is queued or running; finally clears the
     * flag so the next request is accepted, and a rejection after shutdownNow also clears it so
     * the flag cannot stay stuck.
     */
    private void enqueue(final String reason) {
        final ScheduledExecutorService w = worker;
        if (w == null || disposed || !checkQueued.compareAndSet(false, true)) return;
        try {
            w.execute(new Runnable() {
                public void run() {
                    try {
                        check(reason);
                    } catch (Throwable t) {
                        RUNNING = false;
                        errorType = t.getClass().getSimpleName();
                        phase = "checkError";
                    } finally {
                        checkQueued.set(false);
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            checkQueued.set(false);
        }
    }

    /**
     * Follows one of three paths: retry an uncertain stop left by a restore, start when no live
     * server exists, or probe the live server and, after allowed failures, replace it. `own` is
     * read once, and each later step under a lock checks that server still equals it before
     * acting.
     */
    private void check(String reason) {
        if (disposed || !isGatewayEnabled(this)) return;
        lastReason = safeReason(reason);
        final GatewayServer own = server;
        // A previous restore could not confirm its stop, so the old server is stopped again under
        // ENGINE_SERIAL before a fresh start; a second failure retries the check in 2 s.
        if (backupStopUncertain) {
            synchronized (ENGINE_SERIAL) {
                synchronized (lifecycle) {
                    // Gives up when the service was destroyed or another thread has replaced the
                    // server since it was read.
                    if (disposed || server != own) return;
                }
                try {
                    if (own != null) own.stop();
                    synchronized (lifecycle) {
                        if (server == own) server = null;
                        backupStopUncertain = false;
                    }
                } catch (Throwable t) {
                    RUNNING = false;
                    phase = "restoreStopFailed";
                    errorType = t.getClass().getSimpleName();
                    scheduleFollowup(2_000L);
                    return;
                }
            }
            startEngine();
            return;
        }
        // A missing or dead listener skips the probe and goes straight to a start; startEngine
        // applies its own backoff and waits.
        if (own == null || !own.isAlive()) {
            RUNNING = false;
            startEngine();
            return;
        }
        phase = "probing";
        long start = SystemClock.elapsedRealtime();
        // The probe runs without holding either lock, so it may take time; its results are stored
        // first, and disposal and the enabled setting are checked again afterwards.
        HealthProbe.Result r = HealthProbe.probe(own.healthInstanceId());
        lastProbeMs = SystemClock.elapsedRealtime() - start;
        lastProbeAt = System.currentTimeMillis();
        lastCode = r.code;
        errorType = r.error;
        if (disposed || !isGatewayEnabled(this)) return;
        KeepAliveScheduler.recordCheck(this, r.ok, r.code);
        if (r.ok) {
            // Success counts only for the same server that was probed; if the server was swapped
            // during the probe, the result is discarded.
            synchronized (lifecycle) {
                if (disposed || !isGatewayEnabled(this) || server != own) return;
                recoveryPolicy.probeSucceeded();
                failures = 0;
                phase = "healthy";
                RUNNING = own.isAlive();
            }
            return;
        }
        synchronized (lifecycle) {
            if (disposed || !isGatewayEnabled(this) || server != own) return;
            RUNNING = false;
            recoveryPolicy.probeFailed();
            failures = recoveryPolicy.failures();
            phase = "unhealthy";
        }
        long now = SystemClock.elapsedRealtime();
        // When the policy does not yet allow recovery, the failing server is left running and the
        // next check probes it again.
        if (!recoveryPolicy.mayRecover(now)) return;
        synchronized (ENGINE_SERIAL) {
            synchronized (lifecycle) {
                if (disposed || !isGatewayEnabled(this) || server != own) return;
                // beginIdleRecovery returning false leaves the server running, because requests
                // are still in flight; a later check tries again.
                if (!own.beginIdleRecovery()) {
                    phase = "waitingForRequests";
                    return;
                }
                recoveryPolicy.recoveryStarted(now);
                phase = "restarting";
                // Clearing server before the stop keeps other paths from probing or reusing the
                // old instance. The stop runs inside ENGINE_SERIAL, so no start can overlap it,
                // and a stop failure is recorded but does not prevent the new start.
                server = null;
                restartCount++;
            }
            try {
                own.stop();
            } catch (Throwable t) {
                errorType = t.getClass().getSimpleName();
            }
        }
        // Called outside ENGINE_SERIAL; startEngine takes that lock again itself.
        startEngine();
    }

    /**
     * Plans the listen endpoint from config.json in the files directory with the fixed gateway
     * port; a null context passes a null file. The two log lines only report the plan, and the
     * server is built in every case.
     */
    static GatewayServer createGatewayServer(Context c) {
        GatewayServer.ListenPlan plan = GatewayServer.planListen(c == null ? null : new java.io.File(c.getFilesDir(), "config.json"), GATEWAY_PORT);
        if (plan.loopback() && !plan.actionRequired() && plan.loopbackOnlyRequested)
            Log.i("Magpie", "网关仅监听 127.0.0.1（配置 server.loopbackOnly 生效）");
        if (plan.actionRequired())
            Log.w("Magpie", "监听端点需要处理[" + plan.action + "]：" + plan.note + "；实际监听 " + plan.host + ":" + plan.port);
        return new GatewayServer(c, plan);
    }

    /**
     * Runs entirely under ENGINE_SERIAL, so starts never overlap stops, restores or other starts.
     * It refuses while a restore stop is uncertain or a destroyed instance's stop is pending,
     * applies the policy backoff, retires a dead published server, then builds, starts and
     * publishes a candidate.
     */
    private void startEngine() {
        synchronized (ENGINE_SERIAL) {
            if (disposed || !isGatewayEnabled(this)) return;
            if (backupStopUncertain) {
                phase = "restoreStopFailed";
                scheduleFollowup(2_000L);
                return;
            }
            // A new listener must not start while an older instance's server is still being
            // stopped on its stopper thread; the check is retried in 2 s.
            if (PENDING_STOPS.get() > 0) {
                phase = "waitingForStop";
                scheduleFollowup(2_000L);
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // No follow-up is scheduled here; the periodic check calls startEngine again once the
            // backoff allows it.
            if (!recoveryPolicy.mayStart(now)) {
                phase = "startBackoff";
                return;
            }
            GatewayServer old;
            synchronized (lifecycle) {
                if (disposed || !isGatewayEnabled(this)) return;
                old = server;
                if (old != null) {
                    // A live published server means another path already started one, so nothing
                    // is done.
                    if (old.isAlive()) return;
                    if (!old.beginIdleRecovery()) {
                        phase = "waitingForRequests";
                        return;
                    }
                    server = null;
                }
            }
            if (old != null) {
                try {
                    old.stop();
                } catch (Throwable t) {
                    errorType = t.getClass().getSimpleName();
                }
            }
            // Checked again because the stop above may have taken long enough for the service to
            // be destroyed or disabled.
            if (disposed || !isGatewayEnabled(this)) return;
            phase = "starting";
            boolean published = false;
            GatewayServer candidate = null;
            try {
                candidate = createGatewayServer(this);
                if (disposed || !isGatewayEnabled(this)) return;
                candidate.start();
                // A start that returns without a live listener is turned into an exception so the
                // catch applies the failure backoff.
                if (!candidate.isAlive()) throw new IllegalStateException("listener not alive");
                synchronized (lifecycle) {
                    if (disposed || !isGatewayEnabled(this)) return;
                    server = candidate;
                    published = true;
                    // RUNNING stays false until the first probe, which the 2 s follow-up triggers.
                    RUNNING = false;
                    phase = "awaitingProbe";
                    errorType = "";
                }
                recoveryPolicy.startSucceeded();
                if (!disposed && isGatewayEnabled(this)) {
                    KeepAliveScheduler.schedule(this);
                    scheduleFollowup(2_000L);
                }
            } catch (Throwable t) {
                if (!disposed) {
                    RUNNING = false;
                    phase = "startFailed";
                    errorType = t.getClass().getSimpleName();
                    // The retry delay comes from the policy's failure backoff and is scheduled as
                    // a follow-up check rather than a direct restart.
                    long delay = recoveryPolicy.startFailed(SystemClock.elapsedRealtime());
                    Log.w("Magpie", "Gateway start failed: " + errorType + "; retry in " + delay + "ms");
                    scheduleFollowup(delay);
                }
            } finally {
                // Stops any candidate that was created but not published, which also covers the
                // early returns taken when the service is destroyed or disabled partway through.
                if (!published && candidate != null) {
                    try {
                        candidate.stop();
                    } catch (Throwable t) {
                        Log.w("Magpie", "Candidate stop: " + t.getClass().getSimpleName());
                    }
                }
            }
        }
    }

    /**
     * Follow-ups go through enqueue, so a follow-up merges with any check already queued instead
     * of stacking.
     */
    private void scheduleFollowup(long delayMs) {
        ScheduledExecutorService w = worker;
        if (disposed || w == null) return;
        try {
            w.schedule(new Runnable() {
                public void run() {
                    enqueue("periodic");
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Null becomes "unknown" and any value outside the fixed set becomes "external", so lastReason
     * only ever holds one of seven values.
     */
    private static String safeReason(String reason) {
        if (reason == null) return "unknown";
        return "periodic".equals(reason) || "start".equals(reason) || "alarm".equals(reason) || "boot".equals(reason) || "manual".equals(reason) ? reason : "external";
    }

    /**
     * NotificationChannel is reached by reflection and created only on SDK 26 and later; any
     * failure is ignored and promotion still proceeds.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                Class<?> notificationChannelClass = Class.forName("android.app.NotificationChannel");
                Constructor<?> constructor = notificationChannelClass.getConstructor(String.class, CharSequence.class, int.class);
                Object channel = constructor.newInstance(CHANNEL_ID, "All In 网关服务", 2);
                java.lang.reflect.Method setDesc = notificationChannelClass.getMethod("setDescription", String.class);
                setDesc.invoke(channel, "保持 All In 掌上网关常驻运行与网络畅通");
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    java.lang.reflect.Method createChannel = NotificationManager.class.getMethod("createNotificationChannel", notificationChannelClass);
                    createChannel.invoke(manager, channel);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Builds an ongoing notification showing the local address and gateway port that opens
     * MainActivity when tapped, then promotes with a type. On any throwable it walks the cause
     * chain to its root (stopping at a self-cause), records the root's simple name, clears all
     * foreground state and returns false.
     */
    private boolean startForegroundNotification() {
        try {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            int flags = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);
            final String ip = GatewayServer.getLocalIpAddress();
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    // The channel-aware builder constructor is looked up by reflection, falling
                    // back to the legacy constructor if that fails.
                    Constructor<Notification.Builder> c = Notification.Builder.class.getConstructor(Context.class, String.class);
                    builder = c.newInstance(this, CHANNEL_ID);
                } catch (Throwable ignored) {
                    builder = new Notification.Builder(this);
                }
            } else {
                builder = new Notification.Builder(this);
            }
            try {
                java.lang.reflect.Method setOngoing = builder.getClass().getMethod("setOngoing", boolean.class);
                setOngoing.invoke(builder, true);
            } catch (Throwable ignored) {
            }
            try {
                java.lang.reflect.Method setShowWhen = builder.getClass().getMethod("setShowWhen", boolean.class);
                setShowWhen.invoke(builder, false);
            } catch (Throwable ignored) {
            }
            final Notification notification = builder.setContentTitle("⚡ All In 网关运行中")
                .setContentText("监听: " + ip + ":" + GATEWAY_PORT + " | 隐私脱敏已就绪")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentIntent(pendingIntent)
                .build();
            startForegroundWithType(notification);
            foregroundStartError = "";
            return true;
        } catch (Throwable t) {
            Throwable root = t;
            while (root.getCause() != null && root.getCause() != root) root = root.getCause();
            foregroundStartError = root.getClass().getSimpleName();
            errorType = foregroundStartError;
            foreground = false;
            TYPED_FOREGROUND_OK = false;
            FOREGROUND_TYPE_MASK = 0;
            Log.w("Magpie", "Foreground promotion failed: " + foregroundStartError);
            return false;
        }
    }

    /**
     * The policy chooses between the two callbacks, typed with a mask or legacy, and returns the
     * mask used. If promotion with audio throws, it retries once without audio; when audio is off,
     * the error reaches the caller. The static state is updated only after promote returns.
     */
    private void startForegroundWithType(final Notification notification) throws Exception {
        ForegroundServicePolicy.Promoter promoter = new ForegroundServicePolicy.Promoter() {
            public void typed(int mask) throws Exception {
                // The three-argument startForeground overload is reached by reflection.
                Method m = Service.class.getMethod("startForeground", int.class, Notification.class, int.class);
                m.invoke(GatewayService.this, NOTIFICATION_ID, notification, mask);
            }

            public void legacy() {
                startForeground(NOTIFICATION_ID, notification);
            }
        };
        int mask;
        try {
            mask = ForegroundServicePolicy.promote(Build.VERSION.SDK_INT, BackgroundKeepAlive.audioEnabled(this), promoter);
        } catch (Exception experimental) {
            if (!BackgroundKeepAlive.audioEnabled(this)) throw experimental;
            mask = ForegroundServicePolicy.promote(Build.VERSION.SDK_INT, false, promoter);
        }
        foreground = true;
        TYPED_FOREGROUND_OK = Build.VERSION.SDK_INT >= 29;
        FOREGROUND_TYPE_MASK = mask;
        Log.i("Magpie", "startForeground type=" + ForegroundServicePolicy.name(mask));
    }

    /**
     * Both locks are not reference-counted and are acquired without a timeout, so they stay held
     * until onDestroy, where one release frees each. A failure to take one lock is logged and does
     * not prevent taking the other.
     */
    private void acquireLocks() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MagpiePocket::WakeLock");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } catch (Throwable t) {
            Log.w("Magpie", "Wake lock: " + t.getClass().getSimpleName());
        }
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // On SDK 29 and later the low-latency Wi-Fi mode is used, and on earlier SDKs the
                // high-performance mode.
                wifiLock = wm.createWifiLock(Build.VERSION.SDK_INT >= 29 ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MagpiePocket::WifiLock");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        } catch (Throwable t) {
            Log.w("Magpie", "Wifi lock: " + t.getClass().getSimpleName());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A failed promotion in onCreate leaves foreground false; returning START_NOT_STICKY keeps
        // the system from recreating the service.
        if (!foreground) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!isGatewayEnabled(this)) {
            KeepAliveScheduler.cancel(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        // The keep-alive alarm is refreshed on every start command, and the "start" check is
        // queued through enqueue, so repeated commands collapse into one check.
        KeepAliveScheduler.schedule(this);
        enqueue("start");
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Keeps the keep-alive schedule when the task is swiped away while enabled, and cancels it
        // otherwise.
        if (isGatewayEnabled(this)) KeepAliveScheduler.schedule(this);
        else KeepAliveScheduler.cancel(this);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Uses the application context so the backend does not hold the caller. Every operation holds
     * ENGINE_SERIAL and refuses while a destroyed instance's stop is pending, so no engine start
     * or stop interleaves with a backup read or restore.
     */
    static BackupCoordinator.Backend backupBackend(Context context) {
        final Context app = context.getApplicationContext();
        return new BackupCoordinator.Backend() {
            public byte[] readConfig() throws Exception {
                synchronized (ENGINE_SERIAL) {
                    if (PENDING_STOPS.get() != 0) throw new IllegalStateException("gateway stopping");
                    GatewayService s = current;
                    GatewayServer live = s == null ? null : s.server;
                    // The live server's durable config is preferred; otherwise the file is read
                    // with a cap of 4 * 1024 * 1024 = 4,194,304 bytes.
                    return live != null ? live.backupDurableConfig()
                        : BackupFiles.readFile(new File(app.getFilesDir(), "config.json"), 4 * 1024 * 1024);
                }
            }

            public String preserveDamagedConfig(byte[] base, byte[] damaged) throws Exception {
                synchronized (ENGINE_SERIAL) {
                    if (PENDING_STOPS.get() != 0) throw new IllegalStateException("gateway stopping");
                    return BackupRestoreTransaction.preserveDamaged(
                        new File(app.getFilesDir(), "config.json"), base, damaged);
                }
            }

            // The replacement is validated, including a network section that must be an object
            // when present, before anything is stopped, so bad input leaves the gateway running.
            // When the gateway is enabled, a live instance is required, because the transaction
            // restarts the server inside it.
            public void restoreIfUnchanged(byte[] expected, byte[] replacement,
                    byte[] rollback) throws Exception {
                synchronized (ENGINE_SERIAL) {
                    if (PENDING_STOPS.get() != 0) throw new IllegalStateException("gateway stopping");
                    JSONObject next = EncryptedConfigBackup.validateConfig(replacement);
                    Object networkValue = next.opt("network");
                    if (next.has("network") && !(networkValue instanceof JSONObject))
                        throw new IllegalArgumentException("network config");
                    NetworkPolicy.parse((JSONObject) networkValue);
                    final GatewayService owner = current;
                    final boolean enabled = isGatewayEnabled(app);
                    if (enabled && (owner == null || owner.disposed))
                        throw new IllegalStateException("gateway unavailable");
                    final File config = new File(app.getFilesDir(), "config.json");
                    BackupRestoreTransaction.Engine engine = new BackupRestoreTransaction.Engine() {
                        public byte[] readCurrent() throws Exception {
                            GatewayServer live = owner == null ? null : owner.server;
                            return live != null ? live.backupDurableConfig()
                                : BackupFiles.readFile(config, 4 * 1024 * 1024);
                        }

                        // The server is retired and the phase set under lifecycle, then stopped
                        // outside that lock. A stop failure sets backupStopUncertain, so the next
                        // check retries the stop before any start.
                        public void retireAndStop() throws Exception {
                            if (owner == null) return;
                            GatewayServer live;
                            synchronized (owner.lifecycle) {
                                live = owner.server;
                                if (live != null) live.retireForRestore();
                                RUNNING = false;
                                owner.phase = "restoring";
                            }
                            if (live == null) return;
                            try {
                                live.stop();
                            } catch (Throwable t) {
                                owner.backupStopUncertain = true;
                                throw new IllegalStateException("gateway stop failed", t);
                            }
                            synchronized (owner.lifecycle) {
                                if (owner.server == live) owner.server = null;
                                owner.backupStopUncertain = false;
                            }
                        }

                        // Does nothing when the gateway was disabled at the start of the restore,
                        // and refuses if the owner was destroyed, replaced or disabled since then.
                        // The candidate is assigned to owner.server before it starts; if
                        // publishing fails, finally retires and stops it and clears server only if
                        // it still holds that candidate.
                        public void restart() throws Exception {
                            if (!enabled) return;
                            if (owner.disposed || current != owner || !isGatewayEnabled(app))
                                throw new IllegalStateException("gateway lifecycle changed");
                            GatewayServer candidate = createGatewayServer(owner);
                            boolean published = false;
                            synchronized (owner.lifecycle) {
                                owner.server = candidate;
                            }
                            try {
                                candidate.start();
                                if (!candidate.isAlive())
                                    throw new IllegalStateException("gateway failed to start");
                                synchronized (owner.lifecycle) {
                                    owner.server = candidate;
                                    RUNNING = false;
                                    owner.phase = "awaitingProbe";
                                    published = true;
                                }
                                // The follow-up check probes the new server and sets RUNNING once
                                // the probe succeeds.
                                owner.scheduleFollowup(2_000L);
                            } finally {
                                if (!published) {
                                    candidate.retireForRestore();
                                    try {
                                        candidate.stop();
                                        synchronized (owner.lifecycle) {
                                            if (owner.server == candidate) owner.server = null;
                                        }
                                    } catch (Throwable t) {
                                        // An unconfirmed stop of the candidate leaves
                                        // backupStopUncertain set, so check handles it on the next
                                        // run.
                                        owner.backupStopUncertain = true;
                                        throw new IllegalStateException("candidate stop failed", t);
                                    }
                                }
                            }
                        }
                    };
                    try {
                        // The rollback copy is kept beside config.json in the files directory, and
                        // stage progress is ignored.
                        new BackupRestoreTransaction(config,
                            new File(app.getFilesDir(), "config-rollback.aibk"), engine,
                            stage -> {}).apply(expected, replacement, rollback);
                    } catch (Exception failure) {
                        // After a failed transaction, the owner is marked restoreFailed and a
                        // follow-up check is scheduled so the engine comes back; the exception is
                        // still rethrown to the caller.
                        if (owner != null) {
                            synchronized (owner.lifecycle) {
                                RUNNING = false;
                                owner.phase = "restoreFailed";
                                owner.errorType = failure.getClass().getSimpleName();
                            }
                            if (!owner.disposed && isGatewayEnabled(app)) owner.scheduleFollowup(2_000L);
                        }
                        throw failure;
                    } finally {
                        // Runs whether the transaction succeeded or failed.
                        GatewayAuthKeyHolder.invalidate();
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        if (backgroundKeepAlive != null) backgroundKeepAlive.close();
        final GatewayServer toStop;
        synchronized (ENGINE_SERIAL) {
            disposed = true;
            // shutdownNow stops queued follow-ups and interrupts a running check; later enqueue or
            // schedule calls hit the disposed flag or a RejectedExecutionException.
            if (worker != null) worker.shutdownNow();
            synchronized (lifecycle) {
                if (current == this) current = null;
                RUNNING = false;
                toStop = server;
                // The pending stop is counted before ENGINE_SERIAL is released, so a newer
                // instance's startEngine waits for it.
                if (toStop != null) PENDING_STOPS.incrementAndGet();
                server = null;
            }
        }
        if (toStop != null) {
            // The stop runs on its own thread, keeping it off the calling thread; that thread
            // takes ENGINE_SERIAL, so it waits for any engine or backup operation in progress and
            // decrements the count even if the stop throws.
            Thread stopper = new Thread(new Runnable() {
                public void run() {
                    synchronized (ENGINE_SERIAL) {
                        try {
                            toStop.stop();
                        } catch (Throwable t) {
                            Log.w("Magpie", "Gateway stop: " + t.getClass().getSimpleName());
                        } finally {
                            PENDING_STOPS.decrementAndGet();
                        }
                    }
                }
            }, "gateway-stop");
            stopper.start();
        }
        TYPED_FOREGROUND_OK = false;
        FOREGROUND_TYPE_MASK = 0;
        foreground = false;
        try { stopForeground(true); } catch (Throwable ignored) {}
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored) {}
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Throwable ignored) {}
        // While the gateway is enabled, the keep-alive schedule is left in place, so the service
        // can be started again.
        if (!isGatewayEnabled(this)) KeepAliveScheduler.cancel(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
