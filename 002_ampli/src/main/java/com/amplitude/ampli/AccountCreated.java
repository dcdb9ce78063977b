/*
 * Builds the "Account Created" event as a fixed name plus a map of property keys to values.
 * builder() returns a step builder typed as IAccountType, so accountType must be set first. Its
 * IBuild return type then offers the optional dataroom, delivery and referrer setters in any
 * order, and build(), which passes the name and the builder's map to the Event constructor.
 */
package com.amplitude.ampli;

import java.util.HashMap;

public class AccountCreated extends Event {
    /**
     * Enum constants are never put in the map themselves; setters store the lowercase string from
     * getValue(), so SAML becomes "saml".
     */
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

    public enum RegistrationReferrer {
        DATAROOM_INVITE("dataroom invite"),
        OUTLOOK("outlook"),
        CREATED_BY_ADMIN("created by admin"),
        RECEIVED_DELIVERY_LEVEL_1("received delivery level 1"),
        RECEIVED_DELIVERY_LEVEL_2("received delivery level 2"),
        RECEIVED_DELIVERY_LEVEL_3("received delivery level 3"),
        RECEIVED_DELIVERY_LEVEL_4("received delivery level 4"),
        NONE("none");

        private final String value;

        public String getValue() {
            return value;
        }

        RegistrationReferrer(String value) {
            this.value = value;
        }
    }

    /**
     * Private, so an instance can only come from Builder.build(), after accountType has been set.
     */
    private AccountCreated(Builder builder) {
        super("Account Created", builder.properties);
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
            // A null accountType throws NullPointerException at getValue() before anything is
            // stored.
            properties.put("account_type", accountType.getValue());
            return this;
        }

        @Override
        public IBuild dataroomId(String dataroomId) {
            // Stored as given, null included; calling a setter again replaces the earlier value
            // under the same key.
            properties.put("dataroom_id", dataroomId);
            return this;
        }

        @Override
        public IBuild deliveryId(String deliveryId) {
            properties.put("delivery_id", deliveryId);
            return this;
        }

        @Override
        public IBuild registrationReferrer(RegistrationReferrer registrationReferrer) {
            properties.put("registration_referrer", registrationReferrer.getValue());
            return this;
        }

        @Override
        public AccountCreated build() {
            return new AccountCreated(this);
        }
    }

    public interface IAccountType {
        IBuild accountType(AccountType accountType);
    }

    public interface IBuild {
        IBuild dataroomId(String dataroomId);

        IBuild deliveryId(String deliveryId);

        IBuild registrationReferrer(RegistrationReferrer registrationReferrer);

        AccountCreated build();
    }
}
