/*
 * Starts one load-test job from the command line: it reads the user and job ids, loads the
 * measuring agent, testjob and test properties plus .testconfig.json, and wraps them in a shared
 * context. It reads the main JavaScript file and starts one simulated user per configured
 * concurrent user, with evenly spaced ramp-up delays and an abort file checked between starts. It
 * then polls every second until all executor threads have ended, marks overrunning threads as
 * interrupted, copies each user's console log into the main log and exits with 0 or 1 depending on
 * the total error count. Before any of this, an optional warmup sends ping requests to a local
 * Data Collector.
 */
package com.galnemex.measuringagent.javascript;

import com.galnemex.measuringagent.javascript.executor.RhinoExecutorThread;
import com.galnemex.measuringagent.javascript.executor.StaticRhinoLib;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.server.utils.VerifyBasicInput;
import com.galnemex.tools.http.HTTPClient;
import com.galnemex.tools.http.HTTPRequest;
import com.galnemex.tools.http.HTTPRequestContent;
import com.galnemex.tools.http.HTTPResponse;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.lib.Utils;
import com.galnemex.tools.logging.MemoryLogAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * JavaScriptRhinoTestJobExecutor
 */
public class JavaScriptRhinoTestJobExecutor {


    /**
     * Both ids start at -1, which main treats as missing, so passing -1 explicitly is rejected the
     * same way as omitting the flag.
     */
    private static long userId = -1;      // command line argument '-userId'
    private static long remoteTestjobId = -1;         // command line argument '-remoteTestjobId'

    /**
     * Null until main assigns it; executeWarmupCall logs through it, so the warmup must run after
     * this field is set.
     */
    private static JavaScriptRhinoTestJobLogAdapterInterface mainLog = null;

    /**
     * The three directories are resolved once, at class load, and the getters below return these
     * same File objects.
     */
    private static final File testjobDirectory = JavaScriptRhinoTestJobExecutorLib.getTestjobDirectory();
    private static final File testjobTestSubDirectory = JavaScriptRhinoTestJobExecutorLib.getTestjobTestSubDirectory();
    private static final File testjobOutSubDirectory = JavaScriptRhinoTestJobExecutorLib.getTestjobOutSubDirectory();

    /**
     * Stays null until main has read every configuration file, so getContext returns null before
     * that point.
     */
    private static JavaScriptRhinoTestJobExecutorContext testJobExecutorContext = null;


