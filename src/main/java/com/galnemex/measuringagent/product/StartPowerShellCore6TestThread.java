/*
 * Runs one test job in a background thread: it starts one PowerShell OS process per concurrent
 * user, spaced by the ramp-up delay, and gives each user the test time left since the first user
 * started. It then polls every five seconds until each started process has ended, and logs each
 * end in the sanity map and in that user's statistics file. Next it reads the local data
 * collector's port from DataCollector.port in the testjob out directory to stop its protocol,
 * write the test result and terminate it. For a monitoring job the outcome goes to the monitoring
 * output queue, which is used without a null check, so setMonitoringOutputQueue must be called
 * before start.
 */
package com.galnemex.measuringagent.product;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.datacollector.internalapi.client.DataCollectorConnectData;
import com.galnemex.measuringagent.datacollector.internalapi.client.DataCollectorConnection;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.internal.OSUserProcessSanityMapEntry;
import com.galnemex.server.product.MonitoringJobProperties;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.server.product.UserInputField;
import com.galnemex.server.product.UserInputFieldsFile;
import com.galnemex.measuringagent.apilib.JsonApiResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingDeque;

import com.eclipsesource.json.JsonObject;

/*
  - Start one OS process per concurrent user
  - Wait until all processes have ended
  - Then stop the data collector, write the test result and report the state
*/

public class StartPowerShellCore6TestThread extends Thread {
	private final long userId;
	/**
	 * Used only when registering processes in the sanity map; every directory and file lookup uses
	 * remoteTestjobId instead.
	 */
	private final long localTestjobId;
	private final long remoteTestjobId;
	private final String powerShellCore6Path;
	/**
	 * Not final because run replaces it with a fresh copy read from disk once all processes have
	 * ended.
	 */
	private TestjobProperties testjobProperties;
	private final TestProperties testProperties;
	/**
	 * Chooses how the final state is reported: true sends it through the monitoring output queue,
	 * false through the testjob change monitor.
	 */
	private final boolean isMonitoringJob;
	
	private MonitoringJobProperties monitoringJobProperties = null;
	private LinkedBlockingDeque<JsonObject> monitoringOutputQueue = null;
	/**
	 * Stays -1 until setMonitoringOutputQueue is called; it is sent as the messageId of the
	 * finished message.
	 */
	private long testjobFinishedMessageId = -1;

	
	private final int numConcurrentUsers;
	private final int overallRampUpTimeSeconds; // -1 if not defined
	/**
	 * Pause between starting one user's process and the next; the first user starts without it.
	 */
	private final long rampUpDelayPerUserMillis;
	private final HTTPdLogAdapterInterface log;
	private final MeasuringAgentContext measuringAgentContext; 
	
	public StartPowerShellCore6TestThread(long userId,
	                                      long localTestjobId,
	                                      long remoteTestjobId,
	                                      String powerShellCore6Path,
	                                      TestjobProperties testjobProperties,
	                                      TestProperties testProperties,
	                                      long rampUpDelayPerUserMillis,
	                                      MeasuringAgentContext measuringAgentContext) {
		this.userId = userId;
		this.localTestjobId = localTestjobId;
		this.remoteTestjobId = remoteTestjobId;
		this.powerShellCore6Path = powerShellCore6Path;
		this.testjobProperties = testjobProperties;
		// An exact, case-sensitive match on "monitoring" is needed; a missing property defaults to
		// "" and so gives a normal test job.
		this.isMonitoringJob = testjobProperties.getProperty("testjobType", "").compareTo("monitoring") == 0;
		this.testProperties = testProperties;
		// Defaults to -1 when missing, and the start loop in run then creates no process at all.
		this.numConcurrentUsers = testjobProperties.getPropertyAsInt("testjobConcurrentUsers", -1);
		this.overallRampUpTimeSeconds = testjobProperties.getPropertyAsInt("testjobRampUpTime", -1); 
		this.rampUpDelayPerUserMillis = rampUpDelayPerUserMillis; 

		this.log = measuringAgentContext.getHttpdContext().getLogAdapter();
		this.measuringAgentContext = measuringAgentContext;
	}
	
	public void setMonitoringJobProperties(MonitoringJobProperties monitoringJobProperties) {
		this.monitoringJobProperties = monitoringJobProperties;
	}
	
