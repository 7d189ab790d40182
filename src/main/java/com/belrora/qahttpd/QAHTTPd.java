package com.belrora.qahttpd;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.net.ssl.SSLServerSocketFactory;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * This is the server's main thread. start() runs the whole startup sequence and then stays in the
 * monitoring loop for the life of the server.
 */
public class QAHTTPd extends Thread {
    public static final String PRODUCT_VERSION = "1.4-I";
    public static final String PRODUCT_RELEASE_DATE = "13 Feb 2025";
    
    
    // These objects are the basic central classes in QAHTTPd
    // Treat them as final and do not modify them because they can be accessed at any time from all worker threads
    private volatile QAHTTPdContext httpdContext = null;
    /**
     * These three fields are assigned only in run(), so they stay null until the thread has been
     * started.
     */
    private volatile HTTPdConnectionList connectionList = null;
    private volatile HTTPdConnectionQueue connectionQueue = null;
    private volatile HTTPdWorkerThreadPool workerThreadPool = null;

    // Class loader for reloadable classes, based on the system class loader
    private volatile HTTPdReloadableByteArrayClassLoader reloadableByteArrayClassLoader = new HTTPdReloadableByteArrayClassLoader(ClassLoader.getSystemClassLoader());

    
    // static member is a singleton thread which measures the CPU usage, memory and GC information of the JVM
    private static volatile HTTPdInternalCpuAndGcMeasuringThread cpuAndGcMeasuringThread = null;
    

    // Flag which indicates when the start process of the entire server is completed
    // Usage from another thread for example:
    //  1.) start the thread ...
    //  2.) poll isStartCompleted() ...
    //  3.) access client requests
    private volatile boolean qahttpdStartCompleted = false;
    
    
    // It's mandatory to provide a valid properties object
    public QAHTTPd(QAHTTPdProperties httpdProperties) throws ClassNotFoundException {
        // init() must come first, because httpdContext is created there.
        init(httpdProperties);

        // Create a new internal key pair
        httpdContext.createInternalKeyPair();
    }


    // We support creation of an identical (twin) server
    // based on a given internal key pair
    //
    public QAHTTPd(QAHTTPdProperties httpdProperties, HTTPdKeyPair httpdKeyPair) throws ClassNotFoundException {
        init(httpdProperties);
        
        // The twin reuses the given key pair instead of generating a new one, so both servers
        // share the same internal keys.
        httpdContext.restoreInternalKeyPair(httpdKeyPair);
    }
    
    
    
    private void init(QAHTTPdProperties httpdProperties) throws ClassNotFoundException {
        httpdContext = new QAHTTPdContext(this, httpdProperties);
        httpdContext.setReloadableByteArrayClassLoader(reloadableByteArrayClassLoader);

        // If the class name cannot be resolved, ClassNotFoundException propagates directly.
        // Failures after that point are wrapped below in the same exception type.
        Class logAdapterClass = Class.forName(httpdProperties.getLogAdapterClass());

        try {
            // This needs a no-argument constructor. A missing constructor, a failing constructor,
            // or a class that does not implement HTTPdLogAdapterInterface all end up as
            // ClassNotFoundException, with the cause attached.
            httpdProperties.setLogAdapter((HTTPdLogAdapterInterface) logAdapterClass.getDeclaredConstructor().newInstance());
        }
        catch (Throwable tr) {
            throw new ClassNotFoundException("Error loading log adapter", tr);
        }
    }
    
    
    
    // We must signal when our server was started
    // In a multi-threaded environment the server thread can be started and another thread checks for the flag to become true
    // 
    public boolean isStartCompleted() {
        return qahttpdStartCompleted;
    }
    
    
    public QAHTTPdContext getHttpdContext() {
        return httpdContext;
    }
    
    
    public HTTPdReloadableByteArrayClassLoader getReloadableByteArrayClassLoader() {
        return reloadableByteArrayClassLoader;
    }
    

