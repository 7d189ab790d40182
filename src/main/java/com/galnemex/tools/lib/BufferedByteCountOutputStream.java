/*
 * Buffers writes to an output stream and reports each write call's byte count to an optional
 * callback, which can be set or replaced at any time; counts are reported when bytes are handed to
 * write, not when they are flushed.
 */
package com.galnemex.tools.lib;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * BufferedOutputStream that reports every written byte count to a callback.
 */
public class BufferedByteCountOutputStream extends BufferedOutputStream
{
    private volatile BufferedByteCountOutputStreamCallbackInterface callbackInterface = null;

    public BufferedByteCountOutputStream(OutputStream out)
    {
        super(out);
    }

    public void setCallbackInterface(BufferedByteCountOutputStreamCallbackInterface callbackInterface)
    {
        this.callbackInterface = callbackInterface;
    }

    @Override
    public synchronized void write(int b) throws IOException
    {
        super.write(b);
        // Reached only if super.write returns normally, so a failed write is not counted.
        if (callbackInterface != null) callbackInterface.onWriteDataStream(1);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        super.write(b, off, len);
        // Zero-length writes are not reported.
        if ((callbackInterface != null) && (len > 0)) callbackInterface.onWriteDataStream(len);
    }
}
