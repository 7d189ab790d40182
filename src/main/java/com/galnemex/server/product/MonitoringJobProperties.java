/*
 * Keeps the settings of one monitoring job as string key/value pairs and persists them in a
 * properties file inside the job's directory. An instance is built either by loading that file
 * (missing file gives an empty set) or from a JSON object with one string per key. Every read and
 * write goes through a fixed whitelist of keys, and setters also check a few values. Saving stamps
 * the product version, then writes to the job file, another file or a string; getAsJsonObject
 * turns the same keys back into JSON.
 */
package com.galnemex.server.product;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import com.eclipsesource.json.JsonObject;

public class MonitoringJobProperties implements Comparable<MonitoringJobProperties> { 
	
	/**
	 * Name of the properties file; the first constructor joins it to the job directory path to
	 * find the file.
	 */
	public static final String MONITORING_JOB_PROPERTIES_FILE_NAME = ".monitoringjob.properties";

	public static final String KEY_PRODUCT_VERSION = "productVersion";
	public static final String KEY_MONITORING_JOB_ID = "monitoringJobId";
	public static final String KEY_DEFINED_FROM_MONITORING_GROUP_ID = "definedFromMonitoringGroupId";
	public static final String KEY_DEFINED_FROM_TEST_ID = "definedFromTestId";
	public static final String KEY_MONITORING_JOB_TITLE = "monitoringJobTitle";
	public static final String KEY_MONITORING_JOB_DESCRIPTION = "monitoringJobDescription";
	public static final String KEY_JOB_EXECUTION_ENABLED = "enableJobExecution";
	public static final String KEY_LAST_EXECUTION_START_TIME = "lastExecutionStartTime";
	public static final String KEY_AUTOMATIC_FILE_SYNC_ENABLED = "enableAutomaticFileSync";
	public static final String KEY_JOB_EXECUTION_ORDER = "jobExecutionOrder";
	public static final String KEY_TESTJOB_CONCURRENT_USERS = "testjobConcurrentUsers";
	public static final String KEY_TESTJOB_MAX_TEST_DURATION = "testjobMaxTestDuration";
	public static final String KEY_TESTJOB_MAX_LOOPS_PER_USER = "testjobMaxLoopsPerUser";
	public static final String KEY_TESTJOB_DELAY_PER_LOOP = "testjobDelayPerLoop";
	public static final String KEY_TESTJOB_RAMP_UP_TIME = "testjobRampUpTime";
	public static final String KEY_TESTJOB_ADDITIONAL_ARGUMENTS = "testjobAdditionalArguments";
	public static final String KEY_TESTJOB_DEBUG_EXECUTION = "testjobDebugExecution";
	public static final String KEY_TESTJOB_DEBUG_MEASURING = "testjobDebugMeasuring";
	public static final String KEY_TESTJOB_USER_INPUT_FIELDS_VALUES_JSON_ARRAY = "testjobUserInputFieldsValuesJsonArray";
	public static final String KEY_PERFORMANCE_WARNING_ALERTS_ENABLED = "performanceWarningAlertsEnabled";
	public static final String KEY_PERFORMANCE_WARNING_ALERT_THRESHOLD_MILLIS = "performanceWarningAlertThresholdMillis";
	public static final String KEY_PERFORMANCE_ERROR_ALERTS_ENABLED = "performanceErrorAlertsEnabled";
	public static final String KEY_PERFORMANCE_ERROR_ALERT_THRESHOLD_MILLIS = "performanceErrorAlertThresholdMillis";
	public static final String KEY_TRIGGER_ALERTS_NUM_AGENTS_MEASURED_WARNINGS_AND_ERRORS = "triggerAlertsNumAgentsMeasuredWarningsAndErrors";
	/**
	 * Sentinels for the trigger key: -1 (the default both constructors insert) and 0.
	 */
	public static final int KEY_TRIGGER_ALERTS_NUM_AGENTS_MEASURED_WARNINGS_AND_ERRORS_ANY = -1;
	public static final int KEY_TRIGGER_ALERTS_NUM_AGENTS_MEASURED_WARNINGS_AND_ERRORS_ALL = 0;

