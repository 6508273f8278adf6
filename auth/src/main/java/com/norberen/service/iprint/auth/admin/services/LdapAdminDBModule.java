/*
 * Stores admin and service-user records through two repositories, encrypting each password with
 * AES before saving. Both create methods work as upserts: a missing id gets a random UUID, and a
 * matching stored record has its id and rId copied so that the save replaces it. A service user
 * with no matching id reuses the ids of the latest stored one.
 */
package com.norberen.service.iprint.auth.admin.services;

import com.norberen.service.iprint.auth.admin.persistence.LdapAdminUserRepository;
import com.norberen.service.iprint.auth.admin.persistence.ServiceUserRepository;
import com.norberen.service.iprint.auth.admin.persistence.model.LdapAdminUser;
import com.norberen.service.iprint.auth.admin.persistence.model.ServiceUser;
import com.norberen.service.iprint.auth.common.util.CryptoUtils;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ldapAdminDBModule")
public class LdapAdminDBModule {
	
	protected static final Logger log =  LoggerFactory.getLogger(LdapAdminDBModule.class);	
	
	@Autowired
	LdapAdminUserRepository ldapAdminUserRepository;
	
	@Autowired
	ServiceUserRepository serviceUserRepository;
	
	public LdapAdminDBModule() {	
	}
	
	/**
	 * A null id gets a new UUID and no lookup; a given id is looked up and, if found, its rId and
	 * id are reused. A null local password, or any repository error, is logged and rethrown as a
	 * RuntimeException.
	 */
	public LdapAdminUser createLdapAdmin(LdapAdminUser newAdminUser) {
		try {
			LdapAdminUser existingUser = null;
			if(newAdminUser.getId() == null) {
				newAdminUser.setId(UUID.randomUUID().toString());
			}else {
				existingUser = ldapAdminUserRepository.findById(newAdminUser.getId());	
			}
			if(existingUser != null) {
				// reuse the stored record's identifiers so the existing entry is updated
				newAdminUser.setrId(existingUser.getrId());
				newAdminUser.setId(existingUser.getId());
			}
			
			newAdminUser.setEncryptedLocalPassword(CryptoUtils.encryptAES(newAdminUser.getLocalPassword().getBytes()));
			LdapAdminUser adminUser = ldapAdminUserRepository.saveAndGet(newAdminUser);
			// Only the encrypted form stays on the returned record.
			adminUser.setLocalPassword(null);
			return adminUser;
		}catch(Exception e) {
			log.error(e.getMessage());
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Forcing the id makes createLdapAdmin look up and replace the record with that id.
	 */
	public LdapAdminUser updateLdapAdminUser(LdapAdminUser ldapAdminUser, String id){
		ldapAdminUser.setId(id);
		return createLdapAdmin(ldapAdminUser);
		
	}
	public LdapAdminUser getLdapAdminUser(String id) {
		return  ldapAdminUserRepository.findById(id);
	}
	
	/**
	 * The record is read before the delete so the caller gets back its data.
	 */
	public LdapAdminUser deleteLdapAdminUser(String id) {
		LdapAdminUser adminUser = ldapAdminUserRepository.findById(id);
		ldapAdminUserRepository.delete(adminUser);
		return adminUser;
	}
	
	public void deleteAllLdapAdminUsers() {
		ldapAdminUserRepository.deleteAll();
	}
	
	public  List<LdapAdminUser> getAdminUsersList(){
		return ldapAdminUserRepository.findAll();
	}
	
	/**
	 * Even an empty id falls back to findLatest, so the stored id wins over the generated one; for
	 * example, an empty id with latest id X saves under X and X's rId.
	 */
	public ServiceUser createServiceUser(ServiceUser newServiceUser) {
		try {
			ServiceUser serviceUser_current = null;
			if(StringUtils.isEmpty(newServiceUser.getId())) {
				newServiceUser.setId(UUID.randomUUID().toString());
			}else {
				serviceUser_current = serviceUserRepository.findById(newServiceUser.getId());	
			}
			if(serviceUser_current == null) {
				// fall back to the latest stored service user
				serviceUser_current = serviceUserRepository.findLatest();
			}
			
			if(serviceUser_current != null) {
				// reuse the stored record's identifiers so the existing entry is updated
				newServiceUser.setrId(serviceUser_current.getrId());
				newServiceUser.setId(serviceUser_current.getId());
			}
			
			newServiceUser.setEncryptedPassword(CryptoUtils.encryptAES(newServiceUser.getPassword().getBytes()));
			return serviceUserRepository.saveAndGet(newServiceUser);
		}catch(Exception ex) {
			log.error(ex.getMessage());
			throw new RuntimeException(ex);
		}
	}
	
	public ServiceUser getServiceUser() {
		return serviceUserRepository.findLatest();
	}
	
	/**
	 * Any decryption failure is wrapped in a RuntimeException. new String uses the default
	 * charset, the same one getBytes used when the password was encrypted.
	 */
	public static String getDecryptedPassword(byte[] encryptedPassword) {
		byte[] passwd = null;
		try {
			passwd = CryptoUtils.decryptAES(encryptedPassword);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return new String(passwd);
	}

}
