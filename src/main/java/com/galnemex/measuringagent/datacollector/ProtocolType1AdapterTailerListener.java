/*
 * Takes lines from a tailed file written by one simulated user, cuts the JSON object out of each
 * line, and sends it by its "subject" field to a handler that updates the shared test-result
 * objects held by the DataCollectorContext. Per-user state (loop number, suspended flag, end seen)
 * stays in this listener, while counters, statistics, errors and annotations live in the context's
 * shared objects. The job start and end timestamps are read, compared and written while holding a
 * lock on the summary statistic. A "declare-statistic" line must come before sample, throughput
 * and sample-error lines for that statistic id, or those lines are logged and dropped. Every
 * failure is logged at level 9 rather than passed back to the caller.
 */
package com.galnemex.measuringagent.datacollector;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.product.GALNEMEXFileTailerInterface;
import com.galnemex.server.product.TestResultAnnotationEvent;
import com.galnemex.server.product.TestResultDeclaredStatistic;
import com.galnemex.server.product.TestResultMeasuredAndFailedSamples;
import com.galnemex.server.product.TestResultMeasuredError;
import com.galnemex.server.product.TestResultOverviewStatistic;
import com.galnemex.server.product.TestResultRealtimeStatistics;
import com.galnemex.server.product.TestResultSummaryStatistic;

import java.io.File;
import java.io.IOException;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

/**
 * Per-file listener: one instance tails one file and carries one simulatedUserNo, so the loop
 * counter and execution flags below describe that single user, while the test-result fields point
 * at objects taken from the context.
 */
public class ProtocolType1AdapterTailerListener implements GALNEMEXFileTailerInterface {

	private final DataCollectorContext dataCollectorContext;
	private final HTTPdLogAdapterInterface log;
	private final File tailerInFile;
	/**
	 * Stamped into every TestResultMeasuredError created by addSampleError and addError, so errors
	 * can be traced back to this user.
	 */
	private final int simulatedUserNo;

	/**
	 * These four references are fetched once from the context in the constructor and then used by
	 * every handler without further lookup.
	 */
	private TestResultSummaryStatistic testResultSummaryStatistic;
	private TestResultMeasuredAndFailedSamples testResultMeasuredAndFailedSamples;
	private TestResultRealtimeStatistics testResultRealtimeStatistics;
	private TestResultOverviewStatistic testResultOverviewStatistic;

	/**
	 * Read once from the testjob property "testjobDebugMeasuring", default false; when true, every
	 * accepted line is echoed to the log at level 7.
	 */
	private final boolean debugMeasuring;
	
