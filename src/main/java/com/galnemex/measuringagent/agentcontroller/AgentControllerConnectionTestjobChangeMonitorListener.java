package com.galnemex.measuringagent.agentcontroller;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.product.TestjobChangeMonitorEvent;
import com.galnemex.measuringagent.product.TestjobChangeMonitorListener;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Turns each test job state change into a "startMonitoring" JSON object and puts it on the shared
 * output queue of one Agent Controller connection.
 */
public class AgentControllerConnectionTestjobChangeMonitorListener implements TestjobChangeMonitorListener
{
  //##########################
  //### Instance constants ###
  //##########################
  private final HTTPdLogAdapterInterface log;
  private final String context;


  //#######################
  //### Instance values ###
  //#######################
  private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue;



  /**
   * TestjobChangeMonitorListener implementation for an Agent Controller connection.
   *
   * @param log
   *          The log adapter.
   * @param context
   *          The context which is added to each output object for response routing.
   * @param jsonOutputQueue
   *          The queue which receives the output JSON objects.
   */
  public AgentControllerConnectionTestjobChangeMonitorListener(HTTPdLogAdapterInterface log,
                                                               String context,
                                                               LinkedBlockingDeque<JsonObject> jsonOutputQueue)
  {
    this.log = log;
    this.context = context;
    this.jsonOutputQueue = jsonOutputQueue;
  }


  @Override
  public void onTestjobChange(TestjobChangeMonitorEvent monitorEvent) throws Exception
  {
    // Log level 4 is used here; the other classes log thread life cycle at 7 and errors at 8 or 9.
    log.message(4, "Measuring Agent job state change event detected: user id = " + monitorEvent.getUserId()
                                                                         + ", " + "remote test job id = " + monitorEvent.getRemoteTestjobId()
                                                                         + ", " + "job state = " + monitorEvent.getTestjobNewState());

    // get the event as JSON object
    com.eclipsesource.json.JsonObject responseObject = monitorEvent.toJsonObject();
    // A copy of the event's JSON object is made by serializing it and parsing the text again;
    // the copy is what gets the action and context and goes to the output queue.
    JsonObject responseObjectCopy = Json.parse(responseObject.toString()).asObject();


    // adds the action and the context for response routing
    responseObjectCopy.add("action", "startMonitoring");
    // Existing "action" or "context" members from the event are not replaced by add(); the added
    // ones follow them in the object.
    responseObjectCopy.add("context", context);

    // output the JSON object to main WebSocket connection
    jsonOutputQueue.addFirst(responseObjectCopy);
  }


}
