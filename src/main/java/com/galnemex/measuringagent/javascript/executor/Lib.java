package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutor;
import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutorContext;
import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobLogAdapterInterface;
import com.galnemex.server.utils.VerifyBasicInput;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;

/**
 * GALNEMEX Standard Script Function Library.
 * 
 */
public class Lib
{
	public static final String STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART = "sample-event-time-chart";
	public static final String STATISTIC_TYPE_THROUGHPUT_TIME_CHART = "throughput-time-chart";
	public static final String STATISTIC_TYPE_CUMULATIVE_COUNTER_LONG = "cumulative-counter-long";
	public static final String STATISTIC_TYPE_EFFICIENCY_RATIO_PERCENT = "efficiency-ratio-percent";
	public static final String STATISTIC_TYPE_AVERAGE_AND_CURRENT_VALUE = "average-and-current-value";

	public static final String ERROR_SEVERITY_WARNING = "warning";
	public static final String ERROR_SEVERITY_ERROR = "error";
	public static final String ERROR_SEVERITY_FATAL = "fatal";

	public final File stopTestjobFile;
	public final File suspendTestjobFile;
	
	// test job-global => across all virtual users (user threads of the test job)
	private final static HashMap<String,String> sharedUserMap = new HashMap<>();

	// testjob-global, used by appendLineToOutputFile
	private final static Integer writeLineToOutputFileLock = 1;
	
	// user-specific = 1 instance per test job executor 
	private final JavaScriptRhinoTestJobExecutorContext testJobExecutorContext;
	private final RhinoExecutorThread rhinoExecutorThread;
	private final ExecutorConsoleLog executorConsoleLog;
	private final int simulatedUserNumber;
	private final boolean debugMeasuring;
	
	private long startTestTimestamp = -1;
	final int maxTestDuration;
	private final long maxEndTestTimestamp;
	/**
	 * Each Lib allocates ids from its own counter. The first allocated id is 1, and ids from
	 * different users can be equal.
	 */
	private final AtomicLong statisticIdGenerator = new AtomicLong();

