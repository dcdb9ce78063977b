/*
 * The formats a report can be produced in. PDF and CSV are downloads: each carries the value of the
 * "download" request parameter that asks for it, the content type and the file name suffix of the
 * response. HTML is rendered into the report page itself, so no download parameter selects it.
 */
package com.dravanix.server.manager.report.generic;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum ExportFormat {

    HTML(null, "text/html", ".html"),

    PDF("PDF-DOWNLOAD", "application/pdf", ".pdf"),

    /**
     * The CSV export is written as UTF-8, which the content type states.
     */
    CSV("CSV-DOWNLOAD", "text/csv; charset=UTF-8", ".csv");

    /**
     * Value of the "download" request parameter that selects this format; null for HTML.
     */
    private final String downloadParam;

    private final String contentType;

    /**
     * Appended to the download file name, dot included.
     */
    private final String fileSuffix;

    /**
     * The format whose download parameter equals the given value exactly (case-sensitive). Null,
     * an unknown value or any value for HTML gives an empty Optional.
     */
    public static Optional<ExportFormat> fromDownloadParam(String downloadParam) {
        if (downloadParam == null) {
            return Optional.empty();
        }
        return Arrays.stream(values())
                .filter(format -> Objects.equals(format.downloadParam, downloadParam))
                .findFirst();
    }
}
