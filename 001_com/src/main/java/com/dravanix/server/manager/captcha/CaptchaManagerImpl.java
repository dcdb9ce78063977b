/*
 * Decides whether a login needs a captcha and follows each captcha from issue to use. While the
 * blacklist map holds fewer entries than a configured threshold, failed logins are counted per
 * lowercased identifier, and a user needs a captcha once the count reaches the configured maximum.
 * At or above the threshold the logic flips: anyone missing from the whitelist map needs one.
 * createCaptcha stores the expected text in a Hazelcast map, solveCaptcha uses it up and puts the
 * identifier into an in-process solved set, and admitWithSolvedCaptcha later spends that entry
 * once.
 */
package com.dravanix.server.manager.captcha;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.authentication.AuthenticationIdentifierPolicy;
import com.dravanix.server.security.persistence.SecurityStateStorage;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.util.Stages;
import com.google.code.kaptcha.Producer;
import com.google.code.kaptcha.util.Config;
import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.IMap;

import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Creates captchas and tracks failed login attempts by using a blacklist.
 * A user will be blacklisted after <i>maxFailedAuths</i> failed authentications.
 * After logging in (authenticating) with the correct username and password
 * this will be added to a whitelist, if the blacklist threshold is reached.
 */
@Log4j2
@Component(value = "captchaManager")
public class CaptchaManagerImpl implements ICaptchaManager {


    /**
     * Name of the Hazelcast map that stores the <i>current</i> captcha <i>value</i> (readable text)
     * for a given <i>User</i> identifier.
     */
    public static final String CURRENT_CAPTCHAS_MAP_NAME = "captchaCurrentMap";

    /**
     * Time to live of one captcha. A user has to solve the captcha within that timespan.
     * After that the captcha expires.
     */
    public static final int CURRENT_CAPTCHAS_TTL_SECONDS = 10 * 60;

    /**
     * Holds the current captchas for that user.
     * The key is the userIdentifier <i>text</i> as a String,
     * the value however the <i>text value</i> of the captcha. So
     * it is <i>NOT</i> the image version.
     */
    protected final IMap<String, String> currentCaptchas;


    /**
     * Produces the captcha texts and images.
     */
    private final Producer captchaProducer;

    /**
     * If true overrides any other captcha check. Captcha will then be used for
     * each operation it should be used. Note that this might include blacklist and
     * whitelist checks.
     */
    @Getter
    @Setter
    private boolean captchaForced;

    /**
     * Used to load configuration values.
     */
    private final LoadConfigService loadConfigService;

    /**
     * Compares a submitted answer with the stored text, or checks it against the configured
     * provider, and records the outcome in the metrics.
     */
    private final CaptchaVerificationService captchaVerificationService;

    /**
     * Counts each issued challenge under the kaptcha provider.
     */
    private final CaptchaMetrics captchaMetrics;

    /**
     * A map that lists all those users that were not able to login on their
     * own after <i>x</i> amount of soft failed tries,
     * whereas <i>userX</i> -&gt; <i>integer</i> (failed auth count).
     * <br>
     * Such a user would then have to prove that he is a real user by solving
     * a captcha for each further tries.
     *
     * <ul>
     *  <li>
     *      Check: captcha required if <i>userX</i> is found in this map
     *  </li>
     *  <li>
     *      GC: when <i>userX</i> authenticates successfully
     *  </li>
     * </ul>
     */
    private final IMap<String, Integer> captchaBlacklistMap;

    /**
     * A set of all solved captchas which should be checked when authentication a user has failed while authentication with captcha.
     */
    private final Set<String> solvedCaptchas = new ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * A set of all user identifiers that are exempted from captcha verification.
     */
    private final Set<String> exemptedFromCaptcha = new ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * A map that lists all those users that were <i>not blacklisted before</i>.
     * This map is only populated and used if black list size reached a particular
     * amount of entries. If below no whitelist is used.
     *
     * <ul>
     *  <li>
     *      Check: (if blacklist size is above defined threshold)
     *      captcha required if <i>userX</i> is <i>not</i> found in the white list
     *  </li>
     *  <li>
     *      GC: when a whitelisted <i>userX</i> fails to authenticate
     *  </li>
     * </ul>
     */
    private final IMap<String, Integer> captchaWhitelistMap;

