/*
 * Builds HttpSession documents from JSON strings and checks three things: they load and save back
 * unchanged, bad input is refused, and text can be searched in executed URL elements.
 * sessionObject wraps a comma-separated element list in a session header and attaches
 * VARIABLES_MAP. assertSavedAsLoaded compares a saved element array with the loaded one key by
 * key, and assertRefused expects HttpSessionInvalidDataException. The search test serves one fixed
 * response from a loopback HttpServer, records one request and response on element 2 as the
 * debugger would, and then searches the session.
 */
package com.galnemex.server.httpsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galnemex.server.httpsession.testprocessor.SearchTextInExecutedURLs;
import com.galnemex.server.httpsession.testprocessor.SearchTextInExecutedURLsOptions;
import com.galnemex.server.httpsession.testprocessor.SearchTextInExecutedURLsResult;
import com.galnemex.tools.http.HTTPClient;
import com.galnemex.tools.http.HTTPRequest;
import com.galnemex.tools.logging.NullLogAdapter;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpServer;

/**
 * HTTP session files as the portal and the debugger read and write them.
 */
public class HttpSessionTest {

	/**
	 * A fresh directory for each test, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One element of every type the loader knows, with the keys their JSON constructors read. */
	private static final String ALL_ELEMENTS = """
		{"elementType":1,"elementId":101,"groupName":"Login"},
		{"elementType":2,"elementId":102,"projectId":5,"testplanId":6,"fileName":"users.csv","tokenDelimiter":";","commentTag":"#",
		 "cyclicRead":true,"randomizeLines":false,"trimValues":true,"removeDoubleQuotes":false,"tokenVariableNamesArray":["user","pass"]},
		{"elementType":3,"elementId":103,"applyForHosts":"*","applyForPorts":"*","sourceType":2,"inputFileSessionElementId":102,
		 "inputFileUsernameTokenIndex":0,"inputFilePasswordTokenIndex":1},
		{"elementType":4,"elementId":104,"applyForHosts":"*","applyForPorts":"443","certSource":1,"directProjectId":5,"directTestplanId":6,
		 "directCertFileName":"client.p12","directCertPasswordB64":"cGFzcw=="},
		{"elementType":5,"elementId":105,"title":"think","delayTimeMillis":500,"randomDeviationPercent":10},
		{"elementType":6,"elementId":106,"headerFieldName":"X-Trace","applyForHosts":"*","applyForPorts":"*","valueSourceType":1,"directValue":"t1"},
		{"elementType":7,"elementId":107,"label":"Items","variableName":"items","inputType":"integer","defaultValue":"3"},
		{"elementType":10,"elementId":110,"elementInactive":true,"httpRequestMethod":"POST","url":"http://127.0.0.1/x?q=1","requestContentB64":"YT0x",
		 "additionalRequestHeaderFields":[{"name":"X-A","value":"1"}],"validHttpStatusCodes":[200],"validResponseContentTypes":["text/html"],"errorAction":7,
		 "urlSessionElementPluginArray":[{"id":7,"pluginFileProjectId":5,"pluginFileTestplanId":6,"pluginFileName":"p.jar","javaClassName":"P",
		  "inputValuesArray":[],"outputValuesArray":[],"resourceFilesArray":[]}]},
		{"elementType":11,"elementId":111},
		{"elementType":12,"elementId":112,"modifierAction":6},
		{"elementType":13,"elementId":113,"pluginFileProjectId":5,"pluginFileTestplanId":6,"pluginFileName":"p.jar","javaClassName":"P",
		 "inputValuesArray":[{"label":"In","variableName":"user"}],"outputValuesArray":[{"label":"Out","variableName":"token","defaultValue":"x"}],
		 "resourceFilesArray":[{"projectId":5,"testplanId":6,"fileName":"r.txt"}]},
		{"elementType":14,"elementId":114,"valueSourceType":1,"directIpAddress":"127.0.0.1"},
		{"elementType":15,"elementId":115,"conditionInterpreterType":"BooleanInterpreter","conditionalExpression":"${items} > 2",
		 "jumpType":"jumpToSessionElementId","jumpToSessionElementId":110,"jumpAction":"jumpActionNone","maxNumberOfJumpsPerUserSession":3,
		 "maxNumberOfJumpsExceededAction":"noFurtherJump"},
		{"elementType":50,"elementId":150,"fileName":"out.csv","tokenDelimiter":","},
		{"elementType":100,"elementId":200,"tagHeaderFieldName":"x-dd","applyForHosts":"*","applyForPorts":"*","dd_api_key":"k","dd_application_key":"a",
		 "dd_site":"site","dd_span_search_api_url":"https://127.0.0.1/api","dd_span_search_req_content":"{}"}
		""";

	/** A variable with one assigner on URL element 110, one on a missing element, and one extractor. */
	private static final String VARIABLES_MAP = """
		{"productVersion":"4.8.66","variablesArray":[{"varName":"user","varScope":1,"defaultValue":"anon",
		 "varAssignersArray":[{"elementId":110,"assignToType":0,"assignerType":1,"assignerId":1},{"elementId":999,"assignToType":0,"assignerType":1,"assignerId":2}],
		 "varExtractorsArray":[{"elementId":110,"extractorId":3}]}]}
		""";

