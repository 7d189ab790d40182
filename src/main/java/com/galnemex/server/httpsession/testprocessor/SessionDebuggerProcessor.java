/*
 * Runs an HTTP session as one simulated user, one element per call. executeNextStep starts
 * runNextStep on its own thread, which picks the next active element under stateLock, executes it
 * unlocked through a dispatch on the element type, then applies the step's outcome (jump, end of
 * loop, user abort) under the lock again. URL requests are built from implicit variable literals,
 * stored assigners and the host-scoped header fields and certificates left by earlier elements,
 * then sent through the own client; their responses feed the extractors and the checks. The test
 * and define calls reuse the same building and extracting code to preview an assigner or extractor
 * before it is stored.
 */
package com.galnemex.server.httpsession.testprocessor;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.server.httpsession.AbstractSessionElement;
import com.galnemex.server.httpsession.AbstractVariableAssigner;
import com.galnemex.server.httpsession.BasicAuthenticationSessionElement;
import com.galnemex.server.httpsession.ClientCertificateSessionElement;
import com.galnemex.server.httpsession.ConditionalJumpSessionElement;
import com.galnemex.server.httpsession.CookieModifierSessionElement;
import com.galnemex.server.httpsession.DelayTimeSessionElement;
import com.galnemex.server.httpsession.ErrorTypesAndActions;
import com.galnemex.server.httpsession.GeneralRequestHeaderFieldSessionElement;
import com.galnemex.server.httpsession.HttpHeaderField;
import com.galnemex.server.httpsession.HttpSession;
import com.galnemex.server.httpsession.InputFileSessionElement;
import com.galnemex.server.httpsession.OutboundIpAddressSessionElement;
import com.galnemex.server.httpsession.OutputFileSessionElement;
import com.galnemex.server.httpsession.PluginSessionElement;
import com.galnemex.server.httpsession.URLSessionElement;
import com.galnemex.server.httpsession.URLSessionElementPlugin;
import com.galnemex.server.httpsession.UserInputFieldSessionElement;
import com.galnemex.server.httpsession.VariablesMap;
import com.galnemex.server.product.UserInputField;
import com.galnemex.server.utils.VerifyBasicInput;
import com.galnemex.tools.http.HTTPClient;
import com.galnemex.tools.http.HTTPClientDebuggerInterface;
import com.galnemex.tools.http.HTTPCookieHandler;
import com.galnemex.tools.http.HTTPRequest;
import com.galnemex.tools.http.HTTPRequestContent;
import com.galnemex.tools.http.HTTPRequestHeader;
import com.galnemex.tools.http.HTTPResponse;
import com.galnemex.tools.http.HTTPResponseHeader;
import com.galnemex.tools.interpreter.ConditionalExpression;
import com.galnemex.tools.lib.ParseURL;
import com.galnemex.tools.lib.Utils;
import com.galnemex.tools.text.InputFileLineTokenValueExtractor;
import com.galnemex.tools.text.ReplaceVariableLiteralsInContent;
import com.galnemex.tools.text.SearchAndReplaceTextInContent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.StringJoiner;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * The HTTP session debugger: executes the elements of an HTTP session one step at a time, as one
 * simulated user, against the real servers. URL elements are sent by an own HTTP client, whose
 * cookies, connections and client certificates belong to this debugger. The variables of the
 * session get their values from input files, user input fields, cookies and the extractors of
 * the received responses, and the assigners put them into the following requests.
 * <p>
 * Every call answers by putting a JSON object into the output queue: its "action" is the name of
 * the call (e.g. "getSentUrl"), "context" is the context passed by the caller, and "isError" with
 * "genericErrorText" tells whether the call failed. A step runs in its own thread and answers
 * when it is done, so that other calls (e.g. the execute signal of a held-back URL) are served
 * meanwhile. A reset, whether called or caused by a step that aborts the simulated user, must be
 * confirmed by debuggerProcessorResetConfirmed() before the next step is executed.
 * <p>
 * Variable extractors are kept in the variables map in this JSON form: "elementId",
 * "extractorId", "extractFrom" (1 = HTTP response header, 2 = HTTP response content),
 * "extractorType" (1 = text between "leftAnchor" and "rightAnchor", 2 = first match of "regex",
 * its group 1 if it has one, 3 = value of the response header field "headerFieldName", 4 = value
 * at the path "jsonQuery", e.g. "data.items[0].id").
 */
public class SessionDebuggerProcessor implements HTTPClientDebuggerInterface
{
	/**
	 * extractValue reads the header text only when "extractFrom" equals this constant; any other
	 * value, not just the content constant, makes it read the decoded response content.
	 */
	private static final int EXTRACT_FROM_HTTP_RESPONSE_HEADER = 1;
	private static final int EXTRACT_FROM_HTTP_RESPONSE_CONTENT = 2;
	
	/**
	 * The parameters each assigner type reads from its JSON object, besides "encodeAlgorithm".
	 */
	private static final HashMap<Integer, String[]> ASSIGNER_PARAMETERS_MAP = new HashMap<Integer, String[]>();
	/**
	 * The assigner types that can be defined for URL, request header and request content.
	 */
	private static final HashMap<Integer, HashSet<Integer>> ASSIGNER_TYPES_PER_TARGET_MAP = new HashMap<Integer, HashSet<Integer>>();
	/**
	 * The parameters each extractor type reads, and the types per extract source.
	 */
	private static final HashMap<Integer, String[]> EXTRACTOR_PARAMETERS_MAP = new HashMap<Integer, String[]>();
	private static final HashMap<Integer, HashSet<Integer>> EXTRACTOR_TYPES_PER_SOURCE_MAP = new HashMap<Integer, HashSet<Integer>>();
	/**
	 * Fills the lookup tables that testOrDefineVarAssigner and testOrDefineVarExtractor use to
	 * check a requested type and copy its parameters. Every assigner type listed for a target must
	 * also have a parameter entry, because copyParameters loops over the array returned by get and
	 * a missing entry would give null.
	 */
	static
	{
		ASSIGNER_PARAMETERS_MAP.put(AbstractVariableAssigner.TYPE_REPLACE_TEXT_PATTERN, new String[] { "textPattern" });
		ASSIGNER_PARAMETERS_MAP.put(AbstractVariableAssigner.TYPE_ANCHOR_LEFT_RIGHT_TOKEN, new String[] { "leftAnchor", "rightAnchor" });
		ASSIGNER_PARAMETERS_MAP.put(AbstractVariableAssigner.TYPE_ANCHOR_DELIMITER_TOKEN, new String[] { "anchor", "delimiterChars" });
		ASSIGNER_PARAMETERS_MAP.put(AbstractVariableAssigner.TYPE_SIMPLE_JSON_QUERY, new String[] { "jsonQuery" });
		ASSIGNER_PARAMETERS_MAP.put(AbstractVariableAssigner.TYPE_REPLACE_HTTP_HEADER_FIELD_VALUE, new String[] { "headerFieldName" });
		ASSIGNER_PARAMETERS_MAP.put(AbstractVariableAssigner.TYPE_REPLACE_TEXT_PATTERN_REGEX, new String[] { "regex" });
		ASSIGNER_PARAMETERS_MAP.put(AbstractVariableAssigner.TYPE_REPLACE_WWW_FORM_PARAMETER_VALUE, new String[] { "parameterName" });
		// The URL part types take no parameters: replaceUrlPart finds protocol, host, port and
		// path by parsing the URL itself, so copyParameters copies nothing for them.
		ASSIGNER_PARAMETERS_MAP.put(AbstractVariableAssigner.TYPE_REPLACE_URL_PROTOCOL, new String[0]);
		ASSIGNER_PARAMETERS_MAP.put(AbstractVariableAssigner.TYPE_REPLACE_URL_HOST, new String[0]);
		ASSIGNER_PARAMETERS_MAP.put(AbstractVariableAssigner.TYPE_REPLACE_URL_PORT, new String[0]);
		ASSIGNER_PARAMETERS_MAP.put(AbstractVariableAssigner.TYPE_REPLACE_URL_PATH, new String[0]);
		ASSIGNER_PARAMETERS_MAP.put(AbstractVariableAssigner.TYPE_REPLACE_URL_QUERY_PARAMETER_VALUE, new String[] { "parameterName" });
		
		// The URL part types appear only for the URL target; replaceText sends them through its
		// default branch to replaceUrlPart, which expects the text to be a URL.
		ASSIGNER_TYPES_PER_TARGET_MAP.put(AbstractVariableAssigner.ASSIGN_TO_URL, new HashSet<Integer>(Arrays.asList(AbstractVariableAssigner.TYPE_REPLACE_TEXT_PATTERN, AbstractVariableAssigner.TYPE_ANCHOR_LEFT_RIGHT_TOKEN, AbstractVariableAssigner.TYPE_ANCHOR_DELIMITER_TOKEN, AbstractVariableAssigner.TYPE_REPLACE_TEXT_PATTERN_REGEX, AbstractVariableAssigner.TYPE_REPLACE_URL_PROTOCOL, AbstractVariableAssigner.TYPE_REPLACE_URL_HOST, AbstractVariableAssigner.TYPE_REPLACE_URL_PORT, AbstractVariableAssigner.TYPE_REPLACE_URL_PATH, AbstractVariableAssigner.TYPE_REPLACE_URL_QUERY_PARAMETER_VALUE)));
		// TYPE_REPLACE_HTTP_HEADER_FIELD_VALUE is handled in buildHttpRequest by header field
		// name, not through replaceText; it only replaces a field the header already has.
		ASSIGNER_TYPES_PER_TARGET_MAP.put(AbstractVariableAssigner.ASSIGN_TO_HTTP_REQUEST_HEADER, new HashSet<Integer>(Arrays.asList(AbstractVariableAssigner.TYPE_REPLACE_TEXT_PATTERN, AbstractVariableAssigner.TYPE_ANCHOR_LEFT_RIGHT_TOKEN, AbstractVariableAssigner.TYPE_ANCHOR_DELIMITER_TOKEN, AbstractVariableAssigner.TYPE_REPLACE_HTTP_HEADER_FIELD_VALUE, AbstractVariableAssigner.TYPE_REPLACE_TEXT_PATTERN_REGEX)));
		// The JSON query and form parameter types work on the whole content text, so they are
		// offered only for the request content.
		ASSIGNER_TYPES_PER_TARGET_MAP.put(AbstractVariableAssigner.ASSIGN_TO_HTTP_REQUEST_CONTENT, new HashSet<Integer>(Arrays.asList(AbstractVariableAssigner.TYPE_REPLACE_TEXT_PATTERN, AbstractVariableAssigner.TYPE_ANCHOR_LEFT_RIGHT_TOKEN, AbstractVariableAssigner.TYPE_ANCHOR_DELIMITER_TOKEN, AbstractVariableAssigner.TYPE_SIMPLE_JSON_QUERY, AbstractVariableAssigner.TYPE_REPLACE_TEXT_PATTERN_REGEX, AbstractVariableAssigner.TYPE_REPLACE_WWW_FORM_PARAMETER_VALUE)));
		
		// The extractor types are plain numbers with no named constants; extractValue switches on
		// the same numbers, so both places must change together.
		EXTRACTOR_PARAMETERS_MAP.put(1, new String[] { "leftAnchor", "rightAnchor" });
		EXTRACTOR_PARAMETERS_MAP.put(2, new String[] { "regex" });
		EXTRACTOR_PARAMETERS_MAP.put(3, new String[] { "headerFieldName" });
		EXTRACTOR_PARAMETERS_MAP.put(4, new String[] { "jsonQuery" });
		
		// The header source has no JSON query type (4) and the content source no header field type
		// (3); e.g. a request for type 4 from the header is refused as an invalid extractor type.
		EXTRACTOR_TYPES_PER_SOURCE_MAP.put(EXTRACT_FROM_HTTP_RESPONSE_HEADER, new HashSet<Integer>(Arrays.asList(1, 2, 3)));
		EXTRACTOR_TYPES_PER_SOURCE_MAP.put(EXTRACT_FROM_HTTP_RESPONSE_CONTENT, new HashSet<Integer>(Arrays.asList(1, 2, 4)));
	}
	
	/**
	 * Seeded from nanoTime and shared by all instances; newId draws the ids of new assigners and
	 * extractors from it.
	 */
	private static final Random idGenerator = new Random(System.nanoTime());
	
	private final long userId;
	private final HTTPdLogAdapterInterface log;
	private final File userHttpSessionDebuggerTopDirectory;
	private final HttpSession httpSession;
	/**
	 * Taken once from the session in the constructor; every read and write of variable
	 * definitions, current values, assigners and extractors goes through this reference.
	 */
	private final VariablesMap variablesMap;
	/**
	 * Answers are inserted at its head with offerFirst; nothing in this class takes from it.
	 */
	private final LinkedBlockingDeque<JsonObject> outputQueue;
	
	/**
	 * Guards the stepping state: the step thread, the next element, the session loop and the
	 * pending reset.
	 */
	private final Object stateLock = new Object();
	/**
	 * Volatile because resetState replaces the client under stateLock while the step thread, the
	 * execute signal and the cookie calls read this field without the lock.
	 */
	private volatile HTTPClient httpClient;
	/**
	 * The most recently started step thread, kept so stopStepThread can interrupt and join it; it
	 * is not cleared when the step ends, so stopStepThread also checks isAlive.
	 */
	private Thread stepThread = null;
	/**
	 * Set before the thread starts, so a second executeNextStep is refused even if the first
	 * thread has not run yet; resetState clears it as well.
	 */
	private boolean stepRunning = false;		// cleared together with the step's answer
	/**
	 * The index from which the next active element is searched; it equals the element count when
	 * the loop has run out of elements.
	 */
	private int nextElementIndex = 0;
	/**
	 * Starts at 1, is counted up by startNewSessionLoop and set back to 1 by resetState; it is
	 * reported in every state answer.
	 */
	private int sessionLoop = 1;
	/**
	 * True once no active element is left from nextElementIndex; the next runNextStep then starts
	 * a new session loop before it picks an element.
	 */
	private boolean sessionEnded = false;
	/**
	 * Set by resetState, also when a step aborts the user; executeNextStep refuses to run while it
	 * is true, and only debuggerProcessorResetConfirmed clears it.
	 */
	private boolean resetPending = false;
	
	/**
	 * Converted to milliseconds by applyUrlTimeout, which newHttpClient applies to every new
	 * client, so the value survives a reset.
	 */
	private int urlTimeoutSeconds = -1;		// -1 = default timeout of the HTTP client
	/**
	 * Read by onRequestBeforeSend on the client's sending path, hence volatile; a change affects
	 * only requests that reach that callback afterwards.
	 */
	private volatile boolean waitForUrlExecuteSignal = false;
	private volatile boolean logHttpHeaderFields = false;
	/**
	 * The id of the URL element whose request is being sent, -1 otherwise; onRequestBeforeSend
	 * reports it and urlExecuteSignalReceived stops retrying once it is back to -1.
	 */
	private volatile long executingUrlElementId = -1;
	/**
	 * The id of the request held back in onRequestBeforeSend, -1 when none; cleared by the execute
	 * signal, after each send in executeUrl and by resetState.
	 */
	private volatile long suspendedHttpRequestId = -1;
	
	// outcome of the running step, only used by the step thread
	private int stepJumpToElementIndex = -1;
	/**
	 * Set by urlFailed and by executeConditionalJump; runNextStep checks the abort flag first,
	 * then the end flag, then the jump index, so an abort wins over a jump.
	 */
	private boolean stepEndsSession = false;
	private boolean stepAbortsUser = false;
	
	// state of the elements, kept over the session loops until the next reset
	private final HashMap<Long, InputFileState> inputFileStateMap = new HashMap<Long, InputFileState>();
	// state of the elements within one session loop
	private final HashMap<Long, Integer> jumpCounterMap = new HashMap<Long, Integer>();
	/**
	 * Iterates in the order the elements were first executed, and buildHttpRequest applies entries
	 * in that order, so for the same field name and host the later entry wins; executing an
	 * element again replaces its value but keeps its place.
	 */
	private final LinkedHashMap<Long, HostPortScopedValue> requestHeaderFieldsMap = new LinkedHashMap<Long, HostPortScopedValue>();	// general request header fields and basic authentication
	/**
	 * Keyed by element id like the header fields; each entry carries only key managers, which
	 * buildHttpRequest registers with the client for every matching host and port.
	 */
	private final LinkedHashMap<Long, HostPortScopedValue> clientCertificatesMap = new LinkedHashMap<Long, HostPortScopedValue>();
	
