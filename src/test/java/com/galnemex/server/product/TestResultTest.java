/*
 * Feeds two Data Collector contexts with scripted statistics lines of one simulated user each,
 * through the tailer listener, and turns each context into result JSON. The two results are then
 * merged into one cluster result in the member order of a cluster data file that has been written
 * and loaded back. The checks cover per-interval counts, statistic sums, the overview entry, the
 * error count and a round trip of the merged result. T0 and G line up the sampling intervals of
 * both members. A second test checks that undeclared or mismatched statistics and altered result
 * JSON raise TestResultInvalidDataException.
 */
package com.galnemex.server.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdPrintWriterLogAdapter;
import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.measuringagent.datacollector.DataCollectorContext;
import com.galnemex.measuringagent.datacollector.GALNEMEXDataCollectorProperties;
import com.galnemex.measuringagent.datacollector.ProtocolType1AdapterTailerListener;
import com.galnemex.measuringagent.product.UserDirAndFileLib;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

/**
 * Test results as the Data Collector fills them from the statistics lines of the simulated users,
 * writes and reads them, and as the Cluster Controller merges the results of its members.
 */
public class TestResultTest {

	/**
	 * The temporary root doubles as the users' data root and holds the Data Collector properties
	 * file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each interval starts at a multiple of G, so a timestamp falls into the interval that starts
	 * at its value rounded down to G.
	 */
	static final long G = 1000;						// sampling granularity
	/**
	 * Because T0 is a multiple of G, T0+100 falls into interval T0 and T0+G+200 falls into
	 * interval T0+G.
	 */
	static final long T0 = 1_700_000_000_000L;		// a multiple of G

	/**
	 * Statistic id is the index plus one: 1 sample event times, 2 counter, 3 throughput, 4
	 * efficiency ratio, 5 average and current value.
	 */
	static final String[] STATISTIC_TYPES = { "sample-event-time-chart", "cumulative-counter-long", "throughput-time-chart",
			"efficiency-ratio-percent", "average-and-current-value" };

	/** A Data Collector for one test job, set up as StartGALNEMEXDataCollector does (without its server). */
	DataCollectorContext newDataCollector(long remoteTestjobId, StringWriter logText) throws Exception {
		// The path of this file is handed over through a system property that is set only while
		// the context and its properties object are built, and cleared right after.
		File dcProperties = new File(tmp.getRoot(), "DataCollector.properties");
		FileUtils.writeStringToFile(dcProperties, "RealtimeStatisticsSamplingGranularityMillis=" + G + "\n", StandardCharsets.UTF_8);
		System.setProperty("galnemexDataCollectorProperties", dcProperties.getPath());
		Properties agentProperties = new Properties();
		agentProperties.setProperty("MeasuringAgentUsersDataRootDirectory", tmp.getRoot().getPath());
		// Both contexts use user id 1 and differ only in their test job id.
		File testjobDirectory = UserDirAndFileLib.getTestjobDirectoryById(agentProperties, 1, remoteTestjobId);
		testjobDirectory.mkdir();
		TestjobProperties testjobProperties = new TestjobProperties(testjobDirectory);
		testjobProperties.setProperty("testjobType", "load test");
		testjobProperties.setProperty("localTestjobId", "" + remoteTestjobId);
		DataCollectorContext context = new DataCollectorContext(new GALNEMEXDataCollectorProperties(), agentProperties, 1, remoteTestjobId, 1, testjobProperties, null);
		System.clearProperty("galnemexDataCollectorProperties");

		// Logs at level 9 into the given StringWriter, so the test can search the text for the
		// warning about an undeclared statistic.
		HTTPdPrintWriterLogAdapter log = new HTTPdPrintWriterLogAdapter(new PrintWriter(logText), true);
		log.setLogLevel(9);
		// The anonymous context only supplies the log adapter; its constructor arguments are null.
		QAHTTPdContext httpdContext = new QAHTTPdContext(null, null) {
			@Override
			public HTTPdLogAdapterInterface getLogAdapter() {
				return log;
			}
		};
		// setHttpdContext is not public, so it is called by reflection to give the context the log
		// adapter.
		Method setHttpdContext = DataCollectorContext.class.getDeclaredMethod("setHttpdContext", QAHTTPdContext.class);
		setHttpdContext.setAccessible(true);
		setHttpdContext.invoke(context, httpdContext);
		return context;
	}

