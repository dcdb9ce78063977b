/*
 * A field of a secure form; its type is the class of the field.
 */
package com.dravanix.model;

public interface ISecuFormCustomField extends IEntity {

    String getName();
}
