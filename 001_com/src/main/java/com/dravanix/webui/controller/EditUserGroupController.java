/*
 * Serves the admin page for creating or editing a user group. A GET resolves the group, builds the
 * permission list and splits it into feature-group lists, filters the property definitions by
 * their conditions, and prefills a form with the group's current configuration values. A POST
 * builds the new role set from the submitted names, keeps certain existing unreleased roles, and
 * validates the result. It then saves the group and roles, writes the configuration values against
 * the saved group, and finally changes the membership. Each write step runs only when every
 * earlier step left the BindingResult free of errors.
 */
package com.dravanix.webui.controller;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.ConfigException;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.model.IPropertyDefinition;
import com.dravanix.config.resolver.ReleaseFlagResolver;
import com.dravanix.config.type.IConfigType;
import com.dravanix.config.type.StringArrayConfigType;
import com.dravanix.dto.UserGroupDTO;
import com.dravanix.model.IRole;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.security.method.CustomAuthorizer;
import com.dravanix.server.service.FindRoleByNameService;
import com.dravanix.server.service.FindUserByUuidService;
import com.dravanix.server.util.RoleUtil;
import com.dravanix.service.FindLoggedInUserService;
import com.dravanix.service.IConfigService;
import com.dravanix.service.ILicenseService;
import com.dravanix.service.IModuleConfigService;
import com.dravanix.service.ISecurityService;
import com.dravanix.service.user.IUserService;
import com.dravanix.service.usergroup.IUserGroupService;
import com.dravanix.util.SecurityUtil;
import com.dravanix.webui.config.provider.ListItemProviderRegistry;
import com.dravanix.webui.form.UserGroupFormBean;
import com.dravanix.webui.util.NotificationBarUtil;
import com.dravanix.webui.validation.UserGroupValidator;

import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.ToString;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.server.ResponseStatusException;

import tools.jackson.databind.json.JsonMapper;

/**
 * <p>
 * Controller to create new groups and to edit existing groups.
 * </p>
 */
@Log4j2
@Controller
@RequestMapping("webui/admin/editUserGroup.html")
public class EditUserGroupController {

    /**
     * Request parameter holding the group uuid; the value NEW_USER_GROUP selects the create path
     * in both setupController and saveForm.
     */
    public static final String PARAM_USER_GROUP_UUID = "userGroupUuid";
    public static final String FORM = "form";
    /**
     * Model key for the BindingResult, which saveForm adds on every path it returns from.
     */
    private static final String ERRORS = "errors";

    public static final String USER_GROUP = "userGroup";
    public static final String NEW_USER_GROUP = "new";

    public static final String PERMISSIONS = "permissions";

    // related to SECUROOMS related roles
    public static final String SECUROOMS_PERMISSIONS = "secuRoomsPermissions";
    private static final String ADMINISTRATION_PERMISSIONS = "administrationPermissions";
    private static final String REPORTS_PERMISSIONS = "reportsPermissions";
    private static final String GOVERNANCE_PERMISSIONS = "governancePermissions";
    private static final String SECUMAILS_PERMISSIONS = "secuMailsPermissions";
    private static final String SECUFORMS_PERMISSIONS = "secuFormsPermissions";

    private static final String SECUFLOWS_PERMISSIONS = "secuFlowsPermissions";
    private static final String SECUFLOWS_RELEASE_FLAG = "dravanix.releaseFlags.webui.secuFlows.enabled";
    private static final String AUDIT_SEARCH_RELEASE_FLAG = "dravanix.releaseFlags.audit.search.enabled";

    private static final String PROTOCOLS_PERMISSIONS = "protocolsPermissions";
    public static final String PROPERTY_DEFINITION = "propertyDefinition";
    public static final String ITEM_PROVIDER_REGISTRY = "itemProviderRegistry";
    public static final String SORTED_GROUPS = "sortedGroups";
    public static final String DELIVERY_AUTO_SIGNUP_GROUPS = "deliveryAutoSignupGroups";

    /**
     * HTTP parameter specifying if users assigned to the group should be loaded and displayed in the "user" tab.
     */
    private static final String PARAMETER_LOAD_USERS = "loadUsers";

    /**
     * Role names scanned in the second pass of getPermissions; their order sets the order of the
     * role beans, which follow all module beans.
     */
    private static final String[] ROLES = IRole.CUSTOMIZABLE_ROLES;

    /**
     * Module names whose dependents get STATIC_MODULE_DEPENDENTS appended in getPermissions; the
     * split literal joins to a single name.
     */
    private static final String[] MODULE_DEPENDENTS_EXCEPTIONS = {"config.group.datarooms", "config" +
            ".group.remoting"};

