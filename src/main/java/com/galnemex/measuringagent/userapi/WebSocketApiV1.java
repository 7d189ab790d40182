package com.galnemex.measuringagent.userapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdStatisticAbstractSample;
import com.belrora.qahttpd.HTTPdStatisticIntSample;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.measuringagent.datacollector.DataCollectorCurrentStateFile;
import com.galnemex.measuringagent.datacollector.DataCollectorProcessStartException;
import com.galnemex.measuringagent.datacollector.DataCollectorProtocolLib;
import com.galnemex.measuringagent.datacollector.internalapi.client.DataCollectorConnectData;
import com.galnemex.measuringagent.datacollector.internalapi.client.DataCollectorConnection;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.internal.OSUserProcessSanityMapEntry;
import com.galnemex.measuringagent.product.InternalDataLib;
import com.galnemex.measuringagent.product.TestjobExecutor;
import com.galnemex.measuringagent.product.UserDirAndFileLib;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestPropertiesJUnitConfig;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.measuringagent.apilib.JsonApiResponse;
import com.galnemex.server.utils.VerifyBasicInput;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.apache.commons.io.FileUtils;

public class WebSocketApiV1 implements HTTPdWebSocketProcessletInterface
{
	private MeasuringAgentContext measuringAgentContext;					// The context
	private HTTPdLogAdapterInterface log;
	private HTTPdWebSocketContext webSocketContext;

