package com.galnemex.tools.lib;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a plain TCP connection with a connect timeout, optionally from a given local address,
 * and measures how long the connect took.
 */
public class TCPSocket
{
    private final String host;
    private final int port;
    private int tcpConnectTimeoutMillis = 10000;         // 0 = no timeout
    private InetAddress localOutboundAddress = null;
    private long tcpConnectTime = -1;                    // [ms], -1 until connected

    public TCPSocket(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public void setTCPConnectTimeoutMillis(int tcpConnectTimeoutMillis)
    {
        this.tcpConnectTimeoutMillis = tcpConnectTimeoutMillis;
    }

    // Connect from this local address (any local port).
    public void setLocalOutboundAddress(InetAddress localOutboundAddress)
    {
        this.localOutboundAddress = localOutboundAddress;
    }

    /**
     * Resolves the host and connects. The measured connect time does not include the name
     * resolution.
     */
    public Socket connect() throws IOException
    {
        // InetSocketAddress resolves the host here, before the timing starts.
        InetSocketAddress serverAddress = new InetSocketAddress(host, port);
        Socket socket = new Socket();
        try
        {
            // Local port 0 lets the system choose a port. Binding must happen before the connect.
            if (localOutboundAddress != null) socket.bind(new InetSocketAddress(localOutboundAddress, 0));
            long startConnectTimestamp = System.currentTimeMillis();
            socket.connect(serverAddress, tcpConnectTimeoutMillis);
            tcpConnectTime = System.currentTimeMillis() - startConnectTimestamp;
        }
        catch (IOException ie)
        {
            // Closed on a failed bind or connect, so the socket does not stay open. tcpConnectTime
            // keeps its previous value.
            socket.close();
            throw ie;
        }
        return socket;
    }

    // milliseconds the last successful connect took
    public long getTCPConnectTime()
    {
        return tcpConnectTime;
    }
}
