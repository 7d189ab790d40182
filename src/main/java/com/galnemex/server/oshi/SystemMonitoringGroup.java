package com.galnemex.server.oshi;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * This class is used to present a system monitoring group, but also to
 * sum up everything that belongs to this system monitoring group, e.g. all
 * systems / rules which are part of this monitoring group. This all data is
 * serialized / deserialized as JSONObject.
 */
public class SystemMonitoringGroup implements Comparable<SystemMonitoringGroup> {
	/**
	 * Lower bound for executionIntervalSeconds, enforced by both constructors and by
	 * setExecutionIntervalSeconds; a value of 9 is rejected, 10 is accepted.
	 */
	public static final long MIN_EXECUTION_INTERVAL_SECONDS = 10L;  // 10 seconds
	
	private final long monitoringGroupId;
	private		  long		lastModifiedTimestamp                 = -1;
	private		  String	monitoringGroupTitle                  = "";
	private	  	  String	monitoringGroupDescription			  = "";
	/**
	 * Default used only by field initialisation; both constructors overwrite it, and the JSON
	 * constructor falls back to -1, which then fails the minimum check.
	 */
	private	  	  long		executionIntervalSeconds			  = 60L;  // 60 seconds
	private	      boolean	groupExecutionEnabled                 = false;
	private final ArrayList<SystemMonitoringGroupAssignedOshiSystem> assignedOshiSystemsList = new ArrayList<>();
	private final ArrayList<SystemMonitoringGroupAssignedRule>		 assignedRulesList		  = new ArrayList<>();
	private final ArrayList<SystemMonitoringGroupAssignedAlertGroup> assignedAlertGroupsList  = new ArrayList<>();
	
	public SystemMonitoringGroup(long monitoringGroupId, String monitoringGroupTitle, String monitoringGroupDescription,
								 long executionIntervalSeconds, boolean groupExecutionEnabled) throws IllegalArgumentException {
		// A title of only whitespace, such as "   ", is rejected; a null title throws a
		// NullPointerException here instead of an IllegalArgumentException.
		if (monitoringGroupTitle.trim().length() == 0) {
			throw new IllegalArgumentException("monitoringGroupTitle is an empty string"); 
		}
		if (executionIntervalSeconds < MIN_EXECUTION_INTERVAL_SECONDS) {
			throw new IllegalArgumentException("Invalid executionIntervalSeconds : " + executionIntervalSeconds); 
		}
		
		this.monitoringGroupId         = monitoringGroupId;
    	// A newly created group counts as modified at creation time, so lastModifiedTimestamp is
    	// never -1 for groups built this way.
    	this.lastModifiedTimestamp     = System.currentTimeMillis();
		this.monitoringGroupTitle      = monitoringGroupTitle;
		this.monitoringGroupDescription = monitoringGroupDescription;
		this.executionIntervalSeconds  = executionIntervalSeconds;
		this.groupExecutionEnabled     = groupExecutionEnabled;
	}
	
