/*
 * Holds the outcome of connecting to every member of a measuring agent cluster, and serialises it
 * to JSON. The cluster client builds it after its connect threads finish or time out. It passes in
 * the member list, the set of member ids that connected, a map of failed ids to error text, the
 * start time and the elapsed milliseconds. The collections are held by reference, so the result
 * shares them with the client.
 */
package com.galnemex.measuringagent.clustercontroller;

import com.galnemex.server.product.MeasuringAgentClusterMemberData;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class MeasuringAgentClusterConnectResult
{
    /**
     * Shared with the cluster client; toJsonObject sorts it in place.
     */
    private final List<MeasuringAgentClusterMemberData> clusterMemberDataList;

    private final HashSet<Long> connectSuccessfulClusterMemberSet; // clusterMemberId
    private final HashMap<Long, String> connectFailedClusterMemberMap; // clusterMemberId, errorMessage

    private final long clusterConnectStartTimestamp;
    private final long clusterConnectDurationMillis;


    /**
     * Stores the arguments unchanged, without copies or null checks.
     */
    public MeasuringAgentClusterConnectResult(
            List<MeasuringAgentClusterMemberData> clusterMemberDataList,
            HashSet<Long> connectSuccessfulClusterMemberSet,
            HashMap<Long, String> connectFailedClusterMemberMap,
            long clusterConnectStartTimestamp,
            long clusterConnectDurationMillis)
    {
        this.clusterMemberDataList = clusterMemberDataList;
        this.connectSuccessfulClusterMemberSet = connectSuccessfulClusterMemberSet;
        this.connectFailedClusterMemberMap = connectFailedClusterMemberMap;
        this.clusterConnectStartTimestamp = clusterConnectStartTimestamp;
        this.clusterConnectDurationMillis = clusterConnectDurationMillis;
    }


    public List<MeasuringAgentClusterMemberData> getClusterMemberDataList()
    {
        return this.clusterMemberDataList;
    }


    /**
     * Live set, not a copy; a caller that modifies it also changes what toJsonObject writes.
     */
    public HashSet<Long> getConnectSuccessfulClusterMemberSet()
    {
        return this.connectSuccessfulClusterMemberSet;
    }


    public HashMap<Long, String> getConnectFailedClusterMemberMap()
    {
        return this.connectFailedClusterMemberMap;
    }


    public long getClusterConnectStartTimestamp()
    {
        return this.clusterConnectStartTimestamp;
    }


    public long getClusterConnectDurationMillis()
    {
        return this.clusterConnectDurationMillis;
    }


    /**
     * Writes the sorted members, the connected ids, the failures as id and message pairs, then the
     * two timing values; empty inputs give empty arrays.
     */
    public JsonObject toJsonObject()
    {
        JsonObject jsonObject = new JsonObject();

        // Reorders the shared list by the members' natural ordering, so every later reader of that
        // list, including the next result built from it, sees the sorted order.
        Collections.sort(this.clusterMemberDataList);
        JsonArray measuringAgentClusterMemberArray = new JsonArray();
        for (MeasuringAgentClusterMemberData clusterMemberData : this.clusterMemberDataList)
        {
            measuringAgentClusterMemberArray.add(clusterMemberData.toJsonObject());
        }
        jsonObject.add("measuringAgentClusterMemberArray", measuringAgentClusterMemberArray);

        JsonArray connectSuccessfulClusterMemberArray = new JsonArray();
        // Set iteration order is unspecified, so the id array is not sorted.
        for (long clusterMemberId : this.connectSuccessfulClusterMemberSet)
        {
            connectSuccessfulClusterMemberArray.add(clusterMemberId);
        }
        jsonObject.add("connectSuccessfulClusterMemberArray", connectSuccessfulClusterMemberArray);

        JsonArray connectFailedClusterMemberArray = new JsonArray();
        for (Map.Entry<Long, String> entry : this.connectFailedClusterMemberMap.entrySet())
        {
            long clusterMemberId = entry.getKey();
            String errorMessage = entry.getValue();

            JsonObject entryJsonObject = new JsonObject();
            entryJsonObject.add("clusterMemberId", clusterMemberId);
            entryJsonObject.add("errorMessage", errorMessage);

            connectFailedClusterMemberArray.add(entryJsonObject);
        }
        jsonObject.add("connectFailedClusterMemberArray", connectFailedClusterMemberArray);

        // Both values are milliseconds: a System.currentTimeMillis start, and the time that passed
        // until the client's join loop ended.
        jsonObject.add("clusterConnectStartTimestamp", this.clusterConnectStartTimestamp);
        jsonObject.add("clusterConnectDurationMillis", this.clusterConnectDurationMillis);

        return(jsonObject);
    }

}
