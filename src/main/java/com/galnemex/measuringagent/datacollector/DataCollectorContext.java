/*
 * Holds all per-job state for one data collector: identifiers, job and test properties, the state
 * file, the HTTP context, the protocol adapter and the result statistics objects. The constructor
 * builds the statistics objects, sharing one summary statistic among them. The HTTP context and
 * the adapter are attached afterwards through setters. Annotation events get IDs from two
 * counters, positive for user events and negative for system events, unless a cluster method
 * supplies the ID. Error IDs come from an atomic counter, so many threads can draw them at once.
 */
package com.galnemex.measuringagent.datacollector;

import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.measuringagent.datacollector.internalapi.InternalApiErrors;
import com.galnemex.measuringagent.datacollector.internalapi.InternalApiResponseObject;
import com.galnemex.measuringagent.product.UserDirAndFileLib;
import com.galnemex.server.product.MonitoringJobProperties;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestResultAnnotationEvent;
import com.galnemex.server.product.TestResultAnnotations;
import com.galnemex.server.product.TestResultMeasuredAndFailedSamples;
import com.galnemex.server.product.TestResultMeasuredErrorMap;
import com.galnemex.server.product.TestResultOverviewStatistic;
import com.galnemex.server.product.TestResultRealtimeStatistics;
import com.galnemex.server.product.TestResultSummaryStatistic;
import com.galnemex.server.product.TestjobProperties;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DataCollectorContext {
	/**
	 * volatile makes a completion set by one thread visible to threads that poll
	 * isStartupCompleted.
	 */
	private volatile boolean startupCompleted = false;
	private final GALNEMEXDataCollectorProperties dataCollectorProperties;
	private final Properties measuringAgentProperties;
	private final long userId;
	private final long localTestjobId;
	private final long remoteTestjobId;
	private final int protocolType;
	private final TestjobProperties testjobProperties;
	private final TestProperties testProperties;
	private final boolean isMonitoringJob;
	private MonitoringJobProperties monitoringJobProperties = null;
	/**
	 * Stays null until setHttpdContext. The adapter constructor and
	 * deleteTestResultAnnotationUserEvent both dereference it.
	 */
	private QAHTTPdContext httpdContext = null;
	private DataCollectorAbstractProtocolAdapter protocolAdapter = null;
	private TestResultAnnotations testResultAnnotations = null;
	private TestResultSummaryStatistic testResultSummaryStatistic = null;
	private TestResultMeasuredAndFailedSamples testResultMeasuredAndFailedSamples = null;
	private TestResultRealtimeStatistics testResultRealtimeStatistics = null;
	private TestResultOverviewStatistic testResultOverviewStatistic = null;
	/**
	 * incrementAndGet makes the first error ID 1, not 0.
	 */
	private AtomicLong uniqueErrorIdCounter = new AtomicLong(0);
	private TestResultMeasuredErrorMap testResultMeasuredErrorMap = null;
	/**
	 * User event IDs run 1, 2, 3 and upward.
	 */
	private AtomicInteger testResultAnnotationEventIdUserCounter = new AtomicInteger(1);
	/**
	 * System event IDs run -1000000, -1000001 and downward, so they keep a sign range apart from
	 * user IDs.
	 */
	private AtomicInteger testResultAnnotationEventIdSystemCounter = new AtomicInteger(-1000000);
	
	private DataCollectorCurrentStateFile currentStateFile;
	
	public DataCollectorContext(
			GALNEMEXDataCollectorProperties dataCollectorProperties,
			Properties measuringAgentProperties,
			long userId, long remoteTestjobId, int protocolType, 
			TestjobProperties testjobProperties, TestProperties testProperties) throws IOException {
		
		// The state file is set up first. An IOException while resolving its directory aborts
		// construction before any other field is assigned.
		this.currentStateFile = new DataCollectorCurrentStateFile(measuringAgentProperties, userId, remoteTestjobId);
		
		this.dataCollectorProperties = dataCollectorProperties;
		this.measuringAgentProperties = measuringAgentProperties;
		this.userId = userId;
		this.remoteTestjobId = remoteTestjobId;
		this.protocolType = protocolType;
		this.testjobProperties = testjobProperties;
		this.testProperties = testProperties;
		// A job counts as monitoring only when testjobType is exactly "monitoring", compared
		// case-sensitively. A missing type becomes "" and gives false.
		this.isMonitoringJob = (this.testjobProperties.getProperty("testjobType", "").compareTo("monitoring") == 0);
		if (this.isMonitoringJob) {
			// Otherwise the monitoring properties stay null.
			this.monitoringJobProperties = UserDirAndFileLib.getMonitoringJobProperties(measuringAgentProperties, userId, remoteTestjobId);
		}
		
		// A job without localTestjobId gets -1, which is also passed to the summary statistic.
		long localTestjobId = this.testjobProperties.getPropertyAsLong("localTestjobId", -1);
		this.localTestjobId = localTestjobId;
		
		// Without the property, samples are grouped in 3000 ms windows.
		long realtimeStatisticsSamplingGranularity = this.dataCollectorProperties.getPropertyAsLong("RealtimeStatisticsSamplingGranularityMillis", 3000);

		this.testResultAnnotations = new TestResultAnnotations();
		// The summary statistic must exist before the next two objects, because both receive it.
		this.testResultSummaryStatistic = new TestResultSummaryStatistic(localTestjobId, remoteTestjobId, realtimeStatisticsSamplingGranularity);
		this.testResultMeasuredAndFailedSamples = new TestResultMeasuredAndFailedSamples(realtimeStatisticsSamplingGranularity, this.testResultSummaryStatistic);
		this.testResultRealtimeStatistics = new TestResultRealtimeStatistics(realtimeStatisticsSamplingGranularity, this.testResultSummaryStatistic);
		this.testResultOverviewStatistic = new TestResultOverviewStatistic();
		this.testResultMeasuredErrorMap = new TestResultMeasuredErrorMap();
	}
	
	public DataCollectorCurrentStateFile getCurrentStateFile() {
		return this.currentStateFile;
	}
	
	public void setStartupCompleted() {
		this.startupCompleted = true;
	}
	
	public boolean isStartupCompleted() {
		return this.startupCompleted;
	}
	
	public GALNEMEXDataCollectorProperties getDataCollectorProperties() {
		return this.dataCollectorProperties;
	}
	
	public Properties getMeasuringAgentProperties() {
		return this.measuringAgentProperties;
	}
	
	public long getUserId() {
		return this.userId;
	}
	
	public long getLocalTestjobId() {
		return this.localTestjobId;
	}
	
	public long getRemoteTestjobId() {
		return this.remoteTestjobId;
	}
	
	public int getProtocolType() {
		return this.protocolType;
	}
	
	public TestjobProperties getTestjobProperties() {
		return this.testjobProperties;
	}
	
	public TestProperties getTestProperties() {
		return this.testProperties;
	}
	
	public boolean isMonitoringJob() {
		return this.isMonitoringJob;
	}
	
	public MonitoringJobProperties getMonitoringJobProperties() {
		return this.monitoringJobProperties;
	}
	
	public TestResultAnnotations getTestResultAnnotations() {
		return this.testResultAnnotations;
	}
	
	// event type 3 = user event
	public TestResultAnnotationEvent addTestResultAnnotationUserEvent(String eventText) {
		TestResultAnnotationEvent testResultAnnotationEvent = new TestResultAnnotationEvent(
				this.testResultAnnotationEventIdUserCounter.getAndIncrement(), TestResultAnnotationEvent.EVENT_TYPE_USER_ANNOTATION_EVENT, eventText);
		this.testResultAnnotations.addAnnotationEvent(testResultAnnotationEvent);
		return testResultAnnotationEvent;
	}
	
	/**
	 * Unlike the counter-based methods, the caller chooses the ID here, and no counter is
	 * advanced.
	 */
	public TestResultAnnotationEvent addClusterJobAnnotationUserEvent(int eventId, String eventText) {
		TestResultAnnotationEvent testResultAnnotationEvent = new TestResultAnnotationEvent(
				eventId, TestResultAnnotationEvent.EVENT_TYPE_USER_ANNOTATION_EVENT, eventText);
		this.testResultAnnotations.addAnnotationEvent(testResultAnnotationEvent);
		return testResultAnnotationEvent;
	}
	
	/**
	 * Fails with an error code when the ID is unknown or the event is not a user event, so system
	 * events cannot be deleted here. On success, the response carries the remaining annotations as
	 * JSON. Both error paths need the HTTP context to be set, since they log through its adapter.
	 */
	public InternalApiResponseObject deleteTestResultAnnotationUserEvent(int eventId) {
		InternalApiResponseObject responseObject = new InternalApiResponseObject();
		
		TestResultAnnotationEvent testResultAnnotationEvent = this.testResultAnnotations.getAnnotationEvent(eventId);

		if (testResultAnnotationEvent == null) {
			responseObject.setError(this.httpdContext.getLogAdapter(), InternalApiErrors.ERROR_CODE_INVALID_TEST_RESULT_ANNOTATION_EVENT_ID);
			return responseObject;
		}
		if (testResultAnnotationEvent.getEventType() != TestResultAnnotationEvent.EVENT_TYPE_USER_ANNOTATION_EVENT) {
			responseObject.setError(this.httpdContext.getLogAdapter(), InternalApiErrors.ERROR_CODE_INVALID_TEST_RESULT_ANNOTATION_EVENT_TYPE);
			return responseObject;
		}

		this.testResultAnnotations.removeAnnotationEvent(eventId);
		
		responseObject.add("testResultAnnotations", this.testResultAnnotations.toJsonObject());

		return responseObject;
	}
	
	// event type 1 = system event
	public TestResultAnnotationEvent addTestResultAnnotationSystemEvent(String eventText) {
		TestResultAnnotationEvent testResultAnnotationEvent = new TestResultAnnotationEvent(
				this.testResultAnnotationEventIdSystemCounter.getAndDecrement(), TestResultAnnotationEvent.EVENT_TYPE_SYSTEM_EVENT, eventText);
		this.testResultAnnotations.addAnnotationEvent(testResultAnnotationEvent);
		return testResultAnnotationEvent;
	}
	
	public TestResultAnnotationEvent addClusterJobAnnotationSystemEvent(int eventId, String eventText) {
		TestResultAnnotationEvent testResultAnnotationEvent = new TestResultAnnotationEvent(
				eventId, TestResultAnnotationEvent.EVENT_TYPE_SYSTEM_EVENT, eventText);
		this.testResultAnnotations.addAnnotationEvent(testResultAnnotationEvent);
		return testResultAnnotationEvent;
	}
	
	public TestResultSummaryStatistic getTestResultSummaryStatistic() {
		return this.testResultSummaryStatistic;
	}
	
	public TestResultMeasuredAndFailedSamples getTestResultMeasuredAndFailedSamples() {
		return this.testResultMeasuredAndFailedSamples;
	}
	
	public TestResultRealtimeStatistics getTestResultRealtimeStatistics() {
		return this.testResultRealtimeStatistics;
	}
	
	public TestResultOverviewStatistic getTestResultOverviewStatistic() {
		return this.testResultOverviewStatistic;
	}
	
	public long getUniqueErrorId() {
		// Each call returns a new ID: 1, then 2, and so on.
		return this.uniqueErrorIdCounter.incrementAndGet();
	}
	
	public TestResultMeasuredErrorMap getTestResultMeasuredErrorMap() {
		return this.testResultMeasuredErrorMap;
	}
	
	
	/**
	 * Package-private. It must be called before a protocol adapter is built on this context.
	 */
	void setHttpdContext(QAHTTPdContext httpdContext) {
		this.httpdContext = httpdContext;
	}
	
	public QAHTTPdContext getHttpdContext() {
		return this.httpdContext;
	}
	
	public void setProtocolAdapter(DataCollectorAbstractProtocolAdapter protocolAdapter) {
		this.protocolAdapter = protocolAdapter;
	}
	
	public DataCollectorAbstractProtocolAdapter getProtocolAdapter() {
		return this.protocolAdapter;
	}
	
	public void registerProtocolStarted() {
		// Hooks the error map and the measured samples to the summary statistic's sampling
		// granularity thread, so both receive its ticks from protocol start on.
		this.testResultSummaryStatistic.getSamplingGranularityThread().registerReceiver(this.testResultMeasuredErrorMap);
		this.testResultSummaryStatistic.getSamplingGranularityThread().registerReceiver(this.testResultMeasuredAndFailedSamples);
	}
	
	public void registerProtocolStopped() {
	}
}
