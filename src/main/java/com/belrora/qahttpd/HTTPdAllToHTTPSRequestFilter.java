package com.belrora.qahttpd;

/**
 * Filter to reroute all HTTP Requests to HTTPS
 * <p>
 * use on the HTTP server like this:
 * ipv4.ip=*; port=80; protocol=1; type=1; response=linux; threads=10; useKeepAlive=0; threadName=IpV4ThreadAll; catchAllQueue=1; idleTimeout=20000; filter=all-to-https; filterArg0=<<new url domain name>>; filterArg1=<<new url port>>; debug=x;
 * </p>
 *
 */
public class HTTPdAllToHTTPSRequestFilter extends HTTPdAbstractRequestFilter {

	public HTTPdAllToHTTPSRequestFilter() {
		// default empty constructor
	}

	
	@Override
	public void filterRequest(HTTPdConnection connection, HTTPdRequest req, QAHTTPdContext httpdContext, String[] configurationArgs) {
		String httpsDomain, redirectURL;
		int httpsPort;
		final StringBuilder redirectSb = new StringBuilder();

		// get URL domain for new HTTPS version from configuration
		httpsDomain = configurationArgs[0];
		// Both filter arguments are required: a missing one throws ArrayIndexOutOfBoundsException
		// and a non-numeric port throws NumberFormatException.
		httpsPort = Integer.valueOf(configurationArgs[1]);
		// redirect to HTTPS version, if this request is an HTTP request
		if (connection.getProtocol()==HTTPdConnectionAdapterInterface.PROTOCOL_HTTP) {
			redirectSb.append("https://");
			redirectSb.append(httpsDomain);
            if (httpsPort!=443) {
                redirectSb.append(":"+httpsPort);
            }
			redirectSb.append(req.getRequestHeader().getPathAndQuery());
			redirectURL = redirectSb.toString();
			HTTPdResponse httpResponse = new HTTPdResponse(req, connection, httpdContext);
			// 301 marks the move as permanent; the response goes to setAbortRequest so it is sent
			// instead of further processing.
			httpResponse.setStatusCode(301);
			httpResponse.getResponseHeader().addHeaderField("Location", redirectURL);
			setAbortRequest(httpResponse);
		}
	}


}

// end of HTTPdAllToHTTPSRequestFilter
