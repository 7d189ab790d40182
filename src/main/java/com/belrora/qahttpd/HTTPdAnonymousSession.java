package com.belrora.qahttpd;

import java.util.HashMap;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

/**
 * Anonymous Session Object used to maintain a small random session without any user related information
 * (session ID value and information about client source IP-addresses, user agent
 * and request counts for security tracking). Each session contains a map of session values provided by the Web application.
 * <p>
 * An anonymous session shall be used to provide continuity during the using of a Web site for a Web browser.
 * Note that an anonymous session does not create a protected anonymous identity. An anonymous session simply provides
 * a way to assigning usage data from the same browser client to the same anonymous client.
 * QAHTTPd will create multiple simultaneous anonymous sessions per source IP-address, but it can block an IP-address if too many anonymous sessions are detected.
 * However, it is not secure to enable execution of dynamic server-side code without any session management / access control.
 * Therefore, dynamic code using anonymous sessions should by default only have read access, i.e. be used for public information.
 * </p>
 *
 */
public class HTTPdAnonymousSession {
	
	// unique Anonymous Session ID value
	private byte[] sessionIdRandom;
	
	// caching of the timestamp this Session was created by the server side
	private long createTimestamp;
	// IP address of the remote client at the creation time
	private String createRemoteAddress;
	
	// updated at each update:
	private int updateCount = 0;
	/**
	 * These tracking fields are guarded by the sessionStoreMap monitor; every getter and
	 * updateLastUsed locks it, so access them only inside that lock.
	 */
	private long lastUsedTimestamp;
	private String lastUsedRemoteAddress;
	private int remoteAddressChangeCount = 0;
	/**
	 * Holds distinct addresses only, so repeated use from one address counts once.
	 */
	private HashSet<String> allRemoteAddressSet = new HashSet<>();
	/**
	 * Never null: a null user agent is kept as an empty string, which keeps the compareTo in
	 * updateLastUsed working.
	 */
	private String lastUserAgent = "";
	private int userAgentChangeCount = 0;
	
	// the map that stores all value pairs
	private HashMap<String,Object> sessionStoreMap;

	
	/**
	 * Create a new Session object with unique sessionIdRandom passed in as parameter.
	 *
	 * @param sessionIdRandom unique random value identifying this session.
	 * @param createTimestamp is the creation date/time of the Session
	 * @param createRemoteAddress is the origin IP-address of the Session
	 * @param userAgent is used for information and to detect suspicious session cannibalism / impersonation.
	 */
	protected HTTPdAnonymousSession(byte[] sessionIdRandom, long createTimestamp, String createRemoteAddress, String userAgent) {
		// The array is stored as passed, not copied; its hex form is the key in the session map,
		// so the caller must not change it afterwards.
		this.sessionIdRandom = sessionIdRandom;
		this.createTimestamp = createTimestamp;
		this.createRemoteAddress = createRemoteAddress;
		// sessions always start with initial update
		updateCount = 1;
		lastUsedTimestamp = createTimestamp;
		lastUsedRemoteAddress = createRemoteAddress;
		// The creation address seeds the set, so the address count starts at 1.
		allRemoteAddressSet.add(createRemoteAddress);
		if (userAgent!=null)
			lastUserAgent = userAgent;
		// Also the lock object for all mutable state of this instance; it is assigned only here,
		// so every thread locks the same monitor.
		sessionStoreMap = new HashMap<>();
	}


	/**
	 * @return unique Session ID in binary format
	 */
	public byte[] getSessionIdRandom() {
		// Returns the internal array itself; changing it would break lookups by its hex key.
		return sessionIdRandom;
	}


	/**
	 * @return unique Session ID in readable text format (hex string)
	 */
	public String getSessionIdRandomHexStr() {
		return HTTPdUtils.bytesToHex(sessionIdRandom);
	}


	/**
	 * The timestamp when this anonymous Sesssion was created by the server side.
	 *
	 * @return the timestamp of the creation time of the Session, on the format returned by System.currentTimeMillis()
	 */
	public long getCreateTimestamp() {
		return createTimestamp;
	}


