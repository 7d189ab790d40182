package com.galnemex.server.product;

import java.util.ArrayList;

import com.eclipsesource.json.JsonObject;

/**
 * The value of one "cumulative-counter-long" statistic: the sum of all added values. The realtime
 * listeners get the new sum each time a value is added; merging cluster members adds their sums.
 */
public class TestResultRealtimeCumulativeCounterLongValue {
	private final long statisticId;
	private long cumulativeValue = 0;
	private final ArrayList<TestResultRealtimeCumulativeCounterLongValueListenerInterface> listenerList = new ArrayList<>();

	TestResultRealtimeCumulativeCounterLongValue(long statisticId) {
		this.statisticId = statisticId;
	}

	/**
	 * Listeners are not restored from JSON; a counter read this way starts without any.
	 */
	TestResultRealtimeCumulativeCounterLongValue(long statisticId, JsonObject jsonObject, boolean useShortNames) {
		this.statisticId = statisticId;
		cumulativeValue = jsonObject.getLong(useShortNames ? "cV" : "cumulativeValue", 0);
	}

	/**
	 * Listeners are called under this lock, so each sees the sums in the order they were added,
	 * and a slow listener delays all other callers.
	 */
	synchronized void addValue(long value) {
		cumulativeValue += value;
		for (TestResultRealtimeCumulativeCounterLongValueListenerInterface listener : listenerList) {
			// A failing listener is only printed, so the remaining listeners are still called.
			try {
				listener.updateCounterValue(statisticId, cumulativeValue);
			} catch (Exception ex) {
				ex.printStackTrace(); // error in the implementation of the listener
			}
		}
	}

	public synchronized long getCumulativeValue() {
		return cumulativeValue;
	}

	/**
	 * Merged sums do not reach the listeners; they only see sums from addValue.
	 */
	void mergeClusterMemberData(TestResultRealtimeCumulativeCounterLongValue memberData) {
		long memberCumulativeValue = memberData.getCumulativeValue();
		synchronized (this) {
			cumulativeValue += memberCumulativeValue;
		}
	}

	synchronized void registerListener(TestResultRealtimeCumulativeCounterLongValueListenerInterface listener) {
		listenerList.add(listener);
	}

	/**
	 * ArrayList.remove drops only the first equal entry.
	 */
	synchronized void deregisterListener(TestResultRealtimeCumulativeCounterLongValueListenerInterface listener) {
		listenerList.remove(listener);
	}

	synchronized JsonObject toJsonObject(boolean useShortNames) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.add(useShortNames ? "cV" : "cumulativeValue", cumulativeValue);
		return jsonObject;
	}
}
