/*
 * Wraps one WebSocket connection to one measuring agent and matches its replies to the actions
 * sent over it. sendActionObject gives each action a positive id, registers it as pending and
 * sends it. onText, called for each incoming text frame, stores a reply on the pending entry with
 * the same id. waitForActionResponseObject polls that entry until the reply or its deadline.
 * Replies with a negative or missing id go to the async response interface instead, matching the
 * negative ids from sendAsyncActionObject. connect must succeed before anything is sent, and the
 * pending map and cancel set are shared between caller threads and the receiving thread.
 */
package com.galnemex.measuringagent.clustercontroller;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.server.product.MeasuringAgentClusterMemberData;
import com.galnemex.tools.websocket.WebSocketClient;
import com.galnemex.tools.websocket.WebSocketClientContext;
import com.galnemex.tools.websocket.WebSocketClientListenerException;
import com.galnemex.tools.websocket.WebSocketClientListenerInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

public class MeasuringAgentWebSocketClient implements WebSocketClientListenerInterface
{

  // ---Attributes---------------------------------------
  private final static int WEB_SOCKET_CONNECT_TIMEOUT_MILLIS = 10000; // 10 seconds
  private final static long WEB_SOCKET_FRAME_SEND_TIMEOUT_MILLIS = 90000; // 90 seconds

  /**
   * Synchronous ids count up from 1 and async ids count down from -1, so onText can tell them
   * apart by sign alone.
   */
  private final AtomicLong actionIdCounter = new AtomicLong();
  private final AtomicLong asyncActionIdCounter = new AtomicLong();
  private final HTTPdLogAdapterInterface log;
  private final MeasuringAgentClusterMemberData measuringAgentClusterMemberData;
  private final WebSocketClient webSocketClient;
  private WebSocketClientContext webSocketClientContext;

  /**
   * Must be set before sendAsyncActionObject; while it is null, async messages are dropped in
   * onText.
   */
  private MeasuringAgentWebSocketClientAsyncResponseInterface asyncResponseInterface = null;

  /**
   * Volatile because onClose may clear it on the receiving thread while callers check it before
   * sending.
   */
  private volatile boolean webSocketConnected = false;
  private final HashMap<Long,MeasuringAgentWebSocketClientPendingAction> pendingActionsMap = new HashMap<Long,MeasuringAgentWebSocketClientPendingAction>();
  /**
   * Ids of cancelled waits whose late replies onText must ignore; ids are never reused, since the
   * counter only increments.
   */
  private final HashSet<Long> cancelActionsSet = new HashSet<Long>();
  
  
  // ---Constructor--------------------------------------
  public MeasuringAgentWebSocketClient( HTTPdLogAdapterInterface log, MeasuringAgentClusterMemberData measuringAgentClusterMemberData )
  {
    this.log = log;
    this.measuringAgentClusterMemberData = measuringAgentClusterMemberData;
    // The client reports text frames and close events back to this object through the listener
    // interface.
    this.webSocketClient = new WebSocketClient( measuringAgentClusterMemberData.getAgentHost(), measuringAgentClusterMemberData.getAgentPort(), "/com/galnemex/measuringagent/userapi/WebSocketApiV1", this );
    this.webSocketClient.setConnectTimeoutMillis( WEB_SOCKET_CONNECT_TIMEOUT_MILLIS );
    this.webSocketClient.setFrameSendTimeoutMillis( WEB_SOCKET_FRAME_SEND_TIMEOUT_MILLIS );
  }
  
  
  // ---Init---------------------------------------------
  public void setAsyncResponseInterface( MeasuringAgentWebSocketClientAsyncResponseInterface asyncResponseInterface )
  {
    this.asyncResponseInterface = asyncResponseInterface;
  }

  
  // ---Getter-------------------------------------------
  public MeasuringAgentClusterMemberData getMeasuringAgentClusterMemberData()
  {
    return( this.measuringAgentClusterMemberData );
  }

  
  // ---Open and close the client------------------------
  public void connect() throws Exception
  {
    // If this throws, the flag below stays false, so sends keep failing with IOException.
    this.webSocketClientContext = this.webSocketClient.connect();
    this.webSocketConnected = true;
    if( this.log != null ) this.log.message( 7, this.getClass().getSimpleName() + " connected to " + this.measuringAgentClusterMemberData.getAgentHost() + ":" + this.measuringAgentClusterMemberData.getAgentPort() );
  }
  
  public void disconnect() throws IOException, InterruptedException
  {
    try
    {
      // Only an open connection is closed; the finally clears the flag even if closing throws, so
      // the client isn't left marked connected after a failed disconnect.
      if( this.webSocketConnected ) this.webSocketClient.disconnect( 1500 );      
    }
    finally
    {
      this.webSocketConnected = false;
    }
  }

  
  // ---Public methods-----------------------------------
  public boolean isWebSocketConnected()
  {
    return( this.webSocketConnected );
  }
  
