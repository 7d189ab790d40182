package com.galnemex.server.httpsession;

import com.galnemex.server.httpsession.plugins.PluginInputValue;
import com.galnemex.server.httpsession.plugins.PluginOutputValue;
import com.galnemex.server.httpsession.plugins.PluginResourceFile;
import com.galnemex.server.utils.VerifyBasicInput;

import java.util.ArrayList;
import java.util.Random;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * A user plug-in bound to a URL session element: a Java class from a plug-in file of a testplan,
 * run in the context of the URL's request and response. Like a plug-in session element it has
 * input values read from variables, output values written to variables and resource files. Each
 * plug-in of a URL element has its own id.
 */
public class URLSessionElementPlugin
{
	/**
	 * Same id scheme as the session elements, see AbstractSessionElement.
	 */
	private final static Random idGenerator = new Random(System.nanoTime());
	
	/**
	 * The id is fixed at construction. The JSON constructor keeps the stored id, and clone() draws
	 * a new one.
	 */
	private final long id;
	private long pluginFileProjectId = -1;
	private long pluginFileTestplanId = -1;
	private String pluginFileName = "";
	private String javaClassName = "";
	private final ArrayList<PluginInputValue> inputValueList = new ArrayList<PluginInputValue>();
	private final ArrayList<PluginOutputValue> outputValueList = new ArrayList<PluginOutputValue>();
	private final ArrayList<PluginResourceFile> resourceFileList = new ArrayList<PluginResourceFile>();
	
	private boolean pluginFileExists = false;        // transient data
	
	
	/**
	 * Used by clone(); gets a new id.
	 */
	private URLSessionElementPlugin()
	{
		// A random int made non-negative plus a small time-based term gives the id. For example,
		// nextInt() = -2000 with a remainder of 345 yields 2345. The id is not checked against
		// other plug-ins.
		this.id = Math.abs(idGenerator.nextInt()) + (System.nanoTime() % 1000);
	}
	
	/**
	 * Reads the object written by toJsonObject(). The transient data is ignored.
	 */
	public URLSessionElementPlugin(JsonObject jsonObject)
	{
		// Read but not used; the JSON parse does not depend on the stored product version.
		jsonObject.getString("productVersion", "");
		
		// Negative one marks a missing id and is rejected below.
		id = jsonObject.getLong("id", -1);
		pluginFileProjectId = jsonObject.getLong("pluginFileProjectId", -1);
		pluginFileTestplanId = jsonObject.getLong("pluginFileTestplanId", -1);
		pluginFileName = jsonObject.getString("pluginFileName", "");
		javaClassName = jsonObject.getString("javaClassName", "");
		
		// The id is checked after all scalar fields are read but before the value arrays, like the
		// file and class name checks.
		if (id < 0)
		{
			throw new HttpSessionInvalidDataException("Invalid URL plug-in id");
		}
		if ( ! VerifyBasicInput.verifyFileOrDirectoryName(pluginFileName))
		{
			throw new HttpSessionInvalidDataException("Invalid pluginFileName");
		}
		if ( ! VerifyBasicInput.verifyJavaClassName(javaClassName))
		{
			throw new HttpSessionInvalidDataException("Invalid javaClassName");
		}
		
		// The plug-in value classes reject invalid labels, variable names and file names with
		// IllegalArgumentException.
		try
		{
			// Each array key is required. If one is absent or not an array, the library throws an
			// exception that the catch does not convert.
			for (JsonValue jsonValue : jsonObject.get("inputValuesArray").asArray())
			{
				inputValueList.add(new PluginInputValue(jsonValue.asObject()));
			}
			for (JsonValue jsonValue : jsonObject.get("outputValuesArray").asArray())
			{
				outputValueList.add(new PluginOutputValue(jsonValue.asObject()));
			}
			for (JsonValue jsonValue : jsonObject.get("resourceFilesArray").asArray())
			{
				resourceFileList.add(new PluginResourceFile(jsonValue.asObject()));
			}
		}
		catch (IllegalArgumentException ex)
		{
			throw new HttpSessionInvalidDataException(ex.getMessage());
		}
	}
	