	/**
	 * Whitelist checked by every public getter, setter and containsKey; it is also the exact set
	 * of keys read from and written to JSON and printed by dumpToStdout, in HashSet order, which
	 * is not fixed.
	 */
	private static final HashSet<String> validKeySet = new HashSet<String>(Arrays.asList(new String[] {
			KEY_PRODUCT_VERSION, KEY_MONITORING_JOB_ID, KEY_DEFINED_FROM_MONITORING_GROUP_ID, KEY_DEFINED_FROM_TEST_ID,
			KEY_MONITORING_JOB_TITLE, KEY_MONITORING_JOB_DESCRIPTION, KEY_JOB_EXECUTION_ENABLED, 
			KEY_LAST_EXECUTION_START_TIME, KEY_AUTOMATIC_FILE_SYNC_ENABLED,
			KEY_JOB_EXECUTION_ORDER, 
			KEY_TESTJOB_CONCURRENT_USERS, KEY_TESTJOB_MAX_TEST_DURATION,
			KEY_TESTJOB_MAX_LOOPS_PER_USER, KEY_TESTJOB_DELAY_PER_LOOP,
			KEY_TESTJOB_RAMP_UP_TIME, KEY_TESTJOB_ADDITIONAL_ARGUMENTS,
			KEY_TESTJOB_DEBUG_EXECUTION, KEY_TESTJOB_DEBUG_MEASURING, KEY_TESTJOB_USER_INPUT_FIELDS_VALUES_JSON_ARRAY, 
			KEY_PERFORMANCE_WARNING_ALERTS_ENABLED, KEY_PERFORMANCE_WARNING_ALERT_THRESHOLD_MILLIS,
			KEY_PERFORMANCE_ERROR_ALERTS_ENABLED, KEY_PERFORMANCE_ERROR_ALERT_THRESHOLD_MILLIS,
			KEY_TRIGGER_ALERTS_NUM_AGENTS_MEASURED_WARNINGS_AND_ERRORS 
			}));
	
	private File monitoringJobDirectory = null; // e.g. "group01/group02/group03/monitoringjob01"
	private File monitoringJobPropertyFile = null; // e.g. "group01/group02/group03/monitoringjob01/.monitoringjob.properties"

	/**
	 * Set when the file was loaded or after a successful write; stays false for a JSON-built
	 * instance.
	 */
	private boolean fileExists = false;
	private Properties monitoringJobProperties = null;
	

	//--- Instantiating from a Monitoring Job Directory
	
	public MonitoringJobProperties(File monitoringJobDirectory) throws IOException {
		// monitoringJobDirectory e.g. "monitoringjob01" OR "group01/group02/monitoringjob03"
		this.monitoringJobDirectory = monitoringJobDirectory;
		// The directory is not checked to exist; a missing directory just means the file is not
		// found below.
		monitoringJobPropertyFile = new File(monitoringJobDirectory.getPath()
				+ File.separator + MONITORING_JOB_PROPERTIES_FILE_NAME);
		// FileReader decodes with the platform default charset, and FileWriter in writeFile uses
		// the same default.
		if (monitoringJobPropertyFile.exists() == true) {
			FileReader fr = null;
			try {
				fr = new FileReader(monitoringJobPropertyFile);
				monitoringJobProperties = new Properties();
				monitoringJobProperties.load(fr);
			}
			finally {
				// Closes the reader even when load throws, and the IOException still reaches the
				// caller.
				if (fr != null) fr.close();
			}
			fileExists = true;
		}
		else {
			// No .monitoringjob.properties file found: we just create an empty object which we fill later
			monitoringJobProperties = new Properties();
			fileExists = false;
		}
		// These defaults are put straight into the Properties object, skipping checkValidValue,
		// and only when the key is absent, so a stored empty value is kept.
		if (monitoringJobProperties.containsKey(KEY_JOB_EXECUTION_ORDER) == false) {
			monitoringJobProperties.setProperty(KEY_JOB_EXECUTION_ORDER, "1");
		}
		if (monitoringJobProperties.containsKey(KEY_TRIGGER_ALERTS_NUM_AGENTS_MEASURED_WARNINGS_AND_ERRORS) == false) {
			monitoringJobProperties.setProperty(KEY_TRIGGER_ALERTS_NUM_AGENTS_MEASURED_WARNINGS_AND_ERRORS, "-1");
		}
	}
	
