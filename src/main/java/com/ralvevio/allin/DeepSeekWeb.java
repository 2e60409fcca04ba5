/*
 * Runs one conversation turn against the DeepSeek web app and streams the answer back as Chat
 * Completions chunks. chat() hashes every prefix of the client's messages (prefixKeys, canonical)
 * and asks resume() for a remembered upstream session; with none it creates a new session, then
 * posts the prompt DeepSeekToolBridge builds and wraps the open connection in a Turn. Turn
 * converts upstream SSE lines into Chat chunks, passing answer text through the bridge's parser so
 * tool calls leave as tool_calls deltas. When the upstream stream ends, Turn stores the session
 * under the hash of the history plus this answer, so the client's next request, which repeats that
 * history, continues the same session. SESSIONS is shared across threads, and every read or write
 * of it holds its monitor.
 */
package com.ralvevio.allin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DeepSeek web app as a provider (protocol "deepseek-web"): a chat session per conversation,
 * one prompt a turn (DeepSeekToolBridge builds it), the answer's text streamed back as Chat
 * chunks with tool calls parsed out. A conversation that continues a remembered session sends only
 * its new messages.
 */
final class DeepSeekWeb {
    /** The models a deepseek-web provider serves: the web app's chat and its reasoning mode. */
    static final String[] MODELS = {"deepseek-chat", "deepseek-reasoner"};
    /** The web app's API (the chat endpoint ProviderEndpointProbe lists for deepseek_web). */
    static final String BASE = "https://chat.deepseek.com/api/v0";
    /**
     * Cap on remembered sessions; SESSIONS is built in access order (the third constructor
     * argument), so reads in resume() and writes in remember() both count as use, and the least
     * recently used session is the one dropped.
     */
    private static final int MAX_SESSIONS = 256;
    /** A conversation's history hash (after the reply) to its upstream session. */
    private static final Map<String, Session> SESSIONS = new LinkedHashMap<String, Session>(16, 0.75f, true) {
        // Called after each put: once a put makes the size 257, the eldest entry is removed, so
        // the map holds at most 256 sessions.
        @Override protected boolean removeEldestEntry(Map.Entry<String, Session> eldest) { return size() > MAX_SESSIONS; }
    };

    private DeepSeekWeb() {}

    /** An upstream chat session, the message its next turn continues, and how many client messages it holds. */
    static final class Session {
        /**
         * The upstream chat_session_id that the next turn is posted to.
         */
        final String id;
        /**
         * The upstream response_message_id of the last answer, sent as parent_message_id so the
         * next prompt continues after it.
         */
        final long parentMessageId;
        /**
         * How many client-visible messages (including the stored assistant reply) the session
         * covers; resume() requires it to equal the prefix length the key was found at, and chat()
         * sends only messages after this count.
         */
        final int messages;

        Session(String id, long parentMessageId, int messages) {
            this.id = id;
            this.parentMessageId = parentMessageId;
            this.messages = messages;
        }
    }

    /** The remembered session whose history is the longest prefix of these messages, or null. */
    static Session resume(String token, JSONArray messages) throws Exception {
        // keys.get(n) is the hash of the first n messages; keys.get(0) is the empty string,
        // standing for no messages at all.
        List<String> keys = prefixKeys(token, messages);
        synchronized (SESSIONS) {
            // Longest prefix first, and n > 0 skips the empty key. n < messages.length() keeps at
            // least one new message to send: with 5 messages and a session stored at 4 (3 client
            // messages plus its reply), keys.get(4) matches and only the fifth message goes into
            // the prompt; a session covering all 5 is not reused.
            for (int n = keys.size() - 1; n > 0; n--) {
                Session s = SESSIONS.get(keys.get(n));
                // The stored count must equal the prefix length as well as the hash, so a session
                // is only resumed at the exact position it was remembered at.
                if (s != null && s.messages == n && n < messages.length()) return s;
            }
        }
        return null;
    }

