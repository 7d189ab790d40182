/*
 * Watches one test job on one cluster member over a WebSocket and brings its results back to the
 * cluster controller. run connects to the member's agent, sends a startMonitoring request and then
 * polls once a second until stopThread is set or the thread is interrupted. Meanwhile the
 * WebSocket client, given this object as its listener, delivers the agent's messages to onText and
 * a closed connection to onClose. When the agent reports completed or execution failed, onText
 * asks for the output files, and the reply is written into the member's out subdirectory before
 * the loop is told to stop. The volatile flags and osDeltaTime are shared between the listener
 * callbacks, the run loop and the callers of the getters.
 */
package com.galnemex.measuringagent.clustercontroller.api;

import com.belrora.qahttpd.HTTPdCombinedLogAdapter;
import com.galnemex.measuringagent.clustercontroller.ClusterControllerContext;
import com.galnemex.measuringagent.clustercontroller.ClusterControllerDataLib;
import com.galnemex.server.product.MeasuringAgentClusterMemberData;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.tools.websocket.WebSocketClient;
import com.galnemex.tools.websocket.WebSocketClientContext;
import com.galnemex.tools.websocket.WebSocketClientListenerException;
import com.galnemex.tools.websocket.WebSocketClientListenerInterface;

import java.io.File;
import java.io.IOException;
import java.util.Base64;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.apache.commons.io.FileUtils;

public class MonitorClusterJobMemberCompletedThread extends Thread implements WebSocketClientListenerInterface {
    private final ClusterControllerContext clusterControllerContext;
    private final HTTPdCombinedLogAdapter log;
    private final MeasuringAgentClusterMemberData measuringAgentClusterMemberData;
    private final long userId;
    private final long clusterJobId;
    private final long remoteTestjobId;

    /**
     * Set by run once connect succeeds and used by sendGetTestjobOutFiles to send on the same
     * connection; it stays null if connecting fails, which also keeps the finally block in run
     * from disconnecting.
     */
    WebSocketClientContext webSocketClientContext = null;

    /**
     * Set by onText after the output files are saved or by onClose when the connection ends;
     * volatile so the run loop, which checks it each second, sees the change.
     */
    private volatile boolean stopThread = false;
    /**
     * Each of these two flags is set once the agent reports the matching final state; both stay
     * false if the connection closes first.
     */
    private volatile boolean testjobCompleted = false;
    private volatile boolean testjobExecutionFailed = false;
    /**
     * Taken from the getTestjobOutFiles reply; stays -1 until that reply arrives, and also when
     * the reply lacks the field.
     */
    private volatile long osDeltaTime = -1;

    public MonitorClusterJobMemberCompletedThread(ClusterControllerContext clusterControllerContext,
                                                  HTTPdCombinedLogAdapter log,
                                                  MeasuringAgentClusterMemberData measuringAgentClusterMemberData, long userId,
                                                  long clusterJobId, long remoteTestjobId) {
        this.clusterControllerContext = clusterControllerContext;
        this.log = log;
        this.measuringAgentClusterMemberData = measuringAgentClusterMemberData;
        this.userId = userId;
        this.clusterJobId = clusterJobId;
        this.remoteTestjobId = remoteTestjobId;
    }