	/**
	 * The lines read so far from the input file of an input file element.
	 */
	private static class InputFileState
	{
		private final InputFileLineTokenValueExtractor lineTokenValueExtractor;
		/**
		 * Counts the lines returned since this state was created, which spans session loops until
		 * the next reset.
		 */
		private long numReadLines = 0;
		/**
		 * Null until the first line is read; getInputFileTokens hands it to basic authentication
		 * and client certificate elements, and getInputFileContextObject reports it.
		 */
		private String[] lastLineTokens = null;
		
		private InputFileState(InputFileLineTokenValueExtractor lineTokenValueExtractor)
		{
			this.lineTokenValueExtractor = lineTokenValueExtractor;
		}
	}
	
	/**
	 * A request header field or a client certificate applied to the requests of some hosts and
	 * ports; both lists are wildcard patterns separated by comma, semicolon or blank.
	 */
	private static class HostPortScopedValue
	{
		/**
		 * For header field entries keyManagers is null; for certificate entries the header name
		 * and value are null.
		 */
		private final String applyForHosts;
		private final String applyForPorts;
		private final String headerFieldName;
		private final String headerFieldValue;
		private final KeyManager[] keyManagers;
		
		private HostPortScopedValue(String applyForHosts, String applyForPorts, String headerFieldName, String headerFieldValue, KeyManager[] keyManagers)
		{
			this.applyForHosts = applyForHosts;
			this.applyForPorts = applyForPorts;
			this.headerFieldName = headerFieldName;
			this.headerFieldValue = headerFieldValue;
			this.keyManagers = keyManagers;
		}
		
		/**
		 * Both lists must match: the host is compared lower-cased on both sides, the port as its
		 * decimal text, e.g. 8443 is tested as "8443". An empty list has no tokens and therefore
		 * matches nothing.
		 */
		private boolean matches(String host, int port)
		{
			return matchesWildcardList(host.toLowerCase(), this.applyForHosts.toLowerCase()) && matchesWildcardList("" + port, this.applyForPorts);
		}
		
		/**
		 * Splits on comma, semicolon, blank and tab and returns at the first token that matches,
		 * e.g. "host-a, host-b" is tested as "host-a" and then "host-b".
		 */
		private static boolean matchesWildcardList(String text, String wildcardList)
		{
			for (StringTokenizer strtok = new StringTokenizer(wildcardList, ",; \t"); strtok.hasMoreTokens(); )
			{
				if (Utils.matchToWildcardString(text, strtok.nextToken()))
				{
					return true;
				}
			}
			return false;
		}
	}
	
	// =================================================================================================================
	
	/**
	 * @param userHttpSessionDebuggerTopDirectory holds the resource files of the session, one
	 *        directory per project and testplan (see DebuggerUserDirAndFileLib)
	 * @param outputQueue the queue of the answers; they are put with putFirst
	 */
	public SessionDebuggerProcessor(long userId, HTTPdLogAdapterInterface log, File userHttpSessionDebuggerTopDirectory, HttpSession httpSession, LinkedBlockingDeque<JsonObject> outputQueue)
	{
		this.userId = userId;
		this.log = log;
		this.userHttpSessionDebuggerTopDirectory = userHttpSessionDebuggerTopDirectory;
		this.httpSession = httpSession;
		this.variablesMap = httpSession.getVariablesMap();
		this.outputQueue = outputQueue;
		// urlTimeoutSeconds is still -1 at this point, so applyUrlTimeout leaves the new client at
		// its default timeout.
		this.httpClient = newHttpClient();
		// Only sets the transient existence flags on the elements; a missing file does not stop
		// construction and is reported when the element runs.
		verifyResourceFiles();
	}
	
	/**
	 * Stops a running step and the HTTP client.
	 */
	public void close()
	{
		// Interrupts and waits for a running step before aborting the client; unlike reset it puts
		// no answer into the queue and leaves resetPending as it is.
		stopStepThread();
		this.httpClient.closeAbort();
		this.log.message(7, getClass().getSimpleName() + ": User Id = " + this.userId + ", session debugger closed");
	}
	
	// =================================================================================================================
	// stepping
	
	/**
	 * Executes the next active element in a new thread. After the last element the following step
	 * starts a new session loop with the first element.
	 */
	public void executeNextStep()
	{
		// The checks and the thread start happen under one lock, so two concurrent calls cannot
		// both start a step, and a reset cannot slip in between check and start.
		synchronized (this.stateLock)
		{
			if (this.resetPending)
			{
				putErrorReply("executeNextStep", "", "The reset of the debugger is not yet confirmed");
				return;
			}
			if (this.stepRunning)
			{
				putErrorReply("executeNextStep", "", "The previous step is still running");
				return;
			}
			// runNextStep clears this flag in the same locked section that queues its answer, or
			// on its early return when no active element is left.
			this.stepRunning = true;
			this.stepThread = new Thread(this::runNextStep, "SessionDebugger-User-" + this.userId);
			// A daemon thread does not keep the JVM running if the process ends during a long step
			// such as a delay or a held-back URL.
			this.stepThread.setDaemon(true);
			this.stepThread.start();
		}
	}
	
	/**
	 * Stops a running step and sets everything back to the start of the session: HTTP client,
	 * cookies, input files, variable values and the results of the executed URLs.
	 */
	public void reset()
	{
		// Called outside the lock because the step thread needs stateLock for its final section;
		// joining while holding it would block the step there until the join timeout.
		stopStepThread();
		synchronized (this.stateLock)
		{
			// resetState sets resetPending, so the state added to this answer already shows that a
			// confirmation is expected.
			resetState();
			JsonObject reply = newReply("resetDebugger", "");
			addDebuggerState(reply);
			putReply(reply);
		}
		this.log.message(7, getClass().getSimpleName() + ": User Id = " + this.userId + ", session debugger reset");
	}
	
	/**
	 * The caller has taken notice of a reset; steps are executed again.
	 */
	public void debuggerProcessorResetConfirmed()
	{
		synchronized (this.stateLock)
		{
			// A confirmation without a pending reset is answered as an error and changes nothing.
			if (this.resetPending == false)
			{
				putErrorReply("debuggerProcessorResetConfirmed", "", "No reset of the debugger to confirm");
				return;
			}
			this.resetPending = false;
			JsonObject reply = newReply("debuggerProcessorResetConfirmed", "");
			addDebuggerState(reply);
			putReply(reply);
		}
	}
	
	/**
	 * @param urlTimeoutSeconds the processing timeout of each URL in seconds, or -1 for the
	 *        default timeout of the HTTP client; a URL element's own timeout takes precedence
	 */
	public void setUrlTimeout(int urlTimeoutSeconds)
	{
		// Only -1 and values of 1 and more are accepted, e.g. 0 or -5 is refused, 30 becomes 30000
		// ms on the client.
		if ((urlTimeoutSeconds < 1) && (urlTimeoutSeconds != -1))
		{
			putErrorReply("setUrlTimeout", "", "Invalid URL timeout: " + urlTimeoutSeconds);
			return;
		}
		synchronized (this.stateLock)
		{
			this.urlTimeoutSeconds = urlTimeoutSeconds;
			// Applied to the current client at once; newHttpClient applies it again to each client
			// created by a reset.
			applyUrlTimeout(this.httpClient);
		}
		putReply(newReply("setUrlTimeout", "").add("value", urlTimeoutSeconds));
	}
	
	/**
	 * With true each URL request is held back before it is sent, until urlExecuteSignalReceived()
	 * is called.
	 */
	public void setWaitForUrlExecuteSignal(boolean waitForUrlExecuteSignal)
	{
		// Takes effect for the next request that reaches onRequestBeforeSend; a request already
		// held back stays held until the signal comes.
		this.waitForUrlExecuteSignal = waitForUrlExecuteSignal;
		putReply(newReply("setWaitForUrlExecuteSignal", "").add("value", waitForUrlExecuteSignal));
	}
	
	/**
	 * Sends the URL request that is held back.
	 */
	public void urlExecuteSignalReceived()
	{
		// Read once into a local because executeUrl clears the field in its finally block on the
		// step thread.
		long httpRequestId = this.suspendedHttpRequestId;
		if (httpRequestId == -1)
		{
			putErrorReply("urlExecuteSignal", "", "No URL waits for the execute signal");
			return;
		}
		// Cleared before resuming, so a second signal for the same request is answered as an
		// error.
		this.suspendedHttpRequestId = -1;
		// The processing thread registers the held-back request only after onRequestBeforeSend()
		// has returned, so a signal that comes at once may find it not yet registered.
		boolean resumed = this.httpClient.resumeSuspendedHTTPRequest(httpRequestId);
		// Retries every 10 ms (parkNanos of 10,000,000 ns) at most 500 times, about five seconds,
		// and stops early once the resume succeeds or executeUrl has set executingUrlElementId
		// back to -1.
		for (int x = 0; (resumed == false) && (x < 500) && (this.executingUrlElementId != -1); x++)
		{
			LockSupport.parkNanos(10000000L);
			resumed = this.httpClient.resumeSuspendedHTTPRequest(httpRequestId);
		}
		putReply(newReply("urlExecuteSignal", "").add("httpRequestId", httpRequestId).add("resumed", resumed));
	}
	
	/**
	 * With true the header fields of each sent request and received response are written to the
	 * log.
	 */
	public void setLogHttpHeaderFields(boolean logHttpHeaderFields)
	{
		this.logHttpHeaderFields = logHttpHeaderFields;
		putReply(newReply("setLogHttpHeaderFields", "").add("value", logHttpHeaderFields));
	}
	
	@Override
	public boolean onRequestBeforeSend(HTTPRequest httpRequest) throws Exception
	{
		// Called by the client because newHttpClient registers this object as its debugger; the
		// returned boolean tells the client whether to hold the request back.
		if (this.logHttpHeaderFields)
		{
			this.log.message(7, getClass().getSimpleName() + ": User Id = " + this.userId + ", HTTP request header:\r\n" + httpRequest.getHttpRequestHeader().getAsString());
		}
		if (this.waitForUrlExecuteSignal == false)
		{
			return false;
		}
		// the request is complete here, cookies included
		this.suspendedHttpRequestId = httpRequest.getId();
		JsonObject reply = newReply("waitForUrlExecuteSignal", "");
		reply.add("elementId", this.executingUrlElementId);
		reply.add("httpRequestId", httpRequest.getId());
		reply.add("url", httpRequest.getUrl());
		reply.add("httpRequestHeader", httpRequest.getHttpRequestHeader().getAsString());
		// The content is sent as Base64 of its raw merged bytes, or an empty string when the
		// request has none.
		reply.add("httpRequestContentB64", httpRequest.hasHttpRequestContent() ? Base64.getEncoder().encodeToString(httpRequest.getHttpRequestContent().getRawMergedContent()) : "");
		putReply(reply);
		return true;
	}
	
	@Override
	public void onResponseAfterReceive(HTTPResponse httpResponse) throws Exception
	{
		// Only logs; the response itself is handled by executeUrl after sendSyncRequest returns.
		if (this.logHttpHeaderFields)
		{
			this.log.message(7, getClass().getSimpleName() + ": User Id = " + this.userId + ", HTTP response header:\r\n" + httpResponse.getHttpResponseHeader().getAsString());
		}
	}
	
	/**
	 * Runs on the step thread in three phases: choose the element under stateLock, execute it
	 * without the lock so other calls are served meanwhile, then record the outcome and answer
	 * under the lock.
	 */
	private void runNextStep()
	{
		// Created before any branch, so the early answer for an ended session and the normal
		// answer share the same action name.
		JsonObject reply = newReply("executeNextStep", "");
		AbstractSessionElement sessionElement;
		int elementIndex;
		synchronized (this.stateLock)
		{
			// A session that ended in the previous step starts its next loop here, which clears
			// cookies, connections and loop state before the first element is chosen.
			if (this.sessionEnded)
			{
				startNewSessionLoop();
			}
			// Inactive elements are skipped, e.g. with element 0 executed, element 1 inactive and
			// element 2 active, index 2 runs next and nextElementIndex becomes 3.
			elementIndex = getNextActiveElementIndex(this.nextElementIndex);
			if (elementIndex == -1)
			{
				// no active element (left) in the session
				this.nextElementIndex = this.httpSession.getNumberOfSessionElements();
				this.sessionEnded = true;
				// Cleared here because this path answers and returns before the final locked
				// section.
				this.stepRunning = false;
				reply.add("elementIndex", -1);
				reply.add("elementId", -1);
				addDebuggerState(reply);
				putReply(reply);
				return;
			}
			sessionElement = this.httpSession.getSessionElementByIndex(elementIndex);
			this.nextElementIndex = elementIndex + 1;
		}
		// The outcome fields are reset before each element and written only by the step thread, so
		// they need no lock until runNextStep reads them under stateLock.
		this.stepJumpToElementIndex = -1;
		this.stepEndsSession = false;
		this.stepAbortsUser = false;
		
		// Defaults for every step; the element handlers add their own data and stepFailed or the
		// not-executed branch changes the two flags with set.
		JsonObject stepResult = new JsonObject();
		stepResult.add("executed", true);
		stepResult.add("stepFailed", false);
		try
		{
			executeSessionElement(sessionElement, stepResult);
		}
		catch (InterruptedException ie)
		{
			// stopped by reset() or close(), which answer themselves
			return;
		}
		catch (Exception ex)
		{
			// Exceptions without a message, e.g. a NullPointerException, are reported by their
			// toString.
			String errorText = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
			// An exception from a URL element goes through urlFailed so that the element's error
			// action decides how the session continues; other element types only fail the step,
			// except that a conditional jump sets its own flags before it throws.
			if (sessionElement.getElementType() == AbstractSessionElement.TYPE_URL)
			{
				urlFailed((URLSessionElement) sessionElement, stepResult, errorText);
			}
			else
			{
				stepFailed(stepResult, errorText);
			}
		}
		// An interrupt that arrives during a call that does not throw InterruptedException is seen
		// here; the step is dropped without an answer because the reset or close that interrupted
		// it answers itself.
		if (Thread.currentThread().isInterrupted())
		{
			return;
		}
		this.log.message(7, getClass().getSimpleName() + ": User Id = " + this.userId + ", step executed: " + AbstractSessionElement.elementTypeToString(sessionElement.getElementType())
				+ " [" + elementIndex + "], failed = " + stepResult.getBoolean("stepFailed", false));
		
		synchronized (this.stateLock)
		{
			reply.add("elementIndex", elementIndex);
			reply.add("elementId", sessionElement.getElementId());
			reply.add("elementType", sessionElement.getElementType());
			reply.add("sessionElementObject", sessionElementToJsonObject(sessionElement));
			reply.add("stepResult", stepResult);
			// An abort is checked before end and jump; resetState sets resetPending, so the next
			// executeNextStep is refused until the reset is confirmed.
			if (this.stepAbortsUser)
			{
				// the simulated user ends, so does this debugging run
				resetState();
			}
			else if (this.stepEndsSession)
			{
				// Moving the index past the last element makes the check below mark the session as
				// ended, so the next step starts a new loop.
				this.nextElementIndex = this.httpSession.getNumberOfSessionElements();
			}
			else if (this.stepJumpToElementIndex != -1)
			{
				// A jump may go backwards and repeat elements in the same loop; if the target is
				// inactive, the search continues from it to the next active element.
				this.nextElementIndex = this.stepJumpToElementIndex;
			}
			// Also marks the end after an ordinary step, e.g. when the last active element has
			// run, so the answer already reports no next element.
			if (getNextActiveElementIndex(this.nextElementIndex) == -1)
			{
				this.sessionEnded = true;
			}
			this.stepRunning = false;
			addDebuggerState(reply);
			putReply(reply);
		}
	}
	