    /**
     * Roles added as extra dependents of the modules in MODULE_DEPENDENTS_EXCEPTIONS, so the page
     * treats them as depending on those modules.
     */
    private static final String[] STATIC_MODULE_DEPENDENTS = {"ROLE_SHARES_CAN_CREATE",
                                                              "ROLE_SHARES_CAN_INVITE",
                                                              "ROLE_SHARES_CAN_WRITE"
    };

    private static final String USERS = "users";

    /**
     * List of groups to be edited/displayed before all other groups (in this order)
     */
    private static final String[] CONFIG_GROUPS_ORDER = {"config.group.web.upload.max",
            "config.group.upload.segmentSize.max",
            "config.group.recipient.whitelist",
            "config.group.recipient.blacklist",
            "config.group.allow.access",
            "config.group.wildcard.blacklist",
            "config.group.storage.quota",
            "config.group.autocomplete",
            "config.group.userAdmin",
            "config.group.email.modifiable",
            "config.group.submitbox.allowchange",
            "config.group.delivery.share.deletable",
            "config.group.secupass.change",
            "config.group.account.verification.initial.password",
            "config.group.account.cleanup",
            "config.group.delivery.cleanup",
            "config.group.secumails",
            "config.group.submitbox",
            "config.group.securooms",
            "config.group.obligation.tfa.sms",
            "config.group.obligation.tfa.app",
            "config.group.account.verification.email.on.login",
            "config.group.obligation.tfa.registration"
    };

    /**
     * Mapper with default settings, shared by getDeliveryAutoSignupGroupsAsJson and every
     * PermissionBean to write collections as JSON strings.
     */
    private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();

    /**
     * Builds the beans in two passes. Each customizable module that is both licensed and switched
     * on in config becomes an always-enabled bean, except the secuforms group. Every other module
     * adds its dependents to unavailableRoles. The role pass then drops roles the logged-in user
     * may not access, unreleased roles other than ROLE_SECUFLOWS_ACCESS, and roles found in
     * unavailableRoles. The list holds the module beans first and the role beans after them.
     */
    protected List<PermissionBean> getPermissions() {
        List<PermissionBean> permissions = new LinkedList<>();
        // Must be fully filled by the module pass before the role pass reads it, which is why
        // modules are handled first.
        final Set<String> unavailableRoles = new HashSet<>();
        com.dravanix.license.Module.CUSTOMIZABLE_MODULES.forEach(moduleName -> {
            // The role of the module is needed to check if its complete or partially licensed.
            IRole role = RoleUtil.createRoleWithName(moduleName);

            String modulePropertyName = this.moduleConfigService.getModuleEnabledPropertyName(moduleName);
            boolean isLicensed = this.licenseService.isModuleEnabledInLicense(moduleName);
            boolean isEnabled = this.configService.findValueBoolean(modulePropertyName);
            // Both checks must hold. For example, a module that is licensed but whose enabled
            // property is false gets no bean, and its dependents are hidden.
            if (isLicensed && isEnabled) {
                // SECUFORMS are not allowed to be granted to UserGroups.
                if ("config.group.secuforms".equals(moduleName)) {
                    // Returning from the lambda skips only this module, like a continue. Because
                    // the else branch is not reached, its dependents are not marked unavailable.
                    return;
                }

                Set<String> moduleDependencies = this.moduleConfigService.getAllModuleDependencies(moduleName);
                Set<String> moduleDependents = this.moduleConfigService.getAllModuleDependents(moduleName);
                if (List.of(MODULE_DEPENDENTS_EXCEPTIONS).contains(moduleName)) {
                    // special handling for dataroom and remoting role dependents:
                    // the SHARES_* roles are added as dependents of these groups.
                    moduleDependents.addAll(Arrays.asList(STATIC_MODULE_DEPENDENTS));
                }
                // A module bean is always selectable; requiresLicense comes from the role built
                // from the module name.
                PermissionBean permissionBean = new PermissionBean(moduleName, moduleDependents,
                                                                   moduleDependencies,
                                                                   role.isLicensed() || role.isSecuRoomLicensed(),
                                                                   true
                );
                permissions.add(permissionBean);
            } else {
                // Determine all permissions that are dependents of this disabled/unavailable group
                unavailableRoles.addAll(this.moduleConfigService.getAllModuleDependents(moduleName));
            }
        });
        // The same calculation filters the submitted roles in saveForm, so hidden roles can't be
        // granted through the form either.
        final Set<String> notAllowedRoles = SecurityUtil.calculateRolesUserIsNotAllowedToAccess(this.findLoggedInUserService.findLoggedInUser());
        for (String roleName : ROLES) {

            // Do not add not allowed roles
            if (notAllowedRoles.contains(roleName)) {
                continue;
            }
            // For example, ROLE_AUDITOR with the audit search flag off is skipped here.
            // ROLE_SECUFLOWS_ACCESS with its flag off stays, but is forced to not selectable
            // below.
            boolean isRoleUnreleased = isUnreleased(roleName);

            // Do not add role when unreleased unless it's the secuflows access role
            if(isRoleUnreleased && !roleName.equals("ROLE_SECUFLOWS_ACCESS")) {
              continue;
            }
            IRole role = RoleUtil.createRoleWithName(roleName);            
            
            List<String> roleDependencies = RoleUtil.getRoleDependencies(roleName);
            List<String> roleDependents = RoleUtil.getRoleDependents(roleName);
            // Removes roles whose module is unlicensed or disabled, even when the user is allowed
            // them.
            if(unavailableRoles.contains(roleName)) {
                continue;
            }
            boolean isEnabled = true;
            // These room roles are selectable only while the dataroom API setting is true; all
            // other roles start out enabled.
            if (List.of("ROLE_SECUROOMS_USER",
                        "ROLE_SECUROOMS_CREATOR",
                        "ROLE_SECUROOMS_SHARER",
                        "ROLE_SECUROOMS_PUBLIC_LINK_MANAGER")
                  .contains(roleName)) {
                // the following permissions should be disabled/not selectable if the datarooms API is disabled
                isEnabled = loadConfigService.loadValueBooleanPrimitive("dravanix.dataroom.api.enabled");
            }
            // unreleased roles are not selectable
            if(isRoleUnreleased) {
                // Only ROLE_SECUFLOWS_ACCESS can reach this point while unreleased, and the OAuth2
                // branch below never overrides it.
                isEnabled = false;
            }
            // For ROLE_OAUTH2_USER the config value alone decides, replacing whatever was set
            // above.
            if (roleName.equals("ROLE_OAUTH2_USER")) {
                // oauth2 bearer access
                isEnabled = loadConfigService.loadValueBooleanPrimitive("dravanix.oauth2.capabilities.enabled");
            }
            PermissionBean permissionBean = new PermissionBean(roleName,
                                                               roleDependents,
                                                               roleDependencies,
                                                               role.isLicensed() || role.isSecuRoomLicensed(),
                                                               isEnabled
            );

            permissions.add(permissionBean);
            log.debug("Added permission bean {}", permissionBean);

        }

        return permissions;
    }

