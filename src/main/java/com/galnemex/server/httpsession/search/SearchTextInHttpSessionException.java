package com.galnemex.server.httpsession.search;

/**
 * Thrown for invalid values of a search result when searching text in an HTTP session.
 */
public class SearchTextInHttpSessionException
extends Exception
{
    /**
     * A checked exception, so every caller must handle or declare it.
     */
    public SearchTextInHttpSessionException(String message)
    {
        super(message);
    }
}
