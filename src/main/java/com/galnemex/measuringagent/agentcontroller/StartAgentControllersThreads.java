/*
 * Reads the MeasuringAgentControllerHosts property once, at construction, and starts one daemon
 * watchdog thread for each distinct host and port it names. Each watchdog is stored in a map under
 * the key "host[port]". toJsonArray later takes a locked snapshot of that map, sorts it by host
 * (ignoring case) and then by port, and serializes each watchdog.
 */
package com.galnemex.measuringagent.agentcontroller;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.eclipsesource.json.JsonArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Opens outbound connections from Measuring Agent to Agent Controller.
 */
public class StartAgentControllersThreads
{
  //##########################
  //### Instance constants ###
  //##########################
  private final MeasuringAgentContext measuringAgentContext;
  private final HTTPdLogAdapterInterface log;


  //#######################
  //### Instance values ###
  //#######################
  private final HashMap<String, AgentControllerConnectionsWatchdogThread> connectionsWatchdogThreadsMap = new HashMap<String, AgentControllerConnectionsWatchdogThread>();


  public StartAgentControllersThreads(MeasuringAgentContext measuringAgentContext)
  {
    this.measuringAgentContext = measuringAgentContext;
    this.log = measuringAgentContext.getHttpdContext().getLogAdapter();

    String measuringAgentControllerHostsProperty = measuringAgentContext.getMeasuringAgentProperties().getProperty("MeasuringAgentControllerHosts", "").trim();
    // A missing or blank property is logged and the constructor returns, leaving the map empty, so
    // toJsonArray then yields an empty array.
    if (measuringAgentControllerHostsProperty.length()==0)
    {
      log.message(9, "No value set for property MeasuringAgentControllerHosts");
      return;
    }

    // Parse measuringAgentControllerHostsProperty for example
    // "MeasuringAgentControllerApp1[8082];MeasuringAgentControllerApp2[8082]"
    StringTokenizer strtok = new StringTokenizer(measuringAgentControllerHostsProperty, ",;");
    // Entries may be separated by commas or semicolons: "App1[8082],App2[8083]" gives two tokens.
    while (strtok.hasMoreTokens())
    {
      // now parsed "MeasuringAgentControllerApp2[8082]"
      String token = strtok.nextToken().trim();
      int bracketPortIndex = token.indexOf("[");

      // A token without '[' starts nothing and is not logged.
      if (bracketPortIndex!=-1)
      {
        String agentControllerHost = token.substring(0, bracketPortIndex).trim();
        // The port is read from after '[' up to, but not including, the last character, which is
        // assumed to be ']'; "App2[8082]" gives 8082. A non-numeric port throws out of the
        // constructor, and watchdogs from earlier tokens keep running.
        int agentControllerPort = Integer.parseInt(token.substring(bracketPortIndex+1, token.length()-1));

        // check the existence of the thread
        synchronized (connectionsWatchdogThreadsMap)
        {
          // The key has the same format as the watchdog's getKey(), so a repeated entry starts
          // only one watchdog. Host case is kept, so "app1[8082]" and "App1[8082]" start two.
          String key = agentControllerHost + "[" + agentControllerPort + "]";
          if (connectionsWatchdogThreadsMap.containsKey(key)==false)
          {
            // create and start an outbound connections monitor thread
            AgentControllerConnectionsWatchdogThread agentControllerConnectionsWatchdogThread = new AgentControllerConnectionsWatchdogThread(measuringAgentContext,
                                                                                                                      agentControllerHost,
                                                                                                                      agentControllerPort);
            agentControllerConnectionsWatchdogThread.setName("AgentControllerWatchdog-" + key);
            agentControllerConnectionsWatchdogThread.setDaemon(true);
            agentControllerConnectionsWatchdogThread.start();

            connectionsWatchdogThreadsMap.put(key, agentControllerConnectionsWatchdogThread);
          }
        }
      }
    }
  }


  /**
   * Returns a JSON representation of this object for JSON/REST APIs.
   *
   * @return  The JSON representation of this object.
   */
  public JsonArray toJsonArray()
  {
    JsonArray resultArray = new JsonArray();

    ArrayList<AgentControllerConnectionsWatchdogThread> agentControllerConnectionsWatchdogThreadList;
    // Only the copy and sort happen under the lock; serializing, which reads each watchdog's own
    // thread list, runs after the lock is released.
    synchronized (connectionsWatchdogThreadsMap)
    {
      // get connection watchdog threads sorted by ascending host and port
      agentControllerConnectionsWatchdogThreadList = new ArrayList<AgentControllerConnectionsWatchdogThread>(connectionsWatchdogThreadsMap.values());
      agentControllerConnectionsWatchdogThreadList.sort(new AgentControllerConnectionsWatchdogThread.AgentControllerHostAndPortComparator());
    }

    // serialize sorted watchdog threads
    for (AgentControllerConnectionsWatchdogThread agentControllerConnectionsWatchdogThread : agentControllerConnectionsWatchdogThreadList)
    {
      resultArray.add(agentControllerConnectionsWatchdogThread.toJsonObject());
    }

    return resultArray;
  }



}