    /**
     * Holds the persisted copies of the blacklist and whitelist maps, which clearLists deletes by
     * map name.
     */
    private final SecurityStateStorage securityStateStorage;

    /**
     * Value stored under a user in the captcha whitelist map.
     * The actual value is irrelevant; only presence of the key matters.
     */
    private static final Integer WHITELIST_MARKER = 1;


    /**
     * Base constructor. Creates a {@link Properties} object to be used by the {@link Config}.
     *
     */
    public CaptchaManagerImpl(LoadConfigService loadConfigService,
                              CaptchaVerificationService captchaVerificationService,
                              @Qualifier("captchaBlacklistMap") IMap<String, Integer> captchaBlacklistMap,
                              @Qualifier("captchaWhitelistMap") IMap<String, Integer> captchaWhitelistMap,
                              HazelcastInstance hazelcastInstance,
                              SecurityStateStorage securityStateStorage,
                              CaptchaMetrics captchaMetrics) {
        this.captchaBlacklistMap = captchaBlacklistMap;
        this.captchaWhitelistMap = captchaWhitelistMap;
        this.securityStateStorage = securityStateStorage;

        // Keys in this map are the raw identifiers, not lowercased ones, so a challenge issued for
        // "Bob" is not found under "bob".
        this.currentCaptchas = hazelcastInstance.getMap(CURRENT_CAPTCHAS_MAP_NAME);

        Properties properties = new Properties();
        // Each generated captcha text is eight characters long and is drawn on a 220 by 60 image,
        // set a few lines below.
        properties.put("kaptcha.textproducer.char.length",  "8");
        properties.put("kaptcha.textproducer.font.names",    "Roboto,Arial,Courier,Helvetica");
        properties.put("kaptcha.textproducer.char.space",    "1");
        properties.put("kaptcha.background.clear.from", "LIGHT_GRAY");
        properties.put("kaptcha.background.clear.to",     "DARK_GRAY");
        properties.put("kaptcha.border",     "no");
        properties.put("kaptcha.image.width", "220");
        properties.put("kaptcha.image.height", "60");

        Config kaptchaConfig = new Config(properties);
        // The producer is built once here and shared by every createCaptcha call.
        captchaProducer = kaptchaConfig.getProducerImpl();

        this.loadConfigService = loadConfigService;
        this.captchaVerificationService = captchaVerificationService;
        this.captchaMetrics = captchaMetrics;

    }


    /**
     * Loads the threshold of blacklisted users from the configuration.
     * Note that a blacklisted user is user that was not able to login on it's own.
     * This threshold defines the amount of said users before using a white list approach.
     * If the amount is below the threshold a black list approach is used.
     *
     * @return threshold for amount of blacklisted users.
     */
    protected int getBlackListThreshold() {
        // Read on every call, so a changed configuration value applies to the next check without a
        // restart.
        return loadConfigService.loadValueIntPrimitive("dravanix.captcha.blacklist.threshold");
    }

    /**
     * Loads the maximum number of failed failed authentications required by a user
     * before placing that user on the captcha blacklist.
     *
     * @return number of failed authentications required before being blacklisted for captcha check.
     */
    protected int getMaxFailedAuths() {
        // Like the threshold, this is read again on each check, and both the requirement test and
        // the counter cap in registerFailedAuthentication use it.
        return loadConfigService.loadValueIntPrimitive("dravanix.captcha.max.auth.failures");
    }

    /**
     * Checks the given <i>userIdentifier</i>.
     *
     * @param userIdentifier to be checked.
     * @return true if legal (non empty or null and length fine), false otherwise
     */
    private boolean checkForValidUserIdentifier(String userIdentifier) {
        // Empty and over-long identifiers are both rejected, and callers treat them as "no user".
        // This test alone does not reject a string made only of spaces, unlike the isNotBlank
        // checks further down.
        return StringUtils.isNotEmpty(userIdentifier) && !AuthenticationIdentifierPolicy.isTooLong(userIdentifier);
    }

