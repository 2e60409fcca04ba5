/*
 * Reads an HTTP request body of exactly the declared Content-Length into a strict UTF-8 string, or
 * returns a failing Result with a status, a message and a Classification. read first checks
 * cancellation. It then validates the framing headers, the declared size against the limit, and
 * the method, all before touching the stream. Only after that does it loop over reads capped at
 * the remaining byte count. Every failure carries empty text and sets mustClose.
 */
package com.ralvevio.allin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Finite request-body reader. Status and observable bytes depend only on
 * structured facts, configured limit, cancellation, and stream result; body
 * text is never inspected.
 */
final class IngressBody {

    static final int DEFAULT_LIMIT = 8 * 1024 * 1024;
    static final int MAX_LIMIT = 64 * 1024 * 1024;

    private IngressBody() { }

    /**
     * Values under 64 KiB, including zero and negatives, fall back to 8 MiB, and larger values are
     * capped at 64 MiB. Example: 100000 stays 100000, while 1 GiB becomes 67108864.
     */
    static int effectiveLimit(long configured) {
        if (configured < 64 * 1024) return DEFAULT_LIMIT;
        return (int) Math.min(configured, (long) MAX_LIMIT);
    }

    static Result read(InputStream in, Map<String, String> headers, String method, int limit) {
        return read(in, headers, method, limit, null);
    }

    /**
     * Reads exactly the declared Content-Length. Framing validation happens
     * before any body byte is read.
     */
    static Result read(InputStream in, Map<String, String> headers, String method, int limit,
            OutboundLimiter.Cancellation cancellation) {
        if (cancellation != null && cancellation.isCancelled()) {
            return fail(408, "Request body cancelled or deadline exceeded", Classification.TIMEOUT, 0L);
        }
        // Any positive limit is honoured here, even one below 64 KiB. Only zero or a negative
        // limit selects the default.
        int maxBytes = limit > 0 ? Math.min(limit, MAX_LIMIT) : DEFAULT_LIMIT;
        String contentLength = null;
        String transferEncoding = null;
        String contentEncoding = null;
        boolean hasLength = false;
        boolean hasTransfer = false;
        boolean hasEncoding = false;
        if (headers != null) {
            // Header names match case-insensitively, so Content-Length and content-length in the
            // same map count as a duplicate.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                String name = header.getKey();
                if (name == null) continue;
                if (name.equalsIgnoreCase("content-length")) {
                    if (hasLength) {
                        return fail(400, "Invalid request framing", Classification.INVALID_FRAMING, 0L);
                    }
                    hasLength = true;
                    contentLength = header.getValue();
                } else if (name.equalsIgnoreCase("transfer-encoding")) {
                    if (hasTransfer) {
                        return fail(400, "Invalid request framing", Classification.INVALID_FRAMING, 0L);
                    }
                    hasTransfer = true;
                    transferEncoding = header.getValue();
                } else if (name.equalsIgnoreCase("content-encoding")) {
                    if (hasEncoding) {
                        return fail(415, "Unsupported content encoding",
                                Classification.UNSUPPORTED_CONTENT_ENCODING, 0L);
                    }
                    hasEncoding = true;
                    contentEncoding = header.getValue();
                }
            }
        }
        // Conflicting framing headers are refused, not resolved in favour of one of them.
        if (hasLength && hasTransfer) {
            return fail(400, "Invalid request framing", Classification.INVALID_FRAMING, 0L);
        }
        // No transfer coding is ever accepted: chunked gets 501, and any other value gets 400.
        if (hasTransfer) {
            if (transferEncoding != null && trimOws(transferEncoding).equalsIgnoreCase("chunked")) {
                return fail(501, "Transfer encoding is not supported",
                        Classification.UNSUPPORTED_TRANSFER_ENCODING, 0L);
            }
            return fail(400, "Invalid or unsupported transfer encoding",
                    Classification.INVALID_FRAMING, 0L);
        }
        // Only identity is accepted, after trimming spaces and tabs. A null value counts as
        // unsupported.
        if (hasEncoding && (contentEncoding == null || !trimOws(contentEncoding).equalsIgnoreCase("identity"))) {
            return fail(415, "Unsupported content encoding",
                    Classification.UNSUPPORTED_CONTENT_ENCODING, 0L);
        }
        long declared = 0L;
        if (hasLength) {
            if (contentLength == null) {
                return fail(400, "Invalid request framing", Classification.INVALID_FRAMING, 0L);
            }
            String length = trimOws(contentLength);
            if (length.isEmpty()) {
                return fail(400, "Invalid request framing", Classification.INVALID_FRAMING, 0L);
            }
            // Only ASCII digits are allowed, so signs, commas and inner spaces fail. The guard
            // keeps declared*10+digit within Long.MAX_VALUE, and leading zeros parse, so 007 gives
            // 7.
            for (int i = 0; i < length.length(); i++) {
                char c = length.charAt(i);
                if (c < '0' || c > '9' || declared > (Long.MAX_VALUE - (c - '0')) / 10L) {
                    return fail(400, "Invalid request framing", Classification.INVALID_FRAMING, 0L);
                }
                declared = declared * 10L + (c - '0');
            }
        }
        // An oversized body is rejected from the header alone, before any byte is read.
        if (declared > maxBytes) {
            return fail(413, "Request body too large", Classification.TOO_LARGE, 0L);
        }
        // A missing Content-Length means an empty body, for any method.
        if (declared == 0L) return success("", 0L);
        if (!"POST".equalsIgnoreCase(method) && !"PUT".equalsIgnoreCase(method)
                && !"PATCH".equalsIgnoreCase(method)) {
            return fail(400, "Request body not supported for method",
                    Classification.INVALID_FRAMING, 0L);
        }
        if (in == null) return fail(400, "Incomplete request body", Classification.INCOMPLETE, 0L);

