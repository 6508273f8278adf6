/*
 * SyncException subtype whose only constructor sets a fixed message.
 */
package com.norberen.service.iprint.auth.sync.exceptions;

public class SyncNotEnabledException extends SyncException
{
    public SyncNotEnabledException()
    {
        super("Auth Sync is not enabled.");
    }
}
