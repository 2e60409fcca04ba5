/*
 * Translates between a Responses-style request, response and event stream and a
 * Chat-completions-style request, response and chunk stream, in both directions. A Responses
 * request goes through normalize (copy, prune, type checks), then projection (drop what Chat
 * cannot carry), then toChatInternal (build the Chat body); toChat first asks nativeOnlyReason
 * whether anything would be lost and refuses if so. chatToResponses and chatResponseToResponses
 * map Chat requests and replies the other way, and responsesResponseToChat maps a finished
 * Responses reply back. The two stream methods wrap an upstream server-sent-event InputStream and
 * convert it one line at a time, keeping per-stream state in an anonymous InputStream. The only
 * shared state is the constant FIELDS set and the tool-stream size limit.
 */
package com.ralvevio.allin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ResponsesBridge {
    /**
     * Allowed top-level request keys. hasUnknownFields only reports keys outside this set,
     * normalize silently deletes them, and toChatInternal rejects any that remain, so membership
     * here decides whether a key survives conversion at all.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "model", "input", "instructions", "stream", "max_output_tokens", "temperature", "top_p",
            "tools", "tool_choice", "parallel_tool_calls", "reasoning", "text", "store", "metadata",
            "include", "prompt_cache_key", "service_tier", "truncation", "user", "stream_options",
            "background", "previous_response_id", "conversation", "prompt", "max_tool_calls",
            "safety_identifier", "top_logprobs", "prompt_cache_retention", "client_metadata",
            "context_management", "access_programs"));

    /**
     * Read-only check that returns true on the first top-level key outside FIELDS, or on the first
     * stream_options key other than its two boolean flags. Nested keys are inspected only when
     * stream_options is an object; an empty body returns false.
     */
    static boolean hasUnknownFields(JSONObject body) {
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            if (!FIELDS.contains(keys.next())) return true;
        }
        JSONObject streamOptions = body.optJSONObject("stream_options");
        if (streamOptions != null) {
            Iterator<String> nested = streamOptions.keys();
            while (nested.hasNext()) {
                String key = nested.next();
                if (!"include_usage".equals(key) && !"include_obfuscation".equals(key)) return true;
            }
        }
        return false;
    }

    /**
     * Returns a validated deep copy: the round trip through toString means later in-place edits by
     * projection and toChatInternal never touch the caller's object. Throws
     * IllegalArgumentException on the first bad value, including any field that needs stored
     * server state such as a nonempty previous_response_id, conversation, prompt or
     * background=true.
     */
    static JSONObject normalize(JSONObject source) throws Exception {
        JSONObject body = new JSONObject(source.toString());
        List<String> unknown = new ArrayList<>();
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!FIELDS.contains(key)) unknown.add(key);
        }
        // Keys are collected first and removed afterwards, because deleting from the object while
        // its key iterator is live would disturb the iteration.
        for (String key : unknown) body.remove(key);
        // Covers every field except model, input and truncation, so an explicit null on one of
        // those three survives and is judged later; for all listed fields a JSON null is treated
        // the same as leaving the field out.
        for (String key : new String[] {"store", "max_output_tokens", "temperature", "top_p", "parallel_tool_calls",
                "reasoning", "instructions", "text", "service_tier", "prompt_cache_key", "include",
                "tools", "tool_choice", "user", "metadata", "stream", "stream_options", "background",
                "previous_response_id", "conversation", "prompt", "max_tool_calls",
                "safety_identifier", "top_logprobs", "prompt_cache_retention", "client_metadata",
                "context_management", "access_programs"}) {
            if (body.has(key) && body.isNull(key)) body.remove(key);
        }
        // Because nulls were removed above, presence now means a non-null value, so a number or
        // object here is rejected rather than ignored.
        if (body.has("safety_identifier") && !(body.opt("safety_identifier") instanceof String)) {
            throw new IllegalArgumentException("safety_identifier must be a string");
        }
        // Only the two literal strings pass; a number, boolean or any other string is rejected
        // with the same message.
        if (body.has("prompt_cache_retention") && (!(body.opt("prompt_cache_retention") instanceof String)
                || !Arrays.asList("in_memory", "24h").contains(body.opt("prompt_cache_retention")))) {
            throw new IllegalArgumentException("Unsupported prompt_cache_retention");
        }
        if (body.has("client_metadata") && !(body.opt("client_metadata") instanceof JSONObject)) {
            throw new IllegalArgumentException("client_metadata must be an object");
        }
        // Must be a finite whole number from 0 to 20 inclusive. For example 3.0 passes because it
        // equals its floor, while 2.5, -1 and 21 are all rejected.
        if (body.has("top_logprobs")) {
            Object value = body.opt("top_logprobs");
            if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())
                    || ((Number) value).doubleValue() != Math.floor(((Number) value).doubleValue())
                    || ((Number) value).doubleValue() < 0 || ((Number) value).doubleValue() > 20) {
                throw new IllegalArgumentException("top_logprobs must be an integer from 0 to 20");
            }
        }
        if (body.has("access_programs") && !(body.opt("access_programs") instanceof JSONObject)) {
            throw new IllegalArgumentException("access_programs must be an object");
        }
        // Accepted only as an empty array and then deleted, so later steps never see it; any entry
        // or any non-array value is refused, because the caller must send the full input instead.
        if (body.has("context_management")) {
            Object value = body.opt("context_management");
            if (!(value instanceof JSONArray) || ((JSONArray) value).length() != 0) {
                throw new IllegalArgumentException("context_management is unsupported; provide complete input without automatic compaction");
            }
            body.remove("context_management");
        }
        // Written as a loop over one key; null is allowed by the message, but explicit nulls were
        // already stripped, so only non-string values reach the throw.
        for (String key : new String[] {"user"}) {
            if (body.has(key) && !body.isNull(key) && !(body.opt(key) instanceof String)) {
                throw new IllegalArgumentException(key + " must be a string or null");
            }
        }
        if (body.has("metadata") && !body.isNull("metadata")
                && !(body.opt("metadata") instanceof JSONObject)) {
            throw new IllegalArgumentException("metadata must be an object or null");
        }
        // Unlike hasUnknownFields, which only reports, this silently deletes unknown nested keys
        // before requiring both flags, when present, to be real booleans; a non-object
        // stream_options is rejected.
        if (body.has("stream_options") && !body.isNull("stream_options")) {
            JSONObject options = body.optJSONObject("stream_options");
            if (options == null) throw new IllegalArgumentException("stream_options must be an object or null");
            List<String> nested = new ArrayList<>();
            Iterator<String> names = options.keys();
            while (names.hasNext()) {
                String key = names.next();
                if (!"include_usage".equals(key) && !"include_obfuscation".equals(key)) nested.add(key);
            }
            for (String key : nested) options.remove(key);
            for (String key : new String[] {"include_usage", "include_obfuscation"}) {
                if (options.has(key) && !(options.opt(key) instanceof Boolean)) {
                    throw new IllegalArgumentException("stream_options." + key + " must be boolean");
                }
            }
        }
        if (body.has("background") && !body.isNull("background")
                && !(body.opt("background") instanceof Boolean)) {
            throw new IllegalArgumentException("background must be boolean or null");
        }
        if (body.has("previous_response_id") && !body.isNull("previous_response_id")
                && !(body.opt("previous_response_id") instanceof String)) {
            throw new IllegalArgumentException("previous_response_id must be a string or null");
        }
        if (body.has("conversation") && !body.isNull("conversation")
                && !(body.opt("conversation") instanceof String)
                && !(body.opt("conversation") instanceof JSONObject)) {
            throw new IllegalArgumentException("conversation must be a string, object or null");
        }
        if (body.has("prompt") && !body.isNull("prompt")
                && !(body.opt("prompt") instanceof JSONObject)) {
            throw new IllegalArgumentException("prompt must be an object or null");
        }
        // Must be a finite whole number above zero and no larger than Integer.MAX_VALUE. For
        // example 4 passes, while 0, 2.5 and 1e10 are rejected.
        if (body.has("max_tool_calls") && !body.isNull("max_tool_calls")) {
            Object value = body.opt("max_tool_calls");
            if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())
                    || ((Number) value).doubleValue() <= 0 || ((Number) value).doubleValue() > Integer.MAX_VALUE
                    || ((Number) value).doubleValue() != Math.floor(((Number) value).doubleValue())) {
                throw new IllegalArgumentException("max_tool_calls must be a positive integer or null");
            }
        }
        // These four checks refuse requests that depend on state kept by the server; an empty
        // previous_response_id string passes, since optString gives "" and nothing is referenced.
        if (body.has("previous_response_id") && !body.isNull("previous_response_id")
                && !body.optString("previous_response_id").isEmpty()) {
            throw new IllegalArgumentException("previous_response_id requires complete input");
        }
        if (body.has("conversation") && !body.isNull("conversation")) {
            throw new IllegalArgumentException("conversation requires complete input");
        }
        if (body.has("prompt") && !body.isNull("prompt")) {
            throw new IllegalArgumentException("prompt requires complete input");
        }
        if (body.optBoolean("background", false)) {
            throw new IllegalArgumentException("background=true is unsupported; use a synchronous call");
        }
        // Verbosity is checked only when text is an object; a non-object text value is left for
        // toChatInternal to reject.
        JSONObject text = body.optJSONObject("text");
        if (text != null && text.has("verbosity") && !text.isNull("verbosity")
                && (!(text.opt("verbosity") instanceof String)
                || !Arrays.asList("low", "medium", "high").contains(text.opt("verbosity")))) {
            throw new IllegalArgumentException("text.verbosity must be low, medium, high or null");
        }
        // Same pattern for reasoning.summary: only auto, concise, detailed or null pass, and only
        // when reasoning is an object.
        JSONObject reasoning = body.optJSONObject("reasoning");
        if (reasoning != null && reasoning.has("summary") && !reasoning.isNull("summary")
                && (!(reasoning.opt("summary") instanceof String)
                || !Arrays.asList("auto", "concise", "detailed").contains(reasoning.opt("summary")))) {
            throw new IllegalArgumentException("reasoning.summary must be auto, concise, detailed or null");
        }
        return body;
    }

    /**
     * Narrows a normalized request to what Chat can express and converts it. Unlike toChat it
     * drops native-only fields silently instead of refusing them, which is why toChat calls
     * nativeOnlyReason before it. Input items are edited in place, which is harmless because
     * normalize returned a private copy.
     */
    static JSONObject projection(JSONObject source) throws Exception {
        JSONObject body = normalize(source);
        body.remove("previous_response_id");
        body.remove("conversation");
        body.remove("prompt");
        body.remove("background");
        body.remove("max_tool_calls");
        body.remove("top_logprobs");
        body.remove("prompt_cache_retention");
        body.remove("client_metadata");
        body.remove("access_programs");
        // include_usage is the only flag kept; when nothing remains, stream_options is deleted so
        // an empty object is never sent to Chat.
        JSONObject streamOptions = body.optJSONObject("stream_options");
        if (streamOptions != null) {
            streamOptions.remove("include_obfuscation");
            if (streamOptions.length() == 0) body.remove("stream_options");
        }
        // include is checked to be an array of strings and then dropped completely, so
        // toChatInternal's rule that include must be an empty array never fires on this path.
        if (body.has("include")) {
            if (body.isNull("include")) body.remove("include");
            else {
                JSONArray include = body.optJSONArray("include");
                if (include == null) throw new IllegalArgumentException("include must be an array");
                for (int i = 0; i < include.length(); i++) {
                    if (!(include.opt(i) instanceof String)) {
                        throw new IllegalArgumentException("include entries must be strings");
                    }
                }
                body.remove("include");
            }
        }
        // A true store is removed so that toChatInternal's refusal of store=true does not trigger;
        // a false store stays and passes there. Without the boolean check, a string like "true"
        // would slip past optBoolean.
        if (body.has("store") && !(body.opt("store") instanceof Boolean)) {
            throw new IllegalArgumentException("store must be boolean");
        }
        if (body.optBoolean("store", false)) body.remove("store");
        // Summary is checked and removed because toChatInternal accepts only effort inside
        // reasoning and would otherwise reject the whole request.
        JSONObject projectedReasoning = body.optJSONObject("reasoning");
        if (projectedReasoning != null && projectedReasoning.has("summary")) {
            Object summary = projectedReasoning.opt("summary");
            if (summary != JSONObject.NULL && !(summary instanceof String)) {
                throw new IllegalArgumentException("reasoning.summary must be a string");
            }
            projectedReasoning.remove("summary");
        }
        // Rebuilds input keeping every item in its original order; object items are changed in
        // place before being re-added, and non-object items pass unchanged for toChatInternal to
        // reject.
        JSONArray input = body.optJSONArray("input");
        if (input != null) {
            JSONArray filtered = new JSONArray();
            for (int i = 0; i < input.length(); i++) {
                Object value = input.get(i);
                if (value instanceof JSONObject) {
                    JSONObject item = (JSONObject) value;
                    if ("reasoning".equals(item.optString("type"))) {
                        // This key list is wider than the one toChatInternal allows for reasoning
                        // items; id, status and encrypted_content are checked here and then
                        // removed so the stricter check later passes.
                        checkKeys(item, new String[] {"type", "id", "summary", "content", "encrypted_content", "status"});
                        if (item.has("encrypted_content") && !item.isNull("encrypted_content")
                                && !(item.opt("encrypted_content") instanceof String)) {
                            throw new IllegalArgumentException("encrypted_content must be a string");
                        }
                        // Absent or null summary and content are skipped. Every part must be an
                        // object typed summary_text or reasoning_text with string text and no
                        // other keys; anything else fails the request.
                        for (String field : new String[] {"summary", "content"}) {
                            if (!item.has(field) || item.isNull(field)) continue;
                            JSONArray parts = item.optJSONArray(field);
                            if (parts == null) throw new IllegalArgumentException("reasoning " + field + " must be an array");
                            for (int partIndex = 0; partIndex < parts.length(); partIndex++) {
                                JSONObject part = parts.optJSONObject(partIndex);
                                if (part == null || !(part.opt("text") instanceof String)
                                        || !("summary_text".equals(part.optString("type"))
                                        || "reasoning_text".equals(part.optString("type")))) {
                                    throw new IllegalArgumentException("Unsupported reasoning part");
                                }
                                checkKeys(part, new String[] {"type", "text"});
                            }
                        }
                        item.remove("id");
                        item.remove("status");
                        item.remove("encrypted_content");
                    }
                    // Applies to every object item carrying a content array, messages included.
                    // Refusal parts are checked and then left out, because chatContent rejects
                    // them. For example [{output_text "Hi"}, {refusal "No"}] becomes [{output_text
                    // "Hi"}].
                    JSONArray content = item.optJSONArray("content");
                    if (content != null) {
                        JSONArray visible = new JSONArray();
                        for (int contentIndex = 0; contentIndex < content.length(); contentIndex++) {
                            Object part = content.get(contentIndex);
                            if (part instanceof JSONObject && "refusal".equals(((JSONObject) part).optString("type"))) {
                                JSONObject refusal = (JSONObject) part;
                                checkKeys(refusal, new String[] {"type", "refusal"});
                                if (!(refusal.opt("refusal") instanceof String)) {
                                    throw new IllegalArgumentException("refusal must be a string");
                                }
                                // Chat has no representation for assistant refusals in history.
                            } else {
                                visible.put(part);
                            }
                        }
                        item.put("content", visible);
                    }
                }
                filtered.put(value);
            }
            body.put("input", filtered);
        }
        // toChatInternal runs normalize again on this already-pruned body before building the Chat
        // request.
        return toChatInternal(body);
    }

    /**
     * Returns null when the request can go through Chat unchanged in meaning, otherwise a readable
     * reason. Validation and conversion failures are caught and their exception message returned,
     * so a null result means normalize and a full projection both succeeded.
     */
    static String nativeOnlyReason(JSONObject source) {
        try {
            JSONObject body = normalize(source);
            if (!body.optString("previous_response_id", "").isEmpty()
                    && !body.isNull("previous_response_id")) {
                return "previous_response_id requires full input for this route";
            }
            if (body.has("conversation") && !body.isNull("conversation")) {
                return "conversation requires full input for this route";
            }
            if (body.has("prompt") && !body.isNull("prompt")) {
                return "prompt requires full input for this route";
            }
            if (body.optBoolean("background", false)) {
                return "background=true requires a synchronous call (background=false)";
            }
            if (body.has("max_tool_calls") && !body.isNull("max_tool_calls")) {
                return "max_tool_calls requires a native Responses route";
            }
            // Only a reasoning item with a nonempty encrypted_content string counts; an empty
            // string or null is acceptable because projection simply removes it.
            JSONArray input = body.optJSONArray("input");
            for (int i = 0; input != null && i < input.length(); i++) {
                JSONObject item = input.optJSONObject(i);
                if (item != null && "reasoning".equals(item.optString("type"))
                        && !item.isNull("encrypted_content")
                        && !item.optString("encrypted_content", "").isEmpty()) {
                    return "encrypted reasoning cannot be represented by Chat; use a native Responses route";
                }
            }
            // Any refusal part in any item's content is reported, even though projection could
            // drop it, because dropping it would lose history.
            for (int i = 0; input != null && i < input.length(); i++) {
                JSONObject item = input.optJSONObject(i);
                JSONArray content = item == null ? null : item.optJSONArray("content");
                for (int contentIndex = 0; content != null && contentIndex < content.length(); contentIndex++) {
                    JSONObject part = content.optJSONObject(contentIndex);
                    if (part != null && "refusal".equals(part.optString("type"))) {
                        return "refusal history requires a native Responses route";
                    }
                }
            }
            // projection deletes these four fields, so their mere presence is reported instead of
            // being lost quietly.
            for (String field : new String[] {"top_logprobs", "prompt_cache_retention",
                    "client_metadata", "access_programs"}) {
                if (body.has(field)) return field + " requires a native Responses route";
            }
            if (body.has("store") && body.optBoolean("store", false)) {
                return "store=true requires a native Responses route";
            }
            // Listed include values are accepted here and later discarded by projection; the first
            // unlisted value is returned as the reason. For example
            // ["reasoning.encrypted_content"] passes this loop.
            JSONArray include = body.optJSONArray("include");
            for (int i = 0; include != null && i < include.length(); i++) {
                if (!Arrays.asList("reasoning.encrypted_content", "message.output_text.logprobs",
                        "message.input_image.image_url", "file_search_call.results",
                        "web_search_call.action.sources",
                        "code_interpreter_call.outputs",
                        "computer_call_output.output.image_url").contains(include.optString(i))) {
                    return "Unsupported include value: " + include.optString(i);
                }
            }
            // A dry run: the Chat body is thrown away, but any exception it raises is turned into
            // the returned reason by the catch below.
            projection(body);
            return null;
        } catch (Exception error) {
            return error.getMessage();
        }
    }

    /**
     * Public entry point for the request direction: refuses with the reason from nativeOnlyReason,
     * otherwise returns the projected Chat body. The request is normalized and projected again
     * here, independently of the dry run.
     */
    static JSONObject toChat(JSONObject body) throws Exception {
        String nativeOnly = nativeOnlyReason(body);
        if (nativeOnly != null) throw new IllegalArgumentException(nativeOnly);
        return projection(body);
    }

    /**
     * Builds the Chat request from a Responses body that projection has already trimmed. It checks
     * scalar fields first, then copies and renames them, then maps reasoning and text, builds
     * messages from instructions and input, and finally converts tools and tool_choice. Every
     * failure throws IllegalArgumentException.
     */
    static JSONObject toChatInternal(JSONObject source) throws Exception {
        JSONObject body = normalize(source);
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!FIELDS.contains(key)) throw new IllegalArgumentException("Unsupported Responses field: " + key);
        }
        if (body.has("stream") && !(body.opt("stream") instanceof Boolean)) {
            throw new IllegalArgumentException("stream must be boolean");
        }
        // Sent to Chat as max_tokens. It must be a finite whole number from 1 to
        // Integer.MAX_VALUE; for example 1024 passes and becomes max_tokens 1024, while 0 or 1.5
        // are rejected.
        if (body.has("max_output_tokens")) {
            Object value = body.opt("max_output_tokens");
            if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())
                    || ((Number) value).doubleValue() <= 0 || ((Number) value).doubleValue() > Integer.MAX_VALUE
                    || ((Number) value).doubleValue() != Math.floor(((Number) value).doubleValue())) {
                throw new IllegalArgumentException("max_output_tokens must be a positive integer");
            }
        }
        if (body.has("model") && !body.isNull("model") && !(body.opt("model") instanceof String)) {
            throw new IllegalArgumentException("model must be a string");
        }
        if (body.has("parallel_tool_calls") && !body.isNull("parallel_tool_calls")
                && !(body.opt("parallel_tool_calls") instanceof Boolean)) {
            throw new IllegalArgumentException("parallel_tool_calls must be boolean");
        }
        // Upper bound depends on the key: temperature may be 0 to 2 and top_p 0 to 1, both
        // inclusive; NaN and infinity are rejected before the range test.
        for (String key : new String[] {"temperature", "top_p"}) {
            if (body.has(key) && !body.isNull(key)) {
                Object value = body.opt(key);
                if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())
                        || ((Number) value).doubleValue() < 0
                        || ((Number) value).doubleValue() > ("temperature".equals(key) ? 2 : 1)) {
                    throw new IllegalArgumentException(key + " must be a finite number in range");
                }
            }
        }
        if (body.has("text") && body.isNull("text")) {
            throw new IllegalArgumentException("text must be an object");
        }
        // Only the value "disabled" is accepted; any other truncation setting cannot be expressed
        // on the Chat side.
        if (body.has("truncation") && !"disabled".equals(body.optString("truncation"))) {
            throw new IllegalArgumentException("Unsupported truncation mode");
        }
        // Only an empty array passes; projection removes include entirely, so this matters for
        // callers that reach toChatInternal with include still set.
        if (body.has("include")
                && (body.optJSONArray("include") == null || body.optJSONArray("include").length() > 0)) {
            throw new IllegalArgumentException("Unsupported include values");
        }
        if (body.has("service_tier") && !"auto".equals(body.optString("service_tier"))
                && !"default".equals(body.optString("service_tier"))) {
            throw new IllegalArgumentException("Unsupported service_tier");
        }
        if (body.has("store") && !(body.opt("store") instanceof Boolean)) {
            throw new IllegalArgumentException("store must be boolean");
        }
        // store=false passes and is not copied into the Chat body; only true is refused.
        if (body.optBoolean("store", false)) throw new IllegalArgumentException("store=true is not supported");

        // The Chat body is assembled from scratch; copy adds a target key only when the source has
        // it, so absent fields stay absent. max_output_tokens is renamed to max_tokens.
        JSONObject chat = new JSONObject();
        copy(body, chat, "model", "model");
        copy(body, chat, "stream", "stream");
        copy(body, chat, "max_output_tokens", "max_tokens");
        copy(body, chat, "temperature", "temperature");
        copy(body, chat, "top_p", "top_p");
        copy(body, chat, "parallel_tool_calls", "parallel_tool_calls");
        copy(body, chat, "user", "user");
        copy(body, chat, "safety_identifier", "safety_identifier");
        copy(body, chat, "stream_options", "stream_options");
        copy(body, chat, "metadata", "metadata");
        copy(body, chat, "prompt_cache_key", "prompt_cache_key");
        copy(body, chat, "service_tier", "service_tier");

        // Only effort is allowed inside reasoning, it must be one of the six listed levels or
        // null, and it is sent as the top-level reasoning_effort.
        JSONObject reasoning = body.optJSONObject("reasoning");
        if (reasoning != null) {
            for (Iterator<String> keys = reasoning.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!"effort".equals(key)) throw new IllegalArgumentException("Unsupported reasoning field: " + key);
            }
            if (reasoning.has("effort") && !reasoning.isNull("effort")
                    && (!(reasoning.opt("effort") instanceof String)
                    || !Arrays.asList("none", "minimal", "low", "medium", "high", "xhigh")
                            .contains(reasoning.opt("effort")))) {
                throw new IllegalArgumentException("Unsupported reasoning.effort");
            }
            copy(reasoning, chat, "effort", "reasoning_effort");
        } else if (body.has("reasoning") && !body.isNull("reasoning")) {
            throw new IllegalArgumentException("reasoning must be an object");
        }

        JSONObject text = body.optJSONObject("text");
        if (text != null) {
            for (Iterator<String> keys = text.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!"format".equals(key) && !"verbosity".equals(key)) {
                    throw new IllegalArgumentException("Unsupported text field: " + key);
                }
            }
            JSONObject format = text.optJSONObject("format");
            if (format == null && text.has("format") && !text.isNull("format")) {
                throw new IllegalArgumentException("text.format must be an object");
            }
            if (format != null) {
                String type = format.optString("type");
                // json_schema formats are unwrapped into Chat's nested shape. For example {type
                // json_schema, name r, schema S, strict true} becomes response_format {type
                // json_schema, json_schema {name r, schema S, strict true}}.
                if ("json_schema".equals(type)) {
                    checkKeys(format, new String[] {"type", "name", "description", "schema", "strict"});
                    JSONObject schema = new JSONObject(format.toString());
                    schema.remove("type");
                    chat.put("response_format", new JSONObject().put("type", type).put("json_schema", schema));
                } else if ("text".equals(type) || "json_object".equals(type)) {
                    checkKeys(format, new String[] {"type"});
                    chat.put("response_format", format);
                } else throw new IllegalArgumentException("Unsupported text.format type: " + type);
            }
            // verbosity moves from inside text to the top level of the Chat body.
            copy(text, chat, "verbosity", "verbosity");
        } else if (body.has("text") && !body.isNull("text")) {
            throw new IllegalArgumentException("text must be an object");
        }

        // lastAssistant is reused while reasoning items are merged into the trailing assistant
        // message.
        JSONArray messages = new JSONArray();
        JSONObject lastAssistant = null;
        // Instructions, when present, become the first message with role system, ahead of
        // everything built from input.
        if (body.has("instructions") && !body.isNull("instructions")) {
            if (!(body.opt("instructions") instanceof String)) {
                throw new IllegalArgumentException("instructions must be a string");
            }
            messages.put(new JSONObject().put("role", "system").put("content", body.getString("instructions")));
        }
        Object input = body.opt("input");
        // A plain string input becomes a single user message; any other non-array type fails at
        // the final else.
        if (input instanceof String) messages.put(new JSONObject().put("role", "user").put("content", input));
        else if (input instanceof JSONArray) {
            JSONArray array = (JSONArray) input;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) throw new IllegalArgumentException("input item must be an object");
                // Items without a type are treated as messages.
                String type = item.optString("type", "message");
                if ("reasoning".equals(type)) {
                    checkKeys(item, new String[] {"type", "id", "summary", "content"});
                    // Full reasoning content wins over the summary when it is a nonempty array.
                    // For example content [{reasoning_text "a"}] with summary [{summary_text "b"}]
                    // yields "a"; an empty content array falls back to "b".
                    Object raw = item.optJSONArray("content") != null && item.optJSONArray("content").length() > 0
                            ? item.opt("content") : item.opt("summary");
                    if (raw == null || raw == JSONObject.NULL) raw = new JSONArray();
                    if (!(raw instanceof JSONArray)) {
                        throw new IllegalArgumentException("reasoning summary must be an array");
                    }
                    JSONArray summary = (JSONArray) raw;
                    StringBuilder reasoningText = new StringBuilder();
                    for (int partIndex = 0; partIndex < summary.length(); partIndex++) {
                        JSONObject part = summary.optJSONObject(partIndex);
                        if (part == null || !(part.opt("text") instanceof String)
                                || !("summary_text".equals(part.optString("type"))
                                || "reasoning_text".equals(part.optString("type")))) {
                            throw new IllegalArgumentException("Unsupported reasoning part");
                        }
                        checkKeys(part, new String[] {"type", "text"});
                        reasoningText.append(part.getString("text"));
                    }
                    // Reasoning text attaches to the last message when it is an assistant one,
                    // otherwise to a new assistant message with null content; several reasoning
                    // items are joined with no separator. Empty reasoning adds nothing.
                    if (reasoningText.length() > 0) {
                        lastAssistant = messages.length() == 0 ? null : messages.optJSONObject(messages.length() - 1);
                        if (lastAssistant == null || !"assistant".equals(lastAssistant.optString("role"))) {
                            lastAssistant = new JSONObject().put("role", "assistant").put("content", JSONObject.NULL);
                            messages.put(lastAssistant);
                        }
                        lastAssistant.put("reasoning_content",
                                lastAssistant.optString("reasoning_content", "") + reasoningText.toString());
                    }
                    continue;
                }
                // Allowed keys depend on the type; any type other than message or function_call is
                // checked against the output list and then fails at the final else unless a key
                // fails first.
                checkKeys(item, "message".equals(type)
                        ? new String[] {"type", "role", "content", "id", "status"}
                        : "function_call".equals(type)
                        ? new String[] {"type", "id", "call_id", "name", "arguments", "status"}
                        : new String[] {"type", "id", "call_id", "output", "status"});
                if ("message".equals(type)) {
                    String role = item.optString("role");
                    // The four roles are passed through unchanged, so a developer message stays
                    // role developer in Chat.
                    if (!Arrays.asList("user", "assistant", "system", "developer").contains(role)) {
                        throw new IllegalArgumentException("Unsupported message role: " + role);
                    }
                    messages.put(new JSONObject().put("role", role)
                            .put("content", chatContent(item.opt("content"))));
                } else if ("function_call".equals(type)) {
                    // Consecutive function calls collect in the tool_calls of one assistant
                    // message; a call following a user or tool message opens a new assistant
                    // message with null content. For example [call A, call B] gives one assistant
                    // message with two calls.
                    String id = toolString(item, "call_id");
                    String name = toolString(item, "name");
                    JSONObject function = new JSONObject()
                            .put("name", name)
                            .put("arguments", toolArguments(item));
                    JSONObject call = new JSONObject().put("id", id).put("type", "function")
                            .put("function", function);
                    JSONObject assistant = messages.length() == 0 ? null : messages.optJSONObject(messages.length() - 1);
                    if (assistant == null || !"assistant".equals(assistant.optString("role"))) {
                        assistant = new JSONObject().put("role", "assistant").put("content", JSONObject.NULL);
                        messages.put(assistant);
                    }
                    // Duplicate call ids are detected only inside this one assistant message, not
                    // across the whole conversation.
                    if (!assistant.has("tool_calls")) assistant.put("tool_calls", new JSONArray());
                    JSONArray calls = assistant.getJSONArray("tool_calls");
                    for (int callIndex = 0; callIndex < calls.length(); callIndex++) {
                        if (id.equals(calls.getJSONObject(callIndex).getString("id"))) {
                            throw new IllegalArgumentException("duplicate tool call id");
                        }
                    }
                    calls.put(call);
                } else if ("function_call_output".equals(type)) {
                    // Each output becomes a separate tool message linked by tool_call_id; the
                    // output must be a string, even an empty one.
                    String id = toolString(item, "call_id");
                    if (!(item.opt("output") instanceof String)) {
                        throw new IllegalArgumentException("function_call_output requires string output");
                    }
                    messages.put(new JSONObject().put("role", "tool").put("tool_call_id", id)
                            .put("content", item.getString("output")));
                } else throw new IllegalArgumentException("Unsupported input item type: " + type);
            }
        } else throw new IllegalArgumentException("input must be a string or array");
        chat.put("messages", messages);

        // Responses function tools are flat while Chat nests them. For example {type function,
        // name f, parameters P} becomes {type function, function {name f, parameters P}}.
        if (body.has("tools")) {
            JSONArray tools = body.optJSONArray("tools");
            JSONArray converted = new JSONArray();
            if (tools == null) throw new IllegalArgumentException("tools must be an array");
            for (int i = 0; i < tools.length(); i++) {
                JSONObject tool = tools.optJSONObject(i);
                if (tool == null || !"function".equals(tool.optString("type"))) {
                    throw new IllegalArgumentException("Only function tools are supported");
                }
                checkKeys(tool, new String[] {"type", "name", "description", "parameters", "strict"});
                if (tool.optString("name").isEmpty()) throw new IllegalArgumentException("function tool requires name");
                JSONObject function = new JSONObject(tool.toString());
                function.remove("type");
                converted.put(new JSONObject().put("type", "function").put("function", function));
            }
            chat.put("tools", converted);
        }

        // String choices are limited to auto, none and required; an object must name a function;
        // null or absence leaves tool_choice out of the Chat body.
        Object choice = body.opt("tool_choice");
        if (choice instanceof String) {
            if (!Arrays.asList("auto", "none", "required").contains(choice)) {
                throw new IllegalArgumentException("Unsupported tool_choice: " + choice);
            }
            chat.put("tool_choice", choice);
        } else if (choice instanceof JSONObject) {
            JSONObject object = (JSONObject) choice;
            checkKeys(object, new String[] {"type", "name"});
            if (!"function".equals(object.optString("type")) || object.optString("name").isEmpty()) {
                throw new IllegalArgumentException("Unsupported tool_choice");
            }
            chat.put("tool_choice", new JSONObject().put("type", "function")
                    .put("function", new JSONObject().put("name", object.getString("name"))));
        } else if (choice != null && choice != JSONObject.NULL) {
            throw new IllegalArgumentException("Invalid tool_choice");
        }
        return chat;
    }

    /**
     * Converts one message's content: strings pass through, arrays become Chat parts, and any
     * other type is refused.
     */
    private static Object chatContent(Object value) throws Exception {
        if (value instanceof String) return value;
        if (!(value instanceof JSONArray)) {
            throw new IllegalArgumentException("message content must be a string or array");
        }
        JSONArray input = (JSONArray) value;
        JSONArray output = new JSONArray();
        for (int i = 0; i < input.length(); i++) {
            JSONObject part = input.optJSONObject(i);
            if (part == null) throw new IllegalArgumentException("content part must be an object");
            String type = part.optString("type");
            // Refusal parts cannot be represented here; projection strips them beforehand, so only
            // direct callers of toChatInternal reach this throw.
            if ("refusal".equals(type)) {
                throw new IllegalArgumentException("refusal input cannot be represented by Chat");
            }
            // Image parts may carry type, image_url and detail; every other part may carry type,
            // text and annotations only.
            checkKeys(part, "input_image".equals(type) ? new String[] {"type", "image_url", "detail"}
                    : new String[] {"type", "text", "annotations"});
            // Only a nonempty annotations array is refused; an empty one is accepted and then left
            // out of the Chat part.
            if (part.has("annotations") && part.optJSONArray("annotations") != null
                    && part.optJSONArray("annotations").length() > 0) {
                throw new IllegalArgumentException("text annotations are not supported");
            }
            // Both input and output text become Chat text parts. For example {type output_text,
            // text "Hi", annotations []} becomes {type text, text "Hi"}.
            if ("input_text".equals(type) || "output_text".equals(type)) {
                if (!(part.opt("text") instanceof String)) {
                    throw new IllegalArgumentException("text part requires text");
                }
                output.put(new JSONObject().put("type", "text").put("text", part.getString("text")));
            } else if ("input_image".equals(type)) {
                if (!(part.opt("image_url") instanceof String)) {
                    throw new IllegalArgumentException("input_image requires image_url");
                }
                String url = part.getString("image_url");
                ImageContent.validateUrl(url);
                if (part.has("detail") && (!(part.opt("detail") instanceof String)
                        || !Arrays.asList("auto", "low", "high").contains(part.opt("detail")))) {
                    throw new IllegalArgumentException("Invalid image detail");
                }
                JSONObject image = new JSONObject().put("url", url);
                copy(part, image, "detail", "detail");
                output.put(new JSONObject().put("type", "image_url").put("image_url", image));
            } else throw new IllegalArgumentException("Unsupported content type: " + type);
        }
        return output;
    }

    /**
     * Throws on the first key outside the allowed list; only extra keys are rejected, so a missing
     * required key is never reported here.
     */
    private static void checkKeys(JSONObject object, String[] allowed) {
        Set<String> names = new HashSet<>(Arrays.asList(allowed));
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!names.contains(key)) throw new IllegalArgumentException("Unsupported field: " + key);
        }
    }

    /**
     * Adds the value under the new name only when the source has the key, so absent fields are
     * never written as null.
     */
    private static void copy(JSONObject source, JSONObject target, String sourceKey, String targetKey) throws Exception {
        if (source.has(sourceKey)) target.put(targetKey, source.get(sourceKey));
    }

    /**
     * Rejects missing, non-string, empty or whitespace-only values; the value is returned
     * untrimmed.
     */
    private static String toolString(JSONObject object, String key) {
        Object value = object.opt(key);
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw new IllegalArgumentException("tool call requires a nonempty string " + key);
        }
        return (String) value;
    }

    /**
     * Unlike toolString, an empty arguments string is accepted; only a missing or non-string value
     * is refused.
     */
    private static String toolArguments(JSONObject object) {
        Object value = object.opt("arguments");
        if (!(value instanceof String)) throw new IllegalArgumentException("tool call arguments must be a string");
        return (String) value;
    }

    /**
     * Lenient reader for partial stream data: a null object, a missing key or JSON null all give
     * "", and only a non-string value is an error.
     */
    private static String toolFragment(JSONObject object, String key) {
        Object value = object == null ? null : object.opt(key);
        if (value == null || value == JSONObject.NULL) return "";
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("tool call " + key + " must be a string");
        }
        return (String) value;
    }

    /**
     * Upper bound, 1,048,576 characters, on the id, name and argument fragments buffered during
     * one converted Chat stream.
     */
    private static final long MAX_TOOL_STREAM_CHARS = 1024L * 1024L;

    /**
     * The raw value is passed to ToolContract.index and its int result becomes the map key for
     * that call.
     */
    private static int toolIndex(JSONObject object, String key) {
        Object value = object.opt(key);
        return ToolContract.index(value);
    }

    /**
     * Combines a streamed identity with an incoming fragment. Empty sides give the other; an exact
     * repeat is kept once; otherwise the two are joined. For example "call_1" with "call_1" stays
     * "call_1", while "call_" with "1" becomes "call_1".
     */
    private static String mergeToolIdentity(String current, String incoming) {
        if (incoming.isEmpty()) return current;
        if (current.isEmpty()) return incoming;
        if (incoming.equals(current)) return current;
        return current + incoming;
    }

    /**
     * Returns the text after "data:" with surrounding spaces trimmed, for example "data: {...}"
     * gives "{...}" and "data:[DONE]" gives "[DONE]"; null lines and any other line, such as event
     * or comment lines, give null.
     */
    private static String dataPayload(String line) {
        if (line == null || !line.startsWith("data:")) return null;
        return line.substring(5).trim();
    }

    /**
     * Set.add returns false for a repeat, which makes the second occurrence of an id fail.
     */
    private static void uniqueToolId(Set<String> ids, String id) {
        if (!ids.add(id)) throw new IllegalArgumentException("duplicate tool call id");
    }

    /**
     * Maps a Chat request to a Responses request. Malformed JSON access such as a missing function
     * object surfaces as JSONException, which is rewrapped so callers only deal with
     * IllegalArgumentException.
     */
    static JSONObject chatToResponses(JSONObject chat, String model) throws Exception {
        try {
            return chatToResponsesChecked(chat, model);
        } catch (JSONException error) {
            throw new IllegalArgumentException("Invalid Chat request: " + error.getMessage(), error);
        }
    }

    private static JSONObject chatToResponsesChecked(JSONObject chat, String model) throws Exception {
        // Any Chat key outside this list is refused; n is accepted only so it can be checked
        // below.
        checkKeys(chat, new String[] {"model", "messages", "stream", "stream_options", "user",
                "safety_identifier", "max_tokens", "max_completion_tokens", "temperature", "top_p",
                "parallel_tool_calls", "metadata", "prompt_cache_key", "service_tier",
                "reasoning_effort", "tools", "tool_choice", "response_format", "n"});
        // A missing n counts as 1; any other count is refused because only one choice can be
        // produced.
        if (chat.has("n") && chat.optInt("n", 1) != 1) {
            throw new IllegalArgumentException("Responses supports one choice");
        }
        if (chat.has("stream_options") && !chat.isNull("stream_options")) {
            JSONObject options = chat.optJSONObject("stream_options");
            if (options == null) throw new IllegalArgumentException("invalid stream_options");
            for (String key : new String[] {"include_usage", "include_obfuscation"}) {
                if (options.has(key) && !(options.opt(key) instanceof Boolean)) {
                    throw new IllegalArgumentException("stream_options." + key + " must be boolean");
                }
            }
        }
        // The model argument always wins; the model named in the Chat body is not copied.
        JSONObject out = new JSONObject().put("model", model);
        copy(chat, out, "stream", "stream");
        copy(chat, out, "user", "user");
        copy(chat, out, "safety_identifier", "safety_identifier");
        copy(chat, out, "max_tokens", "max_output_tokens");
        // Only the flag other than include_usage is carried into the Responses stream_options;
        // include_usage is checked above but not forwarded.
        JSONObject options = chat.optJSONObject("stream_options");
        if (options != null && options.has("include_obfuscation")) {
            out.put("stream_options", new JSONObject()
                    .put("include_obfuscation", options.get("include_obfuscation")));
        }
        // max_completion_tokens replaces the copied max_tokens when it is positive and either
        // there is no positive max_tokens or it is smaller. For example 200 against 500 gives 200,
        // 800 against 500 keeps 500, and 800 with no max_tokens gives 800.
        int max = chat.optInt("max_completion_tokens", 0);
        int legacy = chat.optInt("max_tokens", 0);
        if (max > 0 && (legacy <= 0 || max < legacy)) out.put("max_output_tokens", max);
        copy(chat, out, "temperature", "temperature");
        copy(chat, out, "top_p", "top_p");
        copy(chat, out, "parallel_tool_calls", "parallel_tool_calls");
        copy(chat, out, "metadata", "metadata");
        copy(chat, out, "prompt_cache_key", "prompt_cache_key");
        copy(chat, out, "service_tier", "service_tier");
        if (chat.has("reasoning_effort")) {
            out.put("reasoning", new JSONObject().put("effort", chat.get("reasoning_effort")));
        }

        JSONArray input = new JSONArray();
        JSONArray messages = chat.optJSONArray("messages");
        StringBuilder instructions = new StringBuilder();
        if (messages == null) throw new IllegalArgumentException("messages required");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            String role = message.optString("role");
            checkKeys(message, new String[] {"role", "content", "tool_calls", "tool_call_id",
                    "reasoning_content"});
            // The reasoning item is added before this message's own content, so it precedes the
            // assistant text it belongs to; reasoning on any role other than assistant is refused.
            if (message.has("reasoning_content") && !message.isNull("reasoning_content")) {
                if (!"assistant".equals(role) || !(message.opt("reasoning_content") instanceof String)) {
                    throw new IllegalArgumentException("Invalid reasoning_content");
                }
                input.put(new JSONObject().put("type", "reasoning").put("summary", new JSONArray()
                        .put(new JSONObject().put("type", "summary_text")
                                .put("text", message.getString("reasoning_content")))));
            }
            if (!Arrays.asList("system", "developer", "user", "assistant", "tool").contains(role)) {
                throw new IllegalArgumentException("Unsupported Chat role: " + role);
            }
            // Leading system and developer string messages are merged into instructions, separated
            // by a blank line, only while nothing has been added to input. For example [system
            // "A", developer "B", user "hi"] gives instructions "A\n\nB"; a system message after
            // "hi" stays a message.
            if (("system".equals(role) || "developer".equals(role)) && input.length() == 0
                    && message.opt("content") instanceof String) {
                if (instructions.length() > 0) instructions.append("\n\n");
                instructions.append(message.optString("content"));
                continue;
            }
            // Tool results become function_call_output items; the tool_call_id must be a nonempty
            // string and the content a string.
            if ("tool".equals(role)) {
                if (!(message.opt("content") instanceof String)) {
                    throw new IllegalArgumentException("Chat tool output must be a string for Responses");
                }
                input.put(new JSONObject().put("type", "function_call_output")
                        .put("call_id", toolString(message, "tool_call_id"))
                        .put("output", message.optString("content", "")));
                continue;
            }
            // Null or missing content adds no message item, which is the usual case for an
            // assistant turn that only calls tools.
            Object content = message.opt("content");
            if (content != null && content != JSONObject.NULL) {
                JSONArray parts = new JSONArray();
                if (content instanceof String) {
                    parts.put(new JSONObject()
                            .put("type", "assistant".equals(role) ? "output_text" : "input_text")
                            .put("text", content));
                } else if (content instanceof JSONArray) {
                    JSONArray source = (JSONArray) content;
                    for (int partIndex = 0; partIndex < source.length(); partIndex++) {
                        JSONObject part = source.getJSONObject(partIndex);
                        String type = part.optString("type");
                        // Image parts may carry type and image_url, every other part type and
                        // text; unknown types are refused after the key check.
                        checkKeys(part, "image_url".equals(type)
                                ? new String[] {"type", "image_url"}
                                : new String[] {"type", "text"});
                        if ("text".equals(type)) {
                            parts.put(new JSONObject()
                                    .put("type", "assistant".equals(role) ? "output_text" : "input_text")
                                    .put("text", part.getString("text")));
                        } else if ("image_url".equals(type)) {
                            // ImageContent.chatUrl is called on the part and its result is not
                            // used; the image_url is then read either as a bare string or as an
                            // object with url and optional detail.
                            ImageContent.chatUrl(part, false);
                            Object image = part.opt("image_url");
                            JSONObject converted = new JSONObject().put("type", "input_image");
                            if (image instanceof String) {
                                converted.put("image_url", image);
                            } else if (image instanceof JSONObject) {
                                JSONObject imageObject = (JSONObject) image;
                                checkKeys(imageObject, new String[] {"url", "detail"});
                                converted.put("image_url", imageObject.getString("url"));
                                copy(imageObject, converted, "detail", "detail");
                            } else {
                                throw new IllegalArgumentException("invalid image_url");
                            }
                            parts.put(converted);
                        } else throw new IllegalArgumentException("Unsupported Chat content type: " + type);
                    }
                } else throw new IllegalArgumentException("Invalid Chat content");
                // An empty content array yields no parts and therefore no message item at all.
                if (parts.length() > 0) {
                    input.put(new JSONObject().put("type", "message").put("role", role).put("content", parts));
                }
            }
            // Each tool call becomes its own function_call item placed after the message's
            // content; a non-array tool_calls value is refused.
            JSONArray calls = message.optJSONArray("tool_calls");
            if (message.has("tool_calls") && !message.isNull("tool_calls") && calls == null) {
                throw new IllegalArgumentException("tool_calls must be an array");
            }
            // A fresh id set per message, so duplicate call ids are caught only within one
            // message.
            Set<String> callIds = new HashSet<>();
            for (int callIndex = 0; calls != null && callIndex < calls.length(); callIndex++) {
                JSONObject call = calls.getJSONObject(callIndex);
                JSONObject function = call.getJSONObject("function");
                checkKeys(call, new String[] {"id", "type", "function"});
                checkKeys(function, new String[] {"name", "arguments"});
                if (!"function".equals(call.optString("type"))) {
                    throw new IllegalArgumentException("Unsupported Chat tool call");
                }
                String id = toolString(call, "id");
                uniqueToolId(callIds, id);
                input.put(new JSONObject().put("type", "function_call").put("call_id", id)
                        .put("name", toolString(function, "name")).put("arguments", toolArguments(function)));
            }
        }
        out.put("input", input);
        if (instructions.length() > 0) out.put("instructions", instructions.toString());

        // Chat nests the function description; it is copied out and flattened. For example {type
        // function, function {name f, parameters P}} becomes {name f, parameters P, type
        // function}.
        JSONArray tools = chat.optJSONArray("tools");
        if (chat.has("tools") && tools == null) {
            throw new IllegalArgumentException("tools must be an array");
        }
        if (tools != null) {
            JSONArray converted = new JSONArray();
            for (int i = 0; i < tools.length(); i++) {
                JSONObject tool = tools.getJSONObject(i);
                if (!"function".equals(tool.optString("type"))) {
                    throw new IllegalArgumentException("Unsupported Chat tool");
                }
                JSONObject function = new JSONObject(tool.getJSONObject("function").toString());
                function.put("type", "function");
                converted.put(function);
            }
            out.put("tools", converted);
        }
        // String choices pass through unchecked; an object choice keeps only the function name, in
        // the flat Responses form.
        Object choice = chat.opt("tool_choice");
        if (choice instanceof String) out.put("tool_choice", choice);
        else if (choice instanceof JSONObject) {
            JSONObject object = (JSONObject) choice;
            out.put("tool_choice", new JSONObject().put("type", "function")
                    .put("name", object.getJSONObject("function").getString("name")));
        }
        // json_schema formats are unwrapped: {type json_schema, json_schema {name r, schema S}}
        // becomes text.format {name r, schema S, type json_schema}; other formats are copied
        // unchanged.
        JSONObject responseFormat = chat.optJSONObject("response_format");
        if (responseFormat != null) {
            JSONObject format = new JSONObject(responseFormat.toString());
            if ("json_schema".equals(format.optString("type"))) {
                format = new JSONObject(responseFormat.getJSONObject("json_schema").toString());
                format.put("type", "json_schema");
            }
            out.put("text", new JSONObject().put("format", format));
        }
        return out;
    }

    /**
     * Converts one non-streaming Chat reply into a Responses object. Output items are added in a
     * fixed order: reasoning, then text, then function calls, then refusal.
     */
    static JSONObject chatResponseToResponses(JSONObject chat, String requestedModel) throws Exception {
        if (chat.has("error") && !chat.isNull("error")) {
            throw new IllegalArgumentException("Upstream Chat response contains an error");
        }
        JSONArray choices = chat.optJSONArray("choices");
        if (choices == null || choices.length() != 1) {
            throw new IllegalArgumentException("expected one Chat choice");
        }
        JSONObject choice = choices.getJSONObject(0);
        JSONObject message = choice.getJSONObject("message");
        JSONArray output = new JSONArray();
        String finish = "";
        // Null or empty reasoning_content produces no reasoning item.
        String reasoning = message.isNull("reasoning_content") ? "" : message.optString("reasoning_content", "");
        if (!reasoning.isEmpty()) output.put(reasoningItem(reasoning));
        Object content = message.opt("content");
        // String content is used as is; array content must hold only text parts, joined without
        // separators; empty text adds no message item.
        if (content instanceof String) {
            if (!((String) content).isEmpty()) output.put(messageItem((String) content));
        } else if (content instanceof JSONArray) {
            JSONArray parts = (JSONArray) content;
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.getJSONObject(i);
                if (!"text".equals(part.optString("type"))) {
                    throw new IllegalArgumentException("Unsupported response content");
                }
                text.append(part.optString("text"));
            }
            if (text.length() > 0) output.put(messageItem(text.toString()));
        } else if (content != null && content != JSONObject.NULL) {
            throw new IllegalArgumentException("Unsupported response content");
        }
        JSONArray toolCalls = message.optJSONArray("tool_calls");
        if (message.has("tool_calls") && !message.isNull("tool_calls") && toolCalls == null) {
            throw new IllegalArgumentException("tool_calls must be an array");
        }
        Set<String> callIds = new HashSet<>();
        for (int i = 0; toolCalls != null && i < toolCalls.length(); i++) {
            JSONObject call = toolCalls.getJSONObject(i);
            JSONObject function = call.getJSONObject("function");
            String id = toolString(call, "id");
            uniqueToolId(callIds, id);
            output.put(functionItem(id, toolString(function, "name"), toolArguments(function)));
        }
        if (message.has("refusal") && !message.isNull("refusal")) {
            if (!(message.opt("refusal") instanceof String)) {
                throw new IllegalArgumentException("invalid refusal");
            }
            output.put(refusalItem(message.getString("refusal")));
        }
        // A missing or non-string finish_reason stays "" and is refused, as is any value outside
        // the four supported ones.
        if (choice.opt("finish_reason") instanceof String) finish = choice.optString("finish_reason");
        if (!Arrays.asList("stop", "tool_calls", "length", "content_filter").contains(finish)) {
            throw new IllegalArgumentException("Unsupported finish reason: " + finish);
        }
        // The requested model wins over the one reported by Chat; the Chat id replaces the
        // generated resp_ id whenever Chat sent one.
        JSONObject response = responseEnvelope(requestedModel != null ? requestedModel : chat.optString("model"), output, finish);
        response.put("id", chat.optString("id", response.optString("id")));
        JSONObject usage = chat.optJSONObject("usage");
        if (usage != null) response.put("usage", responsesUsage(usage));
        return response;
    }

    /**
     * Renames Chat token counts to Responses names. When total_tokens is missing it is the sum,
     * for example 10 prompt and 5 completion tokens give 15; detail objects are carried over under
     * the new names.
     */
    static JSONObject responsesUsage(JSONObject usage) throws Exception {
        JSONObject out = new JSONObject().put("input_tokens", usage.optInt("prompt_tokens", 0))
                .put("output_tokens", usage.optInt("completion_tokens", 0));
        out.put("total_tokens", usage.optInt("total_tokens",
                out.getInt("input_tokens") + out.getInt("output_tokens")));
        JSONObject input = usage.optJSONObject("prompt_tokens_details");
        JSONObject reasoning = usage.optJSONObject("completion_tokens_details");
        if (input != null) out.put("input_tokens_details", input);
        if (reasoning != null) out.put("output_tokens_details", reasoning);
        return out;
    }

    /**
     * Each call makes a fresh id: the prefix plus the 32 hex digits of a random UUID with hyphens
     * removed.
     */
    static JSONObject messageItem(String text) throws Exception {
        return new JSONObject().put("id", "msg_" + UUID.randomUUID().toString().replace("-", ""))
                .put("type", "message").put("status", "completed").put("role", "assistant")
                .put("content", new JSONArray().put(new JSONObject().put("type", "output_text")
                        .put("text", text).put("annotations", new JSONArray())));
    }

    static JSONObject refusalItem(String refusal) throws Exception {
        return new JSONObject().put("id", "msg_" + UUID.randomUUID().toString().replace("-", ""))
                .put("type", "message").put("status", "completed").put("role", "assistant")
                .put("content", new JSONArray().put(new JSONObject()
                        .put("type", "refusal").put("refusal", refusal)));
    }

    /**
     * Unlike the other item builders, the reasoning item carries no status field.
     */
    static JSONObject reasoningItem(String text) throws Exception {
        return new JSONObject().put("id", "rs_" + UUID.randomUUID().toString().replace("-", ""))
                .put("type", "reasoning")
                .put("summary", new JSONArray().put(new JSONObject().put("type", "summary_text").put("text", text)));
    }

    static JSONObject functionItem(String call, String name, String args) throws Exception {
        return new JSONObject().put("id", "fc_" + UUID.randomUUID().toString().replace("-", ""))
                .put("type", "function_call").put("status", "completed").put("call_id", call)
                .put("name", name).put("arguments", args);
    }

    /**
     * length and content_filter make the response incomplete, with reason max_output_tokens or
     * content_filter; any other finish value gives completed. created_at is in seconds and usage
     * starts as null for callers to fill.
     */
    static JSONObject responseEnvelope(String model, JSONArray output, String chatFinish) throws Exception {
        boolean truncated = "length".equals(chatFinish) || "content_filter".equals(chatFinish);
        JSONObject response = new JSONObject().put("id", "resp_" + UUID.randomUUID().toString().replace("-", ""))
                .put("object", "response").put("created_at", System.currentTimeMillis() / 1000L)
                .put("status", truncated ? "incomplete" : "completed").put("error", JSONObject.NULL)
                .put("incomplete_details", truncated
                        ? new JSONObject().put("reason", "length".equals(chatFinish) ? "max_output_tokens" : "content_filter")
                        : JSONObject.NULL)
                .put("model", model != null ? model : "").put("output", output).put("usage", JSONObject.NULL);
        return response;
    }

    /**
     * Returns a lazy stream that turns Chat chunk events into Responses events. Each fill reads
     * one upstream line and appends any resulting events to pending, which is then encoded as
     * UTF-8 for read to hand out. Text, reasoning and refusal items are streamed as they grow,
     * while tool calls are buffered until the end so their fragments can be joined and checked.
     */
    static InputStream chatStreamToResponses(InputStream source, String model) {
        return new InputStream() {
            final BufferedReader in = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8));
            // Output items in output_index order; index positions are fixed once an item is added.
            final ArrayList<JSONObject> items = new ArrayList<>();
            // Tool calls being assembled, keyed by the upstream tool index; insertion order fixes
            // the order in which they are emitted at completion.
            final Map<Integer, JSONObject> waitingTools = new LinkedHashMap<>();
            int toolChars;
            // The test subtracts from the limit instead of adding to toolChars, so a huge length
            // cannot overflow the int. For example with 1,048,000 already used, 1,000 more fails
            // because only 576 remain.
            void reserveTool(int length) throws IOException {
                if (length < 0 || length > MAX_TOOL_STREAM_CHARS - toolChars) {
                    throw new IOException("upstream tool stream exceeded buffer limit");
                }
                toolChars += length;
            }
            final StringBuilder pending = new StringBuilder();
            JSONObject response;
            JSONObject usage;
            // Output positions of the single text, reasoning and refusal items; -1 means the item
            // has not been created yet.
            int textIndex = -1;
            int reasoningIndex = -1;
            int refusalIndex = -1;
            int sequence;
            String finish;
            byte[] bytes = new byte[0];
            int at;
            boolean ended;
            boolean started;

            // Stamps the type and the next sequence number, starting at 0, onto the data and
            // appends one event block; nothing is written to the caller until fill moves pending
            // into bytes.
            void event(String type, JSONObject data) throws Exception {
                data.put("type", type).put("sequence_number", sequence++);
                pending.append("event: ").append(type).append("\ndata: ")
                        .append(data.toString()).append("\n\n");
            }

            // Runs once, so created and in_progress always come first even when the upstream ends
            // or fails at once. The envelope is built as completed and then marked in_progress;
            // each event gets its own copy.
            void start() throws Exception {
                if (started) return;
                started = true;
                response = responseEnvelope(model, new JSONArray(), "stop");
                response.put("status", "in_progress");
                event("response.created", new JSONObject().put("response", new JSONObject(response.toString())));
                event("response.in_progress", new JSONObject().put("response", new JSONObject(response.toString())));
            }

            // The stored item keeps its final shape, while the announced copy is marked
            // in_progress; the returned index is the item's output_index.
            int add(JSONObject item) throws Exception {
                int index = items.size();
                items.add(item);
                JSONObject copy = new JSONObject(item.toString());
                copy.put("status", "in_progress");
                event("response.output_item.added",
                        new JSONObject().put("output_index", index).put("item", copy));
                return index;
            }

            // Empty deltas are ignored. On the first nonempty delta of a kind, the item and its
            // single part are created and announced, then every delta is appended to part 0 and
            // re-sent. For example reasoning "a" followed by content "b" gives reasoning at index
            // 0 and text at index 1.
            void text(String text, boolean reasoning) throws Exception {
                if (text.isEmpty()) return;
                int outputIndex = reasoning ? reasoningIndex : textIndex;
                if (outputIndex < 0) {
                    JSONObject item = reasoning ? reasoningItem("") : messageItem("");
                    outputIndex = add(item);
                    if (reasoning) {
                        reasoningIndex = outputIndex;
                        event("response.reasoning_summary_part.added",
                                new JSONObject().put("item_id", item.getString("id"))
                                        .put("output_index", outputIndex).put("summary_index", 0)
                                        .put("part", new JSONObject().put("type", "summary_text").put("text", "")));
                    } else {
                        textIndex = outputIndex;
                        event("response.content_part.added",
                                new JSONObject().put("item_id", item.getString("id"))
                                        .put("output_index", outputIndex).put("content_index", 0)
                                        .put("part", new JSONObject().put("type", "output_text")
                                                .put("text", "").put("annotations", new JSONArray())));
                    }
                }
                JSONObject item = items.get(outputIndex);
                JSONArray content = reasoning ? item.getJSONArray("summary") : item.getJSONArray("content");
                JSONObject part = content.getJSONObject(0);
                part.put("text", part.optString("text") + text);
                JSONObject event = new JSONObject().put("item_id", item.getString("id"))
                        .put("output_index", outputIndex)
                        .put(reasoning ? "summary_index" : "content_index", 0)
                        .put("delta", text);
                event(reasoning ? "response.reasoning_summary_text.delta"
                        : "response.output_text.delta", event);
            }

            // Same lazy pattern as text, but for one refusal item whose part holds a refusal
            // string rather than text.
            void refusal(String value) throws Exception {
                if (value.isEmpty()) return;
                if (refusalIndex < 0) {
                    JSONObject item = refusalItem("");
                    refusalIndex = add(item);
                    event("response.content_part.added",
                            new JSONObject().put("item_id", item.getString("id"))
                                    .put("output_index", refusalIndex).put("content_index", 0)
                                    .put("part", new JSONObject().put("type", "refusal").put("refusal", "")));
                }
                JSONObject item = items.get(refusalIndex);
                JSONObject part = item.getJSONArray("content").getJSONObject(0);
                part.put("refusal", part.getString("refusal") + value);
                event("response.refusal.delta", new JSONObject()
                        .put("item_id", item.getString("id")).put("output_index", refusalIndex)
                        .put("content_index", 0).put("delta", value));
            }

            // Handles one parsed Chat chunk. An error field fails the stream; a usage object
            // replaces any earlier one; chunks without choices, such as a usage-only chunk, stop
            // after that.
            void chunk(JSONObject event) throws Exception {
                if (event.has("error") && !event.isNull("error")) throw new IOException("upstream stream error");
                if (event.optJSONObject("usage") != null) {
                    usage = responsesUsage(event.getJSONObject("usage"));
                }
                JSONArray choices = event.optJSONArray("choices");
                if (choices == null || choices.length() == 0) return;
                if (choices.length() != 1) throw new IOException("multiple choices unsupported");
                JSONObject choice = choices.getJSONObject(0);
                JSONObject delta = choice.optJSONObject("delta");
                if (delta != null) {
                    if (delta.has("refusal") && !delta.isNull("refusal")) {
                        if (!(delta.opt("refusal") instanceof String)) {
                            throw new IOException("invalid refusal");
                        }
                        refusal(delta.getString("refusal"));
                    }
                    // Within one delta, refusal, then reasoning, then content are applied; this
                    // order decides which item gets the lower output index when several first
                    // appear together.
                    text(delta.isNull("reasoning_content") ? "" : delta.optString("reasoning_content", ""), true);
                    text(delta.isNull("content") ? "" : delta.optString("content", ""), false);
                    JSONArray calls = delta.optJSONArray("tool_calls");
                    if (delta.has("tool_calls") && !delta.isNull("tool_calls") && calls == null) {
                        throw new IOException("tool_calls must be an array");
                    }
                    // Each fragment is charged against the size limit before merging; id and name
                    // are merged with mergeToolIdentity while arguments are always appended.
                    for (int i = 0; calls != null && i < calls.length(); i++) {
                        JSONObject call = calls.getJSONObject(i);
                        JSONObject function = call.optJSONObject("function");
                        int toolIndex = toolIndex(call, "index");
                        if (call.has("function") && !call.isNull("function") && function == null) {
                            throw new IOException("tool call function must be an object");
                        }
                        JSONObject partial = waitingTools.get(toolIndex);
                        if (partial == null) {
                            // At most 1024 distinct tool indexes may be open in one stream.
                            if (waitingTools.size() >= 1024) {
                                throw new IOException("too many upstream tool calls");
                            }
                            partial = functionItem("", "", "");
                            waitingTools.put(toolIndex, partial);
                        }
                        String callId = toolFragment(call, "id");
                        String name = toolFragment(function, "name");
                        String arguments = toolFragment(function, "arguments");
                        reserveTool(callId.length());
                        reserveTool(name.length());
                        reserveTool(arguments.length());
                        partial.put("call_id", mergeToolIdentity(partial.getString("call_id"), callId));
                        partial.put("name", mergeToolIdentity(partial.getString("name"), name));
                        partial.put("arguments", partial.getString("arguments") + arguments);
                    }
                }
                // The last non-null finish_reason wins; a non-string value throws and fails the
                // stream.
                if (!choice.isNull("finish_reason") && choice.has("finish_reason")) {
                    finish = choice.getString("finish_reason");
                }
            }

            // Finishes the stream: requires a supported finish reason, checks every buffered call
            // has a nonempty id and name and that ids are unique, emits the calls, then closes
            // every item in output order and sends the terminal event.
            void complete() throws Exception {
                if (finish == null) throw new IOException("upstream stream ended before finish_reason");
                if (!Arrays.asList("stop", "tool_calls", "length", "content_filter").contains(finish)) {
                    throw new IOException("Unsupported finish reason: " + finish);
                }
                Set<String> ids = new HashSet<>();
                for (JSONObject call : waitingTools.values()) {
                    uniqueToolId(ids, toolString(call, "call_id"));
                    toolString(call, "name");
                }
                // The added event must show empty arguments, so they are blanked while add copies
                // the item and then restored; the full text then follows as one delta event, and
                // only when it is nonempty.
                for (JSONObject buffered : waitingTools.values()) {
                    String arguments = buffered.getString("arguments");
                    buffered.put("arguments", "");
                    int outputIndex = add(buffered);
                    buffered.put("arguments", arguments);
                    if (!arguments.isEmpty()) {
                        event("response.function_call_arguments.delta", new JSONObject()
                                .put("item_id", buffered.getString("id"))
                                .put("output_index", outputIndex).put("delta", arguments));
                    }
                }
                waitingTools.clear();
                // For every item, in output order, the part or arguments done events come first,
                // then output_item.done with the final item.
                JSONArray output = new JSONArray();
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.get(i);
                    String type = item.getString("type");
                    String id = item.getString("id");
                    if ("message".equals(type)) {
                        JSONObject part = item.getJSONArray("content").getJSONObject(0);
                        if ("refusal".equals(part.optString("type"))) {
                            event("response.refusal.done",
                                    new JSONObject().put("item_id", id).put("output_index", i)
                                            .put("content_index", 0).put("refusal", part.getString("refusal")));
                        } else event("response.output_text.done",
                                new JSONObject().put("item_id", id).put("output_index", i)
                                        .put("content_index", 0).put("text", part.getString("text")));
                        event("response.content_part.done",
                                new JSONObject().put("item_id", id).put("output_index", i)
                                        .put("content_index", 0).put("part", part));
                    } else if ("reasoning".equals(type)) {
                        JSONObject part = item.getJSONArray("summary").getJSONObject(0);
                        event("response.reasoning_summary_text.done",
                                new JSONObject().put("item_id", id).put("output_index", i)
                                        .put("summary_index", 0).put("text", part.getString("text")));
                        event("response.reasoning_summary_part.done",
                                new JSONObject().put("item_id", id).put("output_index", i)
                                        .put("summary_index", 0).put("part", part));
                    } else {
                        event("response.function_call_arguments.done",
                                new JSONObject().put("item_id", id).put("output_index", i)
                                        .put("arguments", item.getString("arguments")));
                    }
                    event("response.output_item.done",
                            new JSONObject().put("output_index", i).put("item", item));
                    output.put(item);
                }
                // The terminal envelope reuses the id and created_at announced at start, so
                // clients see one response throughout; its status, and so the event name, comes
                // from the finish reason.
                JSONObject terminal = responseEnvelope(model, output, finish);
                terminal.put("id", response.getString("id"));
                terminal.put("created_at", response.get("created_at"));
                if (usage != null) terminal.put("usage", usage);
                event("incomplete".equals(terminal.optString("status"))
                        ? "response.incomplete" : "response.completed",
                        new JSONObject().put("response", terminal));
            }

            // Loops until bytes are available or the stream has ended. A null line or [DONE]
            // triggers completion; blank and non-data lines produce nothing and the next line is
            // read. Any failure ends the stream with a response.failed event after whatever events
            // were already pending.
            boolean fill() throws IOException {
                while (at >= bytes.length) {
                    if (ended) return false;
                    try {
                        start();
                        String line = in.readLine();
                        if (line == null) {
                            complete();
                            ended = true;
                        } else {
                            String payload = dataPayload(line);
                            if ("[DONE]".equals(payload)) {
                                complete();
                                ended = true;
                            } else if (payload == null || payload.isEmpty()) {
                            } else chunk(new JSONObject(payload));
                        }
                    } catch (Exception error) {
                        ended = true;
                        try {
                            start();
                            JSONObject converted = new JSONObject()
                                    .put("code", "upstream_stream_error")
                                    .put("message", error.getMessage() != null
                                            ? error.getMessage() : "upstream stream failed");
                            response.put("status", "failed").put("error", converted);
                            event("response.failed", new JSONObject().put("response", response));
                        } catch (Exception ignored) {
                        }
                    }
                    // When a line produced no events, nothing is returned yet and the loop reads
                    // another line.
                    if (pending.length() > 0) {
                        bytes = pending.toString().getBytes(StandardCharsets.UTF_8);
                        pending.setLength(0);
                        at = 0;
                        return true;
                    }
                }
                return true;
            }
            // Masking gives 0 to 255, keeping -1 free to signal the end of the stream.
            @Override public int read() throws IOException {
                if (!fill()) return -1;
                return bytes[at++] & 0xff;
            }
            // A zero-length request returns 0 without reading upstream; otherwise at most the rest
            // of the current buffer is copied, so reads may be short.
            @Override public int read(byte[] target, int off, int len) throws IOException {
                if (len == 0) return 0;
                if (!fill()) return -1;
                int n = Math.min(len, bytes.length - at);
                System.arraycopy(bytes, at, target, off, n);
                at += n;
                return n;
            }
            // Closing the reader closes the upstream stream as well.
            @Override public void close() throws IOException { in.close(); }
        };
    }

    /**
     * Inverse of the mapping in responseEnvelope; any other or missing reason is refused.
     */
    static String incompleteFinish(JSONObject response) {
        JSONObject details = response.optJSONObject("incomplete_details");
        Object reason = details == null ? null : details.opt("reason");
        if ("max_output_tokens".equals(reason)) return "length";
        if ("content_filter".equals(reason)) return "content_filter";
        throw new IllegalArgumentException("Unsupported or missing incomplete reason");
    }

    /**
     * Converts a finished Responses object into one Chat completion. All output text is joined
     * into one content string, refusals and reasoning summaries are joined separately, and
     * function calls become tool_calls with unique ids.
     */
    static JSONObject responsesResponseToChat(JSONObject response, String model) throws Exception {
        if (response.has("error") && !response.isNull("error")) {
            throw new IllegalArgumentException("Upstream Responses response contains an error");
        }
        // Only completed and incomplete replies can be converted; in-progress or failed ones are
        // refused.
        if (!Arrays.asList("completed", "incomplete").contains(response.optString("status"))) {
            throw new IllegalArgumentException("Responses response is not complete");
        }
        StringBuilder text = new StringBuilder();
        StringBuilder reasoning = new StringBuilder();
        StringBuilder refusal = new StringBuilder();
        JSONArray calls = new JSONArray();
        JSONArray output = response.optJSONArray("output");
        Set<String> ids = new HashSet<>();
        for (int i = 0; output != null && i < output.length(); i++) {
            JSONObject item = output.getJSONObject(i);
            String type = item.optString("type");
            if ("message".equals(type)) {
                JSONArray content = item.optJSONArray("content");
                for (int j = 0; content != null && j < content.length(); j++) {
                    JSONObject part = content.getJSONObject(j);
                    if ("output_text".equals(part.optString("type"))) {
                        text.append(part.optString("text"));
                    } else if ("refusal".equals(part.optString("type"))) {
                        refusal.append(part.optString("refusal"));
                    } else {
                        throw new IllegalArgumentException("Unsupported Responses output content: "
                                + part.optString("type"));
                    }
                }
            } else if ("reasoning".equals(type)) {
                JSONArray summary = item.optJSONArray("summary");
                for (int j = 0; summary != null && j < summary.length(); j++) {
                    reasoning.append(summary.getJSONObject(j).optString("text"));
                }
            } else if ("function_call".equals(type)) {
                String id = toolString(item, "call_id");
                uniqueToolId(ids, id);
                calls.put(new JSONObject().put("id", id)
                        .put("type", "function").put("function", new JSONObject()
                                .put("name", toolString(item, "name"))
                                .put("arguments", toolArguments(item))));
            } else throw new IllegalArgumentException("Unsupported Responses output item: " + type);
        }
        // content is JSON null when no text was produced, which is the usual shape of a
        // tool-call-only reply.
        JSONObject message = new JSONObject().put("role", "assistant")
                .put("content", text.length() == 0 ? JSONObject.NULL : text.toString());
        if (refusal.length() > 0) message.put("refusal", refusal.toString());
        if (reasoning.length() > 0) message.put("reasoning_content", reasoning.toString());
        if (calls.length() > 0) message.put("tool_calls", calls);
        // An incomplete status overrides the default, so a truncated reply with tool calls still
        // reports length or content_filter.
        String finish = calls.length() > 0 ? "tool_calls" : "stop";
        if ("incomplete".equals(response.optString("status"))) finish = incompleteFinish(response);
        // Falls back to a chatcmpl- id from the current millisecond and to the current time in
        // seconds when the reply lacks them.
        JSONObject chat = new JSONObject().put("id", response.optString("id", "chatcmpl-" + System.currentTimeMillis()))
                .put("object", "chat.completion")
                .put("created", response.optLong("created_at", System.currentTimeMillis() / 1000L))
                .put("model", model)
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                        .put("message", message).put("finish_reason", finish)));
        JSONObject usage = response.optJSONObject("usage");
        if (usage != null) chat.put("usage", chatUsage(usage));
        return chat;
    }

    /**
     * Inverse of responsesUsage: names are mapped back, the total defaults to the sum, and detail
     * objects move under Chat names.
     */
    static JSONObject chatUsage(JSONObject usage) throws Exception {
        JSONObject out = new JSONObject().put("prompt_tokens", usage.optInt("input_tokens", 0))
                .put("completion_tokens", usage.optInt("output_tokens", 0))
                .put("total_tokens", usage.optInt("total_tokens",
                        usage.optInt("input_tokens", 0) + usage.optInt("output_tokens", 0)));
        if (usage.has("input_tokens_details")) out.put("prompt_tokens_details", usage.get("input_tokens_details"));
        if (usage.has("output_tokens_details")) out.put("completion_tokens_details", usage.get("output_tokens_details"));
        return out;
    }

    /**
     * Returns a lazy stream that turns Responses events into Chat chunk events. Everything already
     * sent is recorded per output index, so a later done or terminal event only sends what is
     * missing and fails if it contradicts what was sent.
     */
    static InputStream responsesStreamToChat(InputStream source, String model) {
        return new InputStream() {
            final BufferedReader in = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8));
            // Maps a Responses output index to the Chat tool_call index, assigned 0, 1, 2 in the
            // order calls are first seen.
            final Map<Integer, Integer> calls = new HashMap<>();
            final Map<Integer, String> callIds = new HashMap<>();
            final Map<Integer, String> callNames = new HashMap<>();
            final Map<Integer, String> callArgs = new HashMap<>();
            // Text already sent, keyed by kind, output index and part index; used to send only the
            // missing suffix of final values.
            final Map<String, String> content = new HashMap<>();
            // One id for the whole stream, repeated in every chunk.
            String id = "chatcmpl-" + UUID.randomUUID().toString().replace("-", "");
            byte[] bytes = new byte[0];
            int at;
            boolean ended;
            boolean completed;
            // Builds one Chat chunk as an SSE data block; a null finish is written as JSON null.
            String chunk(JSONObject delta, Object finish, JSONObject usage) throws Exception {
                JSONObject choice = new JSONObject().put("index", 0).put("delta", delta)
                        .put("finish_reason", finish == null ? JSONObject.NULL : finish);
                JSONObject event = new JSONObject().put("id", id).put("object", "chat.completion.chunk")
                        .put("created", System.currentTimeMillis() / 1000L).put("model", model)
                        .put("choices", new JSONArray().put(choice));
                if (usage != null) event.put("usage", usage);
                return "data: " + event.toString() + "\n\n";
            }
            // For example kind content, output 0, part 1 gives "content:0:1".
            String key(String kind, int output, int part) { return kind + ":" + output + ":" + part; }
            // The kind doubles as the Chat delta field name: content, refusal or
            // reasoning_content. The delta is recorded even when empty, but only a nonempty delta
            // produces a chunk.
            String appendContent(String kind, int output, int part, String delta) throws Exception {
                String itemKey = key(kind, output, part);
                String previous = content.containsKey(itemKey) ? content.get(itemKey) : "";
                content.put(itemKey, previous + delta);
                return delta.isEmpty() ? "" : chunk(new JSONObject().put(kind, delta), null, null);
            }
            // The final value must extend what was streamed. For example streamed "Hel" with final
            // "Hello" sends "lo", an identical final sends nothing, and final "Help" after "Helx"
            // fails.
            String reconcileContent(String kind, int output, int part, String finalValue) throws Exception {
                String itemKey = key(kind, output, part);
                String previous = content.containsKey(itemKey) ? content.get(itemKey) : "";
                if (!finalValue.startsWith(previous)) throw new IOException("content changed in final response");
                return appendContent(kind, output, part, finalValue.substring(previous.length()));
            }
            // Registers a call on first sight and announces it with what is known so far; empty
            // name and id are left out. Seeing the same output index again returns nothing.
            String addCall(int output, JSONObject item) throws Exception {
                if (calls.containsKey(output)) return "";
                int index = calls.size();
                calls.put(output, index);
                String name = toolFragment(item, "name");
                String arguments = toolFragment(item, "arguments");
                String callId = toolFragment(item, "call_id");
                callIds.put(output, callId);
                callNames.put(output, name);
                callArgs.put(output, arguments);
                JSONObject function = new JSONObject().put("arguments", arguments);
                if (!name.isEmpty()) function.put("name", name);
                JSONObject call = new JSONObject().put("index", index).put("type", "function")
                        .put("function", function);
                if (!callId.isEmpty()) call.put("id", callId);
                return chunk(new JSONObject().put("tool_calls", new JSONArray().put(call)), null, null);
            }
            // Registers the call if needed, then treats each present field as the complete value
            // so far; a missing field keeps the current one. Each value must extend what was sent,
            // and only the suffixes go out, id on the call and name and arguments under function.
            // For example sent arguments "{\"a\":" with final "{\"a\":1}" sends "1}".
            String reconcileCall(int output, JSONObject item) throws Exception {
                String out = addCall(output, item);
                int index = calls.get(output);
                String currentId = callIds.get(output);
                String nextId = item.has("call_id")
                        ? toolFragment(item, "call_id") : currentId;
                String currentName = callNames.get(output);
                String nextName = item.has("name")
                        ? toolFragment(item, "name") : currentName;
                String currentArgs = callArgs.get(output);
                String nextArgs = item.has("arguments")
                        ? toolFragment(item, "arguments") : currentArgs;
                if (!nextId.startsWith(currentId) || !nextName.startsWith(currentName)
                        || !nextArgs.startsWith(currentArgs)) {
                    throw new IOException("function call changed in final response");
                }
                JSONObject delta = new JSONObject();
                JSONObject call = new JSONObject().put("index", index);
                if (nextId.length() > currentId.length()) call.put("id", nextId.substring(currentId.length()));
                if (nextName.length() > currentName.length()) delta.put("name", nextName.substring(currentName.length()));
                if (nextArgs.length() > currentArgs.length()) delta.put("arguments", nextArgs.substring(currentArgs.length()));
                callIds.put(output, nextId);
                callNames.put(output, nextName);
                callArgs.put(output, nextArgs);
                if (delta.length() > 0) call.put("function", delta);
                if (delta.length() > 0 || call.has("id")) {
                    out += chunk(new JSONObject().put("tool_calls", new JSONArray().put(call)), null, null);
                }
                return out;
            }
            // Run at the end of the stream: every call must have a nonempty id and name, and ids
            // must be distinct.
            void validateCalls() throws IOException {
                Set<String> ids = new HashSet<>();
                for (Integer output : calls.keySet()) {
                    String callId = callIds.get(output);
                    String name = callNames.get(output);
                    if (callId.trim().isEmpty() || name.trim().isEmpty()) {
                        throw new IOException("function call missing id or name");
                    }
                    if (!ids.add(callId)) throw new IOException("duplicate tool call id");
                }
            }
            // Checks a finished item against what was streamed. Function calls must already carry
            // a nonempty id, a name and string arguments; message parts and reasoning summaries
            // are reconciled by their position, which matches the content and summary indexes used
            // by the delta events.
            String reconcileItem(int output, JSONObject item) throws Exception {
                String type = item.optString("type");
                String out = "";
                if ("function_call".equals(type)) {
                    toolString(item, "call_id");
                    toolString(item, "name");
                    toolArguments(item);
                    return reconcileCall(output, item);
                } else if ("message".equals(type)) {
                    JSONArray parts = item.optJSONArray("content");
                    for (int i = 0; parts != null && i < parts.length(); i++) {
                        JSONObject part = parts.getJSONObject(i);
                        String partType = part.optString("type");
                        if ("output_text".equals(partType)) {
                            out += reconcileContent("content", output, i, part.optString("text"));
                        } else if ("refusal".equals(partType)) {
                            out += reconcileContent("refusal", output, i, part.optString("refusal"));
                        }
                        else {
                            throw new IOException("Unsupported output content");
                        }
                    }
                } else if ("reasoning".equals(type)) {
                    JSONArray parts = item.optJSONArray("summary");
                    for (int i = 0; parts != null && i < parts.length(); i++) {
                        out += reconcileContent("reasoning_content", output, i, parts.getJSONObject(i).optString("text"));
                    }
                } else {
                    throw new IOException("Unsupported output item");
                }
                return out;
            }
            // Loops until bytes are available or the stream has ended. Each data line is parsed as
            // one event and may produce zero or more chunks; other event types produce nothing and
            // the next line is read. Any exception ends the stream with a generic error chunk.
            boolean fill() throws IOException {
                while (at >= bytes.length) {
                    if (ended) return false;
                    String produced = "";
                    try {
                        String line = in.readLine();
                        String payload = dataPayload(line);
                        // A close or [DONE] before a completed or incomplete event is reported as
                        // an error chunk instead of a normal finish.
                        if (line == null || "[DONE]".equals(payload)) {
                            ended = true;
                            if (!completed) {
                                produced = "data: {\"error\":{\"message\":\"Responses stream ended before completion\"}}\n\n";
                            }
                        } else if (payload == null || payload.isEmpty()) {
                        } else {
                            JSONObject event = new JSONObject(payload);
                            String type = event.optString("type");
                            JSONObject delta = new JSONObject();
                            if ("response.output_text.delta".equals(type) || "response.text.delta".equals(type)) {
                                produced = appendContent("content", event.optInt("output_index"),
                                        event.optInt("content_index"), event.optString("delta"));
                            } else if ("response.refusal.delta".equals(type)) {
                                produced = appendContent("refusal", event.optInt("output_index"),
                                        event.optInt("content_index"), event.optString("delta"));
                            } else if ("response.reasoning_summary_text.delta".equals(type)
                                    || "response.reasoning_text.delta".equals(type)) {
                                // Both reasoning delta kinds map to reasoning_content and are
                                // keyed by summary_index.
                                produced = appendContent("reasoning_content", event.optInt("output_index"),
                                        event.optInt("summary_index"), event.optString("delta"));
                            } else if ("response.output_item.added".equals(type)) {
                                JSONObject item = event.optJSONObject("item");
                                if (item != null && "function_call".equals(item.optString("type"))) {
                                    produced = reconcileCall(toolIndex(event, "output_index"), item);
                                } else if (item != null && !"message".equals(item.optString("type"))
                                        && !"reasoning".equals(item.optString("type"))) {
                                    throw new IOException("Unsupported output item");
                                }
                            } else if ("response.output_item.done".equals(type)) {
                                JSONObject item = event.optJSONObject("item");
                                if (item != null) produced = reconcileItem(toolIndex(event, "output_index"), item);
                            } else if ("response.function_call_arguments.delta".equals(type)) {
                                int output = toolIndex(event, "output_index");
                                Integer index = calls.get(output);
                                if (index == null) throw new IOException("function arguments before item");
                                String arguments = toolFragment(event, "delta");
                                callArgs.put(output, callArgs.get(output) + arguments);
                                JSONObject call = new JSONObject().put("index", index)
                                        .put("function", new JSONObject().put("arguments", arguments));
                                produced = chunk(new JSONObject().put("tool_calls", new JSONArray().put(call)), null, null);
                            } else if ("response.function_call_arguments.done".equals(type)) {
                                int output = toolIndex(event, "output_index");
                                if (!calls.containsKey(output)) throw new IOException("function arguments before item");
                                produced = reconcileCall(output,
                                        new JSONObject().put("arguments", toolArguments(event)));
                            } else if ("response.completed".equals(type) || "response.incomplete".equals(type)) {
                                JSONObject source = event.optJSONObject("response");
                                // The status inside the payload must match the event name, for
                                // example response.completed must carry status completed.
                                if (source == null || !type.substring("response.".length()).equals(source.optString("status"))) {
                                    throw new IOException("invalid Responses terminal status");
                                }
                                if (source.has("error") && !source.isNull("error")) {
                                    throw new IOException("terminal Responses contains error");
                                }
                                String finalFinish = "response.incomplete".equals(type)
                                        ? incompleteFinish(source) : null;
                                JSONArray output = source.optJSONArray("output");
                                // Output items are reconciled by array position, which must line
                                // up with the output_index values seen in earlier events.
                                for (int i = 0; output != null && i < output.length(); i++) {
                                    produced += reconcileItem(i, output.getJSONObject(i));
                                }
                                validateCalls();
                                JSONObject usage = source.optJSONObject("usage");
                                // The last chunk has an empty delta, the finish reason and usage
                                // when present, and is followed by [DONE]. Without an incomplete
                                // reason, the finish is tool_calls when any call was seen and stop
                                // otherwise.
                                produced += chunk(delta, finalFinish != null ? finalFinish
                                        : calls.isEmpty() ? "stop" : "tool_calls",
                                        usage != null ? chatUsage(usage) : null);
                                produced += "data: [DONE]\n\n";
                                completed = true;
                                ended = true;
                            } else if ("response.failed".equals(type) || "error".equals(type)) {
                                // The error is looked up on the event and then on its response;
                                // blank strings count as missing. An object is used as is, a
                                // string becomes its message, and otherwise the event itself or a
                                // fixed error is sent.
                                Object error = event.opt("error");
                                if (error == null || error == JSONObject.NULL
                                        || (error instanceof String && ((String) error).trim().isEmpty())) {
                                    JSONObject response = event.optJSONObject("response");
                                    error = response == null ? null : response.opt("error");
                                    if (error == null || error == JSONObject.NULL
                                            || (error instanceof String && ((String) error).trim().isEmpty())) {
                                        error = null;
                                    }
                                }
                                JSONObject normalized;
                                if (error instanceof JSONObject) {
                                    normalized = (JSONObject) error;
                                } else if (error instanceof String) {
                                    normalized = new JSONObject().put("message", (String) error);
                                } else if (event.has("message") || event.has("code")) {
                                    normalized = event;
                                } else {
                                    normalized = new JSONObject().put("code", "upstream_stream_error")
                                            .put("message", "Responses stream failed");
                                }
                                produced = "data: " + new JSONObject().put("error", normalized).toString() + "\n\n";
                                ended = true;
                            }
                        }
                    } catch (Exception error) {
                        ended = true;
                        produced = "data: {\"error\":{\"message\":\"Invalid Responses stream\"}}\n\n";
                    }
                    if (!produced.isEmpty()) {
                        bytes = produced.getBytes(StandardCharsets.UTF_8);
                        at = 0;
                        return true;
                    }
                }
                return true;
            }
            // Same byte masking and short-read behavior as the other converted stream.
            @Override public int read() throws IOException { if (!fill()) return -1; return bytes[at++] & 0xff; }
            @Override public int read(byte[] target, int off, int len) throws IOException {
                if (len == 0) return 0;
                if (!fill()) return -1;
                int n = Math.min(len, bytes.length - at);
                System.arraycopy(bytes, at, target, off, n);
                at += n;
                return n;
            }
            @Override public void close() throws IOException { in.close(); }
        };
    }
}
