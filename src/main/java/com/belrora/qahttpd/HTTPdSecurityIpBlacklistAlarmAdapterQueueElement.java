/*
 * One queued alarm event: the blacklist entry involved, and whether it was added (ipBlocked true,
 * from the map's put) or removed (false, from remove).
 */
package com.belrora.qahttpd;

public class HTTPdSecurityIpBlacklistAlarmAdapterQueueElement {
	
	private boolean ipBlocked;
	private HTTPdSecurityIpBlacklistElement blacklistElement;
	
	public HTTPdSecurityIpBlacklistAlarmAdapterQueueElement(boolean ipBlocked, HTTPdSecurityIpBlacklistElement blacklistElement) {
		this.ipBlocked = ipBlocked;
		this.blacklistElement = blacklistElement;
	}

	public boolean isIpBlocked() {
		return ipBlocked;
	}

	public HTTPdSecurityIpBlacklistElement getBlacklistElement() {
		return blacklistElement;
	}

}
