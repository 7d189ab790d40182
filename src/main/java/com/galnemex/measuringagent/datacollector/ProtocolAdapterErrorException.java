/*
 * Unchecked exception for protocol adapter errors; it adds only the four standard constructors of
 * RuntimeException.
 */
package com.galnemex.measuringagent.datacollector;

@SuppressWarnings("serial")
public class ProtocolAdapterErrorException extends RuntimeException {
	public ProtocolAdapterErrorException() {
		super();
	}
	
	public ProtocolAdapterErrorException(String message) {
		super(message);
	}
	
	public ProtocolAdapterErrorException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ProtocolAdapterErrorException(Throwable cause) {
		super(cause);
	}
}
