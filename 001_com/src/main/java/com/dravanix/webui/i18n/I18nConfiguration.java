/*
 * The two language beans the MVC configuration takes: the interceptor that switches the session's
 * locale when a request carries the "lang" parameter, and the language of the base message
 * resources (messages.properties is English), which is the default locale of the web UI.
 */
package com.dravanix.webui.i18n;

import com.dravanix.server.util.RequestUtil;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.i18n.LocaleChangeInterceptor;

@Configuration(proxyBeanMethods = false)
public class I18nConfiguration {

    @Bean("localeChangeInterceptor")
    public HandlerInterceptor localeChangeInterceptor() {
        var interceptor = new LocaleChangeInterceptor();
        interceptor.setParamName(RequestUtil.LANG_REQUEST_PARAM);
        interceptor.setIgnoreInvalidLocale(true);
        return interceptor;
    }

    @Bean("i18nBaseResourceLanguage")
    public String i18nBaseResourceLanguage() {
        return "en";
    }
}
