/*
 * Callback handed a QAHTTPdContext; execute may throw any Exception.
 */
package com.belrora.qahttpd;

public interface HTTPdPostUpInterface {

    public void execute(QAHTTPdContext httpdContext) throws Exception;
}
