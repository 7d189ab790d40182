/*
 * Holds the realtime statistics of one test job: a map of declared statistics by id and, for each
 * of the five statistic types, a map from id to that type's data object. Values arrive through the
 * add methods, which look up the data object for the id under this object's lock and then update
 * it under the data object's own lock; an id that is missing or declared with another type fails
 * in verifyDeclared. mergeClusterMemberData declares the member's missing statistics and merges
 * each statistic's data. toJsonObject and the JSON constructor use the same long or short key
 * names, so a result can be written and rebuilt, though the summary statistic is not part of the
 * JSON.
 */
package com.galnemex.server.product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * The realtime statistics of a test job: the declared statistics and, for each of them, the data
 * of its type (TestResultDeclaredStatistic.STATISTIC_TYPE_*). Data for an id that is not declared
 * with the matching type is rejected with a TestResultInvalidDataException.
 */
public class TestResultRealtimeStatistics {
	/**
	 * Handed to every sample-event and throughput data object created here, so their intervals
	 * share one grid; it is -1 when a JSON without a granularity is read.
	 */
	private final long samplingGranularity;
	private final TestResultSummaryStatistic summaryStatistic;		// may be null
	/**
	 * Set by setMeasuringCompleted and never reset; it is written to JSON, restored by the JSON
	 * constructor, and read from a member during a merge.
	 */
	private boolean measuringCompleted = false;

	/**
	 * Every id is declared at most once, and for the five known types the id also has exactly one
	 * entry in the data map of its type, which is how the getters below find the data and how
	 * toJsonObject pairs declaration with data.
	 */
	private final HashMap<Long, TestResultDeclaredStatistic> declaredStatisticMap = new HashMap<>();
	private final HashMap<Long, TestResultRealtimeSampleEventTimeSamples> sampleEventTimeSamplesMap = new HashMap<>();
	private final HashMap<Long, TestResultRealtimeThroughputTimeSamples> throughputTimeSamplesMap = new HashMap<>();
	private final HashMap<Long, TestResultRealtimeCumulativeCounterLongValue> cumulativeCounterLongValueMap = new HashMap<>();
	private final HashMap<Long, TestResultRealtimeEfficiencyRatioPercentValue> efficiencyRatioPercentValueMap = new HashMap<>();
	private final HashMap<Long, TestResultRealtimeAverageAndCurrentValue> averageAndCurrentValueMap = new HashMap<>();

	public TestResultRealtimeStatistics(long samplingGranularity, TestResultSummaryStatistic summaryStatistic) {
		this.samplingGranularity = samplingGranularity;
		this.summaryStatistic = summaryStatistic;
	}

