/*
 * Generic request body that carries one list of items of type T.
 */
package com.norberen.service.iprint.management.request.dto;

import java.util.List;

public class ListRequest<T> {
	private List<T> list;

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}
}
