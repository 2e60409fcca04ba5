/*
 * Rebuilds one complete Messages response object from a UTF-8 server-sent-event stream. aggregate
 * reads the stream one character at a time and splits lines on LF, CR or CRLF. consumeLine joins
 * the data: fields of an event and passes the event text to State.event on each blank line. State
 * checks the event order: message_start, then content blocks opened, filled and closed by index,
 * then message_stop with no block still open. finish then puts the closed blocks, stop fields and
 * merged usage into the message and returns a copy.
 */
package com.ralvevio.allin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Incremental Messages SSE accumulator. */
public final class WorkBuddyNativeAggregator {
    /**
     * Both limits count UTF-16 chars, not bytes: 4 Mi for a single line and 8 Mi for the joined
     * data of one event.
     */
    private static final int MAX_LINE_CHARS = 4 * 1024 * 1024;
    private static final int MAX_EVENT_CHARS = 8 * 1024 * 1024;
    private WorkBuddyNativeAggregator() {}

    /**
     * Any oversized, malformed, out-of-order or incomplete stream ends in an exception, never a
     * partial result; the reader is not closed here.
     */
    public static JSONObject aggregate(InputStream input) throws IOException, JSONException {
        if (input == null) throw new IllegalArgumentException("stream is required");
        State state = new State();
        InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8);
        StringBuilder line = new StringBuilder();
        StringBuilder data = new StringBuilder();
        // Lets the LF of a CRLF pair be skipped. Without it each CRLF would also yield an empty
        // line, and an empty line dispatches the pending event, cutting a multi-line data field in
        // two.
        boolean afterCr = false;
        int ch;
        while ((ch = reader.read()) != -1) {
            if (ch == '\n') {
                if (afterCr) { afterCr = false; continue; }
                consumeLine(line.toString(), data, state); line.setLength(0); continue;
            }
            if (ch == '\r') { consumeLine(line.toString(), data, state); line.setLength(0); afterCr = true; continue; }
            afterCr = false;
            if (line.length() >= MAX_LINE_CHARS) throw new IOException("Anthropic SSE line too large");
            line.append((char) ch);
        }
        // A last line with no terminator is still read, and an event that was never followed by a
        // blank line is still dispatched.
        if (line.length() > 0) consumeLine(line.toString(), data, state);
        if (data.length() > 0) state.event(data.toString());
        return state.finish();
    }

    /**
     * Only data: lines are kept; event:, id: and comment lines fall through. Exactly one space
     * after the colon is dropped.
     */
    private static void consumeLine(String value, StringBuilder data, State state) throws IOException {
        if (value.isEmpty()) {
            if (data.length() > 0) { state.event(data.toString()); data.setLength(0); }
            return;
        }
        if (value.startsWith("data:")) {
            String item = value.substring(5);
            if (item.startsWith(" ")) item = item.substring(1);
            // extra includes the newline that will join this item to earlier ones: with "abc" held
            // and item "de", extra is 3 and the total checked is 6.
            int extra = item.length() + (data.length() == 0 ? 0 : 1);
            if (data.length() + extra > MAX_EVENT_CHARS) throw new IOException("Anthropic SSE event too large");
            if (data.length() > 0) data.append('\n');
            data.append(item);
        }
    }

    public static final class State {
        private JSONObject message;
        private JSONArray content;
        /**
         * blocks holds the blocks that are open, keyed by index. completed is a TreeMap, so finish
         * emits blocks in ascending index order whatever order they stopped in. usedIndexes keeps
         * every started index, so none can be reopened.
         */
        private final Map<Integer, JSONObject> blocks = new LinkedHashMap<>();
        private final Map<Integer, JSONObject> completed = new TreeMap<>();
        private final Set<Integer> usedIndexes = new HashSet<>();
        private JSONObject usage = new JSONObject();
        /**
         * Starting at -1 lets the first count, even 0, through.
         */
        private int lastUsageInput = -1, lastUsageOutput = -1;
        private String stopReason, stopSequence;
        private boolean seenStop, stopped, finalized;

        public void event(String data) throws IOException {
            // These payloads are skipped before the state checks, so they are accepted even after
            // message_stop.
            if (data == null || data.isEmpty() || "[DONE]".equals(data)) return;
            if (seenStop) throw new IOException("event after message_stop");
            if (finalized) throw new IOException("event after finalized Anthropic response");
            JSONObject event; try { event = new JSONObject(data); } catch (Exception e) { throw new IOException("invalid Anthropic SSE event", e); }
            String type = event.optString("type", "");
            try {
            if ("message_start".equals(type)) {
                if (message != null || stopped) throw new IOException("duplicate message_start");
                // The message is copied through its string form. Its content is replaced by a
                // fresh array that finish fills, so any content in message_start is dropped, and
                // its usage seeds the merged usage.
                message = new JSONObject(event.getJSONObject("message").toString()); content = new JSONArray(); message.put("content", content); absorb(event.getJSONObject("message").optJSONObject("usage"));
            } else if ("content_block_start".equals(type)) {
                if (message == null || stopped) throw new IOException("content block outside message");
                int index = index(event); if (!usedIndexes.add(index)) throw new IOException("duplicate content block index");
                JSONObject block = new JSONObject(event.getJSONObject("content_block").toString()); blocks.put(index, block);
            } else if ("content_block_delta".equals(type)) {
                // blocks only fills after message_start, so this also rejects deltas that come
                // before the message. The text, thinking, signature and JSON fragments are each
                // concatenated onto a string field of the block.
                JSONObject block = blocks.get(index(event)); if (block == null) throw new IOException("delta for unknown content block");
                JSONObject delta = event.getJSONObject("delta"); String dtype = delta.optString("type", "");
                if ("text_delta".equals(dtype)) append(block, "text", delta.getString("text"));
                else if ("thinking_delta".equals(dtype)) append(block, "thinking", delta.getString("thinking"));
                else if ("signature_delta".equals(dtype)) append(block, "signature", delta.getString("signature"));
                else if ("input_json_delta".equals(dtype)) append(block, "partial_json", delta.getString("partial_json"));
                else if ("citations_delta".equals(dtype)) {
                    Object citation = delta.opt("citation");
                    if (citation == null) throw new IOException("citation delta missing citation");
                    JSONArray citations = block.optJSONArray("citations");
                    if (citations == null) { citations = new JSONArray(); block.put("citations", citations); }
                    citations.put(citation);
                }
                else throw new IOException("unsupported Anthropic content delta: " + dtype);
            } else if ("content_block_stop".equals(type)) {
                // Removing the block closes it, so a second stop or a later delta for this index
                // fails.
                JSONObject block = blocks.remove(index(event)); if (block == null) throw new IOException("stop for unknown content block");
                if ("tool_use".equals(block.optString("type")) && block.has("partial_json")) {
                    String json = block.getString("partial_json"); block.remove("partial_json");
                    // Tool input arrives as JSON fragments. It is parsed only once the block
                    // stops, and must form a JSON object; an empty buffer gives an empty object.
                    try { block.put("input", json.isEmpty() ? new JSONObject() : new JSONObject(json)); } catch (Exception e) { throw new IOException("invalid tool input JSON", e); }
                }
                completed.put(index(event), block);
            } else if ("message_delta".equals(type)) {
                if (message == null || stopped) throw new IOException("message_delta outside message");
                JSONObject delta = event.optJSONObject("delta"); if (delta != null) {
                    // The stop fields are held until finish; a JSON null clears the held value,
                    // leaving the message_start value in place. Every other delta key overwrites
                    // the message field at once.
                    if (delta.has("stop_reason")) stopReason = nullableString(delta.opt("stop_reason"));
                    if (delta.has("stop_sequence")) stopSequence = nullableString(delta.opt("stop_sequence"));
                    for (String key : names(delta) == null ? new String[0] : names(delta)) if (!"stop_reason".equals(key) && !"stop_sequence".equals(key)) message.put(key, delta.opt(key));
                }
                absorb(event.optJSONObject("usage"));
            } else if ("message_stop".equals(type)) {
                if (message == null || stopped || !blocks.isEmpty()) throw new IOException("invalid message_stop");
                stopped = true; seenStop = true;
            } else if (!"ping".equals(type)) {
                if ("error".equals(type)) throw new IOException("upstream Anthropic SSE error");
                throw new IOException("unknown Anthropic SSE event: " + type);
            }
            } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException("malformed Anthropic SSE event: " + type, e); }
        }
        /** The object's keys, or null for none (what json.org's getNames gives). */
        private static String[] names(JSONObject o) {
            java.util.List<String> keys = new java.util.ArrayList<>();
            for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
            return keys.isEmpty() ? null : keys.toArray(new String[0]);
        }
        private void absorb(JSONObject item) throws JSONException {
            if (item == null) return;
            String[] names = names(item); if (names == null) return;
            for (String key : names) {
                Object value = item.opt(key);
                // Token counts only grow: after input 10, a later 8 is ignored and a 12 is kept. A
                // non-numeric count takes the plain overwrite branch.
                if (("input_tokens".equals(key) || "output_tokens".equals(key)) && value instanceof Number) {
                    int n = ((Number) value).intValue();
                    if ("input_tokens".equals(key)) { if (n >= lastUsageInput) { usage.put(key, value); lastUsageInput = n; } }
                    else { if (n >= lastUsageOutput) { usage.put(key, value); lastUsageOutput = n; } }
                } else if (value instanceof JSONObject && usage.optJSONObject(key) != null) {
                    // A nested object merges key by key into an existing nested usage object; in
                    // all other cases the key is simply overwritten.
                    JSONObject target = usage.optJSONObject(key), nested = (JSONObject) value;
                    for (String nestedKey : names(nested) == null ? new String[0] : names(nested)) target.put(nestedKey, nested.opt(nestedKey));
                } else usage.put(key, value);
            }
        }
        /**
         * Only non-negative whole numbers within int range pass: 2.0 gives 2, while 2.5 and
         * 3000000000 are rejected.
         */
        private static int index(JSONObject event) throws IOException { Object value = event.opt("index"); if (!(value instanceof Number) || ((Number) value).intValue() < 0 || ((Number) value).doubleValue() != ((Number) value).intValue()) throw new IOException("invalid content block index"); return ((Number) value).intValue(); }
        private static String nullableString(Object value) { return value == null || value == JSONObject.NULL ? null : String.valueOf(value); }
        private static void append(JSONObject block, String key, String delta) throws JSONException { block.put(key, block.optString(key, "") + delta); }
        /**
         * The first call builds the final message; later calls return only a fresh copy of it, so
         * callers never hold the state's own object.
         */
        public JSONObject finish() throws IOException, JSONException {
            if (message == null || !stopped || !blocks.isEmpty()) throw new IOException("incomplete Anthropic SSE response");
            if (!finalized) {
                for (JSONObject block : completed.values()) content.put(block);
                if (stopReason != null) message.put("stop_reason", stopReason);
                if (stopSequence != null) message.put("stop_sequence", stopSequence);
                message.put("usage", usage);
                finalized = true;
            }
            return new JSONObject(message.toString());
        }
    }
}
