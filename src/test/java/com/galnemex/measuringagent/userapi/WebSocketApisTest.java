/*
 * Runs one agent inside this JVM for the whole class and checks its WebSocket endpoints and HTTPS
 * pages through the JSON answers they return and the files they leave under a temporary data
 * directory. startAgent writes both property files, starts the agent, and keeps dir, port and
 * agent in static fields that the tests and helpers read; deleteData removes everything after the
 * last test. Each test opens Ws connections, builds requests with action, apiV1, monitoring or
 * submit, and reads one answer frame per request through Ws.call. The start actions are refused,
 * so startBehindTheCheck launches jobs in-process, and polling loops wait for output files or job
 * states.
 */
package com.galnemex.measuringagent.userapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrora.qahttpd.QAHTTPdTestServer;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.galnemex.measuringagent.AgentTestSupport;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.product.TestjobExecutor;
import com.galnemex.measuringagent.product.UserDirAndFileLib;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.tools.websocket.WebSocketClient;
import com.galnemex.tools.websocket.WebSocketClientContext;
import com.galnemex.tools.websocket.WebSocketClientListenerInterface;

/**
 * The agent's WebSocket processlets, its browser pages with the login and the plugin test, against a Measuring Agent
 * started in this JVM by its start class (auth token on). Test jobs are JavaScriptRhino jobs; their start through the
 * API ends in the signature error, and the tests then do in the agent's JVM what the start action does after the check.
 * Wrong tokens and unknown actions count against 127.0.0.1 in the agent's IP blacklist, so each is tried only once.
 */
public class WebSocketApisTest {

	/**
	 * Written into AuthTokenValue and sent as authToken in every object built by action(); also
	 * sent as the cookie value for the monitoring endpoint and as the login form value.
	 */
	private static final String TOKEN = "wsTestToken";
	/**
	 * Sent unchanged by both http() and Ws, so the browser session made at login also matches the
	 * later /BrowserApi connection.
	 */
	private static final String USER_AGENT = "WebSocketApisTest";
	/**
	 * Prefix of the endpoint paths; Ws appends the endpoint name, for example PATH +
	 * "WebSocketApiV1".
	 */
	private static final String PATH = "/com/galnemex/measuringagent/userapi/";
	/** Loops until the job is stopped or its duration is over, with one measured sample per loop. */
	private static final String SCRIPT = "var s; function declareStatistics(ctx, u) { s = Lib.declareSampleEventTimeChartStatistic('Step', 'ms', 'ms'); }\n"
			+ "function executeTest(ctx, u) { for (var i = 0; i < parseInt(ctx.testjobProperties.testjobMaxLoopsPerUser); i++) {\n"
			+ "  if (Lib.isTestJobStopTriggered() || Lib.getCurrentTestDuration() >= parseInt(ctx.testjobProperties.testjobMaxTestDuration)) break;\n"
			+ "  Lib.waitSuspendResumeTestJob(); var t = Lib.registerLoopStart(); Lib.registerSampleStart(s); Lib.addSampleValue(s, 5);\n"
			+ "  Lib.registerLoopPassed(t); console.log('loop ' + i); Lib.sleep(parseInt(ctx.testjobProperties.testjobDelayPerLoop)); } }\n";

	/**
	 * Root of all agent data: the two property files, the internal and users directories, and the
	 * jar built by pluginTest. deleteData removes the whole tree.
	 */
	private static File dir;
	/**
	 * Chosen once by freePort; used for HttpsPort, for every HTTPS URL and for every Ws
	 * connection.
	 */
	private static int port;
	/**
	 * Handed to UserDirAndFileLib and ApiV1 so the tests can find job directories and act inside
	 * the agent, as startBehindTheCheck does.
	 */
	private static MeasuringAgentContext agent;

