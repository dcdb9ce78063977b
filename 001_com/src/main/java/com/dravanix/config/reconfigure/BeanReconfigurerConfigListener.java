/*
 * Remembers which bean members take which configuration key through @Value("${key}") and, when
 * a value of such a key is saved, has the bean reconfigurer write the new value into them. The
 * post-processor registers the members while the beans are created.
 */
package com.dravanix.config.reconfigure;

import com.dravanix.config.listener.AbstractConfigListenerAdapter;
import com.dravanix.config.model.IPropertyChange;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class BeanReconfigurerConfigListener extends AbstractConfigListenerAdapter {

    private final DefaultBeanReconfigurer beanReconfigurer;

    private final Map<String, List<Target>> targetsByKey = new ConcurrentHashMap<>();

    public BeanReconfigurerConfigListener(DefaultBeanReconfigurer beanReconfigurer) {
        this.beanReconfigurer = beanReconfigurer;
    }

    /**
     * @param member a field or a one-argument method of the bean that takes the key's value
     */
    public void register(String key, Object bean, Object member) {
        targetsByKey.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(new Target(bean, member));
    }

    @Override
    public void afterSaveValues(Collection<IPropertyChange> propertyChanges) {
        for (var change : propertyChanges) {
            String key = change.getPropertyDefinition().getName();
            for (var target : targetsByKey.getOrDefault(key, List.of())) {
                log.info("Reconfiguring {} of {} after {} changed", target.member(), target.bean().getClass().getSimpleName(), key);
                beanReconfigurer.reconfigure(target.bean(), target.member(), change.getNewValue());
            }
        }
    }

    private record Target(Object bean, Object member) {
    }
}
