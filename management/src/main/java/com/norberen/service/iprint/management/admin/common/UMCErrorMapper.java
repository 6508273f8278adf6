/*
 * Looks up UMC error IDs for numeric error codes in a fixed table. The table is static, filled
 * once when the class loads and shared by every instance.
 */
package com.norberen.service.iprint.management.admin.common;

import java.util.HashMap;
import java.util.Map;

public class UMCErrorMapper implements ErrorMapper {

	private static final Map<Integer, String> errorCodeMap = new HashMap<>();
	
	static {
        errorCodeMap.put(10485777, "@@object-already-exists");
        errorCodeMap.put(1088, "@@ipp-object-already-exists");
        errorCodeMap.put(1030, "@@object-does-not-exist");
        errorCodeMap.put(42991616, "@@ldapCertException-in-connecting-to-edir");
        errorCodeMap.put(42991620, "@@invalid-FQDN-syntax");
        errorCodeMap.put(10485762, "@@ids-does-not-exist");
        errorCodeMap.put(33554435, "@@object-in-use");
        errorCodeMap.put(33554438, "@@invalid-OSType-input");
        errorCodeMap.put(10485763, "@@psm-does-not-exist");
        errorCodeMap.put(10485779, "@@cannot-communicate-to-edir");
        errorCodeMap.put(33554433, "@@psm-already-running");
        errorCodeMap.put(12582914, "@@invalid-PA-redirect");
    }
	
	public UMCErrorMapper() {
		
	}
	
	/**
	 * Returns null for a code that is not in the table, such as 14680067 or 65546, and the builder
	 * stores that null as the error ID.
	 */
	@Override
	public String getErrorId(int errorCode) {
		return errorCodeMap.get(Integer.valueOf(errorCode));
	}

}