    /**
     * Blacklist and whitelist keys are stored lowercased so lookups are case-insensitive.
     *
     * @param userIdentifier raw identifier.
     * @return canonical lowercase key.
     */
    private static String normalize(String userIdentifier) {
        // Locale.ROOT keeps lowercasing the same on every server locale, so one identifier always
        // maps to the same blacklist and whitelist key.
        return userIdentifier == null ? null : userIdentifier.toLowerCase(Locale.ROOT);
    }


    /**
     * Wipes every piece of captcha state at once: both persisted lists, all pending challenges and
     * the two in-process sets.
     */
    @Override
    public void clearLists() {
        // Sizes are read before the reset, so the log shows how many entries were dropped.
        log.info("Cleaned Captcha Black-/Whitelists (#{}/#{})", this.captchaBlacklistMap.size(), this.captchaWhitelistMap.size());
        this.reset(this.captchaBlacklistMap);
        this.reset(this.captchaWhitelistMap);
        this.currentCaptchas.clear();
        this.solvedCaptchas.clear();
        this.exemptedFromCaptcha.clear();
    }

    private void reset(final IMap<String, Integer> map) {
        // Persisted entries stored under this map's name are deleted first, and only then are the
        // in-memory entries evicted.
        this.securityStateStorage.deleteAllByMapName(map.getName());
        map.evictAll();
    }


    /**
     * Adds a one-time exemption that takeCaptchaExemption spends. Blank or over-long identifiers
     * are ignored without an error.
     */
    @Override
    public void registerCaptchaExemption(String userIdentifier) {
        if (StringUtils.isNotBlank(userIdentifier) && !AuthenticationIdentifierPolicy.isTooLong(userIdentifier)) {
            this.exemptedFromCaptcha.add(userIdentifier);
        }
    }

    @Override
    public boolean takeCaptchaExemption(String userIdentifier) {
        // The remove call both checks and uses up the exemption, so a second call for the same
        // identifier returns false. The set compares without regard to case.
        return StringUtils.isNotBlank(userIdentifier)
                && !AuthenticationIdentifierPolicy.isTooLong(userIdentifier)
                && this.exemptedFromCaptcha.remove(userIdentifier);
    }

    @Override
    public boolean admitWithSolvedCaptcha(String userIdentifier) {
        // Spends the token that solveCaptcha left. It returns true at most once per solved
        // captcha, unless returnSolvedCaptcha puts the token back.
        return StringUtils.isNotBlank(userIdentifier)
                && !AuthenticationIdentifierPolicy.isTooLong(userIdentifier)
                && this.solvedCaptchas.remove(userIdentifier);
    }

    @Override
    public void returnSolvedCaptcha(String userIdentifier) {
        // Puts a spent solved-captcha token back, so a later admitWithSolvedCaptcha for the same
        // identifier succeeds again.
        if (StringUtils.isNotBlank(userIdentifier) && !AuthenticationIdentifierPolicy.isTooLong(userIdentifier)) {
            this.solvedCaptchas.add(userIdentifier);
        }
    }

    @Override
    public BufferedImage createCaptcha(String userIdentifier) {
        // Invalid identifiers and users who need no captcha get an IllegalArgumentException
        // instead of an image.
        if (checkForValidUserIdentifier(userIdentifier) && isCaptchaRequired(userIdentifier)) {
            // In the testing stage the text is always the same fixed string, so tests can answer
            // it without reading the image.
            final String captchaText = Stages.isTesting() ? "KAPTSCHA" : captchaProducer.createText();
            // Overwrites any earlier challenge for this identifier, so only the text of the newest
            // image can be solved.
            this.currentCaptchas.set(userIdentifier, captchaText);
            this.captchaMetrics.recordChallengeIssued(CaptchaMetrics.PROVIDER_KAPTCHA);
            return captchaProducer.createImage(captchaText);
        }

        throw new IllegalArgumentException("User did not require a captcha");
    }

    @Override
    public boolean isCaptchaRequired(String userIdentifier) {
        boolean required;
        if (checkForValidUserIdentifier(userIdentifier)) {
            // Forcing wins over the lists. If forcing is off, the blacklist or whitelist decides
            // through isCaptchaRequiredForUser.
            required = isCaptchaForced() || this.isCaptchaRequiredForUser(userIdentifier);
        } else {
            // no regular captcha if no User Identifier was given, only if isCaptchaForced() == true
            required = isCaptchaForced();
        }

        log.debug("Captcha required for user '{}': {}", LogMaskingUtil.anonymizeEmail(userIdentifier), required);
        return required;
    }

