package com.belrora.qahttpd;

import java.util.ArrayList;
import java.util.HashMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * The central Anonymous Sessions Map containing all currently active sessions, in the HTTPd application context object. 
 *
 */
public class HTTPdAnonymousSessionMap {

	/**
	 * Keyed by the hex string of the session ID because byte arrays use identity for equals and
	 * hashCode, so a freshly decoded array would never match.
	 */
	private HashMap<String,HTTPdAnonymousSession> sessionMap;


	public HTTPdAnonymousSessionMap() {
		sessionMap = new HashMap<>();
	}

	
	/**
	 * Add new session to anonymous session map.
	 * Throws IllegalArgumentException if a duplicated sessionIdRandom is tried to be added.
	 * 
	 * @param newSession is the new session to be added to the session map object
	 */
	public void addNewSession(HTTPdAnonymousSession newSession) {
		String key = HTTPdUtils.bytesToHex(newSession.getSessionIdRandom());
		synchronized(sessionMap) {
			// An existing ID is rejected rather than replaced, so a live session is never
			// overwritten.
			if (sessionMap.containsKey(key))
				throw new IllegalArgumentException("Duplicated session id");
			sessionMap.put(key, newSession);
		}
	}

	
	/**
	 * Get session based on sessionIdRandom expressed in binary format, i.e. first decoded into byte[] byte array in Java code
	 * 
	 * @param sessionIdRandom must not be null
	 * @return the session object based on the sessionIdRandom, return null if not found
	 */
	public HTTPdAnonymousSession getSession(byte[] sessionIdRandom) {
		String key = HTTPdUtils.bytesToHex(sessionIdRandom);
		synchronized(sessionMap) {
			return sessionMap.get(key);
		}
	}


	/**
	 * Update Session with last used timestamp/IP address/user agent information.
	 * This Method shall only be called internally by the HTTPd server.
	 *
	 * @param sessionIdRandom must not be null
	 * @param lastUsedRemoteAddress to indicate the latest IP address the Session has been used from
	 * @param userAgent to indicate the user agent that has most recently used this Session
	 * @param httpdContext used to obtain the ip blacklist thread reference
	 * @return the session object, or null if not found
	 * @throws HTTPdSessionSecurityException if security alarm is needed/raised
	 */
	protected HTTPdAnonymousSession updateLastUsed(byte[] sessionIdRandom, String lastUsedRemoteAddress, String userAgent,
			QAHTTPdContext httpdContext) throws HTTPdSessionSecurityException {
		String key = HTTPdUtils.bytesToHex(sessionIdRandom);
		synchronized(sessionMap) {
			HTTPdAnonymousSession session = sessionMap.get(key);
			if (session!=null) {
				// The session is updated before the limits are checked, so the request that
				// crosses a limit is the one that is refused.
				session.updateLastUsed(lastUsedRemoteAddress, userAgent);
				if (httpdContext.getProperties().isSecurityIpBlacklistEnabled()) {
					// check user agent changes for session cannibalism
					if (session.getUserAgentChangeCount()>httpdContext.getProperties().getSecurityMaxUserAgentChangesPerAnonymousSessionLimit()) {
						// notify the ip blacklist thread about suspicion that this is an attack
						httpdContext.getIpBlacklistThread().reportAnonymousSessionUserAgentChanged(session.getLastUsedRemoteAddress());
						// remove session suspicious of session cannibalism by attacker
						sessionMap.remove(session.getSessionIdRandomHexStr());
						// The session is already removed from the map under the same lock, so
						// later lookups with this ID return null.
						throw new HTTPdSessionSecurityException("Anonymous session user agent changed");
					}
					// check too many IP address sharing same session
					if (session.getAllRemoteAddressesCount()>httpdContext.getProperties().getSecurityMaxIpsPerAnonymousSessionLimit()) {
						// notify the ip blacklist thread about suspicion that this is an attack
						httpdContext.getIpBlacklistThread().reportTooManyAnonymousSessionIPs(session.getLastUsedRemoteAddress());
						// remove session suspicious of session cannibalism by attacker switching IP address
						sessionMap.remove(session.getSessionIdRandomHexStr());
						throw new HTTPdSessionSecurityException("Too many remote IPs share the same anonymous session");
					}
				}
				return session;
			}
		}
		return null;
	}


