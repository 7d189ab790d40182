package com.belrora.qahttpd;

/**
 * Request Filter Base Class used for pre-processing Requests.
 *
 * Request Filters must extend this class and implement the filterRequest() Method which is called to filter
 * an HTTP Request.  Logic must be placed in the filterRequest() method to implement all needed filter functions
 * to be executed on an HTTP request. Connections can be aborted using the {@link #setAbortConnection(String)} Method.
 *
 */
public abstract class HTTPdAbstractPreprocessRequestFilter {

	/**
	 * Only setAbortConnection writes this, and only ever to true; nothing in this class sets it
	 * back, so once set, isAbortConnection stays true for this instance.
	 */
	private boolean abortConnection;
	private String abortMessage;

	public void HTTPdAbstractPreprocessRequestFilter() {
		// resets the abort state
		abortConnection = false;
		abortMessage = "";
	}

	
	/**
	 * Filter HTTP Request.
	 *
	 * This Method must be implemented in a derived subclass by adding code to filter each HTTP Request
	 * according to the defined filter functions.  The Method must be fail safe and must not throw any Exceptions
	 * except, it shall raise an unchecked Exception in order to log an internal error and send an HTTP error response.
	 *
	 * @param connection  operating system network connection and buffered reader and outputstream
	 * @param httpRequestHeader  parsed HTTP request header
	 * @param httpd  the QAHTTPd server context for the processed HTTP request
	 * @param workerThread  the worker thread handling the HTTP request
	 * @param configurationArgs  configuration values which need to be defined for the filter in the HTTPd configuration
	 */
	public abstract void filterRequest(HTTPdConnection connection, HTTPdRequestHeader httpRequestHeader, QAHTTPdContext httpd, 
			HTTPdWorkerThread workerThread, String[] configurationArgs);


	/**
	 * Set connection abort, and provide the reason used for logging.
	 *
	 * @param abortMessage the abort reason; ignored if null
	 */
	public void setAbortConnection(String abortMessage) {
		// The flag is set before the null check, so a call with a null message still aborts the
		// connection.
		abortConnection = true;
		// A null message leaves the previously stored message in place instead of clearing it.
		if (abortMessage!=null)
			this.abortMessage = abortMessage;
	}


	/**
	 * Get flag indicating if the connection shall be aborted.
	 * 
	 * @return true if the connection shall be aborted, false otherwise
	 */
	public boolean isAbortConnection() {
		return abortConnection;
	}


	/**
	 * Get message provided with setAbortConnection.
	 * 
	 * @return the message provided with setAbortConnection()
	 */
	public String getAbortMessage() {
		return abortMessage;
	}



}

// end of HTTPdAbstractPreprocessRequestFilter
