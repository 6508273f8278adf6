/*
 * Response subclass that adds one string naming the deleted resource.
 */
package com.norberen.service.iprint.management.response.dto;

public class DeleteResponse extends Response {
    private String deletedResource;

    public String getDeletedResource() {
        return deletedResource;
    }

    public void setDeletedResource(String deletedResource) {
        this.deletedResource = deletedResource;
    }
}
