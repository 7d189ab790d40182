package com.belrora.qahttpd;

import javax.script.ScriptEngine;

/**
 * Interface for scripting engine extensions, registered with
 * QAHTTPdProperties.addScriptingEngineExtension. They prepare the script engine of each document
 * with server-side script, in the order of their execution order.
 */
public interface HTTPdScriptingEngineExtensionInterface {

    /**
     * Called once when the server starts.
     */
    void initExtension(String[] configurationArgs, QAHTTPdContext httpdContext) throws Exception;

    /**
     * Called for each document with server-side script, before its script is evaluated, for
     * example to put variables into the engine.
     */
    void initScriptEngine(ScriptEngine scriptEngine, HTTPdRequest httpdRequest, QAHTTPdContext httpdContext,
            byte[] documentInputData, int executionOrder) throws Exception;
}
