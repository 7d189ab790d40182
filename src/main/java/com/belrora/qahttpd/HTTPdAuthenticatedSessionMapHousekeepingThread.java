/*
 * Runs the housekeeping of the authenticated session map on its own thread. Every 30 seconds it
 * calls executeHousekeeping with the context captured at construction, and logs any Throwable at
 * level 9 so that the loop keeps going.
 */
package com.belrora.qahttpd;

class HTTPdAuthenticatedSessionMapHousekeepingThread extends Thread {
    /*
     * This thread will run the housekeeping of the HTTPdAuthenticatedSessionMap
     */
    public static final String THREAD_NAME = "AUTH-SESSION HK";

    private volatile QAHTTPdContext httpdContext;

    private QAHTTPdProperties httpdProperties;
    private HTTPdLogAdapterInterface log = null;

    private HTTPdAuthenticatedSessionMap authenticatedSessionMap = null;

    protected HTTPdAuthenticatedSessionMapHousekeepingThread(QAHTTPdContext httpdContext) {
        this.httpdContext = httpdContext;

        httpdProperties = httpdContext.getProperties();
        log = httpdProperties.getLogAdapter();
        authenticatedSessionMap = httpdContext.getAuthenticatedSessionMap();
    }

    @Override
    public void run() {
        // The loop has no exit condition; an interrupt during the sleep is caught as a Throwable
        // and logged, so the thread keeps running.
        while (true) {
            try {
                Thread.sleep(30000L);
                authenticatedSessionMap.executeHousekeeping(httpdContext);
            }
            catch (Throwable tr) {
                log.message(
                    9, 
                    "Internal error in housekeeping thread for authenticated sessions", tr);
            }
        }
    }
}
