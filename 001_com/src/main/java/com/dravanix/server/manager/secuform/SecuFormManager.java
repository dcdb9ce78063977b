/*
 * Manages SecuForms and everything hanging off them: recipients, custom fields with their select
 * values, process pages, translations, background and disclaimer images, and the submit box
 * template form. Child entities go through createOrUpdate methods, where a null uuid means a new
 * entity: it gets creation data, is saved, and is then attached to its parent form through a
 * private add helper that reloads the form by uuid and saves it again. copySecuForm chains these
 * same methods to clone a form, then rewrites old child uuids inside translation messages using
 * the old-to-new mappings collected along the way. Most lookups go through getSecuFormByUuid,
 * which asserts the form exists, so an unknown id fails there rather than later with a null.
 */
package com.dravanix.server.manager.secuform;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.dto.rest.SecuFormClientREST;
import com.dravanix.dto.rest.SecuFormClientRecipientREST;
import com.dravanix.dto.rest.SecuFormCustomFieldREST;
import com.dravanix.dto.rest.SecuFormOverviewREST;
import com.dravanix.dto.rest.SecuFormREST;
import com.dravanix.exception.SubmitBoxNotActivatedException;
import com.dravanix.model.ISecuForm;
import com.dravanix.model.ISecuFormCustomField;
import com.dravanix.model.ISecuFormProcessPage;
import com.dravanix.model.ISecuFormRecipient;
import com.dravanix.model.ISecuFormSelectValue;
import com.dravanix.model.ISecuFormTranslation;
import com.dravanix.model.IStaticFile;
import com.dravanix.model.ISubmitBox;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.ISubmitTicket;
import com.dravanix.server.manager.file.IStaticFileManager;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.security.IsGroupE2eCompatible;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.server.model.BaseEntity;
import com.dravanix.server.model.SecuForm;
import com.dravanix.server.model.SecuFormProcessPage;
import com.dravanix.server.model.SecuFormRecipient;
import com.dravanix.server.model.SecuFormShare;
import com.dravanix.server.model.SecuFormTranslation;
import com.dravanix.server.model.StaticFile;
import com.dravanix.server.model.User;
import com.dravanix.server.model.customfield.CustomFieldRecipients;
import com.dravanix.server.model.customfield.CustomFieldSelection;
import com.dravanix.server.model.customfield.SecuFormCustomField;
import com.dravanix.server.model.customfield.SecuFormSelectValue;
import com.dravanix.server.model.helper.RestBasedEntityCopier;
import com.dravanix.server.persistence.secuform.ISecuFormCustomFieldRepository;
import com.dravanix.server.persistence.secuform.ISecuFormProcessPageRepository;
import com.dravanix.server.persistence.secuform.ISecuFormRecipientRepository;
import com.dravanix.server.persistence.secuform.ISecuFormRepository;
import com.dravanix.server.persistence.secuform.ISecuFormSelectValueRepository;
import com.dravanix.server.persistence.secuform.ISecuFormTranslationRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.service.CreationAwareService;
import com.dravanix.util.Assert;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Log4j2
public class SecuFormManager implements ISecuFormManager {
    /**
     * Repositories and services are injected through the setters below; every method assumes they
     * are all set.
     */
    private IUserRepository userRepository;
    private ISecuFormRepository secuFormRepository;
    private ISecuFormCustomFieldRepository secuFormCustomFieldRepository;
    private ISecuFormRecipientRepository secuFormRecipientRepository;
    private ISecuFormProcessPageRepository secuFormProcessPageRepository;
    private ISecuFormTranslationRepository secuFormTranslationRepository;
    private IUserGroupRepository userGroupRepository;
    private ISecuFormSelectValueRepository secuFormSelectValueRepository;
    private IsGroupE2eCompatible isGroupE2eCompatible;
    private FindLoggedInUser findLoggedInUser;
    private FindUserByUsername findUserByUsername;
    private IStaticFileManager staticFileManager;
    /**
     * Makes detached copies of entities when a form is cloned; the REST class passed to it picks
     * which fields are copied.
     */
    private RestBasedEntityCopier copier;
    /**
     * Stamps creation data on new entities; always called before their first save.
     */
    private CreationAwareService creationAwareService;
    private LoadConfigService loadConfigService;

    /**
     * Reads the boolean config key as a primitive; when it is true, setTicketInfosToSecuForm
     * always throws.
     */
    private boolean isSubmitBoxGloballyDisabled() {
        return this.loadConfigService.loadValueBooleanPrimitive("dravanix.submitBox.disable.global");
    }

    @Autowired
    public void setLoadConfigService(LoadConfigService loadConfigService) {
        this.loadConfigService = loadConfigService;
    }

