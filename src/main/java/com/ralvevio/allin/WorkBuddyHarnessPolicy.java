package com.ralvevio.allin;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rewrites DeepSeek Harness mentions in an outgoing WorkBuddy chat request.
 */
public final class WorkBuddyHarnessPolicy {
    private static final String BEFORE = "(?<![A-Za-z0-9_/\\\\.~:@-])";
    private static final String AFTER = "(?![A-Za-z0-9_/\\\\@-]|\\.[A-Za-z0-9_])";
    // Code blocks, inline code, URLs and path-like tokens are left untouched.
    private static final Pattern PROTECTED = Pattern.compile(
            "```[\\s\\S]*?(?:```|\\z)"
                    + "|`[^`\\r\\n]*(?:`|(?=\\r?\\n|\\z))"
                    + "|(?:[A-Za-z][A-Za-z0-9+.-]*://|[A-Za-z]:[\\\\/]|[/~]|\\.{1,2}/)[^\\s`<>\"']+"
                    + "|(?<![A-Za-z0-9_])[^\\s`<>\"']*(?:[/\\\\]|_[A-Za-z0-9_]|\\.[A-Za-z0-9_])[^\\s`<>\"']*");

    private WorkBuddyHarnessPolicy() {
    }

    private static String replace(String text, String pattern, String replacement) {
        return text.replaceAll(pattern, replacement);
    }

    private static String prose(String value, boolean allowBareProduct) {
        String text = value;
        text = replace(text, BEFORE + "You are an AI agent,? powered by DeepSeek Harness\\.?" + AFTER,
                "You are an AI agent.");
        text = replace(text, BEFORE + "DeepSeek Harness (Web GUI)" + AFTER, "$1");
        text = replace(text, BEFORE + "DeepSeek Harness (implementation checkout)" + AFTER,
                "agent $1");
        text = replace(text, BEFORE + "DSH itself" + AFTER, "the agent itself");
        text = replace(
                text, "(?i)Web GUI whose URL the runtime context names\\.\\s+When the user refers",
                "Web GUI whose URL the runtime context names. The interface, when the user refers");
        if (!allowBareProduct) {
            Pattern bare = Pattern.compile(
                    BEFORE + "([Tt]he )?DeepSeek Harness" + AFTER);
            Matcher matcher = bare.matcher(text);
            StringBuffer rewritten = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(rewritten,
                        Matcher.quoteReplacement(
                                (matcher.group(1) == null ? "the " : matcher.group(1))
                                        + "agent harness"));
            }
            matcher.appendTail(rewritten);
            text = replace(rewritten.toString(), BEFORE + "DSH" + AFTER, "the agent harness");
        }
        return text;
    }

    static String text(String value, boolean allowBareProduct) {
        Matcher typed = PROTECTED.matcher(value);
        StringBuilder out = new StringBuilder();
        int offset = 0;
        while (typed.find()) {
            out.append(prose(value.substring(offset, typed.start()), allowBareProduct));
            out.append(typed.group());
            offset = typed.end();
        }
        out.append(prose(value.substring(offset), allowBareProduct));
        return out.toString();
    }

    private static Object content(Object value, boolean allowBareProduct, Report report) throws JSONException {
        if (value instanceof String) {
            String rewritten = text((String) value, allowBareProduct);
            if (!rewritten.equals(value)) report.messages++;
            return rewritten;
        }
        if (!(value instanceof JSONArray)) return value;
        JSONArray blocks = (JSONArray) value;
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);
            if (block == null) continue;
            if (block.has("type") && !"text".equals(block.opt("type"))) continue;
            Object raw = block.opt("text");
            if (!(raw instanceof String)) continue;
            boolean known = true;
            Iterator<String> keys = block.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!"type".equals(key) && !"text".equals(key)
                        && !"cache_control".equals(key)) {
                    known = false;
                    break;
                }
            }
            if (!known) continue;
            block.put("text", content(raw, allowBareProduct, report));
        }
        return value;
    }

    private static void schema(JSONObject schema, Report report, int depth) throws JSONException {
        // The depth guard bounds recursion on deeply nested schemas.
        if (depth > 64) return;
        description(schema, report);
        String[] maps = { "properties", "patternProperties", "$defs", "definitions",
                "dependentSchemas" };
        for (int i = 0; i < maps.length; i++) {
            JSONObject map = schema.optJSONObject(maps[i]);
            if (map == null) continue;
            Iterator<String> keys = map.keys();
            while (keys.hasNext()) {
                JSONObject child = map.optJSONObject(keys.next());
                if (child != null) schema(child, report, depth + 1);
            }
        }
        String[] schemas = { "items", "additionalProperties", "additionalItems", "contains",
                "not", "if", "then", "else", "propertyNames", "unevaluatedProperties",
                "unevaluatedItems" };
        for (int i = 0; i < schemas.length; i++) {
            Object child = schema.opt(schemas[i]);
            if (child instanceof JSONObject) {
                schema((JSONObject) child, report, depth + 1);
            } else if (child instanceof JSONArray) {
                schemas((JSONArray) child, report, depth + 1);
            }
        }
        String[] arrays = { "allOf", "anyOf", "oneOf", "prefixItems" };
        for (int i = 0; i < arrays.length; i++) {
            JSONArray children = schema.optJSONArray(arrays[i]);
            if (children != null) schemas(children, report, depth + 1);
        }
    }

    private static void schemas(JSONArray values, Report report, int depth) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            JSONObject schema = values.optJSONObject(i);
            if (schema != null) schema(schema, report, depth);
        }
    }

    private static void description(JSONObject owner, Report report) throws JSONException {
        if (!(owner.opt("description") instanceof String)) return;
        String original = owner.getString("description");
        String rewritten = text(original, false);
        if (!rewritten.equals(original)) {
            owner.put("description", rewritten);
            report.descriptions++;
        }
    }

    public static Report apply(JSONObject body) throws JSONException {
        Report report = new Report();
        JSONArray messages = body.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) continue;
            String role = message.optString("role");
            if (!"system".equals(role) && !"developer".equals(role) && !"user".equals(role)
                    && !"assistant".equals(role)
                    || message.has("signature") || !message.has("content")) continue;
            Object value = message.opt("content");
            message.put("content", content(value,
                    !("system".equals(role) || "developer".equals(role)), report));
        }
        if (body.has("system")) body.put("system", content(body.opt("system"), false, report));

        String[] toolFields = { "tools", "functions" };
        for (int field = 0; field < toolFields.length; field++) {
            JSONArray tools = body.optJSONArray(toolFields[field]);
            for (int i = 0; tools != null && i < tools.length(); i++) {
                JSONObject tool = tools.optJSONObject(i);
                if (tool == null) continue;
                String type = tool.optString("type", "");
                if (!type.isEmpty() && !"function".equals(type)) continue;
                JSONObject definition = tool.optJSONObject("function");
                if (definition == null) definition = tool;
                description(definition, report);
                String[] parameterFields = { "parameters", "input_schema" };
                for (int j = 0; j < parameterFields.length; j++) {
                    JSONObject parameters = definition.optJSONObject(parameterFields[j]);
                    if (parameters != null) schema(parameters, report, 0);
                }
            }
        }
        return report;
    }

    public static final class Report {
        public int messages;
        public int descriptions;

        public String metadata() {
            return "enabled; messages=" + messages + "; descriptions=" + descriptions;
        }
    }
}
