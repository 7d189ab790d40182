/*
 * Wraps one accepted client socket. It buffers input through a counting pushback stream and output
 * through a BufferedOutputStream, and it counts the bytes it sends. On construction it adds itself
 * to the shared connection list and removes itself on close. The write methods only buffer, except
 * the WebSocket frame writer, so callers must flush. Chunked transfer encoding is produced by
 * writeChunk calls followed by writeChunkEnd.
 */
package com.belrora.qahttpd;

import com.belrora.qahttpd.websocket.Frame;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class HTTPdConnection {

  private HTTPdConnectionList connectionList = null;
  
  private Socket clientSocket = null;
  private int protocol = -1;
  private int externalServerPort;
  private int internalServerPort;
  private long establishConnectionTimestamp = -1;
  private QAHTTPdContext httpdContext; 

  private String remoteAddress = null;
  private int remotePort = -1;

  /**
   * Number of bytes that can be pushed back into pin after being read.
   */
  public static final int PUShBACK_INPUT_BUFFER_SIZE = 64;
  private HTTPdCountingPushbackInputStream pin = null;
  private BufferedOutputStream bout = null;

  /**
   * Bytes written since the last getAndResetSentByteCount call; volatile so other threads read
   * current values.
   */
  private volatile long sentByteCount = 0;
  private volatile long webSocketUpgradeTimestamp = -1;
  /**
   * Guarded by the socket monitor in close, so the connection is removed from the list at most
   * once.
   */
  private volatile boolean closedSockedRemovedFromList = false;
  
  public HTTPdConnection(HTTPdConnectionList connectionList, Socket clientSocket, int protocol, int externalServerPort, int internalServerPort, long establishConnectionTimestamp, QAHTTPdContext httpdContext) throws IOException {
    
    this.connectionList = connectionList;
    this.clientSocket = clientSocket;
    this.protocol = protocol;
    this.externalServerPort = externalServerPort;
    this.internalServerPort = internalServerPort;
    this.establishConnectionTimestamp = establishConnectionTimestamp;
    this.httpdContext = httpdContext;
    
    // The remote address is stored as literal IP text, with no host name lookup.
    remoteAddress = ((InetSocketAddress)clientSocket.getRemoteSocketAddress()).getAddress().getHostAddress();
    remotePort = clientSocket.getPort();
    
    pin = new HTTPdCountingPushbackInputStream(new BufferedInputStream(clientSocket.getInputStream()), PUShBACK_INPUT_BUFFER_SIZE);
    bout = new BufferedOutputStream(clientSocket.getOutputStream());

    // Registration comes last, after the streams exist; if getting a socket stream throws, the
    // connection is never added to the list.
    connectionList.addConnection(this);
  }
  
  public long getEstablishConnectionTimestamp() {
    return establishConnectionTimestamp;
  }
  
  public int getProtocol() {
    return protocol;
  }

  public String getProtocolAsString() {
    return HTTPdConnectionAdapterInterface.protocolToString(protocol).toLowerCase();
  }

  public int getExternalServerPort() {
    return externalServerPort;
  }

  public int getInternalServerPort() {
    return internalServerPort;
  }

  public String getRemoteAddress() {
    return remoteAddress;
  }

  public int getRemotePort() {
    return remotePort;
  }
  
  /**
   * A timeout of 0 means reads on the socket block without limit.
   */
  public void disableReadTimeout() throws IOException {
    try { 
      clientSocket.setSoTimeout(0);
    } catch (SocketException se) {
      throw new IOException(se);
    }
  }

  /**
   * The property is in seconds, so 30 becomes 30000 ms for setSoTimeout.
   */
  public void reEnableReadTimeout() throws IOException {
    try { 
      clientSocket.setSoTimeout(httpdContext.getProperties().getClientConnectionReadTimeoutSeconds() * 1000);
    } catch (SocketException se) { 
      throw new IOException(se);
    }
  }

  public HTTPdCountingPushbackInputStream getCountingPushbackInputStream() {
    return pin;
  }
  
  /**
   * The header is only buffered; nothing reaches the client until flush or the buffer fills.
   */
  public void writeHeader(byte[] b) throws IOException {
    bout.write(b);
    sentByteCount += b.length;
  }

  public void writeContent(byte[] b) throws IOException {
    bout.write(b);
    sentByteCount += b.length;
  }

  public void writeContent(byte[] b, int off, int len) throws IOException {
    bout.write(b, off, len);
    sentByteCount += len;
  }

  /**
   * Writes one HTTP chunk: size in lowercase hex, CRLF, data, CRLF; a length of 300 yields
   * "12c\r\n", then 300 bytes, then "\r\n".
   */
  public void writeChunk(byte[] b, int off, int len) throws IOException {
    String chunkSizeHex = Integer.toHexString(len);
    chunkSizeHex = chunkSizeHex.toLowerCase();
    writeContent(chunkSizeHex.getBytes("UTF-8"));
    writeContent("\r\n".getBytes("UTF-8"));
    writeContent(b, off, len);
    writeContent("\r\n".getBytes("UTF-8"));
  }
  
  /**
   * A zero-size chunk followed by an empty line ends the chunked body with no trailer fields.
   */
  public void writeChunkEnd() throws IOException {
    writeContent("0\r\n".getBytes("UTF-8"));
    writeContent("\r\n".getBytes("UTF-8"));
  }
  
  /**
   * Unlike the other writes, a frame is flushed at once so it reaches the peer without waiting for
   * more output.
   */
  void writeWebSocketFrame(Frame webSocketFrame) throws IOException {
    byte[] frameData = webSocketFrame.compileFrame();
    bout.write(frameData);
    bout.flush();
    sentByteCount += frameData.length;
  }
  
  public long getWebSocketUpgradeTimestamp() {
    return webSocketUpgradeTimestamp;
  }

  public void setWebSocketUpgradeTimestamp() {
    webSocketUpgradeTimestamp = System.currentTimeMillis();
  }

  public void flush() throws IOException {
    bout.flush();
  }
  
  public boolean isClosed() {
    return clientSocket.isClosed();
  }
  
  /**
   * Stream close failures are ignored so the socket is still closed and the connection still
   * unlisted; a socket already closed elsewhere is unlisted too.
   */
  public void close() {
    
    if (pin != null) {
      try { pin.close(); } catch (Exception ee) { }
    }
    
    if (bout != null) {
      try { bout.close(); } catch (Exception ee) { }
    }
    
    // Synchronized so that the connection is removed from the connection list only once
    synchronized (clientSocket) {
      if (clientSocket.isClosed()) {
        if (!closedSockedRemovedFromList) {
          connectionList.removeConnection(this);
          closedSockedRemovedFromList = true;  
        }
        return;
      }
      try { clientSocket.close(); } catch (Exception e) { e.printStackTrace(); }
      if (!closedSockedRemovedFromList) {
        connectionList.removeConnection(this);
        closedSockedRemovedFromList = true;  
      }
    }
    
  }
  
  /**
   * Gives the bytes sent since the previous call and starts the count again from zero.
   */
  public long getAndResetSentByteCount() {
    long result = sentByteCount;
    sentByteCount = 0;
    return result;
  }

  
}
