/*
 * Lets an administrator create a new user account or edit an existing one. formBackingObject runs
 * before each handler and supplies the UserDTO, either loaded by userUuid or freshly initialised
 * with a default group and submit box, and keeps it as a request attribute so initBinder can lock
 * fields for system and SAML users. handleRequest fills the edit view with role, two-factor, quota
 * and group data. onSubmit checks group permissions, saves the user, applies follow-up changes
 * such as group events, notifications, forced password change and two-factor obligation, records
 * an audit when enabled, and redirects to the user list.
 */
package com.dravanix.webui.controller;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.resolver.ReleaseFlags;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.dto.SubmitBoxDTO;
import com.dravanix.dto.UserDTO;
import com.dravanix.dto.UserGroupDTO;
import com.dravanix.e2ee.domain.secupass.application.SecuPassChangeLock;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.event.NewUserAccountCreatedByAdminEvent;
import com.dravanix.server.manager.event.IServerEventPublisher;
import com.dravanix.server.manager.user.SaveUser;
import com.dravanix.server.service.FindUserByUuidService;
import com.dravanix.server.service.InitializeUserObjectService;
import com.dravanix.server.service.SetTfaObligationOnUserAndSaveService;
import com.dravanix.server.twofactorauthentication.PhoneFormatEditor;
import com.dravanix.server.util.LanguageCodeExtractor;
import com.dravanix.server.util.QuotaUtil;
import com.dravanix.service.FindLoggedInUserService;
import com.dravanix.service.IAccountService;
import com.dravanix.service.IQuotaService;
import com.dravanix.service.ISecurityService;
import com.dravanix.service.ITemplateService;
import com.dravanix.service.user.IUserService;
import com.dravanix.service.usergroup.IUserGroupService;
import com.dravanix.tfa.domain.app.application.CheckIfUserIsConfiguredAndRegisteredForAuthAppTfa;
import com.dravanix.tfa.domain.app.application.TfaAuthAppUserConfigurationDTO;
import com.dravanix.user.domain.user.application.AuditAccountChanged;
import com.dravanix.util.Assert;
import com.dravanix.webui.util.NotificationBarUtil;
import com.dravanix.webui.validation.UserManagementValidator;

import io.vavr.control.Either;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.propertyeditors.CustomCollectionEditor;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("webui/admin/createOrEditUser.html")
public class CreateOrEditUserController {
    
    /**
     * Names both the model attribute that is bound and the request attribute that carries the
     * loaded user from formBackingObject to initBinder.
     */
    public static final String COMMAND_NAME = "user";
    
    public static final String SUBMITBOX_ENABLED = "SUBMITBOX_ENBALED";
    
    private static final String REQ_PARAM_VALUE_ACTION_NEW = "new";
    
    /**
     * Serves as a model key in handleRequest and as the request parameter name read in
     * applyFollowUpChanges.
     */
    private static final String TFA_OBLIGATED = "tfaObligated";
    
    private static final String TFA_AUTH_APP_ENABLED_FOR_USER = "tfaAuthAppEnabledForUser";
    
    private static final String USER_STATE = "userState";
    
    private static final String SECUPASS_CHANGE_LOCKED = "secuPassChangeLocked";
    
    private static final String REQ_PARAM_ACTION = "action";
    
    private static final String REQ_PARAM_USER_ID = "userUuid";
    
    private static final String PROP_NAME_GROUPS = "groups";
    
    private static final String PROP_NAME_ENABLED = "enabled";
    
    private static final String GROUP_PROVIDER = "groupProvider";
    
    private static final String GROUPS_WITH_SUBMITBOX = "groupsWithSubmitbox";
    
    private static final String CONFIG_GROUP_NAME = "groupName";
    
    /**
     * Whitelist for data binding: request parameters for any other property of the user are
     * ignored by the binder.
     */
    private static final List<String> RENDERED_FIELDS =
            List.of("email", "username", "currentPassword", "newPassword", "newPasswordRetyped", "firstName", "lastName", "company", "phone",
                    "position", "language", "signature", PROP_NAME_GROUPS, "forceNewPassword", PROP_NAME_ENABLED, "ldapUser", "samlUser",
                    "defaultSubmitBox.enabled", "defaultSubmitBox.name", "sendUserData");
    
