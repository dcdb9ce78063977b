/*
 * Deletes the OAuth2 authorizations in which nothing is valid any more: every code and token the
 * authorization holds has expired (table oauth2_authorization of the authorization server's JDBC
 * store).
 */
package com.dravanix.server.cron;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@DisallowConcurrentExecution
public class ExpiredOAuth2AuthorizationCleanupCronBean extends AbstractExecuteInOneTransactionCronBean {

    /**
     * A row goes only when each of the six expiry columns is NULL or earlier than now. A NULL
     * column holds nothing valid, so a row with an expired access token and no refresh token is
     * deleted, while a refresh token valid until tomorrow keeps the whole row.
     */
    private static final String DELETE_EXPIRED = """
            DELETE FROM oauth2_authorization
            WHERE (authorization_code_expires_at IS NULL OR authorization_code_expires_at < :now)
              AND (access_token_expires_at IS NULL OR access_token_expires_at < :now)
              AND (refresh_token_expires_at IS NULL OR refresh_token_expires_at < :now)
              AND (oidc_id_token_expires_at IS NULL OR oidc_id_token_expires_at < :now)
              AND (user_code_expires_at IS NULL OR user_code_expires_at < :now)
              AND (device_code_expires_at IS NULL OR device_code_expires_at < :now)
            """;

    /**
     * Injected into the field, since the class declares no constructor that takes it.
     */
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public void doExecuteInOneTransaction() {
        // All six comparisons use the one bound timestamp. update returns the count of deleted
        // rows.
        int deleted = jdbcTemplate.update(DELETE_EXPIRED, Map.of("now", Timestamp.from(Instant.now())));
        // Logged on every run, also as #0 when nothing expired.
        log.info("Deleted #{} expired OAuth2 authorizations", deleted);
    }
}
