/*
 * A file's content in one of the states of its life (allocated, uploadable, uploaded ...).
 */
package com.dravanix.dataroom.domain.filecontent.model;

public interface FileContent {
}
