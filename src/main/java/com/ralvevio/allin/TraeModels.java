/*
 * Fetches an account's model catalog and reduces it to a list of model ids with per-id metadata.
 * sync first sends one batch request covering every function in FUNCTIONS. If that request fails
 * for any reason other than an auth failure, or returns no usable group, sync sends one request
 * per function and builds the same "function_configs" shape itself. parse then filters the models,
 * keeps one entry per config_name chosen by score, and builds metadata for it, and may add a
 * "-max" id when a max detail and a larger max context window exist. The class holds no state, and
 * LIMIT caps every array it reads.
 */
package com.ralvevio.allin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TraeModels {
    /**
     * Caps how many elements are read from each array; in parse it also caps the total number of
     * models scanned across all groups.
     */
    private static final int LIMIT = 512;
    /**
     * Appended to a config_name to form the id of its max variant, so "foo" becomes "foo-max".
     */
    private static final String MAX_SUFFIX = "-max";
    /**
     * Order matters: fallback requests go out in this order, and parse scans functions in this
     * order, so an earlier function's entry keeps its config_name when scores tie.
     */
    private static final String[] FUNCTIONS = { "chat_v3", "solo_work_lite", "solo_agent", "solo_agent_lite", "solo_coder" };

    private TraeModels() {
    }

    /**
     * The code is read from the "error" object if there is one, otherwise from the top level,
     * trying "code", then "Code", then the top-level "code". ResponseMetadata.Error.Code overrides
     * it. "1001" or "401" raises http_401, any other non-empty code except "0" raises
     * models_rejected, and an empty or "0" code passes.
     */
    private static void check(JSONObject json) throws Exception {
        JSONObject err = json.optJSONObject("error");
        if (err == null) {
            err = json;
        }
        String code = err.optString("code", err.optString("Code", json.optString("code", "")));
        JSONObject meta = json.optJSONObject("ResponseMetadata");
        JSONObject metaErr = meta == null ? null : meta.optJSONObject("Error");
        if (metaErr != null) {
            code = metaErr.optString("Code", code);
        }
        if ("1001".equals(code) || "401".equals(code)) {
            throw new TraeAuth.Failure("http_401");
        }
        if (!code.isEmpty() && !"0".equals(code)) {
            throw new TraeAuth.Failure("models_rejected");
        }
    }

    /**
     * Marks the failures that sync rethrows at once instead of recording them and moving to the
     * fallback or next function.
     */
    private static boolean unauthorized(Exception e) {
        return e instanceof TraeAuth.Failure && "http_401".equals(((TraeAuth.Failure) e).code);
    }

    /**
     * The top-level "function_configs" wins over "data.function_configs"; the result is null when
     * neither is present.
     */
    private static JSONArray groups(JSONObject json) {
        JSONArray arr = json.optJSONArray("function_configs");
        JSONObject data = json.optJSONObject("data");
        return arr != null ? arr : data == null ? null : data.optJSONArray("function_configs");
    }

    /**
     * Any exception thrown by context.check() propagates, and http_401 from either path always
     * escapes. When the batch request does not yield an acceptable response, one request per
     * function is tried. The last recorded error is rethrown only if every per-function request
     * fails.
     */
    public static JSONObject sync(JSONObject account, NetworkPolicy.Snapshot policy, RequestContext context) throws Exception {
        JSONObject merged = null;
        Exception last = null;
        try {
            // Asks for all functions in one round trip; the fallback below asks for one function
            // per request.
            JSONObject body = new JSONObject()
                    .put("functions", new JSONArray(FUNCTIONS))
                    .put("agent_type", "")
                    .put("current_config_info", new JSONObject().put("config_name", "").put("is_custom_model", false))
                    .put("mode_type", 0)
                    .put("access_type", 0)
                    .put("ab_force_vids", "")
                    .put("ab_autotest_advanced_mode", 0)
                    .put("show_custom_model", true);
            JSONObject response = TraeAuth.modelRequest(account, "/api/ide/v1/batch_get_detail_param", body, policy,
                    context);
            // Runs before the group scan so that an error payload throws instead of being read as
            // an empty catalog.
            check(response);
            // The batch response is accepted only if one of its first LIMIT groups names an
            // allowed function and carries a config_info_list; otherwise merged stays null and the
            // fallback runs even though nothing threw.
            if (groups(response) != null) {
                JSONArray arr = groups(response);
                for (int i = 0; i < Math.min(arr.length(), LIMIT); i++) {
                    JSONObject group = arr.optJSONObject(i);
                    if (group != null && allowed(group.optString("function"))
                            && group.optJSONArray("config_info_list") != null) {
                        merged = response;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            if (unauthorized(e)) {
                throw e;
            }
            if (context != null) {
                // Called before the error is recorded, so whatever it throws ends sync before any
                // fallback request is sent.
                context.check();
            }
            last = e;
        }
        if (merged == null) {
            JSONArray functionConfigs = new JSONArray();
            int successful = 0;
            for (String fn : FUNCTIONS) {
                try {
                    JSONObject body = new JSONObject()
                            .put("function", fn)
                            .put("config_names", JSONObject.NULL)
                            .put("need_prompt", false)
                            .put("current_config_info", JSONObject.NULL)
                            .put("poly_prompt", true)
                            .put("mode_type", JSONObject.NULL)
                            .put("agent_type", JSONObject.NULL);
                    JSONObject json = TraeAuth.modelRequest(account, "/api/ide/v1/get_detail_param", body, policy,
                            context);
                    check(json);
                    // The list is taken from the top level first, then from "data".
                    JSONArray entries = json.optJSONArray("config_info_list");
                    JSONObject result = json.optJSONObject("data");
                    if (entries == null && result != null) {
                        entries = result.optJSONArray("config_info_list");
                    }
                    // A function that returns a list counts as a success even if the list is
                    // empty; a function with no list is silently skipped.
                    if (entries != null) {
                        successful++;
                        functionConfigs.put(new JSONObject().put("function", fn).put("config_info_list", entries));
                    }
                } catch (Exception e) {
                    if (unauthorized(e)) {
                        throw e;
                    }
                    if (context != null) {
                        context.check();
                    }
                    last = e;
                }
            }
            // With no success, the last recorded error is rethrown; if every response passed check
            // but lacked a list, invalid_response is raised instead.
            if (successful == 0) {
                if (last != null) {
                    throw last;
                }
                throw new TraeAuth.Failure("invalid_response");
            }
            // Gives the fallback result the same shape as a batch response so parse handles both
            // alike.
            merged = new JSONObject().put("function_configs", functionConfigs);
        }
        // Stamps the current time as catalogObservedAt; the public parse passes 0, which leaves it
        // out.
        return parse(merged, System.currentTimeMillis());
    }

    private static boolean allowed(String name) {
        for (String fn : FUNCTIONS) {
            if (fn.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Missing flags count as allowed; only an explicit false config_switch or an explicit true
     * custom or invisible flag rejects a model. The usage field must be empty or
     * "chat_completion", and a config_name starting with "custom_model" in any case is rejected.
     */
    private static boolean valid(JSONObject model) {
        String config = model.optString("config_name");
        JSONObject display = model.optJSONObject("display_config");
        return !config.isEmpty()
                && !config.toLowerCase(Locale.ROOT).startsWith("custom_model")
                && (model.optString("usage").isEmpty() || "chat_completion".equals(model.optString("usage")))
                && !Boolean.FALSE.equals(model.opt("config_switch"))
                && !Boolean.TRUE.equals(model.opt("is_custom_model"))
                && (display == null || !Boolean.TRUE.equals(display.opt("is_custom_model")))
                && !Boolean.TRUE.equals(model.opt("is_invisible_to_user"));
    }

    /**
     * Returns the first of the first LIMIT entries whose model_name ends with the given suffix;
     * parse calls it with "__dev".
     */
    private static JSONObject detail(JSONObject model, String wanted) {
        JSONArray entries = model.optJSONArray("model_detail_list");
        if (entries != null) {
            for (int i = 0; i < Math.min(entries.length(), LIMIT); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null && entry.optString("model_name").endsWith(wanted)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * The result always starts with function and maxSupported false; other fields are added only
     * when a usable value is found. The object is passed through ModelBillingMetadata.normalize
     * with "trae" before it is returned.
     */
    private static JSONObject metadata(JSONObject model, String fn, JSONObject detail, long observedAt) throws Exception {
        JSONObject info = new JSONObject().put("function", fn).put("maxSupported", false);
        if (detail != null) {
            info.put("modelName", detail.optString("model_name"));
            int max = positiveInt(detail.opt("max_tokens"));
            if (max > 0) {
                info.put("maxOutput", max);
            }
        }
        JSONObject display = model.optJSONObject("display_config");
        Object vision = model.opt("multimodal");
        // A Boolean at the top level wins; any other value, or none, defers to display_config.
        if (!(vision instanceof Boolean) && display != null) {
            vision = display.opt("multimodal");
        }
        if (vision instanceof Boolean) {
            info.put("multimodal", vision);
        }
        JSONObject effort = model.optJSONObject("reasoning_effort_config");
        if (effort != null) {
            JSONArray options = effort.optJSONArray("options");
            if (options != null) {
                JSONArray levels = new JSONArray();
                // Only non-blank strings are kept, and the levels array is written even when it
                // ends up empty.
                for (int i = 0; i < Math.min(options.length(), LIMIT); i++) {
                    Object level = options.opt(i);
                    if (level instanceof String && !((String) level).trim().isEmpty()) {
                        levels.put(level);
                    }
                }
                info.put("levels", levels);
            }
        }
        JSONObject tokens = model.optJSONObject("context_window_tokens");
        // The context window comes from the first positive value in this order:
        // context_window_tokens.dev, context_window_size.max (its first element if it is an
        // array), context_window_tokens.max, then prompt_max_tokens.
        int context = tokens == null ? 0 : positiveInt(tokens.opt("dev"));
        if (context == 0) {
            JSONObject size = model.optJSONObject("context_window_size");
            Object value = size == null ? null : size.opt("max");
            if (value instanceof JSONArray) {
                value = ((JSONArray) value).opt(0);
            }
            context = positiveInt(value);
        }
        if (context == 0 && tokens != null) {
            context = positiveInt(tokens.opt("max"));
        }
        if (context == 0) {
            context = positiveInt(model.opt("prompt_max_tokens"));
        }
        if (context > 0) {
            info.put("contextWindow", context);
        }
        // Unlike nameOf, a present but empty top-level display_name stops the search here, and
        // there is no config_name fallback.
        String display_name = display == null ? "" : display.optString("display_name");
        if (display_name.isEmpty()) {
            display_name = model.optString("display_name", model.optString("display_model_name"));
        }
        if (!display_name.isEmpty()) {
            info.put("displayName", display_name);
        }
        if (model.has("display_contact_config")) {
            info.put("display_contact_config", model.opt("display_contact_config"));
        }
        // A timestamp of 0 from the public parse leaves catalogObservedAt out.
        if (observedAt > 0) {
            info.put("catalogObservedAt", observedAt);
        }
        return ModelBillingMetadata.normalize("trae", info);
    }

    /**
     * Accepts only finite whole numbers from 1 to Integer.MAX_VALUE: 128000 gives 128000, while
     * 1.5, 0, -4 or the string "128000" all give 0.
     */
    private static int positiveInt(Object value) {
        if (!(value instanceof Number)) {
            return 0;
        }
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number >= 1 && number <= Integer.MAX_VALUE && number == Math.rint(number) ? (int) number : 0;
    }

    /**
     * Tries display_config.display_name, then display_name, then display_model_name, skipping
     * empty values, and falls back to config_name, so a model that passes valid always gets a
     * non-empty name.
     */
    private static String nameOf(JSONObject model) {
        JSONObject display = model.optJSONObject("display_config");
        String value = display == null ? "" : display.optString("display_name", "");
        if (value.isEmpty()) {
            value = model.optString("display_name", "");
        }
        if (value.isEmpty()) {
            value = model.optString("display_model_name", "");
        }
        return value.isEmpty() ? model.optString("config_name", "") : value;
    }

    /**
     * True only when one of the first LIMIT options is one of the five fixed level names; any
     * other string does not count.
     */
    private static boolean hasLevels(JSONObject model) {
        JSONObject effort = model.optJSONObject("reasoning_effort_config");
        JSONArray options = effort == null ? null : effort.optJSONArray("options");
        if (options != null) {
            for (int i = 0; i < Math.min(options.length(), LIMIT); i++) {
                Object value = options.opt(i);
                if (value instanceof String && (value.equals("light") || value.equals("medium") || value.equals("high")
                        || value.equals("extra_high") || value.equals("max"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as detail, with the suffix fixed to "__max".
     */
    private static JSONObject maxDetail(JSONObject model) {
        JSONArray entries = model.optJSONArray("model_detail_list");
        if (entries != null) {
            for (int i = 0; i < Math.min(entries.length(), LIMIT); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null && entry.optString("model_name").endsWith("__max")) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Returns one positive integer key from context_window_tokens, or 0 when the key or the object
     * is absent.
     */
    private static int window(JSONObject model, String kind) {
        JSONObject tokens = model.optJSONObject("context_window_tokens");
        return tokens == null ? 0 : positiveInt(tokens.opt(kind));
    }

    public static JSONObject parse(JSONObject json) throws Exception {
        return parse(json, 0);
    }

    /**
     * Raises invalid_response when there are no groups, when a matching group lacks its list, or
     * when no allowed function appears at all. A catalog where every model is rejected returns
     * empty models and modelMeta.
     */
    private static JSONObject parse(JSONObject json, long observedAt) throws Exception {
        JSONArray groups = groups(json);
        if (groups == null) {
            throw new TraeAuth.Failure("invalid_response");
        }
        List<Entry> entries = new ArrayList<>();
        int scanned = 0;
        boolean familyPresent = false;
        for (String fn : FUNCTIONS) {
            // scanned is shared across every function and group, so once LIMIT models have been
            // read, no later group is examined; several groups for the same function all
            // contribute.
            for (int i = 0; i < Math.min(groups.length(), LIMIT) && scanned < LIMIT; i++) {
                JSONObject group = groups.optJSONObject(i);
                if (group != null && fn.equals(group.optString("function"))) {
                    JSONArray list = group.optJSONArray("config_info_list");
                    if (list == null) {
                        throw new TraeAuth.Failure("invalid_response");
                    }
                    familyPresent = true;
                    for (int j = 0; j < list.length() && scanned < LIMIT; j++) {
                        scanned++;
                        JSONObject model = list.optJSONObject(j);
                        if (model != null && valid(model)) {
                            entries.add(new Entry(fn, model));
                        }
                    }
                }
            }
        }
        if (!familyPresent) {
            throw new TraeAuth.Failure("invalid_response");
        }
        // For each config_name, counts how often each display name occurs across the valid
        // entries.
        Map<String, LinkedHashMap<String, Integer>> names = new LinkedHashMap<>();
        for (Entry entry : entries) {
            String key = entry.model.optString("config_name");
            String name = nameOf(entry.model);
            LinkedHashMap<String, Integer> counts = names.get(key);
            if (counts == null) {
                counts = new LinkedHashMap<>();
                names.put(key, counts);
            }
            Integer count = counts.get(name);
            counts.put(name, count == null ? 1 : count + 1);
        }
        // Keeps the most frequent name, or "" on a tie for the top: {A:2,B:1} gives A, {A:2,B:2}
        // gives "", and {A:2,B:2,C:3} gives C because a higher count clears the tie.
        Map<String, String> best = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, Integer>> entry : names.entrySet()) {
            int max = 0;
            String name = "";
            boolean tie = false;
            for (Map.Entry<String, Integer> count : entry.getValue().entrySet()) {
                if (count.getValue() > max) {
                    max = count.getValue();
                    name = count.getKey();
                    tie = false;
                } else if (count.getValue() == max) {
                    tie = true;
                }
            }
            best.put(entry.getKey(), tie ? "" : name);
        }
        Map<String, Entry> selected = new LinkedHashMap<>();
        Map<String, Integer> scores = new LinkedHashMap<>();
        for (Entry entry : entries) {
            String key = entry.model.optString("config_name");
            String name = nameOf(entry.model);
            boolean ambiguous = false;
            // An entry is ambiguous only if its config_name carries more than one name and another
            // config_name in the same function uses this entry's name.
            if (names.get(key).size() > 1) {
                for (Entry other : entries) {
                    if (other.fn.equals(entry.fn) && !key.equals(other.model.optString("config_name"))
                            && name.equals(nameOf(other.model))) {
                        ambiguous = true;
                        break;
                    }
                }
            }
            // Prefer entries with a dev detail, an unambiguous and agreed name, then reasoning levels
            int score = (detail(entry.model, "__dev") == null ? 0 : 2)
                    + (ambiguous ? 0 : 1)
                    + (name.equals(best.get(key)) ? 1 : 0);
            // Doubling first means the reasoning levels only break ties: a dev detail with an
            // unambiguous, agreed name scores (2+1+1)*2 = 8, or 9 with levels, while no dev detail
            // scores at most 5.
            score = score * 2 + (hasLevels(entry.model) ? 1 : 0);
            Integer current = scores.get(key);
            // The strict comparison keeps the earliest entry when scores are equal, and the first
            // occurrence fixes each key's position, so ids follow the order in which they were
            // first seen.
            if (!selected.containsKey(key) || score > current) {
                selected.put(key, entry);
                scores.put(key, score);
            }
        }
        JSONArray ids = new JSONArray();
        JSONObject meta = new JSONObject();
        for (Map.Entry<String, Entry> item : selected.entrySet()) {
            Entry selectedEntry = item.getValue();
            ids.put(item.getKey());
            // Base metadata uses the "__dev" detail of the selected entry.
            meta.put(item.getKey(), metadata(selectedEntry.model, selectedEntry.fn, detail(selectedEntry.model, "__dev"),
                    observedAt));
        }
        // Runs after every base id has been written, so all "-max" ids follow the base ids in the
        // output.
        for (Map.Entry<String, Entry> item : new ArrayList<>(selected.entrySet())) {
            String logical = item.getKey();
            String canonical = logical + MAX_SUFFIX;
            // If the catalog already has a config named with the "-max" suffix, no synthetic
            // variant is added for this config.
            if (selected.containsKey(canonical)) {
                continue;
            }
            // Siblings are the selected entry plus every valid entry with the same config_name in
            // any allowed group; this rescan applies LIMIT per list and not the shared scanned
            // cap.
            List<Entry> siblings = new ArrayList<>();
            siblings.add(item.getValue());
            for (String fn : FUNCTIONS) {
                for (int i = 0; i < Math.min(groups.length(), LIMIT); i++) {
                    JSONObject group = groups.optJSONObject(i);
                    if (group == null || !fn.equals(group.optString("function"))) {
                        continue;
                    }
                    JSONArray list = group.optJSONArray("config_info_list");
                    if (list == null) {
                        continue;
                    }
                    for (int j = 0; j < Math.min(list.length(), LIMIT); j++) {
                        JSONObject model = list.optJSONObject(j);
                        if (model != null && logical.equals(model.optString("config_name")) && valid(model)) {
                            siblings.add(new Entry(fn, model));
                        }
                    }
                }
            }
            Entry maxEntry = null;
            JSONObject maxEntryDetail = null;
            // Takes the first sibling that has a "__max" detail; without one, the config gets no
            // max variant.
            for (Entry sibling : siblings) {
                JSONObject detail = maxDetail(sibling.model);
                if (detail != null) {
                    maxEntry = sibling;
                    maxEntryDetail = detail;
                    break;
                }
            }
            if (maxEntry == null) {
                continue;
            }
            // Placing the max entry first lets its context windows win in the loop below.
            List<Entry> ordered = new ArrayList<>();
            ordered.add(maxEntry);
            for (Entry sibling : siblings) {
                if (sibling != maxEntry) {
                    ordered.add(sibling);
                }
            }
            int maxContext = 0;
            int baseContext = 0;
            // maxContext is the first positive context_window_tokens.max and baseContext the first
            // positive .dev, each possibly from a different sibling.
            for (Entry sibling : ordered) {
                if (maxContext == 0) {
                    maxContext = window(sibling.model, "max");
                }
                if (baseContext == 0) {
                    baseContext = window(sibling.model, "dev");
                }
            }
            // Only a strictly larger max window creates a variant: max 1000000 over dev 200000
            // adds one, while a missing max (0) or equal values do not.
            if (maxContext <= baseContext) {
                continue;
            }
            Entry first = item.getValue();
            // Display fields come from the selected entry, but the detail comes from the max
            // entry; the fields set afterwards override function and contextWindow in the
            // normalized result.
            JSONObject info = metadata(first.model, first.fn, maxEntryDetail, observedAt);
            info.put("function", maxEntry.fn).put("base", logical).put("maxMode", true)
                    .put("contextWindow", maxContext).put("maxSupported", true);
            ids.put(canonical);
            meta.put(canonical, info);
        }
        // models lists the ids in order, and modelMeta maps each id to its metadata.
        return new JSONObject().put("models", ids).put("modelMeta", meta);
    }

    /**
     * Pairs a model object with the function whose group it was read from.
     */
    private static final class Entry {
        final String fn;
        final JSONObject model;

        Entry(String fn, JSONObject model) {
            this.fn = fn;
            this.model = model;
        }
    }
}
