/*
 * Translates between OpenAI Chat Completions JSON and Anthropic Messages JSON in both directions.
 * convert turns a chat request into a Messages request, toOpenAI turns a finished Messages
 * response into a chat.completion, and StreamState turns Messages stream events into serialized
 * chat.completion.chunk strings. Every toAnthropic overload fills in defaults and reaches convert
 * with the reasoning policy enabled, while toAnthropicStructural reaches it with the policy off.
 * AnthropicReasoningPolicy supplies the output limit, the reasoning settings and a closing
 * compatibility check. The response and streaming paths share finishReason and openAIUsage, so
 * stop reasons and token counts map the same way in both, and an unknown or pause_turn stop reason
 * throws in both.
 */
package com.ralvevio.allin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and the nested StreamState; the private constructor prevents
 * instances.
 */
final class ZCodeAnthropic {
    private ZCodeAnthropic() {}

    /**
     * Written as max_tokens only when AnthropicReasoningPolicy.effectiveOutputLimit returns zero
     * or less; in that case outputLimitKnown is false for the reasoning policy.
     */
    private static final int DEFAULT_MAX_TOKENS = 16384;

    /**
     * Defaults: autoThinking false, ZCODE provider, no capabilities, and zero for both the catalog
     * default and the guard cap.
     */
    static JSONObject toAnthropic(JSONObject openai) throws Exception {
        return toAnthropic(openai, false);
    }

    static JSONObject toAnthropic(JSONObject openai, boolean autoThinking) throws Exception {
        return toAnthropic(openai, autoThinking, AnthropicReasoningPolicy.Provider.ZCODE);
    }

    static JSONObject toAnthropic(JSONObject openai, boolean autoThinking,
                                  AnthropicReasoningPolicy.Provider reasoningProvider) throws Exception {
        return toAnthropic(openai, autoThinking, reasoningProvider, null);
    }

    static JSONObject toAnthropic(JSONObject openai, boolean autoThinking,
                                  AnthropicReasoningPolicy.Provider reasoningProvider,
                                  AnthropicReasoningPolicy.ModelCapabilities capabilities) throws Exception {
        return toAnthropic(openai, autoThinking, reasoningProvider, capabilities, 0, 0);
    }

    static JSONObject toAnthropic(JSONObject openai, boolean autoThinking,
                                  AnthropicReasoningPolicy.Provider reasoningProvider,
                                  AnthropicReasoningPolicy.ModelCapabilities capabilities,
                                  int catalogOutputDefault, int guardOutputCap) throws Exception {
        return convert(openai, autoThinking, reasoningProvider, capabilities, catalogOutputDefault,
                guardOutputCap, true);
    }

    // Structural conversion only: the reasoning policy is not applied.
    static JSONObject toAnthropicStructural(JSONObject openai) throws Exception {
        return toAnthropicStructural(openai, 0);
    }

    /**
     * Uses the ZCODE provider, a guard cap of zero and no automatic thinking. Only the output
     * limit and validateOutputCompatibility from AnthropicReasoningPolicy take part here.
     */
    static JSONObject toAnthropicStructural(JSONObject openai, int catalogOutputDefault) throws Exception {
        return convert(openai, false, AnthropicReasoningPolicy.Provider.ZCODE, null,
                catalogOutputDefault, 0, false);
    }

