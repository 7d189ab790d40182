package com.galnemex.tools.http;

/**
 * Connection statistic of one HTTP client, summed over all completed request/response exchanges:
 * how many used a new or a reused connection, and the connect costs of the new ones. SSL times
 * are only summed for https connections.
 */
public class HTTPConnectionStatistic
{
    /**
     * These counters are written only by the synchronized method below.
     */
    private long numNewConnections = 0;
    private long numReusedConnections = 0;
    private long numNewSSLConnections = 0;
    private long totalTCPConnectTime = 0;       // [ms]
    private long totalSSLPrepareTime = 0;       // [ms]
    private long totalSSLHandshakeTime = 0;     // [ms]

    /**
     * Called once per completed exchange. A reuse count above zero means the exchange ran on a
     * connection taken from the pool, so no connect costs are added.
     */
    synchronized void addConnectionPerformanceData(HTTPConnection httpConnection)
    {
        if (httpConnection.getReuseCount() > 0)
        {
            this.numReusedConnections++;
            return;
        }
        this.numNewConnections++;
        // Times are summed in ms. Three new connections of 20, 30 and 40 ms give a total of 90.
        this.totalTCPConnectTime += httpConnection.getTCPConnectTime();
        // The SSL times stay -1 on http connections.
        if (httpConnection.getSSLHandshakeTime() != -1L)
        {
            // Counts https connections only. An average SSL time is the total divided by
            // numNewSSLConnections, not by numNewConnections.
            this.numNewSSLConnections++;
            this.totalSSLPrepareTime += httpConnection.getSSLPrepareTime();
            this.totalSSLHandshakeTime += httpConnection.getSSLHandshakeTime();
        }
    }
}
