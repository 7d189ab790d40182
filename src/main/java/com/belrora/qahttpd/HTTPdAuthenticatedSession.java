package com.belrora.qahttpd;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * QAHTTPd authenticated session management.
 *
 */
public class HTTPdAuthenticatedSession {

	/**
	 * Stored only as Boolean true by setServerStatusPageEnabled; a disabled page has no entry at
	 * all, so hasKey on this name tells whether it is enabled.
	 */
	public static final String SERVER_STATUS_PAGE_ENABLED_KEY = "qahttpdServerStatusPageEnabled";

	// -------------------------------------------------------------------------------
	//
	// instance variables
	//
	// -------------------------------------------------------------------------------

	/**
	 * created secureSessionIdGenerator is used as session identification.
	 */
	private HTTPdSecureSessionIdGenerator secureSessionIdGenerator = null;

	/**
	 * session creation remote address.
	 */
	private String createRemoteAddress = null;

	/**
	 * update count
	 */
	private int updateCount = 0;

	/**
	 * last used - timestamp.
	 */
	private long lastUsedTimestamp;

	/**
	 * last used - remote address.
	 */
	private String lastUsedRemoteAddress;

	/**
	 * remote address change count.
	 */
	private int remoteAddressChangeCount = 0;

	/**
	 * a HashSet with all remote addresses used for this session.
	 */
	private HashSet<String> allRemoteAddressSet = new HashSet<String>();

	/**
	 * last used - user-agent.
	 */
	private String lastUserAgent = "";

	/**
	 * user-agent change count.
	 */
	private int userAgentChangeCount = 0;

	/**
	 * a HashMap with data that could be used by an application.
	 */
	private HashMap<String, Object> sessionStoreMap;

	// -------------------------------------------------------------------------------
	//
	// constructor
	//
	// -------------------------------------------------------------------------------

	/**
	 *
	 * @param secureSessionIdGenerator the created secure session id generator.
	 * @param createRemoteAddress      the create remote address.
	 * @param clientUserAgent          the client-user-agent string.
	 */
	public HTTPdAuthenticatedSession(HTTPdSecureSessionIdGenerator secureSessionIdGenerator, String createRemoteAddress, String clientUserAgent) {

		// The generator holds both the session id and the create timestamp, so it must be non-null
		// here and in every getter that reads through it.
		this.secureSessionIdGenerator = secureSessionIdGenerator;

		// client init handling
		this.createRemoteAddress = createRemoteAddress;

		// A null user-agent leaves the empty-string default, matching how updateLastUsed
		// normalizes null, so null followed by "" is not counted as a change.
		if (clientUserAgent != null) {
			this.lastUserAgent = clientUserAgent;
		}

		// The creating request counts as the first use, so a session touched once more by
		// updateLastUsed reports 2.
		this.updateCount = 1;
		// Last-used starts at the creation time rather than the current clock, so an untouched
		// session ages from its creation time.
		this.lastUsedTimestamp = secureSessionIdGenerator.getSessionTimeStamp();

		this.lastUsedRemoteAddress = createRemoteAddress;

		// The set always holds the create address, so getAllRemoteAddressesCount is at least 1
		// after construction.
		this.allRemoteAddressSet.add(createRemoteAddress);

		// user object store HashMap
		this.sessionStoreMap = new HashMap<String, Object>();
	}

	// -------------------------------------------------------------------------------
	//
	// authenticated session - setting and getting - public methods
	//
	// -------------------------------------------------------------------------------

	/**
	 * Set or remove the Server Status Page from the authenticated session.
	 *
	 * @param enabled true to enable, false to remove the entry.
	 */
	public void setServerStatusPageEnabled(boolean enabled) {
		// Disabling removes the key instead of storing false, so hasKey and hasKeyWithValue(key,
		// true) agree on the enabled state.
		if (enabled) {
			this.putBooleanValue(SERVER_STATUS_PAGE_ENABLED_KEY, true);
		} else {
			this.removeKeyAndValue(SERVER_STATUS_PAGE_ENABLED_KEY);
		}
	}

