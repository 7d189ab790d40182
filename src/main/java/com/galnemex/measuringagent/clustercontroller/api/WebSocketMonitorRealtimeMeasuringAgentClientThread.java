/*
 * Runs one background thread that opens a WebSocket to a single measuring agent, sends two
 * "getOsDeltaTime" requests and a "startMonitoringSpecificJob" request, then holds the connection
 * open until it is told to stop, is interrupted or the agent closes it. Each text frame the agent
 * sends is parsed as JSON, tagged with this member's cluster member id and remote job id, and
 * passed to the owning client list. The public request methods send further JSON actions over the
 * same connection. They send only after run has set monitoringStarted and while
 * webSocketClientContext is non-null; otherwise they log and return.
 */
package com.galnemex.measuringagent.clustercontroller.api;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.clustercontroller.ClusterControllerContext;
import com.galnemex.server.product.MeasuringAgentClusterMemberData;
import com.galnemex.tools.websocket.WebSocketClient;
import com.galnemex.tools.websocket.WebSocketClientContext;
import com.galnemex.tools.websocket.WebSocketClientListenerException;
import com.galnemex.tools.websocket.WebSocketClientListenerInterface;

import java.io.IOException;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

public class WebSocketMonitorRealtimeMeasuringAgentClientThread extends Thread implements WebSocketClientListenerInterface
{
	private final ClusterControllerContext clusterControllerContext;
	private final HTTPdLogAdapterInterface log;
	/**
	 * Owner that receives every tagged message built in onText; it is given at construction and
	 * never replaced.
	 */
	private final WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList;
	
	private final long userId;
	private final long remoteClusterJobId;
	private final MeasuringAgentClusterMemberData clusterMemberData; // Data of the MeasuringAgent which runs the job
	private final long measuringAgentRemoteJobId;  // the id of the job on the measuring agent 
	/**
	 * Volatile because it is set by setTerminateThread or onClose and read by run's wait loop,
	 * which checks it once per pass.
	 */
	private volatile boolean terminateThread = false;
	
	/**
	 * Set by run and cleared by onClose; the request methods treat a null webSocketClientContext
	 * as "not connected" and send nothing.
	 */
	private WebSocketClient webSocketClient = null;
	private WebSocketClientContext webSocketClientContext = null;
	/**
	 * Becomes true only after run has sent both time requests and the start request without an
	 * exception, and no shown code sets it back to false. After a disconnect, only the null check
	 * on webSocketClientContext keeps the request methods from sending.
	 */
	private volatile boolean monitoringStarted = false;
	
	/**
	 * Connects (in background thread) to the websocket-endpoint of a measuring agent and 
	 * monitors a specific cluster member which executes the given job
	 * 
	 * @param clusterControllerContext
	 * @param userId
	 * @param remoteClusterJobId
	 * @param clusterMemberData
	 * @param measuringAgentRemoteJobId
	 * @param webSocketMonitorRealtimeMeasuringAgentClientList
	 */
	public WebSocketMonitorRealtimeMeasuringAgentClientThread(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId, MeasuringAgentClusterMemberData clusterMemberData, long measuringAgentRemoteJobId, WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList)
	{
	    this.clusterControllerContext = clusterControllerContext;
		this.log = clusterControllerContext.getHttpdContext().getLogAdapter();
		this.userId = userId;
		this.remoteClusterJobId = remoteClusterJobId;
		this.clusterMemberData = clusterMemberData;
		this.measuringAgentRemoteJobId = measuringAgentRemoteJobId;
		this.webSocketMonitorRealtimeMeasuringAgentClientList = webSocketMonitorRealtimeMeasuringAgentClientList;
	}

	/**
	 * Sets the flag and returns at once; run notices it after at most about one second of sleep
	 * and then disconnects in its finally block.
	 */
	public void setTerminateThread()
    {
	    terminateThread = true;
    }
	
	public long getClusterMemberId()
	{
		return(clusterMemberData.getClusterMemberId());
	}
	
	public MeasuringAgentClusterMemberData getClusterMemberData()
    {
    	return(clusterMemberData);
    }

