package com.galnemex.server.product;

import java.util.ArrayList;

/**
 * Listener for the passed and failed samples per sampling interval. The totals are the numbers of
 * all passed and failed samples counted so far.
 */
public interface TestResultMeasuredAndFailedSamplesListenerInterface {
	/**
	 * Called once on registration with all sampling intervals completed so far, oldest first.
	 */
	public void receiveOldMeasuredAndFailedSamplesList(ArrayList<MergedMeasuredAndFailedSample> measuredAndFailedSamplesList, long totalPassedSamples, long totalFailedSamples) throws Exception;

	/**
	 * Called for each sampling interval when it is completed.
	 */
	public void receiveNewMeasuredAndFailedSample(MergedMeasuredAndFailedSample measuredAndFailedSample, long totalPassedSamples, long totalFailedSamples) throws Exception;
}
