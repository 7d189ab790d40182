/*
 * Enforces per-client-IP abuse limits for the HTTP server and also runs as a background
 * housekeeping thread. Request-handling code calls the verify methods to accept or refuse
 * connections, HTTP requests and WebSocket frames, and calls the report methods to record
 * misbehaviour. Each call bumps a per-IP counter in a time-frame map of its own; once the count
 * passes a configured limit, the IP goes into the shared dynamic blacklist with an expiry time.
 * The run loop clears each time-frame map when its window elapses, drops expired blacklist entries
 * every 10 seconds and closes rejected sockets after a configured delay, while getJsonObject
 * exports totals, blacklist contents and per-reason statistics.
 */
package com.belrora.qahttpd;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocket;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * Its run loop is the only code here that clears the time-frame maps, expires dynamic blacklist
 * entries and closes rejected sockets. Without that loop running, counters only grow, blacklisted
 * IPs stay listed until clearIpBlacklistMap, and rejected sockets stay queued.
 */
public class HTTPdSecurityIpBlacklistThread extends Thread {
    /**
     * Every report method passes this as the log source together with its message; the verify
     * methods and the run loop log without it.
     */
    public static final String THREAD_NAME = "IP Security";

    /**
     * Mutable per-IP count stored as a value in the time-frame maps. Lookup, increment and read
     * all happen under the lock of the owning map, so one instance is updated in place instead of
     * being put back into the map on every event.
     */
    private class RequestCounter {
        /**
         * Events for one IP in the current window. It starts at 1 when the IP is first seen and is
         * reset only when run clears the whole map.
         */
        volatile long value;
    }
    /**
     * Per-reason statistics held in ipBlacklistReasonMap, written only by
     * addToIpBlacklistReasonMap and read by getJsonObject.
     */
    private class BlacklistReasonCounter {
        /**
         * How many times an IP was newly added to the dynamic blacklist for this reason; an event
         * for an IP that is already listed does not count again.
         */
        volatile long value;
        /**
         * Most recent IP blacklisted for this reason; each new addition for the same reason
         * overwrites it.
         */
        volatile String lastBlockedIP;
        volatile long lastBlockedTime;
        /**
         * Block time in seconds as configured at the last addition, so a later property change
         * shows here only after another IP is blocked for this reason.
         */
        volatile int blockingPeriodSeconds;
    }
    /**
     * Queue entry for a socket that verifySocketAccept refused; run closes the socket once more
     * than getSecurityRejectConnectionDelay milliseconds have passed since timeStamp.
     */
    private class SocketToClose {
        /**
         * Epoch milliseconds at the moment of rejection, compared with the current time on each
         * pass of run.
         */
        long timeStamp;
        Socket socket;
    }

    private volatile QAHTTPdContext httpdContext;
    /**
     * Limits, time frames and the enable flag are read through these getters on every call rather
     * than cached in fields.
     */
    private QAHTTPdProperties httpdProperties;
    private HTTPdLogAdapterInterface log = null;
    /**
     * Used only in verifySocketAccept, to count the open connections of one IP.
     */
    private HTTPdConnectionList httpdConnectionList;

    /**
     * HTTP requests per IP since the last clear. Keys are the address strings the callers pass in,
     * so two different strings for one host are counted separately.
     */
    private volatile HashMap<String,RequestCounter> httpRequestsTimeFrameMap = new HashMap<>();
    /**
     * Inbound WebSocket frames per IP since the last clear, checked by
     * verifyNumberOfReceivedWebSocketFrames.
     */
    private volatile HashMap<String,RequestCounter> inboundWebSocketFrameTimeFrameMap = new HashMap<>();

    /**
     * Dynamic blacklist keyed by IP string; each element carries its expiry timestamp and reason
     * code. Every access in this class is inside synchronized(ipBlacklistMap), and
     * addToIpBlacklistReasonMap is called while that lock is held, so the lock order is
     * ipBlacklistMap first, ipBlacklistReasonMap second.
     */
    private volatile HTTPdSecurityIpBlacklistMap ipBlacklistMap;
    /**
     * Configured static blacklist. It is checked only in verifySocketAccept, nothing here removes
     * its entries, and getIpBlacklistStaticMap hands out this same object.
     */
    private volatile HTTPdSecurityIpBlacklistStaticMap ipBlacklistStaticMap = new HTTPdSecurityIpBlacklistStaticMap();
    /**
     * Rejected sockets waiting for a delayed close, guarded by synchronized on the list itself;
     * new entries are added at the head.
     */
    private volatile LinkedList<SocketToClose> socketToCloseList = new LinkedList<>();

    /**
     * Each of the following counter maps belongs to one report method, is compared with its own
     * configured limit and is cleared by run on its own time frame.
     */
    private volatile HashMap<String,RequestCounter> tooLargeRequestsTimeFrameMap = new HashMap<>();
    private volatile HashMap<String,RequestCounter> tooLargeInboundWebSocketTrafficTimeFrameMap = new HashMap<>();
    private volatile HashMap<String,RequestCounter> tooLargeInboundWebSocketPayloadTimeFrameMap = new HashMap<>();
    private volatile HashMap<String,RequestCounter> invalidRequestsTimeFrameMap = new HashMap<>();
    private volatile HashMap<String,RequestCounter> unwantedWebSocketFramesTimeFrameMap = new HashMap<>();
    private volatile HashMap<String,RequestCounter> unauthorizedWebSocketAccessTimeFrameMap = new HashMap<>();
    private volatile HashMap<String,RequestCounter> invalidAnonymousSesssionsTimeFrameMap = new HashMap<>();
    private volatile HashMap<String,RequestCounter> authenticationFailuresTimeFrameMap = new HashMap<>();
    private volatile HashMap<String,RequestCounter> invalidAuthenticatedSesssionsTimeFrameMap = new HashMap<>();
    private volatile HashMap<String,RequestCounter> anonymousFormSubmitTimeFrameMap = new HashMap<>();
    private volatile HashMap<String,RequestCounter> authenticatedFormSubmitTimeFrameMap = new HashMap<>();
    /**
     * Keyed by the integer reason code of HTTPdSecurityIpBlacklistElement; getJsonObject lists the
     * keys in ascending numeric order.
     */
    private volatile HashMap<Integer,BlacklistReasonCounter> ipBlacklistReasonMap = new HashMap<>();

