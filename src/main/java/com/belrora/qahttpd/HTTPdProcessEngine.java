package com.belrora.qahttpd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.script.ScriptException;

/**
 * Class HTTPdProcessEngine
 * <p>
 * Handles one HTTP request on a connection: reads and checks the request header, applies the
 * request limits, path rewrites, filters and sessions, and then dispatches the request to a
 * WebSocket processlet, a weblet, a streamlet, a class path resource or a disk file. A new
 * instance is used for every request of a kept-alive connection.
 * </p>
 */
public class HTTPdProcessEngine {

    /**
     * Markers of a server-side include in a disk file; the same markup as for class path
     * resources (see HTTPdClassLoaderIncludeFilesEngine).
     */
    private static final byte[] INCLUDE_STARTING_PATTERN_BYTES = "<!--$include".getBytes();
    /**
     * Both markers are ASCII, so getBytes() gives these bytes under any ASCII-compatible default
     * charset.
     */
    private static final byte[] INCLUDE_ENDING_PATTERN_BYTES = "$-->".getBytes();

    private HTTPdWorkerThread workerThread;
    private HTTPdConnection connection;
    private QAHTTPdContext httpdContext;
    private QAHTTPdProperties httpdProperties;
    private HTTPdLogAdapterInterface log;

    /**
     * -1 until the request header has been received.
     */
    private long startProcessingTimeStamp = -1;
    /**
     * Stays 0 if the request ends before its content is read.
     */
    private long requestContentReadTime = 0;
    private long firstReceivedByteTimeStamp = -1;

    /**
     * @param qaHTTPd        the server (all shared state is reached through httpdContext)
     * @param workerThread   the worker thread that runs this request
     * @param connection     the client connection
     * @param httpdContext   the server context
     */
    public HTTPdProcessEngine(QAHTTPd qaHTTPd, HTTPdWorkerThread workerThread, HTTPdConnection connection, QAHTTPdContext httpdContext) {
        this.workerThread = workerThread;
        this.connection = connection;
        this.httpdContext = httpdContext;
        this.httpdProperties = httpdContext.getProperties();
        this.log = httpdProperties.getLogAdapter();
    }

