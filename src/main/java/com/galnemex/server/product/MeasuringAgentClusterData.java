package com.galnemex.server.product;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * A measuring agent cluster: its id and its members, as JSON
 * {"clusterId": n, "clusterMembersArray": [MeasuringAgentClusterMemberData, ...]}. The cluster
 * controller receives it with a cluster action and keeps it as MeasuringAgentClusterData.json in
 * the directory of a cluster job.
 */
public class MeasuringAgentClusterData {
	private final long clusterId;
	private ArrayList<MeasuringAgentClusterMemberData> clusterMemberList = new ArrayList<>();
	//---
	public MeasuringAgentClusterData(final JsonObject o) throws TestResultInvalidDataException {
		// -1 is the "missing" default, so a clusterId of -1 in the JSON is rejected as missing
		// too.
		clusterId = o.getLong("clusterId", -1);
		if(clusterId == -1) {
			throw new TestResultInvalidDataException("clusterId missing");
		}
		// The members array is required; an empty array gives a cluster without members.
		final JsonValue clusterMembersValue = o.get("clusterMembersArray");
		if(clusterMembersValue == null) {
			throw new TestResultInvalidDataException("clusterMembersArray missing");
		}
		// This fails if clusterMembersArray is not a JSON array.
		for(JsonValue jsonValue : clusterMembersValue.asArray()) {
			final MeasuringAgentClusterMemberData clusterMemberData = new MeasuringAgentClusterMemberData(jsonValue.asObject());
			// The check only sees members added so far, so the first duplicate id fails the whole
			// load. This keeps getClusterMemberById unambiguous.
			if(getClusterMemberById(clusterMemberData.getClusterMemberId()) != null) {
				throw new TestResultInvalidDataException("Cluster member id already exists: " + clusterMemberData.getClusterMemberId());
			}
			clusterMemberList.add(clusterMemberData);
		}
	}
	//---
	public static MeasuringAgentClusterData loadFromFile(final File file) throws IOException {
		// The file goes through the same checks as the JSON constructor.
		return new MeasuringAgentClusterData(Json.parse(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).asObject());
	}
	//---
	public void writeToFile(final File file) throws IOException {
		// Auth tokens are written as well unless clearAllClusterMembersAgentAuthToken ran before.
		FileUtils.writeStringToFile(file, toJsonObject().toString(), StandardCharsets.UTF_8);
	}
	//---
	public long getClusterId() {
		return clusterId;
	}
	//---
	/**
	 * Returns the live list of the members.
	 */
	public ArrayList<MeasuringAgentClusterMemberData> getClusterMemberList() {
		return clusterMemberList;
	}
	//---
	public void setClusterMemberList(final ArrayList<MeasuringAgentClusterMemberData> clusterMemberList) {
		this.clusterMemberList = clusterMemberList;
	}
	//---
	/**
	 * @return the member, or null if no member has this id
	 */
	public MeasuringAgentClusterMemberData getClusterMemberById(final long clusterMemberId) {
		// This is a linear scan that returns the first match. Ids are unique after the JSON
		// constructor.
		for(MeasuringAgentClusterMemberData clusterMemberData : clusterMemberList) {
			if(clusterMemberData.getClusterMemberId() == clusterMemberId) {
				return clusterMemberData;
			}
		}
		return null;
	}
	//---
	/**
	 * Empties the agent auth token of every member, e.g. before the data is sent to a client.
	 */
	public void clearAllClusterMembersAgentAuthToken() {
		for(MeasuringAgentClusterMemberData clusterMemberData : clusterMemberList) {
			// The member objects are not copied, so every holder of these members sees the empty
			// token.
			clusterMemberData.agentAuthToken = "";
		}
	}
	//---
	public JsonObject toJsonObject() {
		final JsonArray clusterMembersArray = new JsonArray();
		for(MeasuringAgentClusterMemberData clusterMemberData : clusterMemberList) {
			clusterMembersArray.add(clusterMemberData.toJsonObject());
		}
		final JsonObject o = new JsonObject();
		// These keys must match the ones the JSON constructor reads.
		o.add("clusterId", clusterId);
		o.add("clusterMembersArray", clusterMembersArray);
		return o;
	}
}