	/**
	 * The remote IP-address where this Session was created (remote user may have been different)
	 *
	 * @return the remote IP-address (client address of socket) where this Session was created
	 */
	public String getCreateRemoteAddress() {
		return createRemoteAddress;
	}


	/**
	 * @return the count of updates processed on this Session instance
	 */
	public int getUpdateCount() {
		// Locking gives a consistent view of values written by updateLastUsed on another thread.
		synchronized(sessionStoreMap) {
			return updateCount;
		}
	}


	/**
	 * @return the timestamp when this Session was last used, on the format returned by System.currentTimeMillis()
	 */
	public long getLastUsedTimestamp() {
		synchronized(sessionStoreMap) {
			return lastUsedTimestamp;
		}
	}


	/**
	 * @return the last remote IP-address (client address of socket) where this Session was used
	 */
	public String getLastUsedRemoteAddress() {
		synchronized(sessionStoreMap) {
			return lastUsedRemoteAddress;
		}
	}


	/**
	 * @return the count of all remote IP-addresses from which this Session has been used
	 */
	public int getAllRemoteAddressesCount() {
		synchronized(sessionStoreMap) {
			return allRemoteAddressSet.size();
		}
	}


	/**
	 * @return the count of times where remote IP-address has changed for this Session
	 */
	public int getRemoteAddressChangeCount() {
		synchronized(sessionStoreMap) {
			return remoteAddressChangeCount;
		}
	}


	/**
	 * @return the latest user agent string provided on this Session
	 */
	public String getLastUserAgent() {
		synchronized(sessionStoreMap) {
			return lastUserAgent;
		}
	}

	
	/**
	 * @return the count of times where user agent has changed for this Session
	 */
	public int getUserAgentChangeCount() {
		synchronized(sessionStoreMap) {
			return userAgentChangeCount;
		}
	}

	
	/**
	 * Update Session with last used timestamp/IP address/user agent information.
	 * This Method shall only be called internally by the HTTPd server.
	 *
	 * @param lastUsedRemoteAddress to indicate the latest IP address the Session has been used from
	 * @param userAgent to indicate the user agent that has most recently used this Session
	 */
	protected void updateLastUsed(String lastUsedRemoteAddress, String userAgent) {
		synchronized(sessionStoreMap) {
			// All updates happen under one lock, so counters, address and user agent change
			// together.
			updateCount++;
			lastUsedTimestamp = System.currentTimeMillis();
			// A change counts only when the address differs from the previous use; e.g. created
			// from A, then used from B, then A gives two changes and an address count of 2.
			if (this.lastUsedRemoteAddress.compareTo(lastUsedRemoteAddress)!=0)
				remoteAddressChangeCount++;
			this.lastUsedRemoteAddress = lastUsedRemoteAddress;
			allRemoteAddressSet.add(lastUsedRemoteAddress);
			// A null user agent is stored as an empty string, so switching from a real agent to
			// none counts as a change.
			if (userAgent==null)
				userAgent = "";
			// Example: agents X, X, Y, X give two changes; the session map compares this count
			// with a configured limit.
			if (lastUserAgent.compareTo(userAgent)!=0)
				userAgentChangeCount++;
			lastUserAgent = userAgent;
		}
	}

	
	/**
	 * Set any value in the anonymous Session store.
	 * Note that the get methods are better suited to extract values, depending on the original type of object submitted.
	 * The appropriate get method will ensure that ClassCastException is not thrown when retrieving the value of a Session key.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @param value Object that represents the value needed to be saved.
	 */
	public void putValue(String key, Object value) {
		// HashMap accepts a null value, but the get methods with a default treat it as a missing
		// key.
		synchronized(sessionStoreMap) {
			sessionStoreMap.put(key, value);
		}
	}


	/**
	 * Put any primitive boolean value in anonymous Session.
	 * Using this method will restore the original value as primitive value.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @param value primitive boolean value to be put in the Session Store
	 */
	public void putBooleanValue(String key, Boolean value) {
		// The typed put methods only restrict the argument type; all values share one map, so read
		// a key with the getter matching the type it was stored with or the cast throws
		// ClassCastException.
		synchronized(sessionStoreMap) {
			sessionStoreMap.put(key,value);
		}
	}


