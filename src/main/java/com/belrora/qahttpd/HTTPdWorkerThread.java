/*
 * Runs as one pooled worker that takes accepted connections from a shared queue, runs an
 * HTTPdProcessEngine for each request on a connection, and stops serving that connection when the
 * response says "Connection: close", a WebSocket execution has started, or an exception ends it.
 * Byte counts, timings, status codes and invalid requests go to the shared context. Per-connection
 * state is written under the thread's own monitor and exposed through getters so other threads can
 * poll busy time, execution time and timeouts. When the loop ends, the thread removes itself from
 * the pool.
 */
package com.belrora.qahttpd;

import com.belrora.qahttpd.websocket.Random;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.security.MessageDigest;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Class HTTPdWorkerThread
 * <p>
 * This is the worker thread for an HTTP connection.
 * <p>
 */

public class HTTPdWorkerThread extends Thread {
    private QAHTTPd qaHTTPd;
    private HTTPdConnectionQueue connectionQueue;
    private HTTPdWorkerThreadPool workerThreadPool;   // This allows worker thread to remove themselves from the pool
    private QAHTTPdContext httpdContext;
    private QAHTTPdProperties httpdProperties;
    private HTTPdLogAdapterInterface log = null;

    /**
     * Shared by both calcSHA256 overloads, which lock on it because a MessageDigest keeps internal
     * state between update and digest calls.
     */
    private MessageDigest sha256Digest;

    private Random webSocketRandom;

    // These values can be overridden per worker thread
    private volatile int workerThreadBusyTimeoutSeconds;
    /**
     * Restored from the properties after every request, so an override of this value lasts for a
     * single request only.
     */
    private volatile int workerThreadExecutionTimeoutSeconds;

    /**
     * Not cleared when a connection closes, so while idle this still refers to the last, already
     * closed connection.
     */
    private volatile HTTPdConnection connection = null;
    private volatile boolean isBusy = false;
    /**
     * Holds -1 whenever the thread is idle; set to the current time when a connection is taken.
     */
    private volatile long startBusyTimestamp = -1;
    /**
     * Holds -1 while no request is executing; isExecuting tests exactly this value.
     */
    private volatile long startExecutionTimestamp = -1;
    /**
     * Set through setWebSocketExecution and cleared, with isMaxWebSocketConnectTimeExpired, when
     * the connection ends.
     */
    private volatile boolean isWebSocketExecution = false;
    /**
     * Set only through setMaxWebSocketConnectTimeExpired; the value is only stored and returned
     * here.
     */
    private volatile boolean isMaxWebSocketConnectTimeExpired = false;
    private volatile String processingInfo = "";
    /**
     * Holds -1 while busy; otherwise the time the thread last became idle, starting from
     * construction.
     */
    private volatile long sinceIdleTimestamp = System.currentTimeMillis();

    /**
     * Constructor
     *
     * @param httpdContext   -  initialized QAHTTPdContext
     * @param connectionQueue The connection queue for this worker thread
     */
    public HTTPdWorkerThread(QAHTTPd qaHTTPd, HTTPdConnectionQueue connectionQueue, HTTPdWorkerThreadPool workerThreadPool, QAHTTPdContext httpdContext) {
        this.qaHTTPd = qaHTTPd;
        this.connectionQueue = connectionQueue;
        this.workerThreadPool = workerThreadPool;
        this.httpdContext = httpdContext;
        httpdProperties = httpdContext.getProperties();
        log = httpdProperties.getLogAdapter();

        // Failure ends the whole JVM with exit code 1, because calcSHA256 relies on the digest
        // being present.
        try {
            sha256Digest = MessageDigest.getInstance("SHA-256");
        } catch (Throwable t) {
            t.printStackTrace();
            // This should never occur. Stop the server.
            System.exit(1);
        }

        try {
            webSocketRandom = new Random();
        } catch (Throwable t) {
            t.printStackTrace();
            // This should never occur. Stop the server.
            System.exit(1);
        }

        // Copied into per-thread fields so they can be overridden and later reset to these
        // property values.
        this.workerThreadBusyTimeoutSeconds = httpdProperties.getMaxWorkerThreadBusyTimeoutSeconds();
        this.workerThreadExecutionTimeoutSeconds = httpdProperties.getMaxWorkerThreadProcessingTimeoutSeconds();
    }

