/*
 * Builds the JSON body of an API reply. It is either an error object under "error" or a data
 * object under "data", chosen by the isError flag. The public setError overloads look up the text
 * in ApiErrors and log it. The add methods write to whichever object the current state selects,
 * and getResponse wraps that object.
 */
package com.galnemex.measuringagent.clustercontroller.api;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

	public class ApiResponseObject
	{
		/**
		 * Both objects exist from the start; isError decides which one add writes to and which one
		 * getResponse returns.
		 */
		private boolean isError = false;
		private JsonObject errorObject = new JsonObject();
		private JsonObject dataObject = new JsonObject();
		
		
		/**
		 * Guards against a second error on the same response: a second call throws
		 * ApiInternalErrorException instead of adding a second code and message.
		 */
		private void setError(long errorCode, String errorText)
		{
			if (isError == true)
			{
				throw new ApiInternalErrorException("Method setError(..) twice called");	// Programming error produced
			}
			
			isError = true;
			errorObject.add("code", errorCode);
			errorObject.add("message", errorText);
		}
		
		private void setError(long errorCode)
		{
			if (isError == true)
			{
				throw new ApiInternalErrorException("Method setError(..) twice called");	// Programming error produced
			}
			
			isError = true;
			errorObject.add("code", errorCode);
			errorObject.add("message", "");
		}
		
		/**
		 * Uses code 1 for a free text error.
		 */
		private void setError(String errorText)
		{
			if (isError == true)
			{
				throw new ApiInternalErrorException("Method setError(..) twice called");	// Programming error produced
			}
			
			isError = true;
			errorObject.add("code", 1L);
			errorObject.add("message", errorText);
		}
	
	
		/**
		 * An unknown code throws in getErrorText before any state changes; otherwise the error is
		 * set and then logged at level 8.
		 */
		public void setError(HTTPdLogAdapterInterface log, long apiErrorCode)
		{
			String apiV1ErrorText = ApiErrors.getErrorText(apiErrorCode);
			
			setError(apiErrorCode, apiV1ErrorText);
			
			log.message(8, "API V1 Error Response Code = "+apiErrorCode+" | \""+apiV1ErrorText+"\"");
		}
		
		
		public void setError(HTTPdLogAdapterInterface log, long apiErrorCode, String errorTextPlaceholder)
		{
			String apiV1ErrorText = ApiErrors.getErrorText(apiErrorCode);
			// Fills the %s in the text, for example code 101 with "x" gives "Invalid cluster data:
			// x".
			apiV1ErrorText = String.format(apiV1ErrorText, errorTextPlaceholder);
			
			setError(apiErrorCode, apiV1ErrorText);
			
			log.message(8, "API V1 Error Response Code = "+apiErrorCode+" | \""+apiV1ErrorText+"\"");
		}
		
		
		/**
		 * Replaces the data object with the caller's object and clears the error flag; the entries
		 * already in the error object stay in it.
		 */
		public void setSuccessData(JsonObject dataObject)
		{
			this.isError = false;
			this.dataObject = dataObject;
		}
		
		
		/**
		 * Values added after setError go into the error object next to code and message, not into
		 * the data.
		 */
		public void add(String name, int value)
		{
			if (isError == true)
			{
				errorObject.add(name, value);
			}
			else
			{
				dataObject.add(name, value);
			}
		}
	
		
		public void add(String name, long value)
		{
			if (isError == true)
			{
				errorObject.add(name, value);
			}
			else
			{
				dataObject.add(name, value);
			}
		}
		
		
		public void add(String name, float value)
		{
			if (isError == true)
			{
				errorObject.add(name, value);
			}
			else
			{
				dataObject.add(name, value);
			}
		}
		
		
		public void add(String name, double value)
		{
			if (isError == true)
			{
				errorObject.add(name, value);
			}
			else
			{
				dataObject.add(name, value);
			}
		}
		
		
		public void add(String name, boolean value)
		{
			if (isError == true)
			{
				errorObject.add(name, value);
			}
			else
			{
				dataObject.add(name, value);
			}
		}
		
		
		public void add(String name, String value)
		{
			if (isError == true)
			{
				errorObject.add(name, value);
			}
			else
			{
				dataObject.add(name, value);
			}
		}
		
		
		public void add(String name, JsonValue value)
		{
			if (isError == true)
			{
				errorObject.add(name, value);
			}
			else
			{
				dataObject.add(name, value);
			}
		}
		
		
		/**
		 * A new outer object is built on each call, but it holds the same inner object, so later
		 * add calls also change earlier results.
		 */
		public JsonObject getResponse()
		{
			JsonObject outputObject = new JsonObject();
			
			if (isError == true)
			{
				outputObject.add("error", errorObject);
			}
			else
			{
				outputObject.add("data", dataObject);
			}
			
			return outputObject;
		}
		
		
		@Override
		public String toString()
		{
			return getResponse().toString();
		}
		
		
		public boolean isError()
		{
			return isError;
		}
	}
