/*
 * Runs one JUnit or Selenium-by-JUnit test job as a separate OS process on its own thread, and
 * reports how the job ended. run() builds and starts the process through
 * createOsCombinedUserProcess and polls once a second until it exits. It then talks to the job's
 * data collector on localhost, using the port read from DataCollector.port in the job's out
 * directory, to stop its protocol, write the test result to disk and terminate it. The final state
 * is written to the testjob properties file and passed either to the testjob change monitor or,
 * for monitoring jobs, put as a JSON message onto the queue given to setMonitoringOutputQueue. For
 * monitoring jobs both setters must be called before start(), because run() uses
 * monitoringJobProperties and monitoringOutputQueue directly.
 */
package com.galnemex.measuringagent.product;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.datacollector.DataCollectorCurrentStateFile;
import com.galnemex.measuringagent.datacollector.internalapi.client.DataCollectorConnectData;
import com.galnemex.measuringagent.datacollector.internalapi.client.DataCollectorConnection;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.internal.OSUserProcessSanityMapEntry;
import com.galnemex.server.product.MonitoringJobProperties;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestPropertiesJUnitConfig;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.server.product.UserInputField;
import com.galnemex.server.product.UserInputFieldsFile;
import com.galnemex.measuringagent.apilib.JsonApiResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingDeque;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

public class StartJunitTestThread extends Thread {
	/**
	 * File names left out when a monitoring job's out directory is sent to the queue: the
	 * collector's pid and port files and its state file.
	 */
	private static final HashSet<String> MONITORING_TESTJOB_OUT_SUBDIRECTORY_EXCLUDE_FILENAMES_SET =
			new HashSet<>(Arrays.asList("DataCollector.pid", "DataCollector.port", DataCollectorCurrentStateFile.DATA_COLLECTOR_STATE_FILE_NAME));
	
	private final String scriptType;
	private final long userId; // of end user who owns this process
	private final long localTestjobId;
	private final long remoteTestjobId;
	/**
	 * Not final, because run() replaces it with an object reloaded from the job directory before
	 * each state update, so the update starts from what is on disk rather than from the copy
	 * passed in.
	 */
	private TestjobProperties testjobProperties;
	private final TestProperties testProperties;
	/**
	 * Fixed at construction. It decides where Xmx and the input fields come from, and whether
	 * results go to the change monitor or to monitoringOutputQueue.
	 */
	private final boolean isMonitoringJob;
	/**
	 * Only used for monitoring jobs, where createOsCombinedUserProcess reads
	 * testjobUserInputFieldsValuesJsonArray from it.
	 */
	private MonitoringJobProperties monitoringJobProperties = null;
	/**
	 * Deque the monitoring executor thread waits on. Messages are inserted at its head with
	 * putFirst.
	 */
	private LinkedBlockingDeque<JsonObject> monitoringOutputQueue = null;
	/**
	 * Sent back as messageId in every finished message. It stays -1 until setMonitoringOutputQueue
	 * is called.
	 */
	private long testjobFinishedMessageId = -1;
	private final MeasuringAgentContext measuringAgentContext;
	private final HTTPdLogAdapterInterface log;
	private final Properties measuringAgentProperties;

	/**
	 * Testjob is started here.
	 * Runs in separate thread. Thread ends when process it started ends, and when data collector sent test result.
	 */
	public StartJunitTestThread(	
			String scriptType,
			long userId, 
			long localTestjobId,
			long remoteTestjobId,
			TestjobProperties testjobProperties, 
			TestProperties testProperties,
			MeasuringAgentContext measuringAgentContext) {
		this.scriptType = scriptType;
		this.userId = userId;
		this.localTestjobId = localTestjobId;
		this.remoteTestjobId = remoteTestjobId;
		this.testjobProperties = testjobProperties;
		// Exact, case-sensitive match. A missing testjobType defaults to empty and makes this a
		// normal job.
		isMonitoringJob = (testjobProperties.getProperty("testjobType", "").compareTo("monitoring") == 0);
		this.testProperties = testProperties;
		this.measuringAgentContext = measuringAgentContext;
		log = measuringAgentContext.getHttpdContext().getLogAdapter();
		measuringAgentProperties = measuringAgentContext.getMeasuringAgentProperties();
	}
	
	public void setMonitoringJobProperties(MonitoringJobProperties monitoringJobProperties) {
		this.monitoringJobProperties = monitoringJobProperties;
	}
	