    /**
     * Maps three role names to their release flags and reports true when that flag is off; every
     * other name is treated as released. Used both when listing permissions and when keeping
     * existing roles on save.
     */
    private boolean isUnreleased(String roleName) {
        boolean isRoleUnreleased;
        switch(roleName) {
        case "ROLE_SECUROOMS_PUBLIC_LINK_MANAGER":
          isRoleUnreleased = !releaseFlagResolver.isReleaseFlagEnabled("dravanix.releaseFlags.dataroom.publicLinkSharing.enabled");
          break;
        case "ROLE_AUDITOR":
          isRoleUnreleased = !releaseFlagResolver.isReleaseFlagEnabled(AUDIT_SEARCH_RELEASE_FLAG);
          break;
        case "ROLE_SECUFLOWS_ACCESS":
          isRoleUnreleased = !releaseFlagResolver.isReleaseFlagEnabled(SECUFLOWS_RELEASE_FLAG);
          break;
        default:
          isRoleUnreleased = false;
        }
        return isRoleUnreleased;
    }
    
    /**
     * Before the method runs, the bean named authz checks the uuid with the named checker. The
     * role, member and removed-member parameters are null when the request leaves them out.
     */
    @PostMapping
    @PreAuthorize("@authz.checkParam(#userGroupUuid, 'accessUserGroupPermissionChecker')")
    public void saveForm(@ModelAttribute(FORM) UserGroupFormBean form,
                         BindingResult result,
                         @RequestParam String userGroupUuid,
                         @RequestParam(value = "roles", required = false) Set<String> newRoles,
                         @RequestParam(value = "members", required = false) List<String> newMembers,
                         @RequestParam(value = "membersDeleted", required = false) List<String> deletedMembers,
                         ModelMap model,
                         HttpSession session) {
        IUserGroup userGroup = form.getUserGroup();
        IUserGroup group;
        // Create path: the form's own group object is saved. When it already carries a uuid, a
        // global error is recorded and the method returns before writing anything.
        if (userGroupUuid.equals(NEW_USER_GROUP)) {
            // we want to create a new user group
            // this means we need to check that the provided user group does also not have a uuid
            if (userGroup.getUuid() != null) {
                // the uuid is set but the user wants to create a new user group:
                // reject the changes
                result.reject("hint.changes.not.saved");
            	model.addAttribute(ERRORS, result);
            	return;
            }
            group = userGroup;
        } else {
            // Edit path: the stored group is loaded, and only its name, description and roles are
            // taken from the form below.
            group = this.userGroupService.findUserGroupByUuid(userGroupUuid);
        }

        // Built from scratch, so any existing role not submitted, not added for secuforms and not
        // kept below is dropped on save.
        Set<IRole> roles = new HashSet<>();

        //SECUFORMS configuration
        if (licenseService.isModuleEnabledInLicense("config.group.secuforms")) {
            roles.add(findRoleByNameService.findRoleByName("config.group.secuforms"));
        }

        // Null when no role box was ticked. The group then keeps only the secuforms role and any
        // unreleased roles kept below.
        if (newRoles != null) {
            final Set<String> notAllowedRoles = SecurityUtil.calculateRolesUserIsNotAllowedToAccess(this.findLoggedInUserService.findLoggedInUser());
            // Roles the logged-in user may not access are silently left out instead of causing a
            // validation error.
            newRoles.stream()
                    .filter(roleName -> !notAllowedRoles.contains(roleName))
                    .map(roleName -> findRoleByNameService.findRoleByName(roleName))
                    .forEach(roles::add);
        }

        // make sure unreleased role dependencies that have been added previously do not get removed
        Set<String> roleNames = roles.stream().map(IRole::getName).collect(Collectors.toSet());
        // Unreleased roles are never submitted as selectable. An existing one is kept when all of
        // its dependencies are still in the new set. For example, a group holding ROLE_AUDITOR
        // with the audit flag off keeps it only if every role RoleUtil lists as its dependency was
        // submitted.
        group.getRoles().stream()
          .filter(r -> isUnreleased(r.getName()))
          .filter(r -> roleNames.containsAll(RoleUtil.getRoleDependencies(r.getName())))
          .forEach(roles::add);

        // strip removes whitespace at both ends and passes null through.
        group.setName(StringUtils.strip(userGroup.getName()));
        group.setDescription(userGroup.getDescription());

        // Validates the submitted properties together with the group that now carries the new name
        // and description.
        this.validator.validate(new UserGroupValidator.UserGroupValidationDTO(form.getProperties(), group), result);
        if (!result.hasErrors()) {
            // Resolved before any write, so an unknown or unauthorized member answers 400 and
            // nothing is saved.
            List<IUser> membersToAdd = resolveAuthorizedMembersToAdd(newMembers);
            IUserGroup savedGroup;
            // The exception message becomes the error code on the roles field; config values and
            // members stay untouched.
            try {
                // store the user group
                savedGroup = this.securityService.saveUserGroup(group, roles);
            } catch (Exception e) {
                log.warn("Saving user group failed", e);
                result.rejectValue("roles", e.getMessage());
                model.addAttribute(ERRORS, result);
                return;
            }

            // store the updated configuration values
            Map<String, Object> properties = form.getProperties();
            // The group is saved already, so its properties are stored against the saved instance,
            // which has its uuid even on the create path.
            try {
                this.configService.saveValues(properties, savedGroup);
            } catch (ConfigException e) {
                log.warn("Saving values for Usergroup [{}] failed", savedGroup.getUuid(), e);
                // A config failure is recorded on the matching properties[key] field. The group
                // and roles stay saved, but the members are not changed.
                result.rejectValue("properties[" + e.getConfigKey() + "]", e.getMessage(), e.getArguments(), e.getMessage());
            }

            if (result.hasErrors()) {
                model.addAttribute(ERRORS, result);
                return;
            }

            // Membership changes run last, only after the group and all config values were saved
            // without errors.
            updateGroupMembers(savedGroup, membersToAdd, deletedMembers);
        } else {
            // inform the user the data were not saved
            NotificationBarUtil.setMessage(session, 1, 3, "hint.changes.not.saved", true);

        }
        // Reached both on success and on validation failure, so the page always receives the
        // result.
        model.addAttribute(ERRORS, result);
    }

