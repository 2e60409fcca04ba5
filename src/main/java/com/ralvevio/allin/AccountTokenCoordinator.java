/*
 * Keeps one account's access token usable. ensure reads the stored record under a lock chosen by
 * provider and account id, decides whether the current token can be reused, and otherwise asks the
 * Refresher for a new record, then writes it back through the Store with the pre-refresh snapshot
 * as the expected value. The lock is held across read, refresh and commit, so calls for the same
 * account on this coordinator never refresh concurrently.
 */
package com.ralvevio.allin;

import org.json.JSONObject;

/** Serialises access-token refresh independently for each account. Lock
 * striping bounds the number of lock objects instead of retaining one lock per
 * account id. */
public final class AccountTokenCoordinator {
    public interface Store {
        JSONObject read(String provider, String accountId) throws Exception;
        JSONObject commit(String provider, String accountId,
                          JSONObject expected, JSONObject refreshed) throws Exception;
    }

    public interface Refresher {
        JSONObject refresh(JSONObject account, boolean force) throws Exception;
    }

    /**
     * The mask in stripe needs a power-of-two length; different accounts may share a stripe, which
     * only serialises them.
     */
    private final Object[] stripes = new Object[64];

    public AccountTokenCoordinator() {
        for (int i = 0; i < stripes.length; i++) stripes[i] = new Object();
    }

    private Object stripe(String provider, String accountId) {
        int h = provider.hashCode() * 31 + accountId.hashCode();
        // Folding the high hash bits in before masking with 63 keeps them from being discarded.
        return stripes[(h ^ (h >>> 16)) & (stripes.length - 1)];
    }

    private static JSONObject copy(JSONObject value) throws Exception {
        return value == null ? null : new JSONObject(value.toString());
    }

    private static String access(JSONObject account) {
        String value = account.optString("access", "");
        return value.isEmpty() ? account.optString("token", "") : value;
    }

    /** Ensure the specific account's credential, refreshing it when needed and
     * committing the result through the store.
     * @param failedAccess token observed to fail, or null when the caller only
     * needs proactive expiry handling. */
    public JSONObject ensure(String provider, String accountId, long marginMs,
                             String failedAccess, Store store, Refresher refresher)
            throws Exception {
        if (provider == null || accountId == null
                || store == null || refresher == null) {
            throw new IllegalArgumentException(
                "provider, accountId, store and refresher are required");
        }
        if (marginMs < 0L) throw new IllegalArgumentException("negative margin");
        synchronized (stripe(provider, accountId)) {
            JSONObject current = store.read(provider, accountId);
            if (current == null || !current.optBoolean("enabled", true)) return null;
            JSONObject expected = copy(current);
            String token = access(expected);
            long exp = expected.optLong("expires", 0L);
            long now = System.currentTimeMillis();
            if (!token.isEmpty()) {
                // A different stored token means another caller already replaced the failing one,
                // so it is returned for a retry.
                if (failedAccess != null && !token.equals(failedAccess)) {
                    return copy(expected); // changed concurrently; retry without refresh
                }
                // Example: now 1000, expires 5000, margin 3000 leaves 4000 > 3000, so the token is
                // reused; margin 5000 refreshes. An expiry of 0 or less counts as never expiring,
                // and an empty token always refreshes.
                if (failedAccess == null
                        && (exp <= 0L || exp > now && exp - now > marginMs)) {
                    return copy(expected);
                }
            }
            JSONObject candidate = refresher.refresh(copy(expected), failedAccess != null);
            if (candidate == null) return null;
            if (access(candidate).isEmpty()) {
                throw new IllegalStateException("refresher returned no access token");
            }
            // expected is the snapshot read under the lock, letting the store compare it before
            // writing.
            JSONObject committed = store.commit(provider, accountId, expected,
                copy(candidate));
            if (committed == null) throw new IllegalStateException(
                "store returned no committed account");
            return copy(committed);
        }
    }
}
