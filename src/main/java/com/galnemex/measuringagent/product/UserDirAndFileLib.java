package com.galnemex.measuringagent.product;

import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.server.product.MonitoringJobProperties;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestjobProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import com.eclipsesource.json.JsonObject;

import org.apache.commons.io.FileUtils;

/*
The Measuring Agent creates several files and directories when running Testjobs.
This class contains common Methods which are used to create and delete those files.
*/
public class UserDirAndFileLib
{
	public static final String USER_ROOT_DIR_PREFIX = "User_";
	public static final String USER_TEMP_DIR_NAME = "Temp";
	public static final String USER_TESTJOBS_TOP_DIR_NAME = "TestJobs";
	public static final String USER_HTTP_SESSION_DEBUGGER_TOP_DIR_NAME = "HttpSessionDebugger";
	public static final String USER_MONITORING_CACHE_TOP_DIR_NAME = "MonitoringCache";


	/*
	Returns the the root data directory of all measuring agent users.
	If the directory does not exist, it is created.
	 */
	public static File getAllUsersDataRootDirectory(final Properties measuringAgentProperties)
	{
		// With no "MeasuringAgentUsersDataRootDirectory" entry the default is null and the File
		// constructor throws NullPointerException, so the property must be configured.
		final File allUsersDataRootDirectory = new File(measuringAgentProperties.getProperty("MeasuringAgentUsersDataRootDirectory", null));
		if(!allUsersDataRootDirectory.exists())
		{
			// mkdir creates only the last path element, so the parent of the configured root must
			// already exist or this throws.
			if(!allUsersDataRootDirectory.mkdir()) throw new RuntimeException("Failed to create directory "+allUsersDataRootDirectory.getPath());
		}
		return allUsersDataRootDirectory;
	}


	/*
	Returns the root directories of all measuring agent users.
	Example: *.../User_4, *.../User_5, *.../User_6, ...
	 */
	public static File[] getAllUsersRootDirectories(final Properties measuringAgentProperties)
	{
		final File allUsersDataRootDirectory = getAllUsersDataRootDirectory(measuringAgentProperties);

		final ArrayList<File> resultList = new ArrayList<File>();
		// listFiles returns null if the root cannot be read, which would make this loop throw
		// NullPointerException.
		for(final File directoryFile : allUsersDataRootDirectory.listFiles())
		{
			if(directoryFile != null)
			{
				if(directoryFile.isDirectory())
				{
					// Only entries starting with "User_" count, so other files or directories kept
					// in the root are ignored.
					if(directoryFile.getName().startsWith(USER_ROOT_DIR_PREFIX))
					{
						resultList.add(directoryFile);
					}
				}
			}
		}

		// File ordering is by path name, so "User_10" sorts before "User_9"; callers needing
		// numeric order should use getAllRemoteUserIds.
		Collections.sort(resultList);
		return resultList.toArray(new File[0]);
	}


	/*
	Returns the root directory of a user.
	Example: *.../User_4 for the userId 4
	If the directory does not exist, it is created.
	 */
	public static File getUserRootDirectory(final Properties measuringAgentProperties, final long userId)
	{
		// Negative ids are rejected before any path is built, so "User_-1" is never created; zero
		// is accepted.
		if(userId < 0) throw new IllegalArgumentException("Invalid user id = " + userId);
		// The directory name is the prefix plus the decimal id, e.g. userId 4 gives ".../User_4",
		// which getAllRemoteUserIds later parses back.
		final File userRootDirectory = new File(getAllUsersDataRootDirectory(measuringAgentProperties).getPath() + File.separator + USER_ROOT_DIR_PREFIX + userId);
		if(!userRootDirectory.exists())
		{
			if(!userRootDirectory.mkdir()) throw new RuntimeException("Failed to create directory " + userRootDirectory.getPath());
		}
		return userRootDirectory;
	}


