/*
 * Keeps the settings of one test in a .test.properties file inside its directory, loading it on
 * construction and writing it back through writeFile. Every access goes through a fixed key
 * whitelist, and setProperty also checks script types and script file names before storing. Some
 * values are stored as encoded text: the executing script resource list as colon-joined names, the
 * referenced resource files as a JSON array, and the config object as JSON. Static helpers sort
 * lists of instances, hash their content into a fingerprint, and decide whether an existing test
 * matches new definition data.
 */
package com.galnemex.server.product;

import com.galnemex.server.utils.VerifyBasicInput;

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
import java.util.StringTokenizer;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Instances compare by visible test name, ignoring case; sortByTestId gives an ordering by numeric
 * test id instead.
 */
public class TestProperties implements Comparable<TestProperties> {

	public final static String TEST_PROPERTIES_FILE_NAME = ".test.properties";
	public final static String TEST_PROPERTIES_JSON_CONFIG_FILE_NAME = ".testconfig.json";
	
	public final static String SCRIPT_TYPE_POWERSHELL_CORE_6 = "PowerShellCore6";
	public final static String SCRIPT_TYPE_OPENJDK_8_CLASS = "OpenJDK8Class";
	public final static String SCRIPT_TYPE_OPENJDK_8_JAR = "OpenJDK8Jar";
	public final static String SCRIPT_TYPE_OPENJDK_11_CLASS = "OpenJDK11Class";
	public final static String SCRIPT_TYPE_OPENJDK_11_JAR = "OpenJDK11Jar";
	public final static String SCRIPT_TYPE_BASH_SHELL = "BashShell";
	public final static String SCRIPT_TYPE_JUNIT_4 = "JUnit4";
	public final static String SCRIPT_TYPE_SELENIUM_4_BY_JUNIT_4 = "Selenium4byJUnit4";
	public final static String SCRIPT_TYPE_JAVASCRIPT_RHINO = "JavaScriptRhino";
	/**
	 * Whitelist checked by isValidScriptType, and so by setProperty for the script type key;
	 * scriptTypeToVisibleText needs a matching case for each entry or it returns "???".
	 */
	public final static HashSet<String> validScriptTypeSet = new HashSet<String>(Arrays.asList(SCRIPT_TYPE_POWERSHELL_CORE_6,
													                                           SCRIPT_TYPE_OPENJDK_8_CLASS,
													                                           SCRIPT_TYPE_OPENJDK_8_JAR,
													                                           SCRIPT_TYPE_OPENJDK_11_CLASS,
													                                           SCRIPT_TYPE_OPENJDK_11_JAR,
													                                           SCRIPT_TYPE_BASH_SHELL,
													                                           SCRIPT_TYPE_JUNIT_4,
													                                           SCRIPT_TYPE_SELENIUM_4_BY_JUNIT_4,
													                                           SCRIPT_TYPE_JAVASCRIPT_RHINO));
	
	public final static String KEY_PRODUCT_VERSION = "productVersion";
	public final static String KEY_TEST_ID = "testId";
	public final static String KEY_CREATE_TIME_STAMP = "createTimeStamp";
	public final static String KEY_DEFINED_FORM_PROJECT_ID = "definedFromProjectId";
	public final static String KEY_DEFINED_FORM_TESTPLAN_ID = "definedFromTestplanId";
	public final static String KEY_VISIBLE_TEST_NAME = "visibleTestName";
	public final static String KEY_TEST_DESCRIPTION = "testDescription";
	public final static String KEY_SCRIPT_TYPE = "scriptType";
	public final static String KEY_EXECUTING_SCRIPT = "executingScript";
	public final static String KEY_EXECUTING_SCRIPT_RESOURCE_FILE_LIST = "executingScriptResourceFileList";
	/**
	 * The same separator is used both to join and to split the resource file list, so a file name
	 * containing it would come back as two entries on read.
	 */
	public final static String EXECUTING_SCRIPT_RESOURCE_FILE_SEPARATOR = ":";
	public final static String KEY_REFERENCED_RESOURCE_FILES_LIST = "referencedResourceFilesList";
	public final static String KEY_JSON_CONFIG_OBJECT = "jsonConfigObject";
	
