/*
 * Checks a test job's settings and starts it on a background daemon thread. The kind of thread is
 * chosen by the test's scriptType property. The constructor stores the identifiers, property sets
 * and context, and marks the job as a monitoring job when testjobType is exactly "monitoring". For
 * monitoring jobs, setMonitoringJobProperties and setMonitoringOutputQueue must be called before
 * startTestjob, because each start method copies these fields into the thread at that point; if
 * they are not set, null values and a -1 message id are passed on. Every validation failure throws
 * TestjobExecutorException before any thread is created.
 */
package com.galnemex.measuringagent.product;

import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.server.product.MonitoringJobProperties;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestjobProperties;

import java.io.File;
import java.util.concurrent.LinkedBlockingDeque;

import com.eclipsesource.json.JsonObject;

public class TestjobExecutor
{
	private final long userId;
	private final long remoteTestjobId;
	private final TestjobProperties testjobProperties;
	private final TestProperties testProperties;
	private final MeasuringAgentContext measuringAgentContext;

	
	// MONITORING
	private final boolean isMonitoringJob;
	/**
	 * Stays null until setMonitoringJobProperties is called, and only reaches a start thread when
	 * isMonitoringJob is true.
	 */
	private MonitoringJobProperties monitoringJobProperties = null;
	private LinkedBlockingDeque<JsonObject> monitoringOutputQueue = null;
	/**
	 * -1 until setMonitoringOutputQueue supplies a real id; it is forwarded together with the
	 * queue to the start thread.
	 */
	private long testjobFinishedMessageId = -1;

	public TestjobExecutor(long userId, long remoteTestjobId, TestjobProperties testjobProperties, TestProperties testProperties, MeasuringAgentContext measuringAgentContext)
	{
		this.userId = userId;
		this.remoteTestjobId = remoteTestjobId;
		this.testjobProperties = testjobProperties;
		this.testProperties = testProperties;
		this.measuringAgentContext = measuringAgentContext;
		
		// compareTo with 0 is an exact, case-sensitive match: "Monitoring" does not count, and a
		// missing property defaults to "", so the job is treated as a normal test job.
		this.isMonitoringJob = (testjobProperties.getProperty("testjobType", "").compareTo("monitoring") == 0);
	}
	
	public void setMonitoringJobProperties(MonitoringJobProperties monitoringJobProperties)
	{
		this.monitoringJobProperties = monitoringJobProperties;
	}
	
	public void setMonitoringOutputQueue(LinkedBlockingDeque<JsonObject> monitoringOutputQueue, long testjobFinishedMessageId)
	{
		this.monitoringOutputQueue = monitoringOutputQueue;
		this.testjobFinishedMessageId = testjobFinishedMessageId;
	}
	
	/**
	 * Returns as soon as the chosen thread has been started; it does not wait for the test job to
	 * run or finish.
	 */
	public void startTestjob() throws TestjobExecutorException
	{
		// A missing scriptType becomes "", which falls through to the default branch and throws
		// with the message "Unsupported script type = ''".
		String scriptType = testProperties.getProperty("scriptType",  "");
		switch(scriptType)
		{
			case "PowerShellCore6": startPowerShellCore6Testjob(); return;
			// Both JDK jar types share one method, which picks the matching Java path setting from
			// scriptType.
			case "OpenJDK8Jar":
			case "OpenJDK11Jar": startOpenJdkJarTestjob(scriptType); return;
			case "JUnit4":
			// Both JUnit-based types share one method, and both require OpenJDK11JavaPath.
			case "Selenium4byJUnit4": startJunitTestjob(scriptType); return;
			case "JavaScriptRhino": startJavaScriptRhinoTestjob(); return;
			default: throw new TestjobExecutorException("Unsupported script type = '" + scriptType + "'");
		}
	}

