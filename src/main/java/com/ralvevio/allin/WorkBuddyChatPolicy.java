package com.ralvevio.allin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkBuddyChatPolicy {
    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_-]+");
    private static final Set<String> TYPES = set("string", "number", "integer", "boolean", "object", "array", "null");
    private static final Set<String> BOOLEAN_SCHEMA_VALUES =
            set("additionalProperties", "unevaluatedProperties");
    private static final Set<String> DATA_VALUES = set("default", "example", "examples", "const", "enum");
    private static final String[] SUB_ONE = {
            "items", "additionalItems", "unevaluatedItems", "contains", "not",
            "if", "then", "else", "propertyNames", "additionalProperties", "unevaluatedProperties"
    };
    private static final String[] SUB_LIST = {"anyOf", "oneOf", "allOf", "prefixItems"};
    private static final String[] SUB_MAP = {
            "properties", "patternProperties", "$defs", "definitions", "dependentSchemas"
    };
    private static final int MAX_SCHEMA_DEPTH = 64;
    private static final int MAX_SSE_EVENT_CHARS = 8 * 1024 * 1024;

    private WorkBuddyChatPolicy() {}

    private static Set<String> set(String... values) {
        Set<String> out = new HashSet<String>();
        Collections.addAll(out, values);
        return out;
    }

    public static Prepared prepare(JSONObject input, JSONObject modelMetadata) throws Exception {
        if (input == null) throw new IllegalArgumentException("missing WorkBuddy Chat request");
        String original = input.toString();
        JSONObject out = new JSONObject(original);
        applyDefaultEffort(out, modelMetadata);

        Map<String, String> upstreamToClient = new LinkedHashMap<String, String>();
        Map<String, String> clientToUpstream = new LinkedHashMap<String, String>();
        fitTools(out, upstreamToClient, clientToUpstream);
        normalizeToolChoice(out, clientToUpstream);
        renameHistory(out, clientToUpstream);
        return new Prepared(out, original, upstreamToClient, clientToUpstream);
    }

    public static Prepared prepareForModel(
            JSONObject input,
            JSONObject catalog,
            String modelId
    ) throws Exception {
        return prepare(input, catalogEntry(catalog, modelId));
    }

    public static JSONObject catalogEntry(JSONObject catalog, String modelId) {
        if (catalog == null || modelId == null) return null;
        JSONObject exact = catalog.optJSONObject(modelId);
        if (exact != null) return exact;
        java.util.Iterator<String> keys = catalog.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equalsIgnoreCase(modelId)) return catalog.optJSONObject(key);
        }
        return null;
    }

    private static void applyDefaultEffort(JSONObject chat, JSONObject metadata) throws JSONException {
        if (metadata == null || namesEffort(chat)) return;
        Object budget = chat.opt("max_tokens");
        if (budget == null || budget == JSONObject.NULL) budget = chat.opt("max_completion_tokens");
        if (budget instanceof Number) {
            double value = ((Number) budget).doubleValue();
            if (Double.isFinite(value) && value > 0 && value <= 1024) return;
        }

        JSONObject reasoning = metadata.optJSONObject("reasoning");
        JSONArray supported = reasoning == null ? null : reasoning.optJSONArray("supportedEfforts");
        List<String> efforts = new ArrayList<String>();
        String fallback = "";
        if (supported != null && supported.length() > 0) {
            for (int i = 0; i < supported.length(); i++) {
                if (supported.opt(i) instanceof String) efforts.add(supported.optString(i));
            }
        } else if (metadata.optBoolean("supportsReasoning", false)) {
            efforts.add("low");
            efforts.add("high");
            efforts.add("max");
            String own = reasoning == null ? "" : reasoning.optString("effort", "");
            if (validEffort(own) && !efforts.contains(own)) efforts.add(own);
            efforts = orderedEfforts(efforts);
        } else {
            return;
        }

        if (reasoning != null) {
            fallback = reasoning.optString("defaultEffort", reasoning.optString("effort", ""));
        }
        if (validEffort(fallback) && efforts.contains(fallback)) {
            chat.put("reasoning_effort", fallback);
        }
    }

    private static List<String> orderedEfforts(List<String> efforts) {
        String[] order = {"low", "medium", "high", "xhigh", "max"};
        List<String> out = new ArrayList<String>();
        for (String candidate : order) {
            if (efforts.contains(candidate)) out.add(candidate);
        }
        return out;
    }

    private static boolean namesEffort(JSONObject chat) {
        if (chat.has("reasoning_effort")) return true;
        JSONObject reasoning = chat.optJSONObject("reasoning");
        return reasoning != null && reasoning.has("effort");
    }

    private static boolean validEffort(String value) {
        return "low".equals(value) || "medium".equals(value) || "high".equals(value)
                || "xhigh".equals(value) || "max".equals(value);
    }

    private static void fitTools(
            JSONObject body,
            Map<String, String> upstreamToClient,
            Map<String, String> clientToUpstream
    ) throws JSONException {
        JSONArray tools = body.optJSONArray("tools");
        if (tools == null || tools.length() == 0) return;

        Set<String> taken = new HashSet<String>();
        for (int i = 0; i < tools.length(); i++) {
            JSONObject function = functionOf(tools.optJSONObject(i));
            String name = function == null ? "" : function.optString("name", "");
            if (VALID_NAME.matcher(name).matches()) taken.add(name);
        }

        for (int i = 0; i < tools.length(); i++) {
            JSONObject function = functionOf(tools.optJSONObject(i));
            if (function == null) continue;
            String name = function.optString("name", "");
            if (function.has("name") && function.opt("name") instanceof String
                    && !VALID_NAME.matcher(name).matches()) {
                if (clientToUpstream.containsKey(name)) {
                    throw new IllegalArgumentException(
                            "duplicate WorkBuddy tool name cannot be mapped safely");
                }
                String safe = safeName(name, taken);
                function.put("name", safe);
                upstreamToClient.put(safe, name);
                clientToUpstream.put(name, safe);
            }
            if (function.has("parameters")) {
                Object rawSchema = function.opt("parameters");
                JSONObject schema = rawSchema instanceof JSONObject
                        ? (JSONObject) rawSchema
                        : new JSONObject().put("type", "object").put("properties", new JSONObject());
                fitSchemaSyntax(schema, 0);
                fitSchemaShape(schema, 0);
                typeObjectUnions(schema, schema, 0);
                objectRoot(schema, schema, 0);
                function.put("parameters", schema);
            }
        }
    }

    private static JSONObject functionOf(JSONObject tool) {
        return tool == null ? null : tool.optJSONObject("function");
    }

    private static String safeName(String original, Set<String> taken) {
        String base = original.replaceAll("[^A-Za-z0-9_-]", "_");
        if (base.isEmpty()) base = "tool";
        String candidate = base;
        for (int suffix = 2; taken.contains(candidate); suffix++) {
            candidate = base + "_" + suffix;
        }
        taken.add(candidate);
        return candidate;
    }

    private static void normalizeToolChoice(
            JSONObject body,
            Map<String, String> clientToUpstream
    ) throws JSONException {
        if (!body.has("tool_choice")) return;
        Object raw = body.opt("tool_choice");
        if (raw instanceof String) {
            String choice = ((String) raw).trim();
            if ("none".equalsIgnoreCase(choice)) {
                body.remove("tool_choice");
                body.remove("tools");
                body.remove("functions");
            } else if (clientToUpstream.containsKey(choice)) {
                body.put("tool_choice", clientToUpstream.get(choice));
            }
            return;
        }
        if (!(raw instanceof JSONObject)) {
            body.remove("tool_choice");
            return;
        }
        JSONObject object = (JSONObject) raw;
        String type = object.optString("type", "").trim().toLowerCase(Locale.ROOT);
        if ("none".equals(type)) {
            body.remove("tool_choice");
            body.remove("tools");
            body.remove("functions");
            return;
        }
        if ("auto".equals(type) || "required".equals(type)) {
            body.put("tool_choice", type);
            return;
        }
        if ("function".equals(type)) {
            JSONObject function = object.optJSONObject("function");
            String original = function == null ? "" : function.optString("name", "").trim();
            String name = clientToUpstream.containsKey(original)
                    ? clientToUpstream.get(original)
                    : original;
            body.put("tool_choice", name.isEmpty() ? "auto" : name);
            return;
        }
        body.remove("tool_choice");
    }

    private static void renameHistory(JSONObject body, Map<String, String> clientToUpstream) throws JSONException {
        JSONArray messages = body.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) continue;
            JSONArray calls = message.optJSONArray("tool_calls");
            for (int j = 0; calls != null && j < calls.length(); j++) {
                JSONObject call = calls.optJSONObject(j);
                JSONObject function = call == null ? null : call.optJSONObject("function");
                if (function == null || !clientToUpstream.containsKey(function.optString("name", ""))) {
                    continue;
                }
                function.put("name", clientToUpstream.get(function.optString("name", "")));
            }
            if ("tool".equals(message.optString("role"))
                    && clientToUpstream.containsKey(message.optString("name", ""))) {
                message.put("name", clientToUpstream.get(message.optString("name", "")));
            }
        }
    }

    private static void fitSchemaSyntax(Object value, int depth) throws JSONException {
        if (depth > MAX_SCHEMA_DEPTH) return;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) fitSchemaSyntax(array.opt(i), depth + 1);
            return;
        }
        if (!(value instanceof JSONObject)) return;
        JSONObject schema = (JSONObject) value;

        Object pattern = schema.opt("pattern");
        if (pattern instanceof String) schema.put("pattern", escapeNul((String) pattern));

        Object items = schema.opt("items");
        if (items instanceof JSONArray) {
            JSONArray array = (JSONArray) items;
            JSONArray valid = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                if (item instanceof JSONObject || item instanceof JSONArray) valid.put(item);
            }
            Object merged;
            if (valid.length() == 0) merged = new JSONObject();
            else if (valid.length() == 1) merged = valid.opt(0);
            else merged = new JSONObject().put("anyOf", valid);
            schema.put("items", merged);
            schema.remove("additionalItems");
        }

        Iterator<String> keys = schema.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object child = schema.opt(key);
            if (child instanceof JSONObject && Arrays.asList(SUB_MAP).contains(key)) {
                JSONObject map = (JSONObject) child;
                Iterator<String> names = map.keys();
                while (names.hasNext()) fitSchemaSyntax(map.opt(names.next()), depth + 2);
            } else if (!DATA_VALUES.contains(key)) {
                fitSchemaSyntax(child, depth + 1);
            }
        }
    }

    // Rewrites a standalone "\0" regex escape (not followed by another digit) as "\u0000".
    private static String escapeNul(String pattern) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '\\' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char next = pattern.charAt(i + 1);
            if (next == '\\') {
                out.append("\\\\");
                i++;
            } else if (next == '0' && (i + 2 >= pattern.length()
                    || !Character.isDigit(pattern.charAt(i + 2)))) {
                out.append("\\u0000");
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static void fitSchemaShape(JSONObject schema, int depth) throws JSONException {
        if (depth > MAX_SCHEMA_DEPTH) return;
        normalizeType(schema);

        Object required = schema.opt("required");
        if (schema.has("required")) {
            if (!(required instanceof JSONArray)) {
                schema.remove("required");
            } else {
                JSONArray array = (JSONArray) required;
                JSONArray clean = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    if (array.opt(i) instanceof String) clean.put(array.opt(i));
                }
                if (array.length() != clean.length()) schema.put("required", clean);
            }
        }

        fitEnum(schema);
        for (String key : SUB_ONE) {
            if (!schema.has(key)) continue;
            Object child = schema.opt(key);
            if (child instanceof Boolean && !BOOLEAN_SCHEMA_VALUES.contains(key)) {
                child = Boolean.TRUE.equals(child)
                        ? new JSONObject()
                        : new JSONObject().put("not", new JSONObject());
                schema.put(key, child);
            }
            fitSchemaValue(child, key, depth + 1);
        }
        for (String key : SUB_LIST) fitSchemaValue(schema.opt(key), key, depth + 1);
        for (String key : SUB_MAP) fitSchemaMap(schema.optJSONObject(key), depth + 1);
    }

    private static void fitSchemaMap(JSONObject values, int depth) throws JSONException {
        if (values == null || depth > MAX_SCHEMA_DEPTH) return;
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object child = values.opt(key);
            if (child instanceof Boolean) {
                child = Boolean.TRUE.equals(child)
                        ? new JSONObject()
                        : new JSONObject().put("not", new JSONObject());
                values.put(key, child);
            }
            fitSchemaValue(child, key, depth + 1);
        }
    }

    private static void fitSchemaValue(Object value, String keyword, int depth) throws JSONException {
        if (depth > MAX_SCHEMA_DEPTH) return;
        if (value instanceof JSONObject) {
            fitSchemaShape((JSONObject) value, depth);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                Object child = array.opt(i);
                if (child instanceof Boolean) {
                    child = Boolean.TRUE.equals(child)
                            ? new JSONObject()
                            : new JSONObject().put("not", new JSONObject());
                    array.put(i, child);
                }
                fitSchemaValue(child, keyword, depth + 1);
            }
        }
    }

    private static void normalizeType(JSONObject schema) throws JSONException {
        if (!schema.has("type")) return;
        Object raw = schema.opt("type");
        JSONArray values = raw instanceof JSONArray
                ? (JSONArray) raw
                : new JSONArray().put(raw);
        JSONArray clean = new JSONArray();
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < values.length(); i++) {
            Object item = values.opt(i);
            if (!(item instanceof String)) continue;
            String type = ((String) item).toLowerCase(Locale.ROOT);
            if (TYPES.contains(type) && seen.add(type)) clean.put(type);
        }
        if (clean.length() == 0) schema.remove("type");
        else if (clean.length() == 1) schema.put("type", clean.opt(0));
        else schema.put("type", clean);
    }

    private static void fitEnum(JSONObject schema) throws JSONException {
        if (!schema.has("enum")) return;
        Object raw = schema.opt("enum");
        if (!(raw instanceof JSONArray) || ((JSONArray) raw).length() == 0) {
            schema.remove("enum");
            return;
        }

        Object declared = schema.opt("type");
        List<String> types = new ArrayList<String>();
        if (declared instanceof String) {
            types.add((String) declared);
        } else if (declared instanceof JSONArray) {
            JSONArray array = (JSONArray) declared;
            for (int i = 0; i < array.length(); i++) {
                if (array.opt(i) instanceof String) types.add(array.optString(i));
            }
        }
        int nonNull = 0;
        for (String type : types) {
            if (!"null".equals(type)) nonNull++;
        }
        if (nonNull == 1) return;

        JSONArray values = (JSONArray) raw;
        Map<String, JSONArray> byType = new LinkedHashMap<String, JSONArray>();
        boolean nullSeen = false;
        for (int i = 0; i < values.length(); i++) {
            Object value = values.opt(i);
            String type = jsonType(value);
            if ("null".equals(type)) {
                nullSeen = true;
                continue;
            }
            JSONArray bucket = byType.get(type);
            if (bucket == null) {
                bucket = new JSONArray();
                byType.put(type, bucket);
            }
            bucket.put(value);
        }
        if (byType.containsKey("integer") && byType.containsKey("number")) {
            JSONArray numbers = byType.get("number");
            JSONArray integers = byType.remove("integer");
            for (int i = 0; i < integers.length(); i++) numbers.put(integers.opt(i));
        }

        if (byType.size() <= 1) {
            String single = byType.isEmpty() ? "null" : byType.keySet().iterator().next();
            schema.put("type", nullSeen && !"null".equals(single)
                    ? new JSONArray().put(single).put("null")
                    : single);
            return;
        }

        JSONArray branches = new JSONArray();
        for (Map.Entry<String, JSONArray> entry : byType.entrySet()) {
            branches.put(new JSONObject()
                    .put("type", entry.getKey())
                    .put("enum", entry.getValue()));
        }
        if (nullSeen) branches.put(new JSONObject().put("type", "null"));
        schema.remove("type");
        schema.remove("enum");

        JSONObject branchAnyOf = new JSONObject().put("anyOf", branches);
        JSONArray existing = schema.optJSONArray("anyOf");
        if (existing != null) {
            JSONArray allOf = schema.optJSONArray("allOf");
            if (allOf == null) allOf = new JSONArray();
            allOf.put(new JSONObject().put("anyOf", existing));
            allOf.put(branchAnyOf);
            schema.remove("anyOf");
            schema.put("allOf", allOf);
        } else {
            schema.put("anyOf", branches);
        }
    }

    private static String jsonType(Object value) {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof String) return "string";
        if (value instanceof JSONArray) return "array";
        if (value instanceof JSONObject) return "object";
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return Double.isFinite(number) && number == Math.rint(number)
                    ? "integer"
                    : "number";
        }
        return "null";
    }

    private static void typeObjectUnions(Object value, JSONObject root, int depth) throws JSONException {
        if (depth > MAX_SCHEMA_DEPTH) return;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) typeObjectUnions(array.opt(i), root, depth + 1);
            return;
        }
        if (!(value instanceof JSONObject)) return;

        JSONObject schema = (JSONObject) value;
        JSONArray oneOf = schema.optJSONArray("oneOf");
        if (!schema.has("type") && oneOf != null && oneOf.length() > 0) {
            boolean objectOnly = true;
            for (int i = 0; i < oneOf.length(); i++) {
                if (!objectBranch(root, oneOf.opt(i), new HashSet<String>(), 0)) {
                    objectOnly = false;
                    break;
                }
            }
            if (objectOnly) schema.put("type", "object");
        }
        for (String key : SUB_ONE) typeObjectUnions(schema.opt(key), root, depth + 1);
        for (String key : SUB_LIST) typeObjectUnions(schema.opt(key), root, depth + 1);
        for (String key : SUB_MAP) {
            JSONObject values = schema.optJSONObject(key);
            if (values == null) continue;
            Iterator<String> names = values.keys();
            while (names.hasNext()) typeObjectUnions(values.opt(names.next()), root, depth + 1);
        }
        if (depth == 0) objectRoot(schema, root, 0);
    }

    private static boolean objectBranch(
            JSONObject root,
            Object value,
            Set<String> refs,
            int depth
    ) throws JSONException {
        if (!(value instanceof JSONObject) || depth > 16) return false;
        JSONObject branch = (JSONObject) value;
        if (branch.has("type")) return "object".equals(branch.optString("type", ""));
        String ref = branch.optString("$ref", "");
        if (!ref.startsWith("#/") || !refs.add(ref)) return false;
        JSONObject resolved = localRef(root, ref);
        return resolved != null && resolved != branch
                && objectBranch(root, resolved, refs, depth + 1);
    }

    private static JSONObject localRef(JSONObject root, String ref) {
        if (root == null || ref == null || !ref.startsWith("#/")) return null;
        Object current = root;
        String[] parts = ref.substring(2).split("/");
        for (String part : parts) {
            String key = part.replace("~1", "/").replace("~0", "~");
            if (current instanceof JSONObject) {
                current = ((JSONObject) current).opt(key);
            } else if (current instanceof JSONArray) {
                try {
                    current = ((JSONArray) current).opt(Integer.parseInt(key));
                } catch (Exception e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return current instanceof JSONObject ? (JSONObject) current : null;
    }

    private static boolean objectRoot(JSONObject schema, JSONObject root, int depth) throws JSONException {
        if (depth > 8) return false;
        JSONArray allOf = schema.optJSONArray("allOf");
        JSONArray anyOf = schema.optJSONArray("anyOf");
        JSONArray oneOf = schema.optJSONArray("oneOf");
        if ("object".equals(schema.optString("type", "")) && allOf == null
                && anyOf == null && oneOf == null) return false;

        JSONObject properties = schema.optJSONObject("properties");
        if (properties == null) properties = new JSONObject();
        JSONArray required = schema.optJSONArray("required");
        if (required == null) required = new JSONArray();

        for (int i = 0; allOf != null && i < allOf.length(); i++) {
            JSONObject branch = materializeBranch(root, allOf.opt(i), depth);
            if (branch == null) continue;
            JSONObject branchProps = branch.optJSONObject("properties");
            if (branchProps != null) copyMissing(properties, branchProps);
            appendStrings(required, branch.optJSONArray("required"));
        }

        List<JSONObject> alternatives = new ArrayList<JSONObject>();
        collectBranches(root, anyOf, alternatives, depth);
        collectBranches(root, oneOf, alternatives, depth);
        Map<String, List<Object>> missing = new LinkedHashMap<String, List<Object>>();
        for (JSONObject branch : alternatives) {
            JSONObject branchProps = branch.optJSONObject("properties");
            if (branchProps == null) continue;
            Iterator<String> names = branchProps.keys();
            while (names.hasNext()) {
                String name = names.next();
                if (properties.has(name)) continue;
                Object definition = branchProps.opt(name);
                List<Object> definitions = missing.get(name);
                if (definitions == null) {
                    definitions = new ArrayList<Object>();
                    missing.put(name, definitions);
                }
                boolean duplicate = false;
                for (Object existing : definitions) {
                    if (jsonSimilar(existing, definition)) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) definitions.add(definition);
            }
        }
        for (Map.Entry<String, List<Object>> property : missing.entrySet()) {
            List<Object> definitions = property.getValue();
            if (definitions.size() == 1) {
                properties.put(property.getKey(), definitions.get(0));
            } else {
                JSONArray united = new JSONArray();
                for (Object definition : definitions) united.put(definition);
                properties.put(property.getKey(), new JSONObject().put("anyOf", united));
            }
        }
        if (!alternatives.isEmpty()) {
            JSONObject firstProps = alternatives.get(0).optJSONObject("properties");
            if (firstProps != null) {
                Iterator<String> names = firstProps.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    boolean everywhere = true;
                    for (JSONObject branch : alternatives) {
                        JSONObject branchProps = branch.optJSONObject("properties");
                        if (branchProps == null || !branchProps.has(name)
                                || !contains(branch.optJSONArray("required"), name)) {
                            everywhere = false;
                            break;
                        }
                    }
                    if (everywhere && !contains(required, name)) required.put(name);
                }
            }
        }

        schema.remove("allOf");
        schema.remove("anyOf");
        schema.remove("oneOf");
        schema.put("type", "object");
        schema.put("properties", properties);
        JSONArray cleanRequired = new JSONArray();
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < required.length(); i++) {
            Object name = required.opt(i);
            if (name instanceof String && properties.has((String) name)
                    && names.add((String) name)) {
                cleanRequired.put(name);
            }
        }
        if (cleanRequired.length() > 0) schema.put("required", cleanRequired);
        else schema.remove("required");
        return true;
    }

    private static void collectBranches(
            JSONObject root,
            JSONArray branches,
            List<JSONObject> out,
            int depth
    ) throws JSONException {
        for (int i = 0; branches != null && i < branches.length(); i++) {
            JSONObject branch = materializeBranch(root, branches.opt(i), depth);
            if (branch == null) continue;
            if ("object".equals(branch.optString("type", ""))
                    || branch.opt("properties") instanceof JSONObject) {
                out.add(branch);
            }
        }
    }

    private static JSONObject materializeBranch(JSONObject root, Object value, int depth) throws JSONException {
        if (!(value instanceof JSONObject)) return null;
        JSONObject branch = (JSONObject) value;
        String ref = branch.optString("$ref", "");
        if (ref.startsWith("#/")) {
            branch = localRef(root, ref);
            if (branch == null) return null;
        }
        if (depth >= 8 || (!(branch.opt("allOf") instanceof JSONArray)
                && !(branch.opt("anyOf") instanceof JSONArray)
                && !(branch.opt("oneOf") instanceof JSONArray))) {
            return branch;
        }
        JSONObject copy = new JSONObject(branch.toString());
        objectRoot(copy, root, depth + 1);
        return copy;
    }

    private static void copyMissing(JSONObject target, JSONObject source) throws JSONException {
        Iterator<String> names = source.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (!target.has(name)) target.put(name, source.opt(name));
        }
    }

    private static void appendStrings(JSONArray target, JSONArray source) {
        for (int i = 0; source != null && i < source.length(); i++) {
            if (source.opt(i) instanceof String) target.put(source.opt(i));
        }
    }

    private static boolean contains(JSONArray values, String item) {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (item.equals(values.opt(i))) return true;
        }
        return false;
    }

    private static boolean jsonSimilar(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a instanceof JSONObject && b instanceof JSONObject) {
            return GatewayServer.jsonEquivalent(a, b);
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            return GatewayServer.jsonEquivalent(a, b);
        }
        return a.equals(b);
    }

    private static boolean restoreNames(JSONObject response, Map<String, String> upstreamToClient) throws JSONException {
        boolean changed = false;
        JSONArray choices = response.optJSONArray("choices");
        for (int i = 0; choices != null && i < choices.length(); i++) {
            JSONObject choice = choices.optJSONObject(i);
            if (choice == null) continue;
            changed |= restoreCalls(choice.optJSONObject("message"), upstreamToClient);
            changed |= restoreCalls(choice.optJSONObject("delta"), upstreamToClient);
        }
        return changed;
    }

    private static boolean restoreCalls(
            JSONObject message,
            Map<String, String> upstreamToClient
    ) throws JSONException {
        boolean changed = false;
        JSONArray calls = message == null ? null : message.optJSONArray("tool_calls");
        for (int i = 0; calls != null && i < calls.length(); i++) {
            JSONObject call = calls.optJSONObject(i);
            JSONObject function = call == null ? null : call.optJSONObject("function");
            if (function == null) continue;
            String upstream = function.optString("name", "");
            String client = upstreamToClient.get(upstream);
            if (client != null) {
                function.put("name", client);
                changed = true;
            }
        }
        return changed;
    }

    private static String restoreSseEvent(String event, Map<String, String> upstreamToClient) {
        String[] lines = event.split("\n", -1);
        StringBuilder data = new StringBuilder();
        for (String rawLine : lines) {
            String line = rawLine.endsWith("\r")
                    ? rawLine.substring(0, rawLine.length() - 1)
                    : rawLine;
            if (!line.startsWith("data:")) continue;
            if (data.length() > 0) data.append('\n');
            String value = line.substring(5);
            if (value.startsWith(" ")) value = value.substring(1);
            data.append(value);
        }
        if (data.length() == 0 || "[DONE]".contentEquals(data)) return event;
        try {
            JSONObject chunk = new JSONObject(data.toString());
            if (!restoreNames(chunk, upstreamToClient)) return event;
            StringBuilder rebuilt = new StringBuilder(event.length() + 16);
            boolean wroteData = false;
            for (int i = 0; i < lines.length; i++) {
                String rawLine = lines[i];
                String line = rawLine.endsWith("\r")
                        ? rawLine.substring(0, rawLine.length() - 1)
                        : rawLine;
                if (line.startsWith("data:")) {
                    if (!wroteData) {
                        rebuilt.append("data: ").append(chunk.toString());
                        wroteData = true;
                    }
                } else {
                    rebuilt.append(line);
                }
                if (i < lines.length - 1) rebuilt.append('\n');
            }
            return rebuilt.toString();
        } catch (Exception e) {
            return event;
        }
    }

    // Returns the index just past the blank line ending the next SSE event, or -1 if none is complete.
    private static int eventEnd(CharSequence text, int start) {
        int lineStart = start;
        for (int i = start; i < text.length(); i++) {
            if (text.charAt(i) != '\n') continue;
            boolean blank = i == lineStart || (i == lineStart + 1
                    && text.charAt(lineStart) == '\r');
            if (blank) return i + 1;
            lineStart = i + 1;
        }
        return -1;
    }

    public static final class Prepared {
        private final JSONObject body;
        private final String originalJson;
        private final Map<String, String> upstreamToClient;
        private final Map<String, String> clientToUpstream;

        private Prepared(
                JSONObject body,
                String originalJson,
                Map<String, String> upstreamToClient,
                Map<String, String> clientToUpstream
        ) {
            this.body = body;
            this.originalJson = originalJson;
            this.upstreamToClient = Collections.unmodifiableMap(
                    new LinkedHashMap<String, String>(upstreamToClient));
            this.clientToUpstream = Collections.unmodifiableMap(
                    new LinkedHashMap<String, String>(clientToUpstream));
        }

        public JSONObject body() throws JSONException { return new JSONObject(body.toString()); }
        public Map<String, String> upstreamToClientNames() { return upstreamToClient; }
        public Map<String, String> clientToUpstreamNames() { return clientToUpstream; }
        public boolean changed() { return !body.toString().equals(originalJson); }

        public String restoreJsonResponse(String response) {
            if (response == null || upstreamToClient.isEmpty()) return response;
            try {
                JSONObject parsed = new JSONObject(response);
                return restoreNames(parsed, upstreamToClient) ? parsed.toString() : response;
            } catch (Exception e) {
                return response;
            }
        }

        public String restoreSseResponse(String response) {
            if (response == null || upstreamToClient.isEmpty()) return response;
            return new SseRestorer(upstreamToClient).feed(response, true);
        }

        public SseRestorer newSseRestorer() { return new SseRestorer(upstreamToClient); }

        public String restoreResponse(String contentType, String body) {
            String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
            if (type.contains("text/event-stream")) return restoreSseResponse(body);
            if (type.contains("json")) return restoreJsonResponse(body);
            return body;
        }
    }

    public static final class SseRestorer {
        private final Map<String, String> names;
        private final StringBuilder pending = new StringBuilder();
        private boolean finished;

        private SseRestorer(Map<String, String> names) { this.names = names; }

        public synchronized String feed(String chunk, boolean endOfInput) {
            if (finished) throw new IllegalStateException("SSE restorer is already finished");
            if (names.isEmpty()) {
                if (endOfInput) finished = true;
                return chunk == null ? "" : chunk;
            }
            if (chunk != null) pending.append(chunk);
            StringBuilder output = new StringBuilder();
            int scan = 0;
            while (true) {
                int end = eventEnd(pending, scan);
                if (end < 0) {
                    if (scan > 0) pending.delete(0, scan);
                    if (pending.length() > MAX_SSE_EVENT_CHARS) {
                        throw new IllegalArgumentException(
                                "WorkBuddy SSE event exceeds compatibility limit");
                    }
                    if (endOfInput) {
                        if (pending.length() > 0) {
                            output.append(restoreSseEvent(pending.toString(), names));
                        }
                        pending.setLength(0);
                        finished = true;
                    }
                    return output.toString();
                }
                output.append(restoreSseEvent(pending.substring(scan, end), names));
                scan = end;
            }
        }
    }
}