	/*
	Returns the userIds of all user root directories.
	Example: *.../User_4, *.../User_5, *.../User_6, ... --> return an array with 4, 5, 6, ...
	 */
	public static Long[] getAllRemoteUserIds(final Properties measuringAgentProperties)
	{
		final File[] allUsersRootDirectories = getAllUsersRootDirectories(measuringAgentProperties);

		final ArrayList<Long> resultList = new ArrayList<Long>();
		for(final File userRootDirectory : allUsersRootDirectories)
		{
			// Takes the text after the first underscore, so "User_4" gives 4; a directory such as
			// "User_abc" or "User_4_x" throws NumberFormatException or drops the tail, and "User_"
			// alone throws ArrayIndexOutOfBoundsException.
			final Long remoteUserId = Long.valueOf(userRootDirectory.getName().split("_")[1]); // The remoteUserId is the value appended to "User_"
			resultList.add(remoteUserId);
		}

		// Sorted again as numbers, so ids come back ascending even where the directory order was
		// lexical.
		Collections.sort(resultList);
		return resultList.toArray(new Long[0]);
	}


	/*
	Deletes the user root directory and all files in it.
	 */
	public static void deleteRecursivelyUserRootDirectory(final Properties measuringAgentProperties, final long userId) throws IOException
	{
		// Resolving the directory creates it if absent, so deleting a user who had no directory
		// first creates it and then removes it.
		final File userRootDirectory = getUserRootDirectory(measuringAgentProperties, userId);
		FileUtils.deleteDirectory(userRootDirectory);
	}


	/*
	Returns the temp directory of a user.
	Example: *.../Temp
	If the directory does not exist, it is created.
	 */
	public static File getUserTempDirectory(final Properties measuringAgentProperties, final long userId)
	{
		final File userTempDirectory = new File(getUserRootDirectory(measuringAgentProperties, userId).getPath() + File.separator + USER_TEMP_DIR_NAME);
		if(!userTempDirectory.exists())
		{
			if(!userTempDirectory.mkdir()) throw new RuntimeException("Failed to create directory " + userTempDirectory.getPath());
		}
		return userTempDirectory;
	}


	/*
	Deletes all files and directories in user temp directory.
	*/
	public static File deleteRecursivelyUserTempDirectoryFiles(final Properties measuringAgentProperties, final long userId) throws IOException
	{
		final File userTempDirectory = getUserTempDirectory(measuringAgentProperties, userId);
		// Only the contents are deleted; the Temp directory itself stays and is returned for
		// reuse.
		for(final File file : userTempDirectory.listFiles())
		{
			if(file != null)
			{
				if(file.isDirectory()) FileUtils.deleteDirectory(file);
				else
				{
					// A file that cannot be deleted stops the loop, leaving the remaining entries
					// in place.
					if(!file.delete()) throw new IOException("Failed to delete file " + file.getPath());
				}
			}
		}
		return userTempDirectory;
	}


	/*
	Returns the top user Testjob directory.
	Example: *.../TestJobs
	If the directory does not exist, it is created.
	 */
	public static File getUserTestjobsTopDirectory(final Properties measuringAgentProperties, final long userId)
	{
		final File userTestjobsTopDirectory = new File(getUserRootDirectory(measuringAgentProperties, userId).getPath() + File.separator + USER_TESTJOBS_TOP_DIR_NAME);
		if(!userTestjobsTopDirectory.exists())
		{
			if(!userTestjobsTopDirectory.mkdir()) throw new RuntimeException("Failed to create directory " + userTestjobsTopDirectory.getPath());
		}
		return userTestjobsTopDirectory;
	}


	/*
	Returns the all user Testjob directories.
	Example: *.../Testjob_10, *.../Testjob_11, *.../Testjob_12, ...
	 */
	public static File[] getAllUserTestjobsDirectories(final Properties measuringAgentProperties, final long userId)
	{
		final File userTestjobsTopDirectory = getUserTestjobsTopDirectory(measuringAgentProperties, userId);

		final ArrayList<File> resultList = new ArrayList<File>();
		for(final File directoryFile : userTestjobsTopDirectory.listFiles())
		{
			if(directoryFile != null)
			{
				if(directoryFile.isDirectory())
				{
					// The "Testjob_" prefix here must match the name built in
					// getTestjobDirectoryById, or created jobs would not be listed.
					if(directoryFile.getName().startsWith("Testjob_"))
					{
						resultList.add(directoryFile);
					}
				}
			}
		}

		Collections.sort(resultList);
		return resultList.toArray(new File[0]);
	}


