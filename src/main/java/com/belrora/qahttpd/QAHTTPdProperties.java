/*
 * Holds the complete configuration of one QAHTTPdServer instance: public static defaults,
 * per-instance fields that the constructor fills from those defaults, and accessors for every
 * value. Several setters keep derived state in step with the value they store. For example, the
 * allowed path characters are mirrored in a hash set, and the status pages switch their rewrite
 * routes and class-path patterns on and off together. Adapter, filter and extension registration
 * methods load classes by name and append them to lists or a nickname map. isSecureRequestPath and
 * the wildcard checks turn the settings into yes/no answers for requests, and getJsonObject
 * exports everything as labelled JSON rows.
 */
package com.belrora.qahttpd;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLServerSocketFactory;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/*
*
* The QAHTTPdProperties are used to configure an QAHTTPdServer instance.
*
*/
public class QAHTTPdProperties {
// -------------------------------------------------------------------
// DEFAULT VALUES
public static final String MAIN_THREAD_NAME = "QAHTTPd";
/**
 * Seed for the per-instance set of cacheable MIME types, which the constructor copies into
 * authenticatedSessionCacheAllowedMimeTypesHashSet. Later edits to that set leave this list alone.
 * The list stays a mutable ArrayList even though the reference is final, so adding to it changes
 * the starting set of instances built afterwards.
 */
public static final ArrayList<String> DEFAULT_AUTHENTICATED_SESSION_CACHE_ALLOWED_MIME_TYPES = new ArrayList<>(
        List.of("text/css", "application/javascript", "image/gif", "image/jpeg", "image/png", "font/woff2"));
/**
 * Only the class name is kept here; the adapter object itself lives in the logAdapter field.
 */
public static final String LOG_ADAPTER_CLASS = "com.belrora.qahttpd.HTTPdLogAdapter"; // default logadapter class name
/**
 * The constructor adds these patterns to dynamicClassloaderPaths, and setServerStatusPageEnabled
 * adds or removes them again. They have no leading slash, which is the form addLoadableClassPath
 * enforces.
 */
public static final ArrayList<String> DYNAMIC_CLASSLOADER_PATHS = new ArrayList<>(
        List.of("com/belrora/qahttpd/demo/*", "com/belrora/qahttpd/internalapi/*"));
/**
 * Default whitelist for isSecureRequestPath: letters, digits and the symbols $ - _ . + ( ) /. A
 * path containing any other character, such as a space, '?', '%' or '#', is rejected. The
 * constructor stores this same array reference rather than a copy.
 */
public static final char[] SECURITY_REQUEST_PATH_SAVE_CHARSET_DEFAULT = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789$-_.+()/".toCharArray();
/**
 * Matched as a plain substring with indexOf, so ".." rejects "/a/../b" and equally "/file..txt".
 */
public static final String[] SECURITY_REQUEST_PATH_FORBIDDEN_PATTERNS = { ".." }; // always reject any request path that has forbidden patterns
public static final long SECURITY_MAX_REQUEST_SIZE = 65535L; // 64kB
public static final long SECURITY_MAX_INBOUND_WEBSOCKET_TRAFFIC_PER_CONNECTION = 16384L; // 16kB
public static final long SECURITY_MAX_INBOUND_WEBSOCKET_PAYLOAD_LENGTH_PER_FRAME = 8192; // 8kB
/**
 * Copied into securityIpBlacklistEnabled. When that field is false, getJsonObject omits every
 * blacklist and rate-limit row.
 */
public static final boolean SECURITY_IP_BLACKLIST_ENABLED = true;
/**
 * Every *_TIME_FRAME constant is in seconds, as the getJsonObject labels state, so 5 * 60 is a
 * 300-second window. It pairs by name with the *_LIMIT constant below it, which is a count within
 * that window.
 */
public static final int SECURITY_INBOUND_WEBSOCKET_TRAFFIC_LIMIT_EXCEEDED_PER_IP_TIME_FRAME = 5 * 60;
public static final int SECURITY_INBOUND_WEBSOCKET_TRAFFIC_LIMIT_EXCEEDED_PER_IP_LIMIT = 3;
public static final int SECURITY_INBOUND_WEBSOCKET_PAYLOAD_LIMIT_EXCEEDED_PER_IP_TIME_FRAME = 5 * 60;
public static final int SECURITY_INBOUND_WEBSOCKET_PAYLOAD_LIMIT_EXCEEDED_PER_IP_LIMIT = 2;
public static final int SECURITY_REQUEST_SIZE_LIMIT_EXCEEDED_PER_IP_TIME_FRAME = 5 * 60;
public static final int SECURITY_REQUEST_SIZE_LIMIT_EXCEEDED_PER_IP_LIMIT = 6;
/**
 * Read with the next constant: 100 requests per IP within a 10-second window, an average of 10
 * requests per second.
 */
public static final int SECURITY_MAX_REQUESTS_PER_IP_TIME_FRAME = 10;
public static final int SECURITY_MAX_REQUESTS_PER_IP_LIMIT = 100;
/**
 * Same 100-in-10-seconds shape as the request limit, here applied to inbound WebSocket frames.
 */
public static final int SECURITY_MAX_INBOUND_WEBSOCKET_FRAMES_PER_IP_TIME_FRAME = 10;
public static final int SECURITY_MAX_INBOUND_WEBSOCKET_FRAMES_PER_IP_LIMIT = 100;
/**
 * 6 invalid requests per IP per 60 seconds. This is far tighter than the 100-per-10-seconds budget
 * for ordinary requests.
 */
public static final int SECURITY_MAX_INVALID_REQUESTS_PER_IP_TIME_FRAME = 60;
public static final int SECURITY_MAX_INVALID_REQUESTS_PER_IP_LIMIT = 6;
public static final int SECURITY_MAX_UNWANTED_WEBSOCKET_FRAMES_PER_IP_TIME_FRAME = 60;
public static final int SECURITY_MAX_UNWANTED_WEBSOCKET_FRAMES_PER_IP_LIMIT = 3;
public static final int SECURITY_MAX_UNAUTHORIZED_WEBSOCKET_ACCESS_PER_IP_TIME_FRAME = 5 * 60;
public static final int SECURITY_MAX_UNAUTHORIZED_WEBSOCKET_ACCESS_PER_IP_LIMIT = 6;
/**
 * A long in milliseconds, unlike the int constants around it, which count seconds or events.
 */
public static final long SECURITY_REJECT_CONNECTION_DELAY = 50; // 50 milliseconds
/**
 * 30 * 60 gives 1800 seconds.
 */
public static final int SECURITY_IP_BLACKLIST_BLOCK_TIME = 30 * 60;
/**
 * A plain ceiling with no paired time frame.
 */
public static final int SECURITY_MAX_CONNECTIONS_PER_IP_LIMIT = 60;
public static final int SECURITY_MAX_ANONYMOUS_FORM_SUBMIT_PER_IP_TIME_FRAME = 3 * 60;
public static final int SECURITY_MAX_ANONYMOUS_FORM_SUBMIT_PER_IP_LIMIT = 6;
public static final int SECURITY_MAX_AUTHENTICATED_FORM_SUBMIT_PER_IP_TIME_FRAME = 60;
public static final int SECURITY_MAX_AUTHENTICATED_FORM_SUBMIT_PER_IP_LIMIT = 120;
/**
 * Session-count ceilings have no time frame: 128 anonymous sessions per IP, against 32
 * authenticated ones further down.
 */
public static final int SECURITY_MAX_ANONYMOUS_SESSIONS_PER_IP_LIMIT = 128;
public static final int SECURITY_MAX_IPS_PER_ANONYMOUS_SESSION_LIMIT = 32;
/**
 * Zero user-agent changes are allowed for an anonymous session; the authenticated counterpart
 * below is also zero.
 */
public static final int SECURITY_MAX_USER_AGENT_CHANGES_PER_ANONYMOUS_SESSION_LIMIT = 0;
public static final int SECURITY_MAX_INVALID_ANONYMOUS_SESSIONS_PER_IP_TIME_FRAME = 5 * 60;
public static final int SECURITY_MAX_INVALID_ANONYMOUS_SESSIONS_PER_IP_LIMIT = 24;
public static final int SECURITY_MAX_AUTHENTICATION_FAILURES_PER_IP_TIME_FRAME = 5 * 60;
public static final int SECURITY_MAX_AUTHENTICATION_FAILURES_PER_IP_LIMIT = 30;
public static final int SECURITY_MAX_AUTHENTICATED_SESSIONS_PER_IP_LIMIT = 32;
public static final int SECURITY_MAX_IPS_PER_AUTHENTICATED_SESSION_LIMIT = 32;
public static final int SECURITY_MAX_USER_AGENT_CHANGES_PER_AUTHENTICATED_SESSION_LIMIT = 0;
public static final int SECURITY_MAX_INVALID_AUTHENTICATED_SESSIONS_PER_IP_TIME_FRAME = 5 * 60;
public static final int SECURITY_MAX_INVALID_AUTHENTICATED_SESSIONS_PER_IP_LIMIT = 30;
/**
 * Default for directoryDefaultFile; each instance can replace it through setDirectoryDefaultFile.
 */
public static final String DOCUMENT_DIRECTORY_DEFAULT_FILE = "index.html";
public static final String CONTENT_LANGUAGE = "en";
public static final String DEFAULT_CHARSET = "utf-8";
/**
 * MIME types that get defaultCharset attached. Unlike the other MIME defaults, the constructor
 * stores this very list in defaultCharsetMimeTypes instead of copying its elements.
 */
public static final ArrayList<String> DEFAULT_CHARSET_MIME_TYPES = new ArrayList<>(
        List.of("text/plain", "text/html", "text/css", "application/javascript", "application/json", "application/xml", "application/xhtml+xml") );
/**
 * Seed for contentCompressionMimeTypesHashSet. The constructor copies it element by element, so
 * each instance's set can change independently of this list.
 */
public static final ArrayList<String> DEFAULT_CONTENT_COMPRESSION_MIME_TYPES = new ArrayList<>(
        List.of("text/plain", "text/html", "text/css", "application/javascript", "application/json", "application/xml", "application/xhtml+xml") );
/**
 * Seed copied into serverSideNashornScriptMimeTypesHashSet; it holds only text/html.
 */
public static final ArrayList<String> DEFAULT_SERVER_SIDE_NASHORN_SCRIPT_MIME_TYPES = new ArrayList<>(
        List.of("text/html") );
/**
 * Seed copied into serverSideIncludeFilesMimeTypesHashSet; it also holds only text/html.
 */
public static final ArrayList<String> DEFAULT_SERVER_SIDE_INCLUDE_FILES_MIME_TYPES = new ArrayList<>(
        List.of("text/html") );

// -------------------------------------------------------------------
// PROPERTIES
private String serverName = null;
/**
 * Stays null until set. getJsonObject prints it through string concatenation, so an unset value
 * appears as the text "null".
 */
private String serverDNSName = null;
private String mainThreadName = MAIN_THREAD_NAME;
/**
 * Grows with each addIpPortAdapter call. getIpPortAdapters hands out this list itself.
 */
private ArrayList<QAHTTPdIpPortAdapter> ipPortAdapters = new ArrayList<QAHTTPdIpPortAdapter>();
/**
 * Keyed by nickname, so registering a second adapter under the same nickname replaces the first.
 */
private HashMap<String,HTTPdSQLConnectionAdapterInstance> sqlConnectionAdapters = new HashMap<String,HTTPdSQLConnectionAdapterInstance>();
private int keepAliveConnectionTimeoutHint = 15; // in Seconds
private int clientConnectionReadTimeoutSeconds = 15; // in Seconds
/**
 * getJsonObject reports the value -1 as "disabled".
 */
private int clientSocketsSoLingerSeconds = 10; // default value is 10 (-1 = disabled)
private int expandWorkerPoolPercent = 35; // default: increase the worker thread pool by 35%
private int minExpandWorkerPoolThreads = 4; // minimum threads to be used when expanding the worker thread pool
private int maxWorkerThreadIdleTimeSeconds = 15; // time in seconds until an idle worker thread gets closed (default 15 sec)
private int maxWorkerThreadBusyTimeoutSeconds = 60; // Kill worker threads that are busy for longer than this timeout in seconds
private int maxWorkerThreadProcessingTimeoutSeconds = 30; // Kill worker threads that are processing for longer than this timeout in seconds
private int maxWebSocketConnectTimeSeconds = 30 * 60; // 30 Minutes; Disconnect WebSocket Connect after this time
private int staticContentMaxAgeSeconds = 60; // 1 minute
/**
 * When false, getJsonObject leaves out the anonymous-session rows and the anonymous-session
 * security limits.
 */
private boolean enableAnonymousSessions = true;
private boolean anonymousSessionsSecureOnly = false; // should only be enabled if server is only accessed using HTTPS
private int anonymousSessionTimeoutSeconds = 15 * 60; // 15 Minutes
private int anonymousSessionMaxTimeSeconds = 60 * 60; // 60 Minutes
/**
 * Patterns that isAnonymousSessionsExcludePath tests with HTTPdUtils.matchToWildcardString. The
 * set starts empty, so no path is excluded until addAnonymousSessionsExcludePath is called.
 */
private HashSet<String> anonymousSessionsExcludePaths = new HashSet<String>();
private String anonymousSessionCookieName = "AnonymousSessionId";
/**
 * When false, getJsonObject leaves out the authenticated-session rows and their security limits.
 */
private boolean enableAuthenticatedSessions = true;
private boolean authenticatedSessionsSecureOnly = true; // default true
private int authenticatedSessionTimeoutSeconds = 60 * 60; // 1 hour
private int authenticatedSessionMaxTimeSeconds = 12 * 60 * 60; // 12 Hours
private HashSet<String> authenticatedSessionCacheAllowedMimeTypesHashSet = new HashSet<String>(); // filled with the default mime types in the constructor
/**
 * Given its default name in the constructor rather than here; it is null only until that point.
 */
private String authenticatedSessionCookieName = null;
private int logLevel = 7;
private String logAdapterClass = LOG_ADAPTER_CLASS; // log adapter class name
/**
 * Stays null until the protected setLogAdapter runs. getJsonObject dereferences it, so it must be
 * set before any export.
 */
private HTTPdLogAdapterInterface logAdapter = null; // log adapter class
/**
 * Class-path patterns without a leading slash. The constructor creates and fills the set,
 * addLoadableClassPath extends it, and setServerStatusPageEnabled(false) takes the demo entries
 * out again.
 */
private HashSet<String> dynamicClassloaderPaths = null; // paths that are part of the classpath, for use with the dynamic classloader
/**
 * Re-sorted by execution order after every addScriptingEngineExtension call.
 */
private ArrayList<QAHTTPdScriptingEngineExtension> scriptingEngineExtensions = null;
private String diskDocumentRootDirectory = null; // disk directory that is containing our documents
private String directoryDefaultFile = DOCUMENT_DIRECTORY_DEFAULT_FILE;
/**
 * Created in the constructor and preloaded there with the ten status-page routes.
 */
private HTTPdRequestPathRewriteMap requestPathRewriteMap = null;
/**
 * Both filter lists keep insertion order; unlike the scripting extensions they are never
 * re-sorted.
 */
private LinkedList<HTTPdPreprocessRequestFilterElement> preprocessRequestFilterList = null;
private LinkedList<HTTPdRequestFilterElement> requestFilterList = null;
private String contentLanguage = CONTENT_LANGUAGE;
private String defaultCharset = DEFAULT_CHARSET;
/**
 * After construction this points at the shared static list until setDefaultCharsetMimeTypes
 * replaces it.
 */
private ArrayList<String> defaultCharsetMimeTypes = DEFAULT_CHARSET_MIME_TYPES; // add charset to http-response mime-types
private HashSet<String> contentCompressionMimeTypesHashSet = null; // white list for MIME-Types sent compressed
private HashSet<String> serverSideNashornScriptMimeTypesHashSet = null;
private HashSet<String> serverSideIncludeFilesMimeTypesHashSet = null;
private String fixedIncludeFileHomeDirectory = null;
private String securityHttpResponseHeaderContentSecurityPolicy = "";
/**
 * The charset array and securityRequestPathSaveHashSet must describe the same characters.
 * setSecurityRequestPathSaveCharset rewrites both.
 */
private char[] securityRequestPathSaveCharset = null;
/**
 * Set of boxed Characters built from the charset array, so isSecureRequestPath checks each path
 * character with a hash lookup instead of scanning the array.
 */
private HashSet<Character> securityRequestPathSaveHashSet = null;
private String[] securityRequestPathForbiddenPatterns = null; // always reject any request path that has forbidden patterns
/**
 * The constructor overwrites every -1 in this block with the matching SECURITY_* default, so no -1
 * is seen on a freshly built instance.
 */
private long securityMaxRequestSize = -1;
private long securityMaxInboundWebSocketTrafficPerConnection = -1;
private long securityMaxInboundWebSocketPayloadLengthPerFrame = -1;
/**
 * Set again in the constructor from SECURITY_IP_BLACKLIST_ENABLED.
 */
private boolean securityIpBlacklistEnabled = true;
/**
 * Filled in call order by addIpBlacklistAlarmAdapter and exposed only within the package.
 */
private ArrayList<HTTPdSecurityIpBlacklistAlarmAdapterInstance> ipBlacklistAlarmAdapterList = null; // list of configured IP Blacklist alarm adapters
private int securityIpBlacklistBlockTime = SECURITY_IP_BLACKLIST_BLOCK_TIME; // seconds
private long securityRejectConnectionDelay = -1; // milliseconds
private int securityMaxConnectionsPerIpLimit = -1;
private int securityMaxAnonymousFormSubmitPerIpTimeFrame = -1;
private int securityMaxAnonymousFormSubmitPerIpLimit = -1;
private int securityMaxAuthenticatedFormSubmitPerIpTimeFrame = -1;
private int securityMaxAuthenticatedFormSubmitPerIpLimit = -1;
private int securityMaxAnonymousSessionsPerIpLimit = -1;
private int securityMaxIpsPerAnonymousSessionLimit = -1;
private int securityMaxUserAgentChangesPerAnonymousSessionLimit = -1;
private int securityMaxInvalidAnonymousSessionsPerIpTimeFrame = -1;
private int securityMaxInvalidAnonymousSessionsPerIpLimit = -1;
private int securityMaxAuthenticationFailuresPerIpTimeFrame = -1;
private int securityMaxAuthenticationFailuresPerIpLimit = -1;
private int securityMaxAuthenticatedSessionsPerIpLimit = -1;
private int securityMaxIpsPerAuthenticatedSessionLimit = -1;
private int securityMaxUserAgentChangesPerAuthenticatedSessionLimit = -1;
private int securityMaxInvalidAuthenticatedSessionsPerIpTimeFrame = -1;
private int securityMaxInvalidAuthenticatedSessionsPerIpLimit = -1;
private int securityRequestSizeLimitExceededPerIpTimeFrame = -1;
private int securityRequestSizeLimitExceededPerIpLimit = -1;
private int securityInboundWebSocketTrafficLimitExceededPerIpTimeFrame = -1;
private int securityInboundWebSocketTrafficLimitExceededPerIpLimit = -1;
private int securityInboundWebSocketPayloadLimitExceededPerIpTimeFrame = -1;
private int securityInboundWebSocketPayloadLimitExceededPerIpLimit = -1;
private int securityMaxRequestsPerIpTimeFrame = -1;
private int securityMaxRequestsPerIpLimit = -1;
private int securityMaxInboundWebSocketFramesPerIpTimeFrame = -1;
private int securityMaxInboundWebSocketFramesPerIpLimit = -1;
private int securityMaxInvalidRequestsPerIpTimeFrame = -1;
private int securityMaxInvalidRequestsPerIpLimit = -1;
private int securityMaxUnwantedWebSocketFramesPerIpTimeFrame = -1;
private int securityMaxUnwantedWebSocketFramesPerIpLimit = -1;
private int securityMaxUnauthorizedWebSocketAccessPerIpTimeFrame = -1;
private int securityMaxUnauthorizedWebSocketAccessPerIpLimit = -1;
/**
 * Static and volatile: there is one flag for every instance in the JVM, and a write from any
 * thread becomes visible to readers on other threads. getJsonObject still lists it among each
 * instance's properties.
 */
private static volatile boolean measureInternalCpuAndGc = true;
/**
 * The constructor turns this on and installs the status routes at the same time. Change it only
 * through setServerStatusPageEnabled, so routes and class paths follow the flag.
 */
private boolean serverStatusPageEnabled;
private HashSet<String> serverStatusPageEnabledIPSet; // IP Addresses that are allowed to see pages with server status reports
private String serverStatusPageBacklink;
/**
 * Kept in registration order. This list and the post-up list are created in the constructor.
 */
private ArrayList<HTTPdPreUpInterface> startupPreUpList = null; // List of Preup Adapter Instances
private ArrayList<HTTPdPostUpInterface> startupPostUpList = null; // List of Postup Adapter Instances

// -------------------------------------------------------------------
// CONSTRUCTORS
public QAHTTPdProperties() {
  // filling DEFAULT_AUTHENTICATED_SESSION_CACHE_ALLOWED_MIME_TYPES with default values
  for ( String mimeType : DEFAULT_AUTHENTICATED_SESSION_CACHE_ALLOWED_MIME_TYPES ) {
    // Copying into an instance set, rather than sharing the static list, means
    // setAuthenticatedSessionCacheAllowedMimeTypes never alters the defaults.
    authenticatedSessionCacheAllowedMimeTypesHashSet.add(mimeType);
  }

  // Until this line the field is still null from its initializer.
  authenticatedSessionCookieName = "AuthenticatedSessionId";

  // creating DYNAMIC_CLASSLOADER_PATHS
  dynamicClassloaderPaths = new HashSet<String>();
  // Starts with both demo patterns, which matches the status pages being enabled by default a few
  // lines further down.
  for ( String lClassPath : DYNAMIC_CLASSLOADER_PATHS ) {
    dynamicClassloaderPaths.add(lClassPath);
  }

  scriptingEngineExtensions = new ArrayList<QAHTTPdScriptingEngineExtension>();
  diskDocumentRootDirectory = null; // disk directory that is containing our documents
  directoryDefaultFile = DOCUMENT_DIRECTORY_DEFAULT_FILE;
  // The map must exist before the addRewritePath calls below.
  requestPathRewriteMap = new HTTPdRequestPathRewriteMap();
  preprocessRequestFilterList = new LinkedList<HTTPdPreprocessRequestFilterElement>();
  requestFilterList = new LinkedList<HTTPdRequestFilterElement>();
  contentLanguage = CONTENT_LANGUAGE;
  defaultCharset = DEFAULT_CHARSET;
  defaultCharsetMimeTypes = DEFAULT_CHARSET_MIME_TYPES; // add charset to http-response mime-types
  contentCompressionMimeTypesHashSet = new HashSet<String>(); // white list for MIME-Types sent compressed

  // creating DEFAULT_CONTENT_COMPRESSION_MIME_TYPES
  for ( String mimeType : DEFAULT_CONTENT_COMPRESSION_MIME_TYPES ) {
    contentCompressionMimeTypesHashSet.add(mimeType);
  }

  // Same copy-from-default step as the compression set, so each instance gets its own HashSet.
  serverSideNashornScriptMimeTypesHashSet = new HashSet<String>();
  for ( String mimeType : DEFAULT_SERVER_SIDE_NASHORN_SCRIPT_MIME_TYPES ) {
    serverSideNashornScriptMimeTypesHashSet.add(mimeType);
  }
  serverSideIncludeFilesMimeTypesHashSet = new HashSet<String>();
  for ( String mimeType : DEFAULT_SERVER_SIDE_INCLUDE_FILES_MIME_TYPES ) {
    serverSideIncludeFilesMimeTypesHashSet.add(mimeType);
  }
  fixedIncludeFileHomeDirectory = null;

  securityHttpResponseHeaderContentSecurityPolicy = "";
  // Shares the static default array. The set built next is what isSecureRequestPath actually
  // reads.
  securityRequestPathSaveCharset = SECURITY_REQUEST_PATH_SAVE_CHARSET_DEFAULT;
  securityRequestPathSaveHashSet = new HashSet<Character>();
  // Each char is autoboxed; duplicate characters in the array collapse, so the set can be smaller
  // than the array.
  for ( char c : securityRequestPathSaveCharset ) {
    securityRequestPathSaveHashSet.add(c);
  }
  // Stores the static array itself, so every instance shares the same default pattern object until
  // it is replaced.
  securityRequestPathForbiddenPatterns = SECURITY_REQUEST_PATH_FORBIDDEN_PATTERNS;
  // From here to the end of this block each SECURITY_* default is copied into its field, replacing
  // the -1 placeholders.
  securityMaxRequestSize = SECURITY_MAX_REQUEST_SIZE; // 64kB
  securityMaxInboundWebSocketTrafficPerConnection = SECURITY_MAX_INBOUND_WEBSOCKET_TRAFFIC_PER_CONNECTION; // 16kB
  securityMaxInboundWebSocketPayloadLengthPerFrame = SECURITY_MAX_INBOUND_WEBSOCKET_PAYLOAD_LENGTH_PER_FRAME; // 8kB
  securityIpBlacklistEnabled = SECURITY_IP_BLACKLIST_ENABLED;
  // Starts empty; addIpBlacklistAlarmAdapter appends to it.
  ipBlacklistAlarmAdapterList = new ArrayList<HTTPdSecurityIpBlacklistAlarmAdapterInstance>();
  securityIpBlacklistBlockTime = SECURITY_IP_BLACKLIST_BLOCK_TIME; // 30 minutes
  securityRejectConnectionDelay = SECURITY_REJECT_CONNECTION_DELAY; // 50 milliseconds
  securityMaxConnectionsPerIpLimit = SECURITY_MAX_CONNECTIONS_PER_IP_LIMIT;
  securityMaxAnonymousFormSubmitPerIpLimit = SECURITY_MAX_ANONYMOUS_FORM_SUBMIT_PER_IP_LIMIT;
  securityMaxAnonymousFormSubmitPerIpTimeFrame = SECURITY_MAX_ANONYMOUS_FORM_SUBMIT_PER_IP_TIME_FRAME;
  securityMaxAuthenticatedFormSubmitPerIpTimeFrame = SECURITY_MAX_AUTHENTICATED_FORM_SUBMIT_PER_IP_TIME_FRAME;
  securityMaxAuthenticatedFormSubmitPerIpLimit = SECURITY_MAX_AUTHENTICATED_FORM_SUBMIT_PER_IP_LIMIT;
  securityMaxAnonymousSessionsPerIpLimit = SECURITY_MAX_ANONYMOUS_SESSIONS_PER_IP_LIMIT;
  securityMaxIpsPerAnonymousSessionLimit = SECURITY_MAX_IPS_PER_ANONYMOUS_SESSION_LIMIT;
  securityMaxUserAgentChangesPerAnonymousSessionLimit = SECURITY_MAX_USER_AGENT_CHANGES_PER_ANONYMOUS_SESSION_LIMIT;
  securityMaxInvalidAnonymousSessionsPerIpTimeFrame = SECURITY_MAX_INVALID_ANONYMOUS_SESSIONS_PER_IP_TIME_FRAME;
  securityMaxInvalidAnonymousSessionsPerIpLimit = SECURITY_MAX_INVALID_ANONYMOUS_SESSIONS_PER_IP_LIMIT;
  securityMaxAuthenticationFailuresPerIpTimeFrame = SECURITY_MAX_AUTHENTICATION_FAILURES_PER_IP_TIME_FRAME;
  securityMaxAuthenticationFailuresPerIpLimit = SECURITY_MAX_AUTHENTICATION_FAILURES_PER_IP_LIMIT;
  securityMaxAuthenticatedSessionsPerIpLimit = SECURITY_MAX_AUTHENTICATED_SESSIONS_PER_IP_LIMIT;
  securityMaxIpsPerAuthenticatedSessionLimit = SECURITY_MAX_IPS_PER_AUTHENTICATED_SESSION_LIMIT;
  securityMaxUserAgentChangesPerAuthenticatedSessionLimit = SECURITY_MAX_USER_AGENT_CHANGES_PER_AUTHENTICATED_SESSION_LIMIT;
  securityMaxInvalidAuthenticatedSessionsPerIpTimeFrame = SECURITY_MAX_INVALID_AUTHENTICATED_SESSIONS_PER_IP_TIME_FRAME;
  securityMaxInvalidAuthenticatedSessionsPerIpLimit = SECURITY_MAX_INVALID_AUTHENTICATED_SESSIONS_PER_IP_LIMIT;
  securityRequestSizeLimitExceededPerIpTimeFrame = SECURITY_REQUEST_SIZE_LIMIT_EXCEEDED_PER_IP_TIME_FRAME;
  securityRequestSizeLimitExceededPerIpLimit = SECURITY_REQUEST_SIZE_LIMIT_EXCEEDED_PER_IP_LIMIT;
  securityInboundWebSocketTrafficLimitExceededPerIpTimeFrame = SECURITY_INBOUND_WEBSOCKET_TRAFFIC_LIMIT_EXCEEDED_PER_IP_TIME_FRAME;
  securityInboundWebSocketTrafficLimitExceededPerIpLimit = SECURITY_INBOUND_WEBSOCKET_TRAFFIC_LIMIT_EXCEEDED_PER_IP_LIMIT;
  securityInboundWebSocketPayloadLimitExceededPerIpTimeFrame = SECURITY_INBOUND_WEBSOCKET_PAYLOAD_LIMIT_EXCEEDED_PER_IP_TIME_FRAME;
  securityInboundWebSocketPayloadLimitExceededPerIpLimit = SECURITY_INBOUND_WEBSOCKET_PAYLOAD_LIMIT_EXCEEDED_PER_IP_LIMIT;
  securityMaxRequestsPerIpTimeFrame = SECURITY_MAX_REQUESTS_PER_IP_TIME_FRAME;
  securityMaxRequestsPerIpLimit = SECURITY_MAX_REQUESTS_PER_IP_LIMIT;
  securityMaxInboundWebSocketFramesPerIpTimeFrame = SECURITY_MAX_INBOUND_WEBSOCKET_FRAMES_PER_IP_TIME_FRAME;
  securityMaxInboundWebSocketFramesPerIpLimit = SECURITY_MAX_INBOUND_WEBSOCKET_FRAMES_PER_IP_LIMIT;
  securityMaxInvalidRequestsPerIpTimeFrame = SECURITY_MAX_INVALID_REQUESTS_PER_IP_TIME_FRAME;
  securityMaxInvalidRequestsPerIpLimit = SECURITY_MAX_INVALID_REQUESTS_PER_IP_LIMIT;
  securityMaxUnwantedWebSocketFramesPerIpTimeFrame = SECURITY_MAX_UNWANTED_WEBSOCKET_FRAMES_PER_IP_TIME_FRAME;
  securityMaxUnwantedWebSocketFramesPerIpLimit = SECURITY_MAX_UNWANTED_WEBSOCKET_FRAMES_PER_IP_LIMIT;
  securityMaxUnauthorizedWebSocketAccessPerIpTimeFrame = SECURITY_MAX_UNAUTHORIZED_WEBSOCKET_ACCESS_PER_IP_TIME_FRAME;
  securityMaxUnauthorizedWebSocketAccessPerIpLimit = SECURITY_MAX_UNAUTHORIZED_WEBSOCKET_ACCESS_PER_IP_LIMIT;

  // The routes below repeat the ones setServerStatusPageEnabled(true) installs. Keep both lists
  // identical when a status page is added or renamed.
  serverStatusPageEnabled = true;
  // Each route maps a short public path to a page whose path lies under the demo pattern already
  // placed in dynamicClassloaderPaths.
  requestPathRewriteMap.addRewritePath("/server-status", "/com/belrora/qahttpd/demo/htdocs/ServerStatus.html");
  requestPathRewriteMap.addRewritePath("/server-config", "/com/belrora/qahttpd/demo/htdocs/ServerConfiguration.html");
  requestPathRewriteMap.addRewritePath("/server-cpu", "/com/belrora/qahttpd/demo/htdocs/ServerCPU.html");
  requestPathRewriteMap.addRewritePath("/server-security", "/com/belrora/qahttpd/demo/htdocs/ServerSecurity.html");
  requestPathRewriteMap.addRewritePath("/server-connections", "/com/belrora/qahttpd/demo/htdocs/ServerConnections.html");
  requestPathRewriteMap.addRewritePath("/server-sessions", "/com/belrora/qahttpd/demo/htdocs/ServerSessions.html");
  requestPathRewriteMap.addRewritePath("/server-statistics", "/com/belrora/qahttpd/demo/htdocs/ServerStatistics.html");
  requestPathRewriteMap.addRewritePath("/websocket-test", "/com/belrora/qahttpd/demo/htdocs/WebSocketTest.html");
  requestPathRewriteMap.addRewritePath("/server-side-scripting", "/com/belrora/qahttpd/demo/htdocs/ServerSideScriptingDemo.html");
  requestPathRewriteMap.addRewritePath("/server-sqlpools", "/com/belrora/qahttpd/demo/htdocs/ServerSQLDatabases.html");
  // Only the loopback addresses are in the set by default: the IPv4 form and the full eight-group
  // IPv6 form.
  serverStatusPageEnabledIPSet = new HashSet<String>();
  serverStatusPageEnabledIPSet.add("127.0.0.1"); // allow server status pages access by default only from this host
  serverStatusPageEnabledIPSet.add("0:0:0:0:0:0:0:1");
  // The root path serves as the backlink until setServerStatusPageBacklink changes it.
  serverStatusPageBacklink = "/";

  // startup adapter
  startupPreUpList = new ArrayList<HTTPdPreUpInterface>(); // List of Preup Adapter Instances
  startupPostUpList = new ArrayList<HTTPdPostUpInterface>(); // List of Postup Adapter Instances

  // server name is changed to the hashcode of the properties
  serverName = ""+this.hashCode();
}


// -------------------------------------------------------------------
// METHODS
public String getServerName() {
  // After construction this is the decimal text of the identity hash code, so an instance hashing
  // to 366712642 reports "366712642" until setServerName replaces it.
  return serverName;
}
public void setServerName(String serverName) {
  // Null is accepted; getJsonObject then shows "[null]" for this field, because the value is
  // passed to addJsonField without concatenation.
  this.serverName = serverName;
}

public void setServerDNSName(String serverDNSName) {
  this.serverDNSName = serverDNSName;
}

public String getServerDNSName() {
  return serverDNSName;
}


public String getMainThreadName() {
  return mainThreadName;
}

public void setMainThreadName(String mainThreadName) {
  // Only stored here; it starts as MAIN_THREAD_NAME.
  this.mainThreadName = mainThreadName;
}


/**
 * Passes null as the bind address and is otherwise identical to the overload below; both pass the
 * same fixed 128 and 2. A ClassNotFoundException from the adapter constructor propagates, and
 * nothing is added.
 */
public void addIpPortAdapter(
        String connectionAdapterClassName,
        SSLServerSocketFactory sslServerSocketFactory,
        String[] configArgs,
        int externalServerPort,
        int internalServerPort
) throws ClassNotFoundException {
        QAHTTPdIpPortAdapter ipPortAdapter = new QAHTTPdIpPortAdapter(
                externalServerPort,
                internalServerPort,
                null,
                128,
                connectionAdapterClassName,
                sslServerSocketFactory,
                configArgs,
                2);
  // Runs only after construction succeeded, so a failed class lookup leaves the list unchanged.
  ipPortAdapters.add(ipPortAdapter);
}

/**
 * Same as the overload above, except that the given InetAddress is handed through as the bind
 * address.
 */
public void addIpPortAdapter(
        String connectionAdapterClassName,
        SSLServerSocketFactory sslServerSocketFactory,
        String[] configArgs,
        InetAddress bindAddress,
        int externalServerPort,
        int internalServerPort
) throws ClassNotFoundException {
        QAHTTPdIpPortAdapter ipPortAdapter = new QAHTTPdIpPortAdapter(
                externalServerPort,
                internalServerPort,
                bindAddress,
                128,
                connectionAdapterClassName,
                sslServerSocketFactory,
                configArgs,
                2);
  ipPortAdapters.add(ipPortAdapter);
}

/**
 * Returns the live list, so callers see every registration and can change the list directly.
 */
public ArrayList<QAHTTPdIpPortAdapter> getIpPortAdapters() {
  return ipPortAdapters;
}

/**
 * Loads the adapter class by name and creates it through its no-argument constructor. It then
 * wraps the adapter with nickname, config arguments and pool settings and stores the wrapper under
 * the nickname.
 */
public void addSQLConnectionAdapter(
        String nickname,
        String sqlConnectionAdapterClassName,
        String[] configArgs,
        HTTPdSQLConnectionPoolSettings connectionPoolSettings) throws ClassNotFoundException {
  // A missing class throws ClassNotFoundException right here, before the try block.
  Class connectionAdapterClass = Class.forName(sqlConnectionAdapterClassName);
  // A null settings argument falls back to a freshly constructed HTTPdSQLConnectionPoolSettings
  // with its own defaults.
  if ( connectionPoolSettings == null ) {
    connectionPoolSettings = new HTTPdSQLConnectionPoolSettings();
  }
  try {
    // The cast throws ClassCastException if the class does not implement
    // HTTPdSQLConnectionAdapterInterface. That failure, a missing no-argument constructor, or a
    // throw from either constructor is caught below.
    HTTPdSQLConnectionAdapterInterface sqlConnectionAdapter = 
            (HTTPdSQLConnectionAdapterInterface)connectionAdapterClass.getDeclaredConstructor().newInstance();
    HTTPdSQLConnectionAdapterInstance sqlConnectionAdapterInstance = 
            new HTTPdSQLConnectionAdapterInstance(nickname, sqlConnectionAdapter, configArgs, connectionPoolSettings);
    // HashMap.put replaces any adapter already stored under this nickname. A null nickname is a
    // permitted HashMap key.
    sqlConnectionAdapters.put(nickname, sqlConnectionAdapterInstance);
  } catch ( Throwable tr ) {
    // Since Throwable is caught, every failure, Errors included, reaches the caller as
    // ClassNotFoundException with the original as cause. The map is unchanged because put is the
    // last step in the try.
    throw new ClassNotFoundException("Error loading SQL connection adapter", tr);
  }
}

public HTTPdSQLConnectionAdapterInstance getSQLConnectionAdapter(String nickname) {
  // Returns null for an unknown nickname.
  return sqlConnectionAdapters.get(nickname);
}

public HTTPdSQLConnectionAdapterInstance[] getAllSQLConnectionAdapters() {
  // Values come out in HashMap order, not registration order; each call builds a new array.
  return sqlConnectionAdapters.values().toArray(new HTTPdSQLConnectionAdapterInstance[0]);
}


public int getKeepAliveConnectionTimeoutHint() {
  return keepAliveConnectionTimeoutHint;
}

public void setKeepAliveConnectionTimeoutHint(int keepAliveConnectionTimeoutHint) {
  this.keepAliveConnectionTimeoutHint = keepAliveConnectionTimeoutHint;
}

public int getClientConnectionReadTimeoutSeconds() {
  return clientConnectionReadTimeoutSeconds;
}

public void setClientConnectionReadTimeoutSeconds(int clientConnectionReadTimeoutSeconds) {
  this.clientConnectionReadTimeoutSeconds = clientConnectionReadTimeoutSeconds;
}

public int getClientSocketsSoLingerSeconds() {
  return clientSocketsSoLingerSeconds;
}

public void setClientSocketsSoLingerSeconds(int clientSocketsSoLingerSeconds) {
  this.clientSocketsSoLingerSeconds = clientSocketsSoLingerSeconds;
}

public int getExpandWorkerPoolPercent() {
  return expandWorkerPoolPercent;
}

public void setExpandWorkerPoolPercent(int expandWorkerPoolPercent) {
  this.expandWorkerPoolPercent = expandWorkerPoolPercent;
}

public int getMinExpandWorkerPoolThreads() {
  return minExpandWorkerPoolThreads;
}

public void setMinExpandWorkerPoolThreads(int minExpandWorkerPoolThreads) {
  this.minExpandWorkerPoolThreads = minExpandWorkerPoolThreads;
}

public int getMaxWorkerThreadIdleTimeSeconds() {
  return maxWorkerThreadIdleTimeSeconds;
}

public void setMaxWorkerThreadIdleTimeSeconds(int maxWorkerThreadIdleTimeSeconds) {
  this.maxWorkerThreadIdleTimeSeconds = maxWorkerThreadIdleTimeSeconds;
}

public int getMaxWorkerThreadBusyTimeoutSeconds() {
  return maxWorkerThreadBusyTimeoutSeconds;
}

public void setMaxWorkerThreadBusyTimeoutSeconds(int maxWorkerThreadBusyTimeoutSeconds) {
  this.maxWorkerThreadBusyTimeoutSeconds = maxWorkerThreadBusyTimeoutSeconds;
}

public int getMaxWorkerThreadProcessingTimeoutSeconds() {
  return maxWorkerThreadProcessingTimeoutSeconds;
}

public void setMaxWorkerThreadProcessingTimeoutSeconds(int maxWorkerThreadProcessingTimeoutSeconds) {
  this.maxWorkerThreadProcessingTimeoutSeconds = maxWorkerThreadProcessingTimeoutSeconds;
}

/**
 * Seconds; the default 30 * 60 is 1800.
 */
public int getMaxWebSocketConnectTimeSeconds() {
  return maxWebSocketConnectTimeSeconds;
}

public void setMaxWebSocketConnectTimeSeconds(int maxWebSocketConnectTimeSeconds) {
  this.maxWebSocketConnectTimeSeconds = maxWebSocketConnectTimeSeconds;
}

/**
 * Seconds; the default is 60.
 */
public int getStaticContentMaxAgeSeconds() {
  return staticContentMaxAgeSeconds;
}

public void setStaticContentMaxAgeSeconds(int staticContentMaxAgeSeconds) {
  this.staticContentMaxAgeSeconds = staticContentMaxAgeSeconds;
}


public boolean isEnableAnonymousSessions() {
  return enableAnonymousSessions;
}

public void setEnableAnonymousSessions(boolean enableAnonymousSessions) {
  this.enableAnonymousSessions = enableAnonymousSessions;
}

public boolean isAnonymousSessionsSecureOnly() {
  return anonymousSessionsSecureOnly;
}

public void setAnonymousSessionsSecureOnly(boolean anonymousSessionsSecureOnly) {
  this.anonymousSessionsSecureOnly = anonymousSessionsSecureOnly;
}

public int getAnonymousSessionTimeoutSeconds() {
  return anonymousSessionTimeoutSeconds;
}

public void setAnonymousSessionTimeoutSeconds(int anonymousSessionTimeout) {
  this.anonymousSessionTimeoutSeconds = anonymousSessionTimeout;
}

public int getAnonymousSessionMaxTimeSeconds() {
  return anonymousSessionMaxTimeSeconds;
}

public void setAnonymousSessionMaxTimeSeconds(int anonymousSessionMaxTimeSeconds) {
  this.anonymousSessionMaxTimeSeconds = anonymousSessionMaxTimeSeconds;
}

/**
 * Returns true at the first exclude pattern that HTTPdUtils.matchToWildcardString matches against
 * the path. With no patterns registered the loop never runs and the answer is false. The cost
 * grows with the number of patterns.
 */
protected boolean isAnonymousSessionsExcludePath(String httpRequestPath) {
  for ( String excludePath : anonymousSessionsExcludePaths ) {
    if ( HTTPdUtils.matchToWildcardString(httpRequestPath, excludePath) ) {
      return true;
    }
  }
  return false;
}

public String[] getAllAnonymousSessionsExcludePaths() {
  String[] result = anonymousSessionsExcludePaths.toArray(new String[0]);
  Arrays.sort(result);
  return result;
}

public void addAnonymousSessionsExcludePath(String excludePath) {
  // Set semantics: adding the same pattern twice keeps a single entry.
  anonymousSessionsExcludePaths.add(excludePath);
}

public String getAnonymousSessionCookieName() {
  return anonymousSessionCookieName;
}

public void setAnonymousSessionCookieName(String anonymousSessionCookieName) {
  this.anonymousSessionCookieName = anonymousSessionCookieName;
}


public boolean isEnableAuthenticatedSessions() {
  return enableAuthenticatedSessions;
}

public void setEnableAuthenticatedSessions(boolean enableAuthenticatedSessions) {
  this.enableAuthenticatedSessions = enableAuthenticatedSessions;
}

public boolean isAuthenticatedSessionsSecureOnly() {
  return authenticatedSessionsSecureOnly;
}

public void setAuthenticatedSessionsSecureOnly(boolean authenticatedSessionsSecureOnly) {
  this.authenticatedSessionsSecureOnly = authenticatedSessionsSecureOnly;
}

public int getAuthenticatedSessionTimeoutSeconds() {
  return authenticatedSessionTimeoutSeconds;
}

public void setAuthenticatedSessionTimeoutSeconds(int authenticatedSessionTimeoutSeconds) {
  this.authenticatedSessionTimeoutSeconds = authenticatedSessionTimeoutSeconds;
}

public int getAuthenticatedSessionMaxTimeSeconds() {
  return authenticatedSessionMaxTimeSeconds;
}

public void setAuthenticatedSessionMaxTimeSeconds(int authenticatedSessionMaxTimeSeconds) {
  this.authenticatedSessionMaxTimeSeconds = authenticatedSessionMaxTimeSeconds;
}

/**
 * Builds a new array on each call, in HashSet order; getJsonObject sorts its own copy before
 * display.
 */
public String[] getAuthenticatedSessionCacheAllowedMimeTypes() {
  return authenticatedSessionCacheAllowedMimeTypesHashSet.toArray(new String[0]);
}

/**
 * Exact, case-sensitive lookup: "text/CSS" or "text/css; charset=utf-8" does not match the stored
 * "text/css".
 */
public boolean isAuthenticatedSessionCacheAllowedMimeType(String mimeType) {
  return authenticatedSessionCacheAllowedMimeTypesHashSet.contains(mimeType);
}

/**
 * Replaces the whole set rather than adding to it, and duplicates in the array collapse. A null
 * array throws NullPointerException after clear has already emptied the set.
 */
public void setAuthenticatedSessionCacheAllowedMimeTypes(String[] authenticatedSessionCacheAllowedMimeTypes) {
  authenticatedSessionCacheAllowedMimeTypesHashSet.clear();
  for ( String mimeType : authenticatedSessionCacheAllowedMimeTypes ) {
    authenticatedSessionCacheAllowedMimeTypesHashSet.add(mimeType);
  }
}

public String getAuthenticatedSessionCookieName() {
  return authenticatedSessionCookieName;
}

public void setAuthenticatedSessionCookieName(String authenticatedSessionCookieName) {
  this.authenticatedSessionCookieName = authenticatedSessionCookieName;
}


public int getLogLevel() {
  return logLevel;
}

public void setLogLevel(int logLevel) {
  this.logLevel = logLevel;
}


/**
 * Only the class name; the adapter object is held separately in logAdapter.
 */
public String getLogAdapterClass() {
  return logAdapterClass;
}


public void setLogAdapterClass(String logAdapterClass) {
  this.logAdapterClass = logAdapterClass;
}


public HTTPdLogAdapterInterface getLogAdapter() {
  return logAdapter;
}

/**
 * Protected, so only package code or subclasses install the object that getJsonObject reads the
 * log level from.
 */
protected void setLogAdapter(HTTPdLogAdapterInterface logAdapter) {
  this.logAdapter = logAdapter;
}

/**
 * Same wildcard scan as isAnonymousSessionsExcludePath, run over dynamicClassloaderPaths; it
 * returns true at the first match.
 */
protected boolean isLoadableClasspath(String httpRequestPath) {
  for ( String lClassPath : dynamicClassloaderPaths ) {
    if ( HTTPdUtils.matchToWildcardString(httpRequestPath, lClassPath) ) {
      return true;
    }
  }
  return false;
}

public String[] getLoadableClassPaths() {
  // Sorted copy, so the order does not depend on HashSet iteration.
  String[] result = dynamicClassloaderPaths.toArray(new String[0]);
  Arrays.sort(result);
  return result;
}


public void addLoadableClassPath(String classpath) {
  if ( classpath.startsWith("/") ) {
    throw new IllegalArgumentException("invalid classpath, remove the first '/' from classpath");
  }
  dynamicClassloaderPaths.add(classpath);
}

/**
 * Returns the live list, already sorted by execution order.
 */
protected ArrayList<QAHTTPdScriptingEngineExtension> getScriptingEngineExtensions() {
  return scriptingEngineExtensions;
}


/**
 * Builds the extension from its class name, appends it, then re-sorts the whole list so lower
 * executionOrder values come first. A ClassNotFoundException from the constructor leaves the list
 * untouched.
 */
public void addScriptingEngineExtension(
        String scriptingEngineExtensionClassName,
        String[] configurationArgs,
        int executionOrder,
        String description
) throws ClassNotFoundException {
        QAHTTPdScriptingEngineExtension scriptingEngineExtension = 
            new QAHTTPdScriptingEngineExtension(scriptingEngineExtensionClassName, configurationArgs, executionOrder, description);
  scriptingEngineExtensions.add(scriptingEngineExtension);
  // Collections.sort is stable, so extensions sharing an order keep their registration order.
  // Orders added as 5, 1, 5 end up as 1, then the first 5, then the second 5.
  Collections.sort(scriptingEngineExtensions, new Comparator<QAHTTPdScriptingEngineExtension>() {
    public int compare(QAHTTPdScriptingEngineExtension se1, QAHTTPdScriptingEngineExtension se2) {
      // Explicit comparisons avoid returning a difference, which could overflow for orders far
      // apart such as Integer.MIN_VALUE and 1.
      if ( se1.getExecutionOrder() == se2.getExecutionOrder() ) {
        return 0;
      } else if ( se1.getExecutionOrder() > se2.getExecutionOrder() ) {
        return 1;
      } else {
        return -1;
      }
    }
  });
}


/**
 * Null by default, in which case getJsonObject shows "[null]".
 */
public String getDiskDocumentRootDirectory() {
  return diskDocumentRootDirectory;
}

public void setDiskDocumentRootDirectory(String diskDocumentRootDirectory) {
  this.diskDocumentRootDirectory = diskDocumentRootDirectory;
}


public String getDirectoryDefaultFile() {
  return directoryDefaultFile;
}

public void setDirectoryDefaultFile(String directoryDefaultFile) {
  this.directoryDefaultFile = directoryDefaultFile;
}


/**
 * Returns the live map, so routes added through it apply to this instance at once.
 * setServerStatusPageEnabled edits the same map.
 */
public HTTPdRequestPathRewriteMap getRequestPathRewriteMap() {
  return requestPathRewriteMap;
}


/**
 * The element is built before it is added, so a ClassNotFoundException from its constructor leaves
 * the list unchanged. Filters keep the order in which they were added.
 */
public void addPreprocessRequestFilter(
        String preprocessFilterClassName,
        String[] configurationArgs,
        String description) throws ClassNotFoundException {
        HTTPdPreprocessRequestFilterElement preprocessRequestFilter = 
            new HTTPdPreprocessRequestFilterElement(preprocessFilterClassName, configurationArgs, description);
  preprocessRequestFilterList.add(preprocessRequestFilter);
}

/**
 * Returns the live list, not a copy.
 */
public LinkedList<HTTPdPreprocessRequestFilterElement> getPreprocessRequestFilterList() {
  return preprocessRequestFilterList;
}

/**
 * Same build-then-append order as addPreprocessRequestFilter, applied to the second filter list.
 */
public void addRequestFilter(
        String requestFilterClassName,
        String[] configurationArgs,
        String description
) throws ClassNotFoundException {
        HTTPdRequestFilterElement requestFilter = 
            new HTTPdRequestFilterElement(requestFilterClassName, configurationArgs, description);
  requestFilterList.add(requestFilter);
}

public LinkedList<HTTPdRequestFilterElement> getRequestFilterList() {
  return requestFilterList;
}


public String getContentLanguage() {
  return contentLanguage;
}

public void setContentLanguage(String contentLanguage) {
  this.contentLanguage = contentLanguage;
}


public String getDefaultCharset() {
  return defaultCharset;
}

public void setDefaultCharset(String defaultCharset) {
  this.defaultCharset = defaultCharset;
}


/**
 * Returns the stored list itself; after construction that is the shared DEFAULT_CHARSET_MIME_TYPES
 * list unless it has been replaced.
 */
public ArrayList<String> getDefaultCharsetMimeTypes() {
  return defaultCharsetMimeTypes;
}

/**
 * Stores the given reference without copying it.
 */
public void setDefaultCharsetMimeTypes(ArrayList<String> defaultCharsetMimeTypes) {
  this.defaultCharsetMimeTypes = defaultCharsetMimeTypes;
}


/**
 * Builds a new array in HashSet order on each call.
 */
public String[] getContentCompressionMimeTypes() {
  return contentCompressionMimeTypesHashSet.toArray(new String[0]);
}


/**
 * Exact string lookup, so MIME types must be passed without parameters or case changes to match.
 */
public boolean isContentCompressionMimeType(String mimeType) {
  return contentCompressionMimeTypesHashSet.contains(mimeType);
}


/**
 * Clears the set and refills it, so the array fully replaces the whitelist; an empty array leaves
 * it empty.
 */
public void setContentCompressionMimeTypes(String[] contentCompressionMimeTypes) {
  contentCompressionMimeTypesHashSet.clear();
  for ( String mimeType : contentCompressionMimeTypes ) {
    contentCompressionMimeTypesHashSet.add(mimeType);
  }
}


public String[] getServerSideNashornScriptMimeTypes() {
  return serverSideNashornScriptMimeTypesHashSet.toArray(new String[0]);
}


/**
 * Exact string lookup in the instance set.
 */
public boolean isServerSideNashornScriptMimeType(String mimeType) {
  return serverSideNashornScriptMimeTypesHashSet.contains(mimeType);
}


/**
 * Replaces the whole set, with the same clear-then-refill behaviour as
 * setContentCompressionMimeTypes.
 */
public void setServerSideNashornScriptMimeTypes(String[] serverSideNashornScriptMimeTypes) {
  serverSideNashornScriptMimeTypesHashSet.clear();
  for ( String mimeType : serverSideNashornScriptMimeTypes ) {
    serverSideNashornScriptMimeTypesHashSet.add(mimeType);
  }
}


public String[] getServerSideIncludeFilesMimeTypes() {
  return serverSideIncludeFilesMimeTypesHashSet.toArray(new String[0]);
}


/**
 * Exact string lookup in the instance set.
 */
public boolean isServerSideIncludeFilesMimeType(String mimeType) {
  return serverSideIncludeFilesMimeTypesHashSet.contains(mimeType);
}


/**
 * Replaces the whole set, with the same clear-then-refill behaviour as the other MIME setters.
 */
public void setServerSideIncludeFilesMimeTypes(String[] serverSideIncludeFilesMimeTypes) {
  serverSideIncludeFilesMimeTypesHashSet.clear();
  for ( String mimeType : serverSideIncludeFilesMimeTypes ) {
    serverSideIncludeFilesMimeTypesHashSet.add(mimeType);
  }
}


/**
 * Null unless set.
 */
public String getFixedIncludeFileHomeDirectory() {
  return fixedIncludeFileHomeDirectory;
}


public void setFixedIncludeFileHomeDirectory(String fixedIncludeFileHomeDirectory) {
  this.fixedIncludeFileHomeDirectory = fixedIncludeFileHomeDirectory;
}

/**
 * Returns the stored array itself. isSecureRequestPath reads securityRequestPathSaveHashSet, so
 * editing this array in place does not change which characters pass.
 */
public char[] getSecurityRequestPathSaveCharset() {
  return securityRequestPathSaveCharset;
}

/**
 * Keeps array and hash set together: the field is replaced, then the set is cleared and rebuilt
 * from the new array. A null array throws NullPointerException after the set is cleared, and every
 * non-empty path then fails isSecureRequestPath.
 */
public void setSecurityRequestPathSaveCharset(char[] securityRequestPathSaveCharset) {
  this.securityRequestPathSaveCharset = securityRequestPathSaveCharset;
  securityRequestPathSaveHashSet.clear();
  for ( char c : securityRequestPathSaveCharset ) {
    securityRequestPathSaveHashSet.add(c);
  }
}

public String getSecurityHttpResponseHeaderContentSecurityPolicy() {
  return securityHttpResponseHeaderContentSecurityPolicy;
}

public void setSecurityHttpResponseHeaderContentSecurityPolicy(String securityHttpResponseHeaderContentSecurityPolicy) {
  this.securityHttpResponseHeaderContentSecurityPolicy = securityHttpResponseHeaderContentSecurityPolicy;
}

/**
 * Returns the stored array, not a copy.
 */
public String[] getSecurityRequestPathForbiddenPatterns() {
  return securityRequestPathForbiddenPatterns;
}

/**
 * An empty array turns off the substring check. Null makes isSecureRequestPath and getJsonObject
 * throw NullPointerException when they iterate it.
 */
public void setSecurityRequestPathForbiddenPatterns(String[] securityRequestPathForbiddenPatterns) {
  this.securityRequestPathForbiddenPatterns = securityRequestPathForbiddenPatterns;
}

/**
 * Bytes, per the getJsonObject label; the long type allows limits above the 65535 default.
 */
public long getSecurityMaxRequestSize() {
  return securityMaxRequestSize;
}

public void setSecurityMaxRequestSize(long securityMaxRequestSize) {
  this.securityMaxRequestSize = securityMaxRequestSize;
}

public long getSecurityMaxInboundWebSocketTrafficPerConnection() {
  return securityMaxInboundWebSocketTrafficPerConnection;
}

public void setSecurityMaxInboundWebSocketTrafficPerConnection(long securityMaxInboundWebSocketTrafficPerConnection) {
  this.securityMaxInboundWebSocketTrafficPerConnection = securityMaxInboundWebSocketTrafficPerConnection;
}

public long getSecurityMaxInboundWebSocketPayloadLengthPerFrame() {
  return securityMaxInboundWebSocketPayloadLengthPerFrame;
}

public void setSecurityMaxInboundWebSocketPayloadLengthPerFrame(long securityMaxInboundWebSocketPayloadLengthPerFrame) {
  this.securityMaxInboundWebSocketPayloadLengthPerFrame = securityMaxInboundWebSocketPayloadLengthPerFrame;
}

public boolean isSecurityIpBlacklistEnabled() {
  return securityIpBlacklistEnabled;
}

/**
 * Only the flag changes here; registered alarm adapters stay in their list when it is turned off.
 */
public void setSecurityIpBlacklistEnabled(boolean securityIpBlacklistEnabled) {
  this.securityIpBlacklistEnabled = securityIpBlacklistEnabled;
}

/**
 * Follows the same reflective load-and-wrap path as addSQLConnectionAdapter. Here the class must
 * extend HTTPdSecurityIpBlacklistAbstractAlarmAdapter, and results go into a list in registration
 * order. Nicknames are not checked, so two entries can share one.
 */
public void addIpBlacklistAlarmAdapter(String nickname, String ipBlacklistAlarmAdapterClassName, String[] configArgs) throws ClassNotFoundException {
  Class ipBlacklistAlarmAdapterClass;
  // A missing class throws ClassNotFoundException here, outside the try.
  ipBlacklistAlarmAdapterClass = Class.forName(ipBlacklistAlarmAdapterClassName);
  try {
    HTTPdSecurityIpBlacklistAbstractAlarmAdapter alarmAdapter
            = (HTTPdSecurityIpBlacklistAbstractAlarmAdapter) ipBlacklistAlarmAdapterClass.getDeclaredConstructor().newInstance();
    HTTPdSecurityIpBlacklistAlarmAdapterInstance alarmAdapterInstance = new HTTPdSecurityIpBlacklistAlarmAdapterInstance(nickname, alarmAdapter, configArgs);
    ipBlacklistAlarmAdapterList.add(alarmAdapterInstance);
  } catch (Throwable tr) {
    // Any later failure, such as a failing cast or constructor, is rethrown as
    // ClassNotFoundException with the cause attached. Nothing has been added at that point.
    throw new ClassNotFoundException("Error loading alarm adapter", tr);
  }
}

/**
 * Package-private and live; getJsonObject walks it to list the nicknames.
 */
ArrayList<HTTPdSecurityIpBlacklistAlarmAdapterInstance> getIpBlacklistAlarmAdapterList() {
  return ipBlacklistAlarmAdapterList;
}

/**
 * Pairs with the limit getter below: by default 6 oversized requests within 300 seconds.
 */
public int getSecurityRequestSizeLimitExceededPerIpTimeFrame() {
  return securityRequestSizeLimitExceededPerIpTimeFrame;
}

public void setSecurityRequestSizeLimitExceededPerIpTimeFrame(int securityRequestSizeLimitExceededPerIpTimeFrame) {
  this.securityRequestSizeLimitExceededPerIpTimeFrame = securityRequestSizeLimitExceededPerIpTimeFrame;
}

public int getSecurityRequestSizeLimitExceededPerIpLimit() {
  return securityRequestSizeLimitExceededPerIpLimit;
}

public void setSecurityRequestSizeLimitExceededPerIpLimit(int securityRequestSizeLimitExceededPerIpLimit) {
  this.securityRequestSizeLimitExceededPerIpLimit = securityRequestSizeLimitExceededPerIpLimit;
}

public int getSecurityInboundWebSocketTrafficLimitExceededPerIpTimeFrame() {
  return securityInboundWebSocketTrafficLimitExceededPerIpTimeFrame;
}

public void setSecurityInboundWebSocketTrafficLimitExceededPerIpTimeFrame(int securityInboundWebSocketTrafficLimitExceededPerIpTimeFrame) {
  this.securityInboundWebSocketTrafficLimitExceededPerIpTimeFrame = securityInboundWebSocketTrafficLimitExceededPerIpTimeFrame;
}

public int getSecurityInboundWebSocketTrafficLimitExceededPerIpLimit() {
  return securityInboundWebSocketTrafficLimitExceededPerIpLimit;
}

public void setSecurityInboundWebSocketTrafficLimitExceededPerIpLimit(int securityInboundWebSocketTrafficLimitExceededPerIpLimit) {
  this.securityInboundWebSocketTrafficLimitExceededPerIpLimit = securityInboundWebSocketTrafficLimitExceededPerIpLimit;
}

public int getSecurityInboundWebSocketPayloadLimitExceededPerIpTimeFrame() {
  return securityInboundWebSocketPayloadLimitExceededPerIpTimeFrame;
}

public void setSecurityInboundWebSocketPayloadLimitExceededPerIpTimeFrame(int securityInboundWebSocketPayloadLimitExceededPerIpTimeFrame) {
  this.securityInboundWebSocketPayloadLimitExceededPerIpTimeFrame = securityInboundWebSocketPayloadLimitExceededPerIpTimeFrame;
}

public int getSecurityInboundWebSocketPayloadLimitExceededPerIpLimit() {
  return securityInboundWebSocketPayloadLimitExceededPerIpLimit;
}

public void setSecurityInboundWebSocketPayloadLimitExceededPerIpLimit(int securityInboundWebSocketPayloadLimitExceededPerIpLimit) {
  this.securityInboundWebSocketPayloadLimitExceededPerIpLimit = securityInboundWebSocketPayloadLimitExceededPerIpLimit;
}

/**
 * Seconds; together with the limit below, the defaults allow 100 requests in 10 seconds.
 */
public int getSecurityMaxRequestsPerIpTimeFrame() {
  return securityMaxRequestsPerIpTimeFrame;
}

public void setSecurityMaxRequestsPerIpTimeFrame(int securityMaxRequestsPerIpTimeFrame) {
  this.securityMaxRequestsPerIpTimeFrame = securityMaxRequestsPerIpTimeFrame;
}

public int getSecurityMaxRequestsPerIpLimit() {
  return securityMaxRequestsPerIpLimit;
}

public void setSecurityMaxRequestsPerIpLimit(int securityMaxRequestsPerIpLimit) {
  this.securityMaxRequestsPerIpLimit = securityMaxRequestsPerIpLimit;
}

public int getSecurityMaxInboundWebSocketFramesPerIpTimeFrame() {
  return securityMaxInboundWebSocketFramesPerIpTimeFrame;
}

public void setSecurityMaxInboundWebSocketFramesPerIpTimeFrame(int securityMaxInboundWebSocketFramesPerIpTimeFrame) {
  this.securityMaxInboundWebSocketFramesPerIpTimeFrame = securityMaxInboundWebSocketFramesPerIpTimeFrame;
}

public int getSecurityMaxInboundWebSocketFramesPerIpLimit() {
  return securityMaxInboundWebSocketFramesPerIpLimit;
}

public void setSecurityMaxInboundWebSocketFramesPerIpLimit(int securityMaxInboundWebSocketFramesPerIpLimit) {
  this.securityMaxInboundWebSocketFramesPerIpLimit = securityMaxInboundWebSocketFramesPerIpLimit;
}

public int getSecurityMaxInvalidRequestsPerIpTimeFrame() {
  return securityMaxInvalidRequestsPerIpTimeFrame;
}

public void setSecurityMaxInvalidRequestsPerIpTimeFrame(int securityMaxInvalidRequestsPerIpTimeFrame) {
  this.securityMaxInvalidRequestsPerIpTimeFrame = securityMaxInvalidRequestsPerIpTimeFrame;
}

public int getSecurityMaxInvalidRequestsPerIpLimit() {
  return securityMaxInvalidRequestsPerIpLimit;
}

public void setSecurityMaxInvalidRequestsPerIpLimit(int securityMaxInvalidRequestsPerIpLimit) {
  this.securityMaxInvalidRequestsPerIpLimit = securityMaxInvalidRequestsPerIpLimit;
}

public int getSecurityMaxInvalidAuthenticatedSessionsPerIpTimeFrame() {
  return securityMaxInvalidAuthenticatedSessionsPerIpTimeFrame;
}

public void setSecurityMaxInvalidAuthenticatedSessionsPerIpTimeFrame(int securityMaxInvalidAuthenticatedSessionsPerIpTimeFrame) {
  this.securityMaxInvalidAuthenticatedSessionsPerIpTimeFrame = securityMaxInvalidAuthenticatedSessionsPerIpTimeFrame;
}

public int getSecurityMaxInvalidAuthenticatedSessionsPerIpLimit() {
  return securityMaxInvalidAuthenticatedSessionsPerIpLimit;
}

public void setSecurityMaxInvalidAuthenticatedSessionsPerIpLimit(int securityMaxInvalidAuthenticatedSessionsPerIpLimit) {
  this.securityMaxInvalidAuthenticatedSessionsPerIpLimit = securityMaxInvalidAuthenticatedSessionsPerIpLimit;
}

public int getSecurityMaxUnwantedWebSocketFramesPerIpTimeFrame() {
  return securityMaxUnwantedWebSocketFramesPerIpTimeFrame;
}

public void setSecurityMaxUnwantedWebSocketFramesPerIpTimeFrame(int securityMaxUnwantedWebSocketFramesPerIpTimeFrame) {
  this.securityMaxUnwantedWebSocketFramesPerIpTimeFrame = securityMaxUnwantedWebSocketFramesPerIpTimeFrame;
}

public int getSecurityMaxUnwantedWebSocketFramesPerIpLimit() {
  return securityMaxUnwantedWebSocketFramesPerIpLimit;
}

public void setSecurityMaxUnwantedWebSocketFramesPerIpLimit(int securityMaxUnwantedWebSocketFramesPerIpLimit) {
  this.securityMaxUnwantedWebSocketFramesPerIpLimit = securityMaxUnwantedWebSocketFramesPerIpLimit;
}

public int getSecurityMaxUnauthorizedWebSocketAccessPerIpTimeFrame() {
  return securityMaxUnauthorizedWebSocketAccessPerIpTimeFrame;
}

public void setSecurityMaxUnauthorizedWebSocketAccessPerIpTimeFrame(int securityMaxUnauthorizedWebSocketAccessPerIpTimeFrame) {
  this.securityMaxUnauthorizedWebSocketAccessPerIpTimeFrame = securityMaxUnauthorizedWebSocketAccessPerIpTimeFrame;
}

public int getSecurityMaxUnauthorizedWebSocketAccessPerIpLimit() {
  return securityMaxUnauthorizedWebSocketAccessPerIpLimit;
}

public void setSecurityMaxUnauthorizedWebSocketAccessPerIpLimit(int securityMaxUnauthorizedWebSocketAccessPerIpLimit) {
  this.securityMaxUnauthorizedWebSocketAccessPerIpLimit = securityMaxUnauthorizedWebSocketAccessPerIpLimit;
}



/**
 * A plain count with no time frame; default 60.
 */
public int getSecurityMaxConnectionsPerIpLimit() {
  return securityMaxConnectionsPerIpLimit;
}

public void setSecurityMaxConnectionsPerIpLimit(int securityMaxConnectionsPerIpLimit) {
  this.securityMaxConnectionsPerIpLimit = securityMaxConnectionsPerIpLimit;
}

public int getSecurityMaxAnonymousFormSubmitPerIpTimeFrame() {
  return securityMaxAnonymousFormSubmitPerIpTimeFrame;
}

public void setSecurityMaxAnonymousFormSubmitPerIpTimeFrame(int securityMaxAnonymousFormSubmitPerIpTimeFrame) {
  this.securityMaxAnonymousFormSubmitPerIpTimeFrame = securityMaxAnonymousFormSubmitPerIpTimeFrame;
}

public int getSecurityMaxAnonymousFormSubmitPerIpLimit() {
  return securityMaxAnonymousFormSubmitPerIpLimit;
}

public void setSecurityMaxAnonymousFormSubmitPerIpLimit(int securityMaxAnonymousFormSubmitPerIpLimit) {
  this.securityMaxAnonymousFormSubmitPerIpLimit = securityMaxAnonymousFormSubmitPerIpLimit;
}

public int getSecurityMaxAuthenticatedFormSubmitPerIpTimeFrame() {
  return securityMaxAuthenticatedFormSubmitPerIpTimeFrame;
}

public void setSecurityMaxAuthenticatedFormSubmitPerIpTimeFrame(int securityMaxAuthenticatedFormSubmitPerIpTimeFrame) {
  this.securityMaxAuthenticatedFormSubmitPerIpTimeFrame = securityMaxAuthenticatedFormSubmitPerIpTimeFrame;
}

public int getSecurityMaxAuthenticatedFormSubmitPerIpLimit() {
  return securityMaxAuthenticatedFormSubmitPerIpLimit;
}

public void setSecurityMaxAuthenticatedFormSubmitPerIpLimit(int securityMaxAuthenticatedFormSubmitPerIpLimit) {
  this.securityMaxAuthenticatedFormSubmitPerIpLimit = securityMaxAuthenticatedFormSubmitPerIpLimit;
}

public int getSecurityMaxAnonymousSessionsPerIpLimit() {
  return securityMaxAnonymousSessionsPerIpLimit;
}

public void setSecurityMaxAnonymousSessionsPerIpLimit(int securityMaxAnonymousSessionsPerIpLimit) {
  this.securityMaxAnonymousSessionsPerIpLimit = securityMaxAnonymousSessionsPerIpLimit;
}

public int getSecurityMaxIpsPerAnonymousSessionLimit() {
  return securityMaxIpsPerAnonymousSessionLimit;
}

public void setSecurityMaxIpsPerAnonymousSessionLimit(int securityMaxIpsPerAnonymousSessionLimit) {
  this.securityMaxIpsPerAnonymousSessionLimit = securityMaxIpsPerAnonymousSessionLimit;
}

public int getSecurityMaxUserAgentChangesPerAnonymousSessionLimit() {
  return securityMaxUserAgentChangesPerAnonymousSessionLimit;
}

public void setSecurityMaxUserAgentChangesPerAnonymousSessionLimit(int securityMaxUserAgentChangesPerAnonymousSessionLimit) {
  this.securityMaxUserAgentChangesPerAnonymousSessionLimit = securityMaxUserAgentChangesPerAnonymousSessionLimit;
}

public int getSecurityMaxInvalidAnonymousSessionsPerIpTimeFrame() {
  return securityMaxInvalidAnonymousSessionsPerIpTimeFrame;
}

public void setSecurityMaxInvalidAnonymousSessionsPerIpTimeFrame(int securityMaxInvalidAnonymousSessionsPerIpTimeFrame) {
  this.securityMaxInvalidAnonymousSessionsPerIpTimeFrame = securityMaxInvalidAnonymousSessionsPerIpTimeFrame;
}

public int getSecurityMaxInvalidAnonymousSessionsPerIpLimit() {
  return securityMaxInvalidAnonymousSessionsPerIpLimit;
}

public void setSecurityMaxInvalidAnonymousSessionsPerIpLimit(int securityMaxInvalidAnonymousSessionsPerIpLimit) {
  this.securityMaxInvalidAnonymousSessionsPerIpLimit = securityMaxInvalidAnonymousSessionsPerIpLimit;
}

public int getSecurityMaxAuthenticatedSessionsPerIpLimit() {
  return securityMaxAuthenticatedSessionsPerIpLimit;
}

public void setSecurityMaxAuthenticatedSessionsPerIpLimit(int securityMaxAuthenticatedSessionsPerIpLimit) {
  this.securityMaxAuthenticatedSessionsPerIpLimit = securityMaxAuthenticatedSessionsPerIpLimit;
}

public int getSecurityMaxIpsPerAuthenticatedSessionLimit() {
  return securityMaxIpsPerAuthenticatedSessionLimit;
}

public void setSecurityMaxIpsPerAuthenticatedSessionLimit(int securityMaxIpsPerAuthenticatedSessionLimit) {
  this.securityMaxIpsPerAuthenticatedSessionLimit = securityMaxIpsPerAuthenticatedSessionLimit;
}

public int getSecurityMaxUserAgentChangesPerAuthenticatedSessionLimit() {
  return securityMaxUserAgentChangesPerAuthenticatedSessionLimit;
}

public void setSecurityMaxUserAgentChangesPerAuthenticatedSessionLimit(int securityMaxUserAgentChangesPerAuthenticatedSessionLimit) {
  this.securityMaxUserAgentChangesPerAuthenticatedSessionLimit = securityMaxUserAgentChangesPerAuthenticatedSessionLimit;
}

public int getSecurityMaxAuthenticationFailuresPerIpTimeFrame() {
  return securityMaxAuthenticationFailuresPerIpTimeFrame;
}

public void setSecurityMaxAuthenticationFailuresPerIpTimeFrame(int securityMaxAuthenticationFailuresPerIpTimeFrame) {
  this.securityMaxAuthenticationFailuresPerIpTimeFrame = securityMaxAuthenticationFailuresPerIpTimeFrame;
}

public int getSecurityMaxAuthenticationFailuresPerIpLimit() {
  return securityMaxAuthenticationFailuresPerIpLimit;
}

public void setSecurityMaxAuthenticationFailuresPerIpLimit(int securityMaxAuthenticationFailuresPerIpLimit) {
  this.securityMaxAuthenticationFailuresPerIpLimit = securityMaxAuthenticationFailuresPerIpLimit;
}

/**
 * Seconds; the default is 1800.
 */
public int getSecurityIpBlacklistBlockTime() {
  return securityIpBlacklistBlockTime;
}

public void setSecurityIpBlacklistBlockTime(int securityIpBlacklistBlockTime
        ) {
  this.securityIpBlacklistBlockTime = securityIpBlacklistBlockTime;
}

/**
 * Milliseconds, unlike the other security durations, which are seconds.
 */
public long getSecurityRejectConnectionDelay() {
  return securityRejectConnectionDelay;
}

public void setSecurityRejectConnectionDelay(long securityRejectConnectionDelay) {
  this.securityRejectConnectionDelay = securityRejectConnectionDelay;
}

/**
 * Two passes: every character must be in securityRequestPathSaveHashSet, then no forbidden pattern
 * may occur as a substring. "/docs/a-b.html" passes both, "/docs/a b.html" fails at the space, and
 * "/docs/../x" clears the character pass but fails on "..". An empty path returns true; a null
 * path throws NullPointerException.
 */
protected boolean isSecureRequestPath(String requestPath) {
  for ( int x = 0; x < requestPath.length(); x++ ) {
    // The first disallowed character ends the scan early.
    if ( ! securityRequestPathSaveHashSet.contains(requestPath.charAt(x)) ) {
      return false;
    }
  }
  // indexOf is a plain substring search, so an empty pattern string would be found at index 0 and
  // reject every path.
  for ( String s : securityRequestPathForbiddenPatterns ) {
    if ( requestPath.indexOf(s) != -1 ) {
      return false;
    }
  }
  return true;
}

public boolean isServerStatusPageEnabled() {
  return serverStatusPageEnabled;
}

/**
 * Static: reads the flag shared by all instances in the JVM.
 */
public static boolean isMeasureInternalCpuAndGc() {
  return measureInternalCpuAndGc;
}

/**
 * Changes the flag for every QAHTTPdProperties instance at once; volatile makes the new value
 * visible to other threads.
 */
public static void setMeasureInternalCpuAndGc(boolean measureInternalCpuAndGc) {
  QAHTTPdProperties.measureInternalCpuAndGc = measureInternalCpuAndGc;
}


/**
 * Besides storing the flag, toggles the two demo class-path patterns and the ten status routes.
 * Turning it off removes those class-path strings even if addLoadableClassPath also added them.
 * Turning it on adds them again, and the set keeps one copy each.
 */
public void setServerStatusPageEnabled(boolean serverStatusPageEnabled) {
  this.serverStatusPageEnabled = serverStatusPageEnabled;
  if ( serverStatusPageEnabled ) { 
    for ( String lClassPath : DYNAMIC_CLASSLOADER_PATHS ) {
      dynamicClassloaderPaths.add(lClassPath);
    }
    // Same route list as in the constructor; keep the two lists identical.
    requestPathRewriteMap.addRewritePath("/server-status", "/com/belrora/qahttpd/demo/htdocs/ServerStatus.html");
    requestPathRewriteMap.addRewritePath("/server-config", "/com/belrora/qahttpd/demo/htdocs/ServerConfiguration.html");
    requestPathRewriteMap.addRewritePath("/server-cpu", "/com/belrora/qahttpd/demo/htdocs/ServerCPU.html");
    requestPathRewriteMap.addRewritePath("/server-security", "/com/belrora/qahttpd/demo/htdocs/ServerSecurity.html");
    requestPathRewriteMap.addRewritePath("/server-connections", "/com/belrora/qahttpd/demo/htdocs/ServerConnections.html");
    requestPathRewriteMap.addRewritePath("/server-sessions", "/com/belrora/qahttpd/demo/htdocs/ServerSessions.html");
    requestPathRewriteMap.addRewritePath("/server-statistics", "/com/belrora/qahttpd/demo/htdocs/ServerStatistics.html");
    requestPathRewriteMap.addRewritePath("/websocket-test", "/com/belrora/qahttpd/demo/htdocs/WebSocketTest.html");
    requestPathRewriteMap.addRewritePath("/server-side-scripting", "/com/belrora/qahttpd/demo/htdocs/ServerSideScriptingDemo.html");
    requestPathRewriteMap.addRewritePath("/server-sqlpools", "/com/belrora/qahttpd/demo/htdocs/ServerSQLDatabases.html");
  } else {
    // Removes exactly the DYNAMIC_CLASSLOADER_PATHS strings; other registered patterns stay.
    for ( String lClassPath : DYNAMIC_CLASSLOADER_PATHS ) {
      dynamicClassloaderPaths.remove(lClassPath);
    }
    requestPathRewriteMap.removeRewritePath("/server-status");
    requestPathRewriteMap.removeRewritePath("/server-config");
    requestPathRewriteMap.removeRewritePath("/server-cpu");
    requestPathRewriteMap.removeRewritePath("/server-security");
    requestPathRewriteMap.removeRewritePath("/server-connections");
    requestPathRewriteMap.removeRewritePath("/server-sessions");
    requestPathRewriteMap.removeRewritePath("/server-statistics");
    requestPathRewriteMap.removeRewritePath("/websocket-test");
    requestPathRewriteMap.removeRewritePath("/server-side-scripting");
    requestPathRewriteMap.removeRewritePath("/server-sqlpools");
  }
}

public void addServerStatusPageEnabledIP(String enabledIpAddress) {
  serverStatusPageEnabledIPSet.remove("0.0.0.0");
  serverStatusPageEnabledIPSet.add(enabledIpAddress);
}

public boolean isServerStatusPageEnabledIP(String remoteIpAddress) {
  if ( serverStatusPageEnabledIPSet.contains("0.0.0.0") ) return true;
  for ( String definedIp : serverStatusPageEnabledIPSet ) {
    if ( HTTPdUtils.matchToWildcardString(remoteIpAddress, definedIp) ) {
      return true;
    }
  }
  return false;
}


/**
 * Runs the same IP test as isServerStatusPageEnabledIP, then falls back to the session. An
 * authenticated session whose qahttpdServerStatusPageEnabled value is true also grants access, and
 * a missing value counts as false. httpRequest is dereferenced only when no IP entry matched.
 */
public boolean isServerStatusPageEnabledIpOrAuthSession(String remoteIpAddress, HTTPdRequest httpRequest) {
  if ( serverStatusPageEnabledIPSet.contains("0.0.0.0") ) return true;
  for ( String definedIp : serverStatusPageEnabledIPSet ) {
    if ( HTTPdUtils.matchToWildcardString(remoteIpAddress, definedIp) ) {
      return true;
    }
  }
  // Checked first so that requests without an authenticated session never reach the value lookup.
  if ( httpRequest.getRequestHeader().hasAuthenticatedSession() ) {
    HTTPdAuthenticatedSession authenticatedSession = httpRequest.getRequestHeader().getAuthenticatedSession();
    if ( authenticatedSession.getBooleanValue("qahttpdServerStatusPageEnabled", false) ) {
      return true;
    }
  }
  return false;
}

public String getServerStatusPageBacklink() {
  return serverStatusPageBacklink;
}

public void setServerStatusPageBacklink(String serverStatusPageBacklink) {
  this.serverStatusPageBacklink = serverStatusPageBacklink;
}

/**
 * Appended in call order, with no duplicate check.
 */
public void addToStartupPreUpList(HTTPdPreUpInterface preUpInterface) {
  startupPreUpList.add(preUpInterface);
}

/**
 * Returns the live list in registration order.
 */
protected ArrayList<HTTPdPreUpInterface> getStartupPreUpList() {
  return startupPreUpList;
}

/**
 * Appended in call order, with no duplicate check.
 */
public void addToStartupPostUpList(HTTPdPostUpInterface postUpInterface) {
  startupPostUpList.add(postUpInterface);
}

protected ArrayList<HTTPdPostUpInterface> getStartupPostUpList() {
  return startupPostUpList;
}


/**
 * Builds a snapshot with a timestamp and a properties array of fieldName/description/value rows
 * from addJsonField. Separate arrays hold port adapters, SQL adapters, scripting extensions, both
 * filter lists and the rewrite map. Rows for disabled features are left out. List-valued settings
 * are sorted and joined into one string, so the text does not depend on HashSet order.
 */
public JsonObject getJsonObject() {
  JsonObject jsonObject = new JsonObject();
  // Milliseconds since the epoch at the moment of export.
  jsonObject.add("objectTimeStamp", System.currentTimeMillis() );
  JsonArray jsonPropertiesArray = new JsonArray();
  jsonPropertiesArray.add(addJsonField("serverName", "Server Name", serverName));
  // Concatenating with "" turns a null name into the text "null" before addJsonField sees it.
  jsonPropertiesArray.add(addJsonField("serverDNSName", "Server DNS Name", ""+serverDNSName));
  jsonPropertiesArray.add(addJsonField("mainThreadName", "Main Thread Name", mainThreadName));
  jsonPropertiesArray.add(addJsonField("keepAliveConnectionTimeoutHint", "Keep Alive Timeout Hint (sec)", ""+keepAliveConnectionTimeoutHint));
  jsonPropertiesArray.add(addJsonField("clientConnectionReadTimeoutSeconds", "Client Connection Read Timeout (sec)", ""+clientConnectionReadTimeoutSeconds));
  // -1 is shown as "disabled"; any other value, 0 included, is printed as a number.
  if ( clientSocketsSoLingerSeconds == -1 ) {
    jsonPropertiesArray.add(addJsonField("clientSocketsSoLingerSeconds", "Client Sockets SO Linger (sec)", "disabled"));
  } else {
    jsonPropertiesArray.add(addJsonField("clientSocketsSoLingerSeconds", "Client Sockets SO Linger (sec)", ""+clientSocketsSoLingerSeconds));
  }
  jsonPropertiesArray.add(addJsonField("expandWorkerPoolPercent", "Expand Worker Thread Pool Percentage (%)", ""+expandWorkerPoolPercent));
  jsonPropertiesArray.add(addJsonField("minExpandWorkerPoolThreads", "Expand Worker Threads Minimum", ""+minExpandWorkerPoolThreads));
  jsonPropertiesArray.add(addJsonField("maxWorkerThreadIdleTimeSeconds", "Worker Thread Idle Time Maximum (sec)", ""+maxWorkerThreadIdleTimeSeconds));
  jsonPropertiesArray.add(addJsonField("maxWorkerThreadBusyTimeoutSeconds", "Worker Thread Abort Busy Timeout (sec)", ""+maxWorkerThreadBusyTimeoutSeconds));
  jsonPropertiesArray.add(addJsonField("maxWorkerThreadProcessingTimeoutSeconds", "Worker Thread Abort Processing Timeout (sec)", ""+maxWorkerThreadProcessingTimeoutSeconds));
  jsonPropertiesArray.add(addJsonField("maxWebSocketConnectTimeSeconds", "WebSocket Connection Time Maximum (sec)", ""+maxWebSocketConnectTimeSeconds));
  jsonPropertiesArray.add(addJsonField("staticContentMaxAgeSeconds", "Static Content Max Age Time (sec)", ""+staticContentMaxAgeSeconds));
  jsonPropertiesArray.add(addJsonField("enableAnonymousSessions", "Anonymous Sessions Enabled", ""+enableAnonymousSessions));
  // Anonymous-session details are exported only while that feature is on; the authenticated block
  // below follows the same rule.
  if ( enableAnonymousSessions ) {
    jsonPropertiesArray.add(addJsonField("anonymousSessionsSecureOnly", "Anonymous Sessions Secure Only", ""+anonymousSessionsSecureOnly));
    jsonPropertiesArray.add(addJsonField("anonymousSessionTimeoutSeconds", "Anonymous Session Timeout (sec)", ""+anonymousSessionTimeoutSeconds));
    jsonPropertiesArray.add(addJsonField("anonymousSessionMaxTimeSeconds", "Max Anonymous Session Time (sec)", ""+anonymousSessionMaxTimeSeconds));
    jsonPropertiesArray.add(addJsonField("anonymousSessionCookieName", "Anonymous Session Cookie Name", anonymousSessionCookieName));
  }
  jsonPropertiesArray.add(addJsonField("enableAuthenticatedSessions", "Authenticated Sessions Enabled", ""+enableAuthenticatedSessions));
  if ( enableAuthenticatedSessions ) {
    jsonPropertiesArray.add(addJsonField("authenticatedSessionsSecureOnly", "Authenticated Sessions Secure Only", ""+authenticatedSessionsSecureOnly));
    jsonPropertiesArray.add(addJsonField("authenticatedSessionTimeoutSeconds", "Authenticated Session Timeout (sec)", ""+authenticatedSessionTimeoutSeconds));
    jsonPropertiesArray.add(addJsonField("authenticatedSessionMaxTimeSeconds", "Max Authenticated Session Time (sec)", ""+authenticatedSessionMaxTimeSeconds));
    StringBuilder sb = new StringBuilder();
    String[] authenticatedSessionCacheAllowedMimeTypes = getAuthenticatedSessionCacheAllowedMimeTypes();
    // Sorting makes the joined string fixed. The six defaults appear as
    // application/javascript,font/woff2,image/gif,image/jpeg,image/png,text/css.
    Arrays.sort(authenticatedSessionCacheAllowedMimeTypes);
    for ( int x = 0; x < authenticatedSessionCacheAllowedMimeTypes.length; x++ ) {
      // Commas go only between items, so one type gives no comma and an empty set gives an empty
      // string.
      if ( x > 0 ) {
        sb.append(",");
      }
      sb.append(authenticatedSessionCacheAllowedMimeTypes[x]);
    }
    jsonPropertiesArray.add(addJsonField("authenticatedSessionCacheAllowedMimeTypes", "Authenticated Session Cache Allowed Mime Types)", ""+sb.toString()));
    jsonPropertiesArray.add(addJsonField("authenticatedSessionCookieName", "Authenticated Session Cookie Name", authenticatedSessionCookieName));
  }
  // The level comes from the installed log adapter, not the logLevel field, so setLogAdapter must
  // have run first. With logAdapter still null, this line throws NullPointerException.
  jsonPropertiesArray.add(addJsonField("logLevel", "Log Level", HTTPdLogAdapterInterface.logLevelToString(logAdapter.getLogLevel())));
  jsonPropertiesArray.add(addJsonField("logAdapterClass", "Log Adapter Class", logAdapterClass));
  {
    StringBuilder sb = new StringBuilder();
    // Joined with File.pathSeparator (':' on Unix-like systems, ';' on Windows) instead of commas.
    String[] loadableClasspathArray = dynamicClassloaderPaths.toArray(new String[0]);
    Arrays.sort(loadableClasspathArray);
    for ( int x = 0; x < loadableClasspathArray.length; x++ ) {
      if ( x > 0 ) {
        sb.append(File.pathSeparator);
      }
      sb.append(loadableClasspathArray[x]);
    }
    jsonPropertiesArray.add(addJsonField("dynamicClassloaderPaths", "Dynamic Classloader Paths", sb.toString()));
  }
  // A null directory appears as "[null]" through addJsonField.
  jsonPropertiesArray.add(addJsonField("diskDocumentRootDirectory", "Disk Document Root Directory", diskDocumentRootDirectory));
  jsonPropertiesArray.add(addJsonField("directoryDefaultFile", "Disk Directory Default File", directoryDefaultFile));
  jsonPropertiesArray.add(addJsonField("contentLanguage", "Content Language", contentLanguage));
  jsonPropertiesArray.add(addJsonField("defaultCharset", "Default Charset", defaultCharset));
  {
    StringBuilder sb = new StringBuilder();
    // Sorted on a copy, so the stored list keeps its own order.
    String[] defCharMimeTypes = defaultCharsetMimeTypes.toArray(new String[0]);
    Arrays.sort(defCharMimeTypes);
    for ( int x = 0; x < defCharMimeTypes.length; x++ ) {
      if ( x > 0 ) {
        sb.append(",");
      }
      sb.append(defCharMimeTypes[x]);
    }
    jsonPropertiesArray.add(addJsonField("defaultCharsetMimeTypes", "Default Charset MIME Types", sb.toString()));
  }
  {
    StringBuilder sb = new StringBuilder();
    // Sorted copy of the instance set, joined with commas like the other MIME lists.
    String[] contentCompressionMimeTypes = contentCompressionMimeTypesHashSet.toArray(new String[0]);
    Arrays.sort(contentCompressionMimeTypes);
    for ( int x = 0; x < contentCompressionMimeTypes.length; x++ ) {
      if ( x > 0 ) {
        sb.append(",");
      }
      sb.append(contentCompressionMimeTypes[x]);
    }
    jsonPropertiesArray.add(addJsonField("contentCompressionMimeTypes", "Content Compression MIME Types", sb.toString()));
  }
  {
    StringBuilder sb = new StringBuilder();
    String[] serverSideNashornScriptMimeTypes = serverSideNashornScriptMimeTypesHashSet.toArray(new String[0]);
    Arrays.sort(serverSideNashornScriptMimeTypes);
    for ( int x = 0; x < serverSideNashornScriptMimeTypes.length; x++ ) {
      if ( x > 0 ) sb.append(",");
      sb.append(serverSideNashornScriptMimeTypes[x]);
    }
    jsonPropertiesArray.add(addJsonField("serverSideNashornScriptMimeTypes", "Server Side Nashorn Script MIME Types", sb.toString()));
  }
  {
    StringBuilder sb = new StringBuilder();
    String[] serverSideIncludeFilesMimeTypes = serverSideIncludeFilesMimeTypesHashSet.toArray(new String[0]);
    Arrays.sort(serverSideIncludeFilesMimeTypes);
    for ( int x = 0; x < serverSideIncludeFilesMimeTypes.length; x++ ) {
      if ( x > 0 ) sb.append(",");
      sb.append(serverSideIncludeFilesMimeTypes[x]);
    }
    jsonPropertiesArray.add(addJsonField("serverSideIncludeFilesMimeTypes", "Server Side Include Files MIME Types", sb.toString()));
  }
  jsonPropertiesArray.add(addJsonField("securityHttpResponseHeaderContentSecurityPolicy", "HTTP Response Header Content Security Policy", securityHttpResponseHeaderContentSecurityPolicy));
  // String.valueOf(char[]) renders the characters themselves as text rather than an array
  // reference.
  jsonPropertiesArray.add(addJsonField("securityRequestPathSaveCharset", "Request Path Save Charset", String.valueOf(securityRequestPathSaveCharset)));
  {
    StringBuilder sb = new StringBuilder();
    // Each pattern is wrapped in double quotes so blank or comma-containing patterns stay visible;
    // the default is shown as ".." with the quote characters included.
    for ( int x = 0; x < securityRequestPathForbiddenPatterns.length; x++ ) {
      if ( x > 0 ) {
        sb.append(",");
      }
      sb.append("\"");
      sb.append(securityRequestPathForbiddenPatterns[x]);
      sb.append("\"");
    }
    jsonPropertiesArray.add(addJsonField("securityRequestPathForbiddenPatterns", "Request Path Forbidden Patterns", sb.toString()));
  }
  jsonPropertiesArray.add(addJsonField("securityMaxRequestSize", "Max HTTP Request Size (bytes)", ""+securityMaxRequestSize));
  jsonPropertiesArray.add(addJsonField("securityMaxInboundWebSocketTrafficPerConnection", "Max Inbound WebSocket Traffic per Connection (bytes)", ""+securityMaxInboundWebSocketTrafficPerConnection));
  jsonPropertiesArray.add(addJsonField("securityMaxInboundWebSocketPayloadLengthPerFrame", "Max Inbound WebSocket Payload per Frame (bytes)", ""+securityMaxInboundWebSocketPayloadLengthPerFrame));
  jsonPropertiesArray.add(addJsonField("securityIpBlacklistEnabled", "IP Blacklist Enabled", ""+securityIpBlacklistEnabled));
  // All blacklist and rate-limit rows depend on this flag. When it is false, none of them appear,
  // and neither does ipBlacklistAlarmAdapterList.
  if ( securityIpBlacklistEnabled ) {
    {
    // Alarm adapters go to a top-level key, not into the properties rows. Each entry carries its
    // nickname and a fixed "---" description.
    JsonArray ipBlacklistAlarmAdapterArray = new JsonArray(); 
    for ( HTTPdSecurityIpBlacklistAlarmAdapterInstance alarmAdapterInstance : getIpBlacklistAlarmAdapterList() ) {
      JsonObject dbObject = new JsonObject();
      dbObject.add("nickname", alarmAdapterInstance.getNickname());
      dbObject.add("description", "---");
      ipBlacklistAlarmAdapterArray.add(dbObject);
    }
    jsonObject.add("ipBlacklistAlarmAdapterList", ipBlacklistAlarmAdapterArray);
    }
    jsonPropertiesArray.add(addJsonField("securityIpBlacklistBlockTime", "IP Blacklist Block Time (sec)", ""+securityIpBlacklistBlockTime));
    jsonPropertiesArray.add(addJsonField("securityRejectConnectionDelay", "IP Blacklist Reject Connection Delay (millis)", ""+securityRejectConnectionDelay));
    jsonPropertiesArray.add(addJsonField("securityMaxConnectionsPerIpLimit", "Max Connections per IP Limit", ""+securityMaxConnectionsPerIpLimit));
    jsonPropertiesArray.add(addJsonField("securityMaxAnonymousFormSubmitPerIpTimeFrame", "Max Anonymous Form Submits per IP Time Frame (sec)", ""+securityMaxAnonymousFormSubmitPerIpTimeFrame));
    jsonPropertiesArray.add(addJsonField("securityMaxAnonymousFormSubmitPerIpLimit", "Max Anonymous Form Submits per IP Time Limit", ""+securityMaxAnonymousFormSubmitPerIpLimit));
    jsonPropertiesArray.add(addJsonField("securityMaxAuthenticatedFormSubmitPerIpTimeFrame", "Max Authenticated Form Submits per IP Time Frame (sec)", ""+securityMaxAuthenticatedFormSubmitPerIpTimeFrame));
    jsonPropertiesArray.add(addJsonField("securityMaxAuthenticatedFormSubmitPerIpLimit", "Max Authenticated Form Submits per IP Time Limit", ""+securityMaxAuthenticatedFormSubmitPerIpLimit));
    // Session-specific limits sit inside the session checks as well, so they appear only when the
    // blacklist and the matching session feature are both on.
    if ( enableAnonymousSessions ) {
      jsonPropertiesArray.add(addJsonField("securityMaxAnonymousSessionsPerIpLimit", "Max Anonymous Sessions per IP Limit", ""+securityMaxAnonymousSessionsPerIpLimit));
      jsonPropertiesArray.add(addJsonField("securityMaxIpsPerAnonymousSessionLimit", "Max IPs per Anonymous Session Limit", ""+securityMaxIpsPerAnonymousSessionLimit));
      jsonPropertiesArray.add(addJsonField("securityMaxUserAgentChangesPerAnonymousSessionLimit", "Max User Agent Changes per Anonymous Session Limit", ""+securityMaxUserAgentChangesPerAnonymousSessionLimit));
      jsonPropertiesArray.add(addJsonField("securityMaxInvalidAnonymousSessionsPerIpTimeFrame", "Max Invalid Anonymous Sessions per IP Time-Frame (sec)", ""+securityMaxInvalidAnonymousSessionsPerIpTimeFrame));
      jsonPropertiesArray.add(addJsonField("securityMaxInvalidAnonymousSessionsPerIpLimit", "Max Invalid Anonymous Sessions per IP Limit", ""+securityMaxInvalidAnonymousSessionsPerIpLimit));
    }
    if ( enableAuthenticatedSessions ) {
      jsonPropertiesArray.add(addJsonField("securityMaxAuthenticationFailuresPerIpTimeFrame", "Max Authentication Failures per IP Time-Frame (sec)", ""+securityMaxAuthenticationFailuresPerIpTimeFrame));
      jsonPropertiesArray.add(addJsonField("securityMaxAuthenticationFailuresPerIpLimit", "Max Authentication Failures per IP Limit", ""+securityMaxAuthenticationFailuresPerIpLimit));
      jsonPropertiesArray.add(addJsonField("securityMaxAuthenticatedSessionsPerIpLimit", "Max Authenticated Sessions per IP Limit", ""+securityMaxAuthenticatedSessionsPerIpLimit));
      jsonPropertiesArray.add(addJsonField("securityMaxIpsPerAuthenticatedSessionLimit", "Max IPs per Authenticated Session Limit", ""+securityMaxIpsPerAuthenticatedSessionLimit));
      jsonPropertiesArray.add(addJsonField("securityMaxUserAgentChangesPerAuthenticatedSessionLimit", "Max User Agent Changes per Authenticated Session Limit", ""+securityMaxUserAgentChangesPerAuthenticatedSessionLimit));
      jsonPropertiesArray.add(addJsonField("securityMaxInvalidAuthenticatedSessionsPerIpTimeFrame", "Max Invalid Authenticated Sessions per IP Time-Frame (sec)", ""+securityMaxInvalidAuthenticatedSessionsPerIpTimeFrame));
      jsonPropertiesArray.add(addJsonField("securityMaxInvalidAuthenticatedSessionsPerIpLimit", "Max Invalid Authenticated Sessions per IP Limit", ""+securityMaxInvalidAuthenticatedSessionsPerIpLimit));
    }
    jsonPropertiesArray.add(addJsonField("securityRequestSizeLimitExceededPerIpTimeFrame", "Max Too Large HTTP Requests per IP Time-Frame (sec)", ""+securityRequestSizeLimitExceededPerIpTimeFrame));
    jsonPropertiesArray.add(addJsonField("securityRequestSizeLimitExceededPerIpLimit", "Max Too Large HTTP Requests per IP Limit", ""+securityRequestSizeLimitExceededPerIpLimit));
    jsonPropertiesArray.add(addJsonField("securityMaxRequestsPerIpTimeFrame", "Max HTTP Requests per IP Time-Frame (sec)", ""+securityMaxRequestsPerIpTimeFrame));
    jsonPropertiesArray.add(addJsonField("securityMaxRequestsPerIpLimit", "Max HTTP Requests per IP Limit", ""+securityMaxRequestsPerIpLimit));
    jsonPropertiesArray.add(addJsonField("securityMaxInvalidRequestsPerIpTimeFrame", "Max Invalid HTTP Requests per IP Time-Frame (sec)", ""+securityMaxInvalidRequestsPerIpTimeFrame));
    jsonPropertiesArray.add(addJsonField("securityMaxInvalidRequestsPerIpLimit", "Max Invalid HTTP Requests per IP Limit", ""+securityMaxInvalidRequestsPerIpLimit));
    jsonPropertiesArray.add(addJsonField("securityMaxInboundWebSocketFramesPerIpTimeFrame", "Max Inbound WebSocket Frames per IP Time-Frame (sec)", ""+securityMaxInboundWebSocketFramesPerIpTimeFrame));
    jsonPropertiesArray.add(addJsonField("securityMaxInboundWebSocketFramesPerIpLimit", "Max Inbound WebSocket Frames per IP Limit", ""+securityMaxInboundWebSocketFramesPerIpLimit));
    jsonPropertiesArray.add(addJsonField("securityInboundWebSocketTrafficLimitExceededPerIpTimeFrame", "Max Too Large Inbound WebSocket Traffic per IP Time-Frame (sec)", "" + securityInboundWebSocketTrafficLimitExceededPerIpTimeFrame));
    jsonPropertiesArray.add(addJsonField("securityInboundWebSocketTrafficLimitExceededPerIpLimit", "Max Too Large Inbound WebSocket Traffic per IP Limit", "" + securityInboundWebSocketTrafficLimitExceededPerIpLimit));
    jsonPropertiesArray.add(addJsonField("securityInboundWebSocketPayloadLimitExceededPerIpTimeFrame", "Max Too Large Inbound WebSocket Payload per IP Time-Frame (sec)", ""+securityInboundWebSocketPayloadLimitExceededPerIpTimeFrame));
    jsonPropertiesArray.add(addJsonField("securityInboundWebSocketPayloadLimitExceededPerIpLimit", "Max Too Large Inbound WebSocket Payload per IP Limit", ""+securityInboundWebSocketPayloadLimitExceededPerIpLimit));
    jsonPropertiesArray.add(addJsonField("securityMaxUnwantedWebSocketFramesPerIpTimeFrame", "Max Unwanted WebSocket Frames per IP Time-Frame (sec)", ""+securityMaxUnwantedWebSocketFramesPerIpTimeFrame));
    jsonPropertiesArray.add(addJsonField("securityMaxUnwantedWebSocketFramesPerIpLimit", "Max Unwanted WebSocket Frames per IP Limit", ""+securityMaxUnwantedWebSocketFramesPerIpLimit));
    jsonPropertiesArray.add(addJsonField("securityMaxUnauthorizedWebSocketAccessPerIpTimeFrame", "Max Unauthorized WebSocket Access per IP Time-Frame (sec)", ""+securityMaxUnauthorizedWebSocketAccessPerIpTimeFrame));
    jsonPropertiesArray.add(addJsonField("securityMaxUnauthorizedWebSocketAccessPerIpLimit", "Max Unauthorized WebSocket Access per IP Limit", ""+securityMaxUnauthorizedWebSocketAccessPerIpLimit));
  } 
  jsonPropertiesArray.add(addJsonField("measureInternalCpuAndGc", "Measure CPU and GC", "" + measureInternalCpuAndGc));
  jsonPropertiesArray.add(addJsonField("serverStatusPageEnabled", "Server Status Pages Enabled", ""+serverStatusPageEnabled));
  // The allowed-IP list and the backlink are exported only while status pages are on.
  if ( serverStatusPageEnabled ) {
    {
      StringBuilder sbIP = new StringBuilder();
      String[] allowedIPArray = serverStatusPageEnabledIPSet.toArray(new String[0]);
      Arrays.sort(allowedIPArray);
      for ( String allowedIP : allowedIPArray ) {
        // Commas are placed by checking whether anything has been written yet, rather than by
        // index.
        if ( sbIP.length() > 0) {
          sbIP.append(",");
        }
        sbIP.append(allowedIP);
      }
      jsonPropertiesArray.add(addJsonField("serverStatusPageEnabledIPs", "Server Status Pages Enabled IP List", sbIP.toString() ));
    }
    jsonPropertiesArray.add(addJsonField("serverStatusPageBacklink", "Server Status Pages Backlink URL Path", serverStatusPageBacklink));
  }
  jsonObject.add("properties", jsonPropertiesArray);
 
  // Each port adapter serializes itself, in registration order.
  JsonArray jsonIpPortAdapterArray = new JsonArray();
  for ( QAHTTPdIpPortAdapter ipPortAdapter : getIpPortAdapters() ) {
    jsonIpPortAdapterArray.add(ipPortAdapter.getJsonObject());
  }
  jsonObject.add("ipPortAdapterList", jsonIpPortAdapterArray);

  JsonArray sqlDatabaseAdapterArray = new JsonArray();
  // Goes through getAllSQLConnectionAdapters, so databases appear in HashMap order, not
  // registration order.
  for ( HTTPdSQLConnectionAdapterInstance sqlConnectionAdapter : getAllSQLConnectionAdapters() ) {
    JsonObject dbObject = new JsonObject();
    dbObject.add("nickname", sqlConnectionAdapter.getNickname());
    dbObject.add("settings", sqlConnectionAdapter.getConnectionPoolSettings().getJsonObject());
    sqlDatabaseAdapterArray.add(dbObject);
  }
  jsonObject.add("sqlDatabaseAdapterList", sqlDatabaseAdapterArray);

  JsonArray scriptingEngineExtensionArray = new JsonArray();
  // The list is already sorted by execution order, so the JSON keeps that order.
  for ( QAHTTPdScriptingEngineExtension scriptingEngineExtension : scriptingEngineExtensions ) {
    scriptingEngineExtensionArray.add(scriptingEngineExtension.getJsonObject());
  }
  jsonObject.add("scriptingEngineExtensionList", scriptingEngineExtensionArray);

  JsonArray jsonPreprocessRequestFilterArray = new JsonArray();
  for ( HTTPdPreprocessRequestFilterElement preprocessRequestFilterElement : preprocessRequestFilterList ) {
    jsonPreprocessRequestFilterArray.add(preprocessRequestFilterElement.getJsonObject());
  }
  jsonObject.add("preprocessRequestFilterList", jsonPreprocessRequestFilterArray);

  JsonArray jsonRequestFilterArray = new JsonArray();
  for ( HTTPdRequestFilterElement requestFilterElement : requestFilterList ) {
    jsonRequestFilterArray.add(requestFilterElement.getJsonObject());
  }
  jsonObject.add("requestFilterList", jsonRequestFilterArray);

  // While status pages are enabled, the exported map includes the status routes.
  jsonObject.add("rewriteMap", requestPathRewriteMap.getJsonObject());
  return jsonObject;
}

/**
 * Builds one display row and turns a null value into the text "[null]", so every row carries a
 * string. Values concatenated with "" before the call never arrive as null and show "null"
 * instead.
 */
private static JsonObject addJsonField(String fieldName, String description, String value) {
  JsonObject jsonObject = new JsonObject();
  jsonObject.add("fieldName", fieldName);
  jsonObject.add("description", description);
  if ( value == null ) value = "[null]";
  jsonObject.add("value", value);
  return jsonObject;
}



}
