/*
 * Lays out the cluster controller's state as a directory tree on disk. A configured internal data
 * directory holds a job-id counter file, and a configured users root holds
 * User_<id>/ClusterJobs/ClusterJob_<id>. Each job directory holds its testjob properties file, a
 * Test_<testId> subdirectory, an out directory and a Cluster/ClusterMember_<id> tree with
 * JobSpecificTestFiles and out. Every path method builds on the method for its parent directory,
 * and several getters create a missing directory with a single mkdir, so parents are always
 * created from the top down. For the Cluster, member and member subdirectories, the create methods
 * fail if the directory already exists and the get methods fail if it is missing, so each create
 * call has to come before its get. Listing methods filter entries by name prefix, sort them and
 * parse ids from the text after the underscore.
 */
package com.galnemex.measuringagent.clustercontroller;

import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestjobProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class ClusterControllerDataLib {
	/**
	 * All members are static, and the private constructor blocks instantiation from outside the
	 * class.
	 */
	private ClusterControllerDataLib() {
	}
	// counter file in the cluster controller's internal data directory
	private static final String REMOTE_CLUSTER_JOB_COUNTER_FILE_NAME = "remoteClusterJobCounter.dat";


	/**
	 * Resolves the ClusterControllerInternalDataDirectory property and creates that directory on
	 * first use; repeat calls return the same path without touching the disk.
	 */
	public static File getInternalDataDirectory(Properties clusterControllerProperties) throws IOException {
		File internalDataDirectory = new File(clusterControllerProperties.getProperty("ClusterControllerInternalDataDirectory", null));
		if (!internalDataDirectory.exists()) {
			// mkdir creates only the last path element, so the parent of the configured directory
			// must already exist or this throws IOException.
			if (!internalDataDirectory.mkdir()) {
				throw new IOException("Failed to create directory " + internalDataDirectory.getPath());
			}
		}
		return internalDataDirectory;
	}


	/**
	 * Returns the next job id from a persistent counter: a missing counter file is first written
	 * with 0, then the stored value is read, incremented and written back. Example: on a fresh
	 * directory the file goes 0 -> 1 and the call returns 1; the next call reads 1, stores 2 and
	 * returns 2.
	 */
	public static long generateNewRemoteClusterJobId(Properties clusterControllerProperties) throws IOException {
		File remoteClusterJobCounterFile = new File(getInternalDataDirectory(clusterControllerProperties).getPath()
				+ File.separator + REMOTE_CLUSTER_JOB_COUNTER_FILE_NAME);
		long currentCounter = 0;
		// ensure synchronized usage of remote cluster job counter file !
		synchronized (REMOTE_CLUSTER_JOB_COUNTER_FILE_NAME) {
			// Seeding with 0 here lets the read below always find a line, so the first id handed
			// out is 1.
			if (!remoteClusterJobCounterFile.exists()) {
				PrintWriter pw = null;
				try {
					pw = new PrintWriter(new FileWriter(remoteClusterJobCounterFile));
					pw.println(currentCounter);
				}
				finally {
					if (pw != null) {
						pw.close();
					}
				}
			}
			BufferedReader br = null;
			PrintWriter pw = null;
			try {
				br = new BufferedReader(new FileReader(remoteClusterJobCounterFile));
				String counterLine = br.readLine();
				// The counter must be the first line; a blank or non-numeric first line makes
				// parseLong throw NumberFormatException, and the file is left unchanged.
				currentCounter = Long.parseLong(counterLine);
				++currentCounter;
				// The reader is closed and nulled before the file is reopened for writing, so the
				// finally block does not close it a second time.
				br.close();
				br = null;
				// append=false truncates the file, so it always holds exactly one line with the
				// latest counter.
				pw = new PrintWriter(new FileWriter(remoteClusterJobCounterFile, false));
				pw.println(currentCounter);
			}
			finally {
				if (br != null) {
					br.close();
				}
				if (pw != null) {
					pw.close();
				}
			}
		}
		return currentCounter;
	}


	/**
	 * Prefix of per-user directory names under the users root; the listing below filters on it and
	 * the id parser splits on its underscore.
	 */
	public static final String USER_ROOT_DIR_PREFIX = "User_";

	/**
	 * Same lazy create-on-first-use as the internal data directory, but a failed mkdir is reported
	 * as an unchecked RuntimeException instead of an IOException.
	 */
	public static File getAllUsersDataRootDirectory(Properties clusterControllerProperties) {
		File allUsersDataRootDirectory = new File(clusterControllerProperties.getProperty("ClusterControllerUsersDataRootDirectory", null));
		if (!allUsersDataRootDirectory.exists()) {
			if (!allUsersDataRootDirectory.mkdir()) {
				throw new RuntimeException("Failed to create directory " + allUsersDataRootDirectory.getPath());
			}
		}
		return allUsersDataRootDirectory;
	}


	/**
	 * Returns the subdirectories of the users root whose names start with User_, sorted by File's
	 * natural path order; plain files and other names are skipped.
	 */
	public static File[] getAllUsersRootDirectories(Properties clusterControllerProperties) {
		File allUsersDataRootDirectory = getAllUsersDataRootDirectory(clusterControllerProperties);
		ArrayList<File> resultList = new ArrayList<File>();
		File[] directoryFiles = allUsersDataRootDirectory.listFiles();
		for (File directoryFile : directoryFiles) {
			if (directoryFile != null) {
				if (directoryFile.isDirectory()) {
					if (directoryFile.getName().startsWith(USER_ROOT_DIR_PREFIX)) {
						resultList.add(directoryFile);
					}
				}
			}
		}
		// sort all added directories
		Collections.sort(resultList);
		return resultList.toArray(new File[0]);
	}


	/**
	 * Negative ids are rejected before any path is built; for a valid id this creates both the
	 * users root and User_<userId> if they are missing.
	 */
	public static File getUserRootDirectory(Properties clusterControllerProperties, long userId) {
		if (userId < 0) {
			throw new IllegalArgumentException("Invalid user id = " + userId);
		}
		File userRootDirectory = new File(getAllUsersDataRootDirectory(clusterControllerProperties).getPath()
				+ File.separator + USER_ROOT_DIR_PREFIX + userId);
		if (!userRootDirectory.exists()) {
			if (!userRootDirectory.mkdir()) {
				throw new RuntimeException("Failed to create directory " + userRootDirectory.getPath());
			}
		}
		return userRootDirectory;
	}


	/**
	 * Turns each User_ directory name into its numeric id and returns the ids sorted numerically.
	 */
	public static Long[] getAllRemoteUserIds(Properties clusterControllerProperties) {
		File[] allUsersRootDirectories = getAllUsersRootDirectories(clusterControllerProperties);
		ArrayList<Long> resultList = new ArrayList<Long>();
		for (File userRootDirectory : allUsersRootDirectories) {
			// user root directories are named like ie. User_303003
			String[] nameTokens = userRootDirectory.getName().split("_");
			// Token [1] is the text between the first and second underscore, e.g. User_303003
			// gives 303003; a name such as User_abc makes Long.valueOf throw NumberFormatException
			// for the whole listing.
			Long remoteUserId = Long.valueOf(nameTokens[1]);
			resultList.add(remoteUserId);
		}
		// sort all user ids
		Collections.sort(resultList);
		return resultList.toArray(new Long[0]);
	}


	/**
	 * Because getUserRootDirectory creates the directory if it is missing, this can create an
	 * empty User_<id> directory just before deleting it.
	 */
	public static void deleteRecursivelyUserRootDirectory(Properties clusterControllerProperties, long userId) throws IOException {
		File userRootDirectory = getUserRootDirectory(clusterControllerProperties, userId);
		FileUtils.deleteDirectory(userRootDirectory);
	}


	public static final String USER_CLUSTER_JOBS_TOP_DIR_NAME = "ClusterJobs";

	/**
	 * Creates, as needed, the users root, User_<id> and its ClusterJobs directory, in that order
	 * through the nested calls.
	 */
	public static File getUserClusterJobsTopDirectory(Properties clusterControllerProperties, long userId) {
		File userClusterJobsTopDirectory = new File(getUserRootDirectory(clusterControllerProperties, userId).getPath()
				+ File.separator + USER_CLUSTER_JOBS_TOP_DIR_NAME);
		if (!userClusterJobsTopDirectory.exists()) {
			if (!userClusterJobsTopDirectory.mkdir()) {
				throw new RuntimeException("Failed to create directory " + userClusterJobsTopDirectory.getPath());
			}
		}
		return userClusterJobsTopDirectory;
	}


	/**
	 * Lists ClusterJob_ subdirectories of a user's ClusterJobs directory, sorted by path, creating
	 * the user directories first if they are missing.
	 */
	public static File[] getAllUserClusterJobsDirectories(Properties clusterControllerProperties, long userId) {
		File userClusterJobsTopDirectory = getUserClusterJobsTopDirectory(clusterControllerProperties, userId);
		ArrayList<File> resultList = new ArrayList<File>();
		File[] directoryFiles = userClusterJobsTopDirectory.listFiles();
		for (File directoryFile : directoryFiles) {
			if (directoryFile != null) {
				if (directoryFile.isDirectory()) {
					if (directoryFile.getName().startsWith("ClusterJob_")) {
						resultList.add(directoryFile);
					}
				}
			}
		}
		// sort all added directories
		Collections.sort(resultList);
		return resultList.toArray(new File[0]);
	}


	/**
	 * Parses the id after the underscore of each ClusterJob_ directory and returns the ids in
	 * numeric order; for example ClusterJob_303003 gives 303003, and a non-numeric suffix throws
	 * NumberFormatException.
	 */
	public static Long[] getAllUserRemoteTestjobIds(Properties clusterControllerProperties, long userId) {
		File[] userClusterJobsDirectories = getAllUserClusterJobsDirectories(clusterControllerProperties, userId);
		ArrayList<Long> resultList = new ArrayList<Long>();
		for (File userTestjobDirectory : userClusterJobsDirectories) {
			// user testjob directories are named like ie. ClusterJob_303003
			String[] nameTokens = userTestjobDirectory.getName().split("_");
			Long remoteTestjobId = Long.valueOf(nameTokens[1]);
			resultList.add(remoteTestjobId);
		}
		// sort all testjob ids
		Collections.sort(resultList);
		return resultList.toArray(new Long[0]);
	}


	/**
	 * Only builds the ClusterJob_<id> path and does not create it, although the user-level parent
	 * directories are created as a side effect.
	 */
	public static File getClusterJobDirectoryById(Properties clusterControllerProperties, long userId, long remoteClusterJobId) {
		return new File(getUserClusterJobsTopDirectory(clusterControllerProperties, userId).getPath()
				+ File.separator + "ClusterJob_" + remoteClusterJobId);
	}


	/**
	 * Same path as the Properties overload, taking the properties from the context.
	 */
	public static File getClusterJobDirectoryById(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId) {
		return new File(getUserClusterJobsTopDirectory(clusterControllerContext.getClusterControllerProperties(), userId).getPath()
				+ File.separator + "ClusterJob_" + remoteClusterJobId);
	}


	// creates a new user cluster job directory, fails if the directory already exists
	public static File createNewClusterJobDirectory(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId) {
		// mkdir fails when the directory already exists, which makes a reused job id an error
		// instead of mixing two jobs in one directory.
		File clusterJobDirectory = getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
		if (!clusterJobDirectory.mkdir()) {
			throw new RuntimeException("Failed to create directory " + clusterJobDirectory.getPath());
		}
		return clusterJobDirectory;
	}


	public static void deleteRecursivelyClusterJob(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId) throws IOException {
		File clusterJobDirectory = getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
		FileUtils.deleteDirectory(clusterJobDirectory);
	}


	/**
	 * Returns null, not an exception, when the job directory has no testjob properties file, so
	 * callers must check the result.
	 */
	public static TestjobProperties getClusterJobTestjobProperties(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId) throws IOException {
		File clusterJobDirectory = getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
		TestjobProperties testjobProperties = new TestjobProperties(clusterJobDirectory);
		if (testjobProperties.fileExists()) {
			return testjobProperties;
		}
		return null;
	}


	/**
	 * Also returns null when the member's properties file is missing, but throws IOException if
	 * the Cluster or ClusterMember_ directory itself does not exist.
	 */
	public static TestjobProperties getClusterMemberTestjobProperties(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId, long clusterMemberId)
			throws IOException {
		File clusterMemberDirectory = getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);
		TestjobProperties testjobProperties = new TestjobProperties(clusterMemberDirectory);
		if (testjobProperties.fileExists()) {
			return testjobProperties;
		}
		return null;
	}


	/**
	 * Collects the testjob properties of every ClusterJob_ directory in sorted path order,
	 * silently skipping directories without a properties file.
	 */
	public static TestjobProperties[] getAllTestjobsOfUser(ClusterControllerContext clusterControllerContext, long userId) throws IOException {
		ArrayList<TestjobProperties> resultList = new ArrayList<TestjobProperties>();
		File[] allUserClusterJobsDirectories = getAllUserClusterJobsDirectories(clusterControllerContext.getClusterControllerProperties(), userId);
		for (File clusterJobDirectory : allUserClusterJobsDirectories) {
			// try to get testjob properties
			TestjobProperties testjobProperties = new TestjobProperties(clusterJobDirectory);
			if (testjobProperties.fileExists()) {
				resultList.add(testjobProperties);
			}
		}
		return resultList.toArray(new TestjobProperties[0]);
	}


	// returns $basedir/ClusterJobs/ClusterJob_[clustertestjobId]/Test_[userTestId]
	public static File getClusterJobTestSubDirectory(TestjobProperties testjobProperties) throws IOException {
		// The subdirectory name depends on definedFromTestId, which is read from the properties
		// file, so that file must exist first.
		if (!testjobProperties.fileExists()) {
			throw new IOException("TestjobProperties file not exists");
		}
		File testjobDirectory = testjobProperties.getTestjobDirectory();
		// -1 acts as the "missing" marker, so a stored value of -1 is treated the same as an
		// absent property.
		long definedFromTestId = testjobProperties.getPropertyAsLong("definedFromTestId", -1);
		if (definedFromTestId == -1) {
			throw new IOException("File " + testjobProperties.getTestjobPropertyFile().getPath()
					+ " does not contain the property 'definedFromTestId'");
		}
		return new File(testjobDirectory.getPath() + File.separator + "Test_" + definedFromTestId);
	}


	// returns $basedir/ClusterJobs/ClusterJob_[clustertestjobId]/Test_[userTestId]
	public static File getClusterJobTestSubDirectory(Properties clusterControllerProperties, long userId, long remoteClusterJobId) throws IOException {
		// Resolves the job directory from the ids and expects its properties file to be present
		// already.
		File testjobDirectory = getClusterJobDirectoryById(clusterControllerProperties, userId, remoteClusterJobId);
		TestjobProperties testjobProperties = new TestjobProperties(testjobDirectory);
		if (!testjobProperties.fileExists()) {
			throw new IOException("File .testjob.properties does not exist in directory " + testjobDirectory.getPath());
		}
		long definedFromTestId = testjobProperties.getPropertyAsLong("definedFromTestId", -1);
		if (definedFromTestId == -1) {
			// Before failing, the parsed properties and the raw file lines are printed to stdout,
			// so the malformed file can be inspected from the console output.
			testjobProperties.dumpToStdout();
			System.out.println("--- vvv --- testjobProperties / remoteClusterJobId = " + remoteClusterJobId + " --- vvv ---");
			List<String> lines = FileUtils.readLines(testjobProperties.getTestjobPropertyFile(), StandardCharsets.UTF_8);
			for (String line : lines) {
				System.out.println(line);
			}
			System.out.println("--- ^^^ --- testjobProperties --- ^^^ ---");
			throw new IOException("File " + testjobProperties.getTestjobPropertyFile().getPath()
					+ " does not contain the property 'definedFromTestId'");
		}
		return new File(testjobDirectory.getPath() + File.separator + "Test_" + definedFromTestId);
	}


	// returns $basedir/ClusterJobs/ClusterJob_[clustertestjobId]/Test_[userTestId]
	public static File getClusterJobTestSubDirectory(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId) throws IOException {
		return getClusterJobTestSubDirectory(clusterControllerContext.getClusterControllerProperties(), userId, remoteClusterJobId);
	}


	// returns $basedir/ClusterJobs/ClusterJob_[clustertestjobId]/out
	public static File getClusterJobOutSubDirectory(TestjobProperties testjobProperties) throws IOException {
		// Unlike the ids-based overload, this one creates out whenever it is missing, after first
		// requiring the properties file to exist.
		if (!testjobProperties.fileExists()) {
			throw new IOException("TestjobProperties file not exists");
		}
		File clusterJobDirectory = testjobProperties.getTestjobDirectory();
		File clusterJobOutSubDirectory = new File(clusterJobDirectory.getPath() + File.separator + "out");
		if (!clusterJobOutSubDirectory.exists()) {
			if (!clusterJobOutSubDirectory.mkdir()) {
				throw new IOException("Failed to create directory " + clusterJobOutSubDirectory.getPath());
			}
		}
		return clusterJobOutSubDirectory;
	}


	// returns $basedir/ClusterJobs/ClusterJob_[clustertestjobId]/out
	public static File getClusterJobOutSubDirectory(Properties clusterControllerProperties, long userId, long remoteClusterJobId) throws IOException {
		File clusterJobDirectory = getClusterJobDirectoryById(clusterControllerProperties, userId, remoteClusterJobId);
		File clusterJobOutSubDirectory = new File(clusterJobDirectory.getPath() + File.separator + "out");
		// out is created only when the job directory already exists; otherwise the returned path
		// points to a directory that does not exist.
		if (!clusterJobOutSubDirectory.exists() && clusterJobDirectory.exists()) {
			if (!clusterJobOutSubDirectory.mkdir()) {
				throw new IOException("Failed to create directory " + clusterJobOutSubDirectory.getPath());
			}
		}
		return clusterJobOutSubDirectory;
	}


	// returns the test properties from $basedir/ClusterJobs/ClusterJob_[clustertestjobId]/Test_[userTestId]
	public static TestProperties getTestPropertiesOfTestjob(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId) throws IOException {
		// Resolution runs job directory -> definedFromTestId -> Test_<id> directory, and each step
		// throws IOException if its file or property is missing.
		File clusterJobTestSubDirectory = getClusterJobTestSubDirectory(clusterControllerContext, userId, remoteClusterJobId);
		TestProperties testProperties = new TestProperties(clusterJobTestSubDirectory);
		if (!testProperties.fileExists()) {
			throw new IOException("File .test.properties does not exist in subdirectory " + clusterJobTestSubDirectory.getPath());
		}
		return testProperties;
	}


	/**
	 * Creates the Cluster subdirectory once per job; a second call fails because mkdir returns
	 * false for an existing directory.
	 */
	public static File createClusterTopSubdirectory(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId) throws IOException {
		File clusterJobDirectory = getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
		final String CLUSTER_TOP_SUBDIRECTORY_NAME = "Cluster";
		File clusterTopSubdirectory = new File(clusterJobDirectory.getPath() + File.separator + CLUSTER_TOP_SUBDIRECTORY_NAME);
		// mkdir also fails here if the ClusterJob_ directory has not been created yet.
		if (!clusterTopSubdirectory.mkdir()) {
			throw new IOException("Failed to create directory " + clusterTopSubdirectory.getPath());
		}
		return clusterTopSubdirectory;
	}


	/**
	 * Read-only counterpart of createClusterTopSubdirectory: it throws instead of creating when
	 * Cluster is missing.
	 */
	public static File getClusterTopSubdirectory(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId) throws IOException {
		File clusterJobDirectory = getClusterJobDirectoryById(clusterControllerContext, userId, remoteClusterJobId);
		final String CLUSTER_TOP_SUBDIRECTORY_NAME = "Cluster";
		File clusterTopSubdirectory = new File(clusterJobDirectory.getPath() + File.separator + CLUSTER_TOP_SUBDIRECTORY_NAME);
		if (!clusterTopSubdirectory.exists()) {
			throw new IOException("Cluster job to subdirectory not exists " + clusterTopSubdirectory.getPath());
		}
		return clusterTopSubdirectory;
	}


	/**
	 * Requires the Cluster directory from createClusterTopSubdirectory, then creates
	 * ClusterMember_<memberId>, failing if that member directory already exists.
	 */
	public static File createClusterMemberDirectory(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId, long clusterMemberId) throws IOException {
		File clusterTopSubdirectory = getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
		final String CLUSTER_MEMBER_SUBDIRECTORY_PREFIX = "ClusterMember_";
		File clusterMemberDirectory = new File(clusterTopSubdirectory.getPath() + File.separator + CLUSTER_MEMBER_SUBDIRECTORY_PREFIX + clusterMemberId);
		if (!clusterMemberDirectory.mkdir()) {
			throw new IOException("Failed to create directory " + clusterMemberDirectory.getPath());
		}
		return clusterMemberDirectory;
	}


	/**
	 * Throws IOException when either the Cluster directory or this member's directory is missing.
	 */
	public static File getClusterMemberDirectory(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId, long clusterMemberId) throws IOException {
		File clusterTopSubdirectory = getClusterTopSubdirectory(clusterControllerContext, userId, remoteClusterJobId);
		final String CLUSTER_MEMBER_SUBDIRECTORY_PREFIX = "ClusterMember_";
		File clusterMemberDirectory = new File(clusterTopSubdirectory.getPath() + File.separator + CLUSTER_MEMBER_SUBDIRECTORY_PREFIX + clusterMemberId);
		if (!clusterMemberDirectory.exists()) {
			throw new IOException("Cluster member directory not exists " + clusterMemberDirectory.getPath());
		}
		return clusterMemberDirectory;
	}


	/**
	 * Requires an existing member directory and creates its JobSpecificTestFiles subdirectory
	 * exactly once.
	 */
	public static File createClusterMemberJobSpecificTestFilesSubdirectory(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId,
			long clusterMemberId) throws IOException {
		File clusterMemberDirectory = getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);
		final String JOB_SPECIFIC_TEST_FILES_SUBDIRECTORY_DIRNAME = "JobSpecificTestFiles";
		File jobSpecificTestFilesSubdirectory = new File(clusterMemberDirectory.getPath() + File.separator + JOB_SPECIFIC_TEST_FILES_SUBDIRECTORY_DIRNAME);
		if (!jobSpecificTestFilesSubdirectory.mkdir()) {
			throw new IOException("Failed to create directory " + jobSpecificTestFilesSubdirectory.getPath());
		}
		return jobSpecificTestFilesSubdirectory;
	}


	/**
	 * Throws IOException when the member directory or its JobSpecificTestFiles subdirectory is
	 * missing.
	 */
	public static File getClusterMemberJobSpecificTestFilesSubdirectory(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId,
			long clusterMemberId) throws IOException {
		File clusterMemberDirectory = getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);
		final String JOB_SPECIFIC_TEST_FILES_SUBDIRECTORY_DIRNAME = "JobSpecificTestFiles";
		File jobSpecificTestFilesSubdirectory = new File(clusterMemberDirectory.getPath() + File.separator + JOB_SPECIFIC_TEST_FILES_SUBDIRECTORY_DIRNAME);
		if (!jobSpecificTestFilesSubdirectory.exists()) {
			throw new IOException("Cluster member directory not exists " + jobSpecificTestFilesSubdirectory.getPath());
		}
		return jobSpecificTestFilesSubdirectory;
	}


	/**
	 * Requires an existing member directory and creates its out subdirectory exactly once.
	 */
	public static File createClusterMemberOutSubdirectory(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId, long clusterMemberId)
			throws IOException {
		File clusterMemberDirectory = getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);
		final String JOB_SPECIFIC_OUT_SUBDIRECTORY_DIRNAME = "out";
		File jobSpecificOutSubdirectory = new File(clusterMemberDirectory.getPath() + File.separator + JOB_SPECIFIC_OUT_SUBDIRECTORY_DIRNAME);
		if (!jobSpecificOutSubdirectory.mkdir()) {
			throw new IOException("Failed to create directory " + jobSpecificOutSubdirectory.getPath());
		}
		return jobSpecificOutSubdirectory;
	}


	/**
	 * Throws IOException when the member directory or its out subdirectory is missing.
	 */
	public static File getClusterMemberOutSubdirectory(ClusterControllerContext clusterControllerContext, long userId, long remoteClusterJobId, long clusterMemberId) throws IOException {
		File clusterMemberDirectory = getClusterMemberDirectory(clusterControllerContext, userId, remoteClusterJobId, clusterMemberId);
		final String JOB_SPECIFIC_OUT_SUBDIRECTORY_DIRNAME = "out";
		File jobSpecificOutSubdirectory = new File(clusterMemberDirectory.getPath() + File.separator + JOB_SPECIFIC_OUT_SUBDIRECTORY_DIRNAME);
		if (!jobSpecificOutSubdirectory.exists()) {
			throw new IOException("Cluster member directory not exists " + jobSpecificOutSubdirectory.getPath());
		}
		return jobSpecificOutSubdirectory;
	}

}
