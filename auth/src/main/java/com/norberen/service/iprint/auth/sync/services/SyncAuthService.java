/*
 * Authenticates users against LDAP directories in four ways: HTTP Basic credentials, a card ID, a
 * signed JWT and an admin check. For Basic credentials, the header is parsed and the user is found
 * in a local repository directory through a proxy-account search. The stored foreign DN or local
 * DN is then bound against each configured remote directory server, falling back to a bind on the
 * repository itself. Card login binds with each server's stored service account and searches its
 * user contexts for the card value. JWTs are signed and verified with an HMAC key held in memory
 * by the instance, so the same instance must both issue and check a token.
 */
package com.norberen.service.iprint.auth.sync.services;

import com.norberen.service.iprint.auth.common.exceptions.AuthenticationException;
import com.norberen.service.iprint.auth.common.exceptions.AuthorizationException;
import com.norberen.service.iprint.auth.common.ldap.LdapConfig;
import com.norberen.service.iprint.auth.common.ldap.LdapHelper;
import com.norberen.service.iprint.auth.common.util.CryptoUtils;
import com.norberen.service.iprint.auth.sync.config.LdapSyncConfig;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryContext;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryServer;
import com.norberen.service.iprint.auth.sync.persistence.model.UserInfo;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.impl.DefaultClaims;
import io.jsonwebtoken.impl.crypto.MacProvider;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean; with the default singleton scope, one instance and therefore one
 * signing key serves every request.
 */
@Service
public class SyncAuthService {

    private Logger log = LoggerFactory.getLogger(SyncAuthService.class);

    /**
     * Prefixes joined to a raw value to form the search filters in findUserInfo and
     * findUserInfoByGUID; they carry no surrounding parentheses.
     */
    private String FORIEGN_DN_FILTER = "foreignDn=";
    private String UID_FILTER = "uid=";
    private String LDAP_GUID_FILTER = "businessCategory=";
    /**
     * Compared against the lower-cased user name, so a name that begins with "CN=" in any case
     * counts as a DN rather than a uid.
     */
    private String CN = "cn=";

    /**
     * Matched case-insensitively against DirectoryServer.getDirectoryType() to choose which
     * account-status attribute card login reads; any other type reads only cn.
     */
    private static final String ACTIVE_DIRECTORY = "ad";
    private static final String E_DIRECTORY = "ed";

    /**
     * Supplies the repository directory settings: host, port, TLS flag and the proxy account used
     * for searches and for the admin check.
     */
    private final LdapSyncConfig ldapSyncConfig;

    private final DirectoryConfigurationService directoryService;

    /**
     * HMAC key created when the instance is built and kept only in memory; a token signed before a
     * restart, or by another instance, fails verification in getUserNameFromJwtToken and surfaces
     * as an AuthenticationException.
     */
    private Key key = MacProvider.generateKey();

    public SyncAuthService(LdapSyncConfig ldapSyncConfig, DirectoryConfigurationService directoryService) {
        this.ldapSyncConfig = ldapSyncConfig;
        this.directoryService = directoryService;
    }

