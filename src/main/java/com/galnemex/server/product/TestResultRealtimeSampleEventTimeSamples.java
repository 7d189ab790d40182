package com.galnemex.server.product;

import java.util.ArrayList;
import java.util.TreeMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * The samples of one "sample-event-time-chart" statistic, summed up per sampling interval.
 * <p>
 * A sample is added to the interval of its own timestamp; the intervals lie on the epoch-aligned
 * grid of the sampling granularity, so the intervals of all cluster members line up and are merged
 * by their timestamps. An interval counts as completed as soon as a sample for a later interval
 * arrives, or when the measuring is completed; the realtime listeners get each interval once, when
 * it is completed.
 */
public class TestResultRealtimeSampleEventTimeSamples {
	private final long statisticId;
	private final long samplingGranularity;
	/**
	 * Keyed by interval start; the sorted keys give the range views used by completeSamples and
	 * registerListener.
	 */
	private final TreeMap<Long, MergedAverageLongValue> samplesMap = new TreeMap<>();
	/**
	 * Totals over all samples, kept apart from the intervals so they need not be summed on each
	 * read.
	 */
	private long totalAddedSum = 0;
	private long totalAddedSamples = 0;
	private long latestValue = -1;
	private long latestValueTimestamp = -1;
	/**
	 * Start of the latest interval handed to the listeners, -1 if none.
	 */
	private long lastCompletedSampleTimestamp = -1;
	private final ArrayList<TestResultRealtimeSampleEventTimeSamplesListenerInterface> listenerList = new ArrayList<>();

	/**
	 * Takes the already completed intervals, e.g. the initial list received from a cluster member;
	 * the totals are summed up from them.
	 */
	public TestResultRealtimeSampleEventTimeSamples(long statisticId, long samplingGranularity, ArrayList<MergedAverageLongValue> mergedAverageLongValueList) {
		this.statisticId = statisticId;
		this.samplingGranularity = samplingGranularity;
		// Each value is completed at once, so all given intervals count as completed; no listener
		// is registered yet to be called.
		for (MergedAverageLongValue mergedValue : mergedAverageLongValueList) {
			addClusterMemberRealtimeSample(mergedValue);
		}
	}

	TestResultRealtimeSampleEventTimeSamples(long statisticId, long samplingGranularity, JsonObject jsonObject, boolean useShortNames) {
		this.statisticId = statisticId;
		this.samplingGranularity = samplingGranularity;
		JsonArray samplesArray;
		if (!useShortNames) {
			totalAddedSum = jsonObject.getLong("totalAddedSum", 0);
			totalAddedSamples = jsonObject.getLong("totalAddedSamples", 0);
			latestValue = jsonObject.getLong("latestValue", -1);
			latestValueTimestamp = jsonObject.getLong("latestValueTimestamp", -1);
			// The samples array must be present; the other fields fall back to defaults.
			samplesArray = jsonObject.get("samplesArray").asArray();
		} else {
			totalAddedSum = jsonObject.getLong("tSum", 0);
			totalAddedSamples = jsonObject.getLong("tNum", 0);
			latestValue = jsonObject.getLong("lV", -1);
			latestValueTimestamp = jsonObject.getLong("lVts", -1);
			samplesArray = jsonObject.get("sArray").asArray();
		}
		for (JsonValue jsonValue : samplesArray) {
			MergedAverageLongValue mergedValue = new MergedAverageLongValue(jsonValue.asObject(), useShortNames);
			samplesMap.put(mergedValue.getTimestamp(), mergedValue);
		}
		// Restored intervals count as completed; a listener registered later gets them only with
		// sendOld.
		if (samplesMap.size() > 0) {
			lastCompletedSampleTimestamp = samplesMap.lastKey();
		}
	}

