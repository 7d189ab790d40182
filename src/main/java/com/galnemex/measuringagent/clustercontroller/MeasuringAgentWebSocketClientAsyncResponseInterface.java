/*
 * Callback for agent messages with a negative or missing actionId, plus an optional
 * connection-close notice.
 */
package com.galnemex.measuringagent.clustercontroller;

import com.eclipsesource.json.JsonObject;

public interface MeasuringAgentWebSocketClientAsyncResponseInterface
{
  public abstract void onAsyncWebSocketResponse( JsonObject responseObject ) throws Exception;

  default public void onWebSocketClose() throws Exception
  {

  }

}
