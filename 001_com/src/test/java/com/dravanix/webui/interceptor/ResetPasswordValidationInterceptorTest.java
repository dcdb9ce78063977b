/*
 * Sends real requests through the started application. A user is stored in its own transaction,
 * and a reset ticket is created for that user through the process manager. The reset-password page
 * is then requested with that ticket, with the same ticket after its expiry is moved into the past
 * in the database, with an unknown ticket, with an empty ticket, and with no ticket at all.
 */
package com.dravanix.webui.interceptor;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.endsWith;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.model.User;

import jakarta.persistence.EntityManager;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * The reset-password page opens only for the reset link's valid ticket: without one, or with an
 * unknown or expired ticket, the visitor is sent to the failure page.
 */
class ResetPasswordValidationInterceptorTest extends IntegrationTest {

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private IProcessManager processManager;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Test
    void onlyAValidResetTicketOpensTheResetPasswordPage() throws Exception {
        // springSecurity() adds the security filters to the mock requests, so the page is reached
        // through them.
        MockMvc mockMvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        // The random suffix keeps this run's user name and address from clashing with a user
        // already stored.
        String name = "reset-page-" + UUID.randomUUID().toString().substring(0, 8);
        // The transaction commits before the ticket is made, so the process manager and the later
        // requests can find the user.
        User user = transactionTemplate.execute(_ -> {
            User created = new User(name, name + "@example.org");
            created.setPasswordHash("hash of " + name);
            entityManager.persist(created);
            return created;
        });
        String ticket = processManager.createPasswordResetTicket(user).getUuid();

        // The configuration script tag in the body shows that the reset-password page itself was
        // rendered.
        mockMvc.perform(get("https://localhost/reset-password").param("processTicket", ticket))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("<script id=\"secutransfer-configuration\"")));

        // Moves the ticket's expiry to one second before now in plain SQL, so the same ticket is
        // now expired rather than unknown.
        transactionTemplate.executeWithoutResult(_ -> jdbcTemplate.update(
                "UPDATE PROCESSTICKET SET EXPIRATIONTIMESTAMP = :past WHERE UUID = :uuid",
                Map.of("past", System.currentTimeMillis() - 1_000L, "uuid", ticket)));
        // The expired ticket, a ticket that does not exist and an empty parameter must all
        // redirect to the failure page.
        for (String processTicket : new String[] {ticket, "unknown-ticket", ""}) {
            mockMvc.perform(get("https://localhost/reset-password").param("processTicket", processTicket))
                    .andExpect(status().isFound())
                    .andExpect(header().string("Location", endsWith("/reset-password-failure")));
        }
        // A request without the parameter is treated the same way.
        mockMvc.perform(get("https://localhost/reset-password"))
                .andExpect(status().isFound())
                .andExpect(header().string("Location", endsWith("/reset-password-failure")));
    }
}