    /**
     * Disallowed for system users on top of the whitelist; a disallowed field is not bound even
     * though RENDERED_FIELDS also lists it.
     */
    private static final List<String> SYSTEM_USER_FIXED_FIELDS = List.of(PROP_NAME_GROUPS, PROP_NAME_ENABLED, "username");
    
    /**
     * Disallowed when the loaded user is a SAML user, combined with the system user set when both
     * apply.
     */
    private static final List<String> DISABLED_PROP_NAMES_SAMLUSER = List.of("phone", "username", "email", "firstName", "lastName", "company",
            "position");
    
    @Autowired
    private ISecurityService securityService;
    
    @Autowired
    private SetTfaObligationOnUserAndSaveService setTfaObligationOnUserAndSaveService;
    
    @Autowired
    private IUserGroupService userGroupService;
    
    @Autowired
    private IAccountService accountService;
    
    @Autowired
    private FindLoggedInUserService findLoggedInUserService;
    
    @Autowired
    private ITemplateService templateService;
    
    @Autowired
    private UserManagementValidator userManagementValidator;
    
    @Autowired
    private IQuotaService quotaService;
    
    @Autowired
    private CheckIfUserIsConfiguredAndRegisteredForAuthAppTfa tfaAuthAppUserConfiguration;
    
    @Autowired
    @Qualifier("messageSource")
    private MessageSource messageSource;
    
    @Autowired
    @Qualifier("releaseFlags")
    private ReleaseFlags releaseFlags;
    
    private IUserService userService;
    
    private FindUserByUuidService findUserByUuidService;
    
    private InitializeUserObjectService initializeUserObjectService;
    
    private LanguageCodeExtractor languageCodeExtractor;
    
    private IServerEventPublisher serverEventPublisher;
    
    @Autowired
    private SaveUser saveUser;
    
    @Autowired
    private SecuPassChangeLock secuPassChangeLock;
    
    private AuditAccountChanged auditAccountChanged;
    
    private LoadConfigService loadConfigService;
    
    private void addPasswordPolicyHintByPreferredLanguageToModel(final ITemplateService templateService, final HttpServletRequest request,
            final ModelAndView modelAndView) {
        // The hint is chosen by the ISO 639-1 language code preferred by the request, not by the
        // edited user's language setting.
        modelAndView.addObject("passwordPolicyHint",
                templateService.findPasswordPolicyHintByIso6391LanguageCode(languageCodeExtractor.getPreferredIso6391LanguageCode(request)));
    }
    
    @ModelAttribute(COMMAND_NAME)
    public UserDTO formBackingObject(final HttpServletRequest request) {
        // check, whether we create a new user or load from the parameters:
        final String userUuid = request.getParameter(REQ_PARAM_USER_ID);
        // action=new wins over userUuid: the request attribute is dropped and no lookup happens,
        // so a blank user is built below.
        final String action = request.getParameter(REQ_PARAM_ACTION);
        UserDTO userDto = null;
        if (REQ_PARAM_VALUE_ACTION_NEW.equalsIgnoreCase(action)) {
            // delete backed bean in request.
            request.removeAttribute(COMMAND_NAME);
        } else {
            // we still have a user backing bean in the request.
            userDto = (UserDTO) request.getAttribute(COMMAND_NAME);
            // A userUuid replaces any attribute already present, and the loaded copy is stored
            // back so initBinder sees the same user.
            if (StringUtils.isNotEmpty(userUuid)) {
                userDto = findUserByUuidService.findUserByUuidForAdministration(userUuid);
                request.setAttribute(COMMAND_NAME, userDto);
            }
        }
        // New user path: the default group is the first entry of the reversed customizable list,
        // e.g. service order [A, B, C] gives C, and with no customizable group getFirst throws
        // NoSuchElementException. For an existing user, forceNewPassword is instead derived from
        // the stored date: 0 gives false, any positive timestamp gives true, matching what
        // applyFollowUpChanges writes.
        if (userDto == null) {
            userDto = (UserDTO) initializeUserObjectService.initializeUserObject(null, null);
            SubmitBoxDTO submitBoxDTO = new SubmitBoxDTO(userDto, null);
            // The default submit box state comes from this configuration key, not from any request
            // parameter.
            submitBoxDTO.setEnabled(loadConfigService.loadValueBooleanPrimitive("dravanix.submitBox.default.enabled"));
            userDto.setDefaultSubmitBox(submitBoxDTO);
            final Set<IUserGroup> groups = new HashSet<>(1);
            // we will select the default group on creating of a user
            groups.add(getAllCustomizableGroups().getFirst());
            userDto.setGroups(groups);
        } else {
            // userDto in request.
            userDto.setForceNewPassword(userDto.getForceNewPasswordDate() > 0L);
        }
        return userDto;
    }
    
