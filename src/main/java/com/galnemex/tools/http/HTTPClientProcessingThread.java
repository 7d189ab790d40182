package com.galnemex.tools.http;

import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

/**
 * HTTP client processing thread.<br>
 * Package private.
 */
class HTTPClientProcessingThread extends Thread {

	
	// Thread state constants
	final static int THREAD_STATE_NOT_STARTED = 0; // Thread has not yet started
	final static int THREAD_STATE_IDLE = 1;        // Thread is waiting for a HTTP request
	final static int THREAD_STATE_BUSY = 2;        // Thread is executing a HTTP request
	final static int THREAD_STATE_TERMINATED = 3;  // Thread has terminated
	
	
	private final HTTPClientContext clientContext;
	private final LogAdapterInterface log;
	
	/**
	 * These fields are volatile because other threads read or set them while run() executes.
	 */
	private volatile boolean exitFlag = false;
	private volatile int threadState = THREAD_STATE_NOT_STARTED;  // Thread state
	private volatile HTTPRequest threadBusyHTTPRequest = null;    // HTTP request that is currently executed by the thread (in state BUSY)
	private Boolean notifyLock = Boolean.valueOf(true);



	/**
	 * Constructor.<br>
	 * 
	 * 
	 * @param clientContext HTTPClientContext object
	 */
	HTTPClientProcessingThread(HTTPClientContext clientContext) {
		this.clientContext = clientContext;
		this.log = clientContext.getLogAdapter();
	}
	
	
	
	
	
