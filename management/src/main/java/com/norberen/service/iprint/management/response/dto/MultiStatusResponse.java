/*
 * Gathers several per-item results into one response. It recomputes the overall status string and
 * HTTP status after each added item.
 */
package com.norberen.service.iprint.management.response.dto;

import java.util.ArrayList;

import org.springframework.http.HttpStatus;

public class MultiStatusResponse extends OperationResponse {
    ArrayList<OperationResponse> successResponses = new ArrayList<>();
    ArrayList<ErrorResponse> errorResponses = new ArrayList<>();

    public ArrayList<OperationResponse> getSuccessResponses() {
        return successResponses;
    }

    public ArrayList<ErrorResponse> getErrorResponses() {
        return errorResponses;
    }

    public MultiStatusResponse() {
        setHttpStatus(HttpStatus.MULTI_STATUS);
    }

    /**
     * Example: one success then one error gives "partial" with 207, and successes alone give
     * "success" with 200. Errors alone give "failure" and keep the 207 set in the constructor. A
     * Response of neither subtype is not stored, but it still triggers the recount.
     */
    public void addResponse(Response response) {
        if (response instanceof OperationResponse) {
            successResponses.add((OperationResponse) response);
        } else if (response instanceof ErrorResponse) {
            errorResponses.add((ErrorResponse) response);
        }
        if (!successResponses.isEmpty() && !errorResponses.isEmpty()) {
            setStatus("partial");
            setHttpStatus(HttpStatus.MULTI_STATUS);
        } else if (!successResponses.isEmpty()) {
            setStatus("success");
            setHttpStatus(HttpStatus.OK);
        } else {
            setStatus("failure");
        }
    }
}
