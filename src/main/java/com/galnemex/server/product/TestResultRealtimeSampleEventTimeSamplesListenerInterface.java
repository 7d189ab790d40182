package com.galnemex.server.product;

import java.util.ArrayList;

/**
 * Listener for a "sample-event-time-chart" statistic. totalAddedSamples is the number of all
 * samples added so far, which is larger than the number of sampling intervals.
 */
public interface TestResultRealtimeSampleEventTimeSamplesListenerInterface {
	/**
	 * Called once on registration with all sampling intervals completed so far, oldest first.
	 */
	public void oldSampleEventTimeSamplesList(long statisticId, ArrayList<MergedAverageLongValue> mergedAverageLongValueList, long totalAddedSamples) throws Exception;

	/**
	 * Called for each sampling interval when it is completed.
	 */
	public void newSampleEventTimeSample(long statisticId, MergedAverageLongValue mergedAverageLongValue, long totalAddedSamples) throws Exception;
}
