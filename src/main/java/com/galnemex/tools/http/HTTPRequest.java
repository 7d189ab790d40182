/*
 * Holds one HTTP request: its method, URL in raw and parsed form, a request header and an optional
 * body, plus the state that processing code records while the request is handled. The constructor
 * gives each request a process-wide increasing id, parses the URL and builds the header from it.
 * setHttpRequestContent attaches a body and sets Content-Length (and optionally Content-Type) to
 * match it. Package-level setters record the processing state, assigned connection, retries,
 * errors and async handler. send() writes header then content to that connection's stream,
 * optionally throttled, and records the send timings that performance reporting reads back.
 */
package com.galnemex.tools.http;

import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.lib.ParseURL;
import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicLong;

public class HTTPRequest
{
    /**
     * Process states kept in internalProcessState; internalProcessStateToString maps each one to a
     * readable name.
     */
    static final int STATE_INITIALIZING = 0;
    static final int STATE_PENDING = 1;
    static final int STATE_PROCESSING = 2;
    static final int STATE_COMPLETED = 3;
    static final int STATE_FAILED = 4;
    /**
     * Shared by all instances; incrementAndGet is atomic, so requests built on different threads
     * still get distinct ids, starting at 1.
     */
    private static volatile AtomicLong requestIdCounter = new AtomicLong();

    private final HTTPClientContext httpClientContext;
    private final LogAdapterInterface log;      // useful shortcut

    // to identify the HTTP request
    private int internalProcessState = STATE_INITIALIZING;
    /**
     * Also passed to the header and the content so that their log messages can name the request.
     */
    private final long requestId;
    private String processingThreadName = null;
    private Object context = null;          // for user app.

    // "the request"
    private final String httpRequestMethod; // "GET" etc
    private String url;                     // the HTTP URL
    /**
     * Must stay in step with url; replaceUrl updates both, and the header holds its own reference
     * to it.
     */
    private ParseURL parseURL;              // the HTTP URL
    private HTTPRequestHeader httpRequestHeader;
    private HTTPRequestContent httpRequestContent = null;   // may be null

    // statistics
    private long requestInitializeTimestamp = -1L;          // timestamp of creation of this request [Unix timestamp millis]
    private long requestStartProcessingTimestamp = -1L;     // timestamp of start of processing [Unix timestamp millis]
    /**
     * Copied from the client context at construction, so changing the context later does not
     * affect requests that already exist.
     */
    private long requestSpecificProcessingTimeoutMillis;    // initialized from HTTPClientContext

    // internal 'data'
    private HTTPConnection httpConnection = null;           // when the connection has been assigned
    private Exception errorException = null;                // if there is an error

    // async. processing
    private HTTPRequestAsyncResponseHandler httpRequestAsyncResponseHandler = null;	// may be null

    // network connection timings
    private int numberOfRetries = -1;               // -1 if no retry has been attempted yet
    /**
     * Stays -1L until the processing code calls setStartRetryTimestamp; performance data copies it
     * as is.
     */
    private long startRetryTimestamp = -1L;         // start timestamp of the first retry
    /**
     * All three stay -1 until send() runs; end is derived from start plus the measured duration.
     */
    private long startSendTimestamp = -1L;
    private long sendTimeMillis = -1L;
    private long endSendTimestamp = -1L;

    public HTTPRequest(HTTPClientContext httpClientContext, String httpRequestMethod, String url)
    throws MalformedURLException
    {
        this.httpClientContext = httpClientContext;
        this.log = httpClientContext.getLogAdapter();

        // Taken before anything else is built so that the header receives the same id.
        this.requestId = requestIdCounter.incrementAndGet();

        // Upper-cased so that "get" and "GET" are stored the same way.
        this.httpRequestMethod = httpRequestMethod.toUpperCase();
        this.url = url;
        // Throws MalformedURLException for a URL it cannot parse, so the request is never created.
        this.parseURL = new ParseURL(url);

        this.httpRequestHeader = new HTTPRequestHeader(httpClientContext, this.requestId, httpRequestMethod, this.parseURL);

        this.requestInitializeTimestamp = System.currentTimeMillis();

        // Zero is a possible value here; only the setter rejects negatives.
        this.requestSpecificProcessingTimeoutMillis = httpClientContext.getHttpProcessingTimeoutMillis();
    }

