/*
 * The path of a folder inside its data room, as the entries of a zip show it: "Room/Folder/Sub".
 * Each segment is made file-system compatible; an empty path is refused.
 */
package com.dravanix.dataroom.domain.dataroomcontent.model;

import com.dravanix.domain.commons.model.FileSystemCompatibleName;

import io.vavr.control.Option;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.Value;

@Value
public class DataroomContentPath {

    String path;

    public static Option<DataroomContentPath> from(String path) {
        if (path == null || path.isBlank()) {
            return Option.none();
        }
        return Option.of(new DataroomContentPath(Arrays.stream(path.split("/"))
            .filter(segment -> !segment.isBlank())
            .map(segment -> FileSystemCompatibleName.from(segment).getName())
            .collect(Collectors.joining("/"))));
    }
}
