/*
 * Converts Anthropic Messages requests into OpenAI Chat Completions requests, and converts Chat
 * Completions responses, whole or streamed, back into Anthropic message bodies or SSE events. On
 * the request side, requestToOpenAI checks the top-level fields, flattens the system prompt and
 * turns each turn into one or more Chat messages. joinSplitCalls then merges adjacent assistant
 * tool-call messages, and pairToolMessages places each tool answer right after its call and fills
 * in placeholders for unanswered calls. normalizeOpenAiMessages and repairQoderHistory run similar
 * checks on histories that are already in Chat form. On the response side, responseToAnthropic
 * maps a single body, while a StreamState is fed onChunk for each chunk and then onEnd, and it
 * holds tool calls and any later output until the end so they can be checked before they are
 * published. Bad input raises IllegalArgumentException, and the response paths turn failures into
 * error bodies or error events.
 */
package com.ralvevio.allin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure Anthropic Messages <-> OpenAI Chat Completions conversion. */
final class AnthropicBridge {
    /**
     * Used whenever max_tokens is absent, null, zero or negative, so a request with max_tokens 0
     * is sent upstream with 4096.
     */
    private static final int DEFAULT_MAX_TOKENS = 4096;

    private AnthropicBridge() {}

    /**
     * Accepts only a String with non-whitespace content, so a numeric id such as 7, a missing key
     * or "  " all throw. It checks request tool_use ids and names, tool_result tool_use_id,
     * tool_call_id on tool messages and the ids and names in upstream responses.
     */
    private static String toolString(JSONObject item, String key) {
        Object value = item.opt(key);
        if (!(value instanceof String) || ((String) value).trim().isEmpty())
            throw new IllegalArgumentException("tool call requires a nonempty string " + key);
        return (String) value;
    }

    /**
     * Lenient reader for streamed tool-call fragments, where any field may be missing from a given
     * chunk. A null item, an absent key or a JSON null each give "", so a chunk that carries only
     * arguments adds nothing to the id or the name. A present non-string value, such as a number,
     * throws.
     */
    private static String toolFragment(JSONObject item, String key) {
        Object value = item == null ? null : item.opt(key);
        if (value == null || value == JSONObject.NULL) return "";
        if (!(value instanceof String)) throw new IllegalArgumentException("tool call " + key + " must be a string");
        return (String) value;
    }

    /**
     * The raw "index" value, which may be absent, is handed to ToolContract.index. Its result keys
     * StreamState.tools, so fragments that share an upstream index are joined into one block.
     */
    private static int toolIndex(JSONObject call) {
        return ToolContract.index(call.opt("index"));
    }

    /**
     * Used for both non-streamed responses and for streamed arguments joined at onEnd. A
     * non-String value and any failure from ToolContract.input are reported with one fixed
     * message, so the error text that reaches the client does not depend on the parser's wording.
     */
    private static JSONObject toolInput(JSONObject function) {
        Object value = function.opt("arguments");
        if (!(value instanceof String))
            throw new IllegalArgumentException("tool call arguments must be a JSON object string for Messages");
        try {
            return ToolContract.input((String) value);
        } catch (Exception e) {
            throw new IllegalArgumentException("tool call arguments must be a JSON object string for Messages");
        }
    }

    /**
     * An absent or null field leaves out untouched. A quoted number such as "0.5" throws because
     * only Number instances are accepted, and NaN or an infinite value is rejected before the
     * value is stored as a double under the same name.
     */
    private static void copyFiniteNumber(JSONObject out, JSONObject request, String name) throws JSONException {
        if (!request.has(name)) return;
        Object value = request.opt(name);
        if (value == null || JSONObject.NULL.equals(value)) return;
        if (!(value instanceof Number))
            throw new IllegalArgumentException(name + " must be a number");
        double number = ((Number) value).doubleValue();
        if (Double.isNaN(number) || Double.isInfinite(number))
            throw new IllegalArgumentException(name + " must be a finite number");
        out.put(name, number);
    }

    /**
     * Callers skip these types only when qoderHistory is true. In ordinary conversion they reach
     * the unsupported-block error instead.
     */
    private static boolean nativePayloadOnly(String type) {
        // Native Qoder retains the complete Anthropic document/search_result payload.  Ordinary
        // Chat Completions still reject these block types.
        return "document".equals(type) || "search_result".equals(type);
    }

    /**
     * Only the assistant branch of requestToOpenAI consults this. A thinking block inside a user
     * turn falls through to the unsupported-type error in addUserContent.
     */
    private static boolean reasoningBlock(String type) {
        // Thinking history is dropped from the upstream prompt without being modified.
        return "thinking".equals(type) || "redacted_thinking".equals(type);
    }

    /**
     * Ordinary conversion, in which document and search_result blocks, assistant images and turns
     * with nothing representable are all rejected.
     */
    static JSONObject requestToOpenAI(JSONObject req) throws Exception {
        return requestToOpenAI(req, false);
    }

    /**
     * The same conversion with qoderHistory set. Images go through ImageContent.projectNative,
     * native-only blocks are skipped, and a turn left with no representable block is kept with
     * content "" instead of being rejected.
     */
    static JSONObject projectNativeRequest(JSONObject req) throws Exception {
        return requestToOpenAI(req, true);
    }