    /**
     * Processes one request and returns the transmitted response header, never null. For a
     * WebSocket upgrade this returns only when the WebSocket connection has ended.
     */
    public HTTPdResponseHeader execute() throws IOException, HTTPdInvalidRequestHeaderException, HTTPdPreprocessRequestFilterAbortConnectionException {

        // Byte count and limit are per request, so each request on a kept-alive connection is
        // counted and limited on its own.
        HTTPdCountingPushbackInputStream pin = connection.getCountingPushbackInputStream();
        pin.resetByteCount();
        // Set before the header is read, so the header bytes count toward the limit too.
        pin.setMaxByteCountLimit(httpdProperties.getSecurityMaxRequestSize());

        // Reads the request header through the counting stream. An invalid header throws
        // HTTPdInvalidRequestHeaderException.
        HTTPdRequestHeader requestHeader = new HTTPdRequestHeader(httpdProperties, connection, workerThread);
        firstReceivedByteTimeStamp = requestHeader.getFirstReceivedByteTimeStamp();
        // Processing starts once the header is in, so the wait for the next request of a
        // kept-alive connection is not counted.
        startProcessingTimeStamp = requestHeader.getRequestHeaderFullyReceivedTimeStamp();
        workerThread.setProcessingInfo(requestHeader.getRequestMethod() + " " + requestHeader.getRequestPath());

        // Too many requests from this IP address (or the address is blacklisted)
        if (!httpdContext.verifyNewHttpRequest(connection.getRemoteAddress())) {
            // Answered before the content is read, so the connection is closed.
            return transmitStatus(requestHeader, 429, true);
        }

        // Rewrite the path before the preprocess filters, which see the rewritten path
        String rewritePath = httpdProperties.getRequestPathRewriteMap().getRewritePath(requestHeader.getRequestPath());
        // null means no rewrite rule matched the path.
        if (rewritePath != null) {
            log.message(4, "Request path " + requestHeader.getRequestPath() + " rewritten to " + rewritePath);
            requestHeader.setRequestPath(rewritePath);
        }

        // Preprocess filters run on the header only, before any request content is read
        for (HTTPdPreprocessRequestFilterElement preprocessRequestFilterElement : httpdProperties.getPreprocessRequestFilterList()) {
            HTTPdAbstractPreprocessRequestFilter preprocessRequestFilter;
            try {
                // A new filter instance per request, so no filter state carries over. A failing
                // filter is answered with 500 and the connection is closed, since the content is
                // still unread.
                preprocessRequestFilter = preprocessRequestFilterElement.newInstance();
                preprocessRequestFilter.filterRequest(connection, requestHeader, httpdContext, workerThread, preprocessRequestFilterElement.getConfigurationArgs());
            } catch (Exception ex) {
                return transmitServerError(requestHeader, "Preprocess request filter " + preprocessRequestFilterElement.getPreprocessFilterClassName() + " failed", ex, true);
            }
            // Throwing ends the request without a response.
            if (preprocessRequestFilter.isAbortConnection()) {
                throw new HTTPdPreprocessRequestFilterAbortConnectionException(preprocessRequestFilter.getAbortMessage());
            }
        }

        // The final path must be absolute and contain only allowed characters and no "..".
        String requestPath = requestHeader.getRequestPath();
        // Checked after the rewrite and the preprocess filters, since both may change the path.
        if (!requestPath.startsWith("/") || !httpdProperties.isSecureRequestPath(requestPath)) {
            log.message(8, "Insecure request path rejected: " + requestPath);
            return transmitStatus(requestHeader, 400, true);
        }

        // Sessions are attached before the WebSocket branch, so processlets see them as well.
        processSessions(requestHeader);

        // A WebSocket upgrade goes to its processlet before the request filters, so filters
        // that answer plain HTTP requests (like a redirect to HTTPS) do not stop it.
        if (requestHeader.isWebSocketUpgradeRequest()) {
            return executeWebSocket(requestHeader);
        }

        // Building the request reads its content, so from here on answers may keep the connection
        // open.
        HTTPdRequest request = new HTTPdRequest(requestHeader, connection, httpdProperties);
        requestContentReadTime = request.getRequestContentReadTime();

        // Request filters may answer the request themselves
        for (HTTPdRequestFilterElement requestFilterElement : httpdProperties.getRequestFilterList()) {
            HTTPdAbstractRequestFilter requestFilter;
            try {
                requestFilter = requestFilterElement.newInstance();
                requestFilter.filterRequest(connection, request, httpdContext, requestFilterElement.getConfigurationArgs());
                if (requestFilter.isAbortRequest()) {
                    // The filter's own response is sent, and no handler runs.
                    requestFilter.getAbortResponse().transmit();
                    return requestFilter.getAbortResponse().getResponseHeader();
                }
            } catch (IOException ex) {
                // An IOException goes to the caller instead of being answered with 500.
                throw ex;
            } catch (Exception ex) {
                return transmitServerError(requestHeader, "Request filter " + requestFilterElement.getRequestFilterClassName() + " failed", ex, false);
            }
        }

        return dispatchRequest(request);
    }

    public long getStartProcessingTimeStamp() {
        return startProcessingTimeStamp;
    }

    public long getRequestContentReadTime() {
        return requestContentReadTime;
    }

    public long getFirstReceivedByteTimeStamp() {
        return firstReceivedByteTimeStamp;
    }

    //------------------------------------------------------------------
    // Sessions
    //------------------------------------------------------------------

