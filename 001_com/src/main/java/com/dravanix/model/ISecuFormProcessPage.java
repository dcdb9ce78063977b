/*
 * A page of a secure form's process.
 */
package com.dravanix.model;

public interface ISecuFormProcessPage extends IEntity {
}
