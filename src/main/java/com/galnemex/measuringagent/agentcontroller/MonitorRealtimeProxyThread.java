package com.galnemex.measuringagent.agentcontroller;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.tools.websocket.WebSocketClient;
import com.galnemex.tools.websocket.WebSocketClientContext;
import com.galnemex.tools.websocket.WebSocketClientListenerException;
import com.galnemex.tools.websocket.WebSocketClientListenerInterface;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Proxies realtime monitoring data between the parent connection and the local
 * WebSocketMonitorRealtimeStatistic processlet.
 */
public class MonitorRealtimeProxyThread extends Thread implements WebSocketClientListenerInterface
{
  //##########################
  //### Instance constants ###
  //##########################
  private final MeasuringAgentContext measuringAgentContext;
  private final Properties measuringAgentProperties;
  private final HTTPdLogAdapterInterface log;
  private final String context;
  private final long userId;
  private final long remoteTestjobId;


  //#######################
  //### Instance values ###
  //#######################
  private volatile WebSocketClient webSocketClient = null;
  private volatile WebSocketClientContext webSocketClientContext = null;
  private volatile boolean webSocketConnected = false;

  private volatile Thread internalThread = null;

  private volatile LinkedBlockingDeque<JsonObject> jsonInputQueue = new LinkedBlockingDeque<>(); // parent to local thread
  private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue; // local thread to parent


  public MonitorRealtimeProxyThread(MeasuringAgentContext measuringAgentContext,
                                    String context,
                                    long userId,
                                    long remoteTestjobId,
                                    LinkedBlockingDeque<JsonObject> jsonOutputQueue) throws Exception
  {
    this.measuringAgentContext = measuringAgentContext;
    measuringAgentProperties = measuringAgentContext.getMeasuringAgentProperties();
    this.log = measuringAgentContext.getHttpdContext().getLogAdapter();
    this.context = context;
    this.userId = userId;
    this.remoteTestjobId = remoteTestjobId;
    this.jsonOutputQueue = jsonOutputQueue;

    // 127.0.0.1:HTTPS to connect with the local MeasuringAgent processlet
    // to receive realtime statistic data.
    int httpsServerPort = Integer.parseInt(measuringAgentProperties.getProperty("HttpsPort"));
    webSocketClient = new WebSocketClient("127.0.0.1",
                                          httpsServerPort,
                                          "/com/galnemex/measuringagent/userapi/WebSocketMonitorRealtimeStatistic",
                                          this);
    webSocketClient.setConnectTimeoutMillis(5000);
    // Connect happens before internalThread exists; onOpen can therefore run first and must not
    // rely on internalThread.
    webSocketClient.connect();
    // onOpen() will be called if connect succeeds and the reading from
    // socket thread will be started.

    // internalThread reads jsonInputQueue and passes the jsonInputObject
    // to the local WebSocketMonitorRealtimeStatistic processlet.
    internalThread = new Thread(this);
    internalThread.setName(Thread.currentThread().getName() + "-MonitorRealtimeProxy");
    internalThread.setDaemon(true);
    internalThread.start();
  }


  /**
   * Adds a JSON object to the thread input queue of this thread. The jsonInputObject
   * is sent to the local WebSocketMonitorRealtimeStatistic processlet.
   */
  public void addInputObjectToQueue(JsonObject o) throws InterruptedException
  {
    // putFirst together with takeLast in run() gives first-in first-out order.
    jsonInputQueue.putFirst(o);
  }


  /**
   * Stops this Thread.
   */
  public void stopThread()
  {
    // interrupt the internal thread for sending
    if ((internalThread!=null)&&(internalThread.isAlive()))
    {
      internalThread.interrupt();
    }
    // After this, a second call does nothing; the thread cannot be restarted.
    internalThread = null;
  }


