/*
 * What an invited user was invited into: a whole data room or one of its folders. The property key
 * names the kind in message keys, e.g. "parenttype.folder".
 */
package com.dravanix.e2ee.domain.secupass.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum InvitationType {
    DATAROOM("dataroom"),
    FOLDER("folder");

    private final String propertyKey;
}
