/*
 * Holds one monitoring rule: a title, configuration input fields, JavaScript libraries, the name
 * of the entry function and its parameters, Base64 JavaScript code with an MD5 hex digest, and an
 * execution timeout. The first constructor, modifyRule and prepareRuleToBeCloned check the title
 * and function name before changing state, and every path that sets the code also recomputes the
 * digest from the decoded bytes. toJsonObject and the JSON constructor use the same keys, so a
 * rule can be stored and read back, with a flag choosing whether library source is carried. Rules
 * sort by title, ignoring case.
 */
package com.galnemex.server.oshi;

import com.galnemex.server.utils.VerifyBasicInput;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * Basic definition of complete rule.
 */
public class SystemMonitoringRule implements Comparable<SystemMonitoringRule> {
	
	/**
	 * Ten seconds; used when a rule is built in code, and by the JSON constructor when the key is
	 * absent.
	 */
	public static final long DEFAULT_RULE_EXECUTION_TIMEOUT_MILLIS = 10_000;
	/**
	 * Upper bound of three minutes; every timeout check accepts 1 up to and including this value.
	 */
	public static final long MAX_RULE_EXECUTION_TIMEOUT_MILLIS = 180_000;
	
	/**
	 * The -1 and empty-string starting values act as "missing" markers that the JSON constructor
	 * rejects.
	 */
	private long ruleId = -1;
	private long lastModifiedTimestamp = -1;
	private String ruleTitle = "";
	
	private final ArrayList<SystemMonitoringRuleConfigurationInputField> configurationInputFieldsList = new ArrayList<SystemMonitoringRuleConfigurationInputField>();
	
	private final ArrayList<SystemMonitoringRuleJavaScriptLibrary> javaScriptLibrariesList = new ArrayList<SystemMonitoringRuleJavaScriptLibrary>();
	private String javaScriptFunctionName = "";
	private final ArrayList<SystemMonitoringRuleJavaScriptFunctionParameter> javaScriptFunctionParametersList = new ArrayList<SystemMonitoringRuleJavaScriptFunctionParameter>();
	/**
	 * Base64 text of the JavaScript source, kept as given; the digest below is the lowercase hex
	 * MD5 of its decoded bytes.
	 */
	private String javaScriptCodeB64 = "";
	private String javaScriptCodeMD5 = "";
	
	private long ruleExecutionTimeoutMillis = DEFAULT_RULE_EXECUTION_TIMEOUT_MILLIS;
	
	
	
	
	
