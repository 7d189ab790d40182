package com.galnemex.server.product;

import com.galnemex.tools.lib.KeyValuePair;

import com.eclipsesource.json.JsonObject;

/**
 * The value of one "efficiency-ratio-percent" statistic: the sums of all efficient and inefficient
 * deltas, from which the ratio efficient * 100 / (efficient + inefficient) is computed. Merging
 * cluster members adds both sums.
 */
public class TestResultRealtimeEfficiencyRatioPercentValue {
	/**
	 * e.g. sums of 30 and 10 give a ratio of 30 * 100 / 40 = 75 percent.
	 */
	private long efficiencySum = 0;
	private long inefficiencySum = 0;

	TestResultRealtimeEfficiencyRatioPercentValue() {
	}

	TestResultRealtimeEfficiencyRatioPercentValue(JsonObject jsonObject, boolean useShortNames) {
		efficiencySum = jsonObject.getLong(useShortNames ? "eff" : "efficiencySum", 0);
		inefficiencySum = jsonObject.getLong(useShortNames ? "ineff" : "inefficiencySum", 0);
	}

	/**
	 * Both sums change under one lock, so a reader never sees one delta applied without the other.
	 */
	synchronized void addDelta(long efficiencyDeltaValue, long inefficiencyDeltaValue) {
		efficiencySum += efficiencyDeltaValue;
		inefficiencySum += inefficiencyDeltaValue;
	}

	/**
	 * @return sum of the efficient (key) and of the inefficient deltas (value)
	 */
	public synchronized KeyValuePair<Long, Long> getEfficiencySumValues() {
		return new KeyValuePair<>(efficiencySum, inefficiencySum);
	}

	/**
	 * The member's pair is read under its lock before this lock is taken, so no two locks are held
	 * at once.
	 */
	void mergeClusterMemberData(TestResultRealtimeEfficiencyRatioPercentValue memberData) {
		KeyValuePair<Long, Long> memberSumValues = memberData.getEfficiencySumValues();
		synchronized (this) {
			efficiencySum += memberSumValues.getKey();
			inefficiencySum += memberSumValues.getValue();
		}
	}

	synchronized JsonObject toJsonObject(boolean useShortNames) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.add(useShortNames ? "eff" : "efficiencySum", efficiencySum);
		jsonObject.add(useShortNames ? "ineff" : "inefficiencySum", inefficiencySum);
		return jsonObject;
	}
}
