/*
 * The name of a data room as its members see it, carried by the events about the data room.
 */
package com.dravanix.dataroom.domain.dataroom.model;

import lombok.Value;

@Value
public class DataroomName {

    String name;
}