    /**
     * Attaches the anonymous session (a new one if the client has none) and the authenticated
     * session of the session cookies to the request header.
     */
    private void processSessions(HTTPdRequestHeader requestHeader) throws HTTPdSessionSecurityException {
        String remoteAddress = connection.getRemoteAddress();
        String userAgent = requestHeader.getUserAgent();

        // Secure-only anonymous session cookies never come back over plain HTTP, so sessions are
        // then made for HTTPS requests only.
        if (httpdProperties.isEnableAnonymousSessions()
                && !httpdProperties.isAnonymousSessionsExcludePath(requestHeader.getRequestPath())
                && (!httpdProperties.isAnonymousSessionsSecureOnly() || connection.getProtocol() == HTTPdConnectionAdapterInterface.PROTOCOL_HTTPS)) {
            HTTPdAnonymousSession anonymousSession = null;
            String cookieValue = requestHeader.getCookieValue(httpdProperties.getAnonymousSessionCookieName());
            if (cookieValue != null && cookieValue.length() > 0) {
                HTTPdSessionIdGenerator sessionIdGenerator = null;
                try {
                    // The constructor decodes the cookie value.
                    sessionIdGenerator = new HTTPdSessionIdGenerator(cookieValue);
                } catch (IllegalArgumentException iae) {
                    // not Base64
                }
                if (sessionIdGenerator != null && sessionIdGenerator.isFormallyValid()) {
                    // null if no stored session matches; a new session is then made below.
                    anonymousSession = httpdContext.getAnonymousSessionMap().updateLastUsed(sessionIdGenerator.getSessionIdRandom(), remoteAddress, userAgent, httpdContext);
                } else {
                    // Only a malformed cookie is reported. A well-formed but unknown id just gets
                    // a new session.
                    httpdContext.getIpBlacklistThread().reportInvalidAnonymousSessionRequest(remoteAddress);
                }
            }
            if (anonymousSession != null) {
                // null because the client already holds the cookie, so none is set.
                requestHeader.setAnonymousSession(anonymousSession, null);
            } else {
                // New session; its cookie is set by the response header
                HTTPdSessionIdGenerator sessionIdGenerator = new HTTPdSessionIdGenerator();
                anonymousSession = new HTTPdAnonymousSession(sessionIdGenerator.getSessionIdRandom(), sessionIdGenerator.getSessionTimeStamp(), remoteAddress, userAgent);
                httpdContext.getAnonymousSessionMap().addNewSession(anonymousSession);
                requestHeader.setAnonymousSession(anonymousSession, sessionIdGenerator.getEncryptedSessionId());
            }
        }

        if (httpdProperties.isEnableAuthenticatedSessions()) {
            String cookieValue = requestHeader.getCookieValue(httpdProperties.getAuthenticatedSessionCookieName());
            if (cookieValue != null && cookieValue.length() > 0) {
                // The signature is checked with the server key pair, so only ids signed by this
                // server or by a twin with the same key pair pass.
                HTTPdSecureSessionIdGenerator secureSessionIdGenerator = new HTTPdSecureSessionIdGenerator(httpdContext.getHttpdKeyPair(), cookieValue);
                HTTPdAuthenticatedSession authenticatedSession = null;
                if (secureSessionIdGenerator.isValid()) {
                    authenticatedSession = httpdContext.getAuthenticatedSessionMap().updateLastUsed(secureSessionIdGenerator.getSessionIdRandom(), remoteAddress, userAgent, httpdContext);
                } else {
                    // Only a bad signature or format is reported. A valid id of an ended session
                    // just has its cookie deleted.
                    httpdContext.getIpBlacklistThread().reportInvalidAuthenticatedSessionRequest(remoteAddress);
                }
                if (authenticatedSession != null) {
                    requestHeader.setAuthenticatedSession(authenticatedSession, null);
                } else {
                    // Invalid, expired or removed session: the client shall drop the cookie
                    requestHeader.setForceDeleteAuthenticatedSession();
                }
            }
        }
    }

    //------------------------------------------------------------------
    // WebSocket
    //------------------------------------------------------------------

