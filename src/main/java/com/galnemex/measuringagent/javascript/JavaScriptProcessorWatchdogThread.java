/*
 * Keeps a pool of connection threads to a JavaScript processor and sends requests through them.
 * The run() loop wakes every 5 seconds. On each pass it drops dead threads, interrupts threads
 * older than 4 hours, and removes threads that report a lost connection. It then starts a new
 * thread when none is connecting or connected, or when the last start was at least 30 minutes ago.
 * A caller gets an ID from sendJavaScriptProcessorObject and must then call
 * waitForJavaScriptProcessorResponse with that ID, which finds the thread that sent the request
 * and blocks on it.
 */
package com.galnemex.measuringagent.javascript;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.lib.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

public class JavaScriptProcessorWatchdogThread extends Thread
{
  /**
   * Compared with each thread's creation timestamp in milliseconds, so run() multiplies it by 1000
   * (14,400,000 ms).
   */
  private static final long CONNECTION_THREADS_MAX_LIFESPAN_SECONDS = 4 * 60 * 60; // = 4 hours = 14400 seconds
  /**
   * Counted from lastStartedConnectionThreadTimestamp, so a new thread is added every 30 minutes
   * even while older ones are still connected.
   */
  private static final long CONNECTION_THREADS_CREATE_INTERVAL_SECONDS = 30 * 60; // = 30 minutes = 1800 seconds

  private final MeasuringAgentContext measuringAgentContext;
  private final HTTPdLogAdapterInterface log;

  /**
   * Used only to number thread names; incrementAndGet makes the first thread
   * "JavaScriptProcessorConnection[1]".
   */
  private final AtomicLong connectionThreadNameCounter = new AtomicLong();
  /**
   * Every read or change of this set synchronizes on the set itself; only run() adds or removes
   * threads.
   */
  private final HashSet<JavaScriptProcessorConnectionThread> connectionThreadSet = new HashSet<>();
  /**
   * Stays -1 until the first thread starts, which forces a start on the first cycle.
   */
  private volatile long lastStartedConnectionThreadTimestamp = -1;

  /**
   * Maps a request ID to the getUniqueThreadId() of the thread that sent it. This map has its own
   * monitor, separate from connectionThreadSet.
   */
  private final HashMap<Long,Long> requestIdToJavaScriptProcessorConnectionThreadMap = new HashMap<>();

  public JavaScriptProcessorWatchdogThread(MeasuringAgentContext _measuringAgentContext)
  {
    measuringAgentContext = _measuringAgentContext;
    log = measuringAgentContext.getLogAdapter();
  }

  /**
   * Fails at once with a connect exception when no thread is connected; it does not wait for one
   * to connect.
   */
  public long sendJavaScriptProcessorObject(JsonObject jsonObject) throws JavaScriptProcessorConnectException, InterruptedException
  {
    JavaScriptProcessorConnectionThread connectionThread = getLatestConnectionThread();
    if (connectionThread == null)
    {
      throw new JavaScriptProcessorConnectException("No network connection available to JavaScript processor");
    }

    long requestId = connectionThread.sendJavaScriptProcessorObject(jsonObject);
    // Save mapping Request ID to the id of connection thread that sent the request:
    synchronized (requestIdToJavaScriptProcessorConnectionThreadMap)
    {
      // Recorded so that waitForJavaScriptProcessorResponse can route the wait to this same
      // thread.
      requestIdToJavaScriptProcessorConnectionThreadMap.put(requestId, connectionThread.getUniqueThreadId());
    }

    return requestId;
  }

  /**
   * Throws "Invalid request id" if the ID was never recorded or was already waited on. Throws
   * "Network connection closed" if the watchdog has since removed the sending thread from the set.
   */
  public JsonObject waitForJavaScriptProcessorResponse(long requestId, int responseTimeoutSeconds) throws JavaScriptProcessorConnectException, JavaScriptProcessorResponseException, InterruptedException
  {
    // The connection thread that sent the request must wait for the response too.
    // For this reason we need to find the connection thread that belongs to the Request ID
    // which sent the request via sendJavaScriptProcessorObject():
    Long connectionThreadUniqueThreadId = null;
    synchronized (requestIdToJavaScriptProcessorConnectionThreadMap)
    {
      connectionThreadUniqueThreadId = requestIdToJavaScriptProcessorConnectionThreadMap.get(requestId);
    }
    if (connectionThreadUniqueThreadId == null)
    {
      throw new JavaScriptProcessorConnectException("Invalid request id "+requestId);
    }

    // Resolved by thread ID against the live set rather than kept as an object reference, so a
    // pruned thread is detected here.
    JavaScriptProcessorConnectionThread sentRequestConnectionThread = null;
    synchronized(connectionThreadSet)
    {
      for (JavaScriptProcessorConnectionThread connectionThread : connectionThreadSet)
      {
        if (connectionThread.getUniqueThreadId() == connectionThreadUniqueThreadId)
        {
          sentRequestConnectionThread = connectionThread;
          break;
        }
      }
    }

    if (sentRequestConnectionThread == null)
    {
      throw new JavaScriptProcessorConnectException("Network connection closed to JavaScript processor");
    }

    // Remove the Request ID from the map:
    synchronized (requestIdToJavaScriptProcessorConnectionThreadMap)
    {
      // Removed before the blocking wait, so a second wait with the same ID fails with "Invalid
      // request id".
      requestIdToJavaScriptProcessorConnectionThreadMap.remove(requestId);
    }

    // Now the connection thread that sent the initial request waits ( = blocks) for the responses
    // from the JavaScript processor:
    return sentRequestConnectionThread.waitForJavaScriptProcessorResponse(requestId, responseTimeoutSeconds);
  }