	/**
	 * One simulated user's statistics lines as the Data Collector tails them: the five statistic
	 * types declared, then one loop per {timestamp, value} (value 0: a failed loop). The sampling
	 * granularity thread is stood in for by a tick after each loop.
	 */
	static void runUser(DataCollectorContext context, long[][] loops, String... extraLines) {
		// The file is only a label: lines go straight to onExtractLine and nothing is read from
		// disk.
		ProtocolType1AdapterTailerListener tailer = new ProtocolType1AdapterTailerListener(context, new File("user_1_statistics.out"), 1);
		ArrayList<String> lines = new ArrayList<>();
		// Declares statistics 1 to 5 in order; only statistic 1 has add-to-summary-statistic true.
		for (int id = 1; id <= STATISTIC_TYPES.length; id++) {
			lines.add("{\"subject\":\"declare-statistic\",\"statistic-id\":" + id + ",\"statistic-type\":\"" + STATISTIC_TYPES[id - 1]
					+ "\",\"statistic-title\":\"S" + id + "\",\"sort-position\":" + id + ",\"add-to-summary-statistic\":" + (id == 1) + "}");
		}
		// Execute start takes the first loop's timestamp; the extra lines come after it and before
		// any loop.
		lines.add("{\"subject\":\"register-execute-start\",\"timestamp\":" + loops[0][0] + "}");
		lines.addAll(List.of(extraLines));
		for (String line : lines) {
			tailer.onExtractLine(0, line);
		}
		for (long[] loop : loops) {
			String ts = ",\"timestamp\":" + loop[0] + "}";
			// Each loop adds counter 1, throughput delta 2.5, efficiency 3 against inefficiency 1,
			// and an average delta and current value of loop[1], whether the loop passes or fails.
			lines = new ArrayList<>(List.of("{\"subject\":\"register-loop-start\"" + ts, "{\"subject\":\"register-sample-start\",\"statistic-id\":1" + ts,
					"{\"subject\":\"add-counter-long\",\"statistic-id\":2,\"value\":1}",
					"{\"subject\":\"add-throughput-delta\",\"statistic-id\":3,\"delta-value\":2.5" + ts,
					"{\"subject\":\"add-efficiency-ratio-delta\",\"statistic-id\":4,\"efficiencyDeltaValue\":3,\"inefficiencyDeltaValue\":1}",
					"{\"subject\":\"add-average-delta-and-current-value\",\"statistic-id\":5,\"sumValuesDelta\":" + loop[1]
							+ ",\"numValuesDelta\":1,\"currentValue\":" + loop[1] + ",\"currentValueTimestamp\":" + loop[0] + "}"));
			// A positive value is a passed sample with that time; 0 becomes an error sample and a
			// failed loop, and its average delta still adds 0.
			if (loop[1] > 0) {
				lines.add("{\"subject\":\"add-sample-long\",\"statistic-id\":1,\"value\":" + loop[1] + ts);
				lines.add("{\"subject\":\"register-loop-passed\",\"loop-time\":" + loop[1] + ts);
			} else {
				lines.add("{\"subject\":\"add-sample-error\",\"statistic-id\":1,\"error-subject\":\"HTTP 500\",\"error-severity\":\"error\",\"error-type\":\"status\"" + ts);
				lines.add("{\"subject\":\"register-loop-failed\"" + ts);
			}
			for (String line : lines) {
				tailer.onExtractLine(0, line);
			}
			// Ticks at the next interval boundary: for T0+G+200 this is T0+G+200-200+G = T0+2G.
			context.getTestResultMeasuredAndFailedSamples().receiveSamplingGranularityTimestamp(loop[0] - loop[0] % G + G);
		}
		// Execute end comes 1 ms after the last loop.
		tailer.onExtractLine(0, "{\"subject\":\"register-execute-end\",\"timestamp\":" + (loops[loops.length - 1][0] + 1) + "}");
	}