	/**
	 * Runs once before any test. DataCollector.properties is written first because
	 * MeasuringAgent.properties points at its path.
	 */
	@BeforeClass
	public static void startAgent() throws Exception {
		// A fresh directory on every run, so no job or user data from an earlier run can show up
		// in directory listings.
		dir = Files.createTempDirectory("wsapis").toFile();
		port = freePort();
		// Base port in 20000..59999, with a range of 100 ports up to base + 99. For example,
		// Math.random() = 0.5 gives 40000 and the range 40000..40099; the highest possible end is
		// 60098, still a valid port.
		int dataCollectorPorts = 20000 + (int) (Math.random() * 40000);
		// The running JVM's own java binary is used for every Java path setting, so the collector
		// and job processes start without any other JDK installed.
		String java = System.getProperty("java.home") + "/bin/java";
		// RealtimeStatisticsSamplingGranularityMillis=1000 here is the value webSocketApiV1 later
		// reads back from the ping answer as samplingGranularityMillis.
		File dataCollectorProperties = write(new File(dir, "DataCollector.properties"), "LogLevel=warn", "DataCollectorPortStartRange=" + dataCollectorPorts,
				"DataCollectorPortEndRange=" + (dataCollectorPorts + 99), "DataCollectorPortExcludeList=", "MaxWebSocketConnectTimeSeconds=86400",
				"MaxInboundWebSocketTrafficPerConnection=1073741824", "MaxInboundWebSocketPayloadPerFrame=268435456", "MaxInboundWebSocketFramesPerIPTimeFrame=10",
				"MaxInboundWebSocketFramesPerIPLimit=100000", "MaxLifeTimeMinutes=30", "RealtimeStatisticsSamplingGranularityMillis=1000");
		File properties = write(new File(dir, "MeasuringAgent.properties"), "HttpsCertificateCN=localhost", "HttpsCertificateIP=127.0.0.1", "HttpsPort=" + port,
				"LogLevel=info", "MaxWebSocketConnectTimeSeconds=86400", "MaxInboundWebSocketTrafficPerConnection=10737418240",
				"MaxInboundWebSocketPayloadPerFrame=536870912", "MaxInboundWebSocketFramesPerIPTimeFrame=10", "MaxInboundWebSocketFramesPerIPLimit=1000000",
				"DataCollectorPropertiesPath=" + dataCollectorProperties, "MeasuringAgentInternalDataDirectory=" + new File(dir, "internal"),
				"MeasuringAgentUsersDataRootDirectory=" + new File(dir, "users"), "MeasuringAgentNetConnectMode=inbound", "AuthTokenEnabled=true",
				"AuthTokenValue=" + TOKEN, "LimitMaxUsersPerJob=-1", "LimitMaxJobDurationSeconds=-1", "SeleniumTestJobsEnabled=false",
				"LocalJavaScriptProcessorEnabled=false", "VirtualDisplayPerRemoteUserIdEnabled=false", "SyntheticMonitoringLimitMaxUsersPerJob=5",
				"SyntheticMonitoringLimitMaxJobDurationSeconds=300", "SyntheticMonitoringLimitMaxLoopsPerUser=5", "DataCollectorProcessJavaPath=" + java,
				"DataCollectorProcessJavaXmx=256m", "SyntheticMonitoringDataCollectorProcessJavaXmx=256m", "OpenJDK8JavaPath=" + java,
				"OpenJDK8JavaJobDefaultXmx=256m", "OpenJDK11JavaPath=" + java, "OpenJDK11JavaJobDefaultXmx=256m", "SyntheticMonitoringOpenJDK11JavaJobXmx=256m");
		// The start class gets the property file and the port; the returned context is the handle
		// later tests use to reach the agent's internals.
		agent = AgentTestSupport.startAgent(properties, port, "WebSocketApisTestAgent");
	}

	/**
	 * Runs after all tests, even when some of them failed, so the Data Collector processes of
	 * unfinished jobs must be stopped here before their files are deleted.
	 */
	@AfterClass
	public static void deleteData() throws Exception {
		// Stops the Data Collectors of jobs a failed test left behind
		File[] users = new File(dir, "users").listFiles();
		// listFiles returns null when the directory does not exist, for example when no test
		// submitted a job; an empty array then skips the loop.
		for (File user : users == null ? new File[0] : users) {
			// The same null guard applies to a user that has no TestJobs directory.
			File[] jobs = new File(user, "TestJobs").listFiles();
			for (File job : jobs == null ? new File[0] : jobs) {
				// The user id is parsed from the directory name after its first five characters
				// and the job id after its first eight. A name whose rest is not a number throws
				// NumberFormatException, and the cleanup stops at that point.
				ApiV1.stopDataCollectorOSProcess(agent, Long.parseLong(user.getName().substring(5)), Long.parseLong(job.getName().substring(8)));
			}
		}
		// Deletes the whole temp tree, including the internal data and the plugin jar.
		FileUtils.deleteDirectory(dir);
	}

