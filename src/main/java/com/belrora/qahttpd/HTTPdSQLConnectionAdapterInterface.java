package com.belrora.qahttpd;

import java.sql.Connection;

/**
 * Interface HTTPdSQLConnectionAdapterInterface.
 *
 * Using this interface it is possible to integrate the web server
 * with an SQL database engine.
 *
 * Each connection adapter must implement the method getNewConnection()
 * and return a new connection when requested.
 *
 */
public interface HTTPdSQLConnectionAdapterInterface {

    /**
     * Initialize the connection adapter instance.
     * 
     * @param nickname
     * @param configArgs specified configuration arguments, for example db login name
     * @param httpdContext
     * @throws Exception
     * 
     */
    public void init (
            String nickname,
            String[] configArgs,
            QAHTTPdContext httpdContext)
            throws Exception;
    
    /**
     * Create a new connection for this adapter nickname.
     * 
     * @return new connection
     * @throws Exception
     * 
     */
    public Connection getNewConnection ()
            throws Exception;
    
}
