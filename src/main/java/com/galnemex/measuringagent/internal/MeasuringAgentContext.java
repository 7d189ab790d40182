/*
 * Builds and holds the agent's startup settings and the runtime objects shared across the agent.
 * The constructor works in a fixed order. It loads or creates a persistent agent ID and auth token
 * in the internal data directory and exits the process on an invalid connect mode. It then starts
 * the OS user process sanity map's backup thread and parses the job, Selenium and JavaScript
 * processor settings from the given properties. Package-private setters attach objects created
 * later in startup, and their getters return null until then. The JavaScript request and wait
 * methods pass through to the watchdog thread, and each first checks that the thread is set and
 * alive.
 */
package com.galnemex.measuringagent.internal;

import com.belrora.qahttpd.HTTPdCircularMemoryLogAdapter;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.measuringagent.agentcontroller.StartAgentControllersThreads;
import com.galnemex.measuringagent.javascript.JavaScriptProcessorConnectException;
import com.galnemex.measuringagent.javascript.JavaScriptProcessorResponseException;
import com.galnemex.measuringagent.javascript.JavaScriptProcessorWatchdogThread;
import com.galnemex.measuringagent.product.InternalDataLib;
import com.galnemex.measuringagent.product.Lib;
import com.galnemex.measuringagent.product.SeleniumLib;
import com.galnemex.measuringagent.product.TestjobChangeMonitor;
import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class MeasuringAgentContext {
    // unique Agent ID that identifies this measuring agent vs. other measuring agents.
    private static final String UNIQUE_AGENT_ID_FILE_NAME = "uniqueAgentId.dat";

    /**
     * These three values form the only accepted settings of MeasuringAgentNetConnectMode, and the
     * constructor compares the trimmed property against the set below.
     */
    public static final String MEASURING_AGENT_NET_CONNECT_MODE_INBOUND = "inbound";
    public static final String MEASURING_AGENT_NET_CONNECT_MODE_OUTBOUND = "outbound";
    public static final String MEASURING_AGENT_NET_CONNECT_MODE_MIXED = "mixed";
    public static final Set<String> MEASURING_AGENT_NET_CONNECT_MODE_SET = Set.of(MEASURING_AGENT_NET_CONNECT_MODE_INBOUND, MEASURING_AGENT_NET_CONNECT_MODE_OUTBOUND, MEASURING_AGENT_NET_CONNECT_MODE_MIXED);

    /**
     * The token file lives beside the agent ID file. It is written only when a token is generated,
     * and deleted when the token comes from configuration or auth is disabled.
     */
    private static final String AUTH_TOKEN_FILE_NAME = "authToken.dat";

    /**
     * Milliseconds since the epoch, taken as the constructor's first step.
     */
    private final long startupTimeStamp;
    private final Properties measuringAgentProperties;
    private final String uniqueAgentId;
    private final String measuringAgentNetConnectMode;
    /**
     * Stays null until a class in this package calls the setter. The same holds for the HTTP
     * context, test job monitor, watchdog thread and memory log adapter.
     */
    private StartAgentControllersThreads startAgentControllersThreads = null;
    private final long outboundConnectionsStartNewConnectionIntervalSeconds;
    private final long outboundConnectionsStopOldConnectionsOlderThanSeconds;
    private QAHTTPdContext httpdContext = null; // Http Daemon Context
    private final OSUserProcessSanityMap osUserProcessSanityMap;

    private TestjobChangeMonitor testjobChangeMonitor = null;

    private final boolean authTokenEnabled; // auth token enabled (true) or disabled (false)
    /**
     * Stays empty when auth tokens are disabled.
     */
    private String authTokenValue = "";
    private final long limitMaxUsersPerJob; // -1 = unlimited
    private final long limitMaxJobDurationSeconds; // -1 = unlimited
    private final boolean seleniumTestJobsEnabled; // Selenium Web Driver enabled (true) or disabled (false)
    private final long seleniumLimitMaxUsersPerJob; // -1 = unlimited
    /**
     * Holds only trimmed names found in SeleniumLib.VALID_WEB_BROWSER_TYPES_SET. It stays empty
     * when Selenium test jobs are disabled.
     */
    private final HashSet<String> seleniumWebBrowserTypesSupportedSet = new HashSet<>();
    private final boolean localJavaScriptProcessorEnabled; // local javascript processor enabled (true) or disabled (false)
    /**
     * -1 when the property is absent.
     */
    private final int localJavaScriptProcessorPort;
    private final String localJavaScriptProcessorAuthTokenValue;
    private JavaScriptProcessorWatchdogThread javaScriptProcessorWatchdogThread = null;

    /**
     * Set from outside through the public setter, which does no range check.
     */
    private long autoAdjustDataCollectorJavaXmx = -1L; // -1 = unknown / not calculated
    private long autoAdjustJavaTestProgramJavaXmx = -1L; // -1 = unknown / not calculated

    private HTTPdCircularMemoryLogAdapter circularMemoryLogAdapter = null;

    // --- Constructor ---

    public MeasuringAgentContext(Properties measuringAgentProperties) throws IOException, NoSuchAlgorithmException {
        startupTimeStamp = System.currentTimeMillis();
        this.measuringAgentProperties = measuringAgentProperties;

        // Every persistent file of this class is resolved against the canonical internal data
        // directory.
        var uniqueAgentIdFile = new File(InternalDataLib.getInternalDataDirectory(measuringAgentProperties).getCanonicalPath() + File.separator + UNIQUE_AGENT_ID_FILE_NAME);
        // The ID is generated only on the first start. Every later start reads it back, so the
        // agent keeps the same identity across restarts.
        if (!uniqueAgentIdFile.exists()) {
            // create uniqueAgentId
            String randomString = Lib.generateRandomStringWithNormalChars(16);
            String generatedMd5Hex = DigestUtils.md5Hex(randomString); // checksum of the random part
            // The result is "MA_", then the 16 random characters, then "_", then the first 8 hex
            // digits of their MD5, which makes 3 + 16 + 1 + 8 = 28 characters.
            uniqueAgentId = "MA_" + randomString + "_" + generatedMd5Hex.substring(0,8);

            FileUtils.writeStringToFile(uniqueAgentIdFile, uniqueAgentId, StandardCharsets.UTF_8);
        } else {
            // read uniqueAgentId
            var lines = FileUtils.readLines(uniqueAgentIdFile, StandardCharsets.UTF_8);
            // Only the first line is used. An empty file makes get(0) throw
            // IndexOutOfBoundsException out of the constructor.
            uniqueAgentId = lines.get(0);
        }
        System.out.println("Unique Agent ID = " + uniqueAgentId);

        // startup mode: inbound connections, outbound connections or mixed (something else would be invalid)
        measuringAgentNetConnectMode = measuringAgentProperties.getProperty("MeasuringAgentNetConnectMode", "").trim();
        if (!MEASURING_AGENT_NET_CONNECT_MODE_SET.contains(measuringAgentNetConnectMode)) {
            System.out.println("Fatal Error: Property MeasuringAgentNetConnectMode is missing or has invalid value | valid values are inbound, outbound or mixed");
            // Ends the JVM, so no instance is ever returned with an invalid mode.
            System.exit(1);
        }
        System.out.println("MeasuringAgentNetConnectMode = " + measuringAgentNetConnectMode);

        // A non-numeric value throws NumberFormatException out of the constructor. The defaults
        // are one hour and five hours.
        outboundConnectionsStartNewConnectionIntervalSeconds = Long.parseLong(measuringAgentProperties.getProperty("OutboundConnectionsStartNewConnectionIntervalSeconds", "3600"));
        outboundConnectionsStopOldConnectionsOlderThanSeconds = Long.parseLong(measuringAgentProperties.getProperty("OutboundConnectionsStopOldConnectionsOlderThanSeconds", "18000"));

        // The sanity map is persisted to its own file in the same internal data directory.
        osUserProcessSanityMap = new OSUserProcessSanityMap(measuringAgentProperties, new File(InternalDataLib.getInternalDataDirectory(measuringAgentProperties).getCanonicalPath() + File.separator + "OSUserProcessSanityMap.dat"));
        // Started here, before the remaining settings are parsed, so the thread runs even if a
        // later parse throws.
        osUserProcessSanityMap.startBackupThread();

        String authTokenEnabledStr = measuringAgentProperties.getProperty("AuthTokenEnabled", "").trim();
        // Unlike the Selenium and JavaScript flags, this flag ignores case, so "TRUE" also enables
        // it.
        authTokenEnabled = authTokenEnabledStr.equalsIgnoreCase("true");
        System.out.println("AuthTokenEnabled = " + authTokenEnabled);
        File authTokenFile = new File(InternalDataLib.getInternalDataDirectory(measuringAgentProperties).getCanonicalPath() + File.separator + AUTH_TOKEN_FILE_NAME);

        if (authTokenEnabled) {
            // A configured value takes precedence over any stored or generated token.
            authTokenValue = measuringAgentProperties.getProperty("AuthTokenValue", "").trim();
            if (authTokenValue.length() == 0) {
                // A stored token is reused, so clients keep working across restarts.
                if (authTokenFile.exists()) {
                    // read authTokenValue
                    var lines = FileUtils.readLines(authTokenFile, StandardCharsets.UTF_8);
                    authTokenValue = lines.get(0);
                } else {
                    // generate authTokenValue and save to file
                    authTokenValue = generateAuthTokenValue();
                    FileUtils.writeStringToFile(authTokenFile, authTokenValue, StandardCharsets.UTF_8);
                }
                // A stored or generated token is printed in full, while a configured one is masked
                // below.
                System.out.println("AuthTokenValue = " + authTokenValue);
            } else {
                // AuthTokenValue is set in Configuration
                if (authTokenFile.exists()) {
                    // The stale file is removed so that a later start without a configured value
                    // generates a fresh token instead of reviving the old one.
                    authTokenFile.delete();
                }
                System.out.println("AuthTokenValue = ********");
            }
        } else {
            // With auth disabled the file is removed and authTokenValue stays empty.
            if (authTokenFile.exists()) {
                authTokenFile.delete();
            }
        }
        // Neither limit is trimmed or range-checked. Only -1 is printed as unlimited.
        limitMaxUsersPerJob = Long.parseLong(measuringAgentProperties.getProperty("LimitMaxUsersPerJob", "-1"));
        limitMaxJobDurationSeconds = Long.parseLong(measuringAgentProperties.getProperty("LimitMaxJobDurationSeconds", "-1"));
        System.out.println("LimitMaxUsersPerJob = " + ((limitMaxUsersPerJob == -1) ? "unlimited" : limitMaxUsersPerJob));
        System.out.println("LimitMaxJobDurationSeconds = " + ((limitMaxJobDurationSeconds == -1) ? "unlimited" : limitMaxJobDurationSeconds));

        // A case-sensitive match after trimming, so "True" leaves Selenium disabled.
        seleniumTestJobsEnabled = (measuringAgentProperties.getProperty("SeleniumTestJobsEnabled", "").trim().compareTo("true") == 0);
        if (seleniumTestJobsEnabled) {
            // Each comma-separated entry is trimmed and kept only if it is a valid browser type.
            // Duplicates collapse in the set.
            var seleniumWebBrowserTypesSupportedArray = measuringAgentProperties.getProperty("SeleniumWebBrowserTypesSupported", "").split(",");
            for (var seleniumWebBrowserType : seleniumWebBrowserTypesSupportedArray) {
                if (SeleniumLib.VALID_WEB_BROWSER_TYPES_SET.contains(seleniumWebBrowserType.trim())) {
                    seleniumWebBrowserTypesSupportedSet.add(seleniumWebBrowserType.trim());
                }
            }
        }
        // Parsed even when Selenium is disabled, but printed only when it is enabled.
        seleniumLimitMaxUsersPerJob = Long.parseLong(measuringAgentProperties.getProperty("SeleniumLimitMaxUsersPerJob", "-1"));
        if (seleniumTestJobsEnabled) {
            System.out.println("SeleniumLimitMaxUsersPerJob = " + ((seleniumLimitMaxUsersPerJob == -1) ? "unlimited" : seleniumLimitMaxUsersPerJob));
        }

        localJavaScriptProcessorEnabled = (measuringAgentProperties.getProperty("LocalJavaScriptProcessorEnabled", "").trim().compareTo("true") == 0);
        // Trimmed before parsing, unlike the long limits above. An absent property gives -1.
        localJavaScriptProcessorPort = Integer.parseInt(measuringAgentProperties.getProperty("LocalJavaScriptProcessorPort", "-1").trim());
        localJavaScriptProcessorAuthTokenValue = measuringAgentProperties.getProperty("LocalJavaScriptProcessorAuthTokenValue", "").trim();

        System.out.println("LocalJavaScriptProcessorEnabled = " + localJavaScriptProcessorEnabled);
    }

    // --- Getters & Setters ---

    public String getUniqueAgentId() {
        return uniqueAgentId;
    }

    public String getMeasuringAgentNetConnectMode() {
        return measuringAgentNetConnectMode;
    }

    public boolean isMeasuringAgentNetConnectModeInboundOnly() {
        // The mode is never null after construction, so these compareTo checks cannot throw.
        return (measuringAgentNetConnectMode.compareTo(MEASURING_AGENT_NET_CONNECT_MODE_INBOUND) == 0);
    }

    public boolean isMeasuringAgentNetConnectModeOutboundOnly() {
        return (measuringAgentNetConnectMode.compareTo(MEASURING_AGENT_NET_CONNECT_MODE_OUTBOUND) == 0);
    }

    public boolean isMeasuringAgentNetConnectModeOutboundOrMixed() {
        // True for "outbound" and "mixed", false only for "inbound".
        return (measuringAgentNetConnectMode.compareTo(MEASURING_AGENT_NET_CONNECT_MODE_OUTBOUND) == 0 || measuringAgentNetConnectMode.compareTo(MEASURING_AGENT_NET_CONNECT_MODE_MIXED) == 0);
    }

    public long getOutboundConnectionsStartNewConnectionIntervalSeconds() {
        return outboundConnectionsStartNewConnectionIntervalSeconds;
    }

    public long getOutboundConnectionsStopOldConnectionsOlderThanSeconds() {
        return outboundConnectionsStopOldConnectionsOlderThanSeconds;
    }

    /**
     * Package-private, so only startup code in this package can attach the controller threads.
     */
    void setStartAgentControllersThreads(StartAgentControllersThreads startAgentControllersThreads) {
        this.startAgentControllersThreads = startAgentControllersThreads;
    }

    public StartAgentControllersThreads getStartAgentControllersThreads() {
        return startAgentControllersThreads;
    }

    public long getStartupTimeStamp() {
        return startupTimeStamp;
    }

    public Properties getMeasuringAgentProperties() {
        return measuringAgentProperties;
    }

    void setHttpdContext(QAHTTPdContext httpdContext) {
        this.httpdContext = httpdContext;
    }

    public QAHTTPdContext getHttpdContext() {
        return httpdContext;
    }

    public OSUserProcessSanityMap getOsUserProcessSanityMap() {
        return osUserProcessSanityMap;
    }

    void setTestjobChangeMonitor(TestjobChangeMonitor testjobChangeMonitor) {
        this.testjobChangeMonitor = testjobChangeMonitor;
    }

    public TestjobChangeMonitor getTestjobChangeMonitor() {
        return testjobChangeMonitor;
    }

    public boolean isAuthTokenEnabled() {
        return authTokenEnabled;
    }

    public String getAuthTokenValue() {
        return authTokenValue;
    }

    public long getLimitMaxUsersPerJob() {
        return limitMaxUsersPerJob;
    }

    public long getLimitMaxJobDurationSeconds() {
        return limitMaxJobDurationSeconds;
    }

    public boolean isSeleniumTestJobsEnabled() {
        return seleniumTestJobsEnabled;
    }

    public long getSeleniumLimitMaxUsersPerJob() {
        return seleniumLimitMaxUsersPerJob;
    }

    public boolean isSeleniumWebBrowserTypeSupported(String webBrowserType) {
        // An exact, case-sensitive lookup against the trimmed names kept by the constructor.
        return(seleniumWebBrowserTypesSupportedSet.contains(webBrowserType));
    }

    public List<String> getSeleniumWebBrowserTypeSupportedList() {
        // Builds a new sorted copy on each call, so callers may change the list without touching
        // the set.
        var resultList = new ArrayList<>(seleniumWebBrowserTypesSupportedSet);
        resultList.sort(String.CASE_INSENSITIVE_ORDER);
        return resultList;
    }

    public boolean isLocalJavaScriptProcessorEnabled() {
        return localJavaScriptProcessorEnabled;
    }

    public int getLocalJavaScriptProcessorPort() {
        return localJavaScriptProcessorPort;
    }

    public String getLocalJavaScriptProcessorAuthToken() {
        return localJavaScriptProcessorAuthTokenValue;
    }

    void setJavaScriptProcessorWatchdogThread(JavaScriptProcessorWatchdogThread javaScriptProcessorWatchdogThread) {
        this.javaScriptProcessorWatchdogThread = javaScriptProcessorWatchdogThread;
    }

    public JavaScriptProcessorWatchdogThread getJavaScriptProcessorWatchdogThread() {
        return javaScriptProcessorWatchdogThread;
    }

    public long sendJavaScriptProcessorRequest(JsonObject jsonObject) throws RuntimeException, JavaScriptProcessorConnectException, InterruptedException {
        // Fails fast with an unchecked exception when the processor was never started or its
        // thread has died.
        if (javaScriptProcessorWatchdogThread == null) {
            throw new RuntimeException("JavaScriptProcessorWatchdogThread not started - check property localJavaScriptProcessorEnabled");
        } else {
            if (!javaScriptProcessorWatchdogThread.isAlive()) {
                throw new RuntimeException("JavaScriptProcessorWatchdogThread no longer alive");
            }
        }
        // The returned id is the value to pass to waitForJavaScriptProcessorResponse.
        return javaScriptProcessorWatchdogThread.sendJavaScriptProcessorObject(jsonObject);
    }

    public JsonObject waitForJavaScriptProcessorResponse(long requestId, int responseTimeoutSeconds) throws RuntimeException, JavaScriptProcessorConnectException, JavaScriptProcessorResponseException, InterruptedException {
        // Makes the same null and liveness checks as the send method, since the thread may die
        // between the two calls.
        if (javaScriptProcessorWatchdogThread == null) {
            throw new RuntimeException("JavaScriptProcessorWatchdogThread not started - check property localJavaScriptProcessorEnabled");
        } else {
            if (!javaScriptProcessorWatchdogThread.isAlive()) {
                throw new RuntimeException("JavaScriptProcessorWatchdogThread no longer alive");
            }
        }
        // Waits for the reply to the request id returned by sendJavaScriptProcessorRequest, up to
        // responseTimeoutSeconds.
        return javaScriptProcessorWatchdogThread.waitForJavaScriptProcessorResponse(requestId, responseTimeoutSeconds);
    }

    public void setAutoAdjustDataCollectorJavaXmx(long autoAdjustDataCollectorJavaXmx) {
        this.autoAdjustDataCollectorJavaXmx = autoAdjustDataCollectorJavaXmx;
    }

    public long getAutoAdjustDataCollectorJavaXmx() {
        return autoAdjustDataCollectorJavaXmx;
    }

    /**
     * Stays -1 until set, so callers can tell whether a value was ever calculated.
     */
    public void setAutoAdjustJavaTestProgramJavaXmx(long autoAdjustJavaTestProgramJavaXmx) {
        this.autoAdjustJavaTestProgramJavaXmx = autoAdjustJavaTestProgramJavaXmx;
    }

    public long getAutoAdjustJavaTestProgramJavaXmx() {
        return autoAdjustJavaTestProgramJavaXmx;
    }

    public HTTPdLogAdapterInterface getLogAdapter() {
        // Throws NullPointerException if called before setHttpdContext.
        return(httpdContext.getLogAdapter());
    }

    /**
     * Package-private, and kept apart from the HTTP context's own log adapter returned above.
     */
    void setMemoryLogAdapter(HTTPdCircularMemoryLogAdapter circularMemoryLogAdapter) {
        this.circularMemoryLogAdapter = circularMemoryLogAdapter;
    }

    public HTTPdCircularMemoryLogAdapter getMemoryLogAdapter() {
        return(circularMemoryLogAdapter);
    }

    // --- Internal help methods ---

    // generate Auth Token Value: 14 random chars out of 0-9, A-Z and a-z
    private static String generateAuthTokenValue() {
        // Code points run from 48 to 122. The filter below drops 58 to 64 and 91 to 96, which
        // leaves the 62 characters 0-9, A-Z and a-z.
        int leftLimit = 48; // numeral '0'
        int rightLimit = 122; // letter 'z'
        int targetStringLength = 14;
        // SecureRandom makes the token hard to predict.
        Random random = new SecureRandom();

        // ints(origin, bound) excludes the bound, hence the +1. For example, a draw of 60 is
        // rejected and 65 is kept as 'A', and drawing continues until 14 characters pass.
        StringBuilder resultBuilder = random.ints(leftLimit, rightLimit + 1)
                .filter(i -> (i <= 57 || i >= 65) && (i <= 90 || i >= 97))
                .limit(targetStringLength)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append);
        return resultBuilder.toString();
    }

}