    /**
     * Checks if a specific user requires a captcha: listed on the <i>blacklist</i>
     * when the black list approach is used, or missing from the <i>whitelist</i>
     * when the white list approach is used.
     *
     * @param userIdentifier holding identifier uniquely for the user
     * @return true if the user needs to prove that he is a real user
     */
    private boolean isCaptchaRequiredForUser(String userIdentifier) {
        // Example with threshold 100, maximum 5 and 3 blacklist entries: blacklist mode applies,
        // so a user with 5 recorded failures needs a captcha, and one with 4 or with no entry does
        // not. With 100 entries every user outside the whitelist needs one.
        if (!isThresholdReached()) {
            Integer failedAuths = this.captchaBlacklistMap.get(normalize(userIdentifier));
            return failedAuths != null && isMaxFailedAuthsReached(failedAuths);
        } else {
            return !this.captchaWhitelistMap.containsKey(normalize(userIdentifier));
        }
    }

    /**
     * Reached if the failed authentications are bigger or equal
     * to the maximum allowed failed authentications (see {@link #getMaxFailedAuths()}).
     *
     * @param value of the failed authentications
     * @return true if failed auths value is <i>at or above</i> allowed maximum.
     */
    private boolean isMaxFailedAuthsReached(int value) {
        // "At or above" matters because the counter stops at the maximum: with a maximum of 5 the
        // stored count never goes past 5.
        return value >= getMaxFailedAuths();
    }

    /**
     * Compares the current blacklist size with the configured threshold, so a threshold of 0 or
     * less always puts the manager in whitelist mode.
     */
    private boolean isThresholdReached() {
        int blackListThreshold = getBlackListThreshold();
        if (this.captchaBlacklistMap.size() >= blackListThreshold) {
            log.warn("Threshold of #{} captcha blacklist entries reached. Using whitelist approach.", blackListThreshold);
        }
        return this.captchaBlacklistMap.size() >= blackListThreshold;
    }


    /**
     * Ignores invalid identifiers. Otherwise it raises the blacklist counter in blacklist mode, or
     * takes the user off the whitelist in whitelist mode.
     */
    @Override
    public void registerFailedAuthentication(String userIdentifier) {
        if (!checkForValidUserIdentifier(userIdentifier)) {
            return;
        }

        log.debug("Registered failed authentication for user '{}'", LogMaskingUtil.anonymizeEmail(userIdentifier));

        if (!isThresholdReached()) {
            // use blacklist if we don't have enough blacklist entries already
            final String key = normalize(userIdentifier);
            // A user with no entry starts from 0, so the first failure stores 1.
            Integer failures = captchaBlacklistMap.getOrDefault(key, 0);
            // Do not increase beyond threshold. This reduces map update operations.
            if (!isMaxFailedAuthsReached(failures)) {

                failures++;
                // With a maximum of 5, a stored 4 becomes 5. A stored 5 is left alone, so a user
                // already at the limit causes no map write.
                captchaBlacklistMap.put(key, failures);

                log.info("Adding user '{}' to captcha blacklist due to #{}/{} failed login attempts",
                        LogMaskingUtil.anonymizeEmail(userIdentifier), failures, getMaxFailedAuths());

            }
        } else {
            // de-whitelist the user if we have to use a whitelist
            log.info("Removing user '{}' from captcha whitelist due to too many failed login attempts", LogMaskingUtil.anonymizeEmail(userIdentifier));
            // Removing an identifier that is not on the whitelist has no effect. In whitelist mode
            // the blacklist counter is left as it is.
            this.captchaWhitelistMap.remove(normalize(userIdentifier));
        }
    }

