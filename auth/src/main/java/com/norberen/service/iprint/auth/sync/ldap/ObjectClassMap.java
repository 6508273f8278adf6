package com.norberen.service.iprint.auth.sync.ldap;

import java.util.Map;

/**
 * The object class of a container, by the naming attribute of its RDN.
 */
public class ObjectClassMap {

    private static final Map<String, String> objectClasses = Map.of(
            "o", "organization",
            "ou", "organizationalUnit",
            "l", "locality",
            "st", "locality",
            "c", "country",
            "dc", "domain");

    /**
     * Returns null for a naming attribute that names no container.
     */
    public static String getObjectClass(String namingAttribute) {
        return objectClasses.get(namingAttribute);
    }
}
