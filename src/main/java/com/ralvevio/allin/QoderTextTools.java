package com.ralvevio.allin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tool calls a Qoder answer writes as text, <tool_call>{"name": ..., "arguments": {...}}</tool_call>,
 * taken out of the streamed content as it arrives; markup split across deltas is held until it
 * is whole. Without tools in the request everything is text.
 */
final class QoderTextTools {
    static final String OPEN = "<tool_call>", CLOSE = "</tool_call>";
    private final boolean tools;
    private final StringBuilder held = new StringBuilder();

    /** Text, or a call {name, args (the arguments as JSON text)}. */
    static final class Piece {
        final String text;
        final JSONObject call;

        Piece(String text, JSONObject call) {
            this.text = text;
            this.call = call;
        }
    }

    QoderTextTools(JSONArray tools) {
        this.tools = tools != null && tools.length() > 0;
    }

    List<Piece> feed(String content) throws Exception {
        List<Piece> out = new ArrayList<>();
        if (!tools) {
            out.add(new Piece(content, null));
            return out;
        }
        held.append(content);
        while (true) {
            int open = held.indexOf(OPEN);
            if (open < 0) {
                // Text up to a possible start of the markup leaves now.
                int keep = partial(held);
                text(out, held.substring(0, held.length() - keep));
                held.delete(0, held.length() - keep);
                return out;
            }
            int close = held.indexOf(CLOSE, open);
            text(out, held.substring(0, open));
            held.delete(0, open);
            if (close < 0) return out;
            JSONObject written = new JSONObject(held.substring(OPEN.length(), close - open).trim());
            Object arguments = written.opt("arguments");
            out.add(new Piece(null, new JSONObject().put("name", written.getString("name"))
                .put("args", arguments instanceof String ? (String) arguments : arguments == null ? "{}" : arguments.toString())));
            held.delete(0, close - open + CLOSE.length());
        }
    }

    /** What is still held, as text: markup that never closed was text after all. */
    List<Piece> flush() {
        List<Piece> out = new ArrayList<>();
        text(out, held.toString());
        held.setLength(0);
        return out;
    }

    private static void text(List<Piece> out, String text) {
        if (!text.isEmpty()) out.add(new Piece(text, null));
    }

    /** The length of the longest tail of the text that begins the opening tag. */
    private static int partial(CharSequence text) {
        for (int n = Math.min(OPEN.length() - 1, text.length()); n > 0; n--)
            if (OPEN.startsWith(text.subSequence(text.length() - n, text.length()).toString())) return n;
        return 0;
    }
}