	public long getMeasuringAgentRemoteJobId()
    {
    	return(measuringAgentRemoteJobId);
    }

	public boolean isMonitoringStarted()
    {
    	return(monitoringStarted);
    }

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Callbacks from subscribed monitoring
	
	// Called from WebSocketClient when the server sent a text 
	@Override
    public void onText(WebSocketClientContext clientContext, String text, long receiveTimeMillis) throws IOException, InterruptedException, WebSocketClientListenerException
    {
		// A frame that is not a JSON object makes parsing throw, and that exception leaves onText
		// to the WebSocketClient that called it.
		JsonObject receivedObject = Json.parse(text).asObject();

		// Add the clustermember-context to the object to identify the measuringagent
		JsonObject clusterMemberContext = new JsonObject();
		// For example, a frame {"x":1} is passed on as
		// {"x":1,"clusterMemberContext":{"clusterMemberId":<member
		// id>,"measuringAgentRemoteJobId":<job id>}}, so the list can tell which agent and job it
		// came from.
		clusterMemberContext.add("clusterMemberId", this.clusterMemberData.getClusterMemberId());
		clusterMemberContext.add("measuringAgentRemoteJobId", this.measuringAgentRemoteJobId);
		receivedObject.add("clusterMemberContext", clusterMemberContext);
		
		this.webSocketMonitorRealtimeMeasuringAgentClientList.onReceiveClusterMemberRealtimeData(receivedObject);
		return;
    }
	