	synchronized void addSample(long value, long timestamp) {
		// e.g. with a granularity of 1000, a sample at 12345 goes into the interval starting at
		// 12000.
		long sampleTimestamp = TestResultRealtimeSamplingGranularityThread.alignTimestamp(timestamp, samplingGranularity);
		MergedAverageLongValue mergedValue = samplesMap.get(sampleTimestamp);
		if (mergedValue == null) {
			mergedValue = new MergedAverageLongValue(sampleTimestamp);
			samplesMap.put(sampleTimestamp, mergedValue);
		}
		mergedValue.addValue(value);
		totalAddedSum += value;
		totalAddedSamples++;
		// >= so a later call with the same timestamp replaces the latest value.
		if (timestamp >= latestValueTimestamp) {
			latestValue = value;
			latestValueTimestamp = timestamp;
		}

		// all intervals before the one of this sample are completed
		Long previousSampleTimestamp = samplesMap.lowerKey(sampleTimestamp);
		if (previousSampleTimestamp != null) {
			completeSamples(previousSampleTimestamp);
		}
	}

	/**
	 * Hands the intervals after the last completed one up to the given one to the listeners.
	 */
	private void completeSamples(long upToSampleTimestamp) {
		if (upToSampleTimestamp <= lastCompletedSampleTimestamp) {
			return;
		}
		// After the last completed interval up to and including the given one; e.g. last 3000, up
		// to 9000 with granularity 3000 hands out 6000 and 9000.
		for (MergedAverageLongValue mergedValue : samplesMap.subMap(lastCompletedSampleTimestamp, false, upToSampleTimestamp, true).values()) {
			for (TestResultRealtimeSampleEventTimeSamplesListenerInterface listener : listenerList) {
				// A failing listener is only printed, so the remaining listeners are still called.
				try {
					// totalAddedSamples already includes samples of later intervals, e.g. the one
					// whose arrival caused this completion.
					listener.newSampleEventTimeSample(statisticId, mergedValue, totalAddedSamples);
				} catch (Exception ex) {
					ex.printStackTrace(); // error in the implementation of the listener
				}
			}
		}
		lastCompletedSampleTimestamp = upToSampleTimestamp;
	}

	synchronized void setMeasuringCompleted() {
		if (samplesMap.size() > 0) {
			// The newest interval has no later sample to complete it, so it is completed here.
			completeSamples(samplesMap.lastKey());
		}
	}

	public synchronized long getTotalAddedSum() {
		return totalAddedSum;
	}

	public synchronized long getTotalAddedSamples() {
		return totalAddedSamples;
	}

	/**
	 * The value of the sample with the newest timestamp, -1 if none.
	 */
	public synchronized long getLatestValue() {
		return latestValue;
	}

	public synchronized long getLatestValueTimestamp() {
		return latestValueTimestamp;
	}

	/**
	 * All intervals, oldest first. The list is a copy, its elements are not.
	 */
	public synchronized ArrayList<MergedAverageLongValue> getSamples() {
		return new ArrayList<>(samplesMap.values());
	}

	/**
	 * Adds or replaces the interval of the value, as received from a cluster member in realtime,
	 * and corrects the totals.
	 */
	public synchronized void addClusterMemberRealtimeSample(MergedAverageLongValue mergedValue) {
		// A value for a timestamp already held replaces it, so the replaced sums are taken out of
		// the totals before the new ones are added.
		MergedAverageLongValue replacedValue = samplesMap.put(mergedValue.getTimestamp(), mergedValue);
		if (replacedValue != null) {
			totalAddedSum -= replacedValue.getSumValues();
			totalAddedSamples -= replacedValue.getNumValues();
		}
		totalAddedSum += mergedValue.getSumValues();
		totalAddedSamples += mergedValue.getNumValues();
		// The received interval counts as completed at once, along with any earlier one not yet
		// handed out.
		completeSamples(mergedValue.getTimestamp());
	}

