package com.norberen.service.iprint.common.util;

import com.norberen.service.iprint.common.exceptions.AuthenticationException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods to get authorization header tokens and credentials
 * 
 */

public class HttpUtils {
    private static final Logger logger = LoggerFactory.getLogger(HttpUtils.class);
    private static final String BEARER_TOKEN_TYPE = "Bearer";
    
    /**
     * Fetches Bearer authorization header from the HttpServletRequest
     * @param request Http servlet request object
     * @return Bearer token component of the header 
     */
    public static String getAuthBearerToken(HttpServletRequest request) {
        return getAuthHeaderToken(request, BEARER_TOKEN_TYPE);
    }
    
    /**
     * Fetches the authorization token of the given type from the HttpServletRequest 
     * @param request Http servlet request object
     * @param tokenType Authorization token type
     * @return the token, or null if the header has no token of the given type
     */
    public static String getAuthHeaderToken(HttpServletRequest request, String tokenType) {
        String authorizationHeader = request.getHeader("Authorization");
        
        if (authorizationHeader == null || authorizationHeader.isEmpty() )
        {
            // No authorization header present
        }
        else
        {
            try {
                StringTokenizer st = new StringTokenizer(authorizationHeader);
                if (st.hasMoreTokens()) {
                    String  authType = st.nextToken();
                    if (authType.equalsIgnoreCase( tokenType) ) 
                    {
                        return st.nextToken();
                    }
                } 
            }
            catch ( Exception ex )
            {
                logger.warn("Exception: ", ex );
            }
        }
       
        logger.warn("Request doesn't contain Auth token type: " + tokenType );
        return null;
    }

    /**
     * Reads the basic auth user name and password from the request's authorization header.
     *
     * @param request The HttpServletRequest with the authorization header
     * @return map with "userName" and "passWord", or null if no basic auth header is present
     * @throws AuthenticationException if the basic auth credentials can't be parsed
     */
    public static HashMap<String, String> getBasicAuthCredentials(HttpServletRequest request) throws AuthenticationException {
        String authorizationHeader = request.getHeader("Authorization");
        return getBasicAuthCredentials(authorizationHeader);
    }

    public static String getBasicAuthHeader(String username, String password) {
        String credentials = username + ":" + password;
        return "Basic " + Base64.encodeBase64String(credentials.getBytes());
    }

    public static HashMap<String, String> getBasicAuthCredentials(String authHeaderToken) throws AuthenticationException {
        HashMap<String, String> credentialMap = new HashMap<>();
        if (authHeaderToken == null || authHeaderToken.isEmpty() )
        {
            // No authorization header present
            return null;
        }
        else
        {
            try {
                StringTokenizer st = new StringTokenizer(authHeaderToken);
                if (!st.hasMoreTokens()) {
                    return null;
                }

                String authType = st.nextToken();
                if (!authType.equalsIgnoreCase("BASIC")) {
                    return null;
                }

                String credentials = st.nextToken();
                // Decode authorization header
                String decodedCredentials = new String(Base64.decodeBase64(credentials), "UTF8");

                // username:password is expected
                int colonIndex = decodedCredentials.indexOf(":");
                if (colonIndex == -1) {
                    throw new IllegalArgumentException("Unable to parse token. Insufficient information.");
                }

                String user = decodedCredentials.substring(0, colonIndex).trim();
                String pass = decodedCredentials.substring(colonIndex + 1).trim();

                if (user.equals("") || pass.equals("")) {
                    throw new IllegalArgumentException("Error parsing the auth token");
                }

                credentialMap.put("userName", user);
                credentialMap.put("passWord", pass);

                return credentialMap;
            }
            catch ( Exception ex )
            {
                logger.warn("Authentication request URL doesn't contain User information.", ex );
                throw new AuthenticationException("Invalid Credential");
            }
        }
    }
}
