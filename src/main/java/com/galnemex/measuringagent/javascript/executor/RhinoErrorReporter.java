/*
 * Implements Rhino's ErrorReporter so that compile warnings, compile errors and runtime errors
 * become console log entries holding the source name, line number and message.
 */
package com.galnemex.measuringagent.javascript.executor;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Class reports Rhino warnings and errors to the executor console log
 *
 */
public class RhinoErrorReporter implements ErrorReporter {
    private final ExecutorConsoleLog executorConsoleLog;

    // Constructor
    public RhinoErrorReporter(ExecutorConsoleLog executorConsoleLog) {
        this.executorConsoleLog = executorConsoleLog;
    }

    /**
     * Writes sourceName, line and message into the entry; lineSource and lineOffset are not
     * included in the text.
     */
    @Override
    public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
        this.executorConsoleLog.addLogEntry("Warning", "Rhino Warning: line source = '" + sourceName + "', line [" + line + "], message = '" + message + "'");
    }

    /**
     * Only writes an Error entry and returns normally; no exception is created here.
     */
    @Override
    public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
        this.executorConsoleLog.addLogEntry("Error", "Rhino Error: line source = '" + sourceName + "', line [" + line + "], message = '" + message + "'");
    }

    /**
     * Logs the error and then returns, rather than throws, an EvaluatorException built from all
     * five arguments, leaving it to the caller to throw.
     */
    @Override
    public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
        this.executorConsoleLog.addLogEntry("Error", "Rhino Runtime Error: line source = '" + sourceName + "', line [" + line + "], message = '" + message + "'");
        return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
    }
}