	/**
	 * Sets exit flag to true.<br>
	 */
	void setExitFlag() {
		exitFlag = true;
	}

	
	
	
	/**
	 * Thread method run().<br>
	 */
	@Override
	public void run() {
		log.message(4, "Thread started");
		String originalThreadName = Thread.currentThread().getName();
		try {
			
			while (!Thread.currentThread().isInterrupted()) {
				try {
					// The state is reset at the start of every round, so a thread waiting for work
					// is always reported as IDLE.
					threadState = THREAD_STATE_IDLE;
					threadBusyHTTPRequest = null;
		
					HTTPRequest httpRequest = null;
					HTTPResponse httpResponse = null;
					HTTPConnection httpConnection = null;
					
					// Get next HTTP request from request queue
					while (true) {
						if (exitFlag) {
							return; // Goto finally { }
						} else {
							// The 200 ms poll timeout bounds how long an idle thread takes to
							// notice setExitFlag(). Requests are taken from the last end of the
							// pending queue, while results are put at the first end of the
							// completed queue.
							httpRequest = clientContext.getPendingRequestQueue().pollLast(200, TimeUnit.MILLISECONDS);
							if (httpRequest != null) {
								break;
							}
						}
					} // while(true)
					
					
					// Set thread name to HTTP request's Processing Thread Name
					if (httpRequest.getProcessingThreadName() != null) {
						Thread.currentThread().setName(httpRequest.getProcessingThreadName());
					}
					
					// The exit flag is checked again after a request was taken, before any cookies
					// are set or state changes to BUSY.
					if (exitFlag) {
						return; // Goto finally { }
					}
					
					
					// ===============================================
					// Add cookies to HTTP request header
					// ===============================================
					clientContext.getCookieHandler().removeAllExpiredCookies();
					clientContext.getCookieHandler().setCookiesToSend(httpRequest);
	
					
					// ===============================================
					// Execute until HTTP request is done (success or failure)
					// ===============================================
					
					// Mark thread as busy with this HTTP request
					threadBusyHTTPRequest = httpRequest;
					// The request is stored before the state becomes BUSY, so
					// getThreadBusyHTTPRequest() never reports BUSY with the request of a previous
					// round.
					threadState = THREAD_STATE_BUSY;

					
					// Client debugger: onBeforeSend()
					if (clientContext.getClientDebugger() != null) {
						try {
							boolean suspendRequest = clientContext.getClientDebugger().onRequestBeforeSend(httpRequest);
							if (suspendRequest == true) {
								// Suspend thread execution
								notifyLock = new Boolean(true);
								// The thread is registered before waiting, so resumeExecution()
								// can find it and release the wait.
								clientContext.getClientDebuggerSuspendResumeMap().addSuspendedClientProcessingThread(this);
								log.message(4, "Thread " + getName() + " suspended");
								synchronized (notifyLock) {
									notifyLock.wait(); // Wait until resumeExecution() is called
								}
							}
						} catch (InterruptedException ie) {
							log.message(4, "Suspended Thread " + getName() + " aborted");
							return;
						} catch (Exception ex) {
			            	log.message(9, "Implementation error in " + clientContext.getClientDebugger().getClass().getSimpleName() + " - please verify your code", ex);
			            	throw ex;
						}
					}
			          
			          
					log.message(7, httpRequest.getHttpRequestMethod() + " " + httpRequest.getUrl());
					traceHTTPRequest(httpRequest);
					
					// Create HTTPResponse object for the HTTP request
					httpResponse = new HTTPResponse(clientContext, httpRequest);
					// The start timestamp is taken before getting the connection, so connection
					// setup time counts toward processing.
					httpRequest.setRequestStartProcessingTimestamp(System.currentTimeMillis()); // Set start timestamp
					httpRequest.setInternalProcessingState(HTTPRequest.STATE_PROCESSING);
					
					String protocol = httpRequest.getParseURL().getProtocol();
					String serverHost = httpRequest.getParseURL().getHost();
					int serverPort = httpRequest.getParseURL().getPort();

					
					// Get or create connection
					int trialNo;
					try {
						httpConnection = clientContext.getConnectionPool().getConnectionFromPool(protocol, serverHost, serverPort);
						httpRequest.setHTTPConnection(httpConnection);    // Set connection in HTTP request
						httpResponse.setHTTPConnection(httpConnection);   // Set connection in HTTP response
						trialNo = 1;
					} catch (SSLException ssLEx) {
						httpRequest.setInternalProcessingState(HTTPRequest.STATE_FAILED);
						httpRequest.setErrorException(ssLEx);
						log.message(9, "SSL Handshake failed to " + serverHost + ":" + serverPort + " | " + ssLEx);
						clientContext.removeOutstandingRequest(httpRequest);
						if (httpRequest.getHttpRequestAsyncResponseHandler() != null) {
							try {
								httpRequest.getHttpRequestAsyncResponseHandler().onAsyncHTTPResponse(httpResponse);
							} catch (Exception ex) {
				            	log.message(9, "Implementation error in " + httpRequest.getHttpRequestAsyncResponseHandler().getClass().getSimpleName() + " - please verify your code", ex);
				            	throw ex;
							}
						} else {
							clientContext.getCompletedResponseQueue().putFirst(httpResponse);
						}
						// A failure to get a connection completes the request as failed. The
						// thread then goes back to polling without trying to send.
						continue; // Goto while (!Thread.currentThread().isInterrupted()) { }
					} catch (Exception ex) {
						httpRequest.setInternalProcessingState(HTTPRequest.STATE_FAILED);
						httpRequest.setErrorException(ex);
						log.message(9, "Failed to open or reuse connection to " + serverHost + ":" + serverPort + " | " + ex);
						clientContext.removeOutstandingRequest(httpRequest);
						if (httpRequest.getHttpRequestAsyncResponseHandler() != null) {
							try {
								httpRequest.getHttpRequestAsyncResponseHandler().onAsyncHTTPResponse(httpResponse);
							} catch (Exception ex2) {
				            	log.message(9, "Implementation error in " + httpRequest.getHttpRequestAsyncResponseHandler().getClass().getSimpleName() + " - please verify your code", ex2);
				            	throw ex2;
							}
						} else {
							clientContext.getCompletedResponseQueue().putFirst(httpResponse);
						}
						continue; // Goto while (!Thread.currentThread().isInterrupted()) { }
					}

					
					// Send request | get response
					while (true) {
						if (trialNo > clientContext.getMaxHTTPTries()) {
							break; // Goto while (!Thread.currentThread().isInterrupted()) { }
						}
						// This is updated on every pass, so a delivered request reports the tries
						// actually used.
						httpRequest.setNumberOfRetries(trialNo - 1); // trialNo 1 means 0 retries
						// IOExceptions are retried on a new connection until the maximum number of tries is reached
						try {
							if (trialNo > 1) {
								// Each retry gets a fresh response object, so no data from the
								// failed attempt leaks into the delivered response. The first
								// attempt reuses the response created before connecting.
								httpResponse = new HTTPResponse(clientContext, httpRequest); // create new HTTPResponse instance
								httpResponse.setHTTPConnection(httpConnection);   // Set connection in HTTP response
							}
							// Registered per attempt. Every exit from the try, whether success,
							// IOException or other exception, removes it again.
							clientContext.getWatchdogThread().addStartProcessingRequest(httpRequest); // Supervise complete HTTP request + HTTP response
							
							log.message(4, "Send HTTP request ...");
							httpRequest.send();
							log.message(4, "... Receive HTTP response");
							httpResponse.receive();
							
							
							// ===============================================
							// Extract received cookies
							// ===============================================
							clientContext.getCookieHandler().extractReceivedCookies(httpResponse);

							// The watchdog is released after cookie extraction, so the supervised
							// time covers the complete receive.
							clientContext.getWatchdogThread().removeEndProcessingRequest(httpRequest); // Supervise complete HTTP request + HTTP response

							log.message(7, "" + httpResponse.getHttpResponseHeader().getHttpStatusCode() + " " + httpResponse.getHttpResponseHeader().getReceivedHttpStatusText());
							// This must be evaluated before the connection is returned, because
							// the result decides whether the pool closes it.
							boolean closeConnection  = getIfCloseConnection(httpResponse); // based on HTTP version 1.0 and "Connection: Close/Keep-Alive" header field 
							clientContext.getConnectionStatistic().addConnectionPerformanceData(httpConnection);
							httpResponse.setHttpPerformanceData(new HTTPPerformanceData(httpConnection, httpResponse));
							// The connection goes back to the pool only after its statistics and
							// performance data have been read from it.
							clientContext.getConnectionPool().returnConnectionToPool(httpConnection, closeConnection);

							httpRequest.setInternalProcessingState(HTTPRequest.STATE_COMPLETED);
							// The request leaves the outstanding set before any callback runs, so
							// a handler sees it as completed.
							clientContext.removeOutstandingRequest(httpRequest);
							
							// Client debugger: onResponseAfterReceive()
							if (clientContext.getClientDebugger() != null) {
								try {
									clientContext.getClientDebugger().onResponseAfterReceive(httpResponse);
								} catch (Exception ex) {
					            	log.message(9, "Implementation error in " + clientContext.getClientDebugger().getClass().getSimpleName() + " - please verify your code", ex);
					            	throw ex;
								}
							}
							
							// Asynchronous callback of the client context takes precedence
							if (clientContext.getAsyncResponseHandler() != null) {
 								try {
									clientContext.getAsyncResponseHandler().onAsyncResponse(httpResponse);
								} catch (Exception ex) {
					            	log.message(9, "Implementation error in " + clientContext.getAsyncResponseHandler().getClass().getSimpleName() + " - please verify your code", ex);
					            	throw ex;
								}
							} else if (httpRequest.getHttpRequestAsyncResponseHandler() != null) {
								// The method: onAsyncHTTPResponse() is called by this processing thread, so the implementation of this method should be fast.
								try { 
									httpRequest.getHttpRequestAsyncResponseHandler().onAsyncHTTPResponse(httpResponse);
								} catch (Exception ex) {
					            	log.message(9, "Implementation error in " + httpRequest.getHttpRequestAsyncResponseHandler().getClass().getSimpleName() + " - please verify your code", ex);
					            	throw ex;
								}
							} else {
								clientContext.getCompletedResponseQueue().putFirst(httpResponse);
							}
							break; // Goto while (!Thread.currentThread().isInterrupted()) { }

						} catch (IOException ie) {
							clientContext.getWatchdogThread().removeEndProcessingRequest(httpRequest);
							// After an I/O failure the connection state is unknown, so it is
							// always closed rather than reused.
							clientContext.getConnectionPool().returnConnectionToPool(httpConnection, true); // closeConnection = true
							// A request that already carries an HTTPTimeoutExceededException is
							// never retried, even if tries remain.
							boolean isRequestTimeoutExceeded = (httpRequest.hasErrorException() == true && httpRequest.getErrorException() instanceof HTTPTimeoutExceededException);
							if (trialNo >= clientContext.getMaxHTTPTries() || isRequestTimeoutExceeded == true) {
								httpRequest.setInternalProcessingState(HTTPRequest.STATE_FAILED);
								// An error exception recorded earlier, such as the timeout, is
								// kept in preference to the IOException that followed from it.
								if (httpRequest.hasErrorException() == false) {
									httpRequest.setErrorException(ie);
								}
								log.message(9, "HTTP request failed | " + httpRequest.getErrorException());
								clientContext.removeOutstandingRequest(httpRequest);
								if (httpRequest.getHttpRequestAsyncResponseHandler() != null) {
									try {
										httpRequest.getHttpRequestAsyncResponseHandler().onAsyncHTTPResponse(httpResponse);
									} catch (Exception ex) {
						            	log.message(9, "Implementation error in " + httpRequest.getHttpRequestAsyncResponseHandler().getClass().getSimpleName() + " - please verify your code", ex);
						            	throw ex;
									}
								} else {
									clientContext.getCompletedResponseQueue().putFirst(httpResponse);
								}
								break; // Goto while (!Thread.currentThread().isInterrupted()) { }
							} else {
								// Try to recover connection, retry sending HTTP request
								Exception retryException = ie;
								if (httpRequest.hasErrorException() == true) {
									retryException = httpRequest.getErrorException();
								}
								log.message(4, "Retry HTTP request. Reason = " + retryException);
								httpRequest.setStartRetryTimestamp(System.currentTimeMillis());
								try {
									httpConnection = clientContext.getConnectionPool().createNewConnectionInPool(protocol, serverHost, serverPort);
									httpRequest.setHTTPConnection(httpConnection);
									// The stale error is cleared so that the timeout check of the
									// next attempt only sees errors from that attempt.
									httpRequest.clearErrorException();
									trialNo++;
								} catch (Exception ex) {
									httpRequest.setInternalProcessingState(HTTPRequest.STATE_FAILED);
									httpRequest.setErrorException(ex);
									log.message(9, "HTTP request failed | " + httpRequest.getErrorException());
									clientContext.removeOutstandingRequest(httpRequest);
									if (httpRequest.getHttpRequestAsyncResponseHandler() != null) {
										try {
											httpRequest.getHttpRequestAsyncResponseHandler().onAsyncHTTPResponse(httpResponse);
										} catch (Exception ex2) {
							            	log.message(9, "Implementation error in " + httpRequest.getHttpRequestAsyncResponseHandler().getClass().getSimpleName() + " - please verify your code", ex2);
							            	throw ex2;
										}
									} else {
										clientContext.getCompletedResponseQueue().putFirst(httpResponse);
									}
									break; // Goto while (!Thread.currentThread().isInterrupted()) { }
								}
							}
						} catch (Exception ex) {
							clientContext.getWatchdogThread().removeEndProcessingRequest(httpRequest);
							clientContext.getConnectionPool().returnConnectionToPool(httpConnection, true); // closeConnection = true
							httpRequest.setInternalProcessingState(HTTPRequest.STATE_FAILED);
							httpRequest.setErrorException(ex);
							log.message(9, "HTTP request failed | " + httpRequest.getErrorException());
							clientContext.removeOutstandingRequest(httpRequest);
							if (httpRequest.getHttpRequestAsyncResponseHandler() != null) {
								try {
									httpRequest.getHttpRequestAsyncResponseHandler().onAsyncHTTPResponse(httpResponse);
								} catch (Exception ex2) {
					            	log.message(9, "Implementation error in " + httpRequest.getHttpRequestAsyncResponseHandler().getClass().getSimpleName() + " - please verify your code", ex2);
					            	throw ex2;
								}
							} else {
								clientContext.getCompletedResponseQueue().putFirst(httpResponse);
							}
							break; // Goto while (!Thread.currentThread().isInterrupted()) { }
						}
					} // while(true)
				} catch (InterruptedException iex) {
					return; // Goto finally{}
				} catch (Throwable tr) { // Catch all: e.g. StackOverflowError, OutOfMemoryError, NullPointerException)
					log.message(10, "Internal error in " + getClass().getName(), tr);
					return; // Goto finally{}
				} finally {
					// The name is restored after every request, because the next request may have
					// no processing thread name of its own.
					Thread.currentThread().setName(originalThreadName);
				}
			} // while
		} finally {
			// TERMINATED is set on every way out of run(), including the exit flag, interruption
			// and internal errors.
			threadState = THREAD_STATE_TERMINATED;
			log.message(4, "Thread terminated");
		}

	}
	
	
	
	
	

	
	