	private void executeSessionElement(AbstractSessionElement sessionElement, JsonObject stepResult) throws Exception
	{
		// Each branch either records its result in stepResult or throws; runNextStep turns a
		// thrown exception into a failed step.
		switch (sessionElement.getElementType())
		{
		case AbstractSessionElement.TYPE_INPUT_FILE:
			InputFileSessionElement inputFileSessionElement = (InputFileSessionElement) sessionElement;
			// Reads the line first so that the context added next shows the new tokens and line
			// count.
			readNextInputFileLine(inputFileSessionElement);
			stepResult.add("inputFileContext", getInputFileContextObject(inputFileSessionElement));
			break;
			
		case AbstractSessionElement.TYPE_BASIC_AUTHENTICATION:
			executeBasicAuthentication((BasicAuthenticationSessionElement) sessionElement);
			break;
			
		case AbstractSessionElement.TYPE_CLIENT_CERTIFICATE:
			executeClientCertificate((ClientCertificateSessionElement) sessionElement);
			break;
			
		case AbstractSessionElement.TYPE_DELAY_TIME:
			long delayTimeMillis = ((DelayTimeSessionElement) sessionElement).getTransientRandomizedDelayTime();
			// Thread.sleep throws InterruptedException when reset or close interrupts the step,
			// which runNextStep treats as a stopped step without an answer.
			Thread.sleep(delayTimeMillis);
			stepResult.add("delayTimeMillis", delayTimeMillis);
			break;
			
		case AbstractSessionElement.TYPE_GENERAL_REQUEST_HEADER_FIELD:
			executeGeneralRequestHeaderField((GeneralRequestHeaderFieldSessionElement) sessionElement, stepResult);
			break;
			
		case AbstractSessionElement.TYPE_USER_INPUT_FIELD:
			UserInputField userInputField = ((UserInputFieldSessionElement) sessionElement).getUserInputField();
			// The value entered for the field is copied into its variable each time the element
			// runs; a false return from setCurrentValue is taken to mean the variable is not
			// defined, and the step fails.
			if (this.variablesMap.setCurrentValue(userInputField.getVariableName(), userInputField.getCurrentValue()) == false)
			{
				throw new IllegalStateException("Variable not defined: " + userInputField.getVariableName());
			}
			break;
			
		case AbstractSessionElement.TYPE_URL:
			executeUrl((URLSessionElement) sessionElement, stepResult);
			break;
			
		case AbstractSessionElement.TYPE_COOKIE_MODIFIER:
			executeCookieModifier((CookieModifierSessionElement) sessionElement);
			break;
			
		case AbstractSessionElement.TYPE_OUTBOUND_IP_ADDRESS:
			executeOutboundIpAddress((OutboundIpAddressSessionElement) sessionElement, stepResult);
			break;
			
		case AbstractSessionElement.TYPE_CONDITIONAL_JUMP:
			executeConditionalJump((ConditionalJumpSessionElement) sessionElement, stepResult);
			break;
			
		case AbstractSessionElement.TYPE_OUTPUT_FILE:
			stepResult.add("writtenLine", writeOutputFileLine((OutputFileSessionElement) sessionElement));
			break;
			
		case AbstractSessionElement.TYPE_PLUGIN:
		case AbstractSessionElement.TYPE_DATADOG_INTEGRATION:
			// set, not add, because "executed" already exists and JsonObject.add appends a second
			// member of the same name instead of replacing it.
			stepResult.set("executed", false);
			stepResult.add("stepResultText", AbstractSessionElement.elementTypeToString(sessionElement.getElementType()) + " elements are not executed by the debugger");
			break;
			
		default:
			// measurement groups and URL synchronisation points: nothing to do for a single user
			// that executes one request after the other
			break;
		}
	}
	
	// =================================================================================================================
	// URL elements
	
	private void executeUrl(URLSessionElement urlSessionElement, JsonObject stepResult) throws Exception
	{
		// No test assigner here: the request is built only from the stored assigners and the
		// scoped header fields and certificates.
		HTTPRequest httpRequest = buildHttpRequest(urlSessionElement, null, null);
		stepResult.add("httpRequestMethod", httpRequest.getHttpRequestMethod());
		stepResult.add("url", httpRequest.getUrl());
		// Set before sending so that onRequestBeforeSend can report the element; the finally block
		// clears both ids even when sending throws.
		this.executingUrlElementId = urlSessionElement.getElementId();
		HTTPResponse httpResponse;
		try
		{
			httpResponse = this.httpClient.sendSyncRequest(httpRequest);
		}
		finally
		{
			this.executingUrlElementId = -1;
			this.suspendedHttpRequestId = -1;
		}
		// The request is stored even when it failed, so the sent URL, header and content can still
		// be fetched; the null response makes getLastHttpResponse report the request's error.
		urlSessionElement.setLastHTTPRequest(httpRequest);
		// sendSyncRequest reports transport failures on the request object; the code treats a
		// request with an error exception as having no usable response.
		if (httpRequest.hasErrorException())
		{
			urlSessionElement.setLastHTTPResponse(null);
			urlFailed(urlSessionElement, stepResult, "HTTP request failed: " + httpRequest.getErrorException());
			return;
		}
		urlSessionElement.setLastHTTPResponse(httpResponse);
		
		HTTPResponseHeader httpResponseHeader = httpResponse.getHttpResponseHeader();
		stepResult.add("httpStatusCode", httpResponseHeader.getHttpStatusCode());
		stepResult.add("httpStatusText", httpResponseHeader.getReceivedHttpStatusText());
		stepResult.add("responseContentType", httpResponseHeader.getRawContentType());
		stepResult.add("responseSize", httpResponse.getTotalResponseSize());
		// Performance data may be missing, in which case the step result has no processing time.
		if (httpResponse.getHttpPerformanceData() != null)
		{
			stepResult.add("processingTimeMillis", httpResponse.getHttpPerformanceData().getProcessingTime());
		}
		
		// run the extractors also for an invalid response, its data may tell why
		String responseContentText = getResponseContentText(httpResponse);
		JsonArray extractedVariablesArray = new JsonArray();
		// Extractors run in the order the map returns them; a later extractor of the same variable
		// overwrites an earlier found value, and one that finds nothing leaves the variable
		// unchanged.
		for (JsonObject extractorObject : this.variablesMap.getElementVarExtractors(urlSessionElement.getElementId()))
		{
			String value = extractValue(extractorObject, httpResponseHeader, responseContentText);
			if (value != null)
			{
				this.variablesMap.setCurrentValue(extractorObject.getString("varName", ""), value);
			}
			JsonObject extractedObject = new JsonObject();
			extractedObject.add("varName", extractorObject.getString("varName", ""));
			extractedObject.add("extractorId", extractorObject.getLong("extractorId", -1));
			extractedObject.add("found", value != null);
			extractedObject.add("value", (value != null) ? value : "");
			extractedVariablesArray.add(extractedObject);
		}
		stepResult.add("extractedVariablesArray", extractedVariablesArray);
		
		// Verification runs after extraction, so extracted values stay in the variables even when
		// the URL fails its checks.
		String verifyErrorText = verifyHttpResponse(urlSessionElement, httpResponseHeader, responseContentText);
		if (verifyErrorText != null)
		{
			urlFailed(urlSessionElement, stepResult, verifyErrorText);
		}
	}
	
	/**
	 * Reports a failed URL and applies its error action.
	 */
	private void urlFailed(URLSessionElement urlSessionElement, JsonObject stepResult, String errorText)
	{
		// Error actions other than the four below only mark the step as failed, and the session
		// continues with the next element.
		stepFailed(stepResult, errorText);
		stepResult.add("errorAction", ErrorTypesAndActions.errorActionToString(urlSessionElement.getErrorAction()));
		switch (urlSessionElement.getErrorAction())
		{
		// Both abort-session actions end the current loop; the following step starts a new loop of
		// the same user.
		case ErrorTypesAndActions.ERROR_ACTION_WARNING_ABORT_SESSION:
		case ErrorTypesAndActions.ERROR_ACTION_ERROR_ABORT_SESSION:
			this.stepEndsSession = true;
			break;
			
		// With only one simulated user, aborting the user and aborting the test both reset the
		// whole debugger.
		case ErrorTypesAndActions.ERROR_ACTION_FATAL_ERROR_ABORT_USER:
		case ErrorTypesAndActions.ERROR_ACTION_FATAL_ERROR_ABORT_TEST:
			this.stepAbortsUser = true;
			break;
		}
	}
	
	/**
	 * @return null if the response is valid, otherwise the reason why not
	 */
	private static String verifyHttpResponse(URLSessionElement urlSessionElement, HTTPResponseHeader httpResponseHeader, String responseContentText)
	{
		// The checks run in a fixed order, status code, content type, then the texts, and the
		// first failing one gives the error text.
		if (urlSessionElement.isValidHttpStatusCode(httpResponseHeader.getHttpStatusCode()) == false)
		{
			return "Invalid HTTP status code: " + httpResponseHeader.getHttpStatusCode();
		}
		if (urlSessionElement.isValidResponseContentType(httpResponseHeader.getContentMIMEType()) == false)
		{
			return "Invalid content type: " + httpResponseHeader.getRawContentType();
		}
		// With one text set, it must be found; with both set, "and" needs both and any other
		// condition needs either, e.g. "OK" and "Done" with "or" pass when the content holds only
		// "Done".
		String text1 = urlSessionElement.getVerifyContentText1();
		String text2 = urlSessionElement.getVerifyContentText2();
		if ((text1.length() == 0) && (text2.length() == 0))
		{
			return null;
		}
		boolean found1 = (text1.length() > 0) && responseContentText.contains(text1);
		boolean found2 = (text2.length() > 0) && responseContentText.contains(text2);
		boolean verified;
		if ((text1.length() == 0) || (text2.length() == 0))
		{
			verified = found1 || found2;
		}
		else
		{
			verified = urlSessionElement.getVerifyContentTextCondition().equals("and") ? (found1 && found2) : (found1 || found2);
		}
		// The error names both texts with the condition between them only when both are set, e.g.
		// "Text not found in content: OK and Done".
		return verified ? null : "Text not found in content: " + text1 + ((text1.length() > 0) && (text2.length() > 0) ? " " + urlSessionElement.getVerifyContentTextCondition() + " " : "") + text2;
	}
	
	/**
	 * Builds the request of a URL element as it is sent now: the variable assigners, the host
	 * specific request header fields and client certificates of the executed elements are
	 * applied. A test assigner of the given target is applied after the defined ones, and the
	 * number of its replacements is put into testAssignerReplaces[0].
	 */
	private HTTPRequest buildHttpRequest(URLSessionElement urlSessionElement, JsonObject testAssignerObject, int[] testAssignerReplaces) throws Exception
	{
		// One map of current values serves the URL, the additional header fields, the content and
		// the header assigners of this build.
		HashMap<String, String> currentValuesMap = this.variablesMap.getCurrentValuesMap();
		long elementId = urlSessionElement.getElementId();
		// With implicit assigners, variable literals in the URL, the URL's own header fields and
		// the content are replaced before the stored assigners run.
		boolean implicitAssigners = urlSessionElement.isEnableImplicitVariableAssigners();
		
		// URL
		String url = urlSessionElement.getUrl();
		if (implicitAssigners)
		{
			url = replaceVariableLiterals(url, currentValuesMap);
		}
		// The URL assigners run before the request is created, so the host and port used to select
		// header fields and certificates come from the final URL.
		url = applyTextAssigners(url, getAssigners(elementId, AbstractVariableAssigner.ASSIGN_TO_URL, testAssignerObject), currentValuesMap, testAssignerObject, testAssignerReplaces);
		HTTPRequest httpRequest = this.httpClient.newRequest(urlSessionElement.getHttpRequestMethod(), url);
		HTTPRequestHeader httpRequestHeader = httpRequest.getHttpRequestHeader();
		String host = httpRequest.getParseURL().getHost();
		int port = httpRequest.getParseURL().getPort();
		
		// header fields: general ones and basic authentication first, so that the URL's own ones win
		synchronized (this.requestHeaderFieldsMap)
		{
			for (HostPortScopedValue requestHeaderField : this.requestHeaderFieldsMap.values())
			{
				if (requestHeaderField.matches(host, port))
				{
					// addOrReplaceHeaderField lets a later matching entry with the same field name
					// replace an earlier one.
					httpRequestHeader.addOrReplaceHeaderField(requestHeaderField.headerFieldName, requestHeaderField.headerFieldValue);
				}
			}
		}
		// The URL's own fields come after the general ones and basic authentication, so a field of
		// the same name from the URL replaces them.
		for (HttpHeaderField httpHeaderField : urlSessionElement.getAllAdditionalRequestHeaderFields())
		{
			String value = implicitAssigners ? replaceVariableLiterals(httpHeaderField.getValue(), currentValuesMap) : httpHeaderField.getValue();
			httpRequestHeader.addOrReplaceHeaderField(httpHeaderField.getName(), value);
		}
		
		// content
		byte[] requestContent;
		// A missing content file throws; during a step this becomes a URL failure through
		// runNextStep, so the element's error action applies.
		if (urlSessionElement.getRequestContentSource() == URLSessionElement.REQUEST_CONTENT_SOURCE_FROM_FILE)
		{
			if (urlSessionElement.isRequestContentFromFileExists(this.userHttpSessionDebuggerTopDirectory) == false)
			{
				throw new FileNotFoundException("Request content file not found: " + urlSessionElement.getRequestContentFileFileName());
			}
			requestContent = urlSessionElement.getRequestContentFromFile(this.userHttpSessionDebuggerTopDirectory);
		}
		else
		{
			requestContent = urlSessionElement.getRequestContent();
		}
		List<JsonObject> contentAssignersList = getAssigners(elementId, AbstractVariableAssigner.ASSIGN_TO_HTTP_REQUEST_CONTENT, testAssignerObject);
		// The content is decoded to text only when something may replace in it; otherwise its
		// bytes are sent unchanged, without a charset round trip.
		if (implicitAssigners || (contentAssignersList.size() > 0))
		{
			// An empty or unknown charset name falls back to UTF-8 in getCharset, since
			// Charset.forName throws an IllegalArgumentException subclass for it.
			Charset charset = getCharset(urlSessionElement.getRequestContentCharset());
			String contentText = new String(requestContent, charset);
			if (implicitAssigners)
			{
				contentText = replaceVariableLiterals(contentText, currentValuesMap);
			}
			requestContent = applyTextAssigners(contentText, contentAssignersList, currentValuesMap, testAssignerObject, testAssignerReplaces).getBytes(charset);
		}
		// The charset is appended only when both are set, e.g. "application/json" and "UTF-8" give
		// "application/json; charset=UTF-8"; without a content type null is passed to the request.
		if (requestContent.length > 0)
		{
			String contentType = urlSessionElement.getRequestContentType();
			if ((contentType.length() > 0) && (urlSessionElement.getRequestContentCharset().length() > 0))
			{
				contentType += "; charset=" + urlSessionElement.getRequestContentCharset();
			}
			httpRequest.setHttpRequestContent(new HTTPRequestContent(requestContent), (contentType.length() > 0) ? contentType : null);
		}
		else if (urlSessionElement.isSendZeroContentLength())
		{
			httpRequestHeader.addOrReplaceHeaderField("Content-Length", "0");
		}
		
		// header assigners, applied to the complete header
		for (JsonObject assignerObject : getAssigners(elementId, AbstractVariableAssigner.ASSIGN_TO_HTTP_REQUEST_HEADER, testAssignerObject))
		{
			String value = encodeValue(currentValuesMap.get(assignerObject.getString("varName", "")), assignerObject.getInt("encodeAlgorithm", AbstractVariableAssigner.ENCODE_ALGORITHM_NONE));
			int[] numReplaces = new int[1];
			// This type replaces the value of a field the header already has and counts one
			// replacement; a missing field leaves the count at 0 and adds nothing.
			if (assignerObject.getInt("assignerType", -1) == AbstractVariableAssigner.TYPE_REPLACE_HTTP_HEADER_FIELD_VALUE)
			{
				String headerFieldName = assignerObject.getString("headerFieldName", "");
				if (httpRequestHeader.hasHeaderField(headerFieldName))
				{
					httpRequestHeader.addOrReplaceHeaderField(headerFieldName, value);
					numReplaces[0] = 1;
				}
			}
			else
			{
				// All other types work on the text returned by getSyntheticHeaderFields, which is
				// then set back as a whole.
				httpRequestHeader.setSyntheticHeaderFields(replaceText(assignerObject, httpRequestHeader.getSyntheticHeaderFields(), value, numReplaces));
			}
			// Compared by identity: getAssigners appended the very test object, so == finds it
			// even if a stored assigner has equal content.
			if (assignerObject == testAssignerObject)
			{
				testAssignerReplaces[0] = numReplaces[0];
			}
		}
		
		// timeout and client certificates
		if (urlSessionElement.getSpecificHTTPProcessingTimeoutMillis() != -1)
		{
			// The element's own timeout is set on this request and takes precedence over the
			// client timeout set through setUrlTimeout.
			httpRequest.setRequestSpecificProcessingTimeoutMillis(urlSessionElement.getSpecificHTTPProcessingTimeoutMillis());
		}
		synchronized (this.clientCertificatesMap)
		{
			for (HostPortScopedValue clientCertificate : this.clientCertificatesMap.values())
			{
				if (clientCertificate.matches(host, port))
				{
					// Key managers are registered with the client on every build for a matching
					// host and port, including the builds done by testOrDefineVarAssigner.
					this.httpClient.addClientAuthKeyManagers(host, port, clientCertificate.keyManagers);
				}
			}
		}
		return httpRequest;
	}
	
