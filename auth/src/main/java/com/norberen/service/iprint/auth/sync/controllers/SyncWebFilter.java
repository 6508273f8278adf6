package com.norberen.service.iprint.auth.sync.controllers;

import com.norberen.service.iprint.auth.sync.config.LdapSyncConfig;
import com.norberen.service.iprint.auth.sync.exceptions.SyncNotEnabledException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

@WebFilter("/iprintauth/sync/*")
public class SyncWebFilter implements Filter {

	@Autowired
	private LdapSyncConfig ldapSyncConfig;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		// The check runs before the chain, so while sync is disabled neither the sync endpoints
		// nor their admin authentication are reached.
		if (!ldapSyncConfig.isSyncEnabled()) {
			throw new SyncNotEnabledException();
		}
			
		filterChain.doFilter(request, response);
	}

}