	/**
	 * Both values are needed before start() for monitoring jobs, since every monitoring branch in
	 * run() puts to this queue with this message id.
	 */
	public void setMonitoringOutputQueue(LinkedBlockingDeque<JsonObject> monitoringOutputQueue, long testjobFinishedMessageId) {
		this.monitoringOutputQueue = monitoringOutputQueue;
		this.testjobFinishedMessageId = testjobFinishedMessageId;
	}
	
	@Override
	public void run() {
		// Declared outside the try so the catch can tell a failed start (still null) from a
		// failure after the process was created.
		Process process = null;
		// Remains -1 in the reported state if the failure happens before exitValue() is read.
		int processExitCode = -1;
		try {
			// Start process and wait for its end
			process = createOsCombinedUserProcess();
			// The do-while sleeps at least one second even for a process that exits at once, and
			// checks liveness once per second after that.
			do {
				Thread.currentThread().sleep(1000);
			} while (process.isAlive());
			processExitCode = process.exitValue();
			// Exit codes above 1 are folded to 1, e.g. 3 becomes 1, so the recorded code is 0, 1
			// or a negative value.
			if (processExitCode > 1) { // may be 1 and higher
				processExitCode = 1;
			}
			// Process finished
			measuringAgentContext.getOsUserProcessSanityMap().removeProcess(process.pid());
			log.message(7, "--- Process ended ---");
			// Ask data collector to write its result to disk
			boolean dataCollectorReachable = dataCollectorStopProtocol();
			if (dataCollectorReachable == true) {

				// Throws IOException if the collector fails here. That lands in the catch block
				// with process non-null.
				JsonObject o = dataCollectorWriteTestResultToDisk(); 
				String testResultFileName = o.getString("testResultFileName", "");
				long numMeasuredWarnings = o.getLong("numMeasuredWarnings", -1);  // if -1 when checking for error or warning, then the data collector cannot be reached
				long numMeasuredErrors = o.getLong("numMeasuredErrors", -1);      // if -1 when checking for error or warning, then the data collector cannot be reached
				log.message(7, "Test result file = " + testResultFileName);

				// Update testjob properties
				testjobProperties = new TestjobProperties(testjobProperties.getTestjobDirectory());
				// Set exit code
				testjobProperties.setProperty("testjobExitCode", "" + processExitCode);
				// Because of the fold above, only exit code 0 counts as completed. Any other
				// value, e.g. 1, marks execution failed.
				if (processExitCode == 0) {
					testjobProperties.setProperty("testjobState", "completed");
				} else {
					testjobProperties.setProperty("testjobState", "execution failed");
				}
				// Written before reporting, so the file already holds the new state when the
				// monitor or the queue consumer sees it.
				testjobProperties.writeFile();
				//
				// Monitor will send testjobProperties via jon feedback message or a job status message
				if (isMonitoringJob == false) {
					// Normal jobs report through the change monitor with the collector's warning
					// and error counts. These are -1 if the reply lacked them.
					measuringAgentContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, numMeasuredWarnings, numMeasuredErrors);
				} else {
					// Send JSON feedback message to monitoring executor thread. as Monitoring executor thread is waiting on that queue.
					JsonApiResponse jsonApiResponse = new JsonApiResponse();
					// Monitoring jobs get a monitoringTestjobFinished message carrying the
					// matching message id and the updated properties as JSON.
					jsonApiResponse.addPayload("messageId", testjobFinishedMessageId);
					jsonApiResponse.addPayload("action", "monitoringTestjobFinished");
					jsonApiResponse.addPayload("testjobProperties", testjobProperties.getAsJsonObject());
					//
					// Send to monitoring job executor thread the content of the testjob/out subdirectory... of a testjob.
					// as a JSON array with the binary file contents as Base64-strings.
					File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentProperties, userId, remoteTestjobId);
					JsonArray testjobOutFilesArray = new JsonArray();

					// Only plain files directly in the out directory are sent, and subdirectories
					// are skipped. Each file is read fully into memory and Base64-encoded, which
					// makes its content about a third larger in the message.
					for (File file : testjobOutSubDirectory.listFiles()) {
						if ((file != null) && (!file.isDirectory())) {
							if (!MONITORING_TESTJOB_OUT_SUBDIRECTORY_EXCLUDE_FILENAMES_SET.contains(file.getName())) {
								JsonObject oo = new JsonObject();
								oo.add("fileName", file.getName());
								oo.add("fileContentB64", Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(file)));
								testjobOutFilesArray.add(oo);
							}
						}
					}
					jsonApiResponse.addPayload("testjobOutFilesArray", testjobOutFilesArray);
					// putFirst puts the message at the head of the deque, ahead of anything
					// already queued.
					monitoringOutputQueue.putFirst(jsonApiResponse.toJson());
				}

