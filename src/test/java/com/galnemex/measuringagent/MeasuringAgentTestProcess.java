/*
 * Runs the agent as a separate JVM for tests and gives them typed access to it. The constructor
 * writes agent and Data Collector settings into a fresh temporary directory, start launches the
 * start class and polls /ApiV1, and stop kills the process tree and deletes the directory, so the
 * three must be called in that order. api and dataCollectorApi build JSON bodies and pass them to
 * post, which wraps status and parsed JSON in a Response. The job helpers compute paths under the
 * users directory and read the port and pid files the agent writes there.
 */
package com.galnemex.measuringagent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * Test helper: the Measuring Agent started as a child JVM the way the README command starts it, with its own settings
 * files, a free loopback port and its data directories in a temporary directory. It runs in outbound mode without
 * controller hosts, so the start class binds its listener to 127.0.0.1 only. Requests trust the agent's and the Data
 * Collector's self-signed certificates.
 */
public class MeasuringAgentTestProcess {

    /**
     * Also written into the agent's properties as AuthTokenValue, so every api request carries a
     * token the agent accepts.
     */
    static final String AUTH_TOKEN = "testAuthToken123";
    /** A signature the portal did not make: 256 zero bytes, the size of an RSA-2048 signature. */
    static final String FOREIGN_SIGNATURE = Base64.getEncoder().encodeToString(new byte[256]);

    /**
     * Holds both property files, agent.out and the internal and users data directories; stop
     * deletes it.
     */
    public final File dir;
    /**
     * Free when this object is created; written as HttpsPort and used in every /ApiV1 URL.
     */
    public final int httpsPort = freePort();
    public final File propertiesFile;
    public final File dataCollectorPropertiesFile;
    /**
     * Null until start; stop then skips the killing and only deletes the directory.
     */
    private Process process;

    public MeasuringAgentTestProcess() throws IOException {
        dir = Files.createTempDirectory("measuringagent").toFile();
        propertiesFile = new File(dir, "MeasuringAgent.properties");
        dataCollectorPropertiesFile = new File(dir, "DataCollector.properties");
        String java = java();
        // Loopback certificate names, outbound mode with an empty controller host list, auth token
        // on, limits off at -1, and every Java path set to this JVM's java so Data Collectors and
        // jobs run on the same runtime; the trailing "" ends the file with a newline.
        FileUtils.writeStringToFile(propertiesFile, String.join("\n",
                "HttpsCertificateCN=localhost", "HttpsCertificateIP=127.0.0.1", "HttpsPort=" + httpsPort, "LogLevel=info",
                "MaxWebSocketConnectTimeSeconds=86400", "MaxInboundWebSocketTrafficPerConnection=10737418240",
                "MaxInboundWebSocketPayloadPerFrame=536870912", "MaxInboundWebSocketFramesPerIPTimeFrame=10",
                "MaxInboundWebSocketFramesPerIPLimit=100000",
                "DataCollectorPropertiesPath=" + dataCollectorPropertiesFile.getPath(),
                "MeasuringAgentInternalDataDirectory=" + new File(dir, "internal").getPath(),
                "MeasuringAgentUsersDataRootDirectory=" + new File(dir, "users").getPath(),
                "MeasuringAgentNetConnectMode=outbound", "MeasuringAgentControllerHosts=",
                "AuthTokenEnabled=true", "AuthTokenValue=" + AUTH_TOKEN,
                "LimitMaxUsersPerJob=-1", "LimitMaxJobDurationSeconds=-1", "SeleniumTestJobsEnabled=false",
                "LocalJavaScriptProcessorEnabled=false", "VirtualDisplayPerRemoteUserIdEnabled=false",
                "DataCollectorProcessJavaPath=" + java, "DataCollectorProcessJavaXmx=256m",
                "SyntheticMonitoringDataCollectorProcessJavaXmx=256m",
                "OpenJDK8JavaPath=" + java, "OpenJDK8JavaJobDefaultXmx=256m",
                "OpenJDK11JavaPath=" + java, "OpenJDK11JavaJobDefaultXmx=256m", ""), StandardCharsets.UTF_8);
        // Collectors take ports from a range of 100 beginning at a free port, e.g. 50000 gives
        // 50000 to 50099; only the first port was checked free.
        int dataCollectorPort = freePort();
        FileUtils.writeStringToFile(dataCollectorPropertiesFile, String.join("\n",
                "LogLevel=info",
                "DataCollectorPortStartRange=" + dataCollectorPort, "DataCollectorPortEndRange=" + (dataCollectorPort + 99),
                "DataCollectorPortExcludeList=",
                "MaxWebSocketConnectTimeSeconds=86400", "MaxInboundWebSocketTrafficPerConnection=1073741824",
                "MaxInboundWebSocketPayloadPerFrame=268435456", "MaxInboundWebSocketFramesPerIPTimeFrame=10",
                "MaxInboundWebSocketFramesPerIPLimit=100000", "MaxLifeTimeMinutes=30",
                "RealtimeStatisticsSamplingGranularityMillis=1000", ""), StandardCharsets.UTF_8);
    }

