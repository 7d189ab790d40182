/*
 * Keeps the running figures of one test job: job ids, sampling granularity, start and end
 * timestamps, CPU load, and counters for users, pending, passed and failed samples, passed and
 * failed loops, and errors by severity. The counters are AtomicLongs that many threads bump
 * without locking, while the scalar fields are volatile and written or read in groups under the
 * instance monitor. An instance is built fresh, copied from another one, or read back from the
 * JSON that toJsonObject writes with long or short keys, and mergeClusterMemberData folds other
 * instances into it. A separate map of declared statistics, keyed by statistic id, tells
 * registered listeners about each new entry and is never copied, merged or written to JSON. The
 * object also starts and stops at most one live sampling-granularity daemon thread at a time.
 */
package com.galnemex.server.product;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.eclipsesource.json.JsonObject;

/**
 * Eine Instanz von TestResultSummaryStatistic transportiert allgemeine Ergebnis-Statistiken zu einem Testjob.
 * <p>
 * Innerhalb einer Instanz dieser Klasse werden <b>triviale und kompakte Statistiken</b> zu einem Jobverlauf vorgenommen.
 * <p>
 * Diese Statistiken werden oft und ggf. parallel aktualisiert. Beispielsweise
 * <ul>
 * <li>die Anzahl aktuell erfasste Fehler
 * <li>die Anzahl aktuell anstehender Teilmessungen
 * </ul>
 * <p>
 * Die kompakte Struktur erleichtert das Übermitteln via JSON an einen Client.
 */
public class TestResultSummaryStatistic {
	/**
	 * A value of -1 marks an id, granularity, timestamp or CPU load that is not set. The JSON
	 * reader uses -1 as its default for these fields, and mergeClusterMemberData relies on the
	 * same sentinel for the timestamps.
	 */
	private volatile long localTestjobId = -1;
	private volatile long remoteTestjobId = -1;
	/**
	 * Not volatile. It is written only in the constructors and read when the sampling thread is
	 * created.
	 */
	private long samplingGranularity = -1;

	private volatile long jobStartTimestamp = -1;
	private volatile long jobEndTimestamp = -1;
	private volatile int osCpuLoadPercent = -1;

	// Dynamische Daten (Statistik):
	private AtomicLong numberOfConcurrentUsers = new AtomicLong();
	/**
	 * Each counter is updated on its own without a lock. A reader that takes several counters in
	 * turn can therefore see values from slightly different moments.
	 */
	private AtomicLong currentlyPendingSamples = new AtomicLong();
	private AtomicLong numberOfPassedSamples = new AtomicLong();
	private AtomicLong numberOfFailedSamples = new AtomicLong();

	private AtomicLong numberOfPassedLoops = new AtomicLong();
	private AtomicLong numberOfFailedLoops = new AtomicLong();
	/**
	 * It stays at -1 until the first timed loop arrives. That first value replaces the -1 instead
	 * of being added to it.
	 */
	private volatile long numberOfPassedLoopsTimeSum = -1; // Summe aller Laufzeit von Loops, um eine Statistik zu Loop-Laufzeiten zu ermöglichen

	// Fehler:
	private AtomicLong numberOfMeasuredErrors = new AtomicLong();
	// Pro Schwere-Grad:
	private AtomicLong numErrorsSeverityWarning = new AtomicLong();
	/**
	 * Only the severity strings "warning", "error" and "fatal" reach these counters. Their sum can
	 * therefore be lower than numberOfMeasuredErrors.
	 */
	private AtomicLong numErrorsSeverityError = new AtomicLong();
	private AtomicLong numErrorsSeverityFatal = new AtomicLong();

	// Hilfsobjekte:
	private TestResultRealtimeSamplingGranularityThread samplingGranularityThread = null;
	/**
	 * This map is guarded by its own monitor, not by this. Code that takes both that monitor and
	 * the listener-list monitor locks the map first, so any new code that needs both should keep
	 * the same order.
	 */
	private HashMap<Long, TestResultDeclaredStatistic> declaredStatisticMap = new HashMap<Long, TestResultDeclaredStatistic>();

	// Für die Typbasierte Statistik gibt es mögliche Listener, die neue (sofort) oder sogar alte mitbekommen
	private ArrayList<TestResultSummaryDeclaredStatisticListenerInterface> declaredStatisticListenerList = new ArrayList<TestResultSummaryDeclaredStatisticListenerInterface>();

