package com.galnemex.tools.http;

/**
 * Thrown when a received HTTP response does not follow the protocol, e.g. a malformed status line,
 * header field or chunk size.
 */
public class HTTPProtocolViolationException extends Exception {

	public HTTPProtocolViolationException(String message) {
		super(message);
	}

	/**
	 * Keeps the parsing error as cause, e.g. the NumberFormatException of an invalid chunk size.
	 */
	public HTTPProtocolViolationException(String message, Throwable cause) {
		super(message, cause);
	}
}
