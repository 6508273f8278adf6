package com.norberen.service.iprint.management.request.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

/**
 * Every constraint here belongs to CreateDtoGroup, so validating with the default group checks
 * none of them. Creation must validate with that group explicitly.
 */
public class PrinterParameter {

	private PrinterType printerType;
	/**
	 * Checked only when CreateDtoGroup is validated, and a null name then fails both checks.
	 */
	@NotNull(groups = CreateDtoGroup.class)
	@NotEmpty(groups = CreateDtoGroup.class)
	private String newPrinterName;
	@NotNull(groups = CreateDtoGroup.class)
	@NotEmpty(groups = CreateDtoGroup.class)
	private String container;
	private String psmFQDN;

	@NotNull(groups = CreateDtoGroup.class)
	@NotEmpty(groups = CreateDtoGroup.class)
	private String printerHostAddress;
	private String location;
	private String description;
	/**
	 * For creation only the presence of an identifier is required. lprPrinterName and
	 * rawPortNumber carry no constraints whichever constant is chosen.
	 */
	@NotNull(groups = CreateDtoGroup.class)
	private NetworkIdentifier networkIdentifier;
	private String lprPrinterName;
	/**
	 * Kept as a String with no range or format check.
	 */
	private String rawPortNumber;

	private String banner;
	/**
	 * Boolean wrappers keep null distinct from false. Unboxing one that is null throws
	 * NullPointerException.
	 */
	private Boolean directEnabled;
	private Boolean auditEnabled;
	private Boolean secureEnabled;
	private Boolean autoDriverUpdateEnabled;
	private Boolean lprInputEnabled;
	private Boolean userHoldEnabled;
	private Boolean operatorHoldEnabled;
	private List<String> tags;
	/**
	 * Maps and lists are stored as given, and the getters return the same instance, so callers
	 * share it.
	 */
	private Map<String, String> drivers;
	private Map<String, String> driverProfiles;
	private Boolean lprFilterFlag;
	private List<String> listLprIPRange;
	private String gwLoadString;
	public	Boolean getUserHoldEnabled() {
		return userHoldEnabled;
	}

	public void setUserHoldEnabled(Boolean userHoldEnabled) {
		this.userHoldEnabled = userHoldEnabled;
	}

	public Boolean getOperatorHoldEnabled() {
		return operatorHoldEnabled;
	}

	public void setOperatorHoldEnabled(Boolean operatorHoldEnabled) {
		this.operatorHoldEnabled = operatorHoldEnabled;
	}

	public Boolean getLprInputEnabled() {
		return lprInputEnabled;
	}

	public void setLprInputEnabled(Boolean lprInputEnabled) {
		this.lprInputEnabled = lprInputEnabled;
	}

	/**
	 * When converted with valueOf, input must match a constant name exactly, so "physical" does
	 * not match Physical.
	 */
	public enum PrinterType {
		Physical, Walkup;
	}

	/**
	 * Has no members. It serves as the validation group key for the creation constraints above.
	 */
	public interface CreateDtoGroup {

	}

	public enum NetworkIdentifier {
		LPR, RAW
	}

