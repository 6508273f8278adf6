/*
 * Contract for turning a numeric error code into a string error ID.
 */
package com.norberen.service.iprint.management.admin.common;

public interface ErrorMapper {
    String getErrorId(int errorCode);
}
