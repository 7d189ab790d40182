/*
 * Holds the key/value settings of one test job, backed by a properties file named
 * .testjob.properties inside a job directory, by a JSON object, or by a copy of another instance.
 * Every access goes through checkValidKey, so only keys in validKeySet can be read or written, and
 * setProperty also checks values for the type, state, boolean and file-name keys. File reads and
 * writes are serialized on one static lock shared by all instances. Static helpers reset runtime
 * keys, sort lists by local job id, and format types, states and exit codes for display, while
 * setSignature and verifySignature sign four job values with RSA.
 */
package com.galnemex.server.product;

import com.galnemex.server.utils.RSASignatureLib;
import com.galnemex.server.utils.VerifyBasicInput;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import com.eclipsesource.json.JsonObject;

public class TestjobProperties implements Comparable<TestjobProperties> {
	public static final String TESTJOB_PROPERTIES_FILE_NAME = ".testjob.properties";

	/** Static properties for testjobType **/
	public static final String TESTJOB_TYPE_LOAD_TEST = "load test";
	public static final String TESTJOB_TYPE_MONITORING = "monitoring";
	/** Static properties for testjobState **/
	public static final String TESTJOB_STATE_INVALID = "invalid";
	public static final String TESTJOB_STATE_DEFINED = "defined";
	public static final String TESTJOB_STATE_SUBMITTED = "submitted";
	public static final String TESTJOB_STATE_READY_TO_RUN = "ready to run";
	public static final String TESTJOB_STATE_START_FAILED = "start failed";
	public static final String TESTJOB_STATE_RUNNING = "running";
	public static final String TESTJOB_STATE_COMPLETED = "completed";
	public static final String TESTJOB_STATE_EXECUTION_FAILED = "execution failed";

	public static final int TESTJOB_EXIT_CODE_PROCESS_NOT_STARTED = -1;
	public static final int TESTJOB_EXIT_CODE_SUCCESS = 0;
	public static final int TESTJOB_EXIT_CODE_ERROR = 1;

	/** The various keys to the testjob properties **/
	public static final String KEY_PRODUCT_VERSION = "productVersion";
	public static final String KEY_LOCAL_TESTJOB_ID = "localTestjobId";
	public static final String KEY_TESTJOB_TYPE = "testjobType";
	public static final String KEY_TESTJOB_STATE = "testjobState";
	public static final String KEY_DEFINED_FROM_TEST_ID = "definedFromTestId";
	public static final String KEY_DEFINED_FROM_TESTJOB_TEMPLATE_ID = "definedFromTestjobTemplateId";
	public static final String KEY_DEFINED_FROM_TIME_ZONE_ID = "definedFromTimeZoneId";
	public static final String KEY_CREATE_TIME_STAMP = "createTimeStamp";

	public static final String KEY_TESTJOB_DESCRIPTION = "testjobDescription";
	public static final String KEY_ENABLE_AUTOMATIC_FILE_SYNC = "enableAutomaticFileSync";
	public static final String KEY_USER_INPUT_FIELDS_FILE_NAME = "userInputFieldsFileName";

	public static final String KEY_IS_CLUSTER_CONTROLLER_JOB_PROPERTIES = "isClusterControllerJobProperties";
	public static final String KEY_IS_CLUSTER_JOB = "isClusterJob";
	public static final String KEY_EXECUTE_ON_MEASURING_AGENT_CLUSTER_ID = "executeOnMeasuringAgentClusterId";
	public static final String KEY_EXECUTE_MEASURING_AGENT_CLUSTER_INFO = "executeMeasuringAgentClusterInfo";
	public static final String KEY_EXECUTE_ON_USER_MEASURING_AGENT_ID = "executeOnUserMeasuringAgentId";
	public static final String KEY_EXECUTE_MEASURING_AGENT_INFO = "executeMeasuringAgentInfo";
	public static final String KEY_REMOTE_TESTJOB_ID = "remoteTestjobId";

