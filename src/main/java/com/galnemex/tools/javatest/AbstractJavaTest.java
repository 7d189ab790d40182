package com.galnemex.tools.javatest;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance is one simulated user. startUserThread runs it on a new Thread, so the instance
 * itself is never started. Settings, the user list and the abort flag are static and shared by
 * every user in the JVM.
 */
public abstract class AbstractJavaTest extends Thread
{
	// ------------------------------------------------ constants ----------------------------------

	// log levels
	public static final int LOG_DEBUG = 4;
	public static final int LOG_TRACE = 6;
	public static final int LOG_INFO = 7;
	public static final int LOG_WARN = 8;
	public static final int LOG_ERROR = 9;
	public static final int LOG_FATAL = 10;

	// statistic types
	public static final String STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART = "sample-event-time-chart";
	public static final String STATISTIC_TYPE_THROUGHPUT_TIME_CHART = "throughput-time-chart";
	public static final String STATISTIC_TYPE_CUMULATIVE_COUNTER_LONG = "cumulative-counter-long";
	public static final String STATISTIC_TYPE_EFFICIENCY_RATIO_PERCENT = "efficiency-ratio-percent";
	public static final String STATISTIC_TYPE_AVERAGE_AND_CURRENT_VALUE = "average-and-current-value";

	// session status
	public static final int SESSION_STATUS_SUCCESS = 0;
	public static final int SESSION_STATUS_FAILED = 1;
	public static final int SESSION_STATUS_END_OF_USER = 2;
	public static final int SESSION_STATUS_END_OF_TEST = 3;
	
	public static final java.util.HashSet<Integer> VALID_SESSION_STATUS_SET = new java.util.HashSet<Integer>( java.util.Arrays.asList( SESSION_STATUS_SUCCESS, SESSION_STATUS_FAILED, SESSION_STATUS_END_OF_USER, SESSION_STATUS_END_OF_TEST ) );
	
	// error severities
	public static final String ERROR_SEVERITY_WARNING = "warning";
	public static final String ERROR_SEVERITY_ERROR = "error";
	public static final String ERROR_SEVERITY_FATAL = "fatal";
		
	// encode algorithm
    public static final int ENCODE_ALGORITHM_NONE = 0x00;
    public static final int ENCODE_ALGORITHM_ENCODE = 0x01;
    public static final int ENCODE_ALGORITHM_DECODE = 0x02;
    
	public static final java.util.HashSet<Integer> VALID_ENCODE_ALGORITHM_SET = new java.util.HashSet<Integer>( java.util.Arrays.asList( ENCODE_ALGORITHM_NONE,ENCODE_ALGORITHM_DECODE,  ENCODE_ALGORITHM_ENCODE ) );

    // file names to control the test
 	public static final String SUSPEND_TESTJOB_FILE_NAME = "GALNEMEX_Action_SuspendTest.txt";
 	/**
 	 * Both control files are looked up in the -dataOutputDir directory. Only their existence
 	 * matters.
 	 */
 	public static final String ABORT_TESTJOB_FILE_NAME = "GALNEMEX_Action_AbortTest.txt";

	// arguments
	private static int argNumberOfUsers = 1;
	private static int argMaxTestDuration = 60;
	private static int argMaxSessionLoopsPerUser = -1;
	private static int argDelayPerSessionLoopMillis = 0;
	private static int argRampUpTime = 5;
	private static java.io.File argDataOutputDirectory = null;
	private static String argJobDescription = "";
	private static boolean argDebugExecution = false;
	private static boolean argDebugMeasuring = false;
	
	// logging
	public static com.galnemex.tools.logging.StdoutLogAdapter stdoutLog = new com.galnemex.tools.logging.StdoutLogAdapter();

	// execution
	private static Thread mainProgramThread = null;
	private static AbstractJavaTestFileApiThread fileApiThread = null;

	private static long executeStartTimestamp = -1;
	private static long executeEndTimestamp = -1;

	private static java.util.concurrent.atomic.AtomicInteger resumeLockCount = new java.util.concurrent.atomic.AtomicInteger();
	private static volatile boolean globalAbortFlag = false;
	/**
	 * -1 until the first abort-file probe. Shared by all users.
	 */
	private static Long lastAbortCheckTimestamp = (long) -1;

	/**
	 * All access to simulatedUserList goes through this lock.
	 */
	private static volatile java.util.concurrent.locks.ReentrantReadWriteLock rwLock = new java.util.concurrent.locks.ReentrantReadWriteLock();
	private static java.util.ArrayList<AbstractJavaTest> simulatedUserList = new java.util.ArrayList<AbstractJavaTest>();

	private static final AtomicInteger testResultAnnotationEventIdExecCounter = new AtomicInteger( -1 );

	// individual user data
	private final int userNumber;
	private volatile int sessionLoopNumber = 0;
	private Thread userThread = null;

	private volatile boolean isSuspended = false;
	private volatile boolean onUserTestAbortCalled = false;
		
	private java.io.File userStatisticsOutFile = null;
	private BufferedWriter userStatisticsOutWriter = null;

	private long numPassedSessions = 0;
	private long numFailedSessions = 0;
	private java.util.concurrent.atomic.AtomicLong specificPassedLoopTimeDuration = new java.util.concurrent.atomic.AtomicLong();

	// ------------------------------------------------ public static methods ----------------------------------

	// logTestSpecificResourceFileNames()
	// ----------------------------------
	public static void logTestSpecificResourceFileNames( Class clazz )
	{
		// getDeclaredAnnotation ignores annotations inherited from superclasses, so the given
		// class itself must carry ResourceFiles. Without it nothing is logged.
		Annotation resourceFilesAnnotation = clazz.getDeclaredAnnotation( ResourceFiles.class );
		if ( resourceFilesAnnotation != null )
		{
			ResourceFiles resourceFiles = (ResourceFiles) resourceFilesAnnotation;
			
			stdoutLog.message( AbstractJavaTest.LOG_INFO, "--- vvv --- resource files --- vvv ---" );
			
			for( String fileName : resourceFiles.fileNames() )
			{
				stdoutLog.message( AbstractJavaTest.LOG_INFO, fileName );
			}
			
			stdoutLog.message( AbstractJavaTest.LOG_INFO, "--- ^^^ --- resource files --- ^^^ ---" );
		}
	}
	