	/**
	 * Counts "register-loop-start" lines seen in this file; it starts at 0, so an error reported
	 * before the first loop start carries loop number 0.
	 */
	private long userLoopNumber = 0;
	/**
	 * True between a suspend and a resume; read at end-of-user time to avoid decrementing the
	 * concurrent-user count a second time, since suspend already decremented it.
	 */
	private boolean isSuspended = false;
	/**
	 * Set by whichever end subject arrives first (execute end or OS-process end), so the
	 * concurrent-user count is decremented at most once per user even when both arrive.
	 */
	private boolean endOfConcurrentUserDetected = false;
	
	
	// Constructor.
	public ProtocolType1AdapterTailerListener(
			final DataCollectorContext dataCollectorContext, 
			final File tailerInFile,
			final int simulatedUserNo) {
		
		this.dataCollectorContext = dataCollectorContext;
		// The log adapter is taken from the HTTP daemon context and used for all diagnostics in
		// this class.
		this.log = dataCollectorContext.getHttpdContext().getLogAdapter();
		this.tailerInFile = tailerInFile;
		this.simulatedUserNo = simulatedUserNo;
		
		// Reference the test result shared objects for quick access.
		this.testResultSummaryStatistic = dataCollectorContext.getTestResultSummaryStatistic();
		// Same objects the context returns, so anything written here is visible through the
		// context to other holders of it.
		this.testResultMeasuredAndFailedSamples = dataCollectorContext.getTestResultMeasuredAndFailedSamples();
		this.testResultRealtimeStatistics = dataCollectorContext.getTestResultRealtimeStatistics();
	    this.testResultOverviewStatistic = dataCollectorContext.getTestResultOverviewStatistic();

	    // Get testjob properties.
	    this.debugMeasuring = dataCollectorContext.getTestjobProperties().getPropertyAsBoolean("testjobDebugMeasuring", false);
	}
	
	
	/**
	 * A line too long for the tailer's buffer is only reported here; nothing is parsed or counted
	 * for it.
	 */
	@Override
	public void onLineBufferOverflow(final long lineNumberCurrentLine, final String logText) {
		// Level 9 is the level this class uses for every problem it reports.
		log.message(9, "Line buffer overflow after line " + lineNumberCurrentLine + " of file '" + tailerInFile.getPath() + "' | " + logText);
	}
	
	
	/**
	 * Called once per line; finds the first '{', drops any prefix before it, parses the rest as
	 * JSON and dispatches on "subject". All exceptions, including those from handlers, are caught
	 * at the bottom so one bad line only ends this call.
	 */
	@Override
	public void onExtractLine(final long lineNumberCurrentLine, String line) {
		
		// First extract JSON data from line.
		final int jsonObjectStartIndex = line.indexOf("{");
		// A line with no '{' at all cannot hold a JSON object, so it is logged and ignored.
		if (jsonObjectStartIndex == -1) {
			log.message(9, "Tailer: Invalid JSON data received at line " + lineNumberCurrentLine + " of file '" + tailerInFile.getPath() + "'");
			return;
		}
		else if (jsonObjectStartIndex != 0) {
			// Text before the object is discarded; for example "[u3]
			// {\"subject\":\"register-loop-start\"}" has its brace at index 5, so parsing starts
			// from that brace.
			line = line.substring(jsonObjectStartIndex);
		}

		// For debugging - print JSON measurement data.
		if (debugMeasuring) {
			// Printed after the prefix is removed, so the log shows exactly the text that gets
			// parsed.
			log.message(7, "Tailer data [" + lineNumberCurrentLine + "]: " + line);
		}
		
		// Parse input for JSON data.
		try {
			// Assigned once from the parsed object and passed to each handler so its error
			// messages can name the subject.
			final String subject;
			// Json.parse throws on malformed text; that exception is caught by the Throwable
			// handler below and logged with the line number.
			JsonObject jsonObject = (JsonObject) Json.parse(line);
			
			
			// Get header data from JSON and execute parse function for each subject.
			subject = jsonObject.getString("subject", "");
			// A missing "subject" yields the empty string, which matches no case and ends in the
			// unsupported-subject branch.
			switch (subject) {
			
	
			
			
			// Register internal-concurrent-user-os-process.
			
			case "register-internal-concurrent-user-os-process-start":
				// Nothing to do.
				break;
				
				
			// De-register internal-concurrent-user-os-process.
			
			case "register-internal-concurrent-user-os-process-end":
				// Handled the same way as "register-execute-end"; whichever of the two comes first
				// decrements the user count.
				registerInternalConcurrentUserOsProcessEnd(line, lineNumberCurrentLine, subject, jsonObject);
				break;
				
			
			// Declare statistic.
				
			case "declare-statistic":
				// Must precede any line that looks up the statistic id, since lookups below fail
				// until the statistic is declared.
				declareStatistic(line, lineNumberCurrentLine, subject, jsonObject);
				break;
				
			
			// Register execute start/suspend/resume/end.
			
			case "register-execute-start":
				// Start, suspend, resume and end together keep the shared concurrent-user count in
				// balance for this user.
				registerExecuteStart(line, lineNumberCurrentLine, subject, jsonObject);
				break;
				
			// Suspend decrements the count now; resume adds it back.
			case "register-execute-suspend":
				registerExecuteSuspend(line, lineNumberCurrentLine, subject, jsonObject);
				break;
				
			case "register-execute-resume":
				registerExecuteResume(line, lineNumberCurrentLine, subject, jsonObject);
				break;
				
			// End decrements only if the user is not suspended and no end was seen before.
			case "register-execute-end":
				registerExecuteEnd(line, lineNumberCurrentLine, subject, jsonObject);
				break;
				
				
			// Register loop start/passed/failed.
			
			case "register-loop-start":
				// Loop start only advances the local loop counter used for error records.
				registerLoopStart(line, lineNumberCurrentLine, subject, jsonObject);
				break;
				
			// Passed and failed loops update only the summary statistic.
			case "register-loop-passed":
				registerLoopPassed(line, lineNumberCurrentLine, subject, jsonObject);
				break;
				
			// No fields of the JSON object are read for a failed loop.
			case "register-loop-failed":
				registerLoopFailed(line, lineNumberCurrentLine, subject, jsonObject);
				break;
	
				
			// Add counter - long.
	
			case "add-counter-long":
				// Counter values go only to the realtime statistics, without checking that the id
				// is declared.
				addCounterLong(line, lineNumberCurrentLine, subject, jsonObject);
				break;
				
				
			// Add average delta and current value.
			
			case "add-average-delta-and-current-value":
				// Average deltas also go straight to the realtime statistics with no
				// declared-statistic check.
				addAverageDeltaAndCurrentValue(line, lineNumberCurrentLine, subject, jsonObject);
				break;
				
				
			// Add efficiency ratio delta.
			
			case "add-efficiency-ratio-delta":
				// Efficiency deltas go straight to the realtime statistics with no
				// declared-statistic check.
				addEfficiencyRatioDelta(line, lineNumberCurrentLine, subject, jsonObject);
				break;
				
				
			// Register sample start - increments the pending samples counters.
	
			case "register-sample-start":
				// Raises pending counts that a later "add-sample-long" or "add-sample-error" for
				// the same statistic lowers again.
				registerSampleStart(line, lineNumberCurrentLine, subject, jsonObject);
				break;
	
				
			// Add sample - long.
	
			case "add-sample-long":
				// Completes a pending sample as passed.
				addSampleLong(line, lineNumberCurrentLine, subject, jsonObject);
				break;
				
				
			// Add sample - error.
			
			case "add-sample-error":
				// Completes a pending sample as failed and records the error.
				addSampleError(line, lineNumberCurrentLine, subject, jsonObject);
				break;
				
				
			// Register throughput delta value with timestamp.
			
			case "add-throughput-delta":
				// Requires a declared statistic id, unlike the counter and average subjects.
				addThroughputDelta(line, lineNumberCurrentLine, subject, jsonObject);
				break;
				
				
			// Add error.
			
			case "add-error":
				// An error that need not belong to a sample; it leaves the pending and sample
				// counts untouched.
				addError(line, lineNumberCurrentLine, subject, jsonObject);
				break;
				
			
			// Add test result annotation exec event.
			
			case "add-test-result-annotation-exec-event":
				// Adds an execution annotation event, rejecting duplicate event ids.
				addTestResultAnnotationExecEvent(line, lineNumberCurrentLine, subject, jsonObject);
				break;
				
	
			// Unknown subjects are logged and skipped, so newer producers do not break parsing of
			// other lines.
			default:
				log.message(9, "Tailer: Unsupported subject value '" + subject + "' received in JSON data at line " + lineNumberCurrentLine + " of file '" + tailerInFile.getPath() + "'");
				break;
	
			}
		}
		catch (Throwable t) {
			// Catching Throwable also covers IOExceptions declared by addSampleError and addError
			// and any runtime failure inside a handler.
			log.message(9, "Tailer: Failed to parse JSON data at line " + lineNumberCurrentLine + " of file '" + tailerInFile.getPath() + "'", t);
		}
	}
	
	
	/**
	 * Records the end time of this user's OS process and, if not done already, takes the user out
	 * of the concurrent-user count, exactly like registerExecuteEnd.
	 */
	private void registerInternalConcurrentUserOsProcessEnd(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) {
		
		// Get json field values.
		final long timestamp = jsonObject.getLong("timestamp", -1);		
		// -1 is the "absent" default passed to getLong, so a missing timestamp stops the handler
		// before any state changes.
		if (timestamp == -1) {
			logJsonParseErrorAbsentFieldValue(line, lineNumberCurrentLine, subject, "timestamp");
			return;
		}

		// Get actual job end timestamp and set the new value if it was not set before or if it is later.
		synchronized (testResultSummaryStatistic) {
			// The job end is the latest end seen across users; -1 means none yet. For example,
			// stored 1000 and incoming 900 keeps 1000, while incoming 1200 replaces it.
			long jobEndTimestamp = testResultSummaryStatistic.getJobEndTimestamp();
			if (jobEndTimestamp == -1) {
				jobEndTimestamp = timestamp;
			}
			else if (timestamp > jobEndTimestamp) {
				jobEndTimestamp = timestamp;
			}
			// The read-compare-write runs inside the lock so two listeners sharing this object
			// cannot overwrite each other's later value.
			testResultSummaryStatistic.setJobEndTimestamp(jobEndTimestamp);
		}
		
		// Decrement counter for simulated concurrent user if it was not suspended.
		if (! endOfConcurrentUserDetected) {
			// A suspended user was already removed from the count by registerExecuteSuspend, so
			// decrementing again would undercount.
			if (! isSuspended) {
				testResultSummaryStatistic.decNumberOfConcurrentUsers();
			}
			endOfConcurrentUserDetected = true;
		}
	}

	
	/**
	 * Builds a TestResultDeclaredStatistic from the line and registers the same instance with the
	 * summary, realtime and overview statistics. No field is validated: missing strings become
	 * empty, a missing id becomes -1, and a missing sort position becomes -1.
	 */
	private void declareStatistic(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) {
		
		// Get json field values.
		final long statisticId = jsonObject.getLong("statistic-id", -1);			
		// Each text field is trimmed, so values with only whitespace end up empty.
		final String statisticType = jsonObject.getString("statistic-type", "").trim();
		final String statisticTitle = jsonObject.getString("statistic-title", "").trim();
		final String statisticSubtitle = jsonObject.getString("statistic-subtitle", "").trim();
		final String yAxisTitle = jsonObject.getString("y-axis-title", "").trim();
		final String unitText = jsonObject.getString("unit-text", "").trim();
		final int sortPosition = jsonObject.getInt("sort-position", -1);
		final boolean addToSummaryStatistic = jsonObject.getBoolean("add-to-summary-statistic", false);
		final String backgroundColor = jsonObject.getString("background-color", "").trim();
		final boolean isPartOfMeasureSessionTime = jsonObject.getBoolean("isPartOfMeasureSessionTime", false);
		final TestResultDeclaredStatistic declaredStatistic = new TestResultDeclaredStatistic(
				statisticId,
				statisticType,
				statisticTitle,
				statisticSubtitle,
				yAxisTitle,
				unitText,
				sortPosition,
				addToSummaryStatistic,
				backgroundColor,
				isPartOfMeasureSessionTime);
		
		// Add statistic to the shared test result objects.
		testResultSummaryStatistic.addDeclaredStatistic(declaredStatistic);
		// The realtime statistics copy is the one the other handlers query through
		// getDeclaredStatistic to validate a statistic id.
		testResultRealtimeStatistics.addDeclaredStatistic(declaredStatistic);
		testResultOverviewStatistic.addDeclaredStatistic(declaredStatistic);
	}
	

