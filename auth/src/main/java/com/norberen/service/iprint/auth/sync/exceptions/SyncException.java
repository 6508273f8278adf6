/*
 * Unchecked base exception, with an optional message, that the other sync exceptions extend.
 */
package com.norberen.service.iprint.auth.sync.exceptions;

public class SyncException extends RuntimeException
{
    public SyncException()
    {
        super();
    }

    public SyncException(String message)
    {
        super(message);
    }

}
