/*
 * Fans testjob state changes out to listeners registered per user, either for one remote testjob
 * id or, with id -1, for every testjob of that user. The three addTestjobChangeListener overloads
 * put a TestjobChangeMonitorListenerContext into one shared set and can replay the stored state of
 * existing testjobs as old events. removeTestjobChangeListener takes the same context instance
 * back out. reportStateChange first notifies the matching single-testjob listeners, then the
 * user-wide ones, unless the job is a cluster job whose properties are not the cluster
 * controller's. Every access to the set is synchronized on the set itself, and a listener
 * exception is logged without stopping delivery to the others.
 */
package com.galnemex.measuringagent.product;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.clustercontroller.ClusterControllerContext;
import com.galnemex.measuringagent.clustercontroller.ClusterControllerDataLib;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.server.product.TestjobProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class TestjobChangeMonitor {
    /**
     * Gets one message per listener exception, so a failing listener shows up in the log instead
     * of breaking the caller that reported the change.
     */
    private final HTTPdLogAdapterInterface log;

    /**
     * Shared registry of all listener contexts, guarded by synchronizing on this set object. The
     * context class defines no equals or hashCode, so membership is by object identity:
     * registering the same listener twice gives two entries and two deliveries, and removal needs
     * the exact instance the add method returned.
     */
    private final HashSet<TestjobChangeMonitorListenerContext> listenerContextHashSet = new HashSet<>();


    public TestjobChangeMonitor(HTTPdLogAdapterInterface log) {
        this.log = log;
    }

    /**
     * Report testjob state change to registered listener.
     */
    public void reportStateChange(long userId, TestjobProperties testjobProperties, long numMeasuredWarnings, long numMeasuredErrors) {
        // Missing properties fall back to -1 ids, an empty state string and false, so an event is
        // still built from partial properties.
        long localTestjobId = testjobProperties.getPropertyAsLong("localTestjobId", -1);
        long remoteTestjobId = testjobProperties.getPropertyAsLong("remoteTestjobId", -1);
        String testjobState = testjobProperties.getProperty("testjobState", "");
        boolean displayLogAfterJobExecution = testjobProperties.getPropertyAsBoolean("displayLogFileAfterJobExecution", false);

        // Matching contexts are copied into a local list under the lock, and the listeners are
        // called only after the lock is released. A slow listener therefore does not block
        // registration or other reports, and a listener that adds or removes listeners from its
        // callback does not disturb the iteration over the set.
        ArrayList<TestjobChangeMonitorListenerContext> selectedListenerContextList = new ArrayList<>();

        // Add all listener contexts that registered for given remote TestjobID to ArrayList
        synchronized(this.listenerContextHashSet) {
            for (TestjobChangeMonitorListenerContext listenerContext : this.listenerContextHashSet) {
                // Both the user id and the remote testjob id must be equal for a context to be
                // selected in this pass.
                if (userId == listenerContext.getUserId() && remoteTestjobId == listenerContext.getRemoteTestjobId()) {
                    selectedListenerContextList.add(listenerContext);
                }
            }
        }

        // Report event to all collected listener contexts in ArrayList (if this fails: log it and continue with next listener)
        for (TestjobChangeMonitorListenerContext listenerContext : selectedListenerContextList) {
            TestjobChangeMonitorEvent changeMonitorEvent;
            // A new event is built for each listener because only contexts registered with
            // addTestjobProperties get the properties object attached. The timestamp is taken at
            // build time, so listeners later in the list may see a slightly later time; isOldEvent
            // is false because this is a live change.
            if (listenerContext.isAddTestjobProperties()) {
                changeMonitorEvent = new TestjobChangeMonitorEvent(
                        userId, localTestjobId, remoteTestjobId, testjobState, System.currentTimeMillis(),
                        testjobProperties.getPropertyAsBoolean("isClusterControllerJobProperties", false),
                        false,
                        testjobProperties, numMeasuredWarnings, numMeasuredErrors, displayLogAfterJobExecution);
            } else {
                changeMonitorEvent = new TestjobChangeMonitorEvent(
                        userId, localTestjobId, remoteTestjobId, testjobState, System.currentTimeMillis(),
                        testjobProperties.getPropertyAsBoolean("isClusterControllerJobProperties", false),
                        false,
                        numMeasuredWarnings, numMeasuredErrors, displayLogAfterJobExecution);
            }
            try {
                // The listener runs synchronously on the thread that called reportStateChange, so
                // that caller waits for every listener in turn.
                listenerContext.getListener().onTestjobChange(changeMonitorEvent);
            } catch (Exception ex) {
                // Catching Exception keeps one faulty listener from hiding the change from the
                // rest; an Error is not caught and ends the loop.
                this.log.message(9, "Internal error in implementation of TestjobChangeMonitorListener", ex);
            }
        }

        // Example: isClusterJob=true with isClusterControllerJobProperties=false returns here, so
        // only the listeners bound to that remote testjob id hear of it. isClusterJob=true with
        // the controller flag true, or isClusterJob=false, goes on to the user-wide listeners.
        boolean isClusterJob = testjobProperties.getPropertyAsBoolean("isClusterJob", false);
        if (isClusterJob) {
            if (testjobProperties.getPropertyAsBoolean("isClusterControllerJobProperties", false) == false) {
                // Cluster job properties not owned by the clustercontroller: no report to the user-wide listeners
                return;
            }
        }

        // Also report to all listener contexts that monitor every testjob of the user
        selectedListenerContextList = new ArrayList<TestjobChangeMonitorListenerContext>();
        // A fresh list and a second locked pass pick the contexts with remote id -1, the ones
        // watching every testjob of the user; registrations or removals made since the first pass
        // are taken into account.
        synchronized (this.listenerContextHashSet) {
            for (TestjobChangeMonitorListenerContext listenerContext: this.listenerContextHashSet) {
                if (userId == listenerContext.getUserId() && listenerContext.getRemoteTestjobId() == -1) {
                    selectedListenerContextList.add(listenerContext);
                }
            }
        }

        // Report event to all collected listener contexts in ArrayList (if this fails: log it and continue with next listener)
        for (TestjobChangeMonitorListenerContext listenerContext: selectedListenerContextList) {
            TestjobChangeMonitorEvent changeMonitorEvent;
            // Same choice per listener as in the first pass: the properties are attached only when
            // the context asked for them.
            if (listenerContext.isAddTestjobProperties()) {
                changeMonitorEvent = new TestjobChangeMonitorEvent(
                        userId, localTestjobId, remoteTestjobId, testjobState, System.currentTimeMillis(),
                        testjobProperties.getPropertyAsBoolean("isClusterControllerJobProperties", false),
                        false,
                        testjobProperties, numMeasuredWarnings, numMeasuredErrors, displayLogAfterJobExecution);
            } else {
                changeMonitorEvent = new TestjobChangeMonitorEvent(
                        userId, localTestjobId, remoteTestjobId, testjobState, System.currentTimeMillis(),
                        testjobProperties.getPropertyAsBoolean("isClusterControllerJobProperties", false),
                        false,
                        numMeasuredWarnings, numMeasuredErrors, displayLogAfterJobExecution);
            }
            try {
                listenerContext.getListener().onTestjobChange(changeMonitorEvent);
            } catch (Exception ex) {
                this.log.message(9, "Internal error in implementation of TestjobChangeMonitorListener", ex);
            }
        }
    }


    /**
     * Add a new TestjobChangeMonitorListener.
     */
    public TestjobChangeMonitorListenerContext addTestjobChangeListener(MeasuringAgentContext measuringAgentContext,
                                                                        long userId, TestjobChangeMonitorListener listener,
                                                                        boolean includeOldEvents, boolean addTestjobProperties)
        throws IOException {
        // This constructor leaves the remote id at -1, so the context also receives the user-wide
        // reports from reportStateChange.
        TestjobChangeMonitorListenerContext listenerContext = new TestjobChangeMonitorListenerContext(userId, addTestjobProperties, listener);
        ArrayList<TestjobChangeMonitorEvent> oldEventList = new ArrayList<>();

        // Registration and the scan of stored testjobs happen under one lock, so a concurrent
        // reportStateChange cannot take its snapshot in between. The old events are still
        // delivered after the lock is released, so a live event reported by another thread can
        // reach the listener before or among them.
        synchronized(this.listenerContextHashSet) {
            this.listenerContextHashSet.add(listenerContext);

            if (includeOldEvents) {
                // Add the old state of every locally stored testjob of user,
                // except cluster jobs and testjobs of testjobType=monitoring
                TestjobProperties[] allTestjobsOfUser = UserDirAndFileLib.getAllTestjobsOfUser(measuringAgentContext, userId);
                for (TestjobProperties oldTestjobProperties: allTestjobsOfUser) {
                    boolean isClusterJob = oldTestjobProperties.getPropertyAsBoolean("isClusterJob", false);
                    if (isClusterJob == false) {
                        // compareTo == 0 is an exact, case-sensitive match, so only a testjobType
                        // of exactly "monitoring" is skipped; a missing type reads as "" and the
                        // job is kept.
                        boolean isMonitoringJob = oldTestjobProperties.getProperty("testjobType", "").compareTo("monitoring") == 0;
                        if (isMonitoringJob == false) {
                            long localTestjobId = oldTestjobProperties.getPropertyAsLong("localTestjobId", -1);
                            long remoteTestjobId = oldTestjobProperties.getPropertyAsLong("remoteTestjobId", -1);
                            String testjobState = oldTestjobProperties.getProperty("testjobState", "");
                            // Old events take the property file's last modification time as their
                            // timestamp and -1 for both counts, with isClusterControllerJob false
                            // and isOldEvent true.
                            long timestamp = oldTestjobProperties.getTestjobPropertyFile().lastModified();
                            boolean displayLogAfterJobExecution = oldTestjobProperties.getPropertyAsBoolean("displayLogFileAfterJobExecution", false);
                            TestjobChangeMonitorEvent changeMonitorEvent;
                            if (addTestjobProperties) {
                                changeMonitorEvent = new TestjobChangeMonitorEvent(
                                        userId, localTestjobId, remoteTestjobId, testjobState, timestamp,
                                        false, true,
                                        oldTestjobProperties,
                                        -1, -1, displayLogAfterJobExecution);
                            } else {
                                changeMonitorEvent = new TestjobChangeMonitorEvent(
                                        userId, localTestjobId, remoteTestjobId, testjobState, timestamp,
                                        false, true,
                                        -1, -1, displayLogAfterJobExecution);
                            }
                            // Events are only collected here, so that sending can happen after the
                            // lock is released.
                            oldEventList.add(changeMonitorEvent);
                        }
                    }
                }
            }
        }

        // Report all collected old events to the new listener (if this fails: log it and continue with next event)
        for (TestjobChangeMonitorEvent oldEvent: oldEventList) {
            try {
                listenerContext.getListener().onTestjobChange(oldEvent);
            } catch (Exception ex) {
                this.log.message(9, "Internal error in implementation of TestjobChangeMonitorListener", ex);
            }
        }
        // The returned context is the handle the caller must keep in order to remove this listener
        // later.
        return listenerContext;
    }


    /**
     * Add a new TestjobChangeMonitorListener with filter for just one testjob.
     */
    public TestjobChangeMonitorListenerContext addTestjobChangeListener(MeasuringAgentContext measuringAgentContext,
                                                                        long userId, long remoteTestjobId,
                                                                        TestjobChangeMonitorListener listener,
                                                                        boolean includeOldEvent,
                                                                        boolean addTestjobProperties)
    throws IOException {
        // With the remote id set, this context is matched only by reports for that exact user and
        // remote testjob id.
        TestjobChangeMonitorListenerContext listenerContext = new TestjobChangeMonitorListenerContext(userId, remoteTestjobId, addTestjobProperties, listener);

        synchronized(this.listenerContextHashSet) {
            this.listenerContextHashSet.add(listenerContext);

            if (includeOldEvent) {
                // The stored testjob is looked up by remote id; the local id comes from its
                // properties, while the event's remote id is the argument.
                TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(measuringAgentContext, userId, remoteTestjobId);
                long localTestjobId = testjobProperties.getPropertyAsLong("localTestjobId", -1);
                String testjobState = testjobProperties.getProperty("testjobState", "");
                long timestamp = testjobProperties.getTestjobPropertyFile().lastModified();
                boolean displayLogAfterJobExecution = testjobProperties.getPropertyAsBoolean("displayLogFileAfterJobExecution", false);

                TestjobChangeMonitorEvent oldEvent;
                if (addTestjobProperties) {
                    oldEvent = new TestjobChangeMonitorEvent(
                            userId, localTestjobId, remoteTestjobId, testjobState, timestamp,
                            false, true,
                            testjobProperties,
                            -1, -1, displayLogAfterJobExecution);
                } else {
                    oldEvent = new TestjobChangeMonitorEvent(
                            userId, localTestjobId, remoteTestjobId, testjobState, timestamp,
                            false, true,
                            -1, -1, displayLogAfterJobExecution);
                }
                // The single old event is delivered while the set's lock is still held, so other
                // registrations and reports wait until this listener returns.
                try {
                    listenerContext.getListener().onTestjobChange(oldEvent);
                } catch (Exception ex) {
                    this.log.message(9, "Internal error in implementation of TestjobChangeMonitorListener", ex);
                }
            }
        }

        return listenerContext;
    }


    /**
     * Add a new TestjobChangeMonitorListener on the cluster controller.
     */
    public TestjobChangeMonitorListenerContext addTestjobChangeListener(ClusterControllerContext clusterControllerContext,
                                                                        long userId,
                                                                        TestjobChangeMonitorListener listener,
                                                                        boolean includeOldEvents)
        throws IOException {
        // The two-argument context is user-wide (remote id -1) and never gets the properties
        // object, and every replayed event here carries isClusterControllerJob true.
        TestjobChangeMonitorListenerContext listenerContext = new TestjobChangeMonitorListenerContext(userId, listener);
        ArrayList<TestjobChangeMonitorEvent> oldEventList = new ArrayList<>();

        synchronized(this.listenerContextHashSet) {
            this.listenerContextHashSet.add(listenerContext);

            if (includeOldEvents) {
                TestjobProperties[] allTestjobsOfUser = ClusterControllerDataLib.getAllTestjobsOfUser(clusterControllerContext, userId);
                // No filtering here: unlike the local overload, every testjob the cluster
                // controller returns for the user is replayed, monitoring jobs and cluster jobs
                // included.
                for (TestjobProperties oldTestjobProperties: allTestjobsOfUser) {
                    long localTestjobId = oldTestjobProperties.getPropertyAsLong("localTestjobId", -1);
                    long remoteTestjobId = oldTestjobProperties.getPropertyAsLong("remoteTestjobId", -1);
                    String testjobState = oldTestjobProperties.getProperty("testjobState", "");
                    long timestamp = oldTestjobProperties.getTestjobPropertyFile().lastModified();
                    boolean displayLogAfterJobExecution = oldTestjobProperties.getPropertyAsBoolean("displayLogFileAfterJobExecution", false);
                    TestjobChangeMonitorEvent changeMonitorEvent = new TestjobChangeMonitorEvent(
                            userId, localTestjobId, remoteTestjobId, testjobState, timestamp,
                            true, true, -1, -1, displayLogAfterJobExecution);
                    oldEventList.add(changeMonitorEvent);
                }
            }
        }

        // Report all collected old events to the new listener (if this fails: log it and continue with next event)
        for (TestjobChangeMonitorEvent oldEvent: oldEventList) {
            try {
                listenerContext.getListener().onTestjobChange(oldEvent);
            } catch (Exception ex) {
                this.log.message(9, "Internal error in implementation of TestjobChangeMonitorListener", ex);
            }
        }

        return listenerContext;
    }


    /**
     * Remove a TestjobChangeMonitorListener.
     */
    public void removeTestjobChangeListener(TestjobChangeMonitorListenerContext listenerContext) {
        synchronized(this.listenerContextHashSet) {
            // Removal is by identity; a context that is not in the set, or one removed a second
            // time, leaves the set unchanged.
            this.listenerContextHashSet.remove(listenerContext);
        }
    }

}
