/*
 * Holds a status-page WebSocket session open without sending anything. The same two property
 * checks the status weblets use guard `execute`, and a failed check throws instead of setting a
 * status code. After that it waits in 3-second sleeps until its thread is interrupted. Incoming
 * frames are accepted and ignored.
 */
package com.belrora.qahttpd.internalapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.QAHTTPdProperties;
import com.belrora.qahttpd.websocket.Frame;

import java.io.IOException;

/** WebSocket processlet for the server status pages, it keeps the WebSocket session open until interrupted */
public class HTTPdInternalServerStatusWebSocketProcesslet implements HTTPdWebSocketProcessletInterface {

  /**
   * Received frames are dropped without throwing, so a client sending data is not treated as
   * unsupported input, unlike the demo stream processlet.
   */
  @Override
  public void processReceivedFrame(Frame frame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
      throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException {
    QAHTTPdProperties httpdProperties = httpdContext.getProperties();
    httpdProperties.getLogAdapter();
    
  }
  
  @Override
  public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, 
      HTTPdWebSocketUnsupportedDataException {
      
    //If the server's status pages are not enabled
    if (httpdContext.getProperties().isServerStatusPageEnabled() == false) {
      throw new HTTPdWebSocketUnauthorizedAccessException("Server status pages are disabled");
    }
    
    //If this page is not enabled for the request's IP or for a previous admin authentication a session
    if (httpdContext.getProperties().isServerStatusPageEnabledIpOrAuthSession(webSocketContext.getHttpdRequest().getRemoteAddress() ,webSocketContext.getHttpdRequest()) == false) {
      throw new HTTPdWebSocketUnauthorizedAccessException("Server status pages are disabled for this remote IP address");
    }
    
     
    QAHTTPdProperties httpdProperties = httpdContext.getProperties();
    HTTPdLogAdapterInterface log = httpdProperties.getLogAdapter();

    log.message(7, "HTTPdInternalServerStatusWebSocketProcesslet : [execute started]");
    
    //Processing
    try {
      int frameCount = 0;
      // Exit comes from interruption: either the flag is seen between sleeps, or sleep throws
      // InterruptedException, which propagates out of execute.
      while (Thread.currentThread().isInterrupted()==false) {
        Thread.currentThread().sleep(3000 /*ms*/);
      }
    } finally {
      // Runs on both normal exit and an InterruptedException, so every started session logs its
      // end.
      log.message(7, "HTTPdInternalServerStatusWebSocketProcesslet : [execute done]");
    }
    

  }


}
