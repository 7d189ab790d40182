/*
 * Serves a WebSocket test page that can stream the host's CPU load about once per second and run a
 * ten-second download speed test. processReceivedFrame checks each text frame's auth token when
 * that check is enabled, and turns the actions startGetCPU and startSpeedTest into two flags.
 * execute loops until its thread is interrupted and reads those flags to decide what to send.
 * onClose clears the flags. All outgoing JSON goes through sendTextFrame, which locks the stored
 * WebSocket context. onOpen must run first, because it stores the context, the log and the agent
 * context and builds the payload that the other methods use.
 */
package com.galnemex.measuringagent.userapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdStatisticAbstractSample;
import com.belrora.qahttpd.HTTPdStatisticIntSample;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;

import java.io.IOException;

import com.eclipsesource.json.JsonObject;

/**
 * Instance state is shared by the receive path and the send loop: the two start flags are written
 * when actions arrive and read by execute, and both timestamps use -1 to mean not yet set.
 */
public class WebSocketTestUtility implements HTTPdWebSocketProcessletInterface {

    /**
     * Set in onOpen and used as both the lock and the send target in sendTextFrame, so execute
     * sends through this stored context rather than through its own parameter.
     */
    private HTTPdWebSocketContext webSocketContext = null; 

    private MeasuringAgentContext measuringAgentContext = null;
    private HTTPdLogAdapterInterface log = null;

    // CPU load
    private static final long GET_CPU_INTERVAL_MILLIS = 1000L;
    /**
     * -1 means no CPU frame has been sent yet, which makes the loop send the first one at once.
     */
    private long lastSendCPUUsageTimestamp = -1L;

    // speed test
    private static final long SPEED_TEST_DURATION_MILLIS = 10000L;
    private static final int SPEED_TEST_SEND_PAYLOAD_SIZE = 4096;
    /**
     * Set when startSpeedTest is accepted; the loop compares the clock against it to end the test.
     */
    private long speedTestStartTimestamp = -1L;
    private String speedTestSendPayload = "";

    
    private boolean startGetCPUReceived = false;
    private boolean startSpeedTestReceived = false;


    // ======================================================================
    // public interface

    @Override
    public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {

        this.webSocketContext = webSocketContext;

        this.measuringAgentContext = (MeasuringAgentContext) httpdContext.getHashMap().getObject("MeasuringAgentContext");
        this.log = httpdContext.getLogAdapter();

        // create speed test payload
        StringBuilder sb = new StringBuilder(WebSocketTestUtility.SPEED_TEST_SEND_PAYLOAD_SIZE);
        // Appends 16-character blocks until the length reaches 4096; 4096 is a multiple of 16, so
        // this takes exactly 256 appends and the payload is exactly 4096 characters.
        while (sb.length() < WebSocketTestUtility.SPEED_TEST_SEND_PAYLOAD_SIZE) {
            sb.append("0123456789ABCDEF");
        }
        this.speedTestSendPayload = sb.toString();
    }


