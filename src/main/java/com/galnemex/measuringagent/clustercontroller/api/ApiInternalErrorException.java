/*
 * Unchecked exception, so ApiErrors and ApiResponseObject can throw it without throws clauses. Its
 * constructors pass message and cause to RuntimeException.
 */
package com.galnemex.measuringagent.clustercontroller.api;

	public class ApiInternalErrorException extends RuntimeException
	{
	   
		public ApiInternalErrorException()
		   {
		   }
		

	   public ApiInternalErrorException(String message)
	   {
	      super (message);
	   }

	   
	   public ApiInternalErrorException(String message, Throwable cause)
	   {
	      super (message, cause);
	   }

	   
	   public ApiInternalErrorException(Throwable cause)
	   {
	      super (cause);
	   }
	}