	/**
	 * Get the random session id bytes.
	 *
	 * @return the random session id bytes.
	 */
	public byte[] getSessionIdRandom() {
		return this.secureSessionIdGenerator.getSessionIdRandom();
	}

	/**
	 * Get the random session id as hex-string.
	 *
	 * @return the hex-string represented session id.
	 */
	public String getSessionIdRandomHexStr() {
		return HTTPdUtils.bytesToHex(this.getSessionIdRandom());
	}

	/**
	 * Get the signed session id.
	 *
	 * @return signedSessionId string.
	 */
	public String getSignedSessionId() {
		return this.secureSessionIdGenerator.getSignedSessionId();
	}

	/**
	 * Get session time stamp.
	 *
	 * @return the session time stamp.
	 */
	public long getCreateTimestamp() {
		return this.secureSessionIdGenerator.getSessionTimeStamp();
	}

	/**
	 * Get session remote address.
	 *
	 * @return the session remote address.
	 */
	public String getCreateRemoteAddress() {
		return this.createRemoteAddress;
	}

	/**
	 * Get session update count.
	 *
	 * @return the session update count.
	 */
	public int getUpdateCount() {
		int updateCount;
		// All mutable state, not just the store map, is guarded by the sessionStoreMap monitor;
		// any new field read or written must use the same lock.
		synchronized (this.sessionStoreMap) {
			updateCount = this.updateCount;
		}

		return updateCount;
	}

	/**
	 * Get session last used time stamp.
	 *
	 * @return the session last used time stamp.
	 */
	public long getLastUsedTimestamp() {
		long lastUsedTimestamp;
		synchronized (this.sessionStoreMap) {
			lastUsedTimestamp = this.lastUsedTimestamp;
		}

		return lastUsedTimestamp;
	}

	/**
	 * Get session last used remote address.
	 *
	 * @return the session last used remote address.
	 */
	public String getLastUsedRemoteAddress() {
		String lastUsedRemoteAddress;
		synchronized (this.sessionStoreMap) {
			lastUsedRemoteAddress = this.lastUsedRemoteAddress;
		}

		return lastUsedRemoteAddress;
	}

	/**
	 * Get the number of different remote addresses used for the session.
	 *
	 * @return the number of different remote address used for the session.
	 */
	public int getAllRemoteAddressesCount() {
		int size;
		synchronized (this.sessionStoreMap) {
			size = allRemoteAddressSet.size();
		}

		return size;
	}

	/**
	 * Get session remote address change count.
	 *
	 * @return the session remote address change count.
	 */
	public int getRemoteAddressChangeCount() {
		int remoteAddressChangeCount;
		synchronized (this.sessionStoreMap) {
			remoteAddressChangeCount = this.remoteAddressChangeCount;
		}

		return remoteAddressChangeCount;
	}

	/**
	 * Get session last used user-agent.
	 *
	 * @return the session last used user-agent.
	 */
	public String getLastUserAgent() {
		String lastUserAgent;
		synchronized (this.sessionStoreMap) {
			lastUserAgent = this.lastUserAgent;
		}

		return lastUserAgent;
	}

	/**
	 * Get session user-agent change count.
	 *
	 * @return the session user-agent change count.
	 */
	public int getUserAgentChangeCount() {
		int userAgentChangeCount;
		synchronized (this.sessionStoreMap) {
			userAgentChangeCount = this.userAgentChangeCount;
		}

		return userAgentChangeCount;
	}

	// --------------------------------------------------------------------------------
	//
	// authenticated session - setting and getting - package local methods
	//
	// --------------------------------------------------------------------------------

