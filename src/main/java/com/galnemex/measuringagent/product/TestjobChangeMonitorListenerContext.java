/*
 * Pairs a listener with the user id and optional remote testjob id that TestjobChangeMonitor
 * matches reports against, plus a flag asking for the full testjob properties in each event. A
 * remote id of -1 marks a user-wide listener, and the four constructors differ only in which of
 * the two optional values they set.
 */
package com.galnemex.measuringagent.product;

/**
 * Registered TestjobChangeMonitorListener together with its user and testjob filter.
 */
public class TestjobChangeMonitorListenerContext {
    private final long userId;
    private final TestjobChangeMonitorListener listener;
    /**
     * -1 is the user-wide marker that the second pass of reportStateChange selects on.
     */
    private long remoteTestjobId = -1;     // Monitor change events on all testjobs of a user
    /**
     * When true, the monitor attaches the testjob properties object to every event it builds for
     * this context, live or replayed.
     */
    private boolean addTestjobProperties = false;


    public TestjobChangeMonitorListenerContext(long userId, TestjobChangeMonitorListener listener) {
        this.userId = userId;
        this.listener = listener;
    }


    public TestjobChangeMonitorListenerContext(long userId, boolean addTestjobProperties, TestjobChangeMonitorListener listener) {
        this.userId = userId;
        this.listener = listener;
        this.addTestjobProperties = addTestjobProperties;
    }


    public TestjobChangeMonitorListenerContext(long userId, long remoteTestjobId, TestjobChangeMonitorListener listener) {
        this.userId = userId;
        this.listener = listener;
        this.remoteTestjobId = remoteTestjobId;
    }


    public TestjobChangeMonitorListenerContext(long userId, long remoteTestjobId, boolean addTestjobProperties, TestjobChangeMonitorListener listener) {
        this.userId = userId;
        this.listener = listener;
        this.remoteTestjobId = remoteTestjobId;
        this.addTestjobProperties = addTestjobProperties;
    }




    public long getUserId() {
        return(this.userId);
    }


    public long getRemoteTestjobId() {
        return(this.remoteTestjobId);
    }


    public boolean isAddTestjobProperties() {
        return(this.addTestjobProperties);
    }


    public TestjobChangeMonitorListener getListener() {
        return(this.listener);
    }

}
