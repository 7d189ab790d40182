/*
 * Starts the cluster controller. It loads a properties file named by a JVM system property, builds
 * a ClusterControllerContext from it, generates a fresh self-signed TLS certificate and starts an
 * HTTPS server on the configured port. The server allows authenticated sessions only and uses the
 * Api filters, path rewrites and WebSocket limits taken from the same properties. After startup,
 * the context and the certificate keystore are placed in the server's shared hash map, where
 * ApiPreprocessFilter looks the context up. The main thread then waits for startup to finish and
 * blocks until the server ends; any failure is printed and main returns.
 */
package com.galnemex.measuringagent.clustercontroller;

import com.belrora.qahttpd.HTTPdCryptoLib;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.QAHTTPd;
import com.belrora.qahttpd.QAHTTPdProperties;
import com.galnemex.measuringagent.cryptolib.X509SelfSignedServerCert;
import com.galnemex.measuringagent.product.Lib;
import com.galnemex.measuringagent.product.TestjobChangeMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.SSLServerSocketFactory;

	public class StartGALNEMEXClusterController
	{
		public static void main(String args[])
		{
			try
			{
				System.out.println("Cluster Controller V4.5.18");
				
				// maxMemory is in bytes and 1048576 is 1024*1024, so for example 536870912 bytes
				// is shown as 512 MB.
				System.out.println("Max. Memory = " + ((Runtime.getRuntime().maxMemory()/1048576))+" MB");
				
				Properties clusterControllerProperties = loadGALNEMEXClusterControllerProperties();
				
				ClusterControllerContext clusterControllerContext = new ClusterControllerContext (clusterControllerProperties);
				
				// Neither property is checked here, so a missing key reaches the certificate
				// generator as null.
				String httpsCertificateCN = clusterControllerProperties.getProperty("HttpsCertificateCN");
				String httpsCertificateIP = clusterControllerProperties.getProperty("HttpsCertificateIP");
				// A new key pair and certificate are generated on every start, so clients see a
				// different certificate after each restart.
				X509SelfSignedServerCert x509SelfSignedServerCert = new X509SelfSignedServerCert();
				x509SelfSignedServerCert.generate(httpsCertificateCN, httpsCertificateIP);
				// The one random password protects both the keystore and the key inside it, and
				// the same value is passed to the socket factory below; the two must match or the
				// key cannot be unlocked.
				String randomCertAndKeystorePassword = Lib.generateRandomString(16);
				KeyStore httpsServerCertKeystore = x509SelfSignedServerCert.getKeyStore(randomCertAndKeystorePassword);
				System.out.println("X509 TLS server certificate generated for CN = "+httpsCertificateCN);
		   
				QAHTTPdProperties qahttpdProperties = new QAHTTPdProperties();
				
				qahttpdProperties.setLogLevel(HTTPdLogAdapterInterface.stringToLogLevel(clusterControllerProperties.getProperty("LogLevel")));
				qahttpdProperties.setServerName("Cluster Controller");
				qahttpdProperties.setServerDNSName(httpsCertificateCN);
				
				// Integer.parseInt throws NumberFormatException on a missing or non-numeric value,
				// and the outer catch ends startup.
				int httpsServerPort = Integer.parseInt(clusterControllerProperties.getProperty("HttpsPort"));
				
				SSLServerSocketFactory sslServerSocketFactory = HTTPdCryptoLib.getSSLServerSocketFactory("TLS", httpsServerCertKeystore, randomCertAndKeystorePassword);
				
				// Registers the TLS adapter class by name with the TLS socket factory, passing the
				// configured port as both of the last two arguments.
				qahttpdProperties.addIpPortAdapter(
						"com.galnemex.measuringagent.clustercontroller.ClusterControllerTLSConnectionAdapter",
						sslServerSocketFactory,
						null,
						httpsServerPort,
						httpsServerPort);
				
				qahttpdProperties.setEnableAnonymousSessions(false);
				qahttpdProperties.setEnableAuthenticatedSessions(true);
				
				qahttpdProperties.setAuthenticatedSessionCookieName("ClusterControllerAuthSessionId");
				
				// Lets the server load classes from the api package, which is where the rewritten
				// /Api path points.
				qahttpdProperties.addLoadableClassPath("com/galnemex/measuringagent/clustercontroller/api/*");
				
				qahttpdProperties.addPreprocessRequestFilter("com.galnemex.measuringagent.clustercontroller.api.ApiPreprocessFilter", new String[]{}, "API Preprocess Filter");
				qahttpdProperties.addRequestFilter("com.galnemex.measuringagent.clustercontroller.api.ApiRequestFilter", new String[]{}, "API Request Filter");
				
				// Clients call the short path /Api; the filters compare against the full rewritten
				// path.
				qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/Api", "/com/galnemex/measuringagent/clustercontroller/api/Api");
		
				// Each of these limits is parsed from its own property, and a missing or
				// non-numeric one stops startup with NumberFormatException.
				qahttpdProperties.setMaxWebSocketConnectTimeSeconds(Integer.parseInt(clusterControllerProperties.getProperty("MaxWebSocketConnectTimeSeconds")));
				qahttpdProperties.setSecurityMaxInboundWebSocketTrafficPerConnection(Long.parseLong(clusterControllerProperties.getProperty("MaxInboundWebSocketTrafficPerConnection")));
				qahttpdProperties.setSecurityMaxInboundWebSocketPayloadLengthPerFrame(Long.parseLong(clusterControllerProperties.getProperty("MaxInboundWebSocketPayloadPerFrame")));
				qahttpdProperties.setSecurityMaxInboundWebSocketFramesPerIpTimeFrame(Integer.parseInt(clusterControllerProperties.getProperty("MaxInboundWebSocketFramesPerIPTimeFrame")));
				qahttpdProperties.setSecurityMaxInboundWebSocketFramesPerIpLimit(Integer.parseInt(clusterControllerProperties.getProperty("MaxInboundWebSocketFramesPerIPLimit")));
				
				qahttpdProperties.getRequestPathRewriteMap().addRewritePath(
		        		"/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/fabric.js/fabric.min.js",
		        		"/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/fabric/js/fabric.min.js");
				qahttpdProperties.getRequestPathRewriteMap().addRewritePath(
		        		"/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/FileSaver.js/FileSaver.min.js",
		        		"/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/FileSaver/js/FileSaver.min.js");
				
				qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/favicon.ico", "/com/belrora/qahttpd/demo/htdocs/favicon.ico");
				
				QAHTTPd qahttpd = new QAHTTPd(qahttpdProperties);
				
				// The keystore is stored before start, so it is already in the shared map when the
				// server begins running.
				qahttpd.getHttpdContext().getHashMap().putObject("HttpsServerCertKeystore", httpsServerCertKeystore);
				
				qahttpd.start();
				
				// The context is linked to the server context only after start, because it is
				// first available from the running server.
				clusterControllerContext.setHttpdContext(qahttpd.getHttpdContext());
				
				// Make the clusterControllerContext publicly available.
				qahttpd.getHttpdContext().getHashMap().putObject("ClusterControllerContext", clusterControllerContext);
				
				// Start and configure the testjob-file change monitor
				TestjobChangeMonitor testjobChangeMonitor = new TestjobChangeMonitor(qahttpd.getHttpdContext().getLogAdapter());
				clusterControllerContext.setTestjobChangeMonitor(testjobChangeMonitor);
				
				int waitCount = 0;
				// Polls once per second; waitCount is increased before it is compared, so the
				// exception comes after the 61st second without a completed start.
				while (!qahttpd.isStartCompleted())
				{
					Thread.currentThread().sleep(1000);
					
					if (++waitCount>60)
					{
						throw new RuntimeException("QAHTTPd not started");
					}
				}
				
				// Blocks the main thread until the server thread ends.
				qahttpd.join();
				
			}
			catch (Throwable tr)
			{
				// Every Throwable from startup, including parse and certificate errors, is only
				// printed, and main then returns.
				tr.printStackTrace ();
				
			}
			
		}	
		
		
		/**
		 * Calls System.exit(1) with a message if the property is missing, the file does not exist
		 * or the file cannot be read, so callers only ever get back a loaded Properties.
		 */
		private static Properties loadGALNEMEXClusterControllerProperties()
		{
			String propertiesFile = System.getProperty("galnemexClusterControllerProperties");
			if (propertiesFile == null)
			{
				System.out.println("Fatal error: Missing java startup argument -DgalnemexClusterControllerProperties=<path to properties-file>");
				System.exit(1);
			}
			
			File f = new File(propertiesFile);
			
			if (f.exists() == false)
			{
				System.out.println("Fatal error: GALNEMEX Cluster Controller properties-file "+propertiesFile+" does not exists, set valid value with -DgalnemexClusterControllerProperties=<path to properties-file>");
				System.exit(1);
			}
		
			try
			{
				Properties galnemexProperties = new Properties();
				
				FileInputStream fin = new FileInputStream(f);
				galnemexProperties.load(fin);
				fin.close();
				
				// Set the javax system properties (by scanning all keys starting with "javax.")
				Enumeration<Object> en = galnemexProperties.keys();
				while (en.hasMoreElements()==true)
				{
					String key = (String)en.nextElement();
					if (key.startsWith("javax."))
					{
						String value = galnemexProperties.getProperty(key);
						System.setProperty(key, value);
						System.out.println("System Property "+key+" defined");	
					}
				}
				
				return galnemexProperties;
			}
			catch (IOException ie)
			{
				System.out.println("Fatal error: GALNEMEX Cluster Controller properties-file "+propertiesFile+" cannot be read or loaded, set valid value with -DgalnemexClusterControllerProperties=<path to properties-file>");
				ie.printStackTrace();
				System.exit(1);
			}
			// Never reached at run time because System.exit does not return, but the compiler
			// needs the method to end with a return or a throw.
			throw new RuntimeException("Fatal internal error in loadGALNEMEXClusterControllerProperties()");
		}
		
		
	}
