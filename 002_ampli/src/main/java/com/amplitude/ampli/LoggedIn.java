/*
 * Builds the "Logged In" event. builder() returns IAccountType, so accountType is required first;
 * IBuild then allows the optional tfaMode and build().
 */
package com.amplitude.ampli;

import java.util.HashMap;

public class LoggedIn extends Event {
    public enum AccountType {
        EMAIL("email"),
        LDAP("ldap"),
        SAML("saml"),
        UNDEFINED("undefined");

        private final String value;

        public String getValue() {
            return value;
        }

        AccountType(String value) {
            this.value = value;
        }
    }

    private LoggedIn(Builder builder) {
        super("Logged In", builder.properties);
    }

    public static IAccountType builder() {
        return new Builder();
    }

    public static class Builder implements IAccountType, IBuild {
        private final HashMap<String, Object> properties = new HashMap<>();

        private Builder() {
        }

        @Override
        public IBuild accountType(AccountType accountType) {
            // Stores the enum's string, so LDAP becomes "ldap"; a null argument throws
            // NullPointerException before anything is stored.
            properties.put("account_type", accountType.getValue());
            return this;
        }

        @Override
        public IBuild tfaMode(String[] tfaMode) {
            // The String[] goes into the map by reference and may be null; calling tfaMode again
            // replaces the array under "tfa_mode".
            properties.put("tfa_mode", tfaMode);
            return this;
        }

        @Override
        public LoggedIn build() {
            return new LoggedIn(this);
        }
    }

    public interface IAccountType {
        IBuild accountType(AccountType accountType);
    }

    public interface IBuild {
        IBuild tfaMode(String[] tfaMode);

        LoggedIn build();
    }
}