	/**
	 * Every public accessor rejects keys outside this set. Because it is a HashSet,
	 * getAsJsonObject and the dump methods visit keys in hash order, not in declaration order.
	 */
	private final static HashSet<String> validKeySet = new HashSet<String>(Arrays.asList(KEY_PRODUCT_VERSION,
																	                     KEY_TEST_ID,
											   										    	 KEY_CREATE_TIME_STAMP,
																 	                     KEY_DEFINED_FORM_PROJECT_ID,
										   											    	 KEY_DEFINED_FORM_TESTPLAN_ID,
									   											    	     KEY_VISIBLE_TEST_NAME,
										   											    	 KEY_TEST_DESCRIPTION,
										   											    	 KEY_SCRIPT_TYPE,
																	                     KEY_EXECUTING_SCRIPT,
																	                     KEY_EXECUTING_SCRIPT_RESOURCE_FILE_LIST,
																	                     KEY_REFERENCED_RESOURCE_FILES_LIST,
																	                     KEY_JSON_CONFIG_OBJECT));
	
	private File testDirectory;
	private File testPropertyFile;
	/**
	 * True when the file was present at construction or after a successful writeFile; it is not
	 * rechecked against the disk afterwards.
	 */
	private boolean fileExists = false;
	private Properties testProperties = null;
	
	/**
	 * Loads the file when it exists, otherwise starts empty so callers can fill in values and call
	 * writeFile to create it. A read failure propagates as IOException, and the finally block
	 * closes the reader either way.
	 */
	public TestProperties(File testDirectory) throws IOException {
		this.testDirectory = testDirectory;
		// The path is the directory path joined with the fixed file name; the directory itself is
		// not checked to exist here.
		this.testPropertyFile = new File(testDirectory.getPath() + File.separator + TEST_PROPERTIES_FILE_NAME);
		// Create test property object
		if (testPropertyFile.exists()) {
			FileReader fr = null;
			try {
				fr = new FileReader(testPropertyFile);
				testProperties = new Properties();
				testProperties.load(fr);
			}
			finally {
				if (fr != null)
					fr.close();
			}
			fileExists = true;
		}
		else {
			testProperties = new Properties();
			fileExists = false;
		}
	}
	
	public File getTestDirectory() {
		return testDirectory;
	}
	
	public boolean fileExists() {
		return fileExists;
	}
	
	public File getTestPropertyFile() {
		return testPropertyFile;
	}
	
	public boolean containsKey(String key) throws IllegalArgumentException {
		checkValidKey(key);
		return testProperties.containsKey(key);
	}
	
	public String getProperty(String key) throws IllegalArgumentException {
		checkValidKey(key);
		return testProperties.getProperty(key);
	}
	
	public String getProperty(String key, String defaultValue) throws IllegalArgumentException {
		checkValidKey(key);
		return testProperties.getProperty(key, defaultValue);
	}
	
	/**
	 * A missing key yields the default, but a stored value that is not a decimal int, including
	 * one with stray spaces, throws NumberFormatException rather than falling back.
	 */
	public int getPropertyAsInt(String key, int defaultValue) throws IllegalArgumentException, NumberFormatException {
		checkValidKey(key);
		String p = testProperties.getProperty(key);
		if (p == null)
			return defaultValue;
		return Integer.valueOf(p);
	}
	
	public long getPropertyAsLong(String key, long defaultValue) throws IllegalArgumentException, NumberFormatException {
		checkValidKey(key);
		String p = testProperties.getProperty(key);
		if (p == null)
			return defaultValue;
		return Long.valueOf(p);
	}
	