	/**
	 * User 1 steps through the full life of a load-test job on one connection: submit, ready,
	 * start, annotate, suspend/resume, stop, read files, kill a second job, then delete both.
	 */
	@Test
	public void webSocketApiV1() throws Exception {
		Ws ws = new Ws(PATH + "WebSocketApiV1");
		// The ping must echo actionId 1; the granularity equals the value written to
		// DataCollector.properties.
		JsonObject ping = ws.call(action(1, "pingClusterMemberHealthCheck").add("actionId", 1).add("sendActionTimestamp", System.currentTimeMillis()));
		assertEquals(1, ping.getLong("actionId", -1));
		assertEquals(1000, ping.getLong("samplingGranularityMillis", -1));

		// 100 loops with a 300 ms delay take about 30 s, the same as the duration, so the job is
		// still running while its properties and annotations are checked.
		long jobA = submit(ws, 1, "load test", 30, 100, 300);
		assertEquals("submitted", apiV1(ws, 1, "getTestjobProperties", jobA).get("testjobProperties").asObject().getString("testjobState", ""));
		assertEquals("ready to run", apiV1(ws, 1, "makeTestjobReadyToRun", jobA).get("testjobProperties").asObject().getString("testjobState", ""));
		// The start action stops at the signature check. The stop action is refused because a
		// ready job is not running.
		assertEquals("Invalid test job signature", apiV1(ws, 1, "startTestjob", jobA).getString("genericErrorText", ""));
		assertEquals("Invalid action for test job state", apiV1(ws, 1, "stopTestjob", jobA).getString("genericErrorText", ""));

		// No monitoring queue is passed, so the state change is reported to the monitor instead.
		startBehindTheCheck(1, jobA, null, -1);
		File statistics = new File(UserDirAndFileLib.getTestjobOutSubDirectory(agent.getMeasuringAgentProperties(), 1, jobA), "user_1_statistics.out");
		// Polls at most 300 × 100 ms = 30 s. It does not fail on timeout; the running-state
		// assertion that follows then shows the problem.
		for (int i = 0; i < 300 && statistics.length() == 0; i++) {
			Thread.sleep(100); // until the first loop is measured
		}
		// getCurrentCpuPercent goes in at top level; apiV1 puts only fileName inside
		// clusterMemberSpecificObject.
		JsonObject properties = apiV1(ws, 1, "getTestjobProperties", jobA, "getCurrentCpuPercent", Json.value(true));
		assertEquals("running", properties.get("testjobProperties").asObject().getString("testjobState", ""));
		assertNotNull(properties.get("currentCpuPercent"));
		assertNoError(apiV1(ws, 1, "setTestResultAnnotation", jobA, "annotationTitle", Json.value("Title"), "annotationColor", Json.value("#ff0000"),
				"annotationText", Json.value("Text")));
		// Event id 5 is added here and removed again below, so the event array goes from 1 entry
		// to 0.
		assertEquals("user event", apiV1(ws, 1, "addClusterJobAnnotationUserEvent", jobA, "eventId", Json.value(5), "eventText", Json.value("user event"))
				.get("testResultAnnotationEvent").asObject().getString("eventText", ""));
		JsonObject annotations = apiV1(ws, 1, "getTestResultAnnotations", jobA).get("testResultAnnotations").asObject();
		assertEquals("Title", annotations.getString("annotationTitle", ""));
		assertEquals(1, annotations.get("testResultAnnotationEventArray").asArray().size());
		assertEquals(0, apiV1(ws, 1, "deleteTestResultAnnotationUserEvent", jobA, "eventId", Json.value(5)).get("testResultAnnotations").asObject()
				.get("testResultAnnotationEventArray").asArray().size());

		// The suspend marker lives in the job's out directory next to the statistics file. The
		// suspend flag creates the file and the resume flag removes it.
		File suspendFile = new File(statistics.getParentFile(), "GALNEMEX_Action_SuspendTest.txt");
		assertNoError(apiV1(ws, 1, "suspendResumeTestjob", jobA, "suspend", Json.value(true)));
		assertTrue(suspendFile.exists());
		assertNoError(apiV1(ws, 1, "suspendResumeTestjob", jobA, "suspend", Json.value(false)));
		assertFalse(suspendFile.exists());
		// A stop does not complete at once; waitForState polls for up to 60 s.
		assertNoError(apiV1(ws, 1, "stopTestjob", jobA));
		waitForState(ws, 1, jobA, "completed");

		// After the stop, the out directory lists the abort marker and at least one TestResult_
		// file.
		JsonArray filesInfo = apiV1(ws, 1, "getTestjobOutDirectoryFilesInfo", jobA).get("filesInfoArray").asArray();
		assertTrue(filesInfo.toString(), filesInfo.toString().contains("\"GALNEMEX_Action_AbortTest.txt\"") && filesInfo.toString().contains("\"TestResult_"));
		// users.out holds the job's console output, so SCRIPT's console.log of the first loop
		// appears as "loop 0".
		String usersOut = new String(Base64.getDecoder().decode(apiV1(ws, 1, "getFileOfTestjobOutDirectory", jobA, "fileName", Json.value("users.out"))
				.getString("fileContentB64", "")), StandardCharsets.UTF_8);
		assertTrue(usersOut, usersOut.contains("loop 0"));
		// A file name that points outside the out directory is refused with a generic error rather
		// than read.
		assertEquals("Invalid directory or file name", apiV1(ws, 1, "getFileOfTestjobOutDirectory", jobA, "fileName", Json.value("../x")).getString("genericErrorText", ""));
		// An id the agent does not know gives a generic error, not a closed connection.
		assertEquals("Invalid remote test job id", apiV1(ws, 1, "getTestjobOutDirectoryFilesInfo", 999999).getString("genericErrorText", ""));

		// A second job, because jobA is already completed and a kill needs a running job.
		long jobB = submit(ws, 1, "load test", 30, 100, 300);
		apiV1(ws, 1, "makeTestjobReadyToRun", jobB);
		startBehindTheCheck(1, jobB, null, -1);
		assertNoError(apiV1(ws, 1, "killTestjob", jobB));
		assertEquals("execution failed", apiV1(ws, 1, "getTestjobProperties", jobB).get("testjobProperties").asObject().getString("testjobState", ""));
		// A second kill on the failed job is refused by the same state check that refused the
		// early stop.
		assertEquals("Invalid action for test job state", apiV1(ws, 1, "killTestjob", jobB).getString("genericErrorText", ""));

		assertNoError(apiV1(ws, 1, "deleteTestjob", jobA));
		assertFalse(UserDirAndFileLib.getTestjobDirectoryById(agent, 1, jobA).exists());
		// This action takes an array of ids inside clusterMemberSpecificObject and answers with
		// the number of jobs it deleted, here only jobB.
		JsonObject deleted = ws.call(action(1, "deleteMultipleTestjobs").add("actionId", 2)
				.add("clusterMemberSpecificObject", new JsonObject().add("remoteTestjobIdsArray", new JsonArray().add(jobB))));
		assertEquals(1, deleted.getInt("numTestjobsDeletedSuccessful", -1));

		// a missing field, an unknown action and a wrong token each end the connection without an answer
		ws.send(action(1, "startTestjob").add("actionId", 3));
		// The start action has no clusterMemberSpecificObject. closedWithoutAnswer waits up to 10
		// s for the close and fails if any frame arrives first.
		assertTrue(ws.closedWithoutAnswer());
		// Fresh connections are needed here because the previous connection is already closed.
		assertTrue(new Ws(PATH + "WebSocketApiV1").sendAndClosed(action(1, "noSuchAction").add("actionId", 4)));
		assertTrue(new Ws(PATH + "WebSocketApiV1").sendAndClosed(action(1, "getTestjobProperties").add("actionId", 5).set("authToken", "wrong")));
	}

