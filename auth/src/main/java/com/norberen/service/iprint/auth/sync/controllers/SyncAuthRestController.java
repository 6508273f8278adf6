/*
 * Authentication endpoints under /iprintauth/sync that delegate to SyncAuthService. One checks the
 * request's credentials and returns the user. One does the same and returns a new JWT for that
 * user's DN in the jwt-token response header. One exchanges the jwt-token request header for a
 * refreshed token, and one looks a user up by the CardId header. Tokens are requested with the
 * lifetime Constants.TOKEN_LIFE_TIME_MILLISECONDS. Any AuthenticationException becomes a 401 with
 * a Basic challenge header.
 */
package com.norberen.service.iprint.auth.sync.controllers;

import com.norberen.service.iprint.auth.common.exceptions.AuthenticationException;
import com.norberen.service.iprint.auth.common.ldap.Constants;
import com.norberen.service.iprint.auth.sync.persistence.model.UserInfo;
import com.norberen.service.iprint.auth.sync.services.SyncAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/iprintauth/sync")
public class SyncAuthRestController {

    @Autowired
    SyncAuthService syncAuthService;

    /**
     * Returns the UserInfo from the service as JSON; a failed check surfaces as
     * AuthenticationException and so as a 401.
     */
    @RequestMapping(method = RequestMethod.GET, produces = "application/json", value = "/auth")
    public UserInfo authenticateUser(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException {
        return syncAuthService.authenticateUser(request);
    }

    /**
     * A token is built only after authentication succeeds; it is sent solely as a response header,
     * and the body stays empty.
     */
    @RequestMapping(method = RequestMethod.GET, produces = "application/json", value = "/auth/token")
    public void authenticateUserAndGetJWT(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException {

        UserInfo userInfo = syncAuthService.authenticateUser(request);

        // Generate a token
        String jwt = syncAuthService.getJwtToken(userInfo.getDn(), Constants.TOKEN_LIFE_TIME_MILLISECONDS);

        response.addHeader("jwt-token", jwt);
    }

    /**
     * Only the incoming jwt-token header is passed to the service, and a missing header reaches it
     * as null; the new token goes back in the same header name.
     */
    @RequestMapping(method = RequestMethod.GET, produces = "application/json", value = "/auth/token/refresh")
    public void refreshJWT(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {

        String jwt = syncAuthService.getJwtRefreshToken(request.getHeader("jwt-token"), Constants.TOKEN_LIFE_TIME_MILLISECONDS);

        response.addHeader("jwt-token", jwt);
    }

    /**
     * Authenticates by the CardId header alone, which is passed as null when the header is absent.
     */
    @RequestMapping(method = RequestMethod.GET, produces = "application/json", value = "/auth/card")
    public UserInfo authenticateUserUsingCardId(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException {
        return syncAuthService.authenticateUserUsingCard(request.getHeader("CardId"));
    }

    /**
     * Scoped to this controller: sets 401 and a Basic challenge header, with no body.
     */
    @ExceptionHandler({AuthenticationException.class})
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    protected void throwAuthenticationException(HttpServletResponse response){
        response.addHeader("WWW-Authenticate", "Basic realm=\"Micro Focus iPrint\"");
    }
}
