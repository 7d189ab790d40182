/*
 * Serves a POST-only internal JSON API for the data collector. Each request refreshes the log
 * adapter and the shared DataCollectorContext from the httpd context, parses the JSON body through
 * InternalApiWebletLib and dispatches on its action string to one private handler. Each handler
 * returns an InternalApiResponseObject, which is printed as the response body. Handlers start and
 * stop the protocol adapter, read and change test result annotations, finish the run by writing
 * the test result JSON file, or schedule process termination. Failures that a handler catches
 * become an error code in the response; anything that escapes a handler becomes HTTP status 500.
 */
package com.galnemex.measuringagent.datacollector.internalapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.measuringagent.datacollector.DataCollectorContext;
import com.galnemex.measuringagent.datacollector.DataCollectorCurrentStateFile;
import com.galnemex.measuringagent.datacollector.DataCollectorTerminateThread;
import com.galnemex.measuringagent.product.UserDirAndFileLib;
import com.galnemex.server.product.MonitoringJobProperties;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestResult;
import com.galnemex.server.product.TestResultAnnotationEvent;
import com.galnemex.server.product.TestResultAnnotations;
import com.galnemex.server.product.TestResultMeasuredError;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.tools.lib.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;

import com.eclipsesource.json.JsonObject;

import org.apache.commons.io.FileUtils;

public class InternalApi implements HTTPdWebletInterface {
    /**
     * Each constant is compared, by exact and case-sensitive match, with the action value from the
     * request to pick a handler.
     */
    public static final String ACTION_PING = "ping";
    public static final String ACTION_CHECK_STARTUP_COMPLETED = "checkStartupCompleted";
    public static final String ACTION_START_PROTOCOL = "startProtocol";
    public static final String ACTION_STOP_PROTOCOL = "stopProtocol";
    public static final String ACTION_SET_TEST_RESULT_ANNOTATION = "setTestResultAnnotation";
    public static final String ACTION_GET_TEST_RESULT_ANNOTATIONS = "getTestResultAnnotations";
    public static final String ACTION_ADD_TEST_RESULT_ANNOTATION_USER_EVENT = "addTestResultAnnotationUserEvent";
    public static final String ACTION_ADD_CLUSTER_JOB_ANNOTATION_USER_EVENT = "addClusterJobAnnotationUserEvent";
    public static final String ACTION_DELETE_TEST_RESULT_ANNOTATION_USER_EVENT = "deleteTestResultAnnotationUserEvent";
    public static final String ACTION_ADD_TEST_RESULT_ANNOTATION_SYSTEM_EVENT = "addTestResultAnnotationSystemEvent";
    public static final String ACTION_ADD_CLUSTER_JOB_ANNOTATION_SYSTEM_EVENT = "addClusterJobAnnotationSystemEvent";
	public static final String ACTION_WRITE_TEST_RESULT_TO_DISK = "writeTestResultToDisk";
	public static final String ACTION_TERMINATE_PROCESS = "terminateProcess";

    /**
     * Log adapter, set again at the start of every execute call; handlers use it for logging and
     * for setError.
     */
    private HTTPdLogAdapterInterface log;

	/**
	 * Shared collector state, looked up on every request; every action handler except ping reads
	 * or changes it.
	 */
	private DataCollectorContext dataCollectorContext;

    /**
     * List of methods supported by this weblet. This weblet only supports HTTP POST.
     *
     * @return Supported HTTP methods: POST
     */
    @Override
    public String[] getAllowedHTTPRequestMethods() {
        // Only POST is listed, so the server is expected to turn away other methods before execute
        // runs.
        return new String[]{"POST"}; // this is a POST-only weblet
    }