    @Override
    public void run() {
        // Used to compute the server uptime
        //
        httpdContext.setMainThreadStartTimestamp();
        
        
        QAHTTPdProperties httpdProperties = httpdContext.getProperties();

        HTTPdLogAdapterInterface log = httpdProperties.getLogAdapter();
        
        // This renames whichever thread executes run(). That is the server thread when started
        // through start().
        Thread.currentThread().setName(httpdProperties.getMainThreadName());

        // The startup order matters. Logging comes first so later steps can report. The connection
        // list, queue and worker pool must exist before any listener thread is given them. Pre-up
        // hooks run before listeners accept, and post-up hooks run after.
        try {
            //------------------------------------------
            // Initialize the log adapter - first
            //------------------------------------------
            log.init(httpdContext);
            

            //------------------------------------------
            // Initialize the SQL connection adapters
            // (including the database connection pooling)
            //------------------------------------------
            for (HTTPdSQLConnectionAdapterInstance sqlConnectionAdapterInstance : httpdProperties.getAllSQLConnectionAdapters()) {
                // The adapter is initialized before its connection pool is built from it.
                sqlConnectionAdapterInstance.getSqlConnectionAdapter().init(sqlConnectionAdapterInstance.getNickname(), sqlConnectionAdapterInstance.getConfigArgs(), httpdContext);
                sqlConnectionAdapterInstance.initializeConnectionPool(httpdContext);
            }
            
            
            // Create a central open connection list
            //
            connectionList = new HTTPdConnectionList();
            // The list is published in the context before any connection adapter or listener can
            // use it.
            httpdContext.setConnectionList(connectionList);
            
            // IP Security Blacklisting
            //
            HTTPdSecurityIpBlacklistThread ipBlacklistThread = new HTTPdSecurityIpBlacklistThread(httpdContext);
            
            
            // httpdContext "knows" about the blacklisting operator for the current server context
            //
            httpdContext.setIpBlacklistThread(ipBlacklistThread);
            
            ipBlacklistThread.setName("IP Security");
            ipBlacklistThread.setDaemon(true);
            ipBlacklistThread.start();

            
            // Start all blacklist alarm adapters
            //
            for (HTTPdSecurityIpBlacklistAlarmAdapterInstance ipBlacklistAlarmAdapterInstance : httpdProperties.getIpBlacklistAlarmAdapterList()) {
                HTTPdSecurityIpBlacklistAbstractAlarmAdapter abstractAlarmAdapter = ipBlacklistAlarmAdapterInstance.getAlarmAdapter();
                // The nickname and context are set before init(), and the internal thread is
                // started only after init().
                abstractAlarmAdapter.setContext(ipBlacklistAlarmAdapterInstance.getNickname(), httpdContext);
                abstractAlarmAdapter.init(ipBlacklistAlarmAdapterInstance.getConfigArgs());
                abstractAlarmAdapter.startInternalThread();
            }
            
            
            // Anonymous Session Map Housekeeping
            //
            if (httpdProperties.isEnableAnonymousSessions())
            {
                HTTPdAnonymousSessionMapHousekeepingThread anonymousSessionMapHousekeepingThread = new HTTPdAnonymousSessionMapHousekeepingThread(httpdContext);
                
                anonymousSessionMapHousekeepingThread.setName("ANON-SESSION HK");
                anonymousSessionMapHousekeepingThread.setDaemon(true);
                anonymousSessionMapHousekeepingThread.start();
            }

            if (httpdProperties.isEnableAuthenticatedSessions())
            {
                HTTPdAuthenticatedSessionMapHousekeepingThread authenticatedSessionMapHousekeepingThread = new HTTPdAuthenticatedSessionMapHousekeepingThread(httpdContext);
                
                authenticatedSessionMapHousekeepingThread.setName("AUTH-SESSION HK");
                authenticatedSessionMapHousekeepingThread.setDaemon(true);
                authenticatedSessionMapHousekeepingThread.start();
            }


            log.message(8,  "QAHTTPd V" + PRODUCT_VERSION + " started");


            // Create the queue with the ready requests for the thread pool
            // (de-coupling the accept and worker threads)
            //
            connectionQueue = new HTTPdConnectionQueue();
            // store in QAHTTPd context
            httpdContext.setConnectionQueue(connectionQueue);

            // start the worker threads of the thread pool
            //
            workerThreadPool = new HTTPdWorkerThreadPool(this, connectionQueue, httpdContext);
            
            httpdContext.setWorkerThreadPool(workerThreadPool);
            

            // Initialize the scripting engine extensions
            //
            for (QAHTTPdScriptingEngineExtension scriptingEngineExtension : httpdProperties.getScriptingEngineExtensions())
            {
                scriptingEngineExtension.initExtension(httpdContext);
            }


            // Signal "startup-called" before the servers are ready to accept requests
            //
            for (HTTPdPreUpInterface preUpInterface : httpdProperties.getStartupPreUpList()) {
                preUpInterface.execute(httpdContext);
            }



            // For each IP address/port and protocol start the infrastructure
            // (after the thread pool has been created)
            //
            for (QAHTTPdIpPortAdapter ipPortAdapter : httpdProperties.getIpPortAdapters())
            {
                // Give the connection adapter access to the connection list
                //
                ipPortAdapter.getConnectionAdapter().init(httpdContext, ipPortAdapter, connectionList);

                // One accept thread is started per configured count. Names carry the port and a
                // 1-based index, for example "QAHTTPd-ACC-8000-1".
                for (int x = 0; x < ipPortAdapter.getNumberOfListenerThreads(); x++)
                {
                    HTTPdAcceptListenerThread acceptListenerThread = new HTTPdAcceptListenerThread(httpdProperties, ipPortAdapter.getConnectionAdapter(), connectionQueue, workerThreadPool);
                    
                    acceptListenerThread.setName("QAHTTPd-ACC-" + ipPortAdapter.getInternalServerPort() + "-" + (x + 1));
                    acceptListenerThread.setDaemon(true);
                    acceptListenerThread.start();
                }

                log.message(4, ipPortAdapter.getNumberOfListenerThreads() + " listener threads started");
                log.message(7,  HTTPdConnectionAdapterInterface.protocolToString(ipPortAdapter.getConnectionAdapter().getProtocol()) + " server ready at port " + ipPortAdapter.getInternalServerPort());
            }
            
            
            // Signal "startup-called" after all servers are ready to accept requests
            //
            for (HTTPdPostUpInterface postUpInterface : httpdProperties.getStartupPostUpList()) {
                postUpInterface.execute(httpdContext);
            }
            
            
            //--------------------------------------------------
            // Start the measuring of memory / GC / CPU of current JVM
            //--------------------------------------------------
            synchronized (QAHTTPd.PRODUCT_VERSION) {  // lock on the shared version string rather than on the instance
                // The measuring thread is a static field shared by every QAHTTPd in the JVM. The
                // check-and-create must therefore hold a lock common to all instances, so that two
                // servers starting together still create only one thread.
                if (QAHTTPdProperties.isMeasureInternalCpuAndGc() && cpuAndGcMeasuringThread == null) {
                    cpuAndGcMeasuringThread = new HTTPdInternalCpuAndGcMeasuringThread(httpdContext);
                    cpuAndGcMeasuringThread.setName("CPU and GC Statistics");
                    cpuAndGcMeasuringThread.setDaemon(true);
                    cpuAndGcMeasuringThread.start();
                }
            }


            // The flag is set only after every listener thread is started and all post-up hooks
            // have run. Because the field is volatile, a thread polling isStartCompleted() sees
            // the change.
            qahttpdStartCompleted = true;


            
            //-------------------------------
            // Enter main monitoring loop
            //-------------------------------
            int iterationCount = 0;
            
            long lastTotalBytesReceived = httpdContext.getTotalBytesReceived();
            long lastTotalBytesSent = httpdContext.getTotalBytesSent();

            while (true) {
                try {

                    // This sets the period of every housekeeping step below. Pool resizing,
                    // timeout kills and network samples all happen at most once per about 3
                    // seconds, and the throughput figures are computed over these gaps.
                    Thread.sleep(3000);

                    
                    // Expand the worker thread pool if necessary
                    //-------------------------------------------
                    HTTPdWorkerThreadPoolStatistic threadPoolStatistic = workerThreadPool.getPoolStatistic();
                    
                    // The pool grows only when the sample shows no idle worker at all. One
                    // busy-but-idle-less pass is enough to trigger expansion.
                    if (threadPoolStatistic.getNumIdleThreads() == 0) {
                        workerThreadPool.expandPool();
                    }
                    
                    
                    
                    // Is there a shrinking of the worker thread pool required ?
                    //----------------------------------------------------------
                    HTTPdWorkerThreadPoolTimeoutStatistic threadPoolTimeoutStatistic = workerThreadPool.getPoolTimeoutStatistic();

                    ArrayList<HTTPdWorkerThread> idleList = threadPoolTimeoutStatistic.getIdleTimeoutList();

                    // The first getMinExpandWorkerPoolThreads() entries of the idle timeout list
                    // are never touched, so that many timed-out idle workers survive. Only the
                    // rest are interrupted. With a minimum of 5 and 8 listed threads, entries 5 to
                    // 7 are interrupted, which is 3 threads.
                    for (int x = httpdProperties.getMinExpandWorkerPoolThreads(); x < idleList.size(); x++) {
                        HTTPdWorkerThread workerThread = idleList.get(x);

                        // might be outdated information in worker thread list (not marked busy anymore ...)
                        //
                        if ( workerThread.isBusy() == false) {
                            // Interrupt the idle thread
                            //
                            workerThread.interrupt();
                        }
                    }
                    
                    
                    
                    // Are there any timeouts of the worker thread pool ... => close connections
                    //---------------------------------------------------------------------------
                    

                    //-----------------
                    // busy timeouts
                    //-----------------
                    ArrayList<HTTPdWorkerThread> busyList = threadPoolTimeoutStatistic.getBusyTimeoutList();

                    for (HTTPdWorkerThread workerThread : busyList) {

                        // A value of -1 means the worker left the busy state after the timeout
                        // list was built, so it is not killed.
                        if (workerThread.getStartBusyTimestamp() == -1) {
                            continue;   // obviously not busy anymore ...
                        }


                        // With websockets we never kill workers
                        //
                        if ( workerThread.isWebSocketExecution()) {
                            continue;
                        }

                        
                        // Skipping closed connections avoids killing a worker whose request has
                        // already ended.
                        HTTPdConnection connection = workerThread.getConnection();

                        // The connection is already closed, so there is nothing left to kill or
                        // count.
                        if (connection.isClosed()) {
                            continue;
                        }


                        // The worker thread is over the limit of busy time
                        //
                        log.message(8,  "Busy timeout expired (" + httpdProperties.getMaxWorkerThreadBusyTimeoutSeconds()  + " sec) of worker thread \"" + workerThread.getName() + "\" " + workerThread.getProcessingInfo());


                        // Killing a worker is a two-step process. It is interrupted first and
                        // given 100 ms to leave cooperatively, and only then is stop() called. Any
                        // Throwable from these calls, such as stop() being refused by the runtime,
                        // is swallowed so the monitor loop goes on to close the connection.
                        if (workerThread.isAlive()) {
                            try {    // stop() on Thread might be disallowed ... but we really have to kill the thread !!! 
                                workerThread.interrupt();

                                Thread.sleep(100);

                                workerThread.stop();
                            }
                            catch (Throwable let)
                            {
                                // ignore
                            }
                        }

                        
                        // Close the connection from the monitor thread
                        //                    
                        Thread.sleep(100);

                        connection.close();

                        // Bytes moved on a connection killed here are added to the server totals
                        // at this point, so the net statistics also cover timed-out connections.
                        // The sent count is reset as it is read, so it cannot be added twice.
                        httpdContext.addToTotalBytesReceived(connection.getCountingPushbackInputStream().getByteCount());
                        httpdContext.addToTotalBytesSent(connection.getAndResetSentByteCount());
                    }


                    //---------------------
                    // processing timeouts
                    //---------------------
                    ArrayList<HTTPdWorkerThread> processingList = threadPoolTimeoutStatistic.getProcessingTimeoutList();

                    for (HTTPdWorkerThread workerThread : processingList) {

                        // Processing timeouts are judged by the execution timestamp. A value of -1
                        // means execution already ended.
                        if (workerThread.getStartExecutionTimestamp() == -1) {
                            continue;   // obviously not busy anymore ...
                        }


                        // With websockets we never kill workers
                        //
                        if ( workerThread.isWebSocketExecution()) {
                            continue;
                        }


                        HTTPdConnection connection = workerThread.getConnection();

                        if (connection.isClosed()) {
                            continue;
                        }


                        // The worker thread is over the limit of processing time
                        //
                        log.message(8,  "Processing timeout expired (" + httpdProperties.getMaxWorkerThreadProcessingTimeoutSeconds() + " sec) of worker thread \"" + workerThread.getName() + "\" " + workerThread.getProcessingInfo());


                        if (workerThread.isAlive()) {
                            try {    // stop() on Thread might be disallowed ... but we really have to kill the thread !!! 
                                workerThread.interrupt();

                                Thread.sleep(100);

                                workerThread.stop();
                            }
                            catch (Throwable let)
                            {
                                // ignore
                            }
                        }
                        
                        
                        // Close the connection from the monitor thread
                        //                    
                        Thread.sleep(100);
                        
                        connection.close();
                        
                        httpdContext.addToTotalBytesReceived(connection.getCountingPushbackInputStream().getByteCount());
                        httpdContext.addToTotalBytesSent(connection.getAndResetSentByteCount());
                    }
                    
                    
                    
                    // Have we encountered a WebSocket connection which is too old ?
                    //---------------------------------------------------------------
                    ArrayList<HTTPdWorkerThread> webSocketWorkerThreadList = workerThreadPool.getWebSocketWorkerThreads();

                    long currentTime = System.currentTimeMillis();

                    for (HTTPdWorkerThread workerThread : webSocketWorkerThreadList) {
                        // The limit is in seconds and is widened to long milliseconds before the
                        // compare. For example, 3600 s becomes 3,600,000 ms, and the
                        // multiplication cannot overflow int.
                        if  (currentTime - workerThread.getConnection().getWebSocketUpgradeTimestamp() > httpdProperties.getMaxWebSocketConnectTimeSeconds() * 1000L ) {
                            // First expiry: interrupt the worker, afterwards close the connection
                            //
                            if ( workerThread.isMaxWebSocketConnectTimeExpired() == false ) {
                                workerThread.setMaxWebSocketConnectTimeExpired();

                                workerThread.interrupt();
                            }
                            else {
                                workerThread.getConnection().close();
                            }
                        }
                    }



                    
                    // Inbound and outbound net statistics
                    //------------------------------------
                    currentTime = System.currentTimeMillis();

                    long totalBytesReceived = httpdContext.getTotalBytesReceived();
                    long totalBytesSent = httpdContext.getTotalBytesSent();

                    // Each sample stores the bytes moved since the previous pass, not the running
                    // total. The last* values must be updated only after both samples are added.
                    httpdContext.getReceivedBytesDeltaStatistic().addSample(new HTTPdStatisticLongSample(currentTime, totalBytesReceived - lastTotalBytesReceived));
                    httpdContext.getSentBytesDeltaStatistic().addSample(new HTTPdStatisticLongSample(currentTime, totalBytesSent - lastTotalBytesSent));

                    lastTotalBytesReceived = totalBytesReceived;
                    lastTotalBytesSent = totalBytesSent;
                    
                    

                    // Prevent integer overflow
                    //
                    if (++iterationCount == Integer.MAX_VALUE) {
                        iterationCount = 0;
                    }
                }
                catch (Throwable tr) {
                    log.message(9,  "Error in main thread", tr);
                }
            }
        }
        catch (Throwable tr) {
            log.message(10,  "Severe error in main thread - " + Thread.currentThread().getName() + "thread dead !!!", tr);
        }
        finally {
            
            // Close down the connection pools of the SQL connection adapters
            //
            for (HTTPdSQLConnectionAdapterInstance sqlConnectionAdapterInstance : httpdProperties.getAllSQLConnectionAdapters()) {
                // Adapters whose pool was never created are skipped. This can happen when startup
                // failed before or during pool initialization.
                if (sqlConnectionAdapterInstance.getSqlConnectionPool() != null) {
                    try {
                        sqlConnectionAdapterInstance.getSqlConnectionPool().closePool();
                    } catch (SQLException sex) {
                        log.message(9,  "Failed to close the SQL connection pool for \"" + sqlConnectionAdapterInstance.getNickname() + "\"", sex);
                    }
                }
            }
        }
    }

    
    
