/*
 * Checks where a config value comes from and which source wins. Reads go through LoadConfigService
 * and IConfigManager, and saves go through IConfigManager. The GLOBALPROPERTY table is queried
 * directly to see a save reach the database. A group property is then attached to one of two
 * stored users, so the group-scoped lookup can be compared for each of them logged in and for
 * nobody logged in. Saved values stay in the shared test database. The support URL keeps the
 * home-folder value even after the second test saves another one, so the first test's expectation
 * holds in any run order.
 */
package com.dravanix.config.manager;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravanix.Employees;
import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserGroup;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Config values as the started program serves them: defaults from config-definition.xml, the
 * administrator's overrides from the home folder's config folder, and values the program saves.
 */
class ConfigManagerTest extends IntegrationTest {

    @Autowired
    private LoadConfigService loadConfigService;

    @Autowired
    private IConfigManager configManager;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private IUserRepository userRepository;

    @Autowired
    private IUserGroupRepository userGroupRepository;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @Test
    void defaultsAndHomeFolderOverridesAreServed() {
        // The storage home is expected from the defaults, while the expected support URL is the
        // home folder's override rather than a default.
        assertThat(loadConfigService.loadValueString("dravanix.storage.home")).isEqualTo("storage");
        assertThat(loadConfigService.loadValueBooleanPrimitive("config.group.datarooms.enabled")).isFalse();
        assertThat(loadConfigService.loadValueString("dravanix.support.url")).isEqualTo("http://localhost:8080/support-from-home");
        // An unknown key yields null rather than an exception, so callers of findValue have to
        // handle null.
        assertThat(configManager.findValue("no.such.key")).isNull();
    }

    @Test
    void aSavedValueIsStoredAndServedButAnOverrideWins() {
        // Two saves: the privacy URL has no home-folder override, so the saved value should be
        // served; the support URL has one, which must keep winning.
        configManager.saveValue("dravanix.privacy.url", "http://localhost:8080/privacy");
        configManager.saveValue("dravanix.support.url", "http://localhost:8080/support-saved");

        assertThat(loadConfigService.loadValueString("dravanix.privacy.url")).isEqualTo("http://localhost:8080/privacy");
        // Counting rows by key shows the save reached the database as exactly one row.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM GLOBALPROPERTY WHERE PROPERTYKEY = ?", Integer.class,
                "dravanix.privacy.url")).isEqualTo(1);
        // Despite the save just made, the home-folder value still comes back: an override outranks
        // a saved value.
        assertThat(loadConfigService.loadValueString("dravanix.support.url")).isEqualTo("http://localhost:8080/support-from-home");
    }

    @Test
    void invalidValuesAndUnlicensedModulesAreRefused() {
        // A string that is not a URL fails validation with the message key config.value.invalid.
        assertThatThrownBy(() -> configManager.saveValue("dravanix.privacy.url", "not a url"))
                .isInstanceOf(ConfigException.class).hasMessage("config.value.invalid");
        // Enabling the data rooms module is refused for lack of a licence; the next assertion
        // confirms the value stayed false after the refused save.
        assertThatThrownBy(() -> configManager.saveValue("config.group.datarooms.enabled", true))
                .isInstanceOf(ConfigException.class).hasMessage("config.module.not.licensed");
        assertThat(loadConfigService.loadValueBooleanPrimitive("config.group.datarooms.enabled")).isFalse();
    }

    @Test
    void aGroupScopedKeyAnswersTheLoggedInMembersGroupValueAndTheDefaultToOthers() {
        User member = Employees.stored("config", "Secret-Pass-123", transactionTemplate, userRepository, userGroupRepository, passwordEncoder);
        User other = Employees.stored("config", "Secret-Pass-123", transactionTemplate, userRepository, userGroupRepository, passwordEncoder);
        // In one transaction the group is saved and added to the member loaded fresh by uuid, so
        // the membership is persisted; the group name embeds the member's username to keep it
        // distinct per user.
        transactionTemplate.executeWithoutResult(_ -> {
            UserGroup group = new UserGroup("GROUP_NO_DELETE_" + member.getUsername());
            // The group property turns the share-deletable flag off, only for members of this
            // group.
            group.addProperty("dravanix.delivery.share.deletable", false);
            ((User) userRepository.findByUuid(member.getUuid())).addGroup(userGroupRepository.save(group));
        });
        // The finally clears the security context so a failing assertion cannot leave a user
        // logged in for later tests.
        try {
            LoggedIn.as(member, List.of("ROLE_USER"));
            // The member gets the group's false; the other user, outside the group, falls back to
            // the default true.
            assertThat(configManager.findValueBoolean("dravanix.delivery.share.deletable")).isFalse();
            LoggedIn.as(other, List.of("ROLE_USER"));
            assertThat(configManager.findValueBoolean("dravanix.delivery.share.deletable")).isTrue();
        } finally {
            SecurityContextHolder.clearContext();
        }
        // With nobody logged in, the lookup again answers the default true.
        assertThat(configManager.findValueBoolean("dravanix.delivery.share.deletable")).isTrue();
    }
}