    /**
     * Handles calls to the internal API.
     *
     * @param req         The httpd request handle.
     * @param res         The httpd response handle.
     * @param httpdContext The httpd context.
     * @throws IOException Thrown in case of socket errors.
     */
    @Override
    public void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException {
        // Both fields are set before dispatch because the handlers read them rather than taking
        // them as parameters.
        log = httpdContext.getLogAdapter();
		// The object stored under this key must be a DataCollectorContext; any other type makes
		// the cast throw, which the catch below turns into status 500.
		dataCollectorContext=(DataCollectorContext)httpdContext.getHashMap().getObject("DataCollectorContext");

        try {
            //--- prepare the API request ---------------------------------
            InternalApiWebletLib apiWebletLib = new InternalApiWebletLib(req, res, httpdContext, getClass().getSimpleName());
            // When parsing gives null, this method returns without printing anything itself and
            // without setting a status code.
            JsonObject inputObject = apiWebletLib.parseInputObject();
            if (inputObject == null) {
                return;
            }

            //--- perform the action --------------------------------------
            String action = apiWebletLib.getAction();
            long userId = apiWebletLib.getUserId();
            // Level 7 is used for routine tracing here and after a file write; level 9 is used for
            // failures.
            log.message(7, getClass().getSimpleName() + " action = " + action);
            // A string switch on a null action throws NullPointerException, so a missing action
            // ends in the catch below with status 500, not with the invalid-action error.
            switch (action) {
                case ACTION_PING:
                    res.print(actionPing(httpdContext, userId, inputObject).toString());
                    break;
                case ACTION_CHECK_STARTUP_COMPLETED:
                    res.print(actionCheckStartupCompleted(httpdContext, userId, inputObject).toString());
                    break;
                case ACTION_START_PROTOCOL:
                    res.print(actionStartProtocol(httpdContext, userId, inputObject).toString());
                    break;
                case ACTION_STOP_PROTOCOL:
                    res.print(actionStopProtocol(httpdContext, userId, inputObject).toString());
                    break;
                case ACTION_SET_TEST_RESULT_ANNOTATION:
                    res.print(actionSetTestResultAnnotation(httpdContext, userId, inputObject).toString());
                    break;
                case ACTION_GET_TEST_RESULT_ANNOTATIONS:
                    res.print(actionGetTestResultAnnotations(httpdContext, userId, inputObject).toString());
                    break;
                case ACTION_ADD_TEST_RESULT_ANNOTATION_USER_EVENT:
                    res.print(actionAddTestResultAnnotationUserEvent(httpdContext, userId, inputObject).toString());
                    break;
                case ACTION_ADD_CLUSTER_JOB_ANNOTATION_USER_EVENT:
                    res.print(actionAddClusterJobAnnotationUserEvent(httpdContext, userId, inputObject).toString());
                    break;
                case ACTION_DELETE_TEST_RESULT_ANNOTATION_USER_EVENT:
                    res.print(actionDeleteTestResultAnnotationUserEvent(httpdContext, userId, inputObject).toString());
                    break;
                case ACTION_ADD_TEST_RESULT_ANNOTATION_SYSTEM_EVENT:
                    res.print(actionAddTestResultAnnotationSystemEvent(httpdContext, userId, inputObject).toString());
                    break;
                case ACTION_ADD_CLUSTER_JOB_ANNOTATION_SYSTEM_EVENT:
                    res.print(actionAddClusterJobAnnotationSystemEvent(httpdContext, userId, inputObject).toString());
                    break;
                case ACTION_WRITE_TEST_RESULT_TO_DISK:
                    res.print(writeTestResultToDisk(httpdContext, userId, inputObject).toString());
                    break;
                case ACTION_TERMINATE_PROCESS:
                    res.print(actionTerminateProcess(httpdContext, userId, inputObject).toString());
                    break;
                // An unknown action still gets a normal JSON response, carrying error code 1
                // (invalid action), not an HTTP error status.
                default:
                    InternalApiResponseObject defaultResponseObject = new InternalApiResponseObject();
                    defaultResponseObject.setError(log, InternalApiErrors.ERROR_CODE_INVALID_ACTION);
                    res.print(defaultResponseObject.toString());
                    break;
            }
        }
        catch (Throwable tr) {
            //--- unexpected (e.g. internal error) ------------------------
            log.message(9, "Internal Error in " + getClass().getSimpleName(), tr);
            // Catching Throwable also covers Errors and the IOException declared by
            // actionGetTestResultAnnotations; the caller sees only status 500, and the details go
            // to the log.
            res.setStatusCode(500);
        }
    }


    private InternalApiResponseObject actionPing(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) {
        InternalApiResponseObject responseObject = new InternalApiResponseObject();
        // This call touches no collector state, so it only shows that the weblet is reachable.
        responseObject.add("pingResponse", "pong");
        return responseObject;
    }