        long totalRead = 0L;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(
                    (int) Math.min(declared, 8192L));
            byte[] chunk = new byte[8192];
            while (totalRead < declared) {
                if (cancellation != null && cancellation.isCancelled()) {
                    return fail(408, "Request body cancelled or deadline exceeded",
                            Classification.TIMEOUT, totalRead);
                }
                // Each read is capped at the bytes still remaining, so bytes past the declared
                // length stay in the stream. Example: a declared length of 10000 reads 8192 and
                // then 1808.
                int count = in.read(chunk, 0, (int) Math.min(chunk.length, declared - totalRead));
                // Cancellation is checked again after the blocking read, so a late cancel yields
                // 408 instead of data.
                if (cancellation != null && cancellation.isCancelled()) {
                    return fail(408, "Request body cancelled or deadline exceeded",
                            Classification.TIMEOUT, totalRead);
                }
                if (count < 0) {
                    return fail(400, "Incomplete request body", Classification.INCOMPLETE, totalRead);
                }
                // A zero-byte read when bytes remain counts as an I/O failure, which also stops
                // the loop from spinning.
                if (count == 0) return fail(400, "Unable to read request body", Classification.IO_ERROR, totalRead);
                buffer.write(chunk, 0, count);
                totalRead += count;
            }
            try {
                // The decoder reports malformed or unmappable bytes instead of replacing them, so
                // invalid UTF-8 becomes a 400.
                String body = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(buffer.toByteArray()))
                        .toString();
                return success(body, totalRead);
            } catch (CharacterCodingException e) {
                return fail(400, "Invalid UTF-8 request body", Classification.INVALID_UTF8, totalRead);
            }
        } catch (SocketTimeoutException communicated) {
            return fail(408, "Request body read timed out", Classification.TIMEOUT, totalRead);
        } catch (IOException unknown) {
            // If cancellation is set after an I/O failure, it takes precedence and the result is a
            // timeout.
            if (cancellation != null && cancellation.isCancelled()) {
                return fail(408, "Request body cancelled or deadline exceeded",
                        Classification.TIMEOUT, totalRead);
            }
            return fail(400, "Unable to read request body", Classification.IO_ERROR, totalRead);
        }
    }

    /**
     * Strips only spaces and tabs, unlike String.trim, which also strips other control characters.
     */
    private static String trimOws(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && (value.charAt(start) == ' ' || value.charAt(start) == '\t')) start++;
        while (end > start && (value.charAt(end - 1) == ' ' || value.charAt(end - 1) == '\t')) end--;
        return value.substring(start, end);
    }

    private static Result success(String text, long bytesRead) {
        return new Result(text, 200, "", Classification.OK, bytesRead);
    }

    private static Result fail(int status, String message, Classification classification, long bytesRead) {
        return new Result("", status, message, classification, bytesRead);
    }

    static final class Result {
        final String text;
        final int status;
        final String message;
        final Classification classification;
        final long bytesRead;
        final boolean mustClose;

        private Result(String text, int status, String message,
                Classification classification, long bytesRead) {
            this.text = text;
            this.status = status;
            this.message = message;
            this.classification = classification;
            this.bytesRead = bytesRead;
            // Every non-200 result asks for the connection to close. After an early reject, the
            // declared body bytes are still unread in the stream.
            this.mustClose = status != 200;
        }

        boolean ok() { return status == 200; }
    }

    enum Classification {
        OK,
        INVALID_FRAMING,
        UNSUPPORTED_TRANSFER_ENCODING,
        UNSUPPORTED_CONTENT_ENCODING,
        TOO_LARGE,
        INCOMPLETE,
        TIMEOUT,
        INVALID_UTF8,
        IO_ERROR
    }
}
