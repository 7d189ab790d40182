package com.galnemex.measuringagent.internal;

import com.galnemex.measuringagent.datacollector.DataCollectorCurrentStateFile;
import com.galnemex.measuringagent.product.Lib;
import com.galnemex.measuringagent.product.UserDirAndFileLib;
import com.galnemex.server.product.TestjobProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

/******************************************************************************************************************************************
 * Class to store all OS processes started for all users.
 * Launching a new OS process started as OS user
 *  -> inserts this OS process in this map
 *
 * The map is periodically written to a backup file. After the Measuring Agent restarts the backup file is read,
 * processes which no longer exist are removed and orphaned Data Collector processes are killed.
 *******************************************************************************************************************************************/
public class OSUserProcessSanityMap extends Thread
{
	public static final String BACKUP_FILE_NAME = "OSUserProcessSanityMap.dat";

	public static final long BACKUP_FILE_INTERVAL_SECONDS = 10;



	private HashMap<Long,OSUserProcessSanityMapEntry> sanityProcessMap = new HashMap<>();

	private File backupFile = null;

	/******************************************************************************************
	 * Constructor, restores and checks the map from the backup file if it exists
	 ******************************************************************************************/
	public OSUserProcessSanityMap(Properties measuringAgentProperties, File backupFile) throws IOException
	{
		this.backupFile = backupFile;

		if (backupFile.exists())
		{
			// Read previous map from file
			readFromFile();


			// Insert process handle of all still running OS processes into map
			HashMap<Long,ProcessHandle> allOsProcessHandlesMap = Lib.getAllOsProcesses();
			// Test script entries whose process vanished; the testjob is completed only after all
			// removals, once it is known that no sibling script process survived.
			ArrayList<OSUserProcessSanityMapEntry> potentiallyDeadTestjobsList = new ArrayList<>();

			synchronized(sanityProcessMap)
			{
				// Insert process handle into all still running processes
				ArrayList<Long> removePidList = new ArrayList<>();
				for (Map.Entry<Long,OSUserProcessSanityMapEntry> entry : sanityProcessMap.entrySet())
				{
					long pid = entry.getKey();
					OSUserProcessSanityMapEntry sanityMapEntry = entry.getValue();

					// Try to find process handle here, e.g. trying to find a matching PID; a process
					// started after the entry was recorded has got the PID anew (e.g. after a reboot)
					ProcessHandle processHandle = allOsProcessHandlesMap.get(pid);
					if (processHandle != null && processHandle.info().startInstant().map(start -> start.toEpochMilli() <= sanityMapEntry.getProcessCreateTimestamp()).orElse(false))
					{
						sanityMapEntry.setProcessHandle(processHandle);
						System.out.println(this.getClass().getSimpleName() + ": PID " + pid + " process handle added to map");
					}
					else
					{
						// PIDs are collected first and removed after the loop, since removing
						// during iteration over entrySet would throw
						// ConcurrentModificationException.
						removePidList.add(pid);

						// This process was recorded in the map but is no longer present.

						switch(sanityMapEntry.getProcessType())
						{
							case OSUserProcessSanityMapEntry.OS_PROCESS_TYPE_EXECUTE_TEST_SCRIPT:
								// The testjob of this process is set to "completed" further below
								//  if no other test script process of the same testjob is still alive.
								potentiallyDeadTestjobsList.add(sanityMapEntry);
								break;

							case OSUserProcessSanityMapEntry.OS_PROCESS_TYPE_EXECUTE_DATA_COLLECTOR:
								// Update the state in the data collectors current-state file if that file still exists.
								try
								{
									// The state file is located by user id and remote testjob id;
									// a failure to open or update it is only logged, so one bad
									// entry never stops the restore.
									DataCollectorCurrentStateFile dataCollectorCurrentStateFile = new DataCollectorCurrentStateFile(measuringAgentProperties,
																																  sanityMapEntry.getUserId(),
																																  sanityMapEntry.getRemoteTestjobId());
									if (dataCollectorCurrentStateFile.exists() == true)
									{
										// Marks the collector state as ended for a collector
										// process that vanished while the agent was down.
										dataCollectorCurrentStateFile.updateCollectorState(DataCollectorCurrentStateFile.COLLECTOR_STATE_OS_PROCESS_STOPPED);
										System.out.println(this.getClass().getSimpleName() + ": Data Collector state set to '5' for user id = " + sanityMapEntry.getUserId() + ", remote testjob id = " + sanityMapEntry.getRemoteTestjobId());
									}
								}
								catch(Exception ex)
								{
									System.out.println(this.getClass().getSimpleName() + ": Data Collector state file no longer exists for user id = " + sanityMapEntry.getUserId() + ", remote testjob id = " + sanityMapEntry.getRemoteTestjobId());
								}
								break;
						}
					}
				}

				// Remove all not found processes from map
				for (long pid : removePidList)
				{
					// After this loop every remaining entry has a process handle set, which the
					// orphan kill below depends on.
					sanityProcessMap.remove(pid);
					System.out.println(this.getClass().getSimpleName() + ": PID " + pid + " removed from map");
				}


				// Collect the remote testjob ids of all still alive test script and Data Collector processes
				HashSet<Long> allAliveExecuteDataCollectorRemoteTestjobsIds = new HashSet<>();
				HashSet<Long> allAliveExecuteTestScriptRemoteTestjobsIds = new HashSet<>();

				for (OSUserProcessSanityMapEntry sanityMapEntry : sanityProcessMap.values())
				{
					switch(sanityMapEntry.getProcessType())
					{
						case OSUserProcessSanityMapEntry.OS_PROCESS_TYPE_EXECUTE_TEST_SCRIPT:
							allAliveExecuteTestScriptRemoteTestjobsIds.add(sanityMapEntry.getRemoteTestjobId());
							break;

						case OSUserProcessSanityMapEntry.OS_PROCESS_TYPE_EXECUTE_DATA_COLLECTOR:
							allAliveExecuteDataCollectorRemoteTestjobsIds.add(sanityMapEntry.getRemoteTestjobId());
							break;
					}
				}


				// Several dead scripts of one testjob add duplicates here; the "completed" check
				// below makes the repeated visits write the file at most once.
				for (OSUserProcessSanityMapEntry potentiallyDeadEntry : potentiallyDeadTestjobsList)
				{
					if (allAliveExecuteTestScriptRemoteTestjobsIds.contains(potentiallyDeadEntry.getRemoteTestjobId()) == false)
					{
						// No test script process of this testjob is alive
						//  -> Set testjobState to "completed"

						File testjobDirectory = UserDirAndFileLib.getTestjobDirectoryById(measuringAgentProperties, potentiallyDeadEntry.getUserId(), potentiallyDeadEntry.getRemoteTestjobId());
						if (testjobDirectory.exists() == true)
						{
							TestjobProperties testjobProperties = new TestjobProperties(testjobDirectory);
							if (testjobProperties.fileExists() == true)
							{
								// A missing testjobState property reads as empty and therefore
								// counts as not completed.
								if (testjobProperties.getProperty("testjobState", "").compareTo("completed") != 0)
								{
									// Only update if not already marked as completed 
									testjobProperties.setProperty("testjobState", "completed");
									testjobProperties.writeFile();
									System.out.println(this.getClass().getSimpleName() + ": Testjob state set to 'completed' for user id = " + potentiallyDeadEntry.getUserId() + ", remote testjob id = " + potentiallyDeadEntry.getRemoteTestjobId());
								}
							}
						}
					}
				}
				
				

				// A Data Collector process which is still alive but whose testjob has no alive test script process is orphaned
				//  -> kill it and remove it from map.
				HashMap<Long,OSUserProcessSanityMapEntry> orphanedDataCollectorMap = new HashMap<>();
				
				for (Long remoteTestjobId : allAliveExecuteDataCollectorRemoteTestjobsIds)
				{
					// Data Collector ids without any alive test script of the same remote testjob
					// are orphans.
					if (allAliveExecuteTestScriptRemoteTestjobsIds.contains(remoteTestjobId) == false)
					{
						// Find the Data Collector process of this testjob
						for (Map.Entry<Long,OSUserProcessSanityMapEntry> entry : sanityProcessMap.entrySet())
						{
							long pid = entry.getKey();
							OSUserProcessSanityMapEntry sanityMapEntry = entry.getValue();

							// Matches by remote testjob id only, not user id; the break keeps just
							// the first collector found per testjob, so a second collector of the
							// same testjob stays alive.
							if (sanityMapEntry.getRemoteTestjobId() == remoteTestjobId)
							{
								// Testjob id found
								if (sanityMapEntry.getProcessType() == OSUserProcessSanityMapEntry.OS_PROCESS_TYPE_EXECUTE_DATA_COLLECTOR)
								{
									orphanedDataCollectorMap.put(pid, sanityMapEntry);
									break;
								}
							}
						}
					}
				}

				for (Map.Entry<Long,OSUserProcessSanityMapEntry> entry : orphanedDataCollectorMap.entrySet())
				{
					long pid = entry.getKey();
					OSUserProcessSanityMapEntry orphanedDataCollectorEntry = entry.getValue();
					// Handle cannot be null here: entries without a found OS process were removed
					// above.
					orphanedDataCollectorEntry.getProcessHandle().destroyForcibly();

					sanityProcessMap.remove(pid);
					System.out.println(this.getClass().getSimpleName() + ": PID " + pid + " orphaned Data Collector process killed and removed from map");
				}

				// Persists the cleaned map at once so a crash before the first backup interval
				// does not restore removed entries again.
				writeToFile();
			}
		}
	}

