/*
 * Answers a request with file content held in configuration under a fixed key, and never passes
 * the request further down the filter chain. The key and the config manager are supplied at
 * construction. On each request the value is looked up; a FileConfigType.FileContent is written
 * out by ConfigResourceResponseWriter. Any other value, including null, yields status 500 with no
 * body.
 */
package com.dravanix.webui.filter;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.type.FileConfigType;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class ConfigResourceLoaderFilter extends DravanixServletFilter {
	
	private final String configKey;
	private final IConfigManager configManager;

	public ConfigResourceLoaderFilter(String name, String configKey, IConfigManager configManager) {
		super(name);
		this.configKey = configKey;
		this.configManager = configManager;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException {
		var r = (HttpServletResponse)response;
		// The value is looked up on every request and is not cached in the filter.
		Object configValue = configManager.findValue(configKey);
		if (configValue instanceof FileConfigType.FileContent fileContent) {
			ConfigResourceResponseWriter.write(r, fileContent);
		} else {
			// instanceof is false for null as well, so a missing key also ends here. The chain is
			// not called on either path.
			r.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
