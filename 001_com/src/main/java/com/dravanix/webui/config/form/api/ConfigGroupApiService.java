/*
 * Exposes the system settings over REST: list the editable groups, read one group as field DTOs,
 * and save JSON values or an uploaded file into a group. Both save endpoints turn their input into
 * a map from property key to Serializable and share one private pipeline. That pipeline reloads
 * the group form, rejects keys that do not fit the group, then filters and validates through
 * ConfigFormService. configFormService.save runs only after every check has passed. Errors come
 * back as a map from property key to translated message.
 */
package com.dravanix.webui.config.form.api;

import com.dravanix.config.model.IPropertyDefinition;
import com.dravanix.config.model.IPropertyGroupDefinition;
import com.dravanix.config.type.FileConfigType;
import com.dravanix.server.rest.ApiService;
import com.dravanix.webui.config.form.ConfigForm;
import com.dravanix.webui.config.form.ConfigFormService;
import com.dravanix.webui.config.form.ConfigWidget;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.FieldError;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Reads and changes the global config properties.
 *
 * <p>{@code ConfigFormService} does the loading, filtering, validation and saving, so the API sees the same
 * fields and rules as the current user's config form.</p>
 */
@RestController
@RequestMapping("/api/2/admin/config/groups")
@Tag(name = "System Settings", description = "Read and change the global config properties")
public class ConfigGroupApiService extends ApiService {

    /**
     * Message code for values this class rejects itself. message() falls back to the code text
     * when no translation exists.
     */
    private static final String CONFIG_VALUE_INVALID = "config.value.invalid";

    private final ConfigFormService configFormService;
    private final ConfigGroupDtoAssembler assembler;
    private final MessageSource messageSource;

    public ConfigGroupApiService(ConfigFormService configFormService,
                                 ConfigGroupDtoAssembler assembler,
                                 MessageSource messageSource) {
        this.configFormService = configFormService;
        this.assembler = assembler;
        this.messageSource = messageSource;
    }

    @Operation(summary = "List config groups",
            description = "The groups the current user may edit, sorted by translated name.")
    @ApiResponse(responseCode = "200", description = "Groups listed")
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_ADMIN', 'ROLE_ROOT')")
    public List<ConfigGroupSummaryDto> listGroups(Locale locale) {
        // Only the groups that findEditableGroups returns are listed, each reduced to name, label
        // and hint, in the order the service returns them.
        return configFormService.findEditableGroups(locale).stream()
                .map(groupDef -> assembler.toSummary(groupDef, locale))
                .toList();
    }