	private void startPowerShellCore6Testjob() throws TestjobExecutorException
	{
		//
		// check PowerShellCore6Path and all other properties ...
		//
		String powerShellCore6Path = measuringAgentContext.getMeasuringAgentProperties().getProperty("PowerShellCore6Path", "").trim();
		// Because the value is trimmed, a path made only of spaces counts as not configured.
		if(powerShellCore6Path.length() == 0)
			throw new TestjobExecutorException("Property PowerShellCore6Path not configured");
		File f = new File(powerShellCore6Path);
		// Only checks that something exists at the path; it does not check that it is a file or
		// that it can be run.
		if(!f.exists())
			throw new TestjobExecutorException("Property PowerShellCore6Path points to invalid file");
		
		long localTestjobId = testjobProperties.getPropertyAsLong("localTestjobId", -1);
		// -1 is both the default and the rejected value, so a missing localTestjobId and an
		// explicit -1 fail in the same way.
		if(localTestjobId == -1)
			throw new TestjobExecutorException("Invalid local test job id = " + localTestjobId);
		
		int numConcurrentUsers = testjobProperties.getPropertyAsInt("testjobConcurrentUsers", -1);
		// A missing value, zero or a negative number of users is rejected.
		if(numConcurrentUsers < 1)
			throw new TestjobExecutorException("Invalid number of concurrent users = " + numConcurrentUsers);

		int testjobRampUpTime = testjobProperties.getPropertyAsInt("testjobRampUpTime", -1);
		// Zero is allowed and gives a delay of 0, so all users start at once.
		if(testjobRampUpTime < 0)
			throw new TestjobExecutorException("Invalid ramp up time = " + testjobRampUpTime);

		// Spread the users in time (users start script with a delay between them)
		long rampUpDelayPerUserMillis = 0;
		// With a single user there is no spacing to compute, and skipping it avoids dividing by
		// zero. Example: a ramp-up of 10 s with 5 users gives 10000 / 4 = 2500 ms, so users start
		// at 0, 2500, 5000, 7500 and 10000 ms, and the last one starts at the end of the ramp-up.
		if(numConcurrentUsers > 1)
			rampUpDelayPerUserMillis = Math.round(((double)(testjobRampUpTime * 1000) / (numConcurrentUsers - 1))); // -1: first user start immediately

		//
		// Start test job thread for PowerShell Core 6
		//
		StartPowerShellCore6TestThread startTestThread = new StartPowerShellCore6TestThread(userId, 
					                                                                        localTestjobId,
					                                                                        remoteTestjobId,
					                                                                        powerShellCore6Path, 
					                                                                        testjobProperties, 
					                                                                        testProperties,
					                                                                        rampUpDelayPerUserMillis, 
					                                                                        measuringAgentContext);
		
		// MONITORING: needed for monitoring jobs: monitoring job properties and queue for sending monitoring results
		if(isMonitoringJob)
		{
			// Non-monitoring threads never get these setters called, so they keep whatever
			// defaults the thread class has.
			startTestThread.setMonitoringJobProperties(monitoringJobProperties);
			startTestThread.setMonitoringOutputQueue(monitoringOutputQueue, testjobFinishedMessageId);
		}
		
		// The remote test job id in the thread name lets the running thread be matched to its job.
		startTestThread.setName("Start PowerShellCore6 Testjob " + remoteTestjobId);
		// As a daemon, the thread does not keep the JVM alive when the non-daemon threads end.
		startTestThread.setDaemon(true);
		startTestThread.start();
	}

	/**
	 * Unlike the PowerShell path, this checks no ramp-up time and computes no per-user delay; the
	 * thread receives scriptType so it can tell the two JDK versions apart.
	 */
	private void startOpenJdkJarTestjob(String scriptType) throws TestjobExecutorException
	{
		//
		// check Java path and all other properties ...
		//
		switch(scriptType)
		{
			case "OpenJDK8Jar":
			{
				String openJDK8JavaPath = measuringAgentContext.getMeasuringAgentProperties().getProperty("OpenJDK8JavaPath", "").trim();
				if(openJDK8JavaPath.length() == 0)
					throw new TestjobExecutorException("Property OpenJDK8JavaPath not configured");
				File f = new File(openJDK8JavaPath);
				if(!f.exists())
					throw new TestjobExecutorException("Property OpenJDK8JavaPath points to invalid file");
				break;
			}
			case "OpenJDK11Jar":
			{
				String openJDK11JavaPath = measuringAgentContext.getMeasuringAgentProperties().getProperty("OpenJDK11JavaPath", "").trim();
				if(openJDK11JavaPath.length() == 0)
					throw new TestjobExecutorException("Property OpenJDK11JavaPath not configured");
				File f = new File(openJDK11JavaPath);
				if(!f.exists())
					throw new TestjobExecutorException("Property OpenJDK11JavaPath points to invalid file");
				break;
			}
			// startTestjob only calls this with the two JDK types, so this branch guards against
			// being called with any other value.
			default: throw new TestjobExecutorException("Unsupported Open JDK jar script type = '" + scriptType + "'");
		}
		
		long localTestjobId = testjobProperties.getPropertyAsLong("localTestjobId", -1);
		if(localTestjobId == -1)
			throw new TestjobExecutorException("Invalid local test job id = " + localTestjobId);
		
		int numConcurrentUsers = testjobProperties.getPropertyAsInt("testjobConcurrentUsers", -1);
		if(numConcurrentUsers < 1)
			throw new TestjobExecutorException("Invalid number of concurrent users = " + numConcurrentUsers);

		//
		// Start test job thread for Open JDK jar
		//
		StartOpenJdkJarTestThread startTestThread = new StartOpenJdkJarTestThread(scriptType,
																				  userId, 
					                                                              localTestjobId, 
					                                                              remoteTestjobId, 
				                                                                  testjobProperties, 
				                                                                  testProperties, 
				                                                                  measuringAgentContext);
		
		// MONITORING: needed for monitoring jobs: monitoring job properties and queue for sending monitoring results
		if(isMonitoringJob)
		{
			startTestThread.setMonitoringJobProperties(monitoringJobProperties);
			startTestThread.setMonitoringOutputQueue(monitoringOutputQueue, testjobFinishedMessageId);
		}
		
		startTestThread.setName("Start " + scriptType + " Testjob " + remoteTestjobId);
		startTestThread.setDaemon(true);
		startTestThread.start();
	}