	/******************************************************************************************
	 * Starts the backup thread.
	 ******************************************************************************************/
	public void startBackupThread()
	{
		// The map is itself a Thread, but it runs through a separate wrapper thread; daemon so the
		// endless backup loop never keeps the JVM alive.
		Thread t = new Thread(this);
		t.setName(this.getClass().getSimpleName());
		t.setDaemon(true);
		t.start();
	}

	/******************************************************************************************
	 * Run a backup file run of OSUserProcessSanityMap
	 ******************************************************************************************/
	public void run()
	{
		while(true)
		{
			try
			{
				// Interval is 10 s, so 10 * 1000 = 10000 ms between backups.
				Thread.currentThread().sleep(BACKUP_FILE_INTERVAL_SECONDS * 1000);
				writeToFile();
			}
			catch(Exception ex)
			{
				// Any failure, including an interrupt, is only printed and the loop continues, so
				// the backup thread never ends.
				ex.printStackTrace();
			}
		}
	}

	/********************************************************************************************************************
	 * Inserts this new process for an OS user in map.
	 ********************************************************************************************************************/
	public void addNewProcess(long userId,
							  long localTestjobId,
							  long remoteTestjobId,
							  Process process,
							  int processType)
	{
		// The creation timestamp is the insertion time in the agent, not the OS start time of the
		// process.
		OSUserProcessSanityMapEntry mapEntry = new OSUserProcessSanityMapEntry(process.toHandle(), userId, localTestjobId, remoteTestjobId, processType, System.currentTimeMillis());
		synchronized(sanityProcessMap)
		{
			// Keyed by PID; a reused PID replaces the older entry.
			sanityProcessMap.put(process.pid(), mapEntry);
		}
	}

