/*
 * Response subclass that carries an ArrayList of PSMDetailsDto entries, stored and returned as the
 * same reference.
 */
package com.norberen.service.iprint.management.response.dto;

import java.util.ArrayList;

public class PSMListRespDto extends Response {
    private ArrayList<PSMDetailsDto> psmList;

    public ArrayList<PSMDetailsDto> getPsmList() {
        return psmList;
    }

    public void setPsmList(ArrayList<PSMDetailsDto> psmList) {
        this.psmList = psmList;
    }
}
