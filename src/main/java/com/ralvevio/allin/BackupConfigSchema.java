/*
 * Checks the shape of a configuration backup JSON before it is restored, throwing
 * IllegalArgumentException on the first violation. validate walks the required server object and
 * providers array, then the optional network, resilience, affinity and outbound sections, passing
 * nested parts to NetworkPolicy, PatiencePolicy, TraeDevice and OutboundLimiter.Policy. The
 * helpers here all fail through bad(), whose single generic message does not say which field was
 * wrong.
 */
package com.ralvevio.allin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Schema validator for configuration JSON backups. */
final class BackupConfigSchema {
    /**
     * Allowed provider protocols; an absent protocol passes, any other string fails.
     */
    private static final Set<String> PROTOCOLS = new HashSet<>(Arrays.asList(
            "openai","anthropic","responses","gemini","antigravity","qoder",
            "codex","copilot","minimax","deepseek-web","cline","catpaw","trae"));

    static void validate(JSONObject root) throws Exception {
        JSONObject server = object(root,"server",true);
        optionalString(server,"authKey");
        optionalString(server,"host");
        // Port, when present, must be a whole number from 1 to 65535.
        if (server.has("port")) integer(server.opt("port"),1,65535);
        JSONArray providers = array(root,"providers",true);
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < providers.length(); index++) {
            Object raw = providers.opt(index);
            if (!(raw instanceof JSONObject)) bad();
            JSONObject provider = (JSONObject)raw;
            Object id = provider.opt("id");
            // Ids must be non-blank strings unique across providers by exact text; ids.add returns
            // false on a repeat, so two providers with id "a" fail on the second.
            if (!(id instanceof String) || ((String)id).trim().isEmpty() || !ids.add((String)id)) bad();
            if (provider.has("protocol")) {
                Object protocol = provider.opt("protocol");
                if (!(protocol instanceof String) || !PROTOCOLS.contains(protocol)) bad();
            }
            JSONArray models = array(provider,"models",false);
            JSONArray keys = array(provider,"keys",false);
            JSONArray accounts = array(provider,"accounts",false);
            if (models != null) for (int modelIndex = 0; modelIndex < models.length(); modelIndex++) {
                if (!(models.opt(modelIndex) instanceof String)) bad();
            }
            if (accounts != null) for (int accountIndex = 0; accountIndex < accounts.length(); accountIndex++) {
                if (!(accounts.opt(accountIndex) instanceof JSONObject)) bad();
            }
            // Only a provider with id trae-cn and protocol trae gets account checks: each needs a
            // non-empty id unique within it and a non-empty generation, then TraeDevice.validate;
            // getJSONObject cannot fail here because the loop above already required objects.
            if ("trae-cn".equals(id) && "trae".equals(provider.optString("protocol")) && accounts != null) {
                Set<String> accountIds = new HashSet<>();
                for (int accountIndex = 0; accountIndex < accounts.length(); accountIndex++) {
                    JSONObject account = accounts.getJSONObject(accountIndex);
                    if (account.optString("id").isEmpty()
                            || !accountIds.add(account.optString("id"))
                            || account.optString("generation").isEmpty()) bad();
                    TraeDevice.validate(account);
                }
            }
            // Each key is a string, or an object whose key field is a string, capped at 16 * 1024
            // = 16,384 characters; off and enabled, when present, must be booleans.
            if (keys != null) for (int keyIndex = 0; keyIndex < keys.length(); keyIndex++) {
                Object item = keys.opt(keyIndex);
                if (item instanceof String) {
                    if (((String)item).length() > 16 * 1024) bad();
                } else if (item instanceof JSONObject) {
                    JSONObject object = (JSONObject)item;
                    Object key = object.opt("key");
                    if (!(key instanceof String) || ((String)key).length() > 16 * 1024) bad();
                    optionalBoolean(object,"off");
                    optionalBoolean(object,"enabled");
                } else bad();
            }
        }
        JSONObject network = object(root,"network",false);
        // Parsed only to validate; the result is discarded and any exception propagates.
        if (network != null) NetworkPolicy.parse(network);
        JSONObject resilience = object(root,"resilience",false);
        if (resilience != null) {
            PatiencePolicy.parse(resilience);
        }
        JSONObject affinity = object(root,"affinity",false);
        if (affinity != null) {
            // affinity may hold only enabled, and it must be a boolean.
            only(affinity,"enabled");
            optionalBoolean(affinity,"enabled");
        }
        JSONObject outbound = object(root,"outbound",false);
        if (outbound != null) {
            // At most 256 hosts, each name 1 to 128 characters, each mapping to an object with
            // only credential and shared, each of which OutboundLimiter.Policy.fromJson must
            // accept.
            if (outbound.length() > 256) bad();
            Iterator<String> keys = outbound.keys();
            while (keys.hasNext()) {
                String host = keys.next();
                if (host.isEmpty() || host.length() > 128) bad();
                JSONObject policy = object(outbound,host,true);
                only(policy,"credential","shared");
                for (String scope : new String[]{"credential","shared"}) if (policy.has(scope)) {
                    OutboundLimiter.Policy.fromJson(object(policy,scope,true));
                }
            }
        }
    }

    /**
     * Fails on any key not listed in fields.
     */
    private static void only(JSONObject value, String... fields) {
        Set<String> allowed = new HashSet<>(Arrays.asList(fields));
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) if (!allowed.contains(keys.next())) bad();
    }
    private static JSONObject object(JSONObject value,String field,boolean required) {
        Object item = value.opt(field);
        // An absent optional field returns null; a present non-object, including JSON null which
        // opt returns as JSONObject.NULL, fails, as does an absent required one.
        if (!value.has(field) && !required) return null;
        if (!(item instanceof JSONObject)) bad();
        return (JSONObject)item;
    }
    private static JSONArray array(JSONObject value,String field,boolean required) {
        Object item = value.opt(field);
        // Same rules as object, for arrays.
        if (!value.has(field) && !required) return null;
        if (!(item instanceof JSONArray)) bad();
        return (JSONArray)item;
    }
    private static void optionalString(JSONObject value,String field) {
        if (value.has(field) && !(value.opt(field) instanceof String)) bad();
    }
    private static void optionalBoolean(JSONObject value,String field) {
        if (value.has(field) && !(value.opt(field) instanceof Boolean)) bad();
    }
    private static void integer(Object value,int minimum,int maximum) {
        if (!(value instanceof Number)) bad();
        double numeric = ((Number)value).doubleValue();
        // Compared as doubles, so 8080.0 passes while 80.5 or NaN fail the floor check.
        if (numeric < minimum || numeric > maximum || numeric != Math.floor(numeric)) bad();
    }
    private static void bad() { throw new IllegalArgumentException("invalid backup configuration"); }
}
