/*
 * Request wrapper that hands out parameter values passed through the XssProtector, except for the
 * whitelisted parameter names, whose values stay as sent. Reading the parameters of a request
 * with a name that contains a blacklisted string throws BlacklistedParameterNameException.
 */
package com.dravanix.server.filter.xss;

import com.dravanix.server.util.xss.XssProtector;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class XssRequestWrapper extends HttpServletRequestWrapper {

	private final XssProtector xssProtector;
	private final Set<String> whitelist;
	private final Set<String> paramNameBlacklist;
	private Map<String, String[]> protectedParameters;

	public XssRequestWrapper(XssProtector xssProtector, HttpServletRequest request, Set<String> whitelist,
			Set<String> paramNameBlacklist) {
		super(request);
		this.xssProtector = xssProtector;
		this.whitelist = whitelist;
		this.paramNameBlacklist = paramNameBlacklist;
	}

	@Override
	public String getParameter(String name) {
		String[] values = getParameterMap().get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] values = getParameterMap().get(name);
		return values == null ? null : values.clone();
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(getParameterMap().keySet());
	}

	/**
	 * Built once from the wrapped request, after its parameter names have been checked.
	 */
	@Override
	public Map<String, String[]> getParameterMap() {
		if (protectedParameters == null) {
			var parameters = new LinkedHashMap<String, String[]>();
			super.getParameterMap().forEach((name, values) -> {
				if (paramNameBlacklist.stream().anyMatch(name::contains)) {
					throw new BlacklistedParameterNameException(name);
				}
				parameters.put(name, whitelist.contains(name) ? values
						: Arrays.stream(values).map(xssProtector::protect).toArray(String[]::new));
			});
			protectedParameters = Collections.unmodifiableMap(parameters);
		}
		return protectedParameters;
	}
}
