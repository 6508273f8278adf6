/*
 * Plain bean that describes one error by a code, an ID and a description text; ErrorResponse wraps
 * it together with the resource the error concerns.
 */
package com.norberen.service.iprint.management.response.dto;

public class ErrorObj {
    private String errorCode;
    private String errorID;
    private String description;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorID() {
        return errorID;
    }

    public void setErrorID(String errorID) {
        this.errorID = errorID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
