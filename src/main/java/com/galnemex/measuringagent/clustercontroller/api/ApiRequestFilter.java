/*
 * Checks requests to the Api path for a fixed MagicValue header. If the header is missing or has
 * any other value, it answers with status 400 and aborts the request. Other paths pass unchanged.
 */
package com.galnemex.measuringagent.clustercontroller.api;

import com.belrora.qahttpd.HTTPdAbstractRequestFilter;
import com.belrora.qahttpd.HTTPdConnection;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.QAHTTPdContext;

	public class ApiRequestFilter extends HTTPdAbstractRequestFilter
	{
		private static final String PORTAL_API_REQUEST_HEADER_FIELD_MAGIC_VALUE_NAME = "MagicValue";
		private static final String PORTAL_API_REQUEST_HEADER_FIELD_MAGIC_VALUE = "safeguard";
		
	@Override
	public void filterRequest(HTTPdConnection connection, HTTPdRequest req, QAHTTPdContext httpdContext, String[] configurationArgs)
	{
	
		// compareTo returning 0 means the two strings are equal, so only the exact Api path is
		// checked.
		if (req.getPath().compareTo("/com/galnemex/measuringagent/clustercontroller/api/Api")==0)
		{
			String magicValue = req.getRequestHeader().getHeaderField(PORTAL_API_REQUEST_HEADER_FIELD_MAGIC_VALUE_NAME);
			// The comparison is case sensitive, so "Safeguard" is rejected as well.
			if ((magicValue == null) || (magicValue.compareTo(PORTAL_API_REQUEST_HEADER_FIELD_MAGIC_VALUE) != 0))
			{
				HTTPdResponse abortResponse = new HTTPdResponse(req, connection, httpdContext);
				abortResponse.setStatusCode(400);
				setAbortRequest(abortResponse);
			}
			
			return;
		}
	}
	
	}
