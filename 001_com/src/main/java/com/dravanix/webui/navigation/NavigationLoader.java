/*
 * Reads the web UI's navigation tree once, from the classpath resource META-INF/config/navigation.json:
 * the layout shared by all pages (the fragments the main template includes and its switches) and
 * the root entry with the entries below it. Each entry has an id, the uri of its page, the message
 * code of its title, free attributes (body names the page's body fragment) and children. Startup
 * adds the visibleFor attribute to the entries; the navigation interceptor looks them up by uri.
 */
package com.dravanix.webui.navigation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

import tools.jackson.databind.json.JsonMapper;

@Component
public class NavigationLoader {

    static final String NAVIGATION_RESOURCE = "META-INF/config/navigation.json";

    private final NavigationConfiguration navigationConfiguration;

    public NavigationLoader() {
        try (InputStream in = new ClassPathResource(NAVIGATION_RESOURCE).getInputStream()) {
            navigationConfiguration = new NavigationConfiguration(JsonMapper.builder().build().readValue(in, NavigationFile.class));
        } catch (IOException e) {
            throw new UncheckedIOException("Can't read the navigation " + NAVIGATION_RESOURCE, e);
        }
    }

    public NavigationConfiguration getNavigationConfiguration() {
        return navigationConfiguration;
    }

    /**
     * The resource as it is written.
     */
    record NavigationFile(Map<String, String> includes, Map<String, String> properties, EntryFile root) {
    }

    record EntryFile(String id, String uri, String title, Map<String, String> attrs, List<EntryFile> children) {
    }

    /**
     * The navigation tree with its entries by id and by uri and the parent of each entry.
     */
    @Getter
    public static class NavigationConfiguration {

        /**
         * The fragments every page includes (design, modal), by name.
         */
        private final Map<String, String> includes;

        /**
         * The main template's switches (showMenu, showHeader, ...), as text.
         */
        private final Map<String, String> properties;

        private final NavigationEntry root;

        /**
         * Every entry by id, in tree order.
         */
        private final Map<String, NavigationEntry> navigationEntries = new LinkedHashMap<>();

        /**
         * The uri of every entry by id, the pages' link table.
         */
        private final Map<String, String> links = new LinkedHashMap<>();

        private final Map<NavigationEntry, NavigationEntry> parents = new IdentityHashMap<>();

        NavigationConfiguration(NavigationFile file) {
            includes = Map.copyOf(file.includes());
            properties = Map.copyOf(file.properties());
            root = add(file.root(), null);
        }

        private NavigationEntry add(EntryFile file, NavigationEntry parent) {
            NavigationEntry entry = new NavigationEntry(file.id(), file.uri(), file.title());
            if (file.attrs() != null) {
                entry.getAttrs().putAll(file.attrs());
            }
            if (navigationEntries.put(entry.getId(), entry) != null) {
                throw new IllegalStateException("Navigation entry id " + entry.getId() + " is used twice");
            }
            links.put(entry.getId(), entry.getUri());
            if (parent != null) {
                parents.put(entry, parent);
            }
            if (file.children() != null) {
                file.children().forEach(child -> entry.getChildren().add(add(child, entry)));
            }
            return entry;
        }

        /**
         * The entry whose uri is the path, or null.
         */
        public NavigationEntry findEntryByUri(String path) {
            return navigationEntries.values().stream()
                    .filter(entry -> entry.getUri().equals(path))
                    .findFirst()
                    .orElse(null);
        }

        /**
         * The entries from the root down to the given one.
         */
        public List<NavigationEntry> getBreadCrumb(NavigationEntry entry) {
            List<NavigationEntry> breadCrumb = new ArrayList<>();
            for (NavigationEntry e = entry; e != null; e = parents.get(e)) {
                breadCrumb.addFirst(e);
            }
            return breadCrumb;
        }
    }
}
