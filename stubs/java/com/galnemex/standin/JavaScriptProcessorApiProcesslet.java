/*
 * Refuses a WebSocket upgrade unless the `authToken` header field matches. It answers each
 * unfragmented text frame with JSON that echoes `requestId`: `productVersion` for
 * `getAboutJavaScriptProcessor`, and `isError` with a message for any other action.
 */
package com.galnemex.standin;

import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Part of the JavaScript-processor stand-in (see JavaScriptProcessorStandIn): one connection at
 * /api. Refuses a connection without the right "authToken" header field and answers each request
 * with its requestId.
 */
public class JavaScriptProcessorApiProcesslet implements HTTPdWebSocketProcessletInterface
{
	@Override
	public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
	{
		JavaScriptProcessorStandIn processor = (JavaScriptProcessorStandIn) httpdContext.getHashMap().getObject(getClass().getSimpleName());
		if (!processor.isValidAuthToken(webSocketContext.getHttpdRequest().getRequestHeader().getHeaderField("authToken")))
		{
			throw new HTTPdWebSocketUnauthorizedAccessException("Invalid authToken");
		}
		AgentControllerStandIn.print("connected from " + webSocketContext.getHttpdRequest().getRemoteAddress());
	}

	@Override
	public void processReceivedFrame(Frame frame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, HTTPdWebSocketUnsupportedDataException
	{
		if (frame.getOpcode() != Frame.OPCODE_TEXT || !frame.isFin())
		{
			throw new HTTPdWebSocketUnsupportedDataException("Only unfragmented text frames are expected, received " + Frame.opcodeToString(frame.getOpcode()));
		}
		JsonObject request = Json.parse(new String(frame.getPayload(), StandardCharsets.UTF_8)).asObject();
		String action = request.getString("action", "");
		JsonObject response = new JsonObject().add("requestId", request.getLong("requestId", -1));
		if (action.equals("getAboutJavaScriptProcessor"))
		{
			response.add("productVersion", JavaScriptProcessorStandIn.PRODUCT_VERSION);
		}
		else
		{
			response.add("isError", true).add("genericErrorText", "Unsupported action '" + action + "'");
		}
		webSocketContext.sendTextFrame(response.toString());
		AgentControllerStandIn.print("< " + request + " > " + response);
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
}
