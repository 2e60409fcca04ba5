/*
 * Relays an upstream Anthropic Messages server-sent event stream to a reader, checking its event
 * order and restoring masked placeholders to their real values. read pulls one frame at a time
 * through frame and nextByte, process validates and possibly rewrites it, and the resulting bytes
 * are handed out before the next frame is fetched. A protocol violation, an oversized or truncated
 * frame, or an early end of input swaps the output for a single error event and ends the stream.
 * The listener gets each recognised event and at most one completion call, which close and
 * onWriteComplete may hold back until delivery is confirmed.
 */
package com.ralvevio.allin;

import fi.iki.elonen.AllInTrackedResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAnthropicStream extends InputStream implements AllInTrackedResponse.WriteCompletion {
    /**
     * Upper bound on one frame's bytes, line terminators included; a frame that grows past 4 MiB
     * ends the stream with the error event.
     */
    private static final int MAX_FRAME = 4 * 1024 * 1024;
    /**
     * Output written in place of the rest of the stream whenever reading or validation fails.
     */
    private static final byte[] ERROR = ("event: error\ndata: {\"type\":\"error\","
            + "\"error\":{\"type\":\"upstream_error\",\"message\":"
            + "\"Invalid or incomplete upstream stream\"}}\n\n")
            .getBytes(StandardCharsets.UTF_8);
    interface Listener { void onEvent(JSONObject data); void onComplete(boolean success); }
    /**
     * State for one open content block: its declared type and its own streaming unmasker, so text
     * one block's unmasker holds never mixes with another block's.
     */
    private static final class Block {
        final String type; final GatewayServer.StreamUnmask unmask;
        Block(String type, PrivacyMasker.Session session) {
            this.type = type; unmask = new GatewayServer.StreamUnmask(session);
        }
    }
    private final InputStream upstream;
    private final boolean thinkingOnlyTruncationCompat;
    private final PrivacyMasker.Session session;
    private final Listener listener;
    private final Runnable closeAction;
    /**
     * Blocks opened by content_block_start and not yet stopped, keyed by event index; must be
     * empty when stop_reason and message_stop arrive.
     */
    private final Map<Integer, Block> blocks = new HashMap<>();
    /**
     * Every index ever opened, never cleared, so a reused index is rejected; its size is capped at
     * 65536 entries.
     */
    private final Set<Integer> used = new HashSet<>();
    /**
     * Bytes of the current processed frame, handed to the reader from position onward; empty until
     * the first frame is read.
     */
    private byte[] output = new byte[0];
    private int position;
    /**
     * started marks message_start, finished means no further frames are read, stopReason that a
     * non-null stop_reason was accepted; hasText, hasThinking and hasToolOrRefusal feed the
     * thinking-only compatibility check, and the rest coordinate the single completion callback.
     */
    private boolean started, finished, hasText, hasThinking, hasToolOrRefusal,
            stopReason, completed, cleanupSucceeded, waitForDelivery,
            deliveryConfirmed;
    /**
     * Volatile so read sees a close from another thread without taking the lock.
     */
    private volatile boolean closed;
    private final byte[] inputBuffer = new byte[8192];
    /**
     * pushed holds one byte read ahead while checking for LF after CR, or -1 when empty;
     * inputLimit turns negative once upstream reports end of input and stays so.
     */
    private int inputPosition, inputLimit, pushed = -1;

    NativeAnthropicStream(InputStream upstream, PrivacyMasker.Session session,
            Listener listener, Runnable closeAction) {
        this(upstream, session, listener, closeAction, false);
    }
    NativeAnthropicStream(InputStream upstream, PrivacyMasker.Session session,
            Listener listener, Runnable closeAction,
            boolean thinkingOnlyTruncationCompat) {
        if (upstream == null) throw new NullPointerException("upstream");
        this.thinkingOnlyTruncationCompat = thinkingOnlyTruncationCompat;
        this.upstream = upstream; this.session = session;
        this.listener = listener; this.closeAction = closeAction;
    }

    /**
     * Unmasking runs only when the session holds at least one placeholder mapping; otherwise no
     * text or tool input is fed to the unmaskers.
     */
    private boolean masking() {
        return session != null && session.placeholderToReal != null
                && !session.placeholderToReal.isEmpty();
    }
    /**
     * Must be called before completion; afterwards a successful finish is reported only once
     * onWriteComplete confirms delivery.
     */
    void requireDeliveryConfirmation() {
        synchronized (this) {
            if (completed) throw new IllegalStateException("stream already completed");
            waitForDelivery = true;
        }
    }
    /**
     * A failed write, or a close whose cleanup failed, reports failure; otherwise delivery is
     * recorded and success is reported if the stream was already fully read with a stop reason.
     */
    @Override public synchronized void onWriteComplete(boolean success) {
        if (!success || (closed && !cleanupSucceeded)) complete(false);
        else { deliveryConfirmed = true; if (finished && stopReason && position >= output.length) complete(true); }
    }
    private synchronized void complete(boolean success) {
        // Reports at most once; a success is dropped while delivery confirmation is pending, and
        // onWriteComplete re-checks and reports it later.
        if (completed || (success && waitForDelivery && !deliveryConfirmed)) return;
        completed = true; if (listener != null) try { listener.onComplete(success); } catch (RuntimeException ignored) {} }
    @Override public void close() throws IOException {
        // Only the first close runs cleanup; later calls return at once.
        synchronized (this) { if (closed) return; closed = true; }
        boolean success = false;
        try {
            // closeAction runs even when closing upstream throws, and cleanupSucceeded then stays
            // false so the finally step reports failure.
            try { upstream.close(); } catch (Throwable e) { if (closeAction != null) closeAction.run(); throw e; }
            if (closeAction != null) closeAction.run(); cleanupSucceeded = true;
            // Success needs message_stop seen, every byte handed out and a stop reason; the
            // finally step reports the outcome now unless it is a success still waiting for
            // delivery confirmation.
            success = finished && position >= output.length && stopReason;
        } finally { if (!cleanupSucceeded || !success || !waitForDelivery || deliveryConfirmed) complete(success); }
    }
    /**
     * Replaces the drained output with the error event and reports failure; read hands out those
     * bytes before returning end of stream.
     */
    private void fail() { output = ERROR; position = 0; finished = true; stopReason = false; complete(false); }
    /**
     * Returns the next upstream byte as 0..255 or -1 at end, refilling the 8 KiB buffer when
     * drained; a zero-byte read is treated as an error rather than retried.
     */
    private int nextByte() throws IOException {
        int value;
        if (pushed >= 0) { value = pushed; pushed = -1; return value; }
        if (inputLimit < 0) return -1;
        if (inputPosition == inputLimit) {
            inputLimit = upstream.read(inputBuffer, 0, inputBuffer.length); inputPosition = 0;
            if (inputLimit < 0) return -1;
            if (inputLimit == 0) throw new IOException("empty upstream read");
        }
        return inputBuffer[inputPosition++] & 0xFF;
    }
    /**
     * Collects bytes up to and including the first empty line, where CR, LF and CRLF all end a
     * line. bodyLength counts characters on the current line, so a terminator with bodyLength 0
     * closes the frame; "data: x\n\n" ends at its second LF. Returns null only when input ends
     * before any byte of a frame.
     */
    private byte[] frame() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c, bodyLength = 0;
        while (true) {
            c = nextByte();
            if (c < 0) {
                if (out.size() == 0) return null;
                throw new IOException("incomplete frame");
            }
            out.write(c); if (out.size() > MAX_FRAME) throw new IOException("frame too large");
            if (c == '\r' || c == '\n') {
                if (c == '\r') {
                    // After CR, one byte is peeked: LF joins it as CRLF, any other byte is pushed
                    // back for the next call.
                    int next = nextByte();
                    if (next == '\n') { out.write(next); if (out.size() > MAX_FRAME) throw new IOException("frame too large"); }
                    else pushed = next;
                }
                // A leading blank line alone forms a frame of its own, which process forwards
                // because it has no data.
                if (bodyLength == 0) return out.toByteArray();
                bodyLength = 0;
            } else bodyLength++;
        }
    }
    /**
     * Replaces placeholders in every string of a tool_use input, editing nested objects and arrays
     * in place; other values come back unchanged.
     */
    private static Object unmaskInput(Object value, PrivacyMasker.Session session) throws Exception {
        if (value instanceof String) return PrivacyMasker.unmaskText((String) value, session);
        if (value instanceof JSONObject) for (Iterator<String> it = ((JSONObject) value).keys(); it.hasNext(); ) { String key = it.next(); ((JSONObject) value).put(key, unmaskInput(((JSONObject) value).get(key), session)); }
        else if (value instanceof JSONArray) for (int i = 0; i < ((JSONArray) value).length(); i++) ((JSONArray) value).put(i, unmaskInput(((JSONArray) value).get(i), session));
        return value;
    }
    /**
     * Accepts only a whole non-negative number within int range: 2 and 2.0 give 2, while -1, 1.5
     * or the string "2" throw, which read turns into the error stream.
     */
    private static int index(JSONObject data) throws Exception {
        Object v = data.get("index"); if (!(v instanceof Number) || ((Number) v).longValue() < 0 || ((Number) v).longValue() > Integer.MAX_VALUE
                || ((Number) v).doubleValue() != ((Number) v).intValue()) throw new Exception();
        return ((Number) v).intValue();
    }
    /**
     * A missing or non-string field throws and so counts as a protocol error.
     */
    private static String string(JSONObject o, String k) throws Exception {
        Object v = o.get(k); if (!(v instanceof String)) throw new Exception(); return (String) v;
    }
    /**
     * The event types this class validates; any other type is forwarded without checks.
     */
    private static boolean known(String type) {
        return "message_start".equals(type) || "message_delta".equals(type) || "message_stop".equals(type)
                || "content_block_start".equals(type) || "content_block_delta".equals(type)
                || "content_block_stop".equals(type) || "ping".equals(type) || "error".equals(type);
    }
    /**
     * Serialises a synthesised event in the same event and data line form upstream uses.
     */
    private static byte[] eventBytes(String event, JSONObject data) {
        return ("event: " + event + "\ndata: " + data.toString() + "\n\n")
                .getBytes(StandardCharsets.UTF_8);
    }
    /**
     * Returns the bytes to emit for one frame: the raw frame when nothing changed, a rewritten
     * frame when text was unmasked or the stop reason altered, possibly preceded by synthesised
     * events. Any thrown exception makes read emit the error event instead.
     */
    private byte[] process(byte[] raw) throws Exception {
        String s = new String(raw, StandardCharsets.UTF_8);
        String event = "", name = ""; StringBuilder data = new StringBuilder(); boolean hasData = false;
        // Server-sent event field rules: comment lines are skipped, the name ends at the first
        // colon, one leading space of the value is dropped, and repeated data lines are joined
        // with LF.
        for (String line : s.split("\\r\\n|\\r|\\n", -1)) {
            if (line.isEmpty() || line.charAt(0) == ':') continue;
            int p = line.indexOf(':'); name = p < 0 ? line : line.substring(0, p);
            String v = p < 0 ? "" : line.substring(p + 1); if (v.startsWith(" ")) v = v.substring(1);
            if ("event".equals(name)) event = v;
            else if ("data".equals(name)) { if (hasData) data.append('\n'); data.append(v); hasData = true; }
        }
        // Frames without a data field, such as keep-alive comments, are forwarded as they are.
        if (!hasData) return raw;
        JSONObject json; try { json = new JSONObject(data.toString()); } catch (Exception e) { json = null; }
        String type = json == null ? "" : json.optString("type", "");
        // A recognised event name needs a JSON body whose type matches it.
        if (known(event) && (!event.equals(type) || json == null)) {
            throw new Exception();
        }
        // Unrecognised types are forwarded raw but block the compatibility rewrite, and are
        // refused while any block's unmasker reports pending text.
        if (!known(type)) {
            hasToolOrRefusal = true;
            for (Block block : blocks.values()) if (block.unmask.hasPending()) throw new Exception();
            return raw;
        }
        // An event line, when present, must match the type in the data.
        if (!event.isEmpty() && !event.equals(type)) throw new Exception();
        boolean changed = false; byte[] prefix = null;
        if ("error".equals(type)) {
            // An upstream error is forwarded, then ends the stream as a failure.
            finished = true; stopReason = false; complete(false);
        } else if ("ping".equals(type)) {
        } else if ("message_start".equals(type)) {
            if (started) throw new Exception();
            JSONObject message = json.getJSONObject("message");
            JSONArray content = message.optJSONArray("content");
            // message_start may omit content or give an empty array; prefilled content is refused.
            if (message.has("content") && content == null) throw new Exception();
            if (content != null && content.length() != 0) throw new Exception(); started = true;
        } else {
            if (!started) throw new Exception();
            if ("content_block_start".equals(type)) {
                // No block may start after a stop reason.
                if (stopReason) throw new Exception();
                int i = index(json);
                if (used.size() >= 65536 || !used.add(i)) throw new Exception();
                JSONObject block = json.getJSONObject("content_block");
                String kind = string(block, "type");
                Block state = new Block(kind, session); blocks.put(i, state);
                // Only non-empty initial text counts toward hasText and hasThinking; any kind
                // other than text or thinking counts as tool or refusal output.
                if ("thinking".equals(kind)) hasThinking |= !block.optString("thinking", "").isEmpty();
                else if ("text".equals(kind)) hasText |= !block.optString("text", "").isEmpty();
                else hasToolOrRefusal = true;
                if ("tool_use".equals(kind)) {
                    JSONObject input = block.getJSONObject("input");
                    if (masking()) {
                        // changed compares serialised input before and after because unmaskInput
                        // edits in place.
                        String before = input.toString(); unmaskInput(input, session);
                        changed = !before.equals(input.toString());
                    }
                }
                if ("text".equals(kind)) {
                    String before = string(block, "text");
                    if (masking()) {
                        // Initial text goes through the block's own unmasker, the same one its
                        // later text_delta events use.
                        String after = state.unmask.feed(before);
                        if (!before.equals(after)) { block.put("text", after); changed = true; }
                    }
                }
            } else if ("content_block_delta".equals(type)) {
                int i = index(json); Block state = blocks.get(i);
                if (state == null) throw new Exception();
                JSONObject delta = json.getJSONObject("delta"); String dt = string(delta, "type"), field = null;
                // Each delta kind must match its block type; only text_delta and input_json_delta
                // carry a field to unmask, and unlisted delta types pass but mark tool or refusal
                // output.
                if ("text_delta".equals(dt)) { if (!"text".equals(state.type)) throw new Exception(); field = "text"; }
                if ("input_json_delta".equals(dt)) { if (!"tool_use".equals(state.type)) throw new Exception(); field = "partial_json"; }
                if ("thinking_delta".equals(dt) || "signature_delta".equals(dt)) {
                    if (!"thinking".equals(state.type)) throw new Exception();
                    String value = string(delta, "thinking_delta".equals(dt) ? "thinking" : "signature");
                    if ("thinking_delta".equals(dt) && !value.isEmpty()) hasThinking = true;
                } if (!"text_delta".equals(dt) && !"thinking_delta".equals(dt)
                        && !"signature_delta".equals(dt)) hasToolOrRefusal = true;
                if (field != null) {
                    String before = string(delta, field);
                    if ("text_delta".equals(dt) && !before.isEmpty()) hasText = true;
                    if (masking()) {
                        String after = state.unmask.feed(before);
                        if (!before.equals(after)) { delta.put(field, after); changed = true; }
                    }
                }
            } else if ("content_block_stop".equals(type)) {
                int i = index(json); Block state = blocks.remove(i);
                // Any text the block's unmasker still holds is flushed into an extra
                // content_block_delta sent just before this stop event; a leftover tail on another
                // block type is a protocol error.
                if (state == null) throw new Exception(); String tail = state.unmask.flush();
                if (!tail.isEmpty()) {
                    JSONObject delta = new JSONObject();
                    if ("text".equals(state.type)) delta.put("type", "text_delta").put("text", tail);
                    else if ("tool_use".equals(state.type)) delta.put("type", "input_json_delta").put("partial_json", tail);
                    else throw new Exception();
                    JSONObject deltaEvent = new JSONObject().put("type", "content_block_delta").put("index", i).put("delta", delta);
                    prefix = eventBytes("content_block_delta", deltaEvent);
                }
            } else if ("message_delta".equals(type)) {
                JSONObject delta = json.getJSONObject("delta");
                if (delta.has("stop_reason") && !delta.isNull("stop_reason")) {
                    // A non-null stop_reason is accepted only once and only after every block has
                    // stopped.
                    ZCodeAnthropic.validateStopReason(delta);
                    if (!blocks.isEmpty() || stopReason) throw new Exception();
                    // max_tokens + 只有 thinking 无正文：注入占位 text 块。
                    if (thinkingOnlyTruncationCompat
                            && "max_tokens".equals(delta.optString("stop_reason"))
                            && hasThinking && !hasText && !hasToolOrRefusal
                            && used.size() < 65536) {
                        // Picks the lowest index never used, so with blocks 0 and 1 opened the
                        // injected block gets 2; its start and stop events are sent before this
                        // message_delta frame.
                        int i = 0; while (used.contains(i)) i++;
                        JSONObject block = new JSONObject().put("type", "text")
                                .put("text", "（思考输出已达到上限，未生成正文）");
                        byte[] open = eventBytes("content_block_start", new JSONObject()
                                .put("type", "content_block_start").put("index", i)
                                .put("content_block", block));
                        byte[] close = eventBytes("content_block_stop", new JSONObject()
                                .put("type", "content_block_stop").put("index", i));
                        prefix = new byte[open.length + close.length];
                        System.arraycopy(open, 0, prefix, 0, open.length);
                        System.arraycopy(close, 0, prefix, open.length, close.length);
                        // 改写 data JSON 中的 delta.stop_reason 为 end_turn，
                        // 只动 thinking-only 空包路径。
                        delta.put("stop_reason", "end_turn");
                        changed = true;
                    }
                    // Set for every accepted stop reason, the rewritten one included; message_stop
                    // and completion require it.
                    stopReason = true;
                }
            } else if ("message_stop".equals(type)) {
                // Marks the stream finished so reading ends once this frame's bytes are handed
                // out.
                if (!stopReason || !blocks.isEmpty()) throw new Exception(); finished = true;
            }
        }
        // The listener sees the parsed, possibly edited object for every recognised event; its
        // runtime exceptions are ignored so they cannot break the stream.
        if (listener != null) try { listener.onEvent(json); } catch (RuntimeException ignored) {}
        // The frame is re-serialised only when its JSON was edited.
        byte[] out = changed ? rewrite(s.split("\\r\\n|\\r|\\n", -1), json) : raw;
        if (prefix == null) return out;
        byte[] result = new byte[prefix.length + out.length];
        System.arraycopy(prefix, 0, result, 0, prefix.length);
        System.arraycopy(out, 0, result, prefix.length, out.length);
        return result;
    }
    /**
     * Keeps each non-data line as is, replaces all data lines with one holding the edited JSON,
     * and ends the frame with an empty line.
     */
    private static byte[] rewrite(String[] lines, JSONObject json) {
        StringBuilder b = new StringBuilder(); boolean wrote = false;
        for (String line : lines) {
            if (line.isEmpty()) continue; int p = line.indexOf(':');
            String field = p < 0 ? line : line.substring(0, p);
            if ("data".equals(field)) { if (!wrote) { b.append("data: ").append(json.toString()).append('\n'); wrote = true; } }
            else b.append(line).append('\n');
        }
        b.append('\n'); return b.toString().getBytes(StandardCharsets.UTF_8);
    }
    /**
     * Delegates to the array read so both share the frame handling.
     */
    @Override public int read() throws IOException { byte[] one = new byte[1]; int n = read(one, 0, 1); return n < 0 ? -1 : one[0] & 0xFF; }
    @Override public int read(byte[] dst, int off, int len) throws IOException {
        if (dst == null) throw new NullPointerException();
        if (off < 0 || len < 0 || off > dst.length - len) throw new IndexOutOfBoundsException();
        if (len == 0) return 0;
        // Reading after close fails instead of returning buffered bytes.
        if (closed) throw new IOException("stream closed");
        // A new frame is fetched only when output is drained; once finished, a drained stream
        // reports completion with the stop reason flag and returns end of stream.
        if (position >= output.length) {
            if (finished) { complete(stopReason); return -1; }
            // End of input before message_stop, or any read or validation error, switches to the
            // error event; an error raised during a concurrent close is rethrown instead.
            try { byte[] frame = frame(); if (frame == null) fail(); else { output = process(frame); position = 0; } }
            catch (Exception e) { if (closed) throw new IOException("stream closed", e); fail(); }
        }
        int n = Math.min(len, output.length - position);
        System.arraycopy(output, position, dst, off, n); position += n;
        // Completion is reported as soon as the final frame's last byte is handed out, without
        // waiting for a further read.
        if (finished && position == output.length) complete(stopReason);
        return n;
    }
}
