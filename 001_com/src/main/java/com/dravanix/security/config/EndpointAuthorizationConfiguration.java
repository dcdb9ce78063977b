package com.dravanix.security.config;

import com.dravanix.model.IRole;
import com.dravanix.security.config.expression.ExpressionAndManager;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static com.dravanix.security.config.expression.ExpressionAndManager.denyAll;
import static com.dravanix.security.config.expression.ExpressionAndManager.hasAnyAuthority;
import static com.dravanix.security.config.expression.ExpressionAndManager.hasAuthorities;
import static com.dravanix.security.config.expression.ExpressionAndManager.hasAuthoritiesAndHasAnyAuthority;
import static com.dravanix.security.config.expression.ExpressionAndManager.hasAuthority;
import static com.dravanix.security.config.expression.ExpressionAndManager.permitAll;
import static java.util.Map.entry;

@Configuration(proxyBeanMethods = false)
public class EndpointAuthorizationConfiguration {
    private final String graphQlPath;
    /**
     * Used as an exact key, not wildcarded, so with the default only "/schema.json" itself gets
     * this rule.
     */
    private final String schemaJsonPath;
    private final String graphiQlPath;

    public EndpointAuthorizationConfiguration(
            @Value("${spring.graphql.http.path:/graphql}") String graphQlPath,
            @Value("${dgs.graphql.schema-json.path:/schema.json}") String schemaJsonPath,
            @Value("${spring.graphql.graphiql.path:/graphiql}") String graphiQlPath) {
        this.graphQlPath = graphQlPath;
        this.schemaJsonPath = schemaJsonPath;
        this.graphiQlPath = graphiQlPath;
    }

    /**
     * Returns a mutable TreeMap rather than the immutable source map, and its iteration order is
     * the comparator's, not the order the entries are written in.
     */
    @Bean("endpointAuthorizationEntries")
    public Map<String, ExpressionAndManager> endpointAuthorizationEntries() {
        // Building through Map.ofEntries first means a duplicate or null key fails here, before
        // any sorting happens.
        var unorderedEntries = unorderedEndpointAuthorizationEntries();

        var orderedEntries = new TreeMap<String, ExpressionAndManager>(keyLengthComparator());
        // All source keys are distinct strings, and the tie-break only returns 0 for identical
        // strings, so putAll overwrites nothing. The TreeMap therefore ends up with exactly as
        // many entries as the source map.
        orderedEntries.putAll(unorderedEntries);
        return orderedEntries;
    }

    private Comparator<String> keyLengthComparator() {
        return Comparator
                .comparingInt(String::length)
                .reversed()
                .thenComparing(Comparator.<String>naturalOrder());
    }

