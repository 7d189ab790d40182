package com.galnemex.server.product;

import com.galnemex.tools.lib.KeyValuePair;

import com.eclipsesource.json.JsonObject;

/**
 * The value of one "average-and-current-value" statistic: the sum and number of all values, from
 * which the average is computed, and the current value with its timestamp (-1 if none). Merging
 * cluster members adds sum and number and keeps the current value with the newer timestamp.
 */
public class TestResultRealtimeAverageAndCurrentValue {
	private long sumValues = 0;
	private long numValues = 0;
	/**
	 * -1 means no current value yet; a real timestamp of 0 or more always replaces it.
	 */
	private long currentValue = -1;
	private long currentValueTimestamp = -1;

	TestResultRealtimeAverageAndCurrentValue() {
	}

	/**
	 * Reads the names written by toJsonObject with the same useShortNames; a missing field falls
	 * back to the empty state of 0 sums and -1 current value.
	 */
	TestResultRealtimeAverageAndCurrentValue(JsonObject jsonObject, boolean useShortNames) {
		if (!useShortNames) {
			sumValues = jsonObject.getLong("sumValues", 0);
			numValues = jsonObject.getLong("numValues", 0);
			currentValue = jsonObject.getLong("currentValue", -1);
			currentValueTimestamp = jsonObject.getLong("currentValueTimestamp", -1);
		} else {
			sumValues = jsonObject.getLong("sum", 0);
			numValues = jsonObject.getLong("num", 0);
			currentValue = jsonObject.getLong("cV", -1);
			currentValueTimestamp = jsonObject.getLong("cVts", -1);
		}
	}

	/**
	 * Adds the deltas to sum and number; the current value is only taken if it is not older than
	 * the one already held.
	 */
	synchronized void addDeltaAndCurrentValue(long sumValuesDelta, long numValuesDelta, long currentValue, long currentValueTimestamp) {
		sumValues += sumValuesDelta;
		numValues += numValuesDelta;
		// >= lets an equal timestamp overwrite, so of two values with the same timestamp the later
		// call wins.
		if (currentValueTimestamp >= this.currentValueTimestamp) {
			this.currentValue = currentValue;
			this.currentValueTimestamp = currentValueTimestamp;
		}
	}

	/**
	 * @return {sum of values, number of values}
	 */
	public synchronized long[] getTotalSumAndNumValues() {
		return new long[] {sumValues, numValues};
	}

	/**
	 * @return current value (key) and its timestamp (value)
	 */
	public synchronized KeyValuePair<Long, Long> getCurrentValue() {
		return new KeyValuePair<>(currentValue, currentValueTimestamp);
	}

	/**
	 * The member's values are read under its lock before this lock is taken, so no two locks are
	 * held at once.
	 */
	void mergeClusterMemberData(TestResultRealtimeAverageAndCurrentValue memberData) {
		long[] memberSumAndNumValues = memberData.getTotalSumAndNumValues();
		KeyValuePair<Long, Long> memberCurrentValue = memberData.getCurrentValue();
		synchronized (this) {
			sumValues += memberSumAndNumValues[0];
			numValues += memberSumAndNumValues[1];
			// Strictly newer only: on equal timestamps the value already held here stays.
			if (memberCurrentValue.getValue() > currentValueTimestamp) {
				currentValue = memberCurrentValue.getKey();
				currentValueTimestamp = memberCurrentValue.getValue();
			}
		}
	}

	synchronized JsonObject toJsonObject(boolean useShortNames) {
		JsonObject jsonObject = new JsonObject();
		if (!useShortNames) {
			jsonObject.add("sumValues", sumValues);
			jsonObject.add("numValues", numValues);
			jsonObject.add("currentValue", currentValue);
			jsonObject.add("currentValueTimestamp", currentValueTimestamp);
		} else {
			jsonObject.add("sum", sumValues);
			jsonObject.add("num", numValues);
			jsonObject.add("cV", currentValue);
			jsonObject.add("cVts", currentValueTimestamp);
		}
		return jsonObject;
	}
}
