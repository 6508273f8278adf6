/*
 * Spring service that runs print-job operations on one printer of the server named in the caller's
 * credentials. Every method stores the credentials in the shared CredentialStore before it builds
 * a Job or PrintJobs handle for that printer and server. listJobs merges the current jobs with
 * completed ones and can filter and paginate the result. The four bulk methods (pause, resume,
 * promote, delete) act on each requested job id, collect one result per id in a
 * MultiStatusResponse and then ask PrinterStoreService to refresh. getJobInfo and getJobStatus
 * return a ResponseEntity whose body is either the result or an error built by the injected
 * ErrorResponseBuilder.
 */
package com.norberen.service.iprint.management.admin.services;

import com.norberen.service.iprint.management.admin.common.ErrorResponseBuilder;
import com.norberen.service.iprint.management.admin.common.PaginationHelper;
import com.norberen.service.iprint.management.admin.common.PredicateBuilder;
import com.norberen.service.iprint.management.admin.exception.OperationException;
import com.norberen.service.iprint.management.admin.ipp.JobInfoEx;
import com.norberen.service.iprint.management.admin.ipp.PrintJobs;
import com.norberen.service.iprint.management.request.dto.AdvancedFilterRequest;
import com.norberen.service.iprint.management.request.dto.PrintJobRequest;
import com.norberen.service.iprint.management.response.dto.ErrorResponse;
import com.norberen.service.iprint.management.response.dto.ListResponse;
import com.norberen.service.iprint.management.response.dto.MultiStatusResponse;
import com.norberen.service.iprint.management.response.dto.OperationResponse;
import com.norberen.service.iprint.management.response.dto.OperationResponseBuilder;
import com.norberen.service.iprint.management.response.dto.PrintJobResponse;
import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;
import com.novell.service.iPrint.iprntman.Job;
import com.novell.service.iPrint.shared.JobInfo;
import com.novell.service.iPrint.shared.iPrintException;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service("printJobService")
public class PrintJobService {

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Only getJobInfo and getJobStatus use this injected instance; the other methods build errors
     * through the static ErrorResponseBuilder.create().
     */
    @Autowired
    private ErrorResponseBuilder errorResponseBuilder;

	/**
	 * Notified after each of the four bulk job operations, so the printer store reloads the
	 * changed job state.
	 */
	@Autowired
	private PrinterStoreService printerStoreService;

    /**
     * Returns every job unless a filter request is given, in which case only the matching jobs on
     * the requested page are returned; any failure is rethrown as an OperationException.
     */
    public ListResponse<JobInfoEx> listJobs(Credential creds, String printerName, AdvancedFilterRequest advancedFilterRequest)
            throws Exception{
        try{
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            Job job = new Job(printerName, creds.getServerName(), creds.getServerName());
        
            // From this listing only jobs with status 9 are kept; they are merged below into the
            // plain listing from job.list().
            JobInfo[] jobInfos_all = job.list(true);
            // 9 is the completed job state
            List<JobInfoEx> jobList_completed = Arrays.stream(jobInfos_all)
                    .filter(j -> (j.getStatus() == 9))
                    .map(JobInfoEx::new).toList();
        
            JobInfo[] jobInfos = job.list();
            // Collected into a separate list because jobList_completed comes from Stream.toList,
            // which is unmodifiable and cannot take addAll.
            List<JobInfoEx> jobList = Arrays.stream(jobInfos).map(JobInfoEx::new).collect(Collectors.toList());
        
            // Completed jobs are appended, so they come after the jobs from the plain listing in
            // both the full and the paginated result.
            jobList.addAll(jobList_completed);
            ListResponse<JobInfoEx> response = ListResponse.<JobInfoEx>builder().success("list-jobs").build();

            // With no filter request, the whole merged list is returned and no pagination is
            // applied.
            if(advancedFilterRequest == null){
                response.setList(jobList);
            } else{
                //Build predicate based on the advanceFilterRequest
                Predicate<JobInfoEx> predicate = PredicateBuilder.create().
                        buildJobPredicate(advancedFilterRequest.getAdvancedFiltersInfo().getFilters());
    
                //Apply the filter based on the request filters
                List<JobInfoEx> filteredList = jobList.stream().filter(predicate).collect(Collectors.toList());
                
                //Paginate
                List<JobInfoEx> paginatedList = PaginationHelper.paginate(filteredList, advancedFilterRequest);
                // Filtering runs before pagination, so pages are cut from the matching jobs only;
                // for example, 30 matches with a page size of 10 make three pages.
                response.setList(paginatedList);
            }
            
            return response;
        } catch (Exception ex) {
            // Any failure in the method, including storing the credentials or building the Job,
            // becomes one error tagged "list-jobs", and no partial list is returned.
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("list-jobs")
                    .build(ex);

            throw new OperationException(errorResponse);
        }
    }
    
