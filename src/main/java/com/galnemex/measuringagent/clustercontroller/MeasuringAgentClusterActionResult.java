/*
 * Holds the outcome of one action sent to the members of a measuring agent cluster, and turns it
 * into JSON. The cluster client builds it after both of its thread phases. It passes in the member
 * list, the success set, the failure map, the map of replies, the start time and the elapsed
 * milliseconds. Nothing is copied, so this object shares those collections with the code that
 * built it. toJsonObject sorts the shared member list in place before writing it.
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

public class MeasuringAgentClusterActionResult
{
    /**
     * Same list object that the cluster client holds, so reordering it here also reorders it
     * there.
     */
    private final List<MeasuringAgentClusterMemberData> clusterMemberDataList;

    private final HashSet<Long> actionSuccessfulClusterMemberSet; // clusterMemberId
    private final HashMap<Long, String> actionFailedClusterMemberMap; // clusterMemberId, errorMessage
    private final HashMap<Long, JsonObject> jsonResponseClusterMemberMap; // clusterMemberId, jsonResponseObject

    private final long clusterActionStartTimestamp;
    private final long clusterActionDurationMillis;


    /**
     * Keeps each argument as given, with no copy and no null check; a null collection only fails
     * later, when toJsonObject iterates it.
     */
    public MeasuringAgentClusterActionResult(
            List<MeasuringAgentClusterMemberData> clusterMemberDataList,
            HashSet<Long> actionSuccessfulClusterMemberSet,
            HashMap<Long, String> actionFailedClusterMemberMap,
            HashMap<Long, JsonObject> jsonResponseClusterMemberMap,
            long clusterActionStartTimestamp,
            long clusterActionDurationMillis)
    {
        this.clusterMemberDataList = clusterMemberDataList;
        this.actionSuccessfulClusterMemberSet = actionSuccessfulClusterMemberSet;
        this.actionFailedClusterMemberMap = actionFailedClusterMemberMap;
        this.jsonResponseClusterMemberMap = jsonResponseClusterMemberMap;
        this.clusterActionStartTimestamp = clusterActionStartTimestamp;
        this.clusterActionDurationMillis = clusterActionDurationMillis;
    }


    /**
     * Returns the stored list itself, so changes made by the caller show up in this result and in
     * the cluster client that passed it in.
     */
    public List<MeasuringAgentClusterMemberData> getClusterMemberDataList()
    {
        return clusterMemberDataList;
    }


    /**
     * Returns the live set; this class does not check that it and the failure map hold disjoint
     * ids.
     */
    public HashSet<Long> getActionSuccessfulClusterMemberSet()
    {
        return actionSuccessfulClusterMemberSet;
    }


    public HashMap<Long, String> getActionFailedClusterMemberMap()
    {
        return actionFailedClusterMemberMap;
    }


    public HashMap<Long, JsonObject> getJsonResponseClusterMemberMap()
    {
        return jsonResponseClusterMemberMap;
    }


    public long getClusterActionStartTimestamp()
    {
        return this.clusterActionStartTimestamp;
    }


    public long getClusterActionDurationMillis()
    {
        return this.clusterActionDurationMillis;
    }


    /**
     * Builds a fresh JSON object with four arrays and two numbers. The member list is first sorted
     * by the natural order of MeasuringAgentClusterMemberData, which must be Comparable for the
     * sort to compile, and the sort changes the stored list. Empty collections give empty arrays,
     * not missing keys.
     */
    public JsonObject toJsonObject()
    {
        JsonObject jsonObject = new JsonObject();

        // Cluster members
        Collections.sort(this.clusterMemberDataList);
        JsonArray measuringAgentClusterMemberArray = new JsonArray();
        for (MeasuringAgentClusterMemberData clusterMemberData : this.clusterMemberDataList)
        {
            measuringAgentClusterMemberArray.add(clusterMemberData.toJsonObject());
        }
        jsonObject.add("measuringAgentClusterMemberArray", measuringAgentClusterMemberArray);

        // Action successful cluster members
        JsonArray actionSuccessfulClusterMemberArray = new JsonArray();
        // Ids come out in HashSet iteration order, which is unspecified, so the array order
        // carries no meaning.
        for (long clusterMemberId : this.actionSuccessfulClusterMemberSet)
        {
            actionSuccessfulClusterMemberArray.add(clusterMemberId);
        }
        jsonObject.add("actionSuccessfulClusterMemberArray", actionSuccessfulClusterMemberArray);

        // Action failed cluster members
        JsonArray actionFailedClusterMemberArray = new JsonArray();
        // Each failure becomes its own object pairing the member id with its error text, in hash
        // map order.
        for (Map.Entry<Long, String> entry : this.actionFailedClusterMemberMap.entrySet())
        {
            long clusterMemberId = entry.getKey();
            String errorMessage = entry.getValue();

            JsonObject entryJsonObject = new JsonObject();
            entryJsonObject.add("clusterMemberId", clusterMemberId);
            entryJsonObject.add("errorMessage", errorMessage);

            actionFailedClusterMemberArray.add(entryJsonObject);
        }
        jsonObject.add("actionFailedClusterMemberArray", actionFailedClusterMemberArray);

        //  Action responses
        JsonArray jsonResponseClusterMemberArray = new JsonArray();
        // Each member's reply object is nested under its id without any filtering or copying by
        // this code.
        for (Map.Entry<Long, JsonObject> entry : this.jsonResponseClusterMemberMap.entrySet())
        {
            long clusterMemberId = entry.getKey();
            JsonObject jsonResponseObject = entry.getValue();

            JsonObject entryJsonObject = new JsonObject();
            entryJsonObject.add("clusterMemberId", clusterMemberId);
            entryJsonObject.add("jsonResponseObject", jsonResponseObject);

            jsonResponseClusterMemberArray.add(entryJsonObject);
        }
        jsonObject.add("jsonResponseClusterMemberArray", jsonResponseClusterMemberArray);


        // The start is the System.currentTimeMillis value recorded by the cluster client, and the
        // duration is the difference it measured once its last join loop ended.
        jsonObject.add("clusterActionStartTimestamp", this.clusterActionStartTimestamp);
        jsonObject.add("clusterActionDurationMillis", this.clusterActionDurationMillis);

        return(jsonObject);
    }

}
