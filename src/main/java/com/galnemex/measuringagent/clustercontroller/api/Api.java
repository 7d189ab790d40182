package com.galnemex.measuringagent.clustercontroller.api;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdMimeType;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.measuringagent.clustercontroller.ClusterActionSummaryResult;
import com.galnemex.measuringagent.clustercontroller.ClusterControllerContext;
import com.galnemex.measuringagent.clustercontroller.ClusterControllerDataLib;
import com.galnemex.measuringagent.clustercontroller.MeasuringAgentClusterActionResult;
import com.galnemex.measuringagent.clustercontroller.MeasuringAgentClusterConnectResult;
import com.galnemex.measuringagent.clustercontroller.MeasuringAgentClusterDisconnectResult;
import com.galnemex.measuringagent.clustercontroller.MeasuringAgentClusterWebSocketClients;
import com.galnemex.server.measuringagent.TransmitFileObject;
import com.galnemex.server.product.ClusterJobSplitFileInfo;
import com.galnemex.server.product.MeasuringAgentClusterData;
import com.galnemex.server.product.MeasuringAgentClusterMemberData;
import com.galnemex.server.product.TestResultAnnotationEvent;
import com.galnemex.server.product.TestResultAnnotations;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.server.utils.Lib;
import com.galnemex.server.utils.SplitLinesResult;
import com.galnemex.server.utils.VerifyBasicInput;
import com.galnemex.tools.lib.KeyValuePair;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.apache.commons.io.FileUtils;

/**
 * Weblet that the HTTP server calls once per POST request. The two fields below are overwritten at
 * the start of each execute call, and every private handler reads them rather than taking them as
 * parameters, so the handlers only work when called from execute after those assignments.
 */
public class Api implements HTTPdWebletInterface {
    /**
     * Log adapter taken from the server context on each request; levels 7, 8 and 9 are used below
     * for progress messages, member failures and internal errors.
     */
    private HTTPdLogAdapterInterface log;
    /**
     * Shared controller state: configuration properties, auth token settings, the testjob change
     * monitor and the generators for annotation event ids. All directory lookups in
     * ClusterControllerDataLib take it as their first argument.
     */
    private ClusterControllerContext clusterControllerContext;

    @Override
    public String[] getAllowedHTTPRequestMethods() {
        // Only POST is accepted because every action reads its parameters from a JSON request
        // body.
        return new String[]{"POST"};
    }

