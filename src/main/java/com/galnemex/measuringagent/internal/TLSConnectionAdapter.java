/*
 * Accepts TLS client connections for QAHTTPd. init opens an SSLServerSocket from the adapter's
 * factory, port, backlog and optional bind address, and limits it to TLSv1.2. getNextConnection
 * blocks on accept, runs the httpd context's accept check, sets a read timeout and wraps the
 * socket in an HTTPdConnection. init must run first, because it sets the socket and context the
 * other methods use.
 */
package com.galnemex.measuringagent.internal;

import com.belrora.qahttpd.HTTPdConnection;
import com.belrora.qahttpd.HTTPdConnectionAdapterInterface;
import com.belrora.qahttpd.HTTPdConnectionList;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.QAHTTPdIpPortAdapter;
import com.belrora.qahttpd.QAHTTPdProperties;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * TLS Connection Adapter
 */
public class TLSConnectionAdapter implements HTTPdConnectionAdapterInterface {
	private QAHTTPdContext httpdContext;
	private QAHTTPdIpPortAdapter ipPortAdapter;
	private HTTPdConnectionList connectionList;
	private QAHTTPdProperties httpdProperties;
	private HTTPdLogAdapterInterface log;
	private SSLServerSocket sslServerSocket = null;

	// Enabled Protocols, limit to TLS version 1.2
	private static final String[] ENABLED_SSL_PROTOCOLS = new String[] { "TLSv1.2" };

	/**
	 * Get connection adapter protocol
	 */
	@Override
	public int getProtocol() {
		return PROTOCOL_HTTPS;
	}

	/**
	 * Initialize connection adapter
	 */
	@Override
	public void init(QAHTTPdContext httpdContext, //
			QAHTTPdIpPortAdapter ipPortAdapter, //
			HTTPdConnectionList connectionList) throws IOException {
		this.httpdContext = httpdContext;
		this.ipPortAdapter = ipPortAdapter;
		this.ipPortAdapter.getConfigArgs();
		this.connectionList = connectionList;
		this.httpdProperties = httpdContext.getProperties();
		this.log = httpdProperties.getLogAdapter();

		// Secure ephemeral Diffie-Hellman cipher suites require big prime numbers
		System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");

		SSLServerSocketFactory sslServerSocketfactory = ipPortAdapter.getSslServerSocketFactory();

		this.log.message(7,
				HTTPdConnectionAdapterInterface.protocolToString(this.getProtocol()) + " server starting at port "
						+ ipPortAdapter.getInternalServerPort());

		// Without a bind address, the two-argument factory call listens on all local addresses.
		if (ipPortAdapter.getBindAddress() == null) {
			sslServerSocket = (SSLServerSocket) sslServerSocketfactory.createServerSocket(
					ipPortAdapter.getInternalServerPort(), //
					ipPortAdapter.getServerBacklog());
		} else {
			sslServerSocket = (SSLServerSocket) sslServerSocketfactory.createServerSocket(
					ipPortAdapter.getInternalServerPort(), //
					ipPortAdapter.getServerBacklog(), //
					ipPortAdapter.getBindAddress());
		}
		// Applies to every socket accepted afterwards.
		sslServerSocket.setEnabledProtocols(ENABLED_SSL_PROTOCOLS);
		
		this.log.message(4,
				HTTPdConnectionAdapterInterface.protocolToString(this.getProtocol()) + " server listening on port "
						+ ipPortAdapter.getInternalServerPort());
	}

	/**
	 * Get next connection
	 */
	@Override
	public HTTPdConnection getNextConnection() throws IOException {
		// Blocks until a client connects; the TLS handshake itself happens on the socket's first
		// I/O.
		SSLSocket sslSocket = (SSLSocket) sslServerSocket.accept();

		// verify accept from socket
		if (verifySocketAccept(sslSocket) == false) {
			// verify failed
			return null;
		}

		// Converts seconds to milliseconds, e.g. 30 gives 30000; a read blocking longer throws
		// SocketTimeoutException.
		sslSocket.setSoTimeout(1000 * httpdProperties.getClientConnectionReadTimeoutSeconds());

		// create HTTPdConnection for TLS
		HTTPdConnection httpdConnection = new HTTPdConnection(//
				connectionList, sslSocket, //
				this.getProtocol(), //
				ipPortAdapter.getExternalServerPort(), //
				ipPortAdapter.getInternalServerPort(), //
				System.currentTimeMillis(), httpdContext);

		log.message(4,
				HTTPdConnectionAdapterInterface.protocolToString(this.getProtocol()) + " client connected from "
						+ httpdConnection.getRemoteAddress() + " : " + httpdConnection.getRemotePort());

		return httpdConnection;
	}

	/**
	 * Verify socket accept
	 */
	@Override
	public boolean verifySocketAccept(Socket s) {
		return httpdContext.verifySocketAccept(s);
	}

	/**
	 * Shutdown
	 */
	@Override
	public void shutdown() throws IOException {
		// Closing the socket also makes a concurrent accept in getNextConnection fail with a
		// SocketException.
		sslServerSocket.close();
	}
}
