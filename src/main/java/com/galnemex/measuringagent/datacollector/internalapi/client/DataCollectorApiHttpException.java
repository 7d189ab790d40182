/*
 * Signals that a Data Collector API request failed in transport, before any API answer arrived,
 * unlike DataCollectorApiErrorException, which DataCollectorConnection throws when the server
 * replies with an error.
 */
package com.galnemex.measuringagent.datacollector.internalapi.client;

//------------------------------------------------------------------------------------------------------------------
// HTTP exceptions thrown from class DataCollectorApiHttpClient
//------------------------------------------------------------------------------------------------------------------
public class DataCollectorApiHttpException extends Exception {

    public DataCollectorApiHttpException() {
    }

    public DataCollectorApiHttpException(String message) {
        super(message);
    }

    /**
     * executeRequest uses this constructor to wrap timeout, connect, I/O and interrupt failures
     * with a host:port message.
     */
    public DataCollectorApiHttpException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataCollectorApiHttpException(Throwable cause) {
        super(cause);
    }

} // of class DataCollectorApiHttpException