    @GetMapping
    public ModelAndView handleRequest(@ModelAttribute(COMMAND_NAME) final UserDTO user, final HttpServletRequest request,
            final Locale locale) {
        
        final ModelAndView mav;
        // Stays false unless the authenticator app check returns a success value; the failure side
        // of the Either is ignored.
        boolean tfaAuthAppRegistered = false;
        
        Assert.notNull(user, "UserDTO must not be null");
        
        final Either<?, TfaAuthAppUserConfigurationDTO> tfaAppConfigResult = tfaAuthAppUserConfiguration.checkForUser(user.getUuid());
        if (Result.hasSucceeded(tfaAppConfigResult)) {
            tfaAuthAppRegistered = Result.getSuccess(tfaAppConfigResult).getIsUserRegistered();
        }
        final Map<String, Object> model = new HashMap<>();
        model.put(SUBMITBOX_ENABLED, false);
        model.put(TFA_OBLIGATED, false);
        
        model.put(SUBMITBOX_ENABLED, user.isMemberOfRole("ROLE_SUBMITBOX_OWNER"));
        model.put(TFA_OBLIGATED, securityService.checkTfaObligationForUser(user));
        model.put(USER_STATE, userService.checkUserState(user));
        model.put(TFA_AUTH_APP_ENABLED_FOR_USER, tfaAuthAppRegistered);
        
        // Quota and SecuPass data need an existing user, so a user without uuid gets none of these
        // model entries.
        if (StringUtils.isNotEmpty(user.getUuid())) {
            putSecuPassChangeLocked(model, user);
            // usage and assignable quota by user requires to know the uuid of user
            QuotaUtil.addQuotaInfoToModel(model, quotaService, null, messageSource, locale, "MODEL_USERID", user.getUuid());
            final long usedStorageInSecuRoomsAsLong = quotaService.getCurrentSpaceUsedInSecuRooms(user.getUuid());
            // Storage used in foreign SecuRooms is the total put into the model by
            // addQuotaInfoToModel minus the SecuRoom usage reported for this user, e.g. 500 total
            // and 200 in SecuRooms give 300.
            final long usedStorageInForeignSecuRoomsAsLong = (Long) model.get("MODEL_USED_STORAGE_AS_LONG") - usedStorageInSecuRoomsAsLong;
            final Long assignedStorageAsLong = (Long) model.get("MODEL_ASSIGNED_STORAGE_AS_LONG");
            
            QuotaUtil.addStorageSplitToModel(model, usedStorageInSecuRoomsAsLong, usedStorageInForeignSecuRoomsAsLong, assignedStorageAsLong);
        }
        // Both lists share the reversed order of getAllCustomizableGroups; they reach the model
        // only while the release flag for editing groups via user settings is on.
        final List<IUserGroup> groups = getAllCustomizableGroups();
        final ArrayList<String> groupsWithEnabledSubmitBox = getGroupsWithEnabledSubmitBox();
        if (releaseFlags.isReleaseFlagEnabled("dravanix.releaseFlags.administration.editGroupsViaUserSettings.enabled")) {
            model.put("releaseFlag", true);
            model.put(CONFIG_GROUP_NAME, "config.group.assignment");
            model.put(GROUP_PROVIDER, groups.toArray());
            model.put(GROUPS_WITH_SUBMITBOX, groupsWithEnabledSubmitBox.toArray());
        }
        // The collected map is passed under the name items, the same key the error path of
        // onSubmit uses.
        mav = new DRAVANIXModelAndView(this, "items", model);
        mav.addObject("passwordRegex", accountService.getPasswordRegex());
        addPasswordPolicyHintByPreferredLanguageToModel(templateService, request, mav);
        return mav;
    }
    
