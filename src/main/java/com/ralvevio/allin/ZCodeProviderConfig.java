/*
 * Turns a ZCode provider-config JSON into per-model capability metadata. planId picks a plan from
 * the base URL, and models gathers that plan's granted model IDs from the provider rules and
 * builtin model rules, then drops disabled ones. describe overlays settings from each matching
 * model rule, and metadata writes every model that ended up with at least one setting into an
 * object keyed by model ID. Each walk over input arrays is capped by the MAX_ constants, so
 * oversized configs are cut short rather than rejected, and the methods share no state.
 */
package com.ralvevio.allin;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parses the current ZCode model grant plus its per-model runtime options. */
public final class ZCodeProviderConfig {
    /**
     * These plan IDs are compared for equality with each rule's providerId field.
     */
    public static final String PLAN_ZAI = "account:zai-individual-coding-plan";
    public static final String PLAN_START = "account:zai-start-plan";
    public static final String PLAN_BIGMODEL =
            "account:bigmodel-individual-coding-plan";

    /**
     * MAX_MODELS caps distinct IDs kept, MAX_RULES caps entries read from each rule array, the two
     * CHARS limits reject longer strings, and MAX_EFFORTS caps the effort list.
     */
    static final int MAX_MODELS = 200;
    static final int MAX_MODEL_ID_CHARS = 128;
    static final int MAX_RULES = 200;
    static final int MAX_PATTERN_CHARS = 200;
    static final int MAX_EFFORTS = 16;

    private ZCodeProviderConfig() {}

    /**
     * The zcode-plan path is tested first, so a URL matching both tests maps to PLAN_START; null
     * or any other URL falls back to PLAN_ZAI, e.g. a base on open.bigmodel.cn gives
     * PLAN_BIGMODEL.
     */
    static String planId(String zcodeBaseUrl) {
        String base = zcodeBaseUrl == null ? "" : zcodeBaseUrl;
        if (base.contains("/zcode-plan/")) return PLAN_START;
        if (base.contains("bigmodel.cn")) return PLAN_BIGMODEL;
        return PLAN_ZAI;
    }

