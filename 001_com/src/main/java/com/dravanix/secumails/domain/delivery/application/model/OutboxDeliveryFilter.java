/*
 * Outbox counterpart of the inbox filter: the constructor collapses the state filters into one
 * not-downloaded flag, and the recipient-or-subject term is stored raw and escaped through
 * SearchTermEscaper each time it is read.
 */
package com.dravanix.secumails.domain.delivery.application.model;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class OutboxDeliveryFilter {

    private boolean filterNotDownloaded = false;
    private String recipientOrSubjectSearchTerm;

    public OutboxDeliveryFilter(StateFilter[] stateFilter, String recipientOrSubjectSearchTerm) {
        // A null array, or one without NOT_DOWNLOADED, keeps the flag at its default of false.
        if(stateFilter != null) {
            for (StateFilter filter : stateFilter) {
                if(filter == StateFilter.NOT_DOWNLOADED) {
                    filterNotDownloaded = true;
                    break;
                }
            }
        }
        this.recipientOrSubjectSearchTerm = recipientOrSubjectSearchTerm;
    }

    public String getRecipientOrSubjectSearchTerm() {
        return SearchTermEscaper.escape(recipientOrSubjectSearchTerm);
    }

    public boolean isFilterNotDownloadedSet () {
        return filterNotDownloaded;
    }
}
