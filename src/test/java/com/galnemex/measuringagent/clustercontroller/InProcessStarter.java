package com.galnemex.measuringagent.clustercontroller;

import com.galnemex.measuringagent.AgentTestSupport;
import com.galnemex.measuringagent.clustercontroller.api.MonitorClusterJobCompletedThread;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.internal.StartGALNEMEXMeasuringAgent;
import com.galnemex.server.product.MeasuringAgentClusterData;
import com.galnemex.server.product.MeasuringAgentClusterMemberData;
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
		// args[0] must be present. Any value other than "agent" starts the Cluster Controller.
		boolean agent = args[0].equals("agent");
		// the server is up and holds the program's context
		Object context = agent
				? AgentTestSupport.startInThisJvm(() -> StartGALNEMEXMeasuringAgent.main(new String[0]), "MeasuringAgentMain", "MeasuringAgentContext",
						c -> ((MeasuringAgentContext) c).getTestjobChangeMonitor() != null)
				: AgentTestSupport.startInThisJvm(() -> StartGALNEMEXClusterController.main(new String[0]), "ClusterControllerMain", "ClusterControllerContext",
						c -> ((ClusterControllerContext) c).getTestjobChangeMonitor() != null);
		// This line is printed only after startInThisJvm has returned with a context, so a driver
		// can wait for it before writing commands to stdin.
		System.out.println("started " + args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			// The line is trimmed before splitting so that leading blanks yield no empty first
			// token. For example, "  start 1 2" gives three tokens.
			String[] tokens = line.trim().split("\\s+");
			if (tokens.length != 3 || !tokens[0].equals("start"))
			{
				System.out.println("usage: start <userId> <jobId>");
				continue;
			}
			// A non-numeric id or a failed start is caught below, so one bad line prints "start
			// failed" and the loop goes on with the next line.
			try
			{
				long userId = Long.parseLong(tokens[1]);
				long jobId = Long.parseLong(tokens[2]);
				if (agent)
				{
					AgentTestSupport.startTestjob((MeasuringAgentContext) context, userId, jobId);
				}
				else
				{
					startClusterJob((ClusterControllerContext) context, userId, jobId);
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
	 * What the controller's startClusterJob action does once the members' jobs run (their start
	 * behind the check, see AgentTestSupport.startTestjob): members and cluster job "running",
	 * completion monitor.
	 */
	public static void startClusterJob(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId) throws Exception
	{
		TestjobProperties testjobProperties = new TestjobProperties(ClusterControllerDataLib.getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId));
		// Only a cluster job in "ready to run" is started. A second "start" of the same job fails
		// here, because the job is already "running".
		if (!testjobProperties.getProperty("testjobState", "").equals("ready to run"))
		{
			throw new IllegalStateException("cluster job " + remoteClusterJobId + " not ready to run");
		}
		MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(new File(ClusterControllerDataLib.getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId), "MeasuringAgentClusterData.json"));
		HashMap<Long, Long> successfulStartedRemoteTestjobIdMap = new HashMap<>();
		for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList())
		{
			TestjobProperties memberTestjobProperties = new TestjobProperties(ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberData.getClusterMemberId()));
			// Members that are not ready to run are left as they are and kept out of the map, so
			// the monitor thread only follows members started here.
			if (memberTestjobProperties.getProperty("testjobState", "").equals("ready to run"))
			{
				memberTestjobProperties.setProperty("testjobState", "running");
				memberTestjobProperties.writeFile();
				// The map key is the member id and the value is the member's remoteTestjobId, or
				// -1 when the property is absent.
				successfulStartedRemoteTestjobIdMap.put(clusterMemberData.getClusterMemberId(), memberTestjobProperties.getPropertyAsLong("remoteTestjobId", -1));
			}
		}
		// The cluster job is set to running after its members, and its file is written before the
		// change is reported.
		testjobProperties.setProperty("testjobState", "running");
		testjobProperties.writeFile();
		clusterControllerContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, 1);
		MonitorClusterJobCompletedThread monitorClusterJobCompletedThread = new MonitorClusterJobCompletedThread(clusterControllerContext, userId, remoteClusterJobId,
				measuringAgentClusterData, successfulStartedRemoteTestjobIdMap);
		// As a daemon, the monitor thread does not by itself keep the JVM alive.
		monitorClusterJobCompletedThread.setDaemon(true);
		monitorClusterJobCompletedThread.setName("MonitorCluster-" + measuringAgentClusterData.getClusterId() + "-Job-" + remoteClusterJobId + "-Members");
		monitorClusterJobCompletedThread.start();
	}
}
