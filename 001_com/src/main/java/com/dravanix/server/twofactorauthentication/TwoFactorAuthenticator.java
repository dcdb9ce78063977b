/*
 * Generates, sends and checks two-factor codes, and counts per-user send and failure totals.
 * generateTfaCode produces a RawTfaCode, and executeTfaSending delivers it by phone number. The
 * stored hashed TfaCode is later checked by isValidSecondFactor. Send and failure counts live in
 * two Hazelcast maps keyed by username and are read against configured limits. clearLists empties
 * both maps and their durable copies in SecurityStateStorage. Every limit, length, type and
 * validity setting is read from LoadConfigService on each getter call.
 */
package com.dravanix.server.twofactorauthentication;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.notification.exception.TfaRuntimeException;
import com.dravanix.server.security.persistence.SecurityStateStorage;
import com.dravanix.util.Assert;
import com.dravanix.util.CryptoUtil;
import com.dravanix.util.HashUtil;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hazelcast.map.IMap;

import java.io.Serial;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Authenticator which generates, sends and checks two-factor authentication codes.
 *
 */
@Log4j2
@Component
@FieldDefaults(level = AccessLevel.PRIVATE)
public class TwoFactorAuthenticator {

    private final LoadConfigService loadConfigService;

    /**
     * Not final; it is set through the setter after construction, and executeTfaSending needs it.
     */
    private NotificationSender notificationSender;
    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    /**
     * Lets phone numbers without a country prefix be parsed as if from this region.
     */
    private static final String DEFAULT_REGION = "DE";

    /**
     * Used by generateTfaCode when the configured length is below 1.
     */
    protected static final int DEFAULT_TFA_CODE_LENGTH = 7;

    /**
     * Failed attempt counts per username.
     */
    private final IMap<String, Integer> tfaAuthFailuresMap;
    /**
     * Sent SMS counts per username.
     */
    private final IMap<String, Integer> tfaSentSmsMap;
    private final SecurityStateStorage securityStateStorage;

    /**
     * Key for storage. The stored value is not the plaintext code but its hash, so the code can never be read back in
     * plaintext from the store; {@link TfaCode#matches} accordingly hashes the user input before comparing.
     */
    public static final String TFA_CODE = "tfaCode";
    public static final String TFA_CODE_OWNER_UUID = "tfaCodeOwnerUuid";
    private static final String SEND_SMS_VIA_EMAIL = "smsViaEmail";

    protected static final String ALPHANUMERIC_TFA_CODE = "alphanumeric";

    /**
     * Spring constructor injection: the notification sender is resolved later via
     * {@link #setNotificationSender(NotificationSender)} (an {@code @Autowired} setter), so it is not a constructor
     * parameter.
     */
    public TwoFactorAuthenticator(LoadConfigService loadConfigService,
                                  @Qualifier("tfaAuthFailuresMap") IMap<String, Integer> tfaAuthFailuresMap,
                                  @Qualifier("tfaSentSmsMap") IMap<String, Integer> tfaSentSmsMap,
                                  SecurityStateStorage securityStateStorage) {
        this.loadConfigService = loadConfigService;
        this.tfaAuthFailuresMap = tfaAuthFailuresMap;
        this.tfaSentSmsMap = tfaSentSmsMap;
        this.securityStateStorage = securityStateStorage;
    }

    public Map<String, Integer> getTfaAuthFailuresMap() {
        return tfaAuthFailuresMap;
    }

    public Map<String, Integer> getTfaSentSmsMap() {
        return tfaSentSmsMap;
    }

    /**
     * 26 lowercase letters and 10 digits; no uppercase letters.
     */
    private static final char[] ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    /**
     * Method clears the lists of sent SMS and Authentication failures (tfaAuthFailuresMap and
     * tfaSentSmsMap)
     */
    public void clearLists() {

        // Sizes are read before the reset so the log reports how many entries were removed.
        int authAttempts = tfaAuthFailuresMap.size();
        int sentSms = tfaSentSmsMap.size();
        reset(tfaSentSmsMap);
        reset(tfaAuthFailuresMap);
        if (authAttempts + sentSms > 0) {
            log.info("Cleaned list with authentication failures during sign up with two-factor-authentication and list with number of sent SMS (#{}/#{})",
                authAttempts, sentSms);
        }
    }