    /**
     * Authenticates the {@link HttpServletRequest} that comes in from a servlet request.
     * <p>
     * Authentication logic follows:
     * 1. Look up the user in the local directory.
     * 2. Local directory (or repository) includes user attributes from the foreign(remote) directory
     * including remote full Dn.
     * 3. Use the foreign Dn (or the local Dn if there is none) as the bind name.
     * 4. Authenticate against the remote Ldap servers.
     *
     * @param request The servlet request to be authenticated.
     * @return A {@link UserInfo} object on successful authentication.
     * @throws AuthenticationException on authentication failure.
     */
    public UserInfo authenticateUser(HttpServletRequest request) throws AuthenticationException {
        // Get Credentials
        HashMap<String, String> creds = getCredentials(request);
        // getCredentials returns null when there is no Authorization header and an empty map for a
        // scheme other than Basic. Both fall through to "No Credentials" at the end.
        if (creds != null && !creds.isEmpty()) {
            // returns a populated user located in local directory
            UserInfo userInfo = findUserInfo(creds.get("userName"));
            // userInfo has no Dn if no match is found in local directory.
            if (userInfo == null || (userInfo.getForeignDn() == null && userInfo.getDn() == null)) {
                // findUserInfo returns an empty UserInfo rather than null when zero or several
                // entries match, so these DN checks are what detect an unknown or ambiguous user
                // name.
                throw new AuthenticationException("Wrong credentials");
            } else {
                List<DirectoryServer> directoryServers = directoryService.getDirectoryServers();

                String foreignDN = userInfo.getForeignDn();
                // The foreign Dn (or the local Dn) becomes the user name used to bind on the remote servers.

                if (foreignDN != null && !foreignDN.trim().isEmpty()) {
                    creds.put("userName", foreignDN);
                } else {
                    creds.put("userName", userInfo.getDn());
                }

                // From here creds holds the caller's password with a DN as the user name, and
                // every bind below reuses this map.
                if (!directoryServers.isEmpty()) {
                    log.info("Directory server size is " + directoryServers.size());
                    // Servers are tried in list order, and the first bind that returns a
                    // connection wins, so later servers are not contacted. A null connection and
                    // an LDAPException both move on to the next server.
                    for (DirectoryServer directoryServer : directoryServers) {
                        log.debug("Checking in " + directoryServer.getUrl());
                        log.info("Directory server boolean value : " + directoryServer.getSecure());
                        try {
                            LDAPConnection connection = LdapHelper.getLdapConnection(directoryServer.getHost(),
                                    directoryServer.getPort(), creds, directoryServer.getSecure());
                            if (connection != null) {

                                // The connection only proves that the bind worked, so it is closed
                                // at once.
                                connection.disconnect();
                                // TRUE marks a login proven by a remote directory server; the
                                // local fallbacks below set FALSE.
                                userInfo.setConnectedSecure(Boolean.TRUE);
                                log.info("Exiting authenticateUser() with success response.");
                                return userInfo;
                            }
                        } catch (LDAPException e) {
                            log.debug("Unable to authenticate. Trying next server");
                        }
                    }
                    // The local fallback applies only to users with no foreign DN; a synced user
                    // whose remote binds all failed is rejected here even if the repository would
                    // accept the password.
                    if (userInfo.getDn() != null && userInfo.getForeignDn() == null
                            && bindsToLocalDirectory(creds, userInfo.getDn())) {
                        userInfo.setConnectedSecure(Boolean.FALSE);
                        log.info("Logged in user is local user");
                        return userInfo;
                    }
                    else
                    {
                        throw new AuthenticationException("Invalid Credentials");
                    }
                }
                else
                {
                    log.info("No directory server is configured in the system.");
                    // With no servers configured, any user with a local DN may bind to the
                    // repository, even one with a foreign DN. If that bind fails, control falls
                    // out of the branches to the "No Credentials" exception below.
                    if (userInfo.getDn() != null && bindsToLocalDirectory(creds, userInfo.getDn())) {
                        userInfo.setConnectedSecure(Boolean.FALSE);
                        log.info("User is populated but directory server is not configured in server. Authentication failed.");
                        return userInfo;
                    }
                }
            }
        }
        // Reached for a missing header, a non-Basic scheme and a failed repository bind when no
        // servers exist, so the message does not tell these cases apart.
        throw new AuthenticationException("No Credentials");
    }

    /**
     * Binds to the repository directory with the caller's password and the given DN. The map is
     * copied so that the caller's creds keep the foreign DN already written into them. Returns
     * true only when the bind yields a non-null connection; an LDAPException gives false.
     */
    private boolean bindsToLocalDirectory(HashMap<String, String> creds, String dn) {
        HashMap<String, String> localCreds = new HashMap<>(creds);
        localCreds.put("userName", dn);
        try {
            LdapConfig repoLdapConfig = ldapSyncConfig.getRepoLdapConfig();
            LDAPConnection connection = LdapHelper.getLdapConnection(repoLdapConfig.getHost(),
                    repoLdapConfig.getPort(), localCreds, repoLdapConfig.isSecure());
            if (connection != null) {
                connection.disconnect();
                return true;
            }
        } catch (LDAPException e) {
            log.debug("Unable to authenticate against the local directory.");
        }
        return false;
    }

