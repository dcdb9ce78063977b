/*
 * Builds the "$identify" event, which carries user-level properties. Unlike the other event
 * builders here, builder() returns IBuild directly and Builder implements only IBuild, so every
 * property is optional. Any subset can be set in any order before build(), and calling build() at
 * once yields the event with an empty map. Each setter puts one value under a fixed snake_case key
 * and returns the same builder, so repeating a setter overwrites the earlier value. The two enums
 * are turned into strings on entry; booleans, numbers, arrays and Object values are stored as
 * passed.
 */
package com.amplitude.ampli;

import java.util.HashMap;

public class Identify extends Event {
    /**
     * This AccountType has no UNDEFINED constant, unlike the ones in AccountCreated and LoggedIn;
     * the types are separate, so a constant from one cannot be passed to another's setter.
     */
    public enum AccountType {
        EMAIL("email"),
        LDAP("ldap"),
        SAML("saml");

        private final String value;

        public String getValue() {
            return value;
        }

        AccountType(String value) {
            this.value = value;
        }
    }

    /**
     * NONE and UNKNOWN are distinct values, stored as "none" and "unknown".
     */
    public enum SecupassVersion {
        NONE("none"),
        V1("v1"),
        V2("v2"),
        UNKNOWN("unknown");

        private final String value;

        public String getValue() {
            return value;
        }

        SecupassVersion(String value) {
            this.value = value;
        }
    }

    /**
     * Private; built only through Builder.build(), which passes the "$identify" name and this
     * builder's map to Event.
     */
    private Identify(Builder builder) {
        super("$identify", builder.properties);
    }

    /**
     * There is no required step, so the chain starts at IBuild.
     */
    public static IBuild builder() {
        return new Builder();
    }

    /**
     * Implements only IBuild because no property is mandatory; compare AccountCreated, whose
     * Builder also implements a first-step interface.
     */
    public static class Builder implements IBuild {
        private final HashMap<String, Object> properties = new HashMap<>();

        private Builder() {
        }

        @Override
        public IBuild accountType(AccountType accountType) {
            // A null accountType throws NullPointerException at getValue(), and nothing is stored
            // in that case.
            properties.put("account_type", accountType.getValue());
            return this;
        }

        @Override
        public IBuild addOnVersion(String addOnVersion) {
            // Version strings such as addOnVersion, outlookVersion and securoomsDriveVersion are
            // stored unparsed, so "1.2" and "1.2.0" stay different values.
            properties.put("add_on_version", addOnVersion);
            return this;
        }

        @Override
        public IBuild customerId(String customerId) {
            // customerId is stored as given, null included; HashMap allows null values, so the key
            // is then present with value null.
            properties.put("customer_id", customerId);
            return this;
        }

        @Override
        public IBuild dclid(String dclid) {
            // dclid takes a String while initialDclid below takes Object; the two go under
            // separate keys, dclid and initial_dclid.
            properties.put("dclid", dclid);
            return this;
        }

        @Override
        public IBuild hasDefaultSubmitbox(boolean hasDefaultSubmitbox) {
            // The submitbox and license flags take primitive booleans, so they are autoboxed and
            // never null in the map.
            properties.put("has_default_submitbox", hasDefaultSubmitbox);
            return this;
        }

        @Override
        public IBuild hasSecumailsLicense(boolean hasSecumailsLicense) {
            properties.put("has_secumails_license", hasSecumailsLicense);
            return this;
        }

        @Override
        public IBuild hasSecuroomsLicense(boolean hasSecuroomsLicense) {
            properties.put("has_securooms_license", hasSecuroomsLicense);
            return this;
        }

        @Override
        public IBuild initialDclid(Object initialDclid) {
            // Most initial_* setters accept Object, so any type (a String, a number, a list) is
            // stored without conversion. The exceptions are initialLiFatId, initialRtdCid and
            // initialUtmId, which take String.
            properties.put("initial_dclid", initialDclid);
            return this;
        }

        @Override
        public IBuild initialFbclid(Object initialFbclid) {
            properties.put("initial_fbclid", initialFbclid);
            return this;
        }

        @Override
        public IBuild initialGbraid(Object initialGbraid) {
            properties.put("initial_gbraid", initialGbraid);
            return this;
        }

        @Override
        public IBuild initialGclid(Object initialGclid) {
            properties.put("initial_gclid", initialGclid);
            return this;
        }

        @Override
        public IBuild initialKoClickId(Object initialKoClickId) {
            // Object-typed like its neighbours, so passing an Integer stores an Integer, which
            // differs from passing its String form.
            properties.put("initial_ko_click_id", initialKoClickId);
            return this;
        }

