/*
 * Base of the web UI controllers that answer a page with one request handler over the raw request
 * and response, in the manner of a plain servlet: the subclass maps and implements
 * handleRequestInternal, which answers the view to render, or null when it has written the
 * response itself (for example a redirect).
 */
package com.dravanix.webui.controller;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public abstract class BaseWebuiController {

    protected abstract ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
