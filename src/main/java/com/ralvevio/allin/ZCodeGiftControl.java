/*
 * Tracks per-account ZCode gift state in a bounded map keyed by a SHA-256 hash of the token and
 * device, and sends summary and claim calls through a swappable Transport and Clock. Each public
 * call pins an Entry with acquire, works under that entry's monitor, and unpins it with release in
 * a finally block, so eviction never removes an entry that is in use. Summaries share one
 * in-flight request per entry through loading, wait and notifyAll. Claims serialize on a separate
 * claimLock and, on success, bump the generation so cached and in-flight summaries are dropped.
 * claimAll chains one summary with one claim per claimable plan and sorts the outcomes.
 */
package com.ralvevio.allin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Coordinates ZCode gift summaries and claims per account. Successful summaries are cached for ten
 * minutes and only one summary request runs at a time; {@code refresh=true} waits out an in-flight
 * summary, then forces a new request. Failed loads are not cached. A rate limit (status 429 or
 * businessCode 3002) honours the advised wait, otherwise starts at 30 minutes and doubles up to a
 * 6 hour cap. Claims run one at a time per account and are never retried.
 */
public final class ZCodeGiftControl {
    private static final long CACHE_MS = 10 * 60 * 1000L;
    private static final long INITIAL_WAIT_MS = 30 * 60 * 1000L;
    /**
     * Not a backoff: it is only handed back to callers as the recheckMs hint for plans rejected
     * with businessCode 1004.
     */
    private static final long RECHECK_MS = 30 * 60 * 1000L;
    private static final long MAX_WAIT_MS = 6 * 60 * 60 * 1000L;
    /**
     * An entry with no users and no active hold is evicted once it has gone this long since it was
     * last touched.
     */
    private static final long IDLE_MS = 24 * 60 * 60 * 1000L;
    private static final int MAX_ACCOUNTS = 512;

    /**
     * Seams for tests; setTestHooks swaps them, and every time check and remote call reads the
     * current ones.
     */
    public interface Clock { long now(); }
    public interface Transport {
        JSONObject summary(String jwt, String device) throws Exception;
        JSONObject claim(String jwt, String device, String planId) throws Exception;
    }
    private static final Clock SYSTEM_CLOCK = System::currentTimeMillis;
    private static final Transport DEFAULT_TRANSPORT = new Transport() {
        @Override public JSONObject summary(String jwt, String device) {
            return ZCodeAuth.giftSummary(jwt, device);
        }
        @Override public JSONObject claim(String jwt, String device, String planId) throws Exception {
            return ZCodeAuth.giftClaim(jwt, device, planId);
        }
    };

    /**
     * Volatile so a swap made under the entries lock is seen by threads that read these fields
     * without that lock.
     */
    private static volatile Clock clock = SYSTEM_CLOCK;
    private static volatile Transport transport = DEFAULT_TRANSPORT;
    /**
     * Access-ordered, so iteration starts at the least recently fetched account; guarded by its
     * own monitor, which also guards each Entry.users.
     */
    private static final LinkedHashMap<String, Entry> entries =
            new LinkedHashMap<>(16, 0.75f, true);

    private ZCodeGiftControl() {}

