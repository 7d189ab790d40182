/*
 * Runs a remote HTTP session debugger over a WebSocket, with each text frame carrying a JSON
 * command selected by its action field and, when enabled, an auth token. "setHttpSession" builds
 * the HttpSession and replies with the deduplicated list of resource files the session needs.
 * "debuggerSetResourceFilesArray" writes the uploaded files into per-user testplan directories and
 * creates the SessionDebuggerProcessor. Every later action is forwarded to that processor, so the
 * three steps must arrive in this order. Replies go into one shared deque, which execute drains,
 * attaching the session's variable map to each message before sending it as a text frame.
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
import com.galnemex.measuringagent.product.UserDirAndFileLib;
import com.galnemex.server.httpsession.AbstractSessionElement;
import com.galnemex.server.httpsession.ClientCertificateSessionElement;
import com.galnemex.server.httpsession.HttpSession;
import com.galnemex.server.httpsession.InputFileSessionElement;
import com.galnemex.server.httpsession.PluginSessionElement;
import com.galnemex.server.httpsession.URLSessionElement;
import com.galnemex.server.httpsession.URLSessionElementPlugin;
import com.galnemex.server.httpsession.testprocessor.SessionDebuggerProcessor;
import com.galnemex.measuringagent.apilib.JsonApiResponse;
import com.galnemex.server.utils.VerifyBasicInput;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.apache.commons.io.FileUtils;

public class HttpSessionDebuggerRemoteProcesslet implements HTTPdWebSocketProcessletInterface {
	/**
	 * Fetched from the server's shared hash map in onOpen; processReceivedFrame reads the auth
	 * settings and the directory properties from it, so onOpen must run first.
	 */
	private MeasuringAgentContext measuringAgentContext;
	private HTTPdLogAdapterInterface log;
	private HTTPdWebSocketContext webSocketContext;
	/**
	 * Replaced on every "setHttpSession" command; later actions and the execute loop use whichever
	 * session was set last.
	 */
	private HttpSession httpSession = null;
	/**
	 * Stays null until "debuggerSetResourceFilesArray" succeeds; execute and onClose close it and
	 * set it back to null.
	 */
	private SessionDebuggerProcessor sessionDebuggerProcessor = null;
	/**
	 * Replies are inserted with putFirst and removed by execute with takeLast, so the deque works
	 * as a FIFO and messages go out oldest first. The same deque is handed to
	 * SessionDebuggerProcessor.
	 */
	private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<>();
	
	@Override
	public void onOpen(HTTPdWebSocketContext webSocketContext,QAHTTPdContext httpdContext) throws IOException {
		// Caches the log adapter and the measuring agent context for use by the later callbacks.
		log = httpdContext.getLogAdapter();
		measuringAgentContext = (MeasuringAgentContext) httpdContext.getHashMap().getObject("MeasuringAgentContext");
		this.webSocketContext = webSocketContext;
		log.message(7, this.getClass().getSimpleName() + ": New WebSocket connection opened");
	}
	
	@Override
	public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext,QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
		// Only text and binary opcodes are handled here; a frame with any other opcode matches no
		// case and is ignored.
		switch(receivedFrame.getOpcode()) {
		case Frame.OPCODE_TEXT:/* TEXT FRAME */
			// The helper parses the frame's JSON and supplies the user id and the action string
			// that the switch below dispatches on.
			WebSocketProcessletLib processletLib = new WebSocketProcessletLib(receivedFrame,webSocketContext,httpdContext,this.getClass().getSimpleName());
			JsonObject inputObject = processletLib.parseInputObject();
			long userId = processletLib.getUserId();
			String action = processletLib.getAction();
			/* COMMAND AUTHENTICATION */
			if(measuringAgentContext.isAuthTokenEnabled()) {
				// A missing token becomes an empty string and surrounding whitespace is removed.
				// The compare is exact and case-sensitive, and a mismatch throws before any action
				// runs.
				String authToken = inputObject.getString("authToken", "").trim();
				if(authToken.compareTo(measuringAgentContext.getAuthTokenValue())!=0)
					throw new HTTPdWebSocketUnauthorizedAccessException("Invalid authentication token");
			}
			
			switch(action) {
			// First step of the debugger handshake: store the session and tell the client which
			// resource files it has to upload.
			case "setHttpSession": {
				/* RESPONSE --> FE */
				JsonApiResponse jsonApiResponse = new JsonApiResponse();
				jsonApiResponse.addPayload("action","setHttpSession");
				/* GET HTTP SESSION FROM JSON */
				JsonObject httpSessionObject = inputObject.get("httpSessionObject").asObject();
				JsonObject transientContext = httpSessionObject.get("transientContext").asObject();
				this.httpSession = new HttpSession(httpSessionObject);
				// Missing transient IDs default to -1 and missing names default to empty strings.
				this.httpSession.setTransientContext(
						transientContext.getLong("projectId", -1)
						,transientContext.getString("projectName", "")
						,transientContext.getLong("testplanId", -1)
						,transientContext.getString("testplanName", "")
						,transientContext.getString("fileName", ""));
				/* GET DEBUGGER RESOURCE FILES */
				File debuggerTestplanDefaultDirectory = UserDirAndFileLib.getUserHttpSessionDebuggerTestplanDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, this.httpSession.getTransientProjectId(), this.httpSession.getTransientTestplanId());
				log.message(7, this.getClass().getSimpleName() + ": User id = " + userId + ", debugger testplan default directory = " + debuggerTestplanDefaultDirectory.getPath());
				JsonArray debuggerRequestResourceFilesArray = new JsonArray();
				// Tracks keys already added, so a file referenced by several session elements is
				// requested only once.
				HashSet<String> debuggerRequestResourceFilesHashSet = new HashSet<>(); 
				/* RESOURCE FILES FROM UI APPLICATION */
				JsonArray forceUploadResourceFilesArray  = inputObject.get("forceUploadResourceFilesArray").asArray();
				for(JsonValue jsonValue : forceUploadResourceFilesArray) {
					JsonObject resourceFileObject = jsonValue.asObject();
					long projectId = resourceFileObject.getLong("projectId",-1);
					long testplanId = resourceFileObject.getLong("testplanId",-1);
					String fileName = resourceFileObject.getString("fileName","");
					// Any invalid name, from any source in this action, aborts the whole command
					// with an IOException, and no reply is queued.
					if(!VerifyBasicInput.verifyFileOrDirectoryName(fileName)) {
						throw new IOException("Invalid file name '" + fileName + "'");
					}
					/* HASH KEY PROJECTID + TESTPLAN ID + FILENAME*/
					String hashKey = "|" + projectId + "|" + testplanId + "|" + fileName;
					if(debuggerRequestResourceFilesHashSet.contains(hashKey)==false) {
					JsonObject requestFileObject = new JsonObject();
					requestFileObject.add("projectId",projectId);
					requestFileObject.add("testplanId",testplanId);
					requestFileObject.add("fileName",fileName);
					debuggerRequestResourceFilesArray.add(requestFileObject);
					debuggerRequestResourceFilesHashSet.add(hashKey);
					}
				}
				/* RESOURCE FILES FROM INPUT FILE SESSION ELEMENTS */
				ArrayList<AbstractSessionElement> inputFilesSessionElementList = this.httpSession.getSessionElementList(AbstractSessionElement.TYPE_INPUT_FILE, true);
				for(AbstractSessionElement abstractSessionElement : inputFilesSessionElementList) {
					InputFileSessionElement inputFileSessionElement = (InputFileSessionElement)abstractSessionElement;
					long projectId = inputFileSessionElement.getProjectId();
					long testplanId = inputFileSessionElement.getTestplanId();
					String fileName = inputFileSessionElement.getFileName();
					if(!VerifyBasicInput.verifyFileOrDirectoryName(fileName)) {
						throw new IOException("Invalid file name '" + fileName + "'");
					}
					/* HASH KEY PROJECTID + TESTPLAN ID + FILENAME*/
					String hashKey = "|" + projectId + "|" + testplanId + "|" + fileName;
					if(debuggerRequestResourceFilesHashSet.contains(hashKey)==false) {
						JsonObject requestFileObject = new JsonObject();
						requestFileObject.add("projectId",projectId);
						requestFileObject.add("testplanId",testplanId);
						requestFileObject.add("fileName",fileName);
						debuggerRequestResourceFilesArray.add(requestFileObject);
						debuggerRequestResourceFilesHashSet.add(hashKey);
					}
				}
				/* RESOURCE FILES FROM URLS */
				ArrayList<AbstractSessionElement> urlsSessionElementList = this.httpSession.getSessionElementList(AbstractSessionElement.TYPE_URL, true);
				for(AbstractSessionElement abstractSessionElement : urlsSessionElementList) {
					URLSessionElement urlSessionElement= (URLSessionElement)abstractSessionElement;
					int requestContentSource = urlSessionElement.getRequestContentSource();
					/* REQUEST CONTENT FROM FILE */
					if(requestContentSource==URLSessionElement.REQUEST_CONTENT_SOURCE_FROM_FILE) {
						long projectId = urlSessionElement.getRequestContentFileProjectId();
						long testplanId = urlSessionElement.getRequestContentFileTestplanId();
						String fileName = urlSessionElement.getRequestContentFileFileName();
						if(!VerifyBasicInput.verifyFileOrDirectoryName(fileName)) {
							throw new IOException("Invalid file name '" + fileName + "'");
						}
						/* HASH KEY PROJECTID + TESTPLAN ID + FILENAME*/
						String hashKey = "|" + projectId + "|" + testplanId + "|" + fileName;
						if(debuggerRequestResourceFilesHashSet.contains(hashKey)==false) {
							JsonObject requestFileObject = new JsonObject();
							requestFileObject.add("projectId",projectId);
							requestFileObject.add("testplanId",testplanId);
							requestFileObject.add("fileName",fileName);
							debuggerRequestResourceFilesArray.add(requestFileObject);
							debuggerRequestResourceFilesHashSet.add(hashKey);
						}
					}
				}
				/* RESOURCE FILES FROM CLIENT CERTIFICATES */
				ArrayList<AbstractSessionElement> clientCertificatesSessionElementList = this.httpSession.getSessionElementList(AbstractSessionElement.TYPE_CLIENT_CERTIFICATE, true);
				// Only certificates sourced directly from a file add an entry; the input-file
				// source requests no files.
				for(AbstractSessionElement abstractSessionElement : clientCertificatesSessionElementList) {
					ClientCertificateSessionElement clientCertificateSessionElement = (ClientCertificateSessionElement)abstractSessionElement;
					/* DIRECT (IN THE FORM OF CERTIFICATE AND CERTIFICATE PASSWORD FILES) */
					if(clientCertificateSessionElement.getCertSource()==ClientCertificateSessionElement.CERT_SOURCE_DIRECT_FILE) {
						long projectId = clientCertificateSessionElement.getDirectProjectId();
						long testplanId = clientCertificateSessionElement.getDirectTestplanId();
						String fileName = clientCertificateSessionElement.getDirectCertFileName();
						if(!VerifyBasicInput.verifyFileOrDirectoryName(fileName)) {
							throw new IOException("Invalid file name '" + fileName + "'");
						}
						/* HASH KEY PROJECTID + TESTPLAN ID + FILENAME*/
						String hashKey = "|" + projectId + "|" + testplanId + "|" + fileName;
						if(debuggerRequestResourceFilesHashSet.contains(hashKey)==false) {
							JsonObject requestFileObject = new JsonObject();
							requestFileObject.add("projectId",projectId);
							requestFileObject.add("testplanId",testplanId);
							requestFileObject.add("fileName",fileName);
							debuggerRequestResourceFilesArray.add(requestFileObject);
							debuggerRequestResourceFilesHashSet.add(hashKey);
						}							
					}
					/* FROM PROPERTIES (CERT, KEY AND PASSWORD) */
					if(clientCertificateSessionElement.getCertSource()==ClientCertificateSessionElement.CERT_SOURCE_INPUT_FILE) {
						// NO RESOURCE FILES REQUESTED
					}
				}
				/* RESOURCE FILES FROM PLUGINS */
				ArrayList<AbstractSessionElement> pluginSessionElementList = this.httpSession.getSessionElementList(AbstractSessionElement.TYPE_PLUGIN, true);
				// Plugin elements contribute their plugin file.
				for(AbstractSessionElement abstractSessionElement : pluginSessionElementList) {
					PluginSessionElement pluginSessionElement = (PluginSessionElement)abstractSessionElement;
					long projectId = pluginSessionElement.getPluginFileProjectId();
					long testplanId = pluginSessionElement.getPluginFileTestplanId();
					String fileName = pluginSessionElement.getPluginFileName();
					if(!VerifyBasicInput.verifyFileOrDirectoryName(fileName)) {
						throw new IOException("Invalid file name '" + fileName + "'");
					}
					/* HASH KEY PROJECTID + TESTPLAN ID + FILENAME*/
					String hashKey = "|" + projectId + "|" + testplanId + "|" + fileName;
					if(debuggerRequestResourceFilesHashSet.contains(hashKey)==false) {
					JsonObject requestFileObject = new JsonObject();
					requestFileObject.add("projectId",projectId);
					requestFileObject.add("testplanId",testplanId);
					requestFileObject.add("fileName",fileName);
					debuggerRequestResourceFilesArray.add(requestFileObject);
					debuggerRequestResourceFilesHashSet.add(hashKey);
					}
				}
				/* RESOURCE FILES FROM URL SESSION ELEMENT PLUGIN */
				ArrayList<AbstractSessionElement> urlSessionElementList = this.httpSession.getSessionElementList(AbstractSessionElement.TYPE_URL, true);
				for(AbstractSessionElement abstractSessionElement : urlSessionElementList) {
					URLSessionElement urlSessionElement = (URLSessionElement)abstractSessionElement;
					ArrayList<URLSessionElementPlugin> urlSessionElementPlugins = urlSessionElement.getUrlSessionElementPluginList();
					for(URLSessionElementPlugin urlSessionElementPlugin : urlSessionElementPlugins) {
						long projectId = urlSessionElementPlugin.getPluginFileProjectId();
						long testplanId = urlSessionElementPlugin.getPluginFileTestplanId();
						String fileName = urlSessionElementPlugin.getPluginFileName();
						if(!VerifyBasicInput.verifyFileOrDirectoryName(fileName)) {
							throw new IOException("Invalid file name '" + fileName + "'");
						}
						/* HASH KEY PROJECTID + TESTPLAN ID + FILENAME*/
						String hashKey = "|" + projectId + "|" + testplanId + "|" + fileName;
						if(debuggerRequestResourceFilesHashSet.contains(hashKey)==false) {
						JsonObject requestFileObject = new JsonObject();
						requestFileObject.add("projectId",projectId);
						requestFileObject.add("testplanId",testplanId);
						requestFileObject.add("fileName",fileName);
						debuggerRequestResourceFilesArray.add(requestFileObject);
						debuggerRequestResourceFilesHashSet.add(hashKey);
						}
					}
				}
				/* ADD THE DEBUGGER REQUEST RESOURCE FILES ARRAY TO THE OUTPUT OBJECT */
				jsonApiResponse.addPayload("debuggerRequestResourceFilesArray",debuggerRequestResourceFilesArray);
				/* PUT THE OUTPUT OBJECT INTO THE OUTPUT JSON QUEUE */
				jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				break;
			}
			// Second step: store the uploaded file contents and create the debugger processor for
			// the session set earlier.
			case "debuggerSetResourceFilesArray": {
				/* CHECK ERROR */
				boolean isError = inputObject.getBoolean("isError",false);
				// When the client reports an error, an "uploadHttpSession" reply carrying the
				// error text is queued, and no files or processor are touched. An empty text is
				// replaced by a placeholder so the reply is never blank.
				if(isError) {
					String genericErrorText = inputObject.getString("genericErrorText","");
					if(genericErrorText.length()==0) {
						genericErrorText = "??? error ???";
					}
					JsonApiResponse jsonApiResponse = new JsonApiResponse();
					jsonApiResponse.addPayload("action","uploadHttpSession");
					jsonApiResponse.addPayload("timestamp",System.currentTimeMillis());
					jsonApiResponse.setGenericErrorText(genericErrorText);
					/* PUT THE OUTPUT OBJECT INTO THE OUTPUT JSON QUEUE */
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
					return;
				}
				/* GET RESOURCE FILES ARRAY (OF PROJECT ID + TESTPLAN ID + FILENAME + FILECONTENT (BASE64B) ATTRIBUTES) */
				JsonArray resourceFilesArray = inputObject.get("resourceFilesArray").asArray();
				/* CLEAN DIRECTORIES */
				{
					// Distinct directories are collected first so each is emptied once, before any
					// file is written. Cleaning per file would delete files already written for
					// the same testplan.
					HashSet<File> testplanDirectorySet = new HashSet<>();
					for(JsonValue jsonValue : resourceFilesArray) {
						JsonObject resourceFileObject = jsonValue.asObject();
						long projectId = resourceFileObject.getLong("projectId",-1);
						long testplanId = resourceFileObject.getLong("testplanId",-1);
						File debuggerTestplanDirectory = UserDirAndFileLib.getUserHttpSessionDebuggerTestplanDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, projectId, testplanId);
						testplanDirectorySet.add(debuggerTestplanDirectory);
					}
					for(File debuggerTestplanDirectory : testplanDirectorySet) {
						// Commons IO's cleanDirectory throws for a missing directory, so
						// directories that do not exist yet are skipped; they are created by the
						// file writes below.
						if(debuggerTestplanDirectory.exists()) FileUtils.cleanDirectory(debuggerTestplanDirectory);  
					}
				}
				/* CREATE FILES */
				for(JsonValue jsonValue : resourceFilesArray) {
					JsonObject resourceFileObject = jsonValue.asObject();
					long projectId = resourceFileObject.getLong("projectId",-1);
					long testplanId = resourceFileObject.getLong("testplanId",-1);
					String fileName = resourceFileObject.getString("fileName","");
					String fileContentB64 = resourceFileObject.getString("fileContentB64","");
					// Decoding happens before the name check. Invalid Base64 makes the decoder
					// throw IllegalArgumentException, and an empty string decodes to zero bytes,
					// producing an empty file. Files written before a failure stay on disk.
					byte[] fileContent = Base64.getDecoder().decode(fileContentB64);
					if(!VerifyBasicInput.verifyFileOrDirectoryName(fileName)) {
						throw new IOException("Invalid file name '" + fileName + "'");
					}
					File debuggerTestplanDirectory = UserDirAndFileLib.getUserHttpSessionDebuggerTestplanDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId, projectId, testplanId);
					// The validated name is appended to the testplan directory, so each file lands
					// directly inside that directory.
					File debuggerResourceFile = new File(debuggerTestplanDirectory.getPath() + File.separator + fileName);
					// Commons IO creates any missing parent directories and overwrites an existing
					// file.
					FileUtils.writeByteArrayToFile(debuggerResourceFile, fileContent);
				}
				/* CREATE SESSION DEBUGGER PROCESSOR */
				File userHttpSessionDebuggerTopDirectory = UserDirAndFileLib.getUserHttpSessionDebuggerTopDirectory(measuringAgentContext.getMeasuringAgentProperties(), userId);
				// The processor receives the user's top debugger directory, the session set by
				// "setHttpSession" and the same output deque that execute drains.
				this.sessionDebuggerProcessor = new SessionDebuggerProcessor(userId, this.log, userHttpSessionDebuggerTopDirectory, this.httpSession, this.jsonOutputQueue);
				this.log.message(7, this.getClass().getSimpleName() + ": User Id = " + userId + ", Session Debugger initialized");
				/* RESPONSE --> FE */
				{
					// The success reply uses the same "uploadHttpSession" action as the error
					// reply, but without error text.
					JsonApiResponse jsonApiResponse = new JsonApiResponse();
					jsonApiResponse.addPayload("action","uploadHttpSession");
					jsonApiResponse.addPayload("timestamp",System.currentTimeMillis());
					/* PUT THE OUTPUT OBJECT INTO THE OUTPUT JSON QUEUE */
					jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				}
				break;
			}
			// From here on, every action is forwarded to the processor created in the previous
			// step. Missing numeric arguments default to -1, strings to empty and booleans to
			// false.
			case "debuggerProcessorResetConfirmed": {
				/* PROCESSOR RESET CONFIRMED --> BY DEBUGGER PROCESSOR */
				this.sessionDebuggerProcessor.debuggerProcessorResetConfirmed();
				break;
			}
			case "executeNextStep": {
				this.sessionDebuggerProcessor.executeNextStep();
				break;
			}
			case "resetDebugger": {
				this.sessionDebuggerProcessor.reset();
				break;
			}
			case "setUrlTimeout": {
				// A missing "value" passes -1 as the URL timeout.
				this.sessionDebuggerProcessor.setUrlTimeout(inputObject.getInt("value", -1));
				break;
			}
			case "setWaitForUrlExecuteSignal": {
				this.sessionDebuggerProcessor.setWaitForUrlExecuteSignal(inputObject.getBoolean("value", false));
				break;
			}
			case "urlExecuteSignal": {
				this.sessionDebuggerProcessor.urlExecuteSignalReceived();
				break;
			}
			case "setLogHttpHeaderFields": {
				this.sessionDebuggerProcessor.setLogHttpHeaderFields(inputObject.getBoolean("value", false));
				break;
			}
			case "getInputFileContext": {
				// Element-specific queries identify the session element by "elementId" and pass
				// "context" back unchanged.
				this.sessionDebuggerProcessor.getInputFileContext(inputObject.getLong("elementId", -1), inputObject.getString("context", ""));
				break;
			}
			case "forceInputFileGetNextLineManually": {
				this.sessionDebuggerProcessor.forceInputFileGetNextLineManually(inputObject.getLong("elementId", -1));
				break;
			}
			case "getOutputFileContext": {
				this.sessionDebuggerProcessor.getOutputFileContext(inputObject.getLong("elementId", -1), inputObject.getString("context", ""));
				break;
			}
			case "forceOutputFileWriteNextLineManually": {
				this.sessionDebuggerProcessor.forceOutputFileWriteNextLineManually(inputObject.getLong("elementId", -1), inputObject.getString("context", ""));
				break;
			}
			case "getSentUrl": {
				this.sessionDebuggerProcessor.getSentUrl(inputObject.getLong("elementId", -1), inputObject.getBoolean("includeVariablesMap", false), inputObject.getString("context", ""));
				break;
			}
			case "testHttpRequestUrlAssignVar": {
				// Commands with richer arguments hand over the whole JSON object for the processor
				// to read its own fields.
				this.sessionDebuggerProcessor.testHttpRequestUrlAssignVar(inputObject);
				break;
			}
			case "defineHttpRequestUrlVarAssigner": {
				this.sessionDebuggerProcessor.defineHttpRequestUrlVarAssigner(inputObject);
				break;
			}
			case "getSentHttpRequestHeader": {
				this.sessionDebuggerProcessor.getSentHttpRequestHeader(inputObject.getLong("elementId", -1), inputObject.getBoolean("includeVariablesMap", false), inputObject.getString("context", ""));
				break;
			}
			case "testHttpRequestHeaderAssignVar": {
				this.sessionDebuggerProcessor.testHttpRequestHeaderAssignVar(inputObject);
				break;
			}
			case "defineHttpRequestHeaderVarAssigner": {
				this.sessionDebuggerProcessor.defineHttpRequestHeaderVarAssigner(inputObject);
				break;
			}
			case "getSentHttpRequestContentB64": {
				this.sessionDebuggerProcessor.getSentHttpRequestContentB64(inputObject.getLong("elementId", -1), inputObject.getBoolean("includeVariablesMap", false), inputObject.getString("context", ""));
				break;
			}
			case "testHttpRequestContentAssignVar": {
				this.sessionDebuggerProcessor.testHttpRequestContentAssignVar(inputObject);
				break;
			}
			case "defineHttpRequestContentVarAssigner": {
				this.sessionDebuggerProcessor.defineHttpRequestContentVarAssigner(inputObject);
				break;
			}
			case "getReceivedHttpResponseHeader": {
				this.sessionDebuggerProcessor.getReceivedHttpResponseHeader(inputObject.getLong("elementId", -1), inputObject.getString("context", ""));
				break;
			}
			case "testHttpResponseHeaderExtractVar": {
				this.sessionDebuggerProcessor.testHttpResponseHeaderExtractVar(inputObject);
				break;
			}
			case "defineHttpResponseHeaderVarExtractor": {
				this.sessionDebuggerProcessor.defineHttpResponseHeaderVarExtractor(inputObject);
				break;
			}
			case "getReceivedHttpResponseContentB64": {
				this.sessionDebuggerProcessor.getReceivedHttpResponseContentB64(inputObject.getLong("elementId", -1), inputObject.getString("context", ""));
				break;
			}
			case "testHttpResponseContentExtractVar": {
				this.sessionDebuggerProcessor.testHttpResponseContentExtractVar(inputObject);
				break;
			}
			case "defineHttpResponseContentVarExtractor": {
				this.sessionDebuggerProcessor.defineHttpResponseContentVarExtractor(inputObject);
				break;
			}
			case "urlSessionElementHasRecordedURL": {
				this.sessionDebuggerProcessor.urlSessionElementHasRecordedURL(inputObject.getLong("elementId", -1), inputObject.getString("context", ""));
				break;
			}
			case "setLastHttpRequestAndResponseAsRecordedURL": {
				this.sessionDebuggerProcessor.setLastHttpRequestAndResponseAsRecordedURL(inputObject.getLong("elementId", -1), inputObject.getString("context", ""));
				break;
			}
			case "defineVariable": {
				// A missing "varScope" is passed as -1, and the processor decides how to treat it.
				int varScope = inputObject.getInt("varScope", -1);
				String varName = inputObject.getString("varName", "");
				String defaultValue = inputObject.getString("defaultValue", "");
				String context = inputObject.getString("context", "");
				this.sessionDebuggerProcessor.defineVariable(varScope, varName, defaultValue, context);
				break;
			}
			case "deleteVariable": {
				String varName = inputObject.getString("varName", "");
				String context = inputObject.getString("context", "");
				this.sessionDebuggerProcessor.deleteVariable(varName, context);
				break;
			}
			case "deleteAllVariables": {
				int varScope = inputObject.getInt("varScope", -1);
				// When "excludeUserInputFields" is absent it defaults to false.
				boolean excludeUserInputFields = inputObject.getBoolean("excludeUserInputFields", false);
				String context = inputObject.getString("context", "");
				this.sessionDebuggerProcessor.deleteAllVariables(varScope, excludeUserInputFields, context);
				break;
			}
			case "modifyVariable": {
				String varName = inputObject.getString("varName", "");
				int varScope = inputObject.getInt("varScope", -1);
				String defaultValue = inputObject.getString("defaultValue", "");
				String currentValue = inputObject.getString("currentValue", "");
				String context = inputObject.getString("context", "");
				this.sessionDebuggerProcessor.modifyVariable(varName, varScope, defaultValue, currentValue, context);
				break;
			}
			case "getVariableExtractor": {
				String varName = inputObject.getString("varName", "");
				long extractorId = inputObject.getLong("extractorId", -1);
				String context = inputObject.getString("context", "");
				this.sessionDebuggerProcessor.getVariableExtractor(varName, extractorId, context);
				break;
			}
			case "getVariableAssigner": {
				String varName = inputObject.getString("varName", "");
				long assignerId = inputObject.getLong("assignerId", -1);
				String context = inputObject.getString("context", "");
				this.sessionDebuggerProcessor.getVariableAssigner(varName, assignerId, context);
				break;
			}
			case "deleteVariableExtractor": {
				String varName = inputObject.getString("varName", "");
				long extractorId = inputObject.getLong("extractorId", -1);
				String context = inputObject.getString("context", "");
				this.sessionDebuggerProcessor.deleteVariableExtractor(varName, extractorId, context);
				break;
			}
			case "deleteVariableAssigner": {
				String varName = inputObject.getString("varName", "");
				long assignerId = inputObject.getLong("assignerId", -1);
				String context = inputObject.getString("context", "");
				this.sessionDebuggerProcessor.deleteVariableAssigner(varName, assignerId, context);
				break;
			}
			case "getVariablesMap": {
				this.sessionDebuggerProcessor.getVariablesMap(inputObject.getString("context", ""));
				break;
			}
			case "setUserInputFieldsCurrentValue": {
				// The whole command is passed through, since the set of field values is defined by
				// the processor.
				this.sessionDebuggerProcessor.setUserInputFieldsCurrentValue(inputObject);
				break;
			}
			case "getCookies": {
				this.sessionDebuggerProcessor.getCookies(inputObject.getString("context", ""));
				break;
			}
			case "deleteCookie": {
				// A cookie is identified by its domain, path and name, and each part defaults to
				// an empty string when missing.
				String domain = inputObject.getString("domain", "");
				String path = inputObject.getString("path", "");
				String name = inputObject.getString("name", "");
				String context = inputObject.getString("context", "");
				this.sessionDebuggerProcessor.deleteCookie(domain, path, name, context);
				break;
			}
			case "modifyCookie": {
				String domain = inputObject.getString("domain", "");
				String path = inputObject.getString("path", "");
				String name = inputObject.getString("name", "");
				String value = inputObject.getString("value", "");
				String context = inputObject.getString("context", "");
				this.sessionDebuggerProcessor.modifyCookie(domain, path, name, value, context);
				break;
			}
			case "searchTextInExecutedURLs": {
				this.sessionDebuggerProcessor.searchTextInExecutedURLs(inputObject);
				break;
			}
        	// An unrecognised action ends processing of the frame with an exception.
        	default:
    			throw new HTTPdWebSocketUnsupportedDataException("Invalid action '" + action + "' from user id = " + userId + " received in " + this.getClass().getSimpleName());
			}
			break;
		// Commands are JSON text, so any binary frame is rejected.
		case Frame.OPCODE_BINARY:/* BINARY FRAME */
			/* JSON INPUT MESSAGES MUST BE TEXT FRAMES */
			throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + this.getClass().getSimpleName());
		}
	}
	
	/**
	 * Sending loop: takeLast blocks until a reply is queued. If the thread is interrupted while
	 * blocked, the InterruptedException leaves the method and skips the cleanup below; onClose
	 * also closes the processor.
	 */
	@Override
	public void execute(HTTPdWebSocketContext webSocketContext,QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
		while(!Thread.currentThread().isInterrupted()) {
			/* GET THE OUTPUT JSON AND SEND IT AS TEXT FRAME */
			JsonObject jsonObject = jsonOutputQueue.takeLast(); 
			/* ADD ALL VARIABLE MAP TO THE RESPONSE */
			jsonObject.add("debuggerVariableMap",this.httpSession.getVariablesMap().getJsonObject(true));
			/* SEND WEB SOCKET FRAME */
			webSocketContext.sendTextFrame(jsonObject.toString());
		}
		// Cleanup runs when the loop sees the interrupt flag. A failed close is logged at level 9
		// and the reference is cleared either way.
		if(sessionDebuggerProcessor!=null) {
			try {
				this.sessionDebuggerProcessor.close();
			} catch(Exception ex) {
				this.log.message(9, this.getClass().getSimpleName() + ": Failed to close session debugger processor",ex);
			}
			this.sessionDebuggerProcessor = null;
		}
	}

	@Override
	public void onClose(HTTPdWebSocketContext webSocketContext,QAHTTPdContext httpdContext) {
		// Same cleanup as at the end of execute. Whichever runs first closes the processor, and
		// the other then finds null and skips it.
		if(sessionDebuggerProcessor!=null) {
			try {
				this.sessionDebuggerProcessor.close();
			} catch(Exception ex) {
				this.log.message(9, this.getClass().getSimpleName() + ": Failed to close session debugger processor",ex);
			}
			this.sessionDebuggerProcessor = null;
		}
		// Logged at level 7, the same level as the open message.
		log.message(7, this.getClass().getSimpleName() + ": WebSocket connection closed");
	}
}