	/** The result file the Data Collector writes at the end of the job (InternalApi.writeTestResultToDisk). */
	static String writeTestResult(DataCollectorContext context) throws Exception {
		// Marks the realtime statistics as completed before the result object takes them over.
		context.getTestResultRealtimeStatistics().setMeasuringCompleted();
		TestResult testResult = new TestResult(TestResult.TEST_RESULT_TYPE_LOAD_TEST);
		testResult.setTestjobProperties(context.getTestjobProperties());
		testResult.setTestResultAnnotations(context.getTestResultAnnotations());
		testResult.setTestResultSummaryStatistic(context.getTestResultSummaryStatistic());
		testResult.setTestResultMeasuredAndFailedSamples(context.getTestResultMeasuredAndFailedSamples());
		testResult.setTestResultRealtimeStatistics(context.getTestResultRealtimeStatistics());
		testResult.setTestResultOverviewStatistic(context.getTestResultOverviewStatistic());
		testResult.setTestResultMeasuredErrorMap(context.getTestResultMeasuredErrorMap());
		// Checks that both the short-name and the long-name JSON round-trip; the long form is
		// returned as the member's result file.
		for (boolean useShortNames : new boolean[] { true, false }) {
			JsonObject written = testResult.toJsonObject(useShortNames);
			assertEquals(written, new TestResult(Json.parse(written.toString()).asObject()).toJsonObject(useShortNames));
		}
		return testResult.toJsonObject(false).toString();
	}

