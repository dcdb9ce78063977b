/*
 * Keeps static files (SecuForm backgrounds and disclaimer images) in the database. An uploaded
 * image is accepted only as PNG, JPEG, GIF or SVG, no larger than its column holds, and an SVG
 * only without active content (scripts, event handlers, javascript: links, embedded HTML).
 */
package com.dravanix.server.manager.file;

import com.dravanix.model.IStaticFile;
import com.dravanix.server.model.StaticFile;
import com.dravanix.server.persistence.misc.IStaticFileRepository;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * readImage only builds an unsaved entity; nothing is stored until save is called with it.
 */
@Component("staticFileManager")
@RequiredArgsConstructor
public class StaticFileManagerImpl implements IStaticFileManager {

    /**
     * The size of the content column.
     */
    static final long MAX_SIZE = 16_777_215L;

    private static final String SVG = "image/svg+xml";
    /**
     * Compared exactly after lower-casing, so a type carrying parameters such as "image/png;
     * charset=x" is not in the set.
     */
    private static final Set<String> IMAGE_TYPES = Set.of("image/png", "image/jpeg", "image/gif", SVG);
    /**
     * Matches an opening tag of these elements even with a namespace prefix ("<svg:script", "<
     * SCRIPT"), any whitespace-led on... attribute such as " onload =", and "javascript :" with
     * optional spaces.
     */
    private static final Pattern ACTIVE_SVG_CONTENT = Pattern.compile(
            "<\\s*(?:[^\\s<>/:]+:)?(script|foreignObject|iframe|embed|object)\\b|\\son\\w+\\s*=|javascript\\s*:", Pattern.CASE_INSENSITIVE);
    /**
     * In UTF-16LE "<" is the bytes 3C 00. Decoded as UTF-8 those would put a NUL between
     * characters and hide a match, so each encoding is tried.
     */
    private static final List<Charset> SVG_CHARSETS = List.of(StandardCharsets.UTF_8, StandardCharsets.UTF_16LE, StandardCharsets.UTF_16BE);

    private final IStaticFileRepository staticFileRepository;

    @Override
    public IStaticFile getStaticFileByName(String name) {
        return staticFileRepository.findFirstByNameOrderByIdDesc(name);
    }

    @Override
    public IStaticFile readImage(MultipartFile multipartFile) throws IOException {
        // Checked against the reported size before getBytes reads the content. A file of exactly
        // MAX_SIZE bytes passes.
        if (multipartFile.getSize() > MAX_SIZE) {
            throw new StaticFileValidationException(StaticFileValidationException.Reason.FILE_TOO_LARGE,
                    "Image is larger than " + MAX_SIZE + " bytes");
        }
        // A missing content type becomes "", which is not in the set and is rejected with ''.
        String mimeType = multipartFile.getContentType() == null ? "" : multipartFile.getContentType().toLowerCase(Locale.ROOT);
        if (!IMAGE_TYPES.contains(mimeType)) {
            throw new StaticFileValidationException(StaticFileValidationException.Reason.INVALID_IMAGE_TYPE,
                    "Images of type '" + mimeType + "' are not accepted");
        }
        byte[] content = multipartFile.getBytes();
        // Only content declared as SVG is scanned.
        if (SVG.equals(mimeType) && hasActiveSvgContent(content)) {
            throw new SvgValidationException("SVG image contains active content");
        }
        StaticFile image = new StaticFile();
        // The entity's size comes from the bytes actually read, not from the reported size.
        image.setName(multipartFile.getOriginalFilename());
        image.setMimeType(mimeType);
        image.setSize(content.length);
        image.setContent(content);
        return image;
    }

    private static boolean hasActiveSvgContent(byte[] content) {
        for (Charset charset : SVG_CHARSETS) {
            // Stops at the first charset whose decoding matches.
            if (ACTIVE_SVG_CONTENT.matcher(new String(content, charset)).find()) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Transactional
    public IStaticFile save(IStaticFile staticFile) {
        // Only the StaticFile implementation can be saved; any other IStaticFile fails the cast.
        return staticFileRepository.save((StaticFile) staticFile);
    }

    /**
     * A copy of the newest file with that name, under the same name; null when there is none.
     */
    @Override
    @Transactional
    public IStaticFile copyFile(String newFileName) {
        // The highest id is the newest. The saved copy gets a new row and so becomes the newest
        // under this name.
        StaticFile source = staticFileRepository.findFirstByNameOrderByIdDesc(newFileName);
        if (source == null) {
            return null;
        }
        StaticFile copy = new StaticFile();
        copy.setName(newFileName);
        copy.setMimeType(source.getMimeType());
        copy.setSize(source.getSize());
        copy.setContent(source.getContent());
        return staticFileRepository.save(copy);
    }
}
