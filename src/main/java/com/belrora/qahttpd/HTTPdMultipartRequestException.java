/*
 * IOException subtype thrown by the multipart parser on a wrong content type, a missing boundary
 * or malformed body lines; constructors pass straight to IOException.
 */
package com.belrora.qahttpd;

import java.io.IOException;

public class HTTPdMultipartRequestException extends IOException {

    public HTTPdMultipartRequestException() {
    }

    public HTTPdMultipartRequestException(String message) {
        super(message);
    }

    public HTTPdMultipartRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public HTTPdMultipartRequestException(Throwable cause) {
        super(cause);
    }
}
