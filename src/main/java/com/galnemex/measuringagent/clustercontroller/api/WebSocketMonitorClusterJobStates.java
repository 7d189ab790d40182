/*
 * Serves one WebSocket connection that streams cluster job state changes and answers requests for
 * a cluster job's output files. onOpen must run first: it fetches the log adapter, the cluster
 * controller context and its change monitor from the server's shared map, and the other methods
 * read these fields. Text frames are parsed, checked for an auth token when that is enabled, and
 * dispatched by action. Change events and request responses are all pushed onto jsonOutputQueue,
 * and execute drains that queue to the client. onClose unregisters the listener.
 */
package com.galnemex.measuringagent.clustercontroller.api;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdMimeType;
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
import com.galnemex.measuringagent.userapi.WebSocketProcessletLib;
import com.galnemex.server.product.MeasuringAgentClusterData;
import com.galnemex.server.product.MeasuringAgentClusterMemberData;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.measuringagent.apilib.JsonApiResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import org.apache.commons.io.FileUtils;

/**
 * Implements the WebSocket API for monitoring cluster jobs.
 */
public class WebSocketMonitorClusterJobStates implements HTTPdWebSocketProcessletInterface, TestjobChangeMonitorListener {

    /**
     * Assigned only in onOpen, so any frame or callback handled before onOpen would dereference
     * null.
     */
    private ClusterControllerContext clusterControllerContext;
    private HTTPdLogAdapterInterface log;

    private TestjobChangeMonitor testjobChangeMonitor;
    /**
     * Non-null only while monitoring is registered, and it is the handle needed to unregister the
     * listener.
     */
    private TestjobChangeMonitorListenerContext listenerContext = null;

    /**
     * Shared between producers and the sender thread: the frame handler and the monitor callback
     * add at the head, and execute takes from the tail, so messages go out oldest first with no
     * size limit.
     */
    private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<>();

    public WebSocketMonitorClusterJobStates() {
    }

