package com.belrora.qahttpd;

import java.io.IOException;

/**
 * Interface for weblets: classes in a loadable class path that are called by their URL path and
 * fill a buffered response, which the server transmits after execute returns.
 */
public interface HTTPdWebletInterface {

    /**
     * HTTP methods this weblet accepts, such as "GET" or "POST". The server answers other methods
     * with 405 before execute is called.
     */
    String[] getAllowedHTTPRequestMethods();

    /**
     * Processes the request and writes status, header fields and content into the response.
     */
    void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException;
}
