package com.norberen.service.iprint.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
    protected static final Logger logger = LoggerFactory.getLogger(Utils.class);

    private static final Pattern IPV4_ADDRESS =
            Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern DNS_LABEL = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

    /**
     * Closes the stream, logging rather than throwing a failure; null is ignored.
     */
    public static void closeIOStream(final Closeable closeableObj) {
        try {
            if (closeableObj != null) {
                closeableObj.close();
            }
        } catch (IOException ioException) {
            logger.warn("Exception occured while closing the stream. " + ioException.getMessage());
        }
    }

    /**
     * True for a fully distinguished name in LDAP form, e.g. "cn=PSM,o=org": one or more
     * type=value parts separated by commas.
     */
    public static boolean isFDN(String name) {
        if (name == null) {
            return false;
        }
        try {
            return !new LdapName(name).isEmpty();
        } catch (InvalidNameException | IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * True for an IPv4 address in dotted decimal form, e.g. "10.0.0.1".
     */
    public static boolean isIPAddressFormat(String address) {
        return address != null && IPV4_ADDRESS.matcher(address).matches();
    }

    /**
     * True for a host name made of DNS labels (letters, digits and inner hyphens, at most 63
     * characters each, 253 in all), e.g. "printer1.example.com".
     */
    public static boolean isValidDNS(String hostName) {
        if (hostName == null || hostName.isEmpty() || hostName.length() > 253) {
            return false;
        }
        for (String label : hostName.split("\\.", -1)) {
            if (!DNS_LABEL.matcher(label).matches()) {
                return false;
            }
        }
        return true;
    }
}
