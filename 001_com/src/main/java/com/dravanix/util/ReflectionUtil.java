/*
 * Reads the value of a public static field named by text, so views can use Java constants by name
 * instead of repeating their values. The name is the fully qualified class name, a dot, and the
 * field name.
 */
package com.dravanix.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * Returns the value of the public static field named like
     * "com.dravanix.webui.util.WebuiTools.BROWSER_NAME_CHROME": everything before the last dot is
     * the class, the rest is the field. A nested class may be written with '.' or '$'
     * ("a.b.Outer.Inner.FIELD"). Inherited public static fields are found too.
     *
     * @throws IllegalArgumentException if the name has no class part, or the class or a public
     *                                  static field of that name does not exist
     */
    public static Object getStaticFieldValue(String fieldName) {
        Assert.notNullOrEmpty(fieldName, "Static field name may not be empty");
        int separator = fieldName.lastIndexOf('.');
        if (separator <= 0 || separator == fieldName.length() - 1) {
            throw new IllegalArgumentException("Not a qualified static field name: '" + fieldName + "'");
        }
        String className = fieldName.substring(0, separator);
        String name = fieldName.substring(separator + 1);
        try {
            // ClassUtils also resolves "Outer.Inner" to the nested class Outer$Inner.
            Class<?> type = ClassUtils.getClass(className);
            // Without forced access only public fields are found, also in superclasses and
            // interfaces.
            Field field = FieldUtils.getField(type, name);
            if (field == null || !Modifier.isStatic(field.getModifiers())) {
                throw new IllegalArgumentException("No public static field '" + fieldName + "'");
            }
            return field.get(null);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No class '" + className + "' for static field '" + fieldName + "'", e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Static field '" + fieldName + "' is not accessible", e);
        }
    }
}
