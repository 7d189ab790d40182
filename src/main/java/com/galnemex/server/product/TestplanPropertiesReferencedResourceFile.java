package com.galnemex.server.product;

/**
 * A file referenced by a testplan, identified by project id, testplan id and file name, with an
 * optional file type ("" means no type). A TestPropertiesReferencedResourceFile can be made from
 * it.
 */
public class TestplanPropertiesReferencedResourceFile {
	private final long projectId;
	private final long testplanId;
	private final String fileName;
	private final String fileType;

	/**
	 * Values are stored unchecked, so null is not rejected. Pass "" for no file type. The object
	 * is immutable.
	 */
	public TestplanPropertiesReferencedResourceFile(long projectId, long testplanId, String fileName, String fileType) {
		this.projectId = projectId;
		this.testplanId = testplanId;
		this.fileName = fileName;
		this.fileType = fileType;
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
}
