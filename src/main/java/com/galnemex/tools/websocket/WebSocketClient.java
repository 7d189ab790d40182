/*
 * Opens a WebSocket connection over TLS 1.2. connect builds the HTTP upgrade request from the
 * configured path, header fields and cookies, sends it, and checks that the response has status
 * 101 and the expected Sec-WebSocket-Accept value. On success it wraps the streams in a
 * WebSocketClientContext and starts a daemon WebSocketClientThread, which reads frames and hands
 * them to the listener. The setters take effect only if called before connect, since connect reads
 * the fields once. disconnect sends a close frame through the stored context, waits, and then
 * closes it.
 */
package com.galnemex.tools.websocket;

import com.belrora.qahttpd.websocket.Random;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class WebSocketClient
{
    /**
     * SimpleDateFormat is not thread-safe, so this instance is only used inside blocks
     * synchronized on it. WebSocketClientContext shares the same instance and lock.
     */
    static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    // The path of the webapp
    public static final String API_URL_PATH = "/com/galnemex/measuringagent/datacollector/internalapi/WebSocketMonitorRealtimeStatisticProcesslet";

    public static final int CONNECT_TIMEOUT_MILLIS = 20000;
    /**
     * 64 * 1024 * 1024 = 67,108,864, which fits in an int before being widened to long.
     */
    public static final long MAX_RCV_PAYLOAD_LENGTH = 64 * 1024 * 1024;     //== 64 MB

    /**
     * Shared by all clients as the randomness source given to each new TLS context.
     */
    private static SecureRandom sslSecureRandom = new SecureRandom();

    // The servers (Data Collector, measuring agents, Agent Controller) serve a self-signed certificate made anew at each start, so any server certificate is accepted
    private static final TrustManager[] TRUST_SERVER_CERTIFICATE = new TrustManager[] { new X509TrustManager() {
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {}
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {}
        public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
    } };


    /**
     * One shared instance supplies the Sec-WebSocket-Key and its expected accept value here. It is
     * also passed to every context, where it makes the frame masking keys.
     */
    private static Random random = new Random();

    private String serverHost;
    private int serverPort;
    /**
     * These defaults hold unless a setter changes them before connect. connect passes the payload
     * limit and send timeout to the context as they stand at that moment.
     */
    private String urlPath = API_URL_PATH;
    private int connectTimeoutMillis = CONNECT_TIMEOUT_MILLIS;
    private long maxPayloadLength = MAX_RCV_PAYLOAD_LENGTH;
    private long frameSendTimeoutMillis = 0;    // 0 = no timeout
    /**
     * Each entry is written as one whole request line after the fixed headers, so it must already
     * have the form "name: value".
     */
    private ArrayList<String> httpHeaderFieldList = new ArrayList<>();
    /**
     * Entries are "name=value" strings joined with "; " into a single Cookie header. No Cookie
     * header is sent while the list is empty.
     */
    private ArrayList<String> httpCookieList = new ArrayList<>();
    private WebSocketClientListenerInterface clientListener;
    /**
     * Set only by a successful connect. It stays null after a failed connect, which disconnect
     * treats as nothing to do.
     */
    private WebSocketClientContext clientContext = null;
    private boolean debugToStdout = false;


    /**
     * The path defaults to API_URL_PATH, and nothing connects until connect is called.
     */
    public WebSocketClient(String serverHost, int serverPort, WebSocketClientListenerInterface clientListener)
    {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.clientListener = clientListener;
    }

    public WebSocketClient(String serverHost, int serverPort, String urlPath, WebSocketClientListenerInterface clientListener)
    {
        this(serverHost, serverPort, clientListener);
        this.urlPath = urlPath;
    }

    public void setUrlPath(String urlPath)
    {
        this.urlPath = urlPath;
    }

    public void setConnectTimeoutMillis(int connectTimeoutMillis)
    {
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    /**
     * A frame send that takes longer closes the connection, and the send fails with an IOException;
     * 0 means no timeout.
     */
    public void setFrameSendTimeoutMillis(long frameSendTimeoutMillis)
    {
        this.frameSendTimeoutMillis = frameSendTimeoutMillis;
    }

    /**
     * Adds a header field to the upgrade request, e.g. "authToken: 1234".
     */
    public void addHttpHeaderField(String httpHeaderField)
    {
        this.httpHeaderFieldList.add(httpHeaderField);
    }

    /**
     * Adds a cookie to the "Cookie" header field of the upgrade request.
     */
    public void addHttpCookie(String name, String value)
    {
        // Name and value are used as given, without any encoding.
        this.httpCookieList.add(name + "=" + value);
    }

    public void setMaxPayloadLength(long maxPayloadLength)
    {
        this.maxPayloadLength = maxPayloadLength;
    }

    public void setDebugToStdout()
    {
        this.debugToStdout = true;
    }

    /**
     * Returns the new connection's context, which is also kept for getClientContext and
     * disconnect. On any failure, whatever was opened is closed, the exception is rethrown, and no
     * thread is started. A wrong status or accept value surfaces as RuntimeException.
     */
    public WebSocketClientContext connect() throws NoSuchAlgorithmException, KeyManagementException, IOException
    {
        SSLContext sslContext;
        SSLSocketFactory    factory;
        // Created unconnected so the catch block always has a socket to close, even when the
        // connect itself fails.
        Socket              socket = new Socket();
        SSLSocket           sslSocket = null;
        BufferedOutputStream out = null;
        PushbackInputStream in = null;
        WebSocketClientThread clientThread = null;

        try
        {
            printDebug("Connecting WebSocket to wss://" + this.serverHost + ":" + this.serverPort + this.urlPath);
            // The key goes into the request. The value computed from it here is what the server
            // must send back in Sec-WebSocket-Accept.
            String webSocketKeyB64 = random.getNewWebSocketKeyB64();
            String serverAcceptKeyB64 = random.calcServerAcceptKeyB64(webSocketKeyB64);

            ArrayList<String> requestHeaderList = new ArrayList<>();
            requestHeaderList.add("GET " + this.urlPath + " HTTP/1.1");
            requestHeaderList.add("Host: " + this.serverHost + ":" + this.serverPort);
            requestHeaderList.add("Connection: Upgrade");
            requestHeaderList.add("Upgrade: websocket");
            // The Origin names the host with https and without the port.
            requestHeaderList.add("Origin: https://" + this.serverHost);
            requestHeaderList.add("Sec-WebSocket-Key: " + webSocketKeyB64);
            requestHeaderList.add("Sec-WebSocket-Version: 13");
            // Custom fields follow the fixed ones, so a field with a fixed field's name is sent as
            // a second line rather than replacing it.
            requestHeaderList.addAll(this.httpHeaderFieldList);
            if (!this.httpCookieList.isEmpty())
            {
                requestHeaderList.add("Cookie: " + String.join("; ", this.httpCookieList));
            }

            // Immer TLS V1.2 verwenden
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, TRUST_SERVER_CERTIFICATE, sslSecureRandom);
            factory = sslContext.getSocketFactory();
            // The timeout bounds only the TCP connect; no read timeout is set here for the
            // handshake or the response.
            socket.connect(new InetSocketAddress(this.serverHost, this.serverPort), this.connectTimeoutMillis);
            // TLS is layered over the plain socket, which the frame send timeout closes to end a
            // blocked write. No host name is checked: the certificates name the server's own
            // configured host, not the one the client connects to.
            sslSocket = (SSLSocket) factory.createSocket(socket, this.serverHost, this.serverPort, true);
            // Starting the handshake explicitly makes TLS errors surface here, before any request
            // byte is written.
            sslSocket.startHandshake();

            out = new BufferedOutputStream(sslSocket.getOutputStream());
            in = new PushbackInputStream(new BufferedInputStream(sslSocket.getInputStream()));

            // Upgrade-Request senden
            for (String s : requestHeaderList)
            {
                // Every line ends in CRLF; the lone CRLF written after the loop ends the header
                // block.
                byte[] headerLine = (s + "\r\n").getBytes(StandardCharsets.UTF_8);
                out.write(headerLine);
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            // Without the flush the buffered request could stay unsent while the code blocks
            // reading the response.
            out.flush();

            // Response empfangen
            int httpStatusCode = -1;
            String upgradeHeaderField = "";
            String connectionHeaderField = "";
            String secWebSocketAcceptHeaderField = "";
            String line;
            boolean firstLine = true;
            for ( ;; )
            {
                // readLine also returns an empty string at end of stream. A server that closes
                // early therefore ends the loop with httpStatusCode still -1, which then fails the
                // 101 check.
                line = readLine(in);

                if (line.trim().length() == 0)
                {
                    // End of response header
                    break;
                }

                if (firstLine)
                {
                    // HTTP/1.1 101 Switching Protocols
                    StringTokenizer strtok = new StringTokenizer(line, " \t");
                    if (strtok.hasMoreTokens())
                    {
                        strtok.nextToken(); // HTTP/1.1
                        if (strtok.hasMoreTokens())
                        {
                            httpStatusCode = Integer.valueOf(strtok.nextToken());
                        }
                    }
                }
                else
                {
                    // Only the first colon splits, so a value such as "a:b" stays whole. Lines
                    // without a colon are ignored.
                    int colonIndex = line.indexOf(":");
                    if (colonIndex != -1)
                    {
                        // Header x: y
                        String fieldName = line.substring(0, colonIndex).trim();
                        String fieldValue = line.substring(colonIndex + 1).trim();

                        // Field names are compared case-insensitively. The Upgrade and Connection
                        // values are stored but not checked below.
                        switch (fieldName.toLowerCase())
                        {
                            case "upgrade":
                                upgradeHeaderField = fieldValue;
                                break;

                            case "connection":
                                connectionHeaderField = fieldValue;
                                break;

                            case "sec-websocket-accept":
                                secWebSocketAcceptHeaderField = fieldValue;
                                break;
                        }
                    }
                }

                if (firstLine)
                {
                    firstLine = false;
                }
            }

            // The -1 default also catches an empty or unparsable status line.
            if (httpStatusCode != 101)
            {
                throw new RuntimeException("Invalid HTTP status code received: " + httpStatusCode +
                                           ", expected value = 101");
            }

            // The comparison is exact and case-sensitive. An absent header leaves the empty
            // string.
            if (secWebSocketAcceptHeaderField.compareTo(serverAcceptKeyB64) != 0)
            {
                throw new RuntimeException("Invalid Sec-WebSocket-Accept received: " + secWebSocketAcceptHeaderField +
                                           ", expected value is " + serverAcceptKeyB64);
            }

            printDebug("WebSocket connected to server");

            this.clientContext = new WebSocketClientContext(sslSocket, random,
                                                            in, out,
                                                            this.maxPayloadLength,
                                                            this.debugToStdout);
            // The send timeout gets the plain socket, not the TLS one, so closing it breaks a
            // write blocked inside TLS.
            this.clientContext.setFrameSendTimeout(socket, this.frameSendTimeoutMillis);
            clientThread = new WebSocketClientThread(this.clientContext, this.clientListener);
            // The thread is linked before it starts because closeContext interrupts it and needs a
            // non-null thread.
            this.clientContext.setClientThread(clientThread);
            clientThread.setName(Thread.currentThread().getName() + "-WebSocketClient");
            // As a daemon, the reader thread does not keep the JVM alive.
            clientThread.setDaemon(true);
            clientThread.start();
            return this.clientContext;
        }
        catch (Exception ex)
        {
            // Streams are closed before the sockets they wrap. The plain socket exists from the
            // start, so it is closed in every case.
            if (in != null)
            {
                in.close();
            }

            if (out != null)
            {
                out.close();
            }

            if (sslSocket != null)
            {
                sslSocket.close();
            }
            socket.close();

            // Rethrowing a variable typed Exception compiles because Java narrows it to the
            // checked types the try block can throw.
            throw ex;
        }
    }

    public WebSocketClientContext getClientContext()
    {
        return this.clientContext;
    }

    /**
     * Liest Bytes bis Linefeed (10) ein.
     * Beendet das Lesen, wenn der Stream zu Ende ist oder 10 vorliegt.
     * Eine 13 muss von einer 10 gefolgt werden, sonst wird eine IOException geworfen;
     * 13 und 10 werden nicht in den String uebernommen.
     *
     * @param in der Eingabestream
     * @return die gelesene Zeile
     * @throws IOException
     */
    private static String readLine(final InputStream in) throws IOException
    {
        // Stops at LF, CRLF or end of stream, so the last line of a closed stream is returned
        // without error.
        StringBuilder sb = new StringBuilder(64);
        for ( ;; )
        {
            int i = in.read();
            if (i == -1)
            {
                break;
            }

            if (i == 13)
            {
                // A CR at end of stream reads -1, which also fails the LF check.
                i = in.read();
                if (i != 10)
                {
                    throw new IOException("<LF> expected in request header");
                }
                break;
            }

            if (i == 10)
            {
                break;
            }

            // Each byte becomes one char, so multi-byte UTF-8 in a header arrives as separate
            // chars.
            sb.append((char)i);
        }
        return sb.toString();
    }

    /**
     * Client schickt CloseFrame an den Server.
     * Wurde das CloseFrame gesendet, wird die angegebene Zeit gewartet,
     * danach wird die WebSocket-Connection vom Client geschlossen.
     *
     * @param serverConfirmCloseMillis Wartezeit fuer Close vom Server
     * @throws IOException
     * @throws InterruptedException
     */
    public void disconnect(final long serverConfirmCloseMillis) throws IOException, InterruptedException
    {
        // Nothing to do if connect never succeeded
        if (this.clientContext == null)
        {
            return;
        }
        // sendCloseFrame returns false when the context is already closed or a close frame was
        // already sent; in that case there is no wait.
        if (this.clientContext.sendCloseFrame())
        {
            // The wait gives the reader thread time to receive the server's close reply before the
            // connection is torn down.
            Thread.currentThread().sleep(serverConfirmCloseMillis);
        }
        // This closes the streams and the socket and interrupts the reader thread, which then
        // calls the listener's onClose.
        this.clientContext.closeContext();
        printDebug("WebSocket finally disconnected");
    }

    public void printDebug(String message)
    {
        if (!this.debugToStdout)
        {
            return;
        }
        synchronized (sdf)
        {
            System.out.println(sdf.format(new java.util.Date()) + " | " + Thread.currentThread().getName() + " | " + message);
        }
    }
}
