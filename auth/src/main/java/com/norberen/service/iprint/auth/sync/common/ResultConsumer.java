/*
 * Callback given a Boolean result together with an object passed along for the thread.
 */
package com.norberen.service.iprint.auth.sync.common;

@FunctionalInterface
public interface ResultConsumer {
    void accept(Boolean result, Object objectForThread);
}
