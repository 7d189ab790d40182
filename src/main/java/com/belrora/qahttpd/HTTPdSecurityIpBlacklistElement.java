/*
 * Describes one dynamic blacklist entry: the client IP, when its block ends, and a numeric reason
 * code. blacklistReasonToString turns the code into readable text. getJsonObject uses that text,
 * so JSON output carries the text rather than the number. Entries are the values of the blacklist
 * map and the payload of alarm events.
 */
package com.belrora.qahttpd;

import com.eclipsesource.json.JsonObject;

public class HTTPdSecurityIpBlacklistElement {

	/**
	 * Reason codes run from 1 to 20 without gaps, and each has a matching case in
	 * blacklistReasonToString. A new code needs a case there too, or it prints as "???".
	 */
	public final static int BLACKLIST_REASON_TOO_MANY_OPEN_CONNECTIONS = 1;
	public final static int BLACKLIST_REASON_TOO_MANY_REQUESTS = 2;
	public final static int BLACKLIST_REASON_TOO_MANY_TOO_LARGE_REQUESTS = 3;
	public final static int BLACKLIST_REASON_TOO_MANY_INVALID_REQUESTS = 4;
	public final static int BLACKLIST_REASON_TOO_MANY_TOO_LARGE_INBOUND_WEBSOCKET_TRAFFIC = 5;
	public final static int BLACKLIST_REASON_TOO_MANY_TOO_LARGE_INBOUND_WEBSOCKET_PAYLOAD = 6;
	public final static int BLACKLIST_REASON_TOO_MANY_INBOUND_WEBSOCKET_FRAMES = 7;
	public final static int BLACKLIST_REASON_TOO_MANY_UNWANTED_WEBSOCKET_FRAMES = 8;
	public final static int BLACKLIST_REASON_TOO_MANY_UNAUTHORIZED_WEBSOCKET_ACCESS = 9;
	public final static int BLACKLIST_REASON_TOO_MANY_INVALID_ANONYMOUS_SESSIONS = 10;
	public final static int BLACKLIST_REASON_TOO_MANY_ANONYMOUS_SESSIONS = 11;
	public final static int BLACKLIST_REASON_TOO_MANY_REMOTE_IPS_OF_ANONYMOUS_SESSION = 12;
	public final static int BLACKLIST_REASON_ANONYMOUS_SESSION_USER_AGENT_CHANGE = 13;
	public final static int BLACKLIST_REASON_TOO_MANY_AUTHENTICATION_FAILURES = 14;
	public final static int BLACKLIST_REASON_TOO_MANY_INVALID_AUTHENTICATED_SESSIONS = 15;
	public final static int BLACKLIST_REASON_TOO_MANY_AUTHENTICATED_SESSIONS = 16;
	public final static int BLACKLIST_REASON_TOO_MANY_REMOTE_IPS_OF_AUTHENTICATED_SESSION = 17;
	public final static int BLACKLIST_REASON_AUTHENTICATED_SESSION_USER_AGENT_CHANGE = 18;
	public final static int BLACKLIST_REASON_TOO_MANY_ANONYMOUS_FORM_SUBMIT = 19;
	public final static int BLACKLIST_REASON_TOO_MANY_AUTHENTICATED_FORM_SUBMIT = 20;
	
	/**
	 * All three fields are set only by the constructor and there are no setters, so an entry
	 * cannot change after it has been queued for alarm adapters.
	 */
	private String clientIpAddress;
	private long blacklistExpireTimestamp;
	private int blacklistReason;
	
	/**
	 * Stores the values as given; nothing checks that the reason code is one of the constants
	 * above.
	 */
	public HTTPdSecurityIpBlacklistElement(String clientIpAddress, long blacklistExpireTimestamp, int blacklistReason) {
		this.clientIpAddress = clientIpAddress;
		this.blacklistExpireTimestamp = blacklistExpireTimestamp;
		this.blacklistReason = blacklistReason;
	}

	public String getClientIpAddress() {
		return clientIpAddress;
	}

	public long getBlacklistExpireTimestamp() {
		return blacklistExpireTimestamp;
	}

	public int getBlacklistReason() {
		return blacklistReason;
	}
	