				// The collector is terminated only after its result and counts have been obtained
				// and reported.
				stopDataCollectorProcess();
				// Returning here skips the unreachable-collector handling below.
				return;
			}
			//
			// Change testjob state, if not already set
			log.message(9, this.getClass().getSimpleName() + ": *** Error *** testjob completed but data collector not reachable for userId = " + userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId);
			// Update testjob properties
			testjobProperties = new TestjobProperties(testjobProperties.getTestjobDirectory());
			// Reached when the collector could not be reached. If the file already says execution
			// failed, neither the file nor the monitor or queue is updated again.
			if (testjobProperties.getProperty("testjobState", "").compareTo("execution failed") != 0) {
				testjobProperties.setProperty("testjobState", "execution failed");
				testjobProperties.setProperty("testjobExitCode", "" + processExitCode);
				testjobProperties.writeFile();
				//
				// Monitor will send testjobProperties via jon feedback message or a job status message
				if (isMonitoringJob == false) {
					measuringAgentContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);  // -1 = data collector not reachable
				} else {
					// Send JSON feedback message to monitoring executor thread. as Monitoring executor thread is waiting on that queue.
					JsonApiResponse jsonApiResponse = new JsonApiResponse();
					jsonApiResponse.addPayload("messageId", testjobFinishedMessageId);
					jsonApiResponse.addPayload("action", "monitoringTestjobFinished");
					jsonApiResponse.addPayload("testjobProperties", testjobProperties.getAsJsonObject());
					// Unlike the reachable path, no out-directory files are attached to this
					// message.
					monitoringOutputQueue.putFirst(jsonApiResponse.toJson());
				}
			}
		} catch (Throwable tr) {
			// Catches Throwable, so errors thrown while starting, waiting, reporting or encoding
			// files all end here and still get a final state.
			log.message(9, this.getClass().getSimpleName() + ": Start or execution of testjob failed for userId = " + userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId, tr);
			try {
				// A null process means createOsCombinedUserProcess threw, e.g. for an unsupported
				// scriptType, a missing SyntheticMonitoringOpenJDK11JavaJobXmx or malformed
				// input-field JSON. The job is then marked start failed with exit code -1.
				if (process == null) {
					testjobProperties.setProperty("testjobState", "start failed");
					testjobProperties.setProperty("testjobExitCode", "" + processExitCode);
					testjobProperties.writeFile();
					//
					// Monitor will send testjobProperties via jon feedback message or a job status message
					if (isMonitoringJob == false) {
						measuringAgentContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);
					} else {
						// Send JSON feedback message to monitoring executor thread. as Monitoring executor thread is waiting on that queue.
						JsonApiResponse jsonApiResponse = new JsonApiResponse();
						jsonApiResponse.addPayload("messageId", testjobFinishedMessageId);
						jsonApiResponse.addPayload("action", "monitoringTestjobFinished");
						jsonApiResponse.addPayload("testjobProperties", testjobProperties.getAsJsonObject());
						monitoringOutputQueue.putFirst(jsonApiResponse.toJson());
					}
				} else {
					// Change testjob state, if not already set
					// Update testjob properties
					testjobProperties = new TestjobProperties(testjobProperties.getTestjobDirectory());
					// With a process created, the same execution failed update as the unreachable
					// path is applied once. processExitCode is still -1 unless the failure came
					// after exitValue() was read.
					if (testjobProperties.getProperty("testjobState", "").compareTo("execution failed") != 0) {
						testjobProperties.setProperty("testjobState", "execution failed");
						testjobProperties.setProperty("testjobExitCode", "" + processExitCode);
						testjobProperties.writeFile();
						//
						// Monitor will send testjobProperties via jon feedback message or a job status message
						if (isMonitoringJob == false) {
							measuringAgentContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);
						} else {
							// Send JSON feedback message to monitoring executor thread. as Monitoring executor thread is waiting on that queue.
							JsonApiResponse jsonApiResponse = new JsonApiResponse();
							jsonApiResponse.addPayload("messageId", testjobFinishedMessageId);
							jsonApiResponse.addPayload("action", "monitoringTestjobFinished");
							jsonApiResponse.addPayload("testjobProperties", testjobProperties.getAsJsonObject());
							monitoringOutputQueue.putFirst(jsonApiResponse.toJson());
						}
					}
				}
				// Stopping the collector is tried even after a start failure. Any exception from
				// it is ignored, so it cannot replace the original failure.
				try {
					stopDataCollectorProcess();
				} catch (Exception ex2) {										
				}					
			} catch (Exception ex) {
				// Reached only when recording the failure state itself throws. The job's state may
				// then be left as it was.
				log.message(9, this.getClass().getSimpleName() + ": Internal error when start or execution of testjob failed for userId = " + userId + ", localTestjobId = " + localTestjobId + ", remoteTestjobId = " + remoteTestjobId, tr);
			}
		} 
	}
	
	/**
	 * Returns the first regular file in the job's test directory whose name starts with
	 * InputFields_ and ends with .json, or null if there is none. With several matches the one
	 * returned depends on listFiles order, which Java does not define.
	 */
	private UserInputFieldsFile getUserInputFieldsFile() throws IOException {

		// Resolved through the context and the ids, whereas createOsCombinedUserProcess resolves
		// the test directory from testjobProperties.
		File testSubDirectory = UserDirAndFileLib.getTestjobTestSubDirectory(measuringAgentContext, userId, remoteTestjobId); 
		
		// expect only a single input fields file
		for (File file : testSubDirectory.listFiles()) {
			if ((file != null) && (!file.isDirectory())) {
				if (file.getName().startsWith("InputFields_")) {
					if (file.getName().endsWith(".json")) {
						return new UserInputFieldsFile(file);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds the command line for the JUnit main runner and starts it as OS process.
	 */
	private Process createOsCombinedUserProcess() throws TestjobExecutorException, IOException {
		log.message(7, "Create OS process");
		//
		File testSubDirectory = UserDirAndFileLib.getTestjobTestSubDirectory(testjobProperties); 
		File outSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(testjobProperties); 
		//
		switch (scriptType) {
			case "JUnit4":
			case "Selenium4byJUnit4": 
				String mainClass = "com.galnemex.selenium.mainrunner.JUnit4MainRunner";
				String openJDKJavaPath = measuringAgentProperties.getProperty("OpenJDK11JavaPath", "").trim();  
				String openJDKJavaJobDefaultXmx;
				// Xmx comes from the context's auto-adjusted megabytes when that is not -1 (e.g.
				// 512 gives 512m), else from OpenJDK11JavaJobDefaultXmx. For monitoring jobs both
				// are replaced by SyntheticMonitoringOpenJDK11JavaJobXmx, which must not be empty.
				if (measuringAgentContext.getAutoAdjustJavaTestProgramJavaXmx() != -1 ) {
					openJDKJavaJobDefaultXmx = "" + measuringAgentContext.getAutoAdjustJavaTestProgramJavaXmx() + "m";
				} else {
					openJDKJavaJobDefaultXmx = measuringAgentProperties.getProperty("OpenJDK11JavaJobDefaultXmx", "").trim();
				}
				if (isMonitoringJob) {
					openJDKJavaJobDefaultXmx = measuringAgentProperties.getProperty("SyntheticMonitoringOpenJDK11JavaJobXmx", "").trim();
					if (openJDKJavaJobDefaultXmx.length() == 0) {
						throw new IOException("MeasuringAgentProperties contains no value for SyntheticMonitoringOpenJDK11JavaJobXmx");
					}
				}
				// Missing numeric settings default to -1 and are passed on the command line as -1.
				int concurrentUsers = testjobProperties.getPropertyAsInt("testjobConcurrentUsers", -1);
				int maxTestDuration = testjobProperties.getPropertyAsInt("testjobMaxTestDuration", -1);
				int maxLoopsPerUser = testjobProperties.getPropertyAsInt("testjobMaxLoopsPerUser", -1);
				long delayPerLoopMillis = testjobProperties.getPropertyAsLong("testjobDelayPerLoop", -1L);
				int rampUpTime = testjobProperties.getPropertyAsInt("testjobRampUpTime", -1);
				boolean debugExecution = testjobProperties.getPropertyAsBoolean("testjobDebugExecution", false);
				boolean debugMeasuring = testjobProperties.getPropertyAsBoolean("testjobDebugMeasuring", false);
				String additionalArguments = testjobProperties.getProperty("testjobAdditionalArguments", "");
				String description = testjobProperties.getProperty("testjobDescription", "").trim();
				
				// Create classpath
				StringBuilder classpathBuilder = new StringBuilder();
				// Classpath is the test directory followed by each .jar directly inside it, joined
				// with the platform separator, ':' on Linux and ';' on Windows. Jars in
				// subdirectories are not included.
				classpathBuilder.append(testSubDirectory.getCanonicalPath());
				for (File testSubDirectoryFile : testSubDirectory.listFiles()) {
					if ((testSubDirectoryFile != null) && (testSubDirectoryFile.isDirectory() == false)) {
						if (testSubDirectoryFile.getName().endsWith(".jar")) {
							classpathBuilder.append(File.pathSeparator);
							classpathBuilder.append(testSubDirectoryFile.getCanonicalPath());
						}
					}
				}
				String classpath = classpathBuilder.toString();
									
				// Build command to execute
				ArrayList<String> commandList = new ArrayList<>();
				commandList.add(openJDKJavaPath);
				// An empty Xmx value omits the flag, leaving the JVM's default heap.
				if (openJDKJavaJobDefaultXmx.length() > 0) {
					commandList.add("-Xmx"+openJDKJavaJobDefaultXmx);
				}
				// Selenium jobs get a driver system property placed before -cp, so the JVM reads
				// it as an option. If no driver path is configured the process still starts, and
				// only a log line notes it.
				if (scriptType.compareTo("Selenium4byJUnit4") == 0) {
					TestPropertiesJUnitConfig jUnitConfig = new TestPropertiesJUnitConfig(testProperties.getPropertyJsonConfigObject());
					String webBrowserType = jUnitConfig.getSeleniumWebBrowserType();
					String seleniumWebDriverProperty = getSeleniumWebDriverProperty(webBrowserType);
					if (seleniumWebDriverProperty != null) {
						commandList.add(seleniumWebDriverProperty);
					} else {
						log.message(8, "Selenium web driver property not set for " + webBrowserType);		
					}
				}
				commandList.add("-cp");
				commandList.add(classpath);
				commandList.add(mainClass);
				commandList.add("-JUnitConfigFile");
				// Relative name, resolved against the working directory set below, the test
				// directory.
				commandList.add(".testconfig.json");
				commandList.add("-users");
				commandList.add(""+concurrentUsers);
				commandList.add("-duration");
				commandList.add(""+maxTestDuration);
				commandList.add("-maxLoops");
				commandList.add(""+maxLoopsPerUser);
				commandList.add("-delayPerLoop");
				commandList.add(""+delayPerLoopMillis);
				commandList.add("-rampupTime");
				commandList.add(""+rampUpTime);
				commandList.add("-dataOutputDir");
				commandList.add(outSubDirectory.getCanonicalPath());   // Use canonical path, as the current directory for the process is the 'test' directory. 
				if (debugExecution) {
					commandList.add("-debugExec");
				}
				if (debugMeasuring) {
					commandList.add("-debugData");
				}
				// Added as a single argument, so spaces in the description do not split it.
				if (description.length() > 0) {
					commandList.add("-description");
					commandList.add(description);
				}
				//
				if (isMonitoringJob == false) {
					// Add input fields:	
					// read from InputFields_xxxxxxxxxxxxxxx.json
					UserInputFieldsFile userInputFieldsFile = getUserInputFieldsFile();
					// Each input field becomes a -name value pair. Without an InputFields file
					// nothing is added.
					if (userInputFieldsFile != null) {
						List<UserInputField> userInputFieldList = userInputFieldsFile.getUserInputFieldList();
						for (UserInputField userInputField : userInputFieldList) {
							commandList.add("-" + userInputField.getVariableName());
							commandList.add(userInputField.getCurrentValue());
						}
					}
				} else {
					// read from monitoringJobProperties property field
					String testjobUserInputFieldsValuesJsonArray = monitoringJobProperties.getProperty("testjobUserInputFieldsValuesJsonArray", "[]");
					// Monitoring jobs take the values from monitoringJobProperties. A missing
					// property parses as [] and adds nothing, while malformed JSON throws and the
					// job ends as start failed.
					JsonArray jsonArray = Json.parse(testjobUserInputFieldsValuesJsonArray).asArray();
					for (JsonValue jsonValue : jsonArray) {
						JsonObject userInputFieldObject = jsonValue.asObject();
						UserInputField userInputField = new UserInputField(userInputFieldObject, false, false);
						commandList.add("-" + userInputField.getVariableName());
						commandList.add(userInputField.getCurrentValue());
					}
				}
				// Additional arguments are split on spaces only, with no quote handling, and come
				// last, after the input fields.
				StringTokenizer strtok = new StringTokenizer(additionalArguments, " ");
				while (strtok.hasMoreTokens()) {
					String token = strtok.nextToken();
					commandList.add(token);
				}
						
				// Output command to log for information
				StringBuilder commandLog = new StringBuilder();
				// Quoting is only for the log line, and ProcessBuilder gets the list unchanged. An
				// argument is quoted when it contains a space after trimming, e.g. a description
				// smoke test is logged in double quotes.
				for (String command : commandList) {
					if (command.trim().contains(" ")) {
						commandLog.append("\"");
						commandLog.append(command);
						commandLog.append("\"");
					} else {
						commandLog.append(command);
					}
					commandLog.append(' '); 
				}
				log.message(7, "Start process with: " + commandLog.toString());
				File processOutFile = UserDirAndFileLib.getCombinedUsersOutFile(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
				File processErrFile = UserDirAndFileLib.getCombinedUsersOutFile(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
				ProcessBuilder pb = new ProcessBuilder(commandList);
				pb.directory(testSubDirectory);
				// Both stdout and stderr append to the file given by getCombinedUsersOutFile, so
				// output of repeated runs accumulates in it.
				pb.redirectOutput(ProcessBuilder.Redirect.appendTo(processOutFile));
				pb.redirectError(ProcessBuilder.Redirect.appendTo(processErrFile));
							
				// Display setup applies only to Selenium jobs on Linux. Every other case inherits
				// the agent's environment.
				if ((scriptType.compareTo("Selenium4byJUnit4") == 0) && (SystemUtils.IS_OS_LINUX)) {
					boolean virtualDisplayPerRemoteUserIdEnabled = (measuringAgentContext.getMeasuringAgentProperties().getProperty("VirtualDisplayPerRemoteUserIdEnabled", "").trim().compareTo("true") == 0);
					// With per-user displays off, DISPLAY is overridden only when DebugDisplay is
					// set.
					if (virtualDisplayPerRemoteUserIdEnabled == false) {
	                    // Use single debug display - used for debugging.
	                    String debugDisplay = measuringAgentContext.getMeasuringAgentProperties().getProperty("DebugDisplay", "").trim();
	                    if (debugDisplay.length() > 0) {
	                        Map<String, String> env = pb.environment();
	                        env.put("DISPLAY", debugDisplay);                       
	                        log.message(7, "DISPLAY=" + debugDisplay);                          
	                    }
                    } else {
                    	// Check if headless Linux X-server (Xvfb) process is running for the user.
                    	// If it is not running, then start it.
    					try {
    						XvfbProcessList xvfbProcessList = new XvfbProcessList();
    						// The display number equals the user id, e.g. userId 42 uses display
    						// :42. If starting Xvfb fails the error is only logged, and DISPLAY is
    						// set either way.
    						if (xvfbProcessList.hasXvfbProcessWithDisplayNumber((int) userId) == false) {
    							new XvfbProcessStart(measuringAgentContext, (int) userId);
    						}
    					} catch (Exception ex) {
    						log.message(9, "Failed to start Xvfb process for user id = " + userId);
						} 
                        Map<String, String> env = pb.environment();
                        env.put("DISPLAY", ":"+userId);                       
                        log.message(7, "DISPLAY=:"+userId);  
                    }
				}
				
				// Registered in the sanity map right after start with this job's ids. run()
				// removes it by PID once the process has exited.
				Process osUserProcess = pb.start();
				log.message(7, "Process started. PID = " + osUserProcess.pid());
				
				measuringAgentContext.getOsUserProcessSanityMap().addNewProcess(userId, localTestjobId, remoteTestjobId, osUserProcess, OSUserProcessSanityMapEntry.OS_PROCESS_TYPE_EXECUTE_TEST_SCRIPT);
				
				return osUserProcess;
			default:
				throw new TestjobExecutorException("Unsupported script type = '" + scriptType + "'");
		}
	}
		
	/**
	 * @return true = done, false = data collector process not reachable
	 */
	private boolean dataCollectorStopProtocol() throws IOException {

		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId); 
		File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
		BufferedReader bin = null;
		try {
			bin = new BufferedReader(new FileReader(portFile));
			String line = bin.readLine();
			// parseInt does not trim, so a line with surrounding spaces fails here, and an empty
			// file gives a null line, which also throws.
			int dataCollectorPort = Integer.parseInt(line);
			//
			DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort); 
			DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId, connectData, 15, 20);
			dataCollectorConnection.stopProtocol();
			return true;
		} catch (Exception ex) {
			log.message(9, "Failed to stop data collector protocol", ex);
		} finally {
			if (bin != null) {
				bin.close();
			}
		}
		return false;
	}

	/**
	 * Returns the collector's JSON reply, which run() reads for testResultFileName,
	 * numMeasuredWarnings and numMeasuredErrors. Unlike the stop call, failures are rethrown as
	 * IOException and send run() into its catch block.
	 */
	private JsonObject dataCollectorWriteTestResultToDisk() throws IOException {

		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId); 
		File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
		BufferedReader bin = null;
		try {
			bin = new BufferedReader(new FileReader(portFile));
			String line = bin.readLine();
			int dataCollectorPort = Integer.parseInt(line);
			//
			DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort); 
			// Set up like the other two collector calls except for the last constructor argument,
			// which is 300 here and 20 there.
			DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId, connectData, 15, 300);
			return dataCollectorConnection.writeTestResultToDisk();
		} catch (Exception ex) {
			log.message(9, "Failed to write test result to disk", ex);
			throw new IOException("Failed to write test result to disk", ex);
		} finally {
			if (bin != null) {
				bin.close();
			}
		}
	}
	
	/**
	 * Asks the collector process to terminate through the same port file. Failures are logged and
	 * not rethrown. Called last on the success path and, as a best effort, from run()'s catch
	 * block.
	 */
	private void stopDataCollectorProcess() throws IOException {

		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId); 
		File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
		BufferedReader bin = null;
		try {
			bin = new BufferedReader(new FileReader(portFile));
			String line = bin.readLine();
			int dataCollectorPort = Integer.parseInt(line);
			//
			DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort); 
			DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId, connectData, 15, 20);
			dataCollectorConnection.terminateProcess();
		} catch (Exception ex) {
			log.message(9, "Failed to stop data collector process", ex);
		} finally {
			if (bin != null) {
				bin.close();
			}
		}
	}
	
	/**
	 * Maps the browser type from the JUnit config to a webdriver system property. Names are
	 * case-sensitive, and an empty driver path gives null.
	 */
	private String getSeleniumWebDriverProperty(String webBrowserType) {
		switch (webBrowserType) {
		case "Firefox":
			String seleniumGeckoDriverPath = measuringAgentContext.getMeasuringAgentProperties().getProperty("SeleniumGeckoDriverPath", "").trim(); 
			if (seleniumGeckoDriverPath.length() == 0) {
				return null;
			} 
			return "-Dwebdriver.gecko.driver=" + seleniumGeckoDriverPath;
		case "Chrome":
			String seleniumChromeDriverPath = measuringAgentContext.getMeasuringAgentProperties().getProperty("SeleniumChromeDriverPath", "").trim(); 
			if (seleniumChromeDriverPath.length() == 0) {
				return null;
			} 
			return "-Dwebdriver.chrome.driver=" + seleniumChromeDriverPath;
		case "Edge":
			String seleniumEdgeDriverPath = measuringAgentContext.getMeasuringAgentProperties().getProperty("SeleniumEdgeDriverPath", "").trim(); 
			if (seleniumEdgeDriverPath.length() == 0) {
				return null;
			} 
			return "-Dwebdriver.edge.driver=" + seleniumEdgeDriverPath;
		}
		// Reached for any browser type other than Firefox, Chrome and Edge. No driver property is
		// added and the caller only logs it.
		return null;
	}
	
}
