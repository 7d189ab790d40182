/*
 * Represents one simulated user as its own Rhino executor thread, fully set up in the constructor
 * before it is started. The constructor hands the thread the user input fields array, every
 * JavaScript library and two function calls, declareStatistics and then executeTest. Both calls
 * receive the same JSON test context and the user's number. Callers start the thread through
 * startRhinoExecutorThread and can copy the script console output into the main log with
 * writeConsoleLogToMainLog.
 */
package com.galnemex.measuringagent.javascript;

import com.galnemex.measuringagent.javascript.executor.ExecutorConsoleLog;
import com.galnemex.measuringagent.javascript.executor.ExecutorConsoleLogEntry;
import com.galnemex.measuringagent.javascript.executor.JavaScriptFunctionCallContext;
import com.galnemex.measuringagent.javascript.executor.JavaScriptFunctionCallParameter;
import com.galnemex.measuringagent.javascript.executor.PredefinedJsonArray;
import com.galnemex.measuringagent.javascript.executor.RhinoExecutorThread;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.lib.KeyValuePair;

import java.io.IOException;

public class JavaScriptRhinoTestJobSimulatedUser
{
	public static final String DECLARE_STATISTICS_FUNCTION_NAME = "declareStatistics";
	public static final String EXECUTE_TEST_FUNCTION_NAME = "executeTest";
	
	private final JavaScriptRhinoTestJobExecutorContext testJobExecutorContext;
	private final JavaScriptRhinoTestJobLogAdapterInterface mainLog;
	private final int simulatedUserNumber;
	private final RhinoExecutorThread rhinoExecutorThread;
	/**
	 * Each call context holds two parameters, the test context JSON and the user number, added in
	 * the constructor.
	 */
	private JavaScriptFunctionCallContext declareStatisticsFunctionCallContext = new JavaScriptFunctionCallContext(DECLARE_STATISTICS_FUNCTION_NAME);
	private JavaScriptFunctionCallContext executeTestFunctionCallContext = new JavaScriptFunctionCallContext(EXECUTE_TEST_FUNCTION_NAME);

	// ==========================================================================
	public JavaScriptRhinoTestJobSimulatedUser(JavaScriptRhinoTestJobExecutorContext testJobExecutorContext, String mainScriptExecutionCode, JavaScriptRhinoTestJobExecutorResourceFiles testJobExecutorResourceFiles, int simulatedUserNumber)
	throws JavaScriptRhinoTestJobException, IOException
	{
		this.testJobExecutorContext = testJobExecutorContext;
		this.mainLog = testJobExecutorContext.getMainLog();
		this.simulatedUserNumber = simulatedUserNumber;
		rhinoExecutorThread = new RhinoExecutorThread(testJobExecutorContext, mainScriptExecutionCode, simulatedUserNumber);
			// The thread name, for example User[3], also serves as the context of console entries
			// copied into the main log.
			rhinoExecutorThread.setName("User[" + simulatedUserNumber + "]");
			// As a daemon thread it does not keep the JVM alive once the non-daemon threads have
			// finished.
			rhinoExecutorThread.setDaemon(true);
			// The array is passed as its JSON text under the name userInputFieldsArray.
			rhinoExecutorThread.addPredefinedJsonArray(new PredefinedJsonArray("userInputFieldsArray", testJobExecutorResourceFiles.getUserInputFieldsArray().toString()));
		// Libraries are handed over in list order, referenced files before executing-script files.
		for(KeyValuePair<String,String> javaScriptLibrary : testJobExecutorResourceFiles.getJavaScriptLibrariesList())
		{
			String libraryFileName = javaScriptLibrary.getKey();
			String librarySourceCode = javaScriptLibrary.getValue();
			rhinoExecutorThread.addJavaScriptLibrary(libraryFileName, librarySourceCode);
		}
		
		JsonObject testContextObject = new JsonObject();
			// Each properties object is serialized and parsed again so that it enters the context
			// as a com.eclipsesource.json JsonObject.
			testContextObject.add("testjobProperties", Json.parse(testJobExecutorContext.getTestjobProperties().getAsJsonObject().toString()).asObject());
			testContextObject.add("testProperties", Json.parse(testJobExecutorContext.getTestProperties().getAsJsonObject().toString()).asObject());
			testContextObject.add("configObject", testJobExecutorContext.getJsonConfigObject());
			
		// Call Java Script function 'declareStatistics'
		JavaScriptFunctionCallParameter declareStatisticsFunctionParameterTestContext = new JavaScriptFunctionCallParameter("jsonObject", testContextObject.toString());
			declareStatisticsFunctionCallContext.addFunctionCallParameter(declareStatisticsFunctionParameterTestContext);
		// The number is passed as its decimal text, for example "3".
		JavaScriptFunctionCallParameter declareStatisticsFunctionParameterVirtualUserNumber = new JavaScriptFunctionCallParameter("number", "" + simulatedUserNumber);
			declareStatisticsFunctionCallContext.addFunctionCallParameter(declareStatisticsFunctionParameterVirtualUserNumber);
			// declareStatistics is registered before executeTest, and both carry the same context
			// string.
			rhinoExecutorThread.addCallJavaScriptFunction(declareStatisticsFunctionCallContext);

		// Call Java Script function 'executeTest'
		JavaScriptFunctionCallParameter executeTestFunctionParameterTestContext = new JavaScriptFunctionCallParameter("jsonObject", testContextObject.toString());
			executeTestFunctionCallContext.addFunctionCallParameter(executeTestFunctionParameterTestContext);
		JavaScriptFunctionCallParameter executeTestFunctionParameterVirtualUserNumber = new JavaScriptFunctionCallParameter("number", "" + simulatedUserNumber);
			executeTestFunctionCallContext.addFunctionCallParameter(executeTestFunctionParameterVirtualUserNumber);
			rhinoExecutorThread.addCallJavaScriptFunction(executeTestFunctionCallContext);
	}

