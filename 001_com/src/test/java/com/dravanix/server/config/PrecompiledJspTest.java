/*
 * Creates a fresh user in the employee group and signs them in by storing a session that holds
 * only the UI-user and anonymous roles. It then requests an administration page over real HTTP
 * from the running server on its random port and checks for the 403 status and the access-denied
 * body. The Accept-Language header fixes the page language to English, so the asserted texts
 * match.
 */
package com.dravanix.server.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserGroupRepository;

import jakarta.persistence.EntityManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.session.SessionRepository;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The precompiled templates as the started server answers them: a signed-in user who opens an
 * administration page gets the main template with the access-denied body.
 */
class PrecompiledJspTest extends IntegrationTest {

    @LocalServerPort
    private int port;
    @Autowired
    private SessionRepository<?> sessionRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private IUserGroupRepository userGroupRepository;

    @Test
    void aPlainUserOpeningAnAdministrationPageGetsTheAccessDeniedPage() throws Exception {
        String name = "plain-" + UUID.randomUUID();
        // The user is committed in its own transaction before the session is built, so the
        // server's request thread can load it.
        User user = transactionTemplate.execute(_ -> {
            User created = new User(name, name + "@example.org");
            created.setPasswordHash("hash of " + name);
            created.addGroup(userGroupRepository.findByName("GROUP_EMPLOYEE"));
            entityManager.persist(created);
            return created;
        });
        // The session carries no administration role, which is what makes the admin page forbidden
        // for this user.
        String session = LoggedIn.sessionCookie(sessionRepository, user, List.of("ROLE_UI_USER", "ROLE_ANONYMOUS"));

        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + port + "/webui/admin/listUsers.html"))
                .header("Accept-Language", "en").header("Cookie", session).build(), HttpResponse.BodyHandlers.ofString());

        assertThat(response.statusCode()).isEqualTo(403);
        // The logout link shows that the denied page is rendered inside the main template for a
        // signed-in user, not as a bare error.
        assertThat(response.body()).contains("<h1>Access denied</h1>", "You do not have permission to open this page.",
                "/j_spring_security_logout\">Log out</a>");
    }
}
