/*
 * Carries a banner name, a location and up to twelve option fields for creation, with the limits
 * enforced only by Bean Validation.
 */
package com.norberen.service.iprint.management.request.dto;

import com.norberen.service.iprint.management.response.dto.PrinterBannerField;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

public class CreateBannerRequest {

	/**
	 * NotBlank also rejects a name of only whitespace, such as three spaces, which NotNull and
	 * NotEmpty alone would let through.
	 */
	@NotNull
	@NotEmpty
	@NotBlank
	private String name;
	@NotNull
	@NotEmpty
	private String location;

	/**
	 * A null list passes Size; a list of 13 entries fails it.
	 */
	@Size(max = 12)
	private List<PrinterBannerField> options;

	@NotNull
	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public List<PrinterBannerField> getOptions() {
		return options;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLocation(String position) {
		this.location = position;
	}

	public void setOptions(List<PrinterBannerField> options) {
		this.options = options;
	}

}
