package com.norberen.service.iprint.auth.authentication.repo;

import org.apache.commons.lang3.StringUtils;

public class PrinterACLEntry {

    enum PrinterACLType {
        AZURE,
        NONE
    }

    private static final String PRINTER_USER_ROLE = "iPrintPrinterUserRole";

    private PrinterACLType type; // Azure, etc.

    private String guid;

    private String displayName;

    private String role = PRINTER_USER_ROLE;

    public PrinterACLEntry() {
    }

    public PrinterACLEntry(String aclString){
       this();
       parseACL(aclString);
    }

    private void parseACL(String aclString) {
        try {
            String[] tokens = aclString.split("#", 4);
            if(tokens != null && tokens.length >= 4) {
                setType(PrinterACLType.valueOf(tokens[0].toUpperCase()));
                setGuid(tokens[1]);
                setDisplayName(tokens[2]);
                setRole(tokens[3]);
            }
        } catch(Exception ex){
            throw new IllegalArgumentException("Could not parse ACL string. Invalid ACL:" + aclString);
        }
    }

    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;
        try {
            if(object != null && object instanceof PrinterACLEntry) {
                PrinterACLEntry aclObj = (PrinterACLEntry)object;
                if(this.getGuid().equals(aclObj.getGuid()) && this.getDisplayName().equals(aclObj.getDisplayName()) && this.getRole().equals(aclObj.getRole())) {
                    isEqual = true;
                }
            }
        } catch (Exception ex) {
            isEqual = false;
        }
        return isEqual;
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();

        sb.append( this.getType());
        sb.append("#");

        sb.append( this.getGuid());
        sb.append("#");

        sb.append( this.getDisplayName());
        sb.append("#");

        sb.append( this.getRole());

        return sb.toString();
    }

    public PrinterACLType getType() {
        return type;
    }

    public void setType(PrinterACLType type) {
        this.type = type;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        if(StringUtils.isNotEmpty(guid)){
            this.guid = guid;
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        if(StringUtils.isNotEmpty(displayName)){
            this.displayName = displayName;
        }
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        if(StringUtils.isNotEmpty(role)){
            this.role = role;
        }
    }
}
