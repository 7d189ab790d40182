package com.galnemex.server.product;

import com.eclipsesource.json.JsonObject;

/**
 * The latest value of an overview statistic entry with the time it was measured. Merging cluster
 * members keeps the value with the newer timestamp (-1 means no value yet). Instances are
 * immutable.
 */
public class MergeableLongLatestValue {
	private final long value;
	private final long timestamp;
	//---
	public MergeableLongLatestValue(final long value, final long timestamp) {
		this.value = value;
		this.timestamp = timestamp;
	}
	//---
	MergeableLongLatestValue(final JsonObject jsonObject, final boolean useShortNames) {
		// Missing keys give -1 for both value and timestamp, which means no value yet.
		value = jsonObject.getLong(useShortNames ? "v" : "value", -1);
		timestamp = jsonObject.getLong(useShortNames ? "ts" : "timestamp", -1);
	}
	//---
	MergeableLongLatestValue merge(final MergeableLongLatestValue otherValue) {
		// Only a strictly newer timestamp wins; on a tie this instance is kept. A -1 timestamp
		// loses against any non-negative one.
		return (otherValue.timestamp > timestamp) ? otherValue : this;
	}
	//---
	JsonObject toJsonObject(final boolean useShortNames) {
		final JsonObject jsonObject = new JsonObject();
		jsonObject.add(useShortNames ? "v" : "value", value);
		jsonObject.add(useShortNames ? "ts" : "timestamp", timestamp);
		return jsonObject;
	}
}