	/**
	 * The defined assigners of an element and target, plus the test assigner if it has this
	 * target.
	 */
	private List<JsonObject> getAssigners(long elementId, int assignToType, JsonObject testAssignerObject)
	{
		// Stored assigners come first and the test assigner last, so a preview shows its effect on
		// top of the ones already defined.
		ArrayList<JsonObject> assignersList = this.variablesMap.getElementVarAssigners(elementId, assignToType);
		if ((testAssignerObject != null) && (testAssignerObject.getInt("assignToType", -1) == assignToType))
		{
			assignersList.add(testAssignerObject);
		}
		return assignersList;
	}
	
	/**
	 * Each assigner works on the result of the previous one, so their order decides the outcome
	 * when two touch the same text.
	 */
	private static String applyTextAssigners(String text, List<JsonObject> assignersList, HashMap<String, String> currentValuesMap, JsonObject testAssignerObject, int[] testAssignerReplaces)
	{
		for (JsonObject assignerObject : assignersList)
		{
			// An undefined variable gives null from the map, which encodeValue turns into an empty
			// string.
			String value = encodeValue(currentValuesMap.get(assignerObject.getString("varName", "")), assignerObject.getInt("encodeAlgorithm", AbstractVariableAssigner.ENCODE_ALGORITHM_NONE));
			int[] numReplaces = new int[1];
			text = replaceText(assignerObject, text, value, numReplaces);
			if (assignerObject == testAssignerObject)
			{
				testAssignerReplaces[0] = numReplaces[0];
			}
		}
		return text;
	}
	
	/**
	 * Decoding that returns null keeps the original value; NONE and any unknown algorithm return
	 * the value unchanged.
	 */
	private static String encodeValue(String value, int encodeAlgorithm)
	{
		if (value == null)
		{
			value = "";
		}
		switch (encodeAlgorithm)
		{
		case AbstractVariableAssigner.ENCODE_ALGORITHM_ENCODE:
			return ParseURL.plainTextToEscapedText(value);
			
		case AbstractVariableAssigner.ENCODE_ALGORITHM_DECODE:
			String decodedValue = ParseURL.escapedTextToPlainText(value);
			return (decodedValue != null) ? decodedValue : value;
		}
		return value;
	}
	
	private static String replaceVariableLiterals(String text, HashMap<String, String> currentValuesMap)
	{
		ReplaceVariableLiteralsInContent replaceVariableLiteralsInContent = new ReplaceVariableLiteralsInContent(text, currentValuesMap);
		replaceVariableLiteralsInContent.execute();
		return replaceVariableLiteralsInContent.getResultContent();
	}
	
	/**
	 * Puts value into text as the assigner says, and the number of replacements into
	 * numReplaces[0].
	 */
	private static String replaceText(JsonObject assignerObject, String text, String value, int[] numReplaces)
	{
		switch (assignerObject.getInt("assignerType", -1))
		{
		case AbstractVariableAssigner.TYPE_REPLACE_TEXT_PATTERN:
		{
			// The count of replacements is read back from the search-and-replace object and is 0
			// when the pattern does not occur.
			SearchAndReplaceTextInContent searchAndReplace = new SearchAndReplaceTextInContent(text, assignerObject.getString("textPattern", ""), value, -1);
			numReplaces[0] = searchAndReplace.getNumReplaces();
			return searchAndReplace.getResultContent();
		}
		case AbstractVariableAssigner.TYPE_ANCHOR_LEFT_RIGHT_TOKEN:
		{
			// Only the first left anchor and the next right anchor count, e.g. "id=42;x" with
			// anchors "id=" and ";" becomes "id=" + value + ";x".
			int[] tokenRange = findLeftRightToken(text, assignerObject.getString("leftAnchor", ""), assignerObject.getString("rightAnchor", ""));
			return replaceRange(text, tokenRange, value, numReplaces);
		}
		case AbstractVariableAssigner.TYPE_ANCHOR_DELIMITER_TOKEN:
		{
			// The token runs from after the anchor to the first delimiter character or the end of
			// the text, e.g. "a?sid=77&b=1" with anchor "sid=" and delimiter "&" replaces "77";
			// empty delimiter characters replace up to the end.
			String anchor = assignerObject.getString("anchor", "");
			String delimiterChars = assignerObject.getString("delimiterChars", "");
			int anchorIndex = text.indexOf(anchor);
			// A missing anchor leaves the text unchanged and the replacement count at 0.
			if (anchorIndex == -1)
			{
				return text;
			}
			int start = anchorIndex + anchor.length();
			int end = start;
			while ((end < text.length()) && (delimiterChars.indexOf(text.charAt(end)) == -1))
			{
				end++;
			}
			return replaceRange(text, new int[] { start, end }, value, numReplaces);
		}
		case AbstractVariableAssigner.TYPE_SIMPLE_JSON_QUERY:
		{
			JsonValue rootValue;
			try
			{
				// Text that does not parse as JSON is left unchanged with no replacement counted.
				rootValue = Json.parse(text);
			}
			catch (RuntimeException pe)
			{
				return text;	// no JSON content
			}
			// The value goes in as a JSON string unless the old value at the path is of another
			// type.
			JsonValue newValue = Json.value(value);
			JsonValue oldValue = simpleJsonQuery(rootValue, assignerObject.getString("jsonQuery", ""), null);
			// A non-string old value makes the new one parse as JSON, e.g. old 5 and value "7"
			// give the number 7, while "abc" does not parse and stays a string; an old string "5"
			// becomes the string "7".
			if ((oldValue != null) && (oldValue.isString() == false))
			{
				try
				{
					newValue = Json.parse(value);		// e.g. a number stays a number
				}
				catch (RuntimeException pe)
				{
					// stays a string
				}
			}
			// The second query performs the replacement; null means the path was not found or is
			// empty, and the text stays unchanged.
			if (simpleJsonQuery(rootValue, assignerObject.getString("jsonQuery", ""), newValue) == null)
			{
				return text;
			}
			numReplaces[0] = 1;
			// The whole document is written out again by toString, so the original spacing and
			// line breaks of the content are not kept.
			return rootValue.toString();
		}
		case AbstractVariableAssigner.TYPE_REPLACE_TEXT_PATTERN_REGEX:
		{
			// An invalid regex throws PatternSyntaxException here; testOrDefineVarAssigner
			// compiles it beforehand so the error comes before any request is built.
			Matcher matcher = Pattern.compile(assignerObject.getString("regex", "")).matcher(text);
			StringBuilder sb = new StringBuilder(text.length() + 64);
			int offset = 0;
			while (matcher.find())
			{
				// Group 1 is replaced when the regex has groups, otherwise the whole match, e.g.
				// "sid=(\d+)" on "sid=12&sid=34" with value 9 gives "sid=9&sid=9" and 2
				// replacements.
				int group = (matcher.groupCount() >= 1) ? 1 : 0;
				// A match in which group 1 did not take part, e.g. an optional group, is skipped
				// and not counted.
				if (matcher.start(group) == -1)
				{
					continue;
				}
				sb.append(text, offset, matcher.start(group)).append(value);
				offset = matcher.end(group);
				numReplaces[0]++;
			}
			// The text after the last replaced range is appended; with no match the result equals
			// the input.
			return sb.append(text.substring(offset)).toString();
		}
		case AbstractVariableAssigner.TYPE_REPLACE_WWW_FORM_PARAMETER_VALUE:
			// The whole content is treated as "name=value&..." form parameters.
			return replaceParameterValue(text, assignerObject.getString("parameterName", ""), value, numReplaces);
			
		default:
			// The URL part types, and any type not listed here, go to replaceUrlPart, which leaves
			// the text unchanged for a type it does not know.
			return replaceUrlPart(assignerObject, text, value, numReplaces);
		}
	}
	
	/**
	 * Replaces a part of an absolute URL: protocol, host, port, path or the value of a query
	 * parameter.
	 */
	private static String replaceUrlPart(JsonObject assignerObject, String url, String value, int[] numReplaces)
	{
		int protocolEnd = url.indexOf("://");
		// Without "://" the authority is taken to start at the beginning of the text.
		int authorityStart = (protocolEnd == -1) ? 0 : protocolEnd + 3;
		int pathStart = authorityStart;
		// The authority ends at the first '/', '?' or '#', or at the end of the text.
		while ((pathStart < url.length()) && ("/?#".indexOf(url.charAt(pathStart)) == -1))
		{
			pathStart++;
		}
		// The last ':' before the path counts as the port colon unless it lies before the
		// authority or before a ']' closing an IPv6 literal such as "[::1]".
		int portStart = url.lastIndexOf(':', pathStart - 1);
		if ((portStart < authorityStart) || (url.lastIndexOf(']', pathStart - 1) > portStart))
		{
			// Without a port the port range is empty at the path start, so a port replacement
			// inserts ":" + value there and the host range runs up to the path.
			portStart = pathStart;	// no port
		}
		int queryStart = url.indexOf('?', pathStart);
		// A '#' ends the query; the fragment after it is kept by every replacement.
		int queryEnd = url.indexOf('#', pathStart);
		if (queryEnd == -1)
		{
			queryEnd = url.length();
		}
		int pathEnd = (queryStart == -1) ? queryEnd : queryStart;
		switch (assignerObject.getInt("assignerType", -1))
		{
		case AbstractVariableAssigner.TYPE_REPLACE_URL_PROTOCOL:
			// Always counts one replacement; a URL without "://" gets the value and "://" put in
			// front of the whole text.
			numReplaces[0] = 1;
			return value + "://" + url.substring(authorityStart);
			
		case AbstractVariableAssigner.TYPE_REPLACE_URL_HOST:
			return replaceRange(url, new int[] { authorityStart, portStart }, value, numReplaces);
			
		case AbstractVariableAssigner.TYPE_REPLACE_URL_PORT:
			// The range includes the colon, e.g. ":8080" in the example above becomes ":9090" for
			// the value 9090.
			return replaceRange(url, new int[] { portStart, pathStart }, ":" + value, numReplaces);
			
		case AbstractVariableAssigner.TYPE_REPLACE_URL_PATH:
			// The path range stops at '?' or '#', so query and fragment stay untouched.
			return replaceRange(url, new int[] { pathStart, pathEnd }, value, numReplaces);
			
		case AbstractVariableAssigner.TYPE_REPLACE_URL_QUERY_PARAMETER_VALUE:
			// A URL without '?' has no query parameters, so nothing is replaced and the count
			// stays 0.
			if (queryStart == -1)
			{
				return url;
			}
			String query = replaceParameterValue(url.substring(queryStart + 1, queryEnd), assignerObject.getString("parameterName", ""), value, numReplaces);
			// The text before and including '?' and the part from '#' on are kept around the new
			// query.
			return url.substring(0, queryStart + 1) + query + url.substring(queryEnd);
		}
		return url;
	}
	
	/**
	 * Replaces the values of a parameter in "name1=value1&name2=value2" parameters.
	 */
	private static String replaceParameterValue(String parameters, String parameterName, String value, int[] numReplaces)
	{
		// split with limit -1 keeps empty parts, so "a=1&&b=2" keeps its empty segment when joined
		// again.
		StringJoiner joiner = new StringJoiner("&");
		for (String parameter : parameters.split("&", -1))
		{
			int equalIndex = parameter.indexOf('=');
			String name = (equalIndex == -1) ? parameter : parameter.substring(0, equalIndex);
			// Every parameter of that name is replaced and counted, e.g. "a=1&b=2&a=3" with name a
			// and value 9 gives "a=9&b=2&a=9" and 2; a parameter without '=' gets one, "a&b=2"
			// becomes "a=9&b=2".
			if (name.equals(parameterName))
			{
				parameter = name + "=" + value;
				numReplaces[0]++;
			}
			joiner.add(parameter);
		}
		return joiner.toString();
	}
	
	private static String replaceRange(String text, int[] range, String value, int[] numReplaces)
	{
		// A null range means the token was not found; the text stays unchanged and the count stays
		// 0.
		if (range == null)
		{
			return text;
		}
		// A found range counts as one replacement even when it is empty, e.g. an anchor directly
		// followed by a delimiter.
		numReplaces[0] = 1;
		return text.substring(0, range[0]) + value + text.substring(range[1]);
	}
	
	/**
	 * @return start and end of the text between the first left anchor and the next right
	 *         anchor, or null
	 */
	private static int[] findLeftRightToken(String text, String leftAnchor, String rightAnchor)
	{
		// An empty left anchor matches at position 0; the right anchor is searched only after the
		// left one.
		int leftIndex = text.indexOf(leftAnchor);
		if (leftIndex == -1)
		{
			return null;
		}
		int start = leftIndex + leftAnchor.length();
		int end = text.indexOf(rightAnchor, start);
		return (end == -1) ? null : new int[] { start, end };
	}
	
	/**
	 * Follows a path of object member names and array indexes, e.g. "data.items[0].id", and
	 * replaces the value found there by newValue unless it is null.
	 * @return the value found, or null
	 */
	private static JsonValue simpleJsonQuery(JsonValue rootValue, String jsonQuery, JsonValue newValue)
	{
		JsonValue parentValue = null;
		JsonValue value = rootValue;
		String memberName = null;
		int arrayIndex = -1;
		// Splits the path into member names and bracketed digit indexes, e.g. "data.items[0].id"
		// gives data, items, [0], id; only digits are allowed inside brackets, so no negative
		// index can appear.
		Matcher matcher = Pattern.compile("([^.\\[\\]]+)|\\[(\\d+)\\]").matcher(jsonQuery);
		while (matcher.find())
		{
			parentValue = value;
			if (matcher.group(1) != null)
			{
				memberName = matcher.group(1);
				// A step into something that is not an object, or into a missing member, ends the
				// search with null.
				value = value.isObject() ? value.asObject().get(memberName) : null;
			}
			else
			{
				memberName = null;
				arrayIndex = Integer.parseInt(matcher.group(2));
				// An index past the end of the array, or a step into something that is not an
				// array, ends the search with null.
				value = (value.isArray() && (arrayIndex < value.asArray().size())) ? value.asArray().get(arrayIndex) : null;
			}
			if (value == null)
			{
				return null;
			}
		}
		// An empty path never moves, so parentValue stays null and null is returned; the whole
		// document can be neither extracted nor replaced.
		if ((parentValue == null) || (newValue == null))
		{
			return (parentValue == null) ? null : value;
		}
		if (memberName != null)
		{
			// The last step decides the kind of replacement: a member name sets the member of the
			// parent object, an index sets the array slot.
			parentValue.asObject().set(memberName, newValue);
		}
		else
		{
			parentValue.asArray().set(arrayIndex, newValue);
		}
		return value;
	}
	
	/**
	 * @return the extracted value, or null if not found
	 */
	private static String extractValue(JsonObject extractorObject, HTTPResponseHeader httpResponseHeader, String responseContentText)
	{
		// Header extractors work on the whole header text as getAsString returns it.
		String text = (extractorObject.getInt("extractFrom", -1) == EXTRACT_FROM_HTTP_RESPONSE_HEADER) ? httpResponseHeader.getAsString() : responseContentText;
		switch (extractorObject.getInt("extractorType", -1))
		{
		case 1:
			int[] tokenRange = findLeftRightToken(text, extractorObject.getString("leftAnchor", ""), extractorObject.getString("rightAnchor", ""));
			return (tokenRange == null) ? null : text.substring(tokenRange[0], tokenRange[1]);
			
		case 2:
			Matcher matcher = Pattern.compile(extractorObject.getString("regex", "")).matcher(text);
			if (matcher.find() == false)
			{
				return null;
			}
			// Group 1 is returned when the regex has groups; if group 1 did not take part, null is
			// returned and the value counts as not found.
			return matcher.group((matcher.groupCount() >= 1) ? 1 : 0);
			
		case 3:
			// Returns whatever getHeaderField gives for the name; null is treated by the callers
			// as not found.
			return httpResponseHeader.getHeaderField(extractorObject.getString("headerFieldName", ""));
			
		case 4:
			try
			{
				JsonValue value = simpleJsonQuery(Json.parse(text), extractorObject.getString("jsonQuery", ""), null);
				// Strings are returned without quotes, other values as their JSON text, e.g. 42 as
				// "42" and an object as "{...}".
				return (value == null) ? null : (value.isString() ? value.asString() : value.toString());
			}
			catch (RuntimeException pe)
			{
				return null;	// no JSON content
			}
		}
		return null;
	}
	