        @Override
        public IBuild initialLiFatId(String initialLiFatId) {
            properties.put("initial_li_fat_id", initialLiFatId);
            return this;
        }

        @Override
        public IBuild initialMsclkid(Object initialMsclkid) {
            properties.put("initial_msclkid", initialMsclkid);
            return this;
        }

        @Override
        public IBuild initialReferrer(Object initialReferrer) {
            properties.put("initial_referrer", initialReferrer);
            return this;
        }

        @Override
        public IBuild initialReferringDomain(Object initialReferringDomain) {
            properties.put("initial_referring_domain", initialReferringDomain);
            return this;
        }

        @Override
        public IBuild initialRtdCid(String initialRtdCid) {
            properties.put("initial_rtd_cid", initialRtdCid);
            return this;
        }

        @Override
        public IBuild initialTtclid(Object initialTtclid) {
            properties.put("initial_ttclid", initialTtclid);
            return this;
        }

        @Override
        public IBuild initialTwclid(Object initialTwclid) {
            properties.put("initial_twclid", initialTwclid);
            return this;
        }

        @Override
        public IBuild initialUtmCampaign(Object initialUtmCampaign) {
            properties.put("initial_utm_campaign", initialUtmCampaign);
            return this;
        }

        @Override
        public IBuild initialUtmContent(Object initialUtmContent) {
            properties.put("initial_utm_content", initialUtmContent);
            return this;
        }

        @Override
        public IBuild initialUtmId(String initialUtmId) {
            properties.put("initial_utm_id", initialUtmId);
            return this;
        }

        @Override
        public IBuild initialUtmMedium(Object initialUtmMedium) {
            properties.put("initial_utm_medium", initialUtmMedium);
            return this;
        }

        @Override
        public IBuild initialUtmSource(Object initialUtmSource) {
            properties.put("initial_utm_source", initialUtmSource);
            return this;
        }

        @Override
        public IBuild initialUtmTerm(Object initialUtmTerm) {
            properties.put("initial_utm_term", initialUtmTerm);
            return this;
        }

        @Override
        public IBuild initialWbraid(Object initialWbraid) {
            properties.put("initial_wbraid", initialWbraid);
            return this;
        }

        /**
         * The key keeps the spelling number_of_deliveries_opend to match the method name; changing
         * it changes the property name in the map.
         */
        @Override
        public IBuild numberOfDeliveriesOpend(Integer numberOfDeliveriesOpend) {
            properties.put("number_of_deliveries_opend", numberOfDeliveriesOpend);
            return this;
        }

        @Override
        public IBuild numberOfDeliveriesSent(Integer numberOfDeliveriesSent) {
            // Counts are boxed Integers, so null is accepted and negative numbers are not
            // rejected.
            properties.put("number_of_deliveries_sent", numberOfDeliveriesSent);
            return this;
        }

        @Override
        public IBuild numberOfFilesUploaded(Integer numberOfFilesUploaded) {
            properties.put("number_of_files_uploaded", numberOfFilesUploaded);
            return this;
        }

        @Override
        public IBuild numberOfInvites(Integer numberOfInvites) {
            properties.put("number_of_invites", numberOfInvites);
            return this;
        }

        /**
         * numberOfUploads takes a Double, unlike the other counts, which take Integer, so a count
         * of 3 is stored as 3.0.
         */
        @Override
        public IBuild numberOfUploads(Double numberOfUploads) {
            properties.put("number_of_uploads", numberOfUploads);
            return this;
        }

        @Override
        public IBuild numberOfUsersInvited(Integer numberOfUsersInvited) {
            properties.put("number_of_users_invited", numberOfUsersInvited);
            return this;
        }

        @Override
        public IBuild outlookVersion(String outlookVersion) {
            properties.put("outlook_version", outlookVersion);
            return this;
        }

        @Override
        public IBuild referrer(Object referrer) {
            // referrer and referringDomain take Object, while the utm_* setters below take String.
            properties.put("referrer", referrer);
            return this;
        }

        @Override
        public IBuild referringDomain(Object referringDomain) {
            properties.put("referring_domain", referringDomain);
            return this;
        }

        @Override
        public IBuild secupassVersion(SecupassVersion secupassVersion) {
            // Stores the string form, so SecupassVersion.V2 becomes "v2"; a null argument throws
            // NullPointerException.
            properties.put("secupass_version", secupassVersion.getValue());
            return this;
        }

        @Override
        public IBuild securoomsDriveVersion(String securoomsDriveVersion) {
            properties.put("securooms_drive_version", securoomsDriveVersion);
            return this;
        }

