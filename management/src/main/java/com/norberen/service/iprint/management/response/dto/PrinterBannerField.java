package com.norberen.service.iprint.management.response.dto;

/**
 * Both values are kept as strings, so fontSize is never parsed or checked.
 */
public class PrinterBannerField {

    private String option;
    private String fontSize;

    /**
     * Lets binders create the field empty and fill it through the setters, as a banner request does.
     */
    public PrinterBannerField() {
    }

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
