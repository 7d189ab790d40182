package com.galnemex.tools.lib;

import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * BufferedInputStream that reports every read byte count to a callback.
 * Optionally the reading is throttled to a number of bytes per second (for testing slow clients):
 * the buffer then holds at most one second of data, and every read waits until the average rate
 * since the first read is not above the limit.
 */
public class BufferedByteCountInputStream extends BufferedInputStream
{
    private volatile BufferedByteCountInputStreamCallbackInterface callbackInterface = null;

    // throttling, bytesPerSecond = -1 means not throttled
    private final long bytesPerSecond;
    private final LogAdapterInterface log;
    private long throttleStartTimestamp = -1;
    private long throttleTotalBytes = 0;

    public BufferedByteCountInputStream(InputStream in)
    {
        super(in);
        this.bytesPerSecond = -1;
        this.log = null;
    }

    public BufferedByteCountInputStream(InputStream in, long bytesPerSecond, LogAdapterInterface log)
    {
        // The buffer holds at most 8192 bytes and at most one second of data. E.g. 100 bytes per
        // second gives a 100-byte buffer. super() must come first, so the argument is checked
        // afterwards.
        super(in, (int) Math.max(1, Math.min(8192, bytesPerSecond)));
        if (bytesPerSecond < 1) throw new IllegalArgumentException("Invalid value for bytesPerSecond: " + bytesPerSecond);
        this.bytesPerSecond = bytesPerSecond;
        this.log = log;
    }

    public void setCallbackInterface(BufferedByteCountInputStreamCallbackInterface callbackInterface)
    {
        this.callbackInterface = callbackInterface;
    }

    @Override
    public synchronized int read() throws IOException
    {
        int b = super.read();
        // End of stream (-1) is neither counted nor throttled.
        if (b != -1) countAndThrottle(1);
        return b;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
        // A single read returns at most one second's worth of bytes, so the waiting is spread over
        // small reads.
        if ((bytesPerSecond > 0) && (len > bytesPerSecond)) len = (int) bytesPerSecond;
        int numBytes = super.read(b, off, len);
        if (numBytes > 0) countAndThrottle(numBytes);
        return numBytes;
    }

    private void countAndThrottle(int numBytes) throws IOException
    {
        if (callbackInterface != null) callbackInterface.onReadDataStream(numBytes);

        if (bytesPerSecond < 1) return;

        long now = System.currentTimeMillis();
        if (throttleStartTimestamp == -1) throttleStartTimestamp = now;
        throttleTotalBytes += numBytes;

        // time at which the bytes read so far are allowed at the throttled rate
        long delayMillis = throttleStartTimestamp + ((throttleTotalBytes * 1000L) / bytesPerSecond) - now;
        // E.g. 1000 bytes per second, 3000 bytes read and started 2000 ms ago: 3000 ms allowed
        // minus 2000 ms elapsed gives a 1000 ms wait.
        if (delayMillis > 0)
        {
            if (log != null) log.message(4, "Throttled read of " + numBytes + " bytes: delayed by " + delayMillis + " ms");
            try
            {
                Thread.sleep(delayMillis);
            }
            catch (InterruptedException ie)
            {
                // Catching InterruptedException cleared the flag, so it is set again for the
                // caller.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Throttled read interrupted");
            }
        }
    }
}
