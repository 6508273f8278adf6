/*
 * Extends Response with a list of PrinterRedirect entries. The list is stored and returned by
 * reference and stays null until setRedirectPAList is called.
 */
package com.norberen.service.iprint.management.response.dto;

import com.novell.service.iPrint.shared.PrinterRedirect;

import java.util.ArrayList;

public class ListPARedirectResponse extends Response {
    private ArrayList<PrinterRedirect> redirectPAList;

    public ArrayList<PrinterRedirect> getRedirectPAList() {
        return redirectPAList;
    }

    public void setRedirectPAList(ArrayList<PrinterRedirect> redirectPAList) {
        this.redirectPAList = redirectPAList;
    }
}
