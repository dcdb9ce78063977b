package com.dravanix.server.init;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The startup initializers ran at the program's start, each one-time step once: the default
 * templates are stored, the submit-box template exists and its step is marked as done, so
 * running it again adds nothing.
 */
class StartupInitializersTest extends IntegrationTest {

    @Autowired
    private SecuFormSubmitBoxDefaultStartupInitializer submitBoxDefault;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void theOneTimeStepsRanOnceAtTheStartAndDoNotRunAgain() throws Exception {
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM TEMPLATE WHERE TEMPLATENAME = 'LoginDisclaimer'", Long.class))
                .isEqualTo(2);
        assertThat(submitBoxTemplates()).isEqualTo(1);
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM GLOBALPROPERTY WHERE PROPERTYKEY = 'dravanix.init.submitbox.template'",
                Long.class)).isEqualTo(1);

        submitBoxDefault.init();

        assertThat(submitBoxTemplates()).isEqualTo(1);
    }

    private long submitBoxTemplates() {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM SECUFORM WHERE ISSUBMITBOXTEMPLATE = 1", Long.class);
    }
}