	/**
	 * Records the job start as the earliest start seen and adds this user to the concurrent-user
	 * count.
	 */
	private void registerExecuteStart(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) {
		
		// Get json field values.
		final long timestamp = jsonObject.getLong("timestamp", -1);		
		// Without a timestamp neither the start time nor the user count is changed.
		if (timestamp == -1) {
			logJsonParseErrorAbsentFieldValue(line, lineNumberCurrentLine, subject, "timestamp");
			return;
		}
		
		// Get actual job start timestamp and set the new value if it was not set before or if it is earlier.
		synchronized (testResultSummaryStatistic) {
			// -1 means unset; otherwise only an earlier timestamp wins. For example, stored 500
			// and incoming 450 gives 450, while incoming 600 keeps 500.
			long jobStartTimestamp = testResultSummaryStatistic.getJobStartTimestamp();
			if (jobStartTimestamp == -1) {
				jobStartTimestamp = timestamp;
			}
			else if (timestamp < jobStartTimestamp) {
				jobStartTimestamp = timestamp;
			}
			// The write-back happens even when the value is unchanged, inside the same lock as the
			// read.
			testResultSummaryStatistic.setJobStartTimestamp(jobStartTimestamp);
		}
		
		// Increment counter for simulated concurrent user.
		testResultSummaryStatistic.incNumberOfConcurrentUsers();
	}

	
	/**
	 * Marks this user as suspended and removes it from the active count; the flag stops the end
	 * handlers from decrementing a second time.
	 */
	private void registerExecuteSuspend(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) {
		
		// Set the current execution state to suspended.
		isSuspended = true;
				
		// Decrement the active number of concurrent users.
		testResultSummaryStatistic.decNumberOfConcurrentUsers();
	}

	
	/**
	 * Clears the suspended flag and puts this user back into the active count, undoing
	 * registerExecuteSuspend.
	 */
	private void registerExecuteResume(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) {
		
		// Set the current execution state to active (not suspended).
		isSuspended = false;
						
		// Increment the active number of concurrent users.
		testResultSummaryStatistic.incNumberOfConcurrentUsers();
	}
	
	
	/**
	 * Updates the latest job end timestamp and removes this user from the active count at most
	 * once. A timestamp is required even though the count logic does not use it.
	 */
	private void registerExecuteEnd(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) {

		// Get json field values.
		final long timestamp = jsonObject.getLong("timestamp", -1);		
		if (timestamp == -1) {
			logJsonParseErrorAbsentFieldValue(line, lineNumberCurrentLine, subject, "timestamp");
			return;
		}

		
		// Get actual job end timestamp and set the new value if it was not set before or if it is later.
		synchronized (testResultSummaryStatistic) {
			// Same latest-wins rule as in registerInternalConcurrentUserOsProcessEnd, and under
			// the same lock.
			long jobEndTimestamp = testResultSummaryStatistic.getJobEndTimestamp();
			if (jobEndTimestamp == -1) {
				jobEndTimestamp = timestamp;
			}
			else if (timestamp > jobEndTimestamp) {
				jobEndTimestamp = timestamp;
			}
			testResultSummaryStatistic.setJobEndTimestamp(jobEndTimestamp);
		}
		
		// Decrement counter for simulated concurrent user if it was not suspended, if it was suspended
		// the counter was already decremented.
		if (! endOfConcurrentUserDetected) {
			if (! isSuspended) {
				testResultSummaryStatistic.decNumberOfConcurrentUsers();
			}
			// Set even when suspended, so a later end subject for this user does nothing to the
			// count.
			endOfConcurrentUserDetected = true;
		}
	}
	
	
	/**
	 * Advances the loop number that addSampleError and addError copy into each new error record.
	 */
	private void registerLoopStart(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) {
		
		// Increment user loop number.
		userLoopNumber++;
	}
	
	
	/**
	 * Counts a passed loop, with its duration when "loop-time" is given.
	 */
	private void registerLoopPassed(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) {
		
		// Get json field values.
		final long execTime = jsonObject.getLong("loop-time", -1);		
		// A missing "loop-time" reads as -1 and selects the overload that counts the loop without
		// a time.
		if (execTime == -1) {
			testResultSummaryStatistic.incNumberOfPassedLoops();
		}
		else {
			testResultSummaryStatistic.incNumberOfPassedLoops(execTime);
		}
	}
	

