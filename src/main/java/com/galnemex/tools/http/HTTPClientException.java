package com.galnemex.tools.http;

/**
 * Unchecked exception for a wrong use of the HTTP client, e.g. a request sent twice or a polling
 * method called while a client-wide asynchronous response handler is set.
 */
public class HTTPClientException extends RuntimeException {

	/**
	 * Unchecked, so a misuse surfaces at the call site without throws clauses.
	 */
	public HTTPClientException(String message) {
		super(message);
	}
}
