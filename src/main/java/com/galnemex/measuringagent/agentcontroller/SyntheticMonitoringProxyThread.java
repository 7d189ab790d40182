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

public class SyntheticMonitoringProxyThread extends Thread implements WebSocketClientListenerInterface
{
    private final MeasuringAgentContext measuringAgentContext;
    private final Properties measuringAgentProperties;
    private final HTTPdLogAdapterInterface log;
    private final String context;
    private final long userId;
    private volatile WebSocketClient webSocketClient = null;
    private volatile WebSocketClientContext webSocketClientContext = null;
    private volatile boolean webSocketConnected = false;
    private volatile Thread internalThread = null;
    private volatile LinkedBlockingDeque<JsonObject> jsonInputQueue = new LinkedBlockingDeque<JsonObject>();
    private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = null;



    /**
     * Connects to the local WebSocketMonitoringApi before returning, then starts an internal
     * daemon thread that runs this object's run(). This object is never started as a thread
     * itself; stopThread() works on the internal thread only.
     */
    public SyntheticMonitoringProxyThread(MeasuringAgentContext measuringAgentContext,
                                          String context,
                                          long userId,
                                          LinkedBlockingDeque<JsonObject> jsonOutputQueue)
            throws Exception
    {
        super();
        this.measuringAgentContext = measuringAgentContext;
        // HttpsPort must be present and numeric, or parseInt throws and the constructor fails
        // before any connection is attempted.
        this.measuringAgentProperties = measuringAgentContext.getMeasuringAgentProperties();
        this.log = measuringAgentContext.getHttpdContext()
                                        .getLogAdapter();
        this.context = context;
        this.userId = userId;
        this.jsonOutputQueue = jsonOutputQueue;

        // Create the WebSocketClient that connects to this WebServer on the local IP and HTTPS Port
        int httpsServerPort = Integer.parseInt(measuringAgentProperties.getProperty("HttpsPort"));
        // The loopback address keeps the connection on this host, so the proxy only reaches this
        // agent's own web server.
        webSocketClient = new WebSocketClient("127.0.0.1",    // Connect on this host
                                              httpsServerPort,
                                              "/com/galnemex/measuringagent/userapi/WebSocketMonitoringApi",   // Handshake URI
                                              this);          // WebSocketClientListenerInterface

        // Add an AuthToken-Cookie to the Handshake, if an AuthToken is available
        if (measuringAgentContext.isAuthTokenEnabled() == true)
        {
            // The token goes into the handshake as a cookie here. run() also adds it to every JSON
            // object it sends.
            webSocketClient.addHttpCookie("authToken",measuringAgentContext.getAuthTokenValue());
        }

        // Configure the WebSocket
        webSocketClient.setConnectTimeoutMillis(5000);

        // connect
        webSocketClient.connect();

        // Create Thread to send JSON Objects to the WebSocketMonitoringApi processlet and run it
        internalThread = new Thread(this);
        // The thread name is derived from the creating thread, e.g. "main" gives
        // "main-SyntheticMonitoringProxy".
        internalThread.setName(Thread.currentThread()
                                     .getName() +
                               "-SyntheticMonitoringProxy");
        // As a daemon, this thread does not keep the JVM alive if stopThread() is never called.
        internalThread.setDaemon(true);
        internalThread.start();
    }


    /**
     * putFirst here paired with takeLast in run() makes the queue first-in first-out. The deque is
     * unbounded, so this only blocks if interrupted.
     */
    public void addInputObjectToQueue(JsonObject o)
            throws InterruptedException
    {
        jsonInputQueue.putFirst(o);
    }


    /**
     * Interrupting wakes run() out of takeLast with an InterruptedException, which ends the loop
     * and disconnects. It is called from onClose and onText as well as from outside, so it
     * tolerates an already finished or cleared thread.
     */
    public void stopThread()
    {
        if (   internalThread  !=  null
            && internalThread.isAlive() == true)
        {
            internalThread.interrupt();
        }

        // Cleared so a second call does nothing.
        internalThread = null;
    }



