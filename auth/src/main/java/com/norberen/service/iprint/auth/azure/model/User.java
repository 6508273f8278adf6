/*
 * Adds the Graph userPrincipalName and mail fields to the id and displayName inherited from
 * DirectoryObject; both are plain unchecked properties.
 */
package com.norberen.service.iprint.auth.azure.model;

/**
 * A Microsoft Graph user.
 */
public class User extends DirectoryObject {

	private String userPrincipalName;
	private String mail;

	public String getUserPrincipalName() {
		return userPrincipalName;
	}

	public void setUserPrincipalName(String userPrincipalName) {
		this.userPrincipalName = userPrincipalName;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}
}
