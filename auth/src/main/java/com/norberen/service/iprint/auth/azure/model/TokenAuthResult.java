/*
 * A plain mutable holder: every field is written and read only through its own setter and getter,
 * with no checks or conversions.
 */
package com.norberen.service.iprint.auth.azure.model;

import java.util.Date;

/**
 * The user that a validated Azure AD token names, and when the token expires (expiresOn in seconds
 * since the epoch).
 */
public class TokenAuthResult {

	private String accountId;
	private String tenantId;
	private String username;
	private String displayName;
	/**
	 * expiresOn and expiresOnDate are stored separately, and neither setter updates the other, so
	 * a caller filling one must fill the other to keep them in step; if never set, expiresOn reads
	 * 0 and expiresOnDate reads null.
	 */
	private long expiresOn;
	private Date expiresOnDate;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public long getExpiresOn() {
		return expiresOn;
	}

	public void setExpiresOn(long expiresOn) {
		this.expiresOn = expiresOn;
	}

	public Date getExpiresOnDate() {
		return expiresOnDate;
	}

	public void setExpiresOnDate(Date expiresOnDate) {
		this.expiresOnDate = expiresOnDate;
	}
}
