package com.belrora.qahttpd;

/**
 * Thrown when a received HTTP request header is invalid, for example a bad request line, method
 * or protocol version. The connection is closed without a response.
 */
public class HTTPdInvalidRequestHeaderException extends Exception {

    /**
     * Only a message is carried; no cause is attached.
     */
    public HTTPdInvalidRequestHeaderException(String message) {
        super(message);
    }
}
