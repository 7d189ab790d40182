/*
 * Checks the agent's outbound connection to an Agent Controller that runs as a child JVM, prints
 * each frame it receives and forwards what the test writes to its stdin. Setup writes the mixed
 * config with fresh ports and a temporary directory, starts the controller and JavaScript
 * processor JVMs, waits until both listen, then starts the agent inside this JVM. Tests send
 * actions with a context string used once and find the replies by action and context in the
 * controller's printed lines, because all tests share one connection and one ever-growing line
 * list. reconnectsAfterTheControllerRestarts replaces the shared controller, so tests after it
 * talk to the new process.
 */
package com.galnemex.measuringagent.agentcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.galnemex.measuringagent.AgentTestSupport;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;

/**
 * The agent with config/MeasuringAgentMixed.properties (ports and directories moved to a temporary directory),
 * started in this JVM through its start class, connected out to the Agent Controller stand-in and to the
 * JavaScript-processor stand-in, both child JVMs on free loopback ports. The controller stand-in is driven through
 * its stdin; the frames it prints are read back.
 */
public class AgentControllerConnectionTest {

    private static final long USER_ID = 3;
    private static final String AUTH_TOKEN = "agentControllerTestToken";
    private static final String JS_PROCESSOR_TOKEN = "jsProcessorTestToken";
    /**
     * Matches the line printed for a received frame, e.g. "[3] < {"action":...}", capturing the
     * JSON from the first brace.
     */
    private static final Pattern FRAME_LINE = Pattern.compile("^\\[\\d+\\] < (\\{.*)$");

    private static File dir;
    private static int agentPort;
    private static int controllerPort;
    /**
     * Replaced by reconnectsAfterTheControllerRestarts; volatile makes the new instance visible to
     * any thread reading the field.
     */
    private static volatile StandIn controller;
    private static StandIn jsProcessor;
    private static MeasuringAgentContext agent;

    /** A stand-in in a child JVM: its stdin is written to, the lines it prints are kept. */
    private static class StandIn {
        final Process process;
        final Writer in;
        /**
         * Every line the child printed since it started, appended by the reader thread and read
         * under the same lock; it is never cleared, so old frames still match later waits.
         */
        final List<String> lines = new ArrayList<>();

