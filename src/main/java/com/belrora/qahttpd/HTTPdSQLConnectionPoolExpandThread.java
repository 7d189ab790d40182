/*
 * Adds a given number of new connections to a pool on its own thread, so the caller only waits
 * until this thread has started. It releases the caller's latch, records the start time in a
 * shared counter, then opens connections one by one through the pool's adapter and hands each to
 * the pool. Shutdown stops the loop, and any exception ends it and increments a shared error
 * counter.
 */
package com.belrora.qahttpd;

import java.sql.Connection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Expand connection pool instantly but separate thread to not
 * block client thread waiting for free connection object too long.
 */
public class HTTPdSQLConnectionPoolExpandThread extends Thread {
	private int numExpandItems;
	private HTTPdSQLConnectionPool connectionPool;
	private CountDownLatch threadStartedLatch;
	private HTTPdLogAdapterInterface log;
	private AtomicLong expandThreadLastRunTimestamp;
	private AtomicLong expandThreadErrorCount;
	
	public HTTPdSQLConnectionPoolExpandThread(HTTPdSQLConnectionPool connectionPool, int numExpandItems, CountDownLatch threadStartedLatch
			, AtomicLong expandThreadLastRunTimestamp, AtomicLong expandThreadErrorCount, HTTPdLogAdapterInterface log) {
		this.connectionPool = connectionPool;
		this.numExpandItems = numExpandItems;
		this.threadStartedLatch = threadStartedLatch;
		this.expandThreadLastRunTimestamp = expandThreadLastRunTimestamp;
		this.expandThreadErrorCount = expandThreadErrorCount;
		this.log = log;
	}

	@Override
	public void run() {
		try {
			// Counted down before any connection is opened, so the caller's timed wait on the
			// latch ends at once instead of lasting as long as opening connections takes.
			threadStartedLatch.countDown();
			expandThreadLastRunTimestamp.set(System.currentTimeMillis());
			for (int x = 0; x < numExpandItems; x++) {
				if (connectionPool.isShutdown())
					break;
				Connection sqlConnection = connectionPool.getSqlConnectionAdapter().getNewConnection();
				HTTPdSQLConnectionPoolItem poolItem = new HTTPdSQLConnectionPoolItem(sqlConnection);
				// Checked again after opening, because the pool may have shut down while the
				// connection was being created; adding it then would leave it open in a cleared
				// list.
				if (connectionPool.isShutdown()) {
					sqlConnection.close();
					break;
				}
				connectionPool.addExpandedPoolItem(poolItem);
			}
			log.message(7, "SQL connection pool of DB \"" + connectionPool.getNickname() + "\" expanded by " + numExpandItems
									+ " items, new pool size = " + connectionPool.getPoolSize());
		} catch(Exception ex) {
			expandThreadErrorCount.incrementAndGet();
			log.message(9, "Failed to expand SQL connection pool of DB \"" + connectionPool.getNickname() + "\"", ex);
		}
	}
	
}
