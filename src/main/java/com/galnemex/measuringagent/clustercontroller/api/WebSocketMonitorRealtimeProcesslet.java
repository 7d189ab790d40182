/*
 * Serves one WebSocket connection that streams realtime monitoring data about one user's cluster
 * jobs. Incoming text frames carry JSON actions. The first frame fixes the user id for the
 * connection, "startMonitoring" registers this object with the test job change monitor, and the
 * other actions are handed to the per-job monitor kept in clusterJobsMonitorClientsMap.
 * onTestjobChange reacts to job state changes: it queues jobStateChanged messages and creates,
 * starts or stops that per-job monitor. All outgoing JSON, from this class and from the per-job
 * monitors that are given the same queue, goes through jsonOutputQueue, which execute drains onto
 * the socket. onClose unregisters the listener and stops every monitor.
 */
package com.galnemex.measuringagent.clustercontroller.api;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.measuringagent.clustercontroller.ClusterControllerContext;
import com.galnemex.measuringagent.clustercontroller.ClusterControllerDataLib;
import com.galnemex.measuringagent.product.TestjobChangeMonitor;
import com.galnemex.measuringagent.product.TestjobChangeMonitorEvent;
import com.galnemex.measuringagent.product.TestjobChangeMonitorListener;
import com.galnemex.measuringagent.product.TestjobChangeMonitorListenerContext;
import com.galnemex.server.product.MeasuringAgentClusterData;
import com.galnemex.server.product.MeasuringAgentClusterMemberData;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.measuringagent.apilib.JsonApiResponse;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * Implements both the processlet callbacks and the change-listener callback, so one instance holds
 * the state shared between the socket side and the job-event side of a connection.
 */
public class WebSocketMonitorRealtimeProcesslet implements HTTPdWebSocketProcessletInterface, TestjobChangeMonitorListener {

	private ClusterControllerContext clusterControllerContext;
	private HTTPdLogAdapterInterface log;
	private HTTPdWebSocketContext webSocketContext;
	
	/**
	 * -1 means no text frame has been processed yet. The first frame's user id is stored here, and
	 * every later frame must carry the same id. It is volatile because it is written on the frame
	 * path and also read in onTestjobChange.
	 */
	private volatile long userId = -1;
	private TestjobChangeMonitor testjobChangeMonitor;
	/**
	 * Registration handle returned by addTestjobChangeListener, or null while not registered. It
	 * is kept so that a repeated startMonitoring or onClose can remove exactly this registration.
	 */
	private TestjobChangeMonitorListenerContext listenerContext = null;
	/**
	 * Outgoing messages. Producers call putFirst and execute calls takeLast, so messages leave in
	 * the order they were queued. After putFirst(A) then putFirst(B) the deque is [B, A], and
	 * takeLast yields A first. The same deque is passed to every per-job monitor.
	 */
	private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<>();
	/**
	 * Maps a remote cluster job id to its monitor. An entry is added only on a "running" event and
	 * removed on a later other state or on close. Every access is wrapped in synchronized on the
	 * map itself, because frames, change events and close all touch it.
	 */
	private final HashMap<Long, WebSocketMonitorRealtimeMeasuringAgentClientList> clusterJobsMonitorClientsMap = new HashMap<>();

	@Override
	public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
		// Only captures references here. Nothing is sent and no listener is registered until the
		// client sends startMonitoring.
		log = httpdContext.getLogAdapter();
		// Fetches the shared controller context by key; the cast assumes a
		// ClusterControllerContext was stored under that name.
		clusterControllerContext = (ClusterControllerContext) httpdContext.getHashMap().getObject("ClusterControllerContext");
		this.webSocketContext = webSocketContext;

		testjobChangeMonitor = clusterControllerContext.getTestjobChangeMonitor();

