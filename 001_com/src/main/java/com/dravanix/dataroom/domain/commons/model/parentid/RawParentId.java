/*
 * The uuid of a parent (a data room or a folder) before it is known which of the two it names.
 */
package com.dravanix.dataroom.domain.commons.model.parentid;

import java.util.UUID;

import lombok.Value;

@Value(staticConstructor = "from")
public class RawParentId {

    UUID id;
}
