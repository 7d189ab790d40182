/*
 * Runs before a request is handled. For the Api path only, it sets a request byte limit and worker
 * thread timeouts taken from the cluster controller properties, which it reads from the context
 * that main stored in the shared hash map.
 */
package com.galnemex.measuringagent.clustercontroller.api;

import com.belrora.qahttpd.HTTPdAbstractPreprocessRequestFilter;
import com.belrora.qahttpd.HTTPdConnection;
import com.belrora.qahttpd.HTTPdRequestHeader;
import com.belrora.qahttpd.HTTPdWorkerThread;
import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.measuringagent.clustercontroller.ClusterControllerContext;

import java.util.Properties;

	public class ApiPreprocessFilter extends HTTPdAbstractPreprocessRequestFilter
	{
		@Override
	public void filterRequest(HTTPdConnection connection, HTTPdRequestHeader requestHeader, QAHTTPdContext httpdContext, HTTPdWorkerThread workerThread, String[] configurationArgs)
	{
			// Relies on main having stored the context under this exact key.
			ClusterControllerContext clusterControllerContext = (ClusterControllerContext)httpdContext.getHashMap().getObject("ClusterControllerContext");
			Properties clusterControllerProperties = clusterControllerContext.getClusterControllerProperties();
			
			// Only the full Api path gets these limits; every other path keeps the server's
			// defaults.
			switch (requestHeader.getRequestPath())
			{
				case "/com/galnemex/measuringagent/clustercontroller/api/Api":
				{
					// Set max. connection bytes read for POST Request
					long maxRequestSizeMB = Long.parseLong(clusterControllerProperties.getProperty("ApiMaxRequestSizeMB")) * 1024 * 1024;
					connection.getCountingPushbackInputStream().setMaxByteCountLimit(maxRequestSizeMB);
					
					// Set worker thread busy and execution timeouts
					int workerThreadBusyTimeoutSeconds = Integer.parseInt(clusterControllerProperties.getProperty("ApiWorkerThreadBusyTimeoutSeconds"));
					workerThread.overrideWorkerThreadBusyTimeoutSeconds(workerThreadBusyTimeoutSeconds);
					
					int workerThreadExecutionTimeoutSeconds = Integer.parseInt(clusterControllerProperties.getProperty("ApiWorkerThreadExecutionTimeoutSeconds"));
					workerThread.overrideWorkerThreadExecutionTimeoutSeconds(workerThreadExecutionTimeoutSeconds);
					
					break;
				}
				
				default:
				{
					break;
				}
					
			}
	}
	}
