/*
 * Waits on its own thread for one member's reply to an action already sent, identified by the
 * actionId that sendActionObject returned for that client. A reply puts the member id in the
 * success set and the reply object in the response map. A timeout or other exception stores the
 * message in the failure map and logs it with the action name, host and port. All three
 * collections may be shared by several such threads, so each write locks its own collection.
 */
package com.galnemex.measuringagent.clustercontroller;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.server.product.MeasuringAgentClusterMemberData;

import java.util.HashMap;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

public class MeasuringAgentClusterWebSocketClientsReceiveActionThread extends Thread
{
  // ---Attributes---------------------------------------
  private final HTTPdLogAdapterInterface log;
  private final MeasuringAgentWebSocketClient webSocketClient;
  private final String action;
  /**
   * Must come from sendActionObject on this same client, since each client counts its ids from 1
   * and keeps its own pending map.
   */
  private final long actionId;
  private final HashSet<Long> actionSuccessfulClusterMemberSet;
  private final HashMap<Long,String> actionFailedClusterMemberMap;
  private final HashMap<Long,JsonObject> jsonResponseClusterMemberMap;


  // ---Constructor--------------------------------------
  public MeasuringAgentClusterWebSocketClientsReceiveActionThread( HTTPdLogAdapterInterface log, 
                                                                   MeasuringAgentWebSocketClient webSocketClient, String action, long actionId,
                                                                   HashSet<Long> actionSuccessfulClusterMemberSet,
                                                                   HashMap<Long,String> actionFailedClusterMemberMap,
                                                                   HashMap<Long,JsonObject> jsonResponseClusterMemberMap )
  {
    this.log = log;
    this.webSocketClient = webSocketClient;
    this.action = action;
    this.actionId = actionId;

    this.actionSuccessfulClusterMemberSet = actionSuccessfulClusterMemberSet;
    this.actionFailedClusterMemberMap = actionFailedClusterMemberMap;
    this.jsonResponseClusterMemberMap = jsonResponseClusterMemberMap;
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
        // Blocks in 20 ms steps until the reply arrives or the timeout given at send time passes,
        // and removes the pending entry either way, so the same id can't be waited on twice.
        JsonObject responseObject = webSocketClient.waitForActionResponseObject( actionId );
        // Add cluster member id to the "successful actions set"
        synchronized( actionSuccessfulClusterMemberSet )
        {
          actionSuccessfulClusterMemberSet.add( clusterMemberData.getClusterMemberId() );
        }
        // Add cluster member id and JSON response object to the "successful cluster member JSON response object map"
        synchronized( jsonResponseClusterMemberMap )
        {
          jsonResponseClusterMemberMap.put( clusterMemberData.getClusterMemberId(), responseObject );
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
