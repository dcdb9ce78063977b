/*
 * JSP tag that writes the language of the request's locale, as the locale resolver decides it,
 * for example "en" or "de". The main template puts it into the html lang attribute and the
 * content-language meta element.
 */
package com.dravanix.server.taglib;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.io.IOException;

import org.springframework.web.servlet.support.RequestContextUtils;

public class CurrentLanguageTag extends TagSupport {

    @Override
    public int doStartTag() throws JspException {
        String language = RequestContextUtils.getLocale((HttpServletRequest) pageContext.getRequest()).getLanguage();
        try {
            pageContext.getOut().write(language);
        } catch (IOException e) {
            throw new JspException("Could not write the current language", e);
        }
        return SKIP_BODY;
    }
}
