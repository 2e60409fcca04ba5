package com.ralvevio.allin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Holds back streamed events while they may still be a WorkBuddy content-filter refusal. */
final class WorkBuddyFilterRefusalStream extends InputStream {
    /** Refusal text that accompanies a content_filter finish. */
    static final String FILTER_SAYS = "Sorry, I can't respond to this question.";

    static final int MAX_HELD_EVENTS = 1024;
    static final long MAX_HELD_CHARS = 4L * 1024L * 1024L;
    private static final int MAX_EVENT_CHARS = 1024 * 1024;

    private final BufferedReader in;
    private final StringBuilder said = new StringBuilder();
    private final List<String> held = new ArrayList<String>();
    private final List<String> pending = new ArrayList<String>();
    private byte[] buffer = new byte[0];
    private int offset;
    private boolean open = true; // still watching for the filter refusal
    private boolean eofDrained;
    private boolean finished;
    private long heldChars;

    WorkBuddyFilterRefusalStream(InputStream upstream) {
        if (upstream == null) throw new IllegalArgumentException("upstream");
        this.in = new BufferedReader(
                new InputStreamReader(upstream, StandardCharsets.UTF_8));
    }

    /** Folds U+2019 to ', trims edges and checks for a prefix of FILTER_SAYS. */
    static boolean filterSaid(String content) {
        if (content == null) return false;
        String normalized = content.replace('\u2019', '\'').trim();
        return FILTER_SAYS.startsWith(normalized);
    }

    private void pump() throws IOException {
        while (offset >= buffer.length) {
            if (pending.isEmpty()) {
                if (eofDrained) {
                    finished = true;
                    return;
                }
                step();
                if (pending.isEmpty() && eofDrained) {
                    finished = true;
                    return;
                }
                if (pending.isEmpty()) continue;
            }
            StringBuilder block = new StringBuilder();
            for (int i = 0; i < pending.size(); i++) {
                block.append(pending.get(i)).append("\n\n");
            }
            pending.clear();
            buffer = block.toString().getBytes(StandardCharsets.UTF_8);
            offset = 0;
        }
    }

    private void step() throws IOException {
        String event = readEvent();
        if (event == null) {
            pending.addAll(held);
            held.clear();
            heldChars = 0L;
            open = false;
            eofDrained = true;
            return;
        }
        pending.addAll(accept(event));
    }

    private String readEvent() throws IOException {
        StringBuilder event = null;
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isEmpty()) return event == null ? "" : event.toString();
            if (event == null) event = new StringBuilder(line.length() + 8);
            else event.append('\n');
            event.append(line);
            if (event.length() > MAX_EVENT_CHARS) {
                throw new IOException("WorkBuddy event exceeds size limit");
            }
        }
        return event == null ? null : event.toString();
    }

    private List<String> accept(String event) {
        List<String> out = new ArrayList<String>(2);
        if (!open) {
            out.add(event);
            return out;
        }

        JSONObject chunk = chunkOf(event);
        JSONObject choice = chunk == null ? null : firstChoice(chunk);
        JSONObject delta = choice == null ? null : choice.optJSONObject("delta");
        Object contentObj = delta == null ? null : delta.opt("content");
        String content = contentObj instanceof String ? (String) contentObj : "";
        Object finishObj = choice == null ? null : choice.opt("finish_reason");
        boolean finish = finishObj != null && finishObj != JSONObject.NULL
                && (!(finishObj instanceof String)
                || !((String) finishObj).isEmpty());
        String finishText = finishObj instanceof String ? (String) finishObj : "";
        boolean hasToolCalls = false;
        if (delta != null) {
            Object calls = delta.opt("tool_calls");
            if (calls instanceof JSONArray) {
                hasToolCalls = ((JSONArray) calls).length() > 0;
            } else {
                hasToolCalls = calls != null && calls != JSONObject.NULL;
            }
        }

        if (hasToolCalls || (!content.isEmpty() && !filterSaid(said.toString() + content))) {
            open = false;
            release(out);
            out.add(event);
            return out;
        }
        said.append(content);
        if ("content_filter".equals(finishText) && said.length() > 0) {
            open = false;
            for (int i = 0; i < held.size(); i++) {
                String rewritten = without(held.get(i));
                if (!rewritten.isEmpty()) out.add(rewritten);
            }
            held.clear();
            heldChars = 0L;
            String rewritten = without(event);
            if (!rewritten.isEmpty()) out.add(rewritten);
        } else if (finish) {
            open = false;
            release(out);
            out.add(event);
        } else if (said.length() == 0) {
            out.add(event);
        } else {
            held.add(event);
            heldChars += event.length();
            if (held.size() > MAX_HELD_EVENTS || heldChars > MAX_HELD_CHARS) {
                open = false;
                release(out);
            }
        }
        return out;
    }

    private void release(List<String> out) {
        out.addAll(held);
        held.clear();
        heldChars = 0L;
    }

    private static String without(String event) {
        JSONObject chunk = chunkOf(event);
        JSONObject choice = chunk == null ? null : firstChoice(chunk);
        JSONObject delta = choice == null ? null : choice.optJSONObject("delta");
        Object contentObj = delta == null ? null : delta.opt("content");
        if (!(contentObj instanceof String)) return event;
        delta.remove("content");
        boolean anyDelta = false;
        Iterator<String> keys = delta.keys();
        while (keys.hasNext()) {
            if (!"role".equals(keys.next())) {
                anyDelta = true;
                break;
            }
        }
        Object finish = choice.opt("finish_reason");
        boolean noFinish = finish == null || finish == JSONObject.NULL;
        Object usage = chunk.opt("usage");
        boolean noUsage = usage == null || usage == JSONObject.NULL;
        if (!anyDelta && noFinish && noUsage) return "";
        return "data: " + chunk.toString();
    }

    private static JSONObject chunkOf(String event) {
        if (event == null || event.isEmpty()) return null;
        int at = 0;
        while (at <= event.length()) {
            int eol = event.indexOf('\n', at);
            if (eol < 0) eol = event.length();
            String line = event.substring(at, eol);
            if (line.startsWith("data:")) {
                String data = line.substring(5);
                if (data.startsWith(" ")) data = data.substring(1);
                data = data.trim();
                if (data.isEmpty() || "[DONE]".equals(data)) return null;
                try {
                    return new JSONObject(data);
                } catch (Exception ignored) {
                    return null;
                }
            }
            if (eol >= event.length()) break;
            at = eol + 1;
        }
        return null;
    }

    private static JSONObject firstChoice(JSONObject chunk) {
        JSONArray choices = chunk.optJSONArray("choices");
        if (choices == null || choices.length() == 0) return null;
        return choices.optJSONObject(0);
    }

    @Override
    public int read() throws IOException {
        if (!fill()) return -1;
        return buffer[offset++] & 0xFF;
    }

    @Override
    public int read(byte[] bytes, int start, int length) throws IOException {
        if (bytes == null) throw new NullPointerException();
        if (start < 0 || length < 0 || start > bytes.length - length) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) return 0;
        if (!fill()) return -1;
        int count = Math.min(length, buffer.length - offset);
        System.arraycopy(buffer, offset, bytes, start, count);
        offset += count;
        return count;
    }

    private boolean fill() throws IOException {
        pump();
        return offset < buffer.length;
    }

    @Override
    public void close() throws IOException {
        finished = true;
        in.close();
    }
}
