/*
 * Merges realtime statistics from several cluster members into one cluster-wide view and pushes it
 * as JSON objects onto a deque that a WebSocket reads. startMonitoring creates one
 * WebSocketMonitorRealtimeMeasuringAgentClientThread per monitored member, waits for each to
 * report that monitoring started, and keeps only those threads. The subscribe, unsubscribe and
 * request methods forward each call to every kept thread that is still alive. The threads call
 * back into onReceiveClusterMemberRealtimeData, which stores each member's latest data in
 * synchronized maps keyed by clusterMemberId. Meanwhile run loops once per samplingGranularity,
 * merges those maps and queues summary, sample, overview, chart, error and annotation messages; it
 * idles until the first summary statistic fixes the granularity.
 */
package com.galnemex.measuringagent.clustercontroller.api;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.clustercontroller.ClusterControllerContext;
import com.galnemex.measuringagent.clustercontroller.ClusterControllerDataLib;
import com.galnemex.server.product.MeasuringAgentClusterData;
import com.galnemex.server.product.MeasuringAgentClusterMemberData;
import com.galnemex.server.product.MergedAverageLongValue;
import com.galnemex.server.product.MergedMeasuredAndFailedSample;
import com.galnemex.server.product.TestResultAnnotations;
import com.galnemex.server.product.TestResultDeclaredStatistic;
import com.galnemex.server.product.TestResultMeasuredAndFailedSamples;
import com.galnemex.server.product.TestResultMeasuredError;
import com.galnemex.server.product.TestResultOverviewStatistic;
import com.galnemex.server.product.TestResultRealtimeSampleEventTimeSamples;
import com.galnemex.server.product.TestResultSummaryStatistic;
import com.galnemex.server.product.TestjobProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicLong;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * The instance is itself the merging thread, started by the caller with start(). Each client
 * thread receives `this` as a back-reference, so callbacks from many member threads reach the same
 * shared maps that run reads.
 */
public class WebSocketMonitorRealtimeMeasuringAgentClientList extends Thread {
  // this thread holds connections to all MeasuringAgentClusterMembers participating in this ClusterJob.
  // It merges the data received and sends realtime data in intervals according to the merged samplingGranularity to the client.
  // It also pushes the status of the ClusterJob to the client.
  private final ClusterControllerContext clusterControllerContext;
  /**
   * Taken once from the HTTPd context in the constructor and used for every log message of this
   * object.
   */
  private final HTTPdLogAdapterInterface log;
  private final long userId;
  private final long localTestjobId;
  private final long remoteClusterJobId;
  private final MeasuringAgentClusterData measuringAgentClusterData;
  /**
   * Its keys decide which members get a client thread in startMonitoring. Its size is reported as
   * numTotalClusterMembers, which counts every configured member, including members whose
   * connection never came up.
   */
  private final HashMap<Long, Long> monitorClusterMembersMap; // clusterMemberId -> remoteJobId
  /**
   * Every message from this class is inserted with putFirst, so it goes to the head of the deque.
   * On a bounded deque that call waits for free space.
   */
  private final LinkedBlockingDeque<JsonObject> jsonOutputQueue; // this Queue is monitored by the WebSocket
  /**
   * Holds only the threads that reported monitoring started within startMonitoring's wait. Every
   * reader and writer synchronizes on this list. Most callers work on the copy returned by
   * getHealthyMonitoringClusterMemberThreadList.
   */
  private final ArrayList<WebSocketMonitorRealtimeMeasuringAgentClientThread> measuringAgentClientThreadList = new ArrayList<>();
  /**
   * Set only by setTerminateThread and checked at the top of each run iteration.
   */
  private volatile boolean terminateThread = false;

  // in case on "subscribeOverviewStatistic" is subscribed:
  private volatile boolean isSubscribeOverviewStatistic = false;
  /**
   * When true, the next overview message also carries samplingGranularity and the sorted declared
   * statistics. It is set again by a new subscription or a newly declared statistic, and cleared
   * after each overview message is queued.
   */
  private volatile boolean overviewStatisticSendInitialInfo = true;

  // in case of "getTestResultAnnotations"
  private volatile long getTestResultAnnotationsCalledTimestamp = -1; // value -1 indicates "no annotations are pending"
  // all received TestResultAnnotations are summarized and sent back to the client, see threadloop

  // in case any numberOfSamplesEventTimeCharts is subscribed:
  private final HashSet<Long> subscribeSampleEventTimeChartsSet = new HashSet<>();
  /**
   * Maps a statistic id to whether the next chart message for it must be the full initial sample
   * list rather than a single update. It is set to true in subscribeRealtimeStatistic and to false
   * once the initial list is queued.
   */
  private final HashMap<Long, Boolean> sampleEventTimeChartsSendInitialInfoMap = new HashMap<>(); // statisticId, sendInitial

  // in case of "allClusterJobErrorList" is subscribed:
  private volatile boolean isSubscribeAllMeasuredErrorList = false;
  /**
   * Hands out cluster-wide error ids that replace each member's own ids.
   * subscribeAllMeasuredErrorList resets it to 1, and getAndIncrement returns the value before
   * incrementing, so the first renumbered error of a subscription gets id 1.
   */
  private final AtomicLong subscribeAllMeasuredErrorIdCounter = new AtomicLong();
  /**
   * A timestamp-sorted index of the renumbered errors. It maps each cluster error id back to its
   * member and original id, and it supplies first, previous and next ids for error navigation as
   * well as the last error for getLastMeasuredErrorDetail.
   */
  private final WebSocketMonitorRealtimeClusterJobErrorTimestampList clusterJobErrorTimestampList = new WebSocketMonitorRealtimeClusterJobErrorTimestampList();
  /**
   * While true, run sends the error list even when the list is empty, marked "initial". This gives
   * the client a starting message right after it subscribes.
   */
  private volatile boolean measuredErrorClusterListSendInitialInfo = true;

  // cluster members which are currently running; for all other cluster members
  // "numberOfConcurrentUsers" and "currentlyPendingSamples" are set to 0 when merging:
  private final HashSet<Long> runningClusterMemberSet = new HashSet<>();

  // OS time delta of each cluster member:
  private final HashMap<Long, Long> osDeltaTimeMap = new HashMap<>(); // clusterMemberId -> osDeltaTimeMillis


   // realtime samples from all measuringAgentClientThreads, one element per source:
  private final HashMap<Long, TestResultDeclaredStatistic> declaredStatisticMap = new HashMap<>();
  /**
   * Holds -1 until the first realtimeSummaryStatistic arrives and never changes after that. It
   * serves as the run loop period in milliseconds and as the granularity of the merged chart
   * samples.
   */
  private volatile long samplingGranularity = -1;
  /**
   * Keeps the latest summary per member; each new summary from that member overwrites it. run
   * merges these entries, and getClusterJobStatus copies them.
   */
  private final HashMap<Long, TestResultSummaryStatistic> summaryStatisticMap = new HashMap<>();
  /**
   * Each member's entry is replaced by an initial message and then extended by update messages.
   */
  private final HashMap<Long, TestResultMeasuredAndFailedSamples> measuredAndFailedSamplesMap = new HashMap<>();
  /**
   * Keeps only the latest overview per member; each new one replaces the previous.
   */
  private final HashMap<Long, TestResultOverviewStatistic> overviewStatisticMap = new HashMap<>();
  // the 1st map key holds the statisticId, the 2nd the clusterMemberId
  private final HashMap<Long, HashMap<Long, TestResultRealtimeSampleEventTimeSamples>> sampleEventTimeSamplesMap = new HashMap<>();
  /**
   * Filled with one entry per responding member after getTestResultAnnotations, and emptied by run
   * once the entries are merged.
   */
  private final HashMap<Long, TestResultAnnotations> testResultAnnotationsMap = new HashMap<>();
  /**
   * Buffers renumbered errors from all members until the next run iteration sends them. It is
   * cleared after each send.
   */
  private final ArrayList<TestResultMeasuredError> measuredErrorClusterList = new ArrayList<>();

  /**
   * Only stores references; no thread is started here. localTestjobId is the id sent with every
   * request to the member threads, while remoteClusterJobId identifies the cluster job in data
   * lookups and in outgoing messages. startMonitoring and start() must both be called before data
   * flows.
   */
  public WebSocketMonitorRealtimeMeasuringAgentClientList (ClusterControllerContext clusterControllerContext,
                                                           long userId,
                                                           long localTestjobId, // clusterJobId
                                                           long remoteClusterJobId,
                                                           MeasuringAgentClusterData measuringAgentClusterData,
                                                           HashMap<Long, Long> monitorClusterMembersMap,
                                                           LinkedBlockingDeque<JsonObject> jsonOutputQueue) {
    this.clusterControllerContext = clusterControllerContext;
    this.log = clusterControllerContext.getHttpdContext().getLogAdapter();
    this.userId = userId;
    this.localTestjobId = localTestjobId;
    this.remoteClusterJobId = remoteClusterJobId;
    this.measuringAgentClusterData = measuringAgentClusterData;
    // The caller's map is kept by reference, so later changes to it change which members count as
    // configured.
    this.monitorClusterMembersMap = monitorClusterMembersMap;
    this.jsonOutputQueue = jsonOutputQueue;
  }


  /**
   * Only raises the flag. run ends at its next loop check, which may be up to one
   * samplingGranularity later if it is sleeping. Member threads keep running until stopMonitoring
   * is called.
   */
  public void setTerminateThread() {
    this.terminateThread = true;
  }


