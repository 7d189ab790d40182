/*
 * Listens for plain HTTP connections. init must run first: it opens a ServerSocket on the internal
 * port with the configured backlog, bound to a specific address when one is set. getNextConnection
 * blocks in accept, applies SO_LINGER and the read timeout, and asks the context whether to accept
 * the socket. Each accepted socket becomes an HTTPdConnection, which registers itself in the
 * shared list. shutdown closes the listening socket, which makes a blocked accept throw.
 */
package com.belrora.qahttpd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class HTTPdConnectionAdapter implements HTTPdConnectionAdapterInterface {

  private QAHTTPdContext httpdContext;
  private QAHTTPdIpPortAdapter ipPortAdapter;
  private HTTPdConnectionList connectionList;
  private QAHTTPdProperties httpdProperties;
  private HTTPdLogAdapterInterface log;

  private ServerSocket serverSocket = null;

  @Override
  public int getProtocol() {
    return PROTOCOL_HTTP;
  }

  @Override
  public void init(QAHTTPdContext httpdContext, QAHTTPdIpPortAdapter ipPortAdapter, HTTPdConnectionList connectionList) throws IOException {
    this.httpdContext = httpdContext;
    this.ipPortAdapter = ipPortAdapter;
    this.connectionList = connectionList;
    httpdProperties = httpdContext.getProperties();
    log = httpdProperties.getLogAdapter();

    log.message(7, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " server starting at port " + ipPortAdapter.getInternalServerPort());
    if (ipPortAdapter.getBindAddress() == null) {
      serverSocket = new ServerSocket(ipPortAdapter.getInternalServerPort(), ipPortAdapter.getServerBacklog());
    } else {
      serverSocket = new ServerSocket(ipPortAdapter.getInternalServerPort(), ipPortAdapter.getServerBacklog(), ipPortAdapter.getBindAddress());
    }
    log.message(4, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " server listening on port " + ipPortAdapter.getInternalServerPort());
  }

  @Override
  public HTTPdConnection getNextConnection() throws IOException {

    Socket clientSocket = serverSocket.accept();
    // A negative linger setting leaves the socket default; 0 or more enables linger for that many
    // seconds.
    if (httpdProperties.getClientSocketsSoLingerSeconds() >= 0) {
      clientSocket.setSoLinger(true, httpdProperties.getClientSocketsSoLingerSeconds());
    }
    // A rejected socket yields null, and no HTTPdConnection is created for it.
    if (!verifySocketAccept(clientSocket)) {
      return null;
    }
    // Read timeout in seconds converted to milliseconds; later HTTPdConnection.reEnableReadTimeout
    // restores this same value.
    clientSocket.setSoTimeout(httpdProperties.getClientConnectionReadTimeoutSeconds() * 1000);
    // The external port, possibly different from the internal listening port, is passed through
    // for use by later request handling.
    HTTPdConnection httpdConnection = new HTTPdConnection(connectionList, clientSocket, getProtocol(), ipPortAdapter.getExternalServerPort(), ipPortAdapter.getInternalServerPort(), System.currentTimeMillis(), httpdContext);
    log.message(4, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " client connected from " + httpdConnection.getRemoteAddress() + " : " + httpdConnection.getRemotePort());
    return httpdConnection;
  }

  @Override
  public boolean verifySocketAccept(Socket s) {
    // Acceptance policy is decided entirely by the context.
    return httpdContext.verifySocketAccept(s);
  }

  /* (non-Javadoc)
   * @see com.belrora.qahttpd.HTTPdConnectionAdapterInterface#shutdown()
   */
  @Override
  public void shutdown() throws IOException {
    serverSocket.close();
  }
  
}
