/*
 * Builds a MockMvc on the application context with Spring Security applied. It requests the login
 * page anonymously and an administration route as a user with role ADMIN, then checks status,
 * headers and fragments of the returned HTML. Both requests use https URLs, yet the embedded base
 * URL is the configured http one, not the request's host.
 */
package com.dravanix.webui.config;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.blankOrNullString;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The Vue apps' entry pages as the browser gets them: the app's index.html with the configuration
 * filled in and never cached, for the login page with the CSRF token, for the administration only
 * for an administrator.
 */
class VueEntryPagesTest extends IntegrationTest {

    @Autowired
    private WebApplicationContext context;

    @Test
    void theLoginAndTheAdministrationAnswerTheirEntryPageWithTheConfiguration() throws Exception {
        // springSecurity() puts the filter chain in front of the pages, so the CSRF token and role
        // checks take part in the requests.
        MockMvc mockMvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();

        mockMvc.perform(get("https://localhost/login"))
                .andExpect(status().isOk())
                .andExpect(content().contentTypeCompatibleWith(MediaType.TEXT_HTML))
                .andExpect(header().string("Cache-Control", "no-store, must-revalidate"))
                .andExpect(header().string("anticsrfattr", not(blankOrNullString())))
                .andExpect(content().string(allOf(
                        containsString("<script id=\"secutransfer-configuration\" type=\"application/json\">{"),
                        containsString("\"dravanix.base.url\":\"http://localhost:8080\""),
                        containsString("href=\"http://localhost:8080/favicon.ico?"))));

        // user("admin").roles("ADMIN") authenticates without a stored account. The page must list
        // the sign-up flag among its configuration values.
        mockMvc.perform(get("https://localhost/administration/users").with(user("admin").roles("ADMIN")))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("\"dravanix.signUp.enabled\":")));
    }
}