    /**
     * A check if the authenticated user is the Proxy-Rest user.
     *
     * @param request {@link HttpServletRequest}
     * @return {@link UserInfo} if the proxy-Rest user has been authenticated
     * @throws AuthenticationException    if authentication fails.
     * @throws AuthorizationException     if the authenticated user is different from Proxy-Rest user.
     */
    public UserInfo authenticateAndCheckIfAdmin(HttpServletRequest request) throws AuthenticationException, AuthorizationException {
        UserInfo userInfo;
        // authenticateLocalUser either throws or returns a UserInfo with a non-null DN, so getDn()
        // below cannot be null. The DN is compared case-insensitively, so "CN=Proxy,O=Org" matches
        // a configured "cn=proxy,o=org".
        userInfo = authenticateLocalUser(request);

        // if the logged in user is not the proxy-rest user, throw unauthorized.
        if (userInfo.getDn().equalsIgnoreCase(ldapSyncConfig.getRepoLdapConfig().getProxyUser())) {
            return userInfo;
        } else {
            throw new AuthorizationException();
        }
    }

    /**
     * Checks if the given {@link HttpServletRequest} is a valid local user.
     *
     * @param request {@link HttpServletRequest}
     * @return {@link UserInfo}
     * @throws AuthenticationException on Authentication errors.
     */
    public UserInfo authenticateLocalUser(HttpServletRequest request) throws AuthenticationException {
        // Get Credentials
        HashMap<String, String> creds = getCredentials(request);
        if (creds != null && !creds.isEmpty()) {
            UserInfo userInfo;
            // A name starting with "cn=" in any case, such as "CN=admin,O=org", is taken as the
            // repository DN itself and bound without a search; any other name is looked up by uid.
            // getCredentials returns only maps that hold both keys with non-blank values, so
            // get("userName") is non-null here.
            if (creds.get("userName").toLowerCase().startsWith(CN)) {
                userInfo = new UserInfo();
                userInfo.setDn(creds.get("userName"));
            } else {
                // look the user up in the local directory if the name is not already "cn=".
                // returns a populated user located in local directory
                userInfo = findUserInfo(creds.get("userName"));
            }
            // userInfo has no Dn if no match is found in local directory.
            if (userInfo == null || userInfo.getDn() == null) {
                // This throw and the final one carry the same message, so a name missing from the
                // repository looks like missing credentials to the caller.
                throw new AuthenticationException("Credentials not provided");
            } else {
                // Unlike authenticateUser, this binds only to the repository; remote directory
                // servers and foreign DNs play no part.
                creds.put("userName", userInfo.getDn());
                try {
                    LdapConfig repoLdapConfig = ldapSyncConfig.getRepoLdapConfig();
                    LDAPConnection connection = LdapHelper.getLdapConnection(repoLdapConfig.getHost(),
                            repoLdapConfig.getPort(), creds, repoLdapConfig.isSecure());
                    if (connection != null) {
                        connection.disconnect();
                        return userInfo;
                    } else {
                        // A null connection and a bind exception are reported alike.
                        throw new AuthenticationException("Authentication failed");
                    }
                } catch (LDAPException e) {
                    throw new AuthenticationException("Authentication failed");
                }
            }
        }
        throw new AuthenticationException("Credentials not provided");
    }

    /**
     * Construct a populated user info by searching at the local directory.
     *
     * @param ldapGuid The LDAP guid of the user.
     * @return Populated {@link UserInfo}, an empty one if the user is not found.
     */
    public UserInfo findUserInfoByGUID(String ldapGuid) {
        // The GUID is joined as is, so "abc" gives "businessCategory=abc"; the whole filter is
        // then passed through LdapHelper.escapeLdapFilter in findUserInfoByFilter.
        String searchFilter = LDAP_GUID_FILTER + ldapGuid;
        return findUserInfoByFilter(searchFilter);
    }

    /**
     * Construct a populated user info by searching at the local directory
     *
     * @param user userID or full Dn
     * @return Populated {@link UserInfo}, an empty one if the user is not found.
     */
    public UserInfo findUserInfo(String user) {
        String searchFilter = null;
        // For example, "jdoe" becomes "uid=jdoe", while "cn=jdoe,ou=sales" becomes
        // "foreignDn=cn=jdoe,ou=sales", so a DN is matched against the stored remote DN rather
        // than the entry's own DN. user must not be null.
        if (user.toLowerCase().startsWith(CN)) {
            searchFilter = FORIEGN_DN_FILTER + user;
        } else {
            searchFilter = UID_FILTER + user;
        }
        return findUserInfoByFilter(searchFilter);
    }

