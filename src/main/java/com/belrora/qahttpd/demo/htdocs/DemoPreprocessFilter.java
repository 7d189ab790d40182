package com.belrora.qahttpd.demo.htdocs;

import com.belrora.qahttpd.HTTPdAbstractPreprocessRequestFilter;
import com.belrora.qahttpd.HTTPdConnection;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdRequestHeader;
import com.belrora.qahttpd.HTTPdWorkerThread;
import com.belrora.qahttpd.QAHTTPdContext;

/**
 * This class implements a Demo HTTPdPreprocessFilter<br>
 * <br>
 * After the HTTPdPreprocessFilter is registered in the <b>config.xml</b> it will get called for every incoming request.<br>
 * The HTTPdPreprocessFilter will get called after the HTTP Request Header is available and can change the request for example by modifying the 
 * requestPath used to find the Wevlet/Streamlet.<br>
 * [logs only]<br>
 * <br>
 * <b>Example:</b><br>
 * &lt;preprocess-request-filter enabled=&#92;&quot;1&quot;&gt;<br>
 * &lt;preprocess-filter-class-name&gt;com.belrora.qahttpd.demo.htdocs.DemoPreprocessFilter&lt;/preprocess-filter-class-name&gt;<br>
 * &lt;/preprocess-request-filter&gt;<br>
 * <br>
 * Please Note: HTTPdPreprocessFilter implementations must be stored in the CLASSPATH of JAVA or stored in a JAR in the CLASSPATH (lib directory)<br>
 *
 */
public class DemoPreprocessFilter extends HTTPdAbstractPreprocessRequestFilter {

	@Override
	public void filterRequest(HTTPdConnection connection, HTTPdRequestHeader requestHeader, QAHTTPdContext httpdContext, HTTPdWorkerThread workerThread, String[] configurationArgs) {
	
		HTTPdLogAdapterInterface log;
		log = httpdContext.getLogAdapter();
		// Runs once the request header has been read, so the logged path is the one used to look
		// up the Weblet or Streamlet, including any change made by earlier filters.
		log.message(8, "Hello World form DemoPreprocessFilter. Path = " + requestHeader.getRequestPath());		
	}

}
