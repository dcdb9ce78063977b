/*
 * The theme resources of the pages, which look up their URLs by resource path, as in
 * ${themeUrl['/resources/css/main.css']}. Each lookup answers the theme base URL with the path
 * appended and the version hash as query, so a new version or build gives new URLs and browsers
 * don't keep using cached files: base "https://host/webui/static/" and hash "ab12" give
 * "https://host/webui/static/resources/css/main.css?v=ab12". The map lists no entries.
 */
package com.dravanix.webui.util;

import java.util.AbstractMap;
import java.util.Set;

import org.apache.commons.lang3.Strings;

public class ResourceMap extends AbstractMap<String, String> {

    private final String baseUrl;
    private final String versionHash;

    public ResourceMap(String baseUrl, String versionHash) {
        this.baseUrl = baseUrl;
        this.versionHash = versionHash;
    }

    @Override
    public String get(Object resourcePath) {
        return Strings.CS.removeEnd(baseUrl, "/") + "/" + Strings.CS.removeStart(String.valueOf(resourcePath), "/") + "?v=" + versionHash;
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        return Set.of();
    }
}
