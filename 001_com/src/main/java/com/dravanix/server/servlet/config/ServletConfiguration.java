/*
 * Registers the provider-aware Kaptcha servlet at /kaptcha.jpg and supplies its Kaptcha settings
 * as servlet init parameters.
 */
package com.dravanix.server.servlet.config;

import com.dravanix.server.manager.captcha.CaptchaVerificationService;
import com.google.code.kaptcha.servlet.KaptchaServlet;

import java.util.Map;

import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Bean methods are not proxied, which is fine here because the only bean method calls no other
 * bean method.
 */
@Configuration(proxyBeanMethods = false)
public class ServletConfiguration {

    @Bean
    ServletRegistrationBean<KaptchaServlet> kaptchaServlet(final CaptchaVerificationService captchaVerificationService) {
        // Kaptcha reads these init parameters: eight characters with a spacing of one, a dark gray
        // to white background and a 220 by 60 image. Map.of rejects duplicate keys when it is
        // built.
        final var kaptchaProperties = Map.of(
                "kaptcha.textproducer.char.length", "8",
                "kaptcha.textproducer.font.names", "Roboto,Arial,Courier,Helvetica",
                "kaptcha.textproducer.char.space", "1",
                "kaptcha.background.clear.from", "DARK_GRAY",
                "kaptcha.background.clear.to", "WHITE",
                "kaptcha.image.width", "220",
                "kaptcha.image.height", "60");
        // The verification service arrives as a method parameter, so Spring injects the shared
        // bean into the servlet.
        final ServletRegistrationBean<KaptchaServlet> servletRegistration = new ServletRegistrationBean<>(new ProviderAwareKaptchaServlet(captchaVerificationService), "/kaptcha.jpg");
        servletRegistration.setName("Kaptcha");
        servletRegistration.setInitParameters(kaptchaProperties);
        return servletRegistration;
    }

}