    /**
     * Main method
     */
    public static void main(String[] args) {

        Thread.currentThread().setName("TestJobExecutor");
        // Must be set first, because every later step, including the warmup and the final catch,
        // writes to this log.
        mainLog = new JavaScriptRhinoTestJobStdoutLogAdapter();

        mainLog.message(7, "Time Zone = " + Utils.getCurrentTimeZoneAsString());
        // Converts bytes to MB by integer division, e.g. 2147483648 bytes gives 2048 MB.
        mainLog.message(7, "Max. Java Memory = " + (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + " MB");
        mainLog.message(7, "Process started");

        // Runs before the arguments are parsed; its failures are only logged, so an unreachable
        // Data Collector never stops the job.
        executeWarmupCall();

        try {
            // read arguments from command line

            for (int i = 0; i < args.length; i++) {
                // Matching ignores case, and a flag given twice keeps its last value; a flag that
                // is the final argument, or that is followed by a non-number, throws, and the
                // catch at the end exits with 1.
                if (args[i].equalsIgnoreCase("-userId")) {
                    userId = Long.parseLong(args[i + 1]);
                }
                if (args[i].equalsIgnoreCase("-remoteTestjobId")) {
                    remoteTestjobId = Long.parseLong(args[i + 1]);
                }
            }

            if (userId == -1) {
                throw new JavaScriptRhinoTestJobExecutorException("Command line argument -userId <number> missing");
            }
            if (remoteTestjobId == -1) {
                throw new JavaScriptRhinoTestJobExecutorException("Command line argument -remoteTestjobId <number> missing");
            }


            // *** load GALNEMEX Measuring Agent properties and Testjob properties and Test properties

            Properties measuringAgentProperties = JavaScriptRhinoTestJobExecutorLib.loadGALNEMEXMeasuringAgentProperties();

            TestjobProperties testjobProperties = new TestjobProperties(testjobDirectory);
            if (!testjobProperties.fileExists()) {
                throw new JavaScriptRhinoTestJobExecutorException("Failed to read file .testjob.properties from directory " + testjobDirectory.getPath());
            }

            // The same flag also feeds the context's isDebugExecution, so the log level and the
            // dumps below follow it.
            boolean testjobDebugExecution = testjobProperties.getPropertyAsBoolean("testjobDebugExecution", false);
            if (testjobDebugExecution) {
                mainLog.setLogLevel(4);
                mainLog.message(4, testjobProperties.dumpToArrayList());
            }

            TestProperties testProperties = new TestProperties(testjobTestSubDirectory);
            if (!testProperties.fileExists()) {
                throw new JavaScriptRhinoTestJobExecutorException("Failed to read file .test.properties from directory " + testjobTestSubDirectory.getPath());
            }
            if (testjobDebugExecution) {
                mainLog.message(4, testProperties.dumpToArrayList());
            }

            // *** read .testconfig.json

            JsonObject jsonConfigObject;
            // Any failure (missing file, unreadable bytes, malformed JSON, or a root value that is
            // not an object) is wrapped in one executor exception that keeps the cause.
            try {
                File testConfigFile = new File(testjobTestSubDirectory.getPath() + File.separator + ".testconfig.json");
                jsonConfigObject = Json.parse(FileUtils.readFileToString(testConfigFile, StandardCharsets.UTF_8)).asObject();
            } catch (Exception ex) {
                throw new JavaScriptRhinoTestJobExecutorException("Failed to read file .testconfig.json from directory " + testjobTestSubDirectory.getPath(), ex);
            }   
            if (testjobDebugExecution) {
                mainLog.message(4, "jsonConfigObject = " + jsonConfigObject.toString());
            }

            // *** prepare JavaScript executor context

            testJobExecutorContext = new JavaScriptRhinoTestJobExecutorContext(
                    mainLog,
                    measuringAgentProperties,
                    testjobProperties,
                    testProperties,
                    jsonConfigObject
            );

            // *** resource files

            JavaScriptRhinoTestJobExecutorResourceFiles testJobExecutorResourceFiles = new JavaScriptRhinoTestJobExecutorResourceFiles(testJobExecutorContext);

            // *** main script

            String executingScriptFileName = testProperties.getProperty("executingScript", "");
            // Both checks must pass; the empty default fails the suffix test, and the suffix test
            // is case-sensitive, so "main.JS" is rejected.
            if (VerifyBasicInput.verifyFileOrDirectoryName(executingScriptFileName) && executingScriptFileName.endsWith(".js")) {
                // nothing to do, proceed with script file
            } else {
                throw new JavaScriptRhinoTestJobExecutorException("Invalid executing script file name : '" + executingScriptFileName + "'");
            }

            File executingScriptFile = new File(testjobTestSubDirectory.getPath() + File.separator + executingScriptFileName);
            // A directory with the script's name counts as missing.
            if (!executingScriptFile.exists() || executingScriptFile.isDirectory()) {
                throw new JavaScriptRhinoTestJobExecutorException("Executing script file not exists : '" + executingScriptFile.getPath() + "'");
            }

            String mainScriptExecutionCode = FileUtils.readFileToString(executingScriptFile, StandardCharsets.UTF_8);

            // *** test duration & timeout

            int maxTestDuration = testjobProperties.getPropertyAsInt("testjobMaxTestDuration", -1);
            // Adds a 300-second margin to the configured duration; e.g. 600 gives 900 seconds, and
            // a missing property (-1) still leaves 299.
            testJobExecutorContext.setJavaScriptAbortProcessingTimeout(maxTestDuration + 300);


            // *** RhinoExecutorThread(s)

            int numSimulatedUsers = testjobProperties.getPropertyAsInt("testjobConcurrentUsers", -1);
            // Zero users is accepted: no thread starts, the wait loop sees no live threads on its
            // first pass and the process exits with 0.
            if (numSimulatedUsers < 0) {
                throw new JavaScriptRhinoTestJobExecutorException("Invalid value of simulated users in file '.testjob.properties' : " + numSimulatedUsers);
            }

            int testjobRampUpTime = testjobProperties.getPropertyAsInt("testjobRampUpTime", -1);
            if (testjobRampUpTime < 0) {
                throw new JavaScriptRhinoTestJobExecutorException("Invalid ramp up time = " + testjobRampUpTime);
            }
            // Calculate ramp up delay in milliseconds between starting RhinoExecutorThread(s)
            long rampUpDelayPerUserMillis = 0;
            if (numSimulatedUsers > 1) {
                // Divides by users minus one so the last user starts exactly at the end of the
                // ramp-up, e.g. 10 s and 5 users give 10000 / 4 = 2500 ms, and 4 gaps add up to 10
                // s; one user needs no delay and keeps 0.
                rampUpDelayPerUserMillis = Math.round(((double) (testjobRampUpTime * 1000)) / (double) (numSimulatedUsers - 1));
            }
            // Stored in the context so code outside this loop can use the same spacing.
            testJobExecutorContext.setRampUpDelayPerUserMillis(rampUpDelayPerUserMillis);

            // initialize static parts like logging..
            StaticRhinoLib.initialize(testJobExecutorContext);

            // additional actions file
            File stopTestjobFile = new File(getTestjobOutSubDirectory().getPath() + File.separator + "GALNEMEX_Action_AbortTest.txt");

            // Only used for the log line; -1 is shown as "unlimited".
            long maxLoopsPerUser = testjobProperties.getPropertyAsInt("testjobMaxLoopsPerUser", -1);
            String maxLoopsPerUserText = "unlimited";
            if (maxLoopsPerUser != -1) {
                maxLoopsPerUserText = "" + maxLoopsPerUser;
            }

            long testLoopIterationDelay = testjobProperties.getPropertyAsInt("testjobDelayPerLoop", -1);

            String additionalTestJobArguments = testjobProperties.getProperty("testjobAdditionalArguments", "").trim();

            mainLog.message(7, "numUsers = " + numSimulatedUsers);
            mainLog.message(7, "rampUpTime = " + testjobRampUpTime + " seconds");
            mainLog.message(7, "maxTestDuration = " + maxTestDuration + " seconds");
            mainLog.message(7, "maxLoopsPerUser = " + maxLoopsPerUserText);
            mainLog.message(7, "testLoopIterationDelay = " + testLoopIterationDelay + " ms");
            mainLog.message(7, "additionalArguments = " + additionalTestJobArguments);
            mainLog.message(7, "userInputFieldsArray = " + testJobExecutorResourceFiles.getUserInputFieldsArray().toString());


            // The long literal makes the seconds-to-milliseconds product a long, e.g. 900 s
            // becomes 900000 ms.
            long javaScriptAbortProcessingTimeoutMillis = testJobExecutorContext.getJavaScriptAbortProcessingTimeout() * 1000l;

            ArrayList<JavaScriptRhinoTestJobSimulatedUser> testJobSimulatedUserList = new ArrayList<JavaScriptRhinoTestJobSimulatedUser>();
            // Taken before the first user starts, so the abort timeout counts from the start of
            // the ramp-up and includes the ramp-up delays.
            long startSimulatedUsersTimestamp = System.currentTimeMillis();
            for (int userNumber = 1; userNumber <= numSimulatedUsers; userNumber++) {
                JavaScriptRhinoTestJobSimulatedUser testJobSimulatedUser = new JavaScriptRhinoTestJobSimulatedUser(
                        testJobExecutorContext,
                        mainScriptExecutionCode,
                        testJobExecutorResourceFiles,
                        userNumber
                );
                // The thread is started before the user is added to the list, and each user
                // receives the same script text and resource files together with its own number.
                testJobSimulatedUser.startRhinoExecutorThread();
                testJobSimulatedUserList.add(testJobSimulatedUser);
                mainLog.message(7, "User[" + userNumber + "] started");
                // Delay before starting the next user
                if ((userNumber < numSimulatedUsers) && (rampUpDelayPerUserMillis > 0)) {
                    // User n starts (n - 1) delays after user 1, as on resume (Lib).
                    Thread.currentThread().sleep(rampUpDelayPerUserMillis);
                }
                // stop starting further users if abort action file GALNEMEX_Action_AbortTest.txt exists
                if (stopTestjobFile.exists()) {
                    // The abort file is checked only after a user has started; users already
                    // running keep going, and the list then holds only the users that were
                    // started.
                    break;
                }
            }

            // wait until all RhinoExecutorThread(s) have ended
            while (true) {
                // check if all RhinoExecutorThread(s) have ended

                int numberOfAliveRhinoExecutorThreads = 0;

                for (JavaScriptRhinoTestJobSimulatedUser testJobSimulatedUser : testJobSimulatedUserList) {
                    RhinoExecutorThread rhinoExecutorThread = testJobSimulatedUser.getRhinoExecutorThread();
                    // A user counts as running while its executor thread is alive.
                    if (rhinoExecutorThread.isAlive()) {
                        numberOfAliveRhinoExecutorThreads++;
                        // abort rhino executor thread if running to long
                        if (((System.currentTimeMillis() - startSimulatedUsersTimestamp) > javaScriptAbortProcessingTimeoutMillis)) {
                            if (!rhinoExecutorThread.isMarkedAsInterrupted()) {
                                testJobSimulatedUser.getConsoleLog().addLogEntry("Error", "RhinoExecutorThread max. execution time exceeded (" + testJobExecutorContext.getJavaScriptAbortProcessingTimeout() + " sec) - thread aborted", true);
                                rhinoExecutorThread.setMarkedAsInterrupted();
                            }
                        }
                    } else {
                        // The user-ended flag makes the "ended" message appear once per user, even
                        // though dead threads are seen again on every later pass.
                        if (!rhinoExecutorThread.isUserEnded()) {
                            mainLog.message(7, "User[" + testJobSimulatedUser.getSimulatedUserNumber() + "] ended");
                            rhinoExecutorThread.setUserEnded();
                        }
                    }
                }

                // Console logs are copied only after every thread has ended, in start order, so
                // the main log holds them in user order.
                if (numberOfAliveRhinoExecutorThreads == 0) {
                    // write RhinoExecutorThread(s) console log information to the main log
                    for (JavaScriptRhinoTestJobSimulatedUser testJobSimulatedUser : testJobSimulatedUserList) {
                        testJobSimulatedUser.writeConsoleLogToMainLog();
                    }

                    // Evaluating total number of errors
                    long totalNumErrors = 0;
                    for (JavaScriptRhinoTestJobSimulatedUser testJobSimulatedUser : testJobSimulatedUserList) {
                        // The error counts include the timeout entries added above, so any aborted
                        // user makes the process exit with 1.
                        totalNumErrors = totalNumErrors + testJobSimulatedUser.getConsoleLog().getNumberOfErrors();
                    }
                    // The exit code tells the caller the outcome: 0 when no user logged an error,
                    // 1 otherwise.
                    if (totalNumErrors == 0) {
                        mainLog.message(7, "Process completed");
                        System.exit(0);
                    } else {
                        mainLog.message(7, "Process completed with errors");
                        System.exit(1);
                    }
                    return;
                }
                // One-second polling means ended users and timeouts are noticed up to about a
                // second late.
                Thread.currentThread().sleep(1000);
            }


        } catch (Throwable tr) {
            // Every failure in setup or in the wait loop ends here, including parse errors and an
            // interrupted sleep, and always exits with 1.
            mainLog.message(10, "Fatal error - process terminated", tr);
            System.exit(1);
        }

    }


    /**
     * Get 'testjob' directory
     */
    public static File getTestjobDirectory() {
        return testjobDirectory;
    }


    /**
     * Get '<testjob/test>' directory
     */
    public static File getTestjobTestSubDirectory() {
        return testjobTestSubDirectory;
    }


    /**
     * Get testjob 'out' sub-directory
     */
    public static File getTestjobOutSubDirectory() {
        return testjobOutSubDirectory;
    }


    /**
     * Get JavaScriptRhinoTestJobExecutorContext
     */
    public static JavaScriptRhinoTestJobExecutorContext getContext() {
        // Other classes reach the shared context through this static getter after main has built
        // it.
        return testJobExecutorContext;
    }


    /**
     * Execute warmup calls against the local Data Collector, if its port file exists
     */
    private static void executeWarmupCall() {

        // The HTTP client logs into this memory adapter, so the client's own messages stay out of
        // the main log.
        MemoryLogAdapter memoryLogAdapter = new MemoryLogAdapter();
        try {

            // file containing the Data Collector port
            File dataCollectorPortFile = new File(getTestjobOutSubDirectory().getPath() + File.separator + "DataCollector.port");
            // A missing port file means no local Data Collector, and the warmup is skipped without
            // a message.
            if (!dataCollectorPortFile.exists()) {
                return;
            }

            // read port from file
            BufferedReader br = new BufferedReader(new FileReader(dataCollectorPortFile));
            // Only the first line is read, and it must be a plain integer; otherwise the parse
            // throws and the warmup is reported as failed.
            int dataCollectorPort = Integer.parseInt(br.readLine());
            br.close();

            // execute warmup calls
            HTTPClient httpClient = new HTTPClient(memoryLogAdapter, 1);

            try {
                long startNanoTime = System.nanoTime();

                // execute warmup calls
                for (int i = 0; i < 10; i++) {

                    // Each of the ten calls posts the same ping body to the loopback address over
                    // HTTPS on the port read above.
                    String url = "https://" + "127.0.0.1" + ":" + dataCollectorPort + "/dataCollectorApi";

                    String requestContentObject = "{\"userId\":0, \"action\":\"ping\"}";

                    HTTPRequest httpRequest = httpClient.newRequest("POST", url);
                    HTTPRequestContent requestContent = new HTTPRequestContent(requestContentObject.getBytes(StandardCharsets.UTF_8));
                    httpRequest.setHttpRequestContent(requestContent, "application/json");

                    // Sending asynchronously and then waiting on the id makes the ten calls
                    // strictly one after another.
                    long asyncRequestId = httpClient.sendAsyncRequest(httpRequest);

                    // wait for the request to complete
                    HTTPResponse httpResponse = httpClient.waitAndGetResponse(asyncRequestId);

                    // A transport error is rethrown at once, so the remaining calls are skipped
                    // and the outer catch logs the failure.
                    if (httpResponse.getHttpRequest().hasErrorException()) {
                        throw httpResponse.getHttpRequest().getErrorException();
                    }

                    int httpStatusCode = httpResponse.getHttpStatusCode();
                    // Only status 200 counts as success; any other status also ends the warmup
                    // early.
                    if (httpStatusCode != 200) {
                        throw new RuntimeException("Invalid HTTP status code received from Data Collector: " + httpStatusCode);
                    }
                }

                // Converts elapsed nanoseconds to milliseconds, e.g. 250000000 ns gives 250 ms;
                // this line is reached only when all ten calls succeeded.
                mainLog.message(7, "JVM Warmup performed in " + ((System.nanoTime() - startNanoTime) / 1000000) + " ms");

            } finally {
                // The finally block closes the client whether the calls succeed or throw.
                httpClient.closeAbort();
            }

        } catch (Exception ex) {
            // Logged at level 8, after which main continues with argument parsing as if the warmup
            // had succeeded.
            mainLog.message(8, "JVM Warmup failed", ex);
        }

    }


}