    /**
     * The 4-byte big-endian length of the jwt goes in first so the split point is fixed:
     * ("ab","c") and ("a","bc") hash differently. A 300-byte jwt gives the prefix 00 00 01 2c.
     * Null counts as empty.
     */
    private static String key(String jwt, String device) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            byte[] j = (jwt == null ? "" : jwt).getBytes(StandardCharsets.UTF_8);
            byte[] r = (device == null ? "" : device)
                    .getBytes(StandardCharsets.UTF_8);
            byte[] n = new byte[4];
            n[0] = (byte) (j.length >>> 24); n[1] = (byte) (j.length >>> 16);
            n[2] = (byte) (j.length >>> 8); n[3] = (byte) j.length;
            d.update(n); d.update(j); d.update(r);
            StringBuilder h = new StringBuilder(64);
            for (byte b : d.digest()) h.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return h.toString();
        } catch (Exception e) { throw new IllegalStateException("SHA-256 unavailable", e); }
    }

    /**
     * Returns the pinned entry, or null when all 512 slots hold pinned or rate-limited accounts;
     * the caller must pass a non-null result to release exactly once.
     */
    private static Entry acquire(String jwt, String device) {
        String key = key(jwt, device);
        long t = clock.now();
        synchronized (entries) {
            for (Iterator<Map.Entry<String, Entry>> it =
                    entries.entrySet().iterator(); it.hasNext();) {
                Entry e = it.next().getValue();
                // t >= touched keeps a clock that steps backwards from making an entry look idle;
                // entries still inside a summary or claim hold are kept so their backoff survives.
                if (e.users == 0 && t >= e.touched && t - e.touched >= IDLE_MS
                        && t >= e.until && t >= e.claimUntil)
                    it.remove();
            }
            Entry e = entries.get(key);
            if (e == null) {
                // At the cap, drop the first unpinned, unheld entry in access order, that is the
                // least recently used one, and only one.
                if (entries.size() >= MAX_ACCOUNTS) for (Iterator<Map.Entry<String, Entry>> it =
                        entries.entrySet().iterator(); it.hasNext();) {
                    Entry lru = it.next().getValue();
                    if (lru.users == 0 && t >= lru.until && t >= lru.claimUntil) {
                        it.remove(); break;
                    }
                }
                if (entries.size() >= MAX_ACCOUNTS) return null;
                e = new Entry(); entries.put(key, e);
            }
            // The users count pins the entry against both eviction passes until release.
            e.users++; e.touched = t; return e;
        }
    }

    private static void release(Entry e) {
        synchronized (entries) {
            // Idle time is measured from release, not from acquire, so a long request does not
            // count toward IDLE_MS.
            e.touched = clock.now();
            e.users--;
        }
    }

    /**
     * Round-trips through text to get an independent object, so callers cannot change cached or
     * shared results.
     */
    private static JSONObject copy(JSONObject o) {
        try { return new JSONObject(o.toString()); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static JSONObject failure(String message) {
        try {
            return new JSONObject().put("ok", false).put("complete", false).put("error", message);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * retryAfterMs is at least 1 so a caller never sees 0 at the exact expiry instant: until = now
     * + 500 gives 500, until = now gives 1.
     */
    private static JSONObject held(Entry e, long now) {
        JSONObject o = failure("ZCode gift 请求受限，请稍后重试");
        try {
            o.put("outcome", "failed").put("status", 429)
                    .put("businessCode", e.limitCode)
                    .put("retryAfterMs", Math.max(1L, e.until - now)).put("until", e.until);
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * optInt yields 0 for a missing key, so a result with neither field is not limited.
     */
    private static boolean limited(JSONObject result) {
        return result != null && (result.optInt("status") == 429
                || result.optInt("businessCode") == 3002);
    }

    private static JSONObject claimHeld(Entry e, long now) {
        JSONObject o = failure("ZCode gift 领取受限，请稍后重试");
        try {
            o.put("outcome", "failed").put("status", 429)
                    .put("businessCode", e.claimLimitCode)
                    .put("retryAfterMs", Math.max(1L, e.claimUntil - now))
                    .put("until", e.claimUntil);
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Same backoff as noteLimit but on the claim fields, so a claim limit does not block summaries
     * and a summary limit does not block claims.
     */
    private static void noteClaimLimit(Entry e, JSONObject result) {
        long advisory = result.optLong("retryAfterMs", 0L);
        long wait = advisory > 0 ? Math.min(MAX_WAIT_MS, advisory)
                : Math.min(MAX_WAIT_MS, Math.max(INITIAL_WAIT_MS, e.claimWaitMs * 2));
        e.claimWaitMs = wait; e.claimLimitCode = result.optInt("businessCode", 0);
        long t = clock.now();
        e.claimUntil = t <= Long.MAX_VALUE - wait ? t + wait : Long.MAX_VALUE;
    }

    /**
     * Maps transport exceptions to result objects whose outcome drives claimAll; only
     * ServiceException keeps its status, businessCode and server message.
     */
    private static JSONObject error(Exception error) {
        if (error instanceof ZCodeAuth.CaptchaRequiredException) {
            JSONObject o = failure("ZCode 的领取要它自己客户端的验证码：请在 ZCode 客户端里领取");
            try { o.put("outcome", "captcha"); } catch (Exception ignored) {}
            return o;
        }
        if (error instanceof ZCodeAuth.ClaimUnknownException) {
            JSONObject o = failure(error.getMessage() == null ? "ZCode 的领取状态未知" : error.getMessage());
            try { o.put("outcome", "unknown"); } catch (Exception ignored) {}
            return o;
        }
        if (error instanceof ZCodeAuth.ServiceException) {
            ZCodeAuth.ServiceException se = (ZCodeAuth.ServiceException) error;
            // businessCode 1003 with a 2xx status counts as success with outcome done, so claim
            // treats it as already claimed and leaves the summary cache alone.
            if (se.businessCode == 1003
                    && se.status >= 200 && se.status < 300) {
                JSONObject o = new JSONObject();
                try { o.put("ok", true).put("outcome", "done").put("alreadyClaimed", true); }
                catch (Exception ignored) {}
                return o;
            }
            if (se.businessCode == 1004) {
                JSONObject o = failure("ZCode 说这个计划现在还不可领，稍后再试");
                try { o.put("outcome", "ineligible").put("status", se.status)
                        .put("businessCode", 1004)
                        .put("recheckMs", RECHECK_MS); } catch (Exception ignored) {}
                return o;
            }
            if (se.businessCode == 3007) {
                JSONObject o = failure("ZCode 的领取要它自己客户端的验证码：请在 ZCode 客户端里领取");
                try { o.put("outcome", "captcha").put("status", se.status).put("businessCode", se.businessCode); }
                catch (Exception ignored) {}
                return o;
            }
            JSONObject o = failure(se.getMessage());
            // retryAfterMs is copied so limited and noteLimit can honour the server's advised
            // wait.
            try { o.put("outcome", "failed").put("status", se.status)
                    .put("businessCode", se.businessCode).put("retryAfterMs", se.retryAfterMs);
            } catch (Exception ignored) {}
            return o;
        }
        // Other exceptions are reduced to a fixed message; their own text is not passed on.
        JSONObject o = failure("ZCode gift 请求失败");
        try { o.put("outcome", "failed"); } catch (Exception ignored) {}
        return o;
    }

    /**
     * With no advice the wait doubles from the last one, floored at 30 minutes: 0 gives 30, then
     * 60, 120, 240, then 360 minutes, where it stays at the cap. An advised 10 hours is cut to 6.
     * until saturates at Long.MAX_VALUE instead of overflowing.
     */
    private static void noteLimit(Entry e, JSONObject result) {
        long advisory = result.optLong("retryAfterMs", 0L);
        long wait = advisory > 0 ? Math.min(MAX_WAIT_MS, advisory)
                : Math.min(MAX_WAIT_MS, Math.max(INITIAL_WAIT_MS, e.waitMs * 2));
        e.waitMs = wait;
        e.limitCode = result.optInt("businessCode", 0);
        long t = clock.now();
        e.until = t <= Long.MAX_VALUE - wait ? t + wait : Long.MAX_VALUE;
    }

    /**
     * A summary is cached only if it is ok, has claimable and buckets arrays, and every bucket is
     * an object with a non-null remaining of at least -1 and a capabilities array.
     */
    private static boolean validSummary(JSONObject result) {
        if (result == null || !result.optBoolean("ok", false)
                || result.optJSONArray("claimable") == null
                || result.optJSONArray("buckets") == null) return false;
        JSONArray buckets = result.optJSONArray("buckets");
        for (int i = 0; i < buckets.length(); i++) {
            JSONObject bucket = buckets.optJSONObject(i);
            if (bucket == null || !bucket.has("remaining") || bucket.isNull("remaining")
                    || bucket.optLong("remaining", -1) < -1
                    || bucket.optJSONArray("capabilities") == null) return false;
        }
        return true;
    }

    /** Returns a copy of the cached summary while it is still fresh, without starting a request. */
    static JSONObject peekSummary(String jwt, String device) {
        // Takes the entries lock and then the entry monitor, the same order as elsewhere; it
        // neither pins nor creates an entry, ignores any rate-limit hold, and returns null when
        // nothing fresh is cached.
        synchronized (entries) {
            Entry e = entries.get(key(jwt, device));
            if (e == null) return null;
            synchronized (e) {
                long t = clock.now();
                return e.cached != null && t >= e.cachedAt && t - e.cachedAt < CACHE_MS
                        ? copy(e.cached) : null;
            }
        }
    }

    /**
     * Normal polls may be served from the ten-minute cache. A forced refresh waits for any running
     * request and then calls ZCode; refreshes that waited on a request completed meanwhile share its result.
     */
    public static JSONObject summary(String jwt, String device) {
        return summary(jwt, device, false);
    }

    /**
     * Exactly one caller per entry sets loading and calls the transport; the others wait on the
     * entry monitor and re-check every condition after each wake-up.
     */
    public static JSONObject summary(String jwt, String device, boolean forceRefresh) {
        Entry e = acquire(jwt, device);
        if (e == null) return failure("ZCode gift 账号状态已满，请稍后重试");
        try {
            long observed;
            // Snapshot of the completion count taken before waiting, so a forced refresh can tell
            // whether a request finished while it waited.
            synchronized (e) { observed = e.completed; }
            long generation;
            synchronized (e) {
                for (;;) {
                    long t = clock.now();
                    // A rate-limit hold wins over everything, including the cache, and no
                    // transport call is made.
                    if (t < e.until) return held(e, t);
                    if (forceRefresh && e.completed != observed && e.lastResult != null)
                        return copy(e.lastResult);
                    if (!forceRefresh && e.cached != null && t >= e.cachedAt
                            && t - e.cachedAt < CACHE_MS) return copy(e.cached);
                    // The generation is recorded here so a claim or invalidate that happens during
                    // the request can be detected afterwards.
                    if (!e.loading) { e.loading = true; generation = e.generation; break; }
                    // Marks that a forced caller is waiting, so a failed result from the running
                    // request also clears the cache.
                    if (forceRefresh) e.refreshWaiting = true;
                    try { e.wait(); }
                    catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        // Returns without touching loading, which this thread never set.
                        return failure("ZCode gift 查询已中断");
                    }
                }
            }
            JSONObject result;
            try {
                // Called outside the entry monitor so waiters and peekSummary are not blocked
                // while the network call runs.
                JSONObject observedResult = transport.summary(jwt, device);
                result = observedResult == null ? failure("ZCode gift 查询结果为空")
                        : copy(observedResult);
            } catch (Exception ex) { result = error(ex); }
            synchronized (e) {
                try {
                    if (limited(result)) { noteLimit(e, result); result = held(e, clock.now()); }
                    else if (!validSummary(result)) {
                        // An ok result that fails validation becomes a plain failure; a result
                        // that was already a failure keeps its fields and is marked incomplete.
                        if (result.optBoolean("ok", false))
                            result = failure("ZCode gift 数据不完整");
                        else { try { result.put("complete", false); } catch (Exception ignored) {} }
                    } else {
                        try { result.put("complete", true); } catch (Exception ignored) {}
                        // If the generation moved during the request, the data may predate a
                        // claim, so it is neither cached nor returned.
                        if (generation == e.generation) {
                            e.cached = copy(result);
                            e.cachedAt = clock.now(); e.waitMs = 0L;
                        } else {
                            result = failure("ZCode gift 状态已变化，请刷新");
                        }
                    }
                    // A failed normal poll leaves an older fresh cache in place; a failed forced
                    // refresh clears it so later polls try again.
                    if ((forceRefresh || e.refreshWaiting) && !result.optBoolean("ok", false))
                        e.cached = null;
                    // completed is bumped after lastResult is set, so forced waiters woken by
                    // notifyAll share this result instead of starting another request.
                    e.lastResult = copy(result); e.completed++; return copy(result);
                } finally { e.loading = false; e.refreshWaiting = false; e.notifyAll(); }
            }
        } finally { release(e); }
    }

    /**
     * Creates the entry if absent, or does nothing when the map is full; the generation bump makes
     * an in-flight summary discard its result.
     */
    public static void invalidate(String jwt, String device) {
        Entry e = acquire(jwt, device);
        if (e == null) return;
        try { synchronized (e) { e.generation++; e.cached = null; } }
        finally { release(e); }
    }

    public static JSONObject claim(String jwt, String device, String planId) {
        if (planId == null || planId.trim().isEmpty()) return failure("缺少 planId");
        Entry e = acquire(jwt, device);
        if (e == null) return failure("ZCode gift 账号状态已满，请稍后重试");
        // claimLock serializes claims per account without holding the entry monitor, so summaries
        // and peeks proceed during a slow claim.
        try { synchronized (e.claimLock) {
            synchronized (e) { if (clock.now() < e.claimUntil)
                return claimHeld(e, clock.now()); }
            JSONObject result;
            // The transport's return value is ignored; any call that does not throw counts as
            // claimed.
            try { transport.claim(jwt, device, planId);
                result = new JSONObject().put("ok", true).put("outcome", "claimed")
                        .put("claimed", planId);
            } catch (Exception ex) { result = error(ex); }
            synchronized (e) {
                if (limited(result)) { noteClaimLimit(e, result); return claimHeld(e, clock.now()); }
                else if (result.optBoolean("ok", false)
                        && !"done".equals(result.optString("outcome", ""))) {
                    // A new claim changes gift state, so the generation is bumped, the cache
                    // dropped and both backoffs reset; an already-claimed result leaves them
                    // alone.
                    e.generation++; e.cached = null; e.waitMs = 0L; e.claimWaitMs = 0L;
                }
                return result;
            }
        } } finally { release(e); }
    }

    public static JSONObject claimAll(String jwt, String device) {
        // A normal poll, so it may be served from the ten-minute cache.
        JSONObject summary = summary(jwt, device);
        JSONArray claimed = new JSONArray();
        JSONArray done = new JSONArray();
        JSONArray ineligible = new JSONArray();
        JSONArray captcha = new JSONArray();
        JSONArray failed = new JSONArray();
        JSONObject out = new JSONObject();
        try {
            out.put("claimed", claimed).put("done", done).put("ineligible", ineligible)
                    .put("captcha", captcha).put("failed", failed);
            // Stops before any claim unless the summary is both ok and complete, and passes its
            // rate-limit fields through.
            if (!summary.optBoolean("ok", false) || !summary.optBoolean("complete", false)) {
                out.put("ok", false).put("complete", false).put("error",
                    summary.optString("error", "gift 查询失败"));
                for (String name : new String[]{"status", "businessCode", "retryAfterMs", "until"})
                    if (summary.has(name)) out.put(name, summary.opt(name));
                return out;
            }
            if (summary.has("claimableKnown") && !summary.optBoolean("claimableKnown", true)) {
                out.put("ok", false).put("complete", false).put("error",
                        summary.optString("claimableError", "ZCode 的可领取计划未知，未发起领取"));
                return out;
            }
            JSONArray plans = summary.optJSONArray("claimable");
            for (int i = 0; i < plans.length(); i++) {
                JSONObject o = plans.optJSONObject(i);
                String id = o == null ? "" : o.optString("planId", "");
                if (id.isEmpty()) {
                    failed.put(failure("gift 计划缺少 planId")); continue;
                }
                JSONObject result = claim(jwt, device, id);
                // A missing outcome is read as claimed when ok is true, failed otherwise.
                String outcome = result.optString("outcome", result.optBoolean("ok", false)
                        ? "claimed" : "failed");
                if ("claimed".equals(outcome)) claimed.put(id);
                else if ("done".equals(outcome)) done.put(id);
                else if ("ineligible".equals(outcome)) ineligible.put(id);
                else if ("captcha".equals(outcome)) {
                    captcha.put(new JSONObject(result.toString()).put("planId", id));
                    out.put("outcome", "captcha").put("error", result.optString("error", ""));
                    // A captcha requirement stops the batch: later plans are not tried.
                    break;
                } else {
                    JSONObject copy = new JSONObject(result.toString()).put("planId", id);
                    failed.put(copy);
                    // Only a rate-limited failure stops the batch; other failures are recorded and
                    // the loop continues. For plans A, B, C where A is claimed and B hits 3002, C
                    // is never tried and ok is false.
                    if (limited(result)) {
                        out.put("outcome", "failed").put("error", result.optString("error", ""));
                        for (String name : new String[]{"status", "businessCode", "retryAfterMs",
                                "until"})
                            if (result.has(name)) out.put(name, result.opt(name));
                        break;
                    }
                }
            }
            // Ineligible and already-done plans do not make the batch incomplete; only failed or
            // captcha entries do.
            boolean complete = failed.length() == 0 && captcha.length() == 0;
            if (!complete && !out.has("error")) {
                JSONObject first = failed.length() > 0 ? failed.optJSONObject(0)
                        : captcha.length() > 0 ? captcha.optJSONObject(0) : null;
                out.put("error", first == null ? "ZCode gift 领取失败"
                        : first.optString("error", "ZCode gift 领取失败"));
            }
            return out.put("ok", complete).put("complete", complete);
        } catch (Exception ex) { return failure("ZCode gift 批量领取失败"); }
    }

    /** Replaces the clock and transport for tests; null restores the defaults. */
    public static void setTestHooks(Clock nextClock, Transport nextTransport) {
        // Refuses while any entry is pinned, and clears all entries so no cache, hold or backoff
        // from the old transport or clock remains.
        synchronized (entries) {
            for (Entry e : entries.values())
                if (e.users != 0) throw new IllegalStateException("gift operation in flight");
            entries.clear();
            clock = nextClock == null ? SYSTEM_CLOCK : nextClock;
            transport = nextTransport == null ? DEFAULT_TRANSPORT : nextTransport;
        }
    }

    /**
     * users is guarded by the entries lock; every other field is guarded by this entry's monitor.
     * until and claimUntil are hold ends in clock milliseconds, and completed counts finished
     * summary requests.
     */
    private static final class Entry {
        long generation, until, cachedAt, claimUntil, touched, completed; JSONObject cached;
        JSONObject lastResult; long waitMs, claimWaitMs; int limitCode, claimLimitCode; int users;
        boolean loading, refreshWaiting;
        final Object claimLock = new Object();
    }
}