	/**
	 * Put any primitive int value in anonymous Session.
	 * Using this method will restore the original value as primitive value.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @param value primitive int value to be put in the Session Store
	 */
	public void putIntValue(String key, Integer value) {
		synchronized(sessionStoreMap) {
			sessionStoreMap.put(key,value);
		}
	}


	/**
	 * Put any primitive long value in anonymous Session.
	 * Using this method will restore the original value as primitive value.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @param value primitive long value to be put in the Session Store
	 */
	public void putLongValue(String key, Long value) {
		synchronized(sessionStoreMap) {
			sessionStoreMap.put(key,value);
		}
	}


	/**
	 * Put any primitive float value in anonymous Session.
	 * Using this method will restore the original value as primitive value.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @param value primitive float value to be put in the Session Store
	 */
	public void putFloatValue(String key, Float value) {
		synchronized(sessionStoreMap) {
			sessionStoreMap.put(key,value);
		}
	}


	/**
	 * Put any primitive double value in anonymous Session.
	 * Using this method will restore the original value as primitive value.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @param value primitive double value to be put in the Session Store
	 */
	public void putDoubleValue(String key, Double value) {
		synchronized(sessionStoreMap) {
			sessionStoreMap.put(key,value);
		}
	}


	/**
	 * Put any String value in anonymous Session.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @param value String value to be put in the Session Store
	 */
	public void putStringValue(String key, String value) {		
		synchronized(sessionStoreMap) {
			sessionStoreMap.put(key, value);
		}
	}


	/**
	 * Put any byte[] byte array in anonymous Session.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @param value byte[] byteArray to be put in the Session Store
	 */
	public void putByteArrayValue(String key, byte[] value) {		
		synchronized(sessionStoreMap) {
			sessionStoreMap.put(key, value);
		}
	}


	/**
	 * Put JsonObject value in anonymous Session.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @param jsonObject JsonObject to be put in the Session Store
	 */
	public void putJsonObjectValue(String key, JsonObject jsonObject) {
		synchronized(sessionStoreMap) {
			sessionStoreMap.put(key, jsonObject);
		}
	}


	/**
	 * Get anonymous Session Store value. Use {@code instanceof} operator or {@code getClass()} method
	 * to determine the type of the Object, and use the appropriate cast to extract the type specific Object.
	 * The appropriate get method will ensure that ClassCastException is not thrown when retrieving the value of a Session key.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @return the Object corresponding to the key provided as input to the Method, null if not existing.
	 */
	public Object getValue(String key) {
		synchronized(sessionStoreMap) {
			return sessionStoreMap.get(key);
		}
	}



	/**
	 * Get any primitive boolean value from the anonymous Session store, return null if not existing.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @return the primitive Boolean value corresponding to the key provided as input to the Method, null if not existing.
	 */
	public Boolean getBooleanValue(String key) {
		synchronized(sessionStoreMap) {
			// Returns null for a missing key; unboxing that into a primitive boolean would throw
			// NullPointerException.
			return (Boolean) sessionStoreMap.get(key);
		}
	}
	

	/**
	 * Get any primitive boolean value from the anonymous Session store, return defaultValue if not existing.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @param defaultValue primitive boolean value used for first time access
	 * @return the primitive Boolean value corresponding to the key provided as input to the Method, defaultValue if not existing.
	 */
	public Boolean getBooleanValue(String key, boolean defaultValue) {
		synchronized(sessionStoreMap) {
			// A key mapped to null yields the default just like a missing key.
			Object o = sessionStoreMap.get(key);
			if (o==null)
				return defaultValue;
			return (Boolean) o;
		}
	}
	

	/**
	 * Get any primitive int value from the anonymous Session store, return null if not existing.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @return the primitive Integer value corresponding to the key provided as input to the Method, null if not existing.
	 */
	public Integer getIntValue(String key) {
		synchronized(sessionStoreMap) {
			return (Integer) sessionStoreMap.get(key);
		}
	}
	

	/**
	 * Get any primitive int value from the anonymous Session store, return defaultValue if not existing.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @param defaultValue primitive int value used for first time access
	 * @return the primitive Integer value corresponding to the key provided as input to the Method, defaultValue if not existing.
	 */
	public Integer getIntValue(String key, int defaultValue) {
		synchronized(sessionStoreMap) {
			Object o = sessionStoreMap.get(key);
			if (o==null)
				return defaultValue;
			return (Integer) o;
		}
	}
	

