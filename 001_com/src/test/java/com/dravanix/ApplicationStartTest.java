/*
 * Checks that the started program has its database schema and web server in place and that its
 * logging setup is live. One test reads the primary key of the changelog table over JDBC and calls
 * the server root over real HTTP; the other inspects the running Log4j configuration and looks for
 * a freshly published domain event in the events log file under the home folder.
 */
package com.dravanix;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.util.HomeFolderUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

class ApplicationStartTest extends IntegrationTest {

    /**
     * The random port the embedded server was started on, so the HTTP request below reaches this
     * run's server.
     */
    @LocalServerPort
    private int port;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private DomainEventPublisher domainEventPublisher;

    @Test
    void liquibaseRanTheChangelogAndTomcatAnswers() throws Exception {
        // Reads the primary key columns of DATABASECHANGELOG in the current schema, ordered by
        // their position in the key, so containsExactly also checks that order.
        List<String> keyColumns = jdbcTemplate.queryForList(
                "SELECT COLUMN_NAME FROM information_schema.KEY_COLUMN_USAGE WHERE TABLE_SCHEMA = DATABASE() "
                        + "AND TABLE_NAME = ? AND CONSTRAINT_NAME = 'PRIMARY' ORDER BY ORDINAL_POSITION",
                String.class, "DATABASECHANGELOG");
        assertThat(keyColumns).containsExactly("ID", "AUTHOR", "FILENAME");

        // The JDK client made by newHttpClient does not follow redirects, which is why the 302
        // itself can be asserted.
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).build(),
                HttpResponse.BodyHandlers.ofString());
        // The server root sends the visitor to the start page, the secure mails by default.
        assertThat(response.statusCode()).isEqualTo(302);
        assertThat(response.headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).endsWith("/secumails"));
    }

    @Test
    void theLoggingConfigurationIsTheCustomOneAndDomainEventsReachTheirLog() throws Exception {
        // The cast needs Log4j core as the logging backend; the appender and logger names are then
        // looked up in the live configuration.
        Configuration configuration = ((LoggerContext) LogManager.getContext(false)).getConfiguration();
        assertThat(configuration.getAppenders()).containsKeys("Stdout", "rolling-serverlog", "rolling-securoom-events");
        assertThat(configuration.getLoggers()).containsKey("com.dravanix");

        // The random suffix makes the text unique, so finding it in the log cannot match a line
        // left there by an earlier run.
        String event = "event-" + UUID.randomUUID();
        domainEventPublisher.publish(event);

        Path eventsLog = HomeFolderUtil.getInstance().getHomeFolder().resolve("logs/securoom-events.log");
        // The file is read right after publish with no wait or retry, so this passes only if the
        // event line is already written when publish returns.
        assertThat(Files.readString(eventsLog)).contains(event);
    }
}
