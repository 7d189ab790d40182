/*
 * Checks through TCPSocket whether a plain TCP connection to a host and port can be opened, and
 * records the outcome and connect time as log lines for scripts.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.tools.lib.TCPSocket;
import com.galnemex.tools.lib.Utils;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

// Made available to the JavaScript test scripts.
public class TcpPortTest
{
    private final String host;
    private final int port;
    private final TCPSocket tcpSocket;
    private final ArrayList<String> connectLog = new ArrayList<String>();

    public TcpPortTest(String host, int port)
    {
        this.host = host;
        this.port = port;
        tcpSocket = new TCPSocket(host, port);
    }

    public void setConnectTimeoutMillis(int connectTimeoutMillis) { tcpSocket.setTCPConnectTimeoutMillis(connectTimeoutMillis); }
    public void setLocalOutboundAddress(String localOutboundAddress) throws UnknownHostException { tcpSocket.setLocalOutboundAddress(InetAddress.getByName(localOutboundAddress)); }

    public boolean testConnection()
    {
        try {
            // The connection is closed right away; only connection setup is measured.
            Socket socket = tcpSocket.connect();
            socket.close();
            connectLog.add("Connected to " + host + "[:" + port + "] in " + tcpSocket.getTCPConnectTime() + " ms");
            return true;
        }
        catch (Exception ex) {
            connectLog.add("Connection to " + host + "[: " + port + "]" + " failed");
            for (String line : Utils.getStackTraceLines(ex)) {
                connectLog.add(line);
            }
            return false;
        }
    }

    /**
     * Returns the live list; lines accumulate across calls.
     */
    public ArrayList<String> getConnectLog() { return connectLog; }
    /**
     * Reads the time from TCPSocket on every call rather than from a stored copy.
     */
    public long getConnectTime() { return tcpSocket.getTCPConnectTime(); }
}
