/*
 * Registers the JSPs that were compiled at build time (classes under org.apache.jsp) as servlets
 * on the paths of their sources, so Jasper need not compile them at run time: the class
 * org.apache.jsp.webui.templates.main_jsp serves /webui/templates/main.jsp. When the JSPs are read
 * from source, nothing is registered and Jasper compiles them itself.
 */
package com.dravanix.server.config;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.log4j.Log4j2;

import org.apache.jasper.runtime.HttpJspBase;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

@Log4j2
public class PrecompiledJspRegistration implements ServletContextInitializer {

    static final String JSP_PACKAGE = "org.apache.jsp";
    /**
     * Jasper writes a character that can't stand in a Java name as '_' and four hex digits.
     */
    private static final Pattern MANGLED_CHAR = Pattern.compile("_([0-9a-f]{4})");

    private final boolean readJspFromSource;

    public PrecompiledJspRegistration(boolean readJspFromSource) {
        this.readJspFromSource = readJspFromSource;
    }

    @Override
    public void onStartup(ServletContext servletContext) {
        if (readJspFromSource) {
            log.info("JSPs are read from source, precompiled JSPs are not registered");
            return;
        }
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(HttpJspBase.class));
        int count = 0;
        for (BeanDefinition jsp : scanner.findCandidateComponents(JSP_PACKAGE)) {
            String className = jsp.getBeanClassName();
            @SuppressWarnings("unchecked")
            Class<? extends Servlet> servletClass = (Class<? extends Servlet>) ClassUtils.resolveClassName(className,
                    servletContext.getClassLoader());
            servletContext.addServlet(className, servletClass).addMapping(toJspPath(className));
            count++;
        }
        log.info("Registered {} precompiled JSPs", count);
    }

    /**
     * org.apache.jsp.webui.templates.main_jsp gives /webui/templates/main.jsp.
     */
    static String toJspPath(String className) {
        String relative = className.substring(JSP_PACKAGE.length() + 1).replace('.', '/');
        relative = relative.substring(0, relative.length() - "_jsp".length()) + ".jsp";
        Matcher matcher = MANGLED_CHAR.matcher(relative);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(Character.toString(Integer.parseInt(matcher.group(1), 16))));
        }
        matcher.appendTail(sb);
        return "/" + sb;
    }
}
