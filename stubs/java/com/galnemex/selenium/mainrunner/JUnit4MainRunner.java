package com.galnemex.selenium.mainrunner;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Stand-in for the JUnit 4 main runner of JUnit4 and Selenium4byJUnit4 test jobs (not part of this
 * project). The Measuring Agent starts it with only the job's uploaded jars on the class path, so a
 * job carries it in one of its jars, together with junit, hamcrest-core and minimal-json:
 * <pre>
 * java -cp &lt;Test dir&gt;:&lt;its jars&gt; com.galnemex.selenium.mainrunner.JUnit4MainRunner -JUnitConfigFile .testconfig.json
 *      -users N -duration S -maxLoops L -delayPerLoop ms -rampupTime S -dataOutputDir &lt;out&gt;
 *      [-debugExec] [-debugData] [-description d] [-&lt;input field&gt; value ...]
 * </pre>
 * It runs the JUnit 4 classes (and methods, all when none are named) of the config file's
 * jUnitConfigExecutionClassArray once per loop in the threads "User-&lt;n&gt;", started over the
 * ramp-up time, until the loops are done, the duration has passed or the abort file appears; while
 * the suspend file exists the users wait. Each user writes its execute and loop records and one
 * error per failed test to &lt;out&gt;/user_&lt;n&gt;_statistics.out; the tests add their own
 * statistics there through com.galnemex.tools.javatest.AbstractJUnitTest, which reads the system
 * properties set here. Exit code 0 when the users ran, 1 when the runner could not start them.
 * Build its jar from the test classes: {@code jar cf junit4mainrunner.jar -C target/test-classes com/galnemex/selenium}
 */
public class JUnit4MainRunner
{
	private static final String SUSPEND_FILE_NAME = "GALNEMEX_Action_SuspendTest.txt";
	private static final String ABORT_FILE_NAME = "GALNEMEX_Action_AbortTest.txt";

	private static int users = 1;
	private static int duration = 60;
	private static int maxLoops = -1;
	private static long delayPerLoop = 0;
	private static int rampupTime = 0;
	private static File dataOutputDir = null;
	private static long startTimestamp;
	private static final List<Request> requestList = new ArrayList<>();

	public static void main(String[] args)
	{
		try
		{
			File configFile = null;
			for (int i = 0; i < args.length; i++)
			{
				switch (args[i])
				{
					case "-debugExec":	System.setProperty("ArgDebugExecution", "true");	continue;
					case "-debugData":	System.setProperty("ArgDebugMeasuring", "true");	continue;
					default:			break;
				}
				if (i + 1 >= args.length || !args[i].startsWith("-"))
				{
					throw new IllegalArgumentException("Invalid argument " + args[i]);
				}
				String value = args[++i];
				switch (args[i - 1])
				{
					case "-JUnitConfigFile":	configFile = new File(value);				break;
					case "-users":				users = Integer.parseInt(value);			break;
					case "-duration":			duration = Integer.parseInt(value);			break;
					case "-maxLoops":			maxLoops = Integer.parseInt(value);			break;
					case "-delayPerLoop":		delayPerLoop = Long.parseLong(value);		break;
					case "-rampupTime":			rampupTime = Integer.parseInt(value);		break;
					case "-dataOutputDir":		dataOutputDir = new File(value);			break;
					case "-description":		log("main", "description = " + value);		break;
					default:					System.setProperty("UserInputField_" + args[i - 1].substring(1), value);	break;
				}
			}
			if (configFile == null || dataOutputDir == null || !dataOutputDir.isDirectory())
			{
				throw new IllegalArgumentException("-JUnitConfigFile and an existing -dataOutputDir are required");
			}
			System.setProperty("ArgDataOutputDir", dataOutputDir.getPath());

			JsonObject config = Json.parse(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8)).asObject();
			for (JsonValue executionClassValue : config.get("jUnitConfigExecutionClassArray").asArray())
			{
				JsonObject executionClass = executionClassValue.asObject();
				Class<?> testClass = Class.forName(executionClass.getString("executingClassName", ""));
				if (executionClass.get("testMethodNamesArray").asArray().isEmpty())
				{
					requestList.add(Request.aClass(testClass));
				}
				for (JsonValue methodName : executionClass.get("testMethodNamesArray").asArray())
				{
					requestList.add(Request.method(testClass, methodName.asString()));
				}
			}
			if (requestList.isEmpty())
			{
				throw new IllegalArgumentException("No JUnit class in " + configFile);
			}
			log("main", "users = " + users + ", duration = " + duration + " s, maxLoops = " + maxLoops + ", delayPerLoop = " + delayPerLoop
					+ " ms, rampupTime = " + rampupTime + " s, " + requestList.size() + " JUnit request(s)");
		}
		catch (Exception ex)
		{
			log("main", "Start failed: " + ex);
			System.exit(1);
		}

