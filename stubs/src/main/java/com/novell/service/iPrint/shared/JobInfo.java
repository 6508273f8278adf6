/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.shared;

/**
 * A print job of a printer. status is the IPP job state (3 pending ... 9 completed).
 */
public class JobInfo {
	private int copies;
	private long createTime;
	private int id;
	private int size;
	private int status;
	private String name;
	private String owner;

	private JobInfo() {
	}

	public JobInfo(int id) {
		this.id = id;
	}

	public JobInfo(int copies, long createTime, int id, int size, int status, String name, String owner) {
		this.copies = copies;
		this.createTime = createTime;
		this.id = id;
		this.size = size;
		this.status = status;
		this.name = name;
		this.owner = owner;
	}

	public int getCopies() {
		return copies;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getId() {
		return id;
	}

	public int getSize() {
		return size;
	}

	public int getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public String getOwner() {
		return owner;
	}
}
