/*
 * Exposed to scripts as the SslPortTest global; each newInstance call returns its own SslPortTest
 * with a separate log, timing values and certificate list.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutorContext;

public class SslPortTestWrapper
{
    private final JavaScriptRhinoTestJobExecutorContext testJobExecutorContext;
    private final ExecutorConsoleLog executorConsoleLog;
    public SslPortTestWrapper(JavaScriptRhinoTestJobExecutorContext testJobExecutorContext, ExecutorConsoleLog executorConsoleLog) {
        this.testJobExecutorContext = testJobExecutorContext;
        this.executorConsoleLog = executorConsoleLog;
    }

    /**
     * Host and port are passed through unchanged; nothing connects until testConnection is called.
     */
    public SslPortTest newInstance(String host, int port) {
        return new SslPortTest(host, port);
    }
}