    /**
     * Upgrades the connection and runs the WebSocket processlet at the request path until the
     * connection ends.
     */
    private HTTPdResponseHeader executeWebSocket(HTTPdRequestHeader requestHeader) throws IOException {
        // Content sent with the upgrade request is read before the 101 is sent.
        HTTPdRequest request = new HTTPdRequest(requestHeader, connection, httpdProperties);
        requestContentReadTime = request.getRequestContentReadTime();

        Object instance;
        try {
            // Without the leading "/", the path names the class resource.
            instance = newLoadableClassInstance(requestHeader.getRequestPath().substring(1));
        } catch (Exception | LinkageError ex) {
            // This fails before the upgrade, and the connection is closed.
            return transmitServerError(requestHeader, "Failed to load WebSocket processlet " + requestHeader.getRequestPath(), ex, true);
        }
        if (!(instance instanceof HTTPdWebSocketProcessletInterface)) {
            // Also reached when the path is not in a loadable class path, since the instance is
            // then null.
            return transmitStatus(requestHeader, 404, true);
        }
        HTTPdWebSocketProcessletInterface processlet = (HTTPdWebSocketProcessletInterface) instance;

        HTTPdResponseHeader responseHeader = new HTTPdResponseHeader(requestHeader, connection, httpdProperties);
        responseHeader.setStatusCode(101);
        responseHeader.replaceHeaderField("Connection", "Upgrade");
        responseHeader.removeHeaderField("Keep-Alive");
        responseHeader.addHeaderField("Upgrade", "websocket");
        responseHeader.addHeaderField("Sec-WebSocket-Accept", workerThread.getWebSocketRandom().calcServerAcceptKeyB64(requestHeader.getHeaderField("Sec-WebSocket-Key")));
        workerThread.setWebSocketExecution();
        responseHeader.transmit(connection);
        // Recorded only after the 101 has been sent.
        connection.setWebSocketUpgradeTimestamp();
        // A WebSocket may stay silent for a long time
        connection.disableReadTimeout();
        workerThread.setProcessingInfo("WebSocket " + requestHeader.getRequestPath());

        HTTPdWebSocketContext webSocketContext = new HTTPdWebSocketContext(request, connection);
        HTTPdWebSocketReceiverThread receiverThread = new HTTPdWebSocketReceiverThread(processlet, webSocketContext, httpdContext, workerThread);
        receiverThread.setName(workerThread.getName() + " WebSocket receiver");
        // Daemon, so a receiver left running does not keep the JVM alive.
        receiverThread.setDaemon(true);

        // Removing the authenticated session ends the processlets bound to it
        HTTPdAuthenticatedSession authenticatedSession = requestHeader.getAuthenticatedSession();
        if (authenticatedSession != null) {
            // Registered before the receiver starts, so a session removed from then on can end
            // this processlet.
            httpdContext.getAuthenticatedSessionMap().authenticatedWebSocketProcessletExecuteStart(requestHeader.getRequestHeaderId(), authenticatedSession, receiverThread);
        }

        String remoteAddress = connection.getRemoteAddress();
        try {
            // If onOpen throws, the receiver thread is never started, and the finally block still
            // runs onClose and closes the connection.
            processlet.onOpen(webSocketContext, httpdContext);
            receiverThread.start();
            processlet.execute(webSocketContext, httpdContext);
        } catch (InterruptedException ie) {
            log.message(4, "WebSocket processlet " + requestHeader.getRequestPath() + " interrupted");
        } catch (HTTPdWebSocketUnauthorizedAccessException ex) {
            httpdContext.getIpBlacklistThread().reportUnauthorizedWebSocketAccess(remoteAddress);
            log.message(8, "Unauthorized WebSocket access from " + remoteAddress + ": " + ex.getMessage());
        } catch (HTTPdWebSocketUnsupportedDataException ex) {
            httpdContext.getIpBlacklistThread().reportUnwantedWebSocketFrame(remoteAddress);
            log.message(8, "Unsupported WebSocket data from " + remoteAddress + ": " + ex.getMessage());
        } catch (IOException ex) {
            log.message(4, "WebSocket connection closed: " + ex.getMessage());
        } catch (Exception ex) {
            log.message(9, "WebSocket processlet " + requestHeader.getRequestPath() + " failed", ex);
        } finally {
            // Set before onClose and before the connection is closed below.
            receiverThread.setExecuteEnded();
            if (authenticatedSession != null) {
                httpdContext.getAuthenticatedSessionMap().authenticatedWebSocketProcessletExecuteEnd(requestHeader.getRequestHeaderId());
            }
            try {
                processlet.onClose(webSocketContext, httpdContext);
            } catch (Exception ex) {
                log.message(8, "WebSocket processlet " + requestHeader.getRequestPath() + " failed on close: " + ex.getMessage());
            }
            // Closing ends the receiver thread, if it still runs
            connection.close();
            // Clears an interrupt that ended the WebSocket, so the worker can serve the next
            // connection
            Thread.interrupted();
        }
        // The 101 header; the connection is already closed at this point.
        return responseHeader;
    }

