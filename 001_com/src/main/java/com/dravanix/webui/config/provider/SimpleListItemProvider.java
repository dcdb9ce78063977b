/*
 * A list item provider whose items are fixed when it is set up. The map's own iteration order is
 * the order of the items.
 */
package com.dravanix.webui.config.provider;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SimpleListItemProvider implements IListItemProvider {

    private Map<String, String> items = Map.of();
}
