/*
 * Serves a POST-only JSON API through which a remote user manages test jobs on the agent:
 * uploading job files, preparing and starting jobs, suspending, stopping or killing them, listing
 * and deleting them, reading their output files and annotations, and inspecting or killing the
 * user's OS processes. execute checks the optional auth token, then routes the request's action
 * string to one private handler, which builds an ApiV1ResponseObject that execute prints. Job
 * progress is kept in the testjobState property of the job's properties file, which moves from
 * "submitted" to "ready to run" to "running", or to "execution failed" after a kill, and each such
 * write is reported to the context's change monitor. Each job's data collector process is reached
 * over a loopback connection whose port is read fresh from a DataCollector.port file in the job's
 * output subdirectory on every call. The public static helpers take the context as a parameter, so
 * they can run without an ApiV1 instance.
 */
package com.galnemex.measuringagent.userapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdMimeType;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.measuringagent.datacollector.DataCollectorCurrentStateFile;
import com.galnemex.measuringagent.datacollector.DataCollectorProcess;
import com.galnemex.measuringagent.datacollector.DataCollectorProcessStartException;
import com.galnemex.measuringagent.datacollector.DataCollectorProtocolLib;
import com.galnemex.measuringagent.datacollector.internalapi.client.DataCollectorConnectData;
import com.galnemex.measuringagent.datacollector.internalapi.client.DataCollectorConnection;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.internal.OSUserProcessSanityMapEntry;
import com.galnemex.measuringagent.internal.ProductSettings;
import com.galnemex.measuringagent.product.InternalDataLib;
import com.galnemex.measuringagent.product.TestjobExecutor;
import com.galnemex.measuringagent.product.UserDirAndFileLib;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestPropertiesJUnitConfig;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.server.utils.VerifyBasicInput;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.apache.commons.io.FileUtils;

/**
 * One instance may serve many requests: execute stores the log adapter and agent context into
 * instance fields on each call, and the handlers read those fields rather than taking them as
 * parameters. The static helpers do not touch the fields and get their logger from the context
 * passed to them.
 */
public class ApiV1 implements HTTPdWebletInterface
{
    /**
     * Shared by every request to format the agent log's current time. SimpleDateFormat keeps
     * mutable parse and format state and is not thread-safe, so each use locks on this instance.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Values of the request's action field. execute switches on these exact, case-sensitive
     * strings, and any other value gets the invalid-action error instead of a handler call.
     */
    public static final String ACTION_GET_PRODUCT_VERSION = "getProductVersion";
    public static final String ACTION_GET_SYSTEM_TIME = "getSystemTime";
    public static final String ACTION_PING_GET_AGENT_INFO = "pingGetAgentInfo";
    public static final String ACTION_GET_AGENT_LOG = "getAgentLog";
    public static final String ACTION_SUBMIT_NEW_TESTJOB = "submitNewTestjob";
    public static final String ACTION_MAKE_TESTJOB_READY_TO_RUN = "makeTestjobReadyToRun";
    public static final String ACTION_START_TESTJOB = "startTestjob";
    public static final String ACTION_STOP_TESTJOB = "stopTestjob";
    public static final String ACTION_KILL_TESTJOB = "killTestjob";
    public static final String ACTION_GET_ALL_TESTJOBS_OF_USER = "getAllTestjobsOfUser";
    public static final String ACTION_DELETE_TESTJOB_OF_USER = "deleteTestjobOfUser";
    public static final String ACTION_DELETE_MULTIPLE_TESTJOBS_OF_USER = "deleteMultipleTestjobsOfUser";
    public static final String ACTION_GET_ALL_PROCESSES_OF_USER = "getAllProcessesOfUser";
    public static final String ACTION_GET_PROCESS_INFO_OF_USER = "getProcessInfoOfUser";
    public static final String ACTION_KILL_PROCESS_OF_USER = "killProcessOfUser";
    public static final String ACTION_SET_TEST_RESULT_ANNOTATION = "setTestResultAnnotation";
    public static final String ACTION_ADD_TEST_RESULT_ANNOTATION_USER_EVENT = "addTestResultAnnotationUserEvent";
    public static final String ACTION_DELETE_TEST_RESULT_ANNOTATION_USER_EVENT = "deleteTestResultAnnotationUserEvent";
    public static final String ACTION_GET_TEST_RESULT_ANNOTATIONS = "getTestResultAnnotations";
    public static final String ACTION_SUSPEND_RESUME_TESTJOB = "suspendResumeTestjob";
    public static final String ACTION_GET_TESTJOB_PROPERTIES = "getTestjobProperties";
    public static final String ACTION_GET_TESTJOB_OUT_DIRECTORY_FILES_INFO = "getTestjobOutDirectoryFilesInfo";
    public static final String ACTION_GET_FILE_OF_TESTJOB_OUT_DIRECTORY = "getFileOfTestjobOutDirectory";

    private static final long WAIT_FOR_START_DATA_COLLECTOR_OS_PROCESS_OPERATIVE_TIMEOUT = 60;

    /**
     * Replaced from the HTTP context at the start of every execute call; handlers pass it to
     * setError and log failures through it.
     */
    private HTTPdLogAdapterInterface log;
    /**
     * Looked up under the key "MeasuringAgentContext" in the HTTP context's shared map on every
     * request. It supplies the auth settings, limits, feature switches, the OS process sanity map
     * and the change monitor the handlers use.
     */
    private MeasuringAgentContext measuringAgentContext;


    /**
     * Every action carries its parameters in a JSON request body parsed in execute, and only the
     * POST method is listed here.
     */
    @Override
    public String[] getAllowedHTTPRequestMethods()
    {
        final String[] allowedMethods = new String[]{"POST"};
        return allowedMethods;
    }

