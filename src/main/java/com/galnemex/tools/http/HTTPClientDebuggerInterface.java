package com.galnemex.tools.http;

/**
 * Debugger hook of the client, called by the processing threads.
 */
public interface HTTPClientDebuggerInterface
{
    /**
     * Called before a request is sent. Returning true suspends the request until
     * HTTPClient.resumeSuspendedHTTPRequest(requestId) is called.
     */
    boolean onRequestBeforeSend(HTTPRequest httpRequest) throws Exception;

    // called after a response has been received successfully
    void onResponseAfterReceive(HTTPResponse httpResponse) throws Exception;
}