	/**
	 * Get any primitive long value from the anonymous Session store, return null if not existing.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @return the primitive Long value corresponding to the key provided as input to the Method, null if not existing.
	 */
	public Long getLongValue(String key) {
		synchronized(sessionStoreMap) {
			return (Long) sessionStoreMap.get(key);
		}
	}
	

	/**
	 * Get any primitive long value from the anonymous Session store, return defaultValue if not existing.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @param defaultValue primitive long value used for first time access
	 * @return the primitive Long value corresponding to the key provided as input to the Method, defaultValue if not existing.
	 */
	public Long getLongValue(String key, long defaultValue) {
		synchronized(sessionStoreMap) {
			Object o = sessionStoreMap.get(key);
			if (o==null)
				return defaultValue;
			return (Long) o;
		}
	}
	

	/**
	 * Get any primitive float value from the anonymous Session store, return null if not existing.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @return the primitive Float value corresponding to the key provided as input to the Method, null if not existing.
	 */
	public Float getFloatValue(String key) {
		synchronized(sessionStoreMap) {
			return (Float) sessionStoreMap.get(key);
		}
	}
	

	/**
	 * Get any primitive float value from the anonymous Session store, return defaultValue if not existing.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @param defaultValue primitive float value used for first time access
	 * @return the primitive Float value corresponding to the key provided as input to the Method, defaultValue if not existing.
	 */
	public Float getFloatValue(String key, float defaultValue) {
		synchronized(sessionStoreMap) {
			Object o = sessionStoreMap.get(key);
			if (o==null)
				return defaultValue;
			return (Float) o;
		}
	}
	

	/**
	 * Get any primitive double value from the anonymous Session store, return null if not existing.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @return the primitive Double value corresponding to the key provided as input to the Method, null if not existing.
	 */
	public Double getDoubleValue(String key) {
		synchronized(sessionStoreMap) {
			return (Double) sessionStoreMap.get(key);
		}
	}
	

	/**
	 * Get any primitive double value from the anonymous Session store, return defaultValue if not existing.
	 *
	 * @param key String identifying the value. Use unique key String to avoid overwriting a value unintentionally.
	 * @param defaultValue primitive double value used for first time access
	 * @return the primitive Double value corresponding to the key provided as input to the Method, defaultValue if not existing.
	 */
	public Double getDoubleValue(String key, double defaultValue) {
		synchronized(sessionStoreMap) {
			Object o = sessionStoreMap.get(key);
			if (o==null)
				return defaultValue;
			return (Double) o;
		}
	}
	

	/**
	 * Get any String value from the anonymous Session store, return null if not existing.
	 *
	 * @param key String identifying the String value. Use unique key String to avoid overwriting anonymous Session value unintentionally.
	 * @return the String value corresponding to the key provided as input to the Method, null if not existing.
	 */
	public String getStringValue(String key) {
		synchronized(sessionStoreMap) {
			return (String) sessionStoreMap.get(key);
		}
	}
	

	/**
	 * Get any String value from the anonymous Session store, return defaultValue if not existing.
	 *
	 * @param key String identifying the String value. Use unique key String to avoid overwriting anonymous Session value unintentionally.
	 * @param defaultValue String value used for first time access
	 * @return the String value corresponding to the key provided as input to the Method, defaultValue if not existing.
	 */
	public String getStringValue(String key, String defaultValue) {
		synchronized(sessionStoreMap) {
			Object o = sessionStoreMap.get(key);
			if (o==null)
				return defaultValue;
			return (String) o;
		}
	}
	

	/**
	 * Get any byte[] byte array value from the anonymous Session store, return null if not existing.
	 *
	 * @param key String identifying the byte[] value. Use unique key String to avoid overwriting anonymous Session value unintentionally.
	 * @return the byte[] value corresponding to the key provided as input to the Method, null if not existing.
	 */
	public byte[] getByteArrayValue(String key) {
		synchronized(sessionStoreMap) {
			// The stored array itself is returned, not a copy; changes by the caller change the
			// session value.
			return (byte[]) sessionStoreMap.get(key);
		}
	}
	

