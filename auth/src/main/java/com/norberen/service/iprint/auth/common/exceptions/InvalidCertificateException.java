/*
 * Checked exception with the four standard constructors, taking nothing, a message, a cause, or a
 * message with a cause, each passed straight to Exception.
 */
package com.norberen.service.iprint.auth.common.exceptions;

public class InvalidCertificateException extends Exception
{
	private static final long serialVersionUID = 8592386899172031274L;
	public InvalidCertificateException()
     {
     }
     
     public InvalidCertificateException(String msg)
     {
    	 super(msg);
     }
     
     public InvalidCertificateException(Throwable t)
     {
    	 super(t);
     }
     
     public InvalidCertificateException(String msg,Throwable t)
     {
    	super(msg,t);
     }     
}
