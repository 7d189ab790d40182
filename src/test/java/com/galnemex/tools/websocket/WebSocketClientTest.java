/*
 * Starts one QAHTTPd test server for the class and connects TLS WebSocket clients to its echo
 * processlet. Each listener callback pushes a string into a queue. The test thread polls that
 * queue with a 5-second timeout, so a missing event shows up as null and fails the assertion
 * instead of hanging. The tests cover the echo of a non-ASCII frame and a 7000-character frame,
 * the close event, a send after close, and a refused upgrade.
 */
package com.galnemex.tools.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.belrora.qahttpd.QAHTTPdTestServer;
import com.belrora.qahttpd.websocket.Frame;

/**
 * The WebSocket client over TLS against QAHTTPd's echo processlet; the server's certificate is self-signed.
 */
public class WebSocketClientTest {

    private static QAHTTPdTestServer server;
    /**
     * JUnit 4 creates a new instance for each test method, so events from one test never reach
     * another.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new QAHTTPdTestServer().start();
    }

    private WebSocketClient client(String path) {
        WebSocketClient client = new WebSocketClient("127.0.0.1", server.httpsPort, path, new WebSocketClientListenerInterface() {
            public void onOpen(WebSocketClientContext clientContext) {
                events.add("open");
            }

            public void onText(WebSocketClientContext clientContext, String text, long receiveTimeMillis) {
                // A negative receive time is queued as a different string, so the echo assertion
                // fails.
                events.add(receiveTimeMillis >= 0 ? text : "bad receive time");
            }

            public void onClose(WebSocketClientContext clientContext) {
                events.add("close");
            }

            public void onError(WebSocketClientContext clientContext, Throwable error, Frame frame) {
                events.add("error " + error);
            }
        });
        client.setConnectTimeoutMillis(5000);
        client.setFrameSendTimeoutMillis(5000);
        return client;
    }

    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void echoOverTlsAndDisconnect() throws Exception {
        WebSocketClient client = client("/com/belrora/qahttpd/internalapi/HTTPdInternalWebSocketEchoProcesslet");
        client.addHttpHeaderField("authToken: 1234");
        client.addHttpCookie("authToken", "abcd");
        WebSocketClientContext context = client.connect();
        assertEquals("open", next());
        context.sendTextFrame("hello ü");
        // The payload is longer than 125 bytes, the limit of the WebSocket 7-bit length field.
        String large = "z".repeat(7000);
        context.sendTextFrame(large);
        // The echoes are expected in the order the frames were sent.
        assertEquals("hello ü", next());
        assertEquals(large, next());
        client.disconnect(2000);
        assertEquals("close", next());
        // `poll` without a timeout returns at once. Null here means no error or extra event
        // followed the close.
        assertEquals(null, events.poll());
        try {
            context.sendTextFrame("after close");
            fail("sent on a closed connection");
        } catch (IOException expected) {
            // expected
        }
    }

    @Test
    public void refusedUpgradeFailsConnect() throws Exception {
        try {
            client("/no/such/processlet").connect();
            fail("connected to a missing processlet");
        } catch (RuntimeException expected) {
            // The refused upgrade surfaces as a `RuntimeException` from `connect` whose message
            // carries the 404 status.
            assertTrue(expected.getMessage(), expected.getMessage().contains("404"));
        }
    }
}