	// ==========================================================================
	public int getSimulatedUserNumber()
	{
		return simulatedUserNumber;
	}
	
	// ==========================================================================
	public RhinoExecutorThread getRhinoExecutorThread()
	{
		return rhinoExecutorThread;
	}
	
	public void startRhinoExecutorThread()
	{
		// A Java thread can be started only once; a second call throws
		// IllegalThreadStateException.
		rhinoExecutorThread.start();
	}
	
	public ExecutorConsoleLog getConsoleLog()
	{
		return rhinoExecutorThread.getExecutorConsoleLog();
	}
	
	/**
	 * Copies every console entry of this user's executor into the main log, mapping the script log
	 * types to adapter levels.
	 */
	public void writeConsoleLogToMainLog()
	{
		JavaScriptRhinoTestJobLogAdapterInterface mainLog = testJobExecutorContext.getMainLog();
		// Each entry keeps its own timestamp rather than the time of copying.
		for(ExecutorConsoleLogEntry logEntry : getConsoleLog().getLogEntries())
		{
			// INFO is the fallback, so an unknown log type such as "Trace" is still written at
			// INFO.
			int logLevel = JavaScriptRhinoTestJobLogAdapterInterface.LOG_INFO;
			switch(logEntry.getLogType())
			{
				case "ScriptDebug":
					logLevel = JavaScriptRhinoTestJobLogAdapterInterface.LOG_CONSOLE_DEBUG;
					break;
				case "ScriptOutput":
					logLevel = JavaScriptRhinoTestJobLogAdapterInterface.LOG_CONSOLE_OUTPUT;
					break;
				case "Info":
					logLevel = JavaScriptRhinoTestJobLogAdapterInterface.LOG_INFO;
					break;
				case "Warning":
					logLevel = JavaScriptRhinoTestJobLogAdapterInterface.LOG_WARN;
					break;
				case "Error":
					logLevel = JavaScriptRhinoTestJobLogAdapterInterface.LOG_ERROR;
					break;
				default:
					break;
			}
			// Whether an entry appears depends on the main log's own filtering.
			mainLog.message(logEntry.getTimestamp(), logLevel, rhinoExecutorThread.getName(), logEntry.getMessage());
		}
	}
}