    /**
     * Builds the Messages request in a fixed order: scalars and output limit, then the system
     * text, conversation, tools, tool_choice, parallel-call flag, optional reasoning policy and a
     * final output check. Most invalid content throws IllegalArgumentException. Entries of tools
     * or tool_calls that lack a function object are skipped instead.
     */
    private static JSONObject convert(JSONObject openai, boolean autoThinking,
                                      AnthropicReasoningPolicy.Provider reasoningProvider,
                                      AnthropicReasoningPolicy.ModelCapabilities capabilities,
                                      int catalogOutputDefault, int guardOutputCap,
                                      boolean applyReasoningPolicy) throws Exception {
        JSONObject out = new JSONObject();
        out.put("model", openai.optString("model", ""));
        // A null provider falls back to ZCODE, so the later provider comparisons and policy calls
        // never receive null.
        AnthropicReasoningPolicy.Provider provider = reasoningProvider == null
                ? AnthropicReasoningPolicy.Provider.ZCODE : reasoningProvider;
        // max_completion_tokens is preferred, but when both fields are positive the smaller wins.
        // Example: 8000 and 4000 give 4000. A missing or zero max_completion_tokens with
        // max_tokens 4000 also gives 4000.
        int maxOut = openai.optInt("max_completion_tokens", 0);
        int compatibilityMaxOut = openai.optInt("max_tokens", 0);
        if (maxOut <= 0) {
            maxOut = compatibilityMaxOut;
        } else if (compatibilityMaxOut > 0) {
            maxOut = Math.min(maxOut, compatibilityMaxOut);
        }
        int effectiveMaxOut = AnthropicReasoningPolicy.effectiveOutputLimit(provider,
                openai.optString("model", ""), maxOut, catalogOutputDefault, guardOutputCap);
        // Recorded before the 16384 fallback is applied, so the reasoning policy can tell a real
        // limit from the fallback.
        boolean outputLimitKnown = effectiveMaxOut > 0;
        out.put("max_tokens", effectiveMaxOut > 0 ? effectiveMaxOut : DEFAULT_MAX_TOKENS);
        // These keys are copied only when present in the request, so absent sampling settings stay
        // absent in the Anthropic request.
        if (openai.has("temperature")) out.put("temperature", openai.optDouble("temperature"));
        if (openai.has("top_p")) out.put("top_p", openai.optDouble("top_p"));
        if (openai.has("stream")) out.put("stream", openai.optBoolean("stream"));
        // A single stop string becomes a one-element stop_sequences array. An array is passed
        // through as it is, and any other type, including null, is dropped.
        Object stop = openai.opt("stop");
        if (stop instanceof String) {
            JSONArray a = new JSONArray();
            a.put(stop);
            out.put("stop_sequences", a);
        } else if (stop instanceof JSONArray) {
            out.put("stop_sequences", stop);
        }

        // First pass: system messages anywhere in the list are lifted into the top-level system
        // string, in order, separated by a blank line. Example: "A" then "B" gives "A\n\nB".
        // System entries whose text is blank are skipped.
        StringBuilder systemMsg = new StringBuilder();
        JSONArray msgs = openai.optJSONArray("messages");
        for (int i = 0; msgs != null && i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (m == null) continue;
            if ("system".equals(m.optString("role"))) {
                Object systemContent = m.opt("content");
                // Array system content may hold only objects of type text with a string text.
                // Anything else throws before flattenContent joins the texts with no separator.
                if (systemContent instanceof JSONArray) {
                    JSONArray parts = (JSONArray) systemContent;
                    for (int k = 0; k < parts.length(); k++) {
                        JSONObject part = parts.optJSONObject(k);
                        if (part == null || !"text".equals(part.optString("type"))) {
                            throw new IllegalArgumentException("Unsupported system content");
                        }
                        ImageContent.keys(part, "type", "text");
                        if (!(part.opt("text") instanceof String)) throw new IllegalArgumentException("Invalid system text");
                    }
                } else if (!(systemContent instanceof String)) {
                    throw new IllegalArgumentException("Invalid system content");
                }
                String text = flattenContent(systemContent);
                if (text.trim().isEmpty()) continue;
                if (systemMsg.length() > 0) systemMsg.append("\n\n");
                systemMsg.append(text);
            }
        }
        if (systemMsg.length() > 0) out.put("system", systemMsg.toString());

        // Second pass builds the conversation. System messages are skipped here, tool messages
        // become tool_result blocks, and every other role becomes user or assistant.
        JSONArray conv = new JSONArray();
        for (int i = 0; msgs != null && i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (m == null) continue;
            String role = m.optString("role", "user");
            if ("system".equals(role)) continue;
            if ("tool".equals(role)) {
                JSONObject tr = new JSONObject();
                tr.put("type", "tool_result");
                // The tool_call_id must be a non-empty string, because it becomes tool_use_id and
                // has to match the id of an earlier tool_use block.
                if (!(m.opt("tool_call_id") instanceof String) || m.optString("tool_call_id").isEmpty()) {
                    throw new IllegalArgumentException("Tool call ID required");
                }
                ImageContent.keys(m, "role", "tool_call_id", "content", "is_error");
                tr.put("tool_use_id", m.optString("tool_call_id"));
                Object toolContent = m.opt("content");
                if (toolContent instanceof String) tr.put("content", toolContent);
                else if (toolContent instanceof JSONArray) tr.put("content", convertParts((JSONArray) toolContent));
                else throw new IllegalArgumentException("Invalid tool content");
                // A null is_error counts as absent, while a non-boolean value throws. Only a real
                // boolean is copied.
                if (m.has("is_error") && !m.isNull("is_error") && !(m.opt("is_error") instanceof Boolean)) {
                    throw new IllegalArgumentException("Invalid tool is_error");
                }
                if (m.has("is_error") && !m.isNull("is_error")) tr.put("is_error", m.optBoolean("is_error"));
                // Consecutive tool messages are merged into one user message that is marked with
                // the temporary _toolResults flag. Example: an assistant turn with two tool_calls
                // followed by two tool messages yields a single user message holding two
                // tool_result blocks. A tool message after an ordinary user message starts a new
                // user message, because that user message carries no flag.
                JSONObject last = conv.length() > 0 ? conv.optJSONObject(conv.length() - 1) : null;
                if (last != null && "user".equals(last.optString("role")) && last.optBoolean("_toolResults")) {
                    last.optJSONArray("content").put(tr);
                } else {
                    JSONArray c = new JSONArray();
                    c.put(tr);
                    JSONObject u = new JSONObject();
                    u.put("role", "user");
                    u.put("content", c);
                    u.put("_toolResults", true);
                    conv.put(u);
                }
            } else {
                JSONObject am = new JSONObject();
                am.put("role", "assistant".equals(role) ? "assistant" : "user");
                JSONArray content = new JSONArray();
                Object raw = m.opt("content");
                // Assistant image parts are rejected here, because convertParts would otherwise
                // accept image_url parts for any role.
                if ("assistant".equals(role) && raw instanceof JSONArray) {
                    JSONArray parts = (JSONArray) raw;
                    for (int k = 0; k < parts.length(); k++) {
                        JSONObject part = parts.optJSONObject(k);
                        if (part != null && "image_url".equals(part.optString("type"))) {
                            throw new IllegalArgumentException("Assistant image cannot be represented by Anthropic");
                        }
                    }
                }
                // An empty string adds no block. Content that is neither a string nor an array,
                // such as null, adds nothing either.
                if (raw instanceof String) {
                    String t = (String) raw;
                    if (!t.isEmpty()) {
                        JSONObject text = new JSONObject();
                        text.put("type", "text");
                        text.put("text", t);
                        content.put(text);
                    }
                } else if (raw instanceof JSONArray) {
                    JSONArray parts = (JSONArray) raw;
                    JSONArray converted = convertParts(parts);
                    for (int k = 0; k < converted.length(); k++) content.put(converted.get(k));
                }
                // tool_calls are read for any non-tool role and appended after the text blocks. A
                // missing id becomes "call_" plus the call's position in the array. Arguments go
                // through parseArgs, so bad JSON becomes an empty input object.
                JSONArray calls = m.optJSONArray("tool_calls");
                for (int k = 0; calls != null && k < calls.length(); k++) {
                    JSONObject call = calls.optJSONObject(k);
                    if (call == null) continue;
                    JSONObject func = call.optJSONObject("function");
                    if (func == null) continue;
                    JSONObject tu = new JSONObject();
                    tu.put("type", "tool_use");
                    tu.put("id", call.optString("id", "call_" + k));
                    tu.put("name", func.optString("name", ""));
                    tu.put("input", parseArgs(func.optString("arguments", "{}")));
                    content.put(tu);
                }
                // A message left with no blocks, for example an assistant turn with empty content
                // and no calls, gets one empty text block so its content array is never empty.
                if (content.length() == 0) {
                    JSONObject text = new JSONObject();
                    text.put("type", "text");
                    text.put("text", "");
                    content.put(text);
                }
                am.put("content", content);
                conv.put(am);
            }
        }
        // The conversation must begin with a user turn. When it is empty or starts with an
        // assistant turn, a "(continue)" user message is put in front. Example: only a system
        // message and an assistant message give [user "(continue)", assistant].
        if (conv.length() == 0 || !"user".equals(conv.optJSONObject(0).optString("role"))) {
            JSONArray c0 = new JSONArray();
            JSONObject text = new JSONObject();
            text.put("type", "text");
            text.put("text", "(continue)");
            c0.put(text);
            JSONObject first = new JSONObject();
            first.put("role", "user");
            first.put("content", c0);
            JSONArray ordered = new JSONArray();
            ordered.put(first);
            for (int i = 0; i < conv.length(); i++) ordered.put(conv.opt(i));
            conv = ordered;
        }
        // The merge marker is internal and is stripped from every message before output. Every
        // element is a JSONObject built above, so optJSONObject never returns null here.
        for (int i = 0; i < conv.length(); i++) conv.optJSONObject(i).remove("_toolResults");
        out.put("messages", conv);

        // Only entries with a function object become Anthropic tools. A missing description
        // becomes an empty string, and missing parameters become a bare {"type":"object"} schema.
        // The tools key is written only if at least one tool was kept.
        JSONArray tools = openai.optJSONArray("tools");
        if (tools != null && tools.length() > 0) {
            JSONArray at = new JSONArray();
            for (int i = 0; i < tools.length(); i++) {
                JSONObject t = tools.optJSONObject(i);
                if (t == null) continue;
                JSONObject fn = t.optJSONObject("function");
                if (fn == null) continue;
                JSONObject tool = new JSONObject();
                tool.put("name", fn.optString("name", ""));
                tool.put("description", fn.optString("description", ""));
                JSONObject schema = fn.optJSONObject("parameters");
                if (schema == null) schema = new JSONObject().put("type", "object");
                tool.put("input_schema", schema);
                at.put(tool);
            }
            if (at.length() > 0) out.put("tools", at);
        }

        Object tc = openai.opt("tool_choice");
        // auto maps to auto, required maps to any, and none maps to none. Any other string leaves
        // tool_choice unset.
        if (tc instanceof String) {
            String tcStr = (String) tc;
            JSONObject tcObj = new JSONObject();
            if ("auto".equals(tcStr)) {
                tcObj.put("type", "auto");
            } else if ("required".equals(tcStr)) {
                tcObj.put("type", "any");
            } else if ("none".equals(tcStr)) {
                tcObj.put("type", "none");
            }
            if (tcObj.has("type")) out.put("tool_choice", tcObj);
        } else if (tc instanceof JSONObject) {
            JSONObject tcJson = (JSONObject) tc;
            JSONObject fn = tcJson.optJSONObject("function");
            if (fn != null) {
                JSONObject tcObj = new JSONObject();
                tcObj.put("type", "tool");
                tcObj.put("name", fn.optString("name", ""));
                out.put("tool_choice", tcObj);
            }
        }

        // Applies only when tools were written and parallel_tool_calls is explicitly false. It
        // changes the tool_choice already in out, or adds an auto choice if there is none. A none
        // choice is left without the flag.
        if (out.has("tools") && openai.has("parallel_tool_calls")
                && !openai.isNull("parallel_tool_calls")
                && !openai.optBoolean("parallel_tool_calls", true)) {
            JSONObject toolChoice = out.optJSONObject("tool_choice");
            if (toolChoice == null) {
                toolChoice = new JSONObject().put("type", "auto");
                out.put("tool_choice", toolChoice);
            }
            if (!"none".equals(toolChoice.optString("type"))) {
                toolChoice.put("disable_parallel_tool_use", true);
            }
        }

        // Only the toAnthropic path applies the reasoning policy. The automatic variant runs only
        // when autoThinking is set and the request has neither reasoning_effort nor thinking.
        if (applyReasoningPolicy) {
            AnthropicReasoningPolicy.apply(openai, out, provider,
                    capabilities, outputLimitKnown, guardOutputCap);
            if (autoThinking && !openai.has("reasoning_effort")
                    && !openai.has("thinking")) {
                AnthropicReasoningPolicy.ModelCapabilities resolvedCapabilities = capabilities;
                // For MINIMAX without supplied capabilities, a capabilities object is built from
                // an empty set and two false flags before the automatic policy is applied.
                if (provider == AnthropicReasoningPolicy.Provider.MINIMAX
                        && resolvedCapabilities == null) {
                    resolvedCapabilities = AnthropicReasoningPolicy.ModelCapabilities.miniMax(
                            Collections.emptySet(), false, false);
                }
                AnthropicReasoningPolicy.applyAutomatic(openai, out, provider,
                        resolvedCapabilities);
            }
        }
        // Runs in both modes, after every field of out is set.
        AnthropicReasoningPolicy.validateOutputCompatibility(out);
        return out;
    }

