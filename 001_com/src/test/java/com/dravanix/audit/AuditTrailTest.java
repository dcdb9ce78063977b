/*
 * Drives three admin actions against the running program and reads the resulting rows from
 * AUDITEVENT. Before each test a fresh root-group user is saved and put into the security context
 * with web details of a made-up login request, and the highest event ID is noted; eventOf then
 * looks only above that ID and checks the actor fields against that user. After each test the
 * encoding setting is put back and the context cleared, so tests do not see each other's state.
 */
package com.dravanix.audit;

import com.dravanix.LoggedIn;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IRole;
import com.dravanix.security.ssl.DravanixSslKeyStoreService;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.authentication.details.DiagnosticWebAuthenticationDetails;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.audit.AuditAccessDenied;
import com.dravanix.server.security.audit.RecordingAccessDeniedHandler;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.altindag.ssl.util.CertificateUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The audit trail as a logged-in root administrator leaves it: a changed setting, an installed TLS
 * certificate and a denied access each write their event, read back from the AUDITEVENT table.
 */
class AuditTrailTest extends IntegrationTest {

    /**
     * The setting key changed by the config test and restored after each test.
     */
    private static final String ENCODING = "dravanix.encoding.default";

    /**
     * A PEM certificate that the certificate test installs through the admin page and deletes
     * again; its alias is computed from it rather than stored here.
     */
    private static final String CERTIFICATE = """
            -----BEGIN CERTIFICATE-----
            MIIBtTCCAVugAwIBAgIUOl6JKUMehvc/HTHZprhM/f7P+eYwCgYIKoZIzj0EAwIw
            LzEeMBwGA1UEAwwVQXVkaXQgVHJhaWwgVGVzdCBSb290MQ0wCwYDVQQKDARUZXN0
            MCAXDTI2MTIxODE0MzY0OVoYDzIxMjYxMTI0MTQzNjQ5WjAvMR4wHAYDVQQDDBVB
            dWRpdCBUcmFpbCBUZXN0IFJvb3QxDTALBgNVBAoMBFRlc3QwWTATBgcqhkjOPQIB
            BggqhkjOPQMBBwNCAAR6XJ9UTaOpyz29vuENDzVEdvdGNWSLGKplYnTPhZ/bnn+b
            153WqT6jxz6PpVFa8NxamfSMuMZsxDfyPMdFO/XQo1MwUTAdBgNVHQ4EFgQU4AMD
            94/2JOAbzndQezzDX8Ta8HowHwYDVR0jBBgwFoAU4AMD94/2JOAbzndQezzDX8Ta
            8HowDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiEAvYHd7ihP4/Xy
            grrmQjbLhysGOD6SPJl+3dYCJX/scoYCIC5RkjrPdw8oMplu3l8SjfE49svjVOB/
            YJaF/hGxHdmp
            -----END CERTIFICATE-----
            """;

    /**
     * Parses the DETAILS column, which holds JSON text.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private LoadConfigService loadConfigService;
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;
    @Autowired
    private DravanixSslKeyStoreService keyStoreService;
    @Autowired
    private AuditAccessDenied auditAccessDenied;

    private MockMvc mockMvc;
    /**
     * The principal of the user saved before each test; eventOf compares its UUID and e-mail with
     * each event's actor columns.
     */
    private UserPrincipal admin;
    private String encodingBefore;
    private long lastEventBefore;