	/**
	 * The elements are spliced raw between the brackets, so callers pass comma-separated objects
	 * without brackets; refusedSessionFiles relies on this when it appends ",{...}" to
	 * ALL_ELEMENTS.
	 */
	static JsonObject sessionObject(String elements) {
		return Json.parse("{\"magicPattern\":\"HttpSession\",\"productVersion\":\"4.8.66\",\"sessionName\":\"S\",\"description\":\"d\","
				+ "\"measureSessionTimeAlgorithm\":2,\"sessionElementsArray\":[" + elements + "],\"variablesMap\":" + VARIABLES_MAP + "}").asObject();
	}

	/** Every key of the loaded element is written back with the value it was read with. */
	static void assertSavedAsLoaded(JsonArray loaded, JsonArray saved) {
		// Elements are compared by position, so saving must keep their order.
		assertEquals(loaded.size(), saved.size());
		for (int x = 0; x < loaded.size(); x++) {
			JsonObject in = loaded.get(x).asObject(), out = saved.get(x).asObject();
			// Only keys present in the input are checked; keys added on save are allowed.
			for (String name : in.names()) {
				JsonValue value = in.get(name);
				// Non-empty arrays are compared by length only; empty arrays and all other values
				// must be equal.
				if (name.endsWith("Array") && value.asArray().size() > 0) {
					assertEquals(name, value.asArray().size(), out.get(name).asArray().size());
				} else {
					// The message names the element and the key, for example "element 110 key
					// errorAction".
					assertEquals("element " + in.get("elementId") + " key " + name, value, out.get(name));
				}
			}
		}
	}

	@Test
	public void sessionFileAndExportLoadAndSaveEveryElementType() throws Exception {
		JsonObject fileObject = sessionObject(ALL_ELEMENTS);
		HttpSession session = new HttpSession(fileObject);
		// ALL_ELEMENTS holds 15 objects, types 1 to 7, 10 to 15, 50 and 100.
		assertEquals(15, session.getNumberOfSessionElements());
		assertTrue(session.getSessionElement(110).isElementInactive());

		File file = tmp.newFile(HttpSession.SESSION_FILE_NAME_PREFIX + "1" + HttpSession.SESSION_FILE_NAME_EXTENSION);
		// All three flags are false, which writes all 15 elements; passing true as the third flag
		// yields 14, as checked below.
		FileUtils.writeStringToFile(file, session.getJsonObject(false, false, false).toString(), StandardCharsets.UTF_8);
		JsonObject saved = Json.parse(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).asObject();
		assertSavedAsLoaded(fileObject.get("sessionElementsArray").asArray(), saved.get("sessionElementsArray").asArray());
		assertEquals(2, saved.getInt("measureSessionTimeAlgorithm", -1));
		// the assigner of the missing element 999 is dropped on load, the others stay
		JsonObject variable = saved.get("variablesMap").asObject().get("variablesArray").asArray().get(0).asObject();
		// Of the two assigners, only the one on element 110 remains, because element 999 is not in
		// the session.
		assertEquals(1, variable.get("varAssignersArray").asArray().size());
		assertEquals(1, variable.get("varExtractorsArray").asArray().size());

		HttpSession reloaded = new HttpSession(saved);
		// Saving a reloaded save gives identical JSON, so a second round trip changes nothing.
		assertEquals(saved, reloaded.getJsonObject(false, false, false));
		assertEquals(14, reloaded.getJsonObject(false, false, true).get("sessionElementsArray").asArray().size());

		// export of several elements (the conditional jump is not exportable)
		ArrayList<AbstractSessionElement> exportList = new ArrayList<>(reloaded.getSessionElementList());
		// Element 115 is the conditional jump (type 15), leaving 14 elements for the export.
		exportList.remove(reloaded.getSessionElement(115));
		JsonObject exportObject = new ExportMultipleSessionElements(exportList).getJsonObject();
		// Parsed again from the text form, so the import sees only what the export wrote.
		ExportMultipleSessionElements imported = new ExportMultipleSessionElements(Json.parse(exportObject.toString()).asObject());
		assertEquals(14, imported.getExportElementList().size());
		assertEquals(exportObject, imported.getJsonObject());
	}

