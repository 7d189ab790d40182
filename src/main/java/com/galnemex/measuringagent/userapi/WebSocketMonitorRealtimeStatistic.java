/*
 * Relays realtime test-job statistics between a browser WebSocket connection and per-job data
 * collector WebSocket connections on the local host. onOpen stores the shared context, and
 * processReceivedFrame and onTestjobChange both depend on it. processReceivedFrame reads JSON text
 * actions, checks the optional auth token, registers this object as a test-job change listener,
 * and forwards subscribe and get requests to the collector connection of the named job.
 * onTestjobChange keeps track of which jobs are running. It queues job-state messages and opens or
 * closes one collector client per running job. execute drains the shared output queue to the
 * browser and sends a heartbeat when nothing is queued. onClose unregisters the listener and
 * disconnects every collector client.
 */
package com.galnemex.measuringagent.userapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.tools.websocket.WebSocketClient;
import com.galnemex.tools.websocket.WebSocketClientContext;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.product.TestjobChangeMonitor;
import com.galnemex.measuringagent.product.TestjobChangeMonitorEvent;
import com.galnemex.measuringagent.product.TestjobChangeMonitorListener;
import com.galnemex.measuringagent.product.TestjobChangeMonitorListenerContext;
import com.galnemex.measuringagent.product.UserDirAndFileLib;
import com.galnemex.server.product.TestjobProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import com.eclipsesource.json.JsonObject;

/**
 * Serves two roles: a processlet for the browser connection and a listener for job-state changes.
 * Its state is shared between frame handling, the execute loop and monitor callbacks. For that
 * reason the set and the map are guarded by locking on themselves, and output goes through a
 * concurrent deque.
 */
public class WebSocketMonitorRealtimeStatistic implements HTTPdWebSocketProcessletInterface, TestjobChangeMonitorListener {
	/**
	 * The longest time execute waits for queued output before it sends a heartbeat instead, 5 *
	 * 1000 = 5000 ms.
	 */
	private static final long HEARTBEAT_INTERVAL_MILLIS = 5 * 1000;
	
	private MeasuringAgentContext measuringAgentContext;
	private HTTPdLogAdapterInterface log;
	private HTTPdWebSocketContext webSocketContext;
	private TestjobChangeMonitor testjobChangeMonitor;
	/**
	 * Stays -1 until the first text frame arrives, then takes that frame's user id.
	 * onTestjobChange uses it to find the port file and job properties and to address the
	 * collector, so it reads whatever value the last frame set.
	 */
	private long userId = -1;
	/**
	 * Non-null only after a startMonitoring or startMonitoringSpecificJob action. Every subscribe,
	 * unsubscribe and get action is skipped while it is null.
	 */
	private TestjobChangeMonitorListenerContext listenerContext = null;

	// spezifische Member
	private final HashSet<Long> runningJobsSet = new HashSet<Long>();	// remoteTestjobId
	/**
	 * Holds one collector client per running job, keyed by remote job id. All reads and writes
	 * synchronize on the map itself.
	 */
	private final HashMap<Long, WebSocketClient> webSocketDataCollectorClientMap = new HashMap<Long, WebSocketClient>();
	/**
	 * Producers call putFirst and execute calls pollLast, so messages leave in arrival order. For
	 * example, A queued before B is sent before B. The collector client listeners are given this
	 * same deque.
	 */
	private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<JsonObject>();
	

	public WebSocketMonitorRealtimeStatistic() {
	}