	/**
	 * Traces HTTP request.<br>
	 * 
	 * @param httpRequest HTTP request
	 * @throws UnsupportedEncodingException UnsupportedEncodingException
	 */
	private void traceHTTPRequest(HTTPRequest httpRequest) throws UnsupportedEncodingException {
		// At log level 7 or above nothing is traced. Below 6 the header is always traced. At
		// exactly 6 it is traced only if header tracing is enabled in the context.
		if (log.getLogLevel() > 6) {
			return;
		}
		
		if (log.getLogLevel() < 6 || clientContext.isTraceRequestHeader()) {
			ArrayList<String> messageList = new ArrayList<String>();
			messageList.add("HTTP request header | " + httpRequest.getHttpRequestHeader().getFirstRequestLine());
			for (String requestHeaderField : httpRequest.getHttpRequestHeader().getHeaderFields()) {
				messageList.add("HTTP request header | " + requestHeaderField);
			}
			log.message(6, messageList);
		}
		
		if (httpRequest.hasHttpRequestContent() == true) {
			HTTPContentType httpContentType = httpRequest.getHttpRequestHeader().getContentType();
			// Content is traced only for MIME types listed in the context. An empty charset falls
			// back to UTF-8.
			if (clientContext.getTraceRequestContentTypesSet().contains(httpContentType.getMimeType()) == true) {
				String charset = "UTF-8";
				if (httpContentType.getCharset().length() > 0) {
					charset = httpContentType.getCharset().toUpperCase();
				}
				String s = new String(httpRequest.getHttpRequestContent().getRawMergedContent(), charset);
				log.message(6, "HTTP request content | " + s);
			}
		} 
	}
	

	
	
	
	
