/*
 * Checks that the anonymous login-hint endpoint returns, for locale "de", exactly the German
 * template file from the classpath, compared against the JSON field template.content.
 */
package com.dravanix.server.rest.service;

import com.dravanix.LoggedIn;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.context.WebApplicationContext;

/**
 * The login page hint the REST API hands out, in the asked language.
 */
class TemplateApiTest extends IntegrationTest {

    @Autowired
    private WebApplicationContext context;

    @Test
    void theLoginHintIsTheTemplateOfTheAskedLanguage() throws Exception {
        // The file is read as UTF-8 so any non-ASCII characters in it compare equal to the JSON
        // string the endpoint returns.
        String german = new ClassPathResource("META-INF/config/templates/hint/LoginPageInfo_de.txt")
                .getContentAsString(StandardCharsets.UTF_8);

        // LoggedIn.anonymously() is called before the MockMvc is built and the request is
        // performed, so no user is logged in for the call.
        LoggedIn.anonymously();
        LoggedIn.mockMvc(context)
                .perform(get("/api/2/template/loginhint").param("locale", "de"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.template.content").value(german));
    }
}
