/*
 * An IOException subtype for session security errors, so it passes through any method that
 * declares IOException; each constructor hands its arguments to the superclass.
 */
package com.belrora.qahttpd;

import java.io.IOException;

public class HTTPdSessionSecurityException extends IOException {

    public HTTPdSessionSecurityException() {
    }

    public HTTPdSessionSecurityException(String message) {
        super(message);
    }

    public HTTPdSessionSecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    public HTTPdSessionSecurityException(Throwable cause) {
        super(cause);
    }

}
