package com.norberen.service.iprint.management.admin.ipp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.novell.service.iPrint.shared.JobInfo;

/**
 * Override com.novell.service.iPrint.shared.JobInfo to change 'int id' field name to 'jobId'.
 */
public class JobInfoEx extends JobInfo {

	@JsonProperty("jobId")
	private int id;
	
	/**
	 * Class constructor.
	 * @param jobInfo iPrint job info object.
	 */
	public JobInfoEx(JobInfo jobInfo) {
		// All fields are copied into the parent through its constructor.
		super(jobInfo.getCopies(), 
				jobInfo.getCreateTime(), 
				jobInfo.getId(), 
				jobInfo.getSize(), 
				jobInfo.getStatus(), 
				jobInfo.getName(), 
				jobInfo.getOwner());
	}
	
	/**
	 * Returns the job id held by the parent class.
	 * 
	 * @return - instance job id.
	 */
	@Override
	public int getId() {
		// This returns the parent's value, not the field declared in this class.
		return super.getId();
	}

	public JobInfoEx(int jobId) {
		// Only the job id is set.
		super(jobId);
	}
}
