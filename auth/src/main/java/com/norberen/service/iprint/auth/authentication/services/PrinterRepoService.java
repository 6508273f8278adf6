/*
 * Contract for reading and changing a printer's ACL entries by printer URI. Reads come with or
 * without a principal and credentials. Add, remove and update take the printer's access record
 * plus the principal and credentials used to make the change.
 */
package com.norberen.service.iprint.auth.authentication.services;

import com.norberen.service.iprint.auth.authentication.repo.PrinterAccess;
import com.norberen.service.iprint.auth.common.exceptions.AuthenticationException;

public interface PrinterRepoService {
	
	public PrinterAccess getPrinterACLs(String printerUri) throws AuthenticationException;
	
	public PrinterAccess getPrinterACLs(String printerUri, String principal, String credentials)
			throws AuthenticationException;
	
	public PrinterAccess addPrinterACLs(PrinterAccess printerAccess, String principal,  String credentials) throws AuthenticationException;

	public PrinterAccess removePrinterACLs(PrinterAccess printerAccess, String principal,  String credentials) throws AuthenticationException;

	public PrinterAccess updatePrinterACLs(PrinterAccess printerAccess, String principal,  String credentials) throws AuthenticationException;

}
