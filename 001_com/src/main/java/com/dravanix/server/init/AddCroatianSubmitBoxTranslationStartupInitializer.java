/*
 * Configures the shared SubmitBox translation step for Croatian, language code "hr"; the base
 * class does all the loading, checking and storing.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.server.manager.secuform.ISecuFormManager;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Adds the Croatian translation to the default system template of the SubmitBox.
 *
 * @see SecuFormSubmitBoxDefaultStartupInitializer#croatianTranslation(String, String)
 */
@Component
public class AddCroatianSubmitBoxTranslationStartupInitializer extends AddSubmitBoxTranslationStartupInitializer {

    public AddCroatianSubmitBoxTranslationStartupInitializer(LoadConfig loadConfig, StoreConfig storeConfig,
                                                             @Qualifier("secuFormManager") ISecuFormManager secuFormManager) {
        // The key goes to the one-time base class. The factory receives the uuids of the message
        // field and the files field, in that order.
        super(loadConfig, storeConfig, secuFormManager, "dravanix.init.add.croatian.submitbox.translation", "hr", "Croatian",
                SecuFormSubmitBoxDefaultStartupInitializer::croatianTranslation);
    }

}
