package com.galnemex.tools.websocket;

import java.io.IOException;

/**
 * Events of a WebSocket client connection. All callbacks run on the connection's reader thread,
 * so a slow callback delays the reading of further frames. Pings are answered by the client
 * itself.
 */
public interface WebSocketClientListenerInterface
{
    // Called once, before the first frame is read
    default void onOpen(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException
    { /* nothing */ }

    /**
     * Called for each received text message (fragmented messages are joined).
     *
     * @param receiveTimeMillis time from the first byte of the message until it was received completely [ms]
     */
    void onText(WebSocketClientContext clientContext, String text, long receiveTimeMillis) throws IOException, InterruptedException, WebSocketClientListenerException;

    // Called once, after the connection has been closed
    void onClose(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException;

    /**
     * Called for a protocol error or an exception thrown by a callback. A callback exception ends
     * the connection, followed by onClose.
     *
     * @param frame the frame being processed, or null if the error did not occur for a frame
     */
    default void onError(WebSocketClientContext clientContext, Throwable error, Frame frame) throws IOException, InterruptedException, WebSocketClientListenerException
    {
        error.printStackTrace();
    }
}
