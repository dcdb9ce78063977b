/*
 * Serves a server log file to the web UI in one of two modes chosen by the caller. In view mode it
 * reads the last lines of the file, with the count taken from config, strips ANSI colour codes and
 * returns a model holding the text and the file name. In download mode it streams the whole file
 * as a single-entry zip attachment and returns no model, since the response is already written.
 * Read errors become a readable message in view mode and an HTTP 500 in download mode while the
 * response is still uncommitted.
 */
package com.dravanix.webui.controller;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.util.FileUtil;
import com.dravanix.util.StringUtil;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpStatus;

/**
 * Subclasses pass in the config service and choose which log they show through logName.
 */
@Log4j2
public abstract class AbstractLogViewController {
    private static final String ZIPPED_FILE_SUFFIX = ".zip";

	private final LoadConfigService loadConfigService;

    protected AbstractLogViewController(LoadConfigService loadConfigService) {
        this.loadConfigService = loadConfigService;
    }

    /**
     * Read on every call, so a changed tail size applies to the next request without a restart.
     */
    protected int getTailLimit() {
        return loadConfigService.loadValueIntPrimitive("config.log.logsetting.tailsize");
    }

    protected abstract String logName();

    /**
     * Example: for /var/log/app.log the attachment is named app.log.zip and holds one entry named
     * app.log.
     */
    protected void downloadLogfile(HttpServletResponse response, Path logfile) throws IOException {
        if (logfile == null || logfile.getFileName() == null) {
            log.error("Can not download logfile, because it is not defined.");
            response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Can not download non existing logfile. See error log for details.");
            return;
        }

        var zipFilename = getFilename(logfile) + ZIPPED_FILE_SUFFIX;

        // The file is opened before any header is set, so a missing or unreadable file throws
        // while the response is still uncommitted and the caller can still send an error status.
        try (var inputStream = Files.newInputStream(logfile)) {
            response.setContentType("application/zip");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + zipFilename + "\"");

            // The entry name is the bare file name, so the archive never exposes the directory
            // path of the log.
            zipEntry(getFilename(logfile), inputStream,  response.getOutputStream());
        }
    }

    protected Map<String, Object> handleRequestInternal(HttpServletResponse response, Path logfile, boolean doDownload) throws IOException {
        Map<String, Object> model = null;

        // The returned model stays null on this branch, because the zip has already been written
        // straight to the response.
        if (doDownload) {
            try {
                downloadLogfile(response, logfile);
            } catch (IOException e) {
                log.error("Error during downloading of logfile: {}", logfile, e);

                // Once the response is committed, no error can be sent anymore.
                if (response.isCommitted()) {
                    throw e;
                } else {
                    response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Can not download non logfile. See error log for details.");
                }
            }

        } else {
            List<String> logLines;
            try {
                // A null logfile is passed through unchecked here; only an IOException is turned
                // into a message, any other failure propagates.
                logLines = FileUtil.tailFile(logfile, getTailLimit());
            } catch (IOException e) {
                log.error("Can not read {}", logfile, e);

                // On a read failure the view still renders, showing one line with the path, the
                // message and the cause in place of the log.
                logLines = new LinkedList<>();
                logLines.add("Can not read logfile " + logfile + ". Cause: " + e.getMessage() + "\n" + e.getCause());
            }

            // Lines are joined with newline before colour codes are replaced, so the view receives
            // one string.
            String logData = StringUtil.replaceAnsiColor(String.join("\n", logLines));

            model = new HashMap<>();
            model.put("log", logData);

            // Without a usable file name the model shows "not defined." instead of the fallback
            // from getFilename.
            String logName =  (logfile != null && logfile.getFileName() != null) ? getFilename(logfile) : "not defined.";
            model.put("logName", logName);

        }

        return model;
    }

    /**
     * Closing the zip stream also closes the passed output stream, here the response body, so
     * nothing can be written after this call.
     */
    protected void zipEntry(String entryName, InputStream inputStream, OutputStream outputStream) throws IOException {
        try (var zipFileOutputStream = new ZipArchiveOutputStream(outputStream)) {
            zipFileOutputStream.putArchiveEntry(new ZipArchiveEntry(entryName));
            IOUtils.copy(inputStream, zipFileOutputStream);
            zipFileOutputStream.closeArchiveEntry();
            // finish writes the zip's central directory; without it the archive would not open.
            zipFileOutputStream.finish();
        }
    }

    /**
     * A null path or a path with no file name segment throws NullPointerException, which is turned
     * into the text "not available".
     */
    protected String getFilename(Path file) {
        try {
            return file.getFileName().toString();
        } catch (NullPointerException e) {
            return "not available";
        }
    }

}