	public SystemMonitoringGroup(JsonObject o) {
		// Missing keys fall back to defaults here; the title and interval defaults ("" and -1) are
		// chosen so that the checks at the end of this constructor reject them.
		monitoringGroupId  			   = o.getLong	  ("monitoringGroupId",           -1L);
		// Kept exactly as stored, so loading a group does not count as a modification; -1 only
		// when the key is absent.
		lastModifiedTimestamp   	   = o.getLong	  ("lastModifiedTimestamp",       -1L);
		monitoringGroupTitle   		   = o.getString  ("monitoringGroupTitle",        "");
		monitoringGroupDescription	   = o.getString  ("monitoringGroupDescription",  "");
		executionIntervalSeconds	   = o.getLong	  ("executionIntervalSeconds",    -1L);
		groupExecutionEnabled  		   = o.getBoolean ("groupExecutionEnabled",       false);
		
		// The three arrays are required: a missing key makes get return null and asArray throws,
		// unlike the scalar fields which have defaults.
		JsonArray assignedOshiSystemsArray = o.get("assignedOshiSystemsArray").asArray();
		for (JsonValue jsonValue : assignedOshiSystemsArray) {
			// Each element must be a JSON object; any other value makes asObject throw.
			JsonObject oo = jsonValue.asObject();
			SystemMonitoringGroupAssignedOshiSystem assignedOshiSystem = new SystemMonitoringGroupAssignedOshiSystem(oo);
			assignedOshiSystemsList.add(assignedOshiSystem);
		}
		
		JsonArray assignedRulesArray = o.get("assignedRulesArray").asArray();
		for (JsonValue jsonValue : assignedRulesArray) {
			JsonObject oo = jsonValue.asObject();
			SystemMonitoringGroupAssignedRule assignedRule = new SystemMonitoringGroupAssignedRule(oo);
			assignedRulesList.add(assignedRule);
		}
		
		JsonArray assignedAlertGroupsArray = o.get("assignedAlertGroupsArray").asArray();
		for (JsonValue jsonValue : assignedAlertGroupsArray) {
			JsonObject oo = jsonValue.asObject();
			SystemMonitoringGroupAssignedAlertGroup assignedAlertGroup = new SystemMonitoringGroupAssignedAlertGroup(oo);
			assignedAlertGroupsList.add(assignedAlertGroup);
		}
		
		// Validation runs after all lists are parsed, so a malformed array fails first with its
		// own exception before title or interval are checked.
		if (monitoringGroupTitle.trim().length() == 0) {
			throw new IllegalArgumentException("monitoringGroupTitle is an empty string"); 
		}
		// An absent executionIntervalSeconds reads as -1 and is rejected here, as is any stored
		// value below 10.
		if (executionIntervalSeconds < MIN_EXECUTION_INTERVAL_SECONDS) {
			throw new IllegalArgumentException("Invalid executionIntervalSeconds : " + executionIntervalSeconds); 
		}
	}
    
    public long getMonitoringGroupId() {
    	return monitoringGroupId;
    }

	public String getMonitoringGroupTitle() {
		return monitoringGroupTitle;
	}

	/**
	 * Every setter below that changes state also refreshes lastModifiedTimestamp; keep that
	 * pairing when adding setters, since toJsonObject persists the timestamp.
	 */
	public void setMonitoringGroupTitle(String monitoringGroupTitle) throws IllegalArgumentException {
		if (monitoringGroupTitle.trim().length() == 0) {
			throw new IllegalArgumentException("monitoringGroupTitle is an empty string"); 
		}
		
		this.monitoringGroupTitle = monitoringGroupTitle;
    	this.lastModifiedTimestamp = System.currentTimeMillis();   // Update lastModifiedTimestamp
	}

	public String getMonitoringGroupDescription() {
		return monitoringGroupDescription;
	}

	/**
	 * No check on the description: an empty string is allowed, unlike the title.
	 */
	public void setMonitoringGroupDescription(String monitoringGroupDescription) {
		this.monitoringGroupDescription = monitoringGroupDescription;
    	this.lastModifiedTimestamp = System.currentTimeMillis();   // Update lastModifiedTimestamp
	}
		
	public long getExecutionIntervalSeconds() {
		return executionIntervalSeconds;
	}

	public void setExecutionIntervalSeconds(long executionIntervalSeconds) throws IllegalArgumentException {
		if (executionIntervalSeconds < MIN_EXECUTION_INTERVAL_SECONDS) {
			throw new IllegalArgumentException("Invalid executionIntervalSeconds : " + executionIntervalSeconds); 
		}
		
		this.executionIntervalSeconds = executionIntervalSeconds;
    	this.lastModifiedTimestamp = System.currentTimeMillis();   // Update lastModifiedTimestamp
	}

	public boolean isGroupExecutionEnabled() {
		return groupExecutionEnabled;
	}

	public void setGroupExecutionEnabled(boolean groupExecutionEnabled) {
		this.groupExecutionEnabled = groupExecutionEnabled;
    	this.lastModifiedTimestamp = System.currentTimeMillis();   // Update lastModifiedTimestamp
	}
	

