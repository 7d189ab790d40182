package com.belrora.qahttpd.demo.htdocs;

import com.belrora.qahttpd.HTTPdConnection;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponseHeader;
import com.belrora.qahttpd.HTTPdStreamletInterface;
import com.belrora.qahttpd.QAHTTPdContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * This class implement the any streamlet for a response which needs a very long time for processing data<br>
 * <br>
 * You may also need to change the timeout in the webconnection adapter section.<br>
 */
public class ProcessingTimeoutStreamlet_2 implements HTTPdStreamletInterface {
	
	public ProcessingTimeoutStreamlet_2() {
		
	}
	
	@Override
	public String[] getAllowedHTTPRequestMethods() {
		String[] allowedHTTPmethods = new String[] { "GET" };
		return allowedHTTPmethods;
	}
	
	@Override
	public HTTPdResponseHeader execute(HTTPdRequest httpdRequest, HTTPdResponseHeader respoHeader, HTTPdConnection connection, QAHTTPdContext httpdContext) throws IOException, InterruptedException {
		
		// Generate a response: A simple HTML page with many output lines
		StringBuilder sb = new StringBuilder();
		
		sb.append("<!DOCTYPE html>\r\n"); 
		sb.append("<html>");
		sb.append("<head>");
			sb.append("<meta charset=\"UTF-8\">");
			sb.append("<title>DemoStreamlet</title>");
		sb.append("</head>");
		sb.append("<body>");
		
		sb.append("I'm a Streamlet which needs 10 minutes processing time for HTTP protocol V1.1<br>");
		for(int x=1;x<=1000;x++) {
			sb.append("Output Line "+x+"<br>");
		}
		
		sb.append("[End]");
		sb.append("</body>");
		sb.append("</html>");
		
		
		// Convert the response text to a byte array using the UTF-8 Charset
		byte responseContent[] = sb.toString().getBytes("UTF-8");
		
		// Explicitly set the response header content type and charset. 
		// The charset used to convert the string to a byte array must be a valid charset of the content type header field!
		respoHeader.addHeaderField("Content-Type", "text/html; charset=utf-8");
		
		// HTTP/1.0 clients do not support chunked encoding, so the whole body is sent with a
		// Content-Length.
		if (httpdRequest.getHttpVersion().equalsIgnoreCase("1.0")) {
			// Send a response for HTTP/1.0 clients
			respoHeader.addHeaderField("Content-Length", "" + responseContent.length);
			respoHeader.transmit(connection);
			connection.writeContent(responseContent);			
		} else {
			// Send a response for HTTP/1.1 and up clients using the chunk mechanism
			
			respoHeader.addHeaderField("Transfer-Encoding", "chunked");
			respoHeader.transmit(connection);
			
			// Send response content in chunkFragmentSize fragments
			int chunkFragmentSize = responseContent.length / 600;
			ByteArrayInputStream bin = new ByteArrayInputStream(responseContent);
			byte[] buffer = new byte[chunkFragmentSize];
			int len = bin.read(buffer);
			while(len != -1) {
				oneSecondCpuLoop();
				// Only len bytes are written, because the last read may fill the buffer only
				// partly.
				connection.writeChunk(buffer, 0, len);
				len = bin.read(buffer);
			}
			// The terminating zero-length chunk tells the client the response is complete.
			connection.writeChunkEnd();				
			bin.close();
		}	
		
		return respoHeader;
	}
	
	
	/**
	 * Busy-waits on wall-clock time, so the thread keeps a CPU core busy rather than sleeping.
	 */
	private static void oneSecondCpuLoop() {
		long startTime = System.currentTimeMillis();
		do {
			
			// Some unneeded processing to keep the cpu busy
			int a = 1;
			float b = a / 1.0f;
			float c = a * b;
		
		} while(System.currentTimeMillis() - startTime < 1000);
	}
	

}
