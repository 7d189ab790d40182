/*
 * Unchecked exception that listener callbacks may declare. If one is thrown while frames are
 * processed, the reader thread reports it to onError and ends its loop.
 */
package com.galnemex.tools.websocket;

public class WebSocketClientListenerException extends RuntimeException
{
    public  WebSocketClientListenerException()
    {
        super();
    }

    public WebSocketClientListenerException(String s)
    {
        super(s);
    }

    public WebSocketClientListenerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public  WebSocketClientListenerException(Throwable cause)
    {
        super(cause);
    }
}
