package com.galnemex.standin;

import com.belrora.qahttpd.QAHTTPd;

/**
 * Stand-in for the local JavaScript-processor server, a separate product the Measuring Agent asks
 * for its version when LocalJavaScriptProcessorEnabled=true (not part of this project). It listens
 * with TLS on 127.0.0.1 and accepts WebSocket connections at /api whose upgrade request carries the
 * header field "authToken" with the given token. It answers {"action":"getAboutJavaScriptProcessor",
 * "requestId":n} with {"requestId":n,"productVersion":"1.0.6"}.
 * <pre>
 * java -cp "target/test-classes:target/measuringagent-1.0.0.jar:target/lib/*" com.galnemex.standin.JavaScriptProcessorStandIn -port 9444 -authToken token [-logLevel warn]
 * </pre>
 */
public class JavaScriptProcessorStandIn
{
	public static final String PRODUCT_VERSION = "1.0.6";

	private final String authToken;

	private JavaScriptProcessorStandIn(String authToken)
	{
		this.authToken = authToken;
	}

	public static void main(String[] args) throws Exception
	{
		int port = 9444;
		String authToken = "";
		String logLevel = "warn";
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			switch (args[i])
			{
				case "-port":		port = Integer.parseInt(args[i + 1]);	break;
				case "-authToken":	authToken = args[i + 1];				break;
				case "-logLevel":	logLevel = args[i + 1];					break;
				default:			throw new IllegalArgumentException("Invalid argument " + args[i]);
			}
		}

		QAHTTPd qahttpd = AgentControllerStandIn.startLoopbackServer("JavaScript processor stand-in", port, logLevel, "/api",
				JavaScriptProcessorApiProcesslet.class, new JavaScriptProcessorStandIn(authToken));
		System.out.println("JavaScript processor stand-in listening at wss://127.0.0.1:" + port + "/api");
		qahttpd.join();
	}

	public boolean isValidAuthToken(String token)
	{
		return authToken.equals(token);
	}
}