	/**
	 * The message id is kept with the queue because both are needed only for the final monitoring
	 * message.
	 */
	public void setMonitoringOutputQueue(LinkedBlockingDeque<JsonObject> monitoringOutputQueue, long testjobFinishedMessageId) {
		this.monitoringOutputQueue = monitoringOutputQueue;
		this.testjobFinishedMessageId = testjobFinishedMessageId;
	}
	
	@Override
	public void run() {
		try {
			// A missing duration gives -1, so even the first user gets a duration that is not
			// above zero and no process starts; the wait loop then sleeps once and ends.
			int testDuration = testjobProperties.getPropertyAsInt("testjobMaxTestDuration", -1);
			// May be null when the test directory has no input fields file; createOsUserProcess
			// then adds no input field arguments.
			UserInputFieldsFile userInputFieldsFile = getUserInputFieldsFile();			
						
			ArrayList<StartPowerShellCore6TestProcess> testProcessList = new ArrayList<>();
			// Set when user 1 starts, so every later user's remaining time is measured from that
			// moment and not from its own start.
			long firstUserTimeStamp = -1;
			for (int x=0; x<numConcurrentUsers; x++) {
				int userSpecificTestDuration;
				if (x == 0) {
					firstUserTimeStamp = System.currentTimeMillis();
						// That we know when max. test duration depending on ramp up delay is reached
					userSpecificTestDuration = testDuration;
				} else {
					log.message(7, "Ramp up delay per user = " + rampUpDelayPerUserMillis + " ms");					
					Thread.currentThread();
					Thread.sleep(rampUpDelayPerUserMillis);
						// --- Next concurrent user
					
					int elapsedSecondsSinceFirstUser = (int)((System.currentTimeMillis() - firstUserTimeStamp) / 1000);
					// Example: duration 60 s and a 20000 ms delay give user 2 about 40 s and user
					// 3 about 20 s, while user 4, at about 60 s, gets 0 and is skipped; the
					// integer division drops part seconds, so 20.9 s elapsed counts as 20.
					userSpecificTestDuration = testDuration - elapsedSecondsSinceFirstUser;
				}
				
				// Users whose start delay has used up the whole test duration get no process and
				// so never join the list the wait loop checks.
				if (userSpecificTestDuration > 0) {
					int concurrentUserNo = x+1;
					Process p = createOsUserProcess(concurrentUserNo,
					                                userSpecificTestDuration, 
					                                userInputFieldsFile);
					// The wrapper starts with no end time; the wait loop uses that to register
					// each process end only once.
					testProcessList.add(new StartPowerShellCore6TestProcess(concurrentUserNo, p));
				} else {
					log.message(7, "OS process for concurrent user no. " + (x+1) + " *not* created - ramp up delay lager than test duration!");
				}
			}
			
			boolean allTerminated;
			// Do-while, so the thread always sleeps at least 5 s before the first check, even when
			// no process was started.
			do {
				Thread.currentThread();
				Thread.sleep(5000);
				allTerminated = true;
				for (StartPowerShellCore6TestProcess testProcess : testProcessList) {
					// -1 means this process has not yet been seen as ended; once a time is set,
					// later passes skip it and do not send a second end record.
					if (testProcess.getProcessEndTimestamp() == -1) {
						if (testProcess.getProcess().isAlive()) {
							allTerminated = false;
						} else {
							testProcess.setProcessEndTimestamp(System.currentTimeMillis());							
							// Removed by pid, the same key the process was registered under when
							// it was started.
							measuringAgentContext.getOsUserProcessSanityMap().removeProcess(testProcess.getProcess().pid());
							log.message(7, "Process for test user no. " + testProcess.getConcurrentUserNo() + " ended.");
							
							// End marker for this user's statistics file, matching the start
							// marker written in createOsUserProcess.
							JsonObject internalProcessEndMsg = new JsonObject();
							internalProcessEndMsg.add("subject", "register-internal-concurrent-user-os-process-end");
							internalProcessEndMsg.add("timestamp", System.currentTimeMillis());					
							UserDirAndFileLib.appendInternalObjectToConcurrentUserStatisticsOutFile(measuringAgentContext.getMeasuringAgentProperties(),
							                                                                        userId,
							                                                                        remoteTestjobId,
							                                                                        testProcess.getConcurrentUserNo(),
							                                                                        internalProcessEndMsg);
						}
					}
				}
			} while (allTerminated == false);
			log.message(7, "--- Processes for all test users ended ---");
			
			// Runs before the state is read again, and its failures are only logged, so the job
			// still goes on to write its result.
			dataCollectorStopProtocol();
			// The state file may have been changed on disk while the processes ran, so the copy
			// held in memory is not trusted for the state check below.
			testjobProperties = new TestjobProperties(testjobProperties.getTestjobDirectory()); // Reload the current state from disk
			if (testjobProperties.getProperty("testjobState", "").compareTo("execution failed") == 0) {
				return; // killed: the kill has already set and reported "execution failed"
			}
			// Written before the result is fetched, so a failure while writing the result reaches
			// the catch block, which then overwrites this with "start failed".
			testjobProperties.setProperty("testjobState", "completed");
			testjobProperties.writeFile();
			JsonObject o = dataCollectorWriteTestResultToDisk();		
			String testResultFileName = o.getString("testResultFileName", "");
			// -1 stands for counts missing from the data collector's reply and is passed on
			// unchanged to the change monitor.
			long numMeasuredWarnings = o.getLong("numMeasuredWarnings", -1);
			long numMeasuredErrors = o.getLong("numMeasuredErrors", -1);
			log.message(7, "Test result file = " + testResultFileName);
			
			// Terminated only after the result is written, because writing the result needs the
			// data collector still running.
			stopDataCollectorProcess();
		
			
			if (isMonitoringJob == false) {
				measuringAgentContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, numMeasuredWarnings, numMeasuredErrors); // Completed
 			} else {
 				JsonApiResponse jsonApiResponse = new JsonApiResponse();
 				jsonApiResponse.addPayload("messageId", this.testjobFinishedMessageId);
 				jsonApiResponse.addPayload("action", "monitoringTestjobFinished");
 				jsonApiResponse.addPayload("testjobProperties", testjobProperties.getAsJsonObject());
 				// putFirst puts the finished message at the head of the queue, ahead of output
 				// that is already waiting.
 				monitoringOutputQueue.putFirst(jsonApiResponse.toJson()); 
 			}
		} catch (Throwable tr) {
			// Catches Throwable, so an interrupt during either sleep or any runtime error also
			// ends with the "start failed" state.
			log.message(9, "Internal error in " + this.getClass().getSimpleName(), tr);
			
			// Reporting and stopping here can fail again; such a failure is only printed, so the
			// thread ends without throwing.
			try { 
				testjobProperties.setProperty("testjobState", "start failed");
				testjobProperties.writeFile();
				if (isMonitoringJob == false) {
					measuringAgentContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1); // Start failed
	 			} else {
	 				JsonApiResponse jsonApiResponse = new JsonApiResponse();
	 				jsonApiResponse.addPayload("messageId", this.testjobFinishedMessageId);
	 				jsonApiResponse.addPayload("action", "monitoringTestjobFinished");
	 				jsonApiResponse.addPayload("testjobProperties", testjobProperties.getAsJsonObject());
	 				monitoringOutputQueue.putFirst(jsonApiResponse.toJson()); 
	 			}
				// Processes that were already started are not stopped here; only the data
				// collector is terminated.
				stopDataCollectorProcess();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the first matching file in the order listFiles gives them, which the platform does
	 * not fix, or null when none matches.
	 */
	private UserInputFieldsFile getUserInputFieldsFile() throws IOException {
		// Looks for a file InputFields_<testname>.json in the test sub directory
		File testSubDirectory = UserDirAndFileLib.getTestjobTestSubDirectory(measuringAgentContext, userId, remoteTestjobId);
		File[] files = testSubDirectory.listFiles();
		for (File file : files) {			
			if (file != null && file.isDirectory() == false && file.getName().startsWith("InputFields_") && file.getName().endsWith(".json")) {
				return new UserInputFieldsFile(file);
			}
		}
		
		return null;
	}
	
	/**
	 * Builds one user's PowerShell command and starts it in the test directory; output is appended
	 * to per-user files and the process is registered in the sanity map.
	 */
	private Process createOsUserProcess(int concurrentUserNo,
			                                         int userSpecificTestDuration,
			                                         UserInputFieldsFile userInputFieldsFile) throws IOException {
				
		log.message(7, "Create OS process for concurrent user no. " + concurrentUserNo);
		
		File testSubDirectory = UserDirAndFileLib.getTestjobTestSubDirectory(measuringAgentContext, userId, remoteTestjobId);
		File outSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(),
                                                                           userId,
                                                                           remoteTestjobId);		
		// The script name is taken relative to the test subdirectory, which is also the process's
		// working directory.
		String executingScript = testProperties.getProperty("executingScript");
		File executingScriptPath = new File(testSubDirectory.getCanonicalPath() + File.separator + executingScript);
		
		// Unset loop limits and delays are passed on to the script as -1.
		int maxLoops = testjobProperties.getPropertyAsInt("testjobMaxLoopsPerUser", -1);
		long delayPerLoopMillis = testjobProperties.getPropertyAsLong("testjobDelayPerLoop", -1);
		boolean debugExecution = testjobProperties.getPropertyAsBoolean("testjobDebugExecution", false);
		boolean debugMeasuring = testjobProperties.getPropertyAsBoolean("testjobDebugMeasuring", false);
		String additionalArguments = testjobProperties.getProperty("testjobAdditionalArguments", "");
		String description = testjobProperties.getProperty("testjobDescription", "").trim();
		
		ArrayList<String> commandList = new ArrayList<>();
		// Argument order is fixed named parameters, then optional flags, description, input fields
		// as name and value pairs, then the free additional arguments last.
		commandList.add(powerShellCore6Path);
		commandList.add("-File");			
		commandList.add(executingScriptPath.getCanonicalPath());
		commandList.add("-totalUsers");
		commandList.add("" + numConcurrentUsers);
		commandList.add("-rampUpTime");
		// Passed as -1 when the testjob does not define a ramp-up time.
		commandList.add("" + overallRampUpTimeSeconds);
		commandList.add("-inputUserNo");
		commandList.add("" + concurrentUserNo);
		commandList.add("-inputTestDuration");
		commandList.add("" + userSpecificTestDuration);
		commandList.add("-inputMaxLoops");
		commandList.add("" + maxLoops);
		commandList.add("-inputDelayPerLoopMillis");
		commandList.add("" + delayPerLoopMillis);
		commandList.add("-dataOutDirectory");
		commandList.add("" + outSubDirectory.getCanonicalPath());
		if (debugExecution == true) {
			commandList.add("-debugExecution");		
		}
		if (debugMeasuring == true) {
			commandList.add("-debugMeasuring");
		}
		if (description.length() > 0) {
			commandList.add("-description");
			commandList.add(description);
		}
		
		if (userInputFieldsFile != null) {
			List<UserInputField> userInputFieldList = userInputFieldsFile.getUserInputFieldList();
			for (UserInputField userInputField : userInputFieldList) {
				// Each field becomes a script parameter named after its variable, e.g. variable
				// "host" gives "-host" followed by its current value.
				commandList.add("-" + userInputField.getVariableName());
				commandList.add(userInputField.getCurrentValue());			
			}
		}
		
        // Split only on spaces with no quote handling, so a quoted value containing a space
        // becomes two arguments; repeated spaces give no empty arguments, and an empty string adds
        // none.
        StringTokenizer strtok = new StringTokenizer(additionalArguments, " ");
        while (strtok.hasMoreTokens()) {
            final String token = strtok.nextToken();
            commandList.add(token);
        }		
				
		
		// Quoting here only affects the log line; ProcessBuilder gets each list element as its own
		// argument, unchanged.
		StringBuilder commandLog = new StringBuilder();
		for (String command : commandList) {
			if (command.trim().contains(" ") == true) {
				commandLog.append("\"");
				commandLog.append(command);
				commandLog.append("\"");				
			} else {
				commandLog.append(command);
			}
			commandLog.append(' ');
		}
		log.message(7, "Start process for test user no. " + concurrentUserNo + " with: " + commandLog.toString());
		
		// Document it
		JsonObject internalProcessStartMsg = new JsonObject();
		internalProcessStartMsg.add("subject", "register-internal-concurrent-user-os-process-start");
		internalProcessStartMsg.add("timestamp", System.currentTimeMillis());					
		UserDirAndFileLib.appendInternalObjectToConcurrentUserStatisticsOutFile(measuringAgentContext.getMeasuringAgentProperties(),
                                                                                userId,
                                                                                remoteTestjobId,
                                                                                concurrentUserNo,
                                                                                internalProcessStartMsg);
		
		File processOutFile = UserDirAndFileLib.getConcurrentUserOutFile(measuringAgentContext.getMeasuringAgentProperties(),
                                                                         userId,
                                                                         remoteTestjobId,
                                                                         concurrentUserNo);
		File processErrFile = UserDirAndFileLib.getConcurrentUserOutFile(measuringAgentContext.getMeasuringAgentProperties(),
                                                                         userId,
                                                                         remoteTestjobId,
                                                                         concurrentUserNo);
	
		ProcessBuilder pb = new ProcessBuilder(commandList); // Executable and all parameters
		pb.directory(testSubDirectory); // Working directory for the process
		// appendTo keeps whatever is already in the file instead of truncating it.
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(processOutFile));
		pb.redirectError(ProcessBuilder.Redirect.appendTo(processErrFile)); 
		Process osUserProcess = pb.start();
		
