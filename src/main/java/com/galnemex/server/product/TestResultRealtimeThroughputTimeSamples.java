package com.galnemex.server.product;

import java.util.Map;
import java.util.TreeMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * The values of one "throughput-time-chart" statistic: the added deltas summed up per sampling
 * interval (intervals on the epoch-aligned grid of the sampling granularity, merged by timestamp),
 * and their total.
 */
public class TestResultRealtimeThroughputTimeSamples {
	/**
	 * Interval length in milliseconds; it divides the interval sums to give per-second values and
	 * must not be 0.
	 */
	private final long samplingGranularity;
	private final TestResultSummaryStatistic summaryStatistic;		// may be null
	/**
	 * Keys are interval start timestamps and values the summed deltas. Sorted order makes
	 * lastEntry() the latest interval.
	 */
	private final TreeMap<Long, Double> samplesMap = new TreeMap<>();
	private double totalDeltaValue = 0;
	/**
	 * -1 means no delta has been added yet. Both stay -1 until the first delta arrives.
	 */
	private long firstDeltaTimestamp = -1;
	private long lastDeltaTimestamp = -1;
	private boolean measuringCompleted = false;

	TestResultRealtimeThroughputTimeSamples(long samplingGranularity, TestResultSummaryStatistic summaryStatistic) {
		this.samplingGranularity = samplingGranularity;
		this.summaryStatistic = summaryStatistic;
	}

	/**
	 * Reads what toJsonObject writes, with the same useShortNames choice. The samples array must
	 * be present, while the other fields fall back to defaults. measuringCompleted starts false
	 * and there is no summary statistic.
	 */
	TestResultRealtimeThroughputTimeSamples(long samplingGranularity, JsonObject jsonObject, boolean useShortNames) {
		this.samplingGranularity = samplingGranularity;
		this.summaryStatistic = null;
		totalDeltaValue = jsonObject.getDouble(useShortNames ? "tot" : "totalDeltaValue", 0);
		firstDeltaTimestamp = jsonObject.getLong(useShortNames ? "fts" : "firstDeltaTimestamp", -1);
		lastDeltaTimestamp = jsonObject.getLong(useShortNames ? "lts" : "lastDeltaTimestamp", -1);
		JsonArray samplesArray = jsonObject.get(useShortNames ? "sArray" : "samplesArray").asArray();
		for (JsonValue jsonValue : samplesArray) {
			JsonObject o = jsonValue.asObject();
			samplesMap.put(o.getLong(useShortNames ? "ts" : "timestamp", -1), o.getDouble(useShortNames ? "v" : "value", 0));
		}
	}

	synchronized void addDeltaValue(double deltaValue, long timestamp) {
		// Deltas whose timestamps fall in the same interval add up in one entry.
		samplesMap.merge(TestResultRealtimeSamplingGranularityThread.alignTimestamp(timestamp, samplingGranularity), deltaValue, Double::sum);
		totalDeltaValue += deltaValue;
		// The -1 check is needed because -1 would otherwise stay the minimum forever.
		if (firstDeltaTimestamp == -1 || timestamp < firstDeltaTimestamp) {
			firstDeltaTimestamp = timestamp;
		}
		// No special case is needed here: any real timestamp is greater than the -1 start value.
		if (timestamp > lastDeltaTimestamp) {
			lastDeltaTimestamp = timestamp;
		}
	}

	synchronized void setMeasuringCompleted() {
		measuringCompleted = true;
	}

	/**
	 * The throughput per second of the latest completed interval: while measuring, the interval
	 * that ended last (0 if nothing was added in it), afterwards the last interval.
	 */
	public synchronized double getLatestMergedThroughput() {
		Double intervalValue;
		if (!measuringCompleted) {
			// This is the interval before the one now in progress, which may still be filling up.
			long sampleTimestamp = TestResultRealtimeSamplingGranularityThread.alignTimestamp(System.currentTimeMillis(), samplingGranularity) - samplingGranularity;
			intervalValue = samplesMap.get(sampleTimestamp);
		} else {
			intervalValue = (samplesMap.size() > 0) ? samplesMap.lastEntry().getValue() : null;
		}
		if (intervalValue == null) {
			return 0;
		}
		// Example: 250 in a 5000 ms interval gives 250 * 1000 / 5000 = 50 per second.
		return intervalValue * 1000 / samplingGranularity;
	}

