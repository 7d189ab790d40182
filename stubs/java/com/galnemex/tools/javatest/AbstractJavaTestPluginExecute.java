package com.galnemex.tools.javatest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonValue;

/**
 * Stand-in for the plug-in test runner of "normal-session-element" plug-ins, which the Measuring
 * Agent starts (product.ExecuteTestPluginProcess) with only its user Temp directory and the
 * uploaded jars on the class path; the product's plug-in contract is not in this project. This
 * plain runner defines its own: the plug-in class has a public no-argument constructor and the
 * methods String[] onInitialize(String[]), String[] onExecute(String[]) and
 * String[] onDeconstruct(String[]). Each is called with the values of
 * &lt;phase&gt;InputValuesArray.json (a JSON string as is, any other value as its JSON text), and
 * its result is written to &lt;phase&gt;OutputValuesArray.json as a JSON array of strings. Output
 * goes to stdout (the agent's process.out); exit code 0 when all calls succeeded, else 1.
 * Tries and tests upload it in a jar together with minimal-json.
 * <pre>
 * java -cp &lt;tempDir&gt;:&lt;jars&gt; com.galnemex.tools.javatest.AbstractJavaTestPluginExecute &lt;agentDescription&gt; &lt;tempDir&gt; &lt;pluginClassName&gt;
 * </pre>
 */
public class AbstractJavaTestPluginExecute
{
	public static void main(String[] args)
	{
		System.exit(execute(args, new String[] { "initialize", "execute", "deconstruct" }, null));
	}

	/**
	 * Loads the plug-in class args[2], calls on&lt;Phase&gt; for each phase in order with the phase's
	 * input values (and the extra argument, if not null) and writes its output values. Returns the
	 * process exit code.
	 */
	static int execute(String[] args, String[] phases, String extraArgument)
	{
		File tempDirectory = new File(args[1]);
		String pluginClassName = args[2];
		System.out.println("Plug-in test of " + pluginClassName + " on measuring agent '" + args[0] + "'");
		try
		{
			Object plugin = Class.forName(pluginClassName).getDeclaredConstructor().newInstance();
			for (String phase : phases)
			{
				String[] inputValues = readValues(new File(tempDirectory, phase + "InputValuesArray.json"));
				String methodName = "on" + Character.toUpperCase(phase.charAt(0)) + phase.substring(1);
				String[] outputValues;
				if (extraArgument == null)
				{
					outputValues = (String[]) plugin.getClass().getMethod(methodName, String[].class).invoke(plugin, (Object) inputValues);
				}
				else
				{
					outputValues = (String[]) plugin.getClass().getMethod(methodName, String[].class, String.class).invoke(plugin, inputValues, extraArgument);
				}
				JsonArray outputValuesArray = new JsonArray();
				for (String outputValue : outputValues)
				{
					outputValuesArray.add(outputValue);
				}
				Files.write(new File(tempDirectory, phase + "OutputValuesArray.json").toPath(), outputValuesArray.toString().getBytes(StandardCharsets.UTF_8));
				System.out.println(methodName + ": " + inputValues.length + " input values, " + outputValues.length + " output values");
			}
			System.out.println("Plug-in test passed");
			return 0;
		}
		catch (Throwable tr)
		{
			// The cause of a failed reflective call is the plug-in's own exception
			Throwable cause = (tr instanceof java.lang.reflect.InvocationTargetException) ? tr.getCause() : tr;
			System.out.println("Plug-in test failed: " + cause);
			cause.printStackTrace(System.out);
			return 1;
		}
	}

	/**
	 * Values of a JSON array file: strings as they are, other values as their JSON text.
	 */
	static String[] readValues(File file) throws java.io.IOException
	{
		JsonArray valuesArray = Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).asArray();
		String[] values = new String[valuesArray.size()];
		int i = 0;
		for (JsonValue value : valuesArray)
		{
			values[i++] = value.isString() ? value.asString() : value.toString();
		}
		return values;
	}
}
