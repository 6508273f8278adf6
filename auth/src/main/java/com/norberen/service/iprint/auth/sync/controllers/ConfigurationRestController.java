/*
 * Admin REST endpoints under /iprintauth/sync for managing directory server records and the sync
 * schedule. Each handler first passes the request to SyncAuthService.authenticateAndCheckIfAdmin,
 * and only then delegates to DirectoryConfigurationService. An AuthenticationException from any
 * handler here becomes a 401 with a Basic WWW-Authenticate challenge, and an
 * AuthorizationException becomes a 403 with an empty body. Updating a directory also tells
 * SyncResultsService that a full sync is required, and saving a schedule asks SyncScheduler to
 * reschedule.
 */
package com.norberen.service.iprint.auth.sync.controllers;

import com.norberen.service.iprint.auth.common.exceptions.AuthenticationException;
import com.norberen.service.iprint.auth.common.exceptions.AuthorizationException;
import com.norberen.service.iprint.auth.sync.persistence.model.AddDirectoryStatus;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryServer;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectorySyncSchedule;
import com.norberen.service.iprint.auth.sync.schedule.SyncScheduler;
import com.norberen.service.iprint.auth.sync.services.DirectoryConfigurationService;
import com.norberen.service.iprint.auth.sync.services.SyncAuthService;
import com.norberen.service.iprint.auth.sync.services.SyncResultsService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/iprintauth/sync")
public class ConfigurationRestController {

    @Autowired
    DirectoryConfigurationService directoryConfigurationService;

    @Autowired
    SyncAuthService syncAuthService;

    @Autowired
    SyncScheduler syncScheduler;

    @Autowired
    protected SyncResultsService syncResultsService;

    /**
     * The admin check runs before the service call, so a caller that fails it never reaches
     * createDirectoryServer; the returned status object is written as JSON.
     */
    @RequestMapping(method = RequestMethod.POST, produces = "application/json", value = "/directory")
    public AddDirectoryStatus createDirectory(@RequestBody DirectoryServer directory, HttpServletRequest request)
            throws AuthenticationException, AuthorizationException {
        syncAuthService.authenticateAndCheckIfAdmin(request);
        return this.directoryConfigurationService.createDirectoryServer(directory);
    }

    /**
     * The path id and the body are both handed to the service. The full-sync flag is set only
     * after the update returns without throwing, whatever status it reports.
     */
    @RequestMapping(method = RequestMethod.PUT, produces = "application/json", value = "/directory/{id}")
    public AddDirectoryStatus updateDirectory(@PathVariable("id") String id, @RequestBody DirectoryServer directory,
                                              HttpServletRequest request)
            throws AuthenticationException, AuthorizationException {
        syncAuthService.authenticateAndCheckIfAdmin(request);
        AddDirectoryStatus status = this.directoryConfigurationService.updateDirectoryServer(directory, id);
        syncResultsService.setFullSyncRequired(true);
        return status;
    }

    /**
     * Returns every directory server record the service lists, as a JSON array.
     */
    @RequestMapping(method = RequestMethod.GET, produces = "application/json", value = "/directory")
    public List<DirectoryServer> getDirectories(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException, AuthorizationException{
        syncAuthService.authenticateAndCheckIfAdmin(request);
        return this.directoryConfigurationService.getDirectoryServers();
    }

    /**
     * Shares its method name with the list handler; Spring tells the two apart by the /{id} path,
     * not by the Java overload.
     */
    @RequestMapping(method = RequestMethod.GET, produces = "application/json", value = "/directory/{id}")
    public DirectoryServer getDirectories(@PathVariable("id") String id,
                                          HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException, AuthorizationException{
        syncAuthService.authenticateAndCheckIfAdmin(request);
        return this.directoryConfigurationService.getDirectoryServer(id);
    }

    /**
     * Returns no body, so a successful delete gives the default 200 status with an empty response.
     */
    @RequestMapping(method = RequestMethod.DELETE, produces = "application/json", value = "/directory/{id}")
    public void deleteDirectoryServer(@PathVariable("id") String id, HttpServletRequest request)
            throws AuthenticationException, AuthorizationException{
        syncAuthService.authenticateAndCheckIfAdmin(request);
        directoryConfigurationService.deleteDirectoryServer(id);
    }

    /**
     * Rescheduling happens only when the service returns a saved schedule. A null result skips it
     * and is returned as is, which gives an empty body.
     */
    @RequestMapping(method = RequestMethod.PUT, produces = "application/json", value = "/schedule")
    public DirectorySyncSchedule setSchedule(@RequestBody DirectorySyncSchedule schedule, HttpServletRequest request)
            throws AuthenticationException, AuthorizationException {
        syncAuthService.authenticateAndCheckIfAdmin(request);
        DirectorySyncSchedule syncSchedule = this.directoryConfigurationService.setSchedule(schedule);
        if (syncSchedule != null) {
            this.syncScheduler.reSchedule();
        }
        return syncSchedule;
    }

    @RequestMapping(method = RequestMethod.GET, produces = "application/json", value = "/schedule")
    public DirectorySyncSchedule getSchedule(HttpServletRequest request)
            throws AuthenticationException, AuthorizationException {
        syncAuthService.authenticateAndCheckIfAdmin(request);
        return this.directoryConfigurationService.getSchedule();
    }

    @ExceptionHandler({AuthenticationException.class})
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    protected void throwAuthenticationException(HttpServletResponse response){
        response.addHeader("WWW-Authenticate", "Basic realm=\"Micro Focus iPrint\"");
    }

    /**
     * Maps AuthorizationException from this controller to 403 with an empty body and no challenge
     * header.
     */
    @ExceptionHandler({AuthorizationException.class})
    @ResponseStatus(HttpStatus.FORBIDDEN)
    protected void throwAuthorizationException(){}
}
