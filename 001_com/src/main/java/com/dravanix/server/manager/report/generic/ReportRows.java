/*
 * Reads a report cell from a row object (a map, a record or a bean with getters) and converts epoch
 * milliseconds to a Date where the column is a date column (0 or less reads as no date).
 */
package com.dravanix.server.manager.report.generic;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ReportRows {

    public static Object value(Object row, JRField field) throws JRException {
        Object value = raw(row, field.getName());
        if (value instanceof Number number && Date.class.equals(field.getValueClass())) {
            return number.longValue() > 0 ? new Date(number.longValue()) : null;
        }
        if (value != null && String.class.equals(field.getValueClass()) && !(value instanceof String)) {
            return String.valueOf(value);
        }
        return value;
    }

    private static Object raw(Object row, String name) throws JRException {
        if (row instanceof Map<?, ?> map) {
            return map.get(name);
        }
        String capitalized = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String candidate : new String[] {name, "get" + capitalized, "is" + capitalized}) {
            try {
                Method method = row.getClass().getMethod(candidate);
                return method.invoke(row);
            } catch (NoSuchMethodException e) {
                // try the next accessor form
            } catch (ReflectiveOperationException e) {
                throw new JRException("Cannot read report field " + name, e);
            }
        }
        throw new JRException("Unknown report field " + name);
    }
}