	@Test
	public void dataCollectorResultsMergeIntoOneClusterResult() throws Exception {
		StringWriter logA = new StringWriter();
		// Only member A's log is kept for checking; member B logs into a StringWriter that is
		// never read.
		DataCollectorContext memberA = newDataCollector(1, logA), memberB = newDataCollector(2, new StringWriter());
		// member A measures in the intervals T0 and T0+G, member B in T0+G and T0+2G
		runUser(memberA, new long[][] { { T0 + 100, 10 }, { T0 + G + 200, 0 }, { T0 + G + 300, 20 } },
				"{\"subject\":\"add-counter-long\",\"statistic-id\":99,\"value\":1}");
		runUser(memberB, new long[][] { { T0 + G + 100, 30 }, { T0 + 2 * G + 100, 40 } });
		assertTrue(logA.toString(), logA.toString().contains("No statistic of type 'cumulative-counter-long' declared for statistic id 99"));
		String[] resultFiles = { writeTestResult(memberA), writeTestResult(memberB) };

		// what the Cluster Controller does when the job of all members is completed
		File clusterDataFile = tmp.newFile();
		// Two members, the second with loadFactor 3; the member list used for merging is the one
		// loaded back from the file.
		new MeasuringAgentClusterData(Json.parse("{\"clusterId\":7,\"clusterMembersArray\":[{\"clusterMemberId\":1,\"agentHost\":\"127.0.0.1\",\"agentPort\":8081},"
				+ "{\"clusterMemberId\":2,\"agentHost\":\"127.0.0.1\",\"agentPort\":8082,\"loadFactor\":3}]}").asObject()).writeToFile(clusterDataFile);
		TestResult cluster = null;
		for (MeasuringAgentClusterMemberData memberData : MeasuringAgentClusterData.loadFromFile(clusterDataFile).getClusterMemberList()) {
			// Member id 1 picks result file 0 and member id 2 picks result file 1.
			TestResult memberResult = new TestResult(Json.parse(resultFiles[(int) memberData.getClusterMemberId() - 1]).asObject());
			if (cluster == null) {
				// The cluster result takes its type and sampling granularity from the first member
				// and gets an empty test job folder of its own.
				cluster = new TestResult(memberResult.getTestResultType(), new TestjobProperties(tmp.newFolder()), memberResult.getTestResultSummaryStatistic().getSamplingGranularity());
			}
			cluster.mergeClusterMemberTestResult(memberResult, memberData);
		}

		// the intervals of both members line up by timestamp
		assertEquals(Json.parse("[{\"ts\":" + T0 + ",\"nP\":1,\"nF\":0,\"nCU\":1,\"nMCM\":1},{\"ts\":" + (T0 + G) + ",\"nP\":2,\"nF\":1,\"nCU\":2,\"nMCM\":2},"
				+ "{\"ts\":" + (T0 + 2 * G) + ",\"nP\":1,\"nF\":0,\"nCU\":1,\"nMCM\":1}]"),
				cluster.getTestResultMeasuredAndFailedSamples().toJsonObject(true).get("msArray"));
		// The peak of 2 is reached in interval T0+G, where each member had one user.
		assertEquals(2, cluster.getTestResultMeasuredAndFailedSamples().getPeakConcurrentUsers());
		// Passed samples are 10, 20, 30 and 40, which makes 4; the failed loop of A is not
		// counted.
		assertEquals(4, cluster.getTestResultSummaryStatistic().getNumberOfPassedSamples());
		// The single error is the HTTP 500 sample of member A.
		assertEquals(1, cluster.getNumMeasuredErrors());
		TestResultRealtimeStatistics realtime = cluster.getTestResultRealtimeStatistics();
		// Both members declare the same five statistics, which merge into five and not ten.
		assertEquals(5, realtime.getAllDeclaredStatistics().size());
		// Interval T0 holds 10 from A; T0+G holds A's 20 plus B's 30, which is 50 from 2 members;
		// T0+2G holds 40 from B.
		long[][] expectedSampleEventTimes = { { T0, 10, 1 }, { T0 + G, 50, 2 }, { T0 + 2 * G, 40, 1 } };
		ArrayList<MergedAverageLongValue> samples = realtime.getSampleEventTimeSamplesStatistic(1).getSamples();
		assertEquals(3, samples.size());
		for (int x = 0; x < 3; x++) {
			assertEquals(expectedSampleEventTimes[x][0], samples.get(x).getTimestamp());
			assertEquals(expectedSampleEventTimes[x][1], samples.get(x).getSumValues());
			assertEquals(expectedSampleEventTimes[x][2], samples.get(x).getNumMergedClusterMembers());
		}
		// A ran 3 loops and B ran 2, so the counter is 5; the value sent to id 99 is not counted.
		assertEquals(5, realtime.getCumulativeCounterLongValueStatistic(2).getCumulativeValue());
		// Five throughput deltas of 2.5 make 12.5, and 12.5 * 1000 / 2000 ms gives 6.25 per
		// second.
		assertEquals(12.5 * 1000 / (2 * G), realtime.getThroughputTimeSamplesStatistic(3).getAverageThroughputPerSecond(), 0.001);
		// An efficiency of 3 per loop over 5 loops gives 15.
		assertEquals(15, (long) realtime.getEfficiencyRatioPercentValueStatistic(4).getEfficiencySumValues().getKey());
		// 10 + 0 + 20 + 30 + 40 = 100; the failed loop adds its value 0.
		assertEquals(100, realtime.getAverageAndCurrentValueStatistic(5).getTotalSumAndNumValues()[0]);
		// The current value 40 comes from B's last loop, the one with the latest timestamp.
		assertEquals(40, (long) realtime.getAverageAndCurrentValueStatistic(5).getCurrentValue().getKey());
		// The overview entry of statistic 1 sums both members: 4 passed samples and 1 failed error
		// sample.
		assertEquals("{\"statisticId\":1,\"sortPosition\":1,\"pendingSamples\":0,\"passedSamples\":4,\"failedWarningSamples\":0,\"failedErrorSamples\":1,"
				+ "\"failedFatalSamples\":0,\"specificValuesArray\":[]}", cluster.getTestResultOverviewStatistic().getEntryList().get(0).toJsonObject(false).toString());
		assertEquals(2, cluster.getClusterMemberTestResultList().size());

		// The merged result must also round-trip in both name forms.
		for (boolean useShortNames : new boolean[] { true, false }) {
			JsonObject written = cluster.toJsonObject(useShortNames);
			assertEquals(written, new TestResult(Json.parse(written.toString()).asObject()).toJsonObject(useShortNames));
		}
	}