    @Override
    public void onText(WebSocketClientContext clientContext, String text, long receiveTimeMillis) throws IOException, InterruptedException, WebSocketClientListenerException {
        // Every message is expected to be a JSON object whose action selects the handler below.
        JsonObject responseObject = Json.parse(text).asObject();

        String action = responseObject.getString("action", "");
        long remoteTestjobId = responseObject.getLong("remoteTestjobId", -1);
        // Messages for another remote test job are logged and dropped, so only this job's states
        // and files are handled.
        if (this.remoteTestjobId != remoteTestjobId) {
            log.message(9, "*** Internal error in method onText(..): wrong remote testjob id received *** | " + text);
            return;
        }
        switch (action) {
            case "startMonitoring": {
// Process changed testjob state
                String testjobNewState = responseObject.getString("testjobNewState", "");

// Update testjob properties
                File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(
                        clusterControllerContext, userId, clusterJobId, measuringAgentClusterMemberData.getClusterMemberId());
                // The new state, even an empty one when the field is absent, is written to the
                // member's local properties only if that file already exists; it is not created
                // here.
                TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
                if (clusterMemberTestjobProperties.fileExists() == true) {
                    clusterMemberTestjobProperties.setProperty("testjobState", testjobNewState);
                    clusterMemberTestjobProperties.writeFile();
                } else
                    log.message(9, this.getClass().getSimpleName() + " TestjobProperties file not exists for cluster job id = " + clusterJobId + ", cluster member id = " + measuringAgentClusterMemberData.getClusterMemberId());

// Action upon new testjob state
                if (testjobNewState.compareTo("completed") == 0) {
                    log.message(7,
                            "Testjob completed on cluster member '" + measuringAgentClusterMemberData.getAgentDescription() + "'");
                    // Completed and execution failed both set their flag before requesting the
                    // files, so the getter is already true while the transfer runs; any other
                    // state only updates the properties.
                    testjobCompleted = true;
                    sendGetTestjobOutFiles();
                } else if (testjobNewState.compareTo("execution failed") == 0) {
                    log.message(8,
                            "Testjob execution failed on cluster member '" + measuringAgentClusterMemberData.getAgentDescription() + "'");
                    testjobExecutionFailed = true;
                    sendGetTestjobOutFiles();
                }
                break;
            }

            case "getTestjobOutFiles": {
                // Stored before the files are saved, so getOsDeltaTime holds the value even if
                // saving throws.
                osDeltaTime = responseObject.getLong("osDeltaTime", -1);
                saveTestjobOutFiles(responseObject);
                // Reached only when saveTestjobOutFiles returns normally; the run loop then ends
                // and disconnects.
                stopThread = true;
                break;
            }
            default: {
                log.message(9, "*** Internal error in method onText(..): invalid action received *** | " + text);
                break;
            }
        }
    }

    /**
     * Needs webSocketClientContext from run, so it can only work after the connection is made. The
     * request carries the agent's auth token, asks the agent to include its test job properties
     * and sends the local clock time as callerOsTime.
     */
    private void sendGetTestjobOutFiles() throws IOException {
        log.message(7,
                "Transferring test result from measuring agent to cluster controller started ...");

        JsonObject getTestjobOutFilesObject = new JsonObject();
        getTestjobOutFilesObject.add("action", "getTestjobOutFiles");
        getTestjobOutFilesObject.add("userId", userId);
        getTestjobOutFilesObject.add("authToken", measuringAgentClusterMemberData.getAgentAuthToken());
        getTestjobOutFilesObject.add("remoteTestjobId", remoteTestjobId);
        getTestjobOutFilesObject.add("addTestjobProperties", true);
        getTestjobOutFilesObject.add("callerOsTime", System.currentTimeMillis());
        webSocketClientContext.sendTextFrame(getTestjobOutFilesObject.toString());
    }

