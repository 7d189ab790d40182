/*
 * Keeps one outbound WebSocket link from this measuring agent to an Agent Controller on its own
 * thread, and serves the requests the controller sends back over it. run() sends the agent's
 * limits and capabilities as handshake headers, retries the connection until it succeeds, then
 * drains the shared output queue to the socket, sending a keep-alive frame whenever the queue
 * stays empty. Incoming frames arrive through onText, which answers some actions directly and
 * hands the rest to executor threads, proxy threads or testjob change listeners. All of these
 * reply by way of jsonOutputQueue. Close, error or interrupt sets the state to connection lost and
 * removes the testjob listeners and proxy threads.
 */
package com.galnemex.measuringagent.agentcontroller;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.apilib.JsonApiResponse;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.internal.ProductSettings;
import com.galnemex.measuringagent.product.TestjobChangeMonitor;
import com.galnemex.measuringagent.product.TestjobChangeMonitorListenerContext;
import com.galnemex.measuringagent.userapi.WebSocketMonitorTestjobStates;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.tools.websocket.WebSocketClient;
import com.galnemex.tools.websocket.WebSocketClientContext;
import com.galnemex.tools.websocket.WebSocketClientListenerException;
import com.galnemex.tools.websocket.WebSocketClientListenerInterface;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class AgentControllerConnectionThread extends Thread implements WebSocketClientListenerInterface
{
	/**
	 * Connection state codes kept in connectionState; NONE holds until run() starts, and
	 * CONNECTION_LOST is final because run() never reconnects after it.
	 */
	public static final int CONNECTION_STATE_NONE                    = -1;
	public static final int CONNECTION_STATE_TRY_CONNECTING          = 0;
	public static final int CONNECTION_STATE_CONNECTED               = 1;
	public static final int CONNECTION_STATE_CONNECTION_LOST         = 2;
	
	/**
	 * Holds exactly the four connection state codes above, so a caller can check an int before
	 * treating it as a state.
	 */
	public static final HashSet<Integer> VALID_CONNECTION_STATES_SET = new HashSet<>(Arrays.asList(CONNECTION_STATE_NONE,
	                                                                                                CONNECTION_STATE_TRY_CONNECTING,
	                                                                                                CONNECTION_STATE_CONNECTED,
	                                                                                                CONNECTION_STATE_CONNECTION_LOST));
	
	/**
	 * Orders connection threads by ascending connectedTimestamp, e.g. 1000 before 2500; a thread
	 * that has never connected still holds -1 and so sorts ahead of every connected one.
	 */
	public static class ConnectedTimestampComparator implements Comparator<AgentControllerConnectionThread>
	{
		// Constructor
		public ConnectedTimestampComparator()
		{
		}
		@Override
		public int compare(AgentControllerConnectionThread t1,
		                   AgentControllerConnectionThread t2)
		{
			// Long.compare is used instead of subtraction so that large timestamp differences
			// cannot overflow the int result.
			return( Long.compare(t1.connectedTimestamp, t2.connectedTimestamp) );
		}
		
	}
	
	/**
	 * The one formatter is shared by every instance and SimpleDateFormat is not thread-safe, so
	 * getAgentLog formats only while holding its monitor.
	 */
	private static final  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	// ------------------
	// --- PRIVATE
	// ------------------
	private final long instanceCreateTimestamp;
	
	//--- Parameter vom Konstruktur
	private final MeasuringAgentContext          measuringAgentContext;
	/**
	 * Log adapter taken from the HTTP daemon context in the constructor; the first argument of
	 * each message call is a level code passed through unchanged.
	 */
	private final HTTPdLogAdapterInterface       log;
	private final String                         agentControllerHost;
	private final int                            agentControllerPort;
	/**
	 * Wait before the first connect attempt; zero or a negative value connects at once.
	 */
	private final long                           connectDelayMillis;
	
	/**
	 * Written by run() and by the WebSocket callbacks and read by other threads through
	 * getConnectionState and toJsonObject, so it is volatile for visibility; updates are plain
	 * assignments, not compare-and-set.
	 */
	private volatile int                 connectionState  = CONNECTION_STATE_NONE;
	/**
	 * Milliseconds since the epoch when connect() last succeeded, or -1 until then;
	 * ConnectedTimestampComparator sorts on it.
	 */
	private volatile long                connectedTimestamp = -1;
	/**
	 * Built in run() and set back to null after the disconnect in run's finally block.
	 */
	private volatile WebSocketClient     webSocketClient = null;
	/**
	 * Live session used by the send loop; onClose and onError set it to null when the link fails.
	 */
	private volatile WebSocketClientContext webSocketClientContext = null;
	/**
	 * The thread that executes run(), recorded so onClose and onError can interrupt it and end the
	 * send loop; it stays null until run() starts.
	 */
	private volatile Thread              internalThread = null;
	/**
	 * Single outbound queue shared with executor threads, proxy threads and testjob listeners,
	 * which all receive this reference. The handlers here add with putFirst and run() takes with
	 * pollLast, so their replies go out oldest first.
	 */
	private volatile LinkedBlockingDeque<JsonObject>   jsonOutputQueue = new LinkedBlockingDeque<>();
	
	/**
	 * Counts every frame passed to onText, including error frames and frames with unknown actions.
	 */
	private final AtomicLong  numReceivedJsonObjects = new AtomicLong();
	/**
	 * Counts only queued objects that were sent; keep-alive frames are not included.
	 */
	private final AtomicLong  numSendJsonObjects = new AtomicLong();
	
	private final TestjobChangeMonitor                        testjobChangeMonitor;

	/**
	 * Change listeners registered on the shared TestjobChangeMonitor, keyed by the controller's
	 * context string; every access synchronizes on the map itself, because onText and the cleanup
	 * paths run on different threads.
	 */
	private final HashMap<String, TestjobChangeMonitorListenerContext> testjobChangeMonitorListenerMap = new HashMap<>();
	/**
	 * Realtime proxy threads by context string, guarded by synchronizing on the map; at most one
	 * thread per context.
	 */
	private final HashMap<String, MonitorRealtimeProxyThread> monitorRealtimeProxyThreadMap = new HashMap<>();
	/**
	 * Synthetic monitoring proxy threads by context string, guarded the same way and with the same
	 * one-per-context rule.
	 */
	private final HashMap<String, SyntheticMonitoringProxyThread> syntheticMonitoringProxyThreadMap = new HashMap<>();

	// ------------------
	// --- STATIC
	// ------------------
	public static String connectionStateToString(int connectionState)
	{
		// Any value outside the four state codes maps to "???", so toJsonObject still prints
		// something for an unknown state.
		switch(connectionState)
		{
			case CONNECTION_STATE_NONE:
				return("none");
				
			case CONNECTION_STATE_TRY_CONNECTING:
				return("try connecting");
				
			case CONNECTION_STATE_CONNECTED:
				return("connected");
				
			case CONNECTION_STATE_CONNECTION_LOST:
				return("connection lost");
				
			default:
				return("???");
		}
	}
	// ------------------
	// --- PUBLIC
	// ------------------
	// Constructor
	public AgentControllerConnectionThread(MeasuringAgentContext measuringAgentContext,
	                                       String agentControllerHost, int agentControllerPort,
	                                       long connectDelayMillis)
	{
		// Only stores values and looks up the monitor and log adapter; no network work happens
		// until run() is started.
		this.instanceCreateTimestamp = System.currentTimeMillis();
		this.measuringAgentContext = measuringAgentContext;
		this.testjobChangeMonitor = this.measuringAgentContext.getTestjobChangeMonitor();
		this.log = this.measuringAgentContext.getHttpdContext().getLogAdapter();
		this.agentControllerHost = agentControllerHost;
		this.agentControllerPort = agentControllerPort;
		this.connectDelayMillis = connectDelayMillis;
	}
	public long getInstanceCreateTimestamp()
	{
		return( instanceCreateTimestamp );
	}
	public int getConnectionState()
	{
		return( this.connectionState );
	}
	public long getConnectedTimestamp()
	{
		return( this.connectedTimestamp );
	}
	/**
	 * Runs in three phases: header setup, a connect loop, and a send loop whose finally block
	 * removes every listener and proxy this connection created. The thread never reconnects once
	 * the send loop ends.
	 */
	@Override
	public void run()
	{
		// Set first so that a close or error callback arriving during connect can already
		// interrupt this thread.
		this.internalThread = Thread.currentThread();
		this.connectionState = CONNECTION_STATE_TRY_CONNECTING;
		this.webSocketClient = new WebSocketClient(this.agentControllerHost, this.agentControllerPort, "/AgentApi", this);
		// Bounds each single connect attempt; the retry loop below decides how often an attempt is
		// repeated.
		this.webSocketClient.setConnectTimeoutMillis(5000);
		
		try
		{
			// Each header is a complete "name: value" line. Any failure in this block, such as a
			// property that is not a number, makes run() return before any connect attempt,
			// leaving the state at try connecting.
			this.webSocketClient.addHttpHeaderField("uniqueAgentId: " +this.measuringAgentContext.getUniqueAgentId());
			this.webSocketClient.addHttpHeaderField("productVersion: 4.5.18");
			this.webSocketClient.addHttpHeaderField("limitMaxUsersPerJob: " +this.measuringAgentContext.getLimitMaxUsersPerJob());
			this.webSocketClient.addHttpHeaderField("limitMaxJobDurationSeconds: " +this.measuringAgentContext.getLimitMaxJobDurationSeconds());
			
			// Properties are trimmed before parsing, so " 10 " gives 10; a missing key falls back
			// to its default string, here 5, and 300 and 5 on the next two lines.
			long syntheticMonitoringLimitMaxUsersPerJob = Long.parseLong(this.measuringAgentContext.getMeasuringAgentProperties().getProperty("SyntheticMonitoringLimitMaxUsersPerJob", "5").trim());
			long syntheticMonitoringLimitMaxJobDurationSeconds = Long.parseLong(this.measuringAgentContext.getMeasuringAgentProperties().getProperty("SyntheticMonitoringLimitMaxJobDurationSeconds", "300").trim());
			long syntheticMonitoringLimitMaxLoopsPerUser = Long.parseLong(this.measuringAgentContext.getMeasuringAgentProperties().getProperty("SyntheticMonitoringLimitMaxLoopsPerUser", "5").trim());
			
			this.webSocketClient.addHttpHeaderField("syntheticMonitoringLimitMaxUsersPerJob: " +syntheticMonitoringLimitMaxUsersPerJob);
			this.webSocketClient.addHttpHeaderField("syntheticMonitoringLimitMaxJobDurationSeconds: " +syntheticMonitoringLimitMaxJobDurationSeconds);
			this.webSocketClient.addHttpHeaderField("syntheticMonitoringLimitMaxLoopsPerUser: " +syntheticMonitoringLimitMaxLoopsPerUser);
			
			this.webSocketClient.addHttpHeaderField("seleniumTestJobsEnabled: " +this.measuringAgentContext.isSeleniumTestJobsEnabled());
			this.webSocketClient.addHttpHeaderField("seleniumLimitMaxUsersPerJob: " +this.measuringAgentContext.getSeleniumLimitMaxUsersPerJob());

			// Builds a comma-separated list, e.g. chrome and firefox give "chrome,firefox"; the
			// comma is added only when the string is already non-empty, so there is no leading
			// comma, and an empty list sends an empty header value.
			String seleniumWebBrowserTypesSupported = "";
			for(String seleniumWebBrowserType : this.measuringAgentContext.getSeleniumWebBrowserTypeSupportedList())
			{
				if(seleniumWebBrowserTypesSupported.length() > 0)
				{
					seleniumWebBrowserTypesSupported = seleniumWebBrowserTypesSupported +",";
				}
				seleniumWebBrowserTypesSupported = seleniumWebBrowserTypesSupported +seleniumWebBrowserType;
			}
			
			this.webSocketClient.addHttpHeaderField("seleniumWebBrowserTypesSupported: " +seleniumWebBrowserTypesSupported);
		}
		catch(Exception ex)
		{
			this.log.message(9, "Failed to set agent controller connect HTTP request header fields", ex);
			return;
		}
		
		try
		{
			// Optional initial delay; an interrupt during this sleep goes to the
			// InterruptedException handler below and the thread ends as connection lost.
			if(this.connectDelayMillis > 0)
			{
				Thread.currentThread().sleep(this.connectDelayMillis);
			}
			
			// Retries without limit: each failure waits 5000 ms and tries again, so only an
			// interrupt during the sleep ends this loop without a connection.
			while(true)
			{
				try
				{
					this.log.message(7, "Connecting to Agent Controller " +this.agentControllerHost +" ...");
					webSocketClientContext = this.webSocketClient.connect();
					
				   // The timestamp is taken before the state flips to connected, so a reader who
				   // sees CONNECTED also sees a valid timestamp, as both fields are volatile.
				   this.connectedTimestamp = System.currentTimeMillis();
				   this.connectionState = CONNECTION_STATE_CONNECTED;
					this.log.message(7, "... connected to Agent Controller " +this.agentControllerHost);
					break;
				}
				catch(Exception ex)
				{
					this.log.message(8, "... connect failed to Agent Controller " +this.agentControllerHost +" | retry initiated");
					Thread.currentThread().sleep(5000);
				}
			}
		}
		catch(InterruptedException iex)
		{
			this.log.message(8, "Connecting to Agent Controller " +this.agentControllerHost +" interrupted/aborted", iex);
			this.connectionState = CONNECTION_STATE_CONNECTION_LOST;
			return;
		}

		try
		{
			// Loops until the thread is interrupted; onClose and onError interrupt it, and a
			// blocked pollLast then throws InterruptedException, which leaves the loop.
			while(Thread.currentThread().isInterrupted() == false)
			{
				// Takes the oldest queued object, waiting at most 10 seconds; null means the wait
				// timed out.
				JsonObject jsonObject = this.jsonOutputQueue.pollLast(10, TimeUnit.SECONDS);
				if(jsonObject != null)
				{
					// A send failure is not retried: the exception leaves the loop through the
					// generic handler, and the object that failed is lost.
					this.webSocketClientContext.sendTextFrame(jsonObject.toString());
					
					this.numSendJsonObjects.incrementAndGet();
				}
				else
				{
					// After 10 idle seconds a keep-alive frame carrying the current time is sent
					// so the link never stays silent longer than that.
					JsonApiResponse apiResponse = new JsonApiResponse();
					apiResponse.addPayload("action", "keepAliveTimestamp");
					apiResponse.addPayload("timestamp", System.currentTimeMillis());
					this.webSocketClientContext.sendTextFrame(apiResponse.toJson().toString());
				}
			}
		}
		catch(InterruptedException iex)
		{
			this.log.message(7, "Thread interrupted to Agent Controller " +this.agentControllerHost);
			return;
		}
		catch(Exception ex)
		{
			this.log.message(9, "Failed to send WebSocket frame to Agent Controller " +this.agentControllerHost, ex);
			return;
		}
		finally
		{
			// Runs on every exit from the send loop, whether interrupt, send failure or anything
			// else, so cleanup happens in every case.
			this.log.message(7, "Thread terminated to Agent Controller " +this.agentControllerHost);
			
			this.connectionState = CONNECTION_STATE_CONNECTION_LOST;
			
			// Errors from the disconnect are ignored so that the listener and proxy cleanup below
			// still runs.
			try { this.webSocketClient.disconnect(1000); } catch(Exception ex) {}
			this.webSocketClient = null;
			
			// Unregisters every testjob listener from the shared monitor before clearing the map,
			// so no further change events are queued for this dead link; onClose may already have
			// done this, in which case the map is empty here.
			synchronized(this.testjobChangeMonitorListenerMap)
			{
				for(TestjobChangeMonitorListenerContext listenerContext : this.testjobChangeMonitorListenerMap.values())
				{
					this.testjobChangeMonitor.removeTestjobChangeListener(listenerContext);
				}
				this.testjobChangeMonitorListenerMap.clear();
			}
			this.stopAllMonitorRealtimeProxies();
			this.stopAllSyntheticMonitoringProxies();
		}
	}
	/**
	 * Left empty: run() marks the connection as established itself once connect() returns.
	 */
	@Override
	public void onOpen(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException
	{
	}
	/**
	 * Routes one controller frame. Error frames are only logged; proxy traffic goes to the proxy
	 * thread for its context; other actions are answered here or by a new executor thread. Any
	 * exception during routing is rethrown as an IOException naming the action.
	 */
	@Override
	public void onText(WebSocketClientContext clientContext, String text, long receiveTimeMillis) throws IOException, InterruptedException, WebSocketClientListenerException
	{
		this.numReceivedJsonObjects.incrementAndGet();

		// Any parse failure, or a body that is not a JSON object, throws here before routing,
		// outside the try below.
		JsonObject inputObject = Json.parse(text).asObject();
		String action = inputObject.getString("action", "");
		boolean isError = inputObject.getBoolean("isError", false);
		if(isError == true)
		{
			String genericErrorText = inputObject.getString("genericErrorText", "");
			this.log.message(9, "Error received from Agent Controller " +this.agentControllerHost +" : " +genericErrorText);
			return;
		}
		
		boolean isMonitorRealtimeAction = inputObject.getBoolean("isMonitorRealtimeAction", false);
		boolean isOutboundSyntheticMonitoring = inputObject.getBoolean("isOutboundSyntheticMonitoring", false);
		try
		{
			// Proxy frames skip the action switch. The two flags are checked on their own, so a
			// frame with both set goes to both proxy threads of its context.
			if((isMonitorRealtimeAction == true) || (isOutboundSyntheticMonitoring == true))
			{
				if(isMonitorRealtimeAction == true)
				{
					String context = inputObject.getString("context", "");
					MonitorRealtimeProxyThread monitorRealtimeProxyThread;
					// The lock is held only for the lookup; the frame is queued outside it, so a
					// slow proxy queue cannot block start or stop calls for other contexts.
					synchronized(this.monitorRealtimeProxyThreadMap)
					{
						monitorRealtimeProxyThread = this.monitorRealtimeProxyThreadMap.get(context); 
					}
					// A frame for a context with no proxy thread, such as one sent after stop, is
					// logged and dropped; nothing is sent back.
					if(monitorRealtimeProxyThread != null)
					{
						monitorRealtimeProxyThread.addInputObjectToQueue(inputObject);
					}
					else
					{
						this.log.message(9, "MonitorRealtimeProxyThread not exist for context = " +context);
					}
				}
				if(isOutboundSyntheticMonitoring == true)
				{
					String context = inputObject.getString("context", "");
					SyntheticMonitoringProxyThread syntheticMonitoringProxyThread;
					synchronized(this.syntheticMonitoringProxyThreadMap)
					{
						syntheticMonitoringProxyThread = this.syntheticMonitoringProxyThreadMap.get(context); 
					}
					if(syntheticMonitoringProxyThread != null)
					{
						syntheticMonitoringProxyThread.addInputObjectToQueue(inputObject);
					}
					else
					{
						this.log.message(9, "SyntheticMonitoringProxyThread not exist for context = " +context);
					}
				}
			}
			else
			{
				this.log.message(7, "Action '" +action +"' received from Agent Controller " +this.agentControllerHost);
	
				// Built-in actions run on this callback thread and queue their own reply; the
				// apiV1_ actions below each get a new daemon executor thread that shares the
				// output queue for its reply.
				switch(action)
				{
					case "pingGetAgentInfo":									this.pingGetAgentInfo(inputObject);															break;
					case "getAgentLog":											this.getAgentLog(inputObject);																break;
					case "startTestjobStatesMonitoring":						this.startTestjobStatesMonitoring(inputObject);												break;
					case "stopTestjobStatesMonitoring":							this.stopTestjobStatesMonitoring(inputObject);												break;
					case "getTestjobOutFiles":								this.getTestjobOutFiles(inputObject);											break;
					case "startMonitorRealtimeProxy":						this.startMonitorRealtimeProxy(inputObject);													break;
					case "stopMonitorRealtimeProxy":						this.stopMonitorRealtimeProxy(inputObject);													break;
					case "startSyntheticMonitoringProxy":					this.startSyntheticMonitoringProxy(inputObject);											break;
					case "stopSyntheticMonitoringProxy":					this.stopSyntheticMonitoringProxy(inputObject);												break;
					//--- generic actions calling the product API
					case "apiV1_submitNewTestjob":
					{
						// Only this action passes the raw frame text to the executor; the other
						// API actions pass the parsed object.
						AgentControllerConnectionExecutorThread executorThread = new AgentControllerConnectionExecutorThread(this.measuringAgentContext, this.jsonOutputQueue, action, text);
						// Naming the thread after the action makes concurrent executors easy to
						// tell apart in thread dumps.
						executorThread.setName(Thread.currentThread().getName() +"-" +action);
						executorThread.setDaemon(true);
						executorThread.start();
						break;
					}
					case "apiV1_makeTestjobReadyToRun":
					case "apiV1_startTestjob":
					case "apiV1_stopTestjob":
					case "apiV1_killTestjob":
					case "apiV1_getTestjobOutDirectoryFilesInfo":
					case "apiV1_getFileOfTestjobOutDirectory":
					
					case "apiV1_deleteTestjobOfUser":
					case "apiV1_deleteMultipleTestjobsOfUser":
					case "apiV1_getAllTestjobsOfUser":
					case "apiV1_getAllProcessesOfUser":
					case "apiV1_getProcessInfoOfUser":
					case "apiV1_suspendResumeTestjob":
					case "apiV1_killProcessOfUser":
					case "apiV1_getTestjobProperties":
					case "apiV1_setTestResultAnnotation":
					case "apiV1_getTestResultAnnotations":
					case "apiV1_addTestResultAnnotationUserEvent":
					case "apiV1_deleteTestResultAnnotationUserEvent":
					{
						AgentControllerConnectionExecutorThread executorThread = new AgentControllerConnectionExecutorThread(this.measuringAgentContext, this.jsonOutputQueue, action, inputObject);
						executorThread.setName(Thread.currentThread().getName() +"-" +action);
						executorThread.setDaemon(true);
						executorThread.start();
						break;
					}
					
					// An unknown action is logged and gets no reply, so the controller will not
					// receive an answer for it.
					default:
					{
						this.log.message(9, "Invalid action '" +action +"' received from Agent Controller " +this.agentControllerHost);
						break;
					}
				}
			}
		}
		catch(Exception ex)
		{
			throw(new IOException("Processing received action '" +action +"' failed from Agent Controller " +this.agentControllerHost, ex));
		}
	}
	/**
	 * Marks the link lost, interrupts the send loop, and removes this connection's listeners and
	 * proxies at once. The same cleanup runs again in run's finally block, where it finds empty
	 * maps.
	 */
	@Override
	public void onClose(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException
	{
		this.connectionState = CONNECTION_STATE_CONNECTION_LOST;
		this.log.message(7, "WebSocket closed to Agent Controller " +this.agentControllerHost);
		
		// The isAlive check skips the interrupt when run() has already ended, and the null check
		// covers a callback before run() has started.
		if((this.internalThread != null) && (this.internalThread.isAlive() == true))
		{
			this.internalThread.interrupt();
		}
		this.webSocketClientContext = null;
		
		synchronized(this.testjobChangeMonitorListenerMap)
		{
			for(TestjobChangeMonitorListenerContext listenerContext : this.testjobChangeMonitorListenerMap.values())
			{
				this.testjobChangeMonitor.removeTestjobChangeListener(listenerContext);
			}
			this.testjobChangeMonitorListenerMap.clear();
		}
		this.stopAllMonitorRealtimeProxies();
		this.stopAllSyntheticMonitoringProxies();
	}
	/**
	 * Unlike onClose, this removes no listeners or proxies here; the interrupt makes run() leave
	 * its send loop, and its finally block does that cleanup.
	 */
	@Override
	public void onError(WebSocketClientContext clientContext, Throwable error, Frame frame) throws IOException, InterruptedException, WebSocketClientListenerException
	{
		this.connectionState = CONNECTION_STATE_CONNECTION_LOST;
		this.log.message(9, "WebSocket communication error with Agent Controller " +this.agentControllerHost, error);
		
		if((this.internalThread != null) && (this.internalThread.isAlive() == true))
		{
			this.internalThread.interrupt();
		}
		this.webSocketClientContext = null;
	}
	
	/**
	 * Builds a status report of version, limits, capabilities, JVM and OS facts and clock values,
	 * and puts it on the output queue.
	 */
	@SuppressWarnings("unchecked")
	private void pingGetAgentInfo(JsonObject inputObject) throws InterruptedException
	{
		String context = inputObject.getString("context", "");
		long userId = inputObject.getLong("userId", -1);
		long pingTimestamp = inputObject.getLong("pingTimestamp", -1);

		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "pingGetAgentInfo");
		jsonApiResponse.addPayload("context", context);
		jsonApiResponse.addPayload("pingFromRemoteIp", this.agentControllerHost);
		jsonApiResponse.addPayload("pingFromRemoteUserId", userId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");
		jsonApiResponse.addPayload("limitMaxUsersPerJob", this.measuringAgentContext.getLimitMaxUsersPerJob());
		jsonApiResponse.addPayload("limitMaxJobDurationSeconds", this.measuringAgentContext.getLimitMaxJobDurationSeconds());
		
		jsonApiResponse.addPayload("seleniumTestJobsEnabled", this.measuringAgentContext.isSeleniumTestJobsEnabled());
		// The browser list goes into the reply only when Selenium jobs are enabled; the flag
		// itself is always sent.
		if(this.measuringAgentContext.isSeleniumTestJobsEnabled() == true)
		{
			StringBuilder sb = new StringBuilder();
			for(String seleniumWebBrowserTypeSupported : this.measuringAgentContext.getSeleniumWebBrowserTypeSupportedList())
			{
				if(sb.length() > 0) sb.append(",");
				sb.append(seleniumWebBrowserTypeSupported);
			}
			jsonApiResponse.addPayload("seleniumWebBrowserTypesSupported", sb.toString());
		}
		
		jsonApiResponse.addPayload("javaScriptProcessorEnabled", this.measuringAgentContext.isLocalJavaScriptProcessorEnabled());
		if(this.measuringAgentContext.isLocalJavaScriptProcessorEnabled() == true)
		{
			// Asks the local JavaScript processor for its about data and waits for the answer. If
			// sending, waiting or reading fails, the processor is reported as not operative and
			// the version fields are left out of the reply.
			try
			{
				JsonObject aboutRequestObject = new JsonObject();
				aboutRequestObject.add("action", "getAboutJavaScriptProcessor");
				long requestId = this.measuringAgentContext.sendJavaScriptProcessorRequest(aboutRequestObject);
				
				JsonObject jsonResponseObject = this.measuringAgentContext.waitForJavaScriptProcessorResponse(requestId, 15);
				jsonApiResponse.addPayload("javaScriptProcessorOperative", true);
				
				String javaScriptProcessorProductVersion = jsonResponseObject.getString("productVersion", "");
				jsonApiResponse.addPayload("javaScriptProcessorProductVersion", javaScriptProcessorProductVersion);
				
				// Outdated is true when the reported version is older than the minimum sent with
				// it; an empty version string goes through the same check.
				boolean javaScriptProcessorOutdated = ProductSettings.isEqualOrNewerProductVersion(javaScriptProcessorProductVersion, "1.0.6") == false; 
				jsonApiResponse.addPayload("javaScriptProcessorOutdated", javaScriptProcessorOutdated);
				jsonApiResponse.addPayload("javaScriptProcessorMinRequiredProductVersion", "1.0.6");
			}
			catch(Exception ex)
			{
				this.log.message(9, "Ping failed to local JavaScript processor", ex);
				jsonApiResponse.addPayload("javaScriptProcessorOperative", false);
			}
		}
		
		jsonApiResponse.addPayload("osName", System.getProperty("os.name"));
		jsonApiResponse.addPayload("osVersion", System.getProperty("os.version"));
		jsonApiResponse.addPayload("javaVersion", System.getProperty("java.version"));
		jsonApiResponse.addPayload("javaVendor", System.getProperty("java.vendor"));
		// Converts bytes to whole megabytes by integer division, e.g. 2147483648 / 1048576 gives
		// "2048 MB".
		jsonApiResponse.addPayload("javaMaxMemory", (Runtime.getRuntime().maxMemory() / (1024 * 1024)) +" MB");

		jsonApiResponse.addPayload("systemTime", System.currentTimeMillis());
		// Time from the controller's ping to now by the agent's clock, e.g. ping 1000 and now 1250
		// give 250. If pingTimestamp was missing it is -1 and the value becomes now + 1.
		jsonApiResponse.addPayload("deltaTimeMillis", (System.currentTimeMillis() - pingTimestamp));
		
		jsonApiResponse.addPayload("agentStartupTimeStamp", this.measuringAgentContext.getStartupTimeStamp());

		this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	/**
	 * Returns the in-memory log lines with the buffer capacity, the default time zone name and the
	 * current local time, so the controller can read timestamps in the lines.
	 */
	@SuppressWarnings("unchecked")
	private void getAgentLog(JsonObject inputObject) throws InterruptedException
	{
		String context = inputObject.getString("context", "");

		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "getAgentLog");
		jsonApiResponse.addPayload("context", context);

		JsonObject agentLog = new JsonObject();
		// The capacity lets the controller tell when the oldest lines may already have been
		// dropped from the buffer.
		agentLog.add("maxLogLinesCapacity", this.measuringAgentContext.getMemoryLogAdapter().getMaxMemoryLinesCapacity());
		JsonArray logLinesArray = new JsonArray();
		for(String logLine : this.measuringAgentContext.getMemoryLogAdapter().getLog())
		{
			logLinesArray.add(logLine);
		}
		agentLog.add("logLinesArray", logLinesArray);
		Calendar now = Calendar.getInstance();
		agentLog.add("logTimeZone", now.getTimeZone().getDisplayName());
		synchronized(sdf) {
			agentLog.add("currentOSTime", sdf.format(new Date(System.currentTimeMillis())));
		}
		
		jsonApiResponse.addPayload("agentLog", agentLog);

		this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	/**
	 * Starts a change listener for a context, replacing any listener already registered under that
	 * context. A remoteTestjobId of -1 watches all test jobs of the user; any other value watches
	 * that one job. No reply is queued here; events arrive through the listener, which shares the
	 * output queue.
	 */
	private void startTestjobStatesMonitoring(JsonObject inputObject) throws InterruptedException, IOException
	{
		String context = inputObject.getString("context", "");
		long userId = inputObject.getLong("userId", -1);
		long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
		boolean addTestjobProperties = inputObject.getBoolean("addTestjobProperties", false);
		
		synchronized(this.testjobChangeMonitorListenerMap)
		{
			TestjobChangeMonitorListenerContext listenerContext = this.testjobChangeMonitorListenerMap.get(context);
			// Removing the old listener first keeps one context from feeding two listeners into
			// the same queue; the put below then overwrites the map entry.
			if(listenerContext != null)
			{
				this.testjobChangeMonitor.removeTestjobChangeListener(listenerContext);
				if(listenerContext.getRemoteTestjobId() == -1)
				{
					this.log.message(7, "Testjob state monitor stopped for user id = " +listenerContext.getUserId() +" (for all test jobs of user) | context = " +context);
				}
				else
				{
					this.log.message(7, "Testjob state monitor stopped for user id = " +listenerContext.getUserId() +", remote testjob id = " +listenerContext.getRemoteTestjobId() +" | context = " +context);
				}
			}
			
			// The listener gets the context and the output queue, so each event it sends back is
			// tagged for the context that asked for it.
			AgentControllerConnectionTestjobChangeMonitorListener monitorListener = new AgentControllerConnectionTestjobChangeMonitorListener(this.log, context, this.jsonOutputQueue);
			if(remoteTestjobId == -1)
			{
				listenerContext = this.testjobChangeMonitor.addTestjobChangeListener(this.measuringAgentContext, userId, monitorListener, true, addTestjobProperties);
				this.testjobChangeMonitorListenerMap.put(context, listenerContext);
				this.log.message(7, "Testjob state monitor started for user id = " +userId +" (for all test jobs of user) | context = " +context);
			}
			else
			{
				listenerContext = this.testjobChangeMonitor.addTestjobChangeListener(this.measuringAgentContext, userId, remoteTestjobId,monitorListener, true, addTestjobProperties);
				this.testjobChangeMonitorListenerMap.put(context, listenerContext);
				this.log.message(7, "Testjob state monitor started for user id = " +userId +", remote testjob id = " +remoteTestjobId +" | context = " +context);
			}
		}
	}
	/**
	 * Unregisters the listener for the context from the shared monitor; an unknown context does
	 * nothing. No reply is queued.
	 */
	private void stopTestjobStatesMonitoring(JsonObject inputObject) throws InterruptedException
	{
		String context = inputObject.getString("context", "");
		
		synchronized(this.testjobChangeMonitorListenerMap)
		{
			TestjobChangeMonitorListenerContext listenerContext = this.testjobChangeMonitorListenerMap.get(context);
			if(listenerContext != null)
			{
				this.testjobChangeMonitor.removeTestjobChangeListener(listenerContext);
				if(listenerContext.getRemoteTestjobId() == -1)
				{
					this.log.message(7, "Testjob state monitor stopped for user id = " +listenerContext.getUserId() +" (for all test jobs of user)");
				}
				else
				{
					this.log.message(7, "Testjob state monitor stopped for user id = " +listenerContext.getUserId() +", remote testjob id = " +listenerContext.getRemoteTestjobId());
				}
			}
		}
	}
	/**
	 * Collects a job's output files into a JsonObject, then queues a copy of it made by
	 * serializing it and parsing the text again.
	 */
	private void getTestjobOutFiles(JsonObject inputObject) throws InterruptedException
	{
		// Missing fields fall back to -1 or false; callerOsTime of -1 also means no osDeltaTime is
		// added below.
		String context = inputObject.getString("context", "");
		long userId = inputObject.getLong("userId", -1);
		long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
		boolean addTestjobProperties = inputObject.getBoolean("addTestjobProperties", false);
		long callerOsTime = inputObject.getLong("callerOsTime", -1);
		
		com.eclipsesource.json.JsonObject responseObject = new com.eclipsesource.json.JsonObject();
		responseObject.add("action", "getTestjobOutFiles");
		responseObject.add("context", context);
		responseObject.add("userId", userId);
		responseObject.add("remoteTestjobId", remoteTestjobId);
		// Clock offset between caller and agent, e.g. caller 5000 and agent 5030 give 30; it is
		// omitted when the caller sent no time.
		if(callerOsTime != -1)	responseObject.add("osDeltaTime", System.currentTimeMillis() - callerOsTime);
		try
		{
			// A failure here is only logged, and the reply below is still queued, possibly without
			// file data.
			WebSocketMonitorTestjobStates.addTestjobOutFilesToResponseObject(this.measuringAgentContext, userId, remoteTestjobId, responseObject, addTestjobProperties);
		}
		catch(Exception ex)
		{
			this.log.message(9, "", ex);
		}
		
		this.jsonOutputQueue.putFirst(Json.parse(responseObject.toString()).asObject());
	}
	
	/**
	 * Registers one realtime proxy thread per context and always queues a reply: plain on success
	 * or when the context already has a proxy, with error text when the thread cannot be created.
	 */
	private void startMonitorRealtimeProxy(JsonObject inputObject) throws InterruptedException
	{
		String context = inputObject.getString("context", "");
		long userId = inputObject.getLong("userId", -1);
		long remoteTestjobId =	 inputObject.getLong("remoteTestjobId", -1);

		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "startMonitorRealtimeProxy");
		jsonApiResponse.addPayload("context", context);
		
		synchronized(this.monitorRealtimeProxyThreadMap)
		{
			// A repeated start for the same context keeps the existing thread and its parameters;
			// the new userId and remoteTestjobId are ignored.
			if(this.monitorRealtimeProxyThreadMap.containsKey(context) == false)
			{
				try
				{
					MonitorRealtimeProxyThread monitorRealtimeProxyThread = new MonitorRealtimeProxyThread(this.measuringAgentContext, context, userId, remoteTestjobId, this.jsonOutputQueue);
					this.monitorRealtimeProxyThreadMap.put(context, monitorRealtimeProxyThread);
				}
				catch(Exception ex)
				{
					this.log.message(9, "Failed to start MonitorRealtimeProxyThread for userId = " +userId +", context = " +context, ex);
					jsonApiResponse.setGenericErrorText("Failed to start MonitorRealtimeProxyThread : " +ex);
					// The error reply is queued while the map lock is still held, and return then
					// skips the success reply below.
					this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
			}
		}
		
		// The success reply is queued after the lock is released, so other contexts can start or
		// stop proxies meanwhile.
		this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	/**
	 * Stops and removes the proxy for the context if there is one; the confirmation is queued even
	 * for an unknown context.
	 */
	private void stopMonitorRealtimeProxy(JsonObject inputObject) throws InterruptedException
	{
		String context = inputObject.getString("context", "");
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "stopMonitorRealtimeProxy");
		jsonApiResponse.addPayload("context", context);
		
		synchronized(this.monitorRealtimeProxyThreadMap)
		{
			if(this.monitorRealtimeProxyThreadMap.containsKey(context) == true)
			{
				this.monitorRealtimeProxyThreadMap.get(context).stopThread();
				this.monitorRealtimeProxyThreadMap.remove(context);
			}
		}
		
		this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	/**
	 * Used by both cleanup paths; stopping inside the lock keeps onText from handing a frame to a
	 * proxy that is being removed.
	 */
	private void stopAllMonitorRealtimeProxies()
	{
		synchronized(this.monitorRealtimeProxyThreadMap)
		{
			for(MonitorRealtimeProxyThread monitorRealtimeProxyThread : this.monitorRealtimeProxyThreadMap.values())
			{
				monitorRealtimeProxyThread.stopThread();
			}
			this.monitorRealtimeProxyThreadMap.clear();
		}
	}

	/**
	 * Same flow as startMonitorRealtimeProxy, but with a synthetic monitoring proxy that takes no
	 * remote testjob id.
	 */
	private void startSyntheticMonitoringProxy(JsonObject inputObject) throws InterruptedException
	{
		String context = inputObject.getString("context", "");
		long userId = inputObject.getLong("userId", -1);

		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "startSyntheticMonitoringProxy");
		jsonApiResponse.addPayload("context", context);
		
		synchronized(this.syntheticMonitoringProxyThreadMap)
		{
			// A repeated start for an existing context keeps the running proxy and replies as if
			// it had started.
			if(this.syntheticMonitoringProxyThreadMap.containsKey(context) == false)
			{
				try
				{
					SyntheticMonitoringProxyThread syntheticMonitoringProxyThread = new SyntheticMonitoringProxyThread(this.measuringAgentContext, context, userId, this.jsonOutputQueue);
					this.syntheticMonitoringProxyThreadMap.put(context, syntheticMonitoringProxyThread);
				}
				catch(Exception ex)
				{
					this.log.message(9, "Failed to start SyntheticMonitoringProxyThread for userId = " +userId +", context = " +context, ex);
					jsonApiResponse.setGenericErrorText("Failed to start SyntheticMonitoringProxyThread : " +ex);
					this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
			}
		}
		
		this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	/**
	 * The reply is queued whether or not a proxy existed for the context.
	 */
	private void stopSyntheticMonitoringProxy(JsonObject inputObject) throws InterruptedException
	{
		String context = inputObject.getString("context", "");
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "stopSyntheticMonitoringProxy");
		jsonApiResponse.addPayload("context", context);
		
		synchronized(this.syntheticMonitoringProxyThreadMap)
		{
			if(this.syntheticMonitoringProxyThreadMap.containsKey(context) == true)
			{
				this.syntheticMonitoringProxyThreadMap.get(context).stopThread();
				this.syntheticMonitoringProxyThreadMap.remove(context);
			}
		}
		
		this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

	/**
	 * Stops each synthetic proxy and empties the map under its lock, matching
	 * stopAllMonitorRealtimeProxies.
	 */
	private void stopAllSyntheticMonitoringProxies()
	{
		synchronized(this.syntheticMonitoringProxyThreadMap)
		{
			for(SyntheticMonitoringProxyThread syntheticMonitoringProxyThread : this.syntheticMonitoringProxyThreadMap.values())
			{
				syntheticMonitoringProxyThread.stopThread();
			}
			this.syntheticMonitoringProxyThreadMap.clear();
		}
	}

	/**
	 * Builds a status snapshot of the fields at the time of the call. The fields are read one at a
	 * time without a common lock, so they can come from slightly different moments.
	 */
	public JsonObject toJsonObject()
	{
		JsonObject o = new JsonObject();
		o.add("threadClass", this.getClass().getSimpleName());
		// Before run() starts there is no internal thread, so a placeholder name and isAlive false
		// are reported.
		if(this.internalThread != null)
		{
			o.add("threadName", this.internalThread.getName());
			o.add("isAlive", this.internalThread.isAlive());
		}
		else
		{
			o.add("threadName", "---");
			o.add("isAlive", false);
		}
		
		o.add("agentControllerHost", this.agentControllerHost);
		o.add("agentControllerPort", this.agentControllerPort);
		o.add("connectionState", AgentControllerConnectionThread.connectionStateToString(this.connectionState));
		o.add("connectedTimestamp", this.connectedTimestamp);
		// The number of objects waiting to be sent at the time of the call.
		o.add("outputQueueLength", this.jsonOutputQueue.size());
		o.add("numReceivedJsonObjects", this.numReceivedJsonObjects.get());
		o.add("numSendJsonObjects", this.numSendJsonObjects.get());
		
		return(o);
	}
}
