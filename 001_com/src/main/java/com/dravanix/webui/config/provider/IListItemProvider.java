/*
 * Supplies the choices of a settings field that is shown as a list: each item's value (what is
 * stored) mapped to its label or label message code.
 */
package com.dravanix.webui.config.provider;

import java.util.Map;

public interface IListItemProvider {

    /**
     * The items, value to label, in the order the provider keeps them.
     */
    Map<String, String> getItems();
}