    @Override
    public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) 
                throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
        
        // Text frames carry JSON commands and binary frames are refused with an exception; any
        // other opcode reaches the ignore branch.
        switch (receivedFrame.getOpcode()) {
            case Frame.OPCODE_TEXT:     // text frame
                WebSocketProcessletLib processletLib = new WebSocketProcessletLib(receivedFrame, webSocketContext, httpdContext, getClass().getSimpleName());
                JsonObject inputObject = processletLib.parseInputObject();
                long userId = processletLib.getUserId();
                String action = processletLib.getAction();
                                
                // check authToken if enabled
                if (this.measuringAgentContext.isAuthTokenEnabled()) {
                    String authToken = inputObject.getString("authToken", "").trim();
                    if (authToken.compareTo(this.measuringAgentContext.getAuthTokenValue()) != 0) {
                        throw new HTTPdWebSocketUnauthorizedAccessException("Invalid authentication token");
                    }
                }
            
                // process action
                switch (action) {

                    case "startGetCPU":
                        // A repeated startGetCPU returns without logging, so the flag is set and
                        // logged once until onClose clears it.
                        if (this.startGetCPUReceived) return;
                        this.startGetCPUReceived = true;

                        this.log.message(7, "WebSocket Test Utility: Start get CPU %, user id = " + userId);
                        break;


                    case "startSpeedTest":
                        if (this.startSpeedTestReceived) return;
                        this.startSpeedTestReceived = true;
                        // A repeat while a test runs is ignored. Once the loop ends the test, the
                        // flag is false again, so a later startSpeedTest is accepted and restarts
                        // the ten-second window from a new timestamp.
                        this.speedTestStartTimestamp = System.currentTimeMillis();

                        this.log.message(7, "WebSocket Test Utility: Start Speed Test, user id = " + userId);
                        
                        break;


                    case "speedTestDataFromClient":
                        // Client data that arrives before a test has started is dropped; during a
                        // test it is accepted, but nothing is measured or counted.
                        if (!this.startSpeedTestReceived) return;

                        // client data receipt is uncounted
                        break;


                    // Any action other than the three above raises an unsupported-data exception.
                    default:
                        throw new HTTPdWebSocketUnsupportedDataException("Invalid action received in " + getClass().getSimpleName());
                }
                break;

            case Frame.OPCODE_BINARY:     // binary frame
                throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + getClass().getSimpleName());

            default:
                // ignore all other types of frames.
                break;
        }

    }

    
    @Override
    public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
        
        // Runs until the thread is interrupted; an interrupt during one of the sleeps surfaces as
        // an InterruptedException thrown out of this method.
        while (!Thread.currentThread().isInterrupted()) {

            // With nothing active, the loop idles in 20 ms steps instead of spinning.
            if (!this.startGetCPUReceived && !this.startSpeedTestReceived) {
                Thread.currentThread().sleep(20L);
            }

            if (this.startGetCPUReceived) {

                // get CPU load
                boolean sendCPUTimestamp = false;
                // Decides whether a CPU frame is due: at once on the first pass, then only when
                // strictly more than 1000 ms have passed. For example, with the last send at 5000
                // ms, a check at 6000 ms waits and a check at 6001 ms sends.
                if (this.lastSendCPUUsageTimestamp == -1L) {
                    // send immediately after startGetCPU
                    sendCPUTimestamp = true;
                }
                else if ( (System.currentTimeMillis() - this.lastSendCPUUsageTimestamp) > WebSocketTestUtility.GET_CPU_INTERVAL_MILLIS ) {
                    sendCPUTimestamp = true;
                }
    
                if (sendCPUTimestamp) {
    
                    // get the latest CPU sample
                    HTTPdStatisticAbstractSample[] cpuSamples = QAHTTPdContext.getOsCpuLoadStatistic().getLastestSamples(1);  // should only show latest CPU load
    
                    // use newest one
                    if (cpuSamples.length > 0) { 
                        // Only one sample is requested, and it is cast to the int sample type. If
                        // none is available, no frame goes out and the timestamp stays unchanged,
                        // so the next pass tries again.
                        HTTPdStatisticIntSample latestCpuLoadSample = (HTTPdStatisticIntSample) cpuSamples[0];
    
                        // send data to browser
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.add("messageType", "cpuUsage");
                        jsonObject.add("cpuUsage", latestCpuLoadSample.getValue());
                        sendTextFrame(jsonObject);
        
                        // Stamped after the send, so the interval counts from when the frame
                        // actually went out.
                        this.lastSendCPUUsageTimestamp = System.currentTimeMillis();
                    }
                }
    
                // check if sleep can be executed
                if (!this.startSpeedTestReceived) {
                    // Sleeps only when no speed test runs, so CPU reporting does not slow the
                    // speed test's sending.
                    Thread.currentThread().sleep(20L);
                }
            }

            // While the test runs, payload frames are sent back to back with no sleep. The first
            // pass after more than 10000 ms clears the flag and sends speedTestCompleted, so that
            // message goes out once per test.
            if (this.startSpeedTestReceived) {

                // client transfers its own data
                if ((System.currentTimeMillis() - this.speedTestStartTimestamp) > WebSocketTestUtility.SPEED_TEST_DURATION_MILLIS) {
                    // speed test ended by timer
                    this.startSpeedTestReceived = false;
    
                    this.log.message(7, "WebSocket Test Utility: End Speed Test");
    
                    // send data to browser
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.add("messageType", "speedTestCompleted");
                    sendTextFrame(jsonObject);
                } else {
    
                    // speed test still runs, send speed test data immediately
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.add("messageType", "speedTestDataFromServer");
                    jsonObject.add("speedTestPayload", this.speedTestSendPayload);
                    sendTextFrame(jsonObject);
                }
            }
        }
    }


    @Override
    public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
        
        // Clearing both flags stops CPU and speed test frames; the execute loop itself keeps
        // running until its thread is interrupted.
        this.startGetCPUReceived = false;
        this.startSpeedTestReceived = false;
    }


    // ======================================================================
    // private helper methods
    
    private void sendTextFrame(JsonObject jsonObject) throws IOException {
        // The JSON is serialized to one string and sent as a single text frame; an IOException
        // from the send propagates out of processReceivedFrame or execute.
        synchronized (this.webSocketContext) {
            // only one thread at a time may send on the web socket context
            this.webSocketContext.sendTextFrame(jsonObject.toString());
        }
    }
}
