/*
 * Checked exception for a certificate judged invalid; its four constructors only pass an optional
 * message and cause up to Exception and add no state of their own.
 */
package com.norberen.service.iprint.common.exceptions;

public class InvalidCertificateException extends Exception {

    private static final long serialVersionUID = 8592386899172031274L;

    public InvalidCertificateException() {
    }

    public InvalidCertificateException(String arg0) {
        super(arg0);
    }

    public InvalidCertificateException(Throwable arg0) {
        super(arg0);
    }

    public InvalidCertificateException(String arg0, Throwable arg1) {
        super(arg0, arg1);
    }

}
