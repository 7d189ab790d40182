/*
 * Holds the shared settings and runtime state of one HTTP client: log adapter, timeouts, retry
 * count, thread count, client key managers, connection pool, cookie handler, statistics, debugger
 * hooks, tracing switches and artificial delays. The constructor requires a log adapter, builds
 * the pool and cookie handler with a reference to this context, then starts a daemon watchdog
 * thread that terminateWatchdogThread stops. Requests are tracked in three collections: a map of
 * outstanding requests keyed by request id and guarded by locking the map, a pending request
 * deque, and a completed response deque searched by request id.
 */
package com.galnemex.tools.http;

import com.galnemex.tools.logging.LogAdapterInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

import javax.net.ssl.KeyManager;

class HTTPClientContext {

    /**
     * 30000 ms is 30 seconds; the setter rejects negative values but accepts zero.
     */
    private static final int DEFAULT_HTTP_PROCESSING_TIMEOUT_MILLIS = 30000;

    private LogAdapterInterface logAdapter;
    private int httpProcessingTimeoutMillis = DEFAULT_HTTP_PROCESSING_TIMEOUT_MILLIS;
    /**
     * No setter exists in this class, so the value stays 2 for the life of the context.
     */
    private int maxHTTPTries = 2;
    private int numProcessingThreads = 4;
    /**
     * Remains null until setGlobalClientAuthKeyManagers is called.
     */
    private KeyManager[] globalClientAuthKeyManagers = null;
    private HTTPConnectionPool connectionPool;
    private HTTPConnectionStatistic connectionStatistic = new HTTPConnectionStatistic();
    private HTTPClientWatchdogThread watchdogThread;
    /**
     * Only created by setClientDebugger, so the getter returns null until a debugger has been set.
     */
    private HTTPClientDebuggerSuspendResumeMap clientDebuggerSuspendResumeMap = null;

    // Tracking of outstanding, pending and completed requests:
    private volatile HashMap<Long, HTTPRequest> outstandingRequestsMap = new HashMap<>();
    /**
     * The deque is thread safe on its own and is handed out directly by its getter; volatile only
     * covers the field reference.
     */
    private volatile LinkedBlockingDeque<HTTPRequest> pendingRequestQueue = new LinkedBlockingDeque<>();
    /**
     * Holds finished responses until a caller claims them by request id through
     * getAndRemoveCompletedRequest.
     */
    private volatile LinkedBlockingDeque<HTTPResponse> completedResponseQueue = new LinkedBlockingDeque<>();

    private HTTPClientAsyncResponseHandler asyncResponseHandler = null;
    private HTTPCookieHandler cookieHandler;

    /**
     * Both limits start at -1 and the setters store any value without checks.
     */
    private long maxHTTPResponseLength = -1;
    private long maxStoredHTTPResponseContentLength = -1;
    private HTTPClientDebuggerInterface clientDebugger = null;
    private boolean traceRequestHeader = false;
    private boolean traceResponseHeader = false;
    private HashSet<String> traceRequestContentTypesSet = new HashSet<>();
    private HashSet<String> traceResponseContentTypesSet = new HashSet<>();

    /**
     * These three values start at -1 and are only stored here; their setters do no range checks.
     */
    private long delayHTTPRequestTimeMillis = -1;
    private long delayHTTPResponseHeaderTimeMillis = -1;
    private long throttleHTTPResponseBytesPerSecond = -1;

    /**
     * Field initializers have already created the tracking collections before this body runs, and
     * the watchdog is started last, after the pool and cookie handler exist. A null adapter is
     * rejected before anything else is built.
     */
    HTTPClientContext(LogAdapterInterface logAdapter) {
        if (logAdapter == null) {
            throw new IllegalArgumentException ("LogAdapter cannot be null");
        }
        this.logAdapter = logAdapter;
        this.connectionPool = new HTTPConnectionPool(this);
        this.cookieHandler = new HTTPCookieHandler(this);

        this.watchdogThread = new HTTPClientWatchdogThread(this);
        // The name is derived from the creating thread, so a context built on thread "main" gets a
        // watchdog named "main-HTTPClientWatchdog".
        this.watchdogThread.setName(Thread.currentThread().getName() + "-HTTPClientWatchdog");
        // As a daemon thread the watchdog does not keep the JVM running on its own.
        this.watchdogThread.setDaemon(true);
        this.watchdogThread.start();
    }

