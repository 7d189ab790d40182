/*
 * Keeps a lookup from an exact request path to the path it should be rewritten to, and can export
 * the whole table as JSON. Every method locks the same HashMap, so adds, removals, lookups and the
 * export never see a half-updated table.
 */
package com.belrora.qahttpd;

import java.util.Arrays;
import java.util.HashMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class HTTPdRequestPathRewriteMap {
	
	private HashMap<String, HTTPdRequestPathRewriteMapElement> requestPathRewriteMap = new HashMap<String, HTTPdRequestPathRewriteMapElement>();
	
	/**
	 * A request path that is already mapped gets its earlier rewrite target replaced, since the
	 * map is keyed by request path.
	 */
	public void addRewritePath(String requestPath, String rewritePath) {
		synchronized (requestPathRewriteMap) {
			HTTPdRequestPathRewriteMapElement pathRewriteMapElement = new HTTPdRequestPathRewriteMapElement(requestPath, rewritePath);
			requestPathRewriteMap.put(requestPath, pathRewriteMapElement);
		}		
	}
	
	public void removeRewritePath(String requestPath) {
		synchronized (requestPathRewriteMap) {
			requestPathRewriteMap.remove(requestPath);
		}
	}
	
	/**
	 * Returns null when the path has no entry; matching is exact string equality, so "/a" and
	 * "/a/" are different keys.
	 */
	public String getRewritePath(String requestPath) {
		synchronized (requestPathRewriteMap) {
			HTTPdRequestPathRewriteMapElement rewriteMapElement = requestPathRewriteMap.get(requestPath);
			if (rewriteMapElement == null) {
				return null;
			}
			return rewriteMapElement.getRewritePath();
		}
	}
	
	public JsonObject getJsonObject() {
		synchronized (requestPathRewriteMap) {
			HTTPdRequestPathRewriteMapElement[] elements = requestPathRewriteMap.values().toArray(new HTTPdRequestPathRewriteMapElement[0]);
			// Sorting uses the element's compareTo, so entries come out ordered by request path
			// instead of hash order.
			Arrays.sort(elements);
			
			JsonObject jsonObject = new JsonObject();
			jsonObject.add("objectTimeStamp", System.currentTimeMillis());
			JsonArray mapEntriesArray = new JsonArray();
			
			for (HTTPdRequestPathRewriteMapElement element : elements) {
				mapEntriesArray.add(element.getJsonObject());
			}
			jsonObject.add("mapEntries", mapEntriesArray);
			return jsonObject;
		}
	}

}
