package com.galnemex.server.product;

/**
 * Receiver of the ticks of the TestResultRealtimeSamplingGranularityThread. The timestamp of a
 * tick is a multiple of the sampling granularity since the epoch; the sampling interval that ends
 * at this timestamp is complete.
 */
public interface TestResultRealtimeSamplingGranularityInterface {
	/**
	 * Called on the sampling thread; an exception is logged and the other receivers still get the
	 * tick.
	 */
	public void receiveSamplingGranularityTimestamp(long timestamp);
}
