/*
 * Holds an alarm adapter together with its nickname and configuration arguments. The blacklist map
 * walks a list of these to reach each adapter and to name it in error logs.
 */
package com.belrora.qahttpd;

public class HTTPdSecurityIpBlacklistAlarmAdapterInstance {
	
	private String nickname;
	private HTTPdSecurityIpBlacklistAbstractAlarmAdapter alarmAdapter;
	private String[] configArgs;
	
	public HTTPdSecurityIpBlacklistAlarmAdapterInstance(String nickname, HTTPdSecurityIpBlacklistAbstractAlarmAdapter alarmAdapter, String[] configArgs) {
		this.nickname = nickname;
		this.alarmAdapter = alarmAdapter;
		this.configArgs = configArgs;
	}

	public String getNickname() {
		return nickname;
	}

	public HTTPdSecurityIpBlacklistAbstractAlarmAdapter getAlarmAdapter() {
		return alarmAdapter;
	}

	public String[] getConfigArgs() {
		return configArgs;
	}
	
}
