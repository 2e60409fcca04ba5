/*
 * Turns a client's reasoning controls (reasoning_effort, thinking, output_config) into an
 * Anthropic-style request body for two providers, and picks output-token limits. Every apply
 * overload resolves a ModelCapabilities from the built-in model table, a caller effort set or a
 * catalog entry, then funnels into the six-argument apply. That overload copies explicit controls,
 * rejects conflicts, then takes one branch: native effort, explicit thinking, body output effort,
 * no effort, or a provider-specific effort mapping. Past its null guard, each branch ends in
 * validateOutputCompatibility, so the body must pass the thinking and max_tokens rules or an
 * IllegalArgumentException is thrown.
 */
package com.ralvevio.allin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Authority for Anthropic reasoning grammar and built-in model capabilities. */
final class AnthropicReasoningPolicy {
    private static final Set<String> MINIMAX_PREVIEW_EFFORTS = setOf(
        "low", "medium", "high", "xhigh", "max");
    private static final Set<String> MINIMAX_M3_EFFORTS = setOf("high");
    /**
     * Matches glm-5.2 or glm-5.3 anywhere in the name when followed by the end or a separator, so
     * glm-5.3-flash and vendor/glm-5.2 match but glm-5.30 does not; only these models get
     * output_config.effort on the ZCODE effort path.
     */
    private static final Pattern ZCODE_OUTPUT_EFFORT =
        Pattern.compile("(?i)glm-5\\.[23](?:$|[-.:/\\[])");

    enum Provider { ZCODE, MINIMAX }

    private AnthropicReasoningPolicy() {}

    private static Set<String> setOf(String... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }

    /** Observed provider cap, or zero when no authoritative cap is known. */
    static int verifiedOutputLimit(Provider provider, String model) {
        // ZCODE has no verified source and always reports 0; MiniMax defers to MiniMaxAuth.
        if (provider != Provider.MINIMAX) return 0;
        return MiniMaxAuth.verifiedModelOutputLimit(model);
    }

    /**
     * Verified, catalog or built-in output limit, in that order of preference.
     * The guard cap is applied after model selection.
     */
    static int preferredOutputLimit(Provider provider, String model,
                                    int catalogOutput, int guardOutputCap) {
        int verified = verifiedOutputLimit(provider, model);
        // Example: with no verified value and catalog 0, glm-5.2 falls back to its built-in
        // 128000, and a guard of 32000 then yields 32000; a model absent from the table gives 0,
        // which that guard also turns into 32000.
        int selected = verified > 0 ? verified : catalogOutput > 0
            ? catalogOutput : builtInOutputLimit(provider, model);
        // A nonpositive guard means no cap; a positive guard also stands in when no limit was
        // found.
        if (guardOutputCap > 0) {
            selected = selected > 0 ? Math.min(selected, guardOutputCap) : guardOutputCap;
        }
        return selected;
    }

    /** Use the client-selected output size, falling back to the catalog cap. */
    static int effectiveOutputLimit(Provider provider, String model,
                                    int anthropicMaxTokens, int catalogOutput,
                                    int guardOutputCap) {
        verifiedOutputLimit(provider, model);
        // Guard 0 here so the cap is applied once, below, to whichever value wins. Example: client
        // max_tokens 8192 with guard 4096 gives 4096; client 0 on glm-5-turbo with no guard gives
        // 64000.
        int fallback = preferredOutputLimit(provider, model, catalogOutput, 0);
        int effective = anthropicMaxTokens > 0 ? anthropicMaxTokens : fallback;
        if (guardOutputCap > 0) {
            effective = effective > 0 ? Math.min(effective, guardOutputCap) : guardOutputCap;
        }
        return effective;
    }

    /**
     * A null request resolves capabilities for an empty model name, and the final overload then
     * returns without changes.
     */
    static void apply(JSONObject request, JSONObject anthropic, Provider provider) throws Exception {
        String model = request == null ? "" : request.optString("model", "");
        apply(request, anthropic, provider, builtInCapabilities(provider, model));
    }

