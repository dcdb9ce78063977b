/*
 * Creates a fresh group with three roles in setUp and logs in a GROUP_ADMIN member through
 * LoggedIn.as. The tests then drive the group page controller through MockMvc and read the model
 * it returns, and check stored state by loading the group again inside a transaction. The creation
 * test instead takes a session cookie and talks to the running server: it scrapes the form action
 * and hidden fields from the rendered HTML and posts them back. The navigation test builds a
 * NavigationInterceptor by hand and calls preHandle and then postHandle on the same request, as a
 * request would, and reads the request attributes they leave.
 */
package com.dravanix.webui.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IRole;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserGroup;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.webui.controller.EditUserGroupController.PermissionBean;
import com.dravanix.webui.form.UserGroupFormBean;
import com.dravanix.webui.navigation.NavigationEntry;
import com.dravanix.webui.navigation.NavigationInstance;
import com.dravanix.webui.navigation.NavigationInterceptor;
import com.dravanix.webui.navigation.NavigationLoader;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.session.SessionRepository;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.validation.BindingResult;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;

/**
 * The legacy user group page: an administrator opens a group with its roles and settings, saves a
 * new name, roles and setting, and gets validation errors back for a taken name and a minimum
 * above the maximum; creates a group through the form as the started server renders it; and the
 * navigation that frames every legacy page with the main template.
 */
class EditUserGroupPageTest extends IntegrationTest {

    /**
     * Path of the group page; the navigation test also expects this path to map to the
     * editUserGroup entry.
     */
    private static final String PAGE = "/webui/admin/editUserGroup.html";

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private IUserGroupManager userGroupManager;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private NavigationLoader navigationLoader;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private SessionRepository<?> sessionRepository;
    @LocalServerPort
    private int port;

    /**
     * Suffix that keeps group and user names unique between runs, e.g. Team 3f9a2c1b.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);
    private MockMvc mockMvc;
    /**
     * UUID of the group created in setUp, which the tests open and save.
     */
    private String groupUuid;
    /**
     * Administrator saved in setUp; the creation test builds its session from this user.
     */
    private User admin;

    @BeforeEach
    void setUp() {
        mockMvc = LoggedIn.mockMvc(context);
        // Creates the group in a transaction with three roles, passing the three false flags as
        // they stand; the save tests later compare against this name and these roles.
        groupUuid = transactionTemplate.execute(_ -> userGroupManager.getOrCreateGroupAndAssignRoles("Team " + run,
                List.of("ROLE_ANONYMOUS", "ROLE_UI_USER", "ROLE_RECEIVER"), false, false, false).getUuid());
        // Runs after the group exists, so every test starts logged in with the group already
        // stored.
        logInAsAdministrator();
    }

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    @SuppressWarnings("unchecked")
    void anAdministratorOpensTheGroupAndSavesItsNameRolesAndSetting() throws Exception {
        // a group beyond the administrator's scope, granting a role he may not administer, stays closed
        String rootGroupUuid = transactionTemplate.execute(_ -> userGroupRepository.findByName("GROUP_ROOT").getUuid());
        // Opening such a group is refused outright with 403 instead of returning a page.
        mockMvc.perform(get(PAGE).param("userGroupUuid", rootGroupUuid)).andExpect(status().isForbidden());

        // The model holds the group itself and a form bean that carries the group and its
        // settings.
        Map<String, Object> model = mockMvc.perform(get(PAGE).param("userGroupUuid", groupUuid))
                .andExpect(status().isOk()).andReturn().getModelAndView().getModel();

        assertThat(((IUserGroup) model.get("userGroup")).getName()).isEqualTo("Team " + run);
        UserGroupFormBean form = (UserGroupFormBean) model.get("form");
        assertThat(form.getUserGroup().getName()).isEqualTo("Team " + run);
        // Settings come as strings, so the cleanup flag reads as the text false.
        assertThat(form.getProperties()).containsEntry("dravanix.delivery.cleanup.enabled", "false");
        List<PermissionBean> general = (List<PermissionBean>) model.get("permissions");
        // The general permissions are the roles this administrator may grant; the root role and
        // one more user role are not among them.
        assertThat(general).extracting(PermissionBean::getPermission).contains("ROLE_RECEIVER", "ROLE_SENDER", "ROLE_ANONYMOUS")
                .doesNotContain("ROLE_ROOT", "ROLE_SECUROOMS_USER");
        // Administration roles are listed separately, exactly these two and in this order.
        assertThat((List<PermissionBean>) model.get("administrationPermissions")).extracting(PermissionBean::getPermission)
                .containsExactly("ROLE_ADMIN", "ROLE_USER_ADMIN");

        // Posts a name padded with spaces, a role set that replaces ROLE_RECEIVER with
        // ROLE_SENDER, and two cleanup settings given as text.
        Map<String, Object> saved = mockMvc.perform(post(PAGE).param("userGroupUuid", groupUuid)
                        .param("userGroup.name", "  Renamed " + run + " ").param("userGroup.description", "The renamed team")
                        .param("roles", "ROLE_ANONYMOUS", "ROLE_UI_USER", "ROLE_SENDER")
                        .param("properties[dravanix.delivery.cleanup.enabled]", "true")
                        .param("properties[dravanix.delivery.cleanup.expiration.max]", "30"))
                .andExpect(status().isOk()).andReturn().getModelAndView().getModel();

        // A successful save stays on the page with 200 and an errors result that holds no errors.
        assertThat(((BindingResult) saved.get("errors")).hasErrors()).isFalse();
        transactionTemplate.executeWithoutResult(_ -> {
            UserGroup group = userGroupRepository.findByUuid(groupUuid);
            // The spaces around the name are trimmed before storing.
            assertThat(group.getName()).isEqualTo("Renamed " + run);
            assertThat(group.getDescription()).isEqualTo("The renamed team");
            // Roles are replaced, not merged, so ROLE_RECEIVER is gone.
            assertThat(group.getRoles()).extracting(IRole::getName)
                    .containsExactlyInAnyOrder("ROLE_ANONYMOUS", "ROLE_UI_USER", "ROLE_SENDER");
            assertThat(group.<Boolean>getProperty("dravanix.delivery.cleanup.enabled")).isTrue();
            // The text 30 is stored as a Long and the flag as a Boolean.
            assertThat(group.<Long>getProperty("dravanix.delivery.cleanup.expiration.max")).isEqualTo(30L);
        });
    }

