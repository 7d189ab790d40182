/*
 * Accepts HTTPS clients on a TLS server socket. init must run first: it reads settings from the
 * context and port adapter and opens the listening socket. After that, each getNextConnection call
 * blocks until one client connects, sets socket options, asks the context whether to accept the
 * client, and wraps the socket in an HTTPdConnection. shutdown closes the listening socket.
 */
package com.belrora.qahttpd;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class HTTPdTLSConnectionAdapter implements HTTPdConnectionAdapterInterface {

    private QAHTTPdContext httpdContext;
    private QAHTTPdIpPortAdapter ipPortAdapter;
    private HTTPdConnectionList connectionList;
    private QAHTTPdProperties httpdProperties;
    private HTTPdLogAdapterInterface log;

    /**
     * Stays null until init succeeds, so getNextConnection and shutdown rely on init having run.
     */
    private SSLServerSocket sslServerSocket = null;


    @Override
    public int getProtocol() {
        return PROTOCOL_HTTPS;
    }


    @Override
    public void init(
            QAHTTPdContext httpdContext,
            QAHTTPdIpPortAdapter ipPortAdapter,
            HTTPdConnectionList connectionList) throws IOException
    {
        this.httpdContext = httpdContext;
        this.ipPortAdapter = ipPortAdapter;
        this.connectionList = connectionList;

        httpdProperties = httpdContext.getProperties();
        log = httpdProperties.getLogAdapter();

        // Set before the socket is created; as a JVM system property it applies to every TLS use
        // in the process, not just this adapter.
        System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");

        SSLServerSocketFactory sslServerSocketfactory = ipPortAdapter.getSslServerSocketFactory();

        log.message(7, HTTPdConnectionAdapterInterface.protocolToString(getProtocol())
                + " server starting at port " + ipPortAdapter.getInternalServerPort());

        // Without a bind address the socket listens on all local interfaces; otherwise it listens
        // only on the given address.
        if (ipPortAdapter.getBindAddress() == null) {
            sslServerSocket = (SSLServerSocket) sslServerSocketfactory.createServerSocket(
                    ipPortAdapter.getInternalServerPort(), ipPortAdapter.getServerBacklog());
        }
        else {
            sslServerSocket = (SSLServerSocket) sslServerSocketfactory.createServerSocket(
                    ipPortAdapter.getInternalServerPort(), ipPortAdapter.getServerBacklog(), ipPortAdapter.getBindAddress());
        }
        log.message(4, HTTPdConnectionAdapterInterface.protocolToString(getProtocol())
                + " server listening on port " + ipPortAdapter.getInternalServerPort());
    }


    @Override
    public HTTPdConnection getNextConnection() throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslServerSocket.accept();
        // A negative setting keeps the platform's linger default; zero or more turns linger on for
        // that many seconds.
        if (httpdProperties.getClientSocketsSoLingerSeconds() >= 0) {
            sslSocket.setSoLinger(true, httpdProperties.getClientSocketsSoLingerSeconds());
        }

        // A rejected socket makes this method return null, so callers must handle null.
        if (!verifySocketAccept(sslSocket)) {
            return null;
        }
        // The timeout is configured in seconds and converted to milliseconds, so 30 becomes 30000.
        // By Socket semantics, zero means reads never time out.
        sslSocket.setSoTimeout(httpdProperties.getClientConnectionReadTimeoutSeconds() * 1000);

        // Passes both the external and the internal port, and uses the current time as the
        // connection's start time.
        HTTPdConnection httpdConnection = new HTTPdConnection(
                connectionList,
                sslSocket,
                getProtocol(),
                ipPortAdapter.getExternalServerPort(),
                ipPortAdapter.getInternalServerPort(),
                System.currentTimeMillis(),
                httpdContext
        );
        log.message(4, HTTPdConnectionAdapterInterface.protocolToString(getProtocol())
                + " client connected from " + httpdConnection.getRemoteAddress() + " : " + httpdConnection.getRemotePort());

        return httpdConnection;
    }


    @Override
    public boolean verifySocketAccept(Socket s) {
        return httpdContext.verifySocketAccept(s);
    }


    /**
     * Closing the server socket makes any thread blocked in accept fail with an exception.
     */
    @Override
    public void shutdown() throws IOException {
        sslServerSocket.close();
    }

}
