/*
 * Builds a server configuration in the constructor: a temporary document root, a keystore
 * generated there by running keytool, an HTTP and an HTTPS listener, and assorted demo adapters.
 * start() creates the server from those properties and polls until it reports that startup is
 * complete. request(), get() and open() then talk to the server over loopback, to the HTTPS port
 * by default or to the HTTP port when the path is prefixed with "http:". Redirects are not
 * followed. Each Response keeps its connection so that headers can still be read from it. log()
 * reads the memory log adapter that the properties instantiate.
 */
package com.belrora.qahttpd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Test helper: a QAHTTPd configured as QAHTTPd.main configures it, but on free loopback ports, with a keystore made
 * by keytool and a temporary disk document root; the log goes to a circular memory log adapter.
 */
public class QAHTTPdTestServer {

    /**
     * Each port is one the OS reported free while this object was built; the server binds it only
     * later, in start().
     */
    public final int httpPort = freePort();
    public final int httpsPort = freePort();
    public final File documentRoot;
    public final QAHTTPdProperties properties = new QAHTTPdProperties();
    public QAHTTPd qahttpd;

    public QAHTTPdTestServer() throws Exception {
        documentRoot = Files.createTempDirectory("qahttpd").toFile();
        File keystore = new File(documentRoot, "democert.jks");
        // keytool is taken from the running JVM's java.home, and inheritIO sends its output to the
        // test console; a non-zero exit code aborts construction.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "demo", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-keystore", keystore.getPath(), "-storepass", "KEYSTORE_PASSWORD", "-keypass", "KEYSTORE_PASSWORD")
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");

        properties.setLogAdapterClass("com.belrora.qahttpd.HTTPdCircularMemoryLogAdapter");
        properties.setServerName("127.0.0.1");
        properties.setServerDNSName("127.0.0.1");
        properties.addIpPortAdapter("com.belrora.qahttpd.HTTPdConnectionAdapter", null, null, httpPort, httpPort);
        properties.addIpPortAdapter("com.belrora.qahttpd.HTTPdTLSConnectionAdapter", HTTPdCryptoLib.getSSLServerSocketFactory("TLS", keystore.getPath(), "KEYSTORE_PASSWORD"), null, httpsPort, httpsPort);
        properties.setAnonymousSessionsSecureOnly(true);
        // The filter's arguments are the server host and the HTTPS port.
        properties.addRequestFilter("com.belrora.qahttpd.HTTPdAllToHTTPSRequestFilter", new String[] {"127.0.0.1", "" + httpsPort}, "Upgrade all HTTP Requests to HTTPS");
        properties.setSecurityIpBlacklistBlockTime(300);
        properties.setSecurityRequestSizeLimitExceededPerIpTimeFrame(60);
        properties.setSecurityMaxRequestsPerIpLimit(60);
        properties.setDiskDocumentRootDirectory(documentRoot.getPath());
        properties.getRequestPathRewriteMap().addRewritePath("/favicon.ico", "/com/belrora/qahttpd/demo/htdocs/favicon.ico");
        properties.addScriptingEngineExtension("com.belrora.qahttpd.demo.htdocs.DemoScriptingEngineExtension", null, 1, "Demo Scripting Extension 1");
        properties.addIpBlacklistAlarmAdapter("My Alarm Adapter", "com.belrora.qahttpd.DemoAlarmAdapter", new String[] {});
        properties.addSQLConnectionAdapter("demodb", "com.belrora.qahttpd.DemoDBAdapter", null, null);
    }

    public QAHTTPdTestServer start() throws Exception {
        qahttpd = new QAHTTPd(properties);
        qahttpd.start();
        // Polls every 100 ms and gives up once i exceeds 300, after roughly 30 s.
        for (int i = 0; !qahttpd.isStartCompleted(); i++) {
            if (i > 300) throw new IllegalStateException("QAHTTPd not started");
            Thread.sleep(100);
        }
        return this;
    }

    public String log() {
        // The cast holds because the constructor set the circular memory adapter as the log
        // adapter class; its lines are joined with "\n".
        return String.join("\n", ((HTTPdCircularMemoryLogAdapter) properties.getLogAdapter()).getLog());
    }

    static int freePort() {
        // Port 0 makes the OS choose a port; try-with-resources closes the socket before the
        // number is returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A request to the HTTPS listener (or the HTTP one when the path starts with "http:"), trusting the test keystore. */
    public Response request(String method, String path, Map<String, String> headers, byte[] body) throws Exception {
        HttpURLConnection c = open(path);
        c.setRequestMethod(method);
        if (headers != null) headers.forEach(c::setRequestProperty);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
        }
        Response r = new Response();
        // getResponseCode() sends the request and reads the status line.
        r.status = c.getResponseCode();
        r.connection = c;
        // HttpURLConnection throws on getInputStream() for error statuses, so the error stream is
        // read instead; it can be null, which leaves the body empty.
        InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        if (in != null) in.transferTo(bout);
        r.bytes = bout.toByteArray();
        // The body is always decoded as UTF-8; the raw bytes are kept for binary content.
        r.body = new String(r.bytes, StandardCharsets.UTF_8);
        return r;
    }

    public HttpURLConnection open(String path) throws Exception {
        String url = path.startsWith("http:") ? "http://127.0.0.1:" + httpPort + path.substring(5) : "https://127.0.0.1:" + httpsPort + path;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (c instanceof HttpsURLConnection) trustAll((HttpsURLConnection) c, "TLS");
        // With redirects off, a 3xx status and its Location header reach the caller unchanged.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    /** Makes the connection trust any certificate and host name, over an SSLContext of the given protocol. */
    public static void trustAll(HttpsURLConnection c, String protocol) throws IOException {
        try {
            SSLContext ssl = SSLContext.getInstance(protocol);
            // Null key managers and a null random source make SSLContext use its defaults.
            ssl.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } }, null);
            c.setSSLSocketFactory(ssl.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // Host names are not checked either, so the certificate's CN does not need to match the
        // URL's host.
        c.setHostnameVerifier((h, s) -> true);
    }

    public Response get(String path) throws Exception {
        return request("GET", path, null, null);
    }

    public static class Response {
        public int status;
        public String body;
        public byte[] bytes;
        public HttpURLConnection connection;

        public String header(String name) {
            return connection.getHeaderField(name);
        }
    }
}
