/*
 * Each test logs in through logInAs, which stores a fresh user in an existing group and puts an
 * authenticated principal with that user's role names into the security context; logOut clears it
 * afterwards. Reports are built with createReport and then written into in-memory streams with
 * createCSVReport, createPDFReport or createHTMLReport. The checks look at header lines, the
 * single line containing an at sign, or the PDF signature. Calling logInAs again within a test
 * replaces the current user, which is how one test compares a root user with an administrator and
 * another compares a guest with a root user.
 */
package com.dravanix.server.manager.report;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.model.IRole;
import com.dravanix.reporting.audit.ReportAudit;
import com.dravanix.reporting.audit.ReportParameters;
import com.dravanix.reporting.audit.ReportType;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.manager.report.activity.UserActivityReportManager;
import com.dravanix.server.manager.report.delivery.download.DeliveryDownloadProtocolReportManager;
import com.dravanix.server.manager.report.delivery.filtered.DeliveryReportManager;
import com.dravanix.server.manager.report.files.ActivityReportManager;
import com.dravanix.server.manager.report.generic.ExportFormat;
import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;
import com.dravanix.server.manager.report.users.UsersReportManager;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.webui.reportmetadata.ActivityReportMetadataUtilImpl;

import jakarta.persistence.EntityManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The report managers that are in the build, run through their beans as a logged-in user: the
 * reports list the stored rows as CSV, PDF and HTML, a report run's audit shows up in the file
 * activity report, and a user without an administrator role is refused the global reports.
 */
class ReportManagersTest extends IntegrationTest {

