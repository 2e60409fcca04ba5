/*
 * Holds one request's deadline, cancellation flag, write phase, and the connections and cleanup
 * actions to release when the request ends. isCancelled treats an explicit cancel, an interrupted
 * thread or an expired deadline alike, and check turns that into an IOException. The phase only
 * moves forward from UNCOMMITTED to HEADERS to BUSINESS, and cancel forces it to TERMINAL.
 * mayReplay and mayContinueAfterRejection read the phase to decide whether a retry is still
 * possible. cancel acts only once: it copies and clears the registered connections and cleanups
 * under the lock, then disconnects and runs them outside it; close is cancel with reason
 * "finished".
 */
package com.ralvevio.allin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RequestContext implements OutboundLimiter.Cancellation, AutoCloseable {
    public enum Phase { UNCOMMITTED, HEADERS, BUSINESS, TERMINAL }

    // Random id identifying this request context.
    public final String requestId = UUID.randomUUID().toString();

    volatile AtomicBoolean affinitySemantic = new AtomicBoolean();

    public final String protocol;
    public final NetworkPolicy.Snapshot network;
    final ProviderQuirks.Snapshot quirks;

    final String explicitSession, authScope; final long affinityEpoch;

    public final long deadlineNanos;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final Set<HttpURLConnection> connections = new HashSet<>();
    private final Set<Runnable> cleanups = new HashSet<>();
    private volatile Phase phase = Phase.UNCOMMITTED;
    private volatile String reason = "";
    private boolean diagnosticHeadersSeen;
    public synchronized String diagnosticResponsePhase() { return diagnosticHeadersSeen ? "headers" : "uncommitted"; }
    final RequestDiagnostics.Logical diagnosticScope = new RequestDiagnostics.Logical();
    RequestContext(String protocol, NetworkPolicy.Snapshot network, long durationMillis, ProviderQuirks.Snapshot quirks, String explicitSession, String authScope, long affinityEpoch) {
        this.protocol=protocol; this.network=network; this.quirks=quirks; this.explicitSession=explicitSession; this.authScope=authScope; this.affinityEpoch=affinityEpoch;
        // The duration is clamped to 1 ms through 1,800,000 ms, so 0 becomes 1 ms and 5,000,000
        // becomes 30 minutes.
        deadlineNanos = System.nanoTime() + Math.max(1, Math.min(1_800_000, durationMillis)) * 1_000_000L;
    }

    public RequestContext(String protocol, NetworkPolicy.Snapshot network, long durationMillis) {
        this(protocol, network, durationMillis, null, "", "", 0L);
    }

    /**
     * Rounds up to whole milliseconds, so 1 ns left reports 1 rather than 0; isCancelled treats 0
     * as expired.
     */
    public long remainingMillis() { return Math.max(0L, (deadlineNanos - System.nanoTime() + 999_999L)/1_000_000L); }
    @Override public boolean isCancelled() { return cancelled.get() || Thread.currentThread().isInterrupted() || remainingMillis() == 0; }
    public synchronized Phase phase() { return phase; }
    public synchronized void headersWritten() { diagnosticHeadersSeen = true; if (phase == Phase.UNCOMMITTED) phase = Phase.HEADERS; }
    public synchronized void businessWritten() { if (phase != Phase.TERMINAL) phase = Phase.BUSINESS; }
    public boolean mayReplay() { return phase == Phase.UNCOMMITTED && !isCancelled(); }
    public synchronized boolean mayContinueAfterRejection() { return (phase == Phase.UNCOMMITTED || phase == Phase.HEADERS) && !isCancelled(); }
    public String cancelReason() { return reason; }

    public synchronized void awaitMillis(long millis) throws IOException, InterruptedException {
        long end = System.nanoTime() + Math.max(0, millis) * 1_000_000L;
        for(;;) {
            check();
            // Sleeps until the earlier of the requested end and the request deadline; timedWait
            // releases the monitor, and cancel's notifyAll wakes the wait so the next check
            // throws.
            long left = Math.min(end - System.nanoTime(), deadlineNanos - System.nanoTime());
            if (left <= 0) { check(); return; }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
    }

    public void check() throws IOException {
        if (isCancelled()) throw new IOException("Request cancelled or deadline exceeded");
    }

    public void attach(HttpURLConnection connection) throws IOException {
        synchronized(this){ check(); connections.add(connection); }
    }
    public synchronized void detach(HttpURLConnection connection) { connections.remove(connection); }

    public void onClose(Runnable action) {
        synchronized(this){
            // Once cancel has run, no later cleanup pass will happen, so the action runs
            // immediately on the caller's thread, outside the lock.
            if (!cancelled.get()) { cleanups.add(action); return; }
        }
        action.run();
    }

    public synchronized void removeCleanup(Runnable action) { cleanups.remove(action); }

    public void cancel(String why) {
        // Only the first caller performs teardown; a later call's reason is ignored.
        if (!cancelled.compareAndSet(false, true)) return;
        List<HttpURLConnection> conns; List<Runnable> actions;
        synchronized(this) {
            reason = why; phase = Phase.TERMINAL;
            conns = new ArrayList<>(connections); connections.clear();
            actions = new ArrayList<>(cleanups); cleanups.clear();
            notifyAll();
        }
        // Each disconnect and cleanup swallows its own failure, so one throwing action does not
        // stop the rest.
        for (HttpURLConnection c : conns) try { c.disconnect(); } catch (Throwable ignored) {}
        for (Runnable r : actions) try { r.run(); } catch (Throwable ignored) {}
    }

    @Override public void close() { cancel("finished"); }
}
