/*
 * Keeps a growable list of worker threads that share one connection queue, and every read or
 * change of that list happens while holding the list's own lock, so snapshots, statistics, growth
 * and removal never interleave. expandPool sizes its growth from a statistic taken inside that
 * lock and starts each new thread before adding it. The other getters copy or summarise the list
 * under the same lock, and removeThreadFromPool takes a thread out again.
 */
package com.belrora.qahttpd;

import java.util.ArrayList;

public class HTTPdWorkerThreadPool {

    private QAHTTPd qaHTTPd = null;
    private QAHTTPdContext httpdContext;
    private QAHTTPdProperties httpdProperties;
    private HTTPdConnectionQueue connectionQueue;
    private HTTPdLogAdapterInterface log;

    /**
     * Serves both as the pool and as the monitor object for all synchronized blocks in this class.
     */
    private ArrayList<HTTPdWorkerThread> threadPoolList = null;

    public HTTPdWorkerThreadPool(QAHTTPd qaHTTPd, HTTPdConnectionQueue connectionQueue, QAHTTPdContext httpdContext) {
        super();
        this.qaHTTPd = qaHTTPd;
        this.connectionQueue = connectionQueue;
        this.httpdContext = httpdContext;
        // The properties are read once here, so every later expansion uses this one properties
        // object.
        this.httpdProperties = httpdContext.getProperties();

        this.log = httpdProperties.getLogAdapter();

        threadPoolList = new ArrayList<HTTPdWorkerThread>();
    } // new HTTPdWorkerThreadPool()

    public HTTPdWorkerThread[] getWorkerThreads() {

        HTTPdWorkerThread[] workers;

        synchronized (threadPoolList) {
            // Returns a copy of the list, so callers can iterate it without holding the lock.
            workers = threadPoolList.toArray(new HTTPdWorkerThread[] {});
        } // synchronized (threadPoolList

        return workers;
    } // public HTTPdWorkerThread[] getWorkerThreads() {

    public HTTPdWorkerThreadPoolStatistic getPoolStatistic() {

        HTTPdWorkerThreadPoolStatistic stats;

        synchronized (threadPoolList) {
            stats = new HTTPdWorkerThreadPoolStatistic(threadPoolList);
        } // synchronized (threadPoolList) {

        return stats;
    } // public HTTPdWorkerThreadPoolStatistic getPoolStatistic() {

    public void expandPool() {

        synchronized (threadPoolList) {

            // Taking the statistic inside the same lock keeps the size used below from changing
            // before the new threads are added.
            HTTPdWorkerThreadPoolStatistic threadPoolStatistic = new HTTPdWorkerThreadPoolStatistic(threadPoolList);

            int currentPoolSize = threadPoolStatistic.getNumTotalThreads();

            // Example: 10 threads at 25 percent gives 12.5, so the difference 2.5 is rounded up to
            // 3 new threads.
            float newPoolSize = currentPoolSize
                    * (1 + (httpdProperties.getExpandWorkerPoolPercent() / (float) 100));

            int numExpandThreads = (int) Math.round(Math.ceil((newPoolSize - currentPoolSize)));

            // With an empty pool the percentage yields 0, so this minimum is what lets the first
            // expansion add any threads.
            if (numExpandThreads < httpdProperties.getMinExpandWorkerPoolThreads()) {
                numExpandThreads = httpdProperties.getMinExpandWorkerPoolThreads();
            }

            for (int x = 0; x < numExpandThreads; x++) {

                HTTPdWorkerThread workerThread = new HTTPdWorkerThread(qaHTTPd, connectionQueue, this, httpdContext);
                // Names count on from the current size rather than from a running counter.
                workerThread.setName("QAHTTPd-WRK-" + (currentPoolSize + x + 1));

                // Daemon threads do not keep the JVM alive on their own.
                workerThread.setDaemon(true);

                workerThread.start();

                threadPoolList.add(workerThread);

            } // for (int x = 0; x < numExpandThreads; x++) {

            log.message(4, "Worker thread pool expanded from " + currentPoolSize
                    + " to " + (currentPoolSize + numExpandThreads));

        } // synchronized (threadPoolList)
    } // public void expandPool() {

    public HTTPdWorkerThreadPoolTimeoutStatistic getPoolTimeoutStatistic() {

        HTTPdWorkerThreadPoolTimeoutStatistic stats;

        synchronized (threadPoolList) {
            stats = new HTTPdWorkerThreadPoolTimeoutStatistic(threadPoolList, httpdProperties);
        } // synchronized (threadPoolList) {

        return stats;
    } // public HTTPdWorkerThreadPoolTimeoutStatistic getPoolTimeoutStatistic() {
    
    
    /**
     * Builds a new list of busy workers whose connection is still open and whose upgrade timestamp
     * is anything other than -1; the caller may change it without touching the pool.
     */
    public ArrayList<HTTPdWorkerThread> getWebSocketWorkerThreads() {
        
        ArrayList<HTTPdWorkerThread> webSocketWorkerThreadList = new ArrayList<HTTPdWorkerThread>();
        
        synchronized (threadPoolList) {
            
            for (HTTPdWorkerThread workerThread : threadPoolList) {
                
                if (workerThread.isBusy()) {
                    
                    if (! workerThread.getConnection().isClosed()) {
                        if (workerThread.getConnection().getWebSocketUpgradeTimestamp() != -1) {
                            webSocketWorkerThreadList.add(workerThread);
                        } // if (workerThread.getConnection().getWebSocketUpgradeTimestamp() != -1) {
                    } // if (! workerThread.getConnection().isClosed()) {
                } // if (workerThread.isBusy()) {
                
            } // for (HTTPdWorkerThread workerThread : threadPoolList) {
            
        } // synchronized (threadPoolList) {
        
        return webSocketWorkerThreadList;
    } // public ArrayList<HTTPdWorkerThread> getWebSocketWorkerThreads() {

    protected void removeThreadFromPool(HTTPdWorkerThread workerThread) {

        boolean threadRemoved;

        synchronized (threadPoolList) {
            // ArrayList.remove returns false when the thread is not in the list, for example if it
            // was already removed.
            threadRemoved = threadPoolList.remove(workerThread);
        } // synchronized (threadPoolList) {

        // Logging happens after the lock is released, so the lock is not held while logging.
        if (threadRemoved) {
            log.message(4, "Worker thread removed from pool");
        } else {
            log.message(10, "Failed to remove worker thread from pool");
        }

    } // protected void removeThreadFromPool(HTTPdWorkerThread workerThread) {

} // public class HTTPdWorkerThreadPool {
