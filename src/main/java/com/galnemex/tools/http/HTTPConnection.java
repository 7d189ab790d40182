/*
 * Holds one client connection to a single protocol, host and port, and opens it either as a plain
 * TCP socket or as an SSL socket. A pool constructs it, copies its outbound-address and SSL
 * settings in through the setters, then calls connectHTTP or connectHTTPS. That call opens the
 * socket, records timing costs and wraps the socket streams in byte-counting streams that report
 * to that same pool. Callers read through the pushback stream and write through the buffered
 * output stream, while the pool flips the in-use flag and reuse counter to lend the connection out
 * again. disconnect closes the socket and both streams, so it needs a prior successful connect
 * matching the protocol; until then those fields are null.
 */
package com.galnemex.tools.http;

import com.galnemex.tools.crypto.EncryptedSocket;
import com.galnemex.tools.crypto.EncryptedSocketHandshakeTimeoutException;
import com.galnemex.tools.lib.BufferedByteCountInputStream;
import com.galnemex.tools.lib.BufferedByteCountOutputStream;
import com.galnemex.tools.lib.ParseURL;
import com.galnemex.tools.lib.TCPSocket;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

class HTTPConnection
	{
	// Common
	private final HTTPConnectionPool	httpConnectionPool;
	private final HTTPClientContext	httpClientContext;
	/**
	 * Both constructors leave this as exactly "http" or "https"; disconnect and the pool's connect
	 * step switch on that value.
	 */
	private final String					protocol;
	private final String					serverHost;
	private final int						serverPort;

	// SSL
	private String				limitSSLVersion	 	= null;
	private InetAddress		localOutboundAddress = null;
	private KeyManager[]	   clientAuthKeyManagers	= null;
	private TrustManager[]	  trustManagers			= null;

	// Connection
	private Socket						socket									= null;					// protocol http
	private SSLSocket						sslSocket								= null;					// protocol https
	/**
	 * Cost fields stay -1 until a successful connect; for plain http connections sslPrepareTime
	 * and sslHandshakeTime stay -1.
	 */
	private long	  						sslPrepareTime		 					= -1;
	private long	  						tcpConnectTime			  				= -1;
	private long	  						sslHandshakeTime						= -1;
	private long							connectTimestamp						= -1;		  		// Unix timestamp at connect [milliseconds]

	// Connection Pooling
	private static volatile AtomicLong	connectionIdCounter			  		= new AtomicLong();
	private volatile long					connectionId;
	/**
	 * Volatile so that a flag written by one thread through the pool is visible to another thread
	 * reading isInUse.
	 */
	private volatile boolean            inUse									= false;
	private volatile AtomicInteger	  	reuseCount			  					= new AtomicInteger();

	// I/O Streams
	private PushbackInputStream		  pushbackInputStream					  = null;
	private BufferedByteCountOutputStream		bufferedByteCountOutputStream	= null;
	
	// +---------------------------------------------------------+
	// | Create a connection (this can be done by URI-String too)|
	// +---------------------------------------------------------+
	HTTPConnection(HTTPConnectionPool httpConnectionPool,
				   String url) throws MalformedURLException // can be url = "http://server.local:80" or "http://server.local" or "server.local:80"
		{
		this.httpConnectionPool=httpConnectionPool;
		this.httpClientContext=httpConnectionPool.getClientContext();

		// Parse URL
		ParseURL parseURL=new ParseURL(url);

		this.protocol=parseURL.getProtocol();
		// compareTo is exact and case-sensitive, so "HTTPS" is rejected; host and port are taken
		// as ParseURL returns them, without further checks here.
		if ((this.protocol.compareTo("http") != 0) && (this.protocol.compareTo("https") != 0)) throw new MalformedURLException("Invalid protocol");

		this.serverHost=parseURL.getHost();
		this.serverPort=parseURL.getPort();

		// Increment internal connection id
		this.connectionId=HTTPConnection.connectionIdCounter.incrementAndGet();
		}
	
	// +-----------------------+
	// | Create a connection   |
	// +-----------------------+
	HTTPConnection(HTTPConnectionPool httpConnectionPool,
					String protocol,
					String serverHost,
					int serverPort) throws IllegalArgumentException
		{
		// Init vars
		this.httpConnectionPool=httpConnectionPool;
		this.httpClientContext=httpConnectionPool.getClientContext();

		// Check
		if ((protocol.compareTo("http") != 0) && (protocol.compareTo("https") != 0)) throw new IllegalArgumentException("Invalid protocol");
		// Trimming first means a whitespace-only host such as "  " is rejected too.
		if ((serverHost == null) || (serverHost.trim().length() == 0)) throw new IllegalArgumentException("Host is null or an empty string");
		// Bounds are inclusive, so ports 0 and 65535 are both accepted.
		if ((serverPort < 0) || (serverPort > 65535)) throw new IllegalArgumentException("Invalid port number: " + serverPort);

		// Values
		this.protocol=protocol;
		this.serverHost=serverHost;
		this.serverPort=serverPort;

		// Increment internal connection id
		this.connectionId=HTTPConnection.connectionIdCounter.incrementAndGet();
		}

	// +----------------------------------------------+
	// | Getter                                       |
	// +----------------------------------------------+
	String getProtocol() {return(this.protocol);}
	String getServerHost() {return(this.serverHost);}
	int getServerPort() {return(this.serverPort);}
	long getId() {return(this.connectionId);}

	// +-----------------------------------------------------+
	// | Set SSL Options                                     |
	// +-----------------------------------------------------+
	void setLimitSSLVersion(String limitSSLVersion)
		{
		// Setters only take effect if called before connectHTTPS, because their values are read
		// only while connecting.
		this.limitSSLVersion=limitSSLVersion;
		}

	void setLocalOutboundAddress(InetAddress localOutboundAddress)
		{
		this.localOutboundAddress=localOutboundAddress;
		}

	void setClientAuthKeyManagers(KeyManager[] clientAuthKeyManagers)
		{
		this.clientAuthKeyManagers=clientAuthKeyManagers;
		}

	void setTrustManager(TrustManager[] trustManagers)
		{
		this.trustManagers=trustManagers;
		}	
	
	// +-----------------------------------------------------------------+
	// | Open connection (Network call)                                  |
	// +-----------------------------------------------------------------+

	// ********
	// ** HTTP
	// ********
	void connectHTTP(int tcpConnectTimeoutMillis) throws IOException
		{
		// Connect
		TCPSocket tcpSocket=new TCPSocket(this.serverHost, this.serverPort);
		// The timeout is passed through unchanged; the pool has already rejected negative values.
		tcpSocket.setTCPConnectTimeoutMillis(tcpConnectTimeoutMillis);
		if (this.localOutboundAddress != null) tcpSocket.setLocalOutboundAddress(this.localOutboundAddress);

		// If connect throws, the timestamp, cost and stream fields keep their initial values and
		// the exception reaches the caller.
		this.socket=tcpSocket.connect();

		// Set Timestamp after successful network connect
		this.connectTimestamp=System.currentTimeMillis();

		// Store costs
		this.tcpConnectTime=tcpSocket.getTCPConnectTime();

		// Create socket input and output streams
		BufferedByteCountInputStream bufferedByteCountInputStream;
		// A positive throttle rate gives a rate-limited stream that also gets the log adapter;
		// zero or a negative rate gives an unthrottled one.
		if (this.httpClientContext.getThrottleHTTPResponseBytesPerSecond()>0) bufferedByteCountInputStream=new BufferedByteCountInputStream(this.socket.getInputStream(), this.httpClientContext.getThrottleHTTPResponseBytesPerSecond(), this.httpClientContext.getLogAdapter());
		else bufferedByteCountInputStream=new BufferedByteCountInputStream(this.socket.getInputStream());
		
		// Registering the pool here makes every byte read on this connection add to the pool's
		// received totals.
		bufferedByteCountInputStream.setCallbackInterface(this.httpConnectionPool);
		// PushbackInputStream with the default one-byte buffer lets a reader unread a single byte
		// after peeking at it.
		this.pushbackInputStream=new PushbackInputStream(bufferedByteCountInputStream);
		// Writes are counted the same way, so the pool's sent totals include this connection.
		this.bufferedByteCountOutputStream=new BufferedByteCountOutputStream(this.socket.getOutputStream());
		this.bufferedByteCountOutputStream.setCallbackInterface(this.httpConnectionPool);
		}

	// ********
	// ** HTTPS
	// ********
	void connectHTTPS(int tcpConnectTimeoutMillis,
					  int sslHandshakeTimeoutMillis) throws NoSuchAlgorithmException, KeyManagementException, SocketTimeoutException, EncryptedSocketHandshakeTimeoutException, IOException
		{
		// Connect
		EncryptedSocket encryptedSocket=new EncryptedSocket(this.serverHost, this.serverPort);
		encryptedSocket.setTCPConnectTimeoutMillis(tcpConnectTimeoutMillis);
		encryptedSocket.setSSLHandshakeTimeoutMillis(sslHandshakeTimeoutMillis);

		// Only options that were set are forwarded, leaving the rest to EncryptedSocket's own
		// handling.
		if (this.limitSSLVersion != null) encryptedSocket.setLimitSSLVersion(this.limitSSLVersion);
		if (this.localOutboundAddress != null) encryptedSocket.setLocalOutboundAddress(this.localOutboundAddress);
		if (this.clientAuthKeyManagers != null) encryptedSocket.setClientAuthKeyManagers(this.clientAuthKeyManagers);
		if (this.trustManagers != null) encryptedSocket.setTrustManager(this.trustManagers);
	
		// The returned SSLSocket carries the session whose protocol and id are reported below; the
		// prepare, TCP and handshake times are read from the helper just after.
		this.sslSocket=encryptedSocket.connect();

		// Set Timestamp after successful network connect
		this.connectTimestamp=System.currentTimeMillis();

		// Store costs
		this.sslPrepareTime=encryptedSocket.getSSLPrepareTime();
		this.tcpConnectTime=encryptedSocket.getTCPConnectTime();
		this.sslHandshakeTime=encryptedSocket.getSSLHandshakeTime();

		// Create socket input and output streams
		BufferedByteCountInputStream bufferedByteCountInputStream;
		// Same stream layering as the plain path, but over the SSL socket's streams.
		if (this.httpClientContext.getThrottleHTTPResponseBytesPerSecond()>0) bufferedByteCountInputStream=new BufferedByteCountInputStream(sslSocket.getInputStream(), this.httpClientContext.getThrottleHTTPResponseBytesPerSecond(), this.httpClientContext.getLogAdapter());
		else bufferedByteCountInputStream=new BufferedByteCountInputStream(sslSocket.getInputStream());

		bufferedByteCountInputStream.setCallbackInterface(this.httpConnectionPool);
		this.pushbackInputStream=new PushbackInputStream(bufferedByteCountInputStream);
		this.bufferedByteCountOutputStream=new BufferedByteCountOutputStream(sslSocket.getOutputStream());
		this.bufferedByteCountOutputStream.setCallbackInterface(this.httpConnectionPool);
		}

	// +----------------------------------------------------------------+
	// | I/O Streams                                                    |
	// +----------------------------------------------------------------+
	PushbackInputStream getPushbackInputStream() {return(this.pushbackInputStream);}
	/**
	 * The counting output stream is handed out typed as BufferedOutputStream, so a caller must
	 * flush before the bytes reach the socket.
	 */
	BufferedOutputStream getBufferedOutputStream() {return(this.bufferedByteCountOutputStream);}

	// +-----------------------------------------------------------------+
	// | Connect Cost Infos (this data can be retrieved after a          |
	// | successful connect)                                             |
	// +-----------------------------------------------------------------+
	public long getSSLPrepareTime() {return(this.sslPrepareTime);}
	/**
	 * Each of these returns -1 until the matching connect has succeeded.
	 */
	long getTCPConnectTime() {return(this.tcpConnectTime);}
	long getSSLHandshakeTime() {return(this.sslHandshakeTime);}

	// +-----------------------------------------------------------------+
	// | SSL Handshake: Negotiated SSL Info                              |
	// +-----------------------------------------------------------------+
	long getConnectTimestamp() {return(this.connectTimestamp);}

	/**
	 * Returns null for plain http connections and before connectHTTPS; otherwise it returns the
	 * protocol name of the negotiated session.
	 */
	String getNegotiatedSSLVersion()
		{
		if (this.sslSocket == null) return(null);
			else return(this.sslSocket.getSession().getProtocol());
		}

	byte[] getSSLSessionId()
		{
		// Same null rule as the version query; otherwise it returns the raw session id bytes.
		if (this.sslSocket == null) return(null);
			else return(this.sslSocket.getSession().getId());
		}

	// +-----------------------------------------------------------------+
	// | Close connection (Network call)                                 |
	// +-----------------------------------------------------------------+
	void disconnect() throws IOException
		{
		// Close socket
		switch (this.protocol)
			{
			// The socket is closed before its wrapper streams; a SocketException on close is
			// swallowed, while any other IOException propagates to the caller.
			case "http":
				try {this.socket.close();}
				catch (SocketException se) {}
				break;

			case "https":
				try {this.sslSocket.close();}
				catch (SocketException se) {}
				break;

			// Not reachable after either constructor's protocol check.
			default: throw new RuntimeException("Internal error: invalid protocol");
			}
		
		// Close InputStream
		try {this.pushbackInputStream.close();}
		catch (SocketException se) {}
		
		// Close OutputStream
		try {this.bufferedByteCountOutputStream.close();} 
		catch (SocketException se) {}
		}

	// +----------------------------------------------------------------+
	// | Connection Pooling                                             |
	// +----------------------------------------------------------------+
	void setInUse(boolean inUse)
		{
		// The pool writes this only while holding its list lock, so finding an idle connection and
		// claiming it happen together.
		this.inUse=inUse;
		}
	
	boolean isInUse()
		{
		return(this.inUse);
		}

	void incReuseCount()
		{
		// Counts how often the pool hands out this already-open connection: created, returned,
		// then taken twice gives 2.
		this.reuseCount.incrementAndGet();
		}
	
	int getReuseCount()
		{
		return(this.reuseCount.get());
		}
	
	// +-----------------------------------------------------------------+
	// | Debug Output                                                    |
	// +-----------------------------------------------------------------+
	void dumpToStdout()
		{
		String output;

		output=this.getClass().getSimpleName() + " " + this.protocol + "://" + this.serverHost + ":" + this.serverPort;
		output+=" | ";
		output+="connectTimestamp = " + this.connectTimestamp + ", ";
		output+="inUse = " + this.inUse + ", ";
		output+="reuseCount = " + this.reuseCount;

		System.out.println(output);
		}
	}
