/*
 * Normalizes a Qoder model listing and keeps a per-account record of models listed as turned off.
 * `entries` merges the listing's "app" and "chat" arrays into one ordered list. `keys`, `off` and
 * `disabled` read keys and off states from that list. `rememberOff` and the `remember` overloads
 * rewrite the account's stored off array and its timestamp, which `storedOffKeys`, `storedOff` and
 * `observedAt` read back. Every key passes through `key`, so a key that is rejected there is
 * dropped everywhere.
 */
package com.ralvevio.allin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure, Android-free normalization of the user's account-scoped Qoder catalog
 * and per-account remembered-off entries.
 *
 * <p>Per-account unavailable entries are stored as a bounded array of
 * {@code {key,name}} objects at {@link #OFF_FIELD}, with an observation
 * timestamp at {@link #OFF_OBSERVED_FIELD}.
 */
public final class QoderCatalog {
    /**
     * Upper bound on both the stored off array and every returned off list or set.
     */
    public static final int MAX_OFF = 256;
    public static final String OFF_FIELD = "disabledModels";
    /** Observation timestamp for {@link #OFF_FIELD}. */
    public static final String OFF_OBSERVED_FIELD = "disabledObservedAt";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final long OFF_MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    static final int MAX_KEY = 128;
    /**
     * Compared case-sensitively after trimming, so "Auto" is still a valid key.
     */
    private static final List<String> RESERVED =
            Arrays.asList("auto", "default");

    private QoderCatalog() {}

    public static List<JSONObject> entries(JSONObject listing) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        if (listing == null) return out;
        for (JSONObject m : array(listing.opt("app"))) {
            out.add(m);
        }
        // Position of the last chat entry that was placed or matched; -1 means chat entries not
        // yet matched go to the front.
        int after = -1;
        for (JSONObject m : array(listing.opt("chat"))) {
            String key = key(m.opt("key"));
            if (key.isEmpty()) continue;
            int found = -1;
            for (int i = 0; i < out.size(); i++) {
                if (key.equals(key(out.get(i).opt("key")))) {
                    found = i;
                    break;
                }
            }
            // A chat key already present moves the cursor instead of adding a copy. For app [a,b]
            // and chat [x,b,y], x is inserted at 0, b is found at 2 and y lands at 3, giving
            // [x,a,b,y]. Duplicate app entries are kept here; `keys` removes them.
            if (found >= 0) {
                after = found;
            } else {
                after += 1;
                out.add(after, m);
            }
        }
        return out;
    }

    public static List<String> keys(JSONObject listing) {
        Set<String> out = new LinkedHashSet<String>();
        for (JSONObject m : entries(listing)) {
            String key = key(m.opt("key"));
            if (!key.isEmpty()) out.add(key);
        }
        return new ArrayList<String>(out);
    }

    public static Set<String> off(JSONObject listing) {
        Set<String> out = new LinkedHashSet<String>();
        for (JSONObject m : entries(listing)) {
            String key = key(m.opt("key"));
            if (key.isEmpty()) continue;
            if (!statedOff(m)) continue;
            out.add(key);
        }
        return out;
    }

    public static List<JSONObject> disabled(JSONObject listing) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject m : entries(listing)) {
            String key = key(m.opt("key"));
            if (key.isEmpty()) continue;
            if (!statedOff(m)) continue;
            String name = m.optString("display_name",
                    m.optString("name", "")).trim();
            // A missing name, or one longer than 128 characters, falls back to the key.
            if (name.isEmpty() || name.length() > 128) name = key;
            out.add(new JSONObject().put("key", key).put("name", name));
            // Output stops at MAX_OFF entries, and later disabled models are dropped.
            if (out.size() >= MAX_OFF) break;
        }
        return out;
    }

    static boolean statedOff(JSONObject entry) {
        if (entry == null) return false;
        Object value = entry.opt("enable");
        if (value instanceof Boolean) {
            return !((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            double n = ((Number) value).doubleValue();
            // Only a finite numeric zero counts as off; any other number, string or missing
            // "enable" means not stated off.
            return !Double.isNaN(n) && !Double.isInfinite(n) && n == 0.0;
        }
        return false;
    }

    public static Set<String> statedOffKeys(JSONArray off) {
        Set<String> out = new LinkedHashSet<String>();
        if (off == null) return out;
        // Items may be `{key,...}` objects or bare key strings. The loop ends once MAX_OFF
        // distinct keys are collected, and duplicates do not count toward that limit.
        for (int i = 0; i < off.length() && out.size() < MAX_OFF; i++) {
            Object item = off.opt(i);
            String key;
            if (item instanceof JSONObject) {
                key = key(((JSONObject) item).opt("key"));
            } else {
                key = key(item);
            }
            if (!key.isEmpty()) out.add(key);
        }
        return out;
    }

    public static Set<String> storedOffKeys(JSONObject account) {
        if (account == null) return new LinkedHashSet<String>();
        Object value = account.opt(OFF_FIELD);
        // A missing field or one that is not an array reads as no stored off keys.
        return value instanceof JSONArray
                ? statedOffKeys((JSONArray) value)
                : new LinkedHashSet<String>();
    }

    public static boolean storedOff(JSONObject account, String model) {
        String wanted = key(model);
        if (wanted.isEmpty()) return false;
        return storedOffKeys(account).contains(wanted);
    }

    public static long observedAt(JSONObject account) {
        if (account == null) return 0;
        Object value = account.opt(OFF_OBSERVED_FIELD);
        if (!(value instanceof Number)) return 0;
        double n = ((Number) value).doubleValue();
        // A zero, negative or non-finite timestamp reads as 0, meaning unknown; a fractional value
        // is truncated.
        return Double.isNaN(n) || Double.isInfinite(n) || n <= 0
                ? 0
                : (long) n;
    }

    public static void rememberOff(JSONObject account, JSONObject listing)
            throws Exception {
        if (account == null) return;
        remember(account, disabled(listing));
    }

    public static void remember(JSONObject account, JSONArray disabled)
            throws Exception {
        List<JSONObject> entries = new ArrayList<JSONObject>();
        if (disabled != null) {
            for (int i = 0; i < disabled.length(); i++) {
                Object item = disabled.opt(i);
                if (item instanceof JSONObject) {
                    entries.add((JSONObject) item);
                }
            }
        }
        remember(account, entries);
    }

    public static void remember(JSONObject account, List<JSONObject> disabled)
            throws Exception {
        remember(account, disabled, System.currentTimeMillis());
    }

    public static void remember(JSONObject account, List<JSONObject> disabled,
            long observedAt) throws Exception {
        if (account == null) return;
        JSONArray kept = new JSONArray();
        Set<String> seen = new LinkedHashSet<String>();
        for (JSONObject entry : disabled == null
                ? new ArrayList<JSONObject>()
                : disabled) {
            String key = key(entry == null ? null : entry.opt("key"));
            // The first entry for a key wins, and later duplicates are skipped before they use up
            // a MAX_OFF slot.
            if (key.isEmpty() || !seen.add(key)) continue;
            String name = entry.optString("name", "").trim();
            if (name.isEmpty() || name.length() > 128) name = key;
            kept.put(new JSONObject().put("key", key).put("name", name));
            if (kept.length() >= MAX_OFF) break;
        }
        // The old array and timestamp are always cleared first, so an empty or fully invalid list
        // erases the stored state instead of keeping stale data.
        clearOff(account);
        if (kept.length() > 0) {
            account.put(OFF_FIELD, kept);
            // A non-positive observation time stores entries without a timestamp, and `observedAt`
            // then returns 0.
            if (observedAt > 0) account.put(OFF_OBSERVED_FIELD, observedAt);
        }
    }

    public static void clearOff(JSONObject account) {
        if (account == null) return;
        account.remove(OFF_FIELD);
        account.remove(OFF_OBSERVED_FIELD);
    }

    /**
     * Returns "" for any rejected key: non-strings, blank or over-length text, reserved words, or
     * text containing characters outside printable ASCII 32–126. Callers treat "" as "skip".
     */
    static String key(Object value) {
        if (!(value instanceof String)) return "";
        String text = ((String) value).trim();
        if (text.isEmpty() || text.length() > MAX_KEY) return "";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 32 || c > 126) return "";
        }
        return RESERVED.contains(text) ? "" : text;
    }

    /**
     * Keeps only the object items, so scalars and nulls in the array are ignored rather than
     * causing failures.
     */
    private static List<JSONObject> array(Object value) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        if (!(value instanceof JSONArray)) return out;
        JSONArray items = (JSONArray) value;
        for (int i = 0; i < items.length(); i++) {
            Object item = items.opt(i);
            if (item instanceof JSONObject) out.add((JSONObject) item);
        }
        return out;
    }
}