	/**
	 * CheckStartupCompleted? Synchronous-Call.
	 */
	private InternalApiResponseObject actionCheckStartupCompleted(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) {
		InternalApiResponseObject responseObject = new InternalApiResponseObject();
		// Reports the flag held in the shared context and does not wait for startup to finish.
		responseObject.add("startupCompleted", dataCollectorContext.isStartupCompleted());
		return responseObject;
	}


	/**
	 * Start of protocol adapter. Synchronous-Call.
	 */
	private InternalApiResponseObject actionStartProtocol(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) {
		InternalApiResponseObject responseObject = new InternalApiResponseObject();
		// The steps run in this order. The first exception skips all later steps and produces
		// error code 2. Steps that already ran are not undone.
		try {
			//---*************************************************************************************************
			//--- here: start the measured steps                                                              ***
			//---*************************************************************************************************
	        dataCollectorContext.getTestResultSummaryStatistic().startSamplingGranularityThread(log);
			// The sampling granularity thread is started above, before the protocol adapter, so it
			// is already running when the adapter starts.
			dataCollectorContext.getProtocolAdapter().startProtocol();
			// The state file is marked as started only after startProtocol returns without an
			// exception.
			dataCollectorContext.getCurrentStateFile().updateCollectorState(DataCollectorCurrentStateFile.COLLECTOR_STATE_PROTOCOL_STARTED);
			dataCollectorContext.registerProtocolStarted();
		}
		catch (Exception ex) {
			log.message(9, "Start of protocol adapter failed", ex);
			responseObject.setError(log, InternalApiErrors.ERROR_CODE_START_OF_PROTOCOL_ADAPTER_FAILED);
		}

		return responseObject;
	}


	/**
	 * Stop of protocol adapter. Synchronous-Call.
	 */
	private InternalApiResponseObject actionStopProtocol(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) {
		InternalApiResponseObject responseObject = new InternalApiResponseObject();
		// This is the start sequence in reverse: the adapter stops first, then the state file and
		// context are updated, and the sampling thread stops last. The first exception skips the
		// rest and produces error code 3.
		try {
			//---*************************************************************************************************
			//--- here: stop the measured steps                                                               ***
			//---*************************************************************************************************
			dataCollectorContext.getProtocolAdapter().stopProtocol();
			dataCollectorContext.getCurrentStateFile().updateCollectorState(DataCollectorCurrentStateFile.COLLECTOR_STATE_PROTOCOL_STOPPED);
            dataCollectorContext.registerProtocolStopped();
            dataCollectorContext.getTestResultSummaryStatistic().stopSamplingGranularityThread(log);
		}
		catch (Exception ex) {
			log.message(9, "Stop of protocol adapter failed", ex);
			responseObject.setError(log, InternalApiErrors.ERROR_CODE_STOP_OF_PROTOCOL_ADAPTER_FAILED);
		}

		return responseObject;
	}


    /**
     * Add user defined test result annotation. Synchronous-Call.
     */
	private InternalApiResponseObject actionSetTestResultAnnotation(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) {
		// Absent fields default to an empty string. A request that leaves out a field therefore
		// clears that value, because all three setters are always called.
		String annotationTitle = inputObject.getString("annotationTitle", "");
        String annotationColor = inputObject.getString("annotationColor", "");
        String annotationText = inputObject.getString("annotationText", "");

		InternalApiResponseObject responseObject = new InternalApiResponseObject();
		// The shared annotations object is changed in place, so later reads and the result file
		// written by writeTestResultToDisk see these values. The response carries no data, only
		// success.
		TestResultAnnotations testResultAnnotations = dataCollectorContext.getTestResultAnnotations();
		testResultAnnotations.setAnnotationTitle(annotationTitle);
		testResultAnnotations.setAnnotationColor(annotationColor);
		testResultAnnotations.setAnnotationText(annotationText);

        return responseObject;
	}


    /**
     * Read current test result annotations. Synchronous-Call.
     */
	private InternalApiResponseObject actionGetTestResultAnnotations(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) throws IOException {
		InternalApiResponseObject responseObject = new InternalApiResponseObject();
		TestResultAnnotations testResultAnnotations = dataCollectorContext.getTestResultAnnotations();
		// The annotations are returned as a nested JSON object under "testResultAnnotations". An
		// IOException from the serialization passes to execute and becomes status 500.
		responseObject.add("testResultAnnotations", testResultAnnotations.toJsonObject());

		return responseObject;
	}