	/**
	 * Set only through setTimeStamp. It is not copied, merged or written to JSON.
	 */
	private volatile long timeStamp = -1;

	/**
	 * All counters start at 0. Every other field except these three stays at -1.
	 */
	public TestResultSummaryStatistic(long localTestjobId, long remoteTestjobId, long samplingGranularity) {
		this.localTestjobId = localTestjobId;
		this.remoteTestjobId = remoteTestjobId;
		this.samplingGranularity = samplingGranularity;
		// Hinweis: timeStamp wird nicht initialisiert
	}

	/**
	 * Each counter is rebuilt as a new AtomicLong holding the source's current value, so the copy
	 * and the source count on independently afterwards. Listeners, the sampling thread and
	 * timeStamp are left at their defaults.
	 */
	public TestResultSummaryStatistic(TestResultSummaryStatistic summaryStatistic) {
		synchronized (this) {
			localTestjobId = summaryStatistic.localTestjobId;
			remoteTestjobId = summaryStatistic.remoteTestjobId;
			samplingGranularity = summaryStatistic.samplingGranularity;

			jobStartTimestamp = summaryStatistic.jobStartTimestamp;
			jobEndTimestamp = summaryStatistic.jobEndTimestamp;
			osCpuLoadPercent = summaryStatistic.osCpuLoadPercent;
			numberOfPassedLoopsTimeSum = summaryStatistic.numberOfPassedLoopsTimeSum;
		}
		numberOfConcurrentUsers = new AtomicLong(summaryStatistic.numberOfConcurrentUsers.get());
		currentlyPendingSamples = new AtomicLong(summaryStatistic.currentlyPendingSamples.get());
		numberOfPassedSamples = new AtomicLong(summaryStatistic.numberOfPassedSamples.get());
		numberOfFailedSamples = new AtomicLong(summaryStatistic.numberOfFailedSamples.get());
		numberOfPassedLoops = new AtomicLong(summaryStatistic.numberOfPassedLoops.get());
		numberOfFailedLoops = new AtomicLong(summaryStatistic.numberOfFailedLoops.get());

		numberOfMeasuredErrors = new AtomicLong(summaryStatistic.numberOfMeasuredErrors.get());
		numErrorsSeverityWarning = new AtomicLong(summaryStatistic.numErrorsSeverityWarning.get());
		numErrorsSeverityError = new AtomicLong(summaryStatistic.numErrorsSeverityError.get());
		numErrorsSeverityFatal = new AtomicLong(summaryStatistic.numErrorsSeverityFatal.get());
		// declaredStatisticMap wird nicht übernommen
	}

