/*
 * Generic Response that carries a list of T.
 */
package com.norberen.service.iprint.management.response.dto;

import java.util.List;

public class ListResponse<T> extends Response {
    private List<T> list;

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    /**
     * Returns a ResponseBuilder whose factory is the no-argument ListResponse constructor.
     */
    public static <T> ResponseBuilder<ListResponse<T>> builder() {
        return ResponseBuilder.create(ListResponse<T>::new);
    }
}
