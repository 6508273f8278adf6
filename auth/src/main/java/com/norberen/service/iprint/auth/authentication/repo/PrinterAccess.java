/*
 * Holds a printer's URI and DN with its ACL entries. The entry list starts empty and is only ever
 * appended to: the constructor and setPrinterACLs both add to it rather than replace it.
 */
package com.norberen.service.iprint.auth.authentication.repo;

import java.util.ArrayList;
import java.util.List;

public class PrinterAccess {

	private String printerUri;
	private String printerDN;
	private List<PrinterACLEntry> printerACLs = new ArrayList<>();
	
	public PrinterAccess(){
		
	}
	
	public PrinterAccess(String printerUri, List<PrinterACLEntry> printerACLs){
		this.printerUri = printerUri;
		this.setPrinterACLs(printerACLs);
	}

	public String getPrinterUri() {
		return printerUri;
	}

	public void setPrinterUri(String printerUri) {
		this.printerUri = printerUri;
	}

	public String getPrinterDN() {
		return printerDN;
	}

	public void setPrinterDN(String printerDN) {
		this.printerDN = printerDN;
	}

	public List<PrinterACLEntry> getPrinterACLs() {
		// Returns the internal list itself, so changes made by callers change this object.
		return printerACLs;
	}

	/**
	 * Calling this twice keeps both sets of entries, and a null list throws NullPointerException
	 * in the loop.
	 */
	public void setPrinterACLs(List<PrinterACLEntry> printerACLs) {
		this.addACLEntries(printerACLs);
	}

	public void addACLEntries(List<PrinterACLEntry> printerACLs) {
		for(PrinterACLEntry aclEntry : printerACLs){
			addACLEntry(aclEntry);
		}
	}
		
	public void addACLEntry(PrinterACLEntry printerACLEntry) {
		printerACLs.add(printerACLEntry);
	}

}