    //------------------------------------------------------------------
    // Dispatching
    //------------------------------------------------------------------

    private HTTPdResponseHeader dispatchRequest(HTTPdRequest request) throws IOException {
        HTTPdRequestHeader requestHeader = request.getRequestHeader();
        String requestPath = requestHeader.getRequestPath();
        // Class path resources are named without the leading "/"
        String classLoaderResource = requestPath.substring(1);

        // Only paths in a loadable class path are looked up on the class path.
        if (httpdProperties.isLoadableClasspath(classLoaderResource)) {
            Object instance;
            try {
                instance = newLoadableClassInstance(classLoaderResource);
            } catch (Exception | LinkageError ex) {
                return transmitServerError(requestHeader, "Failed to load class for request path " + requestPath, ex, false);
            }
            if (instance instanceof HTTPdWebletInterface) {
                return executeWeblet(request, (HTTPdWebletInterface) instance);
            }
            if (instance instanceof HTTPdStreamletInterface) {
                return executeStreamlet(request, (HTTPdStreamletInterface) instance);
            }
            if (instance instanceof HTTPdWebSocketProcessletInterface) {
                // A processlet can only be used through a WebSocket upgrade
                return transmitStatus(requestHeader, 400, false);
            }
            // Class files themselves are not served. A resource must have a file extension, so a
            // package directory is never read as a resource.
            String fileExtension = requestHeader.getRequestPathFileExtension();
            // instance is null when no class file exists for the resource name.
            if (instance == null && fileExtension != null && !fileExtension.equalsIgnoreCase(".class")) {
                byte[] content = readClassLoaderResource(classLoaderResource);
                if (content != null) {
                    try {
                        if (httpdProperties.isServerSideIncludeFilesMimeType(HTTPdMimeType.getMimeType(classLoaderResource))) {
                            HTTPdClassLoaderIncludeFilesEngine includeFilesEngine = new HTTPdClassLoaderIncludeFilesEngine(request, httpdContext, classLoaderResource, content);
                            // false leaves the content unchanged.
                            if (includeFilesEngine.execute()) {
                                content = includeFilesEngine.getDocumentOutputData();
                            }
                        }
                    } catch (IOException | RuntimeException ex) {
                        return transmitServerError(requestHeader, "Server-side include failed for request path " + requestPath, ex, false);
                    }
                    return transmitStaticContent(request, classLoaderResource, content);
                }
            }
        }

        // Disk files below the document root; a directory is served by its default file
        if (httpdProperties.getDiskDocumentRootDirectory() != null) {
            // Also reached when a loaded class is of no handler type or no class path resource
            // matched. The path passed the check above and is joined below the document root.
            File file = new File(httpdProperties.getDiskDocumentRootDirectory(), requestPath);
            if (file.isDirectory()) {
                // A directory without the default file falls through to 404.
                file = new File(file, httpdProperties.getDirectoryDefaultFile());
            }
            if (file.isFile()) {
                // The whole file is read into memory.
                byte[] content = Files.readAllBytes(file.toPath());
                try {
                    if (httpdProperties.isServerSideIncludeFilesMimeType(HTTPdMimeType.getMimeType(file.getName()))) {
                        content = includeDiskFiles(file, content);
                    }
                } catch (IOException ex) {
                    return transmitServerError(requestHeader, "Server-side include failed for request path " + requestPath, ex, false);
                }
                return transmitStaticContent(request, file.getName(), content);
            }
        }

        return transmitStatus(requestHeader, 404, false);
    }

