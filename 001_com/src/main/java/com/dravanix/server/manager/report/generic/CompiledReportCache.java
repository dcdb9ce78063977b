/*
 * Compiled report layouts, one per locale and pagination mode; a layout is built and compiled on
 * first use only.
 */
package com.dravanix.server.manager.report.generic;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;

public class CompiledReportCache {

    @FunctionalInterface
    public interface DesignSupplier {
        JasperDesign get() throws JRException;
    }

    /**
     * Record equality makes the same locale and pagination mode hit one entry.
     */
    private record Key(Locale locale, boolean ignorePagination) {
    }

    private final Map<Key, JasperReport> reports = new ConcurrentHashMap<>();

    public JasperReport getOrCompile(Locale locale, boolean ignorePagination, DesignSupplier designSupplier) throws JRException {
        Key key = new Key(locale, ignorePagination);
        JasperReport report = reports.get(key);
        // Two threads that miss together may both compile; putIfAbsent keeps the first result, and
        // the other thread returns that one and discards its own. A failed compile stores nothing,
        // so the next call tries again.
        if (report == null) {
            // The design is built only on a miss.
            report = JasperCompileManager.compileReport(designSupplier.get());
            JasperReport raced = reports.putIfAbsent(key, report);
            if (raced != null) {
                report = raced;
            }
        }
        return report;
    }
}
