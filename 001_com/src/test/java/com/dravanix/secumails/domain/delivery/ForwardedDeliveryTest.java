/*
 * Tests CreateForwardedDelivery. A sent share, with an owning membership and a delivery template
 * message, is stored through JPA. A forwarded delivery is then created for a remote address and
 * peer, created a second time with the same arguments, and completed with the partner's remote
 * delivery UUID. The stored Delivery is read back through IDeliveryRepository to check the remote
 * fields and its state.
 */
package com.dravanix.secumails.domain.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.secumails.domain.delivery.infrastructure.CreateForwardedDelivery;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.DeliveryTemplate;
import com.dravanix.server.model.Message;
import com.dravanix.server.model.ShareMembership;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A delivery share's message forwarded to a remote recipient through a peer: one forwarded
 * delivery per share and address, sent once the partner answered.
 */
class ForwardedDeliveryTest extends IntegrationTest {

    @Autowired
    private CreateForwardedDelivery createForwardedDelivery;
    @Autowired
    private IDeliveryRepository deliveryRepository;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * First eight characters of a random UUID, used in the owner's name, the remote address and
     * the message subject.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void aForwardedDeliveryIsCreatedOncePerRecipientAndSentWithThePartnersAnswer() {
        UUID shareUuid = UUID.fromString(share());
        UUID peer = UUID.randomUUID();
        String remote = "remote-" + run + "@partner.example";

        UUID forwarded = createForwardedDelivery.createForPeer(shareUuid, remote, peer);
        assertThat(createForwardedDelivery.createForPeer(shareUuid, remote, peer)).isEqualTo(forwarded);
        UUID remoteDelivery = UUID.randomUUID();
        createForwardedDelivery.recordPartnerAnswer(forwarded, remoteDelivery);

        // The repository result is cast to Delivery to read the remote fields it carries.
        Delivery delivery = (Delivery) deliveryRepository.findByUuid(forwarded.toString());
        assertThat(delivery.getRemoteRecipientEmail()).isEqualTo(remote);
        assertThat(delivery.getPeerUuid()).isEqualTo(peer);
        assertThat(delivery.getRemoteDeliveryUuid()).isEqualTo(remoteDelivery);
        assertThat(delivery.getState()).isEqualTo(10);
    }

    /**
     * A sent delivery share with its template message, owned by a new user.
     */
    private String share() {
        // Everything runs in one transaction, so the saved owner is managed when the share refers
        // to it. The membership is linked both ways: added to the share's memberships and set as
        // its owner. It is persisted separately after the share.
        return transactionTemplate.execute(_ -> {
            User owner = new User("forwarder-" + run, "forwarder-" + run + "@example.org");
            owner.setPasswordHash("hash");
            userRepository.save(owner);
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), 10, 0L);
            share.setCreatedBy(owner.getUuid());
            share.setState(27);
            ShareMembership ownership = new ShareMembership();
            ownership.setShare(share);
            ownership.setShareMember(owner);
            ownership.setOwner(true);
            share.getShareMemberships().add(ownership);
            share.setOwner(ownership);
            Message message = new Message("Forwarded " + run, "To a partner.");
            entityManager.persist(message);
            // The message is persisted before the template that wraps it; the template is given
            // the language "en" and an empty list.
            share.setDeliveryTemplate(new DeliveryTemplate(message, "en", List.of()));
            entityManager.persist(share);
            entityManager.persist(ownership);
            // The UUID string came from UUID.randomUUID, so the test can parse it back with
            // UUID.fromString.
            return share.getUuid();
        });
    }
}
