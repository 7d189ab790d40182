/*
 * Starts the agent's HTTPS server and its helper threads. It reads memory arguments and can
 * compute -Xmx values for the data collector and the test program. It loads the agent and data
 * collector properties files and makes a new self-signed TLS certificate under a random in-memory
 * password. It then configures QAHTTPd (listener, filters, rewrite paths, WebSocket limits, log
 * adapters) and starts it. It publishes the MeasuringAgentContext in the httpd context, waits for
 * startup, starts the housekeeping and optional threads, and blocks until the server ends. Any
 * Throwable inside the main try block is printed, and main then returns.
 */
package com.galnemex.measuringagent.internal;

import com.belrora.qahttpd.HTTPdCircularMemoryLogAdapter;
import com.belrora.qahttpd.HTTPdCombinedLogAdapter;
import com.belrora.qahttpd.HTTPdCryptoLib;
import com.belrora.qahttpd.HTTPdLogAdapter;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.QAHTTPd;
import com.belrora.qahttpd.QAHTTPdProperties;
import com.galnemex.measuringagent.agentcontroller.StartAgentControllersThreads;
import com.galnemex.measuringagent.cryptolib.X509SelfSignedServerCert;
import com.galnemex.measuringagent.javascript.JavaScriptProcessorWatchdogThread;
import com.galnemex.measuringagent.product.InternalDataLib;
import com.galnemex.measuringagent.product.Lib;
import com.galnemex.measuringagent.product.TestjobChangeMonitor;
import com.galnemex.measuringagent.product.XvfbProcess;
import com.galnemex.measuringagent.product.XvfbProcessList;
import com.galnemex.tools.lib.Utils;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.commons.lang3.SystemUtils;

/**
 * GALNEMEX Measuring Agent
 */
public class StartGALNEMEXMeasuringAgent {
	/**
	 * Floor in MB for the computed data collector -Xmx, applied only when auto adjust runs.
	 */
	private static final long MIN_AUTO_ADJUST_DATA_COLLECTOR_JAVA_XMX = 256; // minimum for auto adjust

	/**
	 * Floor in MB for the computed test program -Xmx; the computed value is raised to this even
	 * when physical memory is too small.
	 */
	private static final long MIN_AUTO_ADJUST_JAVA_TEST_PROGRAM_JAVA_XMX = 256; // minimum for auto adjust

	/**
	 * Set by loadGALNEMEXMeasuringAgentProperties only after a successful load, so it stays null
	 * until then.
	 */
	private static File measuringAgentPropertiesFile = null;

