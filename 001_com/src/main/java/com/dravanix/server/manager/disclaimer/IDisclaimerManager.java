package com.dravanix.server.manager.disclaimer;

import com.dravanix.model.IDisclaimerAcceptedDescriptor.DisclaimerType;
import com.dravanix.model.IUser;

/**
 * The login and download disclaimers: their texts by language, the hash that identifies a text, and whether a user
 * has accepted one.
 */
public interface IDisclaimerManager {

    /**
     * The language a disclaimer is shown in when the user has none.
     */
    String getDefaultDisclaimerLanguage();

    /**
     * The login disclaimer text in the given language, or in the default language when the given one is blank;
     * null when there is none.
     */
    String findLoginDisclaimer(String language);

    String findDownloadDisclaimer(String language);

    String findDownloadDisclaimerByDefaultLocale();

    /**
     * The hash of the login disclaimer the user is shown; null when there is no text.
     */
    String findLoginDisclaimerHashForUser(IUser user);

    String findDownloadDisclaimerHashForUser(IUser user);

    String findDefaultDownloadDisclaimerHash();

    /**
     * Whether the user has accepted the disclaimer of that type and hash (in that language, when one is given).
     */
    boolean hasUserAcceptedDisclaimer(IUser user, String disclaimerHash, DisclaimerType disclaimerType, String language);
}
