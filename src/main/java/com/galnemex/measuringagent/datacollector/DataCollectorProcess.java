/*
 * Launches the data collector as a separate JVM for one user and remote testjob, then blocks until
 * the child reports its HTTPS port. The constructor resolves the ids, the job's output directory
 * and a requested service port. startOSProcess builds the java command line from measuring agent
 * properties and sends stdout and stderr into that directory. It then registers the child in the
 * context's OS process sanity map, writes a PID file and polls a port file. The port read from
 * that file is what getDataCollectorServicePort returns; before that it returns -1.
 */
package com.galnemex.measuringagent.datacollector;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.internal.OSUserProcessSanityMapEntry;
import com.galnemex.measuringagent.product.InternalDataLib;
import com.galnemex.measuringagent.product.UserDirAndFileLib;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestjobProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Properties;

public class DataCollectorProcess {
	public static final String DATA_COLLECTOR_OUT_FILE_NAME = "DataCollector.out";
	public static final String DATA_COLLECTOR_ERR_FILE_NAME = "DataCollector.err";
	public static final String DATA_COLLECTOR_PORT_FILE_NAME = "DataCollector.port";
	public static final String DATA_COLLECTOR_PID_FILE_NAME = "DataCollector.pid";
	/**
	 * Timeout in seconds for the port file to appear after the child process has started.
	 */
	private static final long DATA_COLLECTOR_START_OS_PROCESS_TIMEOUT = 45;

	private final MeasuringAgentContext measuringAgentContext;
	private final Properties measuringAgentProperties;
	private final HTTPdLogAdapterInterface log;
	private final long userId;
	private final int dataCollectorProtocolType;
	private final long localTestjobId;
	private final long remoteTestjobId;
	private final boolean isMonitoringJob;
	
	/**
	 * Per-user, per-remote-testjob directory holding the .out, .err, .port and .pid files of the
	 * child process.
	 */
	private File testjobOutSubDirectory = null;
	/**
	 * Port passed to the child as -httpsServicePort; fetched once in the constructor, so every
	 * startOSProcess call on this instance passes the same value.
	 */
	private int nextCollectorServicePort = -1;
	/**
	 * Port the child actually reported through the port file; stays -1 until startOSProcess
	 * returns successfully.
	 */
	private int realCollectorServicePort = -1;
	/**
	 * Set as soon as the OS process starts, so it is non-null even when startOSProcess later times
	 * out.
	 */
	private Process dataCollectorProcess = null;
	
	public DataCollectorProcess(MeasuringAgentContext measuringAgentContext, long userId, TestjobProperties testjobProperties, 
		TestProperties testProperties, int dataCollectorProtocolType) throws IOException {
		this.measuringAgentContext = measuringAgentContext;
		this.measuringAgentProperties = measuringAgentContext.getMeasuringAgentProperties();
		this.log = measuringAgentContext.getHttpdContext().getLogAdapter();

		this.userId = userId;
		this.dataCollectorProtocolType = dataCollectorProtocolType;
		this.localTestjobId = testjobProperties.getPropertyAsLong("localTestjobId", -1);	
		this.remoteTestjobId = testjobProperties.getPropertyAsLong("remoteTestjobId", -1);	
		// The job counts as monitoring only when testjobType is exactly "monitoring"; a missing
		// property defaults to "" and gives false.
		isMonitoringJob = (testjobProperties.getProperty("testjobType", "").compareTo("monitoring") == 0);
		String scriptType = testProperties.getProperty("scriptType", "");
		
		testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
		nextCollectorServicePort = InternalDataLib.getNewDataCollectorServicePort();			
		
		log.message(7, "Initializing DataCollectorProcess for user id = " + userId + 
			", remote testjob id = " + remoteTestjobId + 
			", script type = '" + TestProperties.scriptTypeToVisibleText(scriptType) + "'" +
			", testjob out directory = '" + testjobOutSubDirectory.getCanonicalPath() + "'");
	}
	
