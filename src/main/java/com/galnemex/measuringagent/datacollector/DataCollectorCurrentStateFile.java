/*
 * Stores a data collector's lifecycle state as one ASCII digit in a state file inside the job's
 * output directory. Reads and writes each open the file, take an exclusive lock on it, and release
 * the lock before closing, so separate processes see whole values. Only the six states 0 to 5 are
 * accepted in either direction. A static helper guesses from a state whether the OS process is
 * running, and another gives a readable label.
 */
package com.galnemex.measuringagent.datacollector;

import com.galnemex.measuringagent.product.UserDirAndFileLib;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

public class DataCollectorCurrentStateFile {
	
	public static final int COLLECTOR_STATE_OS_PROCESS_START_AWAIT = 0;
	public static final int COLLECTOR_STATE_OS_PROCESS_STARTED = 1;
	public static final int COLLECTOR_STATE_PROTOCOL_INITIALIZED = 2;
	public static final int COLLECTOR_STATE_PROTOCOL_STARTED = 3;
	public static final int COLLECTOR_STATE_PROTOCOL_STOPPED = 4;
	public static final int COLLECTOR_STATE_OS_PROCESS_STOPPED = 5;

	/**
	 * Every state is a single digit, which the one-byte encoding below depends on.
	 */
	public static final HashSet<Integer> VALID_COLLECTOR_STATES_SET = new HashSet<Integer>( Arrays.asList(
			COLLECTOR_STATE_OS_PROCESS_START_AWAIT, 
			COLLECTOR_STATE_OS_PROCESS_STARTED,
			COLLECTOR_STATE_PROTOCOL_INITIALIZED,
			COLLECTOR_STATE_PROTOCOL_STARTED,
			COLLECTOR_STATE_PROTOCOL_STOPPED,
			COLLECTOR_STATE_OS_PROCESS_STOPPED));
	
	public static String DATA_COLLECTOR_STATE_FILE_NAME = "DataCollector.state";

	
	private File stateFile = null;

	public DataCollectorCurrentStateFile(Properties measuringAgentProperties, 
			long userId, long remoteTestjobId) throws IOException {
		
		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentProperties, userId, remoteTestjobId);
		// getCanonicalPath may throw IOException, which the constructor passes on to its caller.
		this.stateFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + DATA_COLLECTOR_STATE_FILE_NAME);
	}

	public boolean exists() {
		return this.stateFile.exists();
	}
	
	public void updateCollectorState(int dataCollectorState) throws IOException {
		if (!VALID_COLLECTOR_STATES_SET.contains(dataCollectorState)) {
			throw new RuntimeException("Invalid value of dataCollectorState: " + dataCollectorState);
		}

		// Mode "rws" creates the file if it is absent and writes content and metadata
		// synchronously.
		RandomAccessFile file = new RandomAccessFile(this.stateFile, "rws");
		FileChannel fileChannel = file.getChannel();
		FileLock fileLock = null;

		try {
			// lock() blocks until no other process holds the lock on this file.
			fileLock = fileChannel.lock();

			file.seek(0);
			// Only the first byte of the decimal text is written. For state 3, that is the
			// character '3', which fits because all states are one digit.
			file.writeByte(("" + dataCollectorState).getBytes()[0]);

		} 
		finally {
			if (fileLock != null) {
				fileLock.release();
			}
			fileChannel.close();		
			file.close();		
		}
	}
	
	public int getCollectorState() throws IOException {
		// Opening in "rws" mode also creates a missing file. readByte on that empty file then
		// throws EOFException.
		RandomAccessFile file = new RandomAccessFile(this.stateFile, "rws");
		FileChannel fileChannel = file.getChannel();
		FileLock fileLock = null;

		try {
			fileLock = fileChannel.lock();

			file.seek(0);
			byte b = file.readByte();
			
			// A byte that is not a digit makes parseInt throw NumberFormatException.
			int dataCollectorState = Integer.parseInt("" + (char)b);
			if (!VALID_COLLECTOR_STATES_SET.contains(dataCollectorState)) {
				throw new RuntimeException("Invalid value of dataCollectorState: " + dataCollectorState);
			}
			
			return dataCollectorState;
		} 
		finally {
			if (fileLock != null) {
				fileLock.release();
			}
			fileChannel.close();		
			file.close();		
		}
	}
	
	
	/**
	 * Returns false only for 0 and 5. Every other int, including invalid ones such as 9, gives
	 * true.
	 */
	public static boolean estimateIfOSProcessExists(int dataCollectorState) {
		if (dataCollectorState == DataCollectorCurrentStateFile.COLLECTOR_STATE_OS_PROCESS_START_AWAIT
		 || dataCollectorState == DataCollectorCurrentStateFile.COLLECTOR_STATE_OS_PROCESS_STOPPED) {
			return false;
		}
		else {
			return true;
		}
	}
	
	public static String collectorStateToString(int dataCollectorState) {
		switch (dataCollectorState) {
		case COLLECTOR_STATE_OS_PROCESS_START_AWAIT:
			return "OS process start await";
		case COLLECTOR_STATE_OS_PROCESS_STARTED:
			return "OS process started";
		case COLLECTOR_STATE_PROTOCOL_INITIALIZED:
			return "Protocol initialized";
		case COLLECTOR_STATE_PROTOCOL_STARTED:
			return "Protocol started";
		case COLLECTOR_STATE_PROTOCOL_STOPPED:
			return "Protocol stopped";
		case COLLECTOR_STATE_OS_PROCESS_STOPPED:
			return "OS process stopped";
		default:
			// Values outside 0 to 5 map to "???" and do not throw.
			return "???";
		}
	}
}
