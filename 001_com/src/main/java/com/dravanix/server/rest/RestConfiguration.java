/*
 * Declares Spring beans for the REST upload folder and for the Dozer mapper configured from
 * dto-mappings.xml. With proxyBeanMethods = false, calls between bean methods are not intercepted,
 * so each dependency arrives as a method parameter rather than through another bean method.
 */
package com.dravanix.server.rest;

import com.dravanix.server.dto.dozer.CustomE2eRecipientConverter;
import com.dravanix.server.dto.dozer.HibernateLookupBeanFactory;
import com.github.dozermapper.core.CustomConverter;
import com.github.dozermapper.core.events.EventListener;
import com.github.dozermapper.spring.DozerBeanMapperFactoryBean;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.Resource;

/**
 * Beans for the REST upload storage location and the Dozer DTO mapping.
 */
@Configuration(proxyBeanMethods = false)
public class RestConfiguration {

  @Bean("restUploadHome")
  public Path restUploadHome(@Value("${dravanix.home}") String dravanixHome) {
    // Plain string concatenation, so dravanix.home set to /srv/dravanix gives
    // /srv/dravanix/temp-segment-storage; the folder is not created here.
    return Path.of(dravanixHome + "/temp-segment-storage");
  }

  @Bean(name = "customE2eRecipientConverter")
  @Lazy
  public CustomConverter customE2eRecipientConverter(@Lazy CustomE2eRecipientConverter target) {
    return target;
  }

  /**
   * The factory bean builds the mapper from every EventListener bean, the mapping resources, the
   * converter under id customE2eRecipientConverter and the lookup factory under name
   * hibernateLookupBeanFactory; mapping definitions refer to those keys, so they must stay stable.
   */
  @Bean
  @Lazy
  public DozerBeanMapperFactoryBean dtoAssembler(final List<EventListener> eventListeners,
                                                 HibernateLookupBeanFactory hibernateLookupBeanFactory,
                                                 @Qualifier("customE2eRecipientConverter") CustomConverter customE2eRecipientConverter,
                                                 @Value("classpath:/dto-mappings.xml") final Resource[] mappingFiles) throws IOException {
    DozerBeanMapperFactoryBean dozerBeanMapperFactoryBean = new DozerBeanMapperFactoryBean();
    dozerBeanMapperFactoryBean.setMappingFiles(mappingFiles);
    dozerBeanMapperFactoryBean.setEventListeners(eventListeners);
    dozerBeanMapperFactoryBean.setCustomConvertersWithId(Map.of("customE2eRecipientConverter", customE2eRecipientConverter));
    dozerBeanMapperFactoryBean.setFactories(Map.of("hibernateLookupBeanFactory", hibernateLookupBeanFactory));
    return dozerBeanMapperFactoryBean;
  }
}