	/**
	 * Splits on the separator, trims each part and drops blank ones, then validates and sorts
	 * ignoring case; for example, stored " b.txt:A.txt::" gives [A.txt, b.txt]. Duplicates already
	 * in the stored text are kept. One invalid name makes the whole call throw.
	 */
	public List<String> getExecutingScriptResourceFileList() {
		String allResourceFiles = getProperty(KEY_EXECUTING_SCRIPT_RESOURCE_FILE_LIST, "");
		ArrayList<String> resultList = new ArrayList<>();
		StringTokenizer strtok = new StringTokenizer(allResourceFiles, EXECUTING_SCRIPT_RESOURCE_FILE_SEPARATOR);
		while (strtok.hasMoreTokens()) {
			String token = strtok.nextToken().trim();
			if (token.length() > 0) {
				// Check file name
				if (!VerifyBasicInput.verifyFileOrDirectoryName(token))
					throw new IllegalArgumentException("Illegal file name: "+token);
				resultList.add(token);
			}
		}
		resultList.sort(String.CASE_INSENSITIVE_ORDER);
		return resultList;
	}
	
	/**
	 * Removes exact duplicates through a set, sorts ignoring case, validates and joins with the
	 * separator; for example, [b, a, b] is stored as "a:b" and an empty list as "". Names are
	 * checked while the string is built, so an invalid name throws before anything is stored.
	 */
	public void setExecutingScriptResourceFileList(List<String> resourceFileList) {
		HashSet<String> resourceFileSet = new HashSet<>(resourceFileList);
		ArrayList<String> arrayList = new ArrayList<>(resourceFileSet);
		arrayList.sort(String.CASE_INSENSITIVE_ORDER);
		StringBuilder sb = new StringBuilder();
		for (String resourceFile : arrayList) {
			// Check file name
			if (!VerifyBasicInput.verifyFileOrDirectoryName(resourceFile))
				throw new IllegalArgumentException("Illegal file name: "+resourceFile);
			if (sb.length() > 0)
				sb.append(EXECUTING_SCRIPT_RESOURCE_FILE_SEPARATOR);
			sb.append(resourceFile);
		}
		setProperty(KEY_EXECUTING_SCRIPT_RESOURCE_FILE_LIST, sb.toString());
	}
	
	/**
	 * Writes straight into the properties, bypassing setProperty, and serializes each entry
	 * without its transient fields, so existence flags, names and hashes are not persisted.
	 */
	public void setPropertyReferencedResourceFilesList(List<TestPropertiesReferencedResourceFile> referencedResourceFilesList) {
	    JsonArray jsonArray = new JsonArray();
	    for (TestPropertiesReferencedResourceFile referencedResourceFile : referencedResourceFilesList)
	    	jsonArray.add(referencedResourceFile.toJsonObject(false));
	    testProperties.setProperty(KEY_REFERENCED_RESOURCE_FILES_LIST, jsonArray.toString());
	}
	
	/**
	 * An absent key reads as an empty array. Each element must be a JSON object, and the entry
	 * constructor re-validates its file name, so one bad stored entry makes the whole read throw.
	 */
	public List<TestPropertiesReferencedResourceFile> getPropertyReferencedResourceFilesList() {
		ArrayList<TestPropertiesReferencedResourceFile> resultList = new ArrayList<>();
		String jsonInput = testProperties.getProperty(KEY_REFERENCED_RESOURCE_FILES_LIST, "[]");
	    JsonArray jsonArray = Json.parse(jsonInput).asArray();
	    for (JsonValue jsonValue : jsonArray) {
	    	JsonObject jsonObject = jsonValue.asObject();
	    	TestPropertiesReferencedResourceFile referencedResourceFile = new TestPropertiesReferencedResourceFile(jsonObject);
	    	resultList.add(referencedResourceFile);
	    }
		return resultList;
	}
	
	/**
	 * Stored as compact JSON text; getPropertyJsonConfigObject reads an absent key as an empty
	 * object.
	 */
	public void setPropertyJsonConfigObject(JsonObject jsonConfigObject) {
	    testProperties.setProperty(KEY_JSON_CONFIG_OBJECT, jsonConfigObject.toString());
	}
	
