/*
 * Extends Response with a single job, a list of jobs and a job status code.
 */
package com.norberen.service.iprint.management.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.novell.service.iPrint.shared.JobInfo;

import java.util.ArrayList;

/**
 * Jackson omits whichever of this class's fields stay null, so one response can carry just a job
 * or just a list. jobStatus is boxed so it too can be left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PrintJobResponse extends Response {
    private JobInfo jobInfo;

    private ArrayList<JobInfo> jobList;

    private Integer jobStatus;

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public ArrayList<JobInfo> getJobList() {
        return jobList;
    }

    public void setJobList(ArrayList<JobInfo> jobList) {
        this.jobList = jobList;
    }

    public Integer getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(Integer jobStatus) {
        this.jobStatus = jobStatus;
    }
}
