/*
 * Holds the shared state of one server instance: its properties, key pair, worker pool, connection
 * list and queue, class loader, session maps, IP blacklist thread, statistics and byte counters.
 * The server wires it up after construction through the protected setters and key-pair methods.
 * Until setIpBlacklistThread has run, every method that goes through the blacklist thread throws
 * NullPointerException. SQL calls look up an adapter by nickname in the properties on each call,
 * while security, session and statistic calls delegate to the objects held here.
 */
package com.belrora.qahttpd;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.eclipsesource.json.JsonObject;

public class QAHTTPdContext {
	/**
	 * All reference fields are volatile so that a value set by one thread through a setter is seen
	 * by worker and listener threads without locking; volatile does not make the held objects
	 * themselves thread-safe.
	 */
	private volatile QAHTTPd httpd;

	/**
	 * Null until createInternalKeyPair or restoreInternalKeyPair runs;
	 * createNewAuthenticatedSession passes it into each session id generator it builds.
	 */
	private volatile HTTPdKeyPair httpdKeyPair = null;

	/**
	 * -1 means setMainThreadStartTimestamp has not run yet; after that it holds epoch
	 * milliseconds.
	 */
	private volatile long mainThreadStartTimestamp = -1;

	private volatile QAHTTPdProperties httpdProperties;

	/**
	 * Created here, so it can be used before any setter runs, unlike the pool, connection, class
	 * loader and blacklist fields below, which start null.
	 */
	private volatile QAHTTPdHashMap httpdHashMap = new QAHTTPdHashMap();

	private volatile HTTPdWorkerThreadPool workerThreadPool = null;
	private volatile HTTPdConnectionList connectionList = null;
	private volatile HTTPdConnectionQueue connectionQueue = null;

	private volatile HTTPdReloadableByteArrayClassLoader reloadableByteArrayClassLoader = null;

	private volatile HTTPdAnonymousSessionMap anonymousSessionMap = new HTTPdAnonymousSessionMap();
	private volatile HTTPdAuthenticatedSessionMap authenticatedSessionMap = new HTTPdAuthenticatedSessionMap();

	/**
	 * Every IP check, blacklist call and form-submit report delegates to this thread, so calling
	 * any of them before setIpBlacklistThread throws NullPointerException.
	 */
	private volatile HTTPdSecurityIpBlacklistThread ipBlacklistThread = null;

	private volatile HTTPdInternalStatisticStatusCodeMap httpStatusCodeStatistic = new HTTPdInternalStatisticStatusCodeMap();
	private volatile HTTPdLogarithmicCounterStatistic httpCallHandlingTimeStatistic = new HTTPdLogarithmicCounterStatistic();
	private volatile HTTPdLogarithmicCounterStatistic httpCallProcessingTimeStatistic = new HTTPdLogarithmicCounterStatistic();

	/**
	 * AtomicLong lets many connection threads add byte counts at the same time without a lock;
	 * this class only adds to and reads these counters and never resets them.
	 */
	private volatile AtomicLong totalBytesReceived = new AtomicLong();
	private volatile AtomicLong totalBytesSent = new AtomicLong();

	// second argument: data type of the statistic values
	private volatile HTTPdStatistic receivedBytesDeltaStatistic = new HTTPdStatistic("Received Bytes", HTTPdStatisticAbstractSample.DATA_TYPE_LONG, 300, 100);
	private volatile HTTPdStatistic sentBytesDeltaStatistic = new HTTPdStatistic("Sent Bytes", HTTPdStatisticAbstractSample.DATA_TYPE_LONG, 300, 100);
	/**
	 * Static, unlike the two byte statistics above, so the CPU load and GC statistics are one set
	 * shared by every context in the JVM and are reached through static getters.
	 */
	private static volatile HTTPdStatistic osCpuLoadStatistic = new HTTPdStatistic("OS CPU Load %", HTTPdStatisticAbstractSample.DATA_TYPE_INT, 300, 100);
	private static volatile HTTPdStatistic jvmProcessCpuLoadStatistic = new HTTPdStatistic("JVM Process CPU Load %", HTTPdStatisticAbstractSample.DATA_TYPE_INT, 300, 100);
	private static volatile HTTPdStatistic numGcRunsStatistic = new HTTPdStatistic("Number of GC Runs", HTTPdStatisticAbstractSample.DATA_TYPE_INT, 300, 100);

	private HTTPdOsCpuLoadMeasuringSubscriberList osCpuLoadMeasuringSubscriberList = new HTTPdOsCpuLoadMeasuringSubscriberList();