	public static final String KEY_TESTJOB_CONCURRENT_USERS = "testjobConcurrentUsers";
	public static final String KEY_TESTJOB_MAX_TEST_DURATION = "testjobMaxTestDuration";
	public static final String KEY_TESTJOB_MAX_LOOPS_PER_USER = "testjobMaxLoopsPerUser";
	public static final String KEY_TESTJOB_DELAY_PER_LOOP = "testjobDelayPerLoop";
	public static final String KEY_TESTJOB_RAMP_UP_TIME = "testjobRampUpTime";
	public static final String KEY_TESTJOB_DEBUG_EXECUTION = "testjobDebugExecution";
	public static final String KEY_TESTJOB_DEBUG_MEASURING = "testjobDebugMeasuring";
	public static final String KEY_TESTJOB_ADDITIONAL_ARGUMENTS = "testjobAdditionalArguments";
	public static final String KEY_TESTJOB_RESULT_FILE_NAME = "testjobResultFileName";
	public static final String KEY_TESTJOB_SIGNATURE = "testjobSignature";
	public static final String KEY_TESTJOB_EXIT_CODE = "testjobExitCode";

	public static final String KEY_DISPLAY_LOG_FILE_AFTER_JOB_EXECUTION = "displayLogFileAfterJobExecution";

	/**
	 * Whitelist of every key that the get, set, remove and containsKey methods accept; it also
	 * fixes which keys the JSON constructor, getAsJsonObject and the dump methods visit. Being a
	 * HashSet, its iteration order is not the declaration order, so JSON and dump output come out
	 * in an unspecified order.
	 */
	private static final HashSet<String> validKeySet = new HashSet<>(Arrays.asList(new String[] {
			KEY_PRODUCT_VERSION, KEY_LOCAL_TESTJOB_ID, KEY_TESTJOB_TYPE, KEY_TESTJOB_STATE, KEY_DEFINED_FROM_TEST_ID,
			KEY_DEFINED_FROM_TESTJOB_TEMPLATE_ID, KEY_DEFINED_FROM_TIME_ZONE_ID, KEY_CREATE_TIME_STAMP,
			KEY_TESTJOB_DESCRIPTION, KEY_ENABLE_AUTOMATIC_FILE_SYNC, KEY_USER_INPUT_FIELDS_FILE_NAME,
			KEY_IS_CLUSTER_CONTROLLER_JOB_PROPERTIES, KEY_IS_CLUSTER_JOB, KEY_EXECUTE_ON_MEASURING_AGENT_CLUSTER_ID,
			KEY_EXECUTE_MEASURING_AGENT_CLUSTER_INFO, KEY_EXECUTE_ON_USER_MEASURING_AGENT_ID,
			KEY_EXECUTE_MEASURING_AGENT_INFO, KEY_REMOTE_TESTJOB_ID, KEY_TESTJOB_CONCURRENT_USERS,
			KEY_TESTJOB_MAX_TEST_DURATION, KEY_TESTJOB_MAX_LOOPS_PER_USER, KEY_TESTJOB_DELAY_PER_LOOP,
			KEY_TESTJOB_RAMP_UP_TIME, KEY_TESTJOB_DEBUG_EXECUTION, KEY_TESTJOB_DEBUG_MEASURING,
			KEY_TESTJOB_ADDITIONAL_ARGUMENTS, KEY_TESTJOB_RESULT_FILE_NAME, KEY_TESTJOB_SIGNATURE,
			KEY_TESTJOB_EXIT_CODE, KEY_DISPLAY_LOG_FILE_AFTER_JOB_EXECUTION }));

	/**
	 * Allowed values for the type key, checked by setProperty; formatTestjobType maps the same two
	 * strings for display.
	 */
	private static final HashSet<String> validTestjobTypeSet = new HashSet<>(Arrays.asList(new String[] {
			TESTJOB_TYPE_LOAD_TEST, TESTJOB_TYPE_MONITORING }));

	/**
	 * Allowed values for the state key; setProperty rejects any other string, including one that
	 * differs only in letter case.
	 */
	public static final HashSet<String> VALID_TESTJOB_STATE_SET = new HashSet<>(Arrays.asList(new String[] {
			TESTJOB_STATE_INVALID, TESTJOB_STATE_DEFINED, TESTJOB_STATE_SUBMITTED, TESTJOB_STATE_READY_TO_RUN,
			TESTJOB_STATE_START_FAILED, TESTJOB_STATE_RUNNING,
			TESTJOB_STATE_COMPLETED, TESTJOB_STATE_EXECUTION_FAILED }));

