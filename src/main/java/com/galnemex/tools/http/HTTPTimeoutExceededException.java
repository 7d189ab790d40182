package com.galnemex.tools.http;

/**
 * Set as error of a request by the watchdog when the request exceeded its processing timeout. A
 * request carrying it is not retried.
 */
public class HTTPTimeoutExceededException extends Exception {

	/**
	 * Carries only a message; no cause is attached.
	 */
	public HTTPTimeoutExceededException(String message) {
		super(message);
	}
}