    static void apply(JSONObject request, JSONObject anthropic,
                      Provider provider, Set<String> effortsOrNull) throws Exception {
        String model = request == null ? "" : request.optString("model", "");
        ModelCapabilities capabilities;
        // Null means no caller list, which differs from an empty set: for MiniMax an empty set
        // builds known capabilities with effortField off.
        if (effortsOrNull == null) {
            capabilities = builtInCapabilities(provider, model);
        } else if (provider == Provider.MINIMAX) {
            // Only minimax-m3 counts as switchable and only the preview model as forced on; other
            // MiniMax names get neither flag.
            capabilities = ModelCapabilities.miniMax(effortsOrNull,
                isMiniMaxM3(normalizeModel(model)), isMiniMaxPreview(normalizeModel(model)));
        } else {
            capabilities = ModelCapabilities.zcodeDynamic(effortsOrNull);
        }
        apply(request, anthropic, provider, capabilities);
    }

    static void apply(JSONObject request, JSONObject anthropic, Provider provider,
                      ModelCapabilities providedCapabilities) throws Exception {
        // Only a positive integral max_tokens already on the body counts as a known output limit;
        // Integer.MAX_VALUE is merely a marker turned into the boolean, and no guard cap is
        // passed.
        int anthropicMax = anthropic != null && positiveInteger(anthropic.opt("max_tokens")) > 0
            ? Integer.MAX_VALUE : 0;
        apply(request, anthropic, provider, providedCapabilities, anthropicMax > 0, 0);
    }

    static void apply(JSONObject request, JSONObject anthropic, Provider provider,
                      ModelCapabilities providedCapabilities,
                      boolean outputTokenLimitKnown, int guardOutputCap) throws Exception {
        // Null inputs return with no changes and no validation.
        if (request == null || anthropic == null || provider == null) return;
        ModelCapabilities capabilities = providedCapabilities == null
            ? builtInCapabilities(provider, request.optString("model", ""))
            : providedCapabilities;
        // Runs before output_config is read, so a request-side output_config.effort is seen below
        // when the body had none; keys already on the body win over the request's.
        copyExplicitControls(request, anthropic);
        String model = normalizeModel(request.optString("model", ""));
        // Non-string efforts become empty and so count as absent; disabled and enabled read as
        // none and high.
        String reasoningEffort = normalizeEffort(request.opt("reasoning_effort"));
        JSONObject outputConfig = anthropic.optJSONObject("output_config");
        String outputEffort = outputConfig == null ? "" : normalizeEffort(outputConfig.opt("effort"));
        JSONObject requestOutputConfig = request.optJSONObject("output_config");
        boolean separateNativeEffort = requestOutputConfig != null
            && requestOutputConfig.has("effort");
        // Example: reasoning_effort high with output_config.effort high passes; low with high
        // throws. Either side empty skips the check.
        if (!outputEffort.isEmpty() && !reasoningEffort.isEmpty() && !reasoningEffort.equals(outputEffort)) {
            throw new IllegalArgumentException("Conflicting reasoning_effort and output_config.effort");
        }

        // A separately supplied native effort is explicit intent. A valid
        // request-side thinking object owns thinking.type; without one, a
        // matching reasoning_effort defaults thinking to adaptive. This branch
        // never enters the reasoning_effort budget path below.
        if (separateNativeEffort) {
            // A thinking object is kept as copied and not checked against reasoning_effort, unlike
            // the branch below.
            if (request.has("thinking")) {
                if (request.isNull("thinking")
                    || !(request.opt("thinking") instanceof JSONObject)) {
                    throw new IllegalArgumentException("thinking must be a non-null object");
                }
            } else if (!reasoningEffort.isEmpty()) {
                // The copied native effort is kept as given, with no fitting to the model's
                // capabilities.
                anthropic.put("thinking", new JSONObject().put("type", "adaptive"));
            }
            validateOutputCompatibility(anthropic);
            return;
        }

        if (request.has("thinking")) {
            // An explicit JSON null is rejected rather than treated as omitted.
            if (request.isNull("thinking")
                || !(request.opt("thinking") instanceof JSONObject)) {
                throw new IllegalArgumentException("thinking must be a non-null object");
            }
            // An explicit thinking object combined with reasoning_effort has no
            // precedence that can be safely inferred.
            if (!reasoningEffort.isEmpty()) {
                throw new IllegalArgumentException(
                    "Conflicting explicit thinking and reasoning_effort controls");
            }
            validateOutputCompatibility(anthropic);
            return;
        }
        // Reached when the body already carried output_config.effort that the request did not
        // supply itself.
        if (!outputEffort.isEmpty()) {
            if (provider == Provider.ZCODE) {
                // ZCODE snaps the effort to the nearest supported level inside the existing
                // output_config, e.g. medium on glm-5.3 becomes high.
                String level = fitLevel(outputEffort, capabilities);
                anthropic.put("output_config", outputEffort(level, anthropic));
            } else {
                // MiniMax keeps the effort unchanged but must accept it and the effort field;
                // thinking is set to adaptive, replacing any body value.
                requireMiniMaxEffort(model, outputEffort, capabilities);
                if (!capabilities.effortField) {
                    throw new IllegalArgumentException("This MiniMax model variant does not accept automatically mapped output_config.effort");
                }
                anthropic.put("thinking", new JSONObject().put("type", "adaptive"));
            }
            validateOutputCompatibility(anthropic);
            return;
        }
        if (reasoningEffort.isEmpty()) {
            validateOutputCompatibility(anthropic);
            return;
        }

        if (provider == Provider.MINIMAX) {
            requireMiniMaxEffort(model, reasoningEffort, capabilities);
            applyMiniMaxEffort(anthropic, reasoningEffort, capabilities);
        } else {
            String level = fitLevel(reasoningEffort, capabilities);
            // The body's max_tokens, read as a positive integer or 0, is the starting output size
            // for the budget math.
            applyZCodeEffort(anthropic, model, reasoningEffort, level,
                positiveInteger(anthropic.opt("max_tokens")), outputTokenLimitKnown,
                guardOutputCap);
        }
        validateOutputCompatibility(anthropic);
    }

