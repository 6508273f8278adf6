/*
 * Handles bearer-token requests: it authenticates the token against the Azure AD service, checks
 * licensed access, and filters a printer list down to the printers the user may use. Every public
 * check first calls checkServiceStatus. The user is then found either from the token's account id
 * or, after a local LDAP login of the request, from a user name the caller supplies. Printer
 * filtering reads each printer's ACL from the printer repo and asks AAD which of the entry guids,
 * plus the iPrint access group when one is configured, the user belongs to. Groups it confirms are
 * cached across printers.
 */
package com.norberen.service.iprint.auth.authentication.services.impl;

import com.norberen.service.iprint.auth.authentication.azure.AadLicenseAccess;
import com.norberen.service.iprint.auth.authentication.exceptions.LicenseException;
import com.norberen.service.iprint.auth.authentication.repo.PrinterACLEntry;
import com.norberen.service.iprint.auth.authentication.repo.PrinterAccess;
import com.norberen.service.iprint.auth.authentication.services.PrinterRepoService;
import com.norberen.service.iprint.auth.authentication.tokens.AuthToken;
import com.norberen.service.iprint.auth.azure.AadAuthService;
import com.norberen.service.iprint.auth.azure.model.TokenAuthResult;
import com.norberen.service.iprint.auth.common.exceptions.AuthenticationException;
import com.norberen.service.iprint.auth.common.ldap.LocalLdapRepo;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("oauthUserAuthService")
public class OAuthUserAuthService extends UserAuthService {

	protected static Logger logger = LoggerFactory
			.getLogger(OAuthUserAuthService.class);

	@Autowired
	private LocalLdapRepo localLdapRepo;

	@Autowired
	AadAuthService aadAuthService;

	@Autowired
	AadLicenseAccess aadLicenseAccess;

	@Autowired
	PrinterRepoService ldapPrinterRepoService;

	@Override
	public Object testEcho(HttpServletRequest request) {
		return "Echo-OAuth";
	}

	@Override
	public Object authenticateUser(HttpServletRequest request,
			AuthToken authToken) throws Exception {
		// Authenticate OAuth2 JWT Token
		aadAuthService.checkServiceStatus();
		// The token's credentials are cast to String, so they must hold the bearer token text.
		return authenticateToken((String) authToken.getCredentials());
	}

	@Override
	public Object checkUserAccess(HttpServletRequest request,
			String requestingUser) throws Exception {
		aadAuthService.checkServiceStatus();

		// Authenticate current user
		localLdapRepo.authenticateUser(request);

		// The caller-supplied name is checked for licensing only after the request itself has
		// passed the LDAP login.
		return aadLicenseAccess.checkUserAccess(requestingUser);
	}

	@Override
	public Object checkUserAccess(AuthToken authToken) throws Exception {
		aadAuthService.checkServiceStatus();

		// Authenticate OAuth2 JWT Token to get the requesting user
		TokenAuthResult tokenAuthResult = authenticateToken((String) authToken
				.getCredentials());
		return aadLicenseAccess.checkUserAccess(tokenAuthResult.getAccountId());
	}

	private TokenAuthResult authenticateToken(String accessToken)
			throws AuthenticationException {
		try {
			return aadAuthService.authenticateToken(accessToken);
		} catch (Throwable ex) {
			// Catches Throwable, so Errors from the AAD call are also reported as
			// AuthenticationException.
			throw new AuthenticationException(ex);
		}
	}

	@Override
	public List<String> checkPrinterAccess(HttpServletRequest request,
			String requestingUser, List<String> printers) throws Exception {
		aadAuthService.checkServiceStatus();
		// Authenticate current user
		localLdapRepo.authenticateUser(request);

		// Once the request is authenticated, the supplied name stands in for the account id in the
		// group checks.
		return checkPrinterAccess(requestingUser, printers);

	}

	@Override
	public List<String> checkPrinterAccess(AuthToken authToken,
			List<String> printers) throws Exception {
		aadAuthService.checkServiceStatus();

		// Authenticate OAuth2 JWT Token to get the requesting user
		TokenAuthResult tokenAuthResult = authenticateToken((String) authToken
				.getCredentials());

		return checkPrinterAccess(tokenAuthResult.getAccountId(), printers);
	}