	/**
	 * Validates the title (not blank after trim) and function name before assigning anything,
	 * stamps the current time, and leaves the timeout at the default; the three lists start empty
	 * and are filled through their setters.
	 */
	public SystemMonitoringRule(long ruleId,
			String ruleTitle,
			String javaScriptFunctionName,
			String javaScriptCodeB64) throws IllegalArgumentException {
		
		if (ruleTitle.trim().length() == 0) {
			throw new IllegalArgumentException("Rule title required");
		}
		
		if (!VerifyBasicInput.verifyJavaScriptVariableName(javaScriptFunctionName)) {
			throw new IllegalArgumentException("Invalid JavaScript function name '" + javaScriptFunctionName + "'");
		}
		
		
		this.ruleId = ruleId;
		this.lastModifiedTimestamp = System.currentTimeMillis();
		this.ruleTitle = ruleTitle;
		
		this.javaScriptFunctionName = javaScriptFunctionName;
		this.javaScriptCodeB64 = javaScriptCodeB64;
		
		// Hashes the decoded bytes, not the Base64 text, so two encodings of the same source give
		// the same digest; invalid Base64 makes the decoder throw IllegalArgumentException.
		final byte[] javaScriptCode = Base64.getDecoder().decode(javaScriptCodeB64);
		javaScriptCodeMD5 = DigestUtils.md5Hex(javaScriptCode);
		
		// Entries (SystemMonitoringRuleConfigurationInputField) are added by appropriate methods.
		// Entries (SystemMonitoringRuleJavaScriptLibrary) are added by appropriate methods.
		// Entries (SystemMonitoringRuleJavaScriptFunctionParameter) are added by appropriate methods.
	}
	
	
	/**
	 * Deserializes JSON object created by toJsonObject().
	 * @param o JSON object created by toJsonObject().
	 */
	public SystemMonitoringRule(JsonObject o) {
		
		// Reads library source code as well, matching toJsonObject() with no argument.
		this(o, true);
	}
	
	
	/**
	 * Parses every key first and validates afterwards. The three arrays must be present: get()
	 * returns null for an absent key, so asArray() would fail before any check runs. The flag is
	 * handed to each library so a JSON written without library source can be read back the same
	 * way.
	 */
	public SystemMonitoringRule(JsonObject o, boolean includeJavaScriptLibrariesSourceCodeB64) throws IllegalArgumentException {
		
		this.ruleId = o.getLong("ruleId", -1);
		this.lastModifiedTimestamp = o.getLong("lastModifiedTimestamp", -1);
		this.ruleTitle = o.getString("ruleTitle", "");
		
		
		final JsonArray configurationInputFieldsArray = o.get("configurationInputFieldsArray").asArray();
		
		for (JsonValue jsonValue : configurationInputFieldsArray) {
			
			final SystemMonitoringRuleConfigurationInputField configurationInputField = new SystemMonitoringRuleConfigurationInputField(jsonValue.asObject());
			this.configurationInputFieldsList.add(configurationInputField);
		}
		
		
		final JsonArray javaScriptLibrariesArray = o.get("javaScriptLibrariesArray").asArray();
		
		for (JsonValue jsonValue : javaScriptLibrariesArray) {
			
			final SystemMonitoringRuleJavaScriptLibrary javaScriptLibrary = new SystemMonitoringRuleJavaScriptLibrary(jsonValue.asObject(), includeJavaScriptLibrariesSourceCodeB64);
			this.javaScriptLibrariesList.add(javaScriptLibrary);
		}
		
		
		this.javaScriptFunctionName = o.getString("javaScriptFunctionName", "");
		
		
		final JsonArray javaScriptFunctionParametersArray = o.get("javaScriptFunctionParametersArray").asArray();
		
		for (JsonValue jsonValue : javaScriptFunctionParametersArray) {
			
			final SystemMonitoringRuleJavaScriptFunctionParameter javaScriptFunctionParameter = new SystemMonitoringRuleJavaScriptFunctionParameter(jsonValue.asObject());
			this.javaScriptFunctionParametersList.add(javaScriptFunctionParameter);
		}
		
		
		this.javaScriptCodeB64 = o.getString("javaScriptCodeB64", "");
		
		this.javaScriptCodeMD5 = o.getString("javaScriptCodeMD5", "");
		
		// An absent key yields the default, which passes the range check below.
		this.ruleExecutionTimeoutMillis = o.getLong("ruleExecutionTimeoutMillis", DEFAULT_RULE_EXECUTION_TIMEOUT_MILLIS);
		
		// A stored ruleId of -1 is rejected just like a missing one, since both read back as -1.
		if (this.ruleId == -1) {
			throw new IllegalArgumentException("Value for ruleId missing");
		}
		if (this.lastModifiedTimestamp == -1) {
			throw new IllegalArgumentException("Value for lastModifiedTimestamp missing");
		}
		if (this.ruleTitle.trim().length() == 0) {
			throw new IllegalArgumentException("Value for ruleTitle missing");
		}
		if (!VerifyBasicInput.verifyJavaScriptVariableName(javaScriptFunctionName)) {
			throw new IllegalArgumentException("Invalid JavaScript function name '" + javaScriptFunctionName + "'");
		}
		// Only presence of the digest is checked; it is kept as read, without decoding the code or
		// hashing it again.
		if (this.javaScriptCodeMD5.length() == 0) {
			throw new IllegalArgumentException("Value for javaScriptCodeMD5 missing");
		}
		
		// Example: 0 and 180001 are rejected, while 1 and 180000 are accepted.
		if ((this.ruleExecutionTimeoutMillis < 1) || (this.ruleExecutionTimeoutMillis > MAX_RULE_EXECUTION_TIMEOUT_MILLIS)) {
			throw new IllegalArgumentException("Invalid ruleExecutionTimeoutMillis : " + this.ruleExecutionTimeoutMillis);
		}
	}
	
	
	
	
	