	/**
	 * OpenJDK11JavaPath is required for every scriptType routed here. It is only checked for
	 * existence and is not passed to the thread constructor.
	 */
	private void startJunitTestjob(String scriptType) throws TestjobExecutorException
	{
		//
		// check OpenJDK11JavaPath and all other properties ...
		//
		String openJDK11JavaPath = measuringAgentContext.getMeasuringAgentProperties().getProperty("OpenJDK11JavaPath", "").trim();
		if(openJDK11JavaPath.length() == 0)
			throw new TestjobExecutorException("Property OpenJDK11JavaPath not configured");
		File f = new File(openJDK11JavaPath);
		if(!f.exists())
			throw new TestjobExecutorException("Property OpenJDK11JavaPath points to invalid file");
		
		long localTestjobId = testjobProperties.getPropertyAsLong("localTestjobId", -1);
		if(localTestjobId == -1)
			throw new TestjobExecutorException("Invalid local test job id = " + localTestjobId);
		
		int numConcurrentUsers = testjobProperties.getPropertyAsInt("testjobConcurrentUsers", -1);
		if(numConcurrentUsers < 1)
			throw new TestjobExecutorException("Invalid number of concurrent users = " + numConcurrentUsers);

		//
		// Start test job thread for JUnit
		//
		StartJunitTestThread startTestThread = new StartJunitTestThread(scriptType,
																	    userId, 
															            localTestjobId, 
															            remoteTestjobId, 
				                                                        testjobProperties, 
				                                                        testProperties, 
				                                                        measuringAgentContext);
		
		// MONITORING: needed for monitoring jobs: monitoring job properties and queue for sending monitoring results
		if(isMonitoringJob)
		{
			startTestThread.setMonitoringJobProperties(monitoringJobProperties);
			startTestThread.setMonitoringOutputQueue(monitoringOutputQueue, testjobFinishedMessageId);
		}
		
		// The scriptType is part of the name, so JUnit4 and Selenium4byJUnit4 threads can be told
		// apart.
		startTestThread.setName("Start " + scriptType + " Testjob " + remoteTestjobId);
		startTestThread.setDaemon(true);
		startTestThread.start();
	}

	/**
	 * No external executable path is checked here. The ramp-up time is checked to be non-negative,
	 * but unlike the PowerShell path no per-user delay is computed or passed to the thread.
	 */
	private void startJavaScriptRhinoTestjob() throws TestjobExecutorException
	{
		//
		// check all properties ...
		//
		long localTestjobId = testjobProperties.getPropertyAsLong("localTestjobId", -1);
		if(localTestjobId == -1)
			throw new TestjobExecutorException("Invalid local test job id = " + localTestjobId);
		
		int numConcurrentUsers = testjobProperties.getPropertyAsInt("testjobConcurrentUsers", -1);
		if(numConcurrentUsers < 1)
			throw new TestjobExecutorException("Invalid number of concurrent users = " + numConcurrentUsers);

		int testjobRampUpTime = testjobProperties.getPropertyAsInt("testjobRampUpTime", -1);
		if(testjobRampUpTime < 0)
			throw new TestjobExecutorException("Invalid ramp up time = " + testjobRampUpTime);

		//
		// Start test job thread for JavaScript Rhino
		//
		StartJavaScriptRhinoTestThread startTestThread = new StartJavaScriptRhinoTestThread(userId, 
						                                                                    localTestjobId, 
						                                                                    remoteTestjobId, 
						                                                                    testjobProperties, 
						                                                                    testProperties, 
						                                                                    measuringAgentContext);
		
		// MONITORING: needed for monitoring jobs: monitoring job properties and queue for sending monitoring results
		if(isMonitoringJob)
		{
			startTestThread.setMonitoringJobProperties(monitoringJobProperties);
			startTestThread.setMonitoringOutputQueue(monitoringOutputQueue, testjobFinishedMessageId);
		}

		// Named, made a daemon and started in the same order as the other script types.
		startTestThread.setName("Start JavaScriptRhino Testjob " + remoteTestjobId);
		startTestThread.setDaemon(true);
		startTestThread.start();
	}

}