	private List<String> checkPrinterAccess(String requestingUser,
			List<String> printers) throws Exception {
		boolean checkIPrintAccess = false;
		String iPrintAccessGroupId = aadLicenseAccess
				.getAccessGroupId();
		// When an access group is configured, every grant also depends on membership in that
		// group.
		if (StringUtils.isNotEmpty(iPrintAccessGroupId)) {
			checkIPrintAccess = true;
		}

		List<String> authorizedPrinters = new ArrayList<String>();
		try {
			// Confirmed groups are shared across all printers in this call, so a guid seen again
			// needs no second AAD lookup; case-insensitive so guids that differ only in case
			// match.
			Set<String> memberGroups = new TreeSet<String>(
					String.CASE_INSENSITIVE_ORDER);
			for (String printerUri : printers) {
				try {
					boolean hasPrinterAccess = false;
					PrinterAccess printerAccess = ldapPrinterRepoService
							.getPrinterACLs(printerUri);

					// Rebuilt for each printer, with the access group first if there is one, then
					// the guids not yet confirmed.
					List<String> memberCheckGuids = new ArrayList<String>();
					if (checkIPrintAccess) {
						memberCheckGuids.add(iPrintAccessGroupId);
					}

					for (PrinterACLEntry aclEntry : printerAccess
							.getPrinterACLs()) {
						String aclGuid = aclEntry.getGuid();
						// An entry whose guid equals the user id is a direct grant; other guids go
						// to the membership check.
						if (!aclGuid.equalsIgnoreCase(requestingUser)) {
							if (memberGroups.contains(aclGuid)) {
								hasPrinterAccess = true;
							} else {
								memberCheckGuids.add(aclGuid);
							}
						} else {
							// With no access group configured, a direct entry grants access at
							// once.
							if (!checkIPrintAccess) {
								hasPrinterAccess = true;
								break;
							} else {
								if (memberGroups.contains(iPrintAccessGroupId)) {
									hasPrinterAccess = true;
								} else {
									// Checks the access group together with the guids gathered so
									// far. Any non-empty reply grants this printer and caches the
									// groups; an empty reply ends the whole call.
									List<String> listGroups = aadAuthService
											.checkMemberGroups(requestingUser,
													memberCheckGuids);
									if (listGroups == null
											|| listGroups.isEmpty()) {
										throw new LicenseException(
												"User doesn't have iPrint access");
									} else {
										memberGroups.addAll(listGroups);
										hasPrinterAccess = true;
									}
									break;
								}
							}
						}
					}

					// Reached when there is no direct or cached grant; a single AAD call checks
					// every collected guid.
					if (!hasPrinterAccess && memberCheckGuids != null
							&& !memberCheckGuids.isEmpty()) {
						List<String> listGroups = aadAuthService
								.checkMemberGroups(requestingUser,
										memberCheckGuids);
						if (listGroups != null && !listGroups.isEmpty()) {
							memberGroups.addAll(listGroups);
							if (checkIPrintAccess) {
								if (listGroups
										.contains(iPrintAccessGroupId)) {
									// Example: with access group G and ACL groups A and B, a reply
									// of [G] means only the access group matched, so there is no
									// grant, while [G, A] grants.
									if(listGroups.size() > 1) {
										hasPrinterAccess = true;
									}
								} else {
									// Membership in some ACL group without the access group stops
									// the checks for all printers.
									throw new LicenseException(
											"User doesn't have iPrint access [2]");
								}
							} else {
								hasPrinterAccess = true;
							}
						}
					}

					if (hasPrinterAccess) {
						authorizedPrinters.add(printerUri);
					}
				} catch (LicenseException ex) {
					throw ex;
				} catch (Exception ex) {
					logger.error("Exception: ", ex);
				}
			}
		} catch (LicenseException ex) {
			logger.error("Exception: [ENTITLEMENT_CHECK_FAILED]", ex);
		}
		return authorizedPrinters;
	}

}