    // Current statistics and global counters
    private volatile AtomicLong sumTooManyOpenConnections = new AtomicLong();
    /**
     * Running totals since construction; nothing in this class resets them. Being AtomicLong, they
     * can be incremented by any request thread and read by getJsonObject without a lock.
     */
    private volatile AtomicLong sumAcceptClientConnections = new AtomicLong();
    private volatile AtomicLong sumRejectClientConnections = new AtomicLong();
    private volatile AtomicLong sumTooManyHttpRequests = new AtomicLong();
    private volatile AtomicLong sumAcceptHttpRequests = new AtomicLong();
    private volatile AtomicLong sumRejectHttpRequests = new AtomicLong();
    private volatile AtomicLong sumTooLargeHttpRequests = new AtomicLong();
    private volatile AtomicLong sumAcceptWebSocketFrames = new AtomicLong();
    private volatile AtomicLong sumRejectWebSocketFrames = new AtomicLong();
    private volatile AtomicLong sumTooManyInboundWebSocketFrames = new AtomicLong();
    private volatile AtomicLong sumTooLargeInboundWebSocketTraffic = new AtomicLong();
    private volatile AtomicLong sumTooLargeInboundWebSocketPayload = new AtomicLong();
    private volatile AtomicLong sumInvalidHttpRequests = new AtomicLong();
    private volatile AtomicLong sumUnwantedWebSocketFrames = new AtomicLong();
    private volatile AtomicLong sumRejectClosedSockets = new AtomicLong();
    private volatile AtomicLong sumUnauthorizedWebSocketAccess = new AtomicLong();
    private volatile AtomicLong sumInvalidAnonymousSessions = new AtomicLong();
    private volatile AtomicLong sumTooManyAnonymousSessions = new AtomicLong();
    private volatile AtomicLong sumAnonymousSessionUserAgentChanged = new AtomicLong();
    private volatile AtomicLong sumIPsPerAnonymousSessionExceeded = new AtomicLong();
    private volatile AtomicLong sumAuthenticationFailures = new AtomicLong();
    private volatile AtomicLong sumInvalidAuthenticatedSessions = new AtomicLong();
    private volatile AtomicLong sumTooManyAuthenticatedSessions = new AtomicLong();
    private volatile AtomicLong sumAuthenticatedSessionUserAgentChanged = new AtomicLong();
    private volatile AtomicLong sumIPsPerAuthenticatedSessionExceeded = new AtomicLong();
    private volatile AtomicLong sumTooManyAnonymousFormSubmit = new AtomicLong();
    private volatile AtomicLong sumTooManyAuthenticatedFormSubmit = new AtomicLong();

    /**
     * Captures the properties, logger and connection list once and creates the dynamic blacklist
     * from the same context; the constructor does not start the thread.
     */
    protected HTTPdSecurityIpBlacklistThread (QAHTTPdContext httpdContext) {
        this.httpdContext = httpdContext;
        this.httpdProperties = httpdContext.getProperties();
        this.log = this.httpdProperties.getLogAdapter();
        this.httpdConnectionList = this.httpdContext.getConnectionList();
        this.ipBlacklistMap = new HTTPdSecurityIpBlacklistMap(httpdContext);
    }

    /**
     * Lifts every dynamic block at once, before expiry. The time-frame counters are left
     * untouched, so an IP whose count is still above a limit is blacklisted again on its next
     * counted event within the same window.
     */
    protected void clearIpBlacklistMap() {
        synchronized (this.ipBlacklistMap) {
            this.ipBlacklistMap.clear();
        }
    }

    /**
     * Returns the live static blacklist object; verifySocketAccept synchronizes on this same
     * object while it queries it.
     */
    protected HTTPdSecurityIpBlacklistStaticMap getIpBlacklistStaticMap() {
        return (this.ipBlacklistStaticMap);
    }

    /**
     * Gate for each new HTTP request. It returns false if the IP is on the dynamic blacklist, or
     * if this request pushes the IP's count in the current window above
     * getSecurityMaxRequestsPerIpLimit. Example with a limit of 100: requests 1 to 100 in one
     * window pass, request 101 blacklists the IP and returns false, and later requests are refused
     * by the blacklist check without the counter moving until the entry expires.
     */
    protected boolean verifyNewHttpRequest (String clientIpAddress) {
        // With the feature switched off every request is accepted, and neither the counter nor the
        // accept and reject totals change.
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return (true);
        }
        boolean requestAccepted = true;

