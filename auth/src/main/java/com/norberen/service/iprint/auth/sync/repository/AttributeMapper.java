/*
 * Contract for translating directory attribute names: default user and group mappings, the name
 * for a sync attribute key, and multi-value checks.
 */
package com.norberen.service.iprint.auth.sync.repository;

import com.norberen.service.iprint.auth.sync.ldap.SyncConstants;

import java.util.Map;

public interface AttributeMapper {

    Map getDefaultUserAtributeMapping();

    Map getDefaultGroupAtributeMapping();

    String getAttributeName(SyncConstants.AttributeKeys attributeKey);

    boolean isMultiValueAttribute(String attributeName);
}
