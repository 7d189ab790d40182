package com.galnemex.standin;

import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;
import com.eclipsesource.json.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Part of the Agent Controller stand-in (see AgentControllerStandIn): one agent connection at
 * /AgentApi. Prints the agent's upgrade request header fields and every text frame it sends; the
 * frames to the agent are sent by AgentControllerStandIn.
 */
public class AgentApiProcesslet implements HTTPdWebSocketProcessletInterface
{
	private AgentControllerStandIn controller;
	private int connectionNumber;

	@Override
	public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
	{
		controller = (AgentControllerStandIn) httpdContext.getHashMap().getObject(getClass().getSimpleName());
		JsonObject headerFields = new JsonObject();
		String[] headerLines = webSocketContext.getHttpdRequest().getRequestHeader().getRequestHeader();
		// the first line is the request line
		for (int i = 1; i < headerLines.length; i++)
		{
			int colonIndex = headerLines[i].indexOf(':');
			if (colonIndex > 0)
			{
				headerFields.add(headerLines[i].substring(0, colonIndex).trim(), headerLines[i].substring(colonIndex + 1).trim());
			}
		}
		connectionNumber = controller.addConnection(webSocketContext, headerFields);
	}

	@Override
	public void processReceivedFrame(Frame frame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws HTTPdWebSocketUnsupportedDataException
	{
		if (frame.getOpcode() != Frame.OPCODE_TEXT || !frame.isFin())
		{
			throw new HTTPdWebSocketUnsupportedDataException("Only unfragmented text frames are expected, received " + Frame.opcodeToString(frame.getOpcode()));
		}
		AgentControllerStandIn.print("[" + connectionNumber + "] < " + new String(frame.getPayload(), StandardCharsets.UTF_8));
	}

	/**
	 * Holds the connection open until the server interrupts it at its end.
	 */
	@Override
	public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws InterruptedException
	{
		while (true)
		{
			Thread.sleep(60000);
		}
	}

	@Override
	public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
	{
		controller.removeConnection(connectionNumber);
		AgentControllerStandIn.print("[" + connectionNumber + "] closed");
	}
}
