package com.galnemex.server.product;

import com.eclipsesource.json.JsonObject;

/**
 * The passed and failed samples of one sampling interval, with the number of concurrent users at
 * its end. The timestamp is the start of the interval on the epoch-aligned grid of the sampling
 * granularity, so the samples of all cluster members of one interval have the same timestamp and
 * are merged by adding them up. numMergedClusterMembers tells how many members were merged (1 for
 * the sample of a single data collector).
 */
public class MergedMeasuredAndFailedSample {
	private final long timestamp;
	private long numPassedSamples = 0;
	private long numFailedSamples = 0;
	private long numConcurrentUsers = 0;
	private int numMergedClusterMembers = 1;
	//---
	MergedMeasuredAndFailedSample(final long timestamp) {
		this.timestamp = timestamp;
	}
	//---
	MergedMeasuredAndFailedSample(final MergedMeasuredAndFailedSample sampleToCopy) {
		timestamp = sampleToCopy.timestamp;
		numPassedSamples = sampleToCopy.numPassedSamples;
		numFailedSamples = sampleToCopy.numFailedSamples;
		numConcurrentUsers = sampleToCopy.numConcurrentUsers;
		numMergedClusterMembers = sampleToCopy.numMergedClusterMembers;
	}
	//---
	public MergedMeasuredAndFailedSample(final JsonObject jsonObject, final boolean useShortNames) {
		if(!useShortNames) {
			// -1 marks a missing timestamp. It is checked once after both key sets have been read.
			timestamp = jsonObject.getLong("timestamp", -1);
			numPassedSamples = jsonObject.getLong("numPassedSamples", 0);
			numFailedSamples = jsonObject.getLong("numFailedSamples", 0);
			numConcurrentUsers = jsonObject.getLong("numConcurrentUsers", 0);
			// A missing counter reads as 0. A missing member count reads as 1, as for the sample
			// of a single data collector.
			numMergedClusterMembers = jsonObject.getInt("numMergedClusterMembers", 1);
		} else {
			timestamp = jsonObject.getLong("ts", -1);
			numPassedSamples = jsonObject.getLong("nP", 0);
			numFailedSamples = jsonObject.getLong("nF", 0);
			numConcurrentUsers = jsonObject.getLong("nCU", 0);
			numMergedClusterMembers = jsonObject.getInt("nMCM", 1);
		}
		if(timestamp == -1) {
			throw new TestResultInvalidDataException("Timestamp of merged sample missing");
		}
	}
	//---
	void incPassedSamples() {
		numPassedSamples++;
	}
	//---
	void incFailedSamples() {
		numFailedSamples++;
	}
	//---
	void setNumConcurrentUsers(final long numConcurrentUsers) {
		this.numConcurrentUsers = numConcurrentUsers;
	}
	//---
	long getNumConcurrentUsers() {
		return numConcurrentUsers;
	}
	//---
	/**
	 * Adds the sample of another cluster member for the same interval.
	 */
	void mergeClusterMemberData(final MergedMeasuredAndFailedSample memberSample) {
		numPassedSamples += memberSample.numPassedSamples;
		numFailedSamples += memberSample.numFailedSamples;
		// Concurrent users are added, not maximized, so the merged value is the total over all
		// members. Example: 30 + 50 users gives 80, with 2 merged members.
		numConcurrentUsers += memberSample.numConcurrentUsers;
		// Adds the member's count, not 1. Merging a sample of 3 members into a single one gives 4.
		numMergedClusterMembers += memberSample.numMergedClusterMembers;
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
		final JsonObject jsonObject = new JsonObject();
		// The key sets must match those read by the JSON constructor in both modes.
		if(!useShortNames) {
			jsonObject.add("timestamp", timestamp);
			jsonObject.add("numPassedSamples", numPassedSamples);
			jsonObject.add("numFailedSamples", numFailedSamples);
			jsonObject.add("numConcurrentUsers", numConcurrentUsers);
			jsonObject.add("numMergedClusterMembers", numMergedClusterMembers);
		} else {
			jsonObject.add("ts", timestamp);
			jsonObject.add("nP", numPassedSamples);
			jsonObject.add("nF", numFailedSamples);
			jsonObject.add("nCU", numConcurrentUsers);
			jsonObject.add("nMCM", numMergedClusterMembers);
		}
		return jsonObject;
	}
}