	private static String getResponseContentText(HTTPResponse httpResponse) throws Exception
	{
		// No content gives an empty text, so content extractors and verify texts find nothing.
		if (httpResponse.getHttpResponseContent().hasContent() == false)
		{
			return "";
		}
		return new String(httpResponse.getHttpResponseContent().getContent(), getCharset(httpResponse.getHttpResponseHeader().getContentTypeCharset()));
	}
	
	private static Charset getCharset(String charsetName)
	{
		try
		{
			// Quotes are removed first, e.g. "\"UTF-8\"" is read as UTF-8; an illegal or unknown
			// name falls back to UTF-8.
			return Charset.forName(charsetName.replace("\"", ""));
		}
		catch (IllegalArgumentException iae)
		{
			return StandardCharsets.UTF_8;
		}
	}
	
	// =================================================================================================================
	// the other element types
	
	private void executeBasicAuthentication(BasicAuthenticationSessionElement basicAuthenticationSessionElement)
	{
		String authB64;
		if (basicAuthenticationSessionElement.getSourceType() == BasicAuthenticationSessionElement.SOURCE_TYPE_DIRECT)
		{
			// The stored Base64 value of "user:password" is used as it is.
			authB64 = basicAuthenticationSessionElement.getAuthB64();
		}
		else
		{
			// The tokens come from the last line read by the named input file element, which must
			// have run earlier since the last reset.
			String[] tokens = getInputFileTokens(basicAuthenticationSessionElement.getInputFileSessionElementId(),
					basicAuthenticationSessionElement.getInputFileUsernameTokenIndex(), basicAuthenticationSessionElement.getInputFilePasswordTokenIndex());
			// Username and password are joined by a colon and Base64 encoded as UTF-8, e.g. "u1"
			// and "pw" give the Base64 form of "u1:pw".
			String usernamePassword = tokens[basicAuthenticationSessionElement.getInputFileUsernameTokenIndex()] + ":" + tokens[basicAuthenticationSessionElement.getInputFilePasswordTokenIndex()];
			authB64 = Base64.getEncoder().encodeToString(usernamePassword.getBytes(StandardCharsets.UTF_8));
		}
		synchronized (this.requestHeaderFieldsMap)
		{
			// Stored as an "Authorization: Basic ..." header field for the element's hosts and
			// ports; executing the element again replaces its entry.
			this.requestHeaderFieldsMap.put(basicAuthenticationSessionElement.getElementId(),
					new HostPortScopedValue(basicAuthenticationSessionElement.getApplyForHosts(), basicAuthenticationSessionElement.getApplyForPorts(), "Authorization", "Basic " + authB64, null));
		}
	}
	
