/*
 * Holds one testjob state change as handed to TestjobChangeMonitorListener: ids, new state,
 * timestamp, origin flags, measured counts and, optionally, the full testjob properties. The
 * constructor without properties delegates to the full one with null, and toJsonObject writes
 * every field, leaving out the properties key when they are null.
 */
package com.galnemex.measuringagent.product;

import com.galnemex.server.product.TestjobProperties;

import com.eclipsesource.json.JsonObject;

/**
 * Class with message content for TestjobChangeMonitor
 */
public class TestjobChangeMonitorEvent {
    private final long userId;
    private final long localTestjobId;
    private final long remoteTestjobId;
    private final String testjobNewState;
    /**
     * System.currentTimeMillis() for live events, or the property file's lastModified() for old
     * events replayed at registration.
     */
    private final long timestamp;
    /**
     * True only for the events the cluster controller overload replays; reportStateChange copies
     * isClusterControllerJobProperties into it.
     */
    private final boolean isClusterControllerJob;
    /**
     * True for events replayed from stored state when a listener registers, false for live
     * reports.
     */
    private final boolean isOldEvent;
    /**
     * Assigned only in the constructor; null when the shorter constructor is used or the listener
     * context did not ask for properties.
     */
    private TestjobProperties testjobProperties = null;
    /**
     * The counts are -1 in replayed old events; live events carry the values passed to
     * reportStateChange.
     */
    private final long numMeasuredWarnings;
    private final long numMeasuredErrors;
    private final boolean displayLogAfterJobExecution;


    public TestjobChangeMonitorEvent(long userId, long localTestjobId, long remoteTestjobId, String testjobNewState, long timestamp,
                                     boolean isClusterControllerJob, boolean isOldEvent, long numMeasuredWarnings, long numMeasuredErrors, boolean displayLogAfterJobExecution) {
        // Delegating with null properties keeps all field assignment in one constructor.
        this(userId, localTestjobId, remoteTestjobId, testjobNewState, timestamp, isClusterControllerJob, isOldEvent, null, numMeasuredWarnings, numMeasuredErrors, displayLogAfterJobExecution);
    }


    public TestjobChangeMonitorEvent(long userId, long localTestjobId, long remoteTestjobId, String testjobNewState, long timestamp,
                                     boolean isClusterControllerJob, boolean isOldEvent, TestjobProperties testjobProperties,
                                     long numMeasuredWarnings, long numMeasuredErrors, boolean displayLogAfterJobExecution) {
        this.userId = userId;
        this.localTestjobId = localTestjobId;
        this.remoteTestjobId = remoteTestjobId;
        this.testjobNewState = testjobNewState;
        this.timestamp = timestamp;
        this.isClusterControllerJob = isClusterControllerJob;
        this.isOldEvent = isOldEvent;
        this.testjobProperties = testjobProperties;

        this.numMeasuredWarnings = numMeasuredWarnings;
        this.numMeasuredErrors = numMeasuredErrors;
        this.displayLogAfterJobExecution = displayLogAfterJobExecution;
    }


    public long getUserId() {
        return(this.userId);
    }



    public long getLocalTestjobId() {
        return(this.localTestjobId);
    }


    public long getRemoteTestjobId() {
        return(this.remoteTestjobId);
    }


    public String getTestjobNewState() {
        return(this.testjobNewState);
    }


    public long getTimestamp() {
        return(this.timestamp);
    }


    public boolean isClusterControllerJob() {
        return(this.isClusterControllerJob);
    }


    public boolean isOldEvent() {
        return(this.isOldEvent);
    }


    public TestjobProperties getTestjobProperties() {
        return(this.testjobProperties);
    }


    public long getNumMeasuredWarnings() {
        return(this.numMeasuredWarnings);
    }


    public long getNumMeasuredErrors() {
        return(this.numMeasuredErrors);
    }


    public boolean isDisplayLogAfterJobExecution() {
        return(this.displayLogAfterJobExecution);
    }


    /*
     * To JSON
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();

        jsonObject.add("userId", this.userId);
        jsonObject.add("localTestjobId", this.localTestjobId);
        jsonObject.add("remoteTestjobId", this.remoteTestjobId);
        // The JSON key matches the getter name testjobNewState, not the testjobState property it
        // was read from.
        jsonObject.add("testjobNewState", this.testjobNewState);
        jsonObject.add("timestamp", this.timestamp);

        jsonObject.add("isClusterControllerJob", this.isClusterControllerJob);
        jsonObject.add("isOldEvent", this.isOldEvent);
        // The key is left out rather than written as null, so consumers must test for its presence
        // before reading it.
        if (this.testjobProperties != null) {
            jsonObject.add("testjobProperties", this.testjobProperties.getAsJsonObject());
        }

        jsonObject.add("numMeasuredWarnings", this.numMeasuredWarnings);
        jsonObject.add("numMeasuredErrors", this.numMeasuredErrors);
        jsonObject.add("displayLogAfterJobExecution", this.displayLogAfterJobExecution);

        return(jsonObject);
    }
}
