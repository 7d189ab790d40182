package com.belrora.qahttpd;

/**
 * Thrown by a WebSocket processlet when the client may not use it. The server reports an
 * unauthorized WebSocket access for the client address and closes the connection. It is unchecked,
 * so processlets may throw it without declaring it.
 */
public class HTTPdWebSocketUnauthorizedAccessException extends RuntimeException {

    /**
     * The message is logged together with the client address.
     */
    public HTTPdWebSocketUnauthorizedAccessException(String message) {
        super(message);
    }
}