	/**
	 * Only the server and the properties are set here; the worker pool, connection list, queue,
	 * class loader, blacklist thread and key pair stay null until their protected setters run.
	 */
	protected QAHTTPdContext(QAHTTPd httpd, QAHTTPdProperties httpdProperties) {
		this.httpd = httpd;
		this.httpdProperties = httpdProperties;
	}

	/**
	 * Generates a fresh key pair and replaces any earlier one.
	 */
	protected void createInternalKeyPair() {
		this.httpdKeyPair = new HTTPdKeyPair();
	}

	/**
	 * Installs a key pair supplied by the caller, as the alternative to generating one with
	 * createInternalKeyPair.
	 */
	protected void restoreInternalKeyPair(HTTPdKeyPair httpdKeyPair) {
		this.httpdKeyPair = httpdKeyPair;
	}
	public HTTPdKeyPair getHttpdKeyPair() {
		return httpdKeyPair;
	}

	/**
	 * @return the mainThreadStartTimestamp
	 */
	public long getMainThreadStartTimestamp() {
		return mainThreadStartTimestamp;
	}

	/**
	 * Stamps the current wall-clock time in milliseconds; calling it again overwrites the earlier
	 * value.
	 */
	protected void setMainThreadStartTimestamp() {
		this.mainThreadStartTimestamp = System.currentTimeMillis();
	}

	/**
	 * Returns the blacklist thread's verdict on an accepted socket; the decision rule lives in
	 * that thread, not here.
	 */
	public boolean verifySocketAccept(Socket s) {
		return this.ipBlacklistThread.verifySocketAccept(s);
	}

	protected boolean verifyNewHttpRequest(String clientIpAddress) {
		return this.ipBlacklistThread.verifyNewHttpRequest(clientIpAddress);
	}

	public QAHTTPdProperties getProperties() {
		return this.httpdProperties;
	}

	public HTTPdLogAdapterInterface getLogAdapter() {
		return httpdProperties.getLogAdapter();
	}

	public QAHTTPdHashMap getHashMap() {
		return httpdHashMap;
	}

	/**
	 * Looks up the adapter by nickname on every call. An unknown nickname throws RuntimeException
	 * rather than returning null, unlike the statistic and settings getters below.
	 */
	public Connection getSQLConnectionFromPool(String nickname) {
		HTTPdSQLConnectionAdapterInstance sqlConnectionAdapterInstance = httpdProperties.getSQLConnectionAdapter(nickname);
		if (sqlConnectionAdapterInstance == null) {
			throw new RuntimeException("Invalid nickname \"" + nickname + "\". No SQL connection adapter found for this name");
		} else {
			return sqlConnectionAdapterInstance.getSqlConnectionPool().getConnectionFromPool();
		}
	}

	/**
	 * Checks auto-commit before the nickname lookup: a connection handed back with auto-commit off
	 * is removed from its pool and the call throws SQLException, so callers must switch
	 * auto-commit back on after a transaction. With an unknown nickname and auto-commit off,
	 * removeSQLConnectionFromPool throws RuntimeException first and the SQLException is never
	 * reached.
	 */
	public void returnSQLConnectionToPool(String nickname, Connection sqlConnection) throws SQLException {
		if (!sqlConnection.getAutoCommit()) {
			removeSQLConnectionFromPool(nickname, sqlConnection);
			throw new SQLException("QAHTTPdContext: SQL auto commit wrongly disabled when returning SQL connection to " + nickname + " pool!");
		}

		HTTPdSQLConnectionAdapterInstance sqlConnectionAdapterInstance = httpdProperties.getSQLConnectionAdapter(nickname);
		if (sqlConnectionAdapterInstance == null) {
			throw new RuntimeException("Invalid nickname \"" + nickname + "\". No SQL connection adapter found for this name");
		} else {
			sqlConnectionAdapterInstance.getSqlConnectionPool().returnConnectionToPool(sqlConnection);
		}
	}

	/**
	 * Drops the connection from the pool instead of returning it; an unknown nickname throws
	 * RuntimeException as in the other pool calls.
	 */
	public void removeSQLConnectionFromPool(String nickname, Connection sqlConnection) throws SQLException {
		HTTPdSQLConnectionAdapterInstance sqlConnectionAdapterInstance = httpdProperties.getSQLConnectionAdapter(nickname);
		if (sqlConnectionAdapterInstance == null) {
			throw new RuntimeException("Invalid nickname \"" + nickname + "\". No SQL connection adapter found for this name");
		} else {
			sqlConnectionAdapterInstance.getSqlConnectionPool().removeConnectionFromPool(sqlConnection);
		}
	}

