/*
 * Looks at the server's own beans before they are initialised for fields and setters injected
 * with a single setting, @Value("${key}") or @Value("${key:default}"), and registers them with the
 * reconfigure listener, so a saved value of that key reaches the running bean. Final and static
 * fields are left out.
 */
package com.dravanix.config.reconfigure;

import java.lang.reflect.Modifier;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public class BeanReconfigurerPostProcessor implements BeanPostProcessor {

    /**
     * A whole expression that is one placeholder, with an optional default: group 1 is the key.
     */
    private static final Pattern SINGLE_PLACEHOLDER = Pattern.compile("\\$\\{([^:}$]+)(?::[^}]*)?}");

    private static final String OWN_PACKAGE_PREFIX = "com.dravanix.";

    private final BeanReconfigurerConfigListener beanReconfigurerConfigListener;

    public BeanReconfigurerPostProcessor(BeanReconfigurerConfigListener beanReconfigurerConfigListener) {
        this.beanReconfigurerConfigListener = beanReconfigurerConfigListener;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) {
        Class<?> beanClass = ClassUtils.getUserClass(bean);
        if (!beanClass.getName().startsWith(OWN_PACKAGE_PREFIX)) {
            return bean;
        }
        ReflectionUtils.doWithFields(beanClass, field -> register(field.getAnnotation(Value.class), bean, field),
                field -> field.isAnnotationPresent(Value.class)
                        && !Modifier.isFinal(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()));
        ReflectionUtils.doWithMethods(beanClass, method -> register(method.getAnnotation(Value.class), bean, method),
                method -> method.isAnnotationPresent(Value.class) && method.getParameterCount() == 1
                        && !Modifier.isStatic(method.getModifiers()));
        return bean;
    }

    private void register(Value value, Object bean, Object member) {
        var matcher = SINGLE_PLACEHOLDER.matcher(value.value().trim());
        if (matcher.matches()) {
            beanReconfigurerConfigListener.register(matcher.group(1).trim(), bean, member);
        }
    }
}