    private Map<String, ExpressionAndManager> unorderedEndpointAuthorizationEntries() {
        // The two secuform entries turn IRole.SECUFORM_SETTINGS_ROLES into an array when this
        // method runs, so they hold whatever that collection contains at bean creation.
        // hasAuthoritiesAndHasAnyAuthority receives two separate arrays, with
        // "config.group.reporting" in the first and the admin roles in the second.
        return Map.<String, ExpressionAndManager>ofEntries(
                entry("/spring-authenticate", permitAll()),
                /*
                 * multipart upload endpoints
                 */
                entry("/multipartupload/**", hasAnyAuthority("ROLE_ADMIN", "ROLE_SENDER", "ROLE_SUBMITTER",
                        "config.group.datarooms")),
                /*
                 * new user management endpoints
                 */
                entry("/api/1/user/**", hasAuthority("ROLE_UI_USER")),
                entry("/api/1/**", denyAll()),
                entry("/api/2/**", permitAll()),
                entry("/api/trustnetworks/**", permitAll()),
                entry("/api/storage/**", permitAll()),
                entry("/monitoring", hasAuthorities("config.group.reporting", "ROLE_ROOT")),
                // old UI
                entry("/", ExpressionAndManager.hasAuthority("ROLE_UI_USER")),
                entry("/webui/message.html", ExpressionAndManager.hasAuthority("ROLE_ANONYMOUS")),
                entry("/webui/hideNotificationBar.html", ExpressionAndManager.hasAuthority("ROLE_ANONYMOUS")),
                entry("/webui/mySettings.html", ExpressionAndManager.hasAuthority("ROLE_UI_USER")),
                entry("/webui/login.html", ExpressionAndManager.hasAuthority("ROLE_ANONYMOUS")),
                entry("/webui/signUp.html", ExpressionAndManager.hasAuthority("ROLE_ANONYMOUS")),
                entry("/webui/activateUser.html", ExpressionAndManager.hasAuthority("ROLE_ANONYMOUS")),
                entry("/webui/confirmNewEmail.html", ExpressionAndManager.hasAuthority("ROLE_ANONYMOUS")),
                entry("/webui/startProcess.html", ExpressionAndManager.hasAuthority("ROLE_ANONYMOUS")),
                entry("/webui/authenticate.html", ExpressionAndManager.hasAuthority("ROLE_ANONYMOUS")),
                entry("/webui/finishProcess.html", ExpressionAndManager.hasAuthority("ROLE_ANONYMOUS")),
                entry("/webui/admin/listUsers.html", ExpressionAndManager.hasAnyAuthority("ROLE_ADMIN", "ROLE_USER_ADMIN")),
                entry("/webui/admin/listCertificates.html", ExpressionAndManager.hasAnyAuthority("ROLE_ADMIN", "ROLE_USER_ADMIN")),
                entry("/webui/admin/certificateInfo.html", ExpressionAndManager.hasAuthority("ROLE_ROOT")),
                entry("/webui/admin/listSecuRooms.html", ExpressionAndManager.hasAnyAuthority("ROLE_ADMIN", "ROLE_ROOT")),
                entry("/webui/admin/editDataroom.html", hasAnyAuthority("ROLE_ADMIN", "ROLE_ROOT")),
                entry("/webui/admin/createOrEditUser.html", ExpressionAndManager.hasAuthority("ROLE_USER_ADMIN")),
                entry("/webui/admin/editUserGroup.html", ExpressionAndManager.hasAnyAuthority("ROLE_ADMIN", "ROLE_USER_ADMIN")),
                entry("/webui/admin/listUserGroups.html", ExpressionAndManager.hasAnyAuthority("ROLE_ADMIN", "ROLE_USER_ADMIN")),
                
                entry("/webui/licenseInfo.html", ExpressionAndManager.hasAuthority("ROLE_ADMIN")),
                entry("/webui/licenseKey.html", ExpressionAndManager.hasAuthority("ROLE_ROOT")),

                //Configuration
                entry("/webui/admin/listConfig.html", ExpressionAndManager.hasAnyAuthority("ROLE_ADMIN", "ROLE_ROOT")),
                entry("/webui/admin/configForm.html", ExpressionAndManager.hasAnyAuthority("ROLE_ADMIN", "ROLE_ROOT", "ROLE_USER_ADMIN")),
                entry("/webui/admin/resource/config", ExpressionAndManager.hasAnyAuthority("ROLE_ADMIN", "ROLE_ROOT")),
                entry("/webui/admin/systemLogView.html", ExpressionAndManager.hasAuthority("ROLE_ROOT")),
                entry("/webui/admin/storageLogView.html", ExpressionAndManager.hasAnyAuthority("ROLE_ADMIN", "ROLE_ROOT")),
                entry("/webui/admin/resetSecupassKey.html", ExpressionAndManager.hasAnyAuthority("ROLE_ROOT", "ROLE_USER_ADMIN", "ROLE_ADMIN")),
                entry("/webui/admin/resetTfaAuthApp.html", ExpressionAndManager.hasAnyAuthority("ROLE_ROOT", "ROLE_USER_ADMIN", "ROLE_ADMIN")),
                // templates
                entry("/webui/templatesDisclaimer.html", ExpressionAndManager.hasAuthority("ROLE_ADMIN")),
                entry("/webui/templatesHint.html", ExpressionAndManager.hasAuthority("ROLE_ADMIN")),
                                
                // Secupass
                entry("/webui/sendSecupassChangePrompt.html", ExpressionAndManager.hasAnyAuthority("ROLE_ROOT", "ROLE_ADMIN", "ROLE_USER_ADMIN")),
                
                // SAML self-service
                entry("/webui/admin/samlSelfService/**", ExpressionAndManager.hasAnyAuthority("ROLE_ROOT", "ROLE_ADMIN")),
                // end SAML self-service
                
                entry("/webui/templates/main.jsp", ExpressionAndManager.hasAuthority("ROLE_ANONYMOUS")),
                entry("/webui/admin/**", ExpressionAndManager.hasAuthority("ROLE_ROOT")),

                entry("/webui/reports/usageReport.html", hasAuthority("config.group.reporting")),
                entry("/webui/reports/fileActivityReport.html", hasAuthoritiesAndHasAnyAuthority(
                        new String[] {"config.group.reporting"}, new String[] {"ROLE_USER_ADMIN", "ROLE_ADMIN"})
                ),
                entry("/webui/reports/securoomsReport.html", hasAuthoritiesAndHasAnyAuthority(
                        new String[]{"config.group.reporting"}, new String[] {"ROLE_USER_ADMIN", "ROLE_ADMIN"})
                ),
                entry("/webui/reports/deliveryDownloadProtocolReport.html", hasAuthoritiesAndHasAnyAuthority(
                        new String[]{"config.group.reporting"}, new String[] {"ROLE_USER_ADMIN", "ROLE_ADMIN"})
                ),
                entry("/webui/reports/**", hasAuthority("ROLE_USER_ADMIN")),

                entry("/webui/upload/**", ExpressionAndManager.hasAuthority("ROLE_UI_USER")),
                entry("/webui/popup/**", ExpressionAndManager.hasAuthority("ROLE_UI_USER")),
                entry("/webui/keepAlive.html", ExpressionAndManager.hasAuthority("ROLE_ANONYMOUS")),

                entry("/submit/**", ExpressionAndManager.hasAuthority("ROLE_ANONYMOUS")),
                entry("/deliveryshare/**", ExpressionAndManager.hasAuthority("ROLE_ANONYMOUS")),

                // new administration
                entry("/administration/system-settings/**", hasAnyAuthority("ROLE_ADMIN", "ROLE_ROOT")),
                entry("/administration/**", hasAuthority("ROLE_ADMIN")),

                // new reports
                entry("/reports/**", ExpressionAndManager.hasAuthority("config.group.reporting")),

                // new governance
                entry("/governance/**", ExpressionAndManager.hasAuthority("ROLE_AUDITOR")),

                // new secuforms
                entry("/secuform/login", ExpressionAndManager.hasAnyAuthority("ROLE_SECUFORMS", "ROLE_ADMIN")),
                entry("/secuform/templates", ExpressionAndManager.hasAnyAuthority("ROLE_UI_USER")),
                entry("/secuform/configuration", ExpressionAndManager.hasAnyAuthority(IRole.SECUFORM_SETTINGS_ROLES.toArray(String[]::new))),
                entry("/secuform/admin/**", ExpressionAndManager.hasAnyAuthority(IRole.SECUFORM_SETTINGS_ROLES.toArray(String[]::new))),

                entry(wildcarded("/api/dataroom/v1"), permitAll()),
                entry("/securooms", hasAuthority("ROLE_SECUROOMS_USER")),
                entry("/securooms/**", hasAuthority("ROLE_SECUROOMS_USER")),
                entry("/securooms/public/**", permitAll()),

                entry(wildcarded("/datarooms/upload/file"), hasAuthority("ROLE_SECUROOMS_USER")),
                entry(wildcarded("/datarooms/upload/fileinchunks"), hasAuthority("ROLE_SECUROOMS_USER")),
                entry(wildcarded("/datarooms/downloadfile"), hasAuthority("ROLE_SECUROOMS_USER")),
                entry(wildcarded("/datarooms/downloadfileinchunks"), hasAuthority("ROLE_SECUROOMS_USER")),
                entry(wildcarded("/datarooms/downloadcontent"), hasAuthority("ROLE_SECUROOMS_USER")),

                entry("/upload/**", ExpressionAndManager.hasAuthority("ROLE_UI_USER")),
                entry("/download/**", ExpressionAndManager.hasAuthority("ROLE_ANONYMOUS")),
                entry("/authorized-download/**", ExpressionAndManager.hasAuthority("ROLE_RECEIVER")),
                entry("/webui/download/**", ExpressionAndManager.hasAuthority("ROLE_ANONYMOUS")),

                entry("/webdownload", ExpressionAndManager.hasAuthority("ROLE_ANONYMOUS")),

                // OAuth2
                // OpenID Connect 1.0 Discovery endpoint
                entry("/.well-known/openid-configuration", permitAll()),
                // OAuth 2.0 Authorization Server Metadata endpoint
                entry("/.well-known/oauth-authorization-server", permitAll()),
                entry("/oauth2/authorize", hasAuthority("ROLE_OAUTH2_USER")),
                entry(wildcarded("/oauth2"), permitAll()),
                // END OAuth2
                entry("/webjars/**", permitAll()),
                entry(wildcarded(graphQlPath), hasAnyAuthority("ROLE_SECUROOMS_USER", "ROLE_SECUFORMS", "ROLE_UI_USER")),
                entry(schemaJsonPath, hasAnyAuthority("ROLE_SECUROOMS_USER", "ROLE_SECUFORMS")),
                entry(wildcarded(graphiQlPath), hasAnyAuthority("ROLE_SECUROOMS_USER", "ROLE_SECUFORMS")),

                // anything else is only available to high admin
                entry("/**", ExpressionAndManager.hasAuthority("ROLE_ROOT")));
    }

    String wildcarded(String val) {
        return "%s/**".formatted(val);
    }
}
