/*
 * Manages SecuForms and their recipients, custom fields, process pages, translations and images,
 * the submit box template form, and the recipient lists the public form page shows. The
 * createOrUpdate methods create and attach a child without a uuid and save one that has a uuid.
 */
package com.dravanix.server.manager.secuform;

import com.dravanix.dto.rest.SecuFormClientREST;
import com.dravanix.dto.rest.SecuFormClientRecipientREST;
import com.dravanix.dto.rest.SecuFormOverviewREST;
import com.dravanix.exception.SubmitBoxNotActivatedException;
import com.dravanix.model.ISecuForm;
import com.dravanix.model.ISecuFormCustomField;
import com.dravanix.model.ISecuFormProcessPage;
import com.dravanix.model.ISecuFormRecipient;
import com.dravanix.model.ISecuFormTranslation;
import com.dravanix.model.IStaticFile;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.ISubmitTicket;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface ISecuFormManager {

    ISecuFormCustomField createOrUpdateCustomfield(ISecuFormCustomField customfield, String secuFormId);

    /**
     * Stores the image and makes it the form's background; returns the stored file.
     */
    IStaticFile replaceBackgroundImage(String secuFormId, IStaticFile image);

    IStaticFile addDisclaimerImage(String secuFormId, IStaticFile image);

    /**
     * Removes the form's disclaimer images of that name and returns the name.
     */
    String deleteDisclaimerImageFromSecuForm(String secuFormId, String disclaimerImageName);

    /**
     * Creates an active form.
     */
    ISecuForm createSecuForm(String secuFormName, IUser sender);

    ISecuForm createSecuForm(String secuFormName, boolean isActive, IUser sender);

    /**
     * Saves the form; a form going from inactive to active gets now as its last activation date.
     */
    ISecuForm updateSecuForm(ISecuForm securityLevel);

    ISecuForm updateSecuForm(ISecuForm securityLevel, boolean active);

    /**
     * Copies the form with its children under a free name and path, owned by the logged-in user
     * and inactive.
     */
    ISecuForm copySecuForm(ISecuForm secuFormToCopy);

    ISecuFormRecipient createOrUpdateSecuFormRecipient(ISecuFormRecipient recipient, String securityLevelId);

    /**
     * Fills the client form from the submit ticket: the box's name, the sender, the security level
     * and the box owner as the only recipient.
     *
     * @throws SubmitBoxNotActivatedException when the owner's submit box or all submit boxes are
     *         disabled
     */
    SecuFormClientREST setTicketInfosToSecuForm(SecuFormClientREST secuForm, String submitTicketUuid, ISubmitTicket submitTicket, int securityLevel) throws SubmitBoxNotActivatedException;

    List<SecuFormClientRecipientREST> getMandatoryRecipientsForSecuFormClient(ISecuForm secuForm);

    List<SecuFormClientRecipientREST> getOptionalRecipientsForSecuFormClient(ISecuForm secuForm);

    /**
     * The recipients reachable through the select values of the form's recipient fields.
     */
    Set<ISecuFormRecipient> getOptionalRecipients(ISecuForm secuForm);

    ISecuFormProcessPage createOrUpdateSecuFormProcessPage(ISecuFormProcessPage processPage, String securityLevelId);

    ISecuFormTranslation createOrUpdateSecuFormTranslation(ISecuFormTranslation translation, String secuFormId);

    void setSecuFormSender(String username, String secuFormUuid);

    void deleteRecipient(String secuFormId, String recipientUuid);

    /**
     * Deletes the recipients standing for the user and removes them from their forms.
     */
    void deleteSecuFormRecipientByUsername(String username);

    /**
     * Makes the logged-in user (or admin, when nobody is logged in) the sender of every form the
     * user sends.
     */
    void changeSecuFormSenderToLoggedUser(String username);

    void deleteCustomfield(String customfieldIdentifier);

    void deleteProcessPage(String processPageUuid);

    void deleteTranslation(String uuid);

    void deleteSecuFormByUuid(String uuid);

    /**
     * Deletes every form except the submit box template.
     */
    void deleteAllSecuForms();

    void deactivateAllSecuforms(int securityLevelSize, int secuformCountFromLicense);

    List<ISecuForm> getAllSecuForms();

    List<SecuFormOverviewREST> getAllSecuFormsForOverview();

    Set<ISecuFormCustomField> getCustomfieldsBySecuForm(String secuFormId);

    Set<ISecuFormRecipient> getRecipientsBySecuForm(String secuFormId);

    Set<ISecuFormProcessPage> getProcessPagesBySecuForm(String secuFormId);

    Set<ISecuFormTranslation> getTranslationsBySecuForm(String uuid);

    Optional<ISecuFormTranslation> getTranslationBySecuFormAndLanguage(String uuid, String language);

    boolean isRecipientE2eEnabled(ISecuFormRecipient recipient);

    ISecuFormTranslation getSecuFormTranslationByIdentifier(String translationId);

    ISecuFormCustomField getCustomfieldByIdentifier(String customfieldId);

    ISecuForm getSubmitBoxSecuForm();

    ISecuForm getSecuFormByUuid(String secuFormId);

    ISecuForm getSecuFormByTrailingPath(String trailingPath);

    ISecuFormProcessPage getSecuFormProcessPageByIdentifier(String pageId);
}