	/********************************************************************************************************************
	 * Removes a process from map.
	 ********************************************************************************************************************/
	public void removeProcess(long pid)
	{
		synchronized(sanityProcessMap)
		{
			sanityProcessMap.remove(pid);
		}
	}

	/********************************************************************************************************************
	 * Returns the process information of a pid.
	 ********************************************************************************************************************/
	public OSUserProcessSanityMapEntry getProcessInfo(long pid)
	{
		synchronized(sanityProcessMap)
		{
			return sanityProcessMap.get(pid);
		}
	}

	/********************************************************************************************************************
	 * Returns the sorted process informations of all alive processes of a user.
	 ********************************************************************************************************************/
	public ArrayList<OSUserProcessSanityMapEntry> getAllAliveProcessesOfUser(long userId)
	{
		ArrayList<OSUserProcessSanityMapEntry> resultList = new ArrayList<>();

		synchronized(sanityProcessMap)
		{
			for (OSUserProcessSanityMapEntry mapEntry : sanityProcessMap.values())
			{
				if (mapEntry.getUserId() == userId)
				{
					ProcessHandle processHandle = mapEntry.getProcessHandle();
					if (processHandle != null)
					{
						// Entries restored without a found OS process have no handle and are never
						// reported as alive.
						if (processHandle.isAlive() == true)
						{
							resultList.add(mapEntry);
						}
					}
				}
			}
		}

		// Sorted outside the lock; order follows OSUserProcessSanityMapEntry.compareTo.
		Collections.sort(resultList);

		return resultList;
	}