    @Autowired
    public void setUserGroupService(@Qualifier("userGroupService") IUserGroupService userGroupService) {
        this.userGroupService = userGroupService;
    }

    @Autowired
    public void setUserService(@Qualifier("userService") IUserService userService) {
        this.userService = userService;
    }

    @Autowired
    public void setFindUserByUuidService(FindUserByUuidService findUserByUuidService) {
        this.findUserByUuidService = findUserByUuidService;
    }

    @Autowired
    public void setAuthz(CustomAuthorizer authz) {
        this.authz = authz;
    }

    /*
     * ========================================================================
     * Private Members
     * ========================================================================
     */

    /**
     * module configuration service
     */
    @Autowired
    private IModuleConfigService moduleConfigService;

    /**
     * user security service
     */
    @Autowired
    private ISecurityService securityService;

    /**
     * role service, which gives access to all available roles
     */
    @Autowired
    private FindRoleByNameService findRoleByNameService;

    /**
     * Registry for the list item providers.
     */
    @Autowired
    private ListItemProviderRegistry itemProviderRegistry;

    /**
     * provides access to the configuration properties
     */
    @Autowired
    private IConfigService configService;

    /**
     * Checks the properties and group passed in saveForm, writing errors to the same
     * BindingResult.
     */
    @Autowired
    private UserGroupValidator validator;

