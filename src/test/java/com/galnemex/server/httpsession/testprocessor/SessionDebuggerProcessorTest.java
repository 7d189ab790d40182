/*
 * Drives SessionDebuggerProcessor one step at a time against an in-process JDK HttpServer on the
 * loopback address, which gets a new port for each test. Every processor call answers
 * asynchronously by adding a JsonObject to the shared deque. The helpers next, ok and error take
 * the newest answer with pollLast and check its action and its isError flag. Each test must call
 * startDebugger first: it starts the server, fills the URL placeholders with the port that is now
 * known, builds the HttpSession, writes the input file and creates the processor. stop closes both
 * after every test, and the server's loginCounter shapes the cookie and token values that the
 * assertions expect.
 */
package com.galnemex.server.httpsession.testprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrora.qahttpd.HTTPdPrintWriterLogAdapter;
import com.galnemex.server.httpsession.HttpSession;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The HTTP session debugger, called as HttpSessionDebuggerRemoteProcesslet calls it, against a
 * local web server: /login sets a cookie and answers a token in JSON and in a header, /item and
 * /order echo what they received, /final answers "done".
 */
public class SessionDebuggerProcessorTest {

	/**
	 * Gives each test its own directory, which is deleted afterwards, so files such as orders.csv
	 * never carry over from one test to another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private int port;
	private File debuggerTopDir;
	private HttpSession httpSession;
	private SessionDebuggerProcessor processor;
	/**
	 * The processor's only answer channel, passed in its constructor; each call in these tests is
	 * expected to add one answer.
	 */
	private final LinkedBlockingDeque<JsonObject> queue = new LinkedBlockingDeque<>();
	/**
	 * Changed on the server's thread by the /login handler and read by the tests only after an
	 * answer has arrived; JUnit 4 creates a new instance for each test method, so it starts at 0
	 * every time.
	 */
	private int loginCounter = 0;

	/** input file, user input field, header field, basic authentication, an inactive delay, four URLs and an output file */
	private static final String SHOP_SESSION = """
		{"elementType":2,"elementId":201,"projectId":5,"testplanId":6,"fileName":"users.csv","tokenDelimiter":";","commentTag":"#",
		 "cyclicRead":true,"tokenVariableNamesArray":["user","pass"]},
		{"elementType":7,"elementId":202,"label":"Quantity","variableName":"qty","inputType":"integer","defaultValue":"3"},
		{"elementType":6,"elementId":203,"headerFieldName":"X-Trace","applyForHosts":"127.0.0.1","applyForPorts":"*","valueSourceType":1,"directValue":"t1"},
		{"elementType":3,"elementId":204,"applyForHosts":"*","applyForPorts":"*","sourceType":1,"authB64":"YW5uYTpwdw=="},
		{"elementType":5,"elementId":205,"elementInactive":true,"title":"never","delayTimeMillis":600000},
		%URL210%, %URL211%, %URL212%,
		{"elementType":50,"elementId":250,"fileName":"orders.csv","tokenDelimiter":","},
		%URL213%
		""";
	/**
	 * user and qty both assign to output element 250, and the line "anna,3" checked later shows
	 * user written first and qty second. A variable of scope 1 goes back to its default value when
	 * a new session loop starts, as the variables test shows for token.
	 */
	private static final String SHOP_VARIABLES = """
		{"varName":"user","varScope":1,"defaultValue":"","varExtractorsArray":[],"varAssignersArray":[
		  {"elementId":250,"assignToType":3,"assignerType":30,"assignerId":9001}]},
		{"varName":"pass","varScope":1,"defaultValue":"","varAssignersArray":[],"varExtractorsArray":[]},
		{"varName":"qty","varScope":2,"defaultValue":"3","varExtractorsArray":[],"varAssignersArray":[
		  {"elementId":250,"assignToType":3,"assignerType":30,"assignerId":9002}]}
		""";

	// =================================================================================================================

	private void startServer() throws IOException {
		// Port 0 lets the operating system choose a free port, and binding to loopback keeps the
		// server local; a backlog of 0 selects the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Read after binding, because url() embeds this port in every URL element.
		port = server.getAddress().getPort();
		// Every call increments the counter and uses it in all three values, so the first login
		// yields SID=s1, HT-1 and T-1, and the second yields s2, HT-2 and T-2. Content-Type is set
		// here so that reply does not add text/plain.
		server.createContext("/login", x -> {
			loginCounter++;
			x.getResponseHeaders().add("Set-Cookie", "SID=s" + loginCounter + "; Path=/");
			x.getResponseHeaders().add("X-Session-Token", "HT-" + loginCounter);
			x.getResponseHeaders().add("Content-Type", "application/json");
			reply(x, 200, "{\"user\":\"anna\",\"token\":\"T-" + loginCounter + "\",\"items\":[{\"id\":41},{\"id\":42}]}");
		});
		// Echoes the raw query and four request headers; getFirst gives null for a header that was
		// not sent, so the text then shows "null".
		server.createContext("/item", x -> reply(x, 200, "item query=" + x.getRequestURI().getRawQuery() + " cookie=" + x.getRequestHeaders().getFirst("Cookie")
				+ " x-token=" + x.getRequestHeaders().getFirst("X-Token") + " x-trace=" + x.getRequestHeaders().getFirst("X-Trace")
				+ " auth=" + x.getRequestHeaders().getFirst("Authorization")));
		// Answers 201 only if the body contains "qty=", otherwise 400; element 212 accepts only
		// 201, so a body the debugger fails to send makes that step fail.
		server.createContext("/order", x -> {
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply(x, body.contains("qty=") ? 201 : 400, "order body=" + body);
		});
		// "done" is the text that element 213 checks in verifyContentText1.
		server.createContext("/final", x -> reply(x, 200, "done"));
		// Started only after every context is registered, so the first request can reach each
		// path.
		server.start();
	}

