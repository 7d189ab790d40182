package com.galnemex.server.product;

import java.util.ArrayList;
import java.util.TreeMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * Passed and failed samples per sampling interval, plus the totals.
 * <p>
 * A sample is counted into the interval of its own timestamp. The intervals lie on the
 * epoch-aligned grid of the sampling granularity (an interval starts at a multiple of the
 * granularity and is keyed by that start), so the intervals of all cluster members line up and
 * are merged by their timestamps.
 * <p>
 * In the data collector the instance receives the ticks of the sampling granularity thread. Each
 * tick completes the interval that ends at the tick: the interval is created if no sample fell
 * into it, takes the current number of concurrent users of the summary statistic, and is handed
 * to the realtime listeners. Samples that arrive for an already completed interval are still
 * counted into it, but not sent again.
 */
public class TestResultMeasuredAndFailedSamples implements TestResultRealtimeSamplingGranularityInterface {
	/**
	 * The tick loop advances by this value, so it has to be greater than zero.
	 */
	private final long samplingGranularity;
	private final TestResultSummaryStatistic summaryStatistic;		// may be null
	/**
	 * Keyed by interval start, so values iterate oldest first and subMap/headMap select ranges of
	 * intervals.
	 */
	private final TreeMap<Long, MergedMeasuredAndFailedSample> samplesMap = new TreeMap<>();
	private long totalPassedSamples = 0;
	private long totalFailedSamples = 0;
	/**
	 * Start of the latest interval completed by a tick, -1 before the first tick.
	 */
	private long lastCompletedSampleTimestamp = -1;
	private final ArrayList<TestResultMeasuredAndFailedSamplesListenerInterface> realtimeListenerList = new ArrayList<>();

	public TestResultMeasuredAndFailedSamples(long samplingGranularity, TestResultSummaryStatistic summaryStatistic) {
		this.samplingGranularity = samplingGranularity;
		this.summaryStatistic = summaryStatistic;
	}

	/**
	 * Takes the already completed intervals of a cluster member, e.g. the initial list received
	 * from its data collector.
	 */
	public TestResultMeasuredAndFailedSamples(long samplingGranularity, long totalPassedSamples, long totalFailedSamples, ArrayList<MergedMeasuredAndFailedSample> mergedSamplesList, TestResultSummaryStatistic summaryStatistic) {
		this.samplingGranularity = samplingGranularity;
		this.summaryStatistic = summaryStatistic;
		this.totalPassedSamples = totalPassedSamples;
		this.totalFailedSamples = totalFailedSamples;
		// Entries are stored as given, not copied. A later entry with the same timestamp replaces
		// an earlier one.
		for (MergedMeasuredAndFailedSample mergedSample : mergedSamplesList) {
			samplesMap.put(mergedSample.getTimestamp(), mergedSample);
		}
		// All received intervals count as completed, so the next tick reports only later ones.
		if (samplesMap.size() > 0) {
			lastCompletedSampleTimestamp = samplesMap.lastKey();
		}
	}

	public TestResultMeasuredAndFailedSamples(JsonObject jsonObject, boolean useShortNames) throws TestResultInvalidDataException {
		this.summaryStatistic = null;
		JsonArray mergedSamplesArray;
		if (!useShortNames) {
			// An empty or missing product version rejects the whole document.
			if (jsonObject.getString("productVersion", "").length() == 0) {
				throw new TestResultInvalidDataException("productVersion missing");
			}
			samplingGranularity = jsonObject.getLong("samplingGranularity", -1);
			totalPassedSamples = jsonObject.getLong("totalPassedSamples", 0);
			totalFailedSamples = jsonObject.getLong("totalFailedSamples", 0);
			mergedSamplesArray = jsonObject.get("mergedSamplesArray").asArray();
		} else {
			if (jsonObject.getString("pV", "").length() == 0) {
				throw new TestResultInvalidDataException("productVersion missing");
			}
			samplingGranularity = jsonObject.getLong("sGR", -1);
			totalPassedSamples = jsonObject.getLong("tPS", 0);
			totalFailedSamples = jsonObject.getLong("tFS", 0);
			mergedSamplesArray = jsonObject.get("msArray").asArray();
		}
		for (JsonValue jsonValue : mergedSamplesArray) {
			MergedMeasuredAndFailedSample mergedSample = new MergedMeasuredAndFailedSample(jsonValue.asObject(), useShortNames);
			samplesMap.put(mergedSample.getTimestamp(), mergedSample);
		}
		if (samplesMap.size() > 0) {
			lastCompletedSampleTimestamp = samplesMap.lastKey();
		}
	}

	public long getSamplingGranularity() {
		return samplingGranularity;
	}

