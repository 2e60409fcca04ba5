package com.ralvevio.allin;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Pure selection/classification primitives for account rotation. They do not
 * touch I/O, files, reflection, or Android APIs.
 */
final class AccountRotation {

    private AccountRotation() {}

    /** Whether account switching applies. A present-but-false flag disables
     *  rotation; an absent flag or missing config means enabled. */
    static boolean switchEnabled(JSONObject failover) {
        // The flag defaults to true when absent, so only an explicit false value stops rotation.
        return failover == null || failover.optBoolean("accountSwitch", true);
    }

    /** Usability of a single account: true iff it is eligible to serve a
     *  request. Missing {@code enabled} defaults to true; an explicit false,
     *  an {@code off} flag or an {@code "off"} status means disabled. */
    static boolean usable(JSONObject account) {
        if (account == null) return false;
        if (!account.optBoolean("enabled", true)) return false;
        if (account.optBoolean("off", false)) return false;
        // The status check ignores case, so "OFF" also disables; any other status leaves the
        // account usable.
        if ("off".equalsIgnoreCase(account.optString("status", ""))) return false;
        return true;
    }

    /** Account identity key — the trimmed {@code id} field. */
    static String accountKey(JSONObject account) {
        // A missing or blank id yields "", so all such accounts share one key.
        return account == null ? "" : account.optString("id", "").trim();
    }

    /** Whether an upstream status is attributable to the account (auth
     *  failure, rate limit, payment required, or quota wording).
     */
    static boolean accountScoped(int status, String body) {
        switch (status) {
            case 401: case 403:
                return true;                       // invalid / revoked credential
            case 429: case 402:
                return true;                       // rate limit / quota (402 = quota)
            case 400: case 422:
                // A bare 400 or 422 is treated as a request problem unless the body names a quota
                // or limit.
                return quotaWording(body);         // only when wording proves quota
            default:
                return false;
        }
    }

    /** Whether an upstream status explains a model-scoped signal.
     */
    static boolean modelScoped(int status, String body) {
        // Unlike accountScoped, 401 and 403 are absent because a credential failure belongs to the
        // account, not the model.
        switch (status) {
            case 429: case 402:
                return true;
            case 400: case 422:
                return quotaWording(body);
            default:
                return false;
        }
    }

    /** Crude quota/rate-limit wording detector. */
    static boolean quotaWording(String body) {
        if (body == null || body.isEmpty()) return false;
        String lower = body.toLowerCase(Locale.ROOT);
        // These are substring checks on the lowercased body, so any body containing "balance" or
        // "quota" qualifies; lowercasing leaves the CJK phrases unchanged.
        return containsAny(lower,
            "rate limit", "rate_limit", "too many requests",
            "quota", "insufficient", "insufficient_quota", "balance",
            "out of credit", "usage limit",
            "limit exceeded", "exceeded your",
            "额度", "限流", "余额不足");
    }

    private static boolean containsAny(String haystack, String... needles) {
        for (String n : needles) if (haystack.contains(n)) return true;
        return false;
    }

    /** Round-robin start offset for the eligible chain. Returns a non-negative
     *  offset in {@code [0, count)}, or 0 when the chain is empty. */
    static int startIndex(int count, int turn) {
        if (count <= 0) return 0;
        // Java's % keeps the dividend's sign, so a negative turn needs the second wrap: turn -1,
        // count 3 gives -1 + 3 = 2. Turn 7, count 3 gives 1.
        return ((turn % count) + count) % count;
    }

    /** Model-rest key as {@code "<upstream>/<model>#<accountId>"}, without the
     *  {@code #<accountId>} suffix when no account id is given.
     */
    static String restKey(String upstream, String model, String accountId) {
        String key = (upstream == null ? "" : upstream) + "/" + (model == null ? "" : model);
        // For example, ("a", "m", null) gives "a/m", and a null upstream gives "/m". A null id and
        // an empty id produce the same key.
        return (accountId == null || accountId.isEmpty()) ? key : (key + "#" + accountId);
    }
}