    @Override
    public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
        log = httpdContext.getLogAdapter();
        // If the map entry holds some other type, this cast throws ClassCastException.
        clusterControllerContext = (ClusterControllerContext) httpdContext.getHashMap().getObject("ClusterControllerContext");
        testjobChangeMonitor = clusterControllerContext.getTestjobChangeMonitor();
    }

    @Override
    public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
        // Opcodes other than text and binary match no case and are ignored here.
        switch (receivedFrame.getOpcode()) {
            // text frame
            case Frame.OPCODE_TEXT: {
                // The helper parses the frame's JSON and supplies the user id and action that the
                // code below relies on.
                WebSocketProcessletLib processletLib = new WebSocketProcessletLib(receivedFrame, webSocketContext, httpdContext, getClass().getSimpleName());
                JsonObject inputObject = processletLib.parseInputObject();
                long userId = processletLib.getUserId();
                String action = processletLib.getAction();

                // Authentication token in inputObject?
                if (clusterControllerContext.isAuthTokenEnabled()) {
                    // A missing token defaults to the empty string, and surrounding whitespace is
                    // trimmed before the exact comparison, so any mismatch rejects the frame.
                    String authToken = inputObject.getString("authToken", "").trim();
                    if (authToken.compareTo(clusterControllerContext.getAuthTokenValue()) != 0)
                        throw new HTTPdWebSocketUnauthorizedAccessException("Invalid authentication token");
                }

                switch (action) {
                    // Listens for job state changes and sends them to the client.
                    case "startMonitoring":
                        // Remove current monitor in case it was already started
                        if (listenerContext != null) {
                            testjobChangeMonitor.removeTestjobChangeListener(listenerContext);
                            listenerContext = null;
                            this.log.message(7, "Cluster job state monitor stopped, user id = " + userId);
                        }

                        // Add new socket as job monitor
                        listenerContext = testjobChangeMonitor.addTestjobChangeListener(clusterControllerContext, userId, this, true);
                        this.log.message(7, "Cluster job state monitor started, user id = " + userId);
                        break;

                    case "getClusterJobOutFiles":
                        getClusterJobOutFiles(inputObject, userId);
                        break;

                    default:
                        throw new HTTPdWebSocketUnsupportedDataException("Invalid action received in " + getClass().getSimpleName());
                }
                break;
            }

            // binary frame
            case Frame.OPCODE_BINARY:
                // Binary payloads are rejected outright instead of being ignored.
                throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + getClass().getSimpleName());
        }
    }

    @Override
    public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
        // Runs until the thread is interrupted; takeLast blocks while the queue is empty and
        // throws InterruptedException on interrupt, which leaves this method.
        while (!Thread.currentThread().isInterrupted()) {
            // Producers use addFirst, so the tail holds the oldest entry: if event A and then
            // event B are added, the deque is [B, A] and A is sent first.
            JsonObject jsonObject = jsonOutputQueue.takeLast();
            webSocketContext.sendTextFrame(jsonObject.toString());
        }
    }

    @Override
    public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
        // The null check means closing a socket that never started monitoring does nothing.
        if (listenerContext != null) {
            testjobChangeMonitor.removeTestjobChangeListener(listenerContext);
            // The user id is read from listenerContext, so logging must happen before the field is
            // cleared.
            this.log.message(7, "Cluster job state monitor stopped, user id = " + listenerContext.getUserId());
            listenerContext = null;
        }
    }

    /**
     * Called by TestjobChangeMonitor when a cluster job has changed job state.
     */
    @Override
    public void onTestjobChange(TestjobChangeMonitorEvent monitorEvent) throws Exception {
        this.log.message(7, "Cluster job state change event detected: user id = " + monitorEvent.getUserId() + ", remote test job id = " + monitorEvent.getRemoteTestjobId() + ", job state = " + monitorEvent.getTestjobNewState());
        // This runs on the monitor's thread; the blocking deque handles the handoff to execute
        // without extra locking.
        jsonOutputQueue.addFirst(monitorEvent.toJsonObject());
    }

    /**
     * Sends a list of all out files in the cluster job out subdirectory back to the client.
     * If addTestjobProperties = true, the TestjobProperties of the cluster job and all cluster member jobs will be added as well.
     */
    private void getClusterJobOutFiles(JsonObject inputObject, long userId) throws IOException {
        // A missing id defaults to -1, and this value is also echoed back in the response.
        long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);
        boolean addTestjobProperties = inputObject.getBoolean("addTestjobProperties", false);

        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getClusterJobOutFiles");
        // Echoing the requested id lets the client match this response to its request.
        jsonApiResponse.addPayload("remoteTestjobId", remoteClusterJobId);

        // Load file list
        File clusterJobOutSubDirectory = ClusterControllerDataLib.getClusterJobOutSubDirectory(clusterControllerContext.getClusterControllerProperties(), userId, remoteClusterJobId);
        // If the output directory is absent, an error response with no file list is queued and
        // nothing more is sent.
        if (!clusterJobOutSubDirectory.exists()) {
            jsonApiResponse.setGenericErrorText(ApiErrors.getErrorText(ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID));
            jsonOutputQueue.addFirst(jsonApiResponse.toJson());
            return;
        }
        HashMap<String, File> fileNamesMap = new HashMap<>();
        File[] files = clusterJobOutSubDirectory.listFiles();
        for (File file : files) {
            if (file != null) {
                // Subdirectories are skipped, so only the directory's top-level entries are
                // listed.
                if (file.isDirectory()) continue;
                // Keying by name makes the name list below the single source for lookups.
                fileNamesMap.put(file.getName(), file);
            }
        }

        // Sort by file names
        ArrayList<String> fileNamesList = new ArrayList<>(fileNamesMap.keySet());
        // Case-insensitive ordering puts "A.log" before "b.txt", whereas natural String order
        // would put "B.log" before "a.txt".
        fileNamesList.sort(String.CASE_INSENSITIVE_ORDER);

        // Create JSON
        JsonArray clusterJobOutFilesArray = new JsonArray();
        for (String fileName : fileNamesList) {
            JsonObject o = new JsonObject();
            o.add("fileName", fileName);
            o.add("fileSize", fileNamesMap.get(fileName).length());
            // The whole file is loaded into memory and grows by about a third when encoded: a
            // 3000-byte file becomes 4000 Base64 characters.
            o.add("fileContentB64", Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(fileNamesMap.get(fileName))));
            o.add("lastModified", fileNamesMap.get(fileName).lastModified());
            o.add("mimeType", HTTPdMimeType.getMimeType(fileName));
            clusterJobOutFilesArray.add(o);
        }
        jsonApiResponse.addPayload("clusterJobOutFilesArray", clusterJobOutFilesArray);

        // Each failure inside this block queues the response already holding the file array, adds
        // error text, and returns.
        if (addTestjobProperties) {
            File clusterJobDirectory = ClusterControllerDataLib.getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
            if (!clusterJobDirectory.exists()) {
                jsonApiResponse.setGenericErrorText(ApiErrors.getErrorText(ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID));
                jsonOutputQueue.addFirst(jsonApiResponse.toJson());
                return;
            }

            // Load cluster master job data
            TestjobProperties clusterTestjobProperties = new TestjobProperties(clusterJobDirectory);
            // The master job's properties file must exist, or the whole properties section fails
            // with an invalid-cluster-data error.
            if (!clusterTestjobProperties.fileExists()) {
                jsonApiResponse.setGenericErrorText(ApiErrors.getErrorText(ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA));
                jsonOutputQueue.addFirst(jsonApiResponse.toJson());
                return;
            }
            jsonApiResponse.addPayload("clusterTestjobProperties", clusterTestjobProperties.getAsJsonObject());

            // Load MeasuringAgentClusterData
            File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
            // The cluster data file sits at a fixed name inside the cluster's top subdirectory.
            File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
            if (!measuringAgentClusterDataFile.exists()) {
                jsonApiResponse.setGenericErrorText(ApiErrors.getErrorText(ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA));
                jsonOutputQueue.addFirst(jsonApiResponse.toJson());
                return;
            }
            MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);
            jsonApiResponse.addPayload("measuringAgentClusterData", measuringAgentClusterData.toJsonObject());

            // Load TestjobProperties for all cluster members
            JsonArray currentClusterMembersArray = new JsonArray();
            // Members are visited in the order the loaded cluster data lists them.
            for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {
                long clusterMemberId = clusterMemberData.getClusterMemberId();
                File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);
                TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);

                // Add to JSON array only if the properties file exists
                if (clusterMemberTestjobProperties.fileExists()) {
                    JsonObject o = new JsonObject();
                    o.add("clusterMemberId", clusterMemberId);
                    o.add("clusterMemberTestjobProperties", clusterMemberTestjobProperties.getAsJsonObject());
                    currentClusterMembersArray.add(o);
                }
            }
            jsonApiResponse.addPayload("currentClusterMembersArray", currentClusterMembersArray);
        }

        // On success exactly one response is queued, after all optional sections have been added.
        jsonOutputQueue.addFirst(jsonApiResponse.toJson());
    }
}
