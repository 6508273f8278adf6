/*
 * Checked exception that carries an optional message and cause; each constructor passes its
 * arguments to the matching Exception constructor, and the no-argument one sets neither.
 */
package com.norberen.service.iprint.management.admin.exception;

public class LicensingRestException extends Exception {
    private static final long serialVersionUID = 1L;

    public LicensingRestException() {

    }

    public LicensingRestException(String message) {
        super(message);
    }

    public LicensingRestException(Throwable cause) {

        super(cause);
    }

    public LicensingRestException(String message, Throwable cause) {

        super(message, cause);
    }
}