    /**
     * Add an unique oshiSystem (returns false when oshiSystem was already added).
     */
	public boolean assignOshiSystemToGroup(long oshiSystemId, boolean oshiSystemInGroupEnabled) {
		for (SystemMonitoringGroupAssignedOshiSystem alreadyAddedAssignedOshiSystem : assignedOshiSystemsList) {
			if (alreadyAddedAssignedOshiSystem.getAssignedOshiSystemId() == oshiSystemId) {
				return false;
			}
		}
		
		SystemMonitoringGroupAssignedOshiSystem assignedOshiSystem = new SystemMonitoringGroupAssignedOshiSystem(oshiSystemId, oshiSystemInGroupEnabled);
		assignedOshiSystemsList.add(assignedOshiSystem);
    	this.lastModifiedTimestamp = System.currentTimeMillis();   // Update lastModifiedTimestamp
		return true;
	}
	
    /**
     * Set the oshiSystemInGroupEnabled field of an assigned oshiSystem of a monitoring group.
     */
	public void setAssignedOshiSystemInGroupEnabled(long oshiSystemId, boolean oshiSystemInGroupEnabled)
		   throws IllegalArgumentException {
		// Only the first entry with a matching id is updated; the add method keeps ids unique, but
		// the JSON constructor does not check for duplicates.
		for (SystemMonitoringGroupAssignedOshiSystem alreadyAddedAssignedOshiSystem : assignedOshiSystemsList) {
			if (alreadyAddedAssignedOshiSystem.getAssignedOshiSystemId() == oshiSystemId) {
				alreadyAddedAssignedOshiSystem.setOshiSystemInGroupEnabled(oshiSystemInGroupEnabled);
		    	this.lastModifiedTimestamp = System.currentTimeMillis();   // Update lastModifiedTimestamp
				return;
			}
		}

		// Reached only when no entry matched; the timestamp is left unchanged in that case.
		throw new IllegalArgumentException("oshiSystemId [" + oshiSystemId + "] is not assigned to monitoring group [" + monitoringGroupId + "]");
	}
	
    /**
     * Remove an assigned oshiSystem.
     *
     * @param oshiSystemId	the id of the assigned oshiSystem that must be removed 
     * @return				true when the oshiSystem was removed; otherwise false
     *						(when no oshiSystem with this id was assigned)
     */
	public boolean removeAssignedOshiSystemFromGroup(long oshiSystemId) {
		// Stays -1 when no id matches, which tells the code below that nothing is removed.
		int arrayListIndex = -1;
		int loopIndex = 0;
		for (SystemMonitoringGroupAssignedOshiSystem alreadyAddedAssignedOshiSystem : assignedOshiSystemsList) {
			if (alreadyAddedAssignedOshiSystem.getAssignedOshiSystemId() == oshiSystemId) {
				arrayListIndex = loopIndex;
				break;
			}

			loopIndex++;
		}
		
		if (arrayListIndex != -1) {
			// Removal by int index, so the ArrayList remove(int) overload is used rather than
			// remove(Object).
			assignedOshiSystemsList.remove(arrayListIndex);
	    	this.lastModifiedTimestamp = System.currentTimeMillis();   // Update lastModifiedTimestamp
			return true;
		}

		return false;
	}
	
    /**
     * Remove all assigned oshiSystem.
     */
	public void removeAllAssignedOshiSystemFromGroup() {
		// The timestamp is updated even when the list was already empty.
		assignedOshiSystemsList.clear();
    	this.lastModifiedTimestamp = System.currentTimeMillis();   // Update lastModifiedTimestamp
	}
	
