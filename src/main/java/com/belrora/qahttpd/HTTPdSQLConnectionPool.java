package com.belrora.qahttpd;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/*
 * <p>One pool object instance for each SQL connection adapter instance.</p>
 * 
 * <p>Pool data and configuration values are private and accessed in synchronized blocks. 
 * Watchdog thread of course accesses everything.</p>
 *
 */
class HTTPdSQLConnectionPool extends Thread {

	private final int POOL_MIN_CAPACITY;
	private final int POOL_MAX_CAPACITY;
	private final int POOL_MIN_FREE_CONNECTIONS;
	private final int POOL_MAX_FREE_CONNECTIONS;
	private final int POOL_EXPAND_ADD_FREE_CONNECTIONS;
	private final int POOL_WATCHDOG_INTERVAL;
	private final int ITEM_MAX_LIFESPAN;
	private final int ITEM_MAX_BUSY_TIMEOUT;

	private String nickname;
	private HTTPdSQLConnectionAdapterInterface sqlConnectionAdapter;
	private HTTPdLogAdapterInterface log;

	private ArrayList<HTTPdSQLConnectionPoolItem> poolItemList = new ArrayList<HTTPdSQLConnectionPoolItem>();
	
	// used in synchronized block to ensure that there is only one expand thread for a pool
	private Object poolExpandLock = new Object();
	
	//
	// data for pool statistic
	//

	volatile HTTPdSQLConnectionPoolExpandThread poolExpandThread = null;
	volatile long instantlyGetFreeConnectionCount = 0;
	volatile long waitForFreeConnectionCount = 0;
	volatile long waitForFreeConnectionTimeSum = 0;
	volatile long poolExpandCount = 0;
	volatile long poolShrinkCount = 0;
	volatile long poolShrinkLastTimestamp = -1;
	volatile long itemLifespanExceededCount = 0;
	volatile long itemBusyTimeoutExceededCount = 0;
	volatile long watchdogLastRunTimestamp = -1;
	volatile long watchdogErrorCount = 0;
	volatile AtomicLong expandThreadLastRunTimestamp = new AtomicLong(-1);
	volatile AtomicLong expandThreadErrorCount = new AtomicLong(0);

	/**
	 * Also starts the watchdog thread to manage the new pool instance instantly
	 * 
	 * @param nickname nickname of the SQL data adapter instance, must be unique for all instances (not checked)
	 * @param sqlConnectionAdapter an instance of the connection adapter populated with all needed connection data
	 * @param connectionPoolSettings a set of connection pool settings valid for this instance
	 * @param httpdContext current HTTPd context, used to access log adapter
	 * @throws Exception if any exceptions thrown already in construction phase
	 */
	HTTPdSQLConnectionPool(String nickname, HTTPdSQLConnectionAdapterInterface sqlConnectionAdapter, 
									HTTPdSQLConnectionPoolSettings connectionPoolSettings, QAHTTPdContext httpdContext) throws Exception {
		this.nickname = nickname;
		this.sqlConnectionAdapter = sqlConnectionAdapter;
		this.log = httpdContext.getProperties().getLogAdapter();
		
		this.POOL_MIN_CAPACITY = connectionPoolSettings.getMinCapacity();
		this.POOL_MAX_CAPACITY = connectionPoolSettings.getMaxCapacity();
		this.POOL_MIN_FREE_CONNECTIONS = connectionPoolSettings.getMinFreeConnections();
		this.POOL_MAX_FREE_CONNECTIONS = connectionPoolSettings.getMaxFreeConnections();
		this.POOL_EXPAND_ADD_FREE_CONNECTIONS = connectionPoolSettings.getExpandAddFreeConnections();
		this.POOL_WATCHDOG_INTERVAL = connectionPoolSettings.getWatchdogInterval();
		this.ITEM_MAX_LIFESPAN = connectionPoolSettings.getItemMaxLifespan();
		this.ITEM_MAX_BUSY_TIMEOUT = connectionPoolSettings.getItemMaxBusyTimeout();

		// create initial pool item objects
		synchronized (this.poolItemList) {
			// Opens POOL_MIN_CAPACITY connections one after another before the watchdog starts; if
			// getNewConnection throws, the constructor fails and no watchdog thread is started.
			for (int x = 0; x < POOL_MIN_CAPACITY; x++) {
				Connection sqlConnection = sqlConnectionAdapter.getNewConnection();
				HTTPdSQLConnectionPoolItem poolItem = new HTTPdSQLConnectionPoolItem(sqlConnection);
				this.poolItemList.add(poolItem);
			}
		}
		
		// start watchdog thread of pool to manage all connections
		start();
		
		this.log.message(7, "SQL connection pool for DB \"" + nickname + "\" initialized");
	}

