package com.galnemex.measuringagent.product;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.datacollector.DataCollectorCurrentStateFile;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingDeque;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.apache.commons.io.FileUtils;

public class StartOpenJdkJarTestThread extends Thread {

    /**
     * Names of the data collector's own files in the out directory, which are left out of the file
     * list sent with the monitoringTestjobFinished message.
     */
    private static final HashSet<String> MONITORING_TESTJOB_OUT_SUBDIRECTORY_EXCLUDE_FILENAMES_SET = new HashSet<>(Arrays.asList("DataCollector.pid", "DataCollector.port", DataCollectorCurrentStateFile.DATA_COLLECTOR_STATE_FILE_NAME));

    private final String scriptType;
    private final long userId;
    private final long localTestjobId;
    private final long remoteTestjobId;
    private TestjobProperties testjobProperties;
    private final TestProperties testProperties;
    /**
     * Decides the Xmx source, where the user input fields come from and whether the final state
     * goes to the change monitor or to the monitoring output queue.
     */
    private final boolean isMonitoringJob;
    /**
     * Read only for monitoring jobs, in createOsCombinedUserProcess, so it must be set before
     * start() for those jobs.
     */
    private MonitoringJobProperties monitoringJobProperties = null; // Gets set after constructor
    private LinkedBlockingDeque<JsonObject> monitoringOutputQueue = null; // Gets set after constructor
    /**
     * Sent back as messageId in every monitoringTestjobFinished message; stays -1 until
     * setMonitoringOutputQueue is called.
     */
    private long testjobFinishedMessageId = -1;

    private final MeasuringAgentContext measuringAgentContext;
    private final HTTPdLogAdapterInterface log;
    private final Properties measuringAgentProperties;

    public StartOpenJdkJarTestThread(String scriptType, long userId, long localTestjobId, long remoteTestjobId, TestjobProperties testjobProperties, TestProperties testProperties, MeasuringAgentContext measuringAgentContext) {
        this.scriptType = scriptType;
        this.userId = userId;
        this.localTestjobId = localTestjobId;
        this.remoteTestjobId = remoteTestjobId;
        this.testjobProperties = testjobProperties;
        // A missing testjobType defaults to "", so the job counts as a monitoring job only when
        // the value is exactly "monitoring".
        this.isMonitoringJob = (testjobProperties.getProperty("testjobType", "").compareTo("monitoring") == 0);
        this.testProperties = testProperties;
        this.measuringAgentContext = measuringAgentContext;
        this.log = measuringAgentContext.getHttpdContext().getLogAdapter();
        this.measuringAgentProperties = measuringAgentContext.getMeasuringAgentProperties();
    }


    public void setMonitoringJobProperties(MonitoringJobProperties monitoringJobProperties) {
        this.monitoringJobProperties = monitoringJobProperties;
    }

    /**
     * The queue only receives a message for monitoring jobs, and that message is always inserted
     * at the front with putFirst.
     */
    public void setMonitoringOutputQueue(LinkedBlockingDeque<JsonObject> monitoringOutputQueue, long testjobFinishedMessageId) {
        this.monitoringOutputQueue = monitoringOutputQueue;
        this.testjobFinishedMessageId = testjobFinishedMessageId;
    }


