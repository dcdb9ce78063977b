/*
 * Serves text templates for the client: the password-policy hint in the logged-in user's language
 * and the login page info in a language the caller requests. Both endpoints ask the template
 * manager for content and wrap it in a TemplateREST; only the way the language is chosen and who
 * may call differ.
 */
package com.dravanix.server.rest.service;

import com.dravanix.dto.rest.TemplateREST;
import com.dravanix.dto.rest.wrapper.TemplateRESTWrapper;
import com.dravanix.model.IUser;
import com.dravanix.model.rest.wrapper.DRAVANIXTemplateWrapper;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.template.ITemplateManager;
import com.dravanix.server.rest.ApiService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Services for templates.
 */
@Controller("templateApiService")
@RequestMapping("/api/2/template")
public class TemplateApiService extends ApiService {

    /**
     * Template Manager
     */
    private ITemplateManager templateManager;

    /**
     * The user finder
     */
    private FindLoggedInUser findLoggedInUser;

    /**
     * Find and return the Secupass policy hint for the language of the logged in user
     *
     * @return a DTO with the found template
     */
    @PreAuthorize("hasAuthority('ROLE_UI_USER')")
    @GetMapping(value = {"/secupasshint"})
    @ResponseBody
    public DRAVANIXTemplateWrapper getSecuPassPolicyHint() {
        // The language comes from the user record, not from the request, so this hint always
        // follows the user's own setting.
        IUser loggedinUser = findLoggedInUser.findLoggedInUser();
        // The user's language is passed as an ISO 639-1 code; whatever the manager returns,
        // including null, becomes the content without further checks.
        String content = templateManager.findSecupassPolicyHintByIso6391LanguageCode(loggedinUser.getLanguage());
        TemplateREST template = new TemplateREST();
        template.setContent(content);
        TemplateRESTWrapper wrapper = new TemplateRESTWrapper();
        wrapper.setTemplate(template);
        return wrapper;
    }

    /**
     * Find and return the Login Page Info text (hint) for the passed ISO 639-1 language code
     *
     * @param locale the ISO 639-1 language code submitted by the client
     * @return a DTO with the found template
     */
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    @GetMapping(value = {"/loginhint"})
    @ResponseBody
    public DRAVANIXTemplateWrapper getLoginPageHint(@RequestParam String locale) {
        // The locale parameter is handed to the manager exactly as sent by the client, with no
        // normalization or fallback in this method.
        String content = templateManager.findLoginPageInfoByIso6391LanguageCode(locale); // 2 Char Iso Code Param
        TemplateREST template = new TemplateREST();
        template.setContent(content);
        TemplateRESTWrapper wrapper = new TemplateRESTWrapper();
        wrapper.setTemplate(template);
        return wrapper;
    }

    @Autowired
    public void setFindLoggedInUser(final FindLoggedInUser findLoggedInUser) {
        this.findLoggedInUser = findLoggedInUser;
    }

    /**
     * The qualifier selects the bean named "templateManager" when more than one ITemplateManager
     * exists.
     */
    @Autowired
    public void setTemplateManager(@Qualifier("templateManager") final ITemplateManager templateManager) {
        this.templateManager = templateManager;
    }

}
