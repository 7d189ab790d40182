package com.galnemex.measuringagent.datacollector;

import com.belrora.qahttpd.HTTPdCryptoLib;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdStatisticIntSample;
import com.belrora.qahttpd.QAHTTPd;
import com.belrora.qahttpd.QAHTTPdProperties;
import com.galnemex.measuringagent.cryptolib.X509SelfSignedServerCert;
import com.galnemex.measuringagent.internal.StartGALNEMEXMeasuringAgent;
import com.galnemex.measuringagent.product.Lib;
import com.galnemex.measuringagent.product.UserDirAndFileLib;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.tools.lib.Utils;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The main class to start the GALNEMEX data collector.<br>
 * 
 */
public class StartGALNEMEXDataCollector
{

	private static final String HTTPS_CERTIFICATE_CN ="127.0.0.1";
	private static final String HTTPS_CERTIFICATE_IP ="127.0.0.1";
	
	// System exit values
	public static final int EXIT_CODE_SUCCESS 					= 0;
	/**
	 * Returned for every startup failure and also for any Throwable caught in main, including
	 * failures after startup.
	 */
	public static final int EXIT_CODE_INITIALISATION_FAILED 	= 1;
	/**
	 * Returned when the process has run longer than "MaxLifeTimeMinutes", measured from the
	 * QAHTTPd main thread start timestamp.
	 */
	public static final int EXIT_CODE_MAX_LIFE_TIME_EXCEED		= 2;
	/**
	 * Returned when the QAHTTPd server thread is no longer alive while the collector is in its
	 * wait loop.
	 */
	public static final int EXIT_CODE_QAHTTPD_LOST				= 3;
	
