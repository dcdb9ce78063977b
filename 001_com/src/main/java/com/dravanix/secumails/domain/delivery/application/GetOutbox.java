/*
 * Builds one outbox page for a user. The ACL repository returns the delivery share wrappers
 * created by that user, filtered by the not-downloaded flag and the search term and limited by the
 * page request. ShareToOutboxDeliveryMapper turns each wrapper into an optional display entry, and
 * the entries are combined with paging figures in an OutboxDto. The paging figures always describe
 * the share query, not the mapped list.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.secumails.domain.delivery.application.dto.OutboxDto;
import com.dravanix.secumails.domain.delivery.application.dto.PageDto;
import com.dravanix.secumails.domain.delivery.application.dto.delivery.OutboxDeliveryToDisplay;
import com.dravanix.secumails.domain.delivery.application.model.OutboxDeliveryFilter;
import com.dravanix.secumails.domain.delivery.application.wrapper.DeliveryShareWrapper;
import com.dravanix.server.util.PageInformation;
import com.dravanix.util.Assert;

import java.util.List;
import java.util.Optional;

import lombok.extern.log4j.Log4j2;

import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

/**
 * Get all deliveries for the outbox page with the respective delivery share
 */
@Service
@Log4j2
public class GetOutbox {
    private final IOutboxDeliveryShareACL outboxRepository;
    private final ShareToOutboxDeliveryMapper shareToOutboxDeliveryMapper;

    public GetOutbox(
        IOutboxDeliveryShareACL outboxRepository,
        ShareToOutboxDeliveryMapper shareToOutboxDeliveryMapper
    ) {
        this.outboxRepository = outboxRepository;
        this.shareToOutboxDeliveryMapper = shareToOutboxDeliveryMapper;
    }

    /**
     * Get all deliveries for the outbox page with the respective delivery share.
     *
     * @param userUuid               the logged-in user uuid
     * @param outboxDeliveryFilter   filter the result based on the provided criteria
     * @param pageInformation        page size and page number
     * @return                       the deliveries and total amount to display
     */
    public OutboxDto getOutbox(String userUuid, OutboxDeliveryFilter outboxDeliveryFilter, PageInformation pageInformation) {
        // All three inputs are asserted before the repository is queried.
        Assert.notNull(userUuid, "The logged-in user UUID must not be null");
        Assert.notNull(pageInformation, "The page information must not be null");
        Assert.notNull(outboxDeliveryFilter, "The outbox delivery filter must not be null");

        // retrieve only the list of shares to display
        var pageOfDeliveryShares = outboxRepository.findAllByCreatedByAndStateLessThanAndSearchTerm(
            outboxDeliveryFilter.isFilterNotDownloadedSet(),
            userUuid,
            outboxDeliveryFilter.getRecipientOrSubjectSearchTerm(),
            pageInformation.toPageRequest()
        );

        // from the list of shares, extract the deliveries to display
        List<OutboxDeliveryToDisplay> listOfDeliveries = getListOfDeliveriesToDisplay(pageOfDeliveryShares);

        // Number, size and totals come from the share page. Shares without a display entry are
        // dropped, so a page can show fewer rows than its size. For example, a page of 20 shares
        // with 3 unmappable ones renders 17 entries, while getTotalElements still counts all
        // shares.
        return new OutboxDto(
            listOfDeliveries,
            new PageDto(
                pageOfDeliveryShares.getNumber(),
                pageOfDeliveryShares.getSize(),
                pageOfDeliveryShares.getTotalElements(),
                pageOfDeliveryShares.getTotalPages()));
    }


    /**
     * Compute, for each delivery contained in the {@code pageOfDeliveryShares},
     * a representation to display; deliveries without one are left out.
     *
     * @param pageOfDeliveryShares  the page containing the delivery shares and their respective deliveries
     * @return a list of representations that can be rendered/displayed for the user
     */
    private List<OutboxDeliveryToDisplay> getListOfDeliveriesToDisplay(Page<DeliveryShareWrapper> pageOfDeliveryShares) {
        // The mapper receives only the current page's content, not the whole result set.
        List<Optional<OutboxDeliveryToDisplay>> mappedDeliveries =
            shareToOutboxDeliveryMapper.computeOutboxDeliveriesToDisplay(pageOfDeliveryShares.getContent());

        // A null mapper result becomes an empty list. flatMap over Optional::stream drops the
        // empty entries and keeps the order of the rest, and toList returns an unmodifiable list.
        return mappedDeliveries == null ? List.of() : mappedDeliveries.stream()
            .flatMap(Optional::stream)
            .toList();
    }
}