    /**
     * run
     * <p>
     * The main loop of the WorkerThread checks for connections,
     * reads their request, processes, executes and responds
     * to them.
     * <p>
     */
    public void run() {

        // The outer try makes sure the thread leaves the pool on any exit, including the normal
        // return on interrupt.
        try {
            while (true) {
                // Saved so the thread name can be restored after it is renamed after the client
                // for the life of the connection.
                String oldThreadName = Thread.currentThread().getName();
                try {
                    // Get next connection from the queue; terminate the thread when interrupted
                    try {
                        // Blocks until a connection is queued; an interrupt ends the thread
                        // through the return below.
                        connection = connectionQueue.getConnection();
                    } catch (InterruptedException e) {
                        return;
                    }

                    // The busy flag, start time and idle time change together under the lock, so
                    // synchronized readers never see a half-updated state.
                    synchronized (this) {
                        isBusy = true;
                        startBusyTimestamp = System.currentTimeMillis();
                        sinceIdleTimestamp = -1;
                        Thread.currentThread().setName("" + connection.getRemoteAddress() + " : " + connection.getRemotePort());
                    }

                    // Keep-alive loop: each pass handles one request on the same connection.
                    do {  // Loop for multiple requests on same connection
                        processingInfo = "Waiting for receiving HTTP request header";

                        // A fresh engine per request, so no per-request state carries over to the
                        // next request.
                        HTTPdProcessEngine httpdProcessEngine = new HTTPdProcessEngine(qaHTTPd, this, connection, httpdContext);
                        HTTPdResponseHeader httpResponseHeader = httpdProcessEngine.execute();

                        httpdContext.addToTotalBytesReceived(connection.getCountingPushbackInputStream().getByteCount());

                        // Every 4xx status except 429 is reported against the client address; for
                        // example 404 is reported, 429 is not.
                        if (httpResponseHeader.getStatusCode() >= 400 && httpResponseHeader.getStatusCode() <= 499 && httpResponseHeader.getStatusCode() != 429) {
                            httpdContext.getIpBlacklistThread().reportInvalidHttpRequest(connection.getRemoteAddress());
                        }

                        connection.flush();
                        httpdContext.addToTotalBytesSent(connection.getAndResetSentByteCount());

                        // Timing and status statistics are only collected when the status page is
                        // enabled, and WebSocket executions are left out.
                        if (httpdProperties.isServerStatusPageEnabled()) {
                            if (!isWebSocketExecution()) {
                                // Content read time is subtracted; for example, header ready at
                                // 1500, start at 1000 and 200 ms of reading give 300 ms.
                                long processTimeMs = httpResponseHeader.getResponseHeaderReadyTimeStamp() - httpdProcessEngine.getStartProcessingTimeStamp() - httpdProcessEngine.getRequestContentReadTime();
                                httpdContext.getHttpCallProcessingTimeStatistic().addValue(processTimeMs);
                                // Measured from the first received byte until after the flush, so
                                // it also includes reading and sending.
                                long totalHandlingMs = System.currentTimeMillis() - httpdProcessEngine.getFirstReceivedByteTimeStamp();
                                httpdContext.getHttpCallHandlingTimeStatistic().addValue(totalHandlingMs);
                                httpdContext.getHttpStatusCodeStatistic().addResponseCode(httpResponseHeader.getStatusCode());
                            }
                        }

                        // Marks the request as no longer executing and undoes any
                        // execution-timeout override made during it.
                        synchronized (this) {
                            startExecutionTimestamp = -1;
                            workerThreadExecutionTimeoutSeconds = httpdProperties.getMaxWorkerThreadProcessingTimeoutSeconds();
                        }

                        // Leaving the loop sends control to the finally block, which closes the
                        // connection.
                        if (httpResponseHeader.getHeaderField("Connection") != null && httpResponseHeader.getHeaderField("Connection").equalsIgnoreCase("close")) {
                            break;
                        }

                        // After a WebSocket execution, no further HTTP requests are read on this
                        // connection.
                        if (isWebSocketExecution()) {
                            break;
                        }

                    } while (true);
                } catch (SSLHandshakeException e) {
                    log.message(8, "TLS handshake with client failed: " + e.getMessage());
                } catch (SSLException e) {
                    log.message(4, "TLS connection closed by client - normal case");
                } catch (HTTPdClientConnectionCloseException e) {
                    log.message(4, "Connection closed by client - normal case");
                } catch (HTTPdClientConnectionTimeoutException e) {
                    log.message(4, "Client connection timeout - normal case");
                } catch (HTTPdPreprocessRequestFilterAbortConnectionException e) {
                    // These three cases skip the normal byte accounting inside the loop, so they
                    // report the client and add the byte counts here.
                    httpdContext.getIpBlacklistThread().reportInvalidHttpRequest(connection.getRemoteAddress());
                    httpdContext.addToTotalBytesReceived(connection.getCountingPushbackInputStream().getByteCount());
                    httpdContext.addToTotalBytesSent(connection.getAndResetSentByteCount());
                    log.message(7, "HTTP request aborted by preprocess filter. " + e.getMessage());
                } catch (HTTPdRequestSizeLimitExceededException e) {
                    // Oversized requests are reported through a separate call from invalid ones.
                    httpdContext.getIpBlacklistThread().reportTooLargeHttpRequest(connection.getRemoteAddress());
                    httpdContext.addToTotalBytesReceived(connection.getCountingPushbackInputStream().getByteCount());
                    httpdContext.addToTotalBytesSent(connection.getAndResetSentByteCount());
                    log.message(9, "HTTP request content size limit of " + connection.getCountingPushbackInputStream().getMaxByteCountLimit() + " bytes exceeded");
                } catch (HTTPdInvalidRequestHeaderException e) {
                    httpdContext.getIpBlacklistThread().reportInvalidHttpRequest(connection.getRemoteAddress());
                    httpdContext.addToTotalBytesReceived(connection.getCountingPushbackInputStream().getByteCount());
                    httpdContext.addToTotalBytesSent(connection.getAndResetSentByteCount());
                    log.message(7, "Invalid HTTP request header received. " + e.getMessage());
                } catch (HTTPdSessionSecurityException e) {
                    log.message(7, "Session security violation: " + e.getMessage());
                } catch (SocketException e) {
                    log.message(4, "Connection closed by client or server timeout");
                } catch (Throwable t) {
                    log.message(9, "Failed processing client request", t);
                } finally {
                    // Closes the connection whatever ended the request loop.
                    if (connection != null) {
                        connection.close();
                        log.message(4, "[" + HTTPdConnectionAdapterInterface.protocolToString(connection.getProtocol()) + " client connection closed]");
                    }

                    // Resets all per-connection state, including both timeout overrides and the
                    // WebSocket flags, before the next connection is taken.
                    synchronized (this) {
                        isBusy = false;
                        startBusyTimestamp = -1;
                        workerThreadBusyTimeoutSeconds = httpdProperties.getMaxWorkerThreadBusyTimeoutSeconds();
                        startExecutionTimestamp = -1;
                        isWebSocketExecution = false;
                        isMaxWebSocketConnectTimeExpired = false;
                        processingInfo = "";
                        sinceIdleTimestamp = System.currentTimeMillis();
                        Thread.currentThread().setName(oldThreadName);
                    }
                }
            } // End while(true)
        } catch (Throwable t) {
            // Reached only by a Throwable escaping the per-connection handling; the finally block
            // below still removes the thread from the pool.
            log.message(10, "Fatal error in worker thread", t);
        } finally {
            // remove worker thread from pool - this thread is dying
            workerThreadPool.removeThreadFromPool(this);
        }
    }

