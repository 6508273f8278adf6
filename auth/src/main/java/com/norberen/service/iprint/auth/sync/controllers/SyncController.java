/*
 * Exposes admin-only GET endpoints under /iprintauth/sync: one starts an LDAP sync, one returns a
 * summary, and the rest return lists of synced objects filtered by object type (user or group) and
 * by action (added, modified, deleted). Every handler first calls
 * syncAuthService.authenticateAndCheckIfAdmin, which can throw AuthenticationException or
 * AuthorizationException before any sync or results service is touched. The
 * AuthenticationException handler at the end turns that failure into a 401 with a Basic challenge.
 * The optional index and limit parameters arrive as null when absent and are passed unchanged to
 * SyncResultsService, which decides how to page.
 */
package com.norberen.service.iprint.auth.sync.controllers;

import com.norberen.service.iprint.auth.common.exceptions.AuthenticationException;
import com.norberen.service.iprint.auth.common.exceptions.AuthorizationException;
import com.norberen.service.iprint.auth.sync.core.LdapSyncService;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncAction;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncObject;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncObjectType;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncSummary;
import com.norberen.service.iprint.auth.sync.services.SyncAuthService;
import com.norberen.service.iprint.auth.sync.services.SyncResultsService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/iprintauth/sync")
public class SyncController {

	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	LdapSyncService ldapSyncService;
	
	@Autowired
	SyncAuthService syncAuthService;

	@Autowired
	SyncResultsService syncResultsService;
	