  /**
   * Loops until an exception, including an interrupt during the sleep, reaches the outer catch;
   * the thread then logs and ends.
   */
  public void run()
  {
    log.message(7,"Thread started");

    try
    {
      while (true)
      {
        try
        {
          // All pruning runs under the set lock, so senders searching the set never see it
          // half-updated.
          synchronized(connectionThreadSet)
          {
            // Remove threads that aren't alive anymore:
            ArrayList<JavaScriptProcessorConnectionThread> removeConnectionThreadsTerminatedList = new ArrayList<JavaScriptProcessorConnectionThread>();
            for (JavaScriptProcessorConnectionThread connectionThread : connectionThreadSet)
            {
              if (connectionThread.isAlive() == false)
              {
                removeConnectionThreadsTerminatedList.add(connectionThread);
              }
            }
            for (JavaScriptProcessorConnectionThread connectionThread : removeConnectionThreadsTerminatedList)
            {
              connectionThreadSet.remove(connectionThread);
            }

            // Interrupt threads that are running longer than CONNECTION_THREADS_MAX_LIFESPAN_SECONDS:
            for (JavaScriptProcessorConnectionThread connectionThread : connectionThreadSet)
            {
              // For example, a thread created at time t is interrupted on every cycle once the
              // current time passes t + 14,400,000 ms. It stays in the set until it dies or
              // reports a lost connection.
              if (System.currentTimeMillis() > connectionThread.getThreadCreatedTimestamp() + (CONNECTION_THREADS_MAX_LIFESPAN_SECONDS * 1000))
              {
                log.message(7,"Max. lifespan of thread exceeded: "+connectionThread.getName());
                connectionThread.interrupt();
              }
            }

            // Remove connection lost threads:
            ArrayList<JavaScriptProcessorConnectionThread> removeConnectionLostThreadList = new ArrayList<JavaScriptProcessorConnectionThread>();
            for (JavaScriptProcessorConnectionThread connectionThread : connectionThreadSet)
            {
              // state 2 = connection lost
              if (connectionThread.getConnectionState() == JavaScriptProcessorConnectionThread.CONNECTION_STATE_CONNECTION_LOST)
              {
                // Only live threads need the interrupt, but dead ones are still queued for removal
                // below.
                if (connectionThread.isAlive())
                {
                  log.message(7,"Remove thread with state connection lost: "+connectionThread.getName());
                  connectionThread.interrupt();
                }
                // Also remember thread that need to be removed from connectionThreadSet:
                removeConnectionLostThreadList.add(connectionThread);
              }
            }
            // Remove threads marked for removal from connectionThreadSet:
            for (JavaScriptProcessorConnectionThread connectionThread : removeConnectionLostThreadList)
            {
              connectionThreadSet.remove(connectionThread);
            }
          }

          // Startup a new connection thread if there is no other thread connecting or connected:
          if ( (lastStartedConnectionThreadTimestamp == -1) || (getNumConnectingOrConnectedThreads() == 0) )
          {
            JavaScriptProcessorConnectionThread connectionThread = new JavaScriptProcessorConnectionThread(measuringAgentContext);
            // Daemon, so the connection threads do not keep the JVM running.
            connectionThread.setDaemon(true);
            connectionThread.setName("JavaScriptProcessorConnection["+connectionThreadNameCounter.incrementAndGet()+"]");
            connectionThread.start();
            synchronized(connectionThreadSet)
            {
              connectionThreadSet.add(connectionThread);
            }
            // Resetting the timestamp here also holds back the 30-minute start below, since its
            // elapsed time is now 0.
            lastStartedConnectionThreadTimestamp = System.currentTimeMillis();
          }

          // Startup a new connection thread if the most recent started connection thread is older
          // than CONNECTION_THREADS_CREATE_INTERVAL_SECONDS:
          if (lastStartedConnectionThreadTimestamp != -1)
          {
            // For example, 1,805,000 ms since the last start gives 1805 s, which is at least 1800,
            // so another thread starts next to the existing ones.
            long lastStartElapsedSeconds = (System.currentTimeMillis() - lastStartedConnectionThreadTimestamp) / 1000;
            if (lastStartElapsedSeconds >= CONNECTION_THREADS_CREATE_INTERVAL_SECONDS)
            {
              JavaScriptProcessorConnectionThread connectionThread = new JavaScriptProcessorConnectionThread(measuringAgentContext);
              connectionThread.setDaemon(true);
              connectionThread.setName("JavaScriptProcessorConnection["+connectionThreadNameCounter.incrementAndGet()+"]");
              connectionThread.start();
              synchronized(connectionThreadSet)
              {
                connectionThreadSet.add(connectionThread);
              }
              lastStartedConnectionThreadTimestamp = System.currentTimeMillis();
            }
          }
        }
        finally
        {
          // Sleep a while before next cycle in any case:
          Thread.currentThread().sleep(5 * 1000); // 5 Seconds * 1000 msec = 5000 msec
        }
      }

    } // try outer
    catch (Exception ex)
    {
      log.message(9,"Internal error in thread",ex);
    }
    finally
    {
      log.message(9,"Thread terminated");
    }
  }

