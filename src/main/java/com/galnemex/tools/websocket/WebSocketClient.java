package com.galnemex.tools.websocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * WebSocket client over TLS (wss). connect() opens the connection and starts a daemon reader
 * thread that passes the received messages to the listener.<br>
 * The servers this client talks to (measuring agents, cluster controllers, agent controllers)
 * create a new self-signed certificate at each start, so every server certificate is accepted and
 * the host name is not checked.
 */
public class WebSocketClient
{
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 20000;
    // Maximum payload of a received frame and of a received (fragmented) message
    private static final long MAX_RECEIVE_PAYLOAD_LENGTH = 512L * 1024L * 1024L;
    // RFC 6455: appended to the key to calculate the Sec-WebSocket-Accept value
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private static final SecureRandom secureRandom = new SecureRandom();

    private final String serverHost;
    private final int serverPort;
    private final String urlPath;
    private final WebSocketClientListenerInterface clientListener;
    private int connectTimeoutMillis = DEFAULT_CONNECT_TIMEOUT_MILLIS;
    private long frameSendTimeoutMillis = 0;    // 0 = no timeout
    private final ArrayList<String> httpHeaderFieldList = new ArrayList<>();
    private final LinkedHashMap<String, String> httpCookieMap = new LinkedHashMap<>();
    private volatile WebSocketClientContext clientContext = null;

    /**
     * @param urlPath path of the WebSocket endpoint, e.g. "/AgentApi"
     */
    public WebSocketClient(String serverHost, int serverPort, String urlPath, WebSocketClientListenerInterface clientListener)
    {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.urlPath = urlPath;
        this.clientListener = clientListener;
    }

    /**
     * Limits the TCP connect, the TLS handshake and the wait for the upgrade response, each.
     */
    public void setConnectTimeoutMillis(int connectTimeoutMillis)
    {
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    /**
     * A frame send that takes longer fails with an IOException and closes the connection. 0 means
     * no timeout.
     */
    public void setFrameSendTimeoutMillis(long frameSendTimeoutMillis)
    {
        this.frameSendTimeoutMillis = frameSendTimeoutMillis;
    }

    /**
     * Adds a header field to the upgrade request.
     *
     * @param httpHeaderField e.g. "authToken: 1234"
     * @throws IllegalArgumentException if the field has no name or contains a line break
     */
    public void addHttpHeaderField(String httpHeaderField)
    {
        if (httpHeaderField.indexOf(':') < 1 || httpHeaderField.indexOf('\r') != -1 || httpHeaderField.indexOf('\n') != -1)
        {
            throw new IllegalArgumentException("Invalid HTTP header field: " + httpHeaderField);
        }
        this.httpHeaderFieldList.add(httpHeaderField);
    }

    /**
     * Adds a cookie to the "Cookie" header field of the upgrade request. A cookie of the same name
     * is replaced.
     */
    public void addHttpCookie(String name, String value)
    {
        this.httpCookieMap.put(name, value);
    }

    /**
     * Opens the TLS connection, sends the upgrade request and checks the response, then starts the
     * reader thread, which calls onOpen first. On a failure everything opened so far is closed.
     *
     * @throws IOException also if the server does not accept the upgrade (HTTP status other than 101)
     */
    public WebSocketClientContext connect() throws NoSuchAlgorithmException, KeyManagementException, IOException
    {
        Socket plainSocket = new Socket();
        SSLSocket sslSocket = null;
        try
        {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { new AcceptAllTrustManager() }, secureRandom);

            plainSocket.connect(new InetSocketAddress(this.serverHost, this.serverPort), this.connectTimeoutMillis);
            // Layered over the plain socket, which can be closed to abort blocked I/O. The host is
            // passed for the server name indication.
            sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(plainSocket, this.serverHost, this.serverPort, true);
            sslSocket.setSoTimeout(this.connectTimeoutMillis);
            sslSocket.startHandshake();

            BufferedOutputStream out = new BufferedOutputStream(sslSocket.getOutputStream());
            // The reader thread reads the frames from this stream, including any frame that
            // follows the upgrade response directly.
            PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(sslSocket.getInputStream()));

            byte[] webSocketKey = new byte[16];
            secureRandom.nextBytes(webSocketKey);
            String webSocketKeyB64 = Base64.getEncoder().encodeToString(webSocketKey);
            String expectedAcceptKeyB64 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((webSocketKeyB64 + WEBSOCKET_GUID).getBytes(StandardCharsets.UTF_8)));