    /**
     * Pauses each job id in the request on the named printer and reports a separate success or
     * error for each id.
     */
    public MultiStatusResponse pauseJob(Credential creds, PrintJobRequest jobRequest) throws OperationException {
        try {
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            Job job = new Job(jobRequest.getPrinterName(), creds.getServerName(), creds.getServerName());

            MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
            multiStatusResponse.setOperation("pause-job");
            multiStatusResponse.setResource(jobRequest.getPrinterName());
            
            // Each id gets exactly one entry: for ids [3, 7] where pausing 7 throws, the response
            // holds a success for 3 and an error for 7.
            for(int id : jobRequest.getJobIds()) {
                JobInfoEx jobInfo = new JobInfoEx(id);
                // The inner try keeps one failing id from stopping the loop or failing the whole
                // request.
                try {
                    job.pause(id);
                    OperationResponse response = OperationResponseBuilder.success("pause-job", jobInfo);
                    multiStatusResponse.addResponse(response);
                } catch (Exception ex) {
                    ErrorResponse response = ErrorResponseBuilder.create()
                                .setOperation("pause-job")
                                .setResource(jobInfo)
                                .build(ex);
                    multiStatusResponse.addResponse(response);
                }
            }
			// Runs after the loop whether or not any id succeeded, so the store is refreshed even
			// when every pause failed.
			printerStoreService.notifyStoreRefresh();
            return multiStatusResponse;
        }catch (Exception ex) {
            // Reached only for failures outside the per-id try, such as storing the credentials,
            // building the Job or reading the id list; the whole request then fails with the
            // printer name as the resource.
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                        .setOperation("pause-job")
                        .setResource(jobRequest.getPrinterName())
                        .build(ex);
            throw new OperationException(errorResponse);
        }
    }

    /**
     * Same flow as pauseJob, with job.resume and the "resume-job" label; a failure for one id is
     * reported and the loop goes on.
     */
    public MultiStatusResponse resumeJob(Credential creds, PrintJobRequest jobRequest) throws OperationException {
        try {
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            Job job = new Job(jobRequest.getPrinterName(), creds.getServerName(), creds.getServerName());

            MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
            multiStatusResponse.setOperation("resume-job");
            multiStatusResponse.setResource(jobRequest.getPrinterName());
            
            for(int id : jobRequest.getJobIds()) {
                JobInfoEx jobInfo = new JobInfoEx(id);
                try {
                    job.resume(id);
                    OperationResponse response = OperationResponseBuilder.success("resume-job", jobInfo);
                    multiStatusResponse.addResponse(response);
                } catch (Exception ex) {
                    ErrorResponse response = ErrorResponseBuilder.create()
                                .setOperation("resume-job")
                                .setResource(jobInfo)
                                .build(ex);
                    multiStatusResponse.addResponse(response);
                }
            }
			printerStoreService.notifyStoreRefresh();
            return multiStatusResponse;
        }catch (Exception ex) {
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                        .setOperation("resume-job")
                        .setResource(jobRequest.getPrinterName())
                        .build(ex);
            throw new OperationException(errorResponse);
        }
    }

    /**
     * Same flow as pauseJob, but it acts through a PrintJobs handle instead of a Job and calls
     * promote for each id.
     */
    public MultiStatusResponse promoteJob(Credential creds, PrintJobRequest jobRequest) throws OperationException {
        try {
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            PrintJobs job = new PrintJobs(jobRequest.getPrinterName(), creds.getServerName(), creds.getServerName());

            MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
            multiStatusResponse.setOperation("promote-job");
            multiStatusResponse.setResource(jobRequest.getPrinterName());
            
            for(int id : jobRequest.getJobIds()) {
                JobInfoEx jobInfo = new JobInfoEx(id);
                try {
                    // Only this call is inside the per-id try, so a PrintJobs construction failure
                    // above fails the whole request.
                    job.promote(id);
                    OperationResponse response = OperationResponseBuilder.success("promote-job", jobInfo);
                    multiStatusResponse.addResponse(response);
                } catch (Exception ex) {
                    ErrorResponse response = ErrorResponseBuilder.create()
                                .setOperation("promote-job")
                                .setResource(jobInfo)
                                .build(ex);
                    multiStatusResponse.addResponse(response);
                }
            }
			printerStoreService.notifyStoreRefresh();
			
            return multiStatusResponse;
        }catch (Exception ex) {
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                        .setOperation("promote-job")
                        .setResource(jobRequest.getPrinterName())
                        .build(ex);
            throw new OperationException(errorResponse);
        }
    }

