/*
 * Runs a cluster controller and two measuring agents, each in its own JVM, and drives the
 * controller end to end through its JSON /Api endpoint and its WebSocket processlets.
 * startPrograms writes copies of the settings files with free loopback ports into a temp directory
 * and spawns each program. The three Program objects are shared static state that every test
 * reaches through post, api and data. A cluster job is submitted and made ready, then started once
 * so that the members refuse it. runningJob then starts each member and the controller through
 * stdin commands. Monitor collects WebSocket pushes so tests can wait for state changes and
 * realtime statistics, and stopPrograms kills every process and removes the directory.
 */
package com.galnemex.measuringagent.clustercontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galnemex.measuringagent.AgentTestSupport;
import com.galnemex.tools.websocket.WebSocketClient;
import com.galnemex.tools.websocket.WebSocketClientContext;
import com.galnemex.tools.websocket.WebSocketClientListenerInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Cluster Controller with two Measuring Agents as members, each program in its own JVM started
 * through its start class (InProcessStarter) with the settings files of config/ on free loopback
 * ports. Member jobs run behind the job signature check (InProcessStarter "start"). Each test uses
 * its own user id.
 */
public class ClusterControllerTest
{
	/**
	 * api and Monitor.send put this token into every request; harmlessMistakes expects error code
	 * 18 when a different value is sent.
	 */
	private static final String TOKEN = "ccTestToken";
	/**
	 * Monitor appends a processlet name to this prefix to build the WebSocket path.
	 */
	private static final String API_PATH = "/com/galnemex/measuringagent/clustercontroller/api/";
	/**
	 * Each loop of a simulated user reads the next line of users.csv and of hosts.csv. When the
	 * user's first token is "bad", it records a sample error and a failed loop. Otherwise it
	 * records the elapsed time, appends a "user;host" line to lines_user_N.txt and counts a passed
	 * loop. The error text "line: bad,..." is what the realtime test later expects in
	 * measuredErrorDetail.
	 */
	private static final String SCRIPT = String.join("\n",
			"function declareStatistics(testContext, userNumber) {",
			"  Lib.declareSampleEventTimeChartStatistic(1, 'Read input line', 'Time [ms]', 'ms');",
			"}",
			"function executeTest(testContext, userNumber) {",
			"  var maxDuration = parseInt(testContext.testjobProperties.testjobMaxTestDuration);",
			"  while (!Lib.isTestJobStopTriggered() && Lib.getCurrentTestDuration() < maxDuration) {",
			"    Lib.waitSuspendResumeTestJob();",
			"    Lib.registerLoopStart();",
			"    var start = Date.now();",
			"    Lib.registerSampleStart(1);",
			"    var user = Lib.getInputFileNextLineTokens('users.csv');",
			"    var host = Lib.getInputFileNextLineTokens('hosts.csv');",
			"    Lib.sleep(20);",
			"    if (user[0] == 'bad') {",
			"      Lib.addSampleError(1, 'bad user line', 'error', 'input', 'line: ' + user.join(','), 'user ' + userNumber);",
			"      Lib.registerLoopFailed();",
			"    } else {",
			"      Lib.addSampleValue(1, Date.now() - start);",
			"      Lib.appendLineToOutputFile('lines_user_' + userNumber + '.txt', user.join(',') + ';' + host.join(','));",
			"      Lib.registerLoopPassed(Date.now() - start);",
			"    }",
			"    Lib.sleep(200);",
			"  }",
			"}", "");

	/**
	 * Holds one subdirectory per program (agent1, agent2, controller), each with its settings
	 * copies, data directories and program.out.
	 */
	private static File dir;
	/**
	 * Assigned by startPrograms; still null if startup failed before reaching it, which
	 * stopPrograms tolerates.
	 */
	private static Program agent1;
	private static Program agent2;
	private static Program controller;

	/**
	 * Both agents start before the controller. Each Program constructor returns only after its
	 * program prints "started <kind>", so all three are reachable before any test runs.
	 */
	@BeforeClass
	public static void startPrograms() throws Exception {
		dir = Files.createTempDirectory("clustercontroller").toFile();
		agent1 = startAgent("agent1");
		agent2 = startAgent("agent2");
		File controllerDir = new File(dir, "controller");
		// Only the port, the token and the three controller paths change; every other setting
		// comes from config/ClusterController.properties, and settings fails if any of these names
		// is missing there.
		Properties p = settings("config/ClusterController.properties", controllerDir, "HttpsPort", "" + freePort(), "AuthTokenValue", TOKEN,
				"ClusterControllerInternalDataDirectory", new File(controllerDir, "internal").getPath(),
				"ClusterControllerUsersDataRootDirectory", new File(controllerDir, "users").getPath(),
				"ClusterControllerLogFile", new File(controllerDir, "program.out").getPath());
		// The port is read back from the properties that were written, so Program holds exactly
		// the value the controller was configured with.
		controller = new Program("controller", "galnemexClusterControllerProperties", controllerDir, Integer.parseInt(p.getProperty("HttpsPort")));
	}

	@AfterClass
	public static void stopPrograms() throws Exception {
		// The controller is stopped first, then the agents; null entries are skipped so a partly
		// failed startup still kills what did start.
		for (Program program : new Program[] { controller, agent1, agent2 }) {
			if (program != null) {
				program.stop();
			}
		}
		// Removes the settings, job data and program.out logs of all three programs.
		FileUtils.deleteDirectory(dir);
	}

