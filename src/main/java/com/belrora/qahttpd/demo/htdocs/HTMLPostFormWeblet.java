/*
 * Renders a diagnostic page for the incoming request: client address and port, method, content
 * type and path, then the query parameters and the posted parameters, followed by a form that
 * posts back to the same path. The form's inputs are pre-filled from the request parameters of the
 * same names, so submitted values reappear after each post. Request text such as the path, content
 * type and parameters is passed through escapeHtml before it is written into markup.
 */
package com.belrora.qahttpd.demo.htdocs;

import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * This class implement a Weblet Demo<br>
 * <br>
 * Shows the request data, the GET and POST params and a HTML form which is posted back to this Weblet.<br>
 * <br>
 * @see com.belrora.qahttpd.QAHTTPdContext<br>
 */
public class HTMLPostFormWeblet implements HTTPdWebletInterface {
	
	public HTMLPostFormWeblet() {
		
	}
	
	@Override
	public String[] getAllowedHTTPRequestMethods() {
		String[] allowedHTTPmethods = new String[]{ "GET", "POST"};
		return allowedHTTPmethods;
	}
	

	@Override
	public void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException {
		
		res.println("<!DOCTYPE html>\r\n"); 
		res.println("<html>");
		res.println("<head>");
			res.println("<meta charset=\"UTF-8\">");
			res.println("<title>HTMLPostFormWeblet</title>");
		res.println("</head>");
		res.println("<body>");
		
		res.println("Client IP = " + req.getRemoteAddress() + "<br>");
		res.println("Client Port = " + req.getRemotePort() + "<br>");
		
		res.println("Request Method = " + req.getMethod() + "<br>");
		res.println("Content Type = " + escapeHtml(req.getContentType()) + "<br>");
		
		res.println("Request Path = " + escapeHtml(req.getPath()) + "<br>");
		res.println("<hr>");
		// Show GET params
		LinkedHashMap<String, String> getParamMap = req.getRequestHeader().getQueryParamMap();
		// Iterating a LinkedHashMap keeps its insertion order, so parameters print in the order
		// the map was filled.
		for (String paramName : getParamMap.keySet()) {
		    String paramValue = getParamMap.get(paramName);
		    res.println("GET param '" + escapeHtml(paramName) + "' = '" + escapeHtml(paramValue) + "'<br>");
		}
		
		res.println("<hr>");
		
		// Get POST params
		LinkedHashMap<String, String> postParamMap = req.getPostParamMap();
				
		// Show POST params
		for (String paramName : postParamMap.keySet()) {
		    String paramValue = postParamMap.get(paramName);
		    res.println("POST param '" + escapeHtml(paramName) + "' = '" + escapeHtml(paramValue) + "'<br>");
		}
		
		res.println("<hr>");
		
		// POST Form
		res.println("<form action=\"" + escapeHtml(req.getPath()) + "\" method=\"post\">");
			res.println("<div>");
				res.println("<label for=\"name\">Name:</label>");
				// Quotes in the value are escaped so they cannot close the value attribute early.
				res.println("<input type=\"text\" id=\"name\" name=\"user_name\" value=\"" + escapeHtml(req.getParamAsString("user_name")) + "\">");
			res.println("</div>");
			res.println("<div>");
				res.println("<label for=\"mail\">E-mail:</label>");
				res.println("<input type=\"email\" id=\"mail\" name=\"user_mail\" value=\"" + escapeHtml(req.getParamAsString("user_mail")) + "\">");
			res.println("</div>");
			res.println("<div>");
				res.println("<label for=\"msg\">Message:</label>");
				// Textarea content sits between tags rather than in an attribute, so escaping
				// angle brackets keeps it from closing the textarea.
				res.println("<textarea id=\"msg\" name=\"user_message\">" + escapeHtml(req.getParamAsString("user_message")) + "</textarea>");
			res.println("</div>");
			res.println("<div class=\"button\">");
				res.println("<button type=\"submit\">Send your message</button>");
			res.println("</div>");
		res.println("</form>");
		res.println("<hr>");
		res.println("<a href=\""+escapeHtml(req.getPath())+  "\">HTTP GET Request</a>");
		
		res.println("</body>");
		res.println("</html>");
	}

	/**
	 * Escape HTML special characters of request data written into the page
	 */
	private static String escapeHtml(String value) {
		// Null passes through unchanged rather than failing.
		if (value == null) {
			return null;
		}
		// Replacing & first keeps entities from being escaped twice; replacing it last would turn
		// "<" into "&amp;lt;" instead of "&lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

}
