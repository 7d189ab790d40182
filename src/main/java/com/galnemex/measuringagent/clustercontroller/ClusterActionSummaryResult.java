/*
 * Merges a cluster connect result and a cluster action result into one per-member summary of
 * successes and error messages, which toJsonObject then renders as JSON. The constructor does all
 * of the work in a fixed order: connect failures first, then action failures, then per-member JSON
 * responses. The first error recorded for a member id is kept and later ones are ignored. The
 * counts are fixed when construction ends.
 */
package com.galnemex.measuringagent.clustercontroller;

import com.galnemex.server.product.MeasuringAgentClusterMemberData;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class ClusterActionSummaryResult
{
	//
	// input data 
	//
	private final List<MeasuringAgentClusterMemberData> clusterMemberDataList;
	
	//
	// output data
	//	
	private int numSuccessfulClusterMembers = 0;
	/**
	 * Set only at the end of the constructor, from the number of distinct member ids in
	 * clusterMemberErrorMap.
	 */
	private int numFailedClusterMembers     = 0;
	
	// MeasuringAgentClusterMemberData is in clusterMemberDataList

	private final HashMap<Long, JsonObject> clusterMemberSuccessfulJsonResponseMap =
		new HashMap<Long, JsonObject>();

	/**
	 * Keyed by cluster member id, holding one message per id. Because connect errors are filled
	 * first, they win: a member with connect error "timeout" and a later action error keeps
	 * "timeout".
	 */
	private final HashMap<Long, String> clusterMemberErrorMap = 
		new HashMap<Long, String>();

	//===========
	// construct
	//===========
	public ClusterActionSummaryResult(	MeasuringAgentClusterConnectResult clusterConnectResult,
										MeasuringAgentClusterActionResult clusterActionResult)
	{
		this.clusterMemberDataList = clusterConnectResult.getClusterMemberDataList();
		
		for(final Entry<Long, String> entry : clusterConnectResult.getConnectFailedClusterMemberMap().entrySet())
		{
			long clusterMemberId = entry.getKey();
			String errorMessage = entry.getValue();
			
			clusterMemberErrorMap.put(clusterMemberId, errorMessage);
		}
		
		for(final Entry<Long, String> entry : clusterActionResult.getActionFailedClusterMemberMap().entrySet())
		{
			long clusterMemberId = entry.getKey();
			String errorMessage = entry.getValue();
			// Only adds the action error when the member has no connect error yet, so an earlier,
			// more basic failure is not overwritten.
			if(clusterMemberErrorMap.containsKey(clusterMemberId) == false)
			{
				clusterMemberErrorMap.put(clusterMemberId, errorMessage);
			}
		}
		
		
		for(final Entry<Long, JsonObject> entry : clusterActionResult.getJsonResponseClusterMemberMap().entrySet())
		{
			long clusterMemberId = entry.getKey();
			JsonObject jsonResponseObject = entry.getValue();
			
			// A response counts as failed only when it carries "isError" set to true. A missing
			// flag defaults to false, which makes the response a success.
			if(jsonResponseObject.getBoolean("isError", false) == true)
			{
				// A missing "genericErrorText" gives an empty message, but the member is still
				// listed as failed.
				String errorMessage = jsonResponseObject.getString("genericErrorText",  "");
				
				if(clusterMemberErrorMap.containsKey(clusterMemberId) == false)
				{
					clusterMemberErrorMap.put(clusterMemberId, errorMessage);
				}
			}
			else
			{
				// Successes are counted per response entry, independently of the error map.
				this.numSuccessfulClusterMembers++;
				clusterMemberSuccessfulJsonResponseMap.put(clusterMemberId, jsonResponseObject);				
			}
		}
		
		this.numFailedClusterMembers = clusterMemberErrorMap.size();
	}
		
	
	//===========
	// functions
	//===========
	public MeasuringAgentClusterMemberData getClusterMemberData(long clusterMemberId)
	{
		// Linear search over the member list; returns the first match, or null when no member has
		// the id.
		for(final MeasuringAgentClusterMemberData clusterMemberData : clusterMemberDataList)
		{
			if(clusterMemberData.getClusterMemberId() == clusterMemberId)
			{
				return clusterMemberData;
			}
		}
		return null;
	}
	
	
	//========
	// getter
	//========
	public int getNumSuccessfulClusterMembers()
	{
		return this.numSuccessfulClusterMembers;
	}

	public int getNumFailedClusterMembers()
	{
		return numFailedClusterMembers;
	}
	
	public HashMap<Long, JsonObject> getClusterMemberSuccessfulJsonResponseMap()
	{
		return clusterMemberSuccessfulJsonResponseMap;
	}
	
	public HashMap<Long, String> getClusterMemberErrorMap()
	{
		return clusterMemberErrorMap;
	}

	//===============
	// to JsonObject
	//===============
	public JsonObject toJsonObject()
	{
		JsonObject summaryJsonObject = new JsonObject();
		
		summaryJsonObject.add("numSuccessfulClusterMembers", this.numSuccessfulClusterMembers);
		summaryJsonObject.add("numFailedClusterMembers", this.numFailedClusterMembers);

		// Sorts clusterMemberDataList in place, which needs the element type to be Comparable, so
		// the array lists members in their natural order. The same list is searched by
		// getClusterMemberData afterwards.
		Collections.sort(clusterMemberDataList);		
		JsonArray clusterMemberDataArray = new JsonArray();
		for(final MeasuringAgentClusterMemberData clusterMemberData : clusterMemberDataList)
		{
			clusterMemberDataArray.add(clusterMemberData.toJsonObject());
		}		
		summaryJsonObject.add("clusterMemberDataArray", clusterMemberDataArray);
				
		
		JsonArray clusterMemberSuccessfulJsonResponseArray = new JsonArray();
		// HashMap iteration order is unspecified, so the order of these array entries is not
		// guaranteed; each entry carries its own clusterMemberId.
		for(final Entry<Long, JsonObject> entry : this.clusterMemberSuccessfulJsonResponseMap.entrySet())
		{
			long clusterMemberId = entry.getKey();
			JsonObject jsonResponseObject = entry.getValue();
			
			JsonObject entryJsonObject = new JsonObject();
			entryJsonObject.add("clusterMemberId", clusterMemberId);
			entryJsonObject.add("jsonResponseObject", jsonResponseObject);
			
			clusterMemberSuccessfulJsonResponseArray.add(entryJsonObject);
		}
		summaryJsonObject.add("clusterMemberSuccessfulJsonResponseArray", clusterMemberSuccessfulJsonResponseArray);		    
		

		JsonArray clusterMemberErrorArray = new JsonArray();
		for(final Entry<Long, String> entry : this.clusterMemberErrorMap.entrySet())
		{
			long clusterMemberId = entry.getKey();
			String errorMessage = entry.getValue();
			
			JsonObject entryJsonObject = new JsonObject();
			entryJsonObject.add("clusterMemberId", clusterMemberId);
			entryJsonObject.add("errorMessage", errorMessage);
			
			clusterMemberErrorArray.add(entryJsonObject);
		}
		summaryJsonObject.add("clusterMemberErrorArray", clusterMemberErrorArray);		    
					
		return summaryJsonObject;
	}		
}
