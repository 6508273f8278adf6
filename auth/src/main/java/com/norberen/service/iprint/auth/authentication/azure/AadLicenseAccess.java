package com.norberen.service.iprint.auth.authentication.azure;

import com.norberen.service.iprint.auth.authentication.exceptions.LicenseException;
import com.norberen.service.iprint.auth.authentication.services.impl.OAuthUserAuthService;
import com.norberen.service.iprint.auth.azure.AadAuthService;
import com.norberen.service.iprint.auth.azure.model.Group;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class to Check the AAD Group membership for AAD based Access
 *
 */
@Component("aadLicenseAccess")
public class AadLicenseAccess {
    protected static Logger logger = LoggerFactory.getLogger(OAuthUserAuthService.class);

    private static final String AAD_ACCESS_GROUP = "IPRINT_ACCESS_GROUP";
    private static final Long ACCESS_GROUP_CHECK_INTERVAL = 5 * 60 * 60L;
    private String accessGroupId;
    private Long accessGroupCheckTime;


    @Autowired
    AadAuthService aadAuthService;

    /**
     * Obtain the Microsoft Graph Object Id for the iPrint Access Group "IPRINT_ACCESS_GROUP" in AAD
     *
     * @return String the access group id
     */
    public String getAccessGroupId (){
        try{
            if( this.accessGroupCheckTime != null ){
                Long nowTime = (new Date().getTime())/1000;
                if( nowTime < (this.accessGroupCheckTime+ACCESS_GROUP_CHECK_INTERVAL) ){
                    //if previous check is done recently, return previous findings
                    return this.accessGroupId;
                }
            }
            //else check azure groups and get id for access group
            Group iPrintAccessGroup = aadAuthService.getAadGroupByDisplayName(null,AAD_ACCESS_GROUP);
            if( iPrintAccessGroup != null ){
                this.accessGroupId = iPrintAccessGroup.getId();
            }else{
                this.accessGroupId = null;
            }
            //set the time checked.
            this.accessGroupCheckTime = (new Date().getTime())/1000;
        }catch(Exception ex){
            logger.error("Exception: iPrint Access Group", ex);
        }
        return this.accessGroupId;
    }

    /**
     * Check if the given userId has access to iPrint
     *
     * @param requestingUser String the user Id to check for the iPrint entitlement
     * @return Object boolean true if user has access
     * @throws LicenseException License access failure exception
     */
    public Object checkUserAccess(String requestingUser) throws LicenseException {
        boolean hasUserAccess = false;
        try {
            String accessGroupId = getAccessGroupId();
            if( StringUtils.isNotEmpty(accessGroupId) ){
                List<String> memberCheckGuids = new ArrayList<String>();
                memberCheckGuids.add( accessGroupId );
                List<String> listGroups = aadAuthService.checkMemberGroups(requestingUser,memberCheckGuids);
                if( listGroups != null && !listGroups.isEmpty() ){
                    if( accessGroupId.equalsIgnoreCase(listGroups.get(0)) ){
                        hasUserAccess = true;
                    }
                }
            }else{
                //if no AccessGroup assigned to iPrint - assume license check is to be disabled.
                hasUserAccess = true;
            }
        } catch (Exception ex) {
            throw new LicenseException("[ENTITLEMENT_CHECK_FAILED] Exception while License check", ex);
        }

        if (!hasUserAccess) {
            throw new LicenseException("[ENTITLEMENT_CHECK_FAILED] - User doesn't have access");
        }
        return hasUserAccess;
    }

}
