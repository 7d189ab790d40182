/*
 * Exercises the agent's /ApiV1 user API end to end against one agent child process, started once
 * for the class and stopped after it. Tests reach the agent through the helper's api,
 * submitTestjob and dataCollector methods, which read the port and pid files the agent writes into
 * each job's out directory. Each test uses its own user id so jobs and processes don't mix; only
 * the two user-2 tests share one job, created lazily by the synchronized sharedJob. Starts fail
 * the signature check, so tests stop at ready to run and probe listing, deletion, annotations, out
 * files and process control.
 */
package com.galnemex.measuringagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.galnemex.measuringagent.MeasuringAgentTestProcess.Response;
import com.galnemex.measuringagent.internal.ProductSettings;

/**
 * The HTTP user API /ApiV1 of a Measuring Agent started as its start class wires it, with the Data Collectors it
 * spawns. Each test uses its own user id.
 */
public class MeasuringAgentApiV1Test {

    /**
     * One agent process and port serve every test; it stays null if start threw, which stopAgent
     * checks.
     */
    private static MeasuringAgentTestProcess agent;
    /** A job made ready to run, shared by the annotation and out-directory tests (user 2). */
    private static long sharedJobId = -1;

    @BeforeClass
    public static void startAgent() throws Exception {
        // start returns only once /ApiV1 answers HTTP 200, and otherwise throws with the agent's
        // output, so no test runs against a half-started agent.
        agent = new MeasuringAgentTestProcess().start();
    }

    @AfterClass
    public static void stopAgent() throws Exception {
        if (agent != null) agent.stop();
    }