    @Override
    public void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException {
        // Both fields are set before the try block, so the catch below can log with the current
        // adapter even when the handler fails at once.
        log = httpdContext.getLogAdapter();
        // Looked up by the fixed key "ClusterControllerContext". If nothing is stored under that
        // key the cast yields null, and the first use at the auth token check throws inside the
        // try, so the request ends with status 500.
        clusterControllerContext = (ClusterControllerContext) httpdContext.getHashMap().getObject("ClusterControllerContext");

        try {
            // ApiWebletLib wraps request, response and context, and it supplies the parsed body,
            // the action name and the user id used below.
            ApiWebletLib apiWebletLib = new ApiWebletLib(req, res, httpdContext, getClass().getSimpleName());

            // A null result ends the request here without printing anything more, so the response
            // stays as parseInputObject left it.
            JsonObject inputObject = apiWebletLib.parseInputObject();

            if (inputObject == null) {
                return;
            }

            // action and userId come from ApiWebletLib, not from fields read here. userId is
            // passed to every ClusterControllerDataLib path lookup below and is copied into each
            // action object sent to the agents.
            String action = apiWebletLib.getAction();
            long userId = apiWebletLib.getUserId();

            // When the token check is on, the body must carry an authToken field. It is trimmed
            // and then compared exactly, case included, with the configured value; any difference
            // prints the invalid-token error and no handler runs.
            if (clusterControllerContext.isAuthTokenEnabled() == true) {
                String authToken = inputObject.getString("authToken", "").trim();
                if (authToken.compareTo(clusterControllerContext.getAuthTokenValue()) != 0) {
                    ApiResponseObject responseObject = new ApiResponseObject();
                    responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_AUTHENTICATION_TOKEN);
                    res.print(responseObject.toString());
                    return;
                }
            }

            // Logged only after the token check has passed, so rejected requests never reach this
            // line.
            log.message(7, getClass().getSimpleName() + " action = " + action);

            // Each case prints the handler's result and returns, so only one response is written.
            // A null action makes the string switch throw, which the catch below turns into status
            // 500. An unknown name falls through to default.
            switch (action) {
                case "getProductVersion":
                    res.print(getProductVersion(httpdContext, userId, inputObject).toString());
                    return;

                case "getSystemTime":
                    res.print(getSystemTime(httpdContext, userId, inputObject).toString());
                    return;

                case "getControllerLog":
                    res.print(getControllerLog(httpdContext, userId, inputObject).toString());
                    return;

                case "pingGetControllerInfo":
                    // This action also gets the caller's address and the time the first request
                    // byte arrived, which pingGetControllerInfo uses to work out the clock and
                    // transfer delta.
                    res.print(pingGetControllerInfo(httpdContext, req.getRemoteAddress(),
                            req.getRequestHeader().getFirstReceivedByteTimeStamp(),
                            userId, inputObject).toString());
                    return;

                case "pingClusterMembersHealthCheck":
                    res.print(pingClusterMembersHealthCheck(httpdContext, userId, inputObject).toString());
                    return;

                case "submitNewClusterJob":
                    res.print(submitNewClusterJob(httpdContext, userId, inputObject).toString());
                    return;

                case "makeClusterJobReadyToRun":
                    res.print(makeClusterJobReadyToRun(httpdContext, userId, inputObject).toString());
                    return;

                case "startClusterJob":
                    res.print(startClusterJob(httpdContext, userId, inputObject).toString());
                    return;

                case "setClusterJobAnnotation":
                    res.print(setClusterJobAnnotation(httpdContext, userId, inputObject).toString());
                    return;

                case "getClusterJobAnnotations":
                    res.print(getClusterJobAnnotations(httpdContext, userId, inputObject).toString());
                    return;

                case "addClusterJobAnnotationUserEvent":
                    res.print(addClusterJobAnnotationUserEvent(httpdContext, userId, inputObject).toString());
                    return;

                case "deleteClusterJobAnnotationUserEvent":
                    res.print(deleteClusterJobAnnotationUserEvent(httpdContext, userId, inputObject).toString());
                    return;

                case "suspendResumeClusterJob":
                    res.print(suspendResumeClusterJob(httpdContext, userId, inputObject).toString());
                    return;

                case "stopClusterJob":
                    res.print(stopClusterJob(httpdContext, userId, inputObject).toString());
                    return;

                case "killClusterJob":
                    res.print(killClusterJob(httpdContext, userId, inputObject).toString());
                    return;

                case "getTestjobProperties":
                    res.print(getTestjobProperties(httpdContext, userId, inputObject).toString());
                    return;

                case "deleteClusterJob":
                    res.print(deleteClusterJob(httpdContext, userId, inputObject).toString());
                    return;

                case "deleteMultipleClusterJobs":
                    res.print(deleteMultipleClusterJobs(httpdContext, userId, inputObject).toString());
                    return;

                case "getAllClusterJobsOfUser":
                    res.print(getAllClusterJobsOfUser(httpdContext, userId, inputObject).toString());
                    return;

                case "getClusterJobMembersState":
                    res.print(getClusterJobMembersState(httpdContext, userId, inputObject).toString());
                    return;

                case "getClusterJobOutDirectoryFilesInfo":
                    res.print(getClusterJobOutDirectoryFilesInfo(httpdContext, userId, inputObject).toString());
                    return;

                case "getFileOfClusterJobOutDirectory":
                    res.print(getFileOfClusterJobOutDirectory(httpdContext, userId, inputObject).toString());
                    return;

                // Unknown action names get an invalid-action error in the normal JSON envelope,
                // with HTTP status left unchanged.
                default:  {
                    ApiResponseObject defaultResponseObject = new ApiResponseObject();
                    defaultResponseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_ACTION);
                    res.print(defaultResponseObject.toString());
                }
            }
        } catch (Throwable tr) {
            // Catches every failure from the handlers: IOException, InterruptedException, a
            // missing JSON field (minimal-json get returns null, so asObject or asArray throws),
            // or bad Base64. Each handler prints only after it returns, so a failing handler has
            // written no body, and only status 500 is sent.
            log.message(9, "Internal Error in " + getClass().getSimpleName(), tr);
            res.setStatusCode(500);
        }


    }

    /**
     * Returns only a fixed product version string; the parameters exist so that all handlers share
     * one signature.
     */
    private ApiResponseObject getProductVersion(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        return responseObject;
    }

    /**
     * Returns the controller's current wall-clock time in epoch milliseconds.
     */
    private ApiResponseObject getSystemTime(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("systemTime", System.currentTimeMillis());

        return responseObject;
    }

    /**
     * Returns the controller's own log file, one JSON array element per line, read from the path
     * set in the ClusterControllerLogFile property.
     */
    private ApiResponseObject getControllerLog(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) {
        ApiResponseObject responseObject = new ApiResponseObject();

        // The property is trimmed, so a value of only spaces counts as not configured.
        String logFilePath = clusterControllerContext.getClusterControllerProperties().getProperty("ClusterControllerLogFile", "").trim();

        if (logFilePath.length() == 0) {
            // The error names the missing property, so the client can tell a configuration gap
            // apart from a read failure.
            responseObject.setError(log, ApiErrors.ERROR_CODE_PROPERTY_NOT_CONFIGURED, "ClusterControllerLogFile");
            return responseObject;
        }

        try {
            // The whole file is read into memory at once and decoded as UTF-8; a large log gives
            // an equally large response.
            List<String> fileLines = FileUtils.readLines(new File(logFilePath), StandardCharsets.UTF_8);

            JsonArray logLinesArray = new JsonArray();
            for (String fileLine : fileLines) {
                logLinesArray.add(fileLine);
            }

            responseObject.add("logLinesArray", logLinesArray);

        } catch (IOException iex) {
            log.message(9, "Failed to read log file " + logFilePath, iex);
            // Every read failure, including a missing file, is reported with the invalid file or
            // directory name code, and the exception itself goes only to the log.
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_FILE_OR_DIRECTORY_NAME);
        }

        return responseObject;
    }

    /**
     * Builds one object describing the controller: caller identity, product version, OS and JVM
     * data, the current time, a ping delta and the controller's startup time.
     */
    private ApiResponseObject pingGetControllerInfo(QAHTTPdContext httpdContext, String ipRemoteAddress, long firstReceivedByteTimeStamp,
                                                    long userId, JsonObject inputObject) {
        // The client's send time in epoch milliseconds; -1 when the field is absent.
        long pingTimestamp = inputObject.getLong("pingTimestamp", -1);

        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("pingFromRemoteIp",      ipRemoteAddress);
        responseObject.add("pingFromRemoteUserId",  userId);

        responseObject.add("productVersion",        "4.5.18");

        responseObject.add("osName",                System.getProperty("os.name"));
        responseObject.add("osVersion",             System.getProperty("os.version"));
        responseObject.add("javaVersion",           System.getProperty("java.version"));
        responseObject.add("javaVendor",            System.getProperty("java.vendor"));
        // Integer division by 1048576 rounds down to whole MiB; for example, a max heap of
        // 536870912 bytes is sent as "512 MB".
        responseObject.add("javaMaxMemory",         (Runtime.getRuntime().maxMemory() / (1024L * 1024L)) + " MB");

        responseObject.add("systemTime",            System.currentTimeMillis());
        // Time from the client's send stamp to the controller's first received byte. For example,
        // a send stamp of 1000 and arrival at 1250 gives 250, which covers both transfer time and
        // any offset between the two clocks. Without pingTimestamp the -1 default makes this the
        // arrival stamp plus 1.
        responseObject.add("deltaTimeMillis",       firstReceivedByteTimeStamp - pingTimestamp);

        // Lets a client see whether the controller has restarted between two pings.
        responseObject.add("controllerStartupTimeStamp",       clusterControllerContext.getStartupTimeStamp());

        return responseObject;
    }

    /**
     * Checks whether the agents of a cluster respond. The cluster comes in the request body
     * instead of from a stored job file, so it also works for clusters that have no job yet.
     */
    private ApiResponseObject pingClusterMembersHealthCheck(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws InterruptedException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        // A missing measuringAgentClusterData field makes asObject throw, which execute turns into
        // status 500.
        MeasuringAgentClusterData measuringAgentClusterData = new MeasuringAgentClusterData(inputObject.get("measuringAgentClusterData").asObject());

        long clusterId = measuringAgentClusterData.getClusterId();

        // Members not marked active in the submitted cluster data are left out, so they are never
        // contacted.
        ArrayList<MeasuringAgentClusterMemberData> activeClusterMemberList = new ArrayList<>();
        for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {
            if (clusterMemberData.isAgentActive() == true) {
                activeClusterMemberList.add(clusterMemberData);
            }
        }

        // With no active member there is nothing to connect to, so the request ends with a
        // specific error instead of an empty result.
        if (activeClusterMemberList.size() == 0) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_CLUSTER_HAS_NO_ACTIVE_MEMBERS);
            return responseObject;
        }

        // Connect to all Cluster Member
        MeasuringAgentClusterWebSocketClients clusterWebSocketClients = new MeasuringAgentClusterWebSocketClients(log, clusterId, activeClusterMemberList);
        // Connect, execute and disconnect run in this order: the action needs open connections,
        // and the disconnect closes them whatever the action returned.
        MeasuringAgentClusterConnectResult clusterConnectResult = clusterWebSocketClients.connectAllClusterMembers();

        JsonObject jsonActionObject = new JsonObject();
        jsonActionObject.add("userId", userId);
        // The agents receive the singular action name pingClusterMemberHealthCheck. No per-member
        // object is passed below (null) and the wait is 5000 ms, shorter than the other actions
        // because nothing is transferred.
        jsonActionObject.add("action", "pingClusterMemberHealthCheck");

        // Execute the Cluster Action on ALL cluster members
        MeasuringAgentClusterActionResult clusterActionResult = clusterWebSocketClients.executeClusterAction(jsonActionObject, null, 5000);

        // The measuring agents have been disconnected after execution of the cluster action
        MeasuringAgentClusterDisconnectResult clusterDisconnectResult = clusterWebSocketClients.disconnectAllClusterMembers();

        // All three phase results are returned, and failures of single members do not set an error
        // on the response. The client judges the health of each member from these objects.
        responseObject.add("clusterConnectResult", clusterConnectResult.toJsonObject());
        responseObject.add("clusterActionResult", clusterActionResult.toJsonObject());
        responseObject.add("clusterDisconnectResult", clusterDisconnectResult.toJsonObject());

        return responseObject;
    }

    /**
     * Creates a new cluster job on the controller, splits chosen test files among the members and
     * submits the job to each member's agent. All input is validated before any directory is
     * created. If at least one agent accepts, the job is stored as submitted and its new
     * controller id is returned.
     */
    private ApiResponseObject submitNewClusterJob(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws InterruptedException, IOException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        // Four request fields are required: clusterJobSplitFileInfoArray,
        // measuringAgentClusterData, clusterMembersTestjobPropertiesArray and submitFilesArray.
        // Any missing one makes asArray or asObject throw, giving status 500.
        JsonArray clusterJobSplitFileInfoArray = inputObject.get("clusterJobSplitFileInfoArray").asArray();

        MeasuringAgentClusterData measuringAgentClusterData = new MeasuringAgentClusterData(inputObject.get("measuringAgentClusterData").asObject());

        JsonArray clusterMembersTestjobPropertiesArray = inputObject.get("clusterMembersTestjobPropertiesArray").asArray();

        // Maps clusterMemberId to that member's Base64 .testjob.properties. An entry without an id
        // is stored under -1, and a repeated id keeps the last value given.
        HashMap<Long, String> clusterMembersTestjobPropertiesMap = new HashMap<>();
        for (JsonValue jsonValue : clusterMembersTestjobPropertiesArray) {
            JsonObject o = jsonValue.asObject();
            long clusterMemberId = o.getLong("clusterMemberId", -1);
            String testjobPropertiesB64 = o.getString("testjobPropertiesB64", "");
            clusterMembersTestjobPropertiesMap.put(clusterMemberId, testjobPropertiesB64);
        }


        //
        // Loop over cluster members and make a list of the current active cluster members with at least load factor of 1
        //
        HashMap<Long, MeasuringAgentClusterMemberData> currentClusterMembersMap = new HashMap<>();

        // Builds the set of members that will get the job. Inactive members are skipped with a log
        // line; a negative load factor rejects the whole request; a zero load factor drops the
        // member with a log line. The map is keyed by member id, so if two members share an id the
        // later one wins.
        for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {

            if (clusterMemberData.isAgentActive() == false) {
                log.message(7, getClass().getSimpleName() + " cluster member '" + clusterMemberData.getAgentDescription() + "' remove from cluster - cluster member not active");
                continue;
            }

            int loadFactor = clusterMemberData.getLoadFactor();
            if (loadFactor < 0) {
                responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_MEMBER_DATA, "Invalid load factor for cluster member '" + clusterMemberData.getAgentDescription() + "': " + loadFactor);
                return responseObject;
            }

            if (loadFactor > 0) {
                currentClusterMembersMap.put(clusterMemberData.getClusterMemberId(), clusterMemberData);
            } else {
                log.message(7, getClass().getSimpleName() + " cluster member '" + clusterMemberData.getAgentDescription() + "' remove from cluster - load factor is zero");
            }
        }

        // The error is only set here; the return at the next check handles it together with any
        // earlier error.
        if (currentClusterMembersMap.size() == 0) {
            // No active cluster member with a load factor greater than zero
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_MEMBER_DATA, "Sum of all cluster members load factors is zero");
        }

        if (responseObject.isError() == true) {
            return responseObject;
        }


        // Verify the files to submit to cluster
        JsonArray submitFilesArray = inputObject.get("submitFilesArray").asArray();

        // First pass over the submitted files: only names are checked, nothing is written. This
        // way a bad entry stops the request before a cluster job id or directory exists. The loop
        // stops at the first bad name and adds that name to the error response.
        for (int i = 0; i < submitFilesArray.size(); i++) {
            JsonObject transmitFileJsonObject = submitFilesArray.get(i).asObject();

            String fileName = transmitFileJsonObject.getString("fileName", "");
            String subdirectoryName = transmitFileJsonObject.getString("subdirectoryName", "");

            log.message(7, getClass().getSimpleName() + " submitNewClusterJob: File \"" + fileName + "\" received, subdirectory = \"" + subdirectoryName + "\"");

            // The two properties file names start with a dot and are accepted without calling the
            // name check, so they can be written whatever that check would say about them.
            if (fileName.compareTo(".test.properties") == 0
                    || fileName.compareTo(".testjob.properties") == 0) {
                // OK
            } else {
                // Verify file name; e.g. no slashes or backslashes, ...
                if (VerifyBasicInput.verifyFileOrDirectoryName(fileName) != true) {
                    responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_FILE_OR_DIRECTORY_NAME);
                    responseObject.add("fileName", fileName);
                    break;
                }
            }

            // An empty subdirectory name means the file goes straight into the job directory; any
            // other value must pass the same name check as file names.
            if (subdirectoryName.length() > 0) {
                if (VerifyBasicInput.verifyFileOrDirectoryName(subdirectoryName) != true) {
                    responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_FILE_OR_DIRECTORY_NAME);
                    responseObject.add("subdirectoryName", subdirectoryName);
                    break;
                }
            }

        }

        if (responseObject.isError() == true) {
            return responseObject;
        }

        // Generate new cluster job id
        long remoteClusterJobId = ClusterControllerDataLib.generateNewRemoteClusterJobId(clusterControllerContext.getClusterControllerProperties());
        log.message(7, getClass().getSimpleName() + " new remoteClusterJobId = " + remoteClusterJobId);

        // The results of this call and the next one are not used. They run before
        // createNewClusterJobDirectory, in the order user root, then user cluster jobs top.
        ClusterControllerDataLib.getUserRootDirectory(clusterControllerContext.getClusterControllerProperties(), userId);

        ClusterControllerDataLib.getUserClusterJobsTopDirectory(clusterControllerContext.getClusterControllerProperties(), userId);

        File newClusterJobDirectory = ClusterControllerDataLib.createNewClusterJobDirectory(clusterControllerContext, userId, remoteClusterJobId);

        // Write the files to the new cluster job directory
        for (int i = 0; i < submitFilesArray.size(); i++) {
            JsonObject transmitFileJsonObject = submitFilesArray.get(i).asObject();

            String fileName = transmitFileJsonObject.getString("fileName", "");
            String subdirectoryName = transmitFileJsonObject.getString("subdirectoryName", "");
            byte[] fileData = Base64.getDecoder().decode(transmitFileJsonObject.getString("fileDataB64", ""));

            if (subdirectoryName.length() == 0) {
                // Write files directly to the cluster job directory
                String filePath = newClusterJobDirectory.getPath() + File.separator + fileName;
                // Files.write replaces an existing file of the same name, so a name repeated in
                // the array keeps only the last data.
                Files.write(Paths.get(filePath), fileData);

                // The job's .testjob.properties is first written exactly as received, then loaded
                // again from the directory and stamped with the controller's remoteTestjobId and a
                // creation time. Stamping has to follow the write, because TestjobProperties reads
                // from the directory.
                if (fileName.compareTo(".testjob.properties") == 0) {
                    TestjobProperties testjobProperties = new TestjobProperties(newClusterJobDirectory);
                    testjobProperties.setProperty("remoteTestjobId",        "" + remoteClusterJobId);
                    testjobProperties.setProperty("createTimeStamp",        "" + System.currentTimeMillis());
                    testjobProperties.writeFile();
                }

            } else {
                // Create subdirectory and write file to that subdirectory
                File newClusterJobSubdirectory = new File(newClusterJobDirectory.getPath() + File.separator + subdirectoryName);
                // A subdirectory is created only once and then reused for later files with the
                // same subdirectory name. mkdir creates one level only, and a failure throws,
                // which ends the request with status 500.
                if (newClusterJobSubdirectory.exists() == false) {
                    boolean directoryCreated = newClusterJobSubdirectory.mkdir();
                    if (directoryCreated == false) {
                        throw new IOException("Failed to create directory " + newClusterJobSubdirectory.getPath());
                    }
                }

                String filePath = newClusterJobDirectory.getPath() + File.separator + subdirectoryName + File.separator + fileName;
                Files.write(Paths.get(filePath), fileData);
            }

        }

        // Only adds the plural "s" when the count is not 1, for example "2 cluster members" but "1
        // cluster member".
        String logMessageText = getClass().getSimpleName() + " prepare specific data for " + currentClusterMembersMap.size() + " cluster member";
        if (currentClusterMembersMap.size() != 1) {
            logMessageText += "s";
        }
        log.message(7, logMessageText);

        // The cluster top subdirectory holds MeasuringAgentClusterData.json, which every later job
        // action reads to find the members.
        File clusterTopSubdirectory = ClusterControllerDataLib.createClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);

        // Write the MeasuringAgentClusterData to a file in the cluster job cluster top subdirectory
        measuringAgentClusterData.setClusterMemberList(new ArrayList(currentClusterMembersMap.values()));

        File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
        measuringAgentClusterData.writeToFile(measuringAgentClusterDataFile);

        // Prepare the cluster members data in the cluster members subdirectories:
        //  - create the cluster member subdirectory with the .testjob.properties file
        //  - create the cluster member test files subdirectory
        //  - create the cluster member out subdirectory
        for (MeasuringAgentClusterMemberData clusterMemberData : currentClusterMembersMap.values()) {

            // Each member gets three places: its own directory with .testjob.properties, a
            // subdirectory for test files only for that member, and an out subdirectory read later
            // by the out-directory file handlers.
            File clusterMemberDirectory = ClusterControllerDataLib.createClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberData.getClusterMemberId());
            ClusterControllerDataLib.createClusterMemberJobSpecificTestFilesSubdirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberData.getClusterMemberId());
            ClusterControllerDataLib.createClusterMemberOutSubdirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberData.getClusterMemberId());

            // Every member that will get the job needs an entry in
            // clusterMembersTestjobPropertiesArray. The first member without one stops the request
            // with an error, and no agent has been contacted at that point.
            String testjobPropertiesB64 = clusterMembersTestjobPropertiesMap.get(clusterMemberData.getClusterMemberId());
            if (testjobPropertiesB64 == null) {
                responseObject.setError(log, ApiErrors.ERROR_CODE_CLUSTER_ACTION_FAILED, "No Testjob Properties received for cluster member '" + clusterMemberData.getAgentDescription() + "'");
                return responseObject;
            }

            // The properties are decoded from Base64, read as UTF-8 text and written under the
            // fixed name .testjob.properties in the member's directory, where the submit step
            // below picks them up.
            String testjobProperties = new String(Base64.getDecoder().decode(testjobPropertiesB64), StandardCharsets.UTF_8);
            File testjobPropertiesFile = new File(clusterMemberDirectory.getPath() + File.separator + ".testjob.properties");
            FileUtils.writeStringToFile(testjobPropertiesFile, testjobProperties, StandardCharsets.UTF_8);
        }


        //
        // Split the test files to all cluster members with their previously submitted Split Factor
        //
        if (clusterJobSplitFileInfoArray.size() > 0) {

            // Collect split factors of all cluster members
            int[] linearSplitFactors = new int[currentClusterMembersMap.size()];
            int[] loadFactorSplitFactors = new int[currentClusterMembersMap.size()];
            long[] clusterMembersIds = new long[currentClusterMembersMap.size()];

            int x = 0;
            for (MeasuringAgentClusterMemberData clusterMemberData : currentClusterMembersMap.values()) {
                linearSplitFactors[x] = 1; // equal split to all cluster members
                loadFactorSplitFactors[x] = clusterMemberData.getLoadFactor();
                clusterMembersIds[x] = clusterMemberData.getClusterMemberId();
                x++;
            }

            for (JsonValue jsonValue : clusterJobSplitFileInfoArray) {
                JsonObject o = jsonValue.asObject();
                // Each split entry names one file, an optional line comment prefix and a split
                // algorithm.
                ClusterJobSplitFileInfo clusterJobSplitFileInfo = new ClusterJobSplitFileInfo(o);

                String fileNameToSplit = clusterJobSplitFileInfo.getFileName();

                // Split file names are checked on their own because they come from a separate
                // array from the submitted files.
                if (VerifyBasicInput.verifyFileOrDirectoryName(fileNameToSplit) == false) {
                    responseObject.setError(log, ApiErrors.ERROR_CODE_CLUSTER_ACTION_FAILED, "Failed to split file '" + fileNameToSplit + "' - illegal file name");
                    return responseObject;
                }

                // The file to split must already exist in the job's test subdirectory, that is, it
                // must have been written by the submit loop above.
                File fileToSplit = new File(ClusterControllerDataLib.getClusterJobTestSubDirectory(clusterControllerContext, userId, remoteClusterJobId).getPath() + File.separator + fileNameToSplit);
                if (fileToSplit.exists() == false) {
                    responseObject.setError(log, ApiErrors.ERROR_CODE_CLUSTER_ACTION_FAILED, "Failed to split file '" + fileNameToSplit + "' - file not exists");
                    return responseObject;
                }

                List<String> inputLinesList;

                // With a comment prefix, every line that starts with it is dropped before
                // splitting, so comments are not handed out among the members. For example, with
                // prefix "#" the line "#host" is removed but " #host" is kept.
                if (clusterJobSplitFileInfo.getLineComment().length() == 0) {
                    // No line comment characters were specified
                    inputLinesList = FileUtils.readLines(fileToSplit, StandardCharsets.UTF_8);
                } else {
                    // There is a line comment character. Create "clean" list of lines for all lines without the line comment character
                    inputLinesList = new ArrayList<>();
                    for (String line : FileUtils.readLines(fileToSplit, StandardCharsets.UTF_8)) {
                        if (line.startsWith(clusterJobSplitFileInfo.getLineComment()) == false) {
                            inputLinesList.add(line);
                        }
                    }
                }

                int[] splitFactors;
                // Only the exact names "linear" (equal shares) and "loadFactor" (shares weighted
                // by each member's load factor) are accepted; any other name fails the whole
                // request.
                switch (clusterJobSplitFileInfo.getSplitAlgorithm()) {

                    case "linear":
                        splitFactors = linearSplitFactors;
                        break;

                    case "loadFactor":
                        splitFactors = loadFactorSplitFactors;
                        break;

                    default:
                        responseObject.setError(log, ApiErrors.ERROR_CODE_CLUSTER_ACTION_FAILED, "Failed to split file '" + fileNameToSplit + "' - unsupported split algorithm: " + clusterJobSplitFileInfo.getSplitAlgorithm());
                        return responseObject;
                }

                // One result is expected per entry of splitFactors, in the same order. The loop
                // below matches result y to clusterMembersIds[y], so the order of the results
                // decides which member gets which lines.
                SplitLinesResult[] splitLinesResults = Lib.splitTextLinesByFactors(inputLinesList, splitFactors);

                for (int y = 0; y < splitLinesResults.length; y++) {
                    long clusterMemberId = clusterMembersIds[y];

                    File splitResultFile = new File(ClusterControllerDataLib.getClusterMemberJobSpecificTestFilesSubdirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId).getPath() + File.separator + fileNameToSplit);
                    // Each member's part is written under the original file name into that
                    // member's test files subdirectory, so every agent sees the same file name
                    // with different content.
                    FileUtils.writeLines(splitResultFile, StandardCharsets.UTF_8.toString(), splitLinesResults[y].getLines());
                }

                // The original is deleted after splitting so that it is not also sent to every
                // member as a generic file from the test subdirectory below. If the delete fails
                // the request stops with an error.
                boolean deleteSuccessful = fileToSplit.delete();
                if (deleteSuccessful == false) {
                    responseObject.setError(log, ApiErrors.ERROR_CODE_CLUSTER_ACTION_FAILED, "Failed to split file '" + fileNameToSplit + "' - original file cannot be deleted");
                    return responseObject;
                }

                log.message(7, getClass().getSimpleName() + " file '" + fileNameToSplit + "' splitted to cluster members");
            }
        }



        //
        // Submit test to all cluster members
        //
        JsonObject jsonActionObject = new JsonObject();
        // The common action object goes to all members. The per-member objects built below add the
        // files that belong to one member only.
        jsonActionObject.add("userId", userId);
        jsonActionObject.add("action", "submitNewTestjob");

        // Prepare TestjobProperties to get definedFromTestId and the Test directory location
        TestjobProperties testjobProperties = new TestjobProperties(newClusterJobDirectory);
        long testId = testjobProperties.getPropertyAsLong("definedFromTestId", -1);

        // The clusterJobTestSubDirectory contains all test files that will be the same on the measuring agents, independent
        // from the ClusterMember (e.g. the testscript, ...)
        File clusterJobTestSubDirectory = ClusterControllerDataLib.getClusterJobTestSubDirectory(testjobProperties);

        ArrayList<TransmitFileObject> genericTransmitFileList = new ArrayList<>();

        // Only plain files directly in the directory are sent; nested directories are skipped.
        // listFiles returns null when the path is not a readable directory, and the loop would
        // then throw, giving status 500.
        for (File file : clusterJobTestSubDirectory.listFiles()) {
            if (file != null && file.isDirectory() != true) {
                // Generic files for cluster job
                genericTransmitFileList.add(new TransmitFileObject(file, "Test_" + testId));
            }
        }

        JsonArray genericSubmitFilesArray = new JsonArray();
        for (TransmitFileObject transmitFileObject : genericTransmitFileList) {
            genericSubmitFilesArray.add(transmitFileObject.toJsonObject());
        }

        jsonActionObject.add("submitFilesArray", genericSubmitFilesArray);

        // Get the specific files of each cluster member
        HashMap<Long, JsonObject> clusterMemberSpecificObjectMap = new HashMap<>();

        for (MeasuringAgentClusterMemberData clusterMemberData : currentClusterMembersMap.values()) {
            JsonObject clusterMemberSpecificObject = new JsonObject();
            ArrayList<TransmitFileObject> specificTransmitFileList = new ArrayList<>();

            // The .testjob.properties file is always sent with an empty (e.g top level) subdirectory parameter.
            // The appropriate cluster member specific .testjob.properties file is located in its own directory.
            File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberData.getClusterMemberId());
            File testjobPropertiesFile = new File(clusterMemberDirectory.getPath() + File.separator + ".testjob.properties");
            // An empty subdirectory argument places the member's .testjob.properties at the top
            // level on the agent, even though on the controller it is stored in the member's own
            // directory.
            specificTransmitFileList.add(new TransmitFileObject(testjobPropertiesFile, ""));

            // Take only direct files of the subdirectory
            File clusterMemberJobSpecificTestFilesSubdirectory = ClusterControllerDataLib.getClusterMemberJobSpecificTestFilesSubdirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberData.getClusterMemberId());
            // This lists only the split files written above, because the member's job-specific
            // subdirectory gets nothing else in this method.
            for (File file : clusterMemberJobSpecificTestFilesSubdirectory.listFiles()) {
                if (file != null && file.isDirectory() != true) {
                    specificTransmitFileList.add(new TransmitFileObject(file, "Test_" + testId));
                }
            }

            JsonArray memberSubmitFilesArray = new JsonArray();
            for (TransmitFileObject transmitFileObject : specificTransmitFileList) {
                memberSubmitFilesArray.add(transmitFileObject.toJsonObject());
            }

            clusterMemberSpecificObject.add("submitFilesArray", memberSubmitFilesArray);
            clusterMemberSpecificObjectMap.put(clusterMemberData.getClusterMemberId(), clusterMemberSpecificObject);
        }

        // Connect to all Cluster Member
        MeasuringAgentClusterWebSocketClients clusterWebSocketClients = new MeasuringAgentClusterWebSocketClients(log, measuringAgentClusterData.getClusterId(), measuringAgentClusterData.getClusterMemberList());
        MeasuringAgentClusterConnectResult clusterConnectResult = clusterWebSocketClients.connectAllClusterMembers();

        // Execute the Cluster Action on ALL cluster members
        MeasuringAgentClusterActionResult clusterActionResult = clusterWebSocketClients.executeClusterAction(jsonActionObject, clusterMemberSpecificObjectMap, 90 * 2 * 1000);

        // The measuring agents have been disconnected after execution of the cluster action
        clusterWebSocketClients.disconnectAllClusterMembers();

        // Check received responses from the cluster members
        int numClusterMembersActionsSuccess = 0;

        // Only members that sent a response appear in this map, so members that failed to connect
        // are neither logged here nor counted as successes.
        for (Map.Entry<Long, JsonObject> entry : clusterActionResult.getJsonResponseClusterMemberMap().entrySet()) {
            long clusterMemberId = entry.getKey();

            JsonObject jsonResponseObject = entry.getValue();

            boolean isError = jsonResponseObject.getBoolean("isError", false);
            if (isError == false) {

                // The agent's own id for its copy of the job. It is saved in the member's
                // properties, and every later action sends it back to that agent as
                // remoteTestjobId. Later handlers also treat a value other than -1 as proof that
                // the member was submitted to.
                long measuringAgentRemoteTestjobId = jsonResponseObject.getLong("remoteTestjobId", -1);

                // The testjob was submitted to the cluster member. Update properties.
                File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);
                TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
                // A member is counted only if its properties file exists and the new state was
                // written, so the success count matches what later handlers will find on disk.
                if (clusterMemberTestjobProperties.fileExists() == true) {
                    clusterMemberTestjobProperties.setProperty("testjobState", "submitted");
                    clusterMemberTestjobProperties.setProperty("remoteTestjobId", "" + measuringAgentRemoteTestjobId);
                    clusterMemberTestjobProperties.writeFile();

                    numClusterMembersActionsSuccess++;

                } else {
                    log.message(9, getClass().getSimpleName() + " internal error: no TestjobProperties file exists for cluster job id = " + remoteClusterJobId + ", cluster member id = " + clusterMemberId);
                }

            } else {
                // The description is looked up by the response key. The cluster data here holds
                // the filtered member list, which is the same list that was contacted.
                log.message(8, getClass().getSimpleName() + " cluster id = " + measuringAgentClusterData.getClusterId() + ", cluster job id = " + remoteClusterJobId
                        + " | submitNewClusterJob: failed on cluster member '" + measuringAgentClusterData.getClusterMemberById(clusterMemberId).getAgentDescription() + "'");
            }
        }


        // The job is stored as submitted if at least one member accepted it. Members that failed
        // stay without a submitted state and are skipped by the next lifecycle step.
        if (numClusterMembersActionsSuccess > 0) {
            // Testjob was submitted to at least one cluster member. Set cluster job state to submitted
            testjobProperties = new TestjobProperties(newClusterJobDirectory);
            testjobProperties.setProperty("testjobState", "submitted");
            testjobProperties.writeFile();

            // Notify clients about state change of the cluster job
            clusterControllerContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);

        } else {
            // On total failure the job directory stays on disk and its id is still returned below,
            // so the client can still delete it.
            responseObject.setError(log, ApiErrors.ERROR_CODE_CLUSTER_ACTION_FAILED, "'submit job' to all cluster members failed");
        }

        // The summary combines connect and action results per member, so the client sees each
        // member's outcome even when the overall call succeeded.
        responseObject.add("clusterActionSummaryResult", new ClusterActionSummaryResult(clusterConnectResult, clusterActionResult).toJsonObject());

        // This is the controller's id for the whole cluster job, the value every other job action
        // expects in the remoteTestjobId request field.
        responseObject.add("remoteTestjobId", remoteClusterJobId);

        return responseObject;
    }

    /**
     * Moves a submitted cluster job to ready to run. It sends makeTestjobReadyToRun to each member
     * whose stored state is submitted, records ready to run for members whose agent reports that
     * state, and sets the job state if at least one succeeded.
     */
    private ApiResponseObject makeClusterJobReadyToRun(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws InterruptedException, IOException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        // The controller's cluster job id; a missing field becomes -1, which the directory check
        // below rejects unless such a directory exists.
        long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);

        // The job directory is looked up under the requesting user, and a missing directory is
        // reported as an invalid id.
        File clusterJobDirectory = ClusterControllerDataLib.getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
        if (clusterJobDirectory.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        TestjobProperties testjobProperties = new TestjobProperties(clusterJobDirectory);


        if (testjobProperties.fileExists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "Testjob properties not exists");
            return responseObject;
        }

        // Cluster job is submitted, e.g. usually each cluster member is in submitted state
        String testjobState = testjobProperties.getProperty("testjobState", "");
        // Only a job in the submitted state can be made ready; any other state, including an empty
        // one, is rejected before any agent is contacted.
        if (testjobState.compareTo("submitted") != 0) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_ACTION_FOR_CLUSTER_JOB_STATE, "Cluster Job not in submitted state");
            return responseObject;
        }

        File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
        File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
        // The stored cluster data is the only source of the member list for this job; without it
        // there is no way to know which agents to contact.
        if (measuringAgentClusterDataFile.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "File MeasuringAgentClusterData.json not exists");
            return responseObject;
        }


        // Loop over all previously stored cluster members and check their testjob properties. Execute action only for successful submits.
        MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);

        ArrayList<MeasuringAgentClusterMemberData> currentClusterMemberList = new ArrayList<>();
        HashMap<Long, Long> clusterMemberRemoteTestjobIdMap = new HashMap<>();

        // Members whose state is not submitted are skipped with a level 8 log line; a missing
        // member properties file is logged at level 9. Neither case stops the request.
        for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {

            long clusterMemberId = clusterMemberData.getClusterMemberId();

            File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);

            TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
            if (clusterMemberTestjobProperties.fileExists() == true) {

                String clusterMemberTestjobState = clusterMemberTestjobProperties.getProperty("testjobState", "");
                if (clusterMemberTestjobState.compareTo("submitted") == 0) {

                    // The id is read only for members in the submitted state, which
                    // submitNewClusterJob gave a remoteTestjobId when it wrote that state.
                    long clusterMemberRemoteTestjobId = clusterMemberTestjobProperties.getPropertyAsLong("remoteTestjobId", -1);

                    // Testjob submitted for this cluster member, execute action on that cluster member
                    currentClusterMemberList.add(clusterMemberData);
                    clusterMemberRemoteTestjobIdMap.put(clusterMemberId, clusterMemberRemoteTestjobId);
                } else {
                    log.message(8, getClass().getSimpleName() + " cluster id = " + measuringAgentClusterData.getClusterId() + ", cluster job id = " + remoteClusterJobId
                            + " | makeClusterJobReadyToRun: cluster member '" + clusterMemberData.getAgentDescription() + "' ignored - testjob not in submitted state");
                }

            } else {
                log.message(9, getClass().getSimpleName() + " internal error: no TestjobProperties file exists for cluster job id = " + remoteClusterJobId + ", cluster member id = " + clusterMemberId);
            }
        }


        // If no member qualifies, the request ends with an error and no connection is opened.
        if (currentClusterMemberList.size() == 0) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_CLUSTER_ACTION_FAILED, "No test job of any cluster member in submitted state");
            return responseObject;
        }


        JsonObject jsonActionObject = new JsonObject();
        jsonActionObject.add("userId", userId);
        jsonActionObject.add("action", "makeTestjobReadyToRun");

        HashMap<Long, JsonObject> clusterMemberSpecificObjectMap = new HashMap<>();

        // Each member's object carries only its own agent-side testjob id, which the action uses
        // to address the job on that agent.
        for (MeasuringAgentClusterMemberData clusterMemberData : currentClusterMemberList) {
            long clusterMemberId = clusterMemberData.getClusterMemberId();

            JsonObject o = new JsonObject();
            o.add("remoteTestjobId", clusterMemberRemoteTestjobIdMap.get(clusterMemberId));
            clusterMemberSpecificObjectMap.put(clusterMemberId, o);
        }


        // Connect to all Cluster Member
        MeasuringAgentClusterWebSocketClients clusterWebSocketClients = new MeasuringAgentClusterWebSocketClients(log, measuringAgentClusterData.getClusterId(), currentClusterMemberList);
        MeasuringAgentClusterConnectResult clusterConnectResult = clusterWebSocketClients.connectAllClusterMembers();

        // Execute the Cluster Action on ALL cluster members
        MeasuringAgentClusterActionResult clusterActionResult = clusterWebSocketClients.executeClusterAction(jsonActionObject, clusterMemberSpecificObjectMap, 30000);

        // The measuring agents have been disconnected after execution of the cluster action
        clusterWebSocketClients.disconnectAllClusterMembers();

        // Check received responses from the cluster members
        int numClusterMembersActionsSuccess = 0;

        HashMap<Long, JsonObject> jsonResponseClusterMemberMap = clusterActionResult.getJsonResponseClusterMemberMap();

        for (Map.Entry<Long, JsonObject> entry : jsonResponseClusterMemberMap.entrySet()) {
            long clusterMemberId = entry.getKey();

            JsonObject jsonResponseObject = entry.getValue();

            boolean isError = jsonResponseObject.getBoolean("isError", false);
            // Error responses are only logged; they leave the member's stored state at submitted.
            if (isError == true) {
                log.message(8, getClass().getSimpleName() + " cluster id = " + measuringAgentClusterData.getClusterId() + ", cluster job id = " + remoteClusterJobId
                        + " | makeClusterJobReadyToRun: failed on cluster member '" + measuringAgentClusterData.getClusterMemberById(clusterMemberId).getAgentDescription() + "'");
            } else {

                // A response without error must contain testjobProperties; if it is missing,
                // asObject throws and the request ends with status 500.
                JsonObject receivedTestjobProperties = jsonResponseObject.get("testjobProperties").asObject();
                String receivedTestjobState = receivedTestjobProperties.getString("testjobState", "");
                // Only an agent-side state of exactly "ready to run" counts. Any other reported
                // state leaves the member's file unchanged, and no log line is written for it.
                if (receivedTestjobState.compareTo("ready to run") == 0) {

                    // The testjob on the cluster member was successfully make ready to run. Update properties.
                    File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);
                    TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
                    clusterMemberTestjobProperties.setProperty("testjobState", "ready to run");
                    clusterMemberTestjobProperties.writeFile();

                    numClusterMembersActionsSuccess++;
                }
            }
        }

        // The properties object loaded at the start is changed and written back. At least one
        // ready member is enough to mark the whole job ready to run.
        if (numClusterMembersActionsSuccess > 0) {
            // Testjob is ready to run on at least one cluster member. Set cluster job state to ready to run
            testjobProperties.setProperty("testjobState", "ready to run");
            testjobProperties.writeFile();

            // Notify clients about state change of the cluster job
            clusterControllerContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);

        } else {
            responseObject.setError(log, ApiErrors.ERROR_CODE_CLUSTER_ACTION_FAILED, "make job 'ready to run' for all cluster members failed");
        }

        responseObject.add("clusterActionSummaryResult", new ClusterActionSummaryResult(clusterConnectResult, clusterActionResult).toJsonObject());

        return responseObject;
    }

    /**
     * Starts a cluster job that is ready to run. It sends startTestjob to each member in the ready
     * to run state, records running for members whose agent reports running, sets the job to
     * running and starts a background thread that watches the started members.
     */
    private ApiResponseObject startClusterJob(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws InterruptedException, IOException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);

        File clusterJobDirectory = ClusterControllerDataLib.getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
        if (clusterJobDirectory.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        TestjobProperties testjobProperties = new TestjobProperties(clusterJobDirectory);


        if (testjobProperties.fileExists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "Testjob properties not exists");
            return responseObject;
        }

        // Cluster job is "ready to run", e.g. usually each cluster member is in "ready to run" state
        String testjobState = testjobProperties.getProperty("testjobState", "");
        // Only a job in the ready to run state can be started, which enforces the order submit,
        // then make ready, then start.
        if (testjobState.compareTo("ready to run") != 0) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_ACTION_FOR_CLUSTER_JOB_STATE, "Cluster Job not in 'ready to run' state");
            return responseObject;
        }

        File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
        File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
        if (measuringAgentClusterDataFile.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "File MeasuringAgentClusterData.json not exists");
            return responseObject;
        }


        // Loop over all previously stored cluster members and check their testjob properties. Execute action only in "ready to run" state.
        MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);

        ArrayList<MeasuringAgentClusterMemberData> currentClusterMemberList = new ArrayList<>();
        HashMap<Long, Long> clusterMemberRemoteTestjobIdMap = new HashMap<>();

        // Same member filter as the ready step, but matching the "ready to run" state; other
        // members are skipped with a log line.
        for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {

            long clusterMemberId = clusterMemberData.getClusterMemberId();

            File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);

            TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
            if (clusterMemberTestjobProperties.fileExists() == true) {

                String clusterMemberTestjobState = clusterMemberTestjobProperties.getProperty("testjobState", "");
                if (clusterMemberTestjobState.compareTo("ready to run") == 0) {

                    long clusterMemberRemoteTestjobId = clusterMemberTestjobProperties.getPropertyAsLong("remoteTestjobId", -1);

                    // Testjob ready to run for this cluster member, execute action on that cluster member
                    currentClusterMemberList.add(clusterMemberData);
                    clusterMemberRemoteTestjobIdMap.put(clusterMemberId, clusterMemberRemoteTestjobId);
                } else {
                    log.message(8, getClass().getSimpleName() + " cluster id = " + measuringAgentClusterData.getClusterId() + ", cluster job id = " + remoteClusterJobId
                            + " | startClusterJob: cluster member '" + clusterMemberData.getAgentDescription() + "' ignored - testjob not in 'ready to run' state");
                }

            } else {
                log.message(9, getClass().getSimpleName() + " internal error: no TestjobProperties file exists for cluster job id = " + remoteClusterJobId + ", cluster member id = " + clusterMemberId);
            }
        }


        if (currentClusterMemberList.size() == 0) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_CLUSTER_ACTION_FAILED, "No test job of any cluster member in 'ready to run' state");
            return responseObject;
        }


        JsonObject jsonActionObject = new JsonObject();
        jsonActionObject.add("userId", userId);
        jsonActionObject.add("action", "startTestjob");

        HashMap<Long, JsonObject> clusterMemberSpecificObjectMap = new HashMap<>();

        for (MeasuringAgentClusterMemberData clusterMemberData : currentClusterMemberList) {
            long clusterMemberId = clusterMemberData.getClusterMemberId();

            JsonObject o = new JsonObject();
            o.add("remoteTestjobId", clusterMemberRemoteTestjobIdMap.get(clusterMemberId));
            clusterMemberSpecificObjectMap.put(clusterMemberId, o);
        }


        // Connect to all Cluster Member
        MeasuringAgentClusterWebSocketClients clusterWebSocketClients = new MeasuringAgentClusterWebSocketClients(log, measuringAgentClusterData.getClusterId(), currentClusterMemberList);
        MeasuringAgentClusterConnectResult clusterConnectResult = clusterWebSocketClients.connectAllClusterMembers();

        // Execute the Cluster Action on ALL cluster members
        MeasuringAgentClusterActionResult clusterActionResult = clusterWebSocketClients.executeClusterAction(jsonActionObject, clusterMemberSpecificObjectMap, 30000);

        // The measuring agents have been disconnected after execution of the cluster action
        clusterWebSocketClients.disconnectAllClusterMembers();

        // Check received responses from the cluster members
        int numClusterMembersActionsSuccess = 0;

        HashMap<Long, JsonObject> jsonResponseClusterMemberMap = clusterActionResult.getJsonResponseClusterMemberMap();

        // Collects member id to agent testjob id only for members that really started; this map,
        // not the full member list, is handed to the monitor thread.
        HashMap<Long, Long> successfulStartedRemoteTestjobIdMap = new HashMap<>();

        for (Map.Entry<Long, JsonObject> entry : jsonResponseClusterMemberMap.entrySet()) {
            long clusterMemberId = entry.getKey();

            JsonObject jsonResponseObject = entry.getValue();

            boolean isError = jsonResponseObject.getBoolean("isError", false);
            if (isError == true) {
                log.message(8, getClass().getSimpleName() + " cluster id = " + measuringAgentClusterData.getClusterId() + ", cluster job id = " + remoteClusterJobId
                        + " | startClusterJob: failed on cluster member '" + measuringAgentClusterData.getClusterMemberById(clusterMemberId).getAgentDescription() + "'");
            } else {

                JsonObject receivedTestjobProperties = jsonResponseObject.get("testjobProperties").asObject();
                String receivedTestjobState = receivedTestjobProperties.getString("testjobState", "");
                // Only an agent-side state of exactly "running" counts as started; other answers
                // leave the member's stored state unchanged.
                if (receivedTestjobState.compareTo("running") == 0) {

                    // The testjob on the cluster member was successfully started. Update properties.
                    File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);
                    TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
                    clusterMemberTestjobProperties.setProperty("testjobState", "running");
                    clusterMemberTestjobProperties.writeFile();

                    // Add to successfulStartedRemoteTestjobIdMap for later CompletedThread "MonitorClusterJobCompletedThread"
                    successfulStartedRemoteTestjobIdMap.put(clusterMemberId, clusterMemberTestjobProperties.getPropertyAsLong("remoteTestjobId", -1));

                    numClusterMembersActionsSuccess++;
                }
            }
        }

        // The job becomes running if at least one member started. reportStateChange gets -1 and 1
        // as its last two arguments here, while the other state changes in this class pass -1 and
        // -1.
        if (numClusterMembersActionsSuccess > 0) {
            // Testjob was started on at least one cluster member. Set cluster job state to running
            testjobProperties.setProperty("testjobState", "running");
            testjobProperties.writeFile();

            // Notify clients about state change of the cluster job
            clusterControllerContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, 1);

            // Start the Monitor Thread that checks for changes in the states of the cluster job members
            MonitorClusterJobCompletedThread monitorClusterJobCompletedThread = new MonitorClusterJobCompletedThread(clusterControllerContext, userId, remoteClusterJobId,
                    measuringAgentClusterData, successfulStartedRemoteTestjobIdMap);
            monitorClusterJobCompletedThread.setDaemon(true);
            monitorClusterJobCompletedThread.setName("MonitorCluster-" + measuringAgentClusterData.getClusterId() + "-Job-" + remoteClusterJobId + "-Members");
            monitorClusterJobCompletedThread.start();

        } else {
            // If no member started, no monitor thread is created and the job's stored state stays
            // ready to run.
            responseObject.setError(log, ApiErrors.ERROR_CODE_CLUSTER_ACTION_FAILED, "start job for all cluster members failed");
        }

        responseObject.add("clusterActionSummaryResult", new ClusterActionSummaryResult(clusterConnectResult, clusterActionResult).toJsonObject());

        return responseObject;
    }

    /**
     * Sends one annotation (title, color, text) to every member that has an agent-side testjob id,
     * while the cluster job is running. The response carries an error only if no member succeeded.
     */
    private ApiResponseObject setClusterJobAnnotation(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws InterruptedException, IOException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);
        // Absent annotation fields default to empty strings and are sent to the agents as they
        // are.
        String annotationTitle = inputObject.getString("annotationTitle", "");
        String annotationColor = inputObject.getString("annotationColor", "");
        String annotationText = inputObject.getString("annotationText", "");

        File clusterJobDirectory = ClusterControllerDataLib.getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
        if (clusterJobDirectory.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        TestjobProperties testjobProperties = new TestjobProperties(clusterJobDirectory);

        if (testjobProperties.fileExists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "testjob properties not exists");
            return responseObject;
        }

        String testjobState = testjobProperties.getProperty("testjobState", "");
        // Annotations are accepted only while the cluster job's stored state is running.
        if (testjobState.compareTo("running") != 0) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_ACTION_FOR_CLUSTER_JOB_STATE, "Cluster Job currently not in running state");
            return responseObject;
        }

        File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
        File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
        if (measuringAgentClusterDataFile.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "File MeasuringAgentClusterData.json not exists");
            return responseObject;
        }


        // Loop over all previously stored cluster members and check their testjob properties. Execute action only on members the testjob was submitted to.
        MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);

        ArrayList<MeasuringAgentClusterMemberData> currentClusterMemberList = new ArrayList<>();
        HashMap<Long, Long> clusterMemberRemoteTestjobIdMap = new HashMap<>();

        // Unlike the lifecycle steps, this filter does not check the member's state. Any member
        // with a remoteTestjobId other than -1 is contacted, so members that stopped or failed are
        // included.
        for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {

            long clusterMemberId = clusterMemberData.getClusterMemberId();

            File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);

            TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
            if (clusterMemberTestjobProperties.fileExists() == true) {

                long clusterMemberRemoteTestjobId = clusterMemberTestjobProperties.getPropertyAsLong("remoteTestjobId", -1);
                if (clusterMemberRemoteTestjobId != -1) {

                    // Testjob submitted for this cluster member, execute action on that cluster member
                    currentClusterMemberList.add(clusterMemberData);
                    clusterMemberRemoteTestjobIdMap.put(clusterMemberId, clusterMemberRemoteTestjobId);
                } else {
                    log.message(8, getClass().getSimpleName() + " cluster id = " + measuringAgentClusterData.getClusterId() + ", cluster job id = " + remoteClusterJobId
                            + " | setClusterJobAnnotation: cluster member '" + clusterMemberData.getAgentDescription() + "' ignored - testjob not previously submitted to member");
                }

            } else {
                log.message(9, getClass().getSimpleName() + " internal error: no TestjobProperties file exists for cluster job id = " + remoteClusterJobId + ", cluster member id = " + clusterMemberId);
            }
        }


        // The annotation values sit in the common object, so every member gets the same
        // annotation; only remoteTestjobId differs per member.
        JsonObject jsonActionObject = new JsonObject();
        jsonActionObject.add("userId", userId);
        jsonActionObject.add("action", "setTestResultAnnotation");
        jsonActionObject.add("annotationTitle", annotationTitle);
        jsonActionObject.add("annotationColor", annotationColor);
        jsonActionObject.add("annotationText", annotationText);

        HashMap<Long, JsonObject> clusterMemberSpecificObjectMap = new HashMap<>();

        for (MeasuringAgentClusterMemberData clusterMemberData : currentClusterMemberList) {
            long clusterMemberId = clusterMemberData.getClusterMemberId();

            JsonObject o = new JsonObject();
            o.add("remoteTestjobId", clusterMemberRemoteTestjobIdMap.get(clusterMemberId));
            clusterMemberSpecificObjectMap.put(clusterMemberId, o);
        }


        // Connect to all Cluster Member
        MeasuringAgentClusterWebSocketClients clusterWebSocketClients = new MeasuringAgentClusterWebSocketClients(log, measuringAgentClusterData.getClusterId(), currentClusterMemberList);
        MeasuringAgentClusterConnectResult clusterConnectResult = clusterWebSocketClients.connectAllClusterMembers();

        // Execute the Cluster Action on ALL cluster members
        MeasuringAgentClusterActionResult clusterActionResult = clusterWebSocketClients.executeClusterAction(jsonActionObject, clusterMemberSpecificObjectMap, 30000);

        // The cluster members have been disconnected after execution of the cluster action
        clusterWebSocketClients.disconnectAllClusterMembers();


        // Success is judged by the summary's count of successful members, which combines the
        // connect and action results.
        ClusterActionSummaryResult clusterActionSummaryResult = new ClusterActionSummaryResult(clusterConnectResult, clusterActionResult);

        // Partial success is not an error, and the response carries no details of which members
        // took the annotation.
        if (clusterActionSummaryResult.getNumSuccessfulClusterMembers() == 0) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_CLUSTER_ACTION_FAILED, "Communication with all cluster members failed");
            return responseObject;
        }


        return responseObject;
    }

    /**
     * Reads the annotations of a running cluster job from every member that has an agent-side
     * testjob id and merges them into one TestResultAnnotations object.
     */
    private ApiResponseObject getClusterJobAnnotations(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws InterruptedException, IOException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);

        File clusterJobDirectory = ClusterControllerDataLib.getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
        if (clusterJobDirectory.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        TestjobProperties testjobProperties = new TestjobProperties(clusterJobDirectory);

        if (testjobProperties.fileExists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "testjob properties not exists");
            return responseObject;
        }

        String testjobState = testjobProperties.getProperty("testjobState", "");
        // Annotations can be read only while the job is running.
        if (testjobState.compareTo("running") != 0) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_ACTION_FOR_CLUSTER_JOB_STATE, "Cluster Job currently not in running state");
            return responseObject;
        }

        File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
        File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
        if (measuringAgentClusterDataFile.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "File MeasuringAgentClusterData.json not exists");
            return responseObject;
        }


        // Loop over all previously stored cluster members and check their testjob properties. Execute action only on members the testjob was submitted to.
        MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);

        ArrayList<MeasuringAgentClusterMemberData> currentClusterMemberList = new ArrayList<>();
        HashMap<Long, Long> clusterMemberRemoteTestjobIdMap = new HashMap<>();

        // Members without a stored agent-side id are skipped; the rest are asked regardless of
        // their own state.
        for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {

            long clusterMemberId = clusterMemberData.getClusterMemberId();

            File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);

            TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
            if (clusterMemberTestjobProperties.fileExists() == true) {

                long clusterMemberRemoteTestjobId = clusterMemberTestjobProperties.getPropertyAsLong("remoteTestjobId", -1);
                if (clusterMemberRemoteTestjobId != -1) {

                    // Testjob submitted for this cluster member, execute action on that cluster member
                    currentClusterMemberList.add(clusterMemberData);
                    clusterMemberRemoteTestjobIdMap.put(clusterMemberId, clusterMemberRemoteTestjobId);
                } else {
                    log.message(8, getClass().getSimpleName() + " cluster id = " + measuringAgentClusterData.getClusterId() + ", cluster job id = " + remoteClusterJobId
                            + " | getClusterJobAnnotations: cluster member '" + clusterMemberData.getAgentDescription() + "' ignored - testjob not previously submitted to member");
                }

            } else {
                log.message(9, getClass().getSimpleName() + " internal error: no TestjobProperties file exists for cluster job id = " + remoteClusterJobId + ", cluster member id = " + clusterMemberId);
            }
        }


        JsonObject jsonActionObject = new JsonObject();
        jsonActionObject.add("userId", userId);
        // The agents are asked with getTestResultAnnotations and need no other common fields.
        jsonActionObject.add("action", "getTestResultAnnotations");

        HashMap<Long, JsonObject> clusterMemberSpecificObjectMap = new HashMap<>();

        for (MeasuringAgentClusterMemberData clusterMemberData : currentClusterMemberList) {
            long clusterMemberId = clusterMemberData.getClusterMemberId();

            JsonObject o = new JsonObject();
            o.add("remoteTestjobId", clusterMemberRemoteTestjobIdMap.get(clusterMemberId));
            clusterMemberSpecificObjectMap.put(clusterMemberId, o);
        }


        // Connect to all Cluster Member
        MeasuringAgentClusterWebSocketClients clusterWebSocketClients = new MeasuringAgentClusterWebSocketClients(log, measuringAgentClusterData.getClusterId(), currentClusterMemberList);
        MeasuringAgentClusterConnectResult clusterConnectResult = clusterWebSocketClients.connectAllClusterMembers();

        // Execute the Cluster Action on ALL cluster members
        MeasuringAgentClusterActionResult clusterActionResult = clusterWebSocketClients.executeClusterAction(jsonActionObject, clusterMemberSpecificObjectMap, 30000);

        // The cluster members have been disconnected after execution of the cluster action
        clusterWebSocketClients.disconnectAllClusterMembers();


        ClusterActionSummaryResult clusterActionSummaryResult = new ClusterActionSummaryResult(clusterConnectResult, clusterActionResult);

        // If no member answered successfully there is nothing to merge, so the request fails;
        // otherwise failed members are left out of the merge.
        if (clusterActionSummaryResult.getNumSuccessfulClusterMembers() == 0) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_CLUSTER_ACTION_FAILED, "Communication with all cluster members failed");
            return responseObject;
        }


        // Starts empty. Each successful member's annotations are merged in with
        // mergeClusterMemberData, so the result depends on that method's rules for combining
        // entries from several members.
        TestResultAnnotations clusterTestResultAnnotations = new TestResultAnnotations();

        for (JsonObject successfulJsonResponse : clusterActionSummaryResult.getClusterMemberSuccessfulJsonResponseMap().values()) {

            // Every successful response must carry testResultAnnotations; a missing one makes
            // asObject throw and the request ends with status 500.
            JsonObject memberTestResultAnnotationsObject = successfulJsonResponse.get("testResultAnnotations").asObject();

            TestResultAnnotations memberTestResultAnnotations = new TestResultAnnotations(memberTestResultAnnotationsObject);

            clusterTestResultAnnotations.mergeClusterMemberData(memberTestResultAnnotations);
        }



        // Only the merged annotations are returned; this handler adds no per-member summary.
        responseObject.add("testResultAnnotations", clusterTestResultAnnotations.toJsonObject());

        return responseObject;
    }

    /**
     * Adds a user event with a given text to the annotations of a running cluster job on every
     * member that has an agent-side testjob id, and returns the event as created by one of the
     * successful members.
     */
    private ApiResponseObject addClusterJobAnnotationUserEvent(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws InterruptedException, IOException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);
        // The event text; absent becomes an empty string.
        String eventText = inputObject.getString("eventText", "");

        File clusterJobDirectory = ClusterControllerDataLib.getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
        if (clusterJobDirectory.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        TestjobProperties testjobProperties = new TestjobProperties(clusterJobDirectory);

        if (testjobProperties.fileExists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "testjob properties not exists");
            return responseObject;
        }

        String testjobState = testjobProperties.getProperty("testjobState", "");
        if (testjobState.compareTo("running") != 0) {
            // User events can be added only while the job is running.
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_ACTION_FOR_CLUSTER_JOB_STATE, "Cluster Job currently not in running state");
            return responseObject;
        }

        File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
        File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
        if (measuringAgentClusterDataFile.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "File MeasuringAgentClusterData.json not exists");
            return responseObject;
        }


        // Loop over all previously stored cluster members and check their testjob properties. Execute action only on members the testjob was submitted to.
        MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);

        ArrayList<MeasuringAgentClusterMemberData> currentClusterMemberList = new ArrayList<>();
        HashMap<Long, Long> clusterMemberRemoteTestjobIdMap = new HashMap<>();

        // Same filter as the other annotation actions: any member with a remoteTestjobId other
        // than -1 is contacted.
        for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {

            long clusterMemberId = clusterMemberData.getClusterMemberId();

            File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);

            TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
            if (clusterMemberTestjobProperties.fileExists() == true) {

                long clusterMemberRemoteTestjobId = clusterMemberTestjobProperties.getPropertyAsLong("remoteTestjobId", -1);
                if (clusterMemberRemoteTestjobId != -1) {

                    // Testjob submitted for this cluster member, execute action on that cluster member
                    currentClusterMemberList.add(clusterMemberData);
                    clusterMemberRemoteTestjobIdMap.put(clusterMemberId, clusterMemberRemoteTestjobId);
                } else {
                    log.message(8, getClass().getSimpleName() + " cluster id = " + measuringAgentClusterData.getClusterId() + ", cluster job id = " + remoteClusterJobId
                            + " | addClusterJobAnnotationUserEvent: cluster member '" + clusterMemberData.getAgentDescription() + "' ignored - testjob not previously submitted to member");
                }

            } else {
                log.message(9, getClass().getSimpleName() + " internal error: no TestjobProperties file exists for cluster job id = " + remoteClusterJobId + ", cluster member id = " + clusterMemberId);
            }
        }


        JsonObject jsonActionObject = new JsonObject();
        jsonActionObject.add("userId", userId);
        // Unlike the other annotation actions, the action name sent to the agents is the same as
        // this handler's name.
        jsonActionObject.add("action", "addClusterJobAnnotationUserEvent");
        // The event id is made once per request from the cluster job id and put in the common
        // object, so every member records the event under the same id. The delete action later
        // removes it from all members with that one id.
        jsonActionObject.add("eventId", clusterControllerContext.generateUserAnnotationEventId(remoteClusterJobId));
        jsonActionObject.add("eventText", eventText);

        HashMap<Long, JsonObject> clusterMemberSpecificObjectMap = new HashMap<>();

        for (MeasuringAgentClusterMemberData clusterMemberData : currentClusterMemberList) {
            long clusterMemberId = clusterMemberData.getClusterMemberId();

            JsonObject o = new JsonObject();
            o.add("remoteTestjobId", clusterMemberRemoteTestjobIdMap.get(clusterMemberId));
            clusterMemberSpecificObjectMap.put(clusterMemberId, o);
        }


        // Connect to all Cluster Member
        MeasuringAgentClusterWebSocketClients clusterWebSocketClients = new MeasuringAgentClusterWebSocketClients(log, measuringAgentClusterData.getClusterId(), currentClusterMemberList);
        MeasuringAgentClusterConnectResult clusterConnectResult = clusterWebSocketClients.connectAllClusterMembers();

        // Execute the Cluster Action on ALL cluster members
        MeasuringAgentClusterActionResult clusterActionResult = clusterWebSocketClients.executeClusterAction(jsonActionObject, clusterMemberSpecificObjectMap, 30000);

        // The cluster members have been disconnected after execution of the cluster action
        clusterWebSocketClients.disconnectAllClusterMembers();


        ClusterActionSummaryResult clusterActionSummaryResult = new ClusterActionSummaryResult(clusterConnectResult, clusterActionResult);

        // The event counts as added if at least one member succeeded; members that failed do not
        // get the event and are not reported here.
        if (clusterActionSummaryResult.getNumSuccessfulClusterMembers() == 0) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_CLUSTER_ACTION_FAILED, "Communication with all cluster members failed");
            return responseObject;
        }


        // At least one cluster member was successful - take data from first successful
        for (JsonObject successfulJsonResponse : clusterActionSummaryResult.getClusterMemberSuccessfulJsonResponseMap().values()) {

            // The successful response must carry testResultAnnotationEvent; a missing one makes
            // asObject throw and the request ends with status 500.
            JsonObject testResultAnnotationEventObject = successfulJsonResponse.get("testResultAnnotationEvent").asObject();
            TestResultAnnotationEvent testResultAnnotationEvent = new TestResultAnnotationEvent(testResultAnnotationEventObject);

            responseObject.add("testResultAnnotationEvent", testResultAnnotationEvent.toJsonObject());

            break; // We have the data, break the for ..
        }


        return responseObject;
    }

    /**
     * Removes a user event, by its id, from every member that has an agent-side testjob id while
     * the job is running, then returns the merged annotations as the successful members report
     * them after the delete.
     */
    private ApiResponseObject deleteClusterJobAnnotationUserEvent(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws InterruptedException, IOException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);
        // The event id is read as an int, while the add handler sends whatever
        // generateUserAnnotationEventId returns; a missing field becomes -1 and is passed on to
        // the agents unchanged.
        int eventId = inputObject.getInt("eventId", -1);

        File clusterJobDirectory = ClusterControllerDataLib.getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
        if (clusterJobDirectory.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        TestjobProperties testjobProperties = new TestjobProperties(clusterJobDirectory);

        if (testjobProperties.fileExists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "testjob properties not exists");
            return responseObject;
        }

        String testjobState = testjobProperties.getProperty("testjobState", "");
        // Events can be deleted only while the job is running.
        if (testjobState.compareTo("running") != 0) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_ACTION_FOR_CLUSTER_JOB_STATE, "Cluster Job currently not in running state");
            return responseObject;
        }

        File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
        File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
        if (measuringAgentClusterDataFile.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "File MeasuringAgentClusterData.json not exists");
            return responseObject;
        }


        // Loop over all previously stored cluster members and check their testjob properties. Execute action only on members the testjob was submitted to.
        MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);

        ArrayList<MeasuringAgentClusterMemberData> currentClusterMemberList = new ArrayList<>();
        HashMap<Long, Long> clusterMemberRemoteTestjobIdMap = new HashMap<>();

        // Same member filter as the add action, so the delete reaches the same members that could
        // have got the event.
        for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {

            long clusterMemberId = clusterMemberData.getClusterMemberId();

            File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);

            TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
            if (clusterMemberTestjobProperties.fileExists() == true) {

                long clusterMemberRemoteTestjobId = clusterMemberTestjobProperties.getPropertyAsLong("remoteTestjobId", -1);
                if (clusterMemberRemoteTestjobId != -1) {

                    // Testjob submitted for this cluster member, execute action on that cluster member
                    currentClusterMemberList.add(clusterMemberData);
                    clusterMemberRemoteTestjobIdMap.put(clusterMemberId, clusterMemberRemoteTestjobId);
                } else {
                    log.message(8, getClass().getSimpleName() + " cluster id = " + measuringAgentClusterData.getClusterId() + ", cluster job id = " + remoteClusterJobId
                            + " | deleteClusterJobAnnotationUserEvent: cluster member '" + clusterMemberData.getAgentDescription() + "' ignored - testjob not previously submitted to member");
                }

            } else {
                log.message(9, getClass().getSimpleName() + " internal error: no TestjobProperties file exists for cluster job id = " + remoteClusterJobId + ", cluster member id = " + clusterMemberId);
            }
        }


        JsonObject jsonActionObject = new JsonObject();
        jsonActionObject.add("userId", userId);
        // The agents receive deleteTestResultAnnotationUserEvent with the event id in the common
        // object.
        jsonActionObject.add("action", "deleteTestResultAnnotationUserEvent");
        jsonActionObject.add("eventId", eventId);

        HashMap<Long, JsonObject> clusterMemberSpecificObjectMap = new HashMap<>();

        for (MeasuringAgentClusterMemberData clusterMemberData : currentClusterMemberList) {
            long clusterMemberId = clusterMemberData.getClusterMemberId();

            JsonObject o = new JsonObject();
            o.add("remoteTestjobId", clusterMemberRemoteTestjobIdMap.get(clusterMemberId));
            clusterMemberSpecificObjectMap.put(clusterMemberId, o);
        }


        // Connect to all Cluster Member
        MeasuringAgentClusterWebSocketClients clusterWebSocketClients = new MeasuringAgentClusterWebSocketClients(log, measuringAgentClusterData.getClusterId(), currentClusterMemberList);
        MeasuringAgentClusterConnectResult clusterConnectResult = clusterWebSocketClients.connectAllClusterMembers();

        // Execute the Cluster Action on ALL cluster members
        MeasuringAgentClusterActionResult clusterActionResult = clusterWebSocketClients.executeClusterAction(jsonActionObject, clusterMemberSpecificObjectMap, 30000);

        // The cluster members have been disconnected after execution of the cluster action
        clusterWebSocketClients.disconnectAllClusterMembers();


        ClusterActionSummaryResult clusterActionSummaryResult = new ClusterActionSummaryResult(clusterConnectResult, clusterActionResult);

        // If every member failed, no annotations are returned; otherwise only successful members'
        // annotations are merged.
        if (clusterActionSummaryResult.getNumSuccessfulClusterMembers() == 0) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_CLUSTER_ACTION_FAILED, "Communication with all cluster members failed");
            return responseObject;
        }


        // Merged in the same way as getClusterJobAnnotations, so the client gets the annotation
        // set as it stands after the delete.
        TestResultAnnotations clusterTestResultAnnotations = new TestResultAnnotations();

        for (JsonObject successfulJsonResponse : clusterActionSummaryResult.getClusterMemberSuccessfulJsonResponseMap().values()) {

            JsonObject memberTestResultAnnotationsObject = successfulJsonResponse.get("testResultAnnotations").asObject();

            TestResultAnnotations memberTestResultAnnotations = new TestResultAnnotations(memberTestResultAnnotationsObject);

            clusterTestResultAnnotations.mergeClusterMemberData(memberTestResultAnnotations);
        }



        responseObject.add("testResultAnnotations", clusterTestResultAnnotations.toJsonObject());

        return responseObject;
    }

    /**
     * Suspends or resumes a running cluster job on every member that has an agent-side testjob id.
     * It returns the summary and writes no state on the controller.
     */
    private ApiResponseObject suspendResumeClusterJob(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws InterruptedException, IOException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);
        // A missing suspend field defaults to false, so the request then means resume.
        boolean suspend = inputObject.getBoolean("suspend", false);

        File clusterJobDirectory = ClusterControllerDataLib.getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
        if (clusterJobDirectory.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        TestjobProperties testjobProperties = new TestjobProperties(clusterJobDirectory);

        if (testjobProperties.fileExists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "testjob properties not exists");
            return responseObject;
        }

        String testjobState = testjobProperties.getProperty("testjobState", "");
        // Suspend and resume are accepted only while the stored job state is running, and neither
        // one changes that state.
        if (testjobState.compareTo("running") != 0) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_ACTION_FOR_CLUSTER_JOB_STATE, "Cluster Job currently not in running state");
            return responseObject;
        }

        File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
        File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
        if (measuringAgentClusterDataFile.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "File MeasuringAgentClusterData.json not exists");
            return responseObject;
        }


        // Loop over all previously stored cluster members and check their testjob properties. Execute action only on members the testjob was submitted to.
        MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);

        ArrayList<MeasuringAgentClusterMemberData> currentClusterMemberList = new ArrayList<>();
        HashMap<Long, Long> clusterMemberRemoteTestjobIdMap = new HashMap<>();

        // Members are chosen by having an agent-side id, not by their stored state.
        for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {

            long clusterMemberId = clusterMemberData.getClusterMemberId();

            File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);

            TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
            if (clusterMemberTestjobProperties.fileExists() == true) {

                long clusterMemberRemoteTestjobId = clusterMemberTestjobProperties.getPropertyAsLong("remoteTestjobId", -1);
                if (clusterMemberRemoteTestjobId != -1) {

                    // Testjob submitted for this cluster member, execute action on that cluster member
                    currentClusterMemberList.add(clusterMemberData);
                    clusterMemberRemoteTestjobIdMap.put(clusterMemberId, clusterMemberRemoteTestjobId);
                } else {
                    log.message(8, getClass().getSimpleName() + " cluster id = " + measuringAgentClusterData.getClusterId() + ", cluster job id = " + remoteClusterJobId
                            + " | suspendResumeClusterJob: cluster member '" + clusterMemberData.getAgentDescription() + "' ignored - testjob not previously submitted to member");
                }

            } else {
                log.message(9, getClass().getSimpleName() + " internal error: no TestjobProperties file exists for cluster job id = " + remoteClusterJobId + ", cluster member id = " + clusterMemberId);
            }
        }


        JsonObject jsonActionObject = new JsonObject();
        jsonActionObject.add("userId", userId);
        jsonActionObject.add("action", "suspendResumeTestjob");
        // The same flag and one system event id go to every member, so each agent records the
        // suspend or resume under the same event id.
        jsonActionObject.add("suspend", suspend);
        jsonActionObject.add("systemEventId", clusterControllerContext.generateSystemAnnotationEventId(remoteClusterJobId));

        HashMap<Long, JsonObject> clusterMemberSpecificObjectMap = new HashMap<>();

        for (MeasuringAgentClusterMemberData clusterMemberData : currentClusterMemberList) {
            long clusterMemberId = clusterMemberData.getClusterMemberId();

            JsonObject o = new JsonObject();
            o.add("remoteTestjobId", clusterMemberRemoteTestjobIdMap.get(clusterMemberId));
            clusterMemberSpecificObjectMap.put(clusterMemberId, o);
        }


        // Connect to all Cluster Member
        MeasuringAgentClusterWebSocketClients clusterWebSocketClients = new MeasuringAgentClusterWebSocketClients(log, measuringAgentClusterData.getClusterId(), currentClusterMemberList);
        MeasuringAgentClusterConnectResult clusterConnectResult = clusterWebSocketClients.connectAllClusterMembers();

        // Execute the Cluster Action on ALL cluster members
        MeasuringAgentClusterActionResult clusterActionResult = clusterWebSocketClients.executeClusterAction(jsonActionObject, clusterMemberSpecificObjectMap, 30000);

        // The cluster members have been disconnected after execution of the cluster action
        clusterWebSocketClients.disconnectAllClusterMembers();


        // No error is set even if every member failed; the client has to read the summary to see
        // the outcome.
        responseObject.add("clusterActionSummaryResult", new ClusterActionSummaryResult(clusterConnectResult, clusterActionResult).toJsonObject());

        return responseObject;
    }

    /**
     * Asks every member that has an agent-side testjob id to stop a running cluster job. It
     * returns the per-member summary and writes no new state for the job here.
     */
    private ApiResponseObject stopClusterJob(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws InterruptedException, IOException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);

        File clusterJobDirectory = ClusterControllerDataLib.getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
        if (clusterJobDirectory.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        TestjobProperties testjobProperties = new TestjobProperties(clusterJobDirectory);

        if (testjobProperties.fileExists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "testjob properties not exists");
            return responseObject;
        }

        String testjobState = testjobProperties.getProperty("testjobState", "");
        // Stop is accepted only while the stored job state is running.
        if (testjobState.compareTo("running") != 0) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_ACTION_FOR_CLUSTER_JOB_STATE, "Cluster Job currently not in running state");
            return responseObject;
        }

        File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
        File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
        if (measuringAgentClusterDataFile.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "File MeasuringAgentClusterData.json not exists");
            return responseObject;
        }


        // Loop over all previously stored cluster members and check their testjob properties. Execute action only on members the testjob was submitted to.
        MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);

        ArrayList<MeasuringAgentClusterMemberData> currentClusterMemberList = new ArrayList<>();
        HashMap<Long, Long> clusterMemberRemoteTestjobIdMap = new HashMap<>();

        // Same member filter as the other running-job actions: any member with a remoteTestjobId
        // other than -1 is contacted.
        for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {

            long clusterMemberId = clusterMemberData.getClusterMemberId();

            File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);

            TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
            if (clusterMemberTestjobProperties.fileExists() == true) {

                long clusterMemberRemoteTestjobId = clusterMemberTestjobProperties.getPropertyAsLong("remoteTestjobId", -1);
                if (clusterMemberRemoteTestjobId != -1) {

                    // Testjob submitted for this cluster member, execute action on that cluster member
                    currentClusterMemberList.add(clusterMemberData);
                    clusterMemberRemoteTestjobIdMap.put(clusterMemberId, clusterMemberRemoteTestjobId);
                } else {
                    log.message(8, getClass().getSimpleName() + " cluster id = " + measuringAgentClusterData.getClusterId() + ", cluster job id = " + remoteClusterJobId
                            + " | stopClusterJob: cluster member '" + clusterMemberData.getAgentDescription() + "' ignored - testjob not previously submitted to member");
                }

            } else {
                log.message(9, getClass().getSimpleName() + " internal error: no TestjobProperties file exists for cluster job id = " + remoteClusterJobId + ", cluster member id = " + clusterMemberId);
            }
        }


        JsonObject jsonActionObject = new JsonObject();
        jsonActionObject.add("userId", userId);
        jsonActionObject.add("action", "stopTestjob");
        // As with suspend and resume, one system event id is made per request and shared by all
        // members.
        jsonActionObject.add("systemEventId", clusterControllerContext.generateSystemAnnotationEventId(remoteClusterJobId));

        HashMap<Long, JsonObject> clusterMemberSpecificObjectMap = new HashMap<>();

        for (MeasuringAgentClusterMemberData clusterMemberData : currentClusterMemberList) {
            long clusterMemberId = clusterMemberData.getClusterMemberId();

            JsonObject o = new JsonObject();
            o.add("remoteTestjobId", clusterMemberRemoteTestjobIdMap.get(clusterMemberId));
            clusterMemberSpecificObjectMap.put(clusterMemberId, o);
        }


        // Connect to all Cluster Member
        MeasuringAgentClusterWebSocketClients clusterWebSocketClients = new MeasuringAgentClusterWebSocketClients(log, measuringAgentClusterData.getClusterId(), currentClusterMemberList);
        MeasuringAgentClusterConnectResult clusterConnectResult = clusterWebSocketClients.connectAllClusterMembers();

        // Execute the Cluster Action on ALL cluster members
        MeasuringAgentClusterActionResult clusterActionResult = clusterWebSocketClients.executeClusterAction(jsonActionObject, clusterMemberSpecificObjectMap, 30000);

        // The cluster members have been disconnected after execution of the cluster action
        clusterWebSocketClients.disconnectAllClusterMembers();


        // The job's stored state is left at running; members that stop are found to have moved on
        // when their state is next fetched, for example by getClusterJobMembersState.
        responseObject.add("clusterActionSummaryResult", new ClusterActionSummaryResult(clusterConnectResult, clusterActionResult).toJsonObject());

        return responseObject;
    }

    /**
     * Kills a running cluster job on every member that has an agent-side testjob id, then marks
     * the whole job as execution failed on the controller whatever the members answered.
     */
    private ApiResponseObject killClusterJob(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws InterruptedException, IOException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);

        File clusterJobDirectory = ClusterControllerDataLib.getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
        if (clusterJobDirectory.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        TestjobProperties testjobProperties = new TestjobProperties(clusterJobDirectory);

        if (testjobProperties.fileExists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "testjob properties not exists");
            return responseObject;
        }

        String testjobState = testjobProperties.getProperty("testjobState", "");
        // Kill is accepted only for a job that is currently stored as running.
        if (testjobState.compareTo("running") != 0) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_ACTION_FOR_CLUSTER_JOB_STATE, "Cluster Job currently not in running state");
            return responseObject;
        }

        File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
        File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
        if (measuringAgentClusterDataFile.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "File MeasuringAgentClusterData.json not exists");
            return responseObject;
        }


        // Loop over all previously stored cluster members and check their testjob properties. Execute action only on members the testjob was submitted to.
        MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);

        ArrayList<MeasuringAgentClusterMemberData> currentClusterMemberList = new ArrayList<>();
        HashMap<Long, Long> clusterMemberRemoteTestjobIdMap = new HashMap<>();

        // Same member filter as stop: members are contacted if they have an agent-side id,
        // whatever their own state.
        for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {

            long clusterMemberId = clusterMemberData.getClusterMemberId();

            File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);

            TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
            if (clusterMemberTestjobProperties.fileExists() == true) {

                long clusterMemberRemoteTestjobId = clusterMemberTestjobProperties.getPropertyAsLong("remoteTestjobId", -1);
                if (clusterMemberRemoteTestjobId != -1) {

                    // Testjob submitted for this cluster member, execute action on that cluster member
                    currentClusterMemberList.add(clusterMemberData);
                    clusterMemberRemoteTestjobIdMap.put(clusterMemberId, clusterMemberRemoteTestjobId);
                } else {
                    log.message(8, getClass().getSimpleName() + " cluster id = " + measuringAgentClusterData.getClusterId() + ", cluster job id = " + remoteClusterJobId
                            + " | killClusterJob: cluster member '" + clusterMemberData.getAgentDescription() + "' ignored - testjob not previously submitted to member");
                }

            } else {
                log.message(9, getClass().getSimpleName() + " internal error: no TestjobProperties file exists for cluster job id = " + remoteClusterJobId + ", cluster member id = " + clusterMemberId);
            }
        }


        JsonObject jsonActionObject = new JsonObject();
        jsonActionObject.add("userId", userId);
        // Unlike stop and suspend, no system event id is sent with the kill action.
        jsonActionObject.add("action", "killTestjob");

        HashMap<Long, JsonObject> clusterMemberSpecificObjectMap = new HashMap<>();

        for (MeasuringAgentClusterMemberData clusterMemberData : currentClusterMemberList) {
            long clusterMemberId = clusterMemberData.getClusterMemberId();

            JsonObject o = new JsonObject();
            o.add("remoteTestjobId", clusterMemberRemoteTestjobIdMap.get(clusterMemberId));
            clusterMemberSpecificObjectMap.put(clusterMemberId, o);
        }


        // Connect to all Cluster Member
        MeasuringAgentClusterWebSocketClients clusterWebSocketClients = new MeasuringAgentClusterWebSocketClients(log, measuringAgentClusterData.getClusterId(), currentClusterMemberList);
        MeasuringAgentClusterConnectResult clusterConnectResult = clusterWebSocketClients.connectAllClusterMembers();

        // Execute the Cluster Action on ALL cluster members
        MeasuringAgentClusterActionResult clusterActionResult = clusterWebSocketClients.executeClusterAction(jsonActionObject, clusterMemberSpecificObjectMap, 30000);

        // The cluster members have been disconnected after execution of the cluster action
        clusterWebSocketClients.disconnectAllClusterMembers();


        // The summary is added before the state change, so it is returned even if writing the
        // properties file below throws.
        responseObject.add("clusterActionSummaryResult", new ClusterActionSummaryResult(clusterConnectResult, clusterActionResult).toJsonObject());

        // Re-read the cluster job properties and set the cluster job state to execution failed
        testjobProperties = new TestjobProperties(clusterJobDirectory);

        testjobState = testjobProperties.getProperty("testjobState", "");
        if (testjobState.compareTo("execution failed") != 0) {
            testjobProperties.setProperty("testjobState", "execution failed");
            testjobProperties.writeFile();

            // Notify clients about state change of the cluster job
            clusterControllerContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);
        }

        return responseObject;
    }

    /**
     * Returns the top-level properties of one cluster job of the requesting user as JSON.
     */
    private ApiResponseObject getTestjobProperties(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws IOException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);

        TestjobProperties testjobProperties = ClusterControllerDataLib.getClusterJobTestjobProperties(clusterControllerContext, userId, remoteClusterJobId);
        // A null result from the lookup means no such job for this user and is reported as an
        // invalid id.
        if (testjobProperties == null) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        responseObject.add("testjobProperties", testjobProperties.getAsJsonObject());

        return responseObject;
    }

    /**
     * Deletes one cluster job: it asks each member that has an agent-side testjob id to delete its
     * copy, then deletes the job's whole directory tree on the controller.
     */
    private ApiResponseObject deleteClusterJob(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws InterruptedException, IOException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);

        File clusterJobDirectory = ClusterControllerDataLib.getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
        if (clusterJobDirectory.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        TestjobProperties testjobProperties = new TestjobProperties(clusterJobDirectory);

        if (testjobProperties.fileExists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "testjob properties not exists");
            return responseObject;
        }

        String testjobState = testjobProperties.getProperty("testjobState", "");
        // Any state other than running may be deleted, including submitted, ready to run,
        // completed and execution failed.
        if (testjobState.compareTo("running") == 0) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_ACTION_FOR_CLUSTER_JOB_STATE, "Cluster Job currently in running state");
            return responseObject;
        }

        File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
        File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
        // Without the cluster data file the request fails before anything is deleted, on the
        // agents or on the controller.
        if (measuringAgentClusterDataFile.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "File MeasuringAgentClusterData.json not exists");
            return responseObject;
        }


        // Loop over all previously stored cluster members and check their testjob properties. Execute action only on members the testjob was submitted to.
        MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);

        ArrayList<MeasuringAgentClusterMemberData> currentClusterMemberList = new ArrayList<>();
        HashMap<Long, Long> clusterMemberRemoteTestjobIdMap = new HashMap<>();

        // Members that were never submitted to have nothing to delete on their agent and are
        // skipped.
        for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {

            long clusterMemberId = clusterMemberData.getClusterMemberId();

            File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);

            TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
            if (clusterMemberTestjobProperties.fileExists() == true) {

                long clusterMemberRemoteTestjobId = clusterMemberTestjobProperties.getPropertyAsLong("remoteTestjobId", -1);
                if (clusterMemberRemoteTestjobId != -1) {

                    // Testjob submitted for this cluster member, execute action on that cluster member
                    currentClusterMemberList.add(clusterMemberData);
                    clusterMemberRemoteTestjobIdMap.put(clusterMemberId, clusterMemberRemoteTestjobId);
                } else {
                    log.message(8, getClass().getSimpleName() + " cluster id = " + measuringAgentClusterData.getClusterId() + ", cluster job id = " + remoteClusterJobId
                            + " | deleteClusterJob: cluster member '" + clusterMemberData.getAgentDescription() + "' ignored - testjob not previously submitted to member");
                }

            } else {
                log.message(9, getClass().getSimpleName() + " internal error: no TestjobProperties file exists for cluster job id = " + remoteClusterJobId + ", cluster member id = " + clusterMemberId);
            }
        }


        JsonObject jsonActionObject = new JsonObject();
        jsonActionObject.add("userId", userId);
        jsonActionObject.add("action", "deleteTestjob");

        HashMap<Long, JsonObject> clusterMemberSpecificObjectMap = new HashMap<>();

        for (MeasuringAgentClusterMemberData clusterMemberData : currentClusterMemberList) {
            long clusterMemberId = clusterMemberData.getClusterMemberId();

            JsonObject o = new JsonObject();
            o.add("remoteTestjobId", clusterMemberRemoteTestjobIdMap.get(clusterMemberId));
            clusterMemberSpecificObjectMap.put(clusterMemberId, o);
        }


        // Connect to all Cluster Member
        MeasuringAgentClusterWebSocketClients clusterWebSocketClients = new MeasuringAgentClusterWebSocketClients(log, measuringAgentClusterData.getClusterId(), currentClusterMemberList);
        MeasuringAgentClusterConnectResult clusterConnectResult = clusterWebSocketClients.connectAllClusterMembers();

        // Execute the Cluster Action on ALL cluster members
        MeasuringAgentClusterActionResult clusterActionResult = clusterWebSocketClients.executeClusterAction(jsonActionObject, clusterMemberSpecificObjectMap, 30000);

        // The cluster members have been disconnected after execution of the cluster action
        clusterWebSocketClients.disconnectAllClusterMembers();


        // The per-member results are added first. Failures on agents do not stop the local delete
        // below.
        responseObject.add("clusterActionSummaryResult", new ClusterActionSummaryResult(clusterConnectResult, clusterActionResult).toJsonObject());


        // Finally delete the Testjob file locations from the controller
        try {
            // The controller's copy is deleted even if some agents failed, so their copies can be
            // left behind. Only a failure of this local delete sets an error on the response.
            ClusterControllerDataLib.deleteRecursivelyClusterJob(clusterControllerContext, userId, remoteClusterJobId);
        } catch (IOException ie) {
            log.message(9, getClass().getSimpleName() + " Delete of remote cluster job id = " + remoteClusterJobId + " failed", ie);

            responseObject.setError(log, ApiErrors.ERROR_CODE_CLUSTER_ACTION_FAILED, "Delete of remote cluster job id = " + remoteClusterJobId
                    + " failed: " + ie.getMessage());
        }


        return responseObject;
    }

    /**
     * Deletes several cluster jobs in one request. All ids are checked first, and each agent (host
     * and port) is contacted only once, with the list of all its testjob ids. Then each job's tree
     * is deleted on the controller, and every failure is gathered in testjobDeleteFailedArray.
     */
    private ApiResponseObject deleteMultipleClusterJobs(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws InterruptedException, IOException {
        // The request must carry remoteTestjobIdsArray; each element is read with asLong, so a
        // non-number throws and the request ends with status 500.
        JsonArray remoteTestjobIdsArray = inputObject.get("remoteTestjobIdsArray").asArray();

        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        // Group the remote testjob ids of all cluster jobs by agent host and port into virtual cluster members,
        // so that the delete is executed as one cluster action with each agent contacted only once.

        long virtualClusterMemberId = 0;
        // Each entry pairs one connection target with the agent-side testjob ids to delete there.
        // The member data in the key is taken from the first real member seen for that host and
        // port.
        ArrayList<KeyValuePair<MeasuringAgentClusterMemberData, ArrayList<Long>>> virtualClusterMemberList = new ArrayList<>();

        // This loop checks every job and also groups its members. Any failed check returns before
        // any agent is contacted and before anything is deleted.
        for (JsonValue jsonValue : remoteTestjobIdsArray) {

            long remoteClusterJobId = jsonValue.asLong();

            File clusterJobDirectory = ClusterControllerDataLib.getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
            if (clusterJobDirectory.exists() != true) {
                // For any invalid remote cluster job id abort the whole request
                responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
                return responseObject;
            }

            TestjobProperties testjobProperties = new TestjobProperties(clusterJobDirectory);

            if (testjobProperties.fileExists() != true) {
                // For any testjob properties not exists abort the whole request
                responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "testjob properties not exists");
                return responseObject;
            }

            String testjobState = testjobProperties.getProperty("testjobState", "");
            // A single running job in the list rejects the whole request, so nothing is deleted.
            if (testjobState.compareTo("running") == 0) {
                // For any remote cluster job currently in running state abort the whole request
                responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_ACTION_FOR_CLUSTER_JOB_STATE, "Cluster Job currently in running state");
                return responseObject;
            }

            File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
            File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
            if (measuringAgentClusterDataFile.exists() != true) {
                // For any cluster data not exists abort the whole request
                responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "File MeasuringAgentClusterData.json not exists");
                return responseObject;
            }


            // Loop over all previously stored cluster members and check their testjob properties. Use only members the testjob was submitted to.
            MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);

            // For each member of each job, the agent-side id is added to the group for that
            // member's agent, if the member has one.
            for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {

                long clusterMemberId = clusterMemberData.getClusterMemberId();

                File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);

                TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
                if (clusterMemberTestjobProperties.fileExists() == true) {

                    long clusterMemberRemoteTestjobId = clusterMemberTestjobProperties.getPropertyAsLong("remoteTestjobId", -1);
                    if (clusterMemberRemoteTestjobId != -1) {

                        // Check if a VirtualClusterMemberDataExists in the list already

                        boolean virtualMemberFound = false;
                        for (KeyValuePair<MeasuringAgentClusterMemberData, ArrayList<Long>> keyValuePair : virtualClusterMemberList) {
                            // Agents are matched by host in lower case, then "|", then port, so
                            // "HostA" and "hosta" on the same port count as one agent. For
                            // example, "hosta|8080" taken from one job and "HostA|8080" taken from
                            // another both add to one entry.
                            if ((keyValuePair.getKey().getAgentHost().toLowerCase() + "|" + keyValuePair.getKey().getAgentPort()).
                                    compareTo(clusterMemberData.getAgentHost().toLowerCase() + "|" + clusterMemberData.getAgentPort()) == 0) {
                                keyValuePair.getValue().add(clusterMemberRemoteTestjobId);
                                virtualMemberFound = true;
                                break;
                            }
                        }
                        if (virtualMemberFound != true) {
                            // Add new entry
                            virtualClusterMemberId--;
                            ArrayList<Long> remoteTestjobIdList = new ArrayList<>();
                            remoteTestjobIdList.add(clusterMemberRemoteTestjobId);
                            KeyValuePair<MeasuringAgentClusterMemberData, ArrayList<Long>> keyValuePair = new KeyValuePair<>(new MeasuringAgentClusterMemberData(virtualClusterMemberId, clusterMemberData), remoteTestjobIdList);
                            virtualClusterMemberList.add(keyValuePair);
                        }

                    } else {
                        log.message(8, getClass().getSimpleName() + " cluster id = " + measuringAgentClusterData.getClusterId() + ", cluster job id = " + remoteClusterJobId
                                + " | deleteMultipleClusterJobs: cluster member '" + clusterMemberData.getAgentDescription() + "' ignored - testjob not previously submitted to member");
                    }

                } else {
                    log.message(9, getClass().getSimpleName() + " internal error: no TestjobProperties file exists for cluster job id = " + remoteClusterJobId + ", cluster member id = " + clusterMemberId);
                }
            }

        }



        JsonObject jsonActionObject = new JsonObject();
        jsonActionObject.add("userId", userId);
        // One deleteMultipleTestjobs action per agent; the per-member object below carries the
        // full id list for that agent.
        jsonActionObject.add("action", "deleteMultipleTestjobs");

        HashMap<Long, JsonObject> clusterMemberSpecificObjectMap = new HashMap<>();

        for (KeyValuePair<MeasuringAgentClusterMemberData, ArrayList<Long>> keyValuePair : virtualClusterMemberList) {
            long clusterMemberId = keyValuePair.getKey().getClusterMemberId();

            JsonObject o = new JsonObject();
            JsonArray memberRemoteTestjobIdsArray = new JsonArray();
            for (long remoteTestjobId : keyValuePair.getValue()) {
                memberRemoteTestjobIdsArray.add(remoteTestjobId);
            }
            // Sent under remoteTestjobIdsArray, the same key the request used, now holding only
            // the ids for one agent.
            o.add("remoteTestjobIdsArray", memberRemoteTestjobIdsArray);

            clusterMemberSpecificObjectMap.put(clusterMemberId, o);
        }


        // The connection list is made of the grouped members, not of any job's real members.
        List<MeasuringAgentClusterMemberData> currentClusterMemberList = new ArrayList<>();

        for (KeyValuePair<MeasuringAgentClusterMemberData, ArrayList<Long>> keyValuePair : virtualClusterMemberList) {
            currentClusterMemberList.add(keyValuePair.getKey());
        }

        // Connect to all Cluster Member
        MeasuringAgentClusterWebSocketClients clusterWebSocketClients = new MeasuringAgentClusterWebSocketClients(log, 0, currentClusterMemberList);
        MeasuringAgentClusterConnectResult clusterConnectResult = clusterWebSocketClients.connectAllClusterMembers();

        // Execute the Cluster Action on ALL cluster members
        MeasuringAgentClusterActionResult clusterActionResult = clusterWebSocketClients.executeClusterAction(jsonActionObject, clusterMemberSpecificObjectMap, 30000);

        // The cluster members have been disconnected after execution of the cluster action
        clusterWebSocketClients.disconnectAllClusterMembers();



        // testjobDeleteFailedArray: errors of the cluster members and of the cluster jobs that could not be deleted on the controller
        JsonArray testjobDeleteFailedArray = new JsonArray();

        ClusterActionSummaryResult clusterActionSummaryResult = new ClusterActionSummaryResult(clusterConnectResult, clusterActionResult);
        responseObject.add("clusterActionSummaryResult", clusterActionSummaryResult.toJsonObject());

        // Simply add all error objects to testjobDeleteFailedArray.
        for (Map.Entry<Long, String> entry : clusterActionSummaryResult.getClusterMemberErrorMap().entrySet()) {
            long clusterMemberId = entry.getKey();
            String errorMessage = entry.getValue();

            // The member data is looked up from the summary by the group id, which gives back the
            // host and port used to connect.
            MeasuringAgentClusterMemberData clusterMemberData = clusterActionSummaryResult.getClusterMemberData(clusterMemberId);

            JsonObject o = new JsonObject();
            o.add("remoteTestjobId", -1);
            o.add("errorMessage", "Delete of remote cluster job failed on cluster member "
                    + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort()
                    + " | " + errorMessage);
            testjobDeleteFailedArray.add(o);
        }

        // Delete the data of each remote cluster job on the controller
        int numTestjobsDeletedSuccessful = 0;

        // Controller-side deletes run for every requested id, whatever the agents answered. Each
        // failure is recorded with its job id and message, and the remaining ids are still
        // processed.
        for (JsonValue jsonValue : remoteTestjobIdsArray) {

            long remoteClusterJobId = jsonValue.asLong();

            try {
                ClusterControllerDataLib.deleteRecursivelyClusterJob(clusterControllerContext, userId, remoteClusterJobId);

                numTestjobsDeletedSuccessful++;

            } catch (IOException ie) {
                log.message(9, getClass().getSimpleName() + " Delete of remote cluster job id = " + remoteClusterJobId + " failed", ie);

                JsonObject o = new JsonObject();
                o.add("remoteTestjobId", remoteClusterJobId);
                o.add("errorMessage", ie.getMessage());
                testjobDeleteFailedArray.add(o);
            }
        }


        // The count covers controller-side deletes only; agent failures appear only in
        // testjobDeleteFailedArray and the summary.
        responseObject.add("numTestjobsDeletedSuccessful", numTestjobsDeletedSuccessful);
        responseObject.add("testjobDeleteFailedArray", testjobDeleteFailedArray);

        return responseObject;
    }

    /**
     * Lists the top-level properties of all cluster jobs of the requesting user, one JSON object
     * per job, in the order returned by getAllTestjobsOfUser.
     */
    private ApiResponseObject getAllClusterJobsOfUser(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws IOException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        // Get TestjobProperties of all cluster jobs of the user
        TestjobProperties[] allTestjobPropertiesOfUser = ClusterControllerDataLib.getAllTestjobsOfUser(clusterControllerContext, userId);

        JsonArray testjobPropertiesArray = new JsonArray();
        for (TestjobProperties testjobProperties : allTestjobPropertiesOfUser) {
            testjobPropertiesArray.add(testjobProperties.getAsJsonObject());
        }

        responseObject.add("testjobPropertiesArray", testjobPropertiesArray);

        return responseObject;
    }

    /**
     * Reports a cluster job's members and their states. While the job is running it first asks
     * each running member's agent for its current properties and CPU load, writes back states that
     * have changed, and marks the whole job completed once no member is still running.
     */
    private ApiResponseObject getClusterJobMembersState(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws IOException, InterruptedException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);

        File clusterJobDirectory = ClusterControllerDataLib.getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
        // This handler does not check the job's state before loading the cluster data.
        if (clusterJobDirectory.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
        File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
        if (measuringAgentClusterDataFile.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "File MeasuringAgentClusterData.json not exists");
            return responseObject;
        }

        MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);
        // The cluster data is added before the properties check below, so even that error response
        // carries it.
        responseObject.add("measuringAgentClusterData", measuringAgentClusterData.toJsonObject());

        TestjobProperties clusterTestjobProperties = new TestjobProperties(clusterJobDirectory);
        if (clusterTestjobProperties.fileExists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "Cluster testjob properties not exists");
            return responseObject;
        }

        String clusterTestjobState = clusterTestjobProperties.getProperty("testjobState", "");

        // Agents are contacted only for a job stored as running; for any other state the response
        // comes straight from the files on disk.
        boolean isRunningClusterJob = (clusterTestjobState.compareTo("running") == 0);

        HashMap<Long, Integer> runningClusterMemberCpuPercentMap = new HashMap<>();

        if (isRunningClusterJob == true) {

            // Send getTestjobProperties to all running cluster members and update the state of the cluster members
            ArrayList<MeasuringAgentClusterMemberData> runningClusterMemberList = new ArrayList<>();
            HashMap<Long, Long> clusterMemberRemoteTestjobIdMap = new HashMap<>();

            // Only members whose stored state is running are polled; members already finished or
            // never started are not contacted.
            for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {

                long clusterMemberId = clusterMemberData.getClusterMemberId();

                File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);

                TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
                if (clusterMemberTestjobProperties.fileExists() == true) {

                    String clusterMemberTestjobState = clusterMemberTestjobProperties.getProperty("testjobState", "");
                    if (clusterMemberTestjobState.compareTo("running") == 0) {

                        long clusterMemberRemoteTestjobId = clusterMemberTestjobProperties.getPropertyAsLong("remoteTestjobId", -1);

                        // Testjob is running on this cluster member, execute action on that cluster member only that!
                        runningClusterMemberList.add(clusterMemberData);
                        clusterMemberRemoteTestjobIdMap.put(clusterMemberId, clusterMemberRemoteTestjobId);
                    }

                }
            }

            // With no member stored as running, the branch further below marks the job completed
            // without contacting any agent.
            if (runningClusterMemberList.size() > 0) {

                // Execute action on the cluster members that are in "running" state
                JsonObject jsonActionObject = new JsonObject();
                jsonActionObject.add("userId", userId);
                jsonActionObject.add("action", "getTestjobProperties");
                // getCurrentCpuPercent asks each agent to add its current CPU load to the answer,
                // which is shown per member in the result below.
                jsonActionObject.add("getCurrentCpuPercent", true);

                HashMap<Long, JsonObject> clusterMemberSpecificObjectMap = new HashMap<>();

                for (MeasuringAgentClusterMemberData clusterMemberData : runningClusterMemberList) {
                    long clusterMemberId = clusterMemberData.getClusterMemberId();

                    JsonObject o = new JsonObject();
                    o.add("remoteTestjobId", clusterMemberRemoteTestjobIdMap.get(clusterMemberId));
                    clusterMemberSpecificObjectMap.put(clusterMemberId, o);
                }


                // Connect to all Cluster Member
                MeasuringAgentClusterWebSocketClients clusterWebSocketClients = new MeasuringAgentClusterWebSocketClients(log, measuringAgentClusterData.getClusterId(), runningClusterMemberList);
                MeasuringAgentClusterConnectResult clusterConnectResult = clusterWebSocketClients.connectAllClusterMembers();

                // Execute the Cluster Action on ALL cluster members
                MeasuringAgentClusterActionResult clusterActionResult = clusterWebSocketClients.executeClusterAction(jsonActionObject, clusterMemberSpecificObjectMap, 30000);

                // The cluster members have been disconnected after execution of the cluster action
                clusterWebSocketClients.disconnectAllClusterMembers();


                int stillRunningClusterMembers = 0;

                ClusterActionSummaryResult clusterActionSummaryResult = new ClusterActionSummaryResult(clusterConnectResult, clusterActionResult);
                // Only successful answers are looked at here; failed members are judged through
                // the error map check further below.
                HashMap<Long, JsonObject> clusterMemberSuccessfulJsonResponseMap = clusterActionSummaryResult.getClusterMemberSuccessfulJsonResponseMap();

                for (Map.Entry<Long, JsonObject> entry : clusterMemberSuccessfulJsonResponseMap.entrySet()) {
                    long clusterMemberId = entry.getKey();

                    JsonObject jsonObject = entry.getValue();

                    JsonObject memberTestjobPropertiesObject = jsonObject.get("testjobProperties").asObject();

                    String memberTestjobState = memberTestjobPropertiesObject.getString("testjobState", "");
                    // A member's state is updated only when the agent reports a known state that
                    // is not running. An unknown or empty state counts as still running, so a
                    // garbled answer cannot finish the job. For example, "completed" is written to
                    // disk, while "running" or "xyz" adds to stillRunningClusterMembers.
                    if (TestjobProperties.VALID_TESTJOB_STATE_SET.contains(memberTestjobState) == true
                            && memberTestjobState.compareTo("running") != 0) {
                        // Cluster Member is no longer running - update state
                        File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);
                        TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
                        clusterMemberTestjobProperties.setProperty("testjobState", memberTestjobState);
                        clusterMemberTestjobProperties.writeFile();
                    } else {
                        stillRunningClusterMembers++;
                    }

                    // -1 means the agent gave no CPU value; only real values are kept, and members
                    // without one show -1 in the result.
                    int currentCpuPercent = jsonObject.getInt("currentCpuPercent", -1);
                    if (currentCpuPercent != -1) {
                        runningClusterMemberCpuPercentMap.put(clusterMemberId, currentCpuPercent);

                    }
                }


                // Set state of the whole cluster job to completed only if no cluster member is still running and no cluster member returned an error
                if (stillRunningClusterMembers == 0 && clusterActionSummaryResult.getClusterMemberErrorMap().size() == 0) {
                    clusterTestjobProperties.setProperty("testjobState", "completed");
                    clusterTestjobProperties.writeFile();

                    // Notify clients about state change of the cluster job
                    clusterControllerContext.getTestjobChangeMonitor().reportStateChange(userId, clusterTestjobProperties, -1, -1);
                }

            } else {
                // No member of the cluster job is listed to be running - finish the whole cluster job
                clusterTestjobProperties.setProperty("testjobState", "completed");
                clusterTestjobProperties.writeFile();

                // Notify clients about state change of the cluster job
                clusterControllerContext.getTestjobChangeMonitor().reportStateChange(userId, clusterTestjobProperties, -1, -1);
            }
        }


        // The list is built from the files on disk after the updates above, so it shows states
        // just written. Members without a properties file are left out.
        JsonArray currentClusterMembersArray = new JsonArray();

        for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {

            long clusterMemberId = clusterMemberData.getClusterMemberId();

            File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);

            TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDirectory);
            if (clusterMemberTestjobProperties.fileExists() == true) {

                JsonObject o = new JsonObject();
                o.add("clusterMemberId", clusterMemberId);
                o.add("clusterMemberTestjobProperties", clusterMemberTestjobProperties.getAsJsonObject());

                // Members that were not polled, or whose agent gave no value, get -1.
                int currentCpuPercent = -1;
                if (runningClusterMemberCpuPercentMap.containsKey(clusterMemberId) == true) {
                    currentCpuPercent = runningClusterMemberCpuPercentMap.get(clusterMemberId);
                }

                o.add("currentCpuPercent", currentCpuPercent);

                currentClusterMembersArray.add(o);
            }
        }


        responseObject.add("currentClusterMembersArray", currentClusterMembersArray);
        // This object may have been set to completed in this call, so the client sees the job
        // state as it now stands.
        responseObject.add("clusterTestjobProperties", clusterTestjobProperties.getAsJsonObject());

        return responseObject;
    }

    /**
     * Lists the files in the cluster job's out directory and, for each member with an out
     * subdirectory, the files there, each sorted by name without regard to case and given size,
     * modification time and MIME type.
     */
    private ApiResponseObject getClusterJobOutDirectoryFilesInfo(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws IOException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);

        // The out directory's existence also serves as the check of the job id; unlike most
        // handlers, this lookup takes the properties rather than the context.
        File clusterJobOutSubDirectory = ClusterControllerDataLib.getClusterJobOutSubDirectory(clusterControllerContext.getClusterControllerProperties(), userId, remoteClusterJobId);

        if (clusterJobOutSubDirectory.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        HashMap<String, File> fileNamesMap = new HashMap<>();

        // Only plain files directly in the directory are listed. listFiles returns null if the
        // path is not a readable directory, and the loop then throws, giving status 500.
        File[] files = clusterJobOutSubDirectory.listFiles();
        for (File file : files) {
            if (file != null && file.isDirectory() != true) {
                fileNamesMap.put(file.getName(), file);
            }
        }

        // Sort files to a list and add them the files info array
        ArrayList<String> fileNamesList = new ArrayList(fileNamesMap.keySet());
        // Sorting ignores case, so "b.txt" comes before "C.txt", and the list does not depend on
        // file system order.
        fileNamesList.sort(String.CASE_INSENSITIVE_ORDER);

        JsonArray filesInfoArray = new JsonArray();
        for (String fileName : fileNamesList) {

            JsonObject o = new JsonObject();
            o.add("fileName", fileName);
            o.add("fileSize", fileNamesMap.get(fileName).length());
            o.add("lastModified", fileNamesMap.get(fileName).lastModified());

            // The MIME type comes from the HTTP server library's file name mapping.
            o.add("mimeType", HTTPdMimeType.getMimeType(fileName));

            filesInfoArray.add(o);
        }

        // The job files are added before the cluster data check, so a missing data file returns
        // these files together with an error.
        responseObject.add("filesInfoArray", filesInfoArray);



        File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
        File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
        if (measuringAgentClusterDataFile.exists() != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_CLUSTER_DATA, "File MeasuringAgentClusterData.json not exists");
            return responseObject;
        }

        MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);

        JsonArray clusterMembersOutInfoArray = new JsonArray();

        for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {
            long clusterMemberId = clusterMemberData.getClusterMemberId();

            File clusterMemberOutSubdirectory = ClusterControllerDataLib.getClusterMemberOutSubdirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);


            // Members without an out subdirectory are left out of clusterMembersOutInfoArray
            // instead of being listed with no files.
            if (clusterMemberOutSubdirectory.exists() == true) {
                JsonObject oMember = new JsonObject();
                oMember.add("clusterMemberData", clusterMemberData.toJsonObject());

                HashMap<String, File> clusterMemberOutFileNamesMap = new HashMap<>();

                File[] clusterMemberOutFiles = clusterMemberOutSubdirectory.listFiles();
                for (File file : clusterMemberOutFiles) {
                    if (file != null && file.isDirectory() != true) {
                        clusterMemberOutFileNamesMap.put(file.getName(), file);
                    }
                }

                // Member files are sorted in the same case-insensitive way as the job's own files.
                ArrayList<String> clusterMemberOutFileNamesList = new ArrayList(clusterMemberOutFileNamesMap.keySet());
                clusterMemberOutFileNamesList.sort(String.CASE_INSENSITIVE_ORDER);

                JsonArray clusterMemberFilesInfoArray = new JsonArray();
                for (String fileName : clusterMemberOutFileNamesList) {

                    JsonObject o = new JsonObject();
                    o.add("fileName", fileName);
                    o.add("fileSize", clusterMemberOutFileNamesMap.get(fileName).length());
                    o.add("lastModified", clusterMemberOutFileNamesMap.get(fileName).lastModified());

                    o.add("mimeType", HTTPdMimeType.getMimeType(fileName));

                    clusterMemberFilesInfoArray.add(o);
                }

                oMember.add("clusterMemberFilesInfoArray", clusterMemberFilesInfoArray);

                clusterMembersOutInfoArray.add(oMember);
            }
        }


        responseObject.add("clusterMembersOutInfoArray", clusterMembersOutInfoArray);

        return responseObject;
    }

    /**
     * Returns one out file as Base64. With clusterMemberId -1 (also the value when the field is
     * missing) the file comes from the job's out directory; any other value reads from that
     * member's out subdirectory.
     */
    private ApiResponseObject getFileOfClusterJobOutDirectory(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws IOException {
        ApiResponseObject responseObject = new ApiResponseObject();

        responseObject.add("productVersion", "4.5.18");

        long remoteClusterJobId = inputObject.getLong("remoteTestjobId", -1);
        long clusterMemberId = inputObject.getLong("clusterMemberId", -1);

        String fileName = inputObject.getString("fileName", "");
        // The name is checked before any path is built; the code comments describe the check as
        // ruling out slashes and backslashes.
        if (VerifyBasicInput.verifyFileOrDirectoryName(fileName) != true) {
            responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_FILE_OR_DIRECTORY_NAME);
            return responseObject;
        }

        if (clusterMemberId == -1) {
            // Out directory of the cluster job itself

            File clusterJobOutSubDirectory = ClusterControllerDataLib.getClusterJobOutSubDirectory(clusterControllerContext.getClusterControllerProperties(), userId, remoteClusterJobId);

            // Only the job-level branch checks that the out directory exists; in the member branch
            // a missing directory shows up as a missing file.
            if (clusterJobOutSubDirectory.exists() != true) {
                responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
                return responseObject;
            }

            File outFile = new File(clusterJobOutSubDirectory.getPath() + File.separator + fileName);
            if (outFile.exists() != true) {
                responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_FILE_OR_DIRECTORY_NAME);
                return responseObject;
            }

            // The whole file is read into memory and Base64 grows it by about a third, so a 3 MB
            // file becomes about 4 MB of text in the response.
            String fileContentB64 = Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(outFile));
            responseObject.add("fileContentB64", fileContentB64);


        } else {

            // The member id is not checked against the stored cluster data; it is used only to
            // build the member's out directory path.
            File clusterMemberOutSubdirectory = ClusterControllerDataLib.getClusterMemberOutSubdirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);

            File outFile = new File(clusterMemberOutSubdirectory.getPath() + File.separator + fileName);
            if (outFile.exists() != true) {
                responseObject.setError(log, ApiErrors.ERROR_CODE_INVALID_FILE_OR_DIRECTORY_NAME);
                return responseObject;
            }

            String fileContentB64 = Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(outFile));
            responseObject.add("fileContentB64", fileContentB64);
        }

        return responseObject;
    }
}
