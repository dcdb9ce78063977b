/*
 * Builds JasperReports expression texts for fields and parameters, refusing names that are not plain
 * identifiers, so no expression code can be smuggled in through a name.
 */
package com.dravanix.server.manager.report.generic;

import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class JasperExpressions {

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern FIELD_PATH = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

    public static String identifier(String name) {
        if (name == null || !IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException("Not a valid report identifier: " + name);
        }
        return name;
    }

    public static String fieldPath(String name) {
        if (name == null || !FIELD_PATH.matcher(name).matches()) {
            throw new IllegalArgumentException("Not a valid report field: " + name);
        }
        return name;
    }

    public static String field(String name) {
        return "$F{" + fieldPath(name) + "}";
    }

    public static String parameter(String name) {
        return "$P{" + identifier(name) + "}";
    }
}