	/**
	 * Counts a failed loop; no JSON field is read and no timestamp is checked.
	 */
	private void registerLoopFailed(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) {
		
		// Update statistic.
		testResultSummaryStatistic.incNumberOfFailedLoops();
	}
	
	
	/**
	 * Marks a sample as started. The summary pending count is raised only for statistics flagged
	 * add-to-summary; the overview pending count for the id is always raised.
	 */
	private void registerSampleStart(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) {
		
		// Get json field values.
		final long statisticId = jsonObject.getLong("statistic-id", -1);		
		
		// Get the shared statistic object from the test result.
		final TestResultDeclaredStatistic declaredStatistic = testResultRealtimeStatistics.getDeclaredStatistic(statisticId);
		// An undeclared or missing id (-1 when absent) is reported as an invalid field value, and
		// no counter changes.
		if (declaredStatistic == null) {
			logJsonParseErrorInvalidFieldValue(line, lineNumberCurrentLine, subject, "statistic-id");
			return;
		}
		
		// Set the pending sample if configured.
		if (declaredStatistic.isAddToSummaryStatistic()) {
			testResultSummaryStatistic.incPendingSamples();
		}
		testResultOverviewStatistic.incPendingSamples(statisticId);
	}
	

	/**
	 * Completes a started sample as passed. The pending counters are lowered in the same places
	 * registerSampleStart raised them, and the value is handed to the realtime statistics.
	 */
	private void addSampleLong(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) {
		
		// Get json field values.
		final long statisticId = jsonObject.getLong("statistic-id", -1);		
		// "value" and "timestamp" are not validated; when absent they are passed on as -1.
		final long value = jsonObject.getLong("value", -1);
		final long timestamp = jsonObject.getLong("timestamp", -1);
		
		// Get the shared statistic object from the test result.
		final TestResultDeclaredStatistic declaredStatistic = testResultRealtimeStatistics.getDeclaredStatistic(statisticId);
		if (declaredStatistic == null) {
			logJsonParseErrorInvalidFieldValue(line, lineNumberCurrentLine, subject, "statistic-id");
			return;
		}
		
		// Update statistics.
		if (declaredStatistic.isAddToSummaryStatistic()) {
			// The summary counters and the passed-sample timeline change only for add-to-summary
			// statistics, mirroring the condition in registerSampleStart.
			testResultSummaryStatistic.incNumberOfPassedSamples();
			testResultSummaryStatistic.decPendingSamples();
			testResultMeasuredAndFailedSamples.addPassedSample(timestamp);
		}
		
		// Update the shared results objects for overview and realtime statistics.
		testResultRealtimeStatistics.addSampleLong(statisticId, value, timestamp);
		testResultOverviewStatistic.decPendingSamples(statisticId);
		testResultOverviewStatistic.incPassedSamples(statisticId);
	}
	

