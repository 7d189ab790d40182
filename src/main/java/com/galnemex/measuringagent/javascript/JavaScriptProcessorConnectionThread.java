package com.galnemex.measuringagent.javascript;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.websocket.WebSocketClient;
import com.galnemex.tools.websocket.WebSocketClientContext;
import com.galnemex.tools.websocket.WebSocketClientListenerException;
import com.galnemex.tools.websocket.WebSocketClientListenerInterface;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One instance holds one WebSocket connection; it is single-use, since the queue and request
 * handler are never reset after the connection is lost.
 */
public class JavaScriptProcessorConnectionThread extends Thread implements WebSocketClientListenerInterface
{
	/*
	 *  Thread for WebSocket based connection to a JavaScriptProcessor server for processing 
	 *  JavaScriptProcessor objects.
	 */

	// connection states
	public static final int CONNECTION_STATE_NONE            = -1;
	/**
	 * States advance in order NONE, TRY_CONNECTING, CONNECTED, CONNECTION_LOST; a failed connect
	 * leaves TRY_CONNECTING.
	 */
	public static final int CONNECTION_STATE_TRY_CONNECTING  = 0;
	public static final int CONNECTION_STATE_CONNECTED       = 1;
	public static final int CONNECTION_STATE_CONNECTION_LOST = 2;
	
	/*
	 *  sort helper for ordering JavaScriptProcessorConnectionThreads by their connect timestamp.
	 *  
	 *  Example:
	 *     // sort javaScriptProcessorConnectionThreadList (has type List<JavaScriptProcessorConnectionThread>
	 *     // by the timestamp when threads were connected
	 *     Collections.sort(javaScriptProcessorConnectionThreadList,  new JavaScriptProcessorConnectionThread.ConnectedTimestampComparator());
	 */
	public static class ConnectedTimestampComparator implements Comparator<JavaScriptProcessorConnectionThread>
	{
	    @Override
		public int compare(JavaScriptProcessorConnectionThread thread1, JavaScriptProcessorConnectionThread thread2)
		{
	        // Threads that never connected keep -1 and therefore sort before all connected ones.
	        return Long.compare(thread1.threadConnectedTimestamp, thread2.threadConnectedTimestamp);
		}
	    
	}

	// generator for unique threadIds
	private static final AtomicLong uniqueThreadIdCounter = new AtomicLong(0); 

	// logging
    private final MeasuringAgentContext measuringAgentContext;
    private final HTTPdLogAdapterInterface log;
    
	// ID and timestamps of connection thread
	private final long uniqueThreadId;
	private final long threadCreatedTimestamp;
	/**
	 * Written by the WebSocket listener thread and read by other threads, hence volatile.
	 */
	private volatile long threadConnectedTimestamp = -1;  // timestamp (epoch time) of successful WebSocket connect to JavaScriptProcessor
	
	// connection state
	private volatile Thread internalThread = null;
	private volatile int connectionState = CONNECTION_STATE_NONE;

    // WebSocket connection to JavaScriptProcessor
	private WebSocketClient webSocketClient = null;
	private WebSocketClientContext webSocketClientContext = null;

	/*
	 * Queue for JavaScriptProcessor objects to send to the free JavaScriptProcessor server.  
	 */
	private volatile LinkedBlockingDeque<JsonObject> javaScriptProcessorOutboundQueue = new LinkedBlockingDeque<JsonObject>();

	/**
	 * Requests are registered here before queuing so a fast response always finds its entry.
	 */
	private volatile JavaScriptProcessorRequestHandler javaScriptProcessorRequestHandler; // handler of JavaScriptProcessor requests and their responses
	
	
	public JavaScriptProcessorConnectionThread(MeasuringAgentContext measuringAgentContext)
	{
		this.measuringAgentContext = measuringAgentContext;
	    log = measuringAgentContext.getLogAdapter();
		
		// Ids start at 1 and are unique per JVM, not per connection.
		uniqueThreadId = uniqueThreadIdCounter.incrementAndGet();
		threadCreatedTimestamp = System.currentTimeMillis();
		
		javaScriptProcessorRequestHandler = new JavaScriptProcessorRequestHandler(measuringAgentContext);
	}


