/*
 * Sets the new state on the entity (the caller saves it) and logs the transition.
 */
package com.dravanix.server.manager.state;

import com.dravanix.model.IDelivery;
import com.dravanix.model.INode;

import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Service("stateManager")
@Log4j2
public class StateManagerImpl implements IStateManager {

    @Override
    public void transitionTo(INode node, int state) {
        // The old state is read before setState overwrites it, so the debug line shows both ends
        // of the move.
        log.debug("{} [{}] moves from state {} to {}", node.getClass().getSimpleName(), node.getUuid(), node.getState(), state);
        // Any int is taken as it is, with no check that the move from the old state is allowed.
        node.setState(state);
    }

    @Override
    public void transitionTo(IDelivery delivery, int state) {
        log.debug("Delivery [{}] moves from state {} to {}", delivery.getUuid(), delivery.getState(), state);
        delivery.setState(state);
    }
}
