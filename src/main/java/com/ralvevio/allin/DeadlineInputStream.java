/*
 * Wraps a stream so that each read first compares System.nanoTime with a fixed deadline and throws
 * SocketTimeoutException once the deadline is reached.
 */
package com.ralvevio.allin;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

class DeadlineInputStream extends FilterInputStream {
    private final long bodyDeadline;
    DeadlineInputStream(InputStream source, long deadline) {
        super(source);
        bodyDeadline = deadline;
    }
    @Override public int read() throws IOException {
        if (System.nanoTime() >= bodyDeadline) throw new SocketTimeoutException("deadline");
        return super.read();
    }
    @Override public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (System.nanoTime() >= bodyDeadline) throw new SocketTimeoutException("deadline");
        // Asking for no more than available() bytes, or one when none are reported, keeps a call
        // from waiting to fill a large buffer after the deadline check has passed.
        return super.read(b, off, Math.min(len, Math.max(1, available())));
    }
}
