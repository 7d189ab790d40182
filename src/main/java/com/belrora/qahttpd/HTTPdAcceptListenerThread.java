package com.belrora.qahttpd;

/**
 * Single accept loop that queues each new connection and grows the worker pool when few workers
 * are idle.
 */
public class HTTPdAcceptListenerThread extends Thread {

	private QAHTTPdProperties httpdProperties;
	private HTTPdConnectionAdapterInterface connectionAdapterInstance;
	private HTTPdConnectionQueue connectionQueue;
	private HTTPdWorkerThreadPool workerThreadPool;


	public HTTPdAcceptListenerThread(QAHTTPdProperties httpdProperties, HTTPdConnectionAdapterInterface connectionAdapterInstance,
			HTTPdConnectionQueue connectionQueue, HTTPdWorkerThreadPool workerThreadPool) {
		this.httpdProperties = httpdProperties;
		this.connectionAdapterInstance = connectionAdapterInstance;
		this.connectionQueue = connectionQueue;
		this.workerThreadPool = workerThreadPool;
	}


	@Override
	public void run() {
		HTTPdConnection httpdConnection;
		HTTPdLogAdapterInterface log = httpdProperties.getLogAdapter();
		// Runs forever; any Throwable from accepting, queueing or expanding the pool is logged,
		// and the loop goes on with the next connection.
		while (true) {
			try {
				// wait for next connection from client to server
				httpdConnection = connectionAdapterInstance.getNextConnection();
				// A null connection is skipped and the loop asks again.
				if (httpdConnection!=null) {
					// add new connection to queue
					connectionQueue.addConnection(httpdConnection);
					// check current idle threads to decide if worker pool shall be expanded
					HTTPdWorkerThreadPoolStatistic workerThreadPoolPoolStatistic = workerThreadPool.getPoolStatistic();
					// Expands at zero or one idle worker; the connection is already queued at this
					// point.
					if (workerThreadPoolPoolStatistic.getNumIdleThreads()<2) {
						// if there are not many idle threads, try to expand the worker pool
						workerThreadPool.expandPool();
					}
				}
			} catch (Throwable tr) {
				log.message(9, "Failed to handle new client connection", tr);
			}
		}
	}


}