	/**
	 * User 2 runs one monitoring job through the message-id protocol, collects its finished
	 * message from the in-process executor, then checks the file cache and name checks.
	 */
	@Test
	public void webSocketMonitoringApi() throws Exception {
		// Without the auth cookie, the endpoint closes the connection before sending anything.
		assertTrue("no cookie", new Ws(PATH + "WebSocketMonitoringApi").closedWithoutAnswer());
		Ws ws = new Ws(PATH + "WebSocketMonitoringApi", "Cookie: authToken=" + TOKEN);
		// The first frame after a successful connect is the confirmation, which the test must
		// consume before its first call.
		assertEquals("connectionConfirmed", ws.next().getString("action", ""));

		// the script is given by its hash: not in the cache yet, so it is asked for and uploaded
		JsonArray files = jobFiles("monitoring", 10, 3, 200);
		// Index 2 is the job.js entry from jobFiles. It is replaced by a SHA-256 hex of SCRIPT
		// (UTF-8) and has no content, so the agent has to look the file up by hash.
		files.set(2, new JsonObject().add("fileName", "job.js").add("subdirectoryName", "Test_1").add("fileDataHash", DigestUtils.sha256Hex(SCRIPT)));
		// remoteTestjobId -1 asks for a new job; the answer carries its id and the file names the
		// cache could not supply.
		JsonObject submitted = ws.call(monitoring(2, "submitNewMonitoringTestjob", 1, -1).add("submitFilesArray", files));
		long job = submitted.getLong("remoteTestjobId", -1);
		assertEquals("job.js", submitted.get("fileCacheMissArray").asArray().get(0).asObject().getString("fileName", ""));
		assertNoError(ws.call(monitoring(2, "updateMonitoringTestjobFileCache", 2, job).add("updateCacheSubmitFilesArray",
				new JsonArray().add(file("job.js", "Test_1", SCRIPT)))));
		assertNoError(ws.call(monitoring(2, "makeMonitoringTestjobReadyToRun", 3, job)));
		// testjobFinishedMessageId 5 is the messageId the finished message will carry later; the
		// answer itself keeps messageId 4.
		JsonObject started = ws.call(monitoring(2, "startMonitoringTestjob", 4, job).add("testjobFinishedMessageId", 5));
		assertEquals(4, started.getLong("messageId", -1));
		assertEquals("Invalid test job signature", started.getString("genericErrorText", ""));

		LinkedBlockingDeque<JsonObject> finishedQueue = new LinkedBlockingDeque<>();
		// Passing the queue and 5 makes the executor post the finished message into finishedQueue
		// instead of over the WebSocket.
		startBehindTheCheck(2, job, finishedQueue, 5);
		// Waits up to 90 s: the job has a 10 s limit, 3 loops and 200 ms delays.
		JsonObject finished = finishedQueue.pollLast(90, TimeUnit.SECONDS);
		assertNotNull("no monitoringTestjobFinished", finished);
		assertEquals("monitoringTestjobFinished", finished.getString("action", ""));
		assertEquals(5, finished.getLong("messageId", -1));
		assertEquals("completed", finished.get("testjobProperties").asObject().getString("testjobState", ""));
		String outFiles = finished.get("testjobOutFilesArray").toString();
		assertTrue(outFiles, outFiles.contains("\"TestResult_") && outFiles.contains("\"users.out\"") && outFiles.contains("\"MonitoringApi.log\""));
		// The finished message lists result files but not the Data Collector port file.
		assertFalse(outFiles, outFiles.contains("\"DataCollector.port\""));

		// The same array still holds only the hash for job.js. No cache miss now shows the earlier
		// upload filled the cache, and the file is copied into the new job directory.
		JsonObject cached = ws.call(monitoring(2, "submitNewMonitoringTestjob", 6, -1).add("submitFilesArray", files));
		assertEquals(0, cached.get("fileCacheMissArray").asArray().size());
		long cachedJob = cached.getLong("remoteTestjobId", -1);
		assertTrue(new File(UserDirAndFileLib.getTestjobDirectoryById(agent, 2, cachedJob), "Test_1/job.js").exists());
		// A file name containing a slash is refused; the next call puts the slash in the
		// subdirectory name instead.
		assertTrue(ws.call(monitoring(2, "submitNewMonitoringTestjob", 7, -1).add("submitFilesArray", new JsonArray().add(file("a/b", "", ""))))
				.getString("genericErrorText", "").startsWith("Invalid file name"));
		assertTrue(ws.call(monitoring(2, "submitNewMonitoringTestjob", 7, -1).add("submitFilesArray", new JsonArray().add(file(".test.properties", "a/b", ""))))
				.getString("genericErrorText", "").startsWith("Invalid subdirectory name"));

		for (long deleteJob : new long[] { job, cachedJob }) {
			// waitForDeleteCompleted makes the answer come after removal, so the directory check
			// can follow at once.
			assertNoError(ws.call(monitoring(2, "deleteMonitoringTestjob", 8, deleteJob).add("waitForDeleteCompleted", true)));
			assertFalse(UserDirAndFileLib.getTestjobDirectoryById(agent, 2, deleteJob).exists());
		}
	}

