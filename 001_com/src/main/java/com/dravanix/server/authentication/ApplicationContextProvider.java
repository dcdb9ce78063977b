/*
 * Gives code that Spring does not create (such as the DiskFileItemFactory Tomcat instantiates)
 * the application context, which Spring hands this bean when it is created.
 */
package com.dravanix.server.authentication;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ApplicationContextProvider implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void setApplicationContext(ApplicationContext context) {
        setContext(context);
    }

    private static synchronized void setContext(ApplicationContext context) {
        applicationContext = context;
    }
}