    /**
     * Builds request fields from alternating names and values, e.g. with("remoteTestjobId", 7,
     * "eventText", "x") gives {"remoteTestjobId":7,"eventText":"x"}; an odd count throws at
     * nameValue[i + 1].
     */
    private static JsonObject with(Object... nameValue) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < nameValue.length; i += 2) {
            Object v = nameValue[i + 1];
            // A JsonValue passes as is and a String becomes a JSON string; anything else must be a
            // Number and is stored as a long, so a Boolean here would throw ClassCastException.
            o.set((String) nameValue[i], v instanceof JsonValue ? (JsonValue) v : v instanceof String ? Json.value((String) v) : Json.value(((Number) v).longValue()));
        }
        return o;
    }

    /**
     * Submits a one-line JavaScript job and moves it to ready to run, failing the caller's test if
     * the state differs; the job's Data Collector is running from here on.
     */
    private static long readyJob(long userId) throws Exception {
        long id = agent.submitTestjob(userId, "JavaScriptRhino", "hello.js", "print('hello');".getBytes(StandardCharsets.UTF_8));
        Response r = agent.api(userId, "makeTestjobReadyToRun", with("remoteTestjobId", id));
        assertEquals("ready to run", r.data().get("testjobProperties").asObject().getString("testjobState", ""));
        return id;
    }

    private static synchronized long sharedJob() throws Exception {
        // -1 means not yet created; the lock stops both user-2 tests from each submitting a job,
        // so whichever runs first creates it and the other reuses the id.
        if (sharedJobId == -1) sharedJobId = readyJob(2);
        return sharedJobId;
    }

    @Test
    public void info() throws Exception {
        assertEquals(ProductSettings.PRODUCT_VERSION, agent.api(1, "getProductVersion", new JsonObject()).data().getString("productVersion", ""));
        long systemTime = agent.api(1, "getSystemTime", new JsonObject()).data().getLong("systemTime", 0);
        // One minute of tolerance either way covers clocks read at different moments in two JVMs.
        assertTrue(Math.abs(systemTime - System.currentTimeMillis()) < 60000);

        JsonObject ping = agent.api(1, "pingGetAgentInfo", with("pingTimestamp", System.currentTimeMillis())).data();
        assertEquals("127.0.0.1", ping.getString("pingFromRemoteIp", ""));
        assertEquals(1, ping.getLong("pingFromRemoteUserId", -1));
        assertEquals(ProductSettings.PRODUCT_VERSION, ping.getString("productVersion", ""));

        JsonArray logLines = agent.api(1, "getAgentLog", new JsonObject()).data().get("agentLog").asObject().get("logLinesArray").asArray();
        // Only the prefix is checked because the unique id differs from run to run.
        assertTrue(logLines.toString().contains("Unique Agent ID = MA_"));
    }

    @Test
    public void testjobLifecycleUpToTheSignatureCheck() throws Exception {
        long jsJob = readyJob(1);
        // The jar job carries just the two bytes 'P','K', enough to submit it; unlike jsJob it is
        // still in state submitted.
        long jarJob = agent.submitTestjob(1, "OpenJDK11Jar", "hello.jar", new byte[] { 'P', 'K' });
        assertEquals("submitted", agent.api(1, "getTestjobProperties", with("remoteTestjobId", jarJob)).data().get("testjobProperties").asObject().getString("testjobState", ""));
        // data() is called only to assert the answer holds a data object.
        agent.api(1, "makeTestjobReadyToRun", with("remoteTestjobId", jarJob)).data();
        // Both handles are read from pid files before deletion, so the test can wait for the
        // processes to end afterwards.
        ProcessHandle jsCollector = agent.dataCollectorProcess(1, jsJob);
        ProcessHandle jarCollector = agent.dataCollectorProcess(1, jarJob);
        assertTrue(jsCollector.isAlive() && jarCollector.isAlive());

        // the portal did not sign these jobs
        assertEquals(15, agent.api(1, "startTestjob", with("remoteTestjobId", jsJob)).errorCode());
        assertEquals(15, agent.api(1, "startTestjob", with("remoteTestjobId", jarJob)).errorCode());

        JsonArray all = agent.api(1, "getAllTestjobsOfUser", new JsonObject()).data().get("allTestjobsArray").asArray();
        // Exactly two, because user 1 is otherwise used only by info, which submits no job.
        assertEquals(2, all.size());
        assertTrue(all.toString().contains("\"scriptType\":\"JavaScriptRhino\"") && all.toString().contains("\"scriptType\":\"OpenJDK11Jar\""));
        assertEquals("ready to run", agent.api(1, "getTestjobProperties", with("remoteTestjobId", jsJob)).data().get("testjobProperties").asObject().getString("testjobState", ""));

        agent.api(1, "deleteTestjobOfUser", with("remoteTestjobId", jsJob)).data();
        // Deleting the job must end its Data Collector; the wait, which throws after 30 s, comes
        // before the directory check.
        jsCollector.onExit().get(30, TimeUnit.SECONDS);
        assertFalse(agent.testjobDir(1, jsJob).exists());

        JsonObject deleted = agent.api(1, "deleteMultipleTestjobsOfUser", with("remoteTestjobIdsArray", new JsonArray().add(jarJob))).data();
        // One id in the array gives a count of 1.
        assertEquals(1, deleted.getInt("numTestjobsDeletedSuccessful", -1));
        jarCollector.onExit().get(30, TimeUnit.SECONDS);
        assertFalse(agent.testjobDir(1, jarJob).exists());
    }

    @Test
    public void annotationsThroughTheDataCollector() throws Exception {
        long job = sharedJob();
        agent.api(2, "setTestResultAnnotation", with("remoteTestjobId", job, "annotationTitle", "Run 1", "annotationColor", "#ff0000", "annotationText", "first try")).data();
        // This event id is deleted below, leaving only the "second" event.
        long first = agent.api(2, "addTestResultAnnotationUserEvent", with("remoteTestjobId", job, "eventText", "ramp-up done")).data().get("testResultAnnotationEvent").asObject().getLong("eventId", -1);
        agent.api(2, "addTestResultAnnotationUserEvent", with("remoteTestjobId", job, "eventText", "second")).data();

        JsonObject annotations = agent.api(2, "getTestResultAnnotations", with("remoteTestjobId", job)).data().get("testResultAnnotations").asObject();
        assertEquals("Run 1", annotations.getString("annotationTitle", ""));
        assertEquals(2, annotations.get("testResultAnnotationEventArray").asArray().size());

        // The delete answer returns the whole annotations, so the count is checked without another
        // get: 2 added, 1 deleted, 1 left.
        annotations = agent.api(2, "deleteTestResultAnnotationUserEvent", with("remoteTestjobId", job, "eventId", first)).data().get("testResultAnnotations").asObject();
        assertEquals(1, annotations.get("testResultAnnotationEventArray").asArray().size());

        // an unknown event id: the Data Collector answers its error, the agent's API has no code for it and fails
        assertEquals(10, agent.dataCollectorApi(2, job, "deleteTestResultAnnotationUserEvent", with("eventId", 77)).errorCode());
        // For event 77 the Data Collector, called directly, answers error code 10, while the same
        // request through the agent ends as HTTP 500 with no error object.
        assertEquals(500, agent.api(2, "deleteTestResultAnnotationUserEvent", with("remoteTestjobId", job, "eventId", 77)).status);
    }

    @Test
    public void outDirectoryFiles() throws Exception {
        long job = sharedJob();
        JsonArray files = agent.api(2, "getTestjobOutDirectoryFilesInfo", with("remoteTestjobId", job)).data().get("filesInfoArray").asArray();
        assertTrue(files.toString().contains("\"fileName\":\"DataCollector.port\""));

        String content = agent.api(2, "getFileOfTestjobOutDirectory", with("remoteTestjobId", job, "fileName", "DataCollector.port")).data().getString("fileContentB64", "");
        // The content arrives Base64 encoded; decoded and trimmed it must equal the port the
        // helper reads from disk.
        assertEquals(agent.dataCollectorPort(2, job), Integer.parseInt(new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8).trim()));

        // A name that climbs out of the out directory and a name that doesn't exist give the same
        // error code 2.
        assertEquals(2, agent.api(2, "getFileOfTestjobOutDirectory", with("remoteTestjobId", job, "fileName", "../.testjob.properties")).errorCode());
        assertEquals(2, agent.api(2, "getFileOfTestjobOutDirectory", with("remoteTestjobId", job, "fileName", "missing.txt")).errorCode());
    }

    @Test
    public void osProcesses() throws Exception {
        // User 3 is used only here, so exactly one process, this job's collector, is expected.
        long job = readyJob(3);
        ProcessHandle collector = agent.dataCollectorProcess(3, job);
        JsonArray processes = agent.api(3, "getAllProcessesOfUser", new JsonObject()).data().get("allProcessesOfUser").asArray();
        assertEquals(1, processes.size());
        assertEquals(collector.pid(), processes.get(0).asObject().getLong("pid", -1));
        assertEquals(2, processes.get(0).asObject().getInt("processType", -1));

        JsonObject info = agent.api(3, "getProcessInfoOfUser", with("pid", collector.pid())).data().get("processInfo").asObject();
        assertTrue(info.getString("commandLine", "").contains("StartGALNEMEXDataCollector"));

        // The test JVM's own pid exists but belongs to no agent user, so both info and kill must
        // refuse it.
        long notOfUser = ProcessHandle.current().pid();
        assertEquals(20, agent.api(3, "getProcessInfoOfUser", with("pid", notOfUser)).errorCode());
        assertEquals(21, agent.api(3, "killProcessOfUser", with("pid", notOfUser)).errorCode());

        agent.api(3, "killProcessOfUser", with("pid", collector.pid())).data();
        collector.onExit().get(30, TimeUnit.SECONDS);
    }

    @Test
    public void harmlessMistakes() throws Exception {
        assertEquals(1, agent.api(4, "noSuchAction", new JsonObject()).errorCode());
        // The token given in with() overwrites the helper's AUTH_TOKEN, because fields are set
        // after it.
        assertEquals(18, agent.api(4, "getProductVersion", with("authToken", "wrongToken")).errorCode());

        // The right token without the V1MagicValue header yields a bare HTTP 400.
        String body = "{\"userId\":4,\"action\":\"getProductVersion\",\"authToken\":\"" + MeasuringAgentTestProcess.AUTH_TOKEN + "\"}";
        assertEquals(400, MeasuringAgentTestProcess.post("https://127.0.0.1:" + agent.httpsPort + "/ApiV1", body, Map.of()).status);

        for (String action : new String[] { "getTestjobProperties", "getTestjobOutDirectoryFilesInfo", "killTestjob" }) {
            // Job 999 doesn't exist for user 4; the action name is the failure message, so a
            // failure shows which action broke.
            assertEquals(action, 9, agent.api(4, action, with("remoteTestjobId", 999)).errorCode());
        }
    }

    @Test
    public void dataCollectorStartedByHand() throws Exception {
        // The job is only submitted, not made ready, so the agent starts no collector and the test
        // starts one itself.
        long job = agent.submitTestjob(5, "JavaScriptRhino", "hello.js", "print('hello');".getBytes(StandardCharsets.UTF_8));
        File portFile = new File(agent.testjobDir(5, job), "out/DataCollector.port");
        // Both property files are passed as system properties, with the user, job and a fresh
        // service port as arguments; all output goes to a file in the agent's directory, which
        // stop deletes.
        Process collector = new ProcessBuilder(MeasuringAgentTestProcess.java(), "-cp", MeasuringAgentTestProcess.classPath(),
                "-DgalnemexDataCollectorProperties=" + agent.dataCollectorPropertiesFile.getPath(),
                "-DgalnemexMeasuringAgentProperties=" + agent.propertiesFile.getPath(),
                "com.galnemex.measuringagent.datacollector.StartGALNEMEXDataCollector",
                "-userId", "5", "-remoteTestjobId", "" + job, "-protocolType", "1", "-httpsServicePort", "" + MeasuringAgentTestProcess.freePort())
                .redirectErrorStream(true).redirectOutput(new File(agent.dir, "collector-by-hand.out")).start();
        try {
            // Polls every 100 ms, up to 300 times (about 30 s), until the port file exists and is
            // non-empty, failing at once if the collector died.
            for (int i = 0; !(portFile.exists() && portFile.length() > 0); i++) {
                assertTrue("no port file", i < 300 && collector.isAlive());
                Thread.sleep(100);
            }
            assertEquals("pong", agent.dataCollectorApi(5, job, "ping", new JsonObject()).data().getString("pingResponse", ""));
            agent.dataCollectorApi(5, job, "terminateProcess", new JsonObject()).data();
            assertTrue(collector.waitFor(30, TimeUnit.SECONDS));
            // After terminateProcess the collector's state file must hold exactly 5.
            assertEquals("5", FileUtils.readFileToString(new File(agent.testjobDir(5, job), "out/DataCollector.state"), StandardCharsets.UTF_8).trim());
        } finally {
            // Runs even when an assertion failed, so no collector JVM outlives the test; on an
            // already ended process it has no effect.
            collector.destroyForcibly();
        }
    }
}
