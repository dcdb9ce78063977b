/*
 * One page of the web UI's navigation: its id, the uri it answers, the message code of its title,
 * the pages below it and free attributes (visibleFor, requiresModule, requiresLicense,
 * requiresFeature, configValue, ...) that decide who sees it. The attributes stay mutable, because
 * startup fills visibleFor from the endpoint rules. Entries are compared by identity: the
 * configuration holds each entry once.
 */
package com.dravanix.webui.navigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public class NavigationEntry {

    private final String id;
    private final String uri;
    private final String title;
    private final Map<String, String> attrs = new HashMap<>();
    private final List<NavigationEntry> children = new ArrayList<>();

    public NavigationEntry(String id, String uri, String title) {
        this.id = id;
        this.uri = uri;
        this.title = title;
    }

    public int getNumberOfChildren() {
        return children.size();
    }
}