    LogAdapterInterface getLogAdapter() {
        return this.logAdapter;
    }

    void setAsyncResponseHandler(HTTPClientAsyncResponseHandler asyncResponseHandler) {
        this.asyncResponseHandler = asyncResponseHandler;
    }

    HTTPClientAsyncResponseHandler getAsyncResponseHandler() {
        return this.asyncResponseHandler;
    }

    void setHttpProcessingTimeoutMillis(int httpProcessingTimeoutMillis) {
        if (httpProcessingTimeoutMillis < 0) {
            throw new IllegalArgumentException ("Invalid value for httpProcessingTimeoutMillis: " + httpProcessingTimeoutMillis);
        }
        this.httpProcessingTimeoutMillis = httpProcessingTimeoutMillis;
    }

    int getHttpProcessingTimeoutMillis() {
        return this.httpProcessingTimeoutMillis;
    }

    int getMaxHTTPTries() {
        return this.maxHTTPTries;
    }

    void setNumProcessingThreads(int numThreads) {
        this.numProcessingThreads = numThreads;
    }

    int getNumProcessingThreads() {
        return this.numProcessingThreads;
    }

    void setGlobalClientAuthKeyManagers(KeyManager[] globalClientAuthKeyManagers) {
        this.globalClientAuthKeyManagers = globalClientAuthKeyManagers;
    }

    KeyManager[] getGlobalClientAuthKeyManagers() {
        return this.globalClientAuthKeyManagers;
    }

    HTTPConnectionPool getConnectionPool() {
        return this.connectionPool;
    }

    HTTPConnectionStatistic getConnectionStatistic() {
        return this.connectionStatistic;
    }

    HTTPClientWatchdogThread getWatchdogThread() {
        return this.watchdogThread;
    }

    /**
     * The flag is set before interrupting, so if the watchdog is blocked in a sleep or wait, the
     * interrupt wakes it with the flag already visible.
     */
    void terminateWatchdogThread() {
        this.watchdogThread.setExitFlag();
        this.watchdogThread.interrupt();
    }

    /**
     * Keyed by request id, so registering a second request with the same id silently replaces the
     * first entry.
     */
    void addOutstandingRequest(HTTPRequest httpRequest) {
        synchronized (this.outstandingRequestsMap) {
            this.outstandingRequestsMap.put(httpRequest.getId(), httpRequest);
        }
    }

    /**
     * Each registered request must be removed exactly once; removing an unknown id, or the same
     * one twice, throws a RuntimeException.
     */
    void removeOutstandingRequest(HTTPRequest httpRequest) {
        synchronized (this.outstandingRequestsMap) {
            if (this.outstandingRequestsMap.remove(httpRequest.getId()) == null) {
                throw new RuntimeException (getClass().getSimpleName() + ": HTTP request not previously registered");
            }
        }
    }

    /**
     * Locks the same map as add and remove so the count is read consistently with concurrent
     * changes.
     */
    int getNumOutstandingRequest() {
        synchronized (this.outstandingRequestsMap) {
            return this.outstandingRequestsMap.size();
        }
    }

    LinkedBlockingDeque<HTTPRequest> getPendingRequestQueue() {
        return this.pendingRequestQueue;
    }

    LinkedBlockingDeque<HTTPResponse> getCompletedResponseQueue() {
        return this.completedResponseQueue;
    }

    /**
     * Counts responses still waiting in the queue, not every request that ever completed; claimed
     * responses are no longer counted.
     */
    int getNumCompletedRequests() {
        return this.completedResponseQueue.size();
    }

