/*
 * Finds the data room or folder that a raw uuid names; an unknown uuid gives the error.
 */
package com.dravanix.dataroom.domain.commons.model.parent;

import com.dravanix.domain.commons.model.ErrorCode;

import io.vavr.control.Either;

import java.util.UUID;

public interface ValidatedParentResolver {

    Either<ErrorCode, Parent> getParentEither(UUID rawParentId);
}