	/**
	 * Returns null for an unknown nickname, so callers can probe a name without catching an
	 * exception.
	 */
	public HTTPdSQLConnectionPoolStatistic getSQLConnectionPoolStatistic(String nickname) {
		HTTPdSQLConnectionAdapterInstance sqlConnectionAdapterInstance = httpdProperties.getSQLConnectionAdapter(nickname);
		if (sqlConnectionAdapterInstance == null) {
			return null;
		} else {
			return sqlConnectionAdapterInstance.getSqlConnectionPool().getPoolStatistic();
		}
	}

	public HTTPdSQLConnectionPoolSettings getSQLConnectionPoolSettings(String nickname) {
		HTTPdSQLConnectionAdapterInstance sqlConnectionAdapterInstance = httpdProperties.getSQLConnectionAdapter(nickname);
		if (sqlConnectionAdapterInstance == null) {
			return null;
		} else {
			return sqlConnectionAdapterInstance.getConnectionPoolSettings();
		}
	}

	protected void setWorkerThreadPool(HTTPdWorkerThreadPool workerThreadPool) {
		this.workerThreadPool = workerThreadPool;
	}

	public HTTPdWorkerThreadPool getWorkerThreadPool() {
		return this.workerThreadPool;
	}

	protected void setConnectionList(HTTPdConnectionList connectionList) {
		this.connectionList = connectionList;
	}

	public HTTPdConnectionList getConnectionList() {
		return this.connectionList;
	}

	protected void setConnectionQueue(HTTPdConnectionQueue connectionQueue) {
		this.connectionQueue = connectionQueue;
	}

	public HTTPdConnectionQueue getConnectionQueue() {
		return this.connectionQueue;
	}

	public HTTPdReloadableByteArrayClassLoader getReloadableByteArrayClassLoader() {
		return this.reloadableByteArrayClassLoader;
	}

	protected void setReloadableByteArrayClassLoader(HTTPdReloadableByteArrayClassLoader reloadableByteArrayClassLoader) {
		this.reloadableByteArrayClassLoader = reloadableByteArrayClassLoader;
	}

	public void reportAnonymousFormSubmit(String remoteIpAddress) {
		getIpBlacklistThread().reportAnonymousFormSubmit(remoteIpAddress);
	}

	public void reportAuthenticatedFormSubmit(String remoteIpAddress) {
		getIpBlacklistThread().reportAuthenticatedFormSubmit(remoteIpAddress);
	}

	public HTTPdAnonymousSessionMap getAnonymousSessionMap() {
		return this.anonymousSessionMap;
	}

	public HTTPdAuthenticatedSessionMap getAuthenticatedSessionMap() {
		return this.authenticatedSessionMap;
	}

	/**
	 * Both steps are public on their own; this runs creation and then registration in that order
	 * and returns the registered session.
	 */
	public HTTPdAuthenticatedSession createAndAddNewAuthenticatedSession(HTTPdRequest httpRequest) {
		HTTPdAuthenticatedSession authenticatedSession = createNewAuthenticatedSession(httpRequest);
		addNewAuthenticatedSession(authenticatedSession, httpRequest);
		return authenticatedSession;
	}

	/**
	 * Throws before creating anything if sessions are disabled, or if secure-only is set and the
	 * request did not arrive over HTTPS. The new session gets a session id generator built over
	 * the current key pair, plus the client's remote address and user agent taken from the
	 * request.
	 */
	public HTTPdAuthenticatedSession createNewAuthenticatedSession(HTTPdRequest httpRequest) {
		if (!httpdProperties.isEnableAuthenticatedSessions()) {
			throw new RuntimeException("Authenticated sessions are not enabled by properties");
		}
		// protocol 2 is HTTPS
		if (httpdProperties.isAuthenticatedSessionsSecureOnly() && httpRequest.getProtocol() != HTTPdConnectionAdapterInterface.PROTOCOL_HTTPS) {
			throw new RuntimeException("Secure HTTPS connection required to add an authenticated session");
		}

		HTTPdSecureSessionIdGenerator secureSessionIdGenerator = new HTTPdSecureSessionIdGenerator(httpdKeyPair);
		return new HTTPdAuthenticatedSession(secureSessionIdGenerator, httpRequest.getRemoteAddress(), httpRequest.getRequestHeader().getUserAgent());
	}

	/**
	 * Adds the session to the shared map and then attaches it, with its signed id, to the request
	 * header.
	 */
	public void addNewAuthenticatedSession(HTTPdAuthenticatedSession authenticatedSession, HTTPdRequest httpRequest) {
		this.authenticatedSessionMap.addNewSession(authenticatedSession);
		httpRequest.getRequestHeader().setAuthenticatedSession(authenticatedSession, authenticatedSession.getSignedSessionId());
	}

	/**
	 * Counts the failure against the client IP address in the blacklist thread.
	 */
	public void reportFailedAuthenticationAttempt(String remoteIpAddress, String userId) {
		getIpBlacklistThread().reportAuthenticationFailure(remoteIpAddress);
	}

