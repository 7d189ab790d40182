package com.galnemex.measuringagent.datacollector.internalapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.measuringagent.datacollector.DataCollectorContext;
import com.galnemex.measuringagent.userapi.WebSocketProcessletLib;
import com.galnemex.server.product.MergeableFloatSumValue;
import com.galnemex.server.product.MergeableLongAverageValue;
import com.galnemex.server.product.MergeableLongEfficiencyRatioValue;
import com.galnemex.server.product.MergeableLongLatestValue;
import com.galnemex.server.product.MergeableLongSumValue;
import com.galnemex.server.product.TestResultAnnotations;
import com.galnemex.server.product.TestResultDeclaredStatistic;
import com.galnemex.server.product.TestResultMeasuredAndFailedSamples;
import com.galnemex.server.product.TestResultMeasuredError;
import com.galnemex.server.product.TestResultMeasuredErrorMap;
import com.galnemex.server.product.TestResultOverviewDeclaredStatisticListenerInterface;
import com.galnemex.server.product.TestResultOverviewStatistic;
import com.galnemex.server.product.TestResultRealtimeAverageAndCurrentValue;
import com.galnemex.server.product.TestResultRealtimeCumulativeCounterLongValue;
import com.galnemex.server.product.TestResultRealtimeEfficiencyRatioPercentValue;
import com.galnemex.server.product.TestResultRealtimeSampleEventTimeSamples;
import com.galnemex.server.product.TestResultRealtimeStatistics;
import com.galnemex.server.product.TestResultRealtimeThroughputTimeSamples;
import com.galnemex.server.product.TestResultSummaryStatistic;
import com.galnemex.tools.lib.KeyValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class WebSocketMonitorRealtimeStatisticProcesslet implements HTTPdWebSocketProcessletInterface, TestResultOverviewDeclaredStatisticListenerInterface {
    private HTTPdLogAdapterInterface log = null;

    private DataCollectorContext dataCollectorContext = null;
    private TestResultAnnotations testResultAnnotations = null;
    private TestResultSummaryStatistic testResultSummaryStatistic = null;
    private TestResultMeasuredAndFailedSamples testResultMeasuredAndFailedSamples = null;
    private TestResultOverviewStatistic testResultOverviewStatistic = null;
    private TestResultRealtimeStatistics testResultRealtimeStatistics = null;
    private TestResultMeasuredErrorMap testResultMeasuredErrorMap = null;

    private HTTPdWebSocketContext webSocketContext = null;

    private long userId = -1;

    private boolean monitoringStarted = false;
    private boolean subscribeMeasuredAndFailedSamples = false;
    private boolean subscribeOverviewStatistic = false;
    private boolean subscribeOverviewStatisticSendInitialInfo = false;
    private boolean subscribeAllMeasuredErrorList = false;

    private LinkedBlockingDeque<JsonObject> monitorEventQueue = new LinkedBlockingDeque<>();

    private WebSocketMonitorRealtimeGenericListener genericListener = null;

    private HashMap<Long, WebSocketMonitorRealtimeStatisticListener> subscribeRealtimeStatisticsMap = new HashMap<>();

    /**
     * Constructor
     */
    public WebSocketMonitorRealtimeStatisticProcesslet() {
    }

    /**
     * Do things when processlet has started (WebSocket connecction has been established)
     *
     * @param webSocketContext (IN) WebSocket context
     * @param httpdContext     (IN) HTTP context
     * @throws IOException
     */
    @Override
    public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
        this.log = httpdContext.getLogAdapter();

        this.dataCollectorContext = (DataCollectorContext) httpdContext.getHashMap().getObject("DataCollectorContext");
        this.testResultAnnotations = this.dataCollectorContext.getTestResultAnnotations();
        this.testResultSummaryStatistic = this.dataCollectorContext.getTestResultSummaryStatistic();
        this.testResultMeasuredAndFailedSamples = this.dataCollectorContext.getTestResultMeasuredAndFailedSamples();
        this.testResultOverviewStatistic = this.dataCollectorContext.getTestResultOverviewStatistic();
        this.testResultRealtimeStatistics = this.dataCollectorContext.getTestResultRealtimeStatistics();
        this.testResultMeasuredErrorMap = this.dataCollectorContext.getTestResultMeasuredErrorMap();

        // Create a generic listener (used for all generic listeners)
        this.genericListener = new WebSocketMonitorRealtimeGenericListener(this.dataCollectorContext, this.monitorEventQueue);

        // Store the WebSocket context
        this.webSocketContext = webSocketContext;
    }

    /**
     * Process a WebSocket message that has been received in this processlet
     * WebSocket messages have JSON format
     *
     * @param receivedFrame  (IN) received frame
     * @param webSocketContext (IN) WebSocket context of current connection
     * @param httpdContext     (IN) HTTP context of current connection
     * @throws IOException
     * @throws InterruptedException
     * @throws HTTPdWebSocketUnsupportedDataException      Whenever some data of a frame could not be processed by the processlet
     * @throws HTTPdWebSocketUnauthorizedAccessException   If client received an unhandled unauthorized access condition in the processlet
     */
    @Override
    public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
        switch (receivedFrame.getOpcode()) {
            case Frame.OPCODE_TEXT:     // text frame
                WebSocketProcessletLib processletLib = new WebSocketProcessletLib(receivedFrame, webSocketContext, httpdContext, this.getClass().getSimpleName());

                JsonObject inputObject = processletLib.parseInputObject();
                this.userId = processletLib.getUserId();
                String action = processletLib.getAction();

                this.log.message(7, "Action = " + action);


                switch (action) {
                    case "startMonitoring":
                        this.monitoringStarted = true;

                        // Register the generic listener on the summary statistic
                        this.testResultSummaryStatistic.registerDeclaredStatisticListener(this.genericListener, true);
                        break;

                    case "subscribeMeasuredAndFailedSamples":
                        if (this.subscribeMeasuredAndFailedSamples == true) {
                            // Already subscribed
                            return;
                        }

                        this.subscribeMeasuredAndFailedSamples = true;

                        // Register the listener for realtime samples
                        this.testResultMeasuredAndFailedSamples.registerRealtimeListener(this.genericListener, true);
                        break;

                    case "unsubscribeMeasuredAndFailedSamples":
                        if (this.subscribeMeasuredAndFailedSamples == false) {
                            // Not subscribed
                            return;
                        }

                        this.subscribeMeasuredAndFailedSamples = false;

                        // Deregister the listener for realtime samples
                        this.testResultMeasuredAndFailedSamples.deregisterRealtimeListener(this.genericListener);
                        break;

                    case "subscribeOverviewStatistic":
                        if (this.subscribeOverviewStatistic == true) {
                            // Already subscribed
                            return;
                        }

                        this.subscribeOverviewStatistic = true;
                        this.subscribeOverviewStatisticSendInitialInfo = true;

                        // Register a listener on the test result overview statistic so it can be notified about any added declared statistics
                        this.testResultOverviewStatistic.registerDeclaredStatisticListener(this, false);
                        break;

                    case "unsubscribeOverviewStatistic":
                        if (this.subscribeOverviewStatistic == false) {
                            // Already unsubscribed
                            return;
                        }

                        this.subscribeOverviewStatistic = false;
                        this.subscribeOverviewStatisticSendInitialInfo = false;

                        // Deregister the listener on the test result overview statistic
                        this.testResultOverviewStatistic.deregisterDeclaredStatisticListener(this);
                        break;

                    case "subscribeRealtimeStatistic": {
                        // A missing id becomes -1. If getDeclaredStatistic returns null for it,
                        // the request is ignored without any reply.
                        long statisticId = inputObject.getLong("statisticId", -1);

                        TestResultDeclaredStatistic declaredStatistic = this.testResultRealtimeStatistics.getDeclaredStatistic(statisticId);
                        if (declaredStatistic == null) {
                            // Statistic ID not found
                            return;
                        }

                        WebSocketMonitorRealtimeStatisticListener realtimeStatisticListener = null;
                        synchronized (this.subscribeRealtimeStatisticsMap) {
                            // The map is guarded here and in onClose, so subscribe, unsubscribe
                            // and close cannot interleave on it.
                            if (this.subscribeRealtimeStatisticsMap.containsKey(statisticId) == true) {
                                // Already subscribed with the current web socket client
                                return;
                            }

                            // Each subscribed statistic id gets its own listener, and all of them
                            // feed the shared event queue. The map entry is inserted before
                            // registering, so a second subscribe for the same id returns without
                            // registering twice.
                            realtimeStatisticListener = new WebSocketMonitorRealtimeStatisticListener(this.dataCollectorContext, declaredStatistic, this.monitorEventQueue);
                            this.subscribeRealtimeStatisticsMap.put(statisticId, realtimeStatisticListener);
                        }

                        this.doSubscribeRealtimeStatistic(declaredStatistic, realtimeStatisticListener);
                    }
                    break;

                    case "unsubscribeRealtimeStatistic": {
                        long statisticId = inputObject.getLong("statisticId", -1);

                        TestResultDeclaredStatistic declaredStatistic = this.testResultRealtimeStatistics.getDeclaredStatistic(statisticId);
                        if (declaredStatistic == null) {
                            // Statistic ID not found
                            return;
                        }

                        WebSocketMonitorRealtimeStatisticListener realtimeStatisticListener = null;
                        synchronized (this.subscribeRealtimeStatisticsMap) {
                            if (this.subscribeRealtimeStatisticsMap.containsKey(statisticId) == false) {
                                // Not subscribed with the current web socket client
                                return;
                            }

                            // The entry is taken and removed while the lock is held. The listener
                            // is deregistered after the lock is released.
                            realtimeStatisticListener = this.subscribeRealtimeStatisticsMap.get(statisticId);
                            this.subscribeRealtimeStatisticsMap.remove(statisticId);
                        }

                        this.doUnsubscribeRealtimeStatistic(declaredStatistic, realtimeStatisticListener);
                    }
                    break;

                    // Unlike the other subscriptions, there is no guard against subscribing twice.
                    // Registration is simply repeated on every request.
                    case "subscribeAllMeasuredErrorList":
                        // Register the listener for all measured records / errors
                        this.testResultMeasuredErrorMap.registerAllErrorListener(this.genericListener, true, false);

                        this.subscribeAllMeasuredErrorList = true;
                        break;

                    case "unsubscribeAllMeasuredErrorList":
                        // Deregister the listener for all measured records / errors
                        this.testResultMeasuredErrorMap.deregisterAllErrorListener(this.genericListener);

                        this.subscribeAllMeasuredErrorList = false;
                        break;

                    case "getMeasuredErrorDetail": {
                        long uniqueErrorId = inputObject.getLong("uniqueErrorId", -1);
                        long clusterJobErrorId = inputObject.getLong("clusterJobErrorId", -1);    // Will be added as is in the return object

                        this.getMeasuredErrorDetail(uniqueErrorId, clusterJobErrorId);
                    }
                    break;

                    case "getLastMeasuredErrorDetail":
                        this.getLastMeasuredErrorDetail();
                        break;

                    case "getTestResultAnnotations":
                        this.getTestResultAnnotations();
                        break;

                    default:
                        // Any unknown action causes an exception. It does not send an error reply.
                        throw new HTTPdWebSocketUnsupportedDataException("Invalid action received in " + this.getClass().getSimpleName());
                }
                break;

            // Only text (1) and binary (2) opcodes are handled here. Other opcodes fall through
            // and are ignored.
            case Frame.OPCODE_BINARY:     // binary frame
                throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + this.getClass().getSimpleName());
        }
    }

    /**
     * Execute the processlet
     *
     * @param webSocketContext (IN) WebSocket context of current connection
     * @param httpdContext     (IN) HTTP context of current connection
     * @throws IOException
     * @throws InterruptedException
     * @throws HTTPdWebSocketUnsupportedDataException      Whenever some data of a frame could not be processed by the processlet
     * @throws HTTPdWebSocketUnauthorizedAccessException   If client received an unhandled unauthorized access condition in the processlet
     */
    @Override
    public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
        // Minimum interval between two summary messages, and also the granularity reported to
        // overview subscribers. It defaults to 3000 ms when the property is absent.
        long realtimeStatisticsSamplingGranularityMillis = this.dataCollectorContext.getDataCollectorProperties().getPropertyAsLong("RealtimeStatisticsSamplingGranularityMillis", 3000L);


        long lastSentSummaryStatisticTimestamp = -1;
        TestResultSummaryStatistic lastSentSummaryStatistic = null;

        JsonObject pushObject = null;
        // The loop runs until the thread is interrupted. Nothing is sent before "startMonitoring"
        // has been received, but the thread still sleeps 500 ms on every pass. That means the
        // effective summary interval is the granularity rounded up to the next 500 ms step, plus
        // the time spent draining the deque.
        while (Thread.currentThread().isInterrupted() == false) {
            if (this.monitoringStarted) {
                // Check if we should send the summary statistic
                boolean doSendSummaryStatistic = false;
                // A value of -1 means nothing has been sent on this connection yet, so the first
                // summary goes out without waiting for the granularity.
                if (lastSentSummaryStatisticTimestamp == -1) {
                    // First outgoing summary item
                    doSendSummaryStatistic = true;

                } else if ((System.currentTimeMillis() - lastSentSummaryStatisticTimestamp) >= realtimeStatisticsSamplingGranularityMillis) {
                    // At least "sampling granularity" milliseconds have elapsed since the last sent summary item.
                    // Send the summary item.
                    doSendSummaryStatistic = true;
                }

                if (doSendSummaryStatistic == true) {
                    // =============================================================================================
                    // The remote client gets the new summary statistic
                    // -----------------------------------------------------------------------

                    // Calculate the current per second values of passed and failed samples since the last sent summary statistic
                    float passedSamplesPerSecond = 0;
                    float failedSamplesPerSecond = 0;
                    // On the first send there is no baseline yet, so both rates are reported as 0.
                    if (lastSentSummaryStatistic != null) {
                        // Elapsed time since the previous send, in seconds. For example, 3200 ms
                        // gives 3.2 s, and 640 new passed samples then give 200 passed samples per
                        // second. The loop only reaches this point after at least the granularity
                        // has passed since the last send, so the divisor is never zero.
                        float deltaSeconds = (float)(System.currentTimeMillis() - lastSentSummaryStatisticTimestamp) / 1000;

                        passedSamplesPerSecond = (float)(this.testResultSummaryStatistic.getNumberOfPassedSamples() - lastSentSummaryStatistic.getNumberOfPassedSamples()) / deltaSeconds;
                        failedSamplesPerSecond = (float)(this.testResultSummaryStatistic.getNumberOfFailedSamples() - lastSentSummaryStatistic.getNumberOfFailedSamples()) / deltaSeconds;
                    }

                    // Generate the summary statistic object that will be sent to the remote client
                    JsonObject testResultSummaryStatisticObject = this.testResultSummaryStatistic.toJsonObject(true);
                    testResultSummaryStatisticObject.add("passedSamplesPerSecond", passedSamplesPerSecond);
                    testResultSummaryStatisticObject.add("failedSamplesPerSecond", failedSamplesPerSecond);

                    // Generate the result object (the overview statistic may be added later)
                    JsonObject resultObject = new JsonObject();
                    resultObject.add("messageType", "testResultSummaryStatistic");
                    resultObject.add("testResultSummaryStatistic", testResultSummaryStatisticObject);

                    // =============================================================================================
                    // The remote client also gets the new overview statistic data if subscribed
                    // -----------------------------------------------------------------------
                    if (this.subscribeOverviewStatistic == true) {
                        JsonObject overviewStatisticObject = new JsonObject();

                        overviewStatisticObject.add("localTestjobId", this.dataCollectorContext.getLocalTestjobId());
                        overviewStatisticObject.add("remoteTestjobId", this.dataCollectorContext.getRemoteTestjobId());

                        // Update the current common-mergeable object with the latest merged ones present in the current realtime statistics
                        ArrayList<Long> overviewDeclaredStatisticsIdList = this.testResultOverviewStatistic.getStatisticIdList();
                        // Before serialising, the overview's mergeable values are refreshed from
                        // the current realtime statistics. Ids that have no realtime declaration
                        // are skipped, and types not listed below keep their previous overview
                        // values.
                        for (long declaredStatisticId : overviewDeclaredStatisticsIdList) {
                            TestResultDeclaredStatistic declaredStatistic = this.testResultRealtimeStatistics.getDeclaredStatistic(declaredStatisticId);
                            if (declaredStatistic == null) {
                                continue;   // Statistic not found
                            }

                            switch (declaredStatistic.getStatisticType()) {
                                case "cumulative-counter-long":
                                    TestResultRealtimeCumulativeCounterLongValue cumulativeCounterLongValueStatistic = this.testResultRealtimeStatistics.getCumulativeCounterLongValueStatistic(declaredStatisticId);

                                    MergeableLongSumValue mergeableLongSumValue = new MergeableLongSumValue(cumulativeCounterLongValueStatistic.getCumulativeValue());
                                    this.testResultOverviewStatistic.setSpecificMergeableLongSumValue(declaredStatisticId, "latestValue", mergeableLongSumValue);
                                    break;

                                case "average-and-current-value":
                                    TestResultRealtimeAverageAndCurrentValue averageAndCurrentValueStatistic = this.testResultRealtimeStatistics.getAverageAndCurrentValueStatistic(declaredStatisticId);

                                    // Update overview average object
                                    long[] totalSumAndNumValues = averageAndCurrentValueStatistic.getTotalSumAndNumValues();

                                    MergeableLongAverageValue averageValue = new MergeableLongAverageValue(totalSumAndNumValues[0], totalSumAndNumValues[1]);
                                    this.testResultOverviewStatistic.setSpecificMergeableLongAverageValue(declaredStatisticId, "averageValue", averageValue);

                                    // Update the current latest value
                                    KeyValuePair<Long,Long> currentValueWithTimestamp = averageAndCurrentValueStatistic.getCurrentValue();

                                    MergeableLongLatestValue latestValue = new MergeableLongLatestValue(currentValueWithTimestamp.getKey(), currentValueWithTimestamp.getValue());
                                    this.testResultOverviewStatistic.setSpecificMergeableLongLatestValue(declaredStatisticId, "latestValue", latestValue);
                                    break;

                                case "efficiency-ratio-percent":
                                    TestResultRealtimeEfficiencyRatioPercentValue efficiencyRatioPercentValueStatistic = this.testResultRealtimeStatistics.getEfficiencyRatioPercentValueStatistic(declaredStatisticId);

                                    // Update overview efficiency object
                                    KeyValuePair<Long,Long> efficiencySumValuesKeyValuePair = efficiencyRatioPercentValueStatistic.getEfficiencySumValues();

                                    MergeableLongEfficiencyRatioValue mergeableLongEfficiencyRatioValue = new MergeableLongEfficiencyRatioValue(efficiencySumValuesKeyValuePair.getKey(), efficiencySumValuesKeyValuePair.getValue());
                                    this.testResultOverviewStatistic.setSpecificMergeableLongEfficiencyRatioValue(declaredStatisticId, "efficiency", mergeableLongEfficiencyRatioValue);
                                    break;

                                case "sample-event-time-chart":
                                    TestResultRealtimeSampleEventTimeSamples sampleEventTimeSamplesStatistic = this.testResultRealtimeStatistics.getSampleEventTimeSamplesStatistic(declaredStatisticId);

                                    // Update overview average object
                                    MergeableLongAverageValue mergeableLongAverageValue = new MergeableLongAverageValue(sampleEventTimeSamplesStatistic.getTotalAddedSum(), sampleEventTimeSamplesStatistic.getTotalAddedSamples());
                                    this.testResultOverviewStatistic.setSpecificMergeableLongAverageValue(declaredStatisticId, "averageValue", mergeableLongAverageValue);

                                    // Update the current latest value
                                    MergeableLongLatestValue mergeableLongLatestValue = new MergeableLongLatestValue(sampleEventTimeSamplesStatistic.getLatestValue(), sampleEventTimeSamplesStatistic.getLatestValueTimestamp());
                                    this.testResultOverviewStatistic.setSpecificMergeableLongLatestValue(declaredStatisticId, "latestValue", mergeableLongLatestValue);
                                    break;

                                case "throughput-time-chart":
                                    TestResultRealtimeThroughputTimeSamples throughputTimeSamplesStatistic = this.testResultRealtimeStatistics.getThroughputTimeSamplesStatistic(declaredStatisticId);

                                    // Update the current and average throughput values
                                    MergeableFloatSumValue currentThroughputFloatSumValue = new MergeableFloatSumValue((float) throughputTimeSamplesStatistic.getLatestMergedThroughput());
                                    MergeableFloatSumValue averageThroughputFloatSumValue = new MergeableFloatSumValue((float) throughputTimeSamplesStatistic.getAverageThroughputPerSecond());

                                    this.testResultOverviewStatistic.setSpecificMergeableFloatSumValue(declaredStatisticId, "currentThroughputPerSecond", currentThroughputFloatSumValue);
                                    this.testResultOverviewStatistic.setSpecificMergeableFloatSumValue(declaredStatisticId, "averageThroughputPerSecond", averageThroughputFloatSumValue);
                                    break;
                            }
                        }

                        overviewStatisticObject.add("data", this.testResultOverviewStatistic.toJsonObject(true));

                        // The first message after subscribing, and the first after any newly
                        // declared overview statistic, carries the granularity and the full list
                        // of declared statistics. Later messages carry only the data.
                        if (this.subscribeOverviewStatisticSendInitialInfo == true) {
                            overviewStatisticObject.add("samplingGranularity", realtimeStatisticsSamplingGranularityMillis);

                            JsonArray jsonDeclaredStatisticsArray = new JsonArray();
                            ArrayList<TestResultDeclaredStatistic> declaredStatisticsList = this.testResultRealtimeStatistics.getAllDeclaredStatistics();
                            for (TestResultDeclaredStatistic declaredStatistic : declaredStatisticsList) {
                                jsonDeclaredStatisticsArray.add(declaredStatistic.toJsonObject(true));
                            }

                            overviewStatisticObject.add("declaredStatisticsArray", jsonDeclaredStatisticsArray);

                            // The flag is cleared after one send. If
                            // testResultOverviewDeclaredStatisticAdded sets it again, the full
                            // list is sent once more.
                            this.subscribeOverviewStatisticSendInitialInfo = false;
                        }

                        resultObject.add("overviewStatistic", overviewStatisticObject);
                    }

                    // Send the JSON data to the remote client
                    webSocketContext.sendTextFrame(resultObject.toString());

                    // Update the statistics and timestamp
                    lastSentSummaryStatisticTimestamp = System.currentTimeMillis();
                    // A copy of the summary is kept as the baseline for the next per-second delta.
                    // Keeping the live reference instead would make each later delta zero.
                    lastSentSummaryStatistic = new TestResultSummaryStatistic(this.testResultSummaryStatistic);
                }

                // Send the other push / monitoring information objects if there are any waiting
                pushObject = this.monitorEventQueue.pollLast(10, TimeUnit.MILLISECONDS);
                while (pushObject != null) {
                    // Send the object
                    webSocketContext.sendTextFrame(pushObject.toString());

                    // Test if there are still information objects which need to be sent
                    pushObject = this.monitorEventQueue.pollLast(10, TimeUnit.MILLISECONDS);
                }
            }

            // Sleep a bit in any case
            Thread.currentThread().sleep(500);
        }
    }

    /**
     * Do things when processlet has stopped (WebSocket connecction has been closed)
     *
     * @param webSocketContext (IN) WebSocket context
     * @param httpdContext     (IN) HTTP context
     * @throws IOException
     */
    @Override
    public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
        this.log.message(7, "Data Collector Monitor realtime statistic stopped for user id = " + this.userId + ", remote testjob id = " + this.dataCollectorContext.getRemoteTestjobId());

        // Deregister the underlying listeners
        if (this.monitoringStarted == true) {
            this.testResultSummaryStatistic.deregisterDeclaredStatisticListener(this.genericListener);
        }
        if (this.subscribeMeasuredAndFailedSamples == true) {
            this.testResultMeasuredAndFailedSamples.deregisterRealtimeListener(this.genericListener);
        }
        if (this.subscribeOverviewStatistic == true) {
            this.testResultOverviewStatistic.deregisterDeclaredStatisticListener(this);
        }
        if (this.subscribeAllMeasuredErrorList == true) {
            this.testResultMeasuredErrorMap.deregisterAllErrorListener(this.genericListener);
        }
        synchronized (this.subscribeRealtimeStatisticsMap) {
            for (WebSocketMonitorRealtimeStatisticListener realtimeStatisticListener : this.subscribeRealtimeStatisticsMap.values()) {
                TestResultDeclaredStatistic declaredStatistic = realtimeStatisticListener.getDeclaredStatistic();
                switch (declaredStatistic.getStatisticType()) {
                    case "cumulative-counter-long":
                        this.testResultRealtimeStatistics.deregisterCumulativeCounterLongValueListener(declaredStatistic.getStatisticId(), realtimeStatisticListener);
                        break;

                    case "sample-event-time-chart":
                        this.testResultRealtimeStatistics.deregisterSampleEventTimeListener(declaredStatistic.getStatisticId(), realtimeStatisticListener);
                        break;
                }
            }
        }
    }

    /**
     * Get notified when a new declared overview statistic has been added (to be implemented from TestResultOverviewDeclaredStatisticListenerInterface)
     * @param declaredStatistic (IN) added TestResultDeclaredStatistic object
     * @param isOld (IN) flag passed by the notifier
     * @throws Exception
     */
    @Override
    public void testResultOverviewDeclaredStatisticAdded(TestResultDeclaredStatistic declaredStatistic, boolean isOld) throws Exception {
        // This only raises a flag. The execute() loop sends the resulting message at its next
        // summary send.
        if (this.subscribeOverviewStatistic == true) {
            // With a flag that is evaluated in the execute() loop, we trigger the updated overview statistic
            // with an "initial" message object (containing all declared statistics) to the remote client
            this.subscribeOverviewStatisticSendInitialInfo = true;
        }
    }

    /**
     * Do all things needed to subscribe a realtime statistic
     * @param declaredStatistic (IN) TestResultDeclaredStatistic object
     * @param realtimeStatisticListener (IN) WebSocketMonitorRealtimeStatisticListener object
     */
    public void doSubscribeRealtimeStatistic(TestResultDeclaredStatistic declaredStatistic, WebSocketMonitorRealtimeStatisticListener realtimeStatisticListener) {
        switch (declaredStatistic.getStatisticType()) {
            case "cumulative-counter-long":
                this.testResultRealtimeStatistics.registerCumulativeCounterLongValueListener(declaredStatistic.getStatisticId(), realtimeStatisticListener);
                break;

            case "sample-event-time-chart":
                this.testResultRealtimeStatistics.registerSampleEventTimeListener(declaredStatistic.getStatisticId(), realtimeStatisticListener, true);
                break;
        }
    }

    /**
     * Do all things needed to unsubscribe a realtime statistic
     * @param declaredStatistic (IN) TestResultDeclaredStatistic object
     * @param realtimeStatisticListener (IN) WebSocketMonitorRealtimeStatisticListener object
     */
    public void doUnsubscribeRealtimeStatistic(TestResultDeclaredStatistic declaredStatistic, WebSocketMonitorRealtimeStatisticListener realtimeStatisticListener) {
        switch (declaredStatistic.getStatisticType()) {
            case "cumulative-counter-long":
                this.testResultRealtimeStatistics.deregisterCumulativeCounterLongValueListener(declaredStatistic.getStatisticId(), realtimeStatisticListener);
                break;

            case "sample-event-time-chart":
                this.testResultRealtimeStatistics.deregisterSampleEventTimeListener(declaredStatistic.getStatisticId(), realtimeStatisticListener);
                break;
        }
    }

    /**
     * Get detail information about a measured error
     *
     * @param uniqueErrorId (IN) unique error ID
     * @param clusterJobErrorId (IN) cluster job error ID, added as is to the result object
     *
     * @throws IOException
     */
    public void getMeasuredErrorDetail(long uniqueErrorId, long clusterJobErrorId) throws IOException {
        TestResultMeasuredError testResultMeasuredError = this.testResultMeasuredErrorMap.getMeasuredError(uniqueErrorId);

        JsonObject resultObject = new JsonObject();
        resultObject.add("messageType", "measuredErrorDetail");

        // If the error id is unknown, a "measuredErrorDetail" message without a detail object is
        // still queued, so the client always gets a reply.
        if (testResultMeasuredError != null) {
            // We found an error entry
            JsonObject measuredErrorDetailObject = testResultMeasuredError.toFullJsonObject(true);

            // Add this measuring agent's data collector user ID and the testjob IDs
            measuredErrorDetailObject.add("uID", this.dataCollectorContext.getUserId());
            measuredErrorDetailObject.add("lID", this.dataCollectorContext.getLocalTestjobId());
            measuredErrorDetailObject.add("rID", this.dataCollectorContext.getRemoteTestjobId());

            // Figure out the first error
            long firstUniqueErrorId = -1;
            TestResultMeasuredError firstError = this.testResultMeasuredErrorMap.getFirstError();
            if (firstError != null) {
                firstUniqueErrorId = firstError.getUniqueErrorId();
            }
            // In feID, peID and neID, -1 means that no such error exists.
            measuredErrorDetailObject.add("feID", firstUniqueErrorId);

            // Figure out the previous error ID
            long prevUniqueErrorId = -1;
            TestResultMeasuredError prevError = this.testResultMeasuredErrorMap.getPrevError(testResultMeasuredError);
            if (prevError != null) {
                prevUniqueErrorId = prevError.getUniqueErrorId();
            }
            measuredErrorDetailObject.add("peID", prevUniqueErrorId);

            // Figure out the next error ID
            long nextUniqueErrorId = -1;
            TestResultMeasuredError nextError = this.testResultMeasuredErrorMap.getNextError(testResultMeasuredError);
            if (nextError != null) {
                nextUniqueErrorId = nextError.getUniqueErrorId();
            }
            measuredErrorDetailObject.add("neID", nextUniqueErrorId);

            resultObject.add("measuredErrorDetail", measuredErrorDetailObject);

            // Add the included cluster job error ID (which will be added as a return object elemnt as it is)
            resultObject.add("clusterJobErrorId", clusterJobErrorId);
        }

        // Add the object at the head of the queue, which is processed by the execute() function
        this.monitorEventQueue.addFirst(resultObject);
    }

    /**
     * Last measured error detail info
     *
     * @throws IOException
     */
    public void getLastMeasuredErrorDetail() throws IOException {
        TestResultMeasuredError testResultMeasuredError = this.testResultMeasuredErrorMap.getLastError();

        JsonObject resultObject = new JsonObject();
        resultObject.add("messageType", "measuredErrorDetail");

        if (testResultMeasuredError != null) {
            // We found an error entry
            JsonObject measuredErrorDetailObject = testResultMeasuredError.toFullJsonObject(true);

            // Add this measuring agent's data collector user ID and the testjob IDs
            measuredErrorDetailObject.add("uID", this.dataCollectorContext.getUserId());
            measuredErrorDetailObject.add("lID", this.dataCollectorContext.getLocalTestjobId());
            measuredErrorDetailObject.add("rID", this.dataCollectorContext.getRemoteTestjobId());

            // Figure out the first error
            long firstUniqueErrorId = -1;
            TestResultMeasuredError firstError = this.testResultMeasuredErrorMap.getFirstError();
            if (firstError != null) {
                firstUniqueErrorId = firstError.getUniqueErrorId();
            }
            measuredErrorDetailObject.add("feID", firstUniqueErrorId);

            // Figure out the previous error ID
            long prevUniqueErrorId = -1;
            TestResultMeasuredError prevError = this.testResultMeasuredErrorMap.getPrevError(testResultMeasuredError);
            if (prevError != null) {
                prevUniqueErrorId = prevError.getUniqueErrorId();
            }
            measuredErrorDetailObject.add("peID", prevUniqueErrorId);

            // Figure out the next error ID
            long nextUniqueErrorId = -1;
            TestResultMeasuredError nextError = this.testResultMeasuredErrorMap.getNextError(testResultMeasuredError);
            if (nextError != null) {
                nextUniqueErrorId = nextError.getUniqueErrorId();
            }
            measuredErrorDetailObject.add("neID", nextUniqueErrorId);

            resultObject.add("measuredErrorDetail", measuredErrorDetailObject);
        }

        // Add the object at the head of the queue, which is processed by the execute() function
        this.monitorEventQueue.addFirst(resultObject);
    }

    /**
     * Get test result annotations
     *
     * @throws IOException
     */
    public void getTestResultAnnotations() throws IOException {
        JsonObject resultObject = new JsonObject();
        resultObject.add("messageType", "testResultAnnotations");

        JsonObject testResultAnnotationsObject = this.testResultAnnotations.toJsonObject();

        // Add this measuring agent's data collector user ID and the testjob IDs
        testResultAnnotationsObject.add("uID", this.dataCollectorContext.getUserId());
        testResultAnnotationsObject.add("lID", this.dataCollectorContext.getLocalTestjobId());
        testResultAnnotationsObject.add("rID", this.dataCollectorContext.getRemoteTestjobId());

        resultObject.add("testResultAnnotations", testResultAnnotationsObject);

        // Add the object at the head of the queue, which is processed by the execute() function
        this.monitorEventQueue.addFirst(resultObject);
    }
}
