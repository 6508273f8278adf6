/*
 * Subtype of SyncException with an optional message, so catching SyncException also catches it.
 */
package com.norberen.service.iprint.auth.sync.exceptions;

public class SyncBusyException extends SyncException
{
    public SyncBusyException()
    {
        super();
    }

    public SyncBusyException(String message)
    {
        super(message);
    }

}
