package com.norberen.service.iprint.auth.azure.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A Microsoft Graph directory object. Graph names the kind of each object of a mixed list
 * (directoryObjects/getByIds) in "@odata.type"; lists of one kind carry no type, and HttpClientHelper
 * then reads each entry as the type asked for.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@odata.type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = User.class, name = "#microsoft.graph.user"),
		@JsonSubTypes.Type(value = Group.class, name = "#microsoft.graph.group") })
public class DirectoryObject {

	private String id;
	private String displayName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