	/**
	 * Must run before any frame is handled, because processReceivedFrame and onTestjobChange
	 * dereference the context and monitor stored here. The agent context is read from the httpd
	 * hash map under the key "MeasuringAgentContext".
	 */
	public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
		this.log = httpdContext.getLogAdapter();
		this.measuringAgentContext = (MeasuringAgentContext) httpdContext.getHashMap().getObject("MeasuringAgentContext");
		this.webSocketContext = webSocketContext;
		this.testjobChangeMonitor = measuringAgentContext.getTestjobChangeMonitor();
	}

	/**
	 * Handles one frame from the browser. Text frames are parsed into an action, authenticated,
	 * then dispatched. Binary frames are rejected. Any other opcode falls through without any
	 * action.
	 */
	public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
			throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {

		switch (receivedFrame.getOpcode()) {
		case Frame.OPCODE_TEXT: // text frame
			WebSocketProcessletLib processletLib = new WebSocketProcessletLib(receivedFrame, webSocketContext, httpdContext, this
					.getClass().getSimpleName());
			JsonObject inputObject = processletLib.parseInputObject();
			// Overwritten on every text frame, so the field always reflects the most recent
			// sender's user id.
			this.userId = processletLib.getUserId();
			String action = processletLib.getAction();
			// When token checking is enabled, the trimmed authToken field must equal the
			// configured value exactly. A mismatch throws before any action is run.
			if (measuringAgentContext.isAuthTokenEnabled()) {
				String authToken = inputObject.getString("authToken", "").trim();
				if (authToken.compareTo(measuringAgentContext.getAuthTokenValue()) != 0) {
					throw new HTTPdWebSocketUnauthorizedAccessException("Invalid authentication token");
				}
			}
			switch (action) {
			// Replies with the difference between this host's clock and the client's
			// currentSystemTime. For example, client 1000 and server 1250 give deltaTimeMillis
			// 250. If the field is missing, -1 is used, giving the server time plus one.
			case "getOsDeltaTime":
				long currentSystemTimeInput = inputObject.getLong("currentSystemTime", -1);
				long currentTimeMillis = System.currentTimeMillis();
				JsonObject osDeltaTimeObject = new JsonObject();
				osDeltaTimeObject.add("deltaTimeMillis", currentTimeMillis - currentSystemTimeInput);
				osDeltaTimeObject.add("timestamp", currentTimeMillis);
				JsonObject jsonObject = new JsonObject();
				jsonObject.add("osDeltaTime", osDeltaTimeObject);
				jsonOutputQueue.putFirst(jsonObject);
				break;
			case "startMonitoring":
				// Any earlier registration is removed first, so a connection holds at most one
				// listener registration however often monitoring is started.
				if (listenerContext != null) {
					testjobChangeMonitor.removeTestjobChangeListener(listenerContext);
					listenerContext = null;
				}
				listenerContext = testjobChangeMonitor.addTestjobChangeListener(measuringAgentContext, userId, this, true, false);
				log.message(7, "Monitor realtime summary statistic started for user id = "
						+ userId);
				break;
			case "startMonitoringSpecificJob":
				long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
				if (listenerContext != null) {
					testjobChangeMonitor.removeTestjobChangeListener(listenerContext);
					listenerContext = null;
				}
				// Same as startMonitoring, but the registration is limited to the given remote job
				// id.
				listenerContext = testjobChangeMonitor.addTestjobChangeListener(measuringAgentContext, userId, remoteTestjobId, this, true,
						false);
				log.message(7, "Monitor realtime summary statistic started for user id = "
						+ userId + ", remoteTestjobId = " + remoteTestjobId);
				break;
			// localTestjobId is only logged; the collector is addressed by remoteTestjobId. A
			// false result means no collector client exists for that job, because it is not
			// running or its connection was never registered. Without a listener, nothing is
			// logged.
			case "subscribeMeasuredAndFailedSamples":
				long localTestjobId = inputObject.getLong("localTestjobId", -1);
				remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
				if (listenerContext != null) {
					if (subscribeMeasuredAndFailedSamples(userId, remoteTestjobId)) {
						log.message(7, "Subscribe statistic 'about passed, failed and pending samples' started for user id = "
								+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
					} else {
						log.message(8, "Failed to start subscribe statistic 'about passed, failed and pending samples' for user id = "
								+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
					}
				}
				break;
			// Mirrors the subscribe case; only the action name sent to the collector differs.
			case "unsubscribeMeasuredAndFailedSamples":
				localTestjobId = inputObject.getLong("localTestjobId", -1);
				remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
				if (listenerContext != null) {
					if (unsubscribeMeasuredAndFailedSamples(userId, remoteTestjobId)) {
						log.message(7, "Subscribe statistic 'about passed, failed and pending samples' stopped for user id = "
								+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
					} else {
						log.message(8, "Failed to stop subscribe statistic 'about passed, failed and pending samples' for user id = "
								+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
					}
				}
				break;
			// Same gating and logging as the other subscribe cases, but forwarded as an overview
			// statistic subscription.
			case "subscribeOverviewStatistic":
				 localTestjobId = inputObject.getLong("localTestjobId", -1);
				 remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
				if (listenerContext != null) {
					if (subscribeDataCollectorOverviewStatistic(userId, remoteTestjobId)) {
						log.message(7, "Subscribe realtime overview statistic started for user id = "
								+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
					} else {
						log.message(8, "Failed to start subscribe realtime overview statistic for user id = "
								+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
					}
				}
				break;
			case "unsubscribeOverviewStatistic":
				localTestjobId = inputObject.getLong("localTestjobId", -1);
				remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
				if (listenerContext != null) {
					if (unsubscribeDataCollectorOverviewStatistic(userId, remoteTestjobId)) {
						log.message(7, "Subscribe realtime overview statistic stopped for user id = "
								+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
					} else {
						log.message(8, "Failed to stop subscribe realtime overview statistic for user id = "
								+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
					}
				}
				break;
				
			// statisticId defaults to -1 when absent and is forwarded unchanged together with the
			// job id.
			case "subscribeRealtimeStatistic":
				localTestjobId = inputObject.getLong("localTestjobId", -1);
				remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
				long statisticId = inputObject.getLong("statisticId", -1);
				if (listenerContext != null) {
					if (subscribeDataCollectorRealtimeStatistic(userId, remoteTestjobId, statisticId)) {
						log.message(7, "Subscribe realtime statistic id = " + statisticId + " started for user id = "
								+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
					} else {
						log.message(8, "Failed to start subscribe realtime statistic id = " + statisticId + " for user id = "
								+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
					}
				}
				break;
			case "unsubscribeRealtimeStatistic":
				localTestjobId = inputObject.getLong("localTestjobId", -1);
				remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
				statisticId = inputObject.getLong("statisticId", -1);
				if (listenerContext != null) {
					if (unsubscribeDataCollectorRealtimeStatistic(userId, remoteTestjobId, statisticId)) {
						log.message(7, "Subscribe realtime statistic id = " + statisticId + " stopped for user id = "
								+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
					} else {
						log.message(8, "Failed to stop subscribe realtime statistic id = " + statisticId + " for user id = "
								+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
					}
				}
				break;
				
			// Subscribes to the collector's error list for the job. As with every forwarding case,
			// success only means the request frame was sent.
			case "subscribeAllMeasuredErrorList":
				localTestjobId = inputObject.getLong("localTestjobId", -1);
				remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
				if (listenerContext != null) {
					if (subscribeAllMeasuredErrorList(userId, remoteTestjobId)) {
						log.message(7, "Subscribe 'all measured error list' started for user id = "
								+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
					} else {
						log.message(8, "Failed to start subscribe 'all measured error list' for user id = "
								+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
					}
				}
				break;
			case "unsubscribeAllMeasuredErrorList":
				localTestjobId = inputObject.getLong("localTestjobId", -1);
				remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
				if (listenerContext != null) {
					if (unsubscribeAllMeasuredErrorList(userId, remoteTestjobId)) {
						log.message(7, "Subscribe 'all measured error list' stopped for user id = "
								+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
					} else {
						log.message(8, "Failed to stop subscribe 'all measured error list' for user id = "
								+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
					}
				}
				break;								
				
			// Both error ids are read with a -1 default and passed on to the collector. The reply,
			// if any, reaches the browser through the collector client's listener, not from this
			// method.
			case "getMeasuredErrorDetail":
				localTestjobId = inputObject.getLong("localTestjobId", -1);
				remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
				long uniqueErrorId = inputObject.getLong("uniqueErrorId", -1);
				long clusterJobErrorId = inputObject.getLong("clusterJobErrorId", -1);
				if (listenerContext != null) {
					if (listenerContext != null) {
						if (getMeasuredErrorDetail(userId, remoteTestjobId, uniqueErrorId, clusterJobErrorId)) {
							log.message(7, "Get 'measured error detail' for user id = "
									+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = "
									+ remoteTestjobId + ", uniqueErrorId = " + uniqueErrorId);
						} else {
							log.message(7, "Failed to get 'measured error detail' for user id = "
									+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = "
									+ remoteTestjobId + ", uniqueErrorId = " + uniqueErrorId);
						}
					}
				}
				break;	
			// Requests the latest error detail for the job. Failure is logged at the same level 7
			// as success in this case.
			case "getLastMeasuredErrorDetail":
				localTestjobId = inputObject.getLong("localTestjobId", -1);
				remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
				if (listenerContext != null) {
					if (listenerContext != null) {
						if (getLastMeasuredErrorDetail(userId, remoteTestjobId)) {
							log.message(7, "Get 'last measured error detail' for user id = "
									+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = "
									+ remoteTestjobId);
						} else {
							log.message(7, "Failed to get 'last measured error detail' for user id = "
									+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = "
									+ remoteTestjobId);
						}
					}
				}
				break;		
			// Forwards a request for annotations of the job's test results, with the same gating
			// as the other get actions.
			case "getTestResultAnnotations":
				localTestjobId = inputObject.getLong("localTestjobId", -1);
				remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
				if (listenerContext != null) {
					if (listenerContext != null) {
						if (getTestResultAnnotations(userId, remoteTestjobId)) {
							log.message(7, "Get 'test result annotations' for user id = "
									+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = "
									+ remoteTestjobId);
						} else {
							log.message(7, "Failed to get 'test result annotations' for user id = "
									+ userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = "
									+ remoteTestjobId);
						}
					}
				}
				break;	
			// Any action name not listed above is rejected with an exception naming the action,
			// the user id and this class.
			default:
				throw new HTTPdWebSocketUnsupportedDataException("Invalid action '" + action + "' received from user id " + userId + " in "
						+ this.getClass().getSimpleName());
			}
			break;
		// Only JSON text is accepted on this connection.
		case Frame.OPCODE_BINARY: // binary frame
			throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + this.getClass().getSimpleName());
		}
	}

	/**
	 * Runs the outbound loop for the browser connection. One heartbeat is sent immediately, then
	 * the loop runs until the thread is interrupted. An interrupt during the wait surfaces as
	 * InterruptedException from pollLast and leaves the method.
	 */
	public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException,
			HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
		// sende permanent jsonOutputQueue
		JsonObject heartbeatObject = new JsonObject();
		heartbeatObject.add("measuringAgentHeartbeat", System.currentTimeMillis());
		webSocketContext.sendTextFrame(heartbeatObject.toString());
		while (!Thread.currentThread().isInterrupted()) {
			// Waits up to HEARTBEAT_INTERVAL_MILLIS for a message. For example, if a message
			// arrives after 2 s it is sent at once and the next wait starts fresh; if nothing
			// arrives within 5000 ms, a heartbeat with the current time is sent.
			JsonObject jsonObject = jsonOutputQueue.pollLast(HEARTBEAT_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
			if (jsonObject != null) {
				webSocketContext.sendTextFrame(jsonObject.toString());
			} else {
				heartbeatObject = new JsonObject();
				heartbeatObject.add("measuringAgentHeartbeat", System.currentTimeMillis());
				webSocketContext.sendTextFrame(heartbeatObject.toString());
			}
		}
	}

	/**
	 * The listener is removed first, so job events stop adding new collector clients while
	 * existing ones are closed.
	 */
	public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
		if (listenerContext != null) {
			testjobChangeMonitor.removeTestjobChangeListener(listenerContext);
			listenerContext = null;
		}
		synchronized (webSocketDataCollectorClientMap) {
			for (long remoteTestjobId : webSocketDataCollectorClientMap.keySet()) {
				WebSocketClient webSocketClient = webSocketDataCollectorClientMap.get(remoteTestjobId);
				try {
					// Each disconnect is given 1000 ms. An interrupt during one disconnect is
					// swallowed, so the remaining clients are still closed.
					webSocketClient.disconnect(1000L);
				} catch (InterruptedException ex) {
					// kann ignoriert werden
				}
			}
			// Cleared after the loop rather than during it, because removing entries while
			// iterating the key set would break the iteration.
			webSocketDataCollectorClientMap.clear();
		}
	}

	/**
	 * Any new state equal to "running" counts as a job start. Every other state counts as the job
	 * having left the running state.
	 */
	public void onTestjobChange(TestjobChangeMonitorEvent monitorEvent) throws Exception {
		if (monitorEvent.getTestjobNewState().compareTo("running") == 0) {
			// Job ist gestartet
			boolean runningJobAdded;
			synchronized (runningJobsSet) {
				// add returns false if the job was already known as running, so duplicate start
				// events are ignored.
				runningJobAdded = runningJobsSet.add(monitorEvent.getRemoteTestjobId());
			}
			if (runningJobAdded) {
				// running job auf clientseite bekannt machen
				JsonObject jobStateChangedObject = new JsonObject();
				jobStateChangedObject.add("jobState", "currentlyRunning");
				jobStateChangedObject.add("localTestjobId", monitorEvent.getLocalTestjobId());
				jobStateChangedObject.add("remoteTestjobId", monitorEvent.getRemoteTestjobId());
				jobStateChangedObject.add("timestamp", monitorEvent.getTimestamp());
				try {
					// If the properties cannot be read, the failure is logged and the message is
					// still queued without the testjobProperties field.
					TestjobProperties testjobProperties = getTestjobProperties(monitorEvent.getRemoteTestjobId());
					jobStateChangedObject.add("testjobProperties", testjobProperties.getAsJsonObject());
				} catch (Exception ex) {
					log.message(9,
							"Failed to get testjob properties for remote testjob id = " + monitorEvent.getRemoteTestjobId(), ex);
				}
				JsonObject jsonObject = new JsonObject();
				jsonObject.add("jobStateChanged", jobStateChangedObject);
				// The job-state message is queued before the collector connection is opened.
				jsonOutputQueue.putFirst(jsonObject);
			}
			// ein WebSocketClient zum DataCollector verbinden
			if (runningJobAdded) {
				// Job ist neu gestartet --> WebSocketClient zum DataCollector jetzt starten
				WebSocketClient webSocketClient = new WebSocketClient("127.0.0.1", getDataCollectorPort(userId, monitorEvent.getRemoteTestjobId()),
						new WebSocketMonitorRealtimeStatisticDataCollectorClientListener(measuringAgentContext, jsonOutputQueue, userId, monitorEvent.getRemoteTestjobId()));
				webSocketClient.setUrlPath("/com/galnemex/measuringagent/datacollector/internalapi/WebSocketMonitorRealtimeStatisticProcesslet");
				WebSocketClientContext webSocketClientContext = webSocketClient.connect();
				JsonObject jsonObject = new JsonObject();
				jsonObject.add("userId", userId);
				jsonObject.add("action", "startMonitoring");
				// Tells the collector to start monitoring for this user before the client is put
				// in the map. Subscribe requests that arrive before this point find no client and
				// return false.
				webSocketClientContext.sendTextFrame(jsonObject.toString());
				synchronized (webSocketDataCollectorClientMap) {
					webSocketDataCollectorClientMap.put(monitorEvent.getRemoteTestjobId(), webSocketClient);
				}
			}
		} else {
			// Job hat einen neuen Status statt "running", also nun grundsätzlich nicht mehr "running"
			boolean runningJobRemoved;
			synchronized (runningJobsSet) {
				// remove returns true only for a job that was recorded as running here, so state
				// events for other jobs are ignored.
				runningJobRemoved = runningJobsSet.remove(monitorEvent.getRemoteTestjobId());
			}
			if (runningJobRemoved) {
				// neuen Job-Status auf clientseite bekannt machen
				if (monitorEvent.getTestjobNewState().compareTo("completed") == 0) {
					JsonObject jobStateChangedObject = new JsonObject();
					jobStateChangedObject.add("jobState", "runningCompleted");
					jobStateChangedObject.add("localTestjobId", monitorEvent.getLocalTestjobId());
					jobStateChangedObject.add("remoteTestjobId", monitorEvent.getRemoteTestjobId());
					jobStateChangedObject.add("timestamp", monitorEvent.getTimestamp());
					JsonObject jsonObject = new JsonObject();
					jsonObject.add("jobStateChanged", jobStateChangedObject);
					jsonOutputQueue.putFirst(jsonObject);
				} else {
					JsonObject jobStateChangedObject = new JsonObject();
					jobStateChangedObject.add("jobState", monitorEvent.getTestjobNewState());
					jobStateChangedObject.add("localTestjobId", monitorEvent.getLocalTestjobId());
					jobStateChangedObject.add("remoteTestjobId", monitorEvent.getRemoteTestjobId());
					jobStateChangedObject.add("timestamp", monitorEvent.getTimestamp());
					JsonObject jsonObject = new JsonObject();
					jsonObject.add("jobStateChanged", jobStateChangedObject);
					jsonOutputQueue.putFirst(jsonObject);
				}
			}
			// den WebSocketClient zum DataCollector trennen
			if (runningJobRemoved) {
				WebSocketClient webSocketClient = null;
				// The client is fetched and removed under the lock, but disconnected after the
				// lock is released, so the map lock is not held during the 1000 ms disconnect.
				synchronized (webSocketDataCollectorClientMap) {
					webSocketClient = webSocketDataCollectorClientMap.get(monitorEvent.getRemoteTestjobId());
					webSocketDataCollectorClientMap.remove(monitorEvent.getRemoteTestjobId());
				}
				webSocketClient.disconnect(1000L);
			}
		}
	}

	// ---------------------------------------------- spezifische Methoden
	private int getDataCollectorPort(long userId, long remoteTestjobId) throws IOException {
		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(),
				userId, remoteTestjobId);
		File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
		BufferedReader bin = null;
		try {
			bin = new BufferedReader(new FileReader(portFile));
			String line = bin.readLine();
			return Integer.valueOf(line);
		} finally {
			if (bin != null) {
				bin.close();
			}
		}
	}

	private TestjobProperties getTestjobProperties(long remoteTestjobId) throws IOException {
		// Uses the userId field, not a parameter, so the lookup is for the user of the most recent
		// frame.
		return UserDirAndFileLib.getTestjobOfUser(measuringAgentContext, userId, remoteTestjobId);
	}

	/**
	 * Shared pattern of the forwarding helpers below: look up the job's client under the map lock,
	 * return false if there is none, otherwise send a JSON frame with userId, remoteTestjobId and
	 * the action. true only means the frame was sent, not that the collector acted on it.
	 */
	private boolean subscribeMeasuredAndFailedSamples(long userId, long remoteTestjobId) throws IOException {
		WebSocketClient webSocketClient = null;
		synchronized (webSocketDataCollectorClientMap) {
			webSocketClient = webSocketDataCollectorClientMap.get(remoteTestjobId);
		}
		if (webSocketClient == null) {
			// Verbindung zum DataCollector nicht vorhanden
			return false;
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add("userId", userId);
		jsonObject.add("remoteTestjobId", remoteTestjobId);
		jsonObject.add("action", "subscribeMeasuredAndFailedSamples");
		webSocketClient.getClientContext().sendTextFrame(jsonObject.toString());

		return true;
	}

	/**
	 * Same lookup and frame as subscribeMeasuredAndFailedSamples, with the unsubscribe action
	 * name.
	 */
	private boolean unsubscribeMeasuredAndFailedSamples(long userId, long remoteTestjobId) throws IOException {
		WebSocketClient webSocketClient = null;
		synchronized (webSocketDataCollectorClientMap) {
			webSocketClient = webSocketDataCollectorClientMap.get(remoteTestjobId);
		}
		if (webSocketClient == null) {
			// Verbindung zum DataCollector nicht vorhanden
			return false;
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add("userId", userId);
		jsonObject.add("remoteTestjobId", remoteTestjobId);
		jsonObject.add("action", "unsubscribeMeasuredAndFailedSamples");
		webSocketClient.getClientContext().sendTextFrame(jsonObject.toString());

		return true;
	}

	/**
	 * Forwards an overview statistic subscription, following the lookup-then-send pattern.
	 */
	private boolean subscribeDataCollectorOverviewStatistic(long userId, long remoteTestjobId) throws IOException {
		WebSocketClient webSocketClient = null;
		synchronized (webSocketDataCollectorClientMap) {
			webSocketClient = webSocketDataCollectorClientMap.get(remoteTestjobId);
		}
		if (webSocketClient == null) {
			// Verbindung zum DataCollector nicht vorhanden
			return false;
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add("userId", userId);
		jsonObject.add("remoteTestjobId", remoteTestjobId);
		jsonObject.add("action", "subscribeOverviewStatistic");
		webSocketClient.getClientContext().sendTextFrame(jsonObject.toString());

		return true;
	}

	/**
	 * Counterpart of subscribeDataCollectorOverviewStatistic; returns false when the job has no
	 * collector client.
	 */
	private boolean unsubscribeDataCollectorOverviewStatistic(long userId, long remoteTestjobId) throws IOException {
		WebSocketClient webSocketClient = null;
		synchronized (webSocketDataCollectorClientMap) {
			webSocketClient = webSocketDataCollectorClientMap.get(remoteTestjobId);
		}
		if (webSocketClient == null) {
			// Verbindung zum DataCollector nicht vorhanden
			return false;
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add("userId", userId);
		jsonObject.add("remoteTestjobId", remoteTestjobId);
		jsonObject.add("action", "unsubscribeOverviewStatistic");
		webSocketClient.getClientContext().sendTextFrame(jsonObject.toString());

		return true;
	}	
	
	/**
	 * Adds statisticId to the usual fields so the collector knows which statistic to stream.
	 */
	private boolean subscribeDataCollectorRealtimeStatistic(long userId, long remoteTestjobId, long statisticId) throws IOException {
		WebSocketClient webSocketClient = null;
		synchronized (webSocketDataCollectorClientMap) {
			webSocketClient = webSocketDataCollectorClientMap.get(remoteTestjobId);
		}
		if (webSocketClient == null) {
			// Verbindung zum DataCollector nicht vorhanden
			return false;
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add("userId", userId);
		jsonObject.add("remoteTestjobId", remoteTestjobId);
		jsonObject.add("action", "subscribeRealtimeStatistic");
		jsonObject.add("statisticId", statisticId);
		webSocketClient.getClientContext().sendTextFrame(jsonObject.toString());

		return true;
	}

	/**
	 * Carries the same statisticId as the matching subscribe, so the collector can identify which
	 * subscription to end.
	 */
	private boolean unsubscribeDataCollectorRealtimeStatistic(long userId, long remoteTestjobId, long statisticId) throws IOException {
		WebSocketClient webSocketClient = null;
		synchronized (webSocketDataCollectorClientMap) {
			webSocketClient = webSocketDataCollectorClientMap.get(remoteTestjobId);
		}
		if (webSocketClient == null) {
			// Verbindung zum DataCollector nicht vorhanden
			return false;
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add("userId", userId);
		jsonObject.add("remoteTestjobId", remoteTestjobId);
		jsonObject.add("action", "unsubscribeRealtimeStatistic");
		jsonObject.add("statisticId", statisticId);
		webSocketClient.getClientContext().sendTextFrame(jsonObject.toString());

		return true;
	}		

	/**
	 * Forwards the error-list subscription; the frame is sent outside the map lock.
	 */
	private boolean subscribeAllMeasuredErrorList(long userId, long remoteTestjobId) throws IOException {
		WebSocketClient webSocketClient = null;
		synchronized (webSocketDataCollectorClientMap) {
			webSocketClient = webSocketDataCollectorClientMap.get(remoteTestjobId);
		}
		if (webSocketClient == null) {
			// Verbindung zum DataCollector nicht vorhanden
			return false;
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add("userId", userId);
		jsonObject.add("remoteTestjobId", remoteTestjobId);
		jsonObject.add("action", "subscribeAllMeasuredErrorList");
		webSocketClient.getClientContext().sendTextFrame(jsonObject.toString());

		return true;
	}

	/**
	 * Unsubscribe counterpart of subscribeAllMeasuredErrorList.
	 */
	private boolean unsubscribeAllMeasuredErrorList(long userId, long remoteTestjobId) throws IOException {
		WebSocketClient webSocketClient = null;
		synchronized (webSocketDataCollectorClientMap) {
			webSocketClient = webSocketDataCollectorClientMap.get(remoteTestjobId);
		}
		if (webSocketClient == null) {
			// Verbindung zum DataCollector nicht vorhanden
			return false;
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add("userId", userId);
		jsonObject.add("remoteTestjobId", remoteTestjobId);
		jsonObject.add("action", "unsubscribeAllMeasuredErrorList");
		webSocketClient.getClientContext().sendTextFrame(jsonObject.toString());

		return true;
	}	
	
	/**
	 * Adds both error ids to the usual fields; the collector's answer is delivered asynchronously
	 * through the client's listener.
	 */
	private boolean getMeasuredErrorDetail(long userId, long remoteTestjobId, long uniqueErrorId, long clusterJobErrorId) throws IOException {
		WebSocketClient webSocketClient = null;
		synchronized (webSocketDataCollectorClientMap) {
			webSocketClient = webSocketDataCollectorClientMap.get(remoteTestjobId);
		}
		if (webSocketClient == null) {
			// Verbindung zum DataCollector nicht vorhanden
			return false;
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add("userId", userId);
		jsonObject.add("remoteTestjobId", remoteTestjobId);
		jsonObject.add("action", "getMeasuredErrorDetail");
		jsonObject.add("uniqueErrorId", uniqueErrorId);
		jsonObject.add("clusterJobErrorId", clusterJobErrorId);
		webSocketClient.getClientContext().sendTextFrame(jsonObject.toString());

		return true;
	}
	/**
	 * Sends only the common fields, since the collector picks the latest error itself.
	 */
	private boolean getLastMeasuredErrorDetail(long userId, long remoteTestjobId) throws IOException {
		WebSocketClient webSocketClient = null;
		synchronized (webSocketDataCollectorClientMap) {
			webSocketClient = webSocketDataCollectorClientMap.get(remoteTestjobId);
		}
		if (webSocketClient == null) {
			// Verbindung zum DataCollector nicht vorhanden
			return false;
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add("userId", userId);
		jsonObject.add("remoteTestjobId", remoteTestjobId);
		jsonObject.add("action", "getLastMeasuredErrorDetail");
		webSocketClient.getClientContext().sendTextFrame(jsonObject.toString());

		return true;
	}	
	
	
	/**
	 * Requests the job's test result annotations using the same lookup-then-send pattern; returns
	 * false when the job has no collector client.
	 */
	private boolean getTestResultAnnotations(long userId, long remoteTestjobId) throws IOException {
		WebSocketClient webSocketClient = null;
		synchronized (webSocketDataCollectorClientMap) {
			webSocketClient = webSocketDataCollectorClientMap.get(remoteTestjobId);
		}
		if (webSocketClient == null) {
			// Verbindung zum DataCollector nicht vorhanden
			return false;
		}

		JsonObject jsonObject = new JsonObject();
		jsonObject.add("userId", userId);
		jsonObject.add("remoteTestjobId", remoteTestjobId);
		jsonObject.add("action", "getTestResultAnnotations");
		webSocketClient.getClientContext().sendTextFrame(jsonObject.toString());

		return true;
	}	
}
