/*
 * Checked exception extending Exception directly, so IOException handlers do not catch it; its
 * four constructors pass message and cause to Exception.
 */
package com.belrora.qahttpd;

public class HTTPdPreprocessRequestFilterAbortConnectionException extends Exception {

    public HTTPdPreprocessRequestFilterAbortConnectionException() {
    }

    public HTTPdPreprocessRequestFilterAbortConnectionException(String message) {
        super(message);
    }

    public HTTPdPreprocessRequestFilterAbortConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public HTTPdPreprocessRequestFilterAbortConnectionException(Throwable cause) {
        super(cause);
    }
}
