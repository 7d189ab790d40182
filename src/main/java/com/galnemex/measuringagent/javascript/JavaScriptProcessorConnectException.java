/*
 * Checked exception whose four constructors pass an optional message and cause unchanged to
 * Exception, adding no fields of its own.
 */
package com.galnemex.measuringagent.javascript;

/*
 * exception when unable to connect to the JavaScriptProcessor server 
 */

public class JavaScriptProcessorConnectException extends Exception
{
    public JavaScriptProcessorConnectException()
    {
    }

    public JavaScriptProcessorConnectException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so the original exception stays reachable through
     * getCause().
     */
    public JavaScriptProcessorConnectException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public JavaScriptProcessorConnectException(Throwable cause)
    {
        super(cause);
    }

}
