package com.galnemex.measuringagent.datacollector;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.product.GALNEMEXFileTailerThread;
import com.galnemex.measuringagent.product.UserDirAndFileLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
* Data collector adapter for protocol type #1.
*/

public class ProtocolType1Adapter extends DataCollectorAbstractProtocolAdapter
{
	private static final int TAILER_BUFFER_SIZE = 5000000;	// 5 MBytes
	
	private final long tailerDelayMillis;
	/**
	 * This list is filled only by initializeProtocol(). If startProtocol() or stopProtocol() runs
	 * first, they have no users to work on.
	 */
	private final ArrayList<ProtocolType1AdapterConcurrentUserContext> concurrentUserContextList = new ArrayList<ProtocolType1AdapterConcurrentUserContext>(); // One context for each "concurrent user"-thread
	
	/**
	* Constructor.
	*/

	public ProtocolType1Adapter(DataCollectorContext dataCollectorContext)
	{
		super(dataCollectorContext);
		
		// The base class supplies the protocol type, so this adapter can only be built from a
		// context that declares type 1.
		if (getProtocolType() != DataCollectorProtocolLib.PROTOCOL_TYPE_ONE_OUTPUT_FILE_PER_USER_GALNEMEX_TAILER)
			throw new ProtocolAdapterErrorException("Invalid protocol type #" + getProtocolType() + " for " + getClass().getSimpleName());
		
		// This is the tailer polling interval. stopProtocol() waits twice this value, here 1000
		// ms, before stopping the tailers.
		tailerDelayMillis = 500;
		
	} // end of the constructor
	

	/**
	* Initializes the protocol.
	*<br>Creates one empty statistics out file and one context for each concurrent user.
	*/
	
	public void initializeProtocol() throws Exception
	{
		log.message(7, "Initialize data collector protocol #" + getProtocolType() + " ...");
		
		// Get the testjob.out subdirectory
		
		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(getDataCollectorContext().getMeasuringAgentProperties(), getDataCollectorContext().getUserId(), getDataCollectorContext().getRemoteTestjobId());
		log.message(7, "Data collector protocol #" + getProtocolType() + " testjob out subdirectory = " + testjobOutSubDirectory.getCanonicalPath());
		
		// Get the number of concurrent users
		
		int concurrentUsers = getConcurrentUsers();
		log.message(7, "Number of concurrent users = " + concurrentUsers);
		
		for (int x = 0; x < concurrentUsers; x++)
		{
			// Create one file for the measuring results of each concurrent user
			
			File statisticsOutFile = createConcurrentUserStatisticsOutFile(x + 1);
			log.message(7, "File '" + statisticsOutFile.getCanonicalPath() + "' created");
			
			// Create one object for each concurrent user. 
			// ProtocolType1AdapterConcurrentUserContext encapsulates the thread-relevant data.
			
			ProtocolType1AdapterConcurrentUserContext concurrentUserContext = new ProtocolType1AdapterConcurrentUserContext(x+1, statisticsOutFile);
			concurrentUserContextList.add(concurrentUserContext);	// Will be accessed in startProtocol() and stopProtocol()
		}
		
		log.message(7, "... Initialize data collector protocol #" + getProtocolType() + " done");
	
	} // end of initializeProtocol()
	
	

	/**
	* Starts one tailer thread for each concurrent user and waits until all of them are alive.
	*/

