/*
 * Runs one agent-controller request on its own thread. run() picks a handler by the action string,
 * and the handler reads userId, context and other fields from the JSON input. It then works on the
 * user's testjob files, the agent's OS process map or the job's data collector, and builds a
 * JsonApiResponse whose payload echoes the action and context. Handlers that complete normally end
 * by putting that response, either the success payload or a generic error text, at the head of the
 * output deque handed in by the constructor. The action and its input must be set, through a
 * constructor or the setters, before start(); the submit action reads the raw text field while
 * every other action reads the parsed object. Exceptions that escape a handler are logged by run()
 * and produce no response.
 */
package com.galnemex.measuringagent.agentcontroller;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdMimeType;
import com.belrora.qahttpd.HTTPdUtils;
import com.galnemex.measuringagent.apilib.JsonApiResponse;
import com.galnemex.measuringagent.datacollector.DataCollectorCurrentStateFile;
import com.galnemex.measuringagent.datacollector.DataCollectorProcessStartException;
import com.galnemex.measuringagent.datacollector.DataCollectorProtocolLib;
import com.galnemex.measuringagent.datacollector.internalapi.client.DataCollectorConnectData;
import com.galnemex.measuringagent.datacollector.internalapi.client.DataCollectorConnection;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.internal.OSUserProcessSanityMapEntry;
import com.galnemex.measuringagent.product.TestjobChangeMonitor;
import com.galnemex.measuringagent.product.TestjobExecutor;
import com.galnemex.measuringagent.product.UserDirAndFileLib;
import com.galnemex.measuringagent.userapi.ApiV1;
import com.galnemex.measuringagent.userapi.ApiV1ResponseObject;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestPropertiesJUnitConfig;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.server.utils.VerifyBasicInput;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;

import com.eclipsesource.json.Json;

import org.apache.commons.io.FileUtils;

/**
 * One instance carries a single action, so a new request needs a new thread object, since a Java
 * Thread can be started only once. The handlers share no state with each other beyond the final
 * fields and the output deque; everything else lives in local variables of the handler that runs.
 */
public class AgentControllerConnectionExecutorThread extends Thread {

	/**
	 * Source of every service the handlers use: the HTTPd log adapter, the OS user process sanity
	 * map, the testjob change monitor, the measuring agent properties and the configured limits
	 * and feature flags.
	 */
	private final MeasuringAgentContext measuringAgentContext;
	private final HTTPdLogAdapterInterface log;
	private final TestjobChangeMonitor testjobChangeMonitor;

	/**
	 * Selects the handler in run(). The empty default matches no case, so a thread built with the
	 * two-argument constructor and never given setAction only logs "Unsupported action".
	 */
	private String action = "";
	/**
	 * Parsed request used by every action except apiV1_submitNewTestjob. It stays null unless a
	 * constructor or setInputObject supplies it. A handler reading from a null object throws, and
	 * run() then logs the failure without queuing a response.
	 */
	private JsonObject inputObject = null;
	/**
	 * Raw request text, read only by apiV1_submitNewTestjob, which parses it itself; other actions
	 * ignore it.
	 */
	private String inputObjectAsText = "";
	/**
	 * The deque created here is replaced by the caller's deque in all three constructors, so
	 * responses always go to the queue the caller shares with its reader. putFirst inserts at the
	 * head, ahead of entries already waiting.
	 */
	private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<JsonObject>();  // unlimited size

	
	/**
	 * Builds a thread with no action yet; setAction and setInputObject or setInputObjectAsText
	 * must be called before start() for run() to do any work.
	 */
	public AgentControllerConnectionExecutorThread( MeasuringAgentContext pMeasuringAgentContext, LinkedBlockingDeque<JsonObject> pJsonOutputQueue ) {
		this.measuringAgentContext = pMeasuringAgentContext;
		this.log = pMeasuringAgentContext.getHttpdContext().getLogAdapter();
		this.testjobChangeMonitor = pMeasuringAgentContext.getTestjobChangeMonitor();
		this.jsonOutputQueue = pJsonOutputQueue;
	}


	/**
	 * Form for every action that takes a parsed JsonObject; the raw text field stays empty.
	 */
	public AgentControllerConnectionExecutorThread( MeasuringAgentContext pMeasuringAgentContext, LinkedBlockingDeque<JsonObject> pJsonOutputQueue, String pAction, JsonObject pInputObject ) {
		this.measuringAgentContext = pMeasuringAgentContext;
		this.log = pMeasuringAgentContext.getHttpdContext().getLogAdapter();
		this.testjobChangeMonitor = pMeasuringAgentContext.getTestjobChangeMonitor();
		this.jsonOutputQueue = pJsonOutputQueue;
		this.action = pAction;
		this.inputObject = pInputObject;
	}
	
	
	/**
	 * Use this form for apiV1_submitNewTestjob; that action parses the text itself into a
	 * JsonObject, so the parsed-object field stays null here.
	 */
	public AgentControllerConnectionExecutorThread( MeasuringAgentContext pMeasuringAgentContext, LinkedBlockingDeque<JsonObject> pJsonOutputQueue, String pAction, String pInputObjectAsText ) {
		this.measuringAgentContext = pMeasuringAgentContext;
		this.log = pMeasuringAgentContext.getHttpdContext().getLogAdapter();
		this.testjobChangeMonitor = pMeasuringAgentContext.getTestjobChangeMonitor();
		this.jsonOutputQueue = pJsonOutputQueue;
		this.action = pAction;
		this.inputObjectAsText = pInputObjectAsText;
	}
	
	
	/**
	 * Takes effect only if called before start(). Writes made before Thread.start are visible to
	 * the started thread by the Java memory model, but later calls race with run() and are not
	 * synchronized.
	 */
	public void setAction( String pAction ) {
		action = pAction;
	}
	
	
	/**
	 * Must be set before start() for any action other than apiV1_submitNewTestjob, otherwise the
	 * handler reads a null object.
	 */
	public void setInputObject( JsonObject pInputObject ) {
		inputObject = pInputObject;
	}
	

	/**
	 * Only apiV1_submitNewTestjob reads this text; it must be valid JSON with an object at the top
	 * level or the parse throws inside run().
	 */
	public void setInputObjectAsText( String pInputObjectAsText ) {
		inputObjectAsText = pInputObjectAsText;
	}
	

