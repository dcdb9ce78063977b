/*
 * Exercises the legacy admin pages in two ways. Most tests go through MockMvc, using the root user
 * and the authorities that setUp registers with LoggedIn.as. The settings, certificate, activity
 * and own-settings tests call the started server over HTTP with a session cookie taken from the
 * session repository, so the page bodies are actually rendered. The authorities list is the root
 * role names plus config.group.templating, and both ways use it. Each test that changes shared
 * state (the relying-party key pair, the hint template, the e-mail modifiable setting) undoes the
 * change in a finally block, and a short run suffix keeps names and texts distinct between runs.
 */
package com.dravanix.webui.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.LoggedIn;
import com.dravanix.dto.TemplateDTO;
import com.dravanix.model.IRole;
import com.dravanix.model.ITemplate;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.service.ITemplateService;
import com.dravanix.tfa.domain.app.infrastructure.TfaAuthAppRegistration;
import com.dravanix.tfa.domain.app.infrastructure.TfaAuthAppRegistrationRepository;
import com.dravanix.webui.controller.AbstractTemplateController.TemplateDisplay;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.session.SessionRepository;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;

/**
 * The legacy administration pages of a root administrator: the log pages with their download,
 * the reset of a user's authenticator app, the SAML self-service, the hint template form, and the
 * settings, certificate and user activity pages as the started server renders them, the notice of
 * an unknown setting group, and the refused address on the own settings page.
 */
class AdminPagesTest extends IntegrationTest {

    /**
     * Base path of the SAML self-service endpoints; each call appends the name of an action.
     */
    private static final String SAML = "/webui/admin/samlSelfService";

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private TfaAuthAppRegistrationRepository tfaAuthAppRegistrationRepository;
    @Autowired
    private ITemplateService templateService;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private SessionRepository<?> sessionRepository;
    /**
     * Port of the started server, used by page to send real HTTP requests.
     */
    @LocalServerPort
    private int port;

    /**
     * Eight hex characters of a random UUID, added to user names and test texts so they differ
     * between runs.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);
    private MockMvc mockMvc;
    /**
     * The root user from setUp; the HTTP tests build their session cookie from it.
     */
    private User root;
    /**
     * Role names of root plus one extra authority; the list is mutable so that the extra entry can
     * be added.
     */
    private List<String> authorities;

    @BeforeEach
    void setUp() {
        mockMvc = LoggedIn.mockMvc(context);
        root = user("root-" + run, "GROUP_ROOT");
        // Reads the roles inside a transaction from the stored user, so they are the ones granted
        // by GROUP_ROOT; the copy into an ArrayList allows the add below.
        authorities = new ArrayList<>(transactionTemplate.execute(_ -> userRepository.findByUuid(root.getUuid()).getRoles()
                .stream().map(IRole::getName).toList()));
        // Adds an authority beyond the role names; it goes both to the MockMvc login and to the
        // session cookies of the HTTP tests.
        authorities.add("config.group.templating");
        LoggedIn.as(root, authorities);
    }

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void theSystemLogIsShownAndDownloadedAsZipAndTheStoragePageAddsTheStorageFigures() throws Exception {
        // The run suffix makes the line unique, so finding it shows the page reads the current log
        // and not an older one.
        String line = "log page check " + run;
        // Logged through Log4j before the page is requested, so the page content must already
        // include it.
        LogManager.getLogger(AdminPagesTest.class).warn(line);

        // The page is not rendered on its own; it is forwarded to the main template.
        MvcResult page = mockMvc.perform(get("/webui/admin/systemLogView.html")).andExpect(status().isOk()).andReturn();
        assertThat(page.getResponse().getForwardedUrl()).isEqualTo(DRAVANIXModelAndView.MAIN_TEMPLATE);
        Map<String, Object> model = page.getModelAndView().getModel();
        assertThat(model.get("logName")).isEqualTo("dravanix-server.log");
        assertThat(model.get("log")).asString().contains(line);

        // With download=true the same URL answers with a zip file and no model.
        MvcResult download = mockMvc.perform(get("/webui/admin/systemLogView.html").param("download", "true"))
                .andExpect(status().isOk()).andReturn();
        assertThat(download.getResponse().getContentType()).isEqualTo("application/zip");
        assertThat(download.getResponse().getHeader("Content-Disposition")).isEqualTo("attachment; filename=\"dravanix-server.log.zip\"");
        assertThat(download.getModelAndView()).isNull();
        // The zip must hold exactly one entry, named after the log, whose UTF-8 text contains the
        // line; a second getNextEntry returning null shows there is no other entry.
        try (var zip = new ZipInputStream(new ByteArrayInputStream(download.getResponse().getContentAsByteArray()))) {
            assertThat(zip.getNextEntry().getName()).isEqualTo("dravanix-server.log");
            assertThat(new String(zip.readAllBytes(), StandardCharsets.UTF_8)).contains(line);
            assertThat(zip.getNextEntry()).isNull();
        }

        // The storage log page also puts the storage figures into its model.
        Map<String, Object> storage = mockMvc.perform(get("/webui/admin/storageLogView.html")).andExpect(status().isOk()).andReturn()
                .getModelAndView().getModel();
        assertThat(storage.get("logName")).isEqualTo("storage.log");
        assertThat(storage).containsEntry("STORAGE_QUOTA_DIRTY", false)
                .containsKeys("MODEL_USED_STORAGE", "MODEL_STORAGE_SECUROOMS_AS_LONG", "MODEL_STORAGE_OTHER_AS_LONG");
        // The two per-area figures must add up to the used total, e.g. 300 and 200 must give 500.
        assertThat((Long) storage.get("MODEL_STORAGE_SECUROOMS_AS_LONG") + (Long) storage.get("MODEL_STORAGE_OTHER_AS_LONG"))
                .isEqualTo(storage.get("MODEL_USED_STORAGE_AS_LONG"));
    }

