/*
 * Keeps static blacklist ranges by id in a HashMap and answers whether an address lies within any
 * of them. Every read and write locks on the map object. The list, dump and JSON views work from a
 * copy of the element references taken under that lock. ipInBlacklist converts the address with
 * the same ipToLong as the elements and checks each range inclusively at both ends.
 */
package com.belrora.qahttpd;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class HTTPdSecurityIpBlacklistStaticMap {
	
	private volatile HashMap<Long, HTTPdSecurityIpBlacklistStaticElement> blacklistStaticMap = new HashMap<Long, HTTPdSecurityIpBlacklistStaticElement>();

	public void addBlacklistStaticElement(Long elementId, String ipStartRange, String ipEndRange, String blacklistReason) {
		synchronized (blacklistStaticMap) {
			// The element is built first, so if an address cannot be resolved the constructor
			// throws and the map is left unchanged. An existing id is replaced.
			HTTPdSecurityIpBlacklistStaticElement blacklistStaticElement = new HTTPdSecurityIpBlacklistStaticElement(elementId, ipStartRange, ipEndRange, blacklistReason);
			blacklistStaticMap.put(elementId, blacklistStaticElement);
		}
	}
	
	public HTTPdSecurityIpBlacklistStaticElement getBlacklistStaticElement(Long elementId) {
		synchronized (blacklistStaticMap) {
			return blacklistStaticMap.get(elementId);
		}		
	}
	
	public ArrayList<HTTPdSecurityIpBlacklistStaticElement> getAllBlacklistStaticElements() {
		// A new list holding the same element objects, so callers can iterate it without the lock,
		// yet later updateBlacklistStaticElement calls still show through those objects.
		ArrayList<HTTPdSecurityIpBlacklistStaticElement> resultList = new ArrayList<HTTPdSecurityIpBlacklistStaticElement>();
		synchronized (blacklistStaticMap) {
			for (HTTPdSecurityIpBlacklistStaticElement blacklistStaticElement : blacklistStaticMap.values()) {
				resultList.add(blacklistStaticElement);
			}
			return resultList;
		}
	}
	
	public boolean updateBlacklistStaticElement(Long elementId, String ipStartRange, String ipEndRange, String blacklistReason) {
		synchronized (blacklistStaticMap) {
			HTTPdSecurityIpBlacklistStaticElement blacklistStaticElement = blacklistStaticMap.get(elementId);
			if (blacklistStaticElement == null) {
				// Element not found
				return false;
			} else {
				// Update found element in map
				blacklistStaticElement.setIpStartRange(ipStartRange);
				blacklistStaticElement.setIpEndRange(ipEndRange);
				blacklistStaticElement.setBlacklistReason(blacklistReason);
				return true;
			}
		}
	}
	
	public boolean removeBlacklistStaticElement(Long elementId) {
		synchronized (blacklistStaticMap) {
			HTTPdSecurityIpBlacklistStaticElement removedElement = blacklistStaticMap.remove(elementId);
			if (removedElement == null) {
				// Element not found
				return false;
			} else {
				// Element removed from map
				return true;
			}
		}		
	}
	
	public int getMapSize() {
		synchronized (blacklistStaticMap) {
			return blacklistStaticMap.size();
		}
	}
	
	public void clearMap() {
		synchronized (blacklistStaticMap) {
			blacklistStaticMap.clear();
		}
	}
	
	public boolean ipInBlacklist(String remoteIp) {
		try {
			// Resolution happens before taking the lock, so a slow lookup does not hold up other
			// threads using the map.
			InetAddress tmpInetAddress = InetAddress.getByName(remoteIp);
			BigInteger ipToTest = HTTPdSecurityIpBlacklistStaticElement.ipToLong(tmpInetAddress);
			synchronized (blacklistStaticMap) {
				for (HTTPdSecurityIpBlacklistStaticElement blacklistStaticElement : blacklistStaticMap.values()) {
					if (ipToTest.compareTo(blacklistStaticElement.getIpLo()) >= 0 && ipToTest.compareTo(blacklistStaticElement.getIpHi()) <= 0) {
						// Found element in blacklist
						return true;
					}
				}
				// Did not find element in blacklist
				return false;
			}					
		} catch (UnknownHostException uhe) {
			// An unresolvable address throws rather than returning false.
			throw new RuntimeException(uhe);
		}		
	}
	
	public void dump() {
		System.out.println("--- vvv --- Start of HTTPdSecurityIpBlacklistStaticMap --- vvv ---");		
		ArrayList<HTTPdSecurityIpBlacklistStaticElement> allBlacklistStaticElements = this.getAllBlacklistStaticElements();
		for (HTTPdSecurityIpBlacklistStaticElement blacklistStaticElement : allBlacklistStaticElements) {
			blacklistStaticElement.dump();
		}
		System.out.println("--- ^^^ --- End of HTTPdSecurityIpBlacklistStaticMap --- ^^^ ---");		
	}
	
	public JsonObject getJsonObject() {
		JsonObject jsonObject = new JsonObject();
		JsonArray jsonArray = new JsonArray();
		
		ArrayList<HTTPdSecurityIpBlacklistStaticElement> allBlacklistStaticElements = this.getAllBlacklistStaticElements();
		for (HTTPdSecurityIpBlacklistStaticElement blacklistStaticElement : allBlacklistStaticElements) {
			jsonArray.add(blacklistStaticElement.getJsonObject());
		}
		jsonObject.add("blacklistStaticMap", jsonArray);
		return jsonObject;
	}

}
