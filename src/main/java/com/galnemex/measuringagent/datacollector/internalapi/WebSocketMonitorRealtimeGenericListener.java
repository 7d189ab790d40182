/*
 * Turns callbacks from three test-result listener interfaces into JSON messages on a deque handed
 * in by the constructor. Each callback builds a payload tagged with the local and remote testjob
 * ids read from the shared DataCollectorContext. It wraps that payload in an object with a
 * messageType string and pushes it with addFirst. Declared statistics, merged measured/failed
 * samples and measured error lists each get their own messageType. An initial flag separates an
 * already collected batch from a later update.
 */
package com.galnemex.measuringagent.datacollector.internalapi;

import com.galnemex.measuringagent.datacollector.DataCollectorContext;
import com.galnemex.server.product.MergedMeasuredAndFailedSample;
import com.galnemex.server.product.TestResultDeclaredStatistic;
import com.galnemex.server.product.TestResultMeasuredAndFailedSamplesListenerInterface;
import com.galnemex.server.product.TestResultMeasuredError;
import com.galnemex.server.product.TestResultMeasuredErrorListListenerInterface;
import com.galnemex.server.product.TestResultSummaryDeclaredStatisticListenerInterface;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class WebSocketMonitorRealtimeGenericListener implements TestResultSummaryDeclaredStatisticListenerInterface,
                                                                TestResultMeasuredAndFailedSamplesListenerInterface,
                                                                TestResultMeasuredErrorListListenerInterface
{
    private DataCollectorContext dataCollectorContext;
    /**
     * Each callback inserts at the head with addFirst, which throws IllegalStateException rather
     * than waiting when a capacity-bounded deque is full.
     */
    private LinkedBlockingDeque<JsonObject> monitorEventQueue;

    // constructor
    public WebSocketMonitorRealtimeGenericListener(DataCollectorContext dataCollectorContext, LinkedBlockingDeque<JsonObject> monitorEventQueue)
    {
        this.dataCollectorContext = dataCollectorContext;
        this.monitorEventQueue = monitorEventQueue;
     }


    //////////////////////////////////////////////////////////////////////////////////
    // TestResultSummaryDeclaredStatisticListenerInterface
    @Override
    public void testResultSummaryDeclaredStatisticAdded(TestResultDeclaredStatistic declaredStatistic, boolean isOld) throws Exception
    {
        // The statistic's own JSON is extended in place with the job ids and isOld. It is then
        // nested under a key equal to the messageType.
        JsonObject declaredStatisticObject = declaredStatistic.toJsonObject(true);
        declaredStatisticObject.add("localTestjobId", dataCollectorContext.getLocalTestjobId());
        declaredStatisticObject.add("remoteTestjobId", dataCollectorContext.getRemoteTestjobId());
        declaredStatisticObject.add("isOld", isOld);

        JsonObject resultObject = new JsonObject();
        resultObject.add("messageType", "addDeclaredStatistic");
        resultObject.add("addDeclaredStatistic", declaredStatisticObject);

        monitorEventQueue.addFirst(resultObject);
    }


    //////////////////////////////////////////////////////////////////////////////////
    // TestResultMeasuredAndFailedSamplesListenerInterface
    @Override
    public void receiveOldMeasuredAndFailedSamplesList(ArrayList<MergedMeasuredAndFailedSample> measuredAndFailedSamplesList, long totalPassedSamples, long totalFailedSamples) throws Exception
    {
        JsonObject measuredAndFailedSamples = new JsonObject();
        measuredAndFailedSamples.add("localTestjobId", dataCollectorContext.getLocalTestjobId());
        measuredAndFailedSamples.add("remoteTestjobId", dataCollectorContext.getRemoteTestjobId());
        // initial true marks the batch of already collected samples.
        // receiveNewMeasuredAndFailedSample sends the same messageType with initial false and one
        // mergedSample instead of mergedSamplesArray, so a reader must branch on this flag.
        measuredAndFailedSamples.add("initial", true);
        measuredAndFailedSamples.add("totalPassedSamples", totalPassedSamples);
        measuredAndFailedSamples.add("totalFailedSamples", totalFailedSamples);
        // Read from the context's summary statistic on every call, so each message carries the
        // granularity current when it is built.
        measuredAndFailedSamples.add("samplingGranularity", dataCollectorContext.getTestResultSummaryStatistic().getSamplingGranularity());

        JsonArray mergedSamplesArray = new JsonArray();
        // An empty list still produces a message, with an empty mergedSamplesArray and the totals
        // as given.
        for (MergedMeasuredAndFailedSample mergedMeasuredAndFailedSample : measuredAndFailedSamplesList)
        {
            mergedSamplesArray.add(mergedMeasuredAndFailedSample.toJsonObject(true));
        }
        measuredAndFailedSamples.add("mergedSamplesArray", mergedSamplesArray);

        JsonObject resultObject = new JsonObject();
        resultObject.add("messageType", "measuredAndFailedSamples");
        resultObject.add("measuredAndFailedSamples", measuredAndFailedSamples);

        monitorEventQueue.addFirst(resultObject);
    }

    @Override
    public void receiveNewMeasuredAndFailedSample(MergedMeasuredAndFailedSample measuredAndFailedSample, long totalPassedSamples, long totalFailedSamples) throws Exception
    {
        JsonObject measuredAndFailedSamples = new JsonObject();
        measuredAndFailedSamples.add("localTestjobId", dataCollectorContext.getLocalTestjobId());
        measuredAndFailedSamples.add("remoteTestjobId", dataCollectorContext.getRemoteTestjobId());
        measuredAndFailedSamples.add("initial", false);
        measuredAndFailedSamples.add("totalPassedSamples", totalPassedSamples);
        measuredAndFailedSamples.add("totalFailedSamples", totalFailedSamples);
        measuredAndFailedSamples.add("samplingGranularity", dataCollectorContext.getTestResultSummaryStatistic().getSamplingGranularity());

        // A single sample object takes the place of the array used by the initial message, with
        // the same outer keys.
        measuredAndFailedSamples.add("mergedSample", measuredAndFailedSample.toJsonObject(true));

        JsonObject resultObject = new JsonObject();
        resultObject.add("messageType", "measuredAndFailedSamples");
        resultObject.add("measuredAndFailedSamples", measuredAndFailedSamples);

        monitorEventQueue.addFirst(resultObject);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // TestResultMeasuredErrorListListenerInterface
    @Override
    public void receiveTestResultMeasuredErrorListIncrementalUpdate(ArrayList<TestResultMeasuredError> measuredErrorListIncrementalUpdateList, boolean isOld) throws Exception
    {
        // add all errors to JsonArray
        JsonObject errorListIncrementalUpdate = new JsonObject();
        errorListIncrementalUpdate.add("localTestjobId", dataCollectorContext.getLocalTestjobId());
        errorListIncrementalUpdate.add("remoteTestjobId", dataCollectorContext.getRemoteTestjobId());
        // Unlike the sample messages, initial is copied from isOld, and both old and new error
        // batches use the measuredErrorArray format.
        errorListIncrementalUpdate.add("initial", isOld);

        JsonArray jsonArray = new JsonArray();

        // An empty update list still queues a message with an empty measuredErrorArray.
        for (TestResultMeasuredError measuredError : measuredErrorListIncrementalUpdateList)
        {
            jsonArray.add(measuredError.toJsonObject(true));
        }

        errorListIncrementalUpdate.add("measuredErrorArray", jsonArray);

        // put it into the monitor event queue
        JsonObject resultObject = new JsonObject();
        // The payload key differs from the messageType value here, unlike the other two message
        // kinds, so consumers must look up allMeasuredErrorListIncrementalUpdate.
        resultObject.add("messageType", "allMeasuredErrorList");
        resultObject.add("allMeasuredErrorListIncrementalUpdate", errorListIncrementalUpdate);

        monitorEventQueue.addFirst(resultObject);
    }

}