    // injected via setter
    private IUserGroupService userGroupService;

    @Autowired
    private FindLoggedInUserService findLoggedInUserService;

    @Autowired
    private ILicenseService licenseService;

    // injected via setter
    private IUserService userService;

    /**
     * Used only to test whether a definition's conditions are disabled.
     */
    @Autowired
    private IConfigManager configManager;

    @Autowired
    private LoadConfigService loadConfigService;

    /**
     * Answers the release-flag lookups in isUnreleased.
     */
    @Autowired
    private ReleaseFlagResolver releaseFlagResolver;

    // injected via setter
    private FindUserByUuidService findUserByUuidService;
    private CustomAuthorizer authz;

    /**
     * Reads loadUsers, search and the group uuid. Without a uuid the group and user list stay
     * null, no role is locked and values are looked up for a null group. New groups never load
     * users.
     */
    @GetMapping
    public UserGroupFormBean setupController(ModelMap model, WebRequest springRequest) {
        // retrieve request parameters
        boolean loadUsers = false;
        String loadUsersParam = springRequest.getParameter(PARAMETER_LOAD_USERS);
        String searchParam = springRequest.getParameter("search");

        if (loadUsersParam != null) {
            // Only "true", in any case, gives true; any other value keeps users unloaded.
            loadUsers = Boolean.parseBoolean(loadUsersParam);
        }
        String userGroupUuid = springRequest.getParameter(PARAM_USER_GROUP_UUID);
        UserGroupDTO dto = null;
        List<IUser> users = null;

        // retrieve the user group for the passed uuid
        if (StringUtils.isNotEmpty(userGroupUuid)) {
            if (userGroupUuid.equals(NEW_USER_GROUP)) {
                dto = (UserGroupDTO) this.userGroupService.createNewUserGroup();
            } else {
                if (!this.authz.checkParam(userGroupUuid, "accessUserGroupPermissionChecker")) {
                    throw new ResponseStatusException(HttpStatus.FORBIDDEN);
                }
                dto = (UserGroupDTO) this.userGroupService.findUserGroupByUuid(userGroupUuid);

                if (loadUsers) {
                    // A missing search parameter becomes an empty pattern.
                    users = this.securityService.findUsersByUserGroupSearchByPattern(dto, Objects.toString(searchParam, ""));
                }
            }
        }

        // retrieve property value definitions
        Map<String, List<IPropertyDefinition>> definitions = filterPropertyGroupDefinitions(configService.findGroupedPropertyDefinitionsForUserGroups());

        // store the properties in the model
        model.addAttribute(USER_GROUP, dto);
        // Null unless an existing group was requested with loadUsers=true.
        model.addAttribute(USERS, users);

        // The blacklist is applied before locking, so a blacklisted permission is neither shown
        // nor locked.
        List<String> blacklist = permissionBlacklist();
        List<PermissionBean> allPermissions = getPermissions().stream().
                filter(p -> !blacklist.contains(p.permission)).
                toList();
        Set<String> lockedRoles = lockedRoles(dto, allPermissions);

        // Locked permissions are swapped for disabled copies; the rest pass through as the same
        // instances.
        List<PermissionBean> taintedPermissionBeans = allPermissions.stream()
                .map(p -> lockedRoles.contains(p.permission) ? p.disabled() : p)
                .toList();
        // The general list holds only beans without a feature group. Each grouped bean appears
        // only under its own key, for example ROLE_ADMIN under administrationPermissions.
        model.addAttribute(PERMISSIONS, taintedPermissionBeans.stream().filter(
                p -> p.featureGroup.isEmpty()).toList());
        setPermissionsInModel(model, SECUROOMS_PERMISSIONS, taintedPermissionBeans,
                              PermissionBean.PERMISSION_FEATURE_GROUP_SECUROOMS);
        setPermissionsInModel(model, ADMINISTRATION_PERMISSIONS, taintedPermissionBeans,
                              PermissionBean.PERMISSION_FEATURE_GROUP_ADMINISTRATION);
        setPermissionsInModel(model, REPORTS_PERMISSIONS, taintedPermissionBeans,
                              PermissionBean.PERMISSION_FEATURE_GROUP_REPORTS);
        setPermissionsInModel(model, GOVERNANCE_PERMISSIONS, taintedPermissionBeans,
                              PermissionBean.PERMISSION_FEATURE_GROUP_GOVERNANCE);
        setPermissionsInModel(model, SECUFORMS_PERMISSIONS, taintedPermissionBeans,
                              PermissionBean.PERMISSION_FEATURE_GROUP_SECUFORMS);
        setPermissionsInModel(model, SECUMAILS_PERMISSIONS, taintedPermissionBeans,
                              PermissionBean.PERMISSION_FEATURE_GROUP_SECUMAILS);
        setPermissionsInModel(model, SECUFLOWS_PERMISSIONS, taintedPermissionBeans,
                              PermissionBean.PERMISSION_FEATURE_GROUP_SECUFLOWS);
        setPermissionsInModel(model, PROTOCOLS_PERMISSIONS, taintedPermissionBeans,
                              PermissionBean.PERMISSION_FEATURE_GROUP_PROTOCOLS);
        model.addAttribute(PROPERTY_DEFINITION, definitions);
        model.addAttribute(ITEM_PROVIDER_REGISTRY, this.itemProviderRegistry);
        // The page shows these groups first, in this order.
        model.addAttribute(SORTED_GROUPS, CONFIG_GROUPS_ORDER);
        model.addAttribute(DELIVERY_AUTO_SIGNUP_GROUPS,
                           getDeliveryAutoSignupGroupsAsJson()
        );

        // Add values
        final Map<String, Object> values = new HashMap<>();
        // Values are collected only for groups in CONFIG_GROUPS_ORDER. A group absent after
        // condition filtering gives null from the map and is skipped.
        for (String groupName : CONFIG_GROUPS_ORDER) {
            final List<IPropertyDefinition> definitionList = definitions.get(groupName);
            if (definitionList == null) {
                continue;
            }
            for (IPropertyDefinition definition : definitionList) {
                final String name = definition.getName();
                final IConfigType configType = definition.getConfigType();
                // isAssignableFrom also matches subclasses, so they get the raw array value as
                // well.
                if (StringArrayConfigType.class.isAssignableFrom(configType.getClass())) {
                    // StringArrayConfigType is using string arrays as value, so the raw value is used
                    // instead of its string representation.
                    // FIXME: Workaround to get the right values, find a better solution or fix find value on propertyProvider
                    values.put(name, this.configService.findValueOnPropertyProvider(name, dto));
                } else {
                    values.put(name, this.configService.findValueStringOnPropertyProvider(name, dto));
                }

            }
        }
        // The same bean is both stored under FORM and returned.
        final UserGroupFormBean formBean = new UserGroupFormBean(dto, values);
        model.addAttribute(FORM, formBean);
        return formBean;
    }

