/*
 * Configures the shared SubmitBox translation step for Polish, language code "pl", and relaxes its
 * base field check.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.model.ISecuFormCustomField;
import com.dravanix.server.manager.secuform.ISecuFormManager;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Adds the Polish translation to the default system template of the SubmitBox.
 * <p>
 * {@link #hasStockBaseFields(ISecuFormCustomField, ISecuFormCustomField)} only checks the names {@code Message} and
 * {@code Files} of the base fields here.
 *
 * @see SecuFormSubmitBoxDefaultStartupInitializer#polishTranslation(String, String)
 */
@Component
public class AddPolishSubmitBoxTranslationStartupInitializer extends AddSubmitBoxTranslationStartupInitializer {

    public AddPolishSubmitBoxTranslationStartupInitializer(LoadConfig loadConfig, StoreConfig storeConfig,
                                                           @Qualifier("secuFormManager") ISecuFormManager secuFormManager) {
        // The factory gets the message field uuid and the files field uuid, in that order.
        super(loadConfig, storeConfig, secuFormManager, "dravanix.init.add.polish.submitbox.translation", "pl", "Polish",
                SecuFormSubmitBoxDefaultStartupInitializer::polishTranslation);
    }

    @Override
    protected boolean hasStockBaseFields(ISecuFormCustomField message, ISecuFormCustomField files) {
        // Only the names are compared, so base fields of any type or settings pass. A null field,
        // which arises when a German label names no existing custom field, fails the check.
        return message != null && "Message".equals(message.getName())
                && files != null && "Files".equals(files.getName());
    }

}