    /**
     * Binds to the repository with the configured proxy account, runs one subtree search and
     * returns the single match. Zero matches, several matches and an LDAPException all return a
     * new UserInfo with nothing set on it, which callers read as not found.
     */
    private UserInfo findUserInfoByFilter(String searchFilter) {
        UserInfo foundUserInfo = new UserInfo();
        LDAPConnection ldapConnection;
        try {
            LdapConfig repoLdapConfig = ldapSyncConfig.getRepoLdapConfig();
            HashMap<String, String> localCred = new HashMap<>();
            localCred.put("userName", repoLdapConfig.getProxyUser());
            localCred.put("passWord", repoLdapConfig.getProxyPassword());
            ldapConnection = LdapHelper.getLdapConnection(repoLdapConfig.getHost(),
                    repoLdapConfig.getPort(), localCred, repoLdapConfig.isSecure());

            // The prefix is joined before this call, so prefix and value pass through
            // LdapHelper.escapeLdapFilter together.
            searchFilter = LdapHelper.escapeLdapFilter(searchFilter);

            // Only these attributes are requested; anything else on the entry stays unset in the
            // resulting UserInfo.
            String[] searchAttributes = {LdapHelper.LOCAL_CN, LdapHelper.FOREIGN_LDAP_GUID_ATTR,
                    LdapHelper.FOREIGN_DN, LdapHelper.FIRST_NAME, LdapHelper.LAST_NAME, LdapHelper.FULL_NAME,
                    LdapHelper.EMAIL_ADDRESS};

            // A null connection skips the search and returns the empty UserInfo.
            if (ldapConnection != null) {
                try {
                    // An empty base DN with SCOPE_SUB searches the whole tree the server exposes,
                    // so a match anywhere counts toward the uniqueness check below.
                    LDAPSearchResults searchResults = ldapConnection.search("",
                            LDAPConnection.SCOPE_SUB, searchFilter, searchAttributes, false);

                    List<UserInfo> searchUserList = new ArrayList<>();
                    while (searchResults != null && searchResults.hasMore()) {
                        LDAPEntry ldapEntry = searchResults.next();
                        if (ldapEntry != null) {
                            UserInfo userInfo = new UserInfo();
                            userInfo.setDn(ldapEntry.getDN());
                            // Each attribute is optional, and a missing one leaves the matching
                            // field unset.
                            if(ldapEntry.getAttribute(LdapHelper.LOCAL_CN) != null){
                                userInfo.setCn(ldapEntry.getAttribute(LdapHelper.LOCAL_CN).getStringValue());
                            }
                            if(ldapEntry.getAttribute(LdapHelper.FOREIGN_LDAP_GUID_ATTR) != null){
                                userInfo.setGuid(ldapEntry.getAttribute(LdapHelper.FOREIGN_LDAP_GUID_ATTR).getStringValue());
                            }
                            if(ldapEntry.getAttribute(LdapHelper.FOREIGN_DN) != null){
                                userInfo.setForeignDn(ldapEntry.getAttribute(LdapHelper.FOREIGN_DN).getStringValue());
                            }
                            if(ldapEntry.getAttribute(LdapHelper.FIRST_NAME) != null){
                                userInfo.setFirstName(ldapEntry.getAttribute(LdapHelper.FIRST_NAME).getStringValue());
                            }
                            if(ldapEntry.getAttribute(LdapHelper.LAST_NAME) != null){
                                userInfo.setLastName(ldapEntry.getAttribute(LdapHelper.LAST_NAME).getStringValue());
                            }
                            if(ldapEntry.getAttribute(LdapHelper.FULL_NAME) != null){
                                userInfo.setFullName(ldapEntry.getAttribute(LdapHelper.FULL_NAME).getStringValue());
                            }
                            if(ldapEntry.getAttribute(LdapHelper.EMAIL_ADDRESS) != null){
                                userInfo.setEmailAddress(ldapEntry.getAttribute(LdapHelper.EMAIL_ADDRESS).getStringValue());
                            }
                            searchUserList.add(userInfo);
                        }
                    }
                    int numFound = searchUserList.size();
                    // Exactly one entry is required; several matches are logged and discarded, so
                    // an ambiguous uid never picks an arbitrary user.
                    if (numFound == 1) {
                        foundUserInfo = searchUserList.get(0);
                    } else if (numFound != 0) {
                        log.warn("Multiple users[Count:" + numFound + "] exist with : ["
                                + searchFilter
                                + "]. Try logging in with fqdn for this user.");
                        for (UserInfo userInfo : searchUserList) {
                            String userDn = userInfo.getDn();
                            String foreignDn = userInfo.getForeignDn();
                            log.debug("UserDN: " + userDn
                                    + "  ForeignDn: " + foreignDn);
                        }
                    }
                } finally {
                    // Disconnecting in finally closes the proxy connection even when the search or
                    // the result iteration throws.
                    ldapConnection.disconnect();
                }
            }
        } catch (LDAPException ex) {
            log.warn("findUserInfo(): Exception occurred with local "
                    + "ldap connection. ", ex);
        }
        return foundUserInfo;
    }