	@RequestMapping(value = "/syncnow", method = RequestMethod.GET, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
	public @ResponseBody
	String authSyncNow(HttpServletRequest request) throws AuthenticationException, AuthorizationException {

		// Authentication sits outside the try block so its exceptions reach the exception handler
		// instead of being turned into an "Exception: " string by the catch below.
		syncAuthService.authenticateAndCheckIfAdmin(request);
		try
		{
			logger.info("Auth sync called");

			// The handler returns "Sync started" as soon as sync() returns, whether that call runs
			// the whole sync or only starts it.
			ldapSyncService.sync();
			
			return "Sync started";
		}
		catch(Exception ex)
		{
			// Any failure from sync() still yields HTTP 200, because @ResponseStatus(OK) applies
			// and the catch returns a body starting with "Exception: " followed by the exception
			// message.
			logger.error("Exception occurred", ex);
			return "Exception: " + ex.getMessage();
		}
	}

	@RequestMapping(value = "/summary", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public SyncSummary getSyncSummary(HttpServletRequest request) throws AuthenticationException, AuthorizationException {
		syncAuthService.authenticateAndCheckIfAdmin(request);
		// The admin check must pass first; the summary object is then serialized to JSON
		// unchanged.
		return syncResultsService.getSyncSummary();
	}
	
	@RequestMapping(value = "/results", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public List<SyncObject> getSyncResults(@RequestParam(value = "index", required = false) Long index,
													  @RequestParam(value = "limit", required = false) Integer limit,
													  HttpServletRequest request
													  )throws AuthenticationException, AuthorizationException {
		syncAuthService.authenticateAndCheckIfAdmin(request);
		// Unfiltered results of both types and all actions; index and limit may be null here and
		// are forwarded as is.
		return syncResultsService.getSyncResults(index, limit);
	}
	
	@RequestMapping(value = "/results/users", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public List<SyncObject> getSyncedUsers(@RequestParam(value = "index", required = false) Long index,
													  @RequestParam(value = "limit", required = false) Integer limit,
													  HttpServletRequest request
													  )throws AuthenticationException, AuthorizationException {
		syncAuthService.authenticateAndCheckIfAdmin(request);
		// Only the type filter is applied, so users with every action are returned.
		return syncResultsService.getSyncResultsByType(SyncObjectType.USER, index, limit);
	}
	
	@RequestMapping(value = "/results/users/added", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public List<SyncObject> getUsersAdded(@RequestParam(value = "index", required = false) Long index,
													  @RequestParam(value = "limit", required = false) Integer limit,
													  HttpServletRequest request
													  )throws AuthenticationException, AuthorizationException {
		syncAuthService.authenticateAndCheckIfAdmin(request);
		// The three user action endpoints differ only in the SyncAction they pass; the group
		// endpoints below repeat this pattern with SyncObjectType.GROUP.
		return syncResultsService.getSyncResultsByTypeAndAction(SyncObjectType.USER, SyncAction.ADDED, index, limit);
	}
	
	@RequestMapping(value = "/results/users/modified", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public List<SyncObject> getUsersModified(@RequestParam(value = "index", required = false) Long index,
													  @RequestParam(value = "limit", required = false) Integer limit,
													  HttpServletRequest request
													  )throws AuthenticationException, AuthorizationException {
		syncAuthService.authenticateAndCheckIfAdmin(request);
		return syncResultsService.getSyncResultsByTypeAndAction(SyncObjectType.USER, SyncAction.MODIFIED, index, limit);
	}
	
	@RequestMapping(value = "/results/users/deleted", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public List<SyncObject> getUsersDeleted(@RequestParam(value = "index", required = false) Long index,
													  @RequestParam(value = "limit", required = false) Integer limit,
													  HttpServletRequest request
													  )throws AuthenticationException, AuthorizationException {
		syncAuthService.authenticateAndCheckIfAdmin(request);
		return syncResultsService.getSyncResultsByTypeAndAction(SyncObjectType.USER, SyncAction.DELETED, index, limit);
	}
	
	@RequestMapping(value = "/results/groups", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public List<SyncObject> getSyncedGroups(@RequestParam(value = "index", required = false) Long index,
													  @RequestParam(value = "limit", required = false) Integer limit,
													  HttpServletRequest request
													  )throws AuthenticationException, AuthorizationException {
		syncAuthService.authenticateAndCheckIfAdmin(request);
		// Group counterpart of the unfiltered user list: filtered by type only, so groups with
		// every action are returned.
		return syncResultsService.getSyncResultsByType(SyncObjectType.GROUP, index, limit);
	}
	
	@RequestMapping(value = "/results/groups/added", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public List<SyncObject> getAddedGroups(@RequestParam(value = "index", required = false) Long index,
													  @RequestParam(value = "limit", required = false) Integer limit,
													  HttpServletRequest request
													  )throws AuthenticationException, AuthorizationException {
		syncAuthService.authenticateAndCheckIfAdmin(request);
		return syncResultsService.getSyncResultsByTypeAndAction(SyncObjectType.GROUP, SyncAction.ADDED, index, limit);
	}
	
	@RequestMapping(value = "/results/groups/modified", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public List<SyncObject> getModifiedGroups(@RequestParam(value = "index", required = false) Long index,
													  @RequestParam(value = "limit", required = false) Integer limit,
													  HttpServletRequest request
													  )throws AuthenticationException, AuthorizationException {
		syncAuthService.authenticateAndCheckIfAdmin(request);
		return syncResultsService.getSyncResultsByTypeAndAction(SyncObjectType.GROUP, SyncAction.MODIFIED, index, limit);
	}
	
	@RequestMapping(value = "/results/groups/deleted", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public List<SyncObject> getDeletedGroups(@RequestParam(value = "index", required = false) Long index,
													  @RequestParam(value = "limit", required = false) Integer limit,
													  HttpServletRequest request
													  )throws AuthenticationException, AuthorizationException {
		syncAuthService.authenticateAndCheckIfAdmin(request);
		return syncResultsService.getSyncResultsByTypeAndAction(SyncObjectType.GROUP, SyncAction.DELETED, index, limit);
	}
	
	/**
	 * Runs when any handler in this controller throws AuthenticationException, which includes the
	 * admin check at the top of every endpoint, and sets the status to 401 with no body.
	 */
	@ExceptionHandler(AuthenticationException.class)
	@ResponseStatus(HttpStatus.UNAUTHORIZED)
	protected void throwAuthenticationException(HttpServletResponse response) {
		// The WWW-Authenticate header asks the client to retry with HTTP Basic credentials for the
		// named realm.
		response.addHeader("WWW-Authenticate", "Basic realm=\"Micro Focus iPrint\"");
	}

}