    /**
     * Every outcome ends in one of three states written to the testjob properties: "completed",
     * "execution failed" or "start failed". A Throwable from any step falls into the catch block,
     * which picks its state by whether a process object exists yet.
     */
    @Override
    public void run() {
        Process process = null;
        int processExitCode = -1;
        try {
            // Start Open JDK Jar.
            // - C O M B I N E D   M O D E -
            process = this.createOsCombinedUserProcess();

            // Polls once per second, so the end of the process is noticed up to a second late. An
            // interrupt during sleep throws into the catch with process non-null and leads to
            // "execution failed".
            for (;;) {
                // Wait until process is finished, checking once per second.
                Thread.currentThread().sleep(1000);
                if (!process.isAlive()) {
                    // Process finished.
                    break;
                }
            }
            // Exit codes above 1 are folded into 1, so 0 stays 0, 1 stays 1 and 137 becomes 1;
            // negative codes are kept as they are.
            processExitCode = process.exitValue();
            if (processExitCode > 1) {
                processExitCode = 1;
            }
            // The process is looked up by PID here, the same process that
            // createOsCombinedUserProcess registered.
            this.measuringAgentContext.getOsUserProcessSanityMap().removeProcess(process.pid());
            this.log.message(7, "--- Process ended ---");

            // Process ended. Connect to data collector. Send stop command to data collector and wait until data collector stopped.
            boolean dataCollectorReachable = this.dataCollectorStopProtocol();

            // dataCollectorStopProtocol returns false instead of throwing, so a missing port file
            // or a failed connection lands in the else branch below.
            if (dataCollectorReachable) {
                // Now write measured data to disk.
                JsonObject testResult = this.dataCollectorWriteTestResultToDisk();
                // Missing keys in the collector's answer give "" for the file name and -1 for both
                // counts.
                String testResultFileName = testResult.getString("testResultFileName", "");
                long numMeasuredWarnings = testResult.getLong("numMeasuredWarnings", -1);
                long numMeasuredErrors = testResult.getLong("numMeasuredErrors",-1);
                this.log.message(7, "Test result file = " + testResultFileName);

                // Set testjob finished in testjob properties and write testjob properties file now.
                this.testjobProperties = new TestjobProperties(testjobProperties.getTestjobDirectory());
                // This works on the copy just reloaded from the testjob directory, not on the
                // object passed to the constructor.
                testjobProperties.setProperty("testjobExitCode", "" + processExitCode);

                // Only exit code 0 counts as completed; 1 (which includes every clamped code) and
                // negative codes give "execution failed".
                if (processExitCode == 0) {
                    testjobProperties.setProperty("testjobState", "completed");
                } else {
                    testjobProperties.setProperty("testjobState", "execution failed");
                }
                // The file is written before the state change is reported, so the report and the
                // file carry the same state.
                testjobProperties.writeFile();

                if (!this.isMonitoringJob) {
                    // This is a test job.
                    this.measuringAgentContext.getTestjobChangeMonitor().reportStateChange(this.userId, testjobProperties, numMeasuredWarnings, numMeasuredErrors);
                } else {
                    // This is a monitoring job. Notify monitoring output queue.
                    // Write monitoringTestjobFinished into monitoring output queue as first entry.
                    // Send the files of the testjob's out directory, except the data collector's own files.
                    JsonApiResponse jsonApiResponse = new JsonApiResponse();
                    jsonApiResponse.addPayload("messageId", this.testjobFinishedMessageId);
                    jsonApiResponse.addPayload("action", "monitoringTestjobFinished");
                    jsonApiResponse.addPayload("testjobProperties", testjobProperties.getAsJsonObject());
                    File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.measuringAgentProperties, this.userId , this.remoteTestjobId);
                    JsonArray testjobOutFilesArray = new JsonArray();
                    // Each regular file that is not excluded is read whole into memory and sent
                    // Base64 encoded under its plain file name. Subdirectories are skipped.
                    for (File file : testjobOutSubDirectory.listFiles()) {
                        if ((file != null) && (!file.isDirectory())) {
                            if (!MONITORING_TESTJOB_OUT_SUBDIRECTORY_EXCLUDE_FILENAMES_SET.contains(file.getName())) {
                                JsonObject fileObject = new JsonObject();
                                fileObject.add("fileName", file.getName());
                                fileObject.add("fileContentB64", Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(file)));
                                testjobOutFilesArray.add(fileObject);
                            }
                        }
                    }
                    jsonApiResponse.addPayload("testjobOutFilesArray", testjobOutFilesArray);
                    // putFirst puts the finished message at the front of the deque, ahead of
                    // entries already waiting in it.
                    this.monitoringOutputQueue.putFirst(jsonApiResponse.toJson());
                }
                // The collector process is terminated only after the result is on disk and the
                // state has been reported.
                this.stopDataCollectorProcess();

            } else {
                // Test completed but data collector protocol failed.
                this.log.message(9, this.getClass().getSimpleName() + ": *** Error *** testjob completed but data collector not reachable for userId = " + this.userId + ", localTestjobId = " + this.localTestjobId + ", remoteTestjobId = " + this.remoteTestjobId);

                // Set testjob finished in testjob properties and write testjob properties file now.
                this.testjobProperties = new TestjobProperties(testjobProperties.getTestjobDirectory());
                // State is written and reported only if the reloaded file does not already say
                // "execution failed". If it already does, nothing is written and no second report
                // is sent.
                if (testjobProperties.getProperty("testjobState", "").compareTo("execution failed") != 0) {
                    testjobProperties.setProperty("testjobState", "execution failed");
                    testjobProperties.setProperty("testjobExitCode", ""+processExitCode);
                    testjobProperties.writeFile();

                    if (!this.isMonitoringJob) {
                        // This is a test job.
                        this.measuringAgentContext.getTestjobChangeMonitor().reportStateChange(this.userId, testjobProperties, -1, -1);
                    } else {
                        // This is a monitoring job. Notify monitoring output queue.
                        JsonApiResponse jsonApiResponse = new JsonApiResponse();
                        jsonApiResponse.addPayload("messageId", this.testjobFinishedMessageId);
                        jsonApiResponse.addPayload("action", "monitoringTestjobFinished");
                        jsonApiResponse.addPayload("testjobProperties", testjobProperties.getAsJsonObject());
                        this.monitoringOutputQueue.putFirst(jsonApiResponse.toJson());
                    }
                }
            }


        } catch (Throwable tr) {
            this.log.message(9, this.getClass().getSimpleName() + ": Start or execution of testjob failed for userId = " + this.userId + ", localTestjobId = " + this.localTestjobId + ", remoteTestjobId = " + this.remoteTestjobId, tr);
            try {
                // A null process means createOsCombinedUserProcess threw, for example when the
                // manifest has no Main-Class, the script type is unsupported, a monitoring Xmx
                // property is empty or the process could not start. The exit code is then still
                // -1, and the in-memory properties are used without reloading.
                if (process == null) {
                    // Process couldn't have been started at all.
                    // Set testjob start failed in testjob properties and write testjob properties file now.
                    testjobProperties.setProperty("testjobState", "start failed");
                    testjobProperties.setProperty("testjobExitCode", "" + processExitCode);

                    testjobProperties.writeFile();
                    if (!this.isMonitoringJob) {
                        // This is a test job.
                        this.measuringAgentContext.getTestjobChangeMonitor().reportStateChange(this.userId, testjobProperties, -1, -1);
                    } else {
                        // This is a monitoring job. Notify monitoring output queue.
                        JsonApiResponse jsonApiResponse = new JsonApiResponse();
                        jsonApiResponse.addPayload("messageId", this.testjobFinishedMessageId);
                        jsonApiResponse.addPayload("action", "monitoringTestjobFinished");
                        jsonApiResponse.addPayload("testjobProperties", testjobProperties.getAsJsonObject());
                        this.monitoringOutputQueue.putFirst(jsonApiResponse.toJson());
                    }

                } else {
                    // Set testjob finished in testjob properties and write testjob properties file now.
                    this.testjobProperties = new TestjobProperties(testjobProperties.getTestjobDirectory());
                    // The process had started, so the properties are reloaded from disk as in the
                    // unreachable-collector branch. The exit code stays -1 if the failure came
                    // before exitValue was read, for example when the result write threw.
                    if (testjobProperties.getProperty("testjobState", "").compareTo("execution failed") != 0) {
                        testjobProperties.setProperty("testjobState", "execution failed");
                        testjobProperties.setProperty("testjobExitCode", "" + processExitCode);
                        testjobProperties.writeFile();
                        if (!this.isMonitoringJob) {
                            // This is a test job.
                            this.measuringAgentContext.getTestjobChangeMonitor().reportStateChange(this.userId, testjobProperties, -1, -1);
                        } else {
                            // This is a monitoring job. Notify monitoring output queue.
                            JsonApiResponse jsonApiResponse = new JsonApiResponse();
                            jsonApiResponse.addPayload("messageId", this.testjobFinishedMessageId);
                            jsonApiResponse.addPayload("action", "monitoringTestjobFinished");
                            jsonApiResponse.addPayload("testjobProperties", testjobProperties.getAsJsonObject());
                            this.monitoringOutputQueue.putFirst(jsonApiResponse.toJson());
                        }
                    }
                }

                // Stop data collector process.
                try {
                    // Attempted on both paths above, whatever state was written.
                    this.stopDataCollectorProcess();
                } catch (Exception ignored) {
                    // Ignore. Data collector might be started or not started when there is an error. So there can be always a failure in stopping.
                }

            } catch (Exception ex) {
                // Logs the original Throwable tr, not ex, so the first cause stays in the log.
                this.log.message(9, this.getClass().getSimpleName() + ": Internal error when start or execution of testjob failed for userId = " + this.userId + ", localTestjobId = " + this.localTestjobId + ", remoteTestjobId = " + this.remoteTestjobId, tr);
            }
        }
    }


    /**
     * Returns the first regular file in listing order whose name starts with "InputFields_" and
     * ends with ".json", or null if there is none. File.listFiles gives no order, so when several
     * files match, which one is chosen is not fixed.
     */
    private UserInputFieldsFile getUserInputFieldsFile() throws IOException {
        File testSubDirectory = UserDirAndFileLib.getTestjobTestSubDirectory(this.measuringAgentContext, this.userId, this.remoteTestjobId);

        // Search the test sub directory for InputFields_xxx.json file.
        for (File file : testSubDirectory.listFiles()) {
            if ((file != null) && (!file.isDirectory())) {
                if (file.getName().startsWith("InputFields_") && file.getName().endsWith(".json")) {
                    return new UserInputFieldsFile(file);
                }
            }
        }
        return null;    // Not found
    }


    /**
     * Builds the full java command for the jar, starts it in the test sub directory with stdout
     * and stderr appended to a file, and registers it in the sanity map. It throws before anything
     * is started when Main-Class or the script type is missing, or when a monitoring job has no
     * Xmx set.
     */
    private Process createOsCombinedUserProcess() throws TestjobExecutorException, IOException {
        this.log.message(7, "Create OS process");

        // Locate jar file.
        File testSubDirectory = UserDirAndFileLib.getTestjobTestSubDirectory(this.testjobProperties);
        File outSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.testjobProperties);
        String executingScript = this.testProperties.getProperty("executingScript");
        // The jar path is the canonical test sub directory joined with the executingScript test
        // property.
        File executingScriptPath = new File(testSubDirectory.getCanonicalPath() + File.separator + executingScript);

        // Determine Main-Class from jar file manifest.
        String mainClass = null;
        // Takes the first manifest line whose key matches Main-Class, ignoring case. For
        // "Main-Class: com.x.Main" the colon is at index 10, and the text after it, trimmed, gives
        // "com.x.Main".
        ArrayList<String> manifestLines = com.galnemex.server.utils.Lib.getManifestFromJar(executingScriptPath);
        for (String manifestLine : manifestLines) {
            // Manifest lines look like "Key: value".
            int colonIndex = manifestLine.indexOf(":");
            if (colonIndex == -1) {
                // Line malformed.
                continue;
            }
            String key = manifestLine.substring(0, colonIndex).trim();
            if (key.equalsIgnoreCase("Main-Class")) {
                mainClass = manifestLine.substring(colonIndex + 1).trim();
                break;
            }
        }
        if (mainClass == null) {
            throw new TestjobExecutorException("Main-Class not found in manifest of " + executingScript);
        }

        //=== PREPARE OPEN JDK JAR TEST JOB ================================================================================================================================================================================

        // Create OS process now.
        String openJDKJavaPath;
        String openJDKJavaJobDefaultXmx;
        // Both supported script types pick Xmx the same way. The auto-adjusted value in megabytes
        // comes first unless it is -1; for example, 512 gives "512m". Otherwise the per-JDK
        // default property is used. Monitoring jobs then override this with their own property,
        // which must not be empty.
        switch (this.scriptType) {
            case "OpenJDK8Jar":
                openJDKJavaPath = this.measuringAgentProperties.getProperty("OpenJDK8JavaPath", "").trim();
                if (this.measuringAgentContext.getAutoAdjustJavaTestProgramJavaXmx() != -1) {
                    openJDKJavaJobDefaultXmx = this.measuringAgentContext.getAutoAdjustJavaTestProgramJavaXmx() + "m";
                } else {
                    openJDKJavaJobDefaultXmx = this.measuringAgentProperties.getProperty("OpenJDK8JavaJobDefaultXmx", "").trim();
                }
                if (this.isMonitoringJob) {
                    // Monitoring jobs use their own Xmx setting that is different from the Xmx setting for test jobs.
                    openJDKJavaJobDefaultXmx = this.measuringAgentProperties.getProperty("SyntheticMonitoringOpenJDK8JavaJobXmx", "").trim();
                    if (openJDKJavaJobDefaultXmx.length() == 0) {
                        throw new IOException("MeasuringAgentProperties contains no value for SyntheticMonitoringOpenJDK8JavaJobXmx");
                    }
                }
                break;
            case "OpenJDK11Jar":
                openJDKJavaPath = this.measuringAgentProperties.getProperty("OpenJDK11JavaPath", "").trim();
                if (this.measuringAgentContext.getAutoAdjustJavaTestProgramJavaXmx() != -1) {
                    openJDKJavaJobDefaultXmx = this.measuringAgentContext.getAutoAdjustJavaTestProgramJavaXmx() + "m";
                } else {
                    openJDKJavaJobDefaultXmx = this.measuringAgentProperties.getProperty("OpenJDK11JavaJobDefaultXmx", "").trim();
                }
                if (this.isMonitoringJob) {
                    // Monitoring jobs use their own Xmx setting that is different from the Xmx setting for test jobs.
                    openJDKJavaJobDefaultXmx = this.measuringAgentProperties.getProperty("SyntheticMonitoringOpenJDK11JavaJobXmx", "").trim();
                    if (openJDKJavaJobDefaultXmx.length() == 0) {
                        throw new IOException("MeasuringAgentProperties contains no value for SyntheticMonitoringOpenJDK11JavaJobXmx");
                    }
                }
                break;
            default:
                throw new TestjobExecutorException("Unsupported Open JDK jar script type = '" + this.scriptType + "'");
        }

        // Missing testjob properties are passed on to the program literally as -1, or as false for
        // the debug flags.
        int concurrentUsers = this.testjobProperties.getPropertyAsInt("testjobConcurrentUsers", -1);
        int maxTestDuration = this.testjobProperties.getPropertyAsInt("testjobMaxTestDuration", -1);
        int maxLoopsPerUser = this.testjobProperties.getPropertyAsInt("testjobMaxLoopsPerUser", -1);
        long delayPerLoopMillis = this.testjobProperties.getPropertyAsLong("testjobDelayPerLoop", -1);
        int rampUpTime = testjobProperties.getPropertyAsInt("testjobRampUpTime", -1);
        boolean debugExecution = this.testjobProperties.getPropertyAsBoolean("testjobDebugExecution", false);
        boolean debugMeasuring = this.testjobProperties.getPropertyAsBoolean("testjobDebugMeasuring", false);
        String additionalArguments = this.testjobProperties.getProperty("testjobAdditionalArguments", "");
        String description = this.testjobProperties.getProperty("testjobDescription", "").trim();

        // The classpath is the test directory followed by every .jar file directly inside it,
        // joined with File.pathSeparator. For example, it gives "/t:/t/a.jar:/t/b.jar" on Unix,
        // and the executing jar is included when it lies there.
        StringBuilder classpathBuilder = new StringBuilder();
        classpathBuilder.append(testSubDirectory.getCanonicalPath());
        for (File testSubDirectoryFile : testSubDirectory.listFiles()) {
            if ((testSubDirectoryFile != null) && (!testSubDirectoryFile.isDirectory())) {
                if (testSubDirectoryFile.getName().endsWith(".jar")) {
                    classpathBuilder.append(File.pathSeparator);
                    classpathBuilder.append(testSubDirectoryFile.getCanonicalPath());
                }
            }
        }
        String classpath = classpathBuilder.toString();

        ArrayList<String> commandList = new ArrayList<>();
        commandList.add(openJDKJavaPath);
        // An empty Xmx value leaves out the -Xmx option, so the JVM's own default heap applies.
        if (openJDKJavaJobDefaultXmx.length() > 0) {
            commandList.add("-Xmx" + openJDKJavaJobDefaultXmx);
        }

        commandList.add("-cp");
        commandList.add(classpath);

        commandList.add(mainClass);
        commandList.add("-users"); commandList.add(""+concurrentUsers);
        commandList.add("-duration"); commandList.add(""+maxTestDuration);
        commandList.add("-maxLoops"); commandList.add(""+maxLoopsPerUser);
        commandList.add("-delayPerLoop"); commandList.add(""+delayPerLoopMillis);
        commandList.add("-rampupTime"); commandList.add(""+rampUpTime);
        commandList.add("-dataOutputDir"); commandList.add(outSubDirectory.getCanonicalPath());
        if (debugExecution) {
            commandList.add("-debugExec");
        }
        if (debugMeasuring) {
            commandList.add("-debugData");
        }
        if (description.length() > 0) {
            commandList.add("-description");
            commandList.add(description);
        }

        // Each user input field becomes a pair "-<variableName> <currentValue>". Test jobs take
        // the fields from the InputFields_ file, if any. Monitoring jobs take them from a JSON
        // array property whose default "[]" adds none.
        if (!this.isMonitoringJob) {
            // Normal test job.
            UserInputFieldsFile userInputFieldsFile = this.getUserInputFieldsFile();
            if (userInputFieldsFile != null) {
                List<UserInputField> userInputFieldList = userInputFieldsFile.getUserInputFieldList();
                for (UserInputField userInputField : userInputFieldList) {
                    commandList.add("-" + userInputField.getVariableName());
                    commandList.add(userInputField.getCurrentValue());
                }
            }
        } else {
            String testjobUserInputFieldsValuesJsonArray = this.monitoringJobProperties.getProperty("testjobUserInputFieldsValuesJsonArray", "[]");
            JsonArray jsonArray = Json.parse(testjobUserInputFieldsValuesJsonArray).asArray();
            for (JsonValue jsonValue : jsonArray) {
                JsonObject userInputFieldObject = (jsonValue.asObject());
                UserInputField userInputField = new UserInputField(userInputFieldObject, false, false);
                commandList.add("-" + userInputField.getVariableName());
                commandList.add(userInputField.getCurrentValue());
            }
        }

        // Additional arguments are split on spaces and added last. A quoted argument containing
        // spaces is split into several tokens, and runs of spaces yield no empty tokens.
        StringTokenizer strtok = new StringTokenizer(additionalArguments, " ");
        while (strtok.hasMoreTokens()) {
            String token = strtok.nextToken();
            commandList.add(token);
        }

        // Used only for the log line. Arguments containing an inner space are shown in double
        // quotes, but the command list itself is passed unchanged.
        StringBuilder commandLog = new StringBuilder();
        for (String command : commandList) {
            if (command.trim().contains(" ")) {
                // Command has spaces. Enclose command in quots.
                commandLog.append("\"");
                commandLog.append(command);
                commandLog.append("\"");
            } else {
                // Command has no spaces.
                commandLog.append(command);
            }
            commandLog.append(' ');
        }

        this.log.message(7, "Start process with: " + commandLog.toString());

        // Both files come from getCombinedUsersOutFile with the same arguments, so stdout and
        // stderr are appended to the same file.
        File processOutFile = UserDirAndFileLib.getCombinedUsersOutFile(this.measuringAgentContext.getMeasuringAgentProperties(), this.userId, this.remoteTestjobId);
        File processErrFile = UserDirAndFileLib.getCombinedUsersOutFile(this.measuringAgentContext.getMeasuringAgentProperties(), this.userId, this.remoteTestjobId);

        ProcessBuilder pb = new ProcessBuilder(commandList);
        pb.directory(testSubDirectory);   // Working directory of the process is the test sub directory.
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(processOutFile));
        pb.redirectError(ProcessBuilder.Redirect.appendTo(processErrFile));
        // The PID logged next is the key that run later uses to remove the process from the sanity
        // map.
        Process osUserProcess = pb.start();
        this.log.message(7, "Process started. PID = " + osUserProcess.pid());

        // Register started process in the OS user process sanity map.
        this.measuringAgentContext.getOsUserProcessSanityMap().addNewProcess(this.userId, this.localTestjobId, this.remoteTestjobId, osUserProcess, OSUserProcessSanityMapEntry.OS_PROCESS_TYPE_EXECUTE_TEST_SCRIPT);

        return osUserProcess;
    }



    /**
     * Reads the collector port from the first line of DataCollector.port and sends the stop
     * protocol command to 127.0.0.1. Any failure, including a missing file or an empty first line
     * (readLine gives null, so parseInt throws), is logged and returns false. Only close can throw
     * IOException out of here.
     */
    private boolean dataCollectorStopProtocol() throws IOException {
        File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.measuringAgentContext.getMeasuringAgentProperties(), this.userId , this.remoteTestjobId);
        File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
        BufferedReader bin = null;
        try {
            bin = new BufferedReader(new FileReader(portFile));
            String line = bin.readLine();
            int dataCollectorPort = Integer.parseInt(line);

            DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
            DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(this.userId, connectData, 15, 20);
            dataCollectorConnection.stopProtocol();
            return true;

        } catch (Exception ex) {
            this.log.message(9, "Failed to stop data collector protocol", ex);
            return false;
        } finally {
            // The reader is closed whether or not the connection succeeded.
            if (bin != null) {
                bin.close();
            }
        }
    }

    /**
     * Uses the same port lookup as dataCollectorStopProtocol, but passes 300 instead of 20 to the
     * connection, and wraps any failure in an IOException. That IOException sends run into its
     * catch block and the "execution failed" path.
     */
    private JsonObject dataCollectorWriteTestResultToDisk() throws IOException {
        File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.measuringAgentContext.getMeasuringAgentProperties(), this.userId , this.remoteTestjobId);
        File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
        BufferedReader bin = null;
        try {
            bin = new BufferedReader(new FileReader(portFile));
            String line = bin.readLine();
            int dataCollectorPort = Integer.parseInt(line);

            DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
            DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(this.userId, connectData, 15, 300);
            return dataCollectorConnection.writeTestResultToDisk();
        } catch (Exception ex) {
            this.log.message(9, "Failed to write test result to disk", ex);
            throw new IOException("Failed to write test result to disk", ex);
        } finally {
            if (bin != null) {
                bin.close();
            }
        }
    }

    /**
     * Asks the collector at the port in DataCollector.port to terminate its process. Failures are
     * only logged, so callers go on as if it succeeded.
     */
    private void stopDataCollectorProcess() throws IOException {
        File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.measuringAgentContext.getMeasuringAgentProperties(), this.userId , this.remoteTestjobId);
        File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
        BufferedReader bin = null;
        try {
            bin = new BufferedReader(new FileReader(portFile));
            String line = bin.readLine();
            int dataCollectorPort = Integer.parseInt(line);

            DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
            DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(this.userId, connectData, 15, 20);
            dataCollectorConnection.terminateProcess();
        } catch (Exception ex) {
            this.log.message(9, "Failed to stop data collector process", ex);
        } finally {
            if (bin != null) {
                bin.close();
            }
        }
    }
}
