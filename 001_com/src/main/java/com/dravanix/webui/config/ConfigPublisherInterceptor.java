/*
 * A Spring MVC interceptor that adds shared view data to the model after each controller runs.
 * That data covers config values, the enterprise UI license flag, release flags, the logged-in or
 * anonymous user as a DTO, whether global reports may be shown, the base URL, version and build.
 * It also sets a request attribute holding a ResourceMap for theme resources, keyed by a hash of
 * version, build and salt. Collaborators come through Lombok setters rather than a constructor, so
 * every one must be set before the first request.
 */
package com.dravanix.webui.config;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.resolver.ReleaseFlags;
import com.dravanix.dto.UserDTO;
import com.dravanix.model.IUser;
import com.dravanix.server.dto.DTOAssembler;
import com.dravanix.server.license.ILicenseManager;
import com.dravanix.server.manager.report.GlobalReportAccess;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.server.util.RequestUtil;
import com.dravanix.webui.util.ResourceMap;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import lombok.Setter;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Setter
//allows us to dynamically add all config values to the modelAndView object
//interceptor instead of setting @ModelAttribute Map<String,String> config
//in all Controllers
public class ConfigPublisherInterceptor implements HandlerInterceptor {
    private static final String LOGGED_IN_USER = "loggedInUser";
    private static final String BASE_URL = "baseUrl";
    private static final String CONFIG = "config";
    private static final String RELEASEFLAGS = "releaseFlags";
    private static final String IS_ENTERPRISE_UI_ENABLED = "isEnterpriseUiEnabled";
    private static final String DRAVANIX_VERSION = "dravanixVersion";
    private static final String DRAVANIX_BUILD = "dravanixBuild";
    private static final String THEME_URL = "themeUrl";
    private static final String USERNAME_ANONYMOUS = "anonymoususerName";
    private static final String CAN_VIEW_GLOBAL_REPORTS = "canViewGlobalReports";
    private static final List<String> REPORT_PAGE_PREFIXES = List.of("/webui/reports/", "/webui/admin/reports/");
    private IConfigManager configManager;
    private ILicenseManager licenseManager;
    private FindLoggedInUser findLoggedInUser;
    private FindUserByUsername findUserByUsername;
    private DTOAssembler dtoAssembler;
    private ReleaseFlags releaseFlags;
    private GlobalReportAccess globalReportAccess;
    /**
     * Secret Salt value for hashing the version and build of DRAVANIX.
     */
    private String versionHashSalt;

    /**
     * Stored as a request attribute rather than a model entry, so it is available to the view even
     * though the rest goes into the model.
     */
    private void injectThemeMap(HttpServletRequest req) {
        String currentThemeBaseUrl = getCurrentThemeBaseUrl(req);
        req.setAttribute(THEME_URL, new ResourceMap(currentThemeBaseUrl, hashVersionAndBuild()));
    }

    /**
     * Joins version, build and salt, encodes them with the platform default charset and returns
     * the 40-character SHA-1 hex digest. The value changes whenever version or build changes. A
     * null salt is concatenated as the text "null".
     */
    private String hashVersionAndBuild() {
        return DigestUtils.sha1Hex(
            (configManager.findValueString("dravanix.version") +
                configManager.findValueString("dravanix.build") +
                versionHashSalt).getBytes()
        );
    }

    /**
     * Uses the configured base URL and falls back to one derived from the request when it is null
     * or empty. A base of "X" gives "X/webui/static/".
     */
    private String getCurrentThemeBaseUrl(HttpServletRequest request) {
        String baseUrl = configManager.findValueString("dravanix.base.url");
        if (StringUtils.isEmpty(baseUrl)) {
            baseUrl =  RequestUtil.getBaseUrl(request);
        }
        return baseUrl + "/webui/static/";
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) {
        // Without a ModelAndView, for example when a handler writes the response directly, nothing
        // is added, not even the theme attribute.
        if (modelAndView != null) {
            modelAndView.addObject("configManager", configManager);
            modelAndView.addObject(CONFIG, configManager.findAllJspRelevantValues());
            modelAndView.addObject(IS_ENTERPRISE_UI_ENABLED, licenseManager.hasModuleEnabled("config.group.enterprise.ui"));
            modelAndView.addObject(RELEASEFLAGS, releaseFlags.getReleaseFlags());

            IUser loggedInUser = retrieveLoggedInUserOrAnonymousUser();
            modelAndView.addObject(LOGGED_IN_USER, loggedInUser);

            // The && short-circuits, so global report access is asked for only on report pages;
            // everywhere else the flag is false.
            modelAndView.addObject(CAN_VIEW_GLOBAL_REPORTS, isReportPage(request) && globalReportAccess.isAllowed(SecurityContextHolder.getContext().getAuthentication()));

            // Uses the same configured-or-request fallback as the theme base URL, but without the
            // static suffix.
            String baseUrl = configManager.findValueString("dravanix.base.url");
            if (StringUtils.isEmpty(baseUrl)) {
                baseUrl =  RequestUtil.getBaseUrl(request);
            }
            modelAndView.addObject(BASE_URL, baseUrl);
            modelAndView.addObject(DRAVANIX_VERSION, configManager.findValue("dravanix.version"));
            modelAndView.addObject(DRAVANIX_BUILD, configManager.findValue("dravanix.build"));
            modelAndView.addObject(USERNAME_ANONYMOUS, "anonymoususer");
            injectThemeMap(request);
        }
    }

    private static boolean isReportPage(HttpServletRequest request) {
        // Removes the context path before matching. With context "/app", URI
        // "/app/webui/reports/x" becomes "/webui/reports/x" and matches. Because the prefixes end
        // in a slash, "/webui/reports" alone does not.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        return REPORT_PAGE_PREFIXES.stream().anyMatch(path::startsWith);
    }

    /**
     * When no user is logged in, the stored user named "anonymousUser" is used instead. Either way
     * the view receives a UserDTO from the assembler, not the entity.
     */
    private IUser retrieveLoggedInUserOrAnonymousUser() {
        IUser user = findLoggedInUser.findLoggedInUser();
        if (user == null) {
            user = findUserByUsername.findUserByUsername("anonymousUser");
        }
        return dtoAssembler.map(user, UserDTO.class);
    }
}
