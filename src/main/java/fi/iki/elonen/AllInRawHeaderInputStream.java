/*
 * Frames HTTP/1.x requests read from a client stream, handing the caller each request's raw header
 * bytes and then exactly its Content-Length body bytes, then parsing the next header on the same
 * connection. Each header is read byte by byte under a shared timer that closes the source if the
 * header is not finished within the deadline. A generation number, guarded by one lock, ties each
 * timer to one header read so that a stale timer cannot affect a later one. Malformed framing gets
 * a 400 or 501 reply written straight to the response stream, then an IOException.
 */
package fi.iki.elonen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AllInRawHeaderInputStream extends InputStream {
    /**
     * Counts every header byte including the final CRLFCRLF, so 8192 bytes pass and the 8193rd is
     * rejected with 400.
     */
    private static final int MAX_HEADER = 8192;
    static final long HEADER_DEADLINE_MILLIS = 10_000L;
    /**
     * One scheduler thread shared by all instances; it is a daemon so it cannot keep the JVM
     * alive.
     */
    private static final ScheduledThreadPoolExecutor HEADER_DEADLINES =
            new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, "allin-header-deadline");
                thread.setDaemon(true);
                return thread;
            });

    static {
        // Cancelled timers leave the queue at once, so pendingHeaderDeadlines counts only live
        // ones, and the thread exits after 30 idle seconds.
        HEADER_DEADLINES.setRemoveOnCancelPolicy(true);
        HEADER_DEADLINES.setKeepAliveTime(30L, TimeUnit.SECONDS);
        HEADER_DEADLINES.allowCoreThreadTimeOut(true);
    }

    private final InputStream source;
    private final OutputStream response;
    private final long headerDeadlineMillis;
    /**
     * Guards generationCounter and armedGeneration; armedGeneration is 0 whenever no header read
     * is being timed.
     */
    private final Object deadlineGuard = new Object();
    /**
     * Volatile because the timer thread sets these flags while the reading thread polls them.
     */
    private volatile boolean headerDeadlineExceeded;
    private long generationCounter;
    private long armedGeneration;
    private volatile boolean closed;
    /**
     * The current request's header bytes, replayed from headerPosition before any body bytes are
     * passed through.
     */
    private byte[] header;
    private int headerPosition;
    private long bodyRemaining;

    AllInRawHeaderInputStream(
            InputStream source,
            OutputStream response,
            long headerDeadlineMillis) {
        this.source = source;
        this.response = response;
        this.headerDeadlineMillis = headerDeadlineMillis;
    }

    public AllInRawHeaderInputStream(InputStream source, OutputStream response) {
        this(source, response, HEADER_DEADLINE_MILLIS);
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int count = read(one, 0, 1);
        return count < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        if (target == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || length < 0 || offset > target.length - length) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return 0;
        }
        if (closed) {
            return -1;
        }
        // First phase: replay the buffered header in as many calls as the caller's buffer size
        // needs.
        if (header != null && headerPosition < header.length) {
            int count = Math.min(length, header.length - headerPosition);
            System.arraycopy(header, headerPosition, target, offset, count);
            headerPosition += count;
            return count;
        }
        // Second phase: the read is capped at bodyRemaining so bytes of a following pipelined
        // request never count as body; with Content-Length 5 and length 100, at most 5 bytes come
        // back.
        if (bodyRemaining > 0) {
            int count = source.read(target, offset, (int) Math.min(length, bodyRemaining));
            if (count < 0) {
                closed = true;
                return -1;
            }
            bodyRemaining -= count;
            return count;
        }
        // Third phase: parse the next header, then recurse to serve its first bytes; a
        // Content-Length of 0 skips straight to the following header once this one is replayed.
        if (!loadHeader()) {
            return -1;
        }
        return read(target, offset, length);
    }

    private boolean loadHeader() throws IOException {
        long generation = armHeaderDeadline();
        ScheduledFuture<?> deadline = scheduleHeaderDeadline(generation);
        try {
            boolean loaded = readHeader();
            // Disarming fails only if the timer already fired and closed the source, so a header
            // finished too late is still reported as a timeout.
            if (!disarmHeaderDeadline(generation)) {
                throw headerDeadlineFailure(null);
            }
            return loaded;
        } catch (IOException | RuntimeException | Error failure) {
            // Clears the armed generation so a timer that fires during error handling does
            // nothing.
            disarmHeaderDeadline(generation);
            throw failure;
        } finally {
            // Null when the scheduler rejected the task; the header is then read with no deadline.
            if (deadline != null) {
                deadline.cancel(false);
            }
        }
    }

    private long armHeaderDeadline() {
        synchronized (deadlineGuard) {
            headerDeadlineExceeded = false;
            armedGeneration = ++generationCounter;
            return armedGeneration;
        }
    }

    private boolean disarmHeaderDeadline(long generation) {
        synchronized (deadlineGuard) {
            if (armedGeneration != generation) {
                return false;
            }
            armedGeneration = 0;
            return true;
        }
    }

    private ScheduledFuture<?> scheduleHeaderDeadline(long generation) {
        try {
            return HEADER_DEADLINES.schedule(
                    () -> headerDeadlineExpired(generation),
                    headerDeadlineMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException shutdown) {
            return null;
        }
    }

    /**
     * Runs on the scheduler thread; the generation check makes a timer left over from an earlier
     * header a no-op.
     */
    void headerDeadlineExpired(long generation) {
        synchronized (deadlineGuard) {
            if (armedGeneration != generation) {
                return;
            }
            armedGeneration = 0;
            headerDeadlineExceeded = true;
            closed = true;
        }
        try {
            // Closing the source unblocks a read stuck in readHeaderByte, whose failure is then
            // reported as a timeout.
            source.close();
        } catch (IOException ignored) {
        }
    }

    long armedHeaderGeneration() {
        synchronized (deadlineGuard) {
            return armedGeneration;
        }
    }

    private int readHeaderByte() throws IOException {
        // Checked before reading so no byte is consumed after the deadline has passed.
        if (headerDeadlineExceeded) {
            throw headerDeadlineFailure(null);
        }
        try {
            return source.read();
        } catch (IOException failure) {
            if (headerDeadlineExceeded) {
                throw headerDeadlineFailure(failure);
            }
            throw failure;
        }
    }

    private SocketTimeoutException headerDeadlineFailure(Throwable cause) {
        SocketTimeoutException failure = new SocketTimeoutException(
                "Request header not complete within " + headerDeadlineMillis + " ms");
        if (cause != null) {
            failure.initCause(cause);
        }
        return failure;
    }

    private boolean readHeader() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int state = 0;
        while (true) {
            int value = readHeaderByte();
            if (value < 0) {
                // End of stream with nothing buffered is a clean end between requests; a partial
                // header gets 400.
                if (buffer.size() != 0) {
                    reject(400);
                }
                closed = true;
                return false;
            }
            buffer.write(value);
            if (buffer.size() > MAX_HEADER) {
                reject(400);
            }
            // Tracks the terminator: 1 after CR, 2 after CRLF, 3 after CRLF CR, 4 on CRLFCRLF; -1
            // marks a CR not followed by LF.
            state = state == 0 ? value == '\r' ? 1 : 0
                    : state == 1 ? value == '\n' ? 2 : -1
                    : state == 2 ? value == '\r' ? 3 : 0
                    : state == 3 ? value == '\n' ? 4 : -1 : -1;
            if (state == 4) {
                byte[] candidate = buffer.toByteArray();
                String decoded = new String(candidate, StandardCharsets.ISO_8859_1);
                // Drops the trailing CRLFCRLF; lines[0] is the request line and the rest are
                // header fields.
                String[] lines = decoded
                        .substring(0, decoded.length() - 4)
                        .split("\\r\\n", -1);
                if (lines.length == 0 || !validRequestLine(lines[0])) {
                    reject(400);
                }
                boolean hasLength = false;
                boolean hasTransfer = false;
                String transfer = null;
                long parsedLength = 0;
                for (int index = 1; index < lines.length; index++) {
                    String line = lines[index];
                    int colon = line.indexOf(':');
                    // A missing colon or an empty field name is rejected.
                    if (colon <= 0) {
                        reject(400);
                    }
                    for (int j = 0; j < colon; j++) {
                        if (!token(line.charAt(j))) {
                            reject(400);
                        }
                    }
                    for (int j = colon + 1; j < line.length(); j++) {
                        char data = line.charAt(j);
                        // Field values may hold tab but no other control byte and no DEL.
                        if ((data < 32 && data != '\t') || data == 127) {
                            reject(400);
                        }
                    }
                    String name = line.substring(0, colon);
                    String headerValue = line.substring(colon + 1).trim();
                    if (name.equalsIgnoreCase("content-length")) {
                        if (hasLength || headerValue.isEmpty()) {
                            reject(400);
                        }
                        hasLength = true;
                        // Digits only, with leading zeros allowed ("007" gives 7); the check
                        // rejects any digit that would push the total past Long.MAX_VALUE.
                        for (int j = 0; j < headerValue.length(); j++) {
                            char digit = headerValue.charAt(j);
                            if (digit < '0' || digit > '9'
                                    || parsedLength > (Long.MAX_VALUE - (digit - '0')) / 10) {
                                reject(400);
                            }
                            parsedLength = parsedLength * 10 + digit - '0';
                        }
                    } else if (name.equalsIgnoreCase("transfer-encoding")) {
                        if (hasTransfer) {
                            reject(400);
                        }
                        hasTransfer = true;
                        transfer = headerValue;
                    }
                }
                // Any Transfer-Encoding is refused: with Content-Length it is 400, alone it is 501
                // for chunked and 400 otherwise.
                if (hasTransfer && hasLength) {
                    reject(400);
                }
                if (hasTransfer) {
                    reject("chunked".equalsIgnoreCase(transfer) ? 501 : 400);
                }
                // Body length defaults to 0 when no Content-Length is sent.
                header = candidate;
                headerPosition = 0;
                bodyRemaining = parsedLength;
                return true;
            }
            // Rejects a CR not followed by LF, and an LF not preceded by CR (state 0 on "\n").
            if (state == -1 || (value == '\n' && state != 2)) {
                reject(400);
            }
        }
    }

    /**
     * Requires exactly two single spaces: "GET / HTTP/1.1" gives first 3 and second 5; the method
     * must be token characters and the target visible non-space ASCII.
     */
    private static boolean validRequestLine(String line) {
        int first = line.indexOf(' ');
        int second = first < 0 ? -1 : line.indexOf(' ', first + 1);
        if (first <= 0 || second <= first + 1 || line.indexOf(' ', second + 1) >= 0) {
            return false;
        }
        for (int i = 0; i < first; i++) {
            if (!token(line.charAt(i))) {
                return false;
            }
        }
        for (int i = first + 1; i < second; i++) {
            char c = line.charAt(i);
            if (c <= 32 || c >= 127) {
                return false;
            }
        }
        String version = line.substring(second + 1);
        return "HTTP/1.1".equals(version) || "HTTP/1.0".equals(version);
    }

    /**
     * True for the HTTP token character set: letters, digits and the listed symbols.
     */
    private static boolean token(char value) {
        return value >= '0' && value <= '9' || value >= 'a' && value <= 'z'
                || value >= 'A' && value <= 'Z'
                || "!#$%&'*+-.^_`|~".indexOf(value) >= 0;
    }

    /**
     * Marks the stream closed first so any later read returns -1, then sends a bodiless close
     * reply before failing the read.
     */
    private void reject(int status) throws IOException {
        closed = true;
        String reason = status == 501 ? "Not Implemented" : "Bad Request";
        byte[] rejected = ("HTTP/1.1 " + status + " " + reason
                + "\r\nConnection: close\r\nContent-Length: 0\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        response.write(rejected);
        response.flush();
        throw new IOException("Invalid HTTP request framing");
    }

    /**
     * Number of live header timers across all instances.
     */
    static int pendingHeaderDeadlines() {
        return HEADER_DEADLINES.getQueue().size();
    }

    @Override
    public int available() {
        // Always reports zero, even while header or body bytes remain.
        return 0;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        source.close();
    }
}