    public boolean isBusy() {
        synchronized (this) {
            return isBusy;
        }
    }

    public long getStartBusyTimestamp() {
        synchronized (this) {
            return startBusyTimestamp;
        }
    }

    ////////
    // For custom busy timeout
    public void overrideWorkerThreadBusyTimeoutSeconds(int workerThreadBusyTimeoutSeconds) {
        // Stays in effect until the current connection ends, when run restores the property value.
        this.workerThreadBusyTimeoutSeconds = workerThreadBusyTimeoutSeconds;
    }

    public int getWorkerThreadBusyTimeoutSeconds() {
        return workerThreadBusyTimeoutSeconds;
    }

    public boolean isExecuting() {
        synchronized (this) {
            // Any value other than -1, as stored by setStartExecutionTimestamp, counts as
            // executing.
            return (startExecutionTimestamp != -1);
        }
    }

    public long getStartExecutionTimestamp() {
        synchronized (this) {
            return startExecutionTimestamp;
        }
    }

    protected void setStartExecutionTimestamp(long startExecutionTimestamp) {
        // Not synchronized, but the field is volatile, so readers see the new value; run resets it
        // to -1 after each request.
        this.startExecutionTimestamp = startExecutionTimestamp;
    }

    ////////
    // For custom execution timeout
    public void overrideWorkerThreadExecutionTimeoutSeconds(int workerThreadExecutionTimeoutSeconds) {
        // Stays in effect only until the current request finishes, when run restores the property
        // value.
        this.workerThreadExecutionTimeoutSeconds = workerThreadExecutionTimeoutSeconds;
    }