    private void saveTestjobOutFiles(JsonObject responseObject) throws IOException {
        try {
// Save output files
            File clusterMemberOutSubdirectory = ClusterControllerDataLib.getClusterMemberOutSubdirectory(
                    clusterControllerContext, userId, clusterJobId, measuringAgentClusterMemberData.getClusterMemberId());
            // Without the out subdirectory nothing is written and the method returns here, so the
            // result file name below is not recorded either; the finally still logs completion.
            if (clusterMemberOutSubdirectory.exists() == false) {
                log.message(9,
                        "cluster member 'out' (test result) subdirectory not exists: " + clusterMemberOutSubdirectory.getPath());
                return;
            }

            JsonArray outFilesArray = responseObject.get("outFilesArray").asArray();
            for (JsonValue jsonValue: outFilesArray) {
                JsonObject o = jsonValue.asObject();
                String fileName = o.getString("fileName", "");
                long lastModified = o.getLong("lastModified", -1);
                String fileContentB64 = o.getString("fileContentB64", "");

                File outFile = new File(clusterMemberOutSubdirectory.getPath()+File.separator+fileName);
                // The name comes from the agent, so the resolved path is checked first. Example:
                // with the directory /data/out, a name of ../x resolves to /data/x and is skipped,
                // while sub/r.csv resolves inside and is written.
                if (isInsideDirectory(clusterMemberOutSubdirectory, outFile) == false) {
                    log.message(9,
                            "Invalid output file name received from cluster member '" + measuringAgentClusterMemberData.getAgentDescription() + "': " + fileName);
                    continue;
                }
                // An empty or absent fileContentB64 decodes to zero bytes, which yields an empty
                // file.
                byte[] decodedBytes = Base64.getDecoder().decode(fileContentB64);
                // With append set to false any existing file is replaced, and missing parent
                // directories such as sub above are created.
                FileUtils.writeByteArrayToFile(outFile, decodedBytes, false);
                outFile.setLastModified(lastModified);
            }
        } finally {
            // Runs whether the loop finished, returned early or threw, so this message does not
            // mean every file was saved.
            log.message(7,
                    "... Transferring test result from measuring agent to cluster controller completed");
        }

// Add 'test job result file' to cluster member testjob properties
        try {
            // Any exception in this block, including one from an absent testjobProperties member,
            // is caught and logged rather than passed to onText.
            JsonObject testjobPropertiesObject = responseObject.get("testjobProperties").asObject();
            String testjobResultFileName = testjobPropertiesObject.getString("testjobResultFileName", "");
            // An empty name, as when the agent sent none, is only logged together with the state
            // the agent reported.
            if (testjobResultFileName.length() == 0) {
                String testjobState = testjobPropertiesObject.getString("testjobState", "");
                log.message(8,
                        "No 'test job result file' set in measuring agent testjob properties, testjob state = '"+
                                testjobState+"'");
                return;
            } else {
                File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(
                        clusterControllerContext, userId, clusterJobId, measuringAgentClusterMemberData.getClusterMemberId());
                TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
                if (clusterMemberTestjobProperties.fileExists() == true) {
                    clusterMemberTestjobProperties.setProperty("testjobResultFileName", testjobResultFileName);
                    clusterMemberTestjobProperties.writeFile();
                } else {
                    log.message(9,
                            "Update of cluster member testjob properties failed for 'test job result file' - "+
                            "cluster member testjob properties file not exists");
                }
            }
        } catch (Exception ex) {
            log.message(9,
                    "Update of cluster member testjob properties failed for 'test job result file'", ex);
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The
     * separator is appended so that a sibling such as /data/outside does not pass as inside
     * /data/out, and a name that resolves to the directory itself is rejected too.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        if (directoryPath.endsWith(File.separator) == false)
            directoryPath = directoryPath + File.separator;
        return file.getCanonicalPath().startsWith(directoryPath);
    }

    @Override
    public void onClose(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException {
        // Lets the run loop end if the connection closes before the files arrive; the flags then
        // keep whatever they held.
        stopThread = true;
    }

    @Override
    public void run() {
        log.message(7, "Thread started");

        WebSocketClient webSocketClient = null;
        try {
            try {
                webSocketClient = new WebSocketClient(measuringAgentClusterMemberData.getAgentHost(),
                    measuringAgentClusterMemberData.getAgentPort(), "/com/galnemex/measuringagent/userapi/WebSocketMonitorTestjobStates", this);
                // startMonitoring is sent only after this assignment, so replies that lead to
                // sendGetTestjobOutFiles find the context set.
                webSocketClientContext = webSocketClient.connect();

                JsonObject startMonitoringObject = new JsonObject();
                startMonitoringObject.add("action", "startMonitoring");
                startMonitoringObject.add("userId", userId);
                startMonitoringObject.add("authToken", measuringAgentClusterMemberData.getAgentAuthToken());
                startMonitoringObject.add("remoteTestjobId", remoteTestjobId);
                webSocketClientContext.sendTextFrame(startMonitoringObject.toString());
            } catch (Exception ex) {
                log.message(9,
                    "Failed to connect to cluster member '" + measuringAgentClusterMemberData.getAgentDescription() + "'", ex);
            }

            // Polls once a second; an interrupt, whether seen by this check or during sleep, also
            // ends the loop.
            while (Thread.currentThread().isInterrupted() == false) {
                if (stopThread == true)
                    break;
                try {
                    Thread.currentThread().sleep(1000);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        } finally {
            // Disconnects only when connect returned a context; 2000 is passed to disconnect as
            // its wait.
            if (webSocketClient != null && webSocketClientContext != null) {
                try {
                    webSocketClient.disconnect(2000);
                } catch (Exception ex) {
                    log.message(9,
                        "Failed to disconnect from cluster member '" + measuringAgentClusterMemberData.getAgentDescription() + "'", ex);
                }
            }
            log.message(7, "Thread terminated");
        }
    }

    public long getClusterMemberId() {
        return measuringAgentClusterMemberData.getClusterMemberId();
    }

    public boolean isTestjobCompleted() {
        return testjobCompleted;
    }

    public boolean isTestjobExecutionFailed() {
        return testjobExecutionFailed;
    }

    /**
     * -1 means no getTestjobOutFiles reply carrying that field has been received.
     */
    public long getOsDeltaTime() { return osDeltaTime; }
}