	/**
	 * Forwards a counter value for the statistic id; both fields default to -1 when absent and are
	 * not checked here.
	 */
	private void addCounterLong(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) {
		
		// Get json field values.
		final long statisticId = jsonObject.getLong("statistic-id", -1);		
		final long value = jsonObject.getLong("value", -1);
		
		// Update the shared results object for realtime statistics.
		testResultRealtimeStatistics.addCounterLong(statisticId, value);
	}
	

	/**
	 * Forwards a running-average delta (sum and count of new values) plus the latest value and its
	 * time; every field defaults to -1 when absent.
	 */
	private void addAverageDeltaAndCurrentValue(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) {
		
		// Get json field values.
		final long statisticId = jsonObject.getLong("statistic-id", -1);		
		final long sumValuesDelta = jsonObject.getLong("sumValuesDelta", -1);
		final long numValuesDelta = jsonObject.getLong("numValuesDelta", -1);
		final long currentValue = jsonObject.getLong("currentValue", -1);
		final long currentValueTimestamp = jsonObject.getLong("currentValueTimestamp", -1);
		
		// Update the shared results object for realtime statistics.
		testResultRealtimeStatistics.addAverageDeltaAndCurrentValue(statisticId, sumValuesDelta, numValuesDelta, currentValue, currentValueTimestamp);
	}
	

