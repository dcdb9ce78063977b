/*
 * Plugs Czech, language code "cs", into the shared SubmitBox translation step, which does all the
 * template checks and the storing.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.server.manager.secuform.ISecuFormManager;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Adds the Czech translation to the default system template of the SubmitBox.
 *
 * @see SecuFormSubmitBoxDefaultStartupInitializer#czechTranslation(String, String)
 */
@Component
public class AddCzechSubmitBoxTranslationStartupInitializer extends AddSubmitBoxTranslationStartupInitializer {

    public AddCzechSubmitBoxTranslationStartupInitializer(LoadConfig loadConfig, StoreConfig storeConfig,
                                                          @Qualifier("secuFormManager") ISecuFormManager secuFormManager) {
        // The translation factory is called with the message field uuid first and the files field
        // uuid second, once the base class has found the template to be stock.
        super(loadConfig, storeConfig, secuFormManager, "dravanix.init.add.czech.submitbox.translation", "cs", "Czech",
                SecuFormSubmitBoxDefaultStartupInitializer::czechTranslation);
    }

}
