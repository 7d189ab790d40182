/*
 * Bundles a named SQL connection adapter with its configuration arguments and pool settings, and
 * builds the connection pool for them only when initializeConnectionPool is called with the server
 * context.
 */
package com.belrora.qahttpd;

/**
 * Class HTTPdSQLConnectionAdapterInstance.
 *
 * This class contains SQL connection adapter, configuration arguments and
 * connection pool settings, plus the actual connection pool.
 *
 */
public class HTTPdSQLConnectionAdapterInstance {

    private String nickname;
    private HTTPdSQLConnectionAdapterInterface sqlConnectionAdapter;
    private String[] configArgs;
    private HTTPdSQLConnectionPoolSettings connectionPoolSettings;
    private HTTPdSQLConnectionPool sqlConnectionPool;

    HTTPdSQLConnectionAdapterInstance(
            String nickname,
            HTTPdSQLConnectionAdapterInterface sqlConnectionAdapter,
            String[] configArgs,
            HTTPdSQLConnectionPoolSettings connectionPoolSettings) {
        this.nickname = nickname;
        this.sqlConnectionAdapter = sqlConnectionAdapter;
        this.configArgs = configArgs;
        this.connectionPoolSettings = connectionPoolSettings;
        // The pool stays null until initializeConnectionPool runs, so getSqlConnectionPool returns
        // null before that.
        this.sqlConnectionPool = null;
    }

    /**
     * Each call builds a new pool and replaces the stored one; if the pool constructor throws, the
     * exception propagates and the previous reference is kept.
     */
    void initializeConnectionPool(QAHTTPdContext httpdContext) throws Exception {
        this.sqlConnectionPool = new HTTPdSQLConnectionPool(
                this.nickname,
                this.sqlConnectionAdapter,
                this.connectionPoolSettings,
                httpdContext);
    }

    public String getNickname() {
        return nickname;
    }

    HTTPdSQLConnectionAdapterInterface getSqlConnectionAdapter() {
        return sqlConnectionAdapter;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to its elements are seen by this
     * instance.
     */
    public String[] getConfigArgs() {
        return configArgs;
    }

    public HTTPdSQLConnectionPoolSettings getConnectionPoolSettings() {
        return connectionPoolSettings;
    }

    HTTPdSQLConnectionPool getSqlConnectionPool() {
        return sqlConnectionPool;
    }
}