	/**
	 * Stamps the modification time only after the title passes the check, so a rejected title
	 * changes nothing.
	 */
	public void setRuleTitle(String ruleTitle) throws IllegalArgumentException {
		
		if (ruleTitle.trim().length() == 0) {
			throw new IllegalArgumentException("Value for ruleTitle missing");
		}
		
		this.ruleTitle = ruleTitle;
		this.lastModifiedTimestamp = System.currentTimeMillis();
	}
	
	
	/**
	 * Clears and refills the existing list instead of swapping the reference, so lists obtained
	 * earlier from the getter see the new contents; the element objects are shared with the
	 * caller's list.
	 */
	public void setConfigurationInputFields(ArrayList<SystemMonitoringRuleConfigurationInputField> configurationInputFieldsList) {
		
		this.lastModifiedTimestamp = System.currentTimeMillis();
		this.configurationInputFieldsList.clear();
		this.configurationInputFieldsList.addAll(configurationInputFieldsList);
	}
	
	
	public void setJavaScriptLibraries(ArrayList<SystemMonitoringRuleJavaScriptLibrary> javaScriptLibrariesList) {
		
		this.lastModifiedTimestamp = System.currentTimeMillis();
		this.javaScriptLibrariesList.clear();
		this.javaScriptLibrariesList.addAll(javaScriptLibrariesList);
	}
	
	
	public void setJavaScriptFunctionParameters(ArrayList<SystemMonitoringRuleJavaScriptFunctionParameter> javaScriptFunctionParametersList) {
		
		this.lastModifiedTimestamp = System.currentTimeMillis();
		this.javaScriptFunctionParametersList.clear();
		this.javaScriptFunctionParametersList.addAll(javaScriptFunctionParametersList);
	}
	
	
	/**
	 * Recomputes the digest from the new code so the two fields stay in step.
	 */
	public void setJavaScriptCodeB64(String javaScriptCodeB64) {
		
		this.javaScriptCodeB64 = javaScriptCodeB64;
		
		final byte[] javaScriptCode = Base64.getDecoder().decode(javaScriptCodeB64);
		this.javaScriptCodeMD5 = DigestUtils.md5Hex(javaScriptCode);
	}
	
	
	/**
	 * Rule title, JavaScript function name, and JavaScript code can be changed.
	 * @param ruleTitle New monitoring rule title.
	 * @param javaScriptFunctionName New JavaScript function name.
	 * @param javaScriptCodeB64 Base64 encoded JavaScript source code.
	 * @param ruleExecutionTimeoutMillis Maximum time span in milliseconds a rule may be executed in JavaScript.
	 * @throws IllegalArgumentException for invalid input values.
	 */
	public void modifyRule(String ruleTitle,
			String javaScriptFunctionName,
			String javaScriptCodeB64,
			long ruleExecutionTimeoutMillis) throws IllegalArgumentException {
		
		// All three checks run before any field is written, so invalid input leaves the rule as it
		// was.
		if (ruleTitle.trim().length() == 0) {
			throw new IllegalArgumentException("Rule title required");
		}
		
		if (!VerifyBasicInput.verifyJavaScriptVariableName(javaScriptFunctionName)) {
			throw new IllegalArgumentException("Invalid JavaScript function name '" + javaScriptFunctionName + "'");
		}
		
		if ((ruleExecutionTimeoutMillis < 1) || (ruleExecutionTimeoutMillis > MAX_RULE_EXECUTION_TIMEOUT_MILLIS)) {
			throw new IllegalArgumentException("Invalid ruleExecutionTimeoutMillis : " + ruleExecutionTimeoutMillis);
		}
		
		// The modification time is stamped before the new values are stored.
		this.lastModifiedTimestamp = System.currentTimeMillis();
		this.ruleTitle = ruleTitle;
		
		this.javaScriptFunctionName = javaScriptFunctionName;
		this.javaScriptCodeB64 = javaScriptCodeB64;
		this.ruleExecutionTimeoutMillis = ruleExecutionTimeoutMillis;
		
		final byte[] javaScriptCode = Base64.getDecoder().decode(javaScriptCodeB64);
		this.javaScriptCodeMD5 = DigestUtils.md5Hex(javaScriptCode);
	}
	
	
	/**
	 * Prepares rule for cloning.
	 * Rule ID gets new one.
	 * Javascript function should get a changed name. But not necessary.
	 * @param newRuleId New monitoring rule ID.
	 * @param ruleTitle New title of monitoring rule.
	 * @param javaScriptFunctionName New JavaScript function name.
	 * @throws IllegalArgumentException
	 */
	public void prepareRuleToBeCloned(long newRuleId,
			String ruleTitle,
			String javaScriptFunctionName) throws IllegalArgumentException {
		
		if (ruleTitle.trim().length() == 0) {
			throw new IllegalArgumentException("Rule title required");
		}
		
		if (!VerifyBasicInput.verifyJavaScriptVariableName(javaScriptFunctionName)) {
			throw new IllegalArgumentException("Invalid JavaScript function name '" + javaScriptFunctionName + "'");
		}
		
		
		// The old name must be kept before it is overwritten, because it is the text to search for
		// in the code below.
		final String oldJavaScriptFunctionName = new String(this.javaScriptFunctionName);
		
		this.lastModifiedTimestamp = System.currentTimeMillis();
		this.ruleId = newRuleId;
		this.ruleTitle = ruleTitle;
		this.javaScriptFunctionName  = javaScriptFunctionName;
		
		// Decodes the code as UTF-8, replaces each occurrence of "function " plus the old name
		// with "function " plus the new name, then encodes it again. For example, with old name
		// checkDisk and new name checkDiskCopy, "function checkDisk(" becomes "function
		// checkDiskCopy(". replaceAll reads both arguments as regular expression and replacement
		// syntax.
		final String javaScriptCode = new String(Base64.getDecoder().decode(this.javaScriptCodeB64), StandardCharsets.UTF_8);
		final String replacedJavaScriptCode = javaScriptCode.replaceAll("function " + oldJavaScriptFunctionName, "function " + javaScriptFunctionName);
		this.javaScriptCodeB64 = Base64.getEncoder().encodeToString(replacedJavaScriptCode.getBytes(StandardCharsets.UTF_8));
		// md5Hex on a String hashes its UTF-8 bytes, which are the same bytes just Base64-encoded,
		// so the digest matches what the other code setters would compute.
		this.javaScriptCodeMD5 = DigestUtils.md5Hex(replacedJavaScriptCode);
	}
	
	
	public long getRuleId() {
		return this.ruleId;
	}
	
	
	public long getLastModifiedTimestamp() {
		return this.lastModifiedTimestamp;
	}
	
	
	public String getRuleTitle() {
		return this.ruleTitle;
	}
	
	
	/**
	 * Returns the live list; callers that change it directly do not update lastModifiedTimestamp.
	 */
	public ArrayList<SystemMonitoringRuleConfigurationInputField> getConfigurationInputFieldsList() {
		return this.configurationInputFieldsList;
	}
	
	
	public ArrayList<SystemMonitoringRuleJavaScriptLibrary> getJavaScriptLibrariesList() {
		return this.javaScriptLibrariesList;
	}
	
	
	public String getJavaScriptFunctionName() {
		return this.javaScriptFunctionName;
	}
	
	
	public ArrayList<SystemMonitoringRuleJavaScriptFunctionParameter> getJavaScriptFunctionParametersList() {
		return this.javaScriptFunctionParametersList;
	}
	
	
	public String getJavaScriptCodeB64() {
		return this.javaScriptCodeB64;
	}
	
	
	public String getJavaScriptCodeMD5() {
		return this.javaScriptCodeMD5;
	}
	
	
	/**
	 * @param ruleExecutionTimeoutMillis Overrides current value from DEFAULT_RULE_EXECUTION_TIMEOUT_MILLIS (max. @see MAX_RULE_EXECUTION_TIMEOUT_MILLIS).
	 * @throws IllegalArgumentException
	 */
	public void setRuleExecutionTimeoutMillis(long ruleExecutionTimeoutMillis) throws IllegalArgumentException {
		
		// Same inclusive range of 1 to 180000 as the JSON constructor and modifyRule.
		if ((ruleExecutionTimeoutMillis < 1) || (ruleExecutionTimeoutMillis > MAX_RULE_EXECUTION_TIMEOUT_MILLIS)) {
			throw new IllegalArgumentException("Invalid ruleExecutionTimeoutMillis : " + ruleExecutionTimeoutMillis);
		}
		
		this.ruleExecutionTimeoutMillis = ruleExecutionTimeoutMillis;
	}
	
	
	public long getRuleExecutionTimeoutMillis() {
		return this.ruleExecutionTimeoutMillis;
	}
	
	
	/**
	 * Compares title of this instance with title of another instance.
	 */
	@Override
	public int compareTo(SystemMonitoringRule otherInstance) {
		
		// Titles that differ only in case, such as "Disk" and "disk", compare as equal, so a
		// sorted set keeps only one of them.
		return this.ruleTitle.compareToIgnoreCase(otherInstance.ruleTitle);
	}
	
	
	public JsonObject toJsonObject() {
		
		// Includes library source, so the result can be read back by the one-argument JSON
		// constructor.
		return toJsonObject(true);
	}
	
	
	/**
	 * Writes exactly the keys the JSON constructor reads, including all three arrays even when
	 * empty, so the output always deserializes past the array lookups. The flag is passed to each
	 * library's own serializer.
	 */
	public JsonObject toJsonObject(boolean includeJavaScriptLibrariesSourceCodeB64) {
		
		final JsonObject o = new JsonObject();
		
		o.add("ruleId", this.ruleId);
		o.add("lastModifiedTimestamp", this.lastModifiedTimestamp);
		o.add("ruleTitle", this.ruleTitle);
		
		
		final JsonArray configurationInputFieldsArray = new JsonArray();
		
		for (SystemMonitoringRuleConfigurationInputField configurationInputField : this.configurationInputFieldsList) {
			configurationInputFieldsArray.add(configurationInputField.toJsonObject());
		}
		
		o.add("configurationInputFieldsArray", configurationInputFieldsArray);
		
		
		final JsonArray javaScriptLibrariesArray = new JsonArray();
		
		for (SystemMonitoringRuleJavaScriptLibrary javaScriptLibrary : this.javaScriptLibrariesList) {
			javaScriptLibrariesArray.add(javaScriptLibrary.toJsonObject(includeJavaScriptLibrariesSourceCodeB64));
		}
		
		o.add("javaScriptLibrariesArray", javaScriptLibrariesArray);
		
		o.add("javaScriptFunctionName", this.javaScriptFunctionName);
		
		
		final JsonArray javaScriptFunctionParametersArray = new JsonArray();
		
		for (SystemMonitoringRuleJavaScriptFunctionParameter javaScriptFunctionParameter : this.javaScriptFunctionParametersList) {
			javaScriptFunctionParametersArray.add(javaScriptFunctionParameter.toJsonObject());
		}
		
		o.add("javaScriptFunctionParametersArray", javaScriptFunctionParametersArray);
		
		o.add("javaScriptCodeB64", this.javaScriptCodeB64);
		o.add("javaScriptCodeMD5", this.javaScriptCodeMD5);
		
		o.add("ruleExecutionTimeoutMillis", this.ruleExecutionTimeoutMillis);
		
		return o;
	}
	
	
	/**
	 * @param f Target file to create.
	 * @throws IOException
	 */
	public void writeToFile(File f) throws IOException {
		
		// Writes the full JSON, library source included, as UTF-8 and replaces any existing file;
		// commons-io creates missing parent directories.
		FileUtils.writeStringToFile(f,
				toJsonObject().toString(), StandardCharsets.UTF_8);
	}
}