    @Test
    void theAuthenticatorAppOfAUserIsResetByPostOnly() throws Exception {
        // The reset acts on an employee's registration, not on the root user's own registration.
        String userUuid = user("tfa-" + run, "GROUP_EMPLOYEE").getUuid();
        // Stores a registered authenticator app for that user; findById below shows it is keyed by
        // the user UUID.
        transactionTemplate.executeWithoutResult(_ -> {
            TfaAuthAppRegistration registration = new TfaAuthAppRegistration(userUuid, "JBSWY3DPEHPK3PXP", Instant.now());
            registration.setRegistered(true);
            tfaAuthAppRegistrationRepository.save(registration);
        });

        // A GET must leave the registration in place; its response is not checked.
        mockMvc.perform(get("/webui/admin/resetTfaAuthApp.html").param("uuid", userUuid));
        assertThat(tfaAuthAppRegistrationRepository.findById(userUuid)).isPresent();

        // The POST removes the registration and redirects to the user list.
        MvcResult reset = mockMvc.perform(post("/webui/admin/resetTfaAuthApp.html").param("uuid", userUuid)).andReturn();
        assertThat(reset.getResponse().getRedirectedUrl()).isEqualTo("http://localhost/webui/admin/listUsers.html");
        assertThat(tfaAuthAppRegistrationRepository.findById(userUuid)).isEmpty();
    }

