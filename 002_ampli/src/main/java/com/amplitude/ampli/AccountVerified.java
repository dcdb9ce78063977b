/*
 * Builds the "Account Verified" event, whose only property is the verification method. builder()
 * returns IAccountVerificationMethod, so the method must be supplied before the returned IBuild
 * exposes build(). The value goes into the map under "account_verification_method" unchecked, null
 * included.
 */
package com.amplitude.ampli;

import java.util.HashMap;

public class AccountVerified extends Event {
    private AccountVerified(Builder builder) {
        super("Account Verified", builder.properties);
    }

    public static IAccountVerificationMethod builder() {
        return new Builder();
    }

    public static class Builder implements IAccountVerificationMethod, IBuild {
        private final HashMap<String, Object> properties = new HashMap<>();

        private Builder() {
        }

        @Override
        public IBuild accountVerificationMethod(String accountVerificationMethod) {
            properties.put("account_verification_method", accountVerificationMethod);
            return this;
        }

        @Override
        public AccountVerified build() {
            // Each call constructs a new event from this builder's map.
            return new AccountVerified(this);
        }
    }

    public interface IAccountVerificationMethod {
        IBuild accountVerificationMethod(String accountVerificationMethod);
    }

    public interface IBuild {
        AccountVerified build();
    }
}