	/**
	 * User 3 checks state events: one connection watches all jobs, a second watches one job and
	 * gets its current state as an old event.
	 */
	@Test
	public void webSocketMonitorTestjobStates() throws Exception {
		Ws states = new Ws(PATH + "WebSocketMonitorTestjobStates");
		// With remoteTestjobId -1 this connection gets events for the job submitted afterwards;
		// startMonitoring itself returns no answer frame, so send is used, not call.
		states.send(action(3, "startMonitoring").add("remoteTestjobId", -1));
		Ws api = new Ws(PATH + "WebSocketApiV1");
		// 10 s, one loop, no delay; this job is never started.
		long job = submit(api, 3, "load test", 10, 1, 0);
		assertEvent(states.next(), job, "submitted", false);
		apiV1(api, 3, "makeTestjobReadyToRun", job);
		assertEvent(states.next(), job, "ready to run", false);

		Ws oneJob = new Ws(PATH + "WebSocketMonitorTestjobStates");
		oneJob.send(action(3, "startMonitoring").add("remoteTestjobId", job).add("addTestjobProperties", true));
		// A connection opened after the change gets the current state at once, marked old and
		// carrying the job properties when asked.
		JsonObject oldEvent = oneJob.next();
		assertEvent(oldEvent, job, "ready to run", true);
		assertEquals("" + job, oldEvent.get("testjobProperties").asObject().getString("remoteTestjobId", ""));

		// callerOsTime lets the agent answer with osDeltaTime, the difference from its own clock.
		JsonObject outFiles = oneJob.call(action(3, "getTestjobOutFiles").add("remoteTestjobId", job).add("callerOsTime", System.currentTimeMillis()));
		assertNotNull(outFiles.get("osDeltaTime"));
		String names = outFiles.get("outFilesArray").toString();
		// The port file already exists once the job is ready to run.
		assertTrue(names, names.contains("\"DataCollector.port\""));
		assertTrue(new File(UserDirAndFileLib.getTestjobOutSubDirectory(agent.getMeasuringAgentProperties(), 3, job), "user_1_statistics.out").exists());
		// The statistics file is on disk, as the line above checks, yet names ending in
		// _statistics.out are left out of the list.
		assertFalse(names, names.contains("_statistics.out"));
		// An unknown job gives an empty list rather than an error.
		assertEquals(0, oneJob.call(action(3, "getTestjobOutFiles").add("remoteTestjobId", 999999)).get("outFilesArray").asArray().size());
		assertNoError(apiV1(api, 3, "deleteTestjob", job));
	}

	/**
	 * User 4 checks the test utility endpoint: CPU readings, a speed test and a refused token.
	 */
	@Test
	public void webSocketTestUtility() throws Exception {
		Ws ws = new Ws(PATH + "WebSocketTestUtility");
		// The first frame after startGetCPU must be a cpuUsage message with a value of 0 or more.
		ws.send(action(4, "startGetCPU"));
		JsonObject cpu = ws.next();
		assertEquals("cpuUsage", cpu.getString("messageType", ""));
		assertTrue(cpu.getInt("cpuUsage", -1) >= 0);
		ws.send(action(4, "startSpeedTest"));
		ws.send(action(4, "speedTestDataFromClient"));
		long speedFrames = 0;
		// Reads frames until speedTestCompleted and ignores every other type, such as later
		// cpuUsage frames; each server data frame must hold a 4096-character payload.
		for (JsonObject o = ws.next(); !o.getString("messageType", "").equals("speedTestCompleted"); o = ws.next()) {
			if (o.getString("messageType", "").equals("speedTestDataFromServer")) {
				assertEquals(4096, o.getString("speedTestPayload", "").length());
				speedFrames++;
			}
		}
		assertTrue(speedFrames > 0);
		// A wrong token closes this endpoint too, on a fresh connection.
		assertTrue(new Ws(PATH + "WebSocketTestUtility").sendAndClosed(action(4, "startGetCPU").set("authToken", "wrong")));
	}

	/**
	 * Browser pages: redirect without a session, login by form, then the pages and /BrowserApi
	 * with the session cookie.
	 */
	@Test
	public void browserPagesWithLogin() throws Exception {
		for (String page : new String[] { "/", "/connections", "/javaThreads", "/internal-log", "/about" }) {
			HttpsURLConnection c = http("GET", page, null, null);
			// Redirects are not followed (see http), so the 307 and its Location can be read
			// directly.
			assertEquals(page, 307, c.getResponseCode());
			assertTrue(c.getHeaderField("Location").endsWith("/login"));
		}
		assertTrue(read(http("GET", "/login", null, null)).contains("name=\"authToken\""));
		assertEquals("image/x-icon", http("GET", "/favicon.ico", null, null).getContentType());
		// A wrong form token is answered with 403; the right one with 303 to "/" and a session
		// cookie.
		assertEquals(403, http("POST", "/com/galnemex/measuringagent/htdocs/LoginWeblet", null, "authToken=wrong").getResponseCode());
		HttpsURLConnection login = http("POST", "/com/galnemex/measuringagent/htdocs/LoginWeblet", null, "authToken=" + TOKEN);
		assertEquals(303, login.getResponseCode());
		assertEquals("/", login.getHeaderField("Location"));
		// Keeps only name=value before the first ';', dropping cookie attributes, because that is
		// what goes back in the Cookie header.
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		assertTrue(cookie.startsWith("MeasuringAgentAuthSessionId="));
		for (String page : new String[] { "/", "/connections", "/javaThreads", "/internal-log", "/about" }) {
			assertTrue(page, read(http("GET", page, cookie, null)).contains("/com/galnemex/measuringagent/htdocs/product/pages.js"));
		}
		// The shared script refers to /BrowserApi, the endpoint the next lines call.
		assertTrue(read(http("GET", "/com/galnemex/measuringagent/htdocs/product/pages.js", cookie, null)).contains("/BrowserApi"));

		// Without the cookie, even a valid action closes the connection with no answer.
		assertTrue("no session", new Ws("/BrowserApi").sendAndClosed(new JsonObject().add("action", "getInternalLog")));
		Ws ws = new Ws("/BrowserApi", "Cookie: " + cookie);
		assertEquals("inbound", ws.call(new JsonObject().add("action", "getOutboundConnectionsThreads")).getString("measuringAgentNetConnectMode", ""));
		// The thread list holds the HTTP server's own thread name.
		assertTrue(ws.call(new JsonObject().add("action", "getAllCurrentJavaThreads")).get("threadListArray").toString().contains("\"QAHTTPd\""));
		assertTrue(ws.call(new JsonObject().add("action", "getInternalLog")).get("logLinesArray").toString().contains("Unique Agent ID = MA_"));
		JsonObject about = ws.call(new JsonObject().add("action", "getAboutMeasuringAgent"));
		assertEquals(agent.getUniqueAgentId(), about.getString("uniqueAgentId", ""));
		// The about answer repeats the properties file line by line, including the port chosen at
		// start.
		assertTrue(about.get("measuringAgentPropertiesFileLinesArray").toString().contains("HttpsPort=" + port));
	}