	/**
	 * Leaves the directory and property file null and fileExists false; every whitelisted key ends
	 * up present, a key absent from the JSON stored as "".
	 */
	public MonitoringJobProperties(JsonObject jsonObject) {
		monitoringJobProperties = new Properties();
		for (String key : validKeySet) {
			String value = jsonObject.getString(key, ""); 
			monitoringJobProperties.put(key, value);
		}
		// Unlike the file constructor, the test here is for "" because absent JSON keys were
		// stored as empty strings above.
		if ("".equals(monitoringJobProperties.getProperty(KEY_JOB_EXECUTION_ORDER))) {
			monitoringJobProperties.setProperty(KEY_JOB_EXECUTION_ORDER, "1");
		}
		if ("".equals(monitoringJobProperties.getProperty(KEY_TRIGGER_ALERTS_NUM_AGENTS_MEASURED_WARNINGS_AND_ERRORS))) {
			monitoringJobProperties.setProperty(KEY_TRIGGER_ALERTS_NUM_AGENTS_MEASURED_WARNINGS_AND_ERRORS, "-1");
		}
	}
	
	//--- GETTER METHODS
	
	public File getMonitoringJobDirectory() {
		return monitoringJobDirectory;
	}
	
	public boolean fileExists() {
		return fileExists;
	}

	public File getMonitoringJobPropertyFile() {
		return monitoringJobPropertyFile;
	}
	
	public boolean containsKey(String key) throws IllegalArgumentException {
		checkValidKey(key);
		return monitoringJobProperties.containsKey(key);
	}

	public String getProperty(String key) throws IllegalArgumentException {
		checkValidKey(key);
		return monitoringJobProperties.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) throws IllegalArgumentException {
		checkValidKey(key);
		return monitoringJobProperties.getProperty(key, defaultValue);
	}

	/**
	 * Any present value other than "true" in any letter case, including "", yields false rather
	 * than the default.
	 */
	public boolean getPropertyAsBoolean(String key, boolean defaultValue) throws IllegalArgumentException {
		checkValidKey(key);
		String p = monitoringJobProperties.getProperty(key);
		if (p == null) return defaultValue;
		return Boolean.valueOf(p);
	}

	/**
	 * The default is used only for a missing key; an empty value, such as the JSON constructor
	 * stores, makes Integer.valueOf throw NumberFormatException.
	 */
	public int getPropertyAsInt(String key, int defaultValue) throws IllegalArgumentException, NumberFormatException {
		checkValidKey(key);
		String p = monitoringJobProperties.getProperty(key);
		if (p == null) return defaultValue;
		return Integer.valueOf(p);
	}

	public long getPropertyAsLong(String key, long defaultValue) throws IllegalArgumentException, NumberFormatException {
		checkValidKey(key);
		String p = monitoringJobProperties.getProperty(key);
		if (p == null) return defaultValue;
		return Long.valueOf(p);
	}

	//--- SETTER METHODS 

	public void setProperty(String key, String value) throws IllegalArgumentException {
		checkValidKey(key);
		// Checked here because Properties.setProperty would reject null with a
		// NullPointerException rather than this exception.
		if (value == null) {
			throw new IllegalArgumentException ("Property value is null");
		}
		// Only the title and the boolean flag keys are checked; other values, including the
		// numeric ones, are stored unparsed.
		checkValidValue(key, value);
		monitoringJobProperties.setProperty(key, value);
	}
	
	public void removeProperty(String key) throws IllegalArgumentException {
		checkValidKey(key);
		monitoringJobProperties.remove(key);
	}
	
	//------------------

	public void writeFile() throws IOException {
		// Goes through setProperty, so the version key passes validation; the stamp stays in
		// memory even if the write then fails.
		setProperty(KEY_PRODUCT_VERSION, "4.8.66");
		try (FileWriter fw = new FileWriter(monitoringJobPropertyFile)) {
			// Properties.store adds a timestamp comment line under this header and escapes special
			// characters; keys come out in no fixed order.
			monitoringJobProperties.store(fw, "Monitoring Job Properties");
			fileExists = true;
		}
	}
	
