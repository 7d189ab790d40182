/*
 * Provides the HTTPS listener for the embedded HTTP server by accepting TLS client sockets and
 * wrapping each one as an HTTPdConnection. init must run first: it stores the server context, port
 * adapter and connection list, then opens the SSL server socket with the adapter's port, backlog
 * and optional bind address. getNextConnection then blocks in accept, lets the server context
 * reject the socket, applies the configured read timeout and builds the connection object from the
 * shared state. shutdown closes the listening socket.
 */
package com.galnemex.measuringagent.clustercontroller;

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

public class ClusterControllerTLSConnectionAdapter implements HTTPdConnectionAdapterInterface {
	private QAHTTPdContext httpdContext;
	private QAHTTPdIpPortAdapter ipPortAdapter;
	private HTTPdConnectionList connectionList;
	private QAHTTPdProperties httpdProperties;
	private HTTPdLogAdapterInterface log;

	private SSLServerSocket sslServerSocket = null;
	/**
	 * Only these protocol names are enabled on the listening socket.
	 */
	private static final String[] ENABLED_SSL_PROTOCOLS = { "TLSv1.1", "TLSv1.2" };

	@Override
	public int getProtocol() {
		return PROTOCOL_HTTPS;
	}

	@Override
	public void init(QAHTTPdContext httpdContext, QAHTTPdIpPortAdapter ipPortAdapter, HTTPdConnectionList connectionList) throws IOException {
		this.httpdContext = httpdContext;
		this.ipPortAdapter = ipPortAdapter;
		ipPortAdapter.getConfigArgs();
		this.connectionList = connectionList;
		this.httpdProperties = httpdContext.getProperties();
		log = httpdProperties.getLogAdapter();
		// use 2048 bit ephemeral Diffie-Hellman keys
		System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");
		SSLServerSocketFactory sslServerSocketfactory = ipPortAdapter.getSslServerSocketFactory();
		log.message(7, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " server starting at port " + ipPortAdapter.getInternalServerPort());
		// With no bind address the socket listens on all local interfaces; otherwise it listens
		// only on the given address.
		if (ipPortAdapter.getBindAddress() == null) {
			sslServerSocket = (SSLServerSocket) sslServerSocketfactory.createServerSocket(ipPortAdapter.getInternalServerPort(), ipPortAdapter.getServerBacklog());
		}
		else {
			sslServerSocket = (SSLServerSocket) sslServerSocketfactory.createServerSocket(ipPortAdapter.getInternalServerPort(), ipPortAdapter.getServerBacklog(), ipPortAdapter.getBindAddress());
		}
		sslServerSocket.setEnabledProtocols(ENABLED_SSL_PROTOCOLS);

		log.message(4, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " server listening on port " + ipPortAdapter.getInternalServerPort());
	}

	@Override
	public HTTPdConnection getNextConnection() throws IOException {
		// Blocks until a client connects; the socket is created with the protocols enabled in
		// init.
		SSLSocket sslSocket = (SSLSocket) sslServerSocket.accept();
		// A rejected socket yields null, so callers of getNextConnection must handle a null
		// result.
		if (!verifySocketAccept(sslSocket)) {
			// client connection not accepted
			return null;
		}
		// The timeout is configured in seconds and converted to milliseconds, e.g. 30 becomes
		// 30000 ms for blocking reads.
		sslSocket.setSoTimeout(httpdProperties.getClientConnectionReadTimeoutSeconds() * 1000);
		HTTPdConnection httpdConnection = new HTTPdConnection(connectionList, sslSocket, getProtocol(), ipPortAdapter.getExternalServerPort(),ipPortAdapter.getInternalServerPort(),System.currentTimeMillis(),httpdContext);
		log.message(4, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " client connected from " + httpdConnection.getRemoteAddress() + " : " + httpdConnection.getRemotePort());
		return httpdConnection;
	}

	@Override
	public boolean verifySocketAccept(Socket s) {
		// The accept decision is made by the server context, not by this adapter.
		return httpdContext.verifySocketAccept(s);
	}

	@Override
	public void shutdown() throws IOException {
		sslServerSocket.close();
	}

}