	/**
	 * Adds the totals and the intervals of a cluster member; intervals with the same timestamp are
	 * added up, and the others are copied. The latest value is the one with the newer timestamp.
	 */
	public void mergeClusterMemberData(TestResultRealtimeSampleEventTimeSamples memberData) {
		ArrayList<MergedAverageLongValue> memberSamplesList = new ArrayList<>();
		long memberTotalAddedSum;
		long memberTotalAddedSamples;
		long memberLatestValue;
		long memberLatestValueTimestamp;
		// Read under the member's lock and merged under this lock, so the two locks are never held
		// at once.
		synchronized (memberData) {
			for (MergedAverageLongValue memberValue : memberData.samplesMap.values()) {
				memberSamplesList.add(new MergedAverageLongValue(memberValue));
			}
			memberTotalAddedSum = memberData.totalAddedSum;
			memberTotalAddedSamples = memberData.totalAddedSamples;
			memberLatestValue = memberData.latestValue;
			memberLatestValueTimestamp = memberData.latestValueTimestamp;
		}

		synchronized (this) {
			totalAddedSum += memberTotalAddedSum;
			totalAddedSamples += memberTotalAddedSamples;
			if (memberLatestValueTimestamp > latestValueTimestamp) {
				latestValue = memberLatestValue;
				latestValueTimestamp = memberLatestValueTimestamp;
			}
			for (MergedAverageLongValue memberValue : memberSamplesList) {
				MergedAverageLongValue mergedValue = samplesMap.get(memberValue.getTimestamp());
				if (mergedValue == null) {
					samplesMap.put(memberValue.getTimestamp(), memberValue);
				} else {
					mergedValue.mergeClusterMemberData(memberValue);
				}
			}
			// All intervals now count as completed without calling the listeners, including ones
			// not yet handed out.
			if (samplesMap.size() > 0) {
				lastCompletedSampleTimestamp = samplesMap.lastKey();
			}
		}
	}

	/**
	 * With sendOld the listener first gets all intervals completed so far; no interval is missed or
	 * sent twice in between.
	 */
	synchronized void registerListener(TestResultRealtimeSampleEventTimeSamplesListenerInterface listener, boolean sendOld) {
		// Runs under this lock, so no interval completes between sending the old list and adding
		// the listener.
		if (sendOld) {
			ArrayList<MergedAverageLongValue> oldSamplesList = new ArrayList<>(samplesMap.headMap(lastCompletedSampleTimestamp, true).values());
			try {
				listener.oldSampleEventTimeSamplesList(statisticId, oldSamplesList, totalAddedSamples);
			} catch (Exception ex) {
				// A listener that fails here is not registered, and the caller gets the exception.
				throw new RuntimeException("Error in the implementation of the listener", ex);
			}
		}
		listenerList.add(listener);
	}

	synchronized void deregisterListener(TestResultRealtimeSampleEventTimeSamplesListenerInterface listener) {
		listenerList.remove(listener);
	}

	synchronized JsonObject toJsonObject(boolean useShortNames) {
		JsonArray samplesArray = new JsonArray();
		for (MergedAverageLongValue mergedValue : samplesMap.values()) {
			samplesArray.add(mergedValue.toJsonObject(useShortNames));
		}

		JsonObject jsonObject = new JsonObject();
		if (!useShortNames) {
			jsonObject.add("totalAddedSum", totalAddedSum);
			jsonObject.add("totalAddedSamples", totalAddedSamples);
			jsonObject.add("latestValue", latestValue);
			jsonObject.add("latestValueTimestamp", latestValueTimestamp);
			jsonObject.add("samplesArray", samplesArray);
		} else {
			jsonObject.add("tSum", totalAddedSum);
			jsonObject.add("tNum", totalAddedSamples);
			jsonObject.add("lV", latestValue);
			jsonObject.add("lVts", latestValueTimestamp);
			jsonObject.add("sArray", samplesArray);
		}
		return jsonObject;
	}
}
