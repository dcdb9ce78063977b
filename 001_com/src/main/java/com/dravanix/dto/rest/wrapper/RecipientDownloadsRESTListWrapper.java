/*
 * REST answer holding the download times of every recipient of a mail:
 * {"recipientDownloads": [{"address": ..., "downloadTimes": [...]}, ...]}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.RecipientDownloadsREST;
import com.dravanix.model.rest.wrapper.DRAVANIXRecipientDownloadsListWrapper;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RecipientDownloadsRESTListWrapper implements DRAVANIXRecipientDownloadsListWrapper {

    private List<RecipientDownloadsREST> recipientDownloads;
}
