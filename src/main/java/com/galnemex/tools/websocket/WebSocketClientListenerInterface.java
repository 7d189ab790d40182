package com.galnemex.tools.websocket;

import com.belrora.qahttpd.websocket.Frame;

import java.io.IOException;

/**
 * Callbacks all run on the connection's reader thread, so a slow callback delays reading further
 * frames.
 */
public interface WebSocketClientListenerInterface
{
    default void onOpen(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException
    { /* nothing */ }

    /**
     * receiveTimeMillis is the time from the first byte of the message until it was received
     * completely.
     */
    void onText(WebSocketClientContext clientContext,
                String text,
                long receiveTimeMillis) throws IOException, InterruptedException, WebSocketClientListenerException;

    default void onBinary(WebSocketClientContext clientContext,
                          byte[] data) throws IOException, InterruptedException, WebSocketClientListenerException
    { /* nothing */ }

    /**
     * The default answers each ping with a pong carrying the same payload; overriding without
     * calling sendPongFrame stops this.
     */
    default void onPing(WebSocketClientContext clientContext,
                        byte[] data) throws IOException, InterruptedException, WebSocketClientListenerException
    {
        clientContext.sendPongFrame(data);
    }

    default void onPong(WebSocketClientContext clientContext,
                        byte[] data) throws IOException, InterruptedException, WebSocketClientListenerException
    { /* nothing */ }

    // Called after the context has been closed
    void onClose(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException;

    /**
     * Throwing from onError inside the loop's catch is only printed; elsewhere it ends the loop
     * like any other Throwable. frame is the frame being processed, or null if none was read.
     */
    default void onError(WebSocketClientContext clientContext, Throwable error, Frame frame) throws IOException, InterruptedException, WebSocketClientListenerException
    {
        error.printStackTrace();
    }

}
