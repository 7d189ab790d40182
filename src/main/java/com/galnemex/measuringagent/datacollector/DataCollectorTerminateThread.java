/*
 * Background thread that ends the data collector JVM after a delay. It first marks the current
 * state file as OS process stopped, then calls System.exit(0), even if that update fails.
 */
package com.galnemex.measuringagent.datacollector;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;

import java.io.IOException;

public class DataCollectorTerminateThread extends Thread {
	private DataCollectorContext dataCollectorContext;
	private long delayTerminateMillis;
	private HTTPdLogAdapterInterface log;
	
	public DataCollectorTerminateThread(DataCollectorContext dataCollectorContext, long delayTerminateMillis) {
		this.dataCollectorContext = dataCollectorContext;
		this.delayTerminateMillis = delayTerminateMillis;
		log = dataCollectorContext.getHttpdContext().getLogAdapter();
	}
	
	// everything is done, stop Data Collector now completely
	public void run() {
		// wait before terminating
		try {
			// An interrupt only shortens the wait; termination still proceeds.
			Thread.currentThread().sleep(delayTerminateMillis);
		} catch (InterruptedException e) { }
		
		// Normal termination
		try {
			dataCollectorContext.getCurrentStateFile().updateCollectorState(DataCollectorCurrentStateFile.COLLECTOR_STATE_OS_PROCESS_STOPPED);
			log.message(7, "*** Data collector process normal terminated ***");  
		} catch (IOException ie) {
			log.message(9, "*** Failed to update data collector current state file to 'process stopped' ***", ie);  
		}
		System.exit(0);
	}
}