    /**
     * Parses the body, checks the token, dispatches on the action, and prints exactly one response
     * object per handled request. Each handler returns its response object instead of printing, so
     * writing to res happens only here.
     */
    @Override
    public void execute(final HTTPdRequest req, final HTTPdResponse res, final QAHTTPdContext httpdContext) throws IOException
    {
        // Both fields are refreshed before any other work, since every handler called below reads
        // them.
        this.log = httpdContext.getLogAdapter();
        this.measuringAgentContext = (MeasuringAgentContext)httpdContext.getHashMap().getObject("MeasuringAgentContext");

        try {
            final ApiV1WebletLib apiWebletLib = new ApiV1WebletLib(req, res, httpdContext, this.getClass().getSimpleName());
            // A null result means ApiV1WebletLib produced no input object; execute then returns
            // without printing anything itself.
            final JsonObject inputObject = apiWebletLib.parseInputObject();
            if (inputObject == null) {
                return;
            }
            // The action and user id come from the weblet lib rather than from inputObject here;
            // every handler scopes its job directories and processes to this userId.
            final String action = apiWebletLib.getAction();
            final long userId = apiWebletLib.getUserId();

            // check authentication token
            if (this.measuringAgentContext.isAuthTokenEnabled() == true) {
                // Runs only when tokens are enabled. A missing authToken field is read with an
                // empty default and trimmed, so surrounding whitespace sent by a client does not
                // affect the comparison.
                final String authToken = inputObject.getString("authToken", "").trim();
                // compareTo is zero only for identical strings, so the match is exact and
                // case-sensitive; any difference stops the request before any action runs, with an
                // error response and no handler call.
                if (authToken.compareTo(this.measuringAgentContext.getAuthTokenValue()) != 0) {
                    // invalid authentication token
                    final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();
                    responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_AUTHENTICATION_TOKEN);
                    res.print(responseObject.toString());
                    return;
                }
            }

            // route action to the method which processes the action
            this.log.message(7, this.getClass().getSimpleName() + " action = " + action);
            // A string switch compares with equals. Each case prints the handler's response as
            // JSON text; the ping case also passes the timestamp of the first received request
            // byte so the clock delta can be computed.
            switch (action) {
                case ACTION_GET_PRODUCT_VERSION:
                    res.print(this.actionGetProductVersion(httpdContext, userId, inputObject).toString());
                    break;
                case ACTION_GET_SYSTEM_TIME:
                    res.print(this.actionGetSystemTime(httpdContext, userId, inputObject).toString());
                    break;
                case ACTION_PING_GET_AGENT_INFO:
                    res.print(this.actionPingGetAgentInfo(httpdContext, req.getRemoteAddress(), req.getRequestHeader().getFirstReceivedByteTimeStamp(), userId, inputObject).toString());
                    break;
                case ACTION_GET_AGENT_LOG:
                    res.print(this.actionGetAgentLog(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_SUBMIT_NEW_TESTJOB:
                    res.print(this.actionSubmitNewTestjob(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_MAKE_TESTJOB_READY_TO_RUN:
                    res.print(this.actionMakeTestjobReadyToRun(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_START_TESTJOB:
                    res.print(this.actionStartTestjob(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_SET_TEST_RESULT_ANNOTATION:
                    res.print(this.actionSetTestResultAnnotation(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_GET_TEST_RESULT_ANNOTATIONS:
                    res.print(this.actionGetTestResultAnnotations(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_ADD_TEST_RESULT_ANNOTATION_USER_EVENT:
                    res.print(this.actionAddTestResultAnnotationUserEvent(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_DELETE_TEST_RESULT_ANNOTATION_USER_EVENT:
                    res.print(this.actionDeleteTestResultAnnotationUserEvent(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_SUSPEND_RESUME_TESTJOB:
                    res.print(this.actionSuspendResumeTestjob(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_STOP_TESTJOB:
                    res.print(this.actionStopTestjob(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_KILL_TESTJOB:
                    res.print(this.actionKillTestjob(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_GET_ALL_TESTJOBS_OF_USER:
                    res.print(this.actionGetAllTestjobsOfUser(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_DELETE_TESTJOB_OF_USER:
                    res.print(this.actionDeleteTestjobOfUser(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_DELETE_MULTIPLE_TESTJOBS_OF_USER:
                    res.print(this.actionDeleteMultipleTestjobsOfUser(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_GET_ALL_PROCESSES_OF_USER:
                    res.print(this.actionGetAllProcessesOfUser(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_GET_PROCESS_INFO_OF_USER:
                    res.print(this.actionGetProcessInfoOfUser(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_KILL_PROCESS_OF_USER:
                    res.print(this.actionKillProcessOfUser(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_GET_TESTJOB_PROPERTIES:
                    res.print(this.getTestjobProperties(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_GET_TESTJOB_OUT_DIRECTORY_FILES_INFO:
                    res.print(this.getTestjobOutDirectoryFilesInfo(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                case ACTION_GET_FILE_OF_TESTJOB_OUT_DIRECTORY:
                    res.print(this.getFileOfTestjobOutDirectory(httpdContext, req.getRemoteAddress(), userId, inputObject).toString());
                    break;
                // Unknown or misspelled actions still get a normal JSON response, carrying the
                // invalid-action error code.
                default:
                    final ApiV1ResponseObject defaultResponseObject = new ApiV1ResponseObject();
                    defaultResponseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_ACTION);
                    res.print(defaultResponseObject.toString());
                    break;
            }
        }
        catch (Throwable tr) {
            this.log.message(9, "Internal Error in " + this.getClass().getSimpleName(), tr);
            res.setStatusCode(500);
            return;
        }
    }

    /**
     * Action
     */
    private ApiV1ResponseObject actionGetProductVersion(final QAHTTPdContext httpdContext, final long userId, final JsonObject inputObject)
    {
        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();
        // The reported version is a literal, repeated in the ping response, so the two places must
        // be changed together.
        responseObject.add("productVersion", "4.5.18");
        return responseObject;
    }

    /**
     * Action
     */
    private ApiV1ResponseObject actionGetSystemTime(final QAHTTPdContext httpdContext, final long userId, final JsonObject inputObject)
    {
        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();
        // Epoch milliseconds of the agent's clock at the moment the response is built.
        responseObject.add("systemTime", System.currentTimeMillis());
        return responseObject;
    }

    /**
     * Action
     */
    private ApiV1ResponseObject actionPingGetAgentInfo(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long firstReceivedByteTimeStamp, final long userId, final JsonObject inputObject)
    {
        // -1 when the client sends no pingTimestamp; the value is only used for the delta further
        // down.
        final long pingTimestamp = inputObject.getLong("pingTimestamp", -1);

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();
        responseObject.add("pingFromRemoteIp", ipRemoteAddress);
        responseObject.add("pingFromRemoteUserId", userId);
        responseObject.add("productVersion", "4.5.18");

        // limits

        responseObject.add("limitMaxUsersPerJob", this.measuringAgentContext.getLimitMaxUsersPerJob());
        responseObject.add("limitMaxJobDurationSeconds", this.measuringAgentContext.getLimitMaxJobDurationSeconds());

        // selenium

        responseObject.add("seleniumTestJobsEnabled", this.measuringAgentContext.isSeleniumTestJobsEnabled());
        // The browser type list is only sent when the feature is enabled; names are joined with
        // commas and no spaces, so a list of "a" and "b" becomes "a,b", and the key is omitted
        // entirely when disabled.
        if (this.measuringAgentContext.isSeleniumTestJobsEnabled() == true) {
            final StringBuilder sb = new StringBuilder();
            for (final String seleniumWebBrowserTypeSupported : this.measuringAgentContext.getSeleniumWebBrowserTypeSupportedList()) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(seleniumWebBrowserTypeSupported);
            }
            responseObject.add("seleniumWebBrowserTypesSupported", sb.toString());
        }

        // local java script processor

        responseObject.add("javaScriptProcessorEnabled", this.measuringAgentContext.isLocalJavaScriptProcessorEnabled());
        // When enabled, a live probe is sent to the local JavaScript processor; when disabled only
        // the enabled flag is reported and no operative key is added.
        if (this.measuringAgentContext.isLocalJavaScriptProcessorEnabled() == true) {
            try {
                final com.eclipsesource.json.JsonObject pingRequest = new com.eclipsesource.json.JsonObject();
                pingRequest.add("action", "getAboutJavaScriptProcessor");

                // The request id returned by the send is used to pick the matching reply; the wait
                // is given the argument 15, and a timeout or any other failure is caught below.
                final long requestId = this.measuringAgentContext.sendJavaScriptProcessorRequest(pingRequest);
                final com.eclipsesource.json.JsonObject javaScriptProcessorResponse = this.measuringAgentContext.waitForJavaScriptProcessorResponse(requestId, 15);

                // Set only after a reply has arrived, so a processor that does not answer is
                // reported as not operative while the ping itself still succeeds.
                responseObject.add("javaScriptProcessorOperative", true);

                final String javaScriptProcessorProductVersion = javaScriptProcessorResponse.getString("productVersion", "");
                responseObject.add("javaScriptProcessorProductVersion", javaScriptProcessorProductVersion);
                // The processor counts as outdated when ProductSettings does not rate its version
                // as equal to or newer than the required minimum, which is also returned so the
                // client can show it.
                final boolean javaScriptProcessorOutdated = !ProductSettings.isEqualOrNewerProductVersion(javaScriptProcessorProductVersion, "1.0.6");
                responseObject.add("javaScriptProcessorOutdated", javaScriptProcessorOutdated);
                responseObject.add("javaScriptProcessorMinRequiredProductVersion", "1.0.6");
            }
            catch (final Exception ex) {
                this.log.message(9, "Ping failed to local JavaScript processor", ex);
                responseObject.add("javaScriptProcessorOperative", false);
            }
        }

        // system info

        final String osName = System.getProperty("os.name");
        responseObject.add("osName", osName);
        final String osVersion = System.getProperty("os.version");
        responseObject.add("osVersion", osVersion);
        final String javaVersion = System.getProperty("java.version");
        responseObject.add("javaVersion", javaVersion);
        final String javaVendor = System.getProperty("java.vendor");
        responseObject.add("javaVendor", javaVendor);
        // Integer division drops the fraction: a max heap of 4294967296 bytes gives 4096, and
        // 1572864 bytes gives "1 MB", not 1.5.
        final String javaMaxMemory = (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + " MB";
        responseObject.add("javaMaxMemory", javaMaxMemory);

        // time
        final long systemTime = System.currentTimeMillis();
        responseObject.add("systemTime", systemTime);
        // Mixes network transit time with the offset between the client and agent clocks: if the
        // client sent 1000 and the first byte arrived at agent time 1250, the delta is 250.
        // Without pingTimestamp the default -1 makes the delta the arrival time plus one.
        final long deltaTimeMillis = firstReceivedByteTimeStamp - pingTimestamp;
        responseObject.add("deltaTimeMillis", deltaTimeMillis);

        // agent startup time
        responseObject.add("agentStartupTimeStamp", this.measuringAgentContext.getStartupTimeStamp());

        return responseObject;
    }

    /**
     * Action
     */
    private ApiV1ResponseObject actionGetAgentLog(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws IOException
    {
        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        final JsonObject agentLog = new JsonObject();

        // Capacity tells the client how many lines the in-memory log can hold, so it can judge
        // whether older lines have been dropped.
        agentLog.add("maxLogLinesCapacity", this.measuringAgentContext.getMemoryLogAdapter().getMaxMemoryLinesCapacity());

        final JsonArray logLinesArray = new JsonArray();
        // Copies every line currently held by the memory log adapter, in the order getLog returns
        // them.
        for (final String logLine : this.measuringAgentContext.getMemoryLogAdapter().getLog()) {
            logLinesArray.add(logLine);
        }
        agentLog.add("logLinesArray", logLinesArray);

        final Calendar now = Calendar.getInstance();
        // Display name of the JVM's default time zone, sent so the client can interpret the times
        // in the log lines.
        final String logTimeZone = now.getTimeZone().getDisplayName();
        agentLog.add("logTimeZone", logTimeZone);
        final String currentOSTime;
        // Locks the shared formatter for the format call only; other requests formatting the time
        // wait here.
        synchronized (sdf) {
            currentOSTime = sdf.format(new Date(System.currentTimeMillis()));
        }
        agentLog.add("currentOSTime", currentOSTime);

        responseObject.add("agentLog", agentLog);

        return responseObject;
    }

    /**
     * Thin wrapper so submissions coming through this API and callers holding only a
     * MeasuringAgentContext share the same static code.
     */
    private ApiV1ResponseObject actionSubmitNewTestjob(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws IOException
    {
        return processSubmitNewTestjob(this.measuringAgentContext, userId, inputObject);
    }
    /**
     * Works in two passes over submitFilesArray: the first checks every name and stops at the
     * first bad one, before anything is created on disk; the second creates the job directory and
     * writes the decoded files. An error set in the first pass is returned without a
     * remoteTestjobId.
     */
    public static ApiV1ResponseObject processSubmitNewTestjob(final MeasuringAgentContext measuringAgentContext, final long userId, final JsonObject inputObject) throws IOException
    {
        final HTTPdLogAdapterInterface log = measuringAgentContext.getLogAdapter();

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        // get files and check file names

        final JsonArray submitFilesArray = inputObject.get("submitFilesArray").asArray();
        for (int i = 0; i < submitFilesArray.size(); i++) {
            final JsonObject transmitFileJsonObject = submitFilesArray.get(i).asObject();
            final String fileName = transmitFileJsonObject.getString("fileName", "");
            final String subdirectoryName = transmitFileJsonObject.getString("subdirectoryName", "");
            // log
            log.message(7, "API V1 SubmitNewTestjob: File \"" + fileName + "\" received, subdirectory = \"" + subdirectoryName + "\"");
            // check file names
            if ( (fileName.compareTo(".test.properties") != 0)
                    && (fileName.compareTo(".testjob.properties") != 0)
                    && (VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false) ) {
                responseObject.setError(log, ApiV1Errors.ERROR_CODE_INVALID_FILE_OR_DIRECTORY_NAME);
                responseObject.add("fileName", fileName);
                break;
            }
            // An empty subdirectory name means the file goes into the job's root directory; only
            // non-empty names are checked.
            if (subdirectoryName.length() > 0) {
                if (VerifyBasicInput.verifyFileOrDirectoryName(subdirectoryName) == false) {
                    responseObject.setError(log, ApiV1Errors.ERROR_CODE_INVALID_FILE_OR_DIRECTORY_NAME);
                    responseObject.add("subdirectoryName", subdirectoryName);
                    break;
                }
            }
        }
        // Nothing is created unless every entry passed the first pass.
        if (responseObject.isError() == false) {
            // generate new remote test job id
            final long remoteTestjobId = InternalDataLib.generateNewRemoteTestjobId(measuringAgentContext.getMeasuringAgentProperties());

            // check / create user directories
            UserDirAndFileLib.getUserRootDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId);
            UserDirAndFileLib.getUserTestjobsTopDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId);

            // create testjob directory
            final File newTestjobDirectory = UserDirAndFileLib.createNewTestjobDirectory(measuringAgentContext, userId, remoteTestjobId);

            // store received files
            for (int i = 0; i < submitFilesArray.size(); i++) {
                final JsonObject transmitFileJsonObject = submitFilesArray.get(i).asObject();
                final String fileName = transmitFileJsonObject.getString("fileName", "");
                final String subdirectoryName = transmitFileJsonObject.getString("subdirectoryName", "");
                // Decoding happens file by file during writing, so malformed Base64 throws in the
                // middle of the second pass, after the job directory and any earlier files already
                // exist; execute answers that with a 500.
                final byte[] fileData = Base64.getDecoder().decode(transmitFileJsonObject.getString("fileDataB64", ""));

                if (subdirectoryName.length() == 0) {
                    // file at root

                    // create new file with file data
                    final String filePath = newTestjobDirectory.getPath() + File.separator + fileName;
                    // Files.write with no options creates the file or truncates an existing one,
                    // so a duplicate file name in the array leaves only the last entry's data.
                    Files.write(Paths.get(filePath), fileData);

                    // After the raw job properties file is written, it is reopened and the id, the
                    // "submitted" state and the creation time are set, overwriting any client
                    // values for those keys. A submission without a root-level job properties file
                    // gets no state and no change report.
                    if (fileName.compareTo(".testjob.properties") == 0) {
                        final TestjobProperties testjobProperties = new TestjobProperties(newTestjobDirectory);
                        testjobProperties.setProperty("remoteTestjobId", "" + remoteTestjobId);
                        testjobProperties.setProperty("testjobState", "submitted");
                        testjobProperties.setProperty("createTimeStamp", "" + System.currentTimeMillis());
                        testjobProperties.writeFile();
                        // report in state change monitor
                        measuringAgentContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);
                    }
                }
                else {
                    // file in subdirectory

                    // create new subdirectory if does not exist
                    final File newTestjobSubdirectory = new File(newTestjobDirectory.getPath() + File.separator + subdirectoryName);
                    // mkdir creates a single level, which matches the check that the subdirectory
                    // name is one plain name; an existing subdirectory is reused when several
                    // files share it.
                    if ( (newTestjobSubdirectory.exists() == false)
                            && (newTestjobSubdirectory.mkdir() == false) ) {
                        throw new IOException("Failed to create directory " + newTestjobSubdirectory.getPath());
                    }

                    // create new file with file data in subdirectory
                    final String filePath = newTestjobDirectory.getPath() + File.separator + subdirectoryName + File.separator + fileName;
                    Files.write(Paths.get(filePath), fileData);

                    // A test properties file placed in a subdirectory is also converted into a
                    // UTF-8 .testconfig.json beside it; the same file name at the root is stored
                    // but not converted.
                    if (fileName.compareTo(".test.properties") == 0) {
                        // convert test properties file of subdirectory into JSON config file
                        final TestProperties testProperties = new TestProperties(newTestjobSubdirectory);
                        // JSON config object
                        final JsonObject jsonConfigObject = testProperties.getPropertyJsonConfigObject();
                        final File jsonConfigFile = new File(newTestjobSubdirectory.getPath() + File.separator + ".testconfig.json");
                        FileUtils.writeStringToFile(jsonConfigFile, jsonConfigObject.toString(), StandardCharsets.UTF_8);
                    }
                }
            }

            // response
            responseObject.add("remoteTestjobId", remoteTestjobId);
        }
        return responseObject;
    }

    /**
     * Validates the job and its script type, starts the job's data collector process and waits for
     * it to become operative, and only then moves the job to "ready to run". Any failure returns
     * before the state is changed, so the job keeps its earlier state.
     */
    private ApiV1ResponseObject actionMakeTestjobReadyToRun(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws IOException
    {
        // -1 when the field is missing; the lookup below then yields no job.
        final long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        // check testjob
        final TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(this.measuringAgentContext, userId, remoteTestjobId);
        // A job that cannot be found for this user is answered with the invalid file or directory
        // name code here, unlike the stop, kill and suspend handlers, which use the invalid remote
        // testjob id code.
        if (testjobProperties == null) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_FILE_OR_DIRECTORY_NAME);
            return responseObject;
        }

        // check if test job script type is supported by agent
        final TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob(this.measuringAgentContext, userId, remoteTestjobId);
        // A missing scriptType reads as empty and reaches the default branch of the switch below,
        // which reports it as unsupported.
        final String scriptType = testProperties.getProperty("scriptType", "");
        // Only this script type has an extra gate: the feature must be enabled in the agent and
        // the browser type from the job's JUnit config must be in the supported list.
        if (scriptType.compareTo("Selenium4byJUnit4") == 0) {
            // is a Selenium4byJUnit4 test job
            if (this.measuringAgentContext.isSeleniumTestJobsEnabled() == true) {
                final TestPropertiesJUnitConfig jUnitConfig = new TestPropertiesJUnitConfig(testProperties.getPropertyJsonConfigObject());
                if (this.measuringAgentContext.isSeleniumWebBrowserTypeSupported(jUnitConfig.getSeleniumWebBrowserType()) == false) {
                    responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_UNSUPPORTED_SELENIUM_WEB_BROWSER_TYPE);
                    return responseObject;
                }
            }
            else {
                // selenium execution is not supported
                responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_UNSUPPORTED_SCRIPT_TYPE);
                return responseObject;
            }
        }

        // start the data collector of the job
        switch (scriptType) {
            case "PowerShellCore6":
                try {
                    startDataCollectorOSProcess(this.measuringAgentContext, userId, testjobProperties, testProperties, DataCollectorProtocolLib.PROTOCOL_TYPE_ONE_OUTPUT_FILE_PER_USER_GALNEMEX_TAILER, responseObject);
                }
                catch (final DataCollectorProcessStartException pse) {
                    // A start exception means the collector's OS process could not be launched at
                    // all.
                    responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_START_OF_DATA_COLLECTOR_PROCESS_FAILED);
                    return responseObject;
                }
                // startDataCollectorOSProcess reports connection failures and startup timeouts by
                // setting an error on responseObject instead of throwing, so the response has to
                // be checked after it returns normally.
                if (responseObject.isError() == true) {
                    return responseObject;
                }
                break;
            case "OpenJDK8Jar":
            case "OpenJDK11Jar":
            case "JUnit4":
            case "Selenium4byJUnit4":
            case "JavaScriptRhino":
                try {
                    startDataCollectorOSProcess(this.measuringAgentContext, userId, testjobProperties, testProperties, DataCollectorProtocolLib.PROTOCOL_TYPE_ONE_OUTPUT_FILE_PER_USER_GALNEMEX_TAILER, responseObject);
                }
                catch (final DataCollectorProcessStartException pse) {
                    responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_START_OF_DATA_COLLECTOR_PROCESS_FAILED);
                    return responseObject;
                }
                if (responseObject.isError() == true) {
                    return responseObject;
                }
                break;
            default:
                responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_UNSUPPORTED_SCRIPT_TYPE);
                return responseObject;
        }

        // set testjob properties of testjob to made ready to run
        testjobProperties.setProperty("testjobState", "ready to run");
        testjobProperties.writeFile();
        this.measuringAgentContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);   // report in state change monitor

        // response
        responseObject.add("testjobProperties", testjobProperties.getAsJsonObject());
        return responseObject;
    }

    /**
     * Runs the checks in a fixed order: job exists, concurrent-user and duration limits, the extra
     * user limit for one script type, the signature; then tells the collector to start its
     * protocol, launches the job through TestjobExecutor and marks it "running". An error at any
     * step returns before the state is written.
     */
    private ApiV1ResponseObject actionStartTestjob(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws IOException
    {
        // -1 when the field is missing; the lookup below then yields no job.
        final long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        // check testjob
        final TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(this.measuringAgentContext, userId, remoteTestjobId);
        if (testjobProperties == null) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_FILE_OR_DIRECTORY_NAME);
            return responseObject;
        }

        // get the script type of the test
        final TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob(this.measuringAgentContext, userId, remoteTestjobId);
        final String scriptType = testProperties.getProperty("scriptType", "");

        // check limits
        if ( (this.measuringAgentContext.getLimitMaxUsersPerJob() != -1)
                && (testjobProperties.getPropertyAsLong("testjobConcurrentUsers", -1) > this.measuringAgentContext.getLimitMaxUsersPerJob()) ) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_LIMIT_MAX_USERS_PER_JOB_EXCEEDED);
            return responseObject;
        }
        // Same pattern for duration: with a limit of 3600 seconds, a job whose
        // testjobMaxTestDuration is 7200 is refused.
        if ( (this.measuringAgentContext.getLimitMaxJobDurationSeconds() != -1)
                && (testjobProperties.getPropertyAsLong("testjobMaxTestDuration", -1) > this.measuringAgentContext.getLimitMaxJobDurationSeconds()) ) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_LIMIT_MAX_JOB_DURATION_EXCEEDED);
            return responseObject;
        }
        // This script type has its own user limit, checked after the general one, so the stricter
        // of the two applies; it uses the same error code.
        if ( (scriptType.compareTo("Selenium4byJUnit4") == 0)
                && (this.measuringAgentContext.getSeleniumLimitMaxUsersPerJob() != -1)
                && (testjobProperties.getPropertyAsLong("testjobConcurrentUsers", -1) > this.measuringAgentContext.getSeleniumLimitMaxUsersPerJob()) ) {
            // Selenium test job with too many concurrent users
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_LIMIT_MAX_USERS_PER_JOB_EXCEEDED);
            return responseObject;
        }

        // check test job signature
        try {
            // The job properties must verify against the fixed key string embedded here. A false
            // result is a normal error response; an exception during verification is rethrown
            // unchecked and becomes a 500 in execute.
            if (testjobProperties.verifySignature("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAosyZEhUAzYStCK6yvrNCMO53gNIHW7QWTfq+JxGY9ZbcaBbc+NLlkyA1BQyxZ8LOUkCSahdQCdSDCoyuNAbh/aPTLIeLwgtAdcbFCQLztFRVnrcD90ejXenQeoARfe5pj5iV1OjJxUx770p4QyYeOdISW5/0HZl8EE4bjtAMppLH4Dbfv38QZo/lMbpxzDda0sBGq8loDKG00FRDUzYQTG+R43nGCt7BsPGaSAzmBuFrsWiGrExNwShQMPtB8LWJcyPm1cQSYzDFp3mojm40BJk42hHfaa5A1UqHvzPmNZSsUoLLsPtxcMhYau4A5u3G1Nyw2ECOgiIadzhQqtE18QIDAQAB") == false) {
                responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_TESTJOB_SIGNATURE);
                return responseObject;
            }
        }
        catch (final Exception ex) {
            throw new RuntimeException("Error at verify signature", ex);
        }

        // execute the job
        switch (scriptType) {
            case "PowerShellCore6":
                try {
                    dataCollectorStartProtocol(this.measuringAgentContext, userId, remoteTestjobId);
                }
                catch (final Exception ex) {
                    this.log.message(9, "Failed to trigger the data collector to start the protocol. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex);
                    responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_START_TESTJOB_FAILED);
                    return responseObject;
                }
                break;
            case "OpenJDK8Jar":
            case "OpenJDK11Jar":
            case "JUnit4":
            case "Selenium4byJUnit4":
            case "JavaScriptRhino":
                try {
                    dataCollectorStartProtocol(this.measuringAgentContext, userId, remoteTestjobId);
                }
                catch (final Exception ex) {
                    this.log.message(9, "Failed to trigger the data collector to start the protocol. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex);
                    responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_START_TESTJOB_FAILED);
                    return responseObject;
                }
                break;
            default:
                responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_UNSUPPORTED_SCRIPT_TYPE);
                return responseObject;
        }
        // Built with the job's already loaded property objects; any exception from startTestjob is
        // logged and reported as a start failure with the state left unchanged.
        final TestjobExecutor testjobExecutor = new TestjobExecutor(userId, remoteTestjobId, testjobProperties, testProperties, this.measuringAgentContext);
        try {
            testjobExecutor.startTestjob();
        }
        catch (final Exception ex) {
            this.log.message(9, "Failed to start test job id = " + remoteTestjobId + " for user id = " + userId, ex);
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_START_TESTJOB_FAILED);
            return responseObject;
        }

        // set testjob properties of testjob to running
        testjobProperties.setProperty("testjobState", "running");
        testjobProperties.writeFile();
        this.measuringAgentContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);   // report in state change monitor

        // response
        responseObject.add("testjobProperties", testjobProperties.getAsJsonObject());
        return responseObject;
    }

    /**
     * Forwards a title, color and text to the job's running data collector. The job's existence is
     * not checked first; a missing port file makes the FileReader throw, which execute answers
     * with a 500. On success the response carries no fields.
     */
    private ApiV1ResponseObject actionSetTestResultAnnotation(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws Exception
    {
        final long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
        final String annotationTitle = inputObject.getString("annotationTitle", "");
        final String annotationColor = inputObject.getString("annotationColor", "");
        final String annotationText = inputObject.getString("annotationText", "");

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        // get data collector port connect data
        final File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
        // The port file sits in the job's output subdirectory; getCanonicalPath resolves the
        // directory path before the file name is appended.
        final File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
        BufferedReader bin = null;
        try {
            bin = new BufferedReader(new FileReader(portFile));
            final String line = bin.readLine();
            // Only the first line is read; a non-numeric first line throws NumberFormatException,
            // and an empty file gives a null line, which valueOf also rejects.
            final int dataCollectorPort = Integer.valueOf(line);

            final DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
            // Connects to the loopback address only, with the arguments 15 and 60 passed to the
            // connection.
            final DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId, connectData, 15, 60);
            // set test result annotation
            dataCollectorConnection.setTestResultAnnotation(annotationTitle, annotationColor, annotationText);
        }
        finally {
            // The reader is closed even when connecting to or calling the collector fails, since
            // the finally block runs on every exit.
            if (bin != null) {
                bin.close();
            }
        }

        return responseObject;
    }

    private ApiV1ResponseObject actionGetTestResultAnnotations(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws Exception
    {
        // Same port-file lookup and connection as the set handler; the collector's annotations are
        // returned under testResultAnnotations.
        final long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        // get data collector port connect data
        final File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
        final File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
        BufferedReader bin = null;
        try {
            bin = new BufferedReader(new FileReader(portFile));
            final String line = bin.readLine();
            final int dataCollectorPort = Integer.valueOf(line);

            final DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
            final DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId, connectData, 15, 60);
            // get test result annotations
            responseObject.add("testResultAnnotations", dataCollectorConnection.getTestResultAnnotations());
        }
        finally {
            if (bin != null) {
                bin.close();
            }
        }

        return responseObject;
    }

    private ApiV1ResponseObject actionAddTestResultAnnotationUserEvent(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws Exception
    {
        final long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
        // eventText defaults to empty when absent and is passed on to the collector unchanged.
        final String eventText = inputObject.getString("eventText", "");

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        // get data collector port connect data
        final File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
        final File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
        BufferedReader bin = null;
        try {
            bin = new BufferedReader(new FileReader(portFile));
            final String line = bin.readLine();
            final int dataCollectorPort = Integer.valueOf(line);

            final DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
            final DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId, connectData, 15, 60);
            // add test result user event
            responseObject.add("testResultAnnotationEvent", dataCollectorConnection.addTestResultAnnotationUserEvent(eventText));
        }
        finally {
            if (bin != null) {
                bin.close();
            }
        }

        return responseObject;
    }

    private ApiV1ResponseObject actionDeleteTestResultAnnotationUserEvent(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws Exception
    {
        final long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
        // eventId defaults to -1 when absent and is passed to the collector unchanged; what the
        // collector does with -1 is up to it.
        final int eventId = inputObject.getInt("eventId", -1);

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        // get data collector port connect data
        final File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
        final File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
        BufferedReader bin = null;
        try {
            bin = new BufferedReader(new FileReader(portFile));
            final String line = bin.readLine();
            final int dataCollectorPort = Integer.valueOf(line);

            final DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
            // Passes 30 as the last connection argument where the other annotation calls pass 60.
            final DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId, connectData, 15, 30);
            // delete test result annotation
            responseObject.add("testResultAnnotations", dataCollectorConnection.deleteTestResultAnnotationUserEvent(eventId));
        }
        finally {
            if (bin != null) {
                bin.close();
            }
        }

        return responseObject;
    }

    /**
     * Suspends or resumes a running job by creating or deleting a flag file in its output
     * subdirectory; this handler signals no process itself. A missing suspend field reads as false
     * and is treated as a resume.
     */
    private ApiV1ResponseObject actionSuspendResumeTestjob(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws IOException
    {
        final long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
        final boolean suspend = inputObject.getBoolean("suspend", false);

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        // check testjob
        final TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(this.measuringAgentContext, userId, remoteTestjobId);
        if (testjobProperties == null) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        // check if action is valid for current testjob state
        final String testjobState = testjobProperties.getProperty("testjobState", "");
        // Only a job in the "running" state can be suspended or resumed; the state is read from
        // the job properties file, so any other value, including empty, is refused.
        if (testjobState.compareTo("running") != 0) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_ACTION_FOR_TESTJOB_STATE);
            return responseObject;
        }

        // read test job to get the script type
        final TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob(this.measuringAgentContext, userId, remoteTestjobId);

        // check testjob out subdirectory
        final File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
        // The flag file lives in the output subdirectory, so a job without one is reported as an
        // invalid id.
        if (testjobOutSubDirectory.exists() == false) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        // create or remove the suspend flag file
        final String scriptType = testProperties.getProperty("scriptType", "");
        // The first case label falls through into the shared block, so every listed script type is
        // handled the same way; any other type is refused.
        switch (scriptType) {
            case "PowerShellCore6":
                // powershell script
            case "OpenJDK8Jar":
            case "OpenJDK11Jar":
            case "JUnit4":
            case "Selenium4byJUnit4":
            case "JavaScriptRhino":
                // Suspension is represented only by this file's presence in the output
                // subdirectory.
                final File suspendTestjobFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "GALNEMEX_Action_SuspendTest.txt");
                if (suspend == true) {
                    try {
                        // touch creates the file or updates its modification time, so a repeated
                        // suspend leaves the job suspended and only adds another annotation event.
                        org.apache.commons.io.FileUtils.touch(suspendTestjobFile);

                        // add test result annotation system event
                        try {
                            // The annotation is best effort: a failure to reach the collector is
                            // logged but does not turn the suspend into an error.
                            addTestResultAnnotationSystemEvent(this.measuringAgentContext, userId, remoteTestjobId, "Suspend Job triggered");
                        }
                        catch (final Exception ex) {
                            this.log.message(9, "Failed to add test result annotation for user id = " + userId + ", remote testjob id = " + remoteTestjobId, ex);
                        }
                    }
                    catch (final IOException ie) {
                        // Only a failure to create the flag file makes the suspend fail.
                        responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_SUSPEND_TESTJOB_FAILED);
                    }
                }
                else {
                    // Resuming a job that is not suspended does nothing: no error is set and no
                    // annotation is added.
                    if (suspendTestjobFile.exists() == true) {
                        // A failed delete leaves the job suspended and is reported as a resume
                        // failure; the annotation is only added after a successful delete.
                        if (suspendTestjobFile.delete() == false) {
                            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_RESUME_TESTJOB_FAILED);
                        }
                        else {
                            // add test result annotation system event
                            try {
                                addTestResultAnnotationSystemEvent(this.measuringAgentContext, userId, remoteTestjobId, "Resume Job triggered");
                            }
                            catch (final Exception ex) {
                                this.log.message(9, "Failed to add test result annotation for user id = " + userId + ", remote testjob id = " + remoteTestjobId, ex);
                            }
                        }
                    }
                }
                break;
            default:
                responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_UNSUPPORTED_SCRIPT_TYPE);
                return responseObject;
        }

        return responseObject;
    }

    /**
     * Stops a running job by writing an abort flag file in its output subdirectory; the job's
     * state is not changed here, and the flag file's effect is outside this method.
     */
    private ApiV1ResponseObject actionStopTestjob(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws IOException
    {
        final long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        // check testjob
        final TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(this.measuringAgentContext, userId, remoteTestjobId);
        if (testjobProperties == null) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        // check if action is valid for current testjob state
        final String testjobState = testjobProperties.getProperty("testjobState", "");
        // Like suspend, only a "running" job can be stopped; the same state check and output
        // subdirectory check apply.
        if (testjobState.compareTo("running") != 0) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_ACTION_FOR_TESTJOB_STATE);
            return responseObject;
        }

        // read test job to get the script type
        final TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob(this.measuringAgentContext, userId, remoteTestjobId);

        // check testjob out subdirectory
        final File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
        if (testjobOutSubDirectory.exists() == false) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        // stop the job
        final String scriptType = testProperties.getProperty("scriptType", "");
        // The first case label falls through, so every listed script type writes the same flag
        // file; any other type is refused.
        switch (scriptType) {
            case "PowerShellCore6":
                // powershell script
            case "OpenJDK8Jar":
            case "OpenJDK11Jar":
            case "JUnit4":
            case "Selenium4byJUnit4":
            case "JavaScriptRhino":
                // create stop test job flag file in testjob out subdirectory
                final File stopTestjobFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "GALNEMEX_Action_AbortTest.txt");
                FileWriter fw = null;
                try {
                    // FileWriter replaces any existing flag file, so repeated stops just rewrite
                    // the same text.
                    fw = new FileWriter(stopTestjobFile);
                    fw.write("Testjob aborted by action");

                    // add test result annotation system event
                    try {
                        // A failed annotation is only logged and does not change the result; only
                        // a failure to write the flag file is reported as a stop failure.
                        addTestResultAnnotationSystemEvent(this.measuringAgentContext, userId, remoteTestjobId, "Stop Job triggered");
                    }
                    catch (final Exception ex) {
                        this.log.message(9, "Failed to add test result annotation for user id = " + userId + ", remote testjob id = " + remoteTestjobId, ex);
                    }
                }
                catch (final Exception ex) {
                    this.log.message(9, "Failed to create stop test job file. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex);
                    responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_STOP_TESTJOB_FAILED);
                    return responseObject;
                }
                finally {
                    // The writer is closed on every exit path, including the early return in the
                    // catch block.
                    if (fw != null) {
                        fw.close();
                    }
                }
                break;
            default:
                responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_UNSUPPORTED_SCRIPT_TYPE);
                return responseObject;
        }

        return responseObject;
    }

    /**
     * Kills every OS process the sanity map records for this user's job, removes them from the
     * map, marks a killed collector as stopped, and moves the job to "execution failed". Only a
     * running job can be killed.
     */
    private ApiV1ResponseObject actionKillTestjob(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws IOException
    {
        final long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        // check testjob
        TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(this.measuringAgentContext, userId, remoteTestjobId);
        if (testjobProperties == null) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        // check if action is valid for current testjob state
        final String testjobState = testjobProperties.getProperty("testjobState", "");
        if (testjobState.compareTo("running") != 0) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_ACTION_FOR_TESTJOB_STATE);
            return responseObject;
        }

        // kill all alive PIDs of remote testjob id
        final ArrayList<Long> alivePids = this.measuringAgentContext.getOsUserProcessSanityMap().getAllPidsOfRemoteTestjobId(userId, remoteTestjobId);
        alivePids.forEach((pid) -> {
            // Each pid is looked up again; a pid whose entry is gone by now is skipped without
            // error.
            final OSUserProcessSanityMapEntry sanityMapEntry = this.measuringAgentContext.getOsUserProcessSanityMap().getProcessInfo(pid);
            if (sanityMapEntry != null) {
                final ProcessHandle processHandle = sanityMapEntry.getProcessHandle();
                if (processHandle != null) {
                    // destroyForcibly asks the OS to end the process at once, without a chance to
                    // clean up; the log line records its pid and command.
                    processHandle.destroyForcibly();
                    this.log.message(7, "Process killed. PID = " + processHandle.pid() + " | " + processHandle.info().command());
                }
                // remove info from process sanity map
                this.measuringAgentContext.getOsUserProcessSanityMap().removeProcess(pid);
                // if it was the data collector of the test job, update its state file
                if (sanityMapEntry.getProcessType() == OSUserProcessSanityMapEntry.OS_PROCESS_TYPE_EXECUTE_DATA_COLLECTOR) {
                    try {
                        final DataCollectorCurrentStateFile currentStateFile = new DataCollectorCurrentStateFile(this.measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
                        if (currentStateFile.exists() == true) {
                            currentStateFile.updateCollectorState(DataCollectorCurrentStateFile.COLLECTOR_STATE_OS_PROCESS_STOPPED);
                        }
                    }
                    catch (final IOException ie) {
                        this.log.message(9, "Failed to update data collector state file for user id = " + userId + ", remote testjob id = " + remoteTestjobId, ie);
                    }
                }
            }
        });

        // set permanently to state error
        testjobProperties = UserDirAndFileLib.getTestjobOfUser(this.measuringAgentContext, userId, remoteTestjobId);
        if (testjobProperties.getProperty("testjobState", "").compareTo("execution failed") != 0) {
            testjobProperties.setProperty("testjobState", "execution failed");
            testjobProperties.writeFile();
            this.measuringAgentContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);   // report in state change monitor
        }

        return responseObject;
    }

    /**
     * Returns each of the user's jobs with its job properties and test properties. The user's
     * directories are created first, so listing also prepares them for a user who has not
     * submitted anything yet.
     */
    private ApiV1ResponseObject actionGetAllTestjobsOfUser(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws IOException
    {
        // create user directories
        UserDirAndFileLib.getUserRootDirectory(this.measuringAgentContext.getMeasuringAgentProperties(), userId);
        UserDirAndFileLib.getUserTestjobsTopDirectory(this.measuringAgentContext.getMeasuringAgentProperties(), userId);

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        final JsonArray resultArray = new JsonArray();
        final TestjobProperties[] allTestjobsProperties = UserDirAndFileLib.getAllTestjobsOfUser(this.measuringAgentContext, userId);
        for (final TestjobProperties testjobProperties : allTestjobsProperties) {
            final JsonObject jsonObject = new JsonObject();
            jsonObject.add("testjobProperties", testjobProperties.getAsJsonObject());
            // The id stored in each job's properties is used to load its test properties; -1 when
            // that property is missing.
            final long remoteTestjobId = testjobProperties.getPropertyAsLong("remoteTestjobId", -1);
            final TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob(this.measuringAgentContext, userId, remoteTestjobId);
            jsonObject.add("testProperties", testProperties.getAsJsonObject());
            resultArray.add(jsonObject);
        }
        responseObject.add("allTestjobsArray", resultArray);

        return responseObject;
    }

    /**
     * Stops the job's data collector first, which can block for about 21 seconds while waiting for
     * it to exit, then deletes the whole job directory tree. A delete failure is logged and
     * reported; an IOException from the stop step propagates to execute.
     */
    private ApiV1ResponseObject actionDeleteTestjobOfUser(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws IOException
    {
        final long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        // stop data collector first
        stopDataCollectorOSProcess(this.measuringAgentContext, userId, remoteTestjobId);

        // delete testjob directory and sub-directories
        try {
            UserDirAndFileLib.deleteRecursivelyTestjob(this.measuringAgentContext, userId, remoteTestjobId);
        }
        catch (final IOException ie) {
            this.log.message(9, "Failed to delete test job for user id = " + userId + ", remote testjob id = " + remoteTestjobId, ie);
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_DELETE_OF_DIRECTORY_FAILED);
        }

        return responseObject;
    }

    /**
     * Deletes each listed job in turn with the same stop-then-delete steps as the single delete,
     * so each id can add up to about 21 seconds of waiting. Failures are collected per job and the
     * response never carries an error code.
     */
    private ApiV1ResponseObject actionDeleteMultipleTestjobsOfUser(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws IOException
    {
        // A missing remoteTestjobIdsArray makes asArray throw, which execute turns into a 500
        // response.
        final JsonArray remoteTestjobIdsArray = inputObject.get("remoteTestjobIdsArray").asArray();

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();
        int numTestjobsDeletedSuccessful = 0;
        final JsonArray testjobDeleteFailedArray = new JsonArray();

        // for each test job of array, delete directory
        for (final JsonValue jsonValue : remoteTestjobIdsArray) {
            // A non-number entry makes asLong throw and ends the request with a 500, after the
            // jobs before it in the array have already been deleted.
            final long remoteTestjobId = jsonValue.asLong();

            // stop data collector first
            stopDataCollectorOSProcess(this.measuringAgentContext, userId, remoteTestjobId);

            // delete testjob directory and sub-directories
            try {
                UserDirAndFileLib.deleteRecursivelyTestjob(this.measuringAgentContext, userId, remoteTestjobId);
                numTestjobsDeletedSuccessful++;
            }
            catch (final IOException ie) {
                // With three ids of which the second fails, the response holds a count of 2 and
                // one failure entry carrying that id and the exception message.
                this.log.message(9, "Failed to delete test job for user id = " + userId + ", remote testjob id = " + remoteTestjobId, ie);
                final JsonObject o = new JsonObject();
                o.add("remoteTestjobId", remoteTestjobId);
                o.add("errorMessage", ie.getMessage());
                testjobDeleteFailedArray.add(o);
            }
        }
        responseObject.add("numTestjobsDeletedSuccessful", numTestjobsDeletedSuccessful);
        responseObject.add("testjobDeleteFailedArray", testjobDeleteFailedArray);

        return responseObject;
    }

    /**
     * Lists the user's processes that the sanity map reports as alive, each converted with
     * toJsonObject(false).
     */
    private ApiV1ResponseObject actionGetAllProcessesOfUser(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws IOException
    {
        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        final ArrayList<OSUserProcessSanityMapEntry> allUserProcessesList = this.measuringAgentContext.getOsUserProcessSanityMap().getAllAliveProcessesOfUser(userId);
        final JsonArray jsonArray = new JsonArray();
        for (final OSUserProcessSanityMapEntry processMapEntry : allUserProcessesList) {
            jsonArray.add(processMapEntry.toJsonObject(false));
        }

        responseObject.add("allProcessesOfUser", jsonArray);

        return responseObject;
    }

    private ApiV1ResponseObject actionGetProcessInfoOfUser(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws IOException
    {
        // pid defaults to -1; the lookup is scoped to this user, so a pid belonging to another
        // user is treated like an unknown one.
        final long pid = inputObject.getLong("pid", -1);

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        final OSUserProcessSanityMapEntry processSanityMapEntry = this.measuringAgentContext.getOsUserProcessSanityMap().getProcessInfoOfUser(userId, pid);
        if (processSanityMapEntry == null) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_OS_PROCESS_PID);
            return responseObject;
        }

        responseObject.add("processInfo", processSanityMapEntry.toExtendedJsonObject(false));

        return responseObject;
    }

    private ApiV1ResponseObject actionKillProcessOfUser(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject)
    {
        final long pid = inputObject.getLong("pid", -1);

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        // The kill is scoped to this user through the sanity map; a false result, whatever its
        // cause, becomes the kill-failed error.
        final boolean processWasKilled = this.measuringAgentContext.getOsUserProcessSanityMap().killProcessOfUser(userId, pid);
        if (processWasKilled == false) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_KILL_OS_PROCESS_FAILED);
            return responseObject;
        }

        return responseObject;
    }

    /**
     * Returns one job's properties. Both the job directory and its properties file must exist;
     * either missing yields the invalid id error.
     */
    private ApiV1ResponseObject getTestjobProperties(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws IOException
    {
        final long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        final File testjobDirectory = UserDirAndFileLib.getTestjobDirectoryById(this.measuringAgentContext, userId, remoteTestjobId);
        if (testjobDirectory.exists() == false) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        final TestjobProperties testjobProperties = new TestjobProperties(testjobDirectory);
        if (testjobProperties.fileExists() == false) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }

        responseObject.add("testjobProperties", testjobProperties.getAsJsonObject());

        return responseObject;
    }

    /**
     * Lists the plain files in a job's output subdirectory with size, modification time and a MIME
     * type derived from the file name. The job directory must exist; subdirectories inside the
     * output directory are skipped.
     */
    private ApiV1ResponseObject getTestjobOutDirectoryFilesInfo(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws IOException
    {
        final long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        if (UserDirAndFileLib.getTestjobDirectoryById(this.measuringAgentContext, userId, remoteTestjobId).exists() == false) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }
        final File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);

        // get all files of out/ sub-directory and order by file name
        final HashMap<String, File> fileNamesMap = new HashMap<>();
        // listFiles returns entries in no guaranteed order, which is why they are collected and
        // sorted below.
        final File[] files = testjobOutSubDirectory.listFiles();
        for (final File file : files) {
            if ((file != null) && (file.isDirectory() == false)) {
                fileNamesMap.put(file.getName(), file);
            }
        }
        final ArrayList<String> fileNamesList = new ArrayList<>(fileNamesMap.keySet());
        // Sorting ignores case, so "b.txt" and "A.log" come out as "A.log", "b.txt".
        fileNamesList.sort(String.CASE_INSENSITIVE_ORDER);

        final JsonArray filesInfoArray = new JsonArray();
        for (final String fileName : fileNamesList) {
            final JsonObject o = new JsonObject();
            o.add("fileName", fileName);
            o.add("fileSize", fileNamesMap.get(fileName).length());
            o.add("lastModified", fileNamesMap.get(fileName).lastModified());
            // The MIME type is chosen by HTTPdMimeType from the file name alone; the file content
            // is not inspected.
            o.add("mimeType", HTTPdMimeType.getMimeType(fileName));
            filesInfoArray.add(o);
        }
        responseObject.add("filesInfoArray", filesInfoArray);

        return responseObject;
    }

    /**
     * Returns one file from a job's output subdirectory as Base64 text. The name must pass the
     * same check as submitted names before any path is built from it.
     */
    private ApiV1ResponseObject getFileOfTestjobOutDirectory(final QAHTTPdContext httpdContext, final String ipRemoteAddress, final long userId, final JsonObject inputObject) throws IOException
    {
        final long remoteTestjobId = inputObject.getLong("remoteTestjobId", -1);
        final String fileName = inputObject.getString("fileName", "");

        final ApiV1ResponseObject responseObject = new ApiV1ResponseObject();

        // verify correct input
        if (VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_FILE_OR_DIRECTORY_NAME);
            return responseObject;
        }

        // The job directory must exist before the output subdirectory path is derived.
        if (UserDirAndFileLib.getTestjobDirectoryById(this.measuringAgentContext, userId, remoteTestjobId).exists() == false) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_REMOTE_TESTJOB_ID);
            return responseObject;
        }
        final File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);

        // check if file exists
        final File outFile = new File(testjobOutSubDirectory.getPath() + File.separator + fileName);
        // A missing file is reported with the file-name error code rather than the job id code.
        if (outFile.exists() == false) {
            responseObject.setError(this.log, ApiV1Errors.ERROR_CODE_INVALID_FILE_OR_DIRECTORY_NAME);
            return responseObject;
        }

        // get file content
        final String fileContentB64 = Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(outFile));
        responseObject.add("fileContentB64", fileContentB64);

        return responseObject;
    }

    /**
     * Marks the collector state as awaiting start, launches the collector process, connects to it
     * on the loopback port and polls once per second until it reports startup completed.
     * Connection failures and a 60 second timeout destroy the process and are reported through
     * responseObject, not thrown; only process start failures and IOExceptions reach the caller as
     * exceptions.
     */
    public static void startDataCollectorOSProcess(final MeasuringAgentContext measuringAgentContext,
                                                   final long userId,
                                                   final TestjobProperties testjobProperties,
                                                   final TestProperties testProperties,
                                                   final int dataCollectorProtocolType,
                                                   final ApiV1ResponseObject responseObject) throws DataCollectorProcessStartException, IOException
    {
        final HTTPdLogAdapterInterface log = measuringAgentContext.getHttpdContext().getLogAdapter();

        final long remoteTestjobId = testjobProperties.getPropertyAsLong("remoteTestjobId", -1);

        // reset data collector current state file
        final DataCollectorCurrentStateFile currentStateFile = new DataCollectorCurrentStateFile(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
        // The state file is reset before the process starts, so a state left from an earlier run
        // of the same job is not read as current.
        currentStateFile.updateCollectorState(DataCollectorCurrentStateFile.COLLECTOR_STATE_OS_PROCESS_START_AWAIT);

        // start data collector OS process
        final DataCollectorProcess dataCollectorProcess = new DataCollectorProcess(measuringAgentContext, userId, testjobProperties, testProperties, dataCollectorProtocolType);
        final Process osProcess = dataCollectorProcess.startOSProcess();
        // The port is the one the new DataCollectorProcess was set up with, not the one in the
        // port file read by the other helpers.
        final DataCollectorConnectData dataCollectorConnectData = new DataCollectorConnectData("127.0.0.1", dataCollectorProcess.getDataCollectorServicePort());
        DataCollectorConnection dataCollectorConnection;
        try {
            // Connects with the arguments 5 and 10, smaller than the 15 and 60 used by the
            // annotation calls; failure here ends the start immediately instead of entering the
            // polling loop.
            dataCollectorConnection = new DataCollectorConnection(userId, dataCollectorConnectData, 5, 10);
        }
        catch (final Exception ex) {
            // destroy OS process of data collector
            log.message(9, "DataCollectorProcess destroyed. PID = " + osProcess.pid() + ". Reason = " + ApiV1Errors.getErrorText(ApiV1Errors.ERROR_CODE_INITIALIZING_DATA_COLLECTOR_API_FAILED));
            // destroy asks the process to terminate normally, unlike destroyForcibly in the kill
            // handler.
            osProcess.destroy();
            responseObject.setError(log, ApiV1Errors.ERROR_CODE_INITIALIZING_DATA_COLLECTOR_API_FAILED);
            return;
        }

        // wait for startup completed
        final long maxWaitMillis = 60000L;
        final long startWait = System.currentTimeMillis();
        boolean startupCompleted = false;
        while (true) {
            try {
                // Once the collector has reported startup completed the check is not repeated, and
                // the next test leaves the loop.
                if (startupCompleted == false) {
                    final JsonObject jsonResponseObject = dataCollectorConnection.checkStartupCompleted();
                    startupCompleted = jsonResponseObject.getBoolean("startupCompleted", false);
                }
                if (startupCompleted == true) {
                    break;
                }
                // One-second pause between checks, so the collector is asked at most about 60
                // times.
                Thread.currentThread().sleep(1000);
            }
            catch (final Exception ex) {
                // do sleep and try again later
            }
            // Measured from before the first check; after 60 seconds without a completed startup
            // the process is destroyed and the timeout error is set.
            if (System.currentTimeMillis() - startWait > maxWaitMillis) {
                // destroy OS process of data collector
                log.message(9, "DataCollectorProcess destroyed. PID = " + osProcess.pid() + ". Reason = " + ApiV1Errors.getErrorText(ApiV1Errors.ERROR_CODE_DATA_COLLECTOR_API_INOPERATIVE));
                osProcess.destroy();
                responseObject.setError(log, ApiV1Errors.ERROR_CODE_DATA_COLLECTOR_API_INOPERATIVE);
                return;
            }
        }

        // OK
        log.message(7, "DataCollectorProcess operative. PID = " + osProcess.pid());
    }

    /**
     * Reads the collector's port from the job's port file and asks the collector to start its
     * protocol. Every failure, including a missing port file or a non-numeric port, propagates to
     * the caller, which reports it as a start failure.
     */
    public static void dataCollectorStartProtocol(final MeasuringAgentContext measuringAgentContext, final long userId, final long remoteTestjobId) throws Exception
    {
        // get data collector port connect data
        File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
        File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
        BufferedReader bin = null;
        try {
            bin = new BufferedReader(new FileReader(portFile));
            String line = bin.readLine();
            int dataCollectorPort = Integer.valueOf(line);

            DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
            DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId, connectData, 15, 60);
            // start protocol
            dataCollectorConnection.startProtocol();
        }
        finally {
            if (bin != null) {
                bin.close();
            }
        }
    }

    /**
     * Stops a job's data collector if its state file suggests the process exists: asks it to
     * terminate through its API, then polls the state file once per second until it reads stopped,
     * waiting two more seconds after that. No state file, or one that cannot be read, means there
     * is nothing to stop and the method returns at once.
     */
    public static void stopDataCollectorOSProcess(final MeasuringAgentContext measuringAgentContext, final long userId, final long remoteTestjobId) throws IOException
    {
        final HTTPdLogAdapterInterface log = measuringAgentContext.getHttpdContext().getLogAdapter();

        final DataCollectorCurrentStateFile currentStateFile;
        try {
            // get current state file
            currentStateFile = new DataCollectorCurrentStateFile(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
            if (currentStateFile.exists() == false) {
                return;
            }
        }
        catch (final IOException ex) {
            // failed to read current state file
            return;
        }

        // check if data collector OS process exists
        final boolean dataCollectorOSProcessExists = DataCollectorCurrentStateFile.estimateIfOSProcessExists(currentStateFile.getCollectorState());
        // estimateIfOSProcessExists decides from the stored state alone whether a process is
        // expected; when it says no, nothing is sent and no waiting happens.
        if (dataCollectorOSProcessExists == true) {
            // get data collector port connect data
            final File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
            final File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
            BufferedReader bin = null;
            try {
                bin = new BufferedReader(new FileReader(portFile));
                final String line = bin.readLine();
                final int dataCollectorPort = Integer.valueOf(line);

                final DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
                final DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId, connectData, 15, 20);
                // stop data collector OS process
                dataCollectorConnection.terminateProcess();
            }
            catch (final Exception ex) {
                log.message(9, "Failed to stop the data collector OS process by API call", ex);
            }
            finally {
                if (bin != null) {
                    bin.close();
                }
            }

            // wait 20 seconds for OS process to terminate
            int waitSeconds = 0;
            while (true) {
                try {
                    Thread.currentThread().sleep(1000);
                }
                catch (final InterruptedException ie) {
                    // An interrupt ends the wait early without logging and leaves the process
                    // state unknown to the caller.
                    return;
                }

                // The counter is increased before the test: after each of the first 20 one-second
                // sleeps the state is checked, and after the 21st sleep the method logs and gives
                // up, about 21 seconds in total.
                if (++waitSeconds > 20) {
                    log.message(9, "Failed to trigger the data collector OS process to terminate itself");
                    return;
                }
                // Polls currentStateFile for its collector state on each pass; once it reads
                // stopped, two more seconds are allowed for the OS process to exit before
                // returning.
                if (currentStateFile.getCollectorState() == DataCollectorCurrentStateFile.COLLECTOR_STATE_OS_PROCESS_STOPPED) {
                    // sleep 2 seconds more - then OS process should be terminated
                    try {
                        Thread.currentThread().sleep(2000);
                    }
                    catch (final InterruptedException ie) {
                        return;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Adds a system event to the job's test result annotations through the collector reached via
     * the port file and returns the collector's reply. Exceptions propagate; the suspend, resume
     * and stop handlers catch them and only log.
     */
    public static JsonObject addTestResultAnnotationSystemEvent(final MeasuringAgentContext measuringAgentContext,
                                                                final long userId,
                                                                final long remoteTestjobId,
                                                                final String eventText) throws Exception
    {
        // get data collector port connect data
        final File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
        final File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
        BufferedReader bin = null;
        try {
            bin = new BufferedReader(new FileReader(portFile));
            final String line = bin.readLine();
            final int dataCollectorPort = Integer.valueOf(line);

            final DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
            final DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId, connectData, 15, 60);
            // add test result annotation system event
            return dataCollectorConnection.addTestResultAnnotationSystemEvent(eventText);
        }
        finally {
            if (bin != null) {
                bin.close();
            }
        }
    }

    /**
     * Same port-file lookup and connection as the other annotation helpers, but sends a cluster
     * job event with an event id chosen by the caller and returns the collector's reply; failures
     * propagate to the caller.
     */
    public static JsonObject addClusterJobAnnotationSystemEvent(final MeasuringAgentContext measuringAgentContext,
                                                                final long userId,
                                                                final long remoteTestjobId,
                                                                final int eventId,
                                                                final String eventText) throws Exception
    {
        // get data collector port connect data
        final File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
        final File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
        BufferedReader bin = null;
        try {
            bin = new BufferedReader(new FileReader(portFile));
            final String line = bin.readLine();
            final int dataCollectorPort = Integer.valueOf(line);

            final DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
            final DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId, connectData, 15, 60);
            // report cluster job event
            return dataCollectorConnection.addClusterJobAnnotationSystemEvent(eventId, eventText);
        }
        finally {
            if (bin != null) {
                bin.close();
            }
        }
    }
}
