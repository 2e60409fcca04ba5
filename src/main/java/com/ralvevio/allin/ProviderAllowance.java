/*
 * Converts provider usage JSON into one allowance object, or null when the response yields nothing
 * usable. Each public method has an overload that stamps the current epoch milliseconds as
 * observedAt. Every converter starts from base and appends percentage windows through window. Most
 * converters finish through done. The parsers number, nonnegative, percent and miniPercent turn
 * loose Number or String values into checked doubles. Any exception while building is caught, and
 * the converter returns null. The class keeps no state between calls.
 */
package com.ralvevio.allin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure, offline conversion from raw provider usage responses to an optional
 * allowance block with percentage windows and, where available, a raw
 * remaining amount.
 */
public final class ProviderAllowance {
    private ProviderAllowance() {}

    /**
     * Accepts only Number or String, and parses either through its text form, so "42" and 42 both
     * give 42.0. Non-numeric text, booleans, JSON objects, NaN and infinities all give null.
     */
    private static Double number(Object value) {
        if (!(value instanceof Number) && !(value instanceof String)) return null;
        try {
            double parsed = Double.parseDouble(value.toString());
            return Double.isNaN(parsed) || Double.isInfinite(parsed) ? null : parsed;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Zero is accepted and any negative value becomes null, so -1 gives null and 0 gives 0.0.
     */
    private static Double nonnegative(Object value) {
        Double parsed = number(value);
        return parsed == null || parsed < 0.0 ? null : parsed;
    }

    /**
     * Limits the value to the inclusive range 0 to 100, so 100.0 passes and 100.5 gives null.
     */
    private static Double percent(Object value) {
        Double parsed = nonnegative(value);
        return parsed == null || parsed > 100.0 ? null : parsed;
    }

    /**
     * The windows array is created empty here, and callers append to it in place through
     * optJSONArray("windows"). Converters may later overwrite unit or add remaining.
     */
    private static JSONObject base(String unit, long observedAt) throws Exception {
        return new JSONObject()
                .put("kind", "allowance")
                .put("scope", "account")
                .put("unit", unit)
                .put("windows", new JSONArray())
                .put("observedAt", observedAt);
    }

    /**
     * Passing null remaining drops the window entirely, which is how callers skip unparseable
     * usage. The condition has two alternatives because && binds tighter than ||. A reset is kept
     * if it is a finite number above zero, or a non-blank string of at most 64 characters.
     * Anything else is left off the window without rejecting it.
     */
    private static void window(JSONArray windows, String name, Double remaining, Object resetAt)
            throws Exception {
        if (remaining == null) return;
        JSONObject window = new JSONObject()
                .put("name", name)
                .put("remainingPercent", remaining);
        if (resetAt instanceof Number && nonnegative(resetAt) != null
                && ((Number) resetAt).doubleValue() > 0.0
                || resetAt instanceof String && !((String) resetAt).trim().isEmpty()
                && ((String) resetAt).length() <= 64) {
            window.put("resetAt", resetAt);
        }
        windows.put(window);
    }

    /**
     * The allowance counts as non-empty if it has a raw remaining amount, a top-level
     * remainingPercent, or at least one window.
     */
    private static JSONObject done(JSONObject allowance) {
        return allowance.has("remaining") || allowance.has("remainingPercent")
                || allowance.optJSONArray("windows").length() > 0 ? allowance : null;
    }

    /**
     * Uses the wall clock as observedAt. The two-argument overload takes an explicit value, which
     * gives repeatable output.
     */
    public static JSONObject fromCodex(JSONObject usage) {
        return fromCodex(usage, System.currentTimeMillis());
    }

    // Primary and secondary windows are inverted from used percent to
    // remaining percent.
    public static JSONObject fromCodex(JSONObject usage, long observedAt) {
        if (usage == null) return null;
        try {
            JSONObject allowance = base("percent", observedAt);
            JSONObject rate = usage.optJSONObject("rate_limit");
            if (rate != null) {
                // Each window is named by its source key, such as primary_window. A used_percent
                // of 30 yields 70 remaining. A missing value or one above 100 yields null, so the
                // window is skipped.
                for (String name : new String[] {"primary_window", "secondary_window"}) {
                    JSONObject raw = rate.optJSONObject(name);
                    if (raw == null) continue;
                    Double used = percent(raw.opt("used_percent"));
                    window(allowance.optJSONArray("windows"), name,
                            used == null ? null : 100.0 - used, raw.opt("reset_at"));
                }
            }
            return done(allowance);
        } catch (Exception ignored) {
            return null;
        }
    }

    // A USD balance becomes the remaining amount; each named limit becomes a
    // percentage window.
    public static JSONObject fromCline(JSONObject usage) {
        return fromCline(usage, System.currentTimeMillis());
    }

    public static JSONObject fromCline(JSONObject usage, long observedAt) {
        if (usage == null) return null;
        try {
            // With a usable balance the unit becomes USD and the balance is the remaining amount.
            // Otherwise the unit stays percent and only the windows can keep the result non-null.
            Double balance = nonnegative(usage.opt("balanceUSD"));
            JSONObject allowance = base(balance == null ? "percent" : "USD", observedAt);
            if (balance != null) allowance.put("remaining", balance);

            JSONArray limits = usage.optJSONArray("limits");
            if (limits != null) {
                for (int i = 0; i < limits.length(); i++) {
                    JSONObject limit = limits.optJSONObject(i);
                    if (limit == null) continue;
                    String name = limit.optString("type", "");
                    Double used = percent(limit.opt("percentUsed"));
                    // The name comes from the limit's type field. Entries with an empty name, or a
                    // name longer than 64 characters, are skipped before a window is built. A
                    // percentUsed of 25 becomes a window with 75 remaining.
                    if (name.isEmpty() || name.length() > 64) continue;
                    window(allowance.optJSONArray("windows"), name,
                            used == null ? null : 100.0 - used, limit.opt("resetsAt"));
                }
            }
            return done(allowance);
        } catch (Exception ignored) {
            return null;
        }
    }

    // CatPaw exposes only an account credit balance, without a reset time.
    public static JSONObject fromCatPaw(JSONObject usage) {
        return fromCatPaw(usage, System.currentTimeMillis());
    }

    public static JSONObject fromCatPaw(JSONObject usage, long observedAt) {
        // Any error key rejects the whole response, even if a credit value is also present.
        if (usage == null || usage.has("error")) return null;
        try {
            Double credit = nonnegative(usage.opt("credit"));
            // This path skips done, so a credit of zero still returns an allowance with remaining
            // 0. A negative or non-numeric credit returns null.
            return credit == null ? null : base("credits", observedAt).put("remaining", credit);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A snapshot's own reset wins only if it is a positive number or a non-blank string. Otherwise
     * the account-level reset is used, so a direct 0 or "  " falls back to root.
     */
    private static Object copilotReset(Object direct, Object root) {
        if (direct instanceof Number) return ((Number) direct).doubleValue() > 0.0 ? direct : root;
        if (direct instanceof String) return ((String) direct).trim().isEmpty() ? root : direct;
        return root;
    }

    // Quota snapshots become percentage windows; the premium snapshot also
    // supplies the raw remaining amount and its unit.
    public static JSONObject fromCopilot(JSONObject usage) {
        return fromCopilot(usage, System.currentTimeMillis());
    }

    public static JSONObject fromCopilot(JSONObject usage, long observedAt) {
        if (usage == null) return null;
        try {
            JSONObject snapshots = usage.optJSONObject("quota_snapshots");
            JSONObject allowance = base("percent", observedAt);
            // The account-level reset is taken from the first of these three keys that is present.
            Object rootReset = usage.opt("quota_reset_date_utc");
            if (rootReset == null) rootReset = usage.opt("quota_reset_date");
            if (rootReset == null) rootReset = usage.opt("limited_user_reset_date");

            // Order matters, because only the premium snapshot writes the top-level remaining and
            // unit.
            for (String name : new String[] {"premium_interactions", "chat", "completions"}) {
                JSONObject snapshot = snapshots == null ? null : snapshots.optJSONObject(name);
                if (snapshot == null) continue;
                boolean premium = "premium_interactions".equals(name);
                Object reset = copilotReset(snapshot.opt("quota_reset_at"), rootReset);

                // Unlimited snapshots produce no window. The one exception is a premium snapshot
                // that explicitly reports has_quota false, which is shown as 0 remaining.
                if (snapshot.optBoolean("unlimited", false)) {
                    if (premium && snapshot.has("has_quota")
                            && !snapshot.optBoolean("has_quota", true)) {
                        // An unlimited premium snapshot without quota shows as exhausted.
                        window(allowance.optJSONArray("windows"), name, 0.0, reset);
                    }
                    continue;
                }

                Double entitlement = nonnegative(snapshot.opt("entitlement"));
                // A zero entitlement skips the snapshot. A missing entitlement falls through to
                // percent_remaining.
                if (entitlement != null && entitlement <= 0.0) continue; // no visible limit
                Double remaining = nonnegative(snapshot.opt("quota_remaining"));
                if (remaining == null) remaining = nonnegative(snapshot.opt("remaining"));
                Double percent = percent(snapshot.opt("percent_remaining"));
                // When both numbers are known, the percentage is computed from them and replaces
                // percent_remaining. For example, 30 remaining of 300 gives 10, and 400 of 300 is
                // clamped to 100.
                if (entitlement != null && entitlement > 0.0 && remaining != null) {
                    percent = Math.max(0.0, Math.min(100.0, remaining * 100.0 / entitlement));
                }
                window(allowance.optJSONArray("windows"), name, percent, reset);
                // The raw remaining amount is recorded even if no premium window was added. The
                // unit is credits when token_based_billing is set on the snapshot, or else on the
                // response. Otherwise it is requests.
                if (premium && remaining != null) {
                    boolean credits = snapshot.optBoolean("token_based_billing",
                            usage.optBoolean("token_based_billing", false));
                    allowance.put("remaining", remaining).put("unit", credits ? "credits" : "requests");
                }
            }

            // The fallback runs only when quota_snapshots is absent. An empty snapshots object
            // does not trigger it.
            if (snapshots == null) {
                // Without quota snapshots, fall back to the monthly and
                // limited-user quotas for chat and completions.
                JSONObject limits = usage.optJSONObject("monthly_quotas");
                JSONObject remaining = usage.optJSONObject("limited_user_quotas");
                if (limits != null && remaining != null) {
                    for (String name : new String[] {"chat", "completions"}) {
                        Double limit = nonnegative(limits.opt(name));
                        Double left = nonnegative(remaining.opt(name));
                        if (limit != null && limit > 0.0 && left != null) {
                            // For example, a limit of 50 with 20 left gives a window with 40
                            // remaining.
                            window(allowance.optJSONArray("windows"), name,
                                    Math.max(0.0, Math.min(100.0, left * 100.0 / limit)), rootReset);
                        }
                    }
                }
            }
            return done(allowance);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Strips a trailing percent sign, so " 45 % " gives 45.0. Unlike percent, there is no upper
     * bound of 100.
     */
    private static Double miniPercent(Object value) {
        if (value instanceof String && ((String) value).trim().endsWith("%")) {
            String text = ((String) value).trim();
            value = text.substring(0, text.length() - 1).trim();
        }
        return nonnegative(value);
    }

    // The "general" model fills the account windows; every other model becomes
    // a pool with its own interval and weekly windows.
    public static JSONObject fromMiniMax(JSONObject usage) {
        return fromMiniMax(usage, System.currentTimeMillis());
    }

    public static JSONObject fromMiniMax(JSONObject usage, long observedAt) {
        if (usage == null) return null;
        try {
            JSONObject baseResp = usage.optJSONObject("base_resp");
            // A non-zero status_code rejects the whole response, while a missing base_resp is
            // accepted.
            if (baseResp != null && baseResp.optInt("status_code", 0) != 0) return null;
            JSONArray modelRemains = usage.optJSONArray("model_remains");
            JSONArray pools = new JSONArray();
            JSONObject allowance = base("percent", observedAt);

            if (modelRemains != null) for (int i = 0; i < modelRemains.length(); i++) {
                JSONObject model = modelRemains.optJSONObject(i);
                if (model == null) continue;
                String name = model.optString("model_name", "").trim();
                if (name.isEmpty() || name.length() > 64) continue;
                // The general model is matched case-insensitively.
                boolean flagship = "general".equalsIgnoreCase(name);
                // Skip non-general models whose two windows both have status 3
                // and zero totals.
                if (!flagship
                        && model.optInt("current_interval_status", 0) == 3
                        && model.optInt("current_weekly_status", 0) == 3
                        && Double.valueOf(0.0).equals(nonnegative(
                                model.opt("current_interval_total_count")))
                        && Double.valueOf(0.0).equals(nonnegative(
                                model.opt("current_weekly_total_count")))) continue;

                JSONArray poolWindows = new JSONArray();
                for (String scope : new String[] {"interval", "weekly"}) {
                    String prefix = "current_" + scope + "_";
                    int status = model.optInt(prefix + "status", 0);
                    // Status 3 removes just this window. Other statuses, including the default 0,
                    // are processed.
                    if (status == 3) continue;

                    Double explicitRemaining = percent(model.opt(prefix + "remaining_percent"));
                    Double usedPercent = miniPercent(model.opt(prefix + "used_percent"));
                    Double totalPercent = miniPercent(model.opt(prefix + "total_percent"));
                    // A weekly boost only raises the weekly total when it exceeds 1000 per mille,
                    // so 1500 gives a total of 150.
                    if (totalPercent == null && "weekly".equals(scope)) {
                        Double permille = nonnegative(model.opt("weekly_boost_permille"));
                        if (permille != null && permille > 1000.0) totalPercent = permille / 10.0;
                    }
                    // Status 2 means exhausted; otherwise a used percentage is
                    // inverted relative to the total percentage (default 100).
                    Double remaining = explicitRemaining;
                    if (status == 2) remaining = 0.0;
                    else if (usedPercent != null && (!flagship || totalPercent == null || totalPercent > 0.0)) {
                        double totalForUsage = totalPercent != null && totalPercent > 0.0 ? totalPercent : 100.0;
                        remaining = Math.max(0.0,
                                100.0 - (usedPercent / totalForUsage * 100.0));
                    }
                    Object reset = model.opt("weekly".equals(scope) ? "weekly_end_time" : "end_time");
                    // Values below 1e12 are taken as seconds and converted to milliseconds.
                    if (reset instanceof Number && ((Number) reset).doubleValue() > 0.0
                            && ((Number) reset).doubleValue() < 1_000_000_000_000L)
                        reset = ((Number) reset).longValue() * 1000L;

                    // General-model windows go through window, which also accepts string resets.
                    // They never carry count fields.
                    if (flagship) {
                        window(allowance.optJSONArray("windows"), scope, remaining, reset);
                        continue;
                    }
                    Double used = nonnegative(model.opt(prefix + "used_count"));
                    Double total = nonnegative(model.opt(prefix + "total_count"));
                    // Counts are used only when both are present, the total is positive and used
                    // does not exceed it. For example, 3 used of 10 gives 7 remaining, or 0 under
                    // status 2.
                    boolean hasCounts = used != null && total != null && total > 0.0
                            && used <= total;
                    // Without any remaining percent the window is dropped, even when the counts
                    // are valid.
                    if (remaining == null) continue;
                    JSONObject poolWindow = new JSONObject()
                            .put("name", scope).put("remainingPercent", remaining);
                    if (hasCounts) {
                        poolWindow.put("remaining",
                                        status == 2 ? 0.0 : total - used)
                                .put("total", total).put("unit", "count");
                    }
                    // Pool windows keep only positive numeric resets, unlike window.
                    if (reset instanceof Number && ((Number) reset).doubleValue() > 0.0)
                        poolWindow.put("resetAt", reset);
                    poolWindows.put(poolWindow);
                }
                // Only non-general models with at least one window become pools.
                if (!flagship && poolWindows.length() > 0)
                    pools.put(new JSONObject().put("name", name).put("windows", poolWindows));
            }
            if (pools.length() > 0) allowance.put("modelPools", pools);
            // Pools alone are enough to return the allowance, because done does not look at
            // modelPools.
            return done(allowance) != null || pools.length() > 0 ? allowance : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
