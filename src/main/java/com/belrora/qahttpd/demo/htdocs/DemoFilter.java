package com.belrora.qahttpd.demo.htdocs;

import com.belrora.qahttpd.HTTPdAbstractRequestFilter;
import com.belrora.qahttpd.HTTPdConnection;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.QAHTTPdContext;

/**
 * This class implements a Demo RequestFilter<br>
 * <br>
 * After the RequestFilter is registered in the <b>config.xml</b> it will get called for every incoming request.
 * The RequestFilter can log informations or block the request before the Wevlet/Streamlet is called.
 * [logs only]<br>
 * <br>
 * <b>Example:</b><br>
 * &lt;request-filter enabled=&#92;&quot;1&quot;&gt;<br>
 * &lt;filter-class-name&gt;com.belrora.qahttpd.demo.htdocs.DemoFilter&lt;/filter-class-name&gt;<br>
 * &lt;/request-filter&gt;<br>
 * <br>
 * Please Note: RequestFilter implementations must be stored in the CLASSPATH of JAVA or stored in a JAR in the CLASSPATH (lib directory)<br>
 */
public class DemoFilter extends HTTPdAbstractRequestFilter {
	
	@Override
	public void filterRequest(HTTPdConnection connection, HTTPdRequest req, QAHTTPdContext httpdContext, String[] configurationArgs) {
		
		HTTPdLogAdapterInterface log;
		log = httpdContext.getLogAdapter();
		// Level 8 is passed as is to the log adapter; this filter only logs and never blocks the
		// request.
		log.message(8, "Hello World form DemoFilter");
	}

}