        // A blacklisted IP is refused before counting, so its counter does not keep climbing while
        // it is blocked.
        synchronized (this.ipBlacklistMap) {
            if (this.ipBlacklistMap.containsKey(clientIpAddress)) {
                requestAccepted = false;
            }
        }
        if (requestAccepted) {
            // Check the counters of normal requests in the time frame specified
            long reqCounter;
            // Lookup, create-or-increment and read share one critical section, so concurrent
            // requests from one IP each see a distinct count. The value is copied to a local so
            // the limit comparison runs after the lock is released.
            synchronized (this.httpRequestsTimeFrameMap) {
                RequestCounter requestCounter = this.httpRequestsTimeFrameMap.get(clientIpAddress);
                // The first event for an IP creates its counter at 1; the map grows by one entry
                // per distinct IP until the next clear.
                if (requestCounter == null) {
                    requestCounter = new RequestCounter();
                    requestCounter.value = 1;
                    this.httpRequestsTimeFrameMap.put(clientIpAddress, requestCounter);
                } else {
                    requestCounter.value++;
                }
                reqCounter = requestCounter.value;
            }
            // Strictly greater than, so a limit of N allows exactly N requests per window. With a
            // limit of 0 the first request in a window already trips it.
            if (reqCounter > this.httpdProperties.getSecurityMaxRequestsPerIpLimit()) {
                // Limit of normal requests in the time frame reached
                // Add this IP to the dynamic IP blacklist if not already done
                synchronized (this.ipBlacklistMap) {
                    // Checked again under the lock because another thread may have blacklisted the
                    // IP since the check at the top. Without this check the entry would be
                    // replaced with a later expiry, and the reason statistics and the log would
                    // record the IP twice.
                    if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                        // Expiry is now plus the block time in seconds, converted to milliseconds;
                        // the 1000L literal keeps the product in long arithmetic. Example: a block
                        // time of 300 at now = 1,000,000 gives 1,300,000, and run removes the
                        // entry on its first sweep after that moment.
                        long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                        HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_REQUESTS);
                        this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                        addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                        this.log.message(8, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
                    }
                }
                // Counted for every request over the limit in this window, not only for the
                // request that created the blacklist entry.
                this.sumTooManyHttpRequests.incrementAndGet();
                requestAccepted = false;
            }
        }
        // While the feature is enabled, each call adds to exactly one of these two totals.
        if (requestAccepted) {
            this.sumAcceptHttpRequests.incrementAndGet();
        } else {
            this.sumRejectHttpRequests.incrementAndGet();
        }
        return (requestAccepted);
    }

    /**
     * Same scheme as verifyNewHttpRequest, applied to inbound WebSocket frames with its own map,
     * limit and reason code. It changes no accept or reject totals; those move only through
     * incrementAcceptedInboundWebSocketFrames and incrementRejectedInboundWebSocketFrames.
     */
    protected boolean verifyNumberOfReceivedWebSocketFrames (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return (true);
        }
        boolean frameAccepted = true;
        synchronized (this.ipBlacklistMap) {
            if (this.ipBlacklistMap.containsKey(clientIpAddress)) {
                frameAccepted = false;
            }
        }
        // Frames are counted only while the IP is not blacklisted, as for HTTP requests.
        if (frameAccepted) {
            // Check the counters of inbound frames in the time frame specified
            long reqCounter;
            synchronized (this.inboundWebSocketFrameTimeFrameMap) {
                RequestCounter requestCounter = this.inboundWebSocketFrameTimeFrameMap.get(clientIpAddress);
                if (requestCounter == null) {
                    requestCounter = new RequestCounter();
                    requestCounter.value = 1;
                    this.inboundWebSocketFrameTimeFrameMap.put(clientIpAddress, requestCounter);
                } else {
                    requestCounter.value++;
                }
                reqCounter = requestCounter.value;
            }
            // Example with a limit of 1000: the 1001st frame in the current window blacklists the
            // IP, and this frame and later ones return false.
            if (reqCounter > this.httpdProperties.getSecurityMaxInboundWebSocketFramesPerIpLimit()) {
                // Limit of inbound frames in the time frame reached
                // Add this IP to the dynamic IP blacklist if not already done
                synchronized (this.ipBlacklistMap) {
                    if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                        long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                        HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_INBOUND_WEBSOCKET_FRAMES);
                        this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                        addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                        this.log.message(8, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
                    }
                }
                this.sumTooManyInboundWebSocketFrames.incrementAndGet();
                frameAccepted = false;
            }
        }
        // Only sumTooManyInboundWebSocketFrames changes here, and only on the over-limit path.
        return (frameAccepted);
    }

    /**
     * No enable check, so this total rises even while IP blacklisting is switched off.
     */
    protected void incrementAcceptedInboundWebSocketFrames() {
        this.sumAcceptWebSocketFrames.incrementAndGet();
    }

    /**
     * Like the accepted counterpart, this counts without looking at the enable flag.
     */
    protected void incrementRejectedInboundWebSocketFrames() {
        this.sumRejectWebSocketFrames.incrementAndGet();
    }

    /**
     * Gate for a newly accepted socket. Checks run in order: static blacklist, dynamic blacklist,
     * then the IP's open-connection count, and the first failure decides. A refused socket is not
     * closed here but queued, so run closes it after getSecurityRejectConnectionDelay
     * milliseconds; the caller gets false.
     */
    protected boolean verifySocketAccept (Socket s) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return (true);
        }
        boolean socketAccepted = true;
        // getHostAddress yields the numeric text form of the remote address without a name lookup;
        // this string is the key for both blacklists.
        String socketIpAddress = ((InetSocketAddress)s.getRemoteSocketAddress()).getAddress().getHostAddress();

        // Check static IP blacklist
        synchronized (this.ipBlacklistStaticMap) {
            // A static-blacklist hit rejects only this socket; it adds nothing to the dynamic
            // blacklist or the reason statistics.
            if (this.ipBlacklistStaticMap.ipInBlacklist(socketIpAddress)) {
                socketAccepted = false;
            }
        }
        // The dynamic blacklist is consulted only when the static check passed.
        if (socketAccepted) {
            // Check dynamic IP blacklist
            synchronized (this.ipBlacklistMap) {
                if (this.ipBlacklistMap.containsKey(socketIpAddress)) {
                    socketAccepted = false;
                }
            }
        }
        // The connection count is consulted only when neither blacklist matched.
        if (socketAccepted) {
            // Check maximum number of open connections for that IP
            int openConnectionsOfIp = this.httpdConnectionList.getConnectionsOfIpCount(socketIpAddress);
            // Strictly greater than: with a limit of 10, a reported count of 11 blacklists the IP
            // and refuses this socket, while a count of 10 passes.
            if (openConnectionsOfIp > this.httpdProperties.getSecurityMaxConnectionsPerIpLimit()) {
                // Reached limit of open connections for this IP
                // Add this IP to the dynamic IP blacklist if not already done
                synchronized (this.ipBlacklistMap) {
                    if (!this.ipBlacklistMap.containsKey(socketIpAddress)) {
                        long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                        HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(socketIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_OPEN_CONNECTIONS);
                        this.ipBlacklistMap.put(socketIpAddress, blacklistElement);
                        addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), socketIpAddress);
                        this.log.message(8, "IP " + socketIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
                    }
                }
                // Counted on every socket refused for the connection limit, whether or not the IP
                // was already in the dynamic blacklist.
                this.sumTooManyOpenConnections.incrementAndGet();
                socketAccepted = false;
            }
        }
        // Every refusal path (static, dynamic or connection limit) ends here, so each refused
        // socket gets the same delayed close.
        if (!socketAccepted) {
            SocketToClose socketToClose = new SocketToClose();
            // The rejection time is stamped before the socket is queued, so the delay in run
            // counts from this moment.
            socketToClose.timeStamp = System.currentTimeMillis();
            socketToClose.socket = s;
            synchronized (this.socketToCloseList) {
                // Newest entries go to the head. run scans the whole list on each pass, so the
                // order affects only the iteration order, not which sockets are due.
                this.socketToCloseList.addFirst(socketToClose);
            }
        }
        // When enabled, each socket adds to exactly one of the accept and reject totals; when
        // disabled, neither changes.
        if (socketAccepted) {
            this.sumAcceptClientConnections.incrementAndGet();
        } else {
            this.sumRejectClientConnections.incrementAndGet();
        }
        return (socketAccepted);
    }

    /**
     * Records one oversized HTTP request from the IP. The global total rises on every call while
     * the feature is enabled, but the IP is blacklisted only once its count in the current window
     * exceeds getSecurityRequestSizeLimitExceededPerIpLimit. The method returns nothing, so it
     * does not itself refuse the request in hand.
     */
    protected void reportTooLargeHttpRequest (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        this.sumTooLargeHttpRequests.incrementAndGet();
        long tlCounter;
        // Same create-or-increment step as in the verify methods, on this report's own map and
        // lock.
        synchronized (this.tooLargeRequestsTimeFrameMap) {
            RequestCounter tooLargeCounter = this.tooLargeRequestsTimeFrameMap.get(clientIpAddress);
            if (tooLargeCounter == null) {
                tooLargeCounter = new RequestCounter();
                tooLargeCounter.value = 1;
                this.tooLargeRequestsTimeFrameMap.put(clientIpAddress, tooLargeCounter);
            } else {
                tooLargeCounter.value++;
            }
            tlCounter = tooLargeCounter.value;
        }
        // Example with a limit of 3: the first three oversized requests in one window only count,
        // and the fourth blacklists the IP.
        if (tlCounter > this.httpdProperties.getSecurityRequestSizeLimitExceededPerIpLimit()) {
            // Add this IP to the dynamic IP blacklist if not already done
            synchronized (this.ipBlacklistMap) {
                // Guards against a second blacklist entry and a double count in the reason
                // statistics when the IP is already listed.
                if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                    long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                    HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_TOO_LARGE_REQUESTS);
                    this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                    addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                    this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
                }
            }
        }
    }

    /**
     * Same pattern for excessive inbound WebSocket traffic from one IP, with its own counter map,
     * limit, window and reason code. The total counts every report, not only those that lead to
     * blacklisting.
     */
    protected void reportTooLargeInboundWebSocketTraffic (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        this.sumTooLargeInboundWebSocketTraffic.incrementAndGet();
        long tlCounter;
        synchronized (this.tooLargeInboundWebSocketTrafficTimeFrameMap) {
            RequestCounter tooLargeCounter = this.tooLargeInboundWebSocketTrafficTimeFrameMap.get(clientIpAddress);
            if (tooLargeCounter == null) {
                tooLargeCounter = new RequestCounter();
                tooLargeCounter.value = 1;
                this.tooLargeInboundWebSocketTrafficTimeFrameMap.put(clientIpAddress, tooLargeCounter);
            } else {
                tooLargeCounter.value++;
            }
            tlCounter = tooLargeCounter.value;
        }
        // The count is compared with getSecurityInboundWebSocketTrafficLimitExceededPerIpLimit
        // and, as elsewhere, must strictly exceed it.
        if (tlCounter > this.httpdProperties.getSecurityInboundWebSocketTrafficLimitExceededPerIpLimit()) {
            // Add this IP to the dynamic IP blacklist if not already done
            synchronized (this.ipBlacklistMap) {
                if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                    long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                    HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_TOO_LARGE_INBOUND_WEBSOCKET_TRAFFIC);
                    this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                    addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                    this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
                }
            }
        }
    }

    /**
     * Same pattern for single inbound WebSocket payloads that were too large, tracked apart from
     * the traffic reports above with their own limit and window.
     */
    protected void reportTooLargeInboundWebSocketPayload (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        this.sumTooLargeInboundWebSocketPayload.incrementAndGet();
        long tlCounter;
        synchronized (this.tooLargeInboundWebSocketPayloadTimeFrameMap) {
            RequestCounter tooLargeCounter = this.tooLargeInboundWebSocketPayloadTimeFrameMap.get(clientIpAddress);
            if (tooLargeCounter == null) {
                tooLargeCounter = new RequestCounter();
                tooLargeCounter.value = 1;
                this.tooLargeInboundWebSocketPayloadTimeFrameMap.put(clientIpAddress, tooLargeCounter);
            } else {
                tooLargeCounter.value++;
            }
            tlCounter = tooLargeCounter.value;
        }
        // A payload report and a traffic report from the same IP fill separate counters, so
        // neither adds toward the other's limit.
        if (tlCounter > this.httpdProperties.getSecurityInboundWebSocketPayloadLimitExceededPerIpLimit()) {
            // Add this IP to the dynamic IP blacklist if not already done
            synchronized (this.ipBlacklistMap) {
                if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                    long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                    HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_TOO_LARGE_INBOUND_WEBSOCKET_PAYLOAD);
                    this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                    addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                    this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
                }
            }
        }
    }

    /**
     * Counts malformed or otherwise invalid HTTP requests per IP and blacklists the IP once the
     * count in the window exceeds getSecurityMaxInvalidRequestsPerIpLimit.
     */
    protected void reportInvalidHttpRequest (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        this.sumInvalidHttpRequests.incrementAndGet();
        long brCounter;
        synchronized (this.invalidRequestsTimeFrameMap) {
            RequestCounter badRequestCounter = this.invalidRequestsTimeFrameMap.get(clientIpAddress);
            if (badRequestCounter == null) {
                badRequestCounter = new RequestCounter();
                badRequestCounter.value = 1;
                this.invalidRequestsTimeFrameMap.put(clientIpAddress, badRequestCounter);
            } else {
                badRequestCounter.value++;
            }
            brCounter = badRequestCounter.value;
        }
        // Example with a limit of 5 and a 60-second window: six invalid requests within one window
        // blacklist the IP, while five before a clear and five after it do not.
        if (brCounter > this.httpdProperties.getSecurityMaxInvalidRequestsPerIpLimit()) {
            // Add this IP to the dynamic IP blacklist if not already done
            synchronized (this.ipBlacklistMap) {
                if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                    long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                    HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_INVALID_REQUESTS);
                    this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                    addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                    this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
                }
            }
        }
    }

    /**
     * Counts WebSocket frames the server did not want from the IP and blacklists it past
     * getSecurityMaxUnwantedWebSocketFramesPerIpLimit within the window.
     */
    protected void reportUnwantedWebSocketFrame (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        this.sumUnwantedWebSocketFrames.incrementAndGet();
        long ufCounter;
        synchronized (this.unwantedWebSocketFramesTimeFrameMap) {
            RequestCounter unwantedFrameCounter = this.unwantedWebSocketFramesTimeFrameMap.get(clientIpAddress);
            if (unwantedFrameCounter == null) {
                unwantedFrameCounter = new RequestCounter();
                unwantedFrameCounter.value = 1;
                this.unwantedWebSocketFramesTimeFrameMap.put(clientIpAddress, unwantedFrameCounter);
            } else {
                unwantedFrameCounter.value++;
            }
            ufCounter = unwantedFrameCounter.value;
        }
        // Reports from an IP that is already blacklisted still raise this counter and the total,
        // but the containsKey check below leaves its entry and expiry unchanged.
        if (ufCounter > this.httpdProperties.getSecurityMaxUnwantedWebSocketFramesPerIpLimit()) {
            // Add this IP to the dynamic IP blacklist if not already done
            synchronized (this.ipBlacklistMap) {
                if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                    long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                    HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_UNWANTED_WEBSOCKET_FRAMES);
                    this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                    addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                    this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
                }
            }
        }
    }

    /**
     * Counts WebSocket access attempts without authorization per IP, using the same
     * count-then-blacklist steps with its own limit and window.
     */
    protected void reportUnauthorizedWebSocketAccess (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        this.sumUnauthorizedWebSocketAccess.incrementAndGet();
        long uaCounter;
        synchronized (this.unauthorizedWebSocketAccessTimeFrameMap) {
            RequestCounter unauthorizedAccessCounter = this.unauthorizedWebSocketAccessTimeFrameMap.get(clientIpAddress);
            if (unauthorizedAccessCounter == null) {
                unauthorizedAccessCounter = new RequestCounter();
                unauthorizedAccessCounter.value = 1;
                this.unauthorizedWebSocketAccessTimeFrameMap.put(clientIpAddress, unauthorizedAccessCounter);
            } else {
                unauthorizedAccessCounter.value++;
            }
            uaCounter = unauthorizedAccessCounter.value;
        }
        // Strictly greater than the configured limit; a limit of 0 blacklists on the first report
        // in a window.
        if (uaCounter > this.httpdProperties.getSecurityMaxUnauthorizedWebSocketAccessPerIpLimit()) {
            // Add this IP to the dynamic IP blacklist if not already done
            synchronized (this.ipBlacklistMap) {
                if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                    long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                    HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_UNAUTHORIZED_WEBSOCKET_ACCESS);
                    this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                    addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                    this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
                }
            }
        }
    }

    /**
     * Counts requests carrying an invalid anonymous session per IP and blacklists past
     * getSecurityMaxInvalidAnonymousSessionsPerIpLimit within the window.
     */
    protected void reportInvalidAnonymousSessionRequest (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        this.sumInvalidAnonymousSessions.incrementAndGet();
        long iaCounter;
        synchronized (this.invalidAnonymousSesssionsTimeFrameMap) {
            RequestCounter invalidSessionsCounter = this.invalidAnonymousSesssionsTimeFrameMap.get(clientIpAddress);
            if (invalidSessionsCounter == null) {
                invalidSessionsCounter = new RequestCounter();
                invalidSessionsCounter.value = 1;
                this.invalidAnonymousSesssionsTimeFrameMap.put(clientIpAddress, invalidSessionsCounter);
            } else {
                invalidSessionsCounter.value++;
            }
            iaCounter = invalidSessionsCounter.value;
        }
        // The over-limit path adds nothing to a total here; sumInvalidAnonymousSessions was
        // already raised for every report above.
        if (iaCounter > this.httpdProperties.getSecurityMaxInvalidAnonymousSessionsPerIpLimit()) {
            // Add this IP to the dynamic IP blacklist if not already done
            synchronized (this.ipBlacklistMap) {
                if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                    long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                    HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_INVALID_ANONYMOUS_SESSIONS);
                    this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                    addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                    this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
                }
            }
        }
    }

    /**
     * There is no counter or threshold here: any call while the feature is enabled blacklists the
     * IP at once unless it is already listed. The total rises on every call, including repeated
     * calls for an IP that is already blocked.
     */
    protected void reportTooManyAnonymousSessions (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        this.sumTooManyAnonymousSessions.incrementAndGet();
        // Add this IP to the dynamic IP blacklist if not already done
        synchronized (this.ipBlacklistMap) {
            // Only the first report for an unlisted IP creates an entry; later reports during the
            // block do not extend its expiry.
            if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_ANONYMOUS_SESSIONS);
                this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
            }
        }
    }

    /**
     * Immediate blacklisting, without a counter, when an anonymous session's user agent changed,
     * reported for the given IP.
     */
    protected void reportAnonymousSessionUserAgentChanged (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        this.sumAnonymousSessionUserAgentChanged.incrementAndGet();
        // Add this IP to the dynamic IP blacklist if not already done
        synchronized (this.ipBlacklistMap) {
            if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_ANONYMOUS_SESSION_USER_AGENT_CHANGE);
                this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
            }
        }
    }

    /**
     * Immediate blacklisting, without a counter, when an anonymous session exceeded the number of
     * remote IPs allowed; the IP passed in is the one blocked.
     */
    protected void reportTooManyAnonymousSessionIPs (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        this.sumIPsPerAnonymousSessionExceeded.incrementAndGet();
        // Add this IP to the dynamic IP blacklist if not already done
        synchronized (this.ipBlacklistMap) {
            if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_REMOTE_IPS_OF_ANONYMOUS_SESSION);
                this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
            }
        }
    }

    /**
     * Counts failed authentications per IP and blacklists the IP once the count in the window
     * exceeds getSecurityMaxAuthenticationFailuresPerIpLimit.
     */
    protected void reportAuthenticationFailure (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        this.sumAuthenticationFailures.incrementAndGet();
        long iaCounter;
        synchronized (this.authenticationFailuresTimeFrameMap) {
            RequestCounter invalidAuthenticationsCounter = this.authenticationFailuresTimeFrameMap.get(clientIpAddress);
            if (invalidAuthenticationsCounter == null) {
                invalidAuthenticationsCounter = new RequestCounter();
                invalidAuthenticationsCounter.value = 1;
                this.authenticationFailuresTimeFrameMap.put(clientIpAddress, invalidAuthenticationsCounter);
            } else {
                invalidAuthenticationsCounter.value++;
            }
            iaCounter = invalidAuthenticationsCounter.value;
        }
        // Example with a limit of 10: the eleventh failure within one window blocks the IP for
        // getSecurityIpBlacklistBlockTime seconds; a clear of the window before that resets the
        // count to zero.
        if (iaCounter > this.httpdProperties.getSecurityMaxAuthenticationFailuresPerIpLimit()) {
            // Add this IP to the dynamic IP blacklist if not already done
            synchronized (this.ipBlacklistMap) {
                if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                    long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                    HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_AUTHENTICATION_FAILURES);
                    this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                    addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                    this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
                }
            }
        }
    }

    /**
     * Counterpart of reportInvalidAnonymousSessionRequest for authenticated sessions, with its own
     * map, limit, window and reason code.
     */
    protected void reportInvalidAuthenticatedSessionRequest (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        this.sumInvalidAuthenticatedSessions.incrementAndGet();
        long iaCounter;
        synchronized (this.invalidAuthenticatedSesssionsTimeFrameMap) {
            RequestCounter invalidSessionsCounter = this.invalidAuthenticatedSesssionsTimeFrameMap.get(clientIpAddress);
            if (invalidSessionsCounter == null) {
                invalidSessionsCounter = new RequestCounter();
                invalidSessionsCounter.value = 1;
                this.invalidAuthenticatedSesssionsTimeFrameMap.put(clientIpAddress, invalidSessionsCounter);
            } else {
                invalidSessionsCounter.value++;
            }
            iaCounter = invalidSessionsCounter.value;
        }
        if (iaCounter > this.httpdProperties.getSecurityMaxInvalidAuthenticatedSessionsPerIpLimit()) {
            // Add this IP to the dynamic IP blacklist if not already done
            synchronized (this.ipBlacklistMap) {
                if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                    long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                    HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_INVALID_AUTHENTICATED_SESSIONS);
                    this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                    addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                    this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
                }
            }
        }
    }

    /**
     * Immediate blacklisting, without a counter, for too many authenticated sessions; the total
     * rises on every call while the feature is enabled.
     */
    protected void reportTooManyAuthenticatedSessions (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        this.sumTooManyAuthenticatedSessions.incrementAndGet();
        // Add this IP to the dynamic IP blacklist if not already done
        synchronized (this.ipBlacklistMap) {
            if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_AUTHENTICATED_SESSIONS);
                this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
            }
        }
    }

    /**
     * Immediate blacklisting, without a counter, when an authenticated session's user agent
     * changed.
     */
    protected void reportAuthenticatedSessionUserAgentChanged (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        this.sumAuthenticatedSessionUserAgentChanged.incrementAndGet();
        // Add this IP to the dynamic IP blacklist if not already done
        synchronized (this.ipBlacklistMap) {
            if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_AUTHENTICATED_SESSION_USER_AGENT_CHANGE);
                this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
            }
        }
    }

    /**
     * Immediate blacklisting, without a counter, when an authenticated session exceeded its
     * allowed number of remote IPs.
     */
    protected void reportTooManyAuthenticatedSessionIPs (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        this.sumIPsPerAuthenticatedSessionExceeded.incrementAndGet();
        // Add this IP to the dynamic IP blacklist if not already done
        synchronized (this.ipBlacklistMap) {
            if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_REMOTE_IPS_OF_AUTHENTICATED_SESSION);
                this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
            }
        }
    }

    /**
     * Counts anonymous form submissions per IP. Unlike most report methods, no total is raised per
     * call; only submissions above getSecurityMaxAnonymousFormSubmitPerIpLimit are counted
     * globally.
     */
    protected void reportAnonymousFormSubmit (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        long reqCounter;
        synchronized (this.anonymousFormSubmitTimeFrameMap) {
            RequestCounter requestCounter = this.anonymousFormSubmitTimeFrameMap.get(clientIpAddress);
            if (requestCounter == null) {
                requestCounter = new RequestCounter();
                requestCounter.value = 1;
                this.anonymousFormSubmitTimeFrameMap.put(clientIpAddress, requestCounter);
            } else {
                requestCounter.value++;
            }
            reqCounter = requestCounter.value;
        }
        // Example with a limit of 5: submissions 6, 7 and 8 in one window each raise the total,
        // while only submission 6 creates the blacklist entry.
        if (reqCounter > this.httpdProperties.getSecurityMaxAnonymousFormSubmitPerIpLimit()) {
            // Add this IP to the dynamic IP blacklist if not already done
            synchronized (this.ipBlacklistMap) {
                if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                    long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                    HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_ANONYMOUS_FORM_SUBMIT);
                    this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                    addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                    this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
                }
            }
            // Raised on every over-limit submission in the window, including those from an IP
            // already blacklisted, because this method does not check the blacklist before
            // counting.
            this.sumTooManyAnonymousFormSubmit.incrementAndGet();
        }
    }

    /**
     * Same counting and blacklisting as reportAnonymousFormSubmit, on a separate map with its own
     * limit, window and reason code for authenticated submissions.
     */
    protected void reportAuthenticatedFormSubmit (String clientIpAddress) {
        if (!this.httpdProperties.isSecurityIpBlacklistEnabled()) {
            return;
        }
        long reqCounter;
        synchronized (this.authenticatedFormSubmitTimeFrameMap) {
            RequestCounter requestCounter = this.authenticatedFormSubmitTimeFrameMap.get(clientIpAddress);
            if (requestCounter == null) {
                requestCounter = new RequestCounter();
                requestCounter.value = 1;
                this.authenticatedFormSubmitTimeFrameMap.put(clientIpAddress, requestCounter);
            } else {
                requestCounter.value++;
            }
            reqCounter = requestCounter.value;
        }
        if (reqCounter > this.httpdProperties.getSecurityMaxAuthenticatedFormSubmitPerIpLimit()) {
            // Add this IP to the dynamic IP blacklist if not already done
            synchronized (this.ipBlacklistMap) {
                if (!this.ipBlacklistMap.containsKey(clientIpAddress)) {
                    long blacklistRemoveTimestamp = System.currentTimeMillis() + (this.httpdProperties.getSecurityIpBlacklistBlockTime() * 1000L);
                    HTTPdSecurityIpBlacklistElement blacklistElement = new HTTPdSecurityIpBlacklistElement(clientIpAddress, blacklistRemoveTimestamp, HTTPdSecurityIpBlacklistElement.BLACKLIST_REASON_TOO_MANY_AUTHENTICATED_FORM_SUBMIT);
                    this.ipBlacklistMap.put(clientIpAddress, blacklistElement);
                    addToIpBlacklistReasonMap(blacklistElement.getBlacklistReason(), clientIpAddress);
                    this.log.message(8, THREAD_NAME, "IP " + clientIpAddress + " added to blacklist. Reason: " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistElement.getBlacklistReason()));
                }
            }
            // As with anonymous submissions, this counts each submission past the limit, not each
            // blacklisting.
            this.sumTooManyAuthenticatedFormSubmit.incrementAndGet();
        }
    }

    /**
     * Updates the per-reason statistics for one newly blacklisted IP. It is called only from
     * inside synchronized(ipBlacklistMap) blocks, so this nested lock fixes the order; code
     * holding ipBlacklistReasonMap must not then lock ipBlacklistMap.
     */
    private void addToIpBlacklistReasonMap (int blacklistReason, String clientIpAddress) {
        synchronized (this.ipBlacklistReasonMap) {
            BlacklistReasonCounter reasonCounter = this.ipBlacklistReasonMap.get(blacklistReason);
            // The first blacklisting for a reason code creates its entry; the reason map holds at
            // most one entry per distinct code ever used.
            if (reasonCounter == null) {
                reasonCounter = new BlacklistReasonCounter();
                reasonCounter.value = 1;
                reasonCounter.lastBlockedIP = clientIpAddress;
                reasonCounter.lastBlockedTime = System.currentTimeMillis();
                // Seconds, as read from the properties at this call, matching the block time just
                // used for the element's expiry unless the setting changed in between.
                reasonCounter.blockingPeriodSeconds = this.httpdProperties.getSecurityIpBlacklistBlockTime();
                this.ipBlacklistReasonMap.put(blacklistReason, reasonCounter);
            } else {
                // For a reason already seen, the count goes up by one and the last IP, time and
                // block period are overwritten.
                reasonCounter.value++;
                reasonCounter.lastBlockedIP = clientIpAddress;
                reasonCounter.lastBlockedTime = System.currentTimeMillis();
                reasonCounter.blockingPeriodSeconds = this.httpdProperties.getSecurityIpBlacklistBlockTime();
            }
        }
    }

    /**
     * Housekeeping loop polled every 10 ms. Each time-frame map has its own last-clear timestamp
     * and is cleared as a whole once its configured window in seconds has elapsed; then expired
     * blacklist entries are swept every 10 seconds, and queued rejected sockets past the reject
     * delay are closed. Clearing as a whole makes windows fixed rather than sliding: with a
     * 60-second window, 100 requests just before a clear and 100 just after are counted in
     * separate windows.
     */
    @Override
    public void run() {
        // All windows start when run begins, so each map is first cleared one full time frame
        // after thread start.
        long systemCurrentTime = System.currentTimeMillis();
        long lastTimeFrameMapClear = systemCurrentTime;

        long lastInboundWebSocketFrameTimeFrameMapClear = systemCurrentTime;
        long lastTooManyTooLargeMapClear = systemCurrentTime;
        long lastTooManyTooLargeInboundWebSocketTrafficMapClear = systemCurrentTime;
        long lastTooManyTooLargeInboundWebSocketPayloadMapClear = systemCurrentTime;
        long lastInvalidRequestsMapClear = systemCurrentTime;
        long lastUnwantedWebSocketFramesMapClear = systemCurrentTime;
        long lastUnauthorizedWebSocketAccessMapClear = systemCurrentTime;
        long lastInvalidAnonymousSessionsMapClear = systemCurrentTime;
        long lastAuthenticationFailuresMapClear = systemCurrentTime;
        long lastInvalidAuthenticatedSessionsMapClear = systemCurrentTime;
        long lastAnonymousFormSubmitTimeFrameMapClear = systemCurrentTime;
        long lastAuthenticatedFormSubmitTimeFrameMapClear = systemCurrentTime;
        // The blacklist sweep uses its own timestamp, independent of the time-frame windows.
        long lastBlacklistCheck = systemCurrentTime;

        // There is no exit condition. Any Throwable inside an iteration, including an
        // InterruptedException from sleep, is logged and the loop goes on with the next pass.
        while (true) {
            try {
                // The 10 ms pause bounds how late a window clear or a socket close can happen,
                // apart from the time the pass itself takes.
                Thread.currentThread().sleep(10);
                systemCurrentTime = System.currentTimeMillis();
                // The window length is read from the properties on every pass. A time frame of 0
                // makes this true each time, so the map is cleared roughly every 10 ms.
                if ((systemCurrentTime - lastTimeFrameMapClear) >= this.httpdProperties.getSecurityMaxRequestsPerIpTimeFrame() * 1000L) {
                    // Clear the requests in time frame map
                    synchronized (this.httpRequestsTimeFrameMap) {
                        this.httpRequestsTimeFrameMap.clear();
                    }
                    // The next window is timed from the moment this clear finished.
                    lastTimeFrameMapClear = System.currentTimeMillis();
                }
                // The clear and the timestamp update share one lock; request threads waiting on it
                // start again from a count of 1 in the new window.
                if ((systemCurrentTime - lastInboundWebSocketFrameTimeFrameMapClear) >= this.httpdProperties.getSecurityMaxInboundWebSocketFramesPerIpTimeFrame() * 1000L) {
                    // Clear the inbound Web Socket received frames in time frame map
                    synchronized (this.inboundWebSocketFrameTimeFrameMap) {
                        this.inboundWebSocketFrameTimeFrameMap.clear();
                        lastInboundWebSocketFrameTimeFrameMapClear = systemCurrentTime;
                    }
                }
                // Oversized HTTP request counts reset on their own window, which is independent of
                // the request-rate window above.
                if ((systemCurrentTime - lastTooManyTooLargeMapClear) >= this.httpdProperties.getSecurityRequestSizeLimitExceededPerIpTimeFrame() * 1000L) {
                    // Clear the too large request in time frame map
                    synchronized (this.tooLargeRequestsTimeFrameMap) {
                        this.tooLargeRequestsTimeFrameMap.clear();
                        lastTooManyTooLargeMapClear = systemCurrentTime;
                    }
                }
                if ((systemCurrentTime - lastTooManyTooLargeInboundWebSocketTrafficMapClear) >= this.httpdProperties.getSecurityInboundWebSocketTrafficLimitExceededPerIpTimeFrame() * 1000L) {
                    // Clear the too large inbound WebSocket traffic in time frame map
                    synchronized (this.tooLargeInboundWebSocketTrafficTimeFrameMap) {
                        this.tooLargeInboundWebSocketTrafficTimeFrameMap.clear();
                        lastTooManyTooLargeInboundWebSocketTrafficMapClear = systemCurrentTime;
                    }
                }
                if ((systemCurrentTime - lastTooManyTooLargeInboundWebSocketPayloadMapClear) >= this.httpdProperties.getSecurityInboundWebSocketPayloadLimitExceededPerIpTimeFrame() * 1000L) {
                    // Clear the too large inbound WebSocket payload in time frame map
                    synchronized (this.tooLargeInboundWebSocketPayloadTimeFrameMap) {
                        this.tooLargeInboundWebSocketPayloadTimeFrameMap.clear();
                        lastTooManyTooLargeInboundWebSocketPayloadMapClear = systemCurrentTime;
                    }
                }
                // Each remaining map follows the same compare, clear and restamp steps with its
                // own time-frame property.
                if ((systemCurrentTime - lastInvalidRequestsMapClear) >= this.httpdProperties.getSecurityMaxInvalidRequestsPerIpTimeFrame() * 1000L) {
                    // Clear the invalid requests in time frame map
                    synchronized (this.invalidRequestsTimeFrameMap) {
                        this.invalidRequestsTimeFrameMap.clear();
                        lastInvalidRequestsMapClear = systemCurrentTime;
                    }
                }
                if ((systemCurrentTime - lastUnwantedWebSocketFramesMapClear) >= this.httpdProperties.getSecurityMaxUnwantedWebSocketFramesPerIpTimeFrame() * 1000L) {
                    // Clear the unwanted WebSocket frames in time frame map
                    synchronized (this.unwantedWebSocketFramesTimeFrameMap) {
                        this.unwantedWebSocketFramesTimeFrameMap.clear();
                        lastUnwantedWebSocketFramesMapClear = systemCurrentTime;
                    }
                }
                if ((systemCurrentTime - lastUnauthorizedWebSocketAccessMapClear) >= this.httpdProperties.getSecurityMaxUnauthorizedWebSocketAccessPerIpTimeFrame() * 1000L) {
                    // Clear the unauthorized WebSocket access in time frame map
                    synchronized (this.unauthorizedWebSocketAccessTimeFrameMap) {
                        this.unauthorizedWebSocketAccessTimeFrameMap.clear();
                        lastUnauthorizedWebSocketAccessMapClear = systemCurrentTime;
                    }
                }
                if ((systemCurrentTime - lastInvalidAnonymousSessionsMapClear) >= this.httpdProperties.getSecurityMaxInvalidAnonymousSessionsPerIpTimeFrame() * 1000L) {
                    // Clear the invalid anonymous sessions in time frame map
                    synchronized (this.invalidAnonymousSesssionsTimeFrameMap) {
                        this.invalidAnonymousSesssionsTimeFrameMap.clear();
                        lastInvalidAnonymousSessionsMapClear = systemCurrentTime;
                    }
                }
                if ((systemCurrentTime - lastAuthenticationFailuresMapClear) >= this.httpdProperties.getSecurityMaxAuthenticationFailuresPerIpTimeFrame() * 1000L) {
                    // Clear the authentication failures in time frame map
                    synchronized (this.authenticationFailuresTimeFrameMap) {
                        this.authenticationFailuresTimeFrameMap.clear();
                        lastAuthenticationFailuresMapClear = systemCurrentTime;
                    }
                }
                if ((systemCurrentTime - lastInvalidAuthenticatedSessionsMapClear) >= this.httpdProperties.getSecurityMaxInvalidAuthenticatedSessionsPerIpTimeFrame() * 1000L) {
                    // Clear the invalid authenticated sessions in time frame map
                    synchronized (this.invalidAuthenticatedSesssionsTimeFrameMap) {
                        this.invalidAuthenticatedSesssionsTimeFrameMap.clear();
                        lastInvalidAuthenticatedSessionsMapClear = systemCurrentTime;
                    }
                }
                if ((systemCurrentTime - lastAnonymousFormSubmitTimeFrameMapClear) >= this.httpdProperties.getSecurityMaxAnonymousFormSubmitPerIpTimeFrame() * 1000L) {
                    // Clear the anonymous form submit in time frame map
                    synchronized (this.anonymousFormSubmitTimeFrameMap) {
                        this.anonymousFormSubmitTimeFrameMap.clear();
                        lastAnonymousFormSubmitTimeFrameMapClear = systemCurrentTime;
                    }
                }
                if ((systemCurrentTime - lastAuthenticatedFormSubmitTimeFrameMapClear) >= this.httpdProperties.getSecurityMaxAuthenticatedFormSubmitPerIpTimeFrame() * 1000L) {
                    // Clear the authenticated form submit in time frame map
                    synchronized (this.authenticatedFormSubmitTimeFrameMap) {
                        this.authenticatedFormSubmitTimeFrameMap.clear();
                        lastAuthenticatedFormSubmitTimeFrameMapClear = systemCurrentTime;
                    }
                }

                // Regularly remove elements from dynamic blacklist where the block time has expired
                if ((System.currentTimeMillis() - lastBlacklistCheck) >= (10 * 1000)) { // Execute only every 10 seconds
                    // IPs to remove are collected first and removed in a second loop, because
                    // removing from the HashMap while iterating its keySet would throw
                    // ConcurrentModificationException.
                    ArrayList<String> removeIpList = new ArrayList<>();
                    synchronized (this.ipBlacklistMap) {
                        for (String ipAddress: this.ipBlacklistMap.keySet()) {
                            HTTPdSecurityIpBlacklistElement blacklistElement = this.ipBlacklistMap.get(ipAddress);
                            // Strictly earlier than now, so an entry goes on the first sweep after
                            // its timestamp. With 10-second sweeps, an IP blocked for 300 s is
                            // released between 300 and about 310 s after it was added.
                            if (blacklistElement.getBlacklistExpireTimestamp() < System.currentTimeMillis()) {
                                removeIpList.add(ipAddress);
                            }
                        }
                        for (String ipAddress: removeIpList) {
                            this.ipBlacklistMap.remove(ipAddress);
                        }
                    }
                    // Logging happens after the lock is released, so blacklist checks in request
                    // threads do not wait on log output.
                    for (String ipAddress : removeIpList) {
                        this.log.message(7, "IP " + ipAddress + " removed from blacklist");
                    }
                    // Stamped after the sweep, so the 10-second spacing counts from the end of the
                    // previous sweep.
                    lastBlacklistCheck = System.currentTimeMillis();
                }

                // Close previously accepted connections when rejected
                ArrayList<Socket> doSocketCloseList = new ArrayList<>();
                // Due sockets are unlinked under the lock and closed afterwards, which keeps the
                // closing out of the critical section that verifySocketAccept also enters.
                synchronized (this.socketToCloseList) {
                    ListIterator<SocketToClose> itr = this.socketToCloseList.listIterator();
                    while (itr.hasNext()) {
                        SocketToClose socketToClose = itr.next();
                        // Elapsed milliseconds since rejection, compared strictly with the delay.
                        // With a delay of 2000, a socket queued at t closes on the first pass
                        // after t + 2000 ms; with a delay of 0 it closes on the next pass.
                        long socketOpenTimeMillis = System.currentTimeMillis() - socketToClose.timeStamp;
                        if (socketOpenTimeMillis > this.httpdProperties.getSecurityRejectConnectionDelay()) {
                            doSocketCloseList.add(socketToClose.socket);
                            // Removing through the iterator is the only way to drop entries
                            // mid-scan without a ConcurrentModificationException.
                            itr.remove();
                        }
                    }
                }
                for (Socket socket : doSocketCloseList) {
                    if (socket instanceof SSLSocket) {
                        ((SSLSocket)socket).close();
                    } else {
                        socket.close();
                    }
                    // Counts sockets actually closed by this loop, so it trails
                    // sumRejectClientConnections by the number still queued.
                    this.sumRejectClosedSockets.incrementAndGet();
                }

            } catch (Throwable tr) {
                // The error is logged and the loop resumes; the timestamps already updated in this
                // pass keep their new values.
                this.log.message(9, "Internal error in security thread", tr);
            }
        }
    }

    /**
     * Builds a monitoring snapshot. Totals are read one by one without a common lock, so they may
     * come from slightly different moments; the socket queue, dynamic blacklist and reason map are
     * each read under their own lock, one after another and never nested.
     */
    public JsonObject getJsonObject() {
        JsonObject jsonObject = new JsonObject();

        jsonObject.add("objectTimeStamp", System.currentTimeMillis());
        // Shows the current setting; the totals keep whatever values they reached while the
        // feature was on.
        jsonObject.add("securityIpBlacklistEnabled", this.httpdProperties.isSecurityIpBlacklistEnabled());
        jsonObject.add("sumTooManyOpenConnections", sumTooManyOpenConnections.get());
        jsonObject.add("sumAcceptClientConnections", sumAcceptClientConnections.get());
        jsonObject.add("sumRejectClientConnections", sumRejectClientConnections.get());
        jsonObject.add("sumTooManyHttpRequests", sumTooManyHttpRequests.get());
        jsonObject.add("sumAcceptHttpRequests", sumAcceptHttpRequests.get());
        jsonObject.add("sumRejectHttpRequests", sumRejectHttpRequests.get());
        jsonObject.add("sumTooLargeHttpRequests", sumTooLargeHttpRequests.get());
        jsonObject.add("sumInvalidHttpRequests", sumInvalidHttpRequests.get());
        jsonObject.add("sumRejectClosedSockets", sumRejectClosedSockets.get());
        jsonObject.add("sumAcceptWebSocketFrames", sumAcceptWebSocketFrames.get());
        jsonObject.add("sumRejectWebSocketFrames", sumRejectWebSocketFrames.get());
        jsonObject.add("sumTooLargeInboundWebSocketTraffic", sumTooLargeInboundWebSocketTraffic.get());
        jsonObject.add("sumTooLargeInboundWebSocketPayload", sumTooLargeInboundWebSocketPayload.get());
        jsonObject.add("sumTooManyInboundWebSocketFrames", sumTooManyInboundWebSocketFrames.get());
        jsonObject.add("sumUnwantedWebSocketFrames", sumUnwantedWebSocketFrames.get());
        jsonObject.add("sumUnauthorizedWebSocketAccess", sumUnauthorizedWebSocketAccess.get());
        jsonObject.add("sumTooManyAnonymousFormSubmit", sumTooManyAnonymousFormSubmit.get());
        jsonObject.add("sumTooManyAuthenticatedFormSubmit", sumTooManyAuthenticatedFormSubmit.get());
        jsonObject.add("sumInvalidAnonymousSessions", sumInvalidAnonymousSessions.get());
        jsonObject.add("sumTooManyAnonymousSessions", sumTooManyAnonymousSessions.get());
        jsonObject.add("sumAnonymousSessionUserAgentChanged", sumAnonymousSessionUserAgentChanged.get());
        jsonObject.add("sumIPsPerAnonymousSessionExceeded", sumIPsPerAnonymousSessionExceeded.get());
        jsonObject.add("sumAuthenticationFailures", sumAuthenticationFailures.get());
        jsonObject.add("sumInvalidAuthenticatedSessions", sumInvalidAuthenticatedSessions.get());
        jsonObject.add("sumTooManyAuthenticatedSessions", sumTooManyAuthenticatedSessions.get());
        jsonObject.add("sumAuthenticatedSessionUserAgentChanged", sumAuthenticatedSessionUserAgentChanged.get());
        jsonObject.add("sumIPsPerAuthenticatedSessionExceeded", sumIPsPerAuthenticatedSessionExceeded.get());

        // Rejected sockets whose close delay has not yet passed.
        synchronized (this.socketToCloseList) {
            jsonObject.add("numRejectedConnectionsToClose", this.socketToCloseList.size());
        }

        JsonArray ipBlacklistArray = new JsonArray();
        // One entry per dynamic blacklist element, in HashMap iteration order, which is
        // unspecified; expired entries not yet swept still appear.
        synchronized (this.ipBlacklistMap) {
            for (String ipAddress : this.ipBlacklistMap.keySet()) {
                HTTPdSecurityIpBlacklistElement blacklistElement = this.ipBlacklistMap.get(ipAddress);
                ipBlacklistArray.add(blacklistElement.getJsonObject());
            }
        }
        jsonObject.add("ipBlacklist", ipBlacklistArray);

        JsonArray ipBlacklistReasonArray = new JsonArray();
        synchronized (this.ipBlacklistReasonMap) {
            // List the reasons sorted by reason code
            Integer[] blacklistReasons = this.ipBlacklistReasonMap.keySet().toArray(new Integer[0]);
            Arrays.sort(blacklistReasons);
            for (int blacklistReason : blacklistReasons) {
                JsonObject jsonElementObject = new JsonObject();
                jsonElementObject.add("reason", HTTPdSecurityIpBlacklistElement.blacklistReasonToString(blacklistReason));
                // All four fields of a reason entry are written under the same lock in
                // addToIpBlacklistReasonMap, so the values read here for one reason belong
                // together.
                jsonElementObject.add("counter", this.ipBlacklistReasonMap.get(blacklistReason).value);
                jsonElementObject.add("lastBlockedIP", this.ipBlacklistReasonMap.get(blacklistReason).lastBlockedIP);
                jsonElementObject.add("lastBlockedTime", this.ipBlacklistReasonMap.get(blacklistReason).lastBlockedTime);
                jsonElementObject.add("blockingPeriodSeconds", this.ipBlacklistReasonMap.get(blacklistReason).blockingPeriodSeconds);
                ipBlacklistReasonArray.add(jsonElementObject);
            }
        }
        jsonObject.add("ipBlacklistReasonsList", ipBlacklistReasonArray);

        // Static entries come from getAllBlacklistStaticElements, and each is serialised by the
        // element's own getJsonObject.
        JsonArray ipBlacklistStaticArray = new JsonArray();
        ArrayList<HTTPdSecurityIpBlacklistStaticElement> allBlacklistStaticElements = this.ipBlacklistStaticMap.getAllBlacklistStaticElements();
        for (HTTPdSecurityIpBlacklistStaticElement blacklistStaticElement : allBlacklistStaticElements) {
            ipBlacklistStaticArray.add(blacklistStaticElement.getJsonObject());
        }
        jsonObject.add("ipBlacklistStatic", ipBlacklistStaticArray);

        // A new JsonObject is built on every call.
        return(jsonObject);
    }

}
