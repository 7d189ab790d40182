/*
 * Checked exception that startOSProcess throws when the data collector JVM cannot be started or
 * does not report its port in time.
 */
package com.galnemex.measuringagent.datacollector;

@SuppressWarnings("serial")
public class DataCollectorProcessStartException extends Exception {
	public DataCollectorProcessStartException() {
		super();
	}
	
	public DataCollectorProcessStartException(String message) {
		super(message);
	}
	
	public DataCollectorProcessStartException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public DataCollectorProcessStartException(Throwable cause) {
		super(cause);
	}
}