    /**
     * Stores a new member of the root group and logs it in as the login form would: with the
     * principal and the web details of its login request.
     */
    @BeforeEach
    void logInAsRootAdministrator() {
        mockMvc = LoggedIn.mockMvc(context);
        // Noted before the test so restore can put the setting back.
        encodingBefore = loadConfigService.loadValueString(ENCODING);
        String name = "audit-admin-" + UUID.randomUUID().toString().substring(0, 8);
        admin = transactionTemplate.execute(_ -> {
            User user = new User(name, name + "@example.org");
            // Any text serves as the hash: the test never logs in with a password, it sets the
            // authentication directly below.
            user.setPasswordHash("hash of " + name);
            user.addGroup(userGroupRepository.findByName("GROUP_ROOT"));
            User saved = userRepository.save(user);
            // Authorities come from the roles the saved user has through the root group.
            return new UserPrincipal(saved.getUuid(), saved.getUsername(), saved.getEmail(),
                    saved.getRoles().stream().map(IRole::getName).toList(), true, saved.getSessionRevision());
        });
        var loginRequest = new MockHttpServletRequest("POST", "/spring-authenticate");
        // This remote address is what eventOf expects as ACTORADDRESS of every event.
        loginRequest.setRemoteAddr("192.0.2.10");
        loginRequest.addHeader("User-Agent", "AuditTrailTest");
        var authentication = UsernamePasswordAuthenticationToken.authenticated(admin, null, admin.getAuthorities());
        // The details are built from the login request, the only place the test sets the address
        // that eventOf expects on the events.
        authentication.setDetails(new DiagnosticWebAuthenticationDetails(loginRequest));
        SecurityContextHolder.getContext().setAuthentication(authentication);
        // COALESCE gives 0 on an empty table; with a maximum of 117, say, eventOf only sees events
        // with ID 118 and up.
        lastEventBefore = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(ID), 0) FROM AUDITEVENT", Map.of(), Long.class);
    }

    @AfterEach
    void restore() throws Exception {
        // Saving only when the value differs avoids a needless write.
        if (!encodingBefore.equals(loadConfigService.loadValueString(ENCODING))) {
            saveEncoding(encodingBefore);
        }
        // The context is held per thread, so clearing it keeps the admin out of whatever runs next
        // on this thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void aChangedSettingIsAuditedWithItsOldAndNewValue() throws Exception {
        // Picks a value different from the current one, so the save is a real change: ISO-8859-1
        // before gives UTF-8, anything else gives ISO-8859-1.
        String newEncoding = "ISO-8859-1".equals(encodingBefore) ? "UTF-8" : "ISO-8859-1";

        saveEncoding(newEncoding);

        // The changes may list more entries; exactly one must name the encoding key, with old and
        // new values matching.
        assertThat(eventOf("CONFIG_CHANGED").path("changes").values())
                .filteredOn(change -> ENCODING.equals(change.path("name").asString()))
                .singleElement()
                .satisfies(change -> {
                    assertThat(change.path("old").asString()).isEqualTo(encodingBefore);
                    assertThat(change.path("new").asString()).isEqualTo(newEncoding);
                });
    }

    @Test
    void anInstalledCertificateLandsInTheKeystoreAndIsAudited() throws Exception {
        String alias = CertificateUtils.generateAlias(CertificateUtils.parsePemCertificate(CERTIFICATE).getFirst());
        // A copy already in the keystore is removed first, so the POST has to install it and write
        // a fresh event.
        if (keyStoreService.getCertificates().containsKey(alias)) {
            keyStoreService.deleteCertificate(alias);
        }
        try {
            // The trailing ?* lets the redirect carry any query string.
            mockMvc.perform(post("/webui/admin/certificateInfo.html").param("pemFormattedCertificate", CERTIFICATE))
                    .andExpect(redirectedUrlPattern("/webui/admin/listCertificates.html?*"));

            assertThat(keyStoreService.getCertificates()).containsKey(alias);
            JsonNode columns = eventOf("TLS_CERTIFICATE_ADDED").path("columns");
            assertThat(columns.path("CERTIFICATE_ALIAS").asString()).isEqualTo(alias);
            assertThat(columns.path("CERTIFICATE_SUBJECT").asString()).isEqualTo("O=Test,CN=Audit Trail Test Root");
        } finally {
            // Runs even when an assertion fails, so the keystore ends the test without the
            // certificate.
            keyStoreService.deleteCertificate(alias);
        }
    }

    @Test
    void aDeniedAccessIsAuditedAndAnsweredWithForbidden() throws Exception {
        var request = new MockHttpServletRequest("GET", "/webui/admin/listConfig.html");
        var response = new MockHttpServletResponse();

        // The handler is called directly, not through the filter chain; eventOf still expects the
        // admin as actor because the security context holds the admin's authentication.
        new RecordingAccessDeniedHandler(auditAccessDenied).handle(request, response, new AccessDeniedException("Access is denied"));

        // The handler itself answers 403, besides writing the event.
        assertThat(response.getStatus()).isEqualTo(403);
        JsonNode columns = eventOf("ACCESS_DENIED").path("columns");
        assertThat(columns.path("HTTP_METHOD").asString()).isEqualTo("GET");
        assertThat(columns.path("PATH").asString()).isEqualTo("/webui/admin/listConfig.html");
        assertThat(columns.path("REASON").asString()).isEqualTo("FORBIDDEN");
    }

    private void saveEncoding(String value) throws Exception {
        // The value is put into the JSON text as it stands; both values used here need no
        // escaping.
        mockMvc.perform(put("/api/2/admin/config/groups/config.group.baseSettings")
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"values\": {\"" + ENCODING + "\": \"" + value + "\"}}"))
                .andExpect(status().isOk());
    }

    /**
     * The details of the one event of the type written since the test began, which must name the
     * logged-in administrator, with the address of its login, as its actor.
     */
    private JsonNode eventOf(String eventType) {
        // Only events of the given type above the mark taken before the test count, so events from
        // other tests or earlier runs are left out.
        List<Map<String, Object>> events = jdbcTemplate.queryForList(
                "SELECT * FROM AUDITEVENT WHERE ID > :id AND EVENTTYPE = :type",
                Map.of("id", lastEventBefore, "type", eventType));
        // Exactly one such event must exist; a second write for the same action would fail here.
        assertThat(events).singleElement().satisfies(event -> {
            assertThat(event).containsEntry("ACTORTYPE", "USER")
                    .containsEntry("ACTORUUID", admin.getUserUuid())
                    .containsEntry("ACTOREMAIL", admin.getEmail())
                    .containsEntry("ACTORADDRESS", "192.0.2.10");
        });
        // getFirst is the single element just asserted; DETAILS is read as a string and parsed
        // into a tree.
        return JSON.readTree((String) events.getFirst().get("DETAILS"));
    }
}
