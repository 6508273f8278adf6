/*
 * Interface with no members of its own that only inherits SyncConstants.
 */
package com.norberen.service.iprint.auth.sync.ldap;

public interface ILdapModule extends SyncConstants {
}
