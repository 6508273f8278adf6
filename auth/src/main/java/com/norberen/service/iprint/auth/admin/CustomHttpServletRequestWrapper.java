package com.norberen.service.iprint.auth.admin;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * A request whose parameters are those of the wrapped request with the given ones put in their
 * place (LdapAdminWebFilter replaces username and password this way); the getParameter family
 * answers from that map.
 */
public class CustomHttpServletRequestWrapper extends HttpServletRequestWrapper {

	private final Map<String, String[]> parameters;

	public CustomHttpServletRequestWrapper(HttpServletRequest request, Map<String, String[]> additionalParams) {
		super(request);
		parameters = new HashMap<>(request.getParameterMap());
		parameters.putAll(additionalParams);
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	@Override
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}
}
