/*
 * Manages the recipients of one secuform, identified by the URL path, for callers with the
 * secuform or admin role. A create resolves the submitted recipient, loads the form through the
 * secuform manager, enforces the end-to-end rule, then saves. Every recipient returned passes
 * through toRestRecipient, so only identity fields are sent back. The manager and the validator
 * arrive by setter injection, so only the resolve service is a constructor argument.
 */
package com.dravanix.server.rest.service;

import com.dravanix.dto.rest.SecuFormRecipientREST;
import com.dravanix.dto.rest.wrapper.RecipientRESTWrapper;
import com.dravanix.exception.E2EDisabledException;
import com.dravanix.model.ISecuFormRecipient;
import com.dravanix.server.manager.secuform.ISecuFormManager;
import com.dravanix.server.manager.secuform.ResolveSecuFormRecipientService;
import com.dravanix.server.model.SecuForm;
import com.dravanix.server.model.SecuFormRecipient;
import com.dravanix.server.rest.ApiService;
import com.dravanix.server.rest.validator.secuform.SecuFormRecipientValidator;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Log4j2
@RestController
@Controller
@RequiredArgsConstructor
@RequestMapping("/api/2/secuform/{secuFormId}/recipient")
@PreAuthorize("hasAnyAuthority('ROLE_SECUFORMS', 'ROLE_ADMIN')")
public class RecipientApiService extends ApiService {

    private final ResolveSecuFormRecipientService resolveSecuFormRecipient;

    /**
     * Not final, so Lombok leaves it out of the generated constructor. setSecuFormManager sets it
     * using the secuFormManager qualifier.
     */
    private ISecuFormManager secuFormManager;
    private SecuFormRecipientValidator secuFormRecipientValidator;

    @PostMapping()
    public RecipientRESTWrapper createOrUpdateRecipient(@PathVariable String secuFormId, @RequestBody @Validated RecipientRESTWrapper restWrapper) throws E2EDisabledException {
        // Resolution happens before the form is loaded. The resolved recipient is what both the
        // end-to-end check and the save use.
        SecuFormRecipient recipient = resolveSecuFormRecipient.resolve(restWrapper.getRecipient());
        // secuforms with security level 20 or higher only accept e2e enabled recipients
        SecuForm secuForm = (SecuForm) secuFormManager.getSecuFormByUuid(secuFormId);
        // Example: a form at level 20 with a recipient that is not e2e enabled throws
        // E2EDisabledException carrying the recipient uuid, while at level 19 the same recipient
        // is saved.
        if(secuForm.getSecurityLevel() >= 20 && !secuFormManager.isRecipientE2eEnabled(recipient)) {
            throw new E2EDisabledException("Recipient of given identifier is not e2eEnabled.",recipient.getUuid());
        }
        return toRestRecipient(secuFormManager.createOrUpdateSecuFormRecipient(recipient, secuFormId));
    }

    @DeleteMapping("/{id}")
    public void deleteRecipient(@PathVariable String secuFormId, @PathVariable("id") String recipientId){
        secuFormManager.deleteRecipient(secuFormId, recipientId);
    }

    @GetMapping
    public List<RecipientRESTWrapper> getAllRecipient(@PathVariable String secuFormId){
        return secuFormManager.getRecipientsBySecuForm(secuFormId).stream()
                .map(this::toRestRecipient)
                .toList();
    }

    @Autowired
    public void setSecuFormManager(@Qualifier("secuFormManager") ISecuFormManager secuFormManager) {
        this.secuFormManager = secuFormManager;
    }

    @Autowired
    public void setSecuFormRecipientValidator(SecuFormRecipientValidator secuFormRecipientValidator) {
        this.secuFormRecipientValidator = secuFormRecipientValidator;
    }

    /**
     * Maps the model through the assembler, then replaces the wrapped recipient with a minimized
     * copy holding only identity fields.
     */
    private RecipientRESTWrapper toRestRecipient(ISecuFormRecipient recipient) {
        SecuFormRecipientREST rest = getAssembler().map(recipient, SecuFormRecipientREST.class);
        RecipientRESTWrapper wrapper = new RecipientRESTWrapper();
        wrapper.setRecipient(SecuFormRecipientIdentities.minimize(rest));
        return wrapper;
    }

    @InitBinder("recipientRESTWrapper")
    protected void initBinder(WebDataBinder binder) {
        binder.addValidators(secuFormRecipientValidator);
    }

}