	/*
	Returns the remoteTestjobIds of all user Testjob directories.
	Example: *.../Testjob_10, *.../Testjob_11, *.../Testjob_12, ...
	 */
	public static Long[] getAllUserRemoteTestjobIds(final Properties measuringAgentProperties, final long userId)
	{
		final File[] userTestjobDirectories = getAllUserTestjobsDirectories(measuringAgentProperties, userId);

		final ArrayList<Long> resultList = new ArrayList<Long>();
		for(final File userTestjobDirectory : userTestjobDirectories)
		{
			// Same parsing rule as for user ids: "Testjob_25" gives 25, and a malformed suffix
			// throws.
			final Long remoteTestjobId = Long.valueOf(userTestjobDirectory.getName().split("_")[1]); // The remoteTestjobId is the value appended to "Testjob_"
			resultList.add(remoteTestjobId);
		}

		Collections.sort(resultList);
		return resultList.toArray(new Long[0]);
	}


	/*
	Returns a Testjob directory.
	Example: *.../Testjob_25
	This Method does *NOT* automatically create the directory if it does not exist.
	*/
	public static File getTestjobDirectoryById(final Properties measuringAgentProperties, final long userId, final long remoteTestjobId)
	{
		// Only the TestJobs parent is created here; callers test existence or use
		// createNewTestjobDirectory.
		return new File(getUserTestjobsTopDirectory(measuringAgentProperties, userId).getPath() + File.separator + "Testjob_" + remoteTestjobId);
	}

