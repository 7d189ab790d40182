package com.belrora.qahttpd;

/**
 * Thrown by a WebSocket processlet that cannot accept the data of a received frame. The server
 * reports an unwanted frame for the client address and closes the connection.
 */
public class HTTPdWebSocketUnsupportedDataException extends Exception {

    /**
     * The message is logged with the client address before the connection closes.
     */
    public HTTPdWebSocketUnsupportedDataException(String message) {
        super(message);
    }
}
