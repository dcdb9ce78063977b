/*
 * Decides which rate-limit policy and bucket key a login attempt draws on in the address and the
 * account dimension, and hands them to the charging step as a LoginRateLimitBudget. Both
 * dimensions require the global configuration switch and an enabled policy. For the account
 * dimension, the identifier is looked up as a username and then as an email, and the
 * system-managed, root or ordinary identifier policy is chosen. A failed lookup falls back to the
 * ordinary policy, while a failed classification drops the account dimension. Identifiers are
 * canonicalized and SHA-256 hashed before they become keys.
 */
package com.dravanix.server.authentication.pre;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IUser;
import com.dravanix.server.authentication.config.LoginRateLimitMetrics;
import com.dravanix.server.authentication.config.LoginRateLimitPolicy;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.util.SecurityUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Classification shared by both login-admission checkers.
 *
 * <p>It answers the two questions the checkers need: which budget an attempt draws on in each
 * dimension, and how the identifier is canonicalized and hashed so it is not used in the clear as
 * a bucket key. It keeps no per-request state.
 */
@Log4j2
@Component
public class LoginRateLimitAdmission {

    /**
     * Matches runs of Unicode combining marks, such as an accent split off by NFKD decomposition.
     */
    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}+");

    /**
     * One policy per kind of budget; each supplies its name, its enabled flag and the derivation
     * of the bucket key.
     */
    private final LoginRateLimitPolicy identifierPolicy;
    private final LoginRateLimitPolicy remoteAddressPolicy;
    private final LoginRateLimitPolicy systemManagedPolicy;
    private final LoginRateLimitPolicy rootPolicy;

    private final LoadConfigService loadConfigService;

    private final FindUserByUsername findUserByUsername;

    private final FindUserByEmail findUserByEmail;

    private final LoginRateLimitMetrics metrics;

    public LoginRateLimitAdmission(
            @Qualifier("loginIdentifierRateLimitPolicy") LoginRateLimitPolicy identifierPolicy,
            @Qualifier("loginRemoteAddressRateLimitPolicy") LoginRateLimitPolicy remoteAddressPolicy,
            @Qualifier("loginSystemManagedRateLimitPolicy") LoginRateLimitPolicy systemManagedPolicy,
            @Qualifier("loginRootRateLimitPolicy") LoginRateLimitPolicy rootPolicy,
            LoadConfigService loadConfigService,
            FindUserByUsername findUserByUsername,
            FindUserByEmail findUserByEmail,
            LoginRateLimitMetrics metrics) {
        this.identifierPolicy = identifierPolicy;
        this.remoteAddressPolicy = remoteAddressPolicy;
        this.systemManagedPolicy = systemManagedPolicy;
        this.rootPolicy = rootPolicy;
        this.loadConfigService = loadConfigService;
        this.findUserByUsername = findUserByUsername;
        this.findUserByEmail = findUserByEmail;
        this.metrics = metrics;
    }

    /**
     * Returns the budget that charges the remote address.
     *
     * @return the budget that charges the remote address, or empty when the address dimension does
     *         not apply
     */
    public Optional<LoginRateLimitBudget> addressBudget(LoginAttempt attempt) {
        // The remote address goes to the policy as it is, without hashing.
        if (isActive() && attempt.remoteAddress() != null) {
            return budget(remoteAddressPolicy, attempt.remoteAddress());
        }
        return Optional.empty();
    }

    /**
     * Returns the account-identity budget of an attempt.
     *
     * <p>A system-managed account is charged on a budget keyed by its UUID. A root administrator is
     * charged on a budget scoped to the pair of account and remote address. Every other attempt,
     * including one whose identifier cannot be resolved or whose account has no UUID, falls back to
     * the ordinary identifier limit. If the resolved account cannot be classified, no account budget
     * applies.
     */
    public Optional<LoginRateLimitBudget> accountBudget(LoginAttempt attempt) {
        if (isActive() && attempt.identifier() != null) {
            final IUser user;
            try {
                // A failing lookup is treated like an unknown identifier, so the attempt is still
                // charged on the ordinary limit.
                user = resolveAccount(attempt.identifier());
            } catch (RuntimeException e) {
                log.warn("Could not resolve login identity; using the ordinary identifier limit", e);
                return ordinaryBudget(attempt);
            }
            // Without an account or a UUID there is no stable key for the special policies, so the
            // hashed identifier is used.
            if (user == null || user.getUuid() == null) {
                return ordinaryBudget(attempt);
            }
            try {
                if (user.isSystemManagedUser()) {
                    // The UUID is passed unhashed, so every name and email that resolves to this
                    // account shares one bucket.
                    return budget(systemManagedPolicy, user.getUuid());
                }
                if (isRootAdministrator(user)) {
                    // A missing address becomes an empty string, so all address-less attempts of
                    // this account share the key built from uuid followed by @.
                    var remoteAddress = Objects.requireNonNullElse(attempt.remoteAddress(), "");
                    return budget(rootPolicy, hashIdentifier(user.getUuid() + "@" + remoteAddress));
                }
            } catch (RuntimeException e) {
                // Recorded under the identifier policy's name even though nothing is charged, so
                // the skipped dimension still shows up in the metrics.
                metrics.recordAttempt(identifierPolicy.name(), "failed_open");
                log.warn("Could not classify login identity; skipping the account dimension", e);
                return Optional.empty();
            }
            // An ordinary resolved account is keyed by the identifier as typed, not by its UUID,
            // so its username and its email logins draw on different buckets.
            return ordinaryBudget(attempt);
        }
        return Optional.empty();
    }

    /**
     * Hashes the identifier in a canonical representation.
     *
     * <p>The canonical representation is NFKD-normalized, stripped of combining marks and
     * case-folded, so `José`, `Jose`, `JOSE` and a decomposed `José` share one bucket instead of
     * each receiving their own budget. This only informs the bucket key.
     */
    public static String hashIdentifier(String identifier) {
        try {
            var digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonicalIdentifier(identifier).getBytes(StandardCharsets.UTF_8));
            // Lowercase hex of the 32-byte digest, always 64 characters.
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is required but unavailable", e);
        }
    }

    static String canonicalIdentifier(String identifier) {
        var nfkd = Normalizer.normalize(identifier, Normalizer.Form.NFKD);
        // For example, José becomes Jose plus a combining accent under NFKD, then Jose, JOSE and
        // jose. Upper-casing before lower-casing also folds ß to SS and then to ss.
        return COMBINING_MARKS.matcher(nfkd).replaceAll("").toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
    }

    /**
     * Resolves an identifier to its account, name before email.
     */
    private IUser resolveAccount(String identifier) {
        var user = this.findUserByUsername.findUserByUsername(identifier);
        // The username wins when both match; the email is consulted only when no user has that
        // username.
        return user != null ? user : this.findUserByEmail.findUserByEmail(identifier);
    }

    private static boolean isRootAdministrator(IUser account) {
        return SecurityUtil.isSuperAdmin(account) || SecurityUtil.isRootUser(account);
    }

    private boolean isActive() {
        // This is the global switch; when it is false, neither dimension yields a budget.
        return this.loadConfigService.loadValueBooleanPrimitive("dravanix.bruteforce.login.ratelimit.enabled");
    }

    private Optional<LoginRateLimitBudget> ordinaryBudget(LoginAttempt attempt) {
        return budget(identifierPolicy, hashIdentifier(attempt.identifier()));
    }

    private static Optional<LoginRateLimitBudget> budget(LoginRateLimitPolicy policy, String value) {
        // A disabled policy yields empty, which the checkers treat as nothing to charge.
        return policy.isEnabled() ? Optional.of(new LoginRateLimitBudget(policy, policy.bucketKey(value)))
                : Optional.empty();
    }
}
