/*
 * Runs one simulated user's JavaScript test on its own thread inside a Rhino context. Callers
 * first use the add methods to register libraries, predefined JSON values, extra visible Java
 * classes and an ordered list of function calls, then start the thread. run builds a scope holding
 * host objects such as console, Lib, HTTPClient and OsProcess. It then evaluates the libraries,
 * the JSON constants and the main script in that order, calls each listed function in turn and
 * stores every result back in its call context. Errors go to this thread's ExecutorConsoleLog, and
 * HTTP clients and OS processes are shut down however the run ends.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutorContext;
import com.galnemex.tools.lib.KeyValuePair;
import com.galnemex.tools.lib.Utils;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.text.StringEscapeUtils;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.ScriptableObject;

public class RhinoExecutorThread extends Thread
{
    // A lock object for synchronized java code blocks that are executed by concurrently running javaScript code.
    private static final Integer allSimulatedUsersLock = 1;

    /**
     * Volatile because another thread sets it while this thread reads it through
     * SandboxContextFactory's instruction observer, which then aborts the running script.
     */
    private volatile boolean markedAsInterrupted = false;
    /**
     * Volatile so a value set on one thread is seen on another; run itself does not read it.
     */
    private volatile boolean userEnded = false;
    private final JavaScriptRhinoTestJobExecutorContext testJobExecutorContext;
    private final String mainScriptExecutionCode;
    private final int simulatedUserNumber;
    private final ExecutorConsoleLog executorConsoleLog;
    /**
     * The class shutter in run reads this set on each lookup, so names added later, including
     * those added inside run after the shutter is installed, still take effect.
     */
    private final HashSet<String> visibleToScriptsJavaClassNamesSet = new HashSet<String>();
    private final ArrayList<KeyValuePair<String, String>> javaScriptLibrariesList = new ArrayList<KeyValuePair<String, String>>();
    private final ArrayList<PredefinedJsonArray> predefinedJsonArraysList = new ArrayList<PredefinedJsonArray>();
    private final ArrayList<PredefinedJsonObject> predefinedJsonObjectList = new ArrayList<PredefinedJsonObject>();
    /**
     * Calls run in insertion order, and each call's result is written back into its own context
     * object.
     */
    private final ArrayList<JavaScriptFunctionCallContext> callJavaScriptFunctionsList = new ArrayList<JavaScriptFunctionCallContext>();

    public RhinoExecutorThread(JavaScriptRhinoTestJobExecutorContext testJobExecutorContext, String mainScriptExecutionCode, int simulatedUserNumber)
    {
        this.testJobExecutorContext = testJobExecutorContext;
        this.mainScriptExecutionCode = mainScriptExecutionCode;
        this.simulatedUserNumber = simulatedUserNumber;
        this.executorConsoleLog = new ExecutorConsoleLog();
    }

    public boolean isMarkedAsInterrupted() { return markedAsInterrupted; }
    public void setMarkedAsInterrupted() { markedAsInterrupted = true; }
    public boolean isUserEnded() { return userEnded; }
    public void setUserEnded() { userEnded = true; }

    /**
     * Call this and the other add methods before start(): these collections are unsynchronized and
     * run reads them on the new thread.
     */
    public void addVisibleToScriptsJavaClassName(String fullJavaClassName) {
        visibleToScriptsJavaClassNamesSet.add(fullJavaClassName);
    }

    public void addJavaScriptLibrary(String libraryFileName, String librarySourceCode) {
        javaScriptLibrariesList.add(new KeyValuePair<String, String>(libraryFileName, librarySourceCode));
    }

    public void addPredefinedJsonArray(PredefinedJsonArray predefinedJsonArray) {
        predefinedJsonArraysList.add(predefinedJsonArray);
    }

    public void addPredefinedJsonObject(PredefinedJsonObject predefinedJsonObject) {
        predefinedJsonObjectList.add(predefinedJsonObject);
    }

    public void addCallJavaScriptFunction(JavaScriptFunctionCallContext functionCallContext) {
        callJavaScriptFunctionsList.add(functionCallContext); }

    @Override
    public void run()
    {
        // Binds a new Context to this thread through the global factory that
        // StaticRhinoLib.initialize installs; it is entered before the try, so the outer finally's
        // Context.exit always matches a completed enter.
        Context cx = ContextFactory.getGlobal().enterContext();
        cx.setLanguageVersion(Context.VERSION_ES6);
        // Rhino's compile errors and warnings are routed into this thread's console log.
        cx.setErrorReporter(new RhinoErrorReporter(executorConsoleLog));
        ScriptableObject scope = null;

        try
        {
            // Scripts can reach only Java classes under the listed package prefixes plus the exact
            // names in visibleToScriptsJavaClassNamesSet; Rhino rejects lookups of any other
            // class.
            cx.setClassShutter(new ClassShutter() {
                protected Object clone() throws CloneNotSupportedException { return super.clone(); }
                public boolean visibleToScripts(String className) {
                    if (className.startsWith("java.io.")) return true;
                    if (className.startsWith("java.nio.charset.")) return true;
                    if (className.startsWith("java.net.")) return true;
                    if (className.startsWith("java.lang.")) return true;
                    if (className.startsWith("com.galnemex.tools.")) return true;
                    if (className.startsWith("com.eclipsesource.json.")) return true;
                    if (className.startsWith("java.util.")) return true;
                    if (className.startsWith("javax.net.ssl.")) return true;
                    if (className.startsWith("org.xbill.DNS.")) return true;
                    return visibleToScriptsJavaClassNamesSet.contains(className);
                }
            });
            // Creates the standard JavaScript globals without Rhino's Packages and java bridge
            // objects, so scripts reach Java through the host objects defined next.
            scope = cx.initSafeStandardObjects();
            // READONLY and PERMANENT stop scripts from reassigning or deleting these globals; each
            // host object's class is then added to the visible set so the shutter lets scripts
            // call its methods.
            scope.defineProperty("console", new RhinoConsole(testJobExecutorContext, executorConsoleLog), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            visibleToScriptsJavaClassNamesSet.add("com.galnemex.measuringagent.javascript.executor.RhinoConsole");
            // Kept in a local because the executeTest call below brackets its run with
            // registerExecuteStart and registerExecuteEnd on this object.
            Lib lib = new Lib(testJobExecutorContext, this, executorConsoleLog, simulatedUserNumber);
            scope.defineProperty("Lib", lib, ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            visibleToScriptsJavaClassNamesSet.add("com.galnemex.measuringagent.javascript.executor.Lib");
            scope.defineProperty("ParseURL", new ParseUrlWrapper(testJobExecutorContext, executorConsoleLog), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            visibleToScriptsJavaClassNamesSet.add("com.galnemex.measuringagent.javascript.executor.ParseUrlWrapper");
            scope.defineProperty("HTTPClient", new HTTPClientWrapper(testJobExecutorContext, executorConsoleLog), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            visibleToScriptsJavaClassNamesSet.add("com.galnemex.measuringagent.javascript.executor.HTTPClientWrapper");
            visibleToScriptsJavaClassNamesSet.add("javax.net.ssl.SSLException");
            scope.defineProperty("OsProcess", new OsProcessWrapper(testJobExecutorContext, executorConsoleLog), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            visibleToScriptsJavaClassNamesSet.add("com.galnemex.measuringagent.javascript.executor.OsProcessWrapper");
            visibleToScriptsJavaClassNamesSet.add("com.galnemex.measuringagent.javascript.executor.OsProcess");
            scope.defineProperty("TcpPortTest", new TcpPortTestWrapper(testJobExecutorContext, executorConsoleLog), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            visibleToScriptsJavaClassNamesSet.add("com.galnemex.measuringagent.javascript.executor.TcpPortTestWrapper");
            visibleToScriptsJavaClassNamesSet.add("com.galnemex.measuringagent.javascript.executor.TcpPortTest");
            scope.defineProperty("SslPortTest", new SslPortTestWrapper(testJobExecutorContext, executorConsoleLog), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            visibleToScriptsJavaClassNamesSet.add("com.galnemex.measuringagent.javascript.executor.SslPortTestWrapper");
            visibleToScriptsJavaClassNamesSet.add("com.galnemex.measuringagent.javascript.executor.SslPortTest");
            scope.defineProperty("DnsResolveTest", new DnsResolveTestWrapper(testJobExecutorContext, executorConsoleLog), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            visibleToScriptsJavaClassNamesSet.add("com.galnemex.measuringagent.javascript.executor.DnsResolveTestWrapper");
            visibleToScriptsJavaClassNamesSet.add("com.galnemex.measuringagent.javascript.executor.DnsResolveTest");

            // Load the added javaScript libraries
            for (KeyValuePair<String, String> keyValuePair : javaScriptLibrariesList) {
                String libraryFileName = keyValuePair.getKey();
                String librarySourceCode = keyValuePair.getValue();
                cx.evaluateString(scope, librarySourceCode, libraryFileName, 1, null);
            }

            // Load predefined JSON arrays into the javaScript scope
            for (PredefinedJsonArray predefinedJsonArray : predefinedJsonArraysList) {
                // Each data string becomes a const global through JSON.parse on a single-quoted
                // literal. escapeJson escapes double quotes and backslashes, and the replace
                // escapes the single quotes it leaves alone, so the literal decodes back to the
                // original text. Example: ["it's"] becomes '[\"it\'s\"]', which JavaScript reads
                // back as ["it's"]. The variable name goes in unescaped and must be a valid
                // identifier, or evaluation fails and the outer catch logs it.
                cx.evaluateString(scope, "const " + predefinedJsonArray.getPredefinedJsonArrayVarName() + " = JSON.parse('" + StringEscapeUtils.escapeJson(predefinedJsonArray.getPredefinedJsonArrayDataString()).replace("'", "\\'") + "');",
                        "PredefinedJsonArray_" + predefinedJsonArray.getPredefinedJsonArrayVarName(), 1, null);
            }

            // Load predefined JSON objects into the javaScript scope
            for (PredefinedJsonObject predefinedJsonObject : predefinedJsonObjectList) {
                // Same encoding as for the arrays, applied to JSON objects.
                cx.evaluateString(scope, "const " + predefinedJsonObject.getPredefinedJsonObjectVarName() + " = JSON.parse('" + StringEscapeUtils.escapeJson(predefinedJsonObject.getPredefinedJsonObjectDataString()).replace("'", "\\'") + "');",
                        "PredefinedJsonObject_" + predefinedJsonObject.getPredefinedJsonObjectVarName(), 1, null);
            }


            // Evaluate the main script, which defines its javaScript functions
            boolean registerExecuteStartCalled = false;
            try {
                // The main script is evaluated once; its top-level function definitions are what
                // the loop below looks up by name in the scope.
                cx.evaluateString(scope, mainScriptExecutionCode, "MainScript", 1, null);
                // Now call predefined JavaScript functions
                for (JavaScriptFunctionCallContext functionCallContext : callJavaScriptFunctionsList) {
                    // The start is registered before the executeTest arguments are built and the
                    // function is called.
                    if (functionCallContext.getFunctionName().compareTo("executeTest") == 0) {
                        lib.registerExecuteStart();
                        registerExecuteStartCalled = true;
                    }
                    // If the name is not bound to a function, scope.get returns NOT_FOUND or some
                    // other value and this cast throws ClassCastException. The outer catch logs
                    // it, and the remaining calls are skipped.
                    Function fct = (Function) scope.get(functionCallContext.getFunctionName(), scope);
                    ArrayList<JavaScriptFunctionCallParameter> functionCallParameterList = functionCallContext.getFunctionCallParameterList();
                    Object[] parameterObjectsArray = new Object[functionCallParameterList.size()];
                    for (int x = 0; x < functionCallParameterList.size(); x++) {
                        if ((functionCallParameterList.get(x).getParameterType().compareTo("jsonArray") == 0) ||
                                (functionCallParameterList.get(x).getParameterType().compareTo("jsonObject") == 0)) {
                            // jsonArray and jsonObject parameters are parsed from their string
                            // form into native JavaScript values. The reviver returns its value
                            // argument unchanged, so this is a plain parse. Every other type is
                            // passed as its Java value for Rhino to wrap.
                            parameterObjectsArray[x] = NativeJSON.parse(cx, scope, functionCallParameterList.get(x).getParameterValue().toString(), (cx1, scope1, thisObj, args) -> args[1]);
                        } else {
                            parameterObjectsArray[x] = functionCallParameterList.get(x).getParameterValue();
                        }
                    }
                    // Calls of the javaScript function declareStatistics are synchronized over all simulated users
                    Object functionResult;
                    // declareStatistics runs under the shared static lock, so only one simulated
                    // user runs it at a time; all other functions run without locking.
                    if (functionCallContext.getFunctionName().compareTo("declareStatistics") == 0) {
                        synchronized (allSimulatedUsersLock) {
                            // The scope serves as both the call's scope and its this object.
                            functionResult = fct.call(cx, scope, scope, parameterObjectsArray);
                        }
                    }
                    else {
                        functionResult = fct.call(cx, scope, scope, parameterObjectsArray);
                    }
                    // The raw Rhino return value is stored so the caller can read it after the
                    // thread finishes.
                    functionCallContext.setFunctionCallResult(functionResult);
                }
            }
            finally {
                if (registerExecuteStartCalled) {
                    lib.registerExecuteEnd();
                }
            }
        }
        catch (RhinoExecutorThreadInterruptedException e2) {
            // Thread has been killed intentionally
        }
        catch (Throwable tr) {
            ArrayList<String> logLines = Utils.getStackTraceLines(tr);
            for (String stackTraceLine : logLines) {
                executorConsoleLog.addLogEntry("Error", stackTraceLine, true);
            }
        }
        finally {
            // scope is null only if setup failed before initSafeStandardObjects returned; in that
            // case no host objects exist to clean up.
            if (scope != null) {
                // Shutdown all http & https clients
                Object o = ScriptableObject.getProperty(scope, "HTTPClient");
                // Closes every HTTP client the script opened, even after an error or an
                // interruption.
                if (o != null) { ((HTTPClientWrapper)o).closeAbortAllClients(); }

                // Shutdown all OsProcesses
                o = ScriptableObject.getProperty(scope, "OsProcess");
                // Kills the OS processes the script started so none outlive the run.
                if (o != null) { ((OsProcessWrapper)o).killAllProcesses(); }
            }

            // Exit the Rhino context
            Context.exit();
        }
    }

    public ExecutorConsoleLog getExecutorConsoleLog() { return executorConsoleLog; }
}
