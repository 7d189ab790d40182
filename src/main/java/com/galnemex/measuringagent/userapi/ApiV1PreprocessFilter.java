package com.galnemex.measuringagent.userapi;

import com.belrora.qahttpd.HTTPdAbstractPreprocessRequestFilter;
import com.belrora.qahttpd.HTTPdConnection;
import com.belrora.qahttpd.HTTPdRequestHeader;
import com.belrora.qahttpd.HTTPdWorkerThread;
import com.belrora.qahttpd.QAHTTPdContext;

/**
 * Raises the request size limit and the worker thread timeouts for the user API V1: a submitted
 * test job carries its files in the request body, and making a job ready to run waits for the
 * start of its Data Collector.
 */
public class ApiV1PreprocessFilter extends HTTPdAbstractPreprocessRequestFilter
{
    /**
     * Multiplied as long: 512 * 1024 * 1024 is 536870912 bytes.
     */
    private static final long API_V1_MAX_REQUEST_SIZE_MB = 512;
    private static final int API_V1_WORKER_THREAD_BUSY_TIMEOUT_SECONDS = 600;
    private static final int API_V1_WORKER_THREAD_EXECUTION_TIMEOUT_SECONDS = 300;

    @Override
    public void filterRequest(HTTPdConnection connection, HTTPdRequestHeader requestHeader, QAHTTPdContext httpdContext, HTTPdWorkerThread workerThread, String[] configurationArgs)
    {
        switch (requestHeader.getRequestPath())
        {
            // Only this exact path gets the raised limits; every other path leaves the connection
            // and worker thread as this filter found them.
            case "/com/galnemex/measuringagent/userapi/ApiV1":
            {
                // Set max. connection bytes read for POST Request
                connection.getCountingPushbackInputStream().setMaxByteCountLimit(API_V1_MAX_REQUEST_SIZE_MB * 1024 * 1024);

                // Set worker thread busy and execution timeouts
                workerThread.overrideWorkerThreadBusyTimeoutSeconds(API_V1_WORKER_THREAD_BUSY_TIMEOUT_SECONDS);
                // The busy timeout of 600 s is twice this execution timeout of 300 s.
                workerThread.overrideWorkerThreadExecutionTimeoutSeconds(API_V1_WORKER_THREAD_EXECUTION_TIMEOUT_SECONDS);
                break;
            }

            default:
            {
                break;
            }
        }
    }
}
