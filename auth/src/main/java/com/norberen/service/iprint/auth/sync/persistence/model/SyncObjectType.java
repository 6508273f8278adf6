/*
 * Tells whether a synced object is a user or a group.
 */
package com.norberen.service.iprint.auth.sync.persistence.model;

public enum SyncObjectType {
	USER, GROUP
}
