/*
 * Wraps a PrinterAgentInfoExt for JSON output. It adds per-OS maps of driver and profile names,
 * plus a manufacturer name derived in the constructor. The constructor copies the source through
 * the superclass and maps each platform key through Misc.repoToPlatformMap. It then takes the
 * first word of the make-and-model string as the manufacturer. The is-prefixed getters expose the
 * superclass flag methods under bean names, while make-and-model is hidden.
 */
package com.norberen.service.iprint.management.response.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.novell.service.iPrint.iprntman.Misc;
import com.novell.service.iPrint.iprntman.PrinterAgentInfoExt;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PrinterInfo extends PrinterAgentInfoExt {

    /**
     * LinkedHashMap keeps drivers in the order the source platform map yields them. driverProfiles
     * uses HashMap, so its order is not fixed.
     */
    private Map<String, String> drivers = new LinkedHashMap<>();
    private Map<String, String> driverProfiles = new HashMap<>();
    private String printerManufacturer;

    public Map<String, String> getDrivers() {
        return drivers;
    }

    public void setDrivers(Map<String, String> drivers) {
        this.drivers = drivers;
    }

    public Map<String, String> getDriverProfiles() {
        return driverProfiles;
    }

    public void setDriverProfiles(Map<String, String> driverProfiles) {
        this.driverProfiles = driverProfiles;
    }

    public String getPrinterManufacturer() {
        return printerManufacturer;
    }

    public void setPrinterManufacturer(String printerManufacturer) {
        this.printerManufacturer = printerManufacturer;
    }

    /**
     * Hide getPrinterMakeAndModel of the super class from JSON output
     */
    @Override
    @JsonIgnore
    public String getPrinterMakeAndModel() {
        return super.getPrinterMakeAndModel();
    }

    public boolean isLprEnabled() {
        return super.lprEnabled();
    }

    public boolean isDirectPrinterEnabled() {
        return super.directPrintEnabled();
    }

    public boolean isAuditingEnabled() {
        return super.auditingEnabled();
    }

    public boolean isAutoDriverUpdateEnabled() {
        return super.autoDriverUpdateEnabled();
    }

    public PrinterInfo(PrinterAgentInfoExt paInfo) {
        super(paInfo);
        paInfo.getPlatformDriverMap()
                .forEach((platform, driverResourceId) -> {
                    // A platform whose mapped name is null or empty is skipped. If two platforms
                    // map to the same OS name, the later one's driver name overwrites the earlier
                    // one; the profile loop below behaves the same way.
                    String driverOs = (String) Misc.repoToPlatformMap.get(platform);
                    if (StringUtils.isNotEmpty(driverOs)) {
                        drivers.put(driverOs, driverResourceId.getDriverName());
                    }
                });

        paInfo.getPlatformProfileMap()
                .forEach((platform, profileResourceId) -> {
                    String driverOs = (String) Misc.repoToPlatformMap.get(platform);
                    if (StringUtils.isNotEmpty(driverOs)) {
                        driverProfiles.put(driverOs, profileResourceId.getProfileName());
                    }
                });

        final String printerMakeAndModel = getPrinterMakeAndModel();
        if (!StringUtils.isEmpty(printerMakeAndModel)) {
            String[] info = printerMakeAndModel.split(" ");
            // Example: "Brand Model 100" splits into three words, giving manufacturer "Brand". A
            // single word equal to the printer model gives no manufacturer, since it names only
            // the model.
            if (info.length > 1 ||
                    (info.length == 1 && !info[0].equals(getPrinterModel()))) {
                printerManufacturer = info[0];
            }
        }
    }
}
