/*
 * Starts one Measuring Agent for the whole class, with property files written into a temporary
 * directory, plus a loopback HTTP server that answers every request with "hello" and counts the
 * requests. Most tests submit a job with submit, which posts the files to /ApiV1 and makes the job
 * ready, then start it with startTestjob. They then poll with waitForEnd until the job state and
 * the Data Collector state file show the end, and read the result JSON and users.out from the
 * job's out directory. Tests mostly use their own user id, so their job trees under
 * users/User_<id> stay apart. stopAll kills every process still recorded for any job and deletes
 * the tree.
 */
package com.galnemex.measuringagent.product;

import static com.galnemex.measuringagent.AgentTestSupport.startTestjob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.galnemex.measuringagent.AgentTestSupport;
import com.galnemex.measuringagent.datacollector.internalapi.client.DataCollectorConnectData;
import com.galnemex.measuringagent.datacollector.internalapi.client.DataCollectorConnection;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.internal.OSUserProcessSanityMap;
import com.galnemex.measuringagent.internal.OSUserProcessSanityMapEntry;
import com.galnemex.measuringagent.userapi.ApiV1;
import com.galnemex.selenium.mainrunner.JUnit4MainRunner;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.tools.javatest.AbstractJUnitTest;
import com.galnemex.tools.javatest.AbstractJavaTest;
import com.galnemex.tools.javatest.AbstractJavaTestPluginSessionFailedException;
import com.galnemex.tools.websocket.WebSocketClient;
import com.galnemex.tools.websocket.WebSocketClientContext;
import com.galnemex.tools.websocket.WebSocketClientListenerInterface;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test jobs of every script type on a Measuring Agent started in this JVM by its start class. Each job is submitted and
 * made ready through /ApiV1; its start through the API ends in the job signature error, so the tests do what the start
 * action does after the check (Data Collector startProtocol, TestjobExecutor, state "running") and follow the job to
 * its result file and final state. Scripts send HTTP requests to a server in this JVM, never to the agent: requests the
 * agent refuses put 127.0.0.1 on its IP blacklist.
 */
public class TestjobExecutionTest {

	/**
	 * Sent as authToken in every API and monitor call; it must match AuthTokenValue in the agent
	 * properties.
	 */
	private static final String TOKEN = "execTestToken";
	/**
	 * Test property for users.csv: ';' splits tokens, lines starting with '#' are skipped and
	 * reading wraps around, which the expected data lines in the Rhino API test depend on.
	 */
	private static final String JS_CONFIG = "jsonConfigObject={\"inputFileSettingsArray\":[{\"fileName\":\"users.csv\",\"tokenDelimiter\":\";\",\"commentTag\":\"#\","
			+ "\"cyclicRead\":true,\"randomizeLines\":false,\"trimValues\":true,\"removeDoubleQuotes\":false}]}";
	/** The script API: statistics of each type, errors, loops, shared map, files, input file, HTTP, TCP, TLS, DNS, OS process. */
	private static final String API_SCRIPT = """
			function declareStatistics(c, u) { Lib.declareSampleEventTimeChartStatistic(1, 'GET', 'ms', 'ms');
			 Lib.declareCumulativeCounterLongStatistic(2, 'Bytes', 'bytes'); Lib.declareThroughputTimeChartStatistic(3, 'Rate', 'req/s', 'req');
			 Lib.declareAverageAndCurrentValueStatistic(4, 'Loop', 'no'); Lib.declareEfficiencyRatioPercentStatistic(5, 'Hits', '%'); }
			function executeTest(c, u) { var port = parseInt(Lib.readFileToStringFromTestDirectory('port.txt'));
			 var url = ParseURL.newInstance('http://127.0.0.1:' + port + '/page'); Lib.sharedUserMapSet('user' + u, 'x'); var client = HTTPClient.newInstance();
			 for (var loop = 1; loop <= parseInt(c.testjobProperties.testjobMaxLoopsPerUser); loop++) {
			  Lib.waitSuspendResumeTestJob(); Lib.registerLoopStart(); var t = Date.now(); var name = Lib.getInputFileNextLineTokens('users.csv')[0];
			  Lib.registerSampleStart(1); var req = client.newRequest('GET', 'http://' + url.getHost() + ':' + url.getPort() + '/page?user=' + name);
			  var res = client.sendSyncRequest(req);
			  if (!req.hasErrorException() && !(u == 2 && loop == 2)) { Lib.addSampleValue(1, Date.now() - t); Lib.addCounterLong(2, res.getTotalResponseSize());
			   Lib.addThroughputDelta(3, 1.0); Lib.addAverageDeltaAndCurrentValue(4, loop); Lib.addEfficiencyRatioDelta(5, 1, 0); Lib.registerLoopPassed(Date.now() - t); }
			  else { Lib.addSampleError(1, 'GET failed', 'error', 'HTTP', 'user ' + name, 'loop ' + loop); Lib.addEfficiencyRatioDelta(5, 0, 1); Lib.registerLoopFailed(); }
			  Lib.appendLineToOutputFile('user_' + u + '_data.txt', name + ' ' + res.getHttpStatusCode()); }
			 HTTPClient.close(client); var tcp = TcpPortTest.newInstance('127.0.0.1', port); console.log('tcp ' + tcp.testConnection());
			 var ssl = SslPortTest.newInstance('127.0.0.1', parseInt(Lib.readFileToStringFromTestDirectory('tls.txt')));
			 console.log('ssl ' + ssl.testConnection() + ' ' + ssl.getCertificateChainArray().get(0).asObject().getString('subjectCommonName', ''));
			 var dns = DnsResolveTest.newInstance('127.0.0.1'); console.log('dns ' + dns.resolveRecordTypeA('host.test') + ' log ' + dns.getResolveLog().size());
			 var p = OsProcess.newInstance(['/bin/echo', 'hello', 'user' + u]); p.setCollectStdout(); p.start(); p.waitFor();
			 console.log('process ' + p.exitCode() + ' ' + p.getStdoutLines()[0] + ', shared ' + Lib.sharedUserMapKeys().size());
			 if (u == 1) Lib.addTestResultAnnotationExecEvent(-1, 'user 1 done'); Lib.addError(-1, 'plain', 'warning', 'check', 'log', 'ctx'); }
			""";
	/** Loops until the job is stopped or its duration is over; loop 2 of user 2 fails. */
	private static final String LOOP_SCRIPT = """
			function declareStatistics(c, u) { Lib.declareSampleEventTimeChartStatistic(1, 'Step', 'ms', 'ms'); }
			function executeTest(c, u) { for (var loop = 1; loop <= parseInt(c.testjobProperties.testjobMaxLoopsPerUser); loop++) {
			  if (Lib.isTestJobStopTriggered() || Lib.getCurrentTestDuration() >= parseInt(c.testjobProperties.testjobMaxTestDuration)) break;
			  Lib.waitSuspendResumeTestJob(); Lib.registerLoopStart(); Lib.registerSampleStart(1); Lib.sleep(200);
			  if (u == 2 && loop == 2) { Lib.addSampleError(1, 'step failed', 'error', 'test', 'log', 'loop ' + loop); Lib.registerLoopFailed(); }
			  else { Lib.addSampleValue(1, 200); Lib.registerLoopPassed(200); } Lib.sleep(parseInt(c.testjobProperties.testjobDelayPerLoop)); } }
			""";
	/** A PowerShellCore6 job for the pwsh stand-in, which runs it with /bin/sh; loop 2 of user 2 fails. */
	private static final String SHELL_SCRIPT = """
			while [ $# -gt 0 ]; do case $1 in -inputUserNo) u=$2;; -inputMaxLoops) n=$2;; -dataOutDirectory) o=$2;; esac; shift; done
			j() { printf '{"subject":"%s","timestamp":%s%s}\\n' "$1" "$(date +%s%3N)" "$2" >> $o/user_${u}_statistics.out; }
			j declare-statistic ',"statistic-id":1,"statistic-type":"sample-event-time-chart","add-to-summary-statistic":true'
			j register-execute-start; i=1
			while [ $i -le $n ]; do j register-loop-start
			 if [ $u$i = 22 ]; then j add-sample-error ',"statistic-id":1,"error-subject":"step failed","error-severity":"error"'; j register-loop-failed
			 else j add-sample-long ',"statistic-id":1,"value":5'; j register-loop-passed ',"loop-time":5'; fi
			 echo "user $u loop $i"; i=$((i + 1)); done
			j register-execute-end
			""";