	@Test
	public void refusedSessionFiles() {
		// Type 8 is not among the types ALL_ELEMENTS shows as loadable.
		String unknownType = ALL_ELEMENTS + ",{\"elementType\":8,\"elementId\":300}";
		// Id 101 is already taken by the group element.
		String duplicateId = ALL_ELEMENTS + ",{\"elementType\":11,\"elementId\":101}";
		// errorAction 7 loads in ALL_ELEMENTS; 8 must be refused.
		String invalidErrorAction = "{\"elementType\":10,\"elementId\":1,\"httpRequestMethod\":\"GET\",\"url\":\"http://127.0.0.1/\","
				+ "\"additionalRequestHeaderFields\":[],\"validHttpStatusCodes\":[],\"validResponseContentTypes\":[],\"errorAction\":8}";
		// The last case is a group whose name is a single blank.
		for (String elements : new String[] { unknownType, duplicateId, invalidErrorAction, "{\"elementType\":1,\"elementId\":1,\"groupName\":\" \"}" }) {
			assertRefused(() -> new HttpSession(sessionObject(elements)));
			// For the export, ALL_ELEMENTS shrinks to one group with id 101, so the duplicate case
			// still collides; the last two cases do not contain ALL_ELEMENTS and are used
			// unchanged.
			String export = "{\"magicPattern\":\"ExportHttpSessionElements\",\"exportsElementsArray\":[" + elements.replace(ALL_ELEMENTS, "{\"elementType\":1,\"elementId\":101,\"groupName\":\"G\"}") + "]}";
			assertRefused(() -> new ExportMultipleSessionElements(Json.parse(export).asObject()));
		}
		// A session document carrying the export magic pattern must be refused.
		JsonObject wrongMagic = sessionObject(ALL_ELEMENTS).set("magicPattern", "ExportHttpSessionElements");
		assertRefused(() -> new HttpSession(wrongMagic));
	}

	/**
	 * Only HttpSessionInvalidDataException counts as refusal; a load that completes reaches fail,
	 * and other exceptions propagate.
	 */
	static void assertRefused(Runnable load) {
		try {
			load.run();
			fail("loaded");
		} catch (HttpSessionInvalidDataException expected) {
		}
	}

	@Test
	public void searchTextInExecutedURLs() throws Exception {
		// Port 0 lets the system choose a free port, bound to loopback only.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every path gets the same response, with needle in the X-Found header and in the second
		// paragraph of the body.
		server.createContext("/", exchange -> {
			byte[] body = "<p>first</p>\n<p>a needle here</p>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.getResponseHeaders().add("X-Found", "needle");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		HTTPClient client = new HTTPClient(new NullLogAdapter());
		try {
			// The query holds "needle x" only in encoded form, as needle+x.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/find?q=needle+x";
			HttpSession session = new HttpSession(sessionObject("{\"elementType\":1,\"elementId\":1,\"groupName\":\"G\"},"
					+ "{\"elementType\":10,\"elementId\":2,\"httpRequestMethod\":\"GET\",\"url\":\"" + url + "\","
					+ "\"additionalRequestHeaderFields\":[],\"validHttpStatusCodes\":[200],\"validResponseContentTypes\":[]},"
					+ "{\"elementType\":10,\"elementId\":3,\"httpRequestMethod\":\"GET\",\"url\":\"" + url + "\","
					+ "\"additionalRequestHeaderFields\":[],\"validHttpStatusCodes\":[200],\"validResponseContentTypes\":[]}"));
			// the debugger executes element 2 only; element 3 was never executed
			URLSessionElement executed = (URLSessionElement) session.getSessionElement(2);
			HTTPRequest request = client.newRequest(executed.getHttpRequestMethod(), executed.getUrl());
			// The request header also carries needle, giving the search another place to find it.
			request.getHttpRequestHeader().addOrReplaceHeaderField("X-Search", "needle");
			executed.setLastHTTPRequest(request);
			executed.setLastHTTPResponse(client.sendSyncRequest(request));

			// Element 3 has no recorded request or response, so every result must come from
			// element 2, which is at index 1 behind the group element at index 0.
			SearchTextInExecutedURLs search = new SearchTextInExecutedURLs(session, "needle x", new SearchTextInExecutedURLsOptions());
			search.executeSearch();
			HashSet<String> found = new HashSet<>();
			for (SearchTextInExecutedURLsResult result : search.getSearchResultsList()) {
				assertEquals(2, result.getSessionElementId());
				assertEquals(1, result.getSessionElementIndex());
				// Each result is reduced to "location/algorithm"; duplicates collapse in the set.
				found.add(result.getFoundInLocation() + "/" + result.getTextConversionAlgorithm());
			}
			// the URL holds the text URL-encoded only
			assertEquals(new HashSet<>(List.of("1/2")), found);

			// The plain word matches unconverted, algorithm 1, in locations 1, 2, 4 and 5.
			search = new SearchTextInExecutedURLs(session, "needle", new SearchTextInExecutedURLsOptions());
			search.executeSearch();
			found.clear();
			for (SearchTextInExecutedURLsResult result : search.getSearchResultsList()) {
				found.add(result.getFoundInLocation() + "/" + result.getTextConversionAlgorithm());
			}
			assertEquals(new HashSet<>(List.of("1/1", "2/1", "4/1", "5/1")), found);
			JsonObject json = search.toJsonObject();
			// The JSON form carries one array entry per result.
			assertEquals(search.getSearchResultsList().size(), json.get("searchResultsArray").asArray().size());
		} finally {
			// Runs even when an assertion fails; stop(0) shuts the server down without waiting for
			// open exchanges.
			client.closeAbort();
			server.stop(0);
		}
	}
}