    /**
     * Returns all assigned oshiSystems (or only the enabled oshiSystems ) of a monitoring group.
     * 
     * @param inGroupEnabledOshiSystemsOnly	If true only monitoring group oshiSystems with oshiSystemInGroupEnabled=true are returned;
     * 										otherwise all monitoring group oshiSystems are returned
     */
	public List<SystemMonitoringGroupAssignedOshiSystem> getAssignedOshiSystemsOfGroup(boolean inGroupEnabledOshiSystemsOnly)
	{
		// Returns a new list, so callers can add or remove entries without changing the group; the
		// element objects themselves are shared, so setters called on them bypass the timestamp
		// update.
		ArrayList<SystemMonitoringGroupAssignedOshiSystem> resultList = new ArrayList<>();
		if (inGroupEnabledOshiSystemsOnly == false) {
			resultList.addAll(assignedOshiSystemsList);
		} else {
			for (SystemMonitoringGroupAssignedOshiSystem assignedOshiSystem : assignedOshiSystemsList) {
				if (assignedOshiSystem.isOshiSystemInGroupEnabled() == true) {
					resultList.add(assignedOshiSystem);
				}
			}
		}
		return resultList;
	}

	
    /**
     * Add an monitoring rule to a monitoring group.
     */
	public void assignMonitoringRuleToGroup(long assignerId, long ruleId, boolean executionEnabled, String executionTarget, ArrayList<SystemMonitoringRuleConfigurationInputField> configurationInputFieldsList) {
		SystemMonitoringGroupAssignedRule assignedRule = new SystemMonitoringGroupAssignedRule(assignerId, ruleId, executionEnabled, executionTarget,
				configurationInputFieldsList);
		assignedRulesList.add(assignedRule);
    	this.lastModifiedTimestamp = System.currentTimeMillis();   // Update lastModifiedTimestamp
	}

    
    /**
     * Get the assigned monitoring rule of a monitoring group by its assignerId.
     */
	public SystemMonitoringGroupAssignedRule getAssignedMonitoringRule(long assignerId) {
		for (SystemMonitoringGroupAssignedRule assignedRule : assignedRulesList) {
			if (assignedRule.getAssignerId() == assignerId) {
				return assignedRule;
			}
		}
		
		// Callers must handle null; the other lookup-style methods throw IllegalArgumentException
		// instead.
		return null;    // invalid assignerId
	}
	
    /**
     * Set the executionEnabled field of an assigned monitoring rule of a monitoring group.
     */
	public void setAssignedMonitoringRuleInGroupEnabled(long assignerId, boolean executionEnabled)
		   throws IllegalArgumentException {
		for (SystemMonitoringGroupAssignedRule alreadyAddedAssignedRule : assignedRulesList) {
			if (alreadyAddedAssignedRule.getAssignerId() == assignerId) {
				alreadyAddedAssignedRule.setExecutionEnabled(executionEnabled);
		    	this.lastModifiedTimestamp = System.currentTimeMillis();   // Update lastModifiedTimestamp
				return;
			}
		}

		throw new IllegalArgumentException("Invalid assignerId for monitoring group [" + monitoringGroupId + "]");
	}
	
    /**
     * Set the executionEnabled, executionTarget, configurationInputFieldsList fields of an assigned monitoring rule belonging to a monitoring group.
     */
	public void modifyAssignedMonitoringRuleOfGroup(long assignerId, boolean executionEnabled, String executionTarget, ArrayList<SystemMonitoringRuleConfigurationInputField> configurationInputFieldsList)
		   throws IllegalArgumentException {
		// All three fields are replaced together; the configuration list reference is handed on as
		// given.
		for (SystemMonitoringGroupAssignedRule alreadyAddedAssignedRule : assignedRulesList) {
			if (alreadyAddedAssignedRule.getAssignerId() == assignerId) {
				alreadyAddedAssignedRule.setExecutionEnabled(executionEnabled);
				alreadyAddedAssignedRule.setExecutionTarget(executionTarget);
				alreadyAddedAssignedRule.setConfigurationInputFieldsList(configurationInputFieldsList);
		    	this.lastModifiedTimestamp = System.currentTimeMillis();   // Update lastModifiedTimestamp
				return;
			}
		}

		throw new IllegalArgumentException("Invalid assignerId for monitoring group [" + monitoringGroupId + "]");
	}

