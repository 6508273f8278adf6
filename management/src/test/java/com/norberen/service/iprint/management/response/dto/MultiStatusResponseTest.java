/*
 * Adds outcomes to a MultiStatusResponse one at a time and checks the summary after each:
 * successes alone give success and 200, one error turns it to partial and 207, and errors alone
 * give failure and still 207. Each error entry keeps its own mapping from the iPrint code.
 */
package com.norberen.service.iprint.management.response.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norberen.service.iprint.management.admin.common.ErrorResponseBuilder;
import com.novell.service.iPrint.shared.iPrintException;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

/**
 * The status of a response for several objects follows the outcomes added to it.
 */
class MultiStatusResponseTest {

	private static ErrorResponse error(int code) {
		// Operation and resource are fixed, so the entries differ only by code.
		return ErrorResponseBuilder.create().setOperation("stop-printer").setResource("P9").build(new iPrintException(code));
	}

	@Test
	void successesOnlyAreOkAndAMixIsPartial() {
		MultiStatusResponse response = new MultiStatusResponse();
		response.addResponse(OperationResponseBuilder.success("stop-printer", "P1"));
		assertEquals("success", response.getStatus());
		assertEquals(HttpStatus.OK, response.getHttpStatus());
		response.addResponse(error(1030));
		assertEquals("partial", response.getStatus());
		assertEquals(HttpStatus.MULTI_STATUS, response.getHttpStatus());
	}

	@Test
	void errorsOnlyAreAFailureWithEachErrorMapped() {
		MultiStatusResponse response = new MultiStatusResponse();
		response.addResponse(error(1030));
		response.addResponse(error(1088));
		assertEquals("failure", response.getStatus());
		assertEquals(HttpStatus.MULTI_STATUS, response.getHttpStatus());
		// Code 1030 maps to the error id @@object-does-not-exist, and 1088 to a per-entry 409.
		assertEquals("@@object-does-not-exist", response.getErrorResponses().get(0).getError().getErrorID());
		assertEquals(HttpStatus.CONFLICT, response.getErrorResponses().get(1).getHttpStatus());
	}
}
