/*
 * Records one system's link to a monitoring group: an id fixed at construction and a flag that can
 * change later. SystemMonitoringGroup's enabled-only query returns just the entries whose flag is
 * true.
 */
package com.galnemex.server.oshi;

import com.eclipsesource.json.JsonObject;

/**
 * This is the data model class for one assigned oshiSystem of a system monitoring group.
 */
public class SystemMonitoringGroupAssignedOshiSystem {
	private final long	  assignedOshiSystemId;
	private		  boolean oshiSystemInGroupEnabled = false;
	
	
	public SystemMonitoringGroupAssignedOshiSystem(long assignedOshiSystemId, boolean oshiSystemInGroupEnabled) {
		this.assignedOshiSystemId           = assignedOshiSystemId;
		this.oshiSystemInGroupEnabled  = oshiSystemInGroupEnabled;
	}
	
	public SystemMonitoringGroupAssignedOshiSystem(JsonObject o) {
		// Absent keys give id -1 and flag false. Unlike assignOshiSystemToGroup, rebuilding from
		// JSON does not check for a repeated id.
		assignedOshiSystemId 			  = o.getLong   ("assignedOshiSystemId",				    -1L);
		oshiSystemInGroupEnabled		  = o.getBoolean("oshiSystemInGroupEnabled",      false);
	}
    

	public long getAssignedOshiSystemId() {
		return assignedOshiSystemId;
	}

	public boolean isOshiSystemInGroupEnabled() {
		return oshiSystemInGroupEnabled;
	}

	public void setOshiSystemInGroupEnabled(boolean oshiSystemInGroupEnabled) {
		this.oshiSystemInGroupEnabled = oshiSystemInGroupEnabled;
	}


	public JsonObject toJsonObject() {
		JsonObject o = new JsonObject();

		// Keys must stay in step with the JsonObject constructor so that a write followed by a
		// read keeps both values.
		o.add("assignedOshiSystemId",				assignedOshiSystemId);
		o.add("oshiSystemInGroupEnabled",oshiSystemInGroupEnabled);
		
		return o;
	}
}