	/**
	 * Evaluates if TCP connection to HTTP server should be closed.<br>
	 * 
	 * @param httpResponse HTTP response
	 * @return true: Connection should be closed, false: Connection should be kept open
	 */
	private boolean getIfCloseConnection(HTTPResponse httpResponse) {
		// A request that already has an error never leaves its connection in the pool.
		if (httpResponse.getHttpRequest().hasErrorException() == true) {
			return true;
		} else if (httpResponse.getHttpResponseContent().getContentReadMethod() == HTTPResponseContent.CONTENT_READ_METHOD_UNTIL_CLOSE) {
			return true;
		} else {
			String connectionHeaderField = httpResponse.getHttpResponseHeader().getHeaderField("Connection");
			// "Connection: close" wins over any HTTP version.
			if (connectionHeaderField != null && connectionHeaderField.equalsIgnoreCase("close")) {
				return true;
			} else if (httpResponse.getHttpResponseHeader().getReceivedHttpVersion().equalsIgnoreCase("1.0")) {
				// HTTP 1.0 --> Explicit Keep-Alive required 
				if (connectionHeaderField == null) {
					return true;
				} else if (connectionHeaderField.equalsIgnoreCase("Keep-Alive")) {
					return false;
				} else {
					return true; // Other "Connection" header is seen as missing "Keep-Alive"
				}
			} else if (httpResponse.getHttpResponseHeader().getReceivedHttpVersion().equalsIgnoreCase("1.1")) {
				// An HTTP 1.1 response without "close" keeps the connection open.
				return false;
			} else { // No or invalid HTTP version in HTTP response header
				log.message(8, "No or invalid HTTP version received in HTTP response header for " + httpResponse.getHttpRequest().getUrl());
				return true;
			}
		}
	}

	
	
	