	@Test
	public void invalidTestResultDataRefused() throws Exception {
		// Granularity G, with null as the second argument.
		TestResultRealtimeStatistics realtime = new TestResultRealtimeStatistics(G, null);
		realtime.addDeclaredStatistic(new TestResultDeclaredStatistic(1, "cumulative-counter-long", "C"));
		assertNull(realtime.getDeclaredStatistic(2));
		// Id 2 was never declared.
		assertRefused(() -> realtime.addCounterLong(2, 1));
		assertRefused(() -> realtime.addSampleLong(1, 1, T0));		// declared with another type
		assertRefused(() -> realtime.addThroughputDeltaValue(2, 1, T0));
		TestResultRealtimeStatistics other = new TestResultRealtimeStatistics(G, null);
		other.addDeclaredStatistic(new TestResultDeclaredStatistic(1, "sample-event-time-chart", "S"));
		// Id 1 is declared with a different type on each side, so the merge is refused.
		assertRefused(() -> realtime.mergeClusterMemberData(other));

		// Each pair replaces one piece of the valid short-name text, and each change alone must
		// make the parse fail.
		String valid = new TestResult(TestResult.TEST_RESULT_TYPE_LOAD_TEST, new TestjobProperties(tmp.newFolder()), G).toJsonObject(true).toString();
		for (String[] change : new String[][] { { "\"TestResult\"", "\"HttpSession\"" }, { "\"useShortNames\":true", "\"uSN\":true" },
				{ "\"testResultType\":1", "\"testResultType\":3" }, { "\"pV\":\"4.8.66\",\"sGR\"", "\"sGR\"" } }) {
			String invalid = valid.replace(change[0], change[1]);
			// Ensures the replaced text still occurs; if it did not, the valid text would be
			// parsed and the failure would only say "accepted".
			assertTrue(change[0], !invalid.equals(valid));
			assertRefused(() -> new TestResult(Json.parse(invalid).asObject()));
		}
		assertRefused(() -> new MergedMeasuredAndFailedSample(Json.parse("{\"nP\":1}").asObject(), true));
		assertRefused(() -> new TestResultOverviewStatisticEntry(Json.parse("{\"sId\":1,\"svArray\":[{\"n\":\"x\",\"t\":\"text\"}]}").asObject(), true));
		// The same member id appears twice.
		assertRefused(() -> new MeasuringAgentClusterData(Json.parse("{\"clusterId\":1,\"clusterMembersArray\":[{\"clusterMemberId\":1},{\"clusterMemberId\":1}]}").asObject()));
	}

	/**
	 * Unlike Runnable, this lets the lambdas throw checked exceptions.
	 */
	interface Action {
		void run() throws Exception;
	}

	/**
	 * Only TestResultInvalidDataException counts as a refusal; other exceptions reach the test and
	 * fail it, and a normal return fails with "accepted".
	 */
	static void assertRefused(Action action) throws Exception {
		try {
			action.run();
			fail("accepted");
		} catch (TestResultInvalidDataException expected) {
		}
	}
}
