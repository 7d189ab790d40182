package com.galnemex.tools.lib;

/**
 * Receives the number of bytes read from a BufferedByteCountInputStream.
 */
public interface BufferedByteCountInputStreamCallbackInterface
{
    /**
     * Called on the reading thread with each positive byte count read.
     */
    public void onReadDataStream(int numBytes);
}
