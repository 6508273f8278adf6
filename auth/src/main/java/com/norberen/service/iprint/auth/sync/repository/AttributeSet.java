package com.norberen.service.iprint.auth.sync.repository;

import com.norberen.service.iprint.auth.sync.ldap.SyncConstants;

import java.util.HashMap;

/**
 * The values of one repository object. An AttributeKeys key that the mapper names an attribute
 * for is stored under that attribute name (so it is written to the repository); the other keys
 * are stored as they are.
 */
@SuppressWarnings("serial")
public class AttributeSet extends HashMap<Object, Object> {

    private final AttributeMapper attributeMapper;

    public AttributeSet(AttributeMapper attributeMapper) {
        this.attributeMapper = attributeMapper;
    }

    @Override
    public Object put(Object key, Object value) {
        return super.put(toAttributeName(key), value);
    }

    @Override
    public Object get(Object key) {
        return super.get(toAttributeName(key));
    }

    private Object toAttributeName(Object key) {
        if (key instanceof SyncConstants.AttributeKeys attributeKey) {
            String attributeName = attributeMapper.getAttributeName(attributeKey);
            if (attributeName != null) {
                return attributeName;
            }
        }
        return key;
    }
}
