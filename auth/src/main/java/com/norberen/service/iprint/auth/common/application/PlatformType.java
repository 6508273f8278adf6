/*
 * Names the deployment platform, each constant paired with the lowercase string used in the
 * platform configuration file.
 */
package com.norberen.service.iprint.auth.common.application;

public enum PlatformType {

	OES				("oes"),
	APPLIANCE		("appliance"),
	NONE			("none");

	private String value;

	/**
	 * Matching is exact and case-sensitive, so "OES" throws IllegalArgumentException, and null
	 * throws NullPointerException.
	 */
	public static PlatformType getValueOf(String enumValue) {

		if (enumValue == null) {
			throw new NullPointerException("enumValue is null");
		}

		for (PlatformType pt : PlatformType.values()) {
			if (pt.value.equals(enumValue)) {
				return pt;
			}
		}
		throw new IllegalArgumentException("No enum constant " + enumValue);
	}

	PlatformType(String value){
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