	public long getUniqueThreadId()
    {
        return uniqueThreadId;
    }

    public long getThreadCreatedTimestamp()
    {
        return threadCreatedTimestamp;
    }

    public long getThreadConnectedTimestamp()
    {
        return threadConnectedTimestamp;
    }
	
	public int getConnectionState()
	{
		return connectionState;
	}


	/*
	 * converts connectionState to string 
	 */
	public static String connectionStateToString(int connectionState)
	{
		switch (connectionState)
		{
		case CONNECTION_STATE_NONE:            return "none";
		case CONNECTION_STATE_TRY_CONNECTING:  return "try connecting";
		case CONNECTION_STATE_CONNECTED:       return "connected";
		case CONNECTION_STATE_CONNECTION_LOST: return "connection lost";
		default:                               return "???";
		}
	}


    /*
     * Queues one JavaScriptProcessor object for transmission to the free JavaScriptProcessor server via WebSocket. 
     */
    public long sendJavaScriptProcessorObject(JsonObject jsonObject) throws InterruptedException
    {
        JavaScriptProcessorRequest javaScriptProcessorRequest = new JavaScriptProcessorRequest();
        
        // The requestId is written into the outgoing object so the server echoes it back and
        // onText can match the response.
        jsonObject.set("requestId", javaScriptProcessorRequest.getRequestId());
        javaScriptProcessorRequestHandler.registerJavaScriptProcessorRequest(javaScriptProcessorRequest);
        
        // Objects are put at the front and taken from the back, so the deque behaves as FIFO.
        javaScriptProcessorOutboundQueue.putFirst(jsonObject);     // has unlimited capacity --> never blocks
        
        return javaScriptProcessorRequest.getRequestId();
    }