	/**
	 * Update the last used state of the session and count remote address and
	 * user-agent changes.
	 *
	 * @param lastUsedRemoteAddress the last used remote address.
	 * @param lastClientUserAgent   the last used user-agent.
	 */
	protected void updateLastUsed(String lastUsedRemoteAddress, String lastClientUserAgent) {
		// Counter, timestamp, address and user-agent change together under one lock, so readers
		// never see a new address with the old change count.
		synchronized (this.sessionStoreMap) {
			this.updateCount++;
			this.lastUsedTimestamp = System.currentTimeMillis();

			// The stored address must be non-null, and so must the argument, because compareTo is
			// called on both. Example: addresses A, B, A give remoteAddressChangeCount 2 and
			// getAllRemoteAddressesCount 2.
			if (this.lastUsedRemoteAddress.compareTo(lastUsedRemoteAddress) != 0) {
				this.remoteAddressChangeCount++;
			}
			this.lastUsedRemoteAddress = lastUsedRemoteAddress;
			// The set only grows; an address used again after a change is not counted twice.
			this.allRemoteAddressSet.add(lastUsedRemoteAddress);

			// Normalizing null to "" keeps lastUserAgent non-null, which the compareTo on the next
			// call relies on.
			if (lastClientUserAgent == null) {
				lastClientUserAgent = "";
			}
			if (this.lastUserAgent.compareTo(lastClientUserAgent) != 0) {
				this.userAgentChangeCount++;
			}
			this.lastUserAgent = lastClientUserAgent;
		}
	}

	/**
	 * Update the last used timestamp only.
	 *
	 */
	protected void updateLastUsedTimestamp() {
		// This changes neither updateCount nor the address and user-agent counters, so it can
		// refresh activity without counting as a use.
		synchronized (this.sessionStoreMap) {
			this.lastUsedTimestamp = System.currentTimeMillis();
		}
	}

	// --------------------------------------------------------------------------
	//
	// authenticated sessionSessionStoreMap set - public methods
	//
	// --------------------------------------------------------------------------

	/**
	 * Put an object/value to the authenticated sessionSessionStoreMap.
	 *
	 * @param key    a key String.
	 * @param object an Object.
	 */
	public void putObject(String key, Object object) {
		// HashMap.put keeps the reference; a caller that later mutates the object also changes
		// what the session holds.
		synchronized (this.sessionStoreMap) {
			sessionStoreMap.put(key, object);
		}
	}

	/**
	 * Put a boolean to the authenticated sessionSessionStoreMap.
	 *
	 * @param key   a key String.
	 * @param value a boolean value.
	 */
	public void putBooleanValue(String key, Boolean value) {
		synchronized (this.sessionStoreMap) {
			sessionStoreMap.put(key, value);
		}
	}

	/**
	 * Put an int to the authenticated sessionSessionStoreMap.
	 *
	 * @param key   a key String.
	 * @param value an int value.
	 */
	public void putIntValue(String key, Integer value) {
		synchronized (this.sessionStoreMap) {
			sessionStoreMap.put(key, value);
		}
	}

	/**
	 * Put a long to the authenticated sessionSessionStoreMap.
	 *
	 * @param key   a key String.
	 * @param value a long value.
	 */
	public void putLongValue(String key, Long value) {
		synchronized (this.sessionStoreMap) {
			sessionStoreMap.put(key, value);
		}
	}
	
	/**
	 * Put a float to the authenticated sessionSessionStoreMap.
	 * 
	 * @param key   a key String.
	 * @param value a float value.
	 */
	public void putFloatValue(String key, Float value) {
		synchronized (this.sessionStoreMap) {
			sessionStoreMap.put(key, value);
		}
	}
	
	/**
	 * Put a double to the authenticated sessionSessionStoreMap.
	 * 
	 * @param key   a key String.
	 * @param value a double value.
	 */
	public void putDoubleValue(String key, Double value) {
		synchronized (this.sessionStoreMap) {
			sessionStoreMap.put(key, value);
		}
	}

	/**
	 * Put a String value to the authenticated sessionSessionStoreMap.
	 * 
	 * @param key   a key String.
	 * @param value a String value.
	 */
	public void putStringValue(String key, String value) {
		synchronized (this.sessionStoreMap) {
			this.sessionStoreMap.put(key, value);
		}
	}

