package com.galnemex.measuringagent.internal;

import com.belrora.qahttpd.HTTPdAbstractRequestFilter;
import com.belrora.qahttpd.HTTPdConnection;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.QAHTTPdContext;

/**
 * Request filter that redirects requests for browser-restricted paths when auth tokens are enabled
 * and the session is not authenticated; all other requests pass through unchanged.
 */
public class AccessFilter extends HTTPdAbstractRequestFilter {

	/**
	 * Matched by plain prefix, so the trailing slash keeps sibling paths that merely share the
	 * name from matching.
	 */
	private static final String[] WEB_BROWSER_RESTRICTED_PATHS_PREFIX = {"/com/belrora/qahttpd/",
																         "/com/galnemex/measuringagent/htdocs/product/",
																		 "/com/galnemex/measuringagent/browserapi/"};

	@Override
	public void filterRequest(HTTPdConnection connection, HTTPdRequest req, QAHTTPdContext httpdContext, String[] configurationArgs) {
		        
		// Assumes the context was stored under this key beforehand; if absent, the next line
		// throws a NullPointerException.
		MeasuringAgentContext measuringAgentContext = (MeasuringAgentContext)httpdContext.getHashMap().getObject("MeasuringAgentContext");


		// ========================================
		// auth token is enabled?
		// ========================================
		
		if (measuringAgentContext.isAuthTokenEnabled() == false) {
			// No auth tokens enabled -> no restrictions for requests
			return;
		}		

		
		// ========================================
		// Check if request requires authorized session
		// ========================================
		
		// Path is restricted and the client is not authenticated -> Deny access

		if (isWebBrowserRestrictedPath(req.getPath()) && req.getRequestHeader().hasAuthenticatedSession()==false) {

			// Create HTTP-Response and set it as abort response of request-filter
			
			final int STATUS_CODE = 307; // 307 Temporary Redirect 
			// The redirect target comes from configurationArgs[0], so the filter must be
			// configured with at least one argument or the request fails with an index error.
			HTTPdResponse abortResponse = new HTTPdResponse(req, connection, httpdContext);
			abortResponse.setStatusCode(STATUS_CODE);

			// Set redirect location
			
			abortResponse.getResponseHeader().addHeaderField("Location", configurationArgs[0]);
			
			// Use setAbortRequest(HTTPdResponse) to pass the response to QAHTTPd
			
			setAbortRequest(abortResponse);
			return;
		}

	}

	
	
    /**
     * Case-sensitive prefix test; a null path would throw.
     */
    private static boolean isWebBrowserRestrictedPath(String requestPath) {
    	for (String restrictedPathPrefix : WEB_BROWSER_RESTRICTED_PATHS_PREFIX) {
    		if (requestPath.startsWith(restrictedPathPrefix)) {
    			return true;
    		}
    	}
		return false;
    }
    
}