	/**
	 * Forwards efficiency and inefficiency deltas for the statistic id; each defaults to -1 when
	 * absent.
	 */
	private void addEfficiencyRatioDelta(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) {
		
		// Get json field values.
		final long statisticId = jsonObject.getLong("statistic-id", -1);		
		final long efficiencyDeltaValue = jsonObject.getLong("efficiencyDeltaValue", -1);
		final long inefficiencyDeltaValue = jsonObject.getLong("inefficiencyDeltaValue", -1);
		
		// Update the shared results object for realtime statistics.
		testResultRealtimeStatistics.addEfficiencyRatioDelta(statisticId, efficiencyDeltaValue, inefficiencyDeltaValue);
	}
	

	/**
	 * Adds a throughput delta for a declared statistic with its timestamp.
	 */
	private void addThroughputDelta(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) {
		
		// Get json field values.
		final long statisticId = jsonObject.getLong("statistic-id", -1);		
		// Unlike the long fields, a missing delta reads as 0 rather than -1; the timestamp is not
		// checked.
		final double deltaValue = jsonObject.getDouble("delta-value", 0);
		final long timestamp = jsonObject.getLong("timestamp", -1);
		
		// Get the shared statistic object from the test result.
		final TestResultDeclaredStatistic declaredStatistic = testResultRealtimeStatistics.getDeclaredStatistic(statisticId);
		if (declaredStatistic == null) {
			logJsonParseErrorInvalidFieldValue(line, lineNumberCurrentLine, subject, "statistic-id");
			return;
		}
		
		// Update throughput delta with timestamp.
		testResultRealtimeStatistics.addThroughputDeltaValue(statisticId, deltaValue, timestamp);
	}
	