	/**
	 * Reads the layout that toJsonObject(useShortNames) writes, so the flag must match the key set
	 * used by the writer. Missing ids, timestamps, CPU load and the loop time sum default to -1,
	 * and missing counters default to 0.
	 */
	public TestResultSummaryStatistic(JsonObject statisticObject, boolean useShortNames) throws TestResultInvalidDataException {
		if (! useShortNames) {
			String productVersion = statisticObject.getString("productVersion", "");
			// The default of "" makes this single test reject both a missing key and an empty
			// value.
			if (productVersion.length() == 0) {
				throw new TestResultInvalidDataException("productVersion missing");
			}

			localTestjobId = statisticObject.getLong("localTestjobId", -1);
			remoteTestjobId = statisticObject.getLong("remoteTestjobId", -1);
			samplingGranularity = statisticObject.getLong("samplingGranularity", -1);

			jobStartTimestamp = statisticObject.getLong("jobStartTimestamp", -1);
			jobEndTimestamp = statisticObject.getLong("jobEndTimestamp", -1);
			osCpuLoadPercent = statisticObject.getInt("osCpuLoadPercent", -1);

			numberOfConcurrentUsers.set(statisticObject.getLong("numberOfConcurrentUsers", 0));
			currentlyPendingSamples.set(statisticObject.getLong("currentlyPendingSamples", 0));
			numberOfPassedSamples.set(statisticObject.getLong("numberOfPassedSamples", 0));
			numberOfFailedSamples.set(statisticObject.getLong("numberOfFailedSamples", 0));

			numberOfPassedLoops.set(statisticObject.getLong("numberOfPassedLoops", 0));
			numberOfFailedLoops.set(statisticObject.getLong("numberOfFailedLoops", 0));
			numberOfPassedLoopsTimeSum = statisticObject.getLong("numberOfPassedLoopsTimeSum", -1);

			numberOfMeasuredErrors.set(statisticObject.getLong("numberOfMeasuredErrors", 0));

			numErrorsSeverityWarning.set(statisticObject.getLong("numErrorsSeverityWarning", 0));
			numErrorsSeverityError.set(statisticObject.getLong("numErrorsSeverityError", 0));
			numErrorsSeverityFatal.set(statisticObject.getLong("numErrorsSeverityFatal", 0));

		} else {
			// These short keys must stay the same as the ones written by toJsonObject(true).
			String productVersion = statisticObject.getString("pV", "");
			if (productVersion.length() == 0) {
				throw new TestResultInvalidDataException("productVersion missing");
			}

			localTestjobId = statisticObject.getLong("lId", -1);
			remoteTestjobId = statisticObject.getLong("rId", -1);
			samplingGranularity = statisticObject.getLong("sGR", -1);

			jobStartTimestamp = statisticObject.getLong("jobST", -1);
			jobEndTimestamp = statisticObject.getLong("jobET", -1);
			osCpuLoadPercent = statisticObject.getInt("cpu", -1);

			numberOfConcurrentUsers.set(statisticObject.getLong("nCU", 0));
			currentlyPendingSamples.set(statisticObject.getLong("nPE", 0));
			numberOfPassedSamples.set(statisticObject.getLong("nPS", 0));
			numberOfFailedSamples.set(statisticObject.getLong("nFS", 0));

			numberOfPassedLoops.set(statisticObject.getLong("nPL", 0));
			numberOfFailedLoops.set(statisticObject.getLong("nFL", 0));
			numberOfPassedLoopsTimeSum = statisticObject.getLong("nPLts", -1);

			numberOfMeasuredErrors.set(statisticObject.getLong("nME", 0));

			numErrorsSeverityWarning.set(statisticObject.getLong("nEW", 0));
			numErrorsSeverityError.set(statisticObject.getLong("nEE", 0));
			numErrorsSeverityFatal.set(statisticObject.getLong("nEF", 0));
		}
	}

	/**
	 * Folds one member's figures into this instance: the earliest start, the latest end, and the
	 * sum of every counter. For example, starts of 100 here and 80 in the member give 80, while a
	 * member start of -1 leaves 100 unchanged.
	 */
	public void mergeClusterMemberData(TestResultSummaryStatistic memberData) {
		// Hinweis: localTestjobId innerhalb des Clusters muss natürlich gleich bleiben, wird nicht geprüft

		// Cluster-Jobstartzeit: die früheste
		if (jobStartTimestamp == -1) {
			// When this instance has no start yet, it takes the member's value as is, even if that
			// value is also -1.
			this.jobStartTimestamp = memberData.jobStartTimestamp;
		} else {
			if (memberData.jobStartTimestamp != -1) {
				if (memberData.jobStartTimestamp < jobStartTimestamp) {
					this.jobStartTimestamp = memberData.jobStartTimestamp;
				}
			}
		}

		// Cluster-Jobendzeit: die späteste
		if (jobEndTimestamp == -1) {
			// With an end of 500 here and 650 in the member, the result is 650, because the later
			// end wins.
			this.jobEndTimestamp = memberData.jobEndTimestamp;
		} else {
			if (memberData.jobEndTimestamp != -1) {
				if (memberData.jobEndTimestamp > jobEndTimestamp) {
					this.jobEndTimestamp = memberData.jobEndTimestamp;
				}
			}
		}

		// ** osCpuLoadPercent: wird nicht zusammengeführt
		
		this.numberOfConcurrentUsers.addAndGet(memberData.numberOfConcurrentUsers.get());
		this.currentlyPendingSamples.addAndGet(memberData.currentlyPendingSamples.get());
		this.numberOfPassedSamples.addAndGet(memberData.numberOfPassedSamples.get());
		this.numberOfFailedSamples.addAndGet(memberData.numberOfFailedSamples.get());

		this.numberOfPassedLoops.addAndGet(memberData.numberOfPassedLoops.get());
		this.numberOfFailedLoops.addAndGet(memberData.numberOfFailedLoops.get());
		// A member's -1 adds nothing. Starting from -1 here, a member sum of 500 gives 500, and a
		// second member with 300 then gives 800.
		if (memberData.numberOfPassedLoopsTimeSum != -1) {
			if (numberOfPassedLoopsTimeSum == -1) {
				numberOfPassedLoopsTimeSum = memberData.numberOfPassedLoopsTimeSum; // Zeitsumme der Loops
			} else {
				numberOfPassedLoopsTimeSum += memberData.numberOfPassedLoopsTimeSum;
			}
		}

		this.numberOfMeasuredErrors.addAndGet(memberData.numberOfMeasuredErrors.get());
		this.numErrorsSeverityWarning.addAndGet(memberData.numErrorsSeverityWarning.get());
		this.numErrorsSeverityError.addAndGet(memberData.numErrorsSeverityError.get());
		this.numErrorsSeverityFatal.addAndGet(memberData.numErrorsSeverityFatal.get());

		// ** declaredStatisticMap: Nicht zusammengeführt
	}

