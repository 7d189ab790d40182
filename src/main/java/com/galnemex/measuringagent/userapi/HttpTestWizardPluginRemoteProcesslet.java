/*
 * Runs a browser WebSocket through which a user uploads a test plugin, its compiled classes and
 * resource files, then runs it in a separate OS process on this measuring agent and gets back the
 * results. Incoming text frames pass the optional auth token check and are routed by action to one
 * of three handlers. The handlers share the plugin settings kept in instance fields and the user's
 * temp directory on disk. The handlers never write to the socket themselves; they push replies
 * onto a deque that execute drains and sends. Calls are expected in order: triggerUploadTestPlugin
 * clears the temp directory and stores settings, uploadTestPluginFiles writes the files and input
 * JSON, and executePluginTest runs the process and reads its output files.
 */
package com.galnemex.measuringagent.userapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.product.ExecuteTestPluginProcess;
import com.galnemex.measuringagent.product.UserDirAndFileLib;
import com.galnemex.measuringagent.apilib.JsonApiResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingDeque;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.apache.commons.io.FileUtils;

/**
 * The plugin settings live in this instance between frames, so the three actions of one test must
 * reach the same instance.
 */
public class HttpTestWizardPluginRemoteProcesslet implements HTTPdWebSocketProcessletInterface {
	
	private MeasuringAgentContext measuringAgentContext;
	private HTTPdLogAdapterInterface log;
	private HTTPdWebSocketContext webSocketContext;
	/**
	 * Producers add with putFirst and execute removes with takeLast, so replies leave in the order
	 * they were queued. The deque has no capacity bound, so putFirst does not wait for the sender.
	 */
	private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<>(); // Data which should be sent to the browser

	// ----------------------------------------------------------------------------

	private String measuringAgentDescription = null;
	/**
	 * Settings from the last triggerUploadTestPlugin call, kept across frames and read by the
	 * later upload and execute actions. pluginType selects which input files are written and which
	 * output files are read: normal-session-element, bound-to-url-session-element or
	 * java-source-code-modifier. Any other value matches no case.
	 */
	private String pluginType = "";
	private String pluginTitle = "";
	private int javaVersion = -1;
	private String javaPackage = "";
	private String javaClassName = "";
	private int initializeScope = -1;
	private int executeScope = -1;
	private JsonArray initializeInputValuesArray = null;
	private JsonArray executeInputValuesArray = null;
	private JsonArray deconstructInputValuesArray = null;
	private JsonArray httpRequestInputValuesArray = null;
	private JsonArray httpResponseInputValuesArray = null;
	/**
	 * Set only when pluginType is bound-to-url-session-element, and written to urlContext.json
	 * only for that type.
	 */
	private JsonObject urlContext = null;
	/**
	 * Decoded source text, set only for java-source-code-modifier plugins.
	 */
	private String inputSourceCode = null;
	
	/**
	 * Names of resource files saved by uploadTestPluginFiles, handed to the test process.
	 * triggerUploadTestPlugin empties it, while repeated uploads append to it, so a name can
	 * appear twice.
	 */
	private ArrayList<String> pluginResourceFileNamesList = new ArrayList<>();
	
	// ----------------------------------------------------------------------------
	
	public HttpTestWizardPluginRemoteProcesslet() {
		// Nothing to do
	}
	
	// ----------------------------------------------------------------------------
	
