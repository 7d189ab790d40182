package com.galnemex.tools.http;

/**
 * Callback for bytes written to the network by any connection of the client. It can be called
 * from several processing threads at once.
 */
public interface HTTPClientCountBytesSentInterface
{
    /**
     * Implementations must tolerate overlapping calls from several processing threads.
     */
    void onHTTPClientSentBytes(int numBytes);
}