    public int getWorkerThreadExecutionTimeoutSeconds() {
        return workerThreadExecutionTimeoutSeconds;
    }

    ////////
    // WebSocket
    public boolean isWebSocketExecution() {
        return isWebSocketExecution;
    }

    protected void setWebSocketExecution() {
        // Once set, run stops reading requests on this connection after the current one and clears
        // the flag on close.
        isWebSocketExecution = true;
    }

    public boolean isMaxWebSocketConnectTimeExpired() {
        return isMaxWebSocketConnectTimeExpired;
    }

    public void setMaxWebSocketConnectTimeExpired() {
        this.isMaxWebSocketConnectTimeExpired = true;
    }

    public long getSinceIdleTimestamp() {
        synchronized (this) {
            return sinceIdleTimestamp;
        }
    }

    public String getProcessingInfo() {
        synchronized (this) {
            return processingInfo;
        }
    }

    protected void setProcessingInfo(String processingInfo) {
        synchronized (this) {
            this.processingInfo = processingInfo;
        }
    }

    public HTTPdConnection getConnection() {
        // Not synchronized; may return a closed connection while the thread is idle.
        return connection;
    }

    public String calcSHA256(String sourceText) {
        try {
            // UTF-8 is always supported by Java, so the exception path is not expected to run.
            return calcSHA256(sourceText.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // This should not happen on UTF-8
            throw new RuntimeException(e);
        }
    }

    public String calcSHA256(byte[] hashSource) {
        // Locks the shared digest and resets it first, so partial input from an earlier call is
        // discarded before hashing.
        synchronized (sha256Digest) {
            sha256Digest.reset();
            return HTTPdUtils.bytesToHex(sha256Digest.digest(hashSource));
        }
    }

    public Random getWebSocketRandom() {
        // The same instance is returned on every call for the life of the thread.
        return webSocketRandom;
    }

} // End class HTTPdWorkerThread
