/*
 * Runs one background thread per cluster job. It starts a member-monitor thread for each started
 * remote testjob and polls once a second until all of them have ended. It then counts their
 * outcomes and writes the cluster job state into the job's testjob properties. If any member
 * completed, it merges the member result files into one combined result and reports the state
 * change. Log messages go both to the cluster controller's log adapter and to a per-job log file.
 * That file is opened in the constructor and closed only in the finally block of run(), so run()
 * must be executed for it to be closed.
 */
package com.galnemex.measuringagent.clustercontroller.api;

import com.belrora.qahttpd.HTTPdCombinedLogAdapter;
import com.belrora.qahttpd.HTTPdPrintWriterLogAdapter;
import com.galnemex.measuringagent.clustercontroller.ClusterControllerContext;
import com.galnemex.measuringagent.clustercontroller.ClusterControllerDataLib;
import com.galnemex.server.product.MeasuringAgentClusterData;
import com.galnemex.server.product.MeasuringAgentClusterMemberData;
import com.galnemex.server.product.TestResult;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.tools.lib.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;

import org.apache.commons.io.FileUtils;

/**
 * MonitorClusterJobCompletedThread monitors the completion of a cluster-job and combines the cluster member results.
 */
public class MonitorClusterJobCompletedThread extends Thread {
	//--- constants --------------------------------------------------------------------------------
	
	public static final String LOG_FILE_NAME = "monitorClusterJob.log";

	//--- instance variables -----------------------------------------------------------------------
	
	private final ClusterControllerContext clusterControllerContext;
	/**
	 * Fans each message out to every adapter added to it; the constructor adds two, the
	 * controller's adapter and the per-job file adapter.
	 */
	private final HTTPdCombinedLogAdapter log = new HTTPdCombinedLogAdapter();
		
	private final long userId;
	private final long clusterJobId;
	private final MeasuringAgentClusterData measuringAgentClusterData;
	/**
	 * The reference is stored as given and iterated once at the start of run(); its size decides
	 * how many member threads are started.
	 */
	private final HashMap<Long, Long> successfulStartedRemoteTestjobIdMap;  // key = clusterMemberId, value = remoteTestjobId
	/**
	 * Filled only after all member threads have ended, and only for members whose thread reports
	 * an OS delta time other than -1.
	 */
	private final HashMap<Long, Long> clusterMemberOsDeltaTimeMap = new HashMap<>(); // key = clusterMemberId, value = osDeltaTime
	/**
	 * Holds both the per-job log file and the combined result file written at the end of run().
	 */
	private final File clusterJobOutSubDirectory;
	/**
	 * Buffered, so log lines may reach the file only when the buffer fills or when run() closes
	 * the writer.
	 */
	private final PrintWriter logFileWriter;

	//--- constructor ------------------------------------------------------------------------------
	