    /**
     * Every part must be an object of type text or image_url. A null part or any other type
     * throws, and the message includes the type. Text parts need a string text, and image parts
     * are delegated to ImageContent.toAnthropic.
     */
    private static JSONArray convertParts(JSONArray parts) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            if (p == null) throw new IllegalArgumentException("Invalid content part");
            String t = p.optString("type");
            if ("text".equals(t)) {
                ImageContent.keys(p, "type", "text");
                if (!(p.opt("text") instanceof String)) throw new IllegalArgumentException("Text content required");
                out.put(new JSONObject().put("type", "text").put("text", p.getString("text")));
            } else if ("image_url".equals(t)) {
                out.put(ImageContent.toAnthropic(p));
            } else {
                throw new IllegalArgumentException("Unsupported content part: " + t);
            }
        }
        return out;
    }

    /**
     * Blank or null input gives an empty object. Input that fails to parse as a JSON object, such
     * as a JSON array or truncated text, also gives an empty object without an error.
     */
    private static JSONObject parseArgs(String s) {
        try {
            return s == null || s.trim().isEmpty() ? new JSONObject() : new JSONObject(s);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Concatenates array elements with no separator. It takes string elements as they are and the
     * text field of object elements, and ignores other element types. Any other non-null value
     * becomes its String.valueOf form.
     */
    private static String flattenContent(Object content) {
        if (content == null) return "";
        if (content instanceof String) return (String) content;
        if (content instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            JSONArray a = (JSONArray) content;
            for (int i = 0; i < a.length(); i++) {
                Object part = a.opt(i);
                if (part instanceof String) sb.append(part);
                else if (part instanceof JSONObject) sb.append(((JSONObject) part).optString("text", ""));
            }
            return sb.toString();
        }
        return String.valueOf(content);
    }

    /**
     * A null message, a missing or non-string stop_reason, and an unlisted value all throw. Only
     * the last case puts the value in the message.
     */
    static void validateStopReason(JSONObject msg) {
        Object stop = msg == null ? null : msg.opt("stop_reason");
        if (!(stop instanceof String)) {
            throw new IllegalArgumentException("Invalid or missing Anthropic stop_reason");
        }
        if (!isAnthropicStopReason((String) stop)) {
            throw new IllegalArgumentException("Invalid or missing Anthropic stop_reason: " + stop);
        }
    }

    /**
     * Accepts the seven values that finishReason handles. pause_turn passes this check but is
     * rejected by finishReason.
     */
    private static boolean isAnthropicStopReason(String stop) {
        return "end_turn".equals(stop) || "stop_sequence".equals(stop)
                || "refusal".equals(stop) || "max_tokens".equals(stop)
                || "tool_use".equals(stop) || "model_context_window_exceeded".equals(stop)
                || "pause_turn".equals(stop);
    }

    /**
     * end_turn and stop_sequence map to stop, refusal maps to content_filter, and both max_tokens
     * and model_context_window_exceeded map to length. pause_turn throws PAUSE_TURN_UNSUPPORTED,
     * and any other value, including the empty string, throws.
     */
    private static String finishReason(String stop) {
        if ("end_turn".equals(stop) || "stop_sequence".equals(stop)) return "stop";
        if ("refusal".equals(stop)) return "content_filter";
        if ("max_tokens".equals(stop)) return "length";
        if ("tool_use".equals(stop)) return "tool_calls";
        if ("model_context_window_exceeded".equals(stop)) return "length";
        if ("pause_turn".equals(stop)) {
            throw new IllegalArgumentException(PAUSE_TURN_UNSUPPORTED);
        }
        throw new IllegalArgumentException("Invalid or missing Anthropic stop_reason: " + stop);
    }

    /**
     * The message finishReason throws for pause_turn, in both the single-response and streaming
     * paths.
     */
    static final String PAUSE_TURN_UNSUPPORTED =
            "Anthropic stop_reason pause_turn cannot be represented in a Chat completion; use the native Messages endpoint";

    /**
     * finishReason is called before the try block, so a null, missing, unknown or pause_turn
     * stop_reason throws out of this method. Other exceptions inside the try are stored as an
     * error field on the partly built result.
     */
    static JSONObject toOpenAI(JSONObject msg, String requestedModel) {
        String stop = msg.isNull("stop_reason") ? "" : msg.optString("stop_reason", "");
        String finish = finishReason(stop);
        JSONObject out = new JSONObject();
        try {
            // Without an id in the response, a chatcmpl- id is built from the current time in
            // milliseconds, while created is in seconds.
            out.put("id", msg.optString("id", "chatcmpl-" + System.currentTimeMillis()));
            out.put("object", "chat.completion");
            out.put("created", System.currentTimeMillis() / 1000L);
            // The model the caller requested is reported, not the model named in the response.
            out.put("model", requestedModel);
            StringBuilder text = new StringBuilder();
            StringBuilder thinking = new StringBuilder();
            JSONArray toolCalls = new JSONArray();
            JSONArray content = msg.optJSONArray("content");
            // All text blocks are joined into one content string and all thinking blocks into
            // reasoning_content. Each tool_use block becomes a function call whose arguments are
            // the input object serialized as JSON, or "{}" when input is missing. Other block
            // types are ignored.
            for (int i = 0; content != null && i < content.length(); i++) {
                JSONObject b = content.optJSONObject(i);
                if (b == null) continue;
                String type = b.optString("type");
                if ("text".equals(type)) text.append(b.optString("text", ""));
                else if ("thinking".equals(type)) thinking.append(b.optString("thinking", ""));
                else if ("tool_use".equals(type)) {
                    JSONObject call = new JSONObject();
                    call.put("id", b.optString("id", ""));
                    call.put("type", "function");
                    JSONObject fn = new JSONObject();
                    fn.put("name", b.optString("name", ""));
                    JSONObject input = b.optJSONObject("input");
                    fn.put("arguments", input == null ? "{}" : input.toString());
                    call.put("function", fn);
                    toolCalls.put(call);
                }
            }
            JSONObject message = new JSONObject();
            message.put("role", "assistant");
            // content is JSON null only when there is no text and at least one tool call.
            // Otherwise it is a string, which may be empty.
            message.put("content", text.length() == 0 && toolCalls.length() > 0 ? JSONObject.NULL : text.toString());
            if (thinking.length() > 0) message.put("reasoning_content", thinking.toString());
            if (toolCalls.length() > 0) message.put("tool_calls", toolCalls);
            JSONArray choices = new JSONArray();
            JSONObject choice = new JSONObject();
            choice.put("index", 0);
            choice.put("message", message);
            choice.put("finish_reason", finish);
            choices.put(choice);
            out.put("choices", choices);
            // usage is written only if openAIUsage found at least one usable count.
            JSONObject usage = msg.optJSONObject("usage");
            if (usage != null) {
                JSONObject u = openAIUsage(usage);
                if (u.length() > 0) out.put("usage", u);
            }
        } catch (Exception e) {
            try { out.put("error", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * prompt_tokens adds plain, cache-read and cache-creation input tokens. Example: input 100,
     * cache read 400, creation 50 and output 20 give prompt 550, completion 20 and total 570, with
     * details cached 400 and cache_write 50. Null or missing keys count as absent. With cache
     * fields but no input_tokens, only the details object is written.
     */
    private static JSONObject openAIUsage(JSONObject usage) throws Exception {
        boolean hasInput = usage.has("input_tokens") && !usage.isNull("input_tokens");
        boolean hasOutput = usage.has("output_tokens") && !usage.isNull("output_tokens");
        boolean hasReadInput = usage.has("cache_read_input_tokens") && !usage.isNull("cache_read_input_tokens");
        boolean hasCacheInput = usage.has("cache_creation_input_tokens") && !usage.isNull("cache_creation_input_tokens");
        long base = hasInput ? usage.optLong("input_tokens", 0) : 0L;
        long cached = hasReadInput ? usage.optLong("cache_read_input_tokens", 0) : 0L;
        long cacheWrite = hasCacheInput ? usage.optLong("cache_creation_input_tokens", 0) : 0L;
        long output = hasOutput ? usage.optLong("output_tokens", 0) : 0L;
        JSONObject u = new JSONObject();
        if (hasInput) u.put("prompt_tokens", base + cached + cacheWrite);
        if (hasOutput) u.put("completion_tokens", output);
        if (hasInput && hasOutput) u.put("total_tokens", base + cached + cacheWrite + output);
        if (hasReadInput || hasCacheInput) {
            JSONObject details = new JSONObject();
            if (hasReadInput) details.put("cached_tokens", cached);
            if (hasCacheInput) details.put("cache_write_tokens", cacheWrite);
            u.put("prompt_tokens_details", details);
        }
        return u;
    }

    /**
     * Overwrites each key that the source holds with a non-null value and keeps the others.
     * Example: message_start usage of input 100, output 1 followed by message_delta output 250
     * leaves input 100, output 250.
     */
    private static void mergeUsage(JSONObject target, JSONObject source) throws Exception {
        if (source == null) return;
        String[] keys = {"input_tokens", "cache_read_input_tokens",
                "cache_creation_input_tokens", "output_tokens"};
        for (String key : keys) {
            if (source.has(key) && !source.isNull(key)) target.put(key, source.optLong(key, 0));
        }
    }

    /**
     * One instance per streamed response. It keeps the chunk id and timestamp fixed and tracks
     * tool-call numbering, accumulated usage, and which kinds of output have been seen so far.
     */
    static final class StreamState {
        /**
         * Set by a text block that starts with non-empty text or by a non-empty text_delta.
         */
        private boolean hasText;
        private boolean hasThinking;
        /**
         * Set by any content block type other than text or thinking, by input_json_delta, and by
         * any delta type other than text_delta, thinking_delta or signature_delta.
         */
        private boolean hasToolOrRefusal;
        /**
         * When true, a stream that ends on max_tokens after producing only thinking gets a fixed
         * content notice and finish_reason stop instead of length.
         */
        private final boolean thinkingOnlyTruncationCompat;
        private final String id;
        private final String model;
        private final long created;
        /**
         * False until the first onEvent call emits the opening role chunk.
         */
        private boolean started;
        /**
         * Starts at -1 so the first tool_use block gets OpenAI tool-call index 0.
         */
        private int toolIndex = -1;
        /**
         * Anthropic content-block indices of tool_use blocks, in start order. A block's position
         * in this list is its OpenAI tool-call index. Example: blocks 0 thinking, 1 text, 2
         * tool_use, 3 tool_use give [2, 3], so an input_json_delta at index 3 maps to call 1.
         * Entries are never removed.
         */
        private final List<Integer> openToolBlocks =
                new ArrayList<Integer>();
        /**
         * Holds the latest Anthropic usage counts merged from message_start and message_delta.
         */
        private final JSONObject usage = new JSONObject();

        StreamState(String model) {
            this(model, false);
        }

        StreamState(String model, boolean thinkingOnlyTruncationCompat) {
            this.thinkingOnlyTruncationCompat = thinkingOnlyTruncationCompat;
            id = "chatcmpl-" + System.currentTimeMillis();
            this.model = model;
            created = System.currentTimeMillis() / 1000L;
        }

        /**
         * Returns zero or more serialized chunks for one event. The first call always yields the
         * role chunk first, even for a null event. An unknown or pause_turn stop_reason throws
         * from finishReason before the try block. Other exceptions are swallowed, returning
         * whatever chunks were built so far.
         */
        List<String> onEvent(String event, JSONObject evt) {
            ArrayList<String> out = new ArrayList<String>();
            // The JSON type field takes precedence. The SSE event name is used only when type is
            // missing.
            String type = evt == null ? "" : evt.optString("type", event);
            JSONObject delta = evt == null ? null : evt.optJSONObject("delta");
            // Only a message_delta with a non-null stop_reason ends the choice. Other events leave
            // finish null.
            String rawStopReason = ("message_delta".equals(type) && delta != null
                    && delta.has("stop_reason")
                    && !delta.isNull("stop_reason"))
                    ? delta.optString("stop_reason", "")
                    : null;
            String finish = rawStopReason == null
                    ? null : finishReason(rawStopReason);
            try {
                String eventType = evt == null ? "" : evt.optString("type", event);
                // Usage is merged before any chunk is built, so the opening and final chunks carry
                // the newest counts.
                if ("message_start".equals(eventType) && evt != null) {
                    JSONObject message = evt.optJSONObject("message");
                    if (message != null) mergeUsage(usage, message.optJSONObject("usage"));
                } else if ("message_delta".equals(eventType) && evt != null) {
                    mergeUsage(usage, evt.optJSONObject("usage"));
                }
                // Computed before started is set, so it is true only when message_start arrives
                // after the stream already began, for example after a ping. In that case a
                // usage-only chunk follows. When message_start comes first, its usage goes into
                // the role chunk instead.
                boolean shouldUpdateUsage = started && "message_start".equals(type);
                if (!started) {
                    started = true;
                    JSONObject ch = base();
                    JSONArray choices = new JSONArray();
                    JSONObject choice = new JSONObject();
                    choice.put("index", 0);
                    JSONObject d = new JSONObject();
                    d.put("role", "assistant");
                    d.put("content", "");
                    choice.put("delta", d);
                    choice.put("finish_reason", JSONObject.NULL);
                    choices.put(choice);
                    ch.put("choices", choices);
                    if (usage.length() > 0) ch.put("usage", openAIUsage(usage));
                    out.add(ch.toString());
                }
                // A null event can only produce the opening chunk.
                if (evt == null) return out;
                if (shouldUpdateUsage && usage.length() > 0) {
                    JSONObject ch = base();
                    ch.put("choices", new JSONArray());
                    ch.put("usage", openAIUsage(usage));
                    out.add(ch.toString());
                }
                if ("content_block_start".equals(type)) {
                    JSONObject block = evt.optJSONObject("content_block");
                    if (block != null) {
                        String blockType = block.optString("type", "");
                        // A text block counts as text only if its initial text is non-empty. Every
                        // block type other than text and thinking counts as tool or refusal
                        // output.
                        if ("text".equals(blockType)) {
                            hasText |= !block.optString("text", "").isEmpty();
                        } else if (!"thinking".equals(blockType)) {
                            hasToolOrRefusal = true;
                        }
                    }
                    // Emits the tool call header with its index, id, name and empty arguments. The
                    // client then appends the argument fragments that follow.
                    if (block != null && "tool_use".equals(block.optString("type"))) {
                        toolIndex++;
                        openToolBlocks.add(Integer.valueOf(evt.optInt("index", 0)));
                        JSONObject ch = base();
                        JSONArray choices = new JSONArray();
                        JSONObject choice = new JSONObject();
                        choice.put("index", 0);
                        JSONObject d = new JSONObject();
                        JSONArray calls = new JSONArray();
                        JSONObject call = new JSONObject();
                        call.put("index", toolIndex);
                        call.put("id", block.optString("id", ""));
                        call.put("type", "function");
                        JSONObject fn = new JSONObject();
                        fn.put("name", block.optString("name", ""));
                        fn.put("arguments", "");
                        call.put("function", fn);
                        calls.put(call);
                        d.put("tool_calls", calls);
                        choice.put("delta", d);
                        choice.put("finish_reason", JSONObject.NULL);
                        choices.put(choice);
                        ch.put("choices", choices);
                        out.add(ch.toString());
                    }
                } else if ("content_block_delta".equals(type)) {
                    JSONObject d = evt.optJSONObject("delta");
                    if (d == null) return out;
                    String dtype = d.optString("type");
                    // The chunk is emitted even when the text is empty, but only non-empty text
                    // sets hasText.
                    if ("text_delta".equals(dtype)) {
                        String text = d.optString("text", "");
                        if (!text.isEmpty()) hasText = true;
                        out.add(deltaChunk("content", text));
                    }
                    else if ("thinking_delta".equals(dtype)) {
                        String thinking = d.optString("thinking", "");
                        if (!thinking.isEmpty()) hasThinking = true;
                        out.add(deltaChunk("reasoning_content", thinking));
                    } else if ("input_json_delta".equals(dtype)) {
                        hasToolOrRefusal = true;
                        // Argument fragments for a block index not registered by a tool_use start
                        // are dropped.
                        int contentIndex = evt.optInt("index", 0);
                        int tc = 0;
                        try {
                            tc = openToolBlocks.indexOf(contentIndex);
                        } catch (Exception ignored) {
                            return out;
                        }
                        if (tc < 0) return out;
                        JSONObject ch = base();
                        JSONArray choices = new JSONArray();
                        JSONObject choice = new JSONObject();
                        choice.put("index", 0);
                        JSONObject dd = new JSONObject();
                        JSONArray calls = new JSONArray();
                        JSONObject call = new JSONObject();
                        call.put("index", tc);
                        JSONObject fn = new JSONObject();
                        // partial_json is forwarded as it arrives. The client has to concatenate
                        // the fragments to get the full arguments.
                        fn.put("arguments", d.optString("partial_json", ""));
                        call.put("function", fn);
                        calls.put(call);
                        dd.put("tool_calls", calls);
                        choice.put("delta", dd);
                        choice.put("finish_reason", JSONObject.NULL);
                        choices.put(choice);
                        ch.put("choices", choices);
                        out.add(ch.toString());
                    } else if (!"signature_delta".equals(dtype)) {
                        hasToolOrRefusal = true;
                    }
                } else if ("message_delta".equals(type)) {
                    // A message_delta without a stop reason yields at most a usage-only chunk with
                    // an empty choices array.
                    if (finish == null) {
                        if (usage.length() > 0) {
                            JSONObject ch = base();
                            ch.put("choices", new JSONArray());
                            ch.put("usage", openAIUsage(usage));
                            out.add(ch.toString());
                        }
                        return out;
                    }
                    // Requires the compat flag, a max_tokens stop, some thinking, and no text,
                    // tool or other output. Only then is the fixed notice added as content and the
                    // reported reason changed to stop.
                    if (thinkingOnlyTruncationCompat
                            && "max_tokens".equals(rawStopReason)
                            && hasThinking && !hasText && !hasToolOrRefusal) {
                        out.add(deltaChunk("content",
                                "（思考输出已达到上限，未生成正文）"));
                        finish = "stop";
                    }
                    // The closing chunk has an empty delta, the mapped finish_reason and the
                    // accumulated usage if any. content_block_stop, message_stop and ping events
                    // emit nothing here.
                    JSONObject ch = base();
                    JSONArray choices = new JSONArray();
                    JSONObject choice = new JSONObject();
                    choice.put("index", 0);
                    choice.put("delta", new JSONObject());
                    choice.put("finish_reason", finish);
                    choices.put(choice);
                    ch.put("choices", choices);
                    if (usage.length() > 0) ch.put("usage", openAIUsage(usage));
                    out.add(ch.toString());
                }
            } catch (Exception ignored) {}
            return out;
        }

        /**
         * Every chunk of one stream shares this id, created time and model.
         */
        private JSONObject base() {
            JSONObject ch = new JSONObject();
            try {
                ch.put("id", id);
                ch.put("object", "chat.completion.chunk");
                ch.put("created", created);
                ch.put("model", model);
            } catch (Exception ignored) {}
            return ch;
        }

        /**
         * Wraps a single delta field in one choice at index 0 with a null finish_reason.
         */
        private String deltaChunk(String field, String value) {
            JSONObject ch = base();
            try {
                JSONArray choices = new JSONArray();
                JSONObject choice = new JSONObject();
                choice.put("index", 0);
                JSONObject d = new JSONObject();
                d.put(field, value);
                choice.put("delta", d);
                choice.put("finish_reason", JSONObject.NULL);
                choices.put(choice);
                ch.put("choices", choices);
            } catch (Exception ignored) {}
            return ch.toString();
        }
    }
}