  /**
   * Blocks the caller for at least 100 ms plus 10 ms per member, and at most about 15 seconds
   * beyond the start delays. Only threads that report started by then are kept; the others are
   * stopped, so later subscribe calls reach only the kept threads.
   */
  public void startMonitoring() throws InterruptedException {
    // create and start a measuringAgentClientThread for all cluster members:
    ArrayList<WebSocketMonitorRealtimeMeasuringAgentClientThread> startedThreadList = new ArrayList<>();
    MeasuringAgentClusterMemberData clusterMemberData;
    for (Map.Entry<Long, Long> entry : monitorClusterMembersMap.entrySet()) {
      long clusterMemberId = entry.getKey();
      long measuringAgentRemoteJobId = entry.getValue();
      // The member's host and port, read from the cluster data, name the thread and appear in log
      // messages.
      clusterMemberData = measuringAgentClusterData.getClusterMemberById(clusterMemberId);
      WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread = new WebSocketMonitorRealtimeMeasuringAgentClientThread(
        this.clusterControllerContext,
        this.userId,
        remoteClusterJobId,
        clusterMemberData,
        measuringAgentRemoteJobId,
        this);
      // The name is the caller's thread name followed by "-host:port", so each member thread can
      // be traced back to the thread that started it.
      measuringAgentClientThread.setName(Thread.currentThread().getName() + "-" + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort());
      // Daemon threads do not keep the JVM running on shutdown.
      measuringAgentClientThread.setDaemon(true);
      measuringAgentClientThread.start();
      startedThreadList.add(measuringAgentClientThread);
      // The 10 ms pause between thread starts spreads out the WebSocket connection attempts; with
      // 20 members it adds about 200 ms before the wait begins.
      Thread.currentThread().sleep(10); // wait a few ms
    }
    // wait up to 15s for all clients to report 'monitoring started':
    long startWaitTime = System.currentTimeMillis();
    int numMonitoringStartedThreads;
    // The do-while polls at least once. It stops when every started thread reports started, or
    // when 15000 ms have passed since startWaitTime. For example, if 2 of 3 threads are up after
    // 15 s, the loop exits and only those 2 are kept below.
    do {
      Thread.currentThread().sleep(100);
      numMonitoringStartedThreads = 0;
      for (WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread : startedThreadList) {
        if (measuringAgentClientThread.isMonitoringStarted()) {
          numMonitoringStartedThreads++;
        }
      }
    } while (numMonitoringStartedThreads != startedThreadList.size() && System.currentTimeMillis() <= startWaitTime + 15000);

    // add all started threads to the measuringAgentClientThreadList
    // and .setTerminate+interrupt all other threads:
    synchronized (measuringAgentClientThreadList) {
      // Filled under the list lock, so a concurrent reader sees the list either before or after
      // this step.
      for (WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread : startedThreadList) {
        if (measuringAgentClientThread.isMonitoringStarted()) {
          measuringAgentClientThreadList.add(measuringAgentClientThread);
        } else {
          // A thread that has not started is told to stop and is never added to the list. It
          // therefore receives no subscriptions, and getClusterJobStatus later reports its member
          // as "connection failed".
          measuringAgentClientThread.setTerminateThread();
          measuringAgentClientThread.interrupt();
          this.log.message(9, "Failed to start real time monitoring for " + measuringAgentClientThread.getClusterMemberData().getAgentHost() + ":" + measuringAgentClientThread.getClusterMemberData().getAgentPort() + " - WebSocket connection not established");
        }
      }
    }

  }


  /**
   * Signals every kept member thread without waiting for it to end. This object's own run loop is
   * not stopped here; setTerminateThread or an interrupt does that.
   */
  public void stopMonitoring() {
    synchronized (measuringAgentClientThreadList) {
      // terminate and interrupt all threads:
      for (WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread : measuringAgentClientThreadList) {
        measuringAgentClientThread.setTerminateThread();
        measuringAgentClientThread.interrupt();
      }
    }
  }


  /**
   * Each alive thread is asked in turn. An IOException from one member is logged and the loop
   * continues, so a single failing member does not block the others. No local flag is set: run
   * merges measuredAndFailedSamplesMap whenever it has entries.
   */
  public void subscribeMeasuredAndFailedSamples() {
    ArrayList<WebSocketMonitorRealtimeMeasuringAgentClientThread> healthyClusterMemberThreadList = getHealthyMonitoringClusterMemberThreadList();
    for (WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread : healthyClusterMemberThreadList) {
      try {
        // Members are always addressed with localTestjobId, not with their own remote job id.
        measuringAgentClientThread.subscribeMeasuredAndFailedSamples(this.localTestjobId);
      } catch (IOException iex) {
        long clusterMemberId = measuringAgentClientThread.getClusterMemberId();
        MeasuringAgentClusterMemberData clusterMemberData = measuringAgentClusterData.getClusterMemberById(clusterMemberId);
        this.log.message(9, "Failed to 'subscribe to measured and failed samples' on " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort() + ", remote test job id = " + measuringAgentClientThread.getMeasuringAgentRemoteJobId(), iex);
      }
    }
  }

  /**
   * Only the unsubscribe requests are sent; the stored per-member samples and run's initial-sent
   * state stay as they are.
   */
  public void unsubscribeMeasuredAndFailedSamples() {
    ArrayList<WebSocketMonitorRealtimeMeasuringAgentClientThread> healthyClusterMemberThreadList = getHealthyMonitoringClusterMemberThreadList();
    for (WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread : healthyClusterMemberThreadList) {
      try {
        measuringAgentClientThread.unsubscribeMeasuredAndFailedSamples(this.localTestjobId);
      } catch (IOException iex) {
        long clusterMemberId = measuringAgentClientThread.getClusterMemberId();
        MeasuringAgentClusterMemberData clusterMemberData = measuringAgentClusterData.getClusterMemberById(clusterMemberId);
        this.log.message(9, "Failed to 'unsubscribe from measured and failed samples' on " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort() + ", remote test job id = " + measuringAgentClientThread.getMeasuringAgentRemoteJobId(), iex);
      }
    }
  }

  /**
   * The flags are set inside the try, after a member accepted the request. If no thread is alive,
   * or every request throws, isSubscribeOverviewStatistic keeps its previous value.
   */
  public void subscribeOverviewStatistic() {
    ArrayList<WebSocketMonitorRealtimeMeasuringAgentClientThread> healthyClusterMemberThreadList = getHealthyMonitoringClusterMemberThreadList();
    for (WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread : healthyClusterMemberThreadList) {
      try {
        measuringAgentClientThread.subscribeOverviewStatistic(this.localTestjobId);
        this.isSubscribeOverviewStatistic = true;
        // Makes the next overview message include samplingGranularity and the declared statistics
        // again.
        this.overviewStatisticSendInitialInfo = true;
      } catch (IOException iex) {
        long clusterMemberId = measuringAgentClientThread.getClusterMemberId();
        MeasuringAgentClusterMemberData clusterMemberData = measuringAgentClusterData.getClusterMemberById(clusterMemberId);
        this.log.message(9, "Failed to 'subscribe to overview statistic' on " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort() + ", remote test job id = " + measuringAgentClientThread.getMeasuringAgentRemoteJobId(), iex);
      }
    }
  }

  /**
   * The flag is cleared before the members are told, so run stops merging overview data right
   * away, even while unsubscribe requests are still pending.
   */
  public void unsubscribeOverviewStatistic() {
    this.isSubscribeOverviewStatistic = false;
    ArrayList<WebSocketMonitorRealtimeMeasuringAgentClientThread> healthyClusterMemberThreadList = getHealthyMonitoringClusterMemberThreadList();
    for (WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread : healthyClusterMemberThreadList) {
      try {
        measuringAgentClientThread.unsubscribeOverviewStatistic(this.localTestjobId);
      } catch (IOException iex) {
        long clusterMemberId = measuringAgentClientThread.getClusterMemberId();
        MeasuringAgentClusterMemberData clusterMemberData = measuringAgentClusterData.getClusterMemberById(clusterMemberId);
        this.log.message(9, "Failed to 'unsubscribe from overview statistic' on " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort() + ", remote test job id = " + measuringAgentClientThread.getMeasuringAgentRemoteJobId(), iex);
      }
    }
  }

  /**
   * The local chart state is set up after the requests are sent, whether or not they succeeded. So
   * the id is subscribed here even when every member failed, and run then logs each loop that no
   * data exists for it.
   */
  public void subscribeRealtimeStatistic(long statisticId) {
    ArrayList<WebSocketMonitorRealtimeMeasuringAgentClientThread> healthyClusterMemberThreadList = getHealthyMonitoringClusterMemberThreadList();
    for (WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread : healthyClusterMemberThreadList) {
      try {
        measuringAgentClientThread.subscribeRealtimeStatistic(this.localTestjobId, statisticId);
      } catch (IOException iex) {
        long clusterMemberId = measuringAgentClientThread.getClusterMemberId();
        MeasuringAgentClusterMemberData clusterMemberData = measuringAgentClusterData.getClusterMemberById(clusterMemberId);
        this.log.message(9, "Failed to 'subscribe to realtime statistic id = " + statisticId + "' on " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort() + ", remote test job id = " + measuringAgentClientThread.getMeasuringAgentRemoteJobId(), iex);
      }
    }
    // Set only after the subscription was sent to the members; the initial-info flag forces the
    // next send for this id to carry the full sample list, and is set before the id is added, so
    // the run loop never finds a subscribed id without it.
    synchronized (sampleEventTimeChartsSendInitialInfoMap) {
      sampleEventTimeChartsSendInitialInfoMap.put(statisticId, true);
    }
    synchronized (subscribeSampleEventTimeChartsSet) {
      subscribeSampleEventTimeChartsSet.add(statisticId);
    }
  }

