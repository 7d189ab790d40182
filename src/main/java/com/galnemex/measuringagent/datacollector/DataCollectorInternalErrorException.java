/*
 * Unchecked exception for internal data collector errors; it adds only the four standard
 * constructors of RuntimeException.
 */
package com.galnemex.measuringagent.datacollector;

@SuppressWarnings("serial")
public class DataCollectorInternalErrorException extends RuntimeException {
	public DataCollectorInternalErrorException() {
		super();
	}
	
	public DataCollectorInternalErrorException(String message) {
		super(message);
	}
	
	public DataCollectorInternalErrorException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public DataCollectorInternalErrorException(Throwable cause) {
		super(cause);
	}
}
