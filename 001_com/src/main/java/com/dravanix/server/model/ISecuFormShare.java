/*
 * A delivery share sent through a secure form; it delivers the form's submission to the form's
 * recipients.
 */
package com.dravanix.server.model;

public interface ISecuFormShare extends IDeliveryShare {
}