    @Operation(summary = "Get a config group",
            description = "The fields of the group the current user may see, with their current values. "
                    + "Passwords, secure properties and files only report whether a value is stored.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Group returned"),
            @ApiResponse(responseCode = "404", description = "The group does not exist or the current user may not edit it",
                    content = @Content)
    })
    @GetMapping(path = "/{group}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_ADMIN', 'ROLE_ROOT', 'ROLE_USER_ADMIN')")
    public ResponseEntity<ConfigGroupDto> getGroup(@PathVariable String group, Locale locale) {
        // An empty Optional from loadGroupForm becomes a 404 with no body.
        return configFormService.loadGroupForm(group)
                .map(form -> ResponseEntity.ok(assembler.toDto(form, locale)))
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    @Operation(summary = "Save a config group",
            description = "Validates and saves the given values. Nothing is saved if any value is rejected. "
                    + "Read-only and hidden properties are ignored.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Values saved",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                            schema = @Schema(implementation = ConfigSaveResultDto.class))),
            @ApiResponse(responseCode = "400", description = "Values rejected; nothing was saved",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                            schema = @Schema(implementation = ConfigValidationErrorDto.class))),
            @ApiResponse(responseCode = "404", description = "The group does not exist or the current user may not edit it",
                    content = @Content)
    })
    @PutMapping(path = "/{group}", consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_ADMIN', 'ROLE_ROOT', 'ROLE_USER_ADMIN')")
    public ResponseEntity<Object> saveGroup(@PathVariable String group,
                                            @RequestBody ConfigSaveRequestDto request,
                                            Locale locale, HttpServletRequest httpRequest) {
        // Insertion order is kept, so keys rejected in save are reported in the order the client
        // sent them.
        var values = new LinkedHashMap<String, Serializable>();
        // A request without a values map submits an empty map. That map passes every check and
        // still reaches configFormService.save.
        Optional.ofNullable(request.values()).orElse(Map.of())
                .forEach((key, value) -> values.put(key, ConfigFormValues.fromJson(value)));
        return save(group, values, locale, httpRequest);
    }

    @Operation(summary = "Upload a file property",
            description = "Replaces the stored file of a property of type file.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "File saved",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                            schema = @Schema(implementation = ConfigSaveResultDto.class))),
            @ApiResponse(responseCode = "400", description = "File rejected; nothing was saved",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                            schema = @Schema(implementation = ConfigValidationErrorDto.class))),
            @ApiResponse(responseCode = "404", description = "The group does not exist or the current user may not edit it",
                    content = @Content)
    })
    @PostMapping(path = "/{group}/files/{key}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_ADMIN', 'ROLE_ROOT', 'ROLE_USER_ADMIN')")
    public ResponseEntity<Object> uploadFile(@PathVariable String group, @PathVariable String key,
                                             @RequestPart("file") MultipartFile file,
                                             Locale locale, HttpServletRequest httpRequest) throws IOException {
        // An empty upload is refused before the group is loaded. It then gives 400 under the
        // property key even when the group does not exist.
        if (file.isEmpty()) {
            return badRequest(Map.of(key, message(CONFIG_VALUE_INVALID, locale)));
        }
        var values = new HashMap<String, Serializable>();
        // The converted content goes through the same checks as JSON values. isAcceptedFor accepts
        // a FileContent value only for a property whose type is FileConfigType.
        values.put(key, configFormService.toFileContent(key, file));
        return save(group, values, locale, httpRequest);
    }

    private ResponseEntity<Object> save(String groupName, Map<String, Serializable> submitted, Locale locale,
                                        HttpServletRequest httpRequest) {
        // The form is loaded again on every save, so saving uses the same group definition and the
        // same 404 rule as getGroup.
        Optional<ConfigForm> form = configFormService.loadGroupForm(groupName);
        if (form.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        IPropertyGroupDefinition groupDef = form.get().getGroupDef();

        // Unknown, non-global and ill-typed values are rejected before anything is validated or saved.
        List<String> misfit = submitted.entrySet().stream()
                .filter(entry -> !isAcceptedFor(groupDef, entry.getKey(), entry.getValue()))
                .map(Map.Entry::getKey)
                .toList();
        // Any misfit stops the request before validation. Every offending key is listed, each with
        // the same generic message; for example, two unknown keys both appear in the 400 body.
        if (!misfit.isEmpty()) {
            var fieldErrors = new LinkedHashMap<String, String>();
            misfit.forEach(key -> fieldErrors.put(key, message(CONFIG_VALUE_INVALID, locale)));
            return badRequest(fieldErrors);
        }

        // Validation and saving both work on the filtered map, never on the raw submission.
        Map<String, Serializable> values = configFormService.filterSubmittedValues(submitted, groupDef);
        // A fresh binding result per request collects whatever validate reports. Any error in it
        // blocks the save.
        MapBindingResult errors = new MapBindingResult(new HashMap<>(), "configForm");
        configFormService.validate(values, groupName, errors);
        if (errors.hasErrors()) {
            return badRequest(fieldErrorsOf(errors.getAllErrors(), locale));
        }

        // save's boolean result tells whether a restart is needed and goes unchanged into the 200
        // body.
        boolean restartRequired = configFormService.save(values, groupName, httpRequest);
        return ResponseEntity.ok(new ConfigSaveResultDto(restartRequired));
    }

    /**
     * A value fits only when all four hold: its key names a property of this group, that property
     * has global scope, the value is a FileContent exactly when the type is FileConfigType, and a
     * String array is sent only to a MULTI_SELECT widget. Example: ["a"] for a TEXT property is
     * rejected, while "a" for a MULTI_SELECT property passes here. widgetOf may log a warning
     * while deciding.
     */
    private boolean isAcceptedFor(IPropertyGroupDefinition group, String key, Serializable value) {
        IPropertyDefinition definition = group.getPropertyDefinitionsAsMap().get(key);
        return definition != null
                && "global".equals(definition.getScope())
                && ((value instanceof FileConfigType.FileContent) == (definition.getConfigType() instanceof FileConfigType))
                && !(value instanceof String[] && assembler.widgetOf(definition) != ConfigWidget.MULTI_SELECT);
    }

    private String message(String code, Locale locale) {
        // The code itself is the default, so a missing translation yields the code text instead of
        // an exception.
        return messageSource.getMessage(code, null, code, locale);
    }

    private static ResponseEntity<Object> badRequest(Map<String, String> fieldErrors) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ConfigValidationErrorDto(fieldErrors));
    }

    /**
     * Errors that are not field errors are filed under the empty key. Field errors are filed under
     * their property name, unwrapped by propertyNameOf.
     */
    private Map<String, String> fieldErrorsOf(List<ObjectError> errors, Locale locale) {
        var fieldErrors = new LinkedHashMap<String, String>();
        for (ObjectError error : errors) {
            String field = error instanceof FieldError fieldError
                    ? ConfigFormValues.propertyNameOf(fieldError.getField())
                    : "";
            String code = error.getCode();
            // Without a code, the default message is used, or the generic invalid text if that is
            // empty. With a code, the message is resolved with the error's arguments, falling back
            // first to the default message and then to the code itself.
            String message = code == null
                    ? StringUtils.defaultIfEmpty(error.getDefaultMessage(), message(CONFIG_VALUE_INVALID, locale))
                    : messageSource.getMessage(code, error.getArguments(),
                            StringUtils.defaultIfEmpty(error.getDefaultMessage(), code), locale);
            // putIfAbsent keeps the first error per key, so a value that fails two rules reports
            // only the earlier one.
            fieldErrors.putIfAbsent(field, message);
        }
        return fieldErrors;
    }
}