    /**
     * Purges a two-factor counter map in both stores: the durable state storage and the Hazelcast map.
     */
    private void reset(IMap<String, Integer> map) {
        // Clears both stores under the map's name: the durable entries and the in-memory Hazelcast
        // entries.
        securityStateStorage.deleteAllByMapName(map.getName());
        map.evictAll();
    }

    public boolean isValidSecondFactor(TfaCode actualTfaCode, String tfaCodeValueInput) {
        // A missing stored code counts as a failed check and is logged as an error.
        if (actualTfaCode == null) {
            log.error("There is no server-side generated TfaCode for two-factor-authentication to compare.");
            return false;
        }
        return actualTfaCode.matches(tfaCodeValueInput, System.currentTimeMillis());
    }

    /**
     * Executes the sending to the recipient with the configured sender
     *
     * @param user the user
     * @param tfaCode the generated two-factor plaintext code and its expiry
     * @return {@code true} when the code was successfully sent via the notification service otherwise {@code false}
     */
    public boolean executeTfaSending(IUser user, RawTfaCode tfaCode) {
        String tfaCodeValue = tfaCode.value();
        // An empty or null code is rejected before any phone handling.
        Assert.notNullOrEmpty(tfaCodeValue,
            "Security Code must not be null or empty for two-factor-authentication.");

        boolean isSent = false;

        String userPhoneNumber = user.getPhone();
        Phonenumber.PhoneNumber parsedPhoneNumber;
        try {
            // A number that cannot be parsed throws instead of returning false.
            parsedPhoneNumber = phoneNumberUtil.parse(userPhoneNumber, DEFAULT_REGION);
        } catch (NumberParseException e) {
            throw new TfaRuntimeException("Cannot send SMS for the user " + user.getUuid() + ". Phone Number can not be parsed. Default Region used (" + DEFAULT_REGION + ")");
        }

        // A number that parses but is invalid also throws.
        if (!phoneNumberUtil.isValidNumber(parsedPhoneNumber)) {
            throw new TfaRuntimeException("Cannot send SMS for the user " + user.getUuid() + ". Phone Number is not valid E.164. (" + DEFAULT_REGION + ")");
        }

        // E.164 gives the international form with a leading + and country code.
        String phoneNumberE164 = phoneNumberUtil.format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        // smsViaEmail is the only sending type that sends; any other configured type is logged and
        // returns false.
        if (SEND_SMS_VIA_EMAIL.equals(getSendingType())) {
            Sender sender = new Sender(notificationSender);
            sender.send(phoneNumberE164, "", tfaCodeValue, user);
            // true means the code was handed to Sender without an exception.
            isSent = true;
        } else {
            log.error("User [{}] must receive SMS for a two-factor-registration, but sending type '{}' is not valid.", user.getUuid(), getSendingType());
        }

        return isSent;
    }

    /**
     * Generates a new server-side two-factor authentication code.
     *
     * @return the plaintext code and its validity window. Never persist code to storage; derive the stored variant via
     *         {@link RawTfaCode#hashed()}.
     */
    public RawTfaCode generateTfaCode() {
        SecureRandom secureRandom = CryptoUtil.getInstance().createSecureRandom();
        int length = getCodeLength();
        // For example, a configured length of 0 or -2 becomes 7.
        if (length < 1) {
            log.warn("Length '{}' of security code is not valid. Default length of {} is assigned.", length, DEFAULT_TFA_CODE_LENGTH);
            length = DEFAULT_TFA_CODE_LENGTH;
        }
        String chars;
        // "alphanumeric" draws from the 36-character set above; any other type yields digits only.
        if (ALPHANUMERIC_TFA_CODE.equals(getCodeType())) {
            chars = RandomStringUtils.random(length, 0, 0, true, true, ALPHANUMERIC, secureRandom);
        } else {
            chars = RandomStringUtils.random(length, 0, 0, false, true, null, secureRandom);
        }
        // The interval is read in minutes; for example, 5 gives now plus 300000 ms.
        long expiryTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(getValidTime());
        return new RawTfaCode(chars, expiryTime);
    }