    /**
     * Adds first, then removes. A uuid present in both lists therefore ends up outside the group.
     */
    private void updateGroupMembers(IUserGroup userGroup,
                                    List<IUser> membersToAdd,
                                    List<String> deletedMemberUuids) {

        // update group members
        if (!membersToAdd.isEmpty()) {
            this.userService.addUsersToUserGroup(userGroup, membersToAdd);
        }

        // Null when the request sent no removed members, which leaves removal out.
        if (deletedMemberUuids != null) {
            List<IUser> deletedMembers = resolveMembers(deletedMemberUuids);
            this.securityService.removeUsersFromUserGroup(userGroup, deletedMembers);
        }
    }

    /**
     * Duplicates are removed first. For example, ["a","a","b"] gives two uuids and needs exactly
     * two users back. A mismatch or a failed checker check ends the request with 400.
     */
    private List<IUser> resolveAuthorizedMembersToAdd(List<String> newMemberUuids) {
        if (newMemberUuids == null || newMemberUuids.isEmpty()) {
            return List.of();
        }

        Set<String> uuids = new HashSet<>(newMemberUuids);
        List<IUser> members = resolveMembers(uuids);

        if (members.size() == uuids.size() &&
                this.authz.checkParam(members, "accessExistingUsersPermissionChecker")) {
            return members;
        }

        throw new ResponseStatusException(HttpStatus.BAD_REQUEST);
    }

    private List<IUser> resolveMembers(Collection<String> uuids) {
        // Copies the lookup result into a new mutable list.
        return new ArrayList<>(this.findUserByUuidService.findUsersByUuids(uuids));
    }

