/*
 * Takes a one-time JSON snapshot of a connection pool when constructed. It counts busy and free
 * items while holding the lock on the pool's item list. It then copies the pool's counters,
 * timestamps and expand-thread state into the same object. getJsonObject hands out that object as
 * built.
 */
package com.belrora.qahttpd;

import com.eclipsesource.json.JsonObject;

/**
 * Snapshot of the size, the busy/free items and the counters of one SQL connection pool.
 */
public class HTTPdSQLConnectionPoolStatistic {

    private final JsonObject jsonObject = new JsonObject();

    /**
     * All work happens here, so the snapshot reflects the pool at construction time only.
     */
    HTTPdSQLConnectionPoolStatistic(HTTPdSQLConnectionPool connectionPool) {
        int numBusyItems = 0;
        int numFreeItems = 0;
        // Locking the item list keeps the loop from seeing the list change while it iterates, so
        // busy plus free counts one consistent set of items.
        synchronized (connectionPool.getPoolItemList()) {
            for (HTTPdSQLConnectionPoolItem poolItem : connectionPool.getPoolItemList()) {
                if (poolItem.isBusy()) {
                    numBusyItems++;
                } else {
                    numFreeItems++;
                }
            }
        }
        // Reading the field once into a local makes the null check and isAlive below act on the
        // same thread object.
        HTTPdSQLConnectionPoolExpandThread expandThread = connectionPool.poolExpandThread;

        jsonObject.add("objectTimeStamp", System.currentTimeMillis());
        jsonObject.add("nickname", connectionPool.getNickname());
        jsonObject.add("isShutdown", connectionPool.isShutdown());
        // Derived from the loop rather than read from the pool, so 3 busy and 2 free items give a
        // poolSize of 5.
        jsonObject.add("poolSize", numBusyItems + numFreeItems);
        jsonObject.add("busyConnections", numBusyItems);
        jsonObject.add("freeConnections", numFreeItems);
        // The counters from here on are read after the lock is released, so they may belong to a
        // slightly later moment than the item counts.
        jsonObject.add("instantlyGetFreeConnectionCount", connectionPool.instantlyGetFreeConnectionCount);
        jsonObject.add("waitForFreeConnectionCount", connectionPool.waitForFreeConnectionCount);
        jsonObject.add("waitForFreeConnectionTimeSum", connectionPool.waitForFreeConnectionTimeSum);
        jsonObject.add("poolExpandCount", connectionPool.poolExpandCount);
        jsonObject.add("poolShrinkCount", connectionPool.poolShrinkCount);
        jsonObject.add("poolShrinkLastTimestamp", connectionPool.poolShrinkLastTimestamp);
        jsonObject.add("itemLifespanExceededCount", connectionPool.itemLifespanExceededCount);
        jsonObject.add("itemBusyTimeoutExceededCount", connectionPool.itemBusyTimeoutExceededCount);
        jsonObject.add("watchdogLastRunTimestamp", connectionPool.watchdogLastRunTimestamp);
        jsonObject.add("watchdogErrorCount", connectionPool.watchdogErrorCount);
        // False both when no expand thread exists and when one exists but has finished.
        jsonObject.add("expandThreadRunning", expandThread != null && expandThread.isAlive());
        jsonObject.add("expandThreadLastRunTimestamp", connectionPool.expandThreadLastRunTimestamp.get());
        jsonObject.add("expandThreadErrorCount", connectionPool.expandThreadErrorCount.get());
    }

    /**
     * Returns the same instance on every call, so changes made by one caller are seen by the
     * others.
     */
    public JsonObject getJsonObject() {
        return jsonObject;
    }
}
