/*
 * Turns realtime updates for one declared statistic into JSON messages on a deque handed in by the
 * constructor. Each callback first compares the statistic's type string exactly with the type the
 * callback serves, and throws RuntimeException on a mismatch. It then builds a sampleObject with
 * the user and testjob ids from the context and the statisticId argument. That object is wrapped
 * with a messageType and pushed with addFirst. Counter updates and sample-event-time batches or
 * single samples each have their own messageType.
 */
package com.galnemex.measuringagent.datacollector.internalapi;

import com.galnemex.measuringagent.datacollector.DataCollectorContext;
import com.galnemex.server.product.MergedAverageLongValue;
import com.galnemex.server.product.TestResultDeclaredStatistic;
import com.galnemex.server.product.TestResultRealtimeCumulativeCounterLongValueListenerInterface;
import com.galnemex.server.product.TestResultRealtimeSampleEventTimeSamplesListenerInterface;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class WebSocketMonitorRealtimeStatisticListener implements TestResultRealtimeCumulativeCounterLongValueListenerInterface,
                                                                  TestResultRealtimeSampleEventTimeSamplesListenerInterface
{
    private final DataCollectorContext dataCollectorContext;
    /**
     * Fixed per instance; its type string decides which callbacks may be invoked on this listener.
     */
    private final TestResultDeclaredStatistic declaredStatistic;
    private final LinkedBlockingDeque<JsonObject> monitorEventQueue;


    /**
     * No type check happens here, so a listener is built for any statistic type, and a mismatching
     * callback fails only when invoked.
     */
    public WebSocketMonitorRealtimeStatisticListener(DataCollectorContext dataCollectorContext, TestResultDeclaredStatistic declaredStatistic, LinkedBlockingDeque<JsonObject> monitorEventQueue)
    {
        this.dataCollectorContext = dataCollectorContext;
        this.declaredStatistic = declaredStatistic;
        this.monitorEventQueue = monitorEventQueue;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // get methods
    public TestResultDeclaredStatistic getDeclaredStatistic() { return declaredStatistic; }


    //////////////////////////////////////////////////////////////////////////////////////////////////
    // TestResultRealtimeCumulativeCounterLongValueListenerInterface
    @Override
    public void updateCounterValue(long statisticId, long cumulativeValue) throws Exception
    {
        // check statistic type
        if (declaredStatistic.getStatisticType().compareTo("cumulative-counter-long") != 0)
            throw new RuntimeException("Invalid call of updateCounterValue(..) - mismatch with statistic type");

        // build sampleObject
        JsonObject sampleObject = new JsonObject();
        // userId is added only in this listener's messages; the generic listener's payloads carry
        // just the testjob ids.
        sampleObject.add("userId", dataCollectorContext.getUserId());
        sampleObject.add("localTestjobId", dataCollectorContext.getLocalTestjobId());
        sampleObject.add("remoteTestjobId", dataCollectorContext.getRemoteTestjobId());

        // statisticId is the callback's argument, not read from declaredStatistic, so the message
        // carries whatever id the caller passes.
        sampleObject.add("statisticId", statisticId);
        // Passed through unchanged, with no difference to an earlier value computed here; calls
        // with 5 then 8 send 5 and then 8.
        sampleObject.add("cumulativeValue", cumulativeValue);

        // queue result
        JsonObject pushObject = new JsonObject();
        pushObject.add("messageType", "realtimeStatisticCumulativeCounterLongSample");
        pushObject.add("sampleObject", sampleObject);

        // Reached only after the type check passed; a mismatching call throws before anything is
        // queued.
        monitorEventQueue.addFirst(pushObject);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////
    // TestResultRealtimeSampleEventTimeSamplesListenerInterface
    @Override
    public void oldSampleEventTimeSamplesList(long statisticId, ArrayList<MergedAverageLongValue> mergedAverageLongValueList, long totalAddedSamples) throws Exception
    {
        // check statistic type
        if (declaredStatistic.getStatisticType().compareTo("sample-event-time-chart") != 0)
            throw new RuntimeException("Invalid call of oldSampleEventTimeSamplesList(..) - mismatch with statistic type");

        // build sampleObject
        JsonObject sampleObject = new JsonObject();
        sampleObject.add("userId", dataCollectorContext.getUserId());
        sampleObject.add("localTestjobId", dataCollectorContext.getLocalTestjobId());
        sampleObject.add("remoteTestjobId", dataCollectorContext.getRemoteTestjobId());

        sampleObject.add("statisticId", statisticId);

        // An empty list yields an empty samplesArray. totalSamples is sent as given and is not the
        // array length, so the two can differ.
        JsonArray samplesArray = new JsonArray();
        for (MergedAverageLongValue mergedValue : mergedAverageLongValueList)
        {
            samplesArray.add(mergedValue.toJsonObject(true));
        }
        sampleObject.add("samplesArray", samplesArray);
        sampleObject.add("totalSamples", totalAddedSamples);

        // queue result
        JsonObject pushObject = new JsonObject();
        // Old batches and single new samples use separate messageType values, unlike the generic
        // listener, which uses one type plus an initial flag.
        pushObject.add("messageType", "realtimeStatisticOldSampleEventTimeSamplesList");
        pushObject.add("sampleObject", sampleObject);

        monitorEventQueue.addFirst(pushObject);
    }

    @Override
    public void newSampleEventTimeSample(long statisticId, MergedAverageLongValue mergedAverageLongValue, long totalAddedSamples) throws Exception
    {
        // check statistic type
        if (declaredStatistic.getStatisticType().compareTo("sample-event-time-chart") != 0)
            throw new RuntimeException("Invalid call of newSampleEventTimeSample(..) - mismatch with statistic type");

        // build sampleObject
        JsonObject sampleObject = new JsonObject();
        sampleObject.add("userId", dataCollectorContext.getUserId());
        sampleObject.add("localTestjobId", dataCollectorContext.getLocalTestjobId());
        sampleObject.add("remoteTestjobId", dataCollectorContext.getRemoteTestjobId());

        sampleObject.add("statisticId", statisticId);
        // One sample object replaces samplesArray here, and totalSamples again comes straight from
        // the caller.
        sampleObject.add("sample", mergedAverageLongValue.toJsonObject(true));
        sampleObject.add("totalSamples", totalAddedSamples);

        // queue result
        JsonObject pushObject = new JsonObject();
        pushObject.add("messageType", "realtimeStatisticNewSampleEventTimeSample");
        pushObject.add("sampleObject", sampleObject);

        monitorEventQueue.addFirst(pushObject);
    }


}
