/*
 * Disconnects one measuring-agent WebSocket client on its own thread and reports the result
 * through a caller-owned success set and failure map, both keyed by cluster member id. A failed
 * disconnect stores the exception message and logs the member's host and port. Each collection is
 * locked only around its own write, so one set and one map can be shared by several such threads;
 * a reader must lock the same objects while writers may still be running.
 */
package com.galnemex.measuringagent.clustercontroller;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.server.product.MeasuringAgentClusterMemberData;

import java.util.HashMap;
import java.util.HashSet;

public class MeasuringAgentClusterWebSocketClientsDisconnectThread extends Thread
{
  // ---Attributes---------------------------------------
  private final HTTPdLogAdapterInterface log;
  private final MeasuringAgentWebSocketClient webSocketClient;
  private final HashSet<Long> disconnectSuccessfulClusterMemberSet;
  private final HashMap<Long,String> disconnectFailedClusterMemberMap;


  // ---Constructor--------------------------------------
  public MeasuringAgentClusterWebSocketClientsDisconnectThread( HTTPdLogAdapterInterface log, MeasuringAgentWebSocketClient webSocketClient, HashSet<Long> disconnectSuccessfulClusterMemberSet, HashMap<Long,String> disconnectFailedClusterMemberMap )
  {
    this.log = log;
    this.webSocketClient = webSocketClient;
    this.disconnectSuccessfulClusterMemberSet = disconnectSuccessfulClusterMemberSet;
    this.disconnectFailedClusterMemberMap = disconnectFailedClusterMemberMap;
  }

  public MeasuringAgentClusterMemberData getMeasuringAgentClusterMemberData()
  {
    return( webSocketClient.getMeasuringAgentClusterMemberData() );
  }


  // ---Overwritten from "Thread"-----------------------
  public void run()
  {
    MeasuringAgentClusterMemberData clusterMemberData = webSocketClient.getMeasuringAgentClusterMemberData();
    try
    {
      
      try
      {
        // disconnect clears the client's connected flag even when it throws, so a member whose
        // disconnect failed still reports false from isWebSocketConnected.
        webSocketClient.disconnect();
        // Add cluster member id to the "successful disconnected cluster member set"
        synchronized( disconnectSuccessfulClusterMemberSet )
        {
          disconnectSuccessfulClusterMemberSet.add( clusterMemberData.getClusterMemberId() );
        }        
      }
      catch( Exception ex )
      {
        // Add cluster member id to the "disconnect failed cluster member map"
        synchronized( disconnectFailedClusterMemberMap )
        {
          disconnectFailedClusterMemberMap.put( clusterMemberData.getClusterMemberId(), ex.getMessage() );
        }
        this.log.message( 9, "WebSocket disconnect from cluster member failed: " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort(), ex );
      }
      
    }
    catch( Throwable tr )
    {
      // An Error lands here and is only logged, so the member appears in neither collection.
      this.log.message( 9, "WebSocket disconnect from cluster member failed: " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort(), tr );
    }
  }

}