    public void checkTfaAttempts(IUser user) {
        // An absent entry means no recorded failures.
        Integer unsuccessfulTriesCount = getTfaAuthFailuresMap().get(user.getUsername());
        // With a limit of 3, the user is blocked once 3 failures are recorded, since the check
        // uses >=.
        if (unsuccessfulTriesCount != null && unsuccessfulTriesCount >= getMaxAllowedTfaFailures()) {
            log.error("User [{}] tried and failed to authenticate '{}' times.", user.getUuid(), getMaxAllowedTfaFailures());
            throw new TfaRuntimeException("Too many unsuccessful authentication attempts happened.");
        }
    }

    public int getMaxAllowedSendings() {
        return loadConfigService.loadValueIntPrimitive("dravanix.tfa.code.max.count.sms");
    }

    public int getMaxAllowedTfaFailures() {
        return loadConfigService.loadValueIntPrimitive("dravanix.tfa.code.max.count.failures");
    }

    public String getSendingType() {
        return loadConfigService.loadValueString("dravanix.tfa.type");
    }

    public int getCodeLength() {
        return loadConfigService.loadValueIntPrimitive("dravanix.tfa.code.generation.count");
    }

    public String getCodeType() {
        return loadConfigService.loadValueString("dravanix.tfa.code.generation");
    }

    public int getValidTime() {
        return loadConfigService.loadValueIntPrimitive("dravanix.tfa.code.interval");
    }

    @Autowired
    public void setNotificationSender(NotificationSender notificationSender) {
        this.notificationSender = notificationSender;
    }

    public void updateAuthFailList(IUser user) {
        // The first failure stores 1, and each later failure adds 1 to the stored count.
        getTfaAuthFailuresMap().merge(user.getUsername(), 1, Integer::sum);
    }

    /**
     * Updates the number SMS sent for {@code user}
     */
    public void updateSentSMSList(IUser user) {
        getTfaSentSmsMap().merge(user.getUsername(), 1, Integer::sum);
    }

    /**
     * Returns {@code true} if the max number of SMS sent is reached.
     */
    public boolean isMaxNumberOfSMSReached(IUser user) {
        Integer tfaMaxAttemptsSMS = getTfaSentSmsMap().get(user.getUsername());
        // The limit counts as reached at equality, for example at 3 sent with a maximum of 3.
        return tfaMaxAttemptsSMS != null && tfaMaxAttemptsSMS >= getMaxAllowedSendings();
    }

    /**
     * The stored two-factor code: a hash of the code value together with its expiry. The plaintext code is never
     * kept here, so no at-rest read or log statement can be turned into the plaintext. Instances are immutable.
     */
    public static final class TfaCode implements Serializable {

        @Serial
        private static final long serialVersionUID = 6496265472321044959L;

        private final String value;
        private final long expiryTime;

        /**
         * Package-private, so within the shown code RawTfaCode.hashed is the creator; a null hash
         * fails here with NullPointerException.
         */
        TfaCode(String hash, long expiryTime) {
            this.value = Objects.requireNonNull(hash, "hash");
            this.expiryTime = expiryTime;
        }

        /**
         * Checks whether {@code codeInput} hashes to this stored code and the code is still valid. The comparison is
         * constant-time.
         *
         * @param codeInput the code the user entered
         * @param currentTimeInMillis the current time in milliseconds
         * @return {@code true} if the input matches this code and the code is still valid
         */
        public boolean matches(String codeInput, long currentTimeInMillis) {
            // Must use the same algorithm name as RawTfaCode.hashed.
            String hashedInput = HashUtil.hashTfaCode(codeInput, "SHA-256");
            // Expiry is inclusive: a check at exactly expiryTime still passes. An expired code or
            // a null hash returns false before any byte comparison.
            return currentTimeInMillis <= expiryTime
                && hashedInput != null
                && MessageDigest.isEqual(value.getBytes(StandardCharsets.UTF_8), hashedInput.getBytes(StandardCharsets.UTF_8));
        }

        // Explicit toString so the stored hash is not written to logs.
        @Override
        public String toString() {
            return "TfaCode[expiryTime=" + expiryTime + "]";
        }
    }
}
