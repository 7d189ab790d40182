package com.galnemex.tools.lib;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.eclipsesource.json.Json;

/**
 * Stand-in for the plug-in test runner of "java-source-code-modifier" plug-ins, which the Measuring
 * Agent starts (product.ExecuteTestPluginProcess) with only its user Temp directory and the
 * uploaded jars on the class path; the product's plug-in contract is not in this project. This
 * plain runner defines its own: the plug-in class has a public no-argument constructor and the
 * method String modifySourceCode(String sourceCode, String[] inputValues). It is called with
 * sourceCodeInput.java and the values of executeInputValuesArray.json (a JSON string as is, any
 * other value as its JSON text); the result is written to sourceCodeOutput.java. Output goes to
 * stdout (the agent's process.out); exit code 0 on success, else 1. Tries and tests upload it in a
 * jar together with minimal-json.
 * <pre>
 * java -cp &lt;tempDir&gt;:&lt;jars&gt; com.galnemex.tools.lib.SourceCodeModifierPluginExecute &lt;agentDescription&gt; &lt;tempDir&gt; &lt;pluginClassName&gt;
 * </pre>
 */
public class SourceCodeModifierPluginExecute
{
	public static void main(String[] args)
	{
		File tempDirectory = new File(args[1]);
		String pluginClassName = args[2];
		System.out.println("Source code modifier plug-in test of " + pluginClassName + " on measuring agent '" + args[0] + "'");
		try
		{
			String sourceCode = new String(Files.readAllBytes(new File(tempDirectory, "sourceCodeInput.java").toPath()), StandardCharsets.UTF_8);
			String[] inputValues = Json.parse(new String(Files.readAllBytes(new File(tempDirectory, "executeInputValuesArray.json").toPath()), StandardCharsets.UTF_8))
					.asArray().values().stream().map(value -> value.isString() ? value.asString() : value.toString()).toArray(String[]::new);
			Object plugin = Class.forName(pluginClassName).getDeclaredConstructor().newInstance();
			String sourceCodeOutput = (String) plugin.getClass().getMethod("modifySourceCode", String.class, String[].class).invoke(plugin, sourceCode, inputValues);
			Files.write(new File(tempDirectory, "sourceCodeOutput.java").toPath(), sourceCodeOutput.getBytes(StandardCharsets.UTF_8));
			System.out.println("modifySourceCode: " + sourceCode.length() + " characters in, " + sourceCodeOutput.length() + " characters out");
			System.exit(0);
		}
		catch (Throwable tr)
		{
			Throwable cause = (tr instanceof java.lang.reflect.InvocationTargetException) ? tr.getCause() : tr;
			System.out.println("Plug-in test failed: " + cause);
			cause.printStackTrace(System.out);
			System.exit(1);
		}
	}
}
