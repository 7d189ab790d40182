/*
 * Identifies a resource file by project id, test plan id and file name, plus an optional type.
 * Every constructor validates the file name and throws IllegalArgumentException when the check
 * fails. Alongside these fixed fields it carries transient status data set by callers after
 * construction. toJsonObject includes that data only on request, and the JSON constructor never
 * reads it back.
 */
package com.galnemex.server.product;

import com.galnemex.server.utils.VerifyBasicInput;

import com.eclipsesource.json.JsonObject;

public class TestPropertiesReferencedResourceFile {

	private final long projectId;
	private final long testplanId;
	private final String fileName;
	private final String fileType;
	
	// -- Transient data --
	private boolean fileExists = false;
	private String projectName = "";
	private String testplanName = "";
	private int fileHash = -1;
	// ---
	
	public TestPropertiesReferencedResourceFile(long projectId, long testplanId, String fileName) {
		if (!VerifyBasicInput.verifyFileOrDirectoryName(fileName))
			throw new IllegalArgumentException("Invalid file name");
		this.projectId = projectId;
		this.testplanId = testplanId;
		this.fileName = fileName;
		this.fileType = "";                  // (no type)
	}
	
	public TestPropertiesReferencedResourceFile(long projectId, long testplanId, String fileName, String fileType) {
		if (!VerifyBasicInput.verifyFileOrDirectoryName(fileName))
			throw new IllegalArgumentException("Invalid file name");
		this.projectId = projectId;
		this.testplanId = testplanId;
		this.fileName = fileName;
		this.fileType = fileType;
	}
	
	/**
	 * Copies only the id, name and type fields; the transient fields here start at their defaults.
	 */
	public TestPropertiesReferencedResourceFile(TestplanPropertiesReferencedResourceFile testplanPropertiesReferencedResourceFile) {
		if (!VerifyBasicInput.verifyFileOrDirectoryName(testplanPropertiesReferencedResourceFile.getFileName()))
			throw new IllegalArgumentException("Invalid file name");
		this.projectId = testplanPropertiesReferencedResourceFile.getProjectId();
		this.testplanId = testplanPropertiesReferencedResourceFile.getTestplanId();
		this.fileName = testplanPropertiesReferencedResourceFile.getFileName();
		this.fileType = testplanPropertiesReferencedResourceFile.getFileType();
	}
	
	/**
	 * Missing ids default to -1 and a missing type to "". A missing file name reads as "" and then
	 * goes through the same name check as any other. Transient members in the JSON are ignored.
	 */
	public TestPropertiesReferencedResourceFile(JsonObject o) {
		projectId = o.getLong("projectId", -1);
		testplanId = o.getLong("testplanId", -1);
		fileName = o.getString("fileName", "");
		fileType = o.getString("fileType", "");
		if (!VerifyBasicInput.verifyFileOrDirectoryName(fileName))
			throw new IllegalArgumentException("Invalid file name");
	}
	
	public long getProjectId() {
		return projectId;
	}
	
	public long getTestplanId() {
		return testplanId;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public String getFileType() {
		return fileType;
	}
	
	// -- Transient data --
	
	public boolean isTransientFileExists() {
		return fileExists;
	}
	
	public void setTransientFileExists(boolean fileExists) {
		this.fileExists = fileExists;
	}
	
	public String getTransientProjectName() {
		return projectName;
	}
	
	/**
	 * A null name is stored as "", so the getter never returns null.
	 */
	public void setTransientProjectName(String projectName) {
		if (projectName == null)
				projectName = "";
		this.projectName = projectName;
	}
	
	public String getTransientTestplanName() {
		return testplanName;
	}
	
	/**
	 * Same null handling as the project name, so this getter never returns null either.
	 */
	public void setTransientTestplanName(String testplanName) {
		if (testplanName == null)
				testplanName = "";
		this.testplanName = testplanName;
	}
	
	public int getTransientFileHash() {
		return fileHash;
	}
	
	public void setTransientFileHash(int fileHash) {
		this.fileHash = fileHash;
	}
	
	// ---

	public JsonObject toJsonObject(boolean includeTransientData) {
		JsonObject o = new JsonObject();
		o.add("projectId", projectId);
		o.add("testplanId", testplanId);
		o.add("fileName", fileName);
		o.add("fileType", fileType);
		if (includeTransientData) {
			o.add("fileExists", fileExists);
			o.add("projectName", projectName);
			o.add("testplanName", testplanName);
			o.add("fileHash", fileHash);
		}
		return o;
	}
	
}
