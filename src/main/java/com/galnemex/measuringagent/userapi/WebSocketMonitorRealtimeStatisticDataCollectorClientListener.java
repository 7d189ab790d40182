/*
 * Turns realtime statistic messages from a data collector WebSocket connection into reshaped JSON
 * objects and pushes them onto a deque that is shared with other code. Each incoming text is
 * parsed, and its "messageType" picks which sub-object is taken out and the key it is rewrapped
 * under. Unknown types are only logged. The deque comes from the constructor's caller, and this
 * listener only inserts into it, always at the head with putFirst. A consumer taking from the tail
 * therefore sees messages in arrival order. Open, close and error events only write log lines
 * tagged with the remote testjob id.
 */
package com.galnemex.measuringagent.userapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.tools.websocket.WebSocketClientContext;
import com.galnemex.tools.websocket.WebSocketClientListenerException;
import com.galnemex.tools.websocket.WebSocketClientListenerInterface;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

public class WebSocketMonitorRealtimeStatisticDataCollectorClientListener implements WebSocketClientListenerInterface {
    /**
     * Listener for data collector statistics streaming: realtime statistic messages received from data collector via
     * the open WebSockets client on remote test job are put into a BlockingQueue from where they are read and sent
     * via WebSockets to the user client.
     */


    // ---------------- instance variables ----------------

    private MeasuringAgentContext measuringAgentContext;
    private HTTPdLogAdapterInterface log;

    /**
     * The deque instance is owned by the caller that passes it to the constructor. This class
     * never removes entries, so draining the deque and sending its entries to the user client
     * happen elsewhere.
     */
    private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = null;   // message queue from data collector to
                                                                               // WebSocketProcesslet for sending it
                                                                               // via WebSockets to user client

    private long userId = -1;
    /**
     * Read only in log messages, so connection events can be matched to a test job. The -1 default
     * is always overwritten by the constructor.
     */
    private long remoteTestjobId = -1;

    // ---------------- instance variables ----------------



    public WebSocketMonitorRealtimeStatisticDataCollectorClientListener(MeasuringAgentContext measuringAgentContext,
                                                                        LinkedBlockingDeque<JsonObject> jsonOutputQueue,
                                                                        long userId, long remoteTestjobId) {
        this.measuringAgentContext = measuringAgentContext;
        // The log adapter is fetched once here, so a null measuringAgentContext, or one without an
        // httpd context, makes the constructor throw NullPointerException.
        this.log = measuringAgentContext.getHttpdContext().getLogAdapter();
        this.jsonOutputQueue = jsonOutputQueue;
        this.userId = userId;
        this.remoteTestjobId = remoteTestjobId;
    }


    @Override
    public void onOpen(WebSocketClientContext clientContext)
            throws IOException, InterruptedException, WebSocketClientListenerException {

        // Nothing is prepared on open, so text frames can be handled as soon as they arrive.
        log.message(4, "WebSocket client connection OPEN to data collector " +
                       "for remote testjob id = " + remoteTestjobId);
    }


