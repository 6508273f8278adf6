package com.norberen.service.iprint.management.response.dto;

import java.util.List;

/**
 * A print banner: its name, where it prints (Top, Middle, Bottom) and the fields it shows.
 */
public class Banner {
    private String name;
    private String location;
    private List<PrinterBannerField> options;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public List<PrinterBannerField> getOptions() {
        return options;
    }

    public void setOptions(List<PrinterBannerField> options) {
        this.options = options;
    }
}
