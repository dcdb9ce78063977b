/*
 * Drives GuessLocaleResolver.resolve through the Spring context and toggles its detection flag
 * with IConfigManager.saveValue. The flag is saved as false after each test, so other tests
 * sharing the context see detection off.
 */
package com.dravanix.server.util.i18n;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The language of a message's text: guessed only while the auto-detection is switched on, and only
 * for a text with enough letters once its URLs are left out.
 */
class GuessLocaleResolverTest extends IntegrationTest {

    private static final String AUTODETECT = "dravanix.notification.template.email.language.autodetect.enabled";
    private static final String GERMAN = "Sehr geehrte Damen und Herren, anbei erhalten Sie die Unterlagen für die Besprechung am Montag.";

    @Autowired
    private GuessLocaleResolver guessLocaleResolver;
    @Autowired
    private IConfigManager configManager;

    /**
     * Runs even when an assertion fails, so the saved true never carries over to other tests.
     */
    @AfterEach
    void switchOff() {
        configManager.saveValue(AUTODETECT, false);
    }

    @Test
    void aGermanTextIsGuessedAsGermanWhileTheDetectionIsOn() {
        // Before the flag is switched on, even a plainly German text yields null.
        assertThat(guessLocaleResolver.resolve(GERMAN)).isNull();

        configManager.saveValue(AUTODETECT, true);

        assertThat(guessLocaleResolver.resolve(GERMAN)).isEqualTo(Locale.GERMAN);
        assertThat(guessLocaleResolver.resolve("Please find the documents for Monday's meeting attached.")).isEqualTo(Locale.ENGLISH);
        // Once the URL is left out, only "Hallo" remains, which is too few letters, so the result
        // is null.
        assertThat(guessLocaleResolver.resolve("Hallo https://www.example.org/some/long/path/with/words")).isNull();
    }
}
