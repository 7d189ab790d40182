package com.belrora.qahttpd.demo.htdocs;

import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class implement a Weblet Demo with a static field access counter.<br>
 * <br>
 * Every time the Weblet is accessed the static field access counter will be increased and the result will be send back to the client.<br>
 * The Weblet may be executed concurrently, there for a thread safe counter is needed [AtomicInteger].<br>
 */
public class StaticFieldTestWeblet implements HTTPdWebletInterface {
	
	/**
	 * The counter is static, so it is shared by all instances and counts across every request
	 * until the class is unloaded.
	 */
	private static AtomicInteger accessCounter = new AtomicInteger();
	
	public StaticFieldTestWeblet() {
		
	}
	
	@Override
	public String[] getAllowedHTTPRequestMethods() {
		String[] allowedHTTPmethods = new String[]{ "GET"};
		return allowedHTTPmethods;
	}
	

	@Override
	public void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException {
		
		res.println("<!DOCTYPE html>\r\n"); 
		res.println("<html>");
		res.println("<head>");
		res.println("<meta charset=\"UTF-8\">");
		res.println("<title>StaticFieldTestWeblet</title>");
		res.println("</head>");
		res.println("<body>");
		
		// incrementAndGet gives each concurrent request a distinct value.
		res.println("Access Counter = " + accessCounter.incrementAndGet());
		
		res.println("</body>");
		res.println("</html>");
		
	}

}
