/*
 * Exposes URL parsing to scripts. newInstance returns a new ParseURL for the given string, and a
 * MalformedURLException from that constructor propagates to the calling script.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutorContext;
import com.galnemex.tools.lib.ParseURL;

import java.net.MalformedURLException;

/**
 * Class provides a URL parser to JavaScript
 *
 */
public class ParseUrlWrapper {
    private final JavaScriptRhinoTestJobExecutorContext testJobExecutorContext;
    private final ExecutorConsoleLog executorConsoleLog;

    // constructor
    public ParseUrlWrapper(JavaScriptRhinoTestJobExecutorContext testJobExecutorContext, ExecutorConsoleLog executorConsoleLog) {
        this.testJobExecutorContext = testJobExecutorContext;
        this.executorConsoleLog = executorConsoleLog;
    }

    /**
     * Each call creates an independent parser, with no enable check or instance limit of the kind
     * OsProcessWrapper applies.
     */
    public ParseURL newInstance(String url) throws MalformedURLException {
        return new ParseURL(url);
    }
}