    /**
     * Returns ZCode's HTTPS provider-config URL, or an empty string when it is
     * missing, too long, not HTTPS, has no host, or carries user info.
     */
    static String configUrl(JSONObject clientConfigs) {
        if (clientConfigs == null) return "";
        JSONObject configs = clientConfigs.optJSONObject("configs");
        Object raw = configs == null ? null : configs.opt("builtin_provider_config_json");
        if (!(raw instanceof String)) return "";
        String value = ((String) raw).trim();
        // The prefix test is case-sensitive, so an upper-case scheme is refused here even though
        // the later scheme check ignores case; a URI syntax error falls into the catch and also
        // yields an empty string.
        if (value.length() > 2048 || !value.startsWith("https://")) return "";
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && !uri.getHost().isEmpty() && uri.getRawUserInfo() == null ? value : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Collects the model IDs granted to the given plan. A model disabled by a
     * provider-specific model rule is left out even if another rule lists it.
     */
    static List<Model> models(JSONObject providerConfig, String authorizedPlan) {
        List<Model> result = new ArrayList<>();
        JSONObject config = providerConfig == null ? null : providerConfig.optJSONObject("config");
        // A missing config object or an empty plan yields an empty list rather than null.
        if (config == null || authorizedPlan == null || authorizedPlan.isEmpty()) return result;

        // Keys are lower-cased IDs and values the first spelling seen, so IDs differing only in
        // case collapse, and output order is provider-rule IDs first, then builtin model rule IDs.
        LinkedHashMap<String, String> ids = new LinkedHashMap<>();
        Set<String> disabled = new LinkedHashSet<>();
        JSONObject providerRulesEnvelope = config.optJSONObject("providerConfigRules");
        JSONArray providerRules = providerRulesEnvelope == null
                ? null : providerRulesEnvelope.optJSONArray("providerRules");
        // Only the first MAX_RULES entries are read, and rules for other plans still count toward
        // that cap.
        for (int i = 0; providerRules != null
                && i < providerRules.length() && i < MAX_RULES; i++) {
            JSONObject rule = providerRules.optJSONObject(i);
            if (rule == null || !authorizedPlan.equals(
                    rule.optString("providerId", ""))) continue;
            JSONArray builtin = rule.optJSONArray("builtinModelIds");
            for (int j = 0; builtin != null && j < builtin.length()
                    && ids.size() < MAX_MODELS; j++) {
                addId(ids, builtin.opt(j));
            }
        }

        JSONObject modelRulesEnvelope = config.optJSONObject("modelConfigRules");
        JSONArray builtinRules = modelRulesEnvelope == null
                ? null : modelRulesEnvelope.optJSONArray("builtinProviderModelRules");
        for (int i = 0; builtinRules != null
                && i < builtinRules.length() && i < MAX_RULES; i++) {
            JSONObject rule = builtinRules.optJSONObject(i);
            if (rule == null || !authorizedPlan.equals(
                    rule.optString("providerId", ""))) continue;
            Object rawId = rule.opt("modelId");
            if (!(rawId instanceof String)) continue;
            JSONObject settings = rule.optJSONObject("config");
            // Only a real JSON false disables; a string "false" or a missing flag adds the ID
            // instead.
            if (settings != null && Boolean.FALSE.equals(settings.opt("enabled"))) {
                String id = ((String) rawId).trim().toLowerCase(Locale.ROOT);
                if (!id.isEmpty()) disabled.add(id);
            } else if (ids.size() < MAX_MODELS) {
                addId(ids, rawId);
            }
        }

        JSONArray modelRules = modelRulesEnvelope == null
                ? null : modelRulesEnvelope.optJSONArray("modelRules");
        // Filtering happens after both passes, so a disable found in a later rule still removes an
        // ID added by an earlier one.
        for (String id : ids.values()) {
            if (disabled.contains(id.toLowerCase(Locale.ROOT))) continue;
            result.add(describe(id, modelRules));
        }
        return result;
    }

    /**
     * Non-strings, blank IDs and IDs over MAX_MODEL_ID_CHARS are ignored; for example " Model-A "
     * then "model-a" both map to key "model-a" and keep the spelling "Model-A".
     */
    private static void addId(LinkedHashMap<String, String> target, Object value) {
        if (!(value instanceof String)) return;
        String id = ((String) value).trim();
        if (id.isEmpty() || id.length() > MAX_MODEL_ID_CHARS) return;
        String key = id.toLowerCase(Locale.ROOT);
        if (!target.containsKey(key)) target.put(key, id);
    }

    /**
     * Every matching rule is applied in array order; a later rule overwrites only the fields it
     * sets with valid values, and earlier values survive otherwise. Matching ignores case, so a
     * pattern "model-a" applies to "Model-A".
     */
    private static Model describe(String modelId, JSONArray modelRules) {
        Model model = new Model(modelId);
        if (modelRules == null) return model;
        for (int i = 0; i < modelRules.length() && i < MAX_RULES; i++) {
            JSONObject rule = modelRules.optJSONObject(i);
            if (rule == null) continue;
            Object matchValue = rule.opt("modelMatch");
            if (!(matchValue instanceof String)) continue;
            String match = (String) matchValue;
            if (match.isEmpty() || match.length() > MAX_PATTERN_CHARS) continue;
            try {
                // Anchor the complete string so a partial match does not apply
                // the rule.
                Pattern pattern = Pattern.compile("^(?:" + match + ")$",
                        Pattern.CASE_INSENSITIVE);
                if (!pattern.matcher(modelId).matches()) continue;
            } catch (Throwable invalid) {
                // Skip rules whose pattern does not compile.
                continue;
            }

            JSONObject settings = rule.optJSONObject("config");
            if (settings == null) continue;
            JSONObject properties = settings.optJSONObject("properties");
            int contextWindow = positive(properties == null
                    ? null : properties.opt("contextWindow"));
            // Zero from positive means absent or invalid, so an earlier rule's value is kept.
            if (contextWindow > 0) model.contextWindow = contextWindow;
            if (properties != null && properties.opt("inputFormat") instanceof JSONObject) {
                Object image = ((JSONObject) properties.opt("inputFormat"))
                        .opt("supportsImage");
                // Only a JSON boolean is taken; other types leave image unset or at an earlier
                // value.
                if (image instanceof Boolean) model.image = (Boolean) image;
            }

            JSONObject specs = settings.optJSONObject("optionSpecs");
            JSONObject output = specs == null ? null : specs.optJSONObject("maxOutputTokens");
            int maxOutput = positive(output == null ? null : output.opt("max"));
            if (maxOutput > 0) model.maxOutput = maxOutput;
            JSONObject reasoning = specs == null ? null : specs.optJSONObject("reasoningLevel");
            JSONArray efforts = reasoning == null
                    ? null : reasoning.optJSONArray("values");
            // An empty values array keeps earlier efforts, but a non-empty one replaces them even
            // if efforts filters every entry out, leaving an empty list.
            if (efforts != null && efforts.length() > 0) {
                model.efforts = efforts(efforts);
            }
        }
        return model;
    }

    /**
     * Entries are trimmed and lower-cased, "disabled" maps to "none" and "enabled" to "high", and
     * blanks, entries over 32 chars and repeats after mapping are dropped; ["Enabled", "high",
     * "Disabled"] gives ["high", "none"]. The cap counts kept entries, not scanned ones.
     */
    static List<String> efforts(JSONArray values) {
        List<String> result = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; values != null && i < values.length()
                && result.size() < MAX_EFFORTS; i++) {
            Object value = values.opt(i);
            if (!(value instanceof String)) continue;
            String effort = ((String) value).trim().toLowerCase(Locale.ROOT);
            if ("disabled".equals(effort)) effort = "none";
            else if ("enabled".equals(effort)) effort = "high";
            if (!effort.isEmpty() && effort.length() <= 32 && seen.add(effort)) {
                result.add(effort);
            }
        }
        return result;
    }