    public long getId()
    {
        return(this.requestId);
    }

    public void setProcessingThreadName(String processingThreadName)
    {
        this.processingThreadName = processingThreadName;
    }

    public String getProcessingThreadName()
    {
        return(this.processingThreadName);
    }

    public void setContext(Object context)
    {
        this.context = context;
    }

    public Object getContext()
    {
        return(this.context);
    }

    public void setHttpRequestContent(HTTPRequestContent httpRequestContent, String contentType)
    {
        // Hands the content the log adapter and request id, which its throttled send uses for log
        // lines.
        httpRequestContent.setHttpClientContextAndRequestId(this.httpClientContext, this.requestId);
        this.httpRequestContent = httpRequestContent;
        // Content-Length is taken from the content size at this moment, as the sum of all fragment
        // lengths. A null contentType leaves any existing Content-Type header untouched.
        this.httpRequestHeader.addOrReplaceHeaderField("Content-Length", ""+httpRequestContent.getContentSize());
        if (contentType != null)
        {
            this.httpRequestHeader.addOrReplaceHeaderField("Content-Type", contentType);
        }
    }

    public boolean hasHttpRequestContent()
    {
        return(this.httpRequestContent != null);
    }

    public HTTPRequestContent getHttpRequestContent()
    {
        return(this.httpRequestContent);
    }

    // Unix timestamp [ms]
    public long getRequestInitializeTimestamp()
    {
        return(this.requestInitializeTimestamp);
    }

    /*package*/ void setRequestStartProcessingTimestamp(long unixTimestamp)
    {
        this.requestStartProcessingTimestamp = unixTimestamp;
    }

    // Unix timestamp [ms]
    public long getRequestStartProcessingTimestamp()
    {
        return(this.requestStartProcessingTimestamp);
    }

    /**
     *  The timeout value applies for this request only.
     */
    public long getRequestSpecificProcessingTimeoutMillis()
    {
        return(this.requestSpecificProcessingTimeoutMillis);
    }

    /**
     *  The timeout value applies for this request only.
     */
    public void setRequestSpecificProcessingTimeoutMillis(long requestSpecificProcessingTimeoutMillis)
    {
        // Rejects negative values with IllegalArgumentException; zero is accepted.
        if (requestSpecificProcessingTimeoutMillis < 0L)
        {
            throw new IllegalArgumentException("Invalid value for requestSpecificProcessingTimeoutMillis: "+requestSpecificProcessingTimeoutMillis);
        }
        this.requestSpecificProcessingTimeoutMillis = requestSpecificProcessingTimeoutMillis;
    }

    /*package*/ void setNumberOfRetries(int numberOfRetries)
    {
        this.numberOfRetries = numberOfRetries;
    }

    // -1 if none yet
    public int getNumberOfRetries()
    {
        return(this.numberOfRetries);
    }

    /*package*/ void setStartRetryTimestamp(long startRetryTimestampMillis)
    {
        this.startRetryTimestamp = startRetryTimestampMillis;
    }

    // Unix timestamp [ms], -1L if there's no retries
    public long getStartRetryTimestamp()
    {
        return(this.startRetryTimestamp);
    }

    /*package*/ void setHTTPConnection(HTTPConnection httpConnection)
    {
        this.httpConnection = httpConnection;
    }

    /*package*/ HTTPConnection getHTTPConnection()
    {
        return(this.httpConnection);
    }

    /*package*/ void clearErrorException()
    {
        this.errorException = null;
    }

    public boolean hasErrorException()
    {
        return(this.errorException != null);
    }

    /*package*/ void setErrorException(Exception errorException)
    {
        this.errorException = errorException;
    }