    @Transactional
    @Override
    public ISecuFormCustomField createOrUpdateCustomfield(ISecuFormCustomField customfield, String secuFormId) {
        // A field not yet stored is new: it is saved and then linked to the form, which must
        // already exist or the lookup in the add helper fails.
        if (customfield.getId() == null) {
            creationAwareService.setCreationData(customfield);
            secuFormCustomFieldRepository.save((SecuFormCustomField) customfield);
            addCustomfieldToSecuForm(secuFormId, customfield);
        } else {
            // Only selection fields on the update path have their select values and the recipients
            // of those values saved here, before the field itself.
            if (customfield instanceof CustomFieldSelection customFieldSelection) {
                Set<SecuFormSelectValue> values =
                        customFieldSelection.getSelectValues().stream()
                                .map(SecuFormSelectValue.class::cast)
                                .collect(Collectors.toSet());
                // Recipients are collected into one set across all select values, so a recipient
                // shared by two values is saved once.
                Set<SecuFormRecipient> recipients =
                        values.stream()
                                .map(SecuFormSelectValue::getSecuFormRecipients)
                                .flatMap(Collection::stream)
                                .map(SecuFormRecipient.class::cast)
                                .collect(Collectors.toSet());

                // save recipients before the select values
                secuFormRecipientRepository.saveAll(recipients);
                // Select values are saved after their recipients, as the comment above requires,
                // and before the field that holds them.
                secuFormSelectValueRepository.saveAll(values);
            }
            secuFormCustomFieldRepository.save((SecuFormCustomField) customfield);
        }

        return customfield;
    }

    @Transactional
    @Override
    public IStaticFile replaceBackgroundImage(String secuFormId, IStaticFile image) {
        // Looks the form up first, so an unknown id fails before the image is stored.
        SecuForm secuForm = (SecuForm) getSecuFormByUuid(secuFormId);
        // The returned file is the stored one from the file manager, not the argument, and it is
        // what the form now points to.
        StaticFile uploadedTempFile = (StaticFile) staticFileManager.save(image);
        secuForm.setBackgroundFile(uploadedTempFile);
        secuFormRepository.save(secuForm);
        return uploadedTempFile;
    }

    @Transactional
    @Override
    public IStaticFile addDisclaimerImage(String secuFormId, IStaticFile image) {
        SecuForm secuForm = (SecuForm) getSecuFormByUuid(secuFormId);
        StaticFile uploadedTempFile = (StaticFile) staticFileManager.save(image);
        // The image is added to the form's own set, so the save below writes the new membership.
        Set<StaticFile> disclaimerImages = secuForm.getDisclaimerImages();
        disclaimerImages.add(uploadedTempFile);
        secuFormRepository.save(secuForm);
        return uploadedTempFile;
    }

    @Transactional
    @Override
    public String deleteDisclaimerImageFromSecuForm(String secuFormId, String disclaimerImageName) {
        SecuForm secuForm = (SecuForm) getSecuFormByUuid(secuFormId);
        Set<StaticFile> disclaimerImages = secuForm.getDisclaimerImages();
        // Removes every image whose name equals the given name; the name is returned as given even
        // when nothing matched.
        disclaimerImages.removeIf(disclaimerImage -> disclaimerImage.getName().equals(disclaimerImageName));
        secuForm.setDisclaimerImages(disclaimerImages);
        secuFormRepository.save(secuForm);
        return disclaimerImageName;
    }

    @Transactional
    @Override
    public ISecuForm createSecuForm(String secuFormName, IUser sender) {
        // The short overload always creates an active form.
        return createSecuForm(secuFormName, true, sender);
    }

    @Transactional
    @Override
    public ISecuForm createSecuForm(String secuFormName, boolean isActive, IUser sender) {
        // Creation data is set before the save so the first persisted state already carries it.
        SecuForm secuForm = new SecuForm(secuFormName, sender);
        secuForm.setActive(isActive);

        creationAwareService.setCreationData(secuForm);

        secuFormRepository.save(secuForm);

        log.info("Creating secuForm with name: {}", secuFormName);
        return secuForm;
    }

    @Autowired
    public void setCopier(RestBasedEntityCopier copier) {
        this.copier = copier;
    }

    @Autowired
    public void setSecuFormCustomFieldRepository(ISecuFormCustomFieldRepository secuFormCustomFieldRepository) {
        this.secuFormCustomFieldRepository = secuFormCustomFieldRepository;
    }

    @Autowired
    public void setSecuFormProcessPageRepository(ISecuFormProcessPageRepository secuFormProcessPageRepository) {
        this.secuFormProcessPageRepository = secuFormProcessPageRepository;
    }

    @Autowired
    public void setSecuFormRecipientRepository(ISecuFormRecipientRepository secuFormRecipientRepository) {
        this.secuFormRecipientRepository = secuFormRecipientRepository;
    }

    @Autowired
    public void setSecuFormRepository(ISecuFormRepository secuFormRepository) {
        this.secuFormRepository = secuFormRepository;
    }

    @Autowired
    public void setSecuFormSelectValueRepository(ISecuFormSelectValueRepository secuFormSelectValueRepository) {
        this.secuFormSelectValueRepository = secuFormSelectValueRepository;
    }

    @Autowired
    public void setSecuFormTranslationRepository(ISecuFormTranslationRepository secuFormTranslationRepository) {
        this.secuFormTranslationRepository = secuFormTranslationRepository;
    }

    @Autowired
    public void setIsGroupE2eCompatible(IsGroupE2eCompatible isGroupE2eCompatible) {
        this.isGroupE2eCompatible = isGroupE2eCompatible;
    }

    @Autowired
    public void setFindLoggedInUser(FindLoggedInUser findLoggedInUser) {
        this.findLoggedInUser = findLoggedInUser;
    }

