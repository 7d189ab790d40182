package com.belrora.qahttpd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * Registry of authenticated sessions keyed by the hex form of their random session ID. Every read
 * or write of sessionMap holds its monitor, and that monitor also guards sessionListenerList.
 */
public class HTTPdAuthenticatedSessionMap {

    // <sessionIdRandomHexStr, authenticatedSession>
    private HashMap<String, HTTPdAuthenticatedSession> sessionMap = new HashMap<>();

    private ArrayList<HTTPdAuthenticatedSessionMapListenerInterface> sessionListenerList =
        new ArrayList<HTTPdAuthenticatedSessionMapListenerInterface>();

    /**
     * Keyed by request header ID and guarded by its own monitor, never by sessionMap's, so
     * terminating processlets never nests the two locks.
     */
    private HashMap<Long, HTTPdAuthenticatedSessionExecutedWebSocketProcesslet> executedWebSocketProcessletMap =
        new HashMap<Long, HTTPdAuthenticatedSessionExecutedWebSocketProcesslet>();

    HTTPdAuthenticatedSessionMap() {
    }

    /**
     * Adds a new authenticated session to the map
     * 
     * @param newSession
     * @throws IllegalArgumentException If session ID already exists in map
     */
    void addNewSession(HTTPdAuthenticatedSession newSession) {
        // The key is built outside the lock, so a session whose ID bytes are equal to an existing
        // one maps to the same hex string and is rejected as a duplicate.
        String key = HTTPdUtils.bytesToHex(newSession.getSessionIdRandom());
        ArrayList<HTTPdAuthenticatedSessionMapListenerInterface> listeners;

        synchronized (sessionMap) {
            if (sessionMap.containsKey(key)) {
                throw new IllegalArgumentException("Duplicated session id");
            }

            sessionMap.put(key, newSession);
            listeners = new ArrayList<>(sessionListenerList);
        }

        // Listeners are notified after the lock is released. An exception from one listener is
        // printed and does not stop the others or undo the insert.
        listeners.forEach(sessionListener -> {
            try {
                sessionListener.receiveNewAuthenticatedSessionCreated(newSession);
            }
            catch (Exception ex) { ex.printStackTrace(); }
        });
    }

    /**
     * Get a session or null if no session exists with specified key
     * 
     * @param sessionIdRandom
     * @return
     */
    HTTPdAuthenticatedSession getSession(byte[] sessionIdRandom) {
        String key = HTTPdUtils.bytesToHex(sessionIdRandom);

        synchronized (sessionMap) {
            return sessionMap.get(key);
        }
    }

    /**
     * Get a session or null if no session exists with specified key
     * 
     * @param key
     * @return
     */
    public HTTPdAuthenticatedSession getSession(String key) {
        synchronized (sessionMap) {
            return sessionMap.get(key);
        }
    }

    /**
     * Returns a new list, so callers can iterate it without holding the lock. It is empty when no
     * session has the key.
     */
    public List<HTTPdAuthenticatedSession> getSessionsBySessionStoreKey(String sessionStoreKey) {
        ArrayList<HTTPdAuthenticatedSession> resultList = new ArrayList<>();

        synchronized (sessionMap) {
            for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
                String key = mapEntry.getKey();
                HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();

                if (authenticatedSession.hasKey(sessionStoreKey)) {
                    resultList.add(authenticatedSession);
                }
            }
        }

