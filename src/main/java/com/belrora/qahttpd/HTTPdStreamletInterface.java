package com.belrora.qahttpd;

import java.io.IOException;

// Interface for implementations which need to grab the HTTP server request stream
public interface HTTPdStreamletInterface {

    /**
     * HTTP methods this handler accepts for a request, such as "GET" or "POST".
     */
    String[] getAllowedHTTPRequestMethods();
    /**
     * Reads the request stream directly from the connection and returns the response header to
     * send.
     */
    HTTPdResponseHeader execute(HTTPdRequest httpdRequest, HTTPdResponseHeader httpdResponseHeader,
                                HTTPdConnection httpdConnection, QAHTTPdContext qaHTTPdContext)
            throws IOException, InterruptedException;
}
