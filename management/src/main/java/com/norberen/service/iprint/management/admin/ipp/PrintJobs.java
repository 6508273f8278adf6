package com.norberen.service.iprint.management.admin.ipp;

import com.novell.service.iPrint.ipp.IPPException;
import com.novell.service.iPrint.ipp.IPPJob;
import com.novell.service.iPrint.iprntman.Job;
import com.novell.service.iPrint.shared.iPrintException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Print Jobs object and associated methods.
 * 
 */
public class PrintJobs extends Job {

	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 *  Get the PrintJobs object
	 * @param printername - Printer name
	 * @param hostname - The name or address of the server
	 * @param ldapUser - The requesting user
	 * @exception iPrintException General iPrint exception.
	 */
	public PrintJobs(String printername, String hostname, String ldapUser) throws iPrintException
	{
		super(printername, hostname, ldapUser);
		
	}

	/**
	 * Promotes the given job in the printer's queue.
	 * @param jobID Id of the job to promote.
	 * @exception iPrintException  General iPrint exception.
	 */
	public void promote(int jobID) throws iPrintException {
		
		try {
			// Each call replaces the inherited ippJob field, so it holds the last job promoted.
			ippJob = new IPPJob(jobID, ippPrinter);
			logger.debug("PrintJobs::ippJob.promoteJob(): - invoked.");
			ippJob.promoteJob();
			logger.debug("PrintJobs::ippJob.promoteJob(): - done.");

		} catch (IPPException e) {
			logger.error("PrintJobs::ippJob.promoteJob() - IPPException Object not found", e);
			// An error whose message contains "0x500" is reported as iPrintException code 1030.
			// Any other error, including one with a null message, is wrapped unchanged.
			if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("0x500")) {
				throw new iPrintException(1030);
			} else {
				throw new iPrintException(e);
			}
		}
	}
}
