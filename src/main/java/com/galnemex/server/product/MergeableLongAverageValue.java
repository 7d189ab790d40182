package com.galnemex.server.product;

import com.eclipsesource.json.JsonObject;

/**
 * An average of an overview statistic entry, kept as sum and number of values so that merging
 * cluster members adds both and the merged average is weighted by the number of values. The JSON
 * form also carries the rounded average (-1 without values). Instances are immutable.
 */
public class MergeableLongAverageValue {
	private final long sumValues;
	private final long numValues;
	//---
	public MergeableLongAverageValue(final long sumValues, final long numValues) {
		this.sumValues = sumValues;
		this.numValues = numValues;
	}
	//---
	MergeableLongAverageValue(final JsonObject jsonObject, final boolean useShortNames) {
		// Missing keys read as 0/0, which means no values and an average of -1.
		sumValues = jsonObject.getLong(useShortNames ? "sum" : "sumValues", 0);
		numValues = jsonObject.getLong(useShortNames ? "num" : "numValues", 0);
	}
	//---
	MergeableLongAverageValue merge(final MergeableLongAverageValue otherValue) {
		// For example, 100/4 merged with 50/1 gives 150/5, so the average is 30 rather than the
		// mean 37.5 of the two averages.
		return new MergeableLongAverageValue(sumValues + otherValue.sumValues, numValues + otherValue.numValues);
	}
	//---
	JsonObject toJsonObject(final boolean useShortNames) {
		// The average is rounded half up, so 5/2 gives 3. It is derived only and the JSON
		// constructor does not read it back.
		final long averageValue = (numValues == 0) ? -1 : Math.round((double) sumValues / numValues);
		final JsonObject jsonObject = new JsonObject();
		jsonObject.add(useShortNames ? "sum" : "sumValues", sumValues);
		jsonObject.add(useShortNames ? "num" : "numValues", numValues);
		jsonObject.add(useShortNames ? "avg" : "averageValue", averageValue);
		return jsonObject;
	}
}
