/*
 * The source of the config definition: the groups, properties, types and defaults the config
 * manager serves.
 */
package com.dravanix.config.resource;

import com.dravanix.config.model.IConfigDefinition;

public interface IConfigDefinitionResource {

    /**
     * The parsed definition. With reload the source is read and parsed again; without it the last
     * parsed definition is returned, parsing the source the first time.
     */
    IConfigDefinition parse(boolean reload);
}