	/**
	 * Add user defined test result annotation event. Synchronous-Call.
	 */
	private InternalApiResponseObject actionAddTestResultAnnotationUserEvent(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) {
		String eventText = inputObject.getString("eventText", "");

		InternalApiResponseObject responseObject = new InternalApiResponseObject();
        // The context creates and stores the event. The response echoes the created event as JSON,
        // so the caller can learn values the context assigned to it.
        TestResultAnnotationEvent testResultAnnotationEvent = dataCollectorContext.addTestResultAnnotationUserEvent(eventText);
		responseObject.add("testResultAnnotationEvent", testResultAnnotationEvent.toJsonObject());

		return responseObject;
	}


	/**
	 * Add user defined test result annotation to cluster job. Synchronous-Call.
	 */
	private InternalApiResponseObject actionAddClusterJobAnnotationUserEvent(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) {
		// When eventId is absent it defaults to -1 and is passed on to the context unchanged. This
		// handler does not check it.
		int eventId = inputObject.getInt("eventId", -1);
		String eventText = inputObject.getString("eventText", "");

		InternalApiResponseObject responseObject = new InternalApiResponseObject();
		TestResultAnnotationEvent testResultAnnotationEvent = dataCollectorContext.addClusterJobAnnotationUserEvent(eventId, eventText);
		responseObject.add("testResultAnnotationEvent", testResultAnnotationEvent.toJsonObject());

		return responseObject;
	}


	/**
	 * Delete an existing test result annotation event. Synchronous-Call.
	 */
	private InternalApiResponseObject actionDeleteTestResultAnnotationUserEvent(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) {
		int eventId = inputObject.getInt("eventId", -1);

		// The context builds the whole response, including any error, so this handler adds nothing
		// to it.
		return dataCollectorContext.deleteTestResultAnnotationUserEvent(eventId);
	}


	/**
	 * Add system defined test result annotation event. Synchronous-Call.
	 */
	private InternalApiResponseObject actionAddTestResultAnnotationSystemEvent(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) {
		// Same flow as the user event handler, but the event is created through the context's
		// system-event method.
		String eventText = inputObject.getString("eventText", "");

		InternalApiResponseObject responseObject = new InternalApiResponseObject();
		TestResultAnnotationEvent testResultAnnotationEvent = dataCollectorContext.addTestResultAnnotationSystemEvent(eventText);
		responseObject.add("testResultAnnotationEvent", testResultAnnotationEvent.toJsonObject());

		return responseObject;
	}


	/**
	 * Add system defined test result annotation to cluster job. Synchronous-Call.
	 */
	private InternalApiResponseObject actionAddClusterJobAnnotationSystemEvent(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) {
		// Same flow as the cluster job user event handler: eventId defaults to -1 when absent, and
		// the event is created through the context's system-event method.
		int eventId = inputObject.getInt("eventId", -1);
		String eventText = inputObject.getString("eventText", "");

		InternalApiResponseObject responseObject = new InternalApiResponseObject();
		TestResultAnnotationEvent testResultAnnotationEvent = dataCollectorContext.addClusterJobAnnotationSystemEvent(eventId, eventText);
		responseObject.add("testResultAnnotationEvent", testResultAnnotationEvent.toJsonObject());

		return responseObject;
	}