	/**
	 * @param clusterControllerContext the context (config/log...)
	 */
	public MonitorClusterJobCompletedThread(ClusterControllerContext clusterControllerContext,
										    long userId,
										    long clusterJobId,
	                                        MeasuringAgentClusterData measuringAgentClusterData,
	                                        HashMap<Long, Long> successfulStartedRemoteTestjobIdMap) throws IOException {
		this.clusterControllerContext = clusterControllerContext;
		// Added first, so messages keep reaching the cluster controller's normal log as well as
		// the job file.
		this.log.addLogAdapter(clusterControllerContext.getHttpdContext().getLogAdapter());   // use logging of the clusterController
		
		this.userId = userId;
		this.clusterJobId = clusterJobId;
		this.measuringAgentClusterData = measuringAgentClusterData;
		this.successfulStartedRemoteTestjobIdMap = successfulStartedRemoteTestjobIdMap;
		
		// set up MonitorClusterJob log
		this.clusterJobOutSubDirectory = ClusterControllerDataLib.getClusterJobOutSubDirectory(clusterControllerContext.getClusterControllerProperties(), userId, clusterJobId);
		// The per-job log lives in the job's out subdirectory; a missing directory makes the
		// FileWriter throw an IOException, which the constructor passes to its caller.
		File logFile = new File(this.clusterJobOutSubDirectory.getPath() + File.separator + LOG_FILE_NAME);
		// FileWriter is opened without the append flag, so any existing log file of the same job
		// is overwritten.
		this.logFileWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFile, StandardCharsets.UTF_8)));
		HTTPdPrintWriterLogAdapter httPdPrintWriterLogAdapter = new HTTPdPrintWriterLogAdapter(this.logFileWriter, true);
		// Copies the controller's current log level, so the job file filters messages the same
		// way.
		httPdPrintWriterLogAdapter.setLogLevel(clusterControllerContext.getHttpdContext().getLogAdapter().getLogLevel());  // use logging level of the clusterController
		this.log.addLogAdapter(httPdPrintWriterLogAdapter);
	}

	//--- run() ------------------------------------------------------------------------------------
	
	@Override
	public void run() {
		
		this.log.message(7, "Time Zone = " + Utils.getCurrentTimeZoneAsString());
		this.log.message(7, "Thread started");
		ArrayList<MonitorClusterJobMemberCompletedThread> monitorClusterJobMemberCompletedThreadList = new ArrayList<>();   // list of MonitorCluster-Job-Member-Threads
		try {
			// create and start monitor-cluster-job-member-completed-threads
			for (Map.Entry<Long, Long> entry : this.successfulStartedRemoteTestjobIdMap.entrySet()) {
				long clusterMemberId = entry.getKey();
				long remoteTestjobId = entry.getValue();
				// Each member thread gets this.log, so its messages also land in the per-job log
				// file.
				MonitorClusterJobMemberCompletedThread monitorClusterJobMemberCompletedThread = new MonitorClusterJobMemberCompletedThread(this.clusterControllerContext,
																											   				 this.log,
																											   				 this.measuringAgentClusterData.getClusterMemberById(clusterMemberId),
																											   				 this.userId,
																											   				 this.clusterJobId,
																											   				 remoteTestjobId);
				// Daemon threads do not keep the JVM alive if it shuts down before they finish.
				monitorClusterJobMemberCompletedThread.setDaemon(true);
				// For example, cluster 3, job 42 and member 7 give the name
				// "MonitorCluster-3-Job-42-Member-7".
				monitorClusterJobMemberCompletedThread.setName("MonitorCluster-" + this.measuringAgentClusterData.getClusterId() + "-Job-" + this.clusterJobId + "-Member-" + clusterMemberId);
				monitorClusterJobMemberCompletedThread.start();   // create and start monitor-testjobThread
				monitorClusterJobMemberCompletedThreadList.add(monitorClusterJobMemberCompletedThread);
				// Spaces out thread starts by 10 ms; like the sleeps below, it throws
				// InterruptedException if this thread is interrupted, which ends run() in the
				// outer catch.
				Thread.sleep(10);
			}
			// wait until all threads are finished
			for (;;) {
				// The sleep comes before the check, so the loop takes at least one second; with an
				// empty map the counts are 0 == 0 and it exits after that first sleep.
				Thread.sleep(1000);
				// Recounted from zero on every pass, since a thread once dead stays dead and each
				// pass must see the full total.
				int numTerminatedThreads = 0;
				for (MonitorClusterJobMemberCompletedThread monitorClusterJobMemberCompletedThread : monitorClusterJobMemberCompletedThreadList) {
					if (!monitorClusterJobMemberCompletedThread.isAlive()) {
						++numTerminatedThreads;
					}
				}
				if (numTerminatedThreads == monitorClusterJobMemberCompletedThreadList.size()) {
					break;
				}
			}
			// all member threads are terminated, get statistics
			int numCompleted = 0;
			int numExecutionFailed = 0;
			int numOtherStates = 0;
			for (MonitorClusterJobMemberCompletedThread monitorClusterJobMemberCompletedThread : monitorClusterJobMemberCompletedThreadList) {
				// Completed is tested first, so a thread that reports both completed and execution
				// failed counts only as completed.
				if (monitorClusterJobMemberCompletedThread.isTestjobCompleted()) {
					++numCompleted;
				} else if (monitorClusterJobMemberCompletedThread.isTestjobExecutionFailed()) {
					++numExecutionFailed;
				} else {
					++numOtherStates;
				}
				// -1 means the member thread has no delta time, so no entry is stored for that
				// member.
				if (monitorClusterJobMemberCompletedThread.getOsDeltaTime() != -1) {
					this.clusterMemberOsDeltaTimeMap.put(monitorClusterJobMemberCompletedThread.getClusterMemberId(), monitorClusterJobMemberCompletedThread.getOsDeltaTime());  // key = clusterMemberId, value = osDelta-time
				}
			}
			// The three counts always add up to the number of member threads.
			this.log.message(7, "All cluster members threads are terminated | 'completed' = " + numCompleted + ", 'execution failed' = " + numExecutionFailed + ", 'other states' = " + numOtherStates);
			if (numOtherStates > 0) {
				this.log.message(9, "*** Internal error: some test jobs are not in 'completed' or 'execution failed' state ***");
			}
			// cluster test job is completed when numCompleted >= numExecutionFailed + numOtherStates
			boolean clusterJobCompleted = numCompleted >= (numExecutionFailed + numOtherStates);
			// update cluster testjob properties
			TestjobProperties clusterTestjobProperties = null;
			// The job counts as completed when completed members are at least as many as the rest.
			// For example, 2 completed, 1 failed and 1 other gives 2 >= 2, so the job is
			// completed; with no members, 0 >= 0 also gives completed.
			try {
				File clusterJobDirectory = ClusterControllerDataLib.getClusterJobDirectoryById(this.clusterControllerContext, this.userId, this.clusterJobId);
				clusterTestjobProperties = new TestjobProperties(clusterJobDirectory);			// load cluster job testjob properties
				if (clusterJobCompleted) {
					clusterTestjobProperties.setProperty("testjobState", "completed");
					this.log.message(7, "Cluster job state set to 'completed'");
				} else {
					clusterTestjobProperties.setProperty("testjobState", "execution failed");
					this.log.message(7, "Cluster job state set to 'execution failed'");
				}
				// The state is saved before combining starts, so it persists even if combining
				// later fails or gives up.
				clusterTestjobProperties.writeFile();
			} catch (IOException iex) {
				this.log.message(9, "Failed to update the cluster testjob properties", iex);	
				// Returning here skips the state-change report; the finally block still closes the
				// log file.
				return;
			}
			// These stay -1 unless a combined result is written, and -1 is what reportStateChange
			// then receives.
			long numMeasuredWarnings = -1;
			long numMeasuredErrors = -1;
			// combine cluster test job results
			if (numCompleted > 0) {
				this.log.message(7, "Combining cluster result started ...");
				try {
					File clusterTopSubdirectory = ClusterControllerDataLib.getClusterTopSubdirectory(this.clusterControllerContext, this.userId, this.clusterJobId);
					File measuringAgentClusterDataFile = new File(clusterTopSubdirectory.getPath() + File.separator + "MeasuringAgentClusterData.json");
					if (!measuringAgentClusterDataFile.exists()) {
						this.log.message(9, "Cluster data file not exists: " + measuringAgentClusterDataFile.getPath());
						// Giving up here also skips the state-change report, although the state
						// was already written to the properties file.
						return;		// give up
					} 
					// This local variable shadows the field; the member list comes from the file
					// on disk, not from the data passed to the constructor.
					MeasuringAgentClusterData measuringAgentClusterData = MeasuringAgentClusterData.loadFromFile(measuringAgentClusterDataFile);
					TestResult clusterTestResult = null;
					JsonArray clusterMembersResultSummaryStatisticList = new JsonArray();
					// Every member listed in the file is tried, whatever its state; any missing
					// directory, properties file, file name or result file only skips that member.
					for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {  // for each cluster member ...
						// get the member result
						long clusterMemberId = clusterMemberData.getClusterMemberId();
						File clusterMemberDirectory = ClusterControllerDataLib.getClusterMemberDirectory(this.clusterControllerContext, this.userId, this.clusterJobId, clusterMemberId);
						if (!clusterMemberDirectory.exists()) {
							this.log.message(9, "Cluster member " + clusterMemberId + " : member 'top' directory not exists: " + clusterMemberDirectory.getPath());
							continue;		// ignore cluster member result, check next one
						} 
						// Constructing the properties object does not by itself prove the file
						// exists, hence the fileExists check that follows.
						TestjobProperties memberTestjobProperties = new TestjobProperties(clusterMemberDirectory);  // load cluster member testjob properties
						if (!memberTestjobProperties.fileExists()) {
							this.log.message(9, "Cluster member " + clusterMemberId + " : test job properties file not exists");
							continue;		// ignore cluster member result, check next one
						}
						String testjobResultFileName = memberTestjobProperties.getProperty("testjobResultFileName", "");  // cluster member testjob result name
						if (testjobResultFileName.length() == 0) {
							this.log.message(9, "Cluster member " + clusterMemberId + " : test job properties file contains no 'testjob result file name'");
							continue;		// ignore cluster member result, check next one
						}	
						this.log.message(7, "Cluster member " + clusterMemberId + " : process testjob result file " + testjobResultFileName);
						File clusterMemberOutSubdirectory = ClusterControllerDataLib.getClusterMemberOutSubdirectory(this.clusterControllerContext, this.userId, this.clusterJobId, clusterMemberId);
						if (!clusterMemberOutSubdirectory.exists()) {
							this.log.message(9, "Cluster member " + clusterMemberId + " : member 'out' subdirectory not exists: " + clusterMemberOutSubdirectory.getPath());
							continue;		// ignore cluster member result, check next one
						}
						File testjobResultFile = new File(clusterMemberOutSubdirectory.getPath() + File.separator + testjobResultFileName);
						if (!testjobResultFile.exists()) {
							this.log.message(9, "Cluster member " + clusterMemberId + " : test job result file not exists: " + testjobResultFile);
							continue;		// ignore cluster member result, check next one
						}
						// The whole result file is read into memory as a string before it is
						// parsed into a TestResult.
						TestResult memberTestResult = new TestResult(Json.parse(FileUtils.readFileToString(testjobResultFile, StandardCharsets.UTF_8)).asObject());
						// create initial cluster test result
						if (clusterTestResult == null) {
							// The first member with a readable result decides the cluster result's
							// file name and cluster info. It also sets the result type and
							// sampling granularity used in the constructor call below.
							clusterTestjobProperties.setProperty("testjobResultFileName", testjobResultFileName);  // same name as cluster member result file name
							clusterTestjobProperties.setProperty("executeMeasuringAgentClusterInfo",
																 memberTestjobProperties.getProperty("executeMeasuringAgentClusterInfo", ""));  // copy from cluster member
							// Saved again, so the properties file names the result file before
							// that file is written.
							clusterTestjobProperties.writeFile();
							clusterTestResult = new TestResult(memberTestResult.getTestResultType(),
															   clusterTestjobProperties,
															   memberTestResult.getTestResultSummaryStatistic().getSamplingGranularity());
						}
						// Every readable member is merged, including the first one, whose result
						// only served as the template for the empty cluster result.
						clusterTestResult.mergeClusterMemberTestResult(memberTestResult, clusterMemberData);
					}   // for each cluster member
					// write combined test job result 
					if (clusterTestResult != null) {
						// Uses the file name stored at the first merge, but places the file in the
						// cluster job's own out subdirectory.
						File clusterTestResultFile = new File(this.clusterJobOutSubDirectory.getPath() + File.separator + clusterTestjobProperties.getProperty("testjobResultFileName", ""));
						FileUtils.writeStringToFile(clusterTestResultFile, clusterTestResult.toJsonObject(false).toString(), StandardCharsets.UTF_8);
						this.log.message(7, "... Combining cluster result successfully completed");
						this.log.message(7, "Cluster result file " + clusterTestjobProperties.getProperty("testjobResultFileName", ""));
						numMeasuredWarnings = clusterTestResult.getNumMeasuredWarnings();
						// Fatal messages are counted as errors; for example, 3 errors and 1 fatal
						// give 4.
						numMeasuredErrors = clusterTestResult.getNumMeasuredErrors() + clusterTestResult.getNumMeasuredFatal();
					} else {
						this.log.message(9, "Failed to combine cluster result - no cluster member results available");
					}
				} catch (IOException iex) {
					// Counts set after a successful write are kept; otherwise they stay -1, and
					// the state change is still reported below.
					this.log.message(9, "Error occurred while combining cluster result", iex);	
				}
			} // combine cluster test job results
			// inform testjob change monitor about state change
			this.log.message(7, "Cluster job state change monitor notified - cluster job state '" + clusterTestjobProperties.getProperty("testjobState", "") + "'");
			// Also reached after an IOException while combining, and when no member completed, so
			// the state written earlier is still reported, with -1 counts.
			this.clusterControllerContext.getTestjobChangeMonitor().reportStateChange(this.userId, clusterTestjobProperties, numMeasuredWarnings, numMeasuredErrors);
		} catch (InterruptedException iex) {
			// Only this thread stops here; member threads already started are not interrupted by
			// it.
			this.log.message(8, "Thread interrupted");
		} finally {
			this.log.message(7, "Thread terminated");
			try {
				// Closing flushes any buffered lines into the per-job log file.
				this.logFileWriter.close();
			} catch (Exception e) {
				System.out.println("*** Error: Failed to close log file ***");
				e.printStackTrace();
			}
		}
	}

}
