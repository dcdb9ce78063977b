/*
 * Records that a user accepted a disclaimer: which kind, which text (by its hash) and in which
 * language.
 */
package com.dravanix.model;

public interface IDisclaimerAcceptedDescriptor extends IEntity {

    enum DisclaimerType {
        LOGIN_DISCLAIMER(1),
        DOWNLOAD_DISCLAIMER(2);

        private final int value;

        DisclaimerType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    int getAcceptedDisclaimerType();

    String getDisclaimerHash();

    String getLanguage();
}
