package com.galnemex.tools.lib;

/**
 * Receives the number of bytes written to a BufferedByteCountOutputStream.
 */
public interface BufferedByteCountOutputStreamCallbackInterface
{
    /**
     * Called with each positive byte count, after the write has returned.
     */
    public void onWriteDataStream(int numBytes);
}