    /**
     * Every check throws before the method returns, so a caller either gets a whole request or an
     * exception. Fields are built in this order: sampling parameters, thinking, system and
     * messages, tools, then tool_choice.
     */
    private static JSONObject requestToOpenAI(JSONObject req, boolean qoderHistory) throws Exception {
        JSONObject out = new JSONObject();
        out.put("model", req.optString("model", ""));

        // intValue truncates, so 1500.9 becomes 1500. Any value that ends up at zero or below,
        // such as -5 or 0.4, falls back to DEFAULT_MAX_TOKENS.
        int mt = 0;
        Object rawMaxTokens = req.has("max_tokens") ? req.opt("max_tokens") : null;
        if (rawMaxTokens != null && !JSONObject.NULL.equals(rawMaxTokens)) {
            if (!(rawMaxTokens instanceof Number))
                throw new IllegalArgumentException("max_tokens must be a number");
            mt = ((Number) rawMaxTokens).intValue();
        }
        out.put("max_tokens", mt > 0 ? mt : DEFAULT_MAX_TOKENS);

        copyFiniteNumber(out, req, "temperature");
        copyFiniteNumber(out, req, "top_p");
        // Only a JSON boolean is accepted; the string "true" throws. An absent or null value
        // leaves stream off the output.
        if (req.has("stream")) {
            Object value = req.opt("stream");
            if (value != null && !JSONObject.NULL.equals(value)) {
                if (!(value instanceof Boolean))
                    throw new IllegalArgumentException("stream must be a boolean");
                out.put("stream", ((Boolean) value).booleanValue());
            }
        }
        // A non-array value throws, and so does any element that is not a String. An empty array
        // is dropped instead of being sent as an empty stop list, and a non-empty array is sent
        // under the Chat name "stop".
        if (req.has("stop_sequences")) {
            Object value = req.opt("stop_sequences");
            if (value != null && !JSONObject.NULL.equals(value)) {
                JSONArray arr = req.optJSONArray("stop_sequences");
                if (arr == null) throw new IllegalArgumentException("stop_sequences must be an array");
                for (int i = 0; i < arr.length(); i++)
                    if (!(arr.opt(i) instanceof String))
                        throw new IllegalArgumentException(
                                "stop_sequences[" + i + "] must be a string");
                if (arr.length() > 0) out.put("stop", arr);
            }
        }
        // Passed through as-is with no type check; only null or absent values are left out.
        if (req.has("metadata")) {
            Object md = req.opt("metadata");
            if (md != null && !JSONObject.NULL.equals(md)) out.put("metadata", md);
        }

        // Maps thinking to reasoning_effort. "disabled" becomes "none", "enabled" is graded by
        // budget, and "adaptive" takes output_config.effort. Any other type, including a missing
        // type that reads as "", throws.
        if (req.has("thinking") && !JSONObject.NULL.equals(req.opt("thinking"))) {
            Object rawThinking = req.opt("thinking");
            if (!(rawThinking instanceof JSONObject))
                throw new IllegalArgumentException("thinking must be an object");
            JSONObject think = (JSONObject) rawThinking;
            String t = think.optString("type", "");
            if ("disabled".equals(t)) {
                out.put("reasoning_effort", "none");
            } else if ("enabled".equals(t)) {
                // A present budget must be numeric. A missing one reads as 0 at the next line and
                // so maps to "low".
                Object budget = think.opt("budget_tokens");
                if (budget != null && !JSONObject.NULL.equals(budget)
                        && !(budget instanceof Number))
                    throw new IllegalArgumentException("thinking.budget_tokens must be a number");
                int b = think.optInt("budget_tokens", 0);
                String effort;
                // Grading by thresholds: 31999 and above is max, 16000 to 31998 is high, 8000 to
                // 15999 is medium, and lower is low. For example, budget_tokens 10000 passes the
                // 8000 test but not the 16000 test, so it gives "medium".
                if (b >= 31999) effort = "max";
                else if (b >= 16000) effort = "high";
                else if (b >= 8000) effort = "medium";
                else effort = "low";
                out.put("reasoning_effort", effort);
            } else if ("adaptive".equals(t)) {
                // Use the declared effort when present, otherwise default to high.
                JSONObject config = req.optJSONObject("output_config");
                // An explicit output_config.effort of "" leaves reasoning_effort out entirely,
                // while a missing effort or a missing output_config gives "high".
                String effort = config == null ? "high" : config.optString("effort", "high");
                if (!effort.isEmpty()) out.put("reasoning_effort", effort);
            } else {
                throw new IllegalArgumentException("Unsupported thinking type");
            }
        }

        JSONArray msgs = new JSONArray();
        // flattenSystem returns a string unchanged, so the trim check here is what keeps a
        // whitespace-only system prompt from becoming an empty system message.
        String systemText = flattenSystem(req.opt("system"));
        if (!systemText.trim().isEmpty()) {
            JSONObject sys = new JSONObject();
            sys.put("role", "system");
            sys.put("content", systemText);
            msgs.put(sys);
        }

        // Parse every complete conversation turn before emitting it.  Anthropic allows tool_result
        // blocks to share a user turn with text; OpenAI requires the role:"tool" answer after its
        // assistant tool-call message and before the next user instruction.
        JSONArray in = req.optJSONArray("messages");
        // With messages absent, the loop below does not run and the output holds at most the
        // system message. A messages value that is present but not an array throws.
        if (req.has("messages") && in == null) {
            throw new IllegalArgumentException("messages must be an array");
        }
        // Each turn's shape is checked before any of it is converted: role must be user or
        // assistant, content must be a string or a non-empty array, and every array element must
        // be an object. Because of this, later code can call optJSONObject on content entries
        // without a null check.
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject m = in.optJSONObject(i);
            if (m == null) {
                throw new IllegalArgumentException("messages[" + i + "] must be an object");
            }
            String role = m.optString("role", "");
            if (!"assistant".equals(role) && !"user".equals(role)) {
                throw new IllegalArgumentException(
                        "messages[" + i + "].role must be user or assistant");
            }
            boolean assistant = "assistant".equals(role);
            Object c = m.opt("content");
            if (!(c instanceof String) && !(c instanceof JSONArray)) {
                throw new IllegalArgumentException(
                        "messages[" + i + "].content must be a string or array");
            }
            if (c instanceof JSONArray) {
                JSONArray contentBlocks = (JSONArray) c;
                if (contentBlocks.length() == 0) {
                    throw new IllegalArgumentException(
                            "messages[" + i + "].content must not be empty");
                }
                for (int j = 0; j < contentBlocks.length(); j++) {
                    if (contentBlocks.optJSONObject(j) == null) {
                        throw new IllegalArgumentException(
                                "messages[" + i + "].content[" + j + "] must be an object");
                    }
                }
            }

            // User turns may expand into several Chat messages, with tool answers first and then
            // user parts. Assistant turns become exactly one message, which joinSplitCalls may
            // later merge.
            if (!assistant) {
                addUserContent(msgs, c, qoderHistory, i);
            } else {
                JSONObject om = new JSONObject().put("role", "assistant");
                if (c instanceof String) {
                    om.put("content", c);
                    msgs.put(om);
                } else {
                    // Parse the whole block array before emitting any part, so that consecutive
                    // tool_use blocks become one assistant.tool_calls array and an unsupported
                    // trailing block does not emit partial preceding calls.
                    JSONArray calls = new JSONArray();
                    StringBuilder text = new StringBuilder();
                    JSONArray contentBlocks = (JSONArray) c;
                    for (int j = 0; j < contentBlocks.length(); j++) {
                        JSONObject b = contentBlocks.optJSONObject(j);
                        String type = b.optString("type", "");
                        // In native mode the image goes through ImageContent.projectNative, but
                        // the returned value is not used here, so the image does not appear in the
                        // assistant Chat message.
                        if ("image".equals(type)) {
                            if (!qoderHistory)
                                throw new IllegalArgumentException(
                                        "Assistant image cannot be represented by Chat");
                            ImageContent.projectNative(b);
                        } else if ("text".equals(type)) {
                            Object value = b.opt("text");
                            if (!(value instanceof String))
                                throw new IllegalArgumentException(
                                        "messages[" + i + "].content[" + j + "].text must be a string");
                            text.append((String) value);
                        } else if ("tool_use".equals(type)) {
                            String id = toolString(b, "id");
                            String name = toolString(b, "name");
                            JSONObject input = b.optJSONObject("input");
                            if (input == null)
                                throw new IllegalArgumentException(
                                        "tool_use input must be an object");
                            JSONObject fn = new JSONObject().put("name", name)
                                    .put("arguments", input.toString());
                            calls.put(new JSONObject().put("id", id)
                                    .put("type", "function").put("function", fn));
                        } else if (reasoningBlock(type)
                                || (qoderHistory && nativePayloadOnly(type))) {
                            // Reasoning blocks and native-only payloads are omitted here.
                            continue;
                        } else {
                            throw new IllegalArgumentException(
                                    "messages[" + i + "].content[" + j
                                            + "] unsupported block type: " + type);
                        }
                    }
                    // Reached, for example, by an assistant turn made only of thinking blocks,
                    // which produces neither text nor calls.
                    if (text.length() == 0 && calls.length() == 0) {
                        if (!qoderHistory)
                            throw new IllegalArgumentException(
                                    "messages[" + i + "].content has no representable block");
                        // Native Qoder keeps a non-null assistant content even when the turn has
                        // no representable block; ordinary Chat rejects it.
                        om.put("content", "");
                        msgs.put(om);
                        continue;
                    }
                    // Content is null when no text was collected.
                    om.put("content", text.length() > 0 ? text.toString() : JSONObject.NULL);
                    // tool_calls is set only when at least one tool_use was seen, so an assistant
                    // message that has text alone carries no empty array.
                    if (calls.length() > 0) om.put("tool_calls", calls);
                    msgs.put(om);
                }
            }
        }
        // Merging comes first so that calls split across consecutive assistant turns form one call
        // set. The following tool answers are then matched against all of them, instead of the
        // earlier turn's calls getting placeholders. The true flag turns on the handling of
        // _images.
        msgs = pairToolMessages(joinSplitCalls(msgs), true);
        out.put("messages", msgs);