	public static final HashSet<Integer> VALID_TESTJOB_EXIT_CODE_SET = new HashSet<>(Arrays.asList(new Integer[] {
			TESTJOB_EXIT_CODE_PROCESS_NOT_STARTED, TESTJOB_EXIT_CODE_SUCCESS, TESTJOB_EXIT_CODE_ERROR }));

	/**
	 * Returns a job definition to a reusable form: the state becomes invalid and the keys
	 * describing one run (ids, cluster and agent targets, result file, signature, exit code) are
	 * removed. Type, description, load settings and the defined-from keys stay. The state goes
	 * through setProperty, so it passes the same value check as any other write. Removing an
	 * absent key does nothing.
	 */
	public static void clearRuntimeProperties(TestjobProperties testjobProperties) {
		/* Resets the state to invalid and removes the runtime properties. */
		testjobProperties.setProperty(TestjobProperties.KEY_TESTJOB_STATE, TestjobProperties.TESTJOB_STATE_INVALID);
		testjobProperties.removeProperty(TestjobProperties.KEY_LOCAL_TESTJOB_ID);
		testjobProperties.removeProperty(TestjobProperties.KEY_REMOTE_TESTJOB_ID);
		testjobProperties.removeProperty(TestjobProperties.KEY_IS_CLUSTER_CONTROLLER_JOB_PROPERTIES);
		testjobProperties.removeProperty(TestjobProperties.KEY_IS_CLUSTER_JOB);
		testjobProperties.removeProperty(TestjobProperties.KEY_EXECUTE_ON_MEASURING_AGENT_CLUSTER_ID);
		testjobProperties.removeProperty(TestjobProperties.KEY_EXECUTE_MEASURING_AGENT_CLUSTER_INFO);
		testjobProperties.removeProperty(TestjobProperties.KEY_EXECUTE_ON_USER_MEASURING_AGENT_ID);
		testjobProperties.removeProperty(TestjobProperties.KEY_EXECUTE_MEASURING_AGENT_INFO);
		testjobProperties.removeProperty(TestjobProperties.KEY_TESTJOB_RESULT_FILE_NAME);
		testjobProperties.removeProperty(TestjobProperties.KEY_TESTJOB_SIGNATURE);
		testjobProperties.removeProperty(TestjobProperties.KEY_TESTJOB_EXIT_CODE);
	}

	/** Files and directories **/
	private File testjobDirectory = null;
	private File testjobPropertyFile = null;
	/**
	 * True only after the directory constructor loaded the file or writeFile wrote it; the other
	 * two constructors leave it false.
	 */
	private boolean fileExists = false;
	/** The actual properties **/
	private Properties testjobProperties = null;
	/**
	 * One static lock for every instance, so file loads and writes made through this class in the
	 * same JVM never overlap.
	 */
	private static final Integer synchFileLock = Integer.valueOf(1);

	public TestjobProperties(File testjobDirectory) throws IOException {
		this.testjobDirectory = testjobDirectory;
		// The path is the directory path plus the fixed file name; the directory itself is neither
		// checked nor created here.
		this.testjobPropertyFile = new File(testjobDirectory.getPath() + File.separator + TESTJOB_PROPERTIES_FILE_NAME);
		// The existence check runs outside the lock; only the load is guarded, so it cannot
		// overlap a write made through this class.
		if (this.testjobPropertyFile.exists()) {
			/* file found, read it */
			synchronized(synchFileLock) {
				try (FileReader fr = new FileReader(this.testjobPropertyFile)) {
					this.testjobProperties = new Properties();
					this.testjobProperties.load(fr);
				}
				// Set only after load returns; if reading throws, the IOException leaves the
				// constructor and no instance is made.
				this.fileExists = true;
			}
		} else {
			/* File not found, create empty properties */
			this.testjobProperties = new Properties();
			// A missing file is not an error: the instance starts empty, and writeFile creates the
			// file at the computed path later.
			this.fileExists = false;
		}
	}

