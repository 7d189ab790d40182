/*
 * Static helpers that resolve agent settings and test job folders. The properties calls delegate
 * to the agent's start class, and each folder is derived from the JVM working directory, which is
 * taken to be the job's test subdirectory.
 */
package com.galnemex.measuringagent.javascript;

import com.galnemex.measuringagent.internal.StartGALNEMEXMeasuringAgent;

import java.io.File;
import java.util.Properties;

public class JavaScriptRhinoTestJobExecutorLib
{
	// ==========================================================================
	private JavaScriptRhinoTestJobExecutorLib()
	{
	}
	
	
	// ==========================================================================
	public static Properties loadGALNEMEXMeasuringAgentProperties()
	{
		return StartGALNEMEXMeasuringAgent.loadGALNEMEXMeasuringAgentProperties();
	}
	
	public static File getMeasuringAgentPropertiesFile()
	{
		return StartGALNEMEXMeasuringAgent.getMeasuringAgentPropertiesFile();
	}

	public static File getTestjobDirectory()
	{
		return getTestjobTestSubDirectory().getParentFile();
	}
	
	public static File getTestjobTestSubDirectory()
	{
		return new File(System.getProperty("user.dir"));
	}
	
	/**
	 * Example: working directory /jobs/j1/test gives job directory /jobs/j1 and output directory
	 * /jobs/j1/out.
	 */
	public static File getTestjobOutSubDirectory()
	{
		return new File(getTestjobDirectory().getPath() + File.separator + "out");
	}
}
