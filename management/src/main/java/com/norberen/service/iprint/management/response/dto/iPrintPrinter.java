/*
 * Carries one printer's settings and status as a JSON data object mapped by Jackson: null fields
 * are left out when written, and unknown JSON properties are skipped when read. Most properties
 * are wrapper-typed fields with a plain getter and setter, so an unset value stays null and drops
 * out of the output. colorSupported and the two hold flags are primitives, so they default to
 * false and are always written. The one derived value is userHoldEnabled: setUserHold stores the
 * hold string and turns it into the flag, and because the userHold getter is write-only, JSON
 * input carries the string while output carries only the flag.
 */
package com.norberen.service.iprint.management.response.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;

/**
 * Used to represent an iPrint Printer supported by the Management Service.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class iPrintPrinter {
    private String name;             // Name of the printer.
    private String uri;              // URI of the printer.
    private String driverId;         // Id of the driver.
    private String location;
    private String description;
    private String state;
    private Boolean secure;
    private Boolean mDnsEnabled;
    private Boolean mobileEnabled;
    private Boolean walkupEnabled;
    private Boolean emailEnabled;
    private String  ipAddress;
    private String  printerAirPrintPageUrl;
    private String primaryPrinter;
    private String  geoLocation;
    /**
     * Keyed string pairs with no shape enforced here; the setter stores the caller's map and the
     * getter returns that same map, so edits through either side are shared.
     */
    private Map<String, String> mapDrivers;
    private Boolean airPrintCapable;
    private Boolean directPrinter;

    private Boolean enableWebUpload;
    private Boolean showToPublic;
    private Boolean jobsAccepting;
    private String model;
    /**
     * Primitive, so it defaults to false and, unlike the wrapper fields, is never null and is
     * always written despite the NON_NULL rule.
     */
    private boolean colorSupported;
    /**
     * A set, so a repeated tag is kept once; like mapDrivers it is stored and returned as the same
     * instance.
     */
    private Set<String> tags;

    private String banner;

    private Boolean auditEnabled;

    private Boolean lprEnabled;

    private Boolean autoDriverUpdateEnabled;

    // separate boolean flags for the user and operator hold settings
    private boolean userHoldEnabled;
    /**
     * No string value feeds this flag; it changes only through setOperatorHoldEnabled, unlike the
     * user flag.
     */
    private boolean operatorHoldEnabled;

    /**
     * Raw hold value whose setter also derives userHoldEnabled; it is read from JSON but never
     * written back.
     */
    private String userHold;

    /**
     * No-argument constructor that Jackson uses to create the object before applying setters
     * during deserialization.
     */
    public iPrintPrinter() {}

    /**
     * Fills only name and state; every other wrapper field stays null and is omitted from JSON
     * output, while the primitives stay false.
     */
    public iPrintPrinter(String name, String state) {
        this.name = name;
        this.state = state;
    }

    public boolean isColorSupported() {
        return colorSupported;
    }

    public void setColorSupported(boolean colorSupported) {
        this.colorSupported = colorSupported;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Reads the same field as getEnableWebUpload, so both accessors always agree.
     */
    public Boolean isEnableWebUpload() {
        return enableWebUpload;
    }

    public void setEnableWebUpload(Boolean enableWebUpload) {
        this.enableWebUpload = enableWebUpload;
    }

    /**
     * Names the JSON property showToPublic explicitly for this is-prefixed getter, the only reader
     * of the field.
     */
    @JsonProperty("showToPublic")
    public Boolean isShowToPublic() {
        return showToPublic;
    }

    public void setShowToPublic(Boolean showToPublic) {
        this.showToPublic = showToPublic;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Boolean getJobsAccepting() {
        return jobsAccepting;
    }

    public void setJobsAccepting(Boolean jobsAccepting) {
        this.jobsAccepting = jobsAccepting;
    }

    /**
     * Reads the same field as isAirPrintCapable.
     */
    public Boolean getAirPrintCapable() {
        return airPrintCapable;
    }

    public Boolean getEnableWebUpload() {
        return enableWebUpload;
    }

    public Boolean getAuditEnabled() {
        return auditEnabled;
    }

    public void setAuditEnabled(Boolean auditEnabled) {
        this.auditEnabled = auditEnabled;
    }

    public Boolean getLprEnabled() {
        return lprEnabled;
    }

    public void setLprEnabled(Boolean lprEnabled) {
        this.lprEnabled = lprEnabled;
    }

    public Boolean getAutoDriverUpdateEnabled() {
        return autoDriverUpdateEnabled;
    }

    public void setAutoDriverUpdateEnabled(Boolean autoDriverUpdateEnabled) {
        this.autoDriverUpdateEnabled = autoDriverUpdateEnabled;
    }

    public Boolean getSecure() {
        return secure;
    }

    public void setSecure(Boolean secure) {
        this.secure = secure;
    }

    public Boolean getmDnsEnabled() {
        return mDnsEnabled;
    }

    public void setmDnsEnabled(Boolean mDnsEnabled) {
        this.mDnsEnabled = mDnsEnabled;
    }

    public Boolean getMobileEnabled() {
        return mobileEnabled;
    }

    public void setMobileEnabled(Boolean mobileEnabled) {
        this.mobileEnabled = mobileEnabled;
    }

    public String getGeoLocation() {
        return geoLocation;
    }

    public void setGeoLocation(String geoLocation) {
        this.geoLocation = geoLocation;
    }

    public Boolean getWalkupEnabled() {
        return walkupEnabled;
    }

    public void setWalkupEnabled(Boolean walkupEnabled) {
        this.walkupEnabled = walkupEnabled;
    }

    public Boolean getEmailEnabled() {
        return emailEnabled;
    }

    public void setEmailEnabled(Boolean emailEnabled) {
        this.emailEnabled = emailEnabled;
    }

    public Map<String, String> getMapDrivers() {
        return mapDrivers;
    }

    public void setMapDrivers(Map<String, String> mapDrivers) {
        this.mapDrivers = mapDrivers;
    }

    public String getPrimaryPrinter() {
        return primaryPrinter;
    }

    public void setPrimaryPrinter(String primaryPrinter) {
        this.primaryPrinter = primaryPrinter;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getPrinterAirPrintPageUrl() {
        return printerAirPrintPageUrl;
    }

    public void setPrinterAirPrintPageUrl(String printerAirPrintPageUrl) {
        this.printerAirPrintPageUrl = printerAirPrintPageUrl;
    }

    public Boolean getDirectPrinter() {
        return directPrinter;
    }

    public void setDirectPrinter(Boolean directPrinter) {
        this.directPrinter = directPrinter;
    }

    public Boolean isAirPrintCapable() {
        return airPrintCapable;
    }

    public void setAirPrintCapable(Boolean airPrintCapable) {
        this.airPrintCapable = airPrintCapable;
    }

    public Set<String> getTags() {
        return tags;
    }
    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    /**
     * WRITE_ONLY lets JSON input set userHold through setUserHold but keeps the getter out of
     * output, so serialized printers expose only userHoldEnabled.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String getUserHold() {
        return userHold;
    }

    /**
     * Stores the raw value and then derives userHoldEnabled from it; a null argument clears
     * userHold but leaves the flag at its previous value.
     */
    public void setUserHold(String userHold) {
        this.userHold = userHold;

        // derive the user hold flag from the hold value
        if (userHold != null) {
            // Only the exact, case-sensitive value indefinite turns the hold on; for example
            // Indefinite yields false.
            if (userHold.equals("indefinite")) {
                setUserHoldEnabled(true);
            }
            else if (userHold.equals("no-hold")) {
                setUserHoldEnabled(false);
            } else {
                // Any other non-null string also turns the flag off, so the flag is true only
                // after indefinite.
                setUserHoldEnabled(false);
            }
        }
    }

    // getters and setters for boolean variables
    public boolean isUserHoldEnabled() {
        return userHoldEnabled;
    }

    /**
     * Writes the flag directly; a call after setUserHold replaces the derived value, and the
     * stored userHold string is not updated to match.
     */
    public void setUserHoldEnabled(boolean userHoldEnabled) {
        this.userHoldEnabled = userHoldEnabled;
    }

    /**
     * Reports only what setOperatorHoldEnabled last stored, false by default.
     */
    public boolean isOperatorHoldEnabled() {
        return operatorHoldEnabled;
    }

    public void setOperatorHoldEnabled(boolean operatorHoldEnabled) {
        this.operatorHoldEnabled = operatorHoldEnabled;
    }
}
