/*
 * Wraps one pooled connection with a busy flag, its creation time for the lifespan check and the
 * time of its last busy change.
 */
package com.belrora.qahttpd;

import java.sql.Connection;

class HTTPdSQLConnectionPoolItem {
	private Connection sqlConnection;
	private boolean isBusy=false; // between reservation and returning to pool
	private long createTimestamp;
	private long lastStateTimestamp;

	HTTPdSQLConnectionPoolItem(Connection sqlConnection) {
		this.sqlConnection = sqlConnection;
		isBusy = false;
		createTimestamp = System.currentTimeMillis();
		lastStateTimestamp = createTimestamp;
	}

	void setBusy(boolean busy) {
		isBusy = busy;
		// Each change of busy state restarts the clock the busy timeout is measured from.
		lastStateTimestamp = System.currentTimeMillis();
	}

	boolean isBusy() {
		return isBusy;
	}

	public long getCreateTimestamp() {
		return createTimestamp;
	}

	long getLastStateTimestamp() {
		return lastStateTimestamp;
	}

	Connection getSQLConnection() {
		return sqlConnection;
	}
}