	/** Create properties from a JsonObject **/
	public TestjobProperties(JsonObject jsonObject) {
		// Directory and file stay null here. Every valid key is stored, with an empty string for
		// keys absent from the JSON. The values skip checkValidValue, so later readers see empty
		// strings rather than missing keys.
		this.testjobProperties = new Properties();
		for (String key : validKeySet) {
			String value = jsonObject.getString(key, "");
			testjobProperties.put(key, value);
		}
	}

	/** Creates a copy without directory and file, keeping only the non-empty properties **/
	public TestjobProperties(TestjobProperties propertiesToClone) {
		this.testjobDirectory = null;
		this.testjobPropertyFile = null;
		this.fileExists = false;
		/* Directly add all properties to the clone. */
		this.testjobProperties = new Properties();
		for (String key : validKeySet) {
			String value = propertiesToClone.getProperty(key, "");
			// Values are trimmed and empty ones dropped, so a key holding "" or only spaces
			// becomes absent in the copy and getters fall back to their defaults. For example, a
			// JSON-built instance with an empty local id copies to one where getPropertyAsLong
			// returns the default instead of throwing.
			value = value.trim();
			if (value.length() > 0) {
				testjobProperties.put(key, value);
			}
		}
	}

	public File getTestjobDirectory() {
		return testjobDirectory;
	}

	public boolean fileExists() {
		return this.fileExists;
	}

	public File getTestjobPropertyFile() {
		return this.testjobPropertyFile;
	}

	public boolean containsKey(String key) throws IllegalArgumentException {
		checkValidKey(key);
		return this.testjobProperties.containsKey(key);
	}

	public String getProperty(String key) throws IllegalArgumentException {
		checkValidKey(key);
		return this.testjobProperties.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) throws IllegalArgumentException {
		checkValidKey(key);
		return this.testjobProperties.getProperty(key, defaultValue);
	}

	public boolean getPropertyAsBoolean(String key, boolean defaultValue) {
		checkValidKey(key);
		String p = this.testjobProperties.getProperty(key);
		// Only a missing key returns the default. Any present value goes through Boolean.valueOf,
		// which is true only for "true" in any letter case, so "" or "yes" reads as false.
		if (p == null) {
			return defaultValue;
		} else {
			return Boolean.valueOf(p).booleanValue();
		}
	}

	public int getPropertyAsInt(String key, int defaultValue) throws IllegalArgumentException, NumberFormatException {
		checkValidKey(key);
		String p = this.testjobProperties.getProperty(key);
		// An empty or non-numeric stored value does not fall back to the default but throws
		// NumberFormatException; the "" values stored by the JSON constructor are one example.
		if (p == null) {
			return defaultValue;
		} else {
			return Integer.valueOf(p).intValue();
		}
	}

	public long getPropertyAsLong(String key, long defaultValue) throws IllegalArgumentException, NumberFormatException {
		checkValidKey(key);
		String p = this.testjobProperties.getProperty(key);
		// As in getPropertyAsInt, only an absent key yields the default; a value such as "" or
		// "12a" throws NumberFormatException.
		if (p == null) {
			return defaultValue;
		} else {
			return Long.valueOf(p).longValue();
		}
	}

	public void setProperty(String key, String value) throws IllegalArgumentException {
		checkValidKey(key);
		// Null is rejected here because Properties cannot hold null values; keys without a rule in
		// checkValidValue accept any other string.
		if (value == null) {
			throw new IllegalArgumentException("Property value is null");
		}
		checkValidValue(key, value);
		this.testjobProperties.setProperty(key, value);
	}

	public void removeProperty(String key) throws IllegalArgumentException {
		checkValidKey(key);
		this.testjobProperties.remove(key);
	}