    /** Apply only provider-independent compatibility validation. */
    static void applyAutomatic(JSONObject request, JSONObject anthropic, Provider provider) throws Exception {
        String model = request == null ? "" : request.optString("model", "");
        applyAutomatic(request, anthropic, provider, builtInCapabilities(provider, model));
    }

    static void applyAutomatic(JSONObject request, JSONObject anthropic,
                               Provider provider, ModelCapabilities capabilities) throws Exception {
        // Capabilities are accepted but not consulted; only the shape check runs.
        if (request == null || anthropic == null || provider == null) return;
        validateOutputCompatibility(anthropic);
    }

    /** Keep one overall output bound without guessing how to resolve two explicit bounds. */
    static void validateExplicitOutputCompatibility(JSONObject anthropic, JSONObject request, int guardOutputCap) {
        // Checks only when a positive guard is below a positive integral request max_tokens.
        // Example: guard 8000, max_tokens 16000 and an enabled budget of 10000 throws; a budget of
        // 6000 passes, as does any budget when max_tokens is 8000 or less.
        if (anthropic == null || request == null || guardOutputCap <= 0 || !request.has("max_tokens")) return;
        int max = positiveInteger(request.opt("max_tokens"));
        if (max <= 0 || max <= guardOutputCap) return;
        JSONObject explicitThinking = request.optJSONObject("thinking");
        Object budget = explicitThinking == null ? null : explicitThinking.opt("budget_tokens");
        boolean enabled = "enabled".equals(explicitThinking == null ? "" : explicitThinking.optString("type", ""));
        if (enabled && budget instanceof Number && ((Number) budget).doubleValue() >= guardOutputCap) {
            throw new IllegalArgumentException("Guard max_output_tokens conflicts with explicit thinking.budget_tokens");
        }
    }

