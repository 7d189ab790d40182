package com.galnemex.measuringagent.javascript;

import com.galnemex.measuringagent.javascript.executor.InputFilesMap;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestjobProperties;
import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.util.Properties;

/**
 * JavaScriptRhinoTestJobExecutorContext
 */
public class JavaScriptRhinoTestJobExecutorContext {


    /**
     * Shared by all simulated users. Every field except the ramp-up delay and the abort timeout is
     * fixed at construction.
     */
    private final JavaScriptRhinoTestJobLogAdapterInterface mainLog;
    private final Properties measuringAgentProperties;
    private final TestjobProperties testjobProperties;
    private final TestProperties testProperties;
    private final JsonObject jsonConfigObject;
    private final boolean debugExecution;
    private final boolean debugMeasuring;

    private final InputFilesMap inputFilesMap;

    /**
     * Set by the executor before any user thread starts. 0 means users start without delay.
     */
    private long rampUpDelayPerUserMillis = 0;

    /**
     * Fixed limit on HTTP client instances available to scripts.
     */
    private final int javaScriptHTTPClientMaxInstances = 1000;
    /**
     * Stored response content is limited to 20000000 bytes (about 20 MB).
     */
    private final long javaScriptHTTPClientMaxStoredResponseContentSize = 20000000L;

    /**
     * In seconds. The default of 30 applies only until the executor replaces it with the test
     * duration plus 300.
     */
    private long javaScriptAbortProcessingTimeout = 30;

    /**
     * These values are fixed: starting OS processes is always enabled, limited to 10 instances,
     * and never started as daemons.
     */
    private final boolean javaScriptStartOsProcessesEnabled = true;
    private final int javaScriptStartOsProcessesMaxInstances = 10;
    private final boolean javaScriptStartOsProcessesAsDaemonEnabled = false;


    /**
     * Constructor
     */
    public JavaScriptRhinoTestJobExecutorContext(
            JavaScriptRhinoTestJobLogAdapterInterface mainLog,
            Properties measuringAgentProperties,
            TestjobProperties testjobProperties,
            TestProperties testProperties,
            JsonObject jsonConfigObject) throws IOException {
        this.mainLog = mainLog;
        this.measuringAgentProperties = measuringAgentProperties;
        this.testjobProperties = testjobProperties;
        this.testProperties = testProperties;
        this.jsonConfigObject = jsonConfigObject;
        // The input files map is built while the constructor is still running and receives this
        // object. It must not rely on the debug flags, which are assigned on the next lines.
        this.inputFilesMap = new InputFilesMap(this, jsonConfigObject);
        // The same property read by the executor's main method, so both see the same debug
        // setting.
        this.debugExecution = testjobProperties.getPropertyAsBoolean("testjobDebugExecution", false);
        this.debugMeasuring = testjobProperties.getPropertyAsBoolean("testjobDebugMeasuring", false);
    }


    /**
     * Get main log
     */
    public JavaScriptRhinoTestJobLogAdapterInterface getMainLog() {
        return mainLog;
    }


    /**
     * Get GALNEMEX Measuring agent properties
     */
    public Properties getMeasuringAgentProperties() {
        return measuringAgentProperties;
    }


    /**
     * Get testjob properties
     */
    public TestjobProperties getTestjobProperties() {
        return testjobProperties;
    }


    /**
     * Get test properties
     */
    public TestProperties getTestProperties() {
        return testProperties;
    }


    /**
     * Get JSON configuration object
     */
    public JsonObject getJsonConfigObject() {
        return jsonConfigObject;
    }


    /**
     * Get input files map
     */
    public InputFilesMap getInputFilesMap() {
        return inputFilesMap;
    }


    /**
     * Get debug execution flag
     */
    public boolean isDebugExecution() {
        return debugExecution;
    }


    /**
     * Get debug measuring flag
     */
    public boolean isDebugMeasuring() {
        return debugMeasuring;
    }


    /**
     * Set the ramp up delay per simulated user in milliseconds
     */
    public void setRampUpDelayPerUserMillis(long rampUpDelayPerUserMillis) {
        this.rampUpDelayPerUserMillis = rampUpDelayPerUserMillis;
    }


    /**
     * Get the ramp up delay per simulated user in milliseconds
     */
    public long getRampUpDelayPerUserMillis() {
        return rampUpDelayPerUserMillis;
    }


    /**
     * Set JavaScript abort processing timeout in seconds
     */
    public void setJavaScriptAbortProcessingTimeout(long javaScriptAbortProcessingTimeout) {
        this.javaScriptAbortProcessingTimeout = javaScriptAbortProcessingTimeout;
    }


    /**
     * Get JavaScript abort processing timeout in seconds
     */
    public long getJavaScriptAbortProcessingTimeout() {
        return javaScriptAbortProcessingTimeout;
    }


    /**
     * Get max. number of HTTP client instances
     */
    public int getJavaScriptHTTPClientMaxInstances() {
        return javaScriptHTTPClientMaxInstances;
    }


    /**
     * Get max. size for stored HTTP response content in bytes
     */
    public long getJavaScriptHTTPClientMaxStoredResponseContentSize() {
        return javaScriptHTTPClientMaxStoredResponseContentSize;
    }


    /**
     * Check if the GALNEMEX startOsProcess function is enabled
     */
    public boolean isJavaScriptStartOsProcessesEnabled() {
        return javaScriptStartOsProcessesEnabled;
    }


    /**
     * Get max. number of OS process instances for startOsProcess function
     */
    public int getJavaScriptStartOsProcessesMaxInstances() {
        return javaScriptStartOsProcessesMaxInstances;
    }


    /**
     * Check if startOsProcess function should start OS processes as daemon
     */
    public boolean isJavaScriptStartOsProcessesAsDaemonEnabled() {
        return javaScriptStartOsProcessesAsDaemonEnabled;
    }


}