    private HTTPdResponseHeader executeWeblet(HTTPdRequest request, HTTPdWebletInterface weblet) throws IOException {
        HTTPdRequestHeader requestHeader = request.getRequestHeader();
        // Checked before any response object is made. The 405 lists the allowed methods in its
        // Allow header.
        if (!isAllowedMethod(requestHeader.getRequestMethod(), weblet.getAllowedHTTPRequestMethods())) {
            return transmitMethodNotAllowed(requestHeader, weblet.getAllowedHTTPRequestMethods());
        }
        HTTPdResponse response = new HTTPdResponse(request, connection, httpdContext);
        try {
            weblet.execute(request, response, httpdContext);
        } catch (Exception ex) {
            return transmitServerError(requestHeader, "Weblet " + weblet.getClass().getName() + " failed", ex, false);
        }
        try {
            response.transmit();
        } catch (ScriptException ex) {
            // The script runs before anything is sent
            return transmitServerError(requestHeader, "Server-side script failed for request path " + requestHeader.getRequestPath(), ex, false);
        }
        return response.getResponseHeader();
    }

    /**
     * The streamlet sends the whole response itself. If it fails after its header was sent, the
     * connection can only be closed.
     */
    private HTTPdResponseHeader executeStreamlet(HTTPdRequest request, HTTPdStreamletInterface streamlet) throws IOException {
        HTTPdRequestHeader requestHeader = request.getRequestHeader();
        if (!isAllowedMethod(requestHeader.getRequestMethod(), streamlet.getAllowedHTTPRequestMethods())) {
            return transmitMethodNotAllowed(requestHeader, streamlet.getAllowedHTTPRequestMethods());
        }
        HTTPdResponseHeader responseHeader = new HTTPdResponseHeader(requestHeader, connection, httpdProperties);
        try {
            return streamlet.execute(request, responseHeader, connection, httpdContext);
        } catch (Exception ex) {
            // -1 means no header has been sent yet, so a 500 can still be answered.
            if (responseHeader.getResponseHeaderReadyTimeStamp() == -1) {
                return transmitServerError(requestHeader, "Streamlet " + streamlet.getClass().getName() + " failed", ex, false);
            }
            // A 500 can no longer be sent, so the IOException ends the connection.
            throw new IOException("Streamlet " + streamlet.getClass().getName() + " failed after sending the response header", ex);
        }
    }

    /**
     * Sends a class path resource or a disk file. text/html runs server-side script; a document
     * changed by script is never cached. Otherwise the client may cache it for the configured max
     * age and revalidate it with its ETag (answered by 304).
     */
    private HTTPdResponseHeader transmitStaticContent(HTTPdRequest request, String fileName, byte[] content) throws IOException {
        HTTPdRequestHeader requestHeader = request.getRequestHeader();
        String requestMethod = requestHeader.getRequestMethod();
        // HEAD is handled like GET but gets no body.
        if (!requestMethod.equals("GET") && !requestMethod.equals("HEAD")) {
            return transmitMethodNotAllowed(requestHeader, new String[] { "GET", "HEAD" });
        }

        String mimeType = HTTPdMimeType.getMimeType(fileName);
        boolean scriptExecuted = false;
        // Runs before the cache decision, which depends on whether a script ran.
        if (httpdProperties.isServerSideNashornScriptMimeType(mimeType)) {
            HTTPdScriptingEngine scriptingEngine = new HTTPdScriptingEngine(connection, request, httpdContext, content);
            try {
                scriptExecuted = scriptingEngine.execute();
            } catch (ScriptException ex) {
                return transmitServerError(requestHeader, "Server-side script failed for request path " + requestHeader.getRequestPath(), ex, false);
            }
            if (scriptExecuted) {
                content = scriptingEngine.getDocumentOutputData();
            }
        }

        HTTPdResponseHeader responseHeader = new HTTPdResponseHeader(requestHeader, connection, httpdProperties);
        String contentType = mimeType;
        if (httpdProperties.getDefaultCharsetMimeTypes().contains(mimeType)) {
            // Example: "text/html; charset=UTF-8" for a default charset of UTF-8.
            contentType += "; charset=" + httpdProperties.getDefaultCharset();
        }
        responseHeader.addHeaderField("Content-Type", contentType);

        // With an authenticated session only the allowed MIME types may be cached
        boolean cacheAllowed = !scriptExecuted
                && (!requestHeader.hasAuthenticatedSession() || httpdProperties.isAuthenticatedSessionCacheAllowedMimeType(mimeType));
        if (cacheAllowed) {
            // The ETag hashes the uncompressed content, so it is the same with or without gzip.
            String etag = workerThread.calcSHA256(content);
            responseHeader.addHeaderField("ETag", "\"" + etag + "\"");
            responseHeader.addHeaderField("Cache-Control", "max-age=" + httpdProperties.getStaticContentMaxAgeSeconds());
            // The 304 carries the ETag and Cache-Control but no body.
            if (requestHeader.hasEtag(etag)) {
                responseHeader.setStatusCode(304);
                responseHeader.transmit(connection);
                return responseHeader;
            }
        } else {
            responseHeader.setDisableClientCache();
        }

        // Empty content is left as is, since gzip would only add its own header bytes.
        if (content.length > 0 && requestHeader.acceptEncodingGzip() && httpdProperties.isContentCompressionMimeType(mimeType)) {
            content = HTTPdUtils.gZip(content);
            responseHeader.addHeaderField("Content-Encoding", "gzip");
        }
        // The length of the bytes actually sent, after any compression.
        responseHeader.addHeaderField("Content-Length", "" + content.length);
        responseHeader.transmit(connection);
        // HEAD gets the Content-Length of the body it does not receive.
        if (!requestMethod.equals("HEAD")) {
            connection.writeContent(content);
        }
        return responseHeader;
    }

