/*
 * Puts a changed configuration value into a bean: it converts the value to the type of the
 * bean's field or setter parameter and writes the field or calls the setter. A value that cannot
 * be converted leaves the bean as it is.
 */
package com.dravanix.config.reconfigure;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import lombok.extern.log4j.Log4j2;

import org.springframework.core.MethodParameter;
import org.springframework.core.convert.ConversionException;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.util.ReflectionUtils;

@Log4j2
public class DefaultBeanReconfigurer {

    private final ConversionService conversionService = DefaultConversionService.getSharedInstance();

    /**
     * @param target a field or a one-argument method of the bean
     */
    public void reconfigure(Object bean, Object target, Object value) {
        try {
            if (target instanceof Field field) {
                Object converted = convert(value, new TypeDescriptor(field));
                if (converted != null || !field.getType().isPrimitive()) {
                    ReflectionUtils.makeAccessible(field);
                    ReflectionUtils.setField(field, bean, converted);
                }
            } else if (target instanceof Method method) {
                Object converted = convert(value, new TypeDescriptor(new MethodParameter(method, 0)));
                if (converted != null || !method.getParameterTypes()[0].isPrimitive()) {
                    ReflectionUtils.makeAccessible(method);
                    ReflectionUtils.invokeMethod(method, bean, converted);
                }
            }
        } catch (ConversionException e) {
            log.warn("Cannot reconfigure {} of {}: the new value does not fit", target, bean.getClass().getSimpleName());
        }
    }

    private Object convert(Object value, TypeDescriptor targetType) {
        return conversionService.convert(value, TypeDescriptor.forObject(value), targetType);
    }
}