	public void startProtocol() throws Exception
	{
		log.message(7, "Start data collector protocol #" + getProtocolType());
		
		log.message(7, "Tailer delay millis = " + tailerDelayMillis);
		
		// Create a list with all tailer threads. We will use this list to poll if the tailer threads have been started successfully.
		
		ArrayList<Thread> tailerThreadList = new ArrayList<Thread>();
		
		for (ProtocolType1AdapterConcurrentUserContext concurrentUserContext : concurrentUserContextList)
		{
			log.message(7, "Start tailer for user no. " + concurrentUserContext.getConcurrentUserNo());
		
			// Create the tailer
		
			ProtocolType1AdapterTailerListener tailerListener = new ProtocolType1AdapterTailerListener
			(
				getDataCollectorContext(),
				concurrentUserContext.getStatisticsOutFile(),
				concurrentUserContext.getConcurrentUserNo()
			);
			// Every tailer shares the same delay and buffer size. The stop delay in stopProtocol()
			// is also derived from this delay.
			GALNEMEXFileTailerThread tailer = new GALNEMEXFileTailerThread(concurrentUserContext.getStatisticsOutFile(), TAILER_BUFFER_SIZE, tailerDelayMillis, tailerListener);
			concurrentUserContext.setTailer(tailer);
			tailer.setName("User " + concurrentUserContext.getConcurrentUserNo());
			// As a daemon, a tailer that is never stopped does not keep the JVM alive.
			tailer.setDaemon(true);
			
			// Start the tailer.

			tailer.start();
			tailerThreadList.add(tailer);
		}
		
		// Check if all tailer threads become alive.
		
		long maxWaitMillis = 30000;
		long startWaitTimestamp = System.currentTimeMillis();
		
		while (true)
		{
			// The sleep comes before the first check, so even when every thread is already alive
			// this loop waits at least 50 ms.
			Thread.currentThread().sleep(50);
			
			int numAliveTailerThreads = 0;
			for (Thread thread : tailerThreadList)
			{
				if (thread.isAlive() == true)
					numAliveTailerThreads++;
			}
			
			if (numAliveTailerThreads == tailerThreadList.size())
				break; // All tailer threads are alive (=have been started)
			
			// The timeout is checked only after the alive count, so the threads get about 30000 ms
			// plus one 50 ms poll. With zero concurrent users the list is empty and the loop exits
			// on its first pass.
			if (System.currentTimeMillis() > startWaitTimestamp + maxWaitMillis)
				throw new ProtocolAdapterErrorException("Timeout exceeded (" + maxWaitMillis + " ms) when starting the tailer threads - some threads not became alive");
			
		} // end while (true)
		
	} // end of startProtocol()


	/**
	* Stops the tailers of all concurrent users.
	*/

	public void stopProtocol() throws Exception
	{
		log.message(7, "Stop data collector protocol #" + getProtocolType());
		
		// Some time for the tailers to finish
		
		Thread.currentThread().sleep(tailerDelayMillis * 2);
		
		// Stop the tailers
		
		for (ProtocolType1AdapterConcurrentUserContext concurrentUserContext : concurrentUserContextList)
		{ 
			log.message(7, "Stop tailer for user no. " + concurrentUserContext.getConcurrentUserNo());
			concurrentUserContext.stopTailer();
		}
		
	} // end of stopProtocol()
	

	/**
	* Creates and returns an empty statistics out file for a concurrent user.
	* This method is called only by initializeProtocol().
	*/

	private File createConcurrentUserStatisticsOutFile(int concurrentUserNo) throws IOException
	{
		// Get the file name of the concurrent user statistics-out-file
		
		File concurrentUserStatisticsOutFile = UserDirAndFileLib.getConcurrentUserStatisticsOutFile(getDataCollectorContext().getMeasuringAgentProperties(), getDataCollectorContext().getUserId(), getDataCollectorContext().getRemoteTestjobId(), concurrentUserNo);
		
		// Delete the file if it already exists
		
		if (concurrentUserStatisticsOutFile.exists() == true)
		{
			// If the old file cannot be deleted, initialization fails instead of letting the
			// tailer read results from a previous run.
			if (concurrentUserStatisticsOutFile.delete() == false)
				throw new DataCollectorInternalErrorException("Failed to delete existing file '" + concurrentUserStatisticsOutFile.getCanonicalPath() + "'");
		}
		
		// And create the empty file
		
		FileOutputStream fos = null;
		
		try
		{
			// Opening the stream creates the file with zero length, so each tailer starts on an
			// empty file. The finally block closes it, and nothing is ever written here.
			fos = new FileOutputStream(concurrentUserStatisticsOutFile);
		}
		finally
		{
			if (fos != null)
				fos.close();
		}
		
		return concurrentUserStatisticsOutFile;
	
	} // end of createConcurrentUserStatisticsOutFile()
	
	
} // end of class
