package com.galnemex.server.product;

/**
 * Listener for statistics declared to the summary statistic. isOld is true for statistics that
 * were declared before the listener was registered.
 */
public interface TestResultSummaryDeclaredStatisticListenerInterface {
	/**
	 * Implementations may throw any Exception, so callers must handle it.
	 */
	public void testResultSummaryDeclaredStatisticAdded(TestResultDeclaredStatistic declaredStatistic, boolean isOld) throws Exception;
}
