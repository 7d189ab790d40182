package com.galnemex.measuringagent.internal;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.product.UserDirAndFileLib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * This class runs housekeeping tasks in a loop
 */
public class InternalHousekeepingThread extends Thread {
	
	// ========================================
    // Configuration
	// ========================================

	private final long HOUSEKEEPING_INTERVAL_SECONDS = 60; // 1 minute
	/**
	 * Grace period before a corrupt job is deleted, letting a job that is still being written
	 * become valid and drop off the map.
	 */
	private final long DELETE_CORRUPTED_JOBS_WAIT_SECONDS = 600; // 10 minutes

	/**
	 * Age limit compared against directory creation time: 31 days is 31 * 86400000 = 2678400000
	 * ms, computed in long so it does not overflow.
	 */
	private final long DELETE_OUTDATED_JOBS_DAYS = 31;
	

	
	// ========================================
	// Objects
	// ========================================

	private final Properties measuringAgentProperties;
	private final MeasuringAgentContext measuringAgentContext;
    private final HTTPdLogAdapterInterface log;  
    /**
     * Touched only by this thread; entries survive between runs so the first-detection time is
     * kept.
     */
    private volatile HashMap<File, Long> corruptedTestjobDirectoriesMap = new HashMap<File, Long>(); // <TestJob-Directory, timestamp in milliseconds when the job became corrupt>
	
    
    
    /**
     * Constructor
     */
	public InternalHousekeepingThread(Properties measuringAgentProperties, MeasuringAgentContext measuringAgentContext) {
		this.measuringAgentProperties = measuringAgentProperties;
		this.measuringAgentContext = measuringAgentContext;
		this.log =  measuringAgentContext.getHttpdContext().getLogAdapter();
	}

	
	public void run() {
		Thread.currentThread().setName("Housekeeping");
		
		log.message(4, "Thread started");

		try {
			
			// Runs until the thread is interrupted or a Throwable escapes; each task catches its
			// own exceptions so one failure does not stop the other or the loop.
			while(true) {
				log.message(4, "Housekeeping started");
				
				// ========================================
				// Detect and delete corrupt TestJobs
				// ========================================
				
				try {
					detectAndDeleteCorruptedJobs();
				} catch(Exception ex) {
					log.message(9, "Housekeeping error", ex);
				}
				
				
				// ========================================
				// Delete outdated TestJobs
				// ========================================
				
				try {
					deleteOutdatedJobs();
				} catch(Exception ex) {
					log.message(9, "Housekeeping error", ex);
				}
				
				
				// ========================================
				// End and delay for next housekeeping run
				// ========================================
				
				log.message(4, "Housekeeping completed");

				// Interval is counted after the work, so runs are 60 s apart plus the time the
				// tasks take.
				Thread.currentThread().sleep(HOUSEKEEPING_INTERVAL_SECONDS * 1000);

			} // while true

		} catch (Throwable tr) {
			log.message(9, "Internal Error", tr);
		} finally {
			log.message(9, "Thread unexpectedly terminated");
		}

	} // run
	

	/**
	 * Detect corrupt TestJob directories and delete them (also their directories) after they were detected for
	 * DELETE_CORRUPTED_JOBS_WAIT_SECONDS seconds.
	 */
	private void detectAndDeleteCorruptedJobs() {
		
		// ----------------------------------------
		// Detect corrupt TestJobs
		// ----------------------------------------
		
		// Before deleting a job that is marked corrupt, the system waits DELETE_CORRUPTED_JOBS_WAIT_SECONDS seconds
		
		// Determine all possible user root directories

		File[] allUsersRootDirectories = UserDirAndFileLib.getAllUsersRootDirectories(this.measuringAgentProperties);

		// Cycle over root directories and query the user testjobs directories

		for (File userRootDirectory : allUsersRootDirectories) {

			// Determine the user id

			String[] tokens = userRootDirectory.getName().split("_");			
			// Expects root directory names of the form prefix_id; a name without an underscore or
			// with a non-numeric second token throws and aborts the whole detection pass until the
			// next run.
			long userId = Long.parseLong(tokens[1]);
			
			// Get the testjobs directory and check if it exists
				
			File userTestjobsTopDirectory = new File(userRootDirectory.getPath() + File.separator + "TestJobs");
			
			if (userTestjobsTopDirectory.exists()) {

				// TestJobs dir exists: Query all TestJob directories

				File[] allTestjobDirectories = UserDirAndFileLib.getAllUserTestjobsDirectories(measuringAgentProperties, userId);
				
				for (File testjobDirectory : allTestjobDirectories) {
					
					// TestJob directories must contain at least one sub-directory and the .testjob.properties file

					boolean directoryCorrupted = (isValidTestjobDirectory(testjobDirectory) == false);
					
					// Add corrupt directories and remove non-corrupted directories

					if (directoryCorrupted) {
						// Only the first detection time is stored, so repeated runs do not restart
						// the grace period.
						if (corruptedTestjobDirectoriesMap.containsKey(testjobDirectory) == false) {
							corruptedTestjobDirectoriesMap.put(testjobDirectory, System.currentTimeMillis());
						}						
					} else {
						// A directory that became valid loses its mark; if it turns corrupt again
						// the wait starts over.
						corruptedTestjobDirectoriesMap.remove(testjobDirectory);
					}						

				}
				
			}
			
		} // next user root directories		
		
		
		// ----------------------------------------
		// Delete corrupt TestJobs
		// ----------------------------------------

		for (Iterator<File> iterator = corruptedTestjobDirectoriesMap.keySet().iterator(); iterator.hasNext();) {
			File file = iterator.next();
			
			// Get time when marked as corrupt

			long corruptTimeStamp = corruptedTestjobDirectoriesMap.get(file);
			
			// Job corrupted for DELETE_CORRUPTED_JOBS_WAIT_SECONDS seconds?

			long corruptedSinceSeconds = (System.currentTimeMillis() - corruptTimeStamp) / 1000;

			// With 60 s runs a corrupt job is deleted on roughly the 11th run after detection,
			// e.g. detected at t=0, deleted at t≥600 s.
			if (corruptedSinceSeconds >= DELETE_CORRUPTED_JOBS_WAIT_SECONDS) {
	
				log.message(7, "Delete corrupted job " + file.getPath());
				
				// ----------------------------------------
				// Delete directory
				// ----------------------------------------		
				
				try {

					// Entry is removed only after a successful delete; a directory already gone is
					// not reported as an error by deleteDirectory, so it is also cleared.
					FileUtils.deleteDirectory(file);					

					// Remove the directory from the corrupt directories map

					iterator.remove();					

				} catch (IOException ie) {
					log.message(9, "Failed to delete corrupted job " + file.getPath(), ie);
					// Directory stays in the map and will be deleted in the next run
				}
				
			}				
			
		} // Cycle over possibly corrupt directories		

	}
	