	/**
	 * Get any byte[] byte array value from the anonymous Session store, return defaultValue if not existing.
	 *
	 * @param key String identifying the byte[] value. Use unique key String to avoid overwriting anonymous Session value unintentionally.
	 * @param defaultValue byte[] byte array value used for first time access
	 * @return the byte[] value corresponding to the key provided as input to the Method, defaultValue if not existing.
	 */
	public byte[] getByteArrayValue(String key, byte[] defaultValue) {
		synchronized(sessionStoreMap) {
			Object o = sessionStoreMap.get(key);
			if (o==null)
				return defaultValue;
			return (byte[]) o;
		}
	}
	

	/**
	 * Get JsonObject value from the anonymous Session Store, return null if not existing.
	 *
	 * @param key String identifying the JsonObject value. Use unique key String to avoid overwriting anonymous Session values unintentionally.
	 * @return the JsonObject value corresponding to the key provided as input to the Method, null if not existing.
	 */
	public JsonObject getJsonObjectValue(String key) {
		synchronized(sessionStoreMap) {
			// Returns the stored instance, so changes to it change the session value without a new
			// put.
			return (JsonObject) sessionStoreMap.get(key);
		}
	}


	/**
	 * Get JsonObject value from the anonymous Session store, return defaultObject if not existing.
	 *
	 * @param key String identifying the JsonObject value. Use unique key String to avoid overwriting anonymous Session values unintentionally.
	 * @param defaultObject JsonObject value used with first time call
	 * @return the JsonObject value corresponding to the key provided as input to the Method, defaultObject if not existing.
	 */
	public JsonObject getJsonObjectValue(String key, JsonObject defaultObject) {
		synchronized(sessionStoreMap) {
			Object o = sessionStoreMap.get(key);
			if (o==null)
				return defaultObject;
			return (JsonObject) o;
		}
	}
	

	/**
	 * Delete key and corresponding value from the anonymous Session store.
	 *
	 * @param key of key/value pair to be removed from the anonymous Session Store; use existing key
	 */
	public void removeKeyAndValue(String key) {
		synchronized(sessionStoreMap) {
			// Removing a key that does not exist does nothing.
			sessionStoreMap.remove(key);
		}
	}


	/**
	 * Check if the anonymous Session store contains a given key.
	 *
	 * @param key to be evaluated
	 * @return true if the Session Store contains the given key, otherwise false
	 */
	public boolean containsKey(String key) {
		synchronized(sessionStoreMap) {
			return sessionStoreMap.containsKey(key);
		}
	}


	/**
	 * Get JsonObject to view the contents of this anonymous Session in management GUIs
	 * @return the JsonObject that can be included in management GUI result JSON object
	 */
	public JsonObject getJsonObject() {
		synchronized(sessionStoreMap) {
			// One timestamp is used for both intervals so they are consistent within this
			// snapshot.
			long currentTime = System.currentTimeMillis();
			JsonObject jsonObject = new JsonObject();
			// Only tracking data is exported; the stored session values and the last user agent
			// string are left out.
			jsonObject.add("sessionIdRandomHexStr", getSessionIdRandomHexStr());
			jsonObject.add("createTimestamp", createTimestamp);
			jsonObject.add("createdSinceTime", HTTPdUtils.formatIntervalMMSS(currentTime-createTimestamp));
			jsonObject.add("updateCount", updateCount);
			jsonObject.add("lastUsedTimestamp", lastUsedTimestamp);
			jsonObject.add("lastUsedSinceTime", HTTPdUtils.formatIntervalMMSS(currentTime-lastUsedTimestamp));
			jsonObject.add("createRemoteAddress", createRemoteAddress);
			jsonObject.add("lastUsedRemoteAddress", lastUsedRemoteAddress);
			jsonObject.add("remoteAddressChangeCount", remoteAddressChangeCount);
			jsonObject.add("allRemoteAddressesCount", allRemoteAddressSet.size());
			jsonObject.add("userAgentChangeCount", userAgentChangeCount);
			return jsonObject;

		}
	}


}

// end of HTTPdAnonymousSession