	private static void reply(HttpExchange x, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		// A handler that already set a Content-Type, as /login does, keeps its own.
		if (!x.getResponseHeaders().containsKey("Content-Type")) {
			x.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
		}
		// The fixed length must be sent before the body is written; close then ends the exchange.
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	/**
	 * Builds one URL element as JSON text. An empty content gives an empty content type; otherwise
	 * the body is form-encoded and carried as Base64. Only /item paths get the static header
	 * X-Token: HT-0. validStatus becomes the only accepted status, and errorAction 5 is reported
	 * as "Report Error, Abort Session", as the failing-URL test shows. Example: url(212, "POST",
	 * "/order", "qty=3&user=nobody", 201, "") yields a POST with form content type and the Base64
	 * of that body.
	 */
	private String url(long elementId, String method, String path, String content, int validStatus, String verifyText) {
		return "{\"elementType\":10,\"elementId\":" + elementId + ",\"httpRequestMethod\":\"" + method + "\",\"url\":\"http://127.0.0.1:" + port + path + "\""
				+ ",\"requestContentType\":\"" + (content.isEmpty() ? "" : "application/x-www-form-urlencoded") + "\""
				+ ",\"requestContentB64\":\"" + Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)) + "\""
				+ ",\"additionalRequestHeaderFields\":" + (path.startsWith("/item") ? "[{\"name\":\"X-Token\",\"value\":\"HT-0\"}]" : "[]")
				+ ",\"validHttpStatusCodes\":[" + validStatus + "],\"validResponseContentTypes\":[],\"verifyContentText1\":\"" + verifyText + "\",\"errorAction\":5}";
	}

	/** Starts the server and the debugger as setHttpSession and debuggerSetResourceFilesArray do. */
	private void startDebugger(String elements, String variables) throws Exception {
		// Must come first, since url() needs the port.
		startServer();
		// The /item URL starts with token=T-0 and the order body with user=nobody, so any assigner
		// defined later can be seen replacing these values.
		elements = elements.replace("%URL210%", url(210, "GET", "/login", "", 200, ""))
				.replace("%URL211%", url(211, "GET", "/item?id=41&token=T-0", "", 200, ""))
				.replace("%URL212%", url(212, "POST", "/order", "qty=3&user=nobody", 201, ""))
				.replace("%URL213%", url(213, "GET", "/final", "", 200, "done"));
		httpSession = new HttpSession(Json.parse("{\"magicPattern\":\"HttpSession\",\"productVersion\":\"4.8.66\",\"sessionName\":\"Shop\",\"sessionElementsArray\":["
				+ elements + "],\"variablesMap\":{\"variablesArray\":[" + variables + "]}}").asObject());
		// The 5 and 6 match projectId and testplanId of element 201 and the directory lookup
		// below, which is where the debugger finds users.csv.
		httpSession.setTransientContext(5, "P", 6, "T", "HttpSession_Shop.json");
		debuggerTopDir = tmp.newFolder("HttpSessionDebugger");
		// The directory may not exist yet in the fresh temporary folder, so it is created before
		// the file is written.
		File testplanDir = DebuggerUserDirAndFileLib.getTestplanDirectoryById(debuggerTopDir, 5, 6);
		testplanDir.mkdirs();
		// The first line starts with the comment tag "#"; the two lines that follow, split on ";",
		// give anna/secret1 on the first read and bert/secret2 on the second.
		Files.writeString(new File(testplanDir, "users.csv").toPath(), "# user;password\nanna;secret1\nbert;secret2\n");
		HTTPdPrintWriterLogAdapter log = new HTTPdPrintWriterLogAdapter(new PrintWriter(System.out), true);
		log.setLogLevel(8);
		// The processor gets the same HttpSession object, which is why currentValue can read
		// variable changes directly from it.
		processor = new SessionDebuggerProcessor(1, log, debuggerTopDir, httpSession, queue);
	}

	@After
	public void stop() {
		if (processor != null) {
			processor.close();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	/** The next answer, which must be of the given action; the processlet takes them with takeLast. */
	private JsonObject next(String action) throws InterruptedException {
		// Takes the newest answer and waits up to 20 s; a null result means the processor never
		// answered, and the assertion names the action that was expected.
		JsonObject reply = queue.pollLast(20, TimeUnit.SECONDS);
		assertNotNull("no answer for " + action, reply);
		assertEquals(reply.toString(), action, reply.getString("action", ""));
		return reply;
	}

	private JsonObject ok(String action) throws InterruptedException {
		JsonObject reply = next(action);
		// The default of true makes an answer without isError fail the check.
		assertFalse(reply.toString(), reply.getBoolean("isError", true));
		return reply;
	}

	private String error(String action) throws InterruptedException {
		JsonObject reply = next(action);
		// The default of false makes an answer without isError fail; the error text is returned so
		// the caller can compare it.
		assertTrue(reply.toString(), reply.getBoolean("isError", false));
		return reply.getString("genericErrorText", "");
	}

	/**
	 * Runs exactly one step and checks which element it executed; the default of -2 makes a
	 * missing elementId fail.
	 */
	private JsonObject step(long expectedElementId) throws InterruptedException {
		processor.executeNextStep();
		JsonObject reply = ok("executeNextStep");
		assertEquals(reply.toString(), expectedElementId, reply.getLong("elementId", -2));
		return reply;
	}

	private JsonObject stepResult(long expectedElementId, boolean expectFailed) throws InterruptedException {
		JsonObject stepResult = step(expectedElementId).get("stepResult").asObject();
		// The default is the opposite of the expected value, so a missing stepFailed flag fails
		// the check either way.
		assertEquals(stepResult.toString(), expectFailed, stepResult.getBoolean("stepFailed", !expectFailed));
		return stepResult;
	}

	private String currentValue(String varName) {
		// Reads the session's variables directly, not through the processor, so no answer is added
		// to the queue.
		return httpSession.getVariablesMap().getCurrentValue(varName);
	}

	private String receivedContent(long elementId) throws InterruptedException {
		// The context "c" is only passed through; the body arrives as Base64 and is decoded as
		// UTF-8.
		processor.getReceivedHttpResponseContentB64(elementId, "c");
		return new String(Base64.getDecoder().decode(ok("getReceivedHttpResponseContentB64").getString("httpResponseContentB64", "")), StandardCharsets.UTF_8);
	}

	private static JsonObject input(String json) {
		return Json.parse(json).asObject();
	}

	// =================================================================================================================

	@Test
	public void stepsThroughTheSessionLoopsResetsAndCloses() throws Exception {
		startDebugger(SHOP_SESSION, SHOP_VARIABLES);

		// The first step reads the first data line after the comment line, so user is anna and
		// pass is secret1.
		JsonObject inputFile = stepResult(201, false).get("inputFileContext").asObject();
		assertEquals("anna", inputFile.get("tokensArray").asArray().get(0).asObject().getString("value", ""));
		assertEquals("secret1", currentValue("pass"));
		stepResult(202, false);
		assertEquals("t1", stepResult(203, false).getString("headerFieldValue", ""));
		stepResult(204, false);
		// the inactive delay is skipped
		assertEquals(200, stepResult(210, false).getInt("httpStatusCode", -1));
		assertEquals(200, stepResult(211, false).getInt("httpStatusCode", -1));
		assertEquals("item query=id=41&token=T-0 cookie=SID=s1 x-token=HT-0 x-trace=t1 auth=Basic YW5uYTpwdw==", receivedContent(211));
		assertEquals(201, stepResult(212, false).getInt("httpStatusCode", -1));
		// anna comes from the input file and 3 from the default value of user input field 202.
		assertEquals("anna,3", stepResult(250, false).getString("writtenLine", ""));
		// The last element ends the session, and nextElementIndex -1 tells that no element
		// follows.
		JsonObject last = step(213);
		assertFalse(last.get("stepResult").asObject().getBoolean("stepFailed", true));
		assertTrue(last.getBoolean("sessionEnded", false));
		assertEquals(-1, last.getInt("nextElementIndex", 0));

		// the next step starts the second loop with the next line of the input file and new cookies
		JsonObject loop2 = step(201);
		// The loop count is 2, and the input file advances to its second line.
		assertEquals(2, loop2.getInt("sessionLoop", -1));
		assertEquals("bert", currentValue("user"));
		stepResult(202, false);
		stepResult(203, false);
		stepResult(204, false);
		stepResult(210, false);
		stepResult(211, false);
		// The trailing space shows that SID=s2, from the second login, is the whole Cookie header
		// and no cookie from the first loop remains.
		assertTrue(receivedContent(211).contains("cookie=SID=s2 "));

		// reset: everything from the start, steps wait for the confirmation
		processor.reset();
		// The answer reports the pending reset and element 201 as next, and user is already back
		// at its empty default.
		JsonObject reset = ok("resetDebugger");
		assertTrue(reset.getBoolean("resetPending", false));
		assertEquals(201, reset.getLong("nextElementId", -1));
		assertEquals("", currentValue("user"));
		// Until the reset is confirmed, steps are refused and the data of URLs sent before the
		// reset is gone.
		processor.executeNextStep();
		assertEquals("The reset of the debugger is not yet confirmed", error("executeNextStep"));
		processor.getSentUrl(210, false, "c");
		assertEquals("URL not yet executed", error("getSentUrl"));
		processor.debuggerProcessorResetConfirmed();
		assertFalse(ok("debuggerProcessorResetConfirmed").getBoolean("resetPending", true));
		// After the confirmation the loop count starts at 1 again and the input file again yields
		// anna first.
		assertEquals(1, step(201).getInt("sessionLoop", -1));
		assertEquals("anna", currentValue("user"));

		// Closed here and set to null so that stop does not close it a second time.
		processor.close();
		processor = null;
	}

	@Test
	public void answersTheSentAndReceivedDataOfAStep() throws Exception {
		startDebugger(SHOP_SESSION, SHOP_VARIABLES);
		// Runs everything up to the order URL so that the sent and received data of 210, 211 and
		// 212 can be queried.
		for (long elementId : new long[] { 201, 202, 203, 204, 210, 211, 212 }) {
			stepResult(elementId, false);
		}
		// With the second argument true, the answer checked here carries a variablesMap; the
		// context "u" comes back unchanged.
		processor.getSentUrl(211, true, "u");
		JsonObject sentUrl = ok("getSentUrl");
		assertEquals("u", sentUrl.getString("context", ""));
		assertEquals("http://127.0.0.1:" + port + "/item?id=41&token=T-0", sentUrl.getString("sentUrl", ""));
		assertNotNull(sentUrl.get("variablesMap"));

		processor.getSentHttpRequestHeader(212, false, "h");
		String header = ok("getSentHttpRequestHeader").getString("httpRequestHeader", "");
		// The header is in request-line form with CRLF endings and includes the login cookie and
		// the form content type of element 212.
		assertTrue(header, header.startsWith("POST /order HTTP/1.1\r\n"));
		assertTrue(header, header.contains("Cookie: SID=s1\r\n") && header.contains("Content-Type: application/x-www-form-urlencoded\r\n"));

		processor.getSentHttpRequestContentB64(212, false, "b");
		assertEquals("qty=3&user=nobody", new String(Base64.getDecoder().decode(ok("getSentHttpRequestContentB64").getString("httpRequestContentB64", "")), StandardCharsets.UTF_8));

		processor.getReceivedHttpResponseHeader(210, "r");
		String responseHeader = ok("getReceivedHttpResponseHeader").getString("httpResponseHeader", "");
		// The response header is given in status-line form and includes the Set-Cookie value of
		// the first login.
		assertTrue(responseHeader, responseHeader.startsWith("HTTP/1.1 200 OK\r\n") && responseHeader.contains("SID=s1"));
		assertEquals("{\"user\":\"anna\",\"token\":\"T-1\",\"items\":[{\"id\":41},{\"id\":42}]}", receivedContent(210));

		// 212 has no recorded URL at first; after its last request and response are recorded as
		// one, the same question answers true.
		processor.urlSessionElementHasRecordedURL(212, "r1");
		assertFalse(ok("urlSessionElementHasRecordedURL").getBoolean("hasRecordedURL", true));
		processor.setLastHttpRequestAndResponseAsRecordedURL(212, "r2");
		assertEquals("POST", ok("setLastHttpRequestAndResponseAsRecordedURL").get("recordedURL").asObject().get("recordedHTTPRequest").asObject().getString("httpRequestMethod", ""));
		processor.urlSessionElementHasRecordedURL(212, "r3");
		assertTrue(ok("urlSessionElementHasRecordedURL").getBoolean("hasRecordedURL", false));
	}

	@Test
	public void definesVariablesAssignersAndExtractorsUsedByTheNextUrls() throws Exception {
		startDebugger(SHOP_SESSION, SHOP_VARIABLES);
		for (long elementId : new long[] { 201, 202, 203, 204, 210 }) {
			stepResult(elementId, false);
		}
		// token gets scope 1 and htoken scope 2; the later loop shows token going back to "none"
		// while htoken's scope 2 is what deleteAllVariables(2, ...) matches.
		processor.defineVariable(1, "token", "none", "v");
		ok("defineVariable");
		processor.defineVariable(2, "htoken", "none", "v");
		ok("defineVariable");

		// extractors: tested, then defined; the variable gets the value at once
		processor.testHttpResponseContentExtractVar(input("{\"elementId\":210,\"varName\":\"token\",\"extractorType\":4,\"jsonQuery\":\"token\",\"context\":\"e\"}"));
		// A test reports the value T-1 taken from the login JSON by jsonQuery but leaves the
		// variable at "none"; only defining the extractor sets it.
		JsonObject tested = ok("testHttpResponseContentExtractVar");
		assertEquals("T-1", tested.getString("extractedValue", ""));
		assertEquals("none", currentValue("token"));
		processor.defineHttpResponseContentVarExtractor(input("{\"elementId\":210,\"varName\":\"token\",\"extractorType\":4,\"jsonQuery\":\"token\"}"));
		long extractorId = ok("defineHttpResponseContentVarExtractor").get("extractor").asObject().getLong("extractorId", -1);
		assertEquals("T-1", currentValue("token"));
		processor.testHttpResponseHeaderExtractVar(input("{\"elementId\":210,\"varName\":\"htoken\",\"extractorType\":3,\"headerFieldName\":\"X-Session-Token\"}"));
		assertEquals("HT-1", ok("testHttpResponseHeaderExtractVar").getString("extractedValue", ""));
		// The Java text becomes the JSON string "\\S+", which parses to the regex \S+, so group 1
		// captures HT-1 from the recorded response header.
		processor.defineHttpResponseHeaderVarExtractor(input("{\"elementId\":210,\"varName\":\"htoken\",\"extractorType\":2,\"regex\":\"X-[Ss]ession-[Tt]oken: (\\\\S+)\"}"));
		assertEquals("HT-1", ok("defineHttpResponseHeaderVarExtractor").getString("extractedValue", ""));

		// assigners: URL query parameter, request header field, form parameter of the content
		processor.testHttpRequestUrlAssignVar(input("{\"elementId\":211,\"varName\":\"token\",\"assignerType\":14,\"parameterName\":\"token\"}"));
		// Type 14 replaces the value of query parameter token, so T-0 becomes T-1 in exactly one
		// place.
		JsonObject urlTest = ok("testHttpRequestUrlAssignVar");
		assertEquals("http://127.0.0.1:" + port + "/item?id=41&token=T-1", urlTest.getString("resultText", ""));
		assertEquals(1, urlTest.getInt("numReplaces", -1));
		processor.defineHttpRequestUrlVarAssigner(input("{\"elementId\":211,\"varName\":\"token\",\"assignerType\":14,\"parameterName\":\"token\"}"));
		// Kept to fetch and delete this assigner later in the test.
		long assignerId = ok("defineHttpRequestUrlVarAssigner").get("assigner").asObject().getLong("assignerId", -1);
		processor.testHttpRequestHeaderAssignVar(input("{\"elementId\":211,\"varName\":\"htoken\",\"assignerType\":5,\"headerFieldName\":\"X-Token\"}"));
		// Type 5 replaces the value of header field X-Token, so HT-0 becomes HT-1.
		assertTrue(ok("testHttpRequestHeaderAssignVar").getString("resultText", "").contains("X-Token: HT-1\r\n"));
		processor.defineHttpRequestHeaderVarAssigner(input("{\"elementId\":211,\"varName\":\"htoken\",\"assignerType\":5,\"headerFieldName\":\"X-Token\"}"));
		ok("defineHttpRequestHeaderVarAssigner");
		processor.testHttpRequestContentAssignVar(input("{\"elementId\":212,\"varName\":\"user\",\"assignerType\":7,\"parameterName\":\"user\"}"));
		// Type 7 replaces form parameter user in the content, so nobody becomes anna.
		assertEquals("qty=3&user=anna", ok("testHttpRequestContentAssignVar").getString("resultText", ""));
		processor.defineHttpRequestContentVarAssigner(input("{\"elementId\":212,\"varName\":\"user\",\"assignerType\":7,\"parameterName\":\"user\"}"));
		ok("defineHttpRequestContentVarAssigner");

		// a value changed by hand goes into the next URL as well
		processor.modifyVariable("htoken", 2, "none", "HT-manual", "m");
		// Element 210 is not executed again before 211, so no extractor overwrites this manual
		// value.
		ok("modifyVariable");
		stepResult(211, false);
		// The query gets T-1 from the URL assigner, while X-Token gets the manual value because
		// the header assigner reads the variable at send time.
		assertTrue(receivedContent(211), receivedContent(211).startsWith("item query=id=41&token=T-1 cookie=SID=s1 x-token=HT-manual "));
		stepResult(212, false);
		assertEquals("order body=qty=3&user=anna", receivedContent(212));

		stepResult(250, false);
		stepResult(213, false);
		// Executing 213 ends the first loop, so element 201 starts the second.
		stepResult(201, false);
		// The value 7 takes effect when element 202 is executed, and it then sets qty.
		processor.setUserInputFieldsCurrentValue(input("{\"userInputFieldsArray\":[{\"elementId\":202,\"currentValue\":\"7\"}],\"context\":\"i\"}"));
		ok("setUserInputFieldsCurrentValue");
		stepResult(202, false);
		assertEquals("7", currentValue("qty"));
		// the session loop starts the user session variables again with their default values
		assertEquals("none", currentValue("token"));

		processor.getVariableAssigner("token", assignerId, "g");
		assertEquals(14, ok("getVariableAssigner").get("assigner").asObject().getInt("assignerType", -1));
		processor.getVariableExtractor("token", extractorId, "g");
		assertEquals("token", ok("getVariableExtractor").get("extractor").asObject().getString("jsonQuery", ""));
		processor.deleteVariableAssigner("token", assignerId, "d");
		ok("deleteVariableAssigner");
		processor.deleteVariableExtractor("token", extractorId, "d");
		ok("deleteVariableExtractor");
		processor.getVariableAssigner("token", assignerId, "g");
		// Once deleted, the assigner can no longer be found, so the same request now answers with
		// an error.
		error("getVariableAssigner");

		processor.deleteVariable("token", "d");
		ok("deleteVariable");
		processor.deleteAllVariables(2, true, "d");
		assertEquals(1, ok("deleteAllVariables").getInt("numDeletedVariables", -1));	// htoken, not qty
		processor.getVariablesMap("g");
		// user, pass and qty remain after token and htoken are deleted.
		assertEquals(3, ok("getVariablesMap").get("variablesMap").asObject().get("variablesArray").asArray().size());
	}

	@Test
	public void handlesCookiesInputAndOutputFilesAndSearch() throws Exception {
		startDebugger(SHOP_SESSION, SHOP_VARIABLES);
		// Stops after the login, so the cookie jar holds exactly SID=s1.
		for (long elementId : new long[] { 201, 202, 203, 204, 210 }) {
			stepResult(elementId, false);
		}
		processor.getCookies("k");
		JsonObject cookie = ok("getCookies").get("cookiesArray").asArray().get(0).asObject();
		assertEquals("SID", cookie.getString("name", ""));
		assertEquals("s1", cookie.getString("value", ""));
		// The cookie is matched by domain, path and name, and the changed value is what the next
		// URL sends.
		processor.modifyCookie("127.0.0.1", "/", "SID", "changed", "k");
		ok("modifyCookie");
		stepResult(211, false);
		assertTrue(receivedContent(211).contains("cookie=SID=changed "));
		processor.deleteCookie("127.0.0.1", "/", "SID", "k");
		// The answer lists the remaining cookies, none here; deleting the same cookie again
		// answers with an error because it no longer exists.
		assertEquals(0, ok("deleteCookie").get("cookiesArray").asArray().size());
		processor.deleteCookie("127.0.0.1", "/", "SID", "k");
		error("deleteCookie");

		// Forcing a read takes the next data line, so after anna and bert two lines have been read
		// and user becomes bert.
		processor.forceInputFileGetNextLineManually(201);
		JsonObject inputFile = ok("forceInputFileGetNextLineManually").get("inputFileContext").asObject();
		assertEquals(2, inputFile.getInt("numReadLines", -1));
		assertEquals("bert", currentValue("user"));
		processor.getInputFileContext(201, "f");
		assertTrue(ok("getInputFileContext").get("inputFileContext").asObject().getBoolean("fileExists", false));

		// The next line is built from current values: bert from the forced read and qty 3.
		processor.getOutputFileContext(250, "o");
		assertEquals("bert,3", ok("getOutputFileContext").get("outputFileContext").asObject().getString("nextLine", ""));
		processor.forceOutputFileWriteNextLineManually(250, "o");
		assertEquals(1, ok("forceOutputFileWriteNextLineManually").get("outputFileContext").asObject().getInt("numWrittenLines", -1));
		File outputFile = new File(DebuggerUserDirAndFileLib.getTestplanDirectoryById(debuggerTopDir, 5, 6), "orders.csv");
		// Element 250 has not been stepped in this test, so the file holds only the forced line.
		assertEquals("bert,3\n", Files.readString(outputFile.toPath()));

		stepResult(212, false);
		// No content assigner exists in this test, so "nobody" appears only in 212's request body
		// and in the body the server echoes back.
		processor.searchTextInExecutedURLs(input("{\"searchText\":\"nobody\",\"context\":\"s\"}"));
		JsonObject searchResult = ok("searchTextInExecutedURLs").get("searchResult").asObject();
		assertTrue(searchResult.toString(), searchResult.getInt("numSearchResults", 0) >= 2);	// request and response content
		for (JsonValue result : searchResult.get("searchResultsArray").asArray()) {
			assertEquals(212, result.asObject().getLong("sessionElementId", -1));
		}
	}

	@Test
	public void executesCookieModifiersConditionalJumpsDelaysAndOutboundAddress() throws Exception {
		// Element 301 sets cookie C1 from cval. Element 311 copies SID into sid. Element 312 jumps
		// back to 210 and adds 1 to n while n < 2, with at most 5 jumps. Then follow a 20 ms
		// delay, a fixed outbound address and the /item URL.
		String elements = """
			{"elementType":12,"elementId":301,"modifierAction":3,"cookieName":"C1","cookieDomain":"127.0.0.1","cookiePath":"/","variableName":"cval","isSessionCookie":true},
			%URL210%,
			{"elementType":12,"elementId":311,"modifierAction":1,"cookieName":"SID","cookieDomain":"127.0.0.1","cookiePath":"/","variableName":"sid"},
			{"elementType":15,"elementId":312,"conditionInterpreterType":"BooleanInterpreter","conditionalExpression":"${n} < 2","jumpType":"jumpToSessionElementId",
			 "jumpToSessionElementId":210,"jumpAction":"jumpActionIncrementDecrementNumericVariable","jumpActionVariableName":"n","jumpActionIncrementDecrementValue":1,
			 "maxNumberOfJumpsPerUserSession":5,"maxNumberOfJumpsExceededAction":"noFurtherJump"},
			{"elementType":5,"elementId":313,"title":"think","delayTimeMillis":20},
			{"elementType":14,"elementId":314,"valueSourceType":1,"directIpAddress":"127.0.0.1"},
			%URL211%
			""";
		String variables = """
			{"varName":"cval","varScope":1,"defaultValue":"cv","varAssignersArray":[],"varExtractorsArray":[]},
			{"varName":"sid","varScope":1,"defaultValue":"","varAssignersArray":[],"varExtractorsArray":[]},
			{"varName":"n","varScope":1,"defaultValue":"0","varAssignersArray":[],"varExtractorsArray":[]}
			""";
		startDebugger(elements, variables);
		stepResult(301, false);
		// n=0: login s1, 0<2 jumps and n becomes 1; n=1: login s2, 1<2 jumps and n becomes 2; the
		// third pass below gets s3 and 2<2 is false.
		for (int jump = 1; jump <= 2; jump++) {
			stepResult(210, false);
			stepResult(311, false);
			assertEquals("s" + jump, currentValue("sid"));
			JsonObject jumpResult = stepResult(312, false);
			assertTrue(jumpResult.getBoolean("condition", false));
			// Index 1 is the position of element 210, counted from 0 with 301 at position 0.
			assertEquals(1, jumpResult.getInt("jumpToElementIndex", -1));
			assertEquals("" + jump, currentValue("n"));
		}
		stepResult(210, false);
		stepResult(311, false);
		assertFalse(stepResult(312, false).getBoolean("condition", true));
		assertEquals(20, stepResult(313, false).getLong("delayTimeMillis", -1));
		assertEquals("127.0.0.1", stepResult(314, false).getString("outboundIpAddress", ""));
		stepResult(211, false);
		// Both the cookie set by element 301 and the SID of the third login are sent.
		assertTrue(receivedContent(211), receivedContent(211).contains("cookie=C1=cv; SID=s3 "));
	}

	@Test
	public void holdsBackAUrlUntilTheExecuteSignal() throws Exception {
		startDebugger(SHOP_SESSION, SHOP_VARIABLES);
		// With nothing held back, the signal is answered with an error.
		processor.urlExecuteSignalReceived();
		assertEquals("No URL waits for the execute signal", error("urlExecuteSignal"));
		processor.setWaitForUrlExecuteSignal(true);
		ok("setWaitForUrlExecuteSignal");
		processor.setUrlTimeout(5);
		ok("setUrlTimeout");
		processor.setLogHttpHeaderFields(true);
		ok("setLogHttpHeaderFields");
		for (long elementId : new long[] { 201, 202, 203, 204 }) {
			stepResult(elementId, false);
		}
		// Instead of a step result, URL 210 answers with the prepared request header and is not
		// sent yet.
		processor.executeNextStep();
		JsonObject waiting = ok("waitForUrlExecuteSignal");
		assertEquals(210, waiting.getLong("elementId", -1));
		assertTrue(waiting.getString("httpRequestHeader", "").startsWith("GET /login HTTP/1.1\r\n"));
		processor.executeNextStep();
		assertEquals("The previous step is still running", error("executeNextStep"));
		// The server has seen no login, which proves the request is still held back.
		assertEquals(0, loginCounter);
		processor.urlExecuteSignalReceived();
		// the step may answer before the signal does
		JsonObject first = queue.pollLast(20, TimeUnit.SECONDS);
		// The two answers may arrive in either order, so both are taken and told apart by their
		// action.
		JsonObject second = queue.pollLast(20, TimeUnit.SECONDS);
		JsonObject signal = first.getString("action", "").equals("urlExecuteSignal") ? first : second;
		JsonObject executed = (signal == first) ? second : first;
		assertTrue(signal.toString(), signal.getBoolean("resumed", false));
		assertEquals(200, executed.get("stepResult").asObject().getInt("httpStatusCode", -1));
		// Exactly one login happened, after the signal.
		assertEquals(1, loginCounter);

		// a reset while a URL is held back ends the step without an answer of its own
		processor.executeNextStep();
		// URL 211 is now held back in the same way.
		ok("waitForUrlExecuteSignal");
		processor.reset();
		ok("resetDebugger");
		// Within 500 ms no answer arrives for the held step.
		assertEquals(null, queue.pollLast(500, TimeUnit.MILLISECONDS));
		// No login followed the reset, so the debugger did not run the session again on its own.
		assertEquals(1, loginCounter);
	}

	@Test
	public void answersHarmlessMistakesWithAnError() throws Exception {
		startDebugger(SHOP_SESSION, SHOP_VARIABLES);
		// 999 matches no element, and 210 in the next call is a URL rather than an input file, so
		// both requests are refused.
		processor.getSentUrl(999, false, "x");
		assertEquals("No URL session element with id 999", error("getSentUrl"));
		processor.getInputFileContext(210, "x");
		assertEquals("No Input File session element with id 210", error("getInputFileContext"));
		// A name starting with a digit, an existing name and scope 7 are each refused; scopes 1
		// and 2 are the ones accepted elsewhere.
		processor.defineVariable(1, "1st-value", "", "x");
		assertEquals("Invalid variable name: 1st-value", error("defineVariable"));
		processor.defineVariable(1, "user", "", "x");
		assertEquals("Variable already defined: user", error("defineVariable"));
		processor.defineVariable(7, "other", "", "x");
		assertEquals("Invalid variable scope: 7", error("defineVariable"));
		processor.testHttpRequestUrlAssignVar(input("{\"elementId\":211,\"varName\":\"my var\",\"assignerType\":14,\"parameterName\":\"token\"}"));
		assertEquals("Invalid variable name: my var", error("testHttpRequestUrlAssignVar"));
		processor.testHttpRequestUrlAssignVar(input("{\"elementId\":211,\"varName\":\"nothing\",\"assignerType\":14,\"parameterName\":\"token\"}"));
		assertEquals("Variable not defined: nothing", error("testHttpRequestUrlAssignVar"));
		// Type 7 is the content form-parameter type, which a URL does not accept.
		processor.testHttpRequestUrlAssignVar(input("{\"elementId\":211,\"varName\":\"user\",\"assignerType\":7,\"parameterName\":\"token\"}"));
		assertEquals("Invalid assigner type for URL: 7", error("testHttpRequestUrlAssignVar"));
		// No query parameter is named "missing", so nothing would be replaced and the definition
		// is refused.
		processor.defineHttpRequestUrlVarAssigner(input("{\"elementId\":211,\"varName\":\"user\",\"assignerType\":14,\"parameterName\":\"missing\"}"));
		assertEquals("The assigner replaces nothing in the URL", error("defineHttpRequestUrlVarAssigner"));
		// 210 has not run yet, so there is no response to extract from.
		processor.testHttpResponseHeaderExtractVar(input("{\"elementId\":210,\"varName\":\"user\",\"extractorType\":3,\"headerFieldName\":\"X\"}"));
		assertEquals("URL not yet executed", error("testHttpResponseHeaderExtractVar"));
		processor.modifyVariable("nothing", 1, "", "", "x");
		assertEquals("Variable not defined: nothing", error("modifyVariable"));
		processor.deleteAllVariables(-1, false, "x");
		assertEquals("Invalid variable scope: -1", error("deleteAllVariables"));
		// "many" is not a valid integer for input type integer.
		processor.setUserInputFieldsCurrentValue(input("{\"userInputFieldsArray\":[{\"elementId\":202,\"currentValue\":\"many\"}]}"));
		assertEquals("Invalid current value for input type 'integer'", error("setUserInputFieldsCurrentValue"));
		processor.searchTextInExecutedURLs(input("{\"searchText\":\"\"}"));
		assertEquals("Empty search text", error("searchTextInExecutedURLs"));
		processor.setUrlTimeout(0);
		assertEquals("Invalid URL timeout: 0", error("setUrlTimeout"));
		processor.debuggerProcessorResetConfirmed();
		assertEquals("No reset of the debugger to confirm", error("debuggerProcessorResetConfirmed"));

		// a URL that fails ends the session as its error action says ("Report Error, Abort Session")
		for (long elementId : new long[] { 201, 202, 203, 204 }) {
			// Runs the steps before the login URL while the server is still up.
			stepResult(elementId, false);
		}
		// With the server stopped the connection fails; setting it to null keeps stop from
		// stopping it again.
		server.stop(0);
		server = null;
		// The step itself answers without isError; the failure is reported inside stepResult, and
		// the session ends because of the error action.
		JsonObject failed = step(210);
		JsonObject stepResult = failed.get("stepResult").asObject();
		assertTrue(stepResult.toString(), stepResult.getBoolean("stepFailed", false) && stepResult.getString("stepErrorText", "").startsWith("HTTP request failed"));
		assertEquals("Report Error, Abort Session", stepResult.getString("errorAction", ""));
		assertTrue(failed.getBoolean("sessionEnded", false));
		// A failed request leaves no response header to report.
		processor.getReceivedHttpResponseHeader(210, "x");
		assertTrue(error("getReceivedHttpResponseHeader").startsWith("No HTTP response received"));
	}
}
