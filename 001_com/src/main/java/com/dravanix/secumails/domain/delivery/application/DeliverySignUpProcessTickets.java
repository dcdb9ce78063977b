/*
 * Issues, checks and spends one-time sign-up tickets that bind an automatically generated
 * recipient to one delivery and its normalized address. create stores a ProcessTicket carrying a
 * type marker, the delivery uuid and the address, with an expiry taken from config, and returns
 * the ticket uuid as the token. isValid and spend both go through validTicket, which re-checks
 * expiry and attributes, and that the delivery's recipient is still the same generated user. spend
 * also requires a matching user uuid and deletes the ticket, so a token succeeds at most once.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IProcessTicket;
import com.dravanix.model.IUser;
import com.dravanix.server.model.process.ProcessTicket;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.ticket.IProcessTicketRepository;
import com.dravanix.util.Assert;
import com.dravanix.util.DateTimeUtil;
import com.dravanix.util.StringUtil;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Log4j2
public class DeliverySignUpProcessTickets {
    private final LoadConfigService loadConfigService;
    private final IProcessTicketRepository processTicketRepository;
    private final IDeliveryRepository deliveryRepository;

    @Transactional
    public UUID create(IDelivery delivery) {
        Assert.notNull(delivery, "Delivery must not be null!");
        // The pattern binds user only when the recipient is an IUser. A recipient of another type,
        // or a user who is not automatically generated, is rejected before any ticket is stored.
        if (!(delivery.getRecipient() instanceof IUser user) || !user.isAutomaticallyGenerated()) {
            throw new IllegalArgumentException(
                "Delivery signup tickets can only be created for automatically generated recipients");
        }

        var processTicket = new ProcessTicket(user.getUuid(), expirationTimestamp());
        // Map.of rejects null values, so a null delivery uuid or a null normalized address throws
        // here. The HashMap copy hands the ticket a mutable map.
        processTicket.setProcessTicketAttributes(new HashMap<>(Map.of(
            "PROCESS_TYPE_ATTRIBUTE_NAME", "DELIVERY_SIGN_UP",
            "DELIVERY", delivery.getUuid(),
            "ADDRESS", StringUtil.normalizeEmailAddress(user.getAddress())
        )));
        processTicketRepository.save(processTicket);
        log.info("Created delivery signup ticket for recipient [{}]", user.getUuid());
        // The token is the ticket's own uuid; validTicket finds the ticket again through
        // token.toString().
        return UUID.fromString(processTicket.getUuid());
    }

    @Transactional(readOnly = true)
    public boolean isValid(UUID token, String deliveryUuid, String address) {
        return validTicket(token, deliveryUuid, address).isPresent();
    }

    @Transactional
    public boolean spend(UUID token, String deliveryUuid, String address, String userUuid) {
        // The result is true only if the ticket is valid, belongs to userUuid, and deleteByUuid
        // reports exactly one removed row. Any mismatch returns false and leaves the ticket in
        // place.
        return validTicket(token, deliveryUuid, address)
            .filter(ticket -> ticket.getUserUuid().equals(userUuid))
            .map(ticket -> processTicketRepository.deleteByUuid(ticket.getUuid()) == 1)
            .orElse(false);
    }

    private Optional<IProcessTicket> validTicket(UUID token, String deliveryUuid, String address) {
        // Null arguments yield an empty result instead of an exception, so isValid simply answers
        // false.
        if (token == null || deliveryUuid == null || address == null) {
            return Optional.empty();
        }
        IProcessTicket ticket = processTicketRepository.findByUuid(token.toString());
        // The expiry is exclusive. A ticket whose expirationTimestamp equals the current
        // millisecond is already treated as expired.
        if (ticket == null
            || ticket.getExpirationTimestamp() <= System.currentTimeMillis()
            || ticket.getProcessTicketAttributes() == null) {
            return Optional.empty();
        }

        var attributes = ticket.getProcessTicketAttributes();
        // The address is normalized the same way as in create before comparing, so both sides are
        // stored and checked in one form.
        if (!"DELIVERY_SIGN_UP".equals(attributes.get("PROCESS_TYPE_ATTRIBUTE_NAME"))
            || !deliveryUuid.equals(attributes.get("DELIVERY"))
            || !StringUtil.normalizeEmailAddress(address).equals(attributes.get("ADDRESS"))) {
            return Optional.empty();
        }

        // The delivery is reloaded so the ticket fails if the delivery is gone or its recipient is
        // no longer the generated user the ticket was issued to.
        IDelivery delivery = deliveryRepository.findByUuid(deliveryUuid);
        if (delivery == null || !(delivery.getRecipient() instanceof IUser user)
            || !user.isAutomaticallyGenerated() || !ticket.getUserUuid().equals(user.getUuid())) {
            return Optional.empty();
        }
        return Optional.of(ticket);
    }

    private long expirationTimestamp() {
        String timeout = loadConfigService.loadValueString("dravanix.download.signup.ticket.timeout");
        // The default is 86,400,000 ms, one day. It stays in place when parsing throws, and the
        // warning reports it because the assignment never happened.
        long timeoutMillis = 86_400_000L;
        try {
            timeoutMillis = DateTimeUtil.stringToMillis(timeout);
        } catch (ParseException | IllegalArgumentException e) {
            log.warn("Unable to parse delivery signup timeout '{}'; using '{}' milliseconds",
                timeout, timeoutMillis);
        }
        // For example, a timeout that parses to 3,600,000 ms gives an expiry one hour from now.
        return System.currentTimeMillis() + timeoutMillis;
    }
}
