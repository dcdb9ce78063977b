/*
 * Serves a sender's outbox over REST: a paged, filterable list of their outgoing deliveries, and
 * the detail of one delivery addressed by its delivery share uuid. Both endpoints require the
 * sender authority and find the caller through FindLoggedInUser. They hand the lookup to an
 * application service and wrap the result in REST DTOs, each request running in one transaction.
 */
package com.dravanix.secumails.domain.delivery.infrastructure.rest;

import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.delivery.application.GetOutbox;
import com.dravanix.secumails.domain.delivery.application.GetOutboxDeliveryService;
import com.dravanix.secumails.domain.delivery.application.dto.OutboxDto;
import com.dravanix.secumails.domain.delivery.application.dto.delivery.OutboxDeliveryToDisplay;
import com.dravanix.secumails.domain.delivery.application.model.OutboxDeliveryFilter;
import com.dravanix.secumails.domain.delivery.application.model.StateFilter;
import com.dravanix.secumails.domain.delivery.infrastructure.rest.dto.OutboxDeliveryRESTListWrapper;
import com.dravanix.secumails.domain.delivery.infrastructure.rest.dto.OutboxDeliveryRESTWrapper;
import com.dravanix.secumails.domain.delivery.infrastructure.rest.dto.PageREST;
import com.dravanix.secumails.domain.delivery.model.DeliveryError;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.rest.ApiService;
import com.dravanix.server.util.PageInformation;

import io.vavr.control.Either;

import lombok.extern.log4j.Log4j2;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Log4j2
@RestController(value = "deliveryOutboxApi")
@RequestMapping(value = "/api/2/delivery")
public class DeliveryOutboxApi extends ApiService {

    /**
     * Resolves one delivery for a given user; getOutboxDelivery turns a Left from it into an
     * exception.
     */
    private final GetOutboxDeliveryService getOutboxDeliveryService;
    private final GetOutbox getOutbox;

    private final FindLoggedInUser findLoggedInUser;

    public DeliveryOutboxApi(GetOutboxDeliveryService getOutboxDeliveryService,
                             GetOutbox getOutbox,
                             FindLoggedInUser findLoggedInUser) {
        this.getOutboxDeliveryService = getOutboxDeliveryService;
        this.getOutbox = getOutbox;
        this.findLoggedInUser = findLoggedInUser;
    }

    /**
     * Sorts by orderBy, always descending; page is passed through unchecked and only pageSize is
     * bounded. With no parameters the call asks for page 0 of 50 entries ordered by createdDate.
     */
    @GetMapping("/outbox")
    @PreAuthorize("hasAuthority('ROLE_SENDER')")
    @Transactional
    public OutboxDeliveryRESTListWrapper getOutboxMails(@RequestParam(required = false) StateFilter[] stateFilter,
                                                        @RequestParam(required = false) String searchTerm,
                                                        @RequestParam(required = false, defaultValue = "createdDate") String orderBy,
                                                        @RequestParam(required = false, defaultValue = "50") int pageSize,
                                                        @RequestParam(required = false, defaultValue = "0") int page) {

        // Both bounds are inclusive: pageSize 1 and 200 pass, while 0 or 201 throw before any
        // lookup is made.
        if (pageSize < 1 || pageSize > 200) {
            throw new IllegalArgumentException("The page size must be between 1 and 200");
        }
        // When no uuid is found for the current user, null is passed on as the subject instead of
        // being rejected here.
        String sub = this.findLoggedInUser.findLoggedInUserUuid().orElse(null);
        // Either part of the filter is null when its request parameter is absent.
        OutboxDeliveryFilter deliveryFilter = new OutboxDeliveryFilter(stateFilter, searchTerm);
        OutboxDto outbox = this.getOutbox.getOutbox(sub, deliveryFilter, new PageInformation(page, pageSize, orderBy, "desc"));
        return new OutboxDeliveryRESTListWrapper(outbox.deliveries(),
            PageREST.from(outbox.page()));
    }

    /**
     * Loads the full user rather than only its uuid, because the delivery service takes an IUser.
     */
    @GetMapping("/outbox/{deliveryShareUuid}")
    @PreAuthorize("hasAuthority('ROLE_SENDER')")
    @Transactional
    public OutboxDeliveryRESTWrapper getOutboxDelivery(@PathVariable String deliveryShareUuid) {
        IUser loggedInUser = this.findLoggedInUser.findLoggedInUser();
        Either<DeliveryError, OutboxDeliveryToDisplay> deliveryOrError = this.getOutboxDeliveryService.getDelivery(deliveryShareUuid, loggedInUser);
        // A Left becomes an IllegalArgumentException whose message is the error code of its
        // reason; a Right is wrapped for the response.
        return new OutboxDeliveryRESTWrapper(deliveryOrError.getOrElseThrow(e -> new IllegalArgumentException(e.getReason().getErrorCode())));
    }

}
