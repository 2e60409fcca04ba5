/*
 * Opens a connection through the caller's Opener, posts the request body as JSON with the Bearer
 * token and the Anthropic version header, and returns once the status line is read. The body is
 * never read here; the caller reads the event stream or the error body from the connection.
 */
package com.ralvevio.allin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Sends a WorkBuddy native Messages request (always streamed) with the account's token. */
final class WorkBuddyNativeTransport {
    private WorkBuddyNativeTransport() {}

    /**
     * Lets the caller decide how the connection is opened.
     */
    interface Opener {
        HttpURLConnection open(String url) throws IOException;
    }

    static final class Request {
        final String url, token;
        final JSONObject body;

        Request(String url, String token, JSONObject body) {
            this.url = url;
            this.token = token;
            this.body = body;
        }
    }

    /** The answered connection: its status read, its body (SSE or an error) still to be read. */
    static final class Response {
        private final HttpURLConnection connection;

        Response(HttpURLConnection connection) {
            this.connection = connection;
        }

        HttpURLConnection connection() {
            return connection;
        }
    }

    static Response execute(Request request, Opener opener) throws IOException {
        HttpURLConnection c = opener.open(request.url);
        c.setConnectTimeout(30_000);
        // Five minutes between reads, as a streamed answer can pause for long.
        c.setReadTimeout(300_000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + request.token);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "text/event-stream");
        c.setRequestProperty("anthropic-version", "2023-06-01");
        byte[] bytes = request.body.toString().getBytes(StandardCharsets.UTF_8);
        // The byte length is known up front, so the body is sent with a fixed Content-Length.
        c.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = c.getOutputStream()) {
            out.write(bytes);
        }
        // Reading the status sends the request and waits for the answer; the value is read again
        // later from the connection.
        c.getResponseCode();
        return new Response(c);
    }
}
