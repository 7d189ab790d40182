/*
 * Holds the cluster controller's startup settings and shared runtime state: its properties,
 * startup time, HTTP server context, test-job change monitor, an optional access token, and
 * per-job counters for annotation event ids. The constructor decides the token once. It comes from
 * the properties, or else from a token file in the internal data directory, or else is freshly
 * generated and saved to that file. The HTTP context and change monitor are null until their
 * setters are called after construction.
 */
package com.galnemex.measuringagent.clustercontroller;

import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.measuringagent.product.TestjobChangeMonitor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.io.FileUtils;

public class ClusterControllerContext
{
	/**
	 * Wall-clock milliseconds captured once, when the constructor runs.
	 */
	private final long startupTimeStamp;

	private final Properties clusterControllerProperties;
	
	private QAHTTPdContext HttpdContext = null;
	
	private TestjobChangeMonitor testjobChangeMonitor = null;
	
	/**
	 * Per remote cluster job id, the next annotation event id to hand out; user and system ids use
	 * separate maps and locks.
	 */
	private final HashMap<Long, Integer> clusterJobAnnotationEventIdUserCounterMap   = new HashMap<Long, Integer>(); 
	private final HashMap<Long, Integer> clusterJobAnnotationEventIdSystemCounterMap = new HashMap<Long, Integer>();

	private final boolean authTokenEnabled;
	private       String  authTokenValue  = "";
	private final static String AUTH_TOKEN_FILE_NAME = "authToken.dat";
	
	//===========
	// construct
	//===========
	public ClusterControllerContext(Properties clusterControllerProperties) throws IOException
	{
		this.startupTimeStamp = System.currentTimeMillis();
		
		this.clusterControllerProperties = clusterControllerProperties;

		String authTokenEnabledStr = clusterControllerProperties.getProperty("AuthTokenEnabled", "").trim();
		// Only the text "true", in any case and after trimming, turns the token on; a missing or
		// other value turns it off.
		authTokenEnabled = authTokenEnabledStr.equalsIgnoreCase("true"); 
		System.out.println("AuthTokenEnabled = " + authTokenEnabled);

		// The token file is located whether or not the token is enabled, because the disabled and
		// property-set branches delete it.
		File authTokenFile = new File(ClusterControllerDataLib.getInternalDataDirectory(clusterControllerProperties).getCanonicalPath() + File.separator + AUTH_TOKEN_FILE_NAME);
		if(authTokenEnabled)
		{
			this.authTokenValue = clusterControllerProperties.getProperty("AuthTokenValue", "").trim();
			if(this.authTokenValue.length() == 0)
			{
				// The first line of an existing token file is reused, so a generated token stays
				// the same across restarts.
				if(authTokenFile.exists())
				{
					List<String> lines = FileUtils.readLines(authTokenFile, StandardCharsets.UTF_8);
					this.authTokenValue = lines.get(0);
				}
				else
				{
					this.authTokenValue = generateAuthTokenValue();
					FileUtils.writeStringToFile(authTokenFile, this.authTokenValue, StandardCharsets.UTF_8);				
				}
				System.out.println("AuthTokenValue = " + this.authTokenValue);
			}
			else
			{
				// A token given in the properties replaces any saved one, so the file is deleted
				// and the value is masked in the console output.
				if(authTokenFile.exists()) 
				{
					authTokenFile.delete();
				}
				System.out.println("AuthTokenValue = " + "********");
			}
		}
		else 
		{
			if(authTokenFile.exists()) 
			{
				authTokenFile.delete();
			}
		}
	}
	
	
	//========
	// getter
	//========
	public long getStartupTimeStamp()
	{
		return this.startupTimeStamp; 
	}
	
	public Properties getClusterControllerProperties()
	{
		return this.clusterControllerProperties;
	}
	
	public void setHttpdContext(QAHTTPdContext HttpdContext)
	{
		this.HttpdContext = HttpdContext;
	}
	
	public QAHTTPdContext getHttpdContext()
	{
		return this.HttpdContext;
	}
	
	//======================  
	// authToken functions
	//====================== 
	public boolean isAuthTokenEnabled()
	{
		return authTokenEnabled;
	}
	
	public String getAuthTokenValue()
	{
		return this.authTokenValue;
	}
	
	/**
	 * Draws code points from '0' to 'z' and keeps only digits, upper-case letters and lower-case
	 * letters. The first 14 kept values make the token, giving 14 characters from 62 symbols.
	 */
	private static String generateAuthTokenValue()
	{
	    // create random string builder
	    
	    int leftLimit = 48;   // numeral '0'
	    int rightLimit = 122; // letter 'z'
	    int targetStringLength = 14;  // number of characters of the authToken
	    
	    Random random = new SecureRandom();

	    // The filter drops 58–64 and 91–96, the punctuation between the digit and letter ranges in
	    // ASCII.
	    StringBuilder authTokenValue = random
	    									.ints(leftLimit, rightLimit + 1)
	    									.filter(i -> (i <= 57 || i >= 65) && (i <= 90 || i >= 97))
	    									.limit(targetStringLength)
	    									.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append);

	    return authTokenValue.toString();
	}	
	
	//=============================================  
	// testjobChangeMonitor - set/get 
	//=============================================
	void setTestjobChangeMonitor(TestjobChangeMonitor testjobChangeMonitor)
	{
		this.testjobChangeMonitor = testjobChangeMonitor;
	}

	public TestjobChangeMonitor getTestjobChangeMonitor()
	{
		return this.testjobChangeMonitor;
	}

	//=============================================  
	// clusterJobAnnotationEventId - for testjobs
	//=============================================
	public int generateUserAnnotationEventId(long remoteClusterJobId)
	{
		int latestId;
		// Locking the map makes the check, read and increment atomic per call, so concurrent
		// callers for the same job never get the same id.
		synchronized(this.clusterJobAnnotationEventIdUserCounterMap)
		{
			// set start value on first fetch
			if(this.clusterJobAnnotationEventIdUserCounterMap.containsKey(remoteClusterJobId) == false)
			{
				this.clusterJobAnnotationEventIdUserCounterMap.put(remoteClusterJobId, 1);
			}
			
			// Returns the current value and stores the next one: for a new job the calls yield 1,
			// 2, 3, and so on.
			latestId = this.clusterJobAnnotationEventIdUserCounterMap.get(remoteClusterJobId);
			
			this.clusterJobAnnotationEventIdUserCounterMap.put(remoteClusterJobId, latestId + 1);
		}
		return latestId;
	}
	
	/**
	 * Works like generateUserAnnotationEventId but counts downward from -1000000, yielding
	 * -1000000, -1000001, and so on. System ids therefore never overlap the positive user ids of
	 * the same job.
	 */
	public int generateSystemAnnotationEventId(long remoteClusterJobId)
	{
		int latestId;
		synchronized(this.clusterJobAnnotationEventIdSystemCounterMap)
		{
			if(this.clusterJobAnnotationEventIdSystemCounterMap.containsKey(remoteClusterJobId) == false)
			{
				this.clusterJobAnnotationEventIdSystemCounterMap.put(remoteClusterJobId, -1000000);
			}
			
			latestId = this.clusterJobAnnotationEventIdSystemCounterMap.get(remoteClusterJobId);
			
			this.clusterJobAnnotationEventIdSystemCounterMap.put(remoteClusterJobId, latestId - 1);
		}

		return latestId;
	}

}
