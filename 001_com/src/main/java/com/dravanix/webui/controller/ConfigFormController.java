/*
 * Shows and saves one configuration group in the admin UI. The GET handler loads the group's form
 * from ConfigFormService when an editGroup parameter is given, and puts the group definition, the
 * form and the list item provider registry into the model. The POST handler turns uploaded
 * multipart values into file content, filters the submitted values against the group definition,
 * validates and saves them, then redirects to the configuration list. On validation errors it
 * renders the GET view again through handleRequestInternal, passing the binding result under
 * errors.
 */
package com.dravanix.webui.controller;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.model.IPropertyGroupDefinition;
import com.dravanix.webui.config.form.ConfigForm;
import com.dravanix.webui.config.form.ConfigFormService;
import com.dravanix.webui.config.provider.ListItemProviderRegistry;
import com.dravanix.webui.util.NotificationBarUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.support.SessionStatus;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/webui/admin/configForm.html")
@RequiredArgsConstructor
public class ConfigFormController {
    
    /**
     * Used both as the request parameter that names the group and as the model key for the group's
     * definition.
     */
    private static final String PARAM_EDIT_GROUP = "editGroup";
    
    private static final String COMMAND_NAME = "configForm";
    
    private final IConfigManager configManager;
    
    private final ConfigFormService configFormService;
    
    private final ListItemProviderRegistry listItemProviderRegistry;
    
    @GetMapping
    public ModelAndView handleRequestInternal(final HttpServletRequest request,
                                              Map<String, Object> model) {
        
        // Spring passes a model map here, so the null check covers direct callers; submit passes a
        // map that already holds the errors, and these must survive into the view.
        if (model == null) {
            model = new HashMap<>();
        }
        
        final String editGroup = request.getParameter(PARAM_EDIT_GROUP);
        // Without a group name the view gets only the provider registry; with a name that loads no
        // form the user is redirected to the list with a notice instead of seeing an empty form.
        if (StringUtils.isNotEmpty(editGroup)) {
            final Optional<ConfigForm> optionalGroupForm = configFormService.loadGroupForm(editGroup);
            if (optionalGroupForm.isEmpty()) {
                NotificationBarUtil.setMessage(request,
                        1,
                        3,
                        "config.group.not.available",
                        true);
                
                return new ModelAndView("redirect:/webui/admin/listConfig.html");
            }
            model.put(PARAM_EDIT_GROUP, optionalGroupForm.get().getGroupDef());
            model.put(COMMAND_NAME, optionalGroupForm.get());
        }
        
        model.put("itemProviderRegistry", listItemProviderRegistry);
        return new DRAVANIXModelAndView(this, model);
    }
    
    @PostMapping
    public ModelAndView submit(final HttpServletRequest request,
                               @ModelAttribute(COMMAND_NAME) ConfigForm formData,
                               final BindingResult result,
                               final SessionStatus status,
                               @RequestParam(name = PARAM_EDIT_GROUP) String editGroup) throws IOException {
        
        // Runs before the cancel check, so uploads are converted even when the edit ends up
        // cancelled.
        configFormService.replaceMultipartByFileContent(formData.getValues());
        
        final IPropertyGroupDefinition groupDef = configManager.getConfigDefinition().getPropertyGroupDefinitionsAsMap().get(editGroup);
        
        if (request.getParameter("cancel") != null) {
            status.setComplete();
        } else {
            // Values are filtered against the definition of the group before validation, and the
            // same filtered map is what gets saved.
            final Map<String, Serializable> filteredValues = configFormService.filterSubmittedValues(formData.getValues(), groupDef);
            configFormService.validate(filteredValues, editGroup, result);
            if (result.hasErrors()) {
                
                NotificationBarUtil.setMessage(request,
                        1,
                        3,
                        "hint.changes.not.saved",
                        true);
                
                Map<String, Object> errorModel = new HashMap<>();
                errorModel.put("errors", result);
                // Renders the form again instead of redirecting, so the error model and the notice
                // reach the view in the same request.
                return this.handleRequestInternal(request, errorModel);
            }
            
            boolean isRestartNeeded = configFormService.save(filteredValues, editGroup, request);
            
            // The form session is ended only after a successful save; the error path above returns
            // before reaching this.
            status.setComplete();
            
            // getSession(false) below does not create a session, so the restart notice is attached
            // only to a session that already exists.
            if (isRestartNeeded) {
                // the message is stored in the session
                NotificationBarUtil.setMessage(request.getSession(false),
                        1,
                        2,
                        "restart.required.request",
                        true);
            }
        }
        
        return new ModelAndView("redirect:/webui/admin/listConfig.html");
    }
    
}
