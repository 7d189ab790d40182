package com.belrora.qahttpd.demo.htdocs;

import java.io.IOException;

import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;

/**
 * Test weblet: "?login=name" creates an authenticated session holding the name, "?logout" removes it, otherwise the
 * name of the current authenticated session (or "none") is returned.
 */
public class AuthenticatedSessionTestWeblet implements HTTPdWebletInterface {

	@Override
	public String[] getAllowedHTTPRequestMethods() {
		return new String[] { "GET" };
	}

	@Override
	public void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException {
		// Login is checked first, so "?login=a&logout" logs in. The login and logout branches
		// print nothing.
		if (req.getParam("login") != null) {
			httpdContext.createAndAddNewAuthenticatedSession(req).putStringValue("user", req.getParam("login"));
		}
		else if (req.getParam("logout") != null && req.getRequestHeader().hasAuthenticatedSession()) {
			httpdContext.removeAuthenticatedSession(req.getRequestHeader().getAuthenticatedSession());
			req.getRequestHeader().setForceDeleteAuthenticatedSession();
		}
		else {
			res.print(req.getRequestHeader().hasAuthenticatedSession() ? req.getRequestHeader().getAuthenticatedSession().getStringValue("user") : "none");
		}
	}
}