  /**
   * Removes the id from the subscribed set, then drops every member's stored samples for it, so a
   * later subscription rebuilds from fresh initial messages. The initial-info entry stays in its
   * map and is set to true again on the next subscribe.
   */
  public void unsubscribeRealtimeStatistic(long statisticId) {
    ArrayList<WebSocketMonitorRealtimeMeasuringAgentClientThread> healthyClusterMemberThreadList = getHealthyMonitoringClusterMemberThreadList();
    for (WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread : healthyClusterMemberThreadList) {
      try {
        measuringAgentClientThread.unsubscribeRealtimeStatistic(this.localTestjobId, statisticId);
      } catch (IOException iex) {
        long clusterMemberId = measuringAgentClientThread.getClusterMemberId();
        MeasuringAgentClusterMemberData clusterMemberData = measuringAgentClusterData.getClusterMemberById(clusterMemberId);
        this.log.message(9, "Failed to 'unsubscribe from realtime statistic id = " + statisticId + "' on " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort() + ", remote test job id = " + measuringAgentClientThread.getMeasuringAgentRemoteJobId(), iex);
      }
    }
    synchronized (subscribeSampleEventTimeChartsSet) {
      subscribeSampleEventTimeChartsSet.remove(statisticId);
    }
    synchronized (sampleEventTimeSamplesMap) {
      // Removes the per-member samples of this statistic for all members at once.
      sampleEventTimeSamplesMap.remove(statisticId);
    }
  }


  /**
   * Local state is reset before any member is asked. Errors that arrive in response are then
   * numbered from 1 and land in a cleared index, and the next send is marked initial.
   */
  public void subscribeAllMeasuredErrorList() {
    this.isSubscribeAllMeasuredErrorList = true;
    this.subscribeAllMeasuredErrorIdCounter.set(1);
    this.clusterJobErrorTimestampList.clear();
    this.measuredErrorClusterListSendInitialInfo = true;
    ArrayList<WebSocketMonitorRealtimeMeasuringAgentClientThread> healthyClusterMemberThreadList = getHealthyMonitoringClusterMemberThreadList();
    for (WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread : healthyClusterMemberThreadList) {
      try {
        measuringAgentClientThread.subscribeAllMeasuredErrorList(this.localTestjobId);
      } catch (IOException iex) {
        long clusterMemberId = measuringAgentClientThread.getClusterMemberId();
        MeasuringAgentClusterMemberData clusterMemberData = measuringAgentClusterData.getClusterMemberById(clusterMemberId);
        this.log.message(9, "Failed to 'subscribe to all measured error list' on " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort() + ", remote test job id = " + measuringAgentClientThread.getMeasuringAgentRemoteJobId(), iex);
      }
    }
  }

  /**
   * Members are told first; only then are the flag, the buffer and the timestamp index cleared.
   * Errors that arrive before the clear are buffered and then dropped with it.
   */
  public void unsubscribeAllMeasuredErrorList() {
    ArrayList<WebSocketMonitorRealtimeMeasuringAgentClientThread> healthyClusterMemberThreadList = getHealthyMonitoringClusterMemberThreadList();
    for (WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread : healthyClusterMemberThreadList) {
      try {
        measuringAgentClientThread.unsubscribeAllMeasuredErrorList(this.localTestjobId);
      } catch (IOException iex) {
        long clusterMemberId = measuringAgentClientThread.getClusterMemberId();
        MeasuringAgentClusterMemberData clusterMemberData = measuringAgentClusterData.getClusterMemberById(clusterMemberId);
        this.log.message(9, "Failed to 'unsubscribe from all measured error list' on " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort() + ", remote test job id = " + measuringAgentClientThread.getMeasuringAgentRemoteJobId(), iex);
      }
    }
    this.isSubscribeAllMeasuredErrorList = false;
    synchronized (measuredErrorClusterList) {
      this.measuredErrorClusterList.clear();
    }
    this.clusterJobErrorTimestampList.clear();
  }


  /**
   * Finds the alive thread of the given member and asks it for the detail of the member's original
   * error id, passing along the cluster error id. The answer comes back asynchronously as a
   * "measuredErrorDetail" section in onReceiveClusterMemberRealtimeData. If no alive thread
   * matches, only a log line is written.
   */
  public void getMeasuredErrorDetail(long clusterJobErrorId,
                                     long clusterMemberId,
                                     long originalUniqueErrorId) {
    ArrayList<WebSocketMonitorRealtimeMeasuringAgentClientThread> healthyClusterMemberThreadList = getHealthyMonitoringClusterMemberThreadList();
    boolean clusterMemberFound = false;
    for (WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread : healthyClusterMemberThreadList) {
      // Only the thread whose member id matches is used.
      if (measuringAgentClientThread.getClusterMemberId() != clusterMemberId) {
        continue;
      }
      clusterMemberFound = true;
      try {
        measuringAgentClientThread.getMeasuredErrorDetail(this.localTestjobId, clusterJobErrorId, originalUniqueErrorId);
      } catch (IOException iex) {
        MeasuringAgentClusterMemberData clusterMemberData = measuringAgentClusterData.getClusterMemberById(clusterMemberId);
        this.log.message(9, "Failed to 'getMeasuredErrorDetail' on " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort() + ", remote test job id = " + measuringAgentClientThread.getMeasuringAgentRemoteJobId(), iex);
      }
      // Stops after the first match, whether or not the request succeeded.
      break;
    }
    if (!clusterMemberFound) {
      this.log.message(9, "Failed to 'getMeasuredErrorDetail' - invalid clusterMemberId = " + clusterMemberId);
    }
  }


  /**
   * Requests the detail of the newest entry in the timestamp index. The three ids come from the
   * renumbering in onReceiveClusterMemberRealtimeData, so the request reaches the right member
   * with that member's own error id.
   */
  public void getLastMeasuredErrorDetail() {
    WebSocketMonitorRealtimeClusterJobErrorTimestampElement lastClusterJobErrorElement =
      this.clusterJobErrorTimestampList.getLastClusterJobErrorElement();
    long clusterMemberId = lastClusterJobErrorElement.getClusterMemberId();
    long clusterJobErrorId = lastClusterJobErrorElement.getClusterJobErrorId();
    long originalUniqueErrorId = lastClusterJobErrorElement.getOriginalUniqueErrorId();
    ArrayList<WebSocketMonitorRealtimeMeasuringAgentClientThread> healthyClusterMemberThreadList = getHealthyMonitoringClusterMemberThreadList();
    boolean clusterMemberFound = false;
    for (WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread : healthyClusterMemberThreadList) {
      if (measuringAgentClientThread.getClusterMemberId() != clusterMemberId) {
        continue;
      }
      clusterMemberFound = true;
      try {
        measuringAgentClientThread.getMeasuredErrorDetail(this.localTestjobId, clusterJobErrorId, originalUniqueErrorId);
      } catch (IOException iex) {
        MeasuringAgentClusterMemberData clusterMemberData = measuringAgentClusterData.getClusterMemberById(clusterMemberId);
        this.log.message(9, "Failed to 'getLastMeasuredErrorDetail' on " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort() + ", remote test job id = " + measuringAgentClientThread.getMeasuringAgentRemoteJobId(), iex);
      }
      break;
    }
    if (!clusterMemberFound) {
      this.log.message(9, "Failed to 'getMeasuredErrorDetail' - invalid clusterMemberId = " + clusterMemberId);
    }
  }

  /**
   * Asks every alive member for its annotations. Their replies arrive in
   * onReceiveClusterMemberRealtimeData and are merged by run five seconds after this call.
   */
  public void getTestResultAnnotations() {
    ArrayList<WebSocketMonitorRealtimeMeasuringAgentClientThread> healthyClusterMemberThreadList = getHealthyMonitoringClusterMemberThreadList();
    for (WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread : healthyClusterMemberThreadList) {
      try {
        measuringAgentClientThread.getTestResultAnnotations(this.localTestjobId);
      } catch (IOException iex) {
        long clusterMemberId = measuringAgentClientThread.getClusterMemberId();
        MeasuringAgentClusterMemberData clusterMemberData = measuringAgentClusterData.getClusterMemberById(clusterMemberId);
        this.log.message(9, "Failed to 'get test result annotations' from " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort() + ", remote test job id = " + measuringAgentClientThread.getMeasuringAgentRemoteJobId(), iex);
      }
    }
    // Set after the loop even if every request failed. run then waits until the five seconds have
    // passed and at least one reply is stored.
    this.getTestResultAnnotationsCalledTimestamp = System.currentTimeMillis();
  }


