/*
 * Wraps a NanoHTTPD response so that sending it reports progress and its end. Every getter and
 * setter forwards to the wrapped response, while send routes the write through a stream that
 * watches for the blank line ending the headers and tells an optional observer about headers, body
 * and failures. A data stream that implements WriteCompletion learns when writing starts and
 * whether it finished cleanly. Whether send runs or only close is called, the wrapped response is
 * closed and the completion callback runs at most once.
 */
package fi.iki.elonen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AllInTrackedResponse extends NanoHTTPD.Response {

    /**
     * Implemented by the wrapped response's data stream; onWriteComplete receives true only when
     * the wrapped send returned and no write or flush of the watched stream threw.
     */
    public interface WriteCompletion {
        default void onWriteStart() {
        }

        void onWriteComplete(boolean completed);
    }

    /**
     * headers fires once when CRLFCRLF is seen, body fires once per write call carrying bytes
     * after it, and failed fires on each write or flush that throws.
     */
    public interface DeliveryObserver {
        void headers();

        void body();

        void failed();
    }

    private final NanoHTTPD.Response delegate;
    private final Runnable completed;
    private final DeliveryObserver observer;
    /**
     * Shared by send and close so the completion callback runs at most once.
     */
    private final AtomicBoolean released = new AtomicBoolean();

    public AllInTrackedResponse(NanoHTTPD.Response delegate, Runnable completed) {
        this(delegate, completed, null);
    }

    public AllInTrackedResponse(
            NanoHTTPD.Response delegate,
            Runnable completed,
            DeliveryObserver observer) {
        // The base class gets no data and a length of 0; the wrapped response supplies both status
        // and data through the overrides below.
        super(delegate.getStatus(), delegate.getMimeType(), null, 0L);
        this.delegate = delegate;
        this.completed = completed;
        this.observer = observer;
    }

    private void release() {
        if (released.compareAndSet(false, true)) {
            completed.run();
        }
    }

    @Override
    protected void send(OutputStream output) {
        // A one-element array so the anonymous stream can record a failure that the finally block
        // then reads.
        boolean[] writeFailed = {false};
        boolean returned = false;
        OutputStream checked = new OutputStream() {
            private int headerMatch;
            private boolean headersDone;

            private void observed(byte[] value, int off, int len) {
                if (observer == null) {
                    return;
                }
                // Returns after the first post-header byte, so a single write call reports body at
                // most once.
                for (int i = off; i < off + len; i++) {
                    if (headersDone) {
                        observer.body();
                        return;
                    }
                    int current = value[i] & 0xFF;
                    // Advances 1, 2, 3, 4 through CR LF CR LF; any other byte resets the match to
                    // 0.
                    headerMatch = headerMatch == 0 && current == '\r' ? 1
                            : headerMatch == 1 && current == '\n' ? 2
                            : headerMatch == 2 && current == '\r' ? 3
                            : headerMatch == 3 && current == '\n' ? 4 : 0;
                    if (headerMatch == 4) {
                        headersDone = true;
                        observer.headers();
                    }
                }
            }

            @Override
            public void write(int value) throws IOException {
                // The observer sees bytes only after the underlying write succeeded.
                try {
                    output.write(value);
                    observed(new byte[]{(byte) value}, 0, 1);
                } catch (IOException failure) {
                    writeFailed[0] = true;
                    if (observer != null) {
                        observer.failed();
                    }
                    throw failure;
                }
            }

            @Override
            public void write(byte[] value, int off, int len) throws IOException {
                try {
                    output.write(value, off, len);
                    observed(value, off, len);
                } catch (IOException failure) {
                    writeFailed[0] = true;
                    if (observer != null) {
                        observer.failed();
                    }
                    throw failure;
                }
            }

            @Override
            public void flush() throws IOException {
                try {
                    output.flush();
                } catch (IOException failure) {
                    writeFailed[0] = true;
                    if (observer != null) {
                        observer.failed();
                    }
                    throw failure;
                }
            }
        };
        try {
            if (delegate.getData() instanceof WriteCompletion) {
                ((WriteCompletion) delegate.getData()).onWriteStart();
            }
            delegate.send(checked);
            returned = true;
        } finally {
            try {
                // Runs even if the wrapped send threw, then reports failure because returned stays
                // false.
                if (delegate.getData() instanceof WriteCompletion) {
                    ((WriteCompletion) delegate.getData())
                            .onWriteComplete(returned && !writeFailed[0]);
                }
            } finally {
                try {
                    // Close errors are ignored here so release still runs.
                    delegate.close();
                } catch (IOException ignored) {
                } finally {
                    release();
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // Skipped once send has released, so a completed write is never reported a second time
            // as incomplete.
            if (!released.get() && delegate.getData() instanceof WriteCompletion) {
                ((WriteCompletion) delegate.getData()).onWriteComplete(false);
            }
        } finally {
            try {
                // Unlike send, close lets an IOException from the wrapped close propagate, though
                // release still runs.
                delegate.close();
            } finally {
                release();
            }
        }
    }

    /**
     * This and the accessors below pass straight through, so headers and settings live only on the
     * wrapped response.
     */
    @Override
    public void addHeader(String name, String value) {
        delegate.addHeader(name, value);
    }

    @Override
    public void closeConnection(boolean value) {
        delegate.closeConnection(value);
    }

    @Override
    public boolean isCloseConnection() {
        return delegate.isCloseConnection();
    }

    @Override
    public InputStream getData() {
        return delegate.getData();
    }

    @Override
    public String getHeader(String name) {
        return delegate.getHeader(name);
    }

    @Override
    public String getMimeType() {
        return delegate.getMimeType();
    }

    @Override
    public NanoHTTPD.Method getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public NanoHTTPD.Response.IStatus getStatus() {
        return delegate.getStatus();
    }

    @Override
    public void setGzipEncoding(boolean value) {
        delegate.setGzipEncoding(value);
    }

    @Override
    public void setKeepAlive(boolean value) {
        delegate.setKeepAlive(value);
    }

    @Override
    public void setChunkedTransfer(boolean value) {
        delegate.setChunkedTransfer(value);
    }

    @Override
    public void setData(InputStream value) {
        delegate.setData(value);
    }

    @Override
    public void setMimeType(String value) {
        delegate.setMimeType(value);
    }

    @Override
    public void setRequestMethod(NanoHTTPD.Method value) {
        delegate.setRequestMethod(value);
    }

    @Override
    public void setStatus(NanoHTTPD.Response.IStatus value) {
        delegate.setStatus(value);
    }
}