    private void putSecuPassChangeLocked(final Map<String, Object> model, final UserDTO user) {
        model.put(SECUPASS_CHANGE_LOCKED, secuPassChangeLock.isLockedForUserWithUuid(user.getUuid()));
    }
    
    /**
     * <p>Returns all groups that may be edited by the currently logged in user.</p>
     */
    @NotNull
    protected List<IUserGroup> getAllCustomizableGroups() {
        // Copied into an ArrayList because Stream.toList returns an unmodifiable list that
        // Collections.reverse cannot change; every call queries the service again.
        List<IUserGroup> groups = new ArrayList<>(this.userGroupService.findAllCustomizableGroups().stream().toList());
        Collections.reverse(groups);
        return groups;
    }
    
    @NotNull
    private ArrayList<String> getGroupsWithEnabledSubmitBox() {
        // Returns names, not groups, for each customizable group holding a role named
        // ROLE_SUBMITBOX_OWNER, keeping the reversed order.
        List<IUserGroup> groups = getAllCustomizableGroups();
        final ArrayList<String> groupsWithEnabledSubmitBox = new ArrayList<>();
        for (IUserGroup group : groups) {
            if (group.getRoles().stream().anyMatch(iRole -> iRole.getName().equals("ROLE_SUBMITBOX_OWNER"))) {
                groupsWithEnabledSubmitBox.add(group.getName());
            }
        }
        return groupsWithEnabledSubmitBox;
    }
    
    @InitBinder(COMMAND_NAME)
    public void initBinder(final WebDataBinder binder, final HttpServletRequest request) {
        binder.setValidator(userManagementValidator);
        binder.setAllowedFields(RENDERED_FIELDS.toArray(i -> new String[i]));
        // Check, if the user is a fixed user. If yes, some fields may not get bound:
        final Object obj = request.getAttribute(COMMAND_NAME);
        // The attribute is the user stored by formBackingObject, which Spring runs before binding;
        // when it is absent nothing beyond the whitelist is locked.
        final Set<String> fixedPropertyNames = new HashSet<>();
        if (obj != null) {
            // we have a user
            UserDTO user = (UserDTO) obj;
            if (user.isSystemUser()) {
                // System user
                fixedPropertyNames.addAll(SYSTEM_USER_FIXED_FIELDS);
            }
            // SAML user
            if (user.isSamlUser()) {
                fixedPropertyNames.addAll(DISABLED_PROP_NAMES_SAMLUSER);
            }
        }
        // Disallowed names take precedence over the allowed list in Spring's DataBinder, so these
        // properties keep the loaded values.
        binder.setDisallowedFields(fixedPropertyNames.toArray(i -> new String[i]));
        // Groups arrive as names from the form and each is looked up by name, while UserGroupDTO
        // elements pass through unchanged; lookup failures become IllegalStateException and any
        // other element type a ConversionException.
        binder.registerCustomEditor(Set.class, PROP_NAME_GROUPS, new CustomCollectionEditor(Set.class) {
            
            @Override
            protected Object convertElement(final Object element) {
                if (element instanceof UserGroupDTO) {
                    return element;
                }
                if (element instanceof String name) {
                    try {
                        return userGroupService.findUserGroupByName(name);
                    } catch (final Exception ex) {
                        throw new IllegalStateException("Can find group named '" + name + "'", ex);
                    }
                }
                throw new ConversionException("Could not convert element " + element + "!");
            }
            
        });
        
        // Phone input is converted by PhoneFormatEditor instead of being bound as a plain string.
        binder.registerCustomEditor(String.class, "phone", new PhoneFormatEditor());
        
    }
    
