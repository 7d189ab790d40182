package com.galnemex.server.httpsession;

/**
 * Thrown when HTTP session data is invalid, for example a wrong element type, a value out of range
 * or a JSON object that can not be loaded. It is unchecked, so constructors and setters of the
 * session model can throw it without declaring it.
 */
public class HttpSessionInvalidDataException extends RuntimeException {

    public HttpSessionInvalidDataException(String message) {
        // The message is passed on unchanged and is the only detail the caller receives.
        super(message);
    }
}
