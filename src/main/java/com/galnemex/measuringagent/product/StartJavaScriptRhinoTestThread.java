/*
 * Runs one JavaScript Rhino testjob in a child JVM and records how it ended. run starts the child
 * through createOsCombinedUserProcess, polls until it exits, and then asks the local data
 * collector to stop its protocol and write the results to disk. Next it reloads the testjob
 * properties from disk, writes the final state and exit code, and reports the outcome. A normal
 * job reports to the TestjobChangeMonitor; a monitoring job pushes a message, including its output
 * files, onto the monitoring queue. For a monitoring job, setMonitoringOutputQueue must be called
 * before start(), because run writes to that queue. Every failure path ends by recording a failed
 * state and reporting it the same way.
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
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.measuringagent.apilib.JsonApiResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import org.apache.commons.io.FileUtils;

/**
 * Start JavaScript Rhino test.
 */
public class StartJavaScriptRhinoTestThread extends Thread {
    /**
     * These are the data collector's own files in the out directory; they are left out of the file
     * list sent back for a monitoring job.
     */
    private static final HashSet<String> MONITORING_TESTJOB_OUT_SUBDIRECTORY_EXCLUDE_FILENAMES_SET = new HashSet<>(Arrays.asList(
            "DataCollector.pid",
            "DataCollector.port",
            DataCollectorCurrentStateFile.DATA_COLLECTOR_STATE_FILE_NAME));
    
    private final long userId;
    /**
     * The local id appears only in log lines and in the sanity map entry. Directory paths and the
     * child's arguments use the remote id.
     */
    private final long localTestjobId;
    private final long remoteTestjobId;
    /**
     * Not final because run replaces it with a fresh copy read from the testjob directory.
     */
    private TestjobProperties testjobProperties;
    private final TestProperties testProperties;
    private final boolean isMonitoringJob;
    private MonitoringJobProperties monitoringJobProperties = null;
    private LinkedBlockingDeque<JsonObject> monitoringOutputQueue = null;
    /**
     * Stays -1 unless setMonitoringOutputQueue supplies an id.
     */
    private long testjobFinishedMessageId = -1;
    
    private final MeasuringAgentContext measuringAgentContext;
    private final HTTPdLogAdapterInterface log;
    private final Properties measuringAgentProperties;
    
    /**
     * Constructor.
     * 
     * @param userId
     * @param localTestjobId
     * @param remoteTestjobId
     * @param testjobProperties
     * @param testProperties
     * @param measuringAgentContext
     */
    public StartJavaScriptRhinoTestThread(
                long userId,
                long localTestjobId,
                long remoteTestjobId,
                TestjobProperties testjobProperties,
                TestProperties testProperties,
                MeasuringAgentContext measuringAgentContext) {
        this.userId = userId;
        this.localTestjobId = localTestjobId;
        this.remoteTestjobId = remoteTestjobId;
        this.testjobProperties = testjobProperties;
        // Requires an exact, case-sensitive "monitoring". A missing testjobType defaults to "",
        // which makes the job a normal one.
        this.isMonitoringJob = (testjobProperties.getProperty("testjobType", "").compareTo("monitoring") == 0);
        this.testProperties = testProperties;
        this.measuringAgentContext = measuringAgentContext;
        this.log = measuringAgentContext.getHttpdContext().getLogAdapter();
        this.measuringAgentProperties = measuringAgentContext.getMeasuringAgentProperties();
    }
    
    /**
     * For a monitoring test it sets the monitoring job properties.
     * 
     * @param monitoringJobProperties
     */
    public void setMonitoringJobProperties(MonitoringJobProperties monitoringJobProperties) {
        this.monitoringJobProperties = monitoringJobProperties;
    }
    
    /**
     * For a monitoring test it sets the monitoring output queue. If the test is finished then a testjob-finished message is placed in this queue.
     * 
     * @param monitoringOutputQueue
     * @param testjobFinishedMessageId A message Id which is able to be paired in the agent with the monitoring testjob start. 
     */
    public void setMonitoringOutputQueue(
                LinkedBlockingDeque<JsonObject> monitoringOutputQueue,
                long testjobFinishedMessageId) {
        this.monitoringOutputQueue = monitoringOutputQueue;
        this.testjobFinishedMessageId = testjobFinishedMessageId;
    }
    