	/**
	 * Static and stateless, so callers need no instance; for example, code 2 yields "Too many HTTP
	 * requests".
	 */
	public static String blacklistReasonToString(int blacklistReason) {
		switch (blacklistReason) {
			case BLACKLIST_REASON_TOO_MANY_OPEN_CONNECTIONS: {
				return "Too many open IP connections";
			}
			case BLACKLIST_REASON_TOO_MANY_REQUESTS: {
				return "Too many HTTP requests";
			}
			case BLACKLIST_REASON_TOO_MANY_TOO_LARGE_REQUESTS: {
				return "Too large HTTP requests";
			}
			case BLACKLIST_REASON_TOO_MANY_INVALID_REQUESTS: {
				return "Too many invalid HTTP requests";
			}
			case BLACKLIST_REASON_TOO_MANY_TOO_LARGE_INBOUND_WEBSOCKET_TRAFFIC: {
				return "Too large inbound WebSocket traffic";
			}
			case BLACKLIST_REASON_TOO_MANY_TOO_LARGE_INBOUND_WEBSOCKET_PAYLOAD: {
				return "Too large inbound WebSocket payload";
			}
			case BLACKLIST_REASON_TOO_MANY_INBOUND_WEBSOCKET_FRAMES: {
				return "Too many inbound WebSocket frames";
			}
			case BLACKLIST_REASON_TOO_MANY_UNWANTED_WEBSOCKET_FRAMES: {
				return "Too many unwanted WebSocket frames";
			}
			case BLACKLIST_REASON_TOO_MANY_UNAUTHORIZED_WEBSOCKET_ACCESS: {
				return "too many unauthorized access attempts via WebSocket";
			}
			case BLACKLIST_REASON_TOO_MANY_INVALID_ANONYMOUS_SESSIONS: {
				return "Too many invalid anonymous sessions";
			} 
			case BLACKLIST_REASON_TOO_MANY_ANONYMOUS_SESSIONS: {
				return "Too many anonymous sessions from remote IP";
			}
			case BLACKLIST_REASON_TOO_MANY_REMOTE_IPS_OF_ANONYMOUS_SESSION: {
				return "Too many remote IPs share the same anonymous session";
			}
			case BLACKLIST_REASON_ANONYMOUS_SESSION_USER_AGENT_CHANGE: {
				return "Anonymous session user agent changed";
			}
			case BLACKLIST_REASON_TOO_MANY_AUTHENTICATION_FAILURES: {
				return "Too many authentication failures";
			} 
			case BLACKLIST_REASON_TOO_MANY_INVALID_AUTHENTICATED_SESSIONS: {
				return "Too many invalid authenticated sessions";
			} 
			case BLACKLIST_REASON_TOO_MANY_AUTHENTICATED_SESSIONS: {
				return "Too many authenticated sessions from remote IP";
			}
			case BLACKLIST_REASON_TOO_MANY_REMOTE_IPS_OF_AUTHENTICATED_SESSION: {
				return "Too many remote IPs share the same authenticated session";
			}
			case BLACKLIST_REASON_AUTHENTICATED_SESSION_USER_AGENT_CHANGE: {
				return "Authenticated session user agent changed";
			} 
			case BLACKLIST_REASON_TOO_MANY_ANONYMOUS_FORM_SUBMIT: {
				return "Too many anonymous form submit";
			}
			case BLACKLIST_REASON_TOO_MANY_AUTHENTICATED_FORM_SUBMIT: {
				return "Too many authenticated form submit";
			}
			// Any code outside 1 to 20, such as 0 or a negative value, falls here instead of
			// throwing.
			default: {
				return "???";
			}
		}		
	}	
	
	/**
	 * Builds a new object on each call. The expire timestamp is written unchanged as a JSON number
	 * and the reason as text, so consumers cannot read back the numeric code.
	 */
	public JsonObject getJsonObject() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("clientIpAddress", this.clientIpAddress);
		jsonObject.add("blacklistExpireTimestamp", this.blacklistExpireTimestamp);
		// For example, code 14 appears as "Too many authentication failures".
		jsonObject.add("blacklistReason", blacklistReasonToString(this.blacklistReason));
		return jsonObject;
	}
	
}
