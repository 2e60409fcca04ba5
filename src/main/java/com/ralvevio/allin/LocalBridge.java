/*
 * Sends one HTTP/1.1 request per call to the gateway on the loopback address over a fresh socket,
 * and reads the answer without an HTTP client library. Both get and stream go through send, which
 * connects, writes the request line, headers and body, and returns the open socket. They then call
 * response, which parses the status line and headers, stores the code in a one-element array, and
 * returns the body stream, wrapped in Chunked when the answer is chunked. Because every request
 * says Connection: close, an unchunked body simply ends at end of stream.
 */
package com.ralvevio.allin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Plain HTTP/1.1 to the local gateway over a raw socket, with the headers of the WebView bridge
 * (MainActivity.NativeBridge.doRequest): the management credential, the gateway's bearer key and
 * "Origin: null".
 */
final class LocalBridge {
    /**
     * Both methods run on the thread that called stream; onDone follows the last onLine.
     */
    interface StreamCallback {
        /** Returns false to stop reading. */
        boolean onLine(String line);
        void onDone(int status, String error);
    }

    private LocalBridge() {}

    /** A blocking GET: the body of a 200 answer, or null on no data or failure. */
    static String get(String pathAndQuery) {
        // The read timeout is 90 seconds, and try-with-resources closes the socket on every path.
        try (Socket socket = send("GET", pathAndQuery, null, 90000)) {
            InputStream in = socket.getInputStream();
            // A one-element array lets response return the body stream and also report the status
            // code.
            int[] status = new int[1];
            InputStream body = response(in, status);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = body.read(buf)) > 0) out.write(buf, 0, n);
            // A non-200 answer yields null even when it has a body, so callers can't tell an error
            // from no data.
            if (status[0] != 200 || out.size() == 0) return null;
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Hands each line of the answer on as it arrives, then calls onDone exactly once. */
    static void stream(String method, String pathAndQuery, String body, int timeoutMillis, StreamCallback cb) {
        // The status stays 0 when the request fails before a status line is parsed, and onDone
        // then gets 0.
        int[] status = new int[1];
        String error = null;
        try (Socket socket = send(method, pathAndQuery, body, timeoutMillis)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(response(socket.getInputStream(), status), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) if (!cb.onLine(line)) break;
        } catch (Exception e) {
            // Any failure, including connect errors and a malformed status code, is reported as
            // the exception's text instead of being thrown.
            error = String.valueOf(e);
        }
        cb.onDone(status[0], error);
    }

    private static Socket send(String method, String pathAndQuery, String body, int timeoutMillis) throws IOException {
        // With no body, Content-Length: 0 is still sent and Content-Type is left out.
        byte[] payload = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        Socket socket = new Socket();
        try {
            // The connect timeout is a fixed 3 seconds, separate from the caller's read timeout.
            socket.connect(new InetSocketAddress("127.0.0.1", GatewayService.GATEWAY_PORT), 3000);
            socket.setSoTimeout(timeoutMillis);
            StringBuilder head = new StringBuilder();
            head.append(method).append(' ').append(pathAndQuery).append(" HTTP/1.1\r\n");
            head.append("Host: 127.0.0.1:3425\r\nOrigin: null\r\nConnection: close\r\nX-All-In-Bridge: 1\r\n");
            String credential = GatewayManagementCredential.get();
            if (!credential.isEmpty()) head.append("X-All-In-Management: ").append(credential).append("\r\n");
            String key = GatewayAuthKeyHolder.get();
            if (key != null && !key.isEmpty()) head.append("Authorization: Bearer ").append(key).append("\r\n");
            if (payload.length > 0) head.append("Content-Type: application/json; charset=utf-8\r\n");
            head.append("Content-Length: ").append(payload.length).append("\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(payload);
            out.flush();
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /** Reads the status line and headers; the returned stream is the body, chunks decoded. */
    private static InputStream response(InputStream in, int[] status) throws IOException {
        String statusLine = line(in);
        int sp = statusLine.indexOf(' ');
        // At least three characters must follow the first space; for "HTTP/1.1 200 OK", sp is 8
        // and substring(9, 12) gives 200.
        if (sp < 0 || statusLine.length() < sp + 4) throw new IOException("bad response");
        status[0] = Integer.parseInt(statusLine.substring(sp + 1, sp + 4));
        boolean chunked = false;
        for (String header; !(header = line(in)).isEmpty(); ) {
            String h = header.toLowerCase(Locale.ROOT);
            // Content-Length is not consulted; an unchunked body is read until the connection
            // closes.
            if (h.startsWith("transfer-encoding:") && h.contains("chunked")) chunked = true;
        }
        return chunked ? new Chunked(in) : in;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') if (b != '\r') out.write(b);
        // A partial last line before end of stream is still returned; only an empty one throws.
        if (b < 0 && out.size() == 0) throw new IOException("connection closed");
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** Decodes a chunked body as it is read; ends at the last chunk or malformed data. */
    private static final class Chunked extends FilterInputStream {
        /**
         * left counts the bytes still unread in the current chunk, and done latches end of body.
         */
        private int left;
        private boolean done;

        Chunked(InputStream in) { super(in); }

        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (done) return -1;
            if (left == 0) {
                String size = line(in);
                int semi = size.indexOf(';');
                try {
                    // Chunk extensions after ';' are ignored; for example "1a;x=1" gives 26, and
                    // an unparseable size becomes 0 and ends the body.
                    left = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
                } catch (NumberFormatException e) {
                    left = 0;
                }
                if (left <= 0) { done = true; return -1; }
            }
            int n = in.read(b, off, Math.min(len, left));
            if (n < 0) { done = true; return -1; }
            left -= n;
            // This consumes the CRLF after each chunk's data so that the next read starts at a
            // size line.
            if (left == 0) line(in);
            return n;
        }

        /**
         * This reports nothing as ready, because the wrapped stream's count would include
         * chunk-size lines and CRLFs.
         */
        @Override public int available() { return 0; }
    }
}