    @Autowired
    private UserActivityReportManager userActivityReportManager;
    @Autowired
    private UsersReportManager usersReportManager;
    @Autowired
    private ActivityReportManager activityReportManager;
    @Autowired
    private DeliveryDownloadProtocolReportManager downloadProtocolReportManager;
    @Autowired
    private DeliveryReportManager deliveryReportManager;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private ReportAudit reportAudit;
    @Autowired
    private GlobalReportAccess globalReportAccess;
    @Autowired
    private MessageSource messageSource;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * The group is looked up by name and must already exist; the principal's roles are read from
     * the saved user inside the same transaction, and the returned address matches the stored
     * email.
     */
    private String logInAs(String group) {
        String name = "report-" + UUID.randomUUID().toString().substring(0, 8);
        UserPrincipal principal = transactionTemplate.execute(_ -> {
            User user = new User(name, name + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.addGroup(userGroupRepository.findByName(group));
            User saved = userRepository.save(user);
            return new UserPrincipal(saved.getUuid(), saved.getUsername(), saved.getEmail(),
                    saved.getRoles().stream().map(IRole::getName).toList(), true, saved.getSessionRevision());
        });
        // Replaces whatever authentication was set before, so a second call switches the acting
        // user.
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities()));
        return name + "@example.org";
    }

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    private ReportRequestTransferObject request(String userFilter) {
        // Covers every timestamp from 0 to Long.MAX_VALUE with English texts; the user filter is
        // the only argument the tests vary.
        return new ReportRequestTransferObject(null, 0L, Long.MAX_VALUE, userFilter, null, null, null, Locale.ENGLISH,
                List.of(), null, null, messageSource, null, Integer.MAX_VALUE);
    }

    @Test
    void userActivityAndUsersReportsListTheStoredUsers() {
        String email = logInAs("GROUP_ROOT");

        var csv = new ByteArrayOutputStream();
        userActivityReportManager.createCSVReport(userActivityReportManager.createReport(request(null)), csv);
        // The headers are the English texts, since the request's locale is English.
        assertThat(csv.toString(StandardCharsets.UTF_8)).contains("E-mail address", "Last login", email);

        var pdf = new ByteArrayOutputStream();
        userActivityReportManager.createPDFReport(userActivityReportManager.createReport(request(null)), pdf);
        // ISO-8859-1 maps each byte to one character, so the binary output's first bytes read as
        // %PDF unchanged.
        assertThat(pdf.toString(StandardCharsets.ISO_8859_1)).startsWith("%PDF");

        var users = new ByteArrayOutputStream();
        // The address is "report-" (7 characters) plus 8 from the UUID, then the domain, so
        // substring(0, 15) is exactly the user name used as filter.
        usersReportManager.createCSVReport(usersReportManager.createReport(request(email.substring(0, 15))), users);
        // Besides the header, exactly one line with an at sign must remain: the logged-in root
        // user's, listing its group.
        assertThat(users.toString(StandardCharsets.UTF_8).lines())
                .contains("User name,E-mail address,Created,Current login,Enabled,Language,Space used (bytes),Groups,Company")
                .filteredOn(line -> line.contains("@")).singleElement().asString().contains(email, "GROUP_ROOT");

        // an administrator's report leaves out the root account, which the administrator does not administer
        logInAs("GROUP_ADMIN");
        var usersForAdmin = new ByteArrayOutputStream();
        usersReportManager.createCSVReport(usersReportManager.createReport(request(email.substring(0, 15))), usersForAdmin);
        // The administrator now logged in runs the same filter and gets no line with the root
        // user's address.
        assertThat(usersForAdmin.toString(StandardCharsets.UTF_8).lines()).noneMatch(line -> line.contains(email));
    }

    @Test
    void aReportRunIsAuditedAndListedInTheFileActivityReport() {
        logInAs("GROUP_ROOT");
        // Records a users-report CSV run whose user filter is padded with spaces; the filter text
        // is then looked for in the file activity report.
        reportAudit.generated(ReportType.USERS, ExportFormat.CSV, ReportParameters.none().withUserFilter(" sales "));

        // Asks for the first page of 50 rows, passing the happened-at column constant; the
        // remaining flags and bounds are passed as shown.
        var request = activityReportManager.createReportRequestTransferObject(Locale.ENGLISH, PageRequest.of(0, 50), false,
                ActivityReportMetadataUtilImpl.COLUMN2_HAPPENDAT, false, 0L, 0L);
        String html = activityReportManager.createHTMLReport(activityReportManager.createReport(request));

        // The audit entry appears through its event key, its parameter name and the filter text.
        assertThat(html).contains("File activity report", "REPORTING.REPORT_GENERATED", "USER_FILTER", "sales");
    }

    private String deliverAndDownload(String senderEmail, String subject) {
        return DownloadedDelivery.create(transactionTemplate, entityManager, userRepository, senderEmail, subject);
    }

    @Test
    void deliveryReportAndDownloadProtocolListTheDownloadedDelivery() {
        String sender = logInAs("GROUP_ROOT");
        String subject = "Figures " + UUID.randomUUID().toString().substring(0, 8);
        // The logged-in root user's address serves as sender, so DownloadedDelivery finds a stored
        // user to send from.
        String recipient = deliverAndDownload(sender, subject);

        var protocol = new ByteArrayOutputStream();
        // The download protocol is filtered by the recipient's address over all time and must
        // yield exactly the one download row.
        downloadProtocolReportManager.createCSVReport(downloadProtocolReportManager.createReport(
                new ReportRequestTransferObject(null, 0L, Long.MAX_VALUE, null, null, null, null, Locale.ENGLISH, List.of(recipient),
                        null, null, messageSource, null)), protocol);
        assertThat(protocol.toString(StandardCharsets.UTF_8).lines()).contains("Time,E-mail address,Sender,Subject,Origin")
                .filteredOn(line -> line.contains("@")).singleElement().asString().contains(recipient, sender, subject, "LOCAL");

        // The delivery report takes a window of one minute on either side of now, which contains
        // the delivery just created, with the sender's address as filter and a page size of 1000.
        var period = new ReportRequestTransferObject(null, System.currentTimeMillis() - 60_000, System.currentTimeMillis() + 60_000,
                null, null, null, null, Locale.ENGLISH, List.of(sender), null, null, messageSource, null, Pageable.ofSize(1000),
                Integer.MAX_VALUE, false);
        var csv = new ByteArrayOutputStream();
        deliveryReportManager.createCSVReport(deliveryReportManager.createReport(period), csv);
        assertThat(csv.toString(StandardCharsets.UTF_8).lines()).filteredOn(line -> line.contains("@")).singleElement().asString()
                .contains(sender, recipient, subject);
        var pdf = new ByteArrayOutputStream();
        deliveryReportManager.createPDFReport(deliveryReportManager.createReport(period), pdf);
        assertThat(pdf.toString(StandardCharsets.ISO_8859_1)).startsWith("%PDF");
    }

    /** The check behind @RequireGlobalReportAccess (enforced once method security is enabled with the main chain). */
    @Test
    void onlyAdministratorsPassTheGlobalReportCheck() {
        // A guest is refused and a root user passes, each checked on the authentication that
        // logInAs has just put in place.
        logInAs("GROUP_GUEST");
        assertThat(globalReportAccess.isAllowed(SecurityContextHolder.getContext().getAuthentication())).isFalse();
        logInAs("GROUP_ROOT");
        assertThat(globalReportAccess.isAllowed(SecurityContextHolder.getContext().getAuthentication())).isTrue();
    }
}
