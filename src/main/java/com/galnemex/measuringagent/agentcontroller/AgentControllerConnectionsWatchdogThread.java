package com.galnemex.measuringagent.agentcontroller;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps at least one outbound connection thread alive for one Agent Controller host and port,
 * checking every 3 seconds.
 */
public class AgentControllerConnectionsWatchdogThread extends Thread
{
  //########################
  //### Static utilities ###
  //########################

  /**
   * Comparator for comparing by ascending agentControllerHost and then ascending agentControllerPort.
   */
  public static class AgentControllerHostAndPortComparator implements Comparator<AgentControllerConnectionsWatchdogThread>
  {

    @Override
    public int compare(AgentControllerConnectionsWatchdogThread t1, AgentControllerConnectionsWatchdogThread t2)
    {
      // Host names are compared ignoring case, so "HostA" and "hosta" sort as equal and are
      // ordered only by port.
      int result = t1.agentControllerHost.compareToIgnoreCase(t2.agentControllerHost);
      if (result != 0)
      {
        return result;
      }
      return Integer.compare(t1.agentControllerPort, t2.agentControllerPort);
    }
  }


  //##########################
  //### Instance constants ###
  //##########################
  private final MeasuringAgentContext measuringAgentContext;
  private final HTTPdLogAdapterInterface log;
  private final long outboundConnectionsStartNewConnectionIntervalSeconds;
  private final long outboundConnectionsStopOldConnectionsOlderThanSeconds;
  private final String agentControllerHost;
  private final int agentControllerPort;


  //#######################
  //### Instance values ###
  //#######################
  private final ArrayList<AgentControllerConnectionThread> connectionThreadList = new ArrayList<AgentControllerConnectionThread>();
  private final AtomicInteger restartThreadCount = new AtomicInteger(0);



  public AgentControllerConnectionsWatchdogThread(MeasuringAgentContext measuringAgentContext,
                                                  String agentControllerHost,
                                                  int agentControllerPort)
  {
    this.measuringAgentContext = measuringAgentContext;
    this.log = measuringAgentContext.getHttpdContext().getLogAdapter();

    this.outboundConnectionsStartNewConnectionIntervalSeconds = measuringAgentContext.getOutboundConnectionsStartNewConnectionIntervalSeconds();
    this.outboundConnectionsStopOldConnectionsOlderThanSeconds = measuringAgentContext.getOutboundConnectionsStopOldConnectionsOlderThanSeconds();

    this.agentControllerHost = agentControllerHost;
    this.agentControllerPort = agentControllerPort;
  }


  public String getKey()
  {
    // Same "host[port]" format as the map key in StartAgentControllersThreads.
    return agentControllerHost + "[" + agentControllerPort + "]";
  }


  public String getAgentControllerHost()
  {
    return agentControllerHost;
  }


  public int getAgentControllerPort()
  {
    return agentControllerPort;
  }


  @Override
  public void run()
  {
    log.message(7, "Thread started");
    long lastStartConnectionThreadTimestamp = System.currentTimeMillis();

    try
    {
      // The loop never ends on its own; only an exception escaping the finally sleep terminates
      // the thread.
      while (true)
      {
        try
        {
          // The list is held locked for cleanup, start and age check, so getConnectionThreadList
          // never sees a half-updated list.
          synchronized (connectionThreadList)
          {
            // clean up dead threads
            cleanupDeadConnectionsThreads();

            // start a new connection thread is it's necessary
            if (connectionThreadList.size() == 0)
            {
              AgentControllerConnectionThread connectionThread = new AgentControllerConnectionThread(measuringAgentContext, agentControllerHost, agentControllerPort, 0);
              connectionThread.setName("AgentControllerConnection-" + getKey() + "-[" + restartThreadCount.incrementAndGet() + "]");
              connectionThread.setDaemon(true);
              connectionThread.start();
              connectionThreadList.add(connectionThread);

              lastStartConnectionThreadTimestamp = System.currentTimeMillis();
              // Skips the interval check and the age check in this pass; the finally block still
              // sleeps 3 seconds before the next pass.
              continue;
            }
            else if (System.currentTimeMillis()-lastStartConnectionThreadTimestamp>=outboundConnectionsStartNewConnectionIntervalSeconds*1000)
            {
              AgentControllerConnectionThread connectionThread = new AgentControllerConnectionThread(measuringAgentContext, agentControllerHost, agentControllerPort, 0);
              connectionThread.setName("AgentControllerConnection-" + getKey() + "-[" + restartThreadCount.incrementAndGet() + "]");
              connectionThread.setDaemon(true);
              connectionThread.start();
              connectionThreadList.add(connectionThread);

              lastStartConnectionThreadTimestamp = System.currentTimeMillis();
            }

            // Stop outbound connection threads which live to long. This stop command only works for threads which
            // are currently executing I/O operations.
            stopOldConnectionsThreads();
          }
        }
        catch (Exception ex)
        {
          log.message(7, "Internal error in thread", ex);
        }
        finally
        {
          // Runs after every pass, including the continue; an interrupt during this sleep leaves
          // the inner try and ends the whole loop through the outer catch.
          Thread.currentThread().sleep(3000);
        }
      }
    }
    catch (Exception ex)
    {
      log.message(7, "Internal error in thread", ex);
    }
    finally
    {
      log.message(9, "Thread unexpectedly terminated");
    }
  }