    /**
     * Remove an assigned monitoring rule from a monitoring group.
     */
	public boolean removeAssignedMonitoringRuleFromGroup(long assignerId) {
		// Removes only the first assignment with this assignerId; any later duplicate stays in the
		// list.
		int arrayListIndex = -1;
		int loopIndex = 0;
		for (SystemMonitoringGroupAssignedRule alreadyAddedAssignedRule : assignedRulesList) {
			if (alreadyAddedAssignedRule.getAssignerId() == assignerId) {
				arrayListIndex = loopIndex;
				break;
			}

			loopIndex++;
		}
		
		if (arrayListIndex != -1) {
			assignedRulesList.remove(arrayListIndex);
	    	this.lastModifiedTimestamp = System.currentTimeMillis();   // Update lastModifiedTimestamp
			return true;
		}

		return false;
	}

    /**
     * Returns all assigned rules (or only the enabled rules ) of a monitoring group.
     * 
     * @param enabledRulesOnly			If true only monitoring group rules with executionEnabled=true are returned;
     * 									otherwise all monitoring group rules are returned
     */
	public List<SystemMonitoringGroupAssignedRule> getAssignedMonitoringRulesOfGroup(boolean enabledRulesOnly)
	{
		// Returns a new list whose elements are the stored rule objects, not copies.
		ArrayList<SystemMonitoringGroupAssignedRule> resultList = new ArrayList<>();
		if (enabledRulesOnly == false) {
			resultList.addAll(assignedRulesList);
		} else {
			for (SystemMonitoringGroupAssignedRule assignedRule : assignedRulesList) {
				if (assignedRule.isExecutionEnabled() == true) {
					resultList.add(assignedRule);
				}
			}
		}
		return resultList;
	}
	
	
    /**
     * Add an unique alertGroup to a monitoring group (returns false when alertGroup was already added).
     */
	public boolean assignAlertGroupToGroup(long alertGroupId, boolean alertGroupInMonitoringGroupEnabled) {
		for (SystemMonitoringGroupAssignedAlertGroup assignedAlertGroup : assignedAlertGroupsList) {
			if (assignedAlertGroup.getAssignedAlertGroupId() == alertGroupId) {
				return false;
			}
		}
		
		SystemMonitoringGroupAssignedAlertGroup assignedAlertGroup = new SystemMonitoringGroupAssignedAlertGroup(alertGroupId, alertGroupInMonitoringGroupEnabled);
		assignedAlertGroupsList.add(assignedAlertGroup);
    	this.lastModifiedTimestamp = System.currentTimeMillis();   // Update lastModifiedTimestamp
		return true;
	}
	
    /**
     * Set the alertGroupInMonitoringGroupEnabled field of an assigned alertGroup of a monitoring group.
     */
	public void setAssignedAlertGroupInGroupEnabled(long alertGroupId, boolean alertGroupInMonitoringGroupEnabled)
		   throws IllegalArgumentException {
		for (SystemMonitoringGroupAssignedAlertGroup assignedAlertGroup : assignedAlertGroupsList) {
			if (assignedAlertGroup.getAssignedAlertGroupId() == alertGroupId) {
				assignedAlertGroup.setAlertGroupInMonitoringGroupEnabled(alertGroupInMonitoringGroupEnabled);
		    	this.lastModifiedTimestamp = System.currentTimeMillis();   // Update lastModifiedTimestamp
				return;
			}
		}

		throw new IllegalArgumentException("alertGroupId [" + alertGroupId + "] is not assigned to monitoring group [" + monitoringGroupId + "]");
	}
	
    /**
     * Remove an assigned alertGroup from a monitoring group.
     */
	public boolean removeAssignedAlertGroupFromGroup(long alertGroupId) {
		int arrayListIndex = -1;
		int loopIndex = 0;
		for (SystemMonitoringGroupAssignedAlertGroup assignedAlertGroup : assignedAlertGroupsList) {
			if (assignedAlertGroup.getAssignedAlertGroupId() == alertGroupId) {
				arrayListIndex = loopIndex;
				break;
			}

			loopIndex++;
		}
		
		if (arrayListIndex != -1) {
			assignedAlertGroupsList.remove(arrayListIndex);
	    	this.lastModifiedTimestamp = System.currentTimeMillis();   // Update lastModifiedTimestamp
			return true;
		}

		return false;
	}
	