	public void writeFile() throws IOException {
		// Each write first stamps the fixed product version into the live properties, so the saved
		// file carries it and this object is changed as well.
		this.setProperty(KEY_PRODUCT_VERSION, "4.8.66");
		synchronized(synchFileLock) {
			// FileWriter replaces the whole file; store writes a header comment line and a
			// timestamp line before the entries, in no fixed key order.
			try (FileWriter fw = new FileWriter(this.testjobPropertyFile)) {
				this.testjobProperties.store(fw, "Test Job Properties");
				this.fileExists = true;
			}
		}
	}

	public void writeFile(File f) throws IOException {
		this.setProperty(KEY_PRODUCT_VERSION, "4.8.66");
		synchronized(synchFileLock) {
			try (FileWriter fw = new FileWriter(f)) {
				this.testjobProperties.store(fw, "Test Job Properties");
				// Reached only after store succeeds, so a failed write keeps the previous file
				// reference and fileExists value.
				this.testjobPropertyFile = f; // Use the new file.
				this.fileExists = true;
			}
		}
	}

	/** Returns the properties as a multi-line string **/
	public String writeToString() throws IOException {
		// Like writeFile, this stamps the product version into the live properties, so producing
		// the string also changes this object.
		this.setProperty(KEY_PRODUCT_VERSION, "4.8.66");
		try (CharArrayWriter charArrayWriter = new CharArrayWriter()) {
			// No lock is taken because nothing here touches the file system.
			this.testjobProperties.store(charArrayWriter, "Test Job Properties");
			return charArrayWriter.toString();
		}
	}

	/** Returns the properties as a JsonObject **/
	public JsonObject getAsJsonObject() {
		JsonObject jsonObject = new JsonObject();
		for (String key : validKeySet) {
			// Keys without a value become empty strings, so the object always holds every valid
			// key, matching what the JSON constructor reads back.
			String value = this.testjobProperties.getProperty(key, "");
			jsonObject.add(key, value);
		}
		return jsonObject;
	}

	/** Dump the properties to System.out **/
	public void dumpToStdout() {
		System.out.println("--- vvv --- TestjobProperties --- vvv ---");
		for (String key : validKeySet) {
			// Absent keys print as the key followed by an equals sign and nothing after it.
			String value = this.testjobProperties.getProperty(key, "");
			System.out.println(key + "=" + value);
		}
		System.out.println("--- ^^^ --- TestjobProperties --- ^^^ ---");
	}

	/** Dump the properties to an ArrayList of String **/
	public ArrayList<String> dumpToArrayList() {
		ArrayList<String> resultList = new ArrayList<String>();
		resultList.add("--- vvv --- TestjobProperties --- vvv ---");
		for (String key : validKeySet) {
			String value = this.testjobProperties.getProperty(key, "");
			resultList.add(key + "=" + value);
		}
		resultList.add("--- ^^^ --- TestjobProperties --- ^^^ ---");
		return resultList;
	}

	/*********/
	/* Utils */
	/******** vvv ********************************************************/
	private void checkValidKey(String key) throws IllegalArgumentException {
		// Membership is exact and case-sensitive, so "TestjobType" is rejected; a null key also
		// fails, since the set holds no null.
		if (validKeySet.contains(key)) {
			/* The key is ok */
		} else {
			throw new IllegalArgumentException("Invalid testjob property key : \"" + key + "\"");
		}
	}

