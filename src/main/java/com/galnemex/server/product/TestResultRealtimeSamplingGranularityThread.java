package com.galnemex.server.product;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;

import java.util.ArrayList;

/**
 * Ticks once per sampling granularity and hands each registered receiver the tick timestamp.
 * <p>
 * The ticks lie on one grid for all processes: each tick timestamp is a multiple of the
 * granularity since the epoch (see alignTimestamp), so the sampling intervals of several cluster
 * members start and end at the same times and can be merged by their timestamps.
 */
public class TestResultRealtimeSamplingGranularityThread extends Thread {
	private final long samplingGranularity;
	private final HTTPdLogAdapterInterface log;
	/**
	 * volatile so markStop from another thread is seen by the loop without a lock.
	 */
	private volatile boolean stopFlag = false;
	private final ArrayList<TestResultRealtimeSamplingGranularityInterface> receiverList = new ArrayList<>();

	public TestResultRealtimeSamplingGranularityThread(long samplingGranularity, HTTPdLogAdapterInterface log) {
		this.samplingGranularity = samplingGranularity;
		this.log = log;
	}

	/**
	 * Returns the start of the sampling interval that contains the timestamp, e.g. 3000 for 5999
	 * with a granularity of 3000.
	 */
	static long alignTimestamp(long timestamp, long samplingGranularity) {
		// floorMod rounds timestamps before the epoch down too, e.g. -1 becomes -3000 with a
		// granularity of 3000; a granularity of 0 throws ArithmeticException.
		return timestamp - Math.floorMod(timestamp, samplingGranularity);
	}

	public void registerReceiver(TestResultRealtimeSamplingGranularityInterface receiver) {
		synchronized (receiverList) {
			receiverList.add(receiver);
		}
	}

	/**
	 * Marks the thread to end. Interrupt it as well to end it before the next tick.
	 */
	public void markStop() {
		stopFlag = true;
	}

	@Override
	public void run() {
		log.message(4, "Sampling granularity thread started, granularity = " + samplingGranularity + " ms");
		while (!stopFlag) {
			// sleep until the next multiple of the granularity
			long nextTickTimestamp = alignTimestamp(System.currentTimeMillis(), samplingGranularity) + samplingGranularity;
			long sleepMillis = nextTickTimestamp - System.currentTimeMillis();
			try {
				if (sleepMillis > 0) {
					Thread.sleep(sleepMillis);
				}
			} catch (InterruptedException ie) {
				// An interrupt ends the thread at once, even without markStop.
				break;
			}
			if (stopFlag) {
				break;
			}

			ArrayList<TestResultRealtimeSamplingGranularityInterface> currentReceiverList;
			synchronized (receiverList) {
				// Receivers are called on a copy, so registerReceiver does not wait for a slow
				// receiver.
				currentReceiverList = new ArrayList<>(receiverList);
			}
			// A failing receiver is logged, the other receivers still get the tick.
			for (TestResultRealtimeSamplingGranularityInterface receiver : currentReceiverList) {
				try {
					receiver.receiveSamplingGranularityTimestamp(nextTickTimestamp);
				} catch (Exception ex) {
					log.message(9, "Sampling granularity receiver " + receiver.getClass().getSimpleName() + " failed", ex);
				}
			}
		}
		log.message(4, "Sampling granularity thread stopped");
	}
}
