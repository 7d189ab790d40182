package com.belrora.qahttpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Pushback input stream of a client connection that counts the bytes read and enforces a limit on
 * them. Bytes pushed back are taken off the count, so they count once when read again. The count
 * and the limit are set anew for each request on a kept-alive connection.
 */
public class HTTPdCountingPushbackInputStream extends PushbackInputStream {

    /**
     * Volatile so other threads read current values. The updates are not atomic, so only the
     * thread reading the request may change the count.
     */
    private volatile long byteCount = 0;
    private volatile long maxByteCountLimit = Long.MAX_VALUE;

    public HTTPdCountingPushbackInputStream(InputStream in, int pushbackSize) {
        super(in, pushbackSize);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // End of stream (-1) is not counted.
        if (b != -1) {
            countBytes(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // A read of zero bytes or end of stream (-1) adds nothing.
        if (n > 0) {
            countBytes(n);
        }
        return n;
    }

    @Override
    public void unread(int b) throws IOException {
        super.unread(b);
        // The byte is counted again when it is read again, so it counts once in total.
        byteCount--;
    }

    @Override
    public void unread(byte[] b, int off, int len) throws IOException {
        super.unread(b, off, len);
        // super.unread throws before the count changes when the pushback buffer has no room, so a
        // failed unread leaves the count as it was.
        byteCount -= len;
    }

    /**
     * The bytes are counted before the check, so the read that crosses the limit throws and the
     * count shows what was received.
     */
    private void countBytes(int n) throws HTTPdRequestSizeLimitExceededException {
        byteCount += n;
        // Example: limit 1000 and count 990, then a read of 20 bytes makes 1010 and throws;
        // reaching exactly 1000 is allowed.
        if (byteCount > maxByteCountLimit) {
            throw new HTTPdRequestSizeLimitExceededException("HTTP request size limit of " + maxByteCountLimit + " bytes exceeded");
        }
    }

    /**
     * Starts a new count, used when the next request on the connection begins.
     */
    protected void resetByteCount() {
        byteCount = 0;
    }

    public long getByteCount() {
        return byteCount;
    }

    public long getMaxByteCountLimit() {
        return maxByteCountLimit;
    }

    public void setMaxByteCountLimit(long maxByteCountLimit) {
        this.maxByteCountLimit = maxByteCountLimit;
    }

    public long getRemainingByteCount() {
        // Negative once the limit has been exceeded.
        return maxByteCountLimit - byteCount;
    }
}
