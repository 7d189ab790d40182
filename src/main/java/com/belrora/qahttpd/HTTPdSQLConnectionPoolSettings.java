/*
 * Holds the sizing and timing limits of one SQL connection pool as private fields with fixed
 * starting values, read through getters. getJsonObject copies all eight values into a JSON object
 * for reporting.
 */
package com.belrora.qahttpd;

import com.eclipsesource.json.JsonObject;

/**
 * Settings of one SQL connection pool. All times are in seconds.
 */
public class HTTPdSQLConnectionPoolSettings {

    private int minCapacity = 2;
    private int maxCapacity = 20;
    private int minFreeConnections = 1;
    private int maxFreeConnections = 5;
    private int expandAddFreeConnections = 2;
    private int watchdogInterval = 10;
    /**
     * 3600 seconds, so one hour by default.
     */
    private int itemMaxLifespan = 3600;
    /**
     * 120 seconds, so two minutes by default.
     */
    private int itemMaxBusyTimeout = 120;

    /**
     * Settings with the default values.
     */
    public HTTPdSQLConnectionPoolSettings() {
    }

    public int getMinCapacity() {
        return minCapacity;
    }

    public int getMaxCapacity() {
        return maxCapacity;
    }

    public int getMinFreeConnections() {
        return minFreeConnections;
    }

    public int getMaxFreeConnections() {
        return maxFreeConnections;
    }

    public int getExpandAddFreeConnections() {
        return expandAddFreeConnections;
    }

    public int getWatchdogInterval() {
        return watchdogInterval;
    }

    public int getItemMaxLifespan() {
        return itemMaxLifespan;
    }

    public int getItemMaxBusyTimeout() {
        return itemMaxBusyTimeout;
    }

    /**
     * Builds a new object on each call, so callers can change it without touching these settings.
     * Each key matches its field name and holds the current int value.
     */
    public JsonObject getJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("minCapacity", minCapacity);
        jsonObject.add("maxCapacity", maxCapacity);
        jsonObject.add("minFreeConnections", minFreeConnections);
        jsonObject.add("maxFreeConnections", maxFreeConnections);
        jsonObject.add("expandAddFreeConnections", expandAddFreeConnections);
        jsonObject.add("watchdogInterval", watchdogInterval);
        jsonObject.add("itemMaxLifespan", itemMaxLifespan);
        jsonObject.add("itemMaxBusyTimeout", itemMaxBusyTimeout);
        return jsonObject;
    }
}
