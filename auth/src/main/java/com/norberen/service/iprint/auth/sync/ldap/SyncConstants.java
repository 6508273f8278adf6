package com.norberen.service.iprint.auth.sync.ldap;

/**
 * Constants shared by the sync modules: the keys under which a principal's values travel through
 * a sync, the directory and sync types, and the attributes that hold a group's members.
 */
public interface SyncConstants {

    /**
     * Attributes read for the members of a group, in the source and in the repository alike.
     */
    String[] groupMemberAttributes = {"member", "uniqueMember"};

    enum AttributeKeys {
        FIELD_PRINCIPAL_NAME,
        FIELD_PRINCIPAL_LOCAL_DN,
        FIELD_PRINCIPAL_LDAPGUID,
        FIELD_PRINCIPAL_FOREIGN_DN,
        FIELD_PRINCIPAL_FOREIGN_MODIFY_TIME,
        FIELD_PRINCIPAL_LAST_NAME,
        FIELD_PRINCIPAL_SAM_ACCOUNT_NAME,
        FIELD_PRINCIPAL_ORG_LOCAL_DN,
        FIELD_PRINCIPAL_DISABLED,
        FIELD_PRINCIPAL_DUPLICATE_DN,
        FIELD_PRINCIPAL_USER_ID,
        FIELD_PRINCIPAL_TYPELESS_DN
    }

    enum LdapDirType {
        UNKNOWN, EDIR, AD
    }

    enum LdapSyncType {
        SYNC_USER, SYNC_GROUP
    }

    /**
     * PREVIEW_ONLY works out the changes without writing them.
     */
    enum LdapSyncMode {
        PERFORM_SYNC, PREVIEW_ONLY
    }
}