		log.message(7, getClass().getSimpleName() + ": New WebSocket connection opened");
	}

	@Override
	public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
		// Only text and binary opcodes are handled; any other opcode falls out of the switch with
		// no effect.
		switch (receivedFrame.getOpcode()) {
		case Frame.OPCODE_TEXT : {	// text data
			WebSocketApiProcessletLib processletLib = new WebSocketApiProcessletLib(receivedFrame, webSocketContext, httpdContext, getClass().getSimpleName());
			JsonObject inputObject = processletLib.parseInputObject();

			// Pins the connection to one user, so one socket cannot watch the jobs of two users.
			// For example, if the first frame carries id 5, a later frame with id 6 throws, while
			// a later frame with id 5 goes on.
			if (userId == -1)
				userId = processletLib.getUserId();
			else if (userId != processletLib.getUserId())
				throw new HTTPdWebSocketUnauthorizedAccessException("Switching userId denied");

			String action = processletLib.getAction();

			// if option enabled, check authToken
			if (clusterControllerContext.isAuthTokenEnabled()) {
				// A missing authToken becomes an empty string, and surrounding whitespace is
				// dropped before the exact, case-sensitive comparison with the configured value.
				String authToken = inputObject.getString("authToken", "").trim();
				if (authToken.compareTo(clusterControllerContext.getAuthTokenValue()) != 0)
					throw new HTTPdWebSocketUnauthorizedAccessException("Invalid authentication token");
			}

			log.message(7, getClass().getSimpleName() + ": action = " + action + ", user id = " + userId);
			switch (action) {
			case "startMonitoring" : {
				// check if already registered for a User Id
				if (listenerContext != null) {
					testjobChangeMonitor.removeTestjobChangeListener(listenerContext);
					listenerContext = null;
				}
				// register for jobs of the User Id
				listenerContext = testjobChangeMonitor.addTestjobChangeListener(clusterControllerContext, userId, this, true);
				break;
			}

			// sample results related subscription actions
			case "subscribeMeasuredAndFailedSamples" : {
				// The local id is read but not used; every subscription action looks up its
				// monitor by remoteTestjobId alone.
				inputObject.getLong("localTestjobId", -1);
				long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);

				WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList = null;
				synchronized (clusterJobsMonitorClientsMap) {
					webSocketMonitorRealtimeMeasuringAgentClientList = clusterJobsMonitorClientsMap.get(remoteClusterJobId);
				}
				// There is no monitor when the job has not been reported running to this
				// connection, or when remoteTestjobId was absent and defaulted to -1. The request
				// is then only logged, and no reply is queued.
				if (webSocketMonitorRealtimeMeasuringAgentClientList == null) {
					log.message(9, getClass().getSimpleName() + ": invalid remoteClusterJobId = " + remoteClusterJobId + " received for action 'subscribeMeasuredAndFailedSamples'");
					return;
				}
				// Subscription handling is delegated to the per-job monitor; this class keeps no
				// subscription state of its own.
				webSocketMonitorRealtimeMeasuringAgentClientList.subscribeMeasuredAndFailedSamples();
				break;
			}
			// Same lookup-and-delegate pattern as the subscribe action above: an unknown job id is
			// logged and ignored.
			case "unsubscribeMeasuredAndFailedSamples" : {
				inputObject.getLong("localTestjobId", -1);
				long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);
				WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList = null;
				synchronized (clusterJobsMonitorClientsMap) {
					webSocketMonitorRealtimeMeasuringAgentClientList = clusterJobsMonitorClientsMap.get(remoteClusterJobId);
				}
				if (webSocketMonitorRealtimeMeasuringAgentClientList == null) {
					log.message(9, getClass().getSimpleName() + ": invalid remoteClusterJobId = " + remoteClusterJobId + " received for action 'unsubscribeMeasuredAndFailedSamples'");
					return;
				}

				webSocketMonitorRealtimeMeasuringAgentClientList.unsubscribeMeasuredAndFailedSamples();
				break;
			}
			
			// statistic related subscription actions
			case "subscribeOverviewStatistic" : {
				inputObject.getLong("localTestjobId", -1);
				long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);
				WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList = null;
				synchronized (clusterJobsMonitorClientsMap) {
					webSocketMonitorRealtimeMeasuringAgentClientList = clusterJobsMonitorClientsMap.get(remoteClusterJobId);
				}
				if (webSocketMonitorRealtimeMeasuringAgentClientList == null) {
					log.message(9, getClass().getSimpleName() + ": invalid remoteClusterJobId = " + remoteClusterJobId + " received for action 'subscribeOverviewStatistic'");
					return;
				}

				webSocketMonitorRealtimeMeasuringAgentClientList.subscribeOverviewStatistic();
				break;
			}
			case "unsubscribeOverviewStatistic" : {
				inputObject.getLong("localTestjobId", -1);
				long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);
				WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList = null;
				synchronized (clusterJobsMonitorClientsMap) {
					webSocketMonitorRealtimeMeasuringAgentClientList = clusterJobsMonitorClientsMap.get(remoteClusterJobId);
				}
				if (webSocketMonitorRealtimeMeasuringAgentClientList == null) {
					log.message(9, getClass().getSimpleName() + ": invalid remoteClusterJobId = " + remoteClusterJobId + " received for action 'unsubscribeOverviewStatistic'");
					return;
				}

				webSocketMonitorRealtimeMeasuringAgentClientList.unsubscribeOverviewStatistic();
				break;
			}

			case "subscribeRealtimeStatistic" : {
				inputObject.getLong("localTestjobId", -1);
				long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);
				// statisticId defaults to -1 when missing and is passed to the monitor unchecked.
				long statisticId = inputObject.getLong("statisticId", -1);
				WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList = null;
				synchronized (clusterJobsMonitorClientsMap) {
					webSocketMonitorRealtimeMeasuringAgentClientList = clusterJobsMonitorClientsMap.get(remoteClusterJobId);
				}
				if (webSocketMonitorRealtimeMeasuringAgentClientList == null) {
					log.message(9, getClass().getSimpleName() + ": invalid remoteClusterJobId = " + remoteClusterJobId + " received for action 'subscribeRealtimeStatistic'");
					return;
				}

				webSocketMonitorRealtimeMeasuringAgentClientList.subscribeRealtimeStatistic(statisticId);
				break;
			}
			case "unsubscribeRealtimeStatistic" : {
				inputObject.getLong("localTestjobId", -1);
				long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);
				long statisticId = inputObject.getLong("statisticId", -1);
				WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList = null;
				synchronized (clusterJobsMonitorClientsMap) {
					webSocketMonitorRealtimeMeasuringAgentClientList = clusterJobsMonitorClientsMap.get(remoteClusterJobId);
				}
				if (webSocketMonitorRealtimeMeasuringAgentClientList == null) {
					log.message(9, getClass().getSimpleName() + ": invalid remoteClusterJobId = " + remoteClusterJobId + " received for action 'unsubscribeRealtimeStatistic'");
					return;
				}

				webSocketMonitorRealtimeMeasuringAgentClientList.unsubscribeRealtimeStatistic(statisticId);
				break;
			}
			
			// zero dimensional data set related subscriptions
			case "subscribeAllMeasuredErrorList" : {
				inputObject.getLong("localTestjobId", -1);
				long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);
				WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList = null;
				synchronized (clusterJobsMonitorClientsMap) {
					webSocketMonitorRealtimeMeasuringAgentClientList = clusterJobsMonitorClientsMap.get(remoteClusterJobId);
				}
				if (webSocketMonitorRealtimeMeasuringAgentClientList == null) {
					log.message(9, getClass().getSimpleName() + ": invalid remoteClusterJobId = " + remoteClusterJobId + " received for action 'subscribeAllMeasuredErrorList'");
					return;
				}

				webSocketMonitorRealtimeMeasuringAgentClientList.subscribeAllMeasuredErrorList();
				break;
			}
			case "unsubscribeAllMeasuredErrorList" : {
				inputObject.getLong("localTestjobId", -1);
				long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);
				WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList = null;
				synchronized (clusterJobsMonitorClientsMap) {
					webSocketMonitorRealtimeMeasuringAgentClientList = clusterJobsMonitorClientsMap.get(remoteClusterJobId);
				}
				if (webSocketMonitorRealtimeMeasuringAgentClientList == null) {
					log.message(9, getClass().getSimpleName() + ": invalid remoteClusterJobId = " + remoteClusterJobId + " received for action 'unsubscribeAllMeasuredErrorList'");
					return;
				}

				webSocketMonitorRealtimeMeasuringAgentClientList.unsubscribeAllMeasuredErrorList();
				break;
			}

			// additional monitoring actions which are no subscriptions
			case "getClusterJobStatus" : {
				// Unlike in the subscription actions, the local id is kept here because the reply
				// echoes it.
				long localClusterJobId = inputObject.getLong("localTestjobId", -1);
				long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);
				WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList = null;
				synchronized (clusterJobsMonitorClientsMap) {
					webSocketMonitorRealtimeMeasuringAgentClientList = clusterJobsMonitorClientsMap.get(remoteClusterJobId);
				}
				
				// Without a running monitor, the status is assembled from files on disk, so a
				// client can still query a job that is not being monitored.
				if (webSocketMonitorRealtimeMeasuringAgentClientList == null) {
					// client is not yet started, but can get static data of the cluster job anyway
					TestjobProperties clusterJobTestjobProperties = ClusterControllerDataLib.getClusterJobTestjobProperties(clusterControllerContext, userId, remoteClusterJobId);
					// A null properties object means the job could not be resolved for this user.
					// An error response naming both ids is queued instead of silently dropping the
					// request.
					if (clusterJobTestjobProperties == null) {
						log.message(9, getClass().getSimpleName() + ": invalid remoteClusterJobId = " + remoteClusterJobId + " received for action 'getClusterJobStatus'");								

						// building JSON response object
						JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[] {});
						jsonApiResponse.setGenericErrorText("Invalid test job id received for action 'getClusterJobStatus': local test job id = " + localClusterJobId + ", remote test job id = " + remoteClusterJobId);
						// putFirst places the reply behind messages that are already queued,
						// because execute takes from the other end.
						jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					}
					else {
						// building JSON response object
						JsonObject clusterJobStatusObject = new JsonObject();
						clusterJobStatusObject.add("localTestjobId", localClusterJobId);
						clusterJobStatusObject.add("remoteTestjobId", remoteClusterJobId);
						clusterJobStatusObject.add("timestamp", System.currentTimeMillis());
						
						clusterJobStatusObject.add("clusterJobTestjobProperties", clusterJobTestjobProperties.getAsJsonObject());
						
						File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
						// Cluster membership is read from MeasuringAgentClusterData.json in the
						// cluster's top subdirectory, the same file that onTestjobChange reads.
						File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
						MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);
						JsonArray clusterMemberStatusArray = new JsonArray();
						// Only members whose directory and test job properties file both exist
						// appear in the array. Each is reported as "not connected" with no summary
						// statistic, because no live monitor is attached in this branch.
						for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {
							File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberData.getClusterMemberId());
							if (clusterMemberDirectory.exists()) {
								TestjobProperties memberJobTestjobProperties = new TestjobProperties(clusterMemberDirectory);
								if (memberJobTestjobProperties.fileExists()) {
									JsonObject o = new JsonObject();
									o.add("clusterMemberId", clusterMemberData.getClusterMemberId());
									o.add("testjobProperties", memberJobTestjobProperties.getAsJsonObject());
									o.add("monitoring", "not connected");
									o.add("hasSummaryStatistic", false);
									clusterMemberStatusArray.add(o);
								}
							}
						}
						clusterJobStatusObject.add("clusterMemberStatusArray", clusterMemberStatusArray);
						
						JsonObject realtimeStatisticObject = new JsonObject();
						// Wrapped as realtimeStatistic, then clusterJobStatus, the same envelope
						// that onTestjobChange uses for jobStateChanged.
						realtimeStatisticObject.add("clusterJobStatus", clusterJobStatusObject);

						JsonObject pushDataObject = new JsonObject();
						pushDataObject.add("realtimeStatistic", realtimeStatisticObject);
						
						// send response
						jsonOutputQueue.putFirst(pushDataObject);
					}
					
					return;
				}

				// the client has to do the active job to command the job client behind
				// this functionality has access to data used in THIS client main thread
				webSocketMonitorRealtimeMeasuringAgentClientList.getClusterJobStatus();
				break;
			}
			
			case "getMeasuredErrorDetail" : {
				inputObject.getLong("localTestjobId", -1);
				long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);

				// The three error ids default to -1 and are forwarded unchecked; the monitor
				// resolves them.
				long clusterJobErrorId = inputObject.getLong("uniqueErrorId", -1);
				long clusterMemberId = inputObject.getLong("clusterMemberId", -1);
				long originalUniqueErrorId = inputObject.getLong("originalUniqueErrorId", -1);
				WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList = null;
				synchronized (clusterJobsMonitorClientsMap) {
					webSocketMonitorRealtimeMeasuringAgentClientList = clusterJobsMonitorClientsMap.get(remoteClusterJobId);
				}
				if (webSocketMonitorRealtimeMeasuringAgentClientList == null) {
					log.message(9, getClass().getSimpleName() + ": invalid remoteClusterJobId = " + remoteClusterJobId + " received for action 'getMeasuredErrorDetail'");
					return;
				}

				// the client has to do the active job to command the job client behind
				// this functionality has access to data used in THIS client main thread
				webSocketMonitorRealtimeMeasuringAgentClientList.getMeasuredErrorDetail(clusterJobErrorId, clusterMemberId, originalUniqueErrorId);
				break;
			}
			
			case "getLastMeasuredErrorDetail" : {
				inputObject.getLong("localTestjobId", -1);
				long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);
				WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList = null;
				synchronized (clusterJobsMonitorClientsMap) {
					webSocketMonitorRealtimeMeasuringAgentClientList = clusterJobsMonitorClientsMap.get(remoteClusterJobId);
				}
				if (webSocketMonitorRealtimeMeasuringAgentClientList == null) {
					log.message(9, getClass().getSimpleName() + ": invalid remoteClusterJobId = " + remoteClusterJobId + " received for action 'getLastMeasuredErrorDetail'");
					return;
				}

				// the client has to do the active job to command the job client behind
				// this functionality has access to data used in THIS client main thread
				webSocketMonitorRealtimeMeasuringAgentClientList.getLastMeasuredErrorDetail();
				break;
			}

			case "getTestResultAnnotations" : {
				inputObject.getLong("localTestjobId", -1);
				long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);

				WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList = null;
				synchronized (clusterJobsMonitorClientsMap) {
					webSocketMonitorRealtimeMeasuringAgentClientList = clusterJobsMonitorClientsMap.get(remoteClusterJobId);
				}
				if (webSocketMonitorRealtimeMeasuringAgentClientList == null) {
					log.message(9, getClass().getSimpleName() + ": invalid remoteClusterJobId = " + remoteClusterJobId + " received for action 'getTestResultAnnotations'");
					return;
				}

				// the client has to do the active job to command the job client behind
				// this functionality has access to data used in THIS client main thread
				webSocketMonitorRealtimeMeasuringAgentClientList.getTestResultAnnotations();
				break;
			}

			// An unknown action aborts frame processing with an exception rather than a reply.
			default : {
				throw new HTTPdWebSocketUnsupportedDataException("Invalid action '" + action + "' from user id = " + userId + " received in " + getClass().getSimpleName());
				}
			}
			break;
			}
			
		case Frame.OPCODE_BINARY : {	// binary data
			// Binary frames are rejected outright; this processlet speaks JSON text only.
			throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + getClass().getSimpleName());
			}
		}
	}

	@Override
	public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
		// Sender loop for the connection. takeLast blocks until a message is queued, so the loop
		// waits without polling. An interrupt while waiting comes out as InterruptedException from
		// takeLast, which the method declares. The isInterrupted check ends the loop when the flag
		// is set between sends.
		while (!Thread.currentThread().isInterrupted()) {
			JsonObject jsonObject = jsonOutputQueue.takeLast();
			webSocketContext.sendTextFrame(jsonObject.toString());
		}
	}

	@Override
	public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
		// Unregisters the change listener first, then stops each per-job monitor.
		if (listenerContext != null) {
			testjobChangeMonitor.removeTestjobChangeListener(listenerContext);
			listenerContext = null;
		}

		synchronized (clusterJobsMonitorClientsMap) {
			// Each monitor gets three calls in this order: stopMonitoring, setTerminateThread,
			// then interrupt. onTestjobChange uses the same sequence when a job leaves the running
			// state.
			for (WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList : clusterJobsMonitorClientsMap.values()) {
				webSocketMonitorRealtimeMeasuringAgentClientList.stopMonitoring();
				webSocketMonitorRealtimeMeasuringAgentClientList.setTerminateThread();
				webSocketMonitorRealtimeMeasuringAgentClientList.interrupt();
			}
			// Clearing under the same lock leaves the map empty. A later "running" event for this
			// connection would create a fresh monitor.
			clusterJobsMonitorClientsMap.clear();
		}

		log.message(7, getClass().getSimpleName() + ": WebSocket connection closed");
	}