	/**
	 * Put a byte[] array to the authenticated sessionSessionStoreMap. Every
	 * additional byte[] array will overwrite the old data for the selected key.
	 *
	 * @param key        a key String.
	 * @param byteArrary a byteArrary.
	 */
	public void putByteArrayValue(String key, byte[] byteArrary) {
		synchronized (this.sessionStoreMap) {
			// The array is stored by reference, so later writes to the caller's array are visible
			// through getByteArrayValue and toJsonObject.
			sessionStoreMap.put(key, byteArrary);
		}
	}

	/**
	 * Put a JSON object to the SessionStoreMap. Every additional JsonObject will
	 * overwrite the old data for the selected key.
	 * 
	 * @param key        a key String.
	 * @param jsonObject a JsonObject.
	 */
	public void putJsonObjectValue(String key, JsonObject jsonObject) {
		synchronized (this.sessionStoreMap) {
			sessionStoreMap.put(key, jsonObject);
		}
	}

	/**
	 * Add a long value to a HTTPdCircularBuffer in the sessionSessionStoreMap.
	 * 
	 * @param key   for the circular buffer.
	 * @param value a long value to be added to the buffer.
	 */
	public void addToCircularBufferLong(String key, Long value) {
		// A key holding any other type throws ClassCastException when the stored value is cast to
		// a buffer; each buffer key must be used only through this method.
		synchronized (this.sessionStoreMap) {
			if (!sessionStoreMap.containsKey(key)) {
				// first time, create buffer
				HTTPdCircularBuffer<Long> circularBuffer = new HTTPdCircularBuffer<Long>();
				// The first value is added before the buffer is published in the map, so no reader
				// ever sees an empty buffer under this key.
				circularBuffer.add(value);

				sessionStoreMap.put(key, circularBuffer);
			} else {
				// add additional value to buffer
				HTTPdCircularBuffer<Long> circularBuffer = (HTTPdCircularBuffer<Long>) sessionStoreMap.get(key);
				circularBuffer.add(value);
			}
		}
	}

	// -------------------------------------------------------------------------------------
	//
	// authenticated sessionSessionStoreMap contains & remove - public methods
	//
	// -------------------------------------------------------------------------------------

	/**
	 * True is returned if the key is found in HashMap.
	 * 
	 * @param key a key String.
	 * @return true/false
	 */
	public boolean hasKey(String key) {
		boolean containsKey;
		synchronized (this.sessionStoreMap) {
			containsKey = sessionStoreMap.containsKey(key);
		}

		return containsKey;
	}

	/**
	 * True is returned if the key/value is found in HashMap.
	 * 
	 * @param key   a key String.
	 * @param value can be any object.
	 * @return true/false
	 */
	public boolean hasKeyWithValue(String key, Object value) {
		synchronized (this.sessionStoreMap) {
			// containsKey is needed when value is null: a missing key gives false, while a key
			// stored with null gives true.
			return sessionStoreMap.containsKey(key) && Objects.equals(sessionStoreMap.get(key), value);
		}
	}

	/**
	 * Remove key and value from the authenticated sessionSessionStoreMap.
	 * 
	 * @param key a key String.
	 * @return the object removed.
	 */
	public Object removeKeyAndValue(String key) {
		Object object;
		synchronized (this.sessionStoreMap) {
			object = sessionStoreMap.remove(key);
		}

		return object;
	}

	// -------------------------------------------------------------------------------------
	//
	// authenticated sessionSessionStoreMap get - public methods
	//
	// -------------------------------------------------------------------------------------

	/**
	 * Get the object for the key.
	 * 
	 * @param key a key String.
	 * @return the object or null is returned if a not found key is used.
	 */
	public Object getObject(String key) {
		Object object;
		synchronized (this.sessionStoreMap) {
			object = sessionStoreMap.get(key);
		}

		return object;
	}