    /**
     * Accepts only positive whole numbers up to Integer.MAX_VALUE: 8192.0 gives 8192, while
     * 8192.5, -1 or the string "8192" give 0.
     */
    private static int positive(Object value) {
        if (!(value instanceof Number)) return 0;
        double number = ((Number) value).doubleValue();
        if (Double.isNaN(number) || Double.isInfinite(number) || number <= 0
                || number > Integer.MAX_VALUE || number != Math.rint(number)) {
            // Only positive whole numbers that fit in an int are accepted.
            return 0;
        }
        return (int) number;
    }

    /**
     * A granted model with no usable settings is left out entirely, so callers cannot use this
     * result as the full list of granted models; keys keep the spelling chosen in models.
     */
    static JSONObject metadata(JSONObject providerConfig, String zcodeBaseUrl) {
        JSONObject result = new JSONObject();
        String plan = planId(zcodeBaseUrl);
        List<Model> models = models(providerConfig, plan);
        for (int i = 0; i < models.size(); i++) {
            Model model = models.get(i);
            if (model.empty()) continue;
            JSONObject item = new JSONObject();
            try {
                if (!model.efforts.isEmpty()) {
                    JSONArray efforts = new JSONArray();
                    for (int j = 0; j < model.efforts.size(); j++) {
                        efforts.put(model.efforts.get(j));
                    }
                    item.put("efforts", efforts);
                }
                if (model.contextWindow > 0) {
                    item.put("contextWindow", model.contextWindow);
                }
                if (model.maxOutput > 0) item.put("maxOutput", model.maxOutput);
                if (model.image != null) {
                    item.put("image", model.image.booleanValue());
                }
                // Records the plan this metadata was parsed for.
                item.put("zcodePlan", plan);
                result.put(model.id, item);
            } catch (Exception ignored) {
                // Never let optional capability metadata break the catalog.
            }
        }
        return result;
    }

    /**
     * Mutable holder filled in by describe, where 0 and null mean the value is unknown.
     */
    static final class Model {
        final String id;
        List<String> efforts = new ArrayList<>();
        int contextWindow, maxOutput;
        Boolean image;

        Model(String id) { this.id = id; }

        /**
         * True when no rule supplied any usable setting, which makes metadata skip the model.
         */
        boolean empty() {
            return contextWindow <= 0 && maxOutput <= 0 && image == null
                    && efforts.isEmpty();
        }
    }
}
