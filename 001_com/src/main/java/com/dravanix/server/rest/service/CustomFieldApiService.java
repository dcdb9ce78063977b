/*
 * Manages the custom fields of one SecuForm under /api/2/secuform/{secuFormId}/customfield for
 * holders of ROLE_SECUFORMS or ROLE_ADMIN. The POST handler treats the request list as the form's
 * complete set of fields. Stored fields missing from it are deleted, entries without a UUID are
 * created and entries with a UUID are updated. Each entry is merged by the assembler, given new
 * select values and checked for E2E recipients before ISecuFormManager persists it. Every response
 * goes through toRestCustomField, so all endpoints return fields in one shape.
 */
package com.dravanix.server.rest.service;

import com.dravanix.dto.rest.SecuFormCustomFieldREST;
import com.dravanix.dto.rest.SecuFormSelectValueREST;
import com.dravanix.dto.rest.wrapper.CustomFieldRESTWrapper;
import com.dravanix.exception.CustomFieldNotFoundException;
import com.dravanix.exception.E2EDisabledException;
import com.dravanix.model.ISecuForm;
import com.dravanix.model.ISecuFormCustomField;
import com.dravanix.model.ISecuFormRecipient;
import com.dravanix.model.ISecuFormSelectValue;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.rest.DRAVANIXObject;
import com.dravanix.model.rest.DRAVANIXSecuFormCustomfield;
import com.dravanix.model.rest.wrapper.DRAVANIXCustomFieldWrapper;
import com.dravanix.server.manager.secuform.ISecuFormManager;
import com.dravanix.server.manager.secuform.ResolveSecuFormRecipientService;
import com.dravanix.server.model.SecuForm;
import com.dravanix.server.model.customfield.CustomFieldRecipients;
import com.dravanix.server.model.customfield.CustomFieldSelection;
import com.dravanix.server.model.customfield.SecuFormCustomField;
import com.dravanix.server.model.customfield.SecuFormSelectValue;
import com.dravanix.server.rest.ApiService;
import com.dravanix.server.rest.validator.secuform.SecuFormCustomFieldValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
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

@RestController
@AllArgsConstructor(onConstructor = @__(@Autowired))
@RequestMapping("/api/2/secuform/{secuFormId}/customfield")
@Log4j2
@PreAuthorize("hasAnyAuthority('ROLE_SECUFORMS', 'ROLE_ADMIN')")
public class CustomFieldApiService extends ApiService {


    private final ResolveSecuFormRecipientService resolveSecuFormRecipient;
    private final ISecuFormManager secuFormManager;
    private final SecuFormCustomFieldValidator secuFormCustomFieldValidator;

    /**
     * Creates or updates (depending on the request body) all given custom fields.
     */
    @PostMapping
    public List<CustomFieldRESTWrapper> createOrUpdateCustomField(@PathVariable String secuFormId, @Validated @RequestBody List<CustomFieldRESTWrapper> restWrapperList) throws E2EDisabledException, CustomFieldNotFoundException {
        List<CustomFieldRESTWrapper> customfields = new ArrayList<>();

        ISecuForm secuForm = secuFormManager.getSecuFormByUuid(secuFormId);


        // Only stored fields that already have a UUID take part in the comparison. The request
        // list below is filtered the same way, so entries without a UUID are never deleted or
        // reported as unknown.
        List<String> customFieldsUuidListFromDB = secuForm.getCustomFields()
                .stream()
                .filter(i -> i.getUuid() != null)
                .map(IUUIDAware::getUuid)
                .toList();

        List<String> customFieldsUuidListFromRequest = restWrapperList.stream()
                .map(CustomFieldRESTWrapper::getCustomField)
                .filter(i -> i.getUuid() != null)
                .map(DRAVANIXObject::getUuid)
                .toList();

        // Request UUIDs that the form does not hold make the whole request fail, and only the
        // first such UUID is reported. Example: stored {a} with request {a, x} throws for x,
        // before any field is deleted.
        var outdatedUuidList = new ArrayList<>(customFieldsUuidListFromRequest);
        outdatedUuidList.removeAll(customFieldsUuidListFromDB);
        
        if(!outdatedUuidList.isEmpty()) {
            throw new CustomFieldNotFoundException("Data seems to be outdated. Not existing UUID provided.", outdatedUuidList.get(0));
        }
        
        // Stored UUIDs absent from the request are deleted. Example: stored {a, b} and a request
        // holding b plus one entry without a UUID deletes a, updates b and creates the new field.
        List<String> uuidListToDelete = new ArrayList<>(customFieldsUuidListFromDB);
        uuidListToDelete.removeAll(customFieldsUuidListFromRequest);

        for (String uuid : uuidListToDelete) {
            secuFormManager.deleteCustomfield(uuid);
        }
        
        for (CustomFieldRESTWrapper wrapperREST : restWrapperList) {
            DRAVANIXSecuFormCustomfield customfieldReq = wrapperREST.getCustomField();
            SecuFormCustomField targetCustomfield;
            // A missing UUID means a new field whose concrete class is chosen from the requested
            // type. An unsupported type throws, with the type in the message.
            if (customfieldReq.getUuid() == null) {
                targetCustomfield = (SecuFormCustomField) SecuFormCustomField.newByType(customfieldReq.getType())
                    .orElseThrow(() -> new RuntimeException("Could not create custom field: creation of new instance of type '%s' failed.".formatted(customfieldReq.getType())));
            } else {
                targetCustomfield = (SecuFormCustomField) secuFormManager.getCustomfieldByIdentifier(customfieldReq.getUuid());
            }

            // The merge happens before select values are replaced and recipients checked, so the
            // E2E check sees the field's final select values.
            getAssembler().merge(customfieldReq, targetCustomfield);

            mapSelectValues(customfieldReq, targetCustomfield);

            // The check runs before persisting, so a failing field is not saved. Entries earlier
            // in the list have already been passed to createOrUpdateCustomfield by then.
            validateRecipientE2EEnabled(secuFormId, targetCustomfield);
            
            // The persisted result, not the request, is mapped back into the response.
            customfields.add(toRestCustomField(secuFormManager.createOrUpdateCustomfield(targetCustomfield, secuFormId)));
        }

        return customfields;
    }

