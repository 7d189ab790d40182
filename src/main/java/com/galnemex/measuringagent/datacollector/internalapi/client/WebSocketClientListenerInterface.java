package com.galnemex.measuringagent.datacollector.internalapi.client;

import java.io.IOException;

/**
 * Callbacks all run on the connection's reader thread, so a slow callback delays reading further
 * frames.
 */
public interface WebSocketClientListenerInterface
{
    default void onOpen(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException
    { /* nothing */ }

    void onText(WebSocketClientContext clientContext,
                String text) throws IOException, InterruptedException, WebSocketClientListenerException;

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
     * like any other Throwable.
     */
    default void onError(WebSocketClientContext clientContext, Throwable error) throws IOException, InterruptedException, WebSocketClientListenerException
    {
        error.printStackTrace();
    }

}
