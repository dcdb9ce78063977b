/*
 * One outbox entry: the delivery share with the given uuid, if the user created it. A share the
 * user did not create is reported like a missing one.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.delivery.application.dto.delivery.OutboxDeliveryToDisplay;
import com.dravanix.secumails.domain.delivery.model.DeliveryDomainErrorCode;
import com.dravanix.secumails.domain.delivery.model.DeliveryError;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;

import io.vavr.control.Either;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class GetOutboxDeliveryService {

    private final IDeliveryShareRepository deliveryShareRepository;
    private final ShareToOutboxDeliveryMapper shareToOutboxDeliveryMapper;

    public Either<DeliveryError, OutboxDeliveryToDisplay> getDelivery(String deliveryShareUuid, IUser user) {
        var share = user == null ? null : deliveryShareRepository.findByUuidAndCreatedBy(deliveryShareUuid, user.getUuid());
        var display = share == null ? java.util.Optional.<OutboxDeliveryToDisplay>empty() : shareToOutboxDeliveryMapper.toDisplay(share);
        return display.<Either<DeliveryError, OutboxDeliveryToDisplay>>map(Either::right)
                .orElseGet(() -> Either.left(new DeliveryError(DeliveryDomainErrorCode.DELIVERY_NOT_FOUND)));
    }
}