  @Override
  public void run()
  {
    log.message(7, "Thread started");
    try
    {
      // Endless loop for sending
      while (Thread.currentThread().isInterrupted()==false)
      {
        // Blocks until an object arrives; an interrupt from stopThread ends the wait with
        // InterruptedException.
        JsonObject inputObject = jsonInputQueue.takeLast();

        if (measuringAgentContext.isAuthTokenEnabled()==true)
        {
          // set() replaces any authToken already in the parent's object instead of adding a second
          // member.
          inputObject.set("authToken", measuringAgentContext.getAuthTokenValue());
        }

        // Assumes onOpen has already set webSocketClientContext; if not, a NullPointerException
        // ends the thread through the generic catch.
        webSocketClientContext.sendTextFrame(inputObject.toString());
      }
    }
    catch (InterruptedException iex)
    {
      // thread has been interrupted
      log.message(7, "Thread interrupted");
    }
    catch (Exception ex)
    {
      // an unexpected error occurred
      log.message(9, "Error in thread", ex);
    }
    finally
    {
      // close the WebSocket connection
      if (webSocketConnected==true)
      {
        try
        {
          // The connection is closed only from this thread, so onClose and stopThread rely on
          // interrupting it to release the socket.
          webSocketClient.disconnect(1000);
        }
        catch (Exception ex)
        {
          log.message(8, "Failed to close WebSocket connection to WebSocketMonitorRealtimeStatistic processlet", ex);
        }
      }
      webSocketConnected = false;

      log.message(7, "Thread terminated");
    }
  }


  @Override
  public void onOpen(WebSocketClientContext clientContext) throws IOException,
                                                                  InterruptedException,
                                                                  WebSocketClientListenerException
  {
    // WebSocket connection to the local WebSocketMonitorRealtimeStatistic processlet has
    // been established.
    webSocketClientContext = clientContext;
    webSocketConnected = true;

    JsonObject o = new JsonObject();
    o.add("userId", userId);

    // depending on remoteTestjobId we start monitoring ALL running Testjobs or we
    // start monitoring only the specified remoteTestJobId
    if (remoteTestjobId==-1)
    {
      o.add("action", "startMonitoring");
    }
    else
    {
      o.add("action", "startMonitoringSpecificJob");
      o.add("remoteTestjobId", remoteTestjobId);
    }

    if (measuringAgentContext.isAuthTokenEnabled()==true)
    {
      o.add("authToken", measuringAgentContext.getAuthTokenValue());
    }

    webSocketClientContext.sendTextFrame(o.toString());
  }


  @Override
  public void onText(WebSocketClientContext clientContext, String text, long receiveTimeMillis) throws IOException,
                                                                                                      InterruptedException,
                                                                                                      WebSocketClientListenerException
  {
    // a text message from the local WebSocketMonitorRealtimeStatistic processlet has been received
    try
    {
      // forward the JSON object to webSocketConnection
      JsonObject outputObject = Json.parse(text).asObject();
      // Marks the object so the parent connection can tell realtime data apart from other
      // responses; context routes it back to the requester.
      outputObject.set("isMonitorRealtimeAction", true);
      outputObject.set("context", context);

      // putFirst on an unbounded deque does not block, but an interrupt still stops the proxy.
      jsonOutputQueue.putFirst(outputObject);
    }
    catch (InterruptedException iex)
    {
      // thread has been interrupted externally
      stopThread();
    }
    catch (Exception ex)
    {
      // an unexpected error occurred
      log.message(9, "Failed to parse JSON object", ex);
    }
  }


  @Override
  public void onClose(WebSocketClientContext clientContext) throws IOException,
                                                                   InterruptedException,
                                                                   WebSocketClientListenerException
  {
    // The WebSocket connection to the local WebSocketMonitorRealtimeStatistic processlet has
    // been closed. Stop the thread.
    webSocketConnected = false;
    stopThread();
  }


  @Override
  public void onError(WebSocketClientContext clientContext,
                      Throwable error,
                      Frame frame) throws IOException,
                                          InterruptedException,
                                          WebSocketClientListenerException
  {
    // WebSocket communication error
    log.message(9, "WebSocket communication error", error);
  }


}
