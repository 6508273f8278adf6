/*
 * Imports a file-based directory and sync-schedule configuration into the JPA repositories once at
 * startup, then removes the source files. migrateData runs after injection and acts only when
 * directory sync is enabled. It first calls loadDirectoryConfiguration, which calls
 * loadCredentials to fill the shared credes map from the binary credentials file and then builds
 * one DirectoryServer per JSON item, attaching password bytes by server id. loadSyncSchedule then
 * stores a single schedule. Each step throws on failure, so the three files are deleted only after
 * both imports finish, and any error is logged and swallowed so startup goes on.
 */
package com.norberen.service.iprint.auth.sync.persistence.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norberen.service.iprint.auth.common.config.AppConfigs;
import com.norberen.service.iprint.auth.common.util.Utils;
import com.norberen.service.iprint.auth.sync.config.LdapSyncConfig;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryContext;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryServer;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectorySyncDays;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectorySyncSchedule;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectorySyncScheduleInterval;
import com.norberen.service.iprint.auth.sync.persistence.repository.DirectoryServerRepository;
import com.norberen.service.iprint.auth.sync.persistence.repository.DirectorySyncScheduleRepository;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MigrateConfiguration {

	protected static final Logger log = LoggerFactory.getLogger(MigrateConfiguration.class);

	/**
	 * The three paths are plain string concatenations onto the configured directory, so no
	 * separator is added here.
	 */
	static final String directoryConfigFile = AppConfigs.CONF_DIR_PATH + "directory.json";
	static final String scheduleConfigFile = AppConfigs.CONF_DIR_PATH + "schedule.json";
	static final String credentialsConfigFile = AppConfigs.CONF_DIR_PATH + "credentials.dump";

	@Autowired
	LdapSyncConfig ldapSyncConfig;

	@Autowired
	DirectorySyncScheduleRepository directorySyncScheduleRepository;

	@Autowired
	DirectoryServerRepository directoryServerRepository;

	/**
	 * Maps server id to password bytes. loadCredentials fills it and loadDirectoryConfiguration
	 * reads it, so loadCredentials must run first; a repeated id keeps the last pair read.
	 */
	Map<String, byte[]> credes = new HashMap<String, byte[]>();

	/**
	 * Runs once after the fields are injected. A missing file makes the first read throw, which
	 * skips every delete, so the files stay in place for the next start.
	 */
	@PostConstruct
	public void migrateData() {
		if (ldapSyncConfig.isSyncEnabled()) {
			try {
				loadDirectoryConfiguration();
				loadSyncSchedule();
				File configFile = new File(directoryConfigFile);
				// delete returns false instead of throwing, so a file that stays behind only
				// produces a warning and the remaining deletes still run.
				if (!configFile.delete()) {
					log.warn("Unable to delete file: " + directoryConfigFile);
				}
				File scheduleFile = new File(scheduleConfigFile);
				if (!scheduleFile.delete()) {
					log.warn("Unable to delete file: " + scheduleConfigFile);
				}
				File credentialFile = new File(credentialsConfigFile);
				if (!credentialFile.delete()) {
					log.warn("Unable to delete file: " + credentialsConfigFile);
				}
			} catch (Exception ex) {
				// Logged at debug only. A missing or malformed file, a bad url or a failed save
				// ends the migration quietly, and servers flushed before the failure stay stored.
				log.debug("migrateData(): Could not load configuration. " + ex.getMessage());
			}
		}
	}

	/**
	 * Reads the schedule object and writes one DirectorySyncSchedule. path never returns null, so
	 * absent keys give defaults: enabled is false, when is an empty string, and minute and hour
	 * are 0.
	 */
	private void loadSyncSchedule() throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode base = objectMapper.readTree(Files.readAllBytes(Paths.get(scheduleConfigFile)));
		JsonNode schedule = base.path("schedule");

		DirectorySyncSchedule syncSchedule = new DirectorySyncSchedule();
		syncSchedule.setEnabled(schedule.path("enabled").asBoolean());
		syncSchedule.setWhen(schedule.path("when").asText());

		JsonNode at = schedule.path("at");
		// at, every and selected_days are built only when the key is present and not JSON null;
		// otherwise that field stays null on the new object.
		if (!at.isNull() && !at.isMissingNode()) {
			DirectorySyncScheduleInterval interval = new DirectorySyncScheduleInterval();
			interval.setMinute(at.path("minute").asInt());
			interval.setHour(at.path("hour").asInt());
			syncSchedule.setAt(interval);
		}

		JsonNode every = schedule.path("every");
		if (!every.isNull() && !every.isMissingNode()) {
			DirectorySyncScheduleInterval interval = new DirectorySyncScheduleInterval();
			interval.setMinute(every.path("minute").asInt());
			interval.setHour(every.path("hour").asInt());
			syncSchedule.setEvery(interval);
		}

		JsonNode selectedDays = schedule.path("selected_days");
		if (!selectedDays.isNull() && !selectedDays.isMissingNode()) {
			DirectorySyncDays syncDays = new DirectorySyncDays();
			syncDays.setSun(selectedDays.path("sun").asBoolean());
			syncDays.setMon(selectedDays.path("mon").asBoolean());
			syncDays.setTue(selectedDays.path("tue").asBoolean());
			syncDays.setWed(selectedDays.path("wed").asBoolean());
			syncDays.setThu(selectedDays.path("thu").asBoolean());
			syncDays.setFri(selectedDays.path("fri").asBoolean());
			syncDays.setSat(selectedDays.path("sat").asBoolean());
			syncSchedule.setSelected_days(syncDays);
		}

		// Copying the stored record's rId gives the new object the existing identity, so the save
		// targets that record instead of adding a second schedule; with none stored, rId stays
		// null.
		DirectorySyncSchedule directorySyncSchedule = directorySyncScheduleRepository.findOne();
		if (directorySyncSchedule != null) {
			syncSchedule.setrId(directorySyncSchedule.getrId());
		}

		directorySyncScheduleRepository.saveAndFlush(syncSchedule);
	}

	/**
	 * Loads credentials first, then walks the items array. A missing array iterates as empty and
	 * saves nothing, and each server is saved as soon as it is parsed.
	 */
	private void loadDirectoryConfiguration() throws IOException {
		loadCredentials();
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode base = objectMapper.readTree(Files.readAllBytes(Paths.get(directoryConfigFile)));
		JsonNode items = base.path("items");
		Iterator<JsonNode> itemsIterator = items.iterator();

		// save each item to jpa repository
		while (itemsIterator.hasNext()) {
			JsonNode item = itemsIterator.next();
			DirectoryServer server = new DirectoryServer();
			server.setId(item.path("id").asText());
			// asText on a missing node gives an empty string, never null, so the url branch below
			// is taken for every item, and a url shorter than five characters throws
			// StringIndexOutOfBoundsException.
			String url = item.path("url").asText();
			String host = null;
			String port = null;
			boolean secure = false;
			if (url != null) {
				String checkSecure = url.substring(4, 5);
				if (checkSecure.equalsIgnoreCase("s")) {
					secure = true;
				}
				// Takes everything after the first colon, e.g. '//host:636'. A further colon
				// splits host from port, and the two leading slashes are cut from the host.
				String hostSubString = url.substring(url.indexOf(':') + 1);
				if (hostSubString.indexOf(':') > 0) {
					host = hostSubString.substring(2, hostSubString.indexOf(':'));
					port = hostSubString.substring(hostSubString.indexOf(':') + 1);
				} else {
					// Without an explicit port, the default follows the scheme: 636 when secure,
					// else 389. parseInt below throws on a non-numeric port.
					host = hostSubString.substring(2);
					if(secure) {
						port = "636";
					}else {
						port = "389";
					}
				}
				server.setHost(host);
				server.setPort(Integer.parseInt(port));
				server.setSecure(secure);
				// username uses asText and gets an empty string when absent, while the next four
				// fields use textValue and get null when absent or not a string.
				server.setUsername(item.path("username").asText());
				server.setUsernameAttribute(item.path("username_attribute").textValue());
				server.setGuidAttribute(item.path("guid_attribute").textValue());
				server.setAlias(item.path("alias_name_for_url").textValue());
				server.setDirectoryType(item.path("directory_type").textValue());

				// Looks up the bytes read by loadCredentials under this item's id; an id with no
				// entry gets null.
				byte[] encryptedPassword = credes.get(server.getId());
				server.setEncryptedPassword(encryptedPassword);

				// Non-string entries become null in the list because textValue returns null for
				// them; a missing card_id gives an empty list.
				JsonNode cardIds = item.path("card_id");
				Iterator<JsonNode> cardIdIterator = cardIds.iterator();
				List<String> cardIdAttributeList = new ArrayList<String>();
				while (cardIdIterator.hasNext()) {
					JsonNode idAttribute = cardIdIterator.next();
					cardIdAttributeList.add(idAttribute.textValue());
				}

				// Every migrated server gets the same single mapping of mail to mail.
				HashMap<String, String> attributeMap = new HashMap<>();
				attributeMap.put("mail", "mail");
				server.setAttributeMap(attributeMap);
				server.setCardIdAttributes(cardIdAttributeList);

				JsonNode userContexts = item.path("user_contexts");
				// The user and group context setters are called only when the key exists and is
				// not JSON null. A context without base_dn, filter or search_subtree gets an empty
				// string or false for that field.
				if (!userContexts.isNull() && !userContexts.isMissingNode()) {
					List<DirectoryContext> serverUserContexts = new ArrayList<>();
					Iterator<JsonNode> contextsIterator = userContexts.iterator();
					while (contextsIterator.hasNext()) {
						DirectoryContext userContext = new DirectoryContext();
						JsonNode context = contextsIterator.next();
						userContext.setBaseDn(context.path("base_dn").asText());
						userContext.setFilter(context.path("filter").asText());
						userContext.setSearchSubtree(context.path("search_subtree").asBoolean());
						serverUserContexts.add(userContext);
					}
					server.setUserContexts(serverUserContexts);
				}

				JsonNode groupContexts = item.path("group_contexts");
				if (!groupContexts.isNull() && !groupContexts.isMissingNode()) {
					List<DirectoryContext> serverGroupContexts = new ArrayList<>();
					Iterator<JsonNode> contextsIterator = groupContexts.iterator();
					while (contextsIterator.hasNext()) {
						DirectoryContext groupContext = new DirectoryContext();
						JsonNode context = contextsIterator.next();
						groupContext.setBaseDn(context.path("base_dn").asText());
						groupContext.setFilter(context.path("filter").asText());
						groupContext.setSearchSubtree(context.path("search_subtree").asBoolean());
						serverGroupContexts.add(groupContext);
					}
					server.setGroupContexts(serverGroupContexts);
				}

				directoryServerRepository.saveAndFlush(server);
			}
		}
	}


	/**
	 * Parses the file as a run of pairs. Each pair is a one-byte key length, ':', a one-byte
	 * password length, ':', the key bytes, '=', then the password bytes, with an optional ':'
	 * between pairs. For key length 2 and password length 3 the bytes are 2, ':', 3, ':', k, k,
	 * '=', p, p, p. A byte that matches no state is skipped.
	 */
	private void loadCredentials() throws IOException {
		FileInputStream inputStream = new FileInputStream(credentialsConfigFile);
		
		try {
			File credentialsFile = new File(credentialsConfigFile);
			
			// The buffer is sized from the file length and passed to a single read call.
			byte[] readBytes = new byte[(int)credentialsFile.length()];
			inputStream.read(readBytes);
			

			// At most one of keyLenStart, passLenStart, keyStart and passStart drives the loop at
			// a time. While copying, len counts from 1, so index len-1 is the slot being written.
			boolean keyLenStart = true;
			boolean passLenStart = false;
			boolean keyStart = false;
			boolean passStart = false;
			int keyLen = 0;
			int passLen = 0;
			int len = 0;
			// pairEnd lets a single ':' after a finished pair be skipped before the next key
			// length is read.
			boolean pairEnd = false;
			byte[] key = new byte[0];
			byte[] pass = new byte[0];
	        
			for(byte b : readBytes) {
				if(keyStart) {
					key[len-1] = b;
					len = len +1;
					// len passes keyLen just after the last key byte, e.g. it reaches 3 after the
					// two bytes of a 2-byte key, which ends the copy.
					if(len > keyLen) {
						len = 0;
						keyStart = false;
					}
				}else if(passStart) {
					pass[len-1] = b;
					len = len +1;
					if(len > passLen) {
						len = 0;
						passStart = false;
						keyLenStart = true;
						keyLen = 0;
						passLen = 0;
						pairEnd = true;
						// The key bytes become the map key as a String in the platform charset.
						// The password array is stored as is, and a fresh one is allocated for the
						// next pair.
						credes.put(new String(key), pass);
					}
				}else if(keyLenStart) {
					
					if(pairEnd && b == ':'){
						pairEnd = false;
						continue;
					}else {
						// The byte value itself is the length, taken as a signed Java byte.
						keyLen = b;
						key = new byte[keyLen];
						keyLenStart = false;
					}
					
				}else if(keyLen > 0 && b == ':' && passLen == 0 ) {
					// A ':' after the key length, while no password length is set yet, switches to
					// reading the password length.
					passLenStart = true;
				}else if(passLenStart) {
					passLen = b;
					pass = new byte[passLen];
					passLenStart = false;
				}else if(passLen > 0 && keyLen > 0 && b == ':') {
					// The ':' after both lengths starts the key copy with len at 1.
					len = len +1;
					keyStart = true;
				}else if(b == '=') {
					// The '=' after the key bytes starts the password copy, again with len at 1.
					len = len +1;
					keyStart = false;
					passStart = true;
				}
			}
		}finally {
			// Closes the stream on every path, including when parsing throws.
			Utils.closeIOStream(inputStream);
		}
	}

}