	/**
	 * Writes the DataCollector and MeasuringAgent settings into dir/name and spawns the agent. Its
	 * AuthTokenValue becomes name + "Token", e.g. "agent1Token", which member() later passes as
	 * agentAuthToken.
	 */
	private static Program startAgent(String name) throws Exception {
		File agentDir = new File(dir, name);
		int dataCollectorPort = freePort();
		// The data collector gets a range of 100 ports starting at the probed one, e.g. 50000 to
		// 50099.
		settings("config/DataCollector.properties", agentDir, "DataCollectorPortStartRange", "" + dataCollectorPort, "DataCollectorPortEndRange", "" + (dataCollectorPort + 99));
		// The agent and the Java processes it launches use the same Java runtime that runs the
		// tests.
		String java = System.getProperty("java.home") + "/bin/java";
		// Outbound connect mode with an empty controller host list; DataCollectorPropertiesPath
		// points at the copy written just above into the same directory.
		Properties p = settings("config/MeasuringAgent.properties", agentDir, "HttpsPort", "" + freePort(), "MeasuringAgentNetConnectMode", "outbound",
				"MeasuringAgentControllerHosts", "", "AuthTokenValue", name + "Token", "DataCollectorPropertiesPath", new File(agentDir, "DataCollector.properties").getPath(),
				"MeasuringAgentInternalDataDirectory", new File(agentDir, "internal").getPath(), "MeasuringAgentUsersDataRootDirectory", new File(agentDir, "users").getPath(),
				"DataCollectorProcessJavaPath", java, "OpenJDK11JavaPath", java, "DataCollectorProcessJavaXmx", "256m", "OpenJDK11JavaJobDefaultXmx", "256m");
		return new Program("agent", "galnemexMeasuringAgentProperties", agentDir, Integer.parseInt(p.getProperty("HttpsPort")));
	}