    /** Starts the agent and waits until /ApiV1 answers. */
    public MeasuringAgentTestProcess start() throws Exception {
        // The working directory is the temporary one, and all output, stderr included, goes to
        // agent.out, which the failure message prints.
        process = new ProcessBuilder(java(), "-cp", classPath(),
                "-DgalnemexMeasuringAgentProperties=" + propertiesFile.getPath(),
                "com.galnemex.measuringagent.internal.StartGALNEMEXMeasuringAgent")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "agent.out")).start();
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                // Any 200 answer means the listener is up; a refused connection before that is an
                // IOException and is retried.
                if (api(1, "getProductVersion", new JsonObject()).status == 200) return this;
            } catch (IOException notYetListening) {
                // retry
            }
            // Checked after each failed try, every 200 ms, over at most 60 s.
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("Measuring Agent not started:\n" + FileUtils.readFileToString(new File(dir, "agent.out"), StandardCharsets.UTF_8));
            }
            Thread.sleep(200);
        }
    }

    /** Ends the agent and the processes it started, then deletes the directory. */
    public void stop() throws Exception {
        if (process != null) {
            // Descendants are killed first: once the agent has died, its children would no longer
            // be listed as its descendants.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            // Waits up to 20 s for the agent to end before its directory is deleted.
            process.destroyForcibly().waitFor(20, TimeUnit.SECONDS);
        }
        FileUtils.deleteDirectory(dir);
    }

    /** The agent's class path: what the README's jar and target/lib hold, here the compiled classes and the test class path. */
    static String classPath() {
        // target/classes is resolved against the working directory, so the tests must run from the
        // project root.
        return new File("target/classes").getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path");
    }

    static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /**
     * Port 0 lets the OS pick a free port; the socket closes on return, releasing it for the
     * caller.
     */
    static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            // Unchecked, so the method can initialize the httpsPort field.
            throw new RuntimeException(e);
        }
    }

    /** POST /ApiV1 with the magic header and the auth token; fields are copied into the request body. */
    public Response api(long userId, String action, JsonObject fields) throws IOException {
        // Fields are set after userId, action and authToken, so a field of the same name replaces
        // them, as harmlessMistakes does with a wrong token.
        JsonObject body = new JsonObject().add("userId", userId).add("action", action).add("authToken", AUTH_TOKEN);
        fields.forEach(m -> body.set(m.getName(), m.getValue()));
        return post("https://127.0.0.1:" + httpsPort + "/ApiV1", body.toString(), Map.of("V1MagicValue", "safeguardV1"));
    }

    /** POST to the Data Collector's own API of a test job. */
    public Response dataCollectorApi(long userId, long remoteTestjobId, String action, JsonObject fields) throws IOException {
        JsonObject body = new JsonObject().add("userId", userId).add("action", action);
        fields.forEach(m -> body.set(m.getName(), m.getValue()));
        // No token and no magic header; the port comes from the job's port file, so the collector
        // must have written it already.
        return post("https://127.0.0.1:" + dataCollectorPort(userId, remoteTestjobId) + "/dataCollectorApi", body.toString(), Map.of());
    }

    static Response post(String url, String body, Map<String, String> headers) throws IOException {
        HttpsURLConnection c = AgentTestSupport.postJson(url, "TLSv1.2", body, headers);
        Response r = new Response();
        r.status = c.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and up, so the error
        // stream is read instead; it can be null, hence the check.
        InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        if (in != null) in.transferTo(bout);
        String text = bout.toString(StandardCharsets.UTF_8);
        // Only bodies starting with { are parsed; any other body, such as an empty 500 answer,
        // leaves json null, so data() throws and errorCode() gives -1.
        r.json = text.startsWith("{") ? Json.parse(text).asObject() : null;
        return r;
    }

    /** Submits a one-user test job made of the two properties files and one script or jar file; returns its remoteTestjobId. */
    public long submitTestjob(long userId, String scriptType, String fileName, byte[] fileData) throws IOException {
        // localTestjobId is 100 plus the user id, e.g. 102 for user 2; one user, 10 s maximum, one
        // loop, no delay or ramp-up.
        String testjobProperties = String.join("\n", "testjobType=load test", "localTestjobId=" + (100 + userId),
                "definedFromTestId=1", "definedFromTimeZoneId=UTC", "testjobConcurrentUsers=1", "testjobMaxTestDuration=10",
                "testjobMaxLoopsPerUser=1", "testjobDelayPerLoop=0", "testjobRampUpTime=0", "testjobSignature=" + FOREIGN_SIGNATURE, "");
        String testProperties = String.join("\n", "visibleTestName=Test" + userId, "scriptType=" + scriptType, "executingScript=" + fileName, "");
        // The job properties sit at the top level; the test properties and the script go to
        // subdirectory Test_1.
        JsonArray files = new JsonArray()
                .add(file(".testjob.properties", "", testjobProperties.getBytes(StandardCharsets.UTF_8)))
                .add(file(".test.properties", "Test_1", testProperties.getBytes(StandardCharsets.UTF_8)))
                .add(file(fileName, "Test_1", fileData));
        Response r = api(userId, "submitNewTestjob", new JsonObject().add("submitFilesArray", files));
        return r.data().get("remoteTestjobId").asLong();
    }

    private static JsonObject file(String name, String subdirectory, byte[] data) {
        return new JsonObject().add("fileName", name).add("subdirectoryName", subdirectory).add("fileDataB64", Base64.getEncoder().encodeToString(data));
    }

    public File testjobDir(long userId, long remoteTestjobId) {
        // Follows the layout the agent keeps under its users directory:
        // users/User_<userId>/TestJobs/Testjob_<remoteTestjobId>.
        return new File(dir, "users/User_" + userId + "/TestJobs/Testjob_" + remoteTestjobId);
    }

    public int dataCollectorPort(long userId, long remoteTestjobId) throws IOException {
        return Integer.parseInt(FileUtils.readFileToString(new File(testjobDir(userId, remoteTestjobId), "out/DataCollector.port"), StandardCharsets.UTF_8).trim());
    }

    public ProcessHandle dataCollectorProcess(long userId, long remoteTestjobId) throws IOException {
        long pid = Long.parseLong(FileUtils.readFileToString(new File(testjobDir(userId, remoteTestjobId), "out/DataCollector.pid"), StandardCharsets.UTF_8).trim());
        // Throws NoSuchElementException when the pid names no running process.
        return ProcessHandle.of(pid).orElseThrow();
    }

    public static class Response {
        public int status;
        public JsonObject json;

        public JsonObject data() {
            // An AssertionError, so the test report shows the status and the whole answer, such as
            // an error object in place of data.
            if (json == null || json.get("data") == null) throw new AssertionError("no data in answer (HTTP " + status + "): " + json);
            return json.get("data").asObject();
        }

        /** The error code of an {"error":{...}} answer, or -1. */
        public long errorCode() {
            // Missing code inside an error object also gives -1.
            return (json == null || json.get("error") == null) ? -1 : json.get("error").asObject().getLong("code", -1);
        }
    }
}