	/**
	 * Get the Boolean value for the key. The java.lang.ClassCastException will be
	 * thrown if the object, for the key, is found not to be a Boolean.
	 * 
	 * @param key a key String.
	 * @return the boolean value with type Boolean or null is returned if a not
	 *         found key is used.
	 */
	public Boolean getBooleanValue(String key) {
		Boolean booleanValue;
		synchronized (this.sessionStoreMap) {
			booleanValue = (Boolean) sessionStoreMap.get(key);
		}

		return booleanValue;
	}

	/**
	 * Get the Boolean value for the key. The java.lang.ClassCastException will be
	 * thrown if the object, for the key, is found not to be a Boolean.
	 *
	 * @param key          a key String.
	 * @param defaultValue a boolean value.
	 * @return the boolean value with type Boolean or default value is returned if a
	 *         not found key is used.
	 */
	public Boolean getBooleanValue(String key, boolean defaultValue) {
		// A key stored with a null value is treated like a missing key and yields the default. The
		// cast runs after the lock, on the local reference only.
		Object object;
		synchronized (this.sessionStoreMap) {
			object = sessionStoreMap.get(key);

			if (object == null) {
				return defaultValue;
			}
		}

		// A value of another type throws ClassCastException here rather than falling back to the
		// default.
		return (Boolean) object;
	}

	/**
	 * Get the int value for the key. The java.lang.ClassCastException will be
	 * thrown if the object, for the key, is found not to be an int (=Integer).
	 *
	 * @param key a key String.
	 * @return the int value with type Integer or null is returned if a not found
	 *         key is used.
	 */
	public Integer getIntValue(String key) {
		Integer integerValue;
		synchronized (this.sessionStoreMap) {
			integerValue = (Integer) sessionStoreMap.get(key);
		}

		return integerValue;
	}

	/**
	 * Get the int value for the key. The java.lang.ClassCastException will be
	 * thrown if the object, for the key, is found not to be an int (=Integer).
	 *
	 * @param key          a key String.
	 * @param defaultValue a int value.
	 * @return the int value with type Integer or default value is returned if a not
	 *         found key is used.
	 */
	public Integer getIntValue(String key, int defaultValue) {
		Object object;
		synchronized (this.sessionStoreMap) {
			object = sessionStoreMap.get(key);

			if (object == null) {
				return defaultValue;
			}
		}

		return (Integer) object;
	}

	/**
	 * Get the long value for the key. The java.lang.ClassCastException will be
	 * thrown if the object, for the key, is found not to be an long (=Long).
	 *
	 * @param key a key String.
	 * @return the long value with type Long or null is returned if a not found key
	 *         is used.
	 */
	public Long getLongValue(String key) {
		Long longValue;
		synchronized (this.sessionStoreMap) {
			longValue = (Long) sessionStoreMap.get(key);
		}

		return longValue;
	}

	/**
	 * Get the long value for the key. The java.lang.ClassCastException will be
	 * thrown if the object, for the key, is found not to be an long (=Long).
	 *
	 * @param key          a key String.
	 * @param defaultValue a long value.
	 * @return the long value with type Long or default value is returned if a not
	 *         found key is used.
	 */
	public Long getLongValue(String key, long defaultValue) {
		Object object;
		synchronized (this.sessionStoreMap) {
			object = sessionStoreMap.get(key);

			if (object == null) {
				return defaultValue;
			}
		}

		return (Long) object;
	}

	/**
	 * Get the float value for the key. The java.lang.ClassCastException will be
	 * thrown if the object, for the key, is found not to be a float (=Float).
	 *
	 * @param key a key String.
	 * @return the float value with type Float or null is returned if a not found
	 *         key is used.
	 */
	public Float getFloatValue(String key) {
		Float floatValue;
		synchronized (this.sessionStoreMap) {
			floatValue = (Float) sessionStoreMap.get(key);
		}

		return floatValue;
	}

