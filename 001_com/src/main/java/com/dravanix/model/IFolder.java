/*
 * A node that holds other nodes. A share is the root folder of its tree.
 */
package com.dravanix.model;

public interface IFolder extends INode {
}