	private void checkValidValue(String key, String value) {
		// Keys not named in any case pass with no check. For the type and state keys the value
		// must match a set entry exactly, so "Running" fails while "running" passes.
		switch (key) {
		case KEY_TESTJOB_TYPE: {
			if (validTestjobTypeSet.contains(value)) {
				/* The value is ok */
			} else {
				throw new IllegalArgumentException("Invalid value for testjob property key : \"" + key + "\"");
			}
			break;
		}
		case KEY_TESTJOB_STATE: {
			if (VALID_TESTJOB_STATE_SET.contains(value)) {
				/* The value is ok */
			} else {
				throw new IllegalArgumentException("Invalid value for testjob property key : \"" + key + "\"");
			}
			break;
		}
		case KEY_ENABLE_AUTOMATIC_FILE_SYNC: {
			/* Valid boolean values */
			this.checkValidBooleanFlag(key, value);
			break;
		}
		case KEY_TESTJOB_DEBUG_EXECUTION: {
			/* Valid boolean values */
			this.checkValidBooleanFlag(key, value);
			break;
		}
		case KEY_TESTJOB_DEBUG_MEASURING: {
			/* Valid boolean values */
			this.checkValidBooleanFlag(key, value);
			break;
		}
		case KEY_DISPLAY_LOG_FILE_AFTER_JOB_EXECUTION: {
			/* Valid boolean values */
			this.checkValidBooleanFlag(key, value);
			break;
		}
		case KEY_IS_CLUSTER_CONTROLLER_JOB_PROPERTIES: {
			/* Valid boolean values */
			this.checkValidBooleanFlag(key, value);
			break;
		}
		case KEY_IS_CLUSTER_JOB: {
			/* Valid boolean values */
			this.checkValidBooleanFlag(key, value);
			break;
		}
		case KEY_USER_INPUT_FIELDS_FILE_NAME: {
			// An empty name is accepted without calling the name check; the result file name below
			// gets no such exemption.
			if (value.length() > 0) {
				if (VerifyBasicInput.verifyFileOrDirectoryName(value)) {
					/* Valid value */
				} else {
					throw new IllegalArgumentException("Invalid value for testjob property key : \"" + key + "\"");
				}
			}
			break;
		}
		case KEY_TESTJOB_RESULT_FILE_NAME: {
			if (VerifyBasicInput.verifyFileOrDirectoryName(value)) {
				/* Valid value */
			} else {
				throw new IllegalArgumentException("Invalid value for testjob property key : \"" + key + "\"");
			}
			break;
		}
		}
	}

	private void checkValidBooleanFlag(String key, String value) throws IllegalArgumentException {
		// Only the lowercase strings "true" and "false" pass, which is stricter than
		// getPropertyAsBoolean's reading, so "TRUE" cannot be stored through setProperty.
		HashSet<String> booleanSet = new HashSet<>(Arrays.asList(new String[] { "true", "false" }));
		if (booleanSet.contains(value)) {
			/* Valid value */
		} else {
			throw new IllegalArgumentException("Invalid value for property key : \"" + key + "\"");
		}
	}

	/** For Java Comparable: Compare with the other testjob properties */
	@Override
	public int compareTo(TestjobProperties compareTestjobProperties) {
		/* We compare the description. */
		return this.getProperty(KEY_TESTJOB_DESCRIPTION, "").compareToIgnoreCase(compareTestjobProperties.getProperty(KEY_TESTJOB_DESCRIPTION, ""));
	}

	/** Sort by local testjob id. Jobs without a local testjob id are sorted as id -1. **/
	public static void sortByLocalTestjobId(List<TestjobProperties> testjobPropertiesList, boolean reverseOrder) {
		// Sorts the list in place. An absent local id counts as -1, so ids 5, absent and 2 sort to
		// absent, 2, 5 in ascending order and to 5, 2, absent when reverseOrder is true. A present
		// but empty or non-numeric id throws NumberFormatException out of the sort.
		testjobPropertiesList.sort(new Comparator<TestjobProperties>() {
			@Override
			public int compare(TestjobProperties testjobProperties1, TestjobProperties testjobProperties2) {
				if (reverseOrder) {
					return Long.compare(testjobProperties2.getPropertyAsLong(KEY_LOCAL_TESTJOB_ID, -1L), testjobProperties1.getPropertyAsLong(KEY_LOCAL_TESTJOB_ID, -1L));
				} else {
					return Long.compare(testjobProperties1.getPropertyAsLong(KEY_LOCAL_TESTJOB_ID, -1L), testjobProperties2.getPropertyAsLong(KEY_LOCAL_TESTJOB_ID, -1L));
				}
			}
		});
	}

	/** Display routine for testjobType **/
	public static String formatTestjobType(String testjobType) {
		// Unknown types show as "???"; a null argument makes the string switch throw
		// NullPointerException.
		switch (testjobType) {
		case TESTJOB_TYPE_LOAD_TEST: {
			return "Load Test";
		}
		case TESTJOB_TYPE_MONITORING: {
			return "Monitoring";
		}
		default: {
			return "???";
		}
		}
	}