	/** Copies a settings file of config/ with the given values changed. */
	private static Properties settings(String configFile, File targetDir, String... nameValues) throws IOException {
		// Creates the program directory on first use; agents call this twice for the same
		// directory, which mkdirs allows.
		targetDir.mkdirs();
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(configFile)) {
			p.load(in);
		}
		// nameValues holds name,value pairs, so an odd count throws ArrayIndexOutOfBoundsException
		// on the last name. Asserting that each name already exists catches a misspelt key, which
		// would otherwise be added silently and ignored.
		for (int i = 0; i < nameValues.length; i += 2) {
			assertNotNull(configFile + " lacks " + nameValues[i], p.getProperty(nameValues[i]));
			p.setProperty(nameValues[i], nameValues[i + 1]);
		}
		// The copy keeps the source file name, e.g. config/MeasuringAgent.properties becomes
		// targetDir/MeasuringAgent.properties, which is the path Program passes with -D.
		// Properties.store rewrites the file, so the source's comments and key order are not kept.
		try (OutputStream out = Files.newOutputStream(new File(targetDir, new File(configFile).getName()).toPath())) {
			p.store(out, null);
		}
		// Callers read the chosen port back from the returned properties.
		return p;
	}

	/**
	 * Binding port 0 lets the OS pick an unused ephemeral port. The socket is closed before
	 * returning, so nothing listens there afterwards, which healthCheckOfMembers relies on for its
	 * unreachable member.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** An agent or the controller in its own JVM; its stdin takes InProcessStarter commands. */
	private static class Program {
		/**
		 * The child JVM; its stdout and stderr both go to out, which awaitLine polls.
		 */
		final Process process;
		final File out;
		/**
		 * The child's stdin, used by startJob to send starter commands as UTF-8 lines.
		 */
		final Writer in;
		/**
		 * The HTTPS port from the program's settings; /Api posts, WebSocket clients and cluster
		 * member entries connect here.
		 */
		final int port;

		Program(String kind, String propertiesName, File programDir, int port) throws Exception {
			this.port = port;
			out = new File(programDir, "program.out");
			// The file name has to match the one settings() wrote, so kind "agent" picks
			// MeasuringAgent.properties and any other kind the controller file.
			String settingsFile = kind.equals("agent") ? "MeasuringAgent.properties" : "ClusterController.properties";
			// target/classes comes ahead of the test classpath. The working directory is the
			// program directory, so relative paths inside the program resolve there. Errors are
			// merged into program.out, which is overwritten on each start.
			process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					new File("target/classes").getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"),
					"-D" + propertiesName + "=" + new File(programDir, settingsFile).getPath(), InProcessStarter.class.getName(), kind)
					.directory(programDir).redirectErrorStream(true).redirectOutput(out).start();
			in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
			// Blocks for up to 90 s until the starter prints "started agent" or "started
			// controller"; a process that exits first fails at once and reports its output.
			awaitLine("started " + kind);
		}

		/**
		 * The flush is needed because the writer buffers; without it the child would never see the
		 * command, and the wait for "running jobId" would run out.
		 */
		void startJob(long userId, long jobId) throws Exception {
			in.write("start " + userId + " " + jobId + "\n");
			in.flush();
			awaitLine("running " + jobId);
		}

		/**
		 * Matches whole lines only. Each poll rereads the full file and looks for a line equal to
		 * the argument, so "running 40" does not match "running 401". Polls every 100 ms and fails
		 * with the file content once the process is dead or 90 s have passed.
		 */
		void awaitLine(String line) throws Exception {
			long deadline = System.currentTimeMillis() + 90000;
			while (!FileUtils.readLines(out, StandardCharsets.UTF_8).contains(line)) {
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					throw new AssertionError("no line '" + line + "' in " + out + ":\n" + FileUtils.readFileToString(out, StandardCharsets.UTF_8));
				}
				Thread.sleep(100);
			}
		}

		/**
		 * Descendants, such as processes an agent launches for jobs, are killed before the program
		 * itself, while they are still listed as its descendants. Waits at most 20 s for the exit.
		 */
		void stop() throws InterruptedException {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly().waitFor(20, TimeUnit.SECONDS);
		}
	}

	/**
	 * Builds a JSON object from name,value pairs. A JsonValue is added as is, and a String or
	 * Boolean is wrapped. Any other value is cast to Number and stored as a long, so 2.9 becomes
	 * 2; other types throw ClassCastException.
	 */
	private static JsonObject o(Object... nameValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < nameValues.length; i += 2) {
			Object v = nameValues[i + 1];
			o.add((String) nameValues[i], v instanceof JsonValue ? (JsonValue) v : v instanceof String ? Json.value((String) v)
					: v instanceof Boolean ? Json.value((Boolean) v) : Json.value(((Number) v).longValue()));
		}
		return o;
	}

	/** POST /Api; returns the answer (null if not JSON) and the HTTP status in "httpStatus". */
	private static JsonObject post(String body, boolean magicValue) throws Exception {
		// The MagicValue header is sent only when asked for; harmlessMistakes shows that the
		// controller answers HTTP 400 without it.
		HttpsURLConnection c = AgentTestSupport.postJson("https://127.0.0.1:" + controller.port + "/Api", "TLS", body,
				magicValue ? Map.of("MagicValue", "safeguard") : Map.of());
		int status = c.getResponseCode();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Statuses of 400 and above are read from the error stream, so error answers still yield
		// their JSON body; a null stream leaves the text empty.
		try (InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			if (is != null) {
				is.transferTo(bout);
			}
		}
		String text = bout.toString(StandardCharsets.UTF_8);
		// Only text starting with "{" is parsed. Any other body, including an empty one, gives an
		// object that holds only httpStatus; e.g. a 400 with an HTML body gives
		// {"httpStatus":400}.
		return (text.startsWith("{") ? Json.parse(text).asObject() : new JsonObject()).add("httpStatus", status);
	}

	/** An /Api action of the user with the auth token; returns the whole answer. */
	private static JsonObject api(long userId, String action, Object... nameValues) throws Exception {
		// The caller's pairs come first, then userId, action and the shared TOKEN are appended.
		return post(o(nameValues).add("userId", userId).add("action", action).add("authToken", TOKEN).toString(), true);
	}

	/** An /Api action that must succeed; returns its data. */
	private static JsonObject data(long userId, String action, Object... nameValues) throws Exception {
		// An error answer has no "data", so the assertion fails with the whole answer in its
		// message.
		JsonObject answer = api(userId, action, nameValues);
		assertNotNull("no data: " + answer, answer.get("data"));
		return answer.get("data").asObject();
	}

	private static long errorCode(JsonObject answer) {
		// -1 stands for an answer without "error" as well as for an error without "code".
		return answer.get("error") == null ? -1 : answer.get("error").asObject().getLong("code", -1);
	}

	/**
	 * agentId is 10 + id, e.g. member 2 becomes agent 12, "Agent 2". Host and port point at the
	 * given Program, and the token must equal that agent's AuthTokenValue. loadFactor weights the
	 * loadFactor file split.
	 */
	private static JsonObject member(long id, Program agent, String token, int loadFactor) {
		return o("clusterMemberId", id, "userId", 1, "clusterNumber", 7, "agentId", 10 + id, "agentName", "Agent " + id, "agentHost", "127.0.0.1",
				"agentPort", agent.port, "agentAuthToken", token, "measuringAgentEnabled", true, "loadFactor", loadFactor);
	}

	/**
	 * Cluster 7, with member 1 on agent1 and member 2 on agent2; cluster(1, 3) gives member 2
	 * three times member 1's share under the loadFactor split.
	 */
	private static JsonObject cluster(int loadFactor1, int loadFactor2) {
		return o("clusterId", 7, "clusterMembersArray", new JsonArray().add(member(1, agent1, "agent1Token", loadFactor1)).add(member(2, agent2, "agent2Token", loadFactor2)));
	}

	/**
	 * An empty subdirectory puts the file at the job root; "Test_5" puts it into the test
	 * directory that definedFromTestId=5 refers to.
	 */
	private static JsonObject file(String name, String subdirectory, String content) {
		return o("fileName", name, "subdirectoryName", subdirectory, "fileDataB64", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)));
	}

	/** Submits the cluster job (2 users per member, users.csv split linear, hosts.csv by load factor 1:3); returns the data. */
	private static JsonObject submit(long userId, int durationSeconds) throws Exception {
		// The controller and both members get the same text, and only localTestjobId and the
		// cluster flags are appended per copy below. Each member runs 2 concurrent users. The
		// testjobSignature line is what the members check on start, and runningJob shows they
		// refuse it.
		String testjob = "testjobType=load test\ndefinedFromTestId=5\ndefinedFromTimeZoneId=UTC\ntestjobConcurrentUsers=2\ntestjobMaxTestDuration=" + durationSeconds
				+ "\ntestjobMaxLoopsPerUser=0\ntestjobDelayPerLoop=200\ntestjobRampUpTime=0\ntestjobSignature=" + Base64.getEncoder().encodeToString(new byte[256]) + "\n";
		// Both input files are read cyclically; only users.csv declares "#" as its comment tag.
		String inputFiles = new JsonObject().add("inputFileSettingsArray", new JsonArray()
				.add(o("fileName", "users.csv", "tokenDelimiter", ",", "commentTag", "#", "cyclicRead", true))
				.add(o("fileName", "hosts.csv", "tokenDelimiter", ",", "cyclicRead", true))).toString();
		StringBuilder users = new StringBuilder("# name,password\n");
		for (int i = 1; i <= 12; i++) {
			users.append(i == 5 || i == 11 ? "bad," + i : "user" + i + ",pw" + i).append('\n');
		}
		StringBuilder hosts = new StringBuilder();
		for (int i = 1; i <= 8; i++) {
			hosts.append("host").append(i).append('\n');
		}
		// The controller's copy gets localTestjobId 100 * userId, e.g. 400 for user 4, plus
		// isClusterControllerJobProperties.
		JsonArray files = new JsonArray()
				.add(file(".testjob.properties", "", testjob + "localTestjobId=" + (100 * userId) + "\nisClusterJob=true\nisClusterControllerJobProperties=true\n"))
				.add(file(".test.properties", "Test_5", "visibleTestName=ClusterTest\nscriptType=JavaScriptRhino\nexecutingScript=cluster.js\njsonConfigObject=" + inputFiles.replace("\\", "\\\\") + "\n"))
				.add(file("cluster.js", "Test_5", SCRIPT)).add(file("users.csv", "Test_5", users.toString())).add(file("hosts.csv", "Test_5", hosts.toString()));
		JsonArray memberTestjobs = new JsonArray();
		// Member m gets localTestjobId 100 * userId + m, e.g. 401 and 402 for user 4, which keeps
		// the three copies apart.
		for (int m = 1; m <= 2; m++) {
			memberTestjobs.add(o("clusterMemberId", m, "testjobPropertiesB64",
					Base64.getEncoder().encodeToString((testjob + "localTestjobId=" + (100 * userId + m) + "\nisClusterJob=true\n").getBytes(StandardCharsets.UTF_8))));
		}
		// users.csv is split linearly, skipping "#" lines, and hosts.csv by load factor with
		// cluster(1, 3). Its 12 user lines give 6 and 6; its 8 host lines give 8*1/4 = 2 and 8*3/4
		// = 6.
		JsonObject submitted = data(userId, "submitNewClusterJob", "measuringAgentClusterData", cluster(1, 3), "submitFilesArray", files,
				"clusterMembersTestjobPropertiesArray", memberTestjobs, "clusterJobSplitFileInfoArray", new JsonArray()
						.add(o("fileName", "users.csv", "lineComment", "#", "splitAlgorithm", "linear"))
						.add(o("fileName", "hosts.csv", "lineComment", "", "splitAlgorithm", "loadFactor")));
		// The caller fails unless both members accepted the job.
		assertEquals(2, submitted.get("clusterActionSummaryResult").asObject().getInt("numSuccessfulClusterMembers", -1));
		return submitted;
	}

	/**
	 * Finds the job id that the given member's agent assigned, taken from the successful member
	 * responses of submit; throws AssertionError when that member is not among them.
	 */
	private static long memberJobId(JsonObject submitted, long clusterMemberId) {
		for (JsonValue v : submitted.get("clusterActionSummaryResult").asObject().get("clusterMemberSuccessfulJsonResponseArray").asArray()) {
			if (v.asObject().getLong("clusterMemberId", -1) == clusterMemberId) {
				return v.asObject().get("jsonResponseObject").asObject().getLong("remoteTestjobId", -1);
			}
		}
		throw new AssertionError("member " + clusterMemberId + " not in " + submitted);
	}

	/** Submit, make ready, start (the members answer the signature error), then start behind the check. */
	private static long runningJob(long userId, int durationSeconds) throws Exception {
		// Submit, make ready and a start the members refuse, then each program is told to start
		// its job through stdin.
		JsonObject submitted = submit(userId, durationSeconds);
		long jobId = submitted.getLong("remoteTestjobId", -1);
		data(userId, "makeClusterJobReadyToRun", "remoteTestjobId", jobId);
		JsonObject started = api(userId, "startClusterJob", "remoteTestjobId", jobId);
		// The 103 answer carries the per-member summary. Both members must name the signature, so
		// the refusal comes from that check rather than from some other failure.
		assertEquals(103, errorCode(started));
		JsonArray memberErrors = started.get("error").asObject().get("clusterActionSummaryResult").asObject().get("clusterMemberErrorArray").asArray();
		assertEquals(2, memberErrors.size());
		for (JsonValue memberError : memberErrors) {
			assertTrue(memberError.toString(), memberError.asObject().getString("errorMessage", "").contains("signature"));
		}
		// Each startJob blocks until that program reports its job running: first both members with
		// the ids their agents assigned, then the controller with the cluster job id.
		agent1.startJob(userId, memberJobId(submitted, 1));
		agent2.startJob(userId, memberJobId(submitted, 2));
		controller.startJob(userId, jobId);
		return jobId;
	}

	/**
	 * Reads testjobState from the controller's job properties; it is empty when the key is absent.
	 */
	private static String state(long userId, long jobId) throws Exception {
		return data(userId, "getTestjobProperties", "remoteTestjobId", jobId).get("testjobProperties").asObject().getString("testjobState", "");
	}

	/**
	 * Polls every 500 ms and fails once 90 s have passed without reaching the state.
	 */
	private static void awaitState(long userId, long jobId, String state) throws Exception {
		long deadline = System.currentTimeMillis() + 90000;
		while (!state(userId, jobId).equals(state)) {
			assertTrue("cluster job " + jobId + " not " + state, System.currentTimeMillis() < deadline);
			Thread.sleep(500);
		}
	}

	/** A WebSocket client of a controller processlet keeping every JSON object received. */
	private static class Monitor implements WebSocketClientListenerInterface {
		/**
		 * Every object received, in arrival order and never cleared; waits scan the whole list, so
		 * an earlier push can satisfy a later wait.
		 */
		final List<JsonObject> received = new ArrayList<>();
		final long userId;
		final WebSocketClient client;
		final WebSocketClientContext context;

		/**
		 * connect opens the socket right away, but nothing is pushed until
		 * send("startMonitoring").
		 */
		Monitor(String processlet, long userId) throws Exception {
			this.userId = userId;
			client = new WebSocketClient("127.0.0.1", controller.port, API_PATH + processlet, this);
			context = client.connect();
		}

		/**
		 * Same request shape as api(), sent as a text frame; answers arrive later through onText,
		 * not as a return value.
		 */
		void send(String action, Object... nameValues) throws IOException {
			context.sendTextFrame(o(nameValues).add("userId", userId).add("action", action).add("authToken", TOKEN).toString());
		}

		/** Waits for an object received that matches. */
		JsonObject await(Predicate<JsonObject> match) throws InterruptedException {
			// 60 s deadline with 100 ms polls; returns the first match in arrival order. The lock
			// is held only while scanning, so onText can append during the sleep.
			long deadline = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < deadline) {
				synchronized (received) {
					for (JsonObject o : received) {
						if (match.test(o)) {
							return o;
						}
					}
				}
				Thread.sleep(100);
			}
			throw new AssertionError("nothing matching received: " + received);
		}

		/** Waits for a realtime push {"realtimeStatistic":{key:...}} that matches. */
		JsonObject awaitPush(String key, Predicate<JsonObject> match) throws InterruptedException {
			// Example: key "jobStateChanged" matches
			// {"realtimeStatistic":{"jobStateChanged":{"jobState":"currentlyRunning"}}} and
			// returns the inner {"jobState":...} object.
			return await(o -> o.get("realtimeStatistic") != null && o.get("realtimeStatistic").asObject().get(key) != null
					&& match.test(o.get("realtimeStatistic").asObject().get(key).asObject())).get("realtimeStatistic").asObject().get(key).asObject();
		}

		@Override
		public void onText(WebSocketClientContext clientContext, String text, long receiveTimeMillis) {
			synchronized (received) {
				// Each text frame has to be a JSON object, otherwise parse or asObject throws
				// inside the listener; both onText and await lock the list, so a scan never sees
				// it mid-change.
				received.add(Json.parse(text).asObject());
			}
		}

		/**
		 * Nothing to do on close; objects already received stay available to await.
		 */
		@Override
		public void onClose(WebSocketClientContext clientContext) {
		}
	}

	private static JsonObject summary(String testResultB64) {
		// Result files come back as base64; this decodes one and returns its summaryStatistic,
		// which holds the passed and failed sample counts.
		return Json.parse(new String(Base64.getDecoder().decode(testResultB64), StandardCharsets.UTF_8)).asObject().get("summaryStatistic").asObject();
	}

	@Test
	public void infoActions() throws Exception {
		// The same version string must also appear in the controller's log banner below.
		assertEquals("4.5.18", data(1, "getProductVersion").getString("productVersion", ""));
		// The programs run on the same machine as the test, so the controller's clock must be
		// within 60 s of the test's.
		assertTrue(Math.abs(data(1, "getSystemTime").getLong("systemTime", 0) - System.currentTimeMillis()) < 60000);
		assertTrue(data(1, "getControllerLog").get("logLinesArray").asArray().toString().contains("Cluster Controller V4.5.18"));
		JsonObject ping = data(1, "pingGetControllerInfo", "pingTimestamp", System.currentTimeMillis());
		// The ping echoes the caller's address and user id as the controller saw them.
		assertEquals("127.0.0.1", ping.getString("pingFromRemoteIp", ""));
		assertEquals(1, ping.getLong("pingFromRemoteUserId", -1));
	}

	@Test
	public void healthCheckOfMembers() throws Exception {
		// With both agents up, clusterActionResult lists both member ids, and each agent's answer
		// reports a sampling granularity of 1000 ms.
		JsonObject result = data(1, "pingClusterMembersHealthCheck", "measuringAgentClusterData", cluster(1, 1)).get("clusterActionResult").asObject();
		assertEquals("[1,2]", result.get("actionSuccessfulClusterMemberArray").toString());
		assertEquals(1000, result.get("jsonResponseClusterMemberArray").asArray().get(0).asObject().get("jsonResponseObject").asObject().getInt("samplingGranularityMillis", -1));

		// Member 3 points at a port that freePort just released, so connecting to it fails.
		JsonObject closedPort = member(3, agent1, "agent1Token", 1).set("agentPort", freePort());
		JsonObject connect = data(1, "pingClusterMembersHealthCheck", "measuringAgentClusterData",
				o("clusterId", 8, "clusterMembersArray", new JsonArray().add(member(1, agent1, "agent1Token", 1)).add(closedPort))).get("clusterConnectResult").asObject();
		// Once a member cannot be reached, the answer holds clusterConnectResult instead,
		// splitting the members into connected and failed.
		assertEquals("[1]", connect.get("connectSuccessfulClusterMemberArray").toString());
		assertEquals(3, connect.get("connectFailedClusterMemberArray").asArray().get(0).asObject().getLong("clusterMemberId", -1));
	}

	@Test
	public void submitSplitsInputFilesAndStartAnswersSignatureError() throws Exception {
		JsonObject submitted = submit(3, 10);
		long jobId = submitted.getLong("remoteTestjobId", -1);
		// Each agent stores its member job under its users data root, then the user directory,
		// then the job id it assigned.
		File job1 = new File(dir, "agent1/users/User_3/TestJobs/Testjob_" + memberJobId(submitted, 1) + "/Test_5");
		File job2 = new File(dir, "agent2/users/User_3/TestJobs/Testjob_" + memberJobId(submitted, 2) + "/Test_5");
		// linear: 12 lines without the comment line, 6 each; load factor 1:3: 8 lines, 2 and 6
		assertEquals(List.of("user1,pw1", "user2,pw2", "user3,pw3", "user4,pw4", "bad,5", "user6,pw6"), FileUtils.readLines(new File(job1, "users.csv"), StandardCharsets.UTF_8));
		assertEquals(6, FileUtils.readLines(new File(job2, "users.csv"), StandardCharsets.UTF_8).size());
		assertEquals(List.of("host1", "host2"), FileUtils.readLines(new File(job1, "hosts.csv"), StandardCharsets.UTF_8));
		assertEquals(List.of("host3", "host4", "host5", "host6", "host7", "host8"), FileUtils.readLines(new File(job2, "hosts.csv"), StandardCharsets.UTF_8));
		// Submitting alone leaves the cluster job in state "submitted".
		assertEquals("submitted", state(3, jobId));

		// Making ready succeeds on both members, yet start still answers 103 and the job stays
		// "ready to run".
		JsonObject ready = data(3, "makeClusterJobReadyToRun", "remoteTestjobId", jobId);
		assertEquals(2, ready.get("clusterActionSummaryResult").asObject().getInt("numSuccessfulClusterMembers", -1));
		assertEquals(103, errorCode(api(3, "startClusterJob", "remoteTestjobId", jobId)));
		assertEquals("ready to run", state(3, jobId));
		assertEquals(1, data(3, "getAllClusterJobsOfUser").get("testjobPropertiesArray").asArray().size());

		// Deleting the cluster job also removes the member job directories on both agents and
		// empties the user's job list.
		JsonObject deleted = data(3, "deleteMultipleClusterJobs", "remoteTestjobIdsArray", new JsonArray().add(jobId));
		assertEquals(1, deleted.getInt("numTestjobsDeletedSuccessful", -1));
		assertFalse(job1.getParentFile().exists());
		assertFalse(job2.getParentFile().exists());
		assertEquals(0, data(3, "getAllClusterJobsOfUser").get("testjobPropertiesArray").asArray().size());
	}

	@Test
	public void runningJobIsMonitoredAndTheMergedResultHoldsBothMembers() throws Exception {
		// Both monitors are opened and started before the job runs, so the "running" transition
		// cannot be missed.
		Monitor states = new Monitor("WebSocketMonitorClusterJobStates", 4);
		Monitor realtime = new Monitor("WebSocketMonitorRealtimeProcesslet", 4);
		states.send("startMonitoring");
		realtime.send("startMonitoring");
		long jobId = runningJob(4, 15);
		// The member state lists both members and the cluster job as running right after
		// runningJob returns.
		JsonObject members = data(4, "getClusterJobMembersState", "remoteTestjobId", jobId);
		assertEquals(2, members.get("currentClusterMembersArray").asArray().size());
		assertEquals("running", members.get("clusterTestjobProperties").asObject().getString("testjobState", ""));
		states.await(e -> e.getLong("remoteTestjobId", -1) == jobId && e.getString("testjobNewState", "").equals("running"));
		// The realtime processlet must report the job running, then a summary with nPS above 0,
		// and then 2 running cluster members.
		realtime.awaitPush("jobStateChanged", s -> s.getString("jobState", "").equals("currentlyRunning"));
		realtime.awaitPush("realtimeSummaryStatistic", s -> s.getInt("nPS", 0) > 0);
		realtime.await(o -> o.get("realtimeStatistic") != null && o.get("realtimeStatistic").asObject().getInt("numRunningClusterMembers", -1) == 2);

		// Each subscription or request gets one matching push, awaited below; no arrival order is
		// assumed, because awaits scan everything received.
		for (String subscribe : new String[] { "subscribeMeasuredAndFailedSamples", "subscribeOverviewStatistic", "subscribeAllMeasuredErrorList", "getClusterJobStatus", "getTestResultAnnotations" }) {
			realtime.send(subscribe, "remoteTestjobId", jobId);
		}
		realtime.send("subscribeRealtimeStatistic", "remoteTestjobId", jobId, "statisticId", 1);
		realtime.awaitPush("measuredAndFailedSamples", s -> s.getBoolean("initial", false));
		realtime.awaitPush("overviewStatistic", s -> s.getLong("remoteTestjobId", -1) == jobId);
		realtime.awaitPush("realtimeStatisticNSETSInitial", s -> s.getLong("statisticId", -1) == 1);
		assertEquals(2, realtime.awaitPush("clusterJobStatus", s -> true).get("clusterMemberStatusArray").asArray().size());
		realtime.awaitPush("testResultAnnotations", s -> true);
		// Takes the first non-empty incremental error list. Errors come only from bad user lines,
		// so the detail text starts with "line: bad,". eID, cmId and oeID are passed back to
		// address the error at the controller, at its member and by the member's own id.
		JsonObject error = realtime.awaitPush("allMeasuredErrorListIncrementalUpdate", s -> !s.get("measuredErrorArray").asArray().isEmpty())
				.get("measuredErrorArray").asArray().get(0).asObject();
		realtime.send("getMeasuredErrorDetail", "remoteTestjobId", jobId, "uniqueErrorId", error.getLong("eID", -1),
				"clusterMemberId", error.getLong("cmId", -1), "originalUniqueErrorId", error.getLong("oeID", -1));
		assertTrue(realtime.awaitPush("measuredErrorDetail", d -> d.getLong("eID", -2) == error.getLong("eID", -1)).getString("EL", "").startsWith("line: bad,"));

		// the completion monitor fetches the members' out files and merges their results
		JsonObject completed = states.await(e -> e.getLong("remoteTestjobId", -1) == jobId && e.getString("testjobNewState", "").equals("completed"));
		assertTrue(completed.getLong("numMeasuredErrors", -1) > 0);
		// The realtime processlet reports completion too, after the state monitor has seen
		// "completed".
		realtime.awaitPush("jobStateChanged", s -> s.getString("jobState", "").equals("runningCompleted"));
		// The merged result file gets a name built from "TestResult_" and the test name
		// ClusterTest.
		String resultFile = data(4, "getTestjobProperties", "remoteTestjobId", jobId).get("testjobProperties").asObject().getString("testjobResultFileName", "");
		assertTrue(resultFile, resultFile.startsWith("TestResult_ClusterTest_"));
		JsonObject info = data(4, "getClusterJobOutDirectoryFilesInfo", "remoteTestjobId", jobId);
		assertTrue(info.get("filesInfoArray").toString().contains(resultFile));
		// One out info entry per member, each naming the result file its own Data Collector wrote.
		assertEquals(2, info.get("clusterMembersOutInfoArray").asArray().size());
		long passed = 0;
		long failed = 0;
		for (JsonValue memberOut : info.get("clusterMembersOutInfoArray").asArray()) {
			// each member's result keeps the name its Data Collector gave it
			String memberResultFile = memberOut.toString().replaceAll(".*\"(TestResult_[^\"]*)\".*", "$1");
			// Each member's result file is fetched by its clusterMemberId, and each member must
			// have passed samples.
			JsonObject member = summary(data(4, "getFileOfClusterJobOutDirectory", "remoteTestjobId", jobId, "clusterMemberId",
					memberOut.asObject().get("clusterMemberData").asObject().getLong("clusterMemberId", -1), "fileName", memberResultFile).getString("fileContentB64", ""));
			assertTrue(member.getLong("numberOfPassedSamples", 0) > 0);
			passed += member.getLong("numberOfPassedSamples", 0);
			failed += member.getLong("numberOfFailedSamples", 0);
		}
		// clusterMemberId -1 reads the controller's own out directory; the merged counts must
		// equal the sums over both members.
		JsonObject merged = summary(data(4, "getFileOfClusterJobOutDirectory", "remoteTestjobId", jobId, "clusterMemberId", -1, "fileName", resultFile).getString("fileContentB64", ""));
		assertEquals(passed, merged.getLong("numberOfPassedSamples", -1));
		assertEquals(failed, merged.getLong("numberOfFailedSamples", -1));
		// lines_user_1.txt is the file that user 1 on member 2 appended to.
		String member2Lines = new String(Base64.getDecoder().decode(data(4, "getFileOfClusterJobOutDirectory", "remoteTestjobId", jobId,
				"clusterMemberId", 2, "fileName", "lines_user_1.txt").getString("fileContentB64", "")), StandardCharsets.UTF_8);
		// User 11 is left out of the pattern because "bad,11" lines are errors and never written.
		// Cyclic reading repeats the member's 6 user lines and 6 host lines, so every line must
		// stay within them.
		for (String line : member2Lines.split("\n")) {
			// member 2 has users 7 to 12 and hosts 3 to 8
			assertTrue(line, line.matches("user(7|8|9|10|12),pw\\d+;host[3-8]"));
		}

		// The same out files are also requested over the states WebSocket, and the answer is
		// recognized by its action name.
		states.send("getClusterJobOutFiles", "remoteTestjobId", jobId, "addTestjobProperties", true);
		JsonObject outFiles = states.await(r -> r.getString("action", "").equals("getClusterJobOutFiles"));
		assertTrue(outFiles.get("clusterJobOutFilesArray").toString().contains(resultFile));
		assertEquals(2, outFiles.get("currentClusterMembersArray").asArray().size());
		// Both sockets are closed with code 1000, normal closure, before the job is deleted.
		states.client.disconnect(1000);
		realtime.client.disconnect(1000);

		// After deletion the job id is unknown, so getTestjobProperties answers error code 9.
		data(4, "deleteClusterJob", "remoteTestjobId", jobId);
		assertEquals(9, errorCode(api(4, "getTestjobProperties", "remoteTestjobId", jobId)));
	}

	@Test
	public void annotationsSuspendResumeStopAndKillOnRunningJobs() throws Exception {
		// Two 120 s jobs for user 5, so both are still running throughout the steps below.
		long stopJobId = runningJob(5, 120);
		long killJobId = runningJob(5, 120);
		data(5, "setClusterJobAnnotation", "remoteTestjobId", stopJobId, "annotationTitle", "Title", "annotationColor", "#ff0000", "annotationText", "Text");
		// Event ids count from 1 per job; deleting id 1 leaves only "second".
		assertEquals(1, data(5, "addClusterJobAnnotationUserEvent", "remoteTestjobId", stopJobId, "eventText", "first").get("testResultAnnotationEvent").asObject().getInt("eventId", -1));
		assertEquals(2, data(5, "addClusterJobAnnotationUserEvent", "remoteTestjobId", stopJobId, "eventText", "second").get("testResultAnnotationEvent").asObject().getInt("eventId", -1));
		JsonObject annotations = data(5, "deleteClusterJobAnnotationUserEvent", "remoteTestjobId", stopJobId, "eventId", 1).get("testResultAnnotations").asObject();
		assertEquals("Title", annotations.getString("annotationTitle", ""));
		assertEquals(1, annotations.get("testResultAnnotationEventArray").asArray().size());

		// Suspend, then resume; each must succeed on both members, and each adds an annotation
		// event that is checked below.
		for (boolean suspend : new boolean[] { true, false }) {
			assertEquals(2, data(5, "suspendResumeClusterJob", "remoteTestjobId", stopJobId, "suspend", suspend).get("clusterActionSummaryResult").asObject().getInt("numSuccessfulClusterMembers", -1));
		}
		String events = data(5, "getClusterJobAnnotations", "remoteTestjobId", stopJobId).get("testResultAnnotations").asObject().get("testResultAnnotationEventArray").toString();
		assertTrue(events, events.contains("Suspend Job triggered") && events.contains("Resume Job triggered") && events.contains("second"));

		// Stop lets the job finish with a result file, while kill ends the other job as "execution
		// failed", seen at once without polling.
		assertEquals(2, data(5, "stopClusterJob", "remoteTestjobId", stopJobId).get("clusterActionSummaryResult").asObject().getInt("numSuccessfulClusterMembers", -1));
		assertEquals(2, data(5, "killClusterJob", "remoteTestjobId", killJobId).get("clusterActionSummaryResult").asObject().getInt("numSuccessfulClusterMembers", -1));
		assertEquals("execution failed", state(5, killJobId));
		// Completing a stopped job takes time, hence the poll.
		awaitState(5, stopJobId, "completed");
		assertTrue(data(5, "getTestjobProperties", "remoteTestjobId", stopJobId).get("testjobProperties").asObject().getString("testjobResultFileName", "").startsWith("TestResult_"));
	}

	@Test
	public void membersKilledAtTheirAgentsEndTheClusterJobAsExecutionFailed() throws Exception {
		// The state monitor starts before the job, so the later "execution failed" push is
		// recorded.
		Monitor states = new Monitor("WebSocketMonitorClusterJobStates", 6);
		states.send("startMonitoring");
		long jobId = runningJob(6, 120);
		Program[] agents = { agent1, agent2 };
		// For each member, the job id its agent knows (a string in the member's properties) is
		// sent straight to that agent.
		for (JsonValue member : data(6, "getClusterJobMembersState", "remoteTestjobId", jobId).get("currentClusterMembersArray").asArray()) {
			int clusterMemberId = member.asObject().getInt("clusterMemberId", -1);
			String memberJobId = member.asObject().get("clusterMemberTestjobProperties").asObject().getString("remoteTestjobId", "");
			// The kill bypasses the controller: it uses the agent's own token, its /ApiV1 endpoint
			// and the V1MagicValue header, and clusterMemberId 1 or 2 picks the agent.
			String kill = o("userId", 6, "action", "killTestjob", "authToken", "agent" + clusterMemberId + "Token", "remoteTestjobId", Long.parseLong(memberJobId)).toString();
			assertEquals(200, AgentTestSupport.postJson("https://127.0.0.1:" + agents[clusterMemberId - 1].port + "/ApiV1", "TLS", kill, Map.of("V1MagicValue", "safeguardV1")).getResponseCode());
		}
		// The controller notices that its members were killed and publishes "execution failed" for
		// the cluster job.
		states.await(e -> e.getLong("remoteTestjobId", -1) == jobId && e.getString("testjobNewState", "").equals("execution failed"));
		states.client.disconnect(1000);
	}

	@Test
	public void harmlessMistakes() throws Exception {
		// A correct request sent without the MagicValue header is answered with HTTP 400.
		String request = o("userId", 6, "action", "getProductVersion", "authToken", TOKEN).toString();
		assertEquals(400, post(request, false).getInt("httpStatus", -1));
		// An unknown action answers 1, and a wrong auth token answers 18.
		assertEquals(1, errorCode(api(6, "noSuchAction")));
		assertEquals(18, errorCode(post(o("userId", 6, "action", "getProductVersion", "authToken", "wrong").toString(), true)));
		// Job id 999 was never submitted; each of these actions answers 9 for it.
		for (String action : new String[] { "startClusterJob", "getTestjobProperties", "getClusterJobMembersState", "getClusterJobOutDirectoryFilesInfo", "deleteClusterJob" }) {
			assertEquals(action, 9, errorCode(api(6, action, "remoteTestjobId", 999)));
		}
		assertEquals(9, errorCode(api(6, "getFileOfClusterJobOutDirectory", "remoteTestjobId", 999, "clusterMemberId", -1, "fileName", "a.txt")));

		// A job that was submitted but never made ready answers 104 to both start and stop.
		long jobId = submit(6, 10).getLong("remoteTestjobId", -1);
		assertEquals(104, errorCode(api(6, "startClusterJob", "remoteTestjobId", jobId)));
		assertEquals(104, errorCode(api(6, "stopClusterJob", "remoteTestjobId", jobId)));
		// A fileName that climbs out of the out directory with ".." answers 2.
		assertEquals(2, errorCode(api(6, "getFileOfClusterJobOutDirectory", "remoteTestjobId", jobId, "clusterMemberId", -1, "fileName", "../.testjob.properties")));

		// With every member disabled, the health check answers 100.
		JsonObject noneActive = cluster(1, 1);
		for (JsonValue m : noneActive.get("clusterMembersArray").asArray()) {
			m.asObject().set("measuringAgentEnabled", false);
		}
		assertEquals(100, errorCode(api(6, "pingClusterMembersHealthCheck", "measuringAgentClusterData", noneActive)));
		// Load factors 0 and 0, and -1 and 1, are each answered with 102 even though all the other
		// arrays are empty.
		for (JsonObject invalid : new JsonObject[] { cluster(0, 0), cluster(-1, 1) }) {
			assertEquals(102, errorCode(api(6, "submitNewClusterJob", "measuringAgentClusterData", invalid, "clusterJobSplitFileInfoArray", new JsonArray(),
					"clusterMembersTestjobPropertiesArray", new JsonArray(), "submitFilesArray", new JsonArray())));
		}
		// Removes the job this test submitted.
		data(6, "deleteClusterJob", "remoteTestjobId", jobId);
	}
}
