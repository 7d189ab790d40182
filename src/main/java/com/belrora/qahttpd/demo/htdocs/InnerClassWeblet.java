/*
 * Answers GET requests with a JSON validation-status object built by the inner JsonResponse class.
 * Each request creates a fresh JsonResponse whose fields stay at their defaults, so the response
 * reports isError false, an empty error text and every flag false.
 */
package com.belrora.qahttpd.demo.htdocs;

import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;

import java.io.IOException;

import com.eclipsesource.json.JsonObject;

/**
 * This class implement a Weblet Demo<br>
 * <br>
 * Uses an inner class to build a JSON response.<br>
 * <br>
 * @see com.belrora.qahttpd.QAHTTPdContext<br>
 */
public class InnerClassWeblet implements HTTPdWebletInterface {	
	

	@Override
	public String[] getAllowedHTTPRequestMethods() {
		String[] allowedHTTPmethods = new String[]{ "GET"};
		return allowedHTTPmethods;
	}
	

	@Override
	public void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException {
		
		res.setContentType("application/json");
		
		// JsonResponse is a non-static inner class, so it is created here through the weblet's
		// implicit enclosing instance.
		JsonResponse jsonResponse = new JsonResponse();
			
		res.print(jsonResponse.getJsonObject().toString());
	}
	
	
	/**
	 * getJsonObject reads the public fields at call time, so changes made to them before calling
	 * it appear in the output.
	 */
	public class JsonResponse {
		public String genericErrorText = "";
		public boolean firstNameError = false;			
		public boolean lastNameError = false;			
		public boolean primaryEmailError = false;			
		public boolean primarySMSPhoneError = false;			
		public boolean secondaryEmailError = false;			
		public boolean secondarySMSPhoneError = false;
		
		public JsonObject getJsonObject() {
			
			// isError is derived, not stored: any non-empty error text or any true flag makes it
			// true, e.g. setting only lastNameError gives isError true.
			boolean isError = this.genericErrorText.length() > 0 || this.firstNameError || this.lastNameError || this.primaryEmailError ||
					this.primarySMSPhoneError || this.secondaryEmailError || this.secondarySMSPhoneError;
			
			JsonObject jsonObject = new JsonObject();

			jsonObject.add("isError", isError);
			jsonObject.add("genericErrorText", genericErrorText);
			jsonObject.add("firstNameError", firstNameError);			
			jsonObject.add("lastNameError", lastNameError);			
			jsonObject.add("primaryEmailError", primaryEmailError);			
			jsonObject.add("primarySMSPhoneError", primarySMSPhoneError);			
			jsonObject.add("secondaryEmailError", secondaryEmailError);			
			jsonObject.add("secondarySMSPhoneError", secondarySMSPhoneError);

			return jsonObject;
		}
	}
	
}
