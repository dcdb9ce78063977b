/*
 * Logs in as a new GROUP_ROOT user, stores a delivery through DownloadedDelivery, and downloads
 * six reports over a window around now, checking their CSV rows and the PDF header. The highest
 * audit id taken before the downloads bounds the events counted afterwards, one REPORT_GENERATED
 * event per download. The delivery report is then posted as a page and its HTML and item count
 * checked, and three more report pages must answer with status 200. Names carry a random run
 * suffix so rows from other runs don't match the filters.
 */
package com.dravanix.webui.controller.reports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.model.IRole;
import com.dravanix.server.manager.report.DownloadedDelivery;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import jakarta.persistence.EntityManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * The report pages and their CSV and PDF downloads through the report controllers, for an
 * administrator, over a delivery that its recipient downloaded; each download is audited.
 */
class ReportControllersTest extends IntegrationTest {

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Eight characters of a random UUID, put into the admin's name and the delivery subject.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @AfterEach
    void logOut() {
        // Clears the login LoggedIn set on this thread, so later tests start without it.
        SecurityContextHolder.clearContext();
    }

    @Test
    void theReportsListTheDownloadedDeliveryAndAuditTheirDownloads() throws Exception {
        String admin = logInAsAdministrator();
        String subject = "Figures " + run;
        // Answers the recipient's address, which the reports list beside the admin as sender.
        String recipient = DownloadedDelivery.create(transactionTemplate, entityManager, userRepository, admin, subject);
        MockMvc mockMvc = LoggedIn.mockMvc(context);
        // The reports take dates as seconds since the epoch; the window runs from an hour before
        // to an hour after now, so now 1000000 gives 996400 to 1003600.
        long now = System.currentTimeMillis() / 1000;
        String from = String.valueOf(now - 3600);
        String to = String.valueOf(now + 3600);
        // Events with a higher id are the ones the downloads below write.
        long lastEvent = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(ID), 0) FROM AUDITEVENT", Long.class);

        String deliveries = download(mockMvc, "/webui/reports/deliveryReport.html", "CSV-DOWNLOAD", "STARTDATE", from, "ENDDATE", to,
                "FILTER-1", admin);
        // The header row must be present, and exactly one row holds this run's subject, together
        // with the admin, the recipient and a column with the value 1.
        assertThat(deliveries.lines()).contains("Created,Sender,Recipient,Subject,Files,Size (bytes),Downloads,Last download")
                .filteredOn(line -> line.contains(subject)).singleElement().asString().contains(admin, recipient, ",1,");
        assertThat(download(mockMvc, "/webui/reports/deliveryReport.html", "PDF-DOWNLOAD", "STARTDATE", from, "ENDDATE", to,
                "FILTER-1", admin)).startsWith("%PDF");
        String month = java.time.YearMonth.now().toString();
        // The monthly report needs a row for the current month, written as YearMonth.toString
        // does, followed by six empty columns.
        assertThat(download(mockMvc, "/webui/reports/deliveryMonthlyReport.html", "CSV-DOWNLOAD", "STARTDATE", from, "ENDDATE", to,
                "SORTING-ORDER", "Ascending").lines()).contains(month + ",,,,,,");
        assertThat(download(mockMvc, "/webui/reports/deliveryDownloadProtocolReport.html", "CSV-DOWNLOAD", "FILTER-1", recipient))
                .contains(recipient + "," + admin + "," + subject + ",LOCAL");
        assertThat(download(mockMvc, "/webui/reports/usersReport.html", "CSV-DOWNLOAD", "FILTER-1", admin)).contains(admin + ",", "GROUP_ROOT");
        assertThat(download(mockMvc, "/webui/admin/reports/userActivityReport.html", "CSV-DOWNLOAD")).contains(admin);
        // Six downloads above, PDF included, and each must have written exactly one
        // REPORT_GENERATED event.
        assertThat(jdbcTemplate.queryForList("SELECT EVENTTYPE FROM AUDITEVENT WHERE ID > ?", String.class, lastEvent))
                .hasSize(6).containsOnly("REPORT_GENERATED");

        Map<?, ?> page = (Map<?, ?>) mockMvc.perform(post("/webui/reports/deliveryReport.html").param("STARTDATE", from)
                .param("ENDDATE", to).param("FILTER-1", admin)).andReturn().getModelAndView().getModel().get("items");
        // Posting instead of downloading renders the report as HTML inside the page's items.
        assertThat(page.get("reportInHtml")).asString().contains(subject);
        // The admin filter leaves exactly the one delivery stored by this test.
        assertThat(page.get("totalItems")).isEqualTo(1);
        // the reports behind the module check answer their page on the unlicensed program too
        for (String path : List.of("/webui/reports/fileActivityReport.html", "/webui/reports/securoomsReport.html",
                "/webui/reports/usageReport.html")) {
            // Only the status is checked; no content of these pages is.
            mockMvc.perform(get(path)).andExpect(status().isOk());
        }
    }

    /**
     * Sends download=format and takes the remaining arguments as name-value pairs, so an odd count
     * fails with an index out of bounds; expects status 200 and decodes the body as UTF-8.
     */
    private static String download(MockMvc mockMvc, String path, String format, String... params) throws Exception {
        var request = get(path).param("download", format);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mockMvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * Stores a GROUP_ROOT user, logs it in with the roles read back through the repository, and
     * answers its address, which is what the report filters and rows use.
     */
    private String logInAsAdministrator() {
        String name = "report-admin-" + run;
        User admin = transactionTemplate.execute(_ -> {
            User user = new User(name, name + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.addGroup(userGroupRepository.findByName("GROUP_ROOT"));
            return userRepository.save(user);
        });
        LoggedIn.as(admin, transactionTemplate.execute(_ -> userRepository.findByUuid(admin.getUuid()).getRoles().stream()
                .map(IRole::getName).toList()));
        return name + "@example.org";
    }
}
