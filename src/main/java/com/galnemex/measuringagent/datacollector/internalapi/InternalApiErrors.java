/*
 * Keeps the numeric error codes of the internal API together with their texts. A static block
 * fills the lookup map when the class loads, and getErrorText throws for any code that has no
 * text.
 */
package com.galnemex.measuringagent.datacollector.internalapi;

import java.util.HashMap;

public class InternalApiErrors {
    /**
     * The codes are boxed Long values because they also serve as keys in the text map.
     */
    public static final Long ERROR_CODE_INVALID_ACTION = 1L;
    public static final Long ERROR_CODE_START_OF_PROTOCOL_ADAPTER_FAILED = 2L;
    public static final Long ERROR_CODE_STOP_OF_PROTOCOL_ADAPTER_FAILED = 3L;
    public static final Long ERROR_CODE_WRITE_TEST_RESULT_TO_DISK_FAILED = 4L;
    public static final Long ERROR_CODE_INVALID_TEST_RESULT_ANNOTATION_EVENT_ID = 10L;
    public static final Long ERROR_CODE_INVALID_TEST_RESULT_ANNOTATION_EVENT_TYPE = 11L;

    /**
     * Filled once in the static block and only read after that.
     */
    private static HashMap<Long, String> errorCodeAndTextMap = new HashMap<>();


    static {
        errorCodeAndTextMap.put(ERROR_CODE_INVALID_ACTION, "Invalid action received");
        errorCodeAndTextMap.put(ERROR_CODE_START_OF_PROTOCOL_ADAPTER_FAILED, "Start of protocol adapter failed");
        errorCodeAndTextMap.put(ERROR_CODE_STOP_OF_PROTOCOL_ADAPTER_FAILED, "Stop of protocol adapter failed");
        errorCodeAndTextMap.put(ERROR_CODE_WRITE_TEST_RESULT_TO_DISK_FAILED, "Write test result to disk failed");
        errorCodeAndTextMap.put(ERROR_CODE_INVALID_TEST_RESULT_ANNOTATION_EVENT_ID, "Invalid test result annotation event id");
        errorCodeAndTextMap.put(ERROR_CODE_INVALID_TEST_RESULT_ANNOTATION_EVENT_TYPE, "Invalid test result annotation event type");
    }


    /**
     * Gets the error text for an error code. Ensures that all error codes are documented with a text.
     *
     * @param errorCode The error code
     * @return The error text.
     */
    static String getErrorText(long errorCode) {
        // The primitive argument is autoboxed to Long for the lookup, so it matches any key with
        // the same numeric value.
        String errorText = errorCodeAndTextMap.get(errorCode);
        if (errorText == null) {
            // An unchecked exception makes an undefined code fail loudly instead of returning a
            // null text.
            throw new InternalApiInternalErrorException("Undefined error code: " + errorCode);
        }

        return errorText;
    }

}