	/**
	 * Get the float value for the key. The java.lang.ClassCastException will be
	 * thrown if the object, for the key, is found not to be a float (=Float).
	 *
	 * @param key          a key String.
	 * @param defaultValue a float value.
	 * @return the float value with type Float or default value is returned if a not
	 *         found key is used.
	 */
	public Float getFloatValue(String key, float defaultValue) {
		Object object;
		synchronized (this.sessionStoreMap) {
			object = sessionStoreMap.get(key);

			if (object == null) {
				return defaultValue;
			}
		}

		return (Float) object;
	}

	/**
	 * Get the double value for the key. The java.lang.ClassCastException will be
	 * thrown if the object, for the key, is found not to be an double (=Double).
	 *
	 * @param key a key String.
	 * @return the double value with type Double or null is returned if a not found
	 *         key is used.
	 */
	public Double getDoubleValue(String key) {
		Double doubleValue;
		synchronized (this.sessionStoreMap) {
			doubleValue = (Double) sessionStoreMap.get(key);
		}

		return doubleValue;
	}

	/**
	 * Get the double value for the key. The java.lang.ClassCastException will be
	 * thrown if the object, for the key, is found not to be an double (=Double).
	 *
	 * @param key          a key String.
	 * @param defaultValue a double value.
	 * @return the double value with type Double or default value is returned if a
	 *         not found key is used.
	 */
	public Double getDoubleValue(String key, double defaultValue) {
		Object object;
		synchronized (this.sessionStoreMap) {
			object = sessionStoreMap.get(key);

			if (object == null) {
				return defaultValue;
			}
		}

		return (Double) object;
	}

	/**
	 * Get the String value for the key. The java.lang.ClassCastException will be
	 * thrown if the object, for the key, is found not to be a String.
	 * 
	 * @param key a key String.
	 * @return the String value or null is returned if a not found key is used.
	 */
	public String getStringValue(String key) {
		String stringValue;
		synchronized (this.sessionStoreMap) {
			stringValue = (String) sessionStoreMap.get(key);
		}

		return stringValue;
	}

	/**
	 * Get the String value for the key. The java.lang.ClassCastException will be
	 * thrown if the object, for the key, is found not to be a String.
	 *
	 * @param key          a key String.
	 * @param defaultValue a String.
	 * @return the String or default String value is returned if a not found key is
	 *         used.
	 */
	public String getStringValue(String key, String defaultValue) {
		Object object;
		synchronized (this.sessionStoreMap) {
			object = sessionStoreMap.get(key);

			if (object == null) {
				return defaultValue;
			}
		}

		return (String) object;
	}

	/**
	 * Get the byte[] value for the key. The java.lang.ClassCastException will be
	 * thrown if the object, for the key, is found not to be a byte[].
	 * 
	 * @param key a key String.
	 * @return the byte[] or null is returned if a not found key is used.
	 */
	public byte[] getByteArrayValue(String key) {
		byte[] byteArrary;
		synchronized (this.sessionStoreMap) {
			byteArrary = (byte[]) sessionStoreMap.get(key);
		}

		return byteArrary;
	}

	/**
	 * Get the byte[] value for the key. The java.lang.ClassCastException will be
	 * thrown if the object, for the key, is found not to be a byte[].
	 *
	 * @param key          a key String.
	 * @param defaultValue a byte[] array.
	 * @return the byte[] array or default byte[] array is returned if a not found
	 *         key is used.
	 */
	public byte[] getByteArrayValue(String key, byte[] defaultValue) {
		Object object;
		synchronized (this.sessionStoreMap) {
			object = sessionStoreMap.get(key);

			if (object == null) {
				return defaultValue;
			}
		}

		return (byte[]) object;
	}

	/**
	 * Get the JsonObject value for the key. The java.lang.ClassCastException will
	 * be thrown if the object, for the key, is found not to be a JsonObject.
	 *
	 * @param key a key String.
	 * @return the JsonObject value or null is returned if a not found key is used.
	 */
	public JsonObject getJsonObjectValue(String key) {
		JsonObject jsonObject;
		synchronized (this.sessionStoreMap) {
			jsonObject = (JsonObject) sessionStoreMap.get(key);
		}

		return jsonObject;
	}