    /**
     * Same flow as pauseJob with job.delete; an id is reported as a success as soon as delete
     * returns without throwing.
     */
    public MultiStatusResponse deleteJob(Credential creds, PrintJobRequest jobRequest) throws OperationException {
        try {
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            Job job = new Job(jobRequest.getPrinterName(), creds.getServerName(), creds.getServerName());

            MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
            multiStatusResponse.setOperation("delete-job");
            multiStatusResponse.setResource(jobRequest.getPrinterName());
            
            for(int id : jobRequest.getJobIds()) {
                JobInfoEx jobInfo = new JobInfoEx(id);
                try {
                    job.delete(id);
                    OperationResponse response = OperationResponseBuilder.success("delete-job", jobInfo);
                    multiStatusResponse.addResponse(response);
                } catch (Exception ex) {
                    ErrorResponse response = ErrorResponseBuilder.create()
                                .setOperation("delete-job")
                                .setResource(jobInfo)
                                .build(ex);
                    multiStatusResponse.addResponse(response);
                }
            }
			printerStoreService.notifyStoreRefresh();
            return multiStatusResponse;
        }catch (Exception ex) {
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                        .setOperation("delete-job")
                        .setResource(jobRequest.getPrinterName())
                        .build(ex);
            throw new OperationException(errorResponse);
        }
    }

    /**
     * Returns a 200 response holding the job's JobInfo; on failure it returns the mapped error
     * body with its own HTTP status, and it rethrows only when no error body can be built.
     */
    public ResponseEntity<Object> getJobInfo(Credential creds, String printerName, int jobId)
            throws Exception{

        try{
                CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
                Job job = new Job(printerName, creds.getServerName(), creds.getServerName());

                JobInfo jobInfo = null;
                PrintJobResponse printJobResponse = new PrintJobResponse();
                printJobResponse.setStatus("success");
                printJobResponse.setOperation("info-job");
                jobInfo = job.info(jobId);
                // A missing job is turned into iPrintException(1030), so it goes through the same
                // error mapping as a failure from the server.
                if (null == jobInfo) {
                    throw new iPrintException(1030);
                }
                printJobResponse.setJobInfo(jobInfo);
                return new ResponseEntity<Object>(printJobResponse, HttpStatus.OK);

        } catch(Exception ex) {
            // The builder maps the exception to an ErrorResponse that carries the HTTP status used
            // for the reply.
            ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse
                        (ErrorResponseBuilder.AppID.UMC, "info-job",  ex);

            if(null != errRespDto) {
                return new ResponseEntity<Object>(errRespDto, errRespDto.getHttpStatus());
            }
            // If the builder gives no error body, the original exception reaches the caller
            // unchanged.
            throw ex;
        }
    }

    /**
     * Same flow as getJobInfo, but the body carries the integer job status and the operation is
     * "status-job".
     */
    public ResponseEntity<Object> getJobStatus(Credential creds, String printerName, int jobId)
            throws Exception{

        try{
                CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
                Job job = new Job(printerName, creds.getServerName(), creds.getServerName());

                Integer jobStatus = null;
                PrintJobResponse jobStatusResponse = new PrintJobResponse();
                jobStatusResponse.setStatus("success");
                jobStatusResponse.setOperation("status-job");
                jobStatus = job.status(jobId);
                // A null status is raised as iPrintException(1030), so it is reported the same way
                // as in getJobInfo.
                if (null == jobStatus) {
                    throw new iPrintException(1030);
                }
                jobStatusResponse.setJobStatus(jobStatus);
                return new ResponseEntity<Object>(jobStatusResponse, HttpStatus.OK);

        } catch(Exception ex) {
            ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse
                        (ErrorResponseBuilder.AppID.UMC, "status-job", ex);
            if(null != errRespDto) {
                return new ResponseEntity<Object>(errRespDto, errRespDto.getHttpStatus());
            }
            throw ex;
        }
    }
}
