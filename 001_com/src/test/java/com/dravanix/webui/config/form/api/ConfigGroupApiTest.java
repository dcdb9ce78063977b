/*
 * Runs as a root-group member who is put into the security context before each test, sends PUT and
 * GET requests through MockMvc, and then checks the stored value with LoadConfigService instead of
 * trusting the response alone. The encoding value read in setup is the baseline for each test: the
 * invalid-value test compares against it, and teardown writes it back through the same PUT only
 * when a test changed it. The tracking test instead writes settings directly through
 * IConfigManager and points the process-wide HTTPS socket factory at a PipServerStandIn, then
 * waits there for events. Its finally block restores the factory and switches both program flags
 * off.
 */
package com.dravanix.webui.config.form.api;

import com.dravanix.LoggedIn;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IRole;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.stubs.pip.PipServerStandIn;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * The system settings over REST, called by a logged-in root administrator: the group list, and
 * saving a value of the base settings, which is stored when valid and answered with the key and
 * its message when not.
 */
class ConfigGroupApiTest extends IntegrationTest {

    /**
     * Base path of the groups list; saveEncoding and switchProgram append a group name after a
     * slash to save that group's values.
     */
    private static final String GROUPS = "/api/2/admin/config/groups";
    /**
     * The group name is used both to find the group's label in the listing and as the last segment
     * of the PUT path.
     */
    private static final String BASE_SETTINGS = "config.group.baseSettings";
    /**
     * Every write in this class goes through this key except the tracking test, and restore
     * compares its current value with encodingBefore.
     */
    private static final String ENCODING = "dravanix.encoding.default";

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private LoadConfigService loadConfigService;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private IConfigManager configManager;

    private MockMvc mockMvc;

    /**
     * Baseline for the current test; the valid-value test changes the key to ISO-8859-1, and
     * restore uses this field to put it back.
     */
    private String encodingBefore;