    /*
     * Wait until a valid response is received from a free JavaScriptProcessor server for a previously 
     * with sendJavaScriptProcessorObject() sent JavaScriptProcessor object. The request to wait for 
     * must be passed in with their requestId. 
     */
    public JsonObject waitForJavaScriptProcessorResponse(long requestId, int responseTimeoutSeconds) throws JavaScriptProcessorResponseException, InterruptedException
    {
        return javaScriptProcessorRequestHandler.waitForJavaScriptProcessorResponse(requestId, responseTimeoutSeconds);
    }
	
	
	@Override
	public void run()
	{
		// Stored so onClose, running on another thread, can interrupt the blocking takeLast().
		internalThread = Thread.currentThread();  // save internalThread info for interrupt

		try
		{
			log.message(7, "Thread started");
			connectionState = CONNECTION_STATE_TRY_CONNECTING;
			
			// create WebSocket to free JavaScriptProcessor server
			webSocketClient = new WebSocketClient(
		            "127.0.0.1",
		            measuringAgentContext.getLocalJavaScriptProcessorPort(), 
		            "/api", 
		            this  // event handler for WebSocketClientListenerInterface
		            );
			
            // add auth token to WebSocket header for authentication with JavaScriptProcessor
            webSocketClient.addHttpHeaderField("authToken: " + measuringAgentContext.getLocalJavaScriptProcessorAuthToken());
			
			// connect to JavaScriptProcessor server
			try 
			{
			    log.message(7, "Connecting to JavaScript processor ...");
			    // Connect only starts the handshake; CONNECTED is set later by onOpen on the
			    // listener thread.
			    webSocketClientContext = webSocketClient.connect();  // throws exceptions when connect fails
            } 
			catch (ConnectException nex) 
			{
			    log.message(9, "... connect failed to JavaScript processor : " + nex.getMessage());
			    return; 
            } 
			catch (Exception ex) 
			{
			    log.message(9, "... connect failed to JavaScript processor", ex);
			    return; 
            }
			
			// wait for confirmation of the connection to the free JavaScriptProcessor server
			long waitOpenConnectTimestamp = System.currentTimeMillis();
            while (true)
			{
				// Polls every 20 ms for onOpen; gives up after 5000 ms so the thread never hangs
				// on a silent server.
				Thread.sleep(20);
				if (connectionState == CONNECTION_STATE_CONNECTED)
				{
				    log.message(7, "... connected to JavaScript processor"); 
				    break; 
                }
				if (System.currentTimeMillis() - waitOpenConnectTimestamp > 5000)
				{
				    log.message(9, "... connect failed to JavaScript processor: no connect confirmation received"); 
				    return; 
				}
			}
			
			// ---- connected to JavaScriptProcessor server: now wait for jobs from javaScriptProcessorOutboundQueue and send them to the free JavaScriptProcessor server
			try
			{
				while (!Thread.currentThread().isInterrupted())
				{
					// Blocks until a job arrives; an interrupt from onClose or a caller ends the
					// loop.
					JsonObject jsonObject = javaScriptProcessorOutboundQueue.takeLast();  // block until the next object is received via the queue
				
					// send jsonObject to the free JavaScriptProcessor server via WebSocket 
					webSocketClientContext.sendTextFrame(jsonObject.toString());
				}
			}
			catch (InterruptedException iex)
			{
				log.message(7, "Thread interrupted to JavaScript processor");
			}
			catch (IOException ioex)
			{
				log.message(9, "Failed to send WebSocket frame to JavaScript processor", ioex);
			}

			// Disconnect only if onClose has not already fired; onClose sets CONNECTION_LOST and
			// nulls the client.
			if (connectionState == CONNECTION_STATE_CONNECTED)
			{
				webSocketClient.disconnect(2000);  // close web socket connection to the free JavaScriptProcessor server
			}

			// Reached only after the send loop ends, so early returns during connect do not set
			// this state.
			connectionState = CONNECTION_STATE_CONNECTION_LOST;
		}
		catch (InterruptedException iex)
		{
			log.message(7, "Thread interrupted to JavaScript processor");
		}
		catch (Exception ex)
		{
			log.message(9, "Error in thread", ex);
		}
		finally
		{
			// discard all pending javaScriptProcessor requests
            javaScriptProcessorRequestHandler.clearRequestHandlerMap();
            
            // protocol that thread is terminated
			log.message(7, "Thread terminated");
		}
	}

	
	/*
	 * Implementation of WebSocketClientListenerInterface 
	 */
	@Override
    public void onOpen(WebSocketClientContext websocketClientContext) throws IOException, InterruptedException, WebSocketClientListenerException
    {
        // JavaScriptProcessor WebSocket connection is open
        threadConnectedTimestamp = System.currentTimeMillis();
        // Releases the 20 ms polling loop in run().
        connectionState = CONNECTION_STATE_CONNECTED;
        log.message(7, "WebSocket open to JavaScript processor");
    }
    
	@Override
	public void onText(WebSocketClientContext websocketClientContext, String text, long receiveTimeMillis) throws IOException, InterruptedException, WebSocketClientListenerException
	{
        // a response object was reported back for a previously handled JavaScriptProcessor object
		JsonObject javascriptProcessorResponseObject = Json.parse(text).asObject();
		
		// A missing requestId yields -1, which matches no registered request and is only logged.
		long requestId = javascriptProcessorResponseObject.getLong("requestId", -1);
		
        javaScriptProcessorRequestHandler.setResponseObject(requestId, javascriptProcessorResponseObject);
	}


    @Override
    public void onClose(WebSocketClientContext websocketClientContext) throws IOException, InterruptedException, WebSocketClientListenerException
    {
        // connection to JavaScriptProcessor server is lost
        connectionState = CONNECTION_STATE_CONNECTION_LOST;
        log.message(7, "WebSocket closed to JavaScript processor");
        
        if (internalThread != null && internalThread.isAlive())
        {
            // Wakes the sending loop out of takeLast() so run() can terminate.
            internalThread.interrupt();
        }
        
        webSocketClient = null;
        webSocketClientContext = null;
    }
}
