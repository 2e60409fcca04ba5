/*
 * Adapts tool-calling chat requests for a backend that only exchanges plain text messages. prepare
 * checks the tool declarations and tool_choice, turns earlier tool calls and tool results into
 * ordinary text turns, and wraps the history in a system instruction that describes a JSON reply
 * format. parse reads the model's reply text back into structured tool calls and checks each call
 * against its declared schema. complete chains prepare, the backend call and parse, and retries
 * once when a tool call was forced but none came back. bufferedStream renders a finished result as
 * server-sent-event chunks. The class has no fields, so all state lives in each call's arguments.
 */
package com.ralvevio.allin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class CatPawToolBridge {
    /**
     * Normalised tool_choice. mode ends as one of auto, none, required or named, and name is set
     * only for named.
     */
    private static final class Choice {
        String mode = "auto";
        String name;
    }

    private CatPawToolBridge() {}

    /**
     * Accepts null, a bare string or an object, and throws on any other type. For example, "any"
     * becomes required, "search" becomes named with name search, and
     * {"type":"function","function":{"name":"x"}} becomes named x. An object without a type falls
     * back to auto, and an object with an unknown type such as "foo" is rejected by the whitelist
     * check below.
     */
    private static Choice choice(Object raw) {
        Choice t = new Choice();
        if (raw == null || raw == JSONObject.NULL) return t;
        if (raw instanceof String) {
            String s = (String) raw;
            if ("none".equals(s) || "auto".equals(s) || "required".equals(s) || "any".equals(s)) t.mode = s;
            else { t.mode = "named"; t.name = s; }
        } else if (raw instanceof JSONObject) {
            JSONObject o = (JSONObject) raw;
            t.mode = o.optString("type", "auto");
            // For tool or function objects the name comes from the nested function object when
            // there is one, otherwise from a top-level name.
            if ("tool".equals(t.mode) || "function".equals(t.mode)) {
                JSONObject f = o.optJSONObject("function");
                t.name = f == null ? o.optString("name", "") : f.optString("name", "");
                t.mode = "named";
            }
        } else throw new IllegalArgumentException("invalid tool_choice");
        // The any alias is folded into required for both the string and the object form, before
        // the whitelist check runs.
        if ("any".equals(t.mode)) t.mode = "required";
        if (!"auto".equals(t.mode) && !"none".equals(t.mode) && !"required".equals(t.mode) && !"named".equals(t.mode)) {
            throw new IllegalArgumentException("invalid tool_choice");
        }
        // A forced tool with a blank name is rejected here. For example, {"type":"function"}
        // yields name "" and throws.
        if ("named".equals(t.mode) && (t.name == null || t.name.trim().isEmpty())) {
            throw new IllegalArgumentException("missing tool name");
        }
        return t;
    }

    /**
     * Handles both wrapped declarations ({"type":"function","function":{...}}) and flat ones that
     * carry name and schema at the top level.
     */
    private static JSONObject functionOf(JSONObject tool) {
        JSONObject f = tool.optJSONObject("function");
        return f == null ? tool : f;
    }

    private static String nameOf(JSONObject tool) {
        return functionOf(tool).optString("name", "");
    }

    /**
     * Looks for the schema in function.parameters, then top-level input_schema, then top-level
     * parameters. A missing schema becomes an empty object, and validateValue then accepts any
     * value for it.
     */
    private static JSONObject schemaOf(JSONObject tool) {
        JSONObject f = functionOf(tool);
        JSONObject s = f.optJSONObject("parameters");
        if (s == null) s = tool.optJSONObject("input_schema");
        if (s == null) s = tool.optJSONObject("parameters");
        return s == null ? new JSONObject() : s;
    }

    /**
     * Keys the map by the lower-cased name, so lookups ignore case and "Search" and "search" count
     * as duplicates. One bad entry (not an object, a type other than function, a blank name, or an
     * invalid schema) rejects the whole list. Null tools give an empty map.
     */
    private static Map<String, JSONObject> declarations(JSONArray tools) {
        Map<String, JSONObject> out = new HashMap<>();
        if (tools == null) return out;
        for (int i = 0; i < tools.length(); i++) {
            JSONObject t = tools.optJSONObject(i);
            if (t == null || (t.has("type") && !"function".equals(t.optString("type")))) {
                throw new IllegalArgumentException("invalid tool declaration");
            }
            String n = nameOf(t);
            // Map.put returns the previous value, so a non-null result means the lower-cased name
            // was already taken.
            if (n.trim().isEmpty() || out.put(n.toLowerCase(Locale.ROOT), t) != null) {
                throw new IllegalArgumentException("invalid or duplicate tool name");
            }
            validateSchemaDefinition(schemaOf(t), 0);
        }
        return out;
    }

    /**
     * With a forced tool, the requested name is resolved case-insensitively and replaced by the
     * declared spelling. For example, "SEARCH" against a declared "Search" becomes "Search", which
     * lets parse compare names exactly. The none and auto modes pass even when no tools are
     * declared.
     */
    private static Choice validate(JSONArray tools, Object raw) {
        Choice c = choice(raw);
        Map<String, JSONObject> names = declarations(tools);
        if (("required".equals(c.mode) || "named".equals(c.mode)) && names.isEmpty()) {
            throw new IllegalArgumentException("tool choice requires tools");
        }
        if ("named".equals(c.mode)) {
            JSONObject t = names.get(c.name.toLowerCase(Locale.ROOT));
            if (t == null) throw new IllegalArgumentException("unknown forced tool");
            c.name = nameOf(t);
        }
        return c;
    }

    /**
     * Checks the structure of only type, required, properties, items and additionalProperties, and
     * ignores all other keywords. depth grows by one for each nested properties, items or
     * additionalProperties schema, and nesting past 32 levels is rejected. This validation lets
     * validateValue assume well-formed types later.
     */
    private static void validateSchemaDefinition(JSONObject s, int depth) {
        if (depth > 32) throw new IllegalArgumentException("tool schema too deep");
        Object type = s.opt("type");
        if (type != null && type != JSONObject.NULL) {
            if (type instanceof String) validateTypeName((String) type);
            else if (type instanceof JSONArray) {
                JSONArray types = (JSONArray) type;
                // An empty type array is rejected; otherwise every entry must be a string naming a
                // supported type.
                if (types.length() == 0) throw new IllegalArgumentException("empty schema type");
                for (int i = 0; i < types.length(); i++) {
                    Object one = types.opt(i);
                    if (!(one instanceof String)) throw new IllegalArgumentException("invalid schema type");
                    validateTypeName((String) one);
                }
            } else throw new IllegalArgumentException("invalid schema type");
        }
        Object required = s.opt("required");
        if (required != null && required != JSONObject.NULL) {
            if (!(required instanceof JSONArray)) throw new IllegalArgumentException("invalid schema required");
            // Required names must be unique strings, so ["a","a"] or [1] throws. They are not
            // checked against the properties.
            Set<String> names = new HashSet<>();
            JSONArray list = (JSONArray) required;
            for (int i = 0; i < list.length(); i++) {
                Object one = list.opt(i);
                if (!(one instanceof String) || !names.add((String) one)) {
                    throw new IllegalArgumentException("invalid schema required");
                }
            }
        }
        Object properties = s.opt("properties");
        if (properties != null && properties != JSONObject.NULL) {
            if (!(properties instanceof JSONObject)) throw new IllegalArgumentException("invalid schema properties");
            JSONObject props = (JSONObject) properties;
            Iterator<String> it = props.keys();
            while (it.hasNext()) {
                String name = it.next();
                JSONObject child = props.optJSONObject(name);
                // Every property value must itself be a schema object; for example, a bare true as
                // a property schema is rejected.
                if (child == null) throw new IllegalArgumentException("invalid property schema");
                validateSchemaDefinition(child, depth + 1);
            }
        }
        Object items = s.opt("items");
        if (items != null && items != JSONObject.NULL) {
            if (!(items instanceof JSONObject)) throw new IllegalArgumentException("invalid schema items");
            validateSchemaDefinition((JSONObject) items, depth + 1);
        }
        Object additional = s.opt("additionalProperties");
        // additionalProperties may be absent, null, a boolean or a schema object; only the object
        // form is checked recursively.
        if (additional instanceof JSONObject) validateSchemaDefinition((JSONObject) additional, depth + 1);
        else if (additional != null && additional != JSONObject.NULL && !(additional instanceof Boolean)) {
            throw new IllegalArgumentException("invalid additionalProperties");
        }
    }

    private static void validateTypeName(String type) {
        if (!"object".equals(type) && !"array".equals(type) && !"string".equals(type) && !"number".equals(type)
                && !"integer".equals(type) && !"boolean".equals(type) && !"null".equals(type)) {
            throw new IllegalArgumentException("unsupported schema type");
        }
    }

    /**
     * A string is returned unchanged. An array of text parts is joined with no separator, so
     * [{"type":"text","text":"a"},{"type":"text","text":"b"}] gives "ab". Null, a missing value or
     * any non-text part throws.
     */
    private static String textContent(Object content) {
        if (content instanceof String) return (String) content;
        if (!(content instanceof JSONArray)) throw new IllegalArgumentException("CatPaw supports text content only");
        StringBuilder b = new StringBuilder();
        JSONArray parts = (JSONArray) content;
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            if (p == null || !"text".equals(p.optString("type")) || !(p.opt("text") instanceof String)) {
                throw new IllegalArgumentException("CatPaw supports text content only");
            }
            b.append(p.optString("text"));
        }
        return b.toString();
    }

    /**
     * The id must be a non-blank string; a numeric id is rejected.
     */
    private static void requireCallId(Object id) {
        if (!(id instanceof String) || ((String) id).trim().isEmpty()) {
            throw new IllegalArgumentException("missing tool call id");
        }
    }

    /**
     * Used only to show history calls as text, so the result is not checked against any schema.
     * Null or blank input becomes "{}", a string is kept trimmed even if it is not JSON, and
     * numbers and booleans use String.valueOf.
     */
    private static String renderArguments(Object raw) {
        if (raw == null || raw == JSONObject.NULL) return "{}";
        if (raw instanceof String) {
            String s = ((String) raw).trim();
            return s.isEmpty() ? "{}" : s;
        }
        if (raw instanceof JSONObject || raw instanceof JSONArray) return raw.toString();
        if (raw instanceof Number || raw instanceof Boolean) return String.valueOf(raw);
        throw new IllegalArgumentException("invalid tool arguments");
    }

    /**
     * A string must first pass BoundedStrictJson.run and then parse as a JSON object. Any failure,
     * including array text such as "[1]", is reported as invalid tool arguments JSON.
     */
    private static JSONObject parseArguments(Object raw) {
        if (raw instanceof JSONObject) return (JSONObject) raw;
        if (!(raw instanceof String)) throw new IllegalArgumentException("tool arguments must be an object");
        try {
            new BoundedStrictJson((String) raw).run();
            return new JSONObject((String) raw);
        } catch (Exception exception) {
            throw new IllegalArgumentException("invalid tool arguments JSON");
        }
    }

    /**
     * Null matches only the null type. number requires a finite value, and integer also requires a
     * whole value, so 3.0 passes while 3.5 and NaN fail.
     */
    private static boolean typeMatches(Object value, String type) {
        if ("null".equals(type)) return value == null || value == JSONObject.NULL;
        if (value == null || value == JSONObject.NULL) return false;
        if ("object".equals(type)) return value instanceof JSONObject;
        if ("array".equals(type)) return value instanceof JSONArray;
        if ("string".equals(type)) return value instanceof String;
        if ("boolean".equals(type)) return value instanceof Boolean;
        if ("number".equals(type)) return value instanceof Number && Double.isFinite(((Number) value).doubleValue());
        if ("integer".equals(type)) {
            return value instanceof Number && Double.isFinite(((Number) value).doubleValue())
                    && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue());
        }
        return false;
    }

    /**
     * declaredType is either a String or a JSONArray of strings, because every schema reaching
     * here went through validateSchemaDefinition in declarations, or had "object" supplied by
     * validateValue.
     */
    private static boolean matchesDeclaredType(Object value, Object declaredType) {
        if (declaredType instanceof String) return typeMatches(value, (String) declaredType);
        JSONArray candidates = (JSONArray) declaredType;
        for (int i = 0; i < candidates.length(); i++) {
            if (typeMatches(value, candidates.optString(i))) return true;
        }
        return false;
    }

    /**
     * The type is checked first. A schema with properties or required but no type is treated as an
     * object schema, so a string value fails against it. For objects, required keys must be
     * present (a key holding JSON null still counts) and each key is checked against its property
     * schema. Keys without a property schema are rejected when additionalProperties is false,
     * checked against it when it is a schema, and accepted otherwise. For arrays, each element is
     * checked against items.
     */
    private static void validateValue(Object value, JSONObject schema, int depth) {
        if (depth > 32) throw new IllegalArgumentException("tool arguments too deep");
        Object declaredType = schema.opt("type");
        if ((declaredType == null || declaredType == JSONObject.NULL)
                && (schema.has("properties") || schema.has("required"))) declaredType = "object";
        if (declaredType != null && declaredType != JSONObject.NULL && !matchesDeclaredType(value, declaredType)) {
            throw new IllegalArgumentException("tool argument type mismatch");
        }
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            JSONArray required = schema.optJSONArray("required");
            if (required != null) for (int i = 0; i < required.length(); i++) {
                // validateSchemaDefinition has already ensured each entry is a string, so an empty
                // name can only come from an empty string in the list.
                String name = required.optString(i, "");
                if (name.isEmpty() || !obj.has(name)) {
                    throw new IllegalArgumentException("missing required tool argument");
                }
            }
            JSONObject props = schema.optJSONObject("properties");
            Object additional = schema.opt("additionalProperties");
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject child = props == null ? null : props.optJSONObject(key);
                if (child != null) validateValue(obj.opt(key), child, depth + 1);
                else if (Boolean.FALSE.equals(additional)) {
                    throw new IllegalArgumentException("unexpected tool argument");
                } else if (additional instanceof JSONObject) {
                    validateValue(obj.opt(key), (JSONObject) additional, depth + 1);
                }
            }
        } else if (value instanceof JSONArray) {
            JSONObject items = schema.optJSONObject("items");
            if (items != null) {
                JSONArray arr = (JSONArray) value;
                for (int i = 0; i < arr.length(); i++) {
                    validateValue(arr.opt(i), items, depth + 1);
                }
            }
        }
    }

    private static void validateArguments(JSONObject arguments, JSONObject tool) {
        validateValue(arguments, schemaOf(tool), 0);
    }

    /**
     * Builds the system text that tells the model how to reply with JSON, shaped by the mode. Each
     * tool is listed with its function description, then its top-level description, then "No
     * description", followed by its schema as JSON.
     */
    private static String instruction(JSONArray tools, Choice choice) throws JSONException {
        StringBuilder b = new StringBuilder();
        b.append("You can call tools using a strict JSON text response. When calling tools, return JSON only, without prose. ")
                .append("Use exactly: {\"tool_calls\":[{\"name\":\"ToolName\",\"arguments\":{\"arg\":\"value\"}}]}.\n");
        if ("required".equals(choice.mode)) {
            b.append("tool_choice=required: a tool call is required now; plain text is invalid.\n");
        } else if ("named".equals(choice.mode)) {
            b.append("tool_choice forces tool \"").append(choice.name).append("\": call ONLY this tool; plain text is invalid.\n");
        } else {
            b.append("Call tools when the request needs them; answer normally for pure conversation.\n");
        }
        b.append("Available tools:\n");
        for (int i = 0; i < tools.length(); i++) {
            JSONObject t = tools.getJSONObject(i);
            JSONObject f = functionOf(t);
            b.append("- ").append(nameOf(t)).append(": ")
                    .append(f.optString("description", t.optString("description", "No description")))
                    .append("; parameters ").append(schemaOf(t).toString()).append('\n');
        }
        return b.toString();
    }

    /**
     * Returns a new message array that uses only the system, user and assistant roles. pending
     * holds the call ids from the latest assistant tool-call turn that have not been answered yet,
     * and usedIds holds every call id seen in the history. For example, an assistant turn calling
     * a and b followed by tool a, tool b and then user is accepted. If user follows only tool a,
     * the method throws unanswered tool call. A reused id in a later turn throws duplicate tool
     * call id.
     */
    public static JSONArray prepare(JSONArray source, JSONArray tools, Object rawChoice) throws Exception {
        Choice c = validate(tools, rawChoice);
        if (source == null || source.length() == 0) throw new IllegalArgumentException("missing messages");
        Map<String, JSONObject> names = declarations(tools);
        Set<String> pending = new HashSet<>();
        Set<String> usedIds = new HashSet<>();
        JSONArray out = new JSONArray();
        // In none mode, and when no tools are declared, no instruction is added. Calls in the
        // history are still resolved against the declarations, so history calls with no tools
        // throw unknown tool in history.
        boolean hasTools = tools != null && tools.length() > 0 && !"none".equals(c.mode);
        String instruction = hasTools ? instruction(tools, c) : "";
        if (hasTools) out.put(new JSONObject().put("role", "system").put("content", instruction));
        for (int i = 0; i < source.length(); i++) {
            JSONObject m = source.optJSONObject(i);
            if (m == null) throw new IllegalArgumentException("invalid message");
            String role = m.optString("role", "");
            // Each tool result becomes a user turn prefixed with its call id, because the output
            // has no tool role; the result must answer a pending id.
            if ("tool".equals(role)) {
                Object id = m.opt("tool_call_id");
                requireCallId(id);
                String callId = (String) id;
                if (!pending.remove(callId)) throw new IllegalArgumentException("orphan or duplicate tool result");
                out.put(new JSONObject().put("role", "user")
                        .put("content", "Tool result for " + callId + ":\n" + textContent(m.opt("content"))));
                continue;
            } else if (m.has("tool_call_id")) {
                throw new IllegalArgumentException("tool_call_id requires tool role");
            }
            // isNull is true for a missing key, so only a present, non-null function_call is
            // rejected.
            if (!m.isNull("function_call")) throw new IllegalArgumentException("legacy function history unsupported");
            JSONArray calls = m.optJSONArray("tool_calls");
            // A tool_calls value that is present but not an array is rejected. A null or empty
            // array falls through, and the message is handled as ordinary text.
            if (!m.isNull("tool_calls") && calls == null) throw new IllegalArgumentException("invalid tool_calls");
            if (calls != null && calls.length() > 0) {
                if (!"assistant".equals(role)) throw new IllegalArgumentException("tool calls require assistant role");
                // A new tool-call turn cannot start while calls from the previous turn are still
                // unanswered.
                if (!pending.isEmpty()) throw new IllegalArgumentException("unanswered tool call");
                String assistantContent = "";
                Object content = m.opt("content");
                if (content != null && content != JSONObject.NULL) assistantContent = textContent(content);
                StringBuilder flattened = new StringBuilder(assistantContent);
                for (int ci = 0; ci < calls.length(); ci++) {
                    JSONObject call = calls.optJSONObject(ci);
                    if (call == null) throw new IllegalArgumentException("invalid tool call");
                    Object id = call.opt("id");
                    requireCallId(id);
                    String callId = (String) id;
                    if (!usedIds.add(callId) || !pending.add(callId)) {
                        throw new IllegalArgumentException("duplicate tool call id");
                    }
                    if (call.has("type") && !"function".equals(call.optString("type"))) {
                        throw new IllegalArgumentException("invalid tool call type");
                    }
                    JSONObject function = call.optJSONObject("function");
                    if (function == null) throw new IllegalArgumentException("invalid function call");
                    String rawName = function.optString("name", "");
                    JSONObject tool = names.get(rawName.toLowerCase(Locale.ROOT));
                    if (tool == null) throw new IllegalArgumentException("unknown tool in history");
                    // The arguments key is used when present, even with a null value; input is
                    // read only when arguments is absent.
                    Object rawArgs = function.has("arguments") ? function.opt("arguments") : function.opt("input");
                    String args = renderArguments(rawArgs);
                    if (flattened.length() > 0) flattened.append('\n');
                    // Calls are appended after any assistant text, one per line. For example,
                    // "Checking." with get_weather {"city":"Oslo"} gives "Checking.\nTool call
                    // requested: get_weather {"city":"Oslo"}", using the declared tool spelling.
                    flattened.append("Tool call requested: ").append(nameOf(tool)).append(' ').append(args);
                }
                out.put(new JSONObject().put("role", "assistant").put("content", flattened.toString()));
                continue;
            }
            if (!pending.isEmpty()) throw new IllegalArgumentException("unanswered tool call");
            if (!"system".equals(role) && !"developer".equals(role) && !"user".equals(role) && !"assistant".equals(role)) {
                throw new IllegalArgumentException("unsupported role");
            }
            String content = textContent(m.opt("content"));
            // The developer role is sent as system, and every other accepted role keeps its name.
            out.put(new JSONObject().put("role", "developer".equals(role) ? "system" : role).put("content", content));
        }
        if (!pending.isEmpty()) throw new IllegalArgumentException("unanswered tool call");
        // The same instruction is appended again after the history, so it is both the first and
        // the last message.
        if (hasTools) out.put(new JSONObject().put("role", "system").put("content", instruction));
        // Any non-null reason from CatPawAuth.unsupportedReason for the built array rejects the
        // whole request.
        if (CatPawAuth.unsupportedReason(out, null) != null) throw new IllegalArgumentException("unsupported message");
        return out;
    }

    /**
     * The name is taken from function.name when it is non-empty, else from a top-level name, else
     * from a top-level tool; it is empty when none of these is set.
     */
    private static String callName(JSONObject call) {
        JSONObject function = call.optJSONObject("function");
        if (function != null && !function.optString("name", "").isEmpty()) return function.optString("name", "");
        String n = call.optString("name", "");
        return n.isEmpty() ? call.optString("tool", "") : n;
    }

    /**
     * Arguments are looked up in arguments, input, parameters and then function.arguments,
     * stopping at the first non-null value. The result is null when none is set.
     */
    private static Object callArguments(JSONObject call) {
        Object v = call.opt("arguments");
        if (v == null || v == JSONObject.NULL) v = call.opt("input");
        if (v == null || v == JSONObject.NULL) v = call.opt("parameters");
        if (v == null || v == JSONObject.NULL) {
            JSONObject f = call.optJSONObject("function");
            if (f != null) v = f.opt("arguments");
        }
        return v;
    }

    /**
     * Accepts a bare array of calls, {"tool_calls":[...]}, {"tool_uses":[...]}, or one call object
     * that has a name and non-null arguments. Any other shape returns null, and parse then treats
     * the reply as plain text.
     */
    private static JSONArray envelopeCalls(Object parsed) {
        if (parsed instanceof JSONArray) return (JSONArray) parsed;
        if (!(parsed instanceof JSONObject)) return null;
        JSONObject obj = (JSONObject) parsed;
        JSONArray arr = obj.optJSONArray("tool_calls");
        if (arr != null) return arr;
        arr = obj.optJSONArray("tool_uses");
        if (arr != null) return arr;
        // Also accept one unwrapped canonical call. It still must match
        // exactly one declaration and satisfy its full schema; duplicate names
        // remain invalid in declarations().
        String name = callName(obj);
        Object args = callArguments(obj);
        if (!name.isEmpty() && args != null && args != JSONObject.NULL) {
            return new JSONArray().put(obj);
        }
        return null;
    }

    /**
     * All or nothing: a single call that is malformed, unknown, off the forced tool or off its
     * schema empties the whole result, so a partial list is never returned. An empty array also
     * comes back for none mode, no tools, blank text, or text that is not one JSON value. Each
     * accepted call gets a new id, "call_" followed by 32 hex characters, and its arguments are
     * re-serialised as a string.
     */
    public static JSONArray parse(String text, JSONArray tools, Object rawChoice) throws Exception {
        Choice c = validate(tools, rawChoice);
        JSONArray out = new JSONArray();
        if ("none".equals(c.mode) || tools == null || tools.length() == 0) return out;
        String raw = text == null ? "" : text.trim();
        if (raw.isEmpty()) return out;
        // Only a reply that starts and ends with a code fence is unwrapped, with an optional json
        // tag in any case. For example, "```json\n{...}\n```" becomes "{...}". Prose before the
        // fence leaves the text as it is, and parsing then fails.
        if (raw.matches("(?is)^```(?:json)?\\s*[\\s\\S]*?\\s*```$")) {
            raw = raw.replaceFirst("(?is)^```(?:json)?\\s*", "").replaceFirst("\\s*```$", "").trim();
        }
        Object parsed;
        try {
            new BoundedStrictJson(raw).run();
            JSONTokener tokener = new JSONTokener(raw);
            parsed = tokener.nextValue();
            // nextClean returns 0 at the end of input, so any leftover non-space content, such as
            // a second JSON value, makes the reply count as plain text.
            if (tokener.nextClean() != 0) return out;
        } catch (Exception exception) {
            return out;
        }
        JSONArray calls = envelopeCalls(parsed);
        if (calls == null || calls.length() == 0) return out;
        Map<String, JSONObject> names = declarations(tools);
        JSONArray ok = new JSONArray();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.optJSONObject(i);
            if (call == null) return new JSONArray();
            String name = callName(call);
            JSONObject tool = names.get(name.toLowerCase(Locale.ROOT));
            if (tool == null) return new JSONArray();
            name = nameOf(tool);
            // Both names hold the declared spelling at this point, so an exact comparison is
            // enough to enforce the forced tool.
            if ("named".equals(c.mode) && !name.equals(c.name)) return new JSONArray();
            Object rawArgs = callArguments(call);
            if (rawArgs == null || rawArgs == JSONObject.NULL) return new JSONArray();
            JSONObject args;
            try {
                args = parseArguments(rawArgs);
                validateArguments(args, tool);
            } catch (Exception exception) {
                return new JSONArray();
            }
            ok.put(new JSONObject()
                    .put("id", "call_" + UUID.randomUUID().toString().replace("-", ""))
                    .put("type", "function")
                    .put("function", new JSONObject().put("name", name).put("arguments", args.toString())));
        }
        return ok;
    }

    /**
     * True for required, any and a named tool, whether or not tools are declared; a malformed
     * choice throws IllegalArgumentException.
     */
    public static boolean required(Object raw) {
        String mode = choice(raw).mode;
        return "required".equals(mode) || "named".equals(mode);
    }

    private static String forcedRetryMessage(Choice c) {
        StringBuilder b = new StringBuilder("Your previous reply did not include a valid tool call.\n");
        if ("named".equals(c.mode)) {
            b.append("Return ONLY JSON tool_calls that invoke \"").append(c.name)
                    .append("\". Use arguments satisfying that tool's schema above. No markdown, no explanation.");
        } else {
            b.append("Return ONLY a JSON tool_calls payload now, with arguments satisfying the declared schema. No markdown, no explanation.");
        }
        return b.toString();
    }

    /**
     * When tools are active, the backend result must carry turnComplete set to true; otherwise the
     * call fails with status 502.
     */
    private static void requireCompleteToolTurn(JSONObject result, JSONArray tools, Choice choice)
            throws CatPawAuth.Failure {
        if (!"none".equals(choice.mode) && tools != null && tools.length() > 0
                && !Boolean.TRUE.equals(result.opt("turnComplete"))) {
            throw new CatPawAuth.Failure(502, null, true);
        }
    }

    /**
     * Any validation or preparation error is reported as a 400 failure. A null transport selects
     * the four-argument chatWithCatalogMetadata overload. In auto mode an empty call list means a
     * plain text answer. In required or named mode the request is retried exactly once, and a
     * second empty parse fails with 502. The returned result always gains a tool_calls array,
     * which may be empty.
     */
    public static JSONObject complete(String token, String model, JSONArray sourceMessages,
                               JSONArray tools, Object rawChoice, Integer requestedType,
                               CatPawAuth.ChatTransport transport) throws Exception {
        Choice choice;
        JSONArray injected;
        try {
            choice = validate(tools, rawChoice);
            injected = prepare(sourceMessages, tools, rawChoice);
        } catch (Exception exception) {
            throw new CatPawAuth.Failure(400, null, false);
        }
        JSONObject result = transport == null
                ? CatPawAuth.chatWithCatalogMetadata(token, model, injected, requestedType)
                : CatPawAuth.chatWithCatalogMetadata(token, model, injected, requestedType, transport);
        requireCompleteToolTurn(result, tools, choice);
        JSONArray calls = parse(result.optString("text", ""), tools, rawChoice);
        if (calls.length() == 0 && ("required".equals(choice.mode) || "named".equals(choice.mode))) {
            // The prepared messages are copied by serialising and re-parsing them, so the retry
            // turns are added to the copy and injected stays unchanged.
            JSONArray retry = new JSONArray(injected.toString());
            // The failed reply and a corrective user turn are placed after the trailing
            // instruction, so the model sees its own reply before the correction.
            retry.put(new JSONObject().put("role", "assistant").put("content", result.optString("text", "")));
            retry.put(new JSONObject().put("role", "user").put("content", forcedRetryMessage(choice)));
            result = transport == null
                    ? CatPawAuth.chatWithCatalogMetadata(token, model, retry, requestedType)
                    : CatPawAuth.chatWithCatalogMetadata(token, model, retry, requestedType, transport);
            requireCompleteToolTurn(result, tools, choice);
            calls = parse(result.optString("text", ""), tools, rawChoice);
            if (calls.length() == 0) throw new CatPawAuth.Failure(502, null, true);
        }
        result.put("tool_calls", calls);
        return result;
    }

    /**
     * Emits a role chunk and then either one chunk per tool call or a single content chunk. It
     * ends with a finish chunk, tool_calls or stop, and the [DONE] marker. For example, two calls
     * give five events: role, call 0, call 1, finish and DONE. When calls exist, the result's text
     * and reasoning are not sent.
     */
    public static String bufferedStream(JSONObject result, String publicModel, String completionId, long created) throws Exception {
        StringBuilder out = new StringBuilder();
        appendChunk(out, publicModel, completionId, created, new JSONObject().put("role", "assistant"), null);
        JSONArray calls = result.optJSONArray("tool_calls");
        if (calls != null && calls.length() > 0) {
            for (int i = 0; i < calls.length(); i++) {
                // Each call is copied before index is added, so the stored result keeps its calls
                // without index fields.
                JSONObject call = new JSONObject(calls.getJSONObject(i).toString());
                call.put("index", i);
                appendChunk(out, publicModel, completionId, created,
                        new JSONObject().put("tool_calls", new JSONArray().put(call)), null);
            }
        } else {
            JSONObject delta = new JSONObject().put("content", result.optString("text", ""));
            // reasoning_content is added only when the result carries non-empty reasoning.
            if (!result.optString("reasoning", "").isEmpty()) {
                delta.put("reasoning_content", result.optString("reasoning"));
            }
            appendChunk(out, publicModel, completionId, created, delta, null);
        }
        appendChunk(out, publicModel, completionId, created, new JSONObject(),
                calls == null || calls.length() <= 0 ? "stop" : "tool_calls");
        return out.append("data: [DONE]\n\n").toString();
    }

    /**
     * Writes one server-sent event, "data: <json>" followed by a blank line. The choice index is 0
     * in every chunk, and finish_reason is JSON null in all chunks except the last.
     */
    private static void appendChunk(StringBuilder out, String publicModel, String completionId, long created,
                                    JSONObject delta, String finish) throws Exception {
        JSONObject choice = new JSONObject().put("index", 0).put("delta", delta)
                .put("finish_reason", finish == null ? JSONObject.NULL : finish);
        JSONObject chunk = new JSONObject()
                .put("id", completionId).put("object", "chat.completion.chunk")
                .put("created", created).put("model", publicModel)
                .put("choices", new JSONArray().put(choice));
        out.append("data: ").append(chunk.toString()).append("\n\n");
    }
}
