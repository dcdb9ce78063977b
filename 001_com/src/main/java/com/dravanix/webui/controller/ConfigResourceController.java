/*
 * Streams the file stored under a configuration key to the admin UI. The key is resolved through
 * FileConfigKey, its value is fetched from the config manager and, when it is file content,
 * written to the response by ConfigResourceResponseWriter; anything else answers 404.
 */
package com.dravanix.webui.controller;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.type.FileConfigType;
import com.dravanix.webui.filter.ConfigResourceResponseWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequiredArgsConstructor
@RequestMapping(value = ConfigResourceController.REQUEST_MAPPING)
public class ConfigResourceController {
    
    public static final String REQUEST_MAPPING = "/webui/admin/resource/config";
    
    private final IConfigManager configManager;
    
    @GetMapping
    public void getResource(@RequestParam String configKey, HttpServletResponse response) throws IOException {
        // Each step yields an empty Optional on a miss: no resolved key, a null value from
        // findValue, or a value that is not FileContent all end in the 404 below.
        final Optional<FileConfigType.FileContent> fileContent = FileConfigKey
                .of(configKey, configManager)
                .map(fk -> configManager.findValue(fk.getValue()))
                .filter(FileConfigType.FileContent.class::isInstance)
                .map(FileConfigType.FileContent.class::cast);
        
        if (fileContent.isPresent()) {
            ConfigResourceResponseWriter.write(response, fileContent.get());
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }
    
}