	public JsonObject getPropertyJsonConfigObject() {
	    String jsonConfigObjectStr = testProperties.getProperty(KEY_JSON_CONFIG_OBJECT, "{}");
	    return Json.parse(jsonConfigObjectStr).asObject();
	}
	
	/**
	 * Checks run in order: key, then null value, then key-specific rules. Nothing is stored if any
	 * of them fails. Values for other keys, including ids and timestamps, are stored without
	 * format checks, so the numeric getters may throw later.
	 */
	public void setProperty(String key, String value) throws IllegalArgumentException {
		checkValidKey(key);
		if (value == null)
			throw new IllegalArgumentException("Property value is null");
		if (key.compareTo(KEY_SCRIPT_TYPE) == 0) 
			checkValidScriptType(value);
		if (key.compareTo(KEY_EXECUTING_SCRIPT) == 0)
			checkValidExecutingScript(value);
		testProperties.setProperty(key, value);
	}
	
	/**
	 * Stamps the product version on each write, so the file on disk carries that fixed value
	 * rather than the one it was loaded with. The whole file is overwritten. Properties.store adds
	 * the comment line and a timestamp comment, and writes keys in no fixed order.
	 */
	public void writeFile() throws IOException {
		// (Set property product version)
		setProperty(KEY_PRODUCT_VERSION, "4.8.66");
		FileWriter fw = null;
		try {
			fw = new FileWriter(testPropertyFile);
			testProperties.store(fw, "Test Properties");
			// Set only after store returns, so a failing write leaves the flag unchanged.
			fileExists = true;
		}
		finally {
			if (fw != null)
				fw.close();
		}
	}
	
	/**
	 * Builds a JSON view of every whitelisted key. The two JSON-encoded keys are parsed into a
	 * real array and object, and every other key becomes a string, with "" standing for an absent
	 * value. Malformed stored JSON makes this throw.
	 */
	public JsonObject getAsJsonObject() {
		JsonObject jsonObject = new JsonObject();
		for (String key : validKeySet) {
			if (key.compareTo(KEY_REFERENCED_RESOURCE_FILES_LIST) == 0) {
				String jsonInput = testProperties.getProperty(KEY_REFERENCED_RESOURCE_FILES_LIST, "[]");
			    JsonArray jsonArray = Json.parse(jsonInput).asArray();
			    jsonObject.add(key, jsonArray);
			}
			else if (key.compareTo(KEY_JSON_CONFIG_OBJECT) == 0) {
				String jsonInput = testProperties.getProperty(KEY_JSON_CONFIG_OBJECT, "{}");
				JsonObject o = Json.parse(jsonInput).asObject();
			    jsonObject.add(key, o);
			}
			else {
				String value = testProperties.getProperty(key, "");
				jsonObject.add(key, value);
			}
		}
		return jsonObject;
	}
	
	/**
	 * A null argument returns false, since the set holds no null.
	 */
	public static boolean isValidScriptType(String scriptType) {
		return validScriptTypeSet.contains(scriptType);
	}
	
	/**
	 * Unknown types map to "???"; a null argument throws NullPointerException because a switch on
	 * a String dereferences it.
	 */
	public static String scriptTypeToVisibleText(String scriptType) {
		switch (scriptType) {
			case SCRIPT_TYPE_POWERSHELL_CORE_6:
				return "PowerShell Core 6";
			case SCRIPT_TYPE_OPENJDK_8_CLASS:
				return "OpenJDK 8 Class";
			case SCRIPT_TYPE_OPENJDK_8_JAR:
				return "OpenJDK 8 JAR";
			case SCRIPT_TYPE_OPENJDK_11_CLASS:
				return "OpenJDK 11 Class";
			case SCRIPT_TYPE_OPENJDK_11_JAR:
				return "OpenJDK 11 JAR";
			case SCRIPT_TYPE_BASH_SHELL:
				return "Bash Shell";
			case SCRIPT_TYPE_JUNIT_4:
				return "JUnit 4";
			case SCRIPT_TYPE_SELENIUM_4_BY_JUNIT_4:
				return "Selenium 4 by JUnit 4";
			case SCRIPT_TYPE_JAVASCRIPT_RHINO:
				return "JavaScript Rhino";
			default:
				return "???";
		}
	}
	