    /**
     * Stores a new member of the root group and puts the principal the login would build for it
     * into the security context.
     */
    @BeforeEach
    void logInAsRootAdministrator() {
        mockMvc = LoggedIn.mockMvc(context);
        // Read before any request of the test, so the baseline cannot reflect this test's own
        // changes.
        encodingBefore = loadConfigService.loadValueString(ENCODING);
        // An eight-character random suffix keeps the user name unique across tests and runs, e.g.
        // config-admin-3f9a2c1b.
        String name = "config-admin-" + UUID.randomUUID().toString().substring(0, 8);
        // The save and the building of the principal share one transaction, and the principal
        // takes its UUID and session revision from the saved entity, not from the unsaved one.
        UserPrincipal principal = transactionTemplate.execute(_ -> {
            User admin = new User(name, name + "@example.org");
            admin.setPasswordHash("hash of " + name);
            admin.addGroup(userGroupRepository.findByName("GROUP_ROOT"));
            User saved = userRepository.save(admin);
            // The role names reach the principal only through the GROUP_ROOT membership added
            // above, so its authorities are those of that group.
            return new UserPrincipal(saved.getUuid(), saved.getUsername(), saved.getEmail(),
                    saved.getRoles().stream().map(IRole::getName).toList(), true, saved.getSessionRevision());
        });
        // Authenticated token with no credentials; its authorities come from the principal so they
        // match its role names.
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities()));
    }

    @AfterEach
    void restore() throws Exception {
        // Writes back only a changed value, so tests that leave the setting alone send no extra
        // request; the write goes through the API and must answer 200.
        if (!encodingBefore.equals(loadConfigService.loadValueString(ENCODING))) {
            saveEncoding(encodingBefore).andExpect(status().isOk());
        }
        // Cleared after the restore because that PUT still runs as the logged-in root user.
        SecurityContextHolder.clearContext();
    }

    /**
     * Builds the JSON body by concatenation, so the value must contain no quote or backslash; e.g.
     * ISO-8859-1 gives a values object with the single entry ENCODING mapped to "ISO-8859-1".
     */
    private ResultActions saveEncoding(String value) throws Exception {
        return mockMvc.perform(put(GROUPS + "/" + BASE_SETTINGS)
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"values\": {\"" + ENCODING + "\": \"" + value + "\"}}"));
    }

    /**
     * A group without properties has nothing to edit and is left out.
     */
    @Test
    void theGroupsAreListedWithTheirTitles() throws Exception {
        // The JSONPath filter selects entries by name. An empty match for the wildcard blacklist
        // group shows that the group does not appear at all.
        mockMvc.perform(get(GROUPS))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.name == '" + BASE_SETTINGS + "')].label").value("Base settings"))
                .andExpect(jsonPath("$[?(@.name == 'config.group.wildcard.blacklist')]").isEmpty());
    }

    @Test
    void aValidValueIsSaved() throws Exception {
        // ISO-8859-1 is a charset known to the JVM, so the save is accepted, and the answer
        // reports that no restart is needed.
        saveEncoding("ISO-8859-1")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.restartRequired").value(false));

        // Reading the value back shows that it was stored and not only accepted.
        assertThat(loadConfigService.loadValueString(ENCODING)).isEqualTo("ISO-8859-1");
    }

    @Test
    void anInvalidValueIsAnsweredWithItsKeyAndNothingIsSaved() throws Exception {
        // A name that is not a charset is refused with 400, and the error map is keyed by the
        // setting key itself.
        saveEncoding("no-such-charset")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.fieldErrors['" + ENCODING + "']").isNotEmpty());

        // A refused save writes nothing: the value still equals the baseline, so restore has
        // nothing to do.
        assertThat(loadConfigService.loadValueString(ENCODING)).isEqualTo(encodingBefore);
    }

    /**
     * Saves only the account-wide flag of the product improvement group and requires 200; each
     * call should yield one Tracking Stopped or Tracking Started event.
     */
    private void switchProgram(boolean enabled) throws Exception {
        mockMvc.perform(put(GROUPS + "/config.group.productImprovementProgram").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"values\": {\"dravanix.productImprovementProgram.global.enabled\": " + enabled + "}}"))
                .andExpect(status().isOk());
    }

    /**
     * With the product improvement program switched on, a new start page is sent to the PIP
     * server (here its stand-in) as the StartPageConfigured event of the tracking plan, and the
     * administrator switching it off and on for the whole account as Tracking Stopped and Started.
     */
    @Test
    void aNewStartPageIsTrackedAtThePipServer(@TempDir Path standInFolder) throws Exception {
        // Keeps the JVM-wide default so it can be restored in finally, because the line below
        // affects every HttpsURLConnection in the process.
        SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Port 0 lets the server pick a free port, and try-with-resources closes it even when an
        // assertion fails.
        try (PipServerStandIn pipServer = PipServerStandIn.start(0, standInFolder)) {
            // Outgoing HTTPS connections now use the client SSL context of the PipServerStandIn,
            // which lets them reach it.
            HttpsURLConnection.setDefaultSSLSocketFactory(pipServer.createClientSslContext().getSocketFactory());
            // Turns both program flags on, points the event URL at the local server, and sets a
            // start page that differs from the one the PUT below saves.
            configManager.saveValues(Map.of("dravanix.productImprovementProgram.enabled", true,
                    "dravanix.productImprovementProgram.global.enabled", true,
                    "dravanix.amplitude.server.url", pipServer.getHttpApiUrl(),
                    "dravanix.layout.startPage", "SECUMAILS"));

            // The new start page goes through the layout group endpoint, so the event has to come
            // from that API save.
            mockMvc.perform(put(GROUPS + "/config.group.layout").contentType(MediaType.APPLICATION_JSON)
                            .content("{\"values\": {\"dravanix.layout.startPage\": \"SECUROOMS\"}}"))
                    .andExpect(status().isOk());

            // Allows up to 30 seconds for delivery; singleElement fails on zero or on duplicate
            // events, and the event must carry the new page value.
            assertThat(pipServer.awaitEvents("Start Page Configured", Duration.ofSeconds(30)))
                    .singleElement()
                    .satisfies(event -> assertThat(event.eventProperties()).containsEntry("start_page", "SECUROOMS"));

            // the administrator switching the program off and on again for the whole account
            pipServer.clearReceivedEvents();
            // Received events were cleared just before this call, so the one Tracking Stopped
            // event must come from this switch; the account scope marks the account-wide flag.
            switchProgram(false);
            assertThat(pipServer.awaitEvents("Tracking Stopped", Duration.ofSeconds(30)))
                    .singleElement()
                    .satisfies(event -> assertThat(event.eventProperties()).containsEntry("tracking_scope", "account"));
            // Cleared again so that the Tracking Started check sees only the events of the next
            // switch.
            pipServer.clearReceivedEvents();
            switchProgram(true);
            assertThat(pipServer.awaitEvents("Tracking Started", Duration.ofSeconds(30)))
                    .singleElement()
                    .satisfies(event -> assertThat(event.eventProperties()).containsEntry("tracking_scope", "account"));
        } finally {
            // Restored even after a failure, so later tests use the default trust again.
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
            // Turns both flags off so that no later test sends events, because this server is
            // closed by the time the test ends.
            configManager.saveValues(Map.of("dravanix.productImprovementProgram.enabled", false,
                    "dravanix.productImprovementProgram.global.enabled", false));
        }
    }
}