	public boolean removeAuthenticatedSession(HTTPdAuthenticatedSession authenticatedSession) {
		return this.authenticatedSessionMap.removeSession(authenticatedSession);
	}

	/**
	 * Overload that removes by key string instead of by session object; both return what the map
	 * reports.
	 */
	public boolean removeAuthenticatedSession(String key) {
		return this.authenticatedSessionMap.removeSession(key);
	}

	/**
	 * Returns how many sessions the map removed for the given session-store key.
	 */
	public int removeAuthenticatedSessionsBySessionStoreKey(String sessionStoreKey) {
		return this.authenticatedSessionMap.removeSessionsBySessionStoreKey(sessionStoreKey);
	}

	public int removeAuthenticatedSessionsBySessionStoreKeyWithValue(String sessionStoreKey, Object sessionStoreValue) {
		return this.authenticatedSessionMap.removeSessionsBySessionStoreKeyWithValue(sessionStoreKey, sessionStoreValue);
	}

	public HTTPdSecurityIpBlacklistThread getIpBlacklistThread() {
		return this.ipBlacklistThread;
	}

	protected void setIpBlacklistThread(HTTPdSecurityIpBlacklistThread ipBlacklistThread) {
		this.ipBlacklistThread = ipBlacklistThread;
	}

	public void clearIpBlacklistMap() {
		this.ipBlacklistThread.clearIpBlacklistMap();
	}

	public HTTPdSecurityIpBlacklistStaticMap getIpBlacklistStaticMap() {
		return this.ipBlacklistThread.getIpBlacklistStaticMap();
	}

	/**
	 * The status JSON is built by the server object passed to the constructor, not by this
	 * context.
	 */
	public JsonObject getServerStatusJsonObject() {
		return this.httpd.getJsonObject();
	}

	public HTTPdInternalStatisticStatusCodeMap getHttpStatusCodeStatistic() {
		return this.httpStatusCodeStatistic;
	}

	public HTTPdLogarithmicCounterStatistic getHttpCallHandlingTimeStatistic() {
		return this.httpCallHandlingTimeStatistic;
	}

	public HTTPdLogarithmicCounterStatistic getHttpCallProcessingTimeStatistic() {
		return this.httpCallProcessingTimeStatistic;
	}

	public long getTotalBytesReceived() {
		return totalBytesReceived.get();
	}

	/**
	 * Called with each transfer's byte count; addAndGet keeps concurrent additions from being
	 * lost, so two threads adding 100 and 250 leave the total exactly 350 higher.
	 */
	protected void addToTotalBytesReceived(long l) {
		totalBytesReceived.addAndGet(l);
	}

	public long getTotalBytesSent() {
		return totalBytesSent.get();
	}

	protected void addToTotalBytesSent(long l) {
		totalBytesSent.addAndGet(l);
	}

	/**
	 * @return the receivedBytesDeltaStatistic
	 */
	public HTTPdStatistic getReceivedBytesDeltaStatistic() {
		return receivedBytesDeltaStatistic;
	}

	/**
	 * @return the sentBytesDeltaStatistic
	 */
	public HTTPdStatistic getSentBytesDeltaStatistic() {
		return sentBytesDeltaStatistic;
	}

	/**
	 * @return the OS CPU load statistic
	 */
	public static HTTPdStatistic getOsCpuLoadStatistic() {
		return osCpuLoadStatistic;
	}

	/**
	 * @return the JVM process CPU load statistic
	 */
	public static HTTPdStatistic getJvmProcessCpuLoadStatistic() {
		return jvmProcessCpuLoadStatistic;
	}

	/**
	 * @return the number of JVM garbage collection runs
	 */
	public static HTTPdStatistic getNumGcRunsStatistic() {
		return numGcRunsStatistic;
	}

	/**
	 * Subscribers are kept in a list object that is assigned once;
	 * getAllOsCpuLoadMeasuringSubscribers is protected, so only this package and subclasses can
	 * read the whole list.
	 */
	public void addOsCpuLoadMeasuringSubscriber(HTTPdOsCpuLoadMeasuringInterface measuringInterface) {
		this.osCpuLoadMeasuringSubscriberList.addSubscriber(measuringInterface);
	}

	protected List<HTTPdOsCpuLoadMeasuringInterface> getAllOsCpuLoadMeasuringSubscribers() {
		return this.osCpuLoadMeasuringSubscriberList.getAllSubscribers();
	}

	public boolean removeOsCpuLoadMeasuringSubscriber(HTTPdOsCpuLoadMeasuringInterface measuringInterface) {
		return this.osCpuLoadMeasuringSubscriberList.removeSubscriber(measuringInterface);
	}

}
