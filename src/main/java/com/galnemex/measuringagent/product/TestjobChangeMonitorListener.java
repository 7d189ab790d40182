package com.galnemex.measuringagent.product;

/**
 * Interface for listener to get notified on testjob changes.
 */
public interface TestjobChangeMonitorListener {

    /**
     * Exceptions are caught and logged by the monitor and do not stop other listeners.
     */
    public void onTestjobChange(TestjobChangeMonitorEvent testjobChangeMonitorEvent) throws Exception;
}