	/**
	 * Callback method when the browser connection has been established.
	 */
	@Override
	public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
		log = httpdContext.getLogAdapter();
		// The shared agent context is fetched under the key MeasuringAgentContext.
		// processReceivedFrame needs it for the token check and the temp directory settings, so
		// onOpen must run first.
		measuringAgentContext = (MeasuringAgentContext)httpdContext.getHashMap().getObject("MeasuringAgentContext");
		this.webSocketContext = webSocketContext;
		log.message(7, this.getClass().getSimpleName() + ": New WebSocket connection opened");
	}
	
	// ----------------------------------------------------------------------------
	
	/**
	 * A WebSocket frame was received => decode JSON and process content.
	 */
	@Override
	public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
		// Only text and binary frames are handled here; a frame with any other opcode matches
		// neither case and is ignored.
		switch (receivedFrame.getOpcode()) {
			case Frame.OPCODE_TEXT : // text frame
				// -------------------------------------------------------
				// Check Auth Token (if enabled)
				// -------------------------------------------------------
				WebSocketProcessletLib processletLib = new WebSocketProcessletLib(receivedFrame, webSocketContext, httpdContext, this.getClass().getSimpleName());
				JsonObject inputObject = processletLib.parseInputObject();
				long userId = processletLib.getUserId();
				String action = processletLib.getAction();
				
				// A missing authToken field is read as an empty string, and the trimmed value must
				// match the configured token exactly.
				if (measuringAgentContext.isAuthTokenEnabled() == true) {
					String authToken = inputObject.getString("authToken", "").trim();
					if (authToken.compareTo(measuringAgentContext.getAuthTokenValue()) != 0) {
						throw new HTTPdWebSocketUnauthorizedAccessException("Invalid authentication token");
					}
				}

				// -------------------------------------------------------
				// Process input
				// -------------------------------------------------------
				switch (action) {
					case "triggerUploadTestPlugin" :
						triggerUploadTestPlugin(userId, inputObject);
						break;	
					case "uploadTestPluginFiles" :
						uploadTestPluginFiles(userId, inputObject);
						break;	
					case "executePluginTest" :
						executePluginTest(userId, inputObject);
						break;	
					default :
						throw new HTTPdWebSocketUnsupportedDataException("Invalid action '" + action + "' from user id = " + userId + " received in " + this.getClass().getSimpleName());
				}
				break;
			case Frame.OPCODE_BINARY : // binary frame
				throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + this.getClass().getSimpleName());
		}
	}

	// ----------------------------------------------------------------------------
	
	/**
	 * Sends the queued JSON messages as text frames to the open connection until the thread is interrupted.
	 * @throws InterruptedException 
	 * @throws HTTPdWebSocketUnauthorizedAccessException 
	 * @throws HTTPdWebSocketUnsupportedDataException 
	 */
	@Override
	public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
		while (!Thread.currentThread().isInterrupted()) {
			// takeLast blocks until a reply is queued. An interrupt during the wait throws
			// InterruptedException out of the loop, and the flag check ends the loop if the
			// interrupt arrives during a send.
			JsonObject jsonObject = jsonOutputQueue.takeLast();
			webSocketContext.sendTextFrame(jsonObject.toString());
		} 
	} 

	// ----------------------------------------------------------------------------
	
	@Override
	public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
		log.message(7, this.getClass().getSimpleName() + ": WebSocket connection closed");
	}
	
	// ----------------------------------------------------------------------------

	private void triggerUploadTestPlugin(long userId, JsonObject inputObject) throws InterruptedException, IOException {
		
		// Remove contents of user's temp directory
		File userTempDirectory = UserDirAndFileLib.deleteRecursivelyUserTempDirectoryFiles(measuringAgentContext.getMeasuringAgentProperties(), userId); 
		// The temp directory is wiped before anything else, so files from an earlier test never
		// mix with this one, and the resource list is cleared to match.
		pluginResourceFileNamesList.clear();

		// Store data in local instance variables
		measuringAgentDescription = inputObject.getString("measuringAgentDescription", "");
		// Scalar settings fall back to an empty string or -1 when absent.
		pluginType = inputObject.getString("pluginType", "");
		pluginTitle = inputObject.getString("pluginTitle", "");
		javaVersion = inputObject.getInt("javaVersion", -1);
		javaPackage = inputObject.getString("javaPackage", "");
		javaClassName = inputObject.getString("javaClassName", "");
		initializeScope = inputObject.getInt("initializeScope", -1);
		executeScope = inputObject.getInt("executeScope", -1);
		// The five value arrays, resourceFilesArray and compiledPluginClassFileNamesArray are read
		// in every case, unlike compiledPluginClassFilesArray below, which is read only when
		// present.
		initializeInputValuesArray = inputObject.get("initializeInputValuesArray").asArray();
		executeInputValuesArray = inputObject.get("executeInputValuesArray").asArray();
		deconstructInputValuesArray = inputObject.get("deconstructInputValuesArray").asArray();
		httpRequestInputValuesArray = inputObject.get("httpRequestInputValuesArray").asArray();
		httpResponseInputValuesArray = inputObject.get("httpResponseInputValuesArray").asArray();
		
		if (pluginType.compareTo("bound-to-url-session-element") == 0) {
			urlContext = inputObject.get("urlContext").asObject();
		}
		
		if (pluginType.compareTo("java-source-code-modifier") == 0) {
			// The source arrives Base64 encoded and is decoded as UTF-8 text.
			inputSourceCode = new String(Base64.getDecoder().decode(inputObject.getString("inputSourceCodeB64", "")), StandardCharsets.UTF_8);
		}
		
		JsonArray resourceFilesArray = inputObject.get("resourceFilesArray").asArray();
		JsonArray compiledPluginClassFileNamesArray = inputObject.get("compiledPluginClassFileNamesArray").asArray();

		// Log
		log.message(7, "HttpTestWizardPlugin => triggerUploadTestPlugin: User Id = " + userId + ", pluginType = " + pluginType + ", javaClassName = " + javaClassName);
		
		// Class files embedded in this message are written at once, and each name goes through
		// resolveUserTempFile so it cannot land outside the temp directory. An empty
		// compiledCodeB64 decodes to zero bytes and yields an empty file.
		if (inputObject.names().contains("compiledPluginClassFilesArray") == true) {
			JsonArray compiledPluginClassFilesArray = inputObject.get("compiledPluginClassFilesArray").asArray();
			for (JsonValue jsonValue : compiledPluginClassFilesArray) {
				JsonObject o = jsonValue.asObject();
				String fileName = o.getString("fileName", "");
				String compiledCodeB64 = o.getString("compiledCodeB64", "");
				
				// Log
				log.message(7, "HttpTestWizardPlugin => uploadTestPluginFiles: User Id = " + userId + ", fileName = " + fileName);
				
				File compiledClassFile = resolveUserTempFile(userTempDirectory, fileName);
				FileUtils.writeByteArrayToFile(compiledClassFile, Base64.getDecoder().decode(compiledCodeB64));
			}
		}
		
		// Send response: request the upload of the plugin files
		JsonApiResponse jsonApiResponse = new JsonApiResponse(); 
		// The reply has action uploadTestPluginFiles and asks the browser to send the listed
		// resource and class files, echoing both name arrays back.
		jsonApiResponse.addPayload("action", "uploadTestPluginFiles");
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());
		jsonApiResponse.addPayload("resourceFilesArray", resourceFilesArray);
		jsonApiResponse.addPayload("compiledPluginClassFileNamesArray", compiledPluginClassFileNamesArray);
		// Queued for execute to send; this method never writes to the socket.
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	
	// ----------------------------------------------------------------------------
	
	private void uploadTestPluginFiles(long userId, JsonObject inputObject) throws IOException, InterruptedException {
		
		// Both arrays are required. The temp directory is only looked up here, not cleared, so
		// this relies on triggerUploadTestPlugin having prepared it and set pluginType.
		JsonArray uploadResourceFilesArray = inputObject.get("uploadResourceFilesArray").asArray();
		JsonArray uploadCompiledJavaClassesArray = inputObject.get("uploadCompiledJavaClassesArray").asArray();
		
		File userTempDirectory = UserDirAndFileLib.getUserTempDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId);

		// Save uploaded FILEs from browser to userTempDirectory
		
		for (JsonValue jsonValue : uploadResourceFilesArray) {
			JsonObject uploadResourceFileObject = jsonValue.asObject();
			String fileName = uploadResourceFileObject.getString("fileName", "");
			String fileContentB64 = uploadResourceFileObject.getString("fileContentB64", "");
			
			// Log
			log.message(7, "HttpTestWizardPlugin => uploadTestPluginFiles: User Id = " + userId + ", fileName = " + fileName);
			
			// The path check runs before any bytes are written. A rejected name throws, and files
			// saved earlier in this call stay on disk.
			File resourceFile = resolveUserTempFile(userTempDirectory, fileName);
			FileUtils.writeByteArrayToFile(resourceFile, Base64.getDecoder().decode(fileContentB64));
			// Remember resource file name (for execution of plugin test later)
			pluginResourceFileNamesList.add(fileName);
		}
		
		// Compiled classes are saved like resources but are not added to the resource name list.
		for (JsonValue jsonValue : uploadCompiledJavaClassesArray) {
			JsonObject compiledClassFileObject = jsonValue.asObject();
			String fileName = compiledClassFileObject.getString("fileName", "");
			String fileContentB64 = compiledClassFileObject.getString("fileContentB64", "");
			
			// Log
			log.message(7, "HttpTestWizardPlugin => uploadTestPluginFiles: User Id = " + userId + ", fileName = " + fileName);
			
			File compiledClassFile = resolveUserTempFile(userTempDirectory, fileName);
			FileUtils.writeByteArrayToFile(compiledClassFile, Base64.getDecoder().decode(fileContentB64));
		}

		// Save uploaded data from browser to userTempDirectory
		
		switch (pluginType) {
			// The input JSON written depends on pluginType: normal elements get initialize,
			// execute and deconstruct values; URL-bound elements get initialize, HTTP request and
			// HTTP response values plus urlContext; source modifiers get execute values and the
			// source text. executePluginTest reads output files with matching names. If pluginType
			// matches no case, nothing is written here.
			case "normal-session-element" :
				File initializeInputValuesArrayFile = new File(userTempDirectory.getPath() + File.separator + "initializeInputValuesArray.json");
				FileUtils.writeStringToFile(initializeInputValuesArrayFile, initializeInputValuesArray.toString(), StandardCharsets.UTF_8);
				
				File executeInputValuesArrayFile = new File(userTempDirectory.getPath() + File.separator + "executeInputValuesArray.json");
				FileUtils.writeStringToFile(executeInputValuesArrayFile, executeInputValuesArray.toString(), StandardCharsets.UTF_8);
				
				File deconstructInputValuesArrayFile = new File(userTempDirectory.getPath() + File.separator + "deconstructInputValuesArray.json");
				FileUtils.writeStringToFile(deconstructInputValuesArrayFile, deconstructInputValuesArray.toString(), StandardCharsets.UTF_8);
				break;
				
			case "bound-to-url-session-element" :
				File initializeInputValuesArrayFile2 = new File(userTempDirectory.getPath() + File.separator + "initializeInputValuesArray.json");
				FileUtils.writeStringToFile(initializeInputValuesArrayFile2, initializeInputValuesArray.toString(), StandardCharsets.UTF_8);
				
				File httpRequestInputValuesArrayFile = new File(userTempDirectory.getPath() + File.separator + "httpRequestInputValuesArray.json");
				FileUtils.writeStringToFile(httpRequestInputValuesArrayFile, httpRequestInputValuesArray.toString(), StandardCharsets.UTF_8);
				
				File httpResponseInputValuesArrayFile = new File(userTempDirectory.getPath() + File.separator + "httpResponseInputValuesArray.json");
				FileUtils.writeStringToFile(httpResponseInputValuesArrayFile, httpResponseInputValuesArray.toString(), StandardCharsets.UTF_8);
				
				File urlContextFile = new File(userTempDirectory.getPath() + File.separator + "urlContext.json");
				FileUtils.writeStringToFile(urlContextFile, urlContext.toString(), StandardCharsets.UTF_8);
				break;

			case "java-source-code-modifier" :
				File executeInputValuesArrayFile2 = new File(userTempDirectory.getPath() + File.separator + "executeInputValuesArray.json");
				FileUtils.writeStringToFile(executeInputValuesArrayFile2, executeInputValuesArray.toString(), StandardCharsets.UTF_8);
				
				File sourceCodeInputFile = new File(userTempDirectory.getPath() + File.separator + "sourceCodeInput.java");
				FileUtils.writeStringToFile(sourceCodeInputFile, inputSourceCode, StandardCharsets.UTF_8);
				break;
		}
		
		// Send response

		JsonApiResponse jsonApiResponse = new JsonApiResponse(); 
		// This reply carries only the action name triggerUploadTestPlugin and a timestamp.
		jsonApiResponse.addPayload("action", "triggerUploadTestPlugin");
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	
	// ----------------------------------------------------------------------------
	
	private void executePluginTest(long userId, JsonObject inputObject) throws IOException, InterruptedException {
		
		// Create JSON response object
		JsonApiResponse jsonApiResponse = new JsonApiResponse(); 
		// The common fields are filled in first, so the error reply and the success reply both
		// carry them.
		jsonApiResponse.addPayload("action", "executePluginTest");
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());
		jsonApiResponse.addPayload("measuringAgentDescription", measuringAgentDescription);
		jsonApiResponse.addPayload("pluginType", pluginType);
		jsonApiResponse.addPayload("pluginTitle", pluginTitle);
		jsonApiResponse.addPayload("javaClassName", javaClassName);
		
		// Execute OS process
		ExecuteTestPluginProcess executeTestPluginProcess = new ExecuteTestPluginProcess(measuringAgentContext, userId, measuringAgentDescription, javaVersion, pluginType, javaClassName, pluginResourceFileNamesList);
		int exitCode;
		try {
			// startOsProcess runs the test and returns its exit code. Any exception is logged,
			// sent back as a generic error, and ends the method before the log file is read.
			exitCode = executeTestPluginProcess.startOsProcess();
		} catch (Exception ex) {
			log.message(9, this.getClass().getSimpleName() + ": OS process to test the plugin '" + pluginTitle + "' failed. User id = " + userId + ", plugin class name = '" + javaClassName + "'", ex);
			jsonApiResponse.setGenericErrorText("OS process to test the plugin on measuring agent '" + measuringAgentDescription + "' failed: " + ex);
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
		}
		jsonApiResponse.addPayload("exitCode", exitCode);
		
		// Get log output from process
		File userTempDirectory = UserDirAndFileLib.getUserTempDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId);
		// process.out holds the process log and is read even when the exit code is non-zero. A
		// missing file makes readFileToString throw IOException out of this method, and then no
		// reply is queued.
		File processOutFile = new File(userTempDirectory.getPath() + File.separator + "process.out");
		String logOutput = FileUtils.readFileToString(processOutFile, StandardCharsets.UTF_8);
		jsonApiResponse.addPayload("logOutputB64", Base64.getEncoder().encodeToString(logOutput.getBytes(StandardCharsets.UTF_8)));

		// Get output values from temp directory if exitCode is 0
		if (exitCode == 0) {
			// Each output file must hold a JSON array, because its parsed content goes through
			// asArray before being added to the reply.
			switch (pluginType) {
				case "normal-session-element" :
					File initializeOutputValuesFile = new File(userTempDirectory.getPath() + File.separator + "initializeOutputValuesArray.json");
					JsonArray initializeOutputValuesArray = Json.parse(FileUtils.readFileToString(initializeOutputValuesFile, StandardCharsets.UTF_8)).asArray();
					jsonApiResponse.addPayload("initializeOutputValuesArray", initializeOutputValuesArray);
					
					File executeOutputValuesFile = new File(userTempDirectory.getPath() + File.separator + "executeOutputValuesArray.json");
					JsonArray executeOutputValuesArray = Json.parse(FileUtils.readFileToString(executeOutputValuesFile, StandardCharsets.UTF_8)).asArray();
					jsonApiResponse.addPayload("executeOutputValuesArray", executeOutputValuesArray);
					
					File deconstructOutputValuesFile = new File(userTempDirectory.getPath() + File.separator + "deconstructOutputValuesArray.json");
					JsonArray deconstructOutputValuesArray = Json.parse(FileUtils.readFileToString(deconstructOutputValuesFile, StandardCharsets.UTF_8)).asArray();
					jsonApiResponse.addPayload("deconstructOutputValuesArray", deconstructOutputValuesArray);
					break;
					
				case "bound-to-url-session-element" :
					File initializeOutputValuesFile2 = new File(userTempDirectory.getPath() + File.separator + "initializeOutputValuesArray.json");
					JsonArray initializeOutputValuesArray2 = Json.parse(FileUtils.readFileToString(initializeOutputValuesFile2, StandardCharsets.UTF_8)).asArray();
					jsonApiResponse.addPayload("initializeOutputValuesArray", initializeOutputValuesArray2);
					
					File httpRequestOutputValuesFile = new File(userTempDirectory.getPath() + File.separator + "httpRequestOutputValuesArray.json");
					JsonArray httpRequestOutputValuesArray = Json.parse(FileUtils.readFileToString(httpRequestOutputValuesFile, StandardCharsets.UTF_8)).asArray();
					jsonApiResponse.addPayload("httpRequestOutputValuesArray", httpRequestOutputValuesArray);
					
					File httpResponseOutputValuesFile = new File(userTempDirectory.getPath() + File.separator + "httpResponseOutputValuesArray.json");
					JsonArray httpResponseOutputValuesArray = Json.parse(FileUtils.readFileToString(httpResponseOutputValuesFile, StandardCharsets.UTF_8)).asArray();
					jsonApiResponse.addPayload("httpResponseOutputValuesArray", httpResponseOutputValuesArray);
					break;

				case "java-source-code-modifier" :
					// The modified source is returned Base64 encoded, as the input source arrived.
					File sourceCodeOutputFile = new File(userTempDirectory.getPath() + File.separator + "sourceCodeOutput.java");
					String sourceCodeOutput = FileUtils.readFileToString(sourceCodeOutputFile, StandardCharsets.UTF_8);
					jsonApiResponse.addPayload("sourceCodeOutputB64", Base64.getEncoder().encodeToString(sourceCodeOutput.getBytes(StandardCharsets.UTF_8)));
					break;
			}
		}
		
		// Send response
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	
	// ----------------------------------------------------------------------------
	
	private static File resolveUserTempFile(File userTempDirectory, String fileName) throws IOException {
		// Returns the file built from the raw name, but checks its canonical form, which must lie
		// under the canonical temp directory and must not be that directory itself.
		// Path.startsWith compares whole name elements. With directory /tmp/u5, the name a/b.class
		// gives /tmp/u5/a/b.class and passes. The name ../u6/x gives /tmp/u6/x and fails, and the
		// name . gives /tmp/u5 itself and fails; both throw IOException.
		File file = new File(userTempDirectory.getPath() + File.separator + fileName);
		java.nio.file.Path basePath = userTempDirectory.getCanonicalFile().toPath();
		java.nio.file.Path filePath = file.getCanonicalFile().toPath();
		if (!filePath.startsWith(basePath) || filePath.equals(basePath)) {
			throw new IOException("Invalid file name '" + fileName + "'");
		}
		return file;
	}
	
	// ----------------------------------------------------------------------------
	
}