    /**
     * Parses an HTTP Basic Authorization header. Returns null with no header, an empty map for any
     * other scheme or a blank header, and otherwise a map with "userName" and "passWord". The
     * decoded text is split at its first colon, so "u1:p:w" gives the user "u1" and the password
     * "p:w".
     */
    public HashMap<String, String> getCredentials(HttpServletRequest request) throws AuthenticationException {
        StringTokenizer st = null;
        String userName = "";
        String passWord = "";
        String userPass = "";
        String authHeader = request.getHeader("Authorization");
        if (authHeader != null) {

            HashMap<String, String> userDetails = new HashMap<String, String>();
            try {
                st = new StringTokenizer(authHeader);
                if (st.hasMoreTokens()) {
                    String authenticationType = st.nextToken();
                    if (authenticationType.equalsIgnoreCase("BASIC")) {
                        String credentials = st.nextToken();
                        userPass = new String(Base64.decodeBase64(credentials), "UTF8");
                        int colonIndex = userPass.indexOf(":");
                        // Decoded text with no colon is rejected rather than treated as a user
                        // name with an empty password.
                        if (colonIndex == -1) {
                            log.warn("Unable to Authenticate user. Insufficient "
                                    + "information.");
                            throw new AuthenticationException("Credentials not provided");
                        }

                        userName = userPass.substring(0, colonIndex);
                        passWord = userPass.substring(colonIndex + 1);
                        // Whitespace-only parts count as empty, but the stored values keep their
                        // original spacing.
                        if (userName.trim().equals("") || passWord.trim().equals("")) {
                            log.warn("Unable to Authenticate user. Error parsing the authentication "
                                    + "request.");
                            throw new AuthenticationException("Error parsing request");

                        }
                        log.debug("Obtained Authentication Request from "
                                + userName);
                        userDetails.put("userName", userName);
                        userDetails.put("passWord", passWord);
                    }
                }

                return userDetails;

            } catch (IOException e) {
                log.warn("Authentication request URL doesn't contain User information.");
                throw new AuthenticationException("Credentials not provided");
            }

        }
        return null;
    }

    /**
     * Builds an HS512-signed compact JWT whose subject is the fixed service string and whose
     * "username" claim carries the given name; only this instance's key verifies it. Expiry is now
     * plus validityInMilliseconds, so 3600000 gives a token valid for one hour.
     */
    public String getJwtToken(String userName, long validityInMilliseconds) {
        Date expiry = new Date(Calendar.getInstance().getTimeInMillis() + validityInMilliseconds);
        Claims claims = new DefaultClaims();

        UserInfo userInfo = findUserInfo(userName);

        return Jwts.builder()
                .setSubject("iPrint")
                .claim("username", userName)
                .setIssuedAt(new Date())
                .setExpiration(expiry)
                .signWith(SignatureAlgorithm.HS512, key)
                .compact();
    }

    /**
     * The old token must still verify and be unexpired, because an ExpiredJwtException becomes an
     * AuthenticationException. The new token's expiry is counted from now, not from the old
     * token's expiry.
     */
    public String getJwtRefreshToken(String jwtToken, long validityInMilliseconds) throws AuthenticationException {
        String userName = getUserNameFromJwtToken(jwtToken);
        return getJwtToken(userName, validityInMilliseconds);
    }

    /**
     * Verifies the signature with the instance key, then requires the fixed subject and a
     * "username" claim.
     */
    public String getUserNameFromJwtToken(String jwtToken) throws AuthenticationException {
        try {
            Claims body = Jwts.parser()
                    .setSigningKey(key)
                    .parseClaimsJws(jwtToken)
                    .getBody();
            // A token signed with this key but carrying another subject is refused.
            if (!body.getSubject().equals("iPrint")) {
                throw new AuthenticationException("Not a iPrint token.");
            }
            // Attempting to claim user name.
            if (body.get("username") == null) {
                throw new AuthenticationException("Invalid Token.");
            } else {
                return (String) body.get("username");
            }
        } catch (SignatureException | IllegalArgumentException | MalformedJwtException
                | UnsupportedJwtException | ExpiredJwtException exception) {
            // Library exceptions for a bad signature, bad format, unsupported form, expiry or an
            // empty token string become an AuthenticationException carrying the library's message.
            throw new AuthenticationException(exception.getMessage());
        }
    }

