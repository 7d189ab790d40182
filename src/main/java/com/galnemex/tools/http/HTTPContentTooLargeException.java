package com.galnemex.tools.http;

/**
 * Unchecked exception thrown when content does not fit into one byte array (more than 2^31-1
 * bytes).
 */
public class HTTPContentTooLargeException extends RuntimeException {

	/**
	 * Unchecked, so callers need no throws clause for the 2^31-1 byte limit.
	 */
	public HTTPContentTooLargeException(String message) {
		super(message);
	}
}