        StandIn(String mainClass, String... args) throws IOException {
            List<String> command = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path"), "com.galnemex.standin." + mainClass));
            command.addAll(List.of(args));
            // stderr is merged so error output also lands in lines and in failure messages.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            // Reads the output without pause so the child never blocks on a full pipe; it ends
            // when the stream closes.
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (IOException ended) {
                    // the process ended
                }
            });
            // A daemon thread, so a reader still blocked on a live child can't keep the test JVM
            // running.
            reader.setDaemon(true);
            reader.start();
        }

        void send(JsonObject action) throws IOException {
            // One JSON object per line, flushed so the child gets it at once.
            in.write(action.toString() + "\n");
            in.flush();
        }

        /** The first printed line the test accepts, waiting up to the given time. */
        String awaitLine(Predicate<String> test, int seconds) throws InterruptedException {
            // The whole list is rescanned every 100 ms, so the earliest matching line wins, even
            // one printed before this call.
            long deadline = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < deadline) {
                synchronized (lines) {
                    for (String line : lines) {
                        if (test.test(line)) return line;
                    }
                }
                Thread.sleep(100);
            }
            synchronized (lines) {
                throw new AssertionError("no such line within " + seconds + " s in:\n" + String.join("\n", lines));
            }
        }

        /** The first frame received from the agent that the test accepts. */
        JsonObject awaitFrame(Predicate<JsonObject> test, int seconds) throws InterruptedException {
            // Only lines matching FRAME_LINE are parsed; the predicate sees the frame's JSON.
            String line = awaitLine(l -> {
                Matcher m = FRAME_LINE.matcher(l);
                return m.matches() && test.test(Json.parse(m.group(1)).asObject());
            }, seconds);
            // Matched again because awaitLine returns only the string; matches() must run before
            // group() and is true for this line.
            Matcher m = FRAME_LINE.matcher(line);
            m.matches();
            return Json.parse(m.group(1)).asObject();
        }

        void stop() throws InterruptedException {
            process.destroyForcibly().waitFor(20, TimeUnit.SECONDS);
        }
    }

    @BeforeClass
    public static void startAgentAndStandIns() throws Exception {
        // nanoTime gives a fresh name per run; mkdirs creates it below, before the files are
        // stored.
        dir = FileUtils.getFile(FileUtils.getTempDirectory(), "agentcontrollertest-" + System.nanoTime());
        agentPort = freePort();
        controllerPort = freePort();
        int jsProcessorPort = freePort();
        int dataCollectorPort = freePort();

        Properties agentProperties = load("config/MeasuringAgentMixed.properties");
        agentProperties.setProperty("HttpsPort", "" + agentPort);
        // the entry without a port is left unconnected
        agentProperties.setProperty("MeasuringAgentControllerHosts", "127.0.0.1[" + controllerPort + "],localhost");
        agentProperties.setProperty("LocalJavaScriptProcessorPort", "" + jsProcessorPort);
        agentProperties.setProperty("LocalJavaScriptProcessorAuthTokenValue", JS_PROCESSOR_TOKEN);
        agentProperties.setProperty("AuthTokenValue", AUTH_TOKEN);
        agentProperties.setProperty("MeasuringAgentInternalDataDirectory", new File(dir, "internal").getPath());
        agentProperties.setProperty("MeasuringAgentUsersDataRootDirectory", new File(dir, "users").getPath());
        agentProperties.setProperty("DataCollectorPropertiesPath", new File(dir, "DataCollector.properties").getPath());
        // Every Java launcher points at this JVM's java, so collectors and jobs need no other
        // runtime.
        for (String key : new String[] { "DataCollectorProcessJavaPath", "OpenJDK8JavaPath", "OpenJDK11JavaPath" }) {
            agentProperties.setProperty(key, java());
        }
        Properties dataCollectorProperties = load("config/DataCollector.properties");
        // A range of 100 ports starting at a free one.
        dataCollectorProperties.setProperty("DataCollectorPortStartRange", "" + dataCollectorPort);
        dataCollectorProperties.setProperty("DataCollectorPortEndRange", "" + (dataCollectorPort + 99));
        dir.mkdirs();
        store(agentProperties, new File(dir, "MeasuringAgent.properties"));
        store(dataCollectorProperties, new File(dir, "DataCollector.properties"));

        controller = new StandIn("AgentControllerStandIn", "-port", "" + controllerPort);
        jsProcessor = new StandIn("JavaScriptProcessorStandIn", "-port", "" + jsProcessorPort, "-authToken", JS_PROCESSOR_TOKEN);
        // Both children must print "listening" within 60 s before the agent starts, so its first
        // connect finds them ready.
        controller.awaitLine(l -> l.contains("listening"), 60);
        jsProcessor.awaitLine(l -> l.contains("listening"), 60);

        // The agent runs in this JVM, and its context allows direct checks such as
        // getUniqueAgentId and the watchdog threads.
        agent = AgentTestSupport.startAgent(new File(dir, "MeasuringAgent.properties"), agentPort, "AgentControllerTestAgent");
    }

    @AfterClass
    public static void stopAll() throws Exception {
        // the Data Collectors and test processes of this agent name its directory
        ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains(dir.getPath()))
                .forEach(ProcessHandle::destroyForcibly);
        // The child JVMs are stopped after the agent's own processes.
        if (controller != null) controller.stop();
        if (jsProcessor != null) jsProcessor.stop();
        // deleteQuietly swallows failures, so teardown doesn't throw here.
        FileUtils.deleteQuietly(dir);
    }

    @Test
    public void handshakeAndDirectActions() throws Exception {
        // The connected line carries the agent's handshake headers as JSON from its first brace;
        // header values are compared as strings.
        String connected = controller.awaitLine(l -> l.matches("^\\[\\d+\\] connected .*"), 30);
        JsonObject headers = Json.parse(connected.substring(connected.indexOf('{'))).asObject();
        assertEquals(agent.getUniqueAgentId(), headers.getString("uniqueAgentId", ""));
        assertEquals("5", headers.getString("syntheticMonitoringLimitMaxUsersPerJob", ""));
        assertEquals("false", headers.getString("seleniumTestJobsEnabled", ""));

        long now = System.currentTimeMillis();
        // ping1 is used once, so call can't pick up another reply.
        JsonObject ping = call("pingGetAgentInfo", "ping1", "pingTimestamp", now);
        assertEquals(headers.getString("productVersion", "?"), ping.getString("productVersion", ""));
        assertEquals(USER_ID, ping.getLong("pingFromRemoteUserId", -1));
        // The agent reads its clock after now was taken, so its time can't be earlier.
        assertTrue(ping.getLong("systemTime", 0) >= now);

        // No reply is awaited; the agent's reaction is checked in the log below.
        controller.send(action("noSuchAction", "unknown1"));
        JsonArray logLines = call("getAgentLog", "log1").get("agentLog").asObject().get("logLinesArray").asArray();
        assertTrue(logLines.toString().contains("Unique Agent ID = " + agent.getUniqueAgentId()));
        assertTrue(logLines.toString().contains("Invalid action 'noSuchAction' received from Agent Controller"));

        // "localhost" without [port] got no watchdog
        JsonArray watchdogs = agent.getStartAgentControllersThreads().toJsonArray();
        assertEquals(1, watchdogs.size());
        assertEquals(controllerPort, watchdogs.get(0).asObject().getInt("agentControllerPort", -1));
    }

    @Test
    public void javaScriptProcessorReportedOperativeOnlyWhileItRuns() throws Exception {
        JsonObject ping = call("pingGetAgentInfo", "jsping1", "pingTimestamp", System.currentTimeMillis());
        assertTrue(ping.getBoolean("javaScriptProcessorOperative", false));
        assertEquals("1.0.6", ping.getString("javaScriptProcessorProductVersion", ""));
        assertFalse(ping.getBoolean("javaScriptProcessorOutdated", true));
        assertTrue(apiV1Ping().getBoolean("javaScriptProcessorOperative", false));

        // The JavaScript processor stays stopped for the rest of the class.
        jsProcessor.stop();
        boolean operative = true;
        // Polls once a second, at most 30 times, until the ping reports not operative; each poll
        // uses a new context (jsping2-0, jsping2-1, ...) so earlier replies don't match, and a
        // missing field counts as still operative.
        for (int i = 0; i < 30 && operative; i++) {
            Thread.sleep(1000);
            operative = call("pingGetAgentInfo", "jsping2-" + i, "pingTimestamp", System.currentTimeMillis()).getBoolean("javaScriptProcessorOperative", true);
        }
        assertFalse(operative);
        // The /ApiV1 path must report the same state as the controller path.
        assertFalse(apiV1Ping().getBoolean("javaScriptProcessorOperative", true));
    }

    @Test
    public void testjobActionsAndStateEventsBehindTheSignatureCheck() throws Exception {
        // apiV1_ actions carry /ApiV1 calls; the submit reply nests the /ApiV1 answer under
        // apiV1ResponseObject.
        JsonObject submitted = call("apiV1_submitNewTestjob", "submit1", "submitFilesArray", submitFiles());
        long jobId = submitted.get("apiV1ResponseObject").asObject().get("data").asObject().getLong("remoteTestjobId", -1);
        assertTrue(jobId > 0);

        // Monitoring sends a startMonitoring frame with context states1 on each state change,
        // which awaitState picks out.
        controller.send(action("startTestjobStatesMonitoring", "states1", "remoteTestjobId", jobId));
        assertEquals("submitted", awaitState("states1", jobId, "submitted").getString("testjobNewState", ""));
        JsonObject ready = call("apiV1_makeTestjobReadyToRun", "ready1", "remoteTestjobId", jobId);
        assertEquals("ready to run", ready.get("testjobProperties").asObject().getString("testjobState", ""));
        awaitState("states1", jobId, "ready to run");

        // The failed start comes back as an error frame, not as a missing reply.
        JsonObject start = call("apiV1_startTestjob", "start1", "remoteTestjobId", jobId);
        assertTrue(start.getBoolean("isError", false));
        assertEquals("Invalid test job signature", start.getString("genericErrorText", ""));
        assertError("Test job not in running state", call("apiV1_stopTestjob", "stop0", "remoteTestjobId", jobId));

        assertEquals("ready to run", call("apiV1_getTestjobProperties", "props1", "remoteTestjobId", jobId).get("testjobProperties").asObject().getString("testjobState", ""));
        assertEquals(1, call("apiV1_getAllTestjobsOfUser", "all1").get("allTestjobsArray").asArray().size());
        // The user's first process is taken; the command line check below requires it to be the
        // job's collector.
        JsonObject process = call("apiV1_getAllProcessesOfUser", "procs1").get("allProcessesOfUser").asArray().get(0).asObject();
        assertEquals(2, process.getInt("processType", -1));
        JsonObject processInfo = call("apiV1_getProcessInfoOfUser", "proc1", "pid", process.getLong("pid", -1)).get("processInfo").asObject();
        assertTrue(processInfo.getString("commandLine", "").contains("StartGALNEMEXDataCollector"));
        // pid 1 is no process of this user, so the kill fails with that text.
        assertError("Kill of process 1 failed", call("apiV1_killProcessOfUser", "killproc1", "pid", 1));

        JsonArray filesInfo = call("apiV1_getTestjobOutDirectoryFilesInfo", "files1", "remoteTestjobId", jobId).get("filesInfoArray").asArray();
        assertTrue(filesInfo.toString().contains("\"DataCollector.port\""));
        JsonObject portFile = call("apiV1_getFileOfTestjobOutDirectory", "file1", "remoteTestjobId", jobId, "fileName", "DataCollector.port", "doGzipContent", true);
        // Gzip was requested; only a fixed prefix of the Base64 text is checked.
        assertTrue(portFile.getString("fileContentGzipB64", "").startsWith("H4sI"));
        assertError("Invalid directory or file name", call("apiV1_getFileOfTestjobOutDirectory", "file2", "remoteTestjobId", jobId, "fileName", "../x"));

        call("apiV1_setTestResultAnnotation", "note1", "remoteTestjobId", jobId, "annotationTitle", "Title", "annotationColor", "#ff0000", "annotationText", "text");
        assertEquals("Title", call("apiV1_getTestResultAnnotations", "note2", "remoteTestjobId", jobId).get("testResultAnnotations").asObject().getString("annotationTitle", ""));
        long eventId = call("apiV1_addTestResultAnnotationUserEvent", "note3", "remoteTestjobId", jobId, "eventText", "event").get("testResultAnnotationEvent").asObject().getLong("eventId", -1);
        // One event added and then deleted leaves none.
        assertEquals(0, call("apiV1_deleteTestResultAnnotationUserEvent", "note4", "remoteTestjobId", jobId, "eventId", eventId)
                .get("testResultAnnotations").asObject().get("testResultAnnotationEventArray").asArray().size());

        // behind the signature check: what the start action does once the check has passed
        AgentTestSupport.startTestjob(agent, USER_ID, jobId);
        awaitState("states1", jobId, "running");

        // Suspend then resume; the replies are awaited but not checked, and the job keeps running
        // for the stop.
        call("apiV1_suspendResumeTestjob", "suspend1", "remoteTestjobId", jobId, "suspend", true);
        call("apiV1_suspendResumeTestjob", "resume1", "remoteTestjobId", jobId, "suspend", false);
        call("apiV1_stopTestjob", "stop1", "remoteTestjobId", jobId);
        // The script loops until a stop is triggered, so stopping moves it to completed.
        awaitState("states1", jobId, "completed");
        assertError("Test job not in running state", call("apiV1_killTestjob", "kill1", "remoteTestjobId", jobId));

        // A finished run leaves a file named TestResult_... among the out files.
        JsonObject outFiles = call("getTestjobOutFiles", "out1", "remoteTestjobId", jobId, "callerOsTime", System.currentTimeMillis());
        assertTrue(outFiles.get("outFilesArray").toString().contains("\"TestResult_"));

        controller.send(action("stopTestjobStatesMonitoring", "states1"));
        call("apiV1_deleteTestjobOfUser", "delete1", "remoteTestjobId", jobId);
        assertEquals(0, call("apiV1_getAllTestjobsOfUser", "all2").get("allTestjobsArray").asArray().size());
        // After deletion the id is unknown to both out directory actions.
        assertError("Invalid remote test job id", call("apiV1_getTestjobOutDirectoryFilesInfo", "files3", "remoteTestjobId", jobId));
        assertError("Invalid remote test job id", call("apiV1_getFileOfTestjobOutDirectory", "file3", "remoteTestjobId", jobId, "fileName", "DataCollector.port"));
    }

    @Test
    public void proxiesRelayFlaggedFramesBothWays() throws Exception {
        // -1 as job id; the proxy then sends heartbeat frames flagged isMonitorRealtimeAction
        // under this context.
        call("startMonitorRealtimeProxy", "realtime1", "remoteTestjobId", -1);
        controller.awaitFrame(f -> f.getBoolean("isMonitorRealtimeAction", false) && f.getString("context", "").equals("realtime1") && f.get("measuringAgentHeartbeat") != null, 30);
        // A frame flagged isMonitorRealtimeAction goes to the realtime proxy, whose answer carries
        // osDeltaTime under the same context.
        controller.send(action("getOsDeltaTime", "realtime1", "isMonitorRealtimeAction", true, "currentSystemTime", System.currentTimeMillis()));
        controller.awaitFrame(f -> f.getString("context", "").equals("realtime1") && f.get("osDeltaTime") != null, 30);
        call("stopMonitorRealtimeProxy", "realtime1");

        call("startSyntheticMonitoringProxy", "synthetic1");
        controller.awaitFrame(f -> f.getBoolean("isOutboundSyntheticMonitoring", false) && f.getString("context", "").equals("synthetic1")
                && f.getString("action", "").equals("connectionConfirmed"), 30);
        // The flagged frame is relayed through the synthetic monitoring proxy; the answer is
        // matched by messageId 77 alone, and job 999 need not exist.
        controller.send(action("deleteMonitoringTestjob", "synthetic1", "isOutboundSyntheticMonitoring", true, "messageId", 77, "remoteTestjobId", 999));
        controller.awaitFrame(f -> f.getBoolean("isOutboundSyntheticMonitoring", false) && f.getLong("messageId", -1) == 77, 30);
        call("stopSyntheticMonitoringProxy", "synthetic1");
    }

    @Test
    public void reconnectsAfterTheControllerRestarts() throws Exception {
        // Waits for a live connection first, so the kill below interrupts a real one.
        controller.awaitLine(l -> l.matches("^\\[\\d+\\] connected .*"), 30);
        controller.stop();
        // Same port, so the agent's watchdog reconnects to the new process.
        controller = new StandIn("AgentControllerStandIn", "-port", "" + controllerPort);
        controller.awaitLine(l -> l.matches("^\\[\\d+\\] connected .*uniqueAgentId.*"), 60);
        // A ping over the new connection shows actions flow again.
        assertEquals(USER_ID, call("pingGetAgentInfo", "reconnect1", "pingTimestamp", System.currentTimeMillis()).getLong("pingFromRemoteUserId", -1));
    }

    /** Sends an action of USER_ID to the agent and returns its reply, the frame with the same action and context. */
    private static JsonObject call(String actionName, String context, Object... nameValues) throws Exception {
        controller.send(action(actionName, context, nameValues));
        // Replies echo the action and context; the wait lasts up to 120 s.
        return controller.awaitFrame(f -> f.getString("action", "").equals(actionName) && f.getString("context", "").equals(context), 120);
    }

    private static JsonObject action(String actionName, String context, Object... nameValues) {
        // userId is always USER_ID; nameValues alternate name and value.
        JsonObject o = new JsonObject().add("action", actionName).add("context", context).add("userId", USER_ID);
        for (int i = 0; i < nameValues.length; i += 2) {
            Object v = nameValues[i + 1];
            // Booleans are allowed here and numbers are stored as longs; add appends, so a
            // repeated name is not replaced.
            o.add((String) nameValues[i], v instanceof JsonValue ? (JsonValue) v : v instanceof String ? Json.value((String) v)
                    : v instanceof Boolean ? Json.value((Boolean) v) : Json.value(((Number) v).longValue()));
        }
        return o;
    }

    private static JsonObject awaitState(String context, long jobId, String state) throws InterruptedException {
        // State frames use action startMonitoring and are matched on context, job id and the new
        // state.
        return controller.awaitFrame(f -> f.getString("action", "").equals("startMonitoring") && f.getString("context", "").equals(context)
                && f.getLong("remoteTestjobId", -1) == jobId && f.getString("testjobNewState", "").equals(state), 120);
    }

    private static void assertError(String genericErrorText, JsonObject reply) {
        // Error replies carry isError true and a genericErrorText.
        assertTrue(reply.getBoolean("isError", false));
        assertEquals(genericErrorText, reply.getString("genericErrorText", ""));
    }

    /** A one-user JavaScript job that runs until it is stopped, signed with a signature the portal did not make. */
    private static JsonArray submitFiles() {
        // One user, 120 s maximum duration.
        String testjob = String.join("\n", "testjobType=load test", "localTestjobId=1", "definedFromTestId=1", "definedFromTimeZoneId=UTC",
                "testjobConcurrentUsers=1", "testjobMaxTestDuration=120", "testjobMaxLoopsPerUser=1", "testjobDelayPerLoop=0", "testjobRampUpTime=0",
                "testjobSignature=" + Base64.getEncoder().encodeToString(new byte[256]), "");
        String test = String.join("\n", "visibleTestName=Wait", "scriptType=JavaScriptRhino", "executingScript=wait.js",
                "jsonConfigObject={\"inputFileSettingsArray\":[]}", "");
        // The script loops until a stop is triggered, pausing in waitSuspendResumeTestJob while
        // suspended and sleeping 200 ms per turn.
        String script = "function declareStatistics(testContext, userNumber) {}\n"
                + "function executeTest(testContext, userNumber) { while (!Lib.isTestJobStopTriggered()) { Lib.waitSuspendResumeTestJob(); Lib.sleep(200); } }\n";
        return new JsonArray().add(file(".testjob.properties", "", testjob)).add(file(".test.properties", "Test_1", test)).add(file("wait.js", "Test_1", script));
    }

    private static JsonObject file(String name, String subdirectory, String content) {
        return new JsonObject().add("fileName", name).add("subdirectoryName", subdirectory)
                .add("fileDataB64", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)));
    }

    /** pingGetAgentInfo through POST /ApiV1. */
    private static JsonObject apiV1Ping() throws Exception {
        // Sends USER_ID, an empty context, the token and the magic header; context and action ride
        // along in the body.
        HttpsURLConnection c = AgentTestSupport.postJson("https://127.0.0.1:" + agentPort + "/ApiV1", "TLSv1.2",
                action("pingGetAgentInfo", "", "authToken", AUTH_TOKEN, "pingTimestamp", 0).toString(), Map.of("V1MagicValue", "safeguardV1"));
        // Anything but 200 fails here, before the body is parsed.
        assertEquals(200, c.getResponseCode());
        return Json.parse(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).asObject().get("data").asObject();
    }

    private static Properties load(String path) throws IOException {
        Properties p = new Properties();
        // A relative path, so config/ must be found below the working directory.
        try (FileInputStream in = new FileInputStream(path)) {
            p.load(in);
        }
        return p;
    }

    private static void store(Properties p, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
        }
    }

    private static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /**
     * The OS picks a free port, released when the socket closes on return.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
