/*
 * A failed step on a data room, with its reason.
 */
package com.dravanix.dataroom.domain.dataroom.model;

import lombok.Value;

@Value(staticConstructor = "from")
public class DataroomDomainError {

    DataroomDomainErrorCode reason;
}