	/**
	 * Returns early while a previous thread is still alive, so at most one live thread exists per
	 * instance.
	 */
	public void startSamplingGranularityThread(HTTPdLogAdapterInterface log) {
		if ((samplingGranularityThread != null) && (samplingGranularityThread.isAlive())) {
			// Dann lassen wir diesen laufen
			return;
		}
		// A fresh thread object is created each time because a Java thread that has ended cannot
		// be started again.
		samplingGranularityThread = new TestResultRealtimeSamplingGranularityThread(samplingGranularity, log);
		samplingGranularityThread.setName("SamplingGranularityThread");
		// As a daemon, this thread does not keep the JVM running on its own.
		samplingGranularityThread.setDaemon(true);
		samplingGranularityThread.start();
	}

	/**
	 * Does nothing when no thread was started or the thread has already ended. It does not wait
	 * for the thread to finish.
	 */
	public void stopSamplingGranularityThread(HTTPdLogAdapterInterface log) {
		if (samplingGranularityThread == null) {
			return;
		}
		if (! samplingGranularityThread.isAlive()) {
			return;
		}

		samplingGranularityThread.markStop();
		// If the thread is blocked in sleep or wait, the interrupt ends that block early.
		samplingGranularityThread.interrupt();
	}

	public TestResultRealtimeSamplingGranularityThread getSamplingGranularityThread() {
		return samplingGranularityThread;
	}

	/**
	 * A statistic whose id is already present is ignored, and no listener is told about it. New
	 * entries reach every listener with the flag false while both locks are held, so a listener
	 * must not wait on another thread that needs these locks.
	 */
	public void addDeclaredStatistic(TestResultDeclaredStatistic declaredStatistic) {
		synchronized (declaredStatisticMap) {
			if (declaredStatisticMap.containsKey(declaredStatistic.getStatisticId())) {
				return; // Bereits vorhanden
			}

			declaredStatisticMap.put(declaredStatistic.getStatisticId(), declaredStatistic);

			synchronized (declaredStatisticListenerList) {
				// Die Listener benachrichtigen:
				for (TestResultSummaryDeclaredStatisticListenerInterface declaredStatisticListener : declaredStatisticListenerList) {
					// An exception from one listener is only printed, and the remaining listeners
					// are still notified.
					try {
						declaredStatisticListener.testResultSummaryDeclaredStatisticAdded(declaredStatistic, false);
					} catch (Exception ex) {
						ex.printStackTrace(); // Für die nähere Fehleranalyse; Softwarefehler bei Implementierung des Listeners
					}
				} // for(...
			} // synchronized (declaredStatisticListenerList)
		} // synchronized (declaredStatisticMap)
	}

	/**
	 * Returns a new list holding the same statistic objects, sorted by their natural order. The
	 * sort runs outside the lock and changes only this list, not the map.
	 */
	public ArrayList<TestResultDeclaredStatistic> getAllDeclaredStatistics() {
		ArrayList<TestResultDeclaredStatistic> resultList = new ArrayList<TestResultDeclaredStatistic>();

		synchronized (declaredStatisticMap) {
			for (TestResultDeclaredStatistic declaredStatistic : declaredStatisticMap.values()) {
				resultList.add(declaredStatistic); // Nur ein Pointer
			}
		}

		// Erst duplizieren, dann sortieren, solange nur Referenzen
		Collections.sort(resultList);

		return resultList;
	}

	/**
	 * The scalar getters and setters use the instance monitor, the same lock that toJsonObject,
	 * dump and the copy constructor take.
	 */
	public synchronized long getLocalTestjobId() {
		return localTestjobId;
	}

