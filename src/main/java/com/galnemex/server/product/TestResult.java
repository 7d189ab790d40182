/*
 * Holds the result of one load test or monitoring run. It keeps testjob properties, annotations
 * and five statistic parts: summary, measured and failed samples, realtime, overview and measured
 * errors. The parts are built empty from the properties and a sampling granularity, or rebuilt
 * from a JSON object, and toJsonObject writes them back in the same key layout. A local result
 * collects cluster agent results through mergeClusterMemberTestResult, which folds each member's
 * parts into its own and keeps the member in a nested list. That list is written as a nested JSON
 * array and read back recursively. Results can be ordered by peak concurrent users, or by the
 * configured concurrent users through the nested comparator.
 */
package com.galnemex.server.product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class TestResult implements Comparable<TestResult>
{
	public static final String TEST_RESULT_FILE_NAME_PREFIX = "TestResult_";
	public static final String TEST_RESULT_FILE_EXTENSION = ".json";

	/**
	 * toJsonObject writes this value and the JSON constructor compares it before reading anything
	 * else, so any other object is rejected at once.
	 */
	public static final String MAGIC_PATTERN = "TestResult";

	public static final int TEST_RESULT_TYPE_INVALID = -1;
	public static final int TEST_RESULT_TYPE_LOAD_TEST = 1;
	public static final int TEST_RESULT_TYPE_MONITORING = 2;
	/**
	 * Only types 1 and 2 are accepted by the constructors, so TEST_RESULT_TYPE_INVALID (-1) can
	 * never be stored once a constructor returns.
	 */
	public static final HashSet<Integer> VALID_TEST_RESULT_TYPES_SET = new HashSet<Integer>(Arrays.asList(TEST_RESULT_TYPE_LOAD_TEST, TEST_RESULT_TYPE_MONITORING));

	/**
	 * Starts as invalid; each constructor either overwrites it with a value from
	 * VALID_TEST_RESULT_TYPES_SET or throws.
	 */
	private int testResultType = TEST_RESULT_TYPE_INVALID;

	/**
	 * These parts stay null until a constructor or setter fills them. The type-only constructor
	 * leaves all of them null, and the JSON constructor leaves null every part whose key is absent
	 * (and, with previewOnly, the realtime, overview and error parts). Callers of the merge,
	 * counting and comparing methods need the parts those methods use to be set.
	 */
	private TestjobProperties testjobProperties = null;
	/**
	 * Starts non-null, unlike the other parts, so toJsonObject writes it without a null check even
	 * when the JSON had no "testResultAnnotations" key.
	 */
	private TestResultAnnotations testResultAnnotations = new TestResultAnnotations();
	private TestResultSummaryStatistic testResultSummaryStatistic = null;
	private TestResultMeasuredAndFailedSamples testResultMeasuredAndFailedSamples = null;
	private TestResultRealtimeStatistics testResultRealtimeStatistics = null;
	private TestResultOverviewStatistic testResultOverviewStatistic = null;
	private TestResultMeasuredErrorMap testResultMeasuredErrorMap = null;
	
	/**
	 * Filled only on a local result, through merging or JSON loading; the getter hands out this
	 * same list, not a copy.
	 */
	private final ArrayList<TestResult> clusterMemberTestResultList = new ArrayList<TestResult>(); // the test results of the individual cluster member agents
	/**
	 * Set together with clusterMemberData by mergeClusterMemberTestResult or by the JSON
	 * constructor. It decides whether toJsonObject writes a member array or the member data.
	 */
	private boolean isClusterMemberTestResult = false;
	private MeasuringAgentClusterMemberData clusterMemberData = null;

	
	/**
	 * Leaves every statistic part null, so the result can only be used after the setters have
	 * supplied the parts.
	 */
	public TestResult(final int testResultType) throws TestResultInvalidDataException
	{
		super();

		if(VALID_TEST_RESULT_TYPES_SET.contains(testResultType) == false)
			throw new TestResultInvalidDataException("Invalid test result type");
		
		this.testResultType = testResultType;
	}

	
	/**
	 * testjobProperties must be non-null because the testjob ids are read from it. Every part is
	 * created empty with the same sampling granularity, so later merges and serialization find no
	 * null parts.
	 */
	public TestResult(final int testResultType, final TestjobProperties testjobProperties, final long samplingGranularity) throws TestResultInvalidDataException
	{
		super();

		if(VALID_TEST_RESULT_TYPES_SET.contains(testResultType) == false)
			throw new TestResultInvalidDataException("Invalid test result type");
		
		this.testResultType = testResultType;
		this.testjobProperties = testjobProperties;
		// Both ids fall back to -1 when the property is missing and are passed on unchanged to the
		// summary statistic.
		final long localTestjobId = testjobProperties.getPropertyAsLong("localTestjobId", -1L); // may be -1
		final long remoteTestjobId = testjobProperties.getPropertyAsLong("remoteTestjobId", -1L); // may be -1
		this.testResultSummaryStatistic = new TestResultSummaryStatistic(localTestjobId, remoteTestjobId, samplingGranularity);
		this.testResultMeasuredAndFailedSamples = new TestResultMeasuredAndFailedSamples(samplingGranularity, null);
		this.testResultRealtimeStatistics = new TestResultRealtimeStatistics(samplingGranularity, null);
		this.testResultOverviewStatistic = new TestResultOverviewStatistic();
		this.testResultMeasuredErrorMap = new TestResultMeasuredErrorMap(true);
	}

	
	/**
	 * Delegates with previewOnly false, so realtime, overview, error map and cluster member data
	 * are all loaded.
	 */
	public TestResult(final JsonObject statisticObject) throws TestResultInvalidDataException, IOException
	{
		this(statisticObject, false);
	}
	
	/**
	 * Validation runs in a fixed order: magic pattern, then non-empty product version, then type,
	 * then the presence of useShortNames. Any failure throws before any part is read. The product
	 * version is only checked for being non-empty, not for its value.
	 */
	public TestResult(final JsonObject statisticObject, boolean previewOnly) throws TestResultInvalidDataException, IOException
	{
		super();

		final String magicPattern = statisticObject.getString("magicPattern", "");
		if(magicPattern.compareTo(MAGIC_PATTERN) != 0)
			throw new TestResultInvalidDataException("Invalid object data - magic pattern mismatch");

		final String productVersion = statisticObject.getString("productVersion", "");
		if(productVersion.length() == 0)
			throw new TestResultInvalidDataException("No product version specified");

		// read "testResultType"
		this.testResultType = statisticObject.getInt("testResultType", TEST_RESULT_TYPE_INVALID); // must be TEST_RESULT_TYPE_xxxxx
		if(VALID_TEST_RESULT_TYPES_SET.contains(this.testResultType) == false)
			throw new TestResultInvalidDataException("Invalid test result type");
		
		// read "useShortNames"
		if(statisticObject.names().contains("useShortNames") == false)
			throw new TestResultInvalidDataException("'useShortNames' boolean value missing");
		// The key's presence is checked above, so the false default is not what supplies the
		// value. The flag is handed to every part parser so each reads keys in the naming scheme
		// used when the object was written.
		final boolean useShortNames = statisticObject.getBoolean("useShortNames", false);

		// read "testjobProperties"
		if(statisticObject.names().contains("testjobProperties"))
		{
			final JsonObject jsonObject = statisticObject.get("testjobProperties").asObject();
			this.testjobProperties = new TestjobProperties(jsonObject);
		}

		// read testResultAnnotations
		if(statisticObject.names().contains("testResultAnnotations"))
		{
			final JsonObject jsonObject = statisticObject.get("testResultAnnotations").asObject();
			this.testResultAnnotations = new TestResultAnnotations(jsonObject);
		}  // if(statisticObject.names().contains("testResultAnnotations"))

		// read "summaryStatistic"
		if(statisticObject.names().contains("summaryStatistic"))
		{
			final JsonObject jsonObject = statisticObject.get("summaryStatistic").asObject();
			this.testResultSummaryStatistic = new TestResultSummaryStatistic(jsonObject, useShortNames);
		}  // if(statisticObject.names().contains("summaryStatistic"))

		// read "measuredAndFailedSamples"
		if(statisticObject.names().contains("measuredAndFailedSamples"))
		{
			final JsonObject jsonObject = statisticObject.get("measuredAndFailedSamples").asObject();
			this.testResultMeasuredAndFailedSamples = new TestResultMeasuredAndFailedSamples(jsonObject, useShortNames);
		}  // if(statisticObject.names().contains("measuredAndFailedSamples"))
		
		// In preview mode only properties, annotations, summary and samples are read. The cluster
		// flag stays false and the member list stays empty even if the JSON holds members.
		if(previewOnly == false) // load "full" data
		{
			// read "realtimeStatistics"
			if(statisticObject.names().contains("realtimeStatistics"))
			{
				final JsonObject jsonObject = statisticObject.get("realtimeStatistics").asObject();
				this.testResultRealtimeStatistics = new TestResultRealtimeStatistics(jsonObject, useShortNames);
			} // if(statisticObject.names().contains("realtimeStatistics"))
			
			// read "overviewStatistic"
			if(statisticObject.names().contains("overviewStatistic"))
			{
				final JsonObject jsonObject = statisticObject.get("overviewStatistic").asObject();
				this.testResultOverviewStatistic = new TestResultOverviewStatistic(jsonObject, useShortNames);
			}  // if(statisticObject.names().contains("overviewStatistic"))
			
			// read "measuredErrorMap"
			if(statisticObject.names().contains("measuredErrorMap"))
			{
				final JsonObject jsonObject = statisticObject.get("measuredErrorMap").asObject();
				this.testResultMeasuredErrorMap = new TestResultMeasuredErrorMap(jsonObject, useShortNames);
				// Only raises the summary count, never lowers it: a summary saying 3 errors with a
				// map holding 5 entries becomes 5, while 7 with 5 entries stays 7.
				if(this.testResultSummaryStatistic != null && (this.testResultSummaryStatistic.getNumberOfMeasuredErrors() < this.testResultMeasuredErrorMap.getMeasuredErrorList().size()))
				{
					// not all error were updated in the summary statistic, do it now
					this.testResultSummaryStatistic.setNumberOfMeasuredErrors(this.testResultMeasuredErrorMap.getMeasuredErrorList().size());
				}
				// Runs after the adjustment above, so it compares the possibly raised total.
				// Example: total 5 with warning 1 + error 2 + fatal 0 = 3 triggers a recount from
				// the error list.
				if(this.testResultSummaryStatistic != null && (this.testResultSummaryStatistic.getNumberOfMeasuredErrors() != (this.testResultSummaryStatistic.getNumErrorsSeverityWarning() + this.testResultSummaryStatistic.getNumErrorsSeverityError() + this.testResultSummaryStatistic.getNumErrorsSeverityFatal())))
				{
					// the severity counters don't add up, recount them from the error list
					long numErrorsSeverityWarning = 0;
					long numErrorsSeverityError = 0;
					long numErrorsSeverityFatal = 0;
					
					// Severities other than the three exact strings are not counted by the switch,
					// so after the recount the counters can still sum to less than the total.
					for(final TestResultMeasuredError measuredError : this.testResultMeasuredErrorMap.getMeasuredErrorList().getAllMeasuredErrors())
					{
						switch(measuredError.getErrorSeverity())
						{
							case "warning":
								numErrorsSeverityWarning++;
								break;
							case "error":
								numErrorsSeverityError++;
								break;
							case "fatal":
								numErrorsSeverityFatal++;
								break;
						}
					}
					
					this.testResultSummaryStatistic.setNumErrorsSeverityWarning(numErrorsSeverityWarning);
					this.testResultSummaryStatistic.setNumErrorsSeverityError(numErrorsSeverityError);
					this.testResultSummaryStatistic.setNumErrorsSeverityFatal(numErrorsSeverityFatal);
				}
			}  // if(statisticObject.names().contains("measuredErrorMap"))
			
			// A missing key counts as false, so older or local objects are read as local results
			// with a possible member array.
			this.isClusterMemberTestResult = statisticObject.getBoolean("isClusterMemberTestResult", false);
			if(this.isClusterMemberTestResult == false)
			{
				// read the cluster member test results
				if(statisticObject.names().contains("clusterMemberTestResultArray"))
				{
					final JsonArray clusterMemberTestResultArray = statisticObject.get("clusterMemberTestResultArray").asArray();
					for(final JsonValue jsonValue : clusterMemberTestResultArray)
					{
						final JsonObject o = jsonValue.asObject();
						// Each member is parsed with the one-argument constructor, i.e. fully. A
						// member's own JSON carries the flag true, so it reads clusterMemberData
						// instead of another array.
						final TestResult clusterMemberTestResult = new TestResult(o);
						this.clusterMemberTestResultList.add(clusterMemberTestResult);
					}
				}
			}
			else
			{
				// When the flag is true the "clusterMemberData" key has to be present, because get
				// returns no value otherwise and asObject is then called on it.
				final JsonObject o = statisticObject.get("clusterMemberData").asObject();
				this.clusterMemberData = new MeasuringAgentClusterMemberData(o);
			}
		}
	}

	
	/**
	 * Each of the six parts of this result must be non-null, since each receives the member's
	 * matching part. The error map also receives the member id so its errors can be attributed.
	 * The member is flagged and then appended, so later serialization nests it under this result.
	 */
	public void mergeClusterMemberTestResult(final TestResult clusterMemberTestResult, final MeasuringAgentClusterMemberData clusterMemberData) // must be a local(original) test result
	{
		this.testResultAnnotations.mergeClusterMemberData(clusterMemberTestResult.testResultAnnotations);
		this.testResultSummaryStatistic.mergeClusterMemberData(clusterMemberTestResult.testResultSummaryStatistic);
		this.testResultMeasuredAndFailedSamples.mergeClusterMemberData(clusterMemberTestResult.testResultMeasuredAndFailedSamples);
		this.testResultRealtimeStatistics.mergeClusterMemberData(clusterMemberTestResult.testResultRealtimeStatistics);
		this.testResultOverviewStatistic.mergeClusterMemberData(clusterMemberTestResult.testResultOverviewStatistic);
		this.testResultMeasuredErrorMap.mergeClusterMemberData(clusterMemberTestResult.testResultMeasuredErrorMap, clusterMemberData.getClusterMemberId());

		// Setting the flag makes the member's toJsonObject write its clusterMemberData rather than
		// its own (empty) member array.
		clusterMemberTestResult.isClusterMemberTestResult = true;
		// The member keeps its own MeasuringAgentClusterMemberData built from the argument instead
		// of holding the caller's instance.
		clusterMemberTestResult.clusterMemberData = new MeasuringAgentClusterMemberData(clusterMemberData);
		
		this.clusterMemberTestResultList.add(clusterMemberTestResult);
	}

	
	public int getTestResultType()
	{
		return this.testResultType;
	}
	
	public void setTestjobProperties(final TestjobProperties testjobProperties)
	{
		this.testjobProperties = testjobProperties;
	}
	
	public TestjobProperties getTestjobProperties()
	{
		return this.testjobProperties;
	}
	
	
	public void setTestResultAnnotations(final TestResultAnnotations testResultAnnotations)
	{
		this.testResultAnnotations = testResultAnnotations;
	}
	
	public TestResultAnnotations getTestResultAnnotations()
	{
		return this.testResultAnnotations;
	}
	
	
	public void setTestResultSummaryStatistic(final TestResultSummaryStatistic testResultSummaryStatistic)
	{
		this.testResultSummaryStatistic = testResultSummaryStatistic;
	}
	
	public TestResultSummaryStatistic getTestResultSummaryStatistic()
	{
		return this.testResultSummaryStatistic;
	}
	
	
	public void setTestResultMeasuredAndFailedSamples(final TestResultMeasuredAndFailedSamples testResultMeasuredAndFailedSamples)
	{
		this.testResultMeasuredAndFailedSamples = testResultMeasuredAndFailedSamples;
	}
	
	public TestResultMeasuredAndFailedSamples getTestResultMeasuredAndFailedSamples()
	{
		return this.testResultMeasuredAndFailedSamples;
	}
	
	
	public void setTestResultRealtimeStatistics(final TestResultRealtimeStatistics testResultRealtimeStatistics)
	{
		this.testResultRealtimeStatistics = testResultRealtimeStatistics;
	}
	
	public TestResultRealtimeStatistics getTestResultRealtimeStatistics()
	{
		return this.testResultRealtimeStatistics;
	}
	
	
	public void setTestResultOverviewStatistic(final TestResultOverviewStatistic testResultOverviewStatistic)
	{
		this.testResultOverviewStatistic = testResultOverviewStatistic;
	}
	
	public TestResultOverviewStatistic getTestResultOverviewStatistic()
	{
		return this.testResultOverviewStatistic;
	}
	
	
	public void setTestResultMeasuredErrorMap(final TestResultMeasuredErrorMap testResultMeasuredErrorMap)
	{
		this.testResultMeasuredErrorMap = testResultMeasuredErrorMap;
	}
	
	public TestResultMeasuredErrorMap getTestResultMeasuredErrorMap()
	{
		return this.testResultMeasuredErrorMap;
	}

	
	/**
	 * Counts directly from the error list by exact, case-sensitive severity match, independent of
	 * the severity counters stored in the summary statistic.
	 */
	public long getNumMeasuredWarnings()
	{
		long numWarnings = 0;
		
		for(final TestResultMeasuredError measuredError : this.testResultMeasuredErrorMap.getMeasuredErrorList().getAllMeasuredErrors())
		{
			if(measuredError.getErrorSeverity().compareTo("warning") == 0)
				numWarnings++;
		}

		return numWarnings;
	}

	public long getNumMeasuredErrors()
	{
		long numErrors = 0;
		
		for(final TestResultMeasuredError measuredError : this.testResultMeasuredErrorMap.getMeasuredErrorList().getAllMeasuredErrors())
		{
			if(measuredError.getErrorSeverity().compareTo("error") == 0)
				numErrors++;
		}

		return numErrors;
	}

	public long getNumMeasuredFatal()
	{
		long numFatal = 0;
		
		for(final TestResultMeasuredError measuredError : this.testResultMeasuredErrorMap.getMeasuredErrorList().getAllMeasuredErrors())
		{
			if(measuredError.getErrorSeverity().compareTo("fatal") == 0)
				numFatal++;
		}

		return numFatal;
	}

	
	/**
	 * Adding to the returned list bypasses mergeClusterMemberTestResult, so the member's data is
	 * not folded into this result's parts.
	 */
	public ArrayList<TestResult> getClusterMemberTestResultList()
	{
		return this.clusterMemberTestResultList;
	}

	
	public boolean isClusterMemberTestResult()
	{
		return this.isClusterMemberTestResult;
	}

	
	public MeasuringAgentClusterMemberData getClusterMemberData()
	{
		return this.clusterMemberData;
	}

	
	/**
	 * Writes the header keys that the JSON constructor validates, then each non-null part. A
	 * result loaded in preview mode therefore writes no realtime, overview or error map keys.
	 */
	public JsonObject toJsonObject(final boolean useShortNames) throws IOException
	{
		final JsonObject resultObject = new JsonObject();
		
		resultObject.add("magicPattern", TestResult.MAGIC_PATTERN);
		// The JSON constructor only requires this value to be non-empty, so objects written with
		// other version strings are still read.
		resultObject.add("productVersion", "4.8.66");
		resultObject.add("testResultType", testResultType);
		resultObject.add("useShortNames", useShortNames);
		
		if(this.testjobProperties != null)
			resultObject.add("testjobProperties", testjobProperties.getAsJsonObject());
		resultObject.add("testResultAnnotations", this.testResultAnnotations.toJsonObject());
        if(this.testResultSummaryStatistic != null)
        	resultObject.add("summaryStatistic", this.testResultSummaryStatistic.toJsonObject(useShortNames));
        if(this.testResultMeasuredAndFailedSamples != null)
        	resultObject.add("measuredAndFailedSamples", this.testResultMeasuredAndFailedSamples.toJsonObject(useShortNames));
        if(this.testResultRealtimeStatistics != null)
        	resultObject.add("realtimeStatistics", this.testResultRealtimeStatistics.toJsonObject(useShortNames));
        if(this.testResultOverviewStatistic != null)
        	resultObject.add("overviewStatistic", this.testResultOverviewStatistic.toJsonObject(useShortNames));
        if(this.testResultMeasuredErrorMap != null)
        	resultObject.add("measuredErrorMap", this.testResultMeasuredErrorMap.toJsonObject(useShortNames));
        
        resultObject.add("isClusterMemberTestResult", this.isClusterMemberTestResult);
        
        // A local result always writes the array, empty when it has no members. A member result
        // needs clusterMemberData set, or the else branch dereferences null.
        if(this.isClusterMemberTestResult == false)
        {
        	final JsonArray clusterMemberTestResultArray = new JsonArray();
        	for(final TestResult clusterMemberTestResult : this.clusterMemberTestResultList)
    			clusterMemberTestResultArray.add(clusterMemberTestResult.toJsonObject(useShortNames));
        	resultObject.add("clusterMemberTestResultArray", clusterMemberTestResultArray);
        }
        else
        {
        	resultObject.add("clusterMemberData", this.clusterMemberData.toJsonObject());
        }
        
		return resultObject;
	}
	
	
	// This method implements Comparable<TestResult> for the whole object
	@Override
	public int compareTo(TestResult otherInstance)
	{
		// Orders by peak concurrent users of the samples part, so both results need that part set;
		// equal peaks compare as 0 even for different results.
		return Long.compare(this.testResultMeasuredAndFailedSamples.getPeakConcurrentUsers(), otherInstance.testResultMeasuredAndFailedSamples.getPeakConcurrentUsers());
	}
	
	
	// --------------------------------------------------------------------------------
	public static class NumberOfUsersComparator implements Comparator<TestResult>
	{
		@Override
		public int compare(TestResult testResult1, TestResult testResult2)
		{
			// A missing "testjobConcurrentUsers" property yields -1, so such results sort before
			// any result with zero or more users. Both results need testjobProperties set.
			final long numberOfUsers1 = testResult1.testjobProperties.getPropertyAsInt("testjobConcurrentUsers", -1);
			final long numberOfUsers2 = testResult2.testjobProperties.getPropertyAsInt("testjobConcurrentUsers", -1);
			return Long.compare(numberOfUsers1, numberOfUsers2);
		}
	}
	
	
}  // class TestResult
