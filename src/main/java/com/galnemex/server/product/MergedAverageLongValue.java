package com.galnemex.server.product;

import com.eclipsesource.json.JsonObject;

/**
 * The values of a "sample-event-time-chart" statistic measured in one sampling interval, kept as
 * sum and number of values. The timestamp is the start of the interval on the epoch-aligned grid
 * of the sampling granularity, so the values of all cluster members of one interval have the same
 * timestamp and are merged by adding sum and number. The JSON form also carries the rounded
 * average. numMergedClusterMembers tells how many members were merged (1 for a single data
 * collector).
 */
public class MergedAverageLongValue {
	private final long timestamp;
	private long sumValues = 0;
	private long numValues = 0;
	private int numMergedClusterMembers = 1;
	//---
	MergedAverageLongValue(final long timestamp) {
		this.timestamp = timestamp;
	}
	//---
	MergedAverageLongValue(final MergedAverageLongValue valueToCopy) {
		timestamp = valueToCopy.timestamp;
		sumValues = valueToCopy.sumValues;
		numValues = valueToCopy.numValues;
		numMergedClusterMembers = valueToCopy.numMergedClusterMembers;
	}
	//---
	public MergedAverageLongValue(final JsonObject jsonObject, final boolean useShortNames) {
		if(!useShortNames) {
			timestamp = jsonObject.getLong("timestamp", -1);
			sumValues = jsonObject.getLong("sumValues", 0);
			numValues = jsonObject.getLong("numValues", 0);
			// A missing member count defaults to 1, which means data from a single collector.
			numMergedClusterMembers = jsonObject.getInt("numMergedClusterMembers", 1);
		} else {
			timestamp = jsonObject.getLong("ts", -1);
			sumValues = jsonObject.getLong("sum", 0);
			numValues = jsonObject.getLong("num", 0);
			numMergedClusterMembers = jsonObject.getInt("nMCM", 1);
		}
		// The timestamp is the key that pairs values of one interval, so it is required. -1 is the
		// missing default, so a timestamp of -1 is rejected.
		if(timestamp == -1) {
			throw new TestResultInvalidDataException("Timestamp of merged value missing");
		}
	}
	//---
	void addValue(final long value) {
		// This adds one measured value of the interval; the member count stays the same.
		sumValues += value;
		numValues++;
	}
	//---
	long getSumValues() {
		return sumValues;
	}
	//---
	long getNumValues() {
		return numValues;
	}
	//---
	/**
	 * Adds the values of another cluster member for the same interval.
	 */
	void mergeClusterMemberData(final MergedAverageLongValue memberValue) {
		// Timestamps are not compared here, so the caller must pass a value of the same interval.
		// Member counts add up, so merging values of 2 and 3 members gives 5.
		sumValues += memberValue.sumValues;
		numValues += memberValue.numValues;
		numMergedClusterMembers += memberValue.numMergedClusterMembers;
	}
	//---
	public long getTimestamp() {
		return timestamp;
	}
	//---
	public int getNumMergedClusterMembers() {
		return numMergedClusterMembers;
	}
	//---
	public JsonObject toJsonObject(final boolean useShortNames) {
		// -1 means the interval has no values. For example, 7/2 rounds to 4.
		final long averageValue = (numValues == 0) ? -1 : Math.round((double) sumValues / numValues);
		final JsonObject jsonObject = new JsonObject();
		if(!useShortNames) {
			jsonObject.add("timestamp", timestamp);
			jsonObject.add("sumValues", sumValues);
			jsonObject.add("numValues", numValues);
			jsonObject.add("averageValue", averageValue);
			jsonObject.add("numMergedClusterMembers", numMergedClusterMembers);
		} else {
			jsonObject.add("ts", timestamp);
			jsonObject.add("sum", sumValues);
			jsonObject.add("num", numValues);
			jsonObject.add("avg", averageValue);
			jsonObject.add("nMCM", numMergedClusterMembers);
		}
		return jsonObject;
	}
}