	/**
	 * Completes a started sample as failed and records it as an error. Subject, severity and
	 * timestamp are checked first, then the statistic id, and any failure returns before a counter
	 * changes, so the sample stays pending.
	 */
	private void addSampleError(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) throws IOException {
		
		// Get json field values.
		final long statisticId = jsonObject.getLong("statistic-id", -1);			
		final String errorSubject = jsonObject.getString("error-subject", "").trim();
		final String errorSeverity = jsonObject.getString("error-severity", "").trim();
		final String errorType = jsonObject.getString("error-type", "").trim();
		final String errorLog = jsonObject.getString("error-log", "").trim();
		final String errorContext = jsonObject.getString("error-context", "").trim();
		final long errorTimestamp = jsonObject.getLong("timestamp", -1);

		// Validate parameters. 
		if (errorSubject.length() == 0) {
			logJsonParseErrorAbsentFieldValue(line, lineNumberCurrentLine, subject, "error-subject");
			return;
		}
		if (errorSeverity.length() == 0) {
			logJsonParseErrorAbsentFieldValue(line, lineNumberCurrentLine, subject, "error-severity");
			return;
		}
		if (errorTimestamp == -1) {
			logJsonParseErrorAbsentFieldValue(line, lineNumberCurrentLine, subject, "timestamp");
			return;
		}

		// Get the shared statistic object from the test result.
		final TestResultDeclaredStatistic declaredStatistic = testResultRealtimeStatistics.getDeclaredStatistic(statisticId);
		if (declaredStatistic == null) {
			logJsonParseErrorInvalidFieldValue(line, lineNumberCurrentLine, subject, "statistic-id");
			return;
		}
		
		// Create error object.
		final long uniqueErrorId = dataCollectorContext.getUniqueErrorId();
		final TestResultMeasuredError measuredError = new TestResultMeasuredError(
				uniqueErrorId, statisticId, simulatedUserNo, userLoopNumber, errorSubject, errorSeverity, errorTimestamp);
		
		// Add optional parameters.
		measuredError.setErrorType(errorType);
		if (errorLog.length() > 0) {
			measuredError.setErrorLog(errorLog);
		}
		if (errorContext.length() > 0) {
			measuredError.setErrorContext(errorContext);
		}
		
		// Update statistics.
		if (declaredStatistic.isAddToSummaryStatistic()) {
			// These summary updates mirror addSampleLong's passed branch: failed count up, pending
			// count down, and the time added to the failed timeline.
			testResultSummaryStatistic.incNumberOfFailedSamples();
			testResultSummaryStatistic.decPendingSamples();
			testResultMeasuredAndFailedSamples.addFailedSample(errorTimestamp);
		}
		testResultOverviewStatistic.decPendingSamples(statisticId);
		testResultOverviewStatistic.incFailedSamples(measuredError);
		// The summary statistic is passed along with the error, so the error map can update
		// summary data as well.
		dataCollectorContext.getTestResultMeasuredErrorMap().addMeasuredError(measuredError, testResultSummaryStatistic);
	}
	
	
	/**
	 * Records a standalone error. The statistic id is optional; when present it must be declared.
	 * Pending and failed-sample counts are not touched.
	 */
	private void addError(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) throws IOException {
		
		// Get json field values.
		final long statisticId = jsonObject.getLong("statistic-id", -1);			
		final String errorSubject = jsonObject.getString("error-subject", "").trim();
		final String errorSeverity = jsonObject.getString("error-severity", "").trim();
		final String errorType = jsonObject.getString("error-type", "").trim();
		final String errorLog = jsonObject.getString("error-log", "").trim();
		final String errorContext = jsonObject.getString("error-context", "").trim();
		// The error timestamp comes from the JSON field "timestamp".
		final long errorTimestamp = jsonObject.getLong("timestamp", -1);

		// Validate parameters. 
		if (errorSubject.length() == 0) {
			logJsonParseErrorAbsentFieldValue(line, lineNumberCurrentLine, subject, "error-subject");
			return;
		}
		if (errorSeverity.length() == 0) {
			logJsonParseErrorAbsentFieldValue(line, lineNumberCurrentLine, subject, "error-severity");
			return;
		}
		if (errorTimestamp == -1) {
			logJsonParseErrorAbsentFieldValue(line, lineNumberCurrentLine, subject, "timestamp");
			return;
		}

		// If a statistic id is given, verify that the statistic is declared.
		if (statisticId != -1) {
			final TestResultDeclaredStatistic declaredStatistic = testResultRealtimeStatistics.getDeclaredStatistic(statisticId);
			if (declaredStatistic == null) {
				logJsonParseErrorInvalidFieldValue(line, lineNumberCurrentLine, subject, "statistic-id");
				return;
			}
		}
		
		// Create error object.
		final long uniqueErrorId = dataCollectorContext.getUniqueErrorId();
		final TestResultMeasuredError measuredError = new TestResultMeasuredError(
				uniqueErrorId, statisticId, simulatedUserNo, userLoopNumber, errorSubject, errorSeverity, errorTimestamp);
		
		// Add optional parameters.
		measuredError.setErrorType(errorType);
		if (errorLog.length() > 0) {
			measuredError.setErrorLog(errorLog);
		}
		if (errorContext.length() > 0) {
			measuredError.setErrorContext(errorContext);
		}
		
		// Update statistics.
		dataCollectorContext.getTestResultMeasuredErrorMap().addMeasuredError(measuredError, testResultSummaryStatistic);
	}
	
	
	/**
	 * Adds an execution-type annotation event. The event id must be non-zero, in the range
	 * accepted for execution events, and not already used; the timestamp must be present.
	 */
	private void addTestResultAnnotationExecEvent(
			final String line, 
			final long lineNumberCurrentLine, 
			final String subject,
			final JsonObject jsonObject) {
		
		// Get json field values.
		final int eventId = jsonObject.getInt("event-id", 0);			
		final String eventText = jsonObject.getString("event-text", "").trim();
		final long timestamp = jsonObject.getLong("timestamp", -1);
		
		// Validate parameters. 
		if (eventId == 0) {
			logJsonParseErrorAbsentFieldValue(line, lineNumberCurrentLine, subject, "event-id");
			return;
		}
		if (timestamp == -1) {
			logJsonParseErrorAbsentFieldValue(line, lineNumberCurrentLine, subject, "timestamp");
			return;
		}
		// Event type 2 is used for exec events.
		if (! TestResultAnnotationEvent.verifyEventIdRange(TestResultAnnotationEvent.EVENT_TYPE_EXECUTION_EVENT, eventId)) {
			logJsonParseErrorInvalidFieldValue(line, lineNumberCurrentLine, subject, "Invalid test result annotation event id - id out of valid range: " + eventId);
			return;
		}
		
		// Create TestResultAnnotationEvent for exec event.
		final TestResultAnnotationEvent testResultAnnotationEvent = new TestResultAnnotationEvent(
				eventId, TestResultAnnotationEvent.EVENT_TYPE_EXECUTION_EVENT, eventText, timestamp);
		
		// Add event to annotations in the shared test result object.
		if (! dataCollectorContext.getTestResultAnnotations().addAnnotationEvent(testResultAnnotationEvent)) {
			logJsonParseErrorInvalidFieldValue(line, lineNumberCurrentLine, subject, "Test result annotation event ignored - duplicated event id: " + eventId);
			return;
		}
	}
	
	
	/**
	 * Shared message for a required field that is missing or empty, giving subject, line number
	 * and file path.
	 */
	private void logJsonParseErrorAbsentFieldValue(final String line, final long lineNumberCurrentLine, final String subject, final String jsonFieldName) {
		log.message(9, "Required value for JSON field name '" + jsonFieldName + "' absent for subject '" + subject + "' at line " + lineNumberCurrentLine + " of file '" + tailerInFile.getPath() + "'");
	}
	
	
	/**
	 * Shared message for a field whose value fails a lookup or check; callers may pass a
	 * descriptive text in place of a field name.
	 */
	private void logJsonParseErrorInvalidFieldValue(final String line, final long lineNumberCurrentLine, final String subject, final String jsonFieldName) {
		log.message(9, "Invalid value of JSON field name '" + jsonFieldName + "' for subject '" + subject + "' at line " + lineNumberCurrentLine + " of file '" + tailerInFile.getPath() + "'");
	}
	
}