    /**
     * Runs once per received text message. The queue insert is its only side effect apart from
     * logging.
     */
    @Override
    public void onText(WebSocketClientContext clientContext, String text, long receiveTimeMillis)
            throws IOException, InterruptedException, WebSocketClientListenerException {

        // statistic message from data collector on remote system to submit to client websockets

        JsonObject receivedObject = Json.parse(text).asObject();
        // A missing messageType yields "" rather than null, so the switch cannot throw and the
        // message falls to the default branch.
        String messageType = receivedObject.getString("messageType", "");

        switch (messageType) {
            case "testResultSummaryStatistic":
                // With minimal-json, get returns null for an absent member, so a message whose
                // payload key is missing throws NullPointerException out of onText. No exception
                // is caught in this method.
                JsonObject testResultSummaryStatisticObject = receivedObject.get(
                                "testResultSummaryStatistic").asObject();
                JsonObject resultObject = new JsonObject();
                resultObject.add("realtimeSummaryStatistic", testResultSummaryStatisticObject);
                // The timestamp is this agent's clock at processing time, not a time sent by the
                // data collector.
                resultObject.add("statisticTimestamp", System.currentTimeMillis());
                
                // The overview block is optional. It is copied only when the collector included
                // it, so the client may receive summaries with or without it.
                if(receivedObject.names().contains("overviewStatistic")) {
                    JsonObject overviewStatistic = receivedObject.get("overviewStatistic").asObject();
                    resultObject.add("overviewStatistic", overviewStatistic);
                }
                
                // send whole statistic object to client of WebSockets Monitor
                jsonOutputQueue.putFirst(resultObject);
                break;

            case "addDeclaredStatistic":
                JsonObject declaredStatisticObject = receivedObject.get("addDeclaredStatistic").asObject();
                resultObject = new JsonObject();
                resultObject.add("addDeclaredStatistic", declaredStatisticObject);
                // putFirst blocks while a bounded deque is full, so a stalled reader of a bounded
                // deque would stall this callback. An unbounded deque never blocks here.
                jsonOutputQueue.putFirst(resultObject);
                break;

            case "measuredAndFailedSamples":
                JsonObject measuredAndFailedSamplesObject = receivedObject.get("measuredAndFailedSamples").asObject();
                resultObject = new JsonObject();
                resultObject.add("measuredAndFailedSamples", measuredAndFailedSamplesObject);
                jsonOutputQueue.putFirst(resultObject);
                break;

            // For the sample message types the payload is always read from "sampleObject", not
            // from a key named after the type.
            case "realtimeStatisticCumulativeCounterLongSample":
                JsonObject sampleObject = receivedObject.get("sampleObject").asObject();

                // send CCLS update to client of WebSockets Monitor
                resultObject = new JsonObject();
                // The full type name is shortened to the CCLS key for the client. The sample
                // object itself is passed through unchanged.
                resultObject.add("realtimeStatisticCCLSUpdate", sampleObject);
                jsonOutputQueue.putFirst(resultObject);
                break;

            case "realtimeStatisticNewSampleEventTimeSample":
                sampleObject = receivedObject.get("sampleObject").asObject();

                // send NSETS update to client of WebSockets Monitor
                resultObject = new JsonObject();
                resultObject.add("realtimeStatisticNSETSUpdate", sampleObject);
                jsonOutputQueue.putFirst(resultObject);
                break;

            case "realtimeStatisticOldSampleEventTimeSamplesList":    // initial update on starting realtime statistics
                sampleObject = receivedObject.get("sampleObject").asObject();

                // send OSETS initial update to client of WebSockets Monitor
                resultObject = new JsonObject();
                // The old-samples list goes out under realtimeStatisticNSETSInitial, a different
                // key from the per-sample realtimeStatisticNSETSUpdate used in the case above.
                resultObject.add("realtimeStatisticNSETSInitial", sampleObject);
                jsonOutputQueue.putFirst(resultObject);
                break;

            case "allMeasuredErrorList":
                // The input key differs from the message type. The received sub-object itself is
                // given a local "timestamp" member before it is wrapped.
                JsonObject allMeasuredErrorListIncrementalUpdate = receivedObject.get(
                        "allMeasuredErrorListIncrementalUpdate").asObject();
                // send allMeasuredErrorListIncrementalUpdate to client of WebSockets Monitor
                allMeasuredErrorListIncrementalUpdate.add("timestamp", System.currentTimeMillis());

                resultObject = new JsonObject();
                resultObject.add("allMeasuredErrorListIncrementalUpdate", allMeasuredErrorListIncrementalUpdate);
                jsonOutputQueue.putFirst(resultObject);
                break;

            case "measuredErrorDetail":
                JsonObject measuredErrorDetail = receivedObject.get("measuredErrorDetail").asObject();
                // An absent clusterJobErrorId becomes -1, and it is still forwarded next to the
                // detail object.
                long clusterJobErrorId = receivedObject.getLong("clusterJobErrorId", -1L);

                // send measuredErrorDetail to client of WebSockets Monitor
                resultObject = new JsonObject();
                resultObject.add("measuredErrorDetail", measuredErrorDetail);
                resultObject.add("clusterJobErrorId", clusterJobErrorId);
                jsonOutputQueue.putFirst(resultObject);
                break;
            
            case "testResultAnnotations":
                JsonObject testResultAnnotations = receivedObject.get("testResultAnnotations").asObject();
                resultObject = new JsonObject();
                resultObject.add("testResultAnnotations", testResultAnnotations);
                jsonOutputQueue.putFirst(resultObject);
                break;

            // An unknown type is dropped after logging. Nothing is thrown, so the collector
            // connection stays open.
            default:
                log.message(9, "Invalid WebSocket payload (message type) received from data collector " +
                               "for remote testjob id = " + remoteTestjobId);
        }
    }


    @Override
    public void onClose(WebSocketClientContext clientContext)
            throws IOException, InterruptedException, WebSocketClientListenerException {

        // Entries already queued remain in the deque after the collector connection closes.
        log.message(4, "WebSocket client connection CLOSE to data collector " +
                       "for remote testjob id = " + remoteTestjobId);
    }


    @Override
    public void onError(WebSocketClientContext clientContext, Throwable error, Frame frame)
            throws IOException, InterruptedException, WebSocketClientListenerException {

        // The error is rendered through its toString. The frame argument is not used.
        log.message(9, "ERROR on WebSocket client connection data collector " +
                       "for remote testjob id = " + remoteTestjobId + ". " + error);
    }

}
