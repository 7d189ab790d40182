package com.belrora.qahttpd;

import java.util.ArrayList;

/**
 * All callbacks may throw. Only receiveAlreadyCreatedAuthenticatedSessionList aborts registration.
 * The other two have their exceptions printed and ignored.
 */
public interface HTTPdAuthenticatedSessionMapListenerInterface {
    /**
     * Implement this interface to be able to sign up as a listener
     * to get receiveNewAuthenticatedSessionCreated or receiveAlreadyCreatedAuthenticatedSessionList
     * calls when an authenticated session has been created.
     * 
     * Use with authenticatedSessionMap.registerSessionListener(...);
     */

    void receiveAlreadyCreatedAuthenticatedSessionList(
        ArrayList<HTTPdAuthenticatedSession> authenticatedSessionList) throws Exception;

    void receiveNewAuthenticatedSessionCreated(HTTPdAuthenticatedSession newSession) throws Exception;
    void receiveAuthenticatedSessionRemoved(HTTPdAuthenticatedSession removedSession) throws Exception;
}
