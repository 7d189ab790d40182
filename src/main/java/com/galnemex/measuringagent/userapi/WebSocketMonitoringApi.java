package com.galnemex.measuringagent.userapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.measuringagent.datacollector.DataCollectorProcessStartException;
import com.galnemex.measuringagent.datacollector.DataCollectorProtocolLib;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.product.InternalDataLib;
import com.galnemex.measuringagent.product.TestjobExecutor;
import com.galnemex.measuringagent.product.UserDirAndFileLib;
import com.galnemex.server.product.MonitoringJobProperties;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestPropertiesJUnitConfig;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.measuringagent.apilib.JsonApiResponse;
import com.galnemex.server.utils.VerifyBasicInput;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.apache.commons.io.FileUtils;

/**
 * The WebSocket API for monitoring jobs.
 *
 */
public class WebSocketMonitoringApi implements HTTPdWebSocketProcessletInterface {
    private MeasuringAgentContext measuringAgentContext;
    private HTTPdLogAdapterInterface log;
    private WebSocketMonitoringApiLog webSocketMonitoringApiLog = null;
    private HTTPdWebSocketContext webSocketContext;
    private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue;

    public WebSocketMonitoringApi() {
        jsonOutputQueue = new LinkedBlockingDeque<JsonObject>();
    }

    @Override
    public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
        throws IOException {
        log = httpdContext.getLogAdapter();
        measuringAgentContext = (MeasuringAgentContext) httpdContext.getHashMap().getObject("MeasuringAgentContext");
        this.webSocketContext = webSocketContext;
        log.message(7, this.getClass().getSimpleName() + ": New WebSocket connection opened");

        // If the optional authentication token mechanism is used, check if the token is valid:
        if (measuringAgentContext.isAuthTokenEnabled() == true) {
            HTTPdRequest httpdRequest = webSocketContext.getHttpdRequest();
            String authToken = httpdRequest.getRequestHeader().getCookieValue("authToken");
            if ((authToken == null) || (authToken.compareTo(measuringAgentContext.getAuthTokenValue()) != 0)) {
                throw new HTTPdWebSocketUnauthorizedAccessException("Invalid authentication token");
            }
        }

        // Prepare and send an initial response that there is a connection established:
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        // Create payload:
        jsonApiResponse.addPayload("messageId", 0L);
        jsonApiResponse.addPayload("action", "connectionConfirmed");
        // Send response:
        webSocketContext.sendTextFrame(jsonApiResponse.toJson().toString());
    }

