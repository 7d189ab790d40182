package com.galnemex.server.product;

import com.eclipsesource.json.JsonObject;

/**
 * An efficiency ratio of an overview statistic entry, kept as the sums of efficient and
 * inefficient values so that merging cluster members adds both. The JSON form also carries the
 * ratio efficient * 100 / (efficient + inefficient) in percent (-1 without values). Instances are
 * immutable.
 */
public class MergeableLongEfficiencyRatioValue {
	private final long efficiencyValue;
	private final long inefficiencyValue;
	//---
	public MergeableLongEfficiencyRatioValue(final long efficiencyValue, final long inefficiencyValue) {
		this.efficiencyValue = efficiencyValue;
		this.inefficiencyValue = inefficiencyValue;
	}
	//---
	MergeableLongEfficiencyRatioValue(final JsonObject jsonObject, final boolean useShortNames) {
		// Missing keys read as 0, so a member without the entry leaves both sums unchanged.
		efficiencyValue = jsonObject.getLong(useShortNames ? "eff" : "efficiencyValue", 0);
		inefficiencyValue = jsonObject.getLong(useShortNames ? "ineff" : "inefficiencyValue", 0);
	}
	//---
	MergeableLongEfficiencyRatioValue merge(final MergeableLongEfficiencyRatioValue otherValue) {
		// Adding the raw sums weights the merged ratio by each member's amount of values, unlike
		// averaging percentages.
		return new MergeableLongEfficiencyRatioValue(efficiencyValue + otherValue.efficiencyValue, inefficiencyValue + otherValue.inefficiencyValue);
	}
	//---
	JsonObject toJsonObject(final boolean useShortNames) {
		final long sumValues = efficiencyValue + inefficiencyValue;
		// The cast to float comes before * 100 to avoid integer division. For example, 3 efficient
		// and 1 inefficient give 75.0.
		final float efficiencyRatioPercent = (sumValues == 0) ? -1 : (float) efficiencyValue * 100 / sumValues;
		final JsonObject jsonObject = new JsonObject();
		jsonObject.add(useShortNames ? "eff" : "efficiencyValue", efficiencyValue);
		jsonObject.add(useShortNames ? "ineff" : "inefficiencyValue", inefficiencyValue);
		// The percent is derived only and the JSON constructor does not read it back.
		jsonObject.add(useShortNames ? "pct" : "efficiencyRatioPercent", efficiencyRatioPercent);
		return jsonObject;
	}
}
