package com.galnemex.tools.http;

/**
 * Client-wide callback for successfully completed requests. When set, it takes precedence over the
 * per-request handler, and the polling methods of the client must not be used. It is called by a
 * processing thread, so it should return fast.
 */
public interface HTTPClientAsyncResponseHandler
{
    /**
     * Runs on a processing thread, so slow work here delays the processing of other requests.
     */
    void onAsyncResponse(HTTPResponse httpResponse) throws Exception;
}
