package com.ralvevio.allin;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Pure pacing decisions: an adaptive gap between upstream requests that grows
 * on rate-limit responses and relaxes after consecutive successes. Every
 * method is a deterministic function of its arguments (no clock, no I/O).
 */
final class AdaptivePacing {

    private AdaptivePacing() {}

    /** Smallest adaptive gap kept when relaxing; smaller gaps collapse to 0. */
    static final long MIN_INTERVAL_MS = 400L;
    /** Upper bound for the adaptive gap. */
    static final long MAX_INTERVAL_MS = 30000L;
    /** Consecutive successes before the adaptive gap relaxes a step. */
    static final int RELAX_AFTER_SUCCESSES = 5;

    /**
     * The spacing enforced before an upstream request: the configured interval
     * when it is positive, otherwise the non-negative adaptive gap.
     */
    static long effectiveMinInterval(long base, long extra) {
        // A positive configured interval overrides the adaptive gap completely.
        return base > 0 ? base : Math.max(0L, extra);
    }

    /**
     * Lengthen the current adaptive gap after a rate limit. A
     * {@code retryAfterMs} hint is a floor the new gap respects; the result is
     * clamped to {@link #MAX_INTERVAL_MS}.
     */
    static long onRateLimited(long currentExtra, long retryAfterMs) {
        // Repeated hits go 4000, 8000, 16000, then 32000, which is clamped to 30000.
        long next = currentExtra <= 0 ? 4000L : currentExtra * 2L;   // first hit starts at 4s
        if (retryAfterMs > 0) next = Math.max(next, retryAfterMs);
        // The clamp applies after the hint, so a 60 s Retry-After still yields 30000.
        return Math.min(next, MAX_INTERVAL_MS);
    }

    /** After {@value #RELAX_AFTER_SUCCESSES} consecutive successes the gap is
     *  halved. No adaptive gap active → stays 0; a small gap collapses to 0. */
    static long onSuccess(long currentExtra, int consecutiveSuccesses) {
        if (currentExtra <= 0) return 0L;
        if (consecutiveSuccesses < RELAX_AFTER_SUCCESSES) return currentExtra;
        long next = currentExtra / 2L;
        // Halving from 30000 gives 15000, 7500, 3750, 1875, 937, 468, then 234, which is below 400
        // and so becomes 0.
        return next >= MIN_INTERVAL_MS ? next : 0L;
    }

    /**
     * True for a 429 or 402 status, or when the body contains rate-limit or
     * throughput wording.
     */
    static boolean shouldSlowDown(int status, String body) {
        if (status == 429 || status == 402) return true;
        if (body == null) return false;
        String b = body.toLowerCase(Locale.ROOT);
        return b.contains("user_model_rate_limited") || b.contains("rate_limit")
            || b.contains("too many requests") || b.contains("throughput");
    }

    /**
     * Parse a {@code Retry-After} delta-seconds header into milliseconds,
     * capped at 30 seconds. Absent, blank, or an HTTP-date (non-numeric) form
     * yields 0.
     */
    static long retryAfterMillis(String header) {
        if (header == null) return 0L;
        String t = header.trim();
        // Signs and decimals are rejected, so "-1" and "1.5" yield 0.
        if (!t.matches("[0-9]+")) return 0L;      // delta-seconds only; HTTP-date -> unknown
        try {
            long secs = Long.parseLong(t);
            // "30" gives 30000, as does any larger value; "0" gives 0.
            return secs > 30 ? MAX_INTERVAL_MS : secs * 1000L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Status block with the active adaptive gap and the consecutive-success
     *  count. */
    static JSONObject describe(long currentExtra, int consecutiveSuccesses) {
        JSONObject o = new JSONObject();
        try {
            o.put("adaptiveMinIntervalMs", Math.max(0L, currentExtra));
            o.put("consecutiveSuccesses", Math.max(0, consecutiveSuccesses));
            o.put("active", currentExtra > 0);
        } catch (Exception ignored) {}
        return o;
    }
}
