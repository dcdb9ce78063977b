package com.dravanix;

import com.dravanix.dataroom.domain.filecontent.application.FileContentMultipartUploadService;
import com.dravanix.server.authentication.ApplicationContextProvider;
import com.dravanix.server.multipart.resolver.WebServletMultipartResolver;

import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.multipart.MultipartResolver;

/**
 * The program's multipart handling, declared as FilterConfiguration declares it; that
 * configuration joins the build with the main filter chain (package P24).
 */
@TestConfiguration(proxyBeanMethods = false)
public class MultipartHandling {

    @Lazy(false)
    @Bean
    ApplicationContextProvider applicationContextProvider() {
        return new ApplicationContextProvider();
    }

    @Bean
    MultipartResolver multipartResolver(FileContentMultipartUploadService fileContentMultipartUploadService) {
        return new WebServletMultipartResolver(fileContentMultipartUploadService);
    }
}
