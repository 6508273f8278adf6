package com.norberen.service.iprint.auth.admin.services;

import com.norberen.service.iprint.auth.admin.model.LdapAdminInfo;
import com.norberen.service.iprint.auth.admin.persistence.model.LdapAdminUser;
import com.norberen.service.iprint.auth.admin.persistence.model.ServiceUser;
import com.norberen.service.iprint.auth.common.exceptions.AuthenticationException;
import com.norberen.service.iprint.auth.sync.persistence.model.UserInfo;
import com.norberen.service.iprint.auth.sync.services.SyncAuthService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ldapAdminAuthService")
public class LdapAdminAuthService {
	private static String USER_AGENT_MC = "MC";
	
    @Autowired
    SyncAuthService syncAuthService;
    
	@Autowired
	LdapAdminDBModule ldapAdminDBModule;
	
	
	public LdapAdminAuthService() {
		
	}

	
	/* 
	    If user is an admin:
	    	Return 
	    		<<UserInfo>> + localPassword
	    	Where localPassword is the service user's password for User-Agent "MC",
	    	otherwise the admin's own local password
	    If user is not an admin: 
	    	Return <<UserInfo>> without localPassword
	    Any failure is rethrown as an AuthenticationException
	 */
	public LdapAdminInfo authenticateUser(HttpServletRequest request) throws Exception {
		
		try {
			UserInfo authenticatedUserInfo = syncAuthService.authenticateUser(request);
			authenticatedUserInfo.setFullName(authenticatedUserInfo.getDn());
			
			//check if authenticated user is an admin
			List<LdapAdminUser> ldapAdminUsers = ldapAdminDBModule.getAdminUsersList();
			
			for (LdapAdminUser ldapAdmin : ldapAdminUsers) {
				if(authenticatedUserInfo.getGuid()!=null && authenticatedUserInfo.getGuid().equalsIgnoreCase(ldapAdmin.getGuid())) {
					LdapAdminInfo foundLdapAdminInfo = new LdapAdminInfo(authenticatedUserInfo);
					
					String requestUserAgent = request.getHeader("User-Agent");
					if(requestUserAgent!=null && requestUserAgent.equalsIgnoreCase(USER_AGENT_MC)) {
						//User-Agent == MC - try to get localPassword for local MC account from DB
						ServiceUser serviceUser = ldapAdminDBModule.getServiceUser();
						if(serviceUser!=null) {
							String decryptedPassword = LdapAdminDBModule.getDecryptedPassword(serviceUser.getEncryptedPassword());
							foundLdapAdminInfo.setLocalPassword(decryptedPassword);
						}

					}
					else {
						String decryptedPassword = LdapAdminDBModule.getDecryptedPassword(ldapAdmin.getEncryptedLocalPassword());
						foundLdapAdminInfo.setLocalPassword(decryptedPassword);
					}
					
					return foundLdapAdminInfo;
				}
			}
			
			
			//user is not an Admin -> return UserInfo
			return new LdapAdminInfo(authenticatedUserInfo);
		}
		catch(AuthenticationException ex) {
			throw ex;
		}
		catch(Exception ex) {
			throw new AuthenticationException(ex.getMessage());
		}
	}
	
}