    public Exception getErrorException()
    {
        return(this.errorException);
    }

    /*package*/ void send() throws IOException, InterruptedException
    {
        long startSendNano;
        long delayRequestHeaderMillis;
        long delayRequestContentMillis;

        this.startSendTimestamp = System.currentTimeMillis();
        // Duration uses the monotonic nanoTime clock, while the start stays a wall-clock timestamp
        // so it can be compared with other Unix timestamps.
        startSendNano = System.nanoTime();

        // A configured delay below 1 ms means no throttling, and -1L is passed so that neither
        // part is delayed.
        if (this.httpClientContext.getDelayHTTPRequestTimeMillis() < 1L)
        {
            this.httpRequestHeader.send(this.httpConnection.getBufferedOutputStream(), -1L);

            if (this.httpRequestContent != null)
            {
                this.httpRequestContent.send(this.httpConnection.getBufferedOutputStream(), -1L);
            }
        }
        else
        {
            this.log.message(4, "HTTP Request Id = "+this.requestId+" delayed by total "+this.httpClientContext.getDelayHTTPRequestTimeMillis()+" ms");

            if (this.httpRequestContent == null)
            {
                // Without content, the header takes the whole delay.
                this.httpRequestHeader.send(this.httpConnection.getBufferedOutputStream(), this.httpClientContext.getDelayHTTPRequestTimeMillis());
            }
            else
            {
                // a fifth of the delay goes to the header, the rest to the content
                delayRequestHeaderMillis = this.httpClientContext.getDelayHTTPRequestTimeMillis()/5L;
                // Integer division can give 0; for a delay of 3 ms the header gets 1 ms and the
                // content 2 ms. For 12 ms it is 2 ms and 10 ms, so the two always add up to the
                // configured delay.
                if (delayRequestHeaderMillis == 0L)
                {
                    delayRequestHeaderMillis = 1L;
                }
                delayRequestContentMillis = this.httpClientContext.getDelayHTTPRequestTimeMillis()-delayRequestHeaderMillis;

                this.log.message(4, "HTTP Request Id = "+this.requestId+", request header delayed by "+delayRequestHeaderMillis+" ms");
                this.log.message(4, "HTTP Request Id = "+this.requestId+", request content delayed by "+delayRequestContentMillis+" ms");

                this.httpRequestHeader.send(this.httpConnection.getBufferedOutputStream(), delayRequestHeaderMillis);

                this.httpRequestContent.send(this.httpConnection.getBufferedOutputStream(), delayRequestContentMillis);
            }
        }

        // Converts nanoseconds to whole milliseconds by truncation, so a send of 1.9 ms is
        // recorded as 1.
        this.sendTimeMillis = (System.nanoTime()-startSendNano)/1000000L;
        // Derived rather than read from the wall clock, so end minus start always equals the
        // measured duration.
        this.endSendTimestamp = this.startSendTimestamp+this.sendTimeMillis;
    }

    // for statistics and performance measurements
    public long getTotalRequestSize()
    {
        // The sum of the header size and the content size, or the header size alone when there is
        // no body; HTTPPerformanceData uses it for throughput.
        long totalRequestSize = this.httpRequestHeader.getHeaderSize();

        if (this.httpRequestContent != null)
        {
            totalRequestSize += this.httpRequestContent.getContentSize();
        }

        return(totalRequestSize);
    }

    // for average time measurements
    public long getStartSendTimestamp()
    {
        return(this.startSendTimestamp);
    }

    // for average time measurements
    public long getSendTimeMillis()
    {
        return(this.sendTimeMillis);
    }

    // for average time measurements
    public long getEndSendTimestamp()
    {
        return(this.endSendTimestamp);
    }

    // "GET" etc
    public String getHttpRequestMethod()
    {
        return(this.httpRequestMethod);
    }

    public String getUrl()
    {
        return(this.url);
    }