	/**
	 * Rebuilds the statistics from toJsonObject output, with the same choice of long or short key
	 * names; the summary statistic is set to null because the JSON does not contain one.
	 */
	public TestResultRealtimeStatistics(JsonObject jsonObject, boolean useShortNames) throws TestResultInvalidDataException {
		this.summaryStatistic = null;
		JsonArray realtimeStatisticsArray;
		if (!useShortNames) {
			// A missing or empty product version rejects the whole object before any statistic is
			// read.
			if (jsonObject.getString("productVersion", "").length() == 0) {
				throw new TestResultInvalidDataException("productVersion missing");
			}
			samplingGranularity = jsonObject.getLong("samplingGranularity", -1);
			measuringCompleted = jsonObject.getBoolean("measuringCompleted", false);
			// get returns null for an absent key, so JSON without this array fails here with a
			// NullPointerException instead of a TestResultInvalidDataException.
			realtimeStatisticsArray = jsonObject.get("realtimeStatisticsArray").asArray();
		} else {
			if (jsonObject.getString("pV", "").length() == 0) {
				throw new TestResultInvalidDataException("productVersion missing");
			}
			samplingGranularity = jsonObject.getLong("sGR", -1);
			measuringCompleted = jsonObject.getBoolean("mC", false);
			realtimeStatisticsArray = jsonObject.get("rsArray").asArray();
		}

		for (JsonValue jsonValue : realtimeStatisticsArray) {
			JsonObject o = jsonValue.asObject();
			// Each array element holds the declaration and the data of one statistic, as written
			// by toJsonObject.
			TestResultDeclaredStatistic declaredStatistic = new TestResultDeclaredStatistic(o.get(useShortNames ? "dS" : "declaredStatistic").asObject(), useShortNames);
			JsonObject dataObject = o.get(useShortNames ? "sD" : "statisticData").asObject();
			long statisticId = declaredStatistic.getStatisticId();
			// put returns the earlier declaration for the id, so a second entry with the same id,
			// e.g. two entries for id 7, rejects the JSON instead of silently replacing the first.
			if (declaredStatisticMap.put(statisticId, declaredStatistic) != null) {
				throw new TestResultInvalidDataException("Statistic id already exists: " + statisticId);
			}
			switch (declaredStatistic.getStatisticType()) {
				case TestResultDeclaredStatistic.STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART:
					sampleEventTimeSamplesMap.put(statisticId, new TestResultRealtimeSampleEventTimeSamples(statisticId, samplingGranularity, dataObject, useShortNames));
					break;
				case TestResultDeclaredStatistic.STATISTIC_TYPE_THROUGHPUT_TIME_CHART:
					TestResultRealtimeThroughputTimeSamples throughputTimeSamples = new TestResultRealtimeThroughputTimeSamples(samplingGranularity, dataObject, useShortNames);
					// The throughput data is told again that measuring is completed, because the
					// completed flag is read from the outer object and not from the throughput
					// data's own JSON.
					if (measuringCompleted) {
						throughputTimeSamples.setMeasuringCompleted();
					}
					throughputTimeSamplesMap.put(statisticId, throughputTimeSamples);
					break;
				case TestResultDeclaredStatistic.STATISTIC_TYPE_CUMULATIVE_COUNTER_LONG:
					cumulativeCounterLongValueMap.put(statisticId, new TestResultRealtimeCumulativeCounterLongValue(statisticId, dataObject, useShortNames));
					break;
				case TestResultDeclaredStatistic.STATISTIC_TYPE_EFFICIENCY_RATIO_PERCENT:
					efficiencyRatioPercentValueMap.put(statisticId, new TestResultRealtimeEfficiencyRatioPercentValue(dataObject, useShortNames));
					break;
				case TestResultDeclaredStatistic.STATISTIC_TYPE_AVERAGE_AND_CURRENT_VALUE:
					averageAndCurrentValueMap.put(statisticId, new TestResultRealtimeAverageAndCurrentValue(dataObject, useShortNames));
					break;
			}
		}
	}

	/**
	 * Declares a statistic and creates the empty data of its type. A statistic id that is already
	 * declared is ignored, since every simulated user declares the same statistics.
	 */
	public synchronized void addDeclaredStatistic(TestResultDeclaredStatistic declaredStatistic) {
		long statisticId = declaredStatistic.getStatisticId();
		// The first declaration of an id wins; a later one with another type is ignored here, and
		// only mergeClusterMemberData checks types.
		if (declaredStatisticMap.containsKey(statisticId)) {
			return;
		}
		declaredStatisticMap.put(statisticId, declaredStatistic);
		switch (declaredStatistic.getStatisticType()) {
			case TestResultDeclaredStatistic.STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART:
				// The empty list means no intervals are completed yet and the totals start at
				// zero.
				sampleEventTimeSamplesMap.put(statisticId, new TestResultRealtimeSampleEventTimeSamples(statisticId, samplingGranularity, new ArrayList<MergedAverageLongValue>()));
				break;
			case TestResultDeclaredStatistic.STATISTIC_TYPE_THROUGHPUT_TIME_CHART:
				// The throughput data receives the summary statistic, which is null for statistics
				// rebuilt from JSON.
				throughputTimeSamplesMap.put(statisticId, new TestResultRealtimeThroughputTimeSamples(samplingGranularity, summaryStatistic));
				break;
			case TestResultDeclaredStatistic.STATISTIC_TYPE_CUMULATIVE_COUNTER_LONG:
				cumulativeCounterLongValueMap.put(statisticId, new TestResultRealtimeCumulativeCounterLongValue(statisticId));
				break;
			case TestResultDeclaredStatistic.STATISTIC_TYPE_EFFICIENCY_RATIO_PERCENT:
				efficiencyRatioPercentValueMap.put(statisticId, new TestResultRealtimeEfficiencyRatioPercentValue());
				break;
			case TestResultDeclaredStatistic.STATISTIC_TYPE_AVERAGE_AND_CURRENT_VALUE:
				averageAndCurrentValueMap.put(statisticId, new TestResultRealtimeAverageAndCurrentValue());
				break;
		}
	}

	/**
	 * @return the declared statistic, or null if the id is not declared
	 */
	public synchronized TestResultDeclaredStatistic getDeclaredStatistic(long statisticId) {
		return declaredStatisticMap.get(statisticId);
	}

