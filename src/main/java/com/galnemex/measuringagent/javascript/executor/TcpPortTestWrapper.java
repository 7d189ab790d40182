/*
 * Exposed to scripts as the TcpPortTest global; each newInstance call returns its own TcpPortTest
 * with a separate log.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutorContext;

public class TcpPortTestWrapper
{
    private final JavaScriptRhinoTestJobExecutorContext testJobExecutorContext;
    private final ExecutorConsoleLog executorConsoleLog;
    public TcpPortTestWrapper(JavaScriptRhinoTestJobExecutorContext testJobExecutorContext, ExecutorConsoleLog executorConsoleLog) {
        this.testJobExecutorContext = testJobExecutorContext;
        this.executorConsoleLog = executorConsoleLog;
    }

    /**
     * Host and port are passed through unchanged; no connection is made until testConnection is
     * called.
     */
    public TcpPortTest newInstance(String host, int port) {
        return new TcpPortTest(host, port);
    }
}
