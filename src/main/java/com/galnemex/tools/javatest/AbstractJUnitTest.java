/*
 * Lets a test read its settings from system properties and write its statistics as JSON lines to a
 * file of its own. openAllPurposeInterface must run first: when ArgDataOutputDir is set, it takes
 * the user number from the thread name and opens user_<n>_statistics.out in that directory, and
 * closeAllPurposeInterface closes that file. Each declare, register and add method builds one
 * JsonObject whose "subject" names the kind of record, adds the method's fields and passes it to
 * writeStatisticsObject, which appends it as one line. Without an output directory, or before
 * opening, these methods write nothing. Annotation event ids come from one counter shared by every
 * instance.
 */
package com.galnemex.tools.javatest;

import com.eclipsesource.json.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides services for a JUnit test.
 *
 */
public class AbstractJUnitTest {

	/**
	 * Set only by openAllPurposeInterface; it stays null when no output directory is configured,
	 * and writeStatisticsObject then skips every record.
	 */
	private BufferedWriter userStatisticsOutWriter = null;
	/**
	 * Static, so every instance and thread shares it; getAndDecrement hands out -1, -2, -3 and so
	 * on, so each event id is unique and negative.
	 */
	private static final AtomicInteger testResultAnnotationEventIdExecCounter = new AtomicInteger(-1);


	// Kommandozeilenparameter:
	// ------------------------
	//   "ArgDebugExecution" (Default ist false)
	//   "ArgDebugMeasuring" (Default ist false)



	public static boolean isArgDebugExecution() {
		// compareTo gives zero only for the exact, case-sensitive text "true", so "TRUE" yields
		// false, and an unset property falls back to "" and also yields false.
		return (System.getProperty("ArgDebugExecution", "").compareTo("true") == 0);
	}

	public static boolean isArgDebugMeasuring() {
		return (System.getProperty("ArgDebugMeasuring", "").compareTo("true") == 0);
	}

	/**
	 * Returns null when ArgDataOutputDir is unset or empty, and that leaves statistics output off.
	 */
	public static File getArgDataOutputDirectory() {
		String argDataOutputDir = System.getProperty("ArgDataOutputDir", "");
		if (argDataOutputDir.length() > 0)
			return new File(argDataOutputDir);
		else
			return null;
	}


	/**
	 * Reads the number from a thread name of the form "User-<n>": "User-12" gives 12, while
	 * "User-x", "User-" or any other name gives -1.
	 */
	public static int getUserNumber() {
		final String threadName = Thread.currentThread().getName();
		if (threadName.startsWith("User-")) {
			try {
				return Integer.parseInt(threadName.substring(5));
			} catch (Exception ex) {
				return -1;
			}
		} else {
			return -1;
		}
	}




	/**
	 * For example, variableName "host" reads the system property "UserInputField_host" and returns
	 * defaultValue when it is unset.
	 */
	public static String getUserInputField(String variableName, String defaultValue) {
		return System.getProperty("UserInputField_" + variableName, defaultValue);
	}





