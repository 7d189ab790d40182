package com.galnemex.server.product;

import com.eclipsesource.json.JsonObject;

/**
 * A float value of an overview statistic entry that is summed up when cluster members are merged,
 * e.g. a throughput per second. Instances are immutable.
 */
public class MergeableFloatSumValue {
	private final float value;
	//---
	public MergeableFloatSumValue(final float value) {
		this.value = value;
	}
	//---
	MergeableFloatSumValue(final JsonObject jsonObject, final boolean useShortNames) {
		// A missing value reads as 0, so a member without the entry adds nothing to the sum.
		value = jsonObject.getFloat(useShortNames ? "v" : "value", 0);
	}
	//---
	MergeableFloatSumValue merge(final MergeableFloatSumValue otherValue) {
		// This returns a new instance and leaves both operands unchanged.
		return new MergeableFloatSumValue(value + otherValue.value);
	}
	//---
	JsonObject toJsonObject(final boolean useShortNames) {
		final JsonObject jsonObject = new JsonObject();
		jsonObject.add(useShortNames ? "v" : "value", value);
		return jsonObject;
	}
}