	/**
	 * Handlers only add to this queue and never write to the socket themselves; execute() is the
	 * single consumer that sends the frames. Every handler path, including error paths, must
	 * enqueue exactly one response, or the client waits for an actionId that never comes back.
	 */
	private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<JsonObject>();	// Each JSON object in this queue will be sent as WebSocket text frame to the web socket client

	
	public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException
	{
		log = httpdContext.getLogAdapter();
		
		// Set the context
		this.measuringAgentContext = (MeasuringAgentContext) httpdContext.getHashMap().getObject("MeasuringAgentContext");
		this.webSocketContext = webSocketContext;
		
		log.message(7, getClass().getSimpleName() + ": New WebSocket connection opened");
	}

	
	public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException
	{
		// WebSocket opcode 1 is a text frame and opcode 2 is a binary frame. Any other opcode
		// falls through this switch and is ignored.
		switch (receivedFrame.getOpcode())
		{
		case Frame.OPCODE_TEXT:
			// The received text frame must be a JSON object
			WebSocketProcessletLib processletLib = new WebSocketProcessletLib(receivedFrame, webSocketContext, httpdContext, getClass().getSimpleName());
			
			JsonObject inputObject = processletLib.parseInputObject();
			long userId = processletLib.getUserId();
			String action = processletLib.getAction();
			
			// Check optional authentication token
			if ( measuringAgentContext.isAuthTokenEnabled() )
			{
				String authToken = inputObject.getString("authToken", "").trim();
				// An exact match is required after trimming the client value. A missing token
				// becomes the empty string and only passes if the configured value is also empty.
				if ( authToken.compareTo(measuringAgentContext.getAuthTokenValue()) != 0 )
				{
					throw new HTTPdWebSocketUnauthorizedAccessException("Invalid authentication token");
				}
			}
			
			// Get action id
			long actionId = inputObject.getLong("actionId", -1);
			// actionId is echoed in every response so the client can match replies to requests. -1
			// is the "absent" sentinel, so a client that really sends -1 is rejected as if the
			// field were missing.
			if ( actionId == -1 )
			{
				throw new IOException("Missing 'actionId' in JSON input object");
			}
				
			// Handle the action
			log.message(7, getClass().getSimpleName() + " action = " + action);
			// Unknown action names raise an exception instead of enqueuing an error response, so
			// the client gets no reply carrying its actionId.
			switch ( action )
			{
			case "pingClusterMemberHealthCheck":
				this.pingClusterMemberHealthCheck(userId, actionId, inputObject);
				break;
			case "submitNewTestjob":
				this.submitNewTestjob(userId, actionId, inputObject);
				break;
			case "makeTestjobReadyToRun":
				this.makeTestjobReadyToRun(userId, actionId, inputObject);
				break;
			case "startTestjob":
				this.startTestjob(userId, actionId, inputObject);
				break;
			case "setTestResultAnnotation":
				this.setTestResultAnnotation(userId, actionId, inputObject);
				break;
			case "getTestResultAnnotations":
				this.getTestResultAnnotations(userId, actionId, inputObject);
				break;
			case "addClusterJobAnnotationUserEvent":
				this.addClusterJobAnnotationUserEvent(userId, actionId, inputObject);
				break;
			case "deleteTestResultAnnotationUserEvent":
				this.deleteTestResultAnnotationUserEvent(userId, actionId, inputObject);
				break;
			case "suspendResumeTestjob":
				this.suspendResumeTestjob(userId, actionId, inputObject);
				break;
			case "stopTestjob":
				this.stopTestjob(userId, actionId, inputObject);
				break;
			case "killTestjob":
				this.killTestjob(userId, actionId, inputObject);
				break;
			case "deleteTestjob":
				this.deleteTestjob(userId, actionId, inputObject);
				break;
			case "deleteMultipleTestjobs":
				this.deleteMultipleTestjobs(userId, actionId, inputObject);
				break;
			case "getTestjobProperties":
				this.getTestjobProperties(userId, actionId, inputObject);
				break;
			case "getTestjobOutDirectoryFilesInfo":
				this.getTestjobOutDirectoryFilesInfo(userId, actionId, inputObject);
				break;
			case "getFileOfTestjobOutDirectory":
				this.getFileOfTestjobOutDirectory(userId, actionId, inputObject);
				break;
			default:
				throw new HTTPdWebSocketUnsupportedDataException("Invalid action '" + action + "' from user id = " + userId + " received in " + getClass().getSimpleName());
			}
			break;
		case Frame.OPCODE_BINARY:
			throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + getClass().getSimpleName());
		}
	}

	
	public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException
	{
		// Send each JSON object to the web socket client which is enqueued in the qeue
		// Thread blocks until any object is enqueued in the queue
		while (  ! Thread.currentThread().isInterrupted() )
		{
			// Responses are added with putFirst and taken here with takeLast, so the queue works
			// first in, first out: responses leave in the order the actions finished. takeLast
			// blocks while the queue is empty, and an interrupt during the wait ends the loop by
			// throwing InterruptedException.
			JsonObject jsonObject = jsonOutputQueue.takeLast();
			webSocketContext.sendTextFrame(jsonObject.toString());
		}
	}

	
	public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException
	{
		log.message(7, getClass().getSimpleName() + ": WebSocket connection closed");
	}
	

	/**
	* Handle ping cluster member health check request
	*/
	private void pingClusterMemberHealthCheck(long userId, long actionId, JsonObject inputObject) throws InterruptedException, IOException
	{
		// Get action parameters
		long sendActionTimestamp = inputObject.getLong("sendActionTimestamp", -1);

		// Prepare the response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("actionId", actionId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");
		jsonApiResponse.addPayload("systemTime", System.currentTimeMillis());
		// The round-trip estimate is only meaningful if the client sent sendActionTimestamp.
		// Without it the default -1 is used and the value is about currentTimeMillis()+1. Example:
		// sent at 1000, received at 1040, gives 40.
		jsonApiResponse.addPayload("deltaTimeMillis", System.currentTimeMillis() - sendActionTimestamp);
		jsonApiResponse.addPayload("osName", System.getProperty("os.name"));
		jsonApiResponse.addPayload("osVersion", System.getProperty("os.version"));
		jsonApiResponse.addPayload("javaVersion", System.getProperty("java.version"));
		jsonApiResponse.addPayload("javaVendor", System.getProperty("java.vendor"));
		// Integer division by 1 MiB truncates. Example: 2147483648 bytes gives "2048 MB", and
		// 1048575 bytes gives "0 MB".
		jsonApiResponse.addPayload("javaMaxMemory", (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + " MB");

		// Get path to GALNEMEX Data Collector properties-file from measuring agent properties-file
		String dataCollectorPropertiesPath = measuringAgentContext.getMeasuringAgentProperties().getProperty("DataCollectorPropertiesPath", "").trim();
		// Configuration problems are thrown as RuntimeException, not reported as an error
		// response, so the client receives no reply for this actionId.
		if ( dataCollectorPropertiesPath.length() == 0 )
		{
			throw new RuntimeException("Property DataCollectorPropertiesPath missing in measuring agent properties");
		}
		File f = new File(dataCollectorPropertiesPath);
		if ( ! f.exists() )
		{
			throw new RuntimeException("Property DataCollectorPropertiesPath in measuring agent properties points to invalid file '" + dataCollectorPropertiesPath + "'");
		}

		// Read Data Collector properties
		FileInputStream fin = null;
		try
		{
			Properties dataCollectorProperties = new Properties();
			fin = new FileInputStream(f);
			dataCollectorProperties.load(fin);

			String samplingGranularityMillisStr = dataCollectorProperties.getProperty("RealtimeStatisticsSamplingGranularityMillis", "-1");
			// A non-numeric value throws NumberFormatException here. It is not caught by the
			// IOException handler below, so it also leaves the method without a response.
			long samplingGranularityMillis = Long.parseLong(samplingGranularityMillisStr);
			// -1 is the default used when the key is absent, so a file that explicitly sets -1 is
			// treated the same as a missing key.
			if ( samplingGranularityMillis == -1 )
			{
				throw new RuntimeException("GALNEMEX Data Collector properties-file " + f.getPath() + " contains no value for \"RealtimeStatisticsSamplingGranularityMillis\"");
			}
			jsonApiResponse.addPayload("samplingGranularityMillis", samplingGranularityMillis);
		}
		catch (IOException ie)
		{
			throw new RuntimeException("GALNEMEX Data Collector properties-file " + f.getPath() + " cannot be read or loaded", ie);
		}
		finally
		{
			// The stream is closed in finally so that the error paths above, which throw
			// RuntimeException, do not leave the file handle open.
			if ( fin != null )
			{
				fin.close();
			}
		}

		// Enqueue the response object to send it to the client as text frame through the WebSocket connection
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

	
	/*
	* Handle submit new testjob request
	*/
	private void submitNewTestjob(long userId, long actionId, JsonObject inputObject) throws InterruptedException, IOException
	{
		// Prepare the response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("actionId", actionId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");

		// Get action parameters
		JsonArray submitFilesArray = inputObject.get("submitFilesArray").asArray();
		JsonObject clusterMemberSpecificObject = inputObject.get("clusterMemberSpecificObject").asObject();
		JsonArray clusterMemberSpecificSubmitFilesArray = clusterMemberSpecificObject.get("submitFilesArray").asArray();
		
		// Combine the regular (same for all cluster members) and the cluster member specific submit files arrays to a list
		JsonArray allSubmittedFilesArray = new JsonArray();
		for ( JsonValue jsonValue : submitFilesArray )
		{
			allSubmittedFilesArray.add(jsonValue);
		}
		for ( JsonValue jsonValue : clusterMemberSpecificSubmitFilesArray )
		{
			allSubmittedFilesArray.add(jsonValue);
		}
		
		// Check all file and directory names
		for ( JsonValue jsonValue : allSubmittedFilesArray )
		{
			JsonObject transmitFileJsonObject = jsonValue.asObject();
			String fileName = transmitFileJsonObject.getString("fileName", "");
			String subdirectoryName = transmitFileJsonObject.getString("subdirectoryName", "");
			
			log.message(7, getClass().getSimpleName() + " submitNewTestjob: File \"" + fileName + "\" received, subdirectory = \"" + subdirectoryName + "\"");

			// Check file name
			if ( fileName.compareTo(".test.properties") == 0 )
			{
				// Allowed
			}
			else if ( fileName.compareTo(".testjob.properties") == 0 )
			{
				// Allowed
			}
			else if ( VerifyBasicInput.verifyFileOrDirectoryName(fileName) )
			{
				// Allowed
			}
			else
			{
				log.message(9, getClass().getSimpleName() + " submitNewTestjob: Illegal file name received: " + fileName);
				jsonApiResponse.setGenericErrorText("Illegal file name received: " + fileName);
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}
			
			// Check directory / subdirectory name
			if ( subdirectoryName.length() > 0 )
			{
				if ( ! VerifyBasicInput.verifyFileOrDirectoryName(subdirectoryName) )
				{
					log.message(9, getClass().getSimpleName() + " submitNewTestjob: Illegal directory name received: " + subdirectoryName);
					jsonApiResponse.setGenericErrorText("Illegal directory name received: " + subdirectoryName);
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
			}
		}

		// Generate new testjob id
		long remoteTestjobId = InternalDataLib.generateNewRemoteTestjobId(measuringAgentContext.getMeasuringAgentProperties());
		log.message(7, getClass().getSimpleName() + " new remoteTestjobId = " + remoteTestjobId);
		
		// Ensure that the directory for the user exists
		UserDirAndFileLib.getUserRootDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId);
		
		// Ensure that the directory for the testjobs of the user exists
		UserDirAndFileLib.getUserTestjobsTopDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId);
				
		// Create new directory for the user and the testjob id
		File newTestjobDirectory = UserDirAndFileLib.createNewTestjobDirectory(measuringAgentContext, userId, remoteTestjobId);

		// Submit each file in the list and write the file to the filesystem
		for ( JsonValue jsonValue : allSubmittedFilesArray )
		{
			JsonObject transmitFileJsonObject = jsonValue.asObject();
			String fileName = transmitFileJsonObject.getString("fileName", "");
			String subdirectoryName = transmitFileJsonObject.getString("subdirectoryName", "");
			
			// A missing fileDataB64 decodes to a zero-length file. Malformed Base64 throws
			// IllegalArgumentException, which is not caught here.
			byte[] fileData = Base64.getDecoder().decode(transmitFileJsonObject.getString("fileDataB64", ""));

			if ( subdirectoryName.length() == 0 )
			{
				// File should be written to the root directory of the testjob
				String filePath = newTestjobDirectory.getPath() + File.separator + fileName;
				Files.write(Paths.get(filePath), fileData);

				// The properties file must be written to disk before TestjobProperties reads it
				// from the directory. The agent-side fields set here overwrite whatever values the
				// client sent in the file.
				if ( fileName.compareTo(".testjob.properties") == 0 )
				{
					// Set remote testjob id, testjob state "submitted" and create time stamp
					TestjobProperties testjobProperties = new TestjobProperties(newTestjobDirectory);
					boolean isClusterJob = testjobProperties.getPropertyAsBoolean("isClusterJob", false);
					log.message(7, getClass().getSimpleName() + " isClusterJob = " + isClusterJob);
					testjobProperties.setProperty("remoteTestjobId", "" + remoteTestjobId);
					testjobProperties.setProperty("testjobState", "submitted");
					testjobProperties.setProperty("createTimeStamp", "" + System.currentTimeMillis());
					testjobProperties.writeFile();
					
					// Report the state change only for non-cluster jobs
					if ( ! isClusterJob )
					{
						measuringAgentContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);
					}
				}
			}
			else
			{
				// File should be written to a subdirectory of the testjob
				
				// Ensure that the subdirectory exists
				File newTestjobSubdirectory = new File(newTestjobDirectory.getPath() + File.separator + subdirectoryName);
				if ( ! newTestjobSubdirectory.exists() )
				{
					// mkdir creates only one level, so subdirectoryName must be a single path
					// element.
					if ( ! newTestjobSubdirectory.mkdir() )
					{
						throw new IOException("Failed to create directory " + newTestjobSubdirectory.getPath());
					}
				}
				
				// Write received file to the directory
				String filePath = newTestjobDirectory.getPath() + File.separator + subdirectoryName + File.separator + fileName;
				Files.write(Paths.get(filePath), fileData);

				// .testconfig.json is derived from the just-written .test.properties and sits next
				// to it in the same subdirectory. A .test.properties file placed in the testjob
				// root does not produce this file.
				if ( fileName.compareTo(".test.properties") == 0 )
				{
					// Write the test's JSON config property to a JSON data file
					TestProperties testProperties = new TestProperties(newTestjobSubdirectory);
					JsonObject jsonConfigObject = testProperties.getPropertyJsonConfigObject();
					
					File jsonConfigFile = new File(newTestjobSubdirectory.getPath() + File.separator + ".testconfig.json");
					FileUtils.writeStringToFile(jsonConfigFile, jsonConfigObject.toString(), StandardCharsets.UTF_8);
				}
			}
		}
		
		// Include new remote testjob id in response
		jsonApiResponse.addPayload("remoteTestjobId", remoteTestjobId);	

		// Enqueue the response object to send it to the client as text frame through the WebSocket connection
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

	
	/**
	* Handle make testjob ready to run request
	*/
	private void makeTestjobReadyToRun(long userId, long actionId, JsonObject inputObject) throws InterruptedException, IOException
	{
		// Prepare the response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("actionId", actionId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");

		// Get action parameters
		JsonObject clusterMemberSpecificObject = inputObject.get("clusterMemberSpecificObject").asObject();
		// A missing remoteTestjobId becomes -1. The lookup below then returns null, which produces
		// the "not exists" error.
		long remoteTestjobId = clusterMemberSpecificObject.getLong("remoteTestjobId", -1);

		// Get the testjob and test properties from the file system
		TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(measuringAgentContext, userId, remoteTestjobId);
		if ( testjobProperties == null )
		{
			jsonApiResponse.setGenericErrorText("Testjob Properties not exists for remote testjob id = " + remoteTestjobId);
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		// testProperties is used without a null check. The code assumes every existing testjob
		// also has test properties.
		TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob(measuringAgentContext, userId, remoteTestjobId);

		// Verify script-type
		String scriptType = testProperties.getProperty("scriptType", "");
		// The Selenium gates run before the script-type switch. A disabled or unsupported browser
		// is rejected before any Data Collector process is started.
		if ( scriptType.compareTo("Selenium4byJUnit4") == 0 )
		{
			// For selenium script-type, check if this is allowed according to the measuring agent properties
			if ( ! measuringAgentContext.isSeleniumTestJobsEnabled() )
			{
				jsonApiResponse.setGenericErrorText("Unsupported script type");
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}
			
			// For selenium script-type, check if the web browser type is supported
			TestPropertiesJUnitConfig jUnitConfig = new TestPropertiesJUnitConfig(testProperties.getPropertyJsonConfigObject());
			if ( ! measuringAgentContext.isSeleniumWebBrowserTypeSupported(jUnitConfig.getSeleniumWebBrowserType()) )
			{
				jsonApiResponse.setGenericErrorText("Unsupported selenium web browser type");
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}
		}
		
		// Handle script type
		switch (scriptType)
		{
		case "PowerShellCore6":
			try
			{
				ApiV1ResponseObject responseObject = new ApiV1ResponseObject();
				// The argument 1 is passed through unchanged. Both switch branches make the
				// identical call; they are kept separate per script type.
				ApiV1.startDataCollectorOSProcess(measuringAgentContext, userId, testjobProperties, testProperties, DataCollectorProtocolLib.PROTOCOL_TYPE_ONE_OUTPUT_FILE_PER_USER_GALNEMEX_TAILER, responseObject);
				if ( responseObject.isError() )
				{
					jsonApiResponse.setGenericErrorText(responseObject.getErrorText());
				}
			}
			catch (DataCollectorProcessStartException pse)
			{
				jsonApiResponse.setGenericErrorText("Start of Data Collector process failed");
			}
			
			// Both error sources set the same generic error text. Only an error response returns
			// early, so the testjob state is left unchanged in that case.
			if ( jsonApiResponse.isError() )
			{
				// Enqueue the response object to send it to the client as text frame through the WebSocket connection
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}
			break;
		case "OpenJDK8Jar":
		case "OpenJDK11Jar":
		case "JUnit4":
		case "Selenium4byJUnit4":
		case "JavaScriptRhino":
			try
			{
				ApiV1ResponseObject responseObject = new ApiV1ResponseObject();
				ApiV1.startDataCollectorOSProcess(measuringAgentContext, userId, testjobProperties, testProperties, DataCollectorProtocolLib.PROTOCOL_TYPE_ONE_OUTPUT_FILE_PER_USER_GALNEMEX_TAILER, responseObject);
				if ( responseObject.isError() )
				{
					jsonApiResponse.setGenericErrorText(responseObject.getErrorText());
				}
			}
			catch (DataCollectorProcessStartException pse)
			{
				jsonApiResponse.setGenericErrorText("Start of Data Collector process failed");
			}
			
			if ( jsonApiResponse.isError() )
			{
				// Enqueue the response object to send it to the client as text frame through the WebSocket connection
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}
			break;
		default:
			// Invalid script type
			jsonApiResponse.setGenericErrorText("Unsupported script type");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Set testjob state to ready to run
		testjobProperties.setProperty("testjobState", "ready to run");
		testjobProperties.writeFile();
		
		measuringAgentContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);
		
		// Create a JSON clone of updated testjob properties
		jsonApiResponse.addPayload("testjobProperties", testjobProperties.getAsJsonObject());
		
		// Enqueue the response object to send it to the client as text frame through the WebSocket connection
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

	
	/**
	* Handle start testjob request
	*/
	private void startTestjob(long userId, long actionId, JsonObject inputObject) throws InterruptedException, IOException
	{
		// Prepare the response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("actionId", actionId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");
		
		// Get action parameters
		JsonObject clusterMemberSpecificObject = inputObject.get("clusterMemberSpecificObject").asObject();
		long remoteTestjobId = clusterMemberSpecificObject.getLong("remoteTestjobId", -1);
		
		// Get the testjob and test properties from the file system
		TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(measuringAgentContext, userId, remoteTestjobId);
		if ( testjobProperties == null )
		{
			jsonApiResponse.setGenericErrorText("Testjob Properties not exists for remote testjob id = " + remoteTestjobId);
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob(measuringAgentContext, userId, remoteTestjobId);
		
		String scriptType = testProperties.getProperty("scriptType", "");
		
		// Check limit of max. users per job exceeded
		if ( measuringAgentContext.getLimitMaxUsersPerJob() != -1 )
		{
			if ( testjobProperties.getPropertyAsLong("testjobConcurrentUsers", -1) > measuringAgentContext.getLimitMaxUsersPerJob() )
			{
				jsonApiResponse.setGenericErrorText("Limit of max. users per job exceeded");
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}
		}
		
		// Check max. job duration exceeded
		if ( measuringAgentContext.getLimitMaxJobDurationSeconds() != -1 )
		{
			// The property value is compared directly against the limit in seconds.
			if ( testjobProperties.getPropertyAsLong("testjobMaxTestDuration", -1) > measuringAgentContext.getLimitMaxJobDurationSeconds() )
			{
				jsonApiResponse.setGenericErrorText("Limit of max. job duration exceeded");
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}
		}
		
		// For selenium script-type, check if limit of max. users exceeded
		if ( scriptType.compareTo("Selenium4byJUnit4") == 0 )
		{
			if ( measuringAgentContext.getSeleniumLimitMaxUsersPerJob() != -1 )
			{
				if ( testjobProperties.getPropertyAsLong("testjobConcurrentUsers", -1) > measuringAgentContext.getSeleniumLimitMaxUsersPerJob() )
				{
					jsonApiResponse.setGenericErrorText("Limit of max. users per selenium job exceeded");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
			}
		}

		// Verify signature of the testjob properties
		try
		{
			// The signature is checked against the embedded public key after the limit checks. Any
			// exception during verification is reported to the client as a failed start, not
			// thrown.
			if ( ! testjobProperties.verifySignature("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAosyZEhUAzYStCK6yvrNCMO53gNIHW7QWTfq+JxGY9ZbcaBbc+NLlkyA1BQyxZ8LOUkCSahdQCdSDCoyuNAbh/aPTLIeLwgtAdcbFCQLztFRVnrcD90ejXenQeoARfe5pj5iV1OjJxUx770p4QyYeOdISW5/0HZl8EE4bjtAMppLH4Dbfv38QZo/lMbpxzDda0sBGq8loDKG00FRDUzYQTG+R43nGCt7BsPGaSAzmBuFrsWiGrExNwShQMPtB8LWJcyPm1cQSYzDFp3mojm40BJk42hHfaa5A1UqHvzPmNZSsUoLLsPtxcMhYau4A5u3G1Nyw2ECOgiIadzhQqtE18QIDAQAB") )
			{
				jsonApiResponse.setGenericErrorText("Invalid test job signature");
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
			}
		}
		catch (Exception ex)
		{
			log.message(9, "Error at verify signature. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex);
			jsonApiResponse.setGenericErrorText("Error at verify signature: " + ex.getMessage());
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Handle script type
		switch (scriptType)
		{
			case "PowerShellCore6":
				try
				{
					ApiV1.dataCollectorStartProtocol(measuringAgentContext, userId, remoteTestjobId);
				}
				catch (Exception ex)
				{
					log.message(9, "Failed to trigger the data collector to start the protocol. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex);
					jsonApiResponse.setGenericErrorText("Start of test job failed");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				break;
			case "OpenJDK8Jar":
			case "OpenJDK11Jar":
			case "JUnit4":
			case "Selenium4byJUnit4":
			case "JavaScriptRhino":
				try
				{
					ApiV1.dataCollectorStartProtocol(measuringAgentContext, userId, remoteTestjobId);
				}
				catch (Exception ex)
				{
					log.message(9, "Failed to trigger the data collector to start the protocol. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex);
					jsonApiResponse.setGenericErrorText("Start of test job failed");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				break;
			default:
				// Invalid script type
				jsonApiResponse.setGenericErrorText("Unsupported script type");
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return;
		}
		
		// Start testjob OS process
		TestjobExecutor testjobExecutor = new TestjobExecutor(userId, remoteTestjobId, testjobProperties, testProperties, measuringAgentContext);
		try
		{
			testjobExecutor.startTestjob();
		}
		catch (Exception ex)
		{
			log.message(9, "Failed to start test job id = " + remoteTestjobId + " for user id = " + userId, ex);

			jsonApiResponse.setGenericErrorText("Start of test job failed");
			
			// Enqueue the response object to send it to the client as text frame through the WebSocket connection
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Set testjob state to running
		testjobProperties.setProperty("testjobState", "running");
		testjobProperties.writeFile();
		
		measuringAgentContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);

		// Create a JSON clone of updated testjob properties
		jsonApiResponse.addPayload("testjobProperties", testjobProperties.getAsJsonObject());

		// Enqueue the response object to send it to the client as text frame through the WebSocket connection
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	
	
	/**
	* Handle set test result annotation
	*/
	private void setTestResultAnnotation(long userId, long actionId, JsonObject inputObject) throws InterruptedException, IOException
	{
		// Prepare the response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("actionId", actionId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");
		
		// Get action parameters
		JsonObject clusterMemberSpecificObject = inputObject.get("clusterMemberSpecificObject").asObject();
		long remoteTestjobId = clusterMemberSpecificObject.getLong("remoteTestjobId", -1);
		String annotationTitle = inputObject.getString("annotationTitle", "");
		String annotationColor = inputObject.getString("annotationColor", "");
		String annotationText = inputObject.getString("annotationText", "");
		
		// Get the testjob properties from the file system
		TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(measuringAgentContext, userId, remoteTestjobId);
		if ( testjobProperties == null )
		{
			jsonApiResponse.setGenericErrorText("Invalid remote test job id");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Verify test job state, must be "running"
		if ( testjobProperties.getProperty("testjobState", "").compareTo("running") != 0 )
		{
			jsonApiResponse.setGenericErrorText("Invalid action for test job state");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Find the GALNEMEX Data Collector TCP port of the test
		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
		// The port file is written by the Data Collector of this job. The collector is always
		// reached on the loopback address.
		File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
		BufferedReader bin = null;
		try
		{
			// Read back the text file "DataCollector.port" which contains the TCP port of the data collector
			bin = new BufferedReader(new FileReader(portFile));
			String line = bin.readLine();
			// An empty file gives a null line, and Integer.valueOf then throws. That case, like a
			// missing file, ends up in the generic "Communication with data collector failed"
			// error.
			int dataCollectorPort = Integer.valueOf(line); 
			
			// Set test result annotation
			DataCollectorConnectData connectData    = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
			// 15 and 30 are passed to the connection unchanged. This handler does not define what
			// they mean.
			DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId, connectData, 15, 30);
			dataCollectorConnection.setTestResultAnnotation(annotationTitle, annotationColor, annotationText);
		}
		catch (Exception ex)
		{
			log.message(9, "Failed to call data collector. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex);
			jsonApiResponse.setGenericErrorText("Communication with data collector failed");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		finally
		{
			// The reader is closed in finally because the catch block returns early.
			if ( bin != null )
			{
				bin.close();
			}
		}
		
		// Enqueue the response object to send it to the client as text frame through the WebSocket connection
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

	
	/**
	* Handle get test result annotations
	*/
	private void getTestResultAnnotations(long userId, long actionId, JsonObject inputObject) throws InterruptedException, IOException
	{
		// Prepare the response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("actionId", actionId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");
		
		// Get action parameters
		JsonObject clusterMemberSpecificObject = inputObject.get("clusterMemberSpecificObject").asObject();
		long remoteTestjobId = clusterMemberSpecificObject.getLong("remoteTestjobId", -1);
		
		// Get the testjob properties from the file system
		TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(measuringAgentContext, userId, remoteTestjobId);
		if ( testjobProperties == null )
		{
			jsonApiResponse.setGenericErrorText("Invalid remote test job id");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Verify test job state, must be "running"
		if ( testjobProperties.getProperty("testjobState", "").compareTo("running") != 0 )
		{
			jsonApiResponse.setGenericErrorText("Invalid action for test job state");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Find the GALNEMEX Data Collector TCP port of the test
		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
		File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
		BufferedReader bin = null;
		try
		{
			// Read back the text file "DataCollector.port" which contains the TCP port of the data collector
			bin = new BufferedReader(new FileReader(portFile));
			String line = bin.readLine();
			int dataCollectorPort = Integer.valueOf(line); 
			
			// Get test result annotations
			DataCollectorConnectData connectData    = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
			DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId, connectData, 15, 30);
			
			// Add test result annotations JSON array
			jsonApiResponse.addPayload("testResultAnnotations", dataCollectorConnection.getTestResultAnnotations());
		}
		catch (Exception ex)
		{
			log.message(9, "Failed to call data collector. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex);
			jsonApiResponse.setGenericErrorText("Communication with data collector failed");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		finally
		{
			if ( bin != null )
			{
				bin.close();
			}
		}
		
		// Enqueue the response object to send it to the client as text frame through the WebSocket connection
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	
	
	/**
	* Handle add cluster job annotation user event
	*/
	private void addClusterJobAnnotationUserEvent(long userId, long actionId, JsonObject inputObject) throws InterruptedException, IOException
	{
		// Prepare the response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("actionId", actionId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");
		
		// Get action parameters
		JsonObject clusterMemberSpecificObject = inputObject.get("clusterMemberSpecificObject").asObject();
		long remoteTestjobId = clusterMemberSpecificObject.getLong("remoteTestjobId", -1);
		
		int eventId = inputObject.getInt("eventId", -1);
		String eventText = inputObject.getString("eventText", "");
		
		// Get the testjob properties from the file system
		TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(measuringAgentContext, userId, remoteTestjobId);
		if ( testjobProperties == null )
		{
			jsonApiResponse.setGenericErrorText("Invalid remote test job id");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Verify test job state, must be "running"
		if ( testjobProperties.getProperty("testjobState", "").compareTo("running") != 0 )
		{
			jsonApiResponse.setGenericErrorText("Invalid action for test job state");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Find the GALNEMEX Data Collector TCP port of the test
		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
		File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
		BufferedReader bin = null;
		try
		{
			// Read back the text file "DataCollector.port" which contains the TCP port of the data collector
			bin = new BufferedReader(new FileReader(portFile));
			String line = bin.readLine();
			int dataCollectorPort = Integer.valueOf(line); 
			
			// Add cluster job annotation user event
			DataCollectorConnectData connectData    = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
			DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId, connectData, 15, 30);
			
			// Call Data Collector to add the event to the cluster job annotations
			jsonApiResponse.addPayload("testResultAnnotationEvent", dataCollectorConnection.addClusterJobAnnotationUserEvent(eventId, eventText));
		}
		catch (Exception ex)
		{
			log.message(9, "Failed to call data collector. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex);
			jsonApiResponse.setGenericErrorText("Communication with data collector failed");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		finally
		{
			if ( bin != null )
			{
				bin.close();
			}
		}
		
		// Enqueue the response object to send it to the client as text frame through the WebSocket connection
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

	
	/**
	* Handle delete test result annotation user event
	*/
	private void deleteTestResultAnnotationUserEvent(long userId, long actionId, JsonObject inputObject) throws InterruptedException, IOException
	{
		// Prepare the response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("actionId", actionId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");
		
		// Get action parameters
		JsonObject clusterMemberSpecificObject = inputObject.get("clusterMemberSpecificObject").asObject();
		long remoteTestjobId = clusterMemberSpecificObject.getLong("remoteTestjobId", -1);
		
		int eventId = inputObject.getInt("eventId", -1);
		
		// Get the testjob properties from the file system
		TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(measuringAgentContext, userId, remoteTestjobId);
		if ( testjobProperties == null )
		{
			jsonApiResponse.setGenericErrorText("Invalid remote test job id");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Verify test job state, must be "running"
		if ( testjobProperties.getProperty("testjobState", "").compareTo("running") != 0 )
		{
			jsonApiResponse.setGenericErrorText("Invalid action for test job state");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Find the GALNEMEX Data Collector TCP port of the test
		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
		File portFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "DataCollector.port");
		BufferedReader bin = null;
		try
		{
			// Read back the text file "DataCollector.port" which contains the TCP port of the data collector
			bin = new BufferedReader(new FileReader(portFile));
			String line = bin.readLine();
			int dataCollectorPort = Integer.valueOf(line); 
			
			// Delete cluster job annotation user event
			DataCollectorConnectData connectData    = new DataCollectorConnectData("127.0.0.1", dataCollectorPort);
			DataCollectorConnection dataCollectorConnection = new DataCollectorConnection(userId, connectData, 15, 30);
			
			// Call Data Collector to delete the event from the cluster job annotations
			jsonApiResponse.addPayload("testResultAnnotations", dataCollectorConnection.deleteTestResultAnnotationUserEvent(eventId));
		}
		catch (Exception ex)
		{
			log.message(9, "Failed to call data collector. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex);
			jsonApiResponse.setGenericErrorText("Communication with data collector failed");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		finally
		{
			if ( bin != null )
			{
				bin.close();
			}
		}
		
		// Enqueue the response object to send it to the client as text frame through the WebSocket connection
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

	
	/**
	* Handle suspend or resume testjob request
	*/
	private void suspendResumeTestjob(long userId, long actionId, JsonObject inputObject) throws InterruptedException, IOException
	{
		// Prepare the response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("actionId", actionId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");
		
		// Get action parameters
		JsonObject clusterMemberSpecificObject = inputObject.get("clusterMemberSpecificObject").asObject();
		long remoteTestjobId = clusterMemberSpecificObject.getLong("remoteTestjobId", -1);
		// A missing "suspend" field means resume.
		boolean suspend = inputObject.getBoolean("suspend", false);
		// A missing systemEventId is passed on as -1.
		int systemEventId = inputObject.getInt("systemEventId", -1);
		
		// Get the testjob and test properties from the file system
		TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(measuringAgentContext, userId, remoteTestjobId);
		if ( testjobProperties == null )
		{
			jsonApiResponse.setGenericErrorText("Invalid remote test job id");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Verify test job state, must be "running"
		if ( testjobProperties.getProperty("testjobState", "").compareTo("running") != 0 )
		{
			jsonApiResponse.setGenericErrorText("Invalid action for test job state");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// This is loaded only after the state check, so test properties are read only for running
		// jobs.
		TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob(measuringAgentContext, userId, remoteTestjobId);
		
		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
		if ( ! testjobOutSubDirectory.exists() )
		{
			jsonApiResponse.setGenericErrorText("Invalid remote test job id");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		String scriptType = testProperties.getProperty("scriptType", "");
		switch (scriptType)
		{
			case "PowerShellCore6":
			case "OpenJDK8Jar":
			case "OpenJDK11Jar":
			case "JUnit4":
			case "Selenium4byJUnit4":

			case "JavaScriptRhino":
				// The running test is controlled through the presence of this file: it exists
				// while suspended and is deleted to resume.
				File suspendTestjobFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "GALNEMEX_Action_SuspendTest.txt");
				if ( suspend )
				{
					// Create the "suspend test" file
					try
					{
						FileUtils.touch(suspendTestjobFile);

						// Add test result annotation
						try
						{
							ApiV1.addClusterJobAnnotationSystemEvent(measuringAgentContext, userId, remoteTestjobId, systemEventId, "Suspend Job triggered");
						}
						catch (Exception ex)
						{
							log.message(9, "Failed to add test result annotation for user id = " + userId + ", remote testjob id = " + remoteTestjobId, ex);
						}
					}
					catch (IOException ie)
					{
						log.message(9, "Failed to create suspend test job file. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ie);
						jsonApiResponse.setGenericErrorText("Stop of test job failed");
						jsonOutputQueue.putFirst(jsonApiResponse.toJson());
						return;
					}
				}
				else
				{
					// Resuming a job that is not suspended is a no-op and adds no annotation.
					if ( suspendTestjobFile.exists() )
					{
						// Delete the "suspend test" file
						if ( ! suspendTestjobFile.delete() )
						{
							log.message(9, "Failed to delete suspend test job file. Remote test job id = " + remoteTestjobId + ",  user id = " + userId);
							jsonApiResponse.setGenericErrorText("Stop of test job failed");
							jsonOutputQueue.putFirst(jsonApiResponse.toJson());
							return;
						}

						// Add test result annotation
						try
						{
							ApiV1.addClusterJobAnnotationSystemEvent(measuringAgentContext, userId, remoteTestjobId, systemEventId, "Resume Job triggered");
						}
						catch (Exception ex)
						{
							log.message(9, "Failed to add test result annotation for user id = " + userId + ", remote testjob id = " + remoteTestjobId, ex);
						}							
					}
				}

				break;
			default:
				// Invalid script type
				jsonApiResponse.setGenericErrorText("Unsupported script type");
				// Unlike the other handlers, this path does not return; the error response is sent
				// by the shared enqueue below.
				break;
		}

		// Enqueue the response object to send it to the client as text frame through the WebSocket connection
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

	
	/**
	* Handle stop testjob request
	*/
	private void stopTestjob(long userId, long actionId, JsonObject inputObject) throws InterruptedException, IOException
	{
		// Prepare the response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("actionId", actionId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");
		
		// Get action parameters
		JsonObject clusterMemberSpecificObject = inputObject.get("clusterMemberSpecificObject").asObject();
		long remoteTestjobId = clusterMemberSpecificObject.getLong("remoteTestjobId", -1);
		int systemEventId = inputObject.getInt("systemEventId", -1);
		
		// Get the testjob and test properties from the file system
		TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(measuringAgentContext, userId, remoteTestjobId);
		if ( testjobProperties == null )
		{
			jsonApiResponse.setGenericErrorText("Invalid remote test job id");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Verify test job state, must be "running"
		if ( testjobProperties.getProperty("testjobState", "").compareTo("running") != 0 )
		{
			jsonApiResponse.setGenericErrorText("Invalid action for test job state");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob(measuringAgentContext, userId, remoteTestjobId);
		
		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
		if ( ! testjobOutSubDirectory.exists() )
		{
			jsonApiResponse.setGenericErrorText("Invalid remote test job id");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		String scriptType = testProperties.getProperty("scriptType", "");
		switch (scriptType)
		{
			case "PowerShellCore6":
			case "OpenJDK8Jar":
			case "OpenJDK11Jar":
			case "JUnit4":
			case "Selenium4byJUnit4":

			case "JavaScriptRhino":
				// Create the "abort test" file to stop the test

				File stopTestjobFile = new File(testjobOutSubDirectory.getCanonicalPath() + File.separator + "GALNEMEX_Action_AbortTest.txt");
				FileWriter fw = null;
				try
				{
					fw = new FileWriter(stopTestjobFile);
					fw.write("Testjob aborted by action");
					
					// Add test result annotation
					try
					{
						ApiV1.addClusterJobAnnotationSystemEvent(measuringAgentContext, userId, remoteTestjobId, systemEventId, "Stop Job triggered");
					}
					catch (Exception ex)
					{
						log.message(9, "Failed to add test result annotation for user id = " + userId + ", remote testjob id = " + remoteTestjobId, ex);
					}							
				}
				catch (Exception ex)
				{
					log.message(9, "Failed to create stop test job file. Remote test job id = " + remoteTestjobId + ",  user id = " + userId, ex);
					jsonApiResponse.setGenericErrorText("Stop of test job failed");
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				finally
				{
					// The writer is closed in finally, so the file content is flushed even when
					// the annotation call fails.
					if ( fw != null )
					{
						fw.close();
					}
				}
				break;
			default:
				// Invalid script type
				jsonApiResponse.setGenericErrorText("Unsupported script type");
				break;
		}
		
		// Enqueue the response object to send it to the client as text frame through the WebSocket connection
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

	
	/**
	* Handle kill testjob request. Kills all OS processes of the test job of the OS user.
	*/
	private void killTestjob(long userId, long actionId, JsonObject inputObject) throws InterruptedException, IOException
	{
		// Prepare the response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("actionId", actionId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");
		
		// Get action parameters
		JsonObject clusterMemberSpecificObject = inputObject.get("clusterMemberSpecificObject").asObject();
		long remoteTestjobId = clusterMemberSpecificObject.getLong("remoteTestjobId", -1);
		
		// Get the testjob properties from the file system
		TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(measuringAgentContext, userId, remoteTestjobId);
		if ( testjobProperties == null )
		{
			jsonApiResponse.setGenericErrorText("Invalid remote test job id");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Verify test job state, must be "running"
		if ( testjobProperties.getProperty("testjobState", "").compareTo("running") != 0 )
		{
			jsonApiResponse.setGenericErrorText("Invalid action for test job state");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Search for alive OS processes of this user and the test job and kill them
		ArrayList<Long> alivePids = measuringAgentContext.getOsUserProcessSanityMap().getAllPidsOfRemoteTestjobId(userId, remoteTestjobId);
		// Each PID is looked up again, because an entry may already have been removed since the
		// list was taken. A null entry is skipped silently.
		alivePids.forEach((pid) -> 
		{
			OSUserProcessSanityMapEntry sanityMapEntry = measuringAgentContext.getOsUserProcessSanityMap().getProcessInfo(pid);
			if ( sanityMapEntry != null )
			{
				ProcessHandle processHandle = sanityMapEntry.getProcessHandle();
				if ( processHandle != null )
				{
					processHandle.destroyForcibly();
					log.message(7, "Process killed. PID = " + processHandle.pid() + " | " + processHandle.info().command());
				}
				// The process is removed from the sanity map even when it has no ProcessHandle, so
				// the map never keeps entries for processes this handler has handled.
				measuringAgentContext.getOsUserProcessSanityMap().removeProcess(pid);
				
				// For GALNEMEX data collector processes, update the state file with the current data collector state
				if ( sanityMapEntry.getProcessType() == OSUserProcessSanityMapEntry.OS_PROCESS_TYPE_EXECUTE_DATA_COLLECTOR )
				{
					try
					{
						DataCollectorCurrentStateFile currentStateFile = new DataCollectorCurrentStateFile(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
						if ( currentStateFile.exists() )
						{
							currentStateFile.updateCollectorState(DataCollectorCurrentStateFile.COLLECTOR_STATE_OS_PROCESS_STOPPED);
						}
					}
					catch (IOException ie)
					{
						log.message(9, "Failed to update data collector state file for user id = " + userId + ", remote testjob id = " + remoteTestjobId, ie);
					}
				}
			}
		});

		// Reload testjob properties
		testjobProperties = UserDirAndFileLib.getTestjobOfUser(measuringAgentContext, userId, remoteTestjobId);
		
		// Set testjob state to "execution failed" if it is not already "execution failed"
		if ( testjobProperties.getProperty("testjobState", "").compareTo("execution failed") != 0 )
		{
			testjobProperties.setProperty("testjobState", "execution failed");
			testjobProperties.writeFile();

			measuringAgentContext.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);
		}
		
		// Enqueue the response object to send it to the client as text frame through the WebSocket connection
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

	
	/**
	* Handle delete test request
	*/
	private void deleteTestjob(long userId, long actionId, JsonObject inputObject) throws InterruptedException, IOException
	{
		// Prepare the response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("actionId", actionId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");
		
		// Get action parameters
		JsonObject clusterMemberSpecificObject = inputObject.get("clusterMemberSpecificObject").asObject();
		long remoteTestjobId = clusterMemberSpecificObject.getLong("remoteTestjobId", -1);

		// Stop data collector
		ApiV1.stopDataCollectorOSProcess(measuringAgentContext, userId, remoteTestjobId);
		
		// Delete testjob files
		try
		{
			UserDirAndFileLib.deleteRecursivelyTestjob(measuringAgentContext, userId, remoteTestjobId);
		}
		catch (IOException ie)
		{
			log.message(9, getClass().getSimpleName() + " deleteTestjob: Delete failed, user id = " + userId + ", remote testjob id = " + remoteTestjobId, ie);
			// A delete failure is reported in the error text, but the response is still sent
			// through the normal path below.
			jsonApiResponse.setGenericErrorText("Delete failed for remote testjob id = " + remoteTestjobId + " | " + ie.getMessage());
		}
		
		// Enqueue the response object to send it to the client as text frame through the WebSocket connection
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

	
	/**
	* Handle delete multiple tests request
	*/
	private void deleteMultipleTestjobs(long userId, long actionId, JsonObject inputObject) throws InterruptedException, IOException
	{
		// Prepare the response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("actionId", actionId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");
		
		// Get action parameters
		JsonObject clusterMemberSpecificObject = inputObject.get("clusterMemberSpecificObject").asObject();
		JsonArray remoteTestjobIdsArray = clusterMemberSpecificObject.get("remoteTestjobIdsArray").asArray();
		
		// Perform the delete multiple testjobs
		int numTestjobsDeletedSuccessful = 0;
		JsonArray testjobDeleteFailedArray = new JsonArray();
		for ( JsonValue jsonValue : remoteTestjobIdsArray )
		{
			// asLong throws for non-numeric array entries, which aborts the whole batch without a
			// response. Entries before it have already been deleted.
			long remoteTestjobId = jsonValue.asLong();
			
			// Stop data collector
			ApiV1.stopDataCollectorOSProcess(measuringAgentContext, userId, remoteTestjobId);
			
			// Delete testjob files
			try
			{
				UserDirAndFileLib.deleteRecursivelyTestjob(measuringAgentContext, userId, remoteTestjobId);
				// Only successes are counted. Each failure is listed with its id and message, so
				// the count plus the array length equals the number of ids sent.
				numTestjobsDeletedSuccessful++;
			}
			catch (IOException ie)
			{
				log.message(9, getClass().getSimpleName() + " deleteMultipleTestjobs: Delete failed, user id = " + userId + ", remote testjob id = " + remoteTestjobId, ie);
				
				JsonObject o = new JsonObject();
				o.add("remoteTestjobId", remoteTestjobId);
				o.add("errorMessage", ie.getMessage());
				testjobDeleteFailedArray.add(o);
			}
		}
		
		// Add response payload objects
		jsonApiResponse.addPayload("numTestjobsDeletedSuccessful", numTestjobsDeletedSuccessful);
		jsonApiResponse.addPayload("testjobDeleteFailedArray", testjobDeleteFailedArray);
		
		// Enqueue the response object to send it to the client as text frame through the WebSocket connection
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	
	
	/**
	* Handle get testjob properties
	*/
	private void getTestjobProperties(long userId, long actionId, JsonObject inputObject) throws InterruptedException, IOException
	{
		boolean getCurrentCpuPercent = inputObject.getBoolean("getCurrentCpuPercent", false);
		
		// Prepare the response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("actionId", actionId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");

		// Get action parameters
		JsonObject clusterMemberSpecificObject = inputObject.get("clusterMemberSpecificObject").asObject();
		long remoteTestjobId = clusterMemberSpecificObject.getLong("remoteTestjobId", -1);
		
		// Get the testjob properties from the file-system
		TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(measuringAgentContext, userId, remoteTestjobId);
		if ( testjobProperties == null )
		{
			jsonApiResponse.setGenericErrorText("Testjob Properties not exists for remote testjob id = " + remoteTestjobId);
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// Create a response JSON clone of the testjob properties
		jsonApiResponse.addPayload("testjobProperties", testjobProperties.getAsJsonObject());

		// Get current CPU load percent if requested
		if ( getCurrentCpuPercent )
		{
			// -1 is sent when no CPU sample exists yet.
			int currentCpuPercent = -1;
			HTTPdStatisticAbstractSample cpuSample = QAHTTPdContext.getOsCpuLoadStatistic().getLatestSample();
			if ( cpuSample != null )
			{
				// The cast assumes the CPU statistic always stores int samples.
				HTTPdStatisticIntSample latestCpuLoadSample = ((HTTPdStatisticIntSample) cpuSample);
				currentCpuPercent = latestCpuLoadSample.getValue();
			}
			
			jsonApiResponse.addPayload("currentCpuPercent", currentCpuPercent);
		}
		
		// Enqueue the response object to send it to the client as text frame through the WebSocket connection
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	
	
	/**
	* Handle return filenames and attributes of the out directory of the test job
	*/
	private void getTestjobOutDirectoryFilesInfo(long userId, long actionId, JsonObject inputObject) throws InterruptedException, IOException
	{
		// Prepare the response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("actionId", actionId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");
		
		// Get action parameters
		JsonObject clusterMemberSpecificObject = inputObject.get("clusterMemberSpecificObject").asObject();
		long remoteTestjobId = clusterMemberSpecificObject.getLong("remoteTestjobId", -1);
		
		if ( ! UserDirAndFileLib.getTestjobDirectoryById(measuringAgentContext, userId, remoteTestjobId).exists() )
		{
			jsonApiResponse.setGenericErrorText("Invalid remote test job id");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
		
		HashMap<String, File> fileNamesMap = new HashMap<String, File>();
		
		// listFiles returns null on an I/O error; the loop assumes the directory can be read
		// because exists() passed above.
		File[] files = testjobOutSubDirectory.listFiles();
		for ( File file : files )
		{
			// Only regular files at the top level are listed; subdirectories are skipped.
			if ( ( file != null ) && ( ! file.isDirectory() ) )
			{
				fileNamesMap.put(file.getName(), file);
			}
		}
		ArrayList<String> fileNamesList = new ArrayList<>(fileNamesMap.keySet());
		// Names are sorted case-insensitively for the client. Names that differ only in case keep
		// their original relative order, because List.sort is stable.
		fileNamesList.sort((String o1, String o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1, o2));
		
		JsonArray filesInfoArray = new JsonArray();
		for ( String fileName : fileNamesList )
		{
			JsonObject o = new JsonObject();
			o.add("fileName", fileName);
			o.add("fileSize", fileNamesMap.get(fileName).length());
			o.add("lastModified", fileNamesMap.get(fileName).lastModified());
			filesInfoArray.add(o);
		}
		jsonApiResponse.addPayload("filesInfoArray", filesInfoArray);
		
		// Enqueue the response object to send it to the client as text frame through the WebSocket connection
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

	
	/**
	* Handle return content of a file from the out directory of the test job
	*/
	private void getFileOfTestjobOutDirectory(long userId, long actionId, JsonObject inputObject) throws InterruptedException, IOException
	{
		// Prepare the response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("actionId", actionId);
		jsonApiResponse.addPayload("productVersion", "4.5.18");
		
		// Get action parameters
		JsonObject clusterMemberSpecificObject = inputObject.get("clusterMemberSpecificObject").asObject();
		long remoteTestjobId = clusterMemberSpecificObject.getLong("remoteTestjobId", -1);
		String fileName = clusterMemberSpecificObject.getString("fileName", "");
		
		// Verify filename
		if ( ! VerifyBasicInput.verifyFileOrDirectoryName(fileName) )
		{
			jsonApiResponse.setGenericErrorText("Invalid directory or file name");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		if ( ! UserDirAndFileLib.getTestjobDirectoryById(measuringAgentContext, userId, remoteTestjobId).exists() )
		{
			jsonApiResponse.setGenericErrorText("Invalid remote test job id");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, remoteTestjobId);
		
		File outFile = new File(testjobOutSubDirectory.getPath() + File.separator + fileName);
		// A missing file reports the same "Invalid remote test job id" text as a missing
		// directory, so the client cannot tell the two cases apart.
		if ( ! outFile.exists() )
		{
			jsonApiResponse.setGenericErrorText("Invalid remote test job id");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		
		// The whole file is read into memory and Base64 encoded, which adds about one third.
		// Example: a 3 MB file becomes about 4 MB of text in a single frame.
		String fileContentB64 = Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(outFile));
		jsonApiResponse.addPayload("fileContentB64", fileContentB64);
		
		// Enqueue the response object to send it to the client as text frame through the WebSocket connection
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}

	
}