    // Calculate the network throughput of server (bytes / sec)
    //
    public float getInboundNetThroughput() {
        // The latest sample holds the bytes moved between the two newest timestamps. For example,
        // 600,000 bytes over 3000 ms gives 600000 / 3.0 = 200,000 bytes/s. With fewer than two
        // samples the result is 0.
        HTTPdStatisticAbstractSample[] latestTwoSamples = httpdContext.getReceivedBytesDeltaStatistic().getLastestSamples(2);
        
        if (latestTwoSamples.length == 2) {
        
            // delta milli seconds between the samples
            // 
            long deltaMillis = latestTwoSamples[1].getTimeStamp() - latestTwoSamples[0].getTimeStamp();
            
            // bytes transferred within deltaMillis
            //
            long deltaBytes = (Long) latestTwoSamples[1].getValueObject();
            
            // return bytes per second
            //
            return deltaBytes / (deltaMillis / 1000f);
        }
        else {
            return 0f;
        }
    }


    // Convert to Mbit/s (Latest)
    //---------------------------------
    public float getInboundNetThroughputMbit() {
        // This uses decimal megabits. For example, 200,000 bytes/s × 8 / 1,000,000 = 1.6 Mbit/s.
        return 8f * QAHTTPd.this.getInboundNetThroughput() / 1000000f;      // Mbit / sec
    }
    


