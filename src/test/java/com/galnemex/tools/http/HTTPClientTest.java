/*
 * Exercises an HTTP client end to end against two servers that are started once for the whole
 * class. One is a QAHTTPd instance serving HTTP and HTTPS. The other is a loopback ServerSocket
 * whose per-connection threads read each request head and write the canned bytes stored for its
 * path in the static answers map. That map is filled before the acceptor thread starts. Each test
 * builds requests through the instance client, sends them through the send helpers that assert a
 * response exists, and then reads failures from the request's error exception rather than from
 * thrown exceptions.
 */
package com.galnemex.tools.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.belrora.qahttpd.QAHTTPdTestServer;

/**
 * The HTTP client as its callers use it: against QAHTTPd (HTTP and HTTPS) and against a scripted loopback server that
 * answers each request path with fixed bytes (for framings, errors and malformed responses).
 */
public class HTTPClientTest {

    private static QAHTTPdTestServer qahttpd;
    /**
     * Bound to an ephemeral loopback port in startServers; url() reads its port, so it must be
     * open before any test builds a URL.
     */
    private static ServerSocket scripted;
    /** Path -> raw response; a leading '!' closes the connection after the response. */
    private static final HashMap<String, byte[]> answers = new HashMap<>();
    /**
     * JUnit creates a new test-class instance for each test method, so each test gets its own
     * client; closeClient releases it afterwards.
     */
    private HTTPClient client = new HTTPClient(null, 2);

    /**
     * Bounds each test at 30 s, so a client that hangs on /stall or on a suspended request fails
     * the test instead of blocking the run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    @BeforeClass
    public static void startServers() throws Exception {
        qahttpd = new QAHTTPdTestServer();
        // Written before start so the server can serve it: 500 copies of the 10-character "load
        // test " give a 5000-byte body, which the gzip test compares exactly.
        Files.writeString(qahttpd.documentRoot.toPath().resolve("big.txt"), "load test ".repeat(500));
        qahttpd.start();

        // Hex chunk sizes 5 and 6 frame "hello" and " world", giving "hello world"; the chunk
        // extension ";ext=1" and the trailer line must both be skipped by the client's parser.
        answer("/chunked", "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5;ext=1\r\nhello\r\n6\r\n world\r\n0\r\nX-Trailer: t\r\n\r\n");
        // The '!' is stripped by serve(), which closes after writing; with HTTP/1.0 and no
        // Content-Length, the body ends only at the close.
        answer("/close", "!HTTP/1.0 200 OK\r\n\r\nuntil close");
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // The second Deflater argument (nowrap) yields raw deflate with no zlib header; the try
        // block closes the stream first, so deflated.size() below counts the finished output.
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(9, true))) { out.write("raw deflate".getBytes()); }
        answer("/deflate", "HTTP/1.1 200 OK\r\nContent-Encoding: deflate\r\nContent-Length: " + deflated.size() + "\r\n\r\n", deflated.toByteArray());
        // Advertises 1000 bytes but sends none, so the HEAD request only passes if the client
        // reads no body for HEAD.
        answer("/head", "HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n");
        answer("/204", "HTTP/1.1 204 No Content\r\n\r\n");
        // The relative Location carries a query; serve() strips it, so the redirect lands on the
        // /chunked answer.
        answer("/cookie", "HTTP/1.1 302 Found\r\nSet-Cookie: a=1; Path=/\r\nSet-Cookie: b=2; Max-Age=0\r\nSet-Cookie: c=3; Domain=other.example\r\n"
                + "Location: /chunked?x=1\r\nContent-Length: 0\r\n\r\n");
        answer("/large", "HTTP/1.1 200 OK\r\nContent-Length: 500\r\n\r\n" + "x".repeat(500));
        answer("/slow", "HTTP/1.1 200 OK\r\nContent-Length: 1500\r\n\r\n" + "s".repeat(1500));
        answer("/badstatus", "HTTP/1.1 abc OK\r\nContent-Length: 0\r\n\r\n");
        answer("/nocolon", "HTTP/1.1 200 OK\r\nbroken\r\n\r\n");
        answer("/badchunk", "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n");
        // Declares 100 bytes, sends 11, then closes, so the client hits end of stream mid-body.
        answer("/truncated", "!HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nonly a part");
        // Port 0 picks a free port; the backlog is 50, and the socket listens on loopback only.
        scripted = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Loops until accept throws, which happens when stopServer closes the socket; one thread
        // per connection lets keep-alive connections be served concurrently.
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = scripted.accept();
                    Thread connection = new Thread(() -> serve(socket));
                    connection.setDaemon(true);
                    connection.start();
                }
            } catch (IOException closed) {
                // server stopped
            }
        });
        // Daemon threads do not keep the JVM alive after the tests end.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        scripted.close();
    }

    @After
    public void closeClient() {
        client.closeAbort();
    }

    /**
     * The head is encoded as ISO-8859-1 so each char becomes one byte; binary bodies such as the
     * deflate output are appended unchanged instead of going through a String.
     */
    private static void answer(String path, String head, byte[]... body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(head.getBytes(StandardCharsets.ISO_8859_1));
        for (byte[] b : body) bytes.write(b);
        answers.put(path, bytes.toByteArray());
    }

