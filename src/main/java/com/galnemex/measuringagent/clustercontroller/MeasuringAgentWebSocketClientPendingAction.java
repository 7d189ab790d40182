/*
 * Holds one synchronous action awaiting its reply: the id, name, send time and timeout are fixed
 * at creation, and a reply slot is filled later by the receiving thread and read by the waiting
 * one.
 */
package com.galnemex.measuringagent.clustercontroller;

import com.eclipsesource.json.JsonObject;

public class MeasuringAgentWebSocketClientPendingAction
{

  // ---Attributes---------------------------------------
  private final long actionId;
  private final String action;
  private final long sentTimestamp;
  private final long responseTimeoutMillis;
  /**
   * Volatile so the waiting thread, which polls without locks, sees the reply as soon as it is
   * set; null means no reply yet.
   */
  private volatile JsonObject actionResponseObject = null;


  // ---Constructor--------------------------------------
  public MeasuringAgentWebSocketClientPendingAction( long actionId, String action, long sentTimestamp, long responseTimeoutMillis )
  {
    this.actionId = actionId;
    this.action = action;
    this.sentTimestamp = sentTimestamp;
    this.responseTimeoutMillis = responseTimeoutMillis;
  }
  
  
  // ---Getter and setter--------------------------------
  public long getActionId()
  {
    return( this.actionId );
  }
  
  public String getAction()
  {
    return( this.action );
  }
  
  public long getSentTimestamp()
  {
    return( this.sentTimestamp );
  }
  
  public long getResponseTimeoutMillis()
  {
    return( this.responseTimeoutMillis );
  }
  
  public JsonObject getActionResponseObject()
  {
    return( this.actionResponseObject);
  }
  /**
   * Protected, so only this package or subclasses can store a reply.
   */
  protected void setActionResponseObject( JsonObject actionResponseObject )
  {
    this.actionResponseObject = actionResponseObject;
  }
  
}
