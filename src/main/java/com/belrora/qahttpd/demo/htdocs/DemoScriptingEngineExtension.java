package com.belrora.qahttpd.demo.htdocs;

import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdScriptingEngineExtensionInterface;
import com.belrora.qahttpd.QAHTTPdContext;

import javax.script.ScriptEngine;

/**
 * This class implements a Demo ScriptingEngineExtension<br>
 * <br>
 * ScriptingEngineExtension implementations must be stored in the Java CLASSPATH or stored in a JAR in the CLASSPATH (lib directory) located.<br>
 * <br>
 * <b>Example:</b> <em>&lt;scripting-engine-extension class-name=&#92;&quot;com.belrora.qahttpd.demo.htdocs.DemoScriptingEngineExtension&#92;&quot;/&gt;</em><br>
 */
public class DemoScriptingEngineExtension implements HTTPdScriptingEngineExtensionInterface {

	@Override
	public void initExtension(String[] configurationArgs, QAHTTPdContext httpdContext) throws Exception {
		
	}

	@Override
	public void initScriptEngine(ScriptEngine scriptEngine, HTTPdRequest httpdRequest, QAHTTPdContext httpdContext, byte[] documentInputData, int executionOrder) throws Exception {		
		// Each request gets the current time as a script variable named currentTimeMillis, boxed
		// as Long.
		scriptEngine.put("currentTimeMillis", Long.valueOf(System.currentTimeMillis()));
	}

}
