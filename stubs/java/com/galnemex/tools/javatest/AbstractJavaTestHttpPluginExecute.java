package com.galnemex.tools.javatest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the plug-in test runner of "bound-to-url-session-element" plug-ins (see
 * AbstractJavaTestPluginExecute for the plain contract this project defines). The plug-in class has
 * the methods String[] onInitialize(String[], String), String[] onHttpRequest(String[], String) and
 * String[] onHttpResponse(String[], String); the second argument is the JSON text of urlContext.json.
 * The values come from initialize-, httpRequest- and httpResponseInputValuesArray.json and go to
 * the matching *OutputValuesArray.json files.
 * <pre>
 * java -cp &lt;tempDir&gt;:&lt;jars&gt; com.galnemex.tools.javatest.AbstractJavaTestHttpPluginExecute &lt;agentDescription&gt; &lt;tempDir&gt; &lt;pluginClassName&gt;
 * </pre>
 */
public class AbstractJavaTestHttpPluginExecute
{
	public static void main(String[] args) throws java.io.IOException
	{
		String urlContext = new String(Files.readAllBytes(new File(args[1], "urlContext.json").toPath()), StandardCharsets.UTF_8);
		System.exit(AbstractJavaTestPluginExecute.execute(args, new String[] { "initialize", "httpRequest", "httpResponse" }, urlContext));
	}
}