    @DeleteMapping("/{id}")
    public CustomFieldRESTWrapper deleteCustomField(@PathVariable("id") String customFieldId) {
        // The field is deleted by its id, and the response is an empty wrapper.
        secuFormManager.deleteCustomfield(customFieldId);
        
        return new CustomFieldRESTWrapper();
    }

    /**
     * Returns all custom fields associated with a secuform.
     */
    @GetMapping
    public List<CustomFieldRESTWrapper> getAllCustomFields(@PathVariable String secuFormId) {
        return secuFormManager.getCustomfieldsBySecuForm(secuFormId).stream()
                .map(this::toRestCustomField).toList();
    }

    @GetMapping("/{identifier}")
    public DRAVANIXCustomFieldWrapper getCustomField(@PathVariable String identifier) {
        // Looks the field up by identifier and returns it in the same shape as the list endpoints.
        return toRestCustomField(secuFormManager.getCustomfieldByIdentifier(identifier));
    }


    @InitBinder(value = "customFieldRESTWrapperList")
    protected void initBinder(WebDataBinder binder) {
        binder.addValidators(secuFormCustomFieldValidator);
    }

    /**
     * Replaces the whole select-value set of selection fields and leaves other field types
     * untouched. Each request value is mapped and given a new recipient set resolved through
     * resolveFresh; the HashSet drops values that compare equal.
     */
    private void mapSelectValues(DRAVANIXSecuFormCustomfield customfieldReq, SecuFormCustomField targetCustomfield) {
        if (!(targetCustomfield instanceof CustomFieldSelection)) return;

        List<SecuFormSelectValueREST> selectValues = customfieldReq.getSelectValues();
        Set<SecuFormSelectValue> mappedValues = new HashSet<>();
        selectValues.forEach(i -> {
            SecuFormSelectValue mappedValue = getAssembler().map(i, SecuFormSelectValue.class);
            Set secuFormRecipients = new HashSet<>();
            i.getSecuFormRecipients().stream()
                    .map(resolveSecuFormRecipient::resolveFresh)
                    .forEach(secuFormRecipients::add);
            mappedValue.setSecuFormRecipients(secuFormRecipients);

            mappedValues.add(mappedValue);
        });

        ((CustomFieldSelection) targetCustomfield).setSelectValues(mappedValues);
    }

    private CustomFieldRESTWrapper toRestCustomField(ISecuFormCustomField customfield) {
        // Every field this controller returns is passed through
        // SecuFormRecipientIdentities.minimize before being wrapped.
        SecuFormCustomFieldREST customFieldREST = getAssembler().map(customfield, SecuFormCustomFieldREST.class);
        CustomFieldRESTWrapper wrapperRESTBody = new CustomFieldRESTWrapper();

        wrapperRESTBody.setCustomField(SecuFormRecipientIdentities.minimize(customFieldREST));
        return wrapperRESTBody;
    }

    /**
     * Validates recipients if they are e2e enabled , if check is enabled for given SecuForm
     */
    private void validateRecipientE2EEnabled(String secuFormId, SecuFormCustomField targetCustomfield) throws E2EDisabledException {
        // Only recipient fields are checked, and only when the form's security level is 20 or
        // more; below that any recipient is accepted.
        if (!(targetCustomfield instanceof CustomFieldRecipients)) return;
        if (((SecuForm) secuFormManager.getSecuFormByUuid(secuFormId)).getSecurityLevel() < 20) return;

        // Collects the names of every recipient, across all select values, that ISecuFormManager
        // reports as not E2E enabled.
        List<String> disabledRecipientNames = ((CustomFieldRecipients) targetCustomfield).getSelectValues()
                .stream()
                .map(ISecuFormSelectValue::getSecuFormRecipients)
                .flatMap(Collection::stream)
                .filter(recipient -> !secuFormManager.isRecipientE2eEnabled(recipient))
                .map(ISecuFormRecipient::getName)
                .toList();

        if (!disabledRecipientNames.isEmpty()) {
            // All failing names go into one exception, joined with " ,"; names A and B give "A
            // ,B".
            String identifiers = String.join(" ,", disabledRecipientNames);
            throw new E2EDisabledException("Recipient of given identifier is not e2eEnabled.", identifiers);
        }
    }
}