    /** key(i) identifies the first i messages of a conversation of this account. */
    private static List<String> prefixKeys(String token, JSONArray messages) throws Exception {
        List<String> keys = new ArrayList<>();
        // One running digest: the token goes in first, so the same conversation under two accounts
        // gets different keys, and each message's canonical form is appended in order. Key i is
        // the lowercase hex SHA-256 (64 characters) of the token followed by the canonical forms
        // of messages 0 to i-1.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(token.getBytes(StandardCharsets.UTF_8));
        keys.add("");
        for (int i = 0; i < messages.length(); i++) {
            digest.update(canonical(messages.optJSONObject(i)).getBytes(StandardCharsets.UTF_8));
            // digest() resets the digest it is called on, so a clone is finished instead and the
            // running digest stays open for the next message.
            MessageDigest copy = (MessageDigest) digest.clone();
            StringBuilder hex = new StringBuilder();
            for (byte b : copy.digest()) hex.append(String.format("%02x", b & 0xff));
            keys.add(hex.toString());
        }
        return keys;
    }

    /** A message as the conversation key sees it: role, text, and its tool calls. */
    private static String canonical(JSONObject m) {
        // A missing or non-object message still adds a byte, so it shifts the hash and can't be
        // silently skipped.
        if (m == null) return "\0";
        // A NUL byte separates the fields and \1 ends each message, so role and text can't run
        // together and two messages can't hash like one. Only string content counts; array content
        // adds nothing beyond the role.
        StringBuilder sb = new StringBuilder(m.optString("role")).append('\0');
        Object content = m.opt("content");
        if (content instanceof String) sb.append(content);
        JSONArray calls = m.optJSONArray("tool_calls");
        for (int i = 0; calls != null && i < calls.length(); i++) {
            JSONObject c = calls.optJSONObject(i), f = c == null ? null : c.optJSONObject("function");
            // Each tool call adds its id, name and argument text, the same fields Turn.remember()
            // stores, so a client echoing the reply back unchanged reproduces the key.
            if (f != null) sb.append('\0').append(c.optString("id")).append('\0').append(f.optString("name")).append('\0').append(f.optString("arguments"));
        }
        return sb.append('\1').toString();
    }

    /**
     * One turn as a Chat event stream: a new session, or the remembered one with only the new
     * messages; the session is remembered again once the answer is whole.
     */
    static InputStream chat(String token, String model, JSONObject request, String publicModel) throws Exception {
        // Prepared carries what DeepSeekToolBridge derived from the request; it builds the prompt
        // here and the stream parser inside Turn.
        DeepSeekToolBridge.Prepared prepared = DeepSeekToolBridge.analyze(request);
        JSONArray messages = request.optJSONArray("messages");
        // Lookup happens before any network call, so a continuing conversation never creates a new
        // upstream session.
        Session session = resume(token, messages);
        String sessionId = session != null ? session.id : createSession(token);
        // buildPrompt(session.messages) starts after the messages the session already holds; a new
        // session gets the whole conversation.
        String prompt = session != null ? prepared.buildPrompt(session.messages) : prepared.buildPrompt();
        // A new session has no parent, sent as JSON null; the (Object) cast keeps the conditional
        // from unboxing, so put(String, Object) receives the long. Reasoning is switched on only
        // for deepseek-reasoner, and search is always off.
        JSONObject body = new JSONObject().put("chat_session_id", sessionId)
            .put("parent_message_id", session == null ? JSONObject.NULL : (Object) session.parentMessageId)
            .put("prompt", prompt).put("ref_file_ids", new JSONArray())
            .put("thinking_enabled", "deepseek-reasoner".equals(model)).put("search_enabled", false);
        // post() throws Refused on an HTTP error, so a Turn is only built over a connection whose
        // status was below 400.
        HttpURLConnection c = post(token, "/chat/completion", body);
        return new Turn(c, token, messages, sessionId, prepared, publicModel);
    }

