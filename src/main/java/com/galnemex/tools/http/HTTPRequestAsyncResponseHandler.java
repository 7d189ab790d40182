package com.galnemex.tools.http;

/**
 * Callback for asynchronous requests. Implementations may throw any exception.
 */
public interface HTTPRequestAsyncResponseHandler
{
    // called when an HTTP response has been received/completed
    void onAsyncHTTPResponse(HTTPResponse httpResponse) throws Exception;
}