    /**
     * A valid token for a name no longer in the repository still returns, as an empty UserInfo,
     * rather than throwing.
     */
    public UserInfo authenticateUsingJWt(String jwtToken) throws AuthenticationException {
        String userName = getUserNameFromJwtToken(jwtToken);
        return findUserInfo(userName);
    }

    /**
     * Finds the user whose card attribute equals cardId across the configured servers, stopping at
     * the first match. Returns a UserInfo holding only the DN. Throws AuthenticationException when
     * no server finds the card or the account is disabled, and returns null when a search fails or
     * the found DN is empty.
     */
    public UserInfo authenticateUserUsingCard(String cardId) throws AuthenticationException {
        // userAccess starts true and is cleared only by a disabled-account check on the found
        // entry.
        Boolean userAccess = true;
        boolean userFound = false;
        String userDn = null;
        List<DirectoryServer> directoryServers = directoryService.getDirectoryServers();
        for (DirectoryServer directoryServer : directoryServers) {
            log.debug("Checking in directoryServer" + directoryServer.getUrl());
            String[] searchAttributes;
            // Status attribute per directory type: loginDisabled for "ed" and userAccountControl
            // for "ad"; other types fetch only cn, so the status checks find nothing to test.
            if(directoryServer.getDirectoryType().equalsIgnoreCase(E_DIRECTORY)){
                searchAttributes = new String[] {"cn","loginDisabled"};
            } else if(directoryServer.getDirectoryType().equalsIgnoreCase(ACTIVE_DIRECTORY)){
                searchAttributes = new String[] {"cn","userAccountControl"};
            } else{
                searchAttributes = new String[] {"cn"};
            }
            // Get Credentials
            LDAPConnection connection = null;
            try{
                HashMap<String, String> userDetails = new HashMap<>();
                userDetails.put("userName", directoryServer.getUsername());
                // The bind uses the server's own service account, whose stored password is
                // AES-decrypted first.
                byte[] password = CryptoUtils.decryptAES(directoryServer.getEncryptedPassword());
                userDetails.put("passWord", new String(password));
                connection = LdapHelper.getLdapConnection(directoryServer.getHost(),
                        directoryServer.getPort(), userDetails, directoryServer.getSecure());
            } catch (LDAPException | BadPaddingException | InvalidAlgorithmParameterException |
                    IllegalBlockSizeException | NoSuchAlgorithmException |
                    NoSuchPaddingException | InvalidKeyException e) {
                log.warn("Exception while getting and ldap Connection to the server: "+
                        directoryServer.getUrl() + " "+  e.toString());
                // A server that cannot be bound, or whose password cannot be decrypted, is skipped
                // and the next one is tried.
                continue;
            }
            if(connection != null){
                LDAPSearchResults ldapSearchResults;
                // Every card attribute is tried against every user context, one attribute at a
                // time across all contexts, until a match is found.
                for(String cardAttribute : directoryServer.getCardIdAttributes()
                ){
                    for(DirectoryContext userContext : directoryServer.getUserContexts()
                    ){
                        // For example, context filter "(objectClass=person)", attribute "badgeId"
                        // and card "12*3" give "(&(objectClass=person)(badgeId=12\2a3))". Only the
                        // card value is escaped; the context filter and attribute name are used as
                        // stored.
                        StringBuilder builder = new StringBuilder();
                        builder.append("(&");
                        builder.append(userContext.getFilter());
                        builder.append("(");
                        builder.append(cardAttribute);
                        builder.append("=");
                        builder.append(escapeFilterValue(cardId));
                        builder.append("))");
                        log.debug("Searching with search string: "+ builder.toString());
                        try {
                            // searchSubtree chooses SCOPE_SUB, the whole subtree under the base,
                            // over SCOPE_ONE, the immediate children only.
                            if(userContext.isSearchSubtree()){
                                ldapSearchResults = connection.search(userContext.getBaseDn(),
                                        LDAPConnection.SCOPE_SUB, builder.toString(),
                                        searchAttributes,false);
                            }
                            else{
                                ldapSearchResults = connection.search(userContext.getBaseDn(),
                                        LDAPConnection.SCOPE_ONE, builder.toString(),
                                        searchAttributes,false);
                            }
                        } catch (LDAPException e) {
                            // A failed search ends the whole card login with null rather than
                            // trying other contexts or servers.
                            log.warn("ldapSearchResults failed "+ e.getMessage());
                            LdapHelper.disconnect(connection);
                            return null;
                        }
                        if(null!=ldapSearchResults) {
                            // Entries are read only up to the first one with a DN, and the
                            // account-status check applies to that entry.
                            while (ldapSearchResults.hasMore() && !userFound) {
                                LDAPEntry nextEntry = null;
                                try {
                                    nextEntry = ldapSearchResults.next();
                                    LDAPAttributeSet attributeSet = nextEntry.getAttributeSet();
                                    userDn = nextEntry.getDN();
                                    if (userDn != null) {
                                        userFound = true;
                                    }
                                    if (attributeSet.size() > 0) {
                                        if(directoryServer.getDirectoryType()
                                                .equalsIgnoreCase(E_DIRECTORY)){
                                            LDAPAttribute attr = nextEntry
                                                    .getAttribute("loginDisabled");
                                            if(attr != null) {
                                                String loginDisabled = attr.getStringValue();
                                                // An eDirectory account is treated as disabled when
                                                // loginDisabled is "true" in any case.
                                                if (loginDisabled.equalsIgnoreCase("true")) {
                                                    log.debug("No repo for edirectory user"
                                                            + userDn);
                                                    userAccess = false;
                                                }
                                            }
                                        }

                                        if(directoryServer.getDirectoryType()
                                                .equalsIgnoreCase(ACTIVE_DIRECTORY)){
                                            LDAPAttribute attr = nextEntry
                                                    .getAttribute("userAccountControl");
                                            if(attr != null){
                                                String accountControlString = attr.getStringValue();
                                                int accountControl = Integer
                                                        .parseInt(accountControlString);
                                                // Bit 2 of userAccountControl is the Active
                                                // Directory account-disabled flag: 514 (512 + 2)
                                                // gives 2 and is refused, while 512 gives 0 and is
                                                // allowed.
                                                if((accountControl & 2) == 2){
                                                    log.debug("No repo for AD user"
                                                            + userDn);
                                                    userAccess = false;
                                                }
                                            }
                                        }
                                    }
                                } catch (LDAPException e) {
                                    // An error on one entry is logged and the loop goes on to the
                                    // next entry.
                                    log.warn("Exception for directory: " +
                                            directoryServer.getUrl() + ": " +e.toString());
                                }
                            }
                        }
                        // No match in this context, so try the next context, then the next
                        // attribute.
                        if(!userFound){
                            continue;
                        }
                        // userFound is set only for a non-null DN, so only an empty DN reaches
                        // this check, and it ends the login with null.
                        if (userDn.isEmpty()) {
                            log.debug("Failed to retrieve the Username or the"
                                    + " full Dn of the user from the LDAP source.");
                            LdapHelper.disconnect(connection);
                            return null;
                        }
                        break;
                    }
                    // Leaves the attribute loop as soon as the context loop has found the user.
                    if(userFound){
                        break;
                    }
                }
                try {
                    // Unlike a failed search, a failed disconnect becomes an
                    // AuthenticationException.
                    connection.disconnect();
                } catch (LDAPException e) {
                    log.warn("Exception for directory: " +
                            directoryServer.getUrl() + ": " +e.toString());
                    throw new AuthenticationException();
                }
            }
            // Once a match is found, later servers are not searched.
            if(userFound) {
                break;
            }
        }

        // Both failures throw an AuthenticationException with no message, so callers cannot tell a
        // missing card from a disabled account.
        if(!userFound) {
            throw new AuthenticationException();
        } else {
            if(!userAccess){
                throw new AuthenticationException();
            }
            UserInfo userInfo = new UserInfo();
            userInfo.setDn(userDn);
            return userInfo;
        }
    }

    // Escapes the characters that are special in an LDAP filter value (RFC 4515).
    private static String escapeFilterValue(String value) {
        // For example, "a(b)*" becomes "a\28b\29\2a"; every other character, including '=', passes
        // through unchanged.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