	public synchronized long getRemoteTestjobId() {
		return remoteTestjobId;
	}

	public synchronized long getSamplingGranularity() {
		return samplingGranularity;
	}

	public synchronized void setJobStartTimestamp(long jobStartTimestamp) {
		this.jobStartTimestamp = jobStartTimestamp;
	}

	public synchronized long getJobStartTimestamp() {
		return jobStartTimestamp;
	}

	public synchronized void setJobEndTimestamp(long jobEndTimestamp) {
		this.jobEndTimestamp = jobEndTimestamp;
	}

	public synchronized long getJobEndTimestamp() {
		return jobEndTimestamp;
	}

	public synchronized void setOsCpuLoadPercent(int osCpuLoadPercent) {
		this.osCpuLoadPercent = osCpuLoadPercent;
	}

	public synchronized int getOsCpuLoadPercent() {
		return osCpuLoadPercent;
	}

	/**
	 * Read without the monitor. The volatile field still gives the latest written value.
	 */
	public long getNumberOfPassedLoopsTimeSum() {
		return numberOfPassedLoopsTimeSum;
	}

	public void incNumberOfConcurrentUsers() {
		this.numberOfConcurrentUsers.incrementAndGet();
	}

	/**
	 * Nothing stops the count from going below zero if decrements outnumber increments.
	 */
	public void decNumberOfConcurrentUsers() {
		this.numberOfConcurrentUsers.decrementAndGet();
	}

	/**
	 * Overwrites the running count, for example with a value received from elsewhere.
	 */
	public void setNumberOfConcurrentUsers(long concurrentUsers) {
		numberOfConcurrentUsers.set(concurrentUsers);
	}

	public long getNumberOfConcurrentUsers() {
		return numberOfConcurrentUsers.get();
	}

	public void incPendingSamples() {
		currentlyPendingSamples.incrementAndGet();
	}

	public void decPendingSamples() {
		currentlyPendingSamples.decrementAndGet();
	}

	public void setCurrentlyPendingSamples(long pendingSamples) {
		currentlyPendingSamples.set(pendingSamples);
	}

	public long getPendingSamples() {
		return currentlyPendingSamples.get();
	}

	public void incNumberOfPassedSamples() {
		numberOfPassedSamples.incrementAndGet();
	}

	public long getNumberOfPassedSamples() {
		return numberOfPassedSamples.get();
	}

	public void incNumberOfFailedSamples() {
		numberOfFailedSamples.incrementAndGet();
	}

	public long getNumberOfFailedSamples() {
		return numberOfFailedSamples.get();
	}

	/**
	 * Counts a loop without adding its run time. Such loops still increase the divisor in
	 * getAveragePassedLoopTime.
	 */
	public void incNumberOfPassedLoops() {
		numberOfPassedLoops.incrementAndGet();
	}

	/**
	 * The count goes up atomically first. The sum is then updated under the monitor, and the first
	 * value replaces the -1 sentinel.
	 */
	public void incNumberOfPassedLoops(long loopTime) {
		numberOfPassedLoops.incrementAndGet();
		synchronized (this) {
			if (numberOfPassedLoopsTimeSum == -1) {
				numberOfPassedLoopsTimeSum = loopTime; // 1.Wert
			} else {
				numberOfPassedLoopsTimeSum += loopTime;
			}
		}
	}

	public long getNumberOfPassedLoops() {
		return numberOfPassedLoops.get();
	}

	/**
	 * Returns the rounded mean run time of passed loops, or -1 when there are no passed loops or
	 * no time was recorded. For example, a sum of 1000 over 3 loops gives 333.33, which rounds to
	 * 333.
	 */
	public long getAveragePassedLoopTime() {
		// The count is read before the lock is taken, so a loop counted in between can pair a
		// newer count with an older sum.
		long numberOfPassedLoops = getNumberOfPassedLoops();

		synchronized (this) {
			if ((numberOfPassedLoops == 0) || (numberOfPassedLoopsTimeSum == -1)) {
				return -1;
			}

			return Math.round((double) (numberOfPassedLoopsTimeSum) / numberOfPassedLoops);
		}
	}

	public void incNumberOfFailedLoops() {
		numberOfFailedLoops.incrementAndGet();
	}

	public long getNumberOfFailedLoops() {
		return numberOfFailedLoops.get();
	}