  public long sendActionObject( JsonObject jsonObject, JsonObject clusterMemberSpecificObject, long responseTimeoutMillis ) throws IOException
  {
    if( this.webSocketConnected == false ) throw new IOException( "WebSocket not connected to measuring agent" );

    long userId = jsonObject.getLong("userId", -1 );
    if( userId == -1 ) throw new IllegalArgumentException( "'userId' required in JSON object" );
    String action = jsonObject.getString("action", "" ).trim();
    if( action.length() == 0 ) throw new IllegalArgumentException( "'action' required in JSON object" );
    
    // Fields go into a new object built from jsonObject, leaving the caller's object unchanged.
    JsonObject clonedObject = new JsonObject( jsonObject );
    if( clusterMemberSpecificObject != null ) clonedObject.add( "clusterMemberSpecificObject", clusterMemberSpecificObject );
    clonedObject.add( "authToken", this.measuringAgentClusterMemberData.getAgentAuthToken() );
    long actionId = this.actionIdCounter.incrementAndGet();
    clonedObject.add( "actionId", actionId );
    // The pending entry is registered before the frame goes out; a reply arriving first would
    // otherwise find no entry and make onText throw.
    synchronized( this.pendingActionsMap )
    {
      // The deadline starts here: with a 3000 ms timeout registered at time 1000, waiting gives up
      // after 4000.
      this.pendingActionsMap.put( actionId, new MeasuringAgentWebSocketClientPendingAction( actionId, action, System.currentTimeMillis(), responseTimeoutMillis ) );
    }
    clonedObject.add( "sendActionTimestamp", System.currentTimeMillis() );

    this.webSocketClientContext.sendTextFrame( clonedObject.toString() );
    return( actionId );
  }
  
  public long sendAsyncActionObject( JsonObject jsonObject ) throws IOException
  {
    if( this.asyncResponseInterface == null ) throw new RuntimeException( "Interface to receive asynchronous WebSocket responses not set" );
    if( this.webSocketConnected == false ) throw new IOException( "WebSocket not connected to measuring agent" );

    long userId = jsonObject.getLong("userId", -1 );
    if( userId == -1 ) throw new IllegalArgumentException( "'userId' required in JSON object" );
    String action = jsonObject.getString("action", "" ).trim();
    if( action.length() == 0 ) throw new IllegalArgumentException( "'action' required in JSON object" );
    
    // Unlike the synchronous send, fields are added straight into the caller's object, so it keeps
    // authToken and actionId afterwards.
    jsonObject.add( "authToken", this.measuringAgentClusterMemberData.getAgentAuthToken() );
    // Yields -1, -2 and so on; replies carrying these ids reach the async interface, not a pending
    // entry.
    long actionId = this.asyncActionIdCounter.decrementAndGet();
    jsonObject.add( "actionId", actionId );

    this.webSocketClientContext.sendTextFrame( jsonObject.toString() );
    return( actionId );
  }
  
  public JsonObject waitForActionResponseObject( long actionId ) throws InterruptedException, MeasuringAgentWebSocketClientResponseTimeoutException
  {
    try
    {
      MeasuringAgentWebSocketClientPendingAction pendingAction;
      synchronized( this.pendingActionsMap )
      {
        pendingAction = this.pendingActionsMap.get( actionId );
        // Also reached after a first wait or a cancel, since both remove the entry.
        if( pendingAction == null ) throw new IllegalArgumentException( "Invalid action id" );
      }
      
      // A reply may already be here when the wait begins, so it is returned without sleeping.
      if( pendingAction.getActionResponseObject() != null )
      {
        pendingAction.getActionResponseObject().remove( "actionId" );
        return( pendingAction.getActionResponseObject() );        
      }
      
      // Check for messages received from the server
      do
      {
        // Polls every 20 ms; the response field is volatile, so the receiving thread's write is
        // seen without the map lock.
        Thread.currentThread().sleep( 20 );
        // The do-while sleeps and checks once even if the deadline has already passed; the loop
        // ends once the current time exceeds sentTimestamp plus the timeout.
        if( pendingAction.getActionResponseObject() != null )
        {
          pendingAction.getActionResponseObject().remove( "actionId" );
          return( pendingAction.getActionResponseObject() );
        }
      } while( System.currentTimeMillis() <= ( pendingAction.getSentTimestamp() + pendingAction.getResponseTimeoutMillis() ) );
  
      // Response did not arrive by timeout?
      throw new  MeasuringAgentWebSocketClientResponseTimeoutException( "Response timeout (" + pendingAction.getResponseTimeoutMillis() + " ms) exceeded for action = " + pendingAction.getAction() + ", actionId = " + pendingAction.getActionId() );
    }
    finally
    {
      synchronized( this.pendingActionsMap )
      {
        // Runs on every exit, whether reply, timeout or interruption, so a waited id always leaves
        // the map.
        this.pendingActionsMap.remove( actionId );
      }
    }
  }
  
