/*
 * Gives scripts two logging calls that write to the executor console log. log always records a
 * ScriptOutput entry, while debug records a ScriptDebug entry only when the context reports debug
 * execution.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutorContext;

/**
 * Class provides methods needed to call from JavaScript
 *
 */
public class RhinoConsole {
    private final ExecutorConsoleLog executorConsoleLog;
    private final JavaScriptRhinoTestJobExecutorContext testJobExecutorContext;

    // Constructor
    public RhinoConsole(JavaScriptRhinoTestJobExecutorContext testJobExecutorContext, ExecutorConsoleLog executorConsoleLog) {
        this.executorConsoleLog = executorConsoleLog;
        this.testJobExecutorContext = testJobExecutorContext;
    }

    public void log(String s) {
        this.executorConsoleLog.addLogEntry("ScriptOutput", s);
    }

    /**
     * The context is asked on every call; when debug execution is off, the message is dropped and
     * no log entry is written.
     */
    public void debug(String s) {
        if (this.testJobExecutorContext.isDebugExecution()) {
            this.executorConsoleLog.addLogEntry("ScriptDebug", s);
        }
    }
}
