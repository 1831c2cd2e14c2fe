/*
 * Reads pass straight through to the wrapped stream until setAborted(false) starts capture, after
 * which each byte read is also copied into a buffer of at most limit bytes. setDone turns the
 * captured bytes into a replay source. Later reads return those bytes again before falling back to
 * the wrapped stream.
 */
package com.jalrolix.request.filter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletInputStream;

public class MyServletInputStream extends ServletInputStream {
    private ServletInputStream wrappedInputStream;
    private byte[] buffer;
    private int limit;
    private boolean done = false;
    private int index = 0;
    private ByteArrayInputStream bufferedStream;
    private boolean aborted = true;

    public MyServletInputStream(ServletInputStream wrappedInputStream,
                                int bufferSize) {
        this.wrappedInputStream = wrappedInputStream;
        this.limit = bufferSize;
        this.buffer = new byte[0];
    }

    private void ensureCapacity() throws IOException {
        if (index < buffer.length) {
            return;
        }
        // Growth doubles from 16 and stops at limit: with limit 40 the buffer goes 16, 32, 40, and
        // reading byte 41 throws; with limit 0, capture fails on the first byte.
        long newLength = Math.min(limit,
                Math.max(16L, buffer.length * 2L));
        if (newLength <= index) {
            throw new IOException("input stream problem");
        }
        buffer = Arrays.copyOf(buffer, (int) newLength);
    }

    public int read() throws IOException {
        if (aborted) {
            return wrappedInputStream.read();
        } else {
            if (done) {
                int b = bufferedStream.read();
                // Once the replay is used up, capture mode is left for good and reads go to the
                // wrapped stream.
                if (b < 0) {
                    aborted = true;
                    return wrappedInputStream.read();
                }
                return b;
            } else {
                int b = wrappedInputStream.read();
                if (b >= 0) {
                    ensureCapacity();
                    buffer[index++] = (byte) b;
                    if (index > limit) {
                        throw new IOException("input stream problem");
                    }
                }
                return b;
            }
        }
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public void setDone() {
        // Replay covers only the index bytes actually captured, not the spare buffer space.
        bufferedStream = new ByteArrayInputStream(buffer, 0, index);
        aborted = false;
        done = true;
    }

    @Override
    public void close() throws IOException {
        wrappedInputStream.close();
    }

    @Override
    public int available() throws IOException {
        if (bufferedStream != null) {
            // Counts both the captured bytes not yet replayed and what the wrapped stream reports.
            return bufferedStream.available() + wrappedInputStream.available();
        }
        return wrappedInputStream.available();
    }
}
