package com.galnemex.server.oshi;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SystemMonitoringGroupAssignedRule {
	
	// The following ExecutionTargets are valid. This is used to control whether to execute a rule instance on all OSHI systems or to localhost, so on AlertProcessor.
	public static final String RULE_EXECUTION_TARGET_ON_ALERT_PROCESSOR = "onAlertProcessor";
	public static final String RULE_EXECUTION_TARGET_ON_OSHI_SYSTEMS = "onOshiSystems";
	
	public static final Set<String> VALID_RULE_EXECUTION_TARGETS_SET = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			RULE_EXECUTION_TARGET_ON_ALERT_PROCESSOR,
			RULE_EXECUTION_TARGET_ON_OSHI_SYSTEMS)));
	
	private final long assignerId;
	private final long assignedRuleId;
	private boolean executionEnabled = false;
	private String executionTarget = RULE_EXECUTION_TARGET_ON_ALERT_PROCESSOR;
	
	private final ArrayList<SystemMonitoringRuleConfigurationInputField> configurationInputFieldsList = new ArrayList<SystemMonitoringRuleConfigurationInputField>();
	private final ArrayList<SystemMonitoringGroupAssignedRuleAssignedAlertGroup> assignedAlertGroupsList = new ArrayList<SystemMonitoringGroupAssignedRuleAssignedAlertGroup>();
	
	
	
	
	
	/**
	 * Assigns a monitoring rule to server agent group.
	 * @param assignerId ID of assignment.
	 * @param assignedRuleId ID of assigned monitoring rule.
	 * @param executionEnabled Whether execution is generally enabled.
	 * @param executionTarget OSHI system or AlertProcessor.
	 * @param configurationInputFieldsList Values of configuration fields.
	 */
	public SystemMonitoringGroupAssignedRule(long assignerId,
			long assignedRuleId,
			boolean executionEnabled,
			String executionTarget,
			ArrayList<SystemMonitoringRuleConfigurationInputField> configurationInputFieldsList) throws IllegalArgumentException {
		
		// executionTarget must be one of the two RULE_EXECUTION_TARGET_* values; a null or unknown
		// target is rejected before any field is set.
		if (!VALID_RULE_EXECUTION_TARGETS_SET.contains(executionTarget)) {
			throw new IllegalArgumentException("Invalid executionTarget : " + executionTarget);
		}
		
		this.assignerId = assignerId;
		this.assignedRuleId = assignedRuleId;
		this.executionEnabled = executionEnabled;
		this.executionTarget = executionTarget;
		// The entries are copied into this instance's own list, so later changes to the caller's
		// list do not alter this assignment, though the field objects themselves are shared.
		this.configurationInputFieldsList.addAll(configurationInputFieldsList);
		
		// Alert groups are assigned by calling assignAlertGroupToAssignedRule()
	}
	
	
	
	
	
	/**
	 * Deserializes JSON object created by toJsonObject().
	 * @param o JSON object created by toJsonObject().
	 */
	public SystemMonitoringGroupAssignedRule(JsonObject o) throws IllegalArgumentException {
		
		// Missing IDs fall back to -1 and are not rejected here; only executionTarget is validated
		// after parsing.
		this.assignerId = o.getLong("assignerId", -1);
		this.assignedRuleId = o.getLong("assignedRuleId", -1);
		this.executionEnabled = o.getBoolean("executionEnabled", false);
		this.executionTarget = o.getString("executionTarget", "");
		
		
		// Both arrays are required: if either key is absent, o.get() yields null and
		// deserialization fails with an exception instead of producing an empty list.
		final JsonArray configurationInputFieldsArray = o.get("configurationInputFieldsArray").asArray();
		
		for (JsonValue jsonValue : configurationInputFieldsArray) {
			
			final SystemMonitoringRuleConfigurationInputField configurationInputField = new SystemMonitoringRuleConfigurationInputField(jsonValue.asObject());
			this.configurationInputFieldsList.add(configurationInputField);
		}
		
		
		final JsonArray assignedAlertGroupsArray = o.get("assignedAlertGroupsArray").asArray();
		
		for (JsonValue jsonValue : assignedAlertGroupsArray) {
			
			final SystemMonitoringGroupAssignedRuleAssignedAlertGroup assignedAlertGroup = new SystemMonitoringGroupAssignedRuleAssignedAlertGroup(jsonValue.asObject());
			this.assignedAlertGroupsList.add(assignedAlertGroup);
		}
		
		
		// The target is checked only after both lists have been parsed, so a bad target is
		// reported even when the lists are valid; a missing target becomes "" and is rejected
		// here.
		if (!VALID_RULE_EXECUTION_TARGETS_SET.contains(executionTarget)) {
			throw new IllegalArgumentException("Invalid executionTarget : " + executionTarget);
		}
	}
	
	
	
	
	
	public long getAssignerId() {
		return this.assignerId;
	}
	
	
	public long getAssignedRuleId() {
		return this.assignedRuleId;
	}
	
	
	public boolean isExecutionEnabled() {
		return this.executionEnabled;
	}
	
	
	/**
	 * @param executionEnabled Sets whether rule execution is permanently enabled.
	 */
	public void setExecutionEnabled(boolean executionEnabled) {
		this.executionEnabled = executionEnabled;
	}
	
	
	public String getExecutionTarget() {
		return this.executionTarget;
	}
	
	
	/**
	 * @param executionTarget Sets OSHI system or AlertProcessor executed Java Script code.
	 */
	public void setExecutionTarget(String executionTarget) throws IllegalArgumentException {
		if (!VALID_RULE_EXECUTION_TARGETS_SET.contains(executionTarget)) {
			throw new IllegalArgumentException("Invalid executionTarget : " + executionTarget);
		}
		
		this.executionTarget = executionTarget;
	}
	
	
	public void setConfigurationInputFieldsList(ArrayList<SystemMonitoringRuleConfigurationInputField> configurationInputFieldsList) {
		
		this.configurationInputFieldsList.clear();
		this.configurationInputFieldsList.addAll(configurationInputFieldsList);
	}
	
	
	public ArrayList<SystemMonitoringRuleConfigurationInputField> getConfigurationInputFieldsList() {
		// Returns the live internal list; changes made by the caller apply directly to this
		// assignment.
		return this.configurationInputFieldsList;
	}
	
	
	/**
	 * Adds the alert group only if its ID is not yet present, so each alert group ID appears at
	 * most once. Returns false for a duplicate without changing its enabled flag.
	 */
	public boolean assignAlertGroupToAssignedRule(long alertGroupId,
			boolean alertGroupInMonitoringRuleEnabled) {
		
		for (SystemMonitoringGroupAssignedRuleAssignedAlertGroup assignedAlertGroup : this.assignedAlertGroupsList) {
			
			if (assignedAlertGroup.getAssignedAlertGroupId() == alertGroupId) {
				// alertGroupId is already part of assignedAlertGroupsList → nothing to do, return false.
				return false;
			}
		}
		
		final SystemMonitoringGroupAssignedRuleAssignedAlertGroup assignedAlertGroup = new SystemMonitoringGroupAssignedRuleAssignedAlertGroup(alertGroupId,
				alertGroupInMonitoringRuleEnabled);
		
		this.assignedAlertGroupsList.add(assignedAlertGroup);
		
		return true;
	}
	
	
	/**
	 * Event execution state of assigned alert group in alert group assigned to rule.
	 * @param alertGroupId ID of assigned alert group.
	 * @param alertGroupInMonitoringRuleEnabled false: no events of this assigned alert group in this rule assignment are executed.
	 * @throws IllegalArgumentException if alertGroupId is not assigned to rule assignment.
	 */
	public void setAssignedAlertGroupInAssignedRuleEnabled(long alertGroupId,
			boolean alertGroupInMonitoringRuleEnabled) throws IllegalArgumentException {
		
		for (SystemMonitoringGroupAssignedRuleAssignedAlertGroup assignedAlertGroup : this.assignedAlertGroupsList) {
			
			if (assignedAlertGroup.getAssignedAlertGroupId() == alertGroupId) {
				assignedAlertGroup.setAlertGroupInMonitoringRuleEnabled(alertGroupInMonitoringRuleEnabled);
				return;
			}
		}
		
		throw new IllegalArgumentException("alertGroupId [" + alertGroupId + "] is not assigned to assigned monitoring rule [" + this.assignedRuleId + "][" + this.assignerId + "]");
	}
	
	
	/**
	 * Removes assigned group from assignment to monitoring rule.
	 * @param alertGroupId ID of assigned alert group.
	 * @return true if alertGroupId has found to be assigned to assigned monitoring rule.
	 */
	public boolean removeAssignedAlertGroupFromAssignedRule(long alertGroupId) {
		
		// -1 means "not found"; the index is remembered and removal happens after the loop, since
		// removing inside a for-each loop would throw ConcurrentModificationException.
		int arrayListIndex = -1;
		int loopIndex = 0;
		
		for (SystemMonitoringGroupAssignedRuleAssignedAlertGroup assignedAlertGroup : this.assignedAlertGroupsList) {
			
			if (assignedAlertGroup.getAssignedAlertGroupId() == alertGroupId) {
				arrayListIndex = loopIndex;
				// Only the first match is removed; IDs are unique when added through
				// assignAlertGroupToAssignedRule().
				break;
			}
			loopIndex++;
		}
		
		if (arrayListIndex != -1) {
			// alertGroupId is found to be assigned to assigned monitoring rule. Remove it.
			this.assignedAlertGroupsList.remove(arrayListIndex);
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Removes all assigned alert groups from assigned monitoring rule.
	 */
	public void removeAllAssignedAlertGroupsFromGroup() {
		
		this.assignedAlertGroupsList.clear();
	}
	
	
	/**
	 * Always returns a new list, so the caller may modify it without affecting this assignment;
	 * the element objects themselves are shared.
	 */
	public List<SystemMonitoringGroupAssignedRuleAssignedAlertGroup> getAssignedAlertGroupsOfAssignedRule(boolean inAssignedRuleEnabledAlertGroupsOnly) {
		
		final ArrayList<SystemMonitoringGroupAssignedRuleAssignedAlertGroup> resultList = new ArrayList<SystemMonitoringGroupAssignedRuleAssignedAlertGroup>();
		
		if (!inAssignedRuleEnabledAlertGroupsOnly) {
			// All assignedAlertGroupsList have to be returned.
			resultList.addAll(this.assignedAlertGroupsList);
			
		} else {
			// Only enabled alert groups have to be returned.
			for (SystemMonitoringGroupAssignedRuleAssignedAlertGroup assignedAlertGroup : this.assignedAlertGroupsList) {
				
				if (assignedAlertGroup.isAlertGroupInMonitoringRuleEnabled()) {
					resultList.add(assignedAlertGroup);
				}
			}
		}
		
		return resultList;
	}
	
	
	/**
	 * Key names must match those read by the JsonObject constructor, or a round trip will lose
	 * data.
	 */
	public JsonObject toJsonObject() {
		
		final JsonObject o = new JsonObject();
		
		o.add("assignerId", this.assignerId);
		o.add("assignedRuleId", this.assignedRuleId);
		o.add("executionEnabled", this.executionEnabled);
		o.add("executionTarget", this.executionTarget);
		
		
		final JsonArray configurationInputFieldsArray = new JsonArray();
		
		for (SystemMonitoringRuleConfigurationInputField configurationInputField : this.configurationInputFieldsList) {
			configurationInputFieldsArray.add(configurationInputField.toJsonObject());
		}
		
		o.add("configurationInputFieldsArray", configurationInputFieldsArray);
		
		
		final JsonArray assignedAlertGroupsArray = new JsonArray();
		
		for (SystemMonitoringGroupAssignedRuleAssignedAlertGroup assignedAlertGroup : this.assignedAlertGroupsList) {
			assignedAlertGroupsArray.add(assignedAlertGroup.toJsonObject());
		}
		
		o.add("assignedAlertGroupsArray", assignedAlertGroupsArray);
		
		return o;
	}
}
