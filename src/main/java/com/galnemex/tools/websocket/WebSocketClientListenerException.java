package com.galnemex.tools.websocket;

/**
 * Unchecked exception a listener callback may throw. It is reported to onError and ends the
 * connection.
 */
public class WebSocketClientListenerException extends RuntimeException
{
    public WebSocketClientListenerException(String message)
    {
        super(message);
    }
}
