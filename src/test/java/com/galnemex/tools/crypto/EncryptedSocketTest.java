/*
 * Times plain TCP connects and TLS connects against a local test server that has a self-signed
 * certificate, started once for the class. Without a trust manager the TLS connect accepts that
 * certificate and reports its subject through the handshake listener; with the default trust store
 * the handshake fails. The second test covers a TLS handshake timeout against a server that never
 * speaks, and a refused connect to a closed port.
 */
package com.galnemex.tools.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import com.belrora.qahttpd.QAHTTPdTestServer;
import com.galnemex.tools.lib.TCPSocket;

/**
 * TCP and TLS connects with timing, as the HTTP client and the port tests use them, against a local QAHTTPd with a
 * self-signed certificate.
 */
public class EncryptedSocketTest {

    private static QAHTTPdTestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves both tests; its ports are read from the httpPort and httpsPort fields.
        server = new QAHTTPdTestServer().start();
    }

    @Test
    public void tcpAndTlsConnectsAreTimed() throws Exception {
        TCPSocket tcpSocket = new TCPSocket("127.0.0.1", server.httpPort);
        tcpSocket.setTCPConnectTimeoutMillis(2000);
        try (Socket socket = tcpSocket.connect()) {
            assertTrue(socket.isConnected());
            assertTrue(tcpSocket.getTCPConnectTime() >= 0);
        }

        // no trust manager set: the self-signed certificate is accepted
        EncryptedSocket encryptedSocket = new EncryptedSocket("127.0.0.1", server.httpsPort);
        // Limiting to TLSv1.2 lets the test check the negotiated protocol exactly.
        encryptedSocket.setLimitSSLVersion("TLSv1.2");
        AtomicReference<String> peer = new AtomicReference<>();
        // Stores the peer subject, or the exception text if reading it fails, so the later
        // assertEquals shows the cause.
        encryptedSocket.setHandshakeCompletedListener(event -> {
            try {
                peer.set(((X509Certificate) event.getPeerCertificates()[0]).getSubjectX500Principal().getName());
            } catch (Exception ex) {
                peer.set(ex.toString());
            }
        });
        try (SSLSocket sslSocket = encryptedSocket.connect()) {
            assertEquals("TLSv1.2", sslSocket.getSession().getProtocol());
        }
        // Read after the socket is closed, when the listener has already run.
        assertEquals("CN=127.0.0.1", peer.get());
        // Prepare, connect and handshake times must all have been measured.
        assertTrue(encryptedSocket.getSSLPrepareTime() >= 0 && encryptedSocket.getTCPConnectTime() >= 0 && encryptedSocket.getSSLHandshakeTime() >= 0);

        // a caller's own trust manager is used instead
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JVM's default trust store, which does not
        // contain the self-signed certificate.
        trustManagerFactory.init((KeyStore) null);
        EncryptedSocket strict = new EncryptedSocket("127.0.0.1", server.httpsPort);
        strict.setTrustManager(trustManagerFactory.getTrustManagers());
        try {
            // close is reached only if the connect succeeds, and then fail follows.
            strict.connect().close();
            fail("self-signed certificate accepted by the default trust store");
        } catch (SSLHandshakeException expected) {
            // expected
        }
    }

    @Test
    public void handshakeTimeoutAndRefusedConnect() throws Exception {
        // The operating system accepts the TCP connect through the backlog, but nothing ever
        // answers the TLS handshake.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            EncryptedSocket encryptedSocket = new EncryptedSocket("127.0.0.1", silent.getLocalPort());
            encryptedSocket.setSSLHandshakeTimeoutMillis(300);
            long start = System.currentTimeMillis();
            try {
                encryptedSocket.connect();
                fail("handshake with a silent server completed");
            } catch (EncryptedSocketHandshakeTimeoutException expected) {
                // With a 300 ms timeout, the 3000 ms bound shows the timeout took effect instead
                // of a long wait.
                assertTrue(System.currentTimeMillis() - start < 3000);
            }
        }
        int closedPort;
        // The port is bound and then closed again, so the connect below finds nothing listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        try {
            new TCPSocket("127.0.0.1", closedPort).connect();
            fail("connected to a closed port");
        } catch (ConnectException expected) {
            // expected
        }
    }
}