		log.message(7, "Process for test user no. " + concurrentUserNo + " started. PID = " + osUserProcess.pid());
		// Registration lets the run loop remove the process by its pid once it ends.
		measuringAgentContext.getOsUserProcessSanityMap().addNewProcess(userId,
  				                                                        localTestjobId,
  				                                                        remoteTestjobId,
  				                                                        osUserProcess,
  				                                                        OSUserProcessSanityMapEntry.OS_PROCESS_TYPE_EXECUTE_TEST_SCRIPT); 

		return osUserProcess;
	}
	
	private void dataCollectorStopProtocol() throws IOException {
		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(),
                                                                                  userId,
                                                                                  remoteTestjobId);
		File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
		BufferedReader bin = null;
		try {
			bin = new BufferedReader(new FileReader(portFile));
			String line = bin.readLine();
			// An empty port file gives null here; the resulting exception is caught below and only
			// logged.
			int dataCollectorPort = Integer.valueOf(line);
			
			DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
			DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId,
			                                                                              connectData,
			                                                                              15,
			                                                                              20);
			dataCollectorConnection.stopProtocol();
		} catch (Exception ex) {
			log.message(9, "Failed to stop data collector protocol", ex);
		} finally {
			if (bin != null) {
				bin.close();
			}
		}

	}
	
	/**
	 * Same port lookup as dataCollectorStopProtocol, but with 300 instead of 20 in the
	 * connection's last argument; it returns the collector's reply, which holds testResultFileName
	 * and the warning and error counts.
	 */
	private JsonObject dataCollectorWriteTestResultToDisk() throws IOException {
		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(),
                                                                                  userId,
                                                                                  remoteTestjobId);
		File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
		BufferedReader bin = null;
		try {
			bin = new BufferedReader(new FileReader(portFile));
			String line = bin.readLine();
			int dataCollectorPort = Integer.parseInt(line);
			
			DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
			DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId,
			                                                                              connectData,
			                                                                              15,
			                                                                              300);
			return dataCollectorConnection.writeTestResultToDisk();
		} catch (Exception ex) {
			log.message(9, "Failed to write test result to disk", ex);
			// Rethrown, unlike the other two collector calls, so run stops before reporting
			// "completed" and falls into its catch block.
			throw new IOException("Failed to write test result to disk", ex);
		} finally {
			if (bin != null) {
				bin.close();
			}
		}
	}	
			
	/**
	 * Reads the same port file and asks the data collector process to terminate; any failure is
	 * logged, not thrown, so both paths in run can call it last.
	 */
	private void stopDataCollectorProcess() throws IOException {
		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(),
                                                                                  userId,
                                                                                  remoteTestjobId);
		File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
		BufferedReader bin = null;
		try {
			bin = new BufferedReader(new FileReader(portFile));
			String line = bin.readLine();
			int dataCollectorPort = Integer.valueOf(line);
			
			DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
			DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId,
			                                                                              connectData,
			                                                                              15,
			                                                                              20);
			dataCollectorConnection.terminateProcess();
		} catch (Exception ex) {
			log.message(9, "Failed to stop data collector process", ex);
		} finally {
			if (bin != null) {
				bin.close();
			}
		}
	}
}