	private void executeClientCertificate(ClientCertificateSessionElement clientCertificateSessionElement) throws Exception
	{
		byte[] pkcs12Data;
		char[] password;
		if (clientCertificateSessionElement.getCertSource() == ClientCertificateSessionElement.CERT_SOURCE_DIRECT_FILE)
		{
			// The certificate file lies in the element's own project and testplan directory.
			File certFile = getResourceFile(clientCertificateSessionElement.getDirectProjectId(), clientCertificateSessionElement.getDirectTestplanId(), clientCertificateSessionElement.getDirectCertFileName());
			if (certFile.exists() == false)
			{
				throw new FileNotFoundException("Client certificate file not found: " + clientCertificateSessionElement.getDirectCertFileName());
			}
			pkcs12Data = Files.readAllBytes(certFile.toPath());
			// The stored password is Base64 encoded and decoded as UTF-8.
			password = new String(Base64.getDecoder().decode(clientCertificateSessionElement.getDirectCertPasswordB64()), StandardCharsets.UTF_8).toCharArray();
		}
		else
		{
			String[] tokens = getInputFileTokens(clientCertificateSessionElement.getInputFileSessionElementId(),
					clientCertificateSessionElement.getInputFileCertB64TokenIndex(), clientCertificateSessionElement.getInputFilePasswordTokenIndex());
			// From an input file, the certificate token holds the PKCS#12 data in Base64 and the
			// password token holds the plain password.
			pkcs12Data = Base64.getDecoder().decode(tokens[clientCertificateSessionElement.getInputFileCertB64TokenIndex()]);
			password = tokens[clientCertificateSessionElement.getInputFilePasswordTokenIndex()].toCharArray();
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// A wrong password or damaged data throws here, which fails the step before anything is
		// stored.
		keyStore.load(new ByteArrayInputStream(pkcs12Data), password);
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The same password unlocks the keystore and its private keys.
		keyManagerFactory.init(keyStore, password);
		synchronized (this.clientCertificatesMap)
		{
			// buildHttpRequest hands these key managers to the client for each URL whose host and
			// port match.
			this.clientCertificatesMap.put(clientCertificateSessionElement.getElementId(),
					new HostPortScopedValue(clientCertificateSessionElement.getApplyForHosts(), clientCertificateSessionElement.getApplyForPorts(), null, null, keyManagerFactory.getKeyManagers()));
		}
	}
	
	private void executeGeneralRequestHeaderField(GeneralRequestHeaderFieldSessionElement headerFieldSessionElement, JsonObject stepResult)
	{
		String value = headerFieldSessionElement.getDirectValue();
		if (headerFieldSessionElement.getValueSourceType() == GeneralRequestHeaderFieldSessionElement.VALUE_SOURCE_TYPE_VARIABLE_VALUE)
		{
			// The value comes from the first assigner of this element; stepResult receives its
			// variable name, which is read back on the next lines.
			value = getAssignedVariableValue(headerFieldSessionElement.getElementId(), AbstractVariableAssigner.ASSIGN_TO_GENERAL_REQUEST_HEADER_FIELD, stepResult);
			// The transient flags are part of the element JSON sent back with the step result.
			headerFieldSessionElement.setTransientVariableAssignerExists(value != null);
			headerFieldSessionElement.setTransientVariableName(stepResult.getString("varName", ""));
			if (value == null)
			{
				throw new IllegalStateException("No variable assigned to the request header field " + headerFieldSessionElement.getHeaderFieldName());
			}
		}
		synchronized (this.requestHeaderFieldsMap)
		{
			this.requestHeaderFieldsMap.put(headerFieldSessionElement.getElementId(),
					new HostPortScopedValue(headerFieldSessionElement.getApplyForHosts(), headerFieldSessionElement.getApplyForPorts(), headerFieldSessionElement.getHeaderFieldName(), value, null));
		}
		stepResult.add("headerFieldValue", value);
	}
	
	private void executeOutboundIpAddress(OutboundIpAddressSessionElement outboundIpAddressSessionElement, JsonObject stepResult) throws Exception
	{
		String ipAddress = outboundIpAddressSessionElement.getDirectIpAddress();
		if (outboundIpAddressSessionElement.getValueSourceType() == OutboundIpAddressSessionElement.VALUE_SOURCE_TYPE_VARIABLE_VALUE)
		{
			// Same source rules as the general request header field: the first assigner's variable
			// gives the address.
			ipAddress = getAssignedVariableValue(outboundIpAddressSessionElement.getElementId(), AbstractVariableAssigner.ASSIGN_TO_OUTBOUND_IP_ADDRESS, stepResult);
			outboundIpAddressSessionElement.setTransientVariableAssignerExists(ipAddress != null);
			outboundIpAddressSessionElement.setTransientVariableName(stepResult.getString("varName", ""));
			if (ipAddress == null)
			{
				throw new IllegalStateException("No variable assigned to the outbound IP address");
			}
		}
		// The address text is checked with verifyIPAddress before it reaches
		// InetAddress.getByName; an invalid one fails the step.
		if (VerifyBasicInput.verifyIPAddress(ipAddress) == false)
		{
			throw new IllegalArgumentException("Invalid outbound IP address: " + ipAddress);
		}
		this.httpClient.setLocalOutboundAddress(InetAddress.getByName(ipAddress));
		this.httpClient.clearConnectionPool();		// the following connections are opened from the new address
		stepResult.add("outboundIpAddress", ipAddress);
	}
	
	/**
	 * The current value of the (first) variable assigned to an element; its name is put into
	 * stepResult as "varName".
	 * @return null if no variable is assigned
	 */
	private String getAssignedVariableValue(long elementId, int assignToType, JsonObject stepResult)
	{
		// Only the first assigner counts; further assigners of the element are ignored.
		ArrayList<JsonObject> assignersList = this.variablesMap.getElementVarAssigners(elementId, assignToType);
		if (assignersList.size() == 0)
		{
			return null;
		}
		String varName = assignersList.get(0).getString("varName", "");
		// The variable name is passed back through stepResult, where the callers read it with
		// getString.
		stepResult.add("varName", varName);
		return this.variablesMap.getCurrentValue(varName);
	}
	
	private void executeCookieModifier(CookieModifierSessionElement cookieModifierSessionElement)
	{
		// The cookie handler of the current client; after a reset the new client starts with its
		// own cookies.
		HTTPCookieHandler cookieHandler = this.httpClient.getCookieHandler();
		String domain = cookieModifierSessionElement.getCookieDomain();
		String path = cookieModifierSessionElement.getCookiePath();
		String name = cookieModifierSessionElement.getCookieName();
		String varName = cookieModifierSessionElement.getVariableName();
		switch (cookieModifierSessionElement.getModifierAction())
		{
		case CookieModifierSessionElement.MODIFIER_ACTION_EXTRACT_COOKIE_VALUE:
			String cookieValue = null;
			// The last matching cookie wins; name and path must match exactly, the domain is
			// compared ignoring case.
			for (JsonValue cookieValueObject : cookieHandler.toJsonArray())
			{
				JsonObject cookieObject = cookieValueObject.asObject();
				if (cookieObject.getString("name", "").equals(name) && cookieObject.getString("domain", "").equalsIgnoreCase(domain) && cookieObject.getString("path", "").equals(path))
				{
					cookieValue = cookieObject.getString("value", "");
				}
			}
			if (cookieValue == null)
			{
				throw new IllegalStateException("Cookie not found: " + name);
			}
			// The flag records whether setCurrentValue found the variable; the check after the
			// switch fails the step when it did not.
			cookieModifierSessionElement.setTransientVariableExists(this.variablesMap.setCurrentValue(varName, cookieValue));
			break;
			
		case CookieModifierSessionElement.MODIFIER_ACTION_ASSIGN_COOKIE_VALUE:
		case CookieModifierSessionElement.MODIFIER_ACTION_ADD_COOKIE:
			// Assign and add need a defined variable; without one the switch ends and the check
			// below fails the step.
			String value = this.variablesMap.getCurrentValue(varName);
			cookieModifierSessionElement.setTransientVariableExists(value != null);
			if (value == null)
			{
				break;
			}
			if (cookieModifierSessionElement.getModifierAction() == CookieModifierSessionElement.MODIFIER_ACTION_ADD_COOKIE)
			{
				cookieHandler.addCookie(name, value, domain, path, cookieModifierSessionElement.isSecure(), cookieModifierSessionElement.isSessionCookie());
			}
			else if (cookieHandler.modifyCookieValue(domain, path, name, value) == false)
			{
				throw new IllegalStateException("Cookie not found: " + name);
			}
			break;
			
		case CookieModifierSessionElement.MODIFIER_ACTION_DELETE_COOKIE:
			if (cookieHandler.removeCookie(domain, path, name) == false)
			{
				throw new IllegalStateException("Cookie not found: " + name);
			}
			break;
			
		case CookieModifierSessionElement.MODIFIER_ACTION_DELETE_ALL_SESSION_COOKIES:
			cookieHandler.removeAllSessionCookies();
			break;
			
		case CookieModifierSessionElement.MODIFIER_ACTION_DELETE_ALL_COOKIES:
			cookieHandler.removeAllCookies();
			break;
		}
		// A non-empty variable name whose existence flag is false fails the step for every action
		// except deleting a single cookie; for extract, assign and add the flag was set above.
		if ((varName.length() > 0) && (cookieModifierSessionElement.isTransientVariableExists() == false)
				&& (cookieModifierSessionElement.getModifierAction() != CookieModifierSessionElement.MODIFIER_ACTION_DELETE_COOKIE))
		{
			throw new IllegalStateException("Variable not defined: " + varName);
		}
	}
	
	private void executeConditionalJump(ConditionalJumpSessionElement jumpSessionElement, JsonObject stepResult) throws Exception
	{
		HashMap<String, String> currentValuesMap = this.variablesMap.getCurrentValuesMap();
		ConditionalExpression conditionalExpression;
		// The regex interpreter needs its input variable; an undefined one fails the step before
		// the expression is built.
		if (jumpSessionElement.getConditionInterpreterType().equals(ConditionalJumpSessionElement.CONDITION_INTERPRETER_TYPE_JAVA_REGEX))
		{
			String regexInput = currentValuesMap.get(jumpSessionElement.getJavaRegexInputVariableName());
			jumpSessionElement.setTransientJavaRegexInputVariableExists(regexInput != null);
			if (regexInput == null)
			{
				throw new IllegalStateException("Variable not defined: " + jumpSessionElement.getJavaRegexInputVariableName());
			}
			conditionalExpression = new ConditionalExpression(regexInput, jumpSessionElement.getConditionalExpression(), currentValuesMap);
		}
		else
		{
			conditionalExpression = new ConditionalExpression(jumpSessionElement.getConditionalExpression(), currentValuesMap);
		}
		boolean condition = conditionalExpression.compute();
		stepResult.add("condition", condition);
		// A false condition only records "condition" and lets the session continue with the next
		// element; the jump counter is not touched.
		if (condition == false)
		{
			return;
		}
		
		long elementId = jumpSessionElement.getElementId();
		// Jumps are counted per element and per session loop; clearSessionLoopState empties the
		// counters.
		int numJumps = this.jumpCounterMap.getOrDefault(elementId, 0);
		int maxNumberOfJumps = jumpSessionElement.getMaxNumberOfJumpsPerUserSession();
		// -1 means no limit; e.g. with a maximum of 3, three jumps take place and the fourth true
		// condition hits the limit.
		if ((maxNumberOfJumps != -1) && (numJumps >= maxNumberOfJumps))
		{
			stepResult.add("maxNumberOfJumpsExceeded", true);
			switch (jumpSessionElement.getMaxNumberOfJumpsExceededAction())
			{
			// This action ends the step without failure and without a jump, so the next element
			// follows.
			case ConditionalJumpSessionElement.MAX_NUMBER_OF_JUMPS_EXCEEDED_ACTION_NO_FURTHER_JUMP:
				return;
				
			case ConditionalJumpSessionElement.MAX_NUMBER_OF_JUMPS_EXCEEDED_ACTION_ABORT_USER_SESSION_REPORT_ERROR:
				// Aborting the user session ends this loop; every other action aborts the user,
				// and the exception below marks the step as failed in runNextStep.
				this.stepEndsSession = true;
				break;
				
			default:
				this.stepAbortsUser = true;
				break;
			}
			throw new IllegalStateException("Max number of jumps exceeded: " + maxNumberOfJumps);
		}
		
		int jumpToElementIndex = -1;
		switch (jumpSessionElement.getJumpType())
		{
		case ConditionalJumpSessionElement.JUMP_TYPE_TO_SESSION_ELEMENT_ID:
			// An unknown element id gives -1, which the range check below rejects.
			jumpToElementIndex = this.httpSession.getSessionElementIndex(jumpSessionElement.getJumpToSessionElementId());
			jumpSessionElement.setTransientJumpToSessionElementIdValid(jumpToElementIndex != -1);
			break;
			
		case ConditionalJumpSessionElement.JUMP_TYPE_TO_SESSION_ELEMENT_INDEX:
			jumpToElementIndex = jumpSessionElement.getJumpToSessionElementIndex();
			// The transient flag tests only the upper bound; the range check below also rejects
			// negative indexes.
			jumpSessionElement.setTransientJumpToSessionElementIndexValid(jumpToElementIndex < this.httpSession.getNumberOfSessionElements());
			break;
			
		case ConditionalJumpSessionElement.JUMP_TYPE_TO_VARIABLE_SESSION_ELEMENT_INDEX:
			String indexValue = currentValuesMap.get(jumpSessionElement.getJumpToVariableSessionElementIndexVariableName());
			jumpSessionElement.setTransientJumpToVariableSessionElementIndexVariableExists(indexValue != null);
			if (indexValue != null)
			{
				// The variable text is trimmed and parsed; non-numeric text throws
				// NumberFormatException and fails the step, a missing variable leaves -1 for the
				// range check.
				jumpToElementIndex = Integer.parseInt(indexValue.trim());
			}
			break;
		}
		// Every jump type must end in a valid element index.
		if ((jumpToElementIndex < 0) || (jumpToElementIndex >= this.httpSession.getNumberOfSessionElements()))
		{
			throw new IllegalStateException("Invalid jump target: " + jumpToElementIndex);
		}
		
		String jumpActionVariableName = jumpSessionElement.getJumpActionVariableName();
		switch (jumpSessionElement.getJumpAction())
		{
		case ConditionalJumpSessionElement.JUMP_ACTION_SET_VARIABLE_VALUE:
			// The flag is whether setCurrentValue found the variable.
			jumpSessionElement.setTransientJumpActionVariableExists(this.variablesMap.setCurrentValue(jumpActionVariableName, jumpSessionElement.getJumpActionVariableValue()));
			break;
			
		case ConditionalJumpSessionElement.JUMP_ACTION_INCREMENT_DECREMENT_NUMERIC_VARIABLE:
			String value = currentValuesMap.get(jumpActionVariableName);
			jumpSessionElement.setTransientJumpActionVariableExists(value != null);
			if (value != null)
			{
				// The value is parsed as a long and the increment added, e.g. "10" with -1 gives
				// "9"; non-numeric text throws and fails the step.
				this.variablesMap.setCurrentValue(jumpActionVariableName, "" + (Long.parseLong(value.trim()) + jumpSessionElement.getJumpActionIncrementDecrementValue()));
			}
			break;
		}
		// A jump action other than none needs its variable; when it is missing the step fails
		// before the jump is counted or recorded.
		if ((jumpSessionElement.getJumpAction().equals(ConditionalJumpSessionElement.JUMP_ACTION_NONE) == false) && (jumpSessionElement.isTransientJumpActionVariableExists() == false))
		{
			throw new IllegalStateException("Variable not defined: " + jumpActionVariableName);
		}
		// Only jumps that really happen are counted toward the maximum.
		this.jumpCounterMap.put(elementId, numJumps + 1);
		// runNextStep moves nextElementIndex to this index after the step.
		this.stepJumpToElementIndex = jumpToElementIndex;
		stepResult.add("jumpToElementIndex", jumpToElementIndex);
	}
	
	// =================================================================================================================
	// input and output files
	
	/**
	 * Reads the next line of the input file and assigns its tokens to the token variables.
	 */
	private void readNextInputFileLine(InputFileSessionElement inputFileSessionElement) throws IOException
	{
		// The lock on this map also serializes manual reads from other threads and writes of
		// output files, which use the same lock.
		synchronized (this.inputFileStateMap)
		{
			InputFileState inputFileState = this.inputFileStateMap.get(inputFileSessionElement.getElementId());
			// The file is opened and read with the element's options on the first read after a
			// reset; the state then lasts over session loops.
			if (inputFileState == null)
			{
				File inputFile = getResourceFile(inputFileSessionElement.getProjectId(), inputFileSessionElement.getTestplanId(), inputFileSessionElement.getFileName());
				if (inputFile.exists() == false)
				{
					throw new FileNotFoundException("Input file not found: " + inputFileSessionElement.getFileName());
				}
				InputFileLineTokenValueExtractor lineTokenValueExtractor = new InputFileLineTokenValueExtractor(inputFile);
				lineTokenValueExtractor.setTokenDelimiter(inputFileSessionElement.getTokenDelimiter());
				lineTokenValueExtractor.setCommentTag(inputFileSessionElement.getCommentTag());
				lineTokenValueExtractor.setCyclicRead(inputFileSessionElement.isCyclicRead());
				lineTokenValueExtractor.setRandomizeLines(inputFileSessionElement.isRandomizeLines());
				lineTokenValueExtractor.setTrimExtractedValues(inputFileSessionElement.isTrimValues());
				lineTokenValueExtractor.setRemoveDoubleQuotes(inputFileSessionElement.isRemoveDoubleQuotes());
				lineTokenValueExtractor.readFile();
				inputFileState = new InputFileState(lineTokenValueExtractor);
				this.inputFileStateMap.put(inputFileSessionElement.getElementId(), inputFileState);
			}
			// Null is taken as the end of the file, e.g. a non-cyclic file whose lines are all
			// used; the step fails.
			String[] tokens = inputFileState.lineTokenValueExtractor.getNextLineTokens();
			if (tokens == null)
			{
				throw new IOException("No more lines in input file " + inputFileSessionElement.getFileName());
			}
			inputFileState.numReadLines++;
			inputFileState.lastLineTokens = tokens;
			ArrayList<String> tokenVariableNameList = inputFileSessionElement.getTokenVariableNameList();
			// Each variable gets the token at its position; missing tokens give empty strings,
			// e.g. three variables and a line with two tokens set the third to "", and extra
			// tokens are ignored.
			for (int x = 0; x < tokenVariableNameList.size(); x++)
			{
				this.variablesMap.setCurrentValue(tokenVariableNameList.get(x), (x < tokens.length) ? tokens[x] : "");
			}
		}
	}
	
	private JsonObject getInputFileContextObject(InputFileSessionElement inputFileSessionElement)
	{
		JsonObject contextObject = new JsonObject();
		contextObject.add("elementId", inputFileSessionElement.getElementId());
		contextObject.add("fileName", inputFileSessionElement.getFileName());
		// Existence is checked anew on each call, so a file uploaded later shows up.
		contextObject.add("fileExists", getResourceFile(inputFileSessionElement.getProjectId(), inputFileSessionElement.getTestplanId(), inputFileSessionElement.getFileName()).exists());
		JsonArray tokensArray = new JsonArray();
		synchronized (this.inputFileStateMap)
		{
			InputFileState inputFileState = this.inputFileStateMap.get(inputFileSessionElement.getElementId());
			contextObject.add("numReadLines", (inputFileState == null) ? 0 : inputFileState.numReadLines);
			String[] tokens = (inputFileState == null) ? null : inputFileState.lastLineTokens;
			ArrayList<String> tokenVariableNameList = inputFileSessionElement.getTokenVariableNameList();
			// One row per position up to the larger of token count and variable count; before the
			// first read there are no rows.
			for (int x = 0; (tokens != null) && (x < Math.max(tokens.length, tokenVariableNameList.size())); x++)
			{
				JsonObject tokenObject = new JsonObject();
				tokenObject.add("tokenIndex", x);
				tokenObject.add("value", (x < tokens.length) ? tokens[x] : "");
				tokenObject.add("varName", (x < tokenVariableNameList.size()) ? tokenVariableNameList.get(x) : "");
				// A variable counts as defined when getCurrentValue returns a value for it.
				tokenObject.add("varDefined", (x < tokenVariableNameList.size()) && (this.variablesMap.getCurrentValue(tokenVariableNameList.get(x)) != null));
				tokensArray.add(tokenObject);
			}
		}
		contextObject.add("tokensArray", tokensArray);
		return contextObject;
	}
	
	/**
	 * The tokens of the last line read by an input file element, which must have at least the
	 * given number of tokens.
	 */
	private String[] getInputFileTokens(long inputFileElementId, int tokenIndex1, int tokenIndex2)
	{
		synchronized (this.inputFileStateMap)
		{
			InputFileState inputFileState = this.inputFileStateMap.get(inputFileElementId);
			if ((inputFileState == null) || (inputFileState.lastLineTokens == null))
			{
				throw new IllegalStateException("The input file element " + inputFileElementId + " has not yet read a line");
			}
			// Both indexes must lie within the line, e.g. indexes 0 and 2 need at least three
			// tokens.
			if (Math.max(tokenIndex1, tokenIndex2) >= inputFileState.lastLineTokens.length)
			{
				throw new IllegalStateException("Too few tokens in the line of input file element " + inputFileElementId);
			}
			return inputFileState.lastLineTokens;
		}
	}
	
	/**
	 * The values of the variables assigned to the output file element, joined by its token
	 * delimiter.
	 */
	private String getOutputFileLine(OutputFileSessionElement outputFileSessionElement)
	{
		// Each assigner of the element adds one token in order; undefined variables write empty
		// tokens.
		StringJoiner joiner = new StringJoiner(outputFileSessionElement.getTokenDelimiter());
		for (JsonObject assignerObject : this.variablesMap.getElementVarAssigners(outputFileSessionElement.getElementId(), AbstractVariableAssigner.ASSIGN_TO_OUTPUT_FILE))
		{
			String value = this.variablesMap.getCurrentValue(assignerObject.getString("varName", ""));
			joiner.add((value != null) ? value : "");
		}
		return joiner.toString();
	}
	
	/**
	 * Appends the line to the output file, which lies in the testplan directory of the session.
	 */
	private String writeOutputFileLine(OutputFileSessionElement outputFileSessionElement) throws IOException
	{
		String line = getOutputFileLine(outputFileSessionElement);
		// The output file lies in the session's transient project and testplan directory, not one
		// named by the element.
		File outputFile = getResourceFile(this.httpSession.getTransientProjectId(), this.httpSession.getTransientTestplanId(), outputFileSessionElement.getFileName());
		// The input file lock also serializes appends from the step thread and from
		// forceOutputFileWriteNextLineManually.
		synchronized (this.inputFileStateMap)
		{
			// The directory is created if needed; the line is appended as UTF-8 with "\n", and the
			// file is created on its first write.
			outputFile.getParentFile().mkdirs();
			Files.write(outputFile.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			outputFileSessionElement.addTransientWrittenLine(line);
		}
		return line;
	}
	
	public void getInputFileContext(long elementId, String context)
	{
		try
		{
			// A wrong id or element type throws in getSessionElement and is answered as an error.
			InputFileSessionElement inputFileSessionElement = (InputFileSessionElement) getSessionElement(elementId, AbstractSessionElement.TYPE_INPUT_FILE);
			putReply(newReply("getInputFileContext", context).add("inputFileContext", getInputFileContextObject(inputFileSessionElement)));
		}
		catch (Exception ex)
		{
			putErrorReply("getInputFileContext", context, ex);
		}
	}
	
	/**
	 * Reads the next line of the input file now, as the element does when executed.
	 */
	public void forceInputFileGetNextLineManually(long elementId)
	{
		try
		{
			InputFileSessionElement inputFileSessionElement = (InputFileSessionElement) getSessionElement(elementId, AbstractSessionElement.TYPE_INPUT_FILE);
			// Advances the same state as executing the element, so the next execution reads the
			// line after this one.
			readNextInputFileLine(inputFileSessionElement);
			putReply(newReply("forceInputFileGetNextLineManually", "").add("inputFileContext", getInputFileContextObject(inputFileSessionElement)));
		}
		catch (Exception ex)
		{
			putErrorReply("forceInputFileGetNextLineManually", "", ex);
		}
	}
	
	public void getOutputFileContext(long elementId, String context)
	{
		try
		{
			OutputFileSessionElement outputFileSessionElement = (OutputFileSessionElement) getSessionElement(elementId, AbstractSessionElement.TYPE_OUTPUT_FILE);
			putReply(newReply("getOutputFileContext", context).add("outputFileContext", getOutputFileContextObject(outputFileSessionElement)));
		}
		catch (Exception ex)
		{
			putErrorReply("getOutputFileContext", context, ex);
		}
	}
	
	/**
	 * Writes the line of the output file now, as the element does when executed.
	 */
	public void forceOutputFileWriteNextLineManually(long elementId, String context)
	{
		try
		{
			OutputFileSessionElement outputFileSessionElement = (OutputFileSessionElement) getSessionElement(elementId, AbstractSessionElement.TYPE_OUTPUT_FILE);
			// Appends to the same file as executing the element, so the line really ends up in the
			// output file.
			writeOutputFileLine(outputFileSessionElement);
			putReply(newReply("forceOutputFileWriteNextLineManually", context).add("outputFileContext", getOutputFileContextObject(outputFileSessionElement)));
		}
		catch (Exception ex)
		{
			putErrorReply("forceOutputFileWriteNextLineManually", context, ex);
		}
	}
	
	/**
	 * The element with the number of written lines and the last one, plus the line that is
	 * written next.
	 */
	private JsonObject getOutputFileContextObject(OutputFileSessionElement outputFileSessionElement)
	{
		JsonObject contextObject = outputFileSessionElement.toJsonObject(true, true);
		// The line that would be written now, computed from the current variable values.
		contextObject.add("nextLine", getOutputFileLine(outputFileSessionElement));
		return contextObject;
	}
	
	// =================================================================================================================
	// sent and received data of the executed URLs, assigners and extractors
	
	public void getSentUrl(long elementId, boolean includeVariablesMap, String context)
	{
		try
		{
			// Fails with "URL not yet executed" until the element has run since the last reset.
			HTTPRequest httpRequest = getLastHttpRequest(elementId);
			JsonObject reply = newReply("getSentUrl", context).add("elementId", elementId).add("sentUrl", httpRequest.getUrl());
			putReply(addVariablesMap(reply, includeVariablesMap));
		}
		catch (Exception ex)
		{
			putErrorReply("getSentUrl", context, ex);
		}
	}
	
	public void getSentHttpRequestHeader(long elementId, boolean includeVariablesMap, String context)
	{
		try
		{
			HTTPRequest httpRequest = getLastHttpRequest(elementId);
			JsonObject reply = newReply("getSentHttpRequestHeader", context).add("elementId", elementId).add("httpRequestHeader", httpRequest.getHttpRequestHeader().getAsString());
			putReply(addVariablesMap(reply, includeVariablesMap));
		}
		catch (Exception ex)
		{
			putErrorReply("getSentHttpRequestHeader", context, ex);
		}
	}
	
	public void getSentHttpRequestContentB64(long elementId, boolean includeVariablesMap, String context)
	{
		try
		{
			HTTPRequest httpRequest = getLastHttpRequest(elementId);
			JsonObject reply = newReply("getSentHttpRequestContentB64", context).add("elementId", elementId);
			// The Content-Type header as sent, or an empty string when the request has none.
			reply.add("httpRequestContentType", (httpRequest.getHttpRequestHeader().getHeaderField("Content-Type") != null) ? httpRequest.getHttpRequestHeader().getHeaderField("Content-Type") : "");
			reply.add("httpRequestContentB64", httpRequest.hasHttpRequestContent() ? Base64.getEncoder().encodeToString(httpRequest.getHttpRequestContent().getRawMergedContent()) : "");
			putReply(addVariablesMap(reply, includeVariablesMap));
		}
		catch (Exception ex)
		{
			putErrorReply("getSentHttpRequestContentB64", context, ex);
		}
	}
	
	public void getReceivedHttpResponseHeader(long elementId, String context)
	{
		try
		{
			HTTPResponse httpResponse = getLastHttpResponse(elementId);
			putReply(newReply("getReceivedHttpResponseHeader", context).add("elementId", elementId).add("httpResponseHeader", httpResponse.getHttpResponseHeader().getAsString()));
		}
		catch (Exception ex)
		{
			putErrorReply("getReceivedHttpResponseHeader", context, ex);
		}
	}
	
	public void getReceivedHttpResponseContentB64(long elementId, String context)
	{
		try
		{
			HTTPResponse httpResponse = getLastHttpResponse(elementId);
			// A response without content is answered with an empty Base64 string.
			byte[] content = httpResponse.getHttpResponseContent().hasContent() ? httpResponse.getHttpResponseContent().getContent() : new byte[0];
			JsonObject reply = newReply("getReceivedHttpResponseContentB64", context).add("elementId", elementId);
			reply.add("httpResponseContentType", httpResponse.getHttpResponseHeader().getRawContentType());
			reply.add("httpResponseContentB64", Base64.getEncoder().encodeToString(content));
			putReply(reply);
		}
		catch (Exception ex)
		{
			putErrorReply("getReceivedHttpResponseContentB64", context, ex);
		}
	}
	
	/**
	 * Shows what the URL of the next execution of a URL element would be with the given
	 * assigner. The input carries "elementId", "varName", "assignerType", "encodeAlgorithm" and
	 * the parameters of the assigner type, e.g. "parameterName".
	 */
	public void testHttpRequestUrlAssignVar(JsonObject inputObject)
	{
		testOrDefineVarAssigner("testHttpRequestUrlAssignVar", inputObject, AbstractVariableAssigner.ASSIGN_TO_URL, false);
	}
	
	public void defineHttpRequestUrlVarAssigner(JsonObject inputObject)
	{
		testOrDefineVarAssigner("defineHttpRequestUrlVarAssigner", inputObject, AbstractVariableAssigner.ASSIGN_TO_URL, true);
	}
	
	public void testHttpRequestHeaderAssignVar(JsonObject inputObject)
	{
		testOrDefineVarAssigner("testHttpRequestHeaderAssignVar", inputObject, AbstractVariableAssigner.ASSIGN_TO_HTTP_REQUEST_HEADER, false);
	}
	
	public void defineHttpRequestHeaderVarAssigner(JsonObject inputObject)
	{
		testOrDefineVarAssigner("defineHttpRequestHeaderVarAssigner", inputObject, AbstractVariableAssigner.ASSIGN_TO_HTTP_REQUEST_HEADER, true);
	}
	
	public void testHttpRequestContentAssignVar(JsonObject inputObject)
	{
		testOrDefineVarAssigner("testHttpRequestContentAssignVar", inputObject, AbstractVariableAssigner.ASSIGN_TO_HTTP_REQUEST_CONTENT, false);
	}
	
	public void defineHttpRequestContentVarAssigner(JsonObject inputObject)
	{
		testOrDefineVarAssigner("defineHttpRequestContentVarAssigner", inputObject, AbstractVariableAssigner.ASSIGN_TO_HTTP_REQUEST_CONTENT, true);
	}
	
	/**
	 * Builds the request of the element without and with the assigner and answers both forms of
	 * the target (URL, request header or request content). An assigner is only defined if it
	 * replaces something.
	 */
	private void testOrDefineVarAssigner(String action, JsonObject inputObject, int assignToType, boolean define)
	{
		String context = inputObject.getString("context", "");
		try
		{
			URLSessionElement urlSessionElement = (URLSessionElement) getSessionElement(inputObject.getLong("elementId", -1), AbstractSessionElement.TYPE_URL);
			// The variable name must be valid and the variable defined before the request is
			// built.
			String varName = getDefinedVariableName(inputObject);
			int assignerType = inputObject.getInt("assignerType", -1);
			// A type not offered for this target is refused, e.g. a URL host assigner for the
			// request content.
			if (ASSIGNER_TYPES_PER_TARGET_MAP.get(assignToType).contains(assignerType) == false)
			{
				throw new IllegalArgumentException("Invalid assigner type for " + AbstractVariableAssigner.assignToTypeToString(assignToType) + ": " + assignerType);
			}
			int encodeAlgorithm = inputObject.getInt("encodeAlgorithm", AbstractVariableAssigner.ENCODE_ALGORITHM_NONE);
			if (AbstractVariableAssigner.VALID_ENCODE_ALGORITHM_SET.contains(encodeAlgorithm) == false)
			{
				throw new IllegalArgumentException("Invalid encode algorithm: " + encodeAlgorithm);
			}
			JsonObject assignerObject = new JsonObject();
			// The assigner JSON carries the element, target, type, a new id, the encoding and the
			// type's parameters.
			assignerObject.add("productVersion", "4.8.66");
			assignerObject.add("elementId", urlSessionElement.getElementId());
			assignerObject.add("assignToType", assignToType);
			assignerObject.add("assignerType", assignerType);
			// Ids come from newId; their uniqueness is not checked here.
			assignerObject.add("assignerId", newId());
			assignerObject.add("encodeAlgorithm", encodeAlgorithm);
			// Every parameter of the type must be given and non-empty, otherwise "Missing ..." is
			// answered.
			copyParameters(inputObject, ASSIGNER_PARAMETERS_MAP.get(assignerType), assignerObject);
			if (assignerType == AbstractVariableAssigner.TYPE_REPLACE_TEXT_PATTERN_REGEX)
			{
				// Compiled only to fail early with PatternSyntaxException; replaceText compiles
				// the regex again when it is applied.
				Pattern.compile(assignerObject.getString("regex", ""));
			}
			// "varName" is needed while building, because applyTextAssigners looks up the value by
			// it; it is removed again before the assigner is stored under the variable.
			assignerObject.add("varName", varName);
			
			int[] numReplaces = new int[1];
			// Built twice, without and with the test assigner; both builds apply the stored
			// assigners and register the matching key managers, so the difference shows only this
			// assigner's effect.
			String originalText = getAssignTargetText(buildHttpRequest(urlSessionElement, null, null), assignToType);
			String resultText = getAssignTargetText(buildHttpRequest(urlSessionElement, assignerObject, numReplaces), assignToType);
			JsonObject reply = newReply(action, context).add("elementId", urlSessionElement.getElementId()).add("varName", varName);
			reply.add("numReplaces", numReplaces[0]);
			reply.add("originalText", originalText);
			reply.add("resultText", resultText);
			if (define)
			{
				// An assigner is stored only if it replaced something, e.g. a query parameter name
				// that does not occur in the URL gives 0 and an error answer.
				if (numReplaces[0] == 0)
				{
					throw new IllegalArgumentException("The assigner replaces nothing in the " + AbstractVariableAssigner.assignToTypeToString(assignToType));
				}
				assignerObject.remove("varName");
				this.variablesMap.addVarAssigner(varName, assignerObject);
				reply.add("assigner", assignerObject);
			}
			putReply(reply);
		}
		catch (Exception ex)
		{
			putErrorReply(action, context, ex);
		}
	}
	
	private static String getAssignTargetText(HTTPRequest httpRequest, int assignToType) throws Exception
	{
		switch (assignToType)
		{
		case AbstractVariableAssigner.ASSIGN_TO_URL:
			return httpRequest.getUrl();
			
		case AbstractVariableAssigner.ASSIGN_TO_HTTP_REQUEST_HEADER:
			return httpRequest.getHttpRequestHeader().getAsString();
		}
		// Content is decoded as UTF-8 for display, whatever charset the element uses.
		return httpRequest.hasHttpRequestContent() ? new String(httpRequest.getHttpRequestContent().getRawMergedContent(), StandardCharsets.UTF_8) : "";
	}
	
	/**
	 * Applies the given extractor to the last response of a URL element. The input carries
	 * "elementId", "varName", "extractorType" and the parameters of the extractor type.
	 */
	public void testHttpResponseHeaderExtractVar(JsonObject inputObject)
	{
		testOrDefineVarExtractor("testHttpResponseHeaderExtractVar", inputObject, EXTRACT_FROM_HTTP_RESPONSE_HEADER, false);
	}
	
	public void defineHttpResponseHeaderVarExtractor(JsonObject inputObject)
	{
		testOrDefineVarExtractor("defineHttpResponseHeaderVarExtractor", inputObject, EXTRACT_FROM_HTTP_RESPONSE_HEADER, true);
	}
	
	public void testHttpResponseContentExtractVar(JsonObject inputObject)
	{
		testOrDefineVarExtractor("testHttpResponseContentExtractVar", inputObject, EXTRACT_FROM_HTTP_RESPONSE_CONTENT, false);
	}
	
	public void defineHttpResponseContentVarExtractor(JsonObject inputObject)
	{
		testOrDefineVarExtractor("defineHttpResponseContentVarExtractor", inputObject, EXTRACT_FROM_HTTP_RESPONSE_CONTENT, true);
	}
	
	/**
	 * An extractor is only defined if it finds a value in the last response; the variable then
	 * gets this value.
	 */
	private void testOrDefineVarExtractor(String action, JsonObject inputObject, int extractFrom, boolean define)
	{
		String context = inputObject.getString("context", "");
		try
		{
			long elementId = inputObject.getLong("elementId", -1);
			// The response is fetched first, so a URL that has not run or got no response is
			// reported before the variable and type are checked.
			HTTPResponse httpResponse = getLastHttpResponse(elementId);
			String varName = getDefinedVariableName(inputObject);
			int extractorType = inputObject.getInt("extractorType", -1);
			// The type must be allowed for the source, e.g. a JSON query on the response header is
			// refused.
			if (EXTRACTOR_TYPES_PER_SOURCE_MAP.get(extractFrom).contains(extractorType) == false)
			{
				throw new IllegalArgumentException("Invalid extractor type: " + extractorType);
			}
			JsonObject extractorObject = new JsonObject();
			extractorObject.add("productVersion", "4.8.66");
			extractorObject.add("elementId", elementId);
			extractorObject.add("extractorId", newId());
			extractorObject.add("extractFrom", extractFrom);
			extractorObject.add("extractorType", extractorType);
			copyParameters(inputObject, EXTRACTOR_PARAMETERS_MAP.get(extractorType), extractorObject);
			
			// The same extractValue that executeUrl uses, so the test shows what the next
			// execution would extract from the same response.
			String value = extractValue(extractorObject, httpResponse.getHttpResponseHeader(), getResponseContentText(httpResponse));
			JsonObject reply = newReply(action, context).add("elementId", elementId).add("varName", varName);
			reply.add("found", value != null);
			reply.add("extractedValue", (value != null) ? value : "");
			if (define)
			{
				if (value == null)
				{
					throw new IllegalArgumentException("The extractor finds no value in the last HTTP response");
				}
				// The variable gets the found value at once, so following steps and previews can
				// use it without running the URL again.
				this.variablesMap.addVarExtractor(varName, extractorObject);
				this.variablesMap.setCurrentValue(varName, value);
				reply.add("extractor", extractorObject);
			}
			putReply(reply);
		}
		catch (Exception ex)
		{
			putErrorReply(action, context, ex);
		}
	}
	
	private static void copyParameters(JsonObject inputObject, String[] parameterNames, JsonObject targetObject)
	{
		// The first missing parameter throws; the caller then discards the partly filled object.
		for (String parameterName : parameterNames)
		{
			String value = inputObject.getString(parameterName, "");
			if (value.length() == 0)
			{
				throw new IllegalArgumentException("Missing " + parameterName);
			}
			targetObject.add(parameterName, value);
		}
	}
	
	public void urlSessionElementHasRecordedURL(long elementId, String context)
	{
		try
		{
			URLSessionElement urlSessionElement = (URLSessionElement) getSessionElement(elementId, AbstractSessionElement.TYPE_URL);
			// Tells whether the element holds a recorded URL.
			putReply(newReply("urlSessionElementHasRecordedURL", context).add("elementId", elementId).add("hasRecordedURL", urlSessionElement.getRecordedURL() != null));
		}
		catch (Exception ex)
		{
			putErrorReply("urlSessionElementHasRecordedURL", context, ex);
		}
	}
	
	/**
	 * Makes the last executed request and its response the recorded URL of the element.
	 */
	public void setLastHttpRequestAndResponseAsRecordedURL(long elementId, String context)
	{
		try
		{
			URLSessionElement urlSessionElement = (URLSessionElement) getSessionElement(elementId, AbstractSessionElement.TYPE_URL);
			urlSessionElement.setLastHttpRequestAndResponseAsRecordedURL();
			JsonObject reply = newReply("setLastHttpRequestAndResponseAsRecordedURL", context).add("elementId", elementId);
			// Answers with the recorded URL as it is after setting it.
			putReply(reply.add("hasRecordedURL", true).add("recordedURL", urlSessionElement.getRecordedURL().toJsonObject()));
		}
		catch (Exception ex)
		{
			putErrorReply("setLastHttpRequestAndResponseAsRecordedURL", context, ex);
		}
	}
	
	private HTTPRequest getLastHttpRequest(long elementId)
	{
		// The element must exist and be a URL element, otherwise an error answer names the id.
		URLSessionElement urlSessionElement = (URLSessionElement) getSessionElement(elementId, AbstractSessionElement.TYPE_URL);
		if (urlSessionElement.getLastHTTPRequest() == null)
		{
			throw new IllegalStateException("URL not yet executed");
		}
		return urlSessionElement.getLastHTTPRequest();
	}
	
	private HTTPResponse getLastHttpResponse(long elementId)
	{
		HTTPRequest httpRequest = getLastHttpRequest(elementId);
		// The response is null after a failed request; the error names the request's exception.
		HTTPResponse httpResponse = ((URLSessionElement) getSessionElement(elementId, AbstractSessionElement.TYPE_URL)).getLastHTTPResponse();
		if (httpResponse == null)
		{
			throw new IllegalStateException("No HTTP response received: " + httpRequest.getErrorException());
		}
		return httpResponse;
	}
	
	// =================================================================================================================
	// variables
	
	public void defineVariable(int varScope, String varName, String defaultValue, String context)
	{
		try
		{
			this.variablesMap.defineVariable(varName, varScope, defaultValue);
			putReply(newReply("defineVariable", context).add("varName", varName));
		}
		catch (Exception ex)
		{
			putErrorReply("defineVariable", context, ex);
		}
	}
	
	public void deleteVariable(String varName, String context)
	{
		// A false return is taken to mean the variable is not defined.
		if (this.variablesMap.deleteVariable(varName) == false)
		{
			putErrorReply("deleteVariable", context, "Variable not defined: " + varName);
			return;
		}
		putReply(newReply("deleteVariable", context).add("varName", varName));
	}
	
	/**
	 * Deletes all variables of a scope, except the ones of the user input fields if wanted.
	 */
	public void deleteAllVariables(int varScope, boolean excludeUserInputFields, String context)
	{
		// An invalid scope is answered as an error before anything is deleted.
		if (VariablesMap.VALID_VAR_SCOPES_SET.contains(varScope) == false)
		{
			putErrorReply("deleteAllVariables", context, "Invalid variable scope: " + varScope);
			return;
		}
		HashSet<String> excludeVarNamesSet = new HashSet<String>();
		if (excludeUserInputFields)
		{
			// The variables bound to user input fields are collected so that deleteAllVariables
			// leaves them alone.
			for (AbstractSessionElement sessionElement : this.httpSession.getSessionElementList(AbstractSessionElement.TYPE_USER_INPUT_FIELD, false))
			{
				excludeVarNamesSet.add(((UserInputFieldSessionElement) sessionElement).getUserInputField().getVariableName());
			}
		}
		int numDeletedVariables = this.variablesMap.deleteAllVariables(varScope, excludeVarNamesSet);
		putReply(newReply("deleteAllVariables", context).add("numDeletedVariables", numDeletedVariables));
	}
	
	public void modifyVariable(String varName, int varScope, String defaultValue, String currentValue, String context)
	{
		try
		{
			this.variablesMap.modifyVariable(varName, varScope, defaultValue, currentValue);
			putReply(newReply("modifyVariable", context).add("varName", varName));
		}
		catch (Exception ex)
		{
			putErrorReply("modifyVariable", context, ex);
		}
	}
	
	public void getVariableExtractor(String varName, long extractorId, String context)
	{
		JsonObject extractorObject = this.variablesMap.getVarExtractor(varName, extractorId);
		if (extractorObject == null)
		{
			putErrorReply("getVariableExtractor", context, "No extractor " + extractorId + " of variable " + varName);
			return;
		}
		putReply(newReply("getVariableExtractor", context).add("varName", varName).add("extractor", extractorObject));
	}
	
	public void deleteVariableExtractor(String varName, long extractorId, String context)
	{
		if (this.variablesMap.deleteVarExtractor(varName, extractorId) == false)
		{
			putErrorReply("deleteVariableExtractor", context, "No extractor " + extractorId + " of variable " + varName);
			return;
		}
		putReply(newReply("deleteVariableExtractor", context).add("varName", varName).add("extractorId", extractorId));
	}
	
	public void getVariableAssigner(String varName, long assignerId, String context)
	{
		JsonObject assignerObject = this.variablesMap.getVarAssigner(varName, assignerId);
		if (assignerObject == null)
		{
			putErrorReply("getVariableAssigner", context, "No assigner " + assignerId + " of variable " + varName);
			return;
		}
		putReply(newReply("getVariableAssigner", context).add("varName", varName).add("assigner", assignerObject));
	}
	
	public void deleteVariableAssigner(String varName, long assignerId, String context)
	{
		if (this.variablesMap.deleteVarAssigner(varName, assignerId) == false)
		{
			putErrorReply("deleteVariableAssigner", context, "No assigner " + assignerId + " of variable " + varName);
			return;
		}
		putReply(newReply("deleteVariableAssigner", context).add("varName", varName).add("assignerId", assignerId));
	}
	
	public void getVariablesMap(String context)
	{
		putReply(newReply("getVariablesMap", context).add("variablesMap", this.variablesMap.getJsonObject(true)));
	}
	
	/**
	 * Sets the values entered for the user input fields: "userInputFieldsArray" holds objects with
	 * "elementId" and "currentValue". All values are checked before any is set; the variable of
	 * a field gets the value at once.
	 */
	public void setUserInputFieldsCurrentValue(JsonObject inputObject)
	{
		String context = inputObject.getString("context", "");
		try
		{
			if ((inputObject.get("userInputFieldsArray") == null) || (inputObject.get("userInputFieldsArray").isArray() == false))
			{
				throw new IllegalArgumentException("Missing userInputFieldsArray");
			}
			JsonArray userInputFieldsArray = inputObject.get("userInputFieldsArray").asArray();
			// Pass 0 sets each value on a throwaway UserInputField built from the field's label,
			// variable, type and default, so an invalid value or unknown element throws before any
			// field changes; pass 1 applies the values.
			for (int pass = 0; pass < 2; pass++)
			{
				for (JsonValue jsonValue : userInputFieldsArray)
				{
					JsonObject userInputFieldObject = jsonValue.asObject();
					UserInputField userInputField = ((UserInputFieldSessionElement) getSessionElement(userInputFieldObject.getLong("elementId", -1), AbstractSessionElement.TYPE_USER_INPUT_FIELD)).getUserInputField();
					String currentValue = userInputFieldObject.getString("currentValue", "");
					if (pass == 0)
					{
						new UserInputField(userInputField.getLabel(), userInputField.getVariableName(), userInputField.getInputType(), userInputField.getDefaultValue()).setCurrentValue(currentValue);
					}
					else
					{
						userInputField.setCurrentValue(currentValue);
						// The variable gets the value at once, so the next step uses it even
						// before the field element runs.
						this.variablesMap.setCurrentValue(userInputField.getVariableName(), currentValue);
					}
				}
			}
			putReply(newReply("setUserInputFieldsCurrentValue", context).add("numUserInputFields", userInputFieldsArray.size()));
		}
		catch (Exception ex)
		{
			putErrorReply("setUserInputFieldsCurrentValue", context, ex);
		}
	}
	
	/**
	 * @return the name of the variable given as "varName", which must be defined
	 */
	private String getDefinedVariableName(JsonObject inputObject)
	{
		String varName = inputObject.getString("varName", "");
		if (VerifyBasicInput.verifyVariableName(varName) == false)
		{
			throw new IllegalArgumentException("Invalid variable name: " + varName);
		}
		// "Defined" means the variables map returns a current value for the name.
		if (this.variablesMap.getCurrentValue(varName) == null)
		{
			throw new IllegalArgumentException("Variable not defined: " + varName);
		}
		return varName;
	}
	
	// =================================================================================================================
	// cookies and search
	
	public void getCookies(String context)
	{
		putReply(newReply("getCookies", context).add("cookiesArray", this.httpClient.getCookieHandler().toJsonArray()));
	}
	
	public void deleteCookie(String domain, String path, String name, String context)
	{
		// The answer carries the full cookie list after the deletion.
		if (this.httpClient.getCookieHandler().removeCookie(domain, path, name) == false)
		{
			putErrorReply("deleteCookie", context, "Cookie not found: " + name + " (domain = " + domain + ", path = " + path + ")");
			return;
		}
		putReply(newReply("deleteCookie", context).add("cookiesArray", this.httpClient.getCookieHandler().toJsonArray()));
	}
	
	public void modifyCookie(String domain, String path, String name, String value, String context)
	{
		if (this.httpClient.getCookieHandler().modifyCookieValue(domain, path, name, value) == false)
		{
			putErrorReply("modifyCookie", context, "Cookie not found: " + name + " (domain = " + domain + ", path = " + path + ")");
			return;
		}
		putReply(newReply("modifyCookie", context).add("cookiesArray", this.httpClient.getCookieHandler().toJsonArray()));
	}
	
	/**
	 * Searches a text in the requests and responses of the executed URLs. The input carries
	 * "searchText" and "searchOptions" (see SearchTextInExecutedURLsOptions; all options if
	 * absent).
	 */
	public void searchTextInExecutedURLs(JsonObject inputObject)
	{
		String context = inputObject.getString("context", "");
		try
		{
			// Without "searchOptions" the default options object is used.
			SearchTextInExecutedURLsOptions searchOptions = new SearchTextInExecutedURLsOptions();
			if (inputObject.get("searchOptions") != null)
			{
				searchOptions = new SearchTextInExecutedURLsOptions(inputObject.get("searchOptions").asObject());
			}
			// Searches the requests and responses held by the session's elements, which resetState
			// clears.
			SearchTextInExecutedURLs searchTextInExecutedURLs = new SearchTextInExecutedURLs(this.httpSession, inputObject.getString("searchText", ""), searchOptions);
			searchTextInExecutedURLs.executeSearch();
			putReply(newReply("searchTextInExecutedURLs", context).add("searchResult", searchTextInExecutedURLs.toJsonObject()));
		}
		catch (Exception ex)
		{
			putErrorReply("searchTextInExecutedURLs", context, ex);
		}
	}
	
	// =================================================================================================================
	// helpers
	
	private HTTPClient newHttpClient()
	{
		HTTPClient newHttpClient = new HTTPClient(null, 1);
		// Registering this object makes the client call onRequestBeforeSend and
		// onResponseAfterReceive for every request.
		newHttpClient.setClientDebugger(this);
		applyUrlTimeout(newHttpClient);
		return newHttpClient;
	}
	
	private void applyUrlTimeout(HTTPClient client)
	{
		// Seconds are converted to milliseconds, e.g. 30 becomes 30000; -1 leaves the client's
		// default.
		if (this.urlTimeoutSeconds != -1)
		{
			client.setHTTPProcessingTimeout(this.urlTimeoutSeconds * 1000);
		}
	}
	
	private void stopStepThread()
	{
		Thread thread;
		// Only the read of the thread is locked; interrupting and joining happen outside stateLock
		// so the step thread can still take it.
		synchronized (this.stateLock)
		{
			thread = this.stepThread;
		}
		if ((thread != null) && thread.isAlive())
		{
			thread.interrupt();
			try
			{
				// Waits at most 10000 ms; a thread that does not end by then keeps running.
				thread.join(10000);
			}
			catch (InterruptedException ie)
			{
				// Restores the interrupt flag of the calling thread when the wait itself was
				// interrupted.
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * Called with the state lock held and no step running (or by the step itself).
	 */
	private void resetState()
	{
		// Aborting the old client also ends a send the step thread may be blocked in; the new
		// client gets this debugger and the URL timeout.
		this.httpClient.closeAbort();
		this.httpClient = newHttpClient();
		// A request held back by the old client can no longer be resumed.
		this.suspendedHttpRequestId = -1;
		synchronized (this.inputFileStateMap)
		{
			this.inputFileStateMap.clear();
		}
		clearSessionLoopState();
		this.variablesMap.resetCurrentValues(false);
		// Clears the last request and response of every URL element, so the get calls report "URL
		// not yet executed" again.
		for (AbstractSessionElement sessionElement : this.httpSession.getSessionElementList(AbstractSessionElement.TYPE_URL, false))
		{
			((URLSessionElement) sessionElement).setLastHTTPRequest(null);
			((URLSessionElement) sessionElement).setLastHTTPResponse(null);
		}
		this.nextElementIndex = 0;
		this.sessionLoop = 1;
		this.sessionEnded = false;
		this.stepRunning = false;
		// Blocks further steps until debuggerProcessorResetConfirmed is called.
		this.resetPending = true;
	}
	
	/**
	 * A new session loop of the same simulated user: new cookies and connections, the variables
	 * of scope user session start again with their default values.
	 */
	private void startNewSessionLoop()
	{
		this.sessionLoop++;
		this.nextElementIndex = 0;
		this.sessionEnded = false;
		// Cookies are cleared by clearSession, and the client's key managers are removed together
		// with the certificates map cleared below; input file positions stay.
		this.httpClient.clearSession();
		this.httpClient.removeAllClientAuthKeyManagers();
		clearSessionLoopState();
		this.variablesMap.resetCurrentValues(true);
	}
	
	private void clearSessionLoopState()
	{
		// Jump counters, scoped header fields and certificates belong to one loop.
		this.jumpCounterMap.clear();
		synchronized (this.requestHeaderFieldsMap)
		{
			this.requestHeaderFieldsMap.clear();
		}
		synchronized (this.clientCertificatesMap)
		{
			this.clientCertificatesMap.clear();
		}
	}
	
	/**
	 * @return the index of the first active element at or after fromIndex, or -1
	 */
	private int getNextActiveElementIndex(int fromIndex)
	{
		// A fromIndex at or past the element count gives -1 at once.
		for (int index = fromIndex; index < this.httpSession.getNumberOfSessionElements(); index++)
		{
			if (this.httpSession.getSessionElementByIndex(index).isElementInactive() == false)
			{
				return index;
			}
		}
		return -1;
	}
	
	private void addDebuggerState(JsonObject reply)
	{
		// After the end of a loop the next element is reported as -1, although the next step will
		// start a new loop at the first active element.
		int nextActiveElementIndex = this.sessionEnded ? -1 : getNextActiveElementIndex(this.nextElementIndex);
		reply.add("sessionLoop", this.sessionLoop);
		reply.add("nextElementIndex", nextActiveElementIndex);
		reply.add("nextElementId", (nextActiveElementIndex == -1) ? -1 : this.httpSession.getSessionElementByIndex(nextActiveElementIndex).getElementId());
		reply.add("sessionEnded", this.sessionEnded);
		reply.add("resetPending", this.resetPending);
	}
	
	private AbstractSessionElement getSessionElement(long elementId, int elementType)
	{
		AbstractSessionElement sessionElement = this.httpSession.getSessionElement(elementId);
		// A missing element and an element of another type give the same error, which the public
		// calls turn into an error answer.
		if ((sessionElement == null) || (sessionElement.getElementType() != elementType))
		{
			throw new IllegalArgumentException("No " + AbstractSessionElement.elementTypeToString(elementType) + " session element with id " + elementId);
		}
		return sessionElement;
	}
	
	private File getResourceFile(long projectId, long testplanId, String fileName)
	{
		// Resolves the file name inside the testplan directory given by DebuggerUserDirAndFileLib.
		return new File(DebuggerUserDirAndFileLib.getTestplanDirectoryById(this.userHttpSessionDebuggerTopDirectory, projectId, testplanId), fileName);
	}
	
	/**
	 * Notes in the elements whether their uploaded resource files exist.
	 */
	private void verifyResourceFiles()
	{
		for (AbstractSessionElement sessionElement : this.httpSession.getSessionElementList(AbstractSessionElement.TYPE_INPUT_FILE, false))
		{
			InputFileSessionElement inputFileSessionElement = (InputFileSessionElement) sessionElement;
			inputFileSessionElement.setTransientFileExists(getResourceFile(inputFileSessionElement.getProjectId(), inputFileSessionElement.getTestplanId(), inputFileSessionElement.getFileName()).exists());
		}
		for (AbstractSessionElement sessionElement : this.httpSession.getSessionElementList(AbstractSessionElement.TYPE_CLIENT_CERTIFICATE, false))
		{
			ClientCertificateSessionElement clientCertificateSessionElement = (ClientCertificateSessionElement) sessionElement;
			// Only certificates stored as files are checked; certificates from input files have no
			// file of their own.
			if (clientCertificateSessionElement.getCertSource() == ClientCertificateSessionElement.CERT_SOURCE_DIRECT_FILE)
			{
				clientCertificateSessionElement.setTransientDirectCertFileExists(getResourceFile(clientCertificateSessionElement.getDirectProjectId(), clientCertificateSessionElement.getDirectTestplanId(), clientCertificateSessionElement.getDirectCertFileName()).exists());
			}
		}
		for (AbstractSessionElement sessionElement : this.httpSession.getSessionElementList(AbstractSessionElement.TYPE_PLUGIN, false))
		{
			PluginSessionElement pluginSessionElement = (PluginSessionElement) sessionElement;
			pluginSessionElement.setTransientPluginFileExists(getResourceFile(pluginSessionElement.getPluginFileProjectId(), pluginSessionElement.getPluginFileTestplanId(), pluginSessionElement.getPluginFileName()).exists());
		}
		for (AbstractSessionElement sessionElement : this.httpSession.getSessionElementList(AbstractSessionElement.TYPE_URL, false))
		{
			URLSessionElement urlSessionElement = (URLSessionElement) sessionElement;
			if (urlSessionElement.getRequestContentSource() == URLSessionElement.REQUEST_CONTENT_SOURCE_FROM_FILE)
			{
				urlSessionElement.setTransientRequestContentFileExists(urlSessionElement.isRequestContentFromFileExists(this.userHttpSessionDebuggerTopDirectory));
			}
			for (URLSessionElementPlugin urlSessionElementPlugin : urlSessionElement.getUrlSessionElementPluginList())
			{
				urlSessionElementPlugin.setTransientPluginFileExists(getResourceFile(urlSessionElementPlugin.getPluginFileProjectId(), urlSessionElementPlugin.getPluginFileTestplanId(), urlSessionElementPlugin.getPluginFileName()).exists());
			}
		}
	}
	
	/**
	 * The element with its transient data.
	 */
	private static JsonObject sessionElementToJsonObject(AbstractSessionElement sessionElement)
	{
		// The listed element types answer with their transient data; all others fall back to their
		// plain JSON form.
		switch (sessionElement.getElementType())
		{
		case AbstractSessionElement.TYPE_INPUT_FILE:
			return ((InputFileSessionElement) sessionElement).toJsonObject(true);
		case AbstractSessionElement.TYPE_CLIENT_CERTIFICATE:
			return ((ClientCertificateSessionElement) sessionElement).toJsonObject(true);
		case AbstractSessionElement.TYPE_GENERAL_REQUEST_HEADER_FIELD:
			return ((GeneralRequestHeaderFieldSessionElement) sessionElement).toJsonObject(true);
		case AbstractSessionElement.TYPE_USER_INPUT_FIELD:
			return ((UserInputFieldSessionElement) sessionElement).toJsonObject(true);
		case AbstractSessionElement.TYPE_URL:
			return ((URLSessionElement) sessionElement).toJsonObject(true, true);
		case AbstractSessionElement.TYPE_COOKIE_MODIFIER:
			return ((CookieModifierSessionElement) sessionElement).toJsonObject(true);
		case AbstractSessionElement.TYPE_PLUGIN:
			return ((PluginSessionElement) sessionElement).toJsonObject(true);
		case AbstractSessionElement.TYPE_OUTBOUND_IP_ADDRESS:
			return ((OutboundIpAddressSessionElement) sessionElement).toJsonObject(true);
		case AbstractSessionElement.TYPE_CONDITIONAL_JUMP:
			return ((ConditionalJumpSessionElement) sessionElement).toJsonObject(true);
		case AbstractSessionElement.TYPE_OUTPUT_FILE:
			return ((OutputFileSessionElement) sessionElement).toJsonObject(true, true);
		}
		return sessionElement.toJsonObject();
	}
	
	private static long newId()
	{
		// The absolute value of a random int plus nanoTime modulo 1000, which lies between -999
		// and 999 since nanoTime may be negative.
		return Math.abs(idGenerator.nextInt()) + (System.nanoTime() % 1000);
	}
	
	private static void stepFailed(JsonObject stepResult, String errorText)
	{
		// set replaces the existing "stepFailed" member; the error text is added as a new member.
		stepResult.set("stepFailed", true);
		stepResult.add("stepErrorText", errorText);
	}
	
	private JsonObject addVariablesMap(JsonObject reply, boolean includeVariablesMap)
	{
		// The full variables map is added only on request, since it can be large.
		if (includeVariablesMap)
		{
			reply.add("variablesMap", this.variablesMap.getJsonObject(true));
		}
		return reply;
	}
	
	/**
	 * "isError" is added later by putReply or putErrorReply, so every answer carries it once.
	 */
	private static JsonObject newReply(String action, String context)
	{
		JsonObject reply = new JsonObject();
		reply.add("action", action);
		reply.add("context", context);
		return reply;
	}
	
	private void putReply(JsonObject reply)
	{
		reply.add("isError", false);
		// If the deque was created with a capacity and is full, offerFirst returns false and the
		// answer is lost without notice.
		this.outputQueue.offerFirst(reply);
	}
	
	private void putErrorReply(String action, String context, Exception ex)
	{
		// An exception without a message is reported by its toString.
		putErrorReply(action, context, (ex.getMessage() != null) ? ex.getMessage() : ex.toString());
	}
	
	private void putErrorReply(String action, String context, String errorText)
	{
		// Every error answer is logged first, with the user id and the action name.
		this.log.message(4, getClass().getSimpleName() + ": User Id = " + this.userId + ", " + action + " failed: " + errorText);
		JsonObject reply = newReply(action, context);
		reply.add("isError", true);
		reply.add("genericErrorText", errorText);
		this.outputQueue.offerFirst(reply);
	}
}