	HTTPdSQLConnectionAdapterInterface getSqlConnectionAdapter() {
		return this.sqlConnectionAdapter;
	}

	String getNickname() {
		return nickname;
	}

	int getPoolSize() {
		synchronized (poolItemList) {
			return poolItemList.size();
		}
	}

	/**
	 * Returns the live list itself, so a caller must synchronize on it as the pool does before
	 * iterating or changing it.
	 */
	ArrayList<HTTPdSQLConnectionPoolItem> getPoolItemList() {
		return poolItemList;
	}

	HTTPdSQLConnectionPoolStatistic getPoolStatistic() {
		return new HTTPdSQLConnectionPoolStatistic(this);
	}

	// immediately set inside closePool() method before pool data can be accessed for the last time.
	// no new connection can be retrieved anymore.
	private volatile boolean isShutdown = false; // will be read by other threads

	boolean isShutdown() {
		return isShutdown;
	}

	/**
	 * Returns a free connection, waiting until one is available. The pool
	 * is expanded if no free connection is found and max capacity is not reached.
	 * 
	 * @return a free connection from the pool or null if the pool is shut down
	 */
	Connection getConnectionFromPool() {
		if (isShutdown)
			return null;
		// Taken before the first scan so that waitForFreeConnectionTimeSum also counts the time
		// spent starting an expand thread.
		long waitForFreeConnectionStartTime = System.nanoTime(); // in case of waiting
		Connection sqlConnection;
		int numExpandItems = 0;

		synchronized (poolItemList) {
			for (HTTPdSQLConnectionPoolItem poolItem : poolItemList) {
				if (!poolItem.isBusy()) {
					poolItem.setBusy(true);
					sqlConnection = poolItem.getSQLConnection();
					instantlyGetFreeConnectionCount++;
					return sqlConnection;
				}
			}
			// free connection not found but pool may be expanded instead of waiting only
			waitForFreeConnectionCount++;
			// Expansion is capped at max capacity, e.g. size 8, add 5, max 10 gives 2 new items;
			// at max capacity the value becomes 0 or negative and the caller only waits.
			int poolSize = poolItemList.size();
			numExpandItems = POOL_EXPAND_ADD_FREE_CONNECTIONS;
			if (poolSize + numExpandItems > POOL_MAX_CAPACITY)
				numExpandItems = POOL_MAX_CAPACITY - poolSize;
		}

		// pool can be expanded
		if (numExpandItems > 0) {
			// The lock and the isAlive check keep a client thread and the watchdog from running
			// two expand threads for the same pool at once.
			synchronized (poolExpandLock) {
				if (poolExpandThread != null && poolExpandThread.isAlive())
					log.message(4, "SQL connection pool expand thread already running for DB \"" + nickname + "\"");
				else {
					// use latch to wait for own thread startup instead of sleep()
					CountDownLatch threadStartedLatch = new CountDownLatch(1);
					poolExpandThread = new HTTPdSQLConnectionPoolExpandThread(this, numExpandItems, threadStartedLatch, 
							expandThreadLastRunTimestamp, expandThreadErrorCount, log);
					poolExpandThread.setName("DB-POOL-EXP-" + nickname);
					poolExpandThread.start();
					poolExpandCount++;

					// wait until expand thread is started (or timeout to not wait forever)
					long waitSeconds = 5;
					try {
						// Waits at most 5 seconds for the expand thread to start, so the client
						// thread does not block forever if the thread never runs.
						if (!threadStartedLatch.await(waitSeconds, TimeUnit.SECONDS)) {
							log.message(9, "SQL connection pool expand thread not started within " + waitSeconds + " seconds for DB \"" + nickname + "\"");
						}
					} catch (InterruptedException ex) {
						// not handled
					}
				}
			}
		}

		// wait for free connection (or new connection, if pool expanded)
		while (true) {
			// Checked on every poll so that callers waiting at closePool() time return null within
			// about 50 ms.
			if (isShutdown)
				return null;
			log.message(8, "Waiting for free SQL connection in pool of DB \"" + nickname + "\"");
			
			try {
				// Polls every 50 ms without a timeout; the loop ends only when an item becomes
				// free or the pool shuts down.
				Thread.currentThread().sleep(50);
			} catch (InterruptedException e) {
				// not handled
			}

			sqlConnection = null;
			// try to get connection out of pool
			synchronized (poolItemList) {
				for (HTTPdSQLConnectionPoolItem poolItem : poolItemList) {
					if (!poolItem.isBusy()) {
						poolItem.setBusy(true);
						// nanoTime difference divided by 1,000,000 gives milliseconds, e.g.
						// 120,000,000 ns adds 120 to the sum.
						long waitForFreeConnectionMillis = (System.nanoTime() - waitForFreeConnectionStartTime) / 1000000;
						waitForFreeConnectionTimeSum += waitForFreeConnectionMillis;
						sqlConnection = poolItem.getSQLConnection();
						break;
					}
				}
			}
			// null if no free connection found, then keep waiting
			if (sqlConnection != null)
				return sqlConnection;
		}
	}

