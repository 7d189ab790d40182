package com.belrora.qahttpd;

import java.io.IOException;
import java.net.Socket;

/**      
 * HTTPdConnectionAdapterInterface is the base for connection adapters, that listen for an incoming connection and create and return a HTTPdConnection when a client is connected.
 * 
 * getNextConnection has to be thread safe.
 */
public interface HTTPdConnectionAdapterInterface {

  /**
   * Codes stored in HTTPdConnection and turned into text by protocolToString.
   */
  public static final int PROTOCOL_HTTP = 1;
  public static final int PROTOCOL_HTTPS = 2;

  /**
   * Unknown codes give "???". HTTPdConnection lowercases the result, e.g. "http".
   */
  public static String protocolToString(int protocol) {
    switch(protocol) {
      case PROTOCOL_HTTP:
        return "HTTP";
      case PROTOCOL_HTTPS:
        return "HTTPS";
    }
    return "???";
  }
  
  /**
   * Returns one of the PROTOCOL_ codes. It is passed to every connection the adapter creates.
   */
  public int getProtocol();
  
  /**
   * Initialize ConnectionAdapter 
   * @param httpdContext QAHTTPdContext
   * @param ipPortAdapter QAHTTPdIpPortAdapter
   * @param connectionList HTTPdConnectionList
   * @throws IOException
   */
  public void init(QAHTTPdContext httpdContext, QAHTTPdIpPortAdapter ipPortAdapter, HTTPdConnectionList connectionList) throws IOException;

  /**
   * Implemented by connection adapters to be used in a connection worker to pick next client connection.
   * @return next client connection or null (implementation specific)
   */
  public HTTPdConnection getNextConnection() throws IOException;

  /**
   * Verify connection accept.
   * @param s
   * @return true, if allowed
   */
  public boolean verifySocketAccept(Socket s);

  /**
   * Shutdown connection adapter.
   */
  public void shutdown() throws IOException;

}