	// addSimulatedUser()
	// ------------------
	public static void addSimulatedUser(AbstractJavaTest abstractJavaTestInstance )
	{
		try
		{
			rwLock.writeLock().lock();
			simulatedUserList.add( abstractJavaTestInstance );
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	// startUserThreads()
	// ------------------
	public static void startUserThreads() throws InterruptedException
	{
		// Set before the ramp-up, so the -duration limit counts the ramp-up time. It is also set
		// when there are no users.
		executeStartTimestamp = System.currentTimeMillis();

		// A ramp-up of 0 or less starts all users at once, under the write lock.
		if ( argRampUpTime > 0 )
		{
			// start user threads according to a ramp up time

			if ( simulatedUserList.size() == 0 )
			{
				// no users running
				return;
			}

			// fill start timestamps of threads into a stack
			java.util.ArrayDeque<Long> startThreadsTimeStack = new java.util.ArrayDeque<Long>(simulatedUserList.size() );

			// All offsets share one base, so time spent starting earlier users does not delay
			// later ones. A user whose start time has already passed starts at once.
			long testStartTimestamp = System.currentTimeMillis();

			// Offsets spread users over slightly less than the ramp-up time. Example with 10 s and
			// 4 users: x = 0 to 3 gives 0, 3125, 6250 and 9375 ms. The last user always starts
			// before the full ramp-up, at R * (n*n - 1) / (n*n).
			for ( int x = simulatedUserList.size() - 1; x >= 0; x-- )
			{
				// offset = ramp up millis * ( x / users ) * ( ( users + 1 ) / users )
				long startOffsetMillis = Math.round(argRampUpTime * 1000L * ( (double) x / simulatedUserList.size() ) *  ( (double) ( simulatedUserList.size() + 1 ) / simulatedUserList.size() ) );
				// Pushed from the last user down, so pops return offsets in ascending order and
				// the first pop is offset 0.
				startThreadsTimeStack.push( testStartTimestamp + startOffsetMillis);
			}

			// start the user threads
			while ( true )
			{
				AbstractJavaTest nextJavaTest = null;

				try
				{
					// Each pass picks the first user without a thread, so users start in list
					// order. The lock is released before the sleep.
					rwLock.writeLock().lock();

					// find the next user instance whose thread is not started yet
					for (AbstractJavaTest abstractJavaTest : simulatedUserList )
					{
						if ( abstractJavaTest.userThread == null )
						{
							nextJavaTest = abstractJavaTest;
							break;
						}
					}
				}
				finally
				{
					rwLock.writeLock().unlock();
				}

				if ( nextJavaTest == null )
				{
					// all user instances / threads started
					break;
				}

				long currentTime = System.currentTimeMillis();
				// There is one start time per user counted when the stack was filled.
				long threadStartTime = startThreadsTimeStack.pop();
				if ( threadStartTime - currentTime > 0 )
				{
					Thread.currentThread().sleep(threadStartTime - currentTime);
				}

				nextJavaTest.startUserThread();
			}
		}
		else
		{
			try
			{
				// start all threads
				rwLock.writeLock().lock();
				for (AbstractJavaTest abstractJavaTest : simulatedUserList )
				{
					abstractJavaTest.startUserThread();
				}
			}
			finally
			{
				rwLock.writeLock().unlock();
			}
		}
	}

	// waitUserThreadsEnd()
	// --------------------
	public static void waitUserThreadsEnd() throws InterruptedException
	{
		while ( true )
		{
			// Sleeps first, so this returns no sooner than one second after the call.
			Thread.currentThread().sleep( 1000 );
			
			try
			{
				rwLock.readLock().lock();
				
				boolean allTreadsTerminated = true;

				for (AbstractJavaTest abstractJavaTest : simulatedUserList )
				{
					// A user that was never started counts as terminated.
					if ( abstractJavaTest.userThread != null )
					{
						if ( abstractJavaTest.userThread.isAlive() == true )
						{
							allTreadsTerminated = false;
							break;
						}
					}
				}

				if ( allTreadsTerminated == true )
				{
					// The end timestamp is set only here, once every started thread has ended.
					executeEndTimestamp = System.currentTimeMillis();				
					return;
				}
			}
			finally
			{
				rwLock.readLock().unlock();
			}
		}
	}

	// getTotalPassedSessions()
	// ------------------------
	public static long getTotalPassedSessions()
	{
		// Sums the counters of all added users, whether started or not.
		long totalPassedSessions = 0;

		try
		{
			rwLock.readLock().lock();
			
			for (AbstractJavaTest abstractJavaTest : simulatedUserList )
			{
				totalPassedSessions = totalPassedSessions + abstractJavaTest.numPassedSessions;
			}
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return totalPassedSessions;
	}

	// getTotalFailedSessions()
	// ------------------------
	public static long getTotalFailedSessions()
	{
		long totalFailedSessions = 0;

		try
		{
			rwLock.readLock().lock();
			
			for (AbstractJavaTest abstractJavaTest : simulatedUserList )
			{
				totalFailedSessions = totalFailedSessions + abstractJavaTest.numFailedSessions;
			}
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return totalFailedSessions;
	}

	// getExecuteStartTimestamp()
	// --------------------------
	public static long getExecuteStartTimestamp()
	{
		return executeStartTimestamp;
	}
	
	// getExecuteEndTimestamp()
	// ------------------------
	public static long getExecuteEndTimestamp()
	{
		return executeEndTimestamp;
	}

	// isGlobalAbortFlag()
	// -----------
	public static boolean isGlobalAbortFlag()
	{
		return globalAbortFlag;
	}

	// getFileApiThread()
	// ------------------
	public static AbstractJavaTestFileApiThread getFileApiThread()
	{
		return fileApiThread;
	}

	// suspendFileExists()
	// -------------------
	private static boolean suspendFileExists()
	{
		java.io.File suspendFile = new java.io.File( argDataOutputDirectory.getPath() + java.io.File.separator + SUSPEND_TESTJOB_FILE_NAME );

		return suspendFile.exists();
	}

	// abortFileExists()
	// -----------------
	private static boolean abortFileExists()
	{
		java.io.File abortFile = new java.io.File( argDataOutputDirectory.getPath() + java.io.File.separator + ABORT_TESTJOB_FILE_NAME );

		return abortFile.exists();
	}

	// triggerAbortTest()
	// ------------------
	private static void triggerAbortTest()
	{
		stdoutLog.message( LOG_FATAL, "Abort test execution for all users" );

		try
		{
			// A read lock is enough because the list is not changed, only its threads are
			// interrupted. Users not started yet have no thread and find the flag at their first
			// loop check.
			rwLock.readLock().lock();

			for (AbstractJavaTest abstractJavaTest : simulatedUserList )
			{
				if ( abstractJavaTest.userThread != null )
				{
					// interrupt all started user threads
					abstractJavaTest.userThread.interrupt();
				}
			}
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		// Set after the interrupts. User loops and long sleep() calls also poll it.
		globalAbortFlag = true;
	}
	
	// sleep()
	// -------
	// same as Thread.sleep, but this method interrupts long time sleeps if the global abort flag is set
	public static void sleep( long millis ) throws InterruptedException
	{
		// Waits under 5 s are one plain sleep. Longer waits sleep in 500 ms steps and end early
		// once the global abort flag is set. Otherwise they end when elapsed time exceeds millis,
		// so 5000 ms takes between 5000 and about 5500 ms. An interrupt ends either form with
		// InterruptedException.
		if ( millis < 5000 )
		{
			Thread.currentThread().sleep( millis );
			return;
		}
		
		long sleepStart = System.currentTimeMillis();

		while ( true )
		{
			Thread.currentThread().sleep( 500 );
			
			if ( System.currentTimeMillis() - sleepStart > millis )
			{
				return;
			}
			
			if ( globalAbortFlag == true )
			{
				return;
			}
		}
	}

	// ------------------------------------------------ constructor ----------------------------------

    // AbstractJavaTest()
	// ------------------
    /**
     * Constructs an instance of AbstractJavaTest.
     * This is the base implementation for a performance execution test plugin. 
     * A test program must be derived from this class. Several instances of the derived class
     * are created at the begin of a test execution to simulate several threads, also named "user".
     * Each user instance gets a distinct number beginning by 1.
     * 
     * @param userNumber  the instance number of this user instance beginning by 1.
     * @throws IOException if the user statistics out file cannot be opened
     */
	public AbstractJavaTest( int userNumber ) throws IOException
	{
		// -1 marks that no loop time is set. It must be -1 before the first loop so the first
		// setSpecificPassedLoopTimeDuration call takes effect.
		this.specificPassedLoopTimeDuration.set( -1 );

        if ( userNumber < 1 )
        {
            throw new IllegalArgumentException( "User number less than 1" );
        }
        this.userNumber = userNumber;

		// open the user statistics out file
		this.userStatisticsOutFile = new java.io.File(argDataOutputDirectory.getPath() + java.io.File.separator + "user_" + userNumber + "_statistics.out");
		// Requires abstractMain to have set the data output directory. An existing file is
		// appended to, so earlier records in it are kept; otherwise the file is created.
		if ( this.userStatisticsOutFile.exists() == true )
		{
			this.userStatisticsOutWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.userStatisticsOutFile, true ),StandardCharsets.UTF_8));
		}
		else
		{
			this.userStatisticsOutWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.userStatisticsOutFile, false ),StandardCharsets.UTF_8));
		}
	}

	// ------------------------------------------------ public methods ----------------------------------

	// getUserNumber()
	// ---------------
	public int getUserNumber()
	{
		return this.userNumber;
	}

	// getSessionLoopNumber()
	// ----------------------
	public int getSessionLoopNumber()
	{
		return this.sessionLoopNumber;
	}

	// getStdoutLogAdapter()
	// ---------------------
	public com.galnemex.tools.logging.StdoutLogAdapter getStdoutLogAdapter()
	{
		return stdoutLog;
	}
	
	// ------------------------------------------------ internal support methods ----------------------------------

	// startUserThread()
	// -----------------
	private void startUserThread()
	{
		// create the user thread
		this.userThread = new Thread( this );
		this.userThread.setName("User-" + this.userNumber );
		// Non-daemon, so the JVM keeps running while any user thread is alive.
		this.userThread.setDaemon(false );
		this.userThread.start();
	}

	// callUserTestAbort()
	// -------------------
	private void callUserTestAbort() throws Exception
	{
		// Keeps onUserTestAbort to at most once per user. The flag is set only after the callback
		// returns, so a callback that throws may run again on a later abort path.
		if ( this.onUserTestAbortCalled == false )
		{
			this.onUserTestAbort( this.userNumber );
			this.onUserTestAbortCalled = true;
		}
	}
	
	// setSpecificPassedLoopTimeDuration()
	// -----------------------------------
	/**
	 * Sets the time duration of the current loop to be registered as passed loop time.
	 * If this method was not called, the registered loop time is the time measured
	 * between the loop start and the end of the passed session.
	 * The value is only taken if no value is set yet for the current loop, subsequent calls
	 * are ignored.
	 * 
	 * @param millis duration time of the loop in milliseconds
	 */
	public void setSpecificPassedLoopTimeDuration( long millis )
	{
		this.specificPassedLoopTimeDuration.compareAndSet( -1, millis );
	}
	
	// overrideSpecificPassedLoopTimeDuration()
	// ----------------------------------------
	/**
	 * Overrides always the time duration of a loop.
	 * 
	 * @param millis duration time of the loop in milliseconds
	 */
	public void overrideSpecificPassedLoopTimeDuration( long millis )
	{
		this.specificPassedLoopTimeDuration.set( millis );
	}
	
	// getSpecificPassedLoopTimeDuration()
	// ------------------------------------------
	/**
	 * Returns the time duration of a loop set by setSpecificPassedLoopTimeDuration() or
	 * {@code -1}
	 * @return duration time of the loop in milliseconds, or {@code -1} if not set
	 */
	public long getSpecificPassedLoopTimeDuration()
	{
		return this.specificPassedLoopTimeDuration.get();
	}
	
	// run()
	// -----
	// runs the test user instance defined by this object instance
	public void run()
	{
		// Order per user: declare statistics, write the execute-start record, call
		// executeUserStart, then run the session loop.
		stdoutLog.message(LOG_INFO, "User started");

		try
		{
			boolean isEndOfTest = false;

			this.declareStatistics();
			this.registerExecuteStart();

			try
			{
				// A user-failed exception ends only this user, with executeUserEnd. A test-failed
				// exception sets the global flag without interrupting anyone, so other users stop
				// at their next loop check or long sleep(). Any other exception ends the user
				// without executeUserEnd.
				this.executeUserStart(this.userNumber);
			}
			catch (AbstractJavaTestPluginUserFailedException ujfex)
			{
				stdoutLog.message(LOG_ERROR, "User aborted by plug-in", ujfex);
				this.executeUserEnd(this.userNumber);
				return; // User terminated by plug-in
			}
			catch (AbstractJavaTestPluginTestFailedException tfex)
			{
				globalAbortFlag = true;
				stdoutLog.message(LOG_ERROR, "Test execution aborted by plug-in", tfex);

				this.callUserTestAbort();

				return; // Test terminated by plug-in
			}

			// main loop for session requests

			while ( true )
			{
				// Incremented before the checks, so maxLoops 3 runs loops 1 to 3 and the fourth
				// pass leaves. -1 means no limit.
				this.sessionLoopNumber++;
				if (argMaxSessionLoopsPerUser != -1 )
				{
					if ( this.sessionLoopNumber > argMaxSessionLoopsPerUser )
					{
						break;
					}
				}

				// Whole seconds, strictly greater. With -duration 60 a loop may still start at
				// 60.999 s. The clock runs from the start of startUserThreads, so ramp-up and
				// suspended time count too.
				long elapsedSeconds = (System.currentTimeMillis() - executeStartTimestamp) / 1000;
				if ( elapsedSeconds > argMaxTestDuration)
				{
					break;
				}

				// abort the test if the abort file exists, checked at most every 5 seconds

				synchronized (lastAbortCheckTimestamp)
				{
					// -1 means not yet probed, so the first pass of the first user probes at once.
					// The timestamp is shared, so the file is probed at most every 5 s across all
					// users, not per user.
					boolean checkAbortAbortFile = lastAbortCheckTimestamp == -1;
					if ( checkAbortAbortFile == false )
					{
						checkAbortAbortFile = System.currentTimeMillis() - lastAbortCheckTimestamp > 5000;
					}
					if ( checkAbortAbortFile == true )
					{
						lastAbortCheckTimestamp = System.currentTimeMillis();

						if (abortFileExists() == true )
						{
							stdoutLog.message(LOG_WARN, "Test execution aborted by abort file");
							// onUserTestAbort runs for this user before the others are
							// interrupted.
							this.callUserTestAbort();
							triggerAbortTest();
							return; // Test aborted
						}
					}
				}

				// Checked after the abort file and before the suspend file, so an abort also ends
				// a suspended user. A suspended user passes through here every 100 ms.
				if ( globalAbortFlag == true )
				{
					stdoutLog.message(LOG_WARN, "Test execution aborted by global abort flag");
					callUserTestAbort();
					return; // Test aborted
				}

				// Catches an interrupt that arrived outside a sleep.
				if ( Thread.currentThread().isInterrupted() == true )
				{
					stdoutLog.message(LOG_WARN, "User execution aborted by interrupted condition");
					this.callUserTestAbort();
					return;
				}

				// Checked on every pass while the file is present. The duration and abort checks
				// above still apply to a suspended user.
				if ( suspendFileExists() == true)
				{
					// suspend the user

					if ( this.isSuspended == false )
					{
						// The flag keeps onUserSuspend and the suspend record to once per suspend
						// period.
						this.isSuspended = true;

						stdoutLog.message(LOG_INFO, "User suspended");

						this.onUserSuspend( this.userNumber );
						this.registerExecuteSuspend();
					}

					// sleep 100 ms to wait until suspend file is deleted

					this.sessionLoopNumber = this.sessionLoopNumber - 1; // correct sessionLoopNumber by -1 to have no increased counters during the suspend operation
					// An interrupt during this sleep leaves run through InterruptedException.
					Thread.currentThread().sleep( 100 );
					continue; // go to the next loop iteration without executing anything
				}

				// Resume runs on the first pass after the suspend file is gone, before the next
				// session.
				if ( this.isSuspended == true )
				{
					// resume the user

					if ( argNumberOfUsers > 1 )
					{
						// apply delay according to the ramp up time to the resume process in order to have the same wait time between several users
						// as during the original ramp up of the users
						// wait time formula: ( ( rampup time millis / ( number of users -1 ) ) * ( user number - 1 ) )

						long sleepMillisRampup = Math.round( (argRampUpTime * 1000L) / (double) (argNumberOfUsers-1) ) * (this.userNumber -1);
						// Example: ramp-up 5 s and 3 users give round(5000 / 2) = 2500, so users
						// 1, 2 and 3 wait 0, 2500 and 5000 ms. The wait uses -users, not the
						// number of added instances. It goes through sleep(), so it ends early on
						// the global abort flag.
						sleep( sleepMillisRampup );
					}

					stdoutLog.message(LOG_INFO,"User resumed");

					this.onUserResume(userNumber);
					this.registerExecuteResume();
					this.isSuspended = false;

					// Probed again after the resume wait, which can last up to the full ramp-up
					// time.
					if ( abortFileExists() == true )
					{
						stdoutLog.message(LOG_WARN, "Test execution aborted by global abort flag" );

						// Note: onUserTestAbort() is not called here
						return; // Test aborted
					}
				}

				// perform a session execution

				if ( this.sessionLoopNumber > 1 )
				{
					// There is no delay before the first loop. The delay goes through sleep(), so
					// long delays end early on the global abort flag.
					if (argDelayPerSessionLoopMillis > 0 )
					{
						sleep(argDelayPerSessionLoopMillis);
					}
				}

				// Loop time is measured from the timestamp returned here, which is taken after the
				// start record was written.
				long loopStartTime = this.registerLoopStart();

				stdoutLog.message(LOG_INFO,"Start execute session no. " + this.sessionLoopNumber + " ...");

				boolean isEndOfUser = false;
				int sessionStatus = -1;
				try
				{
			  		// Exceptions other than the three below leave run. InterruptedException calls
			  		// onUserTestAbort; anything else is only logged.
			  		sessionStatus = this.executeUserSession( this.userNumber, this.sessionLoopNumber );
			  	}
			 	catch( AbstractJavaTestPluginSessionFailedException eex )
				{
					sessionStatus = SESSION_STATUS_FAILED;
					stdoutLog.message( LOG_WARN, "Session aborted by plug-in: " + eex.getMessage(), eex );
				}
				catch( AbstractJavaTestPluginUserFailedException eex )
				{
					sessionStatus = SESSION_STATUS_END_OF_USER;
					stdoutLog.message( LOG_ERROR, "User aborted by plug-in: " + eex.getMessage(), eex );
				}
				catch( AbstractJavaTestPluginTestFailedException eex )
				{
					sessionStatus = SESSION_STATUS_END_OF_TEST;
					stdoutLog.message( LOG_FATAL, "Test aborted by plug-in: " + eex.getMessage(), eex );
				}

				// Every status except success counts as a failed session. END_OF_USER and
				// END_OF_TEST also end this user, after executeUserSessionEnd.
				switch( sessionStatus )
				{
					case SESSION_STATUS_SUCCESS:

						this.numPassedSessions++;
						// Reads and resets to -1 in one step, so a plug-in value applies to this
						// loop only. Only this path resets it. A value set during a failed loop
						// stays, and setSpecificPassedLoopTimeDuration calls have no effect until
						// a loop passes.
						long specificPassedLoopTime = this.specificPassedLoopTimeDuration.getAndSet( -1 );
						if ( specificPassedLoopTime >= 0 )
						{
							// loop time set by the plug-in
							this.registerLoopPassed( specificPassedLoopTime );
						}
						else
						{
							this.registerLoopPassed( System.currentTimeMillis() - loopStartTime );
						}
						this.executeUserSessionEnd( sessionStatus, this.userNumber, this.sessionLoopNumber );
						stdoutLog.message( LOG_INFO, "... End execute session no. " + this.sessionLoopNumber + " successful passed" );
						break;

					case SESSION_STATUS_FAILED:

						this.numFailedSessions++;
						this.registerLoopFailed();
						this.executeUserSessionEnd( sessionStatus, this.userNumber, this.sessionLoopNumber );
						stdoutLog.message( LOG_WARN, "... End execute session no. " + this.sessionLoopNumber + " failed: Start execute next session" );
						break;

					case SESSION_STATUS_END_OF_USER:

						this.numFailedSessions++;
						this.registerLoopFailed();
						isEndOfUser = true;
						this.executeUserSessionEnd( sessionStatus, this.userNumber, this.sessionLoopNumber );
						stdoutLog.message( LOG_ERROR, "... End execute session no. " + this.sessionLoopNumber + " failed: Terminate user" );
						break;

					case SESSION_STATUS_END_OF_TEST:

						this.numFailedSessions++;
						this.registerLoopFailed();
						isEndOfUser = true;
						isEndOfTest = true;
						this.executeUserSessionEnd( sessionStatus, this.userNumber, this.sessionLoopNumber );
						stdoutLog.message( LOG_FATAL, "... End execute session no. " + this.sessionLoopNumber + " failed: Abort test" );
						break;

					// Reached for return values outside the four statuses, including -1. The
					// exception goes to the Throwable handler, so executeUserEnd is not called.
					default:

						// invalid return value of executeUserSession()
						 throw new RuntimeException("Invalid session status: " + sessionStatus );
				}

				if ( isEndOfUser == true )
				{
					break;
				}
			} // end main loop

			// Reached after the loop cap, the duration limit or END_OF_USER/END_OF_TEST. Aborts
			// return early and never get here.
			this.executeUserEnd(this.userNumber);

			stdoutLog.message(LOG_INFO,"User normal terminated");

			// The other users are interrupted only now, after this user has finished
			// executeUserEnd.
			if (isEndOfTest == true)
			{
				// abort test for all user threads
				triggerAbortTest();
			}
		}
		catch (InterruptedException ie)
		{
			// the user thread was interrupted, for example by triggerAbortTest()

			try
			{
				// Reached from any InterruptedException in this thread, whether from sleeps here
				// or from plug-in callbacks. onUserTestAbort still runs at most once.
				this.callUserTestAbort();
			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
			}

			stdoutLog.message( LOG_WARN, "User execution aborted by InterruptedException" );
		}
		catch ( Throwable tr )
		{
			// Covers exceptions from declareStatistics, from the other plug-in callbacks and from
			// an invalid session status. No abort or end callback runs here.
			stdoutLog.message(LOG_ERROR, "User unexpectedly terminated", tr );
		}
		finally
		{
			// Runs on every exit, including the early returns, so each user file gets an
			// execute-end record.
			this.registerExecuteEnd();
		}
	}

	// ------------------------------------------------ abstract methods ----------------------------------

	/**
	 * Must be overwritten in the test plug-in.
	 * Declares all statistics of the user by calling declareStatistic().
	 * Invoked once per user at the start of the user thread.
	 *
	 * @throws Exception if the declaration fails, the user terminates
	 */
	public abstract void declareStatistics() throws Exception;
	
	/**
	 * Must be overwritten in the test plug-in.
	 * Initializes one user instance.
	 * Invoked once per user after the statistics are declared and before the first session loop.
	 * Throwing an AbstractJavaTestPluginUserFailedException terminates the user,
	 * throwing an AbstractJavaTestPluginTestFailedException aborts the test.
	 *
	 * @param userNumber Number of the user thread beginning from 1.
	 * @throws Exception if the initialization fails
	 */
	public abstract void executeUserStart(int userNumber) throws Exception;


	/**
	 * Must be overwritten in the test plug-in.
	 * Executes one session loop of one user.
	 * <p>
	 * If this method throws an AbstractJavaTestPluginSessionFailedException, the session is counted as failed
	 * and the next session loop is executed.
	 * If this method throws an AbstractJavaTestPluginUserFailedException, the current user thread is terminated.
	 * Other user threads are not influenced by such an exception.
	 * If this method throws an AbstractJavaTestPluginTestFailedException, the whole test execution is aborted.
	 *
	 * @param userNumber Number of the user thread beginning from 1.
	 * @param sessionLoopNumber Number of the session loop of the user, beginning from 1
	 * @return The SESSION_STATUS_xyz value of the executed loop.
	 * @throws AbstractJavaTestPluginSessionFailedException if the session has failed
	 * @throws AbstractJavaTestPluginUserFailedException if the user must be terminated
	 * @throws AbstractJavaTestPluginTestFailedException if the test must be aborted
	 * @throws Exception on any other error, the user terminates
	 */
	public abstract int executeUserSession( int userNumber, int sessionLoopNumber ) throws AbstractJavaTestPluginSessionFailedException, AbstractJavaTestPluginUserFailedException, AbstractJavaTestPluginTestFailedException, Exception;


	/**
	 * Must be overwritten in the test plug-in.
	 * Invoked after each session loop of one user, after the loop result was registered.
	 *
	 * @param sessionStatus The SESSION_STATUS_xyz value of the executed loop.
	 * @param userNumber Number of the user thread beginning from 1.
	 * @param sessionLoopNumber Number of the session loop of the user, beginning from 1
	 * @throws Exception on any error, the user terminates
	 */
	public abstract void executeUserSessionEnd( int sessionStatus, int userNumber, int sessionLoopNumber ) throws Exception;

	
	/**
	 * Must be overwritten in the test plug-in.
	 * Invoked once when the user is suspended because the suspend file exists.
	 *
	 * @param userNumber Number of the user thread beginning from 1.
	 * @throws Exception on any error, the user terminates
	 */
	public abstract void onUserSuspend(int userNumber) throws Exception;


	/**
	 * Must be overwritten in the test plug-in.
	 * Invoked once when the user is resumed after the suspend file was deleted.
	 *
	 * @param userNumber Number of the user thread beginning from 1.
	 * @throws Exception on any error, the user terminates
	 */
	public abstract void onUserResume(int userNumber) throws Exception;


	/**
	 * Must be overwritten in the test plug-in.
	 * Invoked once per user after the last session loop when the user terminates normally.
	 *
	 * @param userNumber Number of the user thread beginning from 1.
	 * @throws Exception on any error
	 */
	public abstract void executeUserEnd(int userNumber) throws Exception;
	
	/**
	 * Must be overwritten in the test plug-in.
	 * Invoked at most once per user when the test execution is aborted, for example by the abort file,
	 * by the global abort flag or by an interrupt of the user thread.
	 *
	 * @param userNumber Number of the user thread beginning from 1.
	 * @throws Exception on any error
	 */
	public abstract void onUserTestAbort( int userNumber ) throws Exception;
	
	// ------------------------------------------------ statistics output methods ----------------------------------

	private void writeStatisticsObject( com.eclipsesource.json.JsonObject jsonObject )
	{
		// Writes one JSON object per line and flushes at once, so each record reaches the file as
		// soon as it is written. Write errors are printed and dropped; the caller is not told.
		try
		{
			String jsonString = jsonObject.toString() + System.lineSeparator();

			this.userStatisticsOutWriter.write(jsonString, 0, jsonString.length());
			this.userStatisticsOutWriter.flush();
		}
		catch ( IOException ie )
		{
			ie.printStackTrace();
		}
	}

	private void registerExecuteStart()
	{
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "register-execute-start" );
		jsonObject.add("timestamp", System.currentTimeMillis());
		writeStatisticsObject(jsonObject);
	}

	private void registerExecuteSuspend()
	{
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "register-execute-suspend" );
		jsonObject.add("timestamp", System.currentTimeMillis());
		writeStatisticsObject(jsonObject);
	}

	private void registerExecuteResume()
	{
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "register-execute-resume" );
		jsonObject.add("timestamp", System.currentTimeMillis());
		writeStatisticsObject(jsonObject);
	}

	private void registerExecuteEnd()
	{
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "register-execute-end" );
		jsonObject.add("timestamp", System.currentTimeMillis());
		writeStatisticsObject(jsonObject);
	}

	private long registerLoopStart()
	{
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "register-loop-start" );
		jsonObject.add("timestamp", System.currentTimeMillis());
		writeStatisticsObject(jsonObject);

		return System.currentTimeMillis();
	}

	private void registerLoopPassed( long loopTime )
	{
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "register-loop-passed" );
		jsonObject.add("loop-time", loopTime );
		jsonObject.add("timestamp", System.currentTimeMillis());
		writeStatisticsObject(jsonObject);
	}

	private void registerLoopFailed()
	{
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "register-loop-failed" );
		jsonObject.add("timestamp", System.currentTimeMillis());
		writeStatisticsObject(jsonObject);
	}
	
	/**
	 * Declares a statistic by writing it to the user statistics out file.
	 * @param statisticId id of the statistic
	 * @param statisticType one of the STATISTIC_TYPE_xyz values
	 * @param statisticTitle title of the statistic
	 * @param statisticSubtitle subtitle of the statistic
	 * @param yAxisTitle title of the y-axis
	 * @param unitText unit of the values
	 * @param sortPosition sort position of the statistic
	 * @param addToSummaryStatistic whether the statistic is added to the summary statistic
     * @param backgroundColor background color of the statistic
	 */
	public void declareStatistic( long statisticId, String statisticType, String statisticTitle, String statisticSubtitle, String yAxisTitle, String unitText, int sortPosition, boolean addToSummaryStatistic, String backgroundColor )
	{
		this.declareStatistic( statisticId, statisticType, statisticTitle, statisticSubtitle, yAxisTitle, unitText, sortPosition, addToSummaryStatistic, backgroundColor, false );
	}

	/**
	 * Explanation see above, only difference method: Sets the isPartOfMeasureSessionTime flag.
	 */
	public void declareStatistic( long statisticId, String statisticType, String statisticTitle, String statisticSubtitle, String yAxisTitle, String unitText, int sortPosition, boolean addToSummaryStatistic, String backgroundColor, boolean isPartOfMeasureSessionTime )
	{
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "declare-statistic" );
		jsonObject.add("statistic-id", statisticId );
		jsonObject.add("statistic-type", statisticType );
		jsonObject.add("statistic-title", statisticTitle );
		jsonObject.add("statistic-subtitle", statisticSubtitle );
		jsonObject.add("y-axis-title", yAxisTitle );
		jsonObject.add("unit-text", unitText );
		jsonObject.add("sort-position", sortPosition );
		jsonObject.add("add-to-summary-statistic", addToSummaryStatistic );
        jsonObject.add("background-color", backgroundColor );
		jsonObject.add("isPartOfMeasureSessionTime", isPartOfMeasureSessionTime );
	
		this.writeStatisticsObject( jsonObject );
	}

	/**
	 * Registers the start timestamp of a sample with the statistic id specified.
	 * @param statisticId Statistic id declared by declareStatistic() for the type STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART.
	 */
	public void registerSampleStart( long statisticId )
	{
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "register-sample-start" );
		jsonObject.add("statistic-id", statisticId );
		jsonObject.add("timestamp", System.currentTimeMillis() );
	
		this.writeStatisticsObject( jsonObject );
	}

	/**
	 * Adds an event statistic sample.
	 * The statistic id must have the statistic type STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART.
	 * @param statisticId Statistic id declared by declareStatistic() for the type STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART.
	 * @param value the sample value
	 */
	public void addSampleLong( long statisticId, long value )
	{
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "add-sample-long" );
		jsonObject.add("statistic-id", statisticId );
		jsonObject.add("value", value );
		jsonObject.add("timestamp", System.currentTimeMillis() );
	
		this.writeStatisticsObject( jsonObject );
	}
	
	/**
	 * Adds an error to an event statistic sample.
	 * The statistic id must have the statistic type STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART.
	 * @param statisticId Statistic id declared by declareStatistic() for the type STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART.
	 * @param errorSubject see error methods
	 * @param errorSeverity see error methods
	 * @param errorType see error methods
	 * @param errorLog see error methods
	 * @param errorContext see error methods
	 */
	public void addSampleError( long statisticId, String errorSubject, String errorSeverity, String errorType, String errorLog, String errorContext )
	{
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "add-sample-error" );
		jsonObject.add("statistic-id", statisticId );
		jsonObject.add("error-subject", errorSubject );
		jsonObject.add("error-severity", errorSeverity );
		jsonObject.add("error-type", errorType );
		jsonObject.add("error-log", errorLog );
		jsonObject.add("error-context", errorContext );
		jsonObject.add("timestamp", System.currentTimeMillis());

		this.writeStatisticsObject( jsonObject );
	}

	/**
	 * Adds an error to an event statistic sample.
	 * The statistic id must have the statistic type STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART.
	 * @param statisticId Statistic id declared by declareStatistic() for the type STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART.
	 * @param errorSubject see error methods
	 * @param errorSeverity see error methods
	 * @param errorType see error methods
	 * @param errorLogLines see error methods
	 * @param errorContextLines see error methods
	 */
	public void addSampleError( long statisticId, String errorSubject, String errorSeverity, String errorType, java.util.List<String> errorLogLines, java.util.List<String> errorContextLines )
	{
		// Each line is followed by CRLF: lines a and b give "a\r\nb\r\n", and an empty list gives
		// an empty string.
		StringBuilder errorLogBuilder = new StringBuilder( 512 );
		for( String line : errorLogLines )
		{
			errorLogBuilder.append( line );
			errorLogBuilder.append( "\r\n" );
		}

		StringBuilder errorContextBuilder = new StringBuilder( 512 );
		for( String line : errorContextLines )
		{
			errorContextBuilder.append( line );
			errorContextBuilder.append( "\r\n" );
		}
		
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "add-sample-error" );
		jsonObject.add("statistic-id", statisticId );
		jsonObject.add("error-subject", errorSubject );
		jsonObject.add("error-severity", errorSeverity );
		jsonObject.add("error-type", errorType );
		jsonObject.add("error-log", errorLogBuilder.toString() );
		jsonObject.add("error-context", errorContextBuilder.toString() );
		jsonObject.add("timestamp", System.currentTimeMillis());

		this.writeStatisticsObject( jsonObject );
	}

	/**
	 * Adds a throughput delta value.
	 * The statistic id must have the statistic type STATISTIC_TYPE_THROUGHPUT_TIME_CHART.
	 * @param statisticId see method
	 * @param deltaValue The delta value to add to the throughput.
	 */
	public void addThroughputDelta( long statisticId, double deltaValue )
	{
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "add-throughput-delta" );
		jsonObject.add("statistic-id", statisticId );
		jsonObject.add("delta-value", deltaValue );
		jsonObject.add("timestamp", System.currentTimeMillis());

		this.writeStatisticsObject(jsonObject);
	}

	/**
	 * Adds a counter statistic value.
	 * The statistic id must have the statistic type STATISTIC_TYPE_CUMULATIVE_COUNTER_LONG.
	 * @param statisticId see method
	 * @param value The value to add to the counter
	 */
	public void addCounterLong( long statisticId, long value )
	{
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "add-counter-long" );
		jsonObject.add("statistic-id", statisticId );
		// This record carries no timestamp.
		jsonObject.add("value", value );

		this.writeStatisticsObject(jsonObject);
	}

	/**
	 * Adds efficiency and inefficiency delta values.
	 * The statistic id must have the statistic type STATISTIC_TYPE_EFFICIENCY_RATIO_PERCENT.
	 * @param statisticId see method
	 * @param efficiencyDeltaValue The delta value to add to the summarized efficiency value.
	 * @param inefficiencyDeltaValue The delta value to add to the summarized inefficiency value.
	 */
	public void addEfficiencyRatioDelta( long statisticId, long efficiencyDeltaValue, long inefficiencyDeltaValue )
	{
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "add-efficiency-ratio-delta" );
		jsonObject.add("statistic-id", statisticId );
		// This record carries no timestamp.
		jsonObject.add("efficiencyDeltaValue", efficiencyDeltaValue );
		jsonObject.add("inefficiencyDeltaValue", inefficiencyDeltaValue );

		this.writeStatisticsObject(jsonObject);
	}

	/**
	 * Adds average delta values and a current value.
	 * The statistic id must have the statistic type STATISTIC_TYPE_AVERAGE_AND_CURRENT_VALUE
	 * @param statisticId see method
	 * @param sumValuesDelta The delta to add to the sum of the values
	 * @param numValuesDelta The delta to add to the number of the values
	 * @param currentValue The current value
     * @param currentValueTimestamp The timestamp of the current value
	 */
	public void addAverageDeltaAndCurrentValue( long statisticId, long sumValuesDelta, long numValuesDelta, long currentValue, long currentValueTimestamp )
	{
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "add-average-delta-and-current-value" );
		jsonObject.add("statistic-id", statisticId );
		jsonObject.add("sumValuesDelta", sumValuesDelta );
		jsonObject.add("numValuesDelta", numValuesDelta );
		jsonObject.add("currentValue", currentValue );
		// Only the caller-supplied timestamp is written, not the write time.
		jsonObject.add("currentValueTimestamp", currentValueTimestamp );

		this.writeStatisticsObject(jsonObject);
	}
	
	/**
	 * Adds an error for a specific statistic id
	 * @param statisticId the statistic id
	 * @param errorSubject subject of the error
	 * @param errorSeverity one of the ERROR_SEVERITY_xyz values
	 * @param errorType type of the error
	 * @param errorLog log of the error
	 * @param errorContext context of the error
	 */
	public void addError(long statisticId, String errorSubject, String errorSeverity, String errorType, String errorLog, String errorContext )
	{
		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "add-error" );
		jsonObject.add("statistic-id", statisticId );
		jsonObject.add("error-subject", errorSubject );
		jsonObject.add("error-severity", errorSeverity );
		jsonObject.add("error-type", errorType );
		jsonObject.add("error-log", errorLog );
		jsonObject.add("error-context", errorContext );
		jsonObject.add("timestamp", System.currentTimeMillis());

		this.writeStatisticsObject( jsonObject );
	}

	/**
	 * Adds an error for a specific statistic id
	 * @param statisticId the statistic id
	 * @param errorSubject subject of the error
	 * @param errorSeverity one of the ERROR_SEVERITY_xyz values
	 * @param errorType type of the error
	 * @param errorLogLines log lines of the error
	 * @param errorContextLines context lines of the error
	 */
	public void addError(long statisticId, String errorSubject, String errorSeverity, String errorType, java.util.List<String> errorLogLines, java.util.List<String> errorContextLines )
	{
		// Same joining as addSampleError: each line is followed by CRLF.
		StringBuilder errorLogBuilder = new StringBuilder( 512 );
		for( String line : errorLogLines )
		{
			errorLogBuilder.append( line );
			errorLogBuilder.append( "\r\n" );
		}

		StringBuilder errorContextBuilder = new StringBuilder( 512 );
		for( String line : errorContextLines )
		{
			errorContextBuilder.append( line );
			errorContextBuilder.append( "\r\n" );
		}

		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "add-error" );
		jsonObject.add("statistic-id", statisticId );
		jsonObject.add("error-subject", errorSubject );
		jsonObject.add("error-severity", errorSeverity );
		jsonObject.add("error-type", errorType );
		jsonObject.add("error-log", errorLogBuilder.toString() );
		jsonObject.add("error-context", errorContextBuilder.toString() );
		jsonObject.add("timestamp", System.currentTimeMillis());

		this.writeStatisticsObject( jsonObject );
	}

	/**
	 * Adds a test result annotation event to the user statistics out file.
	 * <p>
	 * The event ids are decreasing beginning at -1. If the event id space is exhausted, no event is written.
	 * @param eventText text of the event
	 * @return the event id, or 0 if no event was written
	 */
	public int addTestResultAnnotationExecEvent(String eventText)
	{
		// The counter is static, so ids are unique across all users of the process: the first call
		// anywhere gets -1, the next -2. After -999999 every call returns 0 and writes nothing,
		// but the counter keeps counting down.
		int eventId = this.testResultAnnotationEventIdExecCounter.getAndDecrement();
		if( eventId < -999999 ) // event id space is limited to -1 ... -999999
		{
			return 0;
		}

		com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
		jsonObject.add("subject", "add-test-result-annotation-exec-event" );
		jsonObject.add("event-id", eventId );
		jsonObject.add("event-text", eventText );
		jsonObject.add("timestamp", System.currentTimeMillis());

		this.writeStatisticsObject(jsonObject);

		return eventId;
	}
	
	// ------------------------------------------------ abstract main() method handling ----------------------------------

	// abstractMain()
	// --------------
	/**
	 * Parses the generic command line arguments, starts the file api thread and performs a warm-up call.
	 * Must be invoked at the begin of the static main() method of the class extending this AbstractJavaTest class.
	 * The argument -dataOutputDir &lt;directory&gt; is required.
	 * @param args Command line arguments to be processed by abstractMain()
	 */
	public static void abstractMain( String[] args )
	{
		mainProgramThread = Thread.currentThread();
	
		// parse static arguments
	
		for( int x=0; x < args.length; x++ )
		{
			// Flags without a value are matched first. Every other argument takes the next one as
			// its value.
			boolean isSingleNameArg = false;
			switch( args[x] )
			{
				case "-debugExec": // enables debug logging of the plug-in instead of info logging
					argDebugExecution = true;
					isSingleNameArg = true;
					break;
				case "-debugData":
					argDebugMeasuring = true;
					isSingleNameArg = true;
					break;
				default:
					break;
			}
	
			if ( isSingleNameArg == false )
			{
				// An option in last position has no value and is ignored. This applies even to
				// -dataOutputDir, which then fails the required check below.
				if ( x >= ( args.length - 1 ) )
				{
					// next argument value missed
					continue;
				}
				
				String nextArgValue = args[x + 1];
				
				boolean isNameValueArg = false;
				switch ( args[x] )
				{
					case "-users":
						// Integer.parseInt throws NumberFormatException on a non-numeric value,
						// which ends abstractMain.
						argNumberOfUsers = Integer.parseInt( nextArgValue );
						isNameValueArg = true;
						break;
					case "-duration":
						argMaxTestDuration = Integer.parseInt( nextArgValue );
						isNameValueArg = true;
						break;
					case "-maxLoops":
						argMaxSessionLoopsPerUser = Integer.parseInt( nextArgValue );
						isNameValueArg = true;
						break;
					case "-delayPerLoop":
						argDelayPerSessionLoopMillis = Integer.parseInt( nextArgValue );
						isNameValueArg = true;
						break;
					case "-rampupTime":
						argRampUpTime = Integer.parseInt( nextArgValue );
						isNameValueArg = true;
						break;
					case "-dataOutputDir":
						argDataOutputDirectory = new java.io.File( nextArgValue );
						// Only existence is checked.
						if ( argDataOutputDirectory.exists() == false )
						{
							throw new IllegalArgumentException("Data output directory does not exists: " + argDataOutputDirectory );
						}
						isNameValueArg = true;
						break;
					case "-description":
						argJobDescription = nextArgValue.trim();
						isNameValueArg = true;
						break;
	
					// ignore unknown options
					default:
						break;
				}
				
				// Unknown options do not consume a value. Their value is read as the next option
				// name and ignored unless it matches one.
				if ( isNameValueArg == true )
				{
					// skip argument value
					x++;
				}
			}
		}
	
		// Every user file, control file and port file lives in this directory.
		if ( argDataOutputDirectory == null )
		{
			throw new IllegalArgumentException( "Argument -dataOutputDir <directory> required" );
		}
	
		// set logging adapter
	
		if ( argDebugExecution == true )
		{
			// The level is set after parsing, so -debugExec works in any position.
			stdoutLog.setLogLevel( LOG_DEBUG );
		}
		else
		{
			stdoutLog.setLogLevel( LOG_INFO );
		}
		
		stdoutLog.message( LOG_INFO, "--- vvv --- generic arguments --- vvv ---" );
		stdoutLog.message( LOG_INFO, "users = " + argNumberOfUsers );
		stdoutLog.message( LOG_INFO, "duration = " + argMaxTestDuration );
		stdoutLog.message( LOG_INFO, "maxLoops = " + argMaxSessionLoopsPerUser );
		stdoutLog.message( LOG_INFO, "delayPerLoop = " + argDelayPerSessionLoopMillis );
		stdoutLog.message( LOG_INFO, "rampupTime = " + argRampUpTime );
		stdoutLog.message( LOG_INFO, "dataOutputDir = " + argDataOutputDirectory.getPath() );
		stdoutLog.message( LOG_INFO, "debugExec = " + argDebugExecution );
		stdoutLog.message( LOG_INFO, "debugData = " + argDebugMeasuring );
		stdoutLog.message( LOG_INFO, "description = " + argJobDescription );
		stdoutLog.message( LOG_INFO, "--- ^^^ --- generic arguments --- ^^^ ---" );
		
		// Create and start file api thread
			
		fileApiThread = new AbstractJavaTestFileApiThread( stdoutLog, argDataOutputDirectory );
		fileApiThread.setName( "file-api-thread" );
		// Daemon, so it does not keep the JVM alive once the user threads end.
		fileApiThread.setDaemon( true );
		fileApiThread.start();

		// execute a warm-up call to the Data-Collector
	
		executeWarmupCall();
	}

	// getArgNumberOfUsers()
	// ---------------------
	public static int getArgNumberOfUsers()
	{
		return argNumberOfUsers;
	}
	
	// getArgMaxTestDuration()
	// -----------------------
	public static int getArgMaxTestDuration()
	{
		return argMaxTestDuration;
	}
	
	// getArgMaxSessionLoopsPerUser()
	// ------------------------------
	public static int getArgMaxSessionLoopsPerUser()
	{
		return argMaxSessionLoopsPerUser;
	}
	
	// getArgDelayPerSessionLoopMillis()
	// ---------------------------------
	public static int getArgDelayPerSessionLoopMillis()
	{
		return argDelayPerSessionLoopMillis;
	}
	
	// getArgRampUpTime()
	// ------------------
	public static int getArgRampUpTime()
	{
		return argRampUpTime;
	}
	
	// getArgDataOutputDirectory()
	// ---------------------------
	public static java.io.File getArgDataOutputDirectory()
	{
		return argDataOutputDirectory;
	}
	
	// getArgJobDescription()
	// ----------------------
	public static String getArgJobDescription()
	{
		return argJobDescription;
	}
	
	// isArgDebugExecution()
	// ---------------------
	public static boolean isArgDebugExecution()
	{
		return argDebugExecution;
	}
	
	// isArgDebugMeasuring()
	// ---------------------
	public static boolean isArgDebugMeasuring()
	{
		return argDebugMeasuring;
	}
	
	// executeWarmupCall()
	// -------------------
	private static void executeWarmupCall()
	{
		com.galnemex.tools.logging.MemoryLogAdapter memoryLogAdapter = new com.galnemex.tools.logging.MemoryLogAdapter();
		
		try
		{
			// get the port number the Data-Collector listens for the dataCollectorApi
			java.io.File dataCollectorPortFile = new java.io.File( getArgDataOutputDirectory().getPath() + java.io.File.separator + "DataCollector.port" );
			// No port file means no warm-up, and no message is logged.
			if ( dataCollectorPortFile.exists() == false )
			{
				return;
			}

			java.io.BufferedReader br = new java.io.BufferedReader( new java.io.FileReader( dataCollectorPortFile ) );
			// Only the first line is read, as a decimal port number.
			int dataCollectorPort = Integer.parseInt( br.readLine() );
			br.close();

			com.galnemex.tools.http.HTTPClient httpClient = new com.galnemex.tools.http.HTTPClient( memoryLogAdapter, 1 );
			try
			{
				long startNanoTime = System.nanoTime();

				// build the request

				String url = "https://127.0.0.1:" + dataCollectorPort + "/dataCollectorApi";
				String requestContentObject = "{\"userId\":0, \"action\":\"ping\"}";

				com.galnemex.tools.http.HTTPRequest httpRequest = httpClient.newRequest( "POST", url );
				com.galnemex.tools.http.HTTPRequestContent requestContent = new com.galnemex.tools.http.HTTPRequestContent( requestContentObject.getBytes( StandardCharsets.UTF_8 ) );
				httpRequest.setHttpRequestContent( requestContent, "application/json" );

				// send request and perform
				long requestId = httpClient.sendAsyncRequest( httpRequest );
				com.galnemex.tools.http.HTTPResponse httpResponse = httpClient.waitAndGetResponse( requestId );

				// decode response
				if ( httpResponse.getHttpRequest().hasErrorException() == true )
				{
					// rethrow the error exception of the request
					throw httpResponse.getHttpRequest().getErrorException();
				}

				int httpStatusCode = httpResponse.getHttpStatusCode();
				if ( httpStatusCode != 200 ) // only the HTTP status 200 OK is allowed
				{
					throw new RuntimeException( "Invalid HTTP status code received from Data Collector: " + httpStatusCode );
				}
				
				stdoutLog.message( LOG_INFO, "JVM Warmup performed in " + ( (System.nanoTime() - startNanoTime) / 1_000_000 ) + " ms" );
			}
			finally
			{
				// Closed whether the request succeeded or not.
				httpClient.closeAbort();
			}
		}
		catch( Exception ex )
		{
			// Failures are logged with the HTTP client's memory log and never rethrown, so a
			// failed warm-up does not stop abstractMain.
			System.out.println( memoryLogAdapter.getLog() );
			
			stdoutLog.message( LOG_ERROR, "JVM Warmup failed", ex );
		}
	}
	
	// ------------------------------------------------ inner classes ----------------------------------
	
	// annotations
	// -----------
	@Retention(RetentionPolicy.RUNTIME) // must be runtime to be read by reflection
	@Target(ElementType.TYPE) // type = class
	public @interface ResourceFiles
	{
		/**
		 * With the default, only the two marker lines are logged.
		 */
		String[] fileNames() default {};
	}
}