    private static String createSession(String token) throws Exception {
        // Creates a session with a null character_id; the reply is read up to 1 MiB.
        HttpURLConnection c = post(token, "/chat_session/create", new JSONObject().put("character_id", JSONObject.NULL));
        try (InputStream in = c.getInputStream()) {
            JSONObject reply = new JSONObject(new String(BackupFiles.read(in, 1024 * 1024), StandardCharsets.UTF_8));
            JSONObject data = reply.optJSONObject("data"), biz = data == null ? null : data.optJSONObject("biz_data");
            // The session id sits at data.biz_data.id; any missing level gives an empty id.
            String id = biz == null ? "" : biz.optString("id", "");
            // An empty id becomes an IOException, which GatewayServer.deepSeek answers as an
            // unreachable upstream.
            if (id.isEmpty()) throw new IOException("DeepSeek session not created");
            return id;
        } finally {
            c.disconnect();
        }
    }

    /** POSTs JSON with the account's credential; a refusal throws with its status. */
    private static HttpURLConnection post(String token, String path, JSONObject body) throws Exception {
        // Opened through NetworkPolicy, so the configured outbound network settings apply to every
        // DeepSeek call.
        HttpURLConnection c = NetworkPolicy.openHttp(BASE + path);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(120_000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        c.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = c.getOutputStream()) {
            out.write(bytes);
        }
        // getResponseCode() completes the send and waits for the status; the request body was
        // already written in full.
        int status = c.getResponseCode();
        if (status >= 400) {
            String error;
            try (InputStream in = c.getErrorStream()) {
                // At most 64 KiB of the error body is kept, and a missing error stream gives an
                // empty body.
                error = in == null ? "" : new String(BackupFiles.read(in, 64 * 1024), StandardCharsets.UTF_8);
            }
            // The connection is released before throwing, so callers only have to disconnect
            // connections returned to them.
            c.disconnect();
            throw new Refused(status, error);
        }
        // Returned open with its response still unread; Turn.close() or createSession's finally
        // disconnects it.
        return c;
    }

    /** DeepSeek refused a call. */
    static final class Refused extends IOException {
        final int status;
        final String body;

        Refused(int status, String body) {
            super("DeepSeek HTTP " + status);
            this.status = status;
            this.body = body;
        }
    }

    /**
     * The upstream events ({"response_message_id"}, {"v": text}, {"p":"thinking","v": text})
     * turned into Chat chunks: text and tool calls through DeepSeekToolBridge's parser.
     */
    static final class Turn extends GatewayServer.LineStream implements DeepSeekToolBridge.Listener {
        private final HttpURLConnection connection;
        /**
         * One random chunk id shared by every chunk of this turn, as Chat clients expect within
         * one completion.
         */
        private final String token, sessionId, model, id = "chatcmpl-" + java.util.UUID.randomUUID().toString().replace("-", "");
        private final JSONArray messages;
        private final DeepSeekToolBridge.StreamParser parser;
        /**
         * out collects the text convert() returns for the current upstream line, including chunks
         * the parser callbacks append during feed(); text accumulates the whole answer for
         * remember().
         */
        private final StringBuilder out = new StringBuilder(), text = new StringBuilder();
        /**
         * The tool calls as they will be stored in the remembered history.
         */
        private final JSONArray calls = new JSONArray();
        /**
         * -1 until the upstream sends response_message_id; remember() does nothing while it stays
         * negative.
         */
        private long messageId = -1;

        Turn(HttpURLConnection connection, String token, JSONArray messages, String sessionId,
                DeepSeekToolBridge.Prepared prepared, String model) throws IOException {
            // The connection already passed post()'s status check, so its input stream carries the
            // upstream events.
            super(connection.getInputStream());
            this.connection = connection;
            this.token = token;
            this.messages = messages;
            this.sessionId = sessionId;
            this.model = model;
            // The parser reports back to this Turn through onText and onToolCall.
            this.parser = prepared.newParser(this);
        }

        @Override public void onText(String chunk) {
            text.append(chunk);
            chunk(new JSONObject(), "content", chunk);
        }

