/*
 * Serves a two-step upload demo: a GET request writes an HTML multipart form with three text
 * fields and two image inputs, and any other method reads the submitted parts and echoes them back
 * into the page. Text values are HTML-escaped before output, and each uploaded image is inlined as
 * a base64 data URI, so the browser shows it within the same response. Both branches share the
 * surrounding page skeleton and use the request path as the form target or link, so the page posts
 * or links back to where it was reached.
 */
package com.belrora.qahttpd.demo.htdocs;

import com.belrora.qahttpd.HTTPdMultipartRequest;
import com.belrora.qahttpd.HTTPdMultipartRequestParam;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;

import java.io.IOException;
import java.util.Base64;

/**
 * This class implement a Weblet Demo for uploading files<br>
 * <br>
 * A GET request shows a multipart form, a POST request shows the uploaded fields and images.<br>
 * <br>
 * @see com.belrora.qahttpd.QAHTTPdContext<br>
 */
public class FileUploadWeblet implements HTTPdWebletInterface {
	
	public FileUploadWeblet() {
		
	}
	
	@Override
	public String[] getAllowedHTTPRequestMethods() {
		// Only GET, which renders the form, and POST, which receives it, are listed.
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
		
		
		// The match ignores case, and every method other than GET falls through to the branch that
		// reads the upload.
		if( req.getMethod().equalsIgnoreCase("GET") ) {
			// The form posts back to the current path, escaped so a quote in the path cannot end
			// the attribute, and the multipart encoding lets the file inputs send their bytes.
			res.println("<form action=\""+escapeHtml(req.getPath())+  "\" method=\"POST\" enctype=\"multipart/form-data\">");
			
			res.println("<div>");
			res.println("<label for=\"name1\">Text Field 1:</label>");
			res.println("<input type=\"text\" name=\"textfield_1\">");
			res.println("</div>");
			
			res.println("<div>");
			res.println("<label for=\"name2\">Text Field 2:</label>");
			res.println("<input type=\"text\" name=\"textfield_2\">");
			res.println("</div>");
			
			res.println("<div>");
				res.println("<label for=\"file1\">Upload Image 1:</label>");
				res.println("<input type=\"file\" name=\"pic1\" accept=\"image/*\">");
			res.println("</div>");
			
			res.println("<div>");
				res.println("<label for=\"file1\">Upload Image 2:</label>");
				res.println("<input type=\"file\" name=\"pic2\" accept=\"image/*\">");
			res.println("</div>");
			
			res.println("<div>");
			res.println("<label for=\"name3\">Text Field 3:</label>");
			res.println("<input type=\"text\" name=\"textfield_3\">");
			res.println("</div>");
			
			res.println("<div>");
			res.println("<input type=\"submit\">");
			res.println("</div>");			
			
			res.println("</form>");
		} else {
			// Get POST Content Byte Array
			byte[] requestContent = req.getContent();
			
			res.println("Size of POST content data = " + requestContent.length + " bytes" );
			
			// Parts are only read for a multipart body; any other post shows just the byte count
			// and the link.
			if (req.isMultipartRequest()) {
				res.println("<hr>");
				HTTPdMultipartRequest multipartRequest = req.getMultipartRequest();
				
				// Text Field 1
				HTTPdMultipartRequestParam requestParam = multipartRequest.getParam("textfield_1");
				res.println("Text Field 1 = '" + escapeHtml(requestParam.getValueAsString()) + "'<br>");
				
				// Text Field 2
				requestParam = multipartRequest.getParam("textfield_2");
				res.println("Text Field 2 = '" + escapeHtml(requestParam.getValueAsString()) + "'<br>");
				
				// Image 1 (show uploaded image in browser)
				requestParam = multipartRequest.getParam("pic1");
				byte[] b = requestParam.getValue();
				// A zero-length part value writes no img tag.
				if( b.length > 0 ) {
					// Base64 turns every 3 bytes into 4 characters, so a 3000-byte image adds 4000
					// characters to the page, and the part's content type becomes the MIME type of
					// the data URI.
					String imageDataB64 = Base64.getEncoder().encodeToString(b);
					String imageType = requestParam.getContentType();				
					res.println("<img src=\"data:" + escapeHtml(imageType) + ";base64," + imageDataB64 + "\" " + "/><br>");
				}

				// Image 2 (show uploaded image in browser)
				requestParam = multipartRequest.getParam("pic2");
				b = requestParam.getValue();
				if( b.length > 0 ) {
					String imageDataB64 = Base64.getEncoder().encodeToString(b);
					String imageType = requestParam.getContentType();				
					res.println("<img src=\"data:" + escapeHtml(imageType) + ";base64," + imageDataB64 + "\" " + "/><br>");
				}
				
				// Text Field 3
				requestParam = multipartRequest.getParam("textfield_3");
				res.println("Text Field 3 = '" + escapeHtml(requestParam.getValueAsString()) + "'<br>");
				
			}
			
			res.println("<hr>");
			res.println("<a href=\""+escapeHtml(req.getPath()) + "\">HTTP GET Request</a>");
			res.println("<hr>");
		}
		
		
		res.println("</body>");
		res.println("</html>");
	}

	/**
	 * Escape HTML special characters of request data written into the page
	 */
	private static String escapeHtml(String value) {
		// Null passes through unchanged; concatenated into the page it shows as the text null.
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first so entities made by later replacements are not escaped
		// again: "<a&b>" becomes "&lt;a&amp;b&gt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

}