	public Process startOSProcess() throws DataCollectorProcessStartException, IOException {
		String javaExe = measuringAgentProperties.getProperty("DataCollectorProcessJavaPath");
		
		String javaXmx;
		// A value other than -1 from the context wins over the configured
		// DataCollectorProcessJavaXmx and gets an "m" suffix, e.g. 512 becomes -Xmx512m.
		if (measuringAgentContext.getAutoAdjustDataCollectorJavaXmx() != -1) {
			javaXmx = measuringAgentContext.getAutoAdjustDataCollectorJavaXmx() + "m";
		} else {
			javaXmx = measuringAgentProperties.getProperty("DataCollectorProcessJavaXmx", "").trim();
			if (javaXmx.length() == 0) {
				throw new DataCollectorProcessStartException(getMeasuringAgentPropertiesPath() + " contains no value for DataCollectorProcessJavaXmx");
			}
		}
		
		// For monitoring jobs the monitoring-specific setting replaces whatever was chosen above.
		// The earlier check still runs first, so a missing DataCollectorProcessJavaXmx still
		// aborts when auto-adjust is -1.
		if (isMonitoringJob) {
			javaXmx = measuringAgentProperties.getProperty("SyntheticMonitoringDataCollectorProcessJavaXmx", "").trim();
			if (javaXmx.length() == 0) {
				throw new DataCollectorProcessStartException(getMeasuringAgentPropertiesPath() + " contains no value for SyntheticMonitoringDataCollectorProcessJavaXmx");
			}
		}
		
		// -Dnashorn.args="--no-deprecation-warning" suppresses the Nashorn deprecation warning
		ArrayList<String> commandList = new ArrayList<String>();
		commandList.add(javaExe);
		commandList.add("-Xmx" + javaXmx);
		commandList.add("-cp");
		// The child reuses the current JVM's classpath, so it can load the same data collector
		// classes without separate installation.
		commandList.add(ManagementFactory.getRuntimeMXBean().getClassPath());
		// Computing this path can throw RuntimeException before any process is started, if the
		// property is missing or names a nonexistent file.
		commandList.add("-DgalnemexDataCollectorProperties=" + getDataCollectorPropertiesPath());
		commandList.add("-DgalnemexMeasuringAgentProperties=" + getMeasuringAgentPropertiesPath());
		commandList.add("-Dnashorn.args=\"--no-deprecation-warning\"");
		commandList.add("com.galnemex.measuringagent.datacollector.StartGALNEMEXDataCollector");
		commandList.add("-userId");
		commandList.add("" + userId);
		commandList.add("-remoteTestjobId");
		commandList.add("" + remoteTestjobId);
		commandList.add("-protocolType");
		commandList.add("" + dataCollectorProtocolType);
		commandList.add("-httpsServicePort");
		commandList.add("" + nextCollectorServicePort);
		StringBuilder commandLog = new StringBuilder();
		for (String command : commandList) {
			commandLog.append(command);
			commandLog.append(' ');
		}
		log.message(7, "Start DataCollectorProcess with: " + commandLog.toString());
		ProcessBuilder pb = new ProcessBuilder(commandList);
		// Paths are built from the canonical directory path, so the log lines and files refer to a
		// resolved location.
		File outputFile = new File(testjobOutSubDirectory.getCanonicalPath() +	File.separator + DataCollectorProcess.DATA_COLLECTOR_OUT_FILE_NAME);
		File errorFile = new File(testjobOutSubDirectory.getCanonicalPath() +	File.separator + DataCollectorProcess.DATA_COLLECTOR_ERR_FILE_NAME);
		File portFile = new File(testjobOutSubDirectory.getCanonicalPath() +	File.separator + DataCollectorProcess.DATA_COLLECTOR_PORT_FILE_NAME);
		File pidFile = new File(testjobOutSubDirectory.getCanonicalPath() +	File.separator + DataCollectorProcess.DATA_COLLECTOR_PID_FILE_NAME);
		pb.redirectOutput(outputFile);
		pb.redirectError(errorFile);
						
		// start GALNEMEX Data Collector process
		try {
			dataCollectorProcess = pb.start();
		} catch (Exception ex) {
			throw new DataCollectorProcessStartException("Start of DataCollectorProcess failed at OS level", ex);
		}
		log.message(7, "DataCollectorProcess started. PID = " + dataCollectorProcess.pid());
		// The child is registered in the sanity map right after start; the exit handler below
		// removes it by PID.
		measuringAgentContext.getOsUserProcessSanityMap().addNewProcess(userId, localTestjobId, remoteTestjobId, 
			dataCollectorProcess, OSUserProcessSanityMapEntry.OS_PROCESS_TYPE_EXECUTE_DATA_COLLECTOR);
		Runnable processExitHandler = () -> { 
			measuringAgentContext.getOsUserProcessSanityMap().removeProcess(dataCollectorProcess.pid());
		};
		// onExit returns a CompletableFuture, so the handler still runs if the process has already
		// exited before thenRun is attached.
		dataCollectorProcess.onExit().thenRun(processExitHandler);
		try (PrintWriter pw = new PrintWriter(new FileWriter(pidFile))) {
			pw.println("" + dataCollectorProcess.pid());
		}
		
		// wait until internal server/port is known
		long startWaitTime = System.currentTimeMillis();
		while (true) {
			try {
				Thread.currentThread().sleep(500);
			} catch (InterruptedException ie) {
				throw new DataCollectorProcessStartException("Error: Wait for start of DataCollectorProcess interrupted", ie);
			}

			// The length check keeps an existing but still empty port file from being read;
			// polling continues until the child has written something.
			if (portFile.exists() && portFile.length() > 0) {
				try (BufferedReader bin = new BufferedReader(new FileReader(portFile))) {
					String line = bin.readLine();
					realCollectorServicePort = Integer.parseInt(line);
				}
				
				// OS process running and HTTPS port determined
				log.message(7, "DataCollectorProcess ready. PID = " + dataCollectorProcess.pid() 
					+ ", HTTPS port = " + realCollectorServicePort);
				
				// done
				return dataCollectorProcess;
			}

			// Waiting...
			long timeNow = System.currentTimeMillis();			
			// Integer division truncates, so the timeout fires only once 46000 ms have elapsed
			// (46000 / 1000 = 46 > 45); at 45999 ms the quotient is still 45. With 500 ms sleeps
			// that is about 92 polls.
			if (((timeNow - startWaitTime) / 1000) > DATA_COLLECTOR_START_OS_PROCESS_TIMEOUT) {
				// GALNEMEX Data Collector is not running
				log.message(9, "DataCollectorProcess not ready after " + DATA_COLLECTOR_START_OS_PROCESS_TIMEOUT 
					+ " seconds. PID = " + dataCollectorProcess.pid()); 
				// The child process is left running and registered when this is thrown; only the
				// caller sees the failure.
				throw new DataCollectorProcessStartException("Error: DataCollectorProcess not ready after " + DATA_COLLECTOR_START_OS_PROCESS_TIMEOUT + " seconds"); 
			}
		}
	}
	
