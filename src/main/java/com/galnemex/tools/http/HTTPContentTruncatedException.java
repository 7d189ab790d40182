package com.galnemex.tools.http;

/**
 * Thrown when the content of a response is requested but only a part of it was stored, because it
 * exceeded the maximum stored response content length.
 */
public class HTTPContentTruncatedException extends Exception {

	/**
	 * Checked, so callers that read content must handle a truncated response.
	 */
	public HTTPContentTruncatedException(String message) {
		super(message);
	}
}
