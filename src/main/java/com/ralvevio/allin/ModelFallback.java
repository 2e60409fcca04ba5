package com.ralvevio.allin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the model-fallback chain. Two parts:
 *
 * <ul>
 *   <li>{@link #chainFor} resolves the explicit {@code modelFallbacks} chains configured in the
 *       failover settings.</li>
 *   <li>{@link #siblings} infers a chain from the models a provider gives its accounts — every
 *       usable account's {@code models} plus the provider's own {@code models} — so a provider's
 *       accounts can fall back to its <em>other</em> models.</li>
 * </ul>
 */
final class ModelFallback {

    private ModelFallback() {
    }

    /** Default is ON — a missing {@code modelFallback} key means enabled. */
    static boolean enabled(JSONObject failover) {
        // A missing failover object also counts as enabled.
        if (failover == null) {
            return true;
        }
        return failover.optBoolean("modelFallback", true);
    }

    /**
     * The configured fallback refs for {@code modelRef}, in order, taken from the first chain whose
     * {@code from} matches; blank and duplicate refs are dropped.
     */
    static List<String> chainFor(JSONObject failover, String modelRef) {
        List<String> out = new ArrayList<>();
        if (failover == null || modelRef == null || modelRef.isEmpty()) {
            return out;
        }
        JSONArray chains = failover.optJSONArray("modelFallbacks");
        // Only the first chain whose "from" equals modelRef is used, and later chains for the same
        // model are ignored. The match is exact and case-sensitive.
        for (int i = 0; chains != null && i < chains.length(); i++) {
            JSONObject chain = chains.optJSONObject(i);
            if (chain == null || !modelRef.equals(chain.optString("from", ""))) {
                continue;
            }
            JSONArray to = chain.optJSONArray("to");
            for (int j = 0; to != null && j < to.length(); j++) {
                String ref = to.optString(j, "").trim();
                if (!ref.isEmpty() && !out.contains(ref)) {
                    out.add(ref);
                }
            }
            // This returns even when the matched chain yields no refs. refsFor relies on
            // hasExplicitChain to tell that case apart from having no chain at all.
            return out;
        }
        return out;
    }

    /**
     * True for any chain whose "from" matches, including one with a missing or blank "to".
     */
    static boolean hasExplicitChain(JSONObject failover, String modelRef) {
        JSONArray chains = failover == null ? null : failover.optJSONArray("modelFallbacks");
        for (int i = 0; chains != null && i < chains.length(); i++) {
            JSONObject chain = chains.optJSONObject(i);
            if (chain != null && modelRef != null
                    && modelRef.equals(chain.optString("from", ""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The provider's other advertised models, used as a synthesized fallback chain. Reads every
     * usable account's {@code models} plus the provider's own {@code models}; skips built-in noise
     * (embedders, whisper, rerankers) and the model in hand. A provider with only one real model
     * yields an empty chain.
     */
    static List<String> siblings(JSONObject provider, String modelName) {
        // Order-stable and duplicate-free.
        Set<String> names = new LinkedHashSet<>();
        if (provider == null) {
            return new ArrayList<>();
        }
        // The provider's own models are collected first, so they lead the order. Account models
        // follow in account order, and a name is kept at its first appearance.
        collect(provider.optJSONArray("models"), names);
        JSONArray accounts = provider.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            // Only accounts that AccountRotation.usable accepts contribute models.
            if (account != null && AccountRotation.usable(account)) {
                collect(account.optJSONArray("models"), names);
            }
        }
        List<String> out = new ArrayList<>();
        for (String name : names) {
            // Collected names are trimmed but modelName is not, so a padded modelName will not
            // exclude itself. The names returned are bare, without a provider prefix.
            if (name.equals(modelName) || skip(name)) {
                continue;
            }
            out.add(name);
        }
        return out;
    }

    private static void collect(JSONArray models, Set<String> into) {
        for (int i = 0; models != null && i < models.length(); i++) {
            String name = models.optString(i, "").trim();
            if (!name.isEmpty()) {
                into.add(name);
            }
        }
    }

    /** Built-in model-name noise that is not a conversational model worth falling back to. */
    static boolean skip(String modelName) {
        if (modelName == null) {
            return true;
        }
        // Matching is by lowercase substring. For example, "Whisper-Large-v3" contains "whisper"
        // and "text-embedding-3" contains "embed", so both are skipped.
        String name = modelName.toLowerCase(Locale.ROOT);
        String[] noise = {
                "embed", "embedding", "rerank", "whisper", "tts", "moderation",
                "dall-e", "stable-diffusion", "flux", "image", "audio", "speech", "video"
        };
        for (String marker : noise) {
            if (name.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The full fallback chain: the configured explicit chain when one exists, else the inferred
     * provider-sibling chain. Empty when the provider or model is unknown, or there is nothing else
     * to reach.
     *
     * Explicit chains are exclusive: once a chain is configured for the model, even an empty one,
     * no inferred siblings are appended.
     */
    static List<String> refsFor(JSONObject failover, JSONObject provider,
            String providerId, String modelName) {
        List<String> out = new ArrayList<>();
        if (providerId == null || providerId.isEmpty()
                || modelName == null || modelName.isEmpty()) {
            return out;
        }
        // For example, provider "openai" and model "gpt-4o" give the ref "openai/gpt-4o".
        String self = providerId + "/" + modelName;
        List<String> explicit = chainFor(failover, self);
        if (!explicit.isEmpty()) {
            // Explicit refs are returned exactly as configured, without adding a provider prefix.
            return explicit;
        }
        if (hasExplicitChain(failover, self)) {
            return out;
        }
        // Inferred siblings are always prefixed with this provider's id.
        for (String sibling : siblings(provider, modelName)) {
            out.add(providerId + "/" + sibling);
        }
        return out;
    }
}