// implementing TestjobChangeMonitorListener method
	@Override
	public void onTestjobChange(TestjobChangeMonitorEvent monitorEvent) throws Exception {
// check if user id corresponds to connect (must be the case, because this method will receive only events for connected user id)
		long remoteClusterJobId = monitorEvent.getRemoteTestjobId();
		// Events are checked against files on disk. The cluster job's properties file must exist,
		// and its stored localTestjobId must equal the event's value; otherwise the event is
		// logged and dropped.
		File clusterJobDirectory = ClusterControllerDataLib.getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
		TestjobProperties clusterTestjobProperties = new TestjobProperties(clusterJobDirectory);
		if (!clusterTestjobProperties.fileExists()) {
			log.message(9, getClass().getSimpleName() + ": Testjob properties file not exists at cluster level for userId = " + userId + ", remoteClusterJobId = " + remoteClusterJobId);
			return;
		}

		long localTestjobId = clusterTestjobProperties.getPropertyAsLong("localTestjobId", -1);
		if (localTestjobId != monitorEvent.getLocalTestjobId()) {
			log.message(9, getClass().getSimpleName() + ": Mismatch of local testjob id ("+localTestjobId+" != "+monitorEvent.getLocalTestjobId()+") for userId = " + userId + ", remoteClusterJobId = " + remoteClusterJobId);
			return;
		}

		// Records whether a monitor existed before this event. This decides whether a state other
		// than running is still worth reporting.
		boolean previouslyJobRunningDetected = false;
		synchronized (clusterJobsMonitorClientsMap) {
			previouslyJobRunningDetected = clusterJobsMonitorClientsMap.containsKey(remoteClusterJobId);
		}

		// A message is queued for a running state, or for any other state of a job this connection
		// is monitoring; changes of jobs never seen running are not reported. This test ignores
		// case, but the switch and the later check are exact. "Running" would therefore be pushed
		// under its own name and would stop, not start, a monitor.
		if (monitorEvent.getTestjobNewState().equalsIgnoreCase("running") || previouslyJobRunningDetected) {
			JsonObject jobStateChanged = new JsonObject();

			// using the external name required as output
			switch (monitorEvent.getTestjobNewState()) {
			// Maps internal state names to output names: "running" becomes "currentlyRunning" with
			// the cluster data attached, "completed" becomes "runningCompleted", and any other
			// state is passed through unchanged.
			case "running" : {
				jobStateChanged.add("jobState", "currentlyRunning");

				File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
				File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
				MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);
				// Member agent auth tokens are cleared on the in-memory object before it is
				// serialized into the message for the client.
				measuringAgentClusterData.clearAllClusterMembersAgentAuthToken();
				jobStateChanged.add("clusterData", measuringAgentClusterData.toJsonObject());
				break;
			}

			case "completed" : {
				jobStateChanged.add("jobState", "runningCompleted");
				break;
			}

			default : {
				jobStateChanged.add("jobState", monitorEvent.getTestjobNewState());
				}
			}

			// The reported localTestjobId comes from the properties file, which was already
			// checked to equal the event's value.
			jobStateChanged.add("localTestjobId", localTestjobId);
			jobStateChanged.add("remoteTestjobId", remoteClusterJobId);
			jobStateChanged.add("timestamp", monitorEvent.getTimestamp());
			jobStateChanged.add("testjobProperties", clusterTestjobProperties.getAsJsonObject());

			JsonObject clusterRealtimeStatistic = new JsonObject();
			clusterRealtimeStatistic.add("jobStateChanged", jobStateChanged);
						
			JsonObject pushDataObject = new JsonObject();
			pushDataObject.add("realtimeStatistic", clusterRealtimeStatistic);

			// send response
			jsonOutputQueue.putFirst(pushDataObject);		
		}

		// Second phase, independent of the message above: an exact "running" state creates a
		// monitor, and any other state tears one down.
		if (monitorEvent.getTestjobNewState().compareTo("running") == 0) {
			File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
			File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
			// If the cluster data file is missing, no monitor is started, although the state
			// message above has already been queued.
			if (!measuringAgentClusterDataFile.exists()) {
				log.message(9, getClass().getSimpleName() + ": File MeasuringAgentClusterData.json not exists for userId = " + userId + ", remoteClusterJobId = " + remoteClusterJobId);
				return;
			}

			MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);

			// Maps clusterMemberId to that member's own remoteTestjobId, for members whose
			// properties file exists and whose testjobState is exactly "running". A running member
			// without remoteTestjobId is logged and skipped. For example, members 1 (running,
			// remote id 77), 2 (completed) and 3 (running, no id) give {1=77}.
			HashMap<Long, Long> monitorClusterMembersMap = new HashMap<>();
			for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {
				long clusterMemberId = clusterMemberData.getClusterMemberId();
				File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);
				TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);

				// check cluster member state
				if (clusterMemberTestjobProperties.fileExists()) {
					String clusterMemberTestjobState = clusterMemberTestjobProperties.getProperty("testjobState", "");
					if (clusterMemberTestjobState.compareTo("running") == 0) {
						// this cluster member is running
						long measuringAgentRemoteTestjobId = clusterMemberTestjobProperties.getPropertyAsLong("remoteTestjobId", -1);
						if (measuringAgentRemoteTestjobId == -1) {
							log.message(9, getClass().getSimpleName() + ": TestjobProperties of running cluster member contains no remoteTestjobId for userId = " + userId + ", remoteClusterJobId = " + remoteClusterJobId + ", clusterMemberId = " + clusterMemberId);
							continue;
						}

						monitorClusterMembersMap.put(clusterMemberId, measuringAgentRemoteTestjobId);
					}
				}
			}

			synchronized (clusterJobsMonitorClientsMap) {
				// The containsKey check under the lock turns a repeated "running" event for the
				// same job into a no-op instead of a second monitor.
				if (!clusterJobsMonitorClientsMap.containsKey(remoteClusterJobId)) {
					WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList = new WebSocketMonitorRealtimeMeasuringAgentClientList(clusterControllerContext, userId, localTestjobId, remoteClusterJobId, measuringAgentClusterData, monitorClusterMembersMap, jsonOutputQueue);
					// startMonitoring is called and the entry is stored before start, all inside
					// the lock, so lookups from frames see a fully set-up monitor.
					webSocketMonitorRealtimeMeasuringAgentClientList.startMonitoring();

					clusterJobsMonitorClientsMap.put(remoteClusterJobId, webSocketMonitorRealtimeMeasuringAgentClientList);
					
					// The name extends the current thread's name. For example, current thread
					// "ws-3" and job 42 give "ws-3-Job-42-RealtimeMonitor".
					webSocketMonitorRealtimeMeasuringAgentClientList.setName(Thread.currentThread().getName() + "-Job-" + remoteClusterJobId + "-RealtimeMonitor");
					webSocketMonitorRealtimeMeasuringAgentClientList.setDaemon(true);
					webSocketMonitorRealtimeMeasuringAgentClientList.start();
				}
			}
		}
		else {
			// Any state other than exactly "running" stops and removes the job's monitor if one
			// exists. Later subscription requests for that job are then logged and ignored until a
			// new "running" event arrives.
			synchronized (clusterJobsMonitorClientsMap) {
				if (clusterJobsMonitorClientsMap.containsKey(remoteClusterJobId)) {
					WebSocketMonitorRealtimeMeasuringAgentClientList webSocketMonitorRealtimeMeasuringAgentClientList = clusterJobsMonitorClientsMap.get(remoteClusterJobId);
					webSocketMonitorRealtimeMeasuringAgentClientList.stopMonitoring();
					webSocketMonitorRealtimeMeasuringAgentClientList.setTerminateThread();
					webSocketMonitorRealtimeMeasuringAgentClientList.interrupt();

					clusterJobsMonitorClientsMap.remove(remoteClusterJobId);
				}
			}
		}
	}
}