	/**
	 * The total divided by the measured time in seconds. The time starts at the job start of the
	 * summary statistic (else at the first delta) and ends now while measuring; once completed it
	 * ends at the job end of the summary statistic (else at the last delta).
	 */
	public synchronized double getAverageThroughputPerSecond() {
		if (samplesMap.size() == 0) {
			return 0;
		}
		long startTimestamp = firstDeltaTimestamp;
		long endTimestamp = lastDeltaTimestamp;
		if (summaryStatistic != null && summaryStatistic.getJobStartTimestamp() != -1) {
			startTimestamp = summaryStatistic.getJobStartTimestamp();
		}
		if (!measuringCompleted) {
			endTimestamp = System.currentTimeMillis();
		} else if (summaryStatistic != null && summaryStatistic.getJobEndTimestamp() != -1) {
			endTimestamp = summaryStatistic.getJobEndTimestamp();
		}
		// This guards the division. A single delta after completion gives start == end and so 0.
		if (endTimestamp <= startTimestamp) {
			return 0;
		}
		// Example: a total of 600 over 120000 ms gives 5 per second.
		return totalDeltaValue * 1000 / (endTimestamp - startTimestamp);
	}

	/**
	 * The member is copied under its own lock and merged under this lock. The two locks are never
	 * held together, so two objects merging each other cannot deadlock. measuringCompleted is not
	 * merged.
	 */
	void mergeClusterMemberData(TestResultRealtimeThroughputTimeSamples memberData) {
		TreeMap<Long, Double> memberSamplesMap;
		double memberTotalDeltaValue;
		long memberFirstDeltaTimestamp;
		long memberLastDeltaTimestamp;
		synchronized (memberData) {
			memberSamplesMap = new TreeMap<>(memberData.samplesMap);
			memberTotalDeltaValue = memberData.totalDeltaValue;
			memberFirstDeltaTimestamp = memberData.firstDeltaTimestamp;
			memberLastDeltaTimestamp = memberData.lastDeltaTimestamp;
		}
		synchronized (this) {
			for (Map.Entry<Long, Double> entry : memberSamplesMap.entrySet()) {
				samplesMap.merge(entry.getKey(), entry.getValue(), Double::sum);
			}
			totalDeltaValue += memberTotalDeltaValue;
			// A member first timestamp of -1 means the member has no data, so it must not replace
			// ours.
			if (memberFirstDeltaTimestamp != -1 && (firstDeltaTimestamp == -1 || memberFirstDeltaTimestamp < firstDeltaTimestamp)) {
				firstDeltaTimestamp = memberFirstDeltaTimestamp;
			}
			if (memberLastDeltaTimestamp > lastDeltaTimestamp) {
				lastDeltaTimestamp = memberLastDeltaTimestamp;
			}
		}
	}

	/**
	 * The keys must match the parsing constructor. measuringCompleted is not written.
	 */
	synchronized JsonObject toJsonObject(boolean useShortNames) {
		JsonArray samplesArray = new JsonArray();
		for (Map.Entry<Long, Double> entry : samplesMap.entrySet()) {
			JsonObject o = new JsonObject();
			o.add(useShortNames ? "ts" : "timestamp", entry.getKey());
			o.add(useShortNames ? "v" : "value", entry.getValue());
			samplesArray.add(o);
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add(useShortNames ? "tot" : "totalDeltaValue", totalDeltaValue);
		jsonObject.add(useShortNames ? "fts" : "firstDeltaTimestamp", firstDeltaTimestamp);
		jsonObject.add(useShortNames ? "lts" : "lastDeltaTimestamp", lastDeltaTimestamp);
		jsonObject.add(useShortNames ? "sArray" : "samplesArray", samplesArray);
		return jsonObject;
	}
}