	/**
	 * MAIN<br>
	 * @param args
	 */	
	public static void main(String[] args)
	{
		System.out.println("Max. Java Memory = "+(Runtime.getRuntime().maxMemory() / (1024 * 1024))+" MB");
		System.out.println("Time Zone = "+Utils.getCurrentTimeZoneAsString());
		
		final ProcessHandle processHandle = ProcessHandle.current();
		
		Thread.currentThread().setName("DataCollector PID "+processHandle.pid());

		DataCollectorCurrentStateFile currentStateFile = null;
	
		// Prints only a terminated marker. It also runs on every System.exit in this class, not
		// just on termination at OS level.
		Thread processShutdownHookThread = new Thread(()->
		{
			System.out.println(Utils.formatTimestampWithMillis(System.currentTimeMillis())+" | [DataCollector Process Terminated at OS Level]");
		});
		
		Runtime.getRuntime().addShutdownHook(processShutdownHookThread);
		
		try
		{
			// Load the data collector properties
			GALNEMEXDataCollectorProperties galnemexDataCollectorProperties = new GALNEMEXDataCollectorProperties();
			
			Properties galnemexMeasuringAgentProperties = StartGALNEMEXMeasuringAgent.loadGALNEMEXMeasuringAgentProperties();
			
			long userId;
			long remoteTestjobId;
					
			// Read startup arguments
			userId = getRequiredStartupArgumentAsLong(args,"-userId");
			remoteTestjobId = getRequiredStartupArgumentAsLong(args,"-remoteTestjobId");

			// Created before the remaining arguments are checked, so that every later failure can
			// be recorded as state 5 in the catch block.
			currentStateFile = new DataCollectorCurrentStateFile (galnemexMeasuringAgentProperties,userId,remoteTestjobId);
			// State values written here are 1 while starting, 2 once running and 5 on any failure
			// or termination.
			currentStateFile.updateCollectorState(DataCollectorCurrentStateFile.COLLECTOR_STATE_OS_PROCESS_STARTED);

			// Read startup arguments: protocolType
			int protocolType = getRequiredStartupArgumentAsInt(args,"-protocolType");
			

			// An unknown protocol type stops startup here. Otherwise the switch below would fall
			// to its empty default and no protocol adapter would be set.
			if(DataCollectorProtocolLib.validProtocolTypeSet.contains(protocolType) == false)
			{
				System.out.println("Invalid protocol type : "+protocolType);
				currentStateFile.updateCollectorState(DataCollectorCurrentStateFile.COLLECTOR_STATE_OS_PROCESS_STOPPED);
				System.exit(EXIT_CODE_INITIALISATION_FAILED);
			}

			int httpsServicePort = getRequiredStartupArgumentAsInt(args,"-httpsServicePort");

			File testjobDirectory = UserDirAndFileLib.getTestjobDirectoryById(galnemexMeasuringAgentProperties,userId,remoteTestjobId);

			// Read the '.testjob.properties' from the testjob directory
			
			TestjobProperties testjobProperties = new TestjobProperties(testjobDirectory);

			// Both property files must exist before the context is built. A missing file ends the
			// process with state 5 instead of throwing.
			if(testjobProperties.fileExists() == false)
			{
				System.out.println("Failed to read file '.testjob.properties' from directory '"+testjobDirectory.getPath()+"'");
				currentStateFile.updateCollectorState(DataCollectorCurrentStateFile.COLLECTOR_STATE_OS_PROCESS_STOPPED);
				System.exit(EXIT_CODE_INITIALISATION_FAILED);
			}
			
			testjobProperties.dumpToStdout();
			
			File testjobTestSubDirectory = UserDirAndFileLib.getTestjobTestSubDirectory(galnemexMeasuringAgentProperties,userId,remoteTestjobId);
			
			// Read the '.test.properties' from the testjob 'test' sub directory
			
			TestProperties testProperties = new TestProperties(testjobTestSubDirectory);

			if(testProperties.fileExists() == false)
			{
				System.out.println("Failed to read file '.test.properties' from directory '"+testjobTestSubDirectory.getPath()+"'");
				currentStateFile.updateCollectorState(DataCollectorCurrentStateFile.COLLECTOR_STATE_OS_PROCESS_STOPPED);
				System.exit(EXIT_CODE_INITIALISATION_FAILED);
			}
			
			testProperties.dumpToStdout();
			
			// Create the data collector context object
			DataCollectorContext dataCollectorContext = new DataCollectorContext(galnemexDataCollectorProperties,galnemexMeasuringAgentProperties,
					userId,
					remoteTestjobId,
					protocolType,
					testjobProperties,
					testProperties
			);

			// ------------------------------------------------------
			// Create and start a QAHTTPd
			// ------------------------------------------------------

			// Create X509 self signed server certificate and server private key
			
			X509SelfSignedServerCert x509SelfSignedServerCert = new X509SelfSignedServerCert();
			
			// The certificate is generated anew on every start, so clients cannot pin a fixed
			// certificate between runs.
			x509SelfSignedServerCert.generate(HTTPS_CERTIFICATE_CN,HTTPS_CERTIFICATE_IP);
			
			// Generate a new random client facing server password to protect the TLS server certificate and its private key
			
			String randomCertAndKeystorePassword = Lib.generateRandomString(16);

			// Get a KeyStore object for the TLS certificate and the private key
			
			KeyStore httpsServerCertKeystore = x509SelfSignedServerCert.getKeyStore(randomCertAndKeystorePassword);
		
			System.out.println("X509 TLS server certificate generated for CN = "+HTTPS_CERTIFICATE_CN);

			// Configure QAHTTPd properties
			
			QAHTTPdProperties qahttpdProperties = new QAHTTPdProperties();
			
			qahttpdProperties.setLogLevel(HTTPdLogAdapterInterface.stringToLogLevel(galnemexDataCollectorProperties.getProperty("LogLevel")));
			
			qahttpdProperties.setServerName("Data Collector");
			
			qahttpdProperties.setServerDNSName("127.0.0.1");
			
			// Connection adapter arguments
			String[] portAdapterConfigArgs = new String[1];
			
			File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(galnemexMeasuringAgentProperties,userId,remoteTestjobId);
			
			// The connection adapter receives the canonical path of "DataCollector.port" in the
			// testjob 'out' sub directory as its only config argument.
			portAdapterConfigArgs[0] = new File(testjobOutSubDirectory.getCanonicalPath()+File.separator+"DataCollector.port").getCanonicalPath();
			
			// Create the SSLServerSocketFactory  
			
			SSLServerSocketFactory sslServerSocketFactory = HTTPdCryptoLib.getSSLServerSocketFactory("TLS",httpsServerCertKeystore,randomCertAndKeystorePassword);

			// Add a IP port connection adapter for HTTPS connections
			
			qahttpdProperties.addIpPortAdapter("com.galnemex.measuringagent.datacollector.DataCollectorTLSConnectionAdapter",sslServerSocketFactory,portAdapterConfigArgs, httpsServicePort, httpsServicePort);		

			// Only authenticated sessions are enabled, identified by the cookie named below.
			qahttpdProperties.setEnableAnonymousSessions(false);

			qahttpdProperties.setEnableAuthenticatedSessions(true);
			qahttpdProperties.setAuthenticatedSessionCookieName("DataCollectorAuthSessionId");

			// Add load able classes
			String loadableClassPath = "com/galnemex/measuringagent/datacollector/internalapi/*";
			
			qahttpdProperties.addLoadableClassPath(loadableClassPath);
			
			// Add rewrite path to map the DataCollector REST API path to a default class load path
			qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/dataCollectorApi", "/com/galnemex/measuringagent/datacollector/internalapi/InternalApi");
			
			// Add max connect time for web socket connections
			qahttpdProperties.setMaxWebSocketConnectTimeSeconds(Integer.valueOf(galnemexDataCollectorProperties.getProperty("MaxWebSocketConnectTimeSeconds")));

			// Add web socket intrusion detection properties
			qahttpdProperties.setSecurityMaxInboundWebSocketTrafficPerConnection(Long.valueOf(galnemexDataCollectorProperties.getProperty("MaxInboundWebSocketTrafficPerConnection")));
			qahttpdProperties.setSecurityMaxInboundWebSocketPayloadLengthPerFrame(Long.valueOf(galnemexDataCollectorProperties.getProperty("MaxInboundWebSocketPayloadPerFrame")));
			qahttpdProperties.setSecurityMaxInboundWebSocketFramesPerIpTimeFrame(Integer.valueOf(galnemexDataCollectorProperties.getProperty("MaxInboundWebSocketFramesPerIPTimeFrame")));
			qahttpdProperties.setSecurityMaxInboundWebSocketFramesPerIpLimit(Integer.valueOf(galnemexDataCollectorProperties.getProperty("MaxInboundWebSocketFramesPerIPLimit")));
						
			// Add rewrite path for JS / CSS libraries
			qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/fabric.js/fabric.min.js","/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/fabric/js/fabric.min.js");
			qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/FileSaver.js/FileSaver.min.js","/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/FileSaver/js/FileSaver.min.js");

			// favicon.ico
			qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/favicon.ico","/com/belrora/qahttpd/demo/htdocs/favicon.ico");


			// Create and start the Quick And Dirty HTTPd server
			QAHTTPd qahttpd = new QAHTTPd(qahttpdProperties);

			// Add the KeyStore object for the TLS certificate and the private key
			
			qahttpd.getHttpdContext().getHashMap().putObject("HttpsServerCertKeystore",httpsServerCertKeystore);

			// Start the QAHTTPd server
			
			qahttpd.start();
			
			// Add the QAHTTPd context object to the data collector context object
			dataCollectorContext.setHttpdContext(qahttpd.getHttpdContext());
			
			// Add the data collector context object to the QAHTTPd context object
			qahttpd.getHttpdContext().getHashMap().putObject("DataCollectorContext",dataCollectorContext);
			
			// Wait up to 60 seconds until the QAHTTPd is started
			int wait = 0;
			// Polls once per second. The check on wait > 60 throws on the 61st pass, so the limit
			// is about 61 seconds, not 60.
			while(qahttpd.isStartCompleted() == false)
			{
				Thread.currentThread().sleep(1000);
				wait++;
				if(wait > 60)
				{
					throw new RuntimeException("QAHTTPd not started");
				}
			}

			// Log
			HTTPdLogAdapterInterface log = qahttpd.getHttpdContext().getLogAdapter();
			
			log.message(7,"Use data collector protocol #"+protocolType+" = \""+DataCollectorProtocolLib.protocolTypeToString(protocolType)+"\"");
			
			// Create the protocol adapter
			switch(protocolType)
			{
				// Only type 1 has an adapter. Other types that validProtocolTypeSet accepts run
				// without a protocol adapter.
				case DataCollectorProtocolLib.PROTOCOL_TYPE_ONE_OUTPUT_FILE_PER_USER_GALNEMEX_TAILER :
					
					ProtocolType1Adapter protocolType1Adapter = new ProtocolType1Adapter(dataCollectorContext);
					protocolType1Adapter.initializeProtocol();
					dataCollectorContext.setProtocolAdapter(protocolType1Adapter);
					break;
					
				default :
			}
					
			// State 2 and startup completed are set only after the protocol adapter is
			// initialized.
			currentStateFile.updateCollectorState(DataCollectorCurrentStateFile.COLLECTOR_STATE_PROTOCOL_INITIALIZED);

			// Set startup completed
			dataCollectorContext.setStartupCompleted();

			// Wait for incoming requests
			// ----------------------------------------
			
			// Calculate the max working time for this DFKQSDataCollector process
			long maxLifeTimeMinutes = Long.valueOf(galnemexDataCollectorProperties.getProperty("MaxLifeTimeMinutes"));
			// Converts minutes to milliseconds as long, e.g. 120 minutes gives 120 * 60 * 1000 =
			// 7,200,000 ms.
			long maxLifeTimeMillis = (maxLifeTimeMinutes * 60L * 1000L);

			// This loop never ends normally. The process leaves it only through System.exit or an
			// exception.
			while(true)
			{
				// OS CPU load statistics
				HTTPdStatisticIntSample latestCpuLoadSample = (HTTPdStatisticIntSample)qahttpd.getHttpdContext().getOsCpuLoadStatistic().getLatestSample();
						
				// The latest CPU sample can be null, e.g. before the first sample has been taken,
				// so the summary value is left unchanged then.
				if(latestCpuLoadSample != null)
				{
					dataCollectorContext.getTestResultSummaryStatistic().setOsCpuLoadPercent(latestCpuLoadSample.getValue());
				}

				// Sleep 1 seconds
				Thread.currentThread().sleep(1000);
				
				// Wait one second(s), then check if life time is exceeded
				if((System.currentTimeMillis() - qahttpd.getHttpdContext().getMainThreadStartTimestamp()) > maxLifeTimeMillis)
				{
					log.message(10,"*** Data collector process max life time of "+maxLifeTimeMinutes+" minutes exceed - Process terminated! ***");
					currentStateFile.updateCollectorState(DataCollectorCurrentStateFile.COLLECTOR_STATE_OS_PROCESS_STOPPED);
					System.exit(EXIT_CODE_MAX_LIFE_TIME_EXCEED);
				}

				// Check is QAHTTPd is alive or teardown occurred 
				if(qahttpd.isAlive() == false)
				{
					log.message(10,"*** Data collector process unexpectedly lost QAHTTPd server thread - Process terminated! ***");
					currentStateFile.updateCollectorState(DataCollectorCurrentStateFile.COLLECTOR_STATE_OS_PROCESS_STOPPED);
					System.exit(EXIT_CODE_QAHTTPD_LOST);
				}
			}
		}
		catch(Throwable tr)
		{
			tr.printStackTrace();
			if(currentStateFile != null)
			{
				try
				{
					currentStateFile.updateCollectorState(DataCollectorCurrentStateFile.COLLECTOR_STATE_OS_PROCESS_STOPPED);
				}
				catch(IOException ie)
				{
					ie.printStackTrace();
				}
			}
			System.exit(EXIT_CODE_INITIALISATION_FAILED);
		}
	}
	
