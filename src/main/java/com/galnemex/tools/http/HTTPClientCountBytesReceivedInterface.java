package com.galnemex.tools.http;

/**
 * Callback for bytes read from the network by any connection of the client. It can be called from
 * several processing threads at once.
 */
public interface HTTPClientCountBytesReceivedInterface
{
    /**
     * Implementations must tolerate overlapping calls from several processing threads.
     */
    void onHTTPClientReceivedBytes(int numBytes);
}
