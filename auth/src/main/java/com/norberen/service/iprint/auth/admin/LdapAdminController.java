/*
 * Serves REST endpoints under /iprintauth/ldap-admin for managing LDAP admin users and a service
 * user. The /auth endpoint checks the caller itself through LdapAdminAuthService and returns their
 * admin info, or a 401 when the connection is not secure or no local password is set. Every other
 * endpoint first runs syncAuthService.authenticateAndCheckIfAdmin on the request and only then
 * delegates to LdapAdminConfigService. Authentication and authorization exceptions from any
 * endpoint end in the handler at the bottom, which answers 401 with a Basic challenge.
 */
package com.norberen.service.iprint.auth.admin;

import com.norberen.service.iprint.auth.admin.model.LdapAdminInfo;
import com.norberen.service.iprint.auth.admin.model.LdapAdminStatus;
import com.norberen.service.iprint.auth.admin.persistence.model.ServiceUser;
import com.norberen.service.iprint.auth.admin.services.LdapAdminAuthService;
import com.norberen.service.iprint.auth.admin.services.LdapAdminConfigService;
import com.norberen.service.iprint.auth.common.exceptions.AuthenticationException;
import com.norberen.service.iprint.auth.common.exceptions.AuthorizationException;
import com.norberen.service.iprint.auth.sync.services.SyncAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.InvalidParameterException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/iprintauth/ldap-admin")
public class LdapAdminController {

    @Autowired
    SyncAuthService syncAuthService;

    @Autowired
    LdapAdminAuthService ldapAdminAuthService;

    @Autowired
    LdapAdminConfigService ldapAdminConfigService;

    @RequestMapping(method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE, value = "/auth")
    public Object authenticateLdapAdmin(HttpServletRequest request) throws Exception {
        // The service reads the credentials from the raw request, so this endpoint needs no
        // separate admin check.
        LdapAdminInfo adminUserInfo = ldapAdminAuthService.authenticateUser(request);
        // When the service returns null, or info without a local DN, both checks below are skipped
        // and the value is returned as is.
        if((adminUserInfo != null) && (adminUserInfo.getLocalDn() != null)) {
            // On an insecure connection the password and guid are cleared before the info goes
            // back in the 401 body, so neither value is echoed to the caller.
            if(adminUserInfo.getConnectedSecure().equals(Boolean.FALSE)) {
                adminUserInfo.setLocalPassword(null);
                adminUserInfo.setGuid(null);
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(adminUserInfo);
            }
            // A secure connection still gets a 401 when no local password is present; null and ""
            // are both treated as missing.
            if (adminUserInfo.getLocalPassword() == null || adminUserInfo.getLocalPassword().isEmpty()) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(adminUserInfo);
            }
        }
        // The return type is Object because the 401 replies above are ResponseEntity objects;
        // the admin info is serialized as JSON either way.
        return adminUserInfo;
    }

    @RequestMapping(method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE, value = "/admin")
    public List<LdapAdminInfo> getLdapAdminUsersList(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException, AuthorizationException {
        // Runs before the service call so an unauthenticated or non-admin caller throws and never
        // reaches the config service.
        syncAuthService.authenticateAndCheckIfAdmin(request);
        return ldapAdminConfigService.getAdminUsersList();
    }

    @RequestMapping(method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE, value = "/admin")
    public LdapAdminStatus createLdapAdmin(@RequestBody LdapAdminInfo ldapAdminInfo , HttpServletRequest request) throws AuthenticationException, AuthorizationException {
        syncAuthService.authenticateAndCheckIfAdmin(request);
        return ldapAdminConfigService.createLdapAdmin(ldapAdminInfo);
    }

    @RequestMapping(method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE, value = "/admin/{dbId}")
    public LdapAdminStatus deleteLdapAdminUser(@PathVariable("dbId") String dbId, HttpServletRequest request) throws AuthenticationException, AuthorizationException {
        syncAuthService.authenticateAndCheckIfAdmin(request);
        return ldapAdminConfigService.deleteAdminUser(dbId);
    }

    @RequestMapping(method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE, value = "/admin")
    public LdapAdminInfo deleteLdapAdminUserByGuid(@RequestParam(value = "guid", required = true) String ldapGuid, HttpServletRequest request) throws AuthenticationException, AuthorizationException {
        syncAuthService.authenticateAndCheckIfAdmin(request);
        // required=true makes Spring reject a request with no guid at all, but "?guid=" binds an
        // empty string, which this check turns into an InvalidParameterException.
        if(StringUtils.isNotEmpty(ldapGuid)){
            return ldapAdminConfigService.deleteAdminUserByGuid(ldapGuid);
        } else{
            throw new InvalidParameterException("Invalid Parameter. Paramter \"guid\" is null or empty.");
        }
    }

    /**
     * Spring prefers the literal path /admin/all over the /admin/{dbId} pattern, so this request
     * never reaches deleteLdapAdminUser with dbId "all".
     */
    @RequestMapping(method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE, value = "/admin/all")
    public void deleteAllLdapAdminUsers(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException, AuthorizationException {
        syncAuthService.authenticateAndCheckIfAdmin(request);
        ldapAdminConfigService.deleteAllAdminUsers();
    }

    @RequestMapping(method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE, value = "/va-service-user")
    public Object createVAServiceUser(@RequestBody ServiceUser serviceUser, HttpServletRequest request) throws AuthenticationException, AuthorizationException {
        syncAuthService.authenticateAndCheckIfAdmin(request);
        // Unlike the other delegations, the request itself is also passed to the service here.
        return ldapAdminConfigService.createServiceUser(request, serviceUser);
    }

    @RequestMapping(method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE, value = "/va-service-user")
    public Object getServiceUser(HttpServletRequest request) throws AuthenticationException, AuthorizationException {
        syncAuthService.authenticateAndCheckIfAdmin(request);
        return ldapAdminConfigService.getServiceUser();
    }

    /**
     * Both exception types thrown by the admin check land here; the WWW-Authenticate header tells
     * HTTP clients to retry with Basic credentials, and the exception message becomes the response
     * body.
     */
    @ExceptionHandler({AuthenticationException.class, AuthorizationException.class})
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    protected String handleAuthenticationException(Exception ex, HttpServletResponse response) {
        response.addHeader("WWW-Authenticate", "Basic realm=\"Example Corp Printing\"");
        return "Exception: " + ex.getMessage();
    }

}