    /**
     * Determines the permissions/roles which should be disabled when the given {@param group} is given.
     * <p>Some fixed groups and groups containing "pre-chosen" roles have hard-coded rights that
     * cannot be changed. This also has impact on the UI. This method determines which roles
     * should be disabled on the UI for preventing modification. It cannot be used to indicate
     * a selection of roles.</p>
     *
     * @param group      UserGroup for which roles are locked.
     * @param allPermissions List of all available permissions
     * @return List of Roles that are locked/disabled
     */
    static Set<String> lockedRoles(final IUserGroup group, List<PermissionBean> allPermissions) {
        // Three outcomes. A fixed group named in GROUPS_FIXED_ROLES locks every permission. Any
        // other fixed group locks its ROLES_BY_GROUP roles plus every config.group permission.
        // Null or non-fixed groups lock nothing.
        if (group != null && group.isFixedGroup()) {
            // names of all available permissions
            Stream<String> permissionNames = allPermissions.stream().map(PermissionBean::getPermission);

            // Each branch consumes permissionNames at most once, as a stream can be read only
            // once.
            if (Arrays.asList(IUserGroup.GROUPS_FIXED_ROLES).contains(group.getName())) {
                // Groups with fixed roles have all permissions locked
                return permissionNames.collect(Collectors.toSet());
            }

            // The roles of the group plus all config-groups
            HashSet<String> lockedRoles = new HashSet<>(Arrays.asList((String[]) IUserGroup.ROLES_BY_GROUP.get(group.getName())));
            // The set may hold names that match no bean; callers only test membership.
            permissionNames.filter(p -> p.startsWith("config.group")).forEach(lockedRoles::add);
            return lockedRoles;
        }

        // By default, none should be locked:
        return Set.of();
    }

    /**
     * Adds the {@link PermissionBean}-values filtered by {@param permissionFeatureGroupSecurooms} to the model
     *
     * @param model                          the model to add the PermissionsBeans
     * @param securoomsPermissions           the key inside the model that stores the value
     * @param allPermission                  a list of all PermissionBeans which typically should be filtered
     * @param permissionFeatureGroupSecurooms the permissionFeatureGroup the beans needs to be set to one to be stored
     *                                       inside the model
     */
    private static void setPermissionsInModel(ModelMap model, String securoomsPermissions, List<PermissionBean> allPermission,
                                              String permissionFeatureGroupSecurooms) {
        // Beans without a feature group never match; the group names are compared ignoring case.
        model.addAttribute(securoomsPermissions, allPermission.stream()
          .filter(p -> p.featureGroup.isPresent() && permissionFeatureGroupSecurooms.equalsIgnoreCase(p.featureGroup.get()))
          .toList());
    }

    /**
     * Filter given definitions groups, returning a new data structure with only those definitions that have
     * <i>all</i> of their conditions fulfilled.
     */
    private Map<String, List<IPropertyDefinition>> filterPropertyGroupDefinitions(
            Map<String, List<IPropertyDefinition>> propertyGroupDefinitions) {
        // A definition passes when conditionIsFulfilled holds for it.
        return withFulfilledConditions(propertyGroupDefinitions, this::conditionIsFulfilled);
    }

    /**
     * Keeps only the definitions the predicate accepts and drops groups left empty. For example, a
     * group with three definitions and one failing keeps two; a group where all fail is missing
     * from the result.
     */
    static Map<String, List<IPropertyDefinition>> withFulfilledConditions(Map<String, List<IPropertyDefinition>> propertyGroupDefinitions,
                                                                          Predicate<IPropertyDefinition> conditionFulfilled) {
        final Map<String, List<IPropertyDefinition>> filteredGroups = new HashMap<>();
        propertyGroupDefinitions.forEach((groupName, definitions) -> {
            final var filteredList = definitions.stream().filter(conditionFulfilled).toList();
            if (!filteredList.isEmpty()) {
                filteredGroups.put(groupName, filteredList);
            }
        });
        return filteredGroups;
    }

    private boolean conditionIsFulfilled(IPropertyDefinition pd) {
        // A definition counts as fulfilled when none of its conditions is disabled.
        return !configManager.isAnyConditionDisabled(pd.getConditionalOn());
    }

    /**
     * A list of permissions that must not be set for normal users.
     */
    private List<String> permissionBlacklist() {
        final var blacklist = new ArrayList<String>();
        // Boolean.TRUE.equals also treats a null value as not enabled, which hides the datarooms
        // permission.
        if (!Boolean.TRUE.equals(this.configService.findValueBoolean("config.group.datarooms.enabled"))) {
            blacklist.add("config.group.datarooms");
        }
        return blacklist;
    }