    /**
     * Execute.
     */
    @Override
    public void run() {
        
        // Remains null if starting the process fails. The catch block uses this to choose between
        // "start failed" and "execution failed".
        Process osUserProcess = null; 
        // Stays -1 when a failure happens before the exit value is read, and that -1 is then
        // written as testjobExitCode.
        int processExitCode = -1;
        
        try {
            // Create and start OS user process
            osUserProcess = this.createOsCombinedUserProcess();
                    
            // Wait for OS user process
            do { 
                // The thread sleeps before the first check, so even a child that exits at once is
                // noticed only after about one second.
                Thread.currentThread().sleep(1000);
            } while (osUserProcess.isAlive());
            
            // Check and save process result code
            processExitCode = osUserProcess.exitValue();
            // Only values above 1 are changed. For example, exit code 137 is recorded as 1, while
            // 0 stays 0 and selects the "completed" state below.
            if (processExitCode > 1) {
                processExitCode = 1; // limit process exit code to 0/1
            }
            // The process is removed from the sanity map only after it has exited, using the pid
            // it was registered under.
            this.measuringAgentContext.getOsUserProcessSanityMap().removeProcess(osUserProcess.pid());
            
            this.log.message(7, "--- Process ended ---");
            
            // Stop protocol in data collector
            boolean dataCollectorReachable = this.dataCollectorStopProtocol();
            
            // Got results of the test from the ended data collector ?
            if (dataCollectorReachable) {
                // Write test results to disk
                JsonObject o = this.dataCollectorWriteTestResultToDisk();
                // If the reply lacks any of these keys, the defaults "" and -1 are used.
                String testResultFileName = o.getString("testResultFileName", "");
                long numMeasuredWarnings = o.getLong("numMeasuredWarnings", -1);
                long numMeasuredErrors = o.getLong("numMeasuredErrors", -1);

                // Print info of the user program output
                this.log.message(7, "Test result file = " + testResultFileName);
                
                // Set testjob to "execution completed" or "execution failed" state
                this.testjobProperties = new TestjobProperties(this.testjobProperties.getTestjobDirectory());  // get newest testjob properties
                // An exit code of 0 gives "completed" and 1 gives "execution failed"; after
                // clamping, these are the only possible values here.
                this.testjobProperties.setProperty("testjobExitCode", "" + processExitCode);
                if (processExitCode == 0) {
                    this.testjobProperties.setProperty("testjobState", "completed");
                }
                else {
                    this.testjobProperties.setProperty("testjobState", "execution failed");
                }
                // The state is written to disk before it is reported or queued.
                this.testjobProperties.writeFile();
                
                // Inform Measuring Agent TestjobChangeMonitor about new testjob state
                if (this.isMonitoringJob == false) {
                    // Normal testjob
                    this.measuringAgentContext.getTestjobChangeMonitor().reportStateChange(
                            this.userId,
                            this.testjobProperties,
                            numMeasuredWarnings,
                            numMeasuredErrors);
                }
                else {
                    // Monitoring testjob
                    JsonApiResponse jsonApiResponse = new JsonApiResponse();
                    jsonApiResponse.addPayload("messageId", this.testjobFinishedMessageId);
                    jsonApiResponse.addPayload("action", "monitoringTestjobFinished");
                    jsonApiResponse.addPayload("testjobProperties", this.testjobProperties.getAsJsonObject());
                    
                    // Read the output files of the testjob and add them to the JSON
                    File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.measuringAgentProperties, this.userId, this.remoteTestjobId);
                    JsonArray testjobOutFilesArray = new JsonArray();
                    for (File file : testjobOutSubDirectory.listFiles()) {
                        // Only regular files directly inside the directory are sent;
                        // subdirectories are skipped and not searched.
                        if (file == null
                                || file.isDirectory()) {
                            continue;
                        }
                        if (StartJavaScriptRhinoTestThread.MONITORING_TESTJOB_OUT_SUBDIRECTORY_EXCLUDE_FILENAMES_SET.contains(file.getName())) {
                            continue;
                        }
                        JsonObject oo = new JsonObject();
                        oo.add("fileName", file.getName());
                        // Each file is read fully into memory and Base64-encoded, which adds about
                        // a third to its size; for example, a 3000-byte file becomes 4000
                        // characters.
                        oo.add("fileContentB64", Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(file)));
                        testjobOutFilesArray.add(oo);
                    }
                    jsonApiResponse.addPayload("testjobOutFilesArray", testjobOutFilesArray);
                    this.monitoringOutputQueue.putFirst(jsonApiResponse.toJson()); // putFirst leads to a LIFO (stack) queue
                }

                // Stop data collector process
                this.stopDataCollectorProcess();
                
                // Returning here keeps this path out of the "not reachable" handling below.
                return; // thread ends
            }
            