        // An absent or null tools value means no tools, and an empty array leaves the tools key
        // off the output. Any other non-array value throws.
        JSONArray tools = null;
        if (req.has("tools")) {
            Object rawTools = req.opt("tools");
            if (rawTools != null && !JSONObject.NULL.equals(rawTools)) {
                tools = req.optJSONArray("tools");
                if (tools == null) {
                    throw new IllegalArgumentException("tools must be an array");
                }
            }
        }
        if (tools != null && tools.length() > 0) {
            JSONArray outTools = new JSONArray();
            for (int i = 0; i < tools.length(); i++) {
                JSONObject t = tools.optJSONObject(i);
                if (t == null) {
                    throw new IllegalArgumentException("tools[" + i + "] must be an object");
                }
                // Each tool needs a non-blank string name. The description defaults to "", and a
                // missing or null input_schema becomes {"type":"object"}, while a non-object
                // schema throws.
                Object rawName = t.opt("name");
                if (!(rawName instanceof String) || ((String) rawName).trim().isEmpty()) {
                    throw new IllegalArgumentException(
                            "tools[" + i + "].name must be a nonempty string");
                }
                JSONObject fn = new JSONObject();
                fn.put("name", rawName);
                fn.put("description", t.optString("description", ""));
                Object rawSchema = null;
                if (t.has("input_schema")) {
                    rawSchema = t.opt("input_schema");
                    if (rawSchema == null || JSONObject.NULL.equals(rawSchema)) {
                        rawSchema = null;
                    }
                }
                if (rawSchema == null) {
                    rawSchema = new JSONObject().put("type", "object");
                } else if (!(rawSchema instanceof JSONObject)) {
                    throw new IllegalArgumentException(
                            "tools[" + i + "].input_schema must be an object");
                }
                fn.put("parameters", rawSchema);
                JSONObject wrap = new JSONObject();
                wrap.put("type", "function");
                wrap.put("function", fn);
                outTools.put(wrap);
            }
            if (outTools.length() > 0) {
                out.put("tools", outTools);
            }
        }
        // auto maps to "auto", any to "required" and none to "none". tool maps to
        // {"type":"function","function":{"name":...}}, with the name read as "" when absent. Other
        // types throw.
        if (req.has("tool_choice")) {
            Object rawToolChoice = req.opt("tool_choice");
            if (rawToolChoice != null && !JSONObject.NULL.equals(rawToolChoice)) {
                if (!(rawToolChoice instanceof JSONObject)) {
                    throw new IllegalArgumentException("tool_choice must be an object");
                }
                JSONObject tc = (JSONObject) rawToolChoice;
                String ct = tc.optString("type", "");
                JSONObject choice = new JSONObject();
                boolean disableParallel =
                        tc.optBoolean("disable_parallel_tool_use", false);
                // Applied whatever the choice type is, so disable_parallel_tool_use true alongside
                // type "none" still sends parallel_tool_calls false.
                if (disableParallel) {
                    out.put("parallel_tool_calls", false);
                }
                if ("auto".equals(ct)) {
                    out.put("tool_choice", "auto");
                } else if ("any".equals(ct)) {
                    out.put("tool_choice", "required");
                } else if ("none".equals(ct)) {
                    out.put("tool_choice", "none");
                } else if ("tool".equals(ct)) {
                    choice.put("type", "function");
                    JSONObject fn = new JSONObject();
                    fn.put("name", tc.optString("name", ""));
                    choice.put("function", fn);
                } else {
                    throw new IllegalArgumentException("Unsupported tool_choice type");
                }
                // choice gets a type only in the "tool" branch, so only that case writes the
                // object form; the other cases have already written a string.
                if (choice.has("type")) {
                    out.put("tool_choice", choice);
                }
            }
        }
        return out;
    }

    /**
     * A string content becomes one user message. For an array, each tool_result becomes its own
     * role "tool" message, and text and image blocks are collected as parts. All tool messages are
     * emitted before the parts whatever the original block order, so [text "see", tool_result a]
     * becomes tool(a) followed by user "see".
     */
    private static void addUserContent(
            JSONArray messages, Object content, boolean qoderHistory, int messageIndex) throws Exception {
        if (content instanceof String) {
            messages.put(new JSONObject().put("role", "user").put("content", content));
            return;
        }
        JSONArray src = (JSONArray) content;
        JSONArray parts = new JSONArray();
        // Each tool_result block becomes a separate role:"tool" message.  Missing answers are
        // inserted later by pairToolMessages().
        JSONArray toolResultMessages = new JSONArray();
        for (int j = 0; j < src.length(); j++) {
            JSONObject b = src.optJSONObject(j);
            String type = b.optString("type");
            if ("tool_result".equals(type)) {
                // An empty or missing tool_use_id throws here. When is_error is true the flattened
                // text is prefixed, so content "boom" becomes "[Tool error] boom", and null
                // content becomes "[Tool error] ".
                JSONObject toolMessage = new JSONObject().put("role", "tool")
                        .put("tool_call_id", toolString(b, "tool_use_id"));
                String resultText = flattenToolResult(b.opt("content"), qoderHistory);
                if (b.optBoolean("is_error", false)) {
                    resultText = "[Tool error] " + resultText;
                }
                JSONArray images = new JSONArray();
                // Images are looked for only when the tool_result content is an array. Each image
                // is converted by the mode's converter, and a null result from that converter
                // rejects the whole request.
                JSONArray imageBlocks = b.optJSONArray("content");
                for (int k = 0; imageBlocks != null && k < imageBlocks.length(); k++) {
                    JSONObject candidate = imageBlocks.optJSONObject(k);
                    if (candidate != null && "image".equals(candidate.optString("type"))) {
                        JSONObject converted = qoderHistory ? ImageContent.projectNative(candidate)
                                : imageBlockToOpenAI(candidate);
                        if (converted == null)
                            throw new IllegalArgumentException("invalid tool result image");
                        images.put(converted);
                    }
                }
                // The extra checks run only when the result holds images. In ordinary mode
                // ImageContent.keys is given the block and the key names listed, and then every
                // part must be a text part with a string text, an image, or, in native mode, a
                // native-only type.
                if (images.length() > 0) {
                    if (!qoderHistory) ImageContent.keys(b, "type", "tool_use_id", "content",
                            "is_error");
                    // The role:"tool" message carries only a text pointer; the images are kept in
                    // private metadata and appended later as a following user message.
                    for (int k = 0; k < imageBlocks.length(); k++) {
                        JSONObject part = imageBlocks.optJSONObject(k);
                        if (part == null) throw new IllegalArgumentException("Unsupported tool result content");
                        String partType = part.optString("type");
                        if ("text".equals(partType)) {
                            if (!qoderHistory) ImageContent.keys(part, "type", "text");
                            if (!(part.opt("text") instanceof String))
                                throw new IllegalArgumentException("Invalid tool result text");
                        } else if (!"image".equals(partType)
                                && (!qoderHistory || !nativePayloadOnly(partType)))
                            throw new IllegalArgumentException("Unsupported tool result content");
                    }
                    // For content [text "ok", image], the tool message reads "ok\n[Images from
                    // this tool result follow.]". The converted images wait under _images until
                    // pairToolMessages moves them into a user message.
                    resultText += "\n[Images from this tool result follow.]";
                    toolMessage.put("_images", images);
                }
                toolMessage.put("content", resultText);
                toolResultMessages.put(toolMessage);
            } else if ("text".equals(type)) {
                Object value = b.opt("text");
                if (!(value instanceof String))
                    throw new IllegalArgumentException(
                            "messages[" + messageIndex + "].content[" + j + "].text must be a string");
                parts.put(new JSONObject().put("type", "text").put("text", value));
            } else if ("image".equals(type)) {
                JSONObject img = qoderHistory ? ImageContent.projectNative(b) : imageBlockToOpenAI(b);
                if (img == null) throw new IllegalArgumentException("invalid user image");
                parts.put(img);
            } else if (qoderHistory && nativePayloadOnly(type)) {
                continue;
            } else {
                throw new IllegalArgumentException(
                        "messages[" + messageIndex + "].content[" + j
                                + "] unsupported block type: " + type);
            }
        }
        // Both lists are empty when, for example, a native-mode user turn holds only document
        // blocks.
        if (toolResultMessages.length() == 0 && parts.length() == 0) {
            if (!qoderHistory)
                throw new IllegalArgumentException(
                        "messages[" + messageIndex + "].content has no representable block");
            // Native Qoder keeps a non-null user content even when every block is a native-only
            // payload; ordinary Chat rejects it.
            messages.put(new JSONObject().put("role", "user").put("content", ""));
            return;
        }
        // Tool answers come first, followed by the user's own parts.
        for (int j = 0; j < toolResultMessages.length(); j++) {
            messages.put(toolResultMessages.get(j));
        }
        // Parts are added only when present, so a turn made only of tool_results adds no user
        // message.
        if (parts.length() > 0) {
            messages.put(userParts(parts));
        }
    }

    /**
     * When every part is text, the parts are joined with no separator into one string, so [text
     * "a", text "b"] gives content "ab". A single non-text part keeps the whole array as given, so
     * [text "a", image] stays a two-element array. An empty array would give "".
     */
    private static JSONObject userParts(JSONArray parts) throws Exception {
        boolean text = true;
        StringBuilder joined = new StringBuilder();
        for (int k = 0; k < parts.length(); k++) {
            JSONObject p = parts.getJSONObject(k);
            if (!"text".equals(p.optString("type"))) {
                text = false;
            } else {
                joined.append(p.optString("text", ""));
            }
        }
        return new JSONObject().put("role", "user")
                .put("content", text ? joined.toString() : (Object) parts);
    }

    /**
     * Merges a message into the message before it only when both are assistant messages and the
     * earlier one already holds a non-empty tool_calls array. The later calls are appended to that
     * array in place, and the string contents are joined, with an empty result becoming null. For
     * example, A{null,[x]} followed by A{"hi",[y]} becomes A{"hi",[x,y]}, while A{"hi"} followed
     * by A{null,[y]} stays as two messages.
     */
    private static JSONArray joinSplitCalls(JSONArray input) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < input.length(); i++) {
            JSONObject message = input.getJSONObject(i);
            JSONObject previous = out.length() == 0 ? null : out.getJSONObject(out.length() - 1);
            JSONArray previousCalls = previous == null ? null : previous.optJSONArray("tool_calls");
            if (previous != null && "assistant".equals(message.optString("role"))
                    && "assistant".equals(previous.optString("role"))
                    && previousCalls != null && previousCalls.length() != 0) {
                JSONArray calls = message.optJSONArray("tool_calls");
                for (int j = 0; calls != null && j < calls.length(); j++) previousCalls.put(calls.get(j));
                Object oldContent = previous.opt("content");
                Object newContent = message.opt("content");
                String text = (oldContent instanceof String ? (String) oldContent : "")
                        + (newContent instanceof String ? (String) newContent : "");
                previous.put("content", text.isEmpty() ? JSONObject.NULL : text);
            } else out.put(message);
        }
        return out;
    }

    /**
     * Validate and repair a client-supplied Chat Completions message history, answering any
     * declared-but-unanswered tool call.
     */
    static JSONArray normalizeOpenAiMessages(JSONArray input) throws Exception {
        if (input == null) throw new IllegalArgumentException("messages must be an array");
        // Working on a reparsed copy means the returned array and its messages are separate
        // objects from the caller's input, even where pairToolMessages emits messages unchanged.
        JSONArray messages = new JSONArray(input.toString());
        for (int i = 0; i < messages.length(); i++) {
            if (messages.optJSONObject(i) == null)
                throw new IllegalArgumentException("messages[" + i + "] must be an object");
        }
        // Pairing runs with anthropic false, so any _images key is left alone and orphan tool
        // messages with array content keep that array as the user content.
        return pairToolMessages(messages, false);
    }

    /**
     * Repair an ordinary Chat Completions history for Qoder.
     * Assign identities only to declared calls and preserve every Chat Completions field.
     */
    static JSONArray repairQoderHistory(JSONArray input) throws Exception {
        // This only checks roles and tool_calls and fills in ids; it does not reorder messages or
        // add placeholder answers.
        if (input == null) throw new IllegalArgumentException("messages must be an array");
        JSONArray out = new JSONArray(input.toString());
        for (int i = 0; i < out.length(); i++) {
            JSONObject message = out.optJSONObject(i);
            if (message == null)
                throw new IllegalArgumentException("messages[" + i + "] must be an object");
            Object role = message.opt("role");
            if (!(role instanceof String) || ((String) role).trim().isEmpty())
                throw new IllegalArgumentException("messages[" + i + "].role must be a string");
            // A JSON null tool_calls is allowed and left as it is, while any other non-array value
            // throws.
            if (message.has("tool_calls") && !message.isNull("tool_calls")) {
                Object rawCalls = message.opt("tool_calls");
                if (!(rawCalls instanceof JSONArray)) {
                    throw new IllegalArgumentException("tool_calls must be an array");
                }
                JSONArray calls = (JSONArray) rawCalls;
                for (int j = 0; j < calls.length(); j++) {
                    JSONObject call = calls.optJSONObject(j);
                    if (call == null)
                        throw new IllegalArgumentException("messages[" + i + "].tool_calls["
                                + j + "] must be an object");
                    Object id = call.opt("id");
                    // A missing, non-string or blank id is replaced with QoderProtocol.callID for
                    // the message and call position. Existing non-blank ids are kept, even when
                    // two of them are the same.
                    if (!(id instanceof String) || ((String) id).trim().isEmpty())
                        call.put("id", QoderProtocol.callID(i, j, call));
                }
            }
        }
        return out;
    }

    /** Confirm that a Chat request's history can be repaired for Qoder. */
    static boolean qoderHistoryRepairable(JSONObject request) {
        // A dry run whose repaired copy is discarded. The method returns false for a null request,
        // for messages that are missing or not an array, and for any exception the repair raises.
        if (request == null || request.optJSONArray("messages") == null) return false;
        try {
            repairQoderHistory(request.getJSONArray("messages"));
            return true;
        } catch (Exception rejected) {
            return false;
        }
    }

    /**
     * Walks the messages once, index i moving forward as answers are consumed. Each assistant
     * message with calls is followed by exactly one tool message per call id, in call order and
     * not arrival order, with answered calls first and then placeholders. For example, calls [a,b]
     * followed by tool(b) and user emit tool(b) and then a placeholder for a, because only b was
     * answered.
     */
    private static JSONArray pairToolMessages(JSONArray input, boolean anthropic) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < input.length(); ) {
            JSONObject message = input.getJSONObject(i++);
            JSONArray calls = message.optJSONArray("tool_calls");
            // A JSON null tool_calls counts as no calls, and any other non-array value throws.
            if (message.has("tool_calls") && !message.isNull("tool_calls") && calls == null)
                throw new IllegalArgumentException("tool_calls must be an array");
            // Every tool message must carry a non-blank tool_call_id, even one that ends up turned
            // into an orphan user message.
            if ("tool".equals(message.optString("role")))
                toolString(message, "tool_call_id");
            if (calls == null || calls.length() == 0) {
                // A tool answer without a preceding call becomes a user message.
                if ("tool".equals(message.optString("role")))
                    appendOrphan(out, message, anthropic);
                else
                    out.put(message);
                continue;
            }
            out.put(message);
            // Insertion order keeps the emitted answers in the same order as the calls. A value of
            // null marks a call that has no answer yet.
            LinkedHashMap<String, JSONObject> expected = new LinkedHashMap<>();
            for (int k = 0; k < calls.length(); k++) {
                String id = toolString(calls.getJSONObject(k), "id");
                if (expected.containsKey(id)) {
                    throw new IllegalArgumentException("duplicate tool_use id: " + id);
                }
                expected.put(id, null);
            }
            // Only the run of matching tool answers immediately following the call is consumed.
            int scan = i;
            // The run stops at the first non-tool message or at the first answer for an id that is
            // not in this call set. For calls [a] followed by tool(a) and tool(c), tool(c) is left
            // for the next pass and becomes an orphan.
            while (scan < input.length()) {
                JSONObject result = input.getJSONObject(scan);
                if (!"tool".equals(result.optString("role"))) break;
                String id = toolString(result, "tool_call_id");
                if (!expected.containsKey(id)) break;
                scan++;
                // A second answer for the same id is still consumed, but only the first is kept,
                // so the duplicate is dropped.
                if (expected.get(id) == null) expected.put(id, result);
            }
            i = scan;
            JSONArray resultImages = new JSONArray();
            // Answered calls first, then placeholders for the unanswered ones.
            for (boolean missing : new boolean[] {false, true}) {
                for (Map.Entry<String, JSONObject> entry : expected.entrySet()) {
                    if ((entry.getValue() == null) != missing) continue;
                    JSONObject result = entry.getValue();
                    if (result == null) {
                        String lifecycle = "[The result of this tool call is unavailable: the turn was interrupted.]";
                        result = new JSONObject().put("role", "tool")
                                .put("tool_call_id", entry.getKey())
                                .put("content", lifecycle);
                    }
                    // The private _images key is removed here so it does not appear in the emitted
                    // tool message. In non-Anthropic mode it is neither read nor removed.
                    JSONArray images = anthropic ? result.optJSONArray("_images") : null;
                    if (anthropic) result.remove("_images");
                    out.put(result);
                    if (images != null) {
                        resultImages.put(new JSONObject().put("type", "text")
                                .put("text", "[From the result of tool call " + entry.getKey() + ":]"));
                        for (int k = 0; k < images.length(); k++) resultImages.put(images.get(k));
                    }
                }
            }
            // All image groups from one call set go into a single user message after the last tool
            // message, each group led by a label such as "[From the result of tool call a:]".
            // userParts keeps this as an array because the images are not text.
            if (resultImages.length() > 0) out.put(userParts(resultImages));
        }
        return out;
    }

    /**
     * A tool message with no matching call becomes a user message. In Chat mode, array content is
     * passed through as the user content. Otherwise the content is read as a string, and blank
     * text becomes "Tool result received."; any _images follow the text, and userParts reduces a
     * text-only result to a plain string.
     */
    private static void appendOrphan(JSONArray out, JSONObject result, boolean anthropic) throws Exception {
        Object value = result.opt("content");
        if (!anthropic && value instanceof JSONArray) {
            out.put(new JSONObject().put("role", "user").put("content", value));
            return;
        }
        String text = result.optString("content", "");
        if (text.trim().isEmpty()) text = "Tool result received.";
        JSONArray parts = new JSONArray().put(new JSONObject().put("type", "text").put("text", text));
        JSONArray images = anthropic ? result.optJSONArray("_images") : null;
        for (int i = 0; images != null && i < images.length(); i++) parts.put(images.get(i));
        out.put(userParts(parts));
    }

    /**
     * A string is returned unchanged. An array must hold objects whose type is text, with text as
     * the default for a missing type. Blank texts are skipped and the rest are joined with a blank
     * line, so ["A", "  ", "B"] gives "A\n\nB".
     */
    private static String flattenSystem(Object system) {
        if (system == null || JSONObject.NULL.equals(system)) return "";
        if (system instanceof String) return (String) system;
        if (!(system instanceof JSONArray))
            throw new IllegalArgumentException(
                    "system must be a string or an array of text blocks");
        StringBuilder sb = new StringBuilder();
        JSONArray a = (JSONArray) system;
        for (int i = 0; i < a.length(); i++) {
            JSONObject b = a.optJSONObject(i);
            if (b == null) {
                throw new IllegalArgumentException("system[" + i + "] must be an object");
            }
            String type = b.optString("type", "text");
            if (!"text".equals(type)) {
                throw new IllegalArgumentException("Unsupported system content");
            }
            Object textValue = b.opt("text");
            if (!(textValue instanceof String)) {
                throw new IllegalArgumentException(
                        "system[" + i + "].text must be a string");
            }
            String t = (String) textValue;
            if (!t.trim().isEmpty()) {
                if (sb.length() > 0) {
                    sb.append("\n\n");
                }
                sb.append(t);
            }
        }
        return sb.toString();
    }

    /**
     * Text parts are joined with no separator, and a missing type counts as text. Image parts are
     * skipped here because addUserContent handles them, native-only parts are skipped only when
     * qoder is true, and any other type throws.
     */
    private static String flattenToolResult(Object content, boolean qoder) {
        if (content == null || JSONObject.NULL.equals(content)) return "";
        if (content instanceof String) return (String) content;
        if (!(content instanceof JSONArray))
            throw new IllegalArgumentException(
                    "tool_result content must be a string or an array");
        StringBuilder sb = new StringBuilder();
        JSONArray a = (JSONArray) content;
        for (int i = 0; i < a.length(); i++) {
            JSONObject b = a.optJSONObject(i);
            if (b == null) throw new IllegalArgumentException("Unsupported tool result content");
            String type = b.optString("type", "text");
            if ("text".equals(type)) {
                Object v = b.opt("text");
                if (!(v instanceof String))
                    throw new IllegalArgumentException("Invalid tool result text");
                sb.append((String) v);
            } else if (!"image".equals(type) && (!qoder || !nativePayloadOnly(type)))
                throw new IllegalArgumentException("Unsupported tool result content");
        }
        return sb.toString();
    }

    // --- Anthropic image block -> OpenAI image_url part ---------------------------------------

    private static JSONObject imageBlockToOpenAI(JSONObject imageBlock) throws Exception {
        // Callers treat a null result as an invalid image and reject the request.
        return ImageContent.fromAnthropic(imageBlock);
    }

    // --- Response mapping (non-streaming) -----------------------------------------------------

    static String stopReasonOf(String finishReason) {
        if ("stop".equals(finishReason)) return "end_turn";
        if ("length".equals(finishReason)) return "max_tokens";
        if ("tool_calls".equals(finishReason) || "function_call".equals(finishReason))
            return "tool_use";
        if ("content_filter".equals(finishReason)) return "refusal";
        throw new IllegalArgumentException("Missing or unsupported upstream finish reason");
    }

    /**
     * null gives "", and a string is returned unchanged. An array must contain only text parts
     * with string text, which are joined with no separator; any other part, or any other value
     * type, throws.
     */
    private static String responseText(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) return "";
        if (value instanceof String) return (String) value;
        if (!(value instanceof JSONArray)) throw new IllegalArgumentException("Unsupported response content");
        JSONArray array = (JSONArray) value;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            JSONObject part = array.optJSONObject(i);
            if (part == null || !"text".equals(part.optString("type", "")))
                throw new IllegalArgumentException("Unsupported response content");
            Object textValue = part.opt("text");
            if (!(textValue instanceof String))
                throw new IllegalArgumentException("Unsupported response content");
            text.append((String) textValue);
        }
        return text.toString();
    }

    /**
     * The output model is the caller's argument and not the upstream one. Every failure, including
     * a JSONException from a missing function object, is turned into a 502 error body, so a caller
     * never gets a partly built message.
     */
    static JSONObject responseToAnthropic(JSONObject openai, String model) {
        JSONObject out = new JSONObject();
        try {
            String id = openai.optString("id", "msg_" + System.currentTimeMillis());
            // An upstream id of "abc" becomes "msg_abc", "msg_abc" is kept as it is, and a missing
            // id becomes "msg_" followed by the current milliseconds.
            out.put("id", id.startsWith("msg_") ? id : "msg_" + id);
            out.put("type", "message");
            out.put("role", "assistant");
            out.put("model", model);

            JSONArray content = new JSONArray();
            // has() also sees a key whose value is JSON null, so any error key rejects the
            // response.
            if (openai.has("error")) {
                throw new IllegalArgumentException("Upstream returned an error");
            }
            JSONArray choices = openai.optJSONArray("choices");
            if (choices == null || choices.length() == 0 || choices.optJSONObject(0) == null) {
                throw new IllegalArgumentException("Missing upstream choice");
            }
            JSONObject choice = choices.optJSONObject(0);
            Object rawFinishReason = choice.opt("finish_reason");
            String finishReason = rawFinishReason instanceof String
                    ? (String) rawFinishReason
                    : null;
            // The finish reason is checked before the content is built, and the result is
            // discarded. It is computed again below, after a refusal may have changed
            // finishReason.
            stopReasonOf(finishReason);
            JSONObject msg = choice.optJSONObject("message");
            if (msg == null) {
                throw new IllegalArgumentException("Missing upstream message");
            }
            Object reasoningValue = msg.has("reasoning_content")
                    ? msg.opt("reasoning_content") : null;
            String reasoning;
            if (reasoningValue == null || JSONObject.NULL.equals(reasoningValue)) {
                reasoning = "";
            } else if (reasoningValue instanceof String) {
                reasoning = (String) reasoningValue;
            } else {
                throw new IllegalArgumentException("Invalid reasoning_content");
            }
            // A non-empty reasoning_content becomes a leading thinking block with an empty
            // signature, placed before the text.
            if (!reasoning.isEmpty()) {
                JSONObject th = new JSONObject();
                th.put("type", "thinking");
                th.put("thinking", reasoning);
                th.put("signature", "");
                content.put(th);
            }
            Object c = msg.opt("content");
            String text = responseText(c);
            if (!text.isEmpty()) {
                JSONObject tb = new JSONObject();
                tb.put("type", "text");
                tb.put("text", text);
                content.put(tb);
            }
            // A non-empty refusal is added as its own text block after the normal text. If the
            // finish reason was "stop", it becomes content_filter, so stop_reason comes out as
            // "refusal".
            if (msg.has("refusal") && !JSONObject.NULL.equals(msg.opt("refusal"))) {
                Object refusalValue = msg.opt("refusal");
                if (!(refusalValue instanceof String)) {
                    throw new IllegalArgumentException("Invalid upstream refusal");
                }
                String refusalText = (String) refusalValue;
                if (!refusalText.isEmpty()) {
                    JSONObject refusalBlock = new JSONObject();
                    refusalBlock.put("type", "text");
                    refusalBlock.put("text", refusalText);
                    content.put(refusalBlock);
                    if ("stop".equals(finishReason)) {
                        finishReason = "content_filter";
                    }
                }
            }

            JSONArray calls = msg.optJSONArray("tool_calls");
            if (msg.has("tool_calls") && !msg.isNull("tool_calls") && calls == null) {
                throw new IllegalArgumentException("tool_calls must be an array");
            }
            Set<String> seenToolIds = new HashSet<>();
            for (int i = 0; calls != null && i < calls.length(); i++) {
                // getJSONObject throws a JSONException when a call has no function object. That is
                // not an IllegalArgumentException, so the client sees the fixed "Invalid upstream
                // tool response" message.
                JSONObject call = calls.getJSONObject(i);
                JSONObject fn = call.getJSONObject("function");
                String toolId = toolString(call, "id");
                // Duplicate call ids reject the whole response, so an Anthropic client never sees
                // two tool_use blocks with the same id.
                if (!seenToolIds.add(toolId)) {
                    throw new IllegalArgumentException("duplicate tool call id");
                }
                JSONObject tu = new JSONObject();
                tu.put("type", "tool_use");
                tu.put("id", toolId);
                tu.put("name", toolString(fn, "name"));
                tu.put("input", toolInput(fn));
                content.put(tu);
            }
            out.put("content", content);
            out.put("stop_reason", stopReasonOf(finishReason));
            out.put("stop_sequence", JSONObject.NULL);
            UsageCounts usage = new UsageCounts();
            // A missing usage object leaves every count at zero, and the cache fields are omitted.
            usage.merge(openai.optJSONObject("usage"));
            out.put("usage", usage.toAnthropic());
        } catch (Exception e) {
            // Never return a partial-success body; only validation messages are passed on.
            String detail = e instanceof IllegalArgumentException
                    ? e.getMessage() : "Invalid upstream tool response";
            return errorBody(502, detail);
        }
        return out;
    }

    static JSONObject errorBody(int status, String message) {
        JSONObject out = new JSONObject();
        try {
            String type;
            // 401, 403 and 429 get specific types, any status of 500 or more is api_error, 400 is
            // invalid_request_error, and every other status, such as 404, is also api_error. The
            // status number itself is not written into the body.
            if (status == 401) {
                type = "authentication_error";
            } else if (status == 403) {
                type = "permission_error";
            } else if (status == 429) {
                type = "rate_limit_error";
            } else if (status >= 500) {
                type = "api_error";
            } else if (status == 400) {
                type = "invalid_request_error";
            } else {
                type = "api_error";
            }
            JSONObject e = new JSONObject();
            e.put("type", type);
            e.put("message", message);
            out.put("type", "error");
            out.put("error", e);
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Accumulate Chat Completions usage without double-counting cached prompt tokens.  Anthropic's
     * input_tokens excludes cache reads and cache writes.
     */
    private static final class UsageCounts {
        /**
         * Each count is clamped at zero and holds the latest reported value. A merge replaces a
         * field with the newest number instead of adding to it, and fields that are absent or null
         * in a later usage object keep their earlier value.
         */
        long prompt;
        long output;
        long read;
        long write;
        /**
         * These flags record whether the upstream reported cache figures at all, so the cache
         * fields appear in the output only when they were present, even when their value is 0.
         */
        boolean hasRead;
        boolean hasWrite;

        void merge(JSONObject usage) {
            if (usage == null) return;
            if (usage.has("prompt_tokens") && !usage.isNull("prompt_tokens"))
                prompt = Math.max(0, usage.optLong("prompt_tokens", 0));
            if (usage.has("completion_tokens") && !usage.isNull("completion_tokens"))
                output = Math.max(0, usage.optLong("completion_tokens", 0));
            JSONObject details = usage.optJSONObject("prompt_tokens_details");
            if (details == null) return;
            if (details.has("cached_tokens") && !details.isNull("cached_tokens")) {
                hasRead = true;
                read = Math.max(0, details.optLong("cached_tokens", 0));
            }
            if (details.has("cache_write_tokens") && !details.isNull("cache_write_tokens")) {
                hasWrite = true;
                write = Math.max(0, details.optLong("cache_write_tokens", 0));
            }
        }

        /**
         * Cache reads and writes are taken out of the prompt count, and the result is floored at
         * zero after each step. For example, prompt 1000, cached 600 and write 100 give
         * input_tokens 300, while prompt 100 and cached 600 give 0.
         */
        JSONObject toAnthropic() throws Exception {
            long disjointInput = Math.max(0, prompt - read);
            disjointInput = Math.max(0, disjointInput - write);
            JSONObject usage = new JSONObject()
                    .put("input_tokens", disjointInput)
                    .put("output_tokens", output);
            if (hasRead) usage.put("cache_read_input_tokens", read);
            if (hasWrite) usage.put("cache_creation_input_tokens", write);
            return usage;
        }
    }

    // --- Streaming mapping: OpenAI chunks -> Anthropic SSE events -------------------------------

    static final class StreamState {
        private static final int MAX_BUFFERED_CHARS = 1_048_576;
        /**
         * Reaching this many deferred blocks throws, which ends the stream with an error event.
         */
        private static final int MAX_BLOCKS = 1024;
        /**
         * A running total of characters reserved for deferred content, including 128 characters of
         * overhead for each buffered delta. It only grows.
         */
        private int bufferedBytes;

        private final String model;
        private final String messageId;
        /**
         * Block indexes are handed out in order of first appearance and never reused. For the
         * three live-block fields, -1 means there is no block of that kind.
         */
        private int nextIndex = 0;
        private int textIndex = -1;
        private int thinkIndex = -1;
        private int openIndex = -1;
        private boolean started;
        /**
         * The latest non-empty finish_reason seen; it stays "" until the upstream sends one, and
         * onEnd requires it.
         */
        private String finish = "";
        private boolean refusal;
        private boolean closed;
        private boolean failed;
        private final UsageCounts usageCounts = new UsageCounts();
        /**
         * deferred holds the buffered blocks in index order, and onEnd emits them in that order.
         * tools maps each upstream tool-call index to its block, so later fragments reach the
         * right block.
         */
        private final List<DeferredBlock> deferred = new ArrayList<>();
        private final Map<Integer, DeferredBlock> tools = new HashMap<>();

        private static final class DeferredBlock {
            int index;
            String type;
            String id = "";
            String name = "";
            /**
             * Stays null for tool_use blocks until onEnd builds it from the fully joined id and
             * name.
             */
            JSONObject start;
            boolean emitted;
            final List<JSONObject> deltas = new ArrayList<>();
        }

        StreamState(String model) {
            this.model = model;
            messageId = "msg_" + System.currentTimeMillis();
        }

        String messageId() {
            return messageId;
        }

        boolean isClosed() {
            return closed;
        }

        boolean isFailed() {
            return failed;
        }

        /**
         * Lets a caller tell whether the upstream ever sent a finish reason.
         */
        boolean hasFinishReason() {
            return !finish.isEmpty();
        }

        /**
         * Only the first call has any effect: it marks the state closed and failed, drops every
         * buffered block, so no deferred tool call is ever published, and returns one error event.
         * Any later call returns an empty list.
         */
        List<String> onError(String message) {
            List<String> outs = new ArrayList<>();
            if (closed) return outs;
            closed = true;
            failed = true;
            deferred.clear();
            tools.clear();
            try {
                JSONObject err = new JSONObject()
                        .put("type", "error")
                        .put("error", new JSONObject().put("type", "api_error").put("message", message));
                outs.add(event("error", err));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return outs;
        }

        private void reserve(int chars) {
            // Caps the text buffered while tool calls are deferred.
            if (chars < 0 || chars > 1_048_576 - bufferedBytes)
                throw new IllegalStateException("upstream stream exceeded deferred buffer limit");
            bufferedBytes += chars;
        }

        List<String> onChunk(JSONObject chunk) {
            List<String> outs = new ArrayList<>();
            if (closed) {
                return outs;
            }
            try {
                // An error object in any chunk ends the stream with an error event, using its
                // message or a default text.
                JSONObject err = chunk.optJSONObject("error");
                if (err != null) {
                    return onError(err.optString("message", "Upstream stream error"));
                }
                // Usage is merged before message_start is built, so the start event carries the
                // first chunk's prompt counts, with output_tokens forced to 0.
                usageCounts.merge(chunk.optJSONObject("usage"));
                if (!started) {
                    started = true;
                    JSONObject msg = new JSONObject();
                    msg.put("id", messageId);
                    msg.put("type", "message");
                    msg.put("role", "assistant");
                    msg.put("model", model);
                    msg.put("content", new JSONArray());
                    msg.put("stop_reason", JSONObject.NULL);
                    msg.put("stop_sequence", JSONObject.NULL);
                    JSONObject usage = usageCounts.toAnthropic();
                    usage.put("output_tokens", 0);
                    msg.put("usage", usage);
                    JSONObject ms = new JSONObject();
                    ms.put("type", "message_start");
                    ms.put("message", msg);
                    outs.add(event("message_start", ms));
                }
                JSONArray choices = chunk.optJSONArray("choices");
                if (choices == null || choices.length() <= 0) return outs;
                JSONObject choice = null;
                // Takes the first choice whose index is 0; a choice without an index counts as the
                // one at its position. Chunks without such a choice are ignored.
                for (int i = 0; i < choices.length(); i++) {
                    JSONObject item = choices.optJSONObject(i);
                    if (item != null && item.optInt("index", i) == 0) {
                        choice = item;
                        break;
                    }
                }
                // Only the first choice is translated; other choices are ignored.
                if (choice == null) return outs;
                JSONObject d = choice.optJSONObject("delta");
                String fr = choice.optString("finish_reason", "");
                // A JSON null or empty finish_reason is not treated as a finish, so it does not
                // overwrite an earlier one.
                if (fr != null && !fr.isEmpty() && !"null".equals(fr)) {
                    finish = fr;
                }
                if (d == null) return outs;

                // Within one delta, reasoning is handled first, then content, then refusal and
                // then tool calls. So text that arrives in the same chunk as a tool call goes out
                // live before the tool block opens.
                Object reasoningValue = d.opt("reasoning_content");
                String rc = deltaString(reasoningValue, "reasoning_content");
                if (!rc.isEmpty()) {
                    outs.addAll(thinkingDelta(rc));
                }
                Object contentValue = d.opt("content");
                String txt = deltaString(contentValue, "content");
                if (!txt.isEmpty()) {
                    outs.addAll(textDelta(txt));
                }
                if (d.has("refusal") && !JSONObject.NULL.equals(d.opt("refusal"))) {
                    Object refusalValue = d.opt("refusal");
                    if (!(refusalValue instanceof String)) {
                        throw new IllegalArgumentException("stream refusal must be a string");
                    }
                    String refusalText = (String) refusalValue;
                    // Refusal text joins the same text block as ordinary content. The flag lets
                    // onEnd turn a "stop" finish into content_filter.
                    if (!refusalText.isEmpty()) {
                        refusal = true;
                        outs.addAll(textDelta(refusalText));
                    }
                }

                JSONArray tcs = d.optJSONArray("tool_calls");
                if (d.has("tool_calls") && !d.isNull("tool_calls") && tcs == null) {
                    throw new IllegalArgumentException("tool_calls must be an array");
                }
                for (int i = 0; tcs != null && i < tcs.length(); i++) {
                    outs.addAll(toolDelta(tcs.optJSONObject(i)));
                }
            } catch (Exception e) {
                // Once SSE has been committed to the caller, an invalid frame ends the stream
                // with an error event.
                outs.addAll(onError("Invalid upstream stream: " + e.getMessage()));
            }
            return outs;
        }

        private static String deltaString(Object value, String name) {
            if (value == null || JSONObject.NULL.equals(value)) return "";
            if (!(value instanceof String)) throw new IllegalArgumentException("stream delta " + name + " must be a string");
            return (String) value;
        }

        /**
         * Join a streamed tool id or name fragment.  An exact repetition of the accumulated value
         * is ignored; any other fragment is appended.
         */
        private static String joinIdentity(String accumulated, String fragment) {
            // Worked examples: "call_" then "1" gives "call_1"; accumulated "call_1" then "call_1"
            // stays "call_1"; accumulated "call_1" then "1" gives "call_11".
            if (fragment.isEmpty()) return accumulated;
            if (accumulated.isEmpty()) return fragment;
            if (fragment.equals(accumulated)) return accumulated;
            return accumulated + fragment;
        }

        /**
         * Once any block has been deferred, thinking is buffered too. Otherwise any other open
         * block is closed first, so thinking, then text, then thinking again produce blocks 0, 1
         * and 2, because closing block 0 clears thinkIndex.
         */
        private List<String> thinkingDelta(String rc) throws Exception {
            List<String> outs = new ArrayList<>();
            if (!deferred.isEmpty()) return deferText("thinking", rc);
            if (thinkIndex < 0) {
                closeOpen(outs);
                thinkIndex = nextIndex++;
                JSONObject blk = new JSONObject();
                blk.put("type", "thinking");
                blk.put("thinking", "");
                blk.put("signature", "");
                JSONObject data = new JSONObject();
                data.put("type", "content_block_start");
                data.put("index", thinkIndex);
                data.put("content_block", blk);
                outs.add(event("content_block_start", data));
                openIndex = thinkIndex;
            }
            JSONObject d = new JSONObject();
            d.put("type", "thinking_delta");
            d.put("thinking", rc);
            JSONObject data = new JSONObject();
            data.put("type", "content_block_delta");
            data.put("index", thinkIndex);
            data.put("delta", d);
            outs.add(event("content_block_delta", data));
            return outs;
        }

        /**
         * Works the same way as thinkingDelta for text. Consecutive text fragments with no other
         * block type between them share one block index.
         */
        private List<String> textDelta(String txt) throws Exception {
            List<String> outs = new ArrayList<>();
            if (!deferred.isEmpty()) return deferText("text", txt);
            if (textIndex < 0) {
                closeOpen(outs);
                textIndex = nextIndex++;
                JSONObject blk = new JSONObject();
                blk.put("type", "text");
                blk.put("text", "");
                JSONObject data = new JSONObject();
                data.put("type", "content_block_start");
                data.put("index", textIndex);
                data.put("content_block", blk);
                outs.add(event("content_block_start", data));
                openIndex = textIndex;
            }
            JSONObject d = new JSONObject();
            d.put("type", "text_delta");
            d.put("text", txt);
            JSONObject data = new JSONObject();
            data.put("type", "content_block_delta");
            data.put("index", textIndex);
            data.put("delta", d);
            outs.add(event("content_block_delta", data));
            return outs;
        }

        private List<String> deferText(String type, String fragment) throws Exception {
            // Callers run this only when deferred is not empty. A fragment joins the last deferred
            // block if that block has the same type, so after tool block 2, text "a" and then "b"
            // form one text block 3, and a later thinking fragment opens block 4.
            DeferredBlock block = deferred.get(deferred.size() - 1);
            if (!type.equals(block.type)) {
                if (deferred.size() >= MAX_BLOCKS) {
                    throw new IllegalStateException("too many deferred blocks");
                }
                block = new DeferredBlock();
                block.index = nextIndex++;
                block.type = type;
                block.start = new JSONObject().put("type", type).put(type, "");
                if ("thinking".equals(type)) block.start.put("signature", "");
                deferred.add(block);
            }
            // Each fragment reserves its length plus 128 characters for the delta wrapper, counted
            // against the shared buffer limit.
            reserve(fragment.length() + 128);
            block.deltas.add(new JSONObject().put("type", type + "_delta").put(type, fragment));
            return new ArrayList<>();
        }

        /**
         * A null tool-call entry throws. The first fragment for a new upstream index closes any
         * live block and takes the next block index, so from this point all text and thinking are
         * deferred behind it. The id and name fragments reserve their length only, while the
         * argument fragments reserve an extra 128 characters.
         */
        private List<String> toolDelta(JSONObject tc) throws Exception {
            List<String> outs = new ArrayList<>();
            if (tc != null) {
                int idx = toolIndex(tc);
                DeferredBlock block = tools.get(idx);
                JSONObject fn = tc.optJSONObject("function");
                // A function that is absent or null is allowed, because an id-only fragment has
                // none; any other non-object value throws.
                if (tc.has("function") && !tc.isNull("function") && fn == null)
                    throw new IllegalArgumentException("tool call function must be an object");
                if (block == null) {
                    if (deferred.size() >= MAX_BLOCKS) {
                        throw new IllegalStateException("too many deferred blocks");
                    }
                    closeOpen(outs);
                    block = new DeferredBlock();
                    block.index = nextIndex++;
                    block.type = "tool_use";
                    tools.put(idx, block);
                    deferred.add(block);
                }
                String id = toolFragment(tc, "id");
                String name = toolFragment(fn, "name");
                reserve(id.length() + name.length());
                block.id = joinIdentity(block.id, id);
                block.name = joinIdentity(block.name, name);
                String args = toolFragment(fn, "arguments");
                if (!args.isEmpty()) {
                    reserve(args.length() + 128);
                    // Argument fragments are stored as input_json_delta entries, unparsed, and
                    // onEnd checks them as a whole.
                    block.deltas.add(new JSONObject().put("type", "input_json_delta").put("partial_json", args));
                }
                return outs;
            }
            throw new IllegalStateException("invalid tool call delta");
        }

        private static String event(String type, JSONObject data) {
            // One SSE frame: an event line, a data line holding the JSON, and a blank line. For
            // example, "event: message_stop\ndata: {...}\n\n".
            return "event: " + type + "\ndata: " + data.toString() + "\n\n";
        }

        private static String blockEvent(String type, int index, String field, JSONObject value) throws Exception {
            JSONObject data = new JSONObject().put("type", type).put("index", index);
            // A null field yields just the type and the index, which is the shape used for
            // content_block_stop.
            if (field != null) data.put(field, value);
            return event(type, data);
        }

        private void closeOpen(List<String> outs) throws Exception {
            if (openIndex < 0) return;
            JSONObject stopData = new JSONObject();
            stopData.put("type", "content_block_stop");
            stopData.put("index", openIndex);
            outs.add(event("content_block_stop", stopData));
            // Clearing the matching live index makes the next text or thinking delta open a new
            // block instead of writing into a closed one.
            if (openIndex == textIndex) textIndex = -1;
            if (openIndex == thinkIndex) thinkIndex = -1;
            openIndex = -1;
        }

        List<String> onEnd() {
            List<String> outs = new ArrayList<>();
            if (closed) return outs;
            try {
                // A stream that ends with no chunk or with no finish reason produces only an error
                // event.
                if (!started || finish.isEmpty())
                    return onError("Upstream stream ended before a finish reason");
                stopReasonOf(finish);
                // For example, a stream that sent refusal text and finished with "stop" ends with
                // stop_reason "refusal".
                if (refusal && "stop".equals(finish)) finish = "content_filter";
                // Every deferred tool call must have an id, a name, a unique id and valid JSON
                // arguments before any tool_use block is published.
                Set<String> toolIds = new HashSet<>();
                // Every tool block is checked before anything is emitted, so a missing id or name,
                // a duplicate id or bad joined arguments produce only an error event and no
                // partial tool_use output.
                for (DeferredBlock block : deferred) {
                    if (!"tool_use".equals(block.type)) continue;
                    if (block.id.trim().isEmpty() || block.name.trim().isEmpty()) {
                        return onError("Upstream tool call is missing an id or name");
                    }
                    if (!toolIds.add(block.id)) return onError("Upstream tool calls have duplicate ids");
                    StringBuilder arguments = new StringBuilder();
                    for (JSONObject delta : block.deltas) arguments.append(delta.getString("partial_json"));
                    toolInput(new JSONObject().put("arguments", arguments.toString()));
                }
                // A live block can still be open only when nothing was deferred, because toolDelta
                // closes the open block before it creates the first deferred one.
                closeOpen(outs);
                for (int i = 0; i < deferred.size(); i++) {
                    DeferredBlock block = deferred.get(i);
                    // Each tool_use start carries an empty input; the real arguments follow as its
                    // input_json_delta events, in the order they arrived.
                    if ("tool_use".equals(block.type) && block.start == null)
                        block.start = new JSONObject().put("type", "tool_use").put("id", block.id)
                                .put("name", block.name).put("input", new JSONObject());
                    if (!block.emitted)
                        outs.add(blockEvent("content_block_start", block.index, "content_block", block.start));
                    for (JSONObject delta : block.deltas)
                        outs.add(blockEvent("content_block_delta", block.index, "delta", delta));
                    outs.add(blockEvent("content_block_stop", block.index, null, null));
                }
                deferred.clear();
                tools.clear();
                JSONObject md = new JSONObject();
                md.put("type", "message_delta");
                JSONObject del = new JSONObject();
                // The stop reason is computed from the possibly promoted finish, and usage
                // reflects the latest merged counts.
                del.put("stop_reason", stopReasonOf(finish));
                del.put("stop_sequence", JSONObject.NULL);
                md.put("delta", del);
                md.put("usage", usageCounts.toAnthropic());
                outs.add(event("message_delta", md));
                JSONObject stop = new JSONObject();
                stop.put("type", "message_stop");
                outs.add(event("message_stop", stop));
                closed = true;
            } catch (Exception e) {
                // After partial SSE emission a failure ends the stream with an error event.
                outs.addAll(onError("Invalid upstream stream: " + e.getMessage()));
            }
            return outs;
        }
    }
}
