package com.galnemex.tools.crypto;

import com.galnemex.tools.lib.TCPSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Opens a TLS client connection in three measured steps: prepare the SSL context, connect TCP,
 * run the handshake.
 * <p>
 * Trust: if the caller sets no TrustManager, every server certificate is accepted and the host
 * name is not checked. This client measures and load-tests servers, including this product's own
 * local processes, which present self-signed certificates made anew at each start. Callers that
 * need verification pass their own TrustManager.
 */
public class EncryptedSocket
{
    private final String host;
    private final int port;
    private int tcpConnectTimeoutMillis = 10000;         // 0 = no timeout
    private int sslHandshakeTimeoutMillis = 8000;        // 0 = no timeout
    private String limitSSLVersion = null;               // e.g. "TLSv1.2", null = all enabled versions
    private InetAddress localOutboundAddress = null;
    private KeyManager[] clientAuthKeyManagers = null;
    private TrustManager[] trustManagers = null;
    private HandshakeCompletedListener handshakeCompletedListener = null;

    /**
     * The times stay -1 until their step has run. They keep -1 for steps not reached when
     * connect() throws.
     */
    private long sslPrepareTime = -1;                    // [ms]
    private long tcpConnectTime = -1;                    // [ms]
    private long sslHandshakeTime = -1;                  // [ms]

    /**
     * The host is used for the TCP connection and also passed to the TLS layer as the peer name
     * for SNI and host name checks.
     */
    public EncryptedSocket(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public void setTCPConnectTimeoutMillis(int tcpConnectTimeoutMillis)
    {
        this.tcpConnectTimeoutMillis = tcpConnectTimeoutMillis;
    }

    public void setSSLHandshakeTimeoutMillis(int sslHandshakeTimeoutMillis)
    {
        this.sslHandshakeTimeoutMillis = sslHandshakeTimeoutMillis;
    }

    // Use only this protocol version, e.g. "TLSv1.2".
    public void setLimitSSLVersion(String limitSSLVersion)
    {
        this.limitSSLVersion = limitSSLVersion;
    }

    public void setLocalOutboundAddress(InetAddress localOutboundAddress)
    {
        this.localOutboundAddress = localOutboundAddress;
    }

    public void setClientAuthKeyManagers(KeyManager[] clientAuthKeyManagers)
    {
        this.clientAuthKeyManagers = clientAuthKeyManagers;
    }

    public void setTrustManager(TrustManager[] trustManagers)
    {
        this.trustManagers = trustManagers;
    }

    // The listener is called by connect() after the handshake, before connect() returns.
    public void setHandshakeCompletedListener(HandshakeCompletedListener handshakeCompletedListener)
    {
        this.handshakeCompletedListener = handshakeCompletedListener;
    }

    public SSLSocket connect() throws NoSuchAlgorithmException, KeyManagementException, SocketTimeoutException, EncryptedSocketHandshakeTimeoutException, IOException
    {
        // prepare
        long startTimestamp = System.currentTimeMillis();
        // An unknown version name throws NoSuchAlgorithmException.
        SSLContext sslContext = SSLContext.getInstance((limitSSLVersion != null) ? limitSSLVersion : "TLS");
        TrustManager[] usedTrustManagers = (trustManagers != null) ? trustManagers : new TrustManager[] { new AcceptAllTrustManager() };
        // Null key managers mean no client certificate is offered. A null random source selects
        // the default one.
        sslContext.init(clientAuthKeyManagers, usedTrustManagers, null);
        sslPrepareTime = System.currentTimeMillis() - startTimestamp;

        // TCP connect
        TCPSocket tcpSocket = new TCPSocket(host, port);
        tcpSocket.setTCPConnectTimeoutMillis(tcpConnectTimeoutMillis);
        if (localOutboundAddress != null) tcpSocket.setLocalOutboundAddress(localOutboundAddress);
        // If this throws, nothing has been opened yet, so there is nothing to close.
        Socket socket = tcpSocket.connect();
        tcpConnectTime = tcpSocket.getTCPConnectTime();

        // handshake
        SSLSocket sslSocket;
        try
        {
            // autoClose is true, so closing the SSL socket also closes the TCP socket. That is why
            // the handlers below close only sslSocket.
            sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, true);
        }
        catch (IOException ie)
        {
            // Creating the SSL socket failed, so the plain socket has to be closed here.
            socket.close();
            throw ie;
        }
        try
        {
            // A context obtained by version name may still enable other versions. This pins
            // exactly the one given.
            if (limitSSLVersion != null) sslSocket.setEnabledProtocols(new String[] { limitSSLVersion });
            if (trustManagers != null)
            {
                SSLParameters sslParameters = sslSocket.getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(sslParameters);
            }
            // The read timeout bounds the handshake. 0 means wait without limit.
            sslSocket.setSoTimeout(sslHandshakeTimeoutMillis);
            startTimestamp = System.currentTimeMillis();
            sslSocket.startHandshake();
            // Only the handshake itself is timed, not the parameter setup before it.
            sslHandshakeTime = System.currentTimeMillis() - startTimestamp;
            // Later reads on the returned socket have no timeout unless the caller sets one.
            sslSocket.setSoTimeout(0);
        }
        catch (SocketTimeoutException ste)
        {
            sslSocket.close();
            // A subclass of SocketTimeoutException, so a handshake timeout can be told apart from
            // a TCP connect timeout.
            throw new EncryptedSocketHandshakeTimeoutException("SSL handshake with " + host + ":" + port + " not completed within " + sslHandshakeTimeoutMillis + " ms");
        }
        catch (IOException | IllegalArgumentException ex)
        {
            sslSocket.close();
            throw ex;
        }

        // Runs on the calling thread after timing ends, so its duration is not in the handshake
        // time.
        if (handshakeCompletedListener != null) handshakeCompletedListener.handshakeCompleted(new HandshakeCompletedEvent(sslSocket, sslSocket.getSession()));

        return sslSocket;
    }

    public long getSSLPrepareTime()
    {
        return sslPrepareTime;
    }

    public long getTCPConnectTime()
    {
        return tcpConnectTime;
    }

    public long getSSLHandshakeTime()
    {
        return sslHandshakeTime;
    }

    /**
     * Accepts every server certificate (see the class comment).
     */
    private static class AcceptAllTrustManager implements X509TrustManager
    {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
            // Nothing needs to be done: used on the client side only.
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
            // Every server certificate is accepted.
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }
}
