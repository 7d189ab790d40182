/*
 * Handles IP-blacklist alarm events by writing one log line per event; setup needs no
 * configuration.
 */
package com.belrora.qahttpd;

public class DemoAlarmAdapter extends HTTPdSecurityIpBlacklistAbstractAlarmAdapter {

	public DemoAlarmAdapter() {
		// default constructor
	}


	/**
	 * Ignores any configuration arguments, so this setup step never throws.
	 */
	@Override
	public void init(String[] configArgs) throws Exception {
		// no initialization required with this alarm adapter
	}

	
	@Override
	public void processAlarmEvent(HTTPdSecurityIpBlacklistAlarmAdapterQueueElement alarmAdapterQueueElement) throws Exception {
		// The client IP and reason come from the event's blacklist element, while the blocked flag
		// comes from the queue element itself.
		String logMessage =
				"Alarm Received for IP Address " + alarmAdapterQueueElement.getBlacklistElement().getClientIpAddress() +
				", IP blocked = " + alarmAdapterQueueElement.isIpBlocked() +
				", Blacklist Reason = " + HTTPdSecurityIpBlacklistElement.blacklistReasonToString(alarmAdapterQueueElement.getBlacklistElement().getBlacklistReason());
		log.message(7, logMessage);
	}

}