	/**
	 * Returns a connection to the pool instantly.
	 * @throws RuntimeException if the connection object was not created by this pool
	 * @param sqlConnection 
	 */
	void returnConnectionToPool(Connection sqlConnection) {
		synchronized (poolItemList) {
			for (HTTPdSQLConnectionPoolItem poolItem : poolItemList) {
				// Matches by reference, so only the exact Connection object handed out by this
				// pool is accepted.
				if (poolItem.getSQLConnection() == sqlConnection) {
					// Returning a connection twice, or returning one that is not busy, is treated
					// as an internal error and not ignored.
					if (!poolItem.isBusy())
						throw new RuntimeException("Internal error: Pool item is not busy. Adapter/DB nickname = " + this.nickname);
					poolItem.setBusy(false);
					return;
				}
			}
		}
		// if we are here, the connection was not found in the pool
		throw new RuntimeException("SQL connection not found in pool. Adapter/DB nickname = " + this.nickname);
	}

	/**
	 * Closes and removes a connection from the pool instantly.
	 * Pool may be empty after end of the method, this is OK.
	 * 
	 * @throws SQLException if the internal call of {@link Connection#close() } failed.
	 * @throws RuntimeException if the connection object was not created by this pool.
	 * 
	 * @param sqlConnection the connection object to be removed
	 */
	void removeConnectionFromPool(Connection sqlConnection) throws SQLException {
		boolean removedFromPool = false;
		synchronized (poolItemList) {
			for (HTTPdSQLConnectionPoolItem poolItem : poolItemList) {
				if (poolItem.getSQLConnection() == sqlConnection) {
					// The loop must end right after the remove to avoid a
					// ConcurrentModificationException from the iterator, and close() has to run
					// outside the lock.
					removedFromPool = true; // to break later, but NEVER by return!!!
					poolItemList.remove(poolItem);
					break;
				}
			}
		}
		// Closing happens outside the synchronized block so a slow close does not hold up other
		// threads using the pool.
		if (removedFromPool)
			sqlConnection.close();
		else
			throw new RuntimeException("SQL connection not found in pool. Adapter/DB nickname = " + this.nickname);
	}

	/**
	 * Closes all pool item objects.
	 * The watchdog thread stops after at most the watchdog poll interval.
	 * 
	 * @throws SQLException rethrown exception on of the internal {{@link Connection#close() }. Remaining pool items close procedure is aborted.
	 */
	void closePool() throws SQLException {
		// threads waiting for free item return null at next poll
		isShutdown = true;
		// Closes busy connections as well; if one close throws, the remaining items stay open and
		// the list is not cleared.
		synchronized (poolItemList) {
			for (HTTPdSQLConnectionPoolItem poolItem : poolItemList) {
				poolItem.getSQLConnection().close(); // potential SQLException must be rethrown
			}
			poolItemList.clear();
		}
	}

	/**
	 * Adds a new pool item object into the connection pool.
	 * This method is called by pool expand thread, which will abort if shutdown signal found inside the loop.
	 * Thread-safe.
	 * 
	 * @param poolItem 
	 */
	void addExpandedPoolItem(HTTPdSQLConnectionPoolItem poolItem) {
		synchronized (poolItemList) {
			poolItemList.add(poolItem);
		}
	}