    /**
     * Re-targets the request: it re-parses the URL, rewrites Host, points the header at the new
     * parsed URL and rebuilds cookies for the new host. A parse failure throws before any field
     * changes.
     */
    public void replaceUrl(String newUrl) throws MalformedURLException
    {
        this.parseURL = new ParseURL(newUrl);

        String newProtocol = this.parseURL.getProtocol();
        String newHost = this.parseURL.getHost();
        int newPort = this.parseURL.getPort();

        if (newProtocol.equalsIgnoreCase("https") || newProtocol.equalsIgnoreCase("wss"))
        {
            if (newPort == 443)
            {
                httpRequestHeader.addOrReplaceHeaderField("Host", newHost);
            }
            else
            {
                httpRequestHeader.addOrReplaceHeaderField("Host", newHost+":"+newPort);
            }
        }

        // For any scheme other than these four, Host is left unchanged.
        if (newProtocol.equalsIgnoreCase("http") || newProtocol.equalsIgnoreCase("ws"))
        {
            if (newPort == 80)
            {
                httpRequestHeader.addOrReplaceHeaderField("Host", newHost);
            }
            else
            {
                httpRequestHeader.addOrReplaceHeaderField("Host", newHost+":"+newPort);
            }
        }

        // Must follow the Host update and come before the cookie step, which works on this request
        // and its header.
        this.httpRequestHeader.replaceParseUrl(this.parseURL);

        // cookies are bound to the HTTP host and therefore we have
        // to reset the Cookies
        this.httpRequestHeader.removeHeaderField("Cookie");
        // The cookie handler is given the whole request, so it sees the updated parsed URL when it
        // chooses the cookies to add.
        this.httpClientContext.getCookieHandler().setCookiesToSend(this);

        // Assigned last, so getUrl returns the new URL only after every other step has succeeded.
        this.url = newUrl;
    }

    public ParseURL getParseURL()
    {
        return(this.parseURL);
    }

    public HTTPRequestHeader getHttpRequestHeader()
    {
        return(this.httpRequestHeader);
    }

    /*package*/ int getInternalProcessState()
    {
        return(this.internalProcessState);
    }

    /*package*/ void setInternalProcessingState(int internalProcessState)
    {
        this.internalProcessState = internalProcessState;
    }

    public static String internalProcessStateToString(int internalProcessState)
    {
        switch (internalProcessState)
        {
            // Any value other than the five state constants gives "???" instead of an exception.
            default:
                return("???");

            case HTTPRequest.STATE_INITIALIZING:
                return("initializing");

            case HTTPRequest.STATE_PENDING:
                return("pending");

            case HTTPRequest.STATE_PROCESSING:
                return("processing");

            case HTTPRequest.STATE_COMPLETED:
                return("completed");

            case HTTPRequest.STATE_FAILED:
                return("failed");
        }
    }

    /*package*/ void setHttpRequestAsyncResponseHandler(HTTPRequestAsyncResponseHandler httpRequestAsyncResponseHandler)
    {
        this.httpRequestAsyncResponseHandler = httpRequestAsyncResponseHandler;
    }

    /*package*/ HTTPRequestAsyncResponseHandler getHttpRequestAsyncResponseHandler()
    {
        return(this.httpRequestAsyncResponseHandler);
    }

    public JsonObject toJsonObject()
    {
        JsonObject o;

        o = new JsonObject();
        o.add("internalProcessState", internalProcessStateToString(this.internalProcessState));
        o.add("httpRequestMethod", this.httpRequestMethod);
        o.add("url", this.url);
        o.add("protocol", this.parseURL.getProtocol());
        o.add("host", this.parseURL.getHost());
        o.add("port", this.parseURL.getPort());
        o.add("rawPath", this.parseURL.getRawPath());
        o.add("httpRequestHeader", this.httpRequestHeader.toJsonObject());
        o.add("hasHttpRequestContent", this.hasHttpRequestContent());
        // The body is serialized only when present, and in that case through the content's own
        // JSON form.
        if (this.hasHttpRequestContent())
        {
            o.add("httpRequestContent", this.httpRequestContent.toJsonObject());
        }
        return o;
    }
}