    @Override
    public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext,
        QAHTTPdContext httpdContext)
        throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException,
               HTTPdWebSocketUnauthorizedAccessException {

        // Frames received from the client are processed here. Responses are put
        // into the jsonOutputQueue and sent to the client by execute().

       switch (receivedFrame.getOpcode()) {
            case Frame.OPCODE_TEXT :
                // A JSON text message was received.
                // Use the common input handling library to analyze the received json data
                // and to get the requested action:
                WebSocketProcessletLib processletLib = new WebSocketProcessletLib(receivedFrame,
                    webSocketContext, httpdContext, this.getClass().getSimpleName());
                JsonObject inputObject = processletLib.parseInputObject();
                long userId = processletLib.getUserId();
                String action = processletLib.getAction(); // Type of action to perform

                // If the optional authentication token mechanism is used, check if the token is valid:
                if (measuringAgentContext.isAuthTokenEnabled() == true) {
                    String authToken = inputObject.getString("authToken", "").trim();
                    if (authToken.compareTo(measuringAgentContext.getAuthTokenValue()) != 0) {
                        throw new HTTPdWebSocketUnauthorizedAccessException("Invalid authentication token");
                    }
                }

                // Log the requested action:
                log.message(4, this.getClass().getSimpleName() + " action = " + action);
                if ((action.compareTo("submitNewMonitoringTestjob") != 0) &&
                    (action.compareTo("deleteMonitoringTestjob") != 0)) {
                    // These two actions are not written into the testjob log here;
                    // submitNewMonitoringTestjob creates a new log and writes its action there itself.
                    if (webSocketMonitoringApiLog != null) {
                        webSocketMonitoringApiLog.log("action = " + action);
                    }
                }

                // Process the requested action:
                try {
                    switch (action) {
                        case "submitNewMonitoringTestjob" :
                            // New testjob for a monitoring job.
                            // The submitted files might contain file data or only a cache reference (hash).
                            submitNewMonitoringTestjob(userId, inputObject);
                            break;
                        case "updateMonitoringTestjobFileCache" :
                            // Update the file cache.
                            updateMonitoringTestjobFileCache(userId, inputObject);
                            break;
                        case "makeMonitoringTestjobReadyToRun" :
                            // Prepare execution of a submitted monitoring testjob:
                            makeMonitoringTestjobReadyToRun(userId, inputObject);
                            break;
                        case "startMonitoringTestjob" :
                            // Executes the previously submitted testjob:
                            startMonitoringTestjob(userId, inputObject);
                            break;
                        case "deleteMonitoringTestjob" :
                            // Deletes the back-end data of an existing monitoring testjob:
                            deleteMonitoringTestjob(userId, inputObject);
                            break;
                        default :
                            throw new HTTPdWebSocketUnsupportedDataException("Invalid action '" + action +
                                "' from user id = " + userId + " received in " + this.getClass().getSimpleName());
                    }
                }
                catch (Throwable tr) {
                    // An error occurred while processing the action:
                    if (webSocketMonitoringApiLog != null) {
                        webSocketMonitoringApiLog.log("Error in " + this.getClass().getSimpleName(), tr);
                    }
                    // Re-throw the Throwable:
                    throw tr;
                }
                break;

            case Frame.OPCODE_BINARY :
                // Not supported by this Processlet class:
                throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " +
                    this.getClass().getSimpleName());
        }
    }

    @Override
    public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
        throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException,
               HTTPdWebSocketUnauthorizedAccessException {
        // Sends the responses written to the jsonOutputQueue to the client.
        // Responses are added with putFirst() and taken with takeLast(), so they are sent in FIFO order.
        // The loop ends when the thread is interrupted; takeLast() then throws InterruptedException.
        while (Thread.currentThread().isInterrupted() == false) {
            // takeLast() will block if the queue has no element to be returned:
            JsonObject jsonObject = jsonOutputQueue.takeLast();
            // Send data to the user via the WebSocket connection:
            webSocketContext.sendTextFrame(jsonObject.toString());
        }
    }

    @Override
    public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
        throws IOException {
        log.message(7, this.getClass().getSimpleName() + ": WebSocket connection closed");
    }

    /**
     * Submit new Monitoring testjob.
     *
     * @param userId the user id
     * @param inputObject the received JSON input
     * @throws InterruptedException
     * @throws IOException
     */
    private void submitNewMonitoringTestjob(long userId, JsonObject inputObject)
        throws InterruptedException, IOException {
        long messageId = inputObject.getLong("messageId", -1);
        long monitoringGroupId = inputObject.getLong("monitoringGroupId", -1);
        long monitoringJobId = inputObject.getLong("monitoringJobId", -1);
        JsonArray submitFilesArray = inputObject.get("submitFilesArray").asArray();

        // Prepare response of messageId and action for every possible kind of response:
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        // Create payload with messageId and action:
        jsonApiResponse.addPayload("messageId", messageId);
        jsonApiResponse.addPayload("action", "submitNewMonitoringTestjob");

        // Check all files in submitFilesArray for correct file and/or subdirectory names:
        Iterator<JsonValue> submitFilesArrayIter = submitFilesArray.iterator();
        while (submitFilesArrayIter.hasNext()) {
            JsonValue transmitFileObject = submitFilesArrayIter.next();
            JsonObject transmitFileJsonObject = transmitFileObject.asObject();

            String fileName = transmitFileJsonObject.getString("fileName", "");
            String subdirectoryName = transmitFileJsonObject.getString("subdirectoryName", "");
            String fileDataHash = transmitFileJsonObject.getString("fileDataHash", "");
            String receivedHashOnlyText = "";
            if (fileDataHash.length() > 0) {
                receivedHashOnlyText = ", [hash only]";
            }
            log.message(7, "Submit New Monitoring Testjob: File \"" + fileName + "\", subdirectory = \"" + subdirectoryName + "\"" + receivedHashOnlyText);

            // If the uploaded file is neither a .test.properties nor a .testjob.properties file,
            // check the file name; the subdirectory name is checked for every file:
            if ((fileName.compareTo(".test.properties") != 0) && (fileName.compareTo(".testjob.properties") != 0)) {
                if (VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false) {
                    jsonApiResponse.setGenericErrorText("Invalid file name submitted: " + fileName);
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
            }
            if (subdirectoryName.length() > 0) {
                if (VerifyBasicInput.verifyFileOrDirectoryName(subdirectoryName) == false) {
                    jsonApiResponse.setGenericErrorText("Invalid subdirectory name submitted: " +
                        subdirectoryName);
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
            }
        }

        // Generate new remote testjob id for a new user testjob:
        long remoteTestjobId = InternalDataLib.generateNewRemoteTestjobId(measuringAgentContext.getMeasuringAgentProperties());

        // Create directories for the user, in case this was not already done
        // and create new subdirectory for the new user testjob:
        UserDirAndFileLib.getUserRootDirectory(measuringAgentContext.getMeasuringAgentProperties(),
            userId);
        UserDirAndFileLib.getUserTestjobsTopDirectory(measuringAgentContext.getMeasuringAgentProperties(),
            userId);
        File newTestjobDirectory = UserDirAndFileLib.createNewTestjobDirectory(measuringAgentContext,
            userId, remoteTestjobId);

        // Create a new log file of WebSocket Monitoring API activities for the new testjob:
        webSocketMonitoringApiLog = new WebSocketMonitoringApiLog(measuringAgentContext.getMeasuringAgentProperties(),
            userId, remoteTestjobId);
        webSocketMonitoringApiLog.log("action = submitNewMonitoringTestjob");

        // Get (and create if needed) the monitoring cache directory of the monitoring job:
        UserDirAndFileLib.getUserMonitoringCacheMonitoringJobDirectory(
            measuringAgentContext.getMeasuringAgentProperties(),
            userId, monitoringGroupId, monitoringJobId);

        // Write directly uploaded file(s) (not from cache) into the new testjob directory
        // and take care about (sub)directories:
        for (int i = 0; i < submitFilesArray.size(); i++) {
            JsonObject transmitFileJsonObject = submitFilesArray.get(i).asObject();
            String fileDataHash = transmitFileJsonObject.getString("fileDataHash", "");
            if (fileDataHash.length() > 0) {
                // Only the hash of the file was transferred; the file is restored
                // from the cache in the section below:
                continue;
            }
            String fileName = transmitFileJsonObject.getString("fileName", "");
            String subdirectoryName = transmitFileJsonObject.getString("subdirectoryName", "");
            final Base64.Decoder decoder = Base64.getDecoder();
            final byte[] fileData = decoder.decode(transmitFileJsonObject.getString("fileDataB64", ""));
            if (subdirectoryName.length() == 0) {
                // Create this file in the root directory of new testjob directory:
                String filePath = newTestjobDirectory.getPath() + File.separator + fileName;
                Files.write(Paths.get(filePath), fileData);
                if (fileName.compareTo(".testjob.properties") == 0) {
                    // Set the remote testjob id and "submitted" as testjobState:
                    TestjobProperties testjobProperties = new TestjobProperties(newTestjobDirectory);
                    testjobProperties.setProperty("remoteTestjobId", "" + remoteTestjobId);
                    testjobProperties.setProperty("testjobState", "submitted");
                    // Store the create time as Unix time stamp in milliseconds:
                    testjobProperties.setProperty("createTimeStamp", "" + System.currentTimeMillis());
                    testjobProperties.writeFile();
                }
            }
            else {
                // Create subdirectory if not already done and store the file in it:
                File newTestjobSubdirectory = new File(newTestjobDirectory.getPath() + File.separator +
                    subdirectoryName);
                if ((newTestjobSubdirectory.exists() == false) && (newTestjobSubdirectory.mkdir() == false)) {
                    throw new IOException("Failed to create directory " + newTestjobSubdirectory.getPath());
                }
                String filePath = newTestjobDirectory.getPath() + File.separator + subdirectoryName +
                    File.separator + fileName;
                Files.write(Paths.get(filePath), fileData);
                if (fileName.compareTo(".test.properties") == 0) {
                    // Create .testconfig.json in the subdirectory from the JSON config of the .test.properties:
                    TestProperties testProperties = new TestProperties(newTestjobSubdirectory);
                    JsonObject jsonConfigObject = testProperties.getPropertyJsonConfigObject();
                    File jsonConfigFile = new File(newTestjobSubdirectory.getPath() + File.separator +
                        ".testconfig.json");
                    FileUtils.writeStringToFile(jsonConfigFile, jsonConfigObject.toString(),
                        StandardCharsets.UTF_8);
                }
            }
        }

        // Loop through submitFilesArray and take care about:
        // - Check if the file is in the cache with the same hash and copy it from the cache
        //   into the new testjob directory.
        // - If the file is not in the cache (or has a different hash), report it in the
        //   fileCacheMissArray so that the client uploads the file.
        JsonArray fileCacheMissArray = new JsonArray();
        Iterator<JsonValue> cachedSubmitFilesArrayIter = submitFilesArray.iterator();
        while (cachedSubmitFilesArrayIter.hasNext()) {
            JsonValue transmitFileObject = cachedSubmitFilesArrayIter.next();
            JsonObject transmitFileJsonObject = transmitFileObject.asObject();
            String fileDataHash = transmitFileJsonObject.getString("fileDataHash", "");
            if (fileDataHash.length() > 0) {
                // Only the hash of the file was transferred:
                String fileName = transmitFileJsonObject.getString("fileName", "");
                String subdirectoryName = transmitFileJsonObject.getString("subdirectoryName", "");
                boolean fileRestoredFromCache = false;
                if (UserDirAndFileLib.fileExistsInUserMonitoringCache(
                    measuringAgentContext.getMeasuringAgentProperties(),
                    userId, monitoringGroupId, monitoringJobId, fileName)) {
                    // The file exists in the cache; compare its hash with the submitted hash:
                    String cacheFileDataHash = UserDirAndFileLib.getFileHashOfUserMonitoringCache(
                        measuringAgentContext.getMeasuringAgentProperties(),
                        userId, monitoringGroupId, monitoringJobId, fileName);
                    if (fileDataHash.compareTo(cacheFileDataHash) == 0) {
                        // The cached file is up-to-date.
                        // Take the data from there and store the file into the testjob:
                        if (subdirectoryName.length() == 0) {
                            // Copy the cached file into the root directory of new testjob directory:
                            File cachedFile = new File(
                                UserDirAndFileLib.getUserMonitoringCacheMonitoringJobDirectory(
                                    measuringAgentContext.getMeasuringAgentProperties(),
                                    userId, monitoringGroupId, monitoringJobId)
                                    .getPath() + File.separator + fileName);
                            File targetFile = new File(newTestjobDirectory.getPath() + File.separator + fileName);
                            FileUtils.copyFile(cachedFile, targetFile, true); // Preserves the file date
                            fileRestoredFromCache = true;
                        }
                        else {
                            // Create subdirectory if not already done and store the file in it:
                            File newTestjobSubdirectory = new File(newTestjobDirectory.getPath() + File.separator +
                                subdirectoryName);
                            if ((newTestjobSubdirectory.exists() == false) && (newTestjobSubdirectory.mkdir() == false)) {
                                throw new IOException("Failed to create directory " + newTestjobSubdirectory.getPath());
                            }

                            // The cache has no subdirectories; copy the cached file into the subdirectory:
                            File cachedFile = new File(
                                UserDirAndFileLib.getUserMonitoringCacheMonitoringJobDirectory(
                                    measuringAgentContext.getMeasuringAgentProperties(),
                                    userId, monitoringGroupId, monitoringJobId)
                                    .getPath() + File.separator + fileName);
                            File targetFile = new File(newTestjobDirectory.getPath() + File.separator +
                                subdirectoryName + File.separator + fileName);
                            FileUtils.copyFile(cachedFile, targetFile, true); // Preserves the file date
                            fileRestoredFromCache = true;
                        }
                    }
                }
                if (fileRestoredFromCache != true) {
                    // The file could not be restored from the cache.
                    // Add it to the fileCacheMissArray so that the client re-sends it:
                    JsonObject fileCacheMissObject = new JsonObject();
                    fileCacheMissObject.add("fileName", fileName);
                    fileCacheMissObject.add("subdirectoryName", subdirectoryName);
                    fileCacheMissArray.add(fileCacheMissObject);
                }
            }
        }

        // Return the remote job id + fileCacheMissArray in the response data:
        jsonApiResponse.addPayload("remoteTestjobId", remoteTestjobId);
        jsonApiResponse.addPayload("fileCacheMissArray", fileCacheMissArray);
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Update the file cache.
     *
     * @param userId the user id
     * @param inputObject the received JSON input
     * @throws InterruptedException
     * @throws IOException
     */
    private void updateMonitoringTestjobFileCache(long userId, JsonObject inputObject)
        throws InterruptedException, IOException {
        long messageId = inputObject.getLong("messageId", -1);
        long monitoringGroupId = inputObject.getLong("monitoringGroupId", -1);
        long monitoringJobId = inputObject.getLong("monitoringJobId", -1);
        long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
        JsonArray submitFilesArray = inputObject.get("updateCacheSubmitFilesArray").asArray();

        // Prepare response of messageId and action for every possible kind of response:
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        // Create payload with messageId and action:
        jsonApiResponse.addPayload("messageId", messageId);
        jsonApiResponse.addPayload("action", "updateMonitoringTestjobFileCache");

        // Check all files in submitFilesArray for correct file and/or subdirectory names:
        Iterator<JsonValue> submitFilesArrayIter = submitFilesArray.iterator();
        while (submitFilesArrayIter.hasNext()) {
            JsonValue transmitFileObject = submitFilesArrayIter.next();
            JsonObject transmitFileJsonObject = transmitFileObject.asObject();

            String fileName = transmitFileJsonObject.getString("fileName", "");
            String subdirectoryName = transmitFileJsonObject.getString("subdirectoryName", "");
            log.message(7, "Update Monitoring Testjob File Cache: " +
                "Remote Testjob Id = " + remoteTestjobId + " , " +
                "File \"" + fileName + "\", subdirectory = \"" + subdirectoryName + "\"");

            if (VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false) {
                jsonApiResponse.setGenericErrorText("Invalid file name submitted: " + fileName);
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
            }
            if (subdirectoryName.length() > 0) {
                if (VerifyBasicInput.verifyFileOrDirectoryName(subdirectoryName) == false) {
                    jsonApiResponse.setGenericErrorText("Invalid subdirectory name submitted: " +
                        subdirectoryName);
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
            }
        }

        // Get the directory of the remote testjob:
        File testjobDirectory = UserDirAndFileLib.getTestjobDirectoryById(
            measuringAgentContext, userId, remoteTestjobId);

        // Get the cache directory of the monitoring job:
        File monitoringJobCacheDirectory = UserDirAndFileLib.getUserMonitoringCacheMonitoringJobDirectory(
            measuringAgentContext.getMeasuringAgentProperties(),
            userId, monitoringGroupId, monitoringJobId);

        // Write files into the directory and take care about (sub)directories (both for cache and testjob files):
        submitFilesArrayIter = submitFilesArray.iterator();
        while (submitFilesArrayIter.hasNext()) {
            JsonValue transmitFileObject = submitFilesArrayIter.next();
            JsonObject transmitFileJsonObject = transmitFileObject.asObject();
            String fileName = transmitFileJsonObject.getString("fileName", "");
            String subdirectoryName = transmitFileJsonObject.getString("subdirectoryName", "");
            final Base64.Decoder decoder = Base64.getDecoder();
            final byte[] fileData = decoder.decode(transmitFileJsonObject.getString("fileDataB64", ""));
            if (subdirectoryName.length() == 0) {
                // Write file into root directory:
                String filePath = testjobDirectory.getPath() + File.separator + fileName;
                Files.write(Paths.get(filePath), fileData);
                // Copy file into cache:
                FileUtils.copyFile(new File(filePath),
                    new File(monitoringJobCacheDirectory.getPath() + File.separator + fileName), false);
            }
            else {
                // Create subdirectory if not already done and store the file in it:
                File newTestjobSubdirectory = new File(testjobDirectory.getPath() + File.separator + subdirectoryName);
                if ((newTestjobSubdirectory.exists() == false) && (newTestjobSubdirectory.mkdir() == false)) {
                    throw new IOException("Failed to create directory " + newTestjobSubdirectory.getPath());
                }
                String filePath = testjobDirectory.getPath() + File.separator + subdirectoryName + File.separator + fileName;
                Files.write(Paths.get(filePath), fileData);
                // Copy file into cache without subdirectory:
                FileUtils.copyFile(new File(filePath),
                    new File(monitoringJobCacheDirectory.getPath() + File.separator + fileName), false);
            }
        }

        // Respond with success:
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Make the test job ready to run: Start the data collector process.
     *
     * @param userId the user id
     * @param inputObject the received JSON input
     * @throws InterruptedException
     * @throws IOException
     */
    private void makeMonitoringTestjobReadyToRun(long userId, JsonObject inputObject)
        throws InterruptedException, IOException {
        long messageId = inputObject.getLong("messageId", -1);
        long monitoringGroupId = inputObject.getLong("monitoringGroupId", -1);
        long monitoringJobId = inputObject.getLong("monitoringJobId", -1);
        long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);

        // Prepare response of messageId and action for every possible kind of response:
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        // Create payload with messageId and action:
        jsonApiResponse.addPayload("messageId", messageId);
        jsonApiResponse.addPayload("action", "makeMonitoringTestjobReadyToRun");

        TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(
            measuringAgentContext, userId, remoteTestjobId);
        if (testjobProperties == null) {
            // Load of .testjob.properties has failed:
            jsonApiResponse.setGenericErrorText("Failed to load .testjob.properties for remote testjob id = " +
                remoteTestjobId);
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Get top level .test.properties from testjob of user:
        TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob(measuringAgentContext,
            userId, remoteTestjobId);

        // Check if optional features are enabled:
        String scriptType = testProperties.getProperty("scriptType", "");
        if (scriptType.compareTo("Selenium4byJUnit4") == 0) {
            if (measuringAgentContext.isSeleniumTestJobsEnabled() == false) {
                jsonApiResponse.setGenericErrorText("Unsupported script type");
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
            }
            TestPropertiesJUnitConfig jUnitConfig = new TestPropertiesJUnitConfig(
                testProperties.getPropertyJsonConfigObject());
            // Check if the selected selenium web browser type is supported:
            if (measuringAgentContext.isSeleniumWebBrowserTypeSupported(jUnitConfig.getSeleniumWebBrowserType()) == false) {
                jsonApiResponse.setGenericErrorText("Unsupported selenium web browser type");
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
            }
        }

        // Start the data collector process:
        switch (scriptType) {
            case "PowerShellCore6" :
                try {
                    ApiV1ResponseObject responseObject = new ApiV1ResponseObject();
                    ApiV1.startDataCollectorOSProcess(measuringAgentContext, userId, testjobProperties, testProperties, DataCollectorProtocolLib.PROTOCOL_TYPE_ONE_OUTPUT_FILE_PER_USER_GALNEMEX_TAILER, responseObject);
                    if (responseObject.isError() == true) {
                        // Return the error to the client:
                        jsonApiResponse.setGenericErrorText(responseObject.getErrorText());
                    }
                }
                catch (DataCollectorProcessStartException pse) {
                    jsonApiResponse.setGenericErrorText("Start of Data Collector process failed");
                }
                if (jsonApiResponse.isError() == true) {
                    // Start failed. Send back error:
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                break;

            case "OpenJDK8Jar" :
            case "OpenJDK11Jar" :
            case "JUnit4" :
            case "Selenium4byJUnit4" :
            case "JavaScriptRhino" :
                try {
                    ApiV1ResponseObject responseObject = new ApiV1ResponseObject();
                    ApiV1.startDataCollectorOSProcess(measuringAgentContext, userId, testjobProperties, testProperties, DataCollectorProtocolLib.PROTOCOL_TYPE_ONE_OUTPUT_FILE_PER_USER_GALNEMEX_TAILER, responseObject);
                    if (responseObject.isError() == true) {
                        // Return the error to the client:
                        jsonApiResponse.setGenericErrorText(responseObject.getErrorText());
                    }
                }
                catch (DataCollectorProcessStartException pse) {
                    jsonApiResponse.setGenericErrorText("Start of Data Collector process failed");
                }
                if (jsonApiResponse.isError() == true) {
                    // Start failed. Send back error:
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                break;

            default :
                jsonApiResponse.setGenericErrorText("Unsupported script type");
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
        }

        // Set the new testjobState to "ready to run" in .testjob.properties:
        testjobProperties.setProperty("testjobState", "ready to run");
        testjobProperties.writeFile();

        // All okay:
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Starts the actual execution of a previously submitted testjob.
     *
     * @param userId the user id
     * @param inputObject the received JSON input
     * @throws InterruptedException
     * @throws IOException
     */
    private void startMonitoringTestjob(long userId, JsonObject inputObject)
        throws InterruptedException, IOException {
        long messageId = inputObject.getLong("messageId", -1);
        long monitoringGroupId = inputObject.getLong("monitoringGroupId", -1);
        long monitoringJobId = inputObject.getLong("monitoringJobId", -1);
        long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
        long testjobFinishedMessageId = inputObject.getLong("testjobFinishedMessageId", -1);

        // Prepare response of messageId and action for every possible kind of response:
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        // Create payload with messageId and action:
        jsonApiResponse.addPayload("messageId", messageId);
        jsonApiResponse.addPayload("action", "startMonitoringTestjob");

        // Check if the testjob exists:
        TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(
            measuringAgentContext, userId, remoteTestjobId);
        if (testjobProperties == null) {
            jsonApiResponse.setGenericErrorText("Testjob Properties not exists for remote testjob id = " +
                remoteTestjobId);
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Get top level .test.properties from testjob of user:
        TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob(measuringAgentContext,
            userId, remoteTestjobId);

        String scriptType = testProperties.getProperty("scriptType", "");

        // Check Monitoring Testjob limits, which must be configured per measuring agent:
        Properties measuringAgentProperties = measuringAgentContext.getMeasuringAgentProperties();

        // Load and check the max. users per job limit:
        String syntheticMonitoringLimitMaxUsersPerJob = measuringAgentProperties.
            getProperty("SyntheticMonitoringLimitMaxUsersPerJob", "").trim();
        if (syntheticMonitoringLimitMaxUsersPerJob.length() == 0) {
            jsonApiResponse.setGenericErrorText("MeasuringAgentProperties contains no value for " +
                "SyntheticMonitoringLimitMaxUsersPerJob");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        long limitMaxUsersPerJob = Long.parseLong(syntheticMonitoringLimitMaxUsersPerJob);
        if (testjobProperties.getPropertyAsLong("testjobConcurrentUsers", Long.MAX_VALUE) > limitMaxUsersPerJob) {
            jsonApiResponse.setGenericErrorText("Limit of max. users of monitoring job exceeded");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Load and check the max. job duration limit:
        String syntheticMonitoringLimitMaxJobDurationSeconds = measuringAgentProperties.
            getProperty("SyntheticMonitoringLimitMaxJobDurationSeconds", "").trim();
        if (syntheticMonitoringLimitMaxJobDurationSeconds.length() == 0) {
            jsonApiResponse.setGenericErrorText("MeasuringAgentProperties contains no value for " +
                "SyntheticMonitoringLimitMaxJobDurationSeconds");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        long limitMaxJobDurationSeconds = Long.parseLong(syntheticMonitoringLimitMaxJobDurationSeconds);
        if (testjobProperties.getPropertyAsLong("testjobMaxTestDuration", Long.MAX_VALUE) > limitMaxJobDurationSeconds) {
            jsonApiResponse.setGenericErrorText("Limit of max. test duration of monitoring job exceeded");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Load and check the max. loops per user limit:
        String syntheticMonitoringLimitMaxLoopsPerUser = measuringAgentProperties.
            getProperty("SyntheticMonitoringLimitMaxLoopsPerUser", "").trim();
        if (syntheticMonitoringLimitMaxLoopsPerUser.length() == 0) {
            jsonApiResponse.setGenericErrorText("MeasuringAgentProperties contains no value for " +
                "SyntheticMonitoringLimitMaxLoopsPerUser");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        long limitMaxLoopsPerUser = Long.parseLong(syntheticMonitoringLimitMaxLoopsPerUser);
        if (testjobProperties.getPropertyAsLong("testjobMaxLoopsPerUser", Long.MAX_VALUE) > limitMaxLoopsPerUser) {
            jsonApiResponse.setGenericErrorText("Limit of max. loops per user of monitoring job exceeded");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // If the testjob is a Selenium testjob, check if the max. users limit is respected:
        if (scriptType.compareTo("Selenium4byJUnit4") == 0) {
            if ((measuringAgentContext.getSeleniumLimitMaxUsersPerJob() != -1) && // != -1 means limit is set
                (testjobProperties.getPropertyAsLong("testjobConcurrentUsers", -1) >
                    measuringAgentContext.getSeleniumLimitMaxUsersPerJob())) {
                jsonApiResponse.setGenericErrorText("Limit of max. users per selenium job exceeded");
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
            }
        }

        // Verify the signature of the testjob file so that only signed test jobs are executed:
        try {
            if (testjobProperties.verifySignature(
                // Public key used to verify the test job signature:
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAosyZEhUAzYStCK6yvrNCMO53gNIHW7QWTfq+JxGY9ZbcaBbc+NLlkyA1BQyxZ8LOUkCSahdQCdSDCoyuNAbh/aPTLIeLwgtAdcbFCQLztFRVnrcD90ejXenQeoARfe5pj5iV1OjJxUx770p4QyYeOdISW5/0HZl8EE4bjtAMppLH4Dbfv38QZo/lMbpxzDda0sBGq8loDKG00FRDUzYQTG+R43nGCt7BsPGaSAzmBuFrsWiGrExNwShQMPtB8LWJcyPm1cQSYzDFp3mojm40BJk42hHfaa5A1UqHvzPmNZSsUoLLsPtxcMhYau4A5u3G1Nyw2ECOgiIadzhQqtE18QIDAQAB"
                                    ) == false) {
                // The signature is invalid:
                jsonApiResponse.setGenericErrorText("Invalid test job signature");
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
            }
        }
        catch(Exception ex) {
            log.message(9,
                "Error at verify signature. Remote test job id = " + remoteTestjobId + ",  user id = " + userId,
                ex);
            jsonApiResponse.setGenericErrorText("Error at verify signature: " +
                ex.getMessage());
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Get the monitoring job properties of the testjob:
        MonitoringJobProperties monitoringJobProperties =
            UserDirAndFileLib.getMonitoringJobProperties(measuringAgentContext, userId, remoteTestjobId);

        // Trigger the data collector to start the protocol:
        switch (scriptType) {
            case "PowerShellCore6" :
                try {
                    ApiV1.dataCollectorStartProtocol(measuringAgentContext, userId, remoteTestjobId);
                }
                catch (Exception ex) {
                    String errorMessage = "Failed to trigger the data collector to start the protocol. " +
                        "Remote test job id = " + remoteTestjobId + ",  user id = " + userId;
                    log.message(9, errorMessage, ex);
                    jsonApiResponse.setGenericErrorText("Start of test job job failed");
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                break;

            case "OpenJDK8Jar" :
            case "OpenJDK11Jar" :
            case "JUnit4" :
            case "Selenium4byJUnit4" :
            case "JavaScriptRhino" :
                try {
                    ApiV1.dataCollectorStartProtocol(measuringAgentContext, userId, remoteTestjobId);
                }
                catch (Exception ex) {
                    String errorMessage = "Failed to trigger the data collector to start the protocol. " +
                        "Remote test job id = " + remoteTestjobId + ",  user id = " + userId;
                    log.message(9, errorMessage, ex);
                    jsonApiResponse.setGenericErrorText("Start of test job failed");
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                break;

            default :
                jsonApiResponse.setGenericErrorText("Unsupported script type");
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
        }

        // Execute the testjob:
        TestjobExecutor testjobExecutor = new TestjobExecutor(
            userId, remoteTestjobId, testjobProperties, testProperties, measuringAgentContext);
        testjobExecutor.setMonitoringJobProperties(monitoringJobProperties);

        // Use jsonOutputQueue for reporting test job messages to this WebSocket connection:
        testjobExecutor.setMonitoringOutputQueue(jsonOutputQueue, testjobFinishedMessageId);
        try {
            testjobExecutor.startTestjob();
        }
        catch (Exception ex) {
            log.message(9,
                "Failed to start test job id = " + remoteTestjobId + " for user id = " + userId,
                ex);
            // Send back error:
            jsonApiResponse.setGenericErrorText("Start of test job failed");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // Set the new testjobState to "running" in .testjob.properties:
        testjobProperties.setProperty("testjobState", "running");
        testjobProperties.writeFile();

        // All okay:
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Deletes the back-end data of an existing monitoring testjob.
     *
     * The deletion is done by a DeleteMonitoringTestjobThread in background.
     * If "waitForDeleteCompleted" is set, the response is sent after the thread has ended.
     *
     * @param userId the user id
     * @param inputObject the received JSON input
     * @throws InterruptedException
     */
    private void deleteMonitoringTestjob(long userId, JsonObject inputObject)
        throws InterruptedException {
        long messageId = inputObject.getLong("messageId", -1);
        long monitoringGroupId = inputObject.getLong("monitoringGroupId", -1);
        long monitoringJobId = inputObject.getLong("monitoringJobId", -1);
        long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
        boolean waitForDeleteCompleted = inputObject.getBoolean("waitForDeleteCompleted", false);

        // Prepare response of messageId and action for every possible kind of response:
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        // Create payload with messageId and action:
        jsonApiResponse.addPayload("messageId", messageId);
        jsonApiResponse.addPayload("action", "deleteMonitoringTestjob");

        // Start and optionally wait for DeleteMonitoringTestjobThread:
        DeleteMonitoringTestjobThread deleteMonitoringTestjobThread = new DeleteMonitoringTestjobThread(
            measuringAgentContext, userId, remoteTestjobId);
        deleteMonitoringTestjobThread.setName(Thread.currentThread().getName() + "-DeleteMonitoringTestjob");
        deleteMonitoringTestjobThread.setDaemon(true);
        deleteMonitoringTestjobThread.start();

        if (waitForDeleteCompleted == true) {
            // Wait until the thread has ended:
            deleteMonitoringTestjobThread.join();
        }

        // Acknowledge the delete request to the caller:
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }
}