	private String getMeasuringAgentPropertiesPath() throws IOException {
		// Needs the galnemexMeasuringAgentProperties system property to be set; if it is missing, new
		// File(null) throws NullPointerException.
		return new File(System.getProperty("galnemexMeasuringAgentProperties")).getCanonicalPath(); // from command line
	}
	
	private String getDataCollectorPropertiesPath() throws IOException {
		// The property value is trimmed, so a value made only of blanks counts as missing.
		String dataCollectorPropertiesPath = 
			measuringAgentContext.getMeasuringAgentProperties().getProperty("DataCollectorPropertiesPath", "").trim();
		if (dataCollectorPropertiesPath.length() == 0) {
			throw new RuntimeException("Property DataCollectorPropertiesPath missing in measuring agent properties");
		}
		File f = new File(dataCollectorPropertiesPath);
		if (!f.exists()) {
			throw new RuntimeException("Property DataCollectorPropertiesPath in measuring agent properties points to invalid file '" + 
				dataCollectorPropertiesPath + "'");
		}
		// Canonical form so the child receives an absolute, resolved path regardless of its
		// working directory.
		return f.getCanonicalPath();
	}
	
	
	public long getUserId() {
		return userId;
	}
	
	public long getRemoteTestjobId() {
		return remoteTestjobId;
	}		
	
	public File getTestjobOutSubDirectory() {
		return testjobOutSubDirectory;
	}
	
	/**
	 * Returns the port reported by the child, not the requested nextCollectorServicePort.
	 */
	public int getDataCollectorServicePort() {
		return realCollectorServicePort;
	}
	
	public Process getDataCollectorProcess() {
		return dataCollectorProcess;
	}
}