	/** Display routine for testjob state **/
	public static String formatTestjobState(String testjobState) {
		// Each of the eight state values maps to a capitalized label, and any other string maps to
		// "???".
		switch (testjobState) {
		case TESTJOB_STATE_INVALID: {
			return "Invalid";
		}
		case TESTJOB_STATE_DEFINED: {
			return "Defined";
		}
		case TESTJOB_STATE_SUBMITTED: {
			return "Submitted";
		}
		case TESTJOB_STATE_READY_TO_RUN: {
			return "Ready to Run";
		}
		case TESTJOB_STATE_START_FAILED: {
			return "Start Failed";
		}
		case TESTJOB_STATE_RUNNING: {
			return "Running";
		}
		case TESTJOB_STATE_COMPLETED: {
			return "Completed";
		}
		case TESTJOB_STATE_EXECUTION_FAILED: {
			return "Execution Failed";
		}
		default: {
			return "???";
		}
		}
	}

	/** Display routine for testjob exit code **/
	public static String testjobExitCodeToString(int testjobExitCode) {
		// Codes other than -1, 0 and 1 map to "???".
		switch (testjobExitCode) {
		case TESTJOB_EXIT_CODE_PROCESS_NOT_STARTED: {
			return "Process not started";
		}
		case TESTJOB_EXIT_CODE_SUCCESS: {
			return "Process executed successfully";
		}
		case TESTJOB_EXIT_CODE_ERROR: {
			return "Process execution failed";
		}
		default: {
			return "???";
		}
		}
	}

	/**********************/
	/* Signature routines */
	/******** vvv *********************************************************/
	/** Returns the data that is signed **/
	private String getSignedData() {
		// Only type, local id, concurrent users and maximum duration are signed, so changing any
		// other key, the signature itself included, leaves verification unaffected. Missing
		// numbers appear as -1: type "load test", id 12, 50 users and no duration give "load
		// test|12|50|-1|" with a trailing separator. Parsing normalizes numbers, so a stored "012"
		// signs as 12.
		StringBuilder sb = new StringBuilder();

		/* Data to be signed vvv **************************************** */
		String testjobType = this.getProperty(KEY_TESTJOB_TYPE, "");
		sb.append(testjobType);
		sb.append('|');
		long localTestjobId = this.getPropertyAsLong(KEY_LOCAL_TESTJOB_ID, -1L);
		sb.append(localTestjobId);
		sb.append('|');
		long testjobConcurrentUsers = this.getPropertyAsLong(KEY_TESTJOB_CONCURRENT_USERS, -1L);
		sb.append(testjobConcurrentUsers);
		sb.append('|');
		long testjobMaxTestDuration = this.getPropertyAsLong(KEY_TESTJOB_MAX_TEST_DURATION, -1L);
		sb.append(testjobMaxTestDuration);
		sb.append('|');
		/* Data to be signed ^^^ **************************************** */

		return sb.toString();
	}

	/** Create and set signature **/
	public void setSignature(String privateEncodedKeyB64) throws Exception {
		// Call this once the four signed values are final, since any later change to them makes
		// verifySignature fail. A non-numeric id, user count or duration throws
		// NumberFormatException before any signing happens.
		String s = this.getSignedData();
		String dataSignatureB64 = RSASignatureLib.signData(privateEncodedKeyB64, s);
		this.setProperty(KEY_TESTJOB_SIGNATURE, dataSignatureB64);
	}

	/** Verify signature and return result (true == ok) **/
	public boolean verifySignature(String publicEncodedKeyB64) throws Exception {
		// A missing signature throws instead of returning false. The signed string is rebuilt from
		// the current values, so it must equal what setSignature saw for the check to pass.
		String dataSignatureB64 = this.getProperty(KEY_TESTJOB_SIGNATURE, null);
		if (dataSignatureB64 == null) {
			throw new RuntimeException("Test job not signed");
		}
		return RSASignatureLib.verifySignature(publicEncodedKeyB64, this.getSignedData(), dataSignatureB64);
	}
}
