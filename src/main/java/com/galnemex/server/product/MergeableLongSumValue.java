package com.galnemex.server.product;

import com.eclipsesource.json.JsonObject;

/**
 * A long value of an overview statistic entry that is summed up when cluster members are merged,
 * e.g. the cumulative value of a counter. Instances are immutable.
 */
public class MergeableLongSumValue {
	private final long value;
	//---
	public MergeableLongSumValue(final long value) {
		this.value = value;
	}
	//---
	MergeableLongSumValue(final JsonObject jsonObject, final boolean useShortNames) {
		// A missing value reads as 0, so a member without the entry adds nothing to the sum.
		value = jsonObject.getLong(useShortNames ? "v" : "value", 0);
	}
	//---
	MergeableLongSumValue merge(final MergeableLongSumValue otherValue) {
		// This returns a new instance and leaves both operands unchanged.
		return new MergeableLongSumValue(value + otherValue.value);
	}
	//---
	JsonObject toJsonObject(final boolean useShortNames) {
		final JsonObject jsonObject = new JsonObject();
		jsonObject.add(useShortNames ? "v" : "value", value);
		return jsonObject;
	}
}
