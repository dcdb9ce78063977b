/*
 * Moves shares, files and deliveries through their life-cycle states (a delivery: notified 10,
 * consumed 20, deleted from the inbox 60; a share: in review 25/26, downloadable 27).
 */
package com.dravanix.server.manager.state;

import com.dravanix.model.IDelivery;
import com.dravanix.model.INode;

public interface IStateManager {

    void transitionTo(INode node, int state);

    void transitionTo(IDelivery delivery, int state);
}
