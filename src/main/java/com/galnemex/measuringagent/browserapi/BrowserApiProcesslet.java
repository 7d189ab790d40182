package com.galnemex.measuringagent.browserapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.measuringagent.agentcontroller.StartAgentControllersThreads;
import com.galnemex.measuringagent.apilib.JsonApiResponse;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.io.FileUtils;

/**
 * WebSocket endpoint for the browser UI. Each text frame carries a JSON object whose "action"
 * selects a query; the reply is queued and sent by execute().
 */
public class BrowserApiProcesslet
    implements HTTPdWebSocketProcessletInterface
{
    private HTTPdLogAdapterInterface log = null;
    private volatile MeasuringAgentContext measuringAgentContext = null;
    /**
     * Responses are added with putFirst and taken with takeLast, so they go out in the order they
     * were produced.
     */
    private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<JsonObject>();



    @Override
    public void onOpen(HTTPdWebSocketContext webSocketContext,
                       QAHTTPdContext httpdContext)
            throws IOException
    {
        // Keep log adapter for later...
        this.log = httpdContext.getLogAdapter();

        // Get MeasuringAgentContext
        measuringAgentContext = (MeasuringAgentContext) httpdContext.getHashMap()
                                                                    .getObject("MeasuringAgentContext");

        // Check Authorization, if enabled...
        if (measuringAgentContext.isAuthTokenEnabled() == true)
        {
            // Check whether the user is authorized to be here...
            if (webSocketContext.getHttpdRequest()
                                .getRequestHeader()
                                .hasAuthenticatedSession() != true)
            {
                // This client has not entered the correct AuthToken
                httpdContext.reportFailedAuthenticationAttempt(webSocketContext.getHttpdRequest()
                                                                               .getRemoteAddress(),
                                                                               // No User available (leave blank)
                                                               "");

                // Log the unauthorized access
                String message = "Unauthorized access to " + this.getClass()
                                                                 .getSimpleName();
                log.message(8,message);
                // Throwing from onOpen refuses the WebSocket when the auth token is enabled and
                // the session is not authenticated.
                throw new IOException("Authenticated Session Required");
            }
        }   // Check Authorization, if enabled
    }



    @Override
    public void processReceivedFrame(Frame receivedFrame,
                                     HTTPdWebSocketContext webSocketContext,
                                     QAHTTPdContext httpdContext)
            throws IOException,
                   InterruptedException,
                   HTTPdWebSocketUnsupportedDataException,
                   HTTPdWebSocketUnauthorizedAccessException
    {
        // Opcode 1 is a text frame and 2 is a binary frame. Control and continuation opcodes fall
        // to default and are ignored.
        switch(receivedFrame.getOpcode())
        {
            // We expect JSON Objects as a text-frame containing the requested action and further parameter,
            // and return the requested data as JSON Objects that we write to the output queue.
            case Frame.OPCODE_TEXT:     // Text frame
            {
                // RFC says:
                //   A single message can be sent in separated fragments.
                //   The first fragment has a non-zero opcode and the FIN bit set to 0.
                //   The final fragment has a zero opcode and the FIN bit set to 1.
                if (receivedFrame.isFin() == true)
                {
                    // Report the requested action (for logging)
                    String action;

                    // We support only the following actions, so first parse the JSON object and set the action
                    try
                    {
                        // Parse JSON (result should be a JsonObject)
                        JsonObject inputObject = Json.parse(new String(receivedFrame.getPayload(),StandardCharsets.UTF_8))
                                                     .asObject();

                        // Get the action
                        action = inputObject.getString("action","");
                    }
                    catch (Exception ex)
                    {
                        // Non-JSON text, or JSON that is not an object, rejects the frame. A
                        // missing "action" becomes "" and is reported below as unsupported.
                        String message = "Malformed input data in " + this.getClass().getSimpleName();
                        log.message(8,message);
                        throw new HTTPdWebSocketUnsupportedDataException(message);
                    }

                    // Execute the action
                    try
                    {
                        switch (action)
                        {
                            // Get Threads of Outbound Connections (when Measuring Agent is running in Outbound Client Mode)
                            case "getOutboundConnectionsThreads":
                            {
                                this.getOutboundConnectionsThreads();
                                break;
                            }

                            // Get all current JAVA threads
                            case "getAllCurrentJavaThreads":
                            {
                                this.getAllCurrentJavaThreads();
                                break;
                            }

                            // Get the internal log
                            case "getInternalLog":
                            {
                                this.getInternalLog();
                                break;
                            }

                            // Get "About this Measuring Agent"
                            case "getAboutMeasuringAgent":
                            {
                                this.getAboutMeasuringAgent();
                                break;
                            }

                            default:
                            {
                                // Invalid action received
                                String message = "Unsupported action '" + action + "' received in " + this.getClass().getSimpleName();
                                // This is thrown inside the try, so the catch below rewraps it as
                                // an IOException.
                                throw new HTTPdWebSocketUnsupportedDataException(message);
                            }
                        }
                        // Leaves the opcode switch after a successful action. Without it,
                        // execution would reach the FIN error below.
                        break;
                    }
                    catch (Exception ex)
                    {
                        String message = "Processing of action '" + action + "' failed";
                        throw new IOException(message,ex);
                    }
                }   // if (receivedFrame.isFin() == true)

                // Reached only for text frames without FIN: fragmented messages are rejected, not
                // reassembled.
                throw new HTTPdWebSocketUnsupportedDataException("FIN bit not set in received frame");
            }

            case Frame.OPCODE_BINARY:     // Binary frame
            {
                throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + this.getClass().getSimpleName());
            }

            default:
            {
                // Ignore other opcodes
                break;
            }
        }
    }   // processReceivedFrame(...)



    // When a new WebSocket is established, the processlet is executed until the WebSocket is closed.
    // We simply send all objects we find in the LinkedBlockingDeque to the client with sendTextFrame()
    @Override
    public void execute(HTTPdWebSocketContext webSocketContext,
                        QAHTTPdContext httpdContext)
            throws IOException,
                   InterruptedException,
                   HTTPdWebSocketUnsupportedDataException,
                   HTTPdWebSocketUnauthorizedAccessException
    {
        // Runs for the lifetime of the WebSocket. An InterruptedException from takeLast propagates
        // to the caller; a SocketException is treated as the client having left.
        while(Thread.currentThread().isInterrupted() == false)
        {
            try
            {
                // Take next JSON Object from queue (or wait until one is added)
                JsonObject jsonObject = jsonOutputQueue.takeLast();

                // Serialize JSON Object to String and send it in a Text-Frame.
                webSocketContext.sendTextFrame(jsonObject.toString());
            }
            catch (SocketException sex)
            {
                // Client closed connection
                log.message(7,"WebSocket closed by client");
                break;
            }
        }   // while(Thread.currentThread().isInterrupted() == false)
    }   // execute(...)



    // Nothing to do when the WebSocket is closed
    @Override
    public void onClose(HTTPdWebSocketContext webSocketContext,
                        QAHTTPdContext httpdContext)
            throws IOException
    {
        // Do nothing
    }



    /**
     * Reports the connect mode and, in outbound or mixed mode, its intervals. It also reports
     * whether agent controller threads exist and, if so, lists them.
     */
    private void getOutboundConnectionsThreads()
            throws InterruptedException
    {
        // Create response object and add attributes as payload
        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[] {});
        jsonApiResponse.addPayload("action","getOutboundConnectionsThreads");
        jsonApiResponse.addPayload("timestamp",System.currentTimeMillis());

        // Current Measuring Agent configuration
        String measuringAgentNetConnectMode = measuringAgentContext.getMeasuringAgentNetConnectMode();
        jsonApiResponse.addPayload("measuringAgentNetConnectMode",measuringAgentNetConnectMode);
        if (measuringAgentContext.isMeasuringAgentNetConnectModeOutboundOrMixed() == true)
        {
            jsonApiResponse.addPayload("outboundConnectionsStartNewConnectionIntervalSeconds",measuringAgentContext.getOutboundConnectionsStartNewConnectionIntervalSeconds());
            jsonApiResponse.addPayload("outboundConnectionsStopOldConnectionsOlderThanSeconds",measuringAgentContext.getOutboundConnectionsStopOldConnectionsOlderThanSeconds());
        }

        // Get agentControllersThreadsArray (if available)
        StartAgentControllersThreads startAgentControllersThreads = measuringAgentContext.getStartAgentControllersThreads();
        // A separate flag lets the client tell "none yet" apart from an empty array, because the
        // array key is left out when there are no threads.
        jsonApiResponse.addPayload("hasAgentControllersThreads",startAgentControllersThreads != null ? true : false);

        // (Can be null)
        if (startAgentControllersThreads != null)
        {
            jsonApiResponse.addPayload("agentControllersThreadsArray",startAgentControllersThreads.toJsonArray());
        }

        // Add response to the output data stream
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }



    private void getAllCurrentJavaThreads()
            throws InterruptedException
    {
        // Create response object and add attributes as payload
        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[] {});
        jsonApiResponse.addPayload("action","getAllCurrentJavaThreads");
        jsonApiResponse.addPayload("timestamp",System.currentTimeMillis());

        // Try to force a garbage collection and finalizer run
        System.gc();
        // Collecting and finalizing first lets threads that are already finished drop out of the
        // list.
        System.runFinalization();

        // Sleep 1000ms to give the JVM additional time for the finalization
        Thread.currentThread();
        // This blocks frame processing on this socket for one second per request.
        Thread.sleep(1000);

        // Get all currently existing Java threads and add as JSON array
        JsonArray threadListArray = new JsonArray();
        // getAllStackTraces gives every live thread in the JVM, not only the agent's own threads.
        for (Thread thread: Thread.getAllStackTraces()
                                  .keySet())
        {
            JsonObject o = new JsonObject();
            o.add("threadId",thread.getId());
            o.add("threadClassName",thread.getClass()
                                          .getName());
            o.add("threadName",thread.getName());
            o.add("isAlive",thread.isAlive());

            threadListArray.add(o);
        }
        jsonApiResponse.addPayload("threadListArray",threadListArray);

        // Add response to the output data stream
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }



    // Get the internal log
    private void getInternalLog()
            throws InterruptedException
    {
        // Create response object and add attributes as payload
        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[] {});
        jsonApiResponse.addPayload("action","getInternalLog");
        jsonApiResponse.addPayload("timestamp",System.currentTimeMillis());

        // Add JSON array with log lines
        jsonApiResponse.addPayload("logTimeZone",Calendar.getInstance().getTimeZone().getID());
        // The capacity is reported with the lines so the client can tell whether older lines may
        // have been discarded.
        jsonApiResponse.addPayload("maxLogLinesCapacity",measuringAgentContext.getMemoryLogAdapter().getMaxMemoryLinesCapacity());
        JsonArray logLinesArray = new JsonArray();
        for (String logLine: measuringAgentContext.getMemoryLogAdapter()
                                                  .getLog())
        {
            logLinesArray.add(logLine);
        }
        jsonApiResponse.addPayload("logLinesArray",logLinesArray);

        // Add response to the output data stream
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }



    // Get "About this Measuring Agent"
    private void getAboutMeasuringAgent()
            throws InterruptedException,
                   IOException
    {
        // Create response object and add attributes as payload
        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[] {});
        jsonApiResponse.addPayload("action","getAboutMeasuringAgent");
        jsonApiResponse.addPayload("timestamp",System.currentTimeMillis());
        jsonApiResponse.addPayload("measuringAgentProductVersion","4.5.18");
        jsonApiResponse.addPayload("measuringAgentReleaseDate","14 Sep 2026");
        jsonApiResponse.addPayload("uniqueAgentId",measuringAgentContext.getUniqueAgentId());

        // Read the measuringAgent.properties file
        String propertiesFile = System.getProperty("galnemexMeasuringAgentProperties");
        // The path comes from the galnemexMeasuringAgentProperties system property. If it is unset,
        // new File(null) throws NullPointerException; that and any read error reach the caller as
        // a failed action.
        List<String> measuringAgentPropertiesFileLinesList = FileUtils.readLines(new File(propertiesFile),
                                                                                 StandardCharsets.UTF_8);
        // Append measuringAgentPropertiesFileLinesList to JSON object
        JsonArray measuringAgentPropertiesFileLinesArray = new JsonArray();
        for (String line: measuringAgentPropertiesFileLinesList)
        {
            measuringAgentPropertiesFileLinesArray.add(line);
        }
        jsonApiResponse.addPayload("measuringAgentPropertiesFileLinesArray",measuringAgentPropertiesFileLinesArray);

        // Add response to the output data stream
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }


}   // public class BrowserApiProcesslet
