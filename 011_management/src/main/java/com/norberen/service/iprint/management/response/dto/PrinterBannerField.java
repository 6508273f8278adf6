package com.norberen.service.iprint.management.response.dto;

/**
 * There is no no-argument constructor. Both values are kept as strings, so fontSize is never
 * parsed or checked.
 */
public class PrinterBannerField {

    private String option;
    private String fontSize;

    public PrinterBannerField(String option, String fontSize) {
        this.option = option;
        this.fontSize = fontSize;
    }

    public String getOption() {
        return option;
    }

    public String getFontSize() {
        return fontSize;
    }

    public void setOption(String label) {
        this.option = label;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }
}
