package com.dravanix.server.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The precompiled templates as the started server answers them on their JSP paths.
 */
class PrecompiledJspTest extends IntegrationTest {

    @LocalServerPort
    private int port;

    @Test
    void theAccessDeniedBodyRendersWithItsTexts() throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + port + "/webui/templates/body/accessDenied.jsp"))
                .header("Accept-Language", "en").build(), HttpResponse.BodyHandlers.ofString());

        assertThat(response.statusCode()).isEqualTo(403);
        assertThat(response.body()).contains("<h1>Access denied</h1>", "You do not have permission to open this page.",
                "/j_spring_security_logout\">Log out</a>");
    }
}
