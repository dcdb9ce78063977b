/*
 * Stand-in for com.jlpka.langidentify's Language, which is not served: the languages the server
 * asks the detector about, each with its ISO 639-1 code, and UNKNOWN for a text that none of them
 * fits.
 */
package com.jlpka.langidentify;

public enum Language {
    ENGLISH("en"),
    FRENCH("fr"),
    GERMAN("de"),
    POLISH("pl"),
    SPANISH("es"),
    CZECH("cs"),
    CROATIAN("hr"),
    UNKNOWN("und");

    private final String isoCode;

    Language(String isoCode) {
        this.isoCode = isoCode;
    }

    public String isoCode() {
        return isoCode;
    }
}