    @Test
    void theSamlSelfServiceShowsTheSpSettingsAndManagesTheRelyingPartyCertificate() throws Exception {
        mockMvc.perform(get(SAML + "/samlEndpoints"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.samlEntityId").value("http://localhost:8080/saml/metadata"))
                .andExpect(jsonPath("$.samlLoginUrl").value("http://localhost:8080/saml/SSO"))
                .andExpect(jsonPath("$.samlLogoutUrl").value("http://localhost:8080/saml/SingleLogout"))
                .andExpect(jsonPath("$.samlMetadataUrl").value("http://localhost:8080/saml/metadata"));
        // SAML is switched off here, but the certificate actions below still work.
        mockMvc.perform(get(SAML + "/isSamlEnabled")).andExpect(jsonPath("$.enabled").value(false));

        // A 1024-bit key is refused with 400 when JSON is accepted; 2048 bits with a validity of 2
        // is accepted.
        mockMvc.perform(post(SAML + "/generateRpKeypairAndCertificate").param("keySize", "1024").param("timeWindowValidity", "2")
                .accept(MediaType.APPLICATION_JSON)).andExpect(status().isBadRequest());
        mockMvc.perform(post(SAML + "/generateRpKeypairAndCertificate").param("keySize", "2048").param("timeWindowValidity", "2"))
                .andExpect(status().isOk());
        // A key pair exists from this point, so finally removes it even when a check fails.
        try {
            // The details return the requested key size and validity as strings, plus the subject
            // of the asserting party's certificate.
            mockMvc.perform(get(SAML + "/certificateDetails"))
                    .andExpect(jsonPath("$.isRelyingPartyCertificateAvailable").value(true))
                    .andExpect(jsonPath("$.relyingPartyCertificateKeySize").value("2048"))
                    .andExpect(jsonPath("$.relyingPartyCertificateTimeWindowValidity").value("2"))
                    .andExpect(jsonPath("$.assertingPartyCertificateInfo").value("O=dravanix stubs, CN=SAML IdP stand-in"));

            // The downloaded body must parse as an X.509 certificate for CN=localhost, the same
            // host name used in the file name.
            MvcResult download = mockMvc.perform(get(SAML + "/downloadRpCertificate")).andExpect(status().isOk()).andReturn();
            assertThat(download.getResponse().getHeader("Content-Disposition")).isEqualTo("attachment; filename=localhost.cer");
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(download.getResponse().getContentAsByteArray()));
            assertThat(certificate.getSubjectX500Principal().getName()).isEqualTo("CN=localhost");
        } finally {
            // The removal must answer 200, so a failed removal shows up as a test failure.
            mockMvc.perform(post(SAML + "/removeRpKeypairAndCertificate")).andExpect(status().isOk());
        }
        // After removal the details report no certificate and a fixed text in place of the
        // validity interval.
        mockMvc.perform(get(SAML + "/certificateDetails"))
                .andExpect(jsonPath("$.isRelyingPartyCertificateAvailable").value(false))
                .andExpect(jsonPath("$.relyingPartyCertificateValidityInterval").value("Certificate not available!"));
    }

    @Test
    void anEditedHintTemplateIsSavedUnlessAllTemplatesAreReset() throws Exception {
        // HintTemplates is built here and gets its dependencies from the context's bean factory,
        // so onSubmit runs against the real template service.
        HintTemplates controller = new HintTemplates();
        context.getAutowireCapableBeanFactory().autowireBean(controller);
        // The template is type 2, MaintenanceInfo in hr; its content is kept so that finally can
        // write it back.
        String original = templateService.findTemplateByName(2, "MaintenanceInfo", "hr").getTemplateContent();
        try {
            // With the reset-all flag set, the submitted content is not saved, and the template
            // still equals the original afterwards.
            MockHttpServletRequest resetAll = form("reset " + run);
            resetAll.addParameter(AbstractTemplateController.REQUEST_ATTRIBUTE_RESET_ALL_TEMPLATES, "true");
            controller.onSubmit(controller.formBackingObject(resetAll), resetAll, new ModelAndView());
            assertThat(templateService.findTemplateByName(2, "MaintenanceInfo", "hr").getTemplateContent()).isEqualTo(original);

            // Without the reset flag the same form saves its content; the Croatian text shows that
            // non-ASCII characters come through unchanged.
            MockHttpServletRequest update = form("Održavanje " + run);
            TemplateDTO edited = controller.formBackingObject(update);
            assertThat(edited.getContent()).isEqualTo("Održavanje " + run);
            controller.onSubmit(edited, update, new ModelAndView());
            assertThat(templateService.findTemplateByName(2, "MaintenanceInfo", "hr").getTemplateContent()).isEqualTo("Održavanje " + run);

            // The first display group holds the hint templates: sorted names, and at least hr and
            // de as languages.
            TemplateDisplay display = controller.loadTemplates(update).getFirst();
            assertThat(display.getTemplateTypeName()).isEqualTo("hint");
            assertThat(display.getTemplateNamesList()).contains("MaintenanceInfo").isSorted();
            assertThat(display.getLanguageList()).contains("hr", "de");
        } finally {
            // Submitting the original content restores the template for the other tests.
            MockHttpServletRequest restore = form(original);
            controller.onSubmit(controller.formBackingObject(restore), restore, new ModelAndView());
        }
    }

    @Test
    void theSettingsCertificateAndUserActivityPagesRenderTheirBodiesAndTheSettingsFormItsErrors() throws Exception {
        // A session stored in the session repository, so the running server renders the pages
        // below with the root user's rights.
        String session = LoggedIn.sessionCookie(sessionRepository, root, authorities);
        // The settings list links to the form of the layout group.
        assertThat(page(session, "/webui/admin/listConfig.html", null).body())
                .contains("/webui/admin/configForm.html?editGroup=config.group.layout\">Layout</a>");
        // The form body is kept so that its CSRF token can be read below.
        String form = page(session, "/webui/admin/configForm.html?editGroup=config.group.layout", null).body();
        assertThat(form).contains("<h2>Layout</h2>", "name=\"values[dravanix.layout.webui.title]\"");
        assertThat(page(session, "/webui/admin/certificateInfo.html", null).body()).contains("name=\"pemFormattedCertificate\"");
        assertThat(page(session, "/webui/admin/reports/userActivityReport.html", null).body()).contains("<table");

        // Reads the token from the rendered form; the POST below sends it back as anticsrfparam.
        Matcher csrf = Pattern.compile("name=\"anticsrfparam\" value=\"([^\"]+)\"").matcher(form);
        assertThat(csrf.find()).isTrue();
        // Form-encoded POST with an invalid theme colour; the field name is URL-encoded because of
        // its square brackets.
        HttpResponse<String> invalid = page(session, "/webui/admin/configForm.html", "editGroup=config.group.layout"
                + "&anticsrfparam=" + csrf.group(1) + "&" + URLEncoder.encode("values[dravanix.layout.css.color.theme]", StandardCharsets.UTF_8)
                + "=no-colour");
        // An invalid value does not redirect; the form is rendered again with 200 and the error
        // text.
        assertThat(invalid.statusCode()).isEqualTo(200);
        assertThat(invalid.body()).contains("The value of dravanix.layout.css.color.theme is not valid.");
    }

    @Test
    void anUnknownSettingGroupLeavesItsNoticeAndMySettingsShowsWhyAnAddressIsRefused() throws Exception {
        String session = LoggedIn.sessionCookie(sessionRepository, root, authorities);
        // An unknown group answers with a redirect, and the next request for the list page shows
        // the notice.
        assertThat(page(session, "/webui/admin/configForm.html?editGroup=config.group.nope", null).statusCode()).isEqualTo(302);
        HttpResponse<String> list = page(session, "/webui/admin/listConfig.html", null);
        assertThat(list.statusCode()).isEqualTo(200);
        assertThat(list.body()).contains("This group of settings is not available.");

        // Keeps the current value for finally, because the setting is switched on for this test
        // only.
        Serializable modifiableBefore = configManager.findValue("dravanix.email.modifiable");
        configManager.saveValue("dravanix.email.modifiable", true);
        try {
            Matcher csrf = Pattern.compile("name=\"anticsrfparam\" value=\"([^\"]+)\"")
                    .matcher(page(session, "/webui/mySettings.html", null).body());
            assertThat(csrf.find()).isTrue();
            // Posts the address of a newly saved second user, so the change must be refused as
            // taken; the page answers 200 with the field and the message.
            HttpResponse<String> refused = page(session, "/webui/mySettings.html", "anticsrfparam=" + csrf.group(1)
                    + "&email=" + URLEncoder.encode(user("taken-" + run, "GROUP_EMPLOYEE").getEmail(), StandardCharsets.UTF_8));
            assertThat(refused.statusCode()).isEqualTo(200);
            assertThat(refused.body()).contains("name=\"email\"", "An account with this e-mail address exists already.");
        } finally {
            configManager.saveValue("dravanix.email.modifiable", modifiableBefore);
        }
    }

    /**
     * Opens the page over HTTP in the session, or posts the form data to it when given.
     */
    private HttpResponse<String> page(String session, String path, String formData) throws Exception {
        // Accept-Language en fixes the language of the texts the tests search for, and the session
        // cookie carries the login.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Accept-Language", "en").header("Cookie", session);
        // With form data the request becomes a form-encoded POST; without it the builder's default
        // GET is sent.
        if (formData != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(formData));
        }
        // A new client for each call, with the default setting of not following redirects, so a
        // 302 comes back as it is.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds the form for the hr MaintenanceInfo hint with the update flag set; callers add the
     * reset-all flag when they need it.
     */
    private static MockHttpServletRequest form(String content) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/webui/templatesHint.html");
        request.addParameter("templateName", "MaintenanceInfo");
        request.addParameter("language", "hr");
        request.addParameter("templateTypeName", "hint");
        request.addParameter("templateContent", content);
        request.addParameter(AbstractTemplateController.REQUEST_ATTRIBUTE_UPDATE_TEMPLATE, "true");
        return request;
    }

    /**
     * The hint templates as a page of the template form serves them; the first commit has the
     * form's base but no page of its own.
     */
    static class HintTemplates extends AbstractTemplateController {

        /**
         * The same type number the test passes to findTemplateByName.
         */
        @Override
        protected int getTemplateType() {
            return 2;
        }

        /**
         * Saves through the template service's hint registration.
         */
        @Override
        protected void persistTemplate(ITemplate selectedTemplate) {
            getTemplateService().registerHintTemplate(selectedTemplate);
        }
    }

    /**
     * Saves each user in its own transaction with one group; the returned entity carries the
     * generated UUID that callers read.
     */
    private User user(String name, String group) {
        return transactionTemplate.execute(_ -> {
            User user = new User(name, name + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.addGroup(userGroupRepository.findByName(group));
            return userRepository.save(user);
        });
    }
}
