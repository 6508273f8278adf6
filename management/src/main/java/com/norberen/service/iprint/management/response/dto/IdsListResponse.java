/*
 * Response subclass that carries an ArrayList of IdsDetails entries, stored and returned by
 * reference.
 */
package com.norberen.service.iprint.management.response.dto;

import java.util.ArrayList;

public class IdsListResponse extends Response {
    private ArrayList<IdsDetails> idsList;

    public ArrayList<IdsDetails> getIdsList() {
        return idsList;
    }

    public void setIdsList(ArrayList<IdsDetails> idsList) {
        this.idsList = idsList;
    }
}