    @PostMapping
    public ModelAndView onSubmit(@Validated @ModelAttribute(COMMAND_NAME) final UserDTO user, final BindingResult result,
            final HttpServletRequest request, final ModelAndView mav) {
        // On errors nothing is saved; the returned view carries only the submit box flag, the
        // SecuPass lock for existing users, the errors and a not-saved notice.
        if (result.hasErrors()) {
            final Map<String, Object> model = HashMap.newHashMap(1);
            model.put(SUBMITBOX_ENABLED, user.isMemberOfRole("ROLE_SUBMITBOX_OWNER"));
            if (StringUtils.isNotEmpty(user.getUuid())) {
                putSecuPassChangeLocked(model, user);
            }
            NotificationBarUtil.setMessage(request,
                    1,
                    3,
                    "hint.changes.not.saved",
                    true);
            mav.addObject("errors", result);
            mav.addObject("items", model);
            return mav;
        }
        // determine user-and-group change before saving, to have original data
        final boolean sendUserData = user.isSendUserData();
        final boolean forceNewPassword = user.isForceNewPassword();
        // The stored state is read before saving; when no stored user is returned there is no
        // audit snapshot and the previous groups are empty.
        final UserDTO loadedUser = this.findUserByUuidService.findUserByUuid(user.getUuid());
        // A snapshot is taken only when the audit recorder is enabled, and its presence later
        // decides whether the change is audited.
        final AuditAccountChanged.Snapshot previousAdministratedAccount = loadedUser != null && this.auditAccountChanged.isRecordingEnabled()
                ? administeredAccount(loadedUser)
                : null;
        final Set<IUserGroup> previousGroups = loadedUser != null ? new HashSet<>(loadedUser.getGroups()) : Collections.emptySet();
        // A null group set becomes an empty set and skips the permission check; otherwise
        // validateAndUpdateUserGroups may throw before anything is saved.
        if (user.getGroups() == null) {
            user.setGroups(HashSet.newHashSet(1));
        } else {
            this.validateAndUpdateUserGroups(user, previousGroups);
        }
        final String newPassword = user.getNewPassword();
        final IUser newUser;
        // A non-empty newPassword selects the save path that also sets the password; the same test
        // later tells the audit whether the password changed.
        if (StringUtils.isNotEmpty(newPassword)) {
            newUser = this.securityService.saveUserInitiatedByAdminWithNewPassword(user, newPassword);
        } else {
            newUser = this.securityService.saveUserInitiatedByAdmin(user);
        }
        
        // The audit runs in finally, so a failing follow-up step still records the saved account
        // change before the exception propagates.
        try {
            applyFollowUpChanges(user, newUser, previousGroups, sendUserData, forceNewPassword, request);
        } finally {
            if (previousAdministratedAccount != null) {
                // Reloaded after the follow-up steps so the second snapshot is taken from the
                // stored user after all follow-up saves.
                final IUser reloadedUser = this.findUserByUuidService.findUserByUuid(newUser.getUuid());
                final AuditAccountChanged.Snapshot updatedAdministratedAccount = administeredAccount(reloadedUser);
                this.auditAccountChanged.accountChanged(previousAdministratedAccount, updatedAdministratedAccount, StringUtils.isNotEmpty(newPassword));
            }
        }
        
        // Compared by uuid; sessions of other users are not touched here.
        if (this.findLoggedInUserService.findLoggedInUser().getUuid().equals(newUser.getUuid())) {
            // enforce reloading of roles
            this.accountService.refreshRolesForLoggedInUser();
        }
        
        // Uses the uuid of the saved user, not of the submitted DTO, so a newly created account is
        // addressed by its stored uuid.
        return new ModelAndView("redirect:/webui/admin/listUsers.html?userUuid=" + newUser.getUuid());
    }
    
