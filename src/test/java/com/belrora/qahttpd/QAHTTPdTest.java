/*
 * Runs an HTTPS server for the whole class, started once by a shared test-server helper. Before
 * the start, the helper writes two files into the document root: a page holding a server-side
 * script tag and a 5000-byte text file. Each test sends requests through the helper's get, request
 * or open methods and checks status codes, headers and bodies. The areas covered are static files,
 * classpath pages, demo and internal weblets, sessions, WebSocket processlets and the request and
 * frame size limits. All tests except tooManyRequests share the one server and its log, and
 * tooManyRequests starts a second server and reads that server's log.
 */
package com.belrora.qahttpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrora.qahttpd.QAHTTPdTestServer.Response;
import com.belrora.qahttpd.websocket.Random;
import com.eclipsesource.json.Json;

public class QAHTTPdTest {

    /**
     * Path prefixes under which the demo pages and weblets (DEMO) and the internal API weblets and
     * processlets (INTERNAL) are requested.
     */
    private static final String DEMO = "/com/belrora/qahttpd/demo/htdocs/";
    private static final String INTERNAL = "/com/belrora/qahttpd/internalapi/";
    /**
     * Set once in startServer and used by every test, so request counters and sessions carry over
     * between tests.
     */
    private static QAHTTPdTestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new QAHTTPdTestServer();
        // The script tag prints currentTimeMillis > 0, so a working script engine turns it into
        // "true"; serverSideScriptingWithDemoExtension checks for exactly that text.
        Files.writeString(server.documentRoot.toPath().resolve("index.html"), "<html><body>time=<!--$ print(currentTimeMillis > 0) $--></body></html>");
        // "load test " has 10 characters, so 500 copies give the 5000 bytes asserted below, and
        // the repeated text lets gzip shrink it under 1000 bytes.
        Files.writeString(server.documentRoot.toPath().resolve("big.txt"), "load test ".repeat(500));
        server.start();
    }

    @Test
    public void plainHttpIsRedirectedToHttps() throws Exception {
        // The test expects a permanent redirect to the same path on the HTTPS port at the loopback
        // address.
        Response r = server.get("http:/index.html");
        assertEquals(301, r.status);
        assertEquals("https://127.0.0.1:" + server.httpsPort + "/index.html", r.header("Location"));
    }

    @Test
    public void diskFilesWithEtagGzipAndNotFound() throws Exception {
        Response r = server.get("/big.txt");
        assertEquals(200, r.status);
        assertEquals(5000, r.bytes.length);
        // The ETag of the full response, sent back in If-None-Match, must give 304 Not Modified.
        String etag = r.header("ETag");
        assertEquals(304, server.request("GET", "/big.txt", Map.of("If-None-Match", etag), null).status);

        Response gz = server.request("GET", "/big.txt", Map.of("Accept-Encoding", "gzip"), null);
        assertEquals("gzip", gz.header("Content-Encoding"));
        assertTrue(gz.bytes.length < 1000);
        // The gzip body, inflated again, must equal the uncompressed body byte for byte.
        assertEquals(r.body, new String(new GZIPInputStream(new ByteArrayInputStream(gz.bytes)).readAllBytes(), StandardCharsets.UTF_8));

        assertEquals(404, server.get("/missing.html").status);
    }

    @Test
    public void serverSideScriptingWithDemoExtension() throws Exception {
        // "/" must serve the index.html written in startServer, with the script tag already
        // replaced by its output.
        Response r = server.get("/");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.startsWith("<html><body>time=true"));
    }

    @Test
    public void classPathResourcesRewritesAndIncludes() throws Exception {
        Response favicon = server.get("/favicon.ico");
        assertEquals(200, favicon.status);
        assertTrue(favicon.bytes.length > 0);
        // Each status page must answer 200 with an HTML content type; the page name is the
        // assertion message so a failure shows which page broke.
        for (String page : new String[] { "/server-status", "/server-config", "/server-cpu", "/server-security", "/server-connections",
                "/server-sessions", "/server-statistics", "/server-sqlpools", "/websocket-test", "/server-side-scripting" }) {
            Response r = server.get(page);
            assertEquals(page, 200, r.status);
            assertTrue(page, r.header("Content-Type").startsWith("text/html"));
        }
        // The exact body, trailing newlines included, shows that the included part was pasted in
        // place of the include directive.
        assertEquals("<html><body>included part\n</body></html>\n", server.get(DEMO + "IncludeTest.html").body);
    }

    @Test
    public void demoWebletsAndMethodNotAllowed() throws Exception {
        assertTrue(server.get(DEMO + "HTMLPostFormWeblet?x=1").body.contains("GET param 'x' = '1'"));
        Response post = server.request("POST", DEMO + "HTMLPostFormWeblet", Map.of("Content-Type", "application/x-www-form-urlencoded"), "name=Joe".getBytes());
        assertTrue(post.body.contains("POST param 'name' = 'Joe'"));

        // Builds a multipart body by hand: each part starts with "--XyZ" and CRLF, then its
        // headers, a blank line and its content; three text fields come first, then two PNG file
        // parts, and "--XyZ--" ends the body.
        String boundary = "XyZ";
        StringBuilder multipart = new StringBuilder();
        for (String field : new String[] { "textfield_1", "textfield_2", "textfield_3" }) {
            multipart.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"\r\n\r\nvalue of " + field + "\r\n");
        }
        for (String pic : new String[] { "pic1", "pic2" }) {
            multipart.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pic + "\"; filename=\"" + pic + ".png\"\r\nContent-Type: image/png\r\n\r\nPNG\r\n");
        }
        multipart.append("--" + boundary + "--\r\n");
        Response upload = server.request("POST", DEMO + "FileUploadWeblet", Map.of("Content-Type", "multipart/form-data; boundary=" + boundary), multipart.toString().getBytes());
        assertEquals(200, upload.status);
        // The last text field only shows up if parsing got past every earlier part.
        assertTrue(upload.body.contains("value of textfield_3"));

        // chunks that together stay below the 64 kB request size limit
        HttpURLConnection chunked = server.open(DEMO + "FileUploadWeblet");
        chunked.setRequestMethod("POST");
        chunked.setRequestProperty("Content-Type", "application/octet-stream");
        chunked.setDoOutput(true);
        // With 20000-byte chunks, the 60000 zero bytes go out as three chunks, and the weblet must
        // report their total size.
        chunked.setChunkedStreamingMode(20000);
        try (OutputStream out = chunked.getOutputStream()) { out.write(new byte[60000]); }
        assertEquals(200, chunked.getResponseCode());
        assertTrue(new String(chunked.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Size of POST content data = 60000 bytes"));

        // The regex keeps only the digits after "Access Counter = "; (?s) lets .* cross line
        // breaks. Two calls in a row must differ by exactly one, so no other request to this
        // weblet may run in between.
        int first = Integer.parseInt(server.get(DEMO + "StaticFieldTestWeblet").body.replaceAll("(?s).*Access Counter = (\\d+).*", "$1"));
        int second = Integer.parseInt(server.get(DEMO + "StaticFieldTestWeblet").body.replaceAll("(?s).*Access Counter = (\\d+).*", "$1"));
        assertEquals(first + 1, second);

        assertTrue(Json.parse(server.get(DEMO + "InnerClassWeblet").body).isObject());

        // DELETE is refused with 405, and the Allow header must list GET alone.
        Response refused = server.request("DELETE", DEMO + "StaticFieldTestWeblet", null, null);
        assertEquals(405, refused.status);
        assertEquals("GET", refused.header("Allow"));
    }

    @Test
    public void streamletSendsChunkedResponse() throws Exception {
        // Only the status and the Transfer-Encoding header are checked; disconnect drops the
        // connection without reading the streamed body.
        HttpURLConnection c = server.open(DEMO + "ProcessingTimeoutStreamlet_2");
        assertEquals(200, c.getResponseCode());
        assertEquals("chunked", c.getHeaderField("Transfer-Encoding"));
        c.disconnect();
    }

    @Test
    public void internalApiWebletsAnswerJson() throws Exception {
        // Each internal API weblet must answer 200 with JSON that is not null; the query
        // parameters pick a statistic or the adapter list.
        for (String weblet : new String[] { "HTTPdInternalServerStatusApiWeblet", "HTTPdInternalPropertiesApiWeblet", "HTTPdInternalCpuApiWeblet?statistic=OsCpuLoad",
                "HTTPdInternalSecurityInfoApiWeblet", "HTTPdInternalClientConnectionsApiWeblet", "HTTPdInternalAnonymousSessionsApiWeblet",
                "HTTPdInternalStatisticsApiWeblet", "HTTPdInternalSQLAdapterApiWeblet?nickname=get-sql-adapter-list" }) {
            Response r = server.get(INTERNAL + weblet);
            assertEquals(weblet, 200, r.status);
            assertFalse(weblet, Json.parse(r.body).isNull());
        }
        // An unknown statistic name must be rejected with 400 Bad Request.
        assertEquals(400, server.get(INTERNAL + "HTTPdInternalCpuApiWeblet?statistic=Unknown").status);

        // by default only clients on this host see the server's status
        InetAddress otherAddress = null;
        // Keeps the last non-loopback IPv4 address over all interfaces; if there is none, Assume
        // skips the rest of the test instead of failing it.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) otherAddress = address;
            }
        }
        Assume.assumeNotNull(otherAddress);
        // Connecting through that address makes the request come from a non-local client, which
        // must get 403.
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + otherAddress.getHostAddress() + ":" + server.httpsPort + INTERNAL + "HTTPdInternalServerStatusApiWeblet").openConnection();
        QAHTTPdTestServer.trustAll((HttpsURLConnection) c, "TLS");
        assertEquals(403, c.getResponseCode());
    }

    @Test
    public void staticBlacklistRangeOfIpv6Addresses() throws Exception {
        // The range runs from 2001:db8:: to 2001:db8::ffff; 2001:db8::1 lies inside it, while
        // 2001:db9::1 differs in the second group and lies outside.
        HTTPdSecurityIpBlacklistStaticMap staticMap = new HTTPdSecurityIpBlacklistStaticMap();
        staticMap.addBlacklistStaticElement(1L, "2001:db8::", "2001:db8::ffff", "documentation range");
        assertTrue(staticMap.ipInBlacklist("2001:db8::1"));
        assertFalse(staticMap.ipInBlacklist("2001:db9::1"));
    }

    @Test
    public void sqlConnectionPoolOfDemoAdapter() throws Exception {
        // The pooled connection is closed by try-with-resources; isValid gets a one-second
        // timeout.
        try (java.sql.Connection c = server.qahttpd.getHttpdContext().getSQLConnectionFromPool("demodb")) {
            assertTrue(c.isValid(1));
        }
        // The adapter list must name demodb, and asking for demodb by nickname must answer 200.
        String list = server.get(INTERNAL + "HTTPdInternalSQLAdapterApiWeblet?nickname=get-sql-adapter-list").body;
        assertTrue(list, list.contains("demodb"));
        assertEquals(200, server.get(INTERNAL + "HTTPdInternalSQLAdapterApiWeblet?nickname=demodb").status);
    }

    @Test
    public void anonymousAndAuthenticatedSessions() throws Exception {
        // Even a plain static file response is expected to start an anonymous session cookie.
        String anonymous = server.get("/big.txt").header("Set-Cookie");
        assertTrue(anonymous, anonymous.startsWith("AnonymousSessionId="));

        String path = DEMO + "AuthenticatedSessionTestWeblet";
        // Without a cookie the weblet answers "none". login=joe sets an authenticated cookie, and
        // split(";")[0] keeps only its name=value pair so it can be sent back as a Cookie header.
        assertEquals("none", server.get(path).body);
        String cookie = server.get(path + "?login=joe").header("Set-Cookie").split(";")[0];
        assertTrue(cookie, cookie.startsWith("AuthenticatedSessionId="));
        assertEquals("joe", server.request("GET", path, Map.of("Cookie", cookie), null).body);

        // After logout with the same cookie, that cookie must no longer identify joe.
        server.request("GET", path + "?logout=1", Map.of("Cookie", cookie), null);
        assertEquals("none", server.request("GET", path, Map.of("Cookie", cookie), null).body);
    }

    @Test
    public void webSocketProcesslets() throws Exception {
        LinkedBlockingQueue<String> echo = new LinkedBlockingQueue<>();
        WebSocket ws = webSocket(INTERNAL + "HTTPdInternalWebSocketEchoProcesslet", echo);
        // The ü checks that UTF-8 text survives the echo; poll waits up to 5 s for one complete
        // message.
        ws.sendText("hello ü", true).join();
        assertTrue(echo.poll(5, TimeUnit.SECONDS).contains("hello ü"));

        LinkedBlockingQueue<String> stream = new LinkedBlockingQueue<>();
        // The stream processlet must push at least one message within 5 s without being sent
        // anything.
        webSocket(INTERNAL + "HTTPdInternalWebSocketDemoStreamProcesslet", stream);
        assertTrue(stream.poll(5, TimeUnit.SECONDS) != null);

        webSocket(INTERNAL + "HTTPdInternalServerStatusWebSocketProcesslet", new LinkedBlockingQueue<>());
        // For the status processlet, only the server log entry for its start is checked.
        waitForLog("HTTPdInternalServerStatusWebSocketProcesslet : [execute started]");
    }

    @Test
    public void webSocketFrameOverPayloadLimitClosesConnection() throws Exception {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket ws = webSocket(INTERNAL + "HTTPdInternalWebSocketEchoProcesslet", received);
        try {
            // The 9000-character frame is expected to exceed the server's frame payload limit. The
            // listener turns both close and error into "closed", which must be the first item
            // queued, so no echo may arrive first.
            ws.sendText("x".repeat(9000), true).join();
        } catch (Exception e) {
            // the server may close before the frame is written
        }
        assertEquals("closed", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void requestOverSizeLimitIsRefused() throws Exception {
        try {
            // 70000 bytes exceed the 64 kB limit; either a non-200 status or an IOException counts
            // as refused.
            Response r = server.request("POST", DEMO + "HTMLPostFormWeblet", Map.of("Content-Type", "application/x-www-form-urlencoded"), new byte[70000]);
            assertNotEquals(200, r.status);
        } catch (IOException e) {
            // connection closed by the server: refused as well
        }
    }

    @Test
    public void tooManyRequestsBlacklistTheIpAndRaiseAnAlarm() throws Exception {
        // A fresh server is used. The loop sends at most 70 requests and stops at the first status
        // other than 200; an IOException counts as -1.
        QAHTTPdTestServer limited = new QAHTTPdTestServer().start();
        int status = 200;
        for (int i = 0; i < 70 && status == 200; i++) {
            try {
                status = limited.get(INTERNAL + "HTTPdInternalServerStatusApiWeblet").status;
            } catch (IOException e) {
                status = -1;
            }
        }
        assertNotEquals(200, status);
        // The alarm may be logged after the refusal, so the log is polled every 100 ms for up to
        // 10 s before the full line, including the blocked flag, is asserted.
        long end = System.currentTimeMillis() + 10000;
        while (!limited.log().contains("Alarm Received for IP Address 127.0.0.1") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(limited.log(), limited.log().contains("Alarm Received for IP Address 127.0.0.1, IP blocked = true"));
    }

    @Test
    public void developerMains() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is captured so the three main methods' output can be searched; finally
        // restores it even if one of them throws.
        System.setOut(new PrintStream(out, true));
        try {
            HTTPdRequestHeader.main(new String[0]);
            Random.main(new String[0]);
            QAHTTPdSymmetricEncryptionProcessor.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // The three fragments asserted here come from the captured output of the three main
        // methods.
        assertTrue(out.toString(), out.toString().contains("54ed21") && out.toString().contains("byte array length = 16") && out.toString().contains("\nABC"));
    }

    private void waitForLog(String text) throws InterruptedException {
        // Polls the shared server's log every 50 ms and fails once 5 s have passed without the
        // text.
        long end = System.currentTimeMillis() + 5000;
        while (!server.log().contains(text)) {
            if (System.currentTimeMillis() > end) fail("not logged: " + text);
            Thread.sleep(50);
        }
    }

    private WebSocket webSocket(String path, LinkedBlockingQueue<String> received) {
        // Opens a plain ws connection on the HTTP port; join blocks until the handshake is done.
        // The listener puts each whole text message, and "closed" on close or error, into the
        // given queue.
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + server.httpPort + path), new WebSocket.Listener() {
                    private final StringBuilder text = new StringBuilder();

                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        // Text can arrive in fragments; they are collected until last is true and
                        // then queued as one message.
                        text.append(data);
                        if (last) {
                            received.add(text.toString());
                            text.setLength(0);
                        }
                        // The Java WebSocket client delivers only as many messages as requested,
                        // so without this call no further text would arrive.
                        webSocket.request(1);
                        return null;
                    }

                    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                        received.add("closed");
                        // Returning a completed future lets the client finish the close handshake
                        // at once.
                        return CompletableFuture.completedFuture(null);
                    }

                    public void onError(WebSocket webSocket, Throwable error) {
                        received.add("closed");
                    }
                }).join();
    }
}