	/**
	 * Builds and uploads a plugin, runs it through the agent with input values, then runs it again
	 * set up to fail in deconstruct.
	 */
	@Test
	public void pluginTest() throws Exception {
		// Bundles three class files from the test class path into a jar; classBytes fails the test
		// if any of them is missing.
		File standIns = new File(dir, "plugin-standins.jar");
		try (JarOutputStream jar = new JarOutputStream(new java.io.FileOutputStream(standIns))) {
			for (String name : new String[] { "com/galnemex/tools/javatest/AbstractJavaTestPluginExecute.class",
					"com/galnemex/tools/javatest/AbstractJavaTestHttpPluginExecute.class", "com/galnemex/tools/lib/SourceCodeModifierPluginExecute.class" }) {
				jar.putNextEntry(new JarEntry(name));
				jar.write(classBytes(name));
			}
		}
		// Finds where the JSON library's classes were loaded from. Its bytes are read whole below,
		// so the location has to be a jar file, not a class directory.
		File minimalJson = new File(Json.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		JsonArray jars = new JsonArray().add(new JsonObject().add("fileName", "plugin-standins.jar").add("fileContentB64", b64(Files.readAllBytes(standIns.toPath()))))
				.add(new JsonObject().add("fileName", "minimal-json.jar").add("fileContentB64", b64(Files.readAllBytes(minimalJson.toPath()))));
		// The resource name of a nested class uses '$', for example
		// .../WebSocketApisTest$UpperCasePlugin.class.
		String pluginClass = UpperCasePlugin.class.getName().replace('.', '/') + ".class";

		Ws ws = new Ws(PATH + "HttpTestWizardPluginRemoteProcesslet");
		// Declares the plugin and its inputs per phase; execute gets "abc" and the number 42.
		JsonObject trigger = action(5, "triggerUploadTestPlugin").add("measuringAgentDescription", "test agent").add("pluginType", "normal-session-element")
				.add("pluginTitle", "Upper case").add("javaVersion", 11).add("javaClassName", UpperCasePlugin.class.getName())
				.add("initializeInputValuesArray", new JsonArray().add("a").add("b")).add("executeInputValuesArray", new JsonArray().add("abc").add(42))
				.add("deconstructInputValuesArray", new JsonArray()).add("httpRequestInputValuesArray", new JsonArray())
				.add("httpResponseInputValuesArray", new JsonArray()).add("resourceFilesArray", new JsonArray())
				.add("compiledPluginClassFileNamesArray", new JsonArray().add(pluginClass));
		// The trigger answer repeats the class file names the agent now expects to be uploaded.
		assertEquals(pluginClass, ws.call(trigger).get("compiledPluginClassFileNamesArray").asArray().get(0).asString());
		JsonObject upload = action(5, "uploadTestPluginFiles").add("uploadResourceFilesArray", jars)
				.add("uploadCompiledJavaClassesArray", new JsonArray().add(new JsonObject().add("fileName", pluginClass).add("fileContentB64", b64(classBytes(pluginClass)))));
		// The upload is answered with a frame whose action is triggerUploadTestPlugin.
		assertEquals("triggerUploadTestPlugin", ws.call(upload).getString("action", ""));
		JsonObject result = ws.call(action(5, "executePluginTest"));
		assertEquals(result.toString(), 0, result.getInt("exitCode", -1));
		// onInitialize joins ["a","b"] into "a|b"; onExecute maps ["abc","42"] to ["ABC","42"], so
		// 42 reaches the plugin as the string "42".
		assertEquals("[\"a|b\"]", result.get("initializeOutputValuesArray").toString());
		assertEquals("[\"ABC\",\"42\"]", result.get("executeOutputValuesArray").toString());
		assertTrue(new String(Base64.getDecoder().decode(result.getString("logOutputB64", "")), StandardCharsets.UTF_8).contains("Plug-in test passed"));

		// the plugin throws on deconstruct when it gets input values: exit code 1, its exception in the log
		ws.call(trigger.set("deconstructInputValuesArray", new JsonArray().add("x")));
		ws.call(upload);
		JsonObject failed = ws.call(action(5, "executePluginTest"));
		assertEquals(1, failed.getInt("exitCode", -1));
		// The failed run's answer has no executeOutputValuesArray, and its log holds the exception
		// message.
		assertNull(failed.get("executeOutputValuesArray"));
		assertTrue(new String(Base64.getDecoder().decode(failed.getString("logOutputB64", "")), StandardCharsets.UTF_8).contains("deconstruct rejected"));
	}

	/** The plugin the plugin test runs, in the plain contract of the stand-in AbstractJavaTestPluginExecute. */
	public static class UpperCasePlugin {
		public String[] onInitialize(String[] values) {
			// ["a","b"] gives ["a|b"]; an empty input gives one empty string.
			return new String[] { String.join("|", values) };
		}

		public String[] onExecute(String[] values) {
			String[] result = new String[values.length];
			// Same length as the input; toUpperCase uses the default locale.
			for (int i = 0; i < values.length; i++) {
				result[i] = values[i].toUpperCase();
			}
			return result;
		}

		public String[] onDeconstruct(String[] values) {
			// Any input value makes deconstruct throw; an empty array is returned as it is.
			if (values.length > 0) {
				throw new IllegalStateException("deconstruct rejected");
			}
			return values;
		}
	}

	// ---------------------------------------------------------------- helpers

	/** What startTestjob / startMonitoringTestjob do after the signature check. */
	private static void startBehindTheCheck(long userId, long remoteTestjobId, LinkedBlockingDeque<JsonObject> monitoringQueue, long finishedMessageId) throws Exception {
		TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(agent, userId, remoteTestjobId);
		// The Data Collector is started before the executor, which takes the properties read just
		// before.
		ApiV1.dataCollectorStartProtocol(agent, userId, remoteTestjobId);
		TestjobExecutor executor = new TestjobExecutor(userId, remoteTestjobId, testjobProperties,
				UserDirAndFileLib.getTestPropertiesOfTestjob(agent, userId, remoteTestjobId), agent);
		// Monitoring settings and the output queue are set before startTestjob is called.
		if (monitoringQueue != null) {
			executor.setMonitoringJobProperties(UserDirAndFileLib.getMonitoringJobProperties(agent, userId, remoteTestjobId));
			executor.setMonitoringOutputQueue(monitoringQueue, finishedMessageId);
		}
		executor.startTestjob();
		// The state is set and written after the start, so getTestjobProperties then reads
		// "running".
		testjobProperties.setProperty("testjobState", "running");
		testjobProperties.writeFile();
		if (monitoringQueue == null) {
			// Only API jobs report the change to the state monitor; monitoring jobs report through
			// the queue instead.
			agent.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);
		}
	}

