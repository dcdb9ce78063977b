/*
 * Puts the navigation of a web UI page into the request before its controller runs, for the main
 * template and the page body: navi (the entry whose uri is the request path, with the bread crumb
 * from the root), link (every entry's uri by id) and layout (the includes, with the entry's body
 * fragment as "body", and the template's switches). A page whose configValue attribute names a
 * setting that is not on is answered 404. After the controller, the view of such a page is the
 * main template, unless the controller redirects or forwards elsewhere; requests whose path is no
 * entry's uri are left alone.
 */
package com.dravanix.webui.navigation;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.webui.controller.DRAVANIXModelAndView;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.Setter;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Setter
public class NavigationInterceptor implements HandlerInterceptor {

    public static final String NAVI = "navi";
    public static final String LINK = "link";
    public static final String LAYOUT = "layout";

    private IConfigManager configManager;

    private NavigationLoader navigationLoader;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        NavigationLoader.NavigationConfiguration navigation = navigationLoader.getNavigationConfiguration();
        NavigationEntry entry = navigation.findEntryByUri(request.getRequestURI().substring(request.getContextPath().length()));
        if (entry == null) {
            return true;
        }
        String configValue = entry.getAttrs().get("configValue");
        if (configValue != null && !Boolean.TRUE.equals(configManager.findValueBoolean(configValue))) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return false;
        }
        Map<String, String> includes = new HashMap<>(navigation.getIncludes());
        includes.put("body", entry.getAttrs().get("body"));
        request.setAttribute(NAVI, new NavigationInstance(entry, navigation.getBreadCrumb(entry)));
        request.setAttribute(LINK, navigation.getLinks());
        request.setAttribute(LAYOUT, Map.of("includes", includes, "properties", navigation.getProperties()));
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) {
        if (modelAndView == null || request.getAttribute(NAVI) == null) {
            return;
        }
        String viewName = modelAndView.getViewName();
        if (viewName != null && !viewName.startsWith("redirect:") && !viewName.startsWith("forward:")) {
            modelAndView.setViewName(DRAVANIXModelAndView.MAIN_TEMPLATE);
        }
    }
}
