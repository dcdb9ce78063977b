/*
 * Whether a user must use an authenticator app for login, and whether the app is already set up.
 */
package com.dravanix.tfa.domain.app.application;

import lombok.Value;

@Value
public class TfaAuthAppUserConfigurationDTO {

    Boolean isUserConfiguredToUseAuthAppTfa;
    Boolean isUserRegistered;
}
