package com.galnemex.tools.http;

import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.lib.Utils;

/**
 * Performance data for one request/response pair, computed once in the constructor. A value of -1
 * means the timing was not taken for this exchange, for example on a reused connection, with no
 * request content, or with an empty response body.
 */
public class HTTPPerformanceData
{
    //
    // This is the performance data reported for 1 HTTP request and 1 HTTP response.
    //

    // this timestamp from when the request is about to get processed
    // is used to calculate the processingTime
    private final long startProcessingTimestamp;

    // number of retries
    private final int numberOfRetries;

    // timestamp of the start of the first retry
    private final long startRetryTimestamp;

    // total size of the request
    private final long totalRequestSize;

    // total size of the response
    private final long totalResponseSize;

    // the overall processing time = from request is about to get processed to reply contents have been received
    private final long processingTime;

    // if the connection has been reused
    private final boolean reusedConnection;

    // time it took to setup SSL
    private long sslPrepareTime = -1L;

    // time it took to open a TCP connection
    private long tcpConnectTime = -1L;

    // time it took to perform the SSL handshake
    private long sslHandshakeTime = -1L;

    // time it took to send the request = time for sending the HTTP request header and content
    private final long requestSendTime;

    // time it took to send the headers
    private final long requestHeaderSendTime;

    // time it took to send the contents
    private long requestContentSendTime = -1L;

    // time it took from end.of.sending.the.request until the content of the response has been received
    private final long responseReceiveTime;

    // time it took from end.of.sending.the.request until the first byte of the response has been received
    private final long responseFirstByteReceiveTime;

    // time it took to receive the header
    private final long responseHeaderReceiveTime;

    // time it took to receive the content
    private long responseContentReceiveTime = -1L;

    // this is the overall timespan from connecting and sending to receiving it all
    private long executionTime = 0L;

    /**
     * Must only be built after the response content has been fully received, because
     * processingTime and responseReceiveTime use the content receive end.
     */
    HTTPPerformanceData(HTTPConnection httpConnection, HTTPResponse httpResponse)
    {
        this.startProcessingTimestamp = httpResponse.getHttpRequest().getRequestStartProcessingTimestamp();
        this.numberOfRetries = httpResponse.getHttpRequest().getNumberOfRetries();
        this.startRetryTimestamp = httpResponse.getHttpRequest().getStartRetryTimestamp();
        this.totalRequestSize = httpResponse.getHttpRequest().getTotalRequestSize();
        this.totalResponseSize = httpResponse.getTotalResponseSize();
        // Example: start processing at 1000, content receive starts at 1200 and takes 50 ms, so
        // processingTime is 1250-1000 = 250 ms.
        long processingStartTime = httpResponse.getHttpRequest().getRequestStartProcessingTimestamp();
        long processingEndTime = httpResponse.getHttpResponseContent().getStartContentReceiveTimestamp()+
                                 httpResponse.getHttpResponseContent().getContentReceiveTimeMillis();
        this.processingTime = processingEndTime-processingStartTime;
        // A reuse count above zero means no TCP connect or SSL setup happened for this exchange,
        // so those three times stay -1.
        this.reusedConnection = httpConnection.getReuseCount() > 0L;

        if (!this.reusedConnection)
        {
            this.sslPrepareTime = httpConnection.getSSLPrepareTime();
            this.tcpConnectTime = httpConnection.getTCPConnectTime();
            this.sslHandshakeTime = httpConnection.getSSLHandshakeTime();
        }

        // The header and content send times below come from their own measurements. They are not
        // derived from requestSendTime.
        this.requestSendTime = httpResponse.getHttpRequest().getSendTimeMillis();
        this.requestHeaderSendTime = httpResponse.getHttpRequest().getHttpRequestHeader().getHeaderSendTimeMillis();
        // Without request content, requestContentSendTime stays -1.
        if (httpResponse.getHttpRequest().hasHttpRequestContent())
        {
            this.requestContentSendTime = httpResponse.getHttpRequest().getHttpRequestContent().getContentSendTimeMillis();
        }

        // Measured from the end of sending, not from the start of processing. Example: end of send
        // at 1100, content receive starts at 1200 and takes 50 ms, so the result is 150 ms.
        this.responseReceiveTime = httpResponse.getHttpResponseContent().getStartContentReceiveTimestamp()+
                                   httpResponse.getHttpResponseContent().getContentReceiveTimeMillis()-
                                   httpResponse.getHttpRequest().getEndSendTimestamp();
        // Also relative to the end of sending, so this is the wait for the first byte and excludes
        // send time.
        this.responseFirstByteReceiveTime = httpResponse.getHttpResponseHeader().getFirstReceivedByteTimeStamp()-
                                            httpResponse.getHttpRequest().getEndSendTimestamp();
        this.responseHeaderReceiveTime = httpResponse.getHttpResponseHeader().getHeaderReceiveTimeMillis();
        // An empty response body leaves responseContentReceiveTime at -1.
        if (httpResponse.getHttpResponseContent().getRawReceivedContentLength() > 0L)
        {
            this.responseContentReceiveTime =
                    httpResponse.getHttpResponseContent().getContentReceiveTimeMillis();
        }

        // executionTime counts TCP connect and SSL handshake only on a new connection, and
        // sslPrepareTime is never included. Example: connect 20, handshake 30, send 5, receive 150
        // gives 205 ms. A reused connection would give 155 ms.
        if (!this.reusedConnection)
        {
            this.executionTime += this.tcpConnectTime;
            // A plain connection reports the handshake as -1. Adding it would reduce the sum.
            if (this.sslHandshakeTime != -1L)
            {
                this.executionTime += this.sslHandshakeTime;
            }
        }
        this.executionTime += this.requestSendTime+this.responseReceiveTime;
    }