	/********************************************************************************************************************
	 * Returns the pids of all processes in map of a user and a remoteTestjobId.
	 ********************************************************************************************************************/
	public ArrayList<Long> getAllPidsOfRemoteTestjobId(long userId, long remoteTestjobId)
	{
		ArrayList<Long> resultList = new ArrayList<>();
		synchronized(sanityProcessMap)
		{
			// Every PID of the user and testjob is returned.
			for (Map.Entry<Long,OSUserProcessSanityMapEntry> entry : sanityProcessMap.entrySet())
			{
				long pid = entry.getKey();
				OSUserProcessSanityMapEntry sanityMapEntry = entry.getValue();
				if (sanityMapEntry.getUserId() == userId)
				{
					if (sanityMapEntry.getRemoteTestjobId() == remoteTestjobId)
					{
						resultList.add(pid);
					}
				}
			}
		}
		return resultList;
	}

	/********************************************************************************************************************
	 * Returns the process information of a pid, but only if the process belongs to the given user.
	 ********************************************************************************************************************/
	public OSUserProcessSanityMapEntry getProcessInfoOfUser(long userId, long pid)
	{
		synchronized(sanityProcessMap)
		{
			OSUserProcessSanityMapEntry mapEntry = sanityProcessMap.get(pid);
			if (mapEntry == null)
			{
				return null;
			}
			else if (mapEntry.getUserId() != userId)
			{
				return null;
			}
			else
			{
				return mapEntry;
			}
		}
	}

	/********************************************************************************************************************
	 * Kills a running process, but only if the process belongs to the given user.
	 *  Returns true if the process was alive and has been killed.
	 ********************************************************************************************************************/
	public boolean killProcessOfUser(long userId, long pid)
	{
		synchronized(sanityProcessMap)
		{
			OSUserProcessSanityMapEntry mapEntry = sanityProcessMap.get(pid);
			if (mapEntry == null)
			{
				return false;
			}
			else if (mapEntry.getUserId() != userId)
			{
				return false;
			}
			else
			{
				ProcessHandle processHandle = mapEntry.getProcessHandle();
				if (processHandle == null)
				{
					return false;
				}
				else
				{
					// Check if this process currently still runs
					if (processHandle.isAlive() == false)
					{
						return false;
					}
					else
					{
						// Kill that process
						mapEntry.getProcessHandle().destroyForcibly();
						return true;
					}
				}
			}
		}
	}



	/*****************************************************************
	 * Serialize object
	 *****************************************************************/
	public void writeObject(DataOutputStream dout) throws IOException
	{
		// Version tag; readObject reads and ignores it, so the field layout must stay unchanged.
		dout.writeUTF("4.8.66");

		synchronized(sanityProcessMap)
		{
			// Size and entries are written under the same lock so the count always matches the
			// entries that follow.
			dout.writeInt(sanityProcessMap.size());

			for (Map.Entry<Long,OSUserProcessSanityMapEntry> entry : sanityProcessMap.entrySet())
			{
				long pid = entry.getKey();
				OSUserProcessSanityMapEntry mapEntry = entry.getValue();

				dout.writeLong(pid);

				mapEntry.writeObject(dout);
			}
		}
	}

	/*****************************************************************
	 * Deserialize object
	 *****************************************************************/
	public void readObject(DataInputStream din) throws IOException
	{
		din.readUTF();

		synchronized(sanityProcessMap)
		{
			// Reading replaces, never merges, the current content.
			sanityProcessMap.clear();

			int sanityProcessMapSize = din.readInt();
			for (int x = 0; x < sanityProcessMapSize; x++)
			{
				long pid = din.readLong();

				OSUserProcessSanityMapEntry mapEntry = new OSUserProcessSanityMapEntry();
				mapEntry.readObject(din);

				sanityProcessMap.put(pid, mapEntry);
			}
		}
	}

	/**********************************************************************************************************
	 * Write sanityProcessMap object file to backup file
	 **********************************************************************************************************/
	public void writeToFile() throws IOException
	{
		// Locks on the File object so a backup write and a restore read never overlap; the map
		// itself is locked inside writeObject.
		synchronized(backupFile)
		{
			DataOutputStream dout = null;
			try
			{
				// Truncates the previous backup immediately; a failure mid-write leaves a partial
				// file that readFromFile will reject with an IOException.
				dout = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backupFile)));
				writeObject(dout);
			}
			finally
			{
				if (dout != null)
					dout.close();
			}
		}
	}

	/**********************************************************************************************************
	 * Fill in sanityProcessMap from backup file
	 **********************************************************************************************************/
	public void readFromFile() throws IOException
	{
		synchronized(backupFile)
		{
			DataInputStream din = null;
			try
			{
				din = new DataInputStream(new BufferedInputStream(new FileInputStream(backupFile)));
				readObject(din);
			}
			finally
			{
				if (din != null)
					din.close();
			}
		}
	}
}
