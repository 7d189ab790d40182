package com.galnemex.tools.http;

/**
 * Thrown when a received HTTP response (header and content) exceeds the maximum response length
 * set for the client.
 */
public class HTTPResponseTooLargeException extends Exception {

	/**
	 * Raised both for an announced Content-Length and while bytes are received.
	 */
	public HTTPResponseTooLargeException(String message) {
		super(message);
	}
}
