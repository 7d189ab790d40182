package com.belrora.qahttpd.websocket;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class EchoClient {

public static void main(String[] args) {
	try {
		int serverPort = 8000;
		String urlPath = "/com/belrora/qahttpd/internalapi/HTTPdInternalServerStatusWebSocketProcesslet";
		
		Random              random               = new Random();
		String              webSocketKeyB64      = random.getNewWebSocketKeyB64();
		// Computed from the same key sent in Sec-WebSocket-Key below; the accept check after the
		// response depends on that pairing.
		String              serverAcceptKeyB64   = random.calcServerAcceptKeyB64(webSocketKeyB64);
		
		int                 httpStatusCode                = -1;
		String              upgradeHeaderField           = "";
		String              connectionHeaderField        = "";
		String              secWebSocketAcceptHeaderField = "";

		System.out.println("serverAcceptKeyB64 = " + serverAcceptKeyB64);
		System.out.println("");
		
		ArrayList<String> requestHeaderList = new ArrayList<>();
		requestHeaderList.add("GET " + urlPath + " HTTP/1.1");
		requestHeaderList.add("Host: 127.0.0.1:" + serverPort);
		requestHeaderList.add("Connection: Upgrade");
		requestHeaderList.add("Upgrade: websocket");
		requestHeaderList.add("Origin: file://");
		requestHeaderList.add("Sec-WebSocket-Key: " + webSocketKeyB64);
		requestHeaderList.add("Sec-WebSocket-Version: 13");
		
		Socket                   s    = new Socket("127.0.0.1", serverPort);
		OutputStream             out  = s.getOutputStream();
		// The buffer lets readLine pull one byte at a time without a socket read per byte.
		PushbackInputStream      in   = new PushbackInputStream(new BufferedInputStream(s.getInputStream()));

		// Sending HTTP request header of client to server
		for (String s2 : requestHeaderList) {
			byte[] b = (s2 + "\r\n").getBytes("UTF-8");
			out.write(b);
			System.out.println("--> " + s2);
		}
		// The empty line ends the header block; without it the server keeps waiting for more
		// header fields.
		out.write("\r\n".getBytes("UTF-8"));
		out.flush();

		// receive the HTTP response header
		String l;
		boolean firstLine = true;
		while (true) {
			l = readLine(in);
			// readLine returns "" at end of stream too, so a dropped connection ends this loop
			// instead of spinning.
			if (l.trim().length() == 0) {
				break;
			}
			System.out.println("<--" + l);
			if (firstLine == true) {					
				// For "HTTP/1.1 101 Switching Protocols" the second token is "101"; a non-numeric
				// token throws NumberFormatException, caught by the outer catch.
				StringTokenizer strtok = new StringTokenizer(l, " \t");
				if (strtok.hasMoreTokens()) {
					strtok.nextToken(); // ignored
					if (strtok.hasMoreTokens()) { 
						httpStatusCode = Integer.valueOf(strtok.nextToken());
					}
				}
				
			} else {
				int colonIndex = l.indexOf(":");
				if (colonIndex != -1) {
					String fieldName  = l.substring(0, colonIndex).trim();
					String fieldValue = l.substring(colonIndex + 1).trim();
					
					// Names match case-insensitively and a repeated field keeps its last value;
					// only the accept field is checked later.
					switch(fieldName.toLowerCase()) {
						case "upgrade" :                 upgradeHeaderField = fieldValue; break;
						case "connection" :           connectionHeaderField = fieldValue; break;
						case "sec-websocket-accept" : secWebSocketAcceptHeaderField = fieldValue; break;
						
						default: break; // Ignore all other fields
					}
				}
			}
			
			if (firstLine == true) {
				firstLine = false;
			}
		}
		
		// Check the server response header
		if (httpStatusCode != 101) {
			throw new RuntimeException("Invalid HTTP status code received: " + httpStatusCode + ", expected value = 101");
		}
		
		if (secWebSocketAcceptHeaderField.compareTo(serverAcceptKeyB64) != 0) {
			throw new RuntimeException("Invalid Sec-WebSocket-Accept received: " + secWebSocketAcceptHeaderField + ", expected value is " + serverAcceptKeyB64);
		}
		
		System.out.println();
		System.out.println("[Now at WebSocket Level]");
		System.out.println();
		
		// Now we know it is a WebSocket interaction 
		// We now send messages to the server
		String payloadString = "abc";
		
		// The payload ends up at least 8003 bytes, above 125 and below 65536, so setPayload picks
		// the 2-byte extended length.
		while (payloadString.length() < 8000) {
			payloadString += "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";
		}
		payloadString += "xyz";
		System.out.println("--> Payload Length = " + payloadString.getBytes("UTF-8").length);
		
		for (int x=0; x<200; x++) {
			Frame frame = new Frame();
			frame.setFin(true);
			frame.setOpcode(Frame.OPCODE_TEXT);
			// setPayload must come before setMaskingKey, because setMaskingKey xors whatever
			// payload is already set; a fresh 4-byte key is drawn for every frame.
			frame.setPayload(payloadString.getBytes("UTF-8"));
			frame.setMaskingKey(random.get4ByteRandom());
			byte[] frameData = frame.compileFrame();
			System.out.println("--> " + frame.getHexDump());
			System.out.println("--> " + frame.getAsciiDump());

			out.write(frameData);
			out.flush();
		}
		
		s.close();
		System.out.println();
		System.out.println("[Normal Terminated]");
		
	} catch (Exception ex) {
		ex.printStackTrace();
	}
}

/**
 * Each byte becomes one char, so non-ASCII bytes are not decoded as UTF-8. A line ends at CRLF, a
 * bare LF or end of stream, and a CR followed by anything else throws.
 */
private static String readLine(InputStream in) throws IOException {
	StringBuilder sb = new StringBuilder(64);
	while (true) {
		int i = in.read();
		if (i == -1) {
			break;
		} else if (i == '\r') {
			i = in.read();
			if (i != '\n') {
				throw new IOException("<LF> expected in request header");
			}
			break;
		} else if (i == '\n') {
			break;
		} else {
			sb.append((char) i);
		}
	}	
	return sb.toString();
}

}
