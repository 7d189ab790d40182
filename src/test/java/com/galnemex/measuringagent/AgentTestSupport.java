package com.galnemex.measuringagent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

import com.belrora.qahttpd.QAHTTPd;
import com.belrora.qahttpd.QAHTTPdTestServer;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.internal.StartGALNEMEXMeasuringAgent;
import com.galnemex.measuringagent.product.TestjobExecutor;
import com.galnemex.measuringagent.product.UserDirAndFileLib;
import com.galnemex.measuringagent.userapi.ApiV1;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestjobProperties;

/**
 * Test helpers shared by the agent and Cluster Controller tests: a program started in this JVM through its start
 * class, a job started behind the signature check, and JSON posted over HTTPS trusting any certificate.
 */
public class AgentTestSupport {

    /**
     * Runs a start class's main in a daemon thread and returns the object the program puts under contextName into
     * its QAHTTPd's context, once the server has started and the object passes the test (about 60 s at most).
     */
    public static Object startInThisJvm(Runnable main, String threadName, String contextName, Predicate<Object> ready) throws InterruptedException {
        Thread mainThread = new Thread(main, threadName);
        // A daemon thread, so the still-running program does not keep the JVM alive after the
        // tests.
        mainThread.setDaemon(true);
        mainThread.start();
        // At most 600 polls of 100 ms, about 60 s. The loop stops early if the main thread ends,
        // for example when main throws.
        for (int i = 0; i < 600 && mainThread.isAlive(); i++) {
            Thread.sleep(100);
            // The start class creates the QAHTTPd thread itself, so it is found among all live
            // threads. Servers of other tests in this JVM are also seen, and the ready test has to
            // tell them apart.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof QAHTTPd && ((QAHTTPd) thread).isStartCompleted()) {
                    Object context = ((QAHTTPd) thread).getHttpdContext().getHashMap().getObject(contextName);
                    if (context != null && ready.test(context)) return context;
                }
            }
        }
        throw new AssertionError(contextName + " not started");
    }

    /**
     * Starts the Measuring Agent with the settings file in this JVM; returns its context, told apart by its HttpsPort
     * from the agents of other test classes, once the agent also runs its Agent Controller threads if it connects out.
     */
    public static MeasuringAgentContext startAgent(File properties, int httpsPort, String threadName) throws InterruptedException {
        // The settings file reaches the start class only through this JVM-wide system property,
        // which is overwritten for each agent started.
        System.setProperty("galnemexMeasuringAgentProperties", properties.getPath());
        return (MeasuringAgentContext) startInThisJvm(() -> StartGALNEMEXMeasuringAgent.main(new String[0]), threadName, "MeasuringAgentContext", o -> {
            MeasuringAgentContext agent = (MeasuringAgentContext) o;
            // An agent that does not connect out never gets Agent Controller threads, so for it
            // they are not waited for.
            return agent.getTestjobChangeMonitor() != null && agent.getMeasuringAgentProperties().getProperty("HttpsPort").equals("" + httpsPort)
                    && (agent.getStartAgentControllersThreads() != null || !agent.isMeasuringAgentNetConnectModeOutboundOrMixed());
        });
    }

    /**
     * What the agent's startTestjob action does after the signature check: Data Collector startProtocol, start of the
     * test process, state "running".
     */
    public static void startTestjob(MeasuringAgentContext agent, long userId, long remoteTestjobId) throws Exception {
        TestjobProperties testjobProperties = UserDirAndFileLib.getTestjobOfUser(agent, userId, remoteTestjobId);
        // Fails before any Data Collector protocol is started for a job that does not exist.
        if (testjobProperties == null) {
            throw new IllegalArgumentException("no test job " + remoteTestjobId + " of user " + userId);
        }
        TestProperties testProperties = UserDirAndFileLib.getTestPropertiesOfTestjob(agent, userId, remoteTestjobId);
        ApiV1.dataCollectorStartProtocol(agent, userId, remoteTestjobId);
        new TestjobExecutor(userId, remoteTestjobId, testjobProperties, testProperties, agent).startTestjob();
        // The state is set to "running" and written only after the executor has started the test
        // process.
        testjobProperties.setProperty("testjobState", "running");
        testjobProperties.writeFile();
        agent.getTestjobChangeMonitor().reportStateChange(userId, testjobProperties, -1, -1);
    }

    /** POSTs a JSON body with the header fields, over the TLS protocol and trusting any certificate; returns the connection. */
    public static HttpsURLConnection postJson(String url, String protocol, String body, Map<String, String> headers) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        QAHTTPdTestServer.trustAll(c, protocol);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        // Applied after Content-Type, so a Content-Type entry in headers replaces it. headers must
        // not be null.
        headers.forEach(c::setRequestProperty);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The response is left unread; the caller takes the status and body from the connection.
        return c;
    }
}
