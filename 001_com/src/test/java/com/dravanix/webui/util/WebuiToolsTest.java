/*
 * Calls the static checks of WebuiTools directly. Helper methods build a user whose roles all sit
 * in one group named senders, and a navigation entry whose attributes come from key-value pairs.
 * The tests then read which role, group, feature and licence requirements let that user see the
 * entry.
 */
package com.dravanix.webui.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.server.model.Role;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserGroup;
import com.dravanix.webui.navigation.NavigationEntry;

import java.io.Serializable;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The visibility and permission rules the templates and the navigation apply, with the licence
 * the started program holds (none).
 */
class WebuiToolsTest extends IntegrationTest {

    private static User user(String... roleNames) {
        UserGroup group = new UserGroup("senders");
        for (String roleName : roleNames) {
            group.addRole(new Role(roleName));
        }
        User user = new User("alice", "alice@example.org");
        user.addGroup(group);
        return user;
    }

    /**
     * Arguments alternate key and value; an odd count reads past the array's end and throws.
     */
    private static NavigationEntry entry(String... attrs) {
        NavigationEntry entry = new NavigationEntry("inbox", "/secumails/inbox", "inbox.title");
        for (int i = 0; i < attrs.length; i += 2) {
            entry.getAttrs().put(attrs[i], attrs[i + 1]);
        }
        return entry;
    }

    private static boolean visible(User user, NavigationEntry entry, Map<String, Boolean> featureFlags) {
        // The third argument is always an empty map here, so only the user, the entry's attributes
        // and the feature flags decide.
        return WebuiTools.hasPermissionToViewEntry(user, entry, Map.<String, Serializable>of(), featureFlags);
    }

    @Test
    void permissionsNameGroupsOrRoles() {
        User sender = user("ROLE_SENDER");

        assertThat(WebuiTools.hasPermission(sender, "GROUP_admins|ROLE_SENDER")).isTrue();
        // Being in the group senders matches neither the bare group name nor GROUP_senders.
        assertThat(WebuiTools.hasPermission(sender, "senders")).isFalse();
        assertThat(WebuiTools.hasPermission(sender, "GROUP_senders")).isFalse();
        // A null user or an empty requirement gives false rather than an error.
        assertThat(WebuiTools.hasPermission(null, "ROLE_SENDER")).isFalse();
        assertThat(WebuiTools.hasPermission(sender, "")).isFalse();
    }

    @Test
    void anEntryIsVisibleOnlyWhenEveryRequirementHolds() {
        User sender = user("ROLE_SENDER", "ROLE_UI_USER");
        User uiUser = user("ROLE_UI_USER");

        // An ampersand requires every listed role, so the user without ROLE_SENDER is refused.
        assertThat(visible(sender, entry("visibleFor", "ROLE_SENDER & ROLE_UI_USER"), Map.of())).isTrue();
        assertThat(visible(uiUser, entry("visibleFor", "ROLE_SENDER & ROLE_UI_USER"), Map.of())).isFalse();
        // a role whose name lies within the required one's is not that role; "A|B" asks for either
        assertThat(visible(sender, entry("visibleFor", "ROLE_SENDER_EXTERNAL"), Map.of())).isFalse();
        assertThat(visible(uiUser, entry("visibleFor", "ROLE_ADMIN|ROLE_UI_USER"), Map.of())).isTrue();
        // An entry with no visibleFor attribute is hidden, even from a user with roles.
        assertThat(visible(sender, entry(), Map.of())).isFalse();
        // A module requirement hides the entry, because the started program holds no licence and
        // so no module is licensed.
        assertThat(visible(sender, entry("visibleFor", "ROLE_SENDER", "requiresModule", "GROUP_x|ROLE_UI_USER,ROLE_AUDITOR"),
                Map.of())).isFalse();
        assertThat(visible(sender, entry("visibleFor", "ROLE_SENDER", "requiresFeature", "flows"), Map.of("flows", true)))
                .isTrue();
        // A feature flag that is absent from the map counts as off.
        assertThat(visible(sender, entry("visibleFor", "ROLE_SENDER", "requiresFeature", "flows"), Map.of())).isFalse();
        assertThat(visible(sender, entry("visibleFor", "ROLE_SENDER", "requiresLicense", "true"), Map.of())).isFalse();
        // With requiresLicense set, adding ROLE_SECUROOMS_USER makes the entry visible, where the
        // sender alone is refused.
        assertThat(visible(user("ROLE_SENDER", "ROLE_SECUROOMS_USER"), entry("visibleFor", "ROLE_SENDER",
                "requiresLicense", "true"), Map.of())).isTrue();
    }

    @Test
    void withoutALicenceNoModuleIsLicensed() {
        assertThat(WebuiTools.isModuleLicensed("config.group.enterprise.ui")).isFalse();
    }
}
