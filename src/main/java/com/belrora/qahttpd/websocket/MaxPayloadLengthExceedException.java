/*
 * IOException subtype thrown by Frame's reading constructor when a frame's length exceeds the
 * caller's limit, so callers can tell it from other I/O failures.
 */
package com.belrora.qahttpd.websocket;

import java.io.IOException;

public class MaxPayloadLengthExceedException extends IOException {

public MaxPayloadLengthExceedException() {
	super();
}

public MaxPayloadLengthExceedException(String message) {
	super(message);
}

public MaxPayloadLengthExceedException(String message, Throwable cause) {
	super(message, cause);
}

public MaxPayloadLengthExceedException(Throwable cause) {
	super(cause);
}

}
