package com.galnemex.standin;

import com.belrora.qahttpd.HTTPdCryptoLib;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.QAHTTPd;
import com.belrora.qahttpd.QAHTTPdProperties;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.galnemex.measuringagent.cryptolib.X509SelfSignedServerCert;
import com.galnemex.measuringagent.product.Lib;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Agent Controller, the server that commands Measuring Agents running in
 * outbound or mixed mode (not part of this project). It listens with TLS on 127.0.0.1 and accepts
 * the agents' WebSocket connections at /AgentApi. It sends every JSON object given to it, one a
 * line from a file or stdin, to the agent connection opened last, and prints every frame it
 * receives, one a line: "[n] connected {upgrade request header fields}", "[n] < {frame}",
 * "[n] > sent action ...", "[n] closed", where n numbers the connections.
 * <pre>
 * java -cp "target/test-classes:target/measuringagent-1.0.0.jar:target/lib/*" com.galnemex.standin.AgentControllerStandIn [-port 9443] [-actions file] [-logLevel warn]
 * </pre>
 */
public class AgentControllerStandIn
{
	private final TreeMap<Integer, HTTPdWebSocketContext> connectionMap = new TreeMap<>();
	private int connectionCounter = 0;

	public static void main(String[] args) throws Exception
	{
		int port = 9443;
		String actionsFile = null;
		String logLevel = "warn";
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			switch (args[i])
			{
				case "-port":		port = Integer.parseInt(args[i + 1]);	break;
				case "-actions":	actionsFile = args[i + 1];				break;
				case "-logLevel":	logLevel = args[i + 1];					break;
				default:			throw new IllegalArgumentException("Invalid argument " + args[i]);
			}
		}

		AgentControllerStandIn controller = new AgentControllerStandIn();
		QAHTTPd qahttpd = startLoopbackServer("Agent Controller stand-in", port, logLevel, "/AgentApi", AgentApiProcesslet.class, controller);
		System.out.println("Agent Controller stand-in listening at wss://127.0.0.1:" + port + "/AgentApi");

		try (InputStream in = (actionsFile != null) ? new FileInputStream(actionsFile) : System.in)
		{
			controller.sendActions(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
		}
		qahttpd.join();
	}

	/**
	 * Starts a QAHTTPd with a new self-signed certificate on 127.0.0.1:port, serving the WebSocket
	 * processlet at the given path. The shared object is put into the server's hash map under the
	 * processlet's simple class name, where each processlet instance finds it.
	 */
	static QAHTTPd startLoopbackServer(String serverName, int port, String logLevel, String path, Class<?> processletClass, Object sharedObject) throws Exception
	{
		X509SelfSignedServerCert serverCert = new X509SelfSignedServerCert();
		serverCert.generate("localhost", "127.0.0.1");
		String keystorePassword = Lib.generateRandomString(16);
		KeyStore keyStore = serverCert.getKeyStore(keystorePassword);

		QAHTTPdProperties properties = new QAHTTPdProperties();
		properties.setLogLevel(HTTPdLogAdapterInterface.stringToLogLevel(logLevel));
		properties.setServerName(serverName);
		properties.setServerDNSName("localhost");
		properties.addIpPortAdapter("com.belrora.qahttpd.HTTPdTLSConnectionAdapter",
				HTTPdCryptoLib.getSSLServerSocketFactory("TLS", keyStore, keystorePassword),
				null, InetAddress.getByName("127.0.0.1"), port, port);
		// the agent's settings: its replies carry whole files, and all its traffic comes from one IP
		properties.setMaxWebSocketConnectTimeSeconds(86400);
		properties.setSecurityMaxInboundWebSocketTrafficPerConnection(10737418240L);
		properties.setSecurityMaxInboundWebSocketPayloadLengthPerFrame(536870912L);
		properties.setSecurityMaxInboundWebSocketFramesPerIpTimeFrame(10);
		properties.setSecurityMaxInboundWebSocketFramesPerIpLimit(100000);
		properties.addLoadableClassPath("com/galnemex/standin/*");
		properties.getRequestPathRewriteMap().addRewritePath(path, "/" + processletClass.getName().replace('.', '/'));

		QAHTTPd qahttpd = new QAHTTPd(properties);
		qahttpd.getHttpdContext().getHashMap().putObject(processletClass.getSimpleName(), sharedObject);
		qahttpd.start();
		while (!qahttpd.isStartCompleted())
		{
			if (!qahttpd.isAlive())
			{
				throw new IllegalStateException(serverName + " not started");
			}
			Thread.sleep(100);
		}
		return qahttpd;
	}

	/**
	 * Sends each line that holds a JSON object; empty lines and lines starting with "#" are
	 * skipped. Waits for an agent connection when none is open.
	 */
	private void sendActions(BufferedReader reader) throws Exception
	{
		String line;
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			JsonObject action;
			try
			{
				action = Json.parse(line).asObject();
			}
			catch (RuntimeException ex)
			{
				print("not a JSON object, not sent: " + ex.getMessage());
				continue;
			}
			sendToLatestConnection(action);
		}
	}

	private void sendToLatestConnection(JsonObject action) throws InterruptedException
	{
		while (true)
		{
			Map.Entry<Integer, HTTPdWebSocketContext> connection;
			synchronized (connectionMap)
			{
				connection = connectionMap.lastEntry();
				if (connection == null)
				{
					print("waiting for an agent connection ...");
					connectionMap.wait();
					continue;
				}
			}
			try
			{
				connection.getValue().sendTextFrame(action.toString());
				print("[" + connection.getKey() + "] > sent action '" + action.getString("action", "") + "' context '" + action.getString("context", "") + "'");
				return;
			}
			catch (Exception ex)
			{
				print("[" + connection.getKey() + "] send failed: " + ex);
				removeConnection(connection.getKey());
			}
		}
	}

	/**
	 * Registers an agent connection and prints its upgrade request header fields.
	 */
	public int addConnection(HTTPdWebSocketContext webSocketContext, JsonObject headerFields)
	{
		synchronized (connectionMap)
		{
			int connectionNumber = ++connectionCounter;
			print("[" + connectionNumber + "] connected " + headerFields);
			connectionMap.put(connectionNumber, webSocketContext);
			connectionMap.notifyAll();
			return connectionNumber;
		}
	}

	public void removeConnection(int connectionNumber)
	{
		synchronized (connectionMap)
		{
			connectionMap.remove(connectionNumber);
		}
	}

	public static void print(String line)
	{
		synchronized (System.out)
		{
			System.out.println(line);
			System.out.flush();
		}
	}
}
