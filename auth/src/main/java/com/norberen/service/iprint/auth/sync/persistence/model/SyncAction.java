/*
 * The three kinds of change a sync can record for an object.
 */
package com.norberen.service.iprint.auth.sync.persistence.model;

public enum SyncAction {
	ADDED, MODIFIED, DELETED
}
