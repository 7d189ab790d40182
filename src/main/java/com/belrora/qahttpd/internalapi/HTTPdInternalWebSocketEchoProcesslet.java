package com.belrora.qahttpd.internalapi;

import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;

/** Echo WebSocket processlet */
public class HTTPdInternalWebSocketEchoProcesslet implements HTTPdWebSocketProcessletInterface {

  /**
   * This field belongs to the instance, so the echo is correct only if each session has its own
   * processlet instance.
   */
  private LinkedBlockingDeque<Frame> linkedBlockingDeque = new LinkedBlockingDeque<Frame>();  
  
  @Override
  public void processReceivedFrame(Frame frame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
      throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException {
    // Adding at the head while takeLast removes from the tail makes the deque a FIFO queue, so
    // echoes go out in the order frames arrived. The deque is unbounded.
    linkedBlockingDeque.addFirst(frame); //Add the received frame to the queue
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
    
    //Processing until interrupted
    while (Thread.currentThread().isInterrupted()==false) {
      //Pull the last frame
      Frame frame = linkedBlockingDeque.takeLast();
      
      //Create frame with same opcode and payload
      Frame echoFrame = new Frame();
      // FIN, opcode and payload are copied unchanged, so a fragmented or control frame is echoed
      // as it is.
      echoFrame.setFin(frame.isFin());
      echoFrame.setOpcode(frame.getOpcode());
      echoFrame.setPayload(frame.getPayload());
      // takeLast blocks until a frame arrives, so the loop only sees an interrupt as
      // InterruptedException thrown from takeLast.
      webSocketContext.sendFrame(echoFrame);
    }

  }


}
