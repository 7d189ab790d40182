/*
 * Records one alert group's link to a monitoring group: an id fixed at construction and an enabled
 * flag that can change later. SystemMonitoringGroup holds these in a list, finds them by id, and
 * writes each one through toJsonObject; the JsonObject constructor reads the same two keys back.
 */
package com.galnemex.server.oshi;

import com.eclipsesource.json.JsonObject;

/**
 * This is the data model class for one assigned alert group of a system monitoring group.
 */
public class SystemMonitoringGroupAssignedAlertGroup {
	private final long	  assignedAlertGroupId;
	private		  boolean alertGroupInMonitoringGroupEnabled = false;
	
	
	public SystemMonitoringGroupAssignedAlertGroup(long assignedAlertGroupId, boolean alertGroupInMonitoringGroupEnabled) {
		this.assignedAlertGroupId           = assignedAlertGroupId;
		this.alertGroupInMonitoringGroupEnabled  = alertGroupInMonitoringGroupEnabled;
	}
	
	public SystemMonitoringGroupAssignedAlertGroup(JsonObject o) {
		// A missing id key gives -1 and a missing flag gives false, and neither value is checked
		// here.
		assignedAlertGroupId 			  = o.getLong   ("assignedAlertGroupId",				    -1L);
		alertGroupInMonitoringGroupEnabled		  = o.getBoolean("alertGroupInMonitoringGroupEnabled",      false);
	}
    

	public long getAssignedAlertGroupId() {
		return assignedAlertGroupId;
	}

	public boolean isAlertGroupInMonitoringGroupEnabled() {
		return alertGroupInMonitoringGroupEnabled;
	}

	public void setAlertGroupInMonitoringGroupEnabled(boolean alertGroupInMonitoringGroupEnabled) {
		this.alertGroupInMonitoringGroupEnabled = alertGroupInMonitoringGroupEnabled;
	}


	public JsonObject toJsonObject() {
		JsonObject o = new JsonObject();

		o.add("assignedAlertGroupId",				assignedAlertGroupId);
		// These key names must match the ones read in the JsonObject constructor, or reloading
		// silently returns the defaults.
		o.add("alertGroupInMonitoringGroupEnabled",alertGroupInMonitoringGroupEnabled);
		
		return o;
	}
}