	/**
	 * Check if the Directory is a valid TestJob
	 * @param testjobDirectory the TestJob directory
	 * @return true if it contains the .testjob.properties file and at least one sub-directory
	 */
	private static boolean isValidTestjobDirectory(File testjobDirectory) {
		boolean testjobPropertiesFileExists = false;
		int subDirectoriesCount = 0;
		
		// listFiles returns null if the directory vanished or cannot be read, which makes the loop
		// throw; the caller's catch then skips the rest of this pass.
		File[] files = testjobDirectory.listFiles(); 
		
		for (File f : files) {
			if (f != null) {
				if (f.isDirectory()) {
					subDirectoriesCount ++;
				} else {
					// Exact, case-sensitive name match.
					if (f.getName().compareTo(".testjob.properties") == 0) {
						testjobPropertiesFileExists = true;						
					} 
				}
			}
		}
	
		return testjobPropertiesFileExists && subDirectoriesCount > 0;
	}
	
	
	/**
	 * Delete TestJobs that are older than DELETE_OUTDATED_JOBS_DAYS days
	 */
	private void deleteOutdatedJobs() {
		// Determine all possible user root directories

		File[] allUsersRootDirectories = UserDirAndFileLib.getAllUsersRootDirectories(this.measuringAgentProperties);

		// Determine user root directory, get the testjobs directory and cycle over the testjobs

		for (File userRootDirectory : allUsersRootDirectories) {

			// Determine the user-id

			String[] tokens = userRootDirectory.getName().split("_");			
			// Same naming assumption as in detection; a bad name ends this pass.
			long userId = Long.parseLong(tokens[1]);
			
			// Get the testjobs directory and check if it exists
				
			File userTestjobsTopDirectory = new File(userRootDirectory.getPath() + File.separator + "TestJobs");
			
			if (userTestjobsTopDirectory.exists()) {

				// TestJobs dir exists: Query all TestJob directories

				File[] allTestjobDirectories = UserDirAndFileLib.getAllUserTestjobsDirectories(measuringAgentProperties, userId);
				

				for (File testjobDirectory : allTestjobDirectories) {

					// Per-job try so one unreadable or undeletable job does not stop the others.
					try {

						// Determine the age of the testjob

						BasicFileAttributes fileAttributes = Files.readAttributes(testjobDirectory.toPath(), BasicFileAttributes.class);
						
						// Not every file system keeps a creation time; where it is missing, the
						// value returned may be another timestamp.
						java.nio.file.attribute.FileTime fileTime = fileAttributes.creationTime();

						long directoryCreationTime = fileTime.toMillis();

						long deltaMillis = System.currentTimeMillis() - directoryCreationTime;

						if (deltaMillis > (DELETE_OUTDATED_JOBS_DAYS * 24 * 60 * 60 * 1000)) {

							// Delete the job directory

							log.message(7, "Delete outdated testjob directory " + testjobDirectory.getPath());

							FileUtils.deleteDirectory(testjobDirectory);
						}

					} catch (Exception ex) {
						log.message(9, "Failed to delete outdated testjob directory " + testjobDirectory.getPath(), ex);
					}

				} // Cycle over TestJob directories
				
			}
			
		} // next user root directories		
		
	}

	

} // class InternalHousekeepingThread
