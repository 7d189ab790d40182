/*
 * Holds one tracked OS process started for a user: its user and testjob ids, its process type, its
 * creation time in epoch milliseconds and a live ProcessHandle. Entries are written to and read
 * from a binary stream as part of the sanity map's backup file. The handle is left out of that
 * stream and must be set again through setProcessHandle after reading. JSON views report ids,
 * liveness and CPU time, and the extended view adds command details. Ordering by user, local
 * testjob and pid lets entry lists be sorted.
 */
package com.galnemex.measuringagent.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/************************************************************************************
 * 1 running Measuring Agents OS process
 ************************************************************************************/
public class OSUserProcessSanityMapEntry implements Comparable<OSUserProcessSanityMapEntry>
{
	/**
	 * Type codes are stored in processType and written as an int. On restore, code 1 entries are
	 * test scripts whose testjob may need to be marked completed, and code 2 entries are Data
	 * Collectors that may be orphaned.
	 */
	public static final int OS_PROCESS_TYPE_EXECUTE_TEST_SCRIPT = 1;
	public static final int OS_PROCESS_TYPE_EXECUTE_DATA_COLLECTOR = 2;


	// Not serialized; set again after restart when a matching OS process is found.
	private ProcessHandle processHandle = null;

	private long userId;
	private long localTestjobId;
	private long remoteTestjobId;
	private int processType;
	/**
	 * Set in epoch milliseconds when the entry is created. After a restart, an OS process with the
	 * same pid is accepted only if its own start instant is at or before this value, so a later
	 * process that reused the pid is rejected.
	 */
	private long processCreateTimestamp;



	/**
	 * Used before readObject fills the fields; the handle stays null until setProcessHandle is
	 * called.
	 */
	public OSUserProcessSanityMapEntry()
	{
	}

	public OSUserProcessSanityMapEntry(ProcessHandle processHandle,
									   long userId,
									   long localTestjobId,
									   long remoteTestjobId,
									   int processType,
									   long processCreateTimestamp)
	{
		this.processHandle = processHandle;
		this.userId = userId;
		this.localTestjobId = localTestjobId;
		this.remoteTestjobId = remoteTestjobId;
		this.processType = processType;
		this.processCreateTimestamp = processCreateTimestamp;
	}

	public long getUserId()
	{
		return userId;
	}

	public long getLocalTestjobId()
	{
		return localTestjobId;
	}

	public long getRemoteTestjobId()
	{
		return remoteTestjobId;
	}

	public ProcessHandle getProcessHandle()
	{
		return processHandle;
	}

	public void setProcessHandle(ProcessHandle processHandle)
	{
		this.processHandle = processHandle;
	}

	public int getProcessType()
	{
		return processType;
	}
	/**
	 * Any code other than the two constants yields "???".
	 */
	public static String processTypeToString(int processType)
	{
		switch(processType)
		{
			case OS_PROCESS_TYPE_EXECUTE_TEST_SCRIPT:
				return "Test Script";

			case OS_PROCESS_TYPE_EXECUTE_DATA_COLLECTOR:
				return "Data Collector";

			default:
				return "???";
		}
	}

	public long getProcessCreateTimestamp()
	{
		return processCreateTimestamp;
	}

	public JsonObject toJsonObject(boolean useShortNames)
	{
		JsonObject jsonObject = new JsonObject();

		// Needs a non-null processHandle; after a restart only entries matched to a running OS
		// process have one.
		ProcessHandle.Info processInfo = processHandle.info();

		if (useShortNames == false)
		{
			// Long names
			jsonObject.add("userId", userId);
			jsonObject.add("localTestjobId", localTestjobId);
			jsonObject.add("remoteTestjobId", remoteTestjobId);
			jsonObject.add("pid", processHandle.pid());
			jsonObject.add("isAlive", processHandle.isAlive());
			jsonObject.add("processType", processType);
			jsonObject.add("processCreateTimestamp", processCreateTimestamp);

			// CPU time is added only when the OS reports it, so this key may be absent.
			processInfo.totalCpuDuration().ifPresent(duration -> jsonObject.add("processTotalCpuMillis", duration.toMillis()));
		}
		else
		{
			// Short names
			jsonObject.add("uID", userId);
			jsonObject.add("lTI", localTestjobId);
			jsonObject.add("rTI", remoteTestjobId);
			jsonObject.add("pid", processHandle.pid());
			jsonObject.add("isA", processHandle.isAlive());
			jsonObject.add("pTY", processType);
			jsonObject.add("PCT", processCreateTimestamp);

			processInfo.totalCpuDuration().ifPresent(duration -> jsonObject.add("pCM", duration.toMillis()));
		}

		return jsonObject;
	}