	public synchronized void addPassedSample(long timestamp) {
		// Counted into its interval even if that interval was already completed and sent. The
		// totals count every sample.
		getOrCreateSample(TestResultRealtimeSamplingGranularityThread.alignTimestamp(timestamp, samplingGranularity)).incPassedSamples();
		totalPassedSamples++;
	}

	public synchronized void addFailedSample(long timestamp) {
		getOrCreateSample(TestResultRealtimeSamplingGranularityThread.alignTimestamp(timestamp, samplingGranularity)).incFailedSamples();
		totalFailedSamples++;
	}

	/**
	 * Caller must hold the lock of this instance. All shown callers are synchronized.
	 */
	private MergedMeasuredAndFailedSample getOrCreateSample(long sampleTimestamp) {
		MergedMeasuredAndFailedSample mergedSample = samplesMap.get(sampleTimestamp);
		if (mergedSample == null) {
			mergedSample = new MergedMeasuredAndFailedSample(sampleTimestamp);
			samplesMap.put(sampleTimestamp, mergedSample);
		}
		return mergedSample;
	}

	/**
	 * Completes the interval that ends at the tick, and any interval since the previous tick that
	 * was skipped, and hands them to the realtime listeners, oldest first.
	 */
	@Override
	public synchronized void receiveSamplingGranularityTimestamp(long timestamp) {
		// The tick's own interval is still open. With granularity 1000, a tick aligned to 5000
		// completes the interval starting at 4000.
		long completedSampleTimestamp = TestResultRealtimeSamplingGranularityThread.alignTimestamp(timestamp, samplingGranularity) - samplingGranularity;
		// Repeated or late ticks, and intervals already taken from a cluster member, send nothing
		// again.
		if (completedSampleTimestamp <= lastCompletedSampleTimestamp) {
			return;
		}
		long firstSampleTimestamp = completedSampleTimestamp;
		// On the first tick no earlier gaps are filled; only the completed interval is created.
		if (lastCompletedSampleTimestamp != -1) {
			firstSampleTimestamp = lastCompletedSampleTimestamp + samplingGranularity;
		}
		// Fills skipped ticks. Example: last completed 4000, now 7000 gives 5000, 6000 and 7000,
		// all with the same current number of users.
		for (long sampleTimestamp = firstSampleTimestamp; sampleTimestamp <= completedSampleTimestamp; sampleTimestamp += samplingGranularity) {
			MergedMeasuredAndFailedSample mergedSample = getOrCreateSample(sampleTimestamp);
			// Without a summary statistic the number of concurrent users stays as it is, 0 for a
			// new interval.
			if (summaryStatistic != null) {
				mergedSample.setNumConcurrentUsers(summaryStatistic.getNumberOfConcurrentUsers());
			}
		}

		// Samples with timestamps before the first tick are reported together with the first tick.
		for (MergedMeasuredAndFailedSample mergedSample : samplesMap.subMap(lastCompletedSampleTimestamp, false, completedSampleTimestamp, true).values()) {
			for (TestResultMeasuredAndFailedSamplesListenerInterface realtimeListener : realtimeListenerList) {
				// A failing listener is only printed, so the remaining listeners are still called.
				try {
					// Called while holding the lock. The totals include samples already counted
					// into the open interval.
					realtimeListener.receiveNewMeasuredAndFailedSample(mergedSample, totalPassedSamples, totalFailedSamples);
				} catch (Exception ex) {
					ex.printStackTrace(); // error in the implementation of the listener
				}
			}
		}
		// Set inside the same lock as the sending, so a registering listener sees all of these
		// intervals either as old or as new.
		lastCompletedSampleTimestamp = completedSampleTimestamp;
	}

	/**
	 * Sets the totals and adds or replaces the interval of the sample, as received from a cluster
	 * member in realtime.
	 */
	public synchronized void addClusterMemberRealtimeSample(long totalPassedSamples, long totalFailedSamples, MergedMeasuredAndFailedSample mergedSample) {
		// Totals are replaced, not added. The passed values are taken as the member's complete
		// running totals.
		this.totalPassedSamples = totalPassedSamples;
		this.totalFailedSamples = totalFailedSamples;
		// Replaces a local interval of the same timestamp instead of merging with it.
		samplesMap.put(mergedSample.getTimestamp(), mergedSample);
		// Only moves forward, so a resent older interval does not make later ticks resend
		// intervals.
		if (mergedSample.getTimestamp() > lastCompletedSampleTimestamp) {
			lastCompletedSampleTimestamp = mergedSample.getTimestamp();
		}
	}

