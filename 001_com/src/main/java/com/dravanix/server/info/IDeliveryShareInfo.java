/*
 * Share info of a delivery share, adding how many of its deliveries are active and how many have
 * a local recipient.
 */
package com.dravanix.server.info;

import com.dravanix.info.IShareInfo;

public interface IDeliveryShareInfo extends IShareInfo {

    /**
     * Number of deliveries of the share in the active state.
     */
    int getActiveDeliveries();

    /**
     * Number of deliveries of the share that have a local recipient.
     */
    int getRecipientDeliveries();
}
