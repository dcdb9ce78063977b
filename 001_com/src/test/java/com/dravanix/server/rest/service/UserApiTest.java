/*
 * Drives the user REST API through MockMvc against the real database, and checks results in the
 * JSON responses, in stored rows and in queued mails. Each test makes its own users and groups
 * through the group and user helpers, each in its own transaction. Their names carry a random
 * per-instance suffix, so repeated runs and other tests do not collide. setUp records the highest
 * audit event id before the test so eventsAbout sees only the events written afterwards. logOut
 * clears the security context so a login set in one test does not carry into the next.
 * Configuration values a test changes are put back in a finally block.
 */
package com.dravanix.server.rest.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserGroup;
import com.dravanix.server.notification.EmailNotification;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import com.jayway.jsonpath.JsonPath;

import jakarta.persistence.EntityManager;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The user REST API: an administrator manages a user from creation to deletion, each change
 * audited; the user list and lookups as far as the administrator's scope reaches; and the
 * anonymous password reset, from the request to the new password. A request the API refuses by
 * throwing is checked by its exception: the resolver that answers such refusals with 400 comes
 * with the web configuration, which is not in the build yet.
 */
class UserApiTest extends IntegrationTest {

    /**
     * Configuration key switching the recipient address book on or off; the lookup test changes it
     * and restores it.
     */
    private static final String AUTOCOMPLETION = "dravanix.recipient.autocompletion.enabled";
    /**
     * Configuration key holding the UUIDs of the groups whose members the address book offers.
     */
    private static final String AUTOCOMPLETION_GROUPS = "dravanix.recipient.autocompletion.groups";
    /**
     * Used only to build the {"type", "details"} nodes of eventsAbout and to parse each event's
     * DETAILS column.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Eight characters of a random UUID, appended to every name and address the test creates;
     * JUnit makes a new instance per test method, so each test gets its own suffix.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);
    private MockMvc mockMvc;
    private long lastEventBefore;

    @BeforeEach
    void setUp() {
        mockMvc = LoggedIn.mockMvc(context);
        // COALESCE turns an empty table into 0, so every later event has a larger id; with a
        // current maximum of 41, eventsAbout reads events from id 42 on.
        lastEventBefore = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(ID), 0) FROM AUDITEVENT", Long.class);
    }

    @AfterEach
    void logOut() {
        // The tests set their login in the thread-bound security context, which would otherwise
        // outlive the test.
        SecurityContextHolder.clearContext();
    }

    @Test
    void anAdministratorManagesAUserFromCreationToDeletionAndEachChangeIsAudited() throws Exception {
        // The acting administrator is itself a user in GROUP_ADMIN, logged in with the user-admin
        // and sender roles.
        logInAs(user("admin", "GROUP_ADMIN"));
        UserGroup team = group("team");
        String email = "managed-" + run + "@example.org";

        String created = mockMvc.perform(post("/api/2/user").contentType(MediaType.APPLICATION_JSON).content("""
                        {"user": {"email": "%s", "language": "en", "firstName": "Ada", "lastName": "Lovelace"}}""".formatted(email)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.user.email").value(email))
                .andReturn().getResponse().getContentAsString();
        // The UUID the server assigned is read back from the creation response and addresses the
        // user in every later call.
        String uuid = JsonPath.read(created, "$.user.uuid");
        String path = "/api/2/user/uuid/" + uuid;

        mockMvc.perform(get(path)).andExpect(status().isOk())
                .andExpect(jsonPath("$.user.firstName").value("Ada"))
                .andExpect(jsonPath("$.user.enabled").value(true));
        // fields the request leaves out stay as they are
        mockMvc.perform(put(path).contentType(MediaType.APPLICATION_JSON).content("""
                        {"user": {"lastName": "King", "company": "Analytical Engines"}}"""))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.user.firstName").value("Ada"))
                .andExpect(jsonPath("$.user.lastName").value("King"));
        // Group membership changes go through their own path with the group name, not through the
        // user body.
        mockMvc.perform(put(path + "/group/name/" + team.getName())).andExpect(status().isOk())
                .andExpect(jsonPath("$.user.userGroupNames", hasItem(team.getName())));
        // Disabling goes through the state sub-resource; the following GET confirms enabled became
        // false.
        mockMvc.perform(put(path + "/state").contentType(MediaType.APPLICATION_JSON).content("""
                        {"dravanixUserState": {"enabled": false}}"""))
                .andExpect(status().isOk());
        mockMvc.perform(get(path)).andExpect(jsonPath("$.user.enabled").value(false));
        mockMvc.perform(delete(path + "/group/name/" + team.getName())).andExpect(status().isOk())
                .andExpect(jsonPath("$.user.userGroupNames", not(hasItem(team.getName()))));
        // After deletion the repository no longer finds the UUID, while the audit events written
        // before stay and are read below.
        mockMvc.perform(delete(path)).andExpect(status().isOk());

        assertThat(userRepository.findByUuid(uuid)).isNull();
        List<JsonNode> events = eventsAbout(email);
        // Six events in order: the creation, one change each for the field update, the group
        // addition, the disabling and the group removal, then the deletion; the GET calls write
        // none.
        assertThat(events).extracting(event -> event.path("type").asString()).containsExactly(
                "ACCOUNT_CREATED", "ACCOUNT_CHANGED", "ACCOUNT_CHANGED", "ACCOUNT_CHANGED", "ACCOUNT_CHANGED", "ACCOUNT_DELETED");
        // subList(1, 5) takes the four ACCOUNT_CHANGED events at indexes 1 to 4, and for each
        // lists the names of its changes in order, so the field update must record exactly
        // LAST_NAME and COMPANY.
        assertThat(events.subList(1, 5)).extracting(event -> event.path("details").path("changes").values().stream()
                        .map(change -> change.path("name").asString()).toList())
                .containsExactly(List.of("LAST_NAME", "COMPANY"), List.of("GROUPS"), List.of("ENABLED"), List.of("GROUPS"));
    }

    @Test
    void theListAndLookupsShowTheUsersInTheAdministratorsScope() throws Exception {
        logInAs(user("lookup-admin", "GROUP_ADMIN"));
        UserGroup addressBook = group("book");
        User colleague = user("colleague", "GROUP_EMPLOYEE");
        // The user and group returned by the helpers come from finished transactions, so both are
        // loaded again inside this transaction before the colleague joins the address-book group.
        transactionTemplate.executeWithoutResult(_ -> entityManager.find(User.class, colleague.getId())
                .addGroup(entityManager.find(UserGroup.class, addressBook.getId())));
        // A member of GROUP_ROOT, which the GROUP_ADMIN administrator must not be able to see or
        // look up.
        User root = user("root", "GROUP_ROOT");

        // an administrator below ROOT does not see the members of the root group
        mockMvc.perform(get("/api/2/user/list")).andExpect(status().isOk())
                .andExpect(jsonPath("$.users[*].email", hasItem(colleague.getEmail())))
                .andExpect(jsonPath("$.users[*].email", not(hasItem(root.getEmail()))));
        // A colleague in scope is found by email and answered with the UUID stored for it.
        mockMvc.perform(get("/api/2/user/email/" + colleague.getEmail())).andExpect(status().isOk())
                .andExpect(jsonPath("$.user.uuid").value(colleague.getUuid()));
        // looking a user up outside that scope is refused by the method security
        mockMvc.perform(get("/api/2/user/email/" + root.getEmail())).andExpect(status().isForbidden());
        // An address no user has is answered with 400 and the exception name in the error body.
        mockMvc.perform(get("/api/2/user/email/nobody-" + run + "@example.org")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.error").value("UserNotFoundException"));

        // the address book offers the members of the configured groups only, and only while it is on
        mockMvc.perform(get("/api/2/user/autocomplete").param("query", run)).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(0));
        // The current values are kept so the finally block can restore them, whatever they were.
        Serializable enabledBefore = configManager.findValue(AUTOCOMPLETION);
        Serializable groupsBefore = configManager.findValue(AUTOCOMPLETION_GROUPS);
        try {
            configManager.saveValue(AUTOCOMPLETION, true);
            // The groups are named by UUID, as a String array.
            configManager.saveValue(AUTOCOMPLETION_GROUPS, new String[]{addressBook.getUuid()});
            // The query is the run suffix, which matches the administrator, the colleague and the
            // root user alike; contains expects exactly one entry, the colleague, the only member
            // of the configured group.
            mockMvc.perform(get("/api/2/user/autocomplete").param("query", run)).andExpect(status().isOk())
                    .andExpect(jsonPath("$[*].email", contains(colleague.getEmail())));
        } finally {
            // Restored in the finally block so later tests see the original settings, even when an
            // assertion above fails.
            configManager.saveValue(AUTOCOMPLETION_GROUPS, groupsBefore);
            configManager.saveValue(AUTOCOMPLETION, enabledBefore);
        }
    }

    @Test
    void aPasswordResetIsRequestedWithoutTellingWhoExistsAndRedeemedWithItsTicket() throws Exception {
        // The owner gets a real encoded password, so the final check can tell the old hash from
        // the new one.
        User owner = transactionTemplate.execute(_ -> {
            User user = new User("reset-" + run, "reset-" + run + "@example.org");
            user.setPasswordHash(passwordEncoder.encode("Old-Secret!pass1"));
            user.setLanguage("en");
            user.setState(40);
            user.addGroup(userGroupRepository.findByName("GROUP_EMPLOYEE"));
            entityManager.persist(user);
            return user;
        });
        // The reset endpoints are used while logged out, shown here by an anonymous authentication
        // in the security context.
        SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("key", "anonymousUser",
                AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));

        // This body is the answer for an address that exists; its user field must be empty, and it
        // serves as the reference for the unknown address.
        String known = requestReset(owner.getEmail()).andExpect(status().isOk()).andExpect(jsonPath("$.user").isEmpty())
                .andReturn().getResponse().getContentAsString();
        // five requests per address (default settings), each answered alike; the sixth is refused
        String unknown = "nobody-" + run + "@example.org";
        for (int i = 0; i < 5; i++) {
            // Each answer for the unknown address must be byte for byte the answer for the known
            // one.
            assertThat(requestReset(unknown).andExpect(status().isOk()).andReturn().getResponse().getContentAsString())
                    .isEqualTo(known);
        }
        // The limit counts per address, so the sixth request for the unknown address gets 429
        // while the known address was asked only once.
        requestReset(unknown).andExpect(status().isTooManyRequests());

        // The reset ticket is read straight from the table, as only the mail carries it to the
        // user.
        String ticket = jdbcTemplate.queryForObject("SELECT UUID FROM PROCESSTICKET WHERE USERUUID = ? AND PASSWORDRESETPROCESS = 1",
                String.class, owner.getUuid());
        // The mails are read inside a transaction and filtered to the owner's address; there must
        // be exactly one, which holds the ticket.
        List<EmailNotification> mails = transactionTemplate.execute(_ -> emailNotificationRepository.findAll().stream()
                .filter(mail -> mail.getToAddress().equals(owner.getEmail())).toList());
        assertThat(mails).singleElement().satisfies(mail -> {
            assertThat(mail.getSubject()).isEqualTo("Reset your password");
            assertThat(mail.getContent()).contains("processTicket=" + ticket);
        });

        String newPassword = "N3w-Secret!pass";
        String body = """
                {"command": {"processTicket": "%s", "password": "%s"}}""".formatted(ticket, newPassword);
        // forwardedUrl(null) asserts that the reset is answered directly, with no forward to
        // another page.
        mockMvc.perform(post("/api/2/user/reset-password").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andExpect(forwardedUrl(null));
        // The stored hash is reloaded and must match the new password.
        assertThat(passwordEncoder.matches(newPassword, ((User) userRepository.findByUuid(owner.getUuid())).getPasswordHash())).isTrue();
        // the ticket is closed with the reset
        mockMvc.perform(post("/api/2/user/reset-password").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error.message").value("link.is.expired"));
    }

    /**
     * Posts {"user": {"email": ...}} to the reset request endpoint; the address is put into the
     * JSON text as it is, so it must need no escaping.
     */
    private ResultActions requestReset(String email) throws Exception {
        return mockMvc.perform(post("/api/2/user/request-password-reset").contentType(MediaType.APPLICATION_JSON)
                .content("{\"user\": {\"email\": \"" + email + "\"}}"));
    }