    @Test
    void aTakenNameAndAMinimumAboveTheMaximumAreRejectedAndNothingIsSaved() throws Exception {
        // GROUP_GUEST is the name of an existing group, and a minimum of 40 against a maximum of
        // 30 breaks the cleanup range.
        Map<String, Object> model = mockMvc.perform(post(PAGE).param("userGroupUuid", groupUuid)
                        .param("userGroup.name", "GROUP_GUEST").param("roles", "ROLE_ANONYMOUS")
                        .param("properties[dravanix.delivery.cleanup.enabled]", "true")
                        .param("properties[dravanix.delivery.cleanup.expiration.min]", "40")
                        .param("properties[dravanix.delivery.cleanup.expiration.max]", "30"))
                .andExpect(status().isOk()).andReturn().getModelAndView().getModel();

        BindingResult errors = (BindingResult) model.get("errors");
        // Each failure is reported on its own field with its own code, and the range error is
        // placed on the minimum.
        assertThat(errors.getFieldError("userGroup.name").getCode()).isEqualTo("notUnique.userGroup");
        assertThat(errors.getFieldError("properties[dravanix.delivery.cleanup.expiration.min]").getCode())
                .isEqualTo("userGroup.smallerThan");
        // Nothing from the failed post is stored: the name and the three roles are those from
        // setUp, and the cleanup flag has no value.
        transactionTemplate.executeWithoutResult(_ -> {
            UserGroup group = userGroupRepository.findByUuid(groupUuid);
            assertThat(group.getName()).isEqualTo("Team " + run);
            assertThat(group.getRoles()).hasSize(3);
            assertThat(group.<Boolean>getProperty("dravanix.delivery.cleanup.enabled")).isNull();
        });
    }