            // Reached only when the data collector could not be contacted after the process
            // exited; on this path the data collector is not asked to terminate.
            this.log.message(9, this.getClass().getSimpleName()
                    + ": *** Error *** testjob completed but data collector not reachable for userId = " + this.userId
                    + ", localTestjobId = " + this.localTestjobId
                    + ", remoteTestjobId = " + this.remoteTestjobId);
            
            // Set testjob to "execution failed" state
            this.testjobProperties = new TestjobProperties(this.testjobProperties.getTestjobDirectory());  // get newest testjob properties
            String currentTestjobState = this.testjobProperties.getProperty("testjobState", "");
            // If the stored state is already "execution failed", nothing is written or reported
            // again, so the same failure does not produce a second report.
            if (currentTestjobState.compareTo("execution failed") != 0) {
                this.testjobProperties.setProperty("testjobState", "execution failed");
                this.testjobProperties.setProperty("testjobExitCode", "" + processExitCode);
                this.testjobProperties.writeFile();

                // Inform Measuring Agent TestjobChangeMonitor about new testjob state
                if (this.isMonitoringJob == false) {
                    // Normal testjob
                    this.measuringAgentContext.getTestjobChangeMonitor().reportStateChange(
                            this.userId,
                            this.testjobProperties,
                            -1,
                            -1);
                }
                else {
                    // Monitoring testjob
                    JsonApiResponse jsonApiResponse = new JsonApiResponse();
                    jsonApiResponse.addPayload("messageId", this.testjobFinishedMessageId);
                    jsonApiResponse.addPayload("action", "monitoringTestjobFinished");
                    jsonApiResponse.addPayload("testjobProperties", this.testjobProperties.getAsJsonObject());
                    this.monitoringOutputQueue.putFirst(jsonApiResponse.toJson()); // putFirst leads to a LIFO (stack) queue
                }
            }
            return; // thread ends
        }
        catch (Throwable tr) {
            this.log.message(9, this.getClass().getSimpleName()
                    + ": Start or execution of testjob failed for userId = " + this.userId
                    + ", localTestjobId = " + this.localTestjobId
                    + ", remoteTestjobId = " + this.remoteTestjobId,
                    tr);
            // A nested try makes sure that a failure while recording the failure is only logged,
            // so nothing escapes run.
            try {
                // Set testjob to "execution failed" state
                if (osUserProcess == null) {
                    // Process could not be started
                    
                    this.testjobProperties.setProperty("testjobState", "start failed");
                    // No process ever ran here, so the exit code is always -1.
                    this.testjobProperties.setProperty("testjobExitCode", "" + processExitCode);
                    this.testjobProperties.writeFile();

                    // Inform Measuring Agent TestjobChangeMonitor about new testjob state
                    if (this.isMonitoringJob == false) {
                        // Normal testjob
                        this.measuringAgentContext.getTestjobChangeMonitor().reportStateChange(
                                this.userId,
                                this.testjobProperties,
                                -1,
                                -1);
                    }
                    else {
                        // Monitoring testjob
                        JsonApiResponse jsonApiResponse = new JsonApiResponse();
                        jsonApiResponse.addPayload("messageId", this.testjobFinishedMessageId);
                        jsonApiResponse.addPayload("action", "monitoringTestjobFinished");
                        jsonApiResponse.addPayload("testjobProperties", this.testjobProperties.getAsJsonObject());
                        this.monitoringOutputQueue.putFirst(jsonApiResponse.toJson());
                    }
                }
                else {
                    // Process has been started
                    
                    this.testjobProperties = new TestjobProperties(this.testjobProperties.getTestjobDirectory());  // get newest testjob properties
                    String currentTestjobState = this.testjobProperties.getProperty("testjobState", "");
                    // This uses the same duplicate check as the "not reachable" path: a job
                    // already marked "execution failed" is not reported twice.
                    if (currentTestjobState.compareTo("execution failed") != 0) {
                        this.testjobProperties.setProperty("testjobState", "execution failed");
                        this.testjobProperties.setProperty("testjobExitCode", "" + processExitCode);
                        this.testjobProperties.writeFile();

                        // Inform Measuring Agent TestjobChangeMonitor about new testjob state
                        if (this.isMonitoringJob == false) {
                            // Normal testjob
                            this.measuringAgentContext.getTestjobChangeMonitor().reportStateChange(
                                    this.userId,
                                    this.testjobProperties,
                                    -1,
                                    -1);
                        }
                        else {
                            // Monitoring testjob
                            JsonApiResponse jsonApiResponse = new JsonApiResponse();
                            jsonApiResponse.addPayload("messageId", this.testjobFinishedMessageId);
                            jsonApiResponse.addPayload("action", "monitoringTestjobFinished");
                            jsonApiResponse.addPayload("testjobProperties", this.testjobProperties.getAsJsonObject());
                            this.monitoringOutputQueue.putFirst(jsonApiResponse.toJson()); // putFirst leads to a LIFO (stack) queue
                        }
                    } 
                }
                
                // Stop data collector process
                try {
                    // Stopping is attempted on both branches, even if no data collector was ever
                    // started; any exception it throws is ignored.
                    this.stopDataCollectorProcess();
                }
                catch (Exception ex2) {}
                
            } 
            catch (Exception ex) {
                // Logs the original throwable tr, not the exception raised while handling it.
                this.log.message(9, this.getClass().getSimpleName()
                        + ": Internal error when start or execution of testjob failed for userId = " + this.userId
                        + ", localTestjobId = " + this.localTestjobId
                        + ", remoteTestjobId = " + this.remoteTestjobId,
                        tr);
            }
            return; // Thread ends
        }
    }
    
    /**
     * Create a new OS process for the user test.
     * 
     * @throws IOException
     */
    private Process createOsCombinedUserProcess()
            throws IOException {
        this.log.message(7, "Create OS process");
        
        // Create directory path
        File testSubDirectory = UserDirAndFileLib.getTestjobTestSubDirectory(this.testjobProperties);
        UserDirAndFileLib.getTestjobOutSubDirectory(this.testjobProperties);
        
        // If the property is missing, the path is an empty string.
        String openJDKJavaPath = this.measuringAgentProperties.getProperty("OpenJDK11JavaPath", "").trim();  
        String openJDKJavaJobDefaultXmx;
        // -1 means automatic adjustment is off. Any other value is treated as megabytes; for
        // example, 512 becomes "512m".
        if (this.measuringAgentContext.getAutoAdjustJavaTestProgramJavaXmx() != -1) {
            // Java and AutoAdjustJavaTestProgramJavaXmx is enabled
            openJDKJavaJobDefaultXmx = this.measuringAgentContext.getAutoAdjustJavaTestProgramJavaXmx() + "m";
        }
        else {
            // Java and "AutoAdjustJavaTestProgram" is disabled
            openJDKJavaJobDefaultXmx = this.measuringAgentProperties.getProperty("OpenJDK11JavaJobDefaultXmx", "").trim();
        }
        
        // For monitoring jobs this setting replaces both values above and must not be empty. If it
        // is empty, the IOException leaves osUserProcess null, so run records "start failed".
        if (this.isMonitoringJob == true) {
            openJDKJavaJobDefaultXmx = this.measuringAgentProperties.getProperty("SyntheticMonitoringOpenJDK11JavaJobXmx", "").trim();
            
            if (openJDKJavaJobDefaultXmx.length() == 0) {
                throw new IOException("MeasuringAgentProperties contains no value for SyntheticMonitoringOpenJDK11JavaJobXmx");
            }
        }
        
        
        // Create process parameter list
        ArrayList<String> commandList = new ArrayList<>();
        commandList.add(openJDKJavaPath);
        commandList.add("-Xmx" + openJDKJavaJobDefaultXmx);
        // Opens the JDK package sun.net.dns to classpath code for reflective access.
        commandList.add("--add-opens");
        commandList.add("java.base/sun.net.dns=ALL-UNNAMED");
        commandList.add("-cp");
        // The child gets this JVM's classpath, which is how it can load the executor class named
        // below.
        commandList.add(ManagementFactory.getRuntimeMXBean().getClassPath());
        // Passes the canonical path of this agent's properties file to the child as the same
        // system property this JVM reads.
        commandList.add("-DgalnemexMeasuringAgentProperties=" + this.getMeasuringAgentPropertiesPath()); // set system property
        // The main class comes before its arguments, so -userId and -remoteTestjobId are program
        // arguments, not JVM options.
        commandList.add("com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutor");
        commandList.add("-userId");
        commandList.add("" + this.userId);
        commandList.add("-remoteTestjobId");
        commandList.add("" + this.remoteTestjobId);

        // The arguments are joined with spaces for the log line, which leaves one trailing space.
        StringBuilder commandLog = new StringBuilder();
        for (String command : commandList) {
            commandLog.append(command);
            commandLog.append(' ');
        }
        this.log.message(7, "Start DataCollectorProcess with: " + commandLog.toString());

        // Start process
        File processOutFile = UserDirAndFileLib.getCombinedUsersOutFile(this.measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
        File processErrFile = UserDirAndFileLib.getCombinedUsersOutFile(this.measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
        
        ProcessBuilder pb = new ProcessBuilder(commandList);
        // The child's relative paths resolve against the test subdirectory.
        pb.directory(testSubDirectory);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(processOutFile));
        pb.redirectError(ProcessBuilder.Redirect.appendTo(processErrFile));
        
        Process osUserProcess = pb.start();
        this.log.message(7, "Process started. PID = " + osUserProcess.pid());
        
        // Add process to os user process sanity map
        this.measuringAgentContext.getOsUserProcessSanityMap().addNewProcess(
                this.userId,
                this.localTestjobId,
                this.remoteTestjobId,
                osUserProcess,
                OSUserProcessSanityMapEntry.OS_PROCESS_TYPE_EXECUTE_TEST_SCRIPT);
        
        return osUserProcess;
    }
    
    /**
     * Get the path of the MeasuringAgent.properties file.
     * 
     * @return
     * @throws IOException
     */
    private String getMeasuringAgentPropertiesPath()
            throws IOException {
        // The JVM must have been started with -DgalnemexMeasuringAgentProperties, because the
        // child is given the canonical form of this same path.
        File f = new File(System.getProperty("galnemexMeasuringAgentProperties"));
        String propFilePath = f.getCanonicalPath();
        return propFilePath; 
    }

    /**
     * Stop the protocol in data collector with a short timeout.
     * 
     * @return
     * @throws IOException
     */
    private boolean dataCollectorStopProtocol()
            throws IOException {
        // Get test output directory
        File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
        
        // Connect to data collector
        File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
        // Reads the port from the first line of the DataCollector.port file in the testjob's out
        // directory.
        BufferedReader bin = null;
        try {
            // Read port number
            bin = new BufferedReader(new FileReader(portFile));
            String line = bin.readLine();
            // Leading or trailing whitespace, an empty line or an empty file makes parseInt throw.
            // That exception is caught below and turned into false.
            int dataCollectorPort = Integer.parseInt(line);
            // The data collector is always contacted on the loopback address.
            DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);

            // Connect
            DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(this.userId,connectData, 15, 20);

            // Stop test protocol
            dataCollectorConnection.stopProtocol();
            // Returns true only after stopProtocol has returned normally.
            return true;
        }
        catch (Exception ex) {
            // Any failure is logged and reported as false. Only an IOException from close in the
            // finally block can leave this method.
            this.log.message(9, "Failed to stop data collector protocol", ex);
            return false;
        }
        finally {
            if (bin != null) {
                bin.close();
            }
        }
    }
    
    /**
     * Tell the data collector to save the test results and warnings to the test result file on disk.
     * 
     * @return 
     * @throws IOException
     */
    private JsonObject dataCollectorWriteTestResultToDisk()
            throws IOException {
        // Get test output directory
        File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.measuringAgentContext.getMeasuringAgentProperties(), this.userId, this.remoteTestjobId);
        
        // Connect to data collector
        File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
        // Reads the port from the same file that dataCollectorStopProtocol reads.
        BufferedReader bin = null;
        try {
            // Read port number
            bin = new BufferedReader(new FileReader(portFile));
            String line = bin.readLine();
            int dataCollectorPort = Integer.parseInt(line);
            DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);

            // Connect
            DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(this.userId, connectData, 15, 300);

            // Write test result to disk
            return dataCollectorConnection.writeTestResultToDisk();
        }
        catch (Exception ex) {
            this.log.message(9, "Failed to write test result to disk", ex);
            // Failures are rethrown here instead of returning a value. That sends run into its
            // catch block, where the job is recorded as "execution failed".
            throw new IOException("Failed to write test result to disk", ex);
        }
        finally {
            if (bin != null) {
                bin.close();
            }
        }
    }
    
    /**
     * Stop the data collector process with a short timeout.
     * 
     * @throws IOException
     */
    private void stopDataCollectorProcess()
            throws IOException {
        // Get test output directory
        File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(this.measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
        
        // Connect to data collector
        File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
        BufferedReader bin = null;
        try {
            // Read port number
            bin = new BufferedReader(new FileReader(portFile));
            String line = bin.readLine();
            int dataCollectorPort = Integer.parseInt(line);
            DataCollectorConnectData connectData = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);

            // Connect
            DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(this.userId, connectData, 15, 20);

            // Terminate data collector process
            dataCollectorConnection.terminateProcess();
        }
        catch (Exception ex) {
            // Failures are logged and swallowed, so the caller cannot tell whether the data
            // collector actually stopped.
            this.log.message(9, "Failed to stop data collector process", ex);
            return;
        }
        finally {
            if (bin != null) {
                bin.close();
            }
        }
    }
}
