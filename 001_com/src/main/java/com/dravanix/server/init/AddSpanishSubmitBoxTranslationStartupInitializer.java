/*
 * Wires Spanish, language code "es", into the shared SubmitBox translation step; every check and
 * the storing happen in the base class.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.server.manager.secuform.ISecuFormManager;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Adds the Spanish translation to the default system template of the SubmitBox.
 *
 * @see SecuFormSubmitBoxDefaultStartupInitializer#spanishTranslation(String, String)
 */
@Component
public class AddSpanishSubmitBoxTranslationStartupInitializer extends AddSubmitBoxTranslationStartupInitializer {

    public AddSpanishSubmitBoxTranslationStartupInitializer(LoadConfig loadConfig, StoreConfig storeConfig,
                                                            @Qualifier("secuFormManager") ISecuFormManager secuFormManager) {
        // The key is given to the one-time base class, and the factory builds the translation from
        // the message and files field uuids once the template passes as stock.
        super(loadConfig, storeConfig, secuFormManager, "dravanix.init.add.spanish.submitbox.translation", "es", "Spanish",
                SecuFormSubmitBoxDefaultStartupInitializer::spanishTranslation);
    }

}