	/**
	 * Main
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		// May be null; the null check below then skips auto-detection and physical memory stays
		// unknown unless given as an argument.
		OperatingSystemMXBean osMXBean = Lib.getOperatingSystemMXBean();
		boolean autoAdjustMemory = false;
		// -1 means not given on the command line; both values are in MB after getMemoryArgInMB.
		long osPhysicalMemoryMB = -1;
		long osReservedMemoryMB = -1;

		// get args
		for (int x = 0; x < args.length; x++) {
			switch (args[x]) {
			case "-autoAdjustMemory":
				autoAdjustMemory = true;
				break;
			case "-osPhysicalMemory":
				if (x < args.length - 1) {
					osPhysicalMemoryMB = getMemoryArgInMB(args[x + 1]);
					x++;
				}
				break;
			case "-osReservedMemory":
				if (x < args.length - 1) {
					osReservedMemoryMB = getMemoryArgInMB(args[x + 1]);
					x++;
				}
				break;
			}
		}

		try {
			System.out.println("Measuring Agent V4.5.18");
			System.out.println("Max. Java Memory = " + (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + " MB");

			// auto detect OS physical memory
			if ((osPhysicalMemoryMB == -1) && (osMXBean != null)) {
				// Runs only when -osPhysicalMemory was not given, so an explicit argument always
				// wins over detection.
				osPhysicalMemoryMB = osMXBean.getTotalPhysicalMemorySize() / (1024 * 1024);
				System.out.println("OS Physical Memory (auto-detected) = "
						+ Lib.roundDoubleToDecimalPoints(
								((double) osMXBean.getTotalPhysicalMemorySize() / (double) (1024 * 1024 * 1024)), 3)
						+ " GiB");
			}

			// -1 is stored in the context whenever auto adjust is off or cannot run.
			long autoAdjustDataCollectorJavaXmx = -1;
			long autoAdjustJavaTestProgramJavaXmx = -1;
			if (autoAdjustMemory == true) {

				boolean canAutoAdjustMemory = true;
				if (osPhysicalMemoryMB <= 0) {
					System.out.println(
							"*** Auto Adjust Memory cannot be performed: OS Physical Memory unknown | Hint: use argument -osPhysicalMemory <value[MB|GB]>");
					canAutoAdjustMemory = false;
				}
				// Only a negative value blocks auto adjust, so an explicit reserved memory of 0 is
				// accepted.
				if (osReservedMemoryMB < 0) {
					System.out.println(
							"*** Auto Adjust Memory cannot be performed: OS Reserved Memory not set | Hint: use argument -osReservedMemory <value[MB|GB]>");
					canAutoAdjustMemory = false;
				}

				if (canAutoAdjustMemory == true) {
					// Measuring Agent + Data Collector + Test Program: Measuring Agent + Data
					// Collector are in same process -Xmx
					long measuringAgentJavaXmx = Runtime.getRuntime().maxMemory() / (1024 * 1024);
					// The data collector runs in this JVM, so it gets this JVM's max heap, floored
					// at 256 MB.
					autoAdjustDataCollectorJavaXmx = measuringAgentJavaXmx;
					if (autoAdjustDataCollectorJavaXmx < MIN_AUTO_ADJUST_DATA_COLLECTOR_JAVA_XMX) {
						autoAdjustDataCollectorJavaXmx = MIN_AUTO_ADJUST_DATA_COLLECTOR_JAVA_XMX;
					}

					// The agent's heap is subtracted twice, once for the agent and once as the
					// data collector's equal share. Example: physical 16384, reserved 2048, agent
					// 1024 gives 16384 - (2048 + 1024 + 1024) = 12288 MB. With physical 2048,
					// reserved 1024 and agent 512, the result is 0, which is raised to 256.
					autoAdjustJavaTestProgramJavaXmx = osPhysicalMemoryMB
							- (osReservedMemoryMB + measuringAgentJavaXmx + autoAdjustDataCollectorJavaXmx);
					if (autoAdjustJavaTestProgramJavaXmx < MIN_AUTO_ADJUST_JAVA_TEST_PROGRAM_JAVA_XMX) {
						autoAdjustJavaTestProgramJavaXmx = MIN_AUTO_ADJUST_JAVA_TEST_PROGRAM_JAVA_XMX;
					}

					System.out.println("Auto Adjust Memory: Data Collector Java -Xmx" + autoAdjustDataCollectorJavaXmx
							+ "m, Test Program Java -Xmx" + autoAdjustJavaTestProgramJavaXmx + "m");
				}
			}

			// Load Properties
			Properties measuringAgentProperties = loadGALNEMEXMeasuringAgentProperties();
			// Exits the JVM with status 1 if DataCollectorPropertiesPath is absent or points to no
			// file.
			Properties dataCollectorProperties = loadDataCollectorProperties(measuringAgentProperties);

			// init DataCollectorServicePortRange in dataCollectorProperties
			InternalDataLib.initializeDataCollectorServicePortRange(measuringAgentProperties, dataCollectorProperties);

			// Create Agent context
			MeasuringAgentContext measuringAgentContext = new MeasuringAgentContext(measuringAgentProperties);
			measuringAgentContext.setAutoAdjustDataCollectorJavaXmx(autoAdjustDataCollectorJavaXmx);
			measuringAgentContext.setAutoAdjustJavaTestProgramJavaXmx(autoAdjustJavaTestProgramJavaXmx);

			// generate TLS X509 server certificate
			String httpsCertificateCN = measuringAgentProperties.getProperty("HttpsCertificateCN");
			String httpsCertificateIP = measuringAgentProperties.getProperty("HttpsCertificateIP");
			X509SelfSignedServerCert x509SelfSignedServerCert = new X509SelfSignedServerCert();
			x509SelfSignedServerCert.generate(httpsCertificateCN, httpsCertificateIP);
			// One random password protects both key and keystore and lives only in memory. Each
			// start therefore gets a fresh certificate that cannot be reopened later.
			String randomCertAndKeystorePassword = Lib.generateRandomString(16);
			KeyStore httpsServerCertKeystore = x509SelfSignedServerCert
					.getKeyStore(randomCertAndKeystorePassword);
			System.out.println("X509 TLS server certificate generated for CN = " + httpsCertificateCN);

			QAHTTPdProperties qahttpdProperties = new QAHTTPdProperties();
			qahttpdProperties.setLogLevel(HTTPdLogAdapterInterface.stringToLogLevel(//
					measuringAgentProperties.getProperty("LogLevel")));

			// The cast to HTTPdCombinedLogAdapter after the QAHTTPd construction depends on this
			// class name.
			qahttpdProperties.setLogAdapterClass("com.belrora.qahttpd.HTTPdCombinedLogAdapter");

			qahttpdProperties.setServerName("Measuring Agent");
			qahttpdProperties.setServerDNSName(httpsCertificateCN);

			// A missing or non-numeric HttpsPort throws NumberFormatException here; the outer
			// catch prints it and main ends before any server starts.
			int httpsServerPort = Integer.valueOf(measuringAgentProperties.getProperty("HttpsPort"))
					.intValue();
			SSLServerSocketFactory sslServerSocketFactory = HTTPdCryptoLib
					.getSSLServerSocketFactory("TLS", httpsServerCertKeystore,
							randomCertAndKeystorePassword);
			if (measuringAgentContext.isMeasuringAgentNetConnectModeOutboundOnly() == true) {
				// OutboundOnly mode: listen on localhost only
				qahttpdProperties.addIpPortAdapter(
						"com.galnemex.measuringagent.internal.TLSConnectionAdapter", //
						sslServerSocketFactory, //
						null, //
						InetAddress.getByName("127.0.0.1"), //
						httpsServerPort, //
						httpsServerPort);
			} else {
				// Inbound or mixed mode: listen on public address port, e.g. 0.0.0.0:443
				qahttpdProperties.addIpPortAdapter(
						"com.galnemex.measuringagent.internal.TLSConnectionAdapter", //
						sslServerSocketFactory, //
						null, //
						httpsServerPort, //
						httpsServerPort);
			}
			// Only authenticated sessions are allowed, tracked under the cookie name set next.
			qahttpdProperties.setEnableAnonymousSessions(false);
			qahttpdProperties.setEnableAuthenticatedSessions(true);
			qahttpdProperties.setAuthenticatedSessionCookieName("MeasuringAgentAuthSessionId");

			// add api jar file path to loadableClassPath
			qahttpdProperties.addLoadableClassPath("com/galnemex/measuringagent/userapi/*");
			qahttpdProperties.addLoadableClassPath("com/galnemex/measuringagent/browserapi/*");
			qahttpdProperties.addLoadableClassPath("com/galnemex/measuringagent/publicapi/*");
			// add htdocs jar file path to loadableClassPath
			qahttpdProperties.addLoadableClassPath("com/galnemex/measuringagent/htdocs/*");

			// User-API
			qahttpdProperties.addPreprocessRequestFilter(//
					"com.galnemex.measuringagent.userapi.ApiV1PreprocessFilter", //
					new String[] {}, //
					"User API V1 Preprocess Filter");
			String[] apiV1RequestFilterConfigArgs = new String[] {};
			qahttpdProperties.addRequestFilter(//
					"com.galnemex.measuringagent.userapi.ApiV1RequestFilter", //
					apiV1RequestFilterConfigArgs, //
					"User API V1 Request Filter");
			qahttpdProperties.getRequestPathRewriteMap().addRewritePath( //
					"/ApiV1", "/com/galnemex/measuringagent/userapi/ApiV1");

			// Browser-API
			qahttpdProperties.getRequestPathRewriteMap().addRewritePath( //
					"/BrowserApi", "/com/galnemex/measuringagent/browserapi/BrowserApiProcesslet");

			// add htdocs URLs
			qahttpdProperties.getRequestPathRewriteMap().addRewritePath( //
					"/favicon.ico", "/com/galnemex/measuringagent/htdocs/favicon.ico"); //
			qahttpdProperties.getRequestPathRewriteMap().addRewritePath( //
					"/login", "/com/galnemex/measuringagent/htdocs/login.html"); //

			// The bare root path serves the product main page.
			qahttpdProperties.getRequestPathRewriteMap().addRewritePath(//
					"/", "/com/galnemex/measuringagent/htdocs/product/main.html"); //
			qahttpdProperties.getRequestPathRewriteMap().addRewritePath(//
					"/connections", "/com/galnemex/measuringagent/htdocs/product/connections.html"); //
			qahttpdProperties.getRequestPathRewriteMap().addRewritePath(//
					"/javaThreads", "/com/galnemex/measuringagent/htdocs/product/javaThreads.html"); //
			qahttpdProperties.getRequestPathRewriteMap().addRewritePath(//
					"/internal-log", "/com/galnemex/measuringagent/htdocs/product/internalLog.html"); //
			qahttpdProperties.getRequestPathRewriteMap().addRewritePath(//
					"/about", "/com/galnemex/measuringagent/htdocs/product/about.html"); //

			// add access filter to request filter list
			String[] accessFilterConfigArgs = new String[] { "/login" };
			// The config argument "/login" is handed to AccessFilter as its only configuration
			// value.
			qahttpdProperties.addRequestFilter("com.galnemex.measuringagent.internal.AccessFilter",
					accessFilterConfigArgs, "Access Filter");

			// add WEB Socket security properties
			qahttpdProperties.setSecurityMaxConnectionsPerIpLimit(180);
			// These WebSocket limits have no defaults: a missing property makes valueOf throw
			// NumberFormatException, which ends startup through the outer catch.
			qahttpdProperties.setMaxWebSocketConnectTimeSeconds(Integer.valueOf(//
					measuringAgentProperties.getProperty("MaxWebSocketConnectTimeSeconds")));
			qahttpdProperties.setSecurityMaxInboundWebSocketTrafficPerConnection(Long.valueOf(//
					measuringAgentProperties.getProperty("MaxInboundWebSocketTrafficPerConnection")));
			qahttpdProperties.setSecurityMaxInboundWebSocketPayloadLengthPerFrame(Long.valueOf(//
					measuringAgentProperties.getProperty("MaxInboundWebSocketPayloadPerFrame")));
			qahttpdProperties.setSecurityMaxInboundWebSocketFramesPerIpTimeFrame(Integer.valueOf(//
					measuringAgentProperties.getProperty("MaxInboundWebSocketFramesPerIPTimeFrame")));
			qahttpdProperties.setSecurityMaxInboundWebSocketFramesPerIpLimit(Integer.valueOf(//
					measuringAgentProperties.getProperty("MaxInboundWebSocketFramesPerIPLimit")));

			// add demo amcharts plugin redirection
			qahttpdProperties.getRequestPathRewriteMap().addRewritePath(//
					"/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/fabric.js/fabric.min.js", //
					"/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/fabric/js/fabric.min.js");
			qahttpdProperties.getRequestPathRewriteMap().addRewritePath(//
					"/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/FileSaver.js/FileSaver.min.js", //
					"/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/FileSaver/js/FileSaver.min.js");

			// All properties must be set before this constructor, since QAHTTPd receives the
			// finished properties object.
			QAHTTPd qahttpd = new QAHTTPd(qahttpdProperties);

			// set log adapter
			HTTPdCombinedLogAdapter combinedLogAdapter = (HTTPdCombinedLogAdapter) qahttpdProperties
					.getLogAdapter();
			HTTPdLogAdapter stdoutLogAdapter = new HTTPdLogAdapter();
			combinedLogAdapter.addLogAdapter(stdoutLogAdapter);
			HTTPdCircularMemoryLogAdapter circularMemoryLogAdapter = new HTTPdCircularMemoryLogAdapter();
			combinedLogAdapter.addLogAdapter(circularMemoryLogAdapter);
			measuringAgentContext.setMemoryLogAdapter(circularMemoryLogAdapter);
			combinedLogAdapter.setLogLevel(HTTPdLogAdapterInterface.stringToLogLevel(//
					measuringAgentProperties.getProperty("LogLevel")));
			
			combinedLogAdapter.message(7, "Time Zone = "+Utils.getCurrentTimeZoneAsString());

			// put httpsCert keystore in httpdContext
			qahttpd.getHttpdContext().getHashMap().putObject("HttpsServerCertKeystore",
					httpsServerCertKeystore);

			// The httpd context is set in the agent context before the agent context is put into
			// the shared map, so any reader of the map finds it complete.
			qahttpd.start();

			measuringAgentContext.setHttpdContext(qahttpd.getHttpdContext());
			qahttpd.getHttpdContext().getHashMap().putObject("MeasuringAgentContext",
					measuringAgentContext);

			// loaded testjob change monitor
			TestjobChangeMonitor testjobChangeMonitor = new TestjobChangeMonitor(qahttpd.getHttpdContext().getLogAdapter());
			measuringAgentContext.setTestjobChangeMonitor(testjobChangeMonitor);
			
			// Start JavaScriptProcessorWatchdogThread
			if (measuringAgentContext.isLocalJavaScriptProcessorEnabled()) {
				JavaScriptProcessorWatchdogThread javaScriptProcessorWatchdogThread = //
						new JavaScriptProcessorWatchdogThread(measuringAgentContext);
				// Daemon, so this watchdog never keeps the JVM alive by itself.
				javaScriptProcessorWatchdogThread.setDaemon(true);
				javaScriptProcessorWatchdogThread.setName("JavaScriptProcessorWatchdog");
				javaScriptProcessorWatchdogThread.start();
				measuringAgentContext.setJavaScriptProcessorWatchdogThread(javaScriptProcessorWatchdogThread);
			}
			
			// Polls once per second; the counter passes 60 after the 61st sleep, so startup gets
			// about 61 seconds before the RuntimeException, which the outer catch prints.
			int waitCount = 0;
			while (qahttpd.isStartCompleted() == false) {
				Thread.currentThread();
				Thread.sleep(1000);
				if (++waitCount > 60) {
					throw new RuntimeException("QAHTTPd not started");
				}
			}

			// Logged only after startup completed, so the server's logging is fully running.
			measuringAgentContext.getHttpdContext().getLogAdapter().message(//
					7, //
					"Unique Agent ID = " + measuringAgentContext.getUniqueAgentId());

			// Housekeeping thread
			InternalHousekeepingThread internalHousekeepingThread = new InternalHousekeepingThread(
					measuringAgentProperties, measuringAgentContext);
			// Daemon, like the watchdog; the join on the server is what keeps main alive.
			internalHousekeepingThread.setDaemon(true);
			internalHousekeepingThread.start();

			// Display running Xvfb processes
			if (SystemUtils.IS_OS_LINUX == true) {
				// The property must equal "true" exactly after trimming; the comparison is
				// case-sensitive, so "TRUE" disables it.
				boolean virtualDisplayPerRemoteUserIdEnabled = (measuringAgentProperties
						.getProperty("VirtualDisplayPerRemoteUserIdEnabled", "").trim().compareTo("true") == 0);
				if (virtualDisplayPerRemoteUserIdEnabled == true) {
					String virtualDisplayType = measuringAgentProperties.getProperty("VirtualDisplayType", "")
							.trim();
					if (virtualDisplayType.compareTo("Xvfb") == 0) {

						XvfbProcessList xvfbProcessList = new XvfbProcessList();
						// Only logs already running Xvfb processes; nothing is started or stopped
						// here.
						for (XvfbProcess xvfbProcess : xvfbProcessList.getXvfbProcessList()) {
							measuringAgentContext.getHttpdContext().getLogAdapter().message(//
									7, "Xvfb process for display :" + //
											xvfbProcess.getDisplayNumber() + " running, pid = " + //
											xvfbProcess.getLinuxProcess().getPid());
						}
					}
				}
			}

			// StartAgentControllersThreads
			if (measuringAgentContext.isMeasuringAgentNetConnectModeOutboundOrMixed() == true) {
				// start agent controller processing (socket thread from agent to agent control
				// server)
				StartAgentControllersThreads startAgentControllersThreads = //
						new StartAgentControllersThreads(measuringAgentContext);
				// Stored in the context only in outbound or mixed mode; in other modes the context
				// never receives it.
				measuringAgentContext.setStartAgentControllersThreads(startAgentControllersThreads);
			}

			// Blocks main until the server thread ends.
			qahttpd.join();

		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}

	/**
	 * Path comes from the system property galnemexMeasuringAgentProperties. A missing property, a
	 * missing file or an I/O failure prints a message and exits with status 1. On success, every
	 * key starting with "javax." is also copied into the system properties.
	 */
	public static Properties loadGALNEMEXMeasuringAgentProperties() {
		String propertiesFile = System.getProperty("galnemexMeasuringAgentProperties");
		if (propertiesFile == null) {
			System.out.println(
					"Fatal error: Missing java startup argument -DgalnemexMeasuringAgentProperties=<path to properties-file>");
			System.exit(1);
		}

		File f = new File(propertiesFile);
		if (f.exists() == false) {
			System.out.println("Fatal error: GALNEMEX Measuring Agent properties-file " + propertiesFile
					+ " does not exists, set valid value with -DgalnemexMeasuringAgentProperties=<path to properties-file>");
			System.exit(1);
		}

		try {
			Properties galnemexProperties = new Properties();
			FileInputStream fin = new FileInputStream(f);
			galnemexProperties.load(fin);
			fin.close();

			// Recorded only after a successful load, so getMeasuringAgentPropertiesFile never
			// returns a file that failed to parse.
			measuringAgentPropertiesFile = f;

			// add javax.* properties to System Properties
			@SuppressWarnings("rawtypes")
			Enumeration en = galnemexProperties.keys();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				// The prefix test is case-sensitive. For example, javax.net.ssl.trustStore in the
				// file becomes a JVM-wide system property before any TLS setup in main.
				if (key.startsWith("javax.") == true) {
					String value = galnemexProperties.getProperty(key);
					System.setProperty(key, value);
					System.out.println("System Property " + key + " defined");
				}
			}

			return galnemexProperties;
		} catch (IOException ie) {
			System.out.println("Fatal error: GALNEMEX Measuring Agent properties-file " + propertiesFile
					+ " cannot be read or loaded, set valid value with -DgalnemexMeasuringAgentProperties=<path to properties-file>");
			ie.printStackTrace();
			System.exit(1);
		}

