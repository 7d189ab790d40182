/*
 * Rebuilds each kind of monitoring model object from its own JSON after that JSON has gone through
 * a temporary file as UTF-8 text, and checks that the rebuilt object writes the same JSON again.
 * The objects covered are a rule with input fields, libraries and function parameters, a group
 * with an assigned system, an assigned rule and alert groups, an alert group with two device
 * assigners, and a webhook library. The rule's JSON is reused afterwards to check that parameter
 * type names other than the accepted ones are refused.
 */
package com.galnemex.server.oshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galnemex.oshialertprocessor.rules.RuleFunctionParameterType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

/**
 * The system monitoring (OSHI) model written to its files and read back.
 */
public class SystemMonitoringModelTest {

	/**
	 * TemporaryFolder gives each test fresh files and removes them afterwards, so writeAndRead
	 * needs no cleanup of its own.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the object as UTF-8 text into a new temporary file and parses that file back, so each
	 * check covers the real text form and not only the objects in memory.
	 */
	JsonObject writeAndRead(JsonObject o) throws Exception {
		File f = tmp.newFile();
		FileUtils.writeStringToFile(f, o.toString(), StandardCharsets.UTF_8);
		return Json.parse(FileUtils.readFileToString(f, StandardCharsets.UTF_8)).asObject();
	}

	@Test
	public void rulesGroupsAndAlertGroupsReadWhatTheyWrite() throws Exception {
		// The rule code is kept Base64 encoded, and the same encoded text serves as the library
		// code below.
		String codeB64 = Base64.getEncoder().encodeToString("function checkCpu(processor, memory) { return 1; }".getBytes(StandardCharsets.UTF_8));
		SystemMonitoringRule rule = new SystemMonitoringRule(11, "CPU load", "checkCpu", codeB64);
		ArrayList<SystemMonitoringRuleConfigurationInputField> fields = new ArrayList<>(List.of(
				new SystemMonitoringRuleConfigurationInputField("Limit %", "limit", "number", "85"),
				new SystemMonitoringRuleConfigurationInputField("Strict", "strict", "boolean", "false")));
		rule.setConfigurationInputFields(fields);
		rule.setJavaScriptLibraries(new ArrayList<>(List.of(new SystemMonitoringRuleJavaScriptLibrary("lib.js", codeB64, 1, 2, 3))));
		rule.setJavaScriptFunctionParameters(new ArrayList<>(List.of(new SystemMonitoringRuleJavaScriptFunctionParameter(RuleFunctionParameterType.PROCESSOR),
				new SystemMonitoringRuleJavaScriptFunctionParameter(RuleFunctionParameterType.MEMORY))));
		JsonObject ruleObject = writeAndRead(rule.toJsonObject());
		// Both sides come from toJsonObject, so a member that the rule neither wrote nor read
		// would still compare equal; the next line therefore counts the function parameters
		// directly.
		assertEquals(rule.toJsonObject(), new SystemMonitoringRule(ruleObject).toJsonObject());
		assertEquals(2, new SystemMonitoringRule(ruleObject).getJavaScriptFunctionParametersList().size());

		SystemMonitoringGroup group = new SystemMonitoringGroup(21, "Servers", "", 30, true);
		group.assignOshiSystemToGroup(31, true);
		// Assigned rule 41 refers to rule 11 and carries the same input field list.
		group.assignMonitoringRuleToGroup(41, 11, true, SystemMonitoringGroupAssignedRule.RULE_EXECUTION_TARGET_ON_OSHI_SYSTEMS, fields);
		// Alert group 51 is linked to the assigned rule and, with a different flag, to the group
		// itself, so both links must survive the round trip.
		group.getAssignedMonitoringRule(41).assignAlertGroupToAssignedRule(51, true);
		group.assignAlertGroupToGroup(51, false);
		assertEquals(group.toJsonObject(), new SystemMonitoringGroup(writeAndRead(group.toJsonObject())).toJsonObject());

		SystemMonitoringAlertGroup alertGroup = new SystemMonitoringAlertGroup(51, "Ops", "night shift", true, true, false, true, 2,
				SystemMonitoringAlertGroup.DISCONNECTED_OSHI_SYSTEMS_ALERT_TYPE_WARNING);
		alertGroup.addAlertDeviceAssigner(61, 71, SystemMonitoringAlertGroupDeviceAssigner.ALERT_DEVICE_TYPE_EMAIL);
		// One assigner of each device type, so both type constants are written and read.
		alertGroup.addAlertDeviceAssigner(62, 72, SystemMonitoringAlertGroupDeviceAssigner.ALERT_DEVICE_TYPE_OSHI_MONITORING_WEBHOOK);
		assertEquals(alertGroup.toJsonObject(), new SystemMonitoringAlertGroup(writeAndRead(alertGroup.toJsonObject())).toJsonObject());

		SystemMonitoringWebhookJavaScriptLibrary webhookLibrary = new SystemMonitoringWebhookJavaScriptLibrary("hook.js", codeB64, 1, 2, 3);
		assertEquals(webhookLibrary.toJsonObject(), new SystemMonitoringWebhookJavaScriptLibrary(writeAndRead(webhookLibrary.toJsonObject())).toJsonObject());

		// only the OSHI parameter types are accepted, case-sensitive
		for (String invalid : new String[] { "Processor", "cpu", "" }) {
			try {
				// Replaces the serialized "memory" parameter type with a wrong name, including a
				// case variant and the empty string; fail names the value if the rule accepts it.
				new SystemMonitoringRule(Json.parse(ruleObject.toString().replace("\"memory\"", "\"" + invalid + "\"")).asObject());
				fail(invalid);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