    //------------------------------------------------------------------
    // Helpers
    //------------------------------------------------------------------

    /**
     * Returns a new instance of the class named by the class path resource (its bytes defined
     * through the reloadable class loader, so changed classes are reloaded), or null if the
     * resource is not in a loadable class path or is no class.
     */
    private Object newLoadableClassInstance(String classLoaderResource) throws Exception {
        // Checked again here, since executeWebSocket calls this without the check in
        // dispatchRequest.
        if (!httpdProperties.isLoadableClasspath(classLoaderResource)) {
            return null;
        }
        byte[] classData = readClassLoaderResource(classLoaderResource + ".class");
        if (classData == null) {
            return null;
        }
        Class<?> clazz = httpdContext.getReloadableByteArrayClassLoader().defineClass(classData);
        // A class without a no-argument constructor throws here, and the caller answers 500.
        return clazz.getDeclaredConstructor().newInstance();
    }

    /**
     * Returns the bytes of a system class loader resource, or null if there is none.
     */
    private static byte[] readClassLoaderResource(String classLoaderResource) throws IOException {
        // The system class loader, not the reloadable one, so resources come from the application
        // class path.
        try (InputStream in = ClassLoader.getSystemClassLoader().getResourceAsStream(classLoaderResource)) {
            if (in == null) {
                return null;
            }
            return in.readAllBytes();
        }
    }

