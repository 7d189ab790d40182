package com.galnemex.server.oshi;

import com.eclipsesource.json.JsonObject;

/**
 * An alert group which has been assigned to an assigned rule.
 * Assigned rule is assigned to an OSHI systems group.
 */
public class SystemMonitoringGroupAssignedRuleAssignedAlertGroup {
	
	private final long assignedAlertGroupId;
	private boolean alertGroupInMonitoringRuleEnabled = false;
	
	
	
	
	
	public SystemMonitoringGroupAssignedRuleAssignedAlertGroup(long assignedAlertGroupId,
			boolean alertGroupInMonitoringRuleEnabled) {
		
		this.assignedAlertGroupId = assignedAlertGroupId;
		this.alertGroupInMonitoringRuleEnabled = alertGroupInMonitoringRuleEnabled;
	}
	
	
	
	
	
	/**
	 * Deserializes JSON object created by toJsonObject().
	 * No verification!
	 * @param o JSON object created by toJsonObject().
	 */
	public SystemMonitoringGroupAssignedRuleAssignedAlertGroup(JsonObject o) {
		
		// Missing values become ID -1 and disabled; the result is not checked for validity.
		this.assignedAlertGroupId = o.getLong("assignedAlertGroupId", -1);
		this.alertGroupInMonitoringRuleEnabled = o.getBoolean("alertGroupInMonitoringRuleEnabled", false);
	}
	
	
	
	
	
	public long getAssignedAlertGroupId() {
		return this.assignedAlertGroupId;
	}
	
	
	public boolean isAlertGroupInMonitoringRuleEnabled() {
		return this.alertGroupInMonitoringRuleEnabled;
	}
	
	
	/**
	 * Changing the flag on an instance obtained from getAssignedAlertGroupsOfAssignedRule() also
	 * changes it in the owning assignment, because that list holds the same objects.
	 */
	public void setAlertGroupInMonitoringRuleEnabled(boolean alertGroupInMonitoringRuleEnabled) {
		this.alertGroupInMonitoringRuleEnabled = alertGroupInMonitoringRuleEnabled;
	}
	
	
	public JsonObject toJsonObject() {
		
		final JsonObject o = new JsonObject();
		
		o.add("assignedAlertGroupId", this.assignedAlertGroupId);
		o.add("alertGroupInMonitoringRuleEnabled", this.alertGroupInMonitoringRuleEnabled);
		
		return o;
	}
}
