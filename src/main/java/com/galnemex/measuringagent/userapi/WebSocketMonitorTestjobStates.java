/*
 * Serves a user's test job monitor over WebSocket: it handles JSON requests from the user client,
 * subscribes to test job state changes, and streams replies and events back. processReceivedFrame
 * validates each text frame through WebSocketProcessletLib and, when enabled, checks an auth
 * token. It then either registers this object with the TestjobChangeMonitor for all jobs or for
 * one job, or builds a reply holding a job's out files. Request replies and change events from
 * onTestjobChange both go onto monitorEventQueue with addFirst, while execute() takes from the
 * tail and sends, so the client gets them in arrival order. onOpen must run before frames are
 * processed because it sets log, context and monitor. onClose removes the registration.
 */
package com.galnemex.measuringagent.userapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.product.TestjobChangeMonitor;
import com.galnemex.measuringagent.product.TestjobChangeMonitorEvent;
import com.galnemex.measuringagent.product.TestjobChangeMonitorListener;
import com.galnemex.measuringagent.product.TestjobChangeMonitorListenerContext;
import com.galnemex.measuringagent.product.UserDirAndFileLib;
import com.galnemex.server.product.TestjobProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import org.apache.commons.io.FileUtils;

public class WebSocketMonitorTestjobStates implements HTTPdWebSocketProcessletInterface,
                                                      TestjobChangeMonitorListener {
    private MeasuringAgentContext measuringAgentContext;
    private HTTPdLogAdapterInterface log;
    private TestjobChangeMonitor testjobChangeMonitor;
    /**
     * Holds this session's single registration with the monitor, or null when none is active.
     * startMonitoring replaces it, and onClose clears it.
     */
    private TestjobChangeMonitorListenerContext listenerContext = null;

    /**
     * Written by frame processing and by monitor callbacks, and read by the execute loop, so it
     * needs the thread-safe deque. Created without a capacity, it is unbounded, and addFirst never
     * hits a full deque in practice.
     */
    private final LinkedBlockingDeque<JsonObject> monitorEventQueue = new LinkedBlockingDeque<>();


    public WebSocketMonitorTestjobStates() {
    }

    @Override
    public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
        this.log = httpdContext.getLogAdapter();

        // The agent context is looked up by string key in the httpd hash map. If it is absent, the
        // dereference on the next line throws NullPointerException.
        this.measuringAgentContext = (MeasuringAgentContext)httpdContext.getHashMap()
                .getObject("MeasuringAgentContext");

        this.testjobChangeMonitor = this.measuringAgentContext.getTestjobChangeMonitor();
    }


    @Override
    public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext,
                                     QAHTTPdContext httpdContext)
            throws IOException, InterruptedException,
                   HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {

        switch (receivedFrame.getOpcode()) {
            case Frame.OPCODE_TEXT:    // text frame
                // A new helper is made per frame. parseInputObject rejects non-final frames,
                // malformed JSON, a missing userId and a blank action before any action runs.
                WebSocketProcessletLib processletLib =
                        new WebSocketProcessletLib(receivedFrame, webSocketContext, httpdContext,
                                getClass().getSimpleName());
                JsonObject inputObject = processletLib.parseInputObject();
                long userId = processletLib.getUserId();
                String action = processletLib.getAction();
                // A value of -1, also used when the member is absent, selects all test jobs of the
                // user rather than a single one.
                long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
                boolean addTestjobProperties = inputObject.getBoolean("addTestjobProperties", false);

                // The token check happens before dispatch, so no action is taken on an
                // unauthorized request. The thrown exception leaves this method.
                if(this.measuringAgentContext.isAuthTokenEnabled()) {
                    String authToken = inputObject.getString("authToken", "").trim();

                    // compareTo returning non-zero means any difference rejects, including case.
                    // Only the supplied token is trimmed.
                    if(authToken.compareTo(this.measuringAgentContext.getAuthTokenValue()) != 0)
                        throw new com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException(
                                "Invalid authentication token");
                }

                switch (action) {
                    case "startMonitoring":

                        // first monitoring in this session?
                        if(listenerContext != null) {   // no, one monitoring is already running in this session
                            // then remove this listener from TestjobChangeMonitor
                            testjobChangeMonitor.removeTestjobChangeListener(listenerContext);

                            // Starting again in the same session first unregisters the old scope.
                            // Without this, one session would receive events from two
                            // registrations.
                            if(listenerContext.getRemoteTestjobId() == -1L) {    // for all test jobs of user
                                log.message(7, "Testjob state monitor stopped for " +
                                               "user id = " + listenerContext.getUserId() +
                                               " (for all test jobs of user)");
                            }
                            else {    // for one test job of user
                                log.message(7, "Testjob state monitor stopped for " +
                                               "user id = " + listenerContext.getUserId() + ", " +
                                               "remote testjob id = " + listenerContext.getRemoteTestjobId());
                            }

                            // Cleared so that a failure in the registration below leaves no stale
                            // reference to the removed listener.
                            listenerContext = null;
                        }

                        // register this websocket connection session as listener at TestjobChangeMonitor
                        // to be informed on state changes of all test jobs of the user or of the requested single
                        // one test job
                        if(remoteTestjobId == -1L) {    // for all test jobs of user
                            // This overload has no testjob id and covers every job of the user.
                            // The boolean arguments are passed to the monitor unchanged.
                            listenerContext = testjobChangeMonitor.addTestjobChangeListener(measuringAgentContext,
                                    userId, this, true, addTestjobProperties);
                            log.message(7, "Testjob state monitor started for " +
                                    "user id = " + userId + " (for all test jobs of user)");
                        } else {    // for a specific test job of the user
                            listenerContext = testjobChangeMonitor.addTestjobChangeListener(measuringAgentContext,
                                    userId, remoteTestjobId, this, true, addTestjobProperties);
                            log.message(7, "Testjob state monitor started for " +
                                    "user id = " + userId + ", remote testjob id = " + remoteTestjobId);
                        }

                        break;

                    case "getTestjobOutFiles":
                        // callerOsTime is an optional time from the client. With -1, meaning
                        // absent, no delta is sent.
                        long callerOsTime = inputObject.getLong("callerOsTime", -1L);
                        JsonObject responseObject = new JsonObject();
                        responseObject.add("action", "getTestjobOutFiles");
                        responseObject.add("userId", userId);
                        responseObject.add("remoteTestjobId", remoteTestjobId);
                        if(callerOsTime != -1) {
                            // The value is the agent clock minus the caller clock, so it mixes
                            // clock offset and transit delay. Example: caller sends 1000 and the
                            // agent reads 1250, giving osDeltaTime 250.
                            responseObject.add("osDeltaTime", System.currentTimeMillis() - callerOsTime);
                        }

                        // add out files directly to response Json body
                        addTestjobOutFilesToResponseObject(measuringAgentContext, userId, remoteTestjobId,
                                responseObject, addTestjobProperties);

                        // The reply is queued rather than sent here, so only the execute loop
                        // writes frames to the client.
                        monitorEventQueue.addFirst(responseObject);
                        break;

                    // An unknown action throws, and the request produces no reply.
                    default:
                        throw new HTTPdWebSocketUnsupportedDataException(
                                "Invalid action received in " + getClass().getSimpleName());
                }

                break;

            // Frames with any opcode other than text or binary fall through this switch without
            // effect.
            case Frame.OPCODE_BINARY:    // binary frame
                throw new HTTPdWebSocketUnsupportedDataException(
                        "Binary data not supported by " + getClass().getSimpleName());
        }
    }


    @Override
    public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
            throws IOException, InterruptedException,
                   HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {

        // The loop ends once the thread's interrupt flag is set. An interrupt during takeLast
        // throws InterruptedException out of execute instead.
        while(!Thread.currentThread().isInterrupted()) {
            // Blocks until an entry exists. Entries added with addFirst as A then B sit as [B, A],
            // so takeLast returns A first and sending keeps arrival order.
            JsonObject jsonObject = monitorEventQueue.takeLast();   // wait for monitor event after websockets start

            webSocketContext.sendTextFrame(jsonObject.toString());  // send monitor event to client
        }
    }



    @Override
    public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {

        // The reference is null when monitoring never started in this session, and then there is
        // nothing to remove.
        if(listenerContext != null) {
            testjobChangeMonitor.removeTestjobChangeListener(listenerContext);    // no more listen for monitor events

            if(listenerContext.getRemoteTestjobId() == -1L) {    // for all test jobs
                log.message(7, "Testjob state monitor stopped for " +
                               "user id = " + listenerContext.getUserId() + " (for all test jobs of user)");
            } else {    // for one test job of the user
                log.message(7, "Testjob state monitor stopped for " +
                               "user id = " + listenerContext.getUserId() +
                               ", remote testjob id = " + listenerContext.getRemoteTestjobId());
            }

            listenerContext = null;
        }
    }



    /**
     * Invoked by the TestjobChangeMonitor for the registered scope. It only logs and adds to the
     * deque, and leaves sending to execute().
     */
    @Override
    public void onTestjobChange(TestjobChangeMonitorEvent monitorEvent) throws Exception {
        // put into outgoing messages queue from where execute() reads them and sends them to client
        log.message(4, "Measuring Agent job state change event detected: " +
                "user id = " + monitorEvent.getUserId() +
                ", remote test job id = " + monitorEvent.getRemoteTestjobId() +
                ", job state = " + monitorEvent.getTestjobNewState());

        JsonObject responseObject = monitorEvent.toJsonObject();
        // Events are tagged with the action that subscribed them, so the client can tell them
        // apart from getTestjobOutFiles replies.
        responseObject.add("action", "startMonitoring");
        monitorEventQueue.addFirst(responseObject);
    }






    // -------------- public static methods: add test job out files to Json object --------------

    public static void addTestjobOutFilesToResponseObject(MeasuringAgentContext measuringAgentContext,
                                                          long userId, long remoteTestjobId,
                                                          JsonObject responseObject, boolean addTestjobProperties)
            throws IOException {

        // A static helper that depends only on its arguments and uses the agent context's log
        // adapter.
        HTTPdLogAdapterInterface log = measuringAgentContext.getLogAdapter();

        JsonArray outFilesArray = new JsonArray();

        // An unknown job directory still yields an empty outFilesArray, so the member is always
        // present. Properties are not added on this path.
        if (!UserDirAndFileLib.getTestjobDirectoryById(measuringAgentContext, userId, remoteTestjobId).exists()) {
            log.message(9, "WebSocketMonitorTestjobStates#addTestjobOutFilesToResponseObject : " +
                    "invalid remote test job id = " + remoteTestjobId + " received for user id = " + userId);
            responseObject.add("outFilesArray", outFilesArray);
            return;
        }
        File testjobOutSubDirectory =
                UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(),
                        userId, remoteTestjobId);

        // Keyed by file name, which is unique within one directory, so the map adds no duplicates.
        final HashMap<String, File> fileNamesMap = new HashMap<>();
        File[] files = testjobOutSubDirectory.listFiles();
        for (File file : files) {
            // Subdirectories are skipped, as are exec statistic files. For example,
            // user_7_statistics.out is excluded, while user_7.log and MonitoringApi.log are kept.
            if(file != null && !file.isDirectory()) {
                // exclude exec statistic files: user_XXX_statistics.out
                if(!(file.getName().startsWith("user_") && file.getName().endsWith("_statistics.out"))) {
                    fileNamesMap.put(file.getName(), file);
                }
            }
        }


        ArrayList<String> fileNamesList = new ArrayList<>(fileNamesMap.keySet());
        // Sorting ignores case. For example, b.txt, A.log and c.out come out as A.log, b.txt,
        // c.out.
        fileNamesList.sort(String.CASE_INSENSITIVE_ORDER);
        for(String fileName : fileNamesList) {
            JsonObject fileObject = new JsonObject();
            fileObject.add("fileName", fileName);
            fileObject.add("fileSize", fileNamesMap.get(fileName).length());
            fileObject.add("lastModified", fileNamesMap.get(fileName).lastModified());
            // Each file is read fully into memory and Base64 encoding enlarges it by about a
            // third. The reply grows with the total size of the out directory.
            fileObject.add("fileContentB64",
                    Base64.getEncoder().encodeToString(
                        FileUtils.readFileToByteArray(fileNamesMap.get(fileName))));

            outFilesArray.add(fileObject);
        }

        responseObject.add("outFilesArray", outFilesArray);


        // Properties are read from the job directory itself, not from its out subdirectory.
        if(addTestjobProperties) {
            File testjobDirectory =
                    UserDirAndFileLib.getTestjobDirectoryById(measuringAgentContext, userId, remoteTestjobId);
            TestjobProperties testjobProperties = new TestjobProperties(testjobDirectory);
            if(!testjobProperties.fileExists()) {
                log.message(9, "WebSocketMonitorTestjobStates#addTestjobOutFilesToResponseObject : " +
                        "test job properties file not exists for remote test job id = " + remoteTestjobId +
                        ", user id = " + userId);
            }
            // When the properties file is missing, the result of getAsJsonObject is still added
            // after the log line.
            responseObject.add("testjobProperties", testjobProperties.getAsJsonObject());
        }
    }

}