	/**
	 * The total always goes up by one. At most one severity counter goes up as well.
	 */
	public void incNumberOfMeasuredErrors(TestResultMeasuredError measuredError) {
		numberOfMeasuredErrors.incrementAndGet();

		String severity = measuredError.getErrorSeverity();
		// The match is exact and case-sensitive. Any other string leaves all three severity
		// counters unchanged.
		switch (severity) {
			case "warning": {
				numErrorsSeverityWarning.incrementAndGet();
			}
				break;
			case "error": {
				numErrorsSeverityError.incrementAndGet();
			}
				break;
			case "fatal": {
				numErrorsSeverityFatal.incrementAndGet();
			}
				break;
		} // switch
	}

	public long getNumberOfMeasuredErrors() {
		return numberOfMeasuredErrors.get();
	}

	/**
	 * This setter and the severity setters overwrite their counter alone and do not keep the total
	 * and the per-severity counts consistent.
	 */
	public void setNumberOfMeasuredErrors(long numberOfMeasuredErrors) {
		this.numberOfMeasuredErrors.set(numberOfMeasuredErrors);
	}

	public long getNumErrorsSeverityWarning() {
		return numErrorsSeverityWarning.get();
	}

	public void setNumErrorsSeverityWarning(long numErrorsSeverityWarning) {
		this.numErrorsSeverityWarning.set(numErrorsSeverityWarning);
	}

	public long getNumErrorsSeverityError() {
		return numErrorsSeverityError.get();
	}

	public void setNumErrorsSeverityError(long numErrorsSeverityError) {
		this.numErrorsSeverityError.set(numErrorsSeverityError);
	}

	public long getNumErrorsSeverityFatal() {
		return numErrorsSeverityFatal.get();
	}

	public void setNumErrorsSeverityFatal(long numErrorsSeverityFatal) {
		this.numErrorsSeverityFatal.set(numErrorsSeverityFatal);
	}

	/**
	 * Writes every scalar and counter with either long keys or short keys, plus a non-empty
	 * product version that the JSON constructor requires. timeStamp is not written.
	 */
	public JsonObject toJsonObject(boolean useShortNames) {
		JsonObject jsonObject = new JsonObject();

		if (! useShortNames) {
			jsonObject.add("productVersion", "4.8.66");

			// Reading the scalars under the monitor keeps them consistent with each other. The
			// counters that follow are read one at a time outside the lock.
			synchronized (this) {
				jsonObject.add("localTestjobId", localTestjobId);
				jsonObject.add("remoteTestjobId", remoteTestjobId);
				jsonObject.add("samplingGranularity", samplingGranularity);

				jsonObject.add("jobStartTimestamp", jobStartTimestamp);
				jsonObject.add("jobEndTimestamp", jobEndTimestamp);
				jsonObject.add("osCpuLoadPercent", osCpuLoadPercent);
				jsonObject.add("numberOfPassedLoopsTimeSum", numberOfPassedLoopsTimeSum);
			}

			jsonObject.add("numberOfConcurrentUsers", numberOfConcurrentUsers.get());
			jsonObject.add("currentlyPendingSamples", currentlyPendingSamples.get());
			jsonObject.add("numberOfPassedSamples", numberOfPassedSamples.get());
			jsonObject.add("numberOfFailedSamples", numberOfFailedSamples.get());

			jsonObject.add("numberOfPassedLoops", numberOfPassedLoops.get());
			jsonObject.add("numberOfFailedLoops", numberOfFailedLoops.get());

			jsonObject.add("numberOfMeasuredErrors", numberOfMeasuredErrors.get());

			jsonObject.add("numErrorsSeverityWarning", numErrorsSeverityWarning.get());
			jsonObject.add("numErrorsSeverityError", numErrorsSeverityError.get());
			jsonObject.add("numErrorsSeverityFatal", numErrorsSeverityFatal.get());
		} else {
			// The short keys must match the else branch of the JSON constructor.
			jsonObject.add("pV", "4.8.66");

			synchronized (this) {
				jsonObject.add("lId", localTestjobId);
				jsonObject.add("rId", remoteTestjobId);
				jsonObject.add("sGR", samplingGranularity);

				jsonObject.add("jobST", jobStartTimestamp);
				jsonObject.add("jobET", jobEndTimestamp);
				jsonObject.add("cpu", osCpuLoadPercent);
				jsonObject.add("nPLts", numberOfPassedLoopsTimeSum);
			}

			jsonObject.add("nCU", numberOfConcurrentUsers.get());
			jsonObject.add("nPE", currentlyPendingSamples.get());
			jsonObject.add("nPS", numberOfPassedSamples.get());
			jsonObject.add("nFS", numberOfFailedSamples.get());

			jsonObject.add("nPL", numberOfPassedLoops.get());
			jsonObject.add("nFL", numberOfFailedLoops.get());

			jsonObject.add("nME", numberOfMeasuredErrors.get());

			jsonObject.add("nEW", numErrorsSeverityWarning.get());
			jsonObject.add("nEE", numErrorsSeverityError.get());
			jsonObject.add("nEF", numErrorsSeverityFatal.get());
		}

		return jsonObject; // Hinweis: Die deklarierten Statistiken sind nicht enthalten
	}

