/*
 * Reports whether the product license is active by fetching an evaluation license record from a
 * license REST endpoint on localhost. getLicenseExpiry performs the GET and returns the decoded
 * body. getLicenseInfo reads the license type and expiry flag from that record and turns any
 * failure into an OperationException whose ErrorResponse carries "license-info".
 */
package com.norberen.service.iprint.management.admin.services;

import com.norberen.service.iprint.management.admin.common.ErrorResponseBuilder;
import com.norberen.service.iprint.management.admin.common.RestClientHelper;
import com.norberen.service.iprint.management.admin.exception.LicensingRestException;
import com.norberen.service.iprint.management.admin.exception.OperationException;
import com.norberen.service.iprint.management.request.dto.EvaluationLicense;
import com.norberen.service.iprint.management.response.dto.ErrorResponse;
import com.norberen.service.iprint.management.response.dto.LicenseInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

/**
 * Get information about the license
 * 
 */
@Service("licenseService")
public class LicenseService {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * The host is fixed to localhost, unlike AadService, which takes its host from the proxy
     * configuration.
     */
    private final String LICENSE_URL = "https://localhost/iprint/license";

    public LicenseInfo getLicenseInfo() throws Exception {
        logger.debug("LicenseService::getLicenseInfo(): - invoked");

        try {
            LicenseInfo licenseInfo = new LicenseInfo();

            // A null body leads to a NullPointerException on the next check, which the generic
            // catch turns into an OperationException.
            EvaluationLicense evalLicense = getLicenseExpiry();
            
            // The license counts as active unless the type is exactly "TRIAL" and the evaluation
            // has expired. So an expired TRIAL gives false, an unexpired TRIAL gives true, and any
            // other type gives true whatever the expiry. The comparison is case-sensitive.
            boolean isLicenseActive = true;

            if (evalLicense.getLicenseType().equals("TRIAL")) {
                if(evalLicense.isEvaluationExpired()){
                    isLicenseActive = false;
                }
            }

            licenseInfo.setLicenseActive(isLicenseActive);
            licenseInfo.setStatus("success");
            licenseInfo.setOperation("license-info");

            logger.debug("LicenseService::getLicenseInfo(): - done");
            // The status and operation fields are set here so the client receives the same
            // envelope shape as other operations.
            return (LicenseInfo) licenseInfo;
        } catch (LicensingRestException e) {
            // Both catches build the same ErrorResponse; this one differs only in its log text.
            logger.error("LicenseService::getLicenseInfo() - LicenseingRestException: {}", String.valueOf(e));

			ErrorResponse errorResponse = 
				ErrorResponseBuilder.create().setOperation("license-info").build(e);
			throw new OperationException(errorResponse);
        } catch (Exception e) {
            logger.error("LicenseService::getLicenseInfo() - Exception: {}", String.valueOf(e));

			ErrorResponse errorResponse = 
				ErrorResponseBuilder.create().setOperation("license-info").build(e);
			throw new OperationException(errorResponse);
        }
    }

    public EvaluationLicense getLicenseExpiry() throws Exception {
        logger.debug("LicenseService::getLicenseExpiry - invoked");

        try {
            RestClient restClient = RestClientHelper.getRestClient();
            ResponseEntity<EvaluationLicense> result = restClient
                .get()
                .uri(LICENSE_URL + "/license/expiry")
                .headers(headers -> headers.set("Content-Type", "application/json;charset=utf-8"))
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .toEntity(EvaluationLicense.class);
    
            // The JSON body is mapped straight to EvaluationLicense, and it can be null when the
            // endpoint returns no body.
            EvaluationLicense resultLicenseExpiry = result.getBody();
            logger.debug("LicenseService::getLicenseExpiry - done");
            return resultLicenseExpiry;

        } catch (LicensingRestException e) {
			logger.error("LicenseService::getLicenseExpiry() - LicensingRestException: {}", String.valueOf(e));
            // Rethrown unchanged, and getLicenseInfo turns it into an OperationException.
            throw e;
        } catch (Exception e) {
			logger.error("LicenseService::getLicenseExpiry() - Exception: {}", String.valueOf(e));
            throw e;
        }
    }

}