	/**
	 * Temporary root holding the stub, the property files and the agent's users and internal data
	 * directories.
	 */
	private static File dir;
	/**
	 * HTTPS port of the agent; the API, the monitor WebSocket and the SslPortTest in API_SCRIPT
	 * all use it.
	 */
	private static int port;
	private static MeasuringAgentContext agent;
	private static HttpServer target;
	/**
	 * Counts every request the target server answers, over all tests; the Rhino API test expects
	 * exactly its own six.
	 */
	private static final AtomicInteger targetRequests = new AtomicInteger();

	@BeforeClass
	public static void startAgent() throws Exception {
		dir = Files.createTempDirectory("testjobexecution").toFile();
		// Binding port 0 yields a free port, which is closed again so the agent can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		target.createContext("/", exchange -> {
			targetRequests.incrementAndGet();
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("hello".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		target.start();
		File pwsh = new File(dir, "pwsh");
		// PowerShellCore6Path below points at this copy, so it must be executable.
		FileUtils.copyFile(new File("stubs/pwsh"), pwsh);
		assertTrue(pwsh.setExecutable(true));
		// Math.random() * 40000 cast to int gives 0 to 39999, so the range starts between 20000
		// and 59999 and spans 100 ports; a start of 31234 gives 31234 to 31333.
		int collectorPorts = 20000 + (int) (Math.random() * 40000);
		String java = System.getProperty("java.home") + "/bin/java";
		File collectorProperties = write(new File(dir, "DataCollector.properties"), "LogLevel=warn", "DataCollectorPortStartRange=" + collectorPorts,
				"DataCollectorPortEndRange=" + (collectorPorts + 99), "MaxWebSocketConnectTimeSeconds=86400", "MaxInboundWebSocketTrafficPerConnection=1073741824",
				"MaxInboundWebSocketPayloadPerFrame=268435456", "MaxInboundWebSocketFramesPerIPTimeFrame=10", "MaxInboundWebSocketFramesPerIPLimit=100000",
				"MaxLifeTimeMinutes=30", "RealtimeStatisticsSamplingGranularityMillis=1000");
		// The Java paths all point at the running JVM, so both OpenJDK job types run on it.
		// DebugDisplay and SeleniumChromeDriverPath are the values the Selenium job is expected to
		// print. The -1 limits leave users per job and job duration unbounded.
		File properties = write(new File(dir, "MeasuringAgent.properties"), "HttpsCertificateCN=localhost", "HttpsCertificateIP=127.0.0.1", "HttpsPort=" + port,
				"LogLevel=warn", "MaxWebSocketConnectTimeSeconds=86400", "MaxInboundWebSocketTrafficPerConnection=10737418240",
				"MaxInboundWebSocketPayloadPerFrame=536870912", "MaxInboundWebSocketFramesPerIPTimeFrame=10", "MaxInboundWebSocketFramesPerIPLimit=1000000",
				"DataCollectorPropertiesPath=" + collectorProperties, "MeasuringAgentInternalDataDirectory=" + new File(dir, "internal"),
				"MeasuringAgentUsersDataRootDirectory=" + new File(dir, "users"), "MeasuringAgentNetConnectMode=outbound", "MeasuringAgentControllerHosts=",
				"AuthTokenEnabled=true", "AuthTokenValue=" + TOKEN, "LimitMaxUsersPerJob=-1", "LimitMaxJobDurationSeconds=-1", "SeleniumTestJobsEnabled=true",
				"SeleniumWebBrowserTypesSupported=Chrome", "SeleniumLimitMaxUsersPerJob=-1", "SeleniumChromeDriverPath=/usr/bin/chromedriver",
				"VirtualDisplayPerRemoteUserIdEnabled=false", "DebugDisplay=:77", "LocalJavaScriptProcessorEnabled=false", "DataCollectorProcessJavaPath=" + java,
				"DataCollectorProcessJavaXmx=256m", "PowerShellCore6Path=" + pwsh, "OpenJDK8JavaPath=" + java, "OpenJDK8JavaJobDefaultXmx=256m",
				"OpenJDK11JavaPath=" + java, "OpenJDK11JavaJobDefaultXmx=256m");
		agent = AgentTestSupport.startAgent(properties, port, "TestjobExecutionTestAgent");
	}

	@AfterClass
	public static void stopAll() throws Exception {
		target.stop(0);
		// users is null if the agent never created the directory, which leaves nothing to stop.
		File[] users = new File(dir, "users").listFiles();
		for (File user : users == null ? new File[0] : users) {
			for (File job : new File(user, "TestJobs").listFiles()) {
				// substring(5) strips "User_" and substring(8) strips "Testjob_", giving the
				// numeric ids; every recorded PID is killed forcibly and the Data Collector
				// stopped before the directory is deleted.
				long userId = Long.parseLong(user.getName().substring(5));
				long jobId = Long.parseLong(job.getName().substring(8));
				agent.getOsUserProcessSanityMap().getAllPidsOfRemoteTestjobId(userId, jobId).forEach(pid -> ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly));
				ApiV1.stopDataCollectorOSProcess(agent, userId, jobId);
			}
		}
		FileUtils.deleteDirectory(dir);
	}

