/*
 * A secure form: a public page through which anyone sends its recipients a secure message,
 * with the form's fields, pages, translations and look.
 */
package com.dravanix.model;

import java.time.Instant;
import java.util.Set;

public interface ISecuForm extends IEntity {

    String getName();

    String getCreatedBy();

    int getSecurityLevel();

    boolean isActive();

    boolean isShowEmail();

    boolean isShowFullUsername();

    boolean isSubmitBoxTemplate();

    boolean isOnlyAuthenticatedSender();

    void setLastActivationDate(Instant lastActivationDate);

    IUser getSender();

    void setSender(IUser sender);

    Set<ISecuFormRecipient> getSecuFormRecipients();

    Set<ISecuFormProcessPage> getProcessPages();

    Set<ISecuFormTranslation> getTranslations();

    Set<ISecuFormCustomField> getCustomFields();

    /**
     * Whether the address belongs to a recipient of the form, directly or through a recipient
     * field.
     */
    boolean isValidRecipient(String emailAddress);

    boolean isValidSubject(String subject);
}