	/**
	 * main watchdog thread
	 */
	@Override
	public void run() {
		Thread.currentThread().setName("DB-POOL-" + this.nickname);
		log.message(4, "Watchdog thread for SQL connection pool \"" + nickname + "\" started");
		try {
			while (true) {
				// The shutdown flag is checked only once per interval, so the thread stops up to
				// POOL_WATCHDOG_INTERVAL seconds after closePool().
				if (isShutdown)
					break;
				watchdogLastRunTimestamp = System.currentTimeMillis();

				// sleep first before checks, because we want at least a warm-up time
				try {
					// The interval is given in seconds; 1000L makes the multiplication long so it
					// cannot overflow int.
					Thread.currentThread().sleep(POOL_WATCHDOG_INTERVAL * 1000L);
				} catch (InterruptedException ie) {
					watchdogErrorCount++;
				}
				try {
					log.message(4, "Watchdog thread for SQL connection pool \"" + nickname + "\" wakeup");
					// The order matters: expired and stuck items are removed first, so checkPool
					// sees the reduced size and can expand to refill the pool.
					checkMaxLifespan();
					checkBusyTimeoutExceeded();
					checkPool();
				} catch(Exception ex) {
					watchdogErrorCount++;
					log.message(9
									, "Internal error in watchdog thread for SQL connection pool \"" + nickname 
									+ "\"", ex);
				}
			}
		} finally {
			log.message(4, "Watchdog thread for SQL connection pool \"" + nickname + "\" stopped");
		}
	}

	/**
	 * Check for expand or shrink the pool in this try.
	 */
	private void checkPool() {
		int poolSize;			// total pool size
		int numFreeItems = 0, numBusyItems = 0;
		synchronized (poolItemList) {
			poolSize = poolItemList.size();
			for (HTTPdSQLConnectionPoolItem poolItem : poolItemList) {
				if (poolItem.isBusy())
					numBusyItems++;
				else
					numFreeItems++;
			}
		}
		// inform if max capacity reached but nothing to do
		if (numBusyItems >= POOL_MAX_CAPACITY && numFreeItems == 0) {
			log.message(8
							, "SQL connection pool for DB \"" + nickname + "\" fully used at max capacity"
							+ ", no free SQL connections available!");
		}
		// Shrinking is possible only when both the minimum size and the minimum number of free
		// items are met; otherwise the else branch expands.
		if (poolSize >= POOL_MIN_CAPACITY && numFreeItems >= POOL_MIN_FREE_CONNECTIONS) {
			int numShrinkItems = 0;
			// pool large enough, but is it too large?
			if (numFreeItems > POOL_MAX_FREE_CONNECTIONS)
				numShrinkItems = numFreeItems - POOL_MAX_FREE_CONNECTIONS;
			if (numShrinkItems > 0) {
				poolShrinkLastTimestamp = System.currentTimeMillis();
				int shrinkCount = 0;
				for (int x = 0; x < numShrinkItems; x++) {
					if (shrinkFreeItem())
						shrinkCount++;
					else
						break; // no more free item to shrink
				}
				poolShrinkCount++;
				log.message(7, "SQL connection pool of DB \"" + nickname + "\" shrinked by " + shrinkCount + " items, new pool size = " + getPoolSize());
			}
		} else {
			// pool has to expand, because pool size or free connection count is too small
			int numExpandItems = POOL_EXPAND_ADD_FREE_CONNECTIONS;
			// pool must not exceed max capacity by added items
			if (poolSize + numExpandItems > POOL_MAX_CAPACITY)
				numExpandItems = POOL_MAX_CAPACITY - poolSize;
			if (numExpandItems > 0) {
				synchronized (poolExpandLock) {
					if (poolExpandThread != null && poolExpandThread.isAlive())
						log.message(4, "SQL connection pool expand thread already running for DB \"" + nickname + "\"");
					else {
						// use latch to wait for own thread startup instead of sleep()
						CountDownLatch threadStartedLatch = new CountDownLatch(1);
						poolExpandThread = new HTTPdSQLConnectionPoolExpandThread(this, numExpandItems, threadStartedLatch
								, expandThreadLastRunTimestamp, expandThreadErrorCount, log);
						poolExpandThread.setName("DB-POOL-EXP-" + nickname);
						poolExpandThread.start();
						poolExpandCount++;

						// wait until expand thread is started (or timeout to not wait in pool thread forever)
						long waitSeconds = 5;
						try {
							if (!threadStartedLatch.await(waitSeconds, TimeUnit.SECONDS)) {
								log.message(9, "SQL connection pool expand thread not started within " + waitSeconds + " seconds for DB \"" + nickname + "\"");
							}
						} catch (InterruptedException ex) {
							// not handled
						}
					}
				}
			}
		}
	}

