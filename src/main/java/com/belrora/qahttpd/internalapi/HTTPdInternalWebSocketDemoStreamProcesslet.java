package com.belrora.qahttpd.internalapi;

import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;

import java.io.IOException;

import com.eclipsesource.json.JsonObject;

/** Demo stream processlet, sends the current time and a random number each second (no WebSocket frames can be sent to this processlet) */
public class HTTPdInternalWebSocketDemoStreamProcesslet implements HTTPdWebSocketProcessletInterface {
  /**
   * Any frame sent by the client raises this exception, so the stream only ever goes from server
   * to client.
   */
  @Override
  public void processReceivedFrame(Frame frame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
      throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException {
    throw new HTTPdWebSocketUnsupportedDataException("Receiving of frame denied");
  }
  
  /**
   * Sends one JSON text frame about once a second until the thread is interrupted.
   */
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

    //Processing stream every second until interrupted
    while (Thread.currentThread().isInterrupted()==false) {
        
      //Construct a new frame for testing
      {
        // A fresh object is built each round, so every frame carries its own timestamp and a
        // random number in the range [0,1).
        JsonObject topLevelJsonObject = new JsonObject();
        topLevelJsonObject.add("objectTimeStamp", System.currentTimeMillis());
        topLevelJsonObject.add("randomNumber", Math.random());
        
        Frame newFrameToSend = new Frame();
        // Each message fits in one frame, so FIN is set and the frame is not fragmented.
        newFrameToSend.setFin(true);
        // Opcode 0x1 marks a text frame, which is why the payload is encoded as UTF-8.
        newFrameToSend.setOpcode(Frame.OPCODE_TEXT);
        newFrameToSend.setPayload(topLevelJsonObject.toString().getBytes("UTF-8"));
        // If the send fails, the IOException ends the loop and the stream.
        webSocketContext.sendFrame(newFrameToSend);
      }
      
      // The period is 1000 ms plus build and send time, so it drifts slightly. An interrupt during
      // the sleep throws InterruptedException.
      Thread.currentThread().sleep(1000 /*ms*/);
    }

  }


}