    /** Reject thinking objects that the local endpoint could not represent safely. */
    static void validateOutputCompatibility(JSONObject anthropic) {
        if (anthropic == null) return;
        Object rawThinking = anthropic.opt("thinking");
        JSONObject thinking = anthropic.optJSONObject("thinking");
        // An absent key or JSON null passes, but a string, number or array under thinking is
        // rejected.
        if (rawThinking != null && rawThinking != JSONObject.NULL && thinking == null) {
            throw new IllegalArgumentException("thinking must be a non-null object");
        }
        String type = thinking == null ? "" : thinking.optString("type", "");
        if (!type.isEmpty() && !"enabled".equals(type)
            && !"disabled".equals(type) && !"adaptive".equals(type)) {
            throw new IllegalArgumentException("Unsupported thinking.type");
        }
        // Only enabled thinking carries a budget; disabled, adaptive and a missing type stop here.
        if (!"enabled".equals(type)) return;
        Object raw = thinking.opt("budget_tokens");
        if (!(raw instanceof Number)) {
            throw new IllegalArgumentException("thinking.budget_tokens must be a positive integer");
        }
        double budget = ((Number) raw).doubleValue();
        // Example: 4096 and 4096.0 pass; 1023, 2048.5, NaN and values above Integer.MAX_VALUE
        // fail.
        if (!Double.isFinite(budget) || budget != Math.rint(budget)
            || budget < 1024d || budget > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("thinking.budget_tokens must be an integer of at least 1024");
        }
        int maxTokens = positiveInteger(anthropic.opt("max_tokens"));
        // The budget must be strictly below max_tokens: 4096 against max_tokens 4096 throws. A
        // missing or invalid max_tokens reads as 0 and skips this check.
        if (maxTokens > 0 && budget >= maxTokens) {
            throw new IllegalArgumentException("thinking.budget_tokens conflicts with final max_tokens");
        }
    }

    /**
     * Returns 0 for anything that is not a finite, whole, positive number no larger than
     * Integer.MAX_VALUE, so callers read 0 as unknown; 2048.0 gives 2048, 2048.5 gives 0.
     */
    private static int positiveInteger(Object raw) {
        if (!(raw instanceof Number)) return 0;
        double value = ((Number) raw).doubleValue();
        if (!Double.isFinite(value) || value != Math.rint(value)
            || value <= 0d || value > Integer.MAX_VALUE) return 0;
        return (int) value;
    }

    private static void copyExplicitControls(JSONObject request, JSONObject anthropic) throws Exception {
        // Fills only missing keys, so values already on the body take precedence over the
        // request's.
        if (request.has("thinking") && !anthropic.has("thinking")) {
            anthropic.put("thinking", request.opt("thinking"));
        }
        if (request.has("output_config") && !anthropic.has("output_config")) {
            anthropic.put("output_config", request.opt("output_config"));
        }
    }

    /**
     * knownForLifetime means anthropicMax is fixed and must not be raised; otherwise max_tokens
     * may grow to fit the budget, bounded by a positive guard.
     */
    private static void applyZCodeEffort(JSONObject anthropic,
                                         String model,
                                         String requested,
                                         String level,
                                         int anthropicMax,
                                         boolean knownForLifetime,
                                         int guardOutputCap) throws Exception {
        // Tests the raw request, so only none or disabled turns thinking off; fitting never
        // produces none for other levels.
        if ("none".equals(requested)) {
            anthropic.put("thinking", new JSONObject().put("type", "disabled"));
            return;
        }

        // Done before the size checks, so a matching model gets output_config.effort even when no
        // thinking budget fits.
        if (ZCODE_OUTPUT_EFFORT.matcher(model).find()) {
            anthropic.put("output_config", outputEffort(level, anthropic));
        }

        // At 2048 or less, max_tokens minus the 1024 output reserve leaves at most 1024, so
        // thinking is left as it was.
        if (knownForLifetime && anthropicMax > 0 && anthropicMax <= 2048) {
            // A small known output limit leaves no room for a thinking budget.
            return;
        }

        int budget = goEffortBudget(level);
        if (knownForLifetime && anthropicMax > 0) {
            // Example: level high (24000) with known max_tokens 8192 gives a budget of 7168,
            // keeping 1024 tokens for output.
            budget = Math.min(budget, anthropicMax - 1024);
        } else {
            // Example: level high, no body max_tokens, guard 16000: the expanded 28096 is capped
            // to 16000, written as max_tokens, and the budget becomes 14976.
            int expandedMax = budget + 4096;
            if (guardOutputCap > 0) expandedMax = Math.min(expandedMax, guardOutputCap);
            if (expandedMax > anthropicMax) {
                anthropic.put("max_tokens", expandedMax);
                anthropicMax = expandedMax;
            }
            // Also covers a body max_tokens already above the guard, e.g. 200000 with guard 16000
            // drops to 16000.
            if (guardOutputCap > 0 && anthropicMax > guardOutputCap) {
                // Clamp max_tokens to the guard cap; thinking then fits inside it.
                anthropicMax = guardOutputCap;
                anthropic.put("max_tokens", anthropicMax);
            }
            budget = Math.min(budget, anthropicMax - 1024);
        }
        // A budget under 1024 would fail validation, so thinking is omitted; max_tokens may still
        // have been written, e.g. guard 2000 sets max_tokens 2000 while the 976 budget is dropped.
        if (budget < 1024) return;
        anthropic.put("thinking", new JSONObject()
            .put("type", "enabled")
            .put("budget_tokens", budget));
    }