    /**
     * The audit events about the account written since the test began, oldest first, each as
     * {"type": ..., "details": {...}}.
     */
    private List<JsonNode> eventsAbout(String email) {
        // Rows come back in id order, and only those written after setUp are read; each DETAILS
        // text is parsed as JSON, and events whose details.columns.AFFECTED_ACCOUNT is another
        // address are dropped.
        return jdbcTemplate.queryForList("SELECT EVENTTYPE, DETAILS FROM AUDITEVENT WHERE ID > ? ORDER BY ID", lastEventBefore)
                .stream()
                .map(row -> (JsonNode) JSON.createObjectNode().put("type", (String) row.get("EVENTTYPE"))
                        .set("details", JSON.readTree((String) row.get("DETAILS"))))
                .filter(event -> email.equals(event.path("details").path("columns").path("AFFECTED_ACCOUNT").asString()))
                .toList();
    }

    /**
     * Persists a group named name plus the run suffix in its own transaction and returns it
     * detached.
     */
    private UserGroup group(String name) {
        return transactionTemplate.execute(_ -> {
            UserGroup group = new UserGroup(name + "-" + run);
            entityManager.persist(group);
            return group;
        });
    }

    /**
     * Persists a user named and addressed after name and the run suffix, in the existing group of
     * the given name, in its own transaction; the group must exist, as findByName looks it up.
     */
    private User user(String name, String group) {
        return transactionTemplate.execute(_ -> {
            User user = new User(name + "-" + run, name + "-" + run + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.setLanguage("en");
            user.addGroup(userGroupRepository.findByName(group));
            entityManager.persist(user);
            return user;
        });
    }

    /**
     * LoggedIn.as is given the user and the role list ROLE_USER_ADMIN and ROLE_SENDER.
     */
    private static void logInAs(User admin) {
        LoggedIn.as(admin, List.of("ROLE_USER_ADMIN", "ROLE_SENDER"));
    }
}