    /**
     * Applies the changes that should not be contained in saveUserInitiatedByAdmin.
     */
    private void applyFollowUpChanges(final UserDTO user, final IUser persistedUser, final Set<IUserGroup> previousGroups, final boolean sendUserData,
            final boolean forceNewPassword, final HttpServletRequest request) {
        // publish group membership events if the groups of the user have changed
        final Set<IUserGroup> persistedGroups = persistedUser.getGroups();
        // Groups are compared against what the save returned, e.g. previous {A, B} and saved {B,
        // C} publish A as removed and C as added; equal sets publish nothing.
        if (!previousGroups.equals(persistedGroups)) {
            final List<IUserGroup> removedGroups = previousGroups.stream().filter(g -> !persistedGroups.contains(g)).toList();
            final List<IUserGroup> addedGroups = persistedGroups.stream().filter(g -> !previousGroups.contains(g)).toList();
            saveUser.publishGroupMembershipEvents(persistedUser, removedGroups, addedGroups);
        }
        
        // Send user data:
        if (sendUserData) {
            this.securityService.sendUserDataNotification(persistedUser);
            // The submitted DTO decides whether the account has never been used, and the creation
            // event is published only together with the user data notification.
            if (user.hasNotLoggedInYet()) {
                this.serverEventPublisher.publishEvent(new NewUserAccountCreatedByAdminEvent(persistedUser));
            }
        }
        
        // Save or reset Force new password:
        if (forceNewPassword) {
            // Always writes a value, the current time when forcing and otherwise 0, which
            // formBackingObject later reads back as false.
            this.securityService.setForceNewPasswordDateOnUserAndSave(persistedUser, System.currentTimeMillis());
        } else {
            this.securityService.setForceNewPasswordDateOnUserAndSave(persistedUser, 0L);
        }
        
        // Set Obligation of two factor authentication:
        final String tfaObligationParam = request.getParameter(TFA_OBLIGATED);
        // A missing or empty parameter leaves the obligation unchanged; any value other than true,
        // ignoring case, sets it to false.
        if (StringUtils.isNotEmpty(tfaObligationParam)) {
            final boolean tfaObligated = Boolean.parseBoolean(tfaObligationParam);
            this.setTfaObligationOnUserAndSaveService.setTfaObligationOnUserAndSave(user, tfaObligated);
        }
    }
    
    private AuditAccountChanged.Snapshot administeredAccount(IUser loadedUser) {
        // Pairs the account with the two-factor obligation computed by the security service.
        return AuditAccountChanged.Snapshot.ofAdministeredAccount(loadedUser, this.securityService.checkTfaObligationForUser(loadedUser));
    }
    
    /**
     * validates if the given groups are not manageable by the logged in user.
     */
    private void validateAndUpdateUserGroups(final UserDTO user, final Set<IUserGroup> previousGroups) {
        // Any selected group outside the administrator's customizable list aborts the save with an
        // IllegalStateException listing those groups.
        final Set<IUserGroup> groups = new HashSet<>(user.getGroups());
        final List<IUserGroup> manageableGroups = getAllCustomizableGroups();
        // selected groups for the user that cannot be managed
        final List<IUserGroup> forbiddingGroups = groups.stream().filter(g -> !manageableGroups.contains(g)).toList();
        if (!forbiddingGroups.isEmpty()) {
            final String errMsg = "No sufficient access rights to selected groups: " + forbiddingGroups;
            throw new IllegalStateException(errMsg);
        }
        // Previous groups the administrator cannot manage are kept even if the form dropped them,
        // e.g. previous {X, A} with X unmanageable and submitted {B} yield {B, X}.
        final Set<IUserGroup> allGroups = new HashSet<>(user.getGroups());
        /*
         * the unmanageable groups selected for the user that has the group already get added.
         */
        previousGroups.stream()
                .filter(g -> !isEditingOfGroupAllowed(manageableGroups, g))
                .forEach(allGroups::add);
        user.setGroups(allGroups);
    }
    
    /**
     * A linear contains on the list, which relies on the groups' equals.
     */
    private static boolean isEditingOfGroupAllowed(final List<IUserGroup> manageableGroups, final IUserGroup group) {
        return manageableGroups.contains(group);
    }
    
    @Autowired
    public void setLanguageCodeExtractor(final LanguageCodeExtractor languageCodeExtractor) {
        this.languageCodeExtractor = languageCodeExtractor;
    }
    
    @Autowired
    public void setServerEventPublisher(final IServerEventPublisher serverEventPublisher) {
        this.serverEventPublisher = serverEventPublisher;
    }
    
    @Autowired
    public void setUserService(@Qualifier("userService") final IUserService service) {
        this.userService = service;
    }
    
    @Autowired
    public void setFindUserByUuidService(final FindUserByUuidService findUserByUuidService) {
        this.findUserByUuidService = findUserByUuidService;
    }
    
    @Autowired
    public void setInitializeUserObjectService(final InitializeUserObjectService initializeUserObjectService) {
        this.initializeUserObjectService = initializeUserObjectService;
    }
    
    @Autowired
    public void setLoadConfigService(LoadConfigService loadConfigService) {
        this.loadConfigService = loadConfigService;
    }
    
    @Autowired
    public void setAuditAccountChanged(final AuditAccountChanged auditAccountChanged) {
        this.auditAccountChanged = auditAccountChanged;
    }
    
}
