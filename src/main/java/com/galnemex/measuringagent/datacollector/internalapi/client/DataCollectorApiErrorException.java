package com.galnemex.measuringagent.datacollector.internalapi.client;

//------------------------------------------------------------------------------------------------------------------
//Exception thrown for Data Collector API errors (errors reported by remote party executing the API logic)
//------------------------------------------------------------------------------------------------------------------
public class DataCollectorApiErrorException extends Exception {

    /**
     * Raised when the request reached the Data Collector and it answered with an "error" object,
     * as opposed to transport failures which use DataCollectorApiHttpException.
     */
    public DataCollectorApiErrorException() {
    }

    public DataCollectorApiErrorException(String message) {
        super(message);
    }

    public DataCollectorApiErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataCollectorApiErrorException(Throwable cause) {
        super(cause);
    }

} // of class DataCollectorApiErrorException