	/**
	 * Prints in the key set's hash order; absent values print as nothing after the equals sign.
	 */
	public void dumpToStdout() {
		System.out.println("--- vvv --- TestProperties --- vvv ---");
		for (String key : validKeySet) {
			String value = testProperties.getProperty(key, "");
			System.out.println(key + "=" + value);
		}
		System.out.println("--- ^^^ --- TestProperties --- ^^^ ---");
	}
	
	/**
	 * Produces the same lines as dumpToStdout, marker lines included, but collects them for the
	 * caller instead of printing them.
	 */
	public ArrayList<String> dumpToArrayList() {
		ArrayList<String> resultList = new ArrayList<>();
		resultList.add("--- vvv --- TestProperties --- vvv ---");
		for (String key : validKeySet) {
			String value = testProperties.getProperty(key, "");
			resultList.add(key + "=" + value);
		}
		resultList.add("--- ^^^ --- TestProperties --- ^^^ ---");
		return resultList;
	}
	
	private static void checkValidScriptType(String scriptType) {
		if (isValidScriptType(scriptType))
			return;
		throw new IllegalArgumentException("Invalid script type : \"" + scriptType + "\"");
	}
	
	private static void checkValidExecutingScript(String executingScript) {
		if (!VerifyBasicInput.verifyFileOrDirectoryName(executingScript))
			throw new IllegalArgumentException("Illegal executing script: "+executingScript);
	}
	
	/**
	 * A null key is also rejected here, since a HashSet of these constants never contains null.
	 */
	private void checkValidKey(String key) throws IllegalArgumentException {
		if (validKeySet.contains(key))
			return;
		throw new IllegalArgumentException("Invalid test property key : \"" + key + "\"");
	}
	
	// == Comparable
	
	@Override
	public int compareTo(TestProperties compareTestProperties) {
		// Absent names compare as "", so unnamed tests sort before named ones.
		return this.getProperty(KEY_VISIBLE_TEST_NAME, "").compareToIgnoreCase(compareTestProperties.getProperty(KEY_VISIBLE_TEST_NAME, ""));
	}
	
	/**
	 * A missing test id reads as -1, which puts it ahead of any non-negative id in ascending
	 * order; a non-numeric id throws NumberFormatException out of the sort. reverseOrder swaps the
	 * operands rather than negating the result.
	 */
	public static void sortByTestId(List<TestProperties> testPropertiesList, boolean reverseOrder) {
		testPropertiesList.sort(new Comparator<TestProperties>() {
			@Override
			public int compare(TestProperties testProperties1, TestProperties testProperties2) {
				if (reverseOrder)
					return Long.compare(testProperties2.getPropertyAsLong(KEY_TEST_ID, -1), testProperties1.getPropertyAsLong(KEY_TEST_ID, -1));
				else
					return Long.compare(testProperties1.getPropertyAsLong(KEY_TEST_ID, -1), testProperties2.getPropertyAsLong(KEY_TEST_ID, -1));
			}
		});
	}
	
	/**
	 * Same ordering as compareTo, offered as a one-call sort.
	 */
	public static void sortByVisibleTestName(List<TestProperties> testPropertiesList) {
		testPropertiesList.sort((a, b) -> a.getProperty(KEY_VISIBLE_TEST_NAME, "").compareToIgnoreCase(b.getProperty(KEY_VISIBLE_TEST_NAME, "")));
	}
	