		startTimestamp = System.currentTimeMillis();
		ArrayList<Thread> userThreadList = new ArrayList<>();
		for (int userNumber = 1; userNumber <= users; userNumber++)
		{
			final int user = userNumber;
			Thread userThread = new Thread(() -> runUser(user), "User-" + userNumber);
			userThread.start();
			userThreadList.add(userThread);
		}
		for (Thread userThread : userThreadList)
		{
			try
			{
				userThread.join();
			}
			catch (InterruptedException ie)
			{
				break;
			}
		}
		log("main", "All users ended");
		System.exit(0);
	}

	/**
	 * Milliseconds user n waits after the start (and after a resume): its share of the ramp-up time.
	 */
	private static long rampupDelay(int userNumber)
	{
		return (users > 1) ? Math.round(rampupTime * 1000.0 / (users - 1)) * (userNumber - 1) : 0;
	}

	private static boolean isEnd(int loop)
	{
		return (maxLoops != -1 && loop > maxLoops) || (System.currentTimeMillis() - startTimestamp) / 1000 > duration
				|| new File(dataOutputDir, ABORT_FILE_NAME).exists();
	}

	private static void runUser(int userNumber)
	{
		String name = Thread.currentThread().getName();
		File statisticsFile = new File(dataOutputDir, "user_" + userNumber + "_statistics.out");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(statisticsFile, true), StandardCharsets.UTF_8))
		{
			Thread.sleep(rampupDelay(userNumber));
			log(name, "User started");
			write(out, new JsonObject().add("subject", "register-execute-start"));
			for (int loop = 1; !isEnd(loop); loop++)
			{
				if (new File(dataOutputDir, SUSPEND_FILE_NAME).exists())
				{
					log(name, "User suspended");
					write(out, new JsonObject().add("subject", "register-execute-suspend"));
					while (new File(dataOutputDir, SUSPEND_FILE_NAME).exists() && !isEnd(loop))
					{
						Thread.sleep(1000);
					}
					Thread.sleep(rampupDelay(userNumber));
					log(name, "User resumed");
					write(out, new JsonObject().add("subject", "register-execute-resume"));
					if (isEnd(loop))
					{
						break;
					}
				}
				write(out, new JsonObject().add("subject", "register-loop-start"));
				long loopStart = System.currentTimeMillis();
				boolean passed = true;
				for (Request request : requestList)
				{
					Result result = new JUnitCore().run(request);
					for (Failure failure : result.getFailures())
					{
						passed = false;
						log(name, "Loop " + loop + ": " + failure.getTestHeader() + " failed: " + failure.getMessage());
						write(out, new JsonObject().add("subject", "add-error").add("statistic-id", -1)
								.add("error-subject", failure.getTestHeader() + " failed")
								.add("error-severity", "error")
								.add("error-type", failure.getException().getClass().getSimpleName())
								.add("error-log", failure.getTrace())
								.add("error-context", "User " + userNumber + ", loop " + loop + ": " + failure.getMessage()));
					}
				}
				if (passed)
				{
					write(out, new JsonObject().add("subject", "register-loop-passed").add("loop-time", System.currentTimeMillis() - loopStart));
				}
				else
				{
					write(out, new JsonObject().add("subject", "register-loop-failed"));
				}
				if (delayPerLoop > 0)
				{
					Thread.sleep(delayPerLoop);
				}
			}
			write(out, new JsonObject().add("subject", "register-execute-end"));
			log(name, "User ended");
		}
		catch (InterruptedException | IOException ex)
		{
			log(name, "User aborted: " + ex);
		}
	}

	/**
	 * One record a line, flushed at once: the Data Collector tails the file while the tests append
	 * their own records to it.
	 */
	private static void write(Writer out, JsonObject record) throws IOException
	{
		if (record.get("timestamp") == null)
		{
			record.add("timestamp", System.currentTimeMillis());
		}
		out.write(record.toString() + System.lineSeparator());
		out.flush();
	}

	private static void log(String threadName, String message)
	{
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " | " + threadName + " | INFO | " + message);
	}
}