	/**
	 * Builds the submit files: job properties, test properties and SCRIPT; duration, loops and
	 * delay feed the properties the script reads.
	 */
	private static JsonArray jobFiles(String testjobType, int duration, int loops, int delayMillis) {
		JsonArray files = new JsonArray()
				.add(file(".testjob.properties", "", String.join("\n", "testjobType=" + testjobType, "localTestjobId=7", "definedFromTestId=1",
						"definedFromTimeZoneId=UTC", "testjobConcurrentUsers=1", "testjobMaxTestDuration=" + duration, "testjobMaxLoopsPerUser=" + loops,
						"testjobDelayPerLoop=" + delayMillis, "testjobRampUpTime=0", "testjobSignature=" + b64(new byte[256]))))
				.add(file(".test.properties", "Test_1", String.join("\n", "visibleTestName=WebSocketApisTest", "scriptType=JavaScriptRhino",
						"executingScript=job.js", "jsonConfigObject={\"inputFileSettingsArray\":[]}")))
				.add(file("job.js", "Test_1", SCRIPT));
		// Only monitoring jobs get the extra file; its monitoringJobId 11 matches what
		// monitoring() sends.
		if (testjobType.equals("monitoring")) {
			files.add(file(".monitoringjob.properties", "", String.join("\n", "monitoringJobId=11", "definedFromMonitoringGroupId=1",
					"definedFromTestId=1", "testjobConcurrentUsers=1", "testjobMaxTestDuration=" + duration, "testjobMaxLoopsPerUser=" + loops)));
		}
		return files;
	}

	/**
	 * Submits with actionId 10 and an empty cluster files array, fails on an error answer, and
	 * returns the new job id (-1 if it is missing).
	 */
	private static long submit(Ws ws, long userId, String testjobType, int duration, int loops, int delayMillis) throws Exception {
		JsonObject o = ws.call(action(userId, "submitNewTestjob").add("actionId", 10).add("submitFilesArray", jobFiles(testjobType, duration, loops, delayMillis))
				.add("clusterMemberSpecificObject", new JsonObject().add("submitFilesArray", new JsonArray())));
		assertNoError(o);
		return o.getLong("remoteTestjobId", -1);
	}

	/** A WebSocketApiV1 action on one job, with further name/value pairs at top level. */
	private static JsonObject apiV1(Ws ws, long userId, String action, long remoteTestjobId, Object... nameValue) throws Exception {
		// actionId 20 is fixed and checked on the answer, so an answer meant for another request
		// fails the test.
		JsonObject o = action(userId, action).add("actionId", 20).add("clusterMemberSpecificObject", new JsonObject().add("remoteTestjobId", remoteTestjobId));
		for (int i = 0; i < nameValue.length; i += 2) {
			// Pairs are read two at a time: names must be Strings and values JsonValues. fileName
			// goes inside clusterMemberSpecificObject, everything else at top level; an odd count
			// throws ArrayIndexOutOfBoundsException.
			if (nameValue[i].equals("fileName")) {
				o.get("clusterMemberSpecificObject").asObject().add("fileName", (JsonValue) nameValue[i + 1]);
			} else {
				o.add((String) nameValue[i], (JsonValue) nameValue[i + 1]);
			}
		}
		JsonObject answer = ws.call(o);
		assertEquals(20, answer.getLong("actionId", -1));
		return answer;
	}

