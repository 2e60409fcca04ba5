package com.ralvevio.allin;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Bounded suppressor for ZCode refusals.
 *
 * <p>Only exact HTTPS endpoints on {@code zcode.z.ai}, {@code api.z.ai} and
 * {@code open.bigmodel.cn} are tracked. An account refusal (code 3012) holds
 * the account on its network scope; an edge refusal holds the whole network
 * scope. Only the HTTP status and the response body are used to classify a
 * result.</p>
 */
final class ZCodeRefusalPolicy {
    /**
     * Caps the per-scope map. Refusals that would exceed it are recorded as the shared overflow
     * hold instead.
     */
    static final int MAX_ENTRIES = 512;

    enum Kind { NONE, ACCOUNT, EDGE, UNKNOWN }

    static final class Hold {
        final Kind kind;
        final long until;
        final long retryAfterMillis;
        final String message;

        Hold(Kind kind, long until, long now, String message) {
            this.kind = kind;
            this.until = until;
            // Clamped at zero, so an already-passed deadline never yields a negative wait.
            this.retryAfterMillis = Math.max(0L, until - now);
            this.message = message;
        }
    }

    /** Monotonic time source. */
    interface Clock { long nowMillis(); }

    private static final class Entry {
        final Kind kind;
        final long until;
        Entry(Kind kind, long until) { this.kind = kind; this.until = until; }
    }

    static final long HOLD_MILLIS = 180_000L;
    private static final long MAX_DEADLINE = Long.MAX_VALUE;

    private final Clock clock;
    private final Map<String, Entry> entries = new HashMap<>();
    private long overflowUntil = Long.MIN_VALUE;
    private long lastNow = Long.MIN_VALUE;

    ZCodeRefusalPolicy(Clock clock) {
        if (clock == null) throw new IllegalArgumentException("clock");
        this.clock = clock;
    }

    ZCodeRefusalPolicy() {
        // nanoTime has an arbitrary origin and may be negative, so only differences matter. This
        // is why the sentinels start at Long.MIN_VALUE.
        this(() -> System.nanoTime() / 1_000_000L);
    }

    private long now() {
        long current = clock.nowMillis();
        if (current < lastNow) {
            // A clock going backwards must not make a hold expire early.
            return lastNow;
        }
        lastNow = current;
        return current;
    }

    /**
     * Saturates instead of overflowing. For example, now = Long.MAX_VALUE - 1000 gives
     * Long.MAX_VALUE.
     */
    private static long deadline(long now) {
        return now > MAX_DEADLINE - HOLD_MILLIS ? MAX_DEADLINE : now + HOLD_MILLIS;
    }

    private void prune(long now) {
        Iterator<Entry> iterator = entries.values().iterator();
        while (iterator.hasNext()) {
            // A hold expires exactly at its deadline (until <= now).
            if (iterator.next().until <= now) iterator.remove();
        }
    }