	private final File userStatisticsOutFile;
	private final BufferedWriter userStatisticsOutWriter;
	
	
	public Lib(JavaScriptRhinoTestJobExecutorContext testJobExecutorContext, RhinoExecutorThread rhinoExecutorThread, ExecutorConsoleLog executorConsoleLog, int simulatedUserNumber) throws FileNotFoundException 
	{
		// The abort and suspend controls are plain marker files in the testjob out directory. They
		// are checked by existence only.
		this.stopTestjobFile = new File(JavaScriptRhinoTestJobExecutor.getTestjobOutSubDirectory().getPath() + File.separator + "GALNEMEX_Action_AbortTest.txt");
		this.suspendTestjobFile = new File(JavaScriptRhinoTestJobExecutor.getTestjobOutSubDirectory().getPath() + File.separator + "GALNEMEX_Action_SuspendTest.txt");
		this.testJobExecutorContext = testJobExecutorContext;
		this.rhinoExecutorThread = rhinoExecutorThread;
		this.executorConsoleLog = executorConsoleLog;
		this.simulatedUserNumber = simulatedUserNumber;

		debugMeasuring = testJobExecutorContext.getTestjobProperties().getPropertyAsBoolean("testjobDebugMeasuring", false);
		
		// A missing property yields -1 seconds. isMaxTestDurationReached then treats the limit as
		// reached as soon as the test has started.
		maxTestDuration = testJobExecutorContext.getTestjobProperties().getPropertyAsInt("testjobMaxTestDuration", -1);
		// This is computed from construction time, not from registerExecuteStart. With the default
		// duration of -1 it lies one second in the past, which makes any ramp-up delay on resume
		// collapse to zero. The long cast keeps the seconds-to-milliseconds product from
		// overflowing int.
		maxEndTestTimestamp = System.currentTimeMillis() + ((long) maxTestDuration) * 1000;
		
		// There is one statistics file per simulated user number in the out directory. Two Lib
		// instances with the same number would write to the same file.
		this.userStatisticsOutFile = new File(JavaScriptRhinoTestJobExecutor.getTestjobOutSubDirectory().getPath() + File.separator + "user_" + simulatedUserNumber + "_statistics.out");
		// An existing per-user statistics file is appended to rather than overwritten, so events
		// from an earlier Lib for the same user number stay in front of the new ones. A missing
		// file is created.
		if (userStatisticsOutFile.exists())
		{
			userStatisticsOutWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(userStatisticsOutFile, true), StandardCharsets.UTF_8));
		}
		else
		{
			userStatisticsOutWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(userStatisticsOutFile, false), StandardCharsets.UTF_8));
		}
	}
	
	
	/**
	 * Sleeps.
	 * @param millis nr of milliseconds to sleep (Wait time), valid values 0 ... 7.200.000 (2 h), 0 no wait time
	 * @throws JavaScriptRhinoTestException 
	 * @throws InterruptedException 
	 */
	public void sleep(long millis) throws JavaScriptRhinoTestException, InterruptedException
	{
		// Only 0 through 7,200,000 ms is accepted. A value of 0 returns at once without yielding
		// the thread.
		if (millis < 0)
		{
			throw new JavaScriptRhinoTestException("negative value for millis passed : " + millis);
		}
		else if (millis > 0)
		{
			// 2h max sleep allowed
			final long max = 7_200_000;
			if (millis > max)
			{
				throw new JavaScriptRhinoTestException("sleeping longer than 2 hours is not supported");
			}
			// Thread.sleep is static, so this always sleeps the calling thread. An interrupt
			// propagates to the script as InterruptedException.
			Thread.currentThread().sleep(millis);
		}
	}

	/**
	 * Sets a map entry for the keyName.
	 * Data cache shared across all users of the test job, synchronized.
	 * @param  key key
	 * @param  value value
	*/
	public void sharedUserMapSet(String key, String value)
	{
		synchronized(sharedUserMap)
		{
			sharedUserMap.put(key, value);
		}
	}

	/**
	 * Checks if a map entry for the keyName exists.
	 * Data cache shared across all users of the test job, synchronized.
	 * @param  key key
	 * @return true if the keyName exists, otherwise false.
	*/
	public boolean sharedUserMapHas(String key)
	{
		synchronized(sharedUserMap)
		{
			return sharedUserMap.containsKey(key);
		}
	}

	/**
	 * Returns the map entry for keyName. 
	 * Data cache shared across all users of the test job, synchronized.
	 * @param  key key
	 * @return The map entry or null 
	*/
	public String sharedUserMapGet(String key)
	{
		synchronized(sharedUserMap)
		{
			return sharedUserMap.get(key);
		}
	}

	/**
	 * Removes the keyName from the map.
	 * Data cache shared across all users of the test job, synchronized.
	 * @param key key
	*/
	public void sharedUserMapRemove(String key)
	{
		synchronized(sharedUserMap)
		{
			sharedUserMap.remove(key);
		}
	}

	/**
	 * Clears the map.
	 * Data cache shared across all users of the test job, synchronized.
	*/
	public void sharedUserMapClear()
	{
		synchronized(sharedUserMap)
		{
			sharedUserMap.clear();
		}
	}

	/**
	 * Returns the map keys.
	 * Data cache shared across all users of the test job, synchronized.
	 * @return The list of all map keys
	*/
	public JsonArray sharedUserMapKeys()
	{
		JsonArray resultArray = new JsonArray();
		synchronized(sharedUserMap)
		{
			// Keys are copied into the array while the lock is held. The returned array is
			// therefore a snapshot and does not change with later map updates.
			for (String key : sharedUserMap.keySet()) 
			{
				resultArray.add(key);
			}
		} 
		return resultArray;
	}
	
	
	/**
	 * Reads a file (e.g. configuration file) from the test directory into a string and returns this string.
	 * @param  fileName fileName
	 * @return fileContent
	 * @throws JavaScriptRhinoTestException
	*/
	public String readFileToStringFromTestDirectory(String fileName) throws JavaScriptRhinoTestException
	{
		String resultString = null;
		// The name is checked before it is joined to the test directory path. Any name the check
		// rejects raises an exception, and no file is touched.
		if (VerifyBasicInput.verifyFileOrDirectoryName(fileName) == true)
		{
			File f = new File(JavaScriptRhinoTestJobExecutor.getTestjobTestSubDirectory().getPath() + File.separator + fileName);
			try
			{
				// The whole file is read into memory as UTF-8. A missing or unreadable file is
				// wrapped in JavaScriptRhinoTestException together with the cause.
				resultString = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
			}
			catch (IOException iex)
			{
				throw new JavaScriptRhinoTestException("Read of file '" + fileName + "' failed", iex);
			}
		}
		else
		{
			throw new JavaScriptRhinoTestException("Illegal file name : '" + fileName + "'");
		}
		return resultString;
	}

	
	/**
	 * Reads a file (e.g. binary file) from the test directory into a base64 string and returns this string.
	 * @param  fileName fileName
	 * @return fileBase64Content
	 * @throws JavaScriptRhinoTestException
	*/
	public String readFileFromTestDirectoryB64(String fileName) throws JavaScriptRhinoTestException
	{
		String resultString = null;
		if (VerifyBasicInput.verifyFileOrDirectoryName(fileName) == true)
		{
			File f = new File(JavaScriptRhinoTestJobExecutor.getTestjobTestSubDirectory().getPath() + File.separator + fileName);
			try
			{
				final byte[] fileContent = FileUtils.readFileToByteArray(f);
				// The standard Base64 alphabet with padding is used. For example, 3 bytes become 4
				// characters and 4 bytes become 8.
				resultString = Base64.getEncoder().encodeToString(fileContent);
			}
			catch (IOException iex)
			{
				throw new JavaScriptRhinoTestException("Read of file '" + fileName + "' failed", iex);
			}
		}
		else
		{
			throw new JavaScriptRhinoTestException("Illegal file name : '" + fileName + "'");
		}
		return resultString;
	}

	
	/**
	 * Appends a line to a file in the out/ directory.
	 * @param  fileName fileName
	 * @param  line line content to write to the file
	 * @throws JavaScriptRhinoTestException
	*/
	public void appendLineToOutputFile(String fileName, String line) throws JavaScriptRhinoTestException
	{
		if (VerifyBasicInput.verifyFileOrDirectoryName(fileName) == true)
		{
			File f = new File(JavaScriptRhinoTestJobExecutor.getTestjobOutSubDirectory().getPath() + File.separator + fileName);
			try
			{
				// Locking only around the write keeps the name check and path building outside the
				// critical section.
				synchronized(writeLineToOutputFileLock)
				{
					// Each call opens the file, appends the line with a "\n" terminator in UTF-8,
					// and closes it again. The file is created on the first call.
					FileUtils.writeStringToFile(f, line + "\n", StandardCharsets.UTF_8, true);
				}
			}
			catch (IOException iex)
			{
				throw new JavaScriptRhinoTestException("Write of file '" + fileName + "' failed", iex);
			}
		}
		else
		{
			throw new JavaScriptRhinoTestException("Illegal file name : '" + fileName + "'");
		}
	}

	
	/**
	 * Gets a list with the file names of all loaded csv input files.
	 * @return list of input file names
	*/
	public List<String> getInputFileNamesList() 
	{
		return testJobExecutorContext.getInputFilesMap().getInputFileNamesList();
	}
	

	/**
	 * Get next line of csv input file as a String array with the tokens (fields)
	 * of the next line.
	 * @param  fileName csv input file name
	 * @return the tokens of the next line
	 * @throws JavaScriptRhinoTestException
	 */
	public String[] getInputFileNextLineTokens(String fileName) throws JavaScriptRhinoTestException
	{
		return testJobExecutorContext.getInputFilesMap().getNextLineTokens(fileName);
	}

	
	/**
	 * Get current testjob test duration in seconds since testjob start.
	 * If the test did not start, the result is -1.
	 * @return currentTestDuration in seconds (or -1)
	 */
	public int getCurrentTestDuration()
	{
		// -1 marks "not started". Only registerExecuteStart sets the start timestamp.
		if (startTestTimestamp == -1)
		{
			return -1;
		}
		else
		{
			final long elapsedMillis = System.currentTimeMillis() - startTestTimestamp;
			// Rounds to the nearest second: 1,499 ms gives 1 and 1,500 ms gives 2. The float
			// division keeps the fraction that integer division would drop.
			return Math.round((float) elapsedMillis / 1000);
		}
	}
	

	/**
	 * A test that has not started counts as already over. waitSuspendResumeTestJob relies on this
	 * so it does not wait forever before execution begins.
	 */
	private boolean isMaxTestDurationReached()
	{
		if (startTestTimestamp == -1)
		{
			return true;
		}
		else
		{
			// This compares whole rounded seconds, so the limit can be reached up to half a second
			// early. With a maximum of -1 (the default when the property is missing), any started
			// test counts as reached at once.
			return (getCurrentTestDuration() >= maxTestDuration);
		}
	}

	
	/**
	 * Checks if a stop of the testjob is triggered.
	 * @return true if a stop of the testjob is triggered, otherwise false
	 */
	public boolean isTestJobStopTriggered() 
	{
		return stopTestjobFile.exists();
	}

	
	/**
	 * Suspends the virtual user while suspend is triggered for the test job.
	 * On resume the ramp up delay of the user is waited again.
	 */
	public void waitSuspendResumeTestJob() throws InterruptedException
	{
		// Suspend and resume are controlled by whether the suspend file exists in the out
		// directory. Only that file's presence is checked, never its content.
		if (suspendTestjobFile.exists())
		{
			// The first sleep happens before the first check, so a suspended user waits at least
			// one second even if the suspend file disappears right away. Without it the loop would
			// busy-poll the file system.
			do
			{
				Thread.currentThread().sleep(1000);
				if (suspendTestjobFile.exists() == false)
				{
					// resume ramp up
					long rampUpDelayMillis = (simulatedUserNumber - 1) * testJobExecutorContext.getRampUpDelayPerUserMillis();
				
					// the ramp up delay does not exceed the max end of the test
					if (System.currentTimeMillis() + rampUpDelayMillis > maxEndTestTimestamp) 
					{
						// The delay is cut so the user does not sleep past the latest possible
						// test end. If that end has already passed, the result is zero or negative
						// and the sleep below is skipped.
						rampUpDelayMillis = maxEndTestTimestamp - System.currentTimeMillis();
					}

					if (rampUpDelayMillis > 0)
					{
						Thread.currentThread().sleep(rampUpDelayMillis);
					}
					return;
				}
			}
			while(isMaxTestDurationReached() == false);
		}
	}

	
	/**
	 * Registers execute statistic event: start of execution of execute() method.
	 * Initializes the testjob execution timestamp.
	 */
	public void registerExecuteStart()
	{
		// This sets the reference point for getCurrentTestDuration and isMaxTestDurationReached.
		// Calling it again restarts the duration count.
		startTestTimestamp = System.currentTimeMillis();
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "register-execute-start");
		jsonObject.add("timestamp", startTestTimestamp);				
		writeStatisticsObject(jsonObject);
	}

	/**
	 * Registers execute statistic event: execute thread is suspended during testjob execution (VU suspend after testjob execution started).
	 */
	public void registerExecuteSuspend()
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "register-execute-suspend");
		jsonObject.add("timestamp", System.currentTimeMillis());				
		writeStatisticsObject(jsonObject);
	}

	/**
	 * Registers execute statistic event: execute thread is resumed during testjob execution (VU resume after VU suspend).
	 */
	public void registerExecuteResume()
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "register-execute-resume");
		jsonObject.add("timestamp", System.currentTimeMillis());				
		writeStatisticsObject(jsonObject);
	}

	/**
	 * Registers execute statistic event: end of execution of execute() method.
	 */
	public void registerExecuteEnd()
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "register-execute-end");
		jsonObject.add("timestamp", System.currentTimeMillis());				
		writeStatisticsObject(jsonObject);
	}

	/**
	 * Registers the start of a loop.
	 * @return timestamp (current time) for use in subsequent call to registerLoopPassed
	 */
	public long registerLoopStart()
	{
				
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "register-loop-start");
		jsonObject.add("timestamp", System.currentTimeMillis());				
		writeStatisticsObject(jsonObject);

		// The clock is read again after the event is written. The returned start value can
		// therefore be slightly later than the logged timestamp.
		return System.currentTimeMillis();
	}

	/**
	 * Registers a passed loop.
	 * @param loopTime loop time
	 */
	public void registerLoopPassed(long loopTime)
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "register-loop-passed");
		jsonObject.add("loop-time", loopTime);
		jsonObject.add("timestamp", System.currentTimeMillis());				
		writeStatisticsObject(jsonObject);

	}

	/**
	 * Registers a failed loop.
	 */
	public void registerLoopFailed()
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "register-loop-failed");
		jsonObject.add("timestamp", System.currentTimeMillis());				
		writeStatisticsObject(jsonObject);
	}

	/**
	 * 
	 * Registers a sample time measurement statistic.
	 * This method defines a statistic of type "sample-event-time-chart", allocates a statistic-id and returns this statistic-id.
	 * The returned statistic-id is used for all subsequent statistic methods that are related to this statistic, 
	 * e.g. registerSampleStart or addSampleValue.
	 * <p>
	 * @param statisticTitle Statistic title, eg "TM10 Scenario - TM1 Change Vendor"
	 * @param yAxisTitle Y-axis title, eg "Vendor Level"
	 * @param unitText Unit text, eg 2.3 or "Minute"
	 * @return statistic-id for subsequent calls of registerSampleStart and addSampleValue
	 */
	public long declareSampleEventTimeChartStatistic(String statisticTitle, String yAxisTitle, String unitText)
	{
		final long statisticId = statisticIdGenerator.incrementAndGet();
		// The sort position is the id cast to int, so statistics sort in declaration order. Ids
		// beyond the int range would wrap around.
		declareStatistic(statisticId, STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART, statisticTitle, "", yAxisTitle, unitText, (int)statisticId, true, "");
		return statisticId;
	}

	/**
	 * 
	 * Registers a sample time measurement statistic.
	 * This method defines a statistic of type "sample-event-time-chart", allocates a statistic-id and returns this statistic-id.
	 * The returned statistic-id is used for all subsequent statistic methods that are related to this statistic, 
	 * e.g. registerSampleStart or addSampleValue.
	 * Compared to method declareSampleEventTimeChartStatistic() with 3 parameters, this method allows to specify "isPartOfMeasureSessionTime".
	 * <p>
	 * * Measure session time is the basis for all calculations and is recorded as a separate statistic "Measure Session Time". <br>
	 * * Note flagging at least one statistic as isPartOfMeasureSessionTime is mandatory for a correct allocation of samples to sessions.
	 * @param statisticTitle Statistic title, eg "TM10 Scenario - TM1 Change Vendor"<br>
	 * @param yAxisTitle Y-axis title, eg "Vendor Level"<br>
	 * @param unitText Unit text, eg 2.3 or "Minute"<br>
	 * @param isPartOfMeasureSessionTime = true if the measure session time shall be updated if a sample counts for this statistic<br>
	 * @return statistic-id for subsequent calls of registerSampleStart and addSampleValue<br>
	 */
	public long declareSampleEventTimeChartStatistic(String statisticTitle, String yAxisTitle, String unitText, boolean isPartOfMeasureSessionTime)
	{
		final long statisticId = statisticIdGenerator.incrementAndGet();
		declareStatistic(statisticId, STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART, statisticTitle, "", yAxisTitle, unitText, (int)statisticId, true, "", isPartOfMeasureSessionTime);
		return statisticId;
	}
	
	/**
	 * Registers a sample event time statistic with a given statistic-id.
	 * If the statistic-id shall be allocated, use method declareSampleEventTimeChartStatistic() with 3 parameters.
	 * <p>
	 * @param statisticId statistic-id<br>
	 * @param statisticTitle Statistic title, eg "TM10 Scenario - TM1 Change Vendor"<br>
	 * @param yAxisTitle Y-axis title, eg "Sample"<br>
	 * @param unitText Unit text, eg 2.3 or "Minute"<br>
	 */
	public void declareSampleEventTimeChartStatistic(long statisticId, String statisticTitle, String yAxisTitle, String unitText)
	{
		// The caller picks the id. Nothing here stops it from colliding with an id the generator
		// hands out later.
		declareStatistic(statisticId, STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART, statisticTitle, "", yAxisTitle, unitText, (int)statisticId, true, "");
	}
	
	/**
	 * Registers a sample event time statistic with a given statistic-id.
	 * If the statistic-id shall be allocated, use method declareSampleEventTimeChartStatistic() with 4 parameters.<br>
	 * Compared to method declareSampleEventTimeChartStatistic() with 4 parameters, this method allows to specify "isPartOfMeasureSessionTime".
	 * <p>
	 * @param statisticId statistic-id<br>
	 * @param statisticTitle Statistic title, eg "TM10 Scenario - TM1 Change Vendor"<br>
	 * @param yAxisTitle Y-axis title, eg "Sample"<br>
	 * @param unitText Unit text, eg 2.3 or "Minute"<br>
	 * @param isPartOfMeasureSessionTime = true if the measure session time shall be updated if a sample counts for this statistic<br>
	 */
	public void declareSampleEventTimeChartStatistic(long statisticId, String statisticTitle, String yAxisTitle, String unitText, boolean isPartOfMeasureSessionTime)
	{
		declareStatistic(statisticId, STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART, statisticTitle, "", yAxisTitle, unitText, (int)statisticId, true, "", isPartOfMeasureSessionTime);
	}

	/**
	 * Registers a sample event time statistic with a given statistic-id.
	 * If the statistic-id shall be allocated, use method declareSampleEventTimeChartStatistic() with 3 parameters.
	 * <p>
	 * @param statisticId statistic-id<br>
	 * @param statisticTitle Statistic title, eg "TM10 Scenario - TM1 Change Vendor"<br>
	 * @param yAxisTitle Y-axis title, eg "Sample"<br>
	 * @param unitText Unit text, eg 2.3 or "Minute"<br>
	 * @param addToSummaryStatistic = true to add the statistics to the summary statistics, otherwise false<br>
	 * @param backgroundColor backgroundColor if addToSummaryStatistic = true, e.g. red or "#ff0000", otherwise ""<br>
	 */
	public void declareSampleEventTimeChartStatistic(long statisticId, String statisticTitle, String yAxisTitle, String unitText, boolean addToSummaryStatistic, String backgroundColor)
	{
		declareStatistic(statisticId, STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART, statisticTitle, "", yAxisTitle, unitText, (int)statisticId, addToSummaryStatistic, backgroundColor);
	}

	/**
	 * Registers a sample event time statistic with a given statistic-id.
	 * The statistic-id is used for all subsequent statistic methods that are related to this statistic, 
	 * e.g. registerSampleStart or addSampleValue.
	 * Compared to declareSampleEventTimeChartStatistic() with 6 parameters, this method allows to specify "isPartOfMeasureSessionTime".<br>
	 * <p>
	 * Measure session time is the basis for all calculations and is recorded as a separate statistic "Measure Session Time". <br>
	 * * Note flagging at least one statistic as isPartOfMeasureSessionTime is mandatory for a correct allocation of samples to sessions.
	 * @param statisticId statistic-id<br>
	 * @param statisticTitle Statistic title, eg "TM10 Scenario - TM1 Change Vendor"<br>
	 * @param yAxisTitle Y-axis title, eg "Sample"<br>
	 * @param unitText Unit text, eg 2.3 or "Minute"<br>
	 * @param addToSummaryStatistic = true to add the statistics to the summary statistics, otherwise false<br>
	 * @param backgroundColor backgroundColor if addToSummaryStatistic = true, e.g. red or "#ff0000", otherwise ""<br>
	 * @param isPartOfMeasureSessionTime = true if the measure session time shall be updated if a sample counts for this statistic<br>
	 */
	public void declareSampleEventTimeChartStatistic(long statisticId, String statisticTitle, String yAxisTitle, String unitText, boolean addToSummaryStatistic, String backgroundColor, boolean isPartOfMeasureSessionTime)
	{
		declareStatistic(statisticId, STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART, statisticTitle, "", yAxisTitle, unitText, (int)statisticId, addToSummaryStatistic, backgroundColor, isPartOfMeasureSessionTime);
	}

	/**
	 * 
	 * Registers a sample cumulative counter statistic.
	 * This method defines a statistic of type "cumulative-counter-long", allocates a statistic-id and returns this statistic-id.
	 * The returned statistic-id is used for all subsequent statistic methods related to this statistic, 
	 * e.g. addCounterLong().
	 * <p>
	 * @param statisticTitle Statistic title, eg "TM10 Total Vendors Added"
	 * @param unitText Unit text, eg "Vendor"
	 * @return statistic-id for subsequent calls of addCounterLong
	 */
	public long declareCumulativeCounterLongStatistic(String statisticTitle, String unitText)
	{
		final long statisticId = statisticIdGenerator.incrementAndGet();
		declareStatistic(statisticId, STATISTIC_TYPE_CUMULATIVE_COUNTER_LONG, statisticTitle, "", "", unitText, (int)statisticId, false, "");
		return statisticId;
	}

	/**
	 * Registers a sample cumulative counter statistic with a given statistic-id.
	 * This method defines a statistic of type "cumulative-counter-long".
	 * The statistic-id is used for all subsequent statistic methods related to this statistic, 
	 * e.g. addCounterLong.
	 * <p>
	 * @param statisticId statistic-id
	 * @param statisticTitle Statistic title, eg "TM10 Total Vendors Added"
	 * @param unitText Unit text, eg "Vendor"
	 */
	public void declareCumulativeCounterLongStatistic(long statisticId, String statisticTitle, String unitText)
	{
		declareStatistic(statisticId, STATISTIC_TYPE_CUMULATIVE_COUNTER_LONG, statisticTitle, "", "", unitText, (int)statisticId, false, "");
	}

	/**
	 * Registers a throughput statistic.
	 * This method defines a statistic of type "throughput-time-chart", allocates a statistic-id and returns this statistic-id.
	 * The returned statistic-id is used for all subsequent statistic methods related to this statistic, 
	 * e.g. addThroughputDelta.
	 * <p>
	 * @param statisticTitle Statistic title, eg "TM10 Throughput"
	 * @param yAxisTitle Y-axis title, eg "Vendors added"
	 * @param unitText Unit text, eg "Vendors"
	 * @return statistic-id for subsequent calls of addThroughputDelta
	 */
	public long declareThroughputTimeChartStatistic(String statisticTitle, String yAxisTitle, String unitText)
	{
		final long statisticId = statisticIdGenerator.incrementAndGet();
		declareStatistic(statisticId, STATISTIC_TYPE_THROUGHPUT_TIME_CHART, statisticTitle, "", yAxisTitle, unitText, (int)statisticId, false, "");
		return statisticId;
	}

	/**
	 * Registers a throughput statistic with a given statistic-id.
	 * This method defines a statistic of type "throughput-time-chart".
	 * The statistic-id is used for all subsequent statistic methods related to this statistic, 
	 * e.g. addThroughputDelta.
	 * <p>
	 * @param statisticId statistic-id
	 * @param statisticTitle Statistic title, eg "TM10 Throughput"
	 * @param yAxisTitle Y-axis title, eg "Vendors added"
	 * @param unitText Unit text, eg "Vendors"
	 */
	public void declareThroughputTimeChartStatistic(long statisticId, String statisticTitle, String yAxisTitle, String unitText)
	{
		declareStatistic(statisticId, STATISTIC_TYPE_THROUGHPUT_TIME_CHART, statisticTitle, "", yAxisTitle, unitText, (int)statisticId, false, "");
	}

	/**
	 * 
	 * Registers an average and current statistic.
	 * This method defines a statistic of type "average-and-current-value", allocates a statistic-id and returns this statistic-id.
	 * The returned statistic-id is used for all subsequent statistic methods related to this statistic, 
	 * e.g. addAverageDeltaAndCurrentValue.
	 * <p>
	 * @param statisticTitle Statistic title, eg "TM10 Current Vendors"
	 * @param unitText Unit text, eg "Vendors"
	 * @return statistic-id for subsequent calls of addAverageDeltaAndCurrentValue
	 */
	public long declareAverageAndCurrentValueStatistic(String statisticTitle, String unitText)
	{
		final long statisticId = statisticIdGenerator.incrementAndGet();
		declareStatistic(statisticId, STATISTIC_TYPE_AVERAGE_AND_CURRENT_VALUE, statisticTitle, "", "", unitText, (int)statisticId, false, "");
		return statisticId;
	}

	/**
	 * Registers an average and current statistic with a given statistic-id.
	 * This method defines a statistic of type "average-and-current-value".
	 * The statistic-id is used for all subsequent statistic methods related to this statistic, 
	 * e.g. addAverageDeltaAndCurrentValue.
	 * <p>
	 * @param statisticId statistic-id
	 * @param statisticTitle Statistic title, eg "TM10 Current Vendors"
	 * @param unitText Unit text, eg "Vendors"
	 */
	public void declareAverageAndCurrentValueStatistic(long statisticId, String statisticTitle, String unitText)
	{
		declareStatistic(statisticId, STATISTIC_TYPE_AVERAGE_AND_CURRENT_VALUE, statisticTitle, "", "", unitText, (int)statisticId, false, "");
	}

	/**
	 * 
	 * Registers an efficiency ratio statistic.
	 * This method defines a statistic of type "efficiency-ratio-percent", allocates a statistic-id and returns this statistic-id.
	 * The returned statistic-id is used for all subsequent statistic methods related to this statistic, 
	 * e.g. addEfficiencyRatioDelta.
	 * <p>
	 * @param statisticTitle Statistic title, eg "TM10 Efficiency"
	 * @param unitText Unit text, eg "Vendors"
	 * @return statistic-id for subsequent calls of addEfficiencyRatioDelta
	 */
	public long declareEfficiencyRatioPercentStatistic(String statisticTitle, String unitText)
	{
		final long statisticId = statisticIdGenerator.incrementAndGet();
		declareStatistic(statisticId, STATISTIC_TYPE_EFFICIENCY_RATIO_PERCENT, statisticTitle, "", "", unitText, (int)statisticId, false, "");
		return statisticId;
	}

	/**
	 * Registers an efficiency ratio statistic with a given statistic-id.
	 * This method defines a statistic of type "efficiency-ratio-percent".
	 * The statistic-id is used for all subsequent statistic methods related to this statistic, 
	 * e.g. addEfficiencyRatioDelta.
	 * <p>
	 * @param statisticId statistic-id
	 * @param statisticTitle Statistic title, eg "TM10 Efficiency"
	 * @param unitText Unit text, eg "Vendors"
	 */
	public void declareEfficiencyRatioPercentStatistic(long statisticId, String statisticTitle, String unitText)
	{
		declareStatistic(statisticId, STATISTIC_TYPE_EFFICIENCY_RATIO_PERCENT, statisticTitle, "", "", unitText, (int)statisticId, false, "");
	}
	
	/**
	 * Declares a statistic.
	 * The given statistic-id must be used for all subsequent calls of statistic registration methods
	 * related to this statistic, e.g. registerSampleStart and addSampleValue.
	 * <p>
	 * @param statisticId statistic-id<br>
	 * @param statisticType statistic type, one of the STATISTIC_TYPE_... values<br>
	 * @param statisticTitle Main title of the statistic, eg "TM10 Scenario 8 - TM8 Open First TM3 Exchange Rate Selection + Add articles for exchange" or ""<br>
	 * @param statisticSubtitle Subtitle of the statistic, eg "TM10 Scenario 8" or ""<br>
	 * @param yAxisTitle Y-axis title, eg "Vendor Level" or ""<br>
	 * @param unitText Unit text, eg "Minute" or ""<br>
	 * @param sortPosition Sort position within the Test Run Diagrams tab and the Tabular Test Run Report<br>
	 * @param addToSummaryStatistic = true to add the statistics to the summary statistics, otherwise false<br>
	 * @param backgroundColor backgroundColor if addToSummaryStatistic = true, e.g. red or "#ff0000", otherwise ""<br>
	 */
	public void declareStatistic(long statisticId, String statisticType, String statisticTitle, String statisticSubtitle, String yAxisTitle, String unitText, int sortPosition, boolean addToSummaryStatistic, String backgroundColor)
	{
		// The shorter form always passes false for isPartOfMeasureSessionTime.
		declareStatistic(statisticId, statisticType, statisticTitle, statisticSubtitle, yAxisTitle, unitText, sortPosition, addToSummaryStatistic, backgroundColor, false);
	}

	/**
	 * Declares a statistic.
	 * The given statistic-id must be used for all subsequent calls of statistic registration methods
	 * related to this statistic, e.g. registerSampleStart and addSampleValue.
	 * <p>
	 * Measure session time is the basis for all calculations and is recorded as a separate statistic "Measure Session Time". <br>
	 * * Note flagging at least one statistic as isPartOfMeasureSessionTime is mandatory for a correct allocation of samples to sessions.
	 * <p>
	 * @param statisticId statistic-id<br>
	 * @param statisticType statistic type, one of the STATISTIC_TYPE_... values<br>
	 * @param statisticTitle Main title of the statistic, eg "TM10 Scenario 8 - TM8 Open First TM3 Exchange Rate Selection + Add articles for exchange" or ""<br>
	 * @param statisticSubtitle Subtitle of the statistic, eg "TM10 Scenario 8" or ""<br>
	 * @param yAxisTitle Y-axis title, eg "Vendor Level" or ""<br>
	 * @param unitText Unit text, eg "Minute" or ""<br>
	 * @param sortPosition Sort position within the Test Run Diagrams tab and the Tabular Test Run Report<br>
	 * @param addToSummaryStatistic = true to add the statistics to the summary statistics, otherwise false<br>
	 * @param backgroundColor backgroundColor if addToSummaryStatistic = true, e.g. red or "#ff0000", otherwise ""<br>
	 * @param isPartOfMeasureSessionTime = true if the measure session time shall be updated if a sample counts for this statistic<br>
	 */
	public void declareStatistic(long statisticId, String statisticType, String statisticTitle, String statisticSubtitle, String yAxisTitle, String unitText, int sortPosition, boolean addToSummaryStatistic, String backgroundColor, boolean isPartOfMeasureSessionTime)
	{
		// Declaration only writes an event. No id, type or uniqueness check is made here, so
		// repeated declarations are all written out.
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "declare-statistic");
		jsonObject.add("statistic-id", statisticId);						
		jsonObject.add("statistic-type", statisticType);						
		jsonObject.add("statistic-title", statisticTitle);						
		jsonObject.add("statistic-subtitle", statisticSubtitle);						
		jsonObject.add("y-axis-title", yAxisTitle);						
		jsonObject.add("unit-text", unitText);						
		jsonObject.add("sort-position", sortPosition);						
		jsonObject.add("add-to-summary-statistic", addToSummaryStatistic);						
		jsonObject.add("background-color", backgroundColor);						
		jsonObject.add("isPartOfMeasureSessionTime", isPartOfMeasureSessionTime);						
		writeStatisticsObject(jsonObject);
	}
	
	/**
	 * Registers the start of a statistic sample.
	 * The statistic-id must be one of the predefined, standard numbers, or obtained by a declareStatistic() call.
	 * @param statisticId statistic-id
	 */
	public void registerSampleStart(long statisticId)
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "register-sample-start");
		jsonObject.add("statistic-id", statisticId);						
		jsonObject.add("timestamp", System.currentTimeMillis());				
		writeStatisticsObject(jsonObject);
	}
	
	/**
	 * Adds a sample value for a statistic.
	 * The statistic-id must be one of the predefined, standard numbers, or obtained by a declareStatistic() call.
	 * @param statisticId statistic-id
	 * @param value value
	 */
	public void addSampleValue(long statisticId, long value)
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "add-sample-long");
		jsonObject.add("statistic-id", statisticId);						
		jsonObject.add("value", value);						
		jsonObject.add("timestamp", System.currentTimeMillis());				
		writeStatisticsObject(jsonObject);
	}

	/**
	 * Adds an error for a sample value of a statistic. 
	 * The statistic-id must be one of the predefined, standard numbers, or obtained by a declareStatistic() call.
	 * Use this statistic-id method to add an error when the error occurs during the measurement of a sample value.
	 * If you detect an error and there is deferred measurement of this sample, use addError() instead.
	 * Note that this method is valid only for sample-event-time-chart data, as stated by declareSampleEventTimeChartStatistic().
	 * @param statisticId statistic-id
	 * @param errorSubject errorSubject, n characters, 0..n or null
	 * @param errorSeverity errorSeverity =  Error severity "warning', 'error' or 'fatal' 
	 * @param errorType errorType, n characters, 0..n or null 
	 * @param errorLog errorLog with log information of the error
	 * @param errorContext errorContext with context information of the error
	 */
	public void addSampleError(long statisticId, String errorSubject, String errorSeverity, String errorType, String errorLog, String errorContext)
	{
		final int maxLen = 7_000;
		// errorLog and errorContext must not be null, because length() is called on them. Over
		// 7,000 characters, the text is cut and a marker is added: 7,500 characters become 7,000
		// plus " ...[truncated]", which is 7,015 characters.
		if (errorLog.length() > maxLen) errorLog = errorLog.substring(0, maxLen) + " ...[truncated]";
		if (errorContext.length() > maxLen) errorContext = errorContext.substring(0, maxLen) + " ...[truncated]";
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "add-sample-error");
		jsonObject.add("statistic-id", statisticId);						
		// errorSubject, errorSeverity and errorType are written as given, with no check against
		// the ERROR_SEVERITY_ values.
		jsonObject.add("error-subject", errorSubject);						
		jsonObject.add("error-severity", errorSeverity);						
		jsonObject.add("error-type", errorType);						
		jsonObject.add("error-log", errorLog);						
		jsonObject.add("error-context", errorContext);						
		jsonObject.add("timestamp", System.currentTimeMillis());				
		writeStatisticsObject(jsonObject);
	}

	/**
	 * Adds a counter value for a statistic.
	 * The statistic-id must be one of the predefined, standard numbers, or obtained by a declareStatistic() call.
	 * @param statisticId statistic-id
	 * @param value value
	 */
	public void addCounterLong(long statisticId, long value)
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "add-counter-long");
		jsonObject.add("statistic-id", statisticId);						
		jsonObject.add("value", value);						
		writeStatisticsObject(jsonObject);
	}

	/**
	 * Adds a delta throughput value for a statistic.
	 * The statistic-id must be one of the predefined, standard numbers, or obtained by a declareStatistic() call.
	 * @param statisticId statistic-id
	 * @param deltaValue deltaValue
	 */
	public void addThroughputDelta(long statisticId, double deltaValue)
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "add-throughput-delta");
		jsonObject.add("statistic-id", statisticId);						
		jsonObject.add("delta-value", deltaValue);						
		jsonObject.add("timestamp", System.currentTimeMillis());				
		writeStatisticsObject(jsonObject);
	}

	/**
	 * Adds an efficiency ratio delta value for a statistic.
	 * The statistic-id must be one of the predefined, standard numbers, or obtained by a declareStatistic() call.
	 * @param statisticId statistic-id
	 * @param efficiencyDeltaValue efficiencyDeltaValue
	 * @param inefficiencyDeltaValue inefficiencyDeltaValue
	 */
	public void addEfficiencyRatioDelta(long statisticId, long efficiencyDeltaValue, long inefficiencyDeltaValue)
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "add-efficiency-ratio-delta");
		jsonObject.add("statistic-id", statisticId);						
		jsonObject.add("efficiencyDeltaValue", efficiencyDeltaValue);						
		jsonObject.add("inefficiencyDeltaValue", inefficiencyDeltaValue);						
		writeStatisticsObject(jsonObject);
	}

	/**
	 * Adds an average delta and current value for a statistic.
	 * The statistic-id must be one of the predefined, standard numbers, or obtained by a declareStatistic() call.
	 * @param statisticId statistic-id
	 * @param currentValue currentValue
	 */
	public void addAverageDeltaAndCurrentValue(long statisticId, long currentValue)
	{
		// A single current value counts as one sample: the sum delta is the value, the count delta
		// is 1, and the timestamp is now. For example, 42 adds 42 to the sum and 1 to the count.
		addAverageDeltaAndCurrentValue(statisticId, currentValue, 1, currentValue, System.currentTimeMillis());
	}

	/**
	 * Adds an average delta and current value for a statistic.
	 * The statistic-id must be one of the predefined, standard numbers, or obtained by a declareStatistic() call.
	 * @param statisticId statistic-id
	 * @param sumValuesDelta sumValuesDelta
	 * @param numValuesDelta numValuesDelta
	 * @param currentValue currentValue
	 */
	public void addAverageDeltaAndCurrentValue(long statisticId, long sumValuesDelta, long numValuesDelta, long currentValue)
	{
		addAverageDeltaAndCurrentValue(statisticId, sumValuesDelta, numValuesDelta, currentValue, System.currentTimeMillis());
	}

	/**
	 * Adds an average delta and current value for a statistic.
	 * The statistic-id must be one of the predefined, standard numbers, or obtained by a declareStatistic() call.
	 * @param statisticId statistic-id
	 * @param sumValuesDelta sumValuesDelta
	 * @param numValuesDelta numValuesDelta
	 * @param currentValue currentValue
	 * @param currentValueTimestamp currentValueTimestamp
	 */
	public void addAverageDeltaAndCurrentValue(long statisticId, long sumValuesDelta, long numValuesDelta, long currentValue, long currentValueTimestamp)
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "add-average-delta-and-current-value");
		jsonObject.add("statistic-id", statisticId);						
		jsonObject.add("sumValuesDelta", sumValuesDelta);
		jsonObject.add("numValuesDelta", numValuesDelta);						
		jsonObject.add("currentValue", currentValue);						
		jsonObject.add("currentValueTimestamp", currentValueTimestamp);						
		writeStatisticsObject(jsonObject);
	}

	/**
	 * Adds an error for a statistic.
	 * The statistic-id must be one of the predefined, standard numbers, or obtained by a declareSampleEventTimeChartStatistic() call.
	 * Use this statistic-id method to add an error when the error occurs and not related to the measurement of a sample value.
	 * If you detect an error and there is deferred measurement of a sample, use addSampleError() instead.
	 * @param statisticId statistic-id
	 * @param errorSubject errorSubject, n characters, 0..n or null
	 * @param errorSeverity errorSeverity =  Error severity "warning', 'error' or 'fatal' 
	 * @param errorType errorType, n characters, 0..n or null 
	 * @param errorLog errorLog with log information of the error
	 * @param errorContext errorContext with context information of the error
	 */
	public void addError(long statisticId, String errorSubject, String errorSeverity, String errorType, String errorLog, String errorContext)
	{
		final int maxLen = 7_000;
		// This uses the same 7,000-character cut and null precondition as addSampleError.
		if (errorLog.length() > maxLen) errorLog = errorLog.substring(0, maxLen) + " ...[truncated]";
		if (errorContext.length() > maxLen) errorContext = errorContext.substring(0, maxLen) + " ...[truncated]";
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "add-error");
		jsonObject.add("statistic-id", statisticId);						
		jsonObject.add("error-subject", errorSubject);						
		jsonObject.add("error-severity", errorSeverity);						
		jsonObject.add("error-type", errorType);						
		jsonObject.add("error-log", errorLog);						
		jsonObject.add("error-context", errorContext);						
		jsonObject.add("timestamp", System.currentTimeMillis());				
		writeStatisticsObject(jsonObject);
	}

	/**
	 * Adds an annotation event to the test result.
	 * Use eventId negative -1 ... -999999.
	 * Use eventText for the text info to be displayed in test results.
	 * @param negativeEventId id of this event (negative -1 ... -999999)<br>
	 * @param eventText Annotation Text, eg the Browser Url of the event<br>
	 * @throws JavaScriptRhinoTestException
	 */
	public void addTestResultAnnotationExecEvent(int negativeEventId, String eventText) throws JavaScriptRhinoTestException 
	{
		// Accepts -1 through -999,999 inclusive. Zero, any positive value and -1,000,000 or lower
		// raise an exception, and nothing is written.
		if (negativeEventId < 0 && negativeEventId >= -999999)
		{	
			JsonObject jsonObject = new JsonObject();
			jsonObject.add("subject", "add-test-result-annotation-exec-event");
			jsonObject.add("event-id", negativeEventId);						
			jsonObject.add("event-text", eventText);
			jsonObject.add("timestamp", System.currentTimeMillis());						
			writeStatisticsObject(jsonObject);			
		}
		else
		{
			throw new JavaScriptRhinoTestException("Invalid event id = " + negativeEventId + ". Negative value required, valid range -1..-999999");
		}
	}
	
	
	private void writeStatisticsObject(JsonObject jsonObject)
	{
		try
		{
			// Each event becomes one JSON object on its own line, so the statistics file is
			// line-delimited JSON and a reader can parse it line by line.
			final String jsonString = jsonObject.toString() + System.lineSeparator();
			userStatisticsOutWriter.write(jsonString, 0, jsonString.length());
			// Flushing after every object means the file on disk always ends on a complete line,
			// even if the user thread stops abruptly. The cost is one write per event.
			userStatisticsOutWriter.flush();
			
			if (debugMeasuring)
			{
				// Debug mirroring to the main log uses level 7, the same level
				// writeAndClearConsoleLog assigns to "Info" entries.
				testJobExecutorContext.getMainLog().message(System.currentTimeMillis(), 7, rhinoExecutorThread.getName(), jsonObject.toString());
			}
		}
		catch(IOException ie)
		{
			// A write failure is logged, not thrown, so a script keeps running when the statistics
			// file cannot be written. The event that failed is lost.
			executorConsoleLog.addLogEntry("Error", "Failed to write to statistic output file " + userStatisticsOutFile.getPath() + " : " + ie);
		}
	}

	
	/**
	 * 
	 * Writes the log and clears it.  
	 * */
	public void writeAndClearConsoleLog()
	{
		JavaScriptRhinoTestJobLogAdapterInterface mainLog = testJobExecutorContext.getMainLog();
		// Entries are taken and the buffer is cleared in one call, so each entry is forwarded
		// once.
		for(ExecutorConsoleLogEntry logEntry : executorConsoleLog.getLogEntriesAndClearLog())
		{
			// Unknown log types fall back to level 7, the same as "Info".
			int logLevel = 7;
			switch(logEntry.getLogType())
			{
				case "ScriptDebug":  
				{
					logLevel = 5;
					break;
				}
				case "ScriptOutput":  
				{
					logLevel = 6;
					break;
				}
				case "Info":
				{
					logLevel = 7;
					break;
				}
				case "Warning":
				{
					logLevel = 8;
					break;
				}
				case "Error":
				{
					logLevel = 9;
					break;
				}
			}
			// Each entry keeps its original timestamp, not the time it is forwarded, and is tagged
			// with this executor thread's name.
			mainLog.message(logEntry.getTimestamp(), logLevel, rhinoExecutorThread.getName(), logEntry.getMessage());
		}
	}
}