	public void writeFile(File f) throws IOException {
		setProperty(KEY_PRODUCT_VERSION, "4.8.66");
		try (FileWriter fw = new FileWriter(f)) {
			monitoringJobProperties.store(fw, "Monitoring Job Properties");
			// Reached only after store succeeds, so a failed write leaves the old file reference
			// and flag as they were.
			monitoringJobPropertyFile = f;
			fileExists = true;
		}
	}

	public String writeToString() throws IOException {
		setProperty(KEY_PRODUCT_VERSION, "4.8.66");
		// Same content and header as the file writers, kept in memory; the returned text includes
		// the version stamp set above.
		try (CharArrayWriter charArrayWriter = new CharArrayWriter()) {
			monitoringJobProperties.store(charArrayWriter, "Monitoring Job Properties");
			return charArrayWriter.toString();
		}
	}

	/**
	 * Missing keys become "", so a round trip through the JSON constructor turns absent keys into
	 * empty ones and fills the two defaults again.
	 */
	public JsonObject getAsJsonObject() {
		JsonObject jsonObject = new JsonObject();
		for (String key : validKeySet) {
			String value = monitoringJobProperties.getProperty(key, "");
			jsonObject.add(key, value);
		}
		return jsonObject;
	}
	
	public void dumpToStdout() {
		System.out.println("--- vvv --- MonitoringJobProperties --- vvv ---");
		for (String key : validKeySet) {
			String value = monitoringJobProperties.getProperty(key, "");
			System.out.println(key + "=" + value);
		}		
		System.out.println("--- ^^^ --- MonitoringJobProperties --- ^^^ ---");
	}
	
	
	//--- PRIVATE METHODS


	//--- KEY VALIDATION

	private void checkValidKey(String key) throws IllegalArgumentException {
		// A null key also fails here, since the set holds no null, and is reported as an invalid
		// key.
		if (validKeySet.contains(key) == true) return;
		throw new IllegalArgumentException("Invalid monitoring job property key : \"" + key + "\"");
	}

	//--- VALUE VALIDATION

	private void checkValidValue(String key, String value) throws IllegalArgumentException {
		switch (key) {
		case KEY_MONITORING_JOB_TITLE:
			// Whitespace-only titles count as empty, e.g. "  " trims to length 0 and is refused.
			if (value.trim().length() == 0) {
				throw new IllegalArgumentException("Empty value for property key : \"" + key + "\"");
			}
			break;
		case KEY_JOB_EXECUTION_ENABLED:
		case KEY_AUTOMATIC_FILE_SYNC_ENABLED:
		case KEY_TESTJOB_DEBUG_EXECUTION:
		case KEY_TESTJOB_DEBUG_MEASURING:
		case KEY_PERFORMANCE_WARNING_ALERTS_ENABLED:
		case KEY_PERFORMANCE_ERROR_ALERTS_ENABLED:
			checkValidBooleanFlag(key, value);
			break;
		}
	}
	
	private void checkValidBooleanFlag(String key, String value) throws IllegalArgumentException {

		// Only the exact lowercase strings "true" and "false" pass, e.g. "True" or "yes" is
		// refused, although getPropertyAsBoolean would read "True" as true.
		HashSet<String> booleanSet = new HashSet<String>(Arrays.asList(new String[] { 
				String.valueOf(true), 
				String.valueOf(false)
		}));
		
		if (booleanSet.contains(value)) return;
		
		throw new IllegalArgumentException("Invalid value for property key : \"" + key + "\"");
	}
	
	//--- COMPARABLE
	
	@Override
	public int compareTo(MonitoringJobProperties compareMonitoringJobProperties) {
		// Orders by description ignoring case, with a missing description treated as "", so jobs
		// without one sort first.
		return this.getProperty(KEY_MONITORING_JOB_DESCRIPTION, "")
				.compareToIgnoreCase(compareMonitoringJobProperties.getProperty(KEY_MONITORING_JOB_DESCRIPTION, ""));
	}	

}
