/*
 * Holds the result of one HTTP request: the parsed response header and content, the connection
 * they were read from, and timing data. The connection and performance data are set by
 * package-level callers. receive then reads the header and after it the content from the
 * connection's pushback stream. The content reader is given both the request header and the parsed
 * response header. After that, the public getters report status, size, content type and redirect
 * target, and toJsonObject serializes whichever parts are present.
 */
package com.galnemex.tools.http;

import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

//---------------------------------------------------------------------------
// HTTP response.
//
public class HTTPResponse {
    /**
     * Status codes treated as redirects; isRedirect also requires a non-empty Location field.
     */
    private final static Set<Integer> httpStatusCodesRedirectSet = new HashSet<Integer>(
            Arrays.asList(301,
                          302,
                          303,
                          307,
                          308) );

    private final HTTPClientContext clientContext;
    private final HTTPRequest       httpRequest;
    /**
     * Must be set through setHTTPConnection before receive is called, since receive reads from its
     * stream.
     */
    private HTTPConnection          httpConnection;
    private HTTPResponseHeader      httpResponseHeader;
    private HTTPResponseContent     httpResponseContent;
    private HTTPPerformanceData     httpPerformanceData;

    //---------------------------------------------------------------------------
    HTTPResponse(HTTPClientContext clientContext, HTTPRequest httpRequest)
    {
        this.httpConnection         = null;
        this.httpResponseHeader     = null;
        this.httpResponseContent    = null;
        this.httpPerformanceData    = null;

        this.clientContext = clientContext;
        this.httpRequest = httpRequest;
    }

    //---------------------------------------------------------------------------
    void setHTTPConnection(HTTPConnection httpConnection) {
        this.httpConnection = httpConnection;
    }

    //---------------------------------------------------------------------------
    HTTPConnection getHTTPConnection() {
        return this.httpConnection;
    }

    //---------------------------------------------------------------------------
    public HTTPRequest getHttpRequest() {
        return this.httpRequest;
    }

    //---------------------------------------------------------------------------
    // Receive response from an HTTP server and store it in the members HTTPResponseHeader/HTTPResponseContent.
    //
    void receive() throws IOException, HTTPProtocolViolationException, HTTPResponseTooLargeException, InterruptedException
    {
        // 1. Read response header.
        // The construction of the HTTPResponseHeader object automatically reads the header from the input stream.
        //
        this.httpResponseHeader = new HTTPResponseHeader(this.clientContext, this.httpRequest.getId(), this.httpConnection.getPushbackInputStream());

        // 2. Read response content.
        // The construction of the HTTPResponseContent object automatically reads the content from the input stream.
        // If throttleHTTPResponseBytesPerSecond is set (NON-Zero), a small receive buffer is used.
        //
        if (this.clientContext.getThrottleHTTPResponseBytesPerSecond() < 1L) {
            this.httpResponseContent = new HTTPResponseContent(this.clientContext, this.httpConnection.getPushbackInputStream(), 16384,
                    this.httpRequest.getHttpRequestHeader(), this.httpResponseHeader);
        } else {
            // Throttle... Use a small receive buffer to throttle HTTP Response speed.
            this.httpResponseContent = new HTTPResponseContent(this.clientContext, this.httpConnection.getPushbackInputStream(), 128,
                    this.httpRequest.getHttpRequestHeader(), this.httpResponseHeader);
        }
    }

    //---------------------------------------------------------------------------
    public HTTPResponseHeader getHttpResponseHeader() {
        return this.httpResponseHeader;
    }

    //---------------------------------------------------------------------------
    // @return HTTPResponseContent item (might be null).
    //
    public HTTPResponseContent getHttpResponseContent() {
        return this.httpResponseContent;
    }

    //---------------------------------------------------------------------------
    public long getTotalResponseSize() {
        // Requires that receive has set both header and content; the sum is header bytes plus the
        // raw content bytes as received.
        long totalResponseSize = this.httpResponseHeader.getHeaderSize();
        totalResponseSize += this.httpResponseContent.getRawReceivedContentLength();
        return totalResponseSize;
    }

    //---------------------------------------------------------------------------
    public int getHttpStatusCode() {
        return this.httpResponseHeader.getHttpStatusCode();
    }

    //---------------------------------------------------------------------------
    // @return HTTP status code and text (e.g. 404 NOT FOUND).
    //
    public String getReceivedHttpStatusText() {
        return this.httpResponseHeader.getReceivedHttpStatusText();
    }

    //---------------------------------------------------------------------------
    public HTTPContentType getContentType()
    {
        return new HTTPContentType(this.httpResponseHeader.getHeaderField("Content-Type"));
    }

    //---------------------------------------------------------------------------
    void setHttpPerformanceData(HTTPPerformanceData httpPerformanceData) {
        this.httpPerformanceData = httpPerformanceData;
    }

    //---------------------------------------------------------------------------
    public HTTPPerformanceData getHttpPerformanceData() {
        return this.httpPerformanceData;
    }

    //---------------------------------------------------------------------------
    public boolean isRedirect()
    {
        // A code outside the set, such as 200 or 304, is never a redirect, whatever Location says.
        if (HTTPResponse.httpStatusCodesRedirectSet.contains( this.getHttpStatusCode() ) == false) {
            return false;
        }
        String location = this.httpResponseHeader.getHeaderField("Location");
        return (location != null && !location.isEmpty());
    }

    //---------------------------------------------------------------------------
    // Get redirect url in case of redirect (a relative Location is resolved against the request URL).
    // @return Absolute redirect url (null if no Location header field exists).
    //
    public String getRedirectUrl() throws URISyntaxException
    {
        // Does not check the status code, so it returns a URL whenever a Location field is
        // present.
        String location = this.httpResponseHeader.getHeaderField("Location");
        if (location == null) {
            return null;
        }

        // URL valid and absolute?
        location = location.trim();
        if (location.startsWith("http://") || location.startsWith("https://")) {
            return location;
        }

        // Some servers do not return an absolute redirect URL. We have to resolve the absolute URL ourself.
        String baseURL = this.httpRequest.getUrl();
        // Relative targets are resolved against the request URL by URI rules: for a request path
        // "/a/b", Location "c" becomes "/a/c" and "/x" replaces the whole path. Invalid URL syntax
        // raises URISyntaxException.
        URI uri = new URI(baseURL);
        URI absoluteRedirectURI = uri.resolve(location);
        return absoluteRedirectURI.toString();
    }

    //---------------------------------------------------------------------------
    public JsonObject toJsonObject() throws HTTPContentTooLargeException, HTTPContentTruncatedException, IOException
    {
        JsonObject o = new JsonObject();
            // Each part gets a has* flag so readers can tell a missing part from an empty one; a
            // part's own object is added only when it is not null.
            o.add( "hasHttpResponseHeader", this.httpResponseHeader != null );
            if (this.httpResponseHeader != null) {
                o.add( "httpResponseHeader", this.httpResponseHeader.toJsonObject() );
            }

            o.add( "hasHttpResponseContent", this.httpResponseContent != null );
            if (this.httpResponseContent != null) {
                o.add( "httpResponseContent", this.httpResponseContent.toJsonObject() );
            }

            o.add( "hasHttpPerformanceData", this.httpPerformanceData != null );
            if (this.httpPerformanceData != null) {
                o.add( "httpPerformanceData", this.httpPerformanceData.toJsonObject() );
            }
        return o;
    }
}