  /**
   * Counts only live threads whose state is TRY_CONNECTING or CONNECTED; run() uses a result of 0
   * to start a replacement.
   */
  private int getNumConnectingOrConnectedThreads()
  {
    int numConnectingOrConnectedThreads = 0;
    synchronized(connectionThreadSet)
    {
      for (JavaScriptProcessorConnectionThread connectionThread : connectionThreadSet)
      {
        // state 0 = connecting, state 1 = connected
        if ( (connectionThread.isAlive()) &&
             ( (connectionThread.getConnectionState() == JavaScriptProcessorConnectionThread.CONNECTION_STATE_TRY_CONNECTING) ||
               (connectionThread.getConnectionState() == JavaScriptProcessorConnectionThread.CONNECTION_STATE_CONNECTED) ) )
        {
          numConnectingOrConnectedThreads += 1;
        }
      }
    }
    return numConnectingOrConnectedThreads;
  }

  /**
   * Builds a new list on each call, copied under the lock and sorted after the lock is released,
   * using ConnectedTimestampComparator.
   */
  public ArrayList<JavaScriptProcessorConnectionThread> getConnectedThreadsList()
  {
    ArrayList<JavaScriptProcessorConnectionThread> resultList = new ArrayList<JavaScriptProcessorConnectionThread>();
    synchronized(connectionThreadSet)
    {
      for (JavaScriptProcessorConnectionThread connectionThread : connectionThreadSet)
      {
        // state 1 = connected
        if ( (connectionThread.isAlive()) &&
             (connectionThread.getConnectionState() == JavaScriptProcessorConnectionThread.CONNECTION_STATE_CONNECTED) )
        {
          resultList.add(connectionThread);
        }
      }
    }

    resultList.sort(new JavaScriptProcessorConnectionThread.ConnectedTimestampComparator());
    return resultList;
  }

  public JavaScriptProcessorConnectionThread getLatestConnectionThread()
  {
    ArrayList<JavaScriptProcessorConnectionThread> connectedThreadList = getConnectedThreadsList();
    if (connectedThreadList.size() == 0)
    {
      return null;
    }

    // Takes the last entry of the sorted list. An empty list gives null, which
    // sendJavaScriptProcessorObject turns into a connect exception.
    return connectedThreadList.get(connectedThreadList.size()-1);
  }

  /**
   * Prints to standard output rather than the log adapter, showing each connected thread's
   * timestamp as raw milliseconds and through Utils.formatTimestamp.
   */
  public void dumpConnectedThreadsList()
  {
    System.out.println("--- vvv --- "+this.getClass().getSimpleName()+" | ConnectedThreadsList --- vvv ---");
    for (JavaScriptProcessorConnectionThread connectionThread : getConnectedThreadsList())
    {
      System.out.println(connectionThread.getName()+": connected timestamp = "+connectionThread.getThreadConnectedTimestamp()+" = "+Utils.formatTimestamp(connectionThread.getThreadConnectedTimestamp()));
    }
    System.out.println("--- ^^^ --- "+this.getClass().getSimpleName()+" | ConnectedThreadsList --- ^^^ ---");
  }
}