  /**
   * Builds a status snapshot of the cluster job and of each member, then queues it at once rather
   * than waiting for the run loop. It reads testjob properties from disk, which can throw
   * IOException, and putFirst can throw InterruptedException while waiting for space.
   */
  public void getClusterJobStatus() throws IOException, InterruptedException {
    // [1] build a TestjobProperties of the cluster itself:
    JsonObject clusterJobStatusObject = new JsonObject();
    clusterJobStatusObject.add("localTestjobId", this.localTestjobId);
    clusterJobStatusObject.add("remoteTestjobId", this.remoteClusterJobId);
    clusterJobStatusObject.add("timestamp", System.currentTimeMillis());

    // The cluster job's own testjob properties are loaded through ClusterControllerDataLib using
    // the user and the remote cluster job id.
    TestjobProperties clusterJobTestjobProperties = ClusterControllerDataLib.getClusterJobTestjobProperties(this.clusterControllerContext, this.userId, this.remoteClusterJobId);
    clusterJobStatusObject.add("clusterJobTestjobProperties", clusterJobTestjobProperties.getAsJsonObject());

    // [2] state of all cluster members:
    JsonArray clusterMemberStatusArray = new JsonArray();
    // add all available testjob properties of the cluster members, as read from file
    for (MeasuringAgentClusterMemberData clusterMemberData : measuringAgentClusterData.getClusterMemberList()) {
      // A member appears in clusterMemberStatusArray only if both its directory and its properties
      // file exist; otherwise it is left out without any entry.
      File clusterMemberDir = ClusterControllerDataLib.getClusterMemberDirectory(clusterControllerContext, this.userId, this.remoteClusterJobId, clusterMemberData.getClusterMemberId());
      if (clusterMemberDir.exists()) {
        TestjobProperties clusterMemberTestjobProperties = new TestjobProperties(clusterMemberDir);
        if (clusterMemberTestjobProperties.fileExists()) {
          JsonObject o = new JsonObject();
          o.add("clusterMemberId", clusterMemberData.getClusterMemberId());
          o.add("testjobProperties", clusterMemberTestjobProperties.getAsJsonObject());

          // ask associated currently running thread for current connection state:
          WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread = null;
          synchronized (this.measuringAgentClientThreadList) {
            for (WebSocketMonitorRealtimeMeasuringAgentClientThread clientThread : this.measuringAgentClientThreadList) {
              if (clientThread.getClusterMemberId() == clusterMemberData.getClusterMemberId()) {
                measuringAgentClientThread = clientThread;
                break;
              }
            }
          }
          // Three states are reported. A member with no kept thread failed during startMonitoring
          // and shows "connection failed". A kept thread that has ended shows "not connected". An
          // alive thread shows "connected" plus the member's latest summary statistic, if one has
          // been received.
          if (measuringAgentClientThread == null) {
            o.add("monitoring", "connection failed");
            o.add("hasSummaryStatistic", false);
          } else if (!measuringAgentClientThread.isAlive()) {
            o.add("monitoring", "not connected");
            o.add("hasSummaryStatistic", false);
          } else {
            o.add("monitoring", "connected");
            // copy latest available summaryStatistic
            synchronized (summaryStatisticMap) {
              if (summaryStatisticMap.containsKey(clusterMemberData.getClusterMemberId())) {
                o.add("hasSummaryStatistic", true);
                // This summary carries the local receipt time set in
                // onReceiveClusterMemberRealtimeData, not a time from the member.
                o.add("summaryStatistic", summaryStatisticMap.get(clusterMemberData.getClusterMemberId()).toJsonObject(true));
              } else {
                o.add("hasSummaryStatistic", false);
              }
            }
          }
          clusterMemberStatusArray.add(o);
        }
      }
    }
    clusterJobStatusObject.add("clusterMemberStatusArray", clusterMemberStatusArray);

    // create data object:
    JsonObject realtimeStatisticObject = new JsonObject();
    realtimeStatisticObject.add("clusterJobStatus", clusterJobStatusObject);

    // add to output queue:
    JsonObject pushDataObject = new JsonObject();
    pushDataObject.add("realtimeStatistic", realtimeStatisticObject);
    this.jsonOutputQueue.putFirst(pushDataObject);
  }


  /**
   * Returns a copy made under the lock. Callers can then iterate and send network requests without
   * holding the lock. "Healthy" here means only that the thread is alive.
   */
  private ArrayList<WebSocketMonitorRealtimeMeasuringAgentClientThread> getHealthyMonitoringClusterMemberThreadList() {
    ArrayList<WebSocketMonitorRealtimeMeasuringAgentClientThread> healthyClusterMemberThreadList = new ArrayList<>();
    synchronized (measuringAgentClientThreadList) {
      for (WebSocketMonitorRealtimeMeasuringAgentClientThread measuringAgentClientThread : measuringAgentClientThreadList) {
        if (measuringAgentClientThread.isAlive()) {
          healthyClusterMemberThreadList.add(measuringAgentClientThread);
        }
      }
    }
    return healthyClusterMemberThreadList;
  }


