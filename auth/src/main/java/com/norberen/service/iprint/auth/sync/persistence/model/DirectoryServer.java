package com.norberen.service.iprint.auth.sync.persistence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.persistence.Id;
import javax.persistence.Version;

/**
 * A source directory that sync reads users and groups from and that users sign in against. id is
 * the server's own id (a UUID); rId and version are persistence fields hidden from JSON. The
 * password is taken from JSON but never stored: only its encrypted form is, and that never goes
 * out as JSON.
 */
@SuppressWarnings("serial")
public class DirectoryServer implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@JsonIgnore
	private String rId;

	@Version
	@JsonIgnore
	private Long version;

	private String id;
	private String host;
	private int port;
	private boolean secure;
	private String username;
	private transient String password;
	@JsonIgnore
	private byte[] encryptedPassword;
	/**
	 * The attribute holding the account name users sign in with, e.g. cn or sAMAccountName.
	 */
	private String usernameAttribute;
	/**
	 * The attribute holding the object's GUID, e.g. GUID (eDirectory) or objectGUID (AD).
	 */
	private String guidAttribute;
	private String alias;
	/**
	 * "ed" for eDirectory, "ad" for Active Directory.
	 */
	private String directoryType;
	/**
	 * Source attribute name to repository attribute name, added to the default user mapping.
	 */
	private Map<String, String> attributeMap;
	private List<String> cardIdAttributes;
	private List<DirectoryContext> userContexts;
	private List<DirectoryContext> groupContexts;

	public DirectoryServer() {
	}

	/**
	 * ldap://host:port, or ldaps:// for a secure server.
	 */
	public String getUrl() {
		return (secure ? "ldaps" : "ldap") + "://" + host + ":" + port;
	}

	public String getrId() {
		return rId;
	}

	public void setrId(String rId) {
		this.rId = rId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean getSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public byte[] getEncryptedPassword() {
		return encryptedPassword;
	}

	public void setEncryptedPassword(byte[] encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}

	public String getUsernameAttribute() {
		return usernameAttribute;
	}

	public void setUsernameAttribute(String usernameAttribute) {
		this.usernameAttribute = usernameAttribute;
	}

	public String getGuidAttribute() {
		return guidAttribute;
	}

	public void setGuidAttribute(String guidAttribute) {
		this.guidAttribute = guidAttribute;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDirectoryType() {
		return directoryType;
	}

	public void setDirectoryType(String directoryType) {
		this.directoryType = directoryType;
	}

	public Map<String, String> getAttributeMap() {
		return attributeMap;
	}

	public void setAttributeMap(Map<String, String> attributeMap) {
		this.attributeMap = attributeMap;
	}

	public List<String> getCardIdAttributes() {
		return cardIdAttributes;
	}

	public void setCardIdAttributes(List<String> cardIdAttributes) {
		this.cardIdAttributes = cardIdAttributes;
	}

	public List<DirectoryContext> getUserContexts() {
		return userContexts;
	}

	public void setUserContexts(List<DirectoryContext> userContexts) {
		this.userContexts = userContexts;
	}

	public List<DirectoryContext> getGroupContexts() {
		return groupContexts;
	}

	public void setGroupContexts(List<DirectoryContext> groupContexts) {
		this.groupContexts = groupContexts;
	}
}