	/**
	 * @return a copy of all declared statistics, sorted by their sort position
	 */
	public ArrayList<TestResultDeclaredStatistic> getAllDeclaredStatistics() {
		// Only the copy is made under the lock; sorting uses the natural order of the declarations
		// and runs without blocking the add methods.
		ArrayList<TestResultDeclaredStatistic> resultList;
		synchronized (this) {
			resultList = new ArrayList<>(declaredStatisticMap.values());
		}
		Collections.sort(resultList);
		return resultList;
	}

	public synchronized TestResultRealtimeSampleEventTimeSamples getSampleEventTimeSamplesStatistic(long statisticId) {
		return sampleEventTimeSamplesMap.get(statisticId);
	}

	public synchronized TestResultRealtimeThroughputTimeSamples getThroughputTimeSamplesStatistic(long statisticId) {
		return throughputTimeSamplesMap.get(statisticId);
	}

	public synchronized TestResultRealtimeCumulativeCounterLongValue getCumulativeCounterLongValueStatistic(long statisticId) {
		return cumulativeCounterLongValueMap.get(statisticId);
	}

	public synchronized TestResultRealtimeEfficiencyRatioPercentValue getEfficiencyRatioPercentValueStatistic(long statisticId) {
		return efficiencyRatioPercentValueMap.get(statisticId);
	}

	public synchronized TestResultRealtimeAverageAndCurrentValue getAverageAndCurrentValueStatistic(long statisticId) {
		return averageAndCurrentValueMap.get(statisticId);
	}

	/**
	 * TestResultInvalidDataException is thrown here without a throws clause, so it must be an
	 * unchecked exception and reaches the callers of the add and register methods. An id declared
	 * with another type also fails, because its data lives in a different map.
	 */
	private static void verifyDeclared(Object statisticData, long statisticId, String statisticType) {
		if (statisticData == null) {
			throw new TestResultInvalidDataException("No statistic of type '" + statisticType + "' declared for statistic id " + statisticId);
		}
	}

	/**
	 * The lookup holds this object's lock only briefly; the sample is then added under the lock of
	 * the sample data alone, so the interval completion and listener calls in addSample run
	 * without holding this object.
	 */
	public void addSampleLong(long statisticId, long value, long timestamp) {
		TestResultRealtimeSampleEventTimeSamples sampleEventTimeSamples = getSampleEventTimeSamplesStatistic(statisticId);
		verifyDeclared(sampleEventTimeSamples, statisticId, TestResultDeclaredStatistic.STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART);
		sampleEventTimeSamples.addSample(value, timestamp);
	}

	public void addCounterLong(long statisticId, long value) {
		TestResultRealtimeCumulativeCounterLongValue cumulativeCounterLongValue = getCumulativeCounterLongValueStatistic(statisticId);
		verifyDeclared(cumulativeCounterLongValue, statisticId, TestResultDeclaredStatistic.STATISTIC_TYPE_CUMULATIVE_COUNTER_LONG);
		cumulativeCounterLongValue.addValue(value);
	}

	public void addAverageDeltaAndCurrentValue(long statisticId, long sumValuesDelta, long numValuesDelta, long currentValue, long currentValueTimestamp) {
		TestResultRealtimeAverageAndCurrentValue averageAndCurrentValue = getAverageAndCurrentValueStatistic(statisticId);
		verifyDeclared(averageAndCurrentValue, statisticId, TestResultDeclaredStatistic.STATISTIC_TYPE_AVERAGE_AND_CURRENT_VALUE);
		averageAndCurrentValue.addDeltaAndCurrentValue(sumValuesDelta, numValuesDelta, currentValue, currentValueTimestamp);
	}

	public void addEfficiencyRatioDelta(long statisticId, long efficiencyDeltaValue, long inefficiencyDeltaValue) {
		TestResultRealtimeEfficiencyRatioPercentValue efficiencyRatioPercentValue = getEfficiencyRatioPercentValueStatistic(statisticId);
		verifyDeclared(efficiencyRatioPercentValue, statisticId, TestResultDeclaredStatistic.STATISTIC_TYPE_EFFICIENCY_RATIO_PERCENT);
		efficiencyRatioPercentValue.addDelta(efficiencyDeltaValue, inefficiencyDeltaValue);
	}

	public void addThroughputDeltaValue(long statisticId, double deltaValue, long timestamp) {
		TestResultRealtimeThroughputTimeSamples throughputTimeSamples = getThroughputTimeSamplesStatistic(statisticId);
		verifyDeclared(throughputTimeSamples, statisticId, TestResultDeclaredStatistic.STATISTIC_TYPE_THROUGHPUT_TIME_CHART);
		throughputTimeSamples.addDeltaValue(deltaValue, timestamp);
	}

