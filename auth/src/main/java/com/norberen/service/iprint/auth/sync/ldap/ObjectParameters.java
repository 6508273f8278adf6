package com.norberen.service.iprint.auth.sync.ldap;

/**
 * The values of one object that the import process uses itself, as AttributeAccess.buildAttributes
 * picks them out of an attribute map.
 */
class ObjectParameters {
    String name;
    String localDn;
    String foreignDn;
    String orgLocalDn;
    String duplicateDn;
    String ldapGuid;
    String lastName;
    Long foreignModifyTime;
}