  private void cleanupDeadConnectionsThreads()
  {
    ArrayList<AgentControllerConnectionThread> deadThreadList = new ArrayList<AgentControllerConnectionThread>();

    // clean up dead threads
    for (AgentControllerConnectionThread connectionThread : connectionThreadList)
    {
      if (connectionThread.isAlive())
      {
        // for example a thread which is in state CONNECTING also could have died because of a
        // timeout but this thread.isAlive()==true
        if (connectionThread.getConnectionState()==AgentControllerConnectionThread.CONNECTION_STATE_CONNECTION_LOST)
        {
          connectionThread.interrupt();
          deadThreadList.add(connectionThread);
        }
      }
      else
      {
        deadThreadList.add(connectionThread);
      }
    }
    
    // Removal is done in a second pass because removing inside the for-each over the same list
    // would throw ConcurrentModificationException.
    for (AgentControllerConnectionThread connectionThread : deadThreadList)
    {
      connectionThreadList.remove(connectionThread);
    }
  }


  /**
   * Stop outbound connection threads which live to long. This stop command only works for threads which
   * are currently executing I/O operations.
   */
  private void stopOldConnectionsThreads()
  {
    for (AgentControllerConnectionThread connectionThread : connectionThreadList)
    {
      if (connectionThread.isAlive())
      {
        // Age is measured from the thread's creation, not its connection time. Example: a limit of
        // 3600 seconds interrupts a thread created 3601 seconds ago. The thread stays listed until
        // it is no longer alive.
        if (System.currentTimeMillis()-connectionThread.getInstanceCreateTimestamp()>outboundConnectionsStopOldConnectionsOlderThanSeconds*1000)
        {
          connectionThread.interrupt();
        }
      }
    }
  }


  /**
   * Returns a copy of the connection thread list.
   *
   * @return  A new list with the Thread references.
   */
  public List<AgentControllerConnectionThread> getConnectionThreadList()
  {
    ArrayList<AgentControllerConnectionThread> resultList = new ArrayList<AgentControllerConnectionThread>();
    synchronized (connectionThreadList)
    {
      resultList.addAll(connectionThreadList);
    }
    return resultList;
  }


  /**
   * Returns the connection threads which have the specified connectionState.
   *
   * @param connectionState   One of the static AgentControllerConnectionThread.CONNECTION_STATE_* constants.
   *
   * @return  List with the Thread references which have the specified connectionState.
   *
   * @throws IllegalArgumentException
   *           Thrown if the given connectionState is invalid.
   */
  public List<AgentControllerConnectionThread> getConnectionThreadListOfConnectionState(int connectionState) throws IllegalArgumentException
  {
    if (AgentControllerConnectionThread.VALID_CONNECTION_STATES_SET.contains(connectionState)==false)
    {
      throw new IllegalArgumentException("Invalid connectionState = " + connectionState);
    }

    ArrayList<AgentControllerConnectionThread> resultList = new ArrayList<AgentControllerConnectionThread>();
    // Works on a copy, so states are read without holding the list lock and may change while
    // filtering.
    for (AgentControllerConnectionThread connectionThread : getConnectionThreadList())
    {
      if (connectionThread.getConnectionState()==connectionState)
      {
        resultList.add(connectionThread);
      }
    }
    return resultList;
  }


  /**
   * Returns a JSON representation of this object for JSON/REST APIs.
   *
   * @return  The JSON representation of this object.
   */
  public JsonObject toJsonObject()
  {
    JsonObject o = new JsonObject();

    o.add("threadClass", this.getClass().getSimpleName());
    o.add("threadName", this.getName());
    o.add("isAlive", this.isAlive());

    o.add("agentControllerHost", agentControllerHost);
    o.add("agentControllerPort", agentControllerPort);

    // threads
    JsonArray connectionThreadsArray = new JsonArray();

    // get connection threads sorted by ascending connectedTimestamp
    List<AgentControllerConnectionThread> agentControllerConnectionThreadList = getConnectionThreadList();
    // Sorting a copy leaves the live list untouched and avoids holding its lock during
    // serialization.
    agentControllerConnectionThreadList.sort(new AgentControllerConnectionThread.ConnectedTimestampComparator());

    // serialize sorted threads
    for (AgentControllerConnectionThread agentControllerConnectionThread : agentControllerConnectionThreadList)
    {
      connectionThreadsArray.add(agentControllerConnectionThread.toJsonObject());
    }

    o.add("connectionThreadsArray", connectionThreadsArray);

    return o;
  }


}
