/*
 * Holds the outcome of closing the WebSocket connections to a measuring agent cluster, and
 * serialises it to JSON. The cluster client starts disconnect threads only for members whose
 * socket reports connected. A member that was not connected therefore gets no thread reporting on
 * it, yet still appears in the member list. All collections are kept by reference, and the member
 * list is shared with the client.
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

public class MeasuringAgentClusterDisconnectResult
{
    /**
     * Same list the cluster client holds; sorting it here reorders the client's list too.
     */
    private final List<MeasuringAgentClusterMemberData> clusterMemberDataList;

    private final HashSet<Long> disconnectSuccessfulClusterMemberSet; // clusterMemberId
    private final HashMap<Long, String> disconnectFailedClusterMemberMap; // clusterMemberId, errorMessage

    private final long clusterDisconnectStartTimestamp;
    private final long clusterDisconnectDurationMillis;


    /**
     * Keeps the references as passed, with no copy or validation.
     */
    public MeasuringAgentClusterDisconnectResult(
            List<MeasuringAgentClusterMemberData> clusterMemberDataList,
            HashSet<Long> disconnectSuccessfulClusterMemberSet,
            HashMap<Long, String> disconnectFailedClusterMemberMap,
            long clusterDisconnectStartTimestamp,
            long clusterDisconnectDurationMillis)
    {
        this.clusterMemberDataList = clusterMemberDataList;
        this.disconnectSuccessfulClusterMemberSet = disconnectSuccessfulClusterMemberSet;
        this.disconnectFailedClusterMemberMap = disconnectFailedClusterMemberMap;
        this.clusterDisconnectStartTimestamp = clusterDisconnectStartTimestamp;
        this.clusterDisconnectDurationMillis = clusterDisconnectDurationMillis;
    }


    public List<MeasuringAgentClusterMemberData> getClusterMemberDataList()
    {
        return this.clusterMemberDataList;
    }


    public HashSet<Long> getDisconnectSuccessfulClusterMemberSet()
    {
        return this.disconnectSuccessfulClusterMemberSet;
    }


    /**
     * Live map of member id to error text; edits by a caller show up in the JSON.
     */
    public HashMap<Long, String> getDisconnectFailedClusterMemberMap()
    {
        return this.disconnectFailedClusterMemberMap;
    }


    public long getClusterDisconnectStartTimestamp()
    {
        return this.clusterDisconnectStartTimestamp;
    }


    public long getClusterDisconnectDurationMillis()
    {
        return this.clusterDisconnectDurationMillis;
    }


    /**
     * Output layout matches the connect result except for the key names; empty collections give
     * empty arrays.
     */
    public JsonObject toJsonObject()
    {
        JsonObject jsonObject = new JsonObject();

        // Sorts in place by the natural order of MeasuringAgentClusterMemberData, so repeated
        // calls give the same member order.
        Collections.sort(this.clusterMemberDataList);
        JsonArray measuringAgentClusterMemberArray = new JsonArray();
        for (MeasuringAgentClusterMemberData clusterMemberData : this.clusterMemberDataList)
        {
            measuringAgentClusterMemberArray.add(clusterMemberData.toJsonObject());
        }
        jsonObject.add("measuringAgentClusterMemberArray", measuringAgentClusterMemberArray);

        JsonArray disconnectSuccessfulClusterMemberArray = new JsonArray();
        // Ids follow HashSet iteration order, which is unspecified.
        for (long clusterMemberId : this.disconnectSuccessfulClusterMemberSet)
        {
            disconnectSuccessfulClusterMemberArray.add(clusterMemberId);
        }
        jsonObject.add("disconnectSuccessfulClusterMemberArray", disconnectSuccessfulClusterMemberArray);

        JsonArray disconnectFailedClusterMemberArray = new JsonArray();
        // One object per failure, holding the member id and its error message.
        for (Map.Entry<Long, String> entry : this.disconnectFailedClusterMemberMap.entrySet())
        {
            long clusterMemberId = entry.getKey();
            String errorMessage = entry.getValue();

            JsonObject entryJsonObject = new JsonObject();
            entryJsonObject.add("clusterMemberId", clusterMemberId);
            entryJsonObject.add("errorMessage", errorMessage);

            disconnectFailedClusterMemberArray.add(entryJsonObject);
        }
        jsonObject.add("disconnectFailedClusterMemberArray", disconnectFailedClusterMemberArray);

        // The start is in milliseconds since the epoch, and the duration is the elapsed
        // milliseconds the client measured after its join loop.
        jsonObject.add("clusterDisconnectStartTimestamp", this.clusterDisconnectStartTimestamp);
        jsonObject.add("clusterDisconnectDurationMillis", this.clusterDisconnectDurationMillis);

        return(jsonObject);
    }

}
