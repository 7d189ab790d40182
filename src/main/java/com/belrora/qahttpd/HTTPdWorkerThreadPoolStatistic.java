/*
 * Counts how many threads of a given list are busy or idle, all at construction, so the object is
 * a fixed snapshot that later pool changes do not alter. Callers in the pool build it while
 * holding the list's lock.
 */
package com.belrora.qahttpd;

import java.util.ArrayList;

public class HTTPdWorkerThreadPoolStatistic {

    private int numTotalThreads = 0;
    private int numIdleThreads = 0;
    private int numBusyThreads = 0;

    HTTPdWorkerThreadPoolStatistic(ArrayList<HTTPdWorkerThread> threadPoolList) {

        numTotalThreads = threadPoolList.size();

        // Each thread lands in exactly one of the two counts, so busy plus idle equals the total.
        for (HTTPdWorkerThread workerThread : threadPoolList) {

            if (workerThread.isBusy()) {
                numBusyThreads++;
            } else {
                numIdleThreads++;
            }
        } // for (HTTPdWorkerThread workerThread : threadPoolList) {

    } // new HTTPdWorkerThreadPoolStatistic()

    public int getNumTotalThreads() {
        return numTotalThreads;
    }

    public int getNumIdleThreads() {
        return numIdleThreads;
    }

    public int getNumBusyThreads() {
        return numBusyThreads;
    }

} // public class HTTPdWorkerThreadPoolStatistic {
