/*
 * Sorts the threads of a given list into three timeout lists, using one clock reading for the
 * whole pass. A busy thread is checked against its own busy timeout and, if executing, also
 * against its own execution timeout, so it can appear in both lists. An idle thread is checked
 * only against the server-wide idle limit from the properties.
 */
package com.belrora.qahttpd;

import java.util.ArrayList;

public class HTTPdWorkerThreadPoolTimeoutStatistic {

    private ArrayList<HTTPdWorkerThread> idleTimeoutList = new ArrayList<HTTPdWorkerThread>();
    private ArrayList<HTTPdWorkerThread> busyTimeoutList = new ArrayList<HTTPdWorkerThread>();
    private ArrayList<HTTPdWorkerThread> processingTimeoutList = new ArrayList<HTTPdWorkerThread>();

    HTTPdWorkerThreadPoolTimeoutStatistic(ArrayList<HTTPdWorkerThread> threadPoolList, QAHTTPdProperties httpdProperties) {

        long deltaMillis;
        long deltaProcessingMillis;
        // One timestamp keeps every comparison in the pass consistent.
        long currentTime = System.currentTimeMillis();

        for (HTTPdWorkerThread workerThread : threadPoolList) {

            if (workerThread.isBusy()) {
                deltaMillis = currentTime - workerThread.getStartBusyTimestamp();

                // The 1000L promotes the seconds to long before multiplying; example: a 30 second
                // timeout is met once 30000 ms have passed, since the test is inclusive.
                if (deltaMillis >= (workerThread.getWorkerThreadBusyTimeoutSeconds() * 1000L)) {
                    busyTimeoutList.add(workerThread);
                }

                if (workerThread.isExecuting()) {
                    deltaProcessingMillis = currentTime - workerThread.getStartExecutionTimestamp();
                    // Unlike the busy and idle checks, this comparison is strict, so exactly
                    // reaching the limit does not yet count.
                    if (deltaProcessingMillis > (workerThread.getWorkerThreadExecutionTimeoutSeconds() * 1000L)) {
                        processingTimeoutList.add(workerThread);
                    }
                }

            } else {
                deltaMillis = currentTime - workerThread.getSinceIdleTimestamp();

                if (deltaMillis >= (httpdProperties.getMaxWorkerThreadIdleTimeSeconds() * 1000L)) {
                    idleTimeoutList.add(workerThread);
                }
            }

        } // for (HTTPdWorkerThread workerThread : threadPoolList) {
    } // new HTTPdWorkerThreadPoolTimeoutStatistic

    /**
     * The getters return the object's own lists, not copies.
     */
    public ArrayList<HTTPdWorkerThread> getIdleTimeoutList() {
        return idleTimeoutList;
    }

    public ArrayList<HTTPdWorkerThread> getBusyTimeoutList() {
        return busyTimeoutList;
    }

    public ArrayList<HTTPdWorkerThread> getProcessingTimeoutList() {
        return processingTimeoutList;
    }

} // public class HTTPdWorkerThreadPoolTimeoutStatistic {