	/**
	 * Get the startup argument for a parameter name<br>
	 * @param args
	 * @param argumentName
	 * @return
	 */
	private static String getStartupArgument(String[] args,String argumentName)
	{
		for(int x=0;x<args.length;x++)
		{
			// Names must match exactly, case-sensitive. If a name occurs more than once, the first
			// occurrence that has a following value wins.
			if(args[x].compareTo(argumentName) == 0)
			{
				// A name in the last position has no value and is skipped, so the method can still
				// return null for it.
				if(x < (args.length-1))
				{
					return args[x+1];
				}
				else
				{
					// Last argument is the argument name and the argument value is missing => Don't return null now
					// In the calling method an exception to indicate, that an argument value is missing
				}
			}
		}
		// null means the name is absent or has no value. Callers turn this into an
		// IllegalArgumentException.
		return null;
	}
	
	private static long getRequiredStartupArgumentAsLong(String[] args,String argumentName)
	{
		String strValue = getStartupArgument(args,argumentName);
		if(strValue == null)
		{
			throw new IllegalArgumentException("Startup argument '"+argumentName+"' missing or has no value");
		}
		else
		{
			// A non-numeric value throws NumberFormatException instead of IllegalArgumentException
			// with the argument name. In main both end in exit code 1.
			return Long.valueOf(strValue);
		}
	}
	
	private static int getRequiredStartupArgumentAsInt(String[] args,String argumentName)
	{
		String strValue = getStartupArgument(args,argumentName);
		if(strValue == null)
		{
			throw new IllegalArgumentException("Startup argument '"+argumentName+"' missing or has no value");
		}
		else
		{
			return Integer.valueOf(strValue);
		}
	}
	
}