    @Autowired
    public void setStaticFileManager(IStaticFileManager staticFileManager) {
        this.staticFileManager = staticFileManager;
    }

    @Autowired
    public void setUserGroupRepository(IUserGroupRepository userGroupRepository) {
        this.userGroupRepository = userGroupRepository;
    }

    @Autowired
    public void setFindUserByUsername(FindUserByUsername findUserByUsername) {
        this.findUserByUsername = findUserByUsername;
    }

    @Autowired
    public void setUserRepository(IUserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Autowired
    public void setCreationAwareService(CreationAwareService creationAwareService) {
        this.creationAwareService = creationAwareService;
    }

    /**
     * Saves the given SecuForm and sets its last activation date if it changed from inactive to active.
     */
    @Transactional
    @Override
    public ISecuForm updateSecuForm(ISecuForm securityLevel) {
        // The sender is swapped for the stored user with the same uuid, so the form points to the
        // persisted user rather than the object that came in.
        if (securityLevel.getSender() != null) {
            securityLevel.setSender(this.userRepository.findByUuid(securityLevel.getSender().getUuid()));
        }

        // The stored copy is read before saving so the old active flag can be compared with the
        // new one.
        ISecuForm stored = this.secuFormRepository.findByUuid(securityLevel.getUuid());
        // Example: stored inactive and incoming active sets the activation date to now; active to
        // active, or any change to inactive, keeps the date as it was.
        if (this.secuFormIsUpdatedToActive(stored, securityLevel)) {
            securityLevel.setLastActivationDate(Instant.now());
        }

        this.secuFormRepository.save((SecuForm) securityLevel);

        return securityLevel;
    }

    @Transactional
    @Override
    public ISecuForm updateSecuForm(ISecuForm securityLevel, boolean active) {
        ((SecuForm) securityLevel).setActive(active);
        // Delegates after setting the flag so the activation date rule in the other overload also
        // applies here.
        return updateSecuForm(securityLevel);
    }

    @Transactional
    @Override
    public ISecuForm copySecuForm(ISecuForm secuFormToCopy) {
        // A placeholder form is created first so the copy is a stored entity owned by the
        // logged-in user; its name is overwritten by the copier and then by updateCopyNames.
        SecuForm copiedSecuForm = (SecuForm) createSecuForm("temp", this.findLoggedInUser.findLoggedInUser());
        // Copies the fields exposed by SecuFormREST from the source into the placeholder; child
        // collections are copied separately below.
        this.copier.detachedCopyInto(copiedSecuForm, (SecuForm) secuFormToCopy, SecuFormREST.class);
        updateCopyNames(copiedSecuForm);
        // The copy must be saved before the child copies, since each of them looks the copy up
        // again by its uuid.
        this.secuFormRepository.save(copiedSecuForm);


        String copiedSecuFormUuid = copiedSecuForm.getUuid();
        String secuFormToCopyId = secuFormToCopy.getUuid();
        // Recipients are copied first; they have no uuids referenced in translations, so nothing
        // is added to the mappings for them.
        copyRecipients(secuFormToCopyId, copiedSecuFormUuid);
        // The mappings send each source custom field and process page uuid to the uuid of its
        // copy, for the translation rewrite that follows.
        HashMap<String, String> uuidMappings = new HashMap<>();
        uuidMappings.putAll(copyCustomFields(secuFormToCopyId, copiedSecuFormUuid));
        uuidMappings.putAll(copyProcessPages(secuFormToCopyId, copiedSecuFormUuid));
        copyTranslations(secuFormToCopyId, copiedSecuFormUuid, uuidMappings);

        IStaticFile backgroundFile = ((SecuForm) secuFormToCopy).getBackgroundFile();
        if (Objects.nonNull(backgroundFile)) {
            copyBackgroundImage(backgroundFile.getName(), copiedSecuForm);
        }

        // The copy always starts inactive with no activation date, whatever the source's state.
        copiedSecuForm.setActive(false);
        copiedSecuForm.setLastActivationDate(null);

        return copiedSecuForm;
    }

    /**
     * Appends suffixes to name and trailing path of the copy until neither is taken.
     */
    @SuppressWarnings("SameParameterValue")
    protected void updateCopyNames(SecuForm copiedSecuForm) {
        // Example: a source named Forms gives Forms Copy, or Forms Copy Copy if that name exists,
        // compared without regard to case.
        String initialSuffix = " Copy";
        StringBuilder strBuilder = new StringBuilder(copiedSecuForm.getName() + initialSuffix);
        copiedSecuForm.setName("tmp");

        // Each loop pass is one repository lookup; the loop ends at the first suffix count whose
        // name is free.
        while (this.secuFormRepository.findByNameIgnoreCase(strBuilder.toString()) != null) {
            strBuilder.append(initialSuffix);
        }
        copiedSecuForm.setName(strBuilder.toString());

        String trailingPathSuffix = "_copy";
        // Same scheme for the trailing path: path form becomes form_copy, then form_copy_copy,
        // until no form uses it, ignoring case.
        strBuilder = new StringBuilder(copiedSecuForm.getTrailingPath() + trailingPathSuffix);
        while (this.secuFormRepository.findByTrailingPathIgnoreCase(strBuilder.toString()) != null) {
            strBuilder.append(trailingPathSuffix);
        }
        copiedSecuForm.setTrailingPath(strBuilder.toString());
    }

    /**
     * The file manager makes a new file from the named one, so the copy does not share the
     * source's background file.
     */
    protected void copyBackgroundImage(String backgroundImageFileName, SecuForm copiedSecuForm) {
        if (backgroundImageFileName != null) {
            StaticFile file = (StaticFile) this.staticFileManager.copyFile(backgroundImageFileName);
            copiedSecuForm.setBackgroundFile(file);
        }
    }

    /**
     * Create copies of the recipients of secuformToCopy at copiedSecuForm.
     */
    protected void copyRecipients(String secuFormToCopyUuid, String copiedSecuFormUuid) {
        Set<ISecuFormRecipient> secuFormRecipients = getRecipientsBySecuForm(secuFormToCopyUuid);
        // A null recipient set means there is nothing to copy.
        if (secuFormRecipients == null) {
            return;
        }

        // Each copy has no uuid, so createOrUpdateSecuFormRecipient takes its create path and
        // attaches it to the copied form.
        secuFormRecipients.stream()
                .map(SecuFormManager::copyRecipient)
                .forEach(secuFormRecipient -> createOrUpdateSecuFormRecipient(secuFormRecipient, copiedSecuFormUuid));
    }

    /**
     * Only user and group are carried over; the new recipient has no uuid, so it is stored as a
     * new row.
     */
    private static SecuFormRecipient copyRecipient(ISecuFormRecipient source) {
        SecuFormRecipient target = new SecuFormRecipient();
        target.setUser(source.getUser());
        target.setGroup(source.getGroup());
        return target;
    }

    /**
     * Create copy and mapping of customfields from secuformToCopy to copiedSecuForm.
     */
    protected HashMap<String, String> copyCustomFields(String secuFormToCopy, String copiedSecuForm) {

        // Maps source field uuid to copied field uuid; the copy's uuid is read only after
        // createOrUpdateCustomfield has saved it.
        HashMap<String, String> uuidMappings = new HashMap<>();
        getCustomfieldsBySecuForm(secuFormToCopy).stream()
                .map(SecuFormCustomField.class::cast)
                .forEach(customFieldToCopy -> {
                    SecuFormCustomField copiedCustomField = this.copier.detachedCopy(customFieldToCopy, SecuFormCustomFieldREST.class);
                    // Selection fields get fresh select values with fresh recipients, so the copy
                    // shares no value or recipient rows with the source.
                    if (customFieldToCopy instanceof CustomFieldSelection customFieldSelection) {
                        Set<ISecuFormSelectValue> copiedSelectValues = copyCustomFieldSelectValues(customFieldSelection);
                        ((CustomFieldSelection) copiedCustomField).setSelectValues(copiedSelectValues);
                    }
                    // The copied field goes through the normal create or update path, which links
                    // it to the copied form.
                    this.createOrUpdateCustomfield(copiedCustomField, copiedSecuForm);

                    uuidMappings.put(customFieldToCopy.getUuid(), copiedCustomField.getUuid());
                });
        return uuidMappings;
    }

    /**
     * Each value is detached-copied and given new recipient copies; the result is collected as a
     * set of the interface type the field setter takes.
     */
    private Set<ISecuFormSelectValue> copyCustomFieldSelectValues(CustomFieldSelection source) {
        return source.getSelectValues().stream()
                .map(SecuFormSelectValue.class::cast)
                .map(value -> {
                    SecuFormSelectValue copiedValue = this.copier.detachedCopy(value);
                    Set<ISecuFormRecipient> recipients = copySelectValueRecipients(value);
                    copiedValue.setSecuFormRecipients(recipients);
                    return copiedValue;
                })
                .map(ISecuFormSelectValue.class::cast)
                .collect(Collectors.toSet());
    }

    /**
     * Builds new, unsaved recipients from the value's recipients using the same user and group
     * copy as form recipients.
     */
    private Set<ISecuFormRecipient> copySelectValueRecipients(SecuFormSelectValue source) {
        return source.getSecuFormRecipients().stream()
                .map(SecuFormManager::copyRecipient)
                .map(ISecuFormRecipient.class::cast)
                .collect(Collectors.toSet());
    }

    /**
     * Create copy and mapping of processpages from secuformToCopy to copiedSecuForm.
     */
    protected HashMap<String, String> copyProcessPages(String secuFormToCopy, String copiedSecuForm) {
        // Same scheme as copyCustomFields: copy, create through the normal path, then record
        // source uuid to copy uuid.
        HashMap<String, String> uuidMappings = new HashMap<>();
        getProcessPagesBySecuForm(secuFormToCopy).stream()
                .map(SecuFormProcessPage.class::cast)
                .forEach(processPageToCopy -> {
                    SecuFormProcessPage copiedProcessPage = this.copier.detachedCopy(processPageToCopy);
                    this.createOrUpdateSecuFormProcessPage(copiedProcessPage, copiedSecuForm);

                    uuidMappings.put(processPageToCopy.getUuid(), copiedProcessPage.getUuid());
                });
        return uuidMappings;
    }

    /**
     * Create copy of translations from secuformToCopy to copiedSecuForm. The uuids of customfields and processpages
     * in the messages are replaced by those of their copies.
     */
    protected void copyTranslations(String secuFormToCopy, String copiedSecuForm, HashMap<String, String> customFieldAndProcessPageUuidMapping) {
        // Each translation is detached-copied before its messages are changed, so the source
        // translation's text stays as it was.
        this.getTranslationsBySecuForm(secuFormToCopy).stream()
                .map(SecuFormTranslation.class::cast)
                .map(this.copier::detachedCopy)
                .forEach(translation -> {
                    String messages = translation.getMessages();
                    // Every mapped uuid is replaced wherever it appears in the messages; example:
                    // a field uuid A copied to B turns every A in the text into B.
                    for (Map.Entry<String, String> entry : customFieldAndProcessPageUuidMapping.entrySet()) {
                        messages = messages.replace(entry.getKey(), entry.getValue());
                    }
                    translation.setMessages(messages);
                    // The rewritten translation is created through the normal path and linked to
                    // the copied form.
                    this.createOrUpdateSecuFormTranslation(translation, copiedSecuForm);
                });
    }

    @Transactional
    @Override
    public ISecuFormRecipient createOrUpdateSecuFormRecipient(ISecuFormRecipient recipient, String securityLevelId) {
        // A null recipient fails here, before any repository call.
        Assert.notNull(recipient, "recipient must be defined");

        // reload user and group from the repositories
        if (recipient.getUser() != null) {
            // Only one side is reloaded: when a user is set the group is left as it came in, and
            // the group is reloaded only when there is no user.
            recipient.setUser(this.userRepository.findByUsername(recipient.getUser().getUsername()));
        } else if (recipient.getGroup() != null) {
            recipient.setGroup(this.userGroupRepository.findByName(recipient.getGroup().getName()));
        }

        // A recipient not yet stored is created and linked to the form; the argument itself is
        // returned.
        if (recipient.getId() == null) {
            creationAwareService.setCreationData(recipient);
            this.secuFormRecipientRepository.save((SecuFormRecipient) recipient);
            addRecipientToSecuform(securityLevelId, recipient);
        } else {
            // For an existing uuid the recipient must already be on this form, otherwise an
            // IllegalArgumentException names both ids.
            ISecuFormRecipient secuFormRecipient = getSecuFormByUuid(securityLevelId)
                    .getSecuFormRecipients().stream()
                    .filter(r -> recipient.getUuid().equals(r.getUuid()))
                    .findFirst().orElseThrow(() ->
                            new IllegalArgumentException("Recipient [" + recipient.getUuid() + "] does not belong to SecuForm [" + securityLevelId + "]"));

            // The stored instance from the form gets the new user and group, and that instance is
            // returned instead of the argument.
            secuFormRecipient.setUser(recipient.getUser());
            secuFormRecipient.setGroup(recipient.getGroup());
            this.secuFormRecipientRepository.save((SecuFormRecipient) secuFormRecipient);
            return secuFormRecipient;
        }

        return recipient;
    }

    @Override
    public SecuFormClientREST setTicketInfosToSecuForm(SecuFormClientREST secuForm, String submitTicketUuid, ISubmitTicket submitTicket, int securityLevel) throws SubmitBoxNotActivatedException {
        // Both ticket checks run before any field of the form is changed.
        Assert.notNullOrEmpty(submitTicketUuid, "A submitTicketUuid must be defined");
        Assert.notNull(submitTicket, "Can't find a SubmitTicket for the given uuid");

        ISubmitBox submitBoxData = submitTicket.getSubmitBox();

        secuForm.setName(submitBoxData.getName());
        secuForm.setSender(submitTicket.getSender().getAddress());
        secuForm.setSecurityLevel(securityLevel);

        String recipientUuid = submitTicket.getSubmitBox().getRecipientUuid();
        // The only mandatory recipient is the user owning the submit box, looked up by the uuid
        // stored on the box.
        IUser recipientUser = this.userRepository.findByUuid(recipientUuid);

        // only usable if the recipient's SubmitBox is enabled and SubmitBoxes aren't globally disabled
        if (recipientUser.getDefaultSubmitBox().isEnabled() && !this.isSubmitBoxGloballyDisabled()) {
            SecuFormClientRecipientREST recipient = new SecuFormClientRecipientREST();
            recipient.setDisplayName(recipientUser.getDisplayLabel());
            recipient.setEMails(List.of(recipientUser.getEmail()));

            // One recipient with one email: the owner's display label and email address.
            secuForm.setMandatoryRecipients(List.of(recipient));

            // no optional recipients allowed when using the SubmitBox
            secuForm.setOptionalRecipients(List.of());

            return secuForm;
        }

        // Reached when the owner's default submit box is disabled or the global switch is on; the
        // exception carries the box uuid.
        throw new SubmitBoxNotActivatedException("The SubmitBox [" + submitBoxData.getUuid() + "] is disabled. No further usage possible.", submitBoxData.getUuid());
    }

    /**
     * Get mandatory recipients of the secuForm for the client.
     */
    @Override
    public List<SecuFormClientRecipientREST> getMandatoryRecipientsForSecuFormClient(ISecuForm secuForm) {

        // Mandatory recipients are the form's direct recipients, as opposed to those reached
        // through custom field select values.
        Set<ISecuFormRecipient> mandatoryRecipientsForSecuform = secuForm.getSecuFormRecipients();
        return prepareRecipientsListForClient(mandatoryRecipientsForSecuform, secuForm);
    }

    @Override
    public List<SecuFormClientRecipientREST> getOptionalRecipientsForSecuFormClient(ISecuForm secuForm) {

        // Optional recipients come from recipient custom fields, see getOptionalRecipients.
        Set<ISecuFormRecipient> optionalRecipientsForSecuform = getOptionalRecipients(secuForm);
        return prepareRecipientsListForClient(optionalRecipientsForSecuform, secuForm);
    }

    @Override
    public Set<ISecuFormRecipient> getOptionalRecipients(ISecuForm secuForm) {
        // Collected into a set, so a recipient listed under several select values or fields
        // appears once.
        return secuForm.getCustomFields().stream()
                // recipient custom fields contain select values, each having its own recipients
                .filter(CustomFieldRecipients.class::isInstance)
                .map(CustomFieldRecipients.class::cast)
                .map(CustomFieldSelection::getSelectValues)
                .flatMap(Collection::stream)
                .map(ISecuFormSelectValue::getSecuFormRecipients)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Turns each recipient into a display name plus email list, for user recipients and group
     * recipients alike.
     */
    private List<SecuFormClientRecipientREST> prepareRecipientsListForClient(
            Set<ISecuFormRecipient> secuFormRecipients, ISecuForm secuForm) {

        return secuFormRecipients.stream()
                .map(recipient -> {
                    SecuFormClientRecipientREST result = new SecuFormClientRecipientREST();
                    // A user recipient takes precedence; any recipient without a user is treated
                    // as a group, so its group must be set.
                    if (recipient.getUser() != null) {
                        IUser recipientUser = recipient.getUser();

                        // Example: with display label L and email E, the name is E if full names
                        // are hidden, L if shown, and L | E if emails are shown too; showing
                        // emails alone changes nothing.
                        String displayName = secuForm.isShowFullUsername() ? recipientUser.getDisplayLabel() : recipientUser.getEmail();
                        if (secuForm.isShowFullUsername() && secuForm.isShowEmail()) {
                            displayName += " | " + recipientUser.getEmail();
                        }

                        result.setDisplayName(displayName);
                        ArrayList<String> eMails = new ArrayList<>(1);
                        eMails.add(recipientUser.getEmail());
                        result.setEMails(eMails);
                    } else {
                        // A group is shown by its name and reaches the emails of every user whose
                        // groups include that name.
                        result.setDisplayName(recipient.getGroup().getName());
                        result.setEMails(this.userRepository.findAllByGroupsNameEquals(recipient.getGroup().getName()).stream()
                                .map(IUser::getEmail)
                                .toList());
                    }
                    return result;
                })
                .toList();
    }

    @Transactional
    @Override
    public ISecuFormProcessPage createOrUpdateSecuFormProcessPage(ISecuFormProcessPage processPage, String securityLevelId) {
        // Same create or update pattern as custom fields: new pages are saved and linked to the
        // form, existing ones only saved.
        if (processPage.getId() == null) {
            creationAwareService.setCreationData(processPage);
            this.secuFormProcessPageRepository.save((SecuFormProcessPage) processPage);
            addProcessPageToSecuForm(securityLevelId, processPage);
        } else {
            this.secuFormProcessPageRepository.save((SecuFormProcessPage) processPage);
        }

        return processPage;
    }

    @Transactional
    @Override
    public ISecuFormTranslation createOrUpdateSecuFormTranslation(ISecuFormTranslation translation, String secuFormId) {
        // A null translation is rejected before any save.
        if (translation == null) {
            throw new IllegalArgumentException("translation must be defined");
        }

        // New translations are saved and linked to the form; existing ones are only saved again.
        if (translation.getId() == null) {
            creationAwareService.setCreationData(translation);
            this.secuFormTranslationRepository.save((SecuFormTranslation) translation);
            addTranslationToSecuForm(secuFormId, translation);
        } else {
            this.secuFormTranslationRepository.save((SecuFormTranslation) translation);
        }

        return translation;
    }

    @Transactional
    @Override
    public void setSecuFormSender(String username, String secuFormUuid) {
        // The user is resolved by username before the form is loaded, then set as the form's
        // sender.
        User sender = this.findUserByUsername.findUserByUsername(username);
        SecuForm secuForm = (SecuForm) getSecuFormByUuid(secuFormUuid);
        secuForm.setSender(sender);
        this.secuFormRepository.save(secuForm);
    }

    @Transactional
    @Override
    public void deleteRecipient(String secuFormId, String recipientUuid) {
        // Make sure recipient belongs to secuForm
        if (!this.secuFormRepository.isRecipientAtSecuForm(secuFormId, recipientUuid)) {
            throw new AccessDeniedException("Recipient [" + recipientUuid + "] does not belong to SecuForm [" + secuFormId + "]");
        }

        this.secuFormRecipientRepository.delete((SecuFormRecipient) this.secuFormRecipientRepository.findByUuid(recipientUuid));
    }

    @Transactional
    @Override
    public void deleteSecuFormRecipientByUsername(String username) {
        // Collects every recipient row pointing at the user; with none there is nothing to unlink,
        // so the method returns before the id query.
        List<SecuFormRecipient> recipientsToDelete = this.secuFormRecipientRepository.findAllConcreteRecipientsByUserUsername(username);
        if (recipientsToDelete.isEmpty()) {
            return;
        }

        // Finds the forms holding these recipients by their ids so each form's set can be cleared
        // first.
        List<String> secuFormIds = this.secuFormRecipientRepository.findSecuFormIdsByRecipientIds(recipientsToDelete.stream()
                .map(BaseEntity::getId)
                .toList());

        // Each form loses the recipients from its own set before the rows are deleted, so no form
        // keeps a reference to a deleted recipient.
        for (ISecuForm securityLevel : this.secuFormRepository.findAllById(secuFormIds)) {
            // remove the recipients from each SecuForm before deleting them
            recipientsToDelete.forEach(securityLevel.getSecuFormRecipients()::remove);
        }

        this.secuFormRecipientRepository.deleteAll(recipientsToDelete);
    }

    @Transactional
    @Override
    public void changeSecuFormSenderToLoggedUser(String username) {
        // Every form sent by the given user is moved to the current user.
        List<ISecuForm> secuForms = this.secuFormRepository.findAllBySenderUsername(username);
        IUser loggedInUser = this.findLoggedInUser.findLoggedInUser();
        // With no logged-in user, the user named admin becomes the sender instead.
        if (loggedInUser == null) {
            loggedInUser = this.findUserByUsername.findUserByUsername("admin");
        }
        for (ISecuForm secuForm : secuForms) {
            secuForm.setSender(loggedInUser);
            this.secuFormRepository.save((SecuForm) secuForm);
        }

    }

    @Transactional
    @Override
    public void deleteCustomfield(String customfieldIdentifier) {
        // The identifier may be either the field's name or its uuid.
        SecuFormCustomField scf = (SecuFormCustomField) this.secuFormCustomFieldRepository.findByNameOrUuid(customfieldIdentifier);
        this.secuFormCustomFieldRepository.delete(scf);
    }

    @Transactional
    @Override
    public void deleteProcessPage(String processPageUuid) {
        SecuFormProcessPage pp = (SecuFormProcessPage) this.secuFormProcessPageRepository.findByUuid(processPageUuid);
        this.secuFormProcessPageRepository.delete(pp);
    }

    @Override
    public void deleteTranslation(String uuid) {
        // The assert makes an unknown uuid fail with a message naming it, instead of passing null
        // to delete.
        SecuFormTranslation st = (SecuFormTranslation) this.secuFormTranslationRepository.findByUuid(uuid);
        Assert.notNull(st, "No translation found for id: " + uuid);

        this.secuFormTranslationRepository.delete(st);
    }

    @Transactional
    @Override
    public void deleteSecuFormByUuid(String uuid) {
        // The lookup below asserts the form exists; the submit box template is refused later in
        // deleteSecuForm.
        log.info("Deleting secuform '{}'", uuid);
        ISecuForm secuFormToDelete = getSecuFormByUuid(uuid);

        deleteSecuForm((SecuForm) secuFormToDelete);
    }

    @Transactional
    @Override
    public void deleteAllSecuForms() {
        log.info("Deleting all existing secuforms, except for the submitbox template secuform.");

        // The template filter here and the guard in deleteSecuForm both keep the submit box
        // template.
        this.getAllSecuForms().stream()
                .filter(f -> !f.isSubmitBoxTemplate())
                .forEach(f -> deleteSecuForm((SecuForm) f));
    }

    @Transactional
    @Override
    public void deactivateAllSecuforms(int securityLevelSize, int secuformCountFromLicense) {
        // The two counts are used only in this log line; every form is deactivated whatever their
        // values.
        log.warn("There are existing #{} secuforms. This is more than licensed (max. #{}).Deactivating all Secuforms.", securityLevelSize, secuformCountFromLicense);

        for (ISecuForm securityLevel : this.secuFormRepository.findAll()) {
            // Goes through updateSecuForm, so each form is saved with active set to false and its
            // activation date kept.
            updateSecuForm(securityLevel, false);
        }
    }

    @Override
    public List<ISecuForm> getAllSecuForms() {
        return this.secuFormRepository.findAllBy();
    }

    @Override
    public List<SecuFormOverviewREST> getAllSecuFormsForOverview() {
        return this.secuFormRepository.findAllForOverview();
    }

    @Override
    public Set<ISecuFormCustomField> getCustomfieldsBySecuForm(String secuFormId) {
        // The child getters below all go through getSecuFormByUuid, so an unknown form id fails
        // with its assert message.
        return getSecuFormByUuid(secuFormId).getCustomFields();
    }

    @Override
    public Set<ISecuFormRecipient> getRecipientsBySecuForm(String secuFormId) {
        return getSecuFormByUuid(secuFormId).getSecuFormRecipients();
    }

    @Override
    public Set<ISecuFormProcessPage> getProcessPagesBySecuForm(String secuFormId) {
        return getSecuFormByUuid(secuFormId).getProcessPages();
    }

    @Override
    public Set<ISecuFormTranslation> getTranslationsBySecuForm(String uuid) {
        return getSecuFormByUuid(uuid).getTranslations();
    }

    @Override
    public Optional<ISecuFormTranslation> getTranslationBySecuFormAndLanguage(String uuid, String language) {
        // Returns an empty Optional when the form has no translation in that language.
        return this.secuFormTranslationRepository.findBySecuFormUuidAndLanguage(uuid, language).map(ISecuFormTranslation.class::cast);
    }

    @Override
    public boolean isRecipientE2eEnabled(ISecuFormRecipient recipient) {
        // A user recipient uses the user's own flag; a group asks the group check; a recipient
        // with neither is reported as not enabled.
        boolean isRecipientE2EEnabled = false;
        if (recipient.getUser() != null) {
            isRecipientE2EEnabled = recipient.getUser().isE2eEnabled();
        } else if (recipient.getGroup() != null) {
            isRecipientE2EEnabled = this.isGroupE2eCompatible.isGroupE2eCompatible(recipient.getGroup());
        }

        return isRecipientE2EEnabled;
    }

    @Override
    public ISecuFormTranslation getSecuFormTranslationByIdentifier(String translationId) {
        return this.secuFormTranslationRepository.findByUuid(translationId);
    }

    @Override
    public ISecuFormCustomField getCustomfieldByIdentifier(String customfieldId) {
        return this.secuFormCustomFieldRepository.findByNameOrUuid(customfieldId);
    }

    @Override
    public ISecuForm getSubmitBoxSecuForm() {
        // Exactly one template form is looked up; a missing one fails the assert instead of
        // returning null.
        ISecuForm secuForm = this.secuFormRepository.findByIsSubmitBoxTemplateTrue();
        Assert.notNull(secuForm, "This SecuForm should always exist,was the SecuFormSubmitBoxDefaultStartupInitializer executed?");
        return secuForm;
    }

    @Override
    public ISecuForm getSecuFormByUuid(String secuFormId) {
        ISecuForm secuForm = this.secuFormRepository.findByUuid(secuFormId);
        Assert.notNull(secuForm, "No SecuForm found for uuid: " + secuFormId);

        return secuForm;
    }

    @Override
    public ISecuForm getSecuFormByTrailingPath(String trailingPath) {
        // The trailing path is matched without regard to case, the same way updateCopyNames checks
        // for free paths.
        ISecuForm secuForm = this.secuFormRepository.findByTrailingPathIgnoreCase(trailingPath);
        Assert.notNull(secuForm, "No SecuForm found for trailingPath: " + trailingPath);

        return secuForm;
    }

    @Override
    public ISecuFormProcessPage getSecuFormProcessPageByIdentifier(String pageId) {
        return this.secuFormProcessPageRepository.findByUuid(pageId);
    }

    private void deleteSecuForm(SecuForm secuForm) {
        // The template is never deleted; the call just logs and returns without an error.
        if (secuForm.isSubmitBoxTemplate()) {
            log.warn("SubmitBox SecuForm must not be deleted.");
            return;
        }

        // detach the shares from the SecuForm before actual removal
        secuForm.getSecuFormShares().forEach(secuFormShare -> ((SecuFormShare) secuFormShare).setSecuForm(null));
        this.secuFormRepository.delete(secuForm);
    }

    /**
     * The add helpers below share one pattern: reload the form by uuid, add the already saved
     * child to its set, set the set back and save the form.
     */
    private void addCustomfieldToSecuForm(String secuFormId, ISecuFormCustomField customField) {
        SecuForm secuForm = (SecuForm) getSecuFormByUuid(secuFormId);
        Set<ISecuFormCustomField> customFields = secuForm.getCustomFields();
        customFields.add(customField);
        secuForm.setCustomFields(customFields);

        this.secuFormRepository.save(secuForm);
    }

    private void addProcessPageToSecuForm(String secuFormId, ISecuFormProcessPage processPage) {
        SecuForm secuForm = (SecuForm) getSecuFormByUuid(secuFormId);

        Set<ISecuFormProcessPage> pages = secuForm.getProcessPages();
        pages.add(processPage);
        secuForm.setProcessPages(pages);

        this.secuFormRepository.save(secuForm);
    }

    private void addTranslationToSecuForm(String secuFormId, ISecuFormTranslation translation) {
        SecuForm secuForm = (SecuForm) getSecuFormByUuid(secuFormId);

        Set<ISecuFormTranslation> translations = secuForm.getTranslations();
        translations.add(translation);
        secuForm.setTranslations(translations);

        this.secuFormRepository.save(secuForm);
    }

    private void addRecipientToSecuform(String secuFormId, ISecuFormRecipient recipient) {
        SecuForm secuForm = (SecuForm) getSecuFormByUuid(secuFormId);

        Set<ISecuFormRecipient> recipients = secuForm.getSecuFormRecipients();
        recipients.add(recipient);
        secuForm.setSecuFormRecipients(recipients);

        this.secuFormRepository.save(secuForm);
    }

    private boolean secuFormIsUpdatedToActive(ISecuForm oldPersistedSecuForm, ISecuForm reloadedSecuForm) {
        // A form with no stored version never counts as newly activated, so a first save does not
        // set an activation date.
        return oldPersistedSecuForm != null
                && !oldPersistedSecuForm.isActive() && reloadedSecuForm.isActive();
    }
}
