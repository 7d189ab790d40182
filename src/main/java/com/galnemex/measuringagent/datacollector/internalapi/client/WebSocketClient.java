package com.galnemex.measuringagent.datacollector.internalapi.client;

import com.belrora.qahttpd.websocket.Random;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;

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
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class WebSocketClient
{
    /**
     * SimpleDateFormat is not thread-safe, yet this one instance is shared by every client,
     * context and reader thread that prints debug output.
     */
    static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    // The path of the webapp
    public static final String API_URL_PATH = "/com/galnemex/measuringagent/datacollector/internalapi/WebSocketMonitorRealtimeStatisticProcesslet";

    public static final int CONNECT_TIMEOUT_MILLIS = 20000;
    /**
     * Upper bound on a received frame's payload, passed to every Frame read by the reader thread;
     * 64 * 1024 * 1024 = 67108864 bytes.
     */
    public static final long MAX_RCV_PAYLOAD_LENGTH = 64 * 1024 * 1024;     //== 64 MB

    private static SecureRandom sslSecureRandom = new SecureRandom();


    /**
     * One shared instance supplies the handshake key and every frame's masking key for all clients
     * in this process.
     */
    private static Random random = new Random();

    private String serverHost;
    private int serverPort;
    private String urlPath = API_URL_PATH;
    private int connectTimeoutMillis = CONNECT_TIMEOUT_MILLIS;
    private long maxPayloadLength = MAX_RCV_PAYLOAD_LENGTH;
    private WebSocketClientListenerInterface clientListener;
    private WebSocketClientContext clientContext = null;
    private MeasuringAgentContext measuringAgentContext = null;
    private boolean debugToStdout = false;


    public WebSocketClient(String serverHost, int serverPort, WebSocketClientListenerInterface clientListener)
    {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.clientListener = clientListener;
    }

    public void setUrlPath(String urlPath)
    {
        this.urlPath = urlPath;
    }

    public void setConnectTimeoutMillis(int connectTimeoutMillis)
    {
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    public void setMaxPayloadLength(long maxPayloadLength)
    {
        this.maxPayloadLength = maxPayloadLength;
    }

    public void setDebugToStdout()
    {
        this.debugToStdout = true;
    }

    public void setMeasuringAgentContext(MeasuringAgentContext measuringAgentContext)
    {
        this.measuringAgentContext = measuringAgentContext;
    }

    /**
     * Opens a TLS socket, performs the WebSocket upgrade handshake, then starts a daemon reader
     * thread. On any failure the streams and socket opened so far are closed and the exception is
     * rethrown, so no half-open connection is kept. Each successful call replaces the context
     * returned by getClientContext.
     */
    public WebSocketClientContext connect() throws NoSuchAlgorithmException, KeyManagementException, IOException
    {
        SSLContext sslContext;
        SSLSocketFactory    factory;
        SSLSocket           sslSocket = null;
        BufferedOutputStream out = null;
        PushbackInputStream in = null;
        WebSocketClientThread clientThread = null;

        try
        {
            printDebug("Connecting WebSocket to wss://" + this.serverHost + ":" + this.serverPort + this.urlPath);
            String webSocketKeyB64 = random.getNewWebSocketKeyB64();
            // The expected Sec-WebSocket-Accept value is derived from the key before sending, so
            // the reply can be checked against it after the headers are read.
            String serverAcceptKeyB64 = random.calcServerAcceptKeyB64(webSocketKeyB64);

            ArrayList<String> requestHeaderList = new ArrayList<>();
            requestHeaderList.add("GET " + this.urlPath + " HTTP/1.1");
            requestHeaderList.add("Host: " + this.serverHost + ":" + this.serverPort);
            requestHeaderList.add("Connection: Upgrade");
            requestHeaderList.add("Upgrade: websocket");
            // Origin always uses https and omits the port, unlike the Host header.
            requestHeaderList.add("Origin: https://" + this.serverHost);
            requestHeaderList.add("Sec-WebSocket-Key: " + webSocketKeyB64);
            requestHeaderList.add("Sec-WebSocket-Version: 13");

            // Immer TLS V1.2 verwenden
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, DataCollectorApiHttpClient.TRUST_DATA_COLLECTOR_CERTIFICATE, sslSecureRandom);
            factory = sslContext.getSocketFactory();
            sslSocket = (SSLSocket) factory.createSocket();
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            // Turns on host name checking against the certificate; without it any certificate
            // trusted by the store would be accepted for any host.
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParameters);
            // The timeout bounds only the TCP connect; the TLS handshake and the header reads
            // below have no timeout of their own.
            sslSocket.connect(new InetSocketAddress(this.serverHost, this.serverPort), this.connectTimeoutMillis);
            sslSocket.startHandshake();

            // The input is wrapped in a PushbackInputStream because the reader thread builds
            // frames directly from it after the handshake.
            out = new BufferedOutputStream(sslSocket.getOutputStream());
            in = new PushbackInputStream(new BufferedInputStream(sslSocket.getInputStream()));

            // Upgrade-Request senden
            for (String s : requestHeaderList)
            {
                byte[] headerLine = (s + "\r\n").getBytes(StandardCharsets.UTF_8);
                out.write(headerLine);
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            out.flush();

            // Response empfangen
            int httpStatusCode = -1;
            String upgradeHeaderField = "";
            String connectionHeaderField = "";
            String secWebSocketKeyHeaderField = "";
            String line;
            boolean firstLine = true;
            for ( ;; )
            {
                // At end of stream readLine returns an empty string, which also ends the loop; the
                // status check below then fails with -1.
                line = readLine(in);

                if (line.trim().length() == 0)
                {
                    // End of response header
                    break;
                }

                // Only the status line is tokenised; a non-numeric second token throws
                // NumberFormatException, which the catch block handles like any failure.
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
                    int colonIndex = line.indexOf(":");
                    if (colonIndex != -1)
                    {
                        // Header x: y
                        String fieldName = line.substring(0, colonIndex).trim();
                        String fieldValue = line.substring(colonIndex + 1).trim();

                        // Header names are matched case-insensitively. If a header repeats, the
                        // last value wins.
                        switch (fieldName.toLowerCase())
                        {
                            case "upgrade":
                                upgradeHeaderField = fieldValue;
                                break;

                            case "connection":
                                connectionHeaderField = fieldValue;
                                break;

                            case "sec-websocket-accept":
                                secWebSocketKeyHeaderField = fieldValue;
                                break;
                        }
                    }
                }

                if (firstLine)
                {
                    firstLine = false;
                }
            }

            // Upgrade and Connection values are collected but not checked; only the status code
            // and the accept key decide success.
            if (httpStatusCode != 101)
            {
                throw new RuntimeException("Invalid HTTP status code received: " + httpStatusCode +
                                           ", expected value = 101");
            }

            if (secWebSocketKeyHeaderField.compareTo(serverAcceptKeyB64) != 0)
            {
                throw new RuntimeException("Invalid Sec-WebSocket-Accept received: " + secWebSocketKeyHeaderField +
                                           ", expected value is " + serverAcceptKeyB64);
            }

            printDebug("WebSocket connected to server");

            this.clientContext = new WebSocketClientContext(sslSocket, random,
                                                            in, out,
                                                            this.maxPayloadLength,
                                                            this.debugToStdout);
            // The context must exist before the thread, and the thread must be set on the context
            // before start, because closeContext interrupts it.
            clientThread = new WebSocketClientThread(this.clientContext, this.clientListener, this.measuringAgentContext);
            this.clientContext.setClientThread(clientThread);
            clientThread.setName(Thread.currentThread().getName() + "-WebSocketClient");
            // Daemon, so an open connection does not keep the JVM alive.
            clientThread.setDaemon(true);
            clientThread.start();
            return this.clientContext;
        }
        catch (Exception ex)
        {
            // Streams are closed before the socket; when any of them is null, that step is
            // skipped.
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
        if (this.clientContext.sendCloseFrame())
        {
            // The fixed sleep gives the server time to answer the close frame; the reader thread
            // may end the connection earlier.
            Thread.currentThread().sleep(serverConfirmCloseMillis);
        }
        this.clientContext.closeContext();
        printDebug("WebSocket finally disconnected");
    }

    public void printDebug(String message)
    {
        if (!this.debugToStdout)
        {
            return;
        }
        System.out.println(this.sdf.format(new java.util.Date()) + " | " + Thread.currentThread().getName() + " | " + message);
    }
}
