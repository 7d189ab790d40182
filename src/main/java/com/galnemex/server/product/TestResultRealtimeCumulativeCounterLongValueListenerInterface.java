package com.galnemex.server.product;

/**
 * Listener for a "cumulative-counter-long" statistic, called with the new cumulative value each
 * time a value is added.
 */
public interface TestResultRealtimeCumulativeCounterLongValueListenerInterface {
	/**
	 * An exception thrown here is printed, and the remaining listeners are still called.
	 */
	public void updateCounterValue(long statisticId, long cumulativeValue) throws Exception;
}
