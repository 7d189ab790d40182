/*
 * An IOException that signals a request exceeded a size limit; its four constructors only pass
 * message and cause on to IOException.
 */
package com.belrora.qahttpd;

import java.io.IOException;

public class HTTPdRequestSizeLimitExceededException extends IOException {

	public HTTPdRequestSizeLimitExceededException() {
		super();
	}

	public HTTPdRequestSizeLimitExceededException(String message) {
		super(message);
	}

	public HTTPdRequestSizeLimitExceededException(String message, Throwable cause) {
		super(message, cause);
	}

	public HTTPdRequestSizeLimitExceededException(Throwable cause) {
		super(cause);
	}

}
