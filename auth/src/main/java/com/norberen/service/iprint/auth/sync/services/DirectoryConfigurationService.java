/*
 * Stores LDAP directory server settings and the single sync schedule through two repositories. A
 * server is saved only after checkDirectory has bound to it and searched each user and group base
 * DN, and the outcome comes back as an AddDirectoryStatus holding an LDAP result code. Saved
 * servers are also kept in an in-memory map keyed by id, which reads go through; the methods that
 * change or fill it are synchronized on the service.
 */
package com.norberen.service.iprint.auth.sync.services;

import com.norberen.service.iprint.auth.common.ldap.LdapHelper;
import com.norberen.service.iprint.auth.common.util.CryptoUtils;
import com.norberen.service.iprint.auth.sync.persistence.model.AddDirectoryStatus;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryContext;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryServer;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectorySyncSchedule;
import com.norberen.service.iprint.auth.sync.persistence.repository.DirectoryServerRepository;
import com.norberen.service.iprint.auth.sync.persistence.repository.DirectorySyncScheduleRepository;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DirectoryConfigurationService {
    protected static final Logger log = LoggerFactory.getLogger(DirectoryConfigurationService.class);

    /**
     * 0 and 91 match the LDAP result codes for success and connect error, so statuses built here
     * and from LDAPException.getResultCode share one code space.
     */
    private static int SUCCESS = 0;
    private static int CONNECT_ERROR = 91;
    @Autowired
    private DirectoryServerRepository directoryServerRepository;

    @Autowired
    private DirectorySyncScheduleRepository directorySyncScheduleRepository;

    /**
     * Holds the same objects that getDirectoryServers and getDirectoryServer hand out.
     */
    private ConcurrentHashMap<String, DirectoryServer> directoryServerMap = new ConcurrentHashMap<>();

    public synchronized AddDirectoryStatus createDirectoryServer(DirectoryServer server) {

        AddDirectoryStatus status = null;
        try {
            DirectoryServer localServer = null;
            status = checkDirectory(server);
            // When the check fails nothing is stored and the status carries only the failing
            // result code.
            if (status.getStatus() == SUCCESS) {
                if (server.getId() == null) {
                    server.setId(UUID.randomUUID().toString());
                } else {
                    // A known id means an update: the record stored under it is read here, before
                    // the save, and deleted after the new one is saved.
                    localServer = directoryServerRepository.findById(server.getId());
                }
                // The plain password was used for the bind in checkDirectory; here it is encrypted
                // with encryptAES into encryptedPassword before the save.
                server.setEncryptedPassword(CryptoUtils.encryptAES(server.getPassword().getBytes()));
                DirectoryServer directoryServer = directoryServerRepository.saveAndGet(server);
                addToDirectoryServerCache(server);
                if (localServer != null) {
                    directoryServerRepository.delete(localServer);
                }
                // Both password fields are cleared on the returned object so the status sent back
                // holds no credentials.
                directoryServer.setPassword(null);
                directoryServer.setEncryptedPassword(null);
                status.setServer(directoryServer);
            }
        } catch (Exception e) {
            // Failures are logged and thrown on, so the caller never takes a failed check or save
            // for a stored server.
            log.warn(e.getMessage());
            throw new RuntimeException(e);
        }
        return status;
    }

    /**
     * The path id replaces any id in the body, so an update goes through the same check, encrypt
     * and replace steps as a create.
     */
    public AddDirectoryStatus updateDirectoryServer(DirectoryServer server, String id) {
        server.setId(id);
        return createDirectoryServer(server);
    }

    public DirectoryServer getDirectoryServer(String id) {
        // Reads the cache, which getDirectoryServers fills from the repository while it is empty
        // (as after a restart) and createDirectoryServer fills as servers are stored.
        getDirectoryServers();
        return directoryServerMap.get(id);
    }

    public synchronized void deleteDirectoryServer(String id) {
        DirectoryServer server = directoryServerRepository.findById(id);
        directoryServerRepository.delete(server);
        deleteFromDirectoryServerCache(id);
    }

    public synchronized List<DirectoryServer> getDirectoryServers() {
        // The repository is read only while the map is empty, so once the last server is deleted
        // each call queries it again and finds nothing.
        if (directoryServerMap.size() == 0) {
            List<DirectoryServer> directoryServerList = directoryServerRepository.findAll();
            for (DirectoryServer directoryServer : directoryServerList) {
                addToDirectoryServerCache(directoryServer);
            }
        }
        // A new list is returned, so callers can change it without touching the map, though its
        // elements are the cached objects.
        return new ArrayList<>(directoryServerMap.values());
    }

    private void addToDirectoryServerCache(DirectoryServer server) {
        // Cached entries keep encryptedPassword but drop the plain password.
        server.setPassword(null);
        directoryServerMap.put(server.getId(), server);
    }

    private void deleteFromDirectoryServerCache(String id) {
        DirectoryServer server = directoryServerMap.remove(id);
        if (server == null) {
            return;
        }
        // Lists returned earlier by getDirectoryServers can still refer to the removed object, so
        // its credentials are cleared too.
        server.setPassword(null);
        server.setEncryptedPassword(null);
    }

    private AddDirectoryStatus checkDirectory(DirectoryServer server) {
        LDAPConnection connection = null;
        try {
            HashMap<String, String> creds = new HashMap<>();
            creds.put("userName", server.getUsername());
            creds.put("passWord", server.getPassword());
            // Any LDAPException while connecting ends the check with that exception's result code.
            connection = LdapHelper.getLdapConnection(server.getHost(), server.getPort(), creds, server.getSecure());
        } catch (LDAPException e) {
            log.warn("Exception while checking ldap connection to the server: " + e.toString());
            return new AddDirectoryStatus(e.getResultCode());
        }

        if (connection != null) {
            if (server.getUserContexts() != null) {
                for (DirectoryContext userContext : server.getUserContexts()) {
                    try {
                        // Base scope reads just the entry at each base DN, not its children.
                        LDAPSearchResults ldapSearchResults = connection
                                .search(userContext.getBaseDn(), LDAPConnection.SCOPE_BASE, null, null, false);
                        // Reading the first entry is where a search error can surface as
                        // LDAPException, which the catch turns into a status.
                        if (ldapSearchResults != null && ldapSearchResults.hasMore())
                            ldapSearchResults.next();
                    } catch (LDAPException e) {
                        log.warn("Ldap Search failed for user " + e.toString());
                        // The connection is closed on each return after it was opened, including
                        // these early ones.
                        LdapHelper.disconnect(connection);
                        return new AddDirectoryStatus(e.getResultCode());
                    }
                }
            }
            if (server.getGroupContexts() != null) {
                for (DirectoryContext groupContext : server.getGroupContexts()) {
                    try {
                        LDAPSearchResults ldapSearchResults = connection
                                .search(groupContext.getBaseDn(), LDAPConnection.SCOPE_BASE, null, null, false);
                        if (ldapSearchResults != null && ldapSearchResults.hasMore())
                            ldapSearchResults.next();
                    } catch (LDAPException e) {
                        log.warn("Ldap Search failed for group " + e.toString());
                        LdapHelper.disconnect(connection);
                        return new AddDirectoryStatus(e.getResultCode());
                    }
                }
            }
            LdapHelper.disconnect(connection);
            return new AddDirectoryStatus(SUCCESS);

        }
        // A null connection returned without an exception is reported as CONNECT_ERROR.
        return new AddDirectoryStatus(CONNECT_ERROR);
    }

    public DirectorySyncSchedule setSchedule(DirectorySyncSchedule schedule) {
        // Deleting all rows first leaves the new schedule as the one getSchedule's findOne reads.
        directorySyncScheduleRepository.deleteAll();
        return directorySyncScheduleRepository.saveAndGet(schedule);
    }

    public DirectorySyncSchedule getSchedule() {
        DirectorySyncSchedule schedule = directorySyncScheduleRepository.findOne();
        // With nothing stored a disabled default is returned, so SyncScheduler.reSchedule gets a
        // schedule object and registers no trigger.
        if (schedule == null) {
            schedule = new DirectorySyncSchedule();
            schedule.setEnabled(false);
        }
        return schedule;
    }
}
