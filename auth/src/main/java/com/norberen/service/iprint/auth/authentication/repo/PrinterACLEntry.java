/*
 * Models one printer access-control entry that round-trips through a '#'-separated string. The
 * string constructor parses type, guid, display name, role and an optional object type, and
 * toString writes them back in the same order. The setters for guid, display name and role ignore
 * null or empty values, so a blank token keeps the earlier value; role starts at the printer-user
 * default. Equality looks only at guid and role, and Jackson leaves null fields out when
 * serialising.
 */
package com.norberen.service.iprint.auth.authentication.repo;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.commons.lang3.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PrinterACLEntry {

	private static final String PRINTER_USER_ROLE = "iPrintPrinterUserRole";

	enum PrinterACLType {
		AZURE, NONE
	};

	private PrinterACLType type;
	private String objectType;
	private String guid;
	private String displayName;
	/**
	 * Preset so that an entry built with no arguments, or parsed with an empty role token, still
	 * has the printer-user role.
	 */
	private String role = PRINTER_USER_ROLE;

	public PrinterACLEntry() {

	}
	
	public PrinterACLEntry(String aclString) {
		this();
		parseACL(aclString);;
	}
	
	private void parseACL(String aclString) {
		try {
			// The limit of 5 keeps any later '#' inside the object type, e.g.
			// "azure#g1#Name#r#a#b" gives objectType "a#b".
			String[] tokens = aclString.split("#", 5);
			// With fewer than four tokens the fields stay unset and no error is raised.
			if (tokens != null && tokens.length >= 4) {
				// Upper-casing lets "azure" match AZURE; an unknown type makes valueOf throw.
				this.setType(PrinterACLType.valueOf(tokens[0].toUpperCase()));
				this.setGuid(tokens[1]);
				this.setDisplayName(tokens[2]);
				this.setRole(tokens[3]);
				
				if (tokens.length > 4) {
					this.setObjectType(tokens[4]);
				}
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException(
					"Could not parse ACL string. Invalid ACL:" + aclString);
		}	
	}

	public boolean equals(Object object) {
		boolean isEqual = false;
		try {
			if (object != null && object instanceof PrinterACLEntry) {
				PrinterACLEntry aclObj = (PrinterACLEntry) object;
				// Type and display name are ignored; a null guid or role on this entry throws
				// inside the try and so yields false.
				isEqual = (this.getGuid().equals(aclObj.getGuid())
						&& this.getRole().equals(aclObj.getRole()));
			}
		} catch (Exception ex) {
			isEqual = false;
		}
		return isEqual;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Field order matches parseACL, and the enum name printed here, such as AZURE, parses back
		// through upper-casing.
		sb.append(getType());
		sb.append("#");
		sb.append(getGuid());
		sb.append("#");
		sb.append(getDisplayName());
		sb.append("#");
		sb.append(getRole());
		if (this.getObjectType() != null) {
			sb.append("#");
			sb.append(getObjectType());
		}
		return sb.toString();
	}
	
	public PrinterACLType getType() {
		return type;
	}

	public void setType(PrinterACLType type) {
		this.type = type;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		if (StringUtils.isNotEmpty(guid)) {
			this.guid = guid;
		}
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		if (StringUtils.isNotEmpty(displayName)) {
			this.displayName = displayName;
		}
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		if (StringUtils.isNotEmpty(role)) {
			this.role = role;
		}
	}

}
