/*
 * A choice of a selection field of a secure form, with the recipients it sends to.
 */
package com.dravanix.model;

import java.util.Set;

public interface ISecuFormSelectValue extends IEntity {

    Set<ISecuFormRecipient> getSecuFormRecipients();
}