        @Override
        public IBuild tfaMode(String[] tfaMode) {
            // The array reference is put in the map directly, so later changes to the caller's
            // array elements show up in this builder's map.
            properties.put("tfa_mode", tfaMode);
            return this;
        }

        @Override
        public IBuild userPermissions(String[] userPermissions) {
            // Same as tfaMode: the String[] is stored by reference, and an empty array is kept as
            // an empty array rather than dropped.
            properties.put("user_permissions", userPermissions);
            return this;
        }

        @Override
        public IBuild utmCampaign(String utmCampaign) {
            // Plain String UTM values, stored under utm_campaign and the like. These keys are
            // separate from the initial_utm_* ones above, so setting one never fills the other.
            properties.put("utm_campaign", utmCampaign);
            return this;
        }

        @Override
        public IBuild utmContent(String utmContent) {
            properties.put("utm_content", utmContent);
            return this;
        }

        @Override
        public IBuild utmId(String utmId) {
            properties.put("utm_id", utmId);
            return this;
        }

        @Override
        public IBuild utmMedium(String utmMedium) {
            properties.put("utm_medium", utmMedium);
            return this;
        }

        @Override
        public IBuild utmSource(String utmSource) {
            properties.put("utm_source", utmSource);
            return this;
        }

        @Override
        public IBuild utmTerm(String utmTerm) {
            properties.put("utm_term", utmTerm);
            return this;
        }

        @Override
        public Identify build() {
            // Each call makes a new Identify from the same builder; setters called afterwards
            // still change this builder's map.
            return new Identify(this);
        }
    }

    /**
     * Every setter returns IBuild, which keeps the whole chain on this one interface. Adding a
     * property means adding it here and in Builder.
     */
    public interface IBuild {
        IBuild accountType(AccountType accountType);

        IBuild addOnVersion(String addOnVersion);

        IBuild customerId(String customerId);

        IBuild dclid(String dclid);

        IBuild hasDefaultSubmitbox(boolean hasDefaultSubmitbox);

        IBuild hasSecumailsLicense(boolean hasSecumailsLicense);

        IBuild hasSecuroomsLicense(boolean hasSecuroomsLicense);

        IBuild initialDclid(Object initialDclid);

        IBuild initialFbclid(Object initialFbclid);

        IBuild initialGbraid(Object initialGbraid);

        IBuild initialGclid(Object initialGclid);

        IBuild initialKoClickId(Object initialKoClickId);

        IBuild initialLiFatId(String initialLiFatId);

        IBuild initialMsclkid(Object initialMsclkid);

        IBuild initialReferrer(Object initialReferrer);

        IBuild initialReferringDomain(Object initialReferringDomain);

        IBuild initialRtdCid(String initialRtdCid);

        IBuild initialTtclid(Object initialTtclid);

        IBuild initialTwclid(Object initialTwclid);

        IBuild initialUtmCampaign(Object initialUtmCampaign);

        IBuild initialUtmContent(Object initialUtmContent);

        IBuild initialUtmId(String initialUtmId);

        IBuild initialUtmMedium(Object initialUtmMedium);

        IBuild initialUtmSource(Object initialUtmSource);

        IBuild initialUtmTerm(Object initialUtmTerm);

        IBuild initialWbraid(Object initialWbraid);

        IBuild numberOfDeliveriesOpend(Integer numberOfDeliveriesOpend);

        IBuild numberOfDeliveriesSent(Integer numberOfDeliveriesSent);

        IBuild numberOfFilesUploaded(Integer numberOfFilesUploaded);

        IBuild numberOfInvites(Integer numberOfInvites);

        IBuild numberOfUploads(Double numberOfUploads);

        IBuild numberOfUsersInvited(Integer numberOfUsersInvited);

        IBuild outlookVersion(String outlookVersion);

        IBuild referrer(Object referrer);

        IBuild referringDomain(Object referringDomain);

        IBuild secupassVersion(SecupassVersion secupassVersion);

        IBuild securoomsDriveVersion(String securoomsDriveVersion);

        IBuild tfaMode(String[] tfaMode);

        IBuild userPermissions(String[] userPermissions);

        IBuild utmCampaign(String utmCampaign);

        IBuild utmContent(String utmContent);

        IBuild utmId(String utmId);

        IBuild utmMedium(String utmMedium);

        IBuild utmSource(String utmSource);

        IBuild utmTerm(String utmTerm);

        /**
         * build() is reachable at any point of the chain, including when no properties are set.
         */
        Identify build();
    }
}
