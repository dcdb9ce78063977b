/*
 * String helpers shared across the server.
 */
package com.dravanix.util;

import com.dravanix.model.IUser;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public final class StringUtil {

    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern NOT_ALPHANUMERIC = Pattern.compile("[^A-Za-z0-9_]+");
    private static final Pattern ANSI_COLOR = Pattern.compile("\\e\\[[0-9;]*m");

    private StringUtil() {
    }

    /**
     * The UTF-8 bytes of the value in Base64; null gives null.
     */
    public static String toBase64(String value) {
        return value == null ? null : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reduces the value to ASCII letters, digits and '_': German umlauts and ß are spelled out
     * (ä to ae, ß to ss), other accents are dropped (é to e), and every other character is
     * removed. Case is kept, and '_' survives so a converted name with a counter suffix converts
     * to itself again. "Jörg Müller" gives "JoergMueller", "anna.lee@example.com" gives
     * "annaleeexamplecom"; null gives null, and a value with no convertible character gives "".
     */
    public static String convertToAlphaNumeric(String value) {
        if (value == null) {
            return null;
        }
        String spelledOut = Normalizer.normalize(value, Normalizer.Form.NFC)
                .replace("\u00c4", "Ae").replace("\u00d6", "Oe").replace("\u00dc", "Ue")
                .replace("\u00e4", "ae").replace("\u00f6", "oe").replace("\u00fc", "ue")
                .replace("\u1e9e", "SS").replace("\u00df", "ss");
        String unaccented = COMBINING_MARKS.matcher(Normalizer.normalize(spelledOut, Normalizer.Form.NFD)).replaceAll("");
        return NOT_ALPHANUMERIC.matcher(unaccented).replaceAll("");
    }

    /**
     * An e-mail address in the form accounts store it: trimmed and lowercased, so " Bob@Example.org"
     * gives "bob@example.org"; null gives null.
     */
    public static String normalizeEmailAddress(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Splits the value at each occurrence of the separator and trims the items, dropping empty
     * ones: "a, b,,c" with "," gives [a, b, c]; null gives an empty list.
     */
    public static List<String> convertStringToList(String value, String separator) {
        if (value == null) {
            return List.of();
        }
        return Arrays.stream(value.split(Pattern.quote(separator))).map(String::trim).filter(item -> !item.isEmpty()).toList();
    }

    /**
     * Joins the items with the separator, leaving out null ones: [a, b] with ";" gives "a;b"; null
     * or an empty list gives "".
     */
    public static String convertListToString(List<String> items, String separator) {
        if (items == null) {
            return "";
        }
        return String.join(separator, items.stream().filter(Objects::nonNull).toList());
    }

    /**
     * Names a user in log lines by uuid only, so no username or address reaches the log: a user
     * with uuid 1234 gives "[1234]", and null (no user) gives "[unknown]".
     */
    /**
     * Appends the value to the text with the separator between, or answers the value alone when
     * the text is empty.
     */
    public static String concatenateStrings(String text, String value, String separator) {
        return text == null || text.isEmpty() ? value : text + separator + value;
    }

    /**
     * Whether the value is not empty and holds only letters, digits and underscores.
     */
    public static boolean isAlphaNumeric(String value) {
        return value != null && !value.isEmpty() && !NOT_ALPHANUMERIC.matcher(value).find();
    }

    public static String createUserLogIdentifier(IUser user) {
        return "[" + (user == null ? "unknown" : user.getUuid()) + "]";
    }

    /**
     * Removes the ANSI colour codes a console log line may carry, so "ESC[31mERROR ESC[0m"
     * (ESC the escape character) gives "ERROR "; null gives null.
     */
    public static String replaceAnsiColor(String value) {
        return value == null ? null : ANSI_COLOR.matcher(value).replaceAll("");
    }
}