	// allgemeine Schnittstelle:
	// -------------------------
	public void openAllPurposeInterface() {
		final File dataOutputDirectory = getArgDataOutputDirectory();
		if (dataOutputDirectory != null) {
			int userNumber = getUserNumber();
			// Each user writes to a file named by its number, so a missing or non-positive number
			// stops here with an exception.
			if (userNumber < 1)
				throw new RuntimeException("User number not detected");

			try {
				// For example, directory "out" and user 3 give out/user_3_statistics.out.
				File userStatisticsOutFile = new File(dataOutputDirectory.getPath() + File.separator + "user_" + userNumber + "_statistics.out");
				// An existing file is opened in append mode so earlier records are kept; otherwise
				// a new file is created.
				if (userStatisticsOutFile.exists()) {
					userStatisticsOutWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(userStatisticsOutFile, true), StandardCharsets.UTF_8));
				} else {
					userStatisticsOutWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(userStatisticsOutFile, false), StandardCharsets.UTF_8));
				}
			} catch (IOException iex) {
				throw new RuntimeException("Failed to open user statistics out file", iex);
			}
		}
	}

	public void closeAllPurposeInterface() {
		// Does nothing when no output directory was set or the interface was never opened.
		if (userStatisticsOutWriter != null) {
			try {
				userStatisticsOutWriter.close();
			} catch (IOException iex) {
				throw new RuntimeException("Failed close all purpose interface", iex);
			}
		}
	}


	private void writeStatisticsObject(JsonObject jsonObject) {
		if (userStatisticsOutWriter == null)
			return;

		try {
			// Each record becomes one line, the compact JSON text plus the platform line
			// separator, so the file can be read one record per line.
			final String jsonString = jsonObject.toString() + System.lineSeparator();
			userStatisticsOutWriter.write(jsonString, 0, jsonString.length());
			// Flushing after every record puts it in the file at once, not only when the buffer
			// fills or the writer closes.
			userStatisticsOutWriter.flush();
		} catch (IOException ie) {
			// Write failures are printed rather than thrown, so the calling test keeps running
			// when a record cannot be written.
			ie.printStackTrace();
		}
	}




	// "declare-statistic":
	// --------------------
	public void declareStatistic(long statisticId, String statisticType, String statisticTitle, String statisticSubtitle, String yAxisTitle, String unitText,int sortPosition, boolean addToSummaryStatistic, String backgroundColor) {
		// Declares the display settings for statisticId; unlike the sample records, this record
		// carries no timestamp.
		final JsonObject jsonObject = new JsonObject();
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
		writeStatisticsObject(jsonObject);
	}




	// "add-sample":
	// -------------
	public void registerSampleStart(long statisticId) {
		final JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "register-sample-start");
		jsonObject.add("statistic-id", statisticId);
		// The timestamp is the wall-clock time in milliseconds when the record is built.
		jsonObject.add("timestamp", System.currentTimeMillis());
		writeStatisticsObject(jsonObject);
	}

	public void addSampleLong(long statisticId, long value) {
		final JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "add-sample-long");
		jsonObject.add("statistic-id", statisticId);
		jsonObject.add("value", value);
		jsonObject.add("timestamp", System.currentTimeMillis());
		writeStatisticsObject(jsonObject);
	}

	public void addSampleError(long statisticId, String errorSubject, String errorSeverity, String errorType, String errorLog, String errorContext) {
		final JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "add-sample-error");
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
	 * Same add-sample-error record as the String overload, but each list is first joined with CRLF
	 * after every line.
	 */
	public void addSampleError(long statisticId, String errorSubject, String errorSeverity, String errorType, List<String> errorLogLines, List<String> errorContextLines) {
		// Zeilenumbrüche einfügen:
		final StringBuilder errorLogBuilder = new StringBuilder(512);
		// For example, ["a","b"] gives "a\r\nb\r\n", and an empty list gives "".
		for (String line : errorLogLines) {
			errorLogBuilder.append(line);
			errorLogBuilder.append("\r\n");
		}
		final StringBuilder errorContextBuilder = new StringBuilder(512);
		for (String line : errorContextLines) {
			errorContextBuilder.append(line);
			errorContextBuilder.append("\r\n");
		}

		final JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "add-sample-error");
		jsonObject.add("statistic-id", statisticId);
		jsonObject.add("error-subject", errorSubject);
		jsonObject.add("error-severity", errorSeverity);
		jsonObject.add("error-type", errorType);
		jsonObject.add("error-log", errorLogBuilder.toString());
		jsonObject.add("error-context", errorContextBuilder.toString());
		jsonObject.add("timestamp", System.currentTimeMillis());
		writeStatisticsObject(jsonObject);
	}




	// "add-throughput-delta":
	// -----------------------
	public void addThroughputDelta(long statisticId, double deltaValue) {
		final JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "add-throughput-delta");
		jsonObject.add("statistic-id", statisticId);
		jsonObject.add("delta-value", deltaValue);
		jsonObject.add("timestamp", System.currentTimeMillis());
		writeStatisticsObject(jsonObject);
	}




	// "add-counter-long":
	// -------------------
	public void addCounterLong(long statisticId, long value) {
		// Carries no timestamp, unlike the sample and throughput records.
		final JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "add-counter-long");
		jsonObject.add("statistic-id", statisticId);
		jsonObject.add("value", value);
		writeStatisticsObject(jsonObject);
	}




	// "add-efficiency-ratio-delta":
	// -----------------------------
	public void addEfficiencyRatioDelta(long statisticId, long efficiencyDeltaValue, long inefficiencyDeltaValue) {
		final JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "add-efficiency-ratio-delta");
		jsonObject.add("statistic-id", statisticId);
		// These two field names are camelCase, unlike the hyphenated names of most other records.
		jsonObject.add("efficiencyDeltaValue", efficiencyDeltaValue);
		jsonObject.add("inefficiencyDeltaValue", inefficiencyDeltaValue);
		writeStatisticsObject(jsonObject);
	}




	// "add-average-delta-and-current-value":
	// --------------------------------------
	public void addAverageDeltaAndCurrentValue(long statisticId, long sumValuesDelta, long numValuesDelta, long currentValue, long currentValueTimestamp) {
		final JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "add-average-delta-and-current-value");
		jsonObject.add("statistic-id", statisticId);
		jsonObject.add("sumValuesDelta", sumValuesDelta);
		jsonObject.add("numValuesDelta", numValuesDelta);
		jsonObject.add("currentValue", currentValue);
		// The time here comes from the caller's currentValueTimestamp, not from the clock.
		jsonObject.add("currentValueTimestamp", currentValueTimestamp);
		writeStatisticsObject(jsonObject);
	}




	// "add-error":
	// ------------
	public void addError(long statisticId, String errorSubject, String errorSeverity, String errorType, String errorLog, String errorContext) {
		// Has the same fields as addSampleError but the subject "add-error".
		final JsonObject jsonObject = new JsonObject();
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
	 * Joins both lists the way the add-sample-error list overload does, with CRLF after every
	 * line.
	 */
	public void addError(long statisticId, String errorSubject, String errorSeverity, String errorType, List<String> errorLogLines, List<String> errorContextLines) {
		// Zeilenumbrüche einfügen:
		final StringBuilder errorLogBuilder = new StringBuilder(512);
		for (String line : errorLogLines) {
			errorLogBuilder.append(line);
			errorLogBuilder.append("\r\n");
		}
		final StringBuilder errorContextBuilder = new StringBuilder(512);
		for (String line : errorContextLines) {
			errorContextBuilder.append(line);
			errorContextBuilder.append("\r\n");
		}

		final JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "add-error");
		jsonObject.add("statistic-id", statisticId);
		jsonObject.add("error-subject", errorSubject);
		jsonObject.add("error-severity", errorSeverity);
		jsonObject.add("error-type", errorType);
		jsonObject.add("error-log", errorLogBuilder.toString());
		jsonObject.add("error-context", errorContextBuilder.toString());
		jsonObject.add("timestamp", System.currentTimeMillis());
		writeStatisticsObject(jsonObject);
	}




	// "add-test-result-annotation-exec-event":
	// ----------------------------------------
	public int addTestResultAnnotationExecEvent(String eventText) {
		// The counter is decremented on every call, even when nothing is written; from the
		// 1,000,001st call on, the id is below -999999, so the method returns 0 and writes no
		// record.
		final int eventId = testResultAnnotationEventIdExecCounter.getAndDecrement();
		if (eventId < -999999)
			return 0;

		final JsonObject jsonObject = new JsonObject();
		jsonObject.add("subject", "add-test-result-annotation-exec-event");
		jsonObject.add("event-id", eventId);
		jsonObject.add("event-text", eventText);
		jsonObject.add("timestamp", System.currentTimeMillis());
		writeStatisticsObject(jsonObject);
		// A caller gets a negative id for a written event, or 0 once the id limit is passed.
		return eventId;
	}


}