	/**
	 * Removes one free connection from the pool and internal list
	 * and closes the SQL connection object too.
	 * Exceptions are caught and logged in closing the sql connection object.
	 * 
	 * @return true if connection was successfully detected and removed from the pool.
	 */
	private boolean shrinkFreeItem() {
		HTTPdSQLConnectionPoolItem removedItem = null;
		synchronized (poolItemList) {
			for (HTTPdSQLConnectionPoolItem poolItem : poolItemList) {
				if (!poolItem.isBusy()) {
					removedItem = poolItem; // to use later outside synchronized block
					// Safe only because the break comes right after the remove; continuing the
					// for-each loop would throw ConcurrentModificationException.
					poolItemList.remove(poolItem);
					break;
				}
			}
		}
		if (removedItem != null) {
			try {
				removedItem.getSQLConnection().close();
			} catch (SQLException sex) {
				watchdogErrorCount++;
				log.message(9, "Failed to close SQL connection for DB \"" + nickname + "\" when shrinking pool", sex);
			}
			return true;
		} else {
			log.message(8, "No free SQL connection found to shrink in pool of DB \"" + nickname + "\"");
			return false;
		}
	}

	/**
	 * Tests all connection pool items with regard to max lifespan reached.
	 * If at least one found with too large lifespan, it will be removed 
	 * from the list and closed.
	 */
	private void checkMaxLifespan() {
		long currentTime = System.currentTimeMillis();
		ArrayList<HTTPdSQLConnectionPoolItem> removeList = new ArrayList<HTTPdSQLConnectionPoolItem>();
		synchronized (poolItemList) {
			for (HTTPdSQLConnectionPoolItem poolItem : poolItemList) {
				if (!poolItem.isBusy()) {
					// Only free items are aged out, so a busy connection is never closed under its
					// user by this check; lifespan is in seconds.
					if (poolItem.getCreateTimestamp() + (ITEM_MAX_LIFESPAN * 1000L) < currentTime)
						removeList.add(poolItem);
				}
			}
			// collect exceeded lifespan objects first, they are no more "pointed" to from now.
			// remove from pool but not close yet, because close will take more time
			for (HTTPdSQLConnectionPoolItem poolItem : removeList) {
				// Removal is done in a second loop, because removing while iterating poolItemList
				// would throw ConcurrentModificationException.
				poolItemList.remove(poolItem);
				itemLifespanExceededCount++;
			}
		}
		// SQL connection closing is not inside synchronized block
		for (HTTPdSQLConnectionPoolItem poolItem : removeList) {
			try {
				poolItem.getSQLConnection().close();
			} catch (SQLException sex) {
				watchdogErrorCount++;
				log.message(9, "Failed to close SQL connection for DB \"" + nickname + "\" when max lifespan exceeded", sex);
			}
		}
		if (removeList.size() > 0)
			log.message(7, "Lifespan of " + removeList.size() + " SQL connection(s) exceeded, removed from pool of DB \"" + nickname + "\"");
	}

	/**
	 * Tests all connection pool items with regard to busy timeout exceeded.
	 * If a busy item found with a too long busy time, it will be removed 
	 * from the list and closed.
	 * 
	 */
	private void checkBusyTimeoutExceeded() {
		long currentTime = System.currentTimeMillis();
		ArrayList<HTTPdSQLConnectionPoolItem> removeList = new ArrayList<HTTPdSQLConnectionPoolItem>();
		synchronized (poolItemList) {
			for (HTTPdSQLConnectionPoolItem poolItem : poolItemList) {
				if (poolItem.isBusy()) {
					// Busy time is taken from the last setBusy call and rounded down to whole
					// seconds; the item must exceed the timeout, not just reach it.
					long busyTimeSeconds = (currentTime - poolItem.getLastStateTimestamp()) / 1000;
					if (busyTimeSeconds > ITEM_MAX_BUSY_TIMEOUT) {
						removeList.add(poolItem);
					}
				}
			}
			// collect exceeded timeout objects first, they are no more "pointed" to from now.
			// remove from pool but not close yet, because close will take more time
			for (HTTPdSQLConnectionPoolItem poolItem : removeList) {
				poolItemList.remove(poolItem);
				itemBusyTimeoutExceededCount++;
			}
		}
		// SQL connection closing is not inside synchronized block
		for (HTTPdSQLConnectionPoolItem poolItem : removeList) {
			log.message(8, "Busy timeout of SQL connection exceeded, connection closed and removed from pool of DB \"" + nickname + "\"");
			try {
				// This closes a connection that a client may still hold; a later
				// returnConnectionToPool for it throws, because the item is no longer in the list.
				poolItem.getSQLConnection().close();
			} catch (SQLException sex) {
				watchdogErrorCount++;
				log.message(9, "Failed to close SQL connection for DB \"" + nickname + "\" when max busy timeout exceeded", sex);
			}
		}
		// no log entry here for count 0, would be log spamming
	}
}