	public String getBanner() {
		return banner;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

	/**
	 * @return the directEnabled
	 */
	public Boolean getDirectEnabled() {
		return directEnabled;
	}

	/**
	 * @param directEnabled the directEnabled to set
	 */
	public void setDirectEnabled(Boolean directEnabled) {
		this.directEnabled = directEnabled;
	}

	/**
	 * @return the auditEnabled
	 */
	public Boolean getAuditEnabled() {
		return auditEnabled;
	}

	/**
	 * @param auditEnabled the auditEnabled to set
	 */
	public void setAuditEnabled(Boolean auditEnabled) {
		this.auditEnabled = auditEnabled;
	}

	/**
	 * @return the secureEnabled
	 */
	public Boolean getSecureEnabled() {
		return secureEnabled;
	}

	/**
	 * @param securedEnabled the secureEnabled to set
	 */
	public void setSecureEnabled(Boolean securedEnabled) {
		this.secureEnabled = securedEnabled;
	}

	/**
	 * @return the autoDriverUpdateEnabled
	 */
	public Boolean getAutoDriverUpdateEnabled() {
		return autoDriverUpdateEnabled;
	}

	/**
	 * @param autoDriverUpdateEnabled the autoDriverUpdateEnabled to set
	 */
	public void setAutoDriverUpdateEnabled(Boolean autoDriverUpdateEnabled) {
		this.autoDriverUpdateEnabled = autoDriverUpdateEnabled;
	}

	/**
	 * @return the printerType
	 */
	public PrinterType getPrinterType() {
		return printerType;
	}

	/**
	 * @param printerType the printerType to set
	 */
	public void setPrinterType(PrinterType printerType) {
		this.printerType = printerType;
	}

	/**
	 * @return the lprPrinterName
	 */
	public String getLprPrinterName() {
		return lprPrinterName;
	}

	/**
	 * @param lprPrinterName the lprPrinterName to set
	 */
	public void setLprPrinterName(String lprPrinterName) {
		this.lprPrinterName = lprPrinterName;
	}

	/**
	 * @return the networkIdentifier
	 */
	public NetworkIdentifier getNetworkIdentifier() {
		return networkIdentifier;
	}

	/**
	 * @param networkIdentifier the networkIdentifier to set
	 */
	public void setNetworkIdentifier(NetworkIdentifier networkIdentifier) {
		this.networkIdentifier = networkIdentifier;
	}

	/**
	 * @return the newPrinterName
	 */
	public String getNewPrinterName() {
		return newPrinterName;
	}

	/**
	 * @param queueName the newPrinterName to set
	 */
	public void setNewPrinterName(String queueName) {
		this.newPrinterName = queueName;
	}

	/**
	 * @return the container
	 */
	public String getContainer() {
		return container;
	}

	/**
	 * @param container the container to set
	 */
	public void setContainer(String container) {
		this.container = container;
	}

	/**
	 * @return the psmFQDN
	 */
	public String getPsmFQDN() {
		return psmFQDN;
	}

	/**
	 * @param psmFQDN the psmFQDN to set
	 */
	public void setPsmFQDN(String psmFQDN) {
		this.psmFQDN = psmFQDN;
	}

	/**
	 * @return the printerHostAddress
	 */
	public String getPrinterHostAddress() {
		return printerHostAddress;
	}

	/**
	 * @param printerHostAddress the printerHostAddress to set
	 */
	public void setPrinterHostAddress(String printerHostAddress) {
		this.printerHostAddress = printerHostAddress;
	}

	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the rawPortNumber
	 */
	public String getRawPortNumber() {
		return rawPortNumber;
	}

	/**
	 * @param rawPortNumber the rawPortNumber to set
	 */
	public void setRawPortNumber(String rawPortNumber) {
		this.rawPortNumber = rawPortNumber;
	}

	/**
	 * @return the tags
	 */
	public List<String> getTags() {
		return tags;
	}

	/**
	 * @param tags the tags to set
	 */
	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	/**
	 * @return the drivers
	 */
	public Map<String, String> getDrivers() {
		return drivers;
	}

	/**
	 * @param drivers the drivers to set
	 */
	public void setDrivers(Map<String, String> drivers) {
		this.drivers = drivers;
	}

	/**
	 * @return the driverProfiles
	 */
	public Map<String, String> getDriverProfiles() {
		return driverProfiles;
	}

	/**
	 * @param driverProfiles the driverProfiles to set
	 */
	public void setDriverProfiles(Map<String, String> driverProfiles) {
		this.driverProfiles = driverProfiles;
	}

	/**
	 * Returns the wrapper, so a caller unboxing it gets a NullPointerException when the flag is
	 * unset.
	 */
	public Boolean isLprFilterFlag() {
		return lprFilterFlag;
	}

	public void setLprFilterFlag(Boolean lprFilterFlag) {
		this.lprFilterFlag = lprFilterFlag;
	}

	public List<String> getListLprIPRange() {
		return listLprIPRange;
	}

	/**
	 * @return the gwLoadString
	 */
	public String getGwLoadString() {
		return gwLoadString;
	}

	/**
	 * @param gwLoadString the gwLoadString to set
	 */
	public void setGwLoadString(String gwLoadString) {
		this.gwLoadString = gwLoadString;
	}

	public void setListLprIPRange(List<String> listLprIPRange) {
		this.listLprIPRange = listLprIPRange;
	}
}