	/**
	 * Adds the totals and the intervals of a cluster member; intervals with the same timestamp are
	 * added up, and the others are copied.
	 */
	public void mergeClusterMemberData(TestResultMeasuredAndFailedSamples memberData) {
		ArrayList<MergedMeasuredAndFailedSample> memberSamplesList;
		long memberTotalPassedSamples;
		long memberTotalFailedSamples;
		// The member snapshot is copied under its lock, which is released before this lock is
		// taken. The two locks are never held at once, and the copies keep this map from sharing
		// the member's objects.
		synchronized (memberData) {
			memberSamplesList = new ArrayList<>();
			for (MergedMeasuredAndFailedSample memberSample : memberData.samplesMap.values()) {
				memberSamplesList.add(new MergedMeasuredAndFailedSample(memberSample));
			}
			memberTotalPassedSamples = memberData.totalPassedSamples;
			memberTotalFailedSamples = memberData.totalFailedSamples;
		}

		synchronized (this) {
			// Totals and same-timestamp intervals are added. Merging the same member twice counts
			// it twice.
			totalPassedSamples += memberTotalPassedSamples;
			totalFailedSamples += memberTotalFailedSamples;
			for (MergedMeasuredAndFailedSample memberSample : memberSamplesList) {
				MergedMeasuredAndFailedSample mergedSample = samplesMap.get(memberSample.getTimestamp());
				if (mergedSample == null) {
					samplesMap.put(memberSample.getTimestamp(), memberSample);
				} else {
					mergedSample.mergeClusterMemberData(memberSample);
				}
			}
			if (samplesMap.size() > 0) {
				// All merged intervals count as completed.
				lastCompletedSampleTimestamp = samplesMap.lastKey();
			}
		}
	}

	public synchronized long getTotalPassedSamples() {
		return totalPassedSamples;
	}

	public synchronized long getTotalFailedSamples() {
		return totalFailedSamples;
	}

	/**
	 * All intervals, oldest first. The list is a copy, its elements are not.
	 */
	public synchronized ArrayList<MergedMeasuredAndFailedSample> getAllMergedSamples() {
		return new ArrayList<>(samplesMap.values());
	}

	/**
	 * The highest number of concurrent users of all intervals (of all cluster members together,
	 * once merged).
	 */
	public synchronized long getPeakConcurrentUsers() {
		// Returns 0 for an empty map.
		long peakConcurrentUsers = 0;
		for (MergedMeasuredAndFailedSample mergedSample : samplesMap.values()) {
			peakConcurrentUsers = Math.max(peakConcurrentUsers, mergedSample.getNumConcurrentUsers());
		}
		return peakConcurrentUsers;
	}

	/**
	 * Registers a listener for completed intervals. With sendOld it first gets all intervals
	 * completed so far; no interval is missed or sent twice in between.
	 */
	public synchronized void registerRealtimeListener(TestResultMeasuredAndFailedSamplesListenerInterface realtimeListener, boolean sendOld) {
		if (sendOld) {
			// Inclusive up to the latest completed interval, so the open one arrives later as new.
			// Before the first tick the list is empty.
			ArrayList<MergedMeasuredAndFailedSample> oldSamplesList = new ArrayList<>(samplesMap.headMap(lastCompletedSampleTimestamp, true).values());
			try {
				realtimeListener.receiveOldMeasuredAndFailedSamplesList(oldSamplesList, totalPassedSamples, totalFailedSamples);
			} catch (Exception ex) {
				// Unlike a realtime call, a failure here aborts the registration: the listener is
				// not added.
				throw new RuntimeException("Error in the implementation of the listener", ex);
			}
		}
		// Added in the same lock as the old list was sent, so no tick can fall in between.
		realtimeListenerList.add(realtimeListener);
	}

	public synchronized void deregisterRealtimeListener(TestResultMeasuredAndFailedSamplesListenerInterface realtimeListener) {
		// Removes only the first equal entry. A listener registered twice stays registered once.
		realtimeListenerList.remove(realtimeListener);
	}

	/**
	 * All intervals, including the one not yet completed.
	 */
	public synchronized JsonObject toJsonObject(boolean useShortNames) {
		// Includes intervals with no samples.
		JsonArray mergedSamplesArray = new JsonArray();
		for (MergedMeasuredAndFailedSample mergedSample : samplesMap.values()) {
			mergedSamplesArray.add(mergedSample.toJsonObject(useShortNames));
		}

		JsonObject jsonObject = new JsonObject();
		if (!useShortNames) {
			jsonObject.add("productVersion", "4.8.66");
			jsonObject.add("samplingGranularity", samplingGranularity);
			jsonObject.add("totalPassedSamples", totalPassedSamples);
			jsonObject.add("totalFailedSamples", totalFailedSamples);
			jsonObject.add("mergedSamplesArray", mergedSamplesArray);
		} else {
			jsonObject.add("pV", "4.8.66");
			jsonObject.add("sGR", samplingGranularity);
			jsonObject.add("tPS", totalPassedSamples);
			jsonObject.add("tFS", totalFailedSamples);
			jsonObject.add("msArray", mergedSamplesArray);
		}
		return jsonObject;
	}
}