	@Test
	public void javaScriptRhinoJobUsesTheScriptApi() throws Exception {
		// Two users, three loops each, no delay, one second of ramp-up. port.txt gives the script
		// the target server's port, and tls.txt gives it the agent's HTTPS port for the TLS test,
		// whose certificate CN is localhost.
		long job = submit(1, 2, 3, 0, 1, "JavaScriptRhino", "api.js", JS_CONFIG, "api.js", API_SCRIPT, "users.csv", "name\n# comment\nalice\nbob\n",
				"port.txt", "" + target.getAddress().getPort(), "tls.txt", "" + port);
		startTestjob(agent, 1, job);
		assertEquals("completed", waitForEnd(1, job));
		JsonObject result = result(1, job);
		// 2 users × 3 loops = 6 loops, and the script counts loop 2 of user 2 as failed, giving 5
		// passed and 1 failed. Each user adds one warning through addError, so there are 2
		// warnings.
		assertSummary(result, "numberOfPassedSamples", 5, "numberOfFailedSamples", 1, "numberOfPassedLoops", 5, "numberOfFailedLoops", 1,
				"numErrorsSeverityError", 1, "numErrorsSeverityWarning", 2);
		// Every loop sends its GET, the failed one included, so the target sees 6 requests.
		assertEquals(6, targetRequests.get());
		// The script declares five statistics; index 1 is the byte counter, and five passed loops
		// of at least 5 bytes each give at least 25.
		JsonArray statistics = result.get("realtimeStatistics").asObject().get("realtimeStatisticsArray").asArray();
		assertEquals(5, statistics.size());
		assertTrue(statistics.get(1).toString(), statistics.get(1).asObject().get("statisticData").asObject().getLong("cumulativeValue", -1) >= 25);
		assertTrue(result.get("testResultAnnotations").toString().contains("user 1 done"));
		String out = usersOut(1, job);
		for (String line : new String[] { "User[1] | CONSOLE | tcp true", "ssl true localhost", "dns ", "process 0 hello user1", "process 0 hello user2, shared 2" }) {
			assertTrue(line + " in\n" + out, out.contains(line));
		}
		// both users read the input file in turns, cyclic, without its comment line
		String[] lines = (FileUtils.readFileToString(new File(outDir(1, job), "user_1_data.txt"), StandardCharsets.UTF_8)
				+ FileUtils.readFileToString(new File(outDir(1, job), "user_2_data.txt"), StandardCharsets.UTF_8)).split("\n");
		// Sorting makes the check independent of which user read which line. users.csv has three
		// data lines, name, alice and bob, because only the '#' line is skipped; six cyclic reads
		// return each of them twice.
		Arrays.sort(lines);
		assertEquals("alice 200,alice 200,bob 200,bob 200,name 200,name 200", String.join(",", lines));
		// ramp-up 1 s over 2 users: the second starts one second after the first
		assertTrue(out, timeOf(out, "User[2] started") - timeOf(out, "User[1] started") >= 900);
	}

	@Test
	public void javaScriptSyntaxErrorEndsInExecutionFailed() throws Exception {
		// A script that doesn't parse must end the job with exit code 1, the Rhino error in
		// users.out and a result file all the same.
		long job = submit(1, 1, 1, 0, 0, "JavaScriptRhino", "bad.js", JS_CONFIG, "bad.js", "function executeTest(c, u) { var x = ; }", "users.csv", "a\n");
		startTestjob(agent, 1, job);
		assertEquals("execution failed", waitForEnd(1, job));
		assertEquals("1", properties(1, job).getProperty("testjobExitCode", ""));
		assertTrue(usersOut(1, job).contains("| User[1] | ERROR | Rhino Error: line source = 'MainScript', line [1], message = 'syntax error'"));
		assertTrue(properties(1, job).getProperty("testjobResultFileName", "").startsWith("TestResult_"));
	}

	@Test
	public void openJdkJarJobsRunATestBuiltOnAbstractJavaTest() throws Exception {
		// The jar's Main-Class is LoadJob; it holds LoadJob's class file and everything under
		// com/galnemex/tools/ from AbstractJavaTest's class path root.
		byte[] jar = jar(LoadJob.class.getName(), LoadJob.class, "com/galnemex/measuringagent/product/TestjobExecutionTest$LoadJob.class",
				AbstractJavaTest.class, "com/galnemex/tools/");
		for (String type : new String[] { "OpenJDK11Jar", "OpenJDK8Jar" }) {
			// Both types run under user 2, each as a new job; the expected counts follow from
			// LoadJob failing only loop 2 of user 2.
			long job = submit(2, 2, 3, 50, 0, type, "loadjob.jar", "", "loadjob.jar", jar, "minimal-json.jar", jarOf(Json.class));
			startTestjob(agent, 2, job);
			assertEquals("completed", waitForEnd(2, job));
			assertSummary(result(2, job), "numberOfPassedLoops", 5, "numberOfFailedLoops", 1, "numberOfFailedSamples", 1);
			// The exception message thrown by LoadJob has to appear in the job output.
			assertTrue(usersOut(2, job).contains("Session aborted by plug-in: loop 2 of user 2"));
		}
	}

