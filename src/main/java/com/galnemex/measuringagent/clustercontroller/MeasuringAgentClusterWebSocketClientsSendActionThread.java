/*
 * Sends one action to one cluster member on its own thread, ahead of the separate wait for its
 * reply. The actionId returned by the client is stored under the member id in a shared map, which
 * is what the receive step needs to find the reply. A failed send instead stores the exception
 * message in the failure map and logs it. Both maps are locked around each write, so several such
 * threads may fill them.
 */
package com.galnemex.measuringagent.clustercontroller;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.server.product.MeasuringAgentClusterMemberData;

import java.util.HashMap;

import com.eclipsesource.json.JsonObject;

public class MeasuringAgentClusterWebSocketClientsSendActionThread extends Thread
{
  // ---Attributes---------------------------------------
  private final HTTPdLogAdapterInterface log;
  private final MeasuringAgentWebSocketClient webSocketClient;
  private final JsonObject jsonObject;
  /**
   * May be null; when given, it is sent under 'clusterMemberSpecificObject' next to the common
   * action fields.
   */
  private final JsonObject clusterMemberSpecificObject;
  /**
   * Becomes the reply deadline for this action, counted from the moment it is registered just
   * before sending, not from when the wait starts.
   */
  private final long clusterMemberResponseTimeoutMillis;
  private final HashMap<Long,Long> clusterMemberActionIdMap;
  private final HashMap<Long,String> actionFailedClusterMemberMap;


  // ---Constructor--------------------------------------
  public MeasuringAgentClusterWebSocketClientsSendActionThread( HTTPdLogAdapterInterface log, 
                                                                MeasuringAgentWebSocketClient webSocketClient, 
                                                                JsonObject jsonObject, 
                                                                JsonObject clusterMemberSpecificObject, 
                                                                long clusterMemberResponseTimeoutMillis,
                                                                HashMap<Long,Long> clusterMemberActionIdMap,
                                                                HashMap<Long,String> actionFailedClusterMemberMap )
  {
    this.log = log;
    this.webSocketClient = webSocketClient;
    this.jsonObject = jsonObject;
    this.clusterMemberSpecificObject = clusterMemberSpecificObject;
    this.clusterMemberResponseTimeoutMillis = clusterMemberResponseTimeoutMillis;
    this.clusterMemberActionIdMap = clusterMemberActionIdMap;
    this.actionFailedClusterMemberMap = actionFailedClusterMemberMap;
  }

  public MeasuringAgentClusterMemberData getMeasuringAgentClusterMemberData()
  {
    return( webSocketClient.getMeasuringAgentClusterMemberData() );
  }

  
  // ---Overwritten from "Thread"-----------------------
  public void run()
  {
    MeasuringAgentClusterMemberData clusterMemberData = webSocketClient.getMeasuringAgentClusterMemberData();
    // Read only for the log messages; a missing action gives an empty name here, while
    // sendActionObject rejects it and its message lands in the failure map.
    String action = jsonObject.getString("action", "" ).trim();
    try
    {
      
      try
      {
        // Adds its fields to a new object rather than to jsonObject, so one action object can be
        // given to the threads of several members.
        long actionId = webSocketClient.sendActionObject( jsonObject, clusterMemberSpecificObject, clusterMemberResponseTimeoutMillis );
        // Add cluster member id and actionId to the "actions map"
        synchronized( clusterMemberActionIdMap )
        {
          clusterMemberActionIdMap.put( clusterMemberData.getClusterMemberId(), actionId );
        }        
      }
      catch( Exception ex )
      {
        // Add cluster member id to the "failed actions map"
        synchronized( actionFailedClusterMemberMap )
        {
          actionFailedClusterMemberMap.put( clusterMemberData.getClusterMemberId(), ex.getMessage() );
        }
        this.log.message( 9, "Cluster action '" + action + "' on cluster member failed: " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort(), ex );
      }
      
    }
    catch( Throwable tr )
    {
      this.log.message( 9, "Cluster action '" + action + "' on cluster member failed: " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort(), tr );
    }
  }

}
