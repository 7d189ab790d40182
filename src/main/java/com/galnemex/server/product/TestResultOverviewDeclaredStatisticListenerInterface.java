package com.galnemex.server.product;

/**
 * Listener for statistics declared to the overview statistic. isOld is true for statistics that
 * were declared before the listener was registered.
 */
public interface TestResultOverviewDeclaredStatisticListenerInterface {
	/**
	 * The declared exception lets implementations throw checked exceptions to the caller.
	 */
	public void testResultOverviewDeclaredStatisticAdded(TestResultDeclaredStatistic declaredStatistic, boolean isOld) throws Exception;
}