    /**
     * Writes test result to disk. Synchronous-Call.
     */
    private InternalApiResponseObject writeTestResultToDisk(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) {
        // Any exception in the block below produces error code 4. Threshold errors added before
        // the failure stay in the shared error map.
        InternalApiResponseObject responseObject = new InternalApiResponseObject();

        try {
            //---*************************************************************************************************
            //--- here: finalize processing and write test result to disk (in JSON-format)                    ***
            //---*************************************************************************************************

            //---*************************************************************************************************
            //--- for monitoring jobs: automatic threshold error/warning processing                           ***
            //---*************************************************************************************************
            if (dataCollectorContext.isMonitoringJob()) {
				// The threshold checks are based on the average time of passed loops; -1 means
				// there is none yet, and then no threshold entry is added.
				long averagePassedLoopTime = dataCollectorContext.getTestResultSummaryStatistic().getAveragePassedLoopTime();
                if (averagePassedLoopTime != -1) { // -1: no passed loops yet
                    boolean performanceErrorAdded = false;
                    MonitoringJobProperties monitoringJobProperties = dataCollectorContext.getMonitoringJobProperties();
                    // A threshold counts only when its alert flag is true and the threshold is
                    // greater than zero. A missing threshold defaults to -1 and disables the
                    // check.
                    if (monitoringJobProperties.getPropertyAsBoolean("performanceErrorAlertsEnabled", false)) {
                        long performanceErrorAlertThresholdMillis = monitoringJobProperties.getPropertyAsLong("performanceErrorAlertThresholdMillis", -1L);
                        if (performanceErrorAlertThresholdMillis > 0) {
                            // Example: with a threshold of 2000 and an average of 2500, the
                            // subject reads "Threshold of 2,000 ms per loop exceeded". Locale.US
                            // keeps the comma grouping whatever the default locale is.
                            if (averagePassedLoopTime >= performanceErrorAlertThresholdMillis) {
                                long uniqueErrorId = dataCollectorContext.getUniqueErrorId();
                                String errorType = "Performance Error";
                                String errorSubject = "Performance Error: Threshold of " + String.format(Locale.US, "%,d", performanceErrorAlertThresholdMillis) + " ms per loop exceeded";
                                String errorContext = "Currently measured " + String.format(Locale.US, "%,d", averagePassedLoopTime) + " ms per loop";
                                // The entry is created with the level string "error" and the
                                // current time, then added to the shared error map together with
                                // the summary statistic.
                                TestResultMeasuredError measuredError = new TestResultMeasuredError(uniqueErrorId, -1L, 1, 0L, errorSubject, "error", System.currentTimeMillis());
                                measuredError.setErrorType(errorType);
                                measuredError.setErrorContext(errorContext);
                                dataCollectorContext.getTestResultMeasuredErrorMap().addMeasuredError(measuredError, dataCollectorContext.getTestResultSummaryStatistic());
                                performanceErrorAdded = true;
                            }
                        }
                    }
                    if (monitoringJobProperties.getPropertyAsBoolean("performanceWarningAlertsEnabled", false)) {
                        // The warning is skipped when an error was added in this call. Example:
                        // error threshold 2000, warning threshold 1000, average 1500 gives one
                        // warning; an average of 2500 gives only the error.
                        if (!performanceErrorAdded) { // -> otherwise redundant to the performance error
                            long performanceWarningAlertThresholdMillis = monitoringJobProperties.getPropertyAsLong("performanceWarningAlertThresholdMillis", -1L);
                            if (performanceWarningAlertThresholdMillis > 0) {
                                if (averagePassedLoopTime >= performanceWarningAlertThresholdMillis) {
                                    long uniqueErrorId = dataCollectorContext.getUniqueErrorId();
                                    String errorType = "Performance Warning";
                                    String errorSubject = "Performance Warning: Threshold of " + String.format(Locale.US, "%,d", performanceWarningAlertThresholdMillis) + " ms per loop exceeded";
                                    String errorContext = "Currently measured " + String.format(Locale.US, "%,d", averagePassedLoopTime) + " ms per loop";
                                    // This entry matches the error entry except for the "warning"
                                    // level string, the error type and the subject text.
                                    TestResultMeasuredError measuredError = new TestResultMeasuredError(uniqueErrorId, -1L, 1, 0L, errorSubject, "warning", System.currentTimeMillis());
                                    measuredError.setErrorType(errorType);
                                    measuredError.setErrorContext(errorContext);
                                    dataCollectorContext.getTestResultMeasuredErrorMap().addMeasuredError(measuredError, dataCollectorContext.getTestResultSummaryStatistic());
                                }
                            }
                        }
                    }
                }
            }

            //---*************************************************************************************************
            //--- now write test result to disk                                                               ***
            //---*************************************************************************************************
            dataCollectorContext.getTestResultRealtimeStatistics().setMeasuringCompleted();
            TestjobProperties testjobProperties = dataCollectorContext.getTestjobProperties();
            // The time zone ID comes from the job properties and falls back to the JVM default.
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
            String definedFromTimeZoneId = testjobProperties.getProperty("definedFromTimeZoneId", TimeZone.getDefault().getID());
            TimeZone definedFromTimeZone = TimeZone.getTimeZone(definedFromTimeZoneId);
            TestProperties testProperties = dataCollectorContext.getTestProperties();
            long testResultFileNameTimestamp = System.currentTimeMillis();
            // The file name uses the job start timestamp when one was recorded (not -1), otherwise
            // the current time.
            if (dataCollectorContext.getTestResultSummaryStatistic().getJobStartTimestamp() != -1) {
				testResultFileNameTimestamp = dataCollectorContext.getTestResultSummaryStatistic().getJobStartTimestamp();
			}
            // The name has the form TestResult_<visibleTestName>_<timestamp fragment>.json, with
            // the timestamp formatted in the chosen time zone.
            String testResultFileName = "TestResult_" + testProperties.getProperty("visibleTestName") + "_" + Utils.formatTimestampResultFileNameFragmentFormat(definedFromTimeZone, testResultFileNameTimestamp) + ".json";
            // The properties are loaded afresh from the testjob directory. The result file name
            // set next goes into this new instance, and the type check below reads it too.
            testjobProperties = new TestjobProperties(testjobProperties.getTestjobDirectory());
            testjobProperties.setProperty("testjobResultFileName", testResultFileName);

            int testResultType = 1;
            // The result type is 2 when the "testjobType" property is exactly "monitoring", and 1
            // otherwise, including when the property is absent.
            boolean isMonitoringJob = testjobProperties.getProperty("testjobType", "").compareTo("monitoring") == 0;
            if (isMonitoringJob) {
                testResultType = 2;
            }
            TestResult testResult = new TestResult(testResultType);
            testResult.setTestjobProperties(testjobProperties);
			// The result refers to the shared statistics, annotations and error map from the
			// context, so it includes the threshold entries added above.
			testResult.setTestResultAnnotations(dataCollectorContext.getTestResultAnnotations());
			testResult.setTestResultSummaryStatistic(dataCollectorContext.getTestResultSummaryStatistic());
            testResult.setTestResultMeasuredAndFailedSamples(dataCollectorContext.getTestResultMeasuredAndFailedSamples());
            testResult.setTestResultRealtimeStatistics(dataCollectorContext.getTestResultRealtimeStatistics());
            testResult.setTestResultOverviewStatistic(dataCollectorContext.getTestResultOverviewStatistic());
			testResult.setTestResultMeasuredErrorMap(dataCollectorContext.getTestResultMeasuredErrorMap());

            // The result is written to the job's output subdirectory, resolved from the agent
            // properties, user ID and remote job ID, under its canonical path.
            File testResultFile = new File(UserDirAndFileLib.getTestjobOutSubDirectory(dataCollectorContext.getMeasuringAgentProperties(), dataCollectorContext.getUserId(), dataCollectorContext.getRemoteTestjobId()).getCanonicalPath() + File.separator + testResultFileName);
            // Commons IO creates any missing parent directories and replaces an existing file of
            // the same name. The text is written as UTF-8.
            FileUtils.writeStringToFile(testResultFile, testResult.toJsonObject(false).toString(), StandardCharsets.UTF_8);
            log.message(7, "Test result file = " + testResultFileName);

            // The properties file is written only after the result file was written successfully,
            // so it names a result file only when that file exists.
            testjobProperties.writeFile();
            responseObject.add("testResultFileName", testResultFileName);
            responseObject.add("numMeasuredWarnings", testResult.getNumMeasuredWarnings());
            // Errors and fatal entries are reported together under numMeasuredErrors.
            responseObject.add("numMeasuredErrors", testResult.getNumMeasuredErrors() + testResult.getNumMeasuredFatal());
        }
        catch (Exception ex) {
            log.message(9, "Write test result to disk failed", ex);
            responseObject.setError(log, InternalApiErrors.ERROR_CODE_WRITE_TEST_RESULT_TO_DISK_FAILED);
        }

        return responseObject;
    }

    /**
     * Terminate process. Synchronous-Call (termination is done in an additional delayed thread).
     */
    private InternalApiResponseObject actionTerminateProcess(QAHTTPdContext httpdContext, long userId, JsonObject inputObject) {
        InternalApiResponseObject responseObject = new InternalApiResponseObject();

        // The thread is created with the context and 3000L. Because termination runs on this
        // separate thread, the empty success response can be returned to the caller first.
        DataCollectorTerminateThread terminateThread = new DataCollectorTerminateThread(dataCollectorContext, 3000L);
        terminateThread.setName(terminateThread.getClass().getSimpleName());
        // As a daemon thread, it does not by itself keep the JVM running.
        terminateThread.setDaemon(true);
        terminateThread.start();

        return responseObject;
    }
}