	public static File getTestjobDirectoryById(final MeasuringAgentContext measuringAgentContext, final long userId, final long remoteTestjobId)
	{
		return getTestjobDirectoryById(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
	}


	/*
	Creates a new Testjob directory for a new Testjob.
	*/
	public static File createNewTestjobDirectory(final MeasuringAgentContext measuringAgentContext, final long userId, final long remoteTestjobId)
	{
		final File testjobDirectory = getTestjobDirectoryById(measuringAgentContext, userId, remoteTestjobId);
		// mkdir returns false when the directory already exists, so creating a Testjob whose id is
		// already in use throws.
		if(!testjobDirectory.mkdir()) throw new RuntimeException("Failed to create directory " + testjobDirectory.getPath());
		return testjobDirectory;
	}


	/*
	Deletes Testjob files and Testjob directories.
	*/
	public static void deleteRecursivelyTestjob(final MeasuringAgentContext measuringAgentContext, final long userId, final long remoteTestjobId) throws IOException
	{
		final File testjobDirectory = getTestjobDirectoryById(measuringAgentContext, userId, remoteTestjobId);
		FileUtils.deleteDirectory(testjobDirectory);
	}


	/*
	Returns a TestjobProperties instances of a Testjob of an user, or null if the properties file does not exist.
	*/
	public static TestjobProperties getTestjobOfUser(final MeasuringAgentContext measuringAgentContext, final long userId, final long remoteTestjobId) throws IOException
	{
		final File testjobDirectory = getTestjobDirectoryById(measuringAgentContext, userId, remoteTestjobId);
		final TestjobProperties testjobProperties = new TestjobProperties(testjobDirectory);
		// A directory without a properties file yields null instead of an instance.
		if(testjobProperties.fileExists()) return testjobProperties;
		return null;
	}


	/*
	Returns all TestjobProperties instances of an user.
	*/
	public static TestjobProperties[] getAllTestjobsOfUser(final MeasuringAgentContext measuringAgentContext, final long userId) throws IOException
	{
		final ArrayList<TestjobProperties> resultList = new ArrayList<TestjobProperties>();
		for(final File testjobDirectory : getAllUserTestjobsDirectories(measuringAgentContext.getMeasuringAgentProperties(), userId))
		{
			final TestjobProperties testjobProperties = new TestjobProperties(testjobDirectory);
			// Directories lacking a properties file are skipped, so the result can be shorter than
			// the directory list.
			if(testjobProperties.fileExists()) resultList.add(testjobProperties);
		}
		return resultList.toArray(new TestjobProperties[0]);
	}


	/*
	Returns the "Test_.." subdirectory of a Testjob.
	*/
	public static File getTestjobTestSubDirectory(final TestjobProperties testjobProperties) throws IOException
	{
		if(!testjobProperties.fileExists()) throw new IOException("TestjobProperties file not exists");

		final File testjobDirectory = testjobProperties.getTestjobDirectory();

		// Get the definedFromTestId from property.
		final long definedFromTestId = testjobProperties.getPropertyAsLong("definedFromTestId", -1); // If was not specified, return -1
		// -1 is the marker for a missing property, so a stored id of -1 cannot be told apart from
		// absence and is rejected too.
		if(definedFromTestId == -1) throw new IOException("File " + testjobProperties.getTestjobPropertyFile().getPath() + " does not contain the property 'definedFromTestId'");

		// The Test subdirectory is not created or checked; e.g. definedFromTestId 7 gives
		// ".../Testjob_25/Test_7".
		return new File(testjobDirectory.getPath() + File.separator + "Test_" + definedFromTestId);
	}


	/*
	Returns the "Test_.." subdirectory of a Testjob.
	*/
	public static File getTestjobTestSubDirectory(final Properties measuringAgentProperties, final long userId, final long remoteTestjobId) throws IOException
	{
		final File testjobDirectory = getTestjobDirectoryById(measuringAgentProperties, userId, remoteTestjobId);

		final TestjobProperties testjobProperties = new TestjobProperties(testjobDirectory);
		if(!testjobProperties.fileExists()) throw new IOException("File .testjob.properties does not exist in directory " + testjobDirectory.getPath());

		// Get the definedFromTestId from property.
		final long definedFromTestId = testjobProperties.getPropertyAsLong("definedFromTestId", -1); // If was not specified, return -1
		if(definedFromTestId == -1)
		{
			// Before failing, the parsed properties and then the raw file lines are printed to
			// stdout, so the content that lacked the property can be inspected.
			testjobProperties.dumpToStdout();

			System.out.println("--- vvv --- testjobProperties / remoteTestjobId = " + remoteTestjobId + " --- vvv ---");
			final List<String> lines = FileUtils.readLines(testjobProperties.getTestjobPropertyFile(), StandardCharsets.UTF_8);
			for(String line : lines)
			{
				System.out.println(line);
			}
			System.out.println("--- ^^^ --- testjobProperties --- ^^^ ---");

			throw new IOException("File " + testjobProperties.getTestjobPropertyFile().getPath() + " does not contain the property 'definedFromTestId'");
		}

		return new File(testjobDirectory.getPath() + File.separator + "Test_" + definedFromTestId);
	}


	public static File getTestjobTestSubDirectory(final MeasuringAgentContext measuringAgentContext, final long userId, final long remoteTestjobId) throws IOException
	{
		return getTestjobTestSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
	}


	/*
	Returns the "out" subdirectory of a Testjob.
	*/
	public static File getTestjobOutSubDirectory(final TestjobProperties testjobProperties) throws IOException
	{
		// Unlike the overload taking ids, this one fails with a RuntimeException when mkdir fails,
		// though it declares IOException.
		if(!testjobProperties.fileExists()) throw new IOException("TestjobProperties file not exists");

		final File testjobDirectory = testjobProperties.getTestjobDirectory();

		// Create out directory if not exists.
		final File testjobOutSubDirectory = new File(testjobDirectory.getPath() + File.separator + "out");
		if(!testjobOutSubDirectory.exists())
		{
			if(!testjobOutSubDirectory.mkdir()) throw new RuntimeException("Failed to create directory " + testjobOutSubDirectory.getPath());
		}

		return testjobOutSubDirectory;
	}


	/*
	Returns the "out" subdirectory of a Testjob.
	*/
	public static File getTestjobOutSubDirectory(final Properties measuringAgentProperties, final long userId, final long remoteTestjobId) throws IOException
	{
		final File testjobDirectory = getTestjobDirectoryById(measuringAgentProperties, userId, remoteTestjobId);

		// Create out directory if not exists.
		final File testjobOutSubDirectory = new File(testjobDirectory.getPath() + File.separator + "out");
		if(!testjobOutSubDirectory.exists())
		{
			// The out directory is created on demand, but only if the Testjob directory already
			// exists; otherwise mkdir fails and IOException is thrown.
			if(!testjobOutSubDirectory.mkdir()) throw new IOException("Failed to create directory " + testjobOutSubDirectory.getPath());
		}

		return testjobOutSubDirectory;
	}


	/*
	Returns the TestProperties instance of a Testjob.
	*/
	public static TestProperties getTestPropertiesOfTestjob(final MeasuringAgentContext measuringAgentContext, final long userId, final long remoteTestjobId) throws IOException
	{
		final File testDirectory = UserDirAndFileLib.getTestjobTestSubDirectory(measuringAgentContext, userId, remoteTestjobId);

		final TestProperties testProperties = new TestProperties(testDirectory);
		if(!testProperties.fileExists()) throw new IOException("File .test.properties does not exist in subdirectory " + testDirectory.getPath());

		return testProperties;
	}


	/*
	Returns all executing script resources files of the Test, except the properties file and the executing script itself.
	*/
	public static File[] getTestExecutingScriptResourceFilesOfTestjob(final MeasuringAgentContext measuringAgentContext, final long userId, final long remoteTestjobId) throws IOException
	{
		final ArrayList<File> resultList = new ArrayList<File>();

		final TestProperties testProperties = getTestPropertiesOfTestjob(measuringAgentContext, userId, remoteTestjobId);

		final File testjobTestSubDirectory = getTestjobTestSubDirectory(measuringAgentContext, userId, remoteTestjobId);
		for(final File file : testjobTestSubDirectory.listFiles())
		{
			if(file != null)
			{
				if(!file.isDirectory())
				{
					// Names are compared case-insensitively; when "executingScript" is unset the
					// empty default matches no file, so only the properties file is excluded.
					if((!file.getName().equalsIgnoreCase(".test.properties")) && (!file.getName().equalsIgnoreCase(testProperties.getProperty("executingScript", ""))))
					{
						resultList.add(file);
					}
				}
			}
		}

		Collections.sort(resultList);
		return resultList.toArray(new File[0]);
	}


	/*
	Returns the file of the statistics of a concurrent user of a Testjob.
	*/
	public static File getConcurrentUserStatisticsOutFile(final Properties measuringAgentProperties, final long userId, final long remoteTestjobId, final int concurrentUserNo) throws IOException
	{
		// Concurrent user numbers start at 1, e.g. user 3 writes "user_3_statistics.out".
		if(concurrentUserNo < 1) throw new IllegalArgumentException("Invalid value for 'concurrent user' no");

		final File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentProperties, userId, remoteTestjobId);

		// The canonical path resolves links and relative parts, which can throw IOException.
		return new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "user_" + concurrentUserNo + "_statistics.out");
	}


	/*
	Appends the internal object of a concurrent user statistics of a Testjob to the file of the statistics of a concurrent user of the Testjob.
	If the statistics of a concurrent user of a Testjob does not exist, the file will be created.
	*/
	public static void appendInternalObjectToConcurrentUserStatisticsOutFile(final Properties measuringAgentProperties, final long userId, final long remoteTestjobId, final int concurrentUserNo, final JsonObject internalObject) throws IOException
	{
		final File concurrentUserStatisticsOutFile = UserDirAndFileLib.getConcurrentUserStatisticsOutFile(measuringAgentProperties, userId, remoteTestjobId, concurrentUserNo);

		PrintWriter pw = null;
		try
		{
			// The writer opens in append mode, so each call adds one JSON line and the file is
			// created on first use.
			pw = new PrintWriter(new FileWriter(concurrentUserStatisticsOutFile, StandardCharsets.UTF_8, true));
			pw.println(internalObject.toString());
			// Closing again in finally is harmless because PrintWriter ignores repeated close
			// calls; the finally also covers a failing println.
			pw.close();
		}
		finally
		{
			if(pw != null) pw.close();
		}
	}


	/*
	Returns the file of the raw output results of a concurrent user of a Testjob.
	*/
	public static File getConcurrentUserOutFile(final Properties measuringAgentProperties, final long userId, final long remoteTestjobId, final int concurrentUserNo) throws IOException
	{
		if(concurrentUserNo < 1) throw new IllegalArgumentException("Invalid value for 'concurrent user' no");

		final File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentProperties, userId, remoteTestjobId);

		// Per-user raw output lives beside the statistics file, e.g. user 3 gives "user_3.out";
		// the combined file is "users.out".
		return new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "user_" + concurrentUserNo + ".out");
	}


	/*
	Returns the file of the raw output results of all concurrent user of a Testjob.
	*/
	public static File getCombinedUsersOutFile(final Properties measuringAgentProperties, final long userId, final long remoteTestjobId) throws IOException
	{
		final File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentProperties, userId, remoteTestjobId);

		return new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "users.out");
	}


	/*
	Returns the HttpSessionDebugger top user directory.
	Example: *.../HttpSessionDebugger
	If the directory does not exist, it is created.
	*/
	public static File getUserHttpSessionDebuggerTopDirectory(final Properties measuringAgentProperties, final long userId)
	{
		final File userHttpSessionDebuggerTopDirectory = new File(getUserRootDirectory(measuringAgentProperties, userId).getPath() + File.separator + USER_HTTP_SESSION_DEBUGGER_TOP_DIR_NAME);
		if(!userHttpSessionDebuggerTopDirectory.exists())
		{
			if(!userHttpSessionDebuggerTopDirectory.mkdir()) throw new RuntimeException("Failed to create directory " + userHttpSessionDebuggerTopDirectory.getPath());
		}
		return userHttpSessionDebuggerTopDirectory;
	}


	/*
	Returns the HttpSessionDebugger user directory of a Project.
	Example: *.../User_3/HttpSessionDebugger/Project_56
	If the directory does not exist, it is created.
	 */
	public static File getUserHttpSessionDebuggerProjectDirectory(final Properties measuringAgentProperties, final long userId, final long projectId)
	{
		final File userHttpSessionDebuggerTopDirectory = getUserHttpSessionDebuggerTopDirectory(measuringAgentProperties, userId);

		final File debuggerProjectDirectory = new File(userHttpSessionDebuggerTopDirectory.getPath() + File.separator + "Project_" + projectId);
		if(!debuggerProjectDirectory.exists())
		{
			if(!debuggerProjectDirectory.mkdir()) throw new RuntimeException("Failed to create directory " + debuggerProjectDirectory.getPath());
		}
		return debuggerProjectDirectory;
	}


	/*
	Returns the HttpSessionDebugger user directory of a Testplan.
	Example: *.../User_3/HttpSessionDebugger/Project_56/Testplan_72
	If the directory does not exist, it is created.
	 */
	public static File getUserHttpSessionDebuggerTestplanDirectory(final Properties measuringAgentProperties, final long userId, final long projectId, final long testplanId)
	{
		final File debuggerProjectDirectory = getUserHttpSessionDebuggerProjectDirectory(measuringAgentProperties, userId, projectId);

		final File debuggerTestplanDirectory = new File(debuggerProjectDirectory.getPath() + File.separator + "Testplan_" + testplanId);
		if(!debuggerTestplanDirectory.exists())
		{
			if(!debuggerTestplanDirectory.mkdir()) throw new RuntimeException("Failed to create directory " + debuggerTestplanDirectory.getPath());
		}
		return debuggerTestplanDirectory;
	}


	/*
	Returns the MonitoringCache top user directory.
	Example: *.../MonitoringCache
	If the directory does not exist, it is created.
	*/
	public static File getUserMonitoringCacheTopDirectory(final Properties measuringAgentProperties, final long userId)
	{
		final File userMonitoringCacheTopDirectory = new File(getUserRootDirectory(measuringAgentProperties, userId).getPath() + File.separator + USER_MONITORING_CACHE_TOP_DIR_NAME);
		if(!userMonitoringCacheTopDirectory.exists())
		{
			if(!userMonitoringCacheTopDirectory.mkdir()) throw new RuntimeException("Failed to create directory " + userMonitoringCacheTopDirectory.getPath());
		}
		return userMonitoringCacheTopDirectory;
	}


	/*
	Returns the MonitoringCache user directory of a Monitoring Group.
	Example: *.../User_3/MonitoringCache/MonitoringGroup_56
	If the directory does not exist, it is created.
	 */
	public static File getUserMonitoringCacheMonitoringGroupDirectory(final Properties measuringAgentProperties, final long userId, final long monitoringGroupId)
	{
		final File userMonitoringCacheMonitoringGroupDirectory = new File(getUserMonitoringCacheTopDirectory(measuringAgentProperties, userId).getPath() + File.separator + "MonitoringGroup_" + monitoringGroupId);
		if(!userMonitoringCacheMonitoringGroupDirectory.exists())
		{
			if(!userMonitoringCacheMonitoringGroupDirectory.mkdir()) throw new RuntimeException("Failed to create directory " + userMonitoringCacheMonitoringGroupDirectory.getPath());
		}
		return userMonitoringCacheMonitoringGroupDirectory;
	}


	/*
	Returns the MonitoringCache user directory of a Monitoring Job.
	Example: *.../User_3/MonitoringCache/MonitoringGroup_56/MonitoringJob_72
	If the directory does not exist, it is created.
	 */
	public static File getUserMonitoringCacheMonitoringJobDirectory(final Properties measuringAgentProperties, final long userId, final long monitoringGroupId, final long monitoringJobId)
	{
		final File userMonitoringCacheMonitoringJobDirectory = new File(getUserMonitoringCacheMonitoringGroupDirectory(measuringAgentProperties, userId, monitoringGroupId).getPath() + File.separator + "MonitoringJob_" + monitoringJobId);
		if(!userMonitoringCacheMonitoringJobDirectory.exists())
		{
			if(!userMonitoringCacheMonitoringJobDirectory.mkdir()) throw new RuntimeException("Failed to create directory " + userMonitoringCacheMonitoringJobDirectory.getPath());
		}
		return userMonitoringCacheMonitoringJobDirectory;
	}


	/*
	Exists the file?
	*/
	public static boolean fileExistsInUserMonitoringCache(final Properties measuringAgentProperties, final long userId, final long monitoringGroupId, final long monitoringJobId, final String fileName)
	{
		// fileName is appended as given, so a name containing separators reaches outside the job
		// directory.
		final File f = new File(getUserMonitoringCacheMonitoringJobDirectory(measuringAgentProperties, userId, monitoringGroupId, monitoringJobId).getPath() + File.separator + fileName);
		return f.exists();
	}


	/*
	Returns the hash code of the file in the cache.
	*/
	public static String getFileHashOfUserMonitoringCache(final Properties measuringAgentProperties, final long userId, final long monitoringGroupId, final long monitoringJobId, final String fileName) throws IOException
	{
		final File f = new File(getUserMonitoringCacheMonitoringJobDirectory(measuringAgentProperties, userId, monitoringGroupId, monitoringJobId).getPath() + File.separator + fileName);
		// Looks up the job directory, creating it if needed, before hashing; a missing file is
		// left to Lib.getFileContentHash to handle.
		return Lib.getFileContentHash(f);
	}


	/*
	Returns a MonitoringJobProperties instance.
	*/
	public static MonitoringJobProperties getMonitoringJobProperties(final MeasuringAgentContext measuringAgentContext, final long userId, final long remoteTestjobId) throws IOException
	{
		final File testjobDirectory = getTestjobDirectoryById(measuringAgentContext, userId, remoteTestjobId);

		final MonitoringJobProperties monitoringJobProperties = new MonitoringJobProperties(testjobDirectory);
		// A monitoring job is kept in the same Testjob_ directory layout, told apart by its own
		// properties file.
		if(!monitoringJobProperties.fileExists()) throw new IOException("File .monitoringjob.properties does not exist in directory " + testjobDirectory.getPath());

		return monitoringJobProperties;
	}


	/*
	Returns a MonitoringJobProperties instance.
	*/
	public static MonitoringJobProperties getMonitoringJobProperties(final Properties measuringAgentProperties, final long userId, final long remoteTestjobId) throws IOException
	{
		final File testjobDirectory = getTestjobDirectoryById(measuringAgentProperties, userId, remoteTestjobId);

		final MonitoringJobProperties monitoringJobProperties = new MonitoringJobProperties(testjobDirectory);
		if(!monitoringJobProperties.fileExists()) throw new IOException("File .monitoringjob.properties does not exist in directory " + testjobDirectory.getPath());

		return monitoringJobProperties;
	}
}