  public void cancelReceiveActionResponseObject( long actionId )
  {
    synchronized( this.cancelActionsSet )
    {
      // Recorded before removal, so a reply racing in after removal is dropped instead of hitting
      // the missing-entry check in onText and throwing.
      this.cancelActionsSet.add( actionId );
    }
    synchronized( this.pendingActionsMap )
    {
      this.pendingActionsMap.remove( actionId );
    }
  }
    

  // ---Receive web socket text frames from the API------
  @Override
  public void onText( WebSocketClientContext clientContext, String text, long receiveTimeMillis ) throws IOException, InterruptedException, WebSocketClientListenerException
  {
    // Text that isn't a JSON object makes this throw, and the exception leaves onText.
    JsonObject actionResponseObject = Json.parse( text ).asObject();
    // A missing actionId reads as -1 and so takes the async branch.
    long actionId = actionResponseObject.getLong( "actionId", -1 );
    synchronized( this.cancelActionsSet )
    {
      if( this.cancelActionsSet.contains( actionId ) == true ) return; // Canceled method call
    }
    
    // Id 0 is never issued by the synchronous counter, so a reply carrying 0 finds no entry and
    // throws below.
    if( actionId >= 0 )
    {
      // Synchronous response to a previously sent action
      synchronized( this.pendingActionsMap )
      {
        MeasuringAgentWebSocketClientPendingAction pendingAction = this.pendingActionsMap.get( actionId );
        // A reply to a wait that already timed out also ends up here, since the finished wait
        // removed its entry.
        if( pendingAction == null ) throw new WebSocketClientListenerException( "Missing or invalid WebSocketApiV1 'action id' received from measuring agent" );
        pendingAction.setActionResponseObject( actionResponseObject );
      }
    }
    else
    {
      // Asynchronous response from the measuring agent
      if( this.asyncResponseInterface != null )
      {
        try
        {
          // Callback failures are caught and logged, so an Exception from the implementation
          // doesn't leave onText.
          this.asyncResponseInterface.onAsyncWebSocketResponse( actionResponseObject );
        }
        catch( Exception ex )
        {
          if( this.log != null ) this.log.message( 9, "Implementation Error in MeasuringAgentWebSocketClientAsyncResponseInterface", ex );
          else ex.printStackTrace();
        }
      }
    }
  }
  
  @Override
  public void onClose( WebSocketClientContext clientContext ) throws IOException, InterruptedException, WebSocketClientListenerException
  {
    // Cleared first so sends fail fast from now on; waits already in progress are not woken and
    // end at their deadline.
    this.webSocketConnected = false;
    if( this.log != null ) this.log.message( 7, this.getClass().getSimpleName() + " connection closed to " + this.measuringAgentClusterMemberData.getAgentHost() + ":" + this.measuringAgentClusterMemberData.getAgentPort() );
    if( this.asyncResponseInterface != null )
    {
      try
      {
        this.asyncResponseInterface.onWebSocketClose();
      }
      catch( Exception ex )
      {
        if( this.log != null ) this.log.message( 9, "Implementation Error in MeasuringAgentWebSocketClientAsyncResponseInterface", ex );
        else ex.printStackTrace();
      }
    }
  }

  
  // ---Main (only for testing)--------------------------
  public static void main( String[] args )
  {
    try
    {

      MeasuringAgentClusterMemberData measuringAgentClusterMemberData = new MeasuringAgentClusterMemberData(
        1, // long userId, 
        1, // int clusterNumber
        1, // long clusterMemberId
        true, // boolean measuringAgentEnabled
        "Local Agent", // String agentName, 
        "127.0.0.1", // String agentHost, 
        8080, // int agentPort, 
        "AGENT_AUTH_TOKEN"
      );

      // Test run with a null log, which every log call in this class checks for; it sends one
      // health-check ping with a 3000 ms reply timeout.
      MeasuringAgentWebSocketClient measuringAgentWebSocketClient = new MeasuringAgentWebSocketClient( null, measuringAgentClusterMemberData );
      measuringAgentWebSocketClient.connect();
      
      JsonObject actionObjet = new JsonObject();
      actionObjet.add( "userId", 13 );
      actionObjet.add( "action", "pingClusterMemberHealthCheck" );
      actionObjet.add( "currentSystemTime", System.currentTimeMillis() );
      long actionId = measuringAgentWebSocketClient.sendActionObject( actionObjet, null, 3000 );
      JsonObject responseObject = measuringAgentWebSocketClient.waitForActionResponseObject( actionId );
      System.out.println( "responseObject = " + responseObject.toString() );
      
      Thread.currentThread().sleep( 10000 );
      measuringAgentWebSocketClient.disconnect();      
    }
    catch( Exception ex )
    {
      ex.printStackTrace();
    }
  }

}