	// Registriert einen Listener für neu deklarierte Statistiken, auf Wunsch auch mit den bereits vorhandenen

	public void registerDeclaredStatisticListener(TestResultSummaryDeclaredStatisticListenerInterface declaredStatisticListener, boolean includeAlreadyAddedStatistics) {
		// Adding the listener and replaying the existing entries under the map lock means that a
		// statistic added at the same moment reaches this listener exactly once, either in the
		// replay or as a live notification. Replayed entries arrive sorted with the flag true.
		synchronized (declaredStatisticMap) {
			synchronized (declaredStatisticListenerList) {
				this.declaredStatisticListenerList.add(declaredStatisticListener);
			}
			if (includeAlreadyAddedStatistics) {
				// getAllDeclaredStatistics takes the map lock again, which is allowed because Java
				// monitors are reentrant.
				ArrayList<TestResultDeclaredStatistic> oldDeclaredStatisticList = getAllDeclaredStatistics(); // Dupliziert, sortiert
				for (TestResultDeclaredStatistic declaredStatistic : oldDeclaredStatisticList) {
					try {
						declaredStatisticListener.testResultSummaryDeclaredStatisticAdded(declaredStatistic, true);
					} catch (Exception ex) {
						// The listener stays registered even when the replay fails here.
						throw new RuntimeException("Error in the implementation of the listener", ex); // Softwarefehler bei Implementierung des Listeners
					}
				}
			} // if
		}
	} // registerDeclaredStatisticListener(...

	/**
	 * Removes one registration of an equal listener. A listener registered twice stays in the list
	 * once.
	 */
	public void deregisterDeclaredStatisticListener(TestResultSummaryDeclaredStatisticListenerInterface declaredStatisticListener) {
		synchronized (declaredStatisticListenerList) {
			if (! declaredStatisticListenerList.remove(declaredStatisticListener)) {
				throw new RuntimeException("Listener was not previously registered");
			}
		}
	}

	/**
	 * Returns -1 until setTimeStamp has been called.
	 */
	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * Prints every scalar and counter to standard output. The scalars are read under the monitor,
	 * and the declared statistics are not printed.
	 */
	public void dump() {
		synchronized (this) {
			System.out.println("localTestjobId = " + localTestjobId);
			System.out.println("remoteTestjobId = " + remoteTestjobId);
			System.out.println("samplingGranularity = " + samplingGranularity);

			System.out.println("jobStartTimestamp = " + jobStartTimestamp);
			System.out.println("jobEndTimestamp = " + jobEndTimestamp);
			System.out.println("osCpuLoadPercent = " + osCpuLoadPercent);
			System.out.println("numberOfPassedLoopsTimeSum = " + numberOfPassedLoopsTimeSum);
		}

		System.out.println("numberOfConcurrentUsers = " + numberOfConcurrentUsers.get());
		System.out.println("currentlyPendingSamples = " + currentlyPendingSamples.get());
		System.out.println("numberOfPassedSamples = " + numberOfPassedSamples.get());
		System.out.println("numberOfFailedSamples = " + numberOfFailedSamples.get());

		System.out.println("numberOfPassedLoops = " + numberOfPassedLoops.get());
		System.out.println("numberOfFailedLoops = " + numberOfFailedLoops.get());

		System.out.println("numberOfMeasuredErrors = " + numberOfMeasuredErrors.get());

		System.out.println("numErrorsSeverityWarning = " + numErrorsSeverityWarning.get());
		System.out.println("numErrorsSeverityError = " + numErrorsSeverityError.get());
		System.out.println("numErrorsSeverityFatal = " + numErrorsSeverityFatal.get());
	}
} // class TestResultSummaryStatistic
