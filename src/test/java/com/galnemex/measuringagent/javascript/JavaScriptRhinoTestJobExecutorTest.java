/*
 * Runs JavaScriptRhinoTestJobExecutor in a child JVM against a throwaway job tree and checks that
 * script errors and invalid job files end it with exit code 1 and leave the expected lines in
 * out/users.out. createJob builds users/User_1/TestJobs/Testjob_1 with a Test_1 directory before
 * each test, and deleteJob removes the whole tree after it. Each test writes its job.js and then
 * calls execute. execute writes the agent properties that point at the users root and launches the
 * process in Test_1, appending all its output to users.out.
 */
package com.galnemex.measuringagent.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Failure paths of the JavaScript test job executor, started as the agent starts it (working directory Test_1 of a
 * job, the agent's properties file by system property) but without a Data Collector: its statistics lines stay in
 * the users' files.
 */
public class JavaScriptRhinoTestJobExecutorTest {

	/**
	 * Root of the temporary tree; test is the executor's working directory Test_1, and out
	 * receives users.out and the per-user statistics files.
	 */
	private File dir;
	private File test;
	private File out;

	@Before
	public void createJob() throws IOException {
		dir = Files.createTempDirectory("jsexecutor").toFile();
		File job = new File(dir, "users/User_1/TestJobs/Testjob_1");
		test = new File(job, "Test_1");
		out = new File(job, "out");
		// mkdirs also creates Testjob_1, so out.mkdir only has to create its own directory; the &&
		// skips it if the first call fails, and the assertion fails either way.
		assertTrue(test.mkdirs() && out.mkdir());
		// Two concurrent users with one loop each, so executeTest runs once with u == 1 and once
		// with u == 2.
		write(new File(job, ".testjob.properties"), "testjobType=load test", "localTestjobId=1", "remoteTestjobId=1", "definedFromTestId=1",
				"testjobConcurrentUsers=2", "testjobMaxTestDuration=30", "testjobMaxLoopsPerUser=1", "testjobDelayPerLoop=0", "testjobRampUpTime=0");
		write(new File(test, ".test.properties"), "visibleTestName=Executor", "scriptType=JavaScriptRhino", "executingScript=job.js");
		write(new File(test, ".testconfig.json"), "{\"inputFileSettingsArray\":[]}");
	}

	@After
	public void deleteJob() throws IOException {
		FileUtils.deleteDirectory(dir);
	}

	@Test
	public void scriptErrorsEndTheProcessWithExitCode1() throws Exception {
		// user 1 tries to leave the sandbox, user 2 throws; both executions are still bracketed by start and end
		write(new File(test, "job.js"), "function declareStatistics(c, u) {}",
				"function executeTest(c, u) { if (u == 1) java.lang.System.exit(3); Lib.getClass(); }");
		// Either failing user makes the whole process exit with 1.
		assertEquals(1, execute());
		String log = FileUtils.readFileToString(new File(out, "users.out"), StandardCharsets.UTF_8);
		// The reference to java fails with a ReferenceError in the script scope, so System.exit(3)
		// is never reached and the exit code stays 1 rather than 3.
		assertTrue(log, log.contains("| User[1] | ERROR | org.mozilla.javascript.EcmaError: ReferenceError: \"java\" is not defined."));
		assertTrue(log, log.contains("| User[2] | ERROR |"));
		assertTrue(log, log.contains("Process completed with errors"));
		// Each user has its own statistics file, user_1_statistics.out and user_2_statistics.out,
		// and both hold the start and end markers despite the errors.
		for (int user = 1; user <= 2; user++) {
			String statistics = FileUtils.readFileToString(new File(out, "user_" + user + "_statistics.out"), StandardCharsets.UTF_8);
			assertTrue(statistics, statistics.contains("\"register-execute-start\"") && statistics.contains("\"register-execute-end\""));
		}
	}

	@Test
	public void invalidJobFilesAreFatal() throws Exception {
		write(new File(test, "job.js"), "function declareStatistics(c, u) {}", "function executeTest(c, u) {}");
		// A config without inputFileSettingsArray is fatal before any user starts.
		write(new File(test, ".testconfig.json"), "{}");
		assertEquals(1, execute());
		String log = FileUtils.readFileToString(new File(out, "users.out"), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("| FATAL | Fatal error - process terminated"));
		assertFalse(log, log.contains("User[1] started"));

		// Output is appended, so this second run adds to the same users.out; restoring the valid
		// config leaves the missing script as the only fault.
		write(new File(test, ".testconfig.json"), "{\"inputFileSettingsArray\":[]}");
		write(new File(test, ".test.properties"), "visibleTestName=Executor", "scriptType=JavaScriptRhino", "executingScript=missing.js");
		assertEquals(1, execute());
		log = FileUtils.readFileToString(new File(out, "users.out"), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("Executing script file not exists"));
	}

	/** Runs the executor as StartJavaScriptRhinoTestThread starts it; returns its exit code. */
	private int execute() throws Exception {
		// Rewritten on every call; the executor finds it through the
		// galnemexMeasuringAgentProperties system property.
		File properties = write(new File(dir, "MeasuringAgent.properties"), "MeasuringAgentUsersDataRootDirectory=" + new File(dir, "users"));
		// The child runs on the current JVM's java binary, with target/classes placed ahead of the
		// test classpath.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx256m", "--add-opens", "java.base/sun.net.dns=ALL-UNNAMED", "-cp",
				new File("target/classes").getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"),
				"-DgalnemexMeasuringAgentProperties=" + properties, JavaScriptRhinoTestJobExecutor.class.getName(), "-userId", "1", "-remoteTestjobId", "1")
				.directory(test).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(out, "users.out"))).start();
		// Fails the test if the child is still running after 60 seconds, before exitValue could
		// throw.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}

	private static File write(File file, String... lines) throws IOException {
		// Joins the lines with newlines and ends the file with one, overwriting any earlier
		// content.
		FileUtils.writeStringToFile(file, String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
		return file;
	}
}
