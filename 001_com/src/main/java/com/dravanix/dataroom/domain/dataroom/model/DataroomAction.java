/*
 * An action a user asks to do on a data room, as the authorization checks it.
 */
package com.dravanix.dataroom.domain.dataroom.model;

import lombok.Value;

@Value(staticConstructor = "of")
public class DataroomAction {

    DataroomActionName name;
    DataroomId dataroomId;
}
