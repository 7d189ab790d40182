/*
 * Tests a TLS connection to a host and port through EncryptedSocket, recording the TCP connect
 * time, the handshake time, the peer certificate chain and readable log lines. The constructor
 * registers this object as the handshake listener, so handshakeCompleted collects the peer
 * certificates. testConnection opens the connection, closes it at once and logs the result. The
 * getters then give scripts the times, the log and a JSON form of the chain.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.tools.crypto.EncryptedSocket;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.lib.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

// Made available to the JavaScript test scripts.
public class SslPortTest implements HandshakeCompletedListener
{
    private final String host;
    private final int port;
    private final EncryptedSocket encryptedSocket;
    private final ArrayList<String> connectLog = new ArrayList<String>();
    /**
     * Both timing fields stay -1 until a testConnection call succeeds.
     */
    private long tcpConnectTime = -1;
    private long sslHandshakeTime = -1;
    /**
     * Filled by handshakeCompleted; each handshake appends its certificates, so repeated tests add
     * to the list rather than replace it.
     */
    private final ArrayList<X509Certificate> peerCertificateChain = new ArrayList<X509Certificate>();
    /**
     * Formats certificate validity dates for the log, in the UTC zone set in the constructor.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm");

    public SslPortTest(String host, int port)
    {
        this.host = host;
        this.port = port;
        encryptedSocket = new EncryptedSocket(host, port);
        // Registering this object lets the handshake callback fill peerCertificateChain.
        encryptedSocket.setHandshakeCompletedListener(this);

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void setTCPConnectTimeout(int tcpConnectTimeoutMillis) { encryptedSocket.setTCPConnectTimeoutMillis(tcpConnectTimeoutMillis); }
    public void setSSLHandshakeTimeout(int sslHandshakeTimeoutMillis) { encryptedSocket.setSSLHandshakeTimeoutMillis(sslHandshakeTimeoutMillis); }
    public void setClientAuthKeyManagers(KeyManager[] clientAuthKeyManagers) { encryptedSocket.setClientAuthKeyManagers(clientAuthKeyManagers);  }
    /**
     * The name is resolved first, so an unresolvable address throws UnknownHostException to the
     * calling script.
     */
    public void setLocalOutboundAddress(String localOutboundAddress) throws UnknownHostException { encryptedSocket.setLocalOutboundAddress(InetAddress.getByName(localOutboundAddress)); }

    public boolean testConnection()
    {
        try {
            // The socket is opened only to measure connection setup; it is closed right away and
            // no data is sent.
            SSLSocket sslSocket = encryptedSocket.connect();
            sslSocket.close();
            tcpConnectTime = encryptedSocket.getTCPConnectTime();
            sslHandshakeTime = encryptedSocket.getSSLHandshakeTime();
            connectLog.add("Connected to " + host + "[:" + port + "]" + " | TCP connect time " + tcpConnectTime + " ms, SSL handshake time = " + sslHandshakeTime);
            int certificateNumber = 0;
            // Certificates are numbered from 1 in chain order, and each is logged with its subject
            // and validity window.
            for (X509Certificate x509Certificate : getPeerCertificateChain()) {
                certificateNumber = certificateNumber + 1;
                connectLog.add("Certificate #" + certificateNumber + " : Subject " + x509Certificate.getSubjectDN().toString() +
                        ", not valid before = " + sdf.format(new Date(x509Certificate.getNotBefore().getTime())) + " UTC" +
                        ", not valid after = " + sdf.format(new Date(x509Certificate.getNotAfter().getTime())) + " UTC");
            }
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
     * Returns the live list; log lines accumulate across calls.
     */
    public ArrayList<String> getConnectLog() { return connectLog; }
    public long getTcpConnectTime() { return tcpConnectTime; }
    public long getSslHandshakeTime() { return sslHandshakeTime; }
    public List<X509Certificate> getPeerCertificateChain() { return peerCertificateChain; }

    /**
     * Validity dates come out as epoch milliseconds, and com.galnemex.server.utils.Lib supplies
     * the common name.
     */
    public JsonArray getCertificateChainArray() throws Exception
    {
        JsonArray certificateChainArray = new JsonArray();
        for (X509Certificate x509Certificate : getPeerCertificateChain()) {
            JsonObject o = new JsonObject();
            o.add("subjectDN", x509Certificate.getSubjectDN().toString());
            o.add("subjectCommonName", com.galnemex.server.utils.Lib.getX509CertificateCommonName(x509Certificate));
            o.add("notValidBefore", x509Certificate.getNotBefore().getTime());
            o.add("notValidAfter", x509Certificate.getNotAfter().getTime());
            certificateChainArray.add(o);
        }
        return certificateChainArray;
    }

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent)
    {
        try {
            Certificate[] peerCertificates = handshakeCompletedEvent.getPeerCertificates();
            for (Certificate certificate : peerCertificates) {
                // The cast assumes the peer sends X.509 certificates.
                X509Certificate x509Certificate = (X509Certificate)certificate;
                peerCertificateChain.add(x509Certificate);
            }
        } catch (SSLPeerUnverifiedException e) {
            // An unverified peer surfaces as an unchecked exception thrown from the callback.
            throw new RuntimeException(e);
        }
    }
}