	@Override
    public void onClose(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException
    {
		// Clearing the context makes later request calls log and return. Setting terminateThread
		// ends run's loop, and because webSocketClient is now null, the finally block skips
		// disconnect and only logs.
		webSocketClient = null;
		webSocketClientContext = null;
		terminateThread = true;
		return;
    }
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Thread (receives messages from subscribed measuring agent)
	
	@Override
	public void run()
	{
		// Steps run in a fixed order: connect, two time requests, the start request, then wait.
		// Each send needs the context returned by connect, and monitoringStarted is set only once
		// the start request has gone out.
		try
		{
			// connect to the MeasuringAgent
			webSocketClient = new WebSocketClient(clusterMemberData.getAgentHost(), clusterMemberData.getAgentPort(), "/com/galnemex/measuringagent/userapi/WebSocketMonitorRealtimeStatistic", this);
			try
			{
				// If connect fails, run returns early with monitoringStarted still false. The
				// finally block still runs, finds webSocketClient non-null, calls disconnect on it
				// and logs the disconnect message.
				webSocketClientContext = webSocketClient.connect();
				log.message(7, "Connected to measuring agent");
			}
			catch (Exception e)
			{
				log.message(9, "Connecting to measuring agent failed", e);
				return;
			}
			
			// Send "getOsDeltaTime" twice to MeasuringAgent
			for(int i = 0; i < 2; i++)
			{
				// The first request goes out at once and the second 10 ms later. Each carries its
				// own currentSystemTime, so the agent receives two different timestamps.
				if(i != 0)
					Thread.sleep(10);
				
				// Each time request carries userId, the agent's auth token and the local clock,
				// e.g.
				// {"action":"getOsDeltaTime","userId":5,"authToken":"…","currentSystemTime":<now>}.
				JsonObject jsonObject = new JsonObject();
				jsonObject.add("action", "getOsDeltaTime");
				jsonObject.add("userId", this.userId);
				jsonObject.add("authToken", this.clusterMemberData.getAgentAuthToken());
				jsonObject.add("currentSystemTime", System.currentTimeMillis());
				webSocketClientContext.sendTextFrame(jsonObject.toString());
			}
			
			// start monitoring of specific job
			JsonObject jsonObject = new JsonObject();
			// The agent learns which job to watch from remoteTestjobId, which is always this
			// thread's measuringAgentRemoteJobId.
			jsonObject.add("action", "startMonitoringSpecificJob");
			jsonObject.add("userId", this.userId);
			jsonObject.add("authToken", this.clusterMemberData.getAgentAuthToken());
			jsonObject.add("remoteTestjobId", this.measuringAgentRemoteJobId);
			webSocketClientContext.sendTextFrame(jsonObject.toString());

			// Not reached if any of the three sends throws. In that case the generic catch logs
			// the error and the thread disconnects.
			this.monitoringStarted = true;
			
			// wait until terminate
			while(!Thread.currentThread().isInterrupted())
			{
				// check terminateThread
				if(terminateThread)
					break;
				
				// The loop wakes once per second to check terminateThread. An interrupt during the
				// sleep throws InterruptedException, which is caught without logging and leads
				// straight to the finally block.
				Thread.sleep(1000); 
			}
		}
		catch(InterruptedException e)
		{
			// interrupted -> ignored here
		}
		catch(Exception e)
		{
			// Catches, for example, an IOException from sendTextFrame during the initial requests.
			log.message(9, "Internal error in thread", e);
		}
		finally
		{
			// Disconnect from MeasuringAgent
			if(webSocketClient != null)
			{
				// The context is cleared before disconnect, so request methods called from other
				// threads take their "not connected" branch instead of writing to a closing
				// connection.
				webSocketClientContext = null;
				try
				{
					// Exceptions from disconnect are logged or ignored and never rethrown from
					// run.
					webSocketClient.disconnect(2000);
				}
				catch(InterruptedException e)
				{
					// interrupted -> ignored
				}
				catch (Exception e)
				{
					log.message(9, "Failed to disconnect from measuring agent", e);
				}
			}
			
			// Logged on every exit from run, including after a failed connect and after the agent
			// closed the connection.
			log.message(7, "Disconnected from measuring agent");
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Public methods to send data to the MeasuringAgent and control its output:

	// "subscribeMeasuredAndFailedSamples"
	public void subscribeMeasuredAndFailedSamples(long localTestjobId) throws IOException
	{
		// Every request method runs the same two guards in the same order: first the monitoring
		// check, then the connection check. Calls made before run has started monitoring, or after
		// the connection is gone, are dropped with a log message rather than queued.
		if(!monitoringStarted)
		{
			log.message(9, "subscribeMeasuredAndFailedSamples: Monitoring was not started");
			return;
		}
		
		if(webSocketClientContext == null)
		{
			log.message(9, "subscribeMeasuredAndFailedSamples: WebSocket not or no longer connected to measuring agent");
			return;
		}
		
		// Sends userId, auth token, localTestjobId and this thread's remote job id. localTestjobId
		// comes from the caller, while remoteTestjobId is fixed per thread.
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("action", "subscribeMeasuredAndFailedSamples");
		jsonObject.add("userId", this.userId);
		jsonObject.add("authToken", this.clusterMemberData.getAgentAuthToken());
		jsonObject.add("localTestjobId", localTestjobId);
		jsonObject.add("remoteTestjobId", this.measuringAgentRemoteJobId);
		webSocketClientContext.sendTextFrame(jsonObject.toString());
	}

	// "unsubscribeMeasuredAndFailedSamples"
	public void unsubscribeMeasuredAndFailedSamples(long localTestjobId) throws IOException
	{
		// Mirrors subscribeMeasuredAndFailedSamples: the same guards and fields, with only the
		// action name changed.
		if(!monitoringStarted)
		{
			log.message(9, "unsubscribeMeasuredAndFailedSamples: Monitoring was not started");
			return;
		}

		if(webSocketClientContext == null)
		{
			log.message(9, "unsubscribeMeasuredAndFailedSamples: WebSocket not or no longer connected to measuring agent");
			return;
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add("action", "unsubscribeMeasuredAndFailedSamples");
		jsonObject.add("userId", this.userId);
		jsonObject.add("authToken", this.clusterMemberData.getAgentAuthToken());
		jsonObject.add("localTestjobId", localTestjobId);
		jsonObject.add("remoteTestjobId", this.measuringAgentRemoteJobId);
		webSocketClientContext.sendTextFrame(jsonObject.toString());
	}

	// "subscribeOverviewStatistic"
	public void subscribeOverviewStatistic(long localTestjobId) throws IOException
	{
		// Same guards and payload shape as the other single-id requests, with the action
		// "subscribeOverviewStatistic".
		if(!monitoringStarted)
		{
			log.message(9, "subscribeOverviewStatistic: Monitoring was not started");
			return;
		}
		
		if(webSocketClientContext == null)
		{
			log.message(9, "subscribeOverviewStatistic: WebSocket not or no longer connected to measuring agent");
			return;
		}
		
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("action", "subscribeOverviewStatistic");
		jsonObject.add("userId", this.userId);
		jsonObject.add("authToken", this.clusterMemberData.getAgentAuthToken());
		jsonObject.add("localTestjobId", localTestjobId);
		jsonObject.add("remoteTestjobId", this.measuringAgentRemoteJobId);
		webSocketClientContext.sendTextFrame(jsonObject.toString());
	}

	// "unsubscribeOverviewStatistic"
	public void unsubscribeOverviewStatistic(long localTestjobId) throws IOException
	{
		// Counterpart of subscribeOverviewStatistic, differing only in the action name.
		if(!monitoringStarted)
		{
			log.message(9, "unsubscribeOverviewStatistic: Monitoring was not started");
			return;
		}

		if(webSocketClientContext == null)
		{
			log.message(9, "unsubscribeOverviewStatistic: WebSocket not or no longer connected to measuring agent");
			return;
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add("action", "unsubscribeOverviewStatistic");
		jsonObject.add("userId", this.userId);
		jsonObject.add("authToken", this.clusterMemberData.getAgentAuthToken());
		jsonObject.add("localTestjobId", localTestjobId);
		jsonObject.add("remoteTestjobId", this.measuringAgentRemoteJobId);
		webSocketClientContext.sendTextFrame(jsonObject.toString());
	}
	
	// "subscribeRealtimeStatistic"
	public void subscribeRealtimeStatistic(long localTestjobId, long statisticId) throws IOException
	{
		// Needs both localTestjobId and statisticId, and the statisticId is sent as a separate
		// field, so one job can have several statistics subscribed.
		if(!monitoringStarted)
		{
			log.message(9, "subscribeRealtimeStatistic: Monitoring was not started");
			return;
		}
		
		if(webSocketClientContext == null)
		{
			log.message(9, "subscribeRealtimeStatistic: WebSocket not or no longer connected to measuring agent");
			return;
		}
		
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("action", "subscribeRealtimeStatistic");
		jsonObject.add("userId", this.userId);
		jsonObject.add("authToken", this.clusterMemberData.getAgentAuthToken());
		jsonObject.add("localTestjobId", localTestjobId);
		jsonObject.add("remoteTestjobId", this.measuringAgentRemoteJobId);
		jsonObject.add("statisticId", statisticId);
		webSocketClientContext.sendTextFrame(jsonObject.toString());
	}

	// "unsubscribeRealtimeStatistic"
	public void unsubscribeRealtimeStatistic(long localTestjobId, long statisticId) throws IOException
	{
		// Takes the same two ids as subscribeRealtimeStatistic and differs only in the action
		// name.
		if(!monitoringStarted)
		{
			log.message(9, "unsubscribeRealtimeStatistic: Monitoring was not started");
			return;
		}

		if(webSocketClientContext == null)
		{
			log.message(9, "unsubscribeRealtimeStatistic: WebSocket not or no longer connected to measuring agent");
			return;
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add("action", "unsubscribeRealtimeStatistic");
		jsonObject.add("userId", this.userId);
		jsonObject.add("authToken", this.clusterMemberData.getAgentAuthToken());
		jsonObject.add("localTestjobId", localTestjobId);
		jsonObject.add("remoteTestjobId", this.measuringAgentRemoteJobId);
		jsonObject.add("statisticId", statisticId);
		webSocketClientContext.sendTextFrame(jsonObject.toString());
	}

	// "subscribeAllMeasuredErrorList"
	public void subscribeAllMeasuredErrorList(long localTestjobId) throws IOException
	{
		// Same guards and fields as the other list subscriptions, with the action
		// "subscribeAllMeasuredErrorList".
		if(!monitoringStarted)
		{
			log.message(9, "subscribeAllMeasuredErrorList: Monitoring was not started");
			return;
		}

		if(webSocketClientContext == null)
		{
			log.message(9, "subscribeAllMeasuredErrorList: WebSocket not or no longer connected to measuring agent");
			return;
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add("action", "subscribeAllMeasuredErrorList");
		jsonObject.add("userId", this.userId);
		jsonObject.add("authToken", this.clusterMemberData.getAgentAuthToken());
		jsonObject.add("localTestjobId", localTestjobId);
		jsonObject.add("remoteTestjobId", this.measuringAgentRemoteJobId);
		webSocketClientContext.sendTextFrame(jsonObject.toString());
	}

	// "unsubscribeAllMeasuredErrorList"
	public void unsubscribeAllMeasuredErrorList(long localTestjobId) throws IOException
	{
		// Counterpart of subscribeAllMeasuredErrorList, differing only in the action name.
		if(!monitoringStarted)
		{
			log.message(9, "unsubscribeAllMeasuredErrorList: Monitoring was not started");
			return;
		}

		if(webSocketClientContext == null)
		{
			log.message(9, "unsubscribeAllMeasuredErrorList: WebSocket not or no longer connected to measuring agent");
			return;
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add("action", "unsubscribeAllMeasuredErrorList");
		jsonObject.add("userId", this.userId);
		jsonObject.add("authToken", this.clusterMemberData.getAgentAuthToken());
		jsonObject.add("localTestjobId", localTestjobId);
		jsonObject.add("remoteTestjobId", this.measuringAgentRemoteJobId);
		webSocketClientContext.sendTextFrame(jsonObject.toString());
	}

	// "getMeasuredErrorDetail"
	public void getMeasuredErrorDetail(long localTestjobId, long clusterJobErrorId, long originalUniqueErrorId) throws IOException
	{
		// Parameter order differs from the JSON fields: originalUniqueErrorId is sent under the
		// key "uniqueErrorId", and clusterJobErrorId is sent under its own name.
		if(!monitoringStarted)
		{
			log.message(9, "getMeasuredErrorDetail: Monitoring was not started");
			return;
		}
		
		if(webSocketClientContext == null)
		{
			log.message(9, "getMeasuredErrorDetail: WebSocket not or no longer connected to measuring agent");
			return;
		}
		
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("action", "getMeasuredErrorDetail");
		jsonObject.add("userId", this.userId);
		jsonObject.add("authToken", this.clusterMemberData.getAgentAuthToken());
		jsonObject.add("localTestjobId", localTestjobId);
		jsonObject.add("remoteTestjobId", this.measuringAgentRemoteJobId);
		// Any answer arrives later through onText as an ordinary frame; this method returns as
		// soon as the request is sent.
		jsonObject.add("uniqueErrorId", originalUniqueErrorId);
		jsonObject.add("clusterJobErrorId", clusterJobErrorId);
		webSocketClientContext.sendTextFrame(jsonObject.toString());
	}

	// "getTestResultAnnotations"
	public void getTestResultAnnotations(long localTestjobId) throws IOException
	{
		// A one-shot request with the same guards and fields as the subscriptions; the agent's
		// reply comes back through onText and on to the client list.
		if(!monitoringStarted)
		{
			log.message(9, "getTestResultAnnotations: Monitoring was not started");
			return;
		}
		
		if(webSocketClientContext == null)
		{
			log.message(9, "getTestResultAnnotations: WebSocket not or no longer connected to measuring agent");
			return;
		}
		
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("action", "getTestResultAnnotations");
		jsonObject.add("userId", this.userId);
		jsonObject.add("authToken", this.clusterMemberData.getAgentAuthToken());
		jsonObject.add("localTestjobId", localTestjobId);
		jsonObject.add("remoteTestjobId", this.measuringAgentRemoteJobId);
		webSocketClientContext.sendTextFrame(jsonObject.toString());
	}

}