        @Override public void onToolCall(DeepSeekToolBridge.ToolCall call) {
            try {
                JSONObject function = new JSONObject().put("name", call.name).put("arguments", call.arguments);
                // index is the number of calls seen so far, so the first call is 0 and the second
                // 1, letting clients assemble deltas by position.
                JSONObject tool = new JSONObject().put("index", calls.length()).put("id", call.id).put("type", "function").put("function", function);
                // The history copy is taken through toString, so it is independent of the object
                // sent in the chunk, and its index is set to JSON null.
                calls.put(new JSONObject(tool.toString()).put("index", JSONObject.NULL));
                chunk(new JSONObject(), "tool_calls", new JSONArray().put(tool));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Wraps one delta field into a chat.completion.chunk SSE frame and appends it to out;
         * callbacks and convert() both use it.
         */
        private void chunk(JSONObject delta, String key, Object value) {
            try {
                delta.put(key, value);
                JSONObject choice = new JSONObject().put("index", 0).put("delta", delta).put("finish_reason", JSONObject.NULL);
                out.append("data: ").append(new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("model", model)
                    .put("choices", new JSONArray().put(choice))).append("\n\n");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override String convert(String line) throws IOException {
            // Each upstream line starts a fresh output; anything appended by callbacks during this
            // call belongs to this line.
            out.setLength(0);
            // A null line is the end of the upstream stream; either end marker closes the turn.
            // finished() stops further reads, and parser.finish() emits what the parser still
            // holds before the closing frame is built.
            if (line == null || line.trim().equals("data: [DONE]")) {
                finished();
                parser.finish();
                try {
                    JSONObject choice = new JSONObject().put("index", 0).put("delta", new JSONObject())
                        .put("finish_reason", calls.length() > 0 ? "tool_calls" : "stop");
                    out.append("data: ").append(new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("model", model)
                        .put("choices", new JSONArray().put(choice))).append("\n\ndata: [DONE]\n\n");
                    // The session is remembered only after the final frame is built; any failure
                    // surfaces to the reader as an IOException.
                    remember();
                } catch (Exception e) {
                    throw new IOException(e);
                }
                return out.toString();
            }
            // Event names, comments and blank lines yield nothing; LineStream keeps reading while
            // convert() returns an empty string.
            if (!line.startsWith("data:")) return "";
            JSONObject event = GatewayServer.object(line.substring(5).trim());
            if (event == null) return "";
            // The newest response_message_id becomes the parent of the next turn.
            if (event.has("response_message_id")) messageId = event.optLong("response_message_id", -1);
            Object v = event.opt("v");
            if (v instanceof String) {
                // Thinking text goes out as reasoning_content directly; answer text goes through
                // the parser, which may hold text back while a tool call might be forming.
                if ("thinking".equals(event.optString("p"))) chunk(new JSONObject(), "reasoning_content", v);
                else parser.feed((String) v);
            }
            return out.toString();
        }

        /** The conversation with this answer maps to the session, for its next turn. */
        private void remember() throws Exception {
            // Without an upstream message id there is nothing to continue, so the next turn starts
            // a new session.
            if (messageId < 0) return;
            // A deep copy, so the request's own message array is not changed.
            JSONArray history = new JSONArray(messages.toString());
            // Content is null when the answer was only tool calls, the shape a client sends back
            // for such a message, so the next request hashes the same.
            JSONObject reply = new JSONObject().put("role", "assistant").put("content", text.length() == 0 && calls.length() > 0 ? JSONObject.NULL : text.toString());
            if (calls.length() > 0) reply.put("tool_calls", calls);
            history.put(reply);
            // The key at history.length() covers every message plus this reply: 3 client messages
            // and the reply are stored at keys.get(4) with messages = 4, and a next request of 5
            // messages resumes it and sends only the fifth.
            List<String> keys = prefixKeys(token, history);
            synchronized (SESSIONS) {
                SESSIONS.put(keys.get(history.length()), new Session(sessionId, messageId, history.length()));
            }
        }

        @Override public void close() throws IOException {
            // Closing the line reader first, then disconnecting, releases the upstream connection
            // whether or not the stream was read to its end.
            super.close();
            connection.disconnect();
        }
    }
}
