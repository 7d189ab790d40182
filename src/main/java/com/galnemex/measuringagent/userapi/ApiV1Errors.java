/*
 * Defines the user API's error codes as Long constants and pairs each with a fixed English text in
 * a private table filled once when the class initializes. getErrorText turns a code into its text
 * by a table lookup and throws for any code without an entry, so a new constant is only usable
 * once the static block also puts its text.
 */
package com.galnemex.measuringagent.userapi;

import java.util.HashMap;

/**
 * Error codes and texts of the user API V1. The codes shared with the Cluster Controller's API
 * (1, 2, 3, 4, 9, 18) have the same numbers there.
 */
public class ApiV1Errors
{
    /**
     * The constants are boxed Long values so they can serve directly as keys of the text table.
     */
    public static final Long ERROR_CODE_INVALID_ACTION = 1L;
    public static final Long ERROR_CODE_INVALID_FILE_OR_DIRECTORY_NAME = 2L;
    public static final Long ERROR_CODE_DELETE_OF_DIRECTORY_FAILED = 3L;
    public static final Long ERROR_CODE_UNSUPPORTED_SCRIPT_TYPE = 4L;
    public static final Long ERROR_CODE_START_OF_DATA_COLLECTOR_PROCESS_FAILED = 5L;
    public static final Long ERROR_CODE_INITIALIZING_DATA_COLLECTOR_API_FAILED = 6L;
    public static final Long ERROR_CODE_DATA_COLLECTOR_API_INOPERATIVE = 7L;
    public static final Long ERROR_CODE_START_TESTJOB_FAILED = 8L;
    public static final Long ERROR_CODE_INVALID_REMOTE_TESTJOB_ID = 9L;
    public static final Long ERROR_CODE_STOP_TESTJOB_FAILED = 10L;
    public static final Long ERROR_CODE_SUSPEND_TESTJOB_FAILED = 11L;
    public static final Long ERROR_CODE_RESUME_TESTJOB_FAILED = 12L;

    /**
     * Number 13 has neither a constant nor a text, so getErrorText(13) throws like any other
     * undefined code.
     */
    public static final Long ERROR_CODE_INVALID_ACTION_FOR_TESTJOB_STATE = 14L;
    public static final Long ERROR_CODE_INVALID_TESTJOB_SIGNATURE = 15L;
    public static final Long ERROR_CODE_LIMIT_MAX_USERS_PER_JOB_EXCEEDED = 16L;
    public static final Long ERROR_CODE_LIMIT_MAX_JOB_DURATION_EXCEEDED = 17L;
    public static final Long ERROR_CODE_INVALID_AUTHENTICATION_TOKEN = 18L;
    public static final Long ERROR_CODE_UNSUPPORTED_SELENIUM_WEB_BROWSER_TYPE = 19L;
    public static final Long ERROR_CODE_INVALID_OS_PROCESS_PID = 20L;
    public static final Long ERROR_CODE_KILL_OS_PROCESS_FAILED = 21L;

    /**
     * Written only by the static block below and only read afterwards, by getErrorText.
     */
    private static final HashMap<Long,String> errorCodeAndTextMap = new HashMap<Long, String>();


    /**
     * Every constant above gets exactly one entry here; dropping one would make getErrorText throw
     * for that code.
     */
    static
    {
        errorCodeAndTextMap.put(ERROR_CODE_INVALID_ACTION, "Invalid action received");
        errorCodeAndTextMap.put(ERROR_CODE_INVALID_FILE_OR_DIRECTORY_NAME, "Invalid directory or file name");
        errorCodeAndTextMap.put(ERROR_CODE_DELETE_OF_DIRECTORY_FAILED, "Delete of directory failed");
        errorCodeAndTextMap.put(ERROR_CODE_UNSUPPORTED_SCRIPT_TYPE, "Unsupported script type");
        errorCodeAndTextMap.put(ERROR_CODE_START_OF_DATA_COLLECTOR_PROCESS_FAILED, "Start of Data Collector process failed");
        errorCodeAndTextMap.put(ERROR_CODE_INITIALIZING_DATA_COLLECTOR_API_FAILED, "Initializing of Data Collector API failed");
        errorCodeAndTextMap.put(ERROR_CODE_DATA_COLLECTOR_API_INOPERATIVE, "Data Collector API inoperative");
        errorCodeAndTextMap.put(ERROR_CODE_START_TESTJOB_FAILED, "Start of test job failed");
        errorCodeAndTextMap.put(ERROR_CODE_INVALID_REMOTE_TESTJOB_ID, "Invalid remote test job id");
        errorCodeAndTextMap.put(ERROR_CODE_STOP_TESTJOB_FAILED, "Stop of test job failed");
        errorCodeAndTextMap.put(ERROR_CODE_SUSPEND_TESTJOB_FAILED, "Suspend of test job failed");
        errorCodeAndTextMap.put(ERROR_CODE_RESUME_TESTJOB_FAILED, "Resume of test job failed");

        errorCodeAndTextMap.put(ERROR_CODE_INVALID_ACTION_FOR_TESTJOB_STATE, "Invalid action for current test job state");
        errorCodeAndTextMap.put(ERROR_CODE_INVALID_TESTJOB_SIGNATURE, "Invalid test job signature");
        errorCodeAndTextMap.put(ERROR_CODE_LIMIT_MAX_USERS_PER_JOB_EXCEEDED, "Limit of max. users per job exceeded");
        errorCodeAndTextMap.put(ERROR_CODE_LIMIT_MAX_JOB_DURATION_EXCEEDED, "Limit of max. job duration exceeded");
        errorCodeAndTextMap.put(ERROR_CODE_INVALID_AUTHENTICATION_TOKEN, "Invalid authentication token");
        errorCodeAndTextMap.put(ERROR_CODE_UNSUPPORTED_SELENIUM_WEB_BROWSER_TYPE, "Unsupported Selenium web browser type");
        errorCodeAndTextMap.put(ERROR_CODE_INVALID_OS_PROCESS_PID, "Invalid OS process PID");
        errorCodeAndTextMap.put(ERROR_CODE_KILL_OS_PROCESS_FAILED, "Kill of OS process failed");
    }


    /**
     * The primitive argument is boxed to a Long for the lookup, and Long keys compare by value, so
     * getErrorText(7) returns "Data Collector API inoperative".
     */
    public static String getErrorText(long errorCode)
    {
        String errorText = errorCodeAndTextMap.get(errorCode);
        // No stored text is null, so a null here always means the code has no entry, such as 0,
        // 13, 22 or a negative value.
        if (errorText == null)
        {
            // Undefined codes fail loudly with an unchecked exception instead of yielding a null
            // or empty text to the caller.
            throw new IllegalArgumentException("Undefined error code: " + errorCode);
        }

        return errorText;
    }
}
