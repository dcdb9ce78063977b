/*
 * Sends a request for the server root to the start page the layout settings name
 * (dravanix.layout.startPage): SECUROOMS opens the data rooms, anything else the secure mails.
 */
package com.dravanix.webui.filter;

import com.dravanix.config.application.LoadConfigService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class StartPageRedirectFilter extends DravanixServletFilter {

    private final LoadConfigService loadConfigService;

    public StartPageRedirectFilter(String name, LoadConfigService loadConfigService) {
        super(name);
        this.loadConfigService = loadConfigService;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String startPage = "SECUROOMS".equals(loadConfigService.loadValueString("dravanix.layout.startPage"))
                ? "/securooms" : "/secumails";
        logRedirect(httpRequest.getRequestURI(), startPage);
        ((HttpServletResponse) response).sendRedirect(httpRequest.getContextPath() + startPage);
    }
}