	/**
	 * Get the JsonObject value for the key. The java.lang.ClassCastException will
	 * be thrown if the object, for the key, is found not to be a JsonObject.
	 *
	 * @param key               a key String.
	 * @param defaultJsonObject a JsonObject.
	 * @return the JsonObject value or default value is returned if a not found key
	 *         is used.
	 */
	public JsonObject getJsonObjectValue(String key, JsonObject defaultJsonObject) {
		Object object;
		synchronized (this.sessionStoreMap) {
			object = sessionStoreMap.get(key);

			if (object == null) {
				return defaultJsonObject;
			}
		}

		return (JsonObject) object;
	}

	/**
	 * Get the HTTPdCircularBuffer and see if the selected Long value exists.
	 * 
	 * @param key   a key String.
	 * @param value a Long value.
	 * @return true/false
	 */
	@SuppressWarnings("unchecked")
	public boolean containsCircularBufferLongValue(String key, Long value) {
		synchronized (this.sessionStoreMap) {
			Object object = sessionStoreMap.get(key);

			// A missing key means no value was ever added, so the answer is false instead of an
			// exception.
			if (object == null) {
				return false;
			} else {
				// Throws ClassCastException if the key was stored through a non-buffer put method.
				HTTPdCircularBuffer<Long> circularBuffer = (HTTPdCircularBuffer<Long>) object;
				return circularBuffer.contains(value);
			}
		}
	}

	// -------------------------------------------------------------------------------------------
	//
	// authenticatedSession - JSON string and dump - public methods
	//
	// -------------------------------------------------------------------------------------------

	/**
	 * Get a JsonObject representing the sessions "state".
	 * 
	 * @return the JsonObject.
	 */
	public JsonObject toJsonObject() {

		// The result is built entirely inside one lock, so it is a consistent snapshot of counters
		// and store entries.
		JsonObject sessionObject = new JsonObject();

		// ----------
		// Version
		// ----------

		sessionObject.add("QAHTTPd_VERSION", "1.4-I");

		// ----------
		// state
		// ----------

		synchronized (this.sessionStoreMap) {
			sessionObject.add("createTimestamp", this.secureSessionIdGenerator.getSessionTimeStamp());
			sessionObject.add("createRemoteAddress", this.createRemoteAddress);
			sessionObject.add("updateCount", this.updateCount);
			sessionObject.add("lastUsedTimestamp", this.lastUsedTimestamp);
			sessionObject.add("lastUsedRemoteAddress", this.lastUsedRemoteAddress);
			sessionObject.add("remoteAddressChangeCount", this.remoteAddressChangeCount);
			JsonArray allRemoteAddressSetArray = new JsonArray();
			for (String remoteAddress : this.allRemoteAddressSet) {
				allRemoteAddressSetArray.add(remoteAddress);
			}
			sessionObject.add("allRemoteAddressSet", allRemoteAddressSetArray);
			// Only the user-agent is passed through escapeJson; other strings go to the JsonObject
			// as they are.
			sessionObject.add("lastUserAgent", HTTPdUtils.escapeJson(this.lastUserAgent));
			sessionObject.add("userAgentChangeCount", this.userAgentChangeCount);
			// session store entries, sorted case-insensitive by key
			String[] sessionStoreKeys = this.sessionStoreMap.keySet().toArray(new String[0]);
			Arrays.sort(sessionStoreKeys, String.CASE_INSENSITIVE_ORDER);
			JsonArray sessionStoreMapArray = new JsonArray();
			for (String key : sessionStoreKeys) {
				// Each key comes from the key set read under the same lock, so get always finds
				// the entry.
				Object value = sessionStoreMap.get(key);

				JsonObject mapEntryObject = new JsonObject();

				mapEntryObject.add("key", key);

				if (value instanceof Boolean) {
					mapEntryObject.add("type", "Boolean");
					mapEntryObject.add("value", ((Boolean) value).booleanValue());
				} else if (value instanceof Integer) {
					mapEntryObject.add("type", "Integer");
					mapEntryObject.add("value", ((Integer) value).intValue());
				} else if (value instanceof Long) {
					mapEntryObject.add("type", "Long");
					mapEntryObject.add("value", ((Long) value).longValue());
				} else if (value instanceof Float) {
					mapEntryObject.add("type", "Float");
					mapEntryObject.add("value", ((Float) value).floatValue());
				} else if (value instanceof Double) {
					mapEntryObject.add("type", "Double");
					mapEntryObject.add("value", ((Double) value).doubleValue());
				} else if (value instanceof String) {
					mapEntryObject.add("type", "String");
					mapEntryObject.add("value", (String) value);
				} else if (value instanceof byte[]) {
					// Base64 without "=" padding. For example, 4 bytes give 6 characters instead
					// of 8, so a decoder must accept input without padding.
					String jsonValue = Base64.getEncoder().withoutPadding().encodeToString((byte[]) value);
					mapEntryObject.add("type", "byte[]");
					mapEntryObject.add("value", jsonValue);
				} else if (value instanceof JsonObject) {
					mapEntryObject.add("type", "JsonObject");
					// The stored JsonObject itself is nested, not a copy, so changes made to the
					// returned tree reach the session value.
					mapEntryObject.add("value", (JsonObject) value);
				} else {
					// -- extended objects by class name only
					mapEntryObject.add("type", value == null ? "null" : value.getClass().getName());
					mapEntryObject.add("value", "[---]");
				}

				sessionStoreMapArray.add(mapEntryObject);
			}
			sessionObject.add("sessionStoreMap", sessionStoreMapArray);
		}

		return sessionObject;
	}

