/*
 * Callback that receives one entry, typed only as Object, to act on.
 */
package com.norberen.service.iprint.auth.sync.common;

public interface ActionCallback {
    void doAction(Object entry);
}
