/*
 * Makes a user's search term safe for a LIKE pattern: the wildcards % and _ and the escape
 * character \ are matched literally. A blank term is no term (null).
 */
package com.dravanix.secumails.domain.delivery.application.model;

import org.apache.commons.lang3.StringUtils;

public final class SearchTermEscaper {

    private SearchTermEscaper() {
    }

    public static String escape(String searchTerm) {
        if (StringUtils.isBlank(searchTerm)) {
            return null;
        }
        return searchTerm.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