    /**
     * Reads the configured default groups as a String array and writes them as a JSON array string
     * for the page. Any failure, including a value of another type, goes to the caller.
     */
    protected String getDeliveryAutoSignupGroupsAsJson() {
        try {
            String[] defaultGroups = (String[]) this.configService.findValue(
                    "dravanix.signUp.default.group.recipient.delivery");
            return JSON_MAPPER.writeValueAsString(defaultGroups);
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * View model for one permission checkbox. It carries the dependents and dependencies both as
     * collections and as JSON strings for the page, plus the feature group it is listed under.
     */
    @Getter
    @ToString
    @Log4j2
    public static class PermissionBean {
        private static final String PERMISSION_FEATURE_GROUP_SECUROOMS =
          "permission.feature.group.securooms";
        private static final String PERMISSION_FEATURE_GROUP_ADMINISTRATION =
          "permission.feature.group.administration";
        private static final String PERMISSION_FEATURE_GROUP_REPORTS = "permission.feature.group.reports";
        private static final String PERMISSION_FEATURE_GROUP_GOVERNANCE = "permission.feature" +
          ".group.governance";
        private static final String PERMISSION_FEATURE_GROUP_SECUMAILS = "permission.feature" +
          ".group.secumails";
        private static final String PERMISSION_FEATURE_GROUP_SECUFORMS = "permission.feature" +
          ".group.secuforms";
        private static final String PERMISSION_FEATURE_GROUP_SECUFLOWS = "permission.feature" +
          ".group.secuflows";
        private static final String PERMISSION_FEATURE_GROUP_PROTOCOLS = "permission.feature" +
          ".group.protocols";
        private final String permission;
        private final Collection<String> dependents;
        private final Collection<String> dependencies;
        /**
         * Set in the constructor; stays null when JSON writing fails.
         */
        private String dependentsString;
        private String dependenciesString;
        /**
         * False renders the permission as not selectable; locked and unreleased permissions use
         * this.
         */
        private final boolean enabled;
        private final boolean requiresLicense;
        /**
         * Empty means the permission belongs to the general PERMISSIONS list.
         */
        private final Optional<String> featureGroup;

        public PermissionBean(final String permission,
                              final Collection<String> dependents,
                              final Collection<String> dependencies,
                              final boolean requiresLicense,
                              final boolean enabled) {
            this.permission = permission;
            this.dependents = dependents;
            this.dependencies = dependencies;
            this.enabled = enabled;
            this.requiresLicense = requiresLicense;
            this.featureGroup = determineFeatureGroup(permission);
            // A failure is only logged, so the bean is still built with the strings left null.
            try {
                this.dependentsString = EditUserGroupController.JSON_MAPPER.writeValueAsString(dependents);
                this.dependenciesString = EditUserGroupController.JSON_MAPPER.writeValueAsString(dependencies);
            } catch (Exception e) {
                log.error("Can not map dependencies objects in permission bean", e);
            }
        }

        /**
         * Builds a new bean that keeps everything except enabled, so the feature group and JSON
         * strings are computed again.
         */
        PermissionBean disabled() {
            return new PermissionBean(this.permission, this.dependents,
                                      this.dependencies, this.requiresLicense, false);
        }

        private static Optional<String> determineFeatureGroup(final String permission) {
            // Names not listed here, including every module group except config.group.reporting,
            // get no feature group.
            return switch (permission) {
                case "ROLE_USER_ADMIN", "ROLE_ADMIN" -> Optional.of(PERMISSION_FEATURE_GROUP_ADMINISTRATION);
                case "ROLE_SENDER_EXTERNAL", "ROLE_SUBMITBOX_OWNER", "ROLE_OUTLOOK" ->
                  Optional.of(PERMISSION_FEATURE_GROUP_SECUMAILS);
                case "ROLE_AUDITOR" -> Optional.of(PERMISSION_FEATURE_GROUP_GOVERNANCE);
                case "config.group.reporting" -> Optional.of(PERMISSION_FEATURE_GROUP_REPORTS);
                case "ROLE_SECUROOMS_USER", "ROLE_SECUROOMS_CREATOR", "ROLE_SECUROOMS_SHARER",
                  "ROLE_SECUROOMS_DRIVE", "ROLE_SECUROOMS_PUBLIC_LINK_MANAGER", "ROLE_SECUROOMS_GROUP_MANAGER" ->
                  Optional.of(PERMISSION_FEATURE_GROUP_SECUROOMS);
                case "ROLE_SECUFORMS" -> Optional.of(PERMISSION_FEATURE_GROUP_SECUFORMS);
                case "ROLE_SECUFLOWS_ACCESS" -> Optional.of(PERMISSION_FEATURE_GROUP_SECUFLOWS);
                case "ROLE_OAUTH2_USER" -> Optional.of(PERMISSION_FEATURE_GROUP_PROTOCOLS);
                default -> Optional.empty();
            };

        }
    }
    
}