    private static int goEffortBudget(String requested) {
        String level = levelOf(requested);
        // Aliases pass through levelOf first; unrecognized levels fall back to the medium budget.
        if ("minimal".equals(level) || "none".equals(level) || "low".equals(level)) return 4_096;
        if ("medium".equals(level)) return 10_000;
        if ("high".equals(level)) return 24_000;
        if ("xhigh".equals(level) || "max".equals(level) || "ultra".equals(level)) return 32_000;
        return 10_000;
    }

    private static JSONObject outputEffort(String level, JSONObject anthropic) throws Exception {
        // Reuses the body's output_config so its other keys are kept and only effort is replaced.
        JSONObject config = anthropic == null ? null : anthropic.optJSONObject("output_config");
        if (config == null) config = new JSONObject();
        config.put("effort", level);
        return config;
    }

    private static String nearestEffort(String requested, Set<String> available) {
        if (requested == null || requested.isEmpty()) return "";
        // An exact match, an empty set or an unranked request returns the request as is.
        if (available == null || available.isEmpty() || available.contains(requested)) return requested;
        int desired = effortRank(levelOf(requested));
        if (desired < 0) return requested;

        String best = requested;
        int bestDistance = Integer.MAX_VALUE;
        for (String candidate : available) {
            // none and ultra are never offered as substitutes.
            if ("none".equals(candidate) || "ultra".equals(candidate)) continue;
            int rank = effortRank(levelOf(candidate));
            if (rank < 0) continue;
            int distance = rank - desired < 0 ? desired - rank : rank - desired;
            // Ties go to the higher level regardless of set order: medium against {low, high, max}
            // picks high. If no candidate ranks, the request is returned.
            if (distance < bestDistance || (distance == bestDistance && rank > desired)) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    static String fitLevel(String requested, ModelCapabilities caps) {
        if (requested == null || requested.isEmpty()) return "";
        // Example: xhigh on glm-5.2 ({none, high, max}) is one step from both high and max and
        // becomes max.
        String want = "ultra".equals(requested) ? "max" : requested;
        if (caps == null || !caps.known || caps.efforts.isEmpty()) return want;
        return nearestEffort(want, caps.efforts);
    }

    private static String levelOf(String requested) {
        if (requested == null) return "";
        if ("ultra".equals(requested)) return "max";
        if ("light".equals(requested)) return "low";
        if ("extra_high".equals(requested)) return "xhigh";
        return requested;
    }

    /**
     * Index order defines distance in nearestEffort, from none at 0 to ultra at 7.
     */
    private static final String[] EFFORT_RANK =
        {"none", "minimal", "low", "medium", "high", "xhigh", "max", "ultra"};

    private static int effortRank(String level) {
        for (int i = 0; i < EFFORT_RANK.length; i++) {
            if (EFFORT_RANK[i].equals(level)) return i;
        }
        return -1;
    }

    private static void applyMiniMaxEffort(JSONObject anthropic,
                                           String requested,
                                           ModelCapabilities caps) throws Exception {
        if ("none".equals(requested)) {
            anthropic.put("thinking", new JSONObject().put("type", "disabled"));
            return;
        }
        anthropic.put("thinking", new JSONObject().put("type", "adaptive"));
        // Writes the effort only when listed and the field is allowed; otherwise adaptive thinking
        // alone carries it, as for high on minimax-m3, whose effortField is off.
        if (caps.effortField && caps.efforts.contains(requested)) {
            JSONObject output = anthropic.optJSONObject("output_config");
            if (output == null) output = new JSONObject();
            output.put("effort", requested);
            anthropic.put("output_config", output);
        }
    }

    private static void requireMiniMaxEffort(String model,
                                             String requested,
                                             ModelCapabilities caps) {
        if ("none".equals(requested)) {
            // Unknown models are left to the endpoint; known models must be switchable.
            if (!caps.known || caps.switchable) return;
            throw new IllegalArgumentException("reasoning_effort=none is not supported by this MiniMax model");
        }
        // Unknown models pass every effort.
        if (!caps.known) return;
        // Switchable models accept high even when it is not a listed effort.
        boolean dynamicHigh = caps.switchable && "high".equals(requested);
        // Example: minimax-m2.7 is known, not switchable and lists no efforts, so every
        // reasoning_effort, none included, is rejected.
        if (!caps.efforts.contains(requested) && !dynamicHigh) {
            throw new IllegalArgumentException("reasoning_effort is not supported by this MiniMax model");
        }
    }

    private static ModelCapabilities builtInCapabilities(Provider provider, String model) {
        String normalized = normalizeModel(model);
        // Flags are passed positionally as known, switchable, forcedOn, effortField,
        // dynamicEfforts; an all-false result marks an unknown model whose efforts go to the
        // endpoint unchecked.
        if (provider == Provider.ZCODE) {
            if ("glm-5.3".equals(normalized)
                || "glm-5.3-flash".equals(normalized)
                || "glm-5.3-flashx".equals(normalized)) {
                return ModelCapabilities.zcode(setOf("low", "high", "max"));
            }
            if ("glm-5.2".equals(normalized)) {
                return ModelCapabilities.zcode(setOf("none", "high", "max"));
            }
            if ("glm-5-turbo".equals(normalized)) {
                return ModelCapabilities.zcode(setOf("none", "high"));
            }
            return new ModelCapabilities(Collections.<String>emptySet(),
                false, false, false, false, false);
        }

        // The preview is known, forced on and takes the effort field, while minimax-m3.1-flash
        // gets the unknown profile.
        if (isMiniMaxPreview(normalized)) {
            return new ModelCapabilities(MINIMAX_PREVIEW_EFFORTS,
                true, false, true, true, false);
        }
        if ("minimax-m3.1-flash".equals(normalized)) {
            return new ModelCapabilities(Collections.<String>emptySet(),
                false, false, false, false, false);
        }
        if (isMiniMaxM3(normalized)) {
            return new ModelCapabilities(MINIMAX_M3_EFFORTS,
                true, true, false, false, false);
        }
        if ("minimax-m2.7".equals(normalized) || "minimax-m2.7-highspeed".equals(normalized)) {
            return new ModelCapabilities(Collections.<String>emptySet(),
                true, false, false, false, false);
        }
        return new ModelCapabilities(Collections.<String>emptySet(),
            false, false, false, false, false);
    }

    private static Set<String> normalized(Set<String> values) {
        // A null set becomes empty and null entries are dropped; entries get the same
        // normalization as request efforts so lookups compare like with like.
        if (values == null) return Collections.emptySet();
        Set<String> result = new HashSet<>();
        for (String value : values) {
            if (value == null) continue;
            String normalized = normalizeEffort(value);
            if ("disabled".equals(normalized)) normalized = "none";
            else if ("enabled".equals(normalized)) normalized = "high";
            result.add(normalized);
        }
        return result;
    }

    private static int builtInOutputLimit(Provider provider, String model) {
        String normalized = normalizeModel(model);
        if (provider == Provider.ZCODE) {
            if ("glm-5.3".equals(normalized)
                || "glm-5.3-flash".equals(normalized)
                || "glm-5.3-flashx".equals(normalized)
                || "glm-5.2".equals(normalized)) return 128_000;
            if ("glm-5-turbo".equals(normalized)) return 64_000;
            // 0 means no built-in limit, letting preferredOutputLimit fall through to the guard.
            return 0;
        }
        if ("minimax-m2.7".equals(normalized)
            || "minimax-m2.7-highspeed".equals(normalized)) return 128_000;
        return 0;
    }

    private static String normalizeModel(String model) {
        // Locale.ROOT keeps lower-casing identical in every default locale.
        return model == null ? "" : model.trim().toLowerCase(Locale.ROOT);
    }

    private static String normalizeEffort(Object raw) {
        if (!(raw instanceof String)) return "";
        String value = ((String) raw).trim().toLowerCase(Locale.ROOT);
        if ("disabled".equals(value)) return "none";
        if ("enabled".equals(value)) return "high";
        return value;
    }

    private static boolean isMiniMaxPreview(String model) {
        return "minimax-m3.1-flash-preview".equals(model);
    }

    private static boolean isMiniMaxM3(String model) {
        return "minimax-m3".equals(model);
    }

    /** A resolved request's effort universe and dynamic thinking switchability. */
    static final class ModelCapabilities {
        /**
         * Normalized effort names the model accepts; empty when unknown or when the catalog listed
         * none.
         */
        final Set<String> efforts;
        /**
         * False means no data for the model, so MiniMax effort checks are skipped and fitLevel
         * passes levels through.
         */
        final boolean known;
        /**
         * Lets MiniMax accept none and an unlisted high.
         */
        final boolean switchable;
        final boolean forcedOn;
        /**
         * When set, a listed MiniMax effort is written to output_config.effort; without it the
         * body-effort path throws.
         */
        final boolean effortField;
        final boolean dynamicEfforts;

        private ModelCapabilities(Set<String> efforts, boolean known,
                                  boolean switchable, boolean forcedOn,
                                  boolean effortField, boolean dynamicEfforts) {
            this.efforts = AnthropicReasoningPolicy.normalized(efforts);
            this.known = known;
            this.switchable = switchable;
            this.forcedOn = forcedOn;
            this.effortField = effortField;
            this.dynamicEfforts = dynamicEfforts;
        }

        static ModelCapabilities zcode(Set<String> efforts) {
            return new ModelCapabilities(efforts, true, false, false, false, false);
        }

        static ModelCapabilities zcodeDynamic(Set<String> efforts) {
            return new ModelCapabilities(efforts, true, false, false, false, true);
        }

        static ModelCapabilities miniMax(Set<String> efforts, boolean switchable,
                                         boolean forcedOn) {
            // effortField is on exactly when the supplied set is nonempty.
            Set<String> source = efforts == null ? Collections.<String>emptySet() : efforts;
            return new ModelCapabilities(source,
                true, switchable, forcedOn, !source.isEmpty(), true);
        }

        /** Prefer an authoritative catalog match; otherwise use the static model policy. */
        static ModelCapabilities miniMaxFromCatalog(String model, JSONObject reasoning) {
            if (reasoning == null) {
                return builtInCapabilities(Provider.MINIMAX, model);
            }
            // Lookup order is thinkingMode, thinking_mode, then thinking; the first present key
            // wins even when its value is not a string.
            Object modeObject = reasoning.opt("thinkingMode");
            if (modeObject == null) modeObject = reasoning.opt("thinking_mode");
            if (modeObject == null) modeObject = reasoning.opt("thinking");
            Object effortsObject = reasoning.opt("efforts");
            Set<String> efforts = new HashSet<String>();
            if (effortsObject instanceof JSONArray) {
                JSONArray values = (JSONArray) effortsObject;
                for (int i = 0; i < values.length(); i++) {
                    Object value = values.opt(i);
                    if (!(value instanceof String)) continue;
                    String effort = normalizeEffort(value);
                    // Non-strings, blanks, none (which includes disabled) and default are dropped;
                    // enabled is kept as high.
                    if (effort.isEmpty() || "none".equals(effort) || "default".equals(effort)) continue;
                    efforts.add(effort);
                }
            }
            String mode = modeObject instanceof String
                ? ((String) modeObject).trim().toLowerCase(Locale.ROOT).replace('-', '_') : "";
            boolean modeApplies = "switchable".equals(mode)
                || "forced_on".equals(mode) || "forced_off".equals(mode)
                || "off".equals(mode) || "on".equals(mode);
            // An entry with neither a recognized mode nor an efforts array falls back to the
            // built-in table; an empty efforts array still counts and yields a known model with no
            // efforts.
            if (!modeApplies && !(effortsObject instanceof JSONArray)) {
                return builtInCapabilities(Provider.MINIMAX, model);
            }
            // on, off and forced_off only make the entry authoritative; none of them sets
            // switchable or forcedOn.
            boolean switchable = "switchable".equals(mode);
            boolean forcedOn = "forced_on".equals(mode);
            return new ModelCapabilities(efforts, true, switchable, forcedOn, !efforts.isEmpty(), true);
        }
    }
}