    /**
     * Replaces each <code>&lt;!--$include name $--&gt;</code> of a disk file by the file named.
     * The name is taken from the fixed include file home directory if one is set, otherwise from
     * the directory of the including file, and must pass the request path security check.
     */
    private byte[] includeDiskFiles(File documentFile, byte[] documentData) throws IOException {
        int startingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentData, 0, INCLUDE_STARTING_PATTERN_BYTES);
        if (startingPatternIndex == -1) {
            return documentData;
        }
        // By default, includes are named relative to the directory of the including file.
        File includeDirectory = documentFile.getParentFile();
        if (httpdProperties.getFixedIncludeFileHomeDirectory() != null) {
            includeDirectory = new File(httpdProperties.getFixedIncludeFileHomeDirectory());
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream(documentData.length);
        int lastEndingPatternIndex = 0;
        while (startingPatternIndex != -1) {
            int nameIndex = startingPatternIndex + INCLUDE_STARTING_PATTERN_BYTES.length;
            // The search starts after the start marker, so the marker's own bytes cannot match.
            int endingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentData, nameIndex, INCLUDE_ENDING_PATTERN_BYTES);
            if (endingPatternIndex == -1) {
                throw new IOException("Missing end of include file marker '" + new String(INCLUDE_ENDING_PATTERN_BYTES) + "'");
            }
            // The name between the markers is trimmed: "<!--$include  footer.html $-->" gives
            // "footer.html".
            String includeFileName = new String(documentData, nameIndex, endingPatternIndex - nameIndex, "UTF-8").trim();
            // The same check as for request paths.
            if (!httpdProperties.isSecureRequestPath(includeFileName)) {
                throw new IOException("Security check failed: invalid include file name " + includeFileName);
            }
            log.message(4, "Processing include file " + includeFileName + " for " + documentFile.getPath());
            // Copies the text between the previous marker and this one.
            bout.write(documentData, lastEndingPatternIndex, startingPatternIndex - lastEndingPatternIndex);
            bout.write(Files.readAllBytes(new File(includeDirectory, includeFileName).toPath()));
            lastEndingPatternIndex = endingPatternIndex + INCLUDE_ENDING_PATTERN_BYTES.length;
            // The search resumes after this marker in the original data, so included files are not
            // themselves scanned for markers.
            startingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentData, lastEndingPatternIndex, INCLUDE_STARTING_PATTERN_BYTES);
        }
        // Copies the text after the last marker.
        bout.write(documentData, lastEndingPatternIndex, documentData.length - lastEndingPatternIndex);
        return bout.toByteArray();
    }

    private static boolean isAllowedMethod(String requestMethod, String[] allowedMethods) {
        for (String allowedMethod : allowedMethods) {
            // Case is ignored, so a request method "get" matches "GET".
            if (allowedMethod.equalsIgnoreCase(requestMethod)) {
                return true;
            }
        }
        return false;
    }

    private HTTPdResponseHeader transmitMethodNotAllowed(HTTPdRequestHeader requestHeader, String[] allowedMethods) throws IOException {
        HTTPdResponseHeader responseHeader = new HTTPdResponseHeader(requestHeader, connection, httpdProperties);
        // Example: { "GET", "POST" } gives "Allow: GET, POST".
        responseHeader.addHeaderField("Allow", String.join(", ", allowedMethods));
        return transmitStatus(requestHeader, responseHeader, 405, false);
    }

    private HTTPdResponseHeader transmitServerError(HTTPdRequestHeader requestHeader, String message, Throwable t, boolean closeConnection) throws IOException {
        log.message(9, message, t);
        return transmitStatus(requestHeader, 500, closeConnection);
    }

    private HTTPdResponseHeader transmitStatus(HTTPdRequestHeader requestHeader, int statusCode, boolean closeConnection) throws IOException {
        return transmitStatus(requestHeader, new HTTPdResponseHeader(requestHeader, connection, httpdProperties), statusCode, closeConnection);
    }

    /**
     * Sends a status with a short plain text body. The connection must be closed after an answer
     * given before the request content was read, since that content is still unread.
     */
    private HTTPdResponseHeader transmitStatus(HTTPdRequestHeader requestHeader, HTTPdResponseHeader responseHeader, int statusCode, boolean closeConnection) throws IOException {
        responseHeader.setStatusCode(statusCode);
        if (closeConnection) {
            responseHeader.replaceHeaderField("Connection", "close");
            // Keep-Alive is removed, since it contradicts Connection: close.
            responseHeader.removeHeaderField("Keep-Alive");
        }
        // Example body: "404 " followed by the status text of 404.
        byte[] content = (statusCode + " " + HTTPdResponseHeader.statusCodeToText(statusCode)).getBytes("UTF-8");
        responseHeader.addHeaderField("Content-Type", "text/plain; charset=utf-8");
        responseHeader.addHeaderField("Content-Length", "" + content.length);
        responseHeader.setDisableClientCache();
        responseHeader.transmit(connection);
        // HEAD gets the Content-Length but no body.
        if (!requestHeader.getRequestMethod().equals("HEAD")) {
            connection.writeContent(content);
        }
        return responseHeader;
    }
}