    // SyntheticMonitoringProxyThread is a WebSocket consumer, that connects
    // to the WebSocketMonitoringApi processlet and:
    //  1. Sends JSON-Objects to the WebSocketMonitoringApi processlet (coming from this.jsonInputQueue)
    //  2. Receives JSON-Objects from the WebSocketMonitoringApi processlet and puts them on
    //     this.jsonOutputQueue
    public void run()
    {
        log.message(7,"Thread started");

        try
        {
            JsonObject inputObject = null;

            // The loop runs until interrupted. A send failure lands in the generic catch and also
            // ends the thread.
            while(Thread.currentThread().isInterrupted() == false)
            {
                // Take next JSON Object from queue (or wait until one is added)
                inputObject = jsonInputQueue.takeLast();

                // Add AuthToken as a JSON Object Property (if enabled)
                if (measuringAgentContext.isAuthTokenEnabled() == true)
                {
                    // Set on each object just before sending. set replaces any authToken the
                    // caller already put into the object.
                    inputObject.set("authToken",measuringAgentContext.getAuthTokenValue());
                }

                // Send JSON Object to the WebSocketMonitoringApi processlet
                webSocketClientContext.sendTextFrame(inputObject.toString());
            }   // while(Thread.currentThread().isInterrupted() == false)
        }
        catch (InterruptedException iex)
        {
            // This is a normal Thread Termination Method, so we simply log the cause as DEBUG-Message
            log.message(7,"Thread interrupted");
        }
        catch (Exception ex)
        {
            // Any exception other than an interrupt ends the proxy. Queued objects that were not
            // yet sent are dropped.
            log.message(9,"Error in thread",ex);
        }
        finally
        {
            // Close the WebSocket, if that hasn't been done already
            if (webSocketConnected == true)
            {
                // The connected flag is cleared by onClose, so a connection the server already
                // closed is not disconnected a second time.
                try
                {
                    // Normal WebSocket closure by client
                    webSocketClient.disconnect(1000L);
                }
                catch (Exception ex)
                {
                    log.message(8,"Failed to close WebSocket connection to WebSocketMonitoringApi processlet",ex);
                }
            }   // if (webSocketConnected == true)
            // Always cleared, so a later check never sees a connection this thread has given up.
            webSocketConnected = false;

            // Finish Thread execution
            log.message(7,"Thread terminated");
        }
    }   // public void run()


    // Implementation of WebSocketClientListenerInterface
    // When the WebSocket Connection is established:
    @Override
    public void onOpen(WebSocketClientContext clientContext)
            throws IOException,
                   InterruptedException,
                   WebSocketClientListenerException
    {
        // Objects can only be sent after this callback has stored the context.
        webSocketClientContext = clientContext;
        webSocketConnected = true;
    }



    // Implementation of WebSocketClientListenerInterface
    // When a Text-Frame is received, the onText() method is executed synchronously
    // and MUST return quickly, otherwise the next received frame must wait.
    // So we move received JSON objects into a LinkedBlockingDeque (as fast as possible) and leave.
    @Override
    public void onText(WebSocketClientContext clientContext, String text, long receiveTimeMillis)
            throws IOException,
                   InterruptedException,
                   WebSocketClientListenerException
    {
        try
        {
            // Parse the received String as JSON
            JsonObject outputObject = Json.parse(text)
                                          .asObject();

            // Mark the JSON object as outbound synthetic monitoring data and add the context
            outputObject.set("isOutboundSyntheticMonitoring",true);
            // Tags each reply with this proxy's context so whoever reads the shared output queue
            // can tell which proxy it came from.
            outputObject.set("context",context);

            // Add the JSON object to this thread's output queue.
            jsonOutputQueue.putFirst(outputObject);
        }
        catch (InterruptedException iex)
        {
           // This is a normal Thread termination, so we just stop the thread.
           this.stopThread();
        }
        catch (Exception ex)
        {
           // The text was not a JSON Object or an invalid JSON Object
            log.message(9,"Failed to parse JSON object",ex);
        }
    }



    // Implementation of WebSocketClientListenerInterface
    // WebServer closed the connection (regardless of success or failure)
    @Override
    public void onClose(WebSocketClientContext clientContext)
            throws IOException,
                   InterruptedException,
                   WebSocketClientListenerException
    {
        // Cleared first so the finally block in run() skips its own disconnect.
        webSocketConnected = false;

        // Since the WebSocket is the only input for this Thread, we terminate and clean up.
        this.stopThread();
    }


    // Implementation of WebSocketClientListenerInterface
    // Error occurred
    @Override
    public void onError(WebSocketClientContext clientContext, Throwable error, Frame frame)
            throws IOException,
                   InterruptedException,
                   WebSocketClientListenerException
    {
        log.message(9,"WebSocket communication error",error);
    }
}