		// System.exit does not return normally, so this throw only gives the compiler a way out of
		// the method.
		throw new RuntimeException("Fatal internal error in loadGALNEMEXMeasuringAgentProperties()");
	}

	/**
	 * Get java.io.File of GALNEMEX Measuring Agent Properties
	 * 
	 * @return measuringAgentPropertiesFile
	 */
	public static File getMeasuringAgentPropertiesFile() {
		// Returns null when called before loadGALNEMEXMeasuringAgentProperties succeeded.
		return measuringAgentPropertiesFile;
	}

	/**
	 * Load data collector properties
	 * 
	 * @param measuringAgentProperties
	 * @return data collector properties
	 * @throws IOException
	 */
	public static Properties loadDataCollectorProperties(Properties measuringAgentProperties)
			throws IOException {
		// The empty default yields a File for an empty path, which does not exist, so a missing
		// property leads to the fatal exit.
		String dataCollectorPropertiesPath = measuringAgentProperties.getProperty(//
				"DataCollectorPropertiesPath", "");
		File dataCollectorPropertiesFile = new File(dataCollectorPropertiesPath);
		if (dataCollectorPropertiesFile.exists() == false) {
			System.out.println("Fatal error: Invalid or missing property 'DataCollectorPropertiesPath' in "
					+ "Measuring Agent Properties file, " + "'DataCollectorPropertiesPath' = '"
					+ dataCollectorPropertiesPath + "'");
			System.exit(1);
		}

		Properties dataCollectorProperties = new Properties();
		// Try-with-resources closes the stream; a load IOException propagates to the caller.
		try (FileInputStream fin = new FileInputStream(dataCollectorPropertiesFile)) {
			dataCollectorProperties.load(fin);
		}
		return dataCollectorProperties;
	}

	/**
	 * Get memory size arg and convert in MiB: xxxMB, xxxGB, or bytes
	 * 
	 * @param arg
	 * @return amount in MiB
	 */
	private static long getMemoryArgInMB(String arg) {
		// Suffixes match case-insensitively and the last two characters are removed: "512MB" gives
		// 512, "2gb" gives 2048. A bare number counts as bytes and is truncated: "1073741824"
		// gives 1024, "1500000" gives 1. Forms like "512MiB" or " 512MB" throw
		// NumberFormatException.
		if (arg.toUpperCase().endsWith("MB") == true) {
			return Long.parseLong(arg.substring(0, arg.length() - 2));
		} else if (arg.toUpperCase().endsWith("GB") == true) {
			return (Long.parseLong(arg.substring(0, arg.length() - 2))) * 1024;
		} else {
			return Long.parseLong(arg) / (1024 * 1024);
		}
	}

}
