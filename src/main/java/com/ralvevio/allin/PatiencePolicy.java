/*
 * Reads and validates patience settings and supplies helpers for retrying upstream calls that were
 * refused for rate or overload: recognizing an exact rejection body, turning a Retry-After header
 * into a deadline, choosing a backoff delay, and tracking a patience window bounded by the request
 * deadline.
 */
package com.ralvevio.allin;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Validated patience settings. */
public final class PatiencePolicy {
    public final int patienceMillis;
    public final boolean heartbeat;
    public PatiencePolicy(int patienceMillis, boolean heartbeat) { if (patienceMillis < 0 || patienceMillis > 60_000) throw new IllegalArgumentException("patienceMillis must be 0..60000"); this.patienceMillis = patienceMillis; this.heartbeat = heartbeat; }
    public static PatiencePolicy parse(JSONObject o) {
        // A null object means patience is off with no heartbeat; any key besides the two named
        // ones fails.
        if (o == null) return new PatiencePolicy(0, false); for (Iterator<String> i=o.keys(); i.hasNext();) if (!Arrays.asList("patienceMillis","heartbeat").contains(i.next())) throw new IllegalArgumentException("unknown resilience field");
        Object p = o.opt("patienceMillis"), h = o.opt("heartbeat");
        // Only Integer or Long values pass, so 1.0 or a string is rejected, as is anything outside
        // 0..60000.
        if (p != null && (!(p instanceof Integer) && !(p instanceof Long) || ((Number)p).longValue() < 0 || ((Number)p).longValue() > 60_000)) throw new IllegalArgumentException("invalid patienceMillis");
        if (h != null && !(h instanceof Boolean)) throw new IllegalArgumentException("invalid heartbeat");
        return new PatiencePolicy(p == null ? 0 : ((Number)p).intValue(), Boolean.TRUE.equals(h));
    }
    public JSONObject json() throws JSONException { return new JSONObject().put("patienceMillis", patienceMillis).put("heartbeat", heartbeat); }
    /** True only for an exact rate-limit (429) or overload (503) rejection body. */
    public static boolean rejection(String provider, int status, String body) {
        UpstreamFailure f = UpstreamFailure.classify(provider, status, body, true, false);
        if (f.kind != UpstreamFailure.Kind.RATE && f.kind != UpstreamFailure.Kind.OVERLOAD) return false;
        if (status != 429 && status != 503) return false;
        try { JSONObject e = new JSONObject(body).optJSONObject("error"); if (e == null) return false;
            String code = e.optString("code",""), t = e.optString("type","");
            // A 429 needs a known rate-limit code or type and at least one present: code
            // rate_limit_exceeded with no type passes, both empty fails. A body that does not
            // parse also yields false.
            if (status == 429) return (code.isEmpty() || Arrays.asList("rate_limit","rate_limit_error","rate_limit_exceeded","requests_rate_limited").contains(code)) && (t.isEmpty() || "rate_limit_error".equals(t)) && (!code.isEmpty() || !t.isEmpty());
            return (code.isEmpty() || "overloaded_error".equals(code)) && (t.isEmpty() || "overloaded_error".equals(t)) && (!code.isEmpty() || !t.isEmpty());
        } catch (Exception ignored) { return false; }
    }
    public static long retryDeadline(String header, long nowWall) { return CommercialKeyPool.retryAfterDeadline(header, nowWall, 60_000); }
    public static long delayMillis(int rounds, long retryRemaining, long jitterMillis) {
        long base = rounds <= 0 ? 2_000 : rounds == 1 ? 4_000 : 8_000;
        // Jitter is clamped to 0..250 and added to the round's base, and a longer server delay
        // wins. Example: rounds 1, retryRemaining 6000, jitter 100 gives max(6000, 4100) = 6000.
        return Math.max(Math.max(0, retryRemaining), Math.max(0, Math.min(250, jitterMillis)) + base);
    }
    /** Patience window that starts at its first query. */
    public static final class Window {
        private final long durationNanos; private long start; private boolean started;
        public Window(int patienceMillis){ durationNanos = Math.max(0, patienceMillis) * 1_000_000L; }
        public long remainingMillis(long now, long requestDeadlineNanos) {
            // The window opens on the first query, not at construction.
            if (!started) { started = true; start = now; }
            // The request deadline can cut the window short; a negative result becomes 0 and
            // nanoseconds truncate to whole milliseconds.
            long remaining = Math.min(durationNanos - Math.max(0, now - start), requestDeadlineNanos - now);
            return Math.max(0, remaining / 1_000_000L);
        }
    }
}