	@Test
	public void junit4AndSelenium4byJUnit4JobsRunInTheUploadedRunner() throws Exception {
		// No main class here, since the uploaded runner jar starts the tests; the config names
		// JUnitJobSample with an empty method list.
		byte[] tests = jar(null, JUnitJobSample.class, "com/galnemex/measuringagent/product/JUnitJobSample.class",
				AbstractJUnitTest.class, "com/galnemex/tools/javatest/AbstractJUnitTest.class");
		byte[] runner = jar(null, JUnit4MainRunner.class, "com/galnemex/selenium/");
		String config = "jsonConfigObject={\"jUnitConfigExecutionClassArray\":[{\"executingClassName\":\"" + JUnitJobSample.class.getName()
				+ "\",\"testMethodNamesArray\":[]}],\"seleniumWebBrowserType\":\"Chrome\"}";
		for (String type : new String[] { "JUnit4", "Selenium4byJUnit4" }) {
			long job = submit(3, 2, 3, 0, 0, type, "tests.jar", config, "tests.jar", tests, "junit4mainrunner.jar", runner, "junit.jar", jarOf(Test.class),
					"hamcrest.jar", jarOf(org.hamcrest.Matcher.class), "minimal-json.jar", jarOf(Json.class));
			startTestjob(agent, 3, job);
			String state = waitForEnd(3, job);
			assertEquals(usersOut(3, job), "completed", state);
			JsonObject result = result(3, job);
			// With 2 users × 3 loops, the run must report 3 passed and 3 failed loops, 6 passed
			// samples and 3 errors.
			assertSummary(result, "numberOfPassedLoops", 3, "numberOfFailedLoops", 3, "numberOfPassedSamples", 6, "numErrorsSeverityError", 3);
			assertTrue(result.get("measuredErrorMap").toString().contains("secondUserFails(" + JUnitJobSample.class.getName() + ") failed"));
			assertTrue(usersOut(3, job).contains("user 2 input field local"));
			// Only the Selenium type may print the display and driver line, built from
			// DebugDisplay and SeleniumChromeDriverPath.
			assertEquals(type.equals("Selenium4byJUnit4"), usersOut(3, job).contains("DISPLAY=:77 driver=/usr/bin/chromedriver"));
		}
	}

	@Test
	public void powerShellCore6JobRunsPerUserProcesses() throws Exception {
		// SHELL_SCRIPT fails where "$u$i" equals 22, that is user 2 loop 2, leaving 5 passed
		// samples and 1 failed loop; no user process may still be counted once the job ends.
		long job = submit(4, 2, 3, 0, 0, "PowerShellCore6", "test.ps1", "", "test.ps1", SHELL_SCRIPT);
		startTestjob(agent, 4, job);
		assertEquals("completed", waitForEnd(4, job));
		assertSummary(result(4, job), "numberOfPassedSamples", 5, "numberOfFailedLoops", 1, "numberOfConcurrentUsers", 0);
		// Each user's stdout goes to user_<n>.out, one line per loop.
		assertEquals("user 2 loop 1\nuser 2 loop 2\nuser 2 loop 3\n", FileUtils.readFileToString(new File(outDir(4, job), "user_2.out"), StandardCharsets.UTF_8));
	}

