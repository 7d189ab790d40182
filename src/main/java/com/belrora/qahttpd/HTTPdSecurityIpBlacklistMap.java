/*
 * Dynamic IP blacklist as a HashMap whose put and remove also notify every configured alarm
 * adapter. Each change is wrapped in a queue element and handed to the adapter's addAlarmEvent,
 * and the adapter's own thread processes it later. Adding yields an event marked blocked; removing
 * an existing entry yields one marked unblocked. putAll, the compute and replace methods, forEach
 * and clone throw instead. The adapter list is fetched from the properties on every call.
 */
package com.belrora.qahttpd;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

@SuppressWarnings("serial")
public class HTTPdSecurityIpBlacklistMap extends HashMap<String, HTTPdSecurityIpBlacklistElement> {
	
	private QAHTTPdContext httpdContext;
	private QAHTTPdProperties httpdProperties;
	private HTTPdLogAdapterInterface log;
	
	/**
	 * Reads the properties and log adapter once, so the context must already carry its properties.
	 */
	public HTTPdSecurityIpBlacklistMap(QAHTTPdContext httpdContext) {
		this.httpdContext = httpdContext;
		this.httpdProperties = httpdContext.getProperties();
		this.log = httpdProperties.getLogAdapter();
	}
	
	// Override modifier methods => trigger alerts of added and deleted elements of the map
	
	@Override
	public HTTPdSecurityIpBlacklistElement put(String clientIpAddress, HTTPdSecurityIpBlacklistElement blacklistElement) {
		// The map is updated before any adapter is told, so a failing adapter cannot keep the
		// entry from being stored.
		HTTPdSecurityIpBlacklistElement returnValue = super.put(clientIpAddress, blacklistElement);
		// Add to internal queue of all defined alarm adapters
		for (HTTPdSecurityIpBlacklistAlarmAdapterInstance ipBlacklistAlarmAdapterInstance : httpdProperties.getIpBlacklistAlarmAdapterList()) {
			HTTPdSecurityIpBlacklistAbstractAlarmAdapter abstractAlarmAdapter = ipBlacklistAlarmAdapterInstance.getAlarmAdapter();
			try {
				// Add new event to internal queue of alarm adapter
				HTTPdSecurityIpBlacklistAlarmAdapterQueueElement alarmAdapterQueueElement = new HTTPdSecurityIpBlacklistAlarmAdapterQueueElement(true, blacklistElement);
				abstractAlarmAdapter.addAlarmEvent(alarmAdapterQueueElement);
			} catch (Exception ex) {
	 			// Do not halt processing in case of exception => log and continue
				log.message(9, "Failed to add alarm event to internal queue of alarm adapter \"" + ipBlacklistAlarmAdapterInstance.getNickname() + "\"", ex);			
			}			
		}
		// Returns the previous value for the key, or null, as HashMap.put does.
		return returnValue;
	}
	
	@Override
	public HTTPdSecurityIpBlacklistElement remove(Object clientIpAddress) {
		// Only an actual removal notifies adapters; an absent key returns null and queues nothing.
		HTTPdSecurityIpBlacklistElement returnValue = super.remove(clientIpAddress);
		if (returnValue != null) {
			// Add to internal queue of all defined alarm adapters
			for (HTTPdSecurityIpBlacklistAlarmAdapterInstance ipBlacklistAlarmAdapterInstance : httpdProperties.getIpBlacklistAlarmAdapterList()) {
				HTTPdSecurityIpBlacklistAbstractAlarmAdapter abstractAlarmAdapter = ipBlacklistAlarmAdapterInstance.getAlarmAdapter();
				try {
					// Add new event to internal queue of alarm adapter
					HTTPdSecurityIpBlacklistAlarmAdapterQueueElement alarmAdapterQueueElement = new HTTPdSecurityIpBlacklistAlarmAdapterQueueElement(false, returnValue);
					abstractAlarmAdapter.addAlarmEvent(alarmAdapterQueueElement);
				} catch (Exception ex) {
		 			// Do not halt processing in case of exception => log and continue
					log.message(9, "Failed to add alarm event to internal queue of alarm adapter \"" + ipBlacklistAlarmAdapterInstance.getNickname() + "\"", ex);			
				}			
			}
		}
		return returnValue;
	}
	
	@Override
	public void clear() {
		// Empties the map without queuing any events, so adapters are not told of entries dropped
		// this way.
		super.clear();		
	}
	
	// Unsupported modifier methods
		
	@Override
	public void putAll(Map<? extends String, ? extends HTTPdSecurityIpBlacklistElement> m) {
		// These overrides throw RuntimeException instead of running HashMap's versions, which
		// would change entries without queuing alarm events.
		throw new RuntimeException("Method not supported by implementation");
	}

	@Override
	public HTTPdSecurityIpBlacklistElement putIfAbsent(String key, HTTPdSecurityIpBlacklistElement value) {
		throw new RuntimeException("Method not supported by implementation");
	}

	@Override
	public boolean remove(Object key, Object value) {
		throw new RuntimeException("Method not supported by implementation");
	}

	@Override
	public boolean replace(String key, HTTPdSecurityIpBlacklistElement oldValue, HTTPdSecurityIpBlacklistElement newValue) {
		throw new RuntimeException("Method not supported by implementation");
	}

	@Override
	public HTTPdSecurityIpBlacklistElement replace(String key, HTTPdSecurityIpBlacklistElement value) {
		throw new RuntimeException("Method not supported by implementation");
	}

	@Override
	public HTTPdSecurityIpBlacklistElement computeIfAbsent(String key,
			Function<? super String, ? extends HTTPdSecurityIpBlacklistElement> mappingFunction) {
		throw new RuntimeException("Method not supported by implementation");
	}

	@Override
	public HTTPdSecurityIpBlacklistElement computeIfPresent(String key, BiFunction<? super String, ? super HTTPdSecurityIpBlacklistElement, ? extends HTTPdSecurityIpBlacklistElement> remappingFunction) {
		throw new RuntimeException("Method not supported by implementation");
	}

	@Override
	public HTTPdSecurityIpBlacklistElement compute(String key, BiFunction<? super String, ? super HTTPdSecurityIpBlacklistElement, ? extends HTTPdSecurityIpBlacklistElement> remappingFunction) {
		throw new RuntimeException("Method not supported by implementation");
	}

	@Override
	public HTTPdSecurityIpBlacklistElement merge(String key, HTTPdSecurityIpBlacklistElement value,
			BiFunction<? super HTTPdSecurityIpBlacklistElement, ? super HTTPdSecurityIpBlacklistElement, ? extends HTTPdSecurityIpBlacklistElement> remappingFunction) {
		throw new RuntimeException("Method not supported by implementation");
	}

	@Override
	public void forEach(BiConsumer<? super String, ? super HTTPdSecurityIpBlacklistElement> action) {
		throw new RuntimeException("Method not supported by implementation");		
	}

	@Override
	public void replaceAll(BiFunction<? super String, ? super HTTPdSecurityIpBlacklistElement, ? extends HTTPdSecurityIpBlacklistElement> function) {
		throw new RuntimeException("Method not supported by implementation");
	}

	@Override
	public Object clone() {
		throw new RuntimeException("Method not supported by implementation");
	}
	
}
