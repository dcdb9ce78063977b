/*
 * Handles upload and removal of a secuform's background image and disclaimer images. An upload
 * first has the static file manager read the multipart file, then the secuform manager attaches
 * it. The answer is a sealed response holding either the HTML-escaped stored file name or a
 * localized validation error. StaticFileValidationException becomes a 400 whose text comes from
 * the MessageSource in the request's locale, while other failures propagate. A delete returns the
 * removed name, HTML-escaped, as confirmation.
 */
package com.dravanix.server.rest.service;

import com.dravanix.server.manager.file.IStaticFileManager;
import com.dravanix.server.manager.file.StaticFileValidationException;
import com.dravanix.server.manager.secuform.ISecuFormManager;
import com.dravanix.server.model.SecuForm;
import com.dravanix.server.model.StaticFile;
import com.dravanix.util.ValidationUtil;

import java.io.IOException;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FilenameUtils;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.HtmlUtils;

@RestController
@RequiredArgsConstructor
@RequestMapping(value = "/api/2/secuform/{secuformId}/staticfile")
@PreAuthorize("hasAnyAuthority('ROLE_SECUFORMS', 'ROLE_ADMIN')")
public class SecuFormStaticFileApiService {


    /**
     * Message keys chosen in localizedError, one per StaticFileValidationException reason.
     */
    private static final String SVG_DANGEROUS_MESSAGE_KEY = "staticfile.upload.svg.dangerous";
    private static final String FILE_TOO_LARGE_MESSAGE_KEY = "staticfile.upload.too.large";
    private static final String INVALID_IMAGE_TYPE_MESSAGE_KEY = "staticfile.upload.invalid.type";

    private final IStaticFileManager staticFileManager;
    private final ISecuFormManager secuFormManager;
    private final MessageSource messageSource;


    @PostMapping("/background")
    public ResponseEntity<StaticFileResponse> addBackgroundImage(@PathVariable String secuformId, @RequestParam MultipartFile file) throws IOException {
        try {
            // readImage runs first, so a rejected file never reaches replaceBackgroundImage and
            // the form's background is not touched.
            return ResponseEntity.ok(StaticFileResponse.success(HtmlUtils.htmlEscape(
                    secuFormManager.replaceBackgroundImage(secuformId, staticFileManager.readImage(file)).getName())));
        } catch (StaticFileValidationException e) {
            return validationError(e);
        }
    }

    @DeleteMapping("/background")
    public String deleteFile(@PathVariable String secuformId) {
        // load secuform
        SecuForm secuFormByUuid = (SecuForm) secuFormManager.getSecuFormByUuid(secuformId);

        // get current background file of secuform
        StaticFile backgroundStaticFile = secuFormByUuid.getBackgroundFile();
        // With no background set, Assert.notNull throws IllegalArgumentException before anything
        // is changed.
        Assert.notNull(backgroundStaticFile, "Background image for Secuform [ " + secuformId + "] not found!");

        // delete background file from secuform
        secuFormByUuid.setBackgroundFile(null);
        // Passes the cleared form to the manager. The name returned below comes from the reference
        // read before clearing.
        secuFormManager.updateSecuForm(secuFormByUuid);

        // return name of background file as confirmation
        return HtmlUtils.htmlEscape(backgroundStaticFile.getName());
    }

    @PostMapping("/disclaimer")
    public ResponseEntity<StaticFileResponse> addDisclaimerImage(@PathVariable String secuformId, @RequestParam MultipartFile file) throws IOException {
        try {
            return ResponseEntity.ok(StaticFileResponse.success(HtmlUtils.htmlEscape(
                    secuFormManager.addDisclaimerImage(secuformId, staticFileManager.readImage(file)).getName())));
        } catch (StaticFileValidationException e) {
            return validationError(e);
        }
    }

    @DeleteMapping("/disclaimer/{fileName}")
    public String deleteDisclaimerImage(@PathVariable String secuformId, @PathVariable String fileName) {
        // The secuform id must be a valid UUID, or Assert.isTrue throws IllegalArgumentException.
        // FilenameUtils.getName then drops any directory part, so "../x/logo.png" becomes
        // "logo.png" and the manager only receives a bare file name.
        Assert.isTrue(ValidationUtil.isValidUUID(secuformId), "UUID violation");
        String name = FilenameUtils.getName(fileName);
        return HtmlUtils.htmlEscape(secuFormManager.deleteDisclaimerImageFromSecuForm(secuformId, name));
    }

    private ResponseEntity<StaticFileResponse> validationError(StaticFileValidationException e) {
        return ResponseEntity.badRequest().body(StaticFileResponse.error(localizedError(e)));
    }

    /**
     * The switch expression has no default, so it must cover every reason constant, and a new
     * constant fails compilation until a key is added. A key missing from the message bundles
     * makes getMessage throw NoSuchMessageException.
     */
    private String localizedError(StaticFileValidationException e) {
        Locale locale = LocaleContextHolder.getLocale();
        String key = switch (e.getReason()) {
            case DANGEROUS_SVG -> SVG_DANGEROUS_MESSAGE_KEY;
            case FILE_TOO_LARGE -> FILE_TOO_LARGE_MESSAGE_KEY;
            case INVALID_IMAGE_TYPE -> INVALID_IMAGE_TYPE_MESSAGE_KEY;
        };
        return messageSource.getMessage(key, null, locale);
    }


    /**
     * Sealed, with the two records below as its only implementations, so a response body is always
     * either a file name or an error text.
     */
    sealed interface StaticFileResponse {
        static StaticFileResponse success(String fileName) { return new SuccessResponse(fileName); }
        static StaticFileResponse error(String error) { return new ErrorResponse(error); }
    }

    record SuccessResponse(String fileName) implements StaticFileResponse {}

    record ErrorResponse(String error) implements StaticFileResponse {}
}
