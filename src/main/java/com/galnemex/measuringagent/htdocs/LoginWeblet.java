package com.galnemex.measuringagent.htdocs;

import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;

import java.io.IOException;

/**
 * Target of the login page (/login): the posted form field "authToken" is compared with the
 * agent's auth token. The right token creates an authenticated session (cookie
 * MeasuringAgentAuthSessionId, which the AccessFilter and the BrowserApi require) and redirects
 * to the main page; a wrong one is answered with 403.
 */
public class LoginWeblet implements HTTPdWebletInterface {

	@Override
	public String[] getAllowedHTTPRequestMethods() {
		// Other methods are answered with 405 before execute runs, so the token always comes from
		// a posted form.
		return new String[] { "POST" };
	}

	@Override
	public void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException {
		MeasuringAgentContext measuringAgentContext = (MeasuringAgentContext) httpdContext.getHashMap().getObject("MeasuringAgentContext");

		// Blanks around the submitted token are ignored, the stored token is compared as it is,
		// and any difference gives 403.
		if (req.getParamAsString("authToken").trim().compareTo(measuringAgentContext.getAuthTokenValue()) != 0) {
			res.setStatusCode(403);
			res.println("<!DOCTYPE html><html><body>Invalid auth token. <a href=\"/login\">Back to login</a></body></html>");
			return;
		}

		// A session is created only after the token matched. 303 makes the browser fetch "/" with
		// GET instead of posting the form again.
		httpdContext.createAndAddNewAuthenticatedSession(req);
		res.setStatusCode(303);
		res.getResponseHeader().addHeaderField("Location", "/");
	}
}