	@Test
	public void killedPowerShellCore6JobStaysExecutionFailed() throws Exception {
		// The script sleeps up to 60 s. It is killed after 2 s, and the test then joins every
		// PowerShell start thread for up to 60 s so that their end can't overwrite the state
		// checked afterwards.
		long job = submit(8, 1, 1, 0, 0, "PowerShellCore6", "test.ps1", "", "test.ps1", "i=0; while [ $i -lt 60 ]; do sleep 1; i=$((i + 1)); done\n");
		startTestjob(agent, 8, job);
		Thread.sleep(2000);
		assertNoError(api(8, "killTestjob", "remoteTestjobId", job));
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof StartPowerShellCore6TestThread) {
				thread.join(60000);
			}
		}
		assertEquals("execution failed", properties(8, job).getProperty("testjobState", ""));
	}

	/** The Data Collector of a job made ready through the agent, fed with statistics lines of every subject. */
	@Test
	public void dataCollectorFoldsEveryStatisticsSubjectIntoTheResult() throws Exception {
		// The job is made ready but never started, so the test starts this Data Collector's
		// protocol itself, on the port written to DataCollector.port, and feeds it statistics
		// files by hand.
		long job = submit(7, 3, 1, 0, 0, "PowerShellCore6", "test.ps1", "", "test.ps1", "");
		DataCollectorConnection collector = new DataCollectorConnection(7, new DataCollectorConnectData("127.0.0.1",
				Integer.parseInt(FileUtils.readFileToString(new File(outDir(7, job), "DataCollector.port"), StandardCharsets.UTF_8).trim())), 15, 60);
		collector.startProtocol();
		long t = System.currentTimeMillis();
		String declare = "{\"subject\":\"declare-statistic\",\"statistic-id\":1,\"statistic-type\":\"sample-event-time-chart\",\"add-to-summary-statistic\":true}\n";
		// User 1 sends every subject once, with a line that isn't JSON placed before
		// register-execute-end.
		statistics(7, job, 1, t, declare + """
				{"subject":"declare-statistic","statistic-id":2,"statistic-type":"cumulative-counter-long"}
				{"subject":"declare-statistic","statistic-id":3,"statistic-type":"throughput-time-chart"}
				{"subject":"declare-statistic","statistic-id":4,"statistic-type":"average-and-current-value"}
				{"subject":"declare-statistic","statistic-id":5,"statistic-type":"efficiency-ratio-percent"}
				{"subject":"register-execute-start","timestamp":$T}
				{"subject":"register-loop-start","timestamp":$T}
				{"subject":"register-sample-start","statistic-id":1,"timestamp":$T}
				{"subject":"add-sample-long","statistic-id":1,"value":100,"timestamp":$T}
				{"subject":"register-loop-passed","loop-time":120,"timestamp":$T}
				{"subject":"register-loop-start","timestamp":$T}
				{"subject":"register-sample-start","statistic-id":1,"timestamp":$T}
				{"subject":"add-sample-error","statistic-id":1,"error-subject":"sample failed","error-severity":"error","error-type":"t","timestamp":$T}
				{"subject":"register-loop-failed","timestamp":$T}
				{"subject":"add-counter-long","statistic-id":2,"value":7}
				{"subject":"add-counter-long","statistic-id":2,"value":5}
				{"subject":"add-throughput-delta","statistic-id":3,"delta-value":2.5,"timestamp":$T}
				{"subject":"add-average-delta-and-current-value","statistic-id":4,"sumValuesDelta":30,"numValuesDelta":3,"currentValue":9,"currentValueTimestamp":$T}
				{"subject":"add-efficiency-ratio-delta","statistic-id":5,"efficiencyDeltaValue":3,"inefficiencyDeltaValue":1}
				{"subject":"add-error","statistic-id":-1,"error-subject":"plain error","error-severity":"warning","timestamp":$T}
				{"subject":"add-test-result-annotation-exec-event","event-id":-1,"event-text":"exec event","timestamp":$T}
				{"subject":"register-execute-suspend","timestamp":$T}
				{"subject":"register-execute-resume","timestamp":$T}
				not a statistics line
				{"subject":"register-execute-end","timestamp":$T}
				""");
		// a user that ends while suspended counts once; the earliest start and the latest end are the job's
		statistics(7, job, 2, t, declare + """
				{"subject":"register-execute-start","timestamp":$T-100}
				{"subject":"register-sample-start","statistic-id":1,"timestamp":$T}
				{"subject":"register-execute-suspend","timestamp":$T}
				{"subject":"register-execute-end","timestamp":$T}
				""");
		// a user process whose end the agent reports (PowerShell)
		statistics(7, job, 3, t, """
				{"subject":"register-internal-concurrent-user-os-process-start","timestamp":$T}
				{"subject":"register-execute-start","timestamp":$T}
				{"subject":"register-internal-concurrent-user-os-process-end","timestamp":$T+1000}
				""");
		// Waits longer than the 1000 ms sampling granularity set in DataCollector.properties, so
		// the collector has read the files before stopProtocol.
		Thread.sleep(1500);
		collector.stopProtocol();
		JsonObject written = collector.writeTestResultToDisk();
		// One warning (the plain error) and one error (the failed sample) are expected.
		assertEquals(1, written.getLong("numMeasuredWarnings", -1));
		assertEquals(1, written.getLong("numMeasuredErrors", -1));
		JsonObject result = result(7, job);
		// User 1 gives one passed sample of 100 and one failed sample. User 2 leaves one sample
		// started but never ended, which counts as pending. The loop time sum is the 120 of the
		// single passed loop.
		assertSummary(result, "numberOfConcurrentUsers", 0, "numberOfPassedSamples", 1, "numberOfFailedSamples", 1, "currentlyPendingSamples", 1,
				"numberOfPassedLoops", 1, "numberOfPassedLoopsTimeSum", 120, "numberOfFailedLoops", 1);
		// The job starts at user 2's start at t-100 and ends at user 3's process end at t+1000.
		assertEquals(t - 100, result.get("summaryStatistic").asObject().getLong("jobStartTimestamp", -1));
		assertEquals(t + 1000, result.get("summaryStatistic").asObject().getLong("jobEndTimestamp", -1));
		String data = "";
		for (JsonValue statistic : result.get("realtimeStatistics").asObject().get("realtimeStatisticsArray").asArray()) {
			data += statistic.asObject().get("statisticData") + "\n";
		}
		// Expected statistic data: 7 + 5 = 12 for the counter, 2.5 throughput, 30 over 3 values
		// with current 9 for the average, and 3 to 1 for the efficiency ratio.
		for (String value : new String[] { "\"totalAddedSum\":100,", "\"cumulativeValue\":12}", "\"totalDeltaValue\":2.5,", "\"sumValues\":30,\"numValues\":3,\"currentValue\":9,",
				"\"efficiencySum\":3,\"inefficiencySum\":1}" }) {
			assertTrue(value + " in\n" + data, data.contains(value));
		}
		String errors = result.get("measuredErrorMap").toString();
		// Both errors are booked on user 1's second loop, the one started just before them.
		assertTrue(errors, errors.contains("\"statisticId\":1,\"isFullyStoredError\":true,\"simulatedUserNo\":1,\"occurredOnUserLoopNo\":2,\"errorSubject\":\"sample failed\""));
		assertTrue(errors, errors.contains("\"statisticId\":-1,\"isFullyStoredError\":true,\"simulatedUserNo\":1,\"occurredOnUserLoopNo\":2,\"errorSubject\":\"plain error\""));
		assertTrue(result.get("testResultAnnotations").toString().contains("\"eventId\":-1,\"eventType\":2,"));
		collector.terminateProcess();
		// Since this job was never started through the agent, ending the collector leaves it ready
		// to run.
		assertEquals("ready to run", waitForEnd(7, job));
	}

	@Test
	public void suspendResumeStopAndKillRunningJobs() throws Exception {
		long[] jobs = new long[3];
		for (int i = 0; i < 3; i++) {
			// Three jobs for user 5, each with 2 users and 500 loops of about 300 ms, so none can
			// finish before the actions below; LOOP_SCRIPT ends a user once stop is triggered or
			// 60 s have passed.
			jobs[i] = submit(5, 2, 500, 100, 0, "JavaScriptRhino", "loop.js", JS_CONFIG, "loop.js", LOOP_SCRIPT, "users.csv", "a\n");
			startTestjob(agent, 5, jobs[i]);
		}
		long suspended = jobs[0], stopped = jobs[1], killed = jobs[2];
		Thread.sleep(4000);
		// Suspend creates this action file and resume removes it; stop creates the AbortTest file
		// checked below.
		File suspendFile = new File(outDir(5, suspended), "GALNEMEX_Action_SuspendTest.txt");
		assertNoError(api(5, "suspendResumeTestjob", "remoteTestjobId", suspended, "suspend", true));
		assertTrue(suspendFile.exists());
		assertNoError(api(5, "stopTestjob", "remoteTestjobId", stopped));
		assertTrue(new File(outDir(5, stopped), "GALNEMEX_Action_AbortTest.txt").exists());
		List<Long> pids = agent.getOsUserProcessSanityMap().getAllPidsOfRemoteTestjobId(5, killed);
		assertEquals(2, pids.size()); // the Data Collector and the executor
		assertNoError(api(5, "killTestjob", "remoteTestjobId", killed));
		// Kill must set the state before the API answers; the test then waits for both recorded
		// processes to exit.
		assertEquals("execution failed", properties(5, killed).getProperty("testjobState", ""));
		for (long pid : pids) {
			ProcessHandle.of(pid).ifPresent(p -> p.onExit().join());
		}
		assertEquals("completed", waitForEnd(5, stopped));
		assertNoError(api(5, "suspendResumeTestjob", "remoteTestjobId", suspended, "suspend", false));
		assertFalse(suspendFile.exists());
		assertNoError(api(5, "stopTestjob", "remoteTestjobId", suspended));
		assertEquals("completed", waitForEnd(5, suspended));
		String annotations = result(5, suspended).get("testResultAnnotations").toString();
		assertTrue(annotations, annotations.contains("Suspend Job triggered") && annotations.contains("Resume Job triggered") && annotations.contains("Stop Job triggered"));
		// the suspended users wrote no sample while the stopped job ended
		long last = 0, longestPause = 0;
		// Tracks the largest gap between successive add-sample-long timestamps of user 1; the
		// first sample gives 0, since last is still 0. The suspension spans the kill, the stop and
		// the wait for the stopped job, so a gap of more than 3 s is expected.
		for (String line : FileUtils.readLines(new File(outDir(5, suspended), "user_1_statistics.out"), StandardCharsets.UTF_8)) {
			if (line.contains("add-sample-long")) {
				long timestamp = Json.parse(line).asObject().getLong("timestamp", 0);
				longestPause = Math.max(longestPause, last == 0 ? 0 : timestamp - last);
				last = timestamp;
			}
		}
		assertTrue("longest pause " + longestPause, longestPause > 3000);
	}

	@Test
	public void restoredProcessMapKillsNoProcessThatGotARecordedPidAnew() throws Exception {
		// the backup file of an earlier agent run lists a Data Collector under the PID that a later process now has
		Process laterProcess = new ProcessBuilder("sleep", "30").start();
		// The backup file holds a header string, an entry count of 1, then the PID of the running
		// sleep process and a Data Collector entry whose recorded start lies a minute before that
		// process began.
		File backupFile = File.createTempFile("OSUserProcessSanityMap", ".dat");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(backupFile))) {
			out.writeUTF("4.8.66");
			out.writeInt(1);
			out.writeLong(laterProcess.pid());
			new OSUserProcessSanityMapEntry(null, 9, 1, 1, OSUserProcessSanityMapEntry.OS_PROCESS_TYPE_EXECUTE_DATA_COLLECTOR, System.currentTimeMillis() - 60000).writeObject(out);
		}
		// Restoring the map from the backup must leave the sleep process running, so waitFor times
		// out and returns false.
		new OSUserProcessSanityMap(agent.getMeasuringAgentProperties(), backupFile);
		assertFalse(laterProcess.waitFor(1, TimeUnit.SECONDS));
		laterProcess.destroy();
	}

	@Test
	public void realtimeMonitorRelaysTheDataCollector() throws Exception {
		LinkedBlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
		Set<String> seen = new HashSet<>();
		// Every text frame from the agent's monitor WebSocket is parsed and queued for the loop
		// below.
		WebSocketClient client = new WebSocketClient("127.0.0.1", port, "/com/galnemex/measuringagent/userapi/WebSocketMonitorRealtimeStatistic",
				new WebSocketClientListenerInterface() {
					public void onText(WebSocketClientContext context, String text, long receiveTimeMillis) {
						received.add(Json.parse(text).asObject());
					}
					public void onClose(WebSocketClientContext context) {
					}
				});
		WebSocketClientContext monitor = client.connect();
		try {
			monitor.sendTextFrame(new JsonObject().add("userId", 6).add("authToken", TOKEN).add("action", "startMonitoring").toString());
			// localTestjobId becomes 100 + 6 = 106, the value monitorAction sends with userId 6.
			long job = submit(6, 2, 12, 300, 0, "JavaScriptRhino", "loop.js", JS_CONFIG, "loop.js", LOOP_SCRIPT, "users.csv", "a\n");
			startTestjob(agent, 6, job);
			long deadline = System.currentTimeMillis() + 60000;
			// Reads messages for up to 60 s until runningCompleted arrives; each message's first
			// key goes into seen, and for jobStateChanged the new state does too.
			while (!seen.contains("runningCompleted") && System.currentTimeMillis() < deadline) {
				JsonObject message = received.poll(1, TimeUnit.SECONDS);
				if (message == null) {
					continue;
				}
				String key = message.names().get(0);
				seen.add(key);
				if (key.equals("jobStateChanged")) {
					seen.add(message.get(key).asObject().getString("jobState", ""));
				}
				if (key.equals("realtimeSummaryStatistic") && message.get("overviewStatistic") != null) {
					seen.add("overviewStatistic");
				}
				// seen.add returns true only the first time, so the four subscriptions are sent
				// once, after the first summary message.
				if (key.equals("realtimeSummaryStatistic") && seen.add("subscribed")) {
					for (String action : new String[] { "subscribeMeasuredAndFailedSamples", "subscribeOverviewStatistic", "subscribeAllMeasuredErrorList", "getTestResultAnnotations" }) {
						monitor.sendTextFrame(monitorAction(action, job).toString());
					}
				}
				if (key.equals("addDeclaredStatistic")) {
					monitor.sendTextFrame(monitorAction("subscribeRealtimeStatistic", job).add("statisticId", 1).toString());
				}
				JsonArray errors = key.equals("allMeasuredErrorListIncrementalUpdate") ? message.get(key).asObject().get("measuredErrorArray").asArray() : new JsonArray();
				// Asks for the detail of the first error reported, once; the clusterJobErrorId of
				// 9 has to come back unchanged in the answer.
				if (!errors.isEmpty() && seen.add("errorDetailAsked")) {
					monitor.sendTextFrame(monitorAction("getMeasuredErrorDetail", job).add("uniqueErrorId", errors.get(0).asObject().getLong("eID", -1)).add("clusterJobErrorId", 9).toString());
				}
				if (key.equals("measuredErrorDetail")) {
					assertEquals("step failed", message.get(key).asObject().getString("eSU", ""));
					assertEquals(9, message.getLong("clusterJobErrorId", -1));
				}
			}
			// Every message kind listed must have arrived before runningCompleted or the deadline.
			for (String expected : new String[] { "currentlyRunning", "realtimeSummaryStatistic", "overviewStatistic", "addDeclaredStatistic", "measuredAndFailedSamples",
					"realtimeStatisticNSETSInitial", "realtimeStatisticNSETSUpdate", "allMeasuredErrorListIncrementalUpdate", "measuredErrorDetail", "testResultAnnotations",
					"runningCompleted" }) {
				assertTrue(expected + " not in " + seen, seen.contains(expected));
			}
		} finally {
			client.disconnect(1000);
		}
	}

	/** The test program of the OpenJDK jar jobs: loop 2 of user 2 fails. */
	public static class LoadJob extends AbstractJavaTest {
		/**
		 * userNumber is handed to AbstractJavaTest unchanged.
		 */
		public LoadJob(int userNumber) throws IOException {
			super(userNumber);
		}

		public static void main(String[] args) throws Exception {
			// abstractMain is called with the arguments before getArgNumberOfUsers is read; one
			// LoadJob is added per user, and the threads are started and then awaited.
			abstractMain(args);
			for (int user = 1; user <= getArgNumberOfUsers(); user++) {
				addSimulatedUser(new LoadJob(user));
			}
			startUserThreads();
			waitUserThreadsEnd();
		}

		public void declareStatistics() {
			declareStatistic(1, STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART, "Work", "", "ms", "ms", 1, true, "");
		}

		public int executeUserSession(int userNumber, int loop) throws Exception {
			// User 2 loop 2 records an error and throws, and the job output is expected to show
			// the message of the exception; every other session adds a value of 10.
			registerSampleStart(1);
			if (userNumber == 2 && loop == 2) {
				addSampleError(1, "work failed", ERROR_SEVERITY_ERROR, "test", "log", "ctx");
				throw new AbstractJavaTestPluginSessionFailedException("loop 2 of user 2");
			}
			addSampleLong(1, 10);
			return SESSION_STATUS_SUCCESS;
		}

		/**
		 * The remaining hooks do nothing for this job.
		 */
		public void executeUserStart(int userNumber) {}
		public void executeUserSessionEnd(int status, int userNumber, int loop) {}
		public void onUserSuspend(int userNumber) {}
		public void onUserResume(int userNumber) {}
		public void executeUserEnd(int userNumber) {}
		public void onUserTestAbort(int userNumber) {}
	}

	// ---------------------------------------------------------------- helpers

	/** Submits a job through /ApiV1 and makes it ready to run; files are name/content pairs (String or byte[]) in Test_1. */
	private static long submit(long userId, int users, int loops, int delayMillis, int rampUp, String scriptType, String executingScript, String testProperty,
			Object... files) throws Exception {
		// .testjob.properties goes to the job root (empty subdirectory), .test.properties into
		// Test_1; localTestjobId is 100 + userId and the maximum duration 60 s. testProperty is
		// the last line.
		JsonArray submitFiles = new JsonArray()
				.add(file(".testjob.properties", "", String.join("\n", "testjobType=load test", "localTestjobId=" + (100 + userId), "definedFromTestId=1",
						"definedFromTimeZoneId=UTC", "testjobConcurrentUsers=" + users, "testjobMaxTestDuration=60", "testjobMaxLoopsPerUser=" + loops,
						"testjobDelayPerLoop=" + delayMillis, "testjobRampUpTime=" + rampUp, "testjobAdditionalArguments=-target local")))
				.add(file(".test.properties", "Test_1", String.join("\n", "visibleTestName=Job" + scriptType, "scriptType=" + scriptType,
						"executingScript=" + executingScript, testProperty)));
		// files holds name and content pairs, so it must have an even length.
		for (int i = 0; i < files.length; i += 2) {
			submitFiles.add(file((String) files[i], "Test_1", files[i + 1]));
		}
		long job = data(api(userId, "submitNewTestjob", "submitFilesArray", submitFiles)).getLong("remoteTestjobId", -1);
		// The job must be ready to run before its id is returned.
		assertEquals("ready to run", data(api(userId, "makeTestjobReadyToRun", "remoteTestjobId", job)).get("testjobProperties").asObject().getString("testjobState", ""));
		return job;
	}

	/** Waits until the job is no longer running and its Data Collector has ended (state 5); returns the job state. */
	private static String waitForEnd(long userId, long job) throws Exception {
		// 600 tries of 100 ms wait about 60 s; a DataCollector.state of "5" marks the collector's
		// end.
		for (int i = 0; i < 600; i++) {
			String state = properties(userId, job).getProperty("testjobState", "");
			if (!state.equals("running") && FileUtils.readFileToString(new File(outDir(userId, job), "DataCollector.state"), StandardCharsets.UTF_8).trim().equals("5")) {
				return state;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("job " + job + " still running:\n" + usersOut(userId, job));
	}

	private static TestjobProperties properties(long userId, long job) throws IOException {
		return UserDirAndFileLib.getTestjobOfUser(agent, userId, job);
	}

	private static File outDir(long userId, long job) {
		return new File(dir, "users/User_" + userId + "/TestJobs/Testjob_" + job + "/out");
	}

	private static String usersOut(long userId, long job) throws IOException {
		return FileUtils.readFileToString(new File(outDir(userId, job), "users.out"), StandardCharsets.UTF_8);
	}

	private static JsonObject result(long userId, long job) throws IOException {
		// The result file name comes from the job properties; the file assertion shows the path if
		// it is missing.
		File file = new File(outDir(userId, job), properties(userId, job).getProperty("testjobResultFileName", ""));
		assertTrue(file.getPath(), file.isFile());
		return Json.parse(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).asObject();
	}

	/**
	 * nameValue holds name and value pairs whose values must be Integer; a missing summary entry
	 * reads as -1.
	 */
	private static void assertSummary(JsonObject result, Object... nameValue) {
		JsonObject summary = result.get("summaryStatistic").asObject();
		for (int i = 0; i < nameValue.length; i += 2) {
			assertEquals(nameValue[i] + " in " + summary, ((Integer) nameValue[i + 1]).longValue(), summary.getLong((String) nameValue[i], -1));
		}
	}

	/** Appends statistics lines to a user's file; $T in them is the given time. */
	private static void statistics(long userId, long job, int user, long t, String lines) throws IOException {
		// The offsets are replaced before plain $T. With t = 5000, "$T-100" becomes "4900";
		// replacing $T first would leave "5000-100", which isn't a JSON number.
		FileUtils.writeStringToFile(new File(outDir(userId, job), "user_" + user + "_statistics.out"),
				lines.replace("$T-100", "" + (t - 100)).replace("$T+1000", "" + (t + 1000)).replace("$T", "" + t), StandardCharsets.UTF_8, true);
	}

	/**
	 * Takes the first line containing the text and parses its first 23 characters, the length of
	 * "yyyy-MM-dd HH:mm:ss.SSS", to milliseconds.
	 */
	private static long timeOf(String log, String text) throws Exception {
		for (String line : log.split("\n")) {
			if (line.contains(text)) {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(line.substring(0, 23)).getTime();
			}
		}
		throw new AssertionError(text + " not in " + log);
	}

	private static JsonObject monitorAction(String action, long job) {
		// userId 6 and localTestjobId 106 are fixed to match the job of
		// realtimeMonitorRelaysTheDataCollector.
		return new JsonObject().add("userId", 6).add("authToken", TOKEN).add("action", action).add("localTestjobId", 106).add("remoteTestjobId", job);
	}

	private static JsonObject api(long userId, String action, Object... nameValue) throws Exception {
		// nameValue pairs follow the fixed fields. JsonValue values go in as they are, Boolean as
		// a JSON boolean, and any other Number as a long.
		JsonObject body = new JsonObject().add("userId", userId).add("action", action).add("authToken", TOKEN);
		for (int i = 0; i < nameValue.length; i += 2) {
			Object value = nameValue[i + 1];
			body.add((String) nameValue[i], value instanceof JsonValue ? (JsonValue) value
					: value instanceof Boolean ? Json.value((Boolean) value) : Json.value(((Number) value).longValue()));
		}
		// Posts with TLSv1.2 and the V1MagicValue header; API errors arrive in a 200 answer's
		// "error" field, which assertNoError checks.
		HttpsURLConnection c = AgentTestSupport.postJson("https://127.0.0.1:" + port + "/ApiV1", "TLSv1.2", body.toString(), Map.of("V1MagicValue", "safeguardV1"));
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).asObject();
		}
	}

	private static JsonObject data(JsonObject answer) {
		assertNotNull(answer.toString(), answer.get("data"));
		return answer.get("data").asObject();
	}

	private static void assertNoError(JsonObject answer) {
		assertTrue(answer.toString(), answer.get("error") == null);
	}

	private static JsonObject file(String name, String subdirectory, Object content) {
		// A String is encoded as UTF-8 and byte[] is taken as it is; either way the content
		// travels Base64-encoded.
		byte[] data = content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8);
		return new JsonObject().add("fileName", name).add("subdirectoryName", subdirectory).add("fileDataB64", Base64.getEncoder().encodeToString(data));
	}

	private static File classRoot(Class<?> clazz) throws Exception {
		// The code source location is a directory for classes compiled here and a jar file for
		// library classes, which jarOf reads whole.
		return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	private static byte[] jarOf(Class<?> clazz) throws Exception {
		return Files.readAllBytes(classRoot(clazz).toPath());
	}

	/** A jar of the class files below the class path root of each class whose path starts with the prefix that follows it. */
	private static byte[] jar(String mainClass, Object... classesAndPrefixes) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Main-Class is only written when a main class is given.
		if (mainClass != null) {
			manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
		}
		// Every call writes the same build.jar and reads it back into a new array, so a later call
		// doesn't change earlier results.
		File jarFile = new File(dir, "build.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile), manifest)) {
			for (int i = 0; i < classesAndPrefixes.length; i += 2) {
				File root = classRoot((Class<?>) classesAndPrefixes[i]);
				for (File f : FileUtils.listFiles(root, null, true)) {
					// Entry names use '/' relative to the class path root; the prefix can be a
					// package directory or a single class file path.
					String name = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
					if (name.startsWith((String) classesAndPrefixes[i + 1])) {
						out.putNextEntry(new JarEntry(name));
						out.write(Files.readAllBytes(f.toPath()));
						out.closeEntry();
					}
				}
			}
		}
		return Files.readAllBytes(jarFile.toPath());
	}

	private static File write(File file, String... lines) throws IOException {
		// Lines are joined with \n plus a final newline; the file is returned so it can go
		// straight into a property value.
		FileUtils.writeStringToFile(file, String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
		return file;
	}
}
