/*
 * Base class for the LDAP modules, supplying the conversion of a typed DN into its typeless dotted
 * form.
 */
package com.norberen.service.iprint.auth.sync.ldap;

/*
 * LdapModule class is the base class for the LDAP modules in this package
 */
public abstract class LdapModule implements ILdapModule {

    /*
     * Converts a typed DN (e.g. "cn=a,o=b") to its typeless dotted form (".a.b"),
     * escaping unescaped '+', '=' and '.' characters in the values.
     */
    protected String getTypelessDN(String fqdn) {
        // Null or empty input returns null. Each pass finds the next '=', appends '.', and copies
        // that RDN's value up to the next unescaped comma.
        if (fqdn != null && fqdn.length() != 0) {
            boolean keepGoing = true;
            StringBuffer typelessDN = new StringBuffer();
            char nextCh;
            char prevCh;
            int index;
            int fromIndex = 0;

            while (keepGoing) {
                index = fqdn.indexOf('=', fromIndex);
                // Conversion stops when no further '=' exists, when '=' is the first character of
                // the DN, or when it is the last character.
                if (index > 0 && (index + 1) < fqdn.length()) {
                    prevCh = ' ';
                    typelessDN.append('.');
                    boolean foundComma = false;
                    for (index++; index < fqdn.length() && !foundComma;) {
                        nextCh = fqdn.charAt(index++);
                        if (nextCh == ',' && prevCh != '\\') {
                            foundComma = true;
                        } else {
                            // Example: "cn=a.b,o=c" becomes ".a\.b.c". A character already
                            // preceded by a backslash is copied unchanged, so an escaped comma
                            // stays part of the value.
                            if ((nextCh == '+' || nextCh == '=' || nextCh == '.') && prevCh != '\\') {
                                typelessDN.append('\\');
                            }
                            typelessDN.append(nextCh);
                            prevCh = nextCh;
                        }
                    }
                    // The final RDN ends without a comma, which ends the outer loop.
                    keepGoing = foundComma;
                    fromIndex = index;
                } else {
                    keepGoing = false;
                }
            }
            return typelessDN.toString();
        } else {
            return null;
        }
    }
}
