package com.galnemex.server.product;

import com.eclipsesource.json.JsonObject;

/**
 * One measuring agent as a member of a measuring agent cluster: how the cluster controller reaches
 * it (host, port, auth token), whether it takes part (measuringAgentEnabled) and its share of the
 * load (loadFactor, 1 if not given). The JSON keys are those of toJsonObject. Members order by
 * cluster member id.
 */
public class MeasuringAgentClusterMemberData implements Comparable<MeasuringAgentClusterMemberData> {
	private final long userId;
	private final int clusterNumber;
	private final long clusterMemberId;
	private final long agentId;
	private final boolean measuringAgentEnabled;
	private final String agentName;
	private final String agentHost;
	private final int agentPort;
	String agentAuthToken;
	private final int loadFactor;
	//---
	public MeasuringAgentClusterMemberData(final long userId, final int clusterNumber, final long clusterMemberId, final boolean measuringAgentEnabled,
			final String agentName, final String agentHost, final int agentPort, final String agentAuthToken) {
		this.userId = userId;
		this.clusterNumber = clusterNumber;
		this.clusterMemberId = clusterMemberId;
		// This constructor has no agent id. -1 is also what the JSON constructor uses for a
		// missing agentId.
		this.agentId = -1;
		this.measuringAgentEnabled = measuringAgentEnabled;
		this.agentName = agentName;
		this.agentHost = agentHost;
		this.agentPort = agentPort;
		this.agentAuthToken = agentAuthToken;
		// A load factor of 1 gives this member the base share under "loadFactor" splitting.
		this.loadFactor = 1;
	}
	//---
	public MeasuringAgentClusterMemberData(final MeasuringAgentClusterMemberData memberDataToCopy) {
		// This makes a plain copy that keeps the cluster member id.
		this(memberDataToCopy.clusterMemberId, memberDataToCopy);
	}
	//---
	/**
	 * A copy of the member under another cluster member id, e.g. a virtual member that stands for
	 * all members on the same agent.
	 */
	public MeasuringAgentClusterMemberData(final long clusterMemberId, final MeasuringAgentClusterMemberData memberDataToCopy) {
		// Every field, including auth token and load factor, is taken over; only the cluster
		// member id differs.
		this.userId = memberDataToCopy.userId;
		this.clusterNumber = memberDataToCopy.clusterNumber;
		this.clusterMemberId = clusterMemberId;
		this.agentId = memberDataToCopy.agentId;
		this.measuringAgentEnabled = memberDataToCopy.measuringAgentEnabled;
		this.agentName = memberDataToCopy.agentName;
		this.agentHost = memberDataToCopy.agentHost;
		this.agentPort = memberDataToCopy.agentPort;
		this.agentAuthToken = memberDataToCopy.agentAuthToken;
		this.loadFactor = memberDataToCopy.loadFactor;
	}
	//---
	public MeasuringAgentClusterMemberData(final JsonObject o) throws TestResultInvalidDataException {
		// Every key but clusterMemberId is optional. A missing measuringAgentEnabled means the
		// member is not active, and a missing loadFactor means 1.
		userId = o.getLong("userId", -1);
		clusterNumber = o.getInt("clusterNumber", -1);
		clusterMemberId = o.getLong("clusterMemberId", -1);
		agentId = o.getLong("agentId", -1);
		measuringAgentEnabled = o.getBoolean("measuringAgentEnabled", false);
		agentName = o.getString("agentName", "");
		agentHost = o.getString("agentHost", "");
		agentPort = o.getInt("agentPort", -1);
		agentAuthToken = o.getString("agentAuthToken", "");
		loadFactor = o.getInt("loadFactor", 1);
		// -1 is the "missing" default, so a clusterMemberId of -1 is rejected too.
		if(clusterMemberId == -1) {
			throw new TestResultInvalidDataException("clusterMemberId missing");
		}
	}
	//---
	public long getClusterMemberId() {
		return clusterMemberId;
	}
	//---
	public long getAgentId() {
		return agentId;
	}
	//---
	public String getAgentHost() {
		return agentHost;
	}
	//---
	public int getAgentPort() {
		return agentPort;
	}
	//---
	public String getAgentAuthToken() {
		return agentAuthToken;
	}
	//---
	/**
	 * E.g. "Agent 1 (10.0.0.5:8080)", or only host and port if the agent has no name.
	 */
	public String getAgentDescription() {
		if(agentName.length() == 0) {
			return agentHost + ":" + agentPort;
		}
		return agentName + " (" + agentHost + ":" + agentPort + ")";
	}
	//---
	public int getLoadFactor() {
		return loadFactor;
	}
	//---
	public boolean isAgentActive() {
		// This reports only the configured flag, not whether the agent can be reached.
		return measuringAgentEnabled;
	}
	//---
	public JsonObject toJsonObject() {
		final JsonObject o = new JsonObject();
		o.add("userId", userId);
		o.add("clusterNumber", clusterNumber);
		o.add("clusterMemberId", clusterMemberId);
		o.add("agentId", agentId);
		o.add("measuringAgentEnabled", measuringAgentEnabled);
		o.add("agentName", agentName);
		o.add("agentHost", agentHost);
		o.add("agentPort", agentPort);
		// The token goes out with the rest unless it was cleared before.
		o.add("agentAuthToken", agentAuthToken);
		o.add("loadFactor", loadFactor);
		return o;
	}
	//---
	@Override
	public int compareTo(MeasuringAgentClusterMemberData otherMemberData) {
		// Only the cluster member id is compared; members with equal ids compare as 0.
		return Long.compare(clusterMemberId, otherMemberData.clusterMemberId);
	}
}