	/**
	 * Hashes with SHA-256 a JSON object built in a fixed member order, so equal content gives an
	 * equal hex digest. Ids are read as numbers, so a missing id and "-1" hash alike. The config
	 * object is added only when its stored text is non-empty, so an absent value and an empty one
	 * give the same digest. The referenced file list goes in as raw stored text, not reparsed, so
	 * equal JSON in a different layout hashes differently.
	 */
	public static String getFingerprint(TestProperties testProperties) {
		// NOTE: 
		// - Do NOT include:  KEY_PRODUCT_VERSION,
		//                    KEY_CREATE_TIME_STAMP
		JsonObject o = new JsonObject();
		o.add(KEY_TEST_ID, testProperties.getPropertyAsLong(KEY_TEST_ID, -1));
		o.add(KEY_DEFINED_FORM_PROJECT_ID, testProperties.getPropertyAsLong(KEY_DEFINED_FORM_PROJECT_ID, -1));
		o.add(KEY_DEFINED_FORM_TESTPLAN_ID, testProperties.getPropertyAsLong(KEY_DEFINED_FORM_TESTPLAN_ID, -1));
		o.add(KEY_VISIBLE_TEST_NAME, testProperties.getProperty(KEY_VISIBLE_TEST_NAME, ""));
		o.add(KEY_TEST_DESCRIPTION, testProperties.getProperty(KEY_TEST_DESCRIPTION, ""));
		o.add(KEY_SCRIPT_TYPE, testProperties.getProperty(KEY_SCRIPT_TYPE, ""));
		o.add(KEY_EXECUTING_SCRIPT, testProperties.getProperty(KEY_EXECUTING_SCRIPT, ""));
		o.add(KEY_EXECUTING_SCRIPT_RESOURCE_FILE_LIST, testProperties.getProperty(KEY_EXECUTING_SCRIPT_RESOURCE_FILE_LIST, ""));
		o.add(KEY_REFERENCED_RESOURCE_FILES_LIST, testProperties.getProperty(KEY_REFERENCED_RESOURCE_FILES_LIST, ""));
		if (testProperties.getProperty(KEY_JSON_CONFIG_OBJECT, "").length() > 0) {
			o.add(KEY_JSON_CONFIG_OBJECT, testProperties.getProperty(KEY_JSON_CONFIG_OBJECT, ""));
		}
		return DigestUtils.sha256Hex(o.toString());
	}
	
	/**
	 * Matches when the name is equal ignoring case, both ids are equal (missing ones read as -1),
	 * and script type and executing script are exactly equal, case included. The name, script type
	 * and executing script arguments must not be null.
	 */
	public static boolean isUpdatableTest(TestProperties testProperties, String visibleTestName, long projectId, long testplanId, String scriptType, String executingScript) {
		String existingTestVisibleTestName = testProperties.getProperty(KEY_VISIBLE_TEST_NAME, "");
		long existingTestProjectId = testProperties.getPropertyAsLong(KEY_DEFINED_FORM_PROJECT_ID, -1);
		long existingTestTestplanId = testProperties.getPropertyAsLong(KEY_DEFINED_FORM_TESTPLAN_ID, -1);
		String existingTestScriptType = testProperties.getProperty(KEY_SCRIPT_TYPE, "");
		String existingTestExecutingScript = testProperties.getProperty(KEY_EXECUTING_SCRIPT, "");
		return visibleTestName.equalsIgnoreCase(existingTestVisibleTestName) && projectId == existingTestProjectId && testplanId == existingTestTestplanId && scriptType.compareTo(existingTestScriptType) == 0 && executingScript.compareTo(existingTestExecutingScript) == 0;
	}
	
	/**
	 * An absent script type reads as "" and so never matches.
	 */
	public boolean isJavaScriptRhinoTest() {
		return testProperties.getProperty(KEY_SCRIPT_TYPE, "").compareTo(TestProperties.SCRIPT_TYPE_JAVASCRIPT_RHINO) == 0;
	}
}