            StringBuilder request = new StringBuilder(512);
            request.append("GET ").append(this.urlPath).append(" HTTP/1.1\r\n");
            request.append("Host: ").append(this.serverHost).append(":").append(this.serverPort).append("\r\n");
            request.append("Connection: Upgrade\r\n");
            request.append("Upgrade: websocket\r\n");
            request.append("Origin: https://").append(this.serverHost).append("\r\n");
            request.append("Sec-WebSocket-Key: ").append(webSocketKeyB64).append("\r\n");
            request.append("Sec-WebSocket-Version: 13\r\n");
            for (String httpHeaderField : this.httpHeaderFieldList)
            {
                request.append(httpHeaderField).append("\r\n");
            }
            if (!this.httpCookieMap.isEmpty())
            {
                request.append("Cookie: ");
                String separator = "";
                for (Map.Entry<String, String> cookie : this.httpCookieMap.entrySet())
                {
                    request.append(separator).append(cookie.getKey()).append("=").append(cookie.getValue());
                    separator = "; ";
                }
                request.append("\r\n");
            }
            request.append("\r\n");
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();

            // e.g. "HTTP/1.1 101 Switching Protocols"
            String statusLine = readLine(in);
            String[] statusLineTokens = statusLine.trim().split("[ \t]+");
            int httpStatusCode = -1;
            if (statusLineTokens.length >= 2 && statusLineTokens[0].toUpperCase().startsWith("HTTP/"))
            {
                try
                {
                    httpStatusCode = Integer.parseInt(statusLineTokens[1]);
                }
                catch (NumberFormatException nex)
                {
                    // reported below
                }
            }
            String secWebSocketAccept = "";
            String line;
            while ((line = readLine(in)).length() > 0)
            {
                int colonIndex = line.indexOf(':');
                if (colonIndex != -1 && line.substring(0, colonIndex).trim().equalsIgnoreCase("Sec-WebSocket-Accept"))
                {
                    secWebSocketAccept = line.substring(colonIndex + 1).trim();
                }
            }
            if (httpStatusCode != 101)
            {
                throw new IOException("WebSocket upgrade to wss://" + this.serverHost + ":" + this.serverPort + this.urlPath + " refused: " + statusLine);
            }
            if (!secWebSocketAccept.equals(expectedAcceptKeyB64))
            {
                throw new IOException("Invalid Sec-WebSocket-Accept received: " + secWebSocketAccept + ", expected value is " + expectedAcceptKeyB64);
            }

            // The connect timeout does not apply to the connection itself.
            sslSocket.setSoTimeout(0);

            WebSocketClientContext newClientContext = new WebSocketClientContext(plainSocket, sslSocket, in, out, secureRandom, this.frameSendTimeoutMillis, MAX_RECEIVE_PAYLOAD_LENGTH);
            // The thread is set on the context before the start, because closing the context
            // interrupts it.
            WebSocketClientThread clientThread = new WebSocketClientThread(newClientContext, this.clientListener);
            newClientContext.setClientThread(clientThread);
            clientThread.setName(Thread.currentThread().getName() + "-WebSocketClient");
            // Daemon, so an open connection does not keep the JVM alive.
            clientThread.setDaemon(true);
            this.clientContext = newClientContext;
            clientThread.start();
            return newClientContext;
        }
        catch (Exception ex)
        {
            plainSocket.close();
            if (sslSocket != null)
            {
                sslSocket.close();
            }
            throw ex;
        }
    }

    /**
     * Reads up to LF; a CR before it is dropped. At the end of the stream the line read so far is
     * returned, so an empty line ends the header.
     */
    private static String readLine(InputStream in) throws IOException
    {
        StringBuilder sb = new StringBuilder(64);
        while (true)
        {
            int i = in.read();
            if (i == -1 || i == '\n')
            {
                break;
            }
            if (i != '\r')
            {
                sb.append((char) i);
            }
        }
        return sb.toString();
    }

    /**
     * Sends a close frame to the server and waits up to serverConfirmCloseMillis for the server's
     * close frame (or the end of the connection), then closes the connection. Does nothing if not
     * connected. Can also be called from a listener callback; then it does not wait.
     */
    public void disconnect(long serverConfirmCloseMillis) throws IOException, InterruptedException
    {
        WebSocketClientContext context = this.clientContext;
        if (context == null)
        {
            return;
        }
        try
        {
            if (context.sendCloseFrame())
            {
                Thread readerThread = context.getClientThread();
                if (readerThread != Thread.currentThread())
                {
                    readerThread.join(serverConfirmCloseMillis);
                }
            }
        }
        finally
        {
            context.closeContext();
        }
    }

    /**
     * Trusts every server certificate and checks no host name.
     */
    private static class AcceptAllTrustManager extends X509ExtendedTrustManager
    {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
        {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
        {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
        {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
        {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }
}