	/**
	 * The clone gets a new id, as the URL element it is cloned with gets a new element id. The
	 * transient data is not copied.
	 */
	@Override
	public URLSessionElementPlugin clone()
	{
		// Unlike the JSON constructor, this keeps no id. The private constructor draws a new one.
		URLSessionElementPlugin clonedPlugin = new URLSessionElementPlugin();
		clonedPlugin.pluginFileProjectId = pluginFileProjectId;
		clonedPlugin.pluginFileTestplanId = pluginFileTestplanId;
		clonedPlugin.pluginFileName = new String(pluginFileName);
		clonedPlugin.javaClassName = new String(javaClassName);
		for (PluginInputValue inputValue : inputValueList)
		{
			clonedPlugin.inputValueList.add(new PluginInputValue(inputValue.toJsonObject()));
		}
		for (PluginOutputValue outputValue : outputValueList)
		{
			clonedPlugin.outputValueList.add(new PluginOutputValue(outputValue.toJsonObject()));
		}
		for (PluginResourceFile resourceFile : resourceFileList)
		{
			// Passing false means the transient data of the resource files is not carried into the
			// clone.
			clonedPlugin.resourceFileList.add(new PluginResourceFile(resourceFile.toJsonObject(false)));
		}
		return clonedPlugin;
	}
	
	public long getId()
	{
		return id;
	}
	
	public long getPluginFileProjectId()
	{
		return pluginFileProjectId;
	}
	
	public long getPluginFileTestplanId()
	{
		return pluginFileTestplanId;
	}
	
	public String getPluginFileName()
	{
		return pluginFileName;
	}
	
	/**
	 * Sets the transient flag whether the plug-in file exists, as found by the caller.
	 */
	public void setTransientPluginFileExists(boolean pluginFileExists)
	{
		this.pluginFileExists = pluginFileExists;
	}
	
	/**
	 * This plug-in writes no base session-element data because it is not a session element. Its
	 * JSON holds only its own keys.
	 */
	public JsonObject toJsonObject()
	{
		return toJsonObject(false);
	}
	
	/**
	 * With true the transient data of the plug-in and of its resource files is added.
	 */
	public JsonObject toJsonObject(boolean includeTransientContext)
	{
		JsonObject jsonObject = new JsonObject();
		// This is written for the record only. The JSON constructor reads the key and discards it.
		jsonObject.add("productVersion", "4.8.66");
		// The id must be written, or reloading fails with "Invalid URL plug-in id".
		jsonObject.add("id", id);
		jsonObject.add("pluginFileProjectId", pluginFileProjectId);
		jsonObject.add("pluginFileTestplanId", pluginFileTestplanId);
		jsonObject.add("pluginFileName", pluginFileName);
		jsonObject.add("javaClassName", javaClassName);
		
		JsonArray inputValuesArray = new JsonArray();
		for (PluginInputValue inputValue : inputValueList)
		{
			inputValuesArray.add(inputValue.toJsonObject());
		}
		jsonObject.add("inputValuesArray", inputValuesArray);
		
		JsonArray outputValuesArray = new JsonArray();
		for (PluginOutputValue outputValue : outputValueList)
		{
			outputValuesArray.add(outputValue.toJsonObject());
		}
		jsonObject.add("outputValuesArray", outputValuesArray);
		
		JsonArray resourceFilesArray = new JsonArray();
		for (PluginResourceFile resourceFile : resourceFileList)
		{
			// The transient flag is passed on, so the resource files add their transient data only
			// when this plug-in does.
			resourceFilesArray.add(resourceFile.toJsonObject(includeTransientContext));
		}
		jsonObject.add("resourceFilesArray", resourceFilesArray);
		
		if (includeTransientContext)
		{
			// The JSON constructor does not read this key back.
			jsonObject.add("pluginFileExists", pluginFileExists);
		}
		
		return jsonObject;
	}
	
	public void dumpToStdout()
	{
		System.out.println("--- vvv --- " + getClass().getSimpleName() + "--- vvv ---");
		System.out.println("id = " + id);
		System.out.println("pluginFileProjectId = " + pluginFileProjectId);
		System.out.println("pluginFileTestplanId = " + pluginFileTestplanId);
		System.out.println("pluginFileName = " + pluginFileName);
		System.out.println("javaClassName = " + javaClassName);
		for (PluginInputValue inputValue : inputValueList)
		{
			inputValue.dumpToStdout();
		}
		for (PluginOutputValue outputValue : outputValueList)
		{
			outputValue.dumpToStdout();
		}
		for (PluginResourceFile resourceFile : resourceFileList)
		{
			resourceFile.dumpToStdout();
		}
		System.out.println("--- ^^^ --- " + getClass().getSimpleName() + "--- ^^^ ---");
	}
}