	/**
	 * Dump the sessions "state" to System.out.
	 * 
	 */
	public void dump() {
		// Holding the lock while printing keeps the dumped state consistent but blocks every
		// session accessor until output completes.
		synchronized (this.sessionStoreMap) {
			System.out.println("Authenticated Session");
			System.out.println("---------------------");

			System.out.println("createTimestamp = " + this.secureSessionIdGenerator.getSessionTimeStamp());
			System.out.println("createRemoteAddress = " + this.createRemoteAddress);

			System.out.println("updateCount = " + this.updateCount);
			System.out.println("lastUsedTimestamp = " + this.lastUsedTimestamp);

			System.out.println("lastUsedRemoteAddress = " + this.lastUsedRemoteAddress);
			System.out.println("remoteAddressChangeCount = " + this.remoteAddressChangeCount);

			StringBuilder sb = new StringBuilder();
			for (String remoteAddress : this.allRemoteAddressSet) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(remoteAddress);
			}
			System.out.println("allRemoteAddressSet = " + sb.toString());

			System.out.println("lastUserAgent = " + this.lastUserAgent);
			System.out.println("userAgentChangeCount = " + this.userAgentChangeCount);

			String mapEntry;

			// Unlike toJsonObject, entries print in HashMap order, which can differ between runs.
			for (Map.Entry<String, Object> entry : this.sessionStoreMap.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();

				mapEntry = "Map Entry: " + key + " = ";

				if (value instanceof Boolean) {
					System.out.println(mapEntry + ((Boolean) value).booleanValue());
				} else if (value instanceof Integer) {
					System.out.println(mapEntry + ((Integer) value).intValue());
				} else if (value instanceof Long) {
					System.out.println(mapEntry + ((Long) value).longValue());
				} else if (value instanceof Float) {
					System.out.println(mapEntry + ((Float) value).floatValue());
				} else if (value instanceof Double) {
					System.out.println(mapEntry + ((Double) value).doubleValue());
				} else if (value instanceof String) {
					System.out.println(mapEntry + (String) value);
				} else if (value instanceof byte[]) {
					// Byte array contents are never printed, only a placeholder.
					System.out.println(mapEntry + "byte[..]");
				} else if (value instanceof JsonObject) {
					System.out.println(mapEntry + ((JsonObject) value).toString());
				} else {
					System.out.println(mapEntry + "[---]");
				}
			}
		}
	}
}