	/**
	 * Dispatches on the action string to the matching private handler and returns when it
	 * finishes; the handler itself queues the reply. A string switch on a null action throws
	 * NullPointerException, which lands in the catch below and is logged like any handler failure.
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	public void run() {
		try {
			switch( action ) {
				case "apiV1_submitNewTestjob":
					apiV1_submitNewTestjob( inputObjectAsText );
					break;
				
				case "apiV1_makeTestjobReadyToRun":
					apiV1_makeTestjobReadyToRun( inputObject );
					break;
					
				case "apiV1_startTestjob":
					apiV1_startTestjob( inputObject );
					break;

				case "apiV1_stopTestjob":
					apiV1_stopTestjob( inputObject );
					break;

				case "apiV1_killTestjob":
					apiV1_killTestjob( inputObject );
					break;

				case "apiV1_getTestjobOutDirectoryFilesInfo":
					apiV1_getTestjobOutDirectoryFilesInfo( inputObject );
					break;

				case "apiV1_getFileOfTestjobOutDirectory":
					apiV1_getFileOfTestjobOutDirectory( inputObject );
					break;

				case "apiV1_deleteTestjobOfUser":
					apiV1_deleteTestjobOfUser( inputObject );
					break;
					
				case "apiV1_deleteMultipleTestjobsOfUser":
					apiV1_deleteMultipleTestjobsOfUser( inputObject );
					break;

				case "apiV1_getAllTestjobsOfUser":
					apiV1_getAllTestjobsOfUser( inputObject );
					break;
					
				case "apiV1_getAllProcessesOfUser":
					apiV1_getAllProcessesOfUser( inputObject );
					break;

				case "apiV1_getProcessInfoOfUser":
					apiV1_getProcessInfoOfUser( inputObject );
					break;

				case "apiV1_suspendResumeTestjob":
					apiV1_suspendResumeTestjob( inputObject );
					break;

				case "apiV1_killProcessOfUser":
					apiV1_killProcessOfUser( inputObject );
					break;

				case "apiV1_getTestjobProperties":
					apiV1_getTestjobProperties( inputObject );
					break;
					
				case "apiV1_setTestResultAnnotation":
					apiV1_setTestResultAnnotation( inputObject );
					break;
					
				case "apiV1_getTestResultAnnotations":
					apiV1_getTestResultAnnotations( inputObject );
					break;
					
				case "apiV1_addTestResultAnnotationUserEvent":
					apiV1_addTestResultAnnotationUserEvent( inputObject );
					break;
					
				case "apiV1_deleteTestResultAnnotationUserEvent":
					apiV1_deleteTestResultAnnotationUserEvent( inputObject );
					break;
					
				// An unknown action queues nothing, so whoever sent the request receives no reply
				// for it; only the log records the name.
				default:
					log.message( 9, "Unsupported action '" + action + "' in " + this.getClass().getName() );
			}
		} catch( Exception ex ) {
			// Catches anything a handler lets through: IOException from the file handlers that
			// declare it, runtime errors from missing input fields, and InterruptedException from
			// putFirst. The action name is logged with the exception, and no error response is
			// built here.
			log.message( 9, "Error in " + this.getClass().getSimpleName() + " | action = " + action, ex );
		}
		
		
	}
	
	
	/**
	 * Submits a new testjob for the user; the API result is serialized to JSON text and parsed
	 * again into a JsonObject for the response payload.
	 */
	private void apiV1_submitNewTestjob( String pInputObjectText ) throws InterruptedException {
		
		// Parsing happens outside the try below, so malformed text throws straight to run() and no
		// error response is queued. userId falls back to -1 when the field is missing.
		com.eclipsesource.json.JsonObject inputObject = Json.parse( pInputObjectText ).asObject();
		long userId = inputObject.getLong( "userId", -1 );
		String context = inputObject.getString( "context", "" );
		
		// Every handler starts its response the same way, with action and context echoed back
		// unchanged, so a reply can be matched to its request by those two values.
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_submitNewTestjob" );
		jsonApiResponse.addPayload( "context", context );
		
		try {
			// The API response object is turned into text with toString and parsed again, so the
			// payload holds a JsonObject of the same JSON library as the rest of the response.
			ApiV1ResponseObject apiV1ResponseObject = ApiV1.processSubmitNewTestjob( measuringAgentContext, userId, inputObject );
			jsonApiResponse.addPayload( "apiV1ResponseObject", com.eclipsesource.json.Json.parse(apiV1ResponseObject.toString()).asObject() );
			
		} catch( Exception ex ) {
			log.message( 9, "Failed to process submit of new testjob", ex );
			jsonApiResponse.setGenericErrorText( "Failed to process submit of new testjob: " + ex );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}
		

	/**
	 * Prepares a stored testjob to run: loads its .testjob.properties and test properties, checks
	 * the script type, starts the data collector OS process, then marks the job "ready to run",
	 * saves it, reports the change and returns the saved properties. Any rejection or failure
	 * queues an error response and leaves the state on disk unchanged.
	 */
	private void apiV1_makeTestjobReadyToRun( JsonObject inputObject ) throws InterruptedException {
		
		long userId = inputObject.getLong( "userId", -1 );
		long remoteTestjobId = inputObject.getLong( "remoteTestjobId", -1 );
		String context = inputObject.getString( "context", "" );
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_makeTestjobReadyToRun" );
		jsonApiResponse.addPayload( "context", context );
		
		try {
			TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser( measuringAgentContext, userId, remoteTestjobId );
			// A null result means no properties could be loaded for this user and remote id; the
			// user and id are not checked further here.
			if( testjobProperties == null ) {
				jsonApiResponse.setGenericErrorText( "Failed to load .testjob.properties for remote testjob id = " + remoteTestjobId );
				jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
				return;
				
			}
		
			TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob( measuringAgentContext, userId, remoteTestjobId );
			// A missing scriptType property becomes the empty string, which later falls into the
			// default branch and is reported as unsupported.
			String scriptType = testProperties.getProperty( "scriptType", "" );
			
			// Extra gates apply only to Selenium4byJUnit4 jobs. With Selenium jobs disabled on the
			// agent the reply reads "Unsupported script type", the same text an unknown type gets;
			// with them enabled, the browser type from the job's JSON config must also be one the
			// agent supports.
			if( scriptType.compareTo( "Selenium4byJUnit4" ) == 0 ) {
				if( measuringAgentContext.isSeleniumTestJobsEnabled() == false ) {
					jsonApiResponse.setGenericErrorText( "Unsupported script type" );
					jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
					return;
					
				}
				
				// The JUnit config wraps the test properties' JSON config object; only its
				// Selenium web browser type is used here.
				TestPropertiesJUnitConfig jUnitConfig = new TestPropertiesJUnitConfig( testProperties.getPropertyJsonConfigObject() );
				if( measuringAgentContext.isSeleniumWebBrowserTypeSupported( jUnitConfig.getSeleniumWebBrowserType() ) == false ) {
					jsonApiResponse.setGenericErrorText( "Unsupported selenium web browser type" );
					jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
					return;
					
				}
				
			}
				
			// The PowerShellCore6 case and the grouped Java and JavaScript cases make the same
			// call with the same protocol constant, so both start one data collector process per
			// job that writes one output file per user.
			switch( scriptType ) {
				
	            case "PowerShellCore6":
	    			try {
						ApiV1ResponseObject responseObject = new ApiV1ResponseObject();
	    				// The callee reports ordinary errors through responseObject rather than by
	    				// throwing; its error text is copied into the reply. A
	    				// DataCollectorProcessStartException is replaced by a fixed message.
	    				ApiV1.startDataCollectorOSProcess( measuringAgentContext, userId, testjobProperties, testProperties, DataCollectorProtocolLib.PROTOCOL_TYPE_ONE_OUTPUT_FILE_PER_USER_GALNEMEX_TAILER, responseObject );
	    				if( responseObject.isError() ) {
	    					jsonApiResponse.setGenericErrorText( responseObject.getErrorText() );
	    					
	    				}
						
	    			} catch( DataCollectorProcessStartException pse ) {
	    				jsonApiResponse.setGenericErrorText( "Start of Data Collector process failed" );
	    				
	    			}
					// Both error routes converge here, so the method returns before the state is
					// changed and the collector failure is the only thing the requester sees.
					if( jsonApiResponse.isError() ) {
						jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
						return;
						
					}

	    			break;
	    			
	            case "OpenJDK8Jar":
	            case "OpenJDK11Jar":
	            case "JUnit4":
	            case "Selenium4byJUnit4":
	            case "JavaScriptRhino":
	    			try {
						ApiV1ResponseObject responseObject = new ApiV1ResponseObject();
	    				ApiV1.startDataCollectorOSProcess( measuringAgentContext, userId, testjobProperties, testProperties, DataCollectorProtocolLib.PROTOCOL_TYPE_ONE_OUTPUT_FILE_PER_USER_GALNEMEX_TAILER, responseObject );
	    				if( responseObject.isError() ) {
	    					jsonApiResponse.setGenericErrorText( responseObject.getErrorText() );
	    					
	    				}
						
	    			} catch( DataCollectorProcessStartException pse ) {
	    				jsonApiResponse.setGenericErrorText( "Start of Data Collector process failed" );
	    				
	    			}
					if( jsonApiResponse.isError() ) {
						jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
						return;
						
					}
	            	
	            	break;
	            	
				// Any script type not listed, including the empty string from a missing property,
				// ends the request with an error and no process start.
				default:
					jsonApiResponse.setGenericErrorText( "Unsupported script type" );
					jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
					return;
				
			}
			
			// The state is set, written to disk and only then reported, so listeners notified by
			// the change monitor see the saved value. This runs only after the data collector
			// process start reported no error.
			testjobProperties.setProperty( "testjobState", "ready to run" );
			testjobProperties.writeFile();
	        measuringAgentContext.getTestjobChangeMonitor().reportStateChange( userId, testjobProperties, -1, -1 );  // notify all connected controllers
	        
			// The properties are converted to text and reparsed, the same round trip used
			// elsewhere to place them into the response payload.
			jsonApiResponse.addPayload( "testjobProperties", com.eclipsesource.json.Json.parse( testjobProperties.getAsJsonObject().toString()).asObject() );
			
		} catch( Exception ex ) {
			log.message( 9, "Failed to make testjob ready to run", ex );
			jsonApiResponse.setGenericErrorText( "Failed to make testjob ready to run: " + ex );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}

	
	/**
	 * Starts a prepared testjob. Checks run in this order: properties exist, agent limits on users
	 * and duration, the Selenium user limit, the testjob signature, a known script type with a
	 * successful data collector protocol start, and finally the testjob executor start. Only after
	 * all of these pass is the state set to "running", saved and reported.
	 */
	private void apiV1_startTestjob( JsonObject inputObject ) throws InterruptedException {
		
		long userId = inputObject.getLong( "userId", -1 );
		long remoteTestjobId = inputObject.getLong( "remoteTestjobId", -1 );
		String context = inputObject.getString( "context", "" );
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_startTestjob" );
		jsonApiResponse.addPayload( "context", context );
		
		try {
			TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser( measuringAgentContext, userId, remoteTestjobId );
			if( testjobProperties == null ) {
				jsonApiResponse.setGenericErrorText( "Testjob Properties not exists for remote testjob id = " + remoteTestjobId );
				jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
				return;
				
			}
		
			TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob( measuringAgentContext, userId, remoteTestjobId );
			String scriptType = testProperties.getProperty( "scriptType", "" );
			
			// A configured limit of -1 disables the check. The comparison is strictly greater, so
			// with a limit of 50 a job with 50 concurrent users passes and one with 60 is
			// rejected; a job without the property reads -1 and never exceeds a limit of zero or
			// more.
			if( measuringAgentContext.getLimitMaxUsersPerJob() != -1 ) {
				if( testjobProperties.getPropertyAsLong( "testjobConcurrentUsers", -1 ) > measuringAgentContext.getLimitMaxUsersPerJob() ) {
					jsonApiResponse.setGenericErrorText( "Limit of max. users per job exceeded" );
					jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
					return;
					
				}
			}

			// Same rule for the maximum test duration: -1 disables it, the job's value must not be
			// greater than the limit, and a missing property reads -1 and passes.
			if( measuringAgentContext.getLimitMaxJobDurationSeconds() != -1 ) {
				if( testjobProperties.getPropertyAsLong( "testjobMaxTestDuration", -1 ) > measuringAgentContext.getLimitMaxJobDurationSeconds() ) {
					jsonApiResponse.setGenericErrorText( "Limit of max. job duration exceeded" );
					jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
					return;
					
				}
			}
			
			// Selenium jobs must also satisfy their own user limit, checked after the general one,
			// so the smaller of the two effectively applies when both are set.
			if( scriptType.compareTo( "Selenium4byJUnit4" ) == 0 ) {
				if( measuringAgentContext.getSeleniumLimitMaxUsersPerJob() != -1 ) {
					if( testjobProperties.getPropertyAsLong( "testjobConcurrentUsers", -1 ) > measuringAgentContext.getSeleniumLimitMaxUsersPerJob() ) {
						jsonApiResponse.setGenericErrorText( "Limit of max. users per selenium job exceeded" );
						jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
						return;
						
					}
				}
			}

			// verifySignature is given the fixed string written into this call. A false result
			// gives "Invalid test job signature", while an exception during verification is logged
			// and reported with its message instead. Either way nothing is started.
			try {
				if( testjobProperties.verifySignature( "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAosyZEhUAzYStCK6yvrNCMO53gNIHW7QWTfq+JxGY9ZbcaBbc+NLlkyA1" +
						   															   "BQyxZ8LOUkCSahdQCdSDCoyuNAbh/aPTLIeLwgtAdcbFCQLztFRVnrcD90ejXenQeoARfe5pj5iV1OjJxUx770p4QyYeOdISW5/0HZl8" +
						   															   "EE4bjtAMppLH4Dbfv38QZo/lMbpxzDda0sBGq8loDKG00FRDUzYQTG+R43nGCt7BsPGaSAzmBuFrsWiGrExNwShQMPtB8LWJcyPm1cQS" +
						   															   "YzDFp3mojm40BJk42hHfaa5A1UqHvzPmNZSsUoLLsPtxcMhYau4A5u3G1Nyw2ECOgiIadzhQqtE18QIDAQAB")==false ) {
					jsonApiResponse.setGenericErrorText( "Invalid test job signature" );
					jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
					return;
				
				}
				
			} catch( Exception ex ) {
				log.message( 9, "Error at verify signature. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex );
				jsonApiResponse.setGenericErrorText( "Error at verify signature: " + ex.getMessage() );
				jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
				return;
				
			}
			
			// The script type cases mirror makeTestjobReadyToRun. Each listed type asks the job's
			// data collector to start its protocol, and a failure there is logged with ids and
			// reported as "Start of test job failed" before any executor exists.
			switch( scriptType ) {
				
	            case "PowerShellCore6":
	    			try {
	    				// trigger the data collector process to start the protocol
	    				ApiV1.dataCollectorStartProtocol( measuringAgentContext, userId, remoteTestjobId );
	    				
	    			} catch( Exception ex ) {
	    				log.message( 9, "Failed to trigger the data collector to start the protocol. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex );
	    				jsonApiResponse.setGenericErrorText( "Start of test job failed" );
	    				jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	    				return;
	    				
	    			}
	    			break;
	    			
	            case "OpenJDK8Jar":
	            case "OpenJDK11Jar":
	            case "JUnit4":
	            case "Selenium4byJUnit4":
	            case "JavaScriptRhino":
	    			try {
	    				// trigger the data collector process to start the protocol
	    				ApiV1.dataCollectorStartProtocol( measuringAgentContext, userId, remoteTestjobId );
	    				
	    			} catch( Exception ex ) {
	    				log.message( 9, "Failed to trigger the data collector to start the protocol. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex );
	    				jsonApiResponse.setGenericErrorText( "Start of test job failed" );
	    				jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	    				return;
	    				
	    			}
	            	
	            	break;
	            	
				default:
					jsonApiResponse.setGenericErrorText( "Unsupported script type" );
					jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
					return;
				
			}
			
			// create and start testjob executor
			TestjobExecutor testjobExecutor = new TestjobExecutor( userId, remoteTestjobId, testjobProperties, testProperties, measuringAgentContext );
			// The executor is created and started only after the protocol start succeeded. If
			// startTestjob throws, the reply gets the same generic text and the stored state is
			// left as it was.
			try {
				testjobExecutor.startTestjob();
				
			} catch( Exception ex ) {
				log.message( 9, "Failed to start test job id = " + remoteTestjobId + " for user id = " + userId, ex );
				jsonApiResponse.setGenericErrorText( "Start of test job failed" );
				jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
				return;
				
			}
		
			// Written and reported only after the executor started, so a "running" state on disk
			// follows a successful start here.
			testjobProperties.setProperty( "testjobState", "running" );
			testjobProperties.writeFile();
	        measuringAgentContext.getTestjobChangeMonitor().reportStateChange( userId, testjobProperties, -1, -1 );  // notify all connected controllers
	        
			jsonApiResponse.addPayload( "testjobProperties", com.eclipsesource.json.Json.parse( testjobProperties.getAsJsonObject().toString()).asObject() );
	        
		} catch( Exception ex ) {
			log.message( 9, "Failed to start testjob", ex );
			jsonApiResponse.setGenericErrorText( "Failed to start testjob : " + ex );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}
	
	
	/**
	 * Requests a graceful stop of a running job by creating an abort marker file in its out
	 * subdirectory. The state is not changed here, and the success reply carries only action and
	 * context.
	 */
	private void apiV1_stopTestjob( JsonObject inputObject ) throws InterruptedException {
		
		long userId = inputObject.getLong( "userId", -1 );
		long remoteTestjobId = inputObject.getLong( "remoteTestjobId", -1 );
		String context = inputObject.getString( "context", "" );
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_stopTestjob" );
		jsonApiResponse.addPayload( "context", context );
		
		try {
			TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser( measuringAgentContext, userId, remoteTestjobId );
			if( testjobProperties == null ) {
				jsonApiResponse.setGenericErrorText( "Invalid remote test job id" );
				jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
				return;
				
			}
			// The state must be exactly "running"; any other value, or none, is rejected before
			// files are touched.
			if( testjobProperties.getProperty( "testjobState", "" ).compareTo( "running" ) != 0 ) {
				jsonApiResponse.setGenericErrorText( "Test job not in running state" );
				jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
				return;
				
			}
				
			TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob( measuringAgentContext, userId, remoteTestjobId );
			// A job whose out subdirectory does not exist gets the same "Invalid remote test job
			// id" text as a job with no properties.
			File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory( measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId );
			if( testjobOutSubDirectory.exists() == false ) {
				jsonApiResponse.setGenericErrorText( "Invalid remote test job id" );
				jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
				return;
				
			}
		
			String scriptType = testProperties.getProperty( "scriptType", "" );
			
			switch( scriptType ) {
				
	            case "PowerShellCore6":
	            case "OpenJDK8Jar":
	            case "OpenJDK11Jar":
	            case "JUnit4":
	            case "Selenium4byJUnit4":
	            case "JavaScriptRhino":
	            	
	            	// The marker file sits in the job's out subdirectory under its canonical path,
	            	// and writing it creates it or overwrites an existing one. The same directory
	            	// is used for the suspend marker file.
	            	File stopTestjobFile = new File( testjobOutSubDirectory.getCanonicalPath() + File.separator + "GALNEMEX_Action_AbortTest.txt" );
	            	
	                FileWriter fw = null;
	                try {
	                	fw = new FileWriter( stopTestjobFile );
	                    fw.write( "Testjob aborted by action" );
	                    
	                    // A failure to record the annotation is only logged; the stop request
	                    // still counts as successful once the marker file is written.
	                    try {
	                    	ApiV1.addTestResultAnnotationSystemEvent( measuringAgentContext, userId, remoteTestjobId, "Stop Job triggered" );
	                    	
	                    } catch( Exception ex ) {
	                    	log.message( 9, "Failed to add test result annotation for user id = " + userId + ", remote testjob id = " + remoteTestjobId, ex );

	                    }
	                    
	                } catch( Exception ex ) {
	    				log.message( 9, "Failed to create stop test job file. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex );
	    				jsonApiResponse.setGenericErrorText( "Failed to create stop test job file" );
	    				jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	    				return;
	    				
	                } finally {
	                	if( fw != null ) fw.close();
	                	
	                }
	                
	            	break;
	            	
				default:
					jsonApiResponse.setGenericErrorText( "Unsupported script type" );
					jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
					return;
				
			}
			
		} catch( Exception ex ) {
			log.message( 9, "Failed to trigger stop of running job. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex );
			jsonApiResponse.setGenericErrorText( "Stop of testjob failed : " + ex );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}
	
	
	/**
	 * Forcibly ends every OS process the sanity map lists for this user and job, removes them from
	 * the map, marks a data collector's state file as stopped, and then sets the job state to
	 * "execution failed". The job must be in the "running" state to be killed.
	 */
	private void apiV1_killTestjob( JsonObject inputObject ) throws InterruptedException {
		
		long userId = inputObject.getLong( "userId", -1 );
		long remoteTestjobId = inputObject.getLong( "remoteTestjobId", -1 );
		String context = inputObject.getString( "context", "" );
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_killTestjob" );
		jsonApiResponse.addPayload( "context", context );
		
		try {
			TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser( measuringAgentContext, userId, remoteTestjobId );
			if( testjobProperties == null ) {
				jsonApiResponse.setGenericErrorText( "Invalid remote test job id" );
				jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
				return;
				
			}
			if( testjobProperties.getProperty( "testjobState", "" ).compareTo( "running" ) != 0 ) {
				jsonApiResponse.setGenericErrorText( "Test job not in running state" );
				jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
				return;
				
			}

			// The pid list comes from the sanity map, not from the OS, so only processes the agent
			// registered for this job are ended. An empty list skips straight to the state update.
			ArrayList<Long> alivePids = measuringAgentContext.getOsUserProcessSanityMap().getAllPidsOfRemoteTestjobId( userId, remoteTestjobId );
			alivePids.forEach( pid -> {
				OSUserProcessSanityMapEntry sanityMapEntry = measuringAgentContext.getOsUserProcessSanityMap().getProcessInfo( pid );
				if( sanityMapEntry != null ) {
					// destroyForcibly asks the OS to terminate the process and does not wait for
					// it to exit. The log line reads the pid and command from the handle right
					// after the request.
					ProcessHandle processHandle = sanityMapEntry.getProcessHandle();
					if( processHandle != null ) {
						processHandle.destroyForcibly();
						log.message( 7, "Process killed. PID = " + processHandle.pid() + " | " + processHandle.info().command() );
					
					}
					// The entry is removed from the map even when it had no process handle, so a
					// stale entry does not survive a kill.
					measuringAgentContext.getOsUserProcessSanityMap().removeProcess( pid );
					
					// Only data collector processes have a state file to update, and only an
					// existing file is changed. An IOException there is logged and does not stop
					// the loop or the state change below.
					if( sanityMapEntry.getProcessType() == OSUserProcessSanityMapEntry.OS_PROCESS_TYPE_EXECUTE_DATA_COLLECTOR ) {
						// update data collector state file
						try {
							DataCollectorCurrentStateFile currentStateFile = new DataCollectorCurrentStateFile( measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId );
							if( currentStateFile.exists() ) {
								currentStateFile.updateCollectorState( DataCollectorCurrentStateFile.COLLECTOR_STATE_OS_PROCESS_STOPPED );
								
							}
						} catch( IOException ie ) {
							log.message( 9, "Failed to update data collector state file for user id = " + userId + ", remote testjob id = " + remoteTestjobId, ie );
							// nothing todo...
							
						}
						
					}
					
				}
				
			});
			
			// The properties are read again from disk after the processes are gone. They are
			// written and reported only when the freshly read state is not already "execution
			// failed", which avoids a second report when the state on disk already says so.
			testjobProperties = UserDirAndFileLib.getTestjobOfUser( measuringAgentContext, userId, remoteTestjobId );
			if( testjobProperties.getProperty( "testjobState", "" ).compareTo( "execution failed" ) != 0 ) {
				
				testjobProperties.setProperty( "testjobState", "execution failed" );
				testjobProperties.writeFile();
		        measuringAgentContext.getTestjobChangeMonitor().reportStateChange( userId, testjobProperties, -1, -1 );  // notify all connected controllers
				
			}
	        
		} catch( Exception ex ) {
			log.message( 9, "Failed to kill running job. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex );
			jsonApiResponse.setGenericErrorText( "Kill of testjob failed : " + ex );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}


	/**
	 * Lists the plain files in a job's out subdirectory with name, size, modification time and
	 * MIME type. Subdirectories are skipped and the result is sorted by name ignoring case; for
	 * example b.txt, A.log and c.csv come out as A.log, b.txt, c.csv.
	 */
	private void apiV1_getTestjobOutDirectoryFilesInfo( JsonObject inputObject ) throws InterruptedException, IOException {
		
		long userId = inputObject.getLong( "userId", -1 );
		long remoteTestjobId = inputObject.getLong( "remoteTestjobId", -1 );
		String context = inputObject.getString( "context", "" );
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_getTestjobOutDirectoryFilesInfo" );
		jsonApiResponse.addPayload( "context", context );
		
		// The job is identified by its testjob directory; when that is missing the reply is an
		// error and the out subdirectory is never listed.
		if( UserDirAndFileLib.getTestjobDirectoryById( measuringAgentContext, userId, remoteTestjobId ).exists() == false ) {
			jsonApiResponse.setGenericErrorText( "Invalid remote test job id" );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory( measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId );
	
		// Names in one directory are unique, so keying by file name loses nothing; the map keeps
		// the File for the size and time lookups after sorting.
		HashMap<String,File> fileNamesMap = new HashMap<String,File>();
		File[] files = testjobOutSubDirectory.listFiles();
		for( File file : files ) {
			if( file != null ) {
				if( !file.isDirectory() ) {
					fileNamesMap.put( file.getName(), file );
					
				}
			}
		}
		
		ArrayList<String> fileNamesList = new ArrayList<String>( fileNamesMap.keySet() );
        // sort ignoring case
		fileNamesList.sort( String.CASE_INSENSITIVE_ORDER );
 
		// create json payload
		JsonArray filesInfoArray = new JsonArray();
		for( String fileName : fileNamesList ) {
			JsonObject o = new JsonObject();
			o.add( "fileName", fileName );
			// File.length gives the size in bytes and lastModified gives milliseconds since the
			// epoch; the MIME type is derived from the file name alone.
			o.add( "fileSize", fileNamesMap.get( fileName ).length() );
			o.add( "lastModified", fileNamesMap.get( fileName ).lastModified() );
			o.add( "mimeType", HTTPdMimeType.getMimeType( fileName ) );
			filesInfoArray.add( o );
			
		}
		jsonApiResponse.addPayload( "filesInfoArray", filesInfoArray );
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}
	
	
	/**
	 * Returns one file of a job's out subdirectory as Base64 text, optionally gzip-compressed
	 * first. The whole file is read into memory and placed into a single response.
	 */
	private void apiV1_getFileOfTestjobOutDirectory( JsonObject inputObject ) throws InterruptedException, IOException {
		
		long userId = inputObject.getLong( "userId", -1 );
		long remoteTestjobId = inputObject.getLong( "remoteTestjobId", -1 );
		String fileName = inputObject.getString( "fileName", "" );
		String context = inputObject.getString( "context", "" );
		boolean doGzipContent = inputObject.getBoolean( "doGzipContent", false );
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_getFileOfTestjobOutDirectory" );
		jsonApiResponse.addPayload( "context", context );
		jsonApiResponse.addPayload( "doGzipContent", doGzipContent );
		
		// The requested name is checked with verifyFileOrDirectoryName before it is joined to the
		// out directory path; a rejected name ends the request.
		if( VerifyBasicInput.verifyFileOrDirectoryName( fileName ) == false ) {
			jsonApiResponse.setGenericErrorText( "Invalid directory or file name" );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		
		if( UserDirAndFileLib.getTestjobDirectoryById( measuringAgentContext, userId, remoteTestjobId ).exists() == false ) {
			jsonApiResponse.setGenericErrorText( "Invalid remote test job id" );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory( measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId );
	
		File outFile = new File( testjobOutSubDirectory.getPath() + File.separator + fileName );
		// A missing file is reported with the same "Invalid remote test job id" text as a missing
		// job.
		if( outFile.exists() == false ) {
			jsonApiResponse.setGenericErrorText( "Invalid remote test job id" );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;

			
		}
		
		// The payload key depends on the mode: fileContentGzipB64 for gzip-then-Base64,
		// fileContentB64 for plain Base64. doGzipContent is echoed in the payload so the reply
		// states which form it carries.
		if( doGzipContent == true ) {
			String fileContentGzipB64 = Base64.getEncoder().encodeToString( HTTPdUtils.gZip( FileUtils.readFileToByteArray( outFile ) ) );
			jsonApiResponse.addPayload( "fileContentGzipB64", fileContentGzipB64 );
			
		} else {
			String fileContentB64 = Base64.getEncoder().encodeToString( FileUtils.readFileToByteArray( outFile ) );
			jsonApiResponse.addPayload( "fileContentB64", fileContentB64 );
			
		}
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}


	/**
	 * Deletes one testjob of the user: its data collector OS process is stopped first, then the
	 * testjob's files are removed recursively. A failure in stopping throws before deletion
	 * starts, and any exception becomes an error reply naming the remote id.
	 */
	private void apiV1_deleteTestjobOfUser( JsonObject inputObject ) throws InterruptedException {
		
		long userId = inputObject.getLong( "userId", -1 );
		long remoteTestjobId = inputObject.getLong( "remoteTestjobId", -1 );
		String context = inputObject.getString( "context", "" );
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_deleteTestjobOfUser" );
		jsonApiResponse.addPayload( "context", context );
		
		try {
			// stop Data Collector OS process
			ApiV1.stopDataCollectorOSProcess( measuringAgentContext, userId, remoteTestjobId );

			UserDirAndFileLib.deleteRecursivelyTestjob( measuringAgentContext, userId, remoteTestjobId );
		
		} catch( Exception ex ) {
			log.message( 9, "Failed to delete test job for user id = " + userId + ", remote testjob id = " + remoteTestjobId, ex );
			jsonApiResponse.setGenericErrorText( "Failed to delete remote testjob id = " + remoteTestjobId + " : " + ex );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}
	
	
	/**
	 * Deletes several testjobs in one request and reports how many succeeded and which failed,
	 * echoing messageId alongside action and context. Each id goes through the same
	 * stop-then-delete steps as the single delete.
	 */
	private void apiV1_deleteMultipleTestjobsOfUser( JsonObject inputObject ) throws InterruptedException {
		
		long userId = inputObject.getLong( "userId", -1 );
		String context = inputObject.getString( "context", "" );
		long messageId = inputObject.getLong( "messageId", -1 );
		// A missing array makes get return null and asArray throw, and a non-numeric element makes
		// asLong throw. Either case leaves this method for run(), which logs it and queues no
		// reply.
		JsonArray remoteTestjobIdsArray = inputObject.get( "remoteTestjobIdsArray" ).asArray();
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_deleteMultipleTestjobsOfUser" );
		jsonApiResponse.addPayload( "context", context );
		jsonApiResponse.addPayload( "messageId", messageId );
		
		int numTestjobsDeletedSuccessful = 0;
		JsonArray testjobDeleteFailedArray = new JsonArray();

		// Only IOException is caught per id, so one failed delete does not stop the rest. For ids
		// 5, 7 and 9 where 7 fails, the reply has numTestjobsDeletedSuccessful 2 and one failure
		// entry for 7 with its message.
		for( JsonValue jsonValue : remoteTestjobIdsArray ) {
			long remoteTestjobId = jsonValue.asLong();
			try {
				// stop Data Collector OS process
				ApiV1.stopDataCollectorOSProcess( measuringAgentContext, userId, remoteTestjobId );
	
				UserDirAndFileLib.deleteRecursivelyTestjob( measuringAgentContext, userId, remoteTestjobId );
				numTestjobsDeletedSuccessful++;
				
			} catch( IOException ie ) {
				log.message( 9, "Failed to delete test job for user id = " + userId + ", remote testjob id = " + remoteTestjobId, ie );
				JsonObject o = new JsonObject();
				o.add( "remoteTestjobId", remoteTestjobId );
				o.add( "errorMessage", ie.getMessage() );
				testjobDeleteFailedArray.add( o );
				
			}
		}
		jsonApiResponse.addPayload( "numTestjobsDeletedSuccessful", numTestjobsDeletedSuccessful );
		jsonApiResponse.addPayload( "testjobDeleteFailedArray", testjobDeleteFailedArray );
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}


	/**
	 * Returns every testjob of the user, each as an object pairing its testjob properties with its
	 * test properties. An IOException while reading leaves this method and is handled by run(), so
	 * no reply is queued.
	 */
	private void apiV1_getAllTestjobsOfUser( JsonObject inputObject ) throws InterruptedException, IOException {
		
		long userId = inputObject.getLong( "userId", -1 );
		String context = inputObject.getString( "context", "" );
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_getAllTestjobsOfUser" );
		jsonApiResponse.addPayload( "context", context );
		
		// get all test jobs of user in array
		com.eclipsesource.json.JsonArray resultArray = new com.eclipsesource.json.JsonArray();
		TestjobProperties[] allTestjobsProperties = UserDirAndFileLib.getAllTestjobsOfUser( measuringAgentContext, userId );
		for( TestjobProperties testjobProperties: allTestjobsProperties ) {
			com.eclipsesource.json.JsonObject jsonObject = new com.eclipsesource.json.JsonObject();
			jsonObject.add( "testjobProperties", testjobProperties.getAsJsonObject() );

			// The remote id comes from the stored properties and falls back to -1 when absent; it
			// then selects the test properties loaded for the same entry.
			long remoteTestjobId = testjobProperties.getPropertyAsLong( "remoteTestjobId", -1 );
			TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob( measuringAgentContext, userId, remoteTestjobId );
			jsonObject.add( "testProperties", testProperties.getAsJsonObject() );
			
			resultArray.add( jsonObject );
		}
		jsonApiResponse.addPayload( "allTestjobsArray", com.eclipsesource.json.Json.parse( resultArray.toString()).asArray() );
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}

	
	/**
	 * Returns the sanity map's alive processes of the user as a JSON array, one object per entry,
	 * reparsed into the payload. An empty list yields an empty array, not an error.
	 */
	private void apiV1_getAllProcessesOfUser( JsonObject inputObject ) throws InterruptedException {
		
		long userId = inputObject.getLong( "userId", -1 );
		String context = inputObject.getString( "context", "" );
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_getAllProcessesOfUser" );
		jsonApiResponse.addPayload( "context", context );
		
		// get all alive processes of a user
		ArrayList<OSUserProcessSanityMapEntry> allUserProcessesList = measuringAgentContext.getOsUserProcessSanityMap().getAllAliveProcessesOfUser( userId );
		
		com.eclipsesource.json.JsonArray jsonArray = new com.eclipsesource.json.JsonArray();
		for( OSUserProcessSanityMapEntry processMapEntry : allUserProcessesList ) {
			jsonArray.add( processMapEntry.toJsonObject( false ) );
			
		}
		jsonApiResponse.addPayload( "allProcessesOfUser", com.eclipsesource.json.Json.parse(jsonArray.toString()).asArray() );
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}


	/**
	 * Looks up a single process of the user by pid in the sanity map and returns its extended JSON
	 * form. A null lookup result is reported as "Process with PID ... not found".
	 */
	private void apiV1_getProcessInfoOfUser( JsonObject inputObject ) throws InterruptedException {
		
		long userId = inputObject.getLong( "userId", -1 );
		long pid = inputObject.getLong( "pid", -1 );
		String context = inputObject.getString( "context", "" );
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_getProcessInfoOfUser" );
		jsonApiResponse.addPayload( "context", context );
		
		OSUserProcessSanityMapEntry processSanityMapEntry = measuringAgentContext.getOsUserProcessSanityMap().getProcessInfoOfUser( userId, pid );
		if( processSanityMapEntry == null ) {
			jsonApiResponse.setGenericErrorText( "Process with PID " + pid + " not found" );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		jsonApiResponse.addPayload( "processInfo", com.eclipsesource.json.Json.parse( processSanityMapEntry.toExtendedJsonObject( false ).toString() ).asObject() );
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}
	
	
	/**
	 * Suspends or resumes a running job through a marker file in its out subdirectory: suspend
	 * creates the file, resume deletes it. The flag defaults to false when absent, so a request
	 * without it is treated as resume.
	 */
	private void apiV1_suspendResumeTestjob( JsonObject inputObject ) throws InterruptedException {
		
		long userId = inputObject.getLong( "userId", -1 );
		String context = inputObject.getString( "context", "" );
		long remoteTestjobId = inputObject.getLong( "remoteTestjobId", -1 );
		boolean suspend = inputObject.getBoolean( "suspend", false );

		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_suspendResumeTestjob" );
		jsonApiResponse.addPayload( "context", context );
		
		try {
			TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser( measuringAgentContext, userId, remoteTestjobId );
			if( testjobProperties == null ) {
				jsonApiResponse.setGenericErrorText( "Invalid remote test job id" );
				jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
				return;
				
			}
			if( testjobProperties.getProperty( "testjobState", "" ).compareTo( "running" ) != 0 ) {
				jsonApiResponse.setGenericErrorText( "Test job not in running state" );
				jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
				return;
				
			}
				
			TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob( measuringAgentContext, userId, remoteTestjobId );
			File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory( measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId );
			if( testjobOutSubDirectory.exists() == false ) {
				jsonApiResponse.setGenericErrorText( "Invalid remote test job id" );
				jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
				return;
				
			}
		
			String scriptType = testProperties.getProperty( "scriptType", "" );
			
			switch( scriptType ) {
				
	            case "PowerShellCore6":
	            case "OpenJDK8Jar":
	            case "OpenJDK11Jar":
	            case "JUnit4":
	            case "Selenium4byJUnit4":
	            case "JavaScriptRhino":
	            	
	            	File suspendTestjobFile = new File( testjobOutSubDirectory.getCanonicalPath() + File.separator + "GALNEMEX_Action_SuspendTest.txt" );
	            	
	    			if( suspend == true ) {
	                    try {
	                    	// FileUtils.touch creates the file if needed or updates its
	                    	// modification time, so suspending an already suspended job succeeds
	                    	// again and adds another annotation.
	                    	FileUtils.touch( suspendTestjobFile );

	                    	try {
	    	                    ApiV1.addTestResultAnnotationSystemEvent( measuringAgentContext, userId, remoteTestjobId, "Suspend Job triggered" );
	    	                    
	                    	} catch( Exception ex ) {
	                    		log.message( 9, "Failed to add test result annotation for user id = " + userId + ", remote testjob id = " + remoteTestjobId, ex );
	                    		
	                    	}
	                    	// This break leaves the switch from inside the try, so a successful
	                    	// suspend skips the resume code below and reaches the success reply.
	                    	break;

	                    } catch( IOException ie ) {
		    				jsonApiResponse.setGenericErrorText( "Suspend of testjob execution failed : " + ie );
		    				jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
		    				return;

	                    }
	    			}
	                	
	    			// Resume reaches here only with suspend false. When no marker file exists
	    			// nothing is deleted, no annotation is added, and the reply still reports
	    			// success; a failed delete is the only resume error.
	    			if( suspendTestjobFile.exists() ) {
	    				if( suspendTestjobFile.delete() == false ) {
			    			jsonApiResponse.setGenericErrorText( "Resume of testjob execution failed" );
			    			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			    			return;
			                    
	    				}
                    	
                    	try {
		                    ApiV1.addTestResultAnnotationSystemEvent( measuringAgentContext, userId, remoteTestjobId, "Resume Job triggered" );
		                    
                    	} catch( Exception ex ) {
                    		log.message( 9, "Failed to add test result annotation for user id = " + userId + ", remote testjob id = " + remoteTestjobId, ex );
                    		
                    	}

	    			}
	                
	            	break;
	            	
				default:
	    			// Unlike the other handlers, the error text here includes the unsupported
	    			// script type value.
	    			jsonApiResponse.setGenericErrorText( "Unsupported scrip type '" + scriptType + "'" );
	    			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
					return;
	            	
			}
			
		} catch( Exception ex ) {
			// The message reflects the requested direction; for suspend false and remote id 42 it
			// reads "Failed to resume remote testjob id = 42", followed in the reply by the
			// exception text.
			String suspendResumeErrMessage = "suspend";
			if( suspend == false ) {
				suspendResumeErrMessage = "resume";
				
			}
			suspendResumeErrMessage = "Failed to " + suspendResumeErrMessage + " remote testjob id = " + remoteTestjobId;
			log.message( 9, suspendResumeErrMessage, ex );
			jsonApiResponse.setGenericErrorText( suspendResumeErrMessage + " : " + ex );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}
	
	
	/**
	 * Delegates the kill to the sanity map, which takes both the user id and the pid; a false
	 * result from it is the only error this handler reports.
	 */
	private void apiV1_killProcessOfUser( JsonObject inputObject ) throws InterruptedException {
		
		long userId = inputObject.getLong( "userId", -1 );
		long pid = inputObject.getLong( "pid", -1 );
		String context = inputObject.getString( "context", "" );
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_killProcessOfUser" );
		jsonApiResponse.addPayload( "context", context );
		
		boolean processWasKilled = measuringAgentContext.getOsUserProcessSanityMap().killProcessOfUser( userId, pid );
		if( processWasKilled == false ) {
			jsonApiResponse.setGenericErrorText( "Kill of process " + pid + " failed" );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}


	/**
	 * Returns a job's properties after two checks: the testjob directory must exist and so must
	 * its properties file, and both failures give the same "Invalid remote test job id" text.
	 */
	private void apiV1_getTestjobProperties( JsonObject inputObject ) throws InterruptedException, IOException {
		
		long userId = inputObject.getLong( "userId", -1 );
		String context = inputObject.getString( "context", "" );
		long remoteTestjobId = inputObject.getLong( "remoteTestjobId", -1 );
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_getTestjobProperties" );
		jsonApiResponse.addPayload( "context", context );
		
		File testjobDirectory = UserDirAndFileLib.getTestjobDirectoryById( measuringAgentContext, userId, remoteTestjobId );
		if( testjobDirectory.exists() == false ) {
			jsonApiResponse.setGenericErrorText( "Invalid remote test job id" );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}

		// The properties object is built from the directory, and fileExists is tested before its
		// content is used in the reply.
		TestjobProperties testjobProperties = new TestjobProperties( testjobDirectory );
		if( testjobProperties.fileExists() == false ) {
			jsonApiResponse.setGenericErrorText( "Invalid remote test job id" );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		
		jsonApiResponse.addPayload( "testjobProperties", com.eclipsesource.json.Json.parse( testjobProperties.getAsJsonObject().toString() ).asObject() );
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}


	private void apiV1_setTestResultAnnotation( JsonObject inputObject ) throws InterruptedException {
		
		long userId = inputObject.getLong( "userId", -1 );
		String context = inputObject.getString( "context", "" );
		long remoteTestjobId = inputObject.getLong( "remoteTestjobId", -1 );
		String annotationTitle = inputObject.getString( "annotationTitle", "" );
		String annotationColor = inputObject.getString( "annotationColor", "" );
		String annotationText = inputObject.getString( "annotationText", "" );
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_setTestResultAnnotation" );
		jsonApiResponse.addPayload( "context", context );
		
		try {
			File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory( measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId );
			File portFile = new File( testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port" );
			
			BufferedReader bin = null;
			try {
				bin = new BufferedReader( new FileReader( portFile ) );
				String line = bin.readLine();
				// A missing port file, an empty first line or non-numeric text throws here, and
				// the outer catch reports it as a failed communication with the data collector.
				int dataCollectorPort = Integer.valueOf( line );
				
				DataCollectorConnectData connectData = new DataCollectorConnectData( "127.0.0.1", dataCollectorPort );
				DataCollectorConnection dataCollectorConnection = new DataCollectorConnection( userId, connectData, 15, 60 );
				dataCollectorConnection.setTestResultAnnotation( annotationTitle, annotationColor, annotationText );
				
			} finally {
				// The reader is closed in finally whether or not the data collector call
				// succeeded, before any exception reaches the outer catch.
				if( bin != null ) bin.close();
				
			}
		
		} catch( Exception ex ) {
			jsonApiResponse.setGenericErrorText( "Communication with data collector failed for remote testjob id[" + remoteTestjobId + "]: " + ex );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}
	

	/**
	 * Fetches the job's current result annotations from its data collector through the same port
	 * file lookup, reparsing the returned object into the payload. Every failure, from file
	 * reading to the connection, becomes one generic communication error that names the remote id.
	 */
	private void apiV1_getTestResultAnnotations( JsonObject inputObject ) throws InterruptedException {
		
		long userId = inputObject.getLong( "userId", -1 );
		String context = inputObject.getString( "context", "" );
		long remoteTestjobId = inputObject.getLong( "remoteTestjobId", -1 );

		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_getTestResultAnnotations" );
		jsonApiResponse.addPayload( "context", context );
		
		try {
			File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory( measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId );
			File portFile = new File( testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port" );

			BufferedReader bin = null;
			try {
				bin = new BufferedReader( new FileReader( portFile ) );
				String line = bin.readLine();
				int dataCollectorPort = Integer.valueOf( line );
				
				DataCollectorConnectData connectData = new DataCollectorConnectData( "127.0.0.1", dataCollectorPort );
				DataCollectorConnection dataCollectorConnection = new DataCollectorConnection( userId, connectData, 15, 60 );
				jsonApiResponse.addPayload( "testResultAnnotations", com.eclipsesource.json.Json.parse( dataCollectorConnection.getTestResultAnnotations().toString() ).asObject() );
				
			} finally {
				if( bin != null ) bin.close();
				
			}
		
		} catch( Exception ex ) {
			jsonApiResponse.setGenericErrorText( "Communication with data collector failed for remote testjob id[" + remoteTestjobId + "]: " + ex );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}


	/**
	 * Adds a user event with the given text to the job's result annotations and returns the event
	 * object the data collector sends back. A missing eventText becomes the empty string before it
	 * is sent.
	 */
	private void apiV1_addTestResultAnnotationUserEvent( JsonObject inputObject ) throws InterruptedException {
		
		long userId = inputObject.getLong( "userId", -1 );
		String context = inputObject.getString( "context", "" );
		long remoteTestjobId = inputObject.getLong( "remoteTestjobId", -1 );
		String eventText = inputObject.getString( "eventText", "" );

		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_addTestResultAnnotationUserEvent" );
		jsonApiResponse.addPayload( "context", context );
		
		try {
			File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory( measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId );
			File portFile = new File( testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port" );

			BufferedReader bin = null;
			try {
				bin = new BufferedReader( new FileReader( portFile ) );
				String line = bin.readLine();
				int dataCollectorPort = Integer.valueOf( line );
				
				DataCollectorConnectData connectData = new DataCollectorConnectData( "127.0.0.1", dataCollectorPort );
				DataCollectorConnection dataCollectorConnection = new DataCollectorConnection( userId, connectData, 15, 60 );
				jsonApiResponse.addPayload( "testResultAnnotationEvent", com.eclipsesource.json.Json.parse( dataCollectorConnection.addTestResultAnnotationUserEvent( eventText ).toString() ).asObject() );
				
			} finally {
				if( bin != null ) bin.close();
				
			}
		
		} catch( Exception ex ) {
			jsonApiResponse.setGenericErrorText( "Communication with data collector failed for remote testjob id[" + remoteTestjobId + "]: " + ex );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}


	/**
	 * Removes one user event from the job's result annotations by its id and returns the
	 * annotations object the data collector sends back; an absent eventId is sent as -1.
	 */
	private void apiV1_deleteTestResultAnnotationUserEvent( JsonObject inputObject ) throws InterruptedException {
		
		long userId = inputObject.getLong( "userId", -1 );
		String context = inputObject.getString( "context", "" );
		long remoteTestjobId = inputObject.getLong( "remoteTestjobId", -1 );
		int eventId = inputObject.getInt( "eventId", -1 );
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload( "action", "apiV1_deleteTestResultAnnotationUserEvent" );
		jsonApiResponse.addPayload( "context", context );
		
		try {
			File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory( measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId );
			File portFile = new File( testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port" );
			
			BufferedReader bin = null;
			try {
				bin = new BufferedReader( new FileReader( portFile ) );
				String line = bin.readLine();
				int dataCollectorPort = Integer.valueOf( line );
				
				DataCollectorConnectData connectData = new DataCollectorConnectData( "127.0.0.1", dataCollectorPort );
				// This connection passes 30 as its last argument, where the other annotation
				// actions pass 60.
				DataCollectorConnection dataCollectorConnection = new DataCollectorConnection( userId, connectData, 15, 30 );
				jsonApiResponse.addPayload( "testResultAnnotations", com.eclipsesource.json.Json.parse( dataCollectorConnection.deleteTestResultAnnotationUserEvent( eventId ).toString() ).asObject() );
				
			} finally {
				if( bin != null ) bin.close();
				
			}
		
		} catch( Exception ex ) {
			jsonApiResponse.setGenericErrorText( "Communication with data collector failed for remote testjob id[" + remoteTestjobId + "]: " + ex );
			jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
			return;
			
		}
		
		jsonOutputQueue.putFirst( jsonApiResponse.toJson() );
	}


	
}
