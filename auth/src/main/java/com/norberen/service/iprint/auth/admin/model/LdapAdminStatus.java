/*
 * Reports the outcome of an admin-user operation as a status, an error code and an optional admin
 * info. The constructors and setters keep status and error code consistent, so whichever is set
 * last decides the other.
 */
package com.norberen.service.iprint.auth.admin.model;

import com.norberen.service.iprint.auth.common.ErrorConstants;

public class LdapAdminStatus {

    private int status;
    private int errorCode;
    private LdapAdminInfo ldapAdminInfo;

    public LdapAdminStatus(){

    }

    /**
     * Any non-success status gets ERROR_UNKNOWN; a success status leaves errorCode at the int
     * default of 0.
     */
    public LdapAdminStatus(int status){
        this.status = status;
        if(this.status != ErrorConstants.STATUS_SUCCESS){
            this.errorCode = ErrorConstants.ERROR_UNKNOWN;
        }
    }

    public LdapAdminStatus(int status, LdapAdminInfo ldapAdminInfo){
        this(status);
        this.ldapAdminInfo = ldapAdminInfo;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Success forces ERROR_SUCCESS; a failure keeps a specific error code already set and replaces
     * only ERROR_SUCCESS with ERROR_UNKNOWN.
     */
    public void setStatus(int status) {
        this.status = status;
        if(status == ErrorConstants.STATUS_SUCCESS){
            this.errorCode = ErrorConstants.ERROR_SUCCESS;
        } else if(errorCode == ErrorConstants.ERROR_SUCCESS) {
            this.errorCode = ErrorConstants.ERROR_UNKNOWN;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Status follows from the code: ERROR_SUCCESS gives STATUS_SUCCESS and any other value gives
     * STATUS_ERROR.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        if(errorCode == ErrorConstants.ERROR_SUCCESS){
            this.status = ErrorConstants.STATUS_SUCCESS;
        } else {
            this.status = ErrorConstants.STATUS_ERROR;
        }
    }

    public LdapAdminInfo getLdapAdminInfo() {
        return ldapAdminInfo;
    }

    public void setLdapAdminInfo(LdapAdminInfo ldapAdminInfo) {
        this.ldapAdminInfo = ldapAdminInfo;
    }
}