    @Test
    void aNewGroupIsSavedFromTheFormAsTheRenderedPageSendsIt() throws Exception {
        // The session carries the administrator's role names, read again from the stored user.
        String session = LoggedIn.sessionCookie(sessionRepository, admin, transactionTemplate.execute(_ ->
                userRepository.findByUuid(admin.getUuid()).getRoles().stream().map(IRole::getName).toList()));
        // userGroupUuid=new opens the empty form for a new group.
        String page = send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + PAGE + "?userGroupUuid=new")), session).body();

        // the form's address and every hidden field it sends, then the name and roles filled in
        Matcher action = Pattern.compile("<form id=\"form\" action=\"([^\"]+)\"").matcher(page);
        // Without an action attribute on the form the test cannot post, so its absence fails here.
        assertThat(action.find()).isTrue();
        // The name and two roles are filled in; the plus sign is a form-encoded space, so the
        // stored name is Created followed by the run suffix.
        StringBuilder form = new StringBuilder("userGroup.name=Created+" + run + "&roles=ROLE_ANONYMOUS&roles=ROLE_SENDER");
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        // Appends each hidden input as name=value in page order, taken as rendered without
        // encoding it again.
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(hidden.group(2));
        }
        // Posts to the form's own action, resolved against the server root.
        HttpResponse<String> saved = send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + action.group(1)))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())), session);

        // The rendered answer confirms the save, and the group is then found under the name with
        // the plus read as a space.
        assertThat(saved.body()).contains("The user group has been saved.");
        transactionTemplate.executeWithoutResult(_ -> assertThat(userGroupRepository.findByName("Created " + run).getRoles())
                .extracting(IRole::getName).containsExactlyInAnyOrder("ROLE_ANONYMOUS", "ROLE_SENDER"));
    }

    /**
     * Adds the language and the session cookie to any request; the client does not follow
     * redirects.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request, String session) throws Exception {
        return HttpClient.newHttpClient().send(request.header("Accept-Language", "en").header("Cookie", session).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void theNavigationSelectsTheEntryOfThePathAndFramesItWithTheMainTemplate() throws Exception {
        // Built outside the context, with its two dependencies set by hand.
        NavigationInterceptor interceptor = new NavigationInterceptor();
        interceptor.setConfigManager(configManager);
        interceptor.setNavigationLoader(navigationLoader);

        MockHttpServletRequest request = new MockHttpServletRequest("GET", PAGE);
        // preHandle chooses the entry for the request path and lets the request continue.
        assertThat(interceptor.preHandle(request, new MockHttpServletResponse(), null)).isTrue();
        ModelAndView page = new ModelAndView("webui/admin/editUserGroup");
        // postHandle adds the navigation, links and layout to the request and replaces the view
        // with the main template.
        interceptor.postHandle(request, new MockHttpServletResponse(), null, page);

        // The selected entry is the one for the page path.
        NavigationInstance navi = (NavigationInstance) request.getAttribute("navi");
        assertThat(navi.getSelectedEntry().getId()).isEqualTo("editUserGroup");
        // The breadcrumb runs from webui through admin to the page, and admin has children.
        assertThat(navi.getBreadCrumb()).extracting(NavigationEntry::getId).containsExactly("webui", "admin", "editUserGroup");
        assertThat(navi.getBreadCrumb().get(1).getNumberOfChildren()).isPositive();
        // startup copied the page's endpoint rule onto the entry
        assertThat(navi.getSelectedEntry().getAttrs()).containsEntry("visibleFor", "ROLE_ADMIN|ROLE_USER_ADMIN");
        // The links map entry ids to their paths.
        assertThat((Map<String, String>) request.getAttribute("link")).containsEntry("editUserGroup", PAGE)
                .containsEntry("mySettings", "/webui/mySettings.html");
        Map<String, Map<String, String>> layout = (Map<String, Map<String, String>>) request.getAttribute("layout");
        // The page's own view becomes the body include, next to the design and modal includes.
        assertThat(layout.get("includes")).containsEntry("body", "/webui/templates/body/admin/editUserGroup.jsp")
                .containsKeys("design", "modal");
        assertThat(layout.get("properties")).containsEntry("showMenu", "true");
        assertThat(page.getViewName()).isEqualTo(DRAVANIXModelAndView.MAIN_TEMPLATE);

        // a redirect stays one, and a path of no entry is left alone
        ModelAndView redirect = new ModelAndView("redirect:/webui/mySettings.html");
        // Uses the same request whose navigation is already set; only the view name of the
        // redirect is checked.
        interceptor.postHandle(request, new MockHttpServletResponse(), null, redirect);
        assertThat(redirect.getViewName()).isEqualTo("redirect:/webui/mySettings.html");
        // A path with no navigation entry still passes but leaves no navi attribute.
        MockHttpServletRequest other = new MockHttpServletRequest("GET", "/webui/admin/samlSelfService/isSamlEnabled");
        assertThat(interceptor.preHandle(other, new MockHttpServletResponse(), null)).isTrue();
        assertThat(other.getAttribute("navi")).isNull();
    }

    /**
     * Saves a GROUP_ADMIN member, then logs in with the role names read back in a second
     * transaction.
     */
    private void logInAsAdministrator() {
        String name = "group-admin-" + run;
        admin = transactionTemplate.execute(_ -> {
            User user = new User(name, name + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.addGroup(userGroupRepository.findByName("GROUP_ADMIN"));
            return userRepository.save(user);
        });
        LoggedIn.as(admin, transactionTemplate.execute(_ -> userRepository.findByUuid(admin.getUuid()).getRoles().stream()
                .map(IRole::getName).toList()));
    }
}