    /**
     * Loops over requests on one connection to support keep-alive: it reads the request line, then
     * headers until a blank line, then discards a body of Content-Length bytes (other framings are
     * not read).
     */
    private static void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            while (true) {
                String requestLine = readLine(in);
                // Null means the client closed the connection before a full line, which ends this
                // thread.
                if (requestLine == null) return;
                int contentLength = 0;
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    // The prefix "content-length:" is 15 characters, so substring(15) leaves only
                    // the value.
                    if (line.toLowerCase().startsWith("content-length:")) contentLength = Integer.parseInt(line.substring(15).trim());
                }
                in.readNBytes(contentLength);
                // The second space-separated token is the target; dropping the query makes
                // "/chunked?x=1" match "/chunked".
                String path = requestLine.split(" ")[1].replaceAll("\\?.*", "");
                // Reads the request but never answers, then closes after 10 s, which drives the
                // processing-timeout test.
                if (path.equals("/stall")) {
                    Thread.sleep(10000);
                    return;
                }
                // A path with no entry yields null here; the resulting exception is caught below,
                // which closes the socket.
                byte[] response = answers.get(path);
                boolean close = response[0] == '!';
                // When the marker is present, the write starts at offset 1 and is one byte
                // shorter, so the '!' is never sent.
                socket.getOutputStream().write(response, close ? 1 : 0, response.length - (close ? 1 : 0));
                socket.getOutputStream().flush();
                // Returning leaves the try-with-resources block, which closes the socket and
                // signals end of body.
                if (close) return;
            }
        } catch (Exception ex) {
            // connection closed by the client
        }
    }

    /**
     * Reads byte by byte and casts each byte to char, so it decodes as ISO-8859-1; CRs are
     * removed, and a partial line at end of stream is dropped and reported as null.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1; c = in.read()) {
            if (c == '\n') return sb.toString().replace("\r", "");
            sb.append((char) c);
        }
        return null;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + scripted.getLocalPort() + path;
    }

    private HTTPResponse send(HTTPRequest request) throws InterruptedException {
        HTTPResponse response = client.sendSyncRequest(request);
        assertNotNull(response);
        return response;
    }

    private HTTPResponse send(String method, String url) throws Exception {
        return send(client.newRequest(method, url));
    }

    /**
     * Asserts first that the request has no error, using the exception as the failure message, so
     * a failed request is not read as an empty body.
     */
    private static String body(HTTPResponse response) throws Exception {
        assertFalse(String.valueOf(response.getHttpRequest().getErrorException()), response.getHttpRequest().hasErrorException());
        return new String(response.getHttpResponseContent().getContent(), StandardCharsets.UTF_8);
    }

    @Test
    public void getAndPostOverHttpAndHttpsWithRedirectKeepAliveCookieAndGzip() throws Exception {
        AtomicLong sent = new AtomicLong(), received = new AtomicLong();
        // The callbacks feed these counters, which must finally match the client's own totals.
        client.setCountTransmitBytesInterfaces(sent::addAndGet, received::addAndGet);
        // QAHTTPd sends plain HTTP to HTTPS; the client reports the redirect and the caller follows it
        HTTPResponse redirect = send("GET", "http://127.0.0.1:" + qahttpd.httpPort + "/big.txt");
        assertEquals(301, redirect.getHttpStatusCode());
        assertTrue(redirect.isRedirect());
        HTTPResponse big = send("GET", redirect.getRedirectUrl());
        assertEquals(200, big.getHttpStatusCode());
        assertEquals("gzip", big.getHttpResponseHeader().getHeaderField("Content-Encoding"));
        assertEquals("load test ".repeat(500), body(big));
        assertTrue(big.getHttpPerformanceData().getSSLHandshakeTime() >= 0);
        // Keeps only the name=value part before the first ';', which is what the client must send
        // back in its Cookie header.
        String sessionCookie = big.getHttpResponseHeader().getHeaderField("Set-Cookie").split(";")[0];

        HTTPRequest post = client.newRequest("POST", "https://127.0.0.1:" + qahttpd.httpsPort + "/com/belrora/qahttpd/demo/htdocs/HTMLPostFormWeblet");
        post.setHttpRequestContent(new HTTPRequestContent("name=Joe".getBytes()), "application/x-www-form-urlencoded");
        HTTPResponse posted = send(post);
        assertTrue(body(posted).contains("POST param 'name' = 'Joe'"));
        // The POST goes to the same HTTPS host and port as the big.txt GET, so it is expected to
        // reuse that kept-alive connection.
        assertTrue(posted.getHttpPerformanceData().isReusedConnection());
        assertEquals(sessionCookie, post.getHttpRequestHeader().getHeaderField("Cookie"));
        assertEquals(client.getTotalBytesSent(), sent.get());
        assertEquals(client.getTotalBytesReceived(), received.get());
        // The received total also includes the redirect and POST responses, so it must exceed the
        // big.txt response alone.
        assertTrue(received.get() > big.getTotalResponseSize());
    }

    @Test
    public void responseFramingsCookiesAndRelativeRedirect() throws Exception {
        HTTPResponse chunked = send("GET", url("/chunked"));
        assertEquals("hello world", body(chunked));
        // The chunked and close-delimited responses must be recorded with these distinct
        // read-method codes.
        assertEquals(2, chunked.getHttpResponseContent().getContentReadMethod());
        HTTPResponse close = send("GET", url("/close"));
        assertEquals("until close", body(close));
        assertEquals(3, close.getHttpResponseContent().getContentReadMethod());
        assertEquals("raw deflate", body(send("GET", url("/deflate"))));
        assertFalse(send("HEAD", url("/head")).getHttpResponseContent().hasContent());
        assertFalse(send("GET", url("/204")).getHttpResponseContent().hasContent());

        // a=1 is kept, b=2 is deleted at once (Max-Age=0), c=3 is for another domain and rejected
        HTTPResponse cookie = send("GET", url("/cookie"));
        assertTrue(cookie.isRedirect());
        assertEquals(url("/chunked?x=1"), cookie.getRedirectUrl());
        HTTPRequest followed = client.newRequest("GET", cookie.getRedirectUrl());
        assertEquals("hello world", body(send(followed)));
        // Only a=1 survives: b=2 had Max-Age=0 and c=3 named another domain.
        assertEquals("a=1", followed.getHttpRequestHeader().getHeaderField("Cookie"));

        // a delayed send splits the (here empty) content into fragments
        client.setDelayHTTPRequestTimeMillis(150);
        HTTPRequest emptyPost = client.newRequest("POST", url("/chunked"));
        emptyPost.setHttpRequestContent(new HTTPRequestContent(new byte[0]), "text/plain");
        assertEquals("hello world", body(send(emptyPost)));
        // A 150 ms delay is set; the lower bound of 140 ms leaves 10 ms of timer slack.
        assertTrue(emptyPost.getSendTimeMillis() >= 140);
    }

    @Test
    public void asyncRequestsWithWaitAndGetResponse() throws Exception {
        long[] ids = new long[6];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = client.sendAsyncRequest(client.newRequest("GET", url(i % 2 == 0 ? "/chunked" : "/close")));
        }
        // Collecting in reverse order shows that waitAndGetResponse matches responses by id, not
        // by completion order.
        for (int i = ids.length - 1; i >= 0; i--) {
            HTTPResponse response = client.waitAndGetResponse(ids[i]);
            assertEquals(ids[i], response.getHttpRequest().getId());
            assertEquals(i % 2 == 0 ? "hello world" : "until close", body(response));
        }
        assertEquals(0, client.getNumOutstandingRequest());
        // Once every response has been collected by id, none is left outstanding or queued.
        assertNull(client.getNextResponse());

        HTTPRequest once = client.newRequest("GET", url("/chunked"));
        send(once);
        try {
            // Sending a request object that was already sent must throw.
            client.sendAsyncRequest(once);
            fail("a request can be sent once only");
        } catch (HTTPClientException expected) {
            // expected
        }
    }

    @Test
    public void debuggerResumeIsNotLostWhenItArrivesEarly() throws Exception {
        // Returning true from onRequestBeforeSend is expected to hold each request until
        // resumeSuspendedHTTPRequest succeeds for it.
        client.setClientDebugger(new HTTPClientDebuggerInterface() {
            public boolean onRequestBeforeSend(HTTPRequest httpRequest) {
                return true;
            }

            public void onResponseAfterReceive(HTTPResponse httpResponse) {
                // nothing
            }
        });
        for (int i = 0; i < 20; i++) {
            long id = client.sendAsyncRequest(client.newRequest("GET", url("/chunked")));
            long end = System.currentTimeMillis() + 5000;
            // Spins until the resume is accepted; repeating this 20 times gives the resume many
            // chances to arrive just as the request is suspended.
            while (!client.resumeSuspendedHTTPRequest(id)) {
                assertTrue("request not suspended", System.currentTimeMillis() < end);
            }
            assertEquals("hello world", body(client.waitAndGetResponse(id)));
        }
        // An id that was never issued cannot be resumed.
        assertFalse(client.resumeSuspendedHTTPRequest(-1));
    }

    @Test
    public void processingTimeoutAndThrottledReading() throws Exception {
        HTTPRequest stalled = client.newRequest("GET", url("/stall"));
        // A 300 ms limit against a 10 s stall must fail with a timeout and no retry, and well
        // under 3 s.
        stalled.setRequestSpecificProcessingTimeoutMillis(300);
        long start = System.currentTimeMillis();
        send(stalled);
        assertTrue(stalled.getErrorException() instanceof HTTPTimeoutExceededException);
        assertEquals(0, stalled.getNumberOfRetries());
        assertTrue(System.currentTimeMillis() - start < 3000);

        client.setOverallTimeout(10000);
        // 1500 body bytes plus the header at 1000 bytes/s take at least 1.5 s, so the asserted
        // 1000 ms lower bound holds with margin, inside the 10 s overall timeout.
        client.setThrottleHTTPResponseBytesPerSecond(1000);
        HTTPResponse slow = send("GET", url("/slow"));
        assertEquals("s".repeat(1500), body(slow));
        assertTrue(slow.getHttpPerformanceData().getResponseReceiveTime() >= 1000);
    }

    @Test
    public void sizeLimitsAndMalformedResponses() throws Exception {
        // 10 bytes is below the 500-byte body, so the content is flagged as truncated and
        // getContent must throw instead of returning a partial body.
        client.setMaxStoredHTTPResponseContentLength(10);
        HTTPResponse truncated = send("GET", url("/large"));
        assertTrue(truncated.getHttpResponseContent().isContentTruncated());
        try {
            truncated.getHttpResponseContent().getContent();
            fail("truncated content returned");
        } catch (HTTPContentTruncatedException expected) {
            // expected
        }
        client.setMaxStoredHTTPResponseContentLength(-1);
        // The 500-byte /large body exceeds the 100-byte limit.
        client.setMaxHTTPResponseSize(100);
        assertFailsWith(HTTPResponseTooLargeException.class, "/large");
        client.setMaxHTTPResponseSize(-1);

        assertFailsWith(HTTPProtocolViolationException.class, "/badstatus");
        assertFailsWith(HTTPProtocolViolationException.class, "/nocolon");
        assertFailsWith(HTTPProtocolViolationException.class, "/badchunk");
        // an I/O error is retried once on a new connection
        assertEquals(1, assertFailsWith(IOException.class, "/truncated").getNumberOfRetries());
        int closedPort;
        // The socket is bound to a free port and closed at once, so a connection to that port is
        // expected to be refused.
        try (ServerSocket closed = new ServerSocket(0)) { closedPort = closed.getLocalPort(); }
        assertFailsWith(IOException.class, "http://127.0.0.1:" + closedPort + "/");
    }

    /**
     * Takes either a path on the scripted server or a full URL, and returns the request so callers
     * can inspect its retries and error.
     */
    private HTTPRequest assertFailsWith(Class<? extends Exception> expected, String pathOrUrl) throws Exception {
        HTTPRequest request = client.newRequest("GET", pathOrUrl.startsWith("/") ? url(pathOrUrl) : pathOrUrl);
        send(request);
        assertTrue(pathOrUrl + ": " + request.getErrorException(), expected.isInstance(request.getErrorException()));
        return request;
    }
}