	/**
	 * Get current thread state.<br>
	 * 
	 * @return Thread state
	 */
	int getThreadState() {
		return threadState;
	}

	
	
	/**
	 * Returns HTTPRequest object for the HTTP call currently executed by the thread (only if thread state is BUSY).<br>
	 * 
	 * @return HTTPRequest object for the HTTP request currently executed by the thread
	 */
	HTTPRequest getThreadBusyHTTPRequest() {
		// This returns null unless the state is BUSY, so callers never see a request while the
		// thread is idle or terminated.
		if (threadState != THREAD_STATE_BUSY) {
			return null;
		} else {
			return threadBusyHTTPRequest;
		}
	}

	
	
	
	/**
	 * Converts an thread state int value to string.<br>
	 * 
	 * @param threadState Thread state (int)
	 * @return Thread state (String)
	 */
	static String threadStateToString(int threadState) {
		switch (threadState) {
		case THREAD_STATE_NOT_STARTED: return "Not Started";
		case THREAD_STATE_IDLE: return "Idle";
		case THREAD_STATE_BUSY: return "Busy";
		case THREAD_STATE_TERMINATED: return "Terminated";
		// Unknown values yield "???" instead of throwing.
		default: return "???";
		}
	}
	
	
	
	
	
	/**
	 * Resumes a suspended thread.<br>
	 */
	void resumeExecution() {
		// This wakes the single thread waiting on the current lock object.
		synchronized (notifyLock) {
			notifyLock.notify(); // Resume thread
		}
		log.message(4, "Thread " + getName() + " resumed");
	}


	
	
}