  /**
   * Called by the member threads, so it runs concurrently with run and with other members' calls.
   * A message may carry several sections; each is checked and handled in the fixed order below.
   * Any exception, such as a missing field or a wrong JSON type, is logged, and the remaining
   * sections of that message are skipped.
   */
  public void onReceiveClusterMemberRealtimeData(JsonObject receivedObject) {
    JsonObject clusterMemberContext = receivedObject.get("clusterMemberContext").asObject();
    // A missing id yields -1, and data is then stored under key -1.
    long clusterMemberId = clusterMemberContext.getLong("clusterMemberId", -1);
    clusterMemberContext.getLong("measuringAgentRemoteJobId", -1);

    try {
      // Stores the member's OS time delta, or -1 if deltaTimeMillis is missing. Only
      // getClusterMemberOsDeltaTime reads this map.
      if (receivedObject.names().contains("osDeltaTime")) {
        synchronized (this.osDeltaTimeMap) {
          JsonObject osDeltaTimeObject = receivedObject.get("osDeltaTime").asObject();
          long clusterMemberDeltaTime = osDeltaTimeObject.getLong("deltaTimeMillis", -1);
          this.osDeltaTimeMap.put(clusterMemberId, clusterMemberDeltaTime);
        }
      }

      if (receivedObject.names().contains("jobStateChanged")) {
        // remember which cluster members are currently running in order to set "numberOfConcurrentUsers" and "currentlyPendingSamples" to 0 in the data merge function
        // for all other cluster members; otherwise these fields remain on their previously received states
        synchronized (this.runningClusterMemberSet) {
          JsonObject clientJobStateObject = receivedObject.get("jobStateChanged").asObject();
          String clusterMemberJobState = clientJobStateObject.getString("jobState", "");
          // Any state other than "currentlyRunning", including a missing jobState (read as ""),
          // removes the member from the running set.
          if (clusterMemberJobState.compareTo("currentlyRunning") == 0) {
            this.runningClusterMemberSet.add(clusterMemberId);
          } else {
            this.runningClusterMemberSet.remove(clusterMemberId);
          }
        }
      }

      // The first member to declare a statisticId wins. Later declarations of the same id are
      // neither stored nor forwarded, so the client sees each id once.
      if (receivedObject.names().contains("addDeclaredStatistic")) {
        JsonObject addDeclaredStatisticObject = receivedObject.get("addDeclaredStatistic").asObject();
        TestResultDeclaredStatistic declaredStatistic = new TestResultDeclaredStatistic(addDeclaredStatisticObject, true);
        synchronized (this.declaredStatisticMap) {
          if (!this.declaredStatisticMap.containsKey(declaredStatistic.getStatisticId())) {
            this.declaredStatisticMap.put(declaredStatistic.getStatisticId(), declaredStatistic);
            // A new declaration forces the next overview message to resend the full declared list.
            this.overviewStatisticSendInitialInfo = true;

            // forward to client
            JsonObject clusterRealtimeStatistic = new JsonObject();
            // set replaces the member's remoteTestjobId with the cluster job id before the object
            // is forwarded, so the client sees the cluster job.
            addDeclaredStatisticObject.set("remoteTestjobId", this.remoteClusterJobId);
            clusterRealtimeStatistic.add("addDeclaredStatistic", addDeclaredStatisticObject);
            JsonObject pushDataObject = new JsonObject();
            pushDataObject.add("realtimeStatistic", clusterRealtimeStatistic);
            this.jsonOutputQueue.putFirst(pushDataObject);
          }
        }
      }

      if (receivedObject.names().contains("realtimeSummaryStatistic")) {
        JsonObject realtimeSummaryStatisticObject = receivedObject.get("realtimeSummaryStatistic").asObject();
        TestResultSummaryStatistic testResultSummaryStatistic = new TestResultSummaryStatistic(realtimeSummaryStatisticObject, true);
        // The first summary received fixes the granularity for good. Later members with a
        // different granularity still have their summaries stored, but run keeps the first value
        // as its period.
        if (this.samplingGranularity == -1) {
          // the first received samplingGranularity is used for all cluster members
          this.samplingGranularity = testResultSummaryStatistic.getSamplingGranularity();
          this.log.message(7, "Sampling granularity set to " + this.samplingGranularity + " ms");
        }
        synchronized (this.summaryStatisticMap) {
          // The stored summary is stamped with the local receipt time, replacing whatever
          // timestamp it carried.
          testResultSummaryStatistic.setTimeStamp(System.currentTimeMillis());
          this.summaryStatisticMap.put(clusterMemberId, testResultSummaryStatistic);
        }
      }


      // measured-and-failed-samples are received from the MeasuringAgentClientThread-s as follows:
      //     initial: samplingGranularity, totalPassedSamples, totalFailedSamples and array of ALL available mergedSamples
      // or
      //     update:  one merged sample, according totalPassedSamples and totalFailedSamples
      if (receivedObject.names().contains("measuredAndFailedSamples")) {
        JsonObject measuredAndFailedSamples = receivedObject.get("measuredAndFailedSamples").asObject();
        boolean initial = measuredAndFailedSamples.getBoolean("initial", false);

        // An initial message replaces the member's whole entry. Totals and granularity default to
        // -1 when missing.
        if (initial) {
          // data from one measuringAgent
          long totalPassedSamples = measuredAndFailedSamples.getLong("totalPassedSamples", -1);
          long totalFailedSamples = measuredAndFailedSamples.getLong("totalFailedSamples", -1);
          long samplingGranularity = measuredAndFailedSamples.getLong("samplingGranularity", -1);
          JsonArray mergedSamplesArray = measuredAndFailedSamples.get("mergedSamplesArray").asArray();
          ArrayList<MergedMeasuredAndFailedSample> mergedMeasuredAndFailedSampleList = new ArrayList<>();
          for (JsonValue jsonValue : mergedSamplesArray) {
            JsonObject o = jsonValue.asObject();
            MergedMeasuredAndFailedSample mergedMeasuredAndFailedSample = new MergedMeasuredAndFailedSample(o, true);
            mergedMeasuredAndFailedSampleList.add(mergedMeasuredAndFailedSample);
          }
          TestResultMeasuredAndFailedSamples testResultMeasuredAndFailedSamples = new TestResultMeasuredAndFailedSamples(
            samplingGranularity,
            totalPassedSamples,
            totalFailedSamples,
            mergedMeasuredAndFailedSampleList,
            null
          );
          synchronized (this.measuredAndFailedSamplesMap) {
            this.measuredAndFailedSamplesMap.put(clusterMemberId, testResultMeasuredAndFailedSamples);
          }
        } else {
          // realtime-update: data received as single mergedSample
          long totalPassedSamples = measuredAndFailedSamples.getLong("totalPassedSamples", -1);
          long totalFailedSamples = measuredAndFailedSamples.getLong("totalFailedSamples", -1);
          JsonObject o = measuredAndFailedSamples.get("mergedSample").asObject();
          MergedMeasuredAndFailedSample mergedMeasuredAndFailedSample = new MergedMeasuredAndFailedSample(o, true);
          synchronized (this.measuredAndFailedSamplesMap) {
            // The update is appended to the entry created by this member's initial message.
            TestResultMeasuredAndFailedSamples testResultMeasuredAndFailedSamples = this.measuredAndFailedSamplesMap.get(clusterMemberId);
            testResultMeasuredAndFailedSamples.addClusterMemberRealtimeSample(totalPassedSamples, totalFailedSamples, mergedMeasuredAndFailedSample);
          }
        }
      }


      if (receivedObject.names().contains("overviewStatistic")) {
        JsonObject overviewStatisticObject = receivedObject.get("overviewStatistic").asObject();
        JsonObject dataObject = overviewStatisticObject.get("data").asObject();
        // Only the "data" object of the section is parsed; the previous overview of the member is
        // replaced.
        TestResultOverviewStatistic testResultOverviewStatistic = new TestResultOverviewStatistic(dataObject, true);
        synchronized (this.overviewStatisticMap) {
          this.overviewStatisticMap.put(clusterMemberId, testResultOverviewStatistic);
        }
      }


      // An initial chart message creates the per-statistic map for the first member that reports
      // and replaces that member's sample list for the statistic.
      if (receivedObject.names().contains("realtimeStatisticNSETSInitial")) {
        JsonObject realtimeStatisticNSETSInitial = receivedObject.get("realtimeStatisticNSETSInitial").asObject();
        long statisticId = realtimeStatisticNSETSInitial.getLong("statisticId", -1);
        JsonArray samplesArray = realtimeStatisticNSETSInitial.get("samplesArray").asArray();
        ArrayList<MergedAverageLongValue> mergedAverageLongValueList = new ArrayList<>(samplesArray.size());
        for (JsonValue jsonValue : samplesArray) {
          JsonObject o = jsonValue.asObject();
          MergedAverageLongValue mergedAverageLongValue = new MergedAverageLongValue(o, true);
          mergedAverageLongValueList.add(mergedAverageLongValue);
        }
        // uses the samplingGranularity taken from the first received summary statistic
        TestResultRealtimeSampleEventTimeSamples clusterMemberSamples = new TestResultRealtimeSampleEventTimeSamples(statisticId, samplingGranularity, mergedAverageLongValueList);
        synchronized (sampleEventTimeSamplesMap) {
          if (!sampleEventTimeSamplesMap.containsKey(statisticId)) {
            sampleEventTimeSamplesMap.put(statisticId, new HashMap<>());
          }
          HashMap<Long, TestResultRealtimeSampleEventTimeSamples> clusterMemberMap = sampleEventTimeSamplesMap.get(statisticId);
          clusterMemberMap.put(clusterMemberId, clusterMemberSamples);
        }
      }


      // An update is appended to the member's list for the statistic. If no initial message has
      // arrived for either the statistic or the member, the update is logged and dropped.
      if (receivedObject.names().contains("realtimeStatisticNSETSUpdate")) {
        JsonObject realtimeStatisticNSETSUpdate = receivedObject.get("realtimeStatisticNSETSUpdate").asObject();
        long statisticId = realtimeStatisticNSETSUpdate.getLong("statisticId", -1);
        JsonObject sampleObject = realtimeStatisticNSETSUpdate.get("sample").asObject();
        MergedAverageLongValue newMergedSample = new MergedAverageLongValue(sampleObject, true);
        synchronized (sampleEventTimeSamplesMap) {
          HashMap<Long, TestResultRealtimeSampleEventTimeSamples> clusterMemberMap = sampleEventTimeSamplesMap.get(statisticId);
          if (clusterMemberMap == null) {
            this.log.message(9, "Failed to update 'sample-event-time-chart' statistics for statisticId = " + statisticId + " | sampleEventTimeSamplesMap contains no corresponding key for statisticId");
          } else {
            TestResultRealtimeSampleEventTimeSamples clusterMemberSampleEventTimeSamples = clusterMemberMap.get(clusterMemberId);
            if (clusterMemberSampleEventTimeSamples == null) {
              this.log.message(9, "Failed to update 'sample-event-time-chart' statistics for statisticId = " + statisticId + ", clusterMemberId = " + clusterMemberId + "| clusterMemberMap contains no corresponding key for clusterMemberId");
            } else {
              clusterMemberSampleEventTimeSamples.addClusterMemberRealtimeSample(newMergedSample);
            }
          }
        }
      }


      // Each error is renumbered into the cluster-wide sequence and indexed by timestamp. For
      // example, with the counter at 1, if members A and B each send their error 1 in that order,
      // A's error becomes 1 and B's becomes 2. The index then holds (1, A, 1) and (2, B, 1), so
      // detail requests reach the right member with its own id.
      if (receivedObject.names().contains("allMeasuredErrorListIncrementalUpdate")) {
        JsonObject allMeasuredErrorListIncrementalUpdate = receivedObject.get("allMeasuredErrorListIncrementalUpdate").asObject();
        JsonArray measuredErrorArray = allMeasuredErrorListIncrementalUpdate.get("measuredErrorArray").asArray();
        ArrayList<TestResultMeasuredError> measuredErrorList = new ArrayList<>(measuredErrorArray.size());
        for (JsonValue jsonValue : measuredErrorArray) {
          JsonObject measuredErrorObject = jsonValue.asObject();
          TestResultMeasuredError testResultMeasuredError = new TestResultMeasuredError(measuredErrorObject, true);
          // The member's own id is saved before setUniqueErrorId overwrites it; the index needs it
          // for later detail requests.
          long originalUniqueErrorId = testResultMeasuredError.getUniqueErrorId();
          // each clusterNode holds its own error ids, which are unique in its own context only:
          testResultMeasuredError.setClusterMemberId(clusterMemberId);
          testResultMeasuredError.setUniqueErrorId(this.subscribeAllMeasuredErrorIdCounter.getAndIncrement());
          measuredErrorList.add(testResultMeasuredError);
          // ...and add this (globally unique) error to the clusterJobErrorTimestampList for later navigation forward and backward
          this.clusterJobErrorTimestampList.add(new WebSocketMonitorRealtimeClusterJobErrorTimestampElement(testResultMeasuredError.getUniqueErrorId(), testResultMeasuredError.getTimestamp(), clusterMemberId, originalUniqueErrorId));
        }
        // The index is re-sorted after each batch, so first, previous and next navigation follows
        // timestamps across members.
        this.clusterJobErrorTimestampList.sort();
        synchronized (this.measuredErrorClusterList) {
          // the updates are NOT immediately forwarded to the client, just collected in a buffer:
          // purpose here is to store errors from multiple clusterMembers within a common list,
          // when threadLoop detects new list data, the list is then sorted by timestamps and then forwarded to client
          measuredErrorClusterList.addAll(measuredErrorList);
        }
      }


      // This is the reply to a detail request. clusterJobErrorId is read from the top level of the
      // received object, not from the detail itself. The detail's ids are then rewritten for the
      // client, and it is sent immediately rather than buffered.
      if (receivedObject.names().contains("measuredErrorDetail")) {
        long clusterJobErrorId = receivedObject.getLong("clusterJobErrorId", -1);
        JsonObject measuredErrorDetailObject = receivedObject.get("measuredErrorDetail").asObject();

        measuredErrorDetailObject.set("lID", this.localTestjobId);
        measuredErrorDetailObject.set("rID", this.remoteClusterJobId);
        // The member's eID is copied into oeID before the next line overwrites eID with the
        // cluster id; reversing these two lines would lose the member's id.
        measuredErrorDetailObject.set("oeID", measuredErrorDetailObject.get("eID"));
        measuredErrorDetailObject.set("eID", clusterJobErrorId);
        measuredErrorDetailObject.set("cmId", clusterMemberId);
        // feID, peID and neID come from the sorted index and let the client step to the first,
        // previous and next error across all members.
        measuredErrorDetailObject.set("feID", this.clusterJobErrorTimestampList.getFirstClusterJobErrorId());
        measuredErrorDetailObject.set("peID", this.clusterJobErrorTimestampList.getPreviousClusterJobErrorId(clusterJobErrorId));
        measuredErrorDetailObject.set("neID", this.clusterJobErrorTimestampList.getNextClusterJobErrorId(clusterJobErrorId));

        JsonObject responseObject = new JsonObject();
        responseObject.add("measuredErrorDetail", measuredErrorDetailObject);

        JsonObject pushDataObject = new JsonObject();
        pushDataObject.add("realtimeStatistic", responseObject);
        jsonOutputQueue.putFirst(pushDataObject);
      }


      // Stores one annotations object per member, replacing any earlier one. run merges them once
      // the five-second wait after the request has passed.
      if (receivedObject.names().contains("testResultAnnotations")) {
        JsonObject testResultAnnotationsObject = receivedObject.get("testResultAnnotations").asObject();
        TestResultAnnotations testResultAnnotations = new TestResultAnnotations(testResultAnnotationsObject);
        synchronized (testResultAnnotationsMap) {
          testResultAnnotationsMap.put(clusterMemberId, testResultAnnotations);
        }
      }

    } catch (Exception ex) {
      // Catches every exception from the whole message, so one malformed message never stops the
      // calling member thread.
      this.log.message(9, "Internal error when merging cluster member data", ex);
    }
  }