    public float getOutboundNetThroughput() {
        HTTPdStatisticAbstractSample[] latestTwoSamples = httpdContext.getSentBytesDeltaStatistic().getLastestSamples(2);
        
        if (latestTwoSamples.length == 2) {
        
            // delta milli seconds between the samples
            // 
            long deltaMillis = latestTwoSamples[1].getTimeStamp() - latestTwoSamples[0].getTimeStamp();
            
            // bytes transferred within deltaMillis
            //
            long deltaBytes = (Long) latestTwoSamples[1].getValueObject();
            
            // return bytes per second
            //
            return deltaBytes / (deltaMillis / 1000f);
        }
        else {
            return 0f;
        }
    }


    // Convert to Mbit/s (Latest)
    //---------------------------------
    public float getOutboundNetThroughputMbit() {
        return 8f * getOutboundNetThroughput() / 1000000f;      // Mbit / sec
    }
    

    // Export some information to external API administration program
    // ready to use when the server is started and running
    //
    public JsonObject getJsonObject() {
        // Call this only once isStartCompleted() is true. workerThreadPool, connectionList and
        // connectionQueue are assigned in run() and are null before that.
        HTTPdWorkerThreadPoolStatistic threadPoolStatistic = workerThreadPool.getPoolStatistic();

        HTTPdWorkerThread[] workerThreads = workerThreadPool.getWorkerThreads();

        JsonObject jsonObject = new JsonObject();

        
        // Numeric
        jsonObject.add("objectTimeStamp", System.currentTimeMillis());
        jsonObject.add("busyWorkerThreads", threadPoolStatistic.getNumBusyThreads());
        jsonObject.add("idleWorkerThreads", threadPoolStatistic.getNumIdleThreads());
        jsonObject.add("openConnections", connectionList.getConnectionsCount());
        jsonObject.add("executionQueueLength", connectionQueue.getSize());
        jsonObject.add("numberOfClassLoaders", reloadableByteArrayClassLoader.getClassLoadersCount());
        jsonObject.add("serverRunningSince", HTTPdUtils.formatUptimeDDDHHMMSS(System.currentTimeMillis() - httpdContext.getMainThreadStartTimestamp()));
        
        jsonObject.add("inboundNetThroughput",  getInboundNetThroughputMbit());
        jsonObject.add("outboundNetThroughput", getOutboundNetThroughputMbit());

        
        // Worker Threads
        JsonArray jsonWorkerThreadArray = new JsonArray();

       for (HTTPdWorkerThread workerThread : workerThreads) {
                JsonObject jsonWorkerThreadObject = new JsonObject();

                jsonWorkerThreadObject.add("threadName", workerThread.getName());
                
                String stateStr = "idle";

                if (workerThread.isBusy()) {
                    stateStr = "busy";
                }
                jsonWorkerThreadObject.add("state", stateStr);
                
                long sinceMillis = -1;

                if (workerThread.isBusy()) {
                    long startBusyTimeStamp = workerThread.getStartBusyTimestamp();
                    if (startBusyTimeStamp != -1) {
                        sinceMillis = System.currentTimeMillis() - startBusyTimeStamp;
                    }

                    // When both timestamps are set, the execution start wins. The reported time is
                    // then measured from the start of execution, not from the start of being busy.
                    long startExecutionTimeStamp = workerThread.getStartExecutionTimestamp();
                    if (startExecutionTimeStamp != -1) {
                        sinceMillis = System.currentTimeMillis() - startExecutionTimeStamp;
                    }
                }
                else {
                    long sinceIdleTimeStamp = workerThread.getSinceIdleTimestamp();
                    if (sinceIdleTimeStamp != -1) {
                        sinceMillis = System.currentTimeMillis() - sinceIdleTimeStamp;
                    }
                }

                // An empty string means no timestamp was available for the current state.
                String stateSinceTime = "";

                if (sinceMillis != -1) {
                    stateSinceTime = HTTPdUtils.formatIntervalMMSS(sinceMillis);
                }
                jsonWorkerThreadObject.add("stateSinceTime", stateSinceTime);

                
                jsonWorkerThreadObject.add("processing", workerThread.getProcessingInfo());
                
                
                jsonWorkerThreadArray.add(jsonWorkerThreadObject);
            }

            jsonObject.add("workerThreadList", jsonWorkerThreadArray);

            return jsonObject;
    }
    
    
    
