/*
 * An entity that records when it was created.
 */
package com.dravanix.model;

public interface ICreationAware {

    Long getCreatedDate();

    void setCreatedDate(Long createdDate);
}