  /**
   * Returns 0 for a member that has not sent its delta yet. A stored -1, from a message without
   * deltaTimeMillis, is returned unchanged.
   */
  private long getClusterMemberOsDeltaTime(long clusterMemberId) {
    synchronized (this.osDeltaTimeMap) {
      if (!this.osDeltaTimeMap.containsKey(clusterMemberId)) {
        // information from this clusterMember not received yet
        return 0;
      } else {
        return this.osDeltaTimeMap.get(clusterMemberId);
      }
    }
  }

  @Override
  public void run() {
    this.log.message(7, "Thread started");
    // The nanoTime right after the previous sleep, or -1 before the first timed iteration.
    long lastThreadLoopNanoTime = -1;
    try {

      // These locals live across iterations and track what was already sent. They are reset only
      // when the thread is restarted, not by a new subscription.
      TestResultSummaryStatistic lastSentSummaryStatistic = null;
      boolean initialMeasuredAndFailedSamplesSent = false;
      // The timestamp of the newest measured-and-failed sample already covered by a message.
      long lastMeasuredAndFailedSamplesSentTimestamp = -1;
      // The timestamp of the newest chart sample already covered, per statistic id.
      HashMap<Long, Long> lastSampleEventTimeSamplesSentTimestampMap = new HashMap<>();

      // The loop ends on the interrupt flag, on terminateThread, or on an InterruptedException
      // thrown by sleep or putFirst.
      while (!Thread.currentThread().isInterrupted()) {
        // if an interrupt (or terminateThread) occurs e.g. if the client terminates his request
        // sleep() throws an interrupt, then the thread closes
        if (this.terminateThread) {
          return;
        }

        // Polls every 500 ms until a summary statistic sets the granularity.
        if (this.samplingGranularity == -1) {
          // wait until the first summary statistic has been received
          Thread.currentThread().sleep(500);
          continue;
        }

        // determine sleep time of next interval to be adjusted to "samplingGranularity"
        long sleepTime = samplingGranularity;
        // Subtracts the work time of the previous iteration so that iterations start about one
        // granularity apart. For example, with granularity 1000 ms and 120 ms of work since the
        // last wake-up, the thread sleeps 880 ms. If the work took longer than the granularity, it
        // does not sleep at all.
        if (lastThreadLoopNanoTime != -1) {
          long deltaMillis = (System.nanoTime() - lastThreadLoopNanoTime) / 1000000;
          sleepTime = samplingGranularity - deltaMillis;
        }
        if (sleepTime > 0) {
          Thread.currentThread().sleep(sleepTime);
        }
        // Taken right after the sleep, so the next delta measures only the merge-and-send work.
        lastThreadLoopNanoTime = System.nanoTime();

        // A fresh cluster summary is built every iteration, so nothing carries over except the
        // stored member data.
        TestResultSummaryStatistic clusterSummaryStatistic = new TestResultSummaryStatistic(
          this.localTestjobId,
          this.remoteClusterJobId,
          this.samplingGranularity
        );

        // The lock order is summaryStatisticMap, then runningClusterMemberSet; the overview merge
        // nests overviewStatisticMap and runningClusterMemberSet in the same order.
        // onReceiveClusterMemberRealtimeData takes these locks one at a time.
        synchronized (this.summaryStatisticMap) {
          // the CPU percent of the cluster is the average over all running cluster members
          int sumCpuPercent = 0;
          int numCpuPercent = 0;
          for (Map.Entry<Long, TestResultSummaryStatistic> entry : this.summaryStatisticMap.entrySet()) {
            long clusterMemberId = entry.getKey();
            TestResultSummaryStatistic clusterMemberSummaryStatistic = entry.getValue();
            synchronized (this.runningClusterMemberSet) {
              // The stored member statistic is zeroed in place and stays zeroed until that member
              // sends a new summary.
              if (!this.runningClusterMemberSet.contains(clusterMemberId)) {
                // cluster member not running: no concurrent users and no pending samples
                clusterMemberSummaryStatistic.setNumberOfConcurrentUsers(0);
                clusterMemberSummaryStatistic.setCurrentlyPendingSamples(0);
              } else {
                // cluster member is still running:
                if (clusterMemberSummaryStatistic.getOsCpuLoadPercent() >= 0) {
                  sumCpuPercent += clusterMemberSummaryStatistic.getOsCpuLoadPercent();
                  numCpuPercent++;
                }
              }
            }
          }
          // All stored members are merged, including stopped ones, whose users and pending samples
          // were just zeroed.
          for (TestResultSummaryStatistic memberSummaryStatistic : this.summaryStatisticMap.values()) {
            clusterSummaryStatistic.mergeClusterMemberData(memberSummaryStatistic);
          }
          if (numCpuPercent == 0) {
            // if no measuring-agent currently sends data, a cpu percentage of -1 is indicated:
            clusterSummaryStatistic.setOsCpuLoadPercent(-1);
          } else {
            clusterSummaryStatistic.setOsCpuLoadPercent(Math.round((float) sumCpuPercent / (float) numCpuPercent));
          }
        }

        // The timestamp is set after the merge and is the basis for the rates below.
        clusterSummaryStatistic.setTimeStamp(System.currentTimeMillis());
        // compute passed/failed samples per second:
        float passedSamplesPerSecond = 0;
        float failedSamplesPerSecond = 0;
        // On the first iteration both rates stay 0. Later, for example, 10000 passed samples and
        // then 10500 passed samples 1000 ms apart give deltaSeconds 1.0 and 500 passed samples per
        // second.
        if (lastSentSummaryStatistic != null) {
          float deltaSeconds = (clusterSummaryStatistic.getTimeStamp() - lastSentSummaryStatistic.getTimeStamp()) / 1000f;
          passedSamplesPerSecond = (clusterSummaryStatistic.getNumberOfPassedSamples() - lastSentSummaryStatistic.getNumberOfPassedSamples()) / deltaSeconds;
          failedSamplesPerSecond = (clusterSummaryStatistic.getNumberOfFailedSamples() - lastSentSummaryStatistic.getNumberOfFailedSamples()) / deltaSeconds;
        }
        JsonObject clusterSummaryStatisticObject = clusterSummaryStatistic.toJsonObject(true);
        clusterSummaryStatisticObject.add("passedSamplesPerSecond", passedSamplesPerSecond);
        clusterSummaryStatisticObject.add("failedSamplesPerSecond", failedSamplesPerSecond);

        JsonObject clusterRealtimeStatistic = new JsonObject();
        clusterRealtimeStatistic.add("realtimeSummaryStatistic", clusterSummaryStatisticObject);
        clusterRealtimeStatistic.add("statisticTimestamp", System.currentTimeMillis());
        // also add info about number of configured/running/healthy cluster members:
        int numTotalClusterMembers = monitorClusterMembersMap.size();
        int numRunningClusterMembers;
        synchronized (this.runningClusterMemberSet) {
          numRunningClusterMembers = this.runningClusterMemberSet.size();
        }
        int numHealthyMonitoredClusterMembers = this.getHealthyMonitoringClusterMemberThreadList().size();
        // The total counts configured members, running counts members that last reported
        // "currentlyRunning", and healthy counts kept threads that are still alive; the three can
        // differ.
        clusterRealtimeStatistic.add("numTotalClusterMembers", numTotalClusterMembers);
        clusterRealtimeStatistic.add("numRunningClusterMembers", numRunningClusterMembers);
        clusterRealtimeStatistic.add("numHealthyMonitoredClusterMembers", numHealthyMonitoredClusterMembers);

        JsonObject pushDataObject = new JsonObject();
        pushDataObject.add("realtimeStatistic", clusterRealtimeStatistic);
        // A summary is queued every iteration once the granularity is known, even if no member
        // data has changed.
        this.jsonOutputQueue.putFirst(pushDataObject);

        lastSentSummaryStatistic = clusterSummaryStatistic;


        // process measuredAndFailedSamples:
        TestResultMeasuredAndFailedSamples clusterMeasuredAndFailedSamples = null;
        // A cluster aggregate is built from scratch whenever any member has data. It takes the
        // granularity of whichever entry the HashMap iterates first.
        synchronized (this.measuredAndFailedSamplesMap) {
          if (this.measuredAndFailedSamplesMap.size() > 0) {
            for (TestResultMeasuredAndFailedSamples measuredAndFailedSamples : this.measuredAndFailedSamplesMap.values()) {
              if (clusterMeasuredAndFailedSamples == null) {
                clusterMeasuredAndFailedSamples = new TestResultMeasuredAndFailedSamples(measuredAndFailedSamples.getSamplingGranularity(), null);
              }
              clusterMeasuredAndFailedSamples.mergeClusterMemberData(measuredAndFailedSamples);
            }
          }
        }
        if (clusterMeasuredAndFailedSamples != null) {
          JsonObject measuredAndFailedSamplesObject = new JsonObject();
          measuredAndFailedSamplesObject.add("localTestjobId", this.localTestjobId);
          measuredAndFailedSamplesObject.add("remoteTestjobId", this.remoteClusterJobId);
          measuredAndFailedSamplesObject.add("totalPassedSamples", clusterMeasuredAndFailedSamples.getTotalPassedSamples());
          measuredAndFailedSamplesObject.add("totalFailedSamples", clusterMeasuredAndFailedSamples.getTotalFailedSamples());
          measuredAndFailedSamplesObject.add("samplingGranularity", clusterMeasuredAndFailedSamples.getSamplingGranularity());
          ArrayList<MergedMeasuredAndFailedSample> samplesList = clusterMeasuredAndFailedSamples.getAllMergedSamples();
          // After the initial list, the newest samples are scanned backwards, and the scan stops
          // at the first one already covered. At most one sample is sent per iteration: the newest
          // unsent one merged from as many members as there are alive threads. For example, with 2
          // alive threads, last sent 5000, and samples 6000 (2 members) and 7000 (1 member), 7000
          // is passed over and 6000 is sent. 7000 can go next time once it includes both members.
          if (initialMeasuredAndFailedSamplesSent) {
            // seek from right side of array for the newest sample with timestamp > lastMeasuredAndFailedSamplesSentTimestamp
            // merged from all healthy cluster members and send only this sample to the client
            MergedMeasuredAndFailedSample currentSample;
            for (int x = samplesList.size() - 1; x >= 0; x--) {
              currentSample = samplesList.get(x);
              if (currentSample.getTimestamp() <= lastMeasuredAndFailedSamplesSentTimestamp) {
                break;
              }
              // The required member count is recomputed per sample from the alive threads; if a
              // thread dies, samples with fewer members qualify.
              if (currentSample.getNumMergedClusterMembers() == this.getHealthyMonitoringClusterMemberThreadList().size()) {
                // currentSample.timestamp > lastMeasuredAndFailedSamplesSentTimestamp
                measuredAndFailedSamplesObject.add("initial", false);
                measuredAndFailedSamplesObject.add("mergedSample", currentSample.toJsonObject(true));

                JsonObject clusterRealtimeStatistic1 = new JsonObject();
                clusterRealtimeStatistic1.add("measuredAndFailedSamples", measuredAndFailedSamplesObject);
                JsonObject pushDataObject1 = new JsonObject();
                pushDataObject1.add("realtimeStatistic", clusterRealtimeStatistic1);
                this.jsonOutputQueue.putFirst(pushDataObject1);
                lastMeasuredAndFailedSamplesSentTimestamp = currentSample.getTimestamp();
                break;
              }
            }
          } else {
            // send all merged samples at once at the first time sending is done
            measuredAndFailedSamplesObject.add("initial", true);
            // The initial array holds only samples merged from all alive members. The last
            // timestamp advances past every listed sample, complete or not, so later updates only
            // consider samples newer than the end of this list.
            JsonArray mergedSamplesArray = new JsonArray();
            for (MergedMeasuredAndFailedSample sample : samplesList) {
              if (sample.getNumMergedClusterMembers() == this.getHealthyMonitoringClusterMemberThreadList().size()) {
                mergedSamplesArray.add(sample.toJsonObject(true));
              }
              lastMeasuredAndFailedSamplesSentTimestamp = sample.getTimestamp();
            }
            measuredAndFailedSamplesObject.add("mergedSamplesArray", mergedSamplesArray);

            JsonObject clusterRealtimeStatistic1 = new JsonObject();
            clusterRealtimeStatistic1.add("measuredAndFailedSamples", measuredAndFailedSamplesObject);
            JsonObject pushDataObject1 = new JsonObject();
            pushDataObject1.add("realtimeStatistic", clusterRealtimeStatistic1);
            this.jsonOutputQueue.putFirst(pushDataObject1);
            // Set once and never reset in this loop, so each run thread sends the full list only
            // once.
            initialMeasuredAndFailedSamplesSent = true;
          }
        }


        // process overviewStatistic:
        TestResultOverviewStatistic clusterTestResultOverviewStatistic = null;
        // Overview data is merged only while subscribed; otherwise received overviews are stored
        // but never sent.
        if (this.isSubscribeOverviewStatistic) {
          synchronized (this.overviewStatisticMap) {
            if (this.overviewStatisticMap.size() > 0) {
              // A fresh aggregate is built each iteration from the latest overview of every
              // member.
              clusterTestResultOverviewStatistic = new TestResultOverviewStatistic();
              for (Map.Entry<Long, TestResultOverviewStatistic> entry : this.overviewStatisticMap.entrySet()) {
                long clusterMemberId = entry.getKey();
                TestResultOverviewStatistic memberOverviewStatistic = entry.getValue();
                synchronized (this.runningClusterMemberSet) {
                  if (!this.runningClusterMemberSet.contains(clusterMemberId)) {
                    // Pending samples of a stopped member are cleared in the stored object itself,
                    // before it is merged.
                    memberOverviewStatistic.clearAllPendingSamples();
                  }
                }
                clusterTestResultOverviewStatistic.mergeClusterMemberData(memberOverviewStatistic);
              }
            }
          }
        }
        if (clusterTestResultOverviewStatistic != null) {
          JsonObject overviewStatisticObject = new JsonObject();
          overviewStatisticObject.add("localTestjobId", this.localTestjobId);
          overviewStatisticObject.add("remoteTestjobId", this.remoteClusterJobId);
          JsonObject dataObject = clusterTestResultOverviewStatistic.toJsonObject(true);
          overviewStatisticObject.add("data", dataObject);

          // The full declared list goes out with the first overview after a subscription or after
          // a new declaration, and then only when the flag is set again.
          if (overviewStatisticSendInitialInfo) {
            overviewStatisticObject.add("samplingGranularity", this.samplingGranularity);
            JsonArray declaredStatisticsArray = new JsonArray();
            ArrayList<TestResultDeclaredStatistic> testResultDeclaredStatisticList;
            synchronized (this.declaredStatisticMap) {
              testResultDeclaredStatisticList = new ArrayList<>(this.declaredStatisticMap.values());
              // The list is sorted by TestResultDeclaredStatistic's natural order while the map
              // lock is held.
              Collections.sort(testResultDeclaredStatisticList);
            }
            for (TestResultDeclaredStatistic declaredStatistic : testResultDeclaredStatisticList) {
              declaredStatisticsArray.add(declaredStatistic.toJsonObject(true));
            }
            overviewStatisticObject.add("declaredStatisticsArray", declaredStatisticsArray);
          }

          JsonObject clusterRealtimeStatistic1 = new JsonObject();
          clusterRealtimeStatistic1.add("overviewStatistic", overviewStatisticObject);
          JsonObject pushDataObject1 = new JsonObject();
          pushDataObject1.add("realtimeStatistic", clusterRealtimeStatistic1);
          this.jsonOutputQueue.putFirst(pushDataObject1);
          // Cleared after queuing, so the declared list is not resent until something sets the
          // flag again.
          overviewStatisticSendInitialInfo = false;
        }


        // process "sample-event-time-chart" Samples:
        HashMap<Long, TestResultRealtimeSampleEventTimeSamples> clusterSampleEventTimeSamplesMap = new HashMap<>();
        // A sorted snapshot of the subscribed ids, so the chart messages of one iteration go out
        // in ascending id order without holding the set lock.
        ArrayList<Long> sampleEventTimeChartsStatisticIdList;
        synchronized (this.subscribeSampleEventTimeChartsSet) {
          sampleEventTimeChartsStatisticIdList = new ArrayList<>(this.subscribeSampleEventTimeChartsSet);
          Collections.sort(sampleEventTimeChartsStatisticIdList);
        }
        // First pass: merge each subscribed statistic under the sampleEventTimeSamplesMap lock. An
        // id with no received initial data is logged and skipped on every iteration until data
        // arrives. Sending happens in the second loop, outside that lock.
        for (long statisticId : sampleEventTimeChartsStatisticIdList) {
          synchronized (this.sampleEventTimeSamplesMap) {
            HashMap<Long, TestResultRealtimeSampleEventTimeSamples> clusterMemberMap = this.sampleEventTimeSamplesMap.get(statisticId);
            if (clusterMemberMap == null) {
              this.log.message(9, "Failed to combine 'sample-event-time-chart' statistics for statisticId = " + statisticId + " | sampleEventTimeSamplesMap contains no corresponding key for statisticId");
            } else
            if (clusterMemberMap.size() == 0) {
              this.log.message(9, "Failed to combine 'sample-event-time-chart' statistics for statisticId = " + statisticId + " | clusterMemberMap is empty");
            } else {
              // Each iteration merges all members' lists into a fresh aggregate that uses the
              // granularity taken from the first summary.
              TestResultRealtimeSampleEventTimeSamples clusterSampleEventTimeSamples = new TestResultRealtimeSampleEventTimeSamples(statisticId, this.samplingGranularity, new ArrayList<MergedAverageLongValue>());
              for (Map.Entry<Long, TestResultRealtimeSampleEventTimeSamples> entry : clusterMemberMap.entrySet()) {
                long clusterMemberId = entry.getKey();
                TestResultRealtimeSampleEventTimeSamples clusterMemberSampleEventTimeSamples = entry.getValue();
                clusterSampleEventTimeSamples.mergeClusterMemberData(clusterMemberSampleEventTimeSamples);
              }
              clusterSampleEventTimeSamplesMap.put(statisticId, clusterSampleEventTimeSamples);
            }
          }
        }
        for (long statisticId : sampleEventTimeChartsStatisticIdList) {
          if (!clusterSampleEventTimeSamplesMap.containsKey(statisticId)) {
            continue;
          }
          TestResultRealtimeSampleEventTimeSamples clusterSampleEventTimeSamples = clusterSampleEventTimeSamplesMap.get(statisticId);
          ArrayList<MergedAverageLongValue> samplesList = clusterSampleEventTimeSamples.getSamples();

          boolean sendInitialInfo;
          synchronized (this.sampleEventTimeChartsSendInitialInfoMap) {
            // The entry is set by subscribeRealtimeStatistic before the id is added to the
            // subscribed set, so it exists here.
            sendInitialInfo = this.sampleEventTimeChartsSendInitialInfoMap.get(statisticId);
          }
          // The initial message for an id lists only samples merged from all alive members, plus
          // the total number of added samples. The last timestamp advances over every listed
          // sample, as with measured-and-failed samples.
          if (sendInitialInfo) {
            JsonObject sampleEventTimeSamplesObject = new JsonObject();
            sampleEventTimeSamplesObject.add("userId", this.userId);
            sampleEventTimeSamplesObject.add("localTestjobId", this.localTestjobId);
            sampleEventTimeSamplesObject.add("remoteTestjobId", this.remoteClusterJobId);
            sampleEventTimeSamplesObject.add("statisticId", statisticId);
            JsonArray samplesArray = new JsonArray();
            for (MergedAverageLongValue sample : samplesList) {
              if (sample.getNumMergedClusterMembers() == this.getHealthyMonitoringClusterMemberThreadList().size()) {
                samplesArray.add(sample.toJsonObject(true));
              }
              // Updated for each sample, so after the loop it holds the timestamp of the last
              // sample in the list.
              lastSampleEventTimeSamplesSentTimestampMap.put(statisticId, sample.getTimestamp());
            }
            sampleEventTimeSamplesObject.add("samplesArray", samplesArray);
            sampleEventTimeSamplesObject.add("totalSamples", clusterSampleEventTimeSamples.getTotalAddedSamples());

            JsonObject realtimeStatisticNSETSInitialObject = new JsonObject();
            realtimeStatisticNSETSInitialObject.add("realtimeStatisticNSETSInitial", sampleEventTimeSamplesObject);
            JsonObject pushDataObject1 = new JsonObject();
            pushDataObject1.add("realtimeStatistic", realtimeStatisticNSETSInitialObject);
            this.jsonOutputQueue.putFirst(pushDataObject1);
            synchronized (this.sampleEventTimeChartsSendInitialInfoMap) {
              // After this, the id switches to single-sample updates until a new subscription sets
              // the flag back to true.
              this.sampleEventTimeChartsSendInitialInfoMap.put(statisticId, false);
            }
          } else {
            MergedAverageLongValue currentSample;
            // The update scan works like the one for measured-and-failed samples: from the newest
            // sample back to the first one already covered, it sends at most one complete sample
            // per id per iteration.
            for (int x = samplesList.size() - 1; x >= 0; x--) {
              currentSample = samplesList.get(x);
              // no timestamp yet if the initial samples list was empty
              if (currentSample.getTimestamp() <= lastSampleEventTimeSamplesSentTimestampMap.getOrDefault(statisticId, -1L)) {
                break;
              }
              // Only a sample merged from as many members as there are alive threads is sent.
              if (currentSample.getNumMergedClusterMembers() == this.getHealthyMonitoringClusterMemberThreadList().size()) {
                JsonObject sampleEventTimeSamplesObject = new JsonObject();
                sampleEventTimeSamplesObject.add("userId", this.userId);
                sampleEventTimeSamplesObject.add("localTestjobId", this.localTestjobId);
                sampleEventTimeSamplesObject.add("remoteTestjobId", this.remoteClusterJobId);
                sampleEventTimeSamplesObject.add("statisticId", statisticId);
                sampleEventTimeSamplesObject.add("sample", currentSample.toJsonObject(true));
                sampleEventTimeSamplesObject.add("totalSamples", clusterSampleEventTimeSamples.getTotalAddedSamples());

                JsonObject realtimeStatisticNSETSUpdateObject = new JsonObject();
                realtimeStatisticNSETSUpdateObject.add("realtimeStatisticNSETSUpdate", sampleEventTimeSamplesObject);
                JsonObject pushDataObject1 = new JsonObject();
                pushDataObject1.add("realtimeStatistic", realtimeStatisticNSETSUpdateObject);
                this.jsonOutputQueue.putFirst(pushDataObject1);
                lastSampleEventTimeSamplesSentTimestampMap.put(statisticId, currentSample.getTimestamp());
                break;
              }
            }
          }
        }


        // process measuredErrorList updates:
        if (this.isSubscribeAllMeasuredErrorList) {
          // The whole message is built under the list lock, so errors arriving in
          // onReceiveClusterMemberRealtimeData wait and go into the next batch rather than being
          // lost by the clear below.
          synchronized (this.measuredErrorClusterList) {
            // send the 'incremental' updates collected from all clusterMembers, or the initial (possibly empty) list,
            // sorted to the client
            if (this.measuredErrorClusterListSendInitialInfo || this.measuredErrorClusterList.size() > 0) {
              // The buffer is sorted by TestResultMeasuredError's natural order before sending. It
              // is cleared afterwards, so each error reaches the client once.
              Collections.sort(this.measuredErrorClusterList);

              JsonObject updateObject = new JsonObject();
              updateObject.add("localTestjobId", this.localTestjobId);
              updateObject.add("remoteTestjobId", this.remoteClusterJobId);
              // "initial" is true only for the first send after a subscription; every later batch
              // is incremental.
              updateObject.add("initial", this.measuredErrorClusterListSendInitialInfo);
              JsonArray measuredErrorArray = new JsonArray();
              for (TestResultMeasuredError testResultMeasuredError : this.measuredErrorClusterList) {
                measuredErrorArray.add(testResultMeasuredError.toJsonObject(true));
              }
              updateObject.add("measuredErrorArray", measuredErrorArray);
              updateObject.add("timestamp", System.currentTimeMillis());

              JsonObject allMeasuredErrorListIncrementalUpdateObject = new JsonObject();
              allMeasuredErrorListIncrementalUpdateObject.add("allMeasuredErrorListIncrementalUpdate", updateObject);
              JsonObject pushDataObject1 = new JsonObject();
              pushDataObject1.add("realtimeStatistic", allMeasuredErrorListIncrementalUpdateObject);
              this.jsonOutputQueue.putFirst(pushDataObject1);

              this.measuredErrorClusterListSendInitialInfo = false;
              this.measuredErrorClusterList.clear();
            }
          }
        }


        // test result annotations: these are sent five seconds after they were requested:
        TestResultAnnotations clusterTestResultAnnotations = null;
        // Annotations are merged once at least 5000 ms have passed since the request and at least
        // one reply is stored. Replies that arrive after the merge stay in the map and are merged
        // with the next request's replies.
        if (this.getTestResultAnnotationsCalledTimestamp != -1) {
          synchronized (this.testResultAnnotationsMap) {
            // For example, for a request at time t, an iteration at t+4800 ms does nothing and one
            // at t+5300 ms merges. The actual send time therefore depends on the loop period.
            if ( System.currentTimeMillis() >= this.getTestResultAnnotationsCalledTimestamp + 5000 && this.testResultAnnotationsMap.size() > 0) {
              clusterTestResultAnnotations = new TestResultAnnotations();
              for (TestResultAnnotations testResultAnnotations : this.testResultAnnotationsMap.values()) {
                clusterTestResultAnnotations.mergeClusterMemberData(testResultAnnotations);
              }

              // clear for next annotations:
              this.getTestResultAnnotationsCalledTimestamp = -1;
              this.testResultAnnotationsMap.clear();
            }
          }
        }
        if (clusterTestResultAnnotations != null) {
          // The user, local job and remote cluster job ids are added under the short keys uID, lID
          // and rID.
          JsonObject testResultAnnotationsObject = clusterTestResultAnnotations.toJsonObject();
          testResultAnnotationsObject.add("uID", this.userId);
          testResultAnnotationsObject.add("lID", this.localTestjobId);
          testResultAnnotationsObject.add("rID", this.remoteClusterJobId);

          JsonObject clusterRealtimeStatistic1 = new JsonObject();
          clusterRealtimeStatistic1.add("testResultAnnotations", testResultAnnotationsObject);
          JsonObject pushDataObject1 = new JsonObject();
          pushDataObject1.add("realtimeStatistic", clusterRealtimeStatistic1);
          this.jsonOutputQueue.putFirst(pushDataObject1);
        }
      }


    } catch (InterruptedException iex) {
      // thread terminated
    } catch (Exception ex) {
      // Any other exception ends the run loop after being logged. Merging and sending stop for
      // good, while member threads and their callbacks keep running.
      this.log.message(9, "Internal error in thread", ex);
    } finally {
      // Logged on every exit path, including termination by flag, by interrupt or by error.
      this.log.message(7, "Thread terminated");
    }

  } // .run

} // class