        return resultList;
    }

    public List<HTTPdAuthenticatedSession> getSessionsBySessionStoreKeyWithValue(
        String sessionStoreKey, Object sessionStoreValue) {
            
        ArrayList<HTTPdAuthenticatedSession> resultList = new ArrayList<>();

        synchronized (sessionMap) {
            for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
                String key = mapEntry.getKey();
                HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();

                if (authenticatedSession.hasKeyWithValue(sessionStoreKey, sessionStoreValue)) {
                    resultList.add(authenticatedSession);
                }
            }
        }

        return resultList;
    }

    /**
     * Remove a session entry from the map
     * 
     * @param session
     * @return True if a session with specified key existed and was removed or false
     *      if there wasn't any session for specified key
     */
    boolean removeSession(HTTPdAuthenticatedSession session) {
        // The key is derived from the ID bytes, so any session object with the same ID removes the
        // stored entry, even if it is a different instance.
        String key = HTTPdUtils.bytesToHex(session.getSessionIdRandom());

        HTTPdAuthenticatedSession removedSession;
        ArrayList<HTTPdAuthenticatedSessionMapListenerInterface> listeners;
        synchronized (sessionMap) {
            removedSession = sessionMap.remove(key);
            listeners = new ArrayList<>(sessionListenerList);
        }

        // If the authenticated session was removed:
        //  Terminate any websocket processlets that are bound to it
        //  Fire event that session was removed for all listeners
        if (removedSession != null) {
            // Processlets are terminated before listeners hear of the removal, so a listener never
            // sees the session removed while its WebSockets still run.
            terminateAuthenticatedWebSocketProcesslets(removedSession);
            
            listeners.forEach(sessionListener -> {
                try {
                    sessionListener.receiveAuthenticatedSessionRemoved(removedSession);
                }
                catch (Exception ex) { ex.printStackTrace(); }
            });
        }

        // False also means no listener was notified and no processlet was touched.
        return removedSession != null;
    }

    /**
     * Remove a session entry from the map
     * 
     * @param key
     * @return True if a session with specified key existed and was removed or false
     *      if there wasn't any session for specified key
     */
    boolean removeSession(String key) {
        HTTPdAuthenticatedSession removedSession;
        ArrayList<HTTPdAuthenticatedSessionMapListenerInterface> listeners;

        synchronized (sessionMap) {
            removedSession = sessionMap.remove(key);
            listeners = new ArrayList<>(sessionListenerList);
        }

        // If the authenticated session was removed:
        //  Terminate any websocket processlets that are bound to it
        //  Fire event that session was removed for all listeners
        if (removedSession != null) {
            terminateAuthenticatedWebSocketProcesslets(removedSession);

            listeners.forEach(sessionListener -> {
                try {
                    sessionListener.receiveAuthenticatedSessionRemoved(removedSession);
                }
                catch (Exception ex) { ex.printStackTrace(); }
            });
        }

        return removedSession != null;
    }

    /**
     * Keys are collected under the lock and removed afterwards, because removeSession runs
     * listeners and closes connections, which must not happen while iterating the map. The count
     * returned is the number matched, which can exceed the number actually removed if another
     * thread removes some first.
     */
    int removeSessionsBySessionStoreKey(String sessionStoreKey) {
        ArrayList<String> removeList = new ArrayList<>();

        synchronized (sessionMap) {
            for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
                String key = mapEntry.getKey();
                HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();

                if (authenticatedSession.hasKey(sessionStoreKey)) {
                    removeList.add(key);
                }
            }
        }

        for (String key : removeList) {
            removeSession(key);
        }

        return removeList.size();
    }

    /**
     * Same two-phase collect-then-remove as removeSessionsBySessionStoreKey, matching on key and
     * value.
     */
    int removeSessionsBySessionStoreKeyWithValue(String sessionStoreKey, Object sessionStoreValue) {
        ArrayList<String> removeList = new ArrayList<>();

        synchronized (sessionMap) {
            for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
                String key = mapEntry.getKey();
                HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();

                if (authenticatedSession.hasKeyWithValue(sessionStoreKey, sessionStoreValue)) {
                    removeList.add(key);
                }
            }
        }

        for (String key : removeList) {
            removeSession(key);
        }

        return removeList.size();
    }

    /**
     * Get an unmodifiable map with all authenticated sessions
     * 
     * @return
     */
    public Map<String, HTTPdAuthenticatedSession> getSessionMap() {
        // An unmodifiable view of the session map, not a copy

        Map map;
        
        // This view reflects later changes and is not guarded by the lock once returned, so
        // callers iterating it can race with writers.
        synchronized (sessionMap) {
            map = Collections.<String, HTTPdAuthenticatedSession>unmodifiableMap(sessionMap);
        }

        return map;
    }

    /**
     * Updates last used for specified session and returns the session if it exists
     * 
     * @param sessionIdRandom
     * @param lastUsedRemoteAddress
     * @return The session if it exists or null
     */
    HTTPdAuthenticatedSession updateLastUsed(
        byte[] sessionIdRandom, String lastUsedRemoteAddress, String userAgent,
        QAHTTPdContext httpdContext)
            throws HTTPdSessionSecurityException {

        String key = HTTPdUtils.bytesToHex(sessionIdRandom);

        HTTPdAuthenticatedSession session;
        synchronized (sessionMap) {
            session = sessionMap.get(key);

            if (session == null) {
                return null;
            }
            
            // The lookup and the update happen under one lock, so housekeeping cannot remove the
            // session between them.
            session.updateLastUsed(lastUsedRemoteAddress, userAgent);
        }

        // Do the following outside the synch to reduce lock time
        if (httpdContext.getProperties().isSecurityIpBlacklistEnabled()) {    
            // The limits are exclusive. With a limit of 2, a third change triggers removal. The
            // User-Agent check wins when both limits are exceeded.
            if (session.getUserAgentChangeCount() >
                httpdContext.getProperties()
                    .getSecurityMaxUserAgentChangesPerAuthenticatedSessionLimit()) {

                // Report authenticated session User-Agent change to IPBL
                httpdContext.getIpBlacklistThread().reportAuthenticatedSessionUserAgentChanged(
                    session.getLastUsedRemoteAddress());

                // Remove session
                removeSession(session);

                // The session is already removed and reported when this is thrown, so the caller
                // must not use it.
                throw new HTTPdSessionSecurityException(
                    "Authenticated session user agent changed");
            }
            else if (session.getAllRemoteAddressesCount() >
                httpdContext.getProperties().getSecurityMaxIpsPerAuthenticatedSessionLimit()) {
                
                // Report too many IPs for authenticated session to IPBL
                httpdContext.getIpBlacklistThread().reportTooManyAuthenticatedSessionIPs(
                    session.getLastUsedRemoteAddress());

                // Remove session
                removeSession(session);

                throw new HTTPdSessionSecurityException(
                    "Too many remote IPs share the same authenticated session");
            }
        }

        return session;
    }

    /**
     * Execute housekeeping of the session map and fire events
     */
    void executeHousekeeping(QAHTTPdContext httpdContext) {
        QAHTTPdProperties httpdProperties = httpdContext.getProperties();
        HTTPdLogAdapterInterface log = httpdProperties.getLogAdapter();

        // Get timeout and max time
        int inactiveTimeSeconds = httpdProperties.getAuthenticatedSessionTimeoutSeconds();
        int maxTimeSeconds = httpdProperties.getAuthenticatedSessionMaxTimeSeconds();

        // The maximum lifetime must be at least the inactivity timeout, otherwise the
        // configuration is rejected on every run.
        if (maxTimeSeconds < inactiveTimeSeconds) {
            throw new IllegalArgumentException(
                "maxTimeSeconds less than inactiveTimeSeconds");
        }

        // Calculate time limits once
        long currentTime = System.currentTimeMillis();
        // Timestamps are compared in milliseconds. With a timeout of 600 s at now = 1,000,000 ms,
        // the limit is 400,000 ms, and a session last used earlier than that expires. The 1000L
        // keeps the product in long arithmetic.
        long inactiveTimeLimit = currentTime - (inactiveTimeSeconds * 1000L);
        long maxTimeLimit = currentTime - (maxTimeSeconds * 1000L);

        HashMap<String, Integer> sessionsPerIPMap = new HashMap<String, Integer>();

        // Detect and remove old sessions
        ArrayList<String> removeList = new ArrayList<>();

        synchronized (sessionMap) {
            for (String sessionIdRandomHexStr : sessionMap.keySet()) {
                HTTPdAuthenticatedSession session = sessionMap.get(sessionIdRandomHexStr);

                // Inactivity is checked first. Only sessions that pass both checks are counted per
                // IP, so expired sessions never count toward the per-IP limit.
                if (session.getLastUsedTimestamp() < inactiveTimeLimit) {
                    removeList.add(sessionIdRandomHexStr);
                }
                else if (session.getCreateTimestamp() < maxTimeLimit) {
                    removeList.add(sessionIdRandomHexStr);
                }
                else {
                    // Still active session, update sessions per IP counters
                    // used below for the sessions-per-IP limit
                    Integer sessionsPerIPCounter =
                        sessionsPerIPMap.get(session.getCreateRemoteAddress());
                    // Counts are keyed by the address the session was created from, not the last
                    // one used.
                    if (sessionsPerIPCounter == null) {
                        sessionsPerIPMap.put(session.getCreateRemoteAddress(), 1);
                    }
                    else {
                        sessionsPerIPCounter++;
                        sessionsPerIPMap.put(session.getCreateRemoteAddress(), sessionsPerIPCounter);
                    }
                }
            }
        }

        // Remove the expired sessions outside the lock
        for (String sessionIdRandomHexStr : removeList) {
            // Each removal takes the lock on its own, so new sessions can be added while this loop
            // runs.
            removeSession(sessionIdRandomHexStr);

            log.message(4,
                "Authenticated session removed, internal session ID = " + sessionIdRandomHexStr);
        }

        // Report IPs that have more than the allowed number of authenticated sessions
        // to the IP blacklist thread.
        for (String createRemoteAddress : sessionsPerIPMap.keySet()) {
            Integer sessionsPerIPCounter = sessionsPerIPMap.get(createRemoteAddress);

            // The limit is exclusive. Every session created from that address is removed,
            // including ones that pass the age checks.
            if (sessionsPerIPCounter.intValue() >
                    httpdProperties.getSecurityMaxAuthenticatedSessionsPerIpLimit()
                && httpdProperties.isSecurityIpBlacklistEnabled()) {

                httpdContext.getIpBlacklistThread().reportTooManyAuthenticatedSessions(createRemoteAddress);

                // Remove authenticated sessions from IP
                removeSessionsOfIP(createRemoteAddress, log);
            }
        }
    }

    /**
     * Remove all authenticated sessions that have the specified remote address
     * 
     * @param remoteAddress
     */
    private void removeSessionsOfIP(String remoteAddress, HTTPdLogAdapterInterface log) {
        ArrayList<String> removeList = new ArrayList<>();

        synchronized (sessionMap) {
            for (String sessionIdRandomHexStr : sessionMap.keySet()) {
                HTTPdAuthenticatedSession session = sessionMap.get(sessionIdRandomHexStr);

                // The address match is case-insensitive here, although the counting map compares
                // addresses exactly.
                if (session.getCreateRemoteAddress().equalsIgnoreCase(remoteAddress)) {
                    removeList.add(sessionIdRandomHexStr);
                }
            }
        }

        for (String sessionIdRandomHexStr : removeList) {
            removeSession(sessionIdRandomHexStr);
        }

        log.message(8,
            "All authenticated sessions of IP address " + remoteAddress + " removed");
    }

    /**
     * Get JsonObject with data
     * 
     * @return
     */
    public JsonObject toJsonObject() {
        JsonObject sessionMapObject = new JsonObject();

        sessionMapObject.add(
            "QAHTTPd_VERSION", "1.4-I");
        sessionMapObject.add(
            "timeStamp", System.currentTimeMillis());
            
        synchronized (sessionMap) {
            // Prepare a session map object...
            JsonArray sessionMapArray = new JsonArray();

            for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
                String key = mapEntry.getKey();
                HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();

                JsonObject sessionMapEntry = new JsonObject();

                sessionMapEntry.add("key", key);
                sessionMapEntry.add("authenticatedSession", authenticatedSession.toJsonObject());

                sessionMapArray.add(sessionMapEntry);
            }

            sessionMapObject.add("sessionMap", sessionMapArray);
        }

        return sessionMapObject;        
    }

    /**
     * Register session listener
     * 
     * @param listenerInterface
     * @param includeAlreadyCreatedSessions If true will invoke
     *      receiveAlreadyCreatedAuthenticatedSessionList of this listener right away
     *      and add the listener only if that method does not throw an exception.
     * @throws RuntimeException In case adding a listener with already created
     *      authenticated sessions was requested and the method in the passed listener
     *      throws.
     */
    public void registerSessionListener(
        HTTPdAuthenticatedSessionMapListenerInterface listenerInterface,
        boolean includeAlreadyCreatedSessions) {

        // Holding the lock across the snapshot and the add means no session created in between is
        // missed or delivered twice. It also means the listener's callback runs with the map
        // locked.
        synchronized (sessionMap) {
            if (includeAlreadyCreatedSessions) {
                ArrayList<HTTPdAuthenticatedSession> alreadyAuthenticatedSessionList =
                    new ArrayList<HTTPdAuthenticatedSession>();

                for (HTTPdAuthenticatedSession authenticatedSession :
                        sessionMap.values()) {

                    alreadyAuthenticatedSessionList.add(authenticatedSession);
                }

                try {
                    listenerInterface.receiveAlreadyCreatedAuthenticatedSessionList(
                        alreadyAuthenticatedSessionList);
                }
                catch (Exception ex) {
                    // Terminate if an application exception is encountered in
                    // this crucial part
                    throw new RuntimeException(
                        "Exception in implementation of authenticated session listener", ex);
                }
            }

            sessionListenerList.add(listenerInterface);
        }
    }

    /**
     * Deregister session listener
     * 
     * @param listenerInterface
     */
    public void deregisterSessionListener(
        HTTPdAuthenticatedSessionMapListenerInterface listenerInterface) {

        synchronized (sessionMap) {
            sessionListenerList.remove(listenerInterface);
        }
    }
    
    /**
     * Register the execution of an authenticated WebSocket-processlet.
     * 
     * @param requestHeaderId
     * @param authenticatedSession
     * @param webSocketReceiverThread
     */
    protected void authenticatedWebSocketProcessletExecuteStart(
        long requestHeaderId,
        HTTPdAuthenticatedSession authenticatedSession,
        HTTPdWebSocketReceiverThread webSocketReceiverThread) {

        synchronized (executedWebSocketProcessletMap) {
            executedWebSocketProcessletMap.put(
                requestHeaderId,
                new HTTPdAuthenticatedSessionExecutedWebSocketProcesslet(
                    requestHeaderId, authenticatedSession, webSocketReceiverThread)
            );
        }
    }

    /**
     * Deregister the execution of an authenticated WebSocket-processlet.
     * 
     * @param requestHeaderId
     */
    protected void authenticatedWebSocketProcessletExecuteEnd(long requestHeaderId) {
        synchronized (executedWebSocketProcessletMap) {
            executedWebSocketProcessletMap.remove(requestHeaderId);
        }
    }

    /**
     * When an authenticated session is removed: See if there are any executing
     * WebSocket processlets bound to the same authenticated session and if so
     * signal them all to stop (by calling interrupt() on them from here).
     * Also close their connections.
     * 
     * @param authenticatedSession
     */
    private void terminateAuthenticatedWebSocketProcesslets(
        HTTPdAuthenticatedSession authenticatedSession) {

        ArrayList<Long> removeRequestHeaderIdList = new ArrayList<Long>();
        ArrayList<HTTPdConnection> connectionsToCloseList = new ArrayList<HTTPdConnection>();

        synchronized (executedWebSocketProcessletMap) {
            // Find any executed processlets bound to the authenticated session
            for (HTTPdAuthenticatedSessionExecutedWebSocketProcesslet executedWebSocketProcesslet :
                executedWebSocketProcessletMap.values()) {

                // Is bound to the same authenticated session?
                if (authenticatedSession.getSessionIdRandomHexStr().compareTo(
                    executedWebSocketProcesslet.getAuthenticatedSession().getSessionIdRandomHexStr()
                ) == 0) {
                    // Interrupt the receiver thread of the processlet
                    executedWebSocketProcesslet.getWebSocketReceiverThread().interrupt();

                    // Remember the connection to close it outside the lock
                    connectionsToCloseList.add(executedWebSocketProcesslet.getWebSocketReceiverThread()
                        .getWebSocketContext().getConnection());

                    // Also remember to remove the executed processlet from the map
                    // later...
                    removeRequestHeaderIdList.add(
                        executedWebSocketProcesslet.getRequestHeaderId());
                }
            }
        }

        // Close the connections outside the synchronized block
        for (HTTPdConnection httpdConnection : connectionsToCloseList) {
            httpdConnection.close();
        }

        // Remove the entries of the affected processlets from the map
        synchronized (executedWebSocketProcessletMap) {
            for (Long removeRequestHeaderId : removeRequestHeaderIdList) {
                executedWebSocketProcessletMap.remove(removeRequestHeaderId);
            }
        }
    }

    /**
     * For debugging
     */
    public void dump() {
        synchronized (sessionMap) {
            JsonArray sessionMapArray = new JsonArray();

            for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
                String key = mapEntry.getKey();
                HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();

                authenticatedSession.dump();

                System.out.println();
            }
        }
    }
}
