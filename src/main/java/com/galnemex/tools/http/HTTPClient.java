/*
 * Builds HTTP requests, queues them for asynchronous processing and hands back their responses. A
 * constructor creates one HTTPClientContext, using a muted log adapter when none is given, and
 * passes that context to a processing thread pool. Most setters only forward to the context or its
 * connection pool. Requests from newRequest get the global header fields copied in, and
 * sendAsyncRequest marks them pending, counts them as outstanding and puts them on the pending
 * queue. Responses come back through a per-request or client-wide handler, or by polling with an
 * ID or from the completed queue.
 */
package com.galnemex.tools.http;

import com.galnemex.tools.logging.LogAdapterInterface;
import com.galnemex.tools.logging.NullLogAdapter;
import com.galnemex.tools.logging.StdoutLogAdapter;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public class HTTPClient {
	/**
	 * Set once in a constructor and given to every request and to the processing pool, so all of
	 * them share its settings and queues.
	 */
	private HTTPClientContext clientContext;
	private LogAdapterInterface log;
	private HTTPClientProcessingThreadPool processingThreadPool;
	/**
	 * Header fields copied into each request that newRequest creates later. Every access locks the
	 * map itself, so changes can come from other threads while requests are being built.
	 */
	private final HashMap<String,String> globalRequestHeaderFieldsMap = new HashMap<>();

	/**
	 * Unlike the two-argument constructor, this one sets no thread count, so the pool gets
	 * whatever count the context holds by default.
	 */
	public HTTPClient(LogAdapterInterface logAdapter) {
		if (logAdapter == null) {
			// Create null log adapter to supress any logging.
			// The null adapter can be referenced via the clientContext.getLogAdapter().
			LogAdapterInterface nullLogLogAdapter = new NullLogAdapter();
			nullLogLogAdapter.init(new String[0]);
			clientContext = new HTTPClientContext(nullLogLogAdapter);
		} else {
			clientContext = new HTTPClientContext(logAdapter);
		}
		// Taken from the context rather than the argument, so it is the muted adapter when null
		// was passed.
		this.log = clientContext.getLogAdapter();
		this.processingThreadPool = new HTTPClientProcessingThreadPool(clientContext);
	}

	public HTTPClient(LogAdapterInterface logAdapter, int numProcessingThreads) {
		if (logAdapter == null) {
			// Create null log adapter to supress any logging.
			// The null adapter can be referenced via the clientContext.getLogAdapter().
			LogAdapterInterface nullLogLogAdapter = new NullLogAdapter();
			nullLogLogAdapter.init(new String[0]);
			clientContext = new HTTPClientContext(nullLogLogAdapter);
		} else {
			clientContext = new HTTPClientContext(logAdapter);
		}
		this.log = clientContext.getLogAdapter();

		// Accepts 1 to 64 threads inclusive. The check runs before the pool is created, so an
		// invalid count throws before any pool exists.
		if (! ((numProcessingThreads >= 1) && (numProcessingThreads <= 64))) {
			throw new IllegalArgumentException("Invalid number of processing threads");
		}
		clientContext.setNumProcessingThreads(numProcessingThreads);
		this.processingThreadPool = new HTTPClientProcessingThreadPool(clientContext);
	}

	public void setAsyncResponseHandler(HTTPClientAsyncResponseHandler asyncResponseHandler) {
		clientContext.setAsyncResponseHandler(asyncResponseHandler);
	}

	/**
	 * Replaces any earlier value under the same name. Only requests created afterwards pick it up,
	 * and requests already built are not changed.
	 */
	public void addGlobalRequestHeaderField(String headerFieldName, String headerFieldValue) {
		synchronized (globalRequestHeaderFieldsMap) {
			globalRequestHeaderFieldsMap.put(headerFieldName, headerFieldValue);
		}
	}

	public void removeGlobalRequestHeaderField(String headerFieldName) {
		synchronized (globalRequestHeaderFieldsMap) {
			globalRequestHeaderFieldsMap.remove(headerFieldName);
		}
	}

	/**
	 * Builds the list under the lock, so later changes to the map do not show in the result. Its
	 * order follows HashMap iteration and is not defined.
	 */
	public List<HTTPHeaderField> getGlobalRequestHeaderFieldList() {
		ArrayList<HTTPHeaderField> resultList = new ArrayList<>();
		synchronized (globalRequestHeaderFieldsMap) {
			for (Map.Entry<String,String> entry : globalRequestHeaderFieldsMap.entrySet()) {
				String headerFieldName = entry.getKey();
				String headerFieldValue = entry.getValue();
				resultList.add(new HTTPHeaderField(headerFieldName, headerFieldValue));
			}
		}

		return resultList;
	}

	public void setLocalOutboundAddress(InetAddress localOutboundAddress) {
		clientContext.getConnectionPool().setLocalOutboundAddress(localOutboundAddress);
	}

	public void setLimitSSLVersion(String limitSSLVersion) {
		clientContext.getConnectionPool().setLimitSSLVersion(limitSSLVersion);
	}

	public void setTrustManager(TrustManager[] trustManagers) {
		clientContext.getConnectionPool().setTrustManager(trustManagers);
	}

	/**
	 * Sets the client-wide key managers on the context, while addClientAuthKeyManagers stores per
	 * host and port ones in the connection pool.
	 */
	public void setGlobalClientAuthKeyManagers(KeyManager[] clientAuthKeyManagers) {
		clientContext.setGlobalClientAuthKeyManagers(clientAuthKeyManagers);
	}

	public void addClientAuthKeyManagers(String serverHost, int serverPort, KeyManager[] clientAuthKeyManagers) {
		clientContext.getConnectionPool().addClientAuthKeyManagers(serverHost, serverPort, clientAuthKeyManagers);
	}

	/**
	 * Clears both kinds: the client-wide key managers in the context and the per-host ones in the
	 * pool.
	 */
	public void removeAllClientAuthKeyManagers() {
		clientContext.setGlobalClientAuthKeyManagers(null);
		clientContext.getConnectionPool().removeAllClientAuthKeyManagers();
	}

	public void setOverallTimeout(int overallTimeoutMillis) {
		// Values below 10000 ms are rejected, so the HTTP processing timeout below is always at
		// least 7200 ms.
		if (overallTimeoutMillis < 10000) {
			throw new IllegalArgumentException("Overall timeout too short");
		}
		// Ten percent of the overall timeout goes to the SSL handshake, capped at 5000 ms. The
		// rest is split 20 % for the TCP connect and 80 % for the HTTP processing. For example,
		// 10000 gives SSL 1000, TCP 1800 and HTTP 7200. For 60000, SSL is capped at 5000, TCP gets
		// 11000 and HTTP 44000.
		int sslHandshakeTimeoutMillis = overallTimeoutMillis / 10;
		if (sslHandshakeTimeoutMillis > 5000) {
			sslHandshakeTimeoutMillis = 5000;
		}
		int remainingTimeout = overallTimeoutMillis - sslHandshakeTimeoutMillis;
		int tcpConnectTimeout = remainingTimeout / 5;
		// Taking the remainder instead of dividing a second time keeps the three parts summing
		// exactly to the overall timeout: 1000 + 1800 + 7200 = 10000.
		int httpProcessingTimeout = remainingTimeout - tcpConnectTimeout;
		setTCPConnectTimeout(tcpConnectTimeout);
		setSSLHandshakeTimeout(sslHandshakeTimeoutMillis);
		setHTTPProcessingTimeout(httpProcessingTimeout);
	}

	public void setTCPConnectTimeout(int tcpConnectTimeoutMillis) {
		clientContext.getConnectionPool().setTCPConnectTimeoutMillis(tcpConnectTimeoutMillis);
	}

	public int getTCPConnectTimeout() {
		return clientContext.getConnectionPool().getTcpConnectTimeoutMillis();
	}

	public void setSSLHandshakeTimeout(int sslHandshakeTimeoutMillis) {
		clientContext.getConnectionPool().setSSLHandshakeTimeoutMillis(sslHandshakeTimeoutMillis);
	}

	public int getSSLHandshakeTimeout() {
		return clientContext.getConnectionPool().getSslHandshakeTimeoutMillis();
	}

	public void setHTTPProcessingTimeout(int httpProcessingTimeoutMillis) {
		clientContext.setHttpProcessingTimeoutMillis(httpProcessingTimeoutMillis);
	}

	public int getHTTPProcessingTimeout() {
		return clientContext.getHttpProcessingTimeoutMillis();
	}

	public void setMaxHTTPResponseSize(long maxHTTPResponseSize) {
		clientContext.setMaxHTTPResponseLength(maxHTTPResponseSize);
	}

	public long getMaxHTTPResponseSize() {
		return clientContext.getMaxHTTPResponseLength();
	}

	public void setMaxStoredHTTPResponseContentLength(long maxStoredHTTPResponseContentLength) {
		clientContext.setMaxStoredHTTPResponseContentLength(maxStoredHTTPResponseContentLength);
	}

	public long getMaxStoredHTTPResponseContentLength() {
		return clientContext.getMaxStoredHTTPResponseContentLength();
	}

	public void setCountTransmitBytesInterfaces(HTTPClientCountBytesSentInterface bytesSentInterface, HTTPClientCountBytesReceivedInterface bytesReceivedInterface) {
		clientContext.getConnectionPool().setCountTransmitBytesInterfaces(bytesSentInterface, bytesReceivedInterface);
	}

	/**
	 * Global fields are applied after construction, and each one replaces a field of the same name
	 * already on the request.
	 */
	public HTTPRequest newRequest(String httpRequestMethod, String url) throws MalformedURLException {
		HTTPRequest httpRequest = new HTTPRequest(clientContext, httpRequestMethod, url);

		// Add or replace global request header fields
		synchronized (globalRequestHeaderFieldsMap) {
			for (Map.Entry<String,String> entry : globalRequestHeaderFieldsMap.entrySet()) {
				String headerFieldName = entry.getKey();
				String headerFieldValue = entry.getValue();
				httpRequest.getHttpRequestHeader().addOrReplaceHeaderField(headerFieldName, headerFieldValue);
			}
		}

		return httpRequest;
	}

	/**
	 * Turns the asynchronous path into a blocking call. The semaphore's single permit is taken at
	 * once, so the second acquire blocks until the callback releases it. If the callback runs
	 * first, the permit is already back and the acquire returns at once. The AtomicReference
	 * carries the response from the callback thread to the caller. The request must still be in
	 * its initializing state, or sendAsyncRequest throws.
	 */
	public HTTPResponse sendSyncRequest(HTTPRequest httpRequest) throws InterruptedException {
		AtomicReference<HTTPResponse> httpResponse = new AtomicReference<>();
		Semaphore semaphore = new Semaphore(1);
		semaphore.acquire();
		sendAsyncRequest(httpRequest, (HTTPResponse receivedHttpResponse) -> {
			httpResponse.set(receivedHttpResponse);
			semaphore.release();
		});
		semaphore.acquire();
		return httpResponse.get();
	}

	/**
	 * A request can be sent only while it is initializing. Switching it to pending before queueing
	 * makes a second send of the same instance throw. It is counted as outstanding before it goes
	 * on the queue, so waitAllResponses counts it from the moment it can be processed. The
	 * returned ID is the key for the polling methods.
	 */
	public long sendAsyncRequest(HTTPRequest httpRequest) throws InterruptedException {
		if (httpRequest.getInternalProcessState() != HTTPRequest.STATE_INITIALIZING) {
			// sendAsync(..) may be called only once for a request instance
			throw new HTTPClientException("sendAsync(..) called twice for same request instance");
		}
		httpRequest.setInternalProcessingState(HTTPRequest.STATE_PENDING);
		clientContext.addOutstandingRequest(httpRequest);
		clientContext.getPendingRequestQueue().putFirst(httpRequest);
		return httpRequest.getId();
	}

	/**
	 * Same as the one-argument form, but it stores the handler on the request before the request
	 * is queued.
	 */
	public long sendAsyncRequest(HTTPRequest httpRequest, HTTPRequestAsyncResponseHandler asyncResponseHandler) throws InterruptedException {
		if (httpRequest.getInternalProcessState() != HTTPRequest.STATE_INITIALIZING) {
			// sendAsync(..) may be called only once for a request instance
			throw new HTTPClientException("sendAsync(..) called twice for same request instance");
		}
		httpRequest.setHttpRequestAsyncResponseHandler(asyncResponseHandler);
		httpRequest.setInternalProcessingState(HTTPRequest.STATE_PENDING);
		clientContext.addOutstandingRequest(httpRequest);
		clientContext.getPendingRequestQueue().putFirst(httpRequest);
		return httpRequest.getId();
	}

	/**
	 * Refused while a client-wide handler is set. Otherwise it checks every 5 ms for a completed
	 * response with this ID, then removes and returns it. It has no timeout of its own. It returns
	 * null when the thread is interrupted, either before a check or during the sleep.
	 */
	public HTTPResponse waitAndGetResponse(long httpRequestId) {
		if (clientContext.getAsyncResponseHandler() != null) {
			throw new HTTPClientException("Method call not allowed because HTTPClientAsyncResponseHandler is set.");
		}
		for (;;) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			if (clientContext.isCompletedRequest(httpRequestId)) {
				return clientContext.getAndRemoveCompletedRequest(httpRequestId);
			}
			try {
				Thread.currentThread();
				Thread.sleep(5);
			} catch (InterruptedException ie) {
				break;
			}
		}
		return null;
	}

	/**
	 * Same polling and exit rules as waitAndGetResponse, but the response stays stored so a later
	 * getResponse call can take it.
	 */
	public void waitResponse(long httpRequestId) {
		if (clientContext.getAsyncResponseHandler() != null) {
			throw new HTTPClientException("Method call not allowed because HTTPClientAsyncResponseHandler is set.");
		}
		for (;;) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			if (clientContext.isCompletedRequest(httpRequestId)) {
				break;
			}
			try {
				Thread.currentThread();
				Thread.sleep(5);
			} catch (InterruptedException ie) {
				break;
			}
		}
	}

	/**
	 * Does not wait. Pair it with waitResponse to wait first and then take the response.
	 */
	public HTTPResponse getResponse(long httpRequestId) {
		if (clientContext.getAsyncResponseHandler() != null) {
			throw new HTTPClientException("Method call not allowed because HTTPClientAsyncResponseHandler is set.");
		}
		return clientContext.getAndRemoveCompletedRequest(httpRequestId);
	}

	/**
	 * Returns once the outstanding count reaches zero or the thread is interrupted. Unlike the
	 * per-ID methods, it is allowed while a client-wide handler is set.
	 */
	public void waitAllResponses() {
		for (;;) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			if (clientContext.getNumOutstandingRequest() == 0) {
				break;
			}
			try {
				Thread.currentThread();
				Thread.sleep(5);
			} catch (InterruptedException ie) {
				break;
			}
		}
	}

	/**
	 * Takes from the tail of the completed-response queue without waiting. pollLast gives null
	 * when the queue is empty.
	 */
	public HTTPResponse getNextResponse() {
		if (clientContext.getAsyncResponseHandler() != null) {
			throw new HTTPClientException("Method call not allowed because HTTPClientAsyncResponseHandler is set.");
		}
		return clientContext.getCompletedResponseQueue().pollLast();
	}

	/**
	 * Differs from the boolean form only in calling closePool() with no argument.
	 */
	public void clearSession() {
		// Close all connections
		clearConnectionPool();
		// Remove all cookies
		clientContext.getCookieHandler().removeAllCookies();
	}

	public void clearSession(boolean clearStatisticalData) {
		// Close all connections
		clientContext.getConnectionPool().closePool(clearStatisticalData);
		// Remove all cookies
		clientContext.getCookieHandler().removeAllCookies();
	}

	public void clearConnectionPool() {
		clientContext.getConnectionPool().closePool();
	}

	public void removeAllCookies() {
		// Remove all cookies
		clientContext.getCookieHandler().removeAllCookies();
	}

	/**
	 * Stops things in this order: the watchdog, then the worker pool via stop(1000), then the
	 * pooled connections.
	 */
	public void closeAbort() {
		log.message(4, getClass().getSimpleName() + ".closeAbort()");
		clientContext.terminateWatchdogThread();
		processingThreadPool.stop(1000);
		clientContext.getConnectionPool().closePool();
	}

	public HTTPCookieHandler getCookieHandler() {
		return clientContext.getCookieHandler();
	}

	public int getNumOutstandingRequest() {
		return clientContext.getNumOutstandingRequest();
	}

	public HTTPConnectionStatistic getConnectionStatistic() {
		return clientContext.getConnectionStatistic();
	}

	public void dumpConnectionPoolToStdout() {
		clientContext.getConnectionPool().dumpToStdout();
	}

	public void dumpProcessingPoolToStdout() {
		processingThreadPool.dumpToStdout();
	}

	public void setClientDebugger(HTTPClientDebuggerInterface clientDebugger) {
		clientContext.setClientDebugger(clientDebugger);
	}

	/**
	 * Returns whatever the context's suspend/resume map reports for resuming the thread that
	 * handles this request ID.
	 */
	public boolean resumeSuspendedHTTPRequest(long httpRequestId) {
		return clientContext.getClientDebuggerSuspendResumeMap().resumeSuspendedClientProcessingThread(httpRequestId);
	}

	// Methods for DEBUGGING and TESTING
	public void setTraceRequestHeader(boolean traceRequestHeader) {
		clientContext.setTraceRequestHeader(traceRequestHeader);
	}
	public void setTraceResponseHeader(boolean traceResponseHeader) {
		clientContext.setTraceResponseHeader(traceResponseHeader);
	}
	public void setTraceRequestContentTypesSet(HashSet<String> traceRequestContentTypesSet) {
		clientContext.setTraceRequestContentTypesSet(traceRequestContentTypesSet);
	}
	public void setTraceResponseContentTypesSet(HashSet<String> traceResponseContentTypesSet) {
		clientContext.setTraceResponseContentTypesSet(traceResponseContentTypesSet);
	}
	public void setDelayHTTPRequestTimeMillis(long delayHTTPRequestTimeMillis) {
		clientContext.setDelayHTTPRequestTimeMillis(delayHTTPRequestTimeMillis);
	}
	public void setDelayHTTPResponseHeaderTimeMillis(long delayHTTPResponseHeaderTimeMillis) {
		clientContext.setDelayHTTPResponseHeaderTimeMillis(delayHTTPResponseHeaderTimeMillis);
	}
	/**
	 * main() sets this to 64 to slow reading of the response.
	 */
	public void setThrottleHTTPResponseBytesPerSecond(long throttleHTTPResponseBytesPerSecond) {
		clientContext.setThrottleHTTPResponseBytesPerSecond(throttleHTTPResponseBytesPerSecond);
	}

	/**
	 * Both totals are read from the connection pool, not from the context.
	 */
	public long getTotalBytesSent() {
		return clientContext.getConnectionPool().getTotalBytesSent();
	}

	public long getTotalBytesReceived() {
		return clientContext.getConnectionPool().getTotalBytesReceived();
	}
	
	
	// ====================================================
	// main() for TESTING/DEBUGGING
	// ====================================================
	public static void main(String[] args) {
		// Demo: sends one JSON POST to a local address with a four-thread client and throttled
		// responses, waits for the response, and prints either the error or the send and receive
		// times.
		try {
			StdoutLogAdapter logAdapter = new StdoutLogAdapter();
			logAdapter.init(null);
			logAdapter.setLogLevel(4);

			HTTPClient httpClient = new HTTPClient(logAdapter, 4);
			httpClient.setThrottleHTTPResponseBytesPerSecond(64);

			HTTPRequest httpRequest;
			long requestId;
			HTTPResponse httpResponse;

			String postData = "{\"authTokenValue\": \"AUTH_TOKEN_PLACEHOLDER\",\"action\": \"getUserAccountInfo\"}";
			HTTPRequestContent httpRequestContent = new HTTPRequestContent(postData.getBytes(StandardCharsets.UTF_8));
			httpRequest = httpClient.newRequest("POST", "https://127.0.0.1/RemoteUserAPI");
			httpRequest.setHttpRequestContent(httpRequestContent, "application/json");
			// The one-argument send is used here, so the response is collected by polling with
			// waitAndGetResponse.
			requestId = httpClient.sendAsyncRequest(httpRequest);
			httpResponse = httpClient.waitAndGetResponse(requestId);

			if (httpResponse.getHttpRequest().hasErrorException()) {
				System.out.println("HTTP request failed: " + httpResponse.getHttpRequest().getErrorException());
			} else {
				HTTPPerformanceData performanceData = httpResponse.getHttpPerformanceData();
				System.out.println("--- vvv --- performance data --- vvv ---");
				System.out.println("Request send time = " + performanceData.getRequestSendTime() + " ms");
				System.out.println("Response receive time = " + performanceData.getResponseReceiveTime() + " ms");
				System.out.println("--- ^^^ --- performance data --- ^^^ ---");
			}

			// The client is shut down before the final 2000 ms sleep.
			httpClient.closeAbort();

			Thread.currentThread();
			Thread.sleep(2000);

		} catch (Exception ex) {
			{
				// For DEBUGGING
				ex.printStackTrace();
			}
		}
	}

}
