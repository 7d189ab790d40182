/*
 * Checked exception thrown when search options or a search result for executed URLs are invalid;
 * its four constructors pass their arguments straight to Exception.
 */
package com.galnemex.server.httpsession.testprocessor;

public class SearchTextInExecutedURLsException
extends Exception
{
    public SearchTextInExecutedURLsException()
    {
        super();
    }
    
    public SearchTextInExecutedURLsException(String message)
    {
        super(message);
    }
    
    public SearchTextInExecutedURLsException(String message, 
                                             Throwable cause)
    {
        super(message, cause);
    }
    
    public SearchTextInExecutedURLsException(Throwable cause)
    {
        super(cause);
    }
}
