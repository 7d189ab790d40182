/*
 * Unchecked exception for protocol errors that the reader thread finds in server frames, such as
 * an invalid opcode; it is passed to the listener's onError.
 */
package com.galnemex.tools.websocket;

public class WebSocketClientException extends RuntimeException
{
    public  WebSocketClientException()
    {
        super();
    }

    public WebSocketClientException(String s)
    {
        super(s);
    }

    public WebSocketClientException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public  WebSocketClientException(Throwable cause)
    {
        super(cause);
    }

}
