package com.belrora.qahttpd;

/**
 * Standard Request Filter Base Class
 *
 * Request Filters must extend this class and implement the filterRequest() Method which is called to filter
 * an HTTP Request.  Logic must be placed in the filterRequest() method to implement all needed filter functions
 * to be executed on an HTTP request. HTTP requests can be aborted using the {@link #setAbortRequest(HTTPdResponse)} Method.
 *
 */
public abstract class HTTPdAbstractRequestFilter {

	/**
	 * A non-null response is the only abort marker; there is no separate flag, so passing null to
	 * setAbortRequest cancels a previous abort.
	 */
	private HTTPdResponse abortResponse;

	public void HTTPdAbstractRequestFilter() {
		// resets the abort response
		abortResponse = null;
	}

	
	/**
	 * Filter HTTP Request.
	 *
	 * This Method must be implemented in a derived subclass by adding code to filter each HTTP Request
	 * according to the defined filter functions.  The Method must be fail safe and must not throw any Exceptions
	 * except, it shall raise an unchecked Exception in order to log an internal error and send an HTTP error response.
	 *
	 * @param connection  operating system network connection and buffered reader and outputstream
	 * @param req  parsed HTTP request
	 * @param httpd  the QAHTTPd server context for the processed HTTP request
	 * @param configurationArgs  configuration values defined for the filter in the HTTPd configuration
	 */
	public abstract void filterRequest(HTTPdConnection connection, HTTPdRequest req, QAHTTPdContext httpd,
			String[] configurationArgs);


	/**
	 * Set request abort, defining HTTP response to be sent to client instead of further internal processing of request.
	 *
	 * @param abortResponse  the response to be sent instead of further request processing
	 */
	public void setAbortRequest(HTTPdResponse abortResponse) {
		this.abortResponse = abortResponse;
	}


	/**
	 * Get flag indicating if Request shall be aborted based on a previously set abort response.
	 * 
	 * @return true if Request shall be aborted, false otherwise
	 */
	public boolean isAbortRequest() {
		return (abortResponse != null);
	}


	/**
	 * Null when no abort response is set, which is exactly when isAbortRequest returns false.
	 */
	public HTTPdResponse getAbortResponse() {
		return abortResponse;
	}


}

// end of HTTPdAbstractRequestFilter