	public void registerCumulativeCounterLongValueListener(long statisticId, TestResultRealtimeCumulativeCounterLongValueListenerInterface listener) {
		TestResultRealtimeCumulativeCounterLongValue cumulativeCounterLongValue = getCumulativeCounterLongValueStatistic(statisticId);
		verifyDeclared(cumulativeCounterLongValue, statisticId, TestResultDeclaredStatistic.STATISTIC_TYPE_CUMULATIVE_COUNTER_LONG);
		cumulativeCounterLongValue.registerListener(listener);
	}

	/**
	 * Unlike registration, an unknown or mistyped id is silently ignored, so deregistering twice
	 * or after a failed registration does no harm.
	 */
	public void deregisterCumulativeCounterLongValueListener(long statisticId, TestResultRealtimeCumulativeCounterLongValueListenerInterface listener) {
		TestResultRealtimeCumulativeCounterLongValue cumulativeCounterLongValue = getCumulativeCounterLongValueStatistic(statisticId);
		if (cumulativeCounterLongValue != null) {
			cumulativeCounterLongValue.deregisterListener(listener);
		}
	}

	/**
	 * With sendOld the listener first gets all sampling intervals completed so far.
	 */
	public void registerSampleEventTimeListener(long statisticId, TestResultRealtimeSampleEventTimeSamplesListenerInterface listener, boolean sendOld) {
		// With sendOld the listener gets the completed intervals inside the sample data's lock
		// before it is added, so no interval is missed or sent twice in between.
		TestResultRealtimeSampleEventTimeSamples sampleEventTimeSamples = getSampleEventTimeSamplesStatistic(statisticId);
		verifyDeclared(sampleEventTimeSamples, statisticId, TestResultDeclaredStatistic.STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART);
		sampleEventTimeSamples.registerListener(listener, sendOld);
	}

	public void deregisterSampleEventTimeListener(long statisticId, TestResultRealtimeSampleEventTimeSamplesListenerInterface listener) {
		TestResultRealtimeSampleEventTimeSamples sampleEventTimeSamples = getSampleEventTimeSamplesStatistic(statisticId);
		if (sampleEventTimeSamples != null) {
			sampleEventTimeSamples.deregisterListener(listener);
		}
	}

	/**
	 * No more data follows: the last sampling intervals are completed (and handed to the
	 * listeners), and throughput averages end with the job.
	 */
	public void setMeasuringCompleted() {
		ArrayList<TestResultRealtimeSampleEventTimeSamples> sampleEventTimeSamplesList;
		ArrayList<TestResultRealtimeThroughputTimeSamples> throughputTimeSamplesList;
		// The data objects are copied out under the lock and completed outside it, so the
		// listeners called while completing the last intervals do not run under this object's
		// lock.
		synchronized (this) {
			measuringCompleted = true;
			sampleEventTimeSamplesList = new ArrayList<>(sampleEventTimeSamplesMap.values());
			throughputTimeSamplesList = new ArrayList<>(throughputTimeSamplesMap.values());
		}
		for (TestResultRealtimeSampleEventTimeSamples sampleEventTimeSamples : sampleEventTimeSamplesList) {
			sampleEventTimeSamples.setMeasuringCompleted();
		}
		for (TestResultRealtimeThroughputTimeSamples throughputTimeSamples : throughputTimeSamplesList) {
			throughputTimeSamples.setMeasuringCompleted();
		}
	}

