/*
 * Boots the application the same way whether it is started from main or deployed into a servlet
 * container, because both entry points go through the one configureApplication step. That step
 * first sets process-wide static state: the Log4j configuration factory, a JavaMelody parameter
 * and a Hazelcast system property. It then returns the builder with this class as its source,
 * buffered startup metrics, and Spring's config lookup pointed at files named after CONFIG_NAME,
 * including the home config folder.
 */
package com.dravanix;

import com.dravanix.server.log.CustomConfigurationFactory;
import com.dravanix.util.HomeFolderUtil;

import java.util.Map;

import net.bull.javamelody.Parameter;

import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.springframework.boot.actuate.autoconfigure.endpoint.jmx.JmxEndpointAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.admin.SpringApplicationAdminJmxAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.metrics.buffering.BufferingApplicationStartup;
import org.springframework.boot.graphql.autoconfigure.data.GraphQlQueryByExampleAutoConfiguration;
import org.springframework.boot.hibernate.autoconfigure.HibernateJpaAutoConfiguration;
import org.springframework.boot.jdbc.autoconfigure.DataSourceAutoConfiguration;
import org.springframework.boot.liquibase.autoconfigure.LiquibaseAutoConfiguration;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.boot.webmvc.autoconfigure.error.ErrorMvcAutoConfiguration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * Data source, Liquibase and Hibernate JPA auto-configuration are excluded, so any database wiring
 * has to come from explicit configuration; default MVC error handling and the JMX endpoints are
 * switched off as well.
 */
@SpringBootApplication(exclude = {
        DataSourceAutoConfiguration.class,
        LiquibaseAutoConfiguration.class,
        HibernateJpaAutoConfiguration.class,
        GraphQlQueryByExampleAutoConfiguration.class,
        ErrorMvcAutoConfiguration.class,
        JmxEndpointAutoConfiguration.class,
        SpringApplicationAdminJmxAutoConfiguration.class
})
@EnableAspectJAutoProxy
public class Application extends SpringBootServletInitializer {

    // Used as spring.config.name, so Spring loads secutransfer.* property files and their profile
    // variants instead of application.*.
    public static final String CONFIG_NAME = "secutransfer";

    public static void main(String[] args) {
        configureApplication(new SpringApplicationBuilder()).run(args);
    }

    // Servlet-container entry point, used in place of main when the application runs as a deployed
    // WAR.
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        return configureApplication(application);
    }

    private static SpringApplicationBuilder configureApplication(SpringApplicationBuilder builder) {
        // These calls change JVM-wide static state on every call to this method, and they run
        // before run() starts the context so that logging and the JCache provider already see
        // them.
        ConfigurationFactory.setConfigurationFactory(new CustomConfigurationFactory());
        Parameter.QUARTZ_DEFAULT_LISTENER_DISABLED.setValue(Boolean.TRUE.toString());
        System.setProperty("hazelcast.jcache.provider.type", "member");
        // BufferingApplicationStartup keeps at most 2048 startup steps in memory, and
        // additional-location adds the home folder to Spring's default config locations without
        // replacing them.
        return builder.sources(Application.class)
                .applicationStartup(new BufferingApplicationStartup(2048))
                // The trailing "/" marks the config home folder as a directory location.
                .properties(
                        Map.of(
                                "spring.config.name", CONFIG_NAME,
                                "spring.config.additional-location", HomeFolderUtil.getInstance().getConfigHomeFolder() + "/"
                        )
                );
    }
}
