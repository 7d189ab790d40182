/*
 * Pairs one request path with its rewrite target and orders pairs by request path, which the
 * rewrite map relies on to sort its JSON export.
 */
package com.belrora.qahttpd;

import com.eclipsesource.json.JsonObject;

public class HTTPdRequestPathRewriteMapElement implements Comparable<HTTPdRequestPathRewriteMapElement> {
	
	private String requestPath = null;
	private String rewritePath = null;
	
	public HTTPdRequestPathRewriteMapElement(String requestPath, String rewritePath) {
		this.requestPath = requestPath;
		this.rewritePath = rewritePath;
	}
	
	public String getRequestPath() {
		return requestPath;
	}
	public String getRewritePath() {
		return rewritePath;
	}
	
	public JsonObject getJsonObject() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("requestPath", requestPath);
		jsonObject.add("rewritePath", rewritePath);
		return jsonObject;
	}
	
	@Override
	public int compareTo(HTTPdRequestPathRewriteMapElement e) {
		return requestPath.compareTo(e.requestPath);
	}
}