    public long getStartProcessingTimestamp()
    {
        return this.startProcessingTimestamp;
    }

    public long getStartRetryTimestamp()
    {
        return this.startRetryTimestamp;
    }

    public int getNumberOfRetries()
    {
        return this.numberOfRetries;
    }

    public long getTotalRequestSize()
    {
        return this.totalRequestSize;
    }

    public long getTotalResponseSize()
    {
        return this.totalResponseSize;
    }

    public long getProcessingTime()
    {
        return this.processingTime;
    }

    public long getExecutionTime()
    {
        return this.executionTime;
    }

    /**
     * Returns -1 when executionTime is 0, which avoids a division by zero. Example: 400000 bytes
     * in total over 200 ms gives 400000/(200*1000) = 2.0 MB/s.
     */
    public float getExecutionThroughput()
    {
        if (this.executionTime == 0L)
        {
            return -1f;
        }
        else
        {
            // the throughput in units of MB/s = 10^6bytes/10^3ms = 10^3bytes/ms
            return (this.totalRequestSize+this.totalResponseSize)/(this.executionTime*1000f);
        }
    }

    public boolean isReusedConnection()
    {
        return this.reusedConnection;
    }

    public long getSSLPrepareTime()
    {
        return this.sslPrepareTime;
    }

    public long getTCPConnectTime()
    {
        return this.tcpConnectTime;
    }

    public long getSSLHandshakeTime()
    {
        return this.sslHandshakeTime;
    }

    public long getRequestSendTime()
    {
        return this.requestSendTime;
    }

    public long getRequestHeaderSendTime()
    {
        return this.requestHeaderSendTime;
    }

    public long getRequestContentSendTime()
    {
        return this.requestContentSendTime;
    }

    public long getResponseReceiveTime()
    {
        return this.responseReceiveTime;
    }

    public long getResponseFirstByteReceiveTime()
    {
        return this.responseFirstByteReceiveTime;
    }

    public long getResponseHeaderReceiveTime()
    {
        return this.responseHeaderReceiveTime;
    }

    public long getResponseContentReceiveTime()
    {
        return this.responseContentReceiveTime;
    }

    public void dumpToStdout()
    {
        System.out.println("--- vvv --- "+this.getClass().getSimpleName()+" --- vvv ---");
        System.out.println("startProcessingTimestamp = "+this.startProcessingTimestamp+
                           " = "+Utils.formatTimestampWithMillis(this.startProcessingTimestamp));
        System.out.println("numberOfRetries = "+this.numberOfRetries);
        System.out.print("startRetryTimestamp = "+this.startRetryTimestamp);
        // -1 means no retry, so the raw value is printed without a formatted date.
        if (this.startRetryTimestamp != -1L)
        {
            System.out.println(" = "+Utils.formatTimestampWithMillis(this.startRetryTimestamp));
        }
        else
        {
            System.out.println();
        }
        System.out.println("totalRequestSize = "+this.totalRequestSize);
        System.out.println("totalResponseSize = "+this.totalResponseSize);
        System.out.println("processingTime = "+this.processingTime);
        System.out.println("executionTime = "+this.executionTime);
        System.out.println("executionThroughput = "+this.getExecutionThroughput()+" MB/s");
        System.out.println("reusedConnection = "+this.reusedConnection);
        System.out.println("sslPrepareTime = "+this.sslPrepareTime);
        System.out.println("tcpConnectTime = "+this.tcpConnectTime);
        System.out.println("sslHandshakeTime = "+this.sslHandshakeTime);
        System.out.println("requestSendTime = "+this.requestSendTime);
        System.out.println("requestHeaderSendTime = "+this.requestHeaderSendTime);
        System.out.println("requestContentSendTime = "+this.requestContentSendTime);
        System.out.println("responseReceiveTime = "+this.responseReceiveTime);
        System.out.println("responseFirstByteReceiveTime = "+this.responseFirstByteReceiveTime);
        System.out.println("responseHeaderReceiveTime = "+this.responseHeaderReceiveTime);
        System.out.println("responseContentReceiveTime = "+this.responseContentReceiveTime);
        System.out.println("--- ^^^ --- "+this.getClass().getSimpleName()+" --- ^^^ ---");
    }

    /**
     * The keys match the field names. The -1 markers are kept so consumers can tell "not measured"
     * from zero.
     */
    public JsonObject toJsonObject()
    {
        JsonObject o;

        o = new JsonObject();
        o.add("startProcessingTimestamp", this.startProcessingTimestamp);
        o.add("numberOfRetries", this.numberOfRetries);
        o.add("startRetryTimestamp", this.startRetryTimestamp);
        o.add("totalRequestSize", this.totalRequestSize);
        o.add("totalResponseSize", this.totalResponseSize);
        o.add("processingTime", this.processingTime);
        o.add("executionTime", this.executionTime);
        o.add("executionThroughput", this.getExecutionThroughput());
        o.add("reusedConnection", this.reusedConnection);
        o.add("sslPrepareTime", this.sslPrepareTime);
        o.add("tcpConnectTime", this.tcpConnectTime);
        o.add("sslHandshakeTime", this.sslHandshakeTime);
        o.add("requestSendTime", this.requestSendTime);
        o.add("requestHeaderSendTime", this.requestHeaderSendTime);
        o.add("requestContentSendTime", this.requestContentSendTime);
        o.add("responseReceiveTime", this.responseReceiveTime);
        o.add("responseFirstByteReceiveTime", this.responseFirstByteReceiveTime);
        o.add("responseHeaderReceiveTime", this.responseHeaderReceiveTime);
        o.add("responseContentReceiveTime", this.responseContentReceiveTime);
        return o;
    }
}