	public void executeHousekeeping(QAHTTPdContext httpdContext) {
		HTTPdAnonymousSession session;
		long inactiveTimeLimit, maxTimeLimit, currentTime;
		QAHTTPdProperties httpdProperties = httpdContext.getProperties();
		HTTPdLogAdapterInterface log = httpdProperties.getLogAdapter();

		int inactiveTimeSeconds = httpdProperties.getAnonymousSessionTimeoutSeconds();
		int maxTimeSeconds = httpdProperties.getAnonymousSessionMaxTimeSeconds();
		// The absolute lifetime must not be shorter than the inactivity timeout; otherwise this
		// throws before any session is touched.
		if (maxTimeSeconds<inactiveTimeSeconds)
			throw new IllegalArgumentException("maxTimeSeconds less than inactiveTimeSeconds");
		currentTime = System.currentTimeMillis();
		// Multiplying by 1000L keeps the product in long; e.g. 1800 seconds gives a limit
		// 1,800,000 ms before now.
		inactiveTimeLimit = currentTime-inactiveTimeSeconds*1000L;
		maxTimeLimit = currentTime-maxTimeSeconds*1000L;

		// count the amount of anonymous sessions per IP for DoS (Denial of Service) attack detection...
		HashMap<String,Integer> sessionsPerIPMap = new HashMap<>();
		synchronized(sessionMap) {
			// collect expired sessions and count remaining sessions per IP
			ArrayList<String> removeList = new ArrayList<>();
			// Expired keys are collected first and removed after the loop, because removing from a
			// HashMap while iterating its key set throws ConcurrentModificationException.
			for (String sessionIdRandomHexStr:sessionMap.keySet()) {
				session=sessionMap.get(sessionIdRandomHexStr);
				// A session expires when idle longer than the timeout, or else when older than the
				// maximum lifetime regardless of activity.
				if (session.getLastUsedTimestamp()<inactiveTimeLimit) {
					removeList.add(sessionIdRandomHexStr);
				}
				else if (session.getCreateTimestamp()<maxTimeLimit) {
					removeList.add(sessionIdRandomHexStr);
				}
				else {
					// increment count of anonymous sessions per IP address
					Integer sessionsPerIPCounter = sessionsPerIPMap.get(session.getCreateRemoteAddress());
					// Only sessions that survive expiry are counted, grouped by creation address
					// rather than last used address.
					if (sessionsPerIPCounter==null) {
						sessionsPerIPMap.put(session.getCreateRemoteAddress(), 1);
					} else {
						sessionsPerIPCounter++;
						sessionsPerIPMap.put(session.getCreateRemoteAddress(), sessionsPerIPCounter);
					}
				}
			}
			// remove sessions whose time has expired
			for (String sessionIdRandomHexStr:removeList) {
				sessionMap.remove(sessionIdRandomHexStr);
				log.message(4, "Anonymous session removed, internal session ID = " + sessionIdRandomHexStr);
			}
		}
		// remove all anonymous sessions of IP addresses detected to generate too many sessions
		for(String createRemoteAddress:sessionsPerIPMap.keySet()) {
			Integer sessionsPerIPCounter = sessionsPerIPMap.get(createRemoteAddress); 
			// Sessions over the per-IP limit are reported and removed only when the IP blacklist
			// is enabled; otherwise they stay.
			if (sessionsPerIPCounter>httpdProperties.getSecurityMaxAnonymousSessionsPerIpLimit()) {
				if (httpdProperties.isSecurityIpBlacklistEnabled()) {
					// notify the ip blacklist thread about suspicion that this is an attack
					httpdContext.getIpBlacklistThread().reportTooManyAnonymousSessions(createRemoteAddress);
					// remove all sessions of that IP address
					removeSessionsOfIP(createRemoteAddress, log);
				}
			}
		}
	}


	/**
	 * Remove all anonymous sessions created by an IP address from sessionMap.
	 * 
	 * @param remoteAddress is the remote IP address of the client connection
	 * @param log the log adapter used to log the removal
	 */
	private void removeSessionsOfIP(String remoteAddress, final HTTPdLogAdapterInterface log) {
		synchronized(sessionMap) {
			ArrayList<String> removeList = new ArrayList<>();
			for (String sessionIdRandomHexStr:sessionMap.keySet()) {
				HTTPdAnonymousSession session = sessionMap.get(sessionIdRandomHexStr);
				// Matches the creation address, ignoring case, the same address used for counting.
				if (session.getCreateRemoteAddress().equalsIgnoreCase(remoteAddress)) {
					removeList.add(sessionIdRandomHexStr);
				}
			}
			// remove sessions for IP address
			for (String sessionIdRandomHexStr:removeList) {
				sessionMap.remove(sessionIdRandomHexStr);
			}
		}
		log.message(8, "All anonymous sessions of IP address " + remoteAddress + " removed");
	}


	/**
	 * Return all active anonymous sessions as JSON array for management console.
	 * @return JsonObject containing all anonymous sessions for management GUI
	 */
	public JsonObject getJsonObject() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("objectTimeStamp", System.currentTimeMillis());
		JsonArray sessionArray = new JsonArray();
		synchronized(sessionMap) {
			HTTPdAnonymousSession session; 
			for (String sessionIdRandomHexStr:sessionMap.keySet()) {
				session=sessionMap.get(sessionIdRandomHexStr);
				// Each session snapshot takes the session lock while the map lock is held; lock
				// order is map then session, as in updateLastUsed.
				sessionArray.add(session.getJsonObject());
			}
		}
		jsonObject.add("anonymousSessionList", sessionArray);
		return jsonObject;
	}


}

// end of HTTPdAnonymousSessionMap