	/**
	 * Builds on toJsonObject, so the same handle requirement applies; command, command line and
	 * arguments are each added only when the OS reports them.
	 */
	public JsonObject toExtendedJsonObject(boolean useShortNames)
	{
		JsonObject jsonObject = toJsonObject(useShortNames);

		ProcessHandle.Info processInfo = processHandle.info();

		if (useShortNames == false)
		{
			processInfo.command().ifPresent(command -> jsonObject.add("command", command));
			processInfo.commandLine().ifPresent(commandLine -> jsonObject.add("commandLine", commandLine));

			processInfo.arguments().ifPresent(arguments -> {

				JsonArray jsonArray = new JsonArray();

				for (int x = 0; x < arguments.length; x++)
				{
					String argument = arguments[x];
					// An argument containing a space is wrapped in double quotes, e.g. my file
					// becomes "my file" while -v stays as is; tabs and other whitespace are not
					// checked.
					if (argument.indexOf(" ") != -1)
					{
						argument = "\"" + argument + "\"";
					}
					jsonArray.add(argument);
				}

				jsonObject.add("arguments", jsonArray);
			});
		}
		else
		{
			processInfo.command().ifPresent(command -> jsonObject.add("cmd", command));
			processInfo.commandLine().ifPresent(commandLine -> jsonObject.add("cli", commandLine));

			processInfo.arguments().ifPresent(arguments -> {

				JsonArray jsonArray = new JsonArray();

				for (int x = 0; x < arguments.length; x++)
				{
					String argument = arguments[x];
					if (argument.indexOf(" ") != -1)
					{
						argument = "\"" + argument + "\"";
					}
					jsonArray.add(argument);
				}

				jsonObject.add("args", jsonArray);
			});
		}

		return jsonObject;
	}



	/*****************************************************************
	 * Serialize object
	 *****************************************************************/
	public void writeObject(DataOutputStream dout) throws IOException
	{
		// A version string is written ahead of the fields, and readObject reads it and discards
		// it. The field order here must match readObject exactly.
		dout.writeUTF("4.8.66");

		dout.writeLong(userId);
		dout.writeLong(localTestjobId);
		dout.writeLong(remoteTestjobId);
		dout.writeInt(processType);
		dout.writeLong(processCreateTimestamp);
	}

	/*****************************************************************
	 * Deserialize object
	 *****************************************************************/
	public void readObject(DataInputStream din) throws IOException
	{
		din.readUTF();

		userId = din.readLong();
		localTestjobId = din.readLong();
		remoteTestjobId = din.readLong();
		processType = din.readInt();
		processCreateTimestamp = din.readLong();
	}

	@Override
	public int compareTo(OSUserProcessSanityMapEntry otherProcessSanityMapEntry)
	{
		// Sorts by userId, localTestjobId and pid.

		int userCompare = Long.compare(userId, otherProcessSanityMapEntry.userId);
		// Example: with equal userId 5 and localTestjobId 7, the comparison falls through to the
		// pids, so pid 120 sorts before pid 340.
		if (userCompare != 0)
		{
			return userCompare;
		}
		else
		{
			int localTestjobIdCompare = Long.compare(localTestjobId, otherProcessSanityMapEntry.localTestjobId);
			if (localTestjobIdCompare != 0)
			{
				return localTestjobIdCompare;
 			}

			// Process handles may be missing, e.g. when no matching OS process was found after restart.
			else if ((processHandle != null) && (otherProcessSanityMapEntry.processHandle != null))
			{
				int pidCompare = Long.compare(processHandle.pid(), otherProcessSanityMapEntry.processHandle.pid());
				return pidCompare;
			}
			else
			{
				// When either handle is missing, entries of the same user and local testjob
				// compare as equal, so Collections.sort, being stable, keeps their input order.
				return 0;
			}
		}
	}
}
