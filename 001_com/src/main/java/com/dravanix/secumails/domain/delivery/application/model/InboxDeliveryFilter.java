/*
 * Holds the criteria of an inbox query. The constructor reduces any number of state filters to a
 * single not-downloaded flag. The sender-or-subject term is stored raw and passed through
 * SearchTermEscaper on every read.
 */
package com.dravanix.secumails.domain.delivery.application.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class InboxDeliveryFilter {

    @Getter
    private boolean filterNotDownloaded = false;
    private String senderOrSubjectSearchTerm;

    public InboxDeliveryFilter(StateFilter[] stateFilter, String senderOrSubjectSearchTerm) {
        // A null or empty array leaves the flag false, and the loop stops at the first
        // NOT_DOWNLOADED, so duplicates change nothing.
        if(stateFilter != null) {
            for (StateFilter filter : stateFilter) {
                if(filter == StateFilter.NOT_DOWNLOADED) {
                    filterNotDownloaded = true;
                    break;
                }
            }
        }
        this.senderOrSubjectSearchTerm = senderOrSubjectSearchTerm;
    }

    public boolean isFilterNotDownloadedSet () {
        return filterNotDownloaded;
    }

    public String getSenderOrSubjectSearchTerm() {
        return SearchTermEscaper.escape(senderOrSubjectSearchTerm);
    }
}