    /**
     * Clears this user's solved token, exemption and pending challenge. In blacklist mode it also
     * deletes the failure counter; in whitelist mode it adds the user to the whitelist.
     */
    @Override
    public void registerSuccessfulAuthentication(String userIdentifier) {
        log.debug("Registering successful captcha authentication for '{}'", LogMaskingUtil.anonymizeEmail(userIdentifier));
        if (!checkForValidUserIdentifier(userIdentifier)) {
            log.warn("Can not register successful captcha authentication for user identifier {}", LogMaskingUtil.anonymizeEmail(userIdentifier));
            return;
        }

        // These two sets are cleared in both modes, so a token or exemption left over from before
        // a successful login cannot be used later.
        this.solvedCaptchas.remove(userIdentifier);
        this.exemptedFromCaptcha.remove(userIdentifier);

        // remove user from blacklist if threshold is not reached
        if (!isThresholdReached()) {
            // Only blacklist mode removes the counter, so in whitelist mode the user's blacklist
            // entry stays and still counts toward the threshold.
            Integer removedFailures = this.captchaBlacklistMap.remove(normalize(userIdentifier));
            // janitor: drop any stored captcha challenge so it cannot linger until its TTL
            discardChallenge(userIdentifier);
            if (removedFailures != null) {
                log.info("Removed user '{}' from captcha blacklist. Had {} failed attempts.",
                        LogMaskingUtil.anonymizeEmail(userIdentifier), removedFailures);
            }
        } else {
            // if we already have an allowed whitelist add the user to that
            boolean addedToWhitelist = this.captchaWhitelistMap.putIfAbsent(normalize(userIdentifier), WHITELIST_MARKER) == null;
            // janitor: drop any stored captcha challenge so it cannot linger until its TTL
            discardChallenge(userIdentifier);
            // The lowercased key is added only when absent, so a repeated success keeps the
            // existing marker.
            log.info("Added user '{}' to captcha whitelist", LogMaskingUtil.anonymizeEmail(userIdentifier));
            if (!addedToWhitelist) {
                log.debug("User '{}' was already on captcha whitelist", LogMaskingUtil.anonymizeEmail(userIdentifier));
            }
        }
    }

    /**
     * Best-effort removal of a stored captcha challenge for a user. Failures (e.g. Hazelcast briefly
     * unavailable) are logged at warning level and swallowed, so a missed delete does not abort
     * a successful login.
     *
     * @param userIdentifier the identifier of the challenge to discard.
     */
    private void discardChallenge(String userIdentifier) {
        // delete does not return the old value and does nothing when no challenge is stored.
        try {
            this.currentCaptchas.delete(userIdentifier);
        } catch (HazelcastException | HazelcastInstanceNotActiveException e) {
            log.warn("Could not discard solved captcha challenge for user '{}'",
                    LogMaskingUtil.anonymizeEmail(userIdentifier), e);
        }
    }

    /**
     * Only rejects identifiers that are too long. solveCaptcha checks for blank ones right after.
     */
    private static void requireBoundedUserIdentifier(String userIdentifier) {
        if (AuthenticationIdentifierPolicy.isTooLong(userIdentifier)) {
            throw new IllegalArgumentException("No userIdentifier was given");
        }
    }

    /**
     * Checks the answer against the challenge stored for this exact identifier. On success it
     * leaves a one-time token for admitWithSolvedCaptcha; otherwise it throws
     * IllegalArgumentException.
     */
    @Override
    public void solveCaptcha(String userIdentifier, String captchaText) {
        requireBoundedUserIdentifier(userIdentifier);
        if (StringUtils.isBlank(userIdentifier)) {
            throw new IllegalArgumentException("No userIdentifier was given");
        }

        // A user who does not currently need a captcha is refused, even if a challenge is still
        // stored for them.
        if (!this.isCaptchaRequired(userIdentifier)) {
            throw new IllegalArgumentException("User did not require a captcha");
        }

        // The challenge is removed before the answer is checked, so each challenge gets one
        // attempt and a wrong answer needs a new createCaptcha. If no challenge exists, the
        // expected text is null and a kaptcha answer cannot match.
        final String expectedCaptchaText = this.currentCaptchas.remove(userIdentifier);
        if (!this.captchaVerificationService.validateLoginCaptcha(captchaText, expectedCaptchaText)) {
            throw new IllegalArgumentException("Captcha solution was not correct");
        }

        // The set ignores case, so a later admitWithSolvedCaptcha for "BOB" finds a token stored
        // for "bob".
        this.solvedCaptchas.add(userIdentifier);
    }
}
