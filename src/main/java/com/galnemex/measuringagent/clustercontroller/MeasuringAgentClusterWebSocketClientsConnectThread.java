/*
 * Connects one measuring-agent WebSocket client on its own thread and records the outcome in
 * collections handed in by the caller. On success the member's cluster id goes into the success
 * set. On an exception the id goes into the failure map with the exception message, and the
 * failure is logged with host and port. Each collection is locked only while it is written, so
 * several of these threads can share them; code that reads them while threads still run must lock
 * the same objects.
 */
package com.galnemex.measuringagent.clustercontroller;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.server.product.MeasuringAgentClusterMemberData;

import java.util.HashMap;
import java.util.HashSet;

public class MeasuringAgentClusterWebSocketClientsConnectThread extends Thread
{
  // ---Attributes---------------------------------------
  private final HTTPdLogAdapterInterface log;
  private final MeasuringAgentWebSocketClient webSocketClient;
  private final HashSet<Long> connectSuccessfulClusterMemberSet;
  private final HashMap<Long,String> connectFailedClusterMemberMap;


  // ---Constructor--------------------------------------
  public MeasuringAgentClusterWebSocketClientsConnectThread( HTTPdLogAdapterInterface log, MeasuringAgentWebSocketClient webSocketClient, HashSet<Long> connectSuccessfulClusterMemberSet, HashMap<Long,String> connectFailedClusterMemberMap )
  {
    this.log = log;
    this.webSocketClient = webSocketClient;
    this.connectSuccessfulClusterMemberSet = connectSuccessfulClusterMemberSet;
    this.connectFailedClusterMemberMap = connectFailedClusterMemberMap;
  }

  public MeasuringAgentClusterMemberData getMeasuringAgentClusterMemberData()
  {
    return( webSocketClient.getMeasuringAgentClusterMemberData() );
  }


  // ---Overwritten from "Thread"-----------------------
  public void run()
  {
    // Read once before connecting so the catch blocks can still name the member's id, host and
    // port.
    MeasuringAgentClusterMemberData clusterMemberData = webSocketClient.getMeasuringAgentClusterMemberData();
    try
    {
      
      try
      {
        webSocketClient.connect();
        // Add cluster member id to the "successful connected cluster member set"
        synchronized( connectSuccessfulClusterMemberSet )
        {
          connectSuccessfulClusterMemberSet.add( clusterMemberData.getClusterMemberId() );
        }        
      }
      catch( Exception ex )
      {
        // Add cluster member id to the "connect failed cluster member map"
        synchronized( connectFailedClusterMemberMap )
        {
          connectFailedClusterMemberMap.put( clusterMemberData.getClusterMemberId(), ex.getMessage() );
        }
        this.log.message( 9, "WebSocket connection to cluster member failed: " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort(), ex );
      }
      
    }
    catch( Throwable tr )
    {
      // An Error from connect lands here and is only logged, so that member is added to neither
      // collection.
      this.log.message( 9, "WebSocket connection to cluster member failed: " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort(), tr );
    }
  }

}
