/*
 * Abstract base for the OAuth and Basic services, implementing the AuthService contract.
 */
package com.norberen.service.iprint.auth.authentication.services.impl;

import com.norberen.service.iprint.auth.authentication.services.AuthService;

public abstract class UserAuthService implements AuthService {
	protected Object getPrinterACL(String pritnerUri) {
		return null;
	}
}
