package com.belrora.qahttpd;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * This class contains the configuration data of a registered ScriptingEngineExtension<br>
 * <br>
 * @see com.belrora.qahttpd.QAHTTPdContext<br>
 * @see com.belrora.qahttpd.HTTPdScriptingEngineExtensionInterface<br>
 */
public class QAHTTPdScriptingEngineExtension {
	
	/**
	 * Extension class name
	 */
	private String scriptingEngineExtensionClassName;
	
	/**
	 * String Array with configuration informations
	 */
	private String[] configurationArgs = new String[0];
	
	/**
	 * Execution order
	 */
	private int executionOrder;
	
	/**
	 * Description (user text)
	 */
	private String description = "";
	
	/**
	 * Instance of the extension class
	 */
	private HTTPdScriptingEngineExtensionInterface scriptingEngineExtension;
	
	/**
	 * Constructor will load the scriptingEngineExtensionClassName and create an instance
	 * 
	 * @param scriptingEngineExtensionClassName The name of the extension class, which must be found in the class path and have an empty constructor
	 * @throws ClassNotFoundException is thrown if the extension failed to load
	 */
	public QAHTTPdScriptingEngineExtension(String scriptingEngineExtensionClassName, String[] configurationArgs, int executionOrder, String description) throws ClassNotFoundException {
				
		this.scriptingEngineExtensionClassName = scriptingEngineExtensionClassName;
		
		// A null argument keeps the empty array, so getConfigurationArgs and getJsonObject never
		// see null.
		if(configurationArgs != null) {
			this.configurationArgs = configurationArgs;
		}
		
		this.executionOrder = executionOrder;
		
		// A null description keeps the empty string.
		if(description != null) {
			this.description = description;
		}
		
		// The class must be on the class path, and Class.forName propagates ClassNotFoundException
		// unchanged when it is not.
		Class scriptingEngineExtensionClass = null;		
		scriptingEngineExtensionClass = Class.forName(scriptingEngineExtensionClassName);
		
		try {
			// Any failure to construct, including a missing no-arg constructor or a class that
			// does not implement HTTPdScriptingEngineExtensionInterface, is rethrown below as
			// ClassNotFoundException with the cause attached.
			scriptingEngineExtension = (HTTPdScriptingEngineExtensionInterface)scriptingEngineExtensionClass.getDeclaredConstructor().newInstance();			
		} catch( Throwable tr ) {
			throw new ClassNotFoundException("Error loading connection adapter", tr );
		}	
	}

	/**
	 * Will initialize the extension
	 * @param httpdContext HTTPd context
	 * @throws Exception
	 */
	protected void initExtension(QAHTTPdContext httpdContext) throws Exception {
		// Passes the stored array itself, so changes the extension makes to it show up in
		// getConfigurationArgs.
		scriptingEngineExtension.initExtension(this.configurationArgs, httpdContext);
	}
	
	/**
	 * Return scriptingEngineExtensionClassName
	 */
	public String getScriptingEngineExtensionClassName() {
		return scriptingEngineExtensionClassName;
	}
	
	/**
	 * Return configuration arguments
	 */
	public String[] getConfigurationArgs() {
		return configurationArgs;
	}
	
	/**
	 * Return extensionExecutionOrder
	 */
	public int getExecutionOrder() {
		return executionOrder;
	}
	
	/**
	 * Return description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Return the instance of the extension
	 */
	protected HTTPdScriptingEngineExtensionInterface getInstance() {
		return scriptingEngineExtension;
	}
	
	/**
	 * Return JsonObject with all fields
	 */
	public JsonObject getJsonObject() {
		JsonObject jsonObject = new JsonObject();
		
		jsonObject.add("scriptingEngineExtensionClassName", this.scriptingEngineExtensionClassName);
		
		JsonArray jsonArray = new JsonArray();
		// An empty configuration yields an empty JSON array, not a missing key.
		for (String s : this.configurationArgs) {
			jsonArray.add(s);
		}
		jsonObject.add("configurationArgs", jsonArray);
		
		jsonObject.add("executionOrder", this.executionOrder);
		
		jsonObject.add("description", this.description);
		
		return jsonObject;
	}

}