    /**
     * Returns the normalized origin only for the exact known Z.ai/ZCode
     * message routes, otherwise null.
     */
    static String trustedOrigin(String endpoint) {
        try {
            URI uri = new URI(endpoint);
            // An explicit port 443 is accepted, and the origin drops it, so both URL forms share
            // one key. Any query or fragment makes the endpoint untracked.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)
                    || uri.getFragment() != null
                    || uri.getRawQuery() != null) {
                return null;
            }
            String host = uri.getHost();
            if (host == null) return null;
            host = host.toLowerCase(Locale.ROOT);
            String path = uri.getRawPath();
            // Raw paths must match exactly. A trailing slash or percent-encoding leaves the
            // endpoint untracked, with no hold and no recording.
            if (host.equals("zcode.z.ai")
                    && "/api/v1/zcode-plan/anthropic/v1/messages".equals(path)) {
                return "https://" + host;
            }
            if (host.equals("api.z.ai") || host.equals("open.bigmodel.cn")) {
                if ("/api/anthropic/v1/messages".equals(path)
                        || "/api/coding/paas/v4/messages".equals(path)
                        || "/api/coding/paas/v4/chat/completions".equals(path)) {
                    return "https://" + host;
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Classifies an observed response by status and body. */
    static Kind classify(int status, String body) {
        // A 2xx is never a refusal, even if its body carries code 3012.
        if (status >= 200 && status < 300) return Kind.NONE;
        if (body != null) {
            String trimmed = body.trim();
            // Parse regardless of status: a code 3012 marks an account refusal.
            if (trimmed.startsWith("{")) {
                try {
                    JSONObject root = new JSONObject(trimmed);
                    Object topCode = root.opt("code");
                    Object error = root.opt("error");
                    // Code 3012 counts at the top level or under error.code, as a number (3012 or
                    // 3012.0) or exactly the string "3012".
                    if (is3012(topCode)
                            || (error instanceof JSONObject
                            && is3012(((JSONObject) error).opt("code")))) {
                        return Kind.ACCOUNT;
                    }
                } catch (Exception ignored) {
                }
            }

            String lower = trimmed.toLowerCase(Locale.ROOT);
            boolean html = lower.contains("<!doctype html") || lower.contains("<html");
            boolean edgeText = lower.contains("errors.aliyun.com")
                    || (lower.contains("cloudflare")
                    && (lower.contains("error 1020")
                    || lower.contains("error code: 1020")
                    || lower.contains("access denied")
                    || lower.contains("blocked")));
            // An HTML refusal counts as edge state only when it carries an
            // edge/WAF signature; an ordinary model/API error does not.
            if ((status == 403 || status == 405 || status == 429) && html && edgeText) {
                return Kind.EDGE;
            }
        }
        return status == 405 ? Kind.UNKNOWN : Kind.NONE;
    }

    private static boolean is3012(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue() == 3012.0;
        return value instanceof String && "3012".equals(value);
    }

    private static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static boolean valid(String scope) {
        return scope != null && !scope.trim().isEmpty();
    }

    private static String key(String family, String origin, String network,
                              String account) {
        // Each field becomes a fixed 64-char digest, so concatenation cannot blur field
        // boundaries. Edge keys carry no account part.
        return family + hash(origin) + hash(network) + (account == null ? "" : hash(account));
    }

    private static String message(Kind kind) {
        return kind == Kind.ACCOUNT
                ? "ZCode returned code 3012; local account cooldown is active."
                : kind == Kind.EDGE
                ? "ZCode edge refusal detected; local network cooldown is active."
                : "ZCode protection requires valid account and network scopes.";
    }

    synchronized Hold before(String endpoint, String accountFingerprint,
                             String networkFingerprint) {
        String origin = trustedOrigin(endpoint);
        if (origin == null) return null;
        long now = now();
        prune(now);
        // This hold is computed fresh on each call and stored nowhere.
        if (!valid(accountFingerprint) || !valid(networkFingerprint)) {
            // A missing scope is ambiguity, not proof that the call is safe.
            return new Hold(Kind.UNKNOWN, deadline(now), now, message(Kind.UNKNOWN));
        }

        // The overflow hold is checked first and covers every origin and scope.
        if (overflowUntil > now) {
            return new Hold(Kind.EDGE, overflowUntil, now,
                    "Local protection capacity reached; temporary shared cooldown is active.");
        }

        Entry edge = entries.get(key("E", origin, networkFingerprint, null));
        Entry account = entries.get(key("A", origin, networkFingerprint, accountFingerprint));
        // When both exist, the later deadline wins, and a tie goes to the edge entry.
        Entry selected = edge == null
                ? account
                : account == null
                ? edge
                : edge.until >= account.until ? edge : account;
        return selected == null
                ? null
                : new Hold(selected.kind, selected.until, now, message(selected.kind));
    }

    synchronized Kind observe(String endpoint, String accountFingerprint,
                              String networkFingerprint, int status, String body) {
        String origin = trustedOrigin(endpoint);
        if (origin == null) return Kind.NONE;

        Kind kind = classify(status, body);
        // NONE and UNKNOWN are returned without recording. A success never clears an existing
        // hold.
        if (kind != Kind.ACCOUNT && kind != Kind.EDGE) return kind;

        long now = now();
        prune(now);
        if (!valid(accountFingerprint) || !valid(networkFingerprint)) {
            // A refusal that cannot be scoped falls back to a global hold for
            // at least its normal window.
            overflowUntil = Math.max(overflowUntil, deadline(now));
            return kind;
        }

        // Edge state is shared by the observed same-origin network scope; a 3012
        // ties to one ZCode account on that same network scope.
        String family = kind == Kind.EDGE ? "E" : "A";
        String account = kind == Kind.EDGE ? null : accountFingerprint;
        String key = key(family, origin, networkFingerprint, account);
        // An existing key is still refreshed when the map is full. put replaces its deadline with
        // now + HOLD_MILLIS.
        if (!entries.containsKey(key) && entries.size() >= MAX_ENTRIES) {
            // When full, fall back to a global hold rather than dropping the
            // refusal; it lasts at least one normal hold period.
            overflowUntil = Math.max(overflowUntil, deadline(now));
            return kind;
        }
        entries.put(key, new Entry(kind, deadline(now)));
        return kind;
    }

    /** Drops all holds, including the shared overflow hold. */
    synchronized void clear() {
        entries.clear();
        overflowUntil = Long.MIN_VALUE;
    }
}