    public static void main(String[] args) {
        try {
            String os = System.getProperty("os.name").toLowerCase();

            QAHTTPdProperties qahttpdProperties = new QAHTTPdProperties();


            // 0.) Check command parameters
            //-----------------------------
            for ( int x = 0; x < args.length; x++ ) {

                // Log Level (only available through command parameter)
                //
                if ( args[x].equalsIgnoreCase("-logLevel") && (x < args.length - 1) ) {
                    qahttpdProperties.setLogLevel(HTTPdLogAdapterInterface.stringToLogLevel(args[x + 1]));
                }

            }


            // Server name and DNS name of our server
            //
            qahttpdProperties.setServerName("127.0.0.1");
            qahttpdProperties.setServerDNSName("127.0.0.1");


            // The default connection adapter enables the server to accept plain HTTP connections at port 8000
            //
            qahttpdProperties.addIpPortAdapter("com.belrora.qahttpd.HTTPdConnectionAdapter", null, null, 8000, 8000);

            
            // This is the JKS key store for the HTTPS listener
            // 
            String jksKeystoreFilePath = null;
            
            if (os.indexOf("windows") != -1) {     // Windows
                jksKeystoreFilePath = "C:\\Scratch\\jks\\democert.jks";
            }
            else {     // Linux, Mac ...
                jksKeystoreFilePath = System.getProperty("user.home") + "/Scratch/jks/democert.jks";
            }
            

            // Use the jks in a SSLServerSocketFactory
            //
            SSLServerSocketFactory sslServerSocketFactory = HTTPdCryptoLib.getSSLServerSocketFactory("TLS", jksKeystoreFilePath, "KEYSTORE_PASSWORD");

            // TLS connection adapter enables the server to accept HTTPS connections at port 8001 using the SSLServerSocketFactory
            //
            qahttpdProperties.addIpPortAdapter("com.belrora.qahttpd.HTTPdTLSConnectionAdapter", sslServerSocketFactory, null, 8001, 8001);

            
            // Use secure-flag sessions only (when using only HTTPS)
            //
            qahttpdProperties.setAnonymousSessionsSecureOnly(true);
            

            // HTTP / HTTPS filtering
            //
            qahttpdProperties.addRequestFilter("com.belrora.qahttpd.HTTPdAllToHTTPSRequestFilter", new String[] {"127.0.0.1", "8001"}, "Upgrade all HTTP Requests to HTTPS");



            // IP Security (DoS mitigation)
            //
            // IP blacklisting blocks clients sending too many requests or too much data
            //
            // Block time of a blacklisted IP in seconds
            //
            qahttpdProperties.setSecurityIpBlacklistBlockTime(300);
            
            // per IP counting limits for fixed time frames
            // (for details see QAHTTPdProperties)
            //
            qahttpdProperties.setSecurityRequestSizeLimitExceededPerIpTimeFrame(60);
            qahttpdProperties.setSecurityMaxRequestsPerIpLimit(60);


            
            
            // The disk path to the document root of the web site
            //
            if (os.indexOf("windows") != -1) {     // Windows
                qahttpdProperties.setDiskDocumentRootDirectory("C:\\Scratch");
            }
            else {     // Linux, Mac ...
                qahttpdProperties.setDiskDocumentRootDirectory(System.getProperty("user.home") + "/Scratch");
            }


            // Internal rewrites of request paths
            //
            // Serve the favicon from the demo htdocs
            //
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/favicon.ico", "/com/belrora/qahttpd/demo/htdocs/favicon.ico");            
            
            
            // AmCharts export libraries ...
            //
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/fabric.js/fabric.min.js", "/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/fabric/js/fabric.min.js");
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/FileSaver.js/FileSaver.min.js", "/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/FileSaver/js/FileSaver.min.js");            


            // Scripting engine extensions
            //
            qahttpdProperties.addScriptingEngineExtension("com.belrora.qahttpd.demo.htdocs.DemoScriptingEngineExtension", null, 1, "Demo Scripting Extension 1");
            qahttpdProperties.addScriptingEngineExtension("com.belrora.qahttpd.demo.htdocs.DemoScriptingEngineExtension", null, 3, "Demo Scripting Extension 3");
            qahttpdProperties.addScriptingEngineExtension("com.belrora.qahttpd.demo.htdocs.DemoScriptingEngineExtension", null, 2, "Demo Scripting Extension 2");

            
            
            // Demo alarm adapter
            //
            String[] alarmAdapterConfigArgs = new String[] {};
            
            qahttpdProperties.addIpBlacklistAlarmAdapter("My Alarm Adapter", "com.belrora.qahttpd.DemoAlarmAdapter", alarmAdapterConfigArgs);
            
            // Demo SQL connection adapter (in-memory H2 database), pooled with default settings
            //
            qahttpdProperties.addSQLConnectionAdapter("demodb", "com.belrora.qahttpd.DemoDBAdapter", null, null);
            
                                
                        
            // Server creation
            QAHTTPd qahttpd = new QAHTTPd(qahttpdProperties);

            qahttpd.start();

            
            // Wait for the "startCompleted" flag becomes true !
            //
            int waitCount = 0;
            
            // The server is polled once per second. After the 61st second without completion the
            // wait gives up, and the exception is printed by the catch below.
            while ( qahttpd.isStartCompleted() == false ) {
                Thread.currentThread().sleep(1000);
                
                waitCount++;
                
                if ( waitCount > 60 ) {
                    throw new RuntimeException("QAHTTPd not started");
                }
            }

            // This blocks for as long as the server thread runs. After a successful start, that
            // thread never returns from its monitor loop.
            qahttpd.join();
        }
        catch (Throwable tr) {
            tr.printStackTrace();
        }
    }
    
}