	/**
	 * Declares the member's statistics that are not yet declared here and merges the member's data
	 * of each statistic into the data here.
	 */
	public void mergeClusterMemberData(TestResultRealtimeStatistics memberData) {
		for (TestResultDeclaredStatistic declaredStatistic : memberData.getAllDeclaredStatistics()) {
			long statisticId = declaredStatistic.getStatisticId();
			TestResultDeclaredStatistic existingDeclaredStatistic = getDeclaredStatistic(statisticId);
			// The type names are compared as strings; an id declared here as a counter and by the
			// member as a sample chart stops the merge at that id, leaving the statistics merged
			// before it in place.
			if (existingDeclaredStatistic != null && existingDeclaredStatistic.getStatisticType().compareTo(declaredStatistic.getStatisticType()) != 0) {
				throw new TestResultInvalidDataException("Statistic id " + statisticId + " declared with different types");
			}
			// Creates empty data for an id not declared here, so the following merge adds the
			// member's data to zero; e.g. a member counter of 5 becomes 5 here.
			addDeclaredStatistic(declaredStatistic);
			switch (declaredStatistic.getStatisticType()) {
				case TestResultDeclaredStatistic.STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART:
					getSampleEventTimeSamplesStatistic(statisticId).mergeClusterMemberData(memberData.getSampleEventTimeSamplesStatistic(statisticId));
					break;
				case TestResultDeclaredStatistic.STATISTIC_TYPE_THROUGHPUT_TIME_CHART:
					getThroughputTimeSamplesStatistic(statisticId).mergeClusterMemberData(memberData.getThroughputTimeSamplesStatistic(statisticId));
					break;
				case TestResultDeclaredStatistic.STATISTIC_TYPE_CUMULATIVE_COUNTER_LONG:
					getCumulativeCounterLongValueStatistic(statisticId).mergeClusterMemberData(memberData.getCumulativeCounterLongValueStatistic(statisticId));
					break;
				case TestResultDeclaredStatistic.STATISTIC_TYPE_EFFICIENCY_RATIO_PERCENT:
					getEfficiencyRatioPercentValueStatistic(statisticId).mergeClusterMemberData(memberData.getEfficiencyRatioPercentValueStatistic(statisticId));
					break;
				case TestResultDeclaredStatistic.STATISTIC_TYPE_AVERAGE_AND_CURRENT_VALUE:
					getAverageAndCurrentValueStatistic(statisticId).mergeClusterMemberData(memberData.getAverageAndCurrentValueStatistic(statisticId));
					break;
			}
		}
		boolean memberMeasuringCompleted;
		// The member's flag is read under the member's lock, since that lock guards it in the
		// member's own methods.
		synchronized (memberData) {
			memberMeasuringCompleted = memberData.measuringCompleted;
		}
		// If any merged member has completed measuring, this result completes too, which hands its
		// last sampling intervals to the listeners here.
		if (memberMeasuringCompleted) {
			setMeasuringCompleted();
		}
	}

	/**
	 * The whole serialization holds this object's lock, so no statistic can be declared while the
	 * array is built.
	 */
	public synchronized JsonObject toJsonObject(boolean useShortNames) {
		JsonArray realtimeStatisticsArray = new JsonArray();
		ArrayList<TestResultDeclaredStatistic> declaredStatisticList = new ArrayList<>(declaredStatisticMap.values());
		// Sorting makes the entry order independent of the HashMap order, so equal statistics
		// produce equal JSON.
		Collections.sort(declaredStatisticList);
		for (TestResultDeclaredStatistic declaredStatistic : declaredStatisticList) {
			long statisticId = declaredStatistic.getStatisticId();
			JsonObject dataObject = null;
			switch (declaredStatistic.getStatisticType()) {
				case TestResultDeclaredStatistic.STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART:
					dataObject = sampleEventTimeSamplesMap.get(statisticId).toJsonObject(useShortNames);
					break;
				case TestResultDeclaredStatistic.STATISTIC_TYPE_THROUGHPUT_TIME_CHART:
					dataObject = throughputTimeSamplesMap.get(statisticId).toJsonObject(useShortNames);
					break;
				case TestResultDeclaredStatistic.STATISTIC_TYPE_CUMULATIVE_COUNTER_LONG:
					dataObject = cumulativeCounterLongValueMap.get(statisticId).toJsonObject(useShortNames);
					break;
				case TestResultDeclaredStatistic.STATISTIC_TYPE_EFFICIENCY_RATIO_PERCENT:
					dataObject = efficiencyRatioPercentValueMap.get(statisticId).toJsonObject(useShortNames);
					break;
				case TestResultDeclaredStatistic.STATISTIC_TYPE_AVERAGE_AND_CURRENT_VALUE:
					dataObject = averageAndCurrentValueMap.get(statisticId).toJsonObject(useShortNames);
					break;
			}
			// Each entry pairs the declaration with its data under the keys the JSON constructor
			// reads back.
			JsonObject o = new JsonObject();
			o.add(useShortNames ? "dS" : "declaredStatistic", declaredStatistic.toJsonObject(useShortNames));
			o.add(useShortNames ? "sD" : "statisticData", dataObject);
			realtimeStatisticsArray.add(o);
		}

		JsonObject jsonObject = new JsonObject();
		if (!useShortNames) {
			// The product version is written so that the JSON constructor finds a non-empty value
			// and accepts the object.
			jsonObject.add("productVersion", "4.8.66");
			jsonObject.add("samplingGranularity", samplingGranularity);
			jsonObject.add("measuringCompleted", measuringCompleted);
			jsonObject.add("realtimeStatisticsArray", realtimeStatisticsArray);
		} else {
			jsonObject.add("pV", "4.8.66");
			jsonObject.add("sGR", samplingGranularity);
			jsonObject.add("mC", measuringCompleted);
			jsonObject.add("rsArray", realtimeStatisticsArray);
		}
		return jsonObject;
	}
}