	/**
	 * Polls 120 × 500 ms = 60 s, then throws AssertionError.
	 */
	private static void waitForState(Ws ws, long userId, long remoteTestjobId, String state) throws Exception {
		for (int i = 0; i < 120; i++) {
			if (apiV1(ws, userId, "getTestjobProperties", remoteTestjobId).get("testjobProperties").asObject().getString("testjobState", "").equals(state)) {
				return;
			}
			Thread.sleep(500);
		}
		throw new AssertionError("job " + remoteTestjobId + " not " + state);
	}

	/**
	 * Monitoring group 1 and job 11 match .monitoringjob.properties from jobFiles.
	 */
	private static JsonObject monitoring(long userId, String action, long messageId, long remoteTestjobId) {
		return action(userId, action).add("messageId", messageId).add("monitoringGroupId", 1).add("monitoringJobId", 11).add("remoteTestjobId", remoteTestjobId);
	}

	private static void assertEvent(JsonObject event, long remoteTestjobId, String state, boolean isOldEvent) {
		assertEquals(event.toString(), "startMonitoring", event.getString("action", ""));
		assertEquals(remoteTestjobId, event.getLong("remoteTestjobId", -1));
		assertEquals(state, event.getString("testjobNewState", ""));
		// The default is the opposite of the expected value, so a missing isOldEvent always fails.
		assertEquals(isOldEvent, event.getBoolean("isOldEvent", !isOldEvent));
	}

	private static void assertNoError(JsonObject answer) {
		// A missing isError counts as an error.
		assertFalse(answer.toString(), answer.getBoolean("isError", true));
	}

	private static JsonObject action(long userId, String action) {
		return new JsonObject().add("userId", userId).add("action", action).add("authToken", TOKEN);
	}

	/**
	 * Content is encoded as UTF-8 then Base64, so an empty string gives an empty fileDataB64.
	 */
	private static JsonObject file(String name, String subdirectory, String content) {
		return new JsonObject().add("fileName", name).add("subdirectoryName", subdirectory).add("fileDataB64", b64(content.getBytes(StandardCharsets.UTF_8)));
	}

	private static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	private static byte[] classBytes(String resourceName) throws IOException {
		// Loaded through the test class loader by resource path; a missing resource fails the
		// assertion with its name.
		try (InputStream in = WebSocketApisTest.class.getClassLoader().getResourceAsStream(resourceName)) {
			assertNotNull(resourceName + " (stubs/java)", in);
			return in.readAllBytes();
		}
	}

	private static File write(File file, String... lines) throws IOException {
		// Lines are joined with '\n' and end with a trailing newline.
		FileUtils.writeStringToFile(file, String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
		return file;
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the OS pick a free port; the socket is closed before the agent binds
		// it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** HTTPS request to the agent trusting its self-signed certificate; redirects are not followed. */
	private static HttpsURLConnection http(String method, String path, String cookie, String form) throws Exception {
		// openConnection sends nothing yet; the request goes out when the body is written or the
		// response code is read.
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + path).openConnection();
		QAHTTPdTestServer.trustAll(c, "TLS");
		// Redirects must stay unfollowed so the tests can read 303/307 and Location.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		c.setRequestProperty("User-Agent", USER_AGENT);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		// With a form the body is written here and sent as a URL-encoded form; without one, GET
		// sends no body.
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		return c;
	}

	private static String read(HttpsURLConnection c) throws IOException {
		// Fails unless the status is 200, with the URL as the assertion message.
		assertEquals(c.getURL().toString(), 200, c.getResponseCode());
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(bout);
		}
		return bout.toString(StandardCharsets.UTF_8);
	}

	/** A TLS WebSocket connection to the agent (same user agent as the HTTP requests, as the session requires). */
	private static class Ws implements WebSocketClientListenerInterface {
		/**
		 * Filled by onText on the client thread and drained by next on the test thread.
		 */
		private final LinkedBlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
		/**
		 * Set by onClose on another thread; volatile so the polling loop in closedWithoutAnswer
		 * sees it.
		 */
		private volatile boolean closed = false;
		private final WebSocketClientContext context;

		/**
		 * Header fields are added before connect, since they go into the handshake.
		 */
		Ws(String path, String... headerFields) throws Exception {
			WebSocketClient client = new WebSocketClient("127.0.0.1", port, path, this);
			client.addHttpHeaderField("User-Agent: " + USER_AGENT);
			for (String headerField : headerFields) {
				client.addHttpHeaderField(headerField);
			}
			context = client.connect();
		}

		void send(JsonObject o) throws IOException {
			context.sendTextFrame(o.toString());
		}

		JsonObject next() throws InterruptedException {
			// Waits up to 90 s per frame and fails with "no answer" on timeout.
			JsonObject o = frames.poll(90, TimeUnit.SECONDS);
			assertNotNull("no answer", o);
			return o;
		}

		JsonObject call(JsonObject o) throws Exception {
			send(o);
			return next();
		}

		boolean closedWithoutAnswer() throws InterruptedException {
			// Waits up to 100 × 100 ms = 10 s; the return value tells whether the close came in
			// time.
			for (int i = 0; i < 100 && !closed; i++) {
				Thread.sleep(100);
			}
			// Any frame queued before the close fails the check.
			assertNull(frames.poll());
			return closed;
		}

		boolean sendAndClosed(JsonObject o) throws Exception {
			send(o);
			return closedWithoutAnswer();
		}

		@Override
		public void onText(WebSocketClientContext clientContext, String text, long receiveTimeMillis) {
			// Every text frame must be a JSON object; any other frame throws on the listener
			// thread and is not queued.
			frames.add(Json.parse(text).asObject());
		}

		@Override
		public void onClose(WebSocketClientContext clientContext) {
			closed = true;
		}
	}
}
