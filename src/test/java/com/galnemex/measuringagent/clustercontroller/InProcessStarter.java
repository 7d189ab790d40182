package com.galnemex.measuringagent.clustercontroller;

import com.belrora.qahttpd.QAHTTPd;
import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.measuringagent.clustercontroller.api.MonitorClusterJobCompletedThread;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.internal.StartGALNEMEXMeasuringAgent;
import com.galnemex.measuringagent.product.TestjobExecutor;
import com.galnemex.measuringagent.product.UserDirAndFileLib;
import com.galnemex.measuringagent.userapi.ApiV1;
import com.galnemex.server.product.MeasuringAgentClusterData;
import com.galnemex.server.product.MeasuringAgentClusterMemberData;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestjobProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Test harness: starts the Measuring Agent ("agent") or the Cluster Controller ("controller") in
 * this JVM through its start class, then reads lines "start &lt;userId&gt; &lt;jobId&gt;" from stdin
 * and starts that job here behind the job signature check: what the start action does once the
 * check has passed. The check itself stays; jobs made here fail it when started through the API.
 */
public class InProcessStarter
{
	public static void main(String[] args) throws Exception
	{
		boolean agent = args[0].equals("agent");
		QAHTTPdContext httpdContext = startInThisJvm(agent);
		System.out.println("started " + args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			String[] tokens = line.trim().split("\\s+");
			if (tokens.length != 3 || !tokens[0].equals("start"))
			{
				System.out.println("usage: start <userId> <jobId>");
				continue;
			}
			try
			{
				long userId = Long.parseLong(tokens[1]);
				long jobId = Long.parseLong(tokens[2]);
				if (agent)
				{
					startTestjob((MeasuringAgentContext) httpdContext.getHashMap().getObject("MeasuringAgentContext"), userId, jobId);
				}
				else
				{
					startClusterJob((ClusterControllerContext) httpdContext.getHashMap().getObject("ClusterControllerContext"), userId, jobId);
				}
				System.out.println("running " + jobId);
			}
			catch (Exception ex)
			{
				System.out.println("start failed: " + ex);
			}
		}
	}

	/**
	 * Runs the start class's main in a thread and waits until its server is up and holds the
	 * program's context.
	 */
	public static QAHTTPdContext startInThisJvm(boolean agent) throws InterruptedException
	{
		Thread mainThread = new Thread(() -> {
			if (agent)
			{
				StartGALNEMEXMeasuringAgent.main(new String[0]);
			}
			else
			{
				StartGALNEMEXClusterController.main(new String[0]);
			}
		}, agent ? "MeasuringAgentMain" : "ClusterControllerMain");
		mainThread.setDaemon(true);
		mainThread.start();
		String contextName = agent ? "MeasuringAgentContext" : "ClusterControllerContext";
		for (int i = 0; i < 600; i++)
		{
			for (Thread thread : Thread.getAllStackTraces().keySet())
			{
				if (thread instanceof QAHTTPd && ((QAHTTPd) thread).isStartCompleted())
				{
					QAHTTPdContext httpdContext = ((QAHTTPd) thread).getHttpdContext();
					Object context = httpdContext.getHashMap().getObject(contextName);
					if (context instanceof MeasuringAgentContext && ((MeasuringAgentContext) context).getTestjobChangeMonitor() != null
							|| context instanceof ClusterControllerContext && ((ClusterControllerContext) context).getTestjobChangeMonitor() != null)
					{
						return httpdContext;
					}
				}
			}
			if (!mainThread.isAlive())
			{
				break;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException(contextName + " not started");
	}

	/**
	 * What the agent's startTestjob action does after the signature check: Data Collector
	 * startProtocol, start of the test process, state "running".
	 */
	public static void startTestjob(MeasuringAgentContext measuringAgentContext, long userId, long remoteTestjobId) throws Exception
	{
		TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(measuringAgentContext, userId, remoteTestjobId);
		if (testjobProperties == null)
		{
			throw new IllegalArgumentException("no test job " + remoteTestjobId + " of user " + userId);
		}
		TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob(measuringAgentContext, userId, remoteTestjobId);
		ApiV1.dataCollectorStartProtocol(measuringAgentContext, userId, remoteTestjobId);
		new TestjobExecutor(userId, remoteTestjobId, testjobProperties, testProperties, measuringAgentContext).startTestjob();
		testjobProperties.setProperty("testjobState", "running");
		testjobProperties.writeFile();
		measuringAgentContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);
	}

	/**
	 * What the controller's startClusterJob action does once the members' jobs run (their start
	 * behind the check, see startTestjob): members and cluster job "running", completion monitor.
	 */
	public static void startClusterJob(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId) throws Exception
	{
		TestjobProperties testjobProperties = new TestjobProperties(ClusterControllerDataLib.getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId));
		if (!testjobProperties.getProperty("testjobState", "").equals("ready to run"))
		{
			throw new IllegalStateException("cluster job " + remoteClusterJobId + " not ready to run");
		}
		MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(new File(ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId), "MeasuringAgentClusterData.json"));
		HashMap<Long, Long> successfulStartedRemoteTestjobIdMap = new HashMap<>();
		for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList())
		{
			TestjobProperties memberTestjobProperties = new TestjobProperties(ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberData.getClusterMemberId()));
			if (memberTestjobProperties.getProperty("testjobState", "").equals("ready to run"))
			{
				memberTestjobProperties.setProperty("testjobState", "running");
				memberTestjobProperties.writeFile();
				successfulStartedRemoteTestjobIdMap.put(clusterMemberData.getClusterMemberId(), memberTestjobProperties.getPropertyAsLong("remoteTestjobId", -1));
			}
		}
		testjobProperties.setProperty("testjobState", "running");
		testjobProperties.writeFile();
		clusterControllerContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, 1);
		MonitorClusterJobCompletedThread monitorClusterJobCompletedThread = new MonitorClusterJobCompletedThread(clusterControllerContext, userId, remoteClusterJobId,
				measuringAgentClusterData, successfulStartedRemoteTestjobIdMap);
		monitorClusterJobCompletedThread.setDaemon(true);
		monitorClusterJobCompletedThread.setName("MonitorCluster-" + measuringAgentClusterData.getClusterId() + "-Job-" + remoteClusterJobId + "-Members");
		monitorClusterJobCompletedThread.start();
	}
}