    /**
     * Linear scan over the queue; the deque's iterator tolerates concurrent changes without
     * throwing ConcurrentModificationException.
     */
    boolean isCompletedRequest(long httpRequestId) {
        Iterator<HTTPResponse> iterator = this.completedResponseQueue.iterator();
        while (iterator.hasNext()) {
            HTTPResponse completedResponse = iterator.next();
            if (completedResponse.getHttpRequest().getId() == httpRequestId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first response whose request id matches and removes it from the queue, so a
     * second call for the same id returns null.
     */
    HTTPResponse getAndRemoveCompletedRequest(long httpRequestId) {
        Iterator<HTTPResponse> iterator = this.completedResponseQueue.iterator();
        while (iterator.hasNext()) {
            HTTPResponse completedResponse = iterator.next();
            if (completedResponse.getHttpRequest().getId() == httpRequestId) {
                this.completedResponseQueue.remove(completedResponse);
                return completedResponse;
            }
        }
        return null;
    }

    HTTPCookieHandler getCookieHandler() {
        return this.cookieHandler;
    }

    long getMaxHTTPResponseLength() {
        return this.maxHTTPResponseLength;
    }

    void setMaxHTTPResponseLength(long maxHTTPResponseLength) {
        this.maxHTTPResponseLength = maxHTTPResponseLength;
    }

    long getMaxStoredHTTPResponseContentLength() {
        return this.maxStoredHTTPResponseContentLength;
    }

    void setMaxStoredHTTPResponseContentLength(long maxStoredHTTPResponseContentLength) {
        this.maxStoredHTTPResponseContentLength = maxStoredHTTPResponseContentLength;
    }

    /**
     * Every call builds a fresh suspend/resume map and drops the previous one, even when the
     * debugger passed in is null.
     */
    void setClientDebugger(HTTPClientDebuggerInterface clientDebugger) {
        this.clientDebugger = clientDebugger;
        this.clientDebuggerSuspendResumeMap = new HTTPClientDebuggerSuspendResumeMap(this);
    }

    HTTPClientDebuggerInterface getClientDebugger() {
        return this.clientDebugger;
    }

    HTTPClientDebuggerSuspendResumeMap getClientDebuggerSuspendResumeMap() {
        return this.clientDebuggerSuspendResumeMap;
    }

    boolean isTraceRequestHeader() {
        return this.traceRequestHeader;
    }

    void setTraceRequestHeader(boolean traceRequestHeader) {
        this.traceRequestHeader = traceRequestHeader;
    }

    boolean isTraceResponseHeader() {
        return this.traceResponseHeader;
    }

    void setTraceResponseHeader(boolean traceResponseHeader) {
        this.traceResponseHeader = traceResponseHeader;
    }

    /**
     * Stores the caller's set reference itself, so later changes the caller makes to that set are
     * seen here, and the getter returns that same set.
     */
    void setTraceRequestContentTypesSet(HashSet<String> traceRequestContentTypesSet) {
        this.traceRequestContentTypesSet = traceRequestContentTypesSet;
    }

    HashSet<String> getTraceRequestContentTypesSet() {
        return this.traceRequestContentTypesSet;
    }

    /**
     * Like the request set, the caller's set is kept by reference rather than copied.
     */
    void setTraceResponseContentTypesSet(HashSet<String> traceResponseContentTypesSet) {
        this.traceResponseContentTypesSet = traceResponseContentTypesSet;
    }

    HashSet<String> getTraceResponseContentTypesSet() {
        return this.traceResponseContentTypesSet;
    }

    void setDelayHTTPRequestTimeMillis(long delayHTTPRequestTimeMillis) {
        this.delayHTTPRequestTimeMillis = delayHTTPRequestTimeMillis;
    }

    public long getDelayHTTPRequestTimeMillis() {
        return delayHTTPRequestTimeMillis;
    }

    void setDelayHTTPResponseHeaderTimeMillis(long delayHTTPResponseHeaderTimeMillis) {
        this.delayHTTPResponseHeaderTimeMillis = delayHTTPResponseHeaderTimeMillis;
    }

    public long getDelayHTTPResponseHeaderTimeMillis() {
        return delayHTTPResponseHeaderTimeMillis;
    }

    void setThrottleHTTPResponseBytesPerSecond(long throttleHTTPResponseBytesPerSecond) {
        this.throttleHTTPResponseBytesPerSecond = throttleHTTPResponseBytesPerSecond;
    }

    public long getThrottleHTTPResponseBytesPerSecond() {
        return throttleHTTPResponseBytesPerSecond;
    }
}
