/*
 * Checked exception, so callers must catch or declare it. It holds no state of its own, and each
 * constructor passes its message and cause straight to Exception.
 */
package com.galnemex.measuringagent.clustercontroller;

	public class MeasuringAgentWebSocketClientResponseTimeoutException extends Exception
	{
	   
		public MeasuringAgentWebSocketClientResponseTimeoutException()
		   {
		   }
		

	   public MeasuringAgentWebSocketClientResponseTimeoutException(String message)
	   {
	      super (message);
	   }

	   
	   public MeasuringAgentWebSocketClientResponseTimeoutException(String message, Throwable cause)
	   {
	      super (message, cause);
	   }

	   
	   public MeasuringAgentWebSocketClientResponseTimeoutException(Throwable cause)
	   {
	      super (cause);
	   }
	}
