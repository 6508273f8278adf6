/*
 * Converts a Boolean to a Yes/No label, and an app credential to a credential.
 */
package com.norberen.service.iprint.management.admin.common;

import com.norberen.service.iprint.common.config.AppCredential;
import com.novell.service.iPrint.infrastructure.credStore.Credential;

public class ValueConverter {
	
	/**
	 * value must be non-null, because it is unboxed for the test.
	 */
	public String convertToYesNo(Boolean value) {
		return value ? "Yes" : "No";
	}
	
	public static Credential convertAppCredentialToCredential(AppCredential appCredential) {
		// The hostname is passed as both the first and the last constructor argument.
		return new Credential(appCredential.getHostname(), appCredential.getUsername(), appCredential.getPassword(), appCredential.getHostname());
	}
}
