/*
 * A delivery share created by a submission through a submit box; it delivers to the box's owner.
 */
package com.dravanix.server.model;

public interface ISubmitShare extends IDeliveryShare {
}
