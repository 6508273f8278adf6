/*
 * Reports the state of an evaluation license: days left, expiry and enabled flags, a type string
 * and whether the user accepted expiry.
 */
package com.norberen.service.iprint.management.request.dto;

public class EvaluationLicense {

	/**
	 * Primitive fields default to 0 and false, so a fresh instance reads as zero days left, not
	 * expired, not enabled and not accepted, with a null type.
	 */
	long remainingDays;
	boolean evaluationExpired;
	boolean evaluationEnabled;
	String licenseType;
	boolean userAcceptedExpiry;
	
	public long getRemainingDays() {
		return remainingDays;
	}
	public void setRemainingDays(long remainingDays) {
		this.remainingDays = remainingDays;
	}
	public boolean isEvaluationExpired() {
		return evaluationExpired;
	}
	public void setEvaluationExpired(boolean evaluationExpired) {
		this.evaluationExpired = evaluationExpired;
	}
	public boolean isEvaluationEnabled() {
		return evaluationEnabled;
	}
	public void setEvaluationEnabled(boolean evaluationEnabled) {
		this.evaluationEnabled = evaluationEnabled;
	}
	public String getLicenseType() {
		return licenseType;
	}
	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}
	public boolean isUserAcceptedExpiry() {
		return userAcceptedExpiry;
	}
	public void setUserAcceptedExpiry(boolean userAcceptedExpiry) {
		this.userAcceptedExpiry = userAcceptedExpiry;
	}
	
	
	
	
	
}