    /**
     * Remove all alertGroups from a monitoring group.
     */
	public void removeAllAssignedAlertGroupsFromGroup() {
		// The timestamp is updated even when nothing was assigned.
		assignedAlertGroupsList.clear();
    	this.lastModifiedTimestamp = System.currentTimeMillis();   // Update lastModifiedTimestamp
	}
	
    /**
     * Returns all assigned alert groups (or only the enabled alert groups ) of a monitoring group.
     * 
     * @param inGroupEnabledAlertGroupsOnly	If true only monitoring group alert groups with alertGroupInMonitoringGroupEnabled=true are returned;
     * 										otherwise all monitoring group alert groups are returned
     */
	public List<SystemMonitoringGroupAssignedAlertGroup> getAssignedAlertGroupsOfGroup(boolean inGroupEnabledAlertGroupsOnly)
	{
		// Returns a new list; the elements are the stored alert group objects.
		ArrayList<SystemMonitoringGroupAssignedAlertGroup> resultList = new ArrayList<>();
		if (inGroupEnabledAlertGroupsOnly == false) {
			resultList.addAll(assignedAlertGroupsList);
		} else {
			for (SystemMonitoringGroupAssignedAlertGroup assignedAlertGroup : assignedAlertGroupsList) {
				if (assignedAlertGroup.isAlertGroupInMonitoringGroupEnabled() == true) {
					resultList.add(assignedAlertGroup);
				}
			}
		}
		return resultList;
	}
	
	
	@Override
	public int compareTo(SystemMonitoringGroup otherInstance) {
		return monitoringGroupTitle.compareToIgnoreCase(otherInstance.monitoringGroupTitle);
	}
	
	/**
	 * Field names must match the keys read by the JSON constructor, so that writing and reading
	 * the object gives back the same state, including lastModifiedTimestamp.
	 */
	public JsonObject toJsonObject() {
		JsonObject o = new JsonObject();
		
		o.add("monitoringGroupId",      monitoringGroupId);
		o.add("lastModifiedTimestamp",  lastModifiedTimestamp);
		o.add("monitoringGroupTitle",   monitoringGroupTitle);
		o.add("monitoringGroupDescription", monitoringGroupDescription);
		o.add("executionIntervalSeconds",	  executionIntervalSeconds);
		o.add("groupExecutionEnabled",    groupExecutionEnabled);

		// Arrays are always written, even when empty, because the JSON constructor requires all
		// three keys.
		JsonArray assignedOshiSystemsArray = new JsonArray();
		for (SystemMonitoringGroupAssignedOshiSystem assignedOshiSystem : assignedOshiSystemsList) {
			assignedOshiSystemsArray.add(assignedOshiSystem.toJsonObject());
		}
		o.add("assignedOshiSystemsArray", assignedOshiSystemsArray);

		JsonArray assignedRulesArray = new JsonArray();
		for (SystemMonitoringGroupAssignedRule assignedRule : assignedRulesList) {
			assignedRulesArray.add(assignedRule.toJsonObject());
		}
		o.add("assignedRulesArray", assignedRulesArray);

		JsonArray assignedAlertGroupsArray = new JsonArray();
		for (SystemMonitoringGroupAssignedAlertGroup assignedAlertGroup : assignedAlertGroupsList) {
			assignedAlertGroupsArray.add(assignedAlertGroup.toJsonObject());
		}
		o.add("assignedAlertGroupsArray", assignedAlertGroupsArray);
		
		return o;
	}


	/**
	 * Writes the JSONObject for this system monitoring group to the specified file.
	 * 
	 * @param  f                    the file to write the JSONObject of the instance to 
	 * @throws IOException          an error occurred during write to the file 
	 */
	public void writeToFile(File f) throws IOException {
		FileUtils.writeStringToFile(f, toJsonObject().toString(), StandardCharsets.UTF_8);
	}
}
